/*
 * Drives the whole game as one MIDP canvas. run repaints at a fixed frame delay until state
 * becomes 5. Each paint turns held-key bits into newly pressed bits, runs one script command
 * through updateFrame, then hands the frame to the screen chosen by state: loading, main menu,
 * help, play, in-game menu, shop, banners, loading screens, prompts or credits. Apart from
 * helpScroll, paintCount and lastKeyCode, every field is static and shared across screens,
 * including art loaded and dropped as screens change, the bag and equipment arrays, pets, quests,
 * the script variable table and the running command list. Progress is stored in the record store
 * by readOrWriteTimeRecord and readOrWriteLevelRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * Screens are laid out in a fixed 240 by 320 space. The literals 240, 320, 120 and 160 used for
 * clips, fills and centring all assume that canvas size.
 */
public final class GameEngine extends Canvas implements Runnable {

    private static int frameInterval = 60;
    private static boolean suspended;
    /**
     * Set at the start of each paint. The static drawing helpers draw through it, and
     * segmentString sets its font, so they are meant to run while paint is active.
     */
    public static Graphics graphics;
    /**
     * Created on the first loading frame of state 0. updateMainMenu and loading states 41 and 42
     * call its instance methods.
     */
    private static SceneManager scene;
    private static Image backgroundImage = null;
    /**
     * Sheet of 16 by 16 item icons, ten per row, looked up by item id for the equipment slots, the
     * bag and shop grids and item hotkeys.
     */
    public static Image armImage = null;
    private static Image titleImage = null;
    private static Image jinglingImage = null;
    /**
     * Frame table for jinglingImage. drawFrame is given pet ids (6 to 9), a pet id plus 5, or
     * petIconFrame as the frame number.
     */
    private static int[] jinglingFrames = null;
    private static Image softkeyImage = null;
    /**
     * Frame 0 is the left soft-key label and frame 1 the right one, chosen by drawSoftkeys from
     * its mask bits.
     */
    private static int[] softkeyFrames = null;
    private static Image cornerImage = null;
    private static int[] cornerFrames = null;
    public static Image labelImage = null;
    /**
     * Its action 1 lays out the four hotkey cells, and getRect(0, 0, i) returns cell i for
     * drawHotkeyPicker.
     */
    public static ScriptRunner labelSprite = null;
    private static Image arrowImage = null;
    private static int[] arrowFrames = null;
    private static Image numberImage = null;
    private static int[] numberFrames = null;
    public static Image fightWordImage = null;
    /**
     * paintBanner reads this runner's frame rectangles (data.rects), while the pixels come from
     * fightWordImage.
     */
    public static ScriptRunner fightWordSprite = null;
    private static Image spiderImage = null;
    /**
     * Progress marker drawn over spiderImage by drawLoadingTips on loading states 41 to 43. Both
     * are loaded just before one of those states is entered.
     */
    private static ScriptRunner loadingSprite = null;
    private static Image menuBackImage = null;
    private static ScriptRunner menuSprite = null;
    private static ScriptRunner menuCursorSprite = null;
    private static Image[] tileImages = null;
    private static int[][] tileFrames = null;
    public static Image skillImage = null;
    /**
     * Four ints per skill icon: x, y, width and height in skillImage. Row i of the skill tab and a
     * hotkey skill entry with low byte i both use frame i.
     */
    public static int[] skillFrames = null;
    private static Image extraImage = null;
    private static int[] extraFrames = null;
    public static Image rectImage = null;
    public static ScriptRunner rectSprite = null;
    public static Image messageBoxImage = null;
    /**
     * Loaded at loading step 8. Actions 1 and 2 are the two popup boxes of paintPopup, and actions
     * 3 to 7 the dialog panels of updateGameMenu.
     */
    public static ScriptRunner messageBoxSprite = null;
    private static Image faceImage = null;
    private static SpriteFrames faceData = null;
    private static ScriptRunner[] faceSprites = null;
    public static int viewX = 0;
    public static int viewY = 0;
    /**
     * drawStageResult writes entries 0 and 1 before the hero's paramJ and money.
     */
    static final String[] rewardNames;
    /**
     * Default font of segmentString and renderText. smallFontHeight sets the line spacing of text
     * boxes, captions, the intro and loading tips.
     */
    static final Font smallFont;
    private static Font mediumFont;
    private static Font textFont;
    static final int smallFontHeight;
    static final int textFontHeight;
    private static int lineHeight;
    /**
     * Main menu item, 0 to 4, cycled by left and right. The same number is the menu frame drawn as
     * the current label.
     */
    static int menuIndex;
    /**
     * Save slot, 0 or 1, picked on the slot screen. Play time and saves in this session go to this
     * slot.
     */
    static int slotIndex;
    private static int stateTimer;
    private static int previousState;
    private static int nextState;
    private static int volumeLevel;
    private static boolean musicOn;
    private static boolean soundOn;
    private static int currentTrack;
    /**
     * Built from sound.bin on the first loading frame. Entries 0 and 1 are MIDI and the rest WAV,
     * and soundCount holds the length for stopPlayers.
     */
    private static javax.microedition.media.Player[] players;
    static Image roleHpImage;
    public static Image heartImage;
    public static int[] heartFrames;
    public static Image powerImage;
    public static Image powerEmptyImage;
    public static Image powerFullImage;
    static Image overlayImage;
    public static ScriptRunner effectSprite;
    static boolean loading;
    public static int carriedParamK;
    public static int carriedParamJ;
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
     * Vertical offset of the help text in pixels. It is reset to 0 when help closes.
     */
    private int helpScroll = 0;
    /**
     * 1 when help was opened from the main menu and 2 when opened from the in-game system tab.
     * paintHelp returns to the matching screen.
     */
    private static int helpOpenedFrom;
    private static String[] aboutLines;
    /**
     * Banner state for paintBanner. bannerTop is the top edge of a band that spreads evenly about
     * y 160, bannerSpeed is its move per frame, and bannerTargetTop is where it stops.
     */
    private static int bannerFrame;
    private static int bannerTop;
    private static int bannerSpeed;
    private static int bannerTargetTop;
    private static boolean bannerMoving;
    private static int frameIndex;
    /**
     * popupTimer counts paints since showPopup. popupType 0 is the upper box with outlined text,
     * and 1 is the lower box with plain text.
     */
    private static int popupTimer;
    private static String popupText;
    private static int popupType;
    private static boolean popupVisible;
    /**
     * Picks the dialog drawn by updateGameMenu (1, 2, 4, 5 or 7), which sets its panel action and
     * item count.
     */
    static int menuType;
    static int menuCursor;
    private static int selection;
    private static boolean confirmed;
    private static int listTop;
    private static int listCount;
    private static int listCursor;
    /**
     * Copy of Actor.partnerEnabled taken when the in-game menu opens. resetPlayer clears the live
     * flag, and leaving the menu, shop, help or dialog puts this copy back.
     */
    private static boolean savedPartnerEnabled;
    private static boolean timerRunning;
    /**
     * Bit masks tested by the four-argument drawNumber. digitFormat draws the text as digits, and
     * timeFormat reads it as milliseconds and draws hh:mm:ss.
     */
    private static int digitFormat;
    private static int timeFormat;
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
    /**
     * Scratch copies of frame rectangles (x, y, width, height). Panels are sized from the top-left
     * of anchorRect to the bottom-right of outerRect.
     */
    private static int[] anchorRect;
    private static int[] outerRect;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Y offsets of the five rows on the skill tab. The array length also bounds rowCursor there.
     */
    private static int[] skillRowY;
    /**
     * Frame numbers framed on the equipment tab for rowCursor 0 (the equipped area) and 1 (the bag
     * grid).
     */
    private static int[] bagSectionFrames;
    /**
     * Upgrade cap per skill: an upgrade raises skillLevels[row] only while it is below this value.
     * There are eight entries, and the skill tab shows the first five.
     */
    private static int[] skillMaxLevels;
    private static int[] skillLevels;
    /**
     * Four hotkey entries. -1 is empty, a value with bit 256 is a skill whose row is in the low
     * byte, and any other value is an item id. Entry 0 is also cleared when the quick item runs
     * out.
     */
    static final int[] hotkeySlots;
    /**
     * One equipped item per place. Place n holds an item whose readItemStat field 1 is n + 1, and
     * -1 marks an empty place.
     */
    private static int[] equippedItems;
    /**
     * Five stat differences taken from item fields 3 to 7, in the order the equip code adds them:
     * hpCap, maxEnergy, attack, defense and speed.
     */
    private static int[] statDelta;
    /**
     * Frame number of the equipment-tab row where each statDelta entry is printed. The drawing
     * loop skips entry 1.
     */
    private static int[] deltaFrames;
    /**
     * Two frame numbers per quest row. A row spans from the first frame's top-left to the second
     * frame's bottom, and the four rows are the main quest plus three side quests.
     */
    private static int[] questRowFrames;
    /**
     * Return codes of changeItem. resultInvalid means a bad id or slot, resultFull means an add
     * could not place everything, resultDone follows a removal, and resultAdded means an add
     * finished.
     */
    private static int resultInvalid;
    private static int resultFull;
    private static int resultDone;
    private static int resultAdded;
    private static int scrollX;
    private static int scrollY;
    static int selectedIndex;
    private static int selectedOffset;
    static int taskState;
    static boolean taskDone;
    static int taskValue;
    static int taskTarget;
    /**
     * Forty bag slots. bagItems holds an item id, or -1 when empty. bagCounts holds the stack
     * size, up to 40, for items whose field 1 is 0 or less.
     */
    static byte[] bagItems;
    private static byte[] bagCounts;
    /**
     * Stock lists of the three shops. loadShop copies consumableIds for kind 0, armorIds for kind
     * 1 and weaponIds for kind 2 into shopItems.
     */
    private static byte[] weaponIds;
    private static byte[] armorIds;
    private static byte[] consumableIds;
    /**
     * Scroll state per grid: index 0 is the shop stock grid and index 1 the bag grid. drawItemGrid
     * refreshes gridItemCounts every time it draws.
     */
    private static int[] gridTopRows;
    private static int[] gridVisibleRows;
    private static int[] gridColumns;
    private static int[] gridItemCounts;
    private static int activeSlot;
    /**
     * resetSlots sets these to 10, -1 and 0.
     */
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
    /**
     * Index 0 is the quest title shown in the quest list and saved. Index 1 is the tagged
     * description shown in the quest view.
     */
    private static String[] mainQuest;
    /**
     * Up to three side quests, filled in order by opcode 80. sideQuests[i] holds the title and
     * description, and sideQuestCount is the number in use.
     */
    private static int[] sideQuestIds;
    private static int optionIndex;
    private static String[][] sideQuests;
    /**
     * Stored pet ids, -1 when empty. normalizeSlots keeps them packed at the front, and petCount
     * is the number in use.
     */
    private static int[] petSlots;
    private static int equipIndex;
    /**
     * Pet in use (ids 6 to 9) or -1. Actor.partnerId is set to the id minus 6.
     */
    private static int equippedPet;
    private static int equipScroll;
    /**
     * Shared result array of moveCursor: [0] is the new cursor and [1] the new top row.
     */
    private static int[] cursorResult;
    private static int equipPage;
    /**
     * Seven labels that buildTipText prints after the item description, label i beside
     * readItemStat field i + 2.
     */
    private static String[] itemAttributeLabels;
    private static boolean shopOpen;
    private static int shopIndex;
    private static int shopScroll;
    private static int shopCount;
    private static String[] textBoxLines;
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
    /**
     * First and last frame numbers of the two shop areas, chosen by rowCursor 0 (stock) and 1
     * (bag).
     */
    private static int[] shopTabFrames;
    private static byte[] mapData;
    private static char inputChar;
    private static int tileX;
    private static int tileY;
    private static int tileWidth;
    private static int tileHeight;
    private static int mapColumns;
    private static int mapRows;
    private static String[] dialogLines;
    static Image portraitImage;
    static ScriptRunner portraitSprite;
    private static int portraitIndex;
    private static Image lastImage;
    /**
     * Passed to platformRequest from states 11 and 88 just before destroyApp is called.
     */
    private static String moreGamesUrl;
    private static boolean urlOpened;
    /**
     * Picks the question asked in state 88: true asks about returning to the main menu, false
     * about quitting.
     */
    private static boolean confirmMenuReturn;
    private static String[] introLines;
    private static Image introImage;
    private static int noticeIndex;
    public static long frameStartTime;
    /**
     * Paints since the last setScene. Banners, loading steps, corner pulsing, the loading marker
     * and the collection rate in run are all timed by it.
     */
    static int frameCounter;
    private static String[] currentTips;
    /**
     * Shown one at a time by drawLoadingTips. loadingTipIndex picks the entry, and opcode 67
     * advances it.
     */
    private static String[] loadingTips;
    private static int tipIndex;
    /**
     * While true, keyPressed returns before setting any key bit. Opcodes 52 and 76 set it, and the
     * main menu sets it during the start fade.
     */
    public static boolean keysLocked;
    private int paintCount = 0;
    private static int frameCount;
    public static int fpsValue;
    private static int sleepTime;
    private static long startTime;
    /**
     * Three-entry ring of press times and key bits, written by keyPressed at keyCount modulo 3.
     */
    private static long[] keyTimes;
    private static int[] keyHistory;
    private static int scriptLine;
    private static int scriptIndex;
    private static int scriptState;
    private static int scriptWait;
    private static int scriptCount;
    private static byte[] scriptData;
    private static String[][] scriptTexts;
    private static int variableCount;
    /**
     * Script variable table of lower-case names and int values. variableCount entries are in use,
     * at most 199.
     */
    private static String[] variableNames;
    private static int[] variableValues;
    public static int scriptResult;
    private static String scriptCommand;
    private static String scriptArgs;
    private static String scriptBuffer;
    private static String[] compareOperators;
    private static Actor targetActor;
    static boolean waitingForAction;
    static int waitAction;
    static Actor waitActor;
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
    private static int captionDuration;
    private static int captionTimer;
    private static boolean firstRun;
    /**
     * Opened by openRecordStore before each read or write, and set back to null by
     * closeRecordStore.
     */
    private static RecordStore recordStore;
    private static long playStartTime;
    /**
     * Per save slot: play time in milliseconds and the level to load. Level 7 stands for an empty
     * slot.
     */
    private static int[] recordTimes;
    private static int[] recordLevels;
    public static boolean[] slotSaved;
    /**
     * Buffer shared by the slot summary in record 1 and the full slot records at ids 2 and 3.
     * bufferPos is its cursor.
     */
    private static byte[] recordBuffer;
    private static int bufferPos;
    /**
     * Sound setting record, read in state 0: byte 0 is sound on, byte 1 vibrate on, byte 2 the
     * volume.
     */
    private static byte[] settingBytes;
    /**
     * Skill table from wulin.ski, skillRecordSize 16-bit fields per skill, read through
     * readSkillStat. skillNames and skillDescriptions come from skill.b.
     */
    private static byte[] skillData;
    private static String[] skillNames;
    private static String[] skillDescriptions;
    private static byte skillRecordSize;
    /**
     * Item table from wulin.arm, armRecordSize 16-bit fields per item, read through readItemStat.
     * armNames and armDescriptions come from arm.b, and armNames.length bounds the valid item ids.
     */
    private static byte[] armData;
    private static String[] armNames;
    private static String[] armDescriptions;
    private static byte armRecordSize;
    private static int productIndex;
    private static String productText;
    private static int inputX;
    private static int inputY;
    private static int inputState;

   private static boolean running;
   private static Image splashImage = null;
   private static Image mainImage = null;
   private static Image iconImage = null;
   private static int[] iconFrames = null;
   private static Image panelImage = null;
   private static int[] panelFrames = null;
   public static ScriptRunner panelAnimation = null;
   private static Image menuImage = null;
   private static int[] menuFrames = null;
   private static Image packageImage = null;
   private static ScriptRunner packageSprite = null;
   private static ScriptRunner packageSelSprite = null;
   private static Image[] imageSet = null;
   private static int[][] frameSets = null;
   public static Image hudImage = null;
   public static int[] hudFrames = null;
   private static Image recordImage = null;
   private static int[] recordFrames = null;
   public static Image effectImage = null;
   public static ScriptRunner effectAnimation = null;
   private static ScriptRunner[] animations = null;
   public static int sceneTimer = 0;
   /**
    * Screen number that paint dispatches on. setScene changes it and resets frameCounter, and
    * state 5 ends the run loop.
    */
   public static int state = 0;
   /**
    * Label frame on the slot screen: 7 starts the chosen slot and 8 clears it.
    */
   private static int slotOption;
   /**
    * In-game menu tab: 0 stats, 1 skills, 2 equipment and bag, 3 quest list, 4 map, 5 pets, 6
    * system. Value 8 shows an opened quest's text.
    */
   private static int menuTab;
   public static Image cursorImage;
   static Image frameImage;
   public static ScriptRunner cursorAnimation;
   public static int currentScene;
   private static String messageText;
   private static int textScroll;
   private static int textLines;
   private static int menuItemCount;
   private static int savedCameraX;
   private static int savedCameraY;
   /**
    * Set when the player starts a slot. Once the fade ends, updateMainMenu frees the menu art,
    * runs var.s and switches to loading state 41.
    */
   private static boolean startRequested;
   private static int remainingTime;
   private static int unitValue;
   private static String unitText;
   private static int buttonX;
   private static int buttonY;
   public static int[] frameRect;
   /**
    * Player pose saved when the in-game menu opens. restorePlayer puts it back, and
    * readOrWriteLevelRecord stores it as the slot's position.
    */
   private static int savedPlayerX;
   private static int savedPlayerY;
   private static int savedDirection;
   private static int savedAction;
   static int usedItem;
   /**
    * Bag slot used by the '#' key in play. It is set from the bag's hotkey option and saved with
    * the slot.
    */
   private static int quickSlotIndex;
   static int itemCooldown;
   static boolean itemEffectVisible;
   /**
    * Pixel position of the item effect, placed around the player by the '#' key according to
    * facing.
    */
   static int effectX;
   static int effectY;
   private static int sideQuestCount;
   private static int itemType;
   private static char currentChar;
   private static int textLength;
   private static int glyphIndex;
   private static long lastTime;
   /**
    * Cursor into the loaded command list and the list's length. runCommands advances commandIndex
    * by one per executed call.
    */
   private static int commandIndex;
   private static int commandCount;
   /**
    * True while the fade step is still moving. The main menu waits for it to become false before
    * starting play.
    */
   private static boolean fading;

   /**
    * Set by hideNotify. While it is set, run spins on Thread.yield and paint draws a pause screen
    * over everything. The next key press clears it.
    */
   static boolean paused;
   private static int[] buttonFrames = null;
   private static Image bgImage = null;
   private static int[] bgData = null;
   private static Image background = null;
   private static int[] bgFrames = null;
   private static Image zhizhuImage = null;
   private static Image[] animFrames = null;
   public static ScriptRunner dialogSprite = null;
   /**
    * System tab item, 0 to 3: resume, save, help, return to the main menu.
    */
   private static int systemMenuCursor;
   public static int[] heartLayout;
   public static Image bufferImage;
   public static Image logoImage;
   /**
    * Set by opcode 51. Opcode 67 shows it as a popup, the map tab shows it, and it is saved with
    * the slot.
    */
   private static String areaName;
   private static int menuMode;
   private static int spriteIndex;
   private static int messageTimer;
   private static String playerName;
   private static int originX;
   private static int originY;
   /**
    * Scratch holding the last rectangle returned by getRect: x, y, width, height.
    */
   public static int[] frameBounds;
   private static int lastResult;
   /**
    * Bit set of nested sub-modes in the in-game menu and the shop; 0 means the tab row itself has
    * focus. Each tab gives the bits its own meaning, noted where they are tested.
    */
   private static int modeFlags;
   private static int rowCursor;
   private static int itemCursor;
   private static int choiceCursor;
   private static int itemAmount;
   private static String skillInfoText;
   private static String promptText;
   private static String questText;
   private static int petCount;
   private static int petIconFrame;
   private static int itemKind;
   /**
    * Key bits that went down since the previous paint; isKeyPressed tests them.
    */
   private static int pressedKeys;
   private static long lastKeyTime;
   /**
    * String parameters of each command in the loaded list, parallel to commandOps.
    */
   private static String[][] commandParams;
   private static String deltaText;

    private static boolean initialized;
    private static int[][] frameIndexTable = null;
    private static Image decorImage = null;
    private static int mainCursor;
    private static boolean isRunning;
    private static int gridItemCount;
    /**
     * Scrolling text box state. startText lays out textBoxLines once, scrollText draws and scrolls
     * them, and resetText forces a new layout.
     */
    private static boolean textBoxScrolling;
    private static int textBoxFirstLine;
    private static int textBoxVisibleLines;
    private static int textBoxLineHeight;
    private static int textBoxX;
    private static int textBoxTop;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static int textBoxScrollY;
    private static int textBoxEndPause;
    private static boolean textBoxLaidOut;
    private static int textBoxStartDelay;
    private static int shopType;
    private static int shopPanelAction;
    private static byte[] shopItems;
   public static Image itemIcons = null;
   public static ScriptRunner activeSprite = null;
   public static Image bagImage = null;
   public static int[] clipRects = null;
   public static ScriptRunner bgSprite = null;
   private static SpriteFrames dataPack = null;
   private static int soundCount;
   public static Image coinImage;
   static Image cursorImage2;
   /**
    * Hero values carried over a level change. Opcode 78 copies them from actor 0 before loading,
    * and opcode 83 sets them from parameters.
    */
   public static int carriedEnergy;
   public static int carriedHpCap;
   public static int carriedHp;
   public static int carriedMaxEnergy;
   public static int carriedAttack;
   public static int carriedDefense;
   public static int carriedMoney;
   private static int animFrame;
   private static int animSpeed;
   private static int messageType;
   private static boolean dialogOpen;
   private static String[] creditLines;
   private static Image creditsBackground;
   private static int loadingTipIndex;
   /**
    * Last key code passed to keyPressed, including codes sent by pointerPressed. pointerReleased
    * releases this code.
    */
   private int lastKeyCode = 0;
   /**
    * Bits of the keys held now, set by keyPressed and cleared by keyReleased. previousKeyState is
    * the value from the last paint.
    */
   static int keyState;
   public static int previousKeyState;
   private static byte[] commandOps;
   /**
    * 3 lets runCommands execute. 4 waits for a fade, caption, intro or actor action to set it back
    * to 3. 5 means no list is running.
    */
   public static int commandState;
   private static String condLeft;
   private static String condRight;
   private static int placeX;
   private static int placeY;
   private static int findType;
   private static int findId;
   public static boolean waitingForHeroEffect;
   /**
    * Cut-scene overlay flags set by opcode 87. letterboxShown draws black bars with a skip label,
    * captionShown draws a caption, and skipAllowed permits one skip.
    */
   private static boolean letterboxShown;
   private static boolean captionShown;
   private static String[] captionLines;
   private static boolean skipAllowed;


    private static boolean stateFlag;

    private static int[] intBuffer = null;

    public static ScriptRunner sprite = null;

    public static int faceSpriteIndex = 0;

    /**
     * Scratch lower-case copy of a variable name, set back to null after each table lookup.
     */
    private static String lowerKey;

    /**
     * Scratch state shared by findTagEnd, segmentString and renderText. Each call sets the fields
     * again at its start.
     */
    private static int lineStart;
    private static int lineEnd;
    private static int lineWidth;
    private static int strLength;
    private static int lastColor;
    private static int measuredWidth;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;

    /**
     * Fade state for drawOverlay. A positive direction fades to black, any other value fades from
     * black, and fadeActive keeps the overlay drawn.
     */
    private static int fadeDirection;
    private static boolean fadeActive;

    /** Number of tokens found so far by {@link #splitPairs}. */
    private static int tokenCount;

    /** Start index of the current token in {@link #splitPairs}. */
    private static int tokenStart;

    private static int cellIndex;


	/**
	 * Minimum milliseconds per frame in run. 60 gives at most about 16 frames a second.
	 */
	private static int frameDelay = 60;

	/**
	 * Splash picture of state 0: image 0 of data.gdi first, image 1 from loading step 20, dropped
	 * at step 50.
	 */
	private static Image loadingImage = null;

	public static ScriptRunner animation = null;

	private static Image soundPromptImage = null;

	private static int soundPromptData[] = null;

	/**
	 * Three digit sheets, number0.png to number2.png, with frame tables from number.bin entries 0
	 * to 2. The five-argument drawNumber picks one by fontIndex.
	 */
	private static Image numberImages[] = null;

	private static int numberData[][] = null;

	public static int frameData[] = null;

	private static SpriteFrames animationData = null;

	private static int subSelection;

	private static int optionCount;

	private static int volume;

	private static boolean vibrateOn;

	public static int layoutData[];

	/**
	 * Frames spent in state 0. Steps 0, 5, 8, 20 and 50 do the loading work, and step 50 leaves
	 * for the main menu.
	 */
	private static int loadStep;

	private static int promptLine;

	private static boolean menuSelected;

	private static int progressX;

	private static int progressY;

	private static int promptX;

	private static int promptY;

	private static int statValues[];

	/**
	 * Glyph cursor of the five-argument drawNumber and the index where it stops.
	 */
	private static int charPos;

	private static int charEnd;

	private static int creditsScroll;

	private static boolean showMoreGames;

	private static int introScroll;

	private static String tipLines[];

	private static int keyCount;

	private static int keyHistoryStart;

	private static int lastKey;

	private static String scriptLines[][];

	/**
	 * When true, cut-scene state 40 stops updating actors but still draws them.
	 */
	private static boolean updateSuspended;

	private static int dataLength;

	private static String descriptionText;

    static {
        String[] confirmLabels = {"\u662f", "\u5426"};
        String[] pauseMenuLabels = {"\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u9009\u9879", "\u6e38\u620f\u5e2e\u52a9",
                "\u8fd4\u56de\u83dc\u5355"};
        String[] settingLabels = {"\u80cc\u666f\u97f3\u4e50", "\u97f3\u6548", "\u97f3\u91cf"};
        String[] switchLabels = {"\u5f00", "\u5173"};
        rewardNames = new String[]{"\u7ecf\u9a8c", "\u91d1\u5e01", "\u6b66\u5668", "\u9632\u5177", "\u751f\u547d\u4e4b\u5fc3"};
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        smallFontHeight = smallFont.getHeight();
        mediumFont.getHeight();
        // textFontHeight gets its one allowed assignment as a static final inside this expression;
        // lineHeight is 3 pixels more.
        lineHeight = (textFontHeight = textFont.getHeight()) + 3;
        menuIndex = 0;
        slotIndex = 0;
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
        helpOpenedFrom = 0;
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
        menuType = 0;
        menuCursor = 0;
        selection = 0;
        confirmed = false;
        listTop = 0;
        listCount = 0;
        listCursor = 0;
        timerRunning = false;
        // 1 and 2 are separate bits, so drawNumber can test a format argument against either mask.
        digitFormat = 1;
        timeFormat = 2;
        // 时、分、秒对应的毫秒数
        timeUnits = new int[]{3600000, 60000, 1000};
        playTime = 0;
        attributes = null;
        anchorRect = new int[4];
        outerRect = new int[4];
        skillRowY = new int[]{23, 47, 70, 93, 116};
        bagSectionFrames = new int[]{14, 19};
        skillMaxLevels = new int[]{5, 4, 5, 4, 6, 4, 5, 4};
        skillLevels = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        // All four hotkeys start empty.
        hotkeySlots = new int[]{-1, -1, -1, -1};
        equippedItems = new int[]{-1, -1, -1, -1, -1};
        statDelta = new int[5];
        deltaFrames = new int[]{67, 0, 68, 69, 70};
        questRowFrames = new int[]{19, 20, 22, 23, 24, 25, 26, 31};
        int[] blinkFrames = {44, 45, 44, 45};
        resultInvalid = 1;
        resultFull = 2;
        resultDone = 3;
        resultAdded = 4;
        scrollX = 0;
        scrollY = 0;
        selectedIndex = -1;
        selectedOffset = 0;
        taskState = 0;
        taskDone = false;
        taskValue = 0;
        taskTarget = 0;
        // Zero-filled here. resetSlots runs at loading step 5 and marks all 40 bag slots empty
        // with -1 before they are used.
        bagItems = new byte[40];
        bagCounts = new byte[40];
        weaponIds = new byte[]{6, 7, 8};
        armorIds = new byte[]{9, 10, 11, 12, 13, 14, 18, 19, 20};
        consumableIds = new byte[]{24, 25, 26};
        gridTopRows = new int[2];
        gridVisibleRows = new int[2];
        gridColumns = new int[2];
        gridItemCounts = new int[2];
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
        mainQuest = new String[2];
        sideQuestIds = new int[3];
        optionIndex = 0;
        sideQuests = new String[3][2];
        petSlots = new int[]{-1, -1, -1, -1};
        equipIndex = 0;
        equippedPet = -1;
        equipScroll = 0;
        cursorResult = new int[2];
        equipPage = 0;
        itemAttributeLabels = new String[]{"\u7b49\u7ea7\u8981\u6c42:", "\u589e\u52a0\u751f\u547d:", "\u589e\u52a0\u7075\u529b:",
                "\u589e\u52a0\u653b\u51fb:", "\u589e\u52a0\u9632\u5fa1:", "\u589e\u52a0\u901f\u5ea6:", "\u4ef7\u683c:"};
        shopOpen = false;
        shopIndex = 0;
        shopScroll = 0;
        shopCount = 0;
        textBoxLines = null;
        skillIndex = 0;
        skillActive = false;
        skillTimer = 0;
        skillSelected = -1;
        skillCooldown = 0;
        shopTabFrames = new int[]{59, 57, 58, 56};
        mapData = null;
        portraitImage = null;
        portraitIndex = 0;
        lastImage = null;
        moreGamesUrl = "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel";
        urlOpened = false;
        confirmMenuReturn = false;
        introLines = null;
        introImage = null;
        noticeIndex = 0;
        frameStartTime = 0L;
        frameCounter = 0;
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
        keysLocked = false;
        frameCount = 0;
        fpsValue = 0;
        sleepTime = 0;
        startTime = 0L;
        keyTimes = new long[3];
        keyHistory = new int[3];
        scriptLine = 0;
        scriptIndex = 0;
        scriptState = 0;
        variableCount = 0;
        variableNames = new String[200];
        variableValues = new int[200];
        scriptCommand = null;
        scriptArgs = "";
        scriptBuffer = "";
        compareOperators = new String[]{">=", ">", "<=", "<", "==", "!="};
        targetActor = null;
        waitingForAction = false;
        waitAction = 0;
        waitActor = null;
        shaking = false;
        fadeTimer = 0;
        effectTimer = 0;
        effectPlaying = false;
        effectLoop = false;
        effectFrame = 0;
        vibrateEnabled = false;
        vibrating = false;
        captionDuration = 0;
        captionTimer = 0;
        firstRun = true;
        recordStore = null;
        recordTimes = new int[2];
        // Level 7 is the level of an empty slot, the same value the slot clear and
        // readOrWriteTimeRecord write back.
        recordLevels = new int[]{7, 7};
        slotSaved = new boolean[2];
        recordBuffer = new byte[2000];
        bufferPos = 0;
        settingBytes = new byte[3];
        skillData = null;
        skillNames = null;
        skillDescriptions = null;
        // Record sizes count 16-bit fields, so one skill takes 12 bytes and one item 18 bytes.
        skillRecordSize = 6;
        armData = null;
        armNames = null;
        armDescriptions = null;
        armRecordSize = 9;
        productIndex = 0;
        productText = null;
        inputState = 0;
    }

