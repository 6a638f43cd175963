/*
 * Drives the game through the Phone helper from start-up to the main menu, then moves the menu
 * cursor and runs its exit entry, reading screen fields by scene and field name. Each test calls
 * Phone.start and the After hook quits, so every test begins fresh. openMenu takes the menu from
 * its start prompt (state 0) to the open list (state 1), and runEntry builds on it to run an entry
 * by its label.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Jobs 1 and 2: the start up to the main menu, and the menu itself. */
public class StartAndMenuTest {

    @After
    public void tearDown() {
        Phone.quit();
    }

    /** Opens the menu list from the start prompt; coming back from a screen, the list is open. */
    static void openMenu() {
        Phone.waitForScene("MainMenuScreen");
        // Pressing FIRE with the list already open would run the highlighted entry, so FIRE is
        // pressed only at the prompt.
        if (Phone.getInt("MainMenuScreen", "state") == 0) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(1, Phone.getInt("MainMenuScreen", "state"));
    }

    /** Moves the cursor down to the entry with this label and runs it. */
    static void runEntry(String label) {
        openMenu();
        String[] names = (String[]) Phone.get("MainMenuScreen", "itemNames");
        int index = java.util.Arrays.asList(names).indexOf(label);
        assertTrue(label, index >= 0);
        // DOWN is pressed at most names.length times, and since the cursor wraps, that reaches any
        // index (7 presses from 1 to 8); if the cursor never arrives, the assert below fails
        // rather than the loop running forever.
        for (int i = 0; i < names.length && Phone.getInt("MainMenuScreen", "menuIndex") != index; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(index, Phone.getInt("MainMenuScreen", "menuIndex"));
        Phone.press(Phone.FIRE);
    }

    @Test
    public void startShowsSplashesLoadingBarThenPrompt() {
        Phone.start();
        assertEquals("N73", Phone.get("XMIDlet", "terminal"));
        assertEquals(240, Phone.getInt("MainCanvas", "screenWidth"));
        assertEquals("/pak_240", Phone.get("MainCanvas", "pakDir"));
        assertEquals(9, ((String[]) Phone.get("MainMenuScreen", "itemNames")).length);

        final List<Integer> states = new ArrayList<Integer>();
        Phone.waitFor("the main menu", new Phone.Condition() {
            public boolean holds() {
                // The loading state is recorded only when it changes, so each stage appears once
                // however many checks it lasts.
                if ("LoadingScreen".equals(Phone.sceneName())) {
                    Integer state = (Integer) Phone.get("LoadingScreen", "state");
                    if (states.isEmpty() || !states.get(states.size() - 1).equals(state)) {
                        states.add(state);
                    }
                }
                return "MainMenuScreen".equals(Phone.sceneName());
            }
        });
        assertEquals("splash, splash, loading bar", "[1, 2, 3]", states.toString());
        Phone.waitForScene("MainMenuScreen");
        assertEquals("the start prompt", 0, Phone.getInt("MainMenuScreen", "state"));
        assertTrue((Boolean) Phone.get("MainMenuScreen", "assetsLoaded"));
    }

    @Test
    public void menuMovesWrapsAndExits() {
        Phone.start();
        openMenu();
        Phone.press(Phone.UP);
        // With nine entries, the last index is 8.
        assertEquals("up from the first entry wraps", 8, Phone.getInt("MainMenuScreen", "menuIndex"));
        Phone.press(Phone.DOWN);
        assertEquals("down from the last entry wraps", 0, Phone.getInt("MainMenuScreen", "menuIndex"));
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, Phone.getInt("MainMenuScreen", "menuIndex"));
        Phone.press(Phone.UP);
        assertEquals(1, Phone.getInt("MainMenuScreen", "menuIndex"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("right soft goes back to the prompt", 0, Phone.getInt("MainMenuScreen", "state"));

        // From the prompt, runEntry's openMenu reopens the list before it moves to the entry.
        runEntry("退出游戏");
        Phone.waitFor("the game to end", new Phone.Condition() {
            public boolean holds() {
                return !Phone.gameRunning();
            }
        });
        assertFalse(Phone.gameRunning());
    }
}
