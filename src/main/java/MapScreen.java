/*
 * Runs one in-level screen of a wave-based defense game on MIDP: run() is the loop that reads
 * keys, calls update() to advance the camera, waves, enemies, units and tutorial, then has the
 * canvas repaint through paint(). The game state lives in static fields that every method reads
 * and writes. The map is an int array of packed cells, and an off-screen image that wraps around
 * holds the drawn tiles, so only the row or column that scrolls into view is redrawn. The
 * constructor must run first to load resources and tables. startLevel() then resets one level and
 * calls initView() before the loop updates that level. Helpers near the end lay out and draw
 * glyph-code text and do fixed-point maths: scaling, rotation, square roots and color blends.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen {
   /**
    * Level mode: 0 plays the per-level tables, 1 builds every wave from the random tier tables, 2
    * runs the scripted tutorial stages; startLevel sets it and many branches test it.
    */
   static int levelType = 0;
   /**
    * Strip one tile wide with a vertical color gradient; drawCell paints the part of it that
    * matches the cell's world row behind each tile.
    */
   private static Image gradientImage;
   private static Graphics gradientGraphics;
   /**
    * Per-kind scores, added into score when mode 1 enters state 103.
    */
   static int[] killScores = new int[5];
   static int score = 0;
   /**
    * Replaced in initView with the view size; half its width and height turn the camera center
    * into the top-left offset.
    */
   private static Rect viewport = new Rect(0, 0, 0, 0);
   /**
    * Where the camera is heading, always clamped by setCameraTarget; updateCamera eases
    * cameraX/cameraY towards it.
    */
   private static int cameraTargetX = 0;
   private static int cameraTargetY = 0;
   /**
    * Movement of the camera in the last updateCamera call; a move of a whole tile or more makes
    * updateMapImage redraw everything, because edge redraws alone would skip rows or columns.
    */
   private static int viewDeltaX = 0;
   private static int viewDeltaY = 0;
   /**
    * Camera center in world pixels.
    */
   private static int cameraX = 0;
   private static int cameraY = 0;
   /**
    * Clamp limits for the camera center; minCameraY is lowered by the footer height, and
    * showBubble/closeBubble add and remove bubbleHeight on maxCameraY so bottom rows can scroll
    * above the open panel.
    */
   private static int minCameraX;
   private static int maxCameraX;
   private static int maxCameraY;
   private static int minCameraY;
   /**
    * Sign (-1, 0, 1) of the last camera move on each axis; updateMapImage uses it to pick the edge
    * row or column that has just come into view.
    */
   private static int cameraDirY = 0;
   private static int cameraDirX = 0;
   /**
    * World pixel at the top-left of the view; every world coordinate is drawn minus these.
    */
   static int offsetX = 0;
   static int offsetY = 0;
   /**
    * Game frame counter, bumped by paint when not paused and twice more per loop in fast forward;
    * spawning, bubbles, hints and blinking are all timed in it.
    */
   protected static int frame = 1;
   /**
    * Counts painted frames except on screen 12; run asks the canvas to update its size every tenth
    * count.
    */
   protected static int tickCounter = 1;
   protected static boolean running = false;
   /**
    * Target loop period in milliseconds; run sleeps for whatever part of it rendering did not use,
    * but never less than 5 ms.
    */
   protected static int frameDelayMillis = 45;
   private static long frameStartMillis;
   private static long frameEndMillis;
   private static long frameTimeMillis;
   /**
    * All sizes are 16 pixels; tileShift is log2 of tileWidth and is recomputed in the constructor,
    * and the code mixes shifts by tileShift with multiplications by tileWidth and cellHeight, so
    * these must stay equal powers of two.
    */
   static int cellWidth = 16;
   static int cellHeight = 16;
   static int tileWidth = 16;
   static int tileHeight = 16;
   static int cellShift = 4;
   static int tileShift = 4;
   static int effectSize = 16;
   /**
    * Map size in cells; mapData is indexed row * mapWidth + col.
    */
   static int mapWidth = 1;
   static int mapHeight = 1;
   // Each cell packs the terrain tile in bits 0-7, the placed item or tower in bits 8-15
   // and an item level in bits 16-23.
   static int[] mapData = new int[mapWidth * mapHeight];
   /**
    * Two enemy paths; spawned enemies take them alternately, and the last point of path 0 is used
    * as the spawn row and the cursor's start.
    */
   static Vector[] pathLists = new Vector[2];
   static int[] pathCells = null;
   /**
    * Set to 98 in mode 1 and 97 in mode 2 before the level's data is loaded.
    */
   static int levelIndex = 0;
   /**
    * Pool of 60 enemies used as a ring: spawnIndex is the next slot to fill, so it also holds the
    * oldest enemy.
    */
   static Enemy[] enemies = new Enemy[60];
   /**
    * Enemies spawned in the current wave; update treats zero or less as the wave being cleared.
    */
   static int spawnedCount = 0;
   static int clearedCount = 0;
   private static int spawnIndex = 0;
   /**
    * Paid out at 25 percent when a wave is cleared, then reset to zero.
    */
   static int waveReward = 0;
   /**
    * When not -1, update spawns three type-5 objects at this enemy's position every frame.
    */
   static int lastEnemyIndex = -1;
   /**
    * Frames to wait after a group spawns before the next one; spawnEnemies recomputes it from
    * group size and speed.
    */
   private static int spawnIntervalFrames = 200;
   /**
    * Integer.MAX_VALUE means no cleared wave is waiting; otherwise the frame the last wave was
    * cleared, and the next wave starts ten frames later.
    */
   private static int waveEndFrame = Integer.MAX_VALUE;
   private static int lastSpawnTick = -1000;
   /**
    * The footer wave counter blinks for 40 frames after this frame.
    */
   private static int waveStartFrame = -1000;
   /**
    * Per level, per wave, per group: a byte triple of enemy kind, count and level.
    */
   static byte[][][][] levelData = new byte[16][][][];
   /**
    * waveIndex is the next wave to load from the level; currentWave is the one shown in the
    * footer.
    */
   private static int waveIndex = 0;
   private static int currentWave = 0;
   /**
    * Groups of the current wave in the same byte-triple form; group i spawns into laneQueues[i].
    */
   static byte[][] waveData = new byte[0][0];
   private static byte[] pendingBytes = null;
   /**
    * Index of the next group of waveData to spawn, also the lane it fills; it returns to 0 after
    * the last group.
    */
   private static int spawnGroup = 0;
   /**
    * True while groups of the current wave remain to spawn; startNextWave clears it after the last
    * group, and the wave-end branch of update sets it again.
    */
   static boolean waveActive = true;
   /**
    * One queue per group holding that group's spawned enemies; startNextWave sizes them to the
    * group counts and update derives the progress bar from their sizes.
    */
   static final Vector[] laneQueues = new Vector[3];
   static final boolean[] laneActive = new boolean[3];
   static int laneCount = 0;
   /**
    * Incremented per spawned group and reset in startLevel; startNextWave does nothing while it is
    * 2 or more.
    */
   static int spawnCounter = 0;
   /**
    * Glyph codes drawn centered in the footer; update rebuilds them from the first group's level
    * byte once enemies have spawned.
    */
   private static int[] enemyLevelText = new int[0];
   /**
    * Waves generated so far in mode 1; minus one and capped at 9, it picks the row of the tier
    * tables.
    */
   private static int endlessWave = 0;
   private static boolean[] unlockedFlags = new boolean[8];
   /**
    * Tutorial step 0 to 7, advanced only by nextTutorialStage; it chooses dialog texts, allowed
    * cells and the lists on offer.
    */
   private static int stage = 0;
   /**
    * Cursor moves counted during tutorial stage 1; fifteen of them end the stage.
    */
   private static int moveCount = 0;
   /**
    * Tutorial progress counters: A counts type-105 units built, B counts units sold (raised in any
    * mode), C counts type-107 units built, D counts barrier items placed in mode 2.
    */
   private static int stageCounterA = 0;
   private static int stageCounterB = 0;
   private static int stageCounterC = 0;
   private static int stageCounterD = 0;
   /**
    * Frame a timed tutorial stage began; -1000 means not started.
    */
   static int stageStartFrame = -1000;
   /**
    * Four tutorial waves, each one group of {kind, count, level}.
    */
   private static byte[][][] tutorialWaves = {{{4, 1, 1}}, {{4, 10, 2}}, {{3, 3, 1}}, {{3, 6, 2}}};
   /**
    * Tutorial cells as {x, y}: stage 2 uses entry 0, stage 4 entries 1 to 4, and stage 6 any
    * entry, with entry 4 required before the first sale.
    */
   private static byte[][] stagePositions = {{9, 10}, {8, 10}, {8, 8}, {9, 8}, {11, 11}};
   private static byte[] stageTargetCell = {10, 9};
   private static byte[] stageBonusCell = {11, 10};
   /**
    * Per-level lists of unit and item types on offer; in mode 0 unitList and itemList point at
    * these rows rather than copies.
    */
   static int[][] levelUnits = new int[16][20];
   static int[][] levelItems = new int[16][20];
   static int[] unitList = new int[20];
   static int[] itemList = new int[20];
   /**
    * Per-level slots that the constructor fills with -1 for none, then sets the first enemy slot
    * for some levels.
    */
   static int[][] levelNewUnits = new int[16][4];
   static int[][] levelNewItems = new int[16][4];
   static int[][] levelNewEnemies = new int[16][4];
   /**
    * bubbleOpen says the bottom panel is up; bubbleKeepsOpen false lets update close it
    * bubbleAutoCloseFrames after bubbleOpenFrame; waveEndBubble switches its content to the
    * wave-end texts.
    */
   private static boolean bubbleOpen = false;
   private static boolean bubbleKeepsOpen = true;
   private static boolean waveEndBubble = false;
   private static int bubbleAutoCloseFrames = 50;
   private static int bubbleOpenFrame = -1000;
   /**
    * Frame at which the level's intro bubble or tutorial dialog appears; a busy bubble pushes it
    * 40 frames later.
    */
   private static int hintFrame = 0;
   private static int portraitFrame = 0;
   /**
    * Line starts of the bubble text, copied from textScratch by copyText and ended by -32768, so a
    * later layout into textScratch does not change the open bubble.
    */
   private static short[] bubbleLines = new short[250];
   private static int[] bubbleText = null;
   /**
    * Rows looked up by showBubble: entry 0 is a text pair number and entry 2 a portrait frame.
    */
   static int[][] bubblePortraits = new int[1][];
   /**
    * Cursor cell as {column, row}, kept inside the map by the key handling.
    */
   static int[] cursorPos = {0, 0};
   static int[] exitPos = {0, 0};
   /**
    * True when a 2x2 build area at the cursor is free; the target sprite is only drawn then.
    */
   private static boolean largeAreaFree = false;
   /**
    * Key repeat: each fresh direction press restarts the timer, and once a key has been held
    * longer than holdDelayMillis the cursor moves again on every loop.
    */
   private static long holdStartMillis = 0L;
   static int holdDelayMillis = 300;
   /**
    * Frame of the last refused tray opening; paint flashes the effect sprite on the cursor for
    * four frames after it.
    */
   private static int lastRefusedFrame = -1000;
   /**
    * Heights of the pause strip and bottom panel in pixels, recomputed in initView from the
    * portrait sprite, font and trayMargin.
    */
   private static int trayHeight = 36;
   private static int bubbleHeight = 66;
   private static int trayMargin = 2;
   /**
    * Parallel arrays for the open tray: entries -1, -2 and -3 are the close, next-wave and speed
    * buttons, values of 101 and up are unit types, and 1 to 6 are item types.
    */
   static int[] visibleItems;
   private static boolean[] itemEnabled;
   private static boolean[] itemFits;
   private static int[] itemWidths;
   /**
    * Sum of all entry widths plus a 5-pixel gap per entry, which is the period at which the tray
    * strip repeats.
    */
   private static int trayTotalWidth;
   static int selectedItem = 0;
   /**
    * The bottom panel's visible height, eased towards panelTargetOffset by update so the bubble
    * slides in and out.
    */
   private static int panelOffset = 0;
   private static int panelTargetOffset = 0;
   /**
    * Widest tray entry plus 4; used as the height of the tray strip.
    */
   private static int itemMaxWidth = 16;
   static int itemIconWidth = 16;
   static int itemIconHeight = 16;
   static int itemBoxWidth = 16;
   static int itemBoxHeight = 16;
   /**
    * Indexed by unit type minus 101; placing a large unit clears its flag, so only one of each
    * large type can be built, and startLevel sets them all back.
    */
   public static boolean[] unitBuildable = new boolean[16];
   /**
    * A large unit placed at lastPlacedFrame triggers a hint bubble 30 frames later; the minimum
    * value keeps that from firing.
    */
   private static int lastPlacedItem = 0;
   private static int lastPlacedFrame = -2147483647;
   /**
    * Kind of cell the tray opened on: 0 empty build ground, 1 build ground with a unit (sell), 2
    * low ground for items, 3 anything else (buttons only).
    */
   private static int cursorType = 0;
   /**
    * When set, run calls update three times per loop.
    */
   private static boolean fastForward = false;
   /**
    * No waves spawn on their own until the player picks next wave from the tray.
    */
   private static boolean beforeFirstWave = true;
   /**
    * 50 is the main menu and 100 and up are in-level: 104 waits for the first wave, 100 plays, 101
    * shows the tray, 105 is held by a bubble, 102 follows the last campaign wave, 103 shows the
    * result, 106 offers a retry, and 107 asks to quit.
    */
   public static int screenState = 50;
   /**
    * State to return to when the tray or a dialog closes; setScreenState records it.
    */
   private static int previousState = -1;
   /**
    * paused stops update and frame counting; pauseOverlay makes paint hand drawing to GameScreen.
    */
   public static boolean paused = false;
   private static boolean pauseOverlay = false;
   protected static Sprite fontNormal;
   protected static Sprite fontAlt;
   private static Sprite effectSprite;
   private static Sprite dialogTileSprite;
   protected static Sprite backgroundSprite;
   private static Sprite tileSetSprite;
   private static Sprite spriteA;
   private static Sprite spriteB;
   private static Sprite spriteC;
   private static Sprite spriteD;
   private static Sprite spriteE;
   /**
    * Enemy sprites indexed by enemy kind 0 to 4; the marked set below uses the same index and is
    * picked for enemies whose altSprite flag setLaneMarked raised.
    */
   protected static Sprite[] enemySprites = new Sprite[5];
   protected static Sprite[] markedEnemySprites = new Sprite[5];
   protected static Sprite largeTowerBase;
   protected static Sprite spriteG;
   protected static Sprite spriteH;
   protected static Sprite smallTowerSprite;
   protected static Sprite spriteJ;
   protected static Sprite spriteK;
   protected static Sprite spriteL;
   protected static Sprite spriteM;
   protected static Sprite itemSprite;
   protected static Sprite barrierSprite;
   private static Sprite portraitSprite;
   private static Sprite cursorSprite;
   private static Sprite targetSprite;
   private static Sprite nextWaveIcon;
   private static Sprite closeIcon;
   private static Sprite fastForwardIcon;
   private static Sprite normalSpeedIcon;
   protected static Sprite moneyIcon;
   /**
    * 32 unit vectors about 11 degrees apart, scaled to a length of about 256, built in the
    * constructor and searched by directionIndex.
    */
   static short[] directionX = new short[32];
   static short[] directionY = new short[32];
   /**
    * Marquee offsets per slot; run resets scrollSlot every loop and each scrolling string drawn
    * takes the next slot, so a string keeps its own offset as long as draw order stays the same
    * each frame.
    */
   private static int[] scrollOffsets = new int[10];
   protected static int scrollSlot = 0;
   /**
    * Starting stock of each item type per level; itemStock is the live stock indexed by item type.
    */
   static int[][] levelItemCounts = new int[16][10];
   static int[] itemStock = new int[10];
   /**
    * Ring of 20 {cell, last trigger frame} pairs for placed barriers, filled by placeItem and read
    * by canTrigger.
    */
   private static int[][] barrierCells = new int[20][2];
   private static int barrierCellIndex = 0;
   /**
    * Player money; moneyText holds its glyph codes for the footer and update rebuilds them every
    * frame.
    */
   private static int money = 5000;
   private static int[] moneyText = {0};
   static int[] levelMoney = new int[16];
   /**
    * Progress bar numerator and denominator set by update from the lane queues.
    */
   private static int barMax = 0;
   private static int barValue = 0;
   /**
    * Inside bonusBlinkFrames after lastBonusFrame the progress bar blinks and shows as full.
    */
   static int lastBonusFrame = 0;
   private static int bonusBlinkFrames = 40;
   /**
    * Wall-clock start used to report elapsed seconds to Main while Main.paused is set.
    */
   private static long startMillis = 0L;
   static short[] killCounts = new short[5];
   static int efficiencyTotal = 0;
   /**
    * Pairs of {min, max} enemies per group for each of the ten tiers; tier t uses entries 2t and
    * 2t+1.
    */
   private static int[] groupSizeRanges = {3, 5, 5, 7, 5, 10, 6, 12, 12, 14, 12, 16, 16, 18, 18, 20, 12, 20, 15, 20};
   /**
    * Per tier, three candidate lists of enemy kinds, one per group; startNextWave picks one kind
    * from each at random.
    */
   private static int[][][] tierEnemyKinds = {{{4}, {4}, {4, 0, 1, 2}}, {{4}, {4, 0, 1, 2}, {4, 0, 1, 2, 3}},
         {{4, 0, 1, 2}, {0, 1, 2}, {0, 1, 2, 3}}, {{4, 0, 1, 2, 3}, {0, 1, 2}, {3}},
         {{0, 1, 2}, {0, 1, 2}, {0, 1, 2}}, {{0, 1, 2}, {0, 1, 2}, {3}}, {{0, 1, 2}, {4, 0, 1, 2, 3}, {3}},
         {{4, 0, 1, 2}, {4, 0, 1, 2}, {4, 0, 1, 2, 3}}, {{0, 1, 2}, {0, 1, 2}, {3}},
         {{0, 1, 2, 3}, {4, 0, 1, 2, 3}, {3}}};
   /**
    * Per tier, one candidate list per bonus card; rollBonusItems draws one item from each list.
    */
   private static int[][][] tierBonusItems = {{{2}}, {{1}, {3, 2, 6, 4, 5, 1}}, {{6}, {3, 2, 6, 4, 5, 1}},
         {{5}, {3, 2, 6, 4, 5, 1}}, {{4}, {3, 2, 6, 4, 5, 1}}, {{3}, {3, 2, 6, 4, 5, 1}, {3, 2, 6, 4, 5, 1}},
         {{5}, {3, 2, 6, 4, 5, 1}, {3, 2, 6, 4, 5, 1}},
         {{4}, {3, 2, 6, 4, 5, 1}, {3, 2, 6, 4, 5, 1}, {3, 2, 6, 4, 5, 1}},
         {{3, 2, 6, 4, 5, 1}, {3, 2, 6, 4, 5, 1}, {3, 2, 6, 4, 5, 1}, {3, 2, 6, 4, 5, 1}}, {{6}}};
   /**
    * Bonus cards of the last cleared mode-1 wave: an item type or -1 when the drawn item is not on
    * offer; cardsReady and cardCount say whether any, and how many, were granted.
    */
   private int[] cardItems;
   private boolean cardsReady = false;
   private int cardCount = 0;
   /**
    * Drawing state of the gradient strip kept between initView calls: gradientLine is the next
    * line to paint and gradientStep the index into the color cycles.
    */
   private static int gradientLine = 0;
   static int[] bgTopColorA = new int[16];
   static int[] bgTopColorB = new int[16];
   static int[] bgBottomColorA = new int[16];
   static int[] bgBottomColorB = new int[16];
   /**
    * Color cycles of 100 steps for the gradient's top and bottom; the first half runs from color A
    * to B and the second back, so cycling through them loops without a jump.
    */
   private static int[] gradientTop = new int[100];
   private static int[] gradientBottom = new int[100];
   private static int gradientStep = 0;
   /**
    * Tray carousel scroll in pixels; scrollPos eases towards scrollTarget in update.
    */
   private static int scrollTarget = 0;
   private static int scrollPos = 0;
   /**
    * Set while updateMapImage draws and cleared when it returns.
    */
   private static boolean rendering = false;
   /**
    * Ring-buffer image of the map: a view's worth of cells plus padding on each axis, where world
    * cell (c, r) is drawn at slot (c mod viewCellsX, r mod viewCellsY), so scrolling only needs
    * the newly exposed row or column drawn.
    */
   private static Image mapImage = null;
   private static Graphics mapImageGraphics = null;
   private static int mapPixelWidth = 0;
   private static int mapPixelHeight = 0;
   private static int viewCellsX = 0;
   private static int viewCellsY = 0;
   /**
    * Window of world cells: first column, column past the view, first row, row past the view.
    */
   private static int[] renderCells = new int[4];
   private static int padCellsY = 3;
   private static int padCellsX = 3;
   /**
    * Ring slots being drawn now and on the last call; a changed slot means a new row or column is
    * in view.
    */
   private static int renderColStart = 0;
   private static int renderRowStart = 0;
   private static int lastColStart = 0;
   private static int lastRowStart = 0;
   private static int renderColTarget = 0;
   private static int renderRowTarget = 0;
   /**
    * Where paint draws the ring image so world pixels line up with the screen, in the range 1 to
    * the image size.
    */
   private static int scrollPixelX = 0;
   private static int scrollPixelY = 0;
   /**
    * Forces updateMapImage to redraw the whole window; set whenever map contents change.
    */
   private static boolean mapDirty = true;
   /**
    * 40 {x, y} byte pairs of barrier cells, -1 when unused; paint draws barriers from these every
    * frame because their look depends on level bits that change, so they are not baked into the
    * ring image.
    */
   private static byte[] barrierPositions;
   private static int barrierPositionIndex;
   /**
    * textScratch receives each layout's line starts; textSource, textSourceIndex and textSourceRow
    * remember the last setText arguments for relayoutText.
    */
   private static short[] textScratch = new short[250];
   private static int textLineCount;
   private static int[] textSource = null;
   private static int textSourceIndex = -1;
   private static int textSourceRow = -1;
   /**
    * sqrtIterations caps the Newton steps in sqrt.
    */
   private static int sqrtIterations = 16;
   private static int sqrtShift = 32;
   /**
    * Sine of each whole degree times 255, peaking at 255 at index 90 and falling to -255 at 270;
    * rotatePoint reads cosine as the entry 90 degrees further.
    */
   public static short[] sinTable = {0, 4, 8, 13, 17, 22, 26, 31, 35, 39, 44, 48, 53, 57, 61, 65, 70, 74, 78, 83, 87, 91, 95,
         99, 103, 107, 111, 115, 119, 123, 127, 131, 135, 138, 142, 146, 149, 153, 156, 160, 163, 167, 170, 173, 177,
         180, 183, 186, 189, 192, 195, 198, 200, 203, 206, 208, 211, 213, 216, 218, 220, 223, 225, 227, 229, 231,
         232, 234, 236, 238, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 251, 252, 253, 253, 254, 254,
         254, 254, 254, 255, 254, 254, 254, 254, 254, 253, 253, 252, 251, 251, 250, 249, 248, 247, 246, 245, 243,
         242, 241, 239, 238, 236, 234, 232, 231, 229, 227, 225, 223, 220, 218, 216, 213, 211, 208, 206, 203, 200,
         198, 195, 192, 189, 186, 183, 180, 177, 173, 170, 167, 163, 160, 156, 153, 149, 146, 142, 138, 135, 131,
         127, 123, 119, 115, 111, 107, 103, 99, 95, 91, 87, 83, 78, 74, 70, 65, 61, 57, 53, 48, 44, 39, 35, 31, 26,
         22, 17, 13, 8, 4, 0, -4, -8, -13, -17, -22, -26, -31, -35, -39, -44, -48, -53, -57, -61, -65, -70, -74, -78,
         -83, -87, -91, -95, -99, -103, -107, -111, -115, -119, -123, -127, -131, -135, -138, -142, -146, -149, -153,
         -156, -160, -163, -167, -170, -173, -177, -180, -183, -186, -189, -192, -195, -198, -200, -203, -206, -208,
         -211, -213, -216, -218, -220, -223, -225, -227, -229, -231, -232, -234, -236, -238, -239, -241, -242, -243,
         -245, -246, -247, -248, -249, -250, -251, -251, -252, -253, -253, -254, -254, -254, -254, -254, -255, -254,
         -254, -254, -254, -254, -253, -253, -252, -251, -251, -250, -249, -248, -247, -246, -245, -243, -242, -241,
         -239, -238, -236, -234, -232, -231, -229, -227, -225, -223, -220, -218, -216, -213, -211, -208, -206, -203,
         -200, -198, -195, -192, -189, -186, -183, -180, -177, -173, -170, -167, -163, -160, -156, -153, -149, -146,
         -142, -138, -135, -131, -127, -123, -119, -115, -111, -107, -103, -99, -95, -91, -87, -83, -78, -74, -70,
         -65, -61, -57, -53, -48, -44, -39, -35, -31, -26, -22, -17, -13, -8, -4};

   /**
    * Sets up the whole game once: fills level tables, loads sounds, configs and sprite packs,
    * builds the direction table and lookup tables of other classes, and ends by showing the main
    * menu; packs are loaded before the getSprite calls that read from them.
    */
   public MapScreen() {
      // Every new-enemy, new-unit and new-item slot starts as -1, then the first enemy slot is set
      // for levels 0, 1, 3, 5 and 9.
      for (int row = 0; row < levelNewEnemies.length; row++) {
         for (int col = 0; col < levelNewEnemies[row].length; col++) {
            levelNewEnemies[row][col] = -1;
            levelNewUnits[row][col] = -1;
            levelNewItems[row][col] = -1;
         }
      }
      levelNewEnemies[0][0] = 4;
      levelNewEnemies[1][0] = 3;
      levelNewEnemies[3][0] = 0;
      levelNewEnemies[5][0] = 2;
      levelNewEnemies[9][0] = 1;
      SoundManager.loadSounds();
      laneQueues[0] = new Vector<>();
      laneQueues[1] = new Vector<>();
      laneQueues[2] = new Vector<>();
      ResourceLoader.loadTowerConfig();
      ResourceLoader.loadLevelConfig();
      ResourceLoader.loadTextConfig();
      pathLists[0] = new Vector<>();
      pathLists[1] = new Vector<>();
      // Angle in hundredths of a degree, stepped by 1125; rotatePoint gets angle / 100, so the
      // real angles are 0, 11, 22, 33, 45 ... degrees.
      int angle = 0;

      for (int i = 0; i < directionX.length; i++) {
         // Rotates (0, 100) and scales the percent-sized result to 256; at i = 0, y = 100 * (255
         // << 8) >> 16 = 99 and scaleByPercent(256, 99) = 253, giving (0, 253); at i = 8 (90
         // degrees) the vector is about (-256, 0).
         int[] point = rotatePoint(0, 0, 0, 100, angle / 100);
         directionX[i] = (short) scaleByPercent(256, point[0]);
         directionY[i] = (short) scaleByPercent(256, point[1]);
         angle += 1125;
      }

      barrierPositions = new byte[80];
      barrierPositionIndex = 0;
      GameScreen.initGame();
      GameEffects.loadSprites();
      ResourceLoader.loadPack(ResourceLoader.idxIngame);
      backgroundSprite = ResourceLoader.getSprite(ResourceLoader.idxBackground);
      spriteA = ResourceLoader.getSprite(ResourceLoader.idxEnemy2);
      spriteB = ResourceLoader.getSprite(ResourceLoader.idxEnemy0);
      spriteC = ResourceLoader.getSprite(ResourceLoader.idxEnemy1);
      spriteD = ResourceLoader.getSprite(ResourceLoader.idxEnemy3);
      spriteE = ResourceLoader.getSprite(ResourceLoader.idxEnemy4);
      enemySprites[4] = spriteE;
      enemySprites[0] = spriteB;
      enemySprites[1] = spriteC;
      enemySprites[2] = spriteA;
      enemySprites[3] = spriteD;
      largeTowerBase = ResourceLoader.getSprite(ResourceLoader.idxLargeTowerBase);
      spriteG = ResourceLoader.getSprite(ResourceLoader.ingameIdx7);
      spriteH = ResourceLoader.getSprite(ResourceLoader.ingameIdx8);
      smallTowerSprite = ResourceLoader.getSprite(ResourceLoader.idxSmallTowers);
      spriteJ = ResourceLoader.getSprite(ResourceLoader.ingameIdx10);
      ResourceLoader.loadPack(ResourceLoader.idxNpcs);
      markedEnemySprites[4] = ResourceLoader.getSprite(ResourceLoader.idxMarkedEnemy4);
      markedEnemySprites[0] = ResourceLoader.getSprite(ResourceLoader.idxMarkedEnemy0);
      markedEnemySprites[1] = ResourceLoader.getSprite(ResourceLoader.idxMarkedEnemy1);
      markedEnemySprites[2] = ResourceLoader.getSprite(ResourceLoader.idxMarkedEnemy2);
      markedEnemySprites[3] = ResourceLoader.getSprite(ResourceLoader.idxMarkedEnemy3);
      spriteK = ResourceLoader.getSprite(ResourceLoader.npcsIdx0);
      spriteL = ResourceLoader.getSprite(ResourceLoader.npcsIdx1);
      spriteM = ResourceLoader.getSprite(ResourceLoader.npcsIdx4);
      itemSprite = ResourceLoader.getSprite(ResourceLoader.idxItemIcons);
      barrierSprite = ResourceLoader.getSprite(ResourceLoader.idxBarrier);
      dialogTileSprite = ResourceLoader.getSprite(ResourceLoader.idxDialogTile);
      ResourceLoader.loadPack(ResourceLoader.idxIngame2);
      // First estimate of the panel height; initView recomputes it once the font sizes are known.
      trayHeight = (portraitSprite = ResourceLoader.getSprite(0)).height + 4;
      // Integer log2 of tileWidth: 16 halves to 8, 4, 2, 1, so tileShift becomes 4.
      int shift = 0;
      int width = tileWidth;

      while (width > 1) {
         width >>= 1;
         shift++;
      }

      tileShift = shift;
      Enemy.initTables();
      ParticleSystem.initPalettes();
      GameEffects.initTables();
      GameScreen.showMainMenu();
      GameScreen.startAction(50);
   }

   /**
    * Loads the in-level pack and the sprites that paint and the tray need, so it must run before a
    * level is drawn; releaseMapSprites drops them again.
    */
   protected static void loadMapSprites() {
      ResourceLoader.loadPack(ResourceLoader.idxIngameU);
      tileSetSprite = ResourceLoader.getSprite(ResourceLoader.idxTileSet);
      cursorSprite = ResourceLoader.getSprite(ResourceLoader.idxCursor);
      targetSprite = ResourceLoader.getSprite(ResourceLoader.idxTarget);
      nextWaveIcon = ResourceLoader.getSprite(ResourceLoader.idxNextWave);
      closeIcon = ResourceLoader.getSprite(ResourceLoader.idxClose);
      fastForwardIcon = ResourceLoader.getSprite(ResourceLoader.idxFastForward);
      normalSpeedIcon = ResourceLoader.getSprite(ResourceLoader.idxNormalSpeed);
      moneyIcon = ResourceLoader.getSprite(ResourceLoader.idxMoneyIcon);
      effectSprite = ResourceLoader.getSprite(ResourceLoader.idxEffect);
      System.gc();
   }

   /**
    * Nulls the level-only sprites so garbage collection can reclaim them; nothing may draw a level
    * until loadMapSprites runs again.
    */
   protected static void releaseMapSprites() {
      tileSetSprite = null;
      cursorSprite = null;
      targetSprite = null;
      closeIcon = null;
      fastForwardIcon = null;
      normalSpeedIcon = null;
      nextWaveIcon = null;
      moneyIcon = null;
      effectSprite = null;
      System.gc();
   }

   // Sorts tower types by cost, then by size.
   private static void sortItems(int[] items) {
      // Two bubble sorts: first by cost, then by size. The second only swaps on strictly greater
      // sizes, so it is stable and units of equal size keep their cost order. For example, costs
      // 30, 10, 20 with sizes 2, 1, 1 end as the cost-10 unit, the cost-20 unit, then the size-2
      // unit.
      boolean swapped;
      do {
         swapped = false;
         for (int i = 0; i < items.length - 1; i++) {
            if (UnitManager.unitStats[items[i] - 101][UnitManager.STAT_COST] > UnitManager.unitStats[items[i + 1] - 101][UnitManager.STAT_COST]) {
               int tmp = items[i];
               items[i] = items[i + 1];
               items[i + 1] = tmp;
               swapped = true;
            }
         }
      } while (swapped);
      do {
         swapped = false;
         for (int i = 0; i < items.length - 1; i++) {
            if (UnitManager.unitSizes[items[i] - 101] > UnitManager.unitSizes[items[i + 1] - 101]) {
               int tmp = items[i];
               items[i] = items[i + 1];
               items[i + 1] = tmp;
               swapped = true;
            }
         }
      } while (swapped);
   }

   /**
    * Sets the alternate-sprite flag on every enemy queued in one lane.
    */
   public static void setLaneMarked(int lane, boolean marked) {
      for (int i = 0; i < laneQueues[lane].size(); i++) {
         ((Enemy) laneQueues[lane].elementAt(i)).altSprite = marked;
      }
   }

   /**
    * Builds the view for the current map: the ring image when asked to or when missing, camera
    * clamps, a camera snapped to the cursor, the gradient strip and the bottom text box.
    * startLevel calls it after the level data is loaded because the clamps need the map size.
    */
   public static void initView(boolean recreate) {
      createMapImage(recreate);
      viewport = new Rect(Main.viewWidth, Main.viewHeight);
      minCameraX = Main.viewWidth >> 1;
      minCameraY = (Main.viewHeight >> 1) - GameScreen.footerHeight;
      maxCameraX = mapWidth * tileWidth - (Main.viewWidth >> 1);
      maxCameraY = mapHeight * tileHeight - (Main.viewHeight >> 1);
      // Centers horizontally on the cursor cell but aims at its top edge vertically; update later
      // centers on the cell in both axes.
      setCameraTarget((cursorPos[0] << tileShift) + (tileWidth >> 1), cursorPos[1] << tileShift);
      // Snapping both coordinates keeps the camera from sliding in from where the last level left
      // it.
      cameraX = cameraTargetX;
      cameraY = cameraTargetY;
      // A strip already at least two tiles tall is kept; otherwise a new one one tile wide and as
      // tall as the whole map is made.
      if (gradientImage != null && gradientImage.getHeight() >= tileHeight << 1) {
         if (gradientImage == null || gradientImage.getHeight() < tileHeight << 1) {
            gradientImage = Image.createImage(tileWidth, tileWidth * mapHeight - (tileWidth * mapHeight - Main.viewHeight >> 1));
         }
      } else {
         gradientImage = Image.createImage(tileWidth, tileWidth * mapHeight);
      }
      gradientGraphics = gradientImage.getGraphics();
      // Modes 1 and 2 use level 0's background colors.
      int level = levelIndex;
      if (levelType == 1 || levelType == 2) {
         level = 0;
      }
      // percentOf(50, i) runs 0 to 98 percent over each half; for i = 25 it is (25 << 8) / ((50 <<
      // 8) / 100) = 6400 / 128 = 50.
      for (int i = 0; i < gradientTop.length >> 1; i++) {
         gradientTop[i] = blendColor(bgTopColorA[level], bgTopColorB[level], percentOf(gradientTop.length >> 1, i));
         gradientBottom[i] = blendColor(bgBottomColorA[level], bgBottomColorB[level], percentOf(gradientBottom.length >> 1, i));
      }
      for (int i = gradientTop.length >> 1; i < gradientTop.length; i++) {
         gradientTop[i] = blendColor(bgTopColorB[level], bgTopColorA[level], percentOf(gradientTop.length >> 1, i - (gradientTop.length >> 1)));
         gradientBottom[i] = blendColor(bgBottomColorB[level], bgBottomColorA[level], percentOf(gradientBottom.length >> 1, i - (gradientTop.length >> 1)));
      }
      // Paints the background gradient line by line
      for (int y = 0; y < gradientImage.getHeight(); y += 32) {
         int start;
         // Each pass paints 32 lines starting from where the last one stopped, mixing top and
         // bottom by the line's percent of the image height; wrapping past the bottom moves
         // gradientStep on, so the colors cycle from call to call.
         for (int line = start = gradientLine; line < start + 32; line++) {
            gradientGraphics.setColor(blendColor(gradientTop[gradientStep], gradientBottom[gradientStep], percentOf(gradientImage.getHeight(), gradientLine)));
            gradientGraphics.drawLine(0, gradientLine, gradientImage.getWidth(), gradientLine);
            if (++gradientLine > gradientImage.getHeight()) {
               gradientLine %= gradientImage.getHeight();
               gradientStep = ++gradientStep % gradientTop.length;
            }
         }
      }
      // Inside a level the cached map image holds the old gradient, so all of it must be redrawn.
      if (screenState >= 100) {
         mapDirty = true;
      }
      // The bubble's text box sits to the right of the portrait and inside the panel, with
      // trayMargin on every side.
      trayHeight = portraitSprite.height + 2 * trayMargin;
      bubbleHeight = portraitSprite.height + 2 * trayMargin + GameScreen.softKeyLabel.height + 1;
      GameScreen.rects[GameScreen.bottomRectIndex] = new int[]{trayMargin + portraitSprite.width + trayMargin,
            Main.viewHeight - bubbleHeight + trayMargin, Main.viewWidth - 3 * trayMargin - portraitSprite.width,
            bubbleHeight - 2 * trayMargin};
   }

   /**
    * Returns to the first level and clears all six badge flags.
    */
   public static void resetLevelSelection() {
      levelIndex = 0;
      for (int i = 0; i < GameScreen.badgeUnlocked.length; i++) {
         GameScreen.badgeUnlocked[i] = false;
      }
   }

   /**
    * Raises a badge flag for each of the types 107, 109, 111, 113, 115 and 116 found in the
    * level's unit list, after clearing them all.
    */
   public static void updateBadges(int level) {
      for (int i = 0; i < GameScreen.badgeUnlocked.length; i++) {
         GameScreen.badgeUnlocked[i] = false;
      }
      for (int i = 0; i < levelUnits[level].length; i++) {
         switch (levelUnits[level][i]) {
            case 107:
               GameScreen.badgeUnlocked[0] = true;
               break;
            case 109:
               GameScreen.badgeUnlocked[1] = true;
               break;
            case 111:
               GameScreen.badgeUnlocked[2] = true;
               break;
            case 113:
               GameScreen.badgeUnlocked[3] = true;
               break;
            case 115:
               GameScreen.badgeUnlocked[4] = true;
               break;
            case 116:
               GameScreen.badgeUnlocked[5] = true;
               break;
            default:
               break;
         }
      }
   }

   /**
    * Resets every per-level counter, pool and timer, loads the level, places the cursor and
    * camera, then fills money and the lists on offer according to mode: per-level tables for 0,
    * persistent unlock flags for 1, empty lists for the tutorial.
    */
   public static void startLevel(int mode) {
      // Barrier slots are marked empty with -1 so paint skips them.
      for (int i = 0; i < barrierPositions.length; i += 2) {
         barrierPositions[i] = -1;
         barrierPositions[i + 1] = -1;
      }
      barrierPositionIndex = 0;
      mapDirty = true;
      for (int i = 0; i < killCounts.length; i++) {
         killCounts[i] = 0;
      }
      efficiencyTotal = 0;
      // The minimum frame keeps the 30-frame placement hint from firing until a large unit is
      // placed.
      lastPlacedFrame = -2147483647;
      levelType = mode;
      if (mode == 1) {
         levelIndex = 98;
      } else if (mode == 2) {
         levelIndex = 97;
      }
      // The intro bubble or first tutorial dialog appears at frame 11.
      hintFrame = 11;
      closeBubble();
      for (int i = 0; i < unitBuildable.length; i++) {
         unitBuildable[i] = true;
      }
      // Pooled enemies are only flagged dead so spawnEnemies can reuse the objects.
      for (int i = 0; i < enemies.length; i++) {
         if (enemies[i] != null) {
            enemies[i].dead = true;
         }
      }
      for (int i = 0; i < laneQueues.length; i++) {
         laneQueues[i].removeAllElements();
      }
      for (int i = 0; i < barrierCells.length; i++) {
         barrierCells[i][0] = 0;
         barrierCells[i][1] = 0;
      }
      barrierCellIndex = 0;
      lastSpawnTick = -1000;
      waveEndFrame = Integer.MAX_VALUE;
      waveStartFrame = -1000;
      lastRefusedFrame = -1000;
      lastBonusFrame = -1000;
      fastForward = false;
      spawnedCount = 0;
      clearedCount = 0;
      spawnIndex = 0;
      waveReward = 0;
      lastEnemyIndex = -1;
      laneCount = 0;
      spawnCounter = 0;
      waveIndex = 0;
      currentWave = 0;
      waveData = new byte[0][0];
      spawnGroup = 0;
      waveActive = true;
      barValue = 0;
      barMax = 0;
      frame = 0;
      beforeFirstWave = true;
      UnitManager.resetUnits();
      ParticleSystem.clearSlots();
      ResourceLoader.loadLevelExp(levelIndex);
      // The cursor starts on the row of the last point of path 0, half a screen to its right; on a
      // 240-pixel view that is 120 >> 4 = 7 cells.
      cursorPos[0] = ((int[]) pathLists[0].elementAt(pathLists[0].size() - 1))[0] + (Main.viewWidth >> 1 >> tileShift);
      cursorPos[1] = ((int[]) pathLists[0].elementAt(pathLists[0].size() - 1))[1];
      initView(false);
      GameEffects.clearObjects();
      GameEffects.spawnParticles(true);
      GameEffects.clearEffects();
      GameEffects.clearParticles();
      if (mode == 0) {
         for (int i = 0; i < itemStock.length; i++) {
            itemStock[i] = levelItemCounts[levelIndex][i];
         }
         money = levelMoney[levelIndex];
         unitList = levelUnits[levelIndex];
         itemList = levelItems[levelIndex];
      } else if (mode == 1) {
         endlessWave = 0;
         // Flag i equal to 1 offers unit type i + 105; a first pass counts the flags so the array
         // can be sized before a second pass fills it.
         byte[] towerFlags = PersistentStore.getData("ult");
         int towerCount = 0;
         for (int i = 0; i < towerFlags.length; i++) {
            if (towerFlags[i] == 1) {
               towerCount++;
            }
         }
         unitList = new int[towerCount];
         int next = 0;
         for (int i = 0; i < towerFlags.length; i++) {
            if (towerFlags[i] == 1) {
               unitList[next] = i + 105;
               next++;
            }
         }
         // Same two passes for items, where flag i offers item type i + 1.
         byte[] itemFlags = PersistentStore.getData("ulz");
         int itemCount = 0;
         for (int i = 0; i < itemFlags.length; i++) {
            if (itemFlags[i] == 1) {
               itemCount++;
            }
         }
         itemList = new int[itemCount];
         next = 0;
         for (int i = 0; i < itemFlags.length; i++) {
            if (itemFlags[i] == 1) {
               itemList[next] = i + 1;
               next++;
            }
         }
         // Mode 1 starts with no items in stock.
         itemStock = new int[itemStock.length];
         money = 1000;
         for (int i = 0; i < killScores.length; i++) {
            killScores[i] = 0;
         }
         score = 0;
      } else if (mode == 2) {
         stage = 0;
         moveCount = 0;
         stageCounterA = 0;
         stageCounterB = 0;
         stageCounterC = 0;
         stageCounterD = 0;
         stageStartFrame = -1000;
         for (int i = 0; i < unlockedFlags.length; i++) {
            unlockedFlags[i] = false;
         }
         money = 1400;
         unitList = new int[0];
         itemList = new int[0];
      }
      System.gc();
      panelOffset = 0;
      enemyLevelText = new int[0];
      moneyText = numberText("" + money);
      // Snapped again after the mode setup, then updateCamera derives offsetX and offsetY.
      setCameraTarget((cursorPos[0] << tileShift) + (tileWidth >> 1), cursorPos[1] << tileShift);
      cameraX = cameraTargetX;
      cameraY = cameraTargetY;
      updateCamera();
      // In mode 0 unitList is the level's own row, so this sorts levelUnits[levelIndex] in place.
      sortItems(unitList);
   }

   /**
    * Pausing works only in-level outside states 102, 103, 106 and 107, and only once; unpausing
    * returns GameScreen to screen 9. While Main.paused is set outside the tutorial, pausing
    * reports elapsed seconds to Main.tickTimer and resuming restarts startMillis.
    */
   public static void setPaused(boolean pause) {
      if (screenState != 50 && screenState != 103 && screenState != 102 && screenState != 106 && screenState != 107 && !paused && pause) {
         paused = true;
         pauseOverlay = true;
         GameScreen.showPauseMenu();
         SoundManager.stopAll();
         if (Main.paused && levelType != 2) {
            Main.tickTimer((int) ((System.currentTimeMillis() - startMillis) / 1000L));
         }
      }
      if (paused && !pause) {
         paused = false;
         pauseOverlay = false;
         GameScreen.screenId = 9;
         if (Main.paused && levelType != 2) {
            startMillis = System.currentTimeMillis();
         }
      }
   }

   /**
    * Returns true at most once every 20 frames for a barrier cell and stamps the frame when it
    * does; a cell not in the ring gives false.
    */
   public static boolean canTrigger(int cell) {
      for (int i = 0; i < barrierCells.length; i++) {
         if (barrierCells[i][0] == cell) {
            if (frame - barrierCells[i][1] >= 20) {
               barrierCells[i][1] = frame;
               return true;
            }
            return false;
         }
      }
      return false;
   }

   /**
    * Writes a type into bits 8 to 15 only when that byte is zero, so the addition works as a set.
    * A barrier (type 6) also sets bits 16 to 23 to 255 and enters both barrier rings, which
    * overwrite their oldest entries when full. For example tile 12 with a barrier becomes 12 + (6
    * << 8) + (255 << 16).
    */
   private static void placeItem(int type, int x, int y) {
      int cell = y * mapWidth + x;
      if ((mapData[cell] & 0xffff) >> 8 <= 0) {
         mapData[cell] += type << 8;
         if (type == 6) {
            mapData[cell] += 16711680;
            barrierCells[barrierCellIndex][0] = cell;
            barrierCells[barrierCellIndex][1] = 0;
            barrierCellIndex = ++barrierCellIndex % barrierCells.length;
            barrierPositions[barrierPositionIndex << 1] = (byte) x;
            barrierPositions[(barrierPositionIndex << 1) + 1] = (byte) y;
            barrierPositionIndex = ++barrierPositionIndex % (barrierPositions.length >> 1);
            if (levelType == 2) {
               stageCounterD++;
            }
         }
      }
   }

   /**
    * consume takes one from stock, and marking the map dirty redraws the cached image.
    */
   public static void dropItem(int x, int y, int type, boolean consume) {
      if (consume) {
         itemStock[type]--;
      }
      placeItem(type, x, y);
      mapDirty = true;
   }

   /**
    * Types below 6 draw item frame type - 1; a barrier picks a frame from its level. With 4 frames
    * the step is 255 / 4 = 63, so level 255 gives 4, capped to 3, drawing frame 0, and level 100
    * gives 1, drawing frame 2.
    */
   public static void drawItemIcon(Graphics graphics, int x, int y, int type, int level) {
      if (type >= 0) {
         if (type < 6) {
            itemSprite.frame = type - 1;
            itemSprite.setPosition(x, y);
            itemSprite.draw(graphics);
            return;
         }
         if (type == 6) {
            barrierSprite.setPosition(x, y);
            int step;
            if ((step = level / (255 / barrierSprite.frameCount)) > barrierSprite.frameCount - 1) {
               step = barrierSprite.frameCount - 1;
            }
            barrierSprite.frame = barrierSprite.frameCount - 1 - step;
            barrierSprite.draw(graphics);
         }
      }
   }

   /**
    * Fills the current group's lane with count pooled enemies, reused or newly made, alternating
    * paths by slot parity. Positions are in 8.8 fixed point, in a row that runs left from the
    * center of path 0's last cell, one cell apart. The interval that follows grows with count and
    * shrinks with speed: count 5 at speed 8 gives 5242880 / 2048 / 10 >> 1 = 128, plus 100, which
    * is 228 frames.
    */
   private static void spawnEnemies(int kind, int count, int wave) {
      spawnCounter++;
      int first = spawnIndex;
      laneQueues[spawnGroup].setSize(0);
      for (int i = first; i < first + count; i++) {
         int offset = i - first;
         if (enemies[spawnIndex] == null) {
            enemies[spawnIndex] = new Enemy(kind, wave, spawnIndex);
         } else {
            enemies[spawnIndex].spawn(kind, wave, spawnIndex);
         }
         enemies[spawnIndex].path = pathLists[i % 2];
         enemies[spawnIndex].posX = ((int[]) pathLists[0].elementAt(pathLists[0].size() - 1))[0] * cellHeight + (cellHeight >> 1) - (offset + 1) * cellHeight << 8;
         enemies[spawnIndex].posY = ((int[]) pathLists[0].elementAt(pathLists[0].size() - 1))[1] * cellHeight + (cellHeight >> 1) << 8;
         laneQueues[spawnGroup].addElement(enemies[spawnIndex]);
         spawnIndex = ++spawnIndex % enemies.length;
         spawnedCount++;
      }
      lastSpawnTick = frame;
      spawnIntervalFrames = ((count * 16 << 16) / (Enemy.unitStats[kind][Enemy.statSpeed] << 8) / 10 >> 1) + 100;
   }

   /**
    * Spawns the next group. Modes 0 and 2 load a wave from level or tutorial data on its first
    * group; mode 1 builds a random three-group wave. It does nothing in state 102, while two spawn
    * batches are counted, or before spawnIntervalFrames have passed since the last spawn.
    */
   private static void startNextWave() {
      if (screenState == 102) {
         return;
      }
      if (spawnCounter >= 2) {
         return;
      }
      if (levelType != 0 && levelType != 2 || frame - lastSpawnTick <= spawnIntervalFrames) {
         if (levelType == 1 && frame - lastSpawnTick > spawnIntervalFrames) {
            if (spawnGroup == 0) {
               int tier;
               if ((tier = ++endlessWave - 1) > 9) {
                  tier = 9;
               }
               // One enemy kind per group, each drawn from that tier's list for the group.
               int[] types = {tierEnemyKinds[tier][0][Math.abs(Main.random.nextInt() % tierEnemyKinds[tier][0].length)],
                     tierEnemyKinds[tier][1][Math.abs(Main.random.nextInt() % tierEnemyKinds[tier][1].length)],
                     tierEnemyKinds[tier][2][Math.abs(Main.random.nextInt() % tierEnemyKinds[tier][2].length)]};
               // Group sizes are drawn uniformly from the tier's range; tier 0 has 3 to 5, so
               // range is 3.
               int range = groupSizeRanges[(tier << 1) + 1] - groupSizeRanges[tier << 1] + 1;
               waveData = new byte[][]{{(byte) types[0], (byte) (groupSizeRanges[tier << 1] + Math.abs(Main.random.nextInt()) % range), (byte) endlessWave},
                     {(byte) types[1], (byte) (groupSizeRanges[tier << 1] + Math.abs(Main.random.nextInt()) % range), (byte) endlessWave},
                     {(byte) types[2], (byte) (groupSizeRanges[tier << 1] + Math.abs(Main.random.nextInt()) % range), (byte) endlessWave}};
               // Shuffles the three groups
               for (int i = 0; i < 10; i++) {
                  int roll;
                  // Each of ten rounds swaps one pair of groups with 25 percent chance each, and
                  // rolls of 75 to 99 leave the order unchanged.
                  if ((roll = Math.abs(Main.random.nextInt()) % 100) < 25) {
                     byte[] tmp = waveData[0];
                     waveData[0] = waveData[1];
                     waveData[1] = tmp;
                  }
                  if (roll >= 25 && roll < 50) {
                     byte[] tmp = waveData[0];
                     waveData[0] = waveData[2];
                     waveData[2] = tmp;
                  }
                  if (roll >= 50 && roll < 75) {
                     byte[] tmp = waveData[1];
                     waveData[1] = waveData[2];
                     waveData[2] = tmp;
                  }
               }
               // Every lane is emptied and sized to its group count before any group of the wave
               // spawns.
               laneCount = 0;
               for (int i = 0; i < waveData.length; i++) {
                  laneActive[i] = true;
                  laneQueues[i].removeAllElements();
                  laneQueues[i].setSize(waveData[i][1]);
                  laneCount++;
               }
            }
            spawnEnemies(waveData[spawnGroup][0], waveData[spawnGroup][1], waveData[spawnGroup][2]);
            // After the third group the wave stops spawning until update's wave-end branch starts
            // a new one.
            if (++spawnGroup >= 3) {
               spawnGroup = 0;
               waveActive = false;
            }
         }
      } else {
         if (spawnGroup == 0) {
            // The tutorial stops spawning once its four waves are used up.
            currentWave = waveIndex;
            if (levelType == 0) {
               waveData = levelData[levelIndex][currentWave];
            } else {
               if (currentWave >= tutorialWaves.length) {
                  return;
               }
               waveData = tutorialWaves[currentWave];
            }
            laneCount = 0;
            for (int i = 0; i < waveData.length; i++) {
               laneActive[i] = true;
               laneQueues[i].removeAllElements();
               laneQueues[i].setSize(waveData[i][1]);
               laneCount++;
            }
            // Starts the footer wave counter's blinking.
            waveStartFrame = frame;
         }
         spawnEnemies(waveData[spawnGroup][0], waveData[spawnGroup][1], waveData[spawnGroup][2]);
         // After the last group the next call loads the following wave.
         if (++spawnGroup >= waveData.length) {
            waveIndex++;
            spawnGroup = 0;
            waveActive = false;
         }
      }
   }

   /**
    * Rolls one bonus card per candidate list of the current tier. Only items in itemList are
    * granted, one to stock each, while the others become -1; cardsReady and cardCount say what was
    * granted.
    */
   private void rollBonusItems() {
      cardCount = 0;
      int tier;
      if ((tier = endlessWave - 1) > 9) {
         tier = 9;
      }
      cardsReady = false;
      cardItems = new int[tierBonusItems[tier].length];
      for (int i = 0; i < tierBonusItems[tier].length; i++) {
         int pick = Math.abs(Main.random.nextInt()) % tierBonusItems[tier][i].length;
         int item = tierBonusItems[tier][i][pick];
         boolean unlocked = false;
         for (int k = 0; k < itemList.length; k++) {
            if (itemList[k] == item) {
               unlocked = true;
            }
         }
         if (unlocked) {
            cardItems[i] = item;
            itemStock[item]++;
            cardsReady = true;
            cardCount++;
         } else {
            cardItems[i] = -1;
         }
      }
   }

   /**
    * Switches the screen state and runs its side effect: a level-specific bubble for 102, a result
    * bubble for 103 (mode 1 first adds killScores into score and checks the high-score table), the
    * menu for 50, and the close text for 101. With Main.paused set outside the tutorial, entering
    * a level from the menu starts the clock and returning to the menu reports the elapsed seconds.
    */
   public static void setScreenState(int state) {
      if (Main.paused && levelType != 2) {
         if (state >= 100 && screenState == 50) {
            startMillis = System.currentTimeMillis();
         } else if (state == 50) {
            Main.tickTimer((int) ((System.currentTimeMillis() - startMillis) / 1000L));
         }
      }
      if (state == 102) {
         showBubble(172 + (levelIndex << 1), 1, false, false, true, true);
      } else if (state == 103) {
         if (levelType == 1) {
            for (int i = 0; i < killScores.length; i++) {
               score += killScores[i];
            }
            if (HighScoreTable.isHighScore(score)) {
               showBubble(204, 0, false, false, true, true);
            } else {
               showBubble(205, 0, false, false, true, true);
            }
         } else {
            showBubble(117, 0, false, false, true, true);
         }
      } else if (state == 50) {
         GameScreen.showMainMenu();
         GameEffects.clearObjects();
         GameEffects.spawnParticles(false);
         SoundManager.stopAll();
      } else if (state == 101) {
         setText(ResourceLoader.textTable[100], 0, GameScreen.bottomRectIndex);
         copyText();
      }
      previousState = screenState;
      screenState = state;
   }

   /**
    * An entry is enabled when money covers the unit's cost and its type is still buildable; from
    * skips the fixed buttons.
    */
   private static void updateItemAvailability(int from) {
      for (int i = from; i < visibleItems.length; i++) {
         itemEnabled[i] = money >= UnitManager.unitStats[visibleItems[i] - 101][UnitManager.STAT_COST] && unitBuildable[visibleItems[i] - 101];
      }
   }

   /**
    * Checks a 1x1 or 2x2 area: every cell must be inside the map and its whole packed value must
    * lie between 10 and 26, which means build ground with no item and no level bits.
    */
   private static boolean isFreeBuildArea(int x, int y, boolean large) {
      int size = 1;
      if (large) {
         size = 2;
      }
      for (int cellX = x; cellX < x + size; cellX++) {
         for (int cellY = y; cellY < y + size; cellY++) {
            if (cellX >= mapWidth || cellY >= mapHeight) {
               return false;
            }
            int item = (mapData[cellY * mapWidth + cellX] & 0xffff) >> 8;
            if (mapData[cellY * mapWidth + cellX] > 26 || mapData[cellY * mapWidth + cellX] <= 9 || item != 0) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Searches from spawnIndex, the oldest ring slot, so the oldest live enemy in reach wins. A
    * quick box test comes before the squared-distance test against the sum of radii, and -1 means
    * no enemy or state 104.
    */
   public static int findEnemyAt(int x, int y, int radius) {
      if (screenState == 104) {
         return -1;
      }
      for (int i = 0; i < enemies.length; i++) {
         int index = (i + spawnIndex + enemies.length) % enemies.length;
         if (enemies[index] != null && !enemies[index].dead) {
            int dx = Math.abs(enemies[index].pixelX - x);
            int dy = Math.abs(enemies[index].pixelY - y);
            int reach = radius + enemies[index].radius;
            if (dx < reach && dy < reach && reach * reach > dx * dx + dy * dy) {
               return index;
            }
         }
      }
      return -1;
   }

   /**
    * Filled box with a white outline one pixel larger than the fill.
    */
   private static void drawBox(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(5404794);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(16777215);
      graphics.drawRect(x, y, width, height);
   }

   /**
    * Draws the tray as a horizontal carousel centered on the screen, followed by the selected
    * entry's description and, for units, rows with tier, price and enemy icons. With four or more
    * entries the strip repeats so it wraps around.
    */
   private static void drawItemTray(Graphics graphics) {
      int centerX = (Main.viewWidth >> 1) - scrollPos;
      // Enough copies to span the screen several times; with fewer than four entries run clamps
      // the selection, so one copy is enough.
      int repeats = (Main.viewWidth / trayTotalWidth + 1) * 3;
      int pass = -1;
      if (visibleItems.length < 4) {
         repeats = 1;
         pass = 0;
      }
      int trayY = (Main.viewHeight >> 1) - (trayHeight >> 1) - 20;
      // Keeps scrollPos within one strip period so the copies still cover the view.
      if (scrollPos > trayTotalWidth) {
         scrollPos %= trayTotalWidth;
         scrollTarget %= trayTotalWidth;
      } else if (scrollPos < -trayTotalWidth) {
         scrollPos %= trayTotalWidth;
         scrollTarget %= trayTotalWidth;
      }
      graphics.setClip(0, trayY + 1, Main.viewWidth, itemMaxWidth - 1);
      backgroundSprite.drawFrame(graphics, 0, trayY + 1, 0, Main.viewWidth / backgroundSprite.width + 1, 2);
      graphics.setClip(0, 0, Main.viewWidth, Main.viewHeight);
      graphics.setColor(16777215);
      graphics.drawRect(-1, trayY, Main.viewWidth + 1, itemMaxWidth - 1);
      for (; pass < repeats; pass++) {
         // Copy pass sits (pass - repeats / 3) periods from center; with 9 repeats, copies run
         // from -4 to +5 periods.
         int offset = (pass - repeats / 3) * trayTotalWidth;
         for (int i = 0; i < visibleItems.length; i++) {
            int item = visibleItems[i];
            int itemX = centerX - (itemWidths[0] >> 1) + offset;
            int selectedX = centerX - (itemWidths[selectedItem] >> 1) + offset;
            // Entries off screen are skipped, but offset still advances for them.
            if (itemX > -40 && itemX <= Main.viewWidth) {
               int itemY;
               if (visibleItems[i] >= 0) {
                  if (cursorType != 0 && cursorType != 1) {
                     itemY = trayY + (itemMaxWidth >> 1) - (itemSprite.height >> 1);
                     drawItemIcon(graphics, itemX, itemY, item, 255);
                  } else {
                     itemY = trayY + (itemMaxWidth >> 1) - (UnitManager.unitSizes[item - 101] >> 1);
                     UnitManager.drawUnit(graphics, -1, itemX, itemY, item);
                  }
               } else {
                  itemY = trayY + (itemMaxWidth >> 1) - (closeIcon.height >> 1);
                  if (visibleItems[i] == -1) {
                     closeIcon.frame = (frame >> 1) % closeIcon.frameCount;
                     closeIcon.setPosition(itemX, itemY);
                     closeIcon.draw(graphics);
                  } else if (visibleItems[i] == -2) {
                     nextWaveIcon.frame = (frame >> 1) % nextWaveIcon.frameCount;
                     nextWaveIcon.setPosition(itemX, itemY);
                     nextWaveIcon.draw(graphics);
                  } else if (visibleItems[i] == -3) {
                     if (fastForward) {
                        normalSpeedIcon.frame = (frame >> 1) % normalSpeedIcon.frameCount;
                        normalSpeedIcon.setPosition(itemX, itemY);
                        normalSpeedIcon.draw(graphics);
                     } else {
                        fastForwardIcon.frame = (frame >> 1) % fastForwardIcon.frameCount;
                        fastForwardIcon.setPosition(itemX, itemY);
                        fastForwardIcon.draw(graphics);
                     }
                  }
               }
               // Entries that are disabled or do not fit are covered with a background frame
               // clipped to their square.
               if (!itemEnabled[i] || !itemFits[i]) {
                  graphics.setClip(itemX, itemY, itemWidths[i], itemWidths[i]);
                  backgroundSprite.frame = 0;
                  backgroundSprite.setPosition(itemX, itemY);
                  backgroundSprite.draw(graphics);
                  graphics.setClip(0, 0, Main.viewWidth, Main.viewHeight);
               }
               int screenCenter = Main.viewWidth >> 1;
               // The selection frame blinks five frames in ten and is only drawn when the scroll
               // distance equals its right-edge offset from the screen center.
               if (i == selectedItem && frame % 10 > 4) {
                  int selectedRight = selectedX + itemWidths[selectedItem] - 12;
                  if (scrollTarget - scrollPos == selectedRight - screenCenter) {
                     graphics.setColor(16777215);
                     graphics.drawRect(itemX, itemY, itemWidths[i] - 1, itemWidths[i] - 1);
                     graphics.drawRect(itemX - 1, itemY - 1, itemWidths[i] - 1 + 2, itemWidths[i] - 1 + 2);
                  }
               }
            }
            offset += itemWidths[i] + 5;
         }
      }
      int infoY = trayY + itemMaxWidth + 2;
      int boxWidth = Main.viewWidth - 48 + 4;
      int boxHeight = fontNormal.height + 4;
      int[] text = null;
      // Description text: fixed texts for the three buttons, one text per unit type from 105 up
      // when building, a shared sell text, and one per item type 1 to 6.
      if (visibleItems[selectedItem] == -1) {
         text = ResourceLoader.textTable[63];
      } else if (visibleItems[selectedItem] == -2) {
         text = ResourceLoader.textTable[64];
      } else if (visibleItems[selectedItem] == -3) {
         if (fastForward) {
            text = ResourceLoader.textTable[66];
         } else {
            text = ResourceLoader.textTable[65];
         }
      } else if (visibleItems[selectedItem] > 101) {
         if (cursorType == 0) {
            text = ResourceLoader.textTable[37 + (visibleItems[selectedItem] - 105)];
         } else {
            text = ResourceLoader.textTable[60];
         }
      } else if (visibleItems[selectedItem] > 0 && visibleItems[selectedItem] <= 6) {
         text = ResourceLoader.textTable[49 + visibleItems[selectedItem] - 1];
      }
      drawBox(graphics, -1, infoY - 3, Main.viewWidth + 3, fontNormal.height + 4);
      drawCenteredScrollingString(graphics, infoY, text, 0, Main.viewWidth - 12);
      // For units in build or sell mode, rows show the tier, the price (build uses the unit's
      // price text, sell shows half the cost as the refund) and, for build, enemy icons for that
      // type range.
      if (visibleItems[selectedItem] >= 0 && (cursorType == 0 || cursorType == 1)) {
         int rowY = infoY + (fontNormal.height + 3);
         drawBox(graphics, (Main.viewWidth >> 1) - (boxWidth >> 1), rowY, boxWidth, boxHeight);
         drawString(graphics, 24, rowY + 2, ResourceLoader.textTable[67], 0);
         int barX = Main.viewWidth - 24 - 30;
         int item = visibleItems[selectedItem];
         int barY = rowY + (boxHeight >> 1) - 3;
         int rating = UnitManager.unitTiers[item - 101];
         graphics.setColor(0);
         graphics.fillRect(barX, barY, 31, 7);
         graphics.setColor(16777215);
         // A tier of 3 fills the first three 5-pixel squares, set 6 pixels apart inside the
         // 31-pixel bar.
         for (int i = 0; i < 5; i++) {
            if (i + 1 <= rating) {
               graphics.fillRect(barX + i * 6 + 1, barY + 1, 5, 5);
            }
         }
         int priceY = rowY + (boxHeight + 2);
         drawBox(graphics, (Main.viewWidth >> 1) - (boxWidth >> 1), priceY, boxWidth, boxHeight);
         int[] price = numberText("" + (UnitManager.unitStats[visibleItems[selectedItem] - 101][UnitManager.STAT_COST] >> 1));
         if (cursorType == 0) {
            price = UnitManager.priceTexts[visibleItems[selectedItem] - 101];
            drawString(graphics, 24, priceY + 2, ResourceLoader.textTable[115], 0);
         } else if (cursorType == 1) {
            drawString(graphics, 24, priceY + 2, ResourceLoader.textTable[71], 0);
         }
         drawString(graphics, Main.viewWidth - 24 - textWidth(price, 0) - 2 - moneyIcon.width, priceY + 2, price, 0);
         moneyIcon.setPosition(Main.viewWidth - 24 - moneyIcon.width, priceY + (boxHeight >> 1) - (moneyIcon.height >> 1));
         moneyIcon.draw(graphics);
         int rangeY = priceY + (boxHeight + 2);
         if (cursorType == 0) {
            drawBox(graphics, (Main.viewWidth >> 1) - (boxWidth >> 1), rangeY, boxWidth, boxHeight);
            drawString(graphics, 24, rangeY + 2, ResourceLoader.textTable[69], 0);
            Sprite icon = null;
            Sprite secondIcon = null;
            if (visibleItems[selectedItem] >= 105 && visibleItems[selectedItem] <= 107) {
               icon = spriteE;
               secondIcon = spriteD;
            } else if (visibleItems[selectedItem] >= 108 && visibleItems[selectedItem] <= 109) {
               icon = spriteE;
               secondIcon = spriteD;
            } else if (visibleItems[selectedItem] >= 112 && visibleItems[selectedItem] <= 113) {
               icon = spriteB;
            } else if (visibleItems[selectedItem] >= 114 && visibleItems[selectedItem] <= 115) {
               icon = spriteC;
            } else if (visibleItems[selectedItem] >= 110 && visibleItems[selectedItem] <= 111) {
               icon = spriteA;
            }
            if (icon != null) {
               icon.setPosition(Main.viewWidth - 24 - icon.width, rangeY + (boxHeight >> 1) - (icon.height >> 1));
               icon.frame = 0;
               icon.draw(graphics);
            }
            if (secondIcon != null) {
               secondIcon.setPosition(Main.viewWidth - 24 - (secondIcon.width << 1) - 2, rangeY + (boxHeight >> 1) - (secondIcon.height >> 1));
               secondIcon.frame = 0;
               secondIcon.draw(graphics);
            }
         }
         return;
      }
      // In item mode one row shows the stock of the selected item.
      if (cursorType == 2) {
         int rowY = (trayY + itemMaxWidth + 2) + (fontNormal.height + 3);
         if (visibleItems[selectedItem] >= 0) {
            int[] count = ResourceLoader.encodeText("" + itemStock[visibleItems[selectedItem]], true);
            drawBox(graphics, (Main.viewWidth >> 1) - (boxWidth >> 1), rowY, boxWidth, boxHeight);
            drawString(graphics, 24, rowY + 2, ResourceLoader.textTable[84], 0);
            drawString(graphics, Main.viewWidth - 24 - textWidth(count, 0), rowY + 2, count, 0);
         }
      }
   }

   /**
    * Game loop: handle keys by state, clear presses, update the level (three times with fast
    * forward) or the menu, render, then sleep for the rest of frameDelayMillis. It runs until
    * running is cleared.
    */
   public final void run() {
      running = true;
      while (running) {
         if (tickCounter % 10 == 0) {
            Main.canvas.updateSize();
         }
         // Marquee slots restart every frame so each scrolling string gets the same slot as
         // before.
         scrollSlot = 0;
         GameScreen.updateScroll();
         if (screenState >= 100) {
            // While a tutorial dialog is open, key 1 closes it; at stage 0 that starts the
            // tutorial and at stage 7 it returns to the menu.
            if (levelType == 2 && !paused && GameScreen.dialogOpen) {
               if (MainCanvas.pressed[1]) {
                  GameScreen.hideDialog();
                  if (stage == 0) {
                     nextTutorialStage();
                  } else if (stage == 7) {
                     GameScreen.startAction(50);
                     setScreenState(50);
                  }
               }
            } else if (paused && screenState != 107) {
               GameScreen.handleKeys();
            } else if (screenState != 100 && screenState != 104 || !MainCanvas.pressed[2] || paused) {
               // Any fresh direction press restarts the hold timer, so auto-repeat starts
               // holdDelayMillis after the latest press.
               if (MainCanvas.pressed[3] || MainCanvas.pressed[4] || MainCanvas.pressed[5] || MainCanvas.pressed[6]) {
                  holdStartMillis = System.currentTimeMillis();
               }
               long held = System.currentTimeMillis() - holdStartMillis;
               if (screenState != 100 && screenState != 104) {
                  if (screenState == 101) {
                     if (MainCanvas.pressed[3]) {
                        int previous = selectedItem;
                        // More than three entries wrap around, fewer clamp. The scroll moves by
                        // the 5-pixel gap plus half of each width: from a 16-pixel entry to a
                        // 24-pixel one that is 5 + 12 + 8 = 25.
                        if (visibleItems.length > 3) {
                           selectedItem--;
                           selectedItem = (visibleItems.length + selectedItem) % visibleItems.length;
                        } else if (selectedItem > 0) {
                           selectedItem--;
                        }
                        if (previous != selectedItem) {
                           scrollTarget -= 5 + (itemWidths[selectedItem] >> 1) + (itemWidths[previous] >> 1);
                        }
                     } else if (MainCanvas.pressed[4]) {
                        int previous = selectedItem;
                        if (visibleItems.length > 3) {
                           selectedItem = ++selectedItem % visibleItems.length;
                        } else if (selectedItem < visibleItems.length - 1) {
                           selectedItem++;
                        }
                        if (previous != selectedItem) {
                           scrollTarget += 5 + (itemWidths[selectedItem] >> 1) + (itemWidths[previous] >> 1);
                        }
                     } else if (MainCanvas.pressed[11]) {
                        // Only enabled entries that fit can be chosen.
                        if (itemEnabled[selectedItem] && itemFits[selectedItem]) {
                           if (visibleItems[selectedItem] > 0) {
                              if (cursorType == 0) {
                                 int type = visibleItems[selectedItem];
                                 int x = cursorPos[0];
                                 int y = cursorPos[1];
                                 // addUnit must accept before the cell is marked. A large unit
                                 // marks all four cells of its 2x2 area, becomes unbuildable and
                                 // arms the placement hint; the cost is paid afterwards.
                                 if (UnitManager.addUnit(type, x, y)) {
                                    placeItem(type, x, y);
                                    if (UnitManager.unitSizes[type - 101] > UnitManager.TILE_SIZE) {
                                       placeItem(type, x + 1, y);
                                       placeItem(type, x, y + 1);
                                       placeItem(type, x + 1, y + 1);
                                       unitBuildable[type - 101] = false;
                                       lastPlacedItem = type;
                                       lastPlacedFrame = frame;
                                    }
                                    money -= UnitManager.unitStats[type - 101][UnitManager.STAT_COST];
                                    if (type == 116) {
                                       UnitManager.refreshInRange(x, y, true);
                                    }
                                    if (levelType == 2) {
                                       if (type == 105) {
                                          stageCounterA++;
                                       } else if (type == 107) {
                                          stageCounterC++;
                                       }
                                    }
                                    mapDirty = true;
                                    SoundManager.playSound(1);
                                 }
                              } else if (cursorType == 2) {
                                 dropItem(cursorPos[0], cursorPos[1], visibleItems[selectedItem], true);
                              } else if (cursorType == 1 && UnitManager.selectedUnit != -1) {
                                 // Selling refunds half the cost and counts toward tutorial
                                 // counter B.
                                 int sold = UnitManager.removeUnit();
                                 mapDirty = true;
                                 money += UnitManager.unitStats[sold - 101][UnitManager.STAT_COST] >> 1;
                                 stageCounterB++;
                              }
                              setScreenState(previousState);
                           } else if (visibleItems[selectedItem] == -2) {
                              startNextWave();
                              beforeFirstWave = false;
                              setScreenState(100);
                           } else if (visibleItems[selectedItem] == -1) {
                              setScreenState(previousState);
                           } else if (visibleItems[selectedItem] == -3) {
                              fastForward = !fastForward;
                              setScreenState(previousState);
                           }
                           closeBubble();
                        }
                     } else if (MainCanvas.pressed[2] && !paused) {
                        setScreenState(previousState);
                        closeBubble();
                     }
                     // After moving the selection the bubble shows the text for the new entry;
                     // copyText moves the layout into the bubble's buffers.
                     if (MainCanvas.pressed[3] || MainCanvas.pressed[4]) {
                        if (visibleItems[selectedItem] > 0) {
                           if (cursorType != 0 && cursorType != 1) {
                              if (cursorType == 2) {
                                 setText(ResourceLoader.textTable[104 + visibleItems[selectedItem] - 1], 0, GameScreen.bottomRectIndex);
                              }
                           } else {
                              int towerIndex = visibleItems[selectedItem] - 105;
                              setText(ResourceLoader.textTable[towerIndex + 87], 0, GameScreen.bottomRectIndex);
                           }
                        } else if (visibleItems[selectedItem] == -1) {
                           setText(ResourceLoader.textTable[100], 0, GameScreen.bottomRectIndex);
                        } else if (visibleItems[selectedItem] == -2) {
                           setText(ResourceLoader.textTable[99], 0, GameScreen.bottomRectIndex);
                        } else if (visibleItems[selectedItem] == -3) {
                           if (fastForward) {
                              setText(ResourceLoader.textTable[102], 0, GameScreen.bottomRectIndex);
                           } else {
                              setText(ResourceLoader.textTable[101], 0, GameScreen.bottomRectIndex);
                           }
                        }
                        copyText();
                     }
                  } else if (screenState == 105) {
                     if (MainCanvas.pressed[1]) {
                        closeBubble();
                        setScreenState(previousState);
                     }
                  } else if (screenState == 102) {
                     if (MainCanvas.pressed[1]) {
                        setScreenState(50);
                        GameScreen.startAction(8);
                     }
                  } else if (screenState == 103) {
                     // In mode 0 the result leads to a retry dialog in state 106; other modes
                     // return to the menu.
                     if (MainCanvas.pressed[1]) {
                        if (levelType == 0) {
                           GameScreen.showDialog(ResourceLoader.textTable[142], true, true, GameScreen.dialogKindLarge, false);
                           closeBubble();
                           setScreenState(106);
                        } else {
                           setScreenState(50);
                           GameScreen.startAction(8);
                        }
                     }
                  } else if (screenState == 106) {
                     // Retry restarts the same mode and waits for the first wave in state 104.
                     if (MainCanvas.pressed[1]) {
                        startLevel(levelType);
                        setScreenState(104);
                        GameScreen.hideDialog();
                     } else if (MainCanvas.pressed[2]) {
                        setScreenState(50);
                        GameScreen.startAction(50);
                        GameScreen.hideDialog();
                     }
                  } else if (screenState == 107) {
                     if (MainCanvas.pressed[1]) {
                        setPaused(false);
                        GameScreen.startAction(50);
                        setScreenState(50);
                        GameScreen.hideDialog();
                     } else if (MainCanvas.pressed[2]) {
                        setScreenState(previousState);
                        GameScreen.hideDialog();
                     }
                  }
               } else if (MainCanvas.pressed[3] || MainCanvas.keyStates[3] && held > holdDelayMillis) {
                  if (cursorPos[0] > 0) {
                     cursorPos[0]--;
                     moveCount += levelType == 2 && stage == 1 ? 1 : 0;
                  }
               } else if (MainCanvas.pressed[4] || MainCanvas.keyStates[4] && held > holdDelayMillis) {
                  if (cursorPos[0] < mapWidth - 1) {
                     cursorPos[0]++;
                     moveCount += levelType == 2 && stage == 1 ? 1 : 0;
                  }
               } else if (MainCanvas.pressed[5] || MainCanvas.keyStates[5] && held > holdDelayMillis) {
                  if (cursorPos[1] > 0) {
                     cursorPos[1]--;
                     moveCount += levelType == 2 && stage == 1 ? 1 : 0;
                  }
               } else if (MainCanvas.pressed[6] || MainCanvas.keyStates[6] && held > holdDelayMillis) {
                  if (cursorPos[1] < mapHeight - 1) {
                     cursorPos[1]++;
                     moveCount += levelType == 2 && stage == 1 ? 1 : 0;
                  }
               } else if (MainCanvas.pressed[12]) {
                  fastForward = !fastForward;
               } else if (MainCanvas.pressed[11]) {
                  if (bubbleOpen) {
                     closeBubble();
                  } else {
                     int cell = cursorPos[1] * mapWidth + cursorPos[0];
                     boolean opened;
                     // Decides whether the item tray may open on the cursor cell and fills it
                     openTray: {
                        // The tutorial only lets the tray open at its stage cells: never in stages
                        // 0 and 1, stage 2 only at position 0 before any 105 unit exists, stage 5
                        // only at the target cell, stage 4 at positions 1 to 4, stage 6 at any
                        // position or the bonus cell.
                        if (levelType == 2) {
                           if (stage == 0 || stage == 1) {
                              opened = false;
                              break openTray;
                           }
                           if (stage == 2) {
                              if (cursorPos[0] != stagePositions[0][0] || cursorPos[1] != stagePositions[0][1] || stageCounterA > 0) {
                                 opened = false;
                                 break openTray;
                              }
                           } else if (stage == 5) {
                              if (cursorPos[0] != stageTargetCell[0] || cursorPos[1] != stageTargetCell[1]) {
                                 opened = false;
                                 break openTray;
                              }
                           } else if (stage == 4) {
                              boolean onTarget = false;
                              for (int i = 1; i < stagePositions.length; i++) {
                                 if (cursorPos[0] == stagePositions[i][0] && cursorPos[1] == stagePositions[i][1]) {
                                    onTarget = true;
                                 }
                              }
                              if (!onTarget) {
                                 opened = false;
                                 break openTray;
                              }
                           } else if (stage == 6) {
                              boolean onTarget = false;
                              for (int i = 0; i < stagePositions.length; i++) {
                                 if (cursorPos[0] == stagePositions[i][0] && cursorPos[1] == stagePositions[i][1]) {
                                    onTarget = true;
                                 }
                              }
                              if (cursorPos[0] == stageBonusCell[0] && cursorPos[1] == stageBonusCell[1]) {
                                 onTarget = true;
                              }
                              if (!onTarget) {
                                 opened = false;
                                 break openTray;
                              }
                           }
                        }
                        // Restarts the widest-entry measurement that the width loop below fills
                        // in.
                        itemMaxWidth = 0;
                        // Tile bytes up to 9 are item ground, and an occupied one refuses; 10 to
                        // 26 are build ground, selling if a unit or item is there and building
                        // otherwise; anything else shows only buttons.
                        if ((mapData[cell] & 0xff) <= 9) {
                           cursorType = 2;
                           if ((mapData[cell] & 0xffff) >> 8 != 0) {
                              opened = false;
                              break openTray;
                           }
                        } else if ((mapData[cell] & 0xff) <= 26 && (mapData[cell] & 0xff) > 9) {
                           if ((mapData[cell] & 0xffff) >> 8 != 0) {
                              cursorType = 1;
                           } else {
                              cursorType = 0;
                           }
                        } else {
                           cursorType = 3;
                        }
                        // Tutorial overrides: stage 3 shows only buttons, and stage 4 refuses
                        // occupied cells.
                        if (levelType == 2) {
                           if (stage == 3) {
                              cursorType = 3;
                           } else if (stage == 4) {
                              if ((mapData[cell] & 0xffff) >> 8 != 0) {
                                 opened = false;
                                 break openTray;
                              }
                           } else if (stage == 6) {
                              // In stage 6, position 4 is required until a sale happens, then the
                              // bonus cell, and the tray closes for good once a 107 unit is built.
                              if ((cursorPos[0] != stagePositions[4][0] || cursorPos[1] != stagePositions[4][1]) && stageCounterB == 0) {
                                 opened = false;
                                 break openTray;
                              }
                              if ((cursorPos[0] != stageBonusCell[0] || cursorPos[1] != stageBonusCell[1]) && stageCounterB > 0) {
                                 opened = false;
                                 break openTray;
                              }
                              if (stageCounterC > 0) {
                                 opened = false;
                                 break openTray;
                              }
                           }
                        }
                        scrollPos = 0;
                        scrollTarget = 0;
                        selectedItem = 0;
                        // Entry count: the list plus close for build or item mode, close plus the
                        // unit for sell, close alone for cursorType 3, plus next wave in state 104
                        // (in the tutorial only at stage 3) and plus the speed toggle outside the
                        // tutorial.
                        int count = unitList.length + 1;
                        if (cursorType == 0) {
                           count = unitList.length + 1;
                        } else if (cursorType == 2) {
                           count = itemList.length + 1;
                        } else if (cursorType == 1) {
                           count = 2;
                        } else if (cursorType == 3) {
                           count = 1;
                        }
                        boolean withWave = false;
                        boolean withSpeed = false;
                        if (screenState == 104 && (stage == 3 || levelType != 2)) {
                           withWave = true;
                           count++;
                        }
                        if (levelType != 2) {
                           withSpeed = true;
                           count++;
                        }
                        visibleItems = new int[count];
                        itemEnabled = new boolean[count];
                        itemFits = new boolean[count];
                        itemWidths = new int[count];
                        trayTotalWidth = 0;
                        // Buttons come first in the order close, speed, next wave when present; a
                        // campaign level in state 104 gives [-1, -3, -2, units ...].
                        int fixedCount = withWave ? 2 : 1;
                        if (withSpeed) {
                           fixedCount++;
                        }
                        visibleItems[0] = -1;
                        if (withSpeed) {
                           visibleItems[1] = -3;
                        } else if (!withSpeed && withWave) {
                           visibleItems[1] = -2;
                        }
                        if (withSpeed && withWave) {
                           visibleItems[2] = -2;
                        }
                        for (int i = 0; i < fixedCount; i++) {
                           itemEnabled[i] = true;
                           itemFits[i] = true;
                        }
                        if (cursorType == 0) {
                           for (int i = 0; i < unitList.length; i++) {
                              visibleItems[fixedCount + i] = unitList[i];
                           }
                           updateItemAvailability(fixedCount);
                        } else if (cursorType == 2) {
                           if (itemList.length > 0) {
                              for (int i = 0; i < itemList.length; i++) {
                                 visibleItems[fixedCount + i] = itemList[i];
                              }
                           }
                           for (int i = fixedCount; i < visibleItems.length; i++) {
                              itemEnabled[i] = itemStock[visibleItems[i]] > 0;
                           }
                        } else if (cursorType == 1) {
                           // The sell entry is the type of the unit UnitManager has selected.
                           visibleItems[fixedCount] = UnitManager.units[UnitManager.selectedUnit][UnitManager.IDX_TYPE];
                           for (int i = 0; i < visibleItems.length; i++) {
                              itemEnabled[i] = true;
                           }
                        }
                        // Units are as wide as their size and buttons as the close icon, items as
                        // the item sprite. Only build mode checks fit, using a 2x2 area for large
                        // units.
                        for (int i = 0; i < visibleItems.length; i++) {
                           if (visibleItems[i] > 0 && cursorType != 2) {
                              trayTotalWidth += itemWidths[i] = UnitManager.unitSizes[visibleItems[i] - 101];
                              if (cursorType == 0) {
                                 itemFits[i] = isFreeBuildArea(cursorPos[0], cursorPos[1], UnitManager.unitSizes[visibleItems[i] - 101] == UnitManager.LARGE_TILE_SIZE);
                              } else {
                                 itemFits[i] = true;
                              }
                           } else if (visibleItems[i] < 0) {
                              trayTotalWidth += itemWidths[i] = closeIcon.width;
                              itemFits[i] = true;
                           } else {
                              trayTotalWidth += itemWidths[i] = itemSprite.width;
                              itemFits[i] = true;
                           }
                           itemMaxWidth = Math.max(itemWidths[i], itemMaxWidth);
                        }
                        trayTotalWidth += visibleItems.length * 5;
                        itemMaxWidth += 4;
                        opened = true;
                     }
                     // An accepted tray moves to state 101 and raises the panel with the text
                     // already laid out; a refusal flashes the cursor.
                     if (opened) {
                        setScreenState(101);
                        showBubble(-1, 0, false, false, false, true);
                     } else {
                        lastRefusedFrame = frame;
                     }
                  }
               }
            } else {
               setPaused(true);
            }
         } else {
            GameScreen.handleKeys();
         }
         // Presses are cleared after handling so each press acts only once.
         MainCanvas.clearPressed();
         if (screenState >= 100 && !GameScreen.transitioning && !paused) {
            update();
            // With paint's own increment, fast forward advances frame by three per loop and runs
            // update three times.
            if (fastForward) {
               frame++;
               update();
               frame++;
               update();
            }
         } else {
            GameScreen.updateFrame();
         }
         try {
            frameStartMillis = System.currentTimeMillis();
            Main.canvas.render();
            frameTimeMillis = (frameEndMillis = System.currentTimeMillis()) - frameStartMillis;
            // Pads the loop to frameDelayMillis: a 30 ms render with a 45 ms delay sleeps 15 ms,
            // while a 42 ms render sleeps the minimum of 5 ms.
            if (frameDelayMillis - frameTimeMillis > 5L) {
               Thread.sleep(frameDelayMillis - frameTimeMillis);
               continue;
            }
            Thread.sleep(5L);
         } catch (Exception e) {
            // Any exception from rendering or sleeping is caught and the loop goes on.
            e.getMessage();
         }
      }
   }

   /**
    * Clamps each axis to its limits; when the map is smaller than the view the max check comes
    * last, so the max limit wins.
    */
   private static void setCameraTarget(int x, int y) {
      cameraTargetX = x;
      cameraTargetY = y;
      if (x < minCameraX) {
         cameraTargetX = minCameraX;
      }
      if (x > maxCameraX) {
         cameraTargetX = maxCameraX;
      }
      if (y < minCameraY) {
         cameraTargetY = minCameraY;
      }
      if (y > maxCameraY) {
         cameraTargetY = maxCameraY;
      }
   }

   /**
    * Eases the camera at most one tile per update, records the move and its direction for
    * updateMapImage, and turns the center into the view's top-left offset. From 100 towards 200
    * the quarter step is 25, capped to 16, so the camera moves to 116.
    */
   private static void updateCamera() {
      int oldX = cameraX;
      int oldY = cameraY;
      cameraX = approach(cameraX, cameraTargetX, tileWidth);
      cameraY = approach(cameraY, cameraTargetY, tileHeight);
      viewDeltaX = cameraX - oldX;
      viewDeltaY = cameraY - oldY;
      if (cameraX > oldX) {
         cameraDirX = 1;
      } else if (cameraX < oldX) {
         cameraDirX = -1;
      } else {
         cameraDirX = 0;
      }
      if (cameraY > oldY) {
         cameraDirY = 1;
      } else if (cameraY < oldY) {
         cameraDirY = -1;
      } else {
         cameraDirY = 0;
      }
      offsetX = cameraX - (viewport.width >> 1);
      offsetY = cameraY - (viewport.height >> 1);
   }

   // Redraws the wrapping map image: only the newly exposed row or column, or everything when dirty.
   protected static void updateMapImage() {
      // The flag is set for the whole redraw and cleared at the end.
      rendering = true;
      // A jump of a full tile or more could skip a row or column, so the whole window is redrawn.
      if (Math.abs(viewDeltaX) >= tileWidth || Math.abs(viewDeltaY) >= tileHeight) {
         mapDirty = true;
      }
      int left = -offsetX;
      int top = -offsetY;
      scrollPixelX = left % mapPixelWidth;
      scrollPixelY = top % mapPixelHeight;
      // For a non-negative offset this is the image size minus offset mod size: offsetX 35 with a
      // 288-pixel image gives 288 - 35 = 253, and paint draws the image at 253 and at 253 - 288 =
      // -35.
      scrollPixelX = mapPixelWidth + left % mapPixelWidth;
      scrollPixelY = mapPixelHeight + top % mapPixelHeight;
      // First visible cell, and the cell one past the view: with an 18-cell ring and padding 3,
      // the second is the first plus 16.
      renderCells[0] = left * -1 / tileWidth;
      renderCells[1] = left * -1 / tileWidth + (viewCellsX - (padCellsX - 1));
      renderCells[2] = top * -1 / tileHeight;
      renderCells[3] = top * -1 / tileHeight + (viewCellsY - (padCellsY - 1));
      // Moving left exposes the first visible column and moving right the one past the view; (size
      // - scrollPixel) / tile mod viewCells gives that column's ring slot.
      if (cameraDirX == -1) {
         renderColStart = (mapPixelWidth - scrollPixelX) / tileWidth % viewCellsX;
         renderColTarget = renderCells[0];
      } else if (cameraDirX == 1) {
         renderColStart = ((mapPixelWidth - scrollPixelX) / tileWidth + (viewCellsX - (padCellsX - 1))) % viewCellsX;
         renderColTarget = renderCells[1];
      }
      if (cameraDirY == -1) {
         renderRowStart = (mapPixelHeight - scrollPixelY) / tileHeight % viewCellsY;
         renderRowTarget = renderCells[2];
      } else if (cameraDirY == 1) {
         renderRowStart = ((mapPixelHeight - scrollPixelY) / tileHeight + (viewCellsY - (padCellsY - 1))) % viewCellsY;
         renderRowTarget = renderCells[3];
      }
      // An edge row is drawn only when its ring slot changed, the window is not about to be
      // redrawn anyway, and the row lies inside the map.
      if (renderRowStart != lastRowStart && !mapDirty && renderRowTarget < mapHeight) {
         for (int col = renderCells[0]; col < renderCells[0] + viewCellsX && col < mapWidth; col++) {
            int cell = renderRowTarget * mapWidth + col;
            int tile = mapData[cell] & 0xff;
            int item = (mapData[cell] & 0xffff) >> 8;
            // Each cell goes into the ring slot of its world column, so the image stays continuous
            // as it wraps.
            drawCell(col % viewCellsX << tileShift, renderRowStart << tileShift, false, mapImageGraphics, tile, item, col << tileShift, renderRowTarget << tileShift);
         }
      }
      if (renderColStart != lastColStart && !mapDirty && renderColTarget < mapWidth) {
         for (int row = renderCells[2]; row < renderCells[2] + viewCellsY && row < mapHeight; row++) {
            int cell = row * mapWidth + renderColTarget;
            int tile = mapData[cell] & 0xff;
            int item = (mapData[cell] & 0xffff) >> 8;
            drawCell(renderColStart << tileShift, row % viewCellsY << tileShift, false, mapImageGraphics, tile, item, renderColTarget << tileShift, row << tileShift);
         }
      }
      // Full redraw of the window, clipped to the map's right and bottom edges.
      if (mapDirty) {
         for (int col = renderCells[0]; col < renderCells[0] + viewCellsX && col < mapWidth; col++) {
            for (int row = renderCells[2]; row < renderCells[2] + viewCellsY && row < mapHeight; row++) {
               int cell = row * mapWidth + col;
               int tile = mapData[cell] & 0xff;
               int item = (mapData[cell] & 0xffff) >> 8;
               drawCell(col % viewCellsX << tileShift, row % viewCellsY << tileShift, false, mapImageGraphics, tile, item, col << tileShift, row << tileShift);
            }
         }
         mapDirty = false;
      }
      // Remembers the slots so the next call only draws when one changes.
      lastColStart = renderColStart;
      lastRowStart = renderRowStart;
      rendering = false;
   }

   /**
    * Draws one world cell into the ring image: the gradient slice for its world row, the tile
    * frame when below 100, an item icon except barriers (paint draws those), and the unit standing
    * there if the tile is build ground.
    */
   private static void drawCell(int x, int y, boolean fullRedraw, Graphics graphics, int tile, int item, int worldX, int worldY) {
      graphics.setClip(x, y, tileWidth, tileHeight);
      // The strip is drawn with y - worldY, so the slice behind the cell is the one for its world
      // row.
      graphics.drawImage(gradientImage, x, y - worldY, 0);
      if (tile >= 0 && tile < 100) {
         tileSetSprite.setPosition(x, y);
         tileSetSprite.frame = tile;
         tileSetSprite.draw(graphics);
      }
      if (item != 0) {
         int itemCol = worldX >> tileShift;
         int itemRow = worldY >> tileShift;
         int level = (mapData[itemRow * mapWidth + itemCol] & 0xffffff) >> 16;
         if (item != 6) {
            drawItemIcon(graphics, x, y, item, level);
         }
      }
      int col = worldX >> tileShift;
      int row = worldY >> tileShift;
      int cell = row * mapWidth + col;
      int towerType;
      if ((mapData[cell] & 0xff) <= 26 && (mapData[cell] & 0xff) > 9 && (towerType = (mapData[cell] & 0xffff) >> 8) > 0) {
         if (UnitManager.unitSizes[towerType - 101] == UnitManager.LARGE_TILE_SIZE) {
            // Large towers span four cells; draw the part that falls into this cell
            graphics.setClip(x, y, tileWidth, tileHeight);
            // Neighbors with the same type tell which quarter this cell is: same to the left only
            // means top-right, drawn one tile left; left and up means bottom-right, drawn up-left;
            // up only means bottom-left, drawn one tile up; neither means top-left.
            int leftType = -1;
            int upType = -1;
            if (col > 0) {
               leftType = (mapData[row * mapWidth + (col - 1)] & 0xffff) >> 8;
            }
            if (row > 0) {
               upType = (mapData[(row - 1) * mapWidth + col] & 0xffff) >> 8;
            }
            if (leftType != -1 && leftType == towerType || upType != -1 && upType == towerType) {
               if (leftType == towerType && (upType == -1 || upType != towerType)) {
                  UnitManager.drawUnit(graphics, -1, x - tileWidth, y, towerType);
               } else if (leftType != -1 && leftType == towerType || upType != towerType) {
                  if (leftType == towerType && upType == towerType) {
                     UnitManager.drawUnit(graphics, -1, x - tileWidth, y - tileHeight, towerType);
                  }
               } else {
                  UnitManager.drawUnit(graphics, -1, x, y - tileHeight, towerType);
               }
            } else {
               UnitManager.drawUnit(graphics, -1, x, y, towerType);
            }
            // Restores the clip to the whole ring image before returning.
            graphics.setClip(0, 0, mapImage.getWidth(), mapImage.getHeight());
            return;
         }
         UnitManager.drawUnit(graphics, -1, x, y, towerType);
      }
   }

   /**
    * Sizes the ring to the view plus padding cells; a 240x320 view gives 18 by 23 cells, 288 by
    * 368 pixels.
    */
   protected static void createMapImage(boolean force) {
      if (mapImage == null || force) {
         viewCellsX = Main.viewWidth / tileWidth + padCellsX;
         viewCellsY = Main.viewHeight / tileHeight + padCellsY;
         mapPixelWidth = tileWidth * viewCellsX;
         mapPixelHeight = tileHeight * viewCellsY;
         mapImageGraphics = (mapImage = Image.createImage(mapPixelWidth, mapPixelHeight)).getGraphics();
         System.gc();
      }
   }

   /**
    * Draws one frame: in a level, the ring image, barriers, bullets, ranges, tutorial highlights,
    * enemies, effects, cursor, footer, progress bar, tray, bubble and pause strip in that order,
    * so later items cover earlier ones. GameScreen draws menus, transitions or the pause overlay
    * on top, and an open dialog comes last.
    */
   protected final void paint(Graphics graphics) {
      if (GameScreen.screenId != 12) {
         tickCounter++;
      }
      if (screenState >= 100) {
         if (!paused) {
            frame++;
         }
         if ((GameScreen.screenId == 9 || GameScreen.screenId == 54) && GameScreen.screenId != 12) {
            graphics.setClip(0, 0, Main.viewWidth, Main.viewHeight);
            // Four copies of the ring image, one and zero widths and heights back, cover the view
            // wherever the ring wraps.
            for (int i = 0; i < 2; i++) {
               for (int j = 0; j < 2; j++) {
                  graphics.drawImage(mapImage, scrollPixelX + i * -mapPixelWidth, scrollPixelY + j * -mapPixelHeight, 0);
               }
            }
            // Barriers are drawn only while their cell still holds type 6, from the cell's current
            // level bits.
            for (int i = 0; i < barrierPositions.length; i += 2) {
               byte cellX = barrierPositions[i];
               byte cellY = barrierPositions[i + 1];
               if (cellX != -1 && cellY != -1) {
                  int cell = cellY * mapWidth + cellX;
                  if ((mapData[cell] & 0xffff) >> 8 == 6) {
                     int level = (mapData[cell] & 0xffffff) >> 16;
                     drawItemIcon(graphics, (cellX << tileShift) - offsetX, (cellY << tileShift) - offsetY, 6, level);
                  }
               }
            }
            if (screenState != 106) {
               GameEffects.drawBullets(graphics);
            }
            if (UnitManager.selectedUnit != -1) {
               UnitManager.drawRange(graphics, false);
            }
            if (levelType == 2) {
               // The highlight shade cycles through GameScreen's pulse table, stepping 32 entries
               // per frame.
               short pulse = GameScreen.pulseShades[(frame << 5) % GameScreen.pulseShades.length];
               graphics.setColor(pulse, pulse, pulse);
               if (stage == 2) {
                  graphics.drawRect((stagePositions[0][0] << tileShift) - offsetX, (stagePositions[0][1] << tileShift) - offsetY, 1 << tileShift, 1 << tileShift);
               } else if (stage == 4) {
                  for (int i = 1; i < stagePositions.length; i++) {
                     graphics.drawRect((stagePositions[i][0] << tileShift) - offsetX, (stagePositions[i][1] << tileShift) - offsetY, 1 << tileShift, 1 << tileShift);
                  }
               } else if (stage == 5) {
                  graphics.drawRect((stageTargetCell[0] << tileShift) - offsetX, (stageTargetCell[1] << tileShift) - offsetY, 1 << tileShift, 1 << tileShift);
               } else if (stage == 6) {
                  graphics.drawRect((stageBonusCell[0] << tileShift) - offsetX, (stageBonusCell[1] << tileShift) - offsetY, 2 << tileShift, 2 << tileShift);
               }
            }
            for (int i = 0; i < enemies.length; i++) {
               if (enemies[i] != null) {
                  enemies[i].render(graphics);
               }
            }
            ParticleSystem.render(graphics);
            GameEffects.drawEffects(graphics);
            GameEffects.drawObjects(graphics);
            if (screenState != 105) {
               targetSprite.setPosition(cursorPos[0] * tileWidth - offsetX, cursorPos[1] * tileHeight - offsetY);
               if (largeAreaFree) {
                  targetSprite.draw(graphics);
               }
               cursorSprite.setPosition(targetSprite.posX, targetSprite.posY);
               cursorSprite.frame = (frame >> 1) % cursorSprite.frameCount;
               cursorSprite.draw(graphics);
               if (frame - lastRefusedFrame <= 4) {
                  effectSprite.setPosition(cursorSprite.posX, cursorSprite.posY);
                  effectSprite.draw(graphics);
               }
            }
            if (screenState == 101 && cursorType == 0 && visibleItems[selectedItem] >= 101 && itemFits[selectedItem]) {
               UnitManager.drawRange(graphics, true);
            }
            GameScreen.drawFooterBar(graphics, -(Main.viewHeight - GameScreen.footerHeight));
            moneyIcon.setPosition(Main.viewWidth - 2 - moneyIcon.width, (GameScreen.footerHeight >> 1) - (moneyIcon.height >> 1));
            moneyIcon.draw(graphics);
            drawString(graphics, Main.viewWidth - textWidth(moneyText, 0) - 2 - moneyIcon.width - 2, (GameScreen.footerHeight >> 1) - (fontNormal.height >> 1), moneyText, 0);
            // The wave counter blinks five frames in ten for 40 frames after a wave starts, then
            // stays on.
            if (frame - waveStartFrame < 40 && frame % 10 > 4 || frame - waveStartFrame >= 40) {
               if (levelType == 0) {
                  drawString(graphics, 2, (GameScreen.footerHeight >> 1) - (fontNormal.height >> 1),
                        ResourceLoader.encodeText("" + (currentWave + 1) + "/" + levelData[levelIndex].length, true), 0);
               } else if (levelType == 2) {
                  drawString(graphics, 2, (GameScreen.footerHeight >> 1) - (fontNormal.height >> 1),
                        ResourceLoader.encodeText("" + (currentWave + 1) + "/" + tutorialWaves.length, true), 0);
               }
               drawCenteredString(graphics, (GameScreen.footerHeight >> 1) - (fontNormal.height >> 1), enemyLevelText, 0);
            }
            if (frame - lastBonusFrame > bonusBlinkFrames || frame - lastBonusFrame <= bonusBlinkFrames && frame % 10 > 4) {
               // Wave progress bar below the HUD
               int barY = GameScreen.footerHeight;
               // The bar fill is value * width / max in 16.16 fixed point: value 3 of 6 on 238
               // pixels gives 393216 / 238 = 1652, and 196608 / 1652 = 119 pixels. A value capped
               // to max, or zero, never reaches the division by zero.
               int barWidth = Main.viewWidth - 2;
               long value = barValue;
               long max = barMax;
               if (value > max) {
                  value = max;
               }
               int fill;
               if (value != 0L) {
                  fill = (int) ((value << 16) / ((max << 16) / barWidth));
               } else {
                  fill = 2;
               }
               graphics.setColor(0);
               graphics.fillRect(0, barY, barWidth + 2, 4);
               graphics.setColor(1516345);
               graphics.fillRect(1, barY + 1, barWidth, 2);
               if (value > 0L) {
                  graphics.setColor(16759867);
                  graphics.fillRect(1, barY + 1, fill, 2);
               }
            }
            if (screenState == 101) {
               drawItemTray(graphics);
            }
            drawBubble(graphics);
            if (paused) {
               graphics.setClip(0, (Main.viewHeight >> 1) - (trayHeight >> 1) + 1, Main.viewWidth, trayHeight - 1);
               backgroundSprite.drawFrame(graphics, 0, (Main.viewHeight >> 1) - (trayHeight >> 1) + 1, 0, Main.viewWidth / backgroundSprite.width + 1, 2);
               graphics.setClip(0, 0, Main.viewWidth, Main.viewHeight);
               graphics.setColor(16777215);
               graphics.drawRect(-1, (Main.viewHeight >> 1) - (trayHeight >> 1), Main.viewWidth + 1, trayHeight - 1);
               ResourceLoader.applyGlyphWidths(ResourceLoader.textTable[78], 1);
               drawCenteredString(graphics, (Main.viewHeight >> 1) - (fontAlt.height >> 1), ResourceLoader.textTable[78], 1);
               if (!GameScreen.dialogOpen) {
                  GameScreen.drawSoftKeys(graphics, GameScreen.labelOk, GameScreen.posLeft);
               }
            } else if ((screenState == 104 || screenState == 100) && !GameScreen.dialogOpen) {
               GameScreen.drawSoftKeys(graphics, GameScreen.labelCancel, GameScreen.posRight);
            }
            if (screenState == 105 || bubbleOpen) {
               GameScreen.drawSoftKeys(graphics, GameScreen.labelOk, GameScreen.posLeft);
            }
            if (screenState == 101) {
               GameScreen.drawSoftKeys(graphics, GameScreen.labelBack, GameScreen.posRight);
            }
         }
      }
      // Menus, transitions and the pause overlay are drawn by GameScreen over whatever the level
      // drew.
      if (screenState < 100 || GameScreen.transitioning || pauseOverlay) {
         GameScreen.render(graphics);
      }
      if (GameScreen.dialogOpen) {
         GameScreen.drawDialog(graphics);
      }
   }

   /**
    * Draws the sliding bottom panel when any of it shows. slide is the hidden part, added to every
    * y so the contents rise with the panel. After a mode-1 wave it shows the granted bonus cards;
    * it always shows the portrait and either the bubble text or one of two wave-end texts.
    */
   private void drawBubble(Graphics graphics) {
      if (panelOffset > 0) {
         int slide = bubbleHeight - panelOffset;
         graphics.setColor(1385005);
         graphics.fillRect(0, Main.viewHeight - panelOffset, Main.viewWidth, panelOffset);
         if (GameScreen.footerBar != null) {
            GameScreen.footerBar.setPosition(0, Main.viewHeight - panelOffset);
            GameScreen.footerBar.draw(graphics);
         } else {
            graphics.setColor(2173184);
            graphics.fillRect(0, Main.viewHeight - panelOffset, Main.viewWidth, Main.viewHeight);
         }
         int[] plus = ResourceLoader.encodeText("+", true);
         if (waveEndBubble && levelType == 1) {
            if (cardsReady) {
               graphics.setColor(5404794);
               graphics.fillRect(0, GameScreen.rects[GameScreen.bottomRectIndex][1] + slide + fontNormal.height + 2, Main.viewWidth, itemSprite.height + 4);
            }
            int cardX = 0;
            int cardsWidth;
            // Each card takes the item width plus 2 plus the width of the plus sign; a strip wider
            // than the box scrolls by two pixels per frame.
            if ((cardsWidth = cardCount * (itemSprite.width + 2 + textWidth(plus, 0))) > GameScreen.rects[GameScreen.bottomRectIndex][2]) {
               cardX = frame << 1;
            }
            graphics.setClip(GameScreen.rects[GameScreen.bottomRectIndex][0], GameScreen.rects[GameScreen.bottomRectIndex][1],
                  GameScreen.rects[GameScreen.bottomRectIndex][2], GameScreen.rects[GameScreen.bottomRectIndex][3]);
            // Bonus items scroll through the box, drawn twice so the strip wraps around
            for (int i = 0; i < cardItems.length; i++) {
               // Only granted cards are drawn, each twice one strip width apart, so the scrolling
               // strip wraps without a gap.
               if (cardItems[i] > 0) {
                  if (cardsWidth > GameScreen.rects[GameScreen.bottomRectIndex][2]) {
                     cardX %= cardsWidth;
                  }
                  drawString(graphics, cardX + GameScreen.rects[GameScreen.bottomRectIndex][0],
                        GameScreen.rects[GameScreen.bottomRectIndex][1] + slide + fontNormal.height + 2 + 1 + (itemSprite.height >> 1) - (fontNormal.height >> 1), plus, 0);
                  drawItemIcon(graphics, cardX + textWidth(plus, 0) + GameScreen.rects[GameScreen.bottomRectIndex][0],
                        GameScreen.rects[GameScreen.bottomRectIndex][1] + slide + fontNormal.height + 2 + 1, cardItems[i], 255);
                  drawString(graphics, cardX + GameScreen.rects[GameScreen.bottomRectIndex][0] - cardsWidth,
                        GameScreen.rects[GameScreen.bottomRectIndex][1] + slide + fontNormal.height + 2 + 1 + (itemSprite.height >> 1) - (fontNormal.height >> 1), plus, 0);
                  drawItemIcon(graphics, cardX + textWidth(plus, 0) + GameScreen.rects[GameScreen.bottomRectIndex][0] - cardsWidth,
                        GameScreen.rects[GameScreen.bottomRectIndex][1] + slide + fontNormal.height + 2 + 1, cardItems[i], 255);
                  cardX += itemSprite.width + 2 + textWidth(plus, 0);
               }
            }
            graphics.setClip(0, 0, Main.viewWidth, Main.viewHeight);
         }
         portraitSprite.frame = portraitFrame;
         portraitSprite.setPosition(trayMargin, Main.viewHeight - panelOffset + 2);
         portraitSprite.draw(graphics);
         if (!waveEndBubble) {
            drawTextPanel(bubbleText, graphics, GameScreen.rects[GameScreen.bottomRectIndex], 0, 0, 0, slide, true);
            return;
         }
         if (levelType == 1 && cardCount > 0) {
            drawScrollingString(graphics, GameScreen.rects[GameScreen.bottomRectIndex][0], GameScreen.rects[GameScreen.bottomRectIndex][1] + slide,
                  ResourceLoader.textTable[86], 0, GameScreen.rects[GameScreen.bottomRectIndex][2]);
            return;
         }
         drawScrollingString(graphics, GameScreen.rects[GameScreen.bottomRectIndex][0], GameScreen.rects[GameScreen.bottomRectIndex][1] + slide,
               ResourceLoader.textTable[85], 0, GameScreen.rects[GameScreen.bottomRectIndex][2]);
      }
   }

   /**
    * One game tick in this order: panel and camera easing, map image, then (when not paused and
    * not in 106) HUD texts, effects, wave spawning and wave end, tray scroll, enemies, units,
    * bubble timeout, hints or tutorial progress, the progress bar and the time report.
    */
   private void update() {
      // -1 means no step limit, so the panel closes a quarter of its distance per tick.
      panelOffset = approach(panelOffset, panelTargetOffset, -1);
      setCameraTarget((cursorPos[0] << tileShift) + (tileWidth >> 1), (cursorPos[1] << tileShift) + (tileHeight >> 1));
      updateCamera();
      updateMapImage();
      while (rendering) {
         Thread.yield();
      }
      if (!paused && screenState != 106) {
         // Recomputed each tick because units and items on the map change.
         largeAreaFree = isFreeBuildArea(cursorPos[0], cursorPos[1], true);
         moneyText = numberText("" + money);
         if (spawnedCount > 0) {
            enemyLevelText = ResourceLoader.joinText(ResourceLoader.textTable[77], numberText("" + waveData[0][2]), 1, 0);
         }
         GameEffects.updateObjects();
         GameEffects.updateEffects();
         if (lastEnemyIndex != -1 && enemies[lastEnemyIndex] != null) {
            for (int i = 0; i < 3; i++) {
               GameEffects.spawnObject(5, enemies[lastEnemyIndex].pixelX, enemies[lastEnemyIndex].pixelY, lastEnemyIndex, false, -1, -1);
            }
         }
         // Every ten frames an object starts at x 0 on the spawn row.
         if (frame % 10 == 0) {
            GameEffects.spawnObject(8, 0, ((int[]) pathLists[0].elementAt(pathLists[0].size() - 1))[1] * cellHeight + (cellHeight >> 1), -1, true, -1, -1);
         }
         if (!beforeFirstWave) {
            boolean canSpawn = true;
            // Tutorial spawning waits for the stage goals: five 105 units in stage 4, one 107 in
            // stage 6, one barrier in stage 5.
            if (levelType == 2 && (stageCounterA < 5 && stage == 4 || stage == 6 && stageCounterC < 1 || stage == 5 && stageCounterD < 1)) {
               canSpawn = false;
            }
            if (canSpawn) {
               // Three-step wave cycle: spawn the next group once the interval passes while the
               // wave is active; once every enemy is gone after the last group, pay the reward and
               // show the wave-end bubble or finish the level; ten frames later start the next
               // wave, but only in states 100, 101 or 105.
               if (frame - lastSpawnTick > spawnIntervalFrames && waveActive) {
                  startNextWave();
               } else if (spawnedCount <= 0 && waveEndFrame == Integer.MAX_VALUE && !waveActive) {
                  if (levelType != 0 || currentWave != levelData[levelIndex].length - 1) {
                     // The final campaign wave pays nothing; otherwise a quarter is paid, so
                     // waveReward 400 gives scaleByPercent(400, 25) = 100.
                     addMoney(scaleByPercent(waveReward, 25));
                  }
                  waveReward = 0;
                  if (levelType == 0) {
                     if (currentWave == levelData[levelIndex].length - 1) {
                        setScreenState(102);
                     } else {
                        showBubble(-1, 0, false, true, false, false);
                     }
                  }
                  waveEndFrame = frame;
                  if (levelType == 1) {
                     rollBonusItems();
                     showBubble(-1, 0, false, true, false, false);
                  }
               } else if (frame - waveEndFrame >= 10 && (screenState == 100 || screenState == 101 || screenState == 105)) {
                  waveActive = true;
                  startNextWave();
                  waveEndFrame = Integer.MAX_VALUE;
               }
            }
         }
         // The tray scroll closes a quarter of the gap per tick, snaps within 2 pixels and halves
         // the gap within 4; a 40-pixel gap first moves 10.
         if (screenState == 101 && scrollTarget != scrollPos) {
            scrollPos += scrollTarget - scrollPos >> 2;
            if (Math.abs(scrollTarget - scrollPos) < 2) {
               scrollPos = scrollTarget;
            }
            if (Math.abs(scrollTarget - scrollPos) < 4) {
               scrollPos += scrollTarget - scrollPos >> 1;
            }
         }
         if (screenState != 103) {
            for (int i = 0; i < enemies.length; i++) {
               if (enemies[i] != null && !enemies[i].dead) {
                  enemies[i].update();
               }
            }
         }
         if (screenState != 103) {
            ParticleSystem.updateEffects();
            UnitManager.updateUnits();
         }
         // Bubbles opened without keepOpen close 50 frames after opening.
         if (bubbleOpen && !bubbleKeepsOpen && frame - bubbleOpenFrame > bubbleAutoCloseFrames) {
            closeBubble();
         }
         if (levelType == 2) {
            // Tutorial: the hint dialog appears at hintFrame; stage 1 ends after 15 moves, stage 2
            // one frame after the first 105 unit is counted, and stages 3 to 6 only on the frame
            // right after stageStartFrame.
            if (frame == hintFrame) {
               GameScreen.showDialog(ResourceLoader.textTable[131 + stage], true, false, GameScreen.dialogKindSmall, false);
            } else if (stage == 1 && moveCount >= 15) {
               nextTutorialStage();
            } else if (stage == 2 && stageCounterA == 1) {
               if (stageStartFrame < 0) {
                  stageStartFrame = frame;
               } else if (frame - stageStartFrame == 1) {
                  nextTutorialStage();
               }
            } else if (stage == 3) {
               if (frame - stageStartFrame == 1) {
                  nextTutorialStage();
               }
            } else if (stage == 4) {
               if (frame - stageStartFrame == 1) {
                  nextTutorialStage();
               }
            } else if (stage == 5) {
               if (frame - stageStartFrame == 1) {
                  nextTutorialStage();
               }
            } else if (stage == 6 && frame - stageStartFrame == 1) {
               nextTutorialStage();
            }
         } else {
            // The level's intro bubble waits 40 frames at a time while another bubble is open.
            if (frame == hintFrame) {
               if (levelType == 0 && !bubbleOpen) {
                  showBubble(171 + (levelIndex << 1), 2, true, false, true, true);
               } else if (levelType == 1 && !bubbleOpen) {
                  showBubble(203, 0, true, false, true, true);
               } else {
                  hintFrame += 40;
               }
            }
            // Thirty frames after a large unit is placed a type-specific hint bubble appears, with
            // 107, 109, 111, 113 and 115 mapping to hints 1 to 5 and portrait hint - 1; a busy
            // bubble delays it 40 frames.
            if (frame - lastPlacedFrame == 30) {
               if (levelType == 0 && !bubbleOpen) {
                  int hint = 0;
                  if (lastPlacedItem == 113) {
                     hint = 4;
                  } else if (lastPlacedItem == 115) {
                     hint = 5;
                  } else if (lastPlacedItem == 107) {
                     hint = 1;
                  } else if (lastPlacedItem == 109) {
                     hint = 2;
                  } else if (lastPlacedItem == 111) {
                     hint = 3;
                  }
                  showBubble(hint + 166 - 1, hint - 1, false, false, false, false);
               } else {
                  lastPlacedFrame += 40;
               }
            }
         }
         // The bar follows the first lane with queued enemies: with count 10 and 8 still queued it
         // shows 10 - 8 = 2 of 5, and once 5 or fewer remain it shows 5 - size of 5. Before
         // spawns, or while the bonus blinks, it shows full.
         for (int lane = 0; lane < laneCount; lane++) {
            if (spawnedCount > 0 && frame - lastBonusFrame > bonusBlinkFrames) {
               if (laneQueues[lane].size() > 0) {
                  if (laneQueues[lane].size() > waveData[lane][1] >> 1) {
                     barValue = waveData[lane][1] - laneQueues[lane].size();
                     barMax = waveData[lane][1] - (waveData[lane][1] >> 1);
                     break;
                  }
                  barValue = (waveData[lane][1] >> 1) - laneQueues[lane].size();
                  barMax = waveData[lane][1] >> 1;
                  break;
               }
            } else {
               barValue = 100;
               barMax = 100;
            }
         }
         if (Main.paused && levelType != 2) {
            Main.trySpendTime((int) ((System.currentTimeMillis() - startMillis) / 1000L));
         }
      }
   }

   /**
    * Advances the tutorial stage, swaps the unit and item lists on offer for it, and shows the
    * stage's dialog; stage 5 offers one barrier item with one in stock.
    */
   private static void nextTutorialStage() {
      if (++stage == 1) {
         GameScreen.showDialog(ResourceLoader.textTable[131 + stage], true, false, GameScreen.dialogKindSmall, false);
         return;
      }
      if (stage == 2) {
         unitList = new int[]{105};
         GameScreen.showDialog(ResourceLoader.textTable[131 + stage], true, false, GameScreen.dialogKindSmall, false);
         return;
      }
      if (stage == 3) {
         unitList = new int[0];
         GameScreen.showDialog(ResourceLoader.textTable[131 + stage], true, false, GameScreen.dialogKindSmall, false);
         return;
      }
      if (stage == 4) {
         unitList = new int[]{105};
         GameScreen.showDialog(ResourceLoader.textTable[131 + stage], true, false, GameScreen.dialogKindSmall, false);
         return;
      }
      if (stage == 5) {
         unitList = new int[0];
         itemList = new int[]{6};
         itemStock[6] = 1;
         GameScreen.showDialog(ResourceLoader.textTable[131 + stage], true, false, GameScreen.dialogKindSmall, false);
         return;
      }
      if (stage == 6) {
         unitList = new int[]{107};
         itemList = new int[0];
         GameScreen.showDialog(ResourceLoader.textTable[131 + stage], true, false, GameScreen.dialogKindSmall, false);
         return;
      }
      if (stage == 7) {
         unitList = new int[0];
         GameScreen.showDialog(ResourceLoader.textTable[131 + stage], true, false, GameScreen.dialogKindSmall, false);
      }
   }

   /**
    * Hands the bubble the last laid-out text and copies its line starts, so later layouts into
    * textScratch leave the bubble alone.
    */
   private static void copyText() {
      bubbleText = textSource;
      System.arraycopy(textScratch, 0, bubbleLines, 0, textScratch.length);
   }

   /**
    * Undoes exactly what opening did, and only when open, so repeated calls never shrink the
    * camera limit twice.
    */
   private static void closeBubble() {
      if (bubbleOpen) {
         maxCameraY -= bubbleHeight;
         panelTargetOffset -= bubbleHeight;
         bubbleOpen = false;
      }
   }

   /**
    * Opens or refreshes the bottom bubble. Without force it is skipped when stored setting "com"
    * is not 1 or a bubble is already open. Opening raises maxCameraY and the panel target by
    * bubbleHeight and moves the camera down if there is room; pause holds the game in state 105.
    */
   private static void showBubble(int textIndex, int icon, boolean pause, boolean waveEnd, boolean force, boolean keepOpen) {
      if (PersistentStore.getInt("com") != 1 && !force) {
         return;
      }
      if (bubbleOpen && !force) {
         return;
      }
      if (screenState != 101) {
         SoundManager.playSound(3);
      }
      if (textIndex != -1) {
         setText(ResourceLoader.textTable[textIndex], 0, GameScreen.bottomRectIndex);
         copyText();
      }
      if (!bubbleOpen) {
         maxCameraY += bubbleHeight;
         panelTargetOffset += bubbleHeight;
         if (offsetY > bubbleHeight) {
            setCameraTarget(cameraTargetX, cameraTargetY + bubbleHeight);
         }
         bubbleOpen = true;
      }
      if (pause) {
         setScreenState(105);
      }
      portraitFrame = icon;
      // Text index minus 171 gives an entry whose half is matched against bubblePortraits[i][0]:
      // even entries take row i's portrait, odd ones row i + 1's, so index 175 gives entry 4, pair
      // 2, and the portrait of the row whose pair is 2.
      if (textIndex != -1) {
         for (int i = 0; i < bubblePortraits.length; i++) {
            int entry = textIndex - 171;
            if (bubblePortraits[i][0] == entry / 2 && entry >= 0) {
               if (entry % 2 == 0) {
                  portraitFrame = bubblePortraits[i][2];
                  break;
               }
               portraitFrame = bubblePortraits[i + 1][2];
               break;
            }
         }
      }
      bubbleKeepsOpen = keepOpen;
      bubbleOpenFrame = frame;
      waveEndBubble = waveEnd;
   }

   /**
    * Draws a panel background by style (3 and 4 plain fills, 5 tiled with a title box, 6 tiled),
    * then the pre-laid-out lines, shifted by GameScreen's scroll offset and clipped 10 pixels
    * short at the bottom to leave room for the scroll arrows.
    */
   protected static void drawTextBox(int[] text, Graphics graphics, int[] box, int style, int dx, int dy, boolean useBuffer, short[] lines,
         boolean clip, boolean arrow, boolean centered) {
      if (clip) {
         graphics.setClip(box[0] + dx, box[1] + dy, box[2], box[3]);
      }
      if (style != 0) {
         switch (style) {
            case 3:
               graphics.setClip(box[0] + dx - 2, box[1] + dy - 2, box[2] + 4, box[3] + 4);
               graphics.setColor(1385005);
               graphics.fillRect(box[0] + dx - 2, box[1] + dy - 2, box[2] + 4, box[3] + 4);
               break;
            case 4:
               graphics.setColor(255);
               graphics.fillRect(box[0] + dx, box[1] + dy, box[2], box[3]);
               break;
            case 5: {
               graphics.setClip(box[0] + dx - 2, box[1] + dy - 2, box[2] + 4, box[3] + 4);
               dialogTileSprite.drawFrame(graphics, box[0] - 2, box[1] - 2, 0, (box[2] + 4) / dialogTileSprite.width + 1, (box[3] + 4) / dialogTileSprite.height + 1);
               graphics.setClip(0, 0, Main.viewWidth, Main.viewHeight);
               int titleHeight = fontNormal.height + 4;
               drawBox(graphics, box[0] - 2, box[1] - titleHeight - 2, box[2] + 4, titleHeight);
               drawCenteredScrollingString(graphics, box[1] - (titleHeight >> 1) - (fontNormal.height >> 1) - 1, ResourceLoader.textTable[123 + stage], 0, box[2] - 4);
               graphics.setColor(16777215);
               graphics.drawRect(box[0] + dx - 2, box[1] + dy - 2, box[2] + 4, box[3] + 4);
               break;
            }
            case 6:
               graphics.setClip(box[0] + dx - 2, box[1] + dy - 2, box[2] + 4, box[3] + 4);
               dialogTileSprite.drawFrame(graphics, box[0] - 2, box[1] - 2, 0, (box[2] + 4) / dialogTileSprite.width + 1, (box[3] + 4) / dialogTileSprite.height + 1);
               graphics.setClip(0, 0, Main.viewWidth, Main.viewHeight);
               graphics.setColor(16777215);
               graphics.drawRect(box[0] + dx - 2, box[1] + dy - 2, box[2] + 4, box[3] + 4);
               break;
            default:
               break;
         }
      }
      if (useBuffer) {
         lines = bubbleLines;
      }
      if (clip) {
         graphics.setClip(box[0] + dx, box[1] + dy, box[2], box[3] - 10);
      }
      int lineHeight = fontNormal.height + 1;
      // A code of 252 at a line start is a forced line break and is skipped when drawing
      for (int i = 0; lines[i + 1] != -32768; i++) {
         // Only lines within 30 pixels of the box are drawn, so long scrolled texts cost little.
         if ((text[lines[i]] & 0xff) == 252) {
            int lineY;
            if ((lineY = box[1] + dy + i * lineHeight - GameScreen.scrollOffset) > box[1] - 30 && lineY < box[1] + box[3] + 30) {
               if (centered) {
                  drawStringRangeCentered(graphics, box[0] + dx, box[1] + dy + i * lineHeight - GameScreen.scrollOffset, text, 0, lines[i] + 1, lines[i + 1], box[2]);
               } else {
                  drawStringRange(graphics, box[0] + dx, box[1] + dy + i * lineHeight - GameScreen.scrollOffset, text, 0, lines[i] + 1, lines[i + 1]);
               }
            }
         } else {
            int lineY;
            if ((lineY = box[1] + dy + i * lineHeight - GameScreen.scrollOffset) > box[1] - 30 && lineY < box[1] + box[3] + 30) {
               if (centered) {
                  drawStringRangeCentered(graphics, box[0] + dx, box[1] + dy + i * lineHeight - GameScreen.scrollOffset, text, 0, lines[i], lines[i + 1], box[2]);
               } else {
                  drawStringRange(graphics, box[0] + dx, box[1] + dy + i * lineHeight - GameScreen.scrollOffset, text, 0, lines[i], lines[i + 1]);
               }
            }
         }
      }
      graphics.setClip(0, 0, Main.viewWidth, Main.viewHeight);
      if (arrow) {
         GameScreen.drawScrollArrows(graphics, box[0] + dx + (box[2] >> 1) - 2, box[1] + dy + box[3] - 6);
      }
   }

   /**
    * Left-aligned, clipped text with arrows; useBuffer picks the bubble's own line buffer over the
    * scratch one.
    */
   protected static void drawTextPanel(int[] text, Graphics graphics, int[] box, int left, int style, int top, int dy, boolean useBuffer) {
      drawTextBox(text, graphics, box, style, 0, dy, useBuffer, textScratch, true, true, false);
   }

   /**
    * Lays the last text out again with its remembered arguments, after a box size changes.
    */
   protected static void relayoutText() {
      if (textSource != null) {
         setText(textSource, textSourceIndex, textSourceRow);
      }
   }

   // Splits the text into lines that fit the given text box and returns the total text height.
   protected static int layoutText(int[] text, int index, int boxRow, short[] lines) {
      // Remembers the arguments for relayoutText and resets GameScreen's scroll to this box.
      textSourceIndex = index;
      textSource = text;
      textSourceRow = boxRow;
      GameScreen.scrollOffset = 0;
      GameScreen.scrollRect = GameScreen.rects[boxRow];
      GameScreen.scrollLimit = 0;
      textLineCount = 1;
      for (int i = 0; i < lines.length; i++) {
         lines[i] = -1;
      }
      lines[0] = 0;
      int breakPos = 0;
      int wordCount = 0;
      int spacePos = -1;
      int lineHeight = fontNormal.height + 1;
      for (int i = 0; i < text.length; i++) {
         // The first non-separator after a code 254 starts a word; breakPos is that word's start
         // and wordCount the words begun on this line.
         if (i != 0 && (text[i] & 0xff) != 252 && (text[i] & 0xff) != 254 && (text[i - 1] & 0xff) == 254) {
            breakPos = i;
            wordCount++;
         }
         // Code 252 forces a new line that starts at itself; drawTextBox skips it when drawing.
         if ((text[i] & 0xff) == 252) {
            lines[textLineCount] = (short) i;
            textLineCount++;
            wordCount = 0;
         }
         if ((text[i] & 0xff) != 251 && (text[i] & 0xff) != 250) {
            // Once the text from the line start through i reaches the box width, the line breaks
            // at the last word start and i rewinds there. With no word start it breaks after the
            // last code 250 or 251 instead.
            if (lines[textLineCount - 1] + 1 <= i && textRangeWidth(text, lines[textLineCount - 1], Math.min(i + 1, text.length - 1)) >= GameScreen.rects[boxRow][2]) {
               if (wordCount > 0) {
                  lines[textLineCount] = (short) breakPos;
                  i = breakPos;
                  textLineCount++;
                  wordCount = 0;
               } else if (spacePos > lines[textLineCount - 1]) {
                  lines[textLineCount] = (short) (spacePos + 1);
                  System.out.println("If this fails, you should probably add possible linebreaks in the source-text");
                  // The break code becomes 250, which drawString draws as glyph frame 82, and its
                  // width is replaced with a frame width from the font sheet.
                  if (text[spacePos - 1] != 251) {
                     text[spacePos] = 250;
                  }
                  int width = (text[spacePos] & 0xffffff) >> 16;
                  text[spacePos] -= width << 16;
                  if (text[spacePos] + 1 <= fontNormal.sheet.frameCount) {
                     text[spacePos] += fontNormal.sheet.getFrameBounds(text[spacePos] + 1)[2] << 16;
                  }
                  i = lines[textLineCount] + 1;
                  textLineCount++;
                  wordCount = 0;
               }
            }
         } else {
            spacePos = i;
         }
      }
      // The last start is the text length and -32768 ends the list, so a one-line text stores [0,
      // length, -32768], counts 2 and returns one line height.
      lines[textLineCount] = (short) text.length;
      textLineCount++;
      lines[textLineCount] = -32768;
      int height = textLineCount * lineHeight - lineHeight;
      GameScreen.scrollLimit = GameScreen.scrollLimit + textLineCount * lineHeight - lineHeight + 10;
      return height;
   }

   protected static void setText(int[] text, int index, int boxRow) {
      layoutText(text, index, boxRow, textScratch);
   }

   // Each text code holds the glyph in bits 0-7 and its advance width in bits 16-23.
   public static void drawString(Graphics graphics, int x, int y, int[] text, int font) {
      // Codes below 250 draw that glyph frame, 250 draws frame 82, 251 neither draws nor advances,
      // and 252 to 255 only advance; a code of (7 << 16) | 5 draws frame 5 and moves 7 pixels.
      Sprite sprite = fontNormal;
      if (font == 1) {
         sprite = fontAlt;
      }
      int cursorX = x;
      for (int i = 0; i < text.length; i++) {
         if ((text[i] & 0xff) < 250) {
            sprite.frame = text[i] & 0xff;
            sprite.setPosition(cursorX, y);
            sprite.draw(graphics);
         } else if ((text[i] & 0xff) == 250) {
            sprite.frame = 82;
            sprite.setPosition(cursorX, y);
            sprite.draw(graphics);
         }
         if ((text[i] & 0xff) != 251) {
            cursorX += (text[i] & 0xffffff) >> 16;
         }
      }
   }

   /**
    * Text wider than maxWidth becomes a marquee: the clip is narrowed to the text area, the text
    * is drawn twice one period apart, and this call's slot advances one pixel per frame modulo the
    * period (text width plus one font cell). The caller's clip is restored afterwards.
    */
   public static void drawScrollingString(Graphics graphics, int x, int y, int[] text, int font, int maxWidth) {
      int width;
      if ((width = textWidth(text, font)) > maxWidth) {
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         int newClipX = x;
         int newClipY = 0;
         int newClipWidth = maxWidth;
         int newClipHeight = Main.viewHeight;
         if (clipX > x) {
            newClipX = clipX;
            newClipWidth = x + maxWidth - clipX;
         }
         if (clipY > y) {
            newClipY = clipY;
            newClipHeight = y + Main.viewHeight - clipY;
         }
         if (clipY < y) {
            newClipY = y;
            newClipHeight = clipY + clipHeight - y;
         }
         int period = width + (font == 0 ? fontNormal : fontAlt).width;
         graphics.setClip(newClipX, newClipY, newClipWidth, newClipHeight);
         drawString(graphics, -scrollOffsets[scrollSlot] + x, y, text, font);
         drawString(graphics, -scrollOffsets[scrollSlot] + x + period, y, text, font);
         scrollOffsets[scrollSlot]++;
         scrollOffsets[scrollSlot] %= period;
         scrollSlot++;
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         return;
      }
      drawString(graphics, x, y, text, font);
   }

   /**
    * Same glyph rules as drawString over the half-open range from to to, always in the normal
    * font.
    */
   private static void drawStringRange(Graphics graphics, int x, int y, int[] text, int font, int from, int to) {
      Sprite sprite = fontNormal;
      int cursorX = x;
      for (int i = from; i < to; i++) {
         if ((text[i] & 0xff) < 250) {
            sprite.frame = text[i] & 0xff;
            sprite.setPosition(cursorX, y);
            sprite.draw(graphics);
         } else if ((text[i] & 0xff) == 250) {
            sprite.frame = 82;
            sprite.setPosition(cursorX, y);
            sprite.draw(graphics);
         }
         if ((text[i] & 0xff) != 251) {
            cursorX += (text[i] & 0xffffff) >> 16;
         }
      }
   }

   /**
    * Centers the range in width, plus a fixed 2-pixel shift to the right.
    */
   private static void drawStringRangeCentered(Graphics graphics, int x, int y, int[] text, int font, int from, int to, int width) {
      int rangeWidth = textRangeWidth(text, from, to);
      Sprite sprite = fontNormal;
      int cursorX = x + (width >> 1) - (rangeWidth >> 1) + 2;
      for (int i = from; i < to; i++) {
         if ((text[i] & 0xff) < 250) {
            sprite.frame = text[i] & 0xff;
            sprite.setPosition(cursorX, y);
            sprite.draw(graphics);
         } else if ((text[i] & 0xff) == 250) {
            sprite.frame = 82;
            sprite.setPosition(cursorX, y);
            sprite.draw(graphics);
         }
         if ((text[i] & 0xff) != 251) {
            cursorX += (text[i] & 0xffffff) >> 16;
         }
      }
   }

   public static void drawCenteredString(Graphics graphics, int y, int[] text, int font) {
      drawString(graphics, (Main.viewWidth >> 1) - (textWidth(text, font) >> 1), y, text, font);
   }

   public static void drawCenteredScrollingString(Graphics graphics, int y, int[] text, int font, int maxWidth) {
      int width = Math.min(textWidth(text, font), maxWidth);
      drawScrollingString(graphics, (Main.viewWidth >> 1) - (width >> 1), y, text, font, maxWidth);
   }

   /**
    * Sums every advance, including those of 251 codes, unlike textRangeWidth.
    */
   protected static int textWidth(int[] text, int font) {
      int width = 0;
      for (int i = 0; i < text.length; i++) {
         width += (text[i] & 0xffffff) >> 16;
      }
      return width;
   }

   private static int textRangeWidth(int[] text, int from, int to) {
      int width = 0;
      for (int i = from; i < to; i++) {
         if ((text[i] & 0xff) != 251) {
            width += (text[i] & 0xffffff) >> 16;
         }
      }
      return width;
   }

   // Maps a direction vector to one of 32 direction indices.
   public static int directionIndex(int dx, int dy) {
      // Normalizes to about 256 and returns the first table entry, scanning down from 31, that
      // lies within 32 on both axes, as (32 - i) mod 32. A vector pointing to -x normalizes to
      // (-256, 0), matches entry 8 and returns 24; 0 means no match or entry 0.
      int[] direction = normalize(dx, dy);
      for (int i = directionX.length - 1; i >= 0; i--) {
         if (Math.abs(directionX[i] - direction[0]) < 32 && Math.abs(directionY[i] - direction[1]) < 32) {
            return (31 - i + 1) % 32;
         }
      }
      return 0;
   }

   /**
    * Each digit character maps to glyph code 26 + digit, so "7" becomes 33, and then glyph widths
    * are applied.
    */
   protected static int[] numberText(String digits) {
      int[] text = new int[digits.length()];
      for (int i = 0; i < text.length; i++) {
         text[i] = 26 + (digits.charAt(i) - 48);
      }
      ResourceLoader.applyGlyphWidths(text, 0);
      return text;
   }

   /**
    * Same fill formula as the HUD bar; a black box is drawn first and the fill only when value is
    * positive.
    */
   protected static void drawProgressBar(Graphics graphics, int x, int y, int width, int height, long value, long max, int backColor, int fillColor) {
      if (value > max) {
         value = max;
      }
      int fill;
      if (value != 0L) {
         fill = (int) ((value << 16) / ((max << 16) / width));
      } else {
         fill = 2;
      }
      graphics.setColor(0);
      graphics.fillRect(x - 1, y, width + 2, height);
      if (value > 0L) {
         graphics.setColor(fillColor);
         graphics.fillRect(x, y + 1, fill, height - 2);
      }
   }

   // Moves a quarter of the way towards the target, optionally limited to maxStep (-1 for no limit).
   private static int approach(int current, int target, int maxStep) {
      // Quarter steps never round to zero before the target, because a zero step becomes ±1. A
      // limit caps the step with the sign of the difference, so 0 towards 100 with maxStep 16
      // moves to 16.
      int diff;
      int step;
      if ((step = (diff = target - current) >> 2) == 0 && current != target) {
         step = diff / Math.abs(diff);
      }
      if (maxStep != -1 && Math.abs(step) > maxStep) {
         step = maxStep * (step / step) * (diff < 0 ? -1 : 1);
      }
      return current + step;
   }

   /**
    * Percent in 8.8 fixed point: 400 and 25 give (102400 / 100 = 1024) * 25 >> 8 = 100.
    */
   protected static int scaleByPercent(int value, int percent) {
      return (value << 8) / 100 * percent >> 8;
   }

   /**
    * part as a percent of total in 8.8 fixed point: percentOf(50, 25) = 6400 / 128 = 50.
    */
   protected static int percentOf(int total, int part) {
      return (part << 8) / ((total << 8) / 100);
   }

   /**
    * Rotates (x, y) about the origin by whole degrees. Table values shifted left by 8 act as 16.16
    * sine and cosine, so the products are shifted back by 16. angle must not be negative, since a
    * negative remainder would index before the table.
    */
   protected static int[] rotatePoint(int centerX, int centerY, int x, int y, int angle) {
      int[] result = new int[2];
      int sin = sinTable[angle % 360] << 8;
      int cos = sinTable[(angle + 90) % 360] << 8;
      result[0] = x * cos - y * sin >> 16;
      result[1] = y * cos + x * sin >> 16;
      return result;
   }

   // Signed distance of a point from the line through (x1, y1) and (x2, y2).
   static int distanceToLine(int px, int py, int x1, int y1, int x2, int y2) {
      // A zero-length line is given the direction (16, 16) so the division below has a non-zero
      // length.
      long dy = y2 - y1;
      long dx = x2 - x1;
      if (dy == 0L && dx == 0L) {
         dy = 16L;
         dx = 16L;
      }
      // The cross product divided by the line length is the perpendicular distance: for the line
      // (0,0)-(10,0) and point (3,4), cross = -40 and the length is 10, giving -4.
      long cross = dy * (px - x1) - dx * (py - y1);
      long remainder = dx * dx + dy * dy;
      long root = 0L;
      // Digit-by-digit integer square root of dx² + dy² for values up to 32 bits; for 100 it
      // yields 10.
      for (long bit = 1073741824L; bit != 0L; bit >>= 2) {
         long trial = root + bit;
         root >>= 1;
         if (trial <= remainder) {
            remainder -= trial;
            root += bit;
         }
      }
      return (int) (cross / root);
   }

   // Square root by Newton iteration.
   static long sqrt(long value) {
      // sqrtShift << 1 is 64, and Java masks long shift distances to six bits, so the shift leaves
      // value unchanged and each step is (guess + value / guess) / 2. For 100 the guesses are 50,
      // 26, 14, 10, 10.
      long guess = value >> 1;
      int i = 0;
      for (; i < sqrtIterations && guess != 0L; guess = guess + (value << (sqrtShift << 1)) / guess >> 1, i++) {}
      return guess;
   }

   /**
    * Returns {256·dx/len, 256·dy/len, len}: (3, 4) gives sqrt(1638400) = 1280, shifted to 5, then
    * (153, 204, 5); a zero vector gets length 1 and yields (0, 0, 1).
    */
   public static int[] normalize(long dx, long dy) {
      int[] result = new int[3];
      long x = dx << 8;
      long y = dy << 8;
      long length;
      if ((length = vectorLength(x, y) >> 8) == 0L) {
         length = 1L;
      }
      result[0] = (int) (x / length);
      result[1] = (int) (y / length);
      result[2] = (int) length;
      return result;
   }

   /**
    * Truncates the root to int.
    */
   protected static int vectorLength(long x, long y) {
      return (int) sqrt(x * x + y * y);
   }

   /**
    * Blends each channel linearly in 8.8 fixed point and clamps it to 0 through 255; black to
    * white at 50 percent gives (65280 / 100) * 50 >> 8 = 127 per channel.
    */
   public static int blendColor(int from, int to, int percent) {
      int red1 = colorComponent(from, 0);
      int green1 = colorComponent(from, 1);
      int blue1 = colorComponent(from, 2);
      int red2 = colorComponent(to, 0);
      int green2 = colorComponent(to, 1);
      int blue2 = colorComponent(to, 2);
      int redStep = (red2 - red1 << 8) / 100 * percent;
      int greenStep = (green2 - green1 << 8) / 100 * percent;
      int blueStep = (blue2 - blue1 << 8) / 100 * percent;
      int red = (red1 << 8) + redStep >> 8;
      int green = (green1 << 8) + greenStep >> 8;
      int blue = (blue1 << 8) + blueStep >> 8;
      if (red > 255) {
         red = 255;
      }
      if (green > 255) {
         green = 255;
      }
      if (blue > 255) {
         blue = 255;
      }
      if (red < 0) {
         red = 0;
      }
      if (green < 0) {
         green = 0;
      }
      if (blue < 0) {
         blue = 0;
      }
      return (red << 16) + (green << 8) + blue;
   }

   /**
    * Channel 0 is red, 1 green, 2 blue; any other channel gives -1.
    */
   private static int colorComponent(int color, int channel) {
      int value = -1;
      switch (channel) {
         case 0:
            value = color >> 16 & 0xff;
            break;
         case 1:
            value = color >> 8 & 0xff;
            break;
         case 2:
            value = color & 0xff;
            break;
         default:
            break;
      }
      return value;
   }

   /**
    * Draws the line five times, centered and offset by one pixel in each direction, giving a
    * 3-pixel plus-shaped pen.
    */
   public static void drawThickLine(Graphics graphics, int x1, int y1, int x2, int y2) {
      graphics.drawLine(x1, y1, x2, y2);
      graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
      graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
      graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
      graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
   }

   public static void addMoney(int amount) {
      money += amount;
      // With the build tray open the units' enabled state is refreshed; visibleItems.length -
      // unitList.length is the index of the first unit entry.
      if (screenState == 101 && cursorType == 0) {
         updateItemAvailability(visibleItems.length - unitList.length);
      }
   }

   /**
    * Only mode 0 switches to the state 102 screen.
    */
   public static void finishLevel() {
      if (levelType == 0) {
         setScreenState(102);
      }
   }

   public static void addBonusMoney() {
      money += 5000;
   }
}
