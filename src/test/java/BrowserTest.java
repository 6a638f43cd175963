/*
 * Drives the game's in-game browser through Phone. uploadAScore plays song 0 on fresh record
 * stores, opens the results and uploads, and the tests start from the resulting page. The helpers
 * read the browser's lines, links and selection by reflection and move the selection with keys.
 * Each step waits for a loaded page before it reads, because pages load on the game's own threads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

/** Jobs 9 and 10: the score upload and the in-game browser, against the portal stand-in. */
public class BrowserTest {

    /**
     * Ends the game's frame loop after every test, even a failed one, so the next Phone.start
     * begins with no game running.
     */
    @After
    public void tearDown() {
        Phone.quit();
    }

    /**
     * MainCanvas keeps the open browser in a static field; it reads null once the browser is
     * closed, as the tests that leave to the menu assert.
     */
    static Object browser() {
        return Phone.get("MainCanvas", "browser");
    }

    /**
     * Each page line is held as an array of pieces; joining them gives the text the assertions
     * compare.
     */
    static String line(int k) {
        StringBuilder text = new StringBuilder();
        for (String row : ((String[][]) Phone.get(browser(), "lines"))[k]) {
            text.append(row);
        }
        return text.toString();
    }

    static String link(int k) {
        return ((String[]) Phone.get(browser(), "links"))[k];
    }

    static int selected() {
        return (Integer) Phone.get(browser(), "selectedLine");
    }

    /** Waits for a loaded page whose first line starts with this text. */
    static void waitForPage(final String first) {
        // The browser can still be null while a page opens, so it is checked first; state 1
        // together with the first line's prefix marks the awaited page as loaded. Phone.waitFor
        // polls every 20 ms and gives up after 20 s.
        Phone.waitFor("the page " + first, new Phone.Condition() {
            public boolean holds() {
                Object browser = browser();
                return browser != null && (Integer) Phone.get(browser, "state") == 1 && line(0).startsWith(first);
            }
        });
    }

    /** Moves the selection to line k with the browser's 2 and 8 keys, and follows its link. */
    static void follow(int k) {
        // The loop sends at most ten presses, '8' while the selection is above k and '2' while it
        // is below. For example, from 0 to 4 it takes four presses of '8'. The assertion fails if
        // ten presses do not reach k.
        for (int i = 0; i < 10 && selected() != k; i++) {
            Phone.press(selected() < k ? '8' : '2');
        }
        assertEquals(k, selected());
        Phone.press(Phone.FIRE);
    }

    /** Plays song 0 for a new record (one perfect note) and uploads it from the results. */
    static void uploadAScore() {
        // Phone.start empties the record stores, so the first play of song 0 is always a new
        // record.
        Phone.start();
        Object game = PlayTest.playSong0(true);
        // One perfect note on note 0 scores 10, the value the count-up is awaited for.
        PlayTest.hit(game, 0, 0);
        // The right soft key ends the song early and leads to the results.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScene("ScoreScreen");
        Phone.press(Phone.FIRE); // the tip page
        Phone.waitFor("the count-up", new Phone.Condition() {
            public boolean holds() {
                return Phone.getInt("ScoreScreen", "score") == 10;
            }
        });
        Phone.press(Phone.FIRE); // the upload panel
        Phone.press(Phone.FIRE); // upload
        waitForPage("上传成功");
    }

