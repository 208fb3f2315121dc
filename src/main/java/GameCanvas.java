import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Nearly all state lives in static fields, so it is shared by every instance and outlives any
 * single GameCanvas; the static initializer sets it once per class load, not once per
 * construction.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static Sprite[] sprites;
    public static Sprite fontSprite;
    public static Sprite smallFontSprite;
    public static Sprite interfaceSprite;
    public static Sprite menuSprite;
    public static Sprite cursorSprite;
    public static Sprite arrowSprite;
    public static Sprite iconSprite;
    public static Sprite hudSprite;
    public static Sprite titleSprite;
    public static Sprite logoSprite;
    public static Sprite effectSprite;
    public static int gameState = 0;
    public static byte subState;
    public static int stateTimer;
    public static boolean isPaused = false;
    public static Sprite[] characterSprites;
    public static Scene currentScene = null;
    public static Sprite backgroundSprite = null;
    public static byte nextState = -1;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int[] layerOffsetsX;
    public static int[] layerOffsetsY;
    public static int[] layerWidths;
    public static int[] layerHeights;
    public static byte[][] mapLayers;
    public static int mapWidth;
    public static int mapHeight;
    public static short[][] mapTiles;
    public static byte[] collisionMap;
    public static byte[][] tileAttributes;
    public static short[] objectPosX;
    public static short[] objectPosY;
    public static byte[] objectTypes;
    public static byte[] objectStates;
    public static byte[][] objectParams;
    public static byte[] objectFlags;
    public static short cameraX;
    public static short cameraY;
    public static short cameraTargetX;
    public static short cameraTargetY;
    public static short[] cameraBounds = new short[4];
    public static Vector activeObjects = new Vector(24);
    public static Vector effects = new Vector(20);
    public static Vector pendingEvents = new Vector(8);
    public static Sprite playerSprite;
    public static Sprite weaponSprite;
    public static short[] enemyIds;
    public static short[] enemyHealth;
    public static Sprite[][] animationSprites;
    public static Sprite[] itemSprites;
    public static short[] itemCounts;
    public static short selectedItem = -1;
    public static boolean inventoryOpen;
    public static int frameCounter;
    public static boolean needsRedraw;
    public static Random random = new Random();
    public static byte levelCount = 8;
    public static byte currentLevel = 0;
    public static byte currentArea = 0;
    public static DataPack[] fontData;
    public static DataPack activeAsset = null;
    public static int[] scores;
    public static byte language;
    public static int loadingProgress = 0;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static boolean backBufferValid = false;
    public static boolean soundEnabled = true;
    public static byte menuIndex = 0;
    public static byte menuScroll = 0;
    public static boolean menuActive = false;
    public static byte difficulty = 2;
    public static boolean vibrationEnabled;
    public static Image mapBuffer;
    public static Graphics mapGraphics;
    public static int mapBufferOffset;
    public static short[] textOffsets;
    public static Image[] images;
    public static DataPack[] assets;
    public static DataPack[] menuAssets = new DataPack[2];
    public static String[] texts;
    public static String[] dialogTexts;
    public static short[] dialogStarts;
    public static short[] dialogLengths;
    public static short[][] textLines;
    public static int[] savedValues;
    public static byte[][][] animationData;
    public static int currentKey;
    public static int lastKey;
    public static byte[][] saveData;
    public static int saveSlot;
    public static Font smallFont;
    public static InputStream inputStream;
    public static DataInputStream dataStream;
    public static long frameStartTime;
    public static long lastFrameTime;
    public static int fps;
    public static int fpsCounter;
    public static long startTime;
    public static byte loadingStep;
    public static boolean loadingDone;
    public static String statusMessage;
    public static byte[] soundQueue;
    public static short[] soundIds;
    public static boolean urlsLoaded;
    public static String[] urls;
    public static final String[] urlPropertyKeys;
    public static int menuItemHeight;
    public static int menuOffset;
    public static byte menuItemCount;
    public static boolean menuLocked;
    public static int scrollX;
    public static int scrollY;
    public static int targetScrollX;
    public static int targetScrollY;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static int popupTimer;
    public static byte[][] timeTable;
    public static int timeIndex;
    public static Image overlayImage;
    public static Graphics overlayGraphics;
    private static Sprite cachedSprite;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    public static boolean keySoftLeft;
    public static boolean keySoftRight;
    public static boolean keyAny;
    public static byte playerLives;
    public static byte playerHealth;
    public static short playerX;
    public static short playerY;
    public static short playerTarget;
    private static Sprite loadedSprite;
    private static Image loadedImage;
    public static Sprite popupSprite;
    public static int popupAnimFrame;
    public static int popupAnimTimer;
    public static byte selectedRow;
    public static byte selectedColumn;
    public static byte previousRow;
    public static byte previousColumn;
    public static int touchStartX;
    public static int touchStartY;
    public static int touchX;
    public static int touchY;
    public static int dragX;
    public static int dragY;
    public static boolean dragging;
    public static short comboCount;
    public static int score;
    public static int displayedScore;
    public static short moneyAmount;
    public static short bonusAmount;
    public static short penaltyAmount;
    public static short[] starCounts;
    public static short starTotal;
    public static byte pageCount;
    public static int pageIndex;
    public static int pageScroll;
    public static short[] pageBounds;
    public static int highlightedItem;
    public static boolean confirmShown;
    public static boolean exitRequested;
    public static int pendingAction;
    public static long actionTime;
    public static byte[][] gridCells;
    public static byte[][] gridMarks;
    public static int gridWidth;
    public static int gridHeight;
    public static byte[] gridState;
    public static boolean[] cellVisible;
    public static boolean[] cellLocked;
    public static byte[] turnOrder;
    public static byte[] turnOrderRight;
    public static byte[] turnOrderLeft;
    public static byte[] sweepOrderRight;
    public static byte[] sweepOrderLeft;
    public static short pathStartX;
    public static short pathStartY;
    public static short pathEndX;
    public static short pathEndY;
    public static byte pathDirection;
    public static int pathLength;
    public static int pathStep;
    public static int pathX;
    public static int pathY;
    public static int pathCost;
    public static int pathLimit;
    public static byte[][] searchTable;
    public static byte[] searchResult;
    public static int searchDepth;
    public static int searchStep;
    public static int searchFoundX;
    public static int searchFoundY;
    public static boolean searchDone;
    private static int tempX;
    private static int tempY;
    private static int tempWidth;
    private static int tempHeight;
    private static int tempColor;
    private static int tempIndex;
    private static int tempCount;
    public static int lastTouchedX;
    public static int lastTouchedY;
    public static boolean touchHandled;
    public static int[] statistics;
    public static boolean firstRun;
    public static int shakeX;
    public static int shakeY;
    public static short[] particleX;
    public static short[] particleY;
    public static byte[] particleLife;
    public static int particleIndex;
    public static int[] starX;
    public static int[] starY;
    public static int[] starSpeed;
    public static int starCount;
    public static int starTimer;
    public static int starOffset;
    public static final short[] outlinePoints;
    public static int outlineIndex;
    public static int outlineX;
    public static int outlineY;
    private static boolean outlineDone;
    public static int fadeTarget;
    public static int[] fadeColors;
    public static int[] gradientColors;
    public static int[] fadeRange;
    public static byte messageType;
    public static short messageX;
    public static short messageY;
    public static boolean messageShown;
    public static int messageId;
    public static int[][][] levelData;
    public static String[][][] levelTexts;
    public static short[][][] levelObjects;
    public static int loadedLevel;
    public static boolean levelLoaded;
    public static int musicTrack;
    public static byte[][] soundData;
    public static Player musicPlayer;
    public static Player[] soundPlayers;
    public static boolean musicPlaying;
    public static int soundVolume;
    public static int musicVolume;
    public static int soundIndex;
    public static int soundDelay;
    public static Sprite[] hudSprites;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int hudValue;
    public static int hudMax;
    public static int hudTimer;
    public static short[] menuOptions;
    public static int[] menuValues;
    public static short[] menuRect;
    public static boolean menuChanged;
    public static short[][][] frameData;
    public static short[][] frameRects;
    public static int currentFrame;
    public static boolean autoScroll;
    public static Sprite[] tutorialSprites;
    public static int[] tutorialSteps;
    public static int tutorialStep;
    public static int tutorialTarget;
    public static boolean tutorialActive;
    public static boolean tutorialEnabled;
    public static String tutorialText;
    public static int textScroll;
    public static Image textBuffer;
    public static Graphics textGraphics;
    public static boolean textBufferDirty;
    public static int transitionTimer;
    public static int transitionType;
    public static int transitionTarget;
    public static int transitionStep;
    public static boolean transitionEnabled;
    public static int transitionSpeed;
    public static boolean interrupted;
    public static boolean resumed;
    public static byte resumeState;

    static
    {
        new StringBuffer(64);
        savedValues = new int[2];
        saveSlot = 0;
        // In MIDP these arguments are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
        smallFont = Font.getFont(0, 0, 8);
        Font.getFont(0, 1, 16);
        Font.getFont(0, 1, 0);
        fps = 0;
        fpsCounter = 0;
        // This records when the class was loaded, which may be earlier than when the canvas is
        // constructed.
        startTime = System.currentTimeMillis();
        statusMessage = "";
        soundQueue = new byte[4];
        soundIds = new short[4];
        int[] markerColors = {16711680, 16777215, 65280, 16776960};
        urlsLoaded = false;
        urls = new String[7];
        // There are seven keys, one for each of the seven slots in urls. Keep both lengths equal
        // when adding or removing an entry.
        urlPropertyKeys = new String[]{"URL-SCDA", "URL-ASP3", "URL-BBRK", "URL-WH", "URL-BS", "URL-ACTION", "URL-OPERATOR"};
        menuItemHeight = 10;
        menuOffset = 0;
        menuItemCount = 4;
        menuLocked = false;
        // Eleven rows of three bytes each. Rows 7 through 10 are identical, so every index from 7
        // up gives the same triple.
        timeTable = new byte[][]{{22, 30, 0}, {22, 40, 30}, {22, 50, 30}, {23, 10, 30}, {23, 20, 30}, {23, 30, 30},
                {23, 40, 30}, {23, 50, 30}, {23, 50, 30}, {23, 50, 30}, {23, 50, 30}};
        timeIndex = 0;
        cachedSprite = null;
        keyUp = false;
        keyDown = false;
        keyLeft = false;
        keyRight = false;
        keyFire = false;
        keySoftLeft = false;
        keySoftRight = false;
        keyAny = false;
        playerLives = 1;
        playerHealth = 25;
        playerX = 0;
        playerY = 0;
        playerTarget = -1;
        loadedSprite = null;
        loadedImage = null;
        popupSprite = null;
        popupAnimFrame = 0;
        popupAnimTimer = 0;
        // Row and column selections start at -1, the same value used for no selection in
        // highlightedItem and pendingAction.
        selectedRow = -1;
        selectedColumn = -1;
        previousRow = -1;
        previousColumn = -1;
        touchStartX = 0;
        touchStartY = 0;
        touchX = 0;
        touchY = 0;
        dragX = 0;
        dragY = 0;
        dragging = false;
        comboCount = 0;
        score = 0;
        displayedScore = 0;
        moneyAmount = 0;
        bonusAmount = 0;
        penaltyAmount = 0;
        starCounts = new short[3];
        starTotal = 0;
        pageCount = 1;
        pageIndex = 0;
        pageScroll = 0;
        pageBounds = new short[4];
        highlightedItem = -1;
        confirmShown = false;
        exitRequested = false;
        pendingAction = -1;
        // Each order holds seven of the values 0 to 7 and leaves out 4. The Left orders mirror the
        // Right ones: 0 stays 0 and every other v becomes 8 - v, so 1 becomes 7 and 3 becomes 5.
        // Keep each pair mirrored when editing.
        turnOrderRight = new byte[]{0, 1, 7, 2, 6, 3, 5};
        turnOrderLeft = new byte[]{0, 7, 1, 6, 2, 5, 3};
        // These are mirrored the same way as the turn orders above: {0, 1, 2, 7, 6, 3, 5} becomes
        // {0, 7, 6, 1, 2, 5, 3}.
        sweepOrderRight = new byte[]{0, 1, 2, 7, 6, 3, 5};
        sweepOrderLeft = new byte[]{0, 7, 6, 1, 2, 5, 3};
        searchResult = new byte[2];
        searchDepth = 0;
        searchStep = 1;
        searchFoundX = -1;
        searchFoundY = -1;
        searchDone = false;
        lastTouchedX = -1;
        lastTouchedY = -1;
        touchHandled = false;
        statistics = new int[26];
        firstRun = true;
        shakeX = 0;
        shakeY = 0;
        particleX = new short[8];
        particleY = new short[8];
        particleLife = new byte[8];
        // -1 means no particle slot has been used yet; the three particle arrays share indices 0
        // to 7.
        particleIndex = -1;
        // The three star arrays run in parallel, with 31 entries each, indexed by the same star
        // number.
        starX = new int[31];
        starY = new int[31];
        starSpeed = new int[31];
        starOffset = 0;
        // Fifty values. The list starts and ends with 37, 67, so when read as x, y pairs it traces
        // a closed path of 25 points.
        outlinePoints = new short[]{37, 67, 2, 30, 54, 39, 50, 1, 86, 26, 118, 34, 100, 0, 118, 0, 118, 34, 175, 8, 133, 60, 175,
                81, 143, 94, 172, 126, 124, 122, 124, 174, 93, 135, 71, 173, 61, 127, 4, 153, 40, 100, 37, 67, 0, 93, 0,
                81, 37, 67};
        outlineIndex = 0;
        outlineX = 0;
        outlineY = 0;
        outlineDone = false;
        fadeTarget = -1;
        // The entries are 0xRRGGBB colours, and the last four are all white (0xFFFFFF), so the
        // second half of the sequence stays on white.
        fadeColors = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
        fadeRange = new int[2];
        messageType = -1;
        messageShown = false;
        messageId = -1;
        loadedLevel = -2;
        levelLoaded = false;
        musicTrack = -1;
        musicPlaying = false;
        hudSprites = new Sprite[10];
        hudY = 0;
        hudWidth = 0;
        hudHeight = 0;
        hudValue = 0;
        hudMax = 0;
        hudTimer = 0;
        menuOptions = new short[17];
        menuValues = new int[9];
        menuRect = new short[4];
        menuChanged = false;
        currentFrame = -1;
        autoScroll = true;
        int[] stepLengths = {0, 4, 4, 4, 6, 6, 6, 6, 4, 4, 4, 4, 4, 4, 5, 1, 6, 2, 5, 1, 1, 1, 1, 9, 4, 8, 6, 4, 4, 9, 6, 11, 4,
                5, 4, 9};
        tutorialSteps = new int[11];
        tutorialTarget = -1;
        tutorialActive = false;
        tutorialEnabled = true;
        tutorialText = null;
        transitionTimer = 0;
        transitionType = 0;
        transitionTarget = -1;
        transitionStep = 0;
        transitionEnabled = true;
        transitionSpeed = 4;
        interrupted = false;
        resumed = false;
        resumeState = 0;
    }

    /**
     * The first call loads the two font packs; any later call resets the packs and runs the
     * garbage collector instead of reading them again.
     */
    public static final void loadFontData()
    {
        try
        {
            // Already loaded: release and collect instead of reloading
            if (fontData != null)
            {
                DataPack.reset(2);
                System.gc();
                return;
            }
            // fontData is assigned before anything is read, so if loading throws it stays non-null
            // and any later call takes the reset branch instead of loading again.
            fontData = new DataPack[2];
            fontData[0] = new DataPack();
            fontData[1] = new DataPack();
            // The path starts with "/", so it is looked up from the root of the application's
            // resources rather than relative to a package.
            DataInputStream stream = new DataInputStream("/f".getClass().getResourceAsStream("/f"));
            fontData[0].load(stream);
            fontData[0].prepare(2);
            // Both packs are read one after the other from the same stream, so pack 0 must be
            // loaded first; swapping the two loads would hand each pack the other's bytes.
            fontData[1].load(stream);
            fontData[1].prepare(2);
            stream.close();
            DataPack.configure(2, 60);
            return;
        }
        catch (Exception e)
        {
            // Any failure while loading is swallowed here, and the caller gets no sign of it.
            return;
        }
    }

    public GameCanvas()
    {
        Config.init(GloftRSVE.instance);

        checkRecordStore(false);

        System.out.println(new StringBuffer().append("SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS").append(Config.buildInfo).toString());

        // In MIDP 2 full-screen mode hides the title and ticker, so the canvas dimensions cover
        // the whole display.
        setFullScreenMode(true);

        searchTable = new byte[5][];

        // Each level of the table is four times larger than the previous one
        for (int i = 0, len = 4; i < 5; i++, len <<= 2)
        {
            // Sizes come out as 4, 16, 64, 256 and 1024 bytes, 1364 in all; the loop stops after
            // five levels to match the five slots of searchTable.
            searchTable[i] = new byte[len];
        }
    }
}
