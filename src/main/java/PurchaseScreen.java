/*
 * Runs a multi-state purchase-and-score screen as a state machine held in the static screenState.
 * Each frame, update first calls updateScreen, which rebuilds the state's text into the shared
 * lines array through setText only when pendingState shows it is not built yet. update then moves
 * pages and acts on the keys for the current state, changing screenState. render reads the same
 * state and lines and draws them on tiled panels from static images, so loadImages must run before
 * any painting, and exitToMenu drops the images before switching scenes. Progress of a multi-step
 * purchase lives in the last slot of MainCanvas.saveData, which is written to the record store
 * after each step and restored by the constructor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Layout is held in instance fields computed once in the constructor. Text, paging, images and
 * state are static, so they are shared with whichever instance is live.
 */
public final class PurchaseScreen implements GameScene {
    /**
     * Number of steps the selected item needs. It is set from computeSlots at construction,
     * replaced by burstCount when item 2 is confirmed, and shown as the total on the sending
     * screen.
     */
    private int maxSteps;
    /**
     * Steps completed so far. For item 1 it mirrors the last slot of MainCanvas.saveData; for item
     * 2 it counts successful checks.
     */
    private int currentStep = 0;
    private int frameTimer = 0;
    private static PakArchive resourcePack = null;
    private boolean initialized;
    public static int selectedItem = 0;
    /**
     * Item whose text state 0 last wrapped; -1 means none yet.
     */
    private static int lastShownItem = -1;
    public static int screenState = 0;
    /**
     * State whose text currently sits in lines. updateScreen compares it with screenState so each
     * state builds its text once on entry rather than every frame.
     */
    private static int pendingState = 0;
    /**
     * Paging values set by setText: the rows that fit on one page, the page on show, and the
     * zero-based index of the last page.
     */
    private static int linesPerPage;
    private static int pageIndex;
    private static int lastPageIndex;
    /**
     * One font row plus 2 pixels, kept free at the bottom of text areas when rows per page are
     * worked out.
     */
    private static int footerHeight = MainCanvas.font.getHeight() + 2;
    private static int margin = 5;
    private static int paddingLeft = 5;
    private static int paddingRight = 5;
    private static int lineGap = 2;
    /**
     * Wrapped rows of the current text; when it is null, paintLines draws nothing.
     */
    private static String[] lines;
    private static Image helpBackground;
    private static Image buyMenuImage;
    private static Image buyStrImage;
    private static Image buffImage;
    private static Image buffEdgeImage;
    private static Image handImage;
    private int titleX;
    private int titleY;
    private int leftButtonX;
    private int leftButtonY;
    private int rightButtonX;
    private int rightButtonY;
    private int footerY;
    private int titleHeight;
    private int buttonWidth;
    private int buttonHeight;
    private int listBottom;
    private static int spacing = 5;
    private boolean firstRun;
    /**
     * The letters a and b are replaced with currentStep + 1 and maxSteps when the sending screen
     * is drawn.
     */
    private String sendingText = "短信发送中...\n当前第a条\n共需b条。";
    private String[] sendResultTexts = {"发送成功\n任意键返回!", "发送失败\n任意键返回!"};
    /**
     * The first entry is the left label; item 3 hides it once unlocked. The second entry is always
     * the right label.
     */
    private static String[] softKeyLabels = {"激活", "取消"};
    /**
     * Number of registration checks run for item 2 in one confirmation.
     */
    private static int burstCount = 2;
    /**
     * Counts successful item-2 checks; SaveManager.save is called after each increment.
     */
    public static int hitCount = 0;
    /**
     * Built once at class load, with AppConfig.homeUrl spliced in twice. Items 4 and 5 put the
     * song message in front of these texts.
     */
    private static String activateHelpWithBonus = new StringBuffer().append("点击“激活”，可获得双倍经验,购买后所有歌曲均开通此功能。信息费").append(AppConfig.homeUrl).append("/条（共1条，合计").append(AppConfig.homeUrl).append("），不含通信费。点击“取消”您可继续游戏").toString();
    private static String activateHelpWithScore = new StringBuffer().append("点击“激活”，可获得双倍分数,购买后所有歌曲均开通此功能。信息费").append(AppConfig.homeUrl).append("/条（共1条，合计").append(AppConfig.homeUrl).append("），不含通信费。点击“取消”您可继续游戏").toString();
    private static String uploadSuccessText = "恭喜您，积分已成功上传XXX分！点击“查看”立即查看积分排名。";
    private static String[] scoreMenuItems = {"积分规则", "积分查询", "积分上传"};
    /**
     * Highlighted row of scoreMenuItems in state 5. Confirming enters state 9 plus this index, so
     * rows 0, 1 and 2 lead to states 9, 10 and 11.
     */
    private static int menuIndex = 0;

