import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameEngine extends Canvas implements Runnable {
    private static int frameInterval = 60;
    private static boolean suspended;
    /**
     * All static draw helpers draw through this one Graphics, so it must be set before any of them
     * runs.
     */
    public static Graphics graphics;
    private static SceneController controller;
    private static Image backgroundImage = null;
    public static Image armImage = null;
    private static Image titleImage = null;
    private static Image menuImage = null;
    private static int[] menuFrames = null;
    private static Image softkeyImage = null;
    private static int[] softkeyFrames = null;
    private static Image cornerImage = null;
    private static int[] cornerFrames = null;
    public static Image labelImage = null;
    public static AnimatedSprite labelSprite = null;
    private static Image arrowImage = null;
    private static int[] arrowFrames = null;
    private static Image numberImage = null;
    private static int[] numberFrames = null;
    public static Image fightWordImage = null;
    public static AnimatedSprite fightWordSprite = null;
    private static Image spiderImage = null;
    private static AnimatedSprite loadingSprite = null;
    private static Image menuBackImage = null;
    private static AnimatedSprite menuSprite = null;
    private static AnimatedSprite menuCursorSprite = null;
    private static Image[] tileImages = null;
    private static int[][] tileFrames = null;
    public static Image skillImage = null;
    public static int[] skillFrames = null;
    private static Image extraImage = null;
    private static int[] extraFrames = null;
    public static Image rectImage = null;
    public static AnimatedSprite rectSprite = null;
    public static Image messageBoxImage = null;
    public static AnimatedSprite messageBoxSprite = null;
    private static Image faceImage = null;
    private static AnimationData faceData = null;
    private static AnimatedSprite[] faceSprites = null;
    public static int viewX = 0;
    public static int viewY = 0;
    static final String[] rewardNames;
    static final Font smallFont;
    private static Font mediumFont;
    private static Font textFont;
    static final int smallFontHeight;
    static final int textFontHeight;
    private static int lineHeight;
    private static int menuIndex;
    static int currentState;
    private static int stateTimer;
    private static int previousState;
    private static int nextState;
    private static int volumeLevel;
    private static boolean musicOn;
    private static boolean soundOn;
    private static int currentTrack;
    private static Player[] players;
    static Image roleHpImage;
    public static Image heartImage;
    public static int[] heartFrames;
    public static Image powerImage;
    public static Image powerEmptyImage;
    public static Image powerFullImage;
    static Image overlayImage;
    public static AnimatedSprite effectSprite;
    static boolean loading;
    public static int cameraX;
    public static int cameraY;
    public static int worldWidth;
    public static int worldHeight;
    public static int viewColumns;
    public static int viewRows;
    public static int startColumn;
    public static int startRow;
    public static int layerCount;
    private static String currentText;
    private static int textIndex;
    private static String[] helpLines;
    /**
     * Pixel offset added to every help line; positive values move the text down. It is reset to 0
     * when help closes.
     */
    private int helpScroll = 0;
    private static int helpReturnMode;
    private static String[] aboutLines;
    private static int bannerFrame;
    private static int bannerTop;
    private static int bannerSpeed;
    private static int bannerTargetTop;
    private static boolean bannerMoving;
    /**
     * Scratch frame number shared by the static draw helpers. drawSoftkeys, drawCorners and
     * paintBanner all overwrite it, so its value must not be relied on across those calls.
     */
    private static int frameIndex;
    private static int popupTimer;
    private static String popupText;
    private static int popupType;
    private static boolean popupVisible;
    static int cursorX;
    static int cursorY;
    private static int selection;
    private static boolean confirmed;
    private static int listTop;
    private static int listCount;
    private static int listCursor;
    private static boolean wasPaused;
    private static boolean timerRunning;
    private static int stepSmall;
    private static int stepLarge;
    private static int[] timeUnits;
    private static int playTime;
    private static int playSeconds;
    private static String timeText;
    private static int drawX;
    private static int drawY;
    private static int tempValue;
    private static int clipHeight;
    private static int cornerOffset;
    private static int tempIndex;
    public static int[] attributes;
    private static int[] baseStats;
    private static int[] bonusStats;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int[] columnOffsets;
    private static int[] rowHeights;
    private static int[] animationDelays;
    private static int[] animationTimers;
    static final int[] emptySlots;
    private static int[] selectedItems;
    private static int[] itemCounts;
    private static int[] itemIds;
    private static int[] shopItemIds;
    private static int directionUp;
    private static int directionDown;
    private static int directionLeft;
    private static int directionRight;
    private static int scrollX;
    private static int scrollY;
    static int selectedIndex;
    private static int selectedOffset;
    static int taskState;
    static boolean taskDone;
    static int taskValue;
    static int taskTarget;
    private static byte[] questFlags;
    private static byte[] questProgress;
    private static byte[] weaponIds;
    private static byte[] armorIds;
    private static byte[] accessoryIds;
    private static int[] posX;
    private static int[] posY;
    private static int[] targetX;
    private static int[] targetY;
    private static int activeSlot;
    private static int[] slotValues;
    private static int[] slotMax;
    private static int[] slotTimers;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static String titleText;
    private static String infoText;
    private static String hintText;
    private static String[] optionTexts;
    private static int[] optionValues;
    private static int optionIndex;
    private static String[][] descriptionTexts;
    private static int[] equipSlots;
    private static int equipIndex;
    private static int equipSelected;
    private static int equipScroll;
    private static int[] equipCursor;
    private static int equipPage;
    private static String[] itemAttributeLabels;
    private static boolean shopOpen;
    private static int shopIndex;
    private static int shopScroll;
    private static int shopCount;
    private static String[] shopLines;
    private static int buyCount;
    private static int buyPrice;
    private static int sellCount;
    private static int sellPrice;
    private static int tradeTotal;
    private static int skillIndex;
    private static boolean skillActive;
    private static int skillTimer;
    private static int skillSelected;
    private static int skillCooldown;
    private static int[] skillIconFrames;
    private static byte[] mapData;
    private static char inputChar;
    private static int tileX;
    private static int tileY;
    private static int tileWidth;
    private static int tileHeight;
    private static int mapColumns;
    private static int mapRows;
    private static String[] dialogLines;
    private static Image portraitImage;
    private static int portraitIndex;
    private static Image moreGamesImage;
    private static String moreGamesUrl;
    private static boolean urlOpened;
    private static boolean exitRequested;
    private static String[] noticeLines;
    private static Image noticeImage;
    private static int noticeIndex;
    public static long lastTime;
    /**
     * Frame counter read by the corner pulse and the banner. paintBanner sets up when it is 1 and
     * holds it at 2 while the banner moves.
     */
    static int tick;
    private static String[] currentTips;
    private static String[] loadingTips;
    private static int tipIndex;
    public static boolean transitioning;
    private int paintCount = 0;
    private static int frameCount;
    public static int fpsValue;
    private static int sleepTime;
    private static long startTime;
    private static long[] timestamps;
    private static int[] timerValues;
    private static int scriptLine;
    private static int scriptIndex;
    private static int scriptState;
    private static int scriptWait;
    private static int scriptCount;
    private static byte[] scriptData;
    private static String[][] scriptTexts;
    private static int variableCount;
    private static String[] variableNames;
    private static int[] variableValues;
    public static int scriptResult;
    private static String scriptCommand;
    private static String scriptArgs;
    private static String scriptBuffer;
    private static String[] compareOperators;
    private static GameWorld savedWorld;
    static boolean worldLoaded;
    static int worldIndex;
    static GameWorld world;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTime;
    private static int shakePower;
    public static boolean shaking;
    private static int fadeAlpha;
    private static int fadeStep;
    private static int fadeColor;
    private static int fadeTarget;
    private static int fadeMode;
    private static int fadeTimer;
    private static int flashTimer;
    private static int flashColor;
    private static int flashCount;
    private static int flashStep;
    private static int effectTimer;
    private static boolean effectPlaying;
    private static boolean effectLoop;
    private static int effectFrame;
    private static boolean vibrateEnabled;
    private static boolean vibrating;
    private static String[] menuItems;
    private static int menuCursor;
    private static int menuTop;
    private static boolean firstRun;
    private static RecordStore recordStore;
    private static long saveTime;
    private static int[] recordIds;
    private static int[] recordSizes;
    public static boolean[] recordExists;
    private static byte[] saveBuffer;
    private static int savePosition;
    private static byte[] settingBytes;
    private static byte[] chargeData;
    private static String[] chargeTexts;
    private static String[] chargeCodes;
    private static byte chargeCount;
    private static byte[] productData;
    private static String[] productNames;
    private static String[] productCodes;
    private static byte productCount;
    private static int productIndex;
    private static String productText;
    private static int inputX;
    private static int inputY;
    private static int inputState;

    static {
        String[] confirmLabels = {"\u662f", "\u5426"};
        String[] pauseMenuLabels = {"\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u9009\u9879", "\u6e38\u620f\u5e2e\u52a9",
                "\u8fd4\u56de\u83dc\u5355"};
        String[] settingLabels = {"\u80cc\u666f\u97f3\u4e50", "\u97f3\u6548", "\u97f3\u91cf"};
        String[] switchLabels = {"\u5f00", "\u5173"};
        rewardNames = new String[]{"\u7ecf\u9a8c", "\u91d1\u5e01", "\u6b66\u5668", "\u9632\u5177", "\u751f\u547d\u4e4b\u5fc3"};
        // Small and text fonts use the same system, plain, small spec (size constant 8). The
        // medium font uses size 0, the medium size.
        smallFont = Font.getFont(0, 0, 8);
        mediumFont = Font.getFont(0, 0, 0);
        textFont = Font.getFont(0, 0, 8);
        smallFontHeight = smallFont.getHeight();
        mediumFont.getHeight();
        // Line pitch is the text font height plus 3 pixels of spacing.
        lineHeight = (textFontHeight = textFont.getHeight()) + 3;
        menuIndex = 0;
        currentState = 0;
        stateTimer = 0;
        previousState = 0;
        nextState = 0;
        volumeLevel = 5;
        musicOn = false;
        soundOn = true;
        players = null;
        roleHpImage = null;
        heartImage = null;
        heartFrames = null;
        powerImage = null;
        powerEmptyImage = null;
        powerFullImage = null;
        overlayImage = null;
        effectSprite = null;
        loading = false;
        currentText = null;
        textIndex = 0;
        helpLines = null;
        helpReturnMode = 0;
        aboutLines = null;
        bannerFrame = 0;
        bannerTop = 0;
        bannerSpeed = 0;
        bannerTargetTop = 0;
        bannerMoving = false;
        frameIndex = 0;
        popupTimer = 0;
        popupText = null;
        popupType = 0;
        popupVisible = false;
        cursorX = 0;
        cursorY = 0;
        selection = 0;
        confirmed = false;
        listTop = 0;
        listCount = 0;
        listCursor = 0;
        timerRunning = false;
        stepSmall = 1;
        stepLarge = 2;
        // 时、分、秒对应的毫秒数
        timeUnits = new int[]{3600000, 60000, 1000};
        playTime = 0;
        attributes = null;
        baseStats = new int[4];
        bonusStats = new int[4];
        columnOffsets = new int[]{23, 47, 70, 93, 116};
        rowHeights = new int[]{14, 19};
        animationDelays = new int[]{5, 4, 5, 4, 6, 4, 5, 4};
        animationTimers = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        emptySlots = new int[]{-1, -1, -1, -1};
        selectedItems = new int[]{-1, -1, -1, -1, -1};
        itemCounts = new int[5];
        itemIds = new int[]{67, 0, 68, 69, 70};
        shopItemIds = new int[]{19, 20, 22, 23, 24, 25, 26, 31};
        int[] blinkFrames = {44, 45, 44, 45};
        directionUp = 1;
        directionDown = 2;
        directionLeft = 3;
        directionRight = 4;
        scrollX = 0;
        scrollY = 0;
        selectedIndex = -1;
        selectedOffset = 0;
        taskState = 0;
        taskDone = false;
        taskValue = 0;
        taskTarget = 0;
        questFlags = new byte[40];
        questProgress = new byte[40];
        weaponIds = new byte[]{6, 7, 8};
        armorIds = new byte[]{9, 10, 11, 12, 13, 14, 18, 19, 20};
        accessoryIds = new byte[]{24, 25, 26};
        posX = new int[2];
        posY = new int[2];
        targetX = new int[2];
        targetY = new int[2];
        activeSlot = 0;
        slotValues = new int[2];
        slotMax = new int[2];
        slotTimers = new int[2];
        dialogX = 0;
        dialogY = 0;
        dialogWidth = 0;
        dialogHeight = 0;
        titleText = null;
        infoText = null;
        hintText = null;
        optionTexts = new String[2];
        optionValues = new int[3];
        optionIndex = 0;
        descriptionTexts = new String[3][2];
        equipSlots = new int[]{-1, -1, -1, -1};
        equipIndex = 0;
        equipSelected = -1;
        equipScroll = 0;
        equipCursor = new int[2];
        equipPage = 0;
        itemAttributeLabels = new String[]{"\u7b49\u7ea7\u8981\u6c42:", "\u589e\u52a0\u751f\u547d:", "\u589e\u52a0\u7075\u529b:",
                "\u589e\u52a0\u653b\u51fb:", "\u589e\u52a0\u9632\u5fa1:", "\u589e\u52a0\u901f\u5ea6:", "\u4ef7\u683c:"};
        shopOpen = false;
        shopIndex = 0;
        shopScroll = 0;
        shopCount = 0;
        shopLines = null;
        skillIndex = 0;
        skillActive = false;
        skillTimer = 0;
        skillSelected = -1;
        skillCooldown = 0;
        skillIconFrames = new int[]{59, 57, 58, 56};
        mapData = null;
        portraitImage = null;
        portraitIndex = 0;
        moreGamesImage = null;
        moreGamesUrl = "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel";
        urlOpened = false;
        exitRequested = false;
        noticeLines = null;
        noticeImage = null;
        noticeIndex = 0;
        lastTime = 0L;
        tick = 0;
        loadingTips = new String[]{"BOSS\u6709\u673a\u4f1a\u6389\u6700\u7ec8\u88c5\u5907\uff01",
                "\u63090\u952e\u53ef\u4ee5\u5403\u5730\u56fe\u4e0a\u7684\u4e1c\u897f",
                "\u4f53\u529b\u662f\u53ef\u4ee5\u81ea\u52a8\u56de\u590d\u7684",
                "\u5728\u7edd\u5883\u65f6\u53ef\u4ee5\u8bd5\u7740\u627e\u627e\u6708\u4eae",
                "\u4eba\u7269\u66f4\u6362\u6b66\u5668\u63d0\u9ad8\u653b\u51fb\u8303\u56f4",
                "\u91ce\u5916\u6253\u602a\u8bb0\u5f97\u968f\u65f6\u5b58\u76d8\u54df~",
                "\u9047\u5230\u95ee\u9898\u4efb\u52a1\u63d0\u793a\u662f\u6700\u597d\u7684\u52a9\u624b",
                "\u8840\u5c11\u65f6\u4e0d\u8981\u4e71\u5403\u4e1c\u897f\u54df",
                "\u9002\u5f53\u4f7f\u7528\u6280\u80fd\uff0c\u53ef\u4ee5\u63d0\u9ad8\u6253\u602a\u6548\u7387",
                "\u8dd1\u51fa\u89c6\u91ce\u602a\u7269\u5c31\u4e0d\u4f1a\u8ffd\u4f60\u5566\uff01"};
        tipIndex = 0;
        transitioning = false;
        frameCount = 0;
        fpsValue = 0;
        sleepTime = 0;
        startTime = 0L;
        timestamps = new long[3];
        timerValues = new int[3];
        scriptLine = 0;
        scriptIndex = 0;
        scriptState = 0;
        variableCount = 0;
        // Script variables live in parallel name and value arrays with a fixed capacity of 200
        // entries.
        variableNames = new String[200];
        variableValues = new int[200];
        scriptCommand = null;
        scriptArgs = "";
        scriptBuffer = "";
        // Each two-character operator stays ahead of its one-character prefix, so a first-match
        // search finds ">=" before ">".
        compareOperators = new String[]{">=", ">", "<=", "<", "==", "!="};
        savedWorld = null;
        worldLoaded = false;
        worldIndex = 0;
        world = null;
        shaking = false;
        fadeTimer = 0;
        effectTimer = 0;
        effectPlaying = false;
        effectLoop = false;
        effectFrame = 0;
        vibrateEnabled = false;
        vibrating = false;
        menuCursor = 0;
        menuTop = 0;
        firstRun = true;
        recordStore = null;
        recordIds = new int[2];
        recordSizes = new int[]{7, 7};
        recordExists = new boolean[2];
        saveBuffer = new byte[2000];
        savePosition = 0;
        settingBytes = new byte[3];
        chargeData = null;
        chargeTexts = null;
        chargeCodes = null;
        chargeCount = 6;
        productData = null;
        productNames = null;
        productCodes = null;
        productCount = 9;
        productIndex = 0;
        productText = null;
        inputState = 0;
    }

    public GameEngine() {
        // Full-screen mode gives the canvas the whole display. The drawing code assumes a fixed
        // 240 by 320 area.
        setFullScreenMode(true);
    }

    // 按位绘制左下、右下软键标签
    static void drawSoftkeys(int style, int mask, int x, int y, int width, int height) {
        // Bit 0 draws the left softkey label at the bottom-left corner, bit 1 the right label at
        // the bottom-right. Both sit on the bottom edge by subtracting the frame height, and the
        // right one also subtracts the frame width.
        if ((mask & 1) != 0) {
            frameIndex = 0;
            drawFrame(softkeyImage, x, y + height - softkeyFrames[(frameIndex << 2) + 3], softkeyFrames, frameIndex, 0);
        }
        if ((mask & 2) != 0) {
            frameIndex = 1;
            drawFrame(softkeyImage, x + width - softkeyFrames[(frameIndex << 2) + 2], y + height - softkeyFrames[(frameIndex << 2) + 3], softkeyFrames, frameIndex, 0);
        }
    }

    // 每帧4个值: x, y, 宽, 高
    private static void drawFrame(Image image, int x, int y, int[] frames, int index, int transform) {
        // Frame data holds four ints per frame (x, y, width, height in the sheet), so frame n
        // starts at n << 2. The clip is left set to the frame rectangle on return, so callers must
        // reset it before drawing anything else.
        graphics.setClip(x, y, frames[(index << 2) + 2], frames[(index << 2) + 3]);
        // With no transform the whole sheet is drawn offset so the frame lands at (x, y) and the
        // clip hides the rest. drawRegion is used only when a transform is needed. Anchor 20 is
        // TOP | LEFT.
        if (transform == 0) {
            graphics.drawImage(image, x - frames[index << 2], y - frames[(index << 2) + 1], 20);
            return;
        }
        graphics.drawRegion(image, frames[index << 2], frames[(index << 2) + 1], frames[(index << 2) + 2], frames[(index << 2) + 3], transform, x, y, 20);
    }

    // 绘制四角装饰, 随时间轻微抖动
    private static void drawCorners(int x, int y, int width, int height) {
        // For a non-negative tick the offset alternates between 0 and 1 every two ticks. Every
        // corner is moved inward by it, so the frame pulses by one pixel. Frames 0 to 3 are
        // top-left, top-right, bottom-left and bottom-right.
        cornerOffset = (tick >> 1) % 2;
        frameIndex = 0;
        graphics.setClip(x + cornerOffset, y + cornerOffset, cornerFrames[(frameIndex << 2) + 2], cornerFrames[(frameIndex << 2) + 3]);
        graphics.drawImage(cornerImage, x + cornerOffset - cornerFrames[frameIndex << 2], y + cornerOffset - cornerFrames[(frameIndex << 2) + 1], 20);
        frameIndex = 1;
        graphics.setClip(x - cornerOffset + width - cornerFrames[(frameIndex << 2) + 2], y + cornerOffset, cornerFrames[(frameIndex << 2) + 2], cornerFrames[(frameIndex << 2) + 3]);
        graphics.drawImage(cornerImage, x - cornerOffset + width - cornerFrames[(frameIndex << 2) + 2] - cornerFrames[frameIndex << 2], y + cornerOffset - cornerFrames[(frameIndex << 2) + 1], 20);
        frameIndex = 2;
        graphics.setClip(x + cornerOffset, y - cornerOffset + height - cornerFrames[(frameIndex << 2) + 3], cornerFrames[(frameIndex << 2) + 2], cornerFrames[(frameIndex << 2) + 3]);
        graphics.drawImage(cornerImage, x + cornerOffset - cornerFrames[frameIndex << 2], y - cornerOffset + height - cornerFrames[(frameIndex << 2) + 3] - cornerFrames[(frameIndex << 2) + 1], 20);
        frameIndex = 3;
        graphics.setClip(x + width - cornerOffset - cornerFrames[(frameIndex << 2) + 2], y + height - cornerOffset - cornerFrames[(frameIndex << 2) + 3], cornerFrames[(frameIndex << 2) + 2], cornerFrames[(frameIndex << 2) + 3]);
        graphics.drawImage(cornerImage, x + width - cornerOffset - cornerFrames[(frameIndex << 2) + 2] - cornerFrames[frameIndex << 2], y + height - cornerOffset - cornerFrames[(frameIndex << 2) + 3] - cornerFrames[(frameIndex << 2) + 1], 20);
    }

    /**
     * Paints the help screen: black background, softkey label, text lines spaced textFontHeight +
     * 6 apart and shifted by helpScroll, then the centred title. Assumes a 240 by 320 screen and a
     * non-null helpLines.
     */
    private void paintHelp() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawSoftkeys(1, 2, 0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.setFont(textFont);
        // Clipping below the title band keeps lines scrolled upward from drawing over the title.
        // The title is drawn after the clip is reset.
        graphics.setClip(0, 14 + textFontHeight, 240, 320);
        for (int line = 0; line < helpLines.length; line++) {
            graphics.drawString(helpLines[line], 4, 16 + textFontHeight + (textFontHeight + 6) * line + helpScroll, 20);
        }
        graphics.setClip(0, 0, 240, 320);
        // Shift binds looser than minus, so x is (240 - width) / 2, centring the title. A
        // 48-pixel-wide title starts at x 96.
        graphics.drawString("\u6e38\u620f\u5e2e\u52a9", 240 - graphics.getFont().stringWidth("\u6e38\u620f\u5e2e\u52a9") >> 1, 4, 20);
        // Each press moves the text 10 pixels.
        if (isKeyPressed(4)) {
            helpScroll += 10;
            return;
        }
        if (isKeyPressed(8)) {
            helpScroll -= 10;
            return;
        }
        // Leaving help drops helpLines, so they must be loaded again before this screen is
        // painted, because the loop above reads helpLines.length. Mode 1 goes back to state 2. Any
        // other mode frees the menu art, restores the game, puts back the pause flag saved in
        // wasPaused and goes to state 38.
        if (isKeyPressed(8192)) {
            helpScroll = 0;
            helpLines = null;
            if (helpReturnMode == 1) {
                setState(2);
                return;
            }
            menuBackImage = null;
            menuSprite = null;
            menuCursorSprite = null;
            menuImage = null;
            menuFrames = null;
            System.gc();
            restoreGame();
            GameWorld.paused = wasPaused;
            setState(38);
        }
    }

    /**
     * Paints the about screen in the same layout as help, without scrolling. Requires aboutLines
     * to be set.
     */
    private static void paintAbout() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawSoftkeys(1, 2, 0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.setFont(textFont);
        graphics.drawString("\u5173\u4e8e", 240 - graphics.getFont().stringWidth("\u5173\u4e8e") >> 1, 4, 20);
        for (int line = 0; line < aboutLines.length; line++) {
            graphics.drawString(aboutLines[line], 4, 4 + textFontHeight + 12 + (textFontHeight + 6) * line, 20);
        }
        // aboutLines is cleared on exit, so it must be set again before this screen is painted
        // next.
        if (isKeyPressed(8192)) {
            aboutLines = null;
            setState(2);
        }
    }

    /**
     * Loads the battle HUD art into the public static fields read by other screens.
     */
    static void loadBattleImages() {
        fightWordImage = loadImage("/fightword.png");
        (fightWordSprite = new AnimatedSprite(loadAnimation("/fightword.bin", 0))).setAction(0, true);
        loadImage("/rect.png");
        roleHpImage = loadImage("/rolehp.png");
        heartImage = loadImage("/xin.png");
        heartFrames = loadFrameData("/xin.bin", 0);
        powerImage = loadImage("/neili.png");
        powerEmptyImage = loadImage("/neilie.png");
        powerFullImage = loadImage("/neiliok.png");
        labelImage = loadImage("/label.png");
        labelSprite = new AnimatedSprite(loadAnimation("/label.bin", 0));
        armImage = loadImage("/arm.png");
        skillImage = loadImage("/skill.png");
        skillFrames = loadFrameData("/skill.bin", 0);
    }

    static void loadPanelImages() {
        rectImage = loadImage("/rect.png");
        (rectSprite = new AnimatedSprite(loadAnimation("/rect.bin", 0))).setAction(0, true);
        faceImage = loadImage("/face.png");
        faceData = loadAnimation("/face.bin", 0);
        // Ten sprites share one AnimationData, so the face frame data is loaded once while each
        // face gets its own AnimatedSprite.
        faceSprites = new AnimatedSprite[10];
        for (int index = 0; index < faceSprites.length; index++) {
            faceSprites[index] = new AnimatedSprite(faceData);
        }
    }

    /**
     * Also clears labelImage, labelSprite and armImage, which loadBattleImages sets, so that
     * method must run again before those are used.
     */
    static void releasePanelImages() {
        rectImage = null;
        rectSprite = null;
        labelImage = null;
        labelSprite = null;
        faceImage = null;
        faceData = null;
        if (faceSprites != null) {
            for (int index = 0; index < faceSprites.length; index++) {
                faceSprites[index] = null;
            }
            faceSprites = null;
        }
        armImage = null;
        System.gc();
    }

    // 横幅从屏幕中央展开, 显示后进入载入
    private static void paintBanner(int bannerType) {
        if (bannerType == 1) {
            frameIndex = 25;
        } else if (bannerType == 2) {
            frameIndex = 20;
        }
        if (tick == 1) {
            bannerFrame = 0;
            bannerTop = 160;
            bannerSpeed = -10;
            // The target leaves half the frame height plus a 10-pixel margin above the screen
            // centre line at y 160. A 60-pixel-high frame gives 160 - 30 - 10 = 120.
            bannerTargetTop = bannerTop - (fightWordSprite.data.frameRects[(frameIndex << 2) + 3] >> 1) - 10;
            bannerMoving = true;
        }
        if (bannerMoving) {
            // Pinning tick at 2 while the banner moves keeps the tick >= 40 test below from
            // passing until the banner has settled. It also stops the tick == 1 setup above from
            // running again mid-motion.
            tick = 2;
        }
        if (bannerMoving) {
            bannerTop += bannerSpeed;
            // Speed climbs by one each frame but is reset to -1 on reaching zero, so the banner
            // always rises at least one pixel per frame and can never stall or reverse. From 160
            // with a 60-pixel frame (target 120), top goes 150, 141, 133, 126, 120, then 115,
            // which is clamped back to 120 and stops the motion.
            if (++bannerSpeed >= 0) {
                bannerSpeed = -1;
            }
            if (bannerTop < bannerTargetTop) {
                bannerTop = bannerTargetTop;
                bannerMoving = false;
            }
        }
        // Shift binds looser than minus, so this is (160 - bannerTop) * 2, the height of a strip
        // that grows evenly about y 160. It is capped at the frame height so the clip never
        // exceeds the image frame.
        if ((clipHeight = 160 - bannerTop << 1) > fightWordSprite.data.frameRects[(frameIndex << 2) + 3]) {
            clipHeight = fightWordSprite.data.frameRects[(frameIndex << 2) + 3];
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(15510879);
        graphics.fillRect(0, bannerTop, 240, 160 - bannerTop << 1);
        drawX = 240 - fightWordSprite.data.frameRects[(frameIndex << 2) + 2] >> 1;
        drawY = 320 - fightWordSprite.data.frameRects[(frameIndex << 2) + 3] >> 1;
        // For the clip only, the top is pushed down to the strip's upper edge, so the text is
        // revealed from inside the growing strip.
        if (bannerTop > drawY) {
            drawY = bannerTop;
        }
        graphics.setClip(drawX, drawY, fightWordSprite.data.frameRects[(frameIndex << 2) + 2], clipHeight);
        // drawY is put back to the centred value before drawing, so the image never moves; only
        // the clip follows the strip.
        drawY = 320 - fightWordSprite.data.frameRects[(frameIndex << 2) + 3] >> 1;
        graphics.drawImage(fightWordImage, drawX - fightWordSprite.data.frameRects[frameIndex << 2], drawY - fightWordSprite.data.frameRects[(frameIndex << 2) + 1], 20);
        if (tick >= 40) {
            startLoading();
        }
    }

    /**
     * Order: transitioning is cleared and freeResources runs before the loading-screen art is
     * loaded, then the engine switches to state 43.
     */
    private static void startLoading() {
        transitioning = false;
        freeResources();
        spiderImage = loadImage("/zhizhu.png");
        loadingSprite = new AnimatedSprite(loadAnimation("/load.bin", 0));
        setState(43);
    }

    private static void showPopup(String text, int type) {
        // The old text is dropped before System.gc so its string can be collected. The timer
        // restarts even if a popup is already showing.
        popupTimer = 0;
        popupText = null;
        System.gc();
        popupType = type;
        popupText = text;
        popupVisible = true;
    }

    private static void paintPopup() {
        if (!popupVisible) {
            return;
        }
        if (popupType == 0) {
            messageBoxSprite.setAction(1, false);
            messageBoxSprite.draw(messageBoxImage, 56, 50);
            graphics.setClip(0, 0, 240, 320);
            graphics.setFont(smallFont);
            // Text is centred horizontally on the screen and vertically within the 42-pixel box at
            // y 50. The type 1 box is centred on a 26-pixel height.
            drawOutlinedString(popupText, 240 - smallFont.stringWidth(popupText) >> 1, 50 + (42 - smallFontHeight >> 1), 16777215, 6702642);
        } else if (popupType == 1) {
            messageBoxSprite.setAction(2, false);
            drawX = 55;
            drawY = 147;
            messageBoxSprite.draw(messageBoxImage, drawX, drawY);
            graphics.setClip(0, 0, 240, 320);
            graphics.setFont(textFont);
            graphics.setColor(6702642);
            graphics.drawString(popupText, 240 - textFont.stringWidth(popupText) >> 1, drawY + (26 - textFontHeight >> 1), 20);
        }
        // The old timer value is compared before the increment, so the popup is drawn on 22 paint
        // calls (timer 0 through 21) before it hides. Types other than 0 and 1 draw nothing but
        // still count down.
        if (popupTimer++ > 20) {
            popupVisible = false;
        }
    }
}
