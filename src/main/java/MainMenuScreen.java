/*
 * Runs the title and main menu scene. The constructor loads the 128-byte options record, then
 * restores or creates the user id and high score record and writes it back, then loads the menu
 * images from main.pak. update moves from a blinking start prompt (state 0) to a scrolling menu
 * (state 1); on confirm it acts on the selected label. While a browser object exists, it takes the
 * keys and the painting instead. loadSettings/saveSettings and loadRecord/saveRecord each share
 * one byte layout, which both sides of a pair must keep in step.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainMenuScreen implements GameScene {

    /**
     * Options record as read from storage. Byte 0 is music volume, byte 1 sound volume, bytes 10
     * to 14 the five lane keys, byte 20 speed and byte 21 mode; the other bytes are written back
     * as they were read.
     */
    public static byte[] saveBytes;
    public static int musicVolume = 100;
    private static int soundVolume = 100;
    /**
     * Index of the selected row in the whole list. scrollIndex is the first row drawn, so
     * menuIndex minus scrollIndex is the arrow's row within the window.
     */
    public static int menuIndex = 0;
    private int slideStart;
    private int slideLength;
    /**
     * Grows by 10 per rendered menu frame until it reaches slideStart plus slideLength, pushing
     * the black stripe overlay down off the screen.
     */
    private int slideOffset = 0;
    /**
     * Set by loadImages and cleared when a menu choice frees the images; render stops before the
     * list while it is false.
     */
    private static boolean assetsLoaded = false;
    private static PakArchive resourceLoader;
    private static Image mainImage;
    private static Image[] menuImages;
    private static Image arrowImage;
    private static Image menuTextImage;
    public static String userId;
    private static Random random = new Random(System.currentTimeMillis());
    public static boolean showStripes = true;

    private static String optionsRecordName = "GameOpption_YYKC";
    private static String userRecordName = "userID_YYKC";

    /**
     * Menu labels, and in the same order the menuTXT.png frame numbers, both split on commas from
     * AppConfig. findItemIndex searches itemNames, while render and the row counts use itemValues.
     */
    private static String[] itemNames = TextRenderer.splitOnChar(AppConfig.partnerId, ',');
    private static String[] itemValues = TextRenderer.splitOnChar(AppConfig.channelId, ',');

    private static short[][][][] positionTable = {{{{25, 260}, {140, 250}, {-400, -400}}, {{200, 258}, {43, 250}, {-400, -400}}, {{-400, -400}, {-400, -400}, {60, 240}}}, {{{20, 180}, {96, 180}, {-400, -400}}, {{135, 180}, {20, 180}, {-400, -400}}, {{-400, -400}, {-400, -400}, {32, 180}}}, {{{36, 180}, {112, 180}, {-400, -400}}, {{151, 180}, {36, 180}, {-400, -400}}, {{-400, -400}, {-400, -400}, {48, 180}}}};
    private static byte[] _mask = {0, 0, 0, 1, 1, 2};
    private static byte[] patternA = {1, 1, 1, 0, 0, 2};

    /**
     * Pixel shifts, one per rendered frame, that push both arrows outward. animFrame -1 makes the
     * next render start again at index 0.
     */
    private static byte[] bounceOffsets = {1, 1, 2, 2, 3, 4, 5};
    private static int animFrame = -1;
    public static int highScore = 0;
    public static int playCount;

    /**
     * Zero shows the start prompt and one shows the menu list.
     */
    private static int state = 0;

    public MainMenuScreen() {
        this.slideStart = MainCanvas.viewWidth;
        this.slideLength = MainCanvas.viewHeight;
        XMIDlet.frameInterval = 50;
        MainCanvas.inputEnabled = true;
        MainCanvas.updateEnabled = true;
        MainCanvas.renderEnabled = true;
        MainCanvas.frameCount = 0;

        menuImages = new Image[3];

        loadSettings();

        // A fresh id is built each time: two non-negative randoms below 900000000 and 90000000 are
        // added, then one below 99999 is appended. For example, 123456789 + 1234567 followed by
        // 4321 gives "1246913564321". loadRecord replaces it when a user record exists, so a new
        // id is only kept on first run.
        userId = new StringBuffer().append(Math.abs(random.nextInt() % 900000000) + Math.abs(random.nextInt() % 90000000)).append("").toString();
        userId = new StringBuffer().append(userId).append(Math.abs(random.nextInt() % 99999)).append("").toString();
        loadRecord();
        // Writes back whichever id survived, creating the user record on first run.
        saveRecord();
        loadImages();

        SaveManager.load();
    }

    public final void update() {
        // While a browser object exists it consumes input. Once its state reaches 4 it is dropped,
        // and menu input resumes on the next update.
        if (MainCanvas.browser != null) {
            if (MainCanvas.browser.state != 4) {
                MainCanvas.browser.handleKeys();
            } else {
                MainCanvas.browser.links = null;
                MainCanvas.browser = null;
            }
            return;
        }

        switch (state) {
            case 0: {
                if (MainCanvas.isPressed(-1)) state = 1;
                return;
            }
            case 1: {
                // This key returns to the prompt, but the same update still checks the movement
                // and confirm keys below.
                if (MainCanvas.isPressed(131072)) state = 0;

                if (MainCanvas.isPressed(4096) || MainCanvas.isPressed(16384) || MainCanvas.isPressed(16) || MainCanvas.isPressed(4)) {
                    if (menuIndex > 0) {
                        int step = 1;
                        // Up-scroll threshold is visibleRows / 2 + step, where step is 1 only for
                        // an odd window size. With 4 rows the window scrolls once the arrow row is
                        // below 2. For example, menuIndex 4 and scrollIndex 3 give row 1, so
                        // scrollIndex becomes 2 and the arrow stays on row 1.
                        if ((visibleRows % 2) == 0) step = 0;

                        if (scrollIndex <= 0 || (menuIndex - scrollIndex) >= (visibleRows / 2) + step)
                            ;
                        else scrollIndex--;
                        menuIndex--;
                    } else {
                        // Wraps from the first row to the last and shows the final window.
                        menuIndex = itemNames.length - 1;
                        scrollIndex = maxScroll;
                    }
                    animFrame = -1;
                    return;
                } else if (MainCanvas.isPressed(8192) || MainCanvas.isPressed(32768) || MainCanvas.isPressed(64) || MainCanvas.isPressed(256)) {
                    if (menuIndex < (totalRows - 1)) {
                        // Scrolls down once the arrow row passes visibleRows / 2 - 1, and never
                        // past maxScroll. With 4 rows, menuIndex 2 and scrollIndex 0 give row 2 >
                        // 1, so scrollIndex becomes 1 as menuIndex becomes 3.
                        if ((menuIndex - scrollIndex) > (visibleRows / 2) - 1 && scrollIndex < maxScroll)
                            scrollIndex++;
                        menuIndex++;
                    } else {
                        // Wraps from the last row back to the top window.
                        menuIndex = 0;
                        scrollIndex = 0;
                    }
                    animFrame = -1;
                    return;
                }

                if (MainCanvas.isPressed(327680) || MainCanvas.isPressed(53)) {
                    // These entries keep the menu images loaded, the browser pages too, as the menu
                    // shows again when they close. Every other entry frees them and clears
                    // assetsLoaded, so render draws nothing from the released images.
                    if (menuIndex != findItemIndex("QQ游戏中心") && menuIndex != findItemIndex("QQ游戏积分") && menuIndex != findItemIndex("游戏推荐") && menuIndex != findItemIndex("更多游戏") && menuIndex != findItemIndex("全球排行") && menuIndex != findItemIndex("同城聊天室") && menuIndex != findItemIndex("恋爱宝典")) {
                        assetsLoaded = false;
                        arrowImage = null;
                        menuTextImage = null;
                        mainImage = null;
                        menuImages = null;

                        System.gc();
                    }

                    // A label missing from itemNames gives -1, which never equals menuIndex, so
                    // its action is skipped.
                    if (menuIndex == findItemIndex("开始游戏")) MainCanvas.requestScene(9, "读取中...");
                    if (menuIndex == findItemIndex("游戏设置")) MainCanvas.requestScene(8, "读取中...");
                    if (menuIndex == findItemIndex("帮助关于")) MainCanvas.requestScene(3, "读取中...");
                    if (menuIndex == findItemIndex("QQ游戏积分")) MainCanvas.requestScene(13, "加载中...");
                    if (menuIndex == findItemIndex("游戏推荐")) MainCanvas.requestScene(14, "加载中...");
                    if (menuIndex == findItemIndex("人物信息")) {
                        MainCanvas.requestScene(13, "加载中...");
                        // Set after the scene request so that scene can come back to scene 2.
                        MainCanvas.returnScene = 2;
                    }

                    if (menuIndex == findItemIndex("退出游戏")) XMIDlet.finished = true;
                    if (menuIndex == findItemIndex("更多游戏")) {
                        XMIDlet.instance.openUrl(AppConfig.supportUrl);
                        // On the terminals accepted by isSupportedModel the app also ends after
                        // opening the link.
                        if (isSupportedModel()) XMIDlet.finished = true;
                    }

                    if (menuIndex == findItemIndex("同城聊天室")) MainCanvas.openPage(2);
                    if (menuIndex == findItemIndex("恋爱宝典")) MainCanvas.openPage(1);
                    if (menuIndex == findItemIndex("当乐游戏积分")) {
                        PurchaseScreen.screenState = 5;
                        MainCanvas.requestScene(12, "读取中...");
                        MainCanvas.returnScene = 2;
                    }
                }
                return;
            }
        }
    }

    public static boolean isSupportedModel() {
        // True only for these five exact terminal strings.
        if (XMIDlet.terminal.equals("N7370") || XMIDlet.terminal.equals("N6101") || XMIDlet.terminal.equals("N6230i") || XMIDlet.terminal.equals("N5500") || XMIDlet.terminal.equals("N7260")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first exact match, or -1 when no label matches.
     */
    private static int findItemIndex(String name) {
        for (int i = 0; i < itemNames.length; ++i) {
            if (itemNames[i].equals(name)) return i;
        }
        return -1;
    }

    private static int visibleRows;
    private static int totalRows;
    private static int maxScroll;
    private static int scrollIndex = 0;

    static {
        // Runs after itemValues is set because it comes later in declaration order. Screens
        // shorter than 320 show 4 rows; larger screens show them all. For example, 7 items on a
        // 240-high screen give visibleRows 4 and maxScroll 3.
        visibleRows = MainCanvas.screenHeight < 320 ? 4 : itemValues.length;
        totalRows = itemValues.length;
        maxScroll = totalRows - visibleRows;
    }

    public final void render(Graphics g) {
        g.setFont(MainCanvas.font);

        int rowHeight;
        int menuX;
        int listTop;
        int bobAmount;
        int arrowX;
        int arrowY;
        if (mainImage != null) {
            rowHeight = (MainCanvas.screenHeight - mainImage.getHeight());
            // The background is bottom-aligned, so y is screenHeight minus the image height.
            g.drawImage(mainImage, 0, rowHeight, Graphics.TOP | Graphics.LEFT);
        }

        // An open browser page paints over the background and hides the menu.
        if (MainCanvas.browser != null && MainCanvas.browser.state != 4) {
            MainCanvas.browser.paint(g);
            return;
        }

        if (!assetsLoaded) return;

        switch (state) {
            case 0: {
                String prompt = "任意键开始";
                // Shown for 6 of every 10 frames, which makes the prompt blink.
                if (MainCanvas.frameCount % 10 < 6)
                    TextRenderer.drawShadowedText(g, prompt, (MainCanvas.screenWidth - g.getFont().stringWidth(prompt)) / 2, MainCanvas.textY, 0, 65535);
                return;
            }
            case 1: {
                rowHeight = menuImages[2].getHeight();
                menuX = (MainCanvas.screenWidth - menuImages[2].getWidth()) / 2;
                // The list grows upward from textY. For example, rowHeight 30, 4 rows and textY
                // 280 put the top row at y 160.
                listTop = MainCanvas.textY - (visibleRows * rowHeight);
                for (int i = scrollIndex; i < scrollIndex + visibleRows; ++i) {
                    int row = i - scrollIndex;
                    g.drawImage(menuImages[2], menuX, listTop + (row * rowHeight), 0);
                    // menuTXT.png is a vertical strip of 15 equal frames. Each row draws the frame
                    // named by its itemValues entry, centred in the row background; bobAmount and
                    // arrowX here hold the text's x and y.
                    bobAmount = menuX + (menuImages[2].getWidth() - menuTextImage.getWidth()) / 2;
                    arrowX = listTop + (row * rowHeight) + (rowHeight - menuTextImage.getHeight() / 15) / 2;
                    ImageDrawer.drawFrame(g, menuTextImage, bobAmount, arrowX, Integer.parseInt(itemValues[i]), menuTextImage.getWidth(), menuTextImage.getHeight() / 15);
                }

                // Cycles animFrame through 0 to 6, one step per render.
                animFrame = animFrame >= bounceOffsets.length - 1 ? 0 : animFrame + 1;

                // The left arrow sits 3 px left of the row background and the right arrow 3 px
                // right of it. Each is moved outward by the current bounce offset.
                bobAmount = menuX - arrowImage.getWidth() - 3;
                arrowX = menuX + menuImages[2].getWidth() + 3;
                arrowY = listTop + (menuImages[2].getHeight() - arrowImage.getHeight()) / 2;

                // The arrow y for the top row plus one rowHeight for each row that the selection
                // sits below it.
                int selectedRow = arrowY + ((menuIndex - scrollIndex) * rowHeight);
                g.drawImage(arrowImage, bobAmount - bounceOffsets[animFrame], selectedRow, 0);

                ImageDrawer.drawRotated(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, arrowX + bounceOffsets[animFrame], selectedRow);

                MainCanvas.resetClip();

                if (slideOffset < slideLength + slideStart)
                    slideOffset += 10;

                // One terminal string skips the stripe overlay.
                if (XMIDlet.terminal.equals("D508")) return;

                g.setColor(0);
                if (showStripes) {
                    // Black lines on every second pixel row cover the top band of height
                    // screenHeight minus slideOffset. With screenHeight 320 and slideOffset 100,
                    // 110 lines are drawn from y 0 to 218.
                    for (int y = 0; y < (MainCanvas.screenHeight - slideOffset) / 2; ++y)
                        g.drawLine(0, y * 2, MainCanvas.screenWidth, y * 2);

                    // Below that band, each line starts at both edges and leaves a centre gap
                    // widening by 8 px per line, so the band ends in a V-shaped notch.
                    for (int d = 0; d < MainCanvas.screenWidth / 4; ++d) {
                        g.drawLine(0, MainCanvas.screenHeight - slideOffset + d * 2, MainCanvas.screenWidth / 2 - d * 4, MainCanvas.screenHeight - slideOffset + d * 2);
                        g.drawLine(MainCanvas.screenWidth / 2 + d * 4, MainCanvas.screenHeight - slideOffset + d * 2, MainCanvas.screenWidth, MainCanvas.screenHeight - slideOffset + d * 2);
                    }

                    g.setColor(0xFF0000);
                }
                return;
            }
        }
    }

    public static void loadSettings() {
        saveBytes = RecordStoreUtil.loadRecord(optionsRecordName);
        // A missing record, or one that is not exactly 128 bytes, is replaced by defaults and
        // saved at once.
        if (saveBytes == null || saveBytes.length != 128) {
            System.out.println("RMS Data Init ");
            saveBytes = new byte[128];
            for (int i = 0; i < 128; ++i)
                saveBytes[i] = 0;
            saveBytes[0] = 100;
            saveBytes[1] = 100;
            saveBytes[10] = 4;
            saveBytes[11] = 1;
            saveBytes[12] = 5;
            saveBytes[13] = 3;
            saveBytes[14] = 6;
            saveBytes[20] = 4;
            saveBytes[21] = 3;
            RecordStoreUtil.saveRecord(saveBytes, optionsRecordName);
        }
        musicVolume = saveBytes[0];
        soundVolume = saveBytes[1];
        // Only lane keys from 0 to 9 are applied; other stored bytes leave RhythmGame's current
        // key.
        for (int i = 0; i < 5; ++i)
            if (saveBytes[i + 10] >= 0 && saveBytes[i + 10] < 10)
                RhythmGame.laneKeys[i] = saveBytes[i + 10];
        RhythmGame.speed = saveBytes[20];
        RhythmGame.mode = saveBytes[21];
        System.out.println("Save Loaded ");
    }

    public static void saveSettings() {
        // Each cast keeps the low 8 bits, so any value above 127 reads back negative.
        saveBytes[0] = (byte) musicVolume;
        saveBytes[1] = (byte) soundVolume;
        saveBytes[10] = (byte) RhythmGame.laneKeys[0];
        saveBytes[11] = (byte) RhythmGame.laneKeys[1];
        saveBytes[12] = (byte) RhythmGame.laneKeys[2];
        saveBytes[13] = (byte) RhythmGame.laneKeys[3];
        saveBytes[14] = (byte) RhythmGame.laneKeys[4];
        saveBytes[20] = (byte) RhythmGame.speed;
        saveBytes[21] = (byte) RhythmGame.mode;
        RecordStoreUtil.saveRecord(saveBytes, optionsRecordName);
    }

    private static void loadImages() {
        // The archive is read once here and its reference dropped after the last image is taken.
        resourceLoader = new PakArchive(new StringBuffer().append(MainCanvas.pakDir).append("/main.pak").toString());
        mainImage = resourceLoader.loadImage("/main.png");
        for (int i = 0; i < 3; ++i) {
            menuImages[i] = resourceLoader.loadImage(new StringBuffer().append("/menu").append(i).append(".png").toString());
        }
        arrowImage = resourceLoader.loadImage("/arrow.png");
        menuTextImage = resourceLoader.loadImage("/menuTXT.png");
        resourceLoader = null;
        assetsLoaded = true;
    }

    /**
     * Layout is a UTF string followed by an int. loadRecord must read them in the same order.
     */
    public static void saveRecord() {
        ByteArrayOutputStream buffer = null;
        DataOutputStream out = null;
        byte[] data = null;
        try {
            buffer = new ByteArrayOutputStream();
            out = new DataOutputStream(buffer);
            out.writeUTF(userId);
            out.writeInt(highScore);
            data = buffer.toByteArray();

            buffer.close();
            out.close();
        } catch (Exception ignored) {
        }

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(userRecordName, true);
            // Overwrites record 1 when the store has records; otherwise it adds the first.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception ignored) {
        } finally {
            RecordStoreUtil.close(store);
        }
    }

    /**
     * Reads record 1 in saveRecord's order. If reading fails partway, fields already read keep
     * their new values and later ones stay as they were.
     */
    public static void loadRecord() {
        byte[] data = null;
        ByteArrayInputStream buffer = null;
        DataInputStream in = null;

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(userRecordName, true);
            if (store.getNumRecords() > 0) {
                data = store.getRecord(1);
                buffer = new ByteArrayInputStream(data);
                in = new DataInputStream(buffer);
                userId = in.readUTF();
                highScore = in.readInt();

                in.close();
            }
        } catch (Exception e) {
            System.out.println("aaaaaaaa");
        } finally {
            RecordStoreUtil.close(store);
        }
    }
}
