/*
 * Runs the end-of-song results screen. It can first show a scrollable tip page (screenState 0),
 * then a results view (state 1) whose numbers count up by one per update toward the RhythmGame
 * totals, and then a panel about personal bests. The constructor loads images from two pak
 * archives and picks the starting state. update reads keys, advances the counters and calls
 * saveResult once; saveResult stores per-song bests, adds experience and levels up through
 * PeopleScreen, then calls SaveManager.save. render draws the tip page, the results, the panel or
 * the browser, depending on state, and releaseImages drops the image references before a scene
 * change.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScoreScreen implements GameScene {
    private int perfectHits;      // 精准数
    private int goodHits;         // 完美数
    private int missHits;         // 失误数
    public static int combo;       // 连击数
    private int accuracy;         // 命中率
    public static int score;       // 分数
    private boolean animDone;        // 动画是否播放完毕
    private static Image[] images;     // [0] GameEnd
    private static PakArchive pakFile;
    /**
     * Rows are indexed by RhythmGame.songIndex, so its 12 rows line up with the 12 songNames. The
     * shown code reads and writes only columns 1 and 2.
     */
    public static int[][] bestRecords = new int[12][3]; // 最佳成绩 [曲目][1=连击,2=得分]
    private boolean resultSaved;    // 是否已保存结果
    private boolean panelShown;     // 是否显示上传/纪录面板
    private static boolean newRecord = false;  // 是否创造新纪录
    public static String[] songNames = {"为你写诗", "大海", "蝴蝶泉边", "稻香", "有没有人曾告诉你",
        "光辉岁月", "隐形的翅膀", "宁夏 ", "江南", "挪威的森林",
        "珊瑚海", "广岛之恋"};
    private static Image upScoreImage = null;  // "上传积分"按钮图
    private static Image positionImage;         // 排名图
    private static Image numImage;              // 数字0-9
    private static Image menuImage; // menu1.png
    private static Image backImage; // back.png

    /**
     * The row is chosen by MainCanvas.layoutIndex. Columns are the right edge of the number
     * column, the y of the first row, and the row height. With row 0, the rank image (row 7) sits
     * at y = 57 + 26*7 = 239.
     */
    private static int[][] layoutTable = {
            {180, 57, 26},
            {150, 36, 19},
            {150, 30, 19}
    };

    private static int currentScore;  // 当前分数
    private static int gainedPoints;  // 获得积分
    private static int screenState;   // 0=提示, 1=结果

    /**
     * This is the vertical offset of the tip text, kept at 0 or below by update. It is static and
     * the constructor does not reset it, so it keeps its value across instances.
     */
    private static int scrollY = 0;
    private String[] tipLines;
    {
        final String tipText = "如果您的手机在游戏中没有音乐或不能正常进行游戏，请把<应用软件提示声>或<警告音>设置为<开>，以上选项可在：情景模式→(选择当前模式)→个性化选择中找到。若不能解决请与游戏提供商联系。";
        // Wraps the tip once per instance. The width is the screen width less half of
        // MainCanvas.backWidth.
        tipLines = TextRenderer.wrapText(tipText, MainCanvas.screenWidth - MainCanvas.backWidth/2);
    }

    public ScoreScreen() {
        animDone = false;
        XMIDlet.frameInterval = 10;
        MainCanvas.inputEnabled = true;
        MainCanvas.updateEnabled = true;
        MainCanvas.renderEnabled = true;
        MainCanvas.frameCount = 0;
        TextRenderer.setOffset(0, 5);

        images = new Image[20];
        pakFile = new PakArchive(MainCanvas.pakDir + "/menu.pak");
        images[0] = pakFile.loadImage("/GameEnd.png");
        menuImage = pakFile.loadImage("/menu1.png");
        backImage = pakFile.loadImage("/back.png");
        upScoreImage = pakFile.loadImage("/upScore.png");

        // The pakFile reference is dropped before the second archive is opened, and again before
        // System.gc, so neither archive stays referenced from this class.
        pakFile = null;
        pakFile = new PakArchive(MainCanvas.pakDir + "/people.pak");
        positionImage = pakFile.loadImage("/position.png");
        numImage = pakFile.loadImage("/num.png");

        pakFile = null;
        System.gc();

        // The tip page is shown only on deviceType 1 when RhythmGame.lastScore is 0. Every other
        // case opens straight on the results.
        if (MainCanvas.deviceType == 1 && RhythmGame.lastScore == 0) {
            screenState = 0;
        } else {
            screenState = 1;
        }

        resultSaved = false;
        panelShown = false;
        // each result starts without a record; saveResult sets it when one is broken
        newRecord = false;
        // The static display counters restart at 0 so that update can count them up again.
        score = 0;
        combo = 0;
    }

    public final void update() {
        // While a browser is open it takes all input. Once its state reaches 4, it and its links
        // are dropped and this update returns, so the screen resumes on the next update.
        if (MainCanvas.browser != null) {
            if (MainCanvas.browser.state != 4) {
                MainCanvas.browser.handleKeys();
                return;
            }
            MainCanvas.browser.links = null;
            MainCanvas.browser = null;
            return;
        }

        switch (screenState) {
            case 0: {
                // Each press moves the text by one line height plus 3, and this direction stops
                // once scrollY reaches 0.
                if ((MainCanvas.isPressed(4096) || MainCanvas.isPressed(16384)) && scrollY < 0) {
                    scrollY += TextRenderer.fontLineHeight() + 3;
                }
                // The lower bound is screenHeight - (lines + 7) * lineHeight. For example, 10
                // lines at 16 px on a 208 px screen give 208 - 272 = -64.
                if ((MainCanvas.isPressed(8192) || MainCanvas.isPressed(32768)) && scrollY > -(tipLines.length + 7) * TextRenderer.fontLineHeight() + MainCanvas.screenHeight) {
                    scrollY -= TextRenderer.fontLineHeight() + 3;
                }
                // The -1 mask is used for the "press any key" prompt drawn below the tip.
                if (MainCanvas.isPressed(-1)) {
                    screenState = 1;
                }
            }
            break;

            case 1: {
                boolean skipNormal = false;

                // With a new record, one key pair opens page 0 and still falls through to normal
                // handling, while 131072 leaves for scene 9. Without a record, either key leaves,
                // and normal handling is skipped while the panel is up.
                if (panelShown) {
                    if (newRecord) {
                        if (MainCanvas.isPressed(327680) || MainCanvas.isPressed(65536)) {
                            MainCanvas.openPage(0);
                            skipNormal = false;
                        } else if (MainCanvas.isPressed(131072)) {
                            MainCanvas.requestScene(9, "读取中...");
                            releaseImages();
                            skipNormal = true;
                        } else {
                            skipNormal = false;
                        }
                    } else {
                        if (MainCanvas.isPressed(327680) || MainCanvas.isPressed(131072)) {
                            MainCanvas.requestScene(9, "读取中...");
                            releaseImages();
                        }
                        skipNormal = true;
                    }
                }

                if (!skipNormal) {
                    // Branch order matters. When the song was confirmed, 65536 and 327680 open the
                    // panel before the other branches can see them. Otherwise 65536 goes to scene
                    // 13 with return scene 9, 131072 goes to scene 9, and 327680 skips the
                    // count-up.
                    if (SongSelectScreen.confirmed && (MainCanvas.isPressed(65536) || MainCanvas.isPressed(327680))) {
                        panelShown = true;
                    } else if (MainCanvas.isPressed(65536) && !SongSelectScreen.confirmed) {
                        releaseImages();
                        MainCanvas.requestScene(13, "读取中...");
                        MainCanvas.returnScene = 9;
                    } else if (MainCanvas.isPressed(131072)) {
                        releaseImages();
                        MainCanvas.requestScene(9, "读取中...");
                    } else if (MainCanvas.isPressed(327680)) {
                        // Copies the final totals into the counters so that the count-up ends at
                        // once. When score already exceeds 10000, it gets the level bonus of level
                        // * 1000.
                        perfectHits = RhythmGame.perfectCount;
                        goodHits = RhythmGame.goodCount;
                        missHits = RhythmGame.failCount;
                        combo = RhythmGame.maxCombo;
                        if (score > 10000) {
                            score = (RhythmGame.score + PeopleScreen.level * 1000);
                        } else {
                            score = RhythmGame.score;
                        }
                        animDone = true;
                    }

                    // animDone is set true, and any counter still below its total sets it back to
                    // false. So it stays true only when every counter has caught up. Each counter
                    // moves by 1 per update, so a score of 500 takes 500 updates.
                    animDone = true;
                    // Only perfectCount and goodCount count as hits for the accuracy percentage.
                    // The guard avoids dividing by zero when there were no notes; in that case the
                    // previous value is kept, which is 0 on a new screen. Integer percent, e.g. 45
                    // + 5 hits and 50 fails gives 50 * 100 / 100 = 50.
                    if (RhythmGame.perfectCount + RhythmGame.goodCount + RhythmGame.failCount != 0) {
                        accuracy = (RhythmGame.perfectCount + RhythmGame.goodCount) * 100 / (RhythmGame.perfectCount + RhythmGame.goodCount + RhythmGame.failCount);
                    }

                    if (perfectHits < RhythmGame.perfectCount) {
                        perfectHits++;
                        animDone = false;
                    }
                    if (goodHits < RhythmGame.goodCount) {
                        goodHits++;
                        animDone = false;
                    }
                    if (missHits < RhythmGame.failCount) {
                        missHits++;
                        animDone = false;
                    }
                    if (combo < RhythmGame.maxCombo) {
                        combo++;
                        animDone = false;
                    }
                    if (score < RhythmGame.score) {
                        score++;
                        animDone = false;
                    }
                    // resultSaved limits saving and experience gain to one call per screen
                    // instance.
                    if (!resultSaved) {
                        saveResult();
                        resultSaved = true;
                    }
                }
            }
            break;
        }
    }

    /** 保存成绩并计算等级 */
    public static void saveResult() {
        // currentScore becomes the raw song score times PeopleScreen.minValue. This scaled value
        // is what is compared with the best score and shown once the animation is done.
        currentScore = RhythmGame.score;
        // Above 10000, the shared display score gets a level bonus. For example, level 3 with
        // 12000 gives 15000.
        if (RhythmGame.score > 10000) {
            score = RhythmGame.score + PeopleScreen.level * 1000;
        }
        currentScore *= PeopleScreen.minValue;
        // Points are the scaled score passed through scaleByLevel, then multiplied by
        // PeopleScreen.multiplier.
        gainedPoints = PeopleScreen.scaleByLevel(currentScore) * PeopleScreen.multiplier;

        // Beating either the best combo or the best scaled score marks newRecord, and newRecord
        // decides which panel is shown.
        if (RhythmGame.maxCombo > bestRecords[RhythmGame.songIndex][1]) {
            bestRecords[RhythmGame.songIndex][1] = RhythmGame.maxCombo;
            newRecord = true;
        }
        if (currentScore > bestRecords[RhythmGame.songIndex][2]) {
            bestRecords[RhythmGame.songIndex][2] = currentScore;
            newRecord = true;
        }

        PeopleScreen.experience += gainedPoints;
        // Each pass pays the requirement of the current level, so one result can raise several
        // levels. For example, 250 experience with requirements of 100 and 120 ends two levels
        // higher with 30 left.
        while (PeopleScreen.experience >= PeopleScreen.computeExpNeeded(PeopleScreen.level)) {
            PeopleScreen.experience -= PeopleScreen.computeExpNeeded(PeopleScreen.level);
            PeopleScreen.level++;
            PeopleScreen.bonusFlags[0] = PeopleScreen.level;
        }
        PeopleScreen.baseValue = PeopleScreen.computeLevelValue();

        // The title advances every 10 levels and is clamped to the last entry of titles.
        PeopleScreen.titleIndex = PeopleScreen.level / 10;
        if (PeopleScreen.titleIndex >= PeopleScreen.titles.length) {
            PeopleScreen.titleIndex = PeopleScreen.titles.length - 1;
        }

        // Saves after bests, level and title have all been updated, so every change is written.
        SaveManager.save();
    }

    public final void render(Graphics g) {
        if (MainCanvas.browser != null) {
            // In browser mode the screen is cleared and drawing is clipped to a fixed 250x300 area
            // starting at y 10.
            MainCanvas.fillScreen(0);
            g.setClip(0, 10, 250, 300);
            if (MainCanvas.browser.state != 4) {
                MainCanvas.browser.paint(g);
            }
            return;
        }

        switch (screenState) {
            case 0: {
                g.setFont(MainCanvas.font);
                g.setColor(0);
                g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

                int lineCount;
                // The clip is limited to the height of the text block starting at y 30. Line i is
                // drawn at 30 + i*(lineHeight + 3) + scrollY.
                for (lineCount = 0, g.setClip(0, 30, MainCanvas.screenWidth, tipLines.length * (TextRenderer.fontLineHeight() + 3)); lineCount < tipLines.length; ++lineCount) {
                    TextRenderer.drawShadowedText(g, tipLines[lineCount], 5, 30 + lineCount * (TextRenderer.fontLineHeight() + 3) + scrollY, 0, 0xFFFFFF);
                }

                // The clip is reset so the heading and prompt are not cut. The prompt sits one
                // blank line below the last tip line and scrolls with it.
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                TextRenderer.drawShadowedText(g, "温馨提示", (MainCanvas.screenWidth - g.getFont().stringWidth("温馨提示")) / 2, 5, 0, 0xFFFFFF);
                TextRenderer.drawShadowedText(g, "任意键继续...", (MainCanvas.screenWidth - g.getFont().stringWidth("任意键继续...")) / 2, 30 + (lineCount + 1) * (TextRenderer.fontLineHeight() + 3) + scrollY, 2440878, 0xFFFFFF);
            }
            break;

            case 1: {
                if (!panelShown) {
                    // 绘制结算背景
                    g.drawImage(images[0], 0, 0, 0);  // GameEnd.png全屏背景
                    // 计算布局参数
                    int dataStartX = layoutTable[MainCanvas.layoutIndex][0];
                    int dataStartY = layoutTable[MainCanvas.layoutIndex][1];
                    int rowHeight = layoutTable[MainCanvas.layoutIndex][2];
                    // numImage holds ten equal digit frames, so one glyph is a tenth of its width.
                    // Each number is right-aligned by starting it at dataStartX minus digits *
                    // numWidth. For example, 345 with 12 px glyphs starts at 180 - 36 = 144.
                    int numWidth = numImage.getWidth() / 10;
                    // 绘制各项数据
                    // [0] 精准
                    ImageDrawer.drawDigits(g, numImage, perfectHits + "", dataStartX - (perfectHits + "").length() * numWidth, dataStartY, numImage.getWidth() / 10, 0);
                    // [1] 完美
                    ImageDrawer.drawDigits(g, numImage, goodHits + "", dataStartX - (goodHits + "").length() * numWidth, dataStartY + rowHeight, numImage.getWidth() / 10, 0);

                    // [2] 失误
                    ImageDrawer.drawDigits(g, numImage, missHits + "", dataStartX - (missHits + "").length() * numWidth, dataStartY + (rowHeight << 1), numImage.getWidth() / 10, 0);

                    // [3] 连击
                    ImageDrawer.drawDigits(g, numImage, combo + "", dataStartX - (combo + "").length() * numWidth, dataStartY + rowHeight * 3,
                            numImage.getWidth() / 10, 0);

                    // [4] 命中率
                    ImageDrawer.drawDigits(g, numImage, accuracy + "", dataStartX - (accuracy + "").length() * numWidth, dataStartY + (rowHeight << 2), numImage.getWidth() / 10, 0);

                    // [5] 分数 (动画完成后显示 currentScore, 否则显示滚动中的 score)
                    ImageDrawer.drawDigits(g, numImage, (animDone ? currentScore : score) + "", dataStartX - ((animDone ? currentScore : score) + "").length() * numWidth, dataStartY + rowHeight * 5, numImage.getWidth() / 10, 0);

                    // [6] 积分
                    ImageDrawer.drawDigits(g, numImage, gainedPoints + "", dataStartX - (gainedPoints + "").length() * numWidth, dataStartY + rowHeight * 6, numImage.getWidth() / 10, 0);

                    // 排名图
                    ImageDrawer.drawFrame(g, positionImage, dataStartX - positionImage.getWidth(), dataStartY + rowHeight * 7, PeopleScreen.titleIndex, positionImage.getWidth(), positionImage.getHeight() / 6);

                    // 上传积分或菜单按钮
                    if (SongSelectScreen.confirmed) {
                        // On deviceType 3 this button sits at the right and the back image at the
                        // left. Other devices swap the two sides.
                        ImageDrawer.drawFrame(g, upScoreImage, MainCanvas.deviceType == 3 ? MainCanvas.screenWidth - upScoreImage.getWidth() - 2 : 2, MainCanvas.screenHeight - upScoreImage.getHeight() - 2, 0, upScoreImage.getWidth(), upScoreImage.getHeight());
                    } else {
                        // menuImage holds two frames stacked vertically, and only the top frame is
                        // drawn.
                        ImageDrawer.drawFrame(g, menuImage, MainCanvas.deviceType == 3 ? MainCanvas.screenWidth - menuImage.getWidth() : 0, MainCanvas.screenHeight - menuImage.getHeight() / 2 - 2, 0, menuImage.getWidth(), menuImage.getHeight() / 2);
                    }

                    g.drawImage(backImage, MainCanvas.deviceType == 3 ? 2 : MainCanvas.screenWidth - backImage.getWidth(), MainCanvas.screenHeight - backImage.getHeight() - 2, 0);

                } else {
                    // The panel replaces the whole results view once update has set panelShown.
                    paintResultPanel(g);
                }
            }
            break;
        }
    }

    /**
     * Paints the panel over a black screen. A new record gets an upload prompt with confirm and
     * cancel labels. Otherwise it shows the stored best combo and best score with a back label.
     */
    private static void paintResultPanel(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        if (newRecord) {
            String text = "上传积分后，在菜单中“同城聊天室”内可以看到积分排行。你的成绩将受众人所瞩目，万人之上的荣誉从此开始！";
            String[] lines = TextRenderer.wrapText(text, MainCanvas.screenWidth - 20);
            for (int i = 0; i < lines.length; ++i) {
                TextRenderer.drawShadowedText(g, lines[i], MainCanvas.screenWidth / 2 - TextRenderer.textWidth(lines[i]) / 2,
                        Math.abs(MainCanvas.screenHeight / 2 - TextRenderer.fontLineHeight() * (1 - i)), 0, 0xFFFFFF);
            }
            g.drawString("上传积分？", MainCanvas.screenWidth / 2 - TextRenderer.textWidth("上传积分？") / 2, 10, 0);
            g.setColor(0xFFFFFF);
            g.drawString("确定", MainCanvas.leftTextX, MainCanvas.textY, 0);
            g.drawString("取消", MainCanvas.rightTextX, MainCanvas.textY, 0);
        } else {
            g.setColor(0xFFFFFF);
            String record = "最高连击数：" + bestRecords[RhythmGame.songIndex][1] + "\n最高单曲得分：" + bestRecords[RhythmGame.songIndex][2];
            String[] lines = TextRenderer.wrapText(record, MainCanvas.screenWidth - 20);
            for (int i = 0; i < lines.length; ++i) {
                // The lines start at a quarter of the screen height plus baseOffset, spaced
                // baseOffset + 3 apart. The heading is drawn baseOffset above that quarter.
                TextRenderer.drawShadowedText(g, lines[i], MainCanvas.screenWidth / 2 - TextRenderer.textWidth(lines[i]) / 2,
                        (MainCanvas.screenHeight >> 2) + TextRenderer.baseOffset + (TextRenderer.baseOffset + 3) * i, 0, 0xFFFFFF);
            }
            TextRenderer.drawShadowedText(g, "未突破最高成绩!", MainCanvas.screenWidth / 2 - TextRenderer.textWidth("未突破最高成绩!") / 2,
                    (MainCanvas.screenHeight >> 2) - TextRenderer.baseOffset, 0, 0xFFFFFF);
            g.drawString("返回", MainCanvas.rightTextX, MainCanvas.textY, 0);
        }
    }

    // 释放图片资源
    private static void releaseImages() {
        // The image fields are static, so they would keep their images after this screen is left.
        // Every shown scene change calls this first.
        images = null;
        upScoreImage = null;
        positionImage = null;
        upScoreImage = null;
        numImage = null;
        menuImage = null;
        backImage = null;
        System.gc();
    }
}
