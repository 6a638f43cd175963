/*
 * Plays songs through Phone and checks how notes are judged and how results are kept. playSong0
 * goes from the main menu to song 0, and hit waits on the song's own clock, beatTimer, before
 * pressing a note's lane key. The counters are read from RhythmGame's static fields, the results
 * from ScoreScreen and the character from PeopleScreen. Phone.restart between steps checks what
 * the record stores kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** Jobs 7, 8 and 16: a song is played, its results are counted and kept. */
public class PlayTest {
    /** Key codes of the lanes, as laneKeys {4, 1, 5, 3, 6} set them. */
    static final char[] LANE_KEYS = {'4', '1', '5', '3', '6'};

    /**
     * Ends the game after each test, so a song cut short by a failure does not run into the next
     * test.
     */
    @After
    public void tearDown() {
        Phone.quit();
    }

    /** From the start, opens the song list and starts song 0, answering the ranking question. */
    static Object playSong0(boolean ranking) {
        StartAndMenuTest.runEntry("开始游戏");
        Phone.waitForScene("SongSelectScreen");
        // FIRE picks the first song. The next key answers the ranking question: FIRE accepts, the
        // right soft key declines.
        Phone.press(Phone.FIRE);
        Phone.press(ranking ? Phone.FIRE : Phone.SOFT_RIGHT);
        Phone.waitForScene("RhythmGame");
        return Phone.scene();
    }

    static long beatTimer(Object game) {
        return (Long) Phone.get(game, "beatTimer");
    }

    /** Presses note n's lane key when the song's clock is offset ms from the note's time. */
    static void hit(final Object game, int n, final long offset) {
        // noteTimes and noteLanes are parallel arrays indexed by note, and a lane value indexes
        // LANE_KEYS.
        final long time = ((long[]) Phone.get(game, "noteTimes"))[n];
        int lane = ((byte[]) Phone.get(game, "noteLanes"))[n];
        Phone.waitFor("note " + n, new Phone.Condition() {
            public boolean holds() {
                // The wait ends 25 ms before the target because polling runs every 20 ms and the
                // key goes down at once. For a note at 1000 ms with offset 0, the press starts
                // once the clock reaches 975.
                return beatTimer(game) >= time + offset - 25;
            }
        });
        Phone.press(LANE_KEYS[lane]);
    }

    static int count(String field) {
        return Phone.getInt("RhythmGame", field);
    }

