/*
 * Opens each screen of the main menu through Phone and checks its state through the game's static
 * fields. Each test starts with empty record stores; some call Phone.restart partway to check what
 * the record stores kept. Purchase and score-menu flows are followed through PurchaseScreen's
 * screenState, which changes as keys are pressed. Helpers join a screen's text lines, and
 * createCharacter and enterName fill the name form with keypad presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** Jobs 3, 4, 5, 6, 11, 12, 13, 14 and 15: the screens the main menu opens. */
public class ScreensTest {

    /**
     * Ends the game after each test so screens left open do not carry over.
     */
    @After
    public void tearDown() {
        Phone.quit();
    }

    static String text(String[] lines) {
        StringBuilder all = new StringBuilder();
        for (String line : lines) {
            all.append(line);
        }
        return all.toString();
    }

    /** The lines PurchaseScreen shows now, joined. */
    static String purchaseText() {
        // lines may still be null before the screen builds its text, which reads as an empty
        // string.
        String[] lines = (String[]) Phone.get("PurchaseScreen", "lines");
        return lines == null ? "" : text(lines);
    }

    static int purchaseState() {
        return Phone.getInt("PurchaseScreen", "screenState");
    }

    static void waitForPurchaseState(final int state) {
        // Purchase steps finish on the game's threads, so their state is polled rather than read
        // at once.
        Phone.waitFor("purchase screen state " + state, new Phone.Condition() {
            public boolean holds() {
                return purchaseState() == state;
            }
        });
    }

