/*
 * Plays one song: the constructor reads this song's speed and mode from the static tables at
 * songIndex, resets the result statics, and loads the note chart and images through loadSong and
 * loadImages. Each frame, update advances a song clock measured from the system time, reads lane
 * keys or fakes them under autoPlay, and judges notes in a sliding window of up to 32 notes. Those
 * judgements drive score, streak, health, hit meter and a power charge that starts combo effects.
 * render then draws them from the same fields. initSongTables must run before construction. The
 * scene ends by setting MainCanvas.hidden, which on a later update releases the images, adds the
 * played seconds to totalScore and requests scene 7.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.MIDIControl;

/**
 * Gameplay scene for one song. The public statics carry the song tables in and the results
 * (maxCombo, perfectCount, goodCount, failCount, score) out to the scenes that follow.
 */
public final class RhythmGame implements GameScene
{
    /**
     * update sets this to false on every frame where skillNotesLeft is zero, so the initial true
     * lasts until the first update; the skill key turns it back on.
     */
    public static boolean autoPlay = true; //是否自动演奏
    /**
     * The constructor overwrites this from starLevels. Modes 2 and 3 place notes on three lanes
     * and the others on five; modes 3 and 1 also keep only about half of the chart's records.
     */
    public static int mode = 3; //模式
    public static int speed = 4; //演奏速度
    /**
     * Each entry, from 0 to 9, is turned into a bit mask by initLaneKeys and also picks the
     * key-label frame that drawProgress draws under the lane.
     */
    public static int[] laneKeys = { 4, 1, 5, 3, 6 }; //音符通道对应的按键
    public static int[] starLevels; // 每首歌曲的模式
    public static int songIndex = 0; // 所选择的歌曲
    public static String[] songFiles = null, songSpeeds = null, songCounts = null;// 歌曲文件ID,歌曲速度
    public static int[] songOrder = null;// 歌曲列表显示顺序
    public static int[] songOrderAlt = null;//次顺序
    /*成绩*/
    public static int maxCombo;// 最大连击
    public static int perfectCount;// PERFECT总数
    public static int goodCount;// 非PERFECT命中总数
    public static int failCount;// FAIL总数
    public static int score;// 总积分
	/*成绩相关结束*/
    private Random random; //UI随机数
    private int baseY;
    private int tickA; //计时器A
    private int tickB; //计时器B
    /**
     * Because of the post-decrement, with 20 the scene ends the 22nd time the player is found
     * stopped: the checks see 20 down to 0 as false and then -1 as true.
     */
    private int idleTicks = 20; //音乐停止后允许重新播放的次数，用完后进入统计结果画面
    private int[][] laneNoteOffsets; //击中动画帧序列
    private int[] hitOffsets; //判定动画帧
    private int[] laneKeyCodes, //通道按键键值
                  laneKeyIds;   //通道按键编号(0-9)
    private boolean[] laneHeld, //通道松开
                      laneDown; //通道按下
    /**
     * Goes up by 1 per hit to a cap of 100. A miss takes 2 while the value is above 5 and
     * otherwise sets it to 0, so 6 becomes 4 and 5 becomes 0.
     */
    private int hitMeter = 100, //命中率
    			seconds = 0, //已演奏的时间(秒)
    			beatCount = 0, //节拍次数
                levelPulses[] = {10, 10, 10, 10, 10, 10, 10 };
    private boolean showScore = true; //是否显示分数
    private int streak = 0, //当前连击次数（当有一个音符没有击中时便清零）
                baseSpeed, musicVolume;
    private int noteCount, //有效音符的数量
                judgedCount; //已处理的音符数量
    /**
     * Times are in milliseconds on the same scale as beatTimer. In modes 3 and 1 any slot that is
     * not filled keeps Long.MAX_VALUE, so it is never visible, hit or missed.
     */
    private long[] noteTimes; //音符时间
    private byte[] noteLanes; //音符所在通道
    private byte[] deadLanes;
    private int bpm;
    private boolean noteJudged[]; //音符是否已被击中
    private int totalNotes; //总音符数量
    /**
     * beatTimer is the song clock in milliseconds. Once playback runs it equals startTime plus the
     * wall time since prevTime was captured, and timeB marks whether that capture has happened
     * yet.
     */
    private long startTime, timeB, beatTimer, beatInterval, scrollSpeed;
    /**
     * In loadSong, 16 times baseSpeed becomes scrollSpeed in pixels per second. At speed 10 that
     * is 160, so a note 500 ms ahead is drawn 80 px above the hit line.
     */
    private int scrollOffsets = 16; //下落的速度是 scrollOffsets * speed
    /**
     * Set to 200 ms in loadSong. Half of it, 100 ms, separates a PERFECT from a plain hit, and the
     * full value is how late a note may be before it counts as missed.
     */
    private int hitWindow;
    /**
     * Counts beats. A new beat fires once beatTimer passes beatIndex times beatInterval.
     */
    private int beatIndex;
    private int firstNote, windowSize; //当前处理的音符区间
    /**
     * These are indexed by note minus firstNote, so slot 0 is always the oldest note in the
     * window.
     */
    private int[] noteX, noteY, noteKinds;
    private boolean arrowActive[]; //音符是否在可见范围内
    private int[] nodeOffsets;// 每个轨道音符的X坐标
    private int[] nodeStartY;//每个轨道音符的判定Y坐标
    /**
     * A hit sets the lane to -1. drawNotes increments it before each use, so the animation plays
     * from frame 0 and stops once the value reaches the length of laneNoteOffsets[hitStyle]. The
     * starting value of 10 keeps every lane blank until its first hit.
     */
    private int[] nodeFrames;//每个轨道击中动画的当前帧
    /**
     * update clears these at the start of each frame. A successful hit consumes its lane's flag,
     * so one press judges at most one note in that lane.
     */
    private boolean[] laneHitFlags;
    private long curTime, prevTime;
    /**
     * judgement indexes effectImages: 0 for PERFECT, 1 for a plain hit, 2 for a miss. judgeIndex
     * starts at Integer.MAX_VALUE so no label shows before the first judgement; each judgement
     * resets it to 0, and drawNotes counts it up.
     */
    private int judgement, judgeIndex;