    public PurchaseScreen() {
        // Forces state 0 to build its text on the first pass, even when lastShownItem already
        // equals selectedItem from an earlier instance.
        firstRun = true;
        XMIDlet.frameInterval = 30;
        MainCanvas.inputEnabled = true;
        MainCanvas.updateEnabled = true;
        MainCanvas.renderEnabled = true;
        MainCanvas.frameCount = 0;
        maxSteps = computeSlots();
        loadImages();
        int width = buyMenuImage.getWidth();
        titleHeight = buyMenuImage.getHeight();
        buttonWidth = buyStrImage.getWidth();
        // buyStr.png holds four button frames stacked vertically, so one frame is a quarter of the
        // image height.
        buttonHeight = buyStrImage.getHeight() / 4;
        // The title is centred, and both buttons share one x and stack below it with spacing
        // pixels between. Example: titleHeight 20 and buttonHeight 15 put the buttons at y 30 and
        // 50 and footerY at 70.
        titleX = MainCanvas.screenWidth / 2 - buyMenuImage.getWidth() / 2;
        titleY = margin;
        leftButtonX = rightButtonX = MainCanvas.screenWidth / 2 - buyStrImage.getWidth() / 2;
        leftButtonY = titleY + titleHeight + spacing;
        rightButtonY = leftButtonY + buttonHeight + spacing;
        footerY = rightButtonY + buttonHeight + spacing;
        // This is a height, not a y coordinate: the space from footerY down to the footer. It is
        // passed as the height of the text panel and used for paging items 0 and 1.
        listBottom = MainCanvas.textY - footerHeight - footerY;
        // Restores multi-step progress from the last save slot, so an interrupted sequence resumes
        // at the step it had reached.
        currentStep = MainCanvas.saveData[MainCanvas.saveData.length - 1];
        // The layout fields must be set first, because setText reads listBottom for items 0 and 1.
        updateScreen();
        // render draws nothing until this flag is set.
        initialized = true;
    }

    // Sum of all best scores scaled to the 0-100 platform score.
    public static int getScorePercent() {
        long sum = 0L;
        for (int i = 0; i < RhythmGame.songFiles.length; i++) {
            sum += (long) ScoreScreen.bestRecords[i][2];
        }
        long total = sum;
        if (sum == 0L) {
            return 0;
        }
        // Integer steps: a sum of 1529318 gives 152931800000 / 15293180 = 10000, then / 1000 = 10,
        // and a sum of 15293180 gives 100. Larger sums give more than 100; buildScoreReport caps
        // the shown value at 100.
        return (int)(total * 100000L / 15293180L / 1000L);
    }

    /**
     * Writes one line per song with its best score (bestRecords column 2), then the total and the
     * capped percent, all joined by newlines for setText to wrap. songNames and bestRecords must
     * have at least as many entries as songFiles.
     */
    private static String buildScoreReport() {
        String songs = "";
        long sum = 0L;
        for (int i = 0; i < RhythmGame.songFiles.length; i++) {
            songs = new StringBuffer().append(songs).append(ScoreScreen.songNames[i]).append("：").append(ScoreScreen.bestRecords[i][2]).append("\n").toString();
            sum += (long) ScoreScreen.bestRecords[i][2];
        }
        String totalLine = new StringBuffer().append("总分为：").append(sum).append("\n").toString();
        String percentLine = new StringBuffer().append("当乐积分：").append(getScorePercent() > 100 ? 100 : getScorePercent()).toString();
        return new StringBuffer().append(songs).append(totalLine).append(percentLine).toString();
    }

    public static void loadImages() {
        // Releasing first drops any references from an earlier load before the new images are
        // read.
        releaseImages();
        // The archive is opened once and read for six images, then its reference is cleared. The
        // images are static, so paintBottomBar and fillPanel depend on this having run.
        helpBackground = (resourcePack = new PakArchive(new StringBuffer().append(MainCanvas.pakDir).append("/help.pak").toString())).loadImage("/help.png");
        buyMenuImage = resourcePack.loadImage("/buyMenu.png");
        buyStrImage = resourcePack.loadImage("/buyStr.png");
        buffImage = resourcePack.loadImage("/buff.png");
        buffEdgeImage = resourcePack.loadImage("/buff1.png");
        handImage = resourcePack.loadImage("/hand.png");
        resourcePack = null;
    }

    /**
     * After this call, every painting method that uses these images needs loadImages to run again.
     */
    public static void releaseImages() {
        helpBackground = null;
        buyMenuImage = null;
        buyStrImage = null;
        buffImage = null;
        buffEdgeImage = null;
        handImage = null;
    }

