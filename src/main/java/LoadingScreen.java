/*
 * Runs the start-up sequence of splash screens, then a progress screen, and then hands over to
 * scene 2. The static state picks the phase: phases 0 to 2 show a full-screen splash image, and
 * phase 3 shows the loading artwork with a growing fill and an animated strip. The constructor
 * chooses the starting phase from AppConfig.isTrialMode and isDebugMode, and it clears the flag it
 * used, so a later construction starts further on. update moves past a splash phase after a
 * timeout or a key check by requesting scene 1, and in phase 3 it raises progress by random steps
 * until it passes 99.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen implements GameScene {
    private static int state = 1;
    private int progress;
    private Random random;
    private boolean[] milestones;
    private int barX;
    private int barY;
    private int barWidth;
    private int barHeight;
    private Image splashImage;
    /**
     * animOffset grows by the same steps as progress and sets the width of the artwork fill. Both
     * are capped at 100.
     */
    private int animOffset = 0;
    private int fillHeight;
    private PakArchive loader;
    private static Image loadingImage;
    private static Image adornImage;
    /**
     * adornOffset is the vertical offset into adornImage that picks the current animation frame.
     * It moves by one frame height on each phase-3 render.
     */
    private static int adornOffset;
    private static int stateTicks = 0;
    private String[] hintLines = TextRenderer.wrapText("4/5/6\u952e\u5f39\u4e50\u952e\n7\u952e\u65bd\u653e\u8d85\u5fc5\u6740!",
            MainCanvas.font.stringWidth("4/5/6\u952e\u5f39\u4e50\u952e\n7\u952e\u65bd\u653e\u8d85\u5fc5\u6740!"));

    public LoadingScreen() {
        progress = 0;
        random = new Random();
        milestones = new boolean[4];
        barX = MainCanvas.viewX + 8;
        barY = MainCanvas.halfHeight - 4;
        barWidth = MainCanvas.viewWidth - 16;
        barHeight = 8;
        XMIDlet.frameInterval = 80;
        MainCanvas.inputEnabled = true;
        MainCanvas.updateEnabled = true;
        MainCanvas.renderEnabled = true;
        MainCanvas.frameCount = 0;
        TextRenderer.setFontSize(8);
        loader = new PakArchive(new StringBuffer().append(MainCanvas.pakDir).append("/loading.pak").toString());
        loadingImage = loader.loadImage("/Loading.png");
        adornImage = loader.loadImage("/adorn.png");
        loader = null;
        // Trial mode starts at phase 1 and other modes start at phase 3. Debug mode outside trial
        // starts at phase 2 instead.
        if (AppConfig.isTrialMode) {
            state = 1;
        } else {
            state = 3;
        }
        if (AppConfig.isDebugMode && !AppConfig.isTrialMode) {
            state = 2;
        }
        try {
            switch (state) {
                case 0:
                    splashImage = Image.createImage("/SP.png");
                    break;
                case 1:
                    splashImage = Image.createImage("/SP.png");
                    // Clearing the flag means a LoadingScreen built later no longer starts at this
                    // phase.
                    AppConfig.isTrialMode = false;
                    break;
                case 2:
                    splashImage = Image.createImage("/HKN.png");
                    AppConfig.isDebugMode = false;
                    return;
                default:
                    return;
            }
            return;
        } catch (IOException e) {
            return;
        }
    }

    public final void update() {
        stateTicks++;
        switch (state) {
            case 0:
                // Each splash phase ends after more than 10 updates or as soon as isPressed(-1)
                // returns true. It then resets stateTicks for the next phase.
                if (stateTicks <= 10 && !MainCanvas.isPressed(-1)) {
                    break;
                }
                state = 1;
                stateTicks = 0;
                MainCanvas.loadScene(1);
                return;
            case 1:
                if (stateTicks <= 10 && !MainCanvas.isPressed(-1)) {
                    break;
                }
                state = 2;
                stateTicks = 0;
                MainCanvas.loadScene(1);
                return;
            case 2:
                if (stateTicks <= 10 && !MainCanvas.isPressed(-1)) {
                    break;
                }
                state = 3;
                stateTicks = 0;
                MainCanvas.loadScene(1);
                return;
            case 3:
                if (stateTicks > 10) {
                    try {
                        // At most one milestone flag is set per update, checking the highest
                        // threshold first, and each flag is set only once.
                        if (progress > 99) {
                            releaseImages();
                            MainCanvas.loadScene(2);
                        } else if (!milestones[0] && progress > 75) {
                            milestones[0] = true;
                        } else if (!milestones[1] && progress > 65) {
                            milestones[1] = true;
                        } else if (!milestones[2] && progress > 45) {
                            milestones[2] = true;
                        } else if (!milestones[3] && progress > 25) {
                            milestones[3] = true;
                        }
                        // nextInt() % 5 lies in -4..4, so each term is 0 to 4 and a step is 0 to
                        // 8. Passing 99 therefore needs at least 13 updates.
                        int step = Math.abs(random.nextInt() % 5) + Math.abs(random.nextInt() % 5);
                        progress += step;
                        animOffset += step;
                        if (progress > 100) {
                            progress = 100;
                        }
                        if (animOffset > 100) {
                            animOffset = 100;
                        }
                        return;
                    } catch (RuntimeException e) {
                        MainCanvas.loadScene(1);
                        releaseImages();
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void render(Graphics graphics) {
        switch (state) {
            case 0:
            case 1:
            case 2:
                MainCanvas.fillScreen(-1);
                MainCanvas.graphics.drawImage(splashImage, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 3:
                {
                    MainCanvas.fillScreen(0);
                    graphics.setColor(16777215);
                    // plain progress bar when the loading artwork is missing
                    if (loadingImage == null) {
                        graphics.drawRect(barX - 2, barY - 2, barWidth + 4, barHeight + 4);
                        // The fill scales with progress: barWidth 160 at progress 50 gives 80
                        // pixels.
                        graphics.fillRect(barX, barY, barWidth * progress / 100, barHeight);
                        return;
                    }
                    int fullWidth = 164;
                    if (MainCanvas.screenWidth == 176 || MainCanvas.screenWidth == 208) {
                        fullWidth = 120;
                    }
                    // At animOffset 100 this equals fullWidth for both 164 and 120. For example,
                    // fullWidth 164 and animOffset 50 give 50 + 64 * 50 / 100 = 82 pixels.
                    int fillWidth = animOffset + fullWidth % 100 * animOffset / 100;
                    fillHeight = 10;
                    int fillX = 44;
                    int fillY = 152;
                    // For artwork 60 or 83 pixels high, the fill origin moves relative to the
                    // centered image. Other heights keep the fixed position 44, 152.
                    if (loadingImage.getHeight() == 60) {
                        fillX = MainCanvas.screenWidth / 2 - loadingImage.getWidth() / 2 + 29;
                        fillY = MainCanvas.screenHeight / 2 - loadingImage.getHeight() / 2 + 22;
                    }
                    if (loadingImage.getHeight() == 83) {
                        fillX = (MainCanvas.screenWidth - loadingImage.getWidth()) / 2 + 38;
                        fillY = (MainCanvas.screenHeight - loadingImage.getHeight()) / 2 + 33;
                    }
                    // The fill is drawn before the artwork, so the image lies on top of it.
                    graphics.setColor(194047);
                    graphics.fillRect(fillX, fillY, fillWidth, fillHeight);
                    graphics.drawImage(loadingImage, (MainCanvas.screenWidth - loadingImage.getWidth()) / 2,
                            (MainCanvas.screenHeight - loadingImage.getHeight()) / 2, 0);
                    int adornX = MainCanvas.screenWidth / 2 - loadingImage.getWidth() / 2;
                    int adornY = MainCanvas.screenHeight / 2 - loadingImage.getHeight() / 2 + 15;
                    if (MainCanvas.screenWidth == 176 || MainCanvas.screenWidth == 208) {
                        adornY = MainCanvas.screenHeight / 2 - adornImage.getHeight() / 3 / 2;
                    }
                    // the adorn image holds three animation frames stacked vertically
                    int frameWidth = adornImage.getWidth();
                    int frameHeight = adornImage.getHeight() / 3;
                    // The clip starts at x = 0 and is one frame high, so it shows the four tiled
                    // copies only up to fillWidth plus one frame. More of the strip appears as
                    // loading advances.
                    graphics.setClip(0, adornY, fillWidth + frameWidth, frameHeight);
                    graphics.drawImage(adornImage, adornX, adornY - adornOffset, 0);
                    graphics.drawImage(adornImage, adornX + frameWidth, adornY - adornOffset, 0);
                    graphics.drawImage(adornImage, adornX + (frameWidth << 1), adornY - adornOffset, 0);
                    graphics.drawImage(adornImage, adornX + frameWidth * 3, adornY - adornOffset, 0);
                    graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    // Frames cycle 0, 1, 2: with a frame height of 20 the offset goes 0, 20, 40
                    // and then back to 0.
                    if ((adornOffset += frameHeight) >= frameHeight * 3) {
                        adornOffset = 0;
                    }
                    for (int line = 0; line < hintLines.length; line++) {
                        int textWidth = graphics.getFont().stringWidth(hintLines[line]);
                        int textX = (MainCanvas.screenWidth - textWidth) / 2;
                        // The hints start two frame heights below adornY, and each further line
                        // sits one font height plus 2 lower.
                        int textY = adornY + (adornImage.getHeight() / 3 << 1);
                        graphics.setColor(16773122);
                        graphics.drawString(hintLines[line], textX, textY + line * (graphics.getFont().getHeight() + 2), 0);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * With loadingImage cleared, any later phase-3 render falls back to the plain bar.
     */
    private void releaseImages() {
        loader = null;
        splashImage = null;
        adornImage = null;
        loadingImage = null;
    }
}
