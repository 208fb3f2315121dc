import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state lives in static fields, so it is shared by every instance and outlives any
 * single GameCanvas; the static initializer sets it once per class load, not once per
 * construction.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static Actor[] projectileTemplates;
    public static Actor effectSprite;
    public static Actor bulletSprite;
    public static Actor commandIcon;
    public static Actor playerSprite;
    public static Actor hudSprite;
    public static Actor currentRoom;
    public static Actor linkedRoom;
    public static Actor currentDoor;
    public static Actor iconSprite;
    public static Actor cameraTarget;
    public static Actor overlayPanel;
    public static int elapsedTicks = 0;
    public static byte gameState;
    public static int actionTimer;
    public static boolean musicPending = false;
    public static Actor[] sprites;
    public static Follower currentFollower = null;
    public static Actor activeMenu = null;
    public static byte currentArea = -1;
    public static int clipMinX;
    public static int mapRight;
    public static int clipMinY;
    public static int mapBottom;
    public static int levelColumns;
    public static int levelRows;
    public static int[] layerWidths;
    public static int[] layerHeights;
    public static int[] layerOriginX;
    public static int[] layerOriginY;
    public static byte[][] tileFlags;
    public static int tileSize;
    public static int tileShift;
    public static short[][] regionBounds;
    public static byte[] neighborCounts;
    public static byte[][] neighbors;
    public static short[] crossingX;
    public static short[] crossingY;
    public static byte[] edgeFrom;
    public static byte[] edgeTo;
    public static byte[][] paths;
    public static byte[] waypointRecords;
    public static short cameraX;
    public static short cameraY;
    public static short cameraMaxX;
    public static short cameraMaxY;
    public static short[] viewBounds = new short[4];
    public static Vector activeEntities = new Vector(24);
    public static Vector spriteList = new Vector(20);
    public static Vector pendingEvents = new Vector(8);
    public static Actor currentObjective;
    public static Actor missionActor;
    public static short[] columnPixelX;
    public static short[] rowPixelY;
    public static Actor[][] actorGrid;
    public static Actor[] activeActors;
    public static short[] drawNext;
    public static short drawHead = -1;
    public static boolean inventoryOpen;
    public static int missionResult;
    public static boolean paused;
    public static Random random = new Random();
    public static byte screenState = 8;
    public static byte splashPage = 0;
    public static byte previousScreenState = 0;
    public static SpriteSheet[] fonts;
    public static SpriteSheet logoSheet = null;
    public static int[] stageBestScores;
    public static byte currentStage;
    public static int frameCounter = 0;
    public static Image backBuffer;
    public static Graphics bufferGraphics;
    public static boolean hidden = false;
    public static boolean running = true;
    public static byte maxChoice = 0;
    public static byte continueStage = 0;
    public static boolean bonusPending = false;
    public static byte bonusLevel = 2;
    public static boolean redrawBackdrop;
    public static Image backdropImage;
    public static Graphics backdropGraphics;
    public static int finalStage;
    public static short[] messageOffsets;
    public static Image[] images;
    public static SpriteSheet[] spriteSheets;
    public static SpriteSheet[] layerPair = new SpriteSheet[2];
    public static String[] messages;
    public static String[] extraStringTable;
    public static short[] extraStringOffsets;
    public static short[] dialogLengths;
    public static short[][] templates;
    public static int[] savedValues;
    public static byte[][][] layerData;
    public static int alignedWidth;
    public static int alignedHeight;
    public static byte[][] tileFlipBits;
    public static int loadingStep;
    public static Font hudFont;
    public static InputStream resourceStream;
    public static DataInputStream dataStream;
    public static long unlockMaskA;
    public static long unlockMaskB;
    public static int entriesRead;
    public static int fpsFrames;
    public static long fpsTimestamp;
    public static byte blinkPhase;
    public static boolean footerRepaintPending;
    public static String textBuffer;
    public static byte[] messageCountdowns;
    public static short[] messageIds;
    public static boolean messageQueued;
    public static String[] urls;
    public static final String[] urlPropertyKeys;
    public static int introTimer;
    public static int lastKeyCode;
    public static byte difficultyLevel;
    public static boolean switchingActor;
    public static int animDelayCounter;
    public static int animStep;
    public static int cursor;
    public static int animLine;
    public static int animEnd;
    public static int typingLineStart;
    public static int hudValue;
    public static int hours;
    public static int minutes;
    public static int seconds;
    public static int tickCounter;
    public static byte[][] stageStartTimes;
    public static int elapsedSeconds;
    public static Image hudImage;
    public static Graphics hudGraphics;
    public static Actor indicator;
    public static boolean attackMode;
    public static boolean altMode;
    public static boolean flagM;
    public static boolean alertActive;
    public static boolean cursorMode;
    public static boolean timerVisible;
    public static boolean flashSuppressed;
    /**
     * Set when a stage loads; while set, the scope stages' paintWorld draws the whole inset. Not
     * the alert dot's flashSuppressed, which is cleared when an alert ends.
     */
    public static boolean firstFrame;
    public static boolean targetLocked;
    public static byte attackLevel;
    public static byte alertCountdown;
    public static short hitOffsetX;
    public static short insetBarFill;
    public static short hitOffsetY;
    public static short messageTimer;
    public static Actor hoverSprite;
    public static Image offscreenImage;
    public static Actor alertSprite;
    public static int insetX;
    public static int insetY;
    public static byte nextSlot;
    public static byte cooldown;
    public static byte dialogTimer;
    public static byte dialogFlag;
    public static int kills;
    public static int fadeStep;
    public static int midBandHits;
    public static int lowBandHits;
    public static int multiHits;
    public static int scopeScore;
    public static int comboCount;
    public static boolean canRestart;
    public static int waveProgress;
    public static int maxSquadSize;
    public static short scoreStep;
    public static short bonusAmount;
    public static short penaltyAmount;
    public static short[] runningWaveIds;
    public static short attackTimer;
    public static byte attackStage;
    public static int lastShotHits;
    public static int hitStreak;
    public static short[] tempRect;
    public static int pendingMidi;
    public static boolean midiRestart;
    public static boolean interrupted;
    public static int resetTimer;
    public static long lastFrameTime;
    public static byte[][] nextHop;
    public static byte[][] pathCost;
    public static int pathCount;
    public static int pathIndex;
    public static byte[] nodeOrder;
    public static boolean[] inQueue;
    public static boolean[] nodeReached;
    public static byte[] bfsOrder;
    public static byte[] rightTurnOrder;
    public static byte[] leftTurnOrder;
    public static byte[] rightTurnOrderFromCorner;
    public static byte[] leftTurnOrderFromCorner;
    public static short actorTileY;
    public static short actorTileX;
    public static short targetTileY;
    public static short targetTileX;
    public static byte bestDirection;
    public static int deltaX;
    public static int deltaY;
    public static int absDeltaX;
    public static int absDeltaY;
    public static int pushX;
    public static int pushY;
    public static byte[][] searchTable;
    public static byte[] neighborResult;
    public static int hitCount;
    public static int panelDirection;
    public static int alertId;
    public static int alertType;
    public static boolean campaignComplete;
    public static int remainX;
    public static int remainY;
    public static int stepX;
    public static int stepY;
    public static int pushSteps;
    public static int lastLevelFlag;
    public static int scrollSpeed;
    public static int typingCursor;
    public static int timeLimit;
    public static boolean alertBoxEnabled;
    public static int[] cooldowns;
    public static boolean highlightOn;
    public static int waypointCount;
    public static int waypointIndex;
    public static short[] waypointX;
    public static short[] waypointY;
    public static byte[] waypointFlags;
    public static int waitFrames;
    public static int[] effectSlotsA;
    public static int[] effectSlotsC;
    public static int[] effectSlotsB;
    public static int drawOffsetX;
    public static int drawOffsetY;
    public static int typingWordEnd;
    public static final short[] iconShape;
    public static int scanLineY;
    public static int traceDeltaY;
    public static int traceDeltaX;
    private static boolean outlineDone;
    public static int transitionFrame;
    public static int[] colors;
    public static int[] stars;
    public static int[] traceHitPoint;
    public static byte loadTarget;
    public static short loadX;
    public static short loadY;
    public static boolean easyMode;
    public static int activeSprite;
    public static int[][][] layerPalettes;
    public static String[][][] resourceNames;
    public static short[][][] shortData;
    public static int lastHudValue;
    public static boolean soundOn;
    public static int currentSound;
    public static byte[][] soundData;
    public static Player midiPlayer;
    public static Player[] wavePlayers;
    public static boolean forceMidi;
    public static int drawnLeft;
    public static int drawnRight;
    public static int drawnTop;
    public static int drawnBottom;
    public static Actor[] deferredList;
    public static int drawCount;
    public static int lastComboCount;
    public static int keyFlags;
    public static int pressedFlags;
    public static int releasedFlags;
    public static int restartCount;
    public static int tickY;
    public static short[] savedFields;
    public static int[] savedScores;
    public static short[] savedSlots;
    public static boolean lockInput;
    public static short[][][] cutscenePaths;
    public static short[][] cutscenePath;
    public static int cutsceneStep;
    public static boolean cutsceneDone;
    public static boolean freeBuildMode;
    public static Actor[] panels;
    public static int[] missionResults;
    public static int animFrame;
    public static int selectedRow;
    public static boolean recordStoreOk;
    public static boolean scriptLoop;
    public static boolean recordsSaved;
    public static String upgradeUrl;
    public static int scrollOffset;
    public static Image backBufferImage;
    public static Graphics backBufferGraphics;
    public static boolean previewMode;
    public static int inputLocked;
    public static int lastMenu;
    public static int lastChoice;
    public static int loadPercent;
    public static boolean hasPortalLinks;
    public static int scriptRepeat;
    public static boolean stageSelectUnlocked;
    public static boolean specialStageUnlocked;
    public static byte difficultyUnlocks;


    static
    {
        new StringBuffer(64);
        savedValues = new int[2];
        loadingStep = 0;
        hudFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        entriesRead = 0;
        fpsFrames = 0;
        // This records when the class was loaded, which may be earlier than when the canvas is
        // constructed.
        fpsTimestamp = System.currentTimeMillis();
        textBuffer = "";
        messageCountdowns = new byte[4];
        messageIds = new short[4];
        messageQueued = false;
        urls = new String[7];
        // There are seven keys, one for each of the seven slots in urls. Keep both lengths equal
        // when adding or removing an entry.
        urlPropertyKeys = new String[]{"URL-SCDA", "URL-ASP3", "URL-BBRK", "URL-WH", "URL-BS", "URL-ACTION", "URL-OPERATOR"};
        introTimer = 10;
        lastKeyCode = 0;
        difficultyLevel = 4;
        switchingActor = false;
        // Eleven rows of three bytes each. Rows 7 through 10 are identical, so every index from 7
        // up gives the same triple.
        stageStartTimes = new byte[][]{{22, 30, 0}, {22, 40, 30}, {22, 50, 30}, {23, 10, 30}, {23, 20, 30}, {23, 30, 30},
                {23, 40, 30}, {23, 50, 30}, {23, 50, 30}, {23, 50, 30}, {23, 50, 30}};
        elapsedSeconds = 0;
        indicator = null;
        attackMode = false;
        altMode = false;
        flagM = false;
        alertActive = false;
        cursorMode = false;
        timerVisible = false;
        flashSuppressed = false;
        firstFrame = false;
        targetLocked = false;
        attackLevel = 1;
        alertCountdown = 25;
        hitOffsetX = 0;
        hitOffsetY = 0;
        messageTimer = -1;
        hoverSprite = null;
        offscreenImage = null;
        alertSprite = null;
        insetX = 0;
        insetY = 0;
        // These start at -1, which means off, as in pendingMidi and resetTimer.
        nextSlot = -1;
        cooldown = -1;
        dialogTimer = -1;
        dialogFlag = -1;
        kills = 0;
        midBandHits = 0;
        lowBandHits = 0;
        multiHits = 0;
        scopeScore = 0;
        comboCount = 0;
        canRestart = false;
        waveProgress = 0;
        maxSquadSize = 0;
        scoreStep = 0;
        bonusAmount = 0;
        penaltyAmount = 0;
        runningWaveIds = new short[3];
        attackTimer = 0;
        attackStage = 1;
        lastShotHits = 0;
        hitStreak = 0;
        tempRect = new short[4];
        pendingMidi = -1;
        midiRestart = false;
        interrupted = false;
        resetTimer = -1;
        // Each order holds seven of the values 0 to 7 and leaves out 4. The Left orders mirror the
        // Right ones: 0 stays 0 and every other v becomes 8 - v, so 1 becomes 7 and 3 becomes 5.
        // Keep each pair mirrored when editing.
        rightTurnOrder = new byte[]{0, 1, 7, 2, 6, 3, 5};
        leftTurnOrder = new byte[]{0, 7, 1, 6, 2, 5, 3};
        // These are mirrored the same way as the turn orders above: {0, 1, 2, 7, 6, 3, 5} becomes
        // {0, 7, 6, 1, 2, 5, 3}.
        rightTurnOrderFromCorner = new byte[]{0, 1, 2, 7, 6, 3, 5};
        leftTurnOrderFromCorner = new byte[]{0, 7, 6, 1, 2, 5, 3};
        neighborResult = new byte[2];
        hitCount = 0;
        panelDirection = 1;
        alertId = -1;
        alertType = -1;
        campaignComplete = false;
        typingCursor = -1;
        timeLimit = -1;
        alertBoxEnabled = false;
        cooldowns = new int[26];
        highlightOn = true;
        waypointCount = 0;
        waypointIndex = 0;
        waypointX = new short[8];
        waypointY = new short[8];
        waypointFlags = new byte[8];
        // -1: the arrival at the current waypoint of the camera path is not handled yet.
        waitFrames = -1;
        // Three effect queues of 31 entries: a count, then x, y and frame for each of 10 slots.
        effectSlotsA = new int[31];
        effectSlotsC = new int[31];
        effectSlotsB = new int[31];
        typingWordEnd = 0;
        // Fifty values. The list starts and ends with 37, 67, so when read as x, y pairs it traces
        // a closed path of 25 points.
        iconShape = new short[]{37, 67, 2, 30, 54, 39, 50, 1, 86, 26, 118, 34, 100, 0, 118, 0, 118, 34, 175, 8, 133, 60, 175,
                81, 143, 94, 172, 126, 124, 122, 124, 174, 93, 135, 71, 173, 61, 127, 4, 153, 40, 100, 37, 67, 0, 93, 0,
                81, 37, 67};
        scanLineY = 0;
        traceDeltaY = 0;
        traceDeltaX = 0;
        outlineDone = false;
        transitionFrame = -1;
        // The entries are 0xRRGGBB colours, and the last four are all white (0xFFFFFF), so the
        // second half of the sequence stays on white.
        colors = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
        traceHitPoint = new int[2];
        loadTarget = -1;
        easyMode = false;
        activeSprite = -1;
        lastHudValue = -2;
        soundOn = false;
        currentSound = -1;
        forceMidi = false;
        deferredList = new Actor[10];
        lastComboCount = 0;
        keyFlags = 0;
        pressedFlags = 0;
        releasedFlags = 0;
        restartCount = 0;
        tickY = 0;
        savedFields = new short[17];
        savedScores = new int[9];
        savedSlots = new short[4];
        lockInput = false;
        cutsceneStep = -1;
        cutsceneDone = true;
        missionResults = new int[11];
        selectedRow = -1;
        recordStoreOk = false;
        recordsSaved = true;
        upgradeUrl = null;
        inputLocked = 0;
        lastMenu = 0;
        lastChoice = -1;
        loadPercent = 0;
        hasPortalLinks = true;
        scriptRepeat = 4;
        stageSelectUnlocked = false;
        specialStageUnlocked = false;
        difficultyUnlocks = 0;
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
            if (fonts != null)
            {
                SpriteSheet.clearCache(2);
                System.gc();
                return;
            }
            // fonts is assigned before anything is read, so if loading throws it stays non-null
            // and any later call takes the reset branch instead of loading again.
            fonts = new SpriteSheet[2];
            fonts[0] = new SpriteSheet();
            fonts[1] = new SpriteSheet();
            // The path starts with "/", so it is looked up from the root of the application's
            // resources rather than relative to a package.
            DataInputStream stream = new DataInputStream("/f".getClass().getResourceAsStream("/f"));
            fonts[0].readFrom(stream);
            fonts[0].reserveCache(2);
            // Both packs are read one after the other from the same stream, so pack 0 must be
            // loaded first; swapping the two loads would hand each pack the other's bytes.
            fonts[1].readFrom(stream);
            fonts[1].reserveCache(2);
            stream.close();
            SpriteSheet.initCache(2, 60);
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

  /**
   * The clip is left set to the cleared area, so callers reset it with setClip(0, 0, 240, 320)
   * before drawing outside it.
   */
  public static final void clearArea(Graphics graphics, int x, int y, int width, int height) {

    graphics.setClip(x, y, width, height);
    graphics.setColor(0);
    graphics.fillRect(x, y, width, height);
  }
  public static final void drawFooterLabels(Graphics graphics, int leftTextId, int rightTextId) {
    drawText(graphics, leftTextId, 0, 298, Graphics.TOP | Graphics.LEFT, 16, 0);
    drawText(graphics, rightTextId, 240, 298, Graphics.TOP | Graphics.RIGHT, 16, 0);
  }
  // Outlined bar filled to fillPercent percent of its width.
  public static final void drawProgressBar(Graphics graphics, int x, int yOffset, int width, int height, int fillPercent, int fillColor, int borderRimColor) {
    // Width of the filled part, truncated. For example, fillPercent 50 and width 160 give 80 px, and
    // fillPercent 0 draws no fill.
    int fillWidth = fillPercent * width / 100;
    graphics.setColor(borderRimColor);
    // The outline starts 2 px up and left and spans width + 3 (drawRect covers width + 1 pixels),
    // so it leaves a 1 px gap around the full fill area.
    graphics.drawRect(x - 2, yOffset - 2, width + 3, height + 3);
    graphics.setColor(fillColor);
    graphics.fillRect(x, yOffset, fillWidth, height);
  }
  public final void paint(Graphics graphics) {
    switch (screenState) {
      case 2:
        drawMainMenu(graphics);
        break;
      case 0:
        paintWorld(graphics);
        break;
      case 6:
        clearArea(graphics, 0, 0, 240, 320);
        break;
      case 25:
      case 28:
      case 29:
        if (animFrame < 0) clearArea(graphics, 0, 0, 240, 320);
        drawBriefingScreen(graphics);
        break;
      case 9:
        boolean savedEasyMode;
        // easyMode is cleared only while the world is painted under the load bar, then restored,
        // so the stored value is unchanged after this screen.
        savedEasyMode = easyMode;
        easyMode = false;
        paintWorld(graphics);
        drawLoadBar(graphics);
        easyMode = savedEasyMode;
        break;

      case 15:
        clearArea(graphics, 0, 0, 240, 320);
        if (splashPage == 0) {
          drawPanel(graphics, 120, 125, 0, 0, 0);
          drawWrappedText(graphics, 1051, 0, 25, 149, 191, 157, 16, Graphics.TOP | Graphics.HCENTER, 32, 0, -1);
        } else
          drawWrappedText(graphics, 1048 + splashPage - 1, 0, 35, 80, 180, 300, 16, Graphics.TOP | Graphics.HCENTER, 32, 0, -1);
        break;
      case 16:
        clearArea(graphics, 0, 0, 240, 320);
        drawText(graphics, 1043, 120, 148, Graphics.TOP | Graphics.HCENTER, 16, 0);
        drawFooterLabels(graphics, 24, 25);
        break;
      case 8:
        if (!drawStarsTransition(graphics)) {
          // This full redraw happens only when drawStarsTransition returns false.
          fillScreen(graphics, 0, false);
          if (logoSheet != null)
            logoSheet.drawFrame(graphics, 0, 15, 133, 0);
        }
        break;
      case 17:
        Actor titlePanel;
        (titlePanel = panels[1])
          .palette = 0;
        titlePanel.setAnimationAt(0, 0, 120, 80);
        titlePanel.drawSprite(graphics, true);
        titlePanel.setAnimationAt(0, 1, 120, 240);
        titlePanel.drawSprite(graphics, true);
        // Blinks the prompt: it is shown for 6 of every 10 frames.
        if (animFrame % 10 < 6) drawText(graphics, 1024, 120, 282, Graphics.TOP | Graphics.HCENTER, 16, 0);
        break;
      case 10:
        Actor moreGamesPanel;
        (moreGamesPanel = panels[1]).
          palette = 0;
        moreGamesPanel.setAnimationAt(0, 0, 120, 80);
        moreGamesPanel.drawSprite(graphics, true);
        moreGamesPanel.setAnimationAt(0, 1, 120, 240);
        moreGamesPanel.drawSprite(graphics, true);
        // loadingStep is passed as the fill percentage of the bar.
        drawProgressBar(graphics, 38, 280, 160, 10, loadingStep, 3431020, 9290478);
        break;
      case 11:
        Actor reloadPanel;
        (reloadPanel = panels[1]).
          palette = 1;
        reloadPanel.setAnimationAt(0, 0, 120, 80);
        reloadPanel.drawSprite(graphics, true);
        reloadPanel.setAnimationAt(0, 1, 120, 240);
        reloadPanel.drawSprite(graphics, true);
        drawProgressBar(graphics, 38, 280, 160, 10, loadingStep, 3431020, 9290478);
        break;
      case 18:
        drawLevelMenu(graphics);
        break;
      case 19:
        clearArea(graphics, 0, 0, 240, 320);
        drawText(graphics, 1031, 120, 11, Graphics.TOP | Graphics.HCENTER, 16, 0);
        int rowY = 45;
        for (int row = 0; row < stageBestScores.length; row++) {
          // The last row is pushed 5 px further down to set it apart.
          if (row == stageBestScores.length - 1) rowY += 5;
          drawText(graphics, 101 + row, 24, rowY, Graphics.TOP | Graphics.LEFT, 16, 0);
          // Reset before each value so each row shows only its own number.
          textBuffer = "";
          appendNumber(stageBestScores[row]);
          drawText(graphics, -2, 212, rowY, Graphics.TOP | Graphics.RIGHT, 16, 0);
          rowY += 22;
        }
        drawFooterLabels(graphics, -1, 16);
        break;

      case 35:
        System.out.println("BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB");
        clearArea(graphics, 0, 0, 240, 320);
        drawWrappedText(graphics, 1066, 0, 38, 114, 160, 100, 20, Graphics.TOP | Graphics.HCENTER, 16, 0, -1);
        graphics.setClip(0, 0, 240, 320);
        if (hasPortalLinks) drawFooterLabels(graphics, 76, 10);
        else drawFooterLabels(graphics, 76, -1);
        break;
      case 20:
        clearArea(graphics, 0, 0, 240, 320);
        drawText(graphics, 11, 120, 11, Graphics.TOP | Graphics.HCENTER, 16, 0);
        System.out.println(new StringBuffer().append("sel menu:").append(selectedRow).toString());
        drawWrappedText(graphics, 98 + selectedRow, 0, 18, 57, 204, 240, 20, Graphics.TOP | Graphics.HCENTER, 16, 0, -1);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(9290478);
        graphics.fillTriangle(9, 160, 12, 157, 12, 163);
        graphics.fillTriangle(229, 160, 226, 157, 226, 163);
        drawFooterLabels(graphics, -1, 16);
        break;
      case 21:
        clearArea(graphics, 0, 0, 240, 320);
        drawText(graphics, 1033, 120, 11, Graphics.TOP | Graphics.HCENTER, 16, 0);
        drawAnimStep(graphics, 1047, 15, 57, 210, 226, 20, Graphics.TOP | Graphics.HCENTER, 2, 0, 16, 0);
        graphics.setClip(0, 0, 240, 320);
        if (previousScreenState == 27) drawFooterLabels(graphics, 76, -1);
        else drawFooterLabels(graphics, -1, 16);
        break;
      case 22:
        clearArea(graphics, 0, 0, 240, 320);
        drawText(graphics, 19, 120, 150, Graphics.TOP | Graphics.HCENTER, 16, 0);
        drawFooterLabels(graphics, 24, 25);
        break;
      case 33:
        clearArea(graphics, 0, 0, 240, 320);
        drawText(graphics, 26, 120, 11, Graphics.TOP | Graphics.HCENTER, 16, 0);
        drawText(graphics, 40, 120, 160, Graphics.HCENTER | Graphics.VCENTER, 16, 0);
        drawFooterLabels(graphics, 24, 25);
        break;
      case 34:
        // While animFrame is negative, each paint steps it toward 0 and does a full clear.
        if (animFrame < 0) {
          animFrame++;
          clearArea(graphics, 0, 0, 240, 320);
        }
        Actor optionsPanel;
        (optionsPanel = panels[1])
          .palette = 1;
        optionsPanel.setAnimationAt(0, 0, 52, 80);
        optionsPanel.drawSprite(graphics, true);
        optionsPanel.setAnimationAt(0, 1, 52, 240);
        optionsPanel.drawSprite(graphics, true);
        // The right side is wiped after both panel halves are painted, so any panel pixels right
        // of x = 83 are removed.
        clearArea(graphics, 83, 0, 157, 320);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1927317);
        graphics.drawLine(83, 0, 83, 320);
        drawFooterLabels(graphics, 15, 16);
        drawPanel(graphics, 120, 316, 4, 0, 0);
        int itemId = 0;
        for (int row = 0; row < 3; row++) {
          if (row == 0) itemId = 1035 + (soundOn ? 0 : 2);
          else if (row == 1) {
            // For a difficultyLevel other than 2, 4 or 8, this row keeps the text id chosen for row 0.
            if (difficultyLevel == 2) itemId = 1042;
            else if (difficultyLevel == 4) itemId = 1041;
            else if (difficultyLevel == 8) itemId = 1040;
          } else itemId = 1036;
          int textStyle = 16;
          boolean selected = false;
          // Only the row matching selectedRow gets the highlight band (23 px tall, starting at y
          // = 122 + 24 * row) and the alternate text style.
          if (selectedRow != row) {
            drawPanel(graphics, 83, row * 24 + 134, 3, 1, 0);
          } else {
            textStyle = 17;
            selected = true;
            graphics.setColor(2171169);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(84, row * 24 + 124 - 2, 157, 23);
            drawPanel(graphics, 83, row * 24 + 134, 3, 0, 0);
          }
          graphics.setClip(0, 0, 240, 320);
          drawText(graphics, itemId, 97, row * 24 + 124 - 2 - 1, Graphics.TOP | Graphics.LEFT, textStyle, selected ? 1 : 0);
        }
        break;
      case 26:
        // Forcing animFrame to 100 reveals every row at once, because 100 / 5 + 1 = 21 is clamped
        // to 6.
        if (previousScreenState == 31) animFrame = 100;
        clearArea(graphics, 0, 0, 240, 320);
        drawText(graphics, 62, 120, 11, Graphics.TOP | Graphics.HCENTER, 16, 0);
        graphics.setColor(16777215);
        graphics.drawLine(10, 170, 230, 170);
        drawFooterLabels(graphics, currentStage == 11 ? 77 : 76, 16);
        int firstId = attackMode ? 69 : 63;
        for (int row = 0; row < 6; row++)
          drawText(graphics, (row == 5 ? 63 : firstId) + row, 6, row == 5 ? 184 : 66 + 20 * row, Graphics.TOP | Graphics.LEFT, 16, 0);
        int visibleRows;
        // Reveals one row every 5 frames, up to 6 rows. For example, animFrame 12 shows 3 rows,
        // and animFrame -5 or lower shows none.
        if ((visibleRows = animFrame / 5 + 1) > 6) visibleRows = 6;
        int killScore = 50;
        int bestStageScore = 100;
        int defendPenaltyScore = 1000;
        int comboScore = -500;
        // Point values scale with difficultyLevel: 8 halves the defaults (50/100/1000/-500) and 2
        // doubles them.
        if (difficultyLevel == 8) {
          killScore = 25;
          bestStageScore = 50;
          defendPenaltyScore = 500;
          comboScore = -250;
        } else if (difficultyLevel == 2) {
          killScore = 100;
          bestStageScore = 200;
          defendPenaltyScore = 2000;
          comboScore = -1000;
        }
        for (int row = 0; row < visibleRows; row++) {
          textBuffer = "";
          appendNumber(missionResults[1 + row]);
          // Row 6 goes in the right column below the divider at y = 170. The other rows put their
          // count at x = 174 and the product at x = 234.
          drawText(graphics, -2, row == 5 ? 234 : 174, row == 5 ? 184 : 66 + 20 * row, Graphics.TOP | Graphics.RIGHT, 16, 1);
          int points = 0;
          switch (row + 1) {
            case 1:// '\001'
              // With the default values, attack mode gives count * 100 for row 1, and otherwise
              // the count is negated.
              points = attackMode ? missionResults[1] * (killScore << 1) : 0 - missionResults[1];
              break;
            case 2:// '\002'
              points = attackMode ? missionResults[2] * (bestStageScore << 1) : missionResults[2] * killScore;
              break;
            case 3:// '\003'
              points = attackMode ? missionResults[3] * (defendPenaltyScore >> 1) : missionResults[3] * bestStageScore;
              break;
            case 4:// '\004'
              points = attackMode ? missionResults[4] * defendPenaltyScore : missionResults[1 + row] * defendPenaltyScore;
              break;
            case 5:// '\005'
              points = attackMode ? missionResults[5] * comboScore : missionResults[1 + row] * defendPenaltyScore;
              break;
          }
          // Row 6 has no product, since the switch leaves points at 0 for it.
          if (row + 1 != 6) {
            textBuffer = "";
            appendNumber(points);
            drawText(graphics, -2, 234, 66 + 20 * row, Graphics.TOP | Graphics.RIGHT, 16, 1);
          }
        }
        break;
      case 27:
        clearArea(graphics, 0, 0, 240, 320);
        drawText(graphics, 1046, 120, 31, Graphics.TOP | Graphics.HCENTER, 16, 0);
        drawWrappedText(graphics, 1065, 0, 38, 134, 160, 100, 20, Graphics.TOP | Graphics.HCENTER, 16, 0, -1);
        graphics.setClip(0, 0, 240, 320);
        drawFooterLabels(graphics, 76, -1);
        break;
      case 23:
        clearArea(graphics, 0, 0, 240, 320);
        drawText(graphics, 20, 120, 150, Graphics.TOP | Graphics.HCENTER, 16, 0);
        drawFooterLabels(graphics, 24, 25);
        break;
      case 31:
        clearArea(graphics, 0, 0, 240, 320);
        drawText(graphics, 21, 120, 150, Graphics.TOP | Graphics.HCENTER, 16, 0);
        drawFooterLabels(graphics, 24, 25);
        break;
      case 32:
        clearArea(graphics, 0, 0, 240, 320);
        drawText(graphics, 22, 120, 150, Graphics.TOP | Graphics.HCENTER, 16, 0);
        drawFooterLabels(graphics, 24, 25);
        break;
      case 24:
        clearArea(graphics, 0, 0, 240, 320);
        drawWrappedText(graphics, 112 + currentStage, 0, 0, 106, 236, 60, 20, Graphics.TOP | Graphics.HCENTER, 16, 0, -1);
        graphics.setClip(0, 0, 240, 320);
        drawText(graphics, 101 + currentStage, 120, 81, Graphics.TOP | Graphics.HCENTER, 16, 0);
        drawText(graphics, 17, 120, 240, Graphics.TOP | Graphics.HCENTER, 16, 0);
        drawProgressBar(graphics, 38, 280, 160, 10, loadingStep, 3431020, 9290478);
        break;
      case 12:
        Overlay.draw(graphics);
        break;
      case 30:
        paintWorld(graphics);
        // The top 44 px and the bottom band are blanked after the world is painted, so the world
        // shows only between them.
        clearArea(graphics, 0, 0, 240, 44);
        clearArea(graphics, 0, 276, 240, 46);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(103, 129, 154);
        graphics.drawLine(0, 278, 240, 278);
        graphics.setColor(103, 129, 154);
        graphics.drawLine(0, 42, 240, 42);
        drawScanlines(graphics, 0, 44, 240, 234, 10066329, 0);
        int textId;
        // A stored 0 is passed on as -1.
        if ((textId = missionResults[7]) == 0) textId = -1;
        drawWrappedText(graphics, textId, 0, 1, 282, 238, 36, 12, Graphics.TOP | Graphics.HCENTER, 32, 0, -1);
        drawPauseMenu(graphics);
        drawFooterLabels(graphics, 15, -1);
    }
    // Every paint is held for 20 ms, and an interrupt while sleeping is ignored.
    try {
      Thread.sleep(20L);
    } catch (Exception exception) {
    }
  }
			public static final void updateFrame()
			{
					// Keeps frameCounter within 0..10000.
					if (++frameCounter > 10000)
					{
							frameCounter = 0;
					}

					// While resetTimer is positive, these three are held at 0 every tick.
					if (resetTimer > 0)
					{
							keyFlags = 0;
							pressedFlags = 0;
							releasedFlags = 0;

							resetTimer--;
					}

							try
							{
									updateKeyFlags();

									switch (screenState)
									{
											case 0:
											{
													// Flag 131072 returns to the menu from any gameState
													// except 3.
													if (gameState != 3 && takeFlag(131072, true))
													{
															openPauseMenu();
															break;
													}

													// musicPending is consumed once. The stage picks
													// sound 17 to 20; stages not listed play
													// nothing.
													if (musicPending && gameState == 4 && cutscenePath != null)
													{
															musicPending = false;

															switch (currentStage)
															{
																	case 0:
																	{
																			playSound(17);
																			break;
																	}

																	case 1:
																	case 4:
																	case 6:
																	case 10:
																	{
																			playSound(18);
																			break;
																	}

																	case 2:
																	case 3:
																	case 5:
																	{
																			playSound(19);
																			break;
																	}

																	case 7:
																	case 8:
																	case 9:
																	{
																			playSound(20);
																			break;
																	}

																	default:
																	{
																	}
															}
													}

													updateGame();
													updateFps();
													break;
											}

											case 1:
											{
													if (campaignComplete)
													{
															setState((byte) 27);
															break;
													}

													loadingStep = 0;
													setState((byte) 24);
													break;
											}

											case 8:
											{
													if (transitionFrame == -1)
													{
															// Step -1 loads the sheet from resource "/g" into
															// cache slot 0.
															DataInputStream stream = new DataInputStream("/g".getClass().getResourceAsStream("/g"));
															logoSheet = new SpriteSheet();
															logoSheet.readFrom(stream);
															logoSheet.reserveCache(0);
															SpriteSheet.initCache(0, 90);
															stream.close();
													}
													else if (transitionFrame == 43)
													{
															// Step 43 drops that sheet and its cache before the
															// main resources load.
															logoSheet = null;
															SpriteSheet.releaseCache(0);

															loadUrls();
															loadGameData();
													}
													else if (transitionFrame > 43)
													{
															// transitionFrame counts one per tick, so the steps
															// between -1 and 43 only pass time. The tick after
															// step 43 leaves for state 15.
															setState((byte) 15);
													}

													transitionFrame++;
													break;
											}

											case 9:
											{
													runLoadStep(loadTarget, loadX, loadY);
													break;
											}

											case 2:
											{
													if (introTimer < 10)
													{
															introTimer++;
															playSound(15);
															pendingMidi = -1;
													}
													else if (musicPending)
													{
															musicPending = false;
															playSound(15);
													}

													updateMenu();
													break;
											}

											case 3:
											{
													screenState = 1;
													break;
											}

											case 10:
											{
													if (recordStoreOk == false)
													{
															checkRecordStore(true);
													}
													SessionState.start("", 0);

													setState((byte) 12);
													break;
											}

											case 15:
											{
													if (animFrame > 20)
													{
														// splashPage counts each time animFrame passes 20.
														// The fourth time moves on to state 16.
														splashPage++;

														animFrame = 0;
														if (splashPage > 3)
														{
															setState((byte) 16);
														}
													}

													animFrame++;
													break;
											}

											case 16:
											{
													boolean keyPressed = false;

													// Either key leads to state 17; the first choice
													// sets soundOn and the second clears it.
													if (takeFlag(393728, true))
													{
															soundOn = true;
															playSound(0);
															keyPressed = true;
													}
													else if (takeFlag(65536, true))
													{
															soundOn = false;
															playSound(0);
															keyPressed = true;
													}

													if (keyPressed)
													{
															setState((byte) 17);
													}
													break;
											}

											case 5:
											{
													resetGame();
													loadGameData();
													if (missionResult == 1)
													{
															setState((byte) 26);
													}
													else
													{
															setState((byte) 2);
															playSound(15);
															selectedRow = 0;
													}
													break;
											}

											case 27:
											{
													if (takeFlag(393728, true))
													{
															setState((byte) 21);
															playSound(0);
													}
													break;
											}

											case 6:
											{
													musicPending = false;

													if (cutscenePath != null)
													{
														// Steps the track update once per cutsceneStep value
														// until cutsceneDone turns true. This repeats within
														// a single tick.
														while (cutsceneDone == false)
														{
															updateTracks(cutscenePath, cutsceneStep);
															cutsceneStep++;
														}

														if (cutsceneDone)
														{
															updateGame();
															updateEntities();
														}
													}

													restartLevel();
													updateGame();
													break;
											}

											case 17:
											{
													if (introTimer < 10)
													{
														introTimer++;
														playSound(15);
														pendingMidi = -1;
													}
													else if (musicPending)
													{
														musicPending = false;
														playSound(15);
													}

													if (clearAllFlags())
													{
														setState((byte) 2);
														selectedRow= 0;
													}
													else
													{
														animFrame++;
													}
													break;
											}

											case 18:
											{
													if (takeFlag(5130, true))
													{
															selectedRow++;
															// selectedRow wraps within 0..maxChoice in both
															// directions.
															if (selectedRow > maxChoice)
															{
																selectedRow = 0;
															}
													}
													else if (takeFlag(325, true))
													{
															selectedRow--;
															if (selectedRow < 0)
															{
																selectedRow = maxChoice;
															}
													}
													else if (takeFlag(393728, true))
													{
															currentStage = (byte) selectedRow;
															loadingStep = 0;

															setState((byte) 24);

															stopSound(10);
															playSound(0);
													}
													else if (takeFlag(65536, true))
													{
															selectedRow = lastChoice;
															setState((byte) 2);
													}
													break;
											}

											case 21:
											case 19:
													{
															// When previousScreenState is 27, only flag 131072 is read and
															// it leads to state 35. Otherwise back returns to
															// state 2.
															if (previousScreenState == 27)
															{
																if (takeFlag(131072, true))
																{
																	setState((byte) 35);
																}
															}
															else if (takeFlag(65536, true))
															{
																setState((byte) 2);
															}
															break;
													}

											case 20:
											{
													// The back check does not end the case, so the
													// navigation below is still read on the same tick.
													if (takeFlag(65536, true))
													{
															selectedRow = lastChoice;
															setState(previousScreenState);
													}

													if (takeFlag(1032, true))
													{
														selectedRow++;

														// Two entries here: selectedRow wraps within 0..1.
														if (selectedRow > 1)
														{
															selectedRow = 0;
														}
													}
													else if (takeFlag(260, true))
													{
														selectedRow--;

														if (selectedRow < 0)
														{
															selectedRow = 1;
														}
													}
													break;
											}

											case 22:
											{
													if (takeFlag(393728, true))
													{
														maxChoice = 0;
														// Zeroes every stageBestScores entry and resets maxChoice
														// before saving the records.
														for (int i = 0; i < GameCanvas.stageBestScores.length; i++)
														{
															GameCanvas.stageBestScores[i] = 0;
														}

														difficultyLevel = 4;
														saveRecords();
														updateUnlockFlags();

														setState((byte) 34);

														lastChoice = 1;
														playSound(0);
													}
													else if (takeFlag(65536, true))
													{
														setState((byte) 34);

														lastChoice = lastMenu;
													}
													break;
											}

											case 23:
											{
													if (takeFlag(393728, true))
													{
														if (previousScreenState == 12)
														{
															try
															{
																// Only when previousScreenState is 12, the upgrade URL is
																// requested and the thread pauses 300 ms. Any
																// exception from this is dropped, and state 7
																// follows either way.
																playSound(0);
																((MIDlet) GloftRSVE.instance).platformRequest(upgradeUrl);
																Thread.sleep(300L);
															}
															catch (Exception e)
															{
															}
														}

														setState((byte) 7);
													}
													else if (takeFlag(65536, true))
													{
														setState(previousScreenState);
														animFrame = 0;
													}
													break;
											}

											case 24:
											{
													// The reset runs only on the first tick, while
													// loadingStep is still 0. loadStage is then called each
													// tick until loadingStep reads 100.
													if (loadingStep == 0)
													{
														resetGame();
													}

													loadStage(currentStage);
													if (loadingStep == 100)
													{
														loadPercent = 0;
														loadingStep = 0;

														updateGame();
														redrawBackdrop = true;
														messageQueued = false;
														// messageCountdowns must hold at least 4 entries.
														for (int j = 0; j < 4; j++)
														{
															messageCountdowns[j] = 0;
														}

														setState((byte) 25);
													}
													break;
											}

											case 11:
											{
													setState((byte) 2);

													if (loadingStep >= 100)
													{
														loadGameData();

														inputLocked = -1;

														loadingStep = 0;

														setState((byte) 2);
													}

													// Advances 10 per tick up to 100, so it takes 10
													// ticks to reach 100 from 0.
													loadingStep+= 10;
													if (loadingStep >= 100)
														loadingStep = 100;
													break;
											}

											case 25:
											{
													if (musicPending)
													{
														musicPending = false;
														playSound(16);
													}

													if (takeFlag(393728, true))
													{
														previewMode = false;
														backBufferImage = null;
														backBufferGraphics = null;

														if (missionResult == 3)
														{
															// With missionResult 3, bits 262656 are ORed into
															// keyFlags and the game is stepped three times
															// before play starts.
															keyFlags |= 262656;

															updateGame();
															updateGame();
															updateGame();

															stopSound(10);
														}

														redrawBackdrop = true;
														cooldowns[7] = 1;
														cooldowns[8] = 1;

														// alertBoxEnabled is true for every stage except
														// 0.
														if (currentStage == 0)
															alertBoxEnabled = false;
														else
															alertBoxEnabled = true;

														setState((byte) 0);
													}
													animFrame++;
													break;
											}

							case 26:
							{
								if (takeFlag(393728, true))
								{
									// animFrame / 5 + 1 stays below 6 until animFrame reaches 25.
									// A press before then only jumps animFrame to 100, so the next
									// press can proceed. For example, animFrame 12 gives 3.
									int visibleRows = (animFrame / 5 + 1);
									if (visibleRows < 6)
									{
										animFrame = 100;
									}
									else if (currentStage != 11)
									{
										setState((byte) 3);
										playSound(0);
									}
								}
								else if (takeFlag(65536, true))
								{
									// Difficulty 11 leaves to state 2 and never reaches state 3
									// from this screen.
									if (currentStage == 11)
										setState((byte) 2);
									else
										setState((byte) 31);
								}
								animFrame++;
								break;
							}

									case 28:
									{
										if (takeFlag(393728, true))
										{
											previewMode = false;
											backBufferImage = null;
											backBufferGraphics = null;

											setState((byte) 5);
										}

										animFrame++;
										break;
									}

									case 12:
									{
											if (musicPending)
												musicPending = false;

											if (SessionState.update(lastKeyCode) == true)
											{
													setState((byte) 2);
											}

											if (SessionState.pendingUrl != null)
											{
												try
												{
													new PlatformLinkThread().start();
												}
												catch (Exception e)
												{
												}
											}

											// lastKeyCode is passed to SessionState.update and then
											// zeroed, so each tick sees only what accumulated
											// since the last one.
											lastKeyCode = 0;
											animFrame++;
											break;
									}

									case 7:
										{
											resetGame();
											// Clearing running is the only exit path shown here.
											running = false;
											break;
									}

							case 29:
							{
								if (takeFlag(393728, true))
								{
									previewMode = false;
									backBufferImage = null;
									backBufferGraphics = null;

									setState((byte) 33);
								}
								animFrame++;
								break;
							}

									case 30:
									{
										if (takeFlag(5130, true))
										{
											// Six entries, with selectedRow wrapping within 0..5.
											selectedRow++;
											if (selectedRow >= 6)
											{
												selectedRow = 0;
											}
										}
										else if (takeFlag(325, true))
										{
											selectedRow--;
											if (selectedRow < 0)
											{
												selectedRow = 5;
											}
										}
										else if (takeFlag(393728, true))
										{
											switch (selectedRow)
											{
												case 0:
													footerRepaintPending = true;
													setState((byte) 0);
													break;

												case 1:
													setState((byte) 32);
													break;

												case 2:
													setState((byte) 31);
													break;

												case 3:
													setState((byte) 20);
													selectedRow = 0;
													break;

												case 4:
												{
													stopSound(currentSound);
													// Toggles soundOn after stopping the current
													// music.
													soundOn = !soundOn;
													break;
												}

												case 5:
													setState((byte) 23);
													break;
											}
											playSound(0);
										}
										break;
									}

							case 31:
							case 32:
							{
								if (takeFlag(393728, true))
								{
									// Both states share the key handling; the confirm action
									// differs by screenState.
									if (31 == screenState)
									{
											missionResult = 0;
											setState((byte) 5);
									}
									else if (screenState == 32)
									{
											setState((byte) 6);
											playSound(0);
									}
								}
								else if (takeFlag(65536, true))
								{
									setState(previousScreenState);
								}
								break;
							}

									case 33:
									{
										if (takeFlag(393728, true))
										{
											setState((byte) 6);
											stopSound(10);
											playSound(0);
										}
										else if (takeFlag(65536, true))
										{
											setState((byte) 5);
										}
										break;
									}

									case 34:
									{
										if (takeFlag(325, true))
										{
											--selectedRow;
											if (selectedRow < 0)
											{
												selectedRow = 2;
											}
										}
										else if (takeFlag(5130, true))
										{
											++selectedRow;
											// Three entries, with selectedRow wrapping within
											// 0..2.
											if (selectedRow > 2)
											{
												selectedRow = 0;
											}
										}
										else if (takeFlag(393728, true))
										{
											if (selectedRow == 0)
											{
												soundOn = !soundOn;
												stopSound(10);
												playSound(0);
											}
											else if (selectedRow == 1)
											{
												if (difficultyUnlocks == 0)
												{
													difficultyLevel = 4;
												}
												else if (difficultyUnlocks == 1)
												{
													// XOR with 12 swaps 4 and 8: 4 ^ 12 = 8 and 8 ^ 12 =
													// 4.
													difficultyLevel ^= 12;
												}
												else
												{
													// Cycles 2 → 8 → 4 → 2; any other value is left
													// unchanged.
													switch (difficultyLevel)
													{
														case 2:
															difficultyLevel = 8;
															break;
														case 4:
															difficultyLevel = 2;
															break;
														case 8:
															difficultyLevel = 4;
															break;
													}
												}
											}
											else
											{
												lastMenu = lastChoice;
												setState((byte)22);
												playSound(0);
											}
										}
										else if (takeFlag(65536, true))
										{
											selectedRow = lastChoice;
											setState((byte)2);
										}
										break;
									}

							case 35:
							{
								if (takeFlag(393728, true))
								{
									if (hasPortalLinks)
										setState((byte) 10);
									else
										setState((byte) 2);

									playSound(0);
								}
								else if (takeFlag(328192, true) && hasPortalLinks)
								{
									setState((byte) 2);
									playSound(0);
								}
								break;
							}
									default:
									{
									}
							}

				// Music requested during the tick plays after the state logic, and -1 marks none
				// pending. An exception earlier in the tick skips this.
				if (pendingMidi >= 0)
				{
					playSound(pendingMidi);
					pendingMidi = -1;
				}
			}
			catch (Exception e)
			{
			}
	}
	public static final void updateFps()
	{
			fpsFrames++;
			// Roughly once per second the frame count restarts. While gameState is 0 or below,
			// missionResults[1] counts those seconds up to 999.
			if (System.currentTimeMillis() - fpsTimestamp > 1000)
			{
					fpsFrames = 0;

					fpsTimestamp = System.currentTimeMillis();
					if (gameState <= 0 && missionResults[1] < 999)
					{
							missionResults[1]++;
					}
			}
	}
	public static final void setState(byte state, int data)
	{
		// Only a state at or above the current one is accepted. State 0 is the exception and is
		// always taken, so lower states are reached only through 0.
		if (state >= gameState || state == 0)
		{
			if (state == 0)
			{
				// Entering state 0 clears these cooldown slots before the state changes.
				cooldowns[4] = 0;
				cooldowns[16] = -1;
				cooldowns[5] = -1;
				cooldowns[21] = -1;
				cooldowns[3] = 0;

				drawHud(7, 0, 0);
			}

			if (state != 1)
			{
				// Slot 12 survives only a change into state 1.
				cooldowns[12] = 0;
			}

			gameState = state;
			actionTimer = data;
			cooldowns[7] = 1;
			cooldowns[8] = 1;
		}
	}
	public static final void switchView(boolean enable)
	{
		if (enable == false)
		{
			cooldowns[19] = 0;

			paused = enable;
			Follower.focusTarget = null;

			if (currentRoom != null)
			{
				currentRoom.flags |= 0x2000;
			}

			if (linkedRoom != null)
			{
				linkedRoom.flags |= 0x2000;
			}

			if (currentDoor != null)
			{
				short[] bounds = currentDoor.getBounds();

				// The midpoint of the bounds becomes the cursor position. The shift binds looser
				// than the minus, so this is left + (right - left) / 2; for example, 10 and 30
				// give 20.
				Follower.cursor.posX = (short) (bounds[0] + (bounds[2] - bounds[0] >> 1));
				Follower.cursor.posY = (short) (bounds[1] + (bounds[3] - bounds[1] >> 1));

				updateCamera();
				currentDoor = null;
			}

			cameraTarget = null;
			if (Follower.leader != null)
			{
				Follower.inputMode = (byte) Follower.leader.params[8];
			}
		}
		else if (currentRoom != null)
		{
			playSound(4);

			paused = enable;
			Follower.focusTarget = null;
			cameraTarget = Follower.cursor;
			Follower.inputMode = 0;

			if (currentDoor != null)
			{
				short direction = currentDoor.params[7];

				// Steps the cursor 40 units back against the aim sprite's direction params[7].
				// With dirX 1 and dirY 0, posX drops by 40 and posY is unchanged.
				Follower.cursor.posX = (short) (Follower.cursor.posX - Actor.dirX[direction] * 40);
				Follower.cursor.posY = (short) (Follower.cursor.posY - Actor.dirY[direction] * 40);
			}
		}

		cooldowns[12] = 0;

		redrawBackdrop = true;
		footerRepaintPending = true;

		// Sprites with bit 0x8000 set, or bit 8 clear, are unregistered. Those marked 0x2000 get
		// one update, then the mark is cleared.
		for (int i = 0; i < spriteList.size(); i++)
		{
			Actor spr;
			if (((spr = (Actor) spriteList.elementAt(i)).flags & 0x8000) != 0 || (spr.flags & 8) == 0)
			{
				spr.unregister();
			}
			else if ((spr.flags & 0x2000) != 0)
			{
				spr.update();
				spr.flags &= ~0x2000;
			}
		}

		if (enable == false)
		{
			// These are cleared only after the loop, so the 0x2000 marks set on them above are
			// still honoured.
			currentRoom = null;
			linkedRoom = null;
		}
	}
	// Draws interlaced scanlines over the selected area and moves the highlight line down each frame.
	public static final void drawTrackLines(Graphics graphics)
	{
			// Drawing is clipped to the play area between the header and the footer.
			graphics.setClip(Viewport.viewLeft, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);

			short[] bounds;
			int top = 0;
			int height = 0;

			graphics.setStrokeStyle(Graphics.DOTTED);

			if (currentRoom != null && (bounds = currentRoom.getBounds()) != null)
			{
				// Left and top are clamped to 0 when the region starts off screen. endX and endY
				// are extents measured from the clamped start, not end coordinates.
				int startX = bounds[0] - cameraX > 0 ? bounds[0] - cameraX : 0;
				int startY = bounds[1] - cameraY + Viewport.viewTop > 0 ? bounds[1] - cameraY + Viewport.viewTop : 0;
				int endX = bounds[2] - cameraX - startX;
				int endY = bounds[3] - cameraY + Viewport.viewTop - startY;

				// Rounds the first row down to an even value, so lines fall on every other row
				// starting at an even offset; 7 becomes 6.
				int firstY = startY % 2 != 0 ? startY - 1 : startY;
				int y = firstY;
				// Dim lines fill every second row of the region, and the bright pair marks the
				// moving highlight.
				graphics.setColor(136);

				while (y < endY + firstY)
				{
					graphics.drawLine(startX, y, endX + startX, y);
					y += 2;
				}

				if (scanLineY > firstY && scanLineY < endY + firstY)
				{
					graphics.setColor(255);
					graphics.drawLine(startX, scanLineY, startX + endX, scanLineY);
					graphics.drawLine(startX, scanLineY + 1, startX + endX, scanLineY + 1);
				}

				top = firstY;
				height = endY;
			}

			if (linkedRoom != null && (bounds = linkedRoom.getBounds()) != null)
			{
				int startX = bounds[0] - cameraX > 0 ? bounds[0] - cameraX : 0;
				int startY = bounds[1] - cameraY + Viewport.viewTop > 0 ? bounds[1] - cameraY + Viewport.viewTop : 0;
				int endX = bounds[2] - cameraX - startX;
				int endY = bounds[3] - cameraY + Viewport.viewTop - startY;

				int firstY = startY % 2 != 0 ? startY - 1 : startY;
				int y = firstY;

				// Keeps the same parity as the first area's scanlines.
				if ((firstY - top) % 2 != 0)
				{
					// top is the first region's firstY, or 0 when no first region was drawn.
					// Shifting by one row keeps both regions' lines in the same parity, so
					// overlapping regions show one interlace pattern.
					firstY++;
					y = firstY;
				}

				graphics.setColor(136);

				while (y < endY + firstY)
				{
					graphics.drawLine(startX + 1, y, endX + startX, y);
					y += 2;
				}

				if (scanLineY > firstY && scanLineY < endY + firstY)
				{
					graphics.setColor(255);
					graphics.drawLine(startX + 1, scanLineY, startX + endX, scanLineY);
					graphics.drawLine(startX, scanLineY + 1, startX + endX, scanLineY + 1);
				}

				// Widens the wrap range to cover both regions, so the highlight sweeps across them
				// as one block.
				top = top > firstY ? firstY : top;
				height = height < endY ? endY : height;
			}

			// The highlight moves 4 rows per frame. Once it passes top + height it restarts at the
			// top of the combined area.
			scanLineY += 4;

			if (scanLineY > top + height)
				scanLineY = top;

			graphics.setStrokeStyle(Graphics.SOLID);
	}
	public static final void drawMarkers(Graphics graphics)
	{
		if (Enemy.squadMarker != null)
		{
			// One marker object is reused for up to three squad slots, each placed 40 units above
			// its member.
			for (int i = 0; i < 3; i++)
			{
				if (Follower.squad[i] != null)
				{
					Enemy.squadMarker.posX = Follower.squad[i].posX;
					Enemy.squadMarker.posY = (short) (Follower.squad[i].posY - 40);

					// The marker is drawn only where the tile flags read 0.
					if (getTileFlags(Enemy.squadMarker.posX, Enemy.squadMarker.posY, true, 32) == 0)
					{
						Enemy.squadMarker.advanceFrame();
						Enemy.squadMarker.paint(graphics);
					}
				}
				else
				{
					// For an empty slot, the marker is parked at 0,0.
					Enemy.squadMarker.posX = 0;
					Enemy.squadMarker.posY = 0;
				}
			}
		}
	}
	// Draws the top help bar.
	public static final void drawHelpBar(Graphics graphics)
	{
		int text = -1;
		int height;

		if (cooldowns[19] != -1)
		{
			// Bit 0x40 selects the text by the low nibble; otherwise bit 0x80 selects text 126.
			if ((cooldowns[19] & 0x40) > 0)
			{
				switch (cooldowns[19] & 0xF)
				{
					case 0:
						if (Follower.groupSize == 1)
						{
							// For a group of one, this sets the low nibble to 2, so later frames
							// take the case-2 branch.
							cooldowns[19] |= 2;
							text = 127;
						}
						else
						{
							text = 123;
						}
						break;

					case 1:
						text = 124;
						break;

					case 2:
						if (Follower.groupSize == 1)
							text = 127;
						else
							text = 125;
						break;
				}
			}
			else if ((cooldowns[19] & 0x80) > 0)
			{
				text = 126;
			}
		}

		if (cooldowns[19] == 3 && !paused)
		{
			// Value 3 shows text 39 for one frame and then clears the slot, but only while not
			// paused.
			text = 39;
			cooldowns[19] = 0;
		}

		height = 21;

		if (text != -1)
		{
			// The bar height is the line count × 16 + 5; for example, 2 lines give 37. Without
			// text the height stays 21, which still positions the corner frame.
			height = getLineCount(text, 0, Viewport.viewWidth - 2) * 16 + 5;
			graphics.setClip(0, 0, 240, height);
			graphics.setColor(3364198);
			graphics.fillRect(0, 0, 240, height);
			graphics.setColor(13496568);
			graphics.drawLine(0, height - 2, 240, height - 2);
			drawWrappedText(graphics, text, 0, 0, 1, Viewport.viewWidth, height - 3, 12, Graphics.HCENTER | Graphics.VCENTER, 0, 0, 4);
		}

		if (paused)
		{
			drawCornerFrame(graphics, height - (Viewport.viewTop + 3));
		}
	}
    /**
     * topOffset moves the top marks and the top arrow down by that many pixels. The clip set here is left
     * in place for later drawing.
     */
    public static final void drawCornerFrame(Graphics graphics, int topOffset) {
        graphics.setClip(Viewport.viewLeft, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
        graphics.setColor(0x23E22D);
        GameCanvas.drawCornerMark(graphics, Viewport.viewLeft + 1, Viewport.viewTop + 3 + topOffset, 20, 0);
        GameCanvas.drawCornerMark(graphics, Viewport.viewLeft + 1, Viewport.viewTop + Viewport.viewHeight - 3, 20, 1);
        GameCanvas.drawCornerMark(graphics, Viewport.viewLeft + Viewport.viewWidth - 3, Viewport.viewTop + 3 + topOffset, 20, 2);
        GameCanvas.drawCornerMark(graphics, Viewport.viewLeft + Viewport.viewWidth - 3, Viewport.viewTop + Viewport.viewHeight - 3, 20, 3);
        int leftX = Viewport.viewLeft + 1;
        int midX = Viewport.viewLeft + Viewport.centerX;
        int rightX = Viewport.viewLeft + Viewport.viewWidth - 1;
        int topY = Viewport.viewTop + 1;
        int midY = Viewport.viewTop + Viewport.centerY;
        int bottomY = Viewport.viewTop + Viewport.viewHeight - 1;
        // Four arrowheads point outwards from the middle of each edge.
        graphics.fillTriangle(leftX, midY, leftX + 5, midY + 6, leftX + 5, midY - 6);
        graphics.fillTriangle(rightX, midY, rightX - 5, midY + 6, rightX - 5, midY - 6);
        graphics.fillTriangle(midX, topY + topOffset, midX - 6, topY + 5 + topOffset, midX + 6, topY + 5 + topOffset);
        graphics.fillTriangle(midX, bottomY, midX - 6, bottomY - 5, midX + 6, bottomY - 5);
    }
    /**
     * corner selects the corner: 0 top-left, 1 bottom-left, 2 top-right, 3 bottom-right; any other
     * value draws nothing. (x, y) is the corner point, length the arm length, and the bars are 2
     * pixels thick.
     */
    public static final void drawCornerMark(Graphics graphics, int x, int y, int length, int corner) {
        switch (corner) {
            case 0: {
                graphics.fillRect(x, y, length, 2);
                graphics.fillRect(x, y, 2, length);
                return;
            }
            case 1: {
                graphics.fillRect(x, y, length, 2);
                // The vertical arm starts length above the corner and is 2 pixels taller, so it meets
                // the horizontal bar.
                graphics.fillRect(x, y - length, 2, length + 2);
                return;
            }
            case 2: {
                graphics.fillRect(x - length, y, length, 2);
                graphics.fillRect(x, y, 2, length + 2);
                return;
            }
            case 3: {
                graphics.fillRect(x - length, y, length, 2);
                graphics.fillRect(x, y - length, 2, length + 2);
            }
        }
    }
    /* One game tick: handles the current game state, then updates actors, camera and HUD. */
    public static final void updateGame() {
        boolean frozen = false;
        if (gameState != 0) {
            frozen = true;
            Follower.repeatInput = false;
            switch (gameState) {
                case 1: {
                    Actor actor = commandIcon;
                    short allowedCommand = -1;
                    short viewAllowed = 1;
                    if (paused && currentDoor != null) {
                        allowedCommand = currentDoor.params[14];
                        viewAllowed = currentDoor.params[15];
                    } else if (Follower.target != null && Follower.target.type == 7) {
                        allowedCommand = Follower.target.params[14];
                        viewAllowed = Follower.target.params[15];
                    }
                    // An actionTimer of -1 means this state is waiting for a command. Attribute 14
                    // of currentDoor or the target limits which command is allowed (-1 allows all), and
                    // attribute 15 must be positive for the fourth one.
                    if (actionTimer == -1) {
                        int stateOffset = 0;
                        if (GameCanvas.takeFlag(65, true) && (allowedCommand == -1 || allowedCommand == 0)) {
                            Follower.stateFlags = 8258;
                            stateOffset = 1;
                        } else if (GameCanvas.takeFlag(260, true) && (allowedCommand == -1 || allowedCommand == 6) && actor.state != 18 && actor.state != 24 && actor.state != 45 && actor.state != 36) {
                            Follower.stateFlags = 8270;
                            switch (actor.state) {
                                case 1: stateOffset = 5; break;
                                case 9:
                                case 28: stateOffset = 4; break;
                                case 40: stateOffset = 3; break;
                                default: stateOffset = 2;
                            }
                        } else if (GameCanvas.takeFlag(1032, true) && (allowedCommand == -1 || allowedCommand == 2) && actor.state != 11 && actor.state != 24 && actor.state != 45) {
                            Follower.stateFlags = 8262;
                            switch (actor.state) {
                                case 1: stateOffset = 7; break;
                                case 2: stateOffset = 5; break;
                                case 16:
                                case 3:
                                case 29: stateOffset = 4; break;
                                case 35: stateOffset = 3; break;
                                default: stateOffset = 2;
                            }
                        } else if (GameCanvas.takeFlag(4098, true) && viewAllowed > 0 && (allowedCommand == -1 || allowedCommand == 4)) {
                            switch (actor.state) {
                                case 1: stateOffset = 6; break;
                                case 16:
                                case 9: stateOffset = 5; break;
                                case 23: stateOffset = 3; break;
                                case 3: stateOffset = 4; break;
                                case 24: stateOffset = 2; break;
                                default: stateOffset = 3;
                            }
                            Follower.target.triggerLinkForced(1, Follower.target.direction, false);
                            GameCanvas.switchView(!paused);
                        } else if (GameCanvas.takeFlag(262656, true)) {
                            Follower.target = null;
                            Follower.stateFlags = 0;
                            Follower.setGroupState((byte)1);
                            switch (actor.state) {
                                case 1: stateOffset = 8; break;
                                case 0: stateOffset = 7; break;
                                case 2:
                                case 16:
                                case 9:
                                case 28: stateOffset = 6; break;
                                case 17:
                                case 10:
                                case 3:
                                case 29: stateOffset = 5; break;
                                case 24:
                                case 36:
                                case 41: stateOffset = 3; break;
                                case 45: stateOffset = 2; break;
                                default: stateOffset = 4;
                            }
                        }
                        // stateOffset is an offset added to the current animation number, chosen from the
                        // current animation. prevState keeps the one before, for the check below.
                        actor.prevState = actor.state;
                        if (stateOffset != 0) {
                            actor.setState((byte)(actor.state + stateOffset));
                        }
                        // The 5-tick countdown starts only if the animation really changed;
                        // otherwise the timer stays at -1 and input is read again next tick.
                        if (actor.state != actor.prevState) {
                            actionTimer = 5;
                        }
                        break;
                    }
                    if (--actionTimer == 0) {
                        GameCanvas.setState((byte)0, 0);
                    }
                    break;
                }
                case 2: {
                    // The pre-decrement means a timer of 3 ends the state on the fourth tick,
                    // unless the key mask is pressed first.
                    if (!GameCanvas.takeFlag(262656, true) && --actionTimer >= 0) break;
                    GameCanvas.setState((byte)0, 0);
                    if (attackMode && messageIds[1] == 58) {
                        canRestart = true;
                    }
                    if (messageIds[1] == 48 && !Actor.lastOne) {
                        GameCanvas.queueMessage(57, (byte)1, 0);
                    }
                    break;
                }
                case 3: {
                    if (GameCanvas.takeFlag(131072, true) || attackMode) {
                        GameCanvas.setState((byte)0, 0);
                    } else if (GameCanvas.takeFlag(262656, true)) {
                        if (hitCount >= 7 && cooldowns[5] > 0) {
                            panelDirection = -1;
                        } else {
                            GameCanvas.closePanel();
                        }
                    }
                    if (panelDirection == 0) {
                        GameCanvas.closePanel();
                        panelDirection = 1;
                    }
                    break;
                }
                case 4: {
                    if (cutscenePath == null) break;
                    // Skipping runs every remaining step in one tick. It is allowed outside
                    // screenState 0, or once more than 12 steps have run.
                    if (GameCanvas.takeFlag(262656, true) && (screenState != 0 || cutsceneStep > 12)) {
                        while (!cutsceneDone) {
                            GameCanvas.updateTracks(cutscenePath, cutsceneStep++);
                        }
                    } else {
                        GameCanvas.updateTracks(cutscenePath, cutsceneStep++);
                    }
                    if (!cutsceneDone) break;
                    // A repeating or looping script restarts from step 0 and stays in this state.
                    if (scriptRepeat == 1 || scriptLoop) {
                        cutsceneStep = 0;
                        cutsceneDone = false;
                        break;
                    }
                    // The owner is kept in a local because cameraTarget is cleared before it is
                    // used below.
                    Actor owner = cameraTarget;
                    cutsceneStep = -1;
                    GameCanvas.setState((byte)0, -1);
                    cameraTarget = null;
                    cutscenePath = null;
                    if (!attackMode) {
                        if (screenState == 0) {
                            Follower.stateFlags = 0;
                            Follower.target = null;
                            if (Follower.leader.state != 9) {
                                Follower.regroup();
                            }
                            if (!lockInput) {
                                GameCanvas.centerCamera(Follower.leader.posX, Follower.leader.posY);
                            }
                            Follower.marker.flags &= ~0x200;
                            for (Follower follower = Follower.leader; follower != null; follower = follower.next) {
                                follower.setPosition(follower.posX, follower.posY);
                            }
                            GameCanvas.updateCamera();
                            redrawBackdrop = true;
                        } else {
                            // Outside screenState 0 the world keeps updating on the tick the script
                            // ends.
                            frozen = false;
                        }
                        owner.onFinished(true);
                    }
                    owner.triggerLink(3, owner.direction);
                    if (owner.params[8] > 0) {
                        GameCanvas.saveCheckpoint(-1);
                    }
                    // In cutscene mode the owner is activated here instead of in the block above,
                    // and the world is not frozen for this tick.
                    if (attackMode) {
                        owner.onFinished(true);
                        if (screenState == 0) {
                            redrawBackdrop = true;
                            GameCanvas.setCursorMode(false, (short)0, (short)0);
                        }
                        frozen = false;
                    }
                    break;
                }
                case 5: {
                    if (actionTimer <= 0) {
                        if (missionResult == 1) {
                            if (GameCanvas.takeFlag(393728, true)) {
                                // Each bonus branch sets cooldowns[15], zeroes the timer and stays
                                // in this state instead of moving to the next stage. A bonus is
                                // offered only when cooldowns[15] is 1.
                                if (currentStage == 0 && bonusLevel == 0 && cooldowns[15] == 1) {
                                    actionTimer = 0;
                                    cooldowns[15] = 11;
                                    bonusLevel = 1;
                                } else if (currentStage == 5 && bonusLevel < 2 && cooldowns[15] == 1) {
                                    actionTimer = 0;
                                    cooldowns[15] = 12;
                                    bonusLevel = 2;
                                } else if (currentStage == 1 && bonusPending && cooldowns[15] == 1) {
                                    actionTimer = 0;
                                    cooldowns[15] = 10;
                                    bonusPending = false;
                                } else if (currentStage == 10 && altMode && cooldowns[15] == 1) {
                                    altMode = false;
                                } else {
                                    missionResults[7] = missionActor.params[10];
                                    missionResults[9] = 27;
                                    // A won stage keeps its best total for the records and unlocks
                                    // the next one; they are saved before state 5 reads them back.
                                    if (currentStage < finalStage) {
                                        if (missionResults[6] > stageBestScores[currentStage]) {
                                            stageBestScores[currentStage] = missionResults[6];
                                        }
                                        if (currentStage + 1 < finalStage && currentStage + 1 > maxChoice) {
                                            maxChoice = (byte)(currentStage + 1);
                                        }
                                        saveRecords();
                                    }
                                    // After stage index 10 the stages are complete: progress is
                                    // saved and the game leaves through state 26.
                                    currentStage = (byte)(currentStage + 1);
                                    campaignComplete = currentStage == finalStage;
                                    if (currentStage == 11) {
                                        GameCanvas.finishStages();
                                        GameCanvas.saveRecords();
                                        GameCanvas.setState((byte)26);
                                        return;
                                    }
                                    // The offscreen buffer and resource slots 0 and 1 are released
                                    // before the state changes, so the next state starts without
                                    // them.
                                    backBuffer = null;
                                    bufferGraphics = null;
                                    SpriteSheet.clearCache(0);
                                    SpriteSheet.clearCache(1);
                                    GameCanvas.setState((byte)28);
                                    return;
                                }
                            }
                        } else if (screenState != 2) {
                            // With no members and no reserve left, the fixed value 85 is used,
                            // because currentObjective is not read in that case.
                            if (Follower.groupSize == 0 && Follower.rallyPoint == null) {
                                missionResults[7] = 85;
                            } else {
                                missionResults[7] = currentObjective.params[11];
                            }
                            missionResults[9] = 26;
                            backBuffer = null;
                            bufferGraphics = null;
                            SpriteSheet.clearCache(0);
                            SpriteSheet.clearCache(1);
                            GameCanvas.setState((byte)29);
                            return;
                        }
                        cooldowns[2] = 0;
                    } else if (GameCanvas.takeFlag(393728, true) && actionTimer < 20 && actionTimer > 0) {
                        actionTimer = 2;
                    }
                    actionTimer -= 2;
                    // While the countdown is above 20 the world is unfrozen only on ticks where
                    // the timer leaves remainder 1 when divided by 5.
                    if (actionTimer > 20 && actionTimer % 5 == 1) {
                        frozen = false;
                    }
                    break;
                }
                case 6: {
                    // In this state actionTimer holds a key mask instead of a tick count; the
                    // state ends when that key is pressed, and the world updates on that same
                    // tick.
                    if (!GameCanvas.takeFlag(actionTimer, false)) break;
                    GameCanvas.setState((byte)0, 0);
                    frozen = false;
                }
            }
        } else {
            Follower.repeatInput = true;
        }
        if (!frozen) {
            Enemy.visibleCount = 0;
            Enemy.alertedCount = 0;
            for (int i = 0; i < activeEntities.size(); ++i) {
                Actor actor = (Actor)activeEntities.elementAt(i);
                // Bit 0x8000 marks an actor for disposal and bit 8 marks it active; an actor is
                // updated only if it is active and not marked, and otherwise it is taken out of
                // the scene.
                if ((actor.flags & 0x8000) == 0 && (actor.flags & 8) != 0) {
                    // An exception in one actor is printed and swallowed so that the remaining
                    // actors still update this tick.
                    try {
                        actor.update();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    continue;
                }
                actor.unregister();
                // the removal shifts the following actors down, except for these types
                if (actor.type != 6 && actor.type != 10) {
                    --i;
                }
                // Disposal happens only after the actor has left activeEntities, so a disposed
                // actor is never visited again by this loop.
                if ((actor.flags & 0x8000) != 0) {
                    actor.unlinkFromGrid();
                }
            }
            // The walk stops at the first follower with no health, so followers after it in the
            // chain are not updated this tick.
            for (Follower follower = Follower.leader; follower != null && follower.health > 0; follower = follower.next) {
                follower.update();
            }
            if (currentFollower != null) {
                currentFollower.update();
            }
            GameCanvas.updateEntities();
            // An escort's countdown falls by one every 15 ticks; when it runs out the escort stops.
            if (escortCountdown >= 0 && frameCounter > 0 && frameCounter % 15 == 0 && --escortCountdown < 0) {
                Follower.escortPhase = 0;
            }
        }
        if (paused) {
            if (GameCanvas.takeFlag(16, true)) {
                Follower.setGroupState((byte)3);
                GameCanvas.switchView(false);
                for (int i = 0; i < 3; ++i) {
                    Follower.squad[i] = null;
                }
                Follower.squadCount = 0;
            }
            if (GameCanvas.takeFlag(128, true)) {
                // switchingActor is true only while currentDoor is activated and control is handed
                // back.
                switchingActor = true;
                currentDoor.onFinished(true);
                Follower.stateFlags |= 0x2000;
                GameCanvas.switchView(false);
                switchingActor = false;
            }
            if (currentRoom != null) {
                // The cursor is kept in the room's bounds, shrunk by 10 on each side and
                // then widened to cover the linked room. It is clamped only when it lies
                // outside.
                short[] bounds = new short[4];
                short[] targetBounds = currentRoom.getBounds();
                bounds[0] = (short)(targetBounds[0] + 10);
                bounds[1] = (short)(targetBounds[1] + 10);
                bounds[2] = (short)(targetBounds[2] - 10);
                bounds[3] = (short)(targetBounds[3] - 10);
                if (linkedRoom != null) {
                    short[] otherBounds = linkedRoom.getBounds();
                    if (bounds[0] > otherBounds[0]) {
                        bounds[0] = otherBounds[0];
                    }
                    if (bounds[1] > otherBounds[1]) {
                        bounds[1] = otherBounds[1];
                    }
                    if (bounds[2] < otherBounds[2]) {
                        bounds[2] = otherBounds[2];
                    }
                    if (bounds[3] < otherBounds[3]) {
                        bounds[3] = otherBounds[3];
                    }
                }
                if (!GameCanvas.containsPoint(bounds, Follower.cursor.posX, Follower.cursor.posY)) {
                    Follower.cursor.posX = (short)Math.max(Follower.cursor.posX, bounds[0]);
                    Follower.cursor.posX = (short)Math.min(Follower.cursor.posX, bounds[2]);
                    Follower.cursor.posY = (short)Math.max(Follower.cursor.posY, bounds[1]);
                    Follower.cursor.posY = (short)Math.min(Follower.cursor.posY, bounds[3]);
                }
            }
            Follower.updateHelpBar();
        }
        GameCanvas.updateCamera();
        GameCanvas.updateHud();
        if (!frozen) {
            GameCanvas.updateSounds();
            ++elapsedTicks;
            // The Vectors are trimmed once every 512 ticks.
            if ((elapsedTicks & 0x1FF) == 0) {
                activeEntities.trimToSize();
                Actor.waitingList.trimToSize();
            }
            // Even ticks reset the even-frame counter and odd ticks the odd-frame counter; both
            // reset only on ticks that are not frozen.
            if ((elapsedTicks & 1) == 0) {
                Enemy.queueACount = 0;
                return;
            }
            Enemy.queueBCount = 0;
        }
    }
    /**
     * Returns the first living, active actor of one of the listed types that is closer than 60; if
     * there is none, the given actor itself is returned.
     */
    public static final Actor findNearbyEntity(Actor actor) {
        for (int i = 0; i < activeEntities.size(); ++i) {
            Actor candidate = (Actor)activeEntities.elementAt(i);
            if (candidate == null || candidate.type != 57 && candidate.type != 72 && candidate.type != 80 && candidate.type != 81 && candidate.type != 75 || candidate.health <= 0 || (candidate.flags & 8) == 0 || GameCanvas.approxDistance(actor.posX - candidate.posX, actor.posY - candidate.posY) >= 60) continue;
            return candidate;
        }
        return actor;
    }
    public static final void replaceTileValues(int left, int top, int right, int bottom, int fromValue, int toValue) {
        int firstCol = left >> tileShift;
        int firstRow = top >> tileShift;
        int lastCol = right >> tileShift;
        int lastRow = bottom >> tileShift;
        // Tiles are stored row by row: the row offset from layerOriginY times the layer width,
        // plus the column, minus layerOriginX for the layer. Pixel coordinates become tiles by
        // tileShift; with a shift of 4, pixel 40 is tile 2.
        int rowStart = (firstRow - layerOriginY[currentArea]) * layerWidths[currentArea] + firstCol - layerOriginX[currentArea];
        int startCol = firstCol;
        int row = firstRow;
        // The tile rectangle includes both corners. Only tiles equal to fromValue become toValue, and tiles
        // outside the clip bounds are left alone.
        while (row <= lastRow) {
            int tileIndex = rowStart;
            int col = startCol;
            while (col <= lastCol) {
                if (!(col < clipMinX || col >= mapRight || row < clipMinY || row >= mapBottom)) {
                    if (tileFlags[currentArea][tileIndex] == fromValue) {
                        tileFlags[currentArea][tileIndex++] = (byte)toValue;
                    } else {
                        ++tileIndex;
                    }
                }
                ++col;
            }
            ++row;
            rowStart += layerWidths[currentArea];
        }
    }
    public static final Actor[] findTargetEntities() {
        Actor actor;
        // At most four targets are returned; unused slots stay null.
        Actor[] actorArray = new Actor[4];
        int count = 0;
        // Line of sight is traced from the second follower when one exists, otherwise from the
        // leader.
        Actor secondFollower = Follower.leader.next;
        short sourceX = 0;
        short sourceY = 0;
        if (secondFollower != null) {
            sourceX = secondFollower.posX;
            sourceY = secondFollower.posY;
        } else {
            sourceX = Follower.leader.posX;
            sourceY = Follower.leader.posY;
        }
        for (int i = 0; i < activeEntities.size(); ++i) {
            actor = (Actor)activeEntities.elementAt(i);
            if (actor == null || actor.type != 0 || actor.health <= 0 || (actor.flags & 8) == 0 || !GameCanvas.isEntityVisible(actor) || !actor.canCollideWith(Follower.leader) || traceLine(sourceX, sourceY, actor.posX, actor.posY, 6, 55, traceHitPoint) || count >= 4) continue;
            actorArray[count++] = actor;
        }
        return actorArray;
    }
    public static final boolean isEntityVisible(Actor actor) {
        // An actor counts as visible when its bounds overlap viewBounds.
        return GameCanvas.intersects(viewBounds, actor.getBounds());
    }
    public static final Actor[] collectSpecialEntities() {
        Actor[] actorArray = new Actor[4];
        int count = 0;
        for (int i = 0; i < activeEntities.size(); ++i) {
            Actor actor = (Actor)activeEntities.elementAt(i);
            if (actor == null || actor.type != 40) continue;
            actorArray[count++] = actor;
        }
        return actorArray;
    }
    /**
     * The marked actors lose bits 8 and 0x200 and get bit 0x8000, so the next update loop removes
     * and disposes of them.
     */
    public static final void deactivateSpecialEntities() {
        for (int i = 0; i < activeEntities.size(); ++i) {
            Actor actor = (Actor)activeEntities.elementAt(i);
            if (actor == null || actor.type != 40) continue;
            actor.flags &= 0xFFFFFFF7;
            actor.flags &= 0xFFFFFDFF;
            actor.flags |= 0x8000;
        }
    }
    /* Number of lines a message needs at 6 pixels per character. */
    public static final int getLineCount(int textId, int fontFlags, int width) {
        // -1 means no message and needs no lines.
        if (textId == -1) {
            return 0;
        }
        if ((fontFlags & 1) != 0) {
            width = 16;
        }
        // When textId has any bit of 0x8400 set, the low 10 bits (0 to 1023) index extraStringTable;
        // otherwise textId indexes messages directly.
        String string = (textId & 0x8400) != 0 ? extraStringTable[textId & 0x3FF] : messages[textId];
        int length = string.length();
        // Ceiling of 6 pixels per character over the width: 10 characters at width 40 give 60 /
        // 40 = 1 with 20 left over, so 2 lines. width must not be zero unless bit 0 of fontFlags forces it
        // to 16.
        int lines = 2 * (3 * length) / width;
        if (length * 3 * 2 % width > 0) {
            ++lines;
        }
        return lines;
    }
	/**
	 * Draws the top bar and the timed-round overlay. The clock part of the bar is cached in
	 * hudImage and only repainted once per clock second; every other frame reuses the cached
	 * image.
	 */
	public static final void drawHud(Graphics graphics) {
		if(hudImage == null) {
			// Created on first use and kept, so the clock stays visible on frames where it is not
			// redrawn.
			hudImage = Image.createImage(120,19);
			hudGraphics = hudImage.getGraphics();
		}

		int bottomY = 320 - Viewport.bottomBarHeight;
		if(screenState == 0) {
			graphics.setClip(0, 0, 240, 320);

			graphics.setColor(3431020);
			graphics.fillRect(0,0,120,19);
			graphics.setColor(9290478);
			graphics.drawLine(0,19,240,19);
			// tickCounter runs 9 down to 0 and rolls below zero every tenth frame, so one clock
			// second is ten HUD frames, and the clock stops whenever gameState is not 0.
			if(gameState == 0)
				tickCounter--;

			//once per second: redraw the clock
			if (tickCounter < 0) {
				tickCounter = 9;
				hudGraphics.setColor(3431020);
				hudGraphics.fillRect(0,0,12,19);
				hudGraphics.setColor(1781817);
				hudGraphics.fillTriangle(0, 0, 11, 0, 11, 11);
				hudGraphics.fillRect(11,0,109,19);
				hudGraphics.setColor(3431020);
				hudGraphics.fillTriangle(109, 0, 120, 0, 120, 11);

				// Seconds carry into minutes before the minutes test, so a 59:59 rollover finishes
				// in a single tick. Hours wrap from 23 to 0.
				waveProgress++;
				seconds++;
				if(seconds > 59) {
					seconds = 0;
					minutes++;
				}
				if(minutes > 59) {
					minutes = 0;
					hours++;
				}
				if(hours > 23) {
					hours = 0;
				}
				// cooldown drops once per clock second, not once per frame.
				if(cooldown > 0)
					cooldown--;

				textBuffer = "";
				//Draw the time
				if(hours < 10) {
					//append a zero
					appendNumber(0);
				}
				appendNumber(hours);
				appendString(93);
				if(minutes < 10) {
					//append a zero
					appendNumber(0);
				}
				appendNumber(minutes);
				appendString(93);
				if(seconds < 10) {
					//append a zero
					appendNumber(0);
				}
				appendNumber(seconds);

				// The cached clock fills the right half, x 120 to 240, next to the bar filled at x 0
				// to 120.
				drawText(hudGraphics,-2,19,3,Graphics.TOP | Graphics.LEFT,33,0);

			}
			//paint the top bar
			graphics.drawImage(hudImage, 120,0,Graphics.TOP | Graphics.LEFT);

			if(messageTimer > 0) {
				if(!cursorMode)
					messageTimer--;
				// Parked at -2 on reaching zero, so the > 0 test stops it counting any further.
				if(messageTimer == 0)
					messageTimer = -2;
			}


			if(timerVisible && gameState == 0) {
				short effectIndex = currentObjective.params[6];
				// With timeLimit 60 and elapsedSeconds 1 this gives 60. The value is read before
				// elapsedSeconds rises on this frame.
				int timer = (attackMode ? missionActor.params[9] : timeLimit) - (elapsedSeconds - 1);
				// Counts on the frame where tickCounter is 0, which is the frame just before the
				// clock rolls over.
				if(!cursorMode && gameState == 0 && tickCounter == 0)
					elapsedSeconds++;
				int lowTime = timer < (altMode ? 10 : 30) ? 1 : 0;
				// Colour 0 in squad mode without altMode. Otherwise colour 2 when time is low,
				// else colour 1.
				int timerColor = attackMode && !altMode ? 0 : lowTime != 0 ? 2 : 1;

				if(!cursorMode && gameState == 0) {
					textBuffer = "";
					appendNumber(timer);
					textBuffer += " ";
					textBuffer += ".";

					//low time blinks every fourth frame
					if(lowTime == 0 || (frameCounter % 4) != 0) {
						timerColor = attackMode && !altMode ? 0 : 1;
					}

					// The returned end x places the tenths digit, tickCounter, directly after the
					// seconds and the ".".
					int textEnd = drawText(graphics,-2,120,23,Graphics.TOP | Graphics.HCENTER,35,timerColor);

					textBuffer = "";
					appendNumber(tickCounter);
					drawText(graphics,-2,textEnd,28,Graphics.TOP | Graphics.LEFT,33,timerColor);

					if(cooldowns[24] > 0) {
						cooldowns[24]--;

						textBuffer = "";
						appendString(23);
						textBuffer += " ";
						appendNumber(currentObjective.nextNode.params[9]);
						// Shown on 6 of every 10 frames while cooldowns[24] counts down.
						if((cooldowns[24] % 10) < 6)
							drawText(graphics,-2,120,40,Graphics.TOP | Graphics.HCENTER,33,0);
					}
					// timer and tickCounter are both 0 on one frame only. On the next frame
					// elapsedSeconds has grown and timer is -1, so this fires once.
					if(gameState == 0 && timer == 0 && tickCounter == 0) {

						if(!attackMode) {
							// Nine effects around the screen centre (120,160): the centre itself
							// and diagonal offsets of ±70 and ±30.
							sprites[effectIndex].spawnChild(0, (short)(cameraX + 120), (short)(cameraY + 160), (short)5, (byte)0, true);
							sprites[effectIndex].spawnChild(0, (short)(cameraX + 120 + 70), (short)(cameraY + 160 + 70), (short)5, (byte)0, true);
							sprites[effectIndex].spawnChild(0, (short)(cameraX + 120 - 70), (short)(cameraY + 160 - 70), (short)5, (byte)0, true);
							sprites[effectIndex].spawnChild(0, (short)(cameraX + 120 + 70), (short)(cameraY + 160 - 70), (short)5, (byte)0, true);
							sprites[effectIndex].spawnChild(0, (short)(cameraX + 120 - 70), (short)(cameraY + 160 + 70), (short)5, (byte)0, true);

							sprites[effectIndex].spawnChild(0, (short)(cameraX + 120 + 30), (short)(cameraY + 160 + 30), (short)5, (byte)0, true);
							sprites[effectIndex].spawnChild(0, (short)(cameraX + 120 - 30), (short)(cameraY + 160 - 30), (short)5, (byte)0, true);
							sprites[effectIndex].spawnChild(0, (short)(cameraX + 120 + 30), (short)(cameraY + 160 - 30), (short)5, (byte)0, true);
							sprites[effectIndex].spawnChild(0, (short)(cameraX + 120 - 30), (short)(cameraY + 160 + 30), (short)5, (byte)0, true);
						}
						if(altMode)
							endMission(Follower.leader, 1);
						else
							endMission(Follower.leader, -1);
					}

				}
				if(attackMode) {
					int score = scopeScore;
					textBuffer = "";
					if(altMode) {
						appendString(1032);
						textBuffer += " ";
						appendNumber(maxSquadSize);
					} else {
						appendString(96);
						textBuffer += " ";
						appendNumber(score);
					}
					drawText(graphics,-2,4,3,Graphics.TOP | Graphics.LEFT,32,0);
				}

				if(cooldowns[11] > 0) {
					if(!cursorMode) {
						cooldowns[11]--;

						int squadColor = (comboCount > 1 ? 2 : 1);
						textBuffer = "";
						appendString(100);
						drawText(graphics,-2,120,bottomY,Graphics.TOP | Graphics.HCENTER,33,squadColor);
						return;
					}
				} else if(cooldowns[9] > 0 && !cursorMode) {
					cooldowns[9]--;

					// Visible on 8 of every 10 frames.
					if((frameCounter % 10) < 8)
						drawText(graphics,47,120,bottomY,Graphics.TOP | Graphics.HCENTER,33,1);
				}
			}
		}

	}
	/**
	 * Only screenState 25 starts the view at layoutViewTop; every other mode starts it 20 pixels higher.
	 */
	public static final void layoutView() {
		if(screenState == 25) {
			Viewport.viewTop = Viewport.layoutViewTop;
		} else {
			Viewport.viewTop = Viewport.layoutViewTop - 20;
		}
		Viewport.viewLeft = 0;

		Viewport.viewWidth = Viewport.layoutViewWidth;
		Viewport.viewHeight = Viewport.layoutViewHeight;

		Viewport.centerX = Viewport.viewWidth >> 1;
		Viewport.centerY = Viewport.viewHeight >> 1;

		alignedWidth = Viewport.viewWidth;
		alignedHeight = Viewport.viewHeight;

		// Without cutscenePath, the camera is centred on the cursor before the pan starts.
		if(cutscenePath == null) {
			cameraX = (short)(Follower.cursor.posX - Viewport.centerX);
			cameraY = (short)(Follower.cursor.posY - Viewport.centerY);
			startPan(Follower.cursor.posX, Follower.cursor.posY,1);
		}

	}
	/**
	 * Columns run through endIndexX inclusive, but rows stop before endIndexY. currentArea must
	 * be set to a valid area first, since it starts at -1.
	 */
	public static final void drawTiles(Graphics graphics,int startIndexX,int startIndexY,int endIndexX,int endIndexY) {

		graphics.setClip(Viewport.viewLeft, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
		int startX = startIndexX * tileSize - cameraX + Viewport.viewLeft;
		int y = startIndexY * tileSize - cameraY + Viewport.viewTop;

		for (int j = startIndexY; j < endIndexY; j++) {
			//Render Each Tile In The Row.

			int x = startX;
			for (int i = startIndexX; i <= endIndexX; i++) {
				int tile;
				//Invalidate The Index If It Lies Outside The Tile-Maps Range.
				if(i >= clipMinX && i < mapRight &&
				j >= clipMinY && j < mapBottom) {
					//Calculate The Index Of The Tile.
					tile = (j - layerOriginY[currentArea]) * layerWidths[currentArea] + i - layerOriginX[currentArea];
				} else {
					tile = -1;
				}

				// Tiles flagged 0x20 are painted black unless freeBuildMode is on.
				if(tile >= 0 && (freeBuildMode || (tileFlags[currentArea][tile] & 0x20) == 0)) {
					//two tiles share one byte of flip bits
					byte flipBits = tileFlipBits[currentArea][tile >> 1];

					// Layer 1 is drawn first and layer 0 over it. A missing layer-1 tile is
					// blacked out; a missing layer-0 tile leaves layer 1 showing.
					for(int layer = 1; layer >= 0; layer--) {
						byte mapIndex;
						if((mapIndex = layerData[currentArea][layer][tile]) != -1){
							int index = mapIndex & 0xff;

							int flipMode = 0;
							// Shift binds looser than + and -, so this is 1 << (5 - 4*(tile&1) +
							// 2*layer). Even tiles use bits 7..4, odd tiles bits 3..0. For tile 5
							// on layer 0 this tests bit 1 for flipMode bit 0 and bit 0 for flipMode bit 1.
							int bit = 1 << 5-((tile&1) << 2)+(layer << 1);
							if((flipBits & bit) != 0)
								flipMode = 1;
							if((flipBits & bit >> 1) != 0)
								flipMode |= 2;
							layerPair[layer].drawFrame(graphics, index & 0xff, x, y, flipMode);
						} else if(layer > 0) {
							graphics.setColor(0);
							graphics.fillRect(x,y, tileSize, tileSize);
						}

					}
				} else {
					//Ensure Tiles With Invalid Indices Have No Visual Representation.
					graphics.setColor(0);
					graphics.fillRect(x,y, tileSize, tileSize);
				}
				//Skip One Tile Along The X Axis For The Next Pass.
				x += tileSize;
			}
			//Skip One Tile Along The Y Axis.
			y += tileSize;
		}

	}
	public static final void drawTargetIndicators(Graphics graphics) {
		if(!cursorMode) {
			short cursorX = Follower.cursor.posX;
			short cursorY = Follower.cursor.posY;
			for(int i = 0;i < activeEntities.size();i++) {
				Actor target;
				// Only type 46 with flag 8 and a slot, lying outside a 48 by 45 box around the
				// cursor (offset 21 vertically).
				if((target = (Actor)activeEntities.elementAt(i)).type == 46 &&
				(target.flags & 8) != 0 && target.cooldown > -1 &&
				(approxDistance(cursorX - target.posX, 0) > 48 || approxDistance(0, cursorY - target.posY + 21) > 45))
				{
					//get the direction between the entities
					byte dir = computeDirection(8, target.posX - cursorX, target.posY - 21 - cursorY);
					int radius = 50;
					// Even directions sit 70 from the anchor; odd directions sit 50.
					if(dir == 0 || dir == 2 || dir == 4 || dir == 6)
						radius = 70;
					indicator.palette = 0;
					// Indicators for targets with stateTimer running are drawn on odd frames only,
					// so they blink.
					if(target.stateTimer > 0) {
						if((frameCounter % 2) != 0) {
							indicator.setState(28 + dir);
							indicator.posX = (short)(hoverSprite.posX + Actor.dirX[dir] * radius);
							indicator.posY = (short)(hoverSprite.posY + Actor.dirY[dir] * radius);
							indicator.drawSprite(graphics, true);
						}
					} else {
						indicator.setState(28 + dir);
						indicator.posX = (short)(hoverSprite.posX + Actor.dirX[dir] * radius);
						indicator.posY = (short)(hoverSprite.posY + Actor.dirY[dir] * radius);
						indicator.drawSprite(graphics, true);
					}
				}
			}
			if(nextSlot > -1 && Follower.leader.target != null &&
			approxDistance(cursorX - Follower.leader.target.posX, cursorY - Follower.leader.target.posY + 20) > 48) {
				byte dir = computeDirection(8, Follower.leader.target.posX - cursorX, Follower.leader.target.posY - cursorY);
				int radius = 50;
				if(dir == 0 || dir == 2 || dir == 4 || dir == 6)
					radius = 70;
				indicator.palette = 1;
				indicator.setState(28 + dir);
				indicator.posX = (short)(hoverSprite.posX + Actor.dirX[dir] * radius);
				indicator.posY = (short)(hoverSprite.posY + Actor.dirY[dir] * radius);
				indicator.drawSprite(graphics, true);
			}
		}
	}
	public static final void showAlert(Actor alert, boolean enable) {
		alertActive = enable;
		if(enable)
			alertCountdown = 25;
	}
	public static final void setCursorMode(boolean enable, short startX, short startY) {
		if(enable) {
			cursorMode = true;
			Follower.cursor.posX = startX;
			Follower.cursor.posY = startY;
			Follower.leader.posX = startX;
			Follower.leader.posY = startY;
			cameraX = (short)(Follower.cursor.posX - Viewport.centerX);
			cameraY = (short)(Follower.cursor.posY - Viewport.centerY);
			Follower.leader.updateGridCell();
			return;
		}
		if(cursorMode) {
			// Leaving cursor mode always resets to insetX 72, insetY 112, which puts the cursor at (352,
			// 416).
			insetX = 72;
			insetY = 112;
			cooldowns[6] = 1;
			Follower.cursor.posX = (short)((insetX*3)-56+192);
			Follower.cursor.posY = (short)((insetY*3)-112+192);
			startPan(Follower.cursor.posX, Follower.cursor.posY, 1);
			updateCamera();
			Follower.leader.posX = Follower.cursor.posX;
			Follower.leader.posY = Follower.cursor.posY;
			// Called after every leader move so its grid cell matches the new position.
			Follower.leader.updateGridCell();
		}
		cursorMode = false;
	}
	/**
	 * runningWaveIds acts as a set of running wave ids, and slots below 1 count as free. A wave that
	 * ends clears the first match. A wave that starts returns true only when it is already running.
	 * A new id takes the first free slot and is dropped if none is free.
	 */
	public final static boolean updateRunningWave(short waveId, boolean running) {
		if(!running) {
			for(int i=0;i<runningWaveIds.length;i++)
				if(waveId == runningWaveIds[i]) {
					runningWaveIds[i] = -1;
					return false;
				}
		}

		for(int i=0;i<runningWaveIds.length;i++)
			if(waveId == runningWaveIds[i])
				return true;

		if(running) {
			for(int i=0;i<runningWaveIds.length;i++)
				if(runningWaveIds[i] < 1) {
					runningWaveIds[i] = waveId;
					return false;
				}
		}
		return false;
	}
	public final static void drawAlert(Graphics graphics) {
		if(alertActive)
		{
			int drawX;
			// The box goes 30 pixels left of insetX when insetX > 72; otherwise it goes 130 pixels to
			// the right.
			if(insetX > 72)
				drawX = insetX - 30;
			else
				drawX = insetX + 130;
			int drawY = insetY+64;
			alertSprite.setPosition((short)drawX,(short)drawY);

			// Same priority and hitOffsetY bands (8, 25) as rateHit.
			if(lastShotHits > 1)
			{
				alertSprite.setState(10);
			} else if(hitStreak > 1) {
				alertSprite.setState(9);
			}
			else if (hitOffsetY < 8)
				alertSprite.setState(8);
			else if (hitOffsetY < 25)
				alertSprite.setState(7);
			else
				alertSprite.setState(11);

			//first draw the background

			graphics.setClip(0, 0, 240, 320);

			//background color
			graphics.setColor(3431020);

			graphics.fillRect(drawX-25, drawY-44, 40, 45);

			graphics.setColor(9290478);
			graphics.drawRect(drawX-25, drawY-44, 40, 45);

			alertSprite.drawSprite(graphics,true);

			// Starting from 25 set by showAlert, the dot shows while bit 1 is set, which is 2
			// frames on and 2 off. At zero the alert and hitStreak are cleared.
			if(--alertCountdown > 0) {
				if((alertCountdown &  0x2) != 0) {
					graphics.setColor(16711680);

					if(!flashSuppressed) {
						if(hitOffsetY < 8)
						{
							graphics.fillArc(drawX+-8,drawY+-36, 5, 5, 0, 360);
						}
						else if (hitOffsetY < 25)
						{
							if(hitOffsetX< 8)
								graphics.fillArc(drawX+-18,drawY+-32, 5, 5, 0, 360);
							else if(hitOffsetX < 11)
								graphics.fillArc(drawX+-4,drawY+-28, 5, 5, 0, 360);
							else
								graphics.fillArc(drawX+1,drawY+-34, 5, 5, 0, 360);
						} else {
							if(hitOffsetX < 8)
								graphics.fillArc(drawX+-3,drawY+-14, 5, 5, 0, 360);
							else
								graphics.fillArc(drawX+9,drawY+-16, 5, 5, 0, 360);
						}
					}
				}
			} else {
				hitStreak = 0;
				alertActive = false;
				flashSuppressed = false;
			}

		}
	}
	/**
	 * Increments a rating counter on each call, so it must be called once per hit. hitStreak does
	 * not change the result: both branches use the same hitOffsetY bands.
	 */
	public final static int rateHit() {
		int rating = 0;
		if(lastShotHits > 1) {
			multiHits++;
			rating = 4;
		} else if(hitStreak > 1) {
			if(hitOffsetY < 8) {
				kills++;
				rating = 3;
			} else if(hitOffsetY < 25) {
				midBandHits++;
				rating = 2;
			} else {
				lowBandHits++;
				rating = 1;
			}
		} else if(hitStreak <= 1)
		{
			if(hitOffsetY < 8) {
				kills++;
				rating = 3;
			} else if(hitOffsetY < 25) {
				midBandHits++;
				rating = 2;
			} else {
				lowBandHits++;
				rating = 1;
			}
		}
		return rating;
	}
	public final static int computeScore(boolean outlaw) {
		int scoreMultiplierKill = 50;
		int scoreMultiplierInjure = 100;
		int scoreMultiplierDrop = 1000;
		int scoreMultiplierOutlaw = -500;
		// difficultyLevel 8 halves the defaults and 2 doubles them. With the defaults, ratings 1 to 4
		// give 100, 200, 500 and 1000.
		if(difficultyLevel == 8) {
			scoreMultiplierKill = 25;
			scoreMultiplierInjure = 50;
			scoreMultiplierDrop = 500;
			scoreMultiplierOutlaw = -250;
		} else if (difficultyLevel == 2) {
			scoreMultiplierKill = 100;
			scoreMultiplierInjure = 200;
			scoreMultiplierDrop = 2000;
			scoreMultiplierOutlaw = -1000;
		}

		// Returns before rateHit, so outlaw scores leave the rating counters unchanged.
		if(outlaw)
			return scoreMultiplierOutlaw;
		int rating = rateHit();

		int points = 0;

		switch(rating) {
			case 1:
				points = scoreMultiplierKill << 1;
				break;
			case 2:
				points = scoreMultiplierInjure << 1;
				break;
			case 3:
				points = scoreMultiplierDrop >> 1;
				break;
			case 4:
				points = scoreMultiplierDrop;
				break;
		}

		return points;
	}
	public final static void drawEnemyIndicators(Graphics graphics)  {
		// Drawn only on odd frames.
		if(Follower.leader != null && (frameCounter %2)!=0) {

			short leaderX = Follower.leader.posX;
			short leaderY = Follower.leader.posY;
			for(int i = 0;i < activeEntities.size();i++) {
				Actor enemy;
				// The type test must stay ahead of the Enemy casts in this condition.
				if((enemy = (Actor)activeEntities.elementAt(i)).type == 0 &&
				(enemy.flags & 8) != 0 &&
				getTileFlags(enemy.posX,enemy.posY, true,96) == 0 &&
				(((Enemy)enemy).state==1 || ((Enemy)enemy).state==2)
				&& !isOnScreen(enemy))
				{

					//if it is not visible

					//get the direction between the entities
					byte dir = computeDirection(8,(enemy.posX-leaderX),(enemy.posY - leaderY));
					indicator.setState(18+dir);
					// Placed 75 units from the screen centre, in world coordinates.
					indicator.posX = (short)(cameraX + Viewport.centerX + Actor.dirX[dir] * 75);
					indicator.posY = (short)(cameraY + Viewport.centerY + Actor.dirY[dir] * 75);
					indicator.drawSprite(graphics,false);
				}
			}
		}
	}
    public static final void updateEntities() {
        int row;
        // The first grid row is taken from the view's top edge. For example, viewBounds[1] 100,
        // gridMarginY 20 and gridCellHeight 40 give row 2. Negative results are clamped to row 0.
        if ((row = (viewBounds[1] - Viewport.gridMarginY) / Viewport.gridCellHeight) < 0) {
            row = 0;
        }
        int firstColumn;
        // Same for the first column, using the view's left edge.
        if ((firstColumn = (viewBounds[0] - Viewport.gridMarginX) / Viewport.gridCellWidth) < 0) {
            firstColumn = 0;
        }
        // Four index lists are threaded through drawNext, with -1 meaning empty or end:
        // sorted by y, top (0x40), back (0x80) and overlay (0x1000000).
        short activeCount = 0;
        short sortedHead = -1;
        short sortedTail = -1;
        short topHead = -1;
        short topTail = -1;
        short backHead = -1;
        short backTail = -1;
        short overlayHead = -1;
        short overlayTail = -1;
        // Actors without flag 4 go to deferredList instead of the draw chain, counted by
        // drawCount.
        drawCount = 0;
        // Keep the current target only while the cursor is still on it and it can be attacked.
        if (Follower.target != null && (Follower.target.type == 0 || Follower.target.type == 46)) {
            short[] bounds = Follower.target.getBounds();
            // Type 46 keeps its target lock within a 20 px margin on every side.
            if (Follower.target.type == 46) {
                bounds[0] -= 20;
                bounds[1] -= 20;
                bounds[2] += 20;
                bounds[3] += 20;
            }
            if (containsPoint(bounds, Follower.cursor.posX, Follower.cursor.posY) && Follower.target.health > 0
                    && (Follower.target.flags & 8) != 0
                    && (Follower.target.type != 46 || Follower.target.state != 23)) {
                targetLocked = true;
            } else {
                Follower.target = null;
                targetLocked = false;
            }
        } else {
            Follower.target = null;
            targetLocked = false;
        }
        // These are reset every frame before the scan.
        Follower.aimState = 27;
        Follower.stance = 1;
        for (; row < rowPixelY.length && rowPixelY[row] <= viewBounds[3] + Viewport.gridMarginY; row++) {
            for (int column = firstColumn; column < columnPixelX.length
                    && columnPixelX[column] <= viewBounds[2] + Viewport.gridMarginX; column++) {
                Actor node = actorGrid[row][column];
                // The next node is read before the actor is handled because some branches unlink
                // the actor from the grid, which would break the walk.
                while (node != null) {
                    Actor actor = node;
                    node = node.nextNode;
                    if (actor.type != 22) {
                        if (actor.type == 21) {
                            // Type 21 is never drawn. With flag 0x10 it dies when the leader's
                            // position falls inside it.
                            if ((actor.flags & 0x10) == 16 && Follower.leader != null
                                    && containsPoint(actor.getBounds(), Follower.leader.posX, Follower.leader.posY)) {
                                actor.onFinished(true);
                            }
                            continue;
                        }
                        if (actor.type != 74 && actor.type != 73) {
                            if (actor.type == 11) {
                                // Type 11 is never drawn. Any exception while handling it only
                                // skips this actor for the frame.
                                try {
                                    if (0 == gameState && Follower.leader != null && (actor.flags & 0x10) == 16) {
                                        boolean touched = false;
                                        // Contact by any follower in the chain counts, not only
                                        // the leader.
                                        for (Follower follower = Follower.leader; follower != null; follower = follower.next) {
                                            if (containsPoint(actor.getBounds(), follower.posX, follower.posY)) {
                                                touched = true;
                                                break;
                                            }
                                        }
                                        if (touched) {
                                            // A negative params[1] means no linked sprite.
                                            if (actor.params[1] > -1 && sprites[actor.params[1]].type == 40) {
                                                Follower.stateFlags |= 0x2000;
                                            }
                                            actor.triggerLink(5, actor.id);
                                            actor.triggerLink(1, actor.id);
                                            actor.triggerLink(3, actor.id);
                                            actor.triggerLink(2, actor.id);
                                            actor.triggerLink(9, actor.id);
                                            actor.triggerLink(4, actor.id);
                                            actor.onFinished(true);
                                            actor.unlinkFromGrid();
                                        }
                                    }
                                    continue;
                                } catch (Exception ex) {
                                    continue;
                                }
                            }
                            if (actor.type == 69) {
                                if (0 == gameState && Follower.leader != null && (actor.flags & 0x10) == 16
                                        && containsPoint(actor.getBounds(), Follower.leader.posX, Follower.leader.posY)) {
                                    // params[3] to params[6] hold sprite indices; negative entries
                                    // are skipped.
                                    for (int i = 3; i < 7; i++) {
                                        if (actor.params[i] >= 0) {
                                            sprites[actor.params[i]].onTriggered(3, actor.id, actor.id);
                                        }
                                    }
                                    if (actor.params[1] > -1) {
                                        sprites[actor.params[1]].onTriggered(1, actor.id, actor.id);
                                    }
                                }
                                continue;
                            }
                            if (actor.type == 70) {
                                if (0 == gameState && Follower.leader != null && (actor.flags & 0x10) == 16
                                        && containsPoint(actor.getBounds(), Follower.leader.posX, Follower.leader.posY)) {
                                    boolean switchesSet = true;
                                    boolean autosReady = true;
                                    boolean autoDestroyed = false;
                                    // For entries in params[4..11]: type 5 must be in phase 1;
                                    // type 58 must all be in phase 1, unless any of them has no
                                    // health left; any other type is cast to Enemy and needs
                                    // aiState 18.
                                    for (int i = 4; i < 12; i++) {
                                        if (actor.params[i] >= 0) {
                                            if (sprites[actor.params[i]].type == 5) {
                                                if (sprites[actor.params[i]].status != 1) {
                                                    switchesSet = false;
                                                }
                                            } else if (sprites[actor.params[i]].type == 58) {
                                                if (sprites[actor.params[i]].status != 1) {
                                                    autosReady = false;
                                                }
                                                if (sprites[actor.params[i]].health <= 0) {
                                                    autoDestroyed = true;
                                                }
                                            } else if (((Enemy) sprites[actor.params[i]]).aiState != 18) {
                                                switchesSet = false;
                                            }
                                        }
                                    }
                                    if (switchesSet && (autosReady || autoDestroyed)) {
                                        sprites[actor.params[3]].onTriggered(3, actor.id, actor.id);
                                    }
                                }
                                continue;
                            }
                            // These types, like 73, 74, 86, 87 and 42, are neither targeted nor
                            // drawn.
                            if (actor.type != 49 && actor.type != 75 && actor.type != 84 && actor.type != 85
                                    && actor.type != 40) {
                                if (actor.type == 65) {
                                    // Type 65 insets each follower's bounds (left +10, right -25,
                                    // top +16), so contact counts only near the follower's core. A
                                    // follower box of x 0..40 becomes x 10..15. On the first hit
                                    // the inner loop restarts from the leader and runs every
                                    // follower to null, which also ends the outer loop; the null
                                    // check below exists for that case.
                                    Follower follower = Follower.leader;
                                    while (follower != null) {
                                        short[] bounds = follower.getBounds();
                                        bounds[0] += 10;
                                        bounds[2] -= 25;
                                        bounds[1] += 16;
                                        if (intersects(actor.getBounds(), bounds)) {
                                            if (follower != Follower.leader) {
                                                follower = Follower.leader;
                                            }
                                            for (; follower != null; follower = follower.next) {
                                                follower.spawnSpark(2);
                                                // While missionResult is not -1, each touched follower
                                                // starts a stage and the game state changes to 5.
                                                if (missionResult != -1) {
                                                    endMission(follower, -1);
                                                    setState((byte) 5, 35);
                                                }
                                                if (follower.sheetId == 28 && follower.state != 3) {
                                                    follower.setState(3);
                                                    follower.posY += 4;
                                                }
                                            }
                                        }
                                        if (follower != null) {
                                            follower = follower.next;
                                        }
                                    }
                                } else {
                                    if (actor.type == 86 || actor.type == 87) {
                                        continue;
                                    }
                                    if (actor.type == 66) {
                                        if (actor.state != 2 && actor.state != 3 && Follower.leader != null
                                                && containsPoint(actor.getBounds(), Follower.leader.posX, Follower.leader.posY)) {
                                            actor.state = 2;
                                        }
                                    } else if (actor.type == 68) {
                                        if ((actor.flags & 0x10) == 16 && actor.state != 2 && actor.state != 3
                                                && Follower.leader != null
                                                && containsPoint(actor.getBounds(), Follower.leader.posX, Follower.leader.posY)) {
                                            actor.state = 2;
                                        }
                                    } else if (actor.type == 42) {
                                        continue;
                                    }
                                }
                                // Only actors with flag 0x200 can draw the cursor. Types 58 and 2
                                // have their own target rules below, and all actors continue into
                                // the draw lists.
                                if ((actor.flags & 0x200) != 0) {
                                    // An object is selectable only in phase 0, with flag 0x400 set
                                    // and Follower.debugFlag off.
                                    boolean selectable = actor.status == 0 && (actor.flags & 0x400) == 1024
                                            && !Follower.debugFlag;
                                    if (Follower.leader != null && selectable && actor.type != 2
                                            && getTileFlags(Follower.cursor.posX, Follower.cursor.posY, true, 32) == 0) {
                                        // Live attackable enemies (type 0 or 1 with flag 8) take
                                        // the enemy branch below; every other actor is handled as
                                        // an object.
                                        if (actor.type != 0 && actor.type != 1 || (actor.flags & 8) == 0 || actor.health <= 0) {
                                            // Objects become the target only outside attack mode,
                                            // while not paused and while no target is set yet, so
                                            // the first object found in scan order wins.
                                            if (!attackMode && !paused && Follower.target == null && actor.type != 0
                                                    && actor.type != 1) {
                                                short[] bounds = actor.getBounds();
                                                if (actor.type == 17 || actor.type == 7
                                                        || actor.type == 58 && (actor.state == 10 || actor.state == 11)
                                                        || actor.type == 20 || actor.type == 19 || actor.type == 61
                                                        || actor.type == 5) {
                                                    // Type 7 gets a wider hover box. In states 2, 3, 7,
                                                    // 8 and 9 the box instead reaches 25 px higher and
                                                    // is shifted right (-7/+13).
                                                    if (actor.type == 7) {
                                                        if (actor.state != 2 && actor.state != 3 && actor.state != 7
                                                                && actor.state != 8 && actor.state != 9) {
                                                            bounds[0] -= 10;
                                                            bounds[1] -= 5;
                                                            bounds[2] += 10;
                                                            bounds[3] += 5;
                                                        } else {
                                                            bounds[0] -= 7;
                                                            bounds[1] -= 25;
                                                            bounds[2] += 13;
                                                            bounds[3] += 0;
                                                        }
                                                    }
                                                    // This is the centre of the possibly widened bounds,
                                                    // shifted 5 px down. For example, bounds x 100..140,
                                                    // y 50..70 give (120, 65).
                                                    int centerX = (bounds[2] - bounds[0]) / 2 + bounds[0];
                                                    int centerY = (bounds[3] - bounds[1]) / 2 + bounds[1] + 5;
                                                    // Pull the cursor toward the centre of the object it hovers.
                                                    if (!paused && containsPoint(bounds, Follower.cursor.posX, Follower.cursor.posY)
                                                            && (frameCounter % 3 == 0
                                                                    || Follower.cursorVelX == 0 && Follower.cursorVelY == 0)) {
                                                        byte direction = computeDirection(8, centerX - Follower.cursor.posX,
                                                                centerY - Follower.cursor.posY);
                                                        // These tolerances (±2 on x, ±3 on y) stop the
                                                        // 3-step pull once it is near the centre.
                                                        if (Follower.cursor.posX < centerX - 2 || Follower.cursor.posX > centerX + 2) {
                                                            Follower.cursor.posX += 3 * Actor.dirX[direction];
                                                        }
                                                        if (Follower.cursor.posY < centerY - 3 || Follower.cursor.posY > centerY + 3) {
                                                            Follower.cursor.posY += 3 * Actor.dirY[direction];
                                                        }
                                                    }
                                                }
                                                // The target test uses the unwidened bounds, so the
                                                // pull can start before the object becomes the
                                                // target.
                                                if (containsPoint(actor.getBounds(), Follower.cursor.posX, Follower.cursor.posY)) {
                                                    Follower.target = actor;
                                                }
                                            } else if (attackMode && Follower.target == null && Follower.inputMode == 2
                                                    && actor.type == 46 && (actor.flags & 8) != 0) {
                                                short[] bounds = actor.getBounds();
                                                if (actor.type == 46 && actor.state != 23) {
                                                    bounds[0] -= 20;
                                                    bounds[1] -= 20;
                                                    bounds[2] += 20;
                                                    bounds[3] += 20;
                                                    if (containsPoint(bounds, Follower.cursor.posX, Follower.cursor.posY)) {
                                                        Follower.target = actor;
                                                    }
                                                }
                                            }
                                        } else {
                                            Enemy enemy = (Enemy) actor;
                                            short[] bounds = actor.getBounds();
                                            if (containsPoint(bounds, Follower.cursor.posX, Follower.cursor.posY)
                                                    && Follower.target == null) {
                                                Follower.target = actor;
                                            }
                                            bounds[0] -= 5;
                                            bounds[2] += 5;
                                            // The timer restarts when another actor holds the
                                            // target, when paused, or when the cursor leaves the 5
                                            // px-wider box. The fast approach then replays on the
                                            // next entry.
                                            if (Follower.target != null && Follower.target != actor || paused
                                                    || !containsPoint(bounds, Follower.cursor.posX, Follower.cursor.posY)) {
                                                actor.stateTimer = 0;
                                            } else {
                                                // The aim point is the horizontal centre plus 5 and
                                                // 2 px below the top.
                                                int centerX = bounds[0] + (bounds[2] - bounds[0]) / 2 + 5;
                                                int centerY = bounds[1] + 2;
                                                int stepX = 0;
                                                int stepY = 0;
                                                if (Follower.cursor.mode != 1) {
                                                    byte direction;
                                                    // The aim point is 29 px above the enemy's position
                                                    // when the cursor is more than 26 px above it;
                                                    // otherwise it is 8 px above.
                                                    if (Follower.cursor.posY < enemy.posY - 26) {
                                                        direction = computeDirection(8, enemy.posX - Follower.cursor.posX,
                                                                enemy.posY - 29 - Follower.cursor.posY);
                                                    } else {
                                                        direction = computeDirection(8, enemy.posX - Follower.cursor.posX,
                                                                enemy.posY - 8 - Follower.cursor.posY);
                                                    }
                                                    stepX = Actor.dirX[direction];
                                                    stepY = Actor.dirY[direction];
                                                }
                                                // The cursor moves faster during the first frames on an enemy.
                                                int stepInterval = 2;
                                                // With stateTimer 0-3 the cursor takes double steps
                                                // every frame. With 4-7 it takes single steps every
                                                // frame. From 8 on it steps every second frame.
                                                if (actor.stateTimer < 4) {
                                                    stepInterval = 1;
                                                    stepX <<= 1;
                                                    stepY <<= 1;
                                                } else if (actor.stateTimer < 8) {
                                                    stepInterval = 1;
                                                }
                                                if (actor.stateTimer < 12) {
                                                    actor.stateTimer++;
                                                }
                                                // Taking flag 65 snaps the cursor to the enemy's aim
                                                // point, but only if this enemy is already the
                                                // target. The timer then jumps to at least 13 and
                                                // keeps counting past the usual cap of 12.
                                                if (Follower.inputMode != 1 && takeFlag(65, false)) {
                                                    if (Follower.target == actor) {
                                                        if (actor.stateTimer < 13) {
                                                            actor.stateTimer = 13;
                                                        } else {
                                                            actor.stateTimer++;
                                                        }
                                                        Follower.cursor.posX = (short) centerX;
                                                        Follower.cursor.posY = (short) centerY;
                                                    }
                                                } else if (frameCounter % stepInterval == 0) {
                                                    Follower.cursor.posX += stepX;
                                                    Follower.cursor.posY += stepY;
                                                }
                                                // This is set while the cursor rests on an enemy.
                                                Follower.slowDown = true;
                                            }
                                            // This is called for every live attackable enemy that
                                            // reaches this branch, whether or not the cursor is on
                                            // it.
                                            enemy.updateCursorTarget();
                                        }
                                    } else if (actor.type == 58 && actor.status == 1 && (actor.flags & 0x400) == 1024) {
                                        if (containsPoint(actor.getBounds(), Follower.cursor.posX, Follower.cursor.posY)) {
                                            Follower.target = actor;
                                        }
                                    } else if (actor.type == 2 && actor.health > 0 && (actor.flags & 0x400) != 0
                                            && (actor.flags & 8) == 0
                                            && getTileFlags(Follower.cursor.posX, Follower.cursor.posY, true, 32) == 0
                                            && containsPoint(actor.getBounds(), Follower.cursor.posX, Follower.cursor.posY)) {
                                        Follower.target = actor;
                                    }
                                }
                                    // deferredList and activeActors must be large enough for every
                                    // actor in view.
                                    if ((actor.flags & 4) == 0) {
                                        deferredList[drawCount] = actor;
                                        drawCount++;
                                        continue;
                                    }
                                    activeActors[activeCount] = actor;
                                    // Flag 0x40 wins over 0x80, and 0x80 wins over 0x1000000. Top
                                    // entries are prepended, so the last one scanned comes first
                                    // and topTail stays at the first one inserted. Back and
                                    // overlay entries are appended in scan order.
                                    if ((actor.flags & 0x40) != 0) {
                                        if (topTail < 0) {
                                            drawNext[activeCount] = -1;
                                            topHead = activeCount;
                                            topTail = activeCount;
                                        } else {
                                            drawNext[activeCount] = topHead;
                                            topHead = activeCount;
                                        }
                                    } else if ((actor.flags & 0x80) != 0) {
                                        if (backTail < 0) {
                                            drawNext[activeCount] = -1;
                                            backHead = activeCount;
                                            backTail = activeCount;
                                        } else {
                                            drawNext[activeCount] = -1;
                                            drawNext[backTail] = activeCount;
                                            backTail = activeCount;
                                        }
                                    } else if ((actor.flags & 0x1000000) != 0) {
                                        if (overlayTail < 0) {
                                            drawNext[activeCount] = -1;
                                            overlayHead = activeCount;
                                            overlayTail = activeCount;
                                        } else {
                                            drawNext[activeCount] = -1;
                                            drawNext[overlayTail] = activeCount;
                                            overlayTail = activeCount;
                                        }
                                    } else if (sortedHead < 0) {
                                        drawNext[activeCount] = -1;
                                        sortedHead = activeCount;
                                        sortedTail = activeCount;
                                    } else {
                                        // Insert into the list kept sorted by y position.
                                        short previous = -1;
                                        // Types 2 and 7 sort 2 px higher than their y. They are
                                        // compared against the other actors' raw posY, so a
                                        // follower at y 100 goes before an actor at y 101. With
                                        // equal keys the loop moves past existing entries, so a
                                        // new actor goes after them.
                                        int sortY = actor.posY;
                                        if (actor.type == 2 || actor.type == 7) {
                                            sortY -= 2;
                                        }
                                        short current;
                                        for (current = sortedHead; current >= 0 && sortY >= activeActors[current].posY;
                                                current = drawNext[current]) {
                                            previous = current;
                                        }
                                        drawNext[activeCount] = current;
                                        if (previous < 0) {
                                            sortedHead = activeCount;
                                        } else {
                                            drawNext[previous] = activeCount;
                                        }
                                        if (current < 0) {
                                            sortedTail = activeCount;
                                        }
                                    }
                                    activeCount++;
                            }
                        }
                    }
                }
            }
        }
        // Chain the lists in draw order: top, overlay, sorted, back.
        drawHead = -1;
        short linkTail = -1;
        if (topHead != -1) {
            drawHead = topHead;
            linkTail = topTail;
            // Each tail is first pointed at the next list's head even when that list is empty
            // (-1). The later branches overwrite the link when a list is missing, so the chain
            // stays top, overlay, sorted, back. It always ends in -1, because every back and
            // overlay entry is appended with a -1 link.
            drawNext[linkTail] = overlayHead;
        }
        if (overlayHead != -1) {
            if (drawHead == -1) {
                drawHead = overlayHead;
            }
            linkTail = overlayTail;
            drawNext[linkTail] = sortedHead;
        } else if (drawHead != -1) {
            // Overlay is empty here, so linkTail is still the top tail and top links straight to
            // the sorted list.
            drawNext[linkTail] = sortedHead;
        }
        if (sortedHead != -1) {
            if (drawHead == -1) {
                drawHead = sortedHead;
            }
            drawNext[sortedTail] = backHead;
        } else if (drawHead != -1) {
            // The sorted list is empty, so whichever list ended last (top or overlay) links
            // straight to back. If every list is empty, drawHead stays -1 and nothing is linked.
            drawNext[linkTail] = backHead;
        }
        if (backHead != -1 && drawHead == -1) {
            drawHead = backHead;
        }
        // This runs after the scan, so a cursor on a tile with flag 32 clears any target picked
        // this frame.
        Follower.cursor.flags &= ~0x400000;
        if (getTileFlags(Follower.cursor.posX, Follower.cursor.posY, true, 32) != 0) {
            Follower.cursor.mode = 1;
            Follower.cursor.flags |= 0x400000;
            Follower.cursor.setAnimationForDirection(1, 0);
            Follower.target = null;
        }
    }
    public static final void attackNearby(Actor source) {
        // Flag 0x80 puts the source in the back draw list in updateEntities.
        source.flags |= 0x80;
        int damage;
        int radius;
        // With params[1] 1 the blast deals 1024 within 200. Any other value deals 2303 within 50.
        // Only actors in the ±150 scan box below are visited either way.
        if (source.params[1] == 1) {
            damage = 1024;
            radius = 50 * 4;
        } else {
            damage = 2303;
            radius = 50;
        }
        int range = 50 * 3;
        tempRect[0] = (short) (source.posX - range);
        tempRect[2] = (short) (source.posX + range);
        tempRect[1] = (short) (source.posY - range);
        tempRect[3] = (short) (source.posY + range);
        int row;
        if ((row = tempRect[1] / Viewport.gridCellHeight) < 0) {
            row = 0;
        }
        int firstColumn;
        if ((firstColumn = tempRect[0] / Viewport.gridCellWidth) < 0) {
            firstColumn = 0;
        }
        for (; row < rowPixelY.length && rowPixelY[row] <= tempRect[3]; row++) {
            for (int column = firstColumn; column < columnPixelX.length && columnPixelX[column] <= tempRect[2]; column++) {
                Actor node = actorGrid[row][column];
                while (node != null) {
                    Actor target = node;
                    node = node.nextNode;
                    if ((target.flags & 8) != 0 && target.health > 0) {
                        int dx = target.posX - source.posX;
                        int dy = target.posY - source.posY;
                        // Types 2 and 0 are measured 8 px higher than their position.
                        if (target.type == 2 || target.type == 0) {
                            dy -= 8;
                        }
                        int distance;
                        // Damage applies only when traceLine returns false for the straight path.
                        if ((distance = approxDistance(dx, dy)) < radius
                                && !traceLine(source.posX, source.posY, target.posX, target.posY, 6, 11 * 5, traceHitPoint)) {
                            // Type 14 is not damaged by the 2303 blast; its params[5] is set to -1
                            // instead.
                            if (target.type == 14 && damage != 1024) {
                                target.params[5] = -1;
                            } else {
                                // Knock-back (32 in the blast's direction) applies only in mode 0
                                // and never to followers (type 2).
                                if (source.params[1] == 0) {
                                    boolean pushBack = true;
                                    if (target.type == 2 && ((Follower) target).inCover) {
                                        pushBack = false;
                                    }
                                    if (pushBack && target.type != 2) {
                                        target.knockback(computeDirection(8, dx, dy), 32);
                                    }
                                }
                                target.onHit(source, damage);
                            }
                        }
                        // This is checked after onHit, so only type 0 and 1 actors still alive
                        // within 150 with a clear path get message 9, including ones outside the
                        // damage radius.
                        if (distance < 50 * 3 && target.health > 0 && (target.type == 0 || target.type == 1)
                                && (target.flags & 8) == 8
                                && !traceLine(source.posX, source.posY, target.posX, target.posY, 6, 11 * 5, traceHitPoint)) {
                            target.onTriggered(9, target.id, target.id);
                        }
                    }
                }
            }
        }
    }
    public static final void sweepAttack(Actor source, int damage) {
        // Type 61 does not set the back-list flag.
        if (source.type != 61) {
            source.flags |= 0x80;
        }
        int range = 50 * 3;
        tempRect[0] = (short) (source.posX - range);
        tempRect[2] = (short) (source.posX + range);
        tempRect[1] = (short) (source.posY - range);
        tempRect[3] = (short) (source.posY + range);
        int row;
        if ((row = tempRect[1] / Viewport.gridCellHeight) < 0) {
            row = 0;
        }
        int firstColumn;
        if ((firstColumn = tempRect[0] / Viewport.gridCellWidth) < 0) {
            firstColumn = 0;
        }
        for (; row < rowPixelY.length && rowPixelY[row] <= tempRect[3]; row++) {
            for (int column = firstColumn; column < columnPixelX.length && columnPixelX[column] <= tempRect[2]; column++) {
                Actor node = actorGrid[row][column];
                while (node != null) {
                    Actor target = node;
                    node = node.nextNode;
                    // Only types 0, 1 and 2 that carry flag 8 can be hit.
                    if (target.type != 2 && target.type != 0 && target.type != 1 || (target.flags & 8) == 0) {
                        continue;
                    }
                    // Extend the source's bounds forward in the direction it faces.
                    source.getBounds();
                    // Flag bit 1 clear extends the right edge by 100; set extends the left edge.
                    // The bottom always grows by 10.
                    if ((source.flags & 1) == 0) {
                        Actor.lastBounds[2] += 100;
                    } else {
                        Actor.lastBounds[0] -= 100;
                    }
                    Actor.lastBounds[3] += 10;
                    // The target is hit when its position lies in the extended box.
                    if (containsPoint(Actor.lastBounds, target.posX, target.posY)) {
                        target.onHit(source, damage);
                    }
                }
            }
        }
    }
    public final void hideNotify() {
        if (screenState == 24) {
            interrupted = true;
            System.out.println(new StringBuffer().append("LOADING MISSION DONT CALL FFS : ").append(interrupted).toString());
        }
        System.out.println(new StringBuffer().append("HIDE NOTIFY + current state = ").append(screenState).toString());
        System.out.println(new StringBuffer().append("HIDE NOTIFY + current midi = ").append(currentSound).toString());
        stopSound(currentSound);
        System.out.println(new StringBuffer().append("HIDE NOTIFY + current midi = ").append(currentSound).toString());
        Thread.yield();
        hidden = true;
        // Input is held off for the first 3 ticks after the return.
        resetTimer = 3;
        keyFlags = 0;
        if (screenState == 0) {
            pendingMidi = -1;
            openPauseMenu();
            return;
        }
        if (screenState == 30) {
            selectedRow = 0;
            return;
        }
        if (currentSound >= 0) {
            // Remembers the playing track so it can be resumed after the canvas is shown again.
            pendingMidi = currentSound;
            stopSound(10);
        }
    }
    public final void showNotify() {
        // Only these three states request a music restart on return.
        if (screenState == 17 || screenState == 2 || screenState == 25) {
            midiRestart = true;
        }
        System.out.println("SHOW NOTIFY");
        Thread.yield();
        musicPending = true;
        if (screenState != 26) {
            animFrame = -1;
        } else if (screenState == 30) {
            selectedRow = 0;
        }
        hidden = false;
        previewMode = false;
        keyFlags = 0;
        if (screenState == 17 || screenState == 2 || screenState == 25) {
            stopMidi();
        }
    }
    public final void start() {
        System.gc();
        Display.getDisplay(GloftRSVE.instance).setCurrent(this);
        new Thread(this).start();
    }
    public static final void exitGame() {
        saveRecords();
        GloftRSVE.instance.destroyApp(true);
    }
    public final void run() {
        try {
            while (running) {
                if (hidden) Thread.yield(); else {
                    updateFrame();
                    repaint();
                    serviceRepaints();
                    long _elapsed;
                    // Paces frames to about 73 ms. For example, a 20 ms frame sleeps 53 ms. A
                    // negative elapsed time, from the clock moving back, skips the sleep.
                    if ((_elapsed = System.currentTimeMillis() - lastFrameTime) < 73L && _elapsed >= 0L) Thread.sleep(73L - _elapsed);
                    lastFrameTime = System.currentTimeMillis();
                }
            }
            // Runs once the loop ends; any exception ends the thread without saving.
            exitGame();
        } catch (Exception e) {}
    }
    // Breadth-first pass from the next queued region, filling its cost and first-edge tables
    private static void buildRoutes() {
        // Handles one source region per call, spreading the route tables over several frames.
        if (pathIndex < pathCount) {
            byte node = nodeOrder[pathIndex];
            for (byte k = 0; k < regionBounds.length; k++) {
                nodeReached[k] = false;
                nextHop[node][k] = -1;
                // 127 is the largest byte value and means unreachable. findNextStep treats a cost
                // of 127 as no route.
                if (node == k) pathCost[node][k] = 0; else pathCost[node][k] = 127;
            }
            absDeltaX = 0;
            absDeltaY = 0;
            nodeReached[node] = true;
            inQueue[node] = true;
            for (byte k = 0; k < neighborCounts[node]; k++) {
                byte edge = neighbors[node][k];
                byte nb = edgeFrom[edge] != node ? edgeFrom[edge] : edgeTo[edge];
                bfsOrder[absDeltaY++] = nb;
                nodeReached[nb] = true;
                pathCost[node][nb] = 1;
                nextHop[node][nb] = edge;
                // Each region is queued for its own pass only once, guarded by inQueue.
                if (!inQueue[nb]) {
                    nodeOrder[pathCount++] = nb;
                    inQueue[nb] = true;
                }
            }
            while (absDeltaX < absDeltaY) {
                byte curNode = bfsOrder[absDeltaX++];
                for (byte j = 0; j < neighborCounts[curNode]; j++) {
                    byte edge = neighbors[curNode][j];
                    byte nb = edgeFrom[edge] != curNode ? edgeFrom[edge] : edgeTo[edge];
                    if (!nodeReached[nb]) {
                        bfsOrder[absDeltaY++] = nb;
                        nodeReached[nb] = true;
                        // Cost is the hop count, which stays in byte range only while routes are
                        // under 127 hops.
                        pathCost[node][nb] = (byte) (pathCost[node][curNode] + 1);
                        // Every region reached inherits the first edge its parent was reached by,
                        // so nextHop always names an edge leaving the source.
                        nextHop[node][nb] = nextHop[node][curNode];
                    }
                }
            }
            pathIndex++;
        }
    }
    public static final int findNextStep(Actor actor, int x, int y, byte[] targetRegions) {
        byte targetRegionA;
        byte targetRegionB;
        if (targetRegions == null) {
            targetRegionA = -1;
            targetRegionB = -1;
        } else {
            targetRegionA = targetRegions[0];
            targetRegionB = targetRegions[1];
        }
        if (getTileFlags(x, y, true, 23) > 4) return -1;
        short bestCost = 127;
        short nextEdge = -1;
        byte fromRegion = -1;
        byte toRegion = -1;
        // An actor may lie in two regions, firstRegion and secondRegion; each non-negative one is
        // tried and the lowest cost wins.
        byte[] startRegions = { actor.firstRegion, actor.secondRegion };
        for (int k = 0; k < startRegions.length; k++) if (startRegions[k] >= 0) {
            short cost;
            if (targetRegionA >= 0 && (cost = pathCost[startRegions[k]][targetRegionA]) < bestCost) {
                bestCost = cost;
                nextEdge = nextHop[startRegions[k]][targetRegionA];
                fromRegion = startRegions[k];
                toRegion = targetRegionA;
            }
            if (targetRegionB >= 0 && (cost = pathCost[startRegions[k]][targetRegionB]) < bestCost) {
                bestCost = cost;
                nextEdge = nextHop[startRegions[k]][targetRegionB];
                fromRegion = startRegions[k];
                toRegion = targetRegionB;
            }
        }
        if (bestCost == 127) return -1;
        short fromX = actor.posX;
        short fromY = actor.posY;
        // When the target lies in another region, the actor steers toward the crossing of the
        // first edge instead of the final point.
        if (bestCost > 0) {
            x = crossingX[nextEdge];
            y = crossingY[nextEdge];
        }
        deltaX = x - fromX;
        deltaY = y - fromY;
        bestDirection = computeDirection(8, deltaX, deltaY);
        // Converts pixels to tiles. With tileShift 4, x = 100 gives tile 6.
        targetTileX = (short) (x >> tileShift);
        targetTileY = (short) (y >> tileShift);
        if (targetTileX < clipMinX) return -1;
        if (targetTileX >= mapRight) return -1;
        if (targetTileY < clipMinY) return -1;
        if (targetTileY >= mapBottom) return -1;
        actorTileX = (short) (fromX >> tileShift);
        actorTileY = (short) (fromY >> tileShift);
        // Already in the target tile, so no obstacle checks are needed.
        if (targetTileX == actorTileX && targetTileY == actorTileY) return bestDirection;
        boolean blocked = false;
        short checkX = targetTileX;
        short checkY = targetTileY;
        short edge = nextEdge;
        byte region = fromRegion;
        // Walk the precomputed route and stop at the first blocked crossing
        while (bestCost > 0) {
            // Values above 4 count as blocked. When the stored route meets a blocked crossing,
            // blocked becomes true and the fallback search below runs.
            if (getTileFlags(checkX, checkY, false, 23) > 4) {
                blocked = true;
                break;
            }
            // An edge joins edgeFrom and edgeTo, so this steps to the end that is not the current
            // region.
            if (edgeFrom[edge] == region) region = edgeTo[edge]; else region = edgeFrom[edge];
            if (region == toRegion) break;
            edge = nextHop[region][toRegion];
            checkX = (short) (crossingX[edge] >> tileShift);
            checkY = (short) (crossingY[edge] >> tileShift);
        }
        if (blocked) {
            // Search over passable crossings, four slots per entry of the previous depth
            byte parentRegion = fromRegion;
            int parentCol = 0;
            int depth = 0;
            do {
                // Each entry at column c of the previous depth owns four slots here, 4c to 4c+3,
                // so at most four passable crossings per region are recorded. For example, c = 2
                // uses slots 8 to 11.
                int childSlot = parentCol << 2;
                boolean found = false;
                int l;
                for (l = 0; l < neighborCounts[parentRegion]; l++) {
                    byte crossing = neighbors[parentRegion][l];
                    targetTileX = (short) (crossingX[crossing] >> tileShift);
                    targetTileY = (short) (crossingY[crossing] >> tileShift);
                    if (getTileFlags(targetTileX, targetTileY, false, 23) <= 4) {
                        byte exit = edgeFrom[crossing] == parentRegion ? edgeTo[crossing] : edgeFrom[crossing];
                        // Column childSlot / 16 at depth - 2 is the grandparent entry, because
                        // each depth multiplies columns by 4. A crossing leading straight back to
                        // it is stored as -1 so the search does not bounce.
                        if (depth > 1 && searchTable[depth - 2][childSlot / 16] == exit) exit = -1;
                        searchTable[depth][childSlot] = exit;
                        if (searchTable[depth][childSlot] == toRegion) {
                            found = true;
                            break;
                        }
                        childSlot++;
                    }
                }
                if (found) {
                    // Dividing by 4 once per depth walks back to the depth-0 ancestor. The region
                    // stored there picks the first edge to take out of fromRegion.
                    for (; depth > 0; depth--) childSlot /= 4;
                    byte firstEdge = nextHop[fromRegion][searchTable[depth][childSlot]];
                    short edgeX = crossingX[firstEdge];
                    short edgeY = crossingY[firstEdge];
                    deltaX = edgeX - fromX;
                    deltaY = edgeY - fromY;
                    bestDirection = computeDirection(8, deltaX, deltaY);
                    break;
                }
                // Unused child slots are set to -1 so the next depth skips them as dead entries.
                for (; l < 4; l++) searchTable[depth][(parentCol << 2) + l] = -1;
                while (depth > 0) {
                    parentCol++;
                    // Moves to the next parent that holds an entry. Empty parents have their four
                    // child slots cleared on the way.
                    if (parentCol >= searchTable[depth - 1].length || searchTable[depth - 1][parentCol] != -1) break;
                    for (int n = 0; n < 4; n++) searchTable[depth][(parentCol << 2) + n] = -1;
                }
                // -2 marks the end of a depth level. Reaching it, or running past the parent row,
                // makes the search go one level deeper.
                if (depth == 0 || parentCol >= searchTable[depth - 1].length || searchTable[depth - 1][parentCol] == -2) {
                    if (childSlot < searchTable[depth].length) searchTable[depth][childSlot] = -2;
                    // The search is limited to five depths. If no passable route is found by then,
                    // no step is returned.
                    if (++depth >= 5) {
                        return -1;
                    }
                    parentCol = 0;
                    while (searchTable[depth - 1][parentCol] == -1) {
                        parentCol++;
                        for (int o = 0; o < 4; o++) searchTable[depth][(parentCol << 2) + o] = -1;
                    }
                }
            } while ((parentRegion = searchTable[depth - 1][parentCol]) >= 0);
        }
        // While an animation is running and fewer than 5 ticks have passed, the current direction
        // is kept. Flag 0x2000000 skips this once, and the mask clears only that bit.
        if (actor.type == 2 ? !((Follower) actor).sprite.animDone : !actor.animDone) {
            if ((actor.flags & 0x2000000) == 0) {
                if (actor.type == 2) {
                    if (((Follower) actor).sprite.frameTick < 5) return ((Follower) actor).sprite.direction;
                } else if ((actor.type == 0 || actor.type == 1) && actor.frameTick < 5) return actor.direction;
            } else actor.flags &= 0xFDFFFFFF;
        }
        boolean fromCorner = actorTileX != targetTileX && actorTileY != targetTileY && (bestDirection & 1) == 0;
        byte[] checkDirs;
        if (isAhead(bestDirection + 2 & 7, deltaX, deltaY)) checkDirs = fromCorner ? rightTurnOrderFromCorner : rightTurnOrder; else checkDirs = fromCorner ? leftTurnOrderFromCorner : leftTurnOrder;
        int blockedFlags;
        // Followers (type 2) test mask 55 and the others test mask 31, so different flag bits
        // block them.
        if (actor.type == 2) blockedFlags = 55; else blockedFlags = 31;
        boolean failedWall = false;
        int len = checkDirs.length;
        boolean needRedraw = false;
        short redrawX = -1;
        short redrawY = -1;
        for (int k = 0; k < len; k++) {
            // After three tried directions, if a tile carrying bit 8 was met, that tile gets bit
            // 128 and the actor gets no step this frame.
            if (k > 2 && needRedraw) {
                int idx = (redrawY - layerOriginY[currentArea]) * layerWidths[currentArea] + redrawX - layerOriginX[currentArea];
                tileFlags[currentArea][idx] |= 128;
                return -1;
            }
            // Wraps the direction into 0..7. For example, 7 + 2 gives 1.
            int dir = bestDirection + checkDirs[k] & 7;
            targetTileX = (short) (actorTileX + Actor.dirX[dir]);
            targetTileY = (short) (actorTileY + Actor.dirY[dir]);
            if (k == 0) {
                byte flags = getTileFlags(targetTileX, targetTileY, false, blockedFlags);
                failedWall = flags > 4;
                if ((actor.type == 0 || actor.type == 1) && 0 != (flags & 8)) {
                    needRedraw = true;
                    redrawX = targetTileX;
                    redrawY = targetTileY;
                }
            }
            // The direction equal to actor.oppositeDirection is never chosen; -1 means no direction is
            // excluded.
            if (actor.oppositeDirection == -1 || actor.oppositeDirection != dir) {
                if (k == 0) {
                    if ((bestDirection & 1) == 0 && !failedWall) return bestDirection;
                } else {
                    byte flags = getTileFlags(targetTileX, targetTileY, false, blockedFlags);
                    if (flags <= 4) {
                        if (k >= 3) return dir; else if (!failedWall) {
                            if (bestDirection == actor.oppositeDirection) return dir;
                            return bestDirection;
                        } else {
                            // Reads index k + 1 or k + 2 of checkDirs, so every offset table must
                            // be long enough for the largest k reaching here.
                            short midTileX = (short) (actorTileX + Actor.dirX[bestDirection + checkDirs[k + (fromCorner ? 1 : 2)] & 7]);
                            short midTileY = (short) (actorTileY + Actor.dirY[bestDirection + checkDirs[k + (fromCorner ? 1 : 2)] & 7]);
                            if ((dir & 1) == 0 || getTileFlags(midTileX, midTileY, false, blockedFlags) <= 4) return dir;
                        }
                    } else {
                        if ((actor.type == 0 || actor.type == 1) && 0 != (flags & 8)) {
                            needRedraw = true;
                            redrawX = targetTileX;
                            redrawY = targetTileY;
                        }
                    }
                }
            }
        }
        return -1;
    }
    public static final void fillRectFromBounds(short[] rect, int value, boolean erase) {
        // Shrinks the box by 4 pixels on every side so tiles the edges barely touch are not
        // marked.
        fillRect(rect[0] + 4, rect[1] + 4, rect[2] - 4, rect[3] - 4, value, erase);
    }
    public static final void fillRect(int x1, int y1, int x2, int y2, int value, boolean erase) {
        y1 >>= tileShift;
        y2 >>= tileShift;
        x1 >>= tileShift;
        x2 >>= tileShift;
        int rowStart = (y1 - layerOriginY[currentArea]) * layerWidths[currentArea] + (x1 - layerOriginX[currentArea]);
        int firstCol = x1;
        // Erasing inverts value so the AND clears only its bits. For example, value 8 clears bit 3
        // and keeps the rest.
        if (erase) value ^= 0xffffffff;
        for (; y1 <= y2; y1++) {
            int tileIndex = rowStart;
            for (int tx = firstCol; tx <= x2; tx++, tileIndex++) if (tx >= clipMinX && tx < mapRight && y1 >= clipMinY && y1 < mapBottom) if (erase) tileFlags[currentArea][tileIndex] &= value; else tileFlags[currentArea][tileIndex] |= value;
            rowStart += layerWidths[currentArea];
        }
    }
    // Cells outside the map read as blocked
    public static final byte getTileFlags(int x, int y, boolean inPixels, int mask) {
        // inPixels true means x and y are pixels and must first be shifted to tiles.
        if (inPixels) {
            x >>= tileShift;
            y >>= tileShift;
        }
        if (x >= clipMinX && x < mapRight && y >= clipMinY && y < mapBottom) {
            int index = (y - layerOriginY[currentArea]) * layerWidths[currentArea] + x - layerOriginX[currentArea];
            return (byte) (tileFlags[currentArea][index] & mask);
        }
        return 7;
    }
    public static final byte[] findRegionsAt(int x, int y, byte[] knownRegions) {
        byte regionA;
        byte regionB;
        if (knownRegions == null) {
            regionA = -1;
            regionB = -1;
        } else {
            regionA = knownRegions[0];
            regionB = knownRegions[1];
        }
        // The result is a shared static buffer that every call overwrites.
        neighborResult[0] = regionA;
        neighborResult[1] = regionB;
        // With two regions known, only those still containing the point are kept, and a sole
        // survivor moves to slot 0.
        if (regionB >= 0) {
            if (!containsPoint(regionBounds[regionB], x, y)) neighborResult[1] = -1; else if (!containsPoint(regionBounds[regionA], x, y)) {
                neighborResult[0] = regionB;
                neighborResult[1] = -1;
            }
        } else if (regionA >= 0) {
            // With one region known, the first neighbour containing the point becomes the second
            // region. If the point has left regionA, it replaces regionA instead.
            for (short index = 0; index < neighborCounts[regionA]; index++) {
                byte candidate = regionA != edgeFrom[neighbors[regionA][index]] ? edgeFrom[neighbors[regionA][index]] : edgeTo[neighbors[regionA][index]];
                if (containsPoint(regionBounds[candidate], x, y)) {
                    if (containsPoint(regionBounds[regionA], x, y)) neighborResult[1] = candidate; else neighborResult[0] = candidate;
                    return neighborResult;
                }
            }
        } else {
            // With no hint, all regions are scanned and at most the first two containing the point
            // are kept.
            byte i = 0;
            int count = 0;
            for (; i < regionBounds.length; i++) if (containsPoint(regionBounds[i], x, y)) {
                neighborResult[count++] = i;
                if (count >= 2) {
                    break;
                }
            }
        }
        return neighborResult;
    }
    public static final void updateCamera() {
        if (cameraTarget != null) {
            cameraX = (short) (cameraTarget.posX - Viewport.centerX);
            cameraY = (short) (cameraTarget.posY - Viewport.centerY);
            if (!previewMode) {
                if (cameraX < 0) {
                    cameraX = 0;
                } else if (cameraX > cameraMaxX) {
                    cameraX = cameraMaxX;
                }
                if (cameraY < 0) {
                    cameraY = 0;
                } else if (cameraY > cameraMaxY) {
                    cameraY = cameraMaxY;
                }
            }
            Follower.cursor.posX = (short) Math.max(cameraX, Follower.cursor.posX);
            // This keeps the cursor inside the visible area after the camera moves.
            Follower.cursor.posX = (short) Math.min(Follower.cursor.posX, cameraX + Viewport.viewWidth);
            Follower.cursor.posY = (short) Math.max(cameraY, Follower.cursor.posY);
            Follower.cursor.posY = (short) Math.min(Follower.cursor.posY, cameraY + Viewport.viewHeight);
        } else if (waypointIndex < waypointCount) {
            // scripted camera path: skipping jumps straight to the last waypoint
            if (takeFlag(131072, true) || takeFlag(262656, true)) {
                // waypointIndex indexes the current waypoint and waypointCount is the waypoint
                // count.
                waypointIndex = waypointCount - 1;
                cameraX = (short) (waypointX[waypointIndex] - Viewport.centerX);
                cameraY = (short) (waypointY[waypointIndex] - Viewport.centerY);
                waitFrames = -1;
                redrawBackdrop = true;
            }
            // cooldowns[16] follows the current waypoint's flags unless cooldowns[5] is non-zero.
            if (cooldowns[5] == 0) {
                cooldowns[16] = waypointFlags[waypointIndex];
            }
            deltaX = waypointX[waypointIndex] - Viewport.centerX - cameraX;
            deltaY = waypointY[waypointIndex] - Viewport.centerY - cameraY;
            absDeltaX = Math.abs(deltaX);
            absDeltaY = Math.abs(deltaY);
            // Halving the remaining distance each frame eases the camera in. A distance of 1 is
            // kept whole so it always arrives.
            if (absDeltaX > 1) {
                absDeltaX >>= 1;
            }
            if (absDeltaY > 1) {
                absDeltaY >>= 1;
            }
            // cap the step at 20 pixels while keeping the direction
            if (absDeltaX >= absDeltaY) {
                if (absDeltaX > 20) {
                    absDeltaY = 20 * absDeltaY / absDeltaX;
                    absDeltaX = 20;
                }
            } else if (absDeltaY > 20) {
                absDeltaX = 20 * absDeltaX / absDeltaY;
                absDeltaY = 20;
            }
            if (deltaX < 0) {
                deltaX = -absDeltaX;
            } else {
                deltaX = absDeltaX;
            }
            if (deltaY < 0) {
                deltaY = -absDeltaY;
            } else {
                deltaY = absDeltaY;
            }
            // State 4 is held on every frame of path playback, and advanceWaypoint sets 0 after
            // the last point.
            setState((byte) 4, 0);
            cameraX += deltaX;
            cameraY += deltaY;
            if (cameraX < 0) {
                cameraX = 0;
                // Zeroing the step on a blocked axis lets a target beyond the map edge still count
                // as reached.
                deltaX = 0;
            } else if (cameraX > cameraMaxX) {
                cameraX = cameraMaxX;
                deltaX = 0;
            }
            if (cameraY < 0) {
                cameraY = 0;
                deltaY = 0;
            } else if (cameraY > cameraMaxY) {
                cameraY = cameraMaxY;
                deltaY = 0;
            }
            if (deltaX == 0 && deltaY == 0) {
                // A negative waitFrames means this arrival is not handled yet. Intermediate points
                // hold for 15 frames and the last for none. The decrement after advancing leaves
                // the counter negative again for the next point.
                if (waitFrames < 0) {
                    if (waypointIndex == waypointCount - 1) {
                        waitFrames = 0;
                    } else {
                        waitFrames = 15;
                    }
                }
                if (waitFrames >= 0) {
                    if (waitFrames == 0) {
                        // Leaving the second-to-last point snaps straight to the return point
                        // instead of panning back to it.
                        if (waypointIndex == waypointCount - 2) {
                            waypointIndex = waypointCount - 1;
                            cameraX = (short) (waypointX[waypointIndex] - Viewport.centerX);
                            cameraY = (short) (waypointY[waypointIndex] - Viewport.centerY);
                            waitFrames = -1;
                            redrawBackdrop = true;
                        }
                        advanceWaypoint();
                    }
                    waitFrames--;
                }
            }
        } else {
            // Any path has ended here, so the waypoint index and count are cleared.
            waypointIndex = 0;
            waypointCount = 0;
            if (pushSteps >= 0) {
                pushX += stepX;
                pushY += stepY;
                remainX -= stepX;
                remainY -= stepY;
                pushSteps--;
                if (pushSteps == 0) {
                    // After the planned steps, the remainder is rounded to even and applied once
                    // more. pushSteps then goes negative and panning stops.
                    stepX = remainX / 2 << 1;
                    stepY = remainY / 2 << 1;
                }
            }
            if (pushX != 0) {
                pushX += cameraX;
                if (Follower.inputMode != 2) {
                    pushX = Math.min(cameraMaxX, pushX);
                    pushX = Math.max(pushX, 0);
                } else {
                    // In Follower.inputMode 2 the camera may go a screen width plus 32 pixels past the
                    // right limit and 48 pixels past the bottom.
                    pushX = Math.min(cameraMaxX + Viewport.viewWidth + 32, pushX);
                    pushX = Math.max(pushX, 0);
                }
                cameraX = (short) pushX;
                pushX = 0;
            }
            if (pushY != 0) {
                pushY += cameraY;
                if (Follower.inputMode != 2) {
                    pushY = Math.min(cameraMaxY, pushY);
                    pushY = Math.max(pushY, 0);
                } else {
                    pushY = Math.min(cameraMaxY + 48, pushY);
                    pushY = Math.max(pushY, 0);
                }
                cameraY = (short) pushY;
                pushY = 0;
            }
        }
        // This is left, top, right, bottom. isOnScreen tests against it, so it must follow every
        // camera change.
        viewBounds[0] = cameraX;
        viewBounds[1] = cameraY;
        viewBounds[2] = (short) (cameraX + Viewport.viewWidth);
        viewBounds[3] = (short) (cameraY + Viewport.viewHeight);
    }
    public static final void advanceWaypoint() {
        if (++waypointIndex >= waypointCount) {
            setState((byte) 0, 0);
            waypointIndex = 0;
            waypointCount = 0;
        }
    }
    public static final void startPan(int targetX, int targetY, int steps) {
        // A pan starts only with no cameraTarget, a positive step count and missionResult other than
        // -1.
        if (missionResult != -1 && cameraTarget == null && steps > 0) {
            remainX = targetX - cameraX - Viewport.centerX;
            remainY = targetY - cameraY - Viewport.centerY;
            pushSteps = steps;
            // Each step is rounded toward zero to an even value. For 101 pixels over 4 steps the
            // step is 24, and the final pass adds 4, leaving 1 pixel.
            stepX = remainX / pushSteps / 2 << 1;
            stepY = remainY / pushSteps / 2 << 1;
        }
    }
    public static final void resetCounters() {
        cooldowns[3] = 0;
        cooldowns[20] = 0;
    }
    public static final void addWaypoint(int x, int y, int flags) {
        // Requests are dropped while gameState is 5 or once 7 entries exist, which is 6 targets
        // plus the return point.
        if (gameState != 5 && waypointCount < 7) {
            int slot;
            if (waypointCount == 0) {
                // the first waypoint is the current camera centre
                deltaX = x;
                deltaY = y;
                x = cameraX + Viewport.centerX;
                y = cameraY + Viewport.centerY;
                slot = 0;
            } else {
                // The last entry moves up one slot and the new point takes its place, so the start
                // centre saved on the first call always stays last and the path ends where it
                // began. Adding A then B gives [A, B, start].
                waypointX[waypointCount] = waypointX[waypointCount - 1];
                waypointY[waypointCount] = waypointY[waypointCount - 1];
                waypointFlags[waypointCount] = waypointFlags[waypointCount - 1];
                slot = waypointCount - 1;
            }
            waypointX[slot] = (short) x;
            waypointY[slot] = (short) y;
            waypointCount++;
            if (waypointCount == 1) {
                // The start entry gets flag -1, and the recursion then stores the caller's point
                // with its real flags.
                waypointFlags[slot] = -1;
                addWaypoint(deltaX, deltaY, flags);
                return;
            }
            waypointFlags[slot] = (byte) flags;
        }
    }
    public static final void addEffect(int kind, short sx, short sy, int frame) {
        int[] slots;
        if (kind == 0) {
            slots = effectSlotsA;
        } else if (kind == 3) {
            // Kind 3 effects are dropped while a menu is open.
            if (activeMenu != null) {
                return;
            }
            slots = effectSlotsB;
        } else {
            slots = effectSlotsC;
        }
        // element 0 is the live count, then x, y and packed animation/frame per slot
        for (int i = 0; i < 10; i++) {
            int base = i * 3;
            // A frame of -1 marks a free slot. With all 10 slots taken, the effect is dropped, so
            // each array needs at least 31 elements.
            if (slots[base + 3] == -1) {
                slots[base + 1] = sx;
                slots[base + 2] = sy;
                slots[base + 3] = frame;
                slots[0]++;
                return;
            }
        }
    }
    public static final boolean isOnScreen(Actor actor) {
        // Type 50 and sheet 2 are always drawn. Other actors are culled with a margin that has an
        // extra 16 pixels on the left and bottom.
        if (actor.type != 50 && actor.sheetId != 2) {
            int margin = 16;
            if (actor.type == 7) {
                margin = 120;
            } else if (actor.type == 39) {
                margin = 32;
            } else {
                if (actor.type == 57 || actor.type == 60 || actor.type == 59
                        || actor.type == 83 || actor.type == 55 || actor.type == 64) {
                    return intersects(viewBounds, actor.getBounds());
                }
                if (actor.type == 68) {
                    short[] bounds;
                    (bounds = new short[4])[0] = (short) (actor.posX - 40);
                    bounds[1] = (short) (actor.posY - 20);
                    bounds[2] = (short) (actor.posX + 40);
                    bounds[3] = (short) (actor.posY + 20);
                    return intersects(viewBounds, bounds);
                }
            }
            if (actor.posX <= cameraX - margin - 16) {
                return false;
            }
            if (actor.posX >= cameraX + Viewport.viewWidth + margin) {
                return false;
            }
            if (actor.posY <= cameraY - margin) {
                return false;
            }
            if (actor.posY >= cameraY + Viewport.viewHeight + margin + 16) {
                return false;
            }
            return true;
        }
        return true;
    }
    public static final void paintWorld(Graphics graphics) {
        // These offsets are taken before the inset branch below rewrites the Viewport fields.
        drawOffsetX = cameraX - Viewport.viewLeft;
        drawOffsetY = cameraY - Viewport.viewTop;
        if (attackMode) {
            graphics.drawImage(offscreenImage, 0, 0, 0);
            hoverSprite.posX = (short) (insetX + 48);
            hoverSprite.posY = (short) (insetY + 48);
            // The hover sprite is kept within a 240 by 320 screen.
            if (hoverSprite.posX < 0) {
                hoverSprite.posX = 0;
            }
            if (hoverSprite.posX > 240) {
                hoverSprite.posX = 240;
            }
            if (hoverSprite.posY < 0) {
                hoverSprite.posY = 0;
            }
            if (hoverSprite.posY > 320) {
                hoverSprite.posY = 320;
            }
            if (!cursorMode) {
                Viewport.viewTop = insetY;
                Viewport.viewLeft = insetX;
                Viewport.viewWidth = 96;
                Viewport.viewHeight = 96;
                Viewport.centerX = Viewport.viewWidth >> 1;
                Viewport.centerY = Viewport.viewHeight >> 1;
                // Precedence makes this (96 + tileSize) rounded down to a multiple of tileSize,
                // which holds only for power-of-two tile sizes. With 16 it gives 112, and the
                // height gives 128.
                alignedWidth = 96 + tileSize & ~(tileSize - 1);
                alignedHeight = 96 + 2 * tileSize & ~(tileSize - 1);
            }
            if (dialogTimer > 0) {
                int lx;
                if ((lx = insetX + 10) < 0) {
                    lx = 3;
                }
                if (lx > 198) {
                    lx -= 8;
                }
                int ly;
                if ((ly = insetY - 40) < 15) {
                    ly = insetY + 96 + 10;
                }
                if (dialogFlag > 0) {
                    drawWrappedText(graphics, 0, 0, lx + 5, ly - 2 - 1, 100, 64, 10, Graphics.TOP | Graphics.LEFT, 16, 0, -1);
                }
                // dialogTimer counts 1 to 16 and then goes to -1, which ends the box.
                if (dialogTimer > 15) {
                    dialogTimer = -1;
                    dialogFlag = -1;
                } else {
                    dialogTimer++;
                    if (!hudSprite.animDone) {
                        hudSprite.state = 18;
                        hudSprite.frameTick = dialogTimer - 1;
                        hudSprite.posX = Viewport.insetIconX;
                        hudSprite.posY = Viewport.insetIconY;
                        hudSprite.advanceFrame();
                    } else {
                        hudSprite.setAnimationAt(18, 0, Viewport.insetIconX, Viewport.insetIconY);
                    }
                }
            } else {
                hudSprite.animDone = false;
                hudSprite.setAnimationAt(18, 0, Viewport.insetIconX, Viewport.insetIconY);
            }
            hudSprite.drawSprite(graphics, true);
            // Outside the first frame, the inset only draws the HUD over the stored image.
            if (!firstFrame) {
                drawHud(graphics);
                return;
            }
        }
        if (attackMode && cursorMode && gameState != 5) {
            layoutView();
            // visible tile range, rounding negative coordinates down
            int x1 = cameraX / tileSize;
            // Integer division truncates toward zero, so a negative partial tile steps down one.
            // With cameraX -5 and tiles of 16, x1 is -1.
            if (cameraX < 0 && cameraX % tileSize != 0) {
                x1--;
            }
            int x2 = x1 + Viewport.viewWidth / tileSize;
            int y1 = cameraY / tileSize;
            if (cameraY < 0 && cameraY % tileSize != 0) {
                y1--;
            }
            // The extra row covers a partly visible bottom tile.
            int y2 = y1 + (Viewport.viewHeight / tileSize + 1);
            int top = Viewport.viewTop;
            hudSprite.setAnimationAt(17, 0, 120, top + Viewport.viewHeight + 13);
            hudSprite.drawSprite(graphics, true);
            graphics.setColor(9290478);
            graphics.drawLine(0, top + Viewport.viewHeight + 13, 240, top + Viewport.viewHeight + 13);
            drawTiles(graphics, x1, y1, x2, y2);
            hudSprite.setAnimationAt(17, 0, 120, top + 13);
            hudSprite.drawSprite(graphics, true);
            if (cursorMode && hudValue > -1 && gameState == 0) {
                graphics.setClip(0, Viewport.panelBottom, 240, 30);
                graphics.setColor(17, 51, 51);
                graphics.fillRect(0, Viewport.panelBottom, 240, 29);
                graphics.setColor(9290478);
                graphics.drawLine(0, Viewport.panelBottom, 240, Viewport.panelBottom);
                graphics.drawLine(0, Viewport.panelBottom + 29, 320, Viewport.panelBottom + 29);
                drawWrappedText(graphics, hudValue, 0, 0, Viewport.panelBottom, 240, 30, 13, Graphics.HCENTER | Graphics.VCENTER, 32, 0, -1);
            }
        } else if (attackMode) {
            if (screenState == 30) {
                return;
            }
            if (gameState != 2 && gameState != 3 && gameState != 5) {
                drawMap(graphics);
            }
        } else if (!attackMode) {
            drawMap(graphics);
            if (screenState == 30) {
                return;
            }
        }
        if (!previewMode) {
            graphics.setClip(Viewport.viewLeft, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
        }
        Follower.showShadow = true;
        // actors form a linked list through drawNext
        for (short slot = drawHead; slot >= 0; slot = drawNext[slot]) {
            Actor actor;
            if (isOnScreen(actor = activeActors[slot])) {
                if (attackMode && gameState != 2 && gameState != 5) {
                    actor.paint(graphics);
                } else if (!attackMode) {
                    actor.paint(graphics);
                }
            }
        }
        if (paused && currentRoom != null) {
            drawTrackLines(graphics);
        }
        drawMarkers(graphics);
        if (Follower.updatePending && Follower.leader != null && Follower.leader.groupState != 8 && Follower.leader.groupState != 9 && !attackMode) {
            if ((Follower.marker.flags & 0x200) != 0) {
                Follower.marker.drawSprite(graphics, false);
            }
            Follower.cursor.drawSprite(graphics, false);
        }
        System.currentTimeMillis();
        if (attackMode && Follower.lastTarget == Follower.leader) {
            graphics.setClip(insetX, insetY, 96, 96);
            graphics.setColor(16777215);
            graphics.fillRect(insetX, insetY, 96, 96);
            Follower.lastTarget = null;
        }
        if (!attackMode) {
            drawEnemyIndicators(graphics);
        }
        paintFrame(graphics);
        if (attackMode) {
            if (insetBarFill > -1 && !cursorMode) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(-10411548);
                graphics.fillRect(insetX, insetY + 96 + 5, 96, 5);
                graphics.setColor(-16728077);
                // insetBarFill 75 fills the 96 pixel bar, and 25 fills 32 pixels.
                graphics.fillRect(insetX, insetY + 96 + 5, 96 * insetBarFill / 75, 5);
            }
            if (cooldowns[4] <= 0 && !cursorMode) {
                drawTargetIndicators(graphics);
            }
            if (cooldowns[4] <= 0) {
                drawAlert(graphics);
            }
        }
        // cooldowns[3] and cooldowns[20] are cleared after every painted frame.
        resetCounters();
        if (footerRepaintPending) {
            cooldowns[7] = 1;
            footerRepaintPending = false;
        }
        if (paused || cooldowns[19] == 3) {
            drawHelpBar(graphics);
        }
    }
    public static final void drawEffects(int[] effects, Actor actor, int count, Graphics graphics, boolean drawFlag) {
        if (effects[0] > 0) {
            for (int i = 0; i < count; i++) {
                int base = i * 3;
                int ex = effects[base + 1];
                int ey = effects[base + 2];
                int frame;
                if ((frame = effects[base + 3]) != -1) {
                    // The high byte selects the animation and the low byte the frame. The
                    // increment below advances the low byte, which would carry into the animation
                    // byte past 255.
                    actor.setAnimationAt((frame & 0xff00) >> 8, frame & 0xff, ex, ey);
                    actor.drawSprite(graphics, drawFlag);
                    actor.advanceFrame();
                    effects[base + 3]++;
                    if (actor.animDone) {
                        effects[base + 3] = -1;
                        actor.animDone = false;
                        effects[0]--;
                        // The end of a kind 3 effect sets cooldowns[7] to 1 once paintWorld
                        // finishes the frame.
                        if (effects == effectSlotsB) {
                            footerRepaintPending = true;
                        }
                    }
                }
            }
        }
    }
    public static final void startAnimation(int frame, int end) {
        animLine = frame;
        // end counts entries from frame, and startAnimation(-1, 0) stops playback.
        animEnd = end + animLine;
        animDelayCounter = 0;
        animStep = 0;
    }
    public static final void paintAnimation(Graphics graphics) {
        int textY = Viewport.viewTop + Viewport.viewHeight - 12;
        // With an animation active the counter rises twice per call, so the step advances every
        // third call.
        animDelayCounter++;
        if (animLine >= 0) {
            int count = 0;
            short[] anim;
            // Either bit selects the alternate table, and the index keeps only its low 10 bits
            // from then on.
            if ((animLine & 0x8400) != 0) {
                anim = extraStringOffsets;
                animLine &= 0x3ff;
            } else {
                anim = messageOffsets;
            }
            if (anim != null) {
                // The entry count is the gap between this offset and the next one, or 0 with no
                // table.
                count = anim[animLine + 1] - anim[animLine];
            }
            if (++animDelayCounter % 6 == 0) {
                animStep++;
                // Past the end, the step goes to -10, giving a pause before the next line starts
                // at 0. Reaching animEnd stops the animation.
                if (animStep > count) {
                    animStep = -10;
                } else if (0 == animStep && ++animLine >= animEnd) {
                    startAnimation(-1, 0);
                }
            }
            if (animLine >= 0) {
                int lastChar = animStep;
                if (animStep < 0) {
                    lastChar = 400;
                }
                // The first call draws one pixel lower with style 3 before the main line.
                drawTextLine(graphics, animLine, 0, lastChar, 6, textY + 1, Graphics.TOP | Graphics.LEFT, 0, 3, -1);
                int labelX = drawTextLine(graphics, animLine, 0, lastChar, 5, textY, Graphics.TOP | Graphics.LEFT, 0, 0, -1);
                // blinking cursor after the text
                if (animDelayCounter % 6 < 3) {
                    graphics.setColor(16777215);
                    graphics.fillRect(labelX, textY, 10, 12);
                }
            }
        }
    }
    /**
     * Draws the overlay layers of one frame; later blocks paint over earlier ones, so their order
     * is the stacking order. Each call also advances state (blinkPhase, messageCountdowns,
     * cooldowns[2], hitCount, the effectSlotsC queue), so every extra call per frame speeds those
     * up.
     */
    public static final void paintFrame(Graphics graphics) {
        drawEffects(effectSlotsA, effectSprite, 10, graphics, false);
        if (cooldowns[13] > 0) {
            graphics.setClip(Viewport.viewLeft, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
        }
        // States 28 and 29 get only the effect layer drawn above.
        if (screenState != 28 && screenState != 29) {
            graphics.setClip(Viewport.viewLeft, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
            if (gameState == 0 && currentStage == 0) {
                paintAnimation(graphics);
            }
            graphics.setClip(Viewport.viewLeft, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);

            // Ring and cross markers at the enemy trail points.
            for (int enemyIndex = 0; enemyIndex < Enemy.trailLen; enemyIndex++) {
                short trailTime;
                if ((trailTime = Enemy.trailTimes[enemyIndex]) > 0) {
                    // The trail time doubles as the ring radius, so rings shrink as the time runs
                    // down.
                    short radius = Enemy.trailTimes[enemyIndex];
                    int left = Enemy.trailX[enemyIndex] - drawOffsetX - radius;
                    int top = Enemy.trailY[enemyIndex] - drawOffsetY - radius;
                    // Above 12 the marker is a green ring with a cross spanning its diameter; at
                    // 12 or below it turns red and the cross keeps a fixed 24-pixel span.
                    if (trailTime > 12) {
                        graphics.setColor(0xff00);
                        graphics.drawArc(left, top, radius + radius, radius + radius, 0, 360);
                        graphics.drawLine(left, top + radius, left + radius + radius, top + radius);
                        graphics.drawLine(left + radius, top, left + radius, top + radius + radius);
                    } else {
                        graphics.setColor(0xff0000);
                        graphics.drawArc(left, top, radius + radius, radius + radius, 0, 360);
                        int crossX = Enemy.trailX[enemyIndex] - drawOffsetX - 12;
                        int crossY = Enemy.trailY[enemyIndex] - drawOffsetY - 12;
                        graphics.drawLine(crossX, crossY + 12, crossX + 12 + 12, crossY + 12);
                        graphics.drawLine(crossX + 12, crossY, crossX + 12, crossY + 12 + 12);
                    }
                }
            }

            graphics.setClip(Viewport.viewLeft, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
            graphics.setColor(-5583668);
            // The phase alternates between 2 and 5 on every call, before the queued segments read
            // it, so those dashes jump between two offsets from frame to frame.
            if (blinkPhase == 2) {
                blinkPhase = 5;
            } else {
                blinkPhase = 2;
            }

            // Queued line segments: each slot holds dx, dy and a packed start point
            // (x in the upper half, y in the lower half, sign bit as a flag); drawn once, then cleared.
            if (effectSlotsC[0] > 0) {
                // Slot n uses entries 3n+1 to 3n+3, so the array needs at least 31 entries; -1 in
                // the packed word marks a free slot and entry 0 counts the used ones.
                for (int slot = 0; slot < 10; slot++) {
                    int base = slot * 3;
                    if (effectSlotsC[base + 3] != -1) {
                        int dx = effectSlotsC[base + 1];
                        int dy = effectSlotsC[base + 2];
                        int absDx = Math.abs(dx);
                        int absDy = Math.abs(dy);
                        // This is max + 3/8 of min; for dx=30, dy=40 it gives 70-15-7+3 = 51
                        // against a true 50.
                        int minAbs = Math.min(absDx, absDy);
                        int length;
                        // Approximate length of (dx, dy) without a square root.
                        if ((length = absDx + absDy - (minAbs >> 1) - (minAbs >> 2) + (minAbs >> 3)) != 0) {
                            int x0;
                            int y0;
                            int x1;
                            int y1;
                            // A flagged entry on phase 2 draws from start+(dx,dy) to
                            // start+2(dx,dy); the 0x7fff0000 mask drops the flag bit before taking
                            // x.
                            if ((effectSlotsC[base + 3] & 0x80000000) != 0 && 2 == blinkPhase) {
                                x0 = ((effectSlotsC[base + 3] & 0x7fff0000) >> 16) - drawOffsetX + dx;
                                y0 = (effectSlotsC[base + 3] & 0xffff) - drawOffsetY + dy;
                                x1 = x0 + dx;
                                y1 = y0 + dy;
                            } else {
                                // Otherwise a dash about 20 pixels long starts 20*blinkPhase
                                // pixels out along the direction; for dx=30, dy=40, length 51 and
                                // phase 2, x0 is start+23 and x1 is x0+11.
                                int scaledDx = dx * 20;
                                int scaledDy = dy * 20;
                                x1 = (x0 = ((effectSlotsC[base + 3] & 0x7fff0000) >> 16) + scaledDx * blinkPhase / length - drawOffsetX) + scaledDx / length;
                                y1 = (y0 = (effectSlotsC[base + 3] & 0xffff) + scaledDy * blinkPhase / length - drawOffsetY) + scaledDy / length;
                            }
                            graphics.drawLine(x0, y0, x1, y1);
                        }
                        // Every used slot is counted down and freed after this frame, including a
                        // zero-length one that drew nothing.
                        effectSlotsC[0]--;
                        effectSlotsC[base + 3] = -1;
                    }
                }
            }

            // && binds tighter than ||, so attackMode in state 5 shows the sprite whatever
            // cooldowns[6] is.
            if (cooldowns[6] > 0 && gameState <= 0 || attackMode && gameState == 5) {
                hudSprite.setAnimationAt(16, 0, Viewport.viewLeft + Viewport.centerX, Viewport.viewTop + Viewport.centerY);
                // In cursor mode the sprite is still placed but not painted.
                if (!cursorMode) {
                    hudSprite.drawSprite(graphics, true);
                }
                if (!attackMode) {
                    graphics.setClip(Viewport.viewLeft, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
                }
            }

            int timerX = Viewport.viewWidth - 25;
            int timerLabelX = Viewport.viewWidth - 18;

            if (cooldowns[18] > 0 && !attackMode) {
                textBuffer = "";
                appendString(88);
                textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                appendNumber(Actor.deaths);
                drawText(graphics, -2, Viewport.centerX, Viewport.viewTop + 4, Graphics.TOP | Graphics.HCENTER, 0, 2);
                hudSprite.setAnimationAt(15, 0, timerX, Viewport.viewTop + 2 + 16 + 10);
                hudSprite.drawSprite(graphics, true);
                textBuffer = new StringBuffer().append(textBuffer).append(23).toString();
                appendNumber(Actor.escapes - Actor.deaths);
                drawText(graphics, -2, timerLabelX, 24, Graphics.TOP | Graphics.HCENTER, 0, 0);
            } else {
                int size;
                if ((size = Actor.queuedList.size()) > 0 && gameState != 4 && gameState != 3 && gameState != 5 && !attackMode) {
                    // More than three queued actors collapse into a text count; up to three each
                    // get a health bar, laid out right to left 28 pixels apart.
                    if (size > 3) {
                        textBuffer = "";
                        appendString(53);
                        textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                        appendNumber(size);
                        drawText(graphics, -2, Viewport.centerX, Viewport.viewTop + 4, Graphics.TOP | Graphics.HCENTER, 0, 0);
                    } else {
                        int listX = Viewport.viewWidth - 20;
                        for (int i = 0; i < size; i++) {
                            hudSprite.setAnimationAt(15, 0, listX, Viewport.viewTop + 32);
                            hudSprite.drawSprite(graphics, true);
                            Actor actor = (Actor) Actor.queuedList.elementAt(i);
                            graphics.setClip(Viewport.viewLeft, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
                            graphics.setColor(-67426304);
                            // params[8] must be non-zero or this division throws. The bar fills
                            // from the bottom of its 24-pixel frame; health 12 of 48 gives a
                            // 6-pixel bar.
                            int barHeight = 24 * actor.health / actor.params[8];
                            graphics.fillRect(listX + 16 - 7 + 2, Viewport.viewTop + 2 + 24 - barHeight + 6 + 10, 4, barHeight);
                            graphics.setColor(-7829368);
                            graphics.drawRect(listX + 16 - 7 + 2, Viewport.viewTop + 2 + 6 + 10, 4, 24);
                            listX -= 28;
                        }
                    }
                }
            }

            // Progress bar above the follower's focus target.
            if (cooldowns[10] > 0) {
                // A lost target clears the cooldown so the bar is not tried again.
                if (Follower.focusTarget == null) {
                    cooldowns[10] = 0;
                } else {
                    if (Follower.focusTarget.type == 58) {
                        highlightOn = false;
                    } else {
                        highlightOn = true;
                    }
                    // swingMax must be non-zero; swingTimer 15 of 60 fills 7 of the 30 pixels.
                    drawBar(graphics, Follower.focusTarget.posX - drawOffsetX - 20, Follower.focusTarget.posY - drawOffsetY - 35, 30, 30 * Follower.swingTimer / Follower.swingMax, -67426304);
                }
            }

            if (cooldowns[20] > 0) {
                textBuffer = "";
                appendNumber(cooldowns[20]);
                drawText(graphics, -2, 110, Viewport.viewTop + 10, Graphics.TOP | Graphics.LEFT, 1, 0);
            }

            if (cooldowns[12] > 0) {
                commandIcon.posX = (short) (Viewport.centerX + Viewport.viewLeft);
                commandIcon.posY = (short) (Viewport.centerY + Viewport.viewTop);
                commandIcon.advanceFrame();
                commandIcon.drawSprite(graphics, true);
            }

            if (cooldowns[3] > 0) {
                fillScreen(graphics, 16711680, true);
            }

            if (cooldowns[4] > 0 && gameState != 4 && gameState != 3 && gameState != 5) {
                if (attackMode) {
                    insetBarFill = -1;
                }
                graphics.setClip(0, 120, 240, 40);
                graphics.setColor(17, 51, 51);
                graphics.fillRect(0, 121, 240, 39);
                graphics.setColor(9290478);
                graphics.drawLine(0, 120, 240, 120);
                graphics.drawLine(0, 159, 320, 159);
                textBuffer = "";
                // Id 58 shows the kills count, id 57 the pending count with its plural label, and
                // any other id is shown as its own string in a text box.
                if (messageIds[1] == 58) {
                    appendString(58);
                    textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                    if (!attackMode) {
                        appendNumber(Actor.kills);
                    }
                } else if (messageIds[1] == 57) {
                    appendNumber(Actor.pendingCount);
                    textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                    // A count of 1 uses label 57 and more than 1 uses label 52.
                    if (Actor.pendingCount > 1) {
                        appendString(52);
                    } else {
                        appendString(57);
                    }
                } else {
                    appendString(messageIds[1]);
                }
                if (messageIds[1] != 58 && messageIds[1] != 57) {
                    drawWrappedText(graphics, messageIds[1], 0, 0, 120, 240, 40, 13, Graphics.HCENTER | Graphics.VCENTER, 32, 0, -1);
                } else {
                    if (messageIds[1] == 58 && attackMode) {
                        textBuffer = "";
                        if (canRestart) {
                            appendString(58);
                            textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                            // Shows how many are still needed: params[5] minus comboCount.
                            appendNumber(missionActor.params[5] - comboCount);
                        } else {
                            appendString(59);
                        }
                    }
                    drawText(graphics, -2, 120, 94, Graphics.TOP | Graphics.HCENTER, 32, attackMode ? 2 : 1);
                    drawText(graphics, -2, 120, 134, Graphics.TOP | Graphics.HCENTER, 32, attackMode ? 2 : 1);
                }
            }

            // Timed text for messageIds[2]; adds scoreStep when its countdown runs out.
            if (messageCountdowns[2] > 0 && gameState != 1) {
                // The counter is decremented before the test, so the text shows only once it is
                // below 20. Follower.leader only hides the text, while gameState 1 halts the
                // countdown itself.
                if (--messageCountdowns[2] < 20 && Follower.leader != null) {
                    graphics.setClip(120, 30, 120, 40);
                    drawText(graphics, messageIds[2], 135, 35, Graphics.TOP | Graphics.LEFT, 1, 2);
                }
                // The outer > 0 test stops the count at zero, so scoreStep is added exactly once
                // per countdown.
                if (messageCountdowns[2] == 0) {
                    elapsedSeconds += scoreStep;
                }
            }

            // Timed banner for messageIds[0].
            if (messageCountdowns[0] > 0 && gameState != 1) {
                if (--messageCountdowns[0] < 20 && Follower.leader != null) {
                    String message = getString(messageIds[0]);
                    hudFont.stringWidth(message);
                    hudFont.getHeight();
                    graphics.setColor(16777215);
                    graphics.setColor(0);
                    // In altMode, ids 1033 to 1037 are drawn near the top right without the black
                    // bottom bar.
                    if (altMode && (messageIds[0] == 1033 || messageIds[0] == 1034 || messageIds[0] == 1035 || messageIds[0] == 1036 || messageIds[0] == 1037)) {
                        drawText(graphics, messageIds[0], 185, 27, Graphics.TOP | Graphics.LEFT, 33, 0);
                    } else {
                        graphics.fillRect(0, 278, 240, 21);
                        drawText(graphics, messageIds[0], 2, 280, Graphics.TOP | Graphics.LEFT, 0, 1);
                    }
                    // Requests the footer repaint further down; cooldowns[7] is cleared there, so
                    // it is set anew on every frame the banner is showing.
                    cooldowns[7] = 1;
                }
            }

            // White flash; its first frame draws a circle and the iconShape triangle strip.
            if (cooldowns[2] > 0) {
                graphics.setClip(0, 0, Viewport.viewWidth, Viewport.viewHeight);
                // cooldowns[2] is only incremented here and never reset, so the icon frame happens
                // once, at value 1, and every later frame fills the screen white.
                if (cooldowns[2] > 1) {
                    fillScreen(graphics, 16777215, false);
                } else {
                    graphics.setColor(16777215);
                    graphics.fillArc(34, 27, 110, 110, 0, 360);
                    int triIndex = 2;
                    // Each pass steps back two shorts, so consecutive triangles share one point,
                    // and the index advances by 4 per triangle. The length must be 4k+2 to stay in
                    // bounds; 10 shorts give triangles (p0,p1,p2) and (p2,p3,p4).
                    while (triIndex < iconShape.length) {
                        triIndex -= 2;
                        graphics.fillTriangle(iconShape[triIndex++], iconShape[triIndex++], iconShape[triIndex++], iconShape[triIndex++], iconShape[triIndex++], iconShape[triIndex++]);
                    }
                }
                cooldowns[2]++;
            }

            // Result card; slides in while actionTimer counts down to zero.
            if (cooldowns[15] == 1) {
                // Gives label 28 + currentStage.
                int labelId = 27 + currentStage + 1;
                // actionTimer of 20 or more draws nothing, 1 to 19 slides the card in, and 0 or
                // below shows it settled.
                if (actionTimer <= 0) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(2039606);
                    graphics.fillRect(0, 134, 240, 55);
                    if (altMode) {
                        textBuffer = "";
                        appendString(1028);
                        textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                        appendNumber(scopeScore);
                        drawText(graphics, -2, 120, 166, Graphics.TOP | Graphics.HCENTER, 32, 0);
                        textBuffer = "";
                        appendString(1027);
                        textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                        // Total score shown: kills + midBandHits + lowBandHits + 2 × multiHits.
                        appendNumber(kills + midBandHits + lowBandHits + (multiHits << 1));
                        drawText(graphics, -2, 120, 152, Graphics.TOP | Graphics.HCENTER, 32, 0);
                        drawText(graphics, 1029, 120, 138, Graphics.TOP | Graphics.HCENTER, 1, 0);
                    } else if (!altMode && currentStage == 10) {
                        drawText(graphics, 1031, 120, 152, Graphics.TOP | Graphics.HCENTER, 1, 0);
                    } else {
                        drawText(graphics, 27, 120, 140, Graphics.TOP | Graphics.HCENTER, 0, 0);
                        drawText(graphics, labelId, 120, 156, Graphics.TOP | Graphics.HCENTER, 0, 0);
                    }
                    graphics.fillRect(0, 0, 240, 42);
                    graphics.setColor(-9993830);
                    graphics.drawLine(0, 40, 240, 40);
                    drawText(graphics, 60, 120, 15, Graphics.TOP | Graphics.HCENTER, 0, 1);
                    if (currentStage != 10) {
                        // computeScore runs only on the frame where actionTimer is exactly 0.
                        if (actionTimer == 0) {
                            computeScore();
                        }
                        int shownHits = hitCount;
                        // Icons are capped at |actionTimer|, so with a negative timer they appear
                        // one per frame.
                        if (hitCount > Math.abs(actionTimer)) {
                            shownHits = Math.abs(actionTimer);
                        }
                        // Subtraction binds before >>, so this centres the row: 4 icons give
                        // (240-60)/2 = 90.
                        int startX = 240 - 15 * shownHits >> 1;
                        if (!altMode) {
                            for (int k = 0; k < shownHits; k++) {
                                hudSprite.setAnimationAt(43, 0, startX + k * 16, 170);
                                hudSprite.drawSprite(graphics, true);
                            }
                        }
                    }
                } else if (actionTimer < 20) {
                    graphics.setClip(0, 0, 240, 320);
                    // Stripes grow 15 pixels per step from both sides; actionTimer 10 gives 150.
                    int offset = (20 - actionTimer) * 15;
                    for (int row = 0; row < 55; row += 2) {
                        graphics.setColor(55, 52, 73);
                        graphics.drawLine(0, 134 + row, offset + row, 134 + row);
                        graphics.setColor(31, 31, 54);
                        graphics.drawLine(240 - offset - 18 + row, 134 + row + 1, 240, 134 + row + 1);
                    }
                    if (altMode) {
                        textBuffer = "";
                        appendString(1028);
                        textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                        appendNumber(scopeScore);
                        drawText(graphics, -2, 120, 134 - actionTimer * 134 / 20 + 32, Graphics.TOP | Graphics.HCENTER, 32, 0);
                        textBuffer = "";
                        appendString(1027);
                        textBuffer = new StringBuffer().append(textBuffer).append(" ").toString();
                        appendNumber(kills + midBandHits + lowBandHits + (multiHits << 1));
                        drawText(graphics, -2, 120, 152 + actionTimer * 134 / 20 + 32, Graphics.TOP | Graphics.HCENTER, 32, 0);
                    } else {
                        // The two lines converge on their rest rows; at actionTimer 10 the upper
                        // one sits at 134-67 = 67.
                        drawText(graphics, 27, 120, 134 - actionTimer * 134 / 20, Graphics.TOP | Graphics.HCENTER, 0, 0);
                        drawText(graphics, labelId, 120, 152 + actionTimer * 134 / 20, Graphics.TOP | Graphics.HCENTER, 0, 0);
                    }
                }
            } else if (cooldowns[15] >= 10 && cooldowns[15] <= 12) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(2039606);
                graphics.fillRect(0, 134, 240, 50);
                graphics.fillRect(0, 0, 240, 42);
                graphics.setColor(-9993830);
                graphics.drawLine(0, 40, 240, 40);
                drawText(graphics, 60, 120, 15, Graphics.TOP | Graphics.HCENTER, 0, 1);
                int labelId = 0;
                if (cooldowns[15] == 10) {
                    labelId = 1030;
                } else if (cooldowns[15] == 11) {
                    labelId = 1033;
                } else if (cooldowns[15] == 12) {
                    labelId = 1033;
                }
                // Java's remainder is negative for a negative timer, so the label shows on timer
                // values -5 to -9, -15 to -19 and so on, then stays on below -40.
                if (actionTimer % 10 < -4 || actionTimer < -40) {
                    drawWrappedText(graphics, labelId, 0, 1, 134, 238, 49, 16, Graphics.HCENTER | Graphics.VCENTER, 1, 2, -1);
                }
            }

            // States 3 and 4 use the full menu layout; other states only repaint the footer when
            // asked.
            if (gameState != 4 && gameState != 3) {
                if (cooldowns[7] > 0) {
                    graphics.setClip(Viewport.viewLeft, Viewport.viewTop + Viewport.viewHeight, 240, 22);
                    if (!attackMode) {
                        graphics.drawImage(backBuffer, Viewport.viewLeft, Viewport.viewTop + Viewport.viewHeight, Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(0);
                        graphics.drawLine(0, 319, 240, 319);
                    }
                    cooldowns[7] = 0;
                }
            } else {
                if (cooldowns[5] > 0) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    // Each value of hitCount above 1 adds 8 pixels to the panel below the title
                    // bar.
                    if (hitCount > 1) {
                        graphics.fillRect(17, 130, 206, 8 * (hitCount - 1));
                        graphics.setColor(-9993830);
                        int bottomY = 130 + 8 * (hitCount - 1);
                        graphics.drawLine(17, 130, 17, bottomY);
                        graphics.drawLine(222, 130, 222, bottomY);
                        graphics.drawLine(17, bottomY, 222, bottomY);
                    }
                    graphics.setColor(17, 51, 51);
                    graphics.fillRect(17, 110, 206, 21);
                    graphics.setColor(132, 206, 238);
                    graphics.drawRect(17, 110, 205, 21);
                    drawText(graphics, 38, 120, 114, Graphics.TOP | Graphics.HCENTER, 0, 1);
                }
                // Background of the top bar.
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                if (cooldowns[21] <= 0 && cooldowns[16] <= 0) {
                    graphics.fillRect(0, 0, 240, 21);
                    graphics.setColor(-9993830);
                    graphics.drawLine(0, 21, 240, 21);
                } else {
                    graphics.fillRect(0, 0, 240, 42);
                    graphics.setColor(-9993830);
                    graphics.drawLine(0, 40, 240, 40);
                }
                // -1 stays when neither cooldowns[16] nor cooldowns[21] provides a label for the
                // menu.
                int labelId = -1;
                if (cooldowns[16] > 0) {
                    labelId = cooldowns[16];
                    drawText(graphics, 60, 120, 15, Graphics.TOP | Graphics.HCENTER, 0, 1);
                } else if (cooldowns[5] > 0) {
                    drawText(graphics, 60, 120, 5, Graphics.TOP | Graphics.HCENTER, 0, 1);
                    // hitCount grows by 2 × panelDirection per frame and sizes the panel above; at 7
                    // or more it is held at 6 and the text is drawn, and falling below zero stops
                    // the change by zeroing panelDirection.
                    if (hitCount >= 7) {
                        hitCount = 6;
                        int lineCount = countLines(cooldowns[5], 0, 194, 4);
                        drawWrappedText(graphics, cooldowns[5], 0, 28, 132, 194, 54, 12, Graphics.HCENTER | (lineCount > 3 ? Graphics.TOP : Graphics.VCENTER), 0, 0, -1);
                    } else if (hitCount < 0) {
                        panelDirection = 0;
                    }
                    hitCount += panelDirection << 1;
                } else if (cooldowns[21] > 0) {
                    labelId = cooldowns[21];
                    drawText(graphics, 60, 120, 15, Graphics.TOP | Graphics.HCENTER, 0, 1);
                } else if (cutscenePath == null || cutsceneStep > 12) {
                    drawText(graphics, 60, 120, 5, Graphics.TOP | Graphics.HCENTER, 0, 1);
                }

                drawHud(8, 0, labelId);

                // Bottom strip (border + HUD footer line).
                graphics.setClip(0, 0, 240, 320);
                if (!attackMode) {
                    if (cooldowns[21] <= 0 && cooldowns[16] <= 0) {
                        if (cooldowns[5] > 0) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 299, 240, 21);
                            graphics.setColor(-9993830);
                            graphics.drawLine(0, 299, 240, 299);
                        } else {
                            graphics.drawImage(backBuffer, 0, Viewport.viewHeight + Viewport.viewTop, Graphics.TOP | Graphics.LEFT);
                            graphics.setColor(0);
                            graphics.drawLine(0, 319, 240, 319);
                        }
                    } else {
                        int barY = Viewport.viewTop + Viewport.viewHeight - 21;
                        graphics.setColor(0);
                        graphics.fillRect(0, barY, 240, 42);
                        graphics.setColor(-9993830);
                        graphics.drawLine(0, barY, 240, barY);
                        drawWrappedText(graphics, labelId, 0, 4, barY, Viewport.viewWidth - 8, 42, 10, Graphics.HCENTER | Graphics.VCENTER, 0, 1, -1);
                    }
                }

                hudSprite.setAnimationAt(7, 0, 14, 318);
                hudSprite.drawSprite(graphics, true);
            }

            // In state 5 the HUD shows only while actionTimer is not negative, and cooldowns[19]
            // hides it while paused.
            if (gameState != 4 && gameState != 3 && cooldowns[8] > 0 && (gameState != 5 || actionTimer >= 0) && (cooldowns[19] <= 0 || !paused)) {
                drawHud(graphics);
            }

            if (gameState != 4 && gameState != 3 && !paused && cooldowns[23] > 0 && alertBoxEnabled) {
                int iconId = 0;
                int iconOffset = 0;
                int iconSpan = 0;
                int iconLift = 0;
                switch (alertType) {
                    case 0:
                        iconId = 5;
                        iconOffset = 25;
                        iconSpan = 12;
                        iconLift = 15;
                        break;
                    case 7:
                        iconId = 11;
                        iconOffset = 18;
                        iconSpan = 6;
                        iconLift = 13;
                        break;
                    case 9:
                        iconId = 10;
                        iconOffset = 18;
                        iconSpan = 6;
                        iconLift = 13;
                        break;
                    default:
                        break;
                }
                int rows;
                // At most four rows of alert text are laid out.
                if ((rows = countLines(alertId, 0, Viewport.viewWidth - iconOffset - 2, 4)) > 4) {
                    rows = 4;
                }
                // The alert box is drawn only when the cursor is below it, so it never covers the
                // cursor.
                if (Follower.cursor.posY > viewBounds[1] + 13 * rows + 10) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(3364198);
                    // One row uses a fixed 25-pixel box; more rows take 16 × rows + 3, so 3 rows
                    // give 51 pixels.
                    if (rows <= 1) {
                        graphics.fillRect(Viewport.viewLeft, 0, Viewport.viewWidth, 25);
                        graphics.setColor(13496568);
                        graphics.drawRect(Viewport.viewLeft, 0, Viewport.viewWidth - 1, 25);
                        drawWrappedText(graphics, alertId, 0, Viewport.viewLeft + 2 + iconOffset + 10, rows == 4 ? 5 : 1, Viewport.viewWidth - 2 - iconOffset - 20, 25, 12,
                                (rows == 4 ? Graphics.TOP : Graphics.VCENTER) | Graphics.HCENTER, 0, 0, 4);
                    } else {
                        graphics.fillRect(Viewport.viewLeft, 0, Viewport.viewWidth, 16 * rows + 3);
                        graphics.setColor(13496568);
                        graphics.drawRect(Viewport.viewLeft, 0, Viewport.viewWidth - 1, 16 * rows + 3);
                        drawWrappedText(graphics, alertId, 0, Viewport.viewLeft + 2 + iconOffset + 10, rows == 4 ? 5 : 1, Viewport.viewWidth - 2 - iconOffset - 20, 16 * rows + 3, 12,
                                (rows == 4 ? Graphics.TOP : Graphics.VCENTER) | Graphics.HCENTER, 0, 0, 4);
                    }
                    // alertType -1 suppresses the badge; types other than 0, 7 and 9 keep icon 0
                    // and zero offsets.
                    if (alertType != -1) {
                        indicator.setState(iconId);
                        if (rows == 1 && iconId == 5) {
                            // + binds before >>, so type 0 gives (25+12)/2 - 2 + 5 = 21.
                            indicator.posX = (short) ((iconOffset + iconSpan >> 1) - 2 + 5);
                            indicator.posY = 22;
                        } else {
                            indicator.posX = (short) ((iconOffset + iconSpan >> 1) + 5);
                            // The badge is centred in the box; two rows of type 7 give (35+13)/2 -
                            // 3 = 21, and type 0 gives 35/2 + 8 = 25.
                            indicator.posY = (short) (alertType != 0 ? (16 * rows + 3 + iconLift >> 1) - 3 : (16 * rows + 3 >> 1) + 8);
                        }
                        indicator.drawSprite(graphics, true);
                    }
                }
            }
        }
    }
    /**
     * Returns true only when textId is -1 or the last line ends above `top`, meaning the text is
     * scrolled fully out. It returns false when text is still visible or runs past the bottom.
     */
    public static final boolean drawWrappedText(Graphics g, int textId, int ofs, int left, int top, int w, int h, int lineHeight, int xAnchor, int fontFlags, int fontColors, int digitPalette) {
        if (textId == -1)
            return true;

        String text = getString(textId);

        g.setClip(left, top, w, h);

        int startCharIndex = 0;
        int line_width = 0;
        int lastSpaceIndex = -1;
        int visibleLine = 0;
        int xOffset = 0;
        int yOffset = 0;
        int pendingStart = -1;
        int pendingEnd = -1;

        if ((xAnchor & Graphics.HCENTER) != 0)
            xOffset = w >> 1;
        else if ((xAnchor & Graphics.RIGHT) != 0)
            xOffset = w;

        if ((xAnchor & (Graphics.VCENTER | Graphics.BASELINE)) != 0)
            yOffset = h >> 1;

        int lastVisibleY = 0;

        {
            int len = text.length();
            for (int i = 0; i < len; ++i) {
                char ch = text.charAt(i);
                boolean wrapped = false;

                if (ch == ' ')
                    lastSpaceIndex = i;
                // '#' forces a line break
                if (ch == '#') {
                    wrapped = true;
                    lastSpaceIndex = i;
                } else {
                    line_width += charWidth(ch, fontFlags, digitPalette);
                }

                if (line_width >= w)
                    wrapped = true;

                if (!wrapped && (i == len - 1)) {
                    wrapped = true;
                    lastSpaceIndex = i + 1;
                }

                if (wrapped) {
                    // If there is no space on this line, the break falls before the current
                    // character, which then starts the next line.
                    int nextStart = lastSpaceIndex + 1;
                    if (lastSpaceIndex < startCharIndex)
                        nextStart = lastSpaceIndex = i;

                    int lineY = ofs + top + yOffset + (visibleLine * lineHeight);

                    // When centering vertically, each new line moves the block up by half a line
                    // until yOffset reaches 0.
                    if (yOffset != 0) {
                        lineY -= lineHeight >> 1;
                        yOffset -= lineHeight >> 1;
                    }

                    lastVisibleY = lineY;

                    // In centered mode a line is drawn one wrap late, one line above the current
                    // one, because its final position is only known then. Only the last line is
                    // drawn directly.
                    if (yOffset != 0 && pendingStart != -1) {
                        int y = lineY - lineHeight;
                        if (lastSpaceIndex < len)
                            y -= lineHeight >> 1;

                        if (y >= top) {
                            drawTextLine(g, textId, pendingStart, pendingEnd, left + xOffset, y, xAnchor, fontFlags, fontColors, digitPalette);
                        }
                    }
                    if (lineY > top + h) {
                        return false;
                    }

                    pendingStart = startCharIndex;
                    pendingEnd = lastSpaceIndex;

                    if ((lineY + lineHeight >= top) && ((lastSpaceIndex >= len) || (yOffset == 0))) {
                        drawTextLine(g, textId, startCharIndex, lastSpaceIndex, left + xOffset, lineY, xAnchor, fontFlags, fontColors, digitPalette);
                    }

                    // Resuming after lastSpaceIndex skips the space or '#' that caused the break.
                    startCharIndex = nextStart;
                    i = nextStart - 1;
                    line_width = 0;
                    ++visibleLine;
                }
            }
        }

        if ((lastVisibleY + lineHeight >= top))
            return false;

        return true;
    }
    public static final int countLines(int textId, int fontFlags, int w, int digitPalette) {
        if (textId == -1)
            return 0;

        int line_width = 0;
        int lastSpaceIndex = -1;
        // Starts at 1 so an empty string counts as one line. The last-character branch takes one
        // away before the wrap adds it back, so a final partial line does not count twice.
        int visibleLine = 1;
        int startCharIndex = 0;
        String text = getString(textId);

        {
            int len = text.length();
            for (int i = 0; i < len; ++i) {
                char ch = text.charAt(i);
                boolean wrapped = false;

                if (ch == ' ') {
                    lastSpaceIndex = i;
                }
                if (ch == '#') {
                    wrapped = true;
                    lastSpaceIndex = i;
                } else {
                    line_width += charWidth(ch, fontFlags, digitPalette);
                }

                if (line_width >= w) {
                    wrapped = true;
                }

                if (!wrapped && (i == len - 1)) {
                    wrapped = true;
                    lastSpaceIndex = i + 1;
                    --visibleLine;
                }

                if (wrapped) {
                    ++visibleLine;
                    line_width = 0;
                    // As in drawWrappedText, a line with no space breaks before the current
                    // character, which then starts the next line.
                    int nextStart = lastSpaceIndex + 1;
                    if (lastSpaceIndex < startCharIndex)
                        nextStart = i;
                    startCharIndex = nextStart;
                    i = nextStart - 1;
                }
            }
        }

        return visibleLine;
    }
    // Reveals the text word by word, one step every revealDelay frames, and draws a blinking cursor.
    public static final int drawTypingText(Graphics g, int textId, int scrollY, int left, int top, int w, int h, int lineHeight, int xAnchor, int fontFlags, int fontColors, int revealDelay) {
        if (textId == -1)
            return 1;

        int lineEndX = 0;
        String text = getString(textId);
        int len = text.length();

        g.setClip(left, top, w, h);

        int startCharIndex = 0;
        int line_width = 0;
        int lastSpaceIndex = -1;
        int visibleLine = 0;
        int xOffset = 0;
        int yOffset = 0;
        int pendingStart = -1;
        int pendingEnd = -1;

        if ((xAnchor & Graphics.HCENTER) != 0)
            xOffset = w >> 1;
        else if ((xAnchor & Graphics.RIGHT) != 0)
            xOffset = w;

        if ((xAnchor & (Graphics.VCENTER | Graphics.BASELINE)) != 0)
            yOffset = h >> 1;

        int lineY = 0;
        boolean typingStop = false;
        int i = 0;
        // Runs to len inclusive so the end of the string acts like a space. The placeholder '.' is
        // neither a space nor '#'.
        while (i <= len) {
            char ch = '.';
            if (i < len)
                ch = text.charAt(i);
            boolean wrapped = false;

            if (ch == ' ' || i == len) {
                lastSpaceIndex = i;
                if (i > typingWordEnd) {
                    lineY = top + yOffset + visibleLine * lineHeight - scrollY;
                    if (lineY + lineHeight > top + h)
                        return 1;
                    // typingWordEnd, typingCursor and typingLineStart carry progress between
                    // calls. A new word is revealed only on frames that are multiples of
                    // revealDelay, so revealDelay must not be 0.
                    if (animFrame % revealDelay == 0) {
                        if (typingCursor < typingLineStart)
                            typingCursor = typingLineStart;
                        else
                            typingCursor = typingWordEnd;
                        typingWordEnd = i;
                    }
                    typingStop = true;
                } else if (i > typingCursor && typingCursor < typingWordEnd) {
                    typingStop = true;
                }
            }

            if (ch == '#') {
                wrapped = true;
                lastSpaceIndex = i;
            } else {
                line_width += charWidth(ch, fontFlags, -1);
            }

            if (!typingStop && (line_width >= w || i == len))
                wrapped = true;

            if (wrapped) {
                typingStop = false;
                // A word too long for the line breaks before the current character, which then
                // starts the next line.
                int nextStart = lastSpaceIndex + 1;
                if (lastSpaceIndex < startCharIndex)
                    nextStart = lastSpaceIndex = i;

                lineY = top + yOffset + visibleLine * lineHeight - scrollY;
                if (yOffset != 0) {
                    lineY -= lineHeight >> 1;
                    yOffset -= lineHeight >> 1;
                }

                if (yOffset != 0 && pendingStart != -1) {
                    int y = lineY - lineHeight;
                    if (lastSpaceIndex < len)
                        y -= lineHeight >> 1;
                    if (y >= top)
                        lineEndX = drawTextLine(g, textId, pendingStart, pendingEnd, left + xOffset, y, xAnchor, fontFlags, fontColors, -1);
                }
                if (lineY > top + h)
                    return -1;

                pendingStart = startCharIndex;
                pendingEnd = lastSpaceIndex;

                if (lineY + lineHeight >= top && (lastSpaceIndex >= len || yOffset == 0))
                    lineEndX = drawTextLine(g, textId, startCharIndex, lastSpaceIndex, left + xOffset, lineY, xAnchor, fontFlags, fontColors, -1);

                typingLineStart = startCharIndex = nextStart;
                i = nextStart - 1;
                line_width = 0;
                ++visibleLine;
            }

            if (!typingStop || wrapped) {
                ++i;
                continue;
            }

            // Draw the partially revealed current line and stop
            if (typingWordEnd < startCharIndex)
                typingWordEnd = i;
            lineY = top + yOffset + visibleLine * lineHeight - scrollY;
            if (yOffset != 0)
                lineY -= lineHeight >> 1;
            // Within the current word, two more characters are revealed per call.
            typingCursor += 2;
            lineEndX = drawTextLine(g, textId, typingLineStart, typingCursor, left + xOffset, lineY, xAnchor, fontFlags, fontColors, -1);
            break;
        }

        // Returns -1 while still typing and 1 when the page is full or the line has scrolled above
        // `top`. It returns 0 once everything is shown, and then the cursor blinks for 6 of every
        // 10 frames.
        if (typingLineStart < len) {
            g.setColor(16777215);
            g.fillRect(lineEndX, lineY, 6, 11);
            if (lineY + lineHeight < top)
                return 1;
            return -1;
        }

        if (animFrame % 10 < 6) {
            g.setColor(16777215);
            // 234 is 240 minus the 6-pixel cursor width. A cursor that would leave the 240-wide
            // screen moves to the start of the next line.
            if (lineEndX > 234)
                g.fillRect(left, lineY + lineHeight, 6, 11);
            else
                g.fillRect(lineEndX, lineY, 6, 11);
        }
        return 0;
    }
    private static int charWidth(int character, int fontFlags, int digitPalette) {
        int spacing = 1;
        SpriteSheet font;

        if ((fontFlags & 0x10) != 0) {
            font = fonts[1];
            if ((fontFlags & 1) != 0)
                spacing = 2;
        } else {
            font = fonts[0];
        }

        // A space is a fixed 4 pixels, the same advance drawTextLine uses for characters with no
        // glyph.
        if (character == ' ')
            return 4;

        return font.getFrameSize(charIndex(character, fontFlags), digitPalette) + spacing;
    }
    // Maps a character to its frame in the font sprite sheet, or -1 if the font has no glyph for it.
    private static int charIndex(int c, int fontFlags) {
        if (c == '^') {
            return 141;
        }
        if (c == '`') {
            return 139;
        }
        if (c == '$') {
            return 140;
        }
        if (c == '+' && (fontFlags & 1) != 0) {
            return 163;
        }
        // Printable ASCII from 33 to 126 maps to frames 0..93 in code order.
        if ((c < 127) && (c >= 33)) {
            // Digits with flags 1 and 0x20 use a separate run: '0' maps to frame 142, or 152 when
            // bits 1 and 2 are both set.
            if ((c <= 57) && (c >= 48) && (fontFlags & 1) != 0 && (fontFlags & 0x20) != 0) {
                if ((fontFlags & 3) == 3) {
                    return c + 152 - 48;
                }
                return c + 142 - 48;
            }
            if (c == '.' && (fontFlags & 3) == 3) {
                return 162;
            }
            if ((fontFlags & 1) != 0) {
                if ((c <= 57) && (c >= 48) && (fontFlags & 0x10) != 0) {
                    return c - 33 + 127;
                }
                return c - 33;
            }
            // Without flag 1, uppercase letters use the lowercase frames. For example, 'A' (65)
            // maps to 64, the same frame as 'a' (97 - 33).
            if ((c <= 90) && (c >= 65)) {
                return c - 33 + 32;
            }
            return c - 33;
        }
        int accentIndex = "\u00a1\u00bf\u00df\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc"
                .indexOf(c);
        if (accentIndex >= 0) {
            // Accented characters follow ASCII at list position + 94. With flag 1, entries after
            // the third move up 21 more.
            int index = accentIndex + 126 - 33 + 1;
            if ((fontFlags & 1) != 0 && accentIndex > 2)
                index += 21;
            return index;
        }
        return -1;
    }
    // Text ids with these bits set come from the extra string table.
    public static final String getString(int textId) {
        // Bits 15 and 10 select the extra table. Its index is the low 10 bits, so it has at most
        // 1024 entries. -1 also has these bits set, so callers must test for it first.
        if ((textId & 0x8400) != 0)
            return extraStringTable[textId & 0x3ff];
        return messages[textId];
    }
    public static final void appendNumber(int n) {
        textBuffer += n;
    }
    public static final void appendString(int id) {
        if ((id & 0x8400) != 0) {
            textBuffer += extraStringTable[id & 0x3ff];
            return;
        }
        textBuffer += messages[id];
    }
    public static final int drawText(Graphics g, int textId, int x, int y, int xAnchor, int font_flags, int fontColors) {
        // 400 only serves as an upper bound. It is clamped to the string length, so the whole
        // string is drawn.
        return drawTextLine(g, textId, 0, 400, x, y, xAnchor, font_flags, fontColors, -1);
    }
    // textId -2 draws the contents of textBuffer.
    public static final int drawTextLine(Graphics g, int textId, int inicial_char, int last_char, int x, int y, int xAnchor, int font_flags, int fontColors, int digitPalette) {
        if (textId == -1)
            return x;

        String text;

        if (textId == -2) {
            text = textBuffer;
        } else {
            text = getString(textId);
        }

        if (text == null)
            return x;

        int spacing = 1;
        SpriteSheet font;

        if ((font_flags & 0x10) != 0) {
            font = fonts[1];
            if ((font_flags & 1) != 0)
                spacing = 2;
        } else {
            font = fonts[0];
        }

        // Font 0 without flag 1 is drawn 2 pixels higher.
        if ((font_flags & 0x10) == 0 && (font_flags & 1) == 0)
            y -= 2;

        if ((xAnchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0) {
            int line_width = 0;

            for (int i = inicial_char; i < Math.min(last_char, text.length()); ++i) {
                line_width += charWidth(text.charAt(i), font_flags, digitPalette);
            }

            if ((xAnchor & Graphics.HCENTER) != 0)
                x -= (line_width + 1) >> 1;
            else
                x -= line_width;
        }

        font.selectPalette(fontColors);

        for (int i = inicial_char; i < Math.min(last_char, text.length()); ++i) {
            int fChar;
            int baseChar = fChar = charIndex(text.charAt(i), font_flags);

            // Digits may use their own palette and alternate glyphs
            if (digitPalette > -1) {
                // Frames 15..24 are the digits '0'..'9'. Adding 137 moves them to 152..161, the
                // same alternate run that charIndex uses.
                if ((fChar <= 24) && (fChar >= 15)) {
                    font.selectPalette(digitPalette);
                    fChar += 137;
                } else
                    font.selectPalette(fontColors);
            }

            if ((fChar >= 0) && (fChar < font.frameCount)) {
                font.drawFrame(g, fChar, x, y, 0);
                // The advance uses the width of the unshifted glyph.
                x += font.getFrameSize(baseChar, digitPalette) + spacing;
            } else
                x += 4;
        }

        // Returns the next pen x, so calls can be chained along a line.
        return x + spacing;
    }
    public static final void fillScreen(Graphics g, int color, boolean inViewport) {
        g.setColor(color);

        if (inViewport) {
            g.setClip(Viewport.viewLeft, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
            g.fillRect(Viewport.viewLeft, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
            return;
        }
        // The full 240 × 320 screen, not the viewport.
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
    }
    public static final void drawHorizontalBars(Graphics g, int x, int y, int w, int fillW, int fcolor, int bcolor) {
        g.setClip(Viewport.viewLeft, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);
        g.setColor(bcolor);
        // The background is drawn at full width first, then the fill is painted over it.
        g.fillRect(x, y, w, 2);

        g.setColor(fcolor);
        g.fillRect(x, y, fillW, 2);
    }
    public static final void drawBar(Graphics g, int x, int y, int borderW, int w, int bcolor) {
        g.setClip(Viewport.viewLeft, Viewport.viewTop, Viewport.viewWidth, Viewport.viewHeight);

        g.setColor(bcolor);
        g.fillRect(x, y, w, 4);
        // -7829368 is 0xFF888888, a mid grey outline whose width borderW is independent of the
        // fill width.
        g.setColor(-7829368);
        g.drawRect(x, y, borderW, 4);
    }
    private static void initStars() {
        // 8 bands × 20 rows × 2 insets = 320 values. Each inset is 0..49 random, plus 20 per band,
        // plus (row - 10)^2, so rows near the middle are wider.
        stars = new int[320];
        int index = 0;

        for (int j = 0; j < 8; ++j) {
            for (int i = 0; i < 20; ++i) {
                int z = i - 10;
                if (z < 0)
                    z = -z;
                z = z * z;
                stars[index++] = Math.abs(random.nextInt() % 50) + (j * 20) + z;
                stars[index++] = Math.abs(random.nextInt() % 50) + (j * 20) + z;
            }
        }
    }
    private static void drawStars(Graphics g, int bandCount, int shrink) {
        int index = 0;
        for (int band = 0; band < bandCount; ++band) {
            g.setColor(colors[band]);
            for (int i = 0; i < 20; ++i) {
                // Both insets shrink by shrink * 10. A row is drawn only while its left edge is not
                // past its right edge. colors needs at least `bandCount` entries.
                int left = stars[index++] - (shrink * 10);
                int right = 240 - stars[index++] + (shrink * 10);
                if (right >= left)
                    g.drawLine(left, 150 + i, right, 150 + i);
            }
        }
    }
    private static boolean drawStarsTransition(Graphics g) {
        // stars is only built at frame 2, so later frames assume frame 2 has run. Frames 0 and 1
        // draw nothing.
        if (transitionFrame == 2) {
            fillScreen(g, 0, false);
            initStars();
        }
        if (transitionFrame >= 3 && transitionFrame <= 11) {
            fillScreen(g, 0, false);
        }
        if (transitionFrame >= 3 && transitionFrame <= 6) {
            // `-` binds tighter than `<<`. Frames 3..6 draw 2, 4, 6 and 8 bands, shrinking by 14,
            // 10, 6 and 2; frames 7..10 reuse the band count as the shrink.
            int bands = transitionFrame - 2 << 1;
            drawStars(g, bands, 2 * (9 - bands));
        }
        if (transitionFrame >= 7 && transitionFrame <= 10) {
            int bands = transitionFrame - 6 << 1;
            drawStars(g, bands, bands);
        }
        // Frees the star table and reports the transition as finished.
        if (transitionFrame > 11) {
            stars = null;
            fillScreen(g, 0, false);
            return false;
        }
        return true;
    }
    // Walks the segment in 12-bit fixed point; on a hit lastInGrid holds the hit point.
    public static final boolean traceLine(int x0, int y0, int x1, int y1, int blockThreshold, int mask, int[] lastInGrid) {
        traceDeltaX = x1 - x0;
        traceDeltaY = y1 - y0;

        // Two samples per tile along the longer axis, plus one so `steps` is never zero and the
        // divisions below are safe. For example, dx = 64, dy = 0, tileShift = 4 gives (4 << 1) + 1
        // = 9 steps of (64 << 12) / 9.
        int steps = Math.max(Math.abs(traceDeltaX) >> tileShift, Math.abs(traceDeltaY) >> tileShift) << 1;
        steps++;

        int startX;
        // Coordinates are shifted left by 12, so their magnitude must stay below 524288 or the int
        // overflows.
        lastInGrid[0] = startX = x0 << 12;
        int startY;
        lastInGrid[1] = startY = y0 << 12;
        int stepX = (traceDeltaX << 12) / steps;
        int stepY = (traceDeltaY << 12) / steps;
        // The probe starts one step ahead of lastInGrid, so on a hit lastInGrid is the last sample
        // before the blocking tile, not the blocking sample itself.
        int testX = startX + stepX;
        int testY = startY + stepY;

        for (int step = 0; step < steps - 1; ++step) {
            testX += stepX;
            testY += stepY;
            lastInGrid[0] += stepX;
            lastInGrid[1] += stepY;
            // A tile blocks only when its flags are strictly greater than `blockThreshold`.
            if (getTileFlags(testX >> 12, testY >> 12, true, mask) > blockThreshold) {
                lastInGrid[0] >>= 12;
                lastInGrid[1] >>= 12;
                return true;
            }
        }
        // When nothing blocks, the exact end point is returned rather than the accumulated sum,
        // which may be off by rounding.
        lastInGrid[0] = x1;
        lastInGrid[1] = y1;

        return false;
    }
    public static final boolean containsPoint(short[] rect, int x, int y) {
        // The rectangle is {left, top, right, bottom} with inclusive edges, so points on the
        // border count as inside.
        if (x < rect[0])
            return false;
        if (x > rect[2])
            return false;
        if (y < rect[1])
            return false;
        if (y > rect[3])
            return false;

        return true;
    }
    public static final boolean intersects(short[] rectA, short[] rectB) {
        // Rectangles that only touch at an edge count as intersecting.
        if (rectA[2] < rectB[0]) {
            return false;
        } else if (rectA[0] > rectB[2]) {
            return false;
        } else if (rectA[3] < rectB[1]) {
            return false;
        } else if (rectA[1] > rectB[3]) {
            return false;
        }
        return true;
    }
    public static final byte computeDirection(int shift, int x, int y) {
        byte dir;

        // Direction 0 points to negative y and the numbers increase toward positive x. `shift` is
        // also the number of directions: shift >> 2 is a quarter turn, so 8 gives 0..7 and 12
        // gives 0..11. A zero vector returns 8.
        if (x == 0) {
            if (y == 0)
                dir = 8;
            else if (y > 0)
                dir = (byte) (shift >> 1);
            else
                dir = 0;
        } else if (y == 0) {
            if (x > 0)
                dir = (byte) (shift >> 2);
            else
                dir = (byte) ((shift >> 1) + (shift >> 2));
        } else {
            // The slope |y| / |x| is scaled by 2^shift. At shift 8, 106 is about 0.41 and 618 is
            // about 2.41, so the diagonal sector covers slopes between those two values.
            int slope = (Math.abs(y) << shift) / Math.abs(x);

            if (shift == 8) {
                if (slope < 106) {
                    if (x > 0)
                        dir = 2;
                    else
                        dir = 6;
                } else if (slope < 618) {
                    if (x > 0) {
                        if (y > 0)
                            dir = 3;
                        else
                            dir = 1;
                    } else {
                        if (y < 0)
                            dir = 7;
                        else
                            dir = 5;
                    }
                } else {
                    if (y > 0)
                        dir = 4;
                    else
                        dir = 0;
                }
            } else {
                if (slope < 1097) {
                    if (x > 0)
                        dir = 3;
                    else
                        dir = 9;
                } else if (slope < 4095) {
                    if (x > 0) {
                        if (y > 0)
                            dir = 4;
                        else
                            dir = 2;
                    } else {
                        if (y < 0)
                            dir = 10;
                        else
                            dir = 8;
                    }
                } else if (slope < 15286) {
                    if (x > 0) {
                        if (y > 0)
                            dir = 5;
                        else
                            dir = 1;
                    } else {
                        if (y < 0)
                            dir = 11;
                        else
                            dir = 7;
                    }
                } else {
                    if (y > 0)
                        dir = 6;
                    else
                        dir = 0;
                }
            }
        }
        return dir;
    }
    public static final boolean isAhead(int direction, int x, int y) {
        // Only the sign of each direction component is used. The result is true when the offset
        // has a positive component along the animation's direction.
        if (Actor.dirX[direction] < 0)
            x = -x;
        else if (Actor.dirX[direction] == 0)
            x = 0;

        if (Actor.dirY[direction] < 0)
            y = -y;
        else if (Actor.dirY[direction] == 0)
            y = 0;

        if (x + y > 0)
            return true;
        else
            return false;
    }
    public static final int approxDistance(int x, int y) {
        x = Math.abs(x);
        y = Math.abs(y);
        int m = Math.min(x, y);
        // Octagonal estimate of the vector length without a square root. For (100, 100): 200 - 50
        // - 25 + 12 = 137, against a true 141.
        return x + y - (m >> 1) - (m >> 2) + (m >> 3);
    }
    // type: 0 byte, 1 short, 2 int, 3 unsigned byte, otherwise unsigned short
    public static final int readValue(DataInputStream dis, int type) {
        try {
            if (type == 0)
                return dis.readByte();
            else if (type == 1)
                return dis.readShort();
            else if (type == 2)
                return dis.readInt();
            else if (type == 3)
                return dis.readUnsignedByte();

            return dis.readUnsignedShort();
        } catch (Throwable e) {
            // Throwing the result of rethrow lets the catch path end without a return value.
            throw rethrow(e);
        }

    }
    public static final byte[] readSizedBytes(DataInputStream dis, int sizeType) {
        return readByteArray(dis, readValue(dis, sizeType));
    }
    public static final byte[] readByteArray(DataInputStream dis, int size) {
        try {
            byte a[] = new byte[size];
            dis.readFully(a);
            return a;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
	public static final void setLevel(int level)
	{
		// Drops the previous level's per-layer data before switching, so only one level's data is
		// held at a time. It is skipped on the first call, when currentArea is -1.
		if(currentArea >= 0)
		{
			layerPalettes[currentArea] = null;
			resourceNames[currentArea] = null;
			shortData[currentArea] = null;
			layerData[currentArea] = null;
			tileFlipBits[currentArea] = null;
			tileFlags[currentArea] = null;
		}
		
		currentArea = (byte)level;
		clipMinX = layerOriginX[currentArea];
		mapRight = clipMinX + layerWidths[currentArea];
		clipMinY = layerOriginY[currentArea];
		mapBottom = clipMinY + layerHeights[currentArea];

		// The largest camera X keeps the screen inside the map. With mapRight 30, tileShift 4 and
		// width 240: 480 - 240 = 240.
		cameraMaxX = (short)((mapRight << tileShift) - Viewport.viewWidth);
		cameraMaxY = (short)((mapBottom << tileShift) - Viewport.viewHeight);
	}
	public static final void initLayer(int layer)
	{
		layerPair[layer] = new SpriteSheet();
		layerPair[layer].loadFromResource(resourceNames[currentArea][layer][0]);
		layerPair[layer].selectPalette(layerPalettes[currentArea][layer][0]);
		layerPair[layer].reserveCache(1);
	}
	/**
	 * Each call advances one phase. Steps 2, 3, 6, 7 and 10 only advance the counter. An exception
	 * is swallowed after the counter moved, so that phase is skipped.
	 */
	public static final void runLoadStep(int stage, short x, short y)
	{
		try
		{
			loadingStep++;
			if(loadingStep == 1)
			{
				layerPair[0] = null;
				layerPair[1] = null;
				GameCanvas.prepareLoad();
				SpriteSheet.releaseCache(1);
				SpriteSheet.clearCache(0);
				SpriteSheet.clearCache(0);
				SpriteSheet.clearCache(0);
				SpriteSheet.clearCache(0);
				// Clips 16 and 5 are released only when leaving layer 0.
				for(int i = 0; i < spriteSheets.length; i++)
					if((spriteSheets[i] != null) && (currentArea == 0) && ((i == 16) || (i == 5)))
						spriteSheets[i] = null;

			}
			else
			if(loadingStep == 4)
			{
				setLevel(stage);
				// Layer 1 is built one call before layer 0, which allows a gc between them.
				initLayer(1);
			}
			else
			if(loadingStep == 5)
			{
				initLayer(0);
				SpriteSheet.initCache(1, currentStage != 5 ? 100 : 50);
			}
			else
			if(loadingStep == 6 || loadingStep == 7);
			else
			if(loadingStep == 8)
			{
				setPlayerPosition(x, y);
				int slot = 0;
				Follower follower = Follower.leader;
				for(; follower != null && follower.health > 0; follower = follower.next)
				{
					if(easyMode)
					{
						follower.sheetId = 28;
						follower.setAnimationForDirection(0, 0);
						follower.groupState = 9;
						Follower.cursor.posY = (short)(Follower.leader.posY + 48);
						Follower.updatePending = false;
					}
					else
					{
						follower.sheetId = 2;
						Follower.setGroupState((byte)3);
						follower.setAnimationForDirection(0, 0);
						follower.palette = 0;
						Follower.updatePending = true;
						// Cursor is offset from the leader along its facing. A leader at x 100
						// with dirX 1 gives 100 + 30 + 16 = 146.
						Follower.cursor.posX = (short)(Follower.leader.posX + 30 + 16 * Actor.dirX[Follower.leader.direction]);
						Follower.cursor.posY = (short)(Follower.leader.posY + 30 + 48 * Actor.dirY[Follower.leader.direction]);
						cameraX = (short)(Follower.cursor.posX - Viewport.centerX);
						cameraY = (short)(Follower.cursor.posY - Viewport.centerY);
						startPan(Follower.leader.posX, Follower.leader.posY, 1);
					}
					if(easyMode)
					{
						// Followers stand 40 pixels apart in easy mode and 20 apart otherwise.
						follower.setPosition((short)(x + slot * 40), y);
						follower.updateGridCell();
					}
					else
					{
						follower.setPosition((short)(x + slot * 20), y);
						// Fifteen grid updates per follower, against one in easy mode.
						for(int k = 0; k < 15; k++)
							follower.updateGridCell();

					}
					slot++;
				}

				if(easyMode)
				{
					Follower.cursor.posX += 30;
					cameraX = (short)(Follower.cursor.posX - Viewport.centerX);
					cameraY = (short)(Follower.cursor.posY - Viewport.centerY);
					Follower.leader.processInput();
				}
				else
				{
					startPan(x, y, 1);
				}

				updateCamera();
				cooldowns[3] = 0;
				cooldowns[15] = 0;
				for(int k = 0; k < 4; k++)
					messageCountdowns[k] = 0;

			}
			else
			if(loadingStep == 9)
			{
				for(int i = 0; i < sprites.length; i++)
					if(sprites[i] != null)
						sprites[i].markTileFlags();

			}
			else
			if(loadingStep == 11)
			{
				// The last step resets the counter to 0 and returns before the final gc.
				loadingStep = 0;
				screenState = 0;
				redrawBackdrop = true;
				messageQueued = false;
				loadTarget = -1;
				if(activeSprite > -1)
					sprites[activeSprite].onTriggered(1, 0, 0);
				saveCheckpoint(-1);
				return;
			}
			System.gc();
		}
		catch(Exception e)
		{
			return;
		}
	}
	public static final void drawLoadBar(Graphics g)
	{
		g.setClip(Viewport.viewLeft, 0, Viewport.viewWidth, 320);
		g.setColor(0);
		g.fillRect(Viewport.viewLeft, 0, Viewport.viewWidth, Viewport.viewTop);
		// With viewHeight 284, the segment is 14. The top band grows by segment + 1 per step, and the
		// bottom band starts segment * (21 - loadingStep) below the font line, so the two close in
		// as loading advances.
		int segment = Viewport.viewHeight / 20;
		g.fillRect(Viewport.viewLeft, Viewport.viewTop, Viewport.viewWidth, (segment + 1) * loadingStep);
		g.fillRect(Viewport.viewLeft, Viewport.viewTop + segment * (20 - loadingStep + 1), Viewport.viewWidth, 160);
	}
	// Loads a stage incrementally; each call advances loadingStep by one phase.
	public static final void loadStage(int stage)
	{
		try
		{
			// The first phase resets per-stage state and frees buffers and caches before anything
			// new is read.
			if(loadingStep < 1)
			{
				lastComboCount = 0;
				tickY = 0;
				resetMissionState();
				logoSheet = null;
				SpriteSheet.releaseCache(0);
				SpriteSheet.releaseCache(0);
				SpriteSheet.releaseCache(1);
				SpriteSheet.releaseCache(0);
				SpriteSheet.releaseCache(0);
				hours = stageStartTimes[stage][0];
				minutes = stageStartTimes[stage][1];
				seconds = stageStartTimes[stage][2];
				tickCounter = 0;
				elapsedSeconds = 0;
				// Stages 1, 4, 6 and 10 are attack stages; stage 10 also sets altMode.
				if(stage == 1 || stage == 4 || stage == 6 || stage == 10)
				{
					attackMode = true;
					Viewport.gridMarginX = 60;
					Viewport.gridMarginY = 60;
					Viewport.gridCellWidth = 48;
					Viewport.gridCellHeight = 48;
					alertCountdown = 1;
					waveProgress = 0;
					runningWaveIds = new short[3];
					altMode = false;
					if(stage == 10)
						altMode = true;
				}
				else
				{
					attackMode = false;
					Viewport.gridMarginX = 100;
					Viewport.gridMarginY = 100;
					Viewport.gridCellWidth = 96;
					Viewport.gridCellHeight = 96;
				}
				firstFrame = true;
				cursorMode = false;
				flagM = false;
				insetBarFill = -1;
				hoverSprite = null;
				indicator = null;
				offscreenImage = null;
				hudValue = -1;
				Viewport.viewWidth = 240;
				Viewport.viewHeight = 284;
				backBuffer = null;
				bufferGraphics = null;
				hudImage = null;
				hudGraphics = null;
				System.gc();

				GameCanvas.prepareLoad();
				// Records are saved only outside altMode.
				if(!altMode)
				{
					continueStage = (byte)stage;
					GameCanvas.saveRecords();
				}
				loadingStep = 1;
			}
			else
			if(loadingStep < 8)
			{
				loadingStep++;
			}
			else
			if(loadingStep < 9)
			{
				GameCanvas.releaseMidi();
				loadSounds(-1);
				loadingStep = 9;
			}
			else
			if(loadingStep < 10)
			{
				// Attack stages take their header from "/ms", then reopen "/l" + (stage + 1) for
				// the rest. Other stages read everything from that level file.
				if(attackMode)
					resourceStream = "/ms".getClass().getResourceAsStream("/ms");
				else
					resourceStream = "/l".getClass().getResourceAsStream("/l" + (stage + 1));
				dataStream = new DataInputStream(resourceStream);
				loadingStep = 10;
			}
			else
			if(loadingStep < 12)
			{
				unlockMaskA = dataStream.readLong();
				unlockMaskB = dataStream.readLong();
				int layerCount = 0;
				layerData = new byte[layerCount = readValue(dataStream, 2)][][];
				tileFlipBits = new byte[layerCount][];
				tileFlags = new byte[layerCount][];
				layerWidths = new int[layerCount];
				layerHeights = new int[layerCount];
				layerOriginX = new int[layerCount];
				layerOriginY = new int[layerCount];
				layerPalettes = new int[layerCount][2][];
				resourceNames = new String[layerCount][2][];
				shortData = new short[layerCount][2][];
				// When inputLocked is -1, only the first layer is read, though all arrays keep the
				// full layer count.
				if(GameCanvas.inputLocked == -1)
					layerCount = 1;
				for(int i = 0; i < layerCount; i++)
				{
					layerOriginX[i] = readValue(dataStream, 1);
					layerOriginY[i] = readValue(dataStream, 1);
					layerWidths[i] = readValue(dataStream, 1);
					layerHeights[i] = readValue(dataStream, 1);
					tileSize = readValue(dataStream, 1);
					readValue(dataStream, 1);
					tileShift = 0;
					// tileShift becomes log2 of tileSize; 16 gives 4. The loop ends only when
					// tileSize is a nonzero power of two.
					for(int bit = 1; bit != tileSize; bit <<= 1)
						tileShift++;

					layerData[i] = new byte[2][];
					int cellCount = layerWidths[i] * layerHeights[i];
					// Stream order is layer 1 then layer 0.
					layerData[i][1] = readByteArray(dataStream, cellCount);
					layerData[i][0] = readByteArray(dataStream, cellCount);
					// Two cells per byte, rounded up: 7 cells take 4 bytes.
					tileFlipBits[i] = readByteArray(dataStream, (cellCount >> 1) + cellCount % 2);
					readValue(dataStream, 0);
					tileFlags[i] = readByteArray(dataStream, cellCount);
					// levelColumns and levelRows only grow here, keeping the largest extent over all
					// layers read.
					if(levelColumns < layerOriginX[i] + layerWidths[i])
						levelColumns = layerOriginX[i] + layerWidths[i];
					if(levelRows < layerOriginY[i] + layerHeights[i])
						levelRows = layerOriginY[i] + layerHeights[i];
					readValue(dataStream, 0);
					if(readValue(dataStream, 0) == 1)
					{
						// The stream stores side 1 before side 0; reversing the loop would swap
						// the two sides' data.
						for(int side = 1; side >= 0; side--)
						{
							int count = readValue(dataStream, 0);
							layerPalettes[i][side] = new int[count];
							resourceNames[i][side] = new String[count];
							for(int j = 0; j < count; j++)
							{
								layerPalettes[i][side][j] = readValue(dataStream, 0);
								resourceNames[i][side][j] = "/" + dataStream.readUTF() + ".gli";
							}

							// The stored count is in bytes, halved into shorts: 10 bytes make 5
							// shorts.
							int shortCount = readValue(dataStream, 1) >> 1;
							shortData[i][side] = new short[shortCount];
							for(int k = 0; k < shortCount; k++)
								shortData[i][side][k] = dataStream.readShort();

						}

					}
					else
					{
						for(int side = 1; side >= 0; side--)
						{
							layerPalettes[i][side] = new int[1];
							layerPalettes[i][side][0] = 0;
							resourceNames[i][side] = new String[1];
							resourceNames[i][side][0] = "/" + dataStream.readUTF() + ".gli";
						}

					}
				}

				System.gc();
				loadingStep = 12;
			}
			else
			if(loadingStep < 15)
			{
				// For attack stages, the previous stream is closed before the level file is
				// reopened.
				if(attackMode)
				{
					if(resourceStream != null)
					{
						resourceStream.close();
						resourceStream = null;
					}
					resourceStream = "/l".getClass().getResourceAsStream("/l" + (stage + 1));
					dataStream = new DataInputStream(resourceStream);
				}
				Runtime.getRuntime().freeMemory();
				int spriteCount = 0;
				sprites = new Actor[(spriteCount = readValue(dataStream, 1))];
				for(int i = 0; i < spriteCount; i++)
				{
					int size = readValue(dataStream, 3);
					// Level sprites get their slot index; the global actors at step 95 get -1.
					sprites[i] = readSprite(i, dataStream, size);
				}

				System.gc();
				int regionCount = 0;
				regionBounds = new short[(regionCount = readValue(dataStream, 1))][4];
				neighborCounts = new byte[regionCount];
				neighbors = new byte[regionCount][];
				for(int i = 0; i < regionCount; i++)
				{
					int neighborCount = readValue(dataStream, 3);
					neighbors[i] = new byte[neighborCount];
					regionBounds[i][0] = (short)readValue(dataStream, 1);
					regionBounds[i][1] = (short)readValue(dataStream, 1);
					regionBounds[i][2] = (short)readValue(dataStream, 1);
					regionBounds[i][3] = (short)readValue(dataStream, 1);
				}

				int edgeCount = 0;
				crossingX = new short[edgeCount = readValue(dataStream, 1)];
				crossingY = new short[edgeCount];
				edgeFrom = new byte[edgeCount];
				edgeTo = new byte[edgeCount];
				for(int i = 0; i < edgeCount; i++)
				{
					readValue(dataStream, 3);
					crossingX[i] = (short)readValue(dataStream, 1);
					crossingY[i] = (short)readValue(dataStream, 1);
					edgeFrom[i] = (byte)readValue(dataStream, 3);
					edgeTo[i] = (byte)readValue(dataStream, 3);
				}

				// Each column index is appended to the neighbor list of both endpoints, and
				// neighborCounts[] counts how many are filled. An edge that overflows a list or names a
				// missing glyph throws, and the catch drops only that edge.
				for(byte index = 0; index < edgeCount; index++)
					try
					{
						byte from = edgeFrom[index];
						neighbors[from][neighborCounts[from]] = index;
						neighborCounts[from]++;
						byte to = edgeTo[index];
						neighbors[to][neighborCounts[to]] = index;
						neighborCounts[to]++;
					}
					catch(Exception ex) { }
				loadingStep = 15;
			}
			else
			if(loadingStep < 20)
			{
				readValue(dataStream, 1);
				int mapLayerCount = 0;
				paths = new byte[(mapLayerCount = readValue(dataStream, 1))][];
				for(int i = 0; i < mapLayerCount; i++)
					paths[i] = readSizedBytes(dataStream, 1);

				waypointRecords = readSizedBytes(dataStream, 1);
				int animCount = 0;
				cutscenePaths = new short[(animCount = readValue(dataStream, 3))][][];
				for(int i = 0; i < animCount; i++)
				{
					int frameCount = readValue(dataStream, 3);
					cutscenePaths[i] = new short[frameCount][];
					for(int k = 0; k < frameCount; k++)
					{
						int shortCount = readValue(dataStream, 3) >> 1;
						cutscenePaths[i][k] = new short[shortCount];
						for(int j = 0; j < shortCount; j++)
							cutscenePaths[i][k][j] = dataStream.readShort();

					}
				}

				GameCanvas.readStrings(dataStream, false);
				// Jumps to 25 so the bar shows progress; steps 20 to 24 are never used.
				loadingStep = 25;
			}
			else
			if(loadingStep < 30)
			{
				setLevel(0);
				initLayer(0);
				loadingStep = 30;
			}
			else
			if(loadingStep < 35)
			{
				initLayer(1);
				SpriteSheet.initCache(1, currentStage != 5 ? 100 : 50);

				loadingStep = 35;
			}
			else
			if(loadingStep < 36)
			{
				loadingStep = 36;
			}
			else
			if(loadingStep < 41)
			{
				if(resourceStream != null)
					resourceStream.close();
				resourceStream = "/i".getClass().getResourceAsStream("/i");
				dataStream = new DataInputStream(resourceStream);
				loadingStep = 41;
			}
			else
			if(loadingStep < 45)
			{
				loadingStep++;
			}
			else
			if(loadingStep < 46)
			{
				int imageCount = 0;
				images = new Image[imageCount = readValue(dataStream, 1)];
				spriteSheets = new SpriteSheet[imageCount];
				loadingStep = 46;
			}
			else
			if(loadingStep < 70)
			{
				// Maps images read so far onto steps 46 to 70 for the load bar. With 12 images,
				// the third call gives 46 + 24 * 3 / 12 = 52.
				loadingStep = 46 + 24 * ++entriesRead / images.length;
				if(!GameCanvas.loadImageChunk(unlockMaskA, dataStream, true))
				{
					if(resourceStream != null)
					{
						resourceStream.close();
						resourceStream = null;
					}
					dataStream = null;
					System.gc();

					entriesRead = 0;
					loadingStep = 70;
					// Buffers for the HUD are created only after every image has been read, when
					// memory has been freed.
					backBuffer = Image.createImage(240, 21);
					bufferGraphics = backBuffer.getGraphics();

					hudImage = Image.createImage(120, 19);
					hudGraphics = hudImage.getGraphics();

					// Cache sizes are halved when currentStage is 5.
					SpriteSheet.initCache(0, currentStage != 5 ? 90 : 45);
					SpriteSheet.initCache(0, currentStage != 5 ? 90 : 45);
					SpriteSheet.initCache(0, currentStage != 5 ? 90 : 45);
					SpriteSheet.initCache(0, attackMode ? 120 : 90);
				}
			}
			else
			if(loadingStep < 71)
			{
				resourceStream = "/b".getClass().getResourceAsStream("/b");
				dataStream = new DataInputStream(resourceStream);
				int count = 0;
				Actor.spriteIndex = new int[count = readValue(dataStream, 1)];
				Actor.moduleRects = new byte[count][];
				Actor.regionData = new byte[count][];
				Actor.frameData = new byte[count][];
				Actor.regionOffsets = new short[count][];
				Actor.frameIndexTable = new short[count][];
				entriesRead = 0;
				loadingStep = 71;
			}
			else
			if(loadingStep < 95)
			{
				entriesRead++;
				// Maps sheets read onto steps 71 to 95 in the same way as the image phase.
				loadingStep = 71 + 24 * entriesRead / Actor.spriteIndex.length;
				if(!GameCanvas.readAnimationSet(unlockMaskB, dataStream, false))
				{
					entriesRead = 0;
					loadingStep = 95;
				}
			}
			else
			if(loadingStep < 96)
			{
				projectileTemplates = new Actor[3];
				int count = readValue(dataStream, 1);

				for(int i = 0; i < count; i++)
				{
					System.gc();
					int size = readValue(dataStream, 3);
					Actor actor = readSprite(-1, dataStream, size);
					short type;
					if((type = actor.type) == 13)
						effectSprite = actor;
					else
					if(type == 15)
						Follower.cursor = actor;
					else
					if(type == 8)
						bulletSprite = actor;
					else
					if(type == 23)
						commandIcon = actor;
					else
					if(type == 18)
						playerSprite = actor;
					else
					if(type == 14)
					{
						short slot;
						// Type 14 actors fill projectileTemplates by params[1]; slots 3 and above are
						// discarded.
						if((slot = actor.params[1]) < 3)
							projectileTemplates[slot] = actor;
					}
					else
					if(type == 24)
						hudSprite = actor;
					else
					if(type == 4)
						iconSprite = actor;
					else
					if(type == 31)
						overlayPanel = actor;
				}

				if(resourceStream != null)
				{
					resourceStream.close();
					resourceStream = null;
				}
				loadingStep = 96;
			}
			else
			{
				GameCanvas.initLevel();
				GameCanvas.saveCheckpoint(-1);
				// 100 marks the stage as fully loaded.
				loadingStep = 100;
				if(attackMode)
				{
					Follower follower = Follower.leader.next;
					for(; follower != null && follower.health > 0; follower = follower.next)
					{
						follower.sheetId = 28;
						follower.setAnimationForDirection(0, 0);
						follower.groupState = 9;
					}

				}
			}
		}
		catch(Exception ex)
		{
		}
		System.gc();
	}
	public static final boolean loadImageChunk(long unlockMask, DataInputStream stream, boolean limited)
	{
		try
		{
			System.gc();
			int index;
			if((index = readValue(stream, 3)) == 255)
				return false;
			int kind = readValue(stream, 3);
			int size = readValue(stream, 4);
			// Java masks a long shift count to six bits, so index must be 0 to 63; 64 would wrap
			// to bit 0. Index 255 ends the list before kind and size are read.
			long bit = 1L << index;
			// With limited set, an entry whose bit exceeds the whole mask ends reading, returning
			// false as at the end of the list. For a non-negative mask, every unlocked bit then
			// lies below this one.
			if(limited && (bit > unlockMask))
				return false;
			if((bit & unlockMask) != 0L)
			{
				if(kind == 1)
				{
					spriteSheets[index] = new SpriteSheet();
					spriteSheets[index].readFrom(stream);
					if(index <= 3)
					{
						if(index == 1 || index == 3)
							spriteSheets[index].reserveCache(0);
						else
							spriteSheets[index].reserveCache(0);
					}
					else
					if(index == 8 || index == 6)
						spriteSheets[index].reserveCache(0);
					else
					if(index == 10 || index == 4)
						spriteSheets[index].reserveCache(0);
					else
					if(index == 29 || index == 27)
					{
						if(attackMode)
							spriteSheets[index].reserveCache(0);
						else
							spriteSheets[index].reserveCache(0);
					}
					else
					if(index == 23 || index == 17 || index == 26 || index == 21 || index == 25 || index == 9 || index == 16 || index == 5 || index == 7 || index == 20)
						spriteSheets[index].reserveCache(0);
					else
						spriteSheets[index].reserveCache(0);
					// In attack mode, entries 0 to 3 are read and then dropped; they are still
					// read so the stream keeps its position.
					if(attackMode && index <= 3)
						spriteSheets[index] = null;
				}
				else
				if(kind == 5)
				{
					// Palette-indexed image: read palette, then one index byte per pixel
					int width = readValue(stream, 4);
					int height = readValue(stream, 4);
					int paletteSize;
					int[] palette = new int[paletteSize = readValue(stream, 3)];
					for(int i = 0; i < paletteSize; i++)
						palette[i] = readValue(stream, 2);

					int pixelCount = width * height;
					byte[] indices = readByteArray(stream, pixelCount);
					int[] pixels = new int[pixelCount];
					for(int j = 0; j < pixelCount; j++)
						pixels[j] = palette[indices[j] & 0xFF];

					// processAlpha is true, so palette values are taken as ARGB.
					images[index] = Image.createRGBImage(pixels, width, height, true);
				}
				else
				{
					byte[] data = new byte[size];
					stream.readFully(data);
					images[index] = Image.createImage(data, 0, data.length);
				}
			}
			else
			{
				// A locked entry is skipped by its byte size, so size must match the entry's
				// length for the following entries to stay aligned.
				stream.skipBytes(size);
				spriteSheets[index] = null;
				images[index] = null;
			}
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
    public static final boolean readAnimationSet(long setMask, DataInputStream stream, boolean stopAboveMask) {
        try {
            int setIndex = readValue(stream, 3);
            if (setIndex == 255)
                return false;
            // Total byte length of this set's record, used to skip it when the set is not in
            // setMask.
            int size = (readValue(stream, 4));
            long bit = 1L << setIndex;
            // Stops reading once a set's bit is above every requested bit, so later sets are
            // left untouched. When this flag is false, the whole stream is walked to the 255
            // terminator.
            if (stopAboveMask && bit > setMask)
                return false;

            if ((setMask & bit) != 0L) {
                Actor.spriteIndex[setIndex] = readValue(stream, 1);

                int frameSize;
                if (spriteSheets[Actor.spriteIndex[setIndex]] == null) {
                    size = (readValue(stream, 4));
                    // Module rectangles are kept only when no SpriteSheet is loaded for this sprite
                    // index. Its stored count is in four-byte units.
                    Actor.moduleRects[setIndex] = readByteArray(stream, size << 2);
                } else {
                    Actor.moduleRects[setIndex] = null;
                    stream.skipBytes((readValue(stream, 4)) << 2);
                }

                size = (readValue(stream, 4));
                Actor.regionOffsets[setIndex] = new short[size + 1];
                int regionSize = 0;

                int i;
                for (i = 1; i <= size; ++i) {
                    // Region sizes are stored in four-byte units and summed into end offsets, with
                    // offsets[0] left at 0. Sizes 2 and 3 give offsets 0, 8, 20 and a 20-byte
                    // regionData.
                    regionSize += readValue(stream, 3) << 2;
                    Actor.regionOffsets[setIndex][i] = (short) regionSize;
                }

                Actor.regionData[setIndex] = readByteArray(stream, regionSize);
                System.gc();
                size = (readValue(stream, 4));
                Actor.frameIndexTable[setIndex] = new short[size + 1];
                frameSize = 0;

                for (i = 1; i <= size; ++i) {
                    // Same cumulative scheme as the regions, but the sizes are plain byte counts.
                    frameSize += readValue(stream, 3);
                    Actor.frameIndexTable[setIndex][i] = (short) frameSize;
                }

                Actor.frameData[setIndex] = readByteArray(stream, frameSize);
            } else {
                // Layers not requested are skipped whole, and their tables are cleared.
                stream.skipBytes(size);
                Actor.moduleRects[setIndex] = null;
                Actor.regionOffsets[setIndex] = null;
                Actor.regionData[setIndex] = null;
                Actor.frameIndexTable[setIndex] = null;
                Actor.frameData[setIndex] = null;
            }

            return true;
        } catch (Exception e) {
            // Any read error ends loading the same way the 255 terminator does.
            return false;
        }
    }
    public static final Actor readSprite(int index, DataInputStream stream, int remaining) {
        int template = (readValue(stream, 3));
        int overrides = (readValue(stream, 3));
        remaining -= 2;
        short typeFlags;
        // The mask -128 tests bit 7 and every higher bit. Any of them means the type flags are
        // read from the stream instead of the template.
        if ((overrides & -128) != 0) {
            typeFlags = (short) readValue(stream, 1);
            remaining -= 2;
        } else {
            typeFlags = templates[template][0];
        }

        Actor actor;
        // Follower takes precedence over Enemy when both flag bits are set.
        if ((typeFlags & 4096) != 0)
            actor = new Follower();
        else if ((typeFlags & 256) != 0)
            actor = new Enemy();
        else
            actor = new Actor();

        actor.id = (short) index;
        actor.flags = typeFlags & 65535;
        actor.sheetId = (byte) templates[template][1];
        short packed;
        if ((overrides & 64) != 0) {
            actor.state = (byte) readValue(stream, 3);
            --remaining;
        } else {
            actor.state = (byte) templates[template][2];
        }

        actor.bounds = new short[4];
        if ((overrides & 32) != 0) {
            actor.bounds[0] = (short) readValue(stream, 1);
            actor.bounds[1] = (short) readValue(stream, 1);
            actor.bounds[2] = (short) readValue(stream, 1);
            actor.bounds[3] = (short) readValue(stream, 1);
            remaining -= 8;
        } else {
            actor.bounds[0] = templates[template][3];
            actor.bounds[1] = templates[template][4];
            actor.bounds[2] = templates[template][5];
            actor.bounds[3] = templates[template][6];
        }

        actor.posX = (short) readValue(stream, 1);
        actor.posY = (short) readValue(stream, 1);
        remaining -= 4;
        // Template rows hold flags, sheet, state and four bounds in slots 0-6. The remainder is
        // copied so overrides do not alter the shared template.
        index = templates[template].length - 7;
        actor.params = new short[index];
        System.arraycopy(templates[template], 7, actor.params, 0, index);

        // each override packs a 4-bit parameter index, an 11-bit value and a sign bit
        for (index = 0; index < (remaining >> 1); ++index) {
            packed = (short) readValue(stream, 1);
            int paramIndex = (packed & 30720) >> 11;
            // Bits 11-14 of the word pick the parameter slot (0..15), bits 0-10 give the magnitude
            // (0..2047) and bit 15 negates it. For example, 34821 gives slot 1, value 5, stored as
            // -5. A slot at or past params.length throws.
            actor.params[paramIndex] = (short) ((packed & 2047) >> 0);
            if ((packed & -32768) != 0)
                actor.params[paramIndex] = (short) (-actor.params[paramIndex]);
        }

        // type is read after overrides, so an override of slot 0 changes it.
        actor.type = actor.params[0];
        return actor;
    }
    public static final void drawHud(int part, int slot, int value) {
        // In attackMode nothing is drawn. The 240x21 buffer is created on first use.
        if (!attackMode) {

            if (backBuffer == null) {
                backBuffer = Image.createImage(240, 21);
                bufferGraphics = backBuffer.getGraphics();
            }
            int n;
            switch (part) {
            case 0:
                bufferGraphics.setColor(9290478);
                bufferGraphics.drawLine(0, 0, 240, 0);
                bufferGraphics.setColor(3431020);
                bufferGraphics.fillRect(0, 1, 240, 20);
                hudSprite.setAnimationAt(5, 0, 113, 22);
                hudSprite.drawSprite(bufferGraphics, true);
                hudSprite.setAnimationAt(4, 0, 135, 22);
                hudSprite.drawSprite(bufferGraphics, true);
                hudSprite.setAnimationAt(6, 0, 76, 22);
                hudSprite.drawSprite(bufferGraphics, true);
                hudSprite.setAnimationAt(4, 0, 98, 22);
                hudSprite.drawSprite(bufferGraphics, true);
                break;
            case 1:
            default:
                break;
            case 2:
                if (activeMenu == null) {
                    // The displayed count is capped at 8 or 2 according to difficultyLevel.
                    if (difficultyLevel == 8 && value > 8)
                        value = 8;
                    else if (difficultyLevel == 2 && value > 2)
                        value = 2;

                    if (slot == 0)
                        hudSprite.setAnimationAt(4, value, 135, 22);
                    else
                        hudSprite.setAnimationAt(4, value, 98, 22);

                    hudSprite.drawSprite(bufferGraphics, true);
                }
                break;
            case 3:
                if (activeMenu == null) {

                    if (value > 0) {
                        n = value;
                        // Picks the icon by thresholds: above 180, above 132, above 66, or
                        // otherwise. Slot n is drawn at x = 150 + 22n, so slot 2 lands at 194.
                        if (value > 180)
                            hudSprite.setAnimationAt(1, 0, 150 + slot * 22, 22);
                        else if (n > 132)
                            hudSprite.setAnimationAt(40, 0, 150 + slot * 22, 22);
                        else if (n > 66)
                            hudSprite.setAnimationAt(41, 0, 150 + slot * 22, 22);
                        else
                            hudSprite.setAnimationAt(42, 0, 150 + slot * 22, 22);

                        hudSprite.drawSprite(bufferGraphics, true);
                    } else if (slot > -1) {
                        hudSprite.setAnimationAt(3, 0, 150 + slot * 22, 22);
                        hudSprite.drawSprite(bufferGraphics, true);
                    }
                }
                break;
            case 5:
            case 8:
                // The text is redrawn only when the value changes. Part 7 sets lastHudValue to -2
                // to force the next redraw.
                if (value != lastHudValue) {
                    lastHudValue = value;
                    drawHud(6, 0, 0);
                    bufferGraphics.setColor(-9993830);
                    bufferGraphics.drawLine(0, 1, 240, 1);
                    drawText(bufferGraphics, value, Viewport.centerX, 2, Graphics.TOP | Graphics.HCENTER, 0, 1);

                } else {
                    // Both early returns, here and in part 6, skip the trailing frame-7 paint and
                    // cooldowns[7].
                    return;
                }
                break;
            case 6:
                bufferGraphics.setClip(0, 0, 240, 21);
                bufferGraphics.setColor(value);
                bufferGraphics.fillRect(0, 0, 240, 21);
                return;
            case 7:
                lastHudValue = -2;
                drawHud(0, 0, 0);
                drawHud(9, 0, 0);
                drawHud(2, 0, Follower.sideCounts[0]);
                drawHud(2, 1, Follower.sideCounts[1]);

                for (n = Follower.spawnCount; --n >= 0;) {
                    // Clearing bit 11 of the slot entry yields the sprite index.
                    Follower follower = (Follower) sprites[Follower.slots[n] & -2049];
                    drawHud(3, follower.slot, follower.health);
                }
                break;
            case 9:
                if (Follower.inputMode == 0)
                    hudSprite.setAnimationAt(37, 0, 21, 22);
                else {
                    if (Follower.inputMode == 8)
                        hudSprite.setAnimationAt(38, 0, 21, 22);
                    else if (Follower.inputMode == 1)
                        hudSprite.setAnimationAt(39, 0, 21, 22);

                }
                hudSprite.drawSprite(bufferGraphics, true);
                break;
            }
            hudSprite.setAnimationAt(7, 0, 14, 21);
            hudSprite.drawSprite(bufferGraphics, true);
            cooldowns[7] = 1;
        }
    }
    public static final void queueMessage(int textId, byte channel, int extra) {
        byte soundId;
        if (!paused) {
            if (channel == 1) {
                // Channel 1 is throttled: while cooldowns[4] and this channel's round flag are
                // both positive, new requests are dropped.
                if (cooldowns[4] > 0 && messageCountdowns[channel] > 0)
                    return;

                cooldowns[4] = 1;
                setState((byte) 2, 20 + extra);
                soundId = -1;
                switch (textId) {
                case 47:
                    soundId = 11;
                    break;
                case 48:
                case 61:
                    soundId = 10;
                    break;
                case 49:
                case 50:
                    soundId = 2;
                    if (Follower.target != null && Follower.target.type == 7) {
                        soundId = 9;
                        if (Follower.swingTimer < 0)
                            Follower.updatePending = true;
                    }
                    break;
                case 51:
                    soundId = -1;
                    break;
                case 54:
                case 55:
                    soundId = 12;
                }

                playSound(soundId);
            } else {
                // Key 46 plays sound 1 before the throttle check, so it sounds even when the rest
                // is dropped.
                if (textId == 46)
                    playSound(1);

                if (messageQueued && messageCountdowns[channel] > 0)
                    return;

                messageQueued = true;
            }

            // Reached only by requests that passed the throttle. It records the channel's counter
            // and its last text id.
            messageCountdowns[channel] = (byte) (20 + extra);
            messageIds[channel] = (short) textId;
        }
    }
    public static final void loadSounds(int soundId) {
        System.out.println(10);
        try {
            DataInputStream in;
            if (soundId > -1) {
                if (soundId >= 10 || forceMidi) {
                    // In game states 17, 2 and 25, a pending midiRestart keeps the current player,
                    // when there is one, instead of building a new one.
                    if ((screenState == 17 || screenState == 2 || screenState == 25) && midiRestart && midiPlayer != null) {
                        System.out.println("WQE");
                        return;
                    }

                    // A sound filtered out at load has null data here. The resulting exception is
                    // swallowed by the outer catch.
                    ByteArrayInputStream midiStream = new ByteArrayInputStream(soundData[soundId]);
                    System.out.println("midi");
                    midiPlayer = Manager.createPlayer(midiStream, "audio/midi");
                    return;
                }
            } else {
                in = new DataInputStream(
                        (new String("/s")).getClass().getResourceAsStream("/s"));

                int count = in.readUnsignedByte();
                System.out.println("SndCount = " + count);
                wavePlayers = new Player[count];
                soundData = new byte[count][];
                int i;
                int length;
                for (i = 0; i < count; ++i) {
                    length = in.readUnsignedShort();
                    // bit i of the mask tells whether sound i is needed in the current game state
                    if ((1 << i & (24 == screenState ? (attackMode ? 354339
                            : (currentStage > 5 ? 1146839 : (currentStage == 0 ? 229343 : 622551))) : 98305)) != 0) {
                        System.out.println("i=" + i);
                        soundData[i] = new byte[length];
                        in.readFully(soundData[i], 0, length);
                        // Entries below 10 become realized and prefetched wave players. The rest
                        // stay as raw bytes that a midi player is built from on demand.
                        if (i < 10)
                            try {
                                System.out.println("Player num =" + i);
                                InputStream waveStream = new ByteArrayInputStream(soundData[i]);
                                wavePlayers[i] = Manager.createPlayer(waveStream, "audio/x-wav");
                                wavePlayers[i].realize();
                                wavePlayers[i].prefetch();
                                waveStream.close();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    } else {
                        in.skipBytes(length);
                    }

                    System.gc();
                }

                in.close();
                currentSound = -1;
                loadSounds(1);
            }
        } catch (Exception e) {
            return;
        }
    }
    public static final void releaseMidi() {
        soundData = null;
        midiPlayer = null;
    }
    public static final void playSound(int soundId) {
        // An interrupt suppresses exactly one request for sound 16 and then clears itself.
        if (interrupted && soundId == 16) {
            System.out.println("RETURNING CAUSE OF INTERRUPT");
            interrupted = false;
            return;
        }

        System.out.println("minframe:73");
        try {
            // Sound plays only with soundOn. Negative ids such as -1 from queueMessage are
            // ignored.
            if (soundOn && soundId >= 0) {
                if (soundId >= 0)
                    if (midiPlayer == null || soundId == 0 || soundId > currentSound
                            || (soundId <= currentSound && midiPlayer.getState() != Player.STARTED)) {
                        // The midi player is stopped before either branch, so a wave or a new midi
                        // never overlaps the old midi.
                        stopSound(10);
                        currentSound = -1;
                        System.gc();

                        if (soundId < 10) {
                            if (wavePlayers[soundId].getState() != Player.STARTED) {
                                System.out.println("playing wave" + soundId);
                                System.out.println(System.currentTimeMillis());
                                wavePlayers[soundId].start();
                                System.currentTimeMillis();
                                midiRestart = false;
                            }
                        } else {
                            loadSounds(soundId);
                            midiPlayer.start();
                            midiRestart = false;
                        }

                        // Set only after a successful start. An exception drops the request and
                        // leaves currentSound at -1.
                        currentSound = soundId;
                    }

                return;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
    public static final void stopSound(int soundId) {
        System.out.println("SoundStop" + soundId);
        try {
            if (soundId >= 0) {
                if (midiPlayer != null) {
                    // Only ids of 10 and above act: a started midi player is stopped, and a started
                    // or finished one is closed. Wave players are never stopped here. Closing and
                    // clearing it makes the next play build a new player.
                    if (soundId >= 10)
                        try {
                            if (midiPlayer.getState() == Player.STARTED) {
                                System.out.println("STOP THE FUCKIN PLAYER");
                                midiPlayer.stop();
                            }
                            midiPlayer.close();
                            midiPlayer = null;
                            return;
                        } catch (Exception e) {
                            return;
                        }
                } else {
                    return;
                }
            }

        } catch (Exception e) {
            return;
        }

    }
    public final void stopMidi() {
        try {
            // Errors are swallowed, including when no player exists.
            midiPlayer.stop();
            midiPlayer.close();
            midiPlayer = null;
        } catch (Exception e) {
        }
    }
    public static final void drawMap(Graphics graphics) {
        int from;
        int colFirst = cameraX / tileSize;
        // Integer division truncates toward zero, so negative cameras are floored by hand. For
        // example, cameraX -5 with tileSize 16 gives column -1, not 0.
        if (cameraX < 0 && cameraX % tileSize != 0)
            colFirst--;

        int colLast = colFirst + (Viewport.viewWidth / tileSize);
        int rowFirst = cameraY / tileSize;
        if (cameraY < 0 && cameraY % tileSize != 0)
            rowFirst--;

        int rowLast = rowFirst + (Viewport.viewHeight / tileSize + 1);
        // On arrival the whole visible tile range is drawn into the backdrop and becomes the
        // reference range for incremental scrolling.
        if (redrawBackdrop) {
            redrawBackdrop = false;
            drawBackdropTiles(backdropGraphics, colFirst, rowFirst, colLast, rowLast);
            // drawnLeft..drawnRight and drawnTop..drawnBottom hold the tile range currently drawn
            // into the backdrop.
            drawnLeft = colFirst;
            drawnTop = rowFirst;
            drawnRight = colLast;
            drawnBottom = rowLast;
        }

        // Only the columns exposed by the scroll are redrawn. If dirty was 3..18 and the view is
        // now 4..19, only column 19 is drawn. The rest already sit in the wrapping backdrop.
        if (drawnLeft != colFirst) {
            int colTo;
            if (drawnLeft < colFirst) {
                from = drawnRight + 1;
                colTo = colLast;
            } else {
                from = colFirst;
                colTo = drawnLeft - 1;
            }

            drawBackdropTiles(backdropGraphics, from, rowFirst, colTo, rowLast);
            drawnLeft = colFirst;
            drawnRight = colLast;
        }

        // Runs after the column update, so newly exposed rows are drawn across the new column
        // range.
        if (drawnTop != rowFirst) {
            int rowTo;
            if (drawnTop < rowFirst) {
                from = drawnBottom + 1;
                rowTo = rowLast;
            } else {
                from = rowFirst;
                rowTo = drawnTop - 1;
            }

            drawBackdropTiles(backdropGraphics, colFirst, from, colLast, rowTo);
            drawnTop = rowFirst;
            drawnBottom = rowLast;
        }

        // the tile buffer wraps around, so the visible area may be split into up to four pieces
        int cx1 = (cameraX + alignedWidth) % alignedWidth;
        int cy1 = (cameraY + alignedHeight) % alignedHeight;
        int cx2 = (cameraX + Viewport.viewWidth) % alignedWidth;
        int cy2 = (cameraY + Viewport.viewHeight) % alignedHeight;
        if (cx2 > cx1)
            if (cy2 > cy1)
                drawImageRegion(graphics, cx1, cy1, Viewport.viewWidth, Viewport.viewHeight, Viewport.viewLeft,
                        Viewport.viewTop);
            else {
                drawImageRegion(graphics, cx1, cy1, Viewport.viewWidth, Viewport.viewHeight - cy2, Viewport.viewLeft,
                        Viewport.viewTop);
                drawImageRegion(graphics, cx1, 0, Viewport.viewWidth, cy2, Viewport.viewLeft,
                        Viewport.viewTop + Viewport.viewHeight - cy2);
            }
        else if (cy2 > cy1) {
            drawImageRegion(graphics, cx1, cy1, Viewport.viewWidth - cx2, Viewport.viewHeight, Viewport.viewLeft,
                    Viewport.viewTop);
            drawImageRegion(graphics, 0, cy1, cx2, Viewport.viewHeight, Viewport.viewLeft + Viewport.viewWidth - cx2,
                    Viewport.viewTop);
        } else {
            drawImageRegion(graphics, cx1, cy1, Viewport.viewWidth - cx2, Viewport.viewHeight - cy2, Viewport.viewLeft,
                    Viewport.viewTop);
            drawImageRegion(graphics, cx1, 0, Viewport.viewWidth - cx2, cy2, Viewport.viewLeft,
                    Viewport.viewTop + Viewport.viewHeight - cy2);
            drawImageRegion(graphics, 0, cy1, cx2, Viewport.viewHeight - cy2,
                    Viewport.viewLeft + Viewport.viewWidth - cx2, Viewport.viewTop);
            drawImageRegion(graphics, 0, 0, cx2, cy2, Viewport.viewLeft + Viewport.viewWidth - cx2,
                    Viewport.viewTop + Viewport.viewHeight - cy2);
        }

    }
    public static final void drawBackdropTiles(Graphics g, int firstCol, int firstRow, int lastCol, int lastRow) {
        int startX = (firstCol * tileSize + alignedWidth) % alignedWidth;
        int py = (firstRow * tileSize + alignedHeight) % alignedHeight;

        for (int mapRow = firstRow; mapRow <= lastRow; mapRow++) {
            int px = startX;
            for (int mapCol = firstCol; mapCol <= lastCol; mapCol++) {
                int tileIndex;
                // Tiles outside the clip range, and tiles hidden by the paused or 32 flag checks,
                // are filled black.
                if (mapCol >= clipMinX && mapCol < mapRight && mapRow >= clipMinY && mapRow < mapBottom)
                    tileIndex = (mapRow - layerOriginY[currentArea]) * layerWidths[currentArea]
                            + mapCol - layerOriginX[currentArea];
                else
                    tileIndex = -1;

                if (paused && tileIndex != -1 && (tileFlags[currentArea][tileIndex] & 64) == 0)
                    tileIndex = -1;

                g.setClip(px, py, tileSize, tileSize);
                if (tileIndex >= 0 && (previewMode || (tileFlags[currentArea][tileIndex] & 32) == 0)) {
                    byte flagBytes = tileFlipBits[currentArea][tileIndex >> 1];
                    int layerStep = 1;
                    if (attackMode)
                        layerStep = 2;

                    // Layer 1 is drawn first and layer 0 over it. In attackMode only layer 1 is
                    // drawn. An empty layer 1 is painted black, while an empty layer 0 leaves
                    // layer 1 showing.
                    for (int layer = 1; layer >= 0; layer -= layerStep) {
                        byte mapIndex;
                        if ((mapIndex = layerData[currentArea][layer][tileIndex]) != -1) {
                            int tile = mapIndex & 255;
                            g.setClip(px, py, tileSize, tileSize);
                            int flags = 0;
                            // two draw flag bits per layer, four per tile, two tiles per byte
                            int bit = 1 << 5 - ((tileIndex & 1) << 2) + (layer << 1);
                            if ((flagBytes & bit) != 0)
                                flags = 1;

                            if ((flagBytes & bit >> 1) != 0)
                                flags |= 2;

                            layerPair[layer].drawFrame(g, tile, px, py, flags);
                        } else if (layer > 0) {
                            g.setColor(0);
                            g.fillRect(px, py, tileSize, tileSize);
                        }
                    }
                } else {
                    g.setColor(0);
                    g.fillRect(px, py, tileSize, tileSize);
                }

                // Backdrop coordinates wrap at the aligned size, matching the modulo used when
                // drawMap blits it.
                if ((px += tileSize) >= alignedWidth)
                    px -= alignedWidth;
            }

            if ((py += tileSize) >= alignedHeight)
                py -= alignedHeight;
        }

        drawWrapped(g, firstCol, firstRow, lastCol, lastRow);
    }
    public static final void drawImageRegion(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
        // Clips to the destination rectangle and offsets the whole backdrop so backdrop pixel
        // (srcX, srcY) lands at (destX, destY).
        g.setClip(destX, destY, width, height);
        g.drawImage(backdropImage, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }
   // Draws the tile range into the wrapping buffer, splitting the clip where it crosses the buffer edges.
   public static final void drawWrapped(Graphics g, int tx1, int ty1, int tx2, int ty2) {
      int px = tx1 * tileSize;
      int py = ty1 * tileSize;
      // Adding alignedWidth before the modulo keeps sx non-negative for starts down to
      // -alignedWidth.
      int sx = (tx1 * tileSize + alignedWidth) % alignedWidth;
      int sy = (ty1 * tileSize + alignedHeight) % alignedHeight;
      int sw = (tx2 - tx1 + 1) * tileSize;
      int sh = (ty2 - ty1 + 1) * tileSize;
      // Example: with alignedWidth 240 and tileSize 16, tiles 14 to 16 give sx 224 and sw 48. The
      // first pass fills x 224..239, and the second fills x 0..31 with the source shifted to px +
      // 16.
      if (sx + sw > alignedWidth) {
         if (sy + sh > alignedHeight) {
            g.setClip(sx, sy, alignedWidth - sx, alignedHeight - sy);

            int i;
            for (i = 0; i < drawCount; i++) {
               deferredList[i].drawSpriteInRect(g, px, py, sx, sy, alignedWidth - sx, alignedHeight - sy);
            }

            g.setClip(0, sy, sx + sw - alignedWidth, alignedHeight - sy);

            for (i = 0; i < drawCount; i++) {
               deferredList[i].drawSpriteInRect(g, px + alignedWidth - sx, py, 0, sy, sx + sw - alignedWidth, alignedHeight - sy);
            }

            g.setClip(sx, 0, alignedWidth - sx, sy + sh - alignedHeight);

            for (i = 0; i < drawCount; i++) {
               deferredList[i].drawSpriteInRect(g, px, py + alignedHeight - sy, sx, 0, alignedWidth - sx, sy + sh - alignedHeight);
            }

            g.setClip(0, 0, sx + sw - alignedWidth, sy + sh - alignedHeight);

            for (i = 0; i < drawCount; i++) {
               deferredList[i].drawSpriteInRect(g, px + alignedWidth - sx, py + alignedHeight - sy, 0, 0, sx + sw - alignedWidth, sy + sh - alignedHeight);
            }
         } else {
            g.setClip(sx, sy, alignedWidth - sx, sh);

            int i;
            for (i = 0; i < drawCount; i++) {
               deferredList[i].drawSpriteInRect(g, px, py, sx, sy, alignedWidth - sx, sh);
            }

            int cw = sx + sw - alignedWidth;
            int cx = px + (alignedWidth - sx);
            g.setClip(0, sy, cw, sh);

            for (i = 0; i < drawCount; i++) {
               deferredList[i].drawSpriteInRect(g, cx, py, 0, sy, cw, sh);
            }
         }
      } else if (sy + sh > alignedHeight) {
         g.setClip(sx, sy, sw, alignedHeight - sy);

         int i;
         for (i = 0; i < drawCount; i++) {
            deferredList[i].drawSpriteInRect(g, px, py, sx, sy, sw, alignedHeight - sy);
         }

         int ch = sy + sh - alignedHeight;
         int cy = py + (alignedHeight - sy);
         g.setClip(sx, 0, sw, ch);

         for (i = 0; i < drawCount; i++) {
            deferredList[i].drawSpriteInRect(g, px, cy, sx, 0, sw, ch);
         }
      } else {
         g.setClip(sx, sy, sw, sh);

         for (int i = 0; i < drawCount; i++) {
            deferredList[i].drawSpriteInRect(g, px, py, sx, sy, sw, sh);
         }
      }
   }
   public static final void loadRecords() {
      // The record layout must match saveRecords: three bytes, one int per stageBestScores entry, then a
      // boolean. stageBestScores is sized from finalStage first, so a record written under another
      // finalStage reads misaligned or hits the end of the stream.
      stageBestScores = new int[finalStage + 1];
      String[] recordStoreNames;
      if ((recordStoreNames = RecordStore.listRecordStores()) != null) {
         boolean found = false;

         for (int i = 0; i < recordStoreNames.length; i++) {
            if (recordStoreNames[i].compareTo("RECORD") == 0) {
               found = true;
               break;
            }
         }

         if (found) {
            // Any failure is ignored, and fields read before it keep their new values.
            try {
               RecordStore recordStore = RecordStore.openRecordStore("RECORD", false);
               byte[] infoBytes;
               try {
                  infoBytes = recordStore.getRecord(1);
               } finally {
                  recordStore.closeRecordStore();
               }
               DataInputStream is = new DataInputStream(new ByteArrayInputStream(infoBytes));
               maxChoice = is.readByte();
               continueStage = is.readByte();
               difficultyLevel = is.readByte();
               // updateUnlockFlags runs once the three header bytes are read, before stageBestScores is
               // filled.
               updateUnlockFlags();

               for (int i = 0; i < stageBestScores.length; i++) {
                  stageBestScores[i] = is.readInt();
               }

               recordsSaved = is.readBoolean();
               is.close();
            } catch (Exception e) {
            }
         }
      }
   }
   public static final void saveRecords() {
      // Nothing is saved until loadRecords has allocated stageBestScores.
      if (stageBestScores != null) {
         try {
            ByteArrayOutputStream arrayBytes = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(arrayBytes);
            os.writeByte(maxChoice);
            os.writeByte(continueStage);
            os.writeByte(difficultyLevel);

            for (int i = 0; i < stageBestScores.length; i++) {
               os.writeInt(stageBestScores[i]);
            }

            os.writeBoolean(recordsSaved);
            byte[] bytes = arrayBytes.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore("RECORD", true);
            // The data always lives in record 1: the first save adds it and later saves overwrite
            // it.
            try {
               if (recordStore.getNumRecords() < 1) {
                  recordStore.addRecord(bytes, 0, bytes.length);
               } else {
                  recordStore.setRecord(1, bytes, 0, bytes.length);
               }
            } finally {
               recordStore.closeRecordStore();
            }

            arrayBytes.close();
            os.close();
         } catch (Exception e) {
         }
      }
   }
   /**
    * hitCount ends between 1 and 5. Only restartCount 0 can rate above 2, restartCount 1 to 3 rate 2,
    * and later waves rate 1.
    */
   public static final void rateMission() {
      hitCount = 1;
      if (attackMode) {
         if (restartCount == 0) {
            if (lastComboCount == 0) {
               if (missionResults[3] >= 3) {
                  hitCount = 5;
               } else {
                  hitCount = 4;
               }
            } else {
               hitCount = 3;
            }
         } else if (restartCount <= 3) {
            hitCount = 2;
         }
      } else if (lastComboCount == 0 && restartCount == 0) {
         hitCount = 4;
         if (missionResults[1] > 200) {
            hitCount--;
         } else if (missionResults[5] >= Follower.spawnCount && missionResults[2] >= 6) {
            hitCount++;
         }
      } else if (restartCount <= 3) {
         hitCount = 2;
      }
   }
   /**
    * In attack mode missionResults[5] is overwritten with comboCount right after the group size is
    * stored.
    */
   public static final void computeScore() {
      missionResults[5] = Follower.groupSize;
      if (attackMode) {
         lastComboCount = comboCount;
         missionResults[3] = kills;
         missionResults[2] = midBandHits;
         missionResults[1] = lowBandHits;
         missionResults[4] = multiHits;
         missionResults[5] = comboCount;
      }

      int killScore = 50;
      int bestStageScore = 100;
      int defendPenaltyScore = 1000;
      int comboScore = -500;
      // Difficulty 8 halves every weight and difficulty 2 doubles them.
      if (difficultyLevel == 8) {
         killScore = 25;
         bestStageScore = 50;
         defendPenaltyScore = 500;
         comboScore = -250;
      } else if (difficultyLevel == 2) {
         killScore = 100;
         bestStageScore = 200;
         defendPenaltyScore = 2000;
         comboScore = -1000;
      }

      if (!attackMode) {
         missionResults[4] = Actor.escapes - Actor.deaths;
      }

      missionResults[6] = 0;
      // With normal weights in attack mode this sums [1]*100 + [2]*200 + [3]*500 + [4]*1000 -
      // [5]*500. For example, values 1, 2, 3, 0, 1 give 100 + 400 + 1500 - 500 = 1500. Negative
      // totals are clamped to 0 below.
      missionResults[6] += attackMode ? missionResults[1] * (killScore << 1) : 0 - missionResults[1];
      missionResults[6] += attackMode ? missionResults[2] * (bestStageScore << 1) : missionResults[2] * killScore;
      missionResults[6] += attackMode ? missionResults[3] * (defendPenaltyScore >> 1) : missionResults[3] * bestStageScore;
      missionResults[6] += attackMode ? missionResults[4] * defendPenaltyScore : missionResults[4] * defendPenaltyScore;
      missionResults[6] += attackMode ? missionResults[5] * comboScore : missionResults[5] * defendPenaltyScore;
      missionResults[6] = Math.max(missionResults[6], 0);
      // rateMission reads missionResults and lastComboCount as set above, so it must run last.
      rateMission();
   }
   public final void keyPressed(int keyCode) {
      // lastKeyCode keeps the raw code of the last pressed key.
      lastKeyCode = keyCode;
      pressedFlags |= keyToFlag(keyCode);
   }
   public final void keyRepeated(int keyCode) {
      pressedFlags |= keyToFlag(keyCode);
   }
   public final void keyReleased(int keyCode) {
      releasedFlags |= keyToFlag(keyCode);
   }
   public static final void updateKeyFlags() {
      // A key pressed and released within one frame sits in both masks. It is kept held for this
      // update and carried in releasedFlags so that the next update releases it, which means a quick tap
      // is seen exactly once.
      int tapped = pressedFlags & releasedFlags;
      // A press of any key in the first mask drops the held bits of the second mask before new
      // presses are merged.
      if ((pressedFlags & 399183) != 0) {
         keyFlags &= ~5455;
      }

      keyFlags |= pressedFlags;
      keyFlags &= ~releasedFlags;
      keyFlags |= tapped;
      pressedFlags = 0;
      releasedFlags = tapped;
      if (cooldowns[19] != -1 && paused && screenState == 0 && (cooldowns[19] & 79) >= 64) {
         if (cooldowns[19] >= 66) {
            if (!paused) {
               keyFlags &= -513;
            }
         } else if (cooldowns[19] >= 65) {
            keyFlags &= -129;
         } else {
            keyFlags &= -129;
         }

         // -17 is ~16, the bit keyToFlag gives key 0. -129 and -513 likewise clear the key 3 and
         // key 5 bits.
         keyFlags &= -17;
      }
   }
   /**
    * Maps a key code to one bit of the input word. Two codes share each of the negative-code bits,
    * digits 0 to 9 take 16 to 8192, '*' takes 16384 and '#' takes 32768. Unknown codes give 0 and
    * so change nothing.
    */
   public static final int keyToFlag(int keyCode) {
      switch (keyCode) {
         case -2200:
         case -7:
            return 65536;
         case -2100:
         case -6:
            return 131072;
         case -2000:
         case -5:
            return 262144;
         case -600:
         case -2:
            return 2;
         case -500:
         case -4:
            return 8;
         case -200:
         case -3:
            return 4;
         case -100:
         case -1:
            return 1;
         case Canvas.KEY_POUND:
            return 32768;
         case Canvas.KEY_STAR:
            return 16384;
         case Canvas.KEY_NUM0:
            return 16;
         case Canvas.KEY_NUM1:
            return 32;
         case Canvas.KEY_NUM2:
            return 64;
         case Canvas.KEY_NUM3:
            return 128;
         case Canvas.KEY_NUM4:
            return 256;
         case Canvas.KEY_NUM5:
            return 512;
         case Canvas.KEY_NUM6:
            return 1024;
         case Canvas.KEY_NUM7:
            return 2048;
         case Canvas.KEY_NUM8:
            return 4096;
         case Canvas.KEY_NUM9:
            return 8192;
         default:
            return 0;
      }
   }
   /**
    * Returns true if any bit of flag is held; consume then clears all of those bits.
    */
   public static final boolean takeFlag(int flag, boolean consume) {
      boolean result = false;
      if ((result = (keyFlags & flag) != 0) && consume) {
         keyFlags &= ~flag;
      }

      return result;
   }
   public static final boolean clearAllFlags() {
      if (keyFlags != 0) {
         keyFlags = 0;
         return true;
      } else {
         return false;
      }
   }
   /**
    * Snapshots level state for restartLevel, which does nothing until lockInput is set here. Saved
    * values are narrowed to short.
    */
   public static final void saveCheckpoint(int index) {
      if (index >= 0) {
         deltaX = sprites[index].params[3];
         if (deltaX >= 0) {
            sprites[deltaX].flags |= 16;
            sprites[deltaX].flags |= 512;
            sprites[deltaX].linkToGrid();
         }
      }

      savedFields[11] = (short)lastComboCount;
      savedFields[12] = (short)activeGroups;
      savedFields[0] = (short)index;
      savedFields[1] = (short)Follower.groupSize;
      savedFields[2] = currentObjective.id;
      savedFields[6] = (short)Actor.selected;
      savedFields[7] = (short)Follower.sideCounts[0];
      savedFields[8] = (short)Follower.sideCounts[1];
      savedFields[9] = (short)Actor.deaths;
      if (cameraTarget != null) {
         savedFields[10] = cameraTarget.id;
      } else {
         savedFields[10] = -1;
      }

      savedFields[15] = (short)elapsedSeconds;
      savedFields[16] = (short)scrollSpeed;
      // After this copy, savedScores[k] holds missionResults[k + 1] for k 0..8.
      System.arraycopy(missionResults, 1, savedScores, 0, 9);
      System.arraycopy(Follower.slots, 0, savedSlots, 0, 4);
      lockInput = true;
      Actor.saveCursor = 0;

      for (int k = 0; k < sprites.length; k++) {
         if (sprites[k] != null) {
            sprites[k].saveState();
         }
      }
   }
   public static final void restartLevel() {
      if (lockInput) {
         resetState();
         flagM = false;
         tickCounter = 0;
         if (attackMode) {
            timerVisible = false;
            comboCount = 0;
            scopeScore = 0;
            kills = 0;
            midBandHits = 0;
            lowBandHits = 0;
            multiHits = 0;
            elapsedSeconds = 0;
            attackLevel = 1;
            canRestart = false;
            cursorMode = false;
            hitStreak = 0;
            lastShotHits = 0;
            alertActive = false;
            nextSlot = -1;
            insetBarFill = -1;
            attackTimer = 0;
            attackStage = 1;
            waveProgress = 0;

            for (int i = 0; i < runningWaveIds.length; i++) {
               runningWaveIds[i] = -1;
            }

            if (currentStage == 10) {
               altMode = true;
            }
         }

         Follower.flagO = false;
         Follower.engagedIndex = -1;
         Follower.regroupTarget = -1;
         resetMissionState();
         activeGroups = savedFields[12];

         // The grid is emptied before restoreState so that restored actors link into an empty
         // grid.
         for (int row = 0; row < actorGrid.length; row++) {
            for (int col = 0; col < actorGrid[row].length; col++) {
               actorGrid[row][col] = null;
            }
         }

         Actor.saveCursor = 0;

         int k;
         for (k = 0; k < sprites.length; k++) {
            if (sprites[k] != null) {
               sprites[k].restoreState();
            }
         }

         for (Follower node = Follower.leader; node != null; node = node.next) {
            node.unlinkFromGrid();
         }

         Follower.leader = null;

         Follower follower;
         short entry;
         for (k = 0; k < savedSlots.length; k++) {
            if ((entry = savedSlots[k]) >= 0) {
               (follower = (Follower)sprites[entry & -2049]).unlinkFromGrid();
               follower.flags |= 520;
               follower.flags &= -33793;
               follower.reset(true);
               follower.direction = 0;
            }
         }

         for (k = 0; k < savedSlots.length; k++) {
            // Entries with bit 2048 set name followers that are hit and removed from the active
            // list. The sprite index is the entry with that bit cleared (& -2049).
            if ((entry = savedSlots[k]) > 0 && (entry & 2048) == 2048) {
               follower = (Follower)sprites[entry & -2049];
            } else {
               continue;
            }

            follower.onHit(null, 200);
            follower.flags |= 16777216;
            activeEntities.removeElement(follower);
         }

         // Follower.leader was cleared above and is dereferenced here, so the restore steps before
         // this must have set it again.
         if (Follower.leader.groupState != 9) {
            Follower.regroup();
         }

         if (Follower.rallyPoint == null) {
            Follower.inputMode = (byte)Follower.leader.params[8];
         }

         // Each restart raises restartCount, which lowers the rating rateMission gives.
         restartCount++;
         currentObjective = sprites[savedFields[2]];
         missionResult = 0;
         Actor.deaths = savedFields[9];
         lastComboCount = savedFields[11];
         elapsedSeconds = savedFields[15];
         scrollSpeed = savedFields[16];
         Actor.selected = savedFields[6];
         Follower.sideCounts[0] = savedFields[7];
         Follower.sideCounts[1] = savedFields[8];
         drawHud(2, 0, Follower.sideCounts[0]);
         drawHud(2, 1, Follower.sideCounts[1]);
         System.arraycopy(savedSlots, 0, Follower.slots, 0, 4);
         if (restartCount == 1) {
            // savedScores[k] mirrors missionResults[k + 1], so this takes 2000 off missionResults[6] on
            // the first restart only. Because savedScores itself is changed, later restarts keep
            // the deduction.
            savedScores[5] -= 2000;
         }

         // This copies back missionResults[2..9]; missionResults[1] keeps its current value.
         System.arraycopy(savedScores, 1, missionResults, 2, 8);
         if (!attackMode && Follower.leader != null && Follower.leader.groupState == 9) {
            Follower.cursor.posX = Follower.leader.posX;
            Follower.cursor.posY = (short)(Follower.leader.posY + 48);
            if (easyMode) {
               Follower.cursor.posX += 30;
            }

            cameraX = (short)(Follower.cursor.posX - Viewport.centerX);
            cameraY = (short)(Follower.cursor.posY - Viewport.centerY);
            Follower.leader.processInput();
         } else {
            // Otherwise the cursor sits 48 pixels ahead in the leader's facing direction and the
            // camera centres on the leader.
            Follower.cursor.posX = (short)(Follower.leader.posX + 48 * Actor.dirX[Follower.leader.direction]);
            Follower.cursor.posY = (short)(Follower.leader.posY + 48 * Actor.dirY[Follower.leader.direction]);
            cameraX = (short)(Follower.leader.posX - Viewport.centerX);
            cameraY = (short)(Follower.leader.posY - Viewport.centerY);
         }

         // The camera is clamped to 0..cameraMaxX and 0..cameraMaxY.
         if (cameraX < 0) {
            cameraX = 0;
         } else if (cameraX > cameraMaxX) {
            cameraX = cameraMaxX;
         }

         if (cameraY < 0) {
            cameraY = 0;
         } else if (cameraY > cameraMaxY) {
            cameraY = cameraMaxY;
         }

         cooldowns[3] = 0;
         cooldowns[15] = 0;
         cooldowns[4] = 0;
         cooldowns[16] = -1;
         cooldowns[5] = -1;
         cooldowns[21] = -1;
         cooldowns[11] = 0;
         cooldowns[9] = 0;
         redrawBackdrop = true;
         screenState = 0;
         setState((byte)0, 0);
         messageQueued = false;

         for (k = 0; k < 4; k++) {
            messageCountdowns[k] = 0;
         }

         if (currentObjective == missionActor) {
            currentObjective = missionActor.nextNode;
         } else if (savedFields[10] >= 0) {
            cameraTarget = sprites[savedFields[10]];
         }

         hitCount = 0;
         panelDirection = 1;
         cooldowns[5] = currentObjective.params[7];
         lastLevelFlag = currentObjective.params[10];
         setState((byte)3, -30);
         Enemy.queueACount = 0;
         Enemy.queueBCount = 0;
      }
   }
   public static final void resetState() {
      Actor.kills = 0;
      Actor.pendingCount = 0;
      cooldowns[2] = 0;
      effectSlotsA[0] = 0;
      effectSlotsC[0] = 0;
      effectSlotsB[0] = 0;

      // Entry k's marker is at k*3 + 3, so each effect array needs at least 31 elements.
      for (int k = 0; k < 10; k++) {
         effectSlotsA[k * 3 + 3] = -1;
         effectSlotsC[k * 3 + 3] = -1;
         effectSlotsB[k * 3 + 3] = -1;
      }

      cameraTarget = null;
      cutsceneStep = -1;
      cutscenePath = null;
      activeMenu = null;
      currentFollower = null;
      Follower.spawnCount = 0;
      Follower.leader = null;
      Follower.rallyPoint = null;
      Follower.isFollowing = false;
      if (paused) {
         switchView(false);
      }

      Follower.actionTimer = -1;
      activeEntities.removeAllElements();
      spriteList.removeAllElements();
      Actor.queuedList.removeAllElements();
      Actor.waitingList.removeAllElements();
      // The lists are emptied, then garbage is collected, then the lists are trimmed so their
      // spare capacity is released.
      System.gc();
      activeEntities.trimToSize();
      spriteList.trimToSize();
      Actor.queuedList.trimToSize();
      Actor.waitingList.trimToSize();
      waypointCount = 0;
      waypointIndex = 0;
      Enemy.trailLen = 0;
      Follower.lastTarget = null;

      for (int k = 0; k < 3; k++) {
         Follower.squad[k] = null;
      }

      Follower.squadCount = 0;
      cooldowns[23] = -1;
      alertCountdown = -1;
      alertActive = false;
   }
   public static final void updateTracks(short[][] tracks, int time) {
      for (int i = 0; i < tracks.length; i++) {
         updateTrack(tracks[i], time);
      }
   }
   // A track is the actor index followed by keyframes of four values: time, x, y, flags.
   private static void updateTrack(short[] track, int time) {
      // Tracks whose index word has the top bit set are skipped.
      if ((track[0] & 32768) == 0) {
         Actor actor = sprites[track[0]];
         int currentIdx = -1;
         int nextIdx = -1;

         // This leaves currentIdx on the last keyframe already started and nextIdx on the first one still
         // ahead, or -1 after the final keyframe. Time must be at least the first keyframe's time,
         // or currentIdx stays -1.
         for (int j = 1; j < track.length; j += 4) {
            if (time < track[j + 0]) {
               nextIdx = j;
               break;
            }

            currentIdx = j;
         }

         short flagWord;
         // Bit 16384 removes the actor from the grid and skips positioning for this tick.
         if (((flagWord = track[currentIdx + 3]) & 16384) != 0) {
            actor.unlinkFromGrid();
         } else {
            if ((flagWord & 32768) != 0) {
               actor.flags &= -513;
            } else {
               actor.flags |= 512;
               if ((actor.flags & 32768) != 0) {
                  actor.linkToGrid();
               }
            }

            if ((flagWord & 8192) != 0) {
               actor.flags |= 1;
            } else {
               actor.flags &= -2;
            }

            int curX = actor.posX;
            int curY = actor.posY;
            if ((actor.flags & 32) != 0 && nextIdx > 0) {
               // Each tick moves 1/(ticks left) of the remaining distance, so the actor lands
               // exactly on the keyframe. For example, at x=100 with a target of 160 at time 20,
               // time 17 gives 100 + 60/3 = 120. The divisor is at least 1, because nextIdx is
               // only set when time is below that keyframe's time.
               curX += (track[nextIdx + 1] - curX) / (track[nextIdx + 0] - time);
               curY += (track[nextIdx + 2] - curY) / (track[nextIdx + 0] - time);
            }

            // The low eight flag bits and the ticks elapsed since the keyframe are passed to
            // setAnimationAt.
            actor.setAnimationAt(track[currentIdx + 3] & 255, time - track[currentIdx + 0], curX, curY);
            actor.updateGridCell();
            // For type 22, passing the last keyframe marks the level loaded, and a segment of one
            // tick or less sets redrawBackdrop.
            if (actor.type == 22) {
               if (nextIdx < 0) {
                  cutsceneDone = true;
               } else if (track[nextIdx + 0] - track[currentIdx + 0] <= 1) {
                  redrawBackdrop = true;
               }
            }
         }
      }
   }
   public static final boolean checkRecordStore(boolean create) {
      System.out.println("checking....");

      try {
         // With create false this only probes whether the store exists, since opening a missing
         // store then throws. With true, each call appends another marker record.
         RecordStore store = RecordStore.openRecordStore("igp", create);
         recordStoreOk = true;
         if (create) {
            byte[] record = "IGP Visited".getBytes();
            store.addRecord(record, 0, record.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         recordStoreOk = false;
      }

      return recordStoreOk;
   }
   public static final void updateMenu() {
      animFrame++;
      if (fpsFrames % 30 == 0) {
         System.gc();
      }

      if (inputLocked == 0) {
         if (takeFlag(5130, true)) {
            selectedRow++;
         } else if (takeFlag(325, true)) {
            selectedRow--;
         }
      }

      int lastItem = 8;
      if (hasPortalLinks) {
         lastItem++;
      }

      if (!stageSelectUnlocked) {
         lastItem--;
      }

      if (!specialStageUnlocked) {
         lastItem--;
      }

      // lastItem becomes the last valid row index, and the cursor wraps at both ends. With neither
      // B nor C unlocked and no demo, 8 - 2 - 1 = 5 gives rows 0..5.
      lastItem--;
      if (selectedRow < 0) {
         selectedRow = lastItem;
      } else if (selectedRow > lastItem) {
         selectedRow = 0;
      }

      if (takeFlag(393728, true)) {
         // the text id of the selected row depends on which entries are unlocked
         int itemId;
         if (selectedRow == 0) {
            itemId = stageSelectUnlocked ? 1026 : 1025;
         } else if (selectedRow == 1) {
            itemId = stageSelectUnlocked ? 1027 : 1029;
         } else if (selectedRow == 2) {
            if (!stageSelectUnlocked) {
               itemId = hasPortalLinks ? 1030 : 1031;
            } else {
               itemId = specialStageUnlocked ? 1028 : 1029;
            }
         } else {
            int firstId;
            if (specialStageUnlocked) {
               firstId = 1029;
               if (selectedRow == 3 && !hasPortalLinks) {
                  firstId--;
               }
            } else if (stageSelectUnlocked) {
               firstId = 1030;
            } else {
               firstId = 1031;
            }

            // Rows from 3 on are numbered consecutively from firstId. Without portal links they are
            // shifted by one, so id 1030 appears only with them. With both unlocks and no
            // links, rows 3..6 give 1029, 1031, 1032, 1033.
            itemId = (hasPortalLinks ? firstId : firstId + 1) + selectedRow - 3;
         }

         // Ids start at 1025, so action runs 0..9. The mapping above must stay identical to the
         // one in drawMainMenu, or the highlighted row and the chosen action differ.
         int action = itemId - 1025;
         switch(action) {
         case 0:
            currentStage = 0;
            loadingStep = 0;
            setState((byte)24);
            break;
         case 1:
            currentStage = continueStage;
            loadingStep = 0;
            setState((byte)24);
            break;
         case 2:
            setState((byte)18);
            selectedRow = 0;
            break;
         case 3:
            currentStage = 10;
            loadingStep = 0;
            setState((byte)24);
            break;
         case 4:
            setState((byte)34);
            selectedRow = 0;
            break;
         case 5:
            setState((byte)10);
            break;
         case 6:
            setState((byte)19);
            break;
         case 7:
            setState((byte)20);
            selectedRow = 0;
            break;
         case 8:
            setState((byte)21);
            break;
         case 9:
            setState((byte)23);
         }

         if (action < 2 || action == 5 || action == 3) {
            stopSound(10);
         }

         playSound(0);
      }

   }
   public static final void setState(byte state) {
      System.gc();
      lastChoice = selectedRow;
      inputLocked = 0;
      keyFlags = 0;
      previousScreenState = screenState;
      screenState = state;
      Follower.updatePending = false;
      // musicPending is decided by the state being left, not the one entered. Entering state 2 always
      // forces it on.
      switch(previousScreenState) {
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 30:
      case 34:
         musicPending = false;
         break;
      default:
         musicPending = true;
      }

      if (state == 2) {
         musicPending = true;
      }

      // 999 is the "not started" marker that the drawAnim helpers test to restart their scrolling.
      scrollOffset = 999;
      transitionFrame = 0;
      // -1 makes the menu drawers clear the whole screen on their first frame.
      animFrame = -1;
      previewMode = false;
      fadeStep = 0;
      lastHudValue = 0;
   }
   private static void fillGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, int step, int direction) {
      if (!previewMode || animFrame % 1 == 0) {
         // A non-positive step would never advance the loops, so it is clamped to 1.
         if (step <= 0) {
            step = 1;
         }

         // colour channels are kept in 16.16 fixed point
         int red = fromColor & 16711680;
         int green = (fromColor & 0xff00) << 8;
         int blue = (fromColor & 255) << 16;
         int endRed = toColor & 16711680;
         int endGreen = (toColor & 0xff00) << 8;
         int endBlue = (toColor & 255) << 16;
         int right = x + width;
         int bottom = y + height;
         if (direction == 1) {
            // The rectangle is filled first so rows skipped when step > 1 still show a colour. The
            // vertical branch has no such fill.
            g.setColor(fromColor);
            g.fillRect(x, y, width, height);
            // height must be non-zero here, and width in the other branch, or the division throws
            // ArithmeticException.
            int stepRed = (endRed - red) / height;
            int stepGreen = (endGreen - green) / height;
            int stepBlue = (endBlue - blue) / height;

            for(int lineY = y; lineY < bottom; lineY += step) {
               g.setColor(red >> 16, green >> 16, blue >> 16);
               g.drawLine(x, lineY, right, lineY);
               red += stepRed * step;
               green += stepGreen * step;
               blue += stepBlue * step;
            }
         } else {
            int stepRed = (endRed - red) / width;
            int stepGreen = (endGreen - green) / width;
            int stepBlue = (endBlue - blue) / width;

            for(int lineX = x; lineX < right; lineX += step) {
               g.setColor(red >> 16, green >> 16, blue >> 16);
               g.drawLine(lineX, y, lineX, bottom);
               red += stepRed * step;
               green += stepGreen * step;
               blue += stepBlue * step;
            }
         }
      }

   }
   private static void drawAnimStep(Graphics g, int textId, int x, int y, int width, int height, int lineHeight, int anchor, int speed, int delay, int font, int selected) {
      if (textId != -1) {
         if (0 == speed) {
            scrollOffset = 0;
         } else {
            if (scrollOffset == 999) {
               // On a restart the text begins speed*delay pixels below the box. For example,
               // height 85, speed 2 and delay 24 give 133.
               scrollOffset = height + speed * delay;
            }

            scrollOffset -= speed;
         }

         // When drawWrappedText returns true the scroll restarts from the same start offset, so the
         // text loops.
         if (drawWrappedText(g, textId, scrollOffset, x, y, width, height, lineHeight, anchor, font, selected, -1)) {
            scrollOffset = height + speed * delay;
         }

      }
   }
   private static void drawAnimRun(Graphics g, int textId, int x, int y, int width, int height, int lineHeight, int anchor, int speed, int advance, int font, int selected) {
      if (textId != -1) {
         if (0 == speed) {
            scrollOffset = 0;
         } else if (scrollOffset == 999) {
            scrollOffset = 0;
         }

         if (drawTypingText(g, textId, scrollOffset, x, y, width, height, lineHeight, anchor, font, selected, 1) >= 1) {
            scrollOffset += advance;
         }

      }
   }
   private static void drawScanlines(Graphics g, int x, int y, int width, int height, int color, int flags) {
      if (!previewMode || animFrame % 2 == 0) {
         for(int lineY = y; lineY < y + height; lineY += 2) {
            g.setColor(color);
            g.drawLine(x, lineY, x + width, lineY);
         }

      }
   }
   public static final void drawPanel(Graphics g, int x, int y, int panelIndex, int animation, int flags) {
      // While previewMode is set, panels are drawn only on even frames. setState clears it.
      if (!previewMode || animFrame % 2 == 0) {
         Actor panel;
         if (panelIndex == -1) {
            panel = overlayPanel;
         } else {
            panel = panels[panelIndex];
         }

         panel.flags = flags;
         // Sheet 17 with animation 0 is drawn only while animFrame is at most 1. It goes over a
         // full black screen. -16777216 sets the colour to black because setColor uses only the
         // low 24 bits.
         if (panel.sheetId == 17 && animation == 0) {
            if (animFrame > 1) {
               return;
            }

            g.setClip(0, 0, 240, 320);
            g.setColor(-16777216);
            g.fillRect(0, 0, 240, 320);
         }

         panel.setAnimationAt(animation, ++panel.frameTick, x, y);
         panel.drawSprite(g, true);
      }
   }
   public static final void renderFrame(Graphics g, int x, int y, int width, int height, boolean direct) {
      // The buffer is created once, at the size of the first call. Later calls reuse it whatever
      // width and height they pass.
      if (backBufferImage == null) {
         backBufferImage = Image.createImage(width, height);
         backBufferGraphics = backBufferImage.getGraphics();
         int offsetX = (Viewport.viewWidth - width) / 2;
         int offsetY = (Viewport.viewHeight - height) / 2;
         // The translation centres the width x height area inside the viewport and maps world
         // coordinates to buffer pixels.
         backBufferGraphics.translate(-(Viewport.viewLeft + offsetX), -Viewport.viewTop - offsetY);
         if (attackMode) {
            updateGame();
            paintWorld(backBufferGraphics);
         }
      }

      if (missionResult == 1 || missionResult == -1) {
         gameState = 4;
      }

      // Setting previewMode here switches the panel, scanline and gradient drawing to their
      // reduced-frame mode.
      previewMode = true;
      updateGame();
      if (!direct) {
         paintWorld(backBufferGraphics);
         g.drawImage(backBufferImage, x, y, Graphics.TOP | Graphics.LEFT);
      } else {
         paintWorld(g);
      }

   }
   public static final void drawMainMenu(Graphics g) {
      if (animFrame < 0) {
         animFrame++;
         clearArea(g, 0, 0, 240, 320);
      }

      Actor sidePanel = panels[1];
      sidePanel.palette = 1;
      sidePanel.setAnimationAt(0, 0, 52, 80);
      sidePanel.drawSprite(g, true);
      sidePanel.setAnimationAt(0, 1, 52, 240);
      sidePanel.drawSprite(g, true);
      clearArea(g, 83, 0, 157, 320);
      g.setClip(0, 0, 240, 320);
      g.setColor(1927317);
      g.drawLine(83, 0, 83, 320);
      drawFooterLabels(g, 15, -1);
      drawPanel(g, 120, 316, 4, 0, 0);
      int itemCount = 8;
      if (hasPortalLinks) {
         itemCount++;
      }

      if (!stageSelectUnlocked) {
         itemCount--;
      }

      if (!specialStageUnlocked) {
         itemCount--;
      }

      // Rows are 24 pixels high and centred vertically. For example, 7 rows give (320 - 168) / 2 =
      // 76.
      int top = (320 - itemCount * 24) / 2;
      int panelTop = top + 1 * 10;

      for(int row = 0; row < itemCount; ++row) {
         // the text id of each row depends on which entries are unlocked
         int itemId;
         if (row == 0) {
            itemId = stageSelectUnlocked ? 1026 : 1025;
         } else if (row == 1) {
            itemId = stageSelectUnlocked ? 1027 : 1029;
         } else if (row == 2) {
            if (!stageSelectUnlocked) {
               itemId = hasPortalLinks ? 1030 : 1031;
            } else {
               itemId = specialStageUnlocked ? 1028 : 1029;
            }
         } else {
            int firstId;
            if (specialStageUnlocked) {
               firstId = 1029;
               if (row == 3 && !hasPortalLinks) {
                  firstId--;
               }
            } else if (stageSelectUnlocked) {
               firstId = 1030;
            } else {
               firstId = 1031;
            }

            itemId = (hasPortalLinks ? firstId : firstId + 1) + row - 3;
         }

         int selected;
         int textStyle;
         if (selectedRow != row) {
            selected = 0;
            textStyle = 16;
            drawPanel(g, 83, row * 24 + panelTop, 3, 1, 0);
         } else {
            selected = 1;
            textStyle = 17;
            g.setColor(2171169);
            g.setClip(0, 0, 240, 320);
            g.fillRect(84, row * 24 + top - 2, 157, 23);
            drawPanel(g, 83, row * 24 + panelTop, 3, 0, 0);
         }

         if (hasPortalLinks && itemId == 1030) {
            selected = 1;
            if (recordsSaved && !recordStoreOk) {
               // The icon alternates between x 48 and x 46 for 3 of every 5 frames. This happens
               // only when records were saved but the store check failed.
               drawPanel(g, animFrame % 5 < 3 ? 48 : 46, row * 24 + top + 2 + 4, 2, 0, 0);
            }
         }

         g.setClip(0, 0, 240, 320);
         drawText(g, itemId, 97, row * 24 + top - 2 - 1, Graphics.TOP | Graphics.LEFT, textStyle, selected);
      }

   }
   public static final void drawLevelMenu(Graphics g) {
      if (!(animFrame >= 0)) {
         ++animFrame;
         clearArea(g, 0, 0, 240, 320);
      }

      Actor sidePanel = panels[1];
      sidePanel.palette = 1;
      sidePanel.setAnimationAt(0, 0, 52, 80);
      sidePanel.drawSprite(g, true);
      sidePanel.setAnimationAt(0, 1, 52, 240);
      sidePanel.drawSprite(g, true);
      clearArea(g, 83, 0, 157, 320);
      g.setClip(0, 0, 240, 320);
      g.setColor(1927317);
      g.drawLine(83, 0, 83, 320);
      drawPanel(g, 120, 316, 4, 0, 0);

      // maxChoice is an inclusive last index, so maxChoice + 1 rows are drawn.
      for(int row = 0; row <= maxChoice; ++row) {
         int textId = 101 + row;
         int selected;
         int textStyle;
         if (selectedRow != row) {
            selected = 0;
            textStyle = 16;
            drawPanel(g, 83, row * 24 + 46, 3, 1, 0);
         } else {
            selected = 1;
            textStyle = 17;
            g.setColor(2171169);
            g.setClip(0, 0, 240, 320);
            g.fillRect(84, row * 24 + 39 - 2, 157, 23);
            drawPanel(g, 83, row * 24 + 46, 3, 0, 0);
         }

         g.setClip(0, 0, 240, 320);
         drawText(g, textId, 97, row * 24 + 39 - 2 - 1, Graphics.TOP | Graphics.LEFT, textStyle, selected);
      }

      drawFooterLabels(g, 15, 16);
   }
   public static final void drawPauseMenu(Graphics g) {
      g.setClip(0, 0, 240, 320);

      for(int row = 0; row < 6; ++row) {
         int textId = 8 + row;
         // In the full layout the fifth row shows text 14 instead of 12.
         if (!soundOn && row == 4) {
            textId += 2;
         }

         int selected;
         if (selectedRow != row) {
            selected = 0;
         } else {
            selected = 1;
         }

         drawText(g, textId, 120, row * 24 + 80, Graphics.TOP | Graphics.HCENTER, 16, selected);
      }

   }
   /**
    * Splits text at every separator char. The first pass counts separators plus one, and the
    * second fills the slots. For example, "a~~b" gives "a", "", "b". A trailing separator leaves
    * the last slot null, and so does empty text.
    */
   public static final String[] splitString(String text, int separator) {
      // first pass counts the parts
      int count = 0;
      int length = text.length();
      int index;
      for (int start = 0; length >= start; start = index + 1) {
         index = text.indexOf(separator, start);
         count++;
         if (index == -1) {
            break;
         }
      }

      String[] parts = new String[count];
      int start = 0;

      for(int part = 0; start < length; ++part) {
         int end = text.indexOf(separator, start);
         if (end < start) {
            end = length;
         }

         parts[part] = text.substring(start, end);
         start = end + 1;
      }

      return parts;
   }
   public static final void readStrings(DataInputStream stream, boolean mainTable) {
      // The extra table is cleared first, so a failed read leaves it null rather than stale.
      if (!mainTable) {
         extraStringTable = null;
         extraStringOffsets = null;
      }

      try {
         String text = stream.readUTF();
         if (!mainTable) {
            extraStringTable = splitString(text, 126);
         } else {
            messages = splitString(text, 126);
         }
      } catch (Exception e) {
      }

   }
   public static final void loadGameData() {
      try {
         init();
         DataInputStream textStream;
         // Both tables come from the same stream in this order: the main table first, then the
         // extra table.
         readStrings(textStream = new DataInputStream("/t".getClass().getResourceAsStream("/t")), true);
         readStrings(textStream, false);
         textStream.close();
         String version;
         if ((version = ((MIDlet)GloftRSVE.instance).getAppProperty("MIDlet-Version")) != null) {
            String versionText = extraStringTable[23];
            if (version != null) {
               // The entry must contain "X.X.X". That five-character marker is replaced by the
               // version. Without it, substring throws and the outer catch skips all the loading
               // after this point.
               int marker = versionText.indexOf("X.X.X");
               extraStringTable[23] = new StringBuffer().append(versionText.substring(0, marker)).append(version).append(versionText.substring(marker + 5)).toString();
            }
         }

         Enemy.actorQueueA = new Actor[10];
         Enemy.actorQueueB = new Actor[10];
         loadSounds(-1);
         loadRecords();
         DataInputStream spriteStream = new DataInputStream("/m".getClass().getResourceAsStream("/m"));
         // These two headers from /m are needed later to read the image chunks and layers from /o.
         long imageHeader = spriteStream.readLong();
         long animSetHeader = spriteStream.readLong();
         int spriteCount = readValue(spriteStream, 1);
         panels = new Actor[spriteCount];

         for(int i = 0; i < spriteCount; ++i) {
            int size = readValue(spriteStream, 3);
            panels[i] = readSprite(i, spriteStream, size);
         }

         spriteStream.close();
         DataInputStream dataStream;
         int imageCount = readValue(dataStream = new DataInputStream("/o".getClass().getResourceAsStream("/o")), 1);
         images = new Image[imageCount];
         spriteSheets = new SpriteSheet[imageCount];

         // Each call loads one chunk and returns false after the last one.
         do {
         } while(loadImageChunk(imageHeader, dataStream, false));

         int animSetCount = readValue(dataStream, 1);
         Actor.spriteIndex = new int[animSetCount];
         Actor.moduleRects = new byte[animSetCount][];
         Actor.regionData = new byte[animSetCount][];
         Actor.frameData = new byte[animSetCount][];
         Actor.regionOffsets = new short[animSetCount][];
         Actor.frameIndexTable = new short[animSetCount][];

         do {
         } while(readAnimationSet(animSetHeader, dataStream, true));

         dataStream.close();
         SpriteSheet.initCache(0, 90);
         SpriteSheet.initCache(0, attackMode ? 120 : 90);
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
   public static final void drawBriefingScreen(Graphics g) {
      drawPanel(g, 120, 150, -1, 0, 0);
      drawPanel(g, 120, 150, -1, 1, 0);
      fillGradient(g, 0, 25, 125, 18, 6292822, 12846083, 1, 0);
      fillGradient(g, -3, 187, 243, 24, 12846083, 1639573, 1, 0);
      fillGradient(g, 0, 211, 240, 90, 1511244, 1639573, 1, 1);
      g.setColor(16724736);
      g.fillTriangle(172, 204, 164, 194, 180, 194);
      g.setColor(16777215);
      g.drawLine(0, 25, 125, 25);
      g.drawLine(0, 43, 125, 43);
      g.drawLine(-3, 187, 243, 187);
      g.drawLine(-3, 211, 243, 211);
      g.drawLine(127, 187, 127, 211);
      renderFrame(g, 125, 25, 107, 110, false);
      g.drawRect(125, 25, 107, 110);
      g.setColor(0);
      g.fillRect(0, 309, 240, 11);
      g.fillRect(0, 0, 240, 10);
      drawText(g, missionResults[9], 21, 192, Graphics.TOP | Graphics.LEFT, 32, 0);
      drawText(g, missionResults[8], 21, 29, Graphics.TOP | Graphics.LEFT, 32, 0);
      drawText(g, 89, 151, 192, Graphics.TOP | Graphics.HCENTER, 32, 0);
      drawText(g, 90, 197, 192, Graphics.TOP | Graphics.HCENTER, 32, 0);
      drawText(g, 87, 120, 304, Graphics.TOP | Graphics.HCENTER, 32, 0);
      int textId;
      if ((textId = missionResults[7]) == 0) {
         textId = -1;
      }

      drawAnimRun(g, textId, 4, 214, 232, 85, 12, Graphics.TOP | Graphics.LEFT, 2, 24, 32, 0);
   }
   public static final void updateUnlockFlags() {
      stageSelectUnlocked = false;
      specialStageUnlocked = false;
      difficultyUnlocks = 0;
      // The unlocks follow maxChoice. Above 0 unlocks stage select and difficultyUnlocks 1, above 1
      // the special stage, and above 5 sets difficultyUnlocks 2. For example, maxChoice 3 gives
      // both unlocks and 1.
      if (maxChoice > 0) {
         difficultyUnlocks = 1;
         stageSelectUnlocked = true;
      }

      if (maxChoice > 1) {
         specialStageUnlocked = true;
      }

      if (maxChoice > 5) {
         difficultyUnlocks = 2;
      }

   }

    /**
     * Opens the in-game pause menu (state 30) on its first row, Resume. The mission stays loaded
     * and is drawn behind the menu; Resume goes back to state 0 where play stopped.
     */
    public static final void openPauseMenu() {
        setState((byte) 30);
        selectedRow = 0;
    }

    // Fire on the letterboxed panel of sub-state 3 ends it: play resumes, and entering sub-state 0
    // also clears the panel's text slots (cooldowns 5, 16 and 21).
    public static final void closePanel() {
        setState((byte) 0, 0);
    }

    /**
     * Drops the mission before a new one loads (state 24), before the menus reload (state 5) and
     * on quitting (state 7). missionResult and missionResults are kept: state 5 and the score tally after
     * it still read them.
     */
    public static final void resetGame() {
        resetState();
        // Each restart lowers the rating (rateMission); a new mission starts with none.
        restartCount = 0;
        // A round timer still shown (stage 10, a scope stage's wave) would run out at once in the
        // next mission, whose elapsedSeconds starts again at 0.
        timerVisible = false;
        // loadStage sets them again for a scope stage. Left set, loadGameData drops the menu's
        // sheets 0 to 3 as it does a scope stage's, and altMode keeps a later stage from being
        // saved as the one to continue.
        attackMode = false;
        altMode = false;
        // No area is loaded. Otherwise setLevel would clear that slot of the next mission's
        // freshly read area tables.
        currentArea = -1;
        // loadStage only ever grows these to the largest area; initLevel sizes the grid from them.
        levelColumns = 0;
        levelRows = 0;
        sprites = null;
        actorGrid = null;
        activeActors = null;
        drawHead = -1;
        layerPair[0] = null;
        layerPair[1] = null;
        backdropImage = null;
        backdropGraphics = null;
        System.gc();
    }

    /**
     * Reads the links of the "more games" portal from the MIDlet's URL-* properties into urls, in
     * urlPropertyKeys order. The menu offers "more games" (hasPortalLinks) only when a link is set, and
     * the exit link that state 23 opens (upgradeUrl) is the operator's page, URL-OPERATOR.
     */
    public static final void loadUrls() {
        boolean found = false;
        for (int i = 0; i < urlPropertyKeys.length; i++) {
            String url = GloftRSVE.instance.getAppProperty(urlPropertyKeys[i]);
            if (url != null) {
                url = url.trim();
                // An empty value counts as no link.
                if (url.length() == 0) {
                    url = null;
                }
            }
            urls[i] = url;
            if (url != null) {
                found = true;
            }
        }
        hasPortalLinks = found;
        upgradeUrl = urls[urlPropertyKeys.length - 1];
    }

    /**
     * Clears what is tied to places on the map being left, before a mission (loadStage) or another
     * area (runLoadStep) is loaded: the three effect queues, the scripted camera path and the enemy
     * trail rings. Actors and followers stay; an area change moves them.
     */
    public static final void prepareLoad() {
        effectSlotsA[0] = 0;
        effectSlotsC[0] = 0;
        effectSlotsB[0] = 0;
        for (int k = 0; k < 10; k++) {
            effectSlotsA[k * 3 + 3] = -1;
            effectSlotsC[k * 3 + 3] = -1;
            effectSlotsB[k * 3 + 3] = -1;
        }
        waypointCount = 0;
        waypointIndex = 0;
        Enemy.trailLen = 0;
        System.gc();
    }

    /**
     * Mission set-up once the whole level is read (last step of loadStage): sizes the actor grid,
     * the draw lists, the route tables, the restart buffers and the map backdrop for this level,
     * then resets every level actor into play. saveCheckpoint(-1), called next, snapshots the result.
     */
    public static final void initLevel() {
        // These still hold the last mission's result and counts, which the briefing preview
        // (renderFrame), the score and the rating would read.
        missionResult = 0;
        Actor.escapes = 0;
        Actor.deaths = 0;
        Actor.selected = 0;
        for (int k = 1; k <= 6; k++) {
            missionResults[k] = 0;
        }

        // Grid cells are gridCellWidth wide and gridCellHeight high (set per stage by loadStage) and cover
        // the largest area, levelColumns by levelRows tiles.
        int columns = (levelColumns << tileShift) / Viewport.gridCellWidth + 1;
        int rows = (levelRows << tileShift) / Viewport.gridCellHeight + 1;
        actorGrid = new Actor[rows][columns];
        columnPixelX = new short[columns];
        rowPixelY = new short[rows];
        for (int c = 0; c < columns; c++) {
            columnPixelX[c] = (short) (c * Viewport.gridCellWidth);
        }
        for (int r = 0; r < rows; r++) {
            rowPixelY[r] = (short) (r * Viewport.gridCellHeight);
        }

        // Any level actor can be in view, plus the grenades and blast pieces that spawnChild links
        // into the grid while the level runs (nine at once when a timed round runs out).
        activeActors = new Actor[sprites.length + 32];
        drawNext = new short[activeActors.length];
        drawHead = -1;

        int regions = regionBounds.length;
        nextHop = new byte[regions][regions];
        pathCost = new byte[regions][regions];
        nodeOrder = new byte[regions];
        inQueue = new boolean[regions];
        nodeReached = new boolean[regions];
        // A pass queues each direct neighbour once per edge, so two edges between the same pair
        // of regions take two places.
        bfsOrder = new byte[regions + edgeFrom.length];
        pathIndex = 0;
        pathCount = 0;
        for (int r = 0; r < regions; r++) {
            // buildRoutes queues every region it reaches; one that was not reached starts a new
            // pass, so findNextStep finds a row for every region.
            if (!inQueue[r]) {
                nodeOrder[pathCount++] = (byte) r;
                inQueue[r] = true;
            }
            while (pathIndex < pathCount) {
                buildRoutes();
            }
        }

        // saveState writes at most 25 shorts per actor.
        Actor.saveBuffer = new short[sprites.length * 25];
        Actor.saveIndex = new int[sprites.length];

        // drawMap keeps the visible tiles in a backdrop that wraps at one tile more than the view's
        // width and two more than its height (tileSize is a power of two). The attack-mode inset
        // uses a smaller part of it.
        alignedWidth = (Viewport.viewWidth + tileSize) & ~(tileSize - 1);
        alignedHeight = (Viewport.viewHeight + 2 * tileSize) & ~(tileSize - 1);
        backdropImage = Image.createImage(alignedWidth, alignedHeight);
        backdropGraphics = backdropImage.getGraphics();
        // Scope stages show the whole view as a still picture around the scope's inset; paintWorld
        // draws it first on every frame. It is painted once, here.
        if (attackMode) {
            offscreenImage = Image.createImage(240, 320);
            drawMap(offscreenImage.getGraphics());
            // The scope's centre on screen, which paintWorld moves with the inset and the target
            // indicators point out from.
            hoverSprite = new Actor();
        }
        // The arrow and badge actor that loadStage clears and the target and enemy indicators and
        // the hint box draw (animations 28 + direction, 18 + direction, the badge icon): a copy
        // of the level's HUD icon actor.
        indicator = hudSprite.cloneAt((short) 0, (short) 0, 0, 0);

        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].reset(false);
            }
        }
        // reset leaves the leader in groupState 1, walking to a target that nothing has set yet; the
        // squad starts standing, as restartLevel leaves it.
        if (Follower.leader.groupState != 9) {
            Follower.regroup();
        }

        // The first type 28 actor is the mission actor (missionActor: its count, time limit and won
        // text are read in play and at the end); the objective that saveCheckpoint(-1) saves and
        // restartLevel restores (currentObjective) is another one, preferably one that starts
        // active.
        missionActor = null;
        currentObjective = null;
        for (int i = 0; i < sprites.length; i++) {
            Actor actor = sprites[i];
            if (actor == null || actor.type != 28) {
                continue;
            }
            if (missionActor == null) {
                missionActor = actor;
            } else if (currentObjective == null || (currentObjective.flags & 8) == 0 && (actor.flags & 8) != 0) {
                currentObjective = actor;
            }
        }
        if (currentObjective == null) {
            currentObjective = missionActor;
        }

        // Free play, which also draws the whole HUD strip.
        setState((byte) 0, 0);
    }

    /**
     * After the last stage, the special one, is won: keeps its best score in stageBestScores before the
     * caller saves the records. Its score is the running total of its timed rounds, scopeScore;
     * computeScore does not run for it.
     */
    public static final void finishStages() {
        int stage = currentStage - 1;
        if (scopeScore > stageBestScores[stage]) {
            stageBestScores[stage] = scopeScore;
        }
    }

    // Per-tick HUD timer. Slot 14 is set to 20 when a type-47 actor is hit by anything but a
    // type 46, and its death shows the kill count (message 58) only while the slot is positive.
    // The timers that are drawn (slots 9, 11, 24) count down in drawHud(Graphics).
    public static final void updateHud() {
        if (cooldowns[14] > 0) {
            cooldowns[14]--;
        }
    }

    /**
     * Serves the music request (musicPending) once free play runs. setState raises it when play
     * starts after the briefing; updateFrame serves it only when an intro script runs, so a
     * mission without one would stay silent. The track is the mission's, as chosen there.
     */
    public static final void updateSounds() {
        if (musicPending && screenState == 0) {
            musicPending = false;
            playSound(currentStage == 0 ? 17 : attackMode ? 18 : currentStage < 7 ? 19 : 20);
        }
    }

    // readValue and readByteArray end in "throw rethrow(e)". Errors pass as they are; anything
    // else becomes a RuntimeException with the cause's class and message (EOFException has no
    // message of its own).
    public static final RuntimeException rethrow(Throwable e) {
        if (e instanceof Error) {
            throw (Error) e;
        }
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new RuntimeException(e.toString());
    }

    /**
     * Actor templates: readSprite reads row [template] for every actor record of /m, /l1 to /l11
     * and /b. 23 shorts a row: flags, animation set, first animation, bounds left, top, right,
     * bottom, then params[0] (the actor type) to params[15]. tools/MakeData.java writes the records
     * that use them and says what each parameter does.
     */
    public static final short[][] actorTemplates = {
            // 0, 1: menu panels (type 31) on animation sets 0 and 3.
            {0, 0, 0, 0, 0, 0, 0, 31, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
            {0, 3, 0, 0, 0, 0, 0, 31, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
            // 2: squad member (Follower), health 200, lost-debrief text 1041.
            {0x122C, 2, 0, -6, -20, 6, 0, 2, -1, -1, -1, -1, -1, 200, 0, 0, -1, -1, 1041, -1, -1, -1, -1},
            // 3: enemy whose defeat wins the mission (params[7] 3), health 100.
            {0x030C, 0, 0, -10, -32, 10, 0, 0, -1, -1, -1, -1, 0, -1, 3, -1, -1, -1, 100, 0, 0, 0, 0},
            // 4: hostage (type 5); its death loses the mission.
            {0x062C, 3, 0, -6, -16, 6, 0, 5, -1, -1, -1, -1, -1, -1, 4, -1, -1, -1, 1041, -1, -1, -1, -1},
            // 5: mission actor (type 28): objective texts, 60 s, won and lost texts.
            {0, 3, 0, -16, -16, 16, 16, 28, -1, -1, -1, -1, 1, 0, 1038, 1038, 60, 1040, 1041, -1, -1, -1, -1},
            // 6: grenade pickup (type 19).
            {0x060C, 3, 0, -8, -8, 8, 8, 19, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
            // 7: scope-stage hostile (type 46).
            {0x0404, 0, 0, -10, -32, 10, 0, 46, -1, -1, -1, -1, -1, 0, -1, -1, 0, 0, 0, -1, -1, -1, -1},
            // 8: wave (type 49) of 30 s.
            {0x0008, 3, 0, 0, 0, 0, 0, 49, -1, -1, -1, 30, -1, 0, -1, -1, -1, -1, -1, -1, 0, -1, 0},
            // 9: global helper; each record of /b sets its type.
            {0, 3, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
            // 10: door (type 7): the squad stands below it (params[7] 4), snake cam help 128, every
            // entry order, snake cam allowed; each record links its entry point in params[1] and
            // its room in params[2].
            {0x061C, 3, 0, -8, -8, 8, 8, 7, -1, -1, -1, -1, -1, -1, 4, -1, -1, -1, -1, -1, 128, -1, 1},
            // 11: room (type 6) behind a door, roofed until the door opens.
            {0x0008, 3, 0, -56, -40, 56, 40, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
            // 12: entry point (type 40) a door activates: heading up, hold and engage on arrival.
            {0, 3, 0, 0, 0, 0, 0, 40, -1, -1, 0, 1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1},
            // 13: exit (type 42) into another area; each record gives the area and entry tile.
            {0x0008, 3, 0, -16, -16, 16, 16, 42, -1, -1, -1, 1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}
    };

    /**
     * First step of loadGameData (at boot and after every mission): the fonts, the actor
     * templates and the stage count, which the records and actors read next need.
     */
    public static final void init() {
        // The first call loads the two font packs; later calls only flush their cache.
        loadFontData();
        templates = actorTemplates;
        // loadRecords, next, keeps one best score per stage, 0 to finalStage.
        finalStage = stageStartTimes.length - 1;
    }

    // ---- mission end, camera and scope-stage helpers ----

    /**
     * Ends the mission. result 1 is a success and -1 a failure; who is the actor that decided it
     * (a lost hostage or follower, the killed target, the leader when the round timer runs out).
     * Only the first call of a mission counts: missionResult keeps its result until restartLevel or
     * the next mission sets it back to 0. State 5 lets the world run in slow motion while
     * actionTimer falls by 2 from 36 to 20, then shows the result card (cooldowns[15] 1) with the
     * debrief text missionActor.params[10] of the mission actor, or on a failure goes on to the
     * debrief of currentObjective.params[11]: the actor that was lost, which restartLevel swaps
     * back for the checkpoint's. The camera pans to who before missionResult is set, because
     * startPan refuses to move once missionResult is -1.
     */
    public static final void endMission(Actor who, int result) {
        if (missionResult == 1 || missionResult == -1) {
            return;
        }
        // An even start, so that the card's paint meets actionTimer 0 and computes the score.
        setState((byte) 5, 36);
        // setState refuses state 5 only while state 6 waits for its key; the end is then dropped.
        if (gameState != 5) {
            return;
        }
        if (who != null) {
            startPan(who.posX, who.posY, 3);
            if (result != 1) {
                currentObjective = who;
            }
        }
        missionResult = result;
        if (result == 1) {
            cooldowns[15] = 1;
        }
    }

    /**
     * Puts the squad at the entry point of the area just loaded (runLoadStep), facing the way the
     * exit actor gave (entryDirection); the loading step then lines the cursor and camera up.
     */
    public static final void setPlayerPosition(short x, short y) {
        for (Follower follower = Follower.leader; follower != null; follower = follower.next) {
            follower.setPosition(x, y);
            follower.direction = entryDirection;
        }
    }

    /**
     * Puts the camera centre on (x, y), clamped to the map as updateCamera clamps it, and drops a
     * pan in progress so that the next updateCamera leaves the camera there.
     */
    public static final void centerCamera(short x, short y) {
        cameraX = (short) (x - Viewport.centerX);
        cameraY = (short) (y - Viewport.centerY);
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > cameraMaxX) {
            cameraX = cameraMaxX;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > cameraMaxY) {
            cameraY = cameraMaxY;
        }
        pushSteps = -1;
        pushX = 0;
        pushY = 0;
    }

    /**
     * Called by an enemy whose alert has run out (aggroTimer below 0) while a hostage (type 5) is
     * its target. lockedTarget is the first such enemy that can still shoot (a stun or its death
     * clears it): while its target is a hostage, that hostage is lost and the mission fails.
     */
    public static final void checkEnd() {
        if (lockedTarget != null && lockedTarget.selTarget >= 0) {
            Actor hostage = sprites[lockedTarget.selTarget];
            if (hostage.type == 5) {
                endMission(hostage, -1);
            }
        }
    }

    /**
     * Adds points to the scope-stage score: the number drawn after label 96 at the top left
     * (drawHud(Graphics)) and after label 1028 on the arena result card.
     */
    public static final void addScore(int points) {
        scopeScore += points;
    }

    /**
     * Opens the hint box that paintFrame draws at the top while cooldowns[23] is positive (the box
     * type 51 actors fill), with text textId and no badge. It stays until cooldowns[23] is set
     * back to -1 (a type 51 actor, a command icon, a restart).
     */
    public static final void showHint(int textId) {
        alertId = textId;
        alertType = -1;
        cooldowns[23] = 1;
    }

    /**
     * Clears the mission-end, wave, escort and grenade-hold state for a new stage (loadStage) and
     * for a restart (restartLevel, which then takes activeGroups back from its checkpoint).
     */
    public static final void resetMissionState() {
        missionResult = 0;
        cooldowns[15] = 0;
        lockedTarget = null;
        activeGroups = 0;
        lastSpawnSlot = 0;
        activeWaveId = -1;
        escortCountdown = -1;
        Follower.escortPhase = 0;
        Follower.frozen = false;
    }

    /**
     * The first enemy that keeps a hostage as its target after its alert ran out (Enemy.updateAI).
     * Its stun or death clears it; checkEnd reads it.
     */
    public static Enemy lockedTarget;

    // Wave and escort state of the scope stages, written and read by Actor types 47, 49, 84
    // and 85.
    /** Wave groups still running; each finished group takes one off, and at 0 the next groups start. */
    public static int activeGroups;
    /** Thresholds for waveProgress (clock seconds since the stage began), set by the type 85 actor. */
    public static int waveTimeLow;
    public static int waveTimeMid;
    public static int waveTimeHigh;
    /** Last slot of the type 84 spawner that was used. */
    public static short lastSpawnSlot;
    /** params[13] of the running type 49 wave, -1 between waves (written only). */
    public static short activeWaveId = -1;
    /**
     * 15-tick beats left of an escort (params[4] of the type 49 actor that starts it, the same
     * count as that actor's own timer), -1 when none runs. updateGame counts it down.
     */
    public static byte escortCountdown = -1;
    /** Set to 5 when an escort starts (written only). */
    public static int escortState;

    // Flags and counters of single actor types.
    /** Type 47 actors that got away (written only). */
    public static int escapedCount;
    /** Type 58 actors lost after they were counted in cooldowns[4] (written only). */
    public static int lostCount;
    /** Facing for the squad at the next area's entry point (params[5] of the exit actor). */
    public static short entryDirection;
    /** Marker list the objective actor clears, laid out like effectSlotsA (written only). */
    public static int[] objectiveSlots = new int[31];
    /** Read by Actor type 7 (forced link); nothing sets it. */
    public static boolean alternateMode;
    /** Cleared when a type 47 actor dies (written only). */
    public static boolean enemyAlert;
    /** Set on the first paint that wants hostage health bars; the bars show from the next one. */
    public static boolean barsReady;
    /** Set when an actor completes or is defeated, and when an enemy dies. */
    public static boolean statusChanged;
    /** Screen y from which the cursor over water (tile 4) shows the water cursor; nothing sets it. */
    public static int groundLimit;
    /** Limits the cursor step to 4 (Follower.processInput); nothing sets it. */
    public static boolean clampInput;
}