    /**
     * Builds the text for the current state through setText, usually only when pendingState
     * differs from screenState, which keeps the per-frame call cheap. Most states build a fixed or
     * computed message once. State 5 clears lines instead.
     */
    private void updateScreen() {
        switch (screenState) {
            case 0:
                // Prefix used by items 3, 4 and 5; which text is used depends only on whether
                // songIndex is 0.
                String message;
                if (RhythmGame.songIndex == 0) {
                    message = "“为你写诗”歌曲免费。";
                } else {
                    message = "您已成功购买歌曲。";
                }
                // Skips the rebuild only when the same item is already shown in state 0. A changed
                // item, a pendingState left by another state, or the first run rebuilds the text.
                if (pendingState == 0 && lastShownItem == selectedItem && !firstRun) {
                    break;
                }
                if (selectedItem == 0) {
                    setText(AppConfig.storeUrl, 0);
                    lastShownItem = 0;
                }
                if (selectedItem == 1) {
                    // AppConfig.feedbackUrl is used as a template: its first currency placeholder
                    // becomes amount and its first N becomes the step count.
                    String text = AppConfig.feedbackUrl;
                    StringBuffer buffer = new StringBuffer().append("");
                    int version = AppConfig.versionCode;
                    int count = computeSlots();
                    // Example: count 3 and versionCode 150 give 450, so whole is 4, tenths is 450
                    // % 100 / 10 = 5, and amount is 4.5. Count 4 gives 600, tenths 0 and amount 6.
                    // Hundredths are dropped.
                    int whole = count * version / 100;
                    int tenths;
                    String amount;
                    if ((tenths = count * version % 100 / 10) == 0) {
                        amount = new StringBuffer().append("").append(whole).toString();
                    } else {
                        amount = new StringBuffer().append(whole).append(".").append(tenths).toString();
                    }
                    setText(TextRenderer.replaceFirst(TextRenderer.replaceFirst(text, "￥￥￥", buffer.append(amount).toString()), "N", new StringBuffer().append("").append(computeSlots()).toString()), 0);
                    lastShownItem = 1;
                }
                if (selectedItem == 2) {
                    setText(AppConfig.moreGamesUrl, 0);
                    lastShownItem = 2;
                }
                if (selectedItem == 3) {
                    String text = PeopleScreen.tipTexts[0];
                    String body;
                    // Once unlocked[0] is 1, item 3 shows the level and burst count from
                    // PeopleScreen. Otherwise it shows the tip, a blank line, the message and
                    // AppConfig.rateUrl; paintLines changes colour at that blank line.
                    if (PeopleScreen.unlocked[0] == 1) {
                        body = new StringBuffer().append("当前等级：").append(PeopleScreen.bonusFlags[0]).append("级。\n").append("可连续爆破").append(PeopleScreen.baseValue).append("个音符。\n").append("\n").append("人物每升一级技能提升一级并且增加3个爆破数量，最高等级无限制。").toString();
                    } else {
                        body = new StringBuffer().append(text).append("\n\n").append(message).append(AppConfig.rateUrl).toString();
                    }
                    setText(body, 0);
                    lastShownItem = 3;
                }
                if (selectedItem == 4) {
                    setText(new StringBuffer().append(message).append(activateHelpWithBonus).toString(), 0);
                    lastShownItem = 4;
                }
                if (selectedItem == 5) {
                    setText(new StringBuffer().append(message).append(activateHelpWithScore).toString(), 0);
                    lastShownItem = 5;
                }
                // Cleared after any item is built, so later passes with the item unchanged take
                // the skip above.
                firstRun = false;
                return;
            case 1:
                // State 1 does not draw lines. The empty text is set again on each pass unless
                // state 1 is already pending and no step has been counted.
                if (pendingState == 1 && 0 == currentStep) {
                    break;
                }
                setText("", 1);
                return;
            case 2:
                if (pendingState != 2) {
                    setText("发送成功!\n按任意键返回", 2);
                    return;
                }
                break;
            case 3:
                if (pendingState != 3) {
                    setText("发送失败!", 3);
                    return;
                }
                break;
            case 4:
                if (pendingState != 4) {
                    setText("感谢支持星海游戏。谢谢！\n任意键退出", 4);
                    return;
                }
                break;
            case 5:
                // Entering the score menu drops the text and resets pendingState to 0. States that
                // compare pendingState with their own number then build their text again on entry.
                lines = null;
                pendingState = 0;
                return;
            case 6:
                if (pendingState != 6) {
                    setText("发送中...", 6);
                    return;
                }
                break;
            case 7:
                if (pendingState != 7) {
                    // XXX becomes the uncapped getScorePercent value.
                    setText(TextRenderer.replaceFirst(uploadSuccessText, "XXX", new StringBuffer().append("").append(getScorePercent()).toString()), 7);
                    return;
                }
                break;
            case 8:
                if (pendingState != 8) {
                    setText("上传失败！", 8);
                    return;
                }
                break;
            case 9:
                if (pendingState != 9) {
                    setText("游戏中，连击数越高，分数越高。完美表现越多，分数越多。\n积分显示页面，只记录您所玩过的歌曲的最高分数。\n当乐积分通过您玩过的所有歌曲的最高分数之和推算得出。\n1当乐积分=152932游戏分数，当乐积分范围0-100。勇于挑战自己，提高您的当乐积分，爱拼才会赢！", 9);
                    return;
                }
                break;
            case 10:
                if (pendingState != 10) {
                    setText(buildScoreReport(), 10);
                    return;
                }
                break;
            case 11:
                if (pendingState != 11) {
                    setText(AppConfig.aboutUrl, 11);
                    return;
                }
                break;
            case 12:
                if (pendingState != 12) {
                    setText("您的积分目前为0，不能上传！", 12);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Wraps text to the screen width minus both paddings and half of MainCanvas.backWidth, picks
     * rows per page, and returns to the first page. newState becomes pendingState, but the row
     * choice below reads screenState.
     */
    private void setText(String text, int newState) {
        lines = null;
        lines = TextRenderer.wrapText(text, MainCanvas.screenWidth - paddingLeft - paddingRight - MainCanvas.backWidth / 2);
        // Default rows per page. Example: textY 200 and a 12-pixel font give (200 - 5 - 14) / 14 =
        // 12 rows.
        linesPerPage = (MainCanvas.textY - margin - footerHeight) / (MainCanvas.fontHeight + lineGap);
        switch (screenState) {
            case 0:
                // Items 3, 4 and 5 give up one row. Items 0 and 1 page within the panel under the
                // buttons, whose height is listBottom.
                if (selectedItem == 3 || selectedItem == 4 || selectedItem == 5) {
                    linesPerPage = (MainCanvas.textY - margin - footerHeight - (MainCanvas.fontHeight + lineGap)) / (MainCanvas.fontHeight + lineGap);
                }
                if (selectedItem == 0 || selectedItem == 1) {
                    linesPerPage = (listBottom - margin) / (MainCanvas.fontHeight + lineGap);
                }
                if (selectedItem == 2) {
                    linesPerPage = (MainCanvas.textY - margin - footerHeight) / (MainCanvas.fontHeight + lineGap);
                }
                break;
            case 4:
                // State 4 also gives up one row.
                linesPerPage = (MainCanvas.textY - margin - footerHeight - (MainCanvas.fontHeight + lineGap)) / (MainCanvas.fontHeight + lineGap);
                break;
            default:
                break;
        }
        pageIndex = 0;
        // Example with 4 rows per page: 10 rows give last page 2, so pages 0 to 2; 8 rows give 2,
        // and the exact fit lowers it to 1. linesPerPage must be at least 1, or these divisions
        // throw.
        lastPageIndex = lines.length / linesPerPage;
        if (lines.length % linesPerPage == 0) {
            lastPageIndex--;
        }
        pendingState = newState;
    }

    /**
     * Derives the step count from AppConfig.versionCode and the number of song files. With 100, up
     * to 4 songs gives 2, up to 6 gives 4, and more gives 6. With 150 or 200 the counts are 2, 3
     * and 4. Any other versionCode gives 0.
     */
    private static int computeSlots() {
        int slots = 0;
        if (AppConfig.versionCode == 100) {
            slots = 6;
            if (RhythmGame.songFiles.length <= 4) {
                slots = 2;
            } else if (RhythmGame.songFiles.length <= 6) {
                slots = 4;
            }
        }
        if (AppConfig.versionCode == 150) {
            slots = 4;
            if (RhythmGame.songFiles.length <= 4) {
                slots = 2;
            } else if (RhythmGame.songFiles.length <= 6) {
                slots = 3;
            }
        }
        if (AppConfig.versionCode == 200) {
            slots = 4;
            if (RhythmGame.songFiles.length <= 4) {
                slots = 2;
            } else if (RhythmGame.songFiles.length <= 6) {
                slots = 3;
            }
        }
        return slots;
    }

    /**
     * Called every frame: rebuilds the text if needed, moves between pages, then acts on the keys
     * for the current state. A state changed here gets its text from updateScreen on the next
     * frame.
     */
    public final void update() {
        updateScreen();
        // Either of two codes steps back one page and either of two others steps forward, kept
        // between 0 and lastPageIndex.
        if ((MainCanvas.isPressed(16) || MainCanvas.isPressed(16384)) && pageIndex > 0) {
            pageIndex--;
        }
        if ((MainCanvas.isPressed(64) || MainCanvas.isPressed(32768)) && pageIndex < lastPageIndex) {
            pageIndex++;
        }
        stateSwitch:
        switch (screenState) {
            case 0:
                // For items 0 and 1, the two buttons are a choice: one pair of codes picks item 0
                // and another picks item 1. currentStep is re-read from the save slot so the
                // sending screen starts at saved progress.
                if (selectedItem == 1 || selectedItem == 0) {
                    this.currentStep = MainCanvas.saveData[MainCanvas.saveData.length - 1];
                    if (MainCanvas.isPressed(4096) || MainCanvas.isPressed(4)) {
                        selectedItem = 0;
                    }
                    if (MainCanvas.isPressed(256) || MainCanvas.isPressed(8192)) {
                        selectedItem = 1;
                    }
                    // Mask 327680 confirms: state 1 runs the selected action on the next update.
                    if (MainCanvas.isPressed(327680)) {
                        screenState = 1;
                    }
                }
                if ((selectedItem == 4 || selectedItem == 5) && MainCanvas.isPressed(327680)) {
                    screenState = 1;
                }
                // Item 3 can be confirmed only while it is still locked.
                if (selectedItem == 3 && MainCanvas.isPressed(327680) && PeopleScreen.unlocked[0] == 0) {
                    screenState = 1;
                }
                if (selectedItem == 2 && MainCanvas.isPressed(327680)) {
                    // The sending screen for item 2 then shows burstCount as its total.
                    maxSteps = burstCount;
                    screenState = 1;
                }
                // Mask 131072 leaves from state 0; in states 8 to 12 the same mask goes back to
                // the score menu.
                if (MainCanvas.isPressed(131072)) {
                    exitToMenu();
                    return;
                }
                break;
            case 1:
                // The selected action runs at once, then moves to state 2 on success or state 3 on
                // failure. Items 1 and 2 can stay in state 1 when their steps do not add up.
                switch (selectedItem) {
                    case 0:
                        if (AppConfig.checkRegistration(selectedItem)) {
                            // Marks the current song's save slot as 1 and writes the record before
                            // showing success.
                            MainCanvas.saveData[RhythmGame.songIndex] = 1;
                            RecordStoreUtil.saveRecord(MainCanvas.saveData, MainCanvas.recordStoreName);
                            screenState = 2;
                        } else {
                            screenState = 3;
                        }
                        break stateSwitch;
                    case 1:
                        // Each successful check advances both currentStep and the save slot and
                        // writes the record at once, so steps already done survive a failure; a
                        // failing check ends the loop in state 3. Example: maxSteps 4 with slot 2
                        // saved runs checks for steps 2 and 3 and ends at 4.
                        for (int step = this.currentStep; step < maxSteps; step++) {
                            this.currentStep = MainCanvas.saveData[MainCanvas.saveData.length - 1];
                            if (!AppConfig.checkRegistration(selectedItem)) {
                                screenState = 3;
                                break;
                            }
                            this.currentStep++;
                            MainCanvas.saveData[MainCanvas.saveData.length - 1]++;
                            RecordStoreUtil.saveRecord(MainCanvas.saveData, MainCanvas.recordStoreName);
                        }
                        // Finishing every step raises PeopleScreen.level by 10, copies it into
                        // bonusFlags[0], recomputes baseValue and saves the results.
                        if (this.currentStep == maxSteps) {
                            PeopleScreen.level += 10;
                            PeopleScreen.bonusFlags[0] = PeopleScreen.level;
                            PeopleScreen.baseValue = PeopleScreen.computeLevelValue();
                            ScoreScreen.saveResult();
                            screenState = 2;
                        }
                        // Once the saved counter reaches maxSteps, every other save slot is set to
                        // 1 before writing and MainMenuScreen.loadRecord is called. The counter
                        // stays in the save data, so later entries repeat this.
                        if (MainCanvas.saveData[MainCanvas.saveData.length - 1] >= maxSteps) {
                            for (int i = 0; i < MainCanvas.saveData.length - 1; i++) {
                                MainCanvas.saveData[i] = 1;
                            }
                            RecordStoreUtil.saveRecord(MainCanvas.saveData, MainCanvas.recordStoreName);
                            MainMenuScreen.loadRecord();
                        }
                        break;
                    case 2:
                        // All burstCount checks run even after one fails. A failure sets state 3,
                        // and state 2 follows only if currentStep ends equal to burstCount.
                        for (int i = 0; i < burstCount; i++) {
                            if (AppConfig.checkRegistration(selectedItem)) {
                                hitCount++;
                                this.currentStep++;
                                SaveManager.save();
                            } else {
                                screenState = 3;
                            }
                        }
                        if (this.currentStep == burstCount) {
                            screenState = 2;
                            break stateSwitch;
                        }
                        break;
                    case 3:
                        if (AppConfig.checkRegistration(selectedItem)) {
                            PeopleScreen.unlockAllItems();
                            screenState = 2;
                        } else {
                            screenState = 3;
                        }
                        break stateSwitch;
                    case 4:
                    case 5:
                        if (AppConfig.checkRegistration(selectedItem)) {
                            // Item 5 sets minValue to 2 and item 4 sets multiplier to 2; both then
                            // save the results.
                            if (selectedItem == 5) {
                                PeopleScreen.minValue = 2;
                            }
                            if (selectedItem == 4) {
                                PeopleScreen.multiplier = 2;
                            }
                            ScoreScreen.saveResult();
                            screenState = 2;
                        } else {
                            screenState = 3;
                        }
                        break stateSwitch;
                    default:
                        break;
                }
                return;
            case 2:
            case 3:
                // Any-key test for the result screens, whose texts ask for any key to return.
                if (MainCanvas.isPressed(-1)) {
                    exitToMenu();
                    return;
                }
                break;
            case 4:
                if (MainCanvas.isPressed(-1)) {
                    // State 4 ends the application through XMIDlet.finished instead of changing
                    // scene.
                    XMIDlet.finished = true;
                    return;
                }
                break;
            case 5:
                if (MainCanvas.isPressed(4096) && menuIndex > 0) {
                    menuIndex--;
                }
                if (MainCanvas.isPressed(8192) && menuIndex < scoreMenuItems.length - 1) {
                    menuIndex++;
                }
                if (MainCanvas.isPressed(327680)) {
                    // Turns the highlighted row into state 9, 10 or 11.
                    screenState = 9 + menuIndex;
                }
                if (MainCanvas.isPressed(131072)) {
                    exitToMenu();
                    return;
                }
                break;
            case 6:
                // State 6 runs registration check 10 on its first update and moves to state 7 or
                // 8, so its wait text is barely on screen.
                if (AppConfig.checkRegistration(10)) {
                    screenState = 7;
                } else {
                    screenState = 8;
                }
                return;
            case 7:
                if (MainCanvas.isPressed(65536)) {
                    // Opens a fixed web address. On models accepted by
                    // MainMenuScreen.isSupportedModel the app also finishes; the screen then
                    // returns to the score menu.
                    XMIDlet.instance.openUrl("http://scores.example");
                    if (MainMenuScreen.isSupportedModel()) {
                        XMIDlet.finished = true;
                    }
                    screenState = 5;
                }
                if (MainCanvas.isPressed(131072)) {
                    exitToMenu();
                    return;
                }
                break;
            case 8:
                if (MainCanvas.isPressed(131072)) {
                    screenState = 5;
                    return;
                }
                break;
            case 9:
            case 10:
                if (MainCanvas.isPressed(131072)) {
                    screenState = 5;
                    return;
                }
                break;
            case 11:
                if (MainCanvas.isPressed(131072)) {
                    screenState = 5;
                }
                if (MainCanvas.isPressed(65536)) {
                    // A zero percent goes to state 12's refusal message instead of the upload in
                    // state 6.
                    if (getScorePercent() == 0) {
                        screenState = 12;
                    } else {
                        screenState = 6;
                    }
                    return;
                }
                break;
            case 12:
                if (MainCanvas.isPressed(131072)) {
                    screenState = 5;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shared exit for states 0, 2, 3, 5 and 7.
     */
    private static void exitToMenu() {
        // Images are released before the scene switch. With returnScene 0 the switch goes to
        // scene 9.
        releaseImages();
        if (MainCanvas.returnScene != 0) {
            MainCanvas.requestScene(MainCanvas.returnScene, "加载");
            return;
        }
        MainCanvas.requestScene(9, "加载");
    }

    @Override
    public final void render(Graphics g) {
        if (!initialized) {
            return;
        }
        MainCanvas.fillScreen(0);
        paintBottomBar(g);
        switch (screenState) {
            case 0: {
                if (selectedItem == 0 || selectedItem == 1) {
                    // Frame indices into buyStr.png: item 0 shows frames 1 and 2, and item 1 shows
                    // frames 0 and 3, so the two buttons swap their highlighted and plain frames.
                    int leftType = 0;
                    int rightType = 0;
                    if (selectedItem == 0) {
                        leftType = 1;
                        rightType = 2;
                    } else {
                        leftType = 0;
                        rightType = 3;
                    }
                    g.drawImage(buyMenuImage, titleX, titleY, 0);
                    ImageDrawer.drawFrame(g, buyStrImage, leftButtonX, leftButtonY, leftType, buttonWidth, buttonHeight);
                    ImageDrawer.drawFrame(g, buyStrImage, rightButtonX, rightButtonY, rightType, buttonWidth, buttonHeight);
                    // The hand sits left of the chosen button and moves 0 to 4 pixels further left
                    // as frameCount % 5 cycles.
                    g.drawImage(handImage, leftButtonX - handImage.getWidth() - MainCanvas.frameCount % 5, selectedItem == 0 ? leftButtonY : rightButtonY, 0);
                }
                if (lines != null) {
                    if (selectedItem == 0 || selectedItem == 1) {
                        fillPanel(g, 0, footerY, MainCanvas.screenWidth, listBottom);
                        paintLines(g, paddingLeft, footerY + margin);
                        paintPageIndicator(g);
                        MainCanvas.drawLabels(g, softKeyLabels[0], softKeyLabels[1]);
                    }
                    if (selectedItem == 3) {
                        fillPanel(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                        int titleLeft = (MainCanvas.screenWidth - g.getFont().stringWidth(PeopleScreen.specialNames[0])) / 2;
                        TextRenderer.drawShadowedText(g, PeopleScreen.specialNames[0], titleLeft, margin, 0, 15334913);
                        paintLines(g, paddingLeft, margin + MainCanvas.fontHeight + 2);
                        paintPageIndicator(g);
                        MainCanvas.drawLabels(g, PeopleScreen.unlocked[0] == 0 ? softKeyLabels[0] : null, softKeyLabels[1]);
                    }
                    if (selectedItem == 2 || selectedItem == 5 || selectedItem == 4) {
                        // Centres the block on half of textY. Example: textY 200 and 6 rows of 14
                        // give 100 - 42 = 58. top is raised to at least margin, and the height is
                        // capped at screenHeight.
                        int top = MainCanvas.textY / 2 - lines.length * (MainCanvas.fontHeight + lineGap) / 2;
                        int bottom = lines.length * (MainCanvas.fontHeight + 2) + margin + footerHeight;
                        if (top < margin) {
                            top = margin;
                        }
                        if (bottom > MainCanvas.screenHeight) {
                            bottom = MainCanvas.screenHeight;
                        }
                        fillPanel(g, 0, top - margin, MainCanvas.screenWidth, bottom);
                        paintLines(g, paddingLeft, top);
                        paintPageIndicator(g);
                        MainCanvas.drawLabels(g, softKeyLabels[0], softKeyLabels[1]);
                    }
                    // Drops the clip left by the text drawing.
                    MainCanvas.resetClip();
                }
                return;
            }
            case 1: {
                switch (selectedItem) {
                    case 0:
                    case 3:
                        paintTextLines(g, new String[]{"发送中..."}, MainCanvas.screenHeight / 2);
                        break;
                    case 1:
                    case 2:
                        // Example: with 1 step done of 4, the text reads step 2 of 4 in total. It
                        // is then wrapped and centred vertically on the screen.
                        String[] wrapped = TextRenderer.wrapText(TextRenderer.replaceFirst(TextRenderer.replaceFirst(sendingText, "a", new StringBuffer().append("").append(currentStep + 1).toString()), "b", new StringBuffer().append("").append(maxSteps).toString()), MainCanvas.screenWidth - MainCanvas.backWidth / 2);
                        paintTextLines(g, wrapped, MainCanvas.screenHeight / 2 - wrapped.length * (MainCanvas.fontHeight + 2) / 2);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 2: {
                String[] wrapped = TextRenderer.wrapText(sendResultTexts[0], MainCanvas.screenWidth - MainCanvas.backWidth / 2);
                paintTextLines(g, wrapped, MainCanvas.screenHeight / 2 - wrapped.length * (MainCanvas.fontHeight + 2) / 2);
                return;
            }
            case 3: {
                String[] wrapped = TextRenderer.wrapText(sendResultTexts[1], MainCanvas.screenWidth - MainCanvas.backWidth / 2);
                paintTextLines(g, wrapped, MainCanvas.screenHeight / 2 - wrapped.length * (MainCanvas.fontHeight + 2) / 2);
                return;
            }
            case 4: {
                // Centres the text inside textY minus margin and footer. Both the top and the
                // panel height are clamped to that area.
                int top = (MainCanvas.textY - margin - footerHeight - lines.length * (MainCanvas.fontHeight + 2)) / 2;
                int bottom;
                if ((bottom = lines.length * (MainCanvas.fontHeight + 2) + margin + footerHeight) > MainCanvas.textY - margin - footerHeight) {
                    bottom = MainCanvas.textY - margin - footerHeight;
                }
                if (top < margin) {
                    top = margin;
                }
                fillPanel(g, 0, top - margin, MainCanvas.screenWidth, bottom);
                paintLines(g, paddingLeft, top);
                paintPageIndicator(g);
                return;
            }
            case 5:
                paintMenu(g);
                return;
            case 7: {
                fillPanel(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                paintLines(g, paddingLeft, margin);
                paintPageIndicator(g);
                MainCanvas.drawLabels(g, "查看", "返回");
                return;
            }
            case 8: {
                // Centres the rows on the full screen height.
                int top = (MainCanvas.screenHeight - lines.length * (MainCanvas.fontHeight + 2)) / 2;
                paintTextLines(g, lines, top);
                MainCanvas.drawLabels(g, null, "返回");
                return;
            }
            case 9:
                paintInfoPage(g);
                return;
            case 10:
                paintInfoPage(g);
                return;
            case 11: {
                fillPanel(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                paintLines(g, paddingLeft, margin);
                paintPageIndicator(g);
                MainCanvas.drawLabels(g, "上传", "返回");
                return;
            }
            case 12: {
                int top = (MainCanvas.screenHeight - lines.length * (MainCanvas.fontHeight + 2)) / 2;
                paintTextLines(g, lines, top);
                MainCanvas.drawLabels(g, null, "返回");
                break;
            }
            default:
                break;
        }
    }

    /**
     * Full-screen panel with paged text and only a back label; states 9 and 10 both use it.
     */
    private void paintInfoPage(Graphics graphics) {
        fillPanel(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        paintLines(graphics, paddingLeft, margin);
        paintPageIndicator(graphics);
        MainCanvas.drawLabels(graphics, null, "返回");
    }

    private static void paintMenu(Graphics graphics) {
        // Example: screenHeight 208 and three rows of 14 give top 83. The panel starts lineGap
        // above the first row.
        int top = (MainCanvas.screenHeight - scoreMenuItems.length * (MainCanvas.fontHeight + lineGap)) / 2;
        int height = (MainCanvas.fontHeight + lineGap) * scoreMenuItems.length;
        fillPanel(graphics, 0, top - lineGap, MainCanvas.screenWidth, height + lineGap);
        for (int i = 0; i < scoreMenuItems.length; i++) {
            int left = (MainCanvas.screenWidth - graphics.getFont().stringWidth(scoreMenuItems[i])) / 2;
            int y = (MainCanvas.screenHeight - scoreMenuItems.length * (MainCanvas.fontHeight + lineGap)) / 2 + i * (MainCanvas.fontHeight + lineGap);
            // The highlighted row uses its own pair of colours; other rows use a second pair.
            if (menuIndex == i) {
                TextRenderer.drawShadowedText(graphics, scoreMenuItems[i], left, y, 16711680, 15400704);
            } else {
                TextRenderer.drawShadowedText(graphics, scoreMenuItems[i], left, y, 6053888, 1048575);
            }
        }
        MainCanvas.drawLabels(graphics, "确定", "取消");
    }

    /**
     * Anchors help.png to the bottom edge of the screen; loadImages must have run.
     */
    public static void paintBottomBar(Graphics graphics) {
        int y = MainCanvas.screenHeight - helpBackground.getHeight();
        graphics.drawImage(helpBackground, 0, y, 0);
    }

    private void paintLines(Graphics graphics, int x, int y) {
        if (lines == null) {
            return;
        }
        // Example: at 12 rows per page, page 1 covers rows 12 to 23, and i % linesPerPage restarts
        // the y offset at 0 for each page.
        int start = pageIndex * linesPerPage;
        int end;
        if ((end = pageIndex * linesPerPage + linesPerPage) > lines.length) {
            end = lines.length;
        }
        // This flag is local, so it starts off on each call and only dims rows after a blank line
        // on the same page.
        int dimmed = 0;
        int color = 15334913;
        for (int i = start; i < end; i++) {
            // after the first empty line of a locked character's text, the rest is drawn in white
            if (selectedItem == 3 && PeopleScreen.unlocked[0] == 0 && lines[i].equals("")) {
                dimmed = 1;
            }
            if (dimmed != 0) {
                color = 16777215;
            }
            int lineY = y + margin + i % linesPerPage * (MainCanvas.fontHeight + lineGap);
            TextRenderer.drawShadowedText(graphics, lines[i], x, lineY, 860165, color);
        }
    }

    private static void paintPageIndicator(Graphics graphics) {
        // Example: pageIndex 0 and lastPageIndex 2 give ←1/3→, drawn 2 pixels below textY.
        String indicator = new StringBuffer().append("←").append(pageIndex + 1).append("/").append("").append(lastPageIndex + 1).append("→").toString();
        int left = MainCanvas.screenWidth / 2 - graphics.getFont().stringWidth(indicator) / 2;
        int top = MainCanvas.textY + 2;
        graphics.setColor(65535);
        TextRenderer.drawShadowedText(graphics, indicator, left, top, 0, 65535);
        // update steps pageIndex on the page keys, once a press.
    }

    /**
     * Clips to the panel, tiles buff.png down from the left edge with one extra tile, then runs
     * buff1.png along the top and bottom edges. Example: height 50 with 16-pixel tiles draws 4
     * tiles (64 pixels), which the clip cuts to 50.
     */
    public static void fillPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(0, y, width, height);
        int tiles = height / buffImage.getHeight() + 1;
        int tileHeight = buffImage.getHeight();
        int tileWidth = buffImage.getWidth();
        for (int i = 0; i < tiles; i++) {
            graphics.drawImage(buffImage, 0, y + i * tileHeight, 0);
        }
        int edgeWidth = buffEdgeImage.getWidth();
        int edgeHeight = buffEdgeImage.getHeight();
        int edges = width / edgeWidth + 1;
        for (int i = 0; i < edges; i++) {
            graphics.drawImage(buffEdgeImage, 0 + i * edgeWidth, y, 0);
            graphics.drawImage(buffEdgeImage, 0 + i * edgeWidth, y + height - edgeHeight, 0);
        }
        MainCanvas.resetClip();
    }

    private static void paintTextLines(Graphics graphics, String[] texts, int top) {
        // The panel starts margin above the first row and covers one fontHeight + 2 row per entry
        // plus margin.
        int panelHeight = (MainCanvas.fontHeight + 2) * texts.length + margin;
        fillPanel(graphics, 0, top - margin, MainCanvas.screenWidth, panelHeight);
        if (texts == null) {
            return;
        }
        for (int i = 0; i < texts.length; i++) {
            // Each line is centred on its own by its font width.
            int left = (MainCanvas.screenWidth - graphics.getFont().stringWidth(texts[i])) / 2;
            TextRenderer.drawShadowedText(graphics, texts[i], left, top + i * (MainCanvas.fontHeight + 2), 0, 16777215);
        }
    }
}