    @Test
    public void helpPagesTheConfigTextThenTheLogo() {
        Phone.start();
        StartAndMenuTest.runEntry("帮助关于");
        Phone.waitForScene("HelpPage");
        Object help = Phone.scene();
        String shown = text((String[]) Phone.get(help, "lines"));
        assertTrue(shown, shown.contains("【操作】") && shown.contains("【规则】"));
        int last = (Integer) Phone.get(help, "pageCount");
        // pageCount holds the index of the last page, so 1 here means two pages: the text and the
        // logo.
        assertEquals("the text's page and the logo page", 1, last);

        // RIGHT, '6' and DOWN each turn one page forward and stop at the logo; '4' and UP turn
        // back.
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.get(help, "currentPage"));
        assertNotNull("the logo page", Phone.get(help, "logoImage"));
        Phone.press(Phone.RIGHT);
        assertEquals("no page past the logo", 1, Phone.get(help, "currentPage"));
        Phone.press('4');
        assertEquals(0, Phone.get(help, "currentPage"));
        Phone.press('6');
        assertEquals(1, Phone.get(help, "currentPage"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.get(help, "currentPage"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.get(help, "currentPage"));

        // The right soft key leaves help for the main menu.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScene("MainMenuScreen");
    }

    @Test
    public void settingsVolumeIsSavedOrDropped() {
        Phone.start();
        StartAndMenuTest.runEntry("游戏设置");
        Phone.waitForScene("SettingsScene");
        // Fresh record stores start the music volume at 100.
        assertEquals(100, Phone.getInt("MainMenuScreen", "musicVolume"));
        // Holding RIGHT for 300 ms keeps the volume at its top, while holding LEFT for as long
        // lowers it only partway. Both show that the change repeats while the key is held.
        Phone.hold(Phone.RIGHT, 300);
        assertEquals("no more than 100", 100, Phone.getInt("MainMenuScreen", "musicVolume"));
        Phone.hold(Phone.LEFT, 300);
        int saved = Phone.getInt("MainMenuScreen", "musicVolume");
        assertTrue("held left turns it down: " + saved, saved > 0 && saved < 100);
        // FIRE keeps the new volume; it must survive the restart that follows.
        Phone.press(Phone.FIRE);
        Phone.waitForScene("MainMenuScreen");

        Phone.restart();
        assertEquals("saved in GameOpption_YYKC", saved, Phone.getInt("MainMenuScreen", "musicVolume"));
        StartAndMenuTest.runEntry("游戏设置");
        Phone.waitForScene("SettingsScene");
        // Three seconds of LEFT drive the volume to its floor of 0.
        Phone.hold(Phone.LEFT, 3000);
        assertEquals("no less than 0", 0, Phone.getInt("MainMenuScreen", "musicVolume"));
        // The right soft key leaves without saving, and the volume goes back to the saved value.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScene("MainMenuScreen");
        assertEquals("right soft leaves without saving", saved, Phone.getInt("MainMenuScreen", "musicVolume"));
    }

    /** Opens 人物信息 and answers the name form with the name typed on these keys. */
    static void createCharacter(String keys) {
        StartAndMenuTest.runEntry("人物信息");
        enterName(keys);
    }

    /** Types the name on the phone's keys (2 gives a, 3 gives d) into the name form, then 确定. */
    static void enterName(String keys) {
        // The name form is a Form set on the display by the game, so the test waits until it is
        // current.
        Phone.waitFor("the name form", new Phone.Condition() {
            public boolean holds() {
                return Phone.current() instanceof Form;
            }
        });
        // Phone.type presses the device's keypad buttons through its input method, so multi-tap
        // text entry fills the form's field.
        Phone.type(keys);
        Form form = (Form) Phone.current();
        // okCommand is the game's own command, delivered as if its soft key were pressed.
        Phone.display().commandAction((Command) Phone.get("MainCanvas", "okCommand"), form);
    }

    @Test
    public void characterAsksForANameThenShowsThePage() {
        Phone.start();
        // An empty name leaves the form open after OK, and the back command returns to the game.
        createCharacter("");
        Phone.sleep(300);
        assertTrue("an empty name keeps the form open", Phone.current() instanceof Form);
        Form form = (Form) Phone.current();
        Phone.display().commandAction((Command) Phone.get("MainCanvas", "backCommand"), form);
        Phone.sleep(300);
        assertFalse("back returns to the game", Phone.current() instanceof Form);
        Phone.waitForScene("MainMenuScreen");

        // Typing 23 gives the name ad and a character at level 1.
        createCharacter("23");
        Phone.waitForScene("PeopleScreen");
        assertEquals("ad", Phone.get("PeopleScreen", "defaultName"));
        assertEquals(1, Phone.getInt("PeopleScreen", "level"));
        Phone.sleep(1500);

        // FIRE on the character page opens the purchase screen with item 3 selected.
        Phone.press(Phone.FIRE);
        Phone.waitForScene("PurchaseScreen");
        assertEquals("the skill purchase", 3, Phone.getInt("PurchaseScreen", "selectedItem"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScene("PeopleScreen");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScene("MainMenuScreen");

        // The name must still be there after a restart, read from the record stores.
        Phone.restart();
        assertEquals("the name is saved", "ad", Phone.get("PeopleScreen", "defaultName"));
    }

    @Test
    public void songListBrowsesAndOpensPurchaseOrPrompt() {
        Phone.start();
        StartAndMenuTest.runEntry("开始游戏");
        Phone.waitForScene("SongSelectScreen");
        assertEquals(0, Phone.getInt("RhythmGame", "songIndex"));
        // The same array is read again after moving to song 1 and shows the new digits, so
        // SongSelectScreen writes into this array in place.
        int[] digits = (int[]) Phone.get("SongSelectScreen", "digits");
        assertEquals("song 0 lasts 4:50", "[4, 5, 0]", Arrays.toString(digits));
        Phone.press(Phone.LEFT);
        // LEFT from song 0 wraps to index 11.
        assertEquals("left from the first song wraps", 11, Phone.getInt("RhythmGame", "songIndex"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.getInt("RhythmGame", "songIndex"));
        assertEquals("song 1 lasts 1:18", "[1, 1, 8]", Arrays.toString(digits));

        // FIRE on song 1 opens the purchase screen, with the single-song purchase first and the
        // all-songs purchase one step down.
        Phone.press(Phone.FIRE);
        Phone.waitForScene("PurchaseScreen");
        assertEquals("buy this song", 0, Phone.getInt("PurchaseScreen", "selectedItem"));
        Phone.press(Phone.DOWN);
        assertEquals("all songs", 1, Phone.getInt("PurchaseScreen", "selectedItem"));
        assertTrue(purchaseText(), purchaseText().contains("信息费共8元，共需发送4条短信"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.getInt("PurchaseScreen", "selectedItem"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScene("SongSelectScreen");
        // Leaving the purchase screen keeps song 1 selected.
        assertEquals(1, Phone.getInt("RhythmGame", "songIndex"));

        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        // FIRE on song 0 opens the ranking question instead of a purchase; the right soft key
        // declines it and starts the song.
        assertTrue("song 0 asks for the ranking", (Boolean) Phone.get("SongSelectScreen", "menuActive"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScene("RhythmGame");
        assertFalse((Boolean) Phone.get("SongSelectScreen", "confirmed"));
    }

    @Test
    public void purchasesAreRefusedOnThisHost() {
        Phone.start();
        StartAndMenuTest.runEntry("开始游戏");
        Phone.waitForScene("SongSelectScreen");
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.waitForScene("PurchaseScreen");
        // DOWN and FIRE choose the all-songs purchase. The wait ends at state 3, and saveData
        // index 12 must still read 0.
        Phone.press(Phone.DOWN, Phone.FIRE);
        waitForPurchaseState(3);
        assertEquals("no step was bought", 0, ((byte[]) Phone.get("MainCanvas", "saveData"))[12]);
        // '9' leaves the purchase screen for the song list.
        Phone.press('9');
        Phone.waitForScene("SongSelectScreen");
        Phone.press(Phone.FIRE);
        Phone.waitForScene("PurchaseScreen");
        // A second purchase, of song 1 alone, ends in state 3 as well, with its saveData byte
        // still 0.
        Phone.press(Phone.FIRE);
        waitForPurchaseState(3);
        assertEquals("song 1 is still not bought", 0, ((byte[]) Phone.get("MainCanvas", "saveData"))[1]);
        Phone.press(Phone.FIRE);
        Phone.waitForScene("SongSelectScreen");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScene("MainMenuScreen");

        createCharacter("23");
        Phone.waitForScene("PeopleScreen");
        // The left soft key on the character page opens the skill purchase, and the skill's
        // unlocked byte must stay 0.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScene("PurchaseScreen");
        Phone.press(Phone.FIRE);
        waitForPurchaseState(3);
        assertEquals("the skill is still locked", 0, ((byte[]) Phone.get("PeopleScreen", "unlocked"))[0]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScene("PeopleScreen");
    }

    @Test
    public void scoreMenuShowsRulesReportAndUpload() throws Exception {
        Phone.start();
        StartAndMenuTest.runEntry("当乐游戏积分");
        Phone.waitForScene("PurchaseScreen");
        // The score menu opens in state 5; FIRE on its first entry shows the rules in state 9.
        assertEquals(5, purchaseState());
        Phone.press(Phone.FIRE);
        assertEquals("the rules", 9, purchaseState());
        assertTrue(purchaseText().contains("1当乐积分=152932游戏分数"));
        // a text of several pages, as a longer text gives: one press is one page
        Object screen = Phone.scene();
        // setText is private and takes the text and the state to show it in. Sixty short lines are
        // passed, enough for at least three pages.
        Method setText = screen.getClass().getDeclaredMethod("setText", String.class, int.class);
        setText.setAccessible(true);
        StringBuilder rules = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            rules.append("第").append(i).append("条\n");
        }
        setText.invoke(screen, rules.toString(), 9);
        assertTrue(Phone.getInt("PurchaseScreen", "lastPageIndex") >= 2);
        // RIGHT turns one page on and '4' one page back.
        Phone.press(Phone.RIGHT);
        assertEquals("one page on", 1, Phone.getInt("PurchaseScreen", "pageIndex"));
        Phone.press('4');
        assertEquals("one page back", 0, Phone.getInt("PurchaseScreen", "pageIndex"));
        // Right soft key, DOWN, FIRE: back to the menu, down one entry and open it, which gives
        // the report in state 10. The same three keys then open the upload text in state 11.
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        assertEquals("the report", 10, purchaseState());
        assertTrue(purchaseText(), purchaseText().contains("为你写诗：0") && purchaseText().contains("总分为：0")
                && purchaseText().contains("当乐积分：0"));
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        assertEquals("the upload text", 11, purchaseState());
        assertTrue(purchaseText().contains("上传积分到排行榜"));
        // The left soft key starts the upload, which at 0 points stops in state 12 with a refusal;
        // the right soft key returns to the menu.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("nothing to upload at 0 points", 12, purchaseState());
        assertTrue(purchaseText().contains("您的积分目前为0，不能上传！"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, purchaseState());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScene("MainMenuScreen");
    }

    @Test
    public void uploadWithPointsRunsTheRefusedCheck() {
        Phone.start();
        StartAndMenuTest.runEntry("当乐游戏积分");
        Phone.waitForScene("PurchaseScreen");
        ((int[][]) Phone.get("ScoreScreen", "bestRecords"))[3][2] = 1529318;
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertTrue(purchaseText(), purchaseText().contains("稻香：1529318") && purchaseText().contains("当乐积分：10"));
        // The same keys reach the upload text and the left soft key starts the upload; the wait
        // ends at state 8, the failure page.
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT);
        waitForPurchaseState(8);
        assertTrue(purchaseText().contains("上传失败"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, purchaseState());
    }

    @Test
    public void moreGamesAsksThePhoneToOpenTheUrl() {
        Phone.start();
        StartAndMenuTest.runEntry("更多游戏");
        // Phone's context records the URL and answers false, and the game must keep running
        // afterwards.
        Phone.waitFor("the request", new Phone.Condition() {
            public boolean holds() {
                return !Phone.platformRequests.isEmpty();
            }
        });
        assertEquals("[http://localhost/games]", Phone.platformRequests.toString());
        assertTrue(Phone.gameRunning());
    }

    @Test
    public void loveBookOpensTheBundledText() {
        Phone.start();
        StartAndMenuTest.runEntry("恋爱宝典");
        Phone.waitFor("the text", new Phone.Condition() {
            public boolean holds() {
                // The text is loaded in the background, so the wait lasts until the browser exists
                // and has lines.
                Object browser = Phone.get("MainCanvas", "browser");
                return browser != null && Phone.get(browser, "lines") != null;
            }
        });
        Object browser = Phone.get("MainCanvas", "browser");
        String[][] lines = (String[][]) Phone.get(browser, "lines");
        // Six page lines are expected, with the first one whole and the last ending at the file's
        // last characters.
        assertEquals(6, lines.length);
        assertEquals("the file's first line, whole", "恋爱宝典", text(lines[0]));
        assertTrue(text(lines[5]).startsWith("五、一起培养共同的爱好"));
        assertTrue("nothing after the file's last character", text(lines[5]).endsWith("更长久。"));
        assertTrue("the menu keeps its images for when the page closes",
                (Boolean) Phone.get("MainMenuScreen", "assetsLoaded"));
        // '8' and '2' move the selection by one line each. A DOWN press held for 150 ms moves it
        // more than one line.
        Phone.press('8', '8');
        assertEquals(2, Phone.get(browser, "selectedLine"));
        Phone.press('2');
        assertEquals(1, Phone.get(browser, "selectedLine"));
        Phone.press(Phone.DOWN);
        assertTrue("down scrolls on while held", (Integer) Phone.get(browser, "selectedLine") > 1);
        // '0' closes the page and returns to the main menu.
        Phone.press('0');
        Phone.waitForScene("MainMenuScreen");
    }

    @Test
    public void chatRoomShowsTheVipGate() {
        Phone.start();
        StartAndMenuTest.runEntry("同城聊天室");
        // The VIP page is read after a fixed 500 ms rather than a wait. Its sixth link is 8#, and
        // FIRE on it returns to the main menu.
        Phone.sleep(500);
        Object browser = Phone.get("MainCanvas", "browser");
        String[][] lines = (String[][]) Phone.get(browser, "lines");
        assertEquals("您的VIP等级为0级", lines[0][0]);
        assertEquals("8#", ((String[]) Phone.get(browser, "links"))[5]);
        Phone.press(Phone.FIRE);
        Phone.waitForScene("MainMenuScreen");
    }
}