    public GameEngine() {
        // Full-screen mode gives the canvas the whole display; drawSoftkeys draws the soft-key
        // labels instead.
        setFullScreenMode(true);
    }

    // 按位绘制左下、右下软键标签
    static void drawSoftkeys(int style, int mask, int x, int y, int width, int height) {
        // Mask bit 0 draws soft-key frame 0 at the bottom-left of the box, and bit 1 draws frame 1
        // at the bottom-right; mask 3 draws both. frameIndex is a shared field and keeps the last
        // frame drawn.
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
        graphics.setClip(x, y, frames[(index << 2) + 2], frames[(index << 2) + 3]);
        // With no transform the whole sheet is drawn offset so the frame lands at (x, y) and the
        // clip hides the rest. drawRegion is used only when a transform is needed.
        if (transform == 0) {
            graphics.drawImage(image, x - frames[index << 2], y - frames[(index << 2) + 1], Graphics.TOP | Graphics.LEFT);
            return;
        }
        graphics.drawRegion(image, frames[index << 2], frames[(index << 2) + 1], frames[(index << 2) + 2], frames[(index << 2) + 3], transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // 绘制四角装饰, 随时间轻微抖动
    private static void drawCorners(int x, int y, int width, int height) {
        // For a non-negative frameCounter the offset alternates between 0 and 1 every two ticks. Every
        // corner is moved inward by it, so the frame pulses by one pixel. Frames 0 to 3 are
        // top-left, top-right, bottom-left and bottom-right.
        cornerOffset = (frameCounter >> 1) % 2;
        frameIndex = 0;
        graphics.setClip(x + cornerOffset, y + cornerOffset, cornerFrames[(frameIndex << 2) + 2], cornerFrames[(frameIndex << 2) + 3]);
        graphics.drawImage(cornerImage, x + cornerOffset - cornerFrames[frameIndex << 2], y + cornerOffset - cornerFrames[(frameIndex << 2) + 1], Graphics.TOP | Graphics.LEFT);
        frameIndex = 1;
        graphics.setClip(x - cornerOffset + width - cornerFrames[(frameIndex << 2) + 2], y + cornerOffset, cornerFrames[(frameIndex << 2) + 2], cornerFrames[(frameIndex << 2) + 3]);
        graphics.drawImage(cornerImage, x - cornerOffset + width - cornerFrames[(frameIndex << 2) + 2] - cornerFrames[frameIndex << 2], y + cornerOffset - cornerFrames[(frameIndex << 2) + 1], Graphics.TOP | Graphics.LEFT);
        frameIndex = 2;
        graphics.setClip(x + cornerOffset, y - cornerOffset + height - cornerFrames[(frameIndex << 2) + 3], cornerFrames[(frameIndex << 2) + 2], cornerFrames[(frameIndex << 2) + 3]);
        graphics.drawImage(cornerImage, x + cornerOffset - cornerFrames[frameIndex << 2], y - cornerOffset + height - cornerFrames[(frameIndex << 2) + 3] - cornerFrames[(frameIndex << 2) + 1], Graphics.TOP | Graphics.LEFT);
        frameIndex = 3;
        graphics.setClip(x + width - cornerOffset - cornerFrames[(frameIndex << 2) + 2], y + height - cornerOffset - cornerFrames[(frameIndex << 2) + 3], cornerFrames[(frameIndex << 2) + 2], cornerFrames[(frameIndex << 2) + 3]);
        graphics.drawImage(cornerImage, x + width - cornerOffset - cornerFrames[(frameIndex << 2) + 2] - cornerFrames[frameIndex << 2], y + height - cornerOffset - cornerFrames[(frameIndex << 2) + 3] - cornerFrames[(frameIndex << 2) + 1], Graphics.TOP | Graphics.LEFT);
    }

    private void paintHelp() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawSoftkeys(1, 2, 0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.setFont(textFont);
        graphics.setClip(0, 14 + textFontHeight, 240, 320);
        // Line i is drawn at 16 + textFontHeight + (textFontHeight + 6) * i + helpScroll. The clip
        // set above keeps scrolled lines off the title row.
        for (int line = 0; line < helpLines.length; line++) {
            graphics.drawString(helpLines[line], 4, 16 + textFontHeight + (textFontHeight + 6) * line + helpScroll, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, 240, 320);
        // Shift binds looser than minus, so this is (240 - width) / 2: a 60-pixel title starts at
        // x 90.
        graphics.drawString("\u6e38\u620f\u5e2e\u52a9", 240 - graphics.getFont().stringWidth("\u6e38\u620f\u5e2e\u52a9") >> 1, 4, Graphics.TOP | Graphics.LEFT);
        // Up (0x4) moves the text 10 pixels down and down (0x8) moves it 10 pixels up. helpScroll
        // has no limit either way.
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
        // other mode frees the menu art, restores the game, puts back the partner flag saved in
        // savedPartnerEnabled and goes to state 38.
        if (isKeyPressed(8192)) {
            helpScroll = 0;
            helpLines = null;
            if (helpOpenedFrom == 1) {
                setScene(2);
                return;
            }
            menuBackImage = null;
            menuSprite = null;
            menuCursorSprite = null;
            jinglingImage = null;
            jinglingFrames = null;
            System.gc();
            restorePlayer();
            Actor.partnerEnabled = savedPartnerEnabled;
            setScene(38);
        }
    }

    private static void paintAbout() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawSoftkeys(1, 2, 0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.setFont(textFont);
        graphics.drawString("\u5173\u4e8e", 240 - graphics.getFont().stringWidth("\u5173\u4e8e") >> 1, 4, Graphics.TOP | Graphics.LEFT);
        // Lines start 12 pixels below the title row and are textFontHeight + 6 apart. The right
        // soft key (8192) drops aboutLines and returns to the main menu.
        for (int line = 0; line < aboutLines.length; line++) {
            graphics.drawString(aboutLines[line], 4, 4 + textFontHeight + 12 + (textFontHeight + 6) * line, Graphics.TOP | Graphics.LEFT);
        }
        if (isKeyPressed(8192)) {
            aboutLines = null;
            setScene(2);
        }
    }

    static void loadBattleImages() {
        // The banner runner below is started on action 0, looping. Later banner drawing reads its
        // frame rectangles.
        fightWordImage = loadImage("/fightword.png");
        (fightWordSprite = new ScriptRunner(loadAnimation("/fightword.bin", 0))).setAction(0, true);
        loadImage("/rect.png");
        roleHpImage = loadImage("/rolehp.png");
        heartImage = loadImage("/xin.png");
        heartFrames = loadModelData("/xin.bin", 0);
        powerImage = loadImage("/neili.png");
        powerEmptyImage = loadImage("/neilie.png");
        powerFullImage = loadImage("/neiliok.png");
        labelImage = loadImage("/label.png");
        labelSprite = new ScriptRunner(loadAnimation("/label.bin", 0));
        armImage = loadImage("/arm.png");
        skillImage = loadImage("/skill.png");
        skillFrames = loadModelData("/skill.bin", 0);
    }

    static void loadPanelImages() {
        rectImage = loadImage("/rect.png");
        (rectSprite = new ScriptRunner(loadAnimation("/rect.bin", 0))).setAction(0, true);
        faceImage = loadImage("/face.png");
        faceData = loadAnimation("/face.bin", 0);
        // Ten sprites share one SpriteFrames, so the face frame data is loaded once while each
        // face gets its own ScriptRunner.
        faceSprites = new ScriptRunner[10];
        for (int index = 0; index < faceSprites.length; index++) {
            faceSprites[index] = new ScriptRunner(faceData);
        }
    }

    static void releasePanelImages() {
        // Each reference is dropped before System.gc so the collector can reclaim the art. The
        // face runners are nulled one by one before the array itself.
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
        // Type 1 uses banner frame 25 and type 2 frame 20. Any other type keeps whatever
        // frameIndex was last set.
        if (bannerType == 1) {
            frameIndex = 25;
        } else if (bannerType == 2) {
            frameIndex = 20;
        }
        // Frame 0 when a script set the state this frame, 1 when play set it in the last one.
        if (frameCounter <= 1) {
            bannerFrame = 0;
            bannerTop = 160;
            bannerSpeed = -10;
            // The band stops 10 pixels above the top of the centred frame. A 60-pixel frame gives
            // a target top of 160 - 30 - 10 = 120.
            bannerTargetTop = bannerTop - (fightWordSprite.data.rects[(frameIndex << 2) + 3] >> 1) - 10;
            bannerMoving = true;
        }
        if (bannerMoving) {
            // Pinning frameCounter at 2 while the banner moves keeps the frameCounter >= 40 test below from
            // passing until the banner has settled. It also stops the frameCounter <= 1 setup above from
            // running again mid-motion.
            frameCounter = 2;
        }
        if (bannerMoving) {
            // bannerSpeed starts at -10 and rises by one a frame until it holds at -1, so the band
            // opens fast and then slows. The tops run 150, 141, 133 and so on, until the target is
            // passed and snapped to.
            bannerTop += bannerSpeed;
            if (++bannerSpeed >= 0) {
                bannerSpeed = -1;
            }
            if (bannerTop < bannerTargetTop) {
                bannerTop = bannerTargetTop;
                bannerMoving = false;
            }
        }
        // Shift binds looser than minus, so this is (160 - bannerTop) * 2, the full band height.
        // The word frame shows through that height, capped at its own height.
        if ((clipHeight = 160 - bannerTop << 1) > fightWordSprite.data.rects[(frameIndex << 2) + 3]) {
            clipHeight = fightWordSprite.data.rects[(frameIndex << 2) + 3];
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(15510879);
        graphics.fillRect(0, bannerTop, 240, 160 - bannerTop << 1);
        // The frame is centred on screen. Its clip starts at the band top while the band is
        // narrower than the frame, so the word appears to open from the middle.
        drawX = 240 - fightWordSprite.data.rects[(frameIndex << 2) + 2] >> 1;
        drawY = 320 - fightWordSprite.data.rects[(frameIndex << 2) + 3] >> 1;
        if (bannerTop > drawY) {
            drawY = bannerTop;
        }
        graphics.setClip(drawX, drawY, fightWordSprite.data.rects[(frameIndex << 2) + 2], clipHeight);
        drawY = 320 - fightWordSprite.data.rects[(frameIndex << 2) + 3] >> 1;
        graphics.drawImage(fightWordImage, drawX - fightWordSprite.data.rects[frameIndex << 2], drawY - fightWordSprite.data.rects[(frameIndex << 2) + 1], Graphics.TOP | Graphics.LEFT);
        // frameCounter is held at 2 while the band moves, so the loading screen starts 38 paints
        // after the band settles.
        if (frameCounter >= 40) {
            startLoading();
        }
    }

    /**
     * Order: keysLocked is cleared and stopPlayers runs before the loading-screen art is
     * loaded, then the engine switches to state 43.
     */
    private static void startLoading() {
        keysLocked = false;
        stopPlayers();
        spiderImage = loadImage("/zhizhu.png");
        loadingSprite = new ScriptRunner(loadAnimation("/load.bin", 0));
        setScene(43);
    }

    private static void showPopup(String text, int type) {
        // Resetting the timer restarts the display, so a new popup replaces the current one for
        // its full time.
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
            // Type 0 centres the text across the screen and within the 42-pixel height of the box
            // at y 50.
            drawOutlinedText(popupText, 240 - smallFont.stringWidth(popupText) >> 1, 50 + (42 - smallFontHeight >> 1), 16777215, 6702642);
        } else if (popupType == 1) {
            messageBoxSprite.setAction(2, false);
            drawX = 55;
            drawY = 147;
            messageBoxSprite.draw(messageBoxImage, drawX, drawY);
            graphics.setClip(0, 0, 240, 320);
            graphics.setFont(textFont);
            graphics.setColor(6702642);
            // Type 1 centres the text within the 26-pixel box at y 147.
            graphics.drawString(popupText, 240 - textFont.stringWidth(popupText) >> 1, drawY + (26 - textFontHeight >> 1), Graphics.TOP | Graphics.LEFT);
        }
        // The timer is tested before it is increased, so the popup is drawn on 22 calls, timer 0
        // to 21, and hides after the last of them.
        if (popupTimer++ > 20) {
            popupVisible = false;
        }
    }

   private static void updateGameMenu() {
      SceneManager.drawTiles();
      SceneManager.drawActors();
      SceneManager.drawScene();
      // Menu types 1, 2, 4, 5 and 7 pick panel actions 3 to 7 and offer 1, 2, 3, 3 and 1 items.
      // Any other type keeps the previous action and count.
      if(menuType == 1) {
         messageBoxSprite.setAction(3, false);
         menuItemCount = 1;
      } else if(menuType == 2) {
         messageBoxSprite.setAction(4, false);
         menuItemCount = 2;
      } else if(menuType == 4) {
         messageBoxSprite.setAction(5, false);
         menuItemCount = 3;
      } else if(menuType == 5) {
         messageBoxSprite.setAction(6, false);
         menuItemCount = 3;
      } else if(menuType == 7) {
         messageBoxSprite.setAction(7, false);
         menuItemCount = 1;
      }

      // The panel runs from the top-left of rectangle 0 to the bottom-right of rectangle 3 of the
      // current action, and is centred on screen.
      frameRect = messageBoxSprite.getRect(0, 0, 0);
      System.arraycopy(frameRect, 0, anchorRect, 0, anchorRect.length);
      frameRect = messageBoxSprite.getRect(0, 0, 3);
      System.arraycopy(frameRect, 0, outerRect, 0, outerRect.length);
      panelWidth = outerRect[0] + outerRect[2] - anchorRect[0];
      panelHeight = outerRect[1] + outerRect[3] - anchorRect[1];
      panelX = 240 - panelWidth >> 1;
      panelY = 320 - panelHeight >> 1;
      messageBoxSprite.draw(messageBoxImage, panelX, panelY);
      drawSoftkeys(1, 3, panelX, panelY, panelWidth, panelHeight);
      // panelWidth and panelHeight are reused as the 53 by 16 size of the highlight around the
      // chosen item.
      panelWidth = 53;
      panelHeight = 16;
      // Types 1 and 7 frame rectangle 22. Type 2 frames 33 or 34, and types 4 and 5 frame 40 to
      // 42, according to menuCursor.
      if(menuType != 1 && menuType != 7) {
         if(menuType == 2) {
            frameIndex = menuCursor + 33;
         } else if(menuType == 4 || menuType == 5) {
            frameIndex = menuCursor + 40;
         }
      } else {
         frameIndex = 22;
      }

      frameRect = messageBoxSprite.getRect(0, 0, frameIndex);
      drawCorners(panelX + frameRect[0], panelY + frameRect[1], panelWidth, panelHeight);
      // Up and down wrap around within menuItemCount. Cancel restores the saved partner flag.
      if(isKeyPressed(4)) {
         menuCursor += -1;
         if(menuCursor < 0) {
            menuCursor = menuItemCount - 1;
         }
      } else if(isKeyPressed(8)) {
         menuCursor += 1;
         if(menuCursor > menuItemCount - 1) {
            menuCursor = 0;
         }
      } else if(isKeyPressed(8192)) {
         Actor.partnerEnabled = savedPartnerEnabled;
         setScene(38);
      } else if(isKeyPressed(4352)) {
         // Item 1 of type 5 saves. The play time since playStartTime is added to the slot before
         // writing, and the clock then restarts.
         if(menuType == 5) {
            if(menuCursor == 1) {
               recordTimes[slotIndex] += (int)(System.currentTimeMillis() - playStartTime);
               readOrWriteLevelRecord(true, slotIndex);
               playStartTime = System.currentTimeMillis();
               showPopup("保存成功。", 1);
               setScene(38);
            }
         } else if(menuType == 2 && menuCursor == 1) {
            // the shop opened depends on the action of the actor being talked to
            if(Player.touchedNpc.bodySprite.action == 0) {
               loadShop(0);
            } else if(Player.touchedNpc.bodySprite.action == 1) {
               loadShop(1);
            } else if(Player.touchedNpc.bodySprite.action == 2) {
               loadShop(2);
            }
         } else if(Player.touchedNpc.isFlagged() && Player.touchedNpc.commandListId >= 0) {
            loadCommandList(Player.touchedNpc.commandListId);
         }
      }

   }

   public static void idle() {}

   private static void updateGame() {
      SceneManager.updateActors();
      SceneManager.updateCamera(false);
      // screen shake: the amount decays every other frame and the direction flips each frame
      if((SceneManager.frameCounter & 1) == 0) {
         --SceneManager.shakeAmount;
      }

      if(SceneManager.shakeAmount < 0) {
         SceneManager.shakeAmount = 0;
      }

      // The sign flips every frame while shakeAmount drops by one every other frame, so the offset
      // alternates +n and -n as n decays.
      SceneManager.shakeOffset = (SceneManager.shakeDirection = -SceneManager.shakeDirection) * SceneManager.shakeAmount;
      // The shake is added to cameraY only while tiles and actors are drawn. The saved values are
      // restored before drawScene, so the camera itself does not drift.
      savedCameraX = SceneManager.cameraX;
      savedCameraY = SceneManager.cameraY;
      SceneManager.cameraY += SceneManager.shakeOffset;
      SceneManager.drawTiles();
      SceneManager.drawActors();
      // With more than two tile layers, layer 1 is drawn again on top of the actors.
      if(SceneManager.tileLayers.length > 2) {
         SceneManager.drawVisibleTiles(1);
      }

      SceneManager.cameraX = savedCameraX;
      SceneManager.cameraY = savedCameraY;
      SceneManager.drawScene();
      paintPopup();
      drawOverlay();
      // 8192 is the right soft key. While it is pressed, no play key is handled this frame.
      if(!isKeyPressed(8192)) {
         // 4096 is the left soft key. It stops the music, loads the menu art, saves the player's
         // pose and partner flag, and opens the in-game menu (state 10) on the last tab used.
         if(isKeyPressed(4096)) {
            stopPlayers();
            packageImage = loadImage("/package.png");
            packageSprite = new ScriptRunner(loadAnimation("/package.bin", 0));
            packageSprite.setAction(0, true);
            packageSelSprite = new ScriptRunner(loadAnimation("/packagesel.bin", 0));
            jinglingImage = loadImage("/jingling.png");
            jinglingFrames = loadModelData("/jingling.bin", 0);
            savedPlayerX = SceneManager.player.posX;
            savedPlayerY = SceneManager.player.posY;
            savedDirection = SceneManager.player.direction;
            savedAction = SceneManager.player.bodySprite.action;
            savedPartnerEnabled = Actor.partnerEnabled;
            // Reopening on tab 4 (the map) puts back the pose saved above; any other tab moves the
            // player to the origin facing direction 0.
            if(menuTab == 4) {
               restorePlayer();
            } else {
               resetPlayer();
            }

            // Stacks are merged and holes closed so the bag grid opens with its items packed at
            // the front.
            mergeStacks();
            compactBag(0);
            setScene(10);
            resetText();
         } else if(!isKeyPressed(32)) {
            // 64 is '#'. It uses the bag slot in quickSlotIndex when that slot's id is 24 or more
            // and itemCooldown is 0.
            if(isKeyPressed(64)) {
               int slot = quickSlotIndex;
               byte itemId = bagItems[quickSlotIndex];
               // Ids below 24, including -1 for an empty slot, count as no item: hotkey 0 and
               // usedItem are cleared.
               if(bagItems[slot] < 24) {
                  hotkeySlots[0] = usedItem = -1;
                  showPopup("没有物品了", 1);
               } else if(itemCooldown == 0) {
                  // Only items with field 1 equal to 0 are used. The effect is placed around the
                  // player by facing, with posX and posY shifted from 8-bit fixed point to pixels.
                  if(readItemStat(itemId, 1) == 0) {
                     usedItem = itemId;
                     itemEffectVisible = true;
                     if(SceneManager.player.direction == 0) {
                        effectX = (SceneManager.player.posX >> 8) - 7;
                        effectY = (SceneManager.player.posY >> 8) + 20;
                     } else if(SceneManager.player.direction == 1) {
                        effectX = (SceneManager.player.posX >> 8) - 7;
                        effectY = (SceneManager.player.posY >> 8) - 70;
                     } else if(SceneManager.player.direction == 2) {
                        effectX = (SceneManager.player.posX >> 8) - 50;
                        effectY = (SceneManager.player.posY >> 8) - 18;
                     } else if(SceneManager.player.direction == 3) {
                        effectX = (SceneManager.player.posX >> 8) + 45;
                        effectY = (SceneManager.player.posY >> 8) - 18;
                     }

                     changeItem(1, slot, 1);
                  }

                  // Once the slot is used up, hotkey 0 is cleared.
                  if(bagCounts[slot] <= 0) {
                     hotkeySlots[0] = -1;
                  }
               }
            } else if(isKeyPressed(128)) {
               // 128 ('1') and 2048 ('3') play the two ability actions, 120 + direction and 52 +
               // direction. Each costs 70 energy and needs its ability flag.
               if(Actor.firstAbility && Player.energy >= 70) {
                  Player.energy -= 70;
                  SceneManager.player.playAnim(120 + SceneManager.player.direction, false);
               }
            } else if(isKeyPressed(2048)) {
               if(Actor.secondAbility && Player.energy >= 70) {
                  Player.energy -= 70;
                  SceneManager.player.playAnim(52 + SceneManager.player.direction, false);
               }
            } else if(!isKeyPressed(512)) {
               if(isKeyPressed(1024)) {
                  System.out.println("变量gs====== " + getVariable("gs"));
               } else if(isKeyPressed(16)) {
                  if(!SceneManager.player.bodySprite.inRange(8, 19)) {
                     SceneManager.player.playAnim(32 + SceneManager.player.direction, true);
                     // The attack sound is the first wav clip of sound.bin (index 2).
                     if(players != null && players.length > 2 && players[2] != null && soundOn) {
                        try {
                           players[2].start();
                        } catch(Exception e) {
                        }
                     }
                  }
               }
            }
         }
      }

      // Action offset 8 is the temporary mode set by opcode 81 with parameter 0. Once actionTimer
      // reaches 100, the offset returns to 0 and the script variable pangzi is set to 0.
      if(Actor.actionOffset != 8) {
         return;
      }

      Actor.actionTimer += 1;
      if(Actor.actionTimer >= 100) {
         Actor.actionOffset = 0;
         Actor.actionTimer = 0;
         updateVariable("pangzi", 0, "");
      }

   }

   private static void resetPlayer() {
      SceneManager.player.posX = 0;
      SceneManager.player.posY = 0;
      SceneManager.player.direction = 0;
      SceneManager.player.bodySprite.action = 0 + Actor.actionOffset;
      SceneManager.player.playAnim(0 + Actor.actionOffset, true);
      Actor.partnerEnabled = false;
   }

   private static void restorePlayer() {
      SceneManager.player.posX = savedPlayerX;
      SceneManager.player.posY = savedPlayerY;
      SceneManager.player.direction = savedDirection;
      SceneManager.player.bodySprite.action = savedAction;
      SceneManager.player.playAnim(SceneManager.player.bodySprite.action, true);
   }

   private static void updateMainMenu() {
      // State 3 is the save-slot screen drawn over the package art; state 2 shows the main
      // picture.
      if(state == 3) {
         packageSprite.setAction(7, false);
         panelX = 38;
         panelY = 62;
         packageSprite.draw(packageImage, panelX, panelY);

         for(int slot = 0; slot < 2; ++slot) {
            // Relative to the panel, slot 0 spans from rectangle 28 to the fixed corner (159, 91),
            // and slot 1 from rectangle 17 to (159, 168).
            if(slot == 0) {
               frameRect = packageSprite.getRect(0, 0, 28);
               panelWidth = 159 - frameRect[0];
               panelHeight = 91 - frameRect[1];
            } else {
               frameRect = packageSprite.getRect(0, 0, 17);
               panelWidth = 159 - frameRect[0];
               panelHeight = 168 - frameRect[1];
            }

            if(slotIndex == slot) {
               drawCorners(panelX + frameRect[0], panelY + frameRect[1], panelWidth, panelHeight);
            }

            frameIndex = 11;
            // recordFrames holds 4 ints per frame (x, y, width, height in the source image).
            // Clipping to the frame and offsetting the image by -x,-y shows only that frame.
            graphics.setClip(panelX + frameRect[0] + (panelWidth - recordFrames[(frameIndex << 2) + 2] >> 1), panelY + frameRect[1] + 4, recordFrames[(frameIndex << 2) + 2], recordFrames[(frameIndex << 2) + 3]);
            graphics.drawImage(recordImage, panelX + frameRect[0] + (panelWidth - recordFrames[(frameIndex << 2) + 2] >> 1) - recordFrames[frameIndex << 2], panelY + frameRect[1] + 4 - recordFrames[(frameIndex << 2) + 1], Graphics.TOP | Graphics.LEFT);
            // The level number is drawn as digits 5 pixels to the right of the centred level
            // label.
            drawNumber(digitFormat, panelX + frameRect[0] + (panelWidth + recordFrames[(frameIndex << 2) + 2] >> 1) + 5, panelY + frameRect[1] + 4 - recordFrames[(frameIndex << 2) + 1], String.valueOf(recordLevels[slot]));
            frameIndex = 12;
            graphics.setClip(panelX + frameRect[0] + 8, panelY + frameRect[1] + 4 + 20, recordFrames[(frameIndex << 2) + 2], recordFrames[(frameIndex << 2) + 3]);
            graphics.drawImage(recordImage, panelX + frameRect[0] + 8 - recordFrames[frameIndex << 2], panelY + frameRect[1] + 4 + 20 - recordFrames[(frameIndex << 2) + 1], Graphics.TOP | Graphics.LEFT);
            drawNumber(digitFormat, panelX + frameRect[0] + 8 + recordFrames[(frameIndex << 2) + 2] + 2, panelY + frameRect[1] + 4 + 20, ":");
            // The slot's play time in milliseconds is drawn as hh:mm:ss after the colon.
            drawNumber(timeFormat, panelX + frameRect[0] + 8 + recordFrames[(frameIndex << 2) + 2] + 2 + 10, panelY + frameRect[1] + 4 + 20, String.valueOf(recordTimes[slot]));
         }
      } else {
         graphics.drawImage(mainImage, 240 - mainImage.getWidth() >> 1, 320 - mainImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
      }

      frameIndex = 5;
      // The button is frame 5 and its mirror side by side, so the pair is two frame widths wide
      // and is centred as (240 - 2w) / 2.
      buttonX = 240 - (menuFrames[(frameIndex << 2) + 2] << 1) >> 1;
      buttonY = 270;
      drawFrame(menuImage, buttonX, buttonY, menuFrames, frameIndex, 0);
      // Transform 2 is Sprite.TRANS_MIRROR, so the right half reflects the left half.
      drawFrame(menuImage, buttonX + menuFrames[(frameIndex << 2) + 2], buttonY, menuFrames, frameIndex, 2);
      frameIndex = 6;
      // Frame 6 is drawn as two arrows 5 pixels outside the button, both shifting by one pixel
      // every two frames. menuFrames[22] is the width of frame 5.
      drawFrame(menuImage, buttonX - 5 + (frameCounter >> 1 & 1), buttonY + 3, menuFrames, frameIndex, 0);
      drawFrame(menuImage, buttonX + (menuFrames[22] << 1) - menuFrames[(frameIndex << 2) + 2] + 5 + (frameCounter >> 1 & 1), buttonY + 3, menuFrames, frameIndex, 2);
      // The slot screen shows label 7 or 8 and the main menu label 0 to 4. The label is centred on
      // the button, and menuFrames[23] is frame 5's height.
      if(state == 3) {
         frameIndex = slotOption;
      } else {
         frameIndex = menuIndex;
      }

      buttonX = 240 - menuFrames[(frameIndex << 2) + 2] >> 1;
      drawFrame(menuImage, buttonX, buttonY + (menuFrames[23] - menuFrames[(frameIndex << 2) + 3] >> 1), menuFrames, frameIndex, 0);
      drawOverlay();
      if(state == 2) {
         // Left (0x1) and right (0x2) cycle the five items. Confirm (4352) opens the save slots,
         // the more-games prompt, help, about or the quit question.
         if(isKeyPressed(1)) {
            --menuIndex;
            if(menuIndex < 0) {
               menuIndex = 4;
            }
         } else if(isKeyPressed(2)) {
            ++menuIndex;
            if(menuIndex > 4) {
               menuIndex = 0;
            }
         } else if(isKeyPressed(4352)) {
            switch(menuIndex) {
            case 0:
               slotOption = 7;
               setScene(3);
               break;
            case 1:
               if(lastImage == null) {
                  lastImage = loadImage("/last.png");
               }

               setScene(11);
               break;
            case 2:
               helpLines = segmentString(" 方向键或2,4,6,8=4方向行走\n 数字0键=吃东西\n #键=物品快捷键 \n 数字5键=攻击\n 数字1,3键=释放技能\n 左软键=菜单", 220);
               // Help opened from here returns to the main menu.
               helpOpenedFrom = 1;
               setScene(6);
               break;
            case 3:
               aboutLines = segmentString("\n示例游戏工作室\n负责人：张三\n电话：000-00000000\n联系邮箱：contact@studio.example", 220);
               setScene(7);
               break;
            case 4:
               // Item 4 loads the picture shown behind the quit question of state 88.
               if(lastImage == null) {
                  lastImage = loadImage("/last.png");
               }

               confirmMenuReturn = false;
               setScene(88);
            }
         }
      } else if(state == 3) {
         // Up and down choose slot 0 or 1, and left and right toggle between options 7 and 8.
         if(isKeyPressed(4)) {
            --slotIndex;
            if(slotIndex < 0) {
               slotIndex = 1;
            }
         } else if(isKeyPressed(8)) {
            ++slotIndex;
            if(slotIndex > 1) {
               slotIndex = 0;
            }
         } else if(isKeyPressed(1)) {
            --slotOption;
            if(slotOption < 7) {
               slotOption = 8;
            }
         } else if(isKeyPressed(2)) {
            ++slotOption;
            if(slotOption > 8) {
               slotOption = 7;
            }
         } else if(isKeyPressed(4352)) {
            // Option 7 starts the fade and locks the keys. Play is entered once the fade ends, in
            // the block below.
            if(slotOption == 7) {
               startFade(1);
               keysLocked = true;
               startRequested = true;
            } else {
               // clear the selected save slot
               int slot = slotIndex;
               // Clearing sets the flag byte of this slot's six-byte entry in record 1 to 0 and
               // writes the 12 summary bytes back. The slot then shows as empty with level 7.
               openRecordStore("mfwulinlevel");

               try {
                  bufferPos = 0;
                  if(recordStore.getNumRecords() > 0) {
                     recordStore.getRecord(1, recordBuffer, 0);
                     recordBuffer[slot * 6] = 0;
                     recordStore.setRecord(1, recordBuffer, 0, 12);
                     slotSaved[slot] = false;
                     recordLevels[slot] = 7;
                  }
               } catch (Exception e) {
                  System.out.println("Clear recordStore is error...");
               }

               closeRecordStore();
               recordTimes[slotIndex] = 0;
            }
         } else if(isKeyPressed(8192)) {
            setScene(2);
         }
      }

      // once the fade has finished, release the menu resources and start the game
      if(startRequested && !fading) {
         packageImage = null;
         packageSprite = null;
         packageSelSprite = null;
         jinglingImage = null;
         jinglingFrames = null;
         recordImage = null;
         recordFrames = null;
         mainImage = null;
         menuImage = null;
         menuFrames = null;
         System.gc();
         // var.s runs to its end within this frame, so its commands must leave commandState at 3
         // for the loop to finish.
         SceneManager.loadCoScripts();
         scene.loadCoScriptData();
         loadCoScript("var.s");

         while(commandIndex < commandCount) {
            runCommands();
         }

         playStartTime = System.currentTimeMillis();
         // The loading art is loaded before state 41 begins, so drawLoadingTips has it on the next
         // paint.
         spiderImage = loadImage("/zhizhu.png");
         loadingSprite = new ScriptRunner(loadAnimation("/load.bin", 0));
         // The chosen slot's level becomes the level the new-game loader opens.
         SceneManager.nextLevel = recordLevels[slotIndex];
         setScene(41);
         keysLocked = false;
         startRequested = false;
      }

   }

   // draws digits and ':' with the digit glyph image at drawX, drawY
   private static void drawDigits(String text) {
      // The colon is glyph 10, and digits use glyphs 0 to 9 (the character minus '0'). A colon
      // gets 3 pixels before it and 2 after, and a digit gets 1 pixel before it.
      textLength = text.length();

      for(int i = 0; i < textLength; ++i) {
         currentChar = text.charAt(i);
         if(currentChar == 58) {
            glyphIndex = 10;
            drawX += 3;
         } else {
            glyphIndex = currentChar - 48;
            ++drawX;
         }

         graphics.setClip(drawX, drawY, recordFrames[(glyphIndex << 2) + 2], recordFrames[(glyphIndex << 2) + 3]);
         graphics.drawImage(recordImage, drawX - recordFrames[glyphIndex << 2], drawY - recordFrames[(glyphIndex << 2) + 1], Graphics.TOP | Graphics.LEFT);
         drawX += recordFrames[(glyphIndex << 2) + 2];
         if(glyphIndex == 10) {
            drawX += 2;
         }
      }

   }

   // draws the text as plain digits, or a millisecond count as hh:mm:ss
   private static void drawNumber(int format, int x, int y, String text) {
      drawX = x;
      drawY = y;
      textLength = text.length();
      if((format & digitFormat) != 0) {
         if(textLength > 0) {
            drawX = x;
            drawY = y;
            drawDigits(text);
         }
      } else if((format & timeFormat) != 0 && textLength > 0) {
         // The text is a millisecond count. Taken modulo 216000000 (60 hours), it is split into
         // two-digit hours, minutes and seconds: 3723000 is drawn as 01:02:03, and a zero hour or
         // minute as 00:.
         remainingTime = Integer.valueOf(text).intValue();
         remainingTime %= 216000000;

         for(int i = 0; i < 3; ++i) {
            unitValue = remainingTime / timeUnits[i];
            if(unitValue > 0) {
               if(unitValue >= 10) {
                  unitText = String.valueOf(unitValue);
               } else {
                  unitText = "0" + String.valueOf(unitValue);
               }

               if(i < 2) {
                  unitText = unitText + ":";
               }

               drawDigits(unitText);
               remainingTime %= timeUnits[i];
            } else if(i == 2) {
               drawDigits("00");
            } else {
               drawDigits("00:");
            }
         }
      }

   }

   // mode 0 adds amount of item index to the bag, mode 1 takes amount from bag slot index
   static int changeItem(int mode, int index, int amount) {
      // Adding: a stackable item (field 1 at or below 0) tops up matching slots below 40, then
      // fills empty slots; equipment takes one empty slot with count 0. For example, adding 15 to
      // a slot holding 30 fills it to 40 and puts the other 5 in the next matching or empty slot.
      if(mode == 0) {
         if(index >= 0 && index <= armNames.length - 1) {
            for(int slot = 0; slot < bagItems.length; ++slot) {
               if(bagItems[slot] >= 0 && bagItems[slot] == index && bagCounts[slot] < 40 && readItemStat(index, 1) <= 0) {
                  if(bagCounts[slot] + amount <= 40) {
                     bagCounts[slot] += amount;
                     return resultAdded;
                  }

                  amount -= 40 - bagCounts[slot];
                  bagCounts[slot] = 40;
               } else if(bagItems[slot] < 0) {
                  bagItems[slot] = (byte)index;
                  bagCounts[slot] = 0;
                  if(readItemStat(index, 1) > 0) {
                     return resultAdded;
                  }

                  if(bagCounts[slot] + amount <= 40) {
                     bagCounts[slot] += amount;
                     return resultAdded;
                  }

                  amount -= 40 - bagCounts[slot];
                  bagCounts[slot] = 40;
               }
            }

            // Reaching here means part of the amount was left over. Items already placed stay in
            // the bag.
            return resultFull;
         }

         return resultInvalid;
      } else if(mode == 1) {
         if(index >= 0 && index <= bagItems.length - 1) {
            if(bagItems[index] < 0) {
               return resultInvalid;
            }

            if(readItemStat(bagItems[index], 1) <= 0) {
               if(amount <= bagCounts[index]) {
                  bagCounts[index] -= amount;
                  if(bagCounts[index] <= 0) {
                     bagItems[index] = -1;
                  }
               }
            } else {
               bagItems[index] = -1;
            }

            compactBag(index);
            return resultDone;
         }

         return resultInvalid;
      } else {
         return resultDone;
      }
   }

   private static int findValidIndex(byte[] values, int start, int direction) {
      // Returns start when that entry is in use. Otherwise a negative direction scans back from
      // start, a positive one scans forward from index 0, and 0 gives -1. For example, {5, 9, -1}
      // with start 2 and direction -1 returns 1.
      if(start >= 0 && values[start] >= 0) {
         return start;
      } else {
         int i;
         if(direction < 0) {
            for(i = start; i >= 0; --i) {
               if(values[i] >= 0) {
                  return i;
               }
            }
         } else if(direction > 0) {
            for(i = 0; i < values.length; ++i) {
               if(values[i] >= 0) {
                  return i;
               }
            }
         }

         return -1;
      }
   }

   /**
    * Equal stackable items are pooled into the earlier slot, up to 40. For example, 30 + 15 leaves
    * 40 and 5, and the overflow stays in the later slot. Merged-away slots become holes that
    * compactBag must close.
    */
   private static void mergeStacks() {
      for(int first = 0; first < bagItems.length; ++first) {
         if(bagItems[first] >= 0 && readItemStat(bagItems[first], 1) <= 0 && bagCounts[first] < 40) {
            for(int second = first + 1; second < bagItems.length; ++second) {
               if(bagItems[first] == bagItems[second]) {
                  if(bagCounts[first] + bagCounts[second] > 40) {
                     bagCounts[second] = (byte)(bagCounts[second] - (40 - bagCounts[first]));
                     bagCounts[first] = 40;
                     break;
                  }

                  bagCounts[first] += bagCounts[second];
                  bagItems[second] = -1;
               }
            }
         }
      }

   }

   // moves the used slots from start onward together, leaving the empty ones at the end
   private static void compactBag(int start) {
      int target = bagItems.length;

      int i;
      // Order among used slots is kept, and the tail is emptied, counts too. With no empty slot
      // from start on, nothing moves.
      for(i = start; i < bagItems.length; ++i) {
         if(bagItems[i] < 0) {
            target = i;
            break;
         }
      }

      for(i = target + 1; i < bagItems.length; ++i) {
         if(bagItems[i] >= 0) {
            bagItems[target] = bagItems[i];
            bagCounts[target] = bagCounts[i];
            ++target;
         }
      }

      for(i = target; i < bagItems.length; ++i) {
         bagItems[i] = -1;
         bagCounts[i] = 0;
      }

   }

   private static void useItem(int slot, int itemId) {
      // Heals by item field 3, then takes one item from the slot. When hp already equals hpCap, a
      // popup shows and nothing is used.
      if(itemId >= 0 && itemId <= armNames.length - 1) {
         itemType = readItemStat(itemId, 1);
         if(SceneManager.player.hp == SceneManager.player.hpCap) {
            showPopup("不需要使用该物品~", 1);
         } else {
            SceneManager.player.adjustHp(readItemStat(itemId, 3));
            changeItem(1, slot, 1);
         }

      }
   }

   // fills statDelta with the item's stats, relative to the item equipped in the same place
   private static void computeItemStats(int itemId) {
      // Field 1 is the equipment place plus one; an item whose field 1 is 0 or less leaves
      // statDelta as it was. When the place is empty, the deltas are the item's own fields 3 to 7;
      // otherwise they are the item's values minus the equipped item's.
      if(itemId >= 0 && itemId <= armNames.length - 1) {
         int type;
         if((type = readItemStat(itemId, 1)) <= 0) {
            return;
         }

         int i;
         if(equippedItems[type - 1] < 0) {
            for(i = 0; i < statDelta.length; ++i) {
               statDelta[i] = readItemStat(itemId, i + 3);
            }
         } else {
            for(i = 0; i < statDelta.length; ++i) {
               // 65535 marks an empty place; it is turned into -1 before the lookup.
               if(equippedItems[type - 1] == 65535) {
                  equippedItems[type - 1] = -1;
               }

               try {
                  statDelta[i] = readItemStat(itemId, i + 3) - readItemStat(equippedItems[type - 1], i + 3);
               } catch (Exception e) {
                  ;
               }
            }
         }

      }
   }

   /**
    * Shifts later side quests down one place and clears the last used entry. index must be below
    * sideQuestCount. For example, with count 3 and index 0, entries 1 and 2 move to 0 and 1,
    * entry 2 is cleared, and count becomes 2.
    */
   private static void removeSideQuest(int index) {
      for(int next = index + 1; next < sideQuestCount; ++next) {
         sideQuestIds[index] = sideQuestIds[next];
         sideQuests[index][0] = sideQuests[next][0];
         sideQuests[index][1] = sideQuests[next][1];
         ++index;
      }

      sideQuestIds[index] = -1;
      sideQuests[index][0] = null;
      sideQuests[index][1] = null;
      --sideQuestCount;
   }

   // Draws the current tab of the in-game menu and handles its keys.
   private static void updateBagMenu() {
      // The menu panel is 174 by 216 and centred, at (33, 52).
      panelWidth = 174;
      panelHeight = 216;
      originX = 240 - panelWidth >> 1;
      originY = 320 - panelHeight >> 1;
      // Tab 4 draws the minimap: the map at 2 pixels per tile, centred, with a border and a filled
      // background.
      if (menuTab == 4) {
         packageSprite.setAction(menuTab, false);
         packageSprite.draw(packageImage, originX, originY);
         graphics.setClip(0, 0, 240, 320);
         graphics.setFont(smallFont);
         drawOutlinedText(areaName, 240 - graphics.getFont().stringWidth(areaName) >> 1, 80, 16777215, 6702642);
         originX = 240 - (SceneManager.mapWidth << 1) >> 1;
         originY = 320 - (SceneManager.mapHeight << 1) >> 1;
         graphics.setColor(6612223);
         graphics.drawRect(originX - 3, originY - 3, (SceneManager.mapWidth << 1) + 6, (SceneManager.mapHeight << 1) + 6);
         graphics.setColor(374271);
         graphics.fillRect(originX - 1, originY - 1, (SceneManager.mapWidth << 1) + 2, (SceneManager.mapHeight << 1) + 2);
         graphics.setColor(11263);
         // minimap: one 2x2 dot per non-empty tile
         for (int row = 0; row < SceneManager.mapHeight; row++) {
            for (int col = 0; col < SceneManager.mapWidth; col++) {
               // A tile shows as a dot when its entry in layer maxLayer is 0 or more.
               if (SceneManager.tileLayers[SceneManager.maxLayer][row * SceneManager.mapWidth + col] >= 0) {
                  graphics.fillRect(originX + (col << 1), originY + (row << 1), 2, 2);
               }
            }
         }

         for (int i = 0; i < SceneManager.activeCount; i++) {
            // Actors of type 0 are drawn green and types 7 to 25 red, but only while isOnScreen is
            // true.
            if ((SceneManager.activeActors[i].type == 0 || SceneManager.activeActors[i].type >= 7 && SceneManager.activeActors[i].type <= 25) && SceneManager.activeActors[i].isOnScreen()) {
               if (SceneManager.activeActors[i].type == 0) {
                  graphics.setColor(4645633);
               } else {
                  graphics.setColor(16711680);
               }

               // Positions are fixed point with 8 fraction bits: >> 8 gives pixels, adding
               // hitBox[0] (hitBox[1] for y) and >> 4 gives a 16-pixel tile, and << 1 gives the
               // minimap dot. Example: posX 20480 with hitBox[0] 0 is pixel 80, tile 5, dot at
               // originX + 10.
               graphics.fillRect(originX + ((SceneManager.activeActors[i].posX >> 8) + SceneManager.activeActors[i].hitBox[0] >> 4 << 1),
                       originY + ((SceneManager.activeActors[i].posY >> 8) + SceneManager.activeActors[i].hitBox[1] >> 4 << 1), 2, 2);
            }
         }
      } else {
         packageSprite.setAction(menuTab, false);
         packageSprite.draw(packageImage, originX, originY);
         // Tab 0 prints level, hearts, energy, attack with the pet icon, defense, speed, hit
         // count, luck and money. Right-aligned numbers use direction -1.
         if (menuTab == 0) {
            SceneManager.player.bodySprite.setAction(SceneManager.player.bodySprite.action, false);
            SceneManager.player.render(-originX - 31, -originY - 51);
            drawNumber(String.valueOf(Player.level), originX + 42, originY + 63, -1, 0);
            SceneManager.drawHearts(originX + 87, originY + 35, SceneManager.player.hp);
            frameBounds = packageSprite.getRect(0, 0, 27);
            // drawProgressBar divides by its maximum, so maxEnergy and hitLimit must be non-zero
            // while this tab is drawn.
            drawProgressBar(originX + frameBounds[0], originY + frameBounds[1], frameBounds[2], frameBounds[3], 255, Player.energy, Player.maxEnergy);
            drawNumber(String.valueOf(Player.energy) + "/", originX + 117, originY + 60, -1, 0);
            drawNumber(String.valueOf(Player.maxEnergy), originX + 117, originY + 60, 1, 0);
            drawNumber(String.valueOf(SceneManager.player.attack), originX + 87, originY + 79, -1, 0);
            drawFrame(jinglingImage, originX + 87 + 25, originY + 78, jinglingFrames, petIconFrame, 0);
            drawNumber(String.valueOf(SceneManager.player.defense), originX + 87, originY + 96, -1, 0);
            drawNumber(String.valueOf(Player.speed), originX + 87, originY + 113, -1, 0);
            drawProgressBar(originX + 41, originY + 135, 117, 12, 65280, Player.hitCount, Player.hitLimit);
            drawNumber(String.valueOf(Player.hitCount) + "/", originX + 96, originY + 135, -1, 0);
            drawNumber(String.valueOf(Player.hitLimit), originX + 96, originY + 135, 1, 0);
            drawNumber(String.valueOf(Player.luck), originX + 87, originY + 153, -1, 0);
            drawNumber(String.valueOf(SceneManager.player.money), originX + 87, originY + 170, -1, 0);
         } else if (menuTab == 1) {
            SceneManager.player.bodySprite.setAction(SceneManager.player.bodySprite.action, false);
            SceneManager.player.render(-originX - 37, -originY - 78);
            drawNumber(String.valueOf(SceneManager.player.level), originX + 49, originY + 91, -1, 0);

            for (int i = 0; i < skillRowY.length; i++) {
               frameBounds[0] = 84;
               // skillFrames holds four ints per row: x, y, width, height of a region of skillImage.
               // Clipping to that size and offsetting the image by (x, y) draws only that region.
               graphics.setClip(originX + frameBounds[0] + 2, originY + skillRowY[i], skillFrames[(i << 2) + 2], skillFrames[(i << 2) + 3]);
               graphics.drawImage(skillImage, originX + frameBounds[0] + 2 - skillFrames[i << 2], originY + skillRowY[i] - skillFrames[(i << 2) + 1], Graphics.TOP | Graphics.LEFT);
               drawNumber(String.valueOf(skillLevels[i]) + "/", originX + 115, originY + skillRowY[i] + 1, -1, 0);
               drawNumber(String.valueOf(skillMaxLevels[i]), originX + 115, originY + skillRowY[i] + 1, 1, 0);
            }

            if ((modeFlags & 1) != 0) {
               if ((modeFlags & 4) != 0) {
                  if (!popupVisible) {
                     // -5 and -3 clear bits 4 and 2, so the message layer and the upgrade prompt
                     // both close once popupVisible is false.
                     modeFlags = (modeFlags &= -5) & -3;
                  }
               } else if ((modeFlags & 8) != 0) {
                  drawHotkeyPicker(0, originX, originY);
               } else if ((modeFlags & 2) != 0) {
                  panelWidth = 34;
                  panelHeight = 43;
                  originX = 240 - panelWidth >> 1;
                  originY = 320 - panelHeight >> 1;
                  packageSelSprite.setAction(0, true);
                  packageSelSprite.draw(packageImage, originX, originY);
                  frameBounds = packageSelSprite.getRect(0, 0, 6 + itemCursor);
                  drawCorners(originX + frameBounds[0] - 4, originY + frameBounds[1] - 2, 31, 16);
               } else {
                  frameBounds[0] = 94;
                  drawCorners(originX + frameBounds[0], originY + skillRowY[rowCursor], 40, 15);
                  panelWidth = 153;
                  panelHeight = 52;
                  startText(skillInfoText, originX + 4, originY + 133, panelWidth, panelHeight);
                  scrollText();
               }
            }
         } else if (menuTab == 2) {
            SceneManager.player.bodySprite.setAction(SceneManager.player.bodySprite.action, false);
            SceneManager.player.render(-originX - 45, -originY - 57);

            for (int slot = 0; slot < equippedItems.length; slot++) {
               if (equippedItems[slot] >= 0) {
                  frameBounds = packageSprite.getRect(0, 0, slot + 14);
                  graphics.setClip(originX + frameBounds[0], originY + frameBounds[1], 16, 16);
                  // armImage is a sheet of 16x16 icons, 10 per row: item 23 is column 3, row 2,
                  // so the sheet is shifted by (48, 32) under the 16x16 clip. The extra 2 moves
                  // the icon 2 pixels down inside its cell.
                  graphics.drawImage(armImage, originX + frameBounds[0] - (equippedItems[slot] % 10 << 4), originY + frameBounds[1] - (equippedItems[slot] / 10 << 4) + 2, Graphics.TOP | Graphics.LEFT);
               }
            }

            for (int i = 0; i < deltaFrames.length; i++) {
               // Entry 1, the energy delta, is not printed; the loop jumps from 0 to 2.
               if (i == 1) {
                  i = 2;
               }

               int color = 0;
               // Gains use number sheet 2, losses sheet 1 and no change sheet 0.
               if (statDelta[i] > 0) {
                  color = 2;
               } else if (statDelta[i] < 0) {
                  color = 1;
               }

               frameBounds = packageSprite.getRect(0, 0, deltaFrames[i]);
               if (statDelta[i] > 0) {
                  deltaText = "+" + statDelta[i];
               } else {
                  deltaText = String.valueOf(statDelta[i]);
               }

               drawNumber(deltaText, originX + frameBounds[0] + 66, originY + frameBounds[1] + 2, -1, color);
            }

            drawItemGrid(packageSprite, bagItems, bagCounts, 19, originX, originY, 1);
            // Tab 2 bits: 2 is the equipped area and 4 the bag grid. With 4 set, 8, 16 and 32 are
            // the option popups for discard-only, equipment and usable items, 64 the amount picker
            // and 128 the hotkey picker.
            if ((modeFlags & 1) != 0) {
               if ((modeFlags & 2) != 0) {
                  frameBounds = packageSprite.getRect(0, 0, 14 + itemCursor);
                  drawCorners(originX + frameBounds[0] - 2, originY + frameBounds[1] - 2, frameBounds[2] + 4, frameBounds[3] + 4);
               } else if ((modeFlags & 4) != 0) {
                  int popup = -1;
                  if ((modeFlags & 128) != 0) {
                     drawHotkeyPicker(1, originX, originY);
                  } else if ((modeFlags & 64) != 0) {
                     panelWidth = 50;
                     panelHeight = 34;
                     originX = 240 - panelWidth >> 1;
                     originY = 320 - panelHeight >> 1;
                     packageSelSprite.setAction(2, false);
                     packageSelSprite.draw(packageImage, originX, originY);
                     if (itemAmount >= 10) {
                        drawNumber(String.valueOf(itemAmount), originX + 31, originY + 24, 1, 0);
                     } else {
                        drawNumber(String.valueOf(itemAmount), originX + 38, originY + 24, 1, 0);
                     }
                  } else if ((modeFlags & 8) != 0) {
                     spriteIndex = 1;
                     popup = 0;
                     panelWidth = 40;
                     panelHeight = 17;
                  } else if ((modeFlags & 16) != 0) {
                     spriteIndex = 3;
                     popup = 1;
                     panelWidth = 34;
                     panelHeight = 42;
                  } else if ((modeFlags & 32) != 0) {
                     spriteIndex = 7;
                     popup = 2;
                     panelWidth = 34;
                     panelHeight = 42;
                  } else if (itemCursor >= 0) {
                     // Cell frames start at 19 for the top visible row, so the cursor's frame is
                     // its index minus the hidden rows times the columns.
                     frameBounds = packageSprite.getRect(0, 0, 19 + itemCursor - gridTopRows[1] * gridColumns[1]);
                     drawCorners(originX + frameBounds[0] - 2, originY + frameBounds[1] - 2, frameBounds[2] + 4, frameBounds[3] + 4);
                  }

                  if (popup != -1) {
                     originX = 240 - panelWidth >> 1;
                     originY = 320 - panelHeight >> 1;
                     packageSelSprite.setAction(spriteIndex, true);
                     packageSelSprite.draw(packageImage, originX, originY);
                     if (popup == 0) {
                        drawCorners(originX, originY, panelWidth, panelHeight);
                     } else if (popup == 1) {
                        frameBounds = packageSelSprite.getRect(0, 0, 6 + choiceCursor);
                        drawCorners(originX + frameBounds[0] - 6, originY + frameBounds[1] - 6, (frameBounds[2] << 1) + 12, frameBounds[3] + 12);
                     } else if (popup == 2) {
                        frameBounds = packageSelSprite.getRect(0, 0, 8 + choiceCursor);
                        drawCorners(originX + frameBounds[0] - 6, originY + frameBounds[1] - 6, (frameBounds[2] << 1) + 12, frameBounds[3] + 12);
                     }
                  }
               } else {
                  // With only bit 1 set, the equipped area (rowCursor 0) or the bag area (1) is
                  // framed.
                  frameBounds = packageSprite.getRect(0, 0, bagSectionFrames[rowCursor]);
                  if (rowCursor == 1) {
                     drawCorners(originX + frameBounds[0] - 2, originY + frameBounds[1] - 2, 160 - frameBounds[0], 133 - frameBounds[1]);
                  } else {
                     drawCorners(originX + frameBounds[0] - 2, originY + frameBounds[1] - 2, 84 - frameBounds[0], 72 - frameBounds[1]);
                  }
               }

               // The description box shows for the equipped area and for the bag, but not while
               // the hotkey picker is open.
               if ((modeFlags & 2) != 0 || (modeFlags & 4) != 0 && (modeFlags & 128) == 0) {
                  panelWidth = 174;
                  panelHeight = 216;
                  originX = 240 - panelWidth >> 1;
                  originY = 320 - panelHeight >> 1;
                  frameBounds = packageSprite.getRect(0, 0, 61);
                  System.arraycopy(frameBounds, 0, anchorRect, 0, anchorRect.length);
                  panelWidth = 158 - anchorRect[0];
                  panelHeight = 188 - anchorRect[1];
                  startText(promptText, originX + anchorRect[0], originY + anchorRect[1], panelWidth, panelHeight);
                  scrollText();
               }
            }
         } else if (menuTab != 3 && menuTab != 8) {
            // Tab 5 shows the stored pets in rows and two icons for the equipped pet: its pet
            // frame and the frame 5 after it.
            if (menuTab == 5) {
               SceneManager.player.bodySprite.setAction(SceneManager.player.bodySprite.action, false);
               SceneManager.player.render(-originX - 35, -originY - 81);

               for (int i = 0; i < petSlots.length; i++) {
                  frameBounds = packageSprite.getRect(0, 0, 30 + (i << 3));
                  if (petSlots[i] != -1) {
                     drawFrame(jinglingImage, originX + frameBounds[0] + 25, originY + frameBounds[1] + 3, jinglingFrames, petSlots[i], 0);
                  }
               }

               if (equippedPet != -1) {
                  frameBounds = packageSprite.getRect(0, 0, 23);
                  drawFrame(jinglingImage, originX + frameBounds[0] + 15, originY + frameBounds[1] + 2, jinglingFrames, equippedPet, 0);
                  frameBounds = packageSprite.getRect(0, 0, 22);
                  drawFrame(jinglingImage, originX + frameBounds[0] + 2, originY + frameBounds[1] + 2, jinglingFrames, equippedPet + 5, 0);
               }

               // During row selection, the highlight spans rectangles 22 + 8 * row to 29 + 8 *
               // row.
               if ((modeFlags & 1) != 0 && (modeFlags & 2) == 0) {
                  System.arraycopy(frameBounds = packageSprite.getRect(0, 0, 22 + (rowCursor << 3)), 0, anchorRect, 0, anchorRect.length);
                  panelWidth = (frameBounds = packageSprite.getRect(0, 0, 29 + (rowCursor << 3)))[0] + frameBounds[2] - anchorRect[0];
                  drawCorners(originX + anchorRect[0] - 2, originY + anchorRect[1] - 2, panelWidth + 4, frameBounds[3] + 4);
               }

               System.arraycopy(frameBounds = packageSprite.getRect(0, 0, 20), 0, anchorRect, 0, anchorRect.length);
               System.arraycopy(frameBounds = packageSprite.getRect(0, 0, 18), 0, outerRect, 0, outerRect.length);
               panelWidth = outerRect[0] + outerRect[2] - anchorRect[0];
               panelHeight = outerRect[1] + outerRect[3] - anchorRect[1];
               startText("上下选择使用哪个小精灵", originX + anchorRect[0], originY + anchorRect[1], panelWidth, panelHeight);
               scrollText();
               if ((modeFlags & 2) != 0) {
                  System.arraycopy(frameBounds = packageSprite.getRect(0, 0, 30 + (rowCursor << 3)), 0, anchorRect, 0, anchorRect.length);
                  panelWidth = (frameBounds = packageSprite.getRect(0, 0, 37 + (rowCursor << 3)))[0] + frameBounds[2] - anchorRect[0];
                  drawCorners(originX + anchorRect[0] - 2, originY + anchorRect[1] - 2, panelWidth + 4, frameBounds[3] + 4);
               }
            } else if (menuTab == 6) {
               panelWidth = 174;
               panelHeight = 216;
               originX = 240 - panelWidth >> 1;
               originY = 320 - panelHeight >> 1;
               frameBounds = packageSprite.getRect(0, 0, systemMenuCursor + 22);
               drawCorners(originX + frameBounds[0] - 5, originY + frameBounds[1] - 3, frameBounds[2] + 10, frameBounds[3] + 8);
            }
         } else {
            // Tabs 3 and 8: bit 2 shows the opened quest text, bit 4 the action popup, and bit 1
            // the row selection.
            if ((modeFlags & 2) != 0) {
               System.arraycopy(frameBounds = packageSprite.getRect(0, 0, 18), 0, anchorRect, 0, anchorRect.length);
               System.arraycopy(frameBounds = packageSprite.getRect(0, 0, 19), 0, outerRect, 0, outerRect.length);
               panelWidth = anchorRect[2];
               panelHeight = outerRect[1] + outerRect[3] - anchorRect[1];
               startText(questText, originX + anchorRect[0], originY + anchorRect[1], panelWidth, panelHeight);
               scrollText();
            } else if ((modeFlags & 1) != 0 || modeFlags == 0 || (modeFlags & 4) != 0) {
               panelWidth = 174;
               panelHeight = 216;
               originX = 240 - panelWidth >> 1;
               originY = 320 - panelHeight >> 1;
               graphics.setClip(0, 0, 240, 320);
               graphics.setColor(9257224);

               // Row 0 is the mainQuest entry; rows 1..sideQuestCount read sideQuests[row - 1].
               // questRowFrames holds two frame numbers per row, whose rect runs from the first frame's
               // top-left to the bottom of the second.
               for (int i = 0; i < sideQuestCount + 1; i++) {
                  System.arraycopy(frameBounds = packageSprite.getRect(0, 0, questRowFrames[i << 1]), 0, anchorRect, 0, anchorRect.length);
                  panelWidth = (frameBounds = packageSprite.getRect(0, 0, questRowFrames[(i << 1) + 1]))[2];
                  panelHeight = frameBounds[1] + frameBounds[3] - anchorRect[1];
                  graphics.setClip(originX + anchorRect[0], originY + anchorRect[1], panelWidth, panelHeight);
                  graphics.setFont(smallFont);
                  if (i == 0 && mainQuest[0] != null) {
                     // Centres the string in the row: half the spare width and half the spare
                     // height past the smallFont height.
                     graphics.drawString(mainQuest[0], originX + anchorRect[0] + (panelWidth - graphics.getFont().stringWidth(mainQuest[0]) >> 1), originY + anchorRect[1] + (panelHeight - graphics.getFont().getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                  } else if (i > 0) {
                     graphics.drawString(sideQuests[i - 1][0], originX + anchorRect[0] + (panelWidth - graphics.getFont().stringWidth(sideQuests[i - 1][0]) >> 1), originY + anchorRect[1] + (panelHeight - graphics.getFont().getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                  }

                  if (i == rowCursor && (modeFlags & 1) != 0 && (modeFlags & 4) == 0) {
                     drawCorners(originX + anchorRect[0], originY + anchorRect[1], panelWidth, panelHeight);
                  }
               }
            }

            if ((modeFlags & 4) != 0) {
               panelWidth = 34;
               panelHeight = 43;
               originX = 240 - panelWidth >> 1;
               originY = 320 - panelHeight >> 1;
               packageSelSprite.setAction(5, true);
               packageSelSprite.draw(packageImage, originX, originY);
               frameBounds = packageSelSprite.getRect(0, 0, 6 + itemCursor);
               drawCorners(originX + frameBounds[0] - 6, originY + frameBounds[1] - 6, (frameBounds[2] << 1) + 12, frameBounds[3] + 12);
            }
         }
      }

      paintPopup();
      panelWidth = 174;
      panelHeight = 216;
      originX = 240 - panelWidth >> 1;
      originY = 320 - panelHeight >> 1;
      // Tabs switch only while no sub-mode is open. Tab 1 is skipped in both directions, so left
      // from 2 lands on 0 and right from 0 lands on 2.
      if (modeFlags == 0) {
         if (isKeyPressed(1)) {
            if (--menuTab < 0) {
               menuTab = 6;
            }

            if (menuTab == 1) {
               menuTab = 0;
            }

            // The map tab keeps the saved pose. Other tabs move the player to the origin and reset
            // the system cursor.
            if (menuTab == 4) {
               restorePlayer();
            } else {
               systemMenuCursor = 0;
               resetPlayer();
            }

            // Changing tab clears the stat deltas, resets the bag grid to top row 0 with 5 rows of
            // 4, and drops the laid-out text.
            clearStatDelta();
            gridTopRows[1] = 0;
            gridVisibleRows[1] = 5;
            gridColumns[1] = 4;
            resetText();
         } else if (isKeyPressed(2)) {
            if (++menuTab > 6) {
               menuTab = 0;
            }

            if (menuTab == 1) {
               menuTab = 2;
            }

            if (menuTab == 4) {
               restorePlayer();
            } else {
               systemMenuCursor = 0;
               resetPlayer();
            }

            clearStatDelta();
            gridTopRows[1] = 0;
            gridVisibleRows[1] = 5;
            gridColumns[1] = 4;
            resetText();
         } else if (isKeyPressed(8192)) {
            // Menu images and sprites are dropped before leaving so the collector can reclaim them
            // ahead of the next scene; the saved partner flag is put back on Actor.
            packageImage = null;
            packageSprite = null;
            packageSelSprite = null;
            jinglingImage = null;
            jinglingFrames = null;
            System.gc();
            Actor.partnerEnabled = savedPartnerEnabled;
            restorePlayer();
            setScene(38);
         }
      }

      if (menuTab == 1) {
         if (modeFlags == 0) {
            // 4360 is 0x1108, so fire, left soft or down enters the tab.
            if (isKeyPressed(4360)) {
               modeFlags |= 1;
               rowCursor = 0;
               buildSkillDetail(0);
               resetText();
               return;
            }
         } else if ((modeFlags & 4) == 0) {
            if ((modeFlags & 8) != 0) {
               if (isKeyPressed(1)) {
                  if (--itemCursor < 0) {
                     itemCursor = 5;
                     return;
                  }
               } else if (isKeyPressed(2)) {
                  if (++itemCursor > 5) {
                     itemCursor = 0;
                     return;
                  }
               } else {
                  if (isKeyPressed(4352)) {
                     // Assigning a skill to a hotkey that already holds that skill clears it.
                     // Otherwise the entry becomes 256 plus the skill row.
                     if (hotkeySlots[itemCursor] >= 0 && (hotkeySlots[itemCursor] & 256) != 0) {
                        if ((hotkeySlots[itemCursor] & 255) == rowCursor) {
                           hotkeySlots[itemCursor] = -1;
                           return;
                        }
                        hotkeySlots[itemCursor] = 256 | rowCursor;
                        return;
                     }
                     hotkeySlots[itemCursor] = 256 | rowCursor;
                     return;
                  }
                  if (isKeyPressed(8192)) {
                     modeFlags = (modeFlags &= -9) & -3;
                     return;
                  }
               }
            } else if ((modeFlags & 2) != 0) {
               if (isKeyPressed(4)) {
                  if (--itemCursor < 0) {
                     itemCursor = 1;
                     return;
                  }
               } else if (isKeyPressed(8)) {
                  if (++itemCursor > 1) {
                     itemCursor = 0;
                     return;
                  }
               } else if (isKeyPressed(4352)) {
                  // Item 0 upgrades the skill for the money in readSkillStat field 5. Without
                  // enough money a popup opens and bit 4 waits for it to close; at the level cap
                  // nothing changes.
                  if (itemCursor == 0) {
                     if (SceneManager.player.money < readSkillStat(rowCursor, 5)) {
                        showPopup("升级不成功~", 1);
                        modeFlags |= 4;
                        return;
                     }

                     if (skillLevels[rowCursor] < skillMaxLevels[rowCursor]) {
                        SceneManager.player.money -= readSkillStat(rowCursor, 5);
                        skillLevels[rowCursor]++;
                        modeFlags &= -3;
                        return;
                     }
                  } else if (itemCursor == 1) {
                     modeFlags |= 8;
                     itemCursor = 0;
                     return;
                  }
               } else if (isKeyPressed(8192)) {
                  modeFlags &= -3;
                  return;
               }
            } else if ((modeFlags & 1) != 0) {
               if (isKeyPressed(4)) {
                  if (--rowCursor < 0) {
                     rowCursor = skillRowY.length - 1;
                  }
               } else if (isKeyPressed(8)) {
                  if (++rowCursor > skillRowY.length - 1) {
                     rowCursor = 0;
                  }
               } else if (!isKeyPressed(1) && !isKeyPressed(2)) {
                  if (isKeyPressed(8192)) {
                     modeFlags &= -2;
                  } else if (isKeyPressed(4352)) {
                     modeFlags |= 2;
                     itemCursor = 0;
                  }
               }

               // Any direction key rebuilds the skill text for the new row.
               if ((pressedKeys & 15) != 0) {
                  buildSkillDetail(rowCursor);
                  resetText();
                  return;
               }
            }
         }
      } else if (menuTab == 2) {
         if (modeFlags == 0) {
            if (isKeyPressed(4360)) {
               computeItemStats(itemCursor >= 0 ? bagItems[itemCursor] : -1);
               modeFlags |= 1;
               rowCursor = 0;
               return;
            }
         } else if ((modeFlags & 1) != 0) {
            if ((modeFlags & 2) != 0) {
               // 3 means left or right: places 0 and 2 swap, 1 and 3 swap, and 4 goes to 1. Up and
               // down step through all five places with wrap.
               if (isKeyPressed(3)) {
                  if (itemCursor == 4) {
                     itemCursor = 1;
                  } else if (itemCursor <= 1) {
                     itemCursor += 2;
                  } else {
                     itemCursor -= 2;
                  }

                  buildTipText(equippedItems[itemCursor]);
                  resetText();
                  return;
               }

               if (isKeyPressed(4)) {
                  if (--itemCursor < 0) {
                     itemCursor = equippedItems.length - 1;
                  }

                  buildTipText(equippedItems[itemCursor]);
                  resetText();
                  return;
               }

               if (isKeyPressed(8)) {
                  if (++itemCursor > equippedItems.length - 1) {
                     itemCursor = 0;
                  }

                  buildTipText(equippedItems[itemCursor]);
                  resetText();
                  return;
               }

               if (isKeyPressed(4352)) {
                  if (equippedItems[itemCursor] >= 0) {
                     // changeItem returns resultAdded when the item went back into the bag; only
                     // then are stats removed and the slot cleared. On resultFull the item stays
                     // equipped.
                     if ((lastResult = changeItem(0, equippedItems[itemCursor], 1)) == resultAdded) {
                        int item = equippedItems[itemCursor];
                        // Unequipping subtracts the item's fixed values from fields 3 to 7, which
                        // are not the statDelta differences used when equipping.
                        SceneManager.player.hpCap -= readItemStat(item, 3);
                        Player.maxEnergy -= readItemStat(item, 4);
                        SceneManager.player.attack -= readItemStat(item, 5);
                        SceneManager.player.defense -= readItemStat(item, 6);
                        Player.speed -= readItemStat(item, 7);
                        // Removing weapon 6, 7 or 8 sets the weapon offset back to 0.
                        if (item == 6 || item == 7 || item == 8) {
                           Actor.weaponOffset = 0;
                        }

                        equippedItems[itemCursor] = -1;
                        return;
                     }

                     if (lastResult == resultFull) {
                        showPopup("背包已满！！", 1);
                        return;
                     }
                  }
               } else if (isKeyPressed(8192)) {
                  modeFlags &= -3;
                  return;
               }
            } else if ((modeFlags & 4) != 0) {
               if ((modeFlags & 128) != 0) {
                  if (isKeyPressed(1)) {
                     // Both keys pin choiceCursor to 0, so only hotkey slot 0 is reachable from the
                     // bag.
                     if (--choiceCursor < 0) {
                        choiceCursor = 0;
                        return;
                     }
                  } else if (isKeyPressed(2)) {
                     if (++choiceCursor > 0) {
                        choiceCursor = 0;
                        return;
                     }
                  } else {
                     if (isKeyPressed(4352)) {
                        if (hotkeySlots[choiceCursor] >= 0 && (hotkeySlots[choiceCursor] & 256) == 0) {
                           if (hotkeySlots[choiceCursor] == bagItems[itemCursor]) {
                              hotkeySlots[choiceCursor] = -1;
                              return;
                           }
                           hotkeySlots[choiceCursor] = bagItems[itemCursor];
                           return;
                        }
                        hotkeySlots[choiceCursor] = bagItems[itemCursor];
                        return;
                     }

                     if (isKeyPressed(8192)) {
                        modeFlags &= -129;
                        return;
                     }
                  }
               } else if ((modeFlags & 64) != 0) {
                  if (isKeyPressed(1)) {
                     if (--itemAmount < 0) {
                        itemAmount = 0;
                        return;
                     }
                  } else if (isKeyPressed(2)) {
                     // The amount runs from 0 up to the slot's count.
                     if (++itemAmount > bagCounts[itemCursor]) {
                        itemAmount = bagCounts[itemCursor];
                        return;
                     }
                  } else {
                     if (isKeyPressed(4352)) {
                        // After a discard, the cursor moves to the nearest used slot at or before
                        // it. Masking with 7 clears every bit above 4.
                        changeItem(1, itemCursor, itemAmount);
                        itemCursor = findValidIndex(bagItems, itemCursor, -1);
                        modeFlags &= 7;
                        if (itemCursor >= 0) {
                           buildTipText(bagItems[itemCursor]);
                        } else {
                           buildTipText(-1);
                        }

                        resetText();
                        return;
                     }

                     if (isKeyPressed(8192)) {
                        modeFlags &= 7;
                        return;
                     }
                  }
               } else if ((modeFlags & 8) != 0) {
                  if (isKeyPressed(8192)) {
                     modeFlags &= -9;
                     return;
                  }

                  // For discard-only items, confirm opens the amount picker.
                  if (isKeyPressed(4352)) {
                     modeFlags |= 64;
                     itemAmount = 0;
                     promptText = "请选择丢弃数量。\n";
                     resetText();
                     return;
                  }
               } else if ((modeFlags & 16) != 0) {
                  if (isKeyPressed(4)) {
                     if (--choiceCursor < 0) {
                        choiceCursor = 1;
                        return;
                     }
                  } else if (isKeyPressed(8)) {
                     if (++choiceCursor > 1) {
                        choiceCursor = 0;
                        return;
                     }
                  } else {
                     if (isKeyPressed(8192)) {
                        modeFlags &= -17;
                        return;
                     }

                     if (isKeyPressed(4352)) {
                        if (choiceCursor == 0) {
                           // equip the item; the previously equipped one goes back to the bag
                           byte item;
                           int result;
                           if ((item = bagItems[itemCursor]) >= 0 && item <= armNames.length - 1) {
                              int slot;
                              if ((slot = readItemStat(item, 1)) <= 0) {
                                 result = -2;
                              } else {
                                 int previous;
                                 // Equipping the item already worn does nothing.
                                 if ((previous = equippedItems[slot - 1]) == item) {
                                    result = -2;
                                 } else if (readItemStat(item, 2) <= SceneManager.player.level) {
                                    // statDelta holds the signed differences shown in the
                                    // equipment panel, so adding them is the only stat change on
                                    // equip; the replaced item's own values are not subtracted
                                    // separately here.
                                    computeItemStats(item);
                                    SceneManager.player.hpCap += statDelta[0];
                                    Player.maxEnergy += statDelta[1];
                                    SceneManager.player.attack += statDelta[2];
                                    SceneManager.player.defense += statDelta[3];
                                    Player.speed += statDelta[4];
                                    equippedItems[slot - 1] = item;
                                    // Weapons 6, 7 and 8 set weapon offsets 0, 4 and 8.
                                    if (item == 6) {
                                       Actor.weaponOffset = 0;
                                    } else if (item == 7) {
                                       Actor.weaponOffset = 4;
                                    } else if (item == 8) {
                                       Actor.weaponOffset = 8;
                                    }

                                    result = previous;
                                 } else {
                                    showPopup("等级不够~", 1);
                                    result = -2;
                                 }
                              }
                           } else {
                              result = -2;
                           }

                           // On success, the bag slot takes the previously equipped id, or -1,
                           // which compactBag then closes. For example, equipping armor 10 over 9
                           // leaves 9 in the bag where 10 was.
                           if (result != -2) {
                              bagItems[itemCursor] = (byte) result;
                              compactBag(itemCursor);
                              if (itemCursor >= 0) {
                                 buildTipText(bagItems[itemCursor]);
                              } else {
                                 buildTipText(-1);
                              }
                           }

                           modeFlags &= -17;
                        } else {
                           // Option 1 discards one of the item.
                           changeItem(1, itemCursor, 1);
                           if ((itemCursor = findValidIndex(bagItems, itemCursor, -1)) >= 0) {
                              buildTipText(bagItems[itemCursor]);
                           } else {
                              buildTipText(-1);
                           }

                           modeFlags &= -17;
                        }

                        resetText();
                        return;
                     }
                  }
               } else if ((modeFlags & 32) != 0) {
                  if (isKeyPressed(4)) {
                     if (--choiceCursor < 0) {
                        choiceCursor = 2;
                        return;
                     }
                  } else if (isKeyPressed(8)) {
                     if (++choiceCursor > 2) {
                        choiceCursor = 0;
                        return;
                     }
                  } else {
                     if (isKeyPressed(8192)) {
                        modeFlags &= -33;
                        return;
                     }

                     // 4360 confirms. Option 2 uses the item, 0 opens the hotkey picker for this
                     // slot, and 1 opens the discard amount picker.
                     if (isKeyPressed(4360)) {
                        if (choiceCursor == 2) {
                           useItem(itemCursor, bagItems[itemCursor]);
                           if ((itemCursor = findValidIndex(bagItems, itemCursor, -1)) >= 0) {
                              buildTipText(bagItems[itemCursor]);
                           } else {
                              buildTipText(-1);
                           }

                           modeFlags &= -33;
                        } else if (choiceCursor == 0) {
                           // quickSlotIndex takes this bag slot, so the '#' key in play uses it.
                           quickSlotIndex = itemCursor;
                           itemCursor = findValidIndex(bagItems, itemCursor, -1);
                           modeFlags = (modeFlags &= 7) | 128;
                           choiceCursor = 0;
                        } else if (choiceCursor == 1) {
                           modeFlags |= 64;
                           itemAmount = 0;
                           promptText = "请选择丢弃数量。\n";
                        }

                        resetText();
                        return;
                     }
                  }
               } else {
                  // Row count is gridItemCounts[1] / gridColumns[1] rounded up; 10 entries at 4 per row
                  // give 3 rows. moveCursor returns the new index and the new scroll row.
                  itemCursor = (cursorResult = moveCursor(gridItemCounts[1] % gridColumns[1] == 0 ? gridItemCounts[1] / gridColumns[1] : gridItemCounts[1] / gridColumns[1] + 1, gridItemCounts[1], itemCursor, gridTopRows[1], gridVisibleRows[1], gridColumns[1]))[0];
                  gridTopRows[1] = cursorResult[1];
                  if ((pressedKeys & 15) != 0 && itemCursor >= 0) {
                     buildTipText(bagItems[itemCursor]);
                     computeItemStats(bagItems[itemCursor]);
                     resetText();
                  }

                  if (isKeyPressed(4352)) {
                     if (itemCursor >= 0 && bagItems[itemCursor] >= 0) {
                        // Field 1 picks the popup: -1 for discard-only, 0 for usable, and above 0
                        // for equipment.
                        if ((itemKind = readItemStat(bagItems[itemCursor], 1)) == -1) {
                           modeFlags |= 8;
                        } else if (itemKind == 0) {
                           modeFlags |= 32;
                        } else if (itemKind > 0) {
                           modeFlags |= 16;
                        }

                        choiceCursor = 0;
                        return;
                     }
                  } else if (isKeyPressed(8192)) {
                     // Leaving the bag also clears the stat differences shown for the last selection.
                     modeFlags &= -5;
                     clearStatDelta();
                     return;
                  }
               }
            } else if (isKeyPressed(1)) {
               if (--rowCursor < 0) {
                  rowCursor = 1;
                  return;
               }
            } else if (isKeyPressed(2)) {
               if (++rowCursor > 1) {
                  rowCursor = 0;
                  return;
               }
            } else {
               // Entering the equipped area starts at place 0. Entering the bag starts at the
               // first used slot, or at -1 with no text when the bag is empty.
               if (isKeyPressed(4360)) {
                  itemCursor = 0;
                  if (rowCursor == 0) {
                     modeFlags |= 2;
                     buildTipText(equippedItems[itemCursor]);
                  } else {
                     itemCursor = findValidIndex(bagItems, itemCursor, 0);
                     modeFlags |= 4;
                     if (itemCursor >= 0) {
                        buildTipText(bagItems[itemCursor]);
                     } else {
                        buildTipText(-1);
                     }

                     gridTopRows[1] = 0;
                  }

                  resetText();
                  return;
               }

               if (isKeyPressed(8192)) {
                  modeFlags &= -2;
                  return;
               }
            }
         }
      } else if (menuTab == 3 || menuTab == 8) {
         if (modeFlags == 0) {
            if (isKeyPressed(4360)) {
               modeFlags |= 1;
               rowCursor = 0;
               return;
            }
         } else if ((modeFlags & 4) != 0) {
            if (isKeyPressed(4)) {
               if (--itemCursor < 0) {
                  itemCursor = 0;
                  return;
               }
            } else if (isKeyPressed(8)) {
               if (++itemCursor > 0) {
                  itemCursor = 0;
                  return;
               }
            } else if (isKeyPressed(4352)) {
               if (itemCursor == 0) {
                  modeFlags = (modeFlags &= -5) | 2;
                  // Opening an entry switches to view 8 with bit 2 set; the cancel key in the
                  // bit 2 branch restores tab 3.
                  menuTab = 8;
                  questText = sideQuests[rowCursor - 1][1];
                  resetText();
                  return;
               }

               if (itemCursor == 1) {
                  removeSideQuest(rowCursor - 1);
                  modeFlags &= -5;

                  // After a removal, the cursor moves to the nearest row at or above it that still
                  // holds a side quest, or to row 0.
                  for (int entry = rowCursor; entry >= 0; entry--) {
                     if (entry == 0) {
                        rowCursor = 0;
                     } else if (sideQuests[entry - 1][0] != null) {
                        rowCursor = entry;
                        return;
                     }
                  }
               }
            } else if (isKeyPressed(8192)) {
               modeFlags &= -5;
               return;
            }
         } else if ((modeFlags & 2) != 0) {
            if (isKeyPressed(8192)) {
               modeFlags &= -3;
               menuTab = 3;
               return;
            }
         } else if (isKeyPressed(4)) {
            if (--rowCursor < 0) {
               if (sideQuestCount > 0) {
                  rowCursor = sideQuestCount;
                  return;
               }
               rowCursor = 0;
               return;
            }
         } else if (isKeyPressed(8)) {
            if (++rowCursor > sideQuestCount) {
               rowCursor = 0;
               return;
            }
         } else if (isKeyPressed(4352)) {
            // Row 0 opens the main quest text when a title is set. Other rows with a quest open
            // the action popup.
            if (rowCursor == 0 && mainQuest[0] != null) {
               modeFlags |= 2;
               menuTab = 8;
               questText = mainQuest[1];
               resetText();
               return;
            }

            if (rowCursor > 0 && sideQuests[rowCursor - 1][0] != null) {
               modeFlags |= 4;
               itemCursor = 0;
               return;
            }
         } else if (isKeyPressed(8192)) {
            modeFlags &= -2;
            return;
         }
      } else if (menuTab == 5) {
         if (modeFlags == 0) {
            if (isKeyPressed(4360)) {
               modeFlags |= 1;
               rowCursor = 0;
               return;
            }
         } else if ((modeFlags & 2) != 0) {
            if (!isKeyPressed(4352) && isKeyPressed(8192)) {
               modeFlags &= -3;
               return;
            }
         } else if ((modeFlags & 1) != 0) {
            // Row 0 is the equipped pet and rows 1..petCount map to petSlots[row - 1].
            if (isKeyPressed(4)) {
               if (--rowCursor < 0) {
                  rowCursor = petCount;
               }
            } else if (isKeyPressed(8) && ++rowCursor > petCount) {
               rowCursor = 0;
            }

            // Confirm on row 0 puts the equipped pet back into storage. Confirm on a stored pet
            // equips it, swapping with the current pet when there is one.
            if (isKeyPressed(4352)) {
               if (rowCursor == 0) {
                  if (equippedPet != -1) {
                     // An unequipped pet goes into the last slot, petSlots[petCount], before
                     // normalizeSlots runs.
                     petSlots[petCount] = equippedPet;
                     equippedPet = -1;
                     Actor.partnerId = 0;
                  }
               } else if (equippedPet == -1) {
                  // Taking a pet out empties its slot and moves the cursor to row 0, the equipped
                  // row. Pet ids start at 6, so pet 6 gives partnerId 0.
                  Actor.partnerId = (equippedPet = petSlots[rowCursor - 1]) - 6;
                  petSlots[rowCursor - 1] = -1;
                  rowCursor = 0;
               } else {
                  int previous = equippedPet;
                  equippedPet = petSlots[rowCursor - 1];
                  petSlots[rowCursor - 1] = previous;
                  Actor.partnerId = equippedPet - 6;
               }

               // normalizeSlots repacks the stored pets and updates the pet icon and the weapon
               // level offset.
               normalizeSlots();
               return;
            }

            if (isKeyPressed(8192)) {
               modeFlags &= -2;
               return;
            }
         }
      } else if (menuTab == 6) {
         if (isKeyPressed(4)) {
            if (--systemMenuCursor < 0) {
               systemMenuCursor = 3;
               return;
            }
         } else if (isKeyPressed(8)) {
            if (++systemMenuCursor > 3) {
               systemMenuCursor = 0;
               return;
            }
         } else {
            if (isKeyPressed(8192)) {
               packageImage = null;
               packageSprite = null;
               jinglingImage = null;
               jinglingFrames = null;
               System.gc();
               Actor.partnerEnabled = savedPartnerEnabled;
               setScene(38);
               return;
            }

            if (isKeyPressed(4352)) {
               switch (systemMenuCursor) {
                  case 0:
                     packageImage = null;
                     packageSprite = null;
                     packageSelSprite = null;
                     jinglingImage = null;
                     jinglingFrames = null;
                     System.gc();
                     restorePlayer();
                     Actor.partnerEnabled = savedPartnerEnabled;
                     setScene(38);
                     return;
                  case 1:
                     // add the play time since the last save before saving
                     recordTimes[slotIndex] += (int) (System.currentTimeMillis() - playStartTime);
                     readOrWriteLevelRecord(true, slotIndex);
                     playStartTime = System.currentTimeMillis();
                     showPopup("保存成功。", 1);
                     return;
                  case 2:
                     helpOpenedFrom = 2;
                     helpLines = segmentString(" 方向键或2,4,6,8=4方向行走\n 数字0键=吃东西\n #键=物品快捷键 \n 数字5键=攻击\n 数字1,3键=释放技能\n 左软键=菜单", 220);
                     setScene(6);
                     return;
                  case 3:
                     confirmMenuReturn = true;
                     setScene(88);
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

    /**
     * Maps equippedPet (pet ids 6 to 9, or -1 for none) to petIconFrame and
     * Actor.weaponLevelOffset. Any other value leaves both as they were, but the slots are still
     * compacted.
     */
    private static void normalizeSlots() {
        if (equippedPet == 7) {
            petIconFrame = 2;
            Actor.weaponLevelOffset = 64;
        } else if (equippedPet == 8) {
            petIconFrame = 3;
            Actor.weaponLevelOffset = 32;
        } else if (equippedPet == 9) {
            petIconFrame = 4;
            Actor.weaponLevelOffset = 16;
        } else if (equippedPet == 6) {
            petIconFrame = 1;
            Actor.weaponLevelOffset = 0;
        } else if (equippedPet == -1) {
            petIconFrame = 0;
            Actor.weaponLevelOffset = 0;
        }

        // Compact the used slots to the front
        int count = 0;
        int[] slots = {-1, -1, -1, -1};
        int filled = 0;
        for (int idx = 0; idx < petSlots.length; idx++) {
            if (petSlots[idx] != -1) {
                count++;
                slots[filled] = petSlots[idx];
                filled++;
            }
        }
        System.arraycopy(slots, 0, petSlots, 0, slots.length);
        petCount = count;
    }

    /**
     * Draws one scrolling grid of item icons. gridTopRows[group] is the top row,
     * gridVisibleRows[group] the number of visible rows and gridColumns[group] the number of
     * columns. As a side effect, the count of entries that are not negative is stored into
     * gridItemCounts[group], which the cursor code later reads as the item count.
     */
    private static void drawItemGrid(ScriptRunner sprite, byte[] items, byte[] counts, int startIndex, int baseX, int baseY, int group) {
        gridItemCount = 0;

        for (int k = 0; k < items.length; k++) {
            if (items[k] >= 0) {
                gridItemCount++;
            }
        }

        gridItemCounts[group] = gridItemCount;

        // rowEnd is cut back to the rows that hold items. For example, 10 items in 4 columns fill
        // 3 rows, so with top 0 and 5 visible rows only rows 0 to 2 are drawn.
        int rowEnd = gridTopRows[group] + gridVisibleRows[group];

        // Stop at the last row that holds items
        if (gridTopRows[group] + gridVisibleRows[group] > (gridItemCounts[group] % gridColumns[group] == 0 ? gridItemCounts[group] / gridColumns[group] : gridItemCounts[group] / gridColumns[group] + 1)) {
            rowEnd = gridItemCounts[group] % gridColumns[group] == 0 ? gridItemCounts[group] / gridColumns[group] : gridItemCounts[group] / gridColumns[group] + 1;
        }

        for (int row = gridTopRows[group]; row < rowEnd; row++) {
            for (int col = 0; col < gridColumns[group]; col++) {
                int index;

                if ((index = row * gridColumns[group] + col) < items.length && items[index] >= 0) {
                    // Cell frames start at startIndex for the first visible row.
                    frameBounds = sprite.getRect(0, 0, startIndex + (row - gridTopRows[group]) * gridColumns[group] + col);
                    graphics.setClip(baseX + frameBounds[0], baseY + frameBounds[1], 16, 16);
                    graphics.drawImage(armImage, baseX + frameBounds[0] - (items[index] % 10 << 4), baseY + frameBounds[1] - (items[index] / 10 << 4) + 2, Graphics.TOP | Graphics.LEFT);

                    // Counts are drawn right-aligned at the cell's right edge, and only when above
                    // 0. The shop grid passes null for counts.
                    if (counts != null && counts[index] > 0) {
                        drawNumber(String.valueOf(counts[index]), baseX + frameBounds[0] + frameBounds[2], baseY + frameBounds[1] + 4, -1, 0);
                    }
                }
            }
        }
    }

    private static int[] moveCursor(int count, int size, int cursor, int top, int visible, int step) {
        // Tests the field itemCursor, not the cursor argument. An empty grid reports -1 and top 0.
        if (itemCursor < 0) {
            cursorResult[0] = -1;
            cursorResult[1] = 0;
            return cursorResult;
        }

        // Up moves one row (step items) unless that would go below 0, and scrolls up one row. Down
        // moves one row while it stays within size. With more rows than visible, moving past the
        // last visible row scrolls down one, capped at count - visible, and a short last row
        // clamps the cursor to the last item.
        if (isKeyPressed(4)) {
            if ((cursor -= step) < 0) {
                cursor += step;
            }

            if (--top < 0) {
                top = 0;
            }
        } else if (isKeyPressed(8)) {
            cursor += step;
            if (count <= visible) {
                if (cursor > size - 1) {
                    cursor -= step;
                }
            } else if (cursor >= visible * step) {
                top++;
                if (top + visible > count) {
                    top = count - visible;
                }

                if (size % step != 0) {
                    if (cursor <= count * step - 1) {
                        if (cursor > size - 1) {
                            cursor = size - 1;
                        }
                    } else if (cursor > size - 1) {
                        cursor -= step;
                    }
                } else if (cursor > size - 1) {
                    cursor -= step;
                }
            }
        } else if (isKeyPressed(1)) {
            if (--cursor < 0) {
                cursor = 0;
            }
            if (count > visible) {
                if (cursor >= visible * step) {
                    top = cursor / step + 1 - visible;
                } else {
                    top = 0;
                }
            }
        } else if (isKeyPressed(2)) {
            cursor++;
            if (cursor > size - 1) {
                cursor = size - 1;
            }
            if (count > visible) {
                if (cursor >= visible * step) {
                    top = cursor / step + 1 - visible;
                } else {
                    top = 0;
                }
            }
        }

        cursorResult[0] = cursor;
        cursorResult[1] = top;
        return cursorResult;
    }

    /**
     * which 0 frames the cell at itemCursor; any other value frames the one at choiceCursor.
     */
    private static void drawHotkeyPicker(int which, int x, int y) {
        frameBounds = packageSprite.getRect(0, 0, 39);
        x += 5;
        y += 15;

        labelSprite.setAction(1, true);
        labelSprite.draw(labelImage, x + frameBounds[0], y + frameBounds[1]);
        System.arraycopy(frameBounds, 0, anchorRect, 0, anchorRect.length);

        for (int i = 0; i < hotkeySlots.length; i++) {
            if (hotkeySlots[i] >= 0) {
                frameBounds = labelSprite.getRect(0, 0, i);
                // Bit 0x100 marks an entry drawn from the skill image
                if ((hotkeySlots[i] & 0x100) != 0) {
                    spriteIndex = hotkeySlots[i] & 0xff;
                    graphics.setClip(x + anchorRect[0] + frameBounds[0] + 4, y + anchorRect[1] + frameBounds[1] + 4, skillFrames[(spriteIndex << 2) + 2], skillFrames[(spriteIndex << 2) + 3]);
                    graphics.drawImage(skillImage, x + anchorRect[0] + frameBounds[0] + 4 - skillFrames[spriteIndex << 2], y + anchorRect[1] + frameBounds[1] + 4 - skillFrames[(spriteIndex << 2) + 1], Graphics.TOP | Graphics.LEFT);
                } else {
                    spriteIndex = hotkeySlots[i];
                    graphics.setClip(x + anchorRect[0] + frameBounds[0] + 4, y + anchorRect[1] + frameBounds[1] + 4, 16, 16);
                    // Item hotkeys show the 16 by 16 armImage cell of their id, as in the bag
                    // grid.
                    graphics.drawImage(armImage, x + anchorRect[0] + frameBounds[0] + 4 - (spriteIndex % 10 << 4), y + anchorRect[1] + frameBounds[1] + 4 - (spriteIndex / 10 << 4) + 2, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        labelSprite.setAction(1, true);
        if (which == 0) {
            frameBounds = labelSprite.getRect(0, 0, itemCursor);
        } else {
            frameBounds = labelSprite.getRect(0, 0, choiceCursor);
        }

        drawCorners(x + anchorRect[0] + frameBounds[0] - 2, y + anchorRect[1] + frameBounds[1] - 2, frameBounds[2] + 4, frameBounds[3] + 4);
    }

    private static void clearStatDelta() {
        for (int i = 0; i < statDelta.length; i++) {
            statDelta[i] = 0;
        }
    }

    private static void buildSkillDetail(int index) {
        // An out-of-range index clears skillInfoText instead of throwing. Lines use readSkillStat
        // fields 2 to 5 of the entry.
        if (index >= 0 && index < skillNames.length) {
            // @c3 colours the name and @c4 the body when renderText draws the lines.
            skillInfoText = new StringBuffer().append("@c3").append(skillNames[index]).append("\n").append("@c4").append(skillDescriptions[index]).append("\n").append("增加攻击力：").append(readSkillStat(index, 2)).append("\n").append("消耗灵力：").append(readSkillStat(index, 3)).append("\n").append("冷却时间：").append(readSkillStat(index, 4)).append("秒").append("\n").append("需要元神：").append(readSkillStat(index, 5)).append("个").toString();
        } else {
            skillInfoText = null;
        }
    }

    private static void buildTipText(int index) {
        if (index >= 0 && index < armNames.length) {
            promptText = new StringBuffer().append("@c3").append(armNames[index]).append("\n").append("@c4").append(armDescriptions[index]).toString();

            for (int i = 0; i < itemAttributeLabels.length; i++) {
                // Only stats above zero are listed. Stat label i pairs with readItemStat column i + 2,
                // and itemKind serves only as scratch here.
                if ((itemKind = readItemStat(index, i + 2)) > 0) {
                    promptText = new StringBuffer().append(promptText).append("\n").append(itemAttributeLabels[i]).append(itemKind).toString();
                }
            }
        } else {
            promptText = null;
        }
    }

    /**
     * Lays out the text once, until resetText clears textBoxLaidOut, so any new text needs resetText
     * first or the old lines stay.
     */
    private static void startText(String text, int x, int y, int width, int height) {
        if (text != null) {
            if (!textBoxLaidOut) {
                textBoxLines = segmentString(text, width - 20);
                textBoxFirstLine = 0;
                textBoxLineHeight = smallFontHeight + 4;
                // Visible lines come from the height less a 4-pixel margin, and the block is
                // centred. Example: smallFontHeight 16 and height 100 give 20-pixel lines, 4 of them,
                // an 80-pixel window, starting 10 pixels below y.
                textBoxVisibleLines = (height - 4) / textBoxLineHeight;
                textBoxEndPause = 0;
                textBoxWidth = width - 20;
                textBoxHeight = textBoxVisibleLines * textBoxLineHeight;
                textBoxX = x + 10;
                textBoxTop = textBoxScrollY = y + (height - textBoxHeight >> 1);
                textBoxLaidOut = true;
            }

            // Start scrolling after a short delay
            if (textBoxStartDelay++ > 30) {
                // textBoxStartDelay counts calls, so scrolling begins on the 32nd call after a
                // reset.
                textBoxScrolling = true;
            }
        }
    }

    private static void resetText() {
        // The next startText lays its text out again and restarts the scroll delay.
        textBoxLaidOut = false;
        textBoxStartDelay = 0;
        textBoxScrolling = false;
        textBoxLines = null;
        System.gc();
    }

    private static void scrollText() {
        if (textBoxLines != null) {
            graphics.setClip(textBoxX, textBoxTop, textBoxWidth, textBoxHeight);
            graphics.setColor(9257224);
            if (textBoxFirstLine < textBoxLines.length) {
                // One line more than fits is drawn, so the next line slides in from below while
                // the text scrolls.
                for (int line = textBoxFirstLine; line < textBoxFirstLine + textBoxVisibleLines + 1; line++) {
                    if (line < textBoxLines.length) {
                        renderText(textBoxLines[line], textBoxX, textBoxScrollY + (line - textBoxFirstLine) * textBoxLineHeight);
                    }
                }

                // The text moves up one pixel per call. Once it has moved past one line height,
                // the offset snaps back and the first line advances; with 20-pixel lines that
                // takes 21 calls per line.
                if (textBoxScrolling && --textBoxScrollY < textBoxTop - textBoxLineHeight) {
                    textBoxScrollY = textBoxTop;
                    textBoxFirstLine++;
                    return;
                }
            } else if (textBoxEndPause++ > 30) {
                textBoxEndPause = 0;
                textBoxFirstLine = 0;
                textBoxScrollY = textBoxTop + textBoxHeight;
            }
        }
    }

    private static void drawProgressBar(int x, int y, int width, int height, int color, int value, int max) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(color);
        // (width - 1) * value / max pixels are filled: a bar 117 wide at 50 of 100 fills 58. A max
        // of 0 throws ArithmeticException.
        int barWidth = (width - 1) * value / max;
        graphics.fillRoundRect(x, y, barWidth, height - 1, 8, 8);
    }

    private static void drawOutlinedText(String text, int x, int y, int textColor, int outlineColor) {
        // The text is drawn four times, each shifted by one pixel, to make the outline, then once
        // in place on top.
        graphics.setColor(6702642);
        graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * shopKind 0, 1 and 2 choose the stock list and panel action. Other values set no action and
     * keep the previous shopItems.
     */
    private static void loadShop(int shopKind) {
        shopType = shopKind;
        packageImage = loadImage("/package.png");
        packageSprite = new ScriptRunner(loadAnimation("/package.bin", 0));
        packageSelSprite = new ScriptRunner(loadAnimation("/packagesel.bin", 0));
        jinglingImage = loadImage("/jingling.png");
        jinglingFrames = loadModelData("/jingling.bin", 0);

        if (shopKind == 0) {
            packageSprite.setAction(11, true);
            shopPanelAction = 11;
        } else if (shopKind == 1) {
            packageSprite.setAction(10, true);
            shopPanelAction = 10;
        } else if (shopKind == 2) {
            packageSprite.setAction(10, true);
            shopPanelAction = 10;
        }

        // Copy the stock list of this shop
        if (shopKind == 0) {
            shopItems = new byte[consumableIds.length];
            System.arraycopy(consumableIds, 0, shopItems, 0, shopItems.length);
        } else if (shopKind == 1) {
            shopItems = new byte[armorIds.length];
            System.arraycopy(armorIds, 0, shopItems, 0, shopItems.length);
        } else if (shopKind == 2) {
            shopItems = new byte[weaponIds.length];
            System.arraycopy(weaponIds, 0, shopItems, 0, shopItems.length);
        }

        // Both grids start at the top with 5 visible rows of 4 columns. The bag is merged and
        // compacted first, so its items are packed.
        rowCursor = 0;
        itemCursor = 0;
        gridTopRows[1] = 0;
        gridTopRows[0] = 0;
        gridVisibleRows[1] = 5;
        gridVisibleRows[0] = 5;
        gridColumns[1] = 4;
        gridColumns[0] = 4;
        mergeStacks();
        compactBag(0);
        setScene(33);
        resetText();
    }

    private static void drawShop() {
        panelWidth = 174;
        panelHeight = 216;
        originX = 240 - panelWidth >> 1;
        originY = 320 - panelHeight >> 1;

        // Whenever packageSprite.finished(10, 11) reports true, the shop's panel action is set
        // again.
        if (packageSprite.finished(10, 11)) {
            packageSprite.setAction(shopPanelAction, true);
        }

        packageSprite.draw(packageImage, originX, originY);
        frameBounds = packageSprite.getRect(0, 0, 7);
        drawNumber(String.valueOf(SceneManager.player.money), originX + frameBounds[0] + frameBounds[2] - 4, originY + frameBounds[1], -1, 0);
        // The stock grid uses cell frames from 11 and shows no counts; the bag grid uses frames
        // from 31 and shows counts.
        drawItemGrid(packageSprite, shopItems, null, 11, originX, originY, 0);
        drawItemGrid(packageSprite, bagItems, bagCounts, 31, originX, originY, 1);

        // Shop bits: 0 selects the stock or bag area, 1 is the stock grid, 2 the bag grid, 4 the
        // buy amount and 8 the sell amount.
        if (modeFlags == 0) {
            // shopTabFrames holds a first and last frame per tab; the frame spans both.
            System.arraycopy(frameBounds = packageSprite.getRect(0, 0, shopTabFrames[rowCursor << 1]), 0, anchorRect, 0, anchorRect.length);
            System.arraycopy(frameBounds = packageSprite.getRect(0, 0, shopTabFrames[(rowCursor << 1) + 1]), 0, outerRect, 0, outerRect.length);
            drawCorners(originX + anchorRect[0] - 2, originY + anchorRect[1] - 2, outerRect[0] + outerRect[2] - anchorRect[0] + 4, outerRect[1] + outerRect[3] - anchorRect[1] + 4);
        } else if ((modeFlags & 4) != 0 || (modeFlags & 8) != 0) {
            // Quantity popup for buying or selling
            panelWidth = 50;
            panelHeight = 34;
            originX = 240 - panelWidth >> 1;
            originY = 320 - panelHeight >> 1;
            packageSelSprite.setAction(2, false);
            packageSelSprite.draw(packageImage, originX, originY);

            if (itemAmount >= 10) {
                drawNumber(String.valueOf(itemAmount), originX + 31, originY + 24, 1, 0);
            } else {
                drawNumber(String.valueOf(itemAmount), originX + 38, originY + 24, 1, 0);
            }
        } else if ((modeFlags & 1) != 0) {
            if (itemCursor >= 0) {
                frameBounds = packageSprite.getRect(0, 0, 11 + itemCursor - gridTopRows[0] * gridColumns[0]);
                drawCorners(originX + frameBounds[0] - 2, originY + frameBounds[1] - 2, frameBounds[2] + 4, frameBounds[3] + 4);
            }
        } else if ((modeFlags & 2) != 0 && itemCursor >= 0) {
            frameBounds = packageSprite.getRect(0, 0, 31 + itemCursor - gridTopRows[1] * gridColumns[1]);
            drawCorners(originX + frameBounds[0] - 2, originY + frameBounds[1] - 2, frameBounds[2] + 4, frameBounds[3] + 4);
        }

        if (modeFlags != 0) {
            panelWidth = 174;
            panelHeight = 216;
            originX = 240 - panelWidth >> 1;
            originY = 320 - panelHeight >> 1;
            System.arraycopy(frameBounds = packageSprite.getRect(0, 0, 51), 0, anchorRect, 0, anchorRect.length);
            System.arraycopy(frameBounds = packageSprite.getRect(0, 0, 8), 0, outerRect, 0, outerRect.length);
            panelWidth = outerRect[0] + outerRect[2] - anchorRect[0];
            panelHeight = outerRect[1] + outerRect[3] - anchorRect[1];
            startText(promptText, originX + anchorRect[0], originY + anchorRect[1], panelWidth, panelHeight);
            scrollText();
        }
        paintPopup();

        if (modeFlags == 0) {
            if (isKeyPressed(1)) {
                if (--rowCursor < 0) {
                    rowCursor = 1;
                    return;
                }
            } else if (isKeyPressed(2)) {
                if (++rowCursor > 1) {
                    rowCursor = 0;
                    return;
                }
            } else {
                if (isKeyPressed(4360)) {
                    itemCursor = 0;
                    if (rowCursor == 0) {
                        modeFlags |= 1;
                    } else if (rowCursor == 1) {
                        modeFlags |= 2;
                        itemCursor = findValidIndex(bagItems, itemCursor, 1);
                    }
                    gridTopRows[1] = 0;
                    gridTopRows[0] = 0;
                    return;
                }

                // Drops the shop images before leaving; Actor.partnerEnabled is restored from
                // savedPartnerEnabled.
                if (isKeyPressed(8192)) {
                    packageImage = null;
                    packageSprite = null;
                    packageSelSprite = null;
                    jinglingImage = null;
                    jinglingFrames = null;
                    System.gc();
                    Actor.partnerEnabled = savedPartnerEnabled;
                    setScene(38);
                    return;
                }
            }
        } else if ((modeFlags & 4) != 0 || (modeFlags & 8) != 0) {
            if (isKeyPressed(1)) {
                if (--itemAmount < 0) {
                    itemAmount = 0;
                    return;
                }
            } else if (isKeyPressed(2)) {
                if ((modeFlags & 4) != 0) {
                    // A purchase is capped at 40, the stack limit; a sale is capped at the slot's
                    // count.
                    if (++itemAmount > 40) {
                        itemAmount = 40;
                        return;
                    }
                } else if ((modeFlags & 8) != 0) {
                    if (++itemAmount > bagCounts[itemCursor]) {
                        itemAmount = bagCounts[itemCursor];
                        return;
                    }
                }
            } else if (isKeyPressed(4352)) {
                if ((modeFlags & 4) != 0) {
                    // Field 8 is the unit price. If price times amount exceeds the money, a popup
                    // shows. Otherwise the items go in first, and money is taken only when
                    // changeItem did not report the bag full.
                    if (readItemStat(shopItems[itemCursor], 8) * itemAmount > SceneManager.player.money) {
                        showPopup("金钱不足~~\n", 1);
                    } else if (itemAmount > 0 && changeItem(0, shopItems[itemCursor], itemAmount) == resultFull) {
                        showPopup("背包已满！！", 1);
                    } else if (itemAmount > 0) {
                        System.out.println(new StringBuffer().append("sIndex111===").append(itemCursor).toString());
                        // Column 8 is the unit price. The total is charged once the items are in
                        // the bag, and its sign is flipped to lower the money.
                        SceneManager.player.addMoney(-readItemStat(shopItems[itemCursor], 8) * itemAmount);
                        itemCursor = findValidIndex(shopItems, itemCursor, 1);
                        System.out.println(new StringBuffer().append("sIndex222===").append(itemCursor).toString());
                        showPopup("购买成功~", 1);
                    }
                    buildTipText(shopItems[itemCursor]);
                    resetText();
                    modeFlags &= ~4;
                    return;
                } else if ((modeFlags & 8) != 0) {
                    if (itemAmount > 0) {
                        // A sale pays half the total, rounded down: price 25 times 3 is 75, which
                        // pays 37.
                        SceneManager.player.addMoney(readItemStat(bagItems[itemCursor], 8) * itemAmount >> 1);
                        changeItem(1, itemCursor, itemAmount);
                        itemCursor = findValidIndex(bagItems, itemCursor, -1);
                        showPopup("卖出成功~", 1);
                    }

                    if (itemCursor >= 0) {
                        buildTipText(bagItems[itemCursor]);
                    } else {
                        buildTipText(-1);
                    }

                    resetText();
                    modeFlags &= ~8;
                    return;
                }
            } else if (isKeyPressed(8192)) {
                if ((modeFlags & 4) != 0) {
                    modeFlags &= ~4;
                    return;
                } else if ((modeFlags & 8) != 0) {
                    modeFlags &= ~8;
                    return;
                }
            }
        } else if ((modeFlags & 1) != 0) {
            itemCursor = (cursorResult = moveCursor(gridItemCounts[0] % gridColumns[0] == 0 ? gridItemCounts[0] / gridColumns[0] : gridItemCounts[0] / gridColumns[0] + 1, gridItemCounts[0], itemCursor, gridTopRows[0], gridVisibleRows[0], gridColumns[0]))[0];
            gridTopRows[0] = cursorResult[1];
            if ((pressedKeys & 0xf) != 0) {
                if (itemCursor >= 0) {
                    buildTipText(shopItems[itemCursor]);
                    resetText();
                    return;
                }
            } else if (isKeyPressed(4352)) {
                if (itemCursor >= 0 && shopItems[itemCursor] >= 0) {
                    if (readItemStat(shopItems[itemCursor], 8) > SceneManager.player.money) {
                        showPopup("金钱不足~~\n", 1);
                        return;
                    } else if (shopType == 0) {
                        modeFlags |= 4;
                        promptText = "选择购买数量~~\n";
                        itemAmount = 0;
                        resetText();
                        return;
                    } else if (changeItem(0, shopItems[itemCursor], itemAmount) == resultFull) {
                        showPopup("背包已满！！", 1);
                        return;
                    } else {
                        SceneManager.player.addMoney(-readItemStat(shopItems[itemCursor], 8));
                        itemCursor = findValidIndex(shopItems, itemCursor, 1);
                        showPopup("购买成功~", 1);
                        return;
                    }
                }
            } else if (isKeyPressed(8192)) {
                modeFlags = 0;
                return;
            }
        } else if ((modeFlags & 2) != 0) {
            itemCursor = (cursorResult = moveCursor(gridItemCounts[1] % gridColumns[1] == 0 ? gridItemCounts[1] / gridColumns[1] : gridItemCounts[1] / gridColumns[1] + 1, gridItemCounts[1], itemCursor, gridTopRows[1], gridVisibleRows[1], gridColumns[1]))[0];
            gridTopRows[1] = cursorResult[1];
            if ((pressedKeys & 0xf) != 0) {
                if (itemCursor >= 0) {
                    buildTipText(bagItems[itemCursor]);
                    resetText();
                    return;
                }
            } else if (isKeyPressed(4352)) {
                if (itemCursor >= 0 && bagItems[itemCursor] >= 0) {
                    // Stackable items ask for an amount. Equipment is sold at once for half its
                    // price.
                    if (readItemStat(bagItems[itemCursor], 1) <= 0) {
                        modeFlags |= 8;
                        promptText = "选择出售数量~~\n";
                        itemAmount = 0;
                        resetText();
                        return;
                    } else {
                        SceneManager.player.addMoney(readItemStat(bagItems[itemCursor], 8) >> 1);
                        changeItem(1, itemCursor, 1);
                        itemCursor = findValidIndex(bagItems, itemCursor, -1);
                        showPopup("卖出成功~", 1);
                        if (itemCursor >= 0) {
                            buildTipText(bagItems[itemCursor]);
                        } else {
                            buildTipText(-1);
                        }

                        resetText();
                        return;
                    }
                }
            } else if (isKeyPressed(8192)) {
                modeFlags = 0;
                return;
            }
        }
    }

    public static void releaseHudImages() {
        roleHpImage = null;
        heartImage = null;
        heartFrames = null;
        powerImage = null;
        powerEmptyImage = null;
        powerFullImage = null;
        overlayImage = null;
        effectSprite = null;
        fightWordImage = null;
        fightWordSprite = null;
        skillImage = null;
        skillFrames = null;
        System.gc();
    }

    /**
     * Each call runs at most one step, chosen by frameCounter, so releasing and loading are spread
     * over several calls. Ticks not listed do nothing. Releases come before loads so memory is
     * freed first.
     */
    private static void loadMenuStep() {
        switch (frameCounter) {
            case 1:
                return;
            case 2:
                releaseHudImages();
                return;
            case 3:
                releasePanelImages();
                return;
            case 5:
                SceneManager.releaseScene();
                return;
            case 7:
                return;
            case 9:
                SceneManager.releaseMapData();
                return;
            case 11:
                readTimeRecord(false, 0);
                return;
            case 13:
                softkeyImage = loadImage("/button.png");
                softkeyFrames = loadModelData("/button.bin", 0);
                return;
            case 15:
                menuImage = loadImage("/menu.png");
                menuFrames = loadModelData("/menu.bin", 0);
                return;
            case 17:
                return;
            case 19:
                packageImage = loadImage("/package.png");
                packageSprite = new ScriptRunner(loadAnimation("/package.bin", 0));
                return;
            case 21:
                recordImage = loadImage("/record.png");
                recordFrames = loadModelData("/record.bin", 0);
                return;
            case 22:
                jinglingImage = loadImage("/jingling.png");
                jinglingFrames = loadModelData("/jingling.bin", 0);
                return;
            case 23:
                spiderImage = null;
                loadingSprite = null;
                System.gc();
                mainImage = loadImage("/main.png");
                menuIndex = 0;
                startRequested = false;
                // The last step opens the main menu at item 0.
                setScene(2);
                break;
            default:
                break;
        }
    }

   /**
    * A touch release is reported as the release of the key code in lastKeyCode; the coordinates are
    * ignored.
    */
   public final void pointerReleased(int x, int y) {
      keyReleased(lastKeyCode);
   }

   protected final void hideNotify() {
      // Key bits are cleared so keys held while hidden do not count as still held on return.
      paused = true;
      keyState = 0;
      previousKeyState = 0;
      pressedKeys = 0;
   }

   protected final void showNotify() {
   }

   /**
    * True when any bit of mask is set in pressedKeys; isKeyHeld does the same check against
    * previousKeyState.
    */
   public static boolean isKeyPressed(int mask) {
      if((pressedKeys & mask) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean isKeyHeld(int mask) {
      if((previousKeyState & mask) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public static void stopPlayers() {
      try {
         for(int i = 0; i < soundCount; ++i) {
            // 400 is Player.STARTED
            if(players[i] != null && players[i].getState() == javax.microedition.media.Player.STARTED) {
               players[i].stop();
            }
         }
      } catch (Exception e) {
      }

   }

   public static int readInt(byte[] data, int offset) {
      // Big-endian order: bytes 0x00 0x00 0x01 0xFF give 511. Masking each byte with 255 stops
      // sign extension; without it 0xFF would read as -1 and set every higher bit.
      return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
   }

   public static short readSignedShort(byte[] data, int offset) {
      // The cast keeps the sign: bytes 0xFF 0xFE give -2.
      return (short)((data[offset] & 255) << 8 | data[offset + 1] & 255);
   }

   public static Image loadImage(String path) {
      if(path != null) {
         try {
            // A failed load prints the path and returns null.
            return Image.createImage(path);
         } catch (Exception e) {
         }

         System.out.println(new StringBuffer().append("load ").append(path).append(" failed...").toString());
         return null;
      } else {
         return null;
      }
   }

   private static int[] loadModelData(String path, int index) {
      if(path != null) {
         failed: {
            try {
               // The resource starts with 4 skipped bytes, a 16-bit entry count and a table of
               // 4-byte offsets counted from the start of the file.
               DataInputStream stream;
               (stream = new DataInputStream(path.getClass().getResourceAsStream(path))).skipBytes(4);
               stream.readUnsignedShort();
               // jump to the offset table entry of this index, then to its data block
               stream.skip((long)(index << 2));
               // After entry index is read, the stream is at 4 + 2 + 4 * (index + 1), so this skip
               // lands on the entry's data. For example, index 1 with offset 200 is read at byte
               // 14, and 186 bytes are skipped.
               stream.skip((long)(stream.readInt() - 4 - 2 - (index + 1 << 2)));
               short count;
               // An entry is a 16-bit frame count followed by four signed 16-bit values per frame.
               // A count of 0 or less returns null.
               if((count = stream.readShort()) > 0) {
                  int[] values = new int[count << 2];

                  for(index = 0; index < values.length; ++index) {
                     values[index] = 0 | stream.readShort();
                  }

                  stream.close();
                  return values;
               }

               stream.close();
            } catch (Exception e) {
               System.out.println(new StringBuffer().append("Load image model ").append(path).append(" is error..").toString());
               break failed;
            }

            return null;
         }
      }

      return null;
   }

   private static Image loadEmbeddedImage(String path, int index) {
      try {
         Image image = null;
         DataInputStream stream;
         (stream = new DataInputStream(path.getClass().getResourceAsStream(path))).skip(4L);
         // Uses the same offset table as loadModelData. The entry holds a 4-byte length followed
         // by the image file bytes.
         stream.readShort();
         stream.skip((long)(index << 2));
         stream.skip((long)(stream.readInt() - 4 - 2 - (index << 2) - 4));
         byte[] bytes = new byte[stream.readInt()];
         stream.readFully(bytes, 0, bytes.length);
         image = Image.createImage(bytes, 0, bytes.length);
         stream.close();
         return image;
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("hnd load ").append(index).append(" failed...").toString());
         return null;
      }
   }

   public static void setCommandState(int state) {
      commandState = state;
   }

   public static boolean loadCommandList(int listId) {
      if(listId < 0) {
         return false;
      } else {
         // listId must be below the table length; only negative values are rejected here. Setting
         // commandState to 3 is what lets runCommands start at command 0.
         if(SceneManager.levelScriptOps[listId] == null) {
            return false;
         } else {
            System.out.println(new StringBuffer().append("load Commandlist = ").append(listId).toString());
            commandOps = SceneManager.levelScriptOps[listId];
            commandParams = SceneManager.levelScriptParams[listId];
            commandIndex = 0;
            commandCount = commandOps.length;
            commandState = 3;
            return true;
         }
      }
   }

   public static boolean loadCoScript(String name) {
      // Names are compared in lower case. The first exact match is loaded, and an empty entry in
      // coScriptOps fails the load.
      name = name.toLowerCase();

      for(int i = 0; i < SceneManager.coScriptNames.length; ++i) {
         System.out.println(new StringBuffer().append("CPlayer.s_coscriptName[").append(i).append("] = ").append(SceneManager.coScriptNames[i]).toString());
         if(SceneManager.coScriptNames[i].compareTo(name) == 0) {
            if(SceneManager.coScriptOps[i] == null) {
               return false;
            }

            System.out.println(new StringBuffer().append("load CO Commandlist ").append(name).append(" isOk").toString());
            commandOps = SceneManager.coScriptOps[i];
            commandParams = SceneManager.coScriptParams[i];
            commandIndex = 0;
            commandCount = commandOps.length;
            commandState = 3;
            return true;
         }
      }

      System.out.println(new StringBuffer().append("load CO Commandlist ").append(name).append(" isFailed").toString());
      return false;
   }

   /**
    * Runs one command of the loaded list per call, and only while commandState is 3. commandOps
    * holds each command's opcode and commandParams its string parameters, both indexed by commandIndex.
    * Unknown opcodes, including the 54 marker, do nothing. Parameters are parsed when used, so a
    * non-numeric one throws NumberFormatException out of this method.
    */
   private static void runCommands() {
      if(commandState == 3) {
         if(commandIndex < commandCount) {
            int index;
            System.out.println(new StringBuffer().append("CMD[").append(commandIndex).append("]:=").append(commandOps[commandIndex]).toString());
            if(commandParams[commandIndex] != null) {
               for(index = 0; index < commandParams[commandIndex].length; ++index) {
                  System.out.println(new StringBuffer().append("vCommandParam[point][").append(index).append("]=").append(commandParams[commandIndex][index]).toString());
               }
            }

            int orIndex;
            String param;
            String param2;
            switch(commandOps[commandIndex]) {
            // 48 declares a variable with an initial value, 49 updates one with an operator, and
            // 50 removes one.
            case 48:
               declareVariable(commandParams[commandIndex][0], Integer.parseInt(commandParams[commandIndex][1]));
               break;
            case 49:
               updateVariable(commandParams[commandIndex][0], Integer.parseInt(commandParams[commandIndex][1]), commandParams[commandIndex][2]);
               break;
            case 50:
               removeVariable(commandParams[commandIndex][0]);
               break;
            case 51:
               // 51 sets the area name.
               areaName = commandParams[commandIndex][0];
               break;
            case 52:
               // 52 sets the key lock from a boolean parameter.
               keysLocked = getBooleanValue(commandParams[commandIndex][0]);
               break;
            case 53:
               // 53 guards the commands up to the next 54 marker, which run only when the
               // condition holds. With no later 54, a false condition skips nothing.
               param = commandParams[commandIndex][0];
               index = param.indexOf("&&");
               orIndex = param.indexOf("||");
               if(index > 0 || orIndex > 0) {
                  // Only the first operator found is used, and "&&" wins when both appear. For "a
                  // && b || c" the right operand is "b || c", passed whole to compareValues.
                  // An operator at position 0 does not split the string. condLeft and condRight
                  // serve only as scratch fields here.
                  int splitAt = index > 0 ? index : orIndex;
                  condLeft = param.substring(0, splitAt).trim();
                  condRight = param.substring(splitAt + 2, param.length()).trim();
               }

               boolean conditionMet;
               if(index > 0) {
                  conditionMet = compareValues(condLeft) && compareValues(condRight);
               } else if(orIndex > 0) {
                  conditionMet = compareValues(condLeft) || compareValues(condRight);
               } else {
                  conditionMet = compareValues(param);
               }

               if(!conditionMet) {
                  System.out.println("is not equal");
                  // skip ahead to the next command 54, if there is one
                  for(int i = commandIndex + 1; i < commandCount; ++i) {
                     System.out.println(new StringBuffer().append("vCommandId[").append(i).append("]=").append(commandOps[i]).toString());
                     if(commandOps[i] == 54) {
                        commandIndex = i;
                        System.out.println(new StringBuffer().append("find point =").append(commandIndex).toString());
                        break;
                     }
                  }
                  break;
               }

               System.out.println("is equal");
               break;
            case 55:
               // 55 finds an actor by type and id and sets or clears its active state.
               findType = Integer.parseInt(commandParams[commandIndex][0]);
               findId = Integer.parseInt(commandParams[commandIndex][1]);
               if((targetActor = SceneManager.findActor(findType, findId)) != null) {
                  if(getBooleanValue(commandParams[commandIndex][2])) {
                     targetActor.setActive();
                  } else {
                     targetActor.clearActive();
                  }
               }

               targetActor = null;
               System.gc();
               break;
            case 56:
               // 56 ends a loading sequence: keys unlock, the loading art is dropped and play
               // (state 38) starts.
               keysLocked = false;
               spiderImage = null;
               loadingSprite = null;
               System.gc();
               setScene(38);
               break;
            case 57:
               // 57 sets the safe area in 16-pixel tiles from pixel values, so 320 becomes tile
               // 20.
               SceneManager.fullRedraw = false;
               SceneManager.safeLeft = Integer.parseInt(commandParams[commandIndex][0]) >> 4;
               SceneManager.safeTop = Integer.parseInt(commandParams[commandIndex][1]) >> 4;
               SceneManager.safeRight = Integer.parseInt(commandParams[commandIndex][2]) >> 4;
               SceneManager.safeBottom = Integer.parseInt(commandParams[commandIndex][3]) >> 4;
               break;
            case 59:
               System.out.println(new StringBuffer().append("posx = ").append(Integer.parseInt(commandParams[commandIndex][0])).toString());
               System.out.println(new StringBuffer().append("posy = ").append(Integer.parseInt(commandParams[commandIndex][1])).toString());
               // 59 jumps the camera and 60 moves it to a pixel position with a direction letter.
               SceneManager.jumpCamera(Integer.parseInt(commandParams[commandIndex][0]), Integer.parseInt(commandParams[commandIndex][1]), getDirectionValue(commandParams[commandIndex][2]));
               break;
            case 60:
               SceneManager.moveCameraTo(Integer.parseInt(commandParams[commandIndex][0]), Integer.parseInt(commandParams[commandIndex][1]), getDirectionValue(commandParams[commandIndex][2]));
               break;
            case 61:
               // 61 switches state directly.
               setScene(Integer.parseInt(commandParams[commandIndex][0]));
               break;
            case 62:
               Integer.parseInt(commandParams[commandIndex][0]);
               break;
            case 63:
               if((targetActor = SceneManager.findActor(Integer.parseInt(commandParams[commandIndex][0]), Integer.parseInt(commandParams[commandIndex][1]))) != null) {
                  waitActor = targetActor;
                  // 63 plays an actor action and waits with commandState 4 for it to finish. When
                  // the actor is not found, the list goes on.
                  waitAction = Integer.parseInt(commandParams[commandIndex][2]);
                  targetActor.playAnim(waitAction, getBooleanValue(commandParams[commandIndex][3]));
                  waitingForAction = true;
                  commandState = 4;
               }

               targetActor = null;
               System.gc();
               break;
            case 64:
               if((targetActor = SceneManager.findActor(Integer.parseInt(commandParams[commandIndex][0]), Integer.parseInt(commandParams[commandIndex][1]))) != null) {
                  // 64 turns an actor to a direction letter.
                  targetActor.direction = getDirectionValue(commandParams[commandIndex][2]);
               }

               targetActor = null;
               System.gc();
               break;
            case 65:
               if((targetActor = SceneManager.findActor(Integer.parseInt(commandParams[commandIndex][0]), Integer.parseInt(commandParams[commandIndex][1]))) != null) {
                  SceneManager.startFollow(targetActor, Integer.parseInt(commandParams[commandIndex][2]), getDirectionValue(commandParams[commandIndex][3]), Integer.parseInt(commandParams[commandIndex][4]), Integer.parseInt(commandParams[commandIndex][5]));
                  // cameraFollowing is only updated when the actor is found.
                  SceneManager.cameraFollowing = getBooleanValue(commandParams[commandIndex][6]);
               }

               targetActor = null;
               System.gc();
               break;
            case 66:
               // 66 opens dialog kind 1 with a number and text; 71 opens kind 2 with text only.
               SceneManager.showDialog(1, Integer.parseInt(commandParams[commandIndex][0]), commandParams[commandIndex][1]);
               break;
            case 67:
               // loadingTipIndex cycles through 0 to loadingTips.length - 1; with three items it goes
               // 0, 1, 2, 0.
               if(loadingTipIndex < loadingTips.length - 1) {
                  ++loadingTipIndex;
               } else {
                  loadingTipIndex = 0;
               }

               // 67 also shows the area name in the upper popup when one is set.
               if(areaName != null) {
                  showPopup(areaName, 0);
               }
               break;
            case 68:
               // 68 fades out and 69 fades in. startFade sets commandState 4 until drawOverlay
               // sets it back to 3.
               startFade(1);
               break;
            case 69:
               startFade(-1);
               break;
            case 70:
               if((targetActor = SceneManager.findActor(Integer.parseInt(commandParams[commandIndex][0]), Integer.parseInt(commandParams[commandIndex][1]))) != null) {
                  // 70 places an actor at a pixel position and, when asked, jumps the camera
                  // there.
                  placeX = Integer.parseInt(commandParams[commandIndex][2]);
                  placeY = Integer.parseInt(commandParams[commandIndex][3]);
                  SceneManager.setActorPos(targetActor, placeX, placeY);
                  if(getBooleanValue(commandParams[commandIndex][4])) {
                     SceneManager.jumpCamera(placeX, placeY, targetActor.direction);
                  }
               }

               targetActor = null;
               System.gc();
               break;
            case 71:
               SceneManager.showDialog(2, 0, commandParams[commandIndex][0]);
               break;
            case 72:
               // 72 centres the camera on actor 0, and 73 puts actor 0 back in its standing action
               // for its direction.
               SceneManager.jumpCamera(SceneManager.actors[0].posX >> 8, SceneManager.actors[0].posY >> 8, SceneManager.actors[0].direction);
               break;
            case 73:
               SceneManager.actors[0].playAnim(0 + SceneManager.actors[0].direction + Actor.actionOffset, true);
               break;
            case 74:
               commandState = 4;
               // 74 waits with commandState 4 while actor 0 shows the given action.
               waitingForHeroEffect = true;
               SceneManager.actors[0].bodySprite.setAction(Integer.parseInt(commandParams[commandIndex][0]), false);
               break;
            case 75:
               param = commandParams[commandIndex][0];
               param2 = commandParams[commandIndex][1];
               // 75 passes four values to SceneManager.setActorsState.
               SceneManager.setActorsState(Integer.parseInt(param), getBooleanValue(param2), Integer.parseInt(commandParams[commandIndex][2]), Integer.parseInt(commandParams[commandIndex][3]));
               break;
            case 76:
               if(getBooleanValue(commandParams[commandIndex][0])) {
                  keysLocked = true;
               } else {
                  keysLocked = false;
               }
               break;
            case 77:
               // 77 closes the popup, letterbox, caption and story dialog.
               clearDialogs(-1);
               break;
            case 78:
               // 78 carries the hero's stats, picks the next level and starts the level loader in
               // state 42. The loading art is loaded in the same call, so it is ready for the next
               // paint.
               carriedParamK = SceneManager.actors[0].paramK;
               carriedParamJ = SceneManager.actors[0].paramJ;
               carriedHp = SceneManager.actors[0].hp;
               carriedHpCap = SceneManager.actors[0].hpCap;
               carriedEnergy = Player.energy;
               carriedMaxEnergy = Player.maxEnergy;
               carriedAttack = SceneManager.actors[0].attack;
               carriedDefense = SceneManager.actors[0].defense;
               carriedMoney = SceneManager.actors[0].money;
               SceneManager.nextLevel = Integer.parseInt(commandParams[commandIndex][0]);
               setScene(42);
               spiderImage = loadImage("/zhizhu.png");
               loadingSprite = new ScriptRunner(loadAnimation("/load.bin", 0));
               stopPlayers();
               break;
            case 79:
               // 79 sets the main quest title and text.
               mainQuest[0] = commandParams[commandIndex][0];
               mainQuest[1] = commandParams[commandIndex][1];
               break;
            case 80:
               // 80 with 1 adds a side quest (id, title, text) when fewer than three are held; any
               // other value removes the side quest at the given index.
               param = commandParams[commandIndex][0];
               if(Integer.parseInt(param) == 1) {
                  param2 = commandParams[commandIndex][1];
                  int recipeId = Integer.parseInt(param2);
                  param2 = commandParams[commandIndex][2];
                  String recipeInfo = commandParams[commandIndex][3];
                  param = param2;
                  String recipeText = recipeInfo;
                  index = recipeId;
                  if(sideQuestCount < 3) {
                     sideQuestIds[sideQuestCount] = index;
                     sideQuests[sideQuestCount][0] = param;
                     sideQuests[sideQuestCount][1] = recipeText;
                     ++sideQuestCount;
                  }
               } else {
                  param = commandParams[commandIndex][1];
                  removeSideQuest(Integer.parseInt(param));
               }
               break;
            case 81:
               // 81 has four forms, chosen by its first parameter: 0 is the temporary action mode,
               // 1 turns the partner on or off with a pet id, 2 sets the partner mode, and 3 sets
               // ability flag 1 or 2.
               param = commandParams[commandIndex][0];
               if(Integer.parseInt(param) == 0) {
                  SceneManager.player.playAnim(16 + SceneManager.player.direction, true);
                  Actor.actionTimer = 100;
                  Actor.actionOffset = 8;
               } else {
                  param = commandParams[commandIndex][0];
                  if(Integer.parseInt(param) == 1) {
                     Actor.partnerEnabled = getBooleanValue(commandParams[commandIndex][1]);
                     if(Actor.partnerEnabled) {
                        // The id is stored with 6 added. It goes into equippedPet when that is
                        // -1, otherwise into petSlots at the id itself.
                        if(equippedPet == -1) {
                           param = commandParams[commandIndex][2];
                           equippedPet = Integer.parseInt(param) + 6;
                        } else {
                           param = commandParams[commandIndex][2];
                           param2 = commandParams[commandIndex][2];
                           petSlots[Integer.parseInt(param)] = Integer.parseInt(param2) + 6;
                        }

                        param = commandParams[commandIndex][2];
                        Actor.partnerId = Integer.parseInt(param);
                        normalizeSlots();
                     } else {
                        param = commandParams[commandIndex][2];
                        if(equippedPet == Integer.parseInt(param) + 6) {
                           equippedPet = -1;
                        }
                     }
                  } else {
                     param = commandParams[commandIndex][0];
                     if(Integer.parseInt(param) == 2) {
                        param2 = commandParams[commandIndex][1];
                        Actor.partnerMode = Integer.parseInt(param2);
                     } else {
                        param2 = commandParams[commandIndex][0];
                        if(Integer.parseInt(param2) == 3) {
                           param2 = commandParams[commandIndex][1];
                           if(Integer.parseInt(param2) == 1) {
                              Actor.firstAbility = getBooleanValue(commandParams[commandIndex][2]);
                           } else {
                              param2 = commandParams[commandIndex][1];
                              if(Integer.parseInt(param2) == 2) {
                                 Actor.secondAbility = getBooleanValue(commandParams[commandIndex][2]);
                              }
                           }
                        }
                     }
                  }
               }
               break;
            case 82:
               int action;
               // 82: 0 and 1 add or remove an item through the player, 2 calls changeItem with
               // mode, index and amount, and 3 and 4 add or remove a skill.
               if((action = Integer.parseInt(commandParams[commandIndex][0])) == 0) {
                  SceneManager.player.addItem(Integer.parseInt(commandParams[commandIndex][1]));
               } else if(action == 1) {
                  SceneManager.player.removeItem(Integer.parseInt(commandParams[commandIndex][1]));
               } else if(action == 2) {
                  changeItem(Integer.parseInt(commandParams[commandIndex][1]), Integer.parseInt(commandParams[commandIndex][2]), Integer.parseInt(commandParams[commandIndex][3]));
               } else if(action == 3) {
                  SceneManager.player.addSkill(Integer.parseInt(commandParams[commandIndex][1]));
               } else if(action == 4) {
                  SceneManager.player.removeSkill(Integer.parseInt(commandParams[commandIndex][1]));
               }
               break;
            case 83:
               // 83 sets all nine carried values from parameters.
               carriedParamK = Integer.parseInt(commandParams[commandIndex][0]);
               carriedParamJ = Integer.parseInt(commandParams[commandIndex][1]);
               carriedHp = Integer.parseInt(commandParams[commandIndex][2]);
               carriedHpCap = Integer.parseInt(commandParams[commandIndex][3]);
               carriedEnergy = Integer.parseInt(commandParams[commandIndex][4]);
               carriedMaxEnergy = Integer.parseInt(commandParams[commandIndex][5]);
               carriedAttack = Integer.parseInt(commandParams[commandIndex][6]);
               carriedDefense = Integer.parseInt(commandParams[commandIndex][7]);
               carriedMoney = Integer.parseInt(commandParams[commandIndex][8]);
               break;
            case 84:
               // 84 shows a scrolling intro with an optional picture and waits with commandState 4
               // until drawIntro sets it back to 3.
               if(commandParams[commandIndex][1].compareTo("") != 0) {
                  introImage = loadImage(commandParams[commandIndex][1]);
               }

               introLines = segmentString(commandParams[commandIndex][0], 210);
               setScene(49);
               commandState = 4;
               break;
            case 85:
               // 85 opens a shop with the shop dialog's menu type and cursor set.
               menuType = 2;
               menuCursor = 1;
               loadShop(Integer.parseInt(commandParams[commandIndex][0]));
               break;
            case 86:
               // 86 with 0 sets the marker position; any other value clears the marker.
               if(Integer.parseInt(commandParams[commandIndex][0]) == 0) {
                  Actor.markerX = Integer.parseInt(commandParams[commandIndex][1]);
                  Actor.markerY = Integer.parseInt(commandParams[commandIndex][2]);
               } else {
                  Actor.markerCleared = true;
               }
               break;
            case 87:
               // 87: 1 and 2 show and hide the letterbox, 11 shows a caption for a number of
               // frames and waits, and 12 removes it. Each form re-allows one skip.
               skipAllowed = true;
               if(Integer.parseInt(commandParams[commandIndex][0]) == 1) {
                  letterboxShown = true;
               } else if(Integer.parseInt(commandParams[commandIndex][0]) == 2) {
                  letterboxShown = false;
               } else if(Integer.parseInt(commandParams[commandIndex][0]) == 11) {
                  captionShown = true;
                  captionLines = segmentString(commandParams[commandIndex][1], 210);
                  captionDuration = Integer.parseInt(commandParams[commandIndex][2]);
                  commandState = 4;
               } else if(Integer.parseInt(commandParams[commandIndex][0]) == 12) {
                  captionShown = false;
                  captionLines = null;
                  captionTimer = 0;
               }
               break;
            case 88:
               if((targetActor = SceneManager.findActor(Integer.parseInt(commandParams[commandIndex][0]), Integer.parseInt(commandParams[commandIndex][1]))) != null) {
                  // 88 sets an actor's AI mode.
                  targetActor.aiMode = Integer.parseInt(commandParams[commandIndex][2]);
               }
               break;
            case 89:
               commandState = 5;
               // commandIndex is moved past the end, but commandState is already 5. The release branch
               // below is therefore not reached, and the arrays stay referenced until another list
               // is loaded.
               commandIndex = commandOps.length;
               break;
            case 90:
               // 90 rolls the credits over a picture in state 99. commandState stays 3, so later
               // commands keep running.
               creditLines = segmentString(commandParams[commandIndex][0], 190);
               creditsBackground = loadImage(commandParams[commandIndex][1]);
               setScene(99);
               break;
            default:
               break;
            }

            // The cursor advances after every command, including those that set commandState to 4.
            // If the state is set back to 3, execution resumes with the next command. After a
            // failed condition this step also moves past the 54 marker.
            ++commandIndex;
         } else {
            commandState = 5;
            commandOps = null;
            commandParams = null;
            commandCount = 0;
         }
      }
   }

    // 声明带初始值的参数
    private static void declareVariable(String name, int value) {
        // Names are stored lower-case, at most 199 of them. Declaring a name that is already
        // present keeps its old value.
        if (variableCount < 199) {
            boolean isDuplicate = false;
            lowerKey = name.toLowerCase();
            for (int i = 0; i < variableCount; i++) {
                if (variableNames[i].compareTo(lowerKey) == 0)
                    isDuplicate = true;
            }
            if (!isDuplicate) {
                variableNames[variableCount] = lowerKey;
                variableValues[variableCount] = value;
                variableCount++;
            }
            lowerKey = null;
        }
    }

    private static void removeVariable(String name) {
        lowerKey = name.toLowerCase();
        for (int i = 0; i < variableCount; i++) {
            if (variableNames[i].compareTo(lowerKey) == 0) {
                // i moves along with j, so each later entry slides down one slot. The last old
                // slot is left as is, but variableCount no longer covers it.
                for (int j = i + 1; j < variableCount; j++) {
                    variableNames[i] = variableNames[j];
                    variableValues[i] = variableValues[j];
                    i++;
                }
                variableCount--;
                break;
            }
        }
        lowerKey = null;
    }

    public static void clearValues() {
        // Sets every value in use to 0 and keeps the names.
        for (int i = 0; i < variableCount; i++) {
            variableValues[i] = 0;
        }
    }

    public static void updateVariable(String name, int value, String operator) {
        // "=" and "" assign, while "+", "-", "/" and "*" combine with the current value. An
        // unknown operator or a missing name changes nothing, and "/" with value 0 throws
        // ArithmeticException.
        lowerKey = name.toLowerCase();
        for (int i = 0; i < variableCount; i++) {
            if (variableNames[i].compareTo(lowerKey) == 0)
                if (operator.compareTo("=") == 0 || operator.compareTo("") == 0) {
                    variableValues[i] = value;
                    break;
                } else if (operator.compareTo("+") == 0) {
                    variableValues[i] = variableValues[i] + value;
                    break;
                } else if (operator.compareTo("-") == 0) {
                    variableValues[i] = variableValues[i] - value;
                    break;
                } else if (operator.compareTo("/") == 0) {
                    variableValues[i] = variableValues[i] / value;
                    break;
                } else if (operator.compareTo("*") == 0) {
                    variableValues[i] = variableValues[i] * value;
                    break;
                }
        }
        lowerKey = null;
        System.out.println("变量" + name + "====== " + getVariable(name));
    }

    // 获取参数值
    private static int getVariable(String name) {
        // The lookup ignores case and returns -1 for a missing name, the same as a stored -1.
        lowerKey = name.toLowerCase();
        for (int i = 0; i < variableCount; i++) {
            if (variableNames[i].compareTo(lowerKey) == 0) {
                lowerKey = null;
                return variableValues[i];
            }
        }
        lowerKey = null;
        return -1;
    }

    // 获取方向值
    private static int getDirectionValue(String name) {
        // u, d, l and r give 1, 0, 2 and 3; any other letter gives 0.
        if (name.toLowerCase().compareTo("u") == 0) {
            return 1;
        } else if (name.toLowerCase().compareTo("d") == 0) {
            return 0;
        } else if (name.toLowerCase().compareTo("l") == 0) {
            return 2;
        } else if (name.toLowerCase().compareTo("r") == 0) {
            return 3;
        }
        return 0;
    }

    // 获取boolean值
    private static boolean getBooleanValue(String name) {
        // Only "false", in any case, gives false; every other string, "0" included, gives true.
        if (name.toLowerCase().compareTo("false") == 0) {
            return false;
        } else {
            return true;
        }
    }

    // 比较参数
    private static boolean compareValues(String cond) {

        int i = 0;
        int operatorIndex = 0;
        int index = 0;
        boolean result = false;

        // The first entry of compareOperators found anywhere in cond wins. Two-character operators
        // must therefore come before their one-character prefixes; otherwise ">=" would match ">"
        // and the right side "=3" would fail to parse.
        for (i = 0; i < compareOperators.length; i++) {
            if ((index = (cond.indexOf(compareOperators[i]))) >= 0) {
                operatorIndex = i;
                break;
            }
        }

        // 没有条件
        if (index < 0) {
            return false;
        }

        // Operands are not trimmed, so spaces around the operator make the name lookup and number
        // parse miss. For example, "hp>=3" with hp at 5 is true.
        String firstName = cond.substring(0, index);
        int firstValue = getVariable(firstName);
        int secondValue;
        String secondName = cond.substring(index + compareOperators[operatorIndex].length(), cond.length());

        // 右边不是变量时按数字解析
        if ((secondValue = getVariable(secondName)) == -1) {
            try {
                secondValue = Integer.parseInt(secondName);
            } catch (NumberFormatException e) {
                // a declared variable that holds -1
            }
        }

        // Cases 0 to 5 test >=, >, <=, <, == and != in the order of compareOperators.
        switch (operatorIndex) {
            case 0:
                if (firstValue >= secondValue) {
                    result = true;
                } else {
                    result = false;
                }
                break;
            case 1:
                if (firstValue > secondValue) {
                    result = true;
                } else {
                    result = false;
                }
                break;

            case 2:
                if (firstValue <= secondValue) {
                    result = true;
                } else {
                    result = false;
                }
                break;
            case 3:
                if (firstValue < secondValue) {
                    result = true;
                } else {
                    result = false;
                }
                break;
            case 4:
                if (firstValue == secondValue) {
                    result = true;
                } else {
                    result = false;
                }
                break;
            case 5:
                if (firstValue != secondValue) {
                    result = true;
                } else {
                    result = false;
                }
                break;
            default:
                result = true;
                break;
        }

        return result;

    }

    // 定位标记
    public static int findTagEnd(String s, int index) {   //以index为起始点，跳过连续的@c/@f/@m控制标记，返回其后的位置

        // Skips a run of three-character @c, @f and @m tags from index, then one more character,
        // and returns that position. For "@c3ab" from 0 it returns 4; an index at or past the end
        // returns -1.
        strLength = s.length();

        if (index >= strLength) {
            return -1;
        }

        int pos = index;

        while (pos < strLength) {
            if (pos <= strLength - 3 && s.charAt(pos) == '@') {
                currentChar = s.charAt(pos + 1);
                if (currentChar == 'c' || currentChar == 'f' || currentChar == 'm') {
                    pos += 3;
                    continue;
                }
            }

            pos++;
            break;
        }
        if (pos > strLength) {
            return -1;
        } else {
            return pos;
        }
    }

    //处理分片函数
    public static String[] segmentString(String str, int maxWidth)     //将多行文本进行分片
    {

        lineStart = 0;
        lineEnd = 0;
        lineWidth = 0;
        strLength = str.length();
        // 行缓存,以行为单位添加到Vector中
        Vector lines = new Vector(80);
        // Widths are measured in the current font, and @f tags switch it mid-line, so graphics
        // must be set. @m tags also need faceSprites from loadPanelImages.
        graphics.setFont(smallFont);

        int i = 0;                      //遍历字符串的计数器
        while (i < strLength) {
            if (i <= strLength - 3          //寻找特定格式字符串
                    && str.charAt(i) == '@'  //识别命令标识符 @
                    && ((currentChar = str.charAt(i + 1)) == 'c' || currentChar == 'f' || currentChar == 'm')) {                                   //判断是为@m c f格式的字符,如@m1   ,@m2,@c1 ,@f2等

                if (currentChar == 'f')                 //移动计数器到下标为2的地方,判断命令类型
                {
                    currentChar = str.charAt(i + 2);
                    if (currentChar == '0')
                        graphics.setFont(smallFont);
                    else if (currentChar == '1')
                        graphics.setFont(mediumFont);
                    else if (currentChar == '2')
                        graphics.setFont(textFont);

                } else if (currentChar == 'm')      //如果是@m命令,更新动画帧
                {
                    currentChar = str.charAt(i + 2);
                    spriteIndex = currentChar - 48;    //这里计算时隐式将其转换成整型
                    faceSprites[0].setAction(spriteIndex, true);
                    frameBounds = faceSprites[0].getRect(0, 0, 0);
                    lineWidth += frameBounds[2];
                }
                i = i + 3;

                if (lineWidth >= maxWidth)                 //如果前面的命令越过行宽,则切断字符串
                {
                    lineEnd = i;

                    // A tag that pushes the width to the limit ends the line just after the tag.
                    lines.addElement(new String(str.substring(lineStart, lineEnd)));

                    lineStart = i;
                    lineWidth = 0;
                }
            } else {
                currentChar = str.charAt(i);
                panelWidth = graphics.getFont().charWidth(currentChar);
                lineWidth += panelWidth;

                // A break at the width limit starts the next line with the overflowing character
                // and carries its width. A newline, or the two characters backslash and n, is left
                // out of the lines and resets the width. With 12-pixel characters and a 210 limit,
                // the break comes before the 18th character.
                if (lineWidth >= maxWidth || currentChar == '\n' || (currentChar == '\\' && i < strLength - 1 && str.charAt(i + 1) == 'n')) {
                    lineEnd = i;
                    lines.addElement(new String(str.substring(lineStart, lineEnd)));
                    lineStart = i;

                    if (currentChar == '\n') {
                        lineStart++;
                    }
                    if (currentChar == '\\' && i < strLength - 1 && str.charAt(i + 1) == 'n') {
                        lineStart += 2;
                        i++;
                    }

                    if (lineWidth >= maxWidth)
                        lineWidth = panelWidth;
                    else
                        lineWidth = 0;
                }
                i++;
            }
        }

        // Whatever follows the last break becomes the final line; nothing is added when the text
        // ends exactly at a break.
        if (lineStart < strLength) {
            lines.addElement(new String(str.substring(lineStart, strLength)));
        }

        String[] result = new String[lines.size()];
        for (int j = 0; j < lines.size(); j++) {
            result[j] = (String) lines.elementAt(j);
        }
        return result;
    }

    // 解析文本
    public static void renderText(String str, int x, int y) {

        textLength = str.length();
        lineEnd = 0;
        lineStart = 0;
        lineWidth = 0;
        measuredWidth = 0;
        graphics.setFont(smallFont);

        int i = 0;
        while (i < textLength) {
            if (i <= textLength - 3
                    && str.charAt(i) == '@'
                    && ((currentChar = str.charAt(i + 1)) == 'c' || currentChar == 'f' || currentChar == 'm')) {
                lineEnd = i;
                // The run before a tag is drawn at x + lineWidth in the colour set at that point,
                // and lineWidth then catches up with measuredWidth, the width so far. A tag at
                // position 0 draws nothing before it.
                if (i > 0 && lineEnd - lineStart > 0) {
                    graphics.drawSubstring(str, lineStart, lineEnd - lineStart, x + lineWidth, y, Graphics.TOP | Graphics.LEFT);
                    lineWidth = measuredWidth;
                }
                if (currentChar == 'm') {
                    currentChar = str.charAt(i + 2);
                    spriteIndex = currentChar - 48;


                    savedClipX = graphics.getClipX();
                    savedClipY = graphics.getClipY();
                    savedClipWidth = graphics.getClipWidth();
                    savedClipHeight = graphics.getClipHeight();

                    faceSprites[faceSpriteIndex].setAction(spriteIndex, false);
                    faceSprites[faceSpriteIndex].draw(faceImage, x + lineWidth, y);
                    frameBounds = faceSprites[faceSpriteIndex].getRect(0, 0, 0);
                    // Each @m uses the next entry of faceSprites. faceSpriteIndex is not reset in
                    // this method, so the array needs an entry for every icon drawn until a caller
                    // resets it.
                    faceSpriteIndex++;
                    measuredWidth += frameBounds[2];
                    lineWidth = measuredWidth;

                    // The clip is restored after the face sprite, so the text keeps the caller's
                    // clip.
                    graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);

                } else if (currentChar == 'f') {
                    currentChar = str.charAt(i + 2);
                    if (currentChar == '0')
                        graphics.setFont(smallFont);
                    else if (currentChar == '1')
                        graphics.setFont(mediumFont);
                    else if (currentChar == '2')
                        graphics.setFont(textFont);
                } else if (currentChar == 'c') {
                    // @c0 to @c4 pick five fixed colours, and lastColor keeps the choice for the
                    // final run.
                    currentChar = str.charAt(i + 2);
                    if (currentChar == '0') {
                        graphics.setColor(0xffffff);
                        lastColor = 0xffffff;
                    } else if (currentChar == '1') {
                        graphics.setColor(0x5A3B4D);
                        lastColor = 0x5A3B4D;
                    } else if (currentChar == '2') {
                        graphics.setColor(0xffff00);
                        lastColor = 0xffff00;
                    } else if (currentChar == '3') {
                        graphics.setColor(0xff0000);
                        lastColor = 0xff0000;
                    } else if (currentChar == '4') {
                        graphics.setColor(0x3C0711);
                        lastColor = 0x3C0711;
                    }
                }
                i = i + 3;
                lineStart = i;
            } else {
                measuredWidth += graphics.getFont().charWidth(str.charAt(i));
                i++;
            }
        }
        // The final run is drawn in lastColor, which @c0 to @c4 set.
        if (lineStart < textLength) {
            graphics.setColor(lastColor);
            graphics.drawSubstring(str, lineStart, textLength - lineStart, x + lineWidth,
                    y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static SpriteFrames loadAnimation(String path, int index) {
        try {
            // Reads table entry 0. After the header and the first offset the stream is at byte 10,
            // so offset - 10 bytes are skipped and SpriteFrames.load parses from there.
            DataInputStream dataInputStream = new DataInputStream(path.getClass().getResourceAsStream(path));
            dataInputStream.skipBytes(4);
            dataInputStream.readUnsignedShort();
            dataInputStream.skip(0);
            dataInputStream.skip(dataInputStream.readInt() - 4 - 2 - 4);
            SpriteFrames animation = new SpriteFrames();
            animation.load(dataInputStream);
            dataInputStream.close();
            System.gc();  //进行垃圾回收
            return animation;
        } catch (Exception e) {
            System.out.println("load animation " + path + " index =" + 0 + "  error!!!!!!!!!!!!!");
        }
        return null;
    }

    public static void startFade(int direction) {   // 效果渐出渐入
        commandState = 4;
        fadeDirection = direction;

        // A positive direction fades to black from step 0; zero or negative fades from full black
        // at step 8. commandState is 4 while the fade runs.
        if (direction > 0)          //渐出，从0开始
        {
            fadeStep = 0;
        } else {                   //渐入，从8开始递减
            fadeStep = 8;
        }

        fading = true;        //在渐入或渐出处理状态中

        fadeActive = true;

    }

    private static void drawOverlay() {

        // The letterbox leaves a 152 by 152 window at (44, 84), with the skip label at the
        // bottom-right corner.
        if (letterboxShown) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 44, 320);
            graphics.fillRect(240 - 44, 0, 44, 320);
            graphics.fillRect(0, 0, 240, 84);
            graphics.fillRect(0, 236, 240, 84);
            graphics.setColor(0xffffff);
            graphics.drawString("跳过", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
            // One press skips, and each command 87 allows it again. The current script data is
            // dropped before pass.s is loaded.
            if (skipAllowed && isKeyPressed(8192)) {
                skipAllowed = false;
                commandState = 5;
                commandOps = null;
                commandParams = null;
                commandCount = 0;

                loadCoScript("pass.s");

            }

            if (captionShown) {
                captionTimer++;
                // The caption stays up for captionDuration plus one calls before commandState becomes 3.
                if (captionTimer > captionDuration) {
                    commandState = 3;
                    captionTimer = 0;
                }
                // The caption blacks out all but the bottom 50 rows and draws its lines from y
                // 100, smallFontHeight + 5 apart.
                graphics.setColor(0x00000000);
                graphics.fillRect(0, 0, 240, 320 - 50);
                graphics.setColor(0xffffffff);
                if (captionLines != null) {
                    for (int i = 0; i < captionLines.length; i++) {
                        graphics.drawString(captionLines[i],
                                240 / 16,
                                100 + i * (smallFontHeight + 5), 0);
                    }
                }
            }
        }

        if (fadeActive) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0x00000000);

            // fadeStep moves by one per call. Fading out passes 8 on the ninth call, sets
            // commandState to 3 and keeps fadeActive, so the screen stays black. Fading in stops at
            // 0 and turns the overlay off.
            if (fading) {
                if (fadeDirection > 0) {
                    fadeStep++;
                    if (fadeStep > 8) {
                        fadeStep = 8;
                        fading = false;
                        commandState = 3;
                    }

                } else {
                    fadeStep--;
                    if (fadeStep < 0) {
                        fadeStep = 0;
                        fading = false;
                        fadeActive = false;
                        commandState = 3;

                    }
                }
            }
            if (fadeStep == 8) {
                graphics.fillRect(0, 0, 240,
                        320);
            } else if (fadeStep != 0) {
                // Between the two ends, each 16-pixel cell of a 15 by 20 grid gets a black square
                // of side 2 * fadeStep centred in it. Step 4 gives 8 by 8 squares, and step 8
                // fills the screen.
                for (int i = 0; i < 20; i++) {
                    for (int j = 0; j < 15; j++) {

                        graphics.fillRect(j * 16 + 8 - fadeStep, i * 16 + 8 - fadeStep, fadeStep << 1, fadeStep << 1);
                    }
                }
            }
        }
    }

    private static void openRecordStore(String recordName) {
        try {
            // The store is created when missing. A failure prints a message and leaves recordStore
            // as it was.
            recordStore = RecordStore.openRecordStore(recordName, true);
        } catch (Exception e) {
            System.out.println("Open RecordStore is failed..");
        }
    }

    private static void closeRecordStore() {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (Exception e) {
            System.out.println("Close RecordStore is failed..");

        }
    }

    private static void readTimeRecord(boolean isWrite, int slot) {
        openRecordStore("mfwulinlevel");
        readOrWriteTimeRecord(false, 0);
        closeRecordStore();
    }

    // 每条记录6字节: 标记, 关卡, 时间(4字节)
    private static void readOrWriteTimeRecord(boolean isWrite, int slot) {
        try {
            bufferPos = 0;
            if (isWrite) {
                // The first time any slot is saved, record 1 is created with 12 bytes and both
                // flags 0.
                if (recordStore.getNumRecords() == 0) {
                    recordBuffer[0] = 0;
                    recordBuffer[6] = 0;
                    recordStore.addRecord(recordBuffer, 0, 6 + 6);
                }
                if (recordStore.getNumRecords() > 0) {
                    recordStore.getRecord(1, recordBuffer, 0);
                    bufferPos = slot * 6;
                    // The slot's six bytes are flag 1, the current level, and the play time in
                    // big-endian order.
                    recordBuffer[bufferPos++] = 1;
                    recordBuffer[bufferPos++] = (byte) SceneManager.currentLevel;
                    int time = recordTimes[slot];
                    recordBuffer[bufferPos] = (byte) (time >>> 24);
                    recordBuffer[bufferPos + 1] = (byte) (time >> 16);
                    recordBuffer[bufferPos + 2] = (byte) (time >> 8);
                    recordBuffer[bufferPos + 3] = (byte) time;
                    bufferPos += 4;
                    recordStore.setRecord(1, recordBuffer, 0, recordBuffer.length);
                }
            } else {
                if (recordStore.getNumRecords() > 0) {
                    recordStore.getRecord(1, recordBuffer, 0);
                    for (int i = 0; i < 2; i++) {
                        int pos = i * 6;
                        // A slot with flag 1 gets its level and time back. Any other slot shows as
                        // empty, with level 7 and time 0.
                        if (recordBuffer[pos] == 1) {
                            recordLevels[i] = recordBuffer[pos + 1];
                            recordTimes[i] = (recordBuffer[pos + 2] & 0xFF) << 24
                                    | (recordBuffer[pos + 3] & 0xFF) << 16
                                    | (recordBuffer[pos + 4] & 0xFF) << 8
                                    | recordBuffer[pos + 5] & 0xFF;
                            slotSaved[i] = true;
                        } else {
                            recordLevels[i] = 0x7;
                            recordTimes[i] = 0;
                            slotSaved[i] = false;
                        }
                    }
                }
            }
            return;
        } catch (Exception e) {
            System.out.println("Read or write time record is error...");

        }
    }

    private static void writeShort(byte[] data, int index, int value) {
        // Only the low 16 bits are kept, so -1 is written as 0xFFFF.
        data[index++] = (byte) (value >> 8);
        data[index] = (byte) value;
    }

    private static int readUnsignedShort(byte[] data, int index) {
        // Returns 0 to 65535, so a written -1 reads back as 65535.
        return ((data[index] & 0xff) << 8) | (data[index + 1] & 0xff);
    }

    /**
     * Fills two parallel string arrays by scanning a compound string in which
     * items at even indexes serve as keys and items at odd indexes serve as values.
     * Tokens are separated by the pipe character {@code |}.
     */
    private static void splitPairs(String s, String[] keys, String[] values) {
        if (s != null) {
            tokenCount = 0;
            tokenStart = 0;
            for (int i = 0; i < s.length(); ++i) {
                if (s.charAt(i) == '|') {
                    // Text after the last '|' is not stored. For example, "a|b|c|d|" gives keys a
                    // and c and values b and d, so the arrays must hold tokenCount / 2 entries.
                    if (tokenCount % 2 == 0) {
                        keys[tokenCount >> 1] = new String(s.substring(tokenStart, i));
                    } else {
                        values[tokenCount >> 1] = new String(s.substring(tokenStart, i));
                    }
                    ++tokenCount;
                    tokenStart = i + 1;
                }
            }
        }
    }

    /** Reads a big-endian 16-bit value from the arm data array at (row, col). */
    private static int readItemStat(int row, int col) {
        cellIndex = row * (armRecordSize << 1) + (col << 1);
        // The high byte is signed, so fields range from -32768 to 32767 and 0xFFFF reads as -1.
        // Field 1 uses -1 for discard-only items.
        return (armData[cellIndex] << 8) | (armData[cellIndex + 1] & 0xFF);
    }

    /** Reads a big-endian 16-bit value from the skill data array at (row, col). */
    private static int readSkillStat(int row, int col) {
        cellIndex = row * (skillRecordSize << 1) + (col << 1);
        return (skillData[cellIndex] << 8) | (skillData[cellIndex + 1] & 0xFF);
    }

	// Draws a number string glyph by glyph; direction 1 draws left to right, -1 right to left.
	static void drawNumber(String text, int x, int y, int direction, int fontIndex) {
		textLength = text.length();
		drawX = x;
		drawY = y;
		// Direction 1 draws rightwards from x. Direction -1 draws from the last character
		// leftwards, so the text ends at x: "12" with 6-pixel glyphs puts '2' at x - 6 and '1' at
		// x - 12. fontIndex picks one of the three number sheets.
		if (direction == 1) {
			charPos = 0;
			charEnd = textLength;
		} else if (direction == -1) {
			charPos = textLength - 1;
			charEnd = -1;
		}
		while (charPos != charEnd) {
			// glyph 10 is the sign, 11 the percent sign, 12 the slash, digits are 0-9
			if ((currentChar = text.charAt(charPos)) != '+' && currentChar != '-') {
				if (currentChar == '%') {
					glyphIndex = 11;
				} else if (currentChar == '/') {
					glyphIndex = 12;
				} else {
					glyphIndex = currentChar - 48;
				}
			} else {
				glyphIndex = 10;
			}
			if (direction == -1) {
				drawX += direction * numberData[fontIndex][(glyphIndex << 2) + 2];
			}
			graphics.setClip(drawX, drawY, numberData[fontIndex][(glyphIndex << 2) + 2], numberData[fontIndex][(glyphIndex << 2) + 3]);
			graphics.drawImage(numberImages[fontIndex], drawX - numberData[fontIndex][glyphIndex << 2], drawY - numberData[fontIndex][(glyphIndex << 2) + 1], Graphics.TOP | Graphics.LEFT);
			if (direction == 1) {
				drawX += direction * numberData[fontIndex][(glyphIndex << 2) + 2];
			}
			charPos += direction;
		}
	}

	/**
	 * -1 marks an empty slot. bagItems is cleared for a fixed 40 entries, so it must hold at
	 * least 40.
	 */
	private static void resetSlots() {
		for (int idx = 0; idx < equippedItems.length; idx++) {
			equippedItems[idx] = -1;
		}

		for (int idx = 0; idx < 40; idx++) {
			bagItems[idx] = -1;
		}

		for (int idx = 0; idx < slotValues.length; idx++) {
			slotValues[idx] = 10;
			slotMax[idx] = -1;
			slotTimers[idx] = 0;
		}
	}

	public final void paint(Graphics g) {
		graphics = g;
		// pressedKeys keeps the keys down now that were up at the last paint. keyState 0x104 after
		// 0x100 gives 0x004, so a held key acts once.
		pressedKeys = ~previousKeyState & keyState;
		previousKeyState = keyState;

		// The script step runs before the screen is drawn, so a state it sets is drawn in this
		// same paint, with frameCounter 0.
		updateFrame();

		switch (state) {
			case 0: {
				// Step 0 creates the scene manager, reads the slot summary and sound settings,
				// builds the sound players and loads the first splash picture.
				if (loadStep == 0) {
					scene = new SceneManager();
					readTimeRecord(false, 0);
					openRecordStore("mfwulinsnd");

					try {
						if (recordStore != null) {
							if (recordStore.getNumRecords() > 0) {
								recordStore.getRecord(1, settingBytes, 0);
								soundOn = settingBytes[0] == 1;
								vibrateOn = settingBytes[1] == 1;
								volume = settingBytes[2];
							} else {
								soundOn = true;
								vibrateOn = false;
								volume = 5;
							}
						}
					} catch (Exception e) {
						System.out.println("Save/Load sound setting failed..");
					}

					closeRecordStore();

					try {
						DataInputStream dis = new DataInputStream("/sound.bin".getClass().getResourceAsStream("/sound.bin"));
						dis.skip(4L);
						short count = dis.readShort();
						soundCount = count;
						players = new javax.microedition.media.Player[count];
						// sound.bin holds 4 skipped bytes, a 16-bit count and a table of 4 bytes
						// per clip that is skipped, then each clip as a 4-byte length followed by
						// its bytes.
						dis.skip(count << 2);
						for (int idx = 0; idx < count; idx++) {
							byte[] b = new byte[dis.readInt()];
							dis.readFully(b);
							InputStream bais = new ByteArrayInputStream(b);
							String mime = "audio/midi";
							if (idx >= 2) {
								mime = "audio/x-wav";
							}
							players[idx] = Manager.createPlayer(bais, mime);
							players[idx].realize();
							bais.close();
						}
						dis.close();
					} catch (Exception ignored) {
					}

					scriptData = null;
					scriptLines = null;
					// No script list runs until one is loaded.
					commandState = 5;
					loadingImage = loadEmbeddedImage("/data.gdi", 0);
				} else if (loadStep == 5) {
					try {
						DataInputStream dis = new DataInputStream("/wulin.arm".getClass().getResourceAsStream("/wulin.arm"));
						dataLength = dis.readShort();
						// Each record takes armRecordSize * 2 bytes, so 10 records of size 9 need 180
						// bytes. The name and description arrays are sized here, which is why this
						// block must run before the arm.b parse.
						armData = new byte[dataLength * (armRecordSize << 1)];
						armNames = new String[dataLength];
						armDescriptions = new String[dataLength];
						dis.readFully(armData, 0, armData.length);
						dis.close();
						System.gc();
					} catch (Exception e) {
						System.out.println("Load arm data is error...");
					}

					try {
						DataInputStream dis = new DataInputStream("/arm.b".getClass().getResourceAsStream("/arm.b"));
						// available() is taken as the whole file length.
						dataLength = dis.available();
						if (dataLength > 0) {
							byte[] buf = new byte[dataLength];
							dis.readFully(buf, 0, buf.length);
							dis.close();
							descriptionText = new String(buf, 0, buf.length, "UTF-8");
							System.gc();
						} else {
							dis.close();
						}
						splitPairs(descriptionText, armNames, armDescriptions);
						descriptionText = null;
						System.gc();
					} catch (Exception e) {
						System.out.println("Load arm des is error...");
					}

					try {
						DataInputStream dis = new DataInputStream("/wulin.ski".getClass().getResourceAsStream("/wulin.ski"));
						dataLength = dis.readShort();
						skillData = new byte[dataLength * (skillRecordSize << 1)];
						skillNames = new String[dataLength];
						skillDescriptions = new String[dataLength];
						dis.readFully(skillData, 0, skillData.length);
						dis.close();
						System.gc();
					} catch (Exception e) {
						System.out.println("Load skill data is error...");
					}

					try {
						DataInputStream dis = new DataInputStream("/skill.b".getClass().getResourceAsStream("/skill.b"));
						dataLength = dis.available();
						if (dataLength > 0) {
							byte[] buf = new byte[dataLength];
							dis.readFully(buf, 0, buf.length);
							dis.close();
							descriptionText = new String(buf, 0, buf.length, "UTF-8");
							System.gc();
						} else {
							dis.close();
						}
						splitPairs(descriptionText, skillNames, skillDescriptions);
						descriptionText = null;
						System.gc();
					} catch (Exception e) {
						System.out.println("Load arm des is error...");
					}

					resetSlots();
				} else if (loadStep == 8) {
					// Step 8 loads the corner marks and the dialog box art.
					cornerImage = loadImage("/sel.png");
					cornerFrames = loadModelData("/sel.bin", 0);
					messageBoxImage = loadImage("/select.png");
					messageBoxSprite = new ScriptRunner(loadAnimation("/select.bin", 0));
				}

				// The splash picture is drawn on every frame of state 0.
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 240, 320);
				graphics.drawImage(loadingImage, 240 - loadingImage.getWidth() >> 1, 320 - loadingImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);

				if (loadStep == 20) {
					loadingImage = null;
					System.gc();
					loadingImage = loadEmbeddedImage("/data.gdi", 1);
				} else if (loadStep == 50) {
					loadingImage = null;
					System.gc();
					mainImage = loadImage("/main.png");
					softkeyImage = loadImage("/button.png");
					softkeyFrames = loadModelData("/button.bin", 0);
					menuImage = loadImage("/menu.png");
					menuFrames = loadModelData("/menu.bin", 0);
					jinglingImage = loadImage("/jingling.png");
					jinglingFrames = loadModelData("/jingling.bin", 0);
					packageImage = loadImage("/package.png");
					packageSprite = new ScriptRunner(loadAnimation("/package.bin", 0));
					recordImage = loadImage("/record.png");
					recordFrames = loadModelData("/record.bin", 0);
					numberImages = new Image[3];
					for (int idx = 0; idx < numberImages.length; idx++) {
						numberImages[idx] = loadImage("/number" + idx + ".png");
					}
					numberData = new int[3][];
					for (int idx = 0; idx < numberData.length; idx++) {
						numberData[idx] = loadModelData("/number.bin", idx);
					}

					try {
						if (recordStore != null && recordStore.getNumRecords() > 0) {
							menuIndex = 0;
							menuSelected = false;
							setScene(2);
						} else {
							menuIndex = 0;
							menuSelected = false;
							setScene(2);
						}
					} catch (Exception e) {
					}
				}
				loadStep++;
				break;
			}

			case 1: {
				graphics.setColor(0x000000);
				graphics.setClip(0, 0, 240, 320);
				graphics.fillRect(0, 0, 240, 320);
				promptLine = 0;
				promptX = 240 - ((int[]) null)[(promptLine << 2) + 2] >> 1;
				promptY = 160;
				drawFrame(null, promptX, promptY, null, promptLine, 0);
				promptY += ((int[]) null)[(promptLine << 2) + 3] + 2;
				promptLine = 1;
				promptX = 240 - ((int[]) null)[(promptLine << 2) + 2] >> 1;
				drawFrame(null, promptX, promptY, null, promptLine, 0);
				drawSoftkeys(1, 3, 0, 0, 240, 320);

				if (isKeyPressed(12288)) {
					if (isKeyPressed(0x1000)) {
						soundOn = true;
						vibrateOn = false;
					} else {
						soundOn = false;
						vibrateOn = false;
					}
					soundPromptImage = null;
					soundPromptData = null;
					System.gc();
					menuIndex = 0;
					menuSelected = false;
					setScene(2);
				}
				break;
			}

			case 2:
			case 3: {
				updateMainMenu();
				break;
			}

			case 6: {
				paintHelp();
				break;
			}

			case 7: {
				paintAbout();
				break;
			}

			case 8: {
				updateGameMenu();
				break;
			}

			case 10: {
				updateBagMenu();
				break;
			}

			case 11: {
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 240, 320);
				graphics.drawImage(lastImage, 0, 0, 0);
				graphics.setColor(-1);
				graphics.drawString("\u4f60\u786e\u8ba4\u8981\u8bbf\u95ee\u6e38\u620f", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
				graphics.drawString("\u9891\u9053\u5e76\u9000\u51fa\u6e38\u620f\uff1f", 120, 185, Graphics.HCENTER | Graphics.BOTTOM);
				graphics.drawString("\u786e\u8ba4", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
				graphics.drawString("\u8fd4\u56de", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);

				// Left soft opens the more-games page and ends the MIDlet. Right soft returns to
				// the main menu.
				if (isKeyPressed(0x1000)) {
					try {
						WuLin.s_inst.platformRequest(moreGamesUrl);
						WuLin.s_inst.destroyApp(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (isKeyPressed(0x2000)) {
					lastImage = null;
					setScene(2);
				}
				break;
			}

			case 33: {
				drawShop();
				break;
			}

			case 38: {
				updateGame();
				break;
			}

			case 40: {
				// State 40 plays cut-scenes. It runs follow movement, updates actors unless a
				// dialog is open or updates are suspended, then draws as play does and adds the
				// HUD and dialog.
				SceneManager.updateFollow();
				if (!SceneManager.dialogActive && !updateSuspended) {
					SceneManager.updateActors();
				}
				// state is checked again after updateActors, so a state change during that update
				// skips the camera step.
				if (state == 40) {
					SceneManager.updateCamera(false);
				}
				SceneManager.drawTiles();
				SceneManager.drawActors();
				if (SceneManager.tileLayers.length > 2) {
					SceneManager.drawVisibleTiles(1);
				}
				SceneManager.drawHud();
				SceneManager.drawDialog();
				drawPopupAndOverlay();
				break;
			}

			// States 41, 42 and 43 draw the loading screen and run one loading step per frame, for
			// a new game, the next level and the return to the menu.
			case 41: {
				drawLoadingTips();
				scene.loadNewGameStep();
				break;
			}

			case 42: {
				drawLoadingTips();
				scene.loadLevelStep();
				break;
			}

			case 43: {
				drawLoadingTips();
				loadMenuStep();
				break;
			}

			case 44: {
				drawStageResult();
				break;
			}

			case 47: {
				paintBanner(2);
				break;
			}

			case 48: {
				paintBanner(1);
				break;
			}

			case 49: {
				drawIntro();
				break;
			}

			case 88: {
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 240, 320);
				if (lastImage != null) {
					graphics.drawImage(lastImage, 0, 0, 0);
				}
				graphics.setColor(-1);

				// Quit flow: on the first question, right soft moves to the more-games screen and
				// left soft returns to the menu. On that screen, left soft opens the page and
				// exits, and right soft exits.
				if (!confirmMenuReturn) {
					if (!showMoreGames) {
						graphics.drawString("\u9000\u51fa\u6e38\u620f\uff1f", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
						graphics.drawString("\u5426", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
						graphics.drawString("\u662f", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
					} else {
						graphics.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
						graphics.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", 120, 185, Graphics.HCENTER | Graphics.BOTTOM);
						graphics.drawString("\u786e\u5b9a", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
						graphics.drawString("\u9000\u51fa", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
					}
				} else {
					graphics.drawString("\u4f60\u786e\u8ba4\u8981\u8fd4\u56de", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
					graphics.drawString("\u4e3b\u83dc\u5355\uff1f", 120, 185, Graphics.HCENTER | Graphics.BOTTOM);
					graphics.drawString("\u662f", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
					graphics.drawString("\u5426", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
				}

				if (!confirmMenuReturn) {
					if (!showMoreGames) {
						if (isKeyPressed(0x2000)) {
							showMoreGames = true;
						} else if (isKeyPressed(0x1000)) {
							lastImage = null;
							setScene(2);
						}
					} else {
						if (isKeyPressed(0x1000)) {
							try {
								WuLin.s_inst.platformRequest(moreGamesUrl);
								WuLin.s_inst.destroyApp(true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (isKeyPressed(0x2000)) {
							WuLin.s_inst.destroyApp(true);
						}
					}
				} else {
					// Return-to-menu flow: left soft starts the menu loader and right soft goes
					// back to play.
					if (isKeyPressed(0x1000)) {
						startLoading();
					} else if (isKeyPressed(0x2000)) {
						// Resuming the game frees the package screen assets, restores the player
						// and the partner flag saved on entry. keyPressed repeats these steps when
						// unpausing from state 10.
						packageImage = null;
						packageSprite = null;
						packageSelSprite = null;
						jinglingImage = null;
						jinglingFrames = null;
						System.gc();
						restorePlayer();
						Actor.partnerEnabled = savedPartnerEnabled;
						setScene(38);
					}
				}
				break;
			}

			case 99: {
				drawCredits();
				break;
			}

			default:
				break;
		}

		// The count goes up after drawing. A setScene made during the switch is seen as 1 on the
		// next paint; one made by the script step before the switch is seen as 0 in this paint.
		frameCounter++;
		// The pause screen is drawn over whatever the state drew.
		if (paused) {
			g.setColor(0x000000);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			g.setColor(-1);
			g.drawString("\u6e38\u620f\u6682\u505c", 120, 138, Graphics.HCENTER | Graphics.TOP);
			g.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", 120, 160, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private static void drawCredits() {
		// Lines start at y 320, 30 pixels apart, and rise one pixel a frame within the bottom 100
		// rows. On the 251st frame the menu loader starts.
		creditsScroll++;
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		if (creditsBackground != null) {
			graphics.drawImage(creditsBackground, 0, 0, 0);
		}
		graphics.setColor(255, 255, 0);
		graphics.setClip(0, 220, 240, 100);
		for (int idx = 0; idx < creditLines.length; idx++) {
			graphics.drawString(creditLines[idx], 25, 320 + idx * 30 - creditsScroll, 0);
		}

		if (creditsScroll > 250) {
			startLoading();
		}
	}

	private static void drawIntro() {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setFont(smallFont);
		// With a picture, the text starts below it and is clipped to the area from 10 pixels under
		// it.
		int top = 0;

		if (introImage != null) {
			top = introImage.getHeight();
			graphics.drawImage(introImage, 240 - introImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, introImage.getHeight() + 10, 240, 320 - introImage.getHeight() - 10);
		}

		// The intro ends once scrolled by (lines - 3) * (smallFontHeight + 5), so the last three lines stay
		// visible. With 10 lines and smallFontHeight 20 that takes 175 frames.
		if (++introScroll > (introLines.length - 3) * (smallFontHeight + 5)) {
			introImage = null;
			introLines = null;
			introScroll = 0;
			commandState = 3;
		}

		if (introLines != null) {
			graphics.setColor(-1);
			for (int idx = 0; idx < introLines.length; idx++) {
				// Lines are drawn 15 pixels in, smallFontHeight + 5 apart, starting 55 pixels
				// below the picture and moving up with introScroll.
				graphics.drawString(introLines[idx], 15, top + 55 + idx * (smallFontHeight + 5) - introScroll, 0);
			}
		}

		graphics.setColor(0x000000);
		graphics.fillRect(0, 320 - smallFontHeight, 240, smallFontHeight);
		graphics.setColor(-1);
		graphics.drawString("\u8df3\u8fc7", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
		graphics.setClip(0, 0, 240, 320);

		// The right soft key sets the scroll to its end, so the next frame finishes the intro.
		if (isKeyPressed(0x2000)) {
			introScroll = (introLines.length - 3) * (smallFontHeight + 5);
		}
	}

	public static void setScene(int newState) {
		// Screens time themselves from frameCounter, so each switch restarts it at 0.
		frameCounter = 0;
		state = newState;
	}

	public final void run() {
		// Loops until state 5. A frame is repaint plus serviceRepaints, then a busy wait until
		// frameDelay has passed since the frame began, so a 20 ms paint waits 40 ms more.
		// System.gc runs every 32 frames.
		while (state != 5) {
			if (paused) {
				Thread.yield();
				continue;
			}
			frameStartTime = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			if ((frameCounter & 0x1f) == 0) {
				System.gc();
			}
			while (frameStartTime + frameDelay > System.currentTimeMillis()) {
				Thread.yield();
			}
		}
		WuLin.s_inst.destroyApp(true);
	}

	// Runs one script command a frame while a list runs; the @m icons of renderText restart from
	// the first face sprite each frame.
	private static void updateFrame() {
		faceSpriteIndex = 0;
		runCommands();
	}

	// The cut-scene draws what play draws over the scene: the popup and the letterbox or fade.
	private static void drawPopupAndOverlay() {
		paintPopup();
		drawOverlay();
	}

	// Stage result: the hero's experience and gold under their reward names; OK goes back to play.
	private static void drawStageResult() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0xFFFFFF);
		graphics.setFont(smallFont);
		graphics.drawString(rewardNames[0] + " " + SceneManager.actors[0].paramJ, 120, 120, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString(rewardNames[1] + " " + SceneManager.actors[0].money, 120, 120 + smallFontHeight + 5, Graphics.TOP | Graphics.HCENTER);
		drawSoftkeys(1, 1, 0, 0, 240, 320);
		if (isKeyPressed(0x1100)) {
			setScene(38);
		}
	}

	// Drops the popup, the letterbox and its caption; -1 also ends a story dialog.
	static void clearDialogs(int kind) {
		popupVisible = false;
		letterboxShown = false;
		captionShown = false;
		captionLines = null;
		if (kind < 0) {
			SceneManager.dialogActive = false;
		}
	}

	private static void drawLoadingTips() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0x442A49);
		graphics.fillRect(0, 0, 240, 320);
		// The marker moves from x 18 to 199 over the first 23 frames and then stays. At frame 10
		// it is at 18 + 181 * 10 / 23 = 96.
		loadingSprite.setAction(0, false);
		progressX = 18;
		progressY = 270;
		loadingSprite.draw(spiderImage, progressX + 181 * (frameCounter > 23 ? 23 : frameCounter) / 23, progressY);

		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xFFFFFF);
		graphics.setFont(smallFont);
		// The tip is wrapped at 210 pixels on every frame and centred line by line from y 190.
		tipLines = segmentString(loadingTips[loadingTipIndex], 210);

		for (int line = 0; line < tipLines.length; line++) {
			graphics.drawString(tipLines[line], 240 - graphics.getFont().stringWidth(tipLines[line]) >> 1, 190 + line * smallFontHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void keyPressed(int keyCode) {
		// While paused, a key press only unpauses. From the in-game menu (state 10) it also frees
		// the menu art and returns to play.
		if (paused) {
			paused = false;

			if (state == 10) {
				packageImage = null;
				packageSprite = null;
				packageSelSprite = null;
				jinglingImage = null;
				jinglingFrames = null;
				System.gc();
				restorePlayer();
				Actor.partnerEnabled = savedPartnerEnabled;
				setScene(38);
			}
			return;
		}

		// The code is stored before the lock check, so pointerReleased can release it even while
		// keys are locked.
		this.lastKeyCode = keyCode;

		if (keysLocked) {
			return;
		}

		lastKey = 999;

		// Codes map to bits: -1, 1 and '2' to 0x4; -2, 6 and '8' to 0x8; -3, 2 and '4' to 0x1; -4,
		// 5 and '6' to 0x2; -5, 20 and '5' to 0x100; -6 and 21 to 0x1000; -7 and 22 to 0x2000.
		// Codes 48 to 57 are '0' to '9', 35 is '#' and 42 is '*'.
		switch (keyCode) {
			case -7: // right soft key
			case 22: {
				keyState |= 0x2000;
				lastKey = 0x2000;
				break;
			}
			case -6: // left soft key
			case 21: {
				keyState |= 0x1000;
				lastKey = 0x1000;
				break;
			}
			case -5:
			case 20:
			case 53: {
				keyState |= 0x100;
				lastKey = 0x100;
				break;
			}
			case -4:
			case 5:
			case 54: {
				keyState |= 0x2;
				lastKey = 0x2;
				break;
			}
			case -3:
			case 2:
			case 52: {
				keyState |= 0x1;
				lastKey = 0x1;
				break;
			}
			case -2:
			case 6:
			case 56: {
				keyState |= 0x8;
				lastKey = 0x8;
				break;
			}
			case -1:
			case 1:
			case 50: {
				keyState |= 0x4;
				lastKey = 0x4;
				break;
			}
			case 35: {
				keyState |= 0x40;
				lastKey = 0x40;
				break;
			}
			case 42: {
				keyState |= 0x20;
				lastKey = 0x20;
				break;
			}
			case 48: {
				keyState |= 0x10;
				lastKey = 0x10;
				break;
			}
			case 49: {
				keyState |= 0x80;
				lastKey = 0x80;
				break;
			}
			case 51: {
				keyState |= 0x800;
				lastKey = 0x800;
				break;
			}
			case 55: {
				keyState |= 0x200;
				lastKey = 0x200;
				break;
			}
			case 57: {
				keyState |= 0x400;
				lastKey = 0x400;
				break;
			}
			default:
				break;
		}

		// remember the last three key presses and their times
		keyTimes[keyCount % 3] = System.currentTimeMillis();
		keyHistory[keyCount % 3] = lastKey;
		if (++keyCount - keyHistoryStart >= 3) {
			keyHistoryStart++;
		}
		lastKeyTime = System.currentTimeMillis();
	}

	public final void keyReleased(int keyCode) {
		// Clears the same bit that keyPressed set for the code.
		switch (keyCode) {
			case -7:
			case 22: {
				keyState &= ~0x2000;
				break;
			}
			case -6:
			case 21: {
				keyState &= ~0x1000;
				break;
			}
			case -5:
			case 20:
			case 53: {
				keyState &= ~0x100;
				break;
			}
			case -4:
			case 5:
			case 54: {
				keyState &= ~0x2;
				break;
			}
			case -3:
			case 2:
			case 52: {
				keyState &= ~0x1;
				break;
			}
			case -2:
			case 6:
			case 56: {
				keyState &= ~0x8;
				break;
			}
			case -1:
			case 1:
			case 50: {
				keyState &= ~0x4;
				break;
			}
			case 35: {
				keyState &= ~0x40;
				break;
			}
			case 42: {
				keyState &= ~0x20;
				break;
			}
			case 48: {
				keyState &= ~0x10;
				break;
			}
			case 49: {
				keyState &= ~0x80;
				break;
			}
			case 51: {
				keyState &= ~0x800;
				break;
			}
			case 55: {
				keyState &= ~0x200;
				break;
			}
			case 57: {
				keyState &= ~0x400;
				break;
			}
			default:
				break;
		}
	}

	public final void pointerPressed(int x, int y) {
		// Touch rectangles stand for the soft keys, the four directions and fire. After the first
		// two tests the later ones still run; each later test returns on a match.
		if ((x > 62) && (x < 92) && (y > 362) && (y < 386)) {
			keyPressed(-6);
		} else if ((x > 272) && (x < 302) && (y > 362) && (y < 386)) {
			keyPressed(-7);
		}

		if ((x > 21) && (x < 103) && (y > 593) && (y < 618)) {
			keyPressed(-6);
			return;
		}
		if ((x > 257) && (x < 337) && (y > 592) && (y < 619)) {
			keyPressed(-7);
			return;
		}
		if ((x > 163) && (x < 204) && (y > 430) && (y < 472)) {
			keyPressed(-1);
			return;
		}
		if ((x > 163) && (x < 204) && (y > 538) && (y < 581)) {
			keyPressed(-2);
			return;
		}
		if ((x > 101) && (x < 148) && (y > 488) && (y < 528)) {
			keyPressed(-3);
			return;
		}
		if ((x > 216) && (x < 265) && (y > 487) && (y < 529)) {
			keyPressed(-4);
			return;
		}
		if ((x > 167) && (x < 201) && (y > 489) && (y < 522)) {
			keyPressed(-5);
		}
	}

	// Writes (save == true) or reads the level state of the given record slot.
	public static void readOrWriteLevelRecord(boolean save, int slot) {
		// The slot summary in record 1 is written or read first, then the full slot record, which
		// lives at id slot + 2.
		openRecordStore("mfwulinlevel");
		readOrWriteTimeRecord(save, slot);
		try {
			bufferPos = 0;
			if (save) {
				// Layout: flag 1, the variable count, one byte per variable, then the area name
				// and the quest title, each as a length byte and UTF-8 bytes, then the side
				// quests, then 16-bit fields for pose, stats, partner, pets, bag, equipment,
				// markers and hotkeys.
				recordBuffer[bufferPos++] = 1;
				// The count is one byte. Loading restores the slot only when this count equals the
				// variableCount at load time; otherwise nothing is loaded.
				recordBuffer[bufferPos++] = (byte) variableCount;
				for (int i = 0; i < variableCount; i++) {
					// Each value is stored in one byte and read back with & 0xFF, so only 0 to 255
					// come back unchanged: 300 comes back as 44.
					recordBuffer[bufferPos++] = (byte) variableValues[i];
				}
				// areaName and mainQuest[0] must be set here; otherwise getBytes throws and the
				// catch below ends the save. Each length is read back as 0 to 255.
				byte[] bytes = areaName.getBytes("UTF-8");
				recordBuffer[bufferPos++] = (byte) bytes.length;
				System.arraycopy(bytes, 0, recordBuffer, bufferPos,
						bytes.length);
				bufferPos += bytes.length;
				// Only the title in mainQuest[0] is stored. On load, mainQuest[1] is
				// rebuilt from it by the chain of comparisons.
				bytes = mainQuest[0].getBytes("UTF-8");
				recordBuffer[bufferPos++] = (byte) bytes.length;
				System.arraycopy(bytes, 0, recordBuffer, bufferPos,
						bytes.length);
				bufferPos += bytes.length;
				writeShort(recordBuffer, bufferPos, sideQuestCount);
				bufferPos += 2;
				for (int i = 0; i < sideQuestCount; i++) {
					writeShort(recordBuffer, bufferPos, sideQuestIds[i]);
					bufferPos += 2;
				}
				// Positions are saved in whole pixels: posX 20608 (80.5 pixels) is saved as 80 and
				// loads as 20480.
				writeShort(recordBuffer, bufferPos, savedPlayerX >> 8);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, savedPlayerY >> 8);
				bufferPos += 2;
				recordBuffer[bufferPos++] = (byte) savedDirection;
				writeShort(recordBuffer, bufferPos, savedAction);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, SceneManager.player.attack);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, SceneManager.player.defense);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, Player.speed);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, Player.maxEnergy);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, Player.level);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, SceneManager.player.paramJ);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, SceneManager.player.money);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, Player.luck);
				bufferPos += 2;
				if (savedPartnerEnabled) {
					writeShort(recordBuffer, bufferPos, 1);
					bufferPos += 2;

				} else {
					writeShort(recordBuffer, bufferPos, 0);
					bufferPos += 2;
				}
				writeShort(recordBuffer, bufferPos, equippedPet);
				bufferPos += 2;
				for (int i = 0; i < petSlots.length; i++) {
					writeShort(recordBuffer, bufferPos, petSlots[i]);
					bufferPos += 2;
				}
				writeShort(recordBuffer, bufferPos, SceneManager.player.hpCap);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, Player.energy);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, SceneManager.player.money);
				bufferPos += 2;
				// Each bag slot is stored as an id and a count, 40 slots in 160 bytes.
				for (int i = 0; i < bagItems.length; i++) {
					writeShort(recordBuffer, bufferPos, bagItems[i]);
					bufferPos += 2;
					writeShort(recordBuffer, bufferPos, bagCounts[i]);
					bufferPos += 2;
				}
				for (int i = 0; i < equippedItems.length; i++) {
					writeShort(recordBuffer, bufferPos, equippedItems[i]);
					bufferPos += 2;
				}
				writeShort(recordBuffer, bufferPos, Actor.markerX);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, Actor.markerY);
				bufferPos += 2;
				writeShort(recordBuffer, bufferPos, Actor.partnerMode);
				bufferPos += 2;
				if (Actor.firstAbility) {
					writeShort(recordBuffer, bufferPos, 1);
					bufferPos += 2;
				} else {
					writeShort(recordBuffer, bufferPos, 0);
					bufferPos += 2;

				}
				if (Actor.secondAbility) {
					writeShort(recordBuffer, bufferPos, 1);
					bufferPos += 2;
				} else {
					writeShort(recordBuffer, bufferPos, 0);
					bufferPos += 2;

				}
				for (int i = 0; i < hotkeySlots.length; i++) {
					writeShort(recordBuffer, bufferPos, hotkeySlots[i]);
					bufferPos += 2;

				}
				writeShort(recordBuffer, bufferPos, quickSlotIndex);
				bufferPos += 2;
				// Only one record exists, so both slot records are added now. With a record store
				// that has only ever held record 1, they get ids 2 and 3, which lets setRecord
				// later address slot n as record id n + 2. The slot not being saved gets first byte
				// 0, so it reads as empty.
				if (recordStore.getNumRecords() == 1) {
					if (slot == 0) {
						recordStore.addRecord(recordBuffer, 0, bufferPos);
						recordBuffer[0] = 0;
						recordStore.addRecord(recordBuffer, 0, bufferPos);
					} else if (slot == 1) {
						recordBuffer[0] = 0;
						recordStore.addRecord(recordBuffer, 0, bufferPos);
						recordBuffer[0] = 1;
						recordStore.addRecord(recordBuffer, 0, bufferPos);
					}

				} else {
					// slot must be 0 or 1. If another value reaches the add branch above, nothing
					// is written.
					recordStore.setRecord(slot + 2, recordBuffer, 0, bufferPos);
				}
				slotSaved[slot] = true;
				recordLevels[slot] = SceneManager.currentLevel;
			} else {

				// Loading needs the slot records; with only record 1 present, nothing is restored.
				if (recordStore.getNumRecords() > 1) {
					recordStore.getRecord(slot + 2, recordBuffer, 0);
					if (recordBuffer[bufferPos++] == 1) {
						byte count = recordBuffer[bufferPos++];
						if (variableCount == count) {
							for (int i = 0; i < count; i++) {
								variableValues[i] = recordBuffer[bufferPos++] & 0xFF;
							}
							int areaNameLength = recordBuffer[bufferPos++] & 0xFF;
							areaName = null;
							System.gc();
							areaName = new String(recordBuffer, bufferPos,
									areaNameLength, "UTF-8");
							bufferPos += areaNameLength;
							int titleLength = recordBuffer[bufferPos++] & 0xFF;
							mainQuest[0] = null;
							System.gc();
							mainQuest[0] = new String(recordBuffer,
									bufferPos, titleLength, "UTF-8");
							bufferPos += titleLength;
							// If the title matches none of these, mainQuest[1] keeps its
							// previous text.
							if (mainQuest[0].compareTo("趁蚯蚓还是热的") == 0) {
								mainQuest[1] = "@c3任务名称:\n@c4趁蚯蚓还是热的，赶紧回家~!\n" +
										"任务描述：\n把烤蚯蚓肉趁热给老爹拿回去，一定要看着他吃了！哈利家在居民区的最东边，最大的那间。\n" +
										"任务目标：\n迅速回家！";
							} else if (mainQuest[0].compareTo("珍妮的项链") == 0) {
								mainQuest[1] = "@c3任务名称:\n@c4珍妮的项链\n任务描述：\n" +
										"珍妮居然把家传的项链掉进井里，可怜的哈利，赶紧帮青梅竹马的姑娘取回项链吧！\n" +
										"任务目标：\n去古井中，取回珍妮的项链";
							} else if (mainQuest[0].compareTo("波特达的忧郁") == 0) {
								mainQuest[1] = "@c3任务名称:\n@c4波特达的忧郁\n任务描述：\n去询问波特达关于精灵女王和汉堡包的事\n任务目标：\n回到家里，询问波特达";
							} else if (mainQuest[0].compareTo("寻找“祖先”武器") == 0) {
								mainQuest[1] = "@c4任务名称:\n@c4寻找“祖先”留下的屠龙武器\n任务描述：\n“祖先”曾经用屠龙武器斩杀过胖胖龙，这次为了阻止汉堡被肥肥龙吃掉，一定要找出屠龙武器。\n任务提示：\n解开谜题的机关顺序是左上角的机关第一个开，左下角的机关最后一个开，第二个要开的机关不挨着第一个";

							} else if (mainQuest[0].compareTo("救出水精灵") == 0) {
								mainQuest[1] = "@c3任务名称:\n@c4救出水精灵\n任务描述：\n前往海棠森林深处，救出水精灵";
							} else if (mainQuest[0].compareTo("回到村子") == 0) {
								mainQuest[1] = "@c3任务名称:\n@c4回到村子\n任务描述：\n把我的故事告诉给父亲，父亲一定会为我骄傲的！\n任务提示：\n找波特达对话";
							} else if (mainQuest[0].compareTo("沙之封印") == 0) {
								mainQuest[1] = "@c4任务名称:\n@c4沙之封印\n任务描述：\n“如果要救土精灵，必须先要打开封印的门！\n"
										+ "任务提示：\n寻找在沙漠中受诅咒的女神像";
							} else if (mainQuest[0].compareTo("开启沙之封印") == 0) {
								mainQuest[1] = "@c3任务名称:\n@c4开启沙之封印\n任务提示：\n收集5颗五叶花子后去女神像祈祷";
							} else if (mainQuest[0].compareTo("杀死小蘑菇。") == 0) {
								mainQuest[1] = "@c3任务名称:\n@c4杀死2只小蘑菇。!\n任务描述：\n杀死2只小蘑菇\n任务目标：\n杀小蘑菇的小哈利";
							} else if (mainQuest[0].compareTo("救出土精灵") == 0) {
								mainQuest[1] = "@c3任务名称:\n@c4救出土精灵\n任务提示：\n沙之封印已经被开启。去救土精灵吧！";
							} else if (mainQuest[0].compareTo("回家") == 0) {
								mainQuest[1] = "@c3任务名称:\n@c4回家\n任务描述：\n村长似乎对这个要拯救大陆的年轻人很有兴趣，似乎有什么话要对他说。\n"
										+ "任务提示：\n与村长对话";
							} else if (mainQuest[0].compareTo("初探地下城") == 0) {
								mainQuest[1] = "@c4任务名称:\n@c4初探地下城\n任务描述：\n火精灵似乎就被肥肥龙藏在了那个地洞里。\n"
										+ "任务提示：\n寻找火精灵";

							} else if (mainQuest[0].compareTo("求救") == 0) {
								mainQuest[1] = "@c3任务名称:\n@c4求救\n任务描述：\n你们永远也不会找到主人的神殿！\n"
										+ "任务提示：\n回到村子询问关于肥肥龙神殿";

							} else if (mainQuest[0].compareTo("前往肥肥龙神殿") == 0) {
								mainQuest[1] = "@c4任务名称:\n@c4前往肥肥龙神殿\n任务描述：\n不消灭掉肥肥龙就只能与那些战死的勇士陪葬\n任务提示：\n前往神殿";
							} else if (mainQuest[0].compareTo("为了大陆") == 0) {
								mainQuest[1] = "@c3任务名称:\n@c4为了大陆\n任务描述：\n杀死肥肥龙\n";
							} else if (mainQuest[0].compareTo("蚯蚓等着瞧") == 0) {
								mainQuest[1] = "@c3任务名称:\n@c4蚯蚓等着瞧\n任务描述：\n杀死1只蚯蚓。\n任务目标：\n杀蚯蚓啊，杀蚯蚓";

							}
							int questCount;
							sideQuestCount = questCount = readUnsignedShort(recordBuffer,
									bufferPos);
							bufferPos += 2;
							// Side quest id 1 restores one fixed quest, and any other id restores
							// the second.
							for (int i = 0; i < questCount; i++) {
								sideQuestIds[i] = readUnsignedShort(recordBuffer,
										bufferPos);
								bufferPos += 2;
								if (sideQuestIds[i] == 1) {
									sideQuests[i][0] = "学习技能";
									sideQuests[i][1] = "@c4任务名称:\n@c4学习技能\n任务描述：\n传说地下城里隐藏着很多宝藏，你能给我带些纪念品回来。我也许会考虑传授你一个技能哟~\n"
											+ "任务提示：\n去地下城寻找所谓的“纪念品”";
								} else {
									sideQuests[i][0] = "学习技能2";
									sideQuests[i][1] = "@c4名称:\n@c4学习技能2\n任务描述：\n如果有命可以帮我从怪物那里找回那个药水呢，我就教你回旋斩的技能\n"
											+ "任务提示：\n寻找丢失的药水，之后还给武器店老板";
								}
							}
							SceneManager.player.posX = readUnsignedShort(recordBuffer, bufferPos) << 8;
							bufferPos += 2;
							SceneManager.player.posY = readUnsignedShort(recordBuffer, bufferPos) << 8;
							bufferPos += 2;
							SceneManager.player.direction = recordBuffer[bufferPos++];
							SceneManager.player.bodySprite.action = readUnsignedShort(recordBuffer,
									bufferPos);
							bufferPos += 2;
							SceneManager.player.attack = readUnsignedShort(recordBuffer, bufferPos);
							bufferPos += 2;
							SceneManager.player.defense = readUnsignedShort(recordBuffer, bufferPos);
							bufferPos += 2;
							Player.speed = readUnsignedShort(recordBuffer, bufferPos);
							bufferPos += 2;
							Player.maxEnergy = readUnsignedShort(recordBuffer, bufferPos);
							bufferPos += 2;
							Player.level = readUnsignedShort(recordBuffer, bufferPos);
							bufferPos += 2;
							SceneManager.player.paramJ = readUnsignedShort(recordBuffer, bufferPos);
							bufferPos += 2;
							SceneManager.player.money = readUnsignedShort(recordBuffer, bufferPos);
							bufferPos += 2;
							Player.luck = readUnsignedShort(recordBuffer, bufferPos);
							bufferPos += 2;
							// This reads the slot written from savedPartnerEnabled.
							int partnerFlag = readUnsignedShort(recordBuffer, bufferPos);
							bufferPos += 2;
							System.out.println("hd_tem====" + partnerFlag);
							if (partnerFlag == 1) {
								Actor.partnerEnabled = true;
							} else {
								Actor.partnerEnabled = false;
							}
							equippedPet = readUnsignedShort(recordBuffer, bufferPos);
							bufferPos += 2;
							// 0xFFFF was stored for -1
							if (equippedPet == 65535) {
								equippedPet = -1;
							}
							// Only equippedPet, petSlots and hotkeySlots map 65535 back to -1. The
							// other short fields must hold values from 0 to 65535 to load back
							// unchanged.
							for (int i = 0; i < petSlots.length; i++) {
								petSlots[i] = readUnsignedShort(recordBuffer, bufferPos);
								bufferPos += 2;
								if (petSlots[i] == 65535) {
									petSlots[i] = -1;
								}
							}
							normalizeSlots();
							SceneManager.player.hpCap = readUnsignedShort(recordBuffer,
									bufferPos);
							bufferPos += 2;
							Player.energy = readUnsignedShort(recordBuffer, bufferPos);
							bufferPos += 2;
							SceneManager.player.money = readUnsignedShort(recordBuffer, bufferPos);
							bufferPos += 2;
							for (int i = 0; i < bagItems.length; i++) {
								// Casting to byte turns 0xFFFF back into -1 for empty slots.
								bagItems[i] = (byte) readUnsignedShort(recordBuffer,
										bufferPos);
								bufferPos += 2;
								bagCounts[i] = (byte) readUnsignedShort(recordBuffer,
										bufferPos);
								bufferPos += 2;
							}
							for (int i = 0; i < equippedItems.length; i++) {
								equippedItems[i] = readUnsignedShort(recordBuffer,
										bufferPos);
								bufferPos += 2;
								if (equippedItems[i] == 65535) {
									equippedItems[i] = -1;
								}
							}
							Actor.markerX = readUnsignedShort(recordBuffer,
									bufferPos);
							bufferPos += 2;
							Actor.markerY = readUnsignedShort(recordBuffer,
									bufferPos);
							bufferPos += 2;
							Actor.partnerMode = readUnsignedShort(recordBuffer, bufferPos);
							bufferPos += 2;
							int firstAbilityFlag = readUnsignedShort(recordBuffer, bufferPos);
							bufferPos += 2;
							int secondAbilityFlag = readUnsignedShort(recordBuffer, bufferPos);
							bufferPos += 2;
							if (firstAbilityFlag == 1) {
								Actor.firstAbility = true;
							} else {
								Actor.firstAbility = false;
							}
							if (secondAbilityFlag == 1) {
								Actor.secondAbility = true;
							} else {
								Actor.secondAbility = false;
							}
							for (int i = 0; i < hotkeySlots.length; i++) {
								hotkeySlots[i] = readUnsignedShort(recordBuffer,
										bufferPos);
								bufferPos += 2;
								if (hotkeySlots[i] == 65535) {
									hotkeySlots[i] = -1;
								}
							}
							quickSlotIndex = readUnsignedShort(recordBuffer, bufferPos);
							bufferPos += 2;
							// This must run after posX and posY are set, because jumpCamera reads
							// actors[0]'s restored position.
							SceneManager.player.playAnim(SceneManager.player.bodySprite.action, true);
							SceneManager.player.playAnim(SceneManager.player.bodySprite.action, false);
							SceneManager.jumpCamera(SceneManager.actors[0].posX >> 8, SceneManager.actors[0].posY >> 8,
									SceneManager.actors[0].direction);

						}

					}
				}
			}
		} catch (Exception e) {
			System.out.println("saveLevelRecord is error...");
		}
		closeRecordStore();
	}
}
