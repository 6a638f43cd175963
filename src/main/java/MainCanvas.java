/*
 * Runs the game's single canvas. It turns key events into bit masks, owns the current GameScene
 * and switches between scenes, and sets up the device layout and saved data at start. Key events
 * collect bits in pressedKeys, heldKeys and releasedKeys, and each tick latches them into the
 * snapshot that isPressed, isHeld and isReleased read. Only loadScene and requestScene queue a
 * scene change, by setting sceneId and a pending flag; tick then releases the world, builds the
 * new scene and turns input back on. tick repaints first and updates the scene after, so each
 * frame draws the state left by the previous update.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class MainCanvas extends Canvas implements CommandListener, GameScene {


    /**
     * Released and cleared on every scene change in tick, and paused by hideNotify.
     */
    public static GameWorld world;
    /**
     * Bits of keys pressed, held and released since the last latch; key events write them and
     * latchKeys snapshots them.
     */
    private static int pressedKeys = 0;
    private static int heldKeys = 0;
    private static int releasedKeys = 0;
    /**
     * Snapshot taken by latchKeys and read by isPressed, isHeld and isReleased.
     */
    private static int lastPressedKeys = 0;
    private static int lastHeldKeys = 0;
    private static int lastReleasedKeys = 0;
    private static GameScene scene = null;
    /**
     * Set by loadScene and requestScene; tick consumes it and builds the scene named by sceneId.
     */
    private static boolean sceneChangePending = false;
    private static int sceneId = 0;
    public static Graphics graphics = null;
    public static boolean inputEnabled = true;
    public static boolean updateEnabled = true;
    public static boolean renderEnabled = true;
    /**
     * Transition state set by beginTransition; paint advances transitionTimer once per drawn frame
     * while transitionActive is set.
     */
    private static boolean transitionActive = false;
    private static boolean loading = false;
    private static int transitionStage = 0;
    private static int transitionTimer = 0;
    /**
     * Assigned by showMessages after beginTransition, because beginTransition resets it to null.
     */
    private static String[] messageLines = null;
    public static int frameCount = 0;
    public static boolean hidden = false;
    /**
     * Set by hideNotify during scene 6; paint then shows a pause message until any key is pressed.
     */
    private static boolean interrupted = false;
    /**
     * Offsets that centre a view of at most 240 by 320 on the screen, computed in the constructor.
     */
    private static int viewOffsetX;
    private static int viewOffsetY;
    public static int screenWidth;
    public static int screenHeight;
    public static int halfHeight;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * One byte per song plus a leading byte, kept in the record store named by recordStoreName.
     */
    public static byte[] saveData;
    public static PageBrowser browser;
    private static Image loadingImage = null;
    /**
     * Set by detectDevice from the terminal name; 3 selects the key table built on absolute codes
     * and swaps the left and right label positions.
     */
    public static byte deviceType = 1;
    public static String pakDir = "/pak_240";
    public static String midDir = "/mid_240/";
    /**
     * Label positions computed by detectDevice; backWidth is the width of the back label plus 3
     * pixels.
     */
    public static int backWidth = 0;
    public static int leftTextX = 0;
    public static int rightTextX = 0;
    public static int textY = 0;
    public static String recordStoreName = "Record_YYKC";
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = 0;
    public static int returnScene = 0;
    private static Form nameForm;
    private static TextField nameField;
    private static Command okCommand;
    private static Command backCommand;
    /**
     * Stays 0, or becomes 1 for a 176-wide screen and 2 for a 208-wide one; it indexes per-layout
     * tables such as SettingsScene's bar rectangles.
     */
    public static int layoutIndex = 0;
    public static int progress = 0;

    // Translates a device key code into the game's key bit mask
    private static final int keyToMask(int keyCode) {
        // Digit codes 48 to 57 map to bits 1 through 512, 35 to 1024 and 42 to 2048 in both
        // tables; a code in neither table gives 0, which sets no bit.
        int mask = 0;
        // Type 3 compares absolute values, so 1 and -1 both give 4096, while the other table lists
        // negative codes and maps -7 and -22 alike to 131072.
        if (deviceType == 3) {
            switch (Math.abs(keyCode)) {
                case 1:
                    mask = 4096;
                    break;
                case 2:
                    mask = 16384;
                    break;
                case 5:
                    mask = 32768;
                    break;
                case 6:
                    mask = 8192;
                    break;
                case 20:
                    mask = 262144;
                    break;
                case 21:
                    mask = 131072;
                    break;
                case 22:
                    mask = 65536;
                    break;
                case 35:
                    mask = 1024;
                    break;
                case 42:
                    mask = 2048;
                    break;
                case 48:
                    mask = 1;
                    break;
                case 49:
                    mask = 2;
                    break;
                case 50:
                    mask = 4;
                    break;
                case 51:
                    mask = 8;
                    break;
                case 52:
                    mask = 16;
                    break;
                case 53:
                    mask = 32;
                    break;
                case 54:
                    mask = 64;
                    break;
                case 55:
                    mask = 128;
                    break;
                case 56:
                    mask = 256;
                    break;
                case 57:
                    mask = 512;
                    break;
            }
        } else {
            switch (keyCode) {
                case -22:
                case -7:
                    mask = 131072;
                    break;
                case -21:
                case -6:
                    mask = 65536;
                    break;
                case -5:
                    mask = 262144;
                    break;
                case -4:
                    mask = 32768;
                    break;
                case -3:
                    mask = 16384;
                    break;
                case -2:
                    mask = 8192;
                    break;
                case -1:
                    mask = 4096;
                    break;
                case 35:
                    mask = 1024;
                    break;
                case 42:
                    mask = 2048;
                    break;
                case 48:
                    mask = 1;
                    break;
                case 49:
                    mask = 2;
                    break;
                case 50:
                    mask = 4;
                    break;
                case 51:
                    mask = 8;
                    break;
                case 52:
                    mask = 16;
                    break;
                case 53:
                    mask = 32;
                    break;
                case 54:
                    mask = 64;
                    break;
                case 55:
                    mask = 128;
                    break;
                case 56:
                    mask = 256;
                    break;
                case 57:
                    mask = 512;
                    break;
            }
        }
        return mask;
    }

    public final void keyPressed(int keyCode) {
        if (XMIDlet.terminal.equals("E62")) {
            keyCode = mapKeyCode(keyCode);
        }
        // While input is off every key event clears all three masks, so a key held across the
        // switch back on is not seen as held.
        if (!inputEnabled) {
            clearKeys();
            return;
        }
        int mask = keyToMask(keyCode);
        // A press sets both the pressed and held bits; the held bit stays until the matching
        // release.
        pressedKeys |= mask;
        heldKeys |= mask;
    }

    protected final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
        if (XMIDlet.terminal.equals("E62")) {
            keyCode = mapKeyCode(keyCode);
        }
        if (!inputEnabled) {
            clearKeys();
            return;
        }
        int mask = keyToMask(keyCode);
        releasedKeys |= mask;
        // mask ^ -1 is the bitwise complement, so only the released key's bits leave heldKeys; a
        // press and release in one tick leaves the bit in both pressedKeys and releasedKeys, so
        // the scene still sees the press.
        heldKeys &= mask ^ -1;
    }

    private static final void clearKeys() {
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    private static final void latchKeys() {
        // Held bits survive the latch while pressed and released bits reset, so isPressed and
        // isReleased report each event in one snapshot only.
        lastPressedKeys = pressedKeys;
        lastHeldKeys = heldKeys;
        lastReleasedKeys = releasedKeys;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    public static final boolean isPressed(int mask) {
        // Any overlap counts, so a mask of several bits asks whether any of those keys was
        // pressed; -1 matches every key.
        return (lastPressedKeys & mask) != 0;
    }

    public static final boolean isHeld(int mask) {
        return (lastHeldKeys & mask) != 0;
    }

    public static final boolean isReleased(int mask) {
        return (lastReleasedKeys & mask) != 0;
    }

    public static final void loadScene(int id) {
        // Unlike requestScene this skips the name check and leaves returnScene and
        // MainMenuScreen.showStripes alone; the change itself waits for the next tick.
        inputEnabled = false;
        clearKeys();
        sceneChangePending = true;
        loading = true;
        sceneId = id;
        // The constructor's call finds no scene yet, so no message transition starts.
        if (scene != null) {
            showMessages(2, new String[]{"读取中..."});
        }
    }

    public static final void requestScene(int id, String message) {
        // Stripes stay on only for scene 1, or for scene 2 while MainMenuScreen.menuIndex is not
        // 4; for example id 9 always turns them off.
        if (id != 1 && (MainMenuScreen.menuIndex == 4 || id != 2)) {
            MainMenuScreen.showStripes = false;
        }
        inputEnabled = false;
        clearKeys();
        // Scene 13 needs a character name. Without one (null, empty or "无名") the name form is
        // shown, and the method returns before the change is flagged and sceneId is set. The
        // asking scene stops updating meanwhile: its last keys stay latched, so it would ask again
        // and replace the form on every frame.
        if (id == 13 && (PeopleScreen.defaultName == null || PeopleScreen.defaultName.equals("") || PeopleScreen.defaultName.equals("无名"))) {
            nameForm = new Form("请先创建角色");
            // At most 4 characters, any input allowed.
            nameField = new TextField("输入昵称", "", 4, TextField.ANY);
            okCommand = new Command("确定", Command.OK, 1);
            backCommand = new Command("返回", Command.BACK, 1);
            nameForm.addCommand(okCommand);
            nameForm.addCommand(backCommand);
            nameForm.append(nameField);
            nameForm.setCommandListener(XMIDlet.gameScreen);
            XMIDlet.display.setCurrent(nameForm);
            updateEnabled = false;
            return;
        }
        sceneChangePending = true;
        loading = true;
        sceneId = id;
        // The message transition stops input, updates and drawing of the old scene until tick
        // swaps it out.
        if (scene != null) {
            showMessages(2, new String[]{message});
        }
        returnScene = 0;
    }

    private static final void showMessages(int stage, String[] lines) {
        // beginTransition(2) resolves to stage 4; messageLines is set after the call because
        // beginTransition resets it to null.
        beginTransition(2);
        messageLines = lines;
    }

    private static final void beginTransition(int stage) {
        transitionActive = true;
        transitionStage = stage;
        transitionTimer = 0;
        messageLines = null;
        // Stage 2 maps to 4, and stages 0 and 1 gain 4, 6 or 8 at random, because + binds before
        // << and ((r % 3) + 2) << 1 is one of those; stage 1 with r % 3 == 1 gives 1 + 6 = 7.
        if (transitionStage == 2) {
            transitionStage = 4;
        } else if (transitionStage <= 2) {
            transitionStage += (Math.abs(new Random().nextInt()) % 3) + 2 << 1;
        }
        // Stage 3 arises only when 3 is passed in; it starts the timer at 1 and skips the flag
        // changes.
        if (transitionStage == 3) {
            transitionTimer = 1;
            return;
        }
        // Even stages 4 to 10 stop input, updates and drawing; tick's beginTransition(1) yields 5,
        // 7 or 9, so it leaves these flags alone.
        if (transitionStage == 4 || transitionStage == 6 || transitionStage == 8 || transitionStage == 10) {
            inputEnabled = false;
            updateEnabled = false;
            renderEnabled = false;
        }
    }

    /**
     * Empty: tick always builds the scene from sceneId, never installing MainCanvas itself.
     */
    public final void update() {
    }

    public final void render(Graphics g) {
    }

    public static void drawLabels(Graphics g, String left, String right) {
        // Either label may be null to skip it; the colours are 0 and 0xFFFFFF, at positions
        // detectDevice set, so deviceType 3 swaps the sides.
        if (left != null) {
            TextRenderer.drawShadowedText(g, left, leftTextX, textY, 0, 16777215);
        }
        if (right != null) {
            TextRenderer.drawShadowedText(g, right, rightTextX, textY, 0, 16777215);
        }
    }

    public static void openPage(int pageId) {
        // The browser starts 18 pixels above the screen and is 18 taller, so its bottom still
        // meets the screen's bottom edge.
        browser = new PageBrowser(TextRenderer.font, 0, -18, screenWidth, screenHeight + 18, "N7610", 41);
        switch (pageId) {
            case 0:
                // Page 0 sends the current song's name, combo and score as query parameters.
                browser.loadUrl(new StringBuffer().append("music/music.php?gengxin=1&speed=").append(ScoreScreen.songNames[RhythmGame.songIndex]).append("&lianji=").append(ScoreScreen.combo).append("&quality=").append(ScoreScreen.score).toString());
                return;
            case 1:
                browser.loadRawUrl("file://lo/love.txt");
                return;
            case 2:
                browser.requiredVip = 1;
                browser.loadUrl("index.php?action=forum");
                return;
            // Any other id leaves a fresh browser with nothing loaded.
            default:
                return;
        }
    }

    public MainCanvas() {
        setFullScreenMode(true);
        // detectDevice sets screenWidth, screenHeight and the resource directories, which every
        // size computed below depends on.
        detectDevice();
        try {
            loadingImage = Image.createImage("/loading.png");
        } catch (IOException e) {
        }
        halfHeight = screenHeight >> 1;
        // The view is the screen capped at 240 by 320, and since it never exceeds the screen the
        // offsets centre it (- binds before >>): 176 by 208 gives 0,0 and 240 by 400 gives 0,40.
        viewWidth = screenWidth < 240 ? screenWidth : 240;
        viewHeight = screenHeight < 320 ? screenHeight : 320;
        viewOffsetX = screenWidth < viewWidth ? screenWidth - viewWidth : screenWidth - viewWidth >> 1;
        viewOffsetY = screenHeight < viewHeight ? screenHeight - viewHeight : screenHeight - viewHeight >> 1;
        viewX = viewOffsetX;
        viewY = viewOffsetY;
        // Only queues scene 1; it is built on the first tick.
        loadScene(1);
        RhythmGame.initSongTables();
        saveData = RecordStoreUtil.loadRecord(recordStoreName);
        // A first run creates one zero byte per song plus byte 0 set to 1, and stores it at once.
        if (saveData == null) {
            saveData = new byte[(RhythmGame.songFiles.length + 1)];
            for (int i = 0; i < saveData.length; i++) {
                saveData[i] = 0;
            }
            saveData[0] = 1;
            RecordStoreUtil.saveRecord(saveData, recordStoreName);
        }
        MainMenuScreen.loadSettings();
        SaveManager.load();
    }

    public final void paint(Graphics g) {
        g.setFont(font);
        // fontHeight is measured once, from the first Graphics painted.
        if (fontHeight == 0) {
            fontHeight = g.getFont().getHeight();
        }
        graphics = g;
        // While interrupted, paint latches keys itself, so the key that dismisses the message is
        // consumed here and the tick's latch that follows sees no press.
        if (interrupted) {
            latchKeys();
            if (isPressed(-1)) {
                interrupted = false;
            }
            fillScreen(0);
            String[] lines = {"游戏被中断", "按任意键继续"};
            // + binds before >>, so top is half of what remains after three line steps; height 320
            // with baseOffset 15 gives (320 - 48) / 2 = 136.
            int top = screenHeight - (TextRenderer.baseOffset + 1) * (lines.length + 1) >> 1;
            for (int i = 0; i < lines.length; i++) {
                TextRenderer.drawStyledText(g, lines[i], screenWidth - TextRenderer.textWidth(lines[i]) >> 1, top + (TextRenderer.baseOffset + 1) * i, 16777215, 0, 16);
            }
            return;
        }
        // During a change the loading image is drawn centred horizontally with its top at
        // mid-height.
        if (loading) {
            resetClip();
            fillScreen(0);
            g.drawImage(loadingImage, (screenWidth - loadingImage.getWidth()) / 2, screenHeight / 2, 0);
        }
        if (scene != null) {
            if (renderEnabled) {
                scene.render(g);
            }
            // frameCount counts drawn frames and tick resets it on every change; SettingsScene
            // uses it for its arrow wobble.
            frameCount++;
            // While a transition is active the clip is reset, the colour set to 0 and
            // transitionTimer advanced once per drawn frame.
            if (transitionActive) {
                resetClip();
                g.setColor(0);
                transitionTimer++;
                return;
            }
        }
    }

    public final void tick() {
        // Before the blocking swap below, a forced paint shows the loading image and message for
        // scenes past 2; serviceRepaints waits for paint to finish.
        if (loading && scene != null && sceneId > 2) {
            repaint();
            serviceRepaints();
        }
        if (sceneChangePending) {
            // The old world is released and dropped before the new scene is built, so both are
            // never held together.
            if (world != null) {
                world.release();
                world.data = null;
                world = null;
            }
            inputEnabled = false;
            clearKeys();
            sceneChangePending = false;
            loading = false;
            // scene is nulled and collection requested before the constructor runs, freeing the
            // old scene's images first.
            scene = null;
            System.gc();
            // beginTransition(1) gives an odd stage, then all three flags are forced on;
            // constructors run after this, so a scene may turn them off again.
            beginTransition(1);
            inputEnabled = true;
            updateEnabled = true;
            renderEnabled = true;
            hidden = false;
            frameCount = 0;
            switch (sceneId) {
                case 1:
                    scene = new LoadingScreen();
                    break;
                case 2:
                    scene = new MainMenuScreen();
                    break;
                case 3:
                    scene = new HelpPage();
                    break;
                case 6:
                    scene = new RhythmGame();
                    break;
                case 7:
                    scene = new ScoreScreen();
                    break;
                case 8:
                    scene = new SettingsScene();
                    break;
                case 9:
                    scene = new SongSelectScreen();
                    break;
                // Id 11 and ids without a case leave scene null, so nothing is drawn or updated
                // until another change is queued.
                case 11:
                    break;
                case 12:
                    scene = new PurchaseScreen();
                    break;
                case 13:
                    scene = new PeopleScreen();
                    break;
                default:
                    scene = null;
                    break;
            }
            System.gc();
            try {
                Thread.sleep(1);
            } catch (Exception e) {
            }
        }
        // Drawing comes before latching and update, so paint shows the state from the previous
        // tick.
        repaint();
        serviceRepaints();
        if (scene != null) {
            // With input off, keys are discarded rather than latched, which leaves the previous
            // snapshot in place.
            if (inputEnabled) {
                latchKeys();
            } else {
                clearKeys();
            }
            if (updateEnabled) {
                scene.update();
            }
        }
    }

    public static final void resetClip() {
        // Works on the Graphics last stored by paint.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void fillScreen(int i) {
        resetClip();
        graphics.setColor(i);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
        hidden = true;
        // Only scene 6 gets the interrupted message; whatever world exists is paused in any scene.
        if (sceneId == 6) {
            interrupted = true;
        }
        if (world != null) {
            world.pause();
        }
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    private void detectDevice() {
        int i = 0;
        backWidth = TextRenderer.textWidth("返回") + 3;
        String device = XMIDlet.terminal;
        // Each model check is a separate if, so a later match overrides an earlier one; unmatched
        // models keep the initial deviceType.
        if (device != null) {
            if (device.equals("E398") || device.equals("V600") || device.equals("K1") || device.equals("L7")) {
                deviceType = 3;
            }
            if (device.equals("E2") || device.equals("V8")) {
                screenWidth = 240;
                screenHeight = 320;
                deviceType = 4;
            }
            if (device.equals("N7610") || device.equals("N73") || device.equals("N7370") || device.equals("E62") || device.equals("N5500") || device.equals("N6230i")) {
                deviceType = 1;
            }
            if (device.equals("S700") || device.equals("K790c")) {
                screenWidth = 240;
                screenHeight = 320;
                deviceType = 2;
            }
            if (device.equals("K700c") || device.equals("K700C") || device.equals("K700")) {
                screenWidth = 176;
                screenHeight = 220;
                deviceType = 2;
            }
            if (device.equals("D608") || device.equals("D508")) {
                deviceType = 5;
            }
            if (device.equals("X800")) {
                screenWidth = 176;
                screenHeight = 208;
            }
            if (device.equals("KG90n")) {
                screenWidth = 240;
                screenHeight = 320;
                deviceType = 6;
            }
            if (device.equals("S9")) {
                deviceType = 7;
            }
            // Directory sizes and fallback heights pair by index: 208 gives 208 by 208, 240 gives
            // 240 by 320 and 320 gives 320 by 240.
            int[] dirSizes = {176, 208, 240, 320};
            int[] resolutions = {220, 208, 320, 240};
            // Pick the first resource directory bundled with the build
            while (i < dirSizes.length) {
                // The probe image decides, and a found directory overrides any size a model check
                // set.
                if (loadImage(null, new StringBuffer().append("/mid_").append(dirSizes[i]).append("/zjl_name.png").toString()) == null) {
                    i++;
                    continue;
                }
                midDir = new StringBuffer().append("/mid_").append(dirSizes[i]).append("/").toString();
                pakDir = new StringBuffer().append("/pak_").append(dirSizes[i]).toString();
                // For 176 the height comes from the canvas: below 200 becomes 208, 201 to 207
                // becomes 205 and above 220 becomes 220; for example 180 gives 208, 204 gives 205
                // and 250 gives 220.
                if (i == 0) {
                    screenWidth = dirSizes[i];
                    int height = getHeight();
                    screenHeight = height;
                    screenHeight = height < 200 ? 208 : screenHeight;
                    screenHeight = (screenHeight <= 200 || screenHeight >= 208) ? screenHeight : 205;
                    screenHeight = screenHeight > 220 ? 220 : screenHeight;
                } else {
                    screenWidth = dirSizes[i];
                    screenHeight = resolutions[i];
                }
                break;
            }
            // Type 3 swaps the label sides: the left label moves to backWidth from the right edge.
            leftTextX = deviceType == 3 ? screenWidth - backWidth : 4;
            rightTextX = deviceType == 3 ? 4 : screenWidth - backWidth;
            // Labels sit 2 pixels above the bottom edge.
            textY = (screenHeight - TextRenderer.font.getHeight()) - 2;
            // Other widths keep layoutIndex 0.
            if (screenWidth == 176) {
                layoutIndex = 1;
            }
            if (screenWidth == 208) {
                layoutIndex = 2;
            }
        }
    }

    private static Image loadImage(Image image, String path) {
        // Returns null when the resource cannot be read, which the directory probe takes as
        // absent.
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    public static String[] wrapText(String text, int width) {
        // lastSpace holds where the current line starts, and candidate the index of the last break
        // character.
        int lastSpace = 0;
        int candidate = 0;
        int lineWidth = 0;
        Vector lines = new Vector(90);
        // A line ends when its width reaches the limit or at '\n'. The character that triggers the
        // break begins the next line, and its width counts there, except a newline, which is
        // skipped.
        for (int i = 0; i < text.length(); i++) {
            lineWidth += TextRenderer.font.charWidth(text.charAt(i));
            // With width 10 and every character 4 wide, "abcde" breaks at indexes 2 and 4, giving
            // "ab" and "cd", and the tail below adds "e".
            if (lineWidth >= width || text.charAt(i) == '\n') {
                candidate = i;
                lines.addElement(new String(text.substring(lastSpace, candidate)));
                lastSpace = i;
                if (text.charAt(i) == '\n') {
                    lastSpace++;
                }
                lineWidth = text.charAt(i) == '\n' ? 0 : TextRenderer.font.charWidth(text.charAt(i));
            }
        }
        // The tail starts at the last break, or just past it when that was a newline; text ending
        // in '\n' thus adds a final empty line, and empty text yields an empty array.
        if (candidate < text.length()) {
            if (text.charAt(candidate) == '\n') {
                candidate++;
            }
            lines.addElement(new String(text.substring(candidate, text.length())));
        }
        String[] result = new String[lines.size()];
        for (int i2 = 0; i2 < lines.size(); i2++) {
            result[i2] = (String) lines.elementAt(i2);
        }
        return result;
    }

    // During play, letter keys are mapped onto the number keys used by the game
    private static int mapKeyCode(int code) {
        // Codes 6 and 7 of either sign, and every code outside scene 6, pass through unchanged.
        if (Math.abs(code) != 6 && Math.abs(code) != 7) {
            if (sceneId != 6) {
                return code;
            }
            // In scene 6 codes are compared as absolute values, so 82 and 114 both become 49;
            // codes without a case come back as their absolute value.
            switch (code = Math.abs(code)) {
                case 48:
                    return 48;
                case 49:
                case 82:
                case 114:
                    return 49;
                case 51:
                case 89:
                case 121:
                    return 51;
                case 52:
                case 70:
                case 102:
                    return 52;
                case 53:
                case 71:
                case 103:
                    return 53;
                case 54:
                case 72:
                case 104:
                    return 54;
                default:
                    return code;
            }
        } else {
            return code;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // Empty input or the listed placeholder keeps the form open.
            if (nameField.getString().equals("") || nameField.getString() == null || nameField.getString().equals("请输入名称")) {
                return;
            }
            // The name is stored and saved before requestScene(13), so its name check passes this
            // time and the change is queued.
            PeopleScreen.defaultName = nameField.getString();
            SaveManager.save();
            nameForm.deleteAll();
            nameForm = null;
            requestScene(13, "");
            XMIDlet.display.setCurrent(XMIDlet.gameScreen);
        }
        if (command == backCommand) {
            // Back drops the form and returns to the canvas, where the scene that asked is built
            // again, as it released its images for the change.
            nameForm.deleteAll();
            nameForm = null;
            // sceneId still names the asking scene because the name path returned before assigning
            // it, so loadScene rebuilds that scene.
            loadScene(sceneId);
            XMIDlet.display.setCurrent(XMIDlet.gameScreen);
        }
    }
}