    /** Opens the emoticon picker from the text box, moves with these keys, picks and waits for the
     * box. */
    static void pickEmoticon(TextBox box, int... keys) throws Exception {
        // The command is delivered through the display with the text box as its screen, as the
        // phone's soft key would deliver it.
        Phone.display().commandAction(command(box, "表情"), box);
        Phone.waitFor("the emoticon picker", new Phone.Condition() {
            public boolean holds() {
                return (Integer) Phone.get(browser(), "state") == 5;
            }
        });
        // With no keys given, nothing is pressed and FIRE picks the picker's first emoticon.
        Phone.press(keys);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the text box", new Phone.Condition() {
            public boolean holds() {
                return Phone.current() instanceof TextBox;
            }
        });
    }

    static Command command(Displayable screen, String label) throws Exception {
        // Displayable's getCommands is not public, so it is reached by reflection. The loop
        // returns the first command whose label matches exactly; otherwise an AssertionError names
        // the missing label.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                return (Command) command;
            }
        }
        throw new AssertionError(label);
    }

    @Test
    public void aNewRecordIsUploadedToTheScorePage() {
        uploadAScore();
        // The last logged request is the upload. Its query carries the percent-encoded song title,
        // lianji=1 and quality=10 for the single perfect note, and the request ends with the
        // X-Online-Host header.
        String request = Phone.portal.log.get(Phone.portal.log.size() - 1);
        assertTrue(request, request.startsWith("GET http://10.0.0.172/bbs/lite/music/music.php?gengxin=1&speed="
                + "%e4%b8%ba%e4%bd%a0%e5%86%99%e8%af%97&lianji=1&quality=10&fid=33&spid=41&uid="));
        assertTrue(request, request.endsWith("X-Online-Host: portal.example"));
        assertEquals("上传成功：为你写诗", line(0));
        assertEquals("连击：1  分数：10", line(1));
        assertEquals("为你写诗 连击1 分数10", line(3));
    }

    @Test
    public void linksHistoryMenuAndTextBox() throws Exception {
        uploadAScore();
        assertEquals("【留言板】", line(4));
        // DOWN moves the selection off its first line on the new page.
        Phone.press(Phone.DOWN);
        assertTrue("down moves the selection", selected() > 0);
        follow(4);
        waitForPage("留言板（0条）");
        // '4' goes back one history entry and '6' forward again, each loading its page anew.
        Phone.press('4');
        waitForPage("上传成功");
        Phone.press('6');
        waitForPage("留言板");

        follow(1);
        TextBox box = (TextBox) Phone.current();
        // The text fills the box, so the picker's emoticon must not be appended.
        String full = "好好好好好好好好好好好好好好好好好好好好好好好好好好好好好好好好好好好好好好好好好好好好好好好好";
        box.setString(full);
        pickEmoticon(box);
        assertEquals("a full box takes no emoticon", full, box.getString());
        box.setString("你好");
        // '6' and '8' move the picker's selection one column right and one row down before FIRE
        // picks it.
        pickEmoticon(box, '6', '8');
        assertEquals("row 1, column 1: the seventh emoticon", "你好\u247A", box.getString());
        Phone.display().commandAction(command(box, "提交"), box);
        waitForPage("留言板（1条）");
        assertEquals("你好\u247A", line(1));

        // The right soft key opens the key menu. FIRE takes its selected entry, after which a
        // board page with no entries is awaited.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("the key menu", (Boolean) Phone.get(browser(), "menuOpen"));
        Phone.press(Phone.FIRE);

        waitForPage("留言板（0条）");
        // Reloading with '*' must send exactly one new request to the portal.
        int requests = Phone.portal.log.size();
        Phone.press('*');
        waitForPage("留言板（1条）");
        assertEquals("* loads the page again", requests + 1, Phone.portal.log.size());
        Phone.press('#');
        follow(3);
        // The game's platform requests go into Phone.platformRequests, and the wait ends once two
        // have arrived.
        Phone.waitFor("the requests", new Phone.Condition() {
            public boolean holds() {
                return Phone.platformRequests.size() == 2;
            }
        });
        assertEquals("[http://localhost/games, http://localhost/games]", Phone.platformRequests.toString());
        follow(4);
        waitForPage("上传成功");
        follow(6);
        Phone.waitForScene("MainMenuScreen");
        assertNull("9# goes back to the game", browser());
        // Every request the test produced, including the upload, must use the same path prefix.
        for (String request : Phone.portal.log) {
            assertTrue(request, request.startsWith("GET http://10.0.0.172/bbs/lite/"));
        }
    }

    static int historySize() {
        return (Integer) Phone.get(browser(), "historySize");
    }

    @Test
    public void historyKeepsEachPagesSelection() {
        uploadAScore();
        // nine reloads of the upload page fill the ten entries, each left from 【刷新】
        while (historySize() < 10) {
            int size = historySize();
            follow(5);
            Phone.waitFor("the reload", new Phone.Condition() {
                public boolean holds() {
                    return (Integer) Phone.get(browser(), "state") == 1 && selected() == 0;
                }
            });
            assertEquals(size + 1, historySize());
        }
        follow(4); // 【留言板】 drops the oldest entry
        waitForPage("留言板");
        // A full history stays at ten entries.
        assertEquals(10, historySize());
        // On the board, two presses of '8' leave the selection there before going back.
        Phone.press('8', '8');
        Phone.press('4');
        waitForPage("上传成功");
        assertEquals("the last upload page was left from 【留言板】", 4, selected());

        // the board again, into the entry left at line 2
        Phone.press(Phone.FIRE);
        // Following the board link from an older entry gives a new entry, and going back and
        // forward again reaches that new entry with the selection at 0.
        waitForPage("留言板");
        Phone.press('4');
        waitForPage("上传成功");
        Phone.press('6');
        waitForPage("留言板");
        assertEquals("the new board page's own selection", 0, selected());
    }

    @Test
    public void aFailedLoadShowsTheRetryPageAndReloads() throws Exception {
        uploadAScore();
        // With the portal stopped and cleared, the reload with '*' cannot connect and the retry
        // page is shown.
        Phone.portal.stop();
        Phone.portal = null;
        Phone.press('*');
        waitForPage("加载失败！");
        assertEquals("0#", link(1));
        assertEquals("9#", link(2));
        // The retry page opens with its 0# link selected, and following it after a new portal
        // starts reloads the upload page.
        assertEquals(1, selected());
        Phone.portal = standin.Portal.start(0);
        follow(1);
        waitForPage("上传成功");

        // a page with a short marker link, which loads as a plain target
        Method render = browser().getClass().getDeclaredMethod("renderNumberedPage", String.class);
        render.setAccessible(true);
        render.invoke(browser(), "2#\007标记<link=5#>\007【返回游戏】<link=9#>\007");
        assertEquals("5#", link(0));
        Phone.press(Phone.FIRE);
        waitForPage("加载失败！");
        Phone.press('0');
        Phone.waitForScene("MainMenuScreen");
        assertNull(browser());
    }
}
