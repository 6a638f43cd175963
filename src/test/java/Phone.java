import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import standin.Portal;

/**
 * The phone for the tests: MicroEmulator set up in this JVM as its Headless start does, loading
 * target/game.jar through its MIDlet class loader with the properties of game.jad, with record stores in memory. Keys go in through
 * the display as the device's buttons send them; the game's state is read through its own class
 * loader. The browser's requests go to the portal stand-in, on this machine.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** The portal stand-in, the JVM's HTTP proxy; a test that stops it sets it to null. */
    static Portal portal;

    /** URLs the game asked the phone to open. */
    static final List<String> platformRequests = new Vector<String>();

    private static Common emulator;
    private static final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private static final MemoryRecordStoreManager records = new MemoryRecordStoreManager();
    private static MIDlet running;

    private static final EmulatorContext context = new EmulatorContext() {
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return screen;
        }

        public InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fontManager;
        }

        public java.io.InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            platformRequests.add(url);
            return false;
        }
    };

    /** A new phone with empty record stores. */
    static void start() {
        records.deleteStores();
        restart();
    }

    /** Ends the running game, as leaving it does, and starts it again; the record stores stay. */
    static synchronized void restart() {
        quit();
        platformRequests.clear();
        if (portal == null) {
            try {
                portal = Portal.start(0);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
        if (emulator == null) {
            emulator = new Common(context);
            List<String> params = new ArrayList<String>(Arrays.asList("--quiet", "--appclassloader", "delegating",
                    "--resizableDevice", "240", "320", "--appclasspath", "target/game.jar", "--propertiesjad", "game.jad",
                    "XMIDlet"));
            emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                    J2SEDevice.class);
            emulator.setRecordStoreManager(records);
        }
        emulator.initMIDlet(true);
        running = MIDletBridge.getCurrentMIDlet();
        if (!running.getClass().getName().equals("XMIDlet")) {
            throw new AssertionError("the game did not start: " + running);
        }
    }

    /** Stops the running game's frame loop and destroys it. */
    static void quit() {
        try {
            if (running != null && gameRunning()) {
                set("XMIDlet", "finished", true);
                waitFor("the game to end", new Condition() {
                    public boolean holds() {
                        return !gameRunning();
                    }
                });
            }
        } finally {
            running = null;
        }
    }

    static boolean gameRunning() {
        return get("XMIDlet", "gameScreen") != null;
    }

    static Class<?> game(String className) {
        try {
            return Class.forName(className, true, running.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of a game class. */
    static Object get(String className, String name) {
        try {
            return field(game(className), name).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A field of a game object. */
    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String className, String name) {
        return ((Number) get(className, name)).intValue();
    }

    static void set(String className, String name, Object value) {
        try {
            field(game(className), name).set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The scene MainCanvas runs now. */
    static Object scene() {
        return get("MainCanvas", "scene");
    }

    static String sceneName() {
        Object scene = scene();
        return scene == null ? null : scene.getClass().getName();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key, each held for a couple of frames so the frame loop sees it. */
    static void press(int keyCode) {
        hold(keyCode, 150);
    }

    static void hold(int keyCode, long millis) {
        display().keyPressed(keyCode);
        sleep(millis);
        display().keyReleased(keyCode);
        sleep(150);
    }

    /** Presses the keypad's buttons named in keys through the phone's input method, as its window does. */
    static void type(String keys) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (char key : keys.toCharArray()) {
            for (Object button : DeviceFactory.getDevice().getButtons()) {
                if (((J2SEButton) button).getName().equals(String.valueOf(key))) {
                    input.buttonPressed((J2SEButton) button, '\0');
                    sleep(150);
                    input.buttonReleased((J2SEButton) button, '\0');
                    sleep(150);
                }
            }
        }
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void waitForScene(final String className) {
        waitFor("scene " + className, new Condition() {
            public boolean holds() {
                return className.equals(sceneName()) && !(Boolean) get("MainCanvas", "sceneChangePending")
                        && (Boolean) get("MainCanvas", "inputEnabled");
            }
        });
        sleep(200);
    }
}
