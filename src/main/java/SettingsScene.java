/*
 * Shows the volume setting. The constructor loads images from the setting pak; update reads
 * latched keys to move the selection and change MainMenuScreen.musicVolume; render draws the
 * number, two animated arrows and a fill bar scaled by the volume. Either exit key drops the
 * images and asks MainCanvas for scene 2, but only one of them saves the settings.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SettingsScene implements GameScene {

    private int selected;
    private String[] labels = {"音量："};
    /**
     * Used only inside the constructor and cleared once the images are loaded.
     */
    private static PakArchive pak;
    private Image background;
    private Image digitImage;
    private Image rightArrow;
    private Image okImage;
    private Image barLeft;
    private Image barRight;
    /**
     * One row per MainCanvas.layoutIndex: bar x, bar y, full fill width and bar height.
     */
    private int[][] barRects = {{22, 122, 177, 51}, {24, 92, 135, 48}, {28, 78, 162, 50}};
    /**
     * Arrow offsets per frame, cycling every 9 frames out to 4 pixels and back.
     */
    private static byte[] wobbleOffsets = {0, 1, 2, 3, 4, 3, 2, 1, 0};

    public SettingsScene() {
        selected = 0;
        XMIDlet.frameInterval = 10;
        MainCanvas.inputEnabled = true;
        MainCanvas.updateEnabled = true;
        MainCanvas.frameCount = 0;
        // The path follows the resource directory chosen by detectDevice.
        pak = new PakArchive(new StringBuffer().append(MainCanvas.pakDir).append("/setting.pak").toString());
        background = pak.loadImage("/set1.png");
        pak.loadImage("/current.png");
        pak.loadImage("/mode_level.png");
        digitImage = pak.loadImage("/num.png");
        okImage = pak.loadImage("/ok.png");
        rightArrow = pak.loadImage("/rt.png");
        barLeft = pak.loadImage("/jd1.png");
        barRight = pak.loadImage("/jd2.png");
        pak = null;
        MainCanvas.renderEnabled = true;
    }

    public final void update() {
        // 327680 is 262144 | 65536, so either key saves the settings and returns to scene 2;
        // 131072 returns without saving.
        if (MainCanvas.isPressed(327680)) {
            // Images are dropped first; requestScene then starts a message transition that turns
            // off rendering, so render never touches the nulled images.
            releaseImages();
            MainCanvas.requestScene(2, "读取中...");
            MainMenuScreen.saveSettings();
        }
        if (MainCanvas.isPressed(131072)) {
            releaseImages();
            MainCanvas.requestScene(2, "读取中...");
        }
        // The selection wraps both ways; with one label both keys leave it at 0.
        if (MainCanvas.isPressed(8192)) {
            selected++;
            selected %= labels.length;
        }
        if (MainCanvas.isPressed(4096)) {
            selected--;
            if (selected < 0) {
                selected = labels.length - 1;
            }
        }
        switch (selected) {
            case 0:
                // Volume uses isHeld, so it moves one step on each tick the key stays down, within
                // 0 to 100.
                if (MainCanvas.isHeld(16384) && MainMenuScreen.musicVolume > 0) {
                    MainMenuScreen.musicVolume--;
                }
                if (MainCanvas.isHeld(32768) && MainMenuScreen.musicVolume < 100) {
                    MainMenuScreen.musicVolume++;
                    return;
                }
                break;
            case 1:
                // Speed moves one step per press and stays within 1 to 10.
                if (MainCanvas.isPressed(16384) && RhythmGame.speed > 1) {
                    RhythmGame.speed--;
                }
                if (MainCanvas.isPressed(32768) && RhythmGame.speed < 10) {
                    RhythmGame.speed++;
                    return;
                }
                break;
            case 2:
                // Toggles the higher bit of the mode flags
                if (MainCanvas.isPressed(49152)) {
                    if (RhythmGame.mode == 3) {
                        RhythmGame.mode = 1;
                        return;
                    }
                    if (RhythmGame.mode == 1) {
                        RhythmGame.mode = 3;
                        return;
                    }
                    if (RhythmGame.mode == 2) {
                        RhythmGame.mode = 0;
                        return;
                    }
                    if (RhythmGame.mode == 0) {
                        RhythmGame.mode = 2;
                        return;
                    }
                }
                break;
            case 3:
                // Toggles the lower bit of the mode flags
                if (MainCanvas.isPressed(49152)) {
                    if (RhythmGame.mode == 3) {
                        RhythmGame.mode = 2;
                        return;
                    }
                    if (RhythmGame.mode == 2) {
                        RhythmGame.mode = 3;
                        return;
                    }
                    if (RhythmGame.mode == 1) {
                        RhythmGame.mode = 0;
                        return;
                    }
                    if (RhythmGame.mode == 0) {
                        RhythmGame.mode = 1;
                    }
                }
                break;
            default:
                return;
        }
    }

    public final void render(Graphics graphics) {
        int width = rightArrow.getWidth();
        int height = rightArrow.getHeight();
        // Defaults fit a 240-wide screen; widths 176 and 208 use their own digit position and row
        // step.
        int centerX = 120;
        int baseY = 183;
        int rowStep = 27;
        if (MainCanvas.screenWidth == 176) {
            centerX = 110;
            baseY = 145;
            rowStep = 19;
        }
        if (MainCanvas.screenWidth == 208) {
            centerX = 120;
            baseY = 133;
            rowStep = 26;
        }
        graphics.drawImage(background, 0, 0, 0);
        // The glyph width passed is a tenth of num.png; textWidth below assumes each digit takes
        // that width plus 5 pixels.
        ImageDrawer.drawDigits(graphics, digitImage, new StringBuffer().append(MainMenuScreen.musicVolume).append("").toString(), centerX, baseY, digitImage.getWidth() / 10, 5);
        // okImage holds two frames stacked, each half its height; frames 0 and 1 go to the bottom
        // corners, swapped on deviceType 3 as MainCanvas swaps its labels.
        ImageDrawer.drawFrame(graphics, okImage, MainCanvas.deviceType == 3 ? (MainCanvas.screenWidth - okImage.getWidth()) - 2 : 2, (MainCanvas.screenHeight - (okImage.getHeight() / 2)) - 2, 0, okImage.getWidth(), okImage.getHeight() / 2);
        ImageDrawer.drawFrame(graphics, okImage, MainCanvas.deviceType == 3 ? 2 : (MainCanvas.screenWidth - okImage.getWidth()) - 2, (MainCanvas.screenHeight - (okImage.getHeight() / 2)) - 2, 1, okImage.getWidth(), okImage.getHeight() / 2);
        int textWidth = 0;
        int arrowY = 0;
        int gap = 0;
        switch (selected) {
            case 0:
                // textWidth spans the drawn digits, so volume 75 with a 10-pixel glyph gives 2 ×
                // 15 = 30; arrowY centres the arrow on the digit row.
                textWidth = new StringBuffer().append(MainMenuScreen.musicVolume).append("").toString().length() * ((digitImage.getWidth() / 10) + 5);
                arrowY = baseY + (selected * rowStep) + ((digitImage.getHeight() - height) / 2);
                gap = 3;
                break;
        }
        // Both arrows add the same wobble offset on opposite sides, so they move apart and back;
        // at frameCount 13 the index is 13 % 9 = 4, an offset of 4.
        ImageDrawer.drawFrame(graphics, rightArrow, (centerX - width) - wobbleOffsets[MainCanvas.frameCount % wobbleOffsets.length] - gap, arrowY, 0, width, height);
        ImageDrawer.drawRotated(graphics, rightArrow, 0, 0, width, height, 2, centerX + textWidth + wobbleOffsets[MainCanvas.frameCount % wobbleOffsets.length], arrowY);
        int clipWidth = 0;
        if (MainMenuScreen.musicVolume == 0) {
            clipWidth = 0;
        } else {
            // The fill width scales linearly: layout 0 at volume 50 gives 177 × 50 / 100 = 88.
            clipWidth = (barRects[MainCanvas.layoutIndex][2] * MainMenuScreen.musicVolume) / 100;
        }
        graphics.drawImage(barLeft, barRects[MainCanvas.layoutIndex][0], barRects[MainCanvas.layoutIndex][1], 0);
        // barRight is drawn over barLeft only inside this clip, which shows the filled part;
        // resetClip then restores the full screen for later drawing.
        graphics.setClip(barRects[MainCanvas.layoutIndex][0], barRects[MainCanvas.layoutIndex][1], clipWidth, barRects[MainCanvas.layoutIndex][3]);
        graphics.drawImage(barRight, barRects[MainCanvas.layoutIndex][0], barRects[MainCanvas.layoutIndex][1], 0);
        MainCanvas.resetClip();
    }

    private void releaseImages() {
        // Drops the image references and requests a collection before the scene swap builds the
        // next scene.
        pak = null;
        background = null;
        digitImage = null;
        okImage = null;
        barLeft = null;
        barRight = null;
        System.gc();
    }
}