    @Test
    public void notesAreHitOrMissedThenTheResultsAreKept() {
        Phone.start();
        Object game = playSong0(false);
        Object world = Phone.get("MainCanvas", "world");
        Object player = Phone.get(world, "player");
        assertEquals("the song's music plays", javax.microedition.media.Player.STARTED,
                ((javax.microedition.media.Player) player).getState());
        hit(game, 0, 0);
        hit(game, 1, 0);
        hit(game, 2, 0);
        // Note 3 is never pressed and passes by; note 4 pressed 140 ms late counts as good rather
        // than perfect.
        hit(game, 4, 140);
        assertEquals("perfect", 3, count("perfectCount"));
        assertEquals("good", 1, count("goodCount"));
        assertEquals("note 3 passed by", 1, count("failCount"));
        // Three perfect notes give 10, 20 and 30, and the good note after the miss gives 5, so 60
        // + 5 = 65.
        assertEquals("10, 20, 30, then 5 after the miss", 65, count("score"));
        assertEquals(3, count("maxCombo"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScene("ScoreScreen");
        Phone.press(Phone.FIRE); // the tip page shown after a short play
        Phone.waitFor("the count-up", new Phone.Condition() {
            public boolean holds() {
                return Phone.getInt("ScoreScreen", "score") == 65;
            }
        });
        Object results = Phone.scene();
        assertEquals(3, Phone.get(results, "perfectHits"));
        assertEquals(1, Phone.get(results, "goodHits"));
        assertEquals(1, Phone.get(results, "missHits"));
        assertEquals(3, Phone.getInt("ScoreScreen", "combo"));
        // Four of five notes hit: 4 × 100 / 5 = 80.
        assertEquals("4 of 5 notes hit", 80, Phone.get(results, "accuracy"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScene("SongSelectScreen");

        // restart keeps the record stores, so bestRecords is read back from storage. For song 0,
        // index 1 holds the combo and index 2 the score.
        Phone.restart();
        int[] best = ((int[][]) Phone.get("ScoreScreen", "bestRecords"))[0];
        assertEquals("best combo kept", 3, best[1]);
        assertEquals("best score kept", 65, best[2]);
    }

    @Test
    public void theSkillPlaysNotesAndTheSongEndLeadsToTheRankingPanel() {
        Phone.start();
        Object game = playSong0(true);
        // '7' starts the skill, which plays 30 notes by itself.
        Phone.press('7');
        assertEquals("the skill's notes", 30, count("skillNotesLeft"));
        assertEquals("one of the free uses", 1, Phone.getInt("PeopleScreen", "selectedIndex"));
        // With no key pressed after the skill, the test waits up to 60 s for the song to reach its
        // end and the results.
        Phone.waitFor("the song's end", new Phone.Condition() {
            public boolean holds() {
                return "ScoreScreen".equals(Phone.sceneName());
            }
        }, 60000);
        assertEquals("the skill hits 30 notes perfectly", 30, count("perfectCount"));
        Phone.waitForScene("ScoreScreen");
        Phone.press(Phone.FIRE);
        assertTrue("the upload panel", (Boolean) Phone.get(Phone.scene(), "panelShown"));
        assertTrue((Boolean) Phone.get("ScoreScreen", "newRecord"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScene("SongSelectScreen");

        // the same song again, left at once: no record this time
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitForScene("RhythmGame");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScene("ScoreScreen");
        Phone.press(Phone.FIRE); // the tip page
        Phone.press(Phone.FIRE);
        assertTrue("the record panel", (Boolean) Phone.get(Phone.scene(), "panelShown"));
        assertFalse("the record stands", (Boolean) Phone.get("ScoreScreen", "newRecord"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScene("SongSelectScreen");
    }

    @Test
    public void healthAtZeroEndsTheSong() {
        Phone.start();
        playSong0(false);
        // The level is set while the song runs. No key is pressed afterwards, so every note is
        // missed until health runs out.
        Phone.set("PeopleScreen", "level", 60);
        Phone.waitFor("the results", new Phone.Condition() {
            public boolean holds() {
                return "ScoreScreen".equals(Phone.sceneName());
            }
        });
        assertEquals("health runs out at the 21st miss", 21, count("failCount"));
        Phone.waitForScene("ScoreScreen");
        Phone.press(Phone.FIRE); // the tip page
        assertEquals("level 60 has the last of the 6 titles", 5, Phone.getInt("PeopleScreen", "titleIndex"));
    }

    @Test
    public void aPendingNoteIsJudgedWhenALaterOneIsMissedFirst() {
        Phone.start();
        StartAndMenuTest.runEntry("开始游戏");
        Phone.waitForScene("SongSelectScreen");
        // The mode is set before the song starts, so it applies to this play. The right soft key
        // declines the ranking.
        Phone.set("RhythmGame", "mode", 0); // every note of the chart, 400 ms apart
        Phone.press(Phone.FIRE, Phone.SOFT_RIGHT);
        Phone.waitForScene("RhythmGame");
        final Object game = Phone.scene();
        final long note1 = ((long[]) Phone.get(game, "noteTimes"))[1];
        // note 1's lane pressed 200 to 250 ms early, while note 0 is still due
        hit(game, 1, -260);
        // The early press is judged a miss for note 1, which then leaves note 0 missed too.
        assertEquals("note 1 missed early, then note 0 missed", 2, count("failCount"));
        Phone.waitFor("note 1's time to pass", new Phone.Condition() {
            public boolean holds() {
                return beatTimer(game) >= note1 + 300;
            }
        });
        // After note 1's time has passed, the fail count must not grow, so note 1 is not judged a
        // second time.
        assertEquals("note 1 is judged once", 2, count("failCount"));
    }

    @Test
    public void resultsRaiseSeveralLevelsAtOnce() {
        Phone.start();
        playSong0(false);
        Object game = Phone.scene();
        hit(game, 0, 0);
        // After one hit, experience is set to 924 + 1569 = 2493, enough for two levels. The left
        // soft key then ends the song.
        Phone.set("PeopleScreen", "experience", 924 + 1569);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScene("ScoreScreen");
        Phone.press(Phone.FIRE);
        Phone.sleep(300);
        assertEquals("924 for level 1, 1569 for level 2", 3, Phone.getInt("PeopleScreen", "level"));
        assertEquals(0, Phone.getInt("PeopleScreen", "experience"));
        // The left soft key on the results leads to the name form. Typing 23 answers it, and the
        // character page follows.
        Phone.press(Phone.SOFT_LEFT);
        ScreensTest.enterName("23");
        Phone.waitForScene("PeopleScreen");
    }

    @Test
    public void hidingTheGameInterruptsTheSong() {
        Phone.start();
        playSong0(false);
        Phone.sleep(500);
        javax.microedition.lcdui.Displayable canvas = Phone.current();
        // A Form replaces the game's canvas on the display and the canvas is put back, as an
        // incoming call would do. The canvas's interrupted flag must then be set.
        Phone.display().setCurrent(new Form("call"));
        Phone.sleep(500);
        Phone.display().setCurrent(canvas);
        Phone.sleep(500);
        assertTrue("游戏被中断", (Boolean) Phone.get("MainCanvas", "interrupted"));
        // '9' clears the interruption, and the song goes on to the results.
        Phone.press('9');
        assertFalse((Boolean) Phone.get("MainCanvas", "interrupted"));
        Phone.waitForScene("ScoreScreen");
    }
}