    /**
     * This is static and is changed only when the constructor matches a screen size, so a value
     * set for one screen stays for later instances.
     */
    private static int hitLineY = 280;//基准线位置
    private static boolean loaded = false;
    private static PakArchive pakArchive;
    private static Image effectImages[];
    private static Image hitImage;
    private static Image nodeImages[];
    private static Image keyDownImage, numberImage, numberImage2, bgImage = null;// bgImage背景
    /**
     * One entry per song, indexed by songIndex, so it must be as long as the song tables.
     */
    private static int[] hitChannels = { 0, 0, 0, 1, 0, 3, 0, 0, 1, 2, 0, 0 };//每首歌曲击打音效使用的MIDI通道
    private static boolean midiControlOk = false;
    /**
     * Notes at or above this y are not drawn. Like the other per-layout tables below, it is
     * indexed by MainCanvas.layoutIndex plus middleColumnOffset.
     */
    private static int[] nodeTopLimit = { 130,  90, 75, 80, 80 };
    private static int nodeLeft[] = { 90, 65, 70 };
    /**
     * drawNotes picks the note sprite frame as the index of the highest threshold at or below
     * noteY. In row 0, noteY 200 passes 148, 160, 174 and 192 but not 218, which gives frame 3.
     */
    private static int[][] judgeRanges = {
        { 148, 160, 174, 192, 218, 258 },
        { 95, 105, 120, 140, 165, 185 },
        { 75, 86, 101, 124, 146, 166 },
        { 75, 86, 101, 124, 146, 166 },
        { 80, 88, 102, 120, 142, 166 }
    };
    private static Image fireImage = null;
    private static boolean comboActive = false;//连段是否处于活动状态
    private static int comboTimer;//连段时间
    private static int numFrames = 5;
    private static boolean fireActive;
    private static int fireState = 0;// fireState的值为：0：未显示 1：显示拉动画 2: 收起动画
    /**
     * The number of frames across the hit image for each hitStyle; style 1 uses 7 frames.
     */
    private static int hitFrames[] = {  5,  7 };
    private static int hitStyle = 1;
    private static int laneSpacing[] = {  42,  31,  37 };
    private static int nodeScale = 0;
    private static Image bLightImage = null;
    /**
     * The width of each lane's slice of the light strip for each layout. drawLaneHolds adds up the
     * widths of the lanes to the left of a lane to find where that lane's slice sits.
     */
    private static int lightWidths[][] = {
        { 69, 39, 26, 39, 69 }, {  51,  27, 20,  27,  51 }, {  51, 27, 20, 27, 51 }
    };
    private static int judgeNumLabelX[][] = {
        {  34, 120, 33 }, { 19, 90, 0 }, { 19, 90, 0 }
    };
    private static int judgeNumLabelY[][] = {
        {  65, 128, 199 }, { 45, 91, 120 }, { 45, 91, 120 }
    };
    private int[][] laneHitX;
    private int[] laneHitY;
    private static boolean comboFlash = false;
    private static long[] nodeFlashTimes;// 音符闪烁切换的时间
    private static int[] nodeFlashFrames;// 闪烁时使用的音符图片
    private static Image pointImage;
    /**
     * Twelve random frames from 0 to 3 for the dots along the top. drawHud refreshes them every 10
     * frames.
     */
    private static int[] pointStates = new int[12];
    private static Image lineImage, lineIndexImage, deadImage;
    /**
     * Starts at 50 and gains 1 per hit up to 100. A miss takes 2 while the value is above 10 and
     * otherwise drops it to 0, so 12 becomes 10 and 10 becomes 0. When it reaches zero the scene
     * ends.
     */
    private static int health;
    /**
     * The skill key sets this from PeopleScreen.baseValue. Each PERFECT counts it down, and
     * autoplay ends when it reaches zero.
     */
    private static int skillNotesLeft;
    private static int[] bonusX = { 120, 88, 104 };
    private static int[] bonusY = { 220, 170, 165 };
    private static int bonusBounce;
    private static boolean owmSwapActive;
    /**
     * Upward offsets for the skill counter's bounce. A PERFECT under the skill resets bonusBounce
     * to 0, and each frame moves it one step up to index 5.
     */
    private static int[] bonusOffsets = { 1, 2, 3, 4, 5, 6 };
    /**
     * Only state 1 runs gameplay in update. In render, state 2 draws one centered white text line
     * instead.
     */
    private static int gameState = 1;
    private static Image scheduleImage1, scheduleImage2;
    private static int schedulePositionsXY[][] = { { 8, 140 }, { 5, 70 }, { 5, 65 } };//X Y 进度栏位置
    private static Image powImage;
    private static int powXY[][] = { { 210, 150 }, { 159,  90 }, { 192,  90 } };
    /**
     * The top clip offsets of the power gauge steps. Its length times 5, which is 30, is the
     * charge that starts a combo.
     */
    private static int powOffsets[] = { 0, 11, 25, 42, 62, 83 };
    private static int powFrame, powIndex;
    private static int powerCharge;
    private int lastPowerCharge;
    /**
     * The background shake sequence. flashOffset -1 means no shake, and a miss while the lane is
     * pressed sets it to 0, so the next four frames shift the background.
     */
    private static int[][] flashOffsets = { { 2, -1 }, { 1, 2 }, { -2, 1 },{ -2, 0 } };
    private static int flashOffset = -1;
    private static String[] tipTexts = { "\u63097\u952e\u65bd\u653e\u8d85\u7ea7\u5fc5\u6740\uff01",
            "\u8bf7\u5728\u300a\u4eba\u7269\u5c5e\u6027\u300b\u4e2d\u6c38\u4e45\u6fc0\u6d3b\u8d85\u7ea7\u5fc5\u6740\uff01" };//滚动提示文字
    private int tipX, tipY, tipCount, tipSecond;
    /**
     * For each layout, four values per lane go to Percent.percent, whose result divides the note's
     * drop below nodeTopLimit to give its sideways offset. Lane 2 is all zeros because the middle
     * lane draws with no offset.
     */
    private static int[][][] laneHitBoxes = {
        { { 95, nodeTopLimit[0], 35, 290 },  { 105, nodeTopLimit[0], 75, 290 },  { 0, 0, 0, 0 },  { 132, nodeTopLimit[0], 160, 290 },  { 145, nodeTopLimit[0], 205, 290 } },
        {  { 66, nodeTopLimit[1], 28, 190 },  {  77, nodeTopLimit[1], 60, 190 },  {   0,   0,  0,   0 },  {  99, nodeTopLimit[1], 106, 190 },  { 110, nodeTopLimit[1], 150, 190 } },
        { { 67, nodeTopLimit[2], 27, 175 },  {  77, nodeTopLimit[2], 60, 175 },  {   0,   0,  0,   0 },  {  98, nodeTopLimit[2], 119, 175 },  { 105, nodeTopLimit[2], 145, 175 } },
        { { 67, nodeTopLimit[2], 27, 175 },  {  77, nodeTopLimit[2], 60, 175 },  {   0,   0,  0,   0 },  {  98, nodeTopLimit[2], 119, 175 },  { 105, nodeTopLimit[2], 150, 175 } },
        { { 70, nodeTopLimit[2], 30, 175 },  {  88, nodeTopLimit[2], 65, 175 },  {   0,   0,  0,   0 },  { 120, nodeTopLimit[2], 140, 175 },  { 137, nodeTopLimit[2], 176, 175 } },
    };
    /**
     * Added to layoutIndex to choose rows in laneHitX, laneHitY, nodeTopLimit, laneHitBoxes and
     * judgeRanges on certain screen sizes. Those tables have five rows, so the sum has to stay
     * within 0 to 4.
     */
    private int middleColumnOffset;
    private static Image infoImage;
    /**
     * totalScore gathers the seconds played across songs. lastScore holds the latest whole second
     * reached in this song.
     */
    public static long totalScore = 0,
                       lastScore = 0;

/**
 * Resets the shared statics and sets up this song's state. songSpeeds and starLevels must already
 * be filled. The order matters: the arrays and hitLineY are set before loadSong copies them into
 * the lane tables, and the volume is applied only after loadSong has created the new world.
 */
public RhythmGame()
{
    laneNoteOffsets = new int[][]{{0, 1, 2, 2, 3, 3, 4, 4}, {2, 3, 4, 5, 6}};
    hitOffsets = new int[]{0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};//判定动画帧
    laneHitX = new int[][] { { 26, 69, 106, 129, 145 }, { 18, 50, 76, 97, 105}, { 19, 52, 77, 96, 104 }, { 19, 52, 77, 94, 104 }, { 22, 62, 93, 118, 135 } }; //轨道按键X坐标
    laneHitY = new int[] { 280, 197, 185, 182, 185 }; //轨道按键的Y坐标
    tipX = -900;
    tipY = MainCanvas.screenHeight - MainCanvas.fontHeight - 2;
    middleColumnOffset = 0;
    animTab = new int[6];
    sparkTicks = 0L;
    random = new Random();
    baseY = MainCanvas.viewY;
    tickA = 0;
    tickB = 0;
    laneKeyCodes = new int[5];
    laneKeyIds = new int[5];
    laneHeld = new boolean[5];
    laneDown = new boolean[5];
    nodeOffsets = new int[5];
    nodeStartY = new int[5];
    nodeFrames = new int[5];
    laneHitFlags = new boolean[5];
    curTime = System.currentTimeMillis();
    prevTime = System.currentTimeMillis();
    judgement = 0;
    judgeIndex = Integer.MAX_VALUE;
    XMIDlet.frameInterval = 40;
    MainCanvas.inputEnabled = true;
    MainCanvas.renderEnabled = true;
    MainCanvas.updateEnabled = true;
    MainCanvas.frameCount = 0;
    // The speed is parsed from the table, so a non-numeric entry throws a NumberFormatException
    // here.
    speed = Integer.parseInt(songSpeeds[songIndex]);
    mode = starLevels[songIndex];
    baseSpeed = speed;
    musicVolume = MainMenuScreen.musicVolume;
    effectImages = new Image[3];
    // These checks run in order, so a later match overrides an earlier one. On a 208-wide screen
    // the last check sets hitLineY 181 and offset 2 whatever the height.
    if (MainCanvas.screenHeight == 220)
        hitLineY = 193;
    if (MainCanvas.screenHeight == 208 && MainCanvas.screenWidth == 176)
    {
        middleColumnOffset = 1;
        hitLineY = 181;
    }
    if (MainCanvas.screenHeight == 205)
    {
        hitLineY = 178;
        middleColumnOffset = 2;
    }
    if (MainCanvas.screenWidth == 208)
    {
        hitLineY = 181;
        middleColumnOffset = 2;
    }
    nodeImages = new Image[5];
    nodeFlashTimes = new long[5];
    nodeFlashFrames = new int[5];
    comboTimer = 0;
    health = 50;
    owmSwapActive = false;
    skillNotesLeft = 0;
    bonusBounce = 0;
    powFrame = 0;
    powIndex = 0;
    powerCharge = 0;
    lastScore = 0L;
    comboActive = false;
    // fireState 1 makes the fire rise at the start of the song, and fireActive lets its retraction
    // run afterwards.
    fireState = 1;
    tipCount = 0;
    fireActive = true;
    MainMenuScreen.playCount++;
    MainMenuScreen.saveRecord();
    initLaneKeys();
    loadSong(); //加载歌曲
    loadImages();
    MainCanvas.world.setVolume(MainMenuScreen.musicVolume);
    // The frame count restarts here so that update's rewind on frame 1 takes place after loading.
    MainCanvas.frameCount = 0;//控制帧时间点操作

    // When MIDIControl is present, hits and misses set the volume of a MIDI channel; otherwise
    // they fall back to world.playCue.
    try
    {
        // a player without the control answers null
        midiControlOk = MainCanvas.world.player.getControl("MIDIControl") != null;
    }
    catch (Exception ex)
    {
        midiControlOk = false;
    }
}

/**
 * These are parallel tables indexed by songIndex and must stay the same length, as must hitChannels.
 * Each songSpeeds entry is parsed as an int and used both as the fall speed and as the bpm.
 */
public static void initSongTables()
{
    songFiles  = new String[] { "5", "4", "2", "3", "1", "8", "6", "7", "0", "9", "10", "11" };//歌曲MID和VOS文件名
    songOrder  = new int[]    {  5,   4,   2,   3,   1,   8,   6,   7,   0,   9,    3,    10 };//歌曲列表显示顺序
    songOrderAlt = new int[]  {  5,   4,   2,   3,   1,   8,   6,   7,   0,   9,     10,   11 };
    songSpeeds = new String[] { "10","8", "9", "8", "8","10","13","15","15","16", "8", "10" };//歌曲播放速度
    // These become mode: 2 gives three lanes with every note, 3 gives three lanes with about half
    // the notes, 1 gives five lanes with about half, and 0 gives five lanes with every note.
    starLevels  = new int[]  {  2,   3,   3,   3,   3,   2,   2,   2,   2,   2,    1,    0 };//歌曲模式
    songCounts = new String[] {"50","10","20","30","40","50","60","70","80","90","100","110" };
}

/**
 * Called once per frame. Input, timing and judging all happen here, and render only draws the
 * fields this method leaves behind.
 */
public final void update()
{
    switch (gameState)
    {
        case 1:
        {
            // The scrolling tip moves 3 px left per frame.
            tipX -= 3;
            // This restarts the tip at the right edge at second 24 and at each multiple of 35
            // seconds after that, once for each such second.
            if ((seconds == 24 || seconds % 35 == 0 && seconds > 20) && seconds != tipSecond)
            {
                tipSecond = seconds;
                tipX = MainCanvas.screenWidth;
                tipCount++;
            }
            // On the first frame the song is rewound and both time stamps reset, so the song clock
            // starts from this point.
            if (MainCanvas.frameCount == 1)
            {
                MainCanvas.world.rewind();
                curTime = System.currentTimeMillis();
                prevTime = System.currentTimeMillis();
                clearBonusLanes();
            }
            else
            {
                if (MainCanvas.frameCount > 1)
                {
                    // The player is restarted every frame it is found stopped, and each restart
                    // uses up one of idleTicks.
                    if (!MainCanvas.world.isPlaying())
                    {
                        MainCanvas.world.play();
                        if (idleTicks-- < 0)
                            MainCanvas.hidden = true;
                    }
                    // A set hidden flag finishes the scene. The return keeps the rest of the frame
                    // from touching the released images.
                    if (MainCanvas.hidden)
                    {
                        releaseImages();
                        MainCanvas.hidden = false;
                        MainMenuScreen.musicVolume = musicVolume;
                        speed = baseSpeed;
                        totalScore += seconds;
                        MainCanvas.requestScene(7, "统计成绩中...");
                        return;
                    }

                    // Leaving by key or at zero health only releases the images and sets hidden
                    // here; the check above does the scene switch on the next update.
                    if (MainCanvas.isPressed(65536) || MainCanvas.isPressed(131072) || health <= 0)
                    {
                        releaseImages();
                        MainCanvas.hidden = true;
                    }
                }
            }

            // powerCharge grows by one per hit while no combo is active and is cleared by a miss.
            // Reaching 30 (powOffsets.length * 5) starts a combo and restarts the count.
            if (powerCharge == powOffsets.length * 5)
            {
                // Resetting comboTimer here restarts the fire rise that render drives from this
                // counter.
                comboTimer = 0;
                powerCharge = 0;
                comboFlash = true;
                comboActive = true;
            }
            // The skill can start once per song (owmSwapActive). It is allowed while
            // PeopleScreen.unlocked[0] is 1 or selectedIndex is below 3, and each use adds one to
            // selectedIndex.
            if (MainCanvas.isPressed(128) && (PeopleScreen.unlocked[0] == 1 || PeopleScreen.selectedIndex < 3) && !owmSwapActive)
            {
                skillNotesLeft = PeopleScreen.baseValue;
                autoPlay = true;
                owmSwapActive = true;
                comboActive = true;
                comboFlash = true;
                comboTimer = 0;
                PeopleScreen.selectedIndex++;
            }
            if (skillNotesLeft == 0)
                autoPlay = false;

            // Under autoplay every lane is first released. The note loop below then presses only
            // the lanes whose note is within 100 ms.
            for (int i = 0; i < 5; i++)
            {
                laneHitFlags[i] = false;
                if (autoPlay)
                {
                    laneDown[i] = false;
                    laneHeld[i] = true;
                }
                else
                {
                    // A press both raises the one-shot hit flag and marks the lane as down for
                    // drawLaneHolds.
                    if (MainCanvas.isPressed(laneKeyCodes[i]))
                        laneHitFlags[i] = true;
                    if (MainCanvas.isPressed(laneKeyCodes[i]))
                    {
                        laneDown[i] = true;
                        laneHeld[i] = false;
                    }
                    if (MainCanvas.isReleased(laneKeyCodes[i]))
                    {
                        laneDown[i] = false;
                        laneHeld[i] = true;
                    }
                }
            }

            // The first frame that sees the song playing stores startTime into timeB and takes the
            // current time as prevTime. After that, beatTimer is startTime plus the time since
            // then: with startTime 0 and prevTime 5000, a time of 5400 gives 400. If no time has
            // passed, one frame interval is used instead.
            curTime = System.currentTimeMillis();
            if (MainCanvas.world.isPlaying())
            {
                if (startTime == timeB)
                {
                    if (curTime == prevTime)
                        beatTimer = timeB + XMIDlet.frameInterval;
                    else
                        beatTimer = timeB + curTime - prevTime;
                }
                else
                {
                    beatTimer = startTime;
                    timeB = startTime;
                    prevTime = curTime;
                }
                // Each beat updates the whole-second counter, which drives the tip schedule, the
                // progress bar and lastScore, and re-rolls levelPulses.
                if (beatTimer > beatIndex * beatInterval)
                {
                    beatIndex++;
                    seconds = (int)(beatTimer / 1000L);
                    lastScore = seconds;
                    beatCount++;
                    for (int i = levelPulses.length - 1; i >= 0; i--)
                        levelPulses[i] = Math.abs(random.nextInt() % 100);
                }
            }
            for (int i = levelPulses.length - 1; i >= 0; i--)
                if (levelPulses[i] - 5 > 0)
                    levelPulses[i] -= 4;

            // The number of judged notes at the front of the window. The window is moved forward
            // by this count after the loop.
            int handled = 0;
            // This loop stays below totalNotes because the window is shrunk near the end of the
            // chart.
            for (int note = firstNote; note < firstNote + windowSize; note++)
            {
                // The autoplay lane state is written for each note just before that note is
                // judged. Each note therefore sees its own timing, and the lane is left in the
                // state set by the last note in it.
                if (autoPlay)
                {
                    if (Math.abs(beatTimer - noteTimes[note]) < hitWindow >> 1)
                    {
                        laneHitFlags[noteLanes[note]] = true;
                        laneDown[noteLanes[note]] = true;
                        laneHeld[noteLanes[note]] = false;
                    } else
                    {
                        laneHitFlags[noteLanes[note]] = false;
                        laneDown[noteLanes[note]] = false;
                        laneHeld[noteLanes[note]] = true;
                    }
                }

                if(!noteJudged[note])
                {
                    // Notes in lanes 1 and 3 get kind 1 and all others kind 0.
                    if (noteLanes[note] != 1 && noteLanes[note] != 3)
                        noteKinds[note - firstNote] = 0;
                    else
                        noteKinds[note - firstNote] = 1;
                	noteX[note - firstNote] = nodeOffsets[noteLanes[note]];
                	// A note's y is the hit line minus its time ahead scaled by scrollSpeed. It
                	// passes the line once the note is late, and the visibility test lets it go at
                	// most half a sprite frame past.
                	noteY[note - firstNote] = nodeStartY[noteLanes[note]] - (int)((noteTimes[note] - beatTimer) * scrollSpeed / 1000L);
                	if(noteY[note - firstNote] >= 0 && noteY[note - firstNote] <= hitLineY + nodeScale / 2){
                		arrowActive[note - firstNote] = true;
                	}else
                		arrowActive[note - firstNote] = false;
                	//音符在判定范围内被击中
                	if(Math.abs(beatTimer - noteTimes[note]) < 200L &&
                	   laneHitFlags[noteLanes[note]]){
                		// A press up to 200 ms either side of the note's time hits it. Consuming
                		// the flag stops the same press from also judging a later note in the same
                		// lane.
                		laneHitFlags[noteLanes[note]] = false;
                		noteJudged[note] = true;
                		// Restarts this lane's hit animation from its first frame.
                		nodeFrames[noteLanes[note]] = -1;
                		arrowActive[note - firstNote] = false;
                		judgedCount++;
                		judgeIndex = 0;
                		if(beatTimer - noteTimes[note] < 500L){
                			// On a hit the hit channel's volume is sent as 0 here and then as 100
                			// further down, or playCue is called with true and then false.
                			if(midiControlOk)
                                sendMidiEvent(hitChannels[songIndex], 0);
                              else
                                MainCanvas.world.playCue(true);
                		}
                		if(health < 100)
                			health++;
                		if(powerCharge < powOffsets.length * 5 && !comboActive)
                        	powerCharge++;

                		// Within 100 ms a hit is PERFECT and scores 10 times (streak + 1);
                		// otherwise it scores 5 times that. With a streak of 4 that is 50 or 25.
                		// The streak goes up only afterwards, so the first hit scores 10 or 5.
                		if(Math.abs(beatTimer - noteTimes[note]) < hitWindow >> 1){
                			judgement = 0;
                			// Points are added only while the total stays under 99,999,999.
                			if(score + 20 * streak < 0x5f5e0ff)
                				score += 10 * (streak + 1);
                            perfectCount++;

                            // Each PERFECT under the skill uses up one skill note and restarts the
                            // counter's bounce.
                            if(skillNotesLeft != 0){
                                skillNotesLeft--;
                                bonusBounce = 0;
                             }
                		}else{
                			judgement = 1;
                			if(score + 10 * streak < 0x5f5e0ff)
                				score += 5 * (streak + 1);
                			 goodCount++;
                		}
                		showScore = true;
                		if(hitMeter < 100)
                			hitMeter++;
                		streak++;
                		if(midiControlOk)
                            sendMidiEvent(hitChannels[songIndex], 100);
                          else
                            MainCanvas.world.playCue(false);
                	}

                	//漏打音符
                    if(beatTimer - noteTimes[note] > hitWindow
                    || noteTimes[note] - beatTimer > 200L && laneHitFlags[noteLanes[note]] && noteTimes[note] - beatTimer < 250L)
                     {
                    	// A note is missed once it is more than hitWindow (200 ms) late, or if its
                    	// lane is pressed 200 to 250 ms too early. Like a hit it is marked done, so
                    	// it is judged once.
                    	noteJudged[note] = true;
                    	arrowActive[note - firstNote] = false;
                    	judgedCount++;
                         // A miss adds the note to judgedCount like a hit, so every note in the
                         // window is counted once whether it is hit or missed.
                         if(hitMeter - 5 > 0)
                        	 hitMeter -= 2;
                         else
                        	 hitMeter = 0;
                         judgeIndex = 0;
                         judgement = 2;
                         streak = 0;
                         // The background shakes only on an early press, when the lane flag is
                         // still set.
                         if(laneHitFlags[noteLanes[note]])
                              flashOffset = 0;
                         if(health > 0)
                         {
                             // With health 12 this gives 10, and with 10 it gives 0, which ends
                             // the scene.
                             health = health - 10 > 0 ? health - 2 : 0 ;
                         }
                         failCount++;
                         // A miss clears the power charge and stops any running combo and its
                         // flashing notes.
                         powerCharge = 0;
                         comboFlash = false;
                         comboActive = false;
                         comboTimer = 0;
                         // This mutes the channel listed in hitChannels for this song until the next
                         // hit restores it.
                         if(midiControlOk)
                             sendMidiEvent(hitChannels[songIndex], 0);
                         else
                             MainCanvas.world.playCue(true);
                      }
                 }
                 else
                 {
                 	// Notes that are already judged are hidden, but they stay in the window until
                 	// every note before them is judged.
                 	arrowActive[note - firstNote] = false;
                 }
            }

            // The window moves past the judged notes at its front, so a note still pending ahead
            // of a judged one stays in it. It keeps 32 notes while enough remain. Near the end it
            // shrinks so that firstNote + windowSize never passes totalNotes. With 100 notes,
            // firstNote 68 and one handled note, the window becomes notes 69 to 99.
            while(handled < windowSize && noteJudged[firstNote + handled])
            	handled++;
            // The window can shift only while a full window of notes remains after it. Past that
            // point the size drops by the same count, so the end stays at totalNotes.
            if(firstNote + handled <= totalNotes - windowSize){
            	firstNote += handled;
            }else{
            	windowSize -= handled;
            	firstNote += handled;
            }

            // maxCombo holds the longest streak in the song, because loadSong resets it to 0.
            if(maxCombo < streak)
            	maxCombo = streak;
            break;
        }
        default:
            break;
    }
}

/**
 * Draws nothing while the images are not loaded, which includes the time after releaseImages.
 */
public final void render(Graphics graphics)
{
    if (!loaded)
        return;

    MainCanvas.fillScreen(0);
    graphics.setFont(MainCanvas.font);

    switch (gameState)
    {
        case 1:
        {
            // The background is aligned to the bottom of the screen.
            int bgY = MainCanvas.screenHeight - bgImage.getHeight();

            // While a shake runs, each frame uses the next offset pair and then clears the shake
            // after the fourth.
            if(flashOffset == -1){
            	graphics.drawImage(bgImage, 0, bgY, 0);
            }else{
        		graphics.drawImage(bgImage, flashOffsets[flashOffset][0], bgY + flashOffsets[flashOffset][1], 0);
        		flashOffset++;
        		if(flashOffset > flashOffsets.length - 1)
        			flashOffset = -1;
        	} // 背景，漏打时抖动

            // The fire, the spark bursts and the level and experience readout are drawn only when
            // the fire image was loaded.
            if(fireImage != null){
            	int frameW = fireImage.getWidth() / numFrames;
            	int fireH = fireImage.getHeight();
                // This step is driven by comboTimer: the rising height grows by a tenth of the
                // image on each of the first nine frames, and at 10 it switches fireState to the
                // retraction. With an image 100 px tall, frame 3 shows 30 px. A second copy is
                // drawn at the right edge.
                if (fireState == 1 || comboActive)
                {
                	int drawH;
                	if ( ++comboTimer < 10)
            			drawH = comboTimer * (fireH / 10);
            		else{
                        fireState = 2;
                        drawH = fireH;
                    }
                    ImageDrawer.drawFrame(graphics, fireImage, 0, MainCanvas.screenHeight - fireH, comboTimer % numFrames, frameW, drawH);
                    ImageDrawer.drawRotated(graphics, fireImage, (comboTimer % numFrames) * frameW, 0, frameW, drawH, 2, MainCanvas.screenWidth - frameW, MainCanvas.screenHeight - fireH);
                }
                // The retraction runs comboTimer from 10 to 18 and then clears fireActive and
                // fireState. Within the shown code only the constructor sets fireActive again, so
                // a later combo shows only the rising part.
                if (fireState == 2 && fireActive){
                    if (comboTimer < 10)
                        comboTimer = 10;
                    if (++comboTimer > 18){
                        fireActive = false;
                        fireState = 0;
                    }
                    int step = comboTimer % 10;
                    int fireTop = MainCanvas.screenHeight - fireH;
                    int clipY = fireTop + fireH / (10 - step);

                    drawFireRetraction(graphics, frameW, fireH, step, clipY);
                }
                // At these counts the spark bursts restart, once when the count is reached. Each
                // later threshold adds another lane with a 3-frame further delay.
                boolean sparkStart = powerCharge != lastPowerCharge;
                // The last charge is kept so that each threshold starts its burst only on the
                // frame the charge changes.
                lastPowerCharge = powerCharge;
                if (sparkStart && powerCharge == 1){
                    clearBonusLanes();
                    animTab[0] = 0;
                }
                if (sparkStart && powerCharge == 5){
                    clearBonusLanes();
                    animTab[0] = 0;
                    animTab[1] = -3;
                }
                if (sparkStart && powerCharge == 9)
                {
                    clearBonusLanes();
                    animTab[0] = 0;
                    animTab[1] = -3;
                    animTab[2] = -6;
                }
                if (sparkStart && powerCharge == 14)
                {
                    clearBonusLanes();
                    animTab[0] = 0;
                    animTab[1] = -3;
                    animTab[2] = -6;
                    animTab[3] = -9;
                }
                if (sparkStart && powerCharge == 19)
                {
                    clearBonusLanes();
                    animTab[0] = 0;
                    animTab[1] = -3;
                    animTab[2] = -6;
                    animTab[3] = -9;
                    animTab[4] = -12;
                }
                if (sparkStart && powerCharge == 24)
                {
                    clearBonusLanes();
                    animTab[0] = 0;
                    animTab[1] = -3;
                    animTab[2] = -6;
                    animTab[3] = -9;
                    animTab[4] = -12;
                    animTab[4] = -15;
                }
                if (sparkStart && powerCharge == 27)
                {
                    clearBonusLanes();
                    animTab[0] = -15;
                    animTab[1] = -12;
                    animTab[2] = -9;
                    animTab[3] = -6;
                    animTab[4] = -3;
                    animTab[4] = 0;
                }
                // The two columns of sparks are laid out from these values: lane i moves 17 px
                // further out and 30 px further down, and the right column is offset by 106.
                sparkX = 30;
                sparkY = 80;
                sparkGap = 106;
                sparkStepX = 17;
                sparkStepY = 30;
                sparkTicks += 1L;
                for (int i = 0; i < 5; i++)
                {
                    // A lane draws only while its frame is between 1 and 6, and the frame advances
                    // every second tick. A lane set to -3 therefore first shows about 8 frames
                    // later, and 99 keeps it hidden.
                    if (animTab[i] >= 1 && animTab[i] <= 6)
                    {
                        ImageDrawer.drawFrame(graphics, hitImage, sparkX - i * sparkStepX, sparkY + i * sparkStepY, animTab[i], hitImage.getWidth() / 7, hitImage.getHeight());
                        ImageDrawer.drawFrame(graphics, hitImage, sparkX + sparkGap + i * sparkStepX, sparkY + i * sparkStepY, animTab[i], hitImage.getWidth() / 7, hitImage.getHeight());
                    }
                    if (sparkTicks % 2L == 0L)
                        animTab[i]++;
                }
                // The number image has 11 glyphs across, and the level and experience values are
                // drawn in it beside the info image.
                ImageDrawer.drawCentered(graphics, infoImage, 2, 45, 0);
                ImageDrawer.drawDigits(graphics, numberImage, new StringBuffer().append(PeopleScreen.level).append("").toString(), 2 + infoImage.getWidth() + 2, 45, numberImage.getWidth() / 11, 2);//等级
                ImageDrawer.drawDigits(graphics, numberImage, new StringBuffer().append(PeopleScreen.experience).append("").toString(), 2 + infoImage.getWidth() + 2, 45 + infoImage.getHeight() / 2, numberImage.getWidth() / 11, 2);//经验
            }
            // The later calls draw on top, so the notes cover the lane lights and the progress
            // overlays cover everything.
            drawLaneHolds(graphics);
            drawHud(graphics);
            drawNotes(graphics); //绘制音符
            drawProgress(graphics);
            return;
        }

        case 2:
        {
            graphics.setColor(0xffffff);
            graphics.drawString("\u6E38\u620F\u5931\u8D25", MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
            break;
        }
        default:
            break;
    }
}

//火焰收起动画：左右两侧按裁剪区域绘制
private void drawFireRetraction(Graphics graphics, int frameW, int fireH, int step, int clipY)
{
    // The left strip is clipped to one frame wide, and the whole image is shifted so that frame
    // step modulo numFrames falls inside it. The clip starts lower as step grows, which makes the
    // fire shrink toward the bottom.
    graphics.setClip(0, clipY, frameW, fireH);
    graphics.drawImage(fireImage, -(step % numFrames) * frameW, MainCanvas.screenHeight - fireH, 0);
    graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    // The right strip is drawn the same way with transform value 2, and the clip is reset after
    // each side so later drawing is not cut.
    graphics.setClip(MainCanvas.screenWidth - frameW, clipY, frameW, fireH);
    ImageDrawer.drawCentered(graphics, fireImage, MainCanvas.screenWidth - frameW - (step % numFrames) * frameW, MainCanvas.screenHeight - fireH, 2);
    graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
}

/**
 * Draws the top dots (not on device type 3), the health bar and its pointer, the low-health
 * warning and the right-aligned score.
 */
private void drawHud(Graphics graphics)
{
    if(MainCanvas.deviceType != 3){
    	if(MainCanvas.frameCount % 10 == 0){
    	  for(int k=0; k<pointStates.length; k++)
    	  	  pointStates[k] = Math.abs(random.nextInt() % 4);
    	}
    	for(int k=0; k<pointStates.length; k++)
    	  ImageDrawer.drawFrame(graphics, pointImage, k * 20, 30, pointStates[k],
    	  pointImage.getWidth() / 4, pointImage.getHeight());
    }

    int deadH = deadImage.getHeight();
    int deadW = deadImage.getWidth();
    graphics.drawImage(deadImage, 7, 6, 0);

    int lineH = lineImage.getHeight();
    int lineW = lineImage.getWidth() - 10;
    int lineX = deadW + 7 + 3;
    int lineY = 6 + (deadH - lineH) / 2;
    graphics.drawImage(lineImage, lineX, lineY, 0);
    // The pointer moves by the bar width in tenths of a pixel per health point. With a usable
    // width of 90, hundreds is 0 and tenths is 9, so health 50 places the pointer 45 px along the
    // bar.
    int hundreds = lineW / 100;
    int tenths = lineW * 10 / 100 % 10;
    int indexX = lineX + health * (hundreds * 10 + tenths) / 10;
    int indexY = 6 + (deadH - lineIndexImage.getHeight()) / 2;
    // The pointer alternates between its two frames: frame 1 when frameCount modulo 10 is 6 to 9,
    // and frame 0 otherwise.
    int frame = MainCanvas.frameCount % 10 > 5 ? 1 : 0;
    ImageDrawer.drawFrame(graphics, lineIndexImage, indexX + frame - lineIndexImage.getWidth() / 4, indexY, frame, lineIndexImage.getWidth() / 2, lineIndexImage.getHeight());

    //生命值低时红框闪烁
    if(health <= 30){
    	graphics.setColor(0xff0000);
    	if(MainCanvas.frameCount % 10 < 5)
    		graphics.drawRect(0, 0, MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 1);
    	if(MainCanvas.frameCount % 6 > 2)
    		TextRenderer.drawShadowedText(graphics, "\u5371\u9669", 9, deadH + 6 + 2, 78716, 0xffffff);
    }
    int digitW = numberImage.getWidth() / 11;
    if(showScore){
      int scoreY = deadH + 7 - 2;
      // The score is right-aligned: each digit takes its glyph width plus 2 px, so a four-digit
      // score starts four such steps from the right edge.
      int scoreX = MainCanvas.screenWidth - new StringBuffer().append(score).append("").toString().length() * (digitW + 2);
      ImageDrawer.drawDigits(graphics, numberImage, new StringBuffer().append(score).append("").toString(), scoreX, scoreY, digitW, 2);
    }
}

/**
 * Draws the skill counter, the song progress marker, the power gauge, the scrolling tip and the
 * key labels shown during the first 20 seconds.
 */
private void drawProgress(Graphics graphics)
{
    int digitW = numberImage.getWidth() / 11;

    if(skillNotesLeft != 0){
        int halfW = new StringBuffer().append("").append(skillNotesLeft).toString().length() * (digitW + 2) / 2;
        ImageDrawer.drawDigits(graphics, numberImage, new StringBuffer().append(skillNotesLeft).append("").toString(), bonusX[MainCanvas.layoutIndex] - halfW, bonusY[MainCanvas.layoutIndex] - bonusOffsets[bonusBounce], digitW, 2);
        if (bonusBounce < bonusOffsets.length - 1)
            bonusBounce++;
    }
    //画进度栏
    int schedW = scheduleImage1.getWidth();
    // The marker starts at the bottom of the bar and rises by the elapsed share of the song's
    // length from SongSelectScreen.timeTable. A length of 0 is treated as 1 to avoid dividing by
    // zero. With 100 px of travel, the marker is 50 px up when seconds reach half the table value.
    int travel = scheduleImage1.getHeight() - scheduleImage2.getHeight();
    int schedX = schedulePositionsXY[MainCanvas.layoutIndex][0];
    int schedY = schedulePositionsXY[MainCanvas.layoutIndex][1];
    graphics.drawImage(scheduleImage1, schedX, schedY, 0);
    int songLength;
    if ((songLength = SongSelectScreen.timeTable[songIndex]) == 0)
        songLength = 1;
    int markX = schedX + (schedW - scheduleImage2.getWidth()) / 2;
    int markY = schedY + travel - seconds * travel / songLength;
    graphics.drawImage(scheduleImage2, markX, markY, 0);

    int powW = powImage.getWidth() / 4;
    int powH = powImage.getHeight();
    // Every 5 counts of powerCharge reveal another step of the gauge. At 12, powIndex is 3 and the
    // clip starts 42 px down.
    powIndex = 5 - powerCharge / 5 % 6;
    // powFrame is 1 below a charge of 30 and 2 at 30. The overlay draws that frame of the gauge
    // image over the base frame 0.
    powFrame = 1 + powerCharge / 30;
    ImageDrawer.drawFrame(graphics, powImage, powXY[MainCanvas.layoutIndex][0], powXY[MainCanvas.layoutIndex][1], 0, powW, powH);
    if (powerCharge > 5){
        graphics.setClip(powXY[MainCanvas.layoutIndex][0], powXY[MainCanvas.layoutIndex][1] + powOffsets[powIndex], powW, powH);
        graphics.drawImage(powImage, powXY[MainCanvas.layoutIndex][0] - powFrame * powW, powXY[MainCanvas.layoutIndex][1], 0);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
    // The tip appears only while PeopleScreen.unlocked[0] is 0, and which of the two texts it
    // shows depends on whether selectedIndex is below 3.
    if (PeopleScreen.unlocked[0] == 0){
        int tip;
        if (PeopleScreen.selectedIndex < 3)
            tip = 0;
        else
            tip = 1;
        if (MainCanvas.deviceType == 3){
            graphics.setColor(0xfff002);
            graphics.drawString(tipTexts[tip], tipX, tipY, 0);
        } else{
            TextRenderer.drawShadowedText(graphics, tipTexts[tip], tipX, tipY, 0, 0xfff002);
        }
    }
    // The labels blink in the first 20 seconds. frameCount >= lane brings in one more label per
    // frame at the start, and three-lane modes skip lanes 1 and 3.
    if (seconds < 20 && MainCanvas.frameCount % 10 > 3){
        for (int lane = 0; lane < laneKeys.length && MainCanvas.frameCount >= lane; lane++)
        {
            if ((mode != 2 && mode != 3) || (lane != 1 && lane != 3))
            {
                int keyW = numberImage2.getWidth() / 10;
                int keyH = numberImage2.getHeight();
                int keyX = laneHitX[MainCanvas.layoutIndex][0] + lane * laneSpacing[MainCanvas.layoutIndex];
                int keyY = MainCanvas.screenHeight - keyH;
                ImageDrawer.drawFrame(graphics, numberImage2, keyX, keyY, laneKeys[lane], keyW, keyH);
            }
        }
    }
}

private int[] animTab;
/**
 * 99 lies outside the drawn frame range 1 to 6, so every spark lane stays hidden until a threshold
 * gives it a new start value.
 */
private void clearBonusLanes()
{
    for (int i = 0; i < 5; i++)
        animTab[i] = 99;
}

private long sparkTicks;
private int sparkX;
private int sparkY;
private int sparkStepX;
private int sparkStepY;
private int sparkGap;


/**
 * For each lane that is down, draws that lane's slice of the light strip above its key and then
 * the pressed-key frame.
 */
private void drawLaneHolds(Graphics graphics){//轨道按下时的光条特效
    int keyY = 275;
    int keyX = 14;

    if (MainCanvas.screenHeight == 220)
    {
        keyY = 193;
        keyX = 12;
    }
    if (MainCanvas.screenHeight == 208)
    {
        keyY = 181;
        keyX = 12;
    }
    if (MainCanvas.screenHeight == 205)
    {
        keyY = 178;
        keyX = 12;
    }
    for (int k = 0; k < 5; k++)
        if (laneDown[k])
        {
            int lightX = laneHitX[MainCanvas.layoutIndex + middleColumnOffset][k];
            graphics.setClip(laneHitX[MainCanvas.layoutIndex + middleColumnOffset][k], laneHitY[MainCanvas.layoutIndex + middleColumnOffset] - bLightImage.getHeight(), lightWidths[MainCanvas.layoutIndex][k], bLightImage.getHeight());
            // Lanes 0 to 2 shift the strip left by the widths of the lanes before them, so their
            // own slice lands in the clip. In layout 0, lane 2 draws at 106 - 69 - 39 = -2.
            for (int j = 0; j < k; j++)
                lightX -= lightWidths[MainCanvas.layoutIndex][j];

            // Lanes 3 and 4 draw a mirrored slice taken from the source: lane 4 from x 0 and lane
            // 3 from the width of lane 0.
            if (k > 2){
                int offsetX = k == 4 ? 0 : lightWidths[MainCanvas.layoutIndex][0];
                ImageDrawer.drawRotated(graphics, bLightImage, offsetX, 0, lightWidths[MainCanvas.layoutIndex][k], bLightImage.getHeight(), 2, laneHitX[MainCanvas.layoutIndex + middleColumnOffset][k], laneHitY[MainCanvas.layoutIndex + middleColumnOffset] - bLightImage.getHeight());
            }
            else{
                graphics.drawImage(bLightImage, lightX, laneHitY[MainCanvas.layoutIndex + middleColumnOffset], Graphics.LEFT | Graphics.BOTTOM);
            }
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            int shift = MainCanvas.screenWidth == 208 ? 3 : 0;
            int downX = keyX + laneSpacing[MainCanvas.layoutIndex] * k + shift;
            ImageDrawer.drawFrame(graphics, keyDownImage, downX, keyY, k, keyDownImage.getWidth() / 5, keyDownImage.getHeight());
        }
}

/**
 * Turns each key id n from 0 to 9 into the mask 1 << n, so key 4 becomes 0x10. Any other id leaves
 * the code at 0. Every lane starts as held (released).
 */
private void initLaneKeys()
{
    for (int i = 0; i < 5; i++)
    {
        switch (laneKeys[i])
        {
            case 0:
                laneKeyCodes[i] = 0x0001;
                break;

            case 1:
                laneKeyCodes[i] = 0x0002;
                break;

            case 2:
                laneKeyCodes[i] = 0x0004;
                break;

            case 3:
                laneKeyCodes[i] = 0x0008;
                break;

            case 4:
                laneKeyCodes[i] = 0x0010;
                break;

            case 5:
                laneKeyCodes[i] = 0x0020;
                break;

            case 6:
                laneKeyCodes[i] = 0x0040;
                break;

            case 7:
                laneKeyCodes[i] = 0x0080;
                break;

            case 8:
                laneKeyCodes[i] = 0x0100;
                break;

            case 9:
                laneKeyCodes[i] = 0x0200;
                break;

            default:
                break;
        }
        laneKeyIds[i] = laneKeys[i];
        laneHeld[i] = true;
    }
}

/**
 * Resets the result statics, replaces the audio world with this song's MIDI file, and builds the
 * note arrays from the chart. The chart has a header, a little-endian note count minus 5, 30
 * skipped bytes, and then 6-byte records: a little-endian time, a lane byte and one byte kept in
 * deadLanes.
 */
private void loadSong()
{
    streak = 0;
    maxCombo = 0;
    perfectCount = 0;
    goodCount = 0;
    failCount = 0;
    score = 0;
    if(MainCanvas.world != null){
         // The old world is closed before the new one is created.
         MainCanvas.world.close();
         MainCanvas.world.player = null;
         MainCanvas.world = null;
     }
     MainCanvas.world = new GameWorld((new StringBuffer().append(MainCanvas.midDir).append(songFiles[songIndex]).append(".mid").toString()), "audio/midi", 1);
     MainCanvas.world.play();
     byte vosBuf[] = readVosData((new StringBuffer()).append("/").append(songFiles[songIndex]).append(".vos").toString());
     int pos = 0;
     pos++;//1
     pos++;//2
     pos++;//3
     pos++;//4

     // This header value is replaced right away by the song's speed entry, so the beat rate
     // follows the table.
     bpm = vosBuf[3] & 0xff | vosBuf[2] << 8 & 0xff00 | vosBuf[1] << 16 & 0xff0000 | vosBuf[0] << 24 & 0xff000000;
     bpm = Integer.parseInt(songSpeeds[songIndex]);

      pos = pos + 4;
      totalNotes = vosBuf[4] & 0xff | vosBuf[5] << 8 & 0xff00 | vosBuf[6] << 16 & 0xff0000 | vosBuf[7] << 24 & 0xff000000;
      totalNotes -= 5;
      noteTimes = new long[totalNotes];
      noteLanes = new byte[totalNotes];
      deadLanes = new byte[totalNotes];
      int[] position = new int[]{0, 2, 4, 1, 3};

      if(mode == 3 || mode == 1)
      {
         for(int i = 0; i < totalNotes; i++)
         {
             noteTimes[i] = 0x7fffffffffffffffL;
         }
      }

      noteCount = totalNotes;
      judgedCount = 0;
      // The records start at byte 38 (4 + 4 + 30).
      pos = pos + 30;
      for(int i = 0, j = 0; i < totalNotes; i++)
      {
          long beat = vosBuf[pos++] & 0xff;//1
          beat = beat | vosBuf[pos++] << 8 & 0xff00;//2
          beat = beat | vosBuf[pos++] << 16 & 0xff0000;//3
          beat = beat | vosBuf[pos++] << 24 & 0xff000000;//4
          noteTimes[j] = beat;
          // The lane byte is taken modulo 3 or 5 and mapped through position. Three-lane modes
          // therefore use only lanes 0, 2 and 4. Byte 7 gives lane 2 in mode 2 (7 % 3 = 1) and
          // lane 4 in mode 0 (7 % 5 = 2).
          noteLanes[j] = (byte) position[vosBuf[pos++] % (mode == 3 ? 3 : (mode == 2 ? 3 : 5))];
          deadLanes[j] = vosBuf[pos++];
          // In the halving modes each odd-numbered record is written and then overwritten by the
          // next one, and noteCount drops with each.
          if((mode == 3 || mode == 1) && i % 2 == 1)//隔一个音符取一个
          {
              j--;
              noteCount--;
          }
          j++;
      }
      int meter = scrollOffsets * baseSpeed;//下落距离
      beatIndex = 0;
      MainCanvas.world.player.getDuration();
      // MMAPI media time is in microseconds, so dividing by 1000 makes startTime milliseconds, the
      // unit of the note times.
      startTime = MainCanvas.world.player.getMediaTime() / 1000L;
      timeB = startTime + 1L;
      // The beat length in milliseconds: a bpm of 10 gives 6000 ms per beat.
      beatInterval = 60000 / bpm;
      scrollSpeed = meter;
      hitWindow = 200;
      noteJudged = new boolean[totalNotes];
      for(int i = 0; i < totalNotes; i++)
          noteJudged[i] = false;

      firstNote = 0;
      windowSize = 32;
      noteX = new int[windowSize];
      noteY = new int[windowSize];
      noteKinds = new int[windowSize];
      arrowActive = new boolean[windowSize];

      // Lane x positions are nodeLeft plus laneGap times the lane. Layout 0 on a 240-wide screen
      // gives 90, 105, 120, 135 and 150, which are the x values drawNotes uses to tell the lane
      // back from a note's x.
      int laneGap = 11;
      if(MainCanvas.screenWidth == 208)
      	laneGap = 17;
      if(MainCanvas.screenWidth == 240)
      	laneGap = 15;
      if(MainCanvas.screenWidth == 320)
      	laneGap = 33;

      for(int i = 0; i < 5; i++)
      {
      	nodeOffsets[i] = nodeLeft[MainCanvas.layoutIndex] + laneGap * i;
      	nodeStartY[i] = hitLineY;
      	// Setting the frame to 10 keeps every hit animation hidden until the lane's first hit.
      	nodeFrames[i] = 10;
      }
}

/**
 * Reads a 4-byte little-endian length from the entry in vos.pak and then that many bytes. If an
 * IOException occurs, the array is returned as far as it was filled: either the 4 header bytes or
 * a partly read body.
 */
private static byte[] readVosData(String path)
{
     byte data[] = null;
     PakArchive local = new PakArchive((new StringBuffer()).append(MainCanvas.pakDir).append("/vos.pak").toString());
     InputStream stream = local.openStream(path);
     try
     {
         DataInputStream input = new DataInputStream(stream);

         data = new byte[4];
         input.readFully(data);
         data = new byte[data[0] & 0xff | data[1] << 8 & 0xff00 | data[2] << 16 & 0xff0000 | data[3] << 24 & 0xff000000];
         input.readFully(data);
     }
     catch (IOException ex) {}
     finally
     {
         try
         {
             stream.close();
         }
         catch (Exception ex) {}
     }

     return data;
}

private void drawNotes(Graphics graphics)
{
    // While a combo flashes, each lane gets a new random note image (0 to 4) when its timer runs
    // out. The next switch comes after an absolute value below about 100 - 5 * speed + 2 * speed
    // ms; at speed 10 that is at most 69 ms.
    if (nodeImages.length > 1 && comboFlash)
    {
        Random flashRandom = new Random();
        long now = System.currentTimeMillis();

        for (int l = 0; l < nodeFlashTimes.length; l++)
        {
        	if (now >= nodeFlashTimes[l])
            {
                nodeFlashTimes[l] = now + Math.abs(flashRandom.nextInt() % (100 - speed * 5) - (speed << 1));
                nodeFlashFrames[l] = Math.abs(flashRandom.nextInt() % 5);
            }
        }

    }
    int k = 0;
    // Window slots are drawn from last to first, so earlier notes, being closer to the line, end
    // up on top.
    for (int i = windowSize - 1; i >= 0; i--)
    {
        if (arrowActive[i] && noteY[i] > nodeTopLimit[MainCanvas.layoutIndex + middleColumnOffset])
        {
            int offset = 0;
            int l;

            // The lane is found again from the note's x, as set up in loadSong. Layout 1 (gap 11)
            // gives 65, 76, 87, 98 and 109, and layout 2 on a 208-wide screen gives 70, 87, 104,
            // 121 and 138.
            switch (noteX[i])
            {
                case 65:
                case 70:
                case 90:
                    l = Percent.percent(laneHitBoxes[MainCanvas.layoutIndex + middleColumnOffset][0][0], laneHitBoxes[MainCanvas.layoutIndex + middleColumnOffset][0][1], laneHitBoxes[MainCanvas.layoutIndex + middleColumnOffset][0][2],laneHitBoxes[MainCanvas.layoutIndex + middleColumnOffset][0][3]);
                    // The sideways offset grows as the note falls: its drop below nodeTopLimit
                    // times 100, divided by the Percent.percent value for that lane.
                    offset = (noteY[i] - nodeTopLimit[MainCanvas.layoutIndex + middleColumnOffset]) * 100 / l;
                    k = 0;
                    break;

                case 76:
                case 105:
                    l = Percent.percent(laneHitBoxes[MainCanvas.layoutIndex + middleColumnOffset][1][0], laneHitBoxes[MainCanvas.layoutIndex + middleColumnOffset][1][1], laneHitBoxes[MainCanvas.layoutIndex + middleColumnOffset][1][2],laneHitBoxes[MainCanvas.layoutIndex + middleColumnOffset][1][3]);
                    offset = (noteY[i] - nodeTopLimit[MainCanvas.layoutIndex + middleColumnOffset]) * 100 / l;
                    k = 1;
                    break;

                case 98:
                case 121:
                case 135:
                    l = Percent.percent(laneHitBoxes[MainCanvas.layoutIndex + middleColumnOffset][3][0], laneHitBoxes[MainCanvas.layoutIndex + middleColumnOffset][3][1], laneHitBoxes[MainCanvas.layoutIndex + middleColumnOffset][3][2],laneHitBoxes[MainCanvas.layoutIndex + middleColumnOffset][3][3]);
                    offset = (noteY[i] - nodeTopLimit[MainCanvas.layoutIndex + middleColumnOffset]) * 100 / l;
                    k = 3;
                    break;

                case 104:
                case 120:
                    offset = 0;
                    k = 2;
                    break;

                case 109:
                case 138:
                case 150:
                    l = Percent.percent(laneHitBoxes[MainCanvas.layoutIndex + middleColumnOffset][4][0], laneHitBoxes[MainCanvas.layoutIndex + middleColumnOffset][4][1], laneHitBoxes[MainCanvas.layoutIndex + middleColumnOffset][4][2],laneHitBoxes[MainCanvas.layoutIndex + middleColumnOffset][4][3]);
                    offset = (noteY[i] - nodeTopLimit[MainCanvas.layoutIndex + middleColumnOffset]) * 100 / l;
                    k = 4;
                    break;

                default:
                    break;
            }
            // x 87 is lane 2 in layout 1 but lane 1 in the 208-wide layout, so the screen width
            // decides which it is.
            if (noteX[i] == 87)
                if (MainCanvas.screenWidth == 208)
                {
                    l = Percent.percent(laneHitBoxes[MainCanvas.layoutIndex + middleColumnOffset][1][0], laneHitBoxes[MainCanvas.layoutIndex + middleColumnOffset][1][1], laneHitBoxes[MainCanvas.layoutIndex + middleColumnOffset][1][2],laneHitBoxes[MainCanvas.layoutIndex + middleColumnOffset][1][3]);
                    offset = (noteY[i] - nodeTopLimit[MainCanvas.layoutIndex + middleColumnOffset]) * 100 / l;
                    k = 1;
                } else
                {
                    offset = 0;
                    k = 2;
                }
            int frame = 0;
            // This picks the largest sprite frame whose judgeRanges threshold the note has
            // reached, so the sprite changes frame as it nears the line.
            for (int i1 = judgeRanges[0].length - 1; i1 >= 0; i1--)
            {
                if (noteY[i] < judgeRanges[MainCanvas.layoutIndex + middleColumnOffset][i1])
                    continue;
                frame = i1;
                break;
            }

            // With a single note image, every lane uses it.
            if (nodeImages.length == 1)
                k = 0;
            int x = 0 + noteX[i] + offset - nodeImages[0].getWidth() / 2;
            // Each sprite frame is one sixth of the note image's height.
            ImageDrawer.drawFrame(graphics, nodeImages[comboFlash ? nodeFlashFrames[k] : k], x, 0 + noteY[i], frame, nodeImages[0].getWidth(), nodeImages[0].getHeight() / 6);
        }
    }

    int hitW = hitImage.getWidth() / hitFrames[hitStyle];
    int hitY = 294;
    int hitX = 14;
    if (MainCanvas.screenHeight == 220){
       hitX = 10;
       hitY = 205;
    }
    if (MainCanvas.screenHeight == 208){
       hitX = 10;
       hitY = 193;
    }
    if (MainCanvas.screenHeight == 205){
       hitX = 10;
       hitY = 190;
    }
    for (int j1 = 4; j1 >= 0; j1--)
    {
    	// The lane counter advances every frame, and the hit animation draws while it is within
    	// the frame sequence for hitStyle, which is five frames for style 1.
    	if (++nodeFrames[j1] < laneNoteOffsets[hitStyle].length)
            ImageDrawer.drawFrame(graphics, hitImage, hitX + j1 * laneSpacing[MainCanvas.layoutIndex] + (laneSpacing[MainCanvas.layoutIndex] - hitW) / 2, hitY - hitImage.getHeight(), laneNoteOffsets[hitStyle][nodeFrames[j1]], hitImage.getWidth() / hitFrames[hitStyle], hitImage.getHeight());
    }

    // The judgement label draws for 12 frames and rises 1 px each frame. hitOffsets shows frame 0
    // for the first two and frame 1 after that.
    if (judgeIndex < hitOffsets.length){
        int effectW = effectImages[judgement].getWidth();
        int effectH = effectImages[judgement].getHeight() / 2;
        int frame = hitOffsets[judgeIndex];
        judgeIndex++;
        ImageDrawer.drawFrame(graphics, effectImages[judgement], judgeNumLabelX[MainCanvas.layoutIndex][judgement], baseY + judgeNumLabelY[MainCanvas.layoutIndex][judgement] - judgeIndex, frame, effectW, effectH);
    }

    // The streak is shown once it passes 1, centered, and it rises with the judgement label.
    if (streak > 1)
    {
        int digitW = numberImage2.getWidth() / 10;
        ImageDrawer.drawDigits(graphics, numberImage2, (new StringBuffer()).append(streak).append("").toString(), (MainCanvas.screenWidth - (new StringBuffer()).append(streak).append("").toString().length() * digitW) / 2, baseY + 40 - judgeIndex, digitW, 0);
    }
}

/**
 * Two terminal identifiers select a separate play archive, and one of them also leaves fireImage
 * null, which turns off the fire, spark and info drawing. loaded is set only at the end, so render
 * waits until every image is present.
 */
private static void loadImages()
{
    String path = "/play.pak";
    if (XMIDlet.terminal.equals("D608") || XMIDlet.terminal.equals("S700"))
	    path = "/play_D608.pak";
    pakArchive = new PakArchive((new StringBuffer()).append(MainCanvas.pakDir).append(path).toString());
    keyDownImage = pakArchive.loadImage("/keyDown.png");
    numberImage = pakArchive.loadImage("/num.png");//数值白色
    numberImage2 = pakArchive.loadImage("/num1.png");//数值紫色
    for (int i = 0; i < 3; i++)
    	effectImages[i] = pakArchive.loadImage((new StringBuffer()).append("/effect").append(i).append(".png").toString());

    infoImage = pakArchive.loadImage("/info.png");

    if (!XMIDlet.terminal.equals("D608"))
    	fireImage = pakArchive.loadImage("/fire.png");

    bgImage = pakArchive.loadImage("/bg.png");//背景
    hitImage = pakArchive.loadImage((new StringBuffer()).append("/hit").append(hitStyle).append(".png").toString());

    for (int i = 0; i < nodeImages.length; i++)
    	nodeImages[i] = pakArchive.loadImage((new StringBuffer()).append("/node").append(i).append(".png").toString());

    // One sprite frame's height. update uses it to let a note stay visible for half a frame past
    // the hit line.
    nodeScale = nodeImages[0].getHeight() / 6;

    bLightImage = pakArchive.loadImage("/light.png");//对应轨道下方的闪烁条
    if(MainCanvas.deviceType != 3)
    	pointImage = pakArchive.loadImage("/point.png");
    powImage = pakArchive.loadImage("/pow.png");
    lineImage = pakArchive.loadImage("/line.png");//左上的生命条
    lineIndexImage = pakArchive.loadImage("/lineIndex.png");//左上生命条的指针
    deadImage = pakArchive.loadImage("/dead.png");
    scheduleImage1 = pakArchive.loadImage("/schedule1.png");
    scheduleImage2 = pakArchive.loadImage("/schedule2.png");
    // Only the images are kept; the archive is dropped once loading is done.
    pakArchive = null;
    System.gc();
    loaded = true;
}

private void releaseImages()
{
    // Clearing loaded first makes render stop before any image field becomes null.
    loaded = false;
    pakArchive = null;
    effectImages = null;
    hitImage = null;
    nodeImages = null;
    keyDownImage = null;
    numberImage = null;
    numberImage2 = null;
    bgImage = null;
    fireImage = null;
    bgImage = null;
    hitImage = null;
    nodeImages = null;
    bLightImage = null;
    pointImage = null;
    lineImage = null;
    lineIndexImage = null;
    deadImage = null;
    scheduleImage1 = null;
    scheduleImage2 = null;
    powImage = null;
    System.gc();
}

/**
 * Sends a MIDI control change (status 0xB0 plus the channel) for controller 7, channel volume,
 * with the given value. Nothing is sent when the player has no MIDIControl.
 */
private static void sendMidiEvent(int channel, int data)
{
     MIDIControl control = (MIDIControl)MainCanvas.world.player.getControl("MIDIControl");
     if (control != null)
         control.shortMidiEvent(0xb0 | channel, 7, data);
}

}
