/*
 * Runs the game's menu and front-end screens as one static state machine keyed by screenId.
 * handleKeys turns key presses into startAction calls, which begin a 20-tick circular wipe.
 * updateFrame does the pending action's setup at tick 10, switches screenId, and between
 * transitions eases the menu strip and grows the hit boxes. render draws the panel, bars and
 * current screen, then the wipe on top. The layout methods fill the shared rects, position tables,
 * page buffers, scroll fields and hitBoxes that the draw methods later read. runLoop drives the
 * language chooser, splash images and sound prompt first, until the prompt clears running.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen {
  static boolean debugMode = false;
  private static boolean languageOptionEnabled = true;
  private static boolean reservedFlag = false;
  /**
   * The splash sequence measures every phase from fadeStartFrame. Each splash image stays up for
   * fadeFrames ticks, and render case 76 fades its frame colour within that period.
   */
  private static int fadeStartFrame = 0;
  private static int fadeFrames = 40;
  /**
   * Selects both the drawing branch in render and the key branch in handleKeys. The start value 79
   * makes render draw only the radial loading ring.
   */
  static int screenId = 79;
  /**
   * Holds Integer entry ids for the horizontal menu strip. showMainMenu, showPauseMenu and
   * showNameEntry refill it, and buildMenuItems turns it into labels and widths.
   */
  private static Vector menuItems = new Vector();
  /**
   * Holds each strip entry's width, clamped to maxMenuWidth and rounded down to an even number. It
   * runs parallel to menuLabels.
   */
  private static int[] menuWidths;
  /**
   * Sum of every entry width plus a 30-pixel gap per entry, which is the period after which
   * drawTopBar repeats the strip.
   */
  private static int menuTotalWidth = 0;
  private static int menuSelection = 0;
  private static int[][] menuLabels;
  private static Sprite mainPanel;
  private static Sprite reelPanel;
  private static Sprite topBar;
  static Sprite footerBar;
  static Sprite softKeyLabel;
  private static Sprite selectorArrows;
  private static Sprite badgeSprite;
  private static Sprite nameEntryIcons;
  /**
   * initGame fills this with (sin + 255) >> 1 for each sine entry. The selected-row underlines
   * index it with tickCounter << 4 to get a pulsing grey.
   */
  public static short[] pulseShades = new short[MapScreen.sinTable.length];
  private static boolean pendingExit = false;
  /**
   * Ten rectangles stored as {x, y, width, height} and addressed through the *RectIndex fields.
   * layoutRects assigns the main, dialog, list and small-dialog ones.
   */
  protected static int[][] rects = new int[10][4];
  private static int mainRectIndex = 0;
  private static int dialogRectIndex = 1;
  protected static int bottomRectIndex = 3;
  private static int listRectIndex = 4;
  private static int smallDialogRectIndex = 5;
  private static int maxMenuWidth = 140;
  /**
   * y centres for menus of one to four rows. layoutRects places them at 50%, at 33/66%, at
   * 25/50/75% and at 20/40/60/80% of the main rect height.
   */
  private static int[] singleRowY = new int[1];
  private static int[] tripleRowY = new int[3];
  private static int[] pairRowY = new int[2];
  private static int[] quadRowY = new int[4];
  private static int settingsColumnWidth = 0;
  /**
   * scrollRect is the visible viewport and scrollLimit the content height. updateScroll keeps
   * scrollOffset between 0 and scrollLimit minus the viewport height.
   */
  protected static int[] scrollRect;
  protected static int scrollLimit = 0;
  protected static int scrollOffset = 0;
  /**
   * Eight-step bob offsets, indexed by tickCounter modulo 8, that make the selector arrows bounce
   * by up to 2 pixels.
   */
  private static byte[] bounceTable = {0, 0, 1, 1, 2, 1, 1, 0};
  /**
   * A transition runs 20 ticks from transitionStartFrame. pendingAction becomes the new screenId
   * at tick 10, previousScreen records the screen left, and lastTransitionFrame marks when the
   * transition ended.
   */
  static boolean transitioning = false;
  private static int transitionStartFrame;
  private static int lastTransitionFrame;
  private static int pendingAction;
  private static int previousScreen;
  /**
   * Thirty animated boxes of nine ints each. Slots 0-1 hold the anchor x,y, 2-3 the current size,
   * 4-5 the target size, 6 the start delay in ticks (-1 marks a free slot) and 7-8 the previous
   * growth step.
   */
  private static int[][] hitBoxes = new int[30][9];
  private static int hitBoxCount = 0;
  private static boolean scrollingActive = false;
  private static int[] settingsOptionIds;
  private static int settingsCursor = 0;
  private static int[] settingsRowsY;
  private static int[] difficultyOptionIds;
  protected static int difficulty = 0;
  private static int[] difficultyRowsY;
  private static int chooserCursor = 0;
  private static int reservedCounter = 0;
  /**
   * The continue-chooser row that asks for confirmation before a new game replaces the saved one.
   */
  private static int newGameOption = 1;
  protected static String[] languageCodes;
  protected static String[] languageNames;
  protected static int[][] languageLabels;
  private static int[] availableLanguageIdx = new int[0];
  protected static short languageIndex = 0;
  protected static String linkUrl = null;
  protected static String submitUrl = null;
  protected static int[] demoText = null;
  protected static String buyUrl;
  /**
   * One flag per badge 1 to 6, set the first time startAction awards that badge.
   */
  protected static final boolean[] badgeUnlocked = new boolean[6];
  private static int activeBadge = 0;
  private static boolean badgeOverlayShown = false;
  private static boolean badgeAwarded = false;
  private static int[] badgeLabel = null;
  public static boolean dialogOpen;
  private static boolean dialogLeftButton = false;
  private static boolean dialogRightButton = false;
  private static int[] dialogText = null;
  public static byte dialogKindLarge = 0;
  public static byte dialogKindSmall = 1;
  private static byte dialogKind = 0;
  private static int titleBarHeight = 0;
  protected static int footerHeight = 14;
  public static int lineHeight = 14;
  private static long holdStartMillis;
  /**
   * The per-size caps set the lengths of the position tables. Unit and item position tables hold
   * {x, y, id} triples relative to the main rect; selectedItemPositions holds quads that add the
   * item's stock count.
   */
  private static int smallUnitCap = 6;
  private static int largeUnitCap = 6;
  private static int itemCap = 6;
  private static int[] smallUnitPositions = new int[smallUnitCap * 3];
  private static int[] largeUnitPositions = new int[largeUnitCap * 3];
  private static int[] itemPositions = new int[itemCap * 3];
  private static int[] selectedSmallUnitPositions = new int[smallUnitCap * 3];
  private static int[] selectedLargeUnitPositions = new int[largeUnitCap * 3];
  private static int[] selectedItemPositions = new int[itemCap << 2];
  private static int[] unitIds = new int[smallUnitCap + largeUnitCap];
  private static int[] itemIds = new int[itemCap];
  private static int[] selectedUnitIds = new int[smallUnitCap + largeUnitCap];
  private static int[] selectedItemIds = new int[itemCap];
  /**
   * Corners of a 100-pixel square centred on the origin. updateFrame rotates them 4 degrees per
   * tick into rotatedPoints.
   */
  private static int[] rotatingPoints = {-50, -50, 50, -50, 50, 50, -50, 50};
  private static int[] rotatedPoints = new int[rotatingPoints.length];
  /**
   * Wrapped-line buffers and pixel heights for up to five pages. The introduction pages use all
   * five, and the rating text uses page 0.
   */
  private static short[][] pageLines = new short[5][70];
  private static int[] pageHeights = new int[5];
  private static int pageCount = 0;
  private static int pageIndex = 0;
  private static int ratingY = 0;
  private static int statsTitleY = 0;
  private static int[] statsBox = new int[4];
  /**
   * Eight glyph indices of the name being typed. -1 marks an empty slot.
   */
  private static int[] nameLetters = new int[8];
  private static int nameLength = 0;
  /**
   * drawTopBar reads menuScrollCurrent. updateFrame eases it toward menuScrollTarget, which key
   * presses move by whole entry distances.
   */
  private static int menuScrollTarget = 0;
  private static int menuScrollCurrent = 0;
  private static int[] splashSize = new int[2];
  private static int tipIndex = 0;
  private static boolean running = true;
  private static Image[] splashFrames;
  private static int splashFrame;
  protected static int posLeft = 0;
  private static int posCenter = 1;
  protected static int posRight = 2;
  protected static short labelOk = 0;
  protected static short labelNo = 1;
  protected static short labelBack = 2;
  protected static short labelCancel = 3;
  private static int glyphWidth = 44;
  private static int glyphHeight = 15;
  private static Image blankImage;
  private static int mapWidth = 176;
  private static int mapRows = 4;
  private static int[] mapCells = new int[mapWidth * mapRows];
  /**
   * Set far in the past so that the idle timeout on screen 77 counts only from a real start or key
   * press.
   */
  private static int idleStartFrame = -100000;
  private static int shakeX = 0;
  private static int shakeY = 0;
  private static int prevShakeX = 0;
  private static int prevShakeY = 0;
  /**
   * These three values are written as 16, 8 and 8 hex digits to form the 32-character signature
   * sent with a submitted score.
   */
  public static long firstLaunchTime = 0L;
  public static int firstKeyTime = 0;
  public static int playerId = 0;
  private static int hashState = 0;
  private static int hashAddend = 0;
  private static int hashMultiplier = 0;

  static {
    ( blankImage = Image.createImage(glyphWidth << 2, glyphHeight << 2) ).getGraphics();
  }

  /**
   * Loads the menu pack and takes the four panel sprites from it. Screens below 75 draw mainPanel,
   * so this must run again after unloadMainPanel before those screens render.
   */
  protected static void loadPanels() {
    ResourceLoader.loadPack(ResourceLoader.idxMenu);
    mainPanel = ResourceLoader.getSprite(ResourceLoader.idxMainPanel);
    footerBar = ResourceLoader.getSprite(ResourceLoader.idxFooterBar);
    topBar = ResourceLoader.getSprite(ResourceLoader.idxTopBar);
    reelPanel = ResourceLoader.getSprite(ResourceLoader.idxReelPanel);
  }

  /**
   * Nulls every frame image of the panel's sheet and the sprite itself so the garbage collector
   * can free them before the map sprites load. mainPanel must be non-null here.
   */
  private static void unloadMainPanel() {
    for(int i = 0; i < mainPanel.frameCount; i++)
      mainPanel.sheet.frames[i] = null;
    mainPanel = null;
    System.gc();
  }

  /**
   * Builds one page for each new enemy, then each new unit, then each new item of the current
   * level. Each list stops at its end or at the first -1. The total must stay at five or fewer to
   * fit pageHeights and pageLines.
   */
  private static void layoutNewPages() {
    pageIndex = 0;
    pageCount = 0;
    int slot;
    for(int i = 0; ( i < MapScreen.levelNewEnemies[MapScreen.levelIndex].length )
        && ( MapScreen.levelNewEnemies[MapScreen.levelIndex][i] != -1 ); i++) {
      slot = pageCount;
      // A page's height is the title line plus 6, then the wrapped description, then the sprite
      // height plus 6. drawNewPages advances by the same amounts.
      pageHeights[slot] = MapScreen.fontNormal.height + 6;
      pageHeights[slot] += MapScreen.layoutText(ResourceLoader.textTable[110
          + MapScreen.levelNewEnemies[MapScreen.levelIndex][i]], 0, mainRectIndex, pageLines[slot]);
      pageHeights[slot] += MapScreen.enemySprites[MapScreen
          .levelNewEnemies[MapScreen.levelIndex][i]].height + 6;
      pageCount++;
    }
    for(int i = 0; ( i < MapScreen.levelNewUnits[MapScreen.levelIndex].length )
        && ( MapScreen.levelNewUnits[MapScreen.levelIndex][i] != -1 ); i++) {
      slot = pageCount;
      pageHeights[slot] = MapScreen.fontNormal.height + 6;
      // Unit ids start at 105, so unit 108 uses description 90 and size entry 7 (108 - 101).
      pageHeights[slot] += MapScreen.layoutText(
          ResourceLoader.textTable[87 + MapScreen.levelNewUnits[MapScreen.levelIndex][i] - 105], 0, mainRectIndex,
          pageLines[slot]);
      pageHeights[slot] += UnitManager.unitSizes[MapScreen.levelNewUnits[MapScreen.levelIndex][i] - 101] + 6;
      pageCount++;
    }
    for(int i = 0; ( i < MapScreen.levelNewItems[MapScreen.levelIndex].length )
        && ( MapScreen.levelNewItems[MapScreen.levelIndex][i] != -1 ); i++) {
      slot = pageCount;
      pageHeights[slot] = MapScreen.fontNormal.height + 6;
      // Item ids start at 1, so item 3 uses description 106.
      pageHeights[slot] +=
          MapScreen.layoutText(ResourceLoader.textTable[104 + MapScreen.levelNewItems[MapScreen.levelIndex][i] - 1],
              0, mainRectIndex, pageLines[slot]);
      pageHeights[slot] += MapScreen.itemSprite.height + 6;
      pageCount++;
    }
    // Scrolling starts on the first page. handleKeys resets the limit whenever the page changes.
    scrollLimit = pageHeights[0];
    scrollOffset = 0;
  }

  /**
   * Lays out the level-start screen as three centred grids: every small unit, then every item,
   * then every large unit, each with a heading line above it. All positions are relative to the
   * main rect. Afterwards the entries the level actually offers are copied into the selected*
   * tables, and with buildHits set the hit box anchors are refreshed.
   */
  private static void layoutRows(boolean buildHits) {
    int rowWidth = 0;
    // Starts one and a half text lines down to leave room for the heading that drawLevelStart
    // draws at the rect top.
    int rowTop = MapScreen.fontNormal.height + ( MapScreen.fontNormal.height >> 1 );
    // Level type 0 takes the unit list of the current level; other types use MapScreen.unitList.
    if(MapScreen.levelType == 0) selectedUnitIds = MapScreen.levelUnits[MapScreen.levelIndex];
    else selectedUnitIds = MapScreen.unitList;
    int smallCount = 0;
    int largeCount = 0;
    // Counts the offered units by size so the selected tables can be allocated exactly.
    for(int i = 0; i < selectedUnitIds.length; i++) {
      if(UnitManager.unitSizes[selectedUnitIds[i] - 101] == UnitManager.TILE_SIZE) smallCount++;
      else largeCount++;
    }
    selectedSmallUnitPositions = new int[smallCount * 3];
    selectedLargeUnitPositions = new int[largeCount * 3];
    int x = 6;
    int smallSlot = 0;
    int rowStart = 0;
    // small units, centred row by row
    for(int i = 0; i < unitIds.length; i++) {
      // The cell step is 6 pixels of gap plus the tile. With a 16-pixel tile, cells sit at x = 6,
      // 28, 50 and so on.
      if(UnitManager.unitSizes[unitIds[i] - 101] == UnitManager.TILE_SIZE) {
        smallUnitPositions[smallSlot * 3] = x;
        smallUnitPositions[smallSlot * 3 + 1] = rowTop;
        smallUnitPositions[smallSlot * 3 + 2] = unitIds[i];
        // x only returns to 6 after a wrap, so this cell opens a new row. The cells of the
        // previous row are then shifted by (rect width - (row width + 6)) / 2. For three 22-pixel
        // cells in a 158-wide rect that is (158 - 72) / 2 = 43.
        if(x == 6 && smallSlot != 0) {
          for(int c = rowStart; c < smallSlot; c++) smallUnitPositions[c
              * 3] += ( ( rects[mainRectIndex][2] - ( rowWidth + 6 ) ) >> 1 );
          rowStart = smallSlot;
          rowWidth = 0;
        }
        x += 6 + UnitManager.TILE_SIZE;
        rowWidth += 6 + UnitManager.TILE_SIZE;
        // Wraps when another cell would reach 6 pixels from the view edge. No wrap happens after
        // the slot that would be the last one the cap allows.
        if(x + 6 + UnitManager.TILE_SIZE >= Main.viewWidth - 6 && smallSlot
            < smallUnitCap - 1) {
          x = 6;
          rowTop += 6 + UnitManager.TILE_SIZE;
        }
        smallSlot++;
      }
    }
    // The last row is never closed by a following cell, so it is centred here.
    for(int c = rowStart; c < smallSlot; c++)
      smallUnitPositions[c * 3] += ( ( rects[mainRectIndex][2] - ( rowWidth + 6 ) ) >> 1 );
    // Moves below the last small row, then past the items heading.
    x = 6;
    rowTop += UnitManager.TILE_SIZE + 6;
    rowTop += MapScreen.fontNormal.height;
    rowTop += MapScreen.fontNormal.height >> 1;
    if(MapScreen.levelType == 0) selectedItemIds = MapScreen.levelItems[MapScreen.levelIndex];
    else selectedItemIds = MapScreen.itemList;
    // Item entries take four slots so the stock count can travel with the position.
    selectedItemPositions = new int[selectedItemIds.length << 2];
    int itemSlot = 0;
    rowStart = 0;
    rowWidth = 0;
    // items
    for(int i = 0; i < itemIds.length; i++) {
      // Unlike units, every item is placed, with no size filter.
      itemPositions[i * 3] = x;
      itemPositions[i * 3 + 1] = rowTop;
      itemPositions[i * 3 + 2] = itemIds[i];
      if(x == 6 && itemSlot != 0) {
        for(int c = rowStart; c < itemSlot; c++) itemPositions[c
            * 3] += ( ( rects[mainRectIndex][2] - ( rowWidth + 6 ) ) >> 1 );
        rowStart = itemSlot;
        rowWidth = 0;
      }
      x += 6 + MapScreen.itemBoxHeight;
      rowWidth += 6 + MapScreen.itemBoxHeight;
      if(x + 6 + MapScreen.itemBoxHeight >= Main.viewWidth - 6 && itemSlot
          < itemCap - 1) {
        x = 6;
        rowTop += 6 + MapScreen.itemBoxHeight;
        // Level type 0 leaves an extra box height under each row for the stock count drawn beneath
        // each item.
        if(MapScreen.levelType == 0) rowTop += MapScreen.itemBoxHeight + 6;
      }
      itemSlot++;
    }
    for(int c = rowStart; c < itemSlot; c++)
      itemPositions[c * 3] += ( ( rects[mainRectIndex][2] - ( rowWidth + 6 ) ) >> 1 );
    // Leaves the same stock-count space under the last item row.
    if(MapScreen.levelType == 0) rowTop += MapScreen.itemBoxHeight + 6;
    x = 6;
    rowTop += MapScreen.itemBoxHeight + 6;
    rowTop += MapScreen.fontNormal.height;
    rowTop += MapScreen.fontNormal.height >> 1;
    int largeSlot = 0;
    rowStart = 0;
    rowWidth = 0;
    // large units
    for(int i = 0; i < unitIds.length; i++) {
      // Only units whose size equals LARGE_TILE_SIZE go into this grid.
      if(UnitManager.unitSizes[unitIds[i] - 101] == UnitManager.LARGE_TILE_SIZE) {
        largeUnitPositions[largeSlot * 3] = x;
        largeUnitPositions[largeSlot * 3 + 1] = rowTop;
        largeUnitPositions[largeSlot * 3 + 2] = unitIds[i];
        if(x == 6 && largeSlot != 0) {
          for(int c = rowStart; c < largeSlot; c++) largeUnitPositions[c
              * 3] += ( ( rects[mainRectIndex][2] - ( rowWidth + 6 ) ) >> 1 );
          rowWidth = 0;
          rowStart = largeSlot;
        }
        x += 6 + UnitManager.LARGE_TILE_SIZE;
        if(x + 6 + UnitManager.LARGE_TILE_SIZE >= Main.viewWidth - 6 && largeSlot
            < largeUnitCap - 1) {
          x = 6;
          rowTop += 6 + UnitManager.LARGE_TILE_SIZE;
        }
        rowWidth += 6 + UnitManager.LARGE_TILE_SIZE;
        largeSlot++;
      }
    }
    for(int c = rowStart; c < largeSlot; c++)
      largeUnitPositions[c * 3] += ( ( rects[mainRectIndex][2] - ( rowWidth + 6 ) ) >> 1 );
    // Bottom of the last large row, relative to the rect top, becomes the scroll extent.
    rowTop += UnitManager.LARGE_TILE_SIZE;
    scrollLimit = rowTop;
    scrollOffset = 0;
    int largeIdx = 0;
    int smallIdx = 0;
    int smallSel = 0;
    int largeSel = 0;
    int offset;
    // The full position tables follow unitIds order filtered by size. smallIdx and largeIdx
    // therefore track where unitIds[i] sits in its own table, and selected entries come out in
    // unitIds order, not the level's order.
    for(int i = 0; i < unitIds.length; i++) {
      for(int j = 0; j < selectedUnitIds.length; j++) {
        if(selectedUnitIds[j] == unitIds[i]) {
          if(UnitManager.unitSizes[selectedUnitIds[j] - 101] == UnitManager.LARGE_TILE_SIZE) {
            offset = largeSel * 3;
            selectedLargeUnitPositions[offset] = largeUnitPositions[largeIdx * 3];
            offset++;
            selectedLargeUnitPositions[offset] = largeUnitPositions[largeIdx * 3 + 1];
            offset++;
            selectedLargeUnitPositions[offset] = largeUnitPositions[largeIdx * 3 + 2];
            largeSel++;
          } else {
            offset = smallSel * 3;
            selectedSmallUnitPositions[offset] = smallUnitPositions[smallIdx * 3];
            offset++;
            selectedSmallUnitPositions[offset] = smallUnitPositions[smallIdx * 3 + 1];
            offset++;
            selectedSmallUnitPositions[offset] = smallUnitPositions[smallIdx * 3 + 2];
            smallSel++;
          }
        }
      }
      if(UnitManager.unitSizes[unitIds[i] - 101] == UnitManager.LARGE_TILE_SIZE) largeIdx++;
      else smallIdx++;
    }

    int sel = 0;
    // Each offered item copies its x, y and id, and adds its current stock from
    // MapScreen.itemStock.
    for(int i = 0; i < itemIds.length; i++) {
      for(int c = 0; c < selectedItemIds.length; c++)
        if(selectedItemIds[c] == itemIds[i]) {
          selectedItemPositions[sel << 2] = itemPositions[i * 3];
          selectedItemPositions[( sel << 2 ) + 1] = itemPositions[i * 3 + 1];
          selectedItemPositions[( sel << 2 ) + 2] = itemPositions[i * 3 + 2];
          selectedItemPositions[( sel << 2 ) + 3] =
              MapScreen.itemStock[itemPositions[i * 3 + 2]];
          sel++;
        }
    }

    // Boxes are numbered small units first, then large units, then items. updateFrame adds them
    // and drawLevelStart looks them up in that same order. Only anchors are rewritten, so boxes
    // keep their current and target sizes.
    if(buildHits) {
      int[] rect = rects[mainRectIndex];
      int j = 0;
      for(int i = 0; i < smallUnitPositions.length; i += 3) {
        hitBoxes[j][0] = rect[0] + smallUnitPositions[i];
        hitBoxes[j][1] = rect[1] + smallUnitPositions[i + 1];
        j++;
      }
      for(int i = 0; i < largeUnitPositions.length; i += 3) {
        hitBoxes[j][0] = rect[0] + largeUnitPositions[i];
        hitBoxes[j][1] = rect[1] + largeUnitPositions[i + 1];
        j++;
      }
      for(int i = 0; i < itemPositions.length; i += 3) {
        hitBoxes[j][0] = rect[0] + itemPositions[i];
        hitBoxes[j][1] = rect[1] + itemPositions[i + 1];
        j++;
      }
    }
  }

  /**
   * Lays out the results screen. statsBox is centred horizontally with one row per enemy type that
   * has kills. Level type 1 adds a total row; type 0 adds a rating paragraph under the box. y
   * values here are screen coordinates that include the rect top.
   */
  private static void layoutInfo(boolean buildHits) {
    scrollRect = rects[mainRectIndex];
    int rowH = MapScreen.enemySprites[0].height + 2;
    int h = 2;
    for(int i = 0; i < MapScreen.killCounts.length; i++) if(MapScreen.killCounts[i] > 0) h +=
        rowH;
    if(MapScreen.levelType == 1) h += rowH;
    int y;
    statsTitleY = y = rects[mainRectIndex][1];
    y += MapScreen.fontNormal.height + 2;
    // Fits the box around two sprite widths plus 48 pixels, and for type 1 four more character
    // widths for the score column.
    statsBox[2] = 48 + ( MapScreen.enemySprites[0].width << 1 );
    if(MapScreen.levelType == 1) statsBox[2] += MapScreen.fontNormal.width << 2;
    statsBox[3] = h;
    statsBox[0] = ( Main.viewWidth >> 1 ) - ( statsBox[2] >> 1 );
    statsBox[1] = y;
    if(MapScreen.levelType == 0) {
      int ratingTextY;
      // The rating line starts 3 pixels under the stats box, and the rating paragraph 6 pixels
      // below that.
      ratingY = ratingTextY = y + ( h + 3 );
      // A zero count is stored back as 1 so the average below never divides by zero.
      if(MapScreen.clearedCount == 0) MapScreen.clearedCount = 1;
      int pct = MapScreen.efficiencyTotal / MapScreen.clearedCount;
      // pct / 21 maps 0-100 onto 0-4. For example pct 85 gives text 122, and pct 20 gives 118.
      int ratingTextIdx = 118 + pct / 21;
      ratingTextY += 6;
      pageHeights[0] = MapScreen.layoutText(ResourceLoader.textTable[ratingTextIdx], 0, mainRectIndex,
          pageLines[0]);
      y = ratingTextY + pageHeights[0];
    }
    // The scroll extent is the bottom of the last block drawn.
    scrollLimit = y;
    scrollOffset = 0;

    // Only box 0 is re-anchored, because updateFrame adds a single box at statsBox for this
    // screen.
    if(buildHits) {
      hitBoxes[0][0] = statsBox[0];
      hitBoxes[0][1] = statsBox[1];
    }
  }

  /**
   * Rebuilds every rect from the view size, title bar, footer and font heights, then redoes the
   * layout of the current screen and the option-row tables. Needs fonts and selectorArrows loaded,
   * and titleBarHeight and footerHeight set by initGame.
   */
  public static void layoutRects() {
    // The main rect has 9-pixel side margins and starts 6 pixels under the title bar. For a
    // 176x208 view with a 25-pixel title and 14-pixel footer it is {9, 31, 158, 151}.
    rects[mainRectIndex] = new int[] {
        9, titleBarHeight + 6, Main.viewWidth - 18,
        Main.viewHeight - 18 - titleBarHeight - footerHeight };
    // The list box is seven text lines tall and sits 6 pixels above the footer.
    int listHeight = 7 * MapScreen.fontNormal.height;
    rects[listRectIndex] = new int[] {
        6, Main.viewHeight - footerHeight - 6 - listHeight,
        Main.viewWidth - 12, listHeight };
    // Leaves room for an arrow on each side of the widest menu label, plus 20 pixels.
    maxMenuWidth = Main.viewWidth - 20 - ( selectorArrows.width << 1 );
    // The shifts run left to right, so the height rounds down to a multiple of 4. With 11-pixel
    // text, 13 * 11 = 143 becomes 140.
    int dialogHeight = ( 13 * MapScreen.fontNormal.height ) >> 2 << 2;
    // The width also rounds down to a multiple of 4, so a 176-wide view gives 152.
    int dialogWidth = ( Main.viewWidth - 24 ) >> 2 << 2;
    rects[dialogRectIndex] = new int[] {
        ( Main.viewWidth >> 1 ) - ( dialogWidth >> 1 ),
        ( Main.viewHeight >> 1 ) - ( dialogHeight >> 1 ),
        dialogWidth, dialogHeight };
    // Half the view height, rounded down to a multiple of 4. A 208 view gives 104.
    int smallHeight = ( Main.viewHeight >> 1 ) >> 2 << 2;
    rects[smallDialogRectIndex] = new int[] {
        ( Main.viewWidth >> 1 ) - ( dialogWidth >> 1 ),
        ( Main.viewHeight >> 1 ) - ( smallHeight >> 1 ),
        dialogWidth, smallHeight };

    // Screens whose layout depends on the rect sizes are laid out again here, keeping any hit box
    // sizes already animated.
    if(screenId == 0) layoutRows(true);
    if(screenId == 15) layoutNewPages();
    if(screenId == 8) layoutInfo(true);
    // The badge screen's single box wraps the list rect with a 2-pixel margin on each side.
    if(screenId == 11) {
      hitBoxes[0][0] = rects[listRectIndex][0] - 2;
      hitBoxes[0][1] = rects[listRectIndex][1] - 2;
      hitBoxes[0][4] = rects[listRectIndex][2] + 4;
      hitBoxes[0][5] = rects[listRectIndex][3] + 4;
    }
    if(screenId == 5) layoutHighScores();
    for(int i = 0; i < tripleRowY.length; i++) tripleRowY[i] = rects[mainRectIndex][1]
        + MapScreen.scaleByPercent(rects[mainRectIndex][3], ( ( i + 1 ) * 25 ));
    for(int i = 0; i < pairRowY.length; i++) pairRowY[i] = rects[mainRectIndex][1]
        + MapScreen.scaleByPercent(rects[mainRectIndex][3], ( ( i + 1 ) * 33 ));
    for(int i = 0; i < quadRowY.length; i++) quadRowY[i] = rects[mainRectIndex][1]
        + MapScreen.scaleByPercent(rects[mainRectIndex][3], ( ( i + 1 ) * 20 ));
    singleRowY[0] = rects[mainRectIndex][1] + MapScreen.scaleByPercent(rects[mainRectIndex][3], 50);
    // Label and value columns in the settings rows each get half the rect width less 12.
    settingsColumnWidth = ( rects[mainRectIndex][2] >> 1 ) - 12;
  }

  /**
   * One-time setup: unit tables, grid order, panels, bar heights, the pulse table, the settings
   * and difficulty option lists, then the first layout. layoutRects comes last because it needs
   * unitIds, the bar heights and the option row tables.
   */
  protected static void initGame() {
    int i;
    UnitManager.loadUnitTables();
    // unitIds sets the order in which all twelve units appear in the level-start grids.
    i = -1;
    unitIds[++i] = 105;
    unitIds[++i] = 108;
    unitIds[++i] = 106;
    unitIds[++i] = 110;
    unitIds[++i] = 114;
    unitIds[++i] = 112;
    unitIds[++i] = 107;
    unitIds[++i] = 109;
    unitIds[++i] = 111;
    unitIds[++i] = 113;
    unitIds[++i] = 115;
    unitIds[++i] = 116;
    // itemIds sets the grid order of the six item ids.
    itemIds[0] = 1;
    itemIds[1] = 6;
    itemIds[2] = 5;
    itemIds[3] = 2;
    itemIds[4] = 3;
    itemIds[5] = 4;
    loadPanels();
    // Bar heights come from the loaded fonts and soft-key sprite and feed every rect in
    // layoutRects.
    titleBarHeight = MapScreen.fontAlt.height + 14;
    footerHeight = softKeyLabel.height + 4;
    lineHeight = MapScreen.fontNormal.height + 4;
    // When the value stored under "olhsid" is a single space, the player id is written under
    // "olhsfk" and the store is saved.
    if(PersistentStore.getString("olhsid").equals(" ")) {
      PersistentStore.putString("olhsfk", playerId + "");
      PersistentStore.saveAll();
    }
    initMapCells();
    for(i = 0; i < pulseShades.length; i++) {
      pulseShades[i] = (short) ( ( MapScreen.sinTable[i] + 255 ) >> 1 );
    }
    // Settings rows are option ids 0 sound, 1 vibra and 3 com. Id 2, language, is included only
    // while languageOptionEnabled is set.
    Vector optionList = new Vector();
    optionList.addElement(new Integer(0));
    optionList.addElement(new Integer(1));
    if(languageOptionEnabled) optionList.addElement(new Integer(2));
    optionList.addElement(new Integer(3));
    settingsOptionIds = new int[optionList.size()];
    for(int j = 0; j < settingsOptionIds.length; j++) {
      settingsOptionIds[j] = ( (Integer) optionList.elementAt(j) ).intValue();
    }
    // The row-position table is chosen by option count. With the language option enabled there are
    // four rows, so quadRowY is used.
    switch(settingsOptionIds.length) {
      case 4 :
        settingsRowsY = quadRowY;
        break;

      case 3 :
        settingsRowsY = tripleRowY;
        break;

      case 2 :
        settingsRowsY = pairRowY;
        break;

      case 1 :
        settingsRowsY = singleRowY;
        break;
    }
    optionList.removeAllElements();
    // Two difficulty options, so difficultyRowsY becomes pairRowY.
    optionList.addElement(new Integer(0));
    optionList.addElement(new Integer(1));
    difficultyOptionIds = new int[optionList.size()];
    for(int k = 0; k < difficultyOptionIds.length; k++) {
      difficultyOptionIds[k] = ( (Integer) optionList.elementAt(k) ).intValue();
    }
    switch(difficultyOptionIds.length) {
      case 4 :
        difficultyRowsY = quadRowY;
        break;

      case 3 :
        difficultyRowsY = tripleRowY;
        break;

      case 2 :
        difficultyRowsY = pairRowY;
        break;

      case 1 :
        difficultyRowsY = singleRowY;
        break;
    }
    optionList.removeAllElements();
    clearHitBoxes();
    layoutRects();
  }

  /**
   * Draws each active, non-empty box at its current size, centred on the middle of its target
   * area. Anchor x 40, target 16 and current 8 give a left edge of 40 - 4 + 8 = 44. scrollOffset
   * is subtracted only while the caller has set scrollingActive.
   */
  private static void drawHitBoxes(Graphics g) {
    int scroll = 0;
    if(scrollingActive) scroll = scrollOffset;
    for(int i = 0; i < hitBoxes.length; i++) {
      int[] box;
      if(( box = hitBoxes[i] )[6] != -1) {
        if(box[2] > 0 && box[3] > 0) {
          g.setColor(0x212900);
          g.fillRect(box[0] - ( box[2] >> 1 ) + ( box[4] >> 1 ),
              box[1] - ( box[3] >> 1 ) + ( box[5] >> 1 ) - scroll, box[2],
              box[3]);
          g.setColor(0);
          g.drawRect(box[0] - ( box[2] >> 1 ) + ( box[4] >> 1 ),
              box[1] - ( box[3] >> 1 ) + ( box[5] >> 1 ) - scroll, box[2],
              box[3]);
        }
      }
    }
  }

  /**
   * Appends a box that starts at zero size and begins growing delay ticks after the last
   * transition ends. At most 30 boxes fit, and clearHitBoxes resets the count.
   */
  private static void addHitBox(int x, int y, int w, int h, int delay) {
    hitBoxes[hitBoxCount][6] = delay;
    hitBoxes[hitBoxCount][0] = x;
    hitBoxes[hitBoxCount][1] = y;
    hitBoxes[hitBoxCount][4] = w;
    hitBoxes[hitBoxCount][5] = h;
    hitBoxes[hitBoxCount][2] = 0;
    hitBoxes[hitBoxCount][3] = 0;
    hitBoxes[hitBoxCount][7] = 0;
    hitBoxes[hitBoxCount][8] = 0;
    hitBoxCount++;
  }

  /**
   * Marks every slot free so that drawHitBoxes and the growth step skip it.
   */
  private static void clearHitBoxes() {
    hitBoxCount = 0;
    for(int i = 0; i < hitBoxes.length; i++) hitBoxes[i][6] = -1;
  }

  /**
   * Draws one frame in this order: background panel, spinning arcs and effects for screens below
   * 75 (except 54, 9 and 12); then the title and footer bars; then the screen's own content; then
   * the transition overlay; and finally the loading ring for screen 12. Screen 9 skips everything
   * except the overlay.
   */
  protected static void render(Graphics g) {
    g.setClip(0, 0, Main.viewWidth, Main.viewHeight);
    if(screenId != 9) {
      if(screenId < 75) {
        // Screens 54, 9 and 12 leave the background to whatever else draws them.
        if(screenId == 54 || screenId == 9 || screenId == 12);
        else {
          // The panel is centred in the space between the title bar and the footer.
          mainPanel.setPosition(( Main.viewWidth >> 1 ) - ( mainPanel.width >> 1 ),
              titleBarHeight + ( ( Main.viewHeight - titleBarHeight - footerHeight )
                  >> 1 ) - ( mainPanel.height >> 1 ));
          // These menu screens show panel frame 0 with the reel panel 62 pixels below its top. The
          // DEMO text is added while Main.paused is set.
          if(screenId == 50 || screenId == 14 || screenId == 18
              || screenId == 16) {
            g.setColor(0x090B00);
            g.fillRect(0, 0, Main.viewWidth, Main.viewHeight);
            g.setColor(0x0A0C00);
            g.fillRect(0, mainPanel.posY, Main.viewWidth, mainPanel.height);
            mainPanel.frame = 0;
            mainPanel.draw(g);
            reelPanel.setPosition(mainPanel.posX, mainPanel.posY + 62);
            reelPanel.draw(g);
            if(Main.paused) {
              MapScreen.drawCenteredString(g, mainPanel.posY + mainPanel.sheet.points[0][1],
                  ResourceLoader.encodeText("DEMO", false), 1);
            }
          } else if(screenId < 50) {
            g.setColor(0x0A0C00);
            g.fillRect(0, 0, Main.viewWidth, Main.viewHeight);
            mainPanel.frame = 1;
            mainPanel.draw(g);
          }
          GameEffects.drawParticles(g);
          if(!MapScreen.paused) GameEffects.drawObjects(g);
          // Four concentric rings of twelve 20-degree arcs, centred on the bottom-right corner.
          // Alternate rings turn in opposite directions as tickCounter grows.
          int x = Main.viewWidth;
          int y = Main.viewHeight;
          g.setColor(0x37BFDB);
          for(int i = 0; i < 12; i++) {
            g.drawArc(x - 60, y - 60, 120, 120,
                ( i * 30 + MapScreen.tickCounter ) % 360, 20);
            g.drawArc(x - 50, y - 50, 100, 100,
                360 - ( i * 30 + MapScreen.tickCounter ) % 360, 20);
            g.drawArc(x - 40, y - 40, 80, 80,
                ( i * 30 + MapScreen.tickCounter ) % 360, 20);
            g.drawArc(x - 30, y - 30, 60, 60,
                360 - ( i * 30 + MapScreen.tickCounter ) % 360, 20);
          }
        }
        // Name entry (17) draws a plain bar at the top, and draws its letter strip on a second bar
        // at mid-screen in the case below.
        if(!( MapScreen.screenState == 102 || screenId == 17 )) drawTopBar(g, 0, true);
        if(screenId == 17) drawTopBar(g, 0, false);
        if(screenId == 54 || screenId == 9 || screenId == 12);
        else drawFooterBar(g, 0);
      }
      switch(screenId) {
        case 0 :
          drawLevelStart(g, false);
          break;

        case 1 :
          drawLevelStart(g, true);
          break;

        case 2 :
          drawSettingsMenu(g);
          break;

        case 3 :
          drawTitle(g, ResourceLoader.textTable[8]);
          MapScreen.drawTextPanel(ResourceLoader.textTable[12], g, rects[mainRectIndex], 0, 0,
              0, 0, false);
          drawSoftKeys(g, labelBack, posRight);
          break;

        case 4 :
          drawTitle(g, ResourceLoader.textTable[3]);
          MapScreen.drawTextPanel(ResourceLoader.textTable[4], g, rects[mainRectIndex], 0, 0, 0,
              0, false);
          drawSoftKeys(g, labelBack, posRight);
          break;

        case 5 :
          drawHighScores(g);
          break;

        case 8 :
          drawLevelDetails(g);
          break;

        case 10 :
          MapScreen.drawTextPanel(demoText, g, rects[0], 0, 0, 0, 0, false);
          // drawSoftKeys is called with label 0 and position 0, the labelOk frame on the left.
          if(buyUrl != null) drawSoftKeys(g, 0, 0);
          drawSoftKeys(g, labelBack, posRight);
          break;

        case 11 :
          drawBadgeScreen(g, false);
          break;

        case 12 :
        case 75 :
        case 79 :
          drawRadialProgress(g);
          break;

        case 13 :
          drawContinueChooser(g);
          break;

        case 15 :
          drawNewPages(g);
          break;

        case 17 :
          drawTitle(g, ResourceLoader.textTable[7]);
          drawTopBar(g, Main.viewHeight >> 1, true);
          MapScreen.drawCenteredScrollingString(g,
              ( Main.viewHeight >> 1 ) - 6 - MapScreen.fontNormal.height,
              ResourceLoader.textTable[116], 0, rects[mainRectIndex][2]);
          MapScreen.drawCenteredScrollingString(g, ( Main.viewHeight >> 1 ) + titleBarHeight + 6,
              nameLetters, 0, rects[mainRectIndex][2]);
          drawSoftKeys(g, labelOk, posLeft);
          break;

        case 19 :
          drawBadgeScreen(g, true);
          break;

        case 20 :
          drawDifficultyMenu(g);
          break;

        case 21 :
          g.setColor(0);
          g.fillRect(0, 0, Main.viewWidth, Main.viewHeight);
          MapScreen.drawCenteredString(g, 100,
              MapScreen.numberText(( tipIndex + 1 ) + ""), 1);
          break;

        case 50 :
          drawSoftKeys(g, labelOk, posLeft);
          break;

        case 76 :
          {
            int x = Main.viewWidth;
            int y = Main.viewHeight;
            g.setColor(0);
            g.fillRect(0, 0, Main.canvas.getWidth(),
                Main.canvas.getHeight());
            // fade rises from 0 toward 255 over each fadeFrames period, taking the frame from
            // white to black. With 40 frames and 10 ticks elapsed it is about a quarter of 255.
            int fade = MapScreen.scaleByPercent(255, MapScreen.percentOf(fadeFrames,
                ( MapScreen.tickCounter - fadeStartFrame ) % fadeFrames));
            g.setColor(255 - fade, 255 - fade, 255 - fade);
            drawRoundedFrame(g, ( x >> 1 ) - ( splashSize[0] >> 1 ),
                ( y >> 1 ) - ( splashSize[1] >> 1 ), splashSize[0],
                splashSize[1]);
            g.setColor(0);
            // A black rounded rect inset by 2 pixels leaves only a 2-pixel coloured border.
            drawRoundedFrame(g, ( x >> 1 ) - ( splashSize[0] >> 1 ) + 2,
                ( y >> 1 ) - ( splashSize[1] >> 1 ) + 2, splashSize[0] - 4,
                splashSize[1] - 4);
            g.drawImage(splashFrames[splashFrame],
                ( x >> 1 ) - ( splashFrames[splashFrame].getWidth() >> 1 ),
                ( y >> 1 ) - ( splashFrames[splashFrame].getHeight() >> 1 ), 0);
            break;
          }

        case 77 :
          g.setColor(0x090B00);
          g.fillRect(0, 0, Main.viewWidth, Main.viewHeight);
          g.setColor(0x0A0C00);
          g.fillRect(0, mainPanel.posY, Main.viewWidth, mainPanel.height);
          mainPanel.frame = 0;
          mainPanel.setPosition(( Main.viewWidth >> 1 ) - ( mainPanel.width >> 1 ),
              titleBarHeight + ( ( Main.viewHeight - titleBarHeight - footerHeight )
                  >> 1 ) - ( mainPanel.height >> 1 ));
          mainPanel.draw(g);
          GameEffects.drawObjects(g);
          break;

        case 78 :
          {
            g.setColor(0);
            g.fillRect(0, 0, Main.viewWidth, Main.viewHeight);
            // The language label may use the view width less four arrow widths. The arrows hug the
            // label's clamped width.
            int lw = Main.viewWidth - ( selectorArrows.width << 2 );
            int halfH = Main.viewHeight >> 1;
            MapScreen.drawCenteredScrollingString(g, halfH - ( MapScreen.fontNormal.height >> 1 ),
                languageLabels[languageIndex], 0, lw);
            int tw = MapScreen.textWidth(languageLabels[languageIndex], 0);
            selectorArrows.setPosition(( Main.viewWidth >> 1 ) - ( Math.min(tw, lw) >> 1 )
                - selectorArrows.width - 5 - bounceTable[MapScreen.tickCounter
                    % bounceTable.length], halfH - ( selectorArrows.height >> 1 ));
            selectorArrows.frame = 0;
            selectorArrows.draw(g);
            selectorArrows.setPosition(( Main.viewWidth >> 1 ) + ( Math.min(tw, lw) >> 1 ) + 5
                + bounceTable[MapScreen.tickCounter % bounceTable.length],
                halfH - ( selectorArrows.height >> 1 ));
            selectorArrows.frame = 1;
            selectorArrows.draw(g);
            drawSoftKeys(g, labelOk, posLeft);
            break;
          }

        case 80 :
          g.setColor(0);
          g.fillRect(0, 0, Main.viewWidth, Main.viewHeight);
          MapScreen.drawCenteredScrollingString(g, ( Main.viewHeight >> 1 ) - ( MapScreen.fontNormal.height >> 1 ),
              ResourceLoader.textTable[23], 0,
              Main.viewWidth - ( selectorArrows.width << 2 ));
          drawSoftKeys(g, labelOk, posLeft);
          drawSoftKeys(g, labelNo, posRight);
          break;
      }
    }

    // The wipe is a disc of radius (width + height) / 2 about the centre. Half the diagonal never
    // exceeds that, so the disc reaches every corner.
    if(transitioning) {
      int elapsed = MapScreen.tickCounter - transitionStartFrame;
      if(screenId != 77 && !( previousScreen == 77 && pendingAction == 50 )) {
        g.setColor(0x212900);
        int radius = ( ( Main.viewWidth + Main.viewHeight ) >> 1 );
        // For ticks 0-9 the sector grows to a full disc. For ticks 10-19 it shrinks, with 20 -
        // elapsed tenths left. Tick 19 leaves 10%, and a zero remainder is raised to 1.
        if(MapScreen.tickCounter - transitionStartFrame < 10) {
          int ease = MapScreen.percentOf(10,
              ( MapScreen.tickCounter - transitionStartFrame ));
          g.fillArc(( Main.viewWidth >> 1 ) - radius, ( Main.viewHeight >> 1 )
              - radius, radius * 2, radius * 2, 360 - MapScreen.scaleByPercent(360, ease),
              MapScreen.scaleByPercent(360, ease));
        } else {
          int remaining = 20 - elapsed;
          if(remaining == 0) remaining = 1;
          int ease = MapScreen.percentOf(10, remaining);
          g.fillArc(( Main.viewWidth >> 1 ) - radius, ( Main.viewHeight >> 1 )
              - radius, radius * 2, radius * 2, 0, MapScreen.scaleByPercent(360, ease));
        }
      } else if(elapsed <= 10 && screenId == 77) {
        drawTopBar(g, -titleBarHeight + MapScreen.scaleByPercent(titleBarHeight,
            MapScreen.percentOf(10, elapsed)), true);
        drawFooterBar(g, footerHeight - MapScreen.scaleByPercent(footerHeight,
            MapScreen.percentOf(10, elapsed)));
      }
    }
    if(screenId == 12) drawRadialProgress(g);
  }

  /**
   * Clips to the footer strip shifted by yOff. It tiles frame 0 of footerBar across the width,
   * with one extra copy to cover the remainder. Without the sprite it fills a plain colour, and
   * the full clip is restored at the end.
   */
  protected static void drawFooterBar(Graphics g, int yOff) {
    g.setClip(0, Main.viewHeight - footerHeight + yOff, Main.viewWidth,
        footerHeight);
    if(footerBar != null) {
      footerBar.setPosition(0, Main.viewHeight - footerHeight + yOff);
      footerBar.drawFrame(g, 0, Main.viewHeight - footerHeight + yOff, 0,
          Main.viewWidth / footerBar.width + 1, 1);
      footerBar.draw(g);
    } else {
      g.setColor(0x212900);
      g.fillRect(0, Main.viewHeight - footerHeight + yOff, Main.viewWidth,
          Main.viewHeight);
    }
    g.setClip(0, 0, Main.viewWidth, Main.viewHeight);
  }

  /**
   * Centres font 1 text vertically in the title bar and lets it scroll when wider than the view
   * less 10.
   */
  private static void drawTitle(Graphics g, int[] label) {
    MapScreen.drawCenteredScrollingString(g, ( titleBarHeight >> 1 ) - ( MapScreen.fontAlt.height >> 1 ), label, 1,
        Main.viewWidth - 10);
  }

  /**
   * Draws the bar at y, then the repeating menu strip when withMenu is set and the screen is 14,
   * 16, 17, 18 or any id of 50 or more. Entry 0 is centred at the view centre when
   * menuScrollCurrent is 0, and each selection step moves the strip by the distance between two
   * label centres.
   */
  private static void drawTopBar(Graphics g, int y, boolean withMenu) {
    g.setClip(0, y, Main.viewWidth, titleBarHeight);
    if(topBar != null) {
      topBar.setPosition(0, y - ( topBar.height - titleBarHeight ));
      topBar.drawFrame(g, 0, y, 0, Main.viewWidth / topBar.width + 1, 1);
    } else {
      g.setColor(0x212900);
      g.fillRect(0, y, Main.viewWidth, titleBarHeight);
    }
    g.setClip(0, 0, Main.viewWidth, Main.viewHeight);
    if(( screenId < 50 && screenId != 14 && screenId != 16 && screenId != 18
        && screenId != 17 ) || !withMenu) return;
    int drawY = y + ( titleBarHeight >> 1 ) - ( MapScreen.fontAlt.height >> 1 );
    int offsetX = ( Main.viewWidth >> 1 ) - menuScrollCurrent;
    // Enough copies to cover the view on both sides. With a 600-pixel strip and a 176-pixel view
    // this gives (0 + 2) * 3 = 6 copies.
    int copies = ( Main.viewWidth / menuTotalWidth + 2 ) * 3;
    // Both scroll values are reduced by whole strip periods, which leaves the drawn arrangement
    // unchanged and keeps the values small.
    if(menuScrollCurrent > menuTotalWidth) {
      menuScrollCurrent %= menuTotalWidth;
      menuScrollTarget %= menuTotalWidth;
    } else if(menuScrollCurrent < -menuTotalWidth) {
      menuScrollCurrent %= menuTotalWidth;
      menuScrollTarget %= menuTotalWidth;
    }
    // the menu strip is repeated so it wraps around while scrolling
    for(int c = 0; c < copies; c++) {
      // Copies are numbered from -copies/3, so a third of them lie left of the base position.
      int copyOffset = ( c - copies / 3 ) * menuTotalWidth;
      for(int i = 0; i < menuLabels.length; i++) {
        int drawX;
        if(( drawX = offsetX - ( menuWidths[0] >> 1 ) + copyOffset ) > -menuWidths[i]
            && drawX <= Main.viewWidth) {
          // Name entry draws letters 0-25 without scrolling. Entries 26 and 27 show icon frames 0
          // and 1: confirming the name and deleting a letter.
          if(screenId != 17) MapScreen.drawScrollingString(g, drawX, drawY,
              menuLabels[i], 1, maxMenuWidth);
          else if(i < 26) MapScreen.drawString(g, drawX, drawY,
              menuLabels[i], 1);
          else if(i == 26) {
            nameEntryIcons.frame = 0;
            nameEntryIcons.setPosition(drawX,
                drawY + ( MapScreen.fontAlt.height >> 1 )
                    - ( nameEntryIcons.height >> 1 ));
            nameEntryIcons.draw(g);
          } else if(i == 27) {
            nameEntryIcons.frame = 1;
            nameEntryIcons.setPosition(drawX,
                drawY + ( MapScreen.fontAlt.height >> 1 )
                    - ( nameEntryIcons.height >> 1 ));
            nameEntryIcons.draw(g);
          }
          // Unselected labels get background frame 1 tiled over their area. The selected label
          // instead gets bouncing arrows on both sides.
          if(i != menuSelection) {
            int tx = 0;
            g.setClip(drawX, drawY, menuWidths[i] + 1, MapScreen.fontAlt.height);
            MapScreen.backgroundSprite.frame = 1;
            for(; tx < menuWidths[i]; tx += MapScreen.backgroundSprite.width) {
              MapScreen.backgroundSprite.setPosition(drawX + tx, y);
              MapScreen.backgroundSprite.draw(g);
            }
            g.setClip(0, 0, Main.viewWidth, Main.viewHeight);
          } else {
            selectorArrows.frame = 0;
            selectorArrows.setPosition(
                drawX - selectorArrows.width - bounceTable[MapScreen.tickCounter
                    % bounceTable.length] - 5,
                drawY + ( MapScreen.fontAlt.height >> 1 ) - ( selectorArrows.height >> 1 )
                    + 1);
            selectorArrows.draw(g);
            selectorArrows.frame = 1;
            selectorArrows.setPosition(drawX + menuWidths[i]
                + bounceTable[MapScreen.tickCounter % bounceTable.length] + 7,
                drawY + ( MapScreen.fontAlt.height >> 1 ) - ( selectorArrows.height >> 1 )
                    + 1);
            selectorArrows.draw(g);
          }
        }
        // Moves to the next label's start: its width plus the 30-pixel gap, matching
        // menuTotalWidth.
        copyOffset += menuWidths[i] + 30;
      }
    }
  }

  /**
   * Ids resolve in handleKeys: 0 starts or continues, 1 starts mode 1, 11 starts mode 2, 2
   * settings, 5 high scores, 3 and 4 text pages, 7 the link (only when linkUrl is set), 6 the exit
   * dialog.
   */
  protected static void showMainMenu() {
    menuItems.removeAllElements();
    menuItems.addElement(new Integer(0));
    menuItems.addElement(new Integer(1));
    menuItems.addElement(new Integer(11));
    menuItems.addElement(new Integer(2));
    menuItems.addElement(new Integer(5));
    menuItems.addElement(new Integer(3));
    menuItems.addElement(new Integer(4));
    if(linkUrl != null) menuItems.addElement(new Integer(7));
    menuItems.addElement(new Integer(6));
    buildMenuItems(false, true);
    SoundManager.playSound(0);
  }

  /**
   * The pause strip offers 10 (resume), 9 (leave dialog), 2 (settings) and 3, and it is shown on
   * screen 54.
   */
  protected static void showPauseMenu() {
    menuItems.removeAllElements();
    menuItems.addElement(new Integer(10));
    menuItems.addElement(new Integer(9));
    menuItems.addElement(new Integer(2));
    menuItems.addElement(new Integer(3));
    buildMenuItems(false, true);
    screenId = 54;
  }

  /**
   * Builds 28 entries: glyphs for A to Z, then two placeholder ids whose positions 26 and 27
   * become the confirm and delete icons.
   */
  private static void showNameEntry() {
    for(int i = 0; i < nameLetters.length; i++) nameLetters[i] = -1;
    ResourceLoader.applyGlyphWidths(nameLetters, 0);
    menuItems.removeAllElements();
    nameLength = 0;
    for(int i = 0; i < 28; i++) if(i <= 25) menuItems.addElement(new Integer(
        ResourceLoader.charToGlyph(( (char) ( i + 65 ) ) + "", 0)));
    else menuItems.addElement(new Integer(0));
    buildMenuItems(true, true);
    screenId = 54;
  }

  /**
   * A negative index deletes the last letter. Any other index is appended while fewer than eight
   * letters are set, and further letters are ignored.
   */
  private static void addNameLetter(int letterIdx) {
    if(letterIdx < 0 && nameLength > 0) nameLetters[--nameLength] = -1;
    else if(nameLength < nameLetters.length) nameLetters[nameLength++] = letterIdx;
    ResourceLoader.applyGlyphWidths(nameLetters, 0);
  }

  /**
   * Resolves each id to a label, either as a text-table entry or, for name entry, as a single
   * glyph. Each label is measured in font 1. With reset off the selection is kept and the strip is
   * scrolled back to it.
   */
  private static void buildMenuItems(boolean drawLetters, boolean reset) {
    int i = 0;
    int[] ids = getMenuIds();
    menuTotalWidth = 0;
    menuWidths = new int[ids.length];
    menuLabels = new int[ids.length][];
    for(i = 0; i < ids.length; i++) {
      if(drawLetters) menuLabels[i] = new int[] {
          ids[i] };
      else switch(ids[i]) {
        case 9 :
          menuLabels[i] = ResourceLoader.textTable[10];
          break;

        case 10 :
          menuLabels[i] = ResourceLoader.textTable[11];
          break;

        case 8 :
          menuLabels[i] = ResourceLoader.encodeText("!TEST!", true);
          break;

        case 7 :
          menuLabels[i] = ResourceLoader.textTable[28];
          break;

        case 6 :
          menuLabels[i] = ResourceLoader.textTable[2];
          break;

        case 5 :
          menuLabels[i] = ResourceLoader.textTable[7];
          break;

        case 4 :
          menuLabels[i] = ResourceLoader.textTable[3];
          break;

        case 3 :
          menuLabels[i] = ResourceLoader.textTable[8];
          break;

        case 2 :
          menuLabels[i] = ResourceLoader.textTable[21];
          break;

        case 1 :
          menuLabels[i] = ResourceLoader.textTable[1];
          break;

        case 0 :
          menuLabels[i] = ResourceLoader.textTable[0];
          break;

        case 11 :
          menuLabels[i] = ResourceLoader.textTable[9];
          break;
      }
      // Glyph widths must be applied before textWidth can measure the label.
      ResourceLoader.applyGlyphWidths(menuLabels[i], 1);
      menuWidths[i] = Math.min(maxMenuWidth,
          MapScreen.textWidth(menuLabels[i], 1));
      // Even widths make the two half-widths used for centre distances add up exactly to the full
      // width used when drawing.
      menuWidths[i] = ( menuWidths[i] >> 1 ) << 1;
      menuTotalWidth += menuWidths[i] + 30;
    }
    menuScrollTarget = 0;
    if(reset) menuSelection = 0;
    else {
      // Sums the centre distances up to the selection. Widths 40 and 60 with selection 1 give 30 +
      // 30 + 20 = 80.
      for(i = 0; i < menuSelection; i++) menuScrollTarget +=
          30 + ( menuWidths[i + 1] >> 1 ) + ( menuWidths[i] >> 1 );
    }
    menuScrollCurrent = menuScrollTarget;
  }

  private static int[] getMenuIds() {
    int[] ids = new int[menuItems.size()];
    for(int i = 0; i < ids.length; i++) {
      ids[i] = ( (Integer) menuItems.elementAt(i) ).intValue();
    }
    return ids;
  }

  /**
   * Moves 6 pixels per tick while key 6 or key 5 is pressed or held. Down moves only when the
   * content is taller than the viewport and stops at scrollLimit minus the viewport height; up
   * stops at 0. Nothing moves while the badge overlay is up.
   */
  protected static void updateScroll() {
    if(badgeOverlayShown) return;
    if(( MainCanvas.pressed[6] || MainCanvas.keyStates[6] ) && scrollRect != null
        && scrollLimit > scrollRect[3]
        && ( scrollOffset += 6 ) > scrollLimit - scrollRect[3]) {
      scrollOffset = scrollLimit - scrollRect[3];
    }
    if(( MainCanvas.pressed[5] || MainCanvas.keyStates[5] ) && ( scrollOffset -= 6 ) < 0) {
      scrollOffset = 0;
    }
  }

  /**
   * Two text lines per entry: the name on the left, the score right-aligned, each up to half the
   * rect width less 5. Both are clipped to the main rect and shifted by scrollOffset.
   */
  private static void drawHighScores(Graphics g) {
    drawTitle(g, ResourceLoader.textTable[7]);
    int offsetY = scrollOffset;
    scrollRect = rects[mainRectIndex];

    g.setClip(rects[mainRectIndex][0], rects[mainRectIndex][1], rects[mainRectIndex][2], rects[mainRectIndex][3]);
    int textW = ( rects[mainRectIndex][2] >> 1 ) - 5;
    for(int i = 0; i < HighScoreTable.nameCodes.length; i++) {
      ResourceLoader.applyGlyphWidths(HighScoreTable.nameCodes[i], 0);
      MapScreen.drawScrollingString(g, rects[mainRectIndex][0],
          rects[mainRectIndex][1] + ( ( i << 1 ) * MapScreen.fontNormal.height ) - offsetY,
          HighScoreTable.nameCodes[i], 0, textW);
      int[] scoreText = ResourceLoader.encodeText(HighScoreTable.scores[i], true);
      MapScreen.drawScrollingString(g,
          rects[mainRectIndex][0] + rects[mainRectIndex][2]
              - Math.min(MapScreen.textWidth(scoreText, 0), textW),
          rects[mainRectIndex][1] + ( ( i << 1 ) * MapScreen.fontNormal.height ) - offsetY, scoreText, 0,
          textW);
    }
    g.setClip(0, 0, Main.viewWidth, Main.viewHeight);

    drawScrollArrows(g, scrollRect[0] + ( scrollRect[2] >> 1 ) - 2,
        scrollRect[1] + scrollRect[3] + 3);

    drawSoftKeys(g, labelBack, posRight);
  }

  /**
   * Draws the result box with its growing hit box frame, one sprite row per enemy type with kills,
   * and either counts (type 0) or scores plus a total row (type 1). Type 0 adds the efficiency bar
   * and rating paragraph. Positions come from layoutInfo.
   */
  private static void drawLevelDetails(Graphics g) {
    scrollRect = rects[mainRectIndex];

    ResourceLoader.applyGlyphWidths(ResourceLoader.textTable[29], 1);
    drawTitle(g, ResourceLoader.textTable[29]);

    g.setClip(rects[mainRectIndex][0], rects[mainRectIndex][1], rects[mainRectIndex][2], rects[mainRectIndex][3]);
    scrollingActive = true;
    drawHitBoxes(g);
    scrollingActive = false;

    if(MapScreen.levelType == 0) {
      MapScreen.drawCenteredScrollingString(g, statsTitleY - scrollOffset, ResourceLoader.textTable[79], 0,
          rects[mainRectIndex][2]);
    } else {
      MapScreen.drawCenteredScrollingString(g, statsTitleY - scrollOffset, ResourceLoader.textTable[80], 0,
          rects[mainRectIndex][2]);
    }
    int rowH = MapScreen.enemySprites[0].height + 2;
    int statsBottom = statsBox[1] + 2;
    int total = 0;
    for(int i = 0; i < MapScreen.killCounts.length; i++) {
      if(MapScreen.killCounts[i] > 0) {
        int[] ts = MapScreen.numberText(MapScreen.killCounts[i] + "");
        int[] points = MapScreen.numberText(MapScreen.killScores[i] + "");
        MapScreen.enemySprites[i].setPosition(
            statsBox[0] + 2, statsBottom - scrollOffset);
        MapScreen.enemySprites[i].draw(g);
        total += MapScreen.killScores[i];

        if(MapScreen.levelType == 0) MapScreen.drawString(g,
            statsBox[0] + statsBox[2] - 2 - MapScreen.textWidth(ts, 0),
            statsBottom - scrollOffset, ts, 0);
        if(MapScreen.levelType == 1) MapScreen.drawString(g,
            statsBox[0] + statsBox[2] - 2 - MapScreen.textWidth(points, 0),
            statsBottom - scrollOffset, points, 0);
        statsBottom += rowH;
      }
    }

    if(MapScreen.levelType == 1) {
      int[] totalGlyphs = MapScreen.numberText(total + "");
      MapScreen.drawString(g,
          statsBox[0] + statsBox[2] - 2 - MapScreen.textWidth(totalGlyphs, 0),
          statsBottom - scrollOffset, totalGlyphs, 0);
      MapScreen.drawString(g, statsBox[0] + 2,
          statsBottom - scrollOffset, ResourceLoader.textTable[72], 0);
    }
    if(MapScreen.levelType == 0) {
      // A zero count is stored back as 1 so the average below never divides by zero.
      if(MapScreen.clearedCount == 0) MapScreen.clearedCount = 1;
      int pct = MapScreen.efficiencyTotal / MapScreen.clearedCount;
      int[] ts = ResourceLoader.encodeText(pct + "%", true);
      int[] label = ResourceLoader.joinText(ResourceLoader.textTable[81], ts, 1, 0);

      MapScreen.drawCenteredScrollingString(g, ratingY - scrollOffset, label, 0, rects[mainRectIndex][2]);

      MapScreen.drawProgressBar(g, rects[mainRectIndex][0] + 1,
          ratingY + MapScreen.fontNormal.height + 3 - scrollOffset, rects[mainRectIndex][2] - 2, 15,
          pct, 100L, 0, 0xFFFFFF);

      // The text box wants y relative to the rect top, so the bar's bottom edge is converted from
      // screen coordinates.
      int barY = ratingY + MapScreen.fontNormal.height + 6 + 15;
      barY -= rects[mainRectIndex][1];
      g.setClip(rects[mainRectIndex][0], rects[mainRectIndex][1], rects[mainRectIndex][2], rects[mainRectIndex][3]);

      MapScreen.drawTextBox(ResourceLoader.textTable[118 + pct / 21], g, rects[mainRectIndex], 0, 0,
          barY, false, pageLines[0], false, true, false);
    }
    g.setClip(0, 0, Main.viewWidth, Main.viewHeight);

    drawScrollArrows(g, scrollRect[0] + ( scrollRect[2] >> 1 ) - 2,
        scrollRect[1] + scrollRect[3] + 3);

    drawSoftKeys(g, labelOk, posLeft);
  }

  /**
   * Fills two overlapping rectangles, then draws four edges and four one-pixel corner dots so the
   * corners look chipped. A 10x8 call fills (x+2, y+1, 6, 6) and (x+1, y+2, 8, 4). Widths or
   * heights of 1 or less draw nothing.
   */
  private static void drawRoundedFrame(Graphics g, int x, int y, int w, int h) {
    if(w > 1 && h > 1) {
      w--;
      h--;
      g.fillRect(x + 2, y + 1, w - 3, h - 1);
      g.fillRect(x + 1, y + 2, w - 1, h - 3);
      w++;
      h++;

      if(w > 1 && h > 1) {
        w--;
        h--;
        g.drawLine(x + 2, y, x + 2 + w - 4, y);
        g.drawLine(x + 2, y + h, x + 2 + w - 4, y + h);
        g.drawLine(x, y + 2, x, y + 2 + h - 4);
        g.drawLine(x + w, y + 2, x + w, y + 2 + h - 4);
        g.drawLine(x + 1, y + 1, x + 1, y + 1);
        g.drawLine(x + 1 + w - 2, y + 1, x + 1 + w - 2, y + 1);
        g.drawLine(x + 1, y + 1 + h - 2, x + 1, y + 1 + h - 2);
        g.drawLine(x + 1 + w - 2, y + 1 + h - 2,
            x + 1 + w - 2, y + 1 + h - 2);
      }
    }
  }

  /**
   * Draws 36 dark 8-degree segments every 10 degrees, lights degrees/10 of them from the load
   * fraction, then blanks the centre to leave a 5-pixel ring. With 10 of 40 loaded, 25% gives 90
   * degrees and 9 lit segments.
   */
  private static void drawRadialProgress(Graphics g) {
    int i;
    g.setColor(0);
    g.fillRect(0, 0, Main.viewWidth, Main.viewHeight);
    int x = Main.viewWidth >> 1;
    int y = Main.viewHeight >> 1;
    int radius = Math.min(x, y) - 12;
    int innerRadius = radius - 5;
    int degrees = MapScreen.scaleByPercent(360, MapScreen.percentOf(Main.loadTotal, Main.loadProgress));

    // Forcing a full circle at completion keeps rounding from leaving the last segment dark.
    if(Main.loadTotal == Main.loadProgress) degrees = 360;

    g.setColor(0x333333);
    for(i = 0; i < 36; i++) g.fillArc(x - radius, y - radius, radius * 2,
        radius * 2, ( 360 - i * 10 ), 8);

    g.setColor(0x79C60C);
    for(i = 0; i < degrees / 10; i++) g.fillArc(x - radius, y - radius,
        radius * 2, radius * 2, ( 360 - i * 10 ), 8);

    g.setColor(0);
    g.fillArc(x - innerRadius, y - innerRadius, innerRadius * 2,
        innerRadius * 2, 0, 360);
  }

  private static void drawContinueChooser(Graphics g) {
    drawTitle(g, ResourceLoader.textTable[0]);
    int[] rowsY = pairRowY;
    // Advances 16 shade entries per tick through pulseShades, so the underline pulses quickly.
    int pulseIndex = MapScreen.tickCounter << 4;
    for(int i = 0; i < rowsY.length; i++) {
      switch(i) {
        case 0 :
          MapScreen.drawCenteredScrollingString(g, rowsY[i] - ( MapScreen.fontNormal.height >> 1 ),
              ResourceLoader.textTable[149], 0, rects[mainRectIndex][2]);
          break;

        case 1 :
          MapScreen.drawCenteredScrollingString(g, rowsY[i] - ( MapScreen.fontNormal.height >> 1 ),
              ResourceLoader.textTable[150], 0, rects[mainRectIndex][2]);
          break;
      }
      if(i == chooserCursor) {
        g.setColor(pulseShades[pulseIndex % pulseShades.length],
            pulseShades[pulseIndex % pulseShades.length],
            pulseShades[pulseIndex % pulseShades.length]);
        g.drawLine(rects[mainRectIndex][0], rowsY[i] + ( MapScreen.fontNormal.height >> 1 ),
            rects[mainRectIndex][0] + rects[mainRectIndex][2],
            rowsY[i] + ( MapScreen.fontNormal.height >> 1 ));
      }
    }
    // Soft keys are left off while a dialog is open.
    if(dialogOpen);
    else {
      drawSoftKeys(g, labelOk, posLeft);
      drawSoftKeys(g, labelBack, posRight);
    }
  }

  private static void drawDifficultyMenu(Graphics g) {
    ResourceLoader.applyGlyphWidths(ResourceLoader.textTable[31], 1);
    drawTitle(g, ResourceLoader.textTable[31]);

    int y = 0;
    int[] rowsY = difficultyRowsY;
    int[] label = new int[1];
    int pulseIndex = MapScreen.tickCounter << 4;
    for(int i = 0; i < difficultyOptionIds.length; i++) {
      // Option ids 0-2 map to texts 32-34. An unmatched id keeps the previous label.
      switch(difficultyOptionIds[i]) {
        case 0 :
          label = ResourceLoader.textTable[32];
          break;

        case 1 :
          label = ResourceLoader.textTable[33];
          break;

        case 2 :
          label = ResourceLoader.textTable[34];
          break;
      }
      y = rowsY[i] - ( MapScreen.fontNormal.height >> 1 );
      MapScreen.drawCenteredScrollingString(g, y, label, 0, rects[mainRectIndex][2]);
      if(i == difficulty) {
        g.setColor(pulseShades[pulseIndex % pulseShades.length],
            pulseShades[pulseIndex % pulseShades.length],
            pulseShades[pulseIndex % pulseShades.length]);
        g.drawLine(rects[mainRectIndex][0], rowsY[i] + ( MapScreen.fontNormal.height >> 1 ),
            rects[mainRectIndex][0] + rects[mainRectIndex][2],
            rowsY[i] + ( MapScreen.fontNormal.height >> 1 ));
      }
    }

    drawSoftKeys(g, labelOk, posLeft);
    drawSoftKeys(g, labelBack, posRight);
  }

  /**
   * Each row shows its label on the left and its value right-aligned before the arrows. Sound,
   * vibra and com are read from the store on every frame, where 1 means on. The cursor row gets
   * the pulsing underline and bouncing arrows around the value.
   */
  private static void drawSettingsMenu(Graphics g) {
    drawTitle(g, ResourceLoader.textTable[21]);
    int pulseIndex = MapScreen.tickCounter << 4;
    int[] rowsY = settingsRowsY;

    for(int i = 0; i < settingsOptionIds.length; i++) {
      int[] optionLabel = new int[1];
      int[] valueLabel = new int[1];
      switch(settingsOptionIds[i]) {
        case 0 :
          optionLabel = ResourceLoader.textTable[22];
          if(PersistentStore.getInt("sound") == 1) valueLabel =
              ResourceLoader.textTable[24];
          else valueLabel = ResourceLoader.textTable[25];
          break;

        case 1 :
          optionLabel = ResourceLoader.textTable[26];
          if(PersistentStore.getInt("vibra") == 1) valueLabel =
              ResourceLoader.textTable[24];
          else valueLabel = ResourceLoader.textTable[25];

          break;

        case 2 :
          optionLabel = ResourceLoader.textTable[27];
          valueLabel = languageLabels[languageIndex];
          break;

        case 3 :
          optionLabel = ResourceLoader.textTable[30];
          if(PersistentStore.getInt("com") == 1) valueLabel =
              ResourceLoader.textTable[24];
          else valueLabel = ResourceLoader.textTable[25];
          break;
      }
      int sw = MapScreen.textWidth(valueLabel, 0);
      int sx = rects[mainRectIndex][0] + rects[mainRectIndex][2] - Math.min(sw, settingsColumnWidth) - 5
          - selectorArrows.width;
      MapScreen.drawScrollingString(g, rects[mainRectIndex][0],
          rowsY[i] - ( MapScreen.fontNormal.height >> 1 ), optionLabel, 0, settingsColumnWidth);
      MapScreen.drawScrollingString(g, sx,
          rowsY[i] - ( MapScreen.fontNormal.height >> 1 ), valueLabel, 0, settingsColumnWidth);
      if(i == settingsCursor) {
        g.setColor(pulseShades[pulseIndex % pulseShades.length],
            pulseShades[pulseIndex % pulseShades.length],
            pulseShades[pulseIndex % pulseShades.length]);
        g.drawLine(rects[mainRectIndex][0], rowsY[i] + ( MapScreen.fontNormal.height >> 1 ),
            rects[mainRectIndex][0] + rects[mainRectIndex][2],
            rowsY[i] + ( MapScreen.fontNormal.height >> 1 ));
        selectorArrows.setPosition(
            sx - selectorArrows.width - 5
                - bounceTable[MapScreen.tickCounter % bounceTable.length],
            rowsY[i] - ( selectorArrows.height >> 1 ));
        selectorArrows.frame = 0;
        selectorArrows.draw(g);
        selectorArrows.setPosition(
            sx + Math.min(sw, settingsColumnWidth)
                + 5 + bounceTable[MapScreen.tickCounter % bounceTable.length],
            rowsY[i] - ( selectorArrows.height >> 1 ));
        selectorArrows.frame = 1;
        selectorArrows.draw(g);
      }
    }

    drawSoftKeys(g, labelBack, posRight);
  }

  /**
   * Walks the enemy, unit and item lists in the same order as layoutNewPages, with a running
   * index, and draws only the entry whose index equals pageIndex. top tracks screen y for the
   * title and sprite; layoutTop tracks the same point relative to the rect for drawTextBox.
   */
  private static void drawNewPages(Graphics g) {
    scrollingActive = true;
    drawTitle(g, ResourceLoader.joinText(ResourceLoader.textTable[83],
        ResourceLoader.encodeText(( pageIndex + 1 ) + "/" + pageCount, false), 1, 1));
    int top = rects[mainRectIndex][1];
    int layoutTop = 0;
    int index = 0;
    // a page shorter than the view is centred vertically
    if(pageHeights[pageIndex] < rects[mainRectIndex][3]) {
      // A 100-pixel page in a 151-pixel view starts 75 - 50 = 25 pixels below the rect top.
      int middle = top + ( rects[mainRectIndex][3] >> 1 );
      int layoutMiddle = rects[mainRectIndex][3] >> 1;
      top = middle - ( pageHeights[pageIndex] >> 1 );
      layoutTop = layoutMiddle - ( pageHeights[pageIndex] >> 1 );
    }
    // Five sprites spaced width + 3 apart. The trailing gap is dropped so the row centres exactly.
    int rowW = 5 * ( MapScreen.enemySprites[0].width + 3 ) - 3;
    for(int i = 0; i < MapScreen.levelNewEnemies[MapScreen.levelIndex].length
        && MapScreen.levelNewEnemies[MapScreen.levelIndex][i] != -1; i++) {
      if(index == pageIndex) {
        int id = MapScreen.levelNewEnemies[MapScreen.levelIndex][i];
        g.setClip(rects[mainRectIndex][0], rects[mainRectIndex][1], rects[mainRectIndex][2], rects[mainRectIndex][3]);
        MapScreen.drawCenteredScrollingString(g, top - scrollOffset, ResourceLoader.textTable[55 + id], 0,
            rects[mainRectIndex][2]);
        int spriteY = top + ( MapScreen.fontNormal.height + 6 );
        int spriteLayoutY = layoutTop + ( MapScreen.fontNormal.height + 6 );
        for(int k = 0; k < 5; k++) {
          MapScreen.enemySprites[id].setPosition(( Main.viewWidth >> 1 ) - ( rowW >> 1 )
              + k * ( MapScreen.enemySprites[0].width + 3 ), spriteY - scrollOffset);
          Sprite enemy = MapScreen.enemySprites[id];
          // Adding each copy's x to the frame counter sets the five copies at different points of
          // the animation.
          enemy.frame = ( ( MapScreen.tickCounter >> 2 ) + MapScreen.enemySprites[id].posX )
              % MapScreen.enemySprites[id].frameCount;
          MapScreen.enemySprites[id].draw(g);
        }
        top = spriteY + ( MapScreen.enemySprites[id].height + 6 );
        layoutTop = spriteLayoutY + ( MapScreen.enemySprites[id].height + 6 );
        MapScreen.drawTextBox(ResourceLoader.textTable[110 + id], g, rects[mainRectIndex], 0, 0,
            layoutTop, false, pageLines[index], false, false, true);
      }
      index++;
    }
    for(int i = 0; i < MapScreen.levelNewUnits[MapScreen.levelIndex].length
        && MapScreen.levelNewUnits[MapScreen.levelIndex][i] != -1; i++) {
      if(index == pageIndex) {
        int id = MapScreen.levelNewUnits[MapScreen.levelIndex][i];
        g.setClip(rects[mainRectIndex][0], rects[mainRectIndex][1], rects[mainRectIndex][2], rects[mainRectIndex][3]);
        MapScreen.drawCenteredScrollingString(g, top - scrollOffset, ResourceLoader.textTable[37 + id - 105],
            0, rects[mainRectIndex][2]);
        int spriteY = top + ( MapScreen.fontNormal.height + 6 );
        int spriteLayoutY = layoutTop + ( MapScreen.fontNormal.height + 6 );
        UnitManager.drawUnit(g, -1,
            ( Main.viewWidth >> 1 ) - ( UnitManager.unitSizes[id - 101] >> 1 ),
            spriteY - scrollOffset, id);
        top = spriteY + ( UnitManager.unitSizes[id - 101] + 6 );
        layoutTop = spriteLayoutY + ( UnitManager.unitSizes[id - 101] + 6 );
        MapScreen.drawTextBox(ResourceLoader.textTable[87 + id - 105], g, rects[mainRectIndex], 0, 0,
            layoutTop, false, pageLines[index], false, false, true);
      }
      index++;
    }
    for(int i = 0; i < MapScreen.levelNewItems[MapScreen.levelIndex].length
        && MapScreen.levelNewItems[MapScreen.levelIndex][i] != -1; i++) {
      if(index == pageIndex) {
        int id = MapScreen.levelNewItems[MapScreen.levelIndex][i];
        g.setClip(rects[mainRectIndex][0], rects[mainRectIndex][1], rects[mainRectIndex][2], rects[mainRectIndex][3]);
        MapScreen.drawCenteredScrollingString(g, top - scrollOffset, ResourceLoader.textTable[49 + id - 1],
            0, rects[mainRectIndex][2]);
        int spriteY = top + ( MapScreen.fontNormal.height + 6 );
        int spriteLayoutY = layoutTop + ( MapScreen.fontNormal.height + 6 );
        MapScreen.drawItemIcon(g, ( Main.viewWidth >> 1 ) - ( MapScreen.itemSprite.width >> 1 ),
            spriteY - scrollOffset, id, 255);
        top = spriteY + ( MapScreen.itemSprite.height + 6 );
        layoutTop = spriteLayoutY + ( MapScreen.itemSprite.height + 6 );
        MapScreen.drawTextBox(ResourceLoader.textTable[104 + id - 1], g, rects[mainRectIndex], 0, 0,
            layoutTop, false, pageLines[index], false, false, true);
      }
      index++;
    }
    g.setClip(0, 0, Main.viewWidth, Main.viewHeight);
    // Page arrows flank the rect only when there is more than one page to step through.
    if(pageCount > 1) {
      selectorArrows.frame = 0;
      selectorArrows.setPosition(rects[mainRectIndex][0] - bounceTable[MapScreen.tickCounter % bounceTable.length]
          - selectorArrows.width, rects[mainRectIndex][1] + ( rects[mainRectIndex][3] >> 1 ) - ( selectorArrows.height >> 1 ));
      selectorArrows.draw(g);
      selectorArrows.frame = 1;
      selectorArrows.setPosition(rects[mainRectIndex][0] + rects[mainRectIndex][2]
          + bounceTable[MapScreen.tickCounter % bounceTable.length],
          rects[mainRectIndex][1] + ( rects[mainRectIndex][3] >> 1 ) - ( selectorArrows.height >> 1 ));
      selectorArrows.draw(g);
    }
    drawScrollArrows(g, scrollRect[0] + ( scrollRect[2] >> 1 ) - 2,
        scrollRect[1] + scrollRect[3] + 3);
    drawSoftKeys(g, labelOk, posLeft);
    if(MapScreen.levelIndex == 0) drawSoftKeys(g, labelBack, posRight);
  }

  /**
   * Draws the level-start grids that layoutRows placed. Each offered icon appears only once its
   * hit box has grown to full size, so icons pop in as their frames finish animating. The heading
   * positions derive from the y of the last cell in each full grid.
   */
  private static void drawLevelStart(Graphics g, boolean freeMode) {
    scrollRect = rects[mainRectIndex];
    scrollingActive = true;
    int[] title;
    if(!freeMode) {
      title = ResourceLoader.joinText(ResourceLoader.textTable[82],
          MapScreen.numberText(( MapScreen.levelIndex + 1 ) + ""), 1, 1);
    } else {
      title = ResourceLoader.textTable[1];
    }
    drawTitle(g, title);
    g.setClip(rects[mainRectIndex][0], rects[mainRectIndex][1], rects[mainRectIndex][2], rects[mainRectIndex][3]);
    MapScreen.drawCenteredScrollingString(g, rects[mainRectIndex][1] - scrollOffset, ResourceLoader.textTable[139], 0,
        rects[mainRectIndex][2]);
    drawHitBoxes(g);
    int[] rect = rects[mainRectIndex];
    // icons are only drawn once their box has finished growing
    for(int i = 0; i < selectedSmallUnitPositions.length; i += 3) {
      // Small unit boxes come first, so triple offset i belongs to box i / 3.
      if(hitBoxes[i / 3][2] == UnitManager.TILE_SIZE) {
        UnitManager.drawUnit(g, -1, rect[0] + selectedSmallUnitPositions[i],
            rect[1] + selectedSmallUnitPositions[i + 1] - scrollOffset, selectedSmallUnitPositions[i + 2]);
      }
    }
    // The y of the last small cell plus a tile and 6 pixels puts the item heading below the small
    // grid.
    int itemsY = smallUnitPositions[smallUnitPositions.length - 2] + UnitManager.TILE_SIZE;
    itemsY += 6;
    MapScreen.drawCenteredScrollingString(g, rects[mainRectIndex][1] + itemsY - scrollOffset, ResourceLoader.textTable[140],
        0, rects[mainRectIndex][2]);
    for(int i = 0; i < selectedItemPositions.length; i += 4) {
      // Item boxes follow every small and large unit box, hence the offset by their combined
      // count.
      int box = i / 4 + ( smallUnitPositions.length + largeUnitPositions.length ) / 3;
      if(hitBoxes[box][2] == MapScreen.itemIconWidth) {
        MapScreen.drawItemIcon(g, rect[0] + selectedItemPositions[i],
            rect[1] + selectedItemPositions[i + 1] - scrollOffset, selectedItemPositions[i + 2], 255);
        int[] count = MapScreen.numberText(selectedItemPositions[i + 3] + "");
        int countX = ( MapScreen.itemIconWidth >> 1 ) - ( MapScreen.textWidth(count, 0) >> 1 );
        if(MapScreen.levelType == 0) {
          MapScreen.drawString(g, rect[0] + selectedItemPositions[i] + countX,
              rect[1] + selectedItemPositions[i + 1] + MapScreen.itemBoxHeight + 6 - scrollOffset,
              count, 0);
        }
      }
    }
    // In type 0 the large-unit heading also clears the stock counts, one text line plus 12 pixels.
    int unitsY = itemPositions[itemPositions.length - 2] + MapScreen.itemBoxHeight + 6;
    int extra = MapScreen.levelType == 0 ? MapScreen.fontNormal.height + 12 : 0;
    MapScreen.drawCenteredScrollingString(g, rects[mainRectIndex][1] + ( unitsY + extra ) - scrollOffset,
        ResourceLoader.textTable[141], 0, rects[mainRectIndex][2]);
    // Large unit boxes follow the small ones, so the loop counts in the combined triple space and
    // subtracts the small length to index the selected table.
    for(int pos = smallUnitPositions.length; pos < selectedLargeUnitPositions.length + smallUnitPositions.length; pos += 3) {
      if(hitBoxes[pos / 3][2] == UnitManager.LARGE_TILE_SIZE) {
        int p = pos - smallUnitPositions.length;
        UnitManager.drawUnit(g, -1, rect[0] + selectedLargeUnitPositions[p],
            rect[1] + selectedLargeUnitPositions[p + 1] - scrollOffset, selectedLargeUnitPositions[p + 2]);
      }
    }
    g.setClip(0, 0, Main.viewWidth, Main.viewHeight);
    drawScrollArrows(g, scrollRect[0] + ( scrollRect[2] >> 1 ) - 2,
        scrollRect[1] + scrollRect[3] + 3);
    drawSoftKeys(g, labelOk, posLeft);
    if(MapScreen.levelIndex == 0 || MapScreen.levelType == 1) {
      drawSoftKeys(g, labelBack, posRight);
    }
  }

  /**
   * Shows the badge sprite above the list box, the badge text once box 0 has fully grown, and
   * while badgeOverlayShown is set a banner whose two lines slide in from opposite sides over 15
   * ticks after the last transition.
   */
  private static void drawBadgeScreen(Graphics g, boolean withTitle) {
    scrollRect = rects[listRectIndex];
    ResourceLoader.applyGlyphWidths(ResourceLoader.textTable[164], 1);
    if(withTitle) drawTitle(g, ResourceLoader.textTable[164]);
    else if(MapScreen.levelIndex > 0) drawTitle(g, ResourceLoader.textTable[164]);
    int easeVal = MapScreen.percentOf(15,
        Math.min(MapScreen.tickCounter - lastTransitionFrame, 15));
    // limitedX runs from 0 to half the width. On a 176-wide view the title centre reaches 88 at
    // tick 15, while the badge name enters from the right at 176 - limitedX.
    int limitedX = MapScreen.scaleByPercent(Main.viewWidth >> 1, easeVal);

    scrollingActive = false;
    badgeSprite.setPosition(( Main.viewWidth >> 1 )
        - ( badgeSprite.width >> 1 ), rects[listRectIndex][1]
            - badgeSprite.height);
    badgeSprite.draw(g);
    drawHitBoxes(g);
    if(hitBoxes[0][2] == hitBoxes[0][4] && hitBoxes[0][3] == hitBoxes[0][5]
        && hitBoxes[0][3] > 0 && hitBoxes[0][6] != -1) {
      MapScreen.drawTextPanel(ResourceLoader.textTable[151 + activeBadge - 1], g,
          rects[listRectIndex], 0, 0, 0, 0, false);
    }
    if(badgeOverlayShown) {
      int overlayH = ( MapScreen.fontAlt.height << 1 ) + 12;
      g.setClip(0, ( Main.viewHeight >> 1 ) - ( overlayH >> 1 ) + 1,
          Main.viewWidth, overlayH - 2);
      MapScreen.backgroundSprite.drawFrame(g, 0, ( Main.viewHeight >> 1 ) - ( overlayH >> 1 ) + 1, 0,
          Main.viewWidth / MapScreen.backgroundSprite.width + 1, 2);
      g.setClip(0, 0, Main.viewWidth, Main.viewHeight);
      g.setColor(0xFFFFFF);
      g.drawLine(0, ( Main.viewHeight >> 1 ) - ( overlayH >> 1 ),
          Main.viewWidth, ( Main.viewHeight >> 1 ) - ( overlayH >> 1 ));
      g.drawLine(0, ( Main.viewHeight >> 1 ) + ( overlayH >> 1 ),
          Main.viewWidth, ( Main.viewHeight >> 1 ) + ( overlayH >> 1 ));
      if(!transitioning) {
        MapScreen.drawScrollingString(g, limitedX - ( Math
            .min(MapScreen.textWidth(ResourceLoader.textTable[164], 1),
                Main.viewWidth - 12) >> 1 ),
            ( Main.viewHeight >> 1 ) - ( overlayH >> 1 ) + 6,
            ResourceLoader.textTable[164], 1, Main.viewWidth - 12);
        MapScreen.drawScrollingString(g, Main.viewWidth - limitedX
            - ( Math.min(MapScreen.textWidth(badgeLabel, 1), Main.viewWidth - 12) >> 1 ),
            ( Main.viewHeight >> 1 ) - ( overlayH >> 1 ) + 6
                + MapScreen.fontAlt.height,
            badgeLabel, 1, Main.viewWidth - 12);
      }
    } else if(activeBadge == 1) drawSoftKeys(g, labelBack, posRight);
    drawSoftKeys(g, labelOk, posLeft);
  }

  /**
   * Frame 2 points up when the view is scrolled down. Frame 3 points down when content remains
   * below the view. Both bob at half the tick rate.
   */
  protected static void drawScrollArrows(Graphics g, int x, int y) {
    selectorArrows.frame = 0;
    if(scrollOffset > 0) {
      selectorArrows.frame = 2;
      selectorArrows.setPosition(x - 3 + selectorArrows.width + 2,
          y - bounceTable[( MapScreen.tickCounter >> 1 ) % bounceTable.length]);
      selectorArrows.draw(g);
    }
    if(scrollOffset + scrollRect[3] < scrollLimit) {
      selectorArrows.frame = 3;
      selectorArrows.setPosition(x - 6,
          y + bounceTable[( MapScreen.tickCounter >> 1 ) % bounceTable.length]);
      selectorArrows.draw(g);
    }
  }

  /**
   * Starts the 20-tick transition toward action. Action 8 also unlocks the next level's items and
   * units, and action 0 on the first level may award badge 1. When a badge is awarded, the target
   * is redirected to the badge screen 11.
   */
  protected static void startAction(int action) {
    // A zero limit hides the scroll arrows until the new screen's layout sets it.
    scrollLimit = 0;
    transitionStartFrame = MapScreen.tickCounter;

    pendingAction = action;
    transitioning = true;
    if(action == 8) {
      // Unlock flags are byte arrays indexed by item id - 1 and unit id - 105. They are only
      // written back for level type 0, and updateFrame saves them at tick 10.
      byte[] towerFlags = PersistentStore.getData("ult");
      byte[] itemFlags = PersistentStore.getData("ulz");
      // badgeAwarded blocks a second award until handleKeys on screen 11 clears it after its own
      // startAction call.
      if(MapScreen.levelIndex < 15 && badgeAwarded == false) {
        for(int i = 0; i < MapScreen.levelItems[MapScreen.levelIndex + 1].length; i++) {
          if(itemFlags[MapScreen.levelItems[MapScreen.levelIndex + 1][i] - 1] == 0) {
            itemFlags[MapScreen.levelItems[MapScreen.levelIndex + 1][i] - 1] = 1;
          }
        }
        for(int i = 0; i < MapScreen.levelUnits[MapScreen.levelIndex + 1].length; i++) {
          if(towerFlags[MapScreen.levelUnits[MapScreen.levelIndex + 1][i] - 105] == 0) {
            towerFlags[MapScreen.levelUnits[MapScreen.levelIndex + 1][i] - 105] = 1;
          }
          // The first appearance of units 109, 111, 113 or 115 in the next level awards badges 2
          // to 5 respectively.
          switch(MapScreen.levelUnits[MapScreen.levelIndex + 1][i]) {
            case 109 :
              if(badgeUnlocked[1] == false) {
                activeBadge = 2;
                badgeAwarded = true;
                pendingAction = 11;
                badgeLabel = ResourceLoader.joinText(ResourceLoader.textTable[165],
                    ResourceLoader.textTable[158 + activeBadge - 1], 1, 1);
                badgeUnlocked[activeBadge - 1] = true;
              }
              break;

            case 111 :
              if(badgeUnlocked[2] == false) {
                activeBadge = 3;
                badgeAwarded = true;
                pendingAction = 11;
                badgeLabel = ResourceLoader.joinText(ResourceLoader.textTable[165],
                    ResourceLoader.textTable[158 + activeBadge - 1], 1, 1);
                badgeUnlocked[activeBadge - 1] = true;
              }
              break;

            case 113 :
              if(badgeUnlocked[3] == false) {
                activeBadge = 4;
                badgeAwarded = true;
                pendingAction = 11;
                badgeLabel = ResourceLoader.joinText(ResourceLoader.textTable[165],
                    ResourceLoader.textTable[158 + activeBadge - 1], 1, 1);
                badgeUnlocked[activeBadge - 1] = true;
              }
              break;

            case 115 :
              if(badgeUnlocked[4] == false) {
                activeBadge = 5;
                badgeAwarded = true;
                pendingAction = 11;
                badgeLabel = ResourceLoader.joinText(ResourceLoader.textTable[165],
                    ResourceLoader.textTable[158 + activeBadge - 1], 1, 1);
                badgeUnlocked[activeBadge - 1] = true;
              }
              break;
          }
        }
      } else if(MapScreen.levelIndex == 15 && badgeAwarded == false
          && badgeUnlocked[5] == false) {
        activeBadge = 6;
        badgeAwarded = true;
        pendingAction = 11;
        badgeLabel = ResourceLoader.joinText(ResourceLoader.textTable[165],
            ResourceLoader.textTable[158 + activeBadge - 1], 1, 1);
        badgeUnlocked[activeBadge - 1] = true;
        towerFlags[towerFlags.length - 1] = 1;
      }
      if(MapScreen.levelType == 0) {
        PersistentStore.putBytes("ult", towerFlags);
        PersistentStore.putBytes("ulz", itemFlags);
      }
    } else if(action == 0 && MapScreen.levelIndex == 0 && badgeUnlocked[0] == false) {
      activeBadge = 1;
      badgeAwarded = true;
      pendingAction = 11;
      badgeLabel = ResourceLoader.joinText(ResourceLoader.textTable[165],
          ResourceLoader.textTable[158 + activeBadge - 1], 1, 1);
      badgeUnlocked[activeBadge - 1] = true;
    }
  }

  /**
   * The decline count is written to storage only while it is below 4.
   */
  private static void saveTutorialDeclines() {
    if(PersistentStore.getInt("tutdec") < 4)
      PersistentStore.saveEntry("tutdec");
  }

  /**
   * Two lines per entry, less the gap after the last. Ten entries at 11 pixels give 220 - 11 =
   * 209.
   */
  private static void layoutHighScores() {
    scrollLimit =
        ( HighScoreTable.nameCodes.length * MapScreen.fontNormal.height << 1 )
            - MapScreen.fontNormal.height;
    scrollOffset = 0;
  }

  /**
   * Stores the level to resume. Indices of 16 or more store 0, which handleKeys treats as having
   * no saved game.
   */
  private static void saveLevelProgress() {
    if(MapScreen.levelIndex < 16) PersistentStore.putInt("sgv",
        MapScreen.levelIndex);
    else PersistentStore.putInt("sgv", 0);
    PersistentStore.saveEntry("sgv");
  }

  /**
   * While transitioning, tick 10 sets up pendingAction, cleans up after the screen being left,
   * then switches screenId; tick 20 ends the transition. Otherwise the menu strip eases and the
   * hit boxes grow. Effects, fireworks, the idle timeout and the rotating square run every tick
   * either way.
   */
  protected static void updateFrame() {
    int dx;
    int dy;
    if(transitioning) {

      if(transitioning) {
        // the screen is swapped halfway through the transition
        if(MapScreen.tickCounter - transitionStartFrame == 10) {
          // Setup for the new screen, run while the wipe fully covers the view.
          switch(pendingAction) {
            case 9 :
              {
                // Entering play frees the menu panel and loads map sprites. screenId is set to 12
                // during the load, which render draws as the progress ring.
                unloadMainPanel();
                int old = screenId;
                screenId = 12;
                Main.loadProgress = 0;
                Main.loadTotal = ResourceLoader.ingameUFrames.length;
                MapScreen.loadMapSprites();
                screenId = old;
                MapScreen.setScreenState(104);

                if(MapScreen.levelIndex == 0) {
                  saveLevelProgress();
                }
                MapScreen.updateMapImage();
                break;
              }

            case 10 :
              showMainMenu();
              MapScreen.setText(demoText, 0, 0);
              break;

            // Prepares the badge screen: the banner overlay for most badges, or the list box
            // straight away for badge 1, plus the badge text and its sprite pack.
            case 11 :
              {
                clearHitBoxes();
                badgeOverlayShown = true;
                if(activeBadge == 1) {
                  badgeOverlayShown = false;
                  addHitBox(rects[listRectIndex][0] - 2,
                      rects[listRectIndex][1] - 2,
                      rects[listRectIndex][2] + 4,
                      rects[listRectIndex][3] + 4, 0);
                }
                MapScreen.setText(ResourceLoader.textTable[151 + activeBadge - 1], 0,
                    listRectIndex);

                int oldId = screenId;
                screenId = 12;
                Main.loadProgress = 0;
                Main.loadTotal = ResourceLoader.blackFrames.length;
                ResourceLoader.loadPack(ResourceLoader.idxWhite + activeBadge - 1);
                badgeSprite = ResourceLoader.getSprite(0);

                screenId = oldId;
                break;
              }

            case 17 :
              showNameEntry();
              break;

            case 15 :
              layoutNewPages();
              break;

            case 54 :
              // Coming back from screen 9 keeps the map sprites; from anywhere else they are
              // loaded again.
              if(previousScreen == 9);
              else {
                unloadMainPanel();
                int oldId = screenId;
                screenId = 12;
                Main.loadProgress = 0;
                Main.loadTotal = ResourceLoader.ingameUFrames.length;
                MapScreen.loadMapSprites();
                screenId = oldId;
              }
              break;

            // Which screen is being left decides what happens. A type 1 result with a high score
            // goes to name entry instead, and leaving name entry stores and saves the score.
            case 50 :
              if(screenId == 9) {
                if(MapScreen.levelType == 2) {
                  PersistentStore.putInt("tutp", 1);
                  PersistentStore.saveEntry("tutp");
                }
                MapScreen.resetLevelSelection();
                showMainMenu();
              } else if(screenId == 54) {
                MapScreen.resetLevelSelection();
                showMainMenu();
              } else if(screenId == 8) {
                if(MapScreen.levelType == 1) if(HighScoreTable.isHighScore(
                    MapScreen.score)) {
                  pendingAction = 17;
                  showNameEntry();
                }
              } else if(screenId == 17) {
                HighScoreTable.addScore(nameLetters, MapScreen.score);
                Main.highScores.saveScores();
                showMainMenu();
              } else if(screenId == 19) {
                showMainMenu();
              } else if(screenId == 8) {
                showMainMenu();
              }
              break;

            // Shows the results: saves the unlock flags, lays out the box, adds one growing box
            // for it, and frees the badge sprite when leaving the badge screen.
            case 8 :
              if(MapScreen.levelType == 0) {
                PersistentStore.saveEntry("ult");
                PersistentStore.saveEntry("ulz");
              }
              layoutInfo(false);
              clearHitBoxes();
              addHitBox(statsBox[0], statsBox[1], statsBox[2],
                  statsBox[3], 0);
              if(screenId == 11) {
                badgeSprite = null;
                System.gc();
              }
              break;

            case 0 :
              // Coming from results advances to the next level and saves it. Coming from the
              // difficulty screen starts again from a reset selection.
              if(screenId == 8) {
                MapScreen.levelIndex++;
                saveLevelProgress();
              } else if(screenId == 20) {
                MapScreen.resetLevelSelection();
              }
              if(screenId == 11) {
                badgeSprite = null;
                System.gc();
              }

              if(MapScreen.levelIndex < 16) {
                MapScreen.startLevel(0);
                layoutRows(false);

                clearHitBoxes();
                int[] rect = rects[mainRectIndex];
                // Passing the triple offset as the delay makes boxes start 3 ticks apart: 0, 3, 6
                // and so on.
                for(int i = 0; i < smallUnitPositions.length; i += 3) {
                  addHitBox(rect[0] + smallUnitPositions[i], rect[1] + smallUnitPositions[i + 1],
                      UnitManager.TILE_SIZE, UnitManager.TILE_SIZE, i);
                }
                for(int i = 0; i < largeUnitPositions.length; i += 3) {
                  addHitBox(rect[0] + largeUnitPositions[i], rect[1] + largeUnitPositions[i + 1],
                      UnitManager.LARGE_TILE_SIZE, UnitManager.LARGE_TILE_SIZE, i);
                }
                for(int i = 0; i < itemPositions.length; i += 3) {
                  addHitBox(rect[0] + itemPositions[i], rect[1] + itemPositions[i + 1],
                      MapScreen.itemBoxWidth, MapScreen.itemBoxHeight, i);
                }

                if(0 > rects[mainRectIndex][3]) {
                  scrollOffset = 0;
                  scrollLimit = 0;
                  scrollRect = rects[mainRectIndex];
                }
                scrollRect = rects[mainRectIndex];
              }
              break;

            // Mode 1 recomputes rects before the level starts, then builds the same staggered
            // boxes, with items sized by the icon dimensions.
            case 1 :
              {
                saveTutorialDeclines();

                layoutRects();
                MapScreen.startLevel(1);

                layoutRows(false);

                clearHitBoxes();
                int[] rect = rects[mainRectIndex];
                for(int i = 0; i < smallUnitPositions.length; i += 3) {
                  addHitBox(rect[0] + smallUnitPositions[i], rect[1] + smallUnitPositions[i + 1],
                      UnitManager.TILE_SIZE, UnitManager.TILE_SIZE, i);
                }
                for(int i = 0; i < largeUnitPositions.length; i += 3) {
                  addHitBox(rect[0] + largeUnitPositions[i], rect[1] + largeUnitPositions[i + 1],
                      UnitManager.LARGE_TILE_SIZE, UnitManager.LARGE_TILE_SIZE, i);
                }
                for(int i = 0; i < itemPositions.length; i += 3) {
                  addHitBox(rect[0] + itemPositions[i], rect[1] + itemPositions[i + 1],
                      MapScreen.itemIconWidth, MapScreen.itemIconHeight, i);
                }

                if(0 > rects[mainRectIndex][3]) {
                  scrollOffset = 0;
                  scrollLimit = 0;
                  scrollRect = rects[mainRectIndex];
                }
                scrollRect = rects[mainRectIndex];
                break;
              }

            case 3 :
              MapScreen.setText(ResourceLoader.textTable[12], 0, mainRectIndex);
              break;

            case 4 :
              MapScreen.setText(ResourceLoader.textTable[4], 0, mainRectIndex);
              break;

            case 5 :
              layoutHighScores();
              break;

            case 13 :
              saveTutorialDeclines();

              break;

            case 19 :
              {
                // Badge 7 shows its list directly and resets the saved level to 0 while leaving
                // the current index untouched.
                activeBadge = 7;
                badgeOverlayShown = false;
                clearHitBoxes();
                addHitBox(rects[listRectIndex][0] - 2,
                    rects[listRectIndex][1] - 2,
                    rects[listRectIndex][2] + 4,
                    rects[listRectIndex][3] + 4, 0);

                MapScreen.setText(ResourceLoader.textTable[151 + activeBadge - 1], 0,
                    listRectIndex);
                ResourceLoader.loadPack(ResourceLoader.idxWhite + activeBadge - 1);
                badgeSprite = ResourceLoader.getSprite(0);

                int savedLevel = MapScreen.levelIndex;
                MapScreen.levelIndex = 0;
                saveLevelProgress();
                MapScreen.levelIndex = savedLevel;
                break;
              }

            case 20 :
              difficulty = PersistentStore.getInt("dif");
              saveTutorialDeclines();
              break;

            case 22 :
              Main.quit();
              break;
          }

          // Cleanup for the screen being left. Leaving play swaps map sprites back for menu
          // panels; leaving difficulty or settings saves their values.
          switch(screenId) {
            case 9 :
              {
                MapScreen.releaseMapSprites();
                int old = screenId;
                screenId = 12;
                Main.loadProgress = 0;
                Main.loadTotal = ResourceLoader.menuFrames.length;
                loadPanels();
                screenId = old;
                if(!MapScreen.paused) GameEffects.clearObjects();
                break;
              }

            case 20 :
              PersistentStore.putInt("dif", difficulty);
              PersistentStore.saveEntry("dif");
              break;

            case 2 :
              PersistentStore.putInt("lang", languageIndex);

              PersistentStore.saveEntry("com");
              PersistentStore.saveEntry("sound");

              PersistentStore.saveEntry("vibra");
              PersistentStore.saveEntry("lang");
              break;
          }
          // Sounds are stopped when entering play or the pause screen.
          if(pendingAction == 9 || pendingAction == 54) {
            SoundManager.stopAll();
          }

          // Leaving pause for anything other than play needs the menu panels back.
          if(screenId == 54 && pendingAction != 9) {
            MapScreen.releaseMapSprites();
            int old = screenId;
            screenId = 12;
            Main.loadProgress = 0;
            Main.loadTotal = ResourceLoader.menuFrames.length;
            loadPanels();
            screenId = old;
          }
          // The new screen starts unscrolled.
          previousScreen = screenId;
          screenId = pendingAction;
          scrollOffset = 0;
        }
        if(MapScreen.tickCounter - transitionStartFrame >= 20) {
          pendingExit = false;
          lastTransitionFrame = MapScreen.tickCounter;
          transitioning = false;
          if(screenId == 77) idleStartFrame = MapScreen.tickCounter;
        }
      }
    } else {
      if(menuScrollTarget != menuScrollCurrent) {
        // Moves a quarter of the gap each tick, snaps when within 2, and adds a half step when
        // within 4. A gap of 3 closes to 2, then 1, then 0.
        menuScrollCurrent += ( menuScrollTarget - menuScrollCurrent ) >> 2;
        if(Math.abs(menuScrollTarget - menuScrollCurrent) < 2) {
          menuScrollCurrent = menuScrollTarget;
        }
        if(Math.abs(menuScrollTarget - menuScrollCurrent) < 4) {
          menuScrollCurrent += ( menuScrollTarget - menuScrollCurrent ) >> 1;
        }
      }
      dx = 0;
      dy = 0;
      for(int i = 0; i < hitBoxes.length; i++) {
        int[] box;
        if(( box = hitBoxes[i] )[6] != -1) {
          // After its delay, each dimension moves half the remaining gap plus half the previous
          // step. This overshoots before settling: a 16-pixel target goes 8, 20, 22, 17, 13, 13,
          // 15, 16.
          if(MapScreen.tickCounter - lastTransitionFrame > box[6]) {

            if(box[2] != box[4]) {
              dx = box[4] - box[2];
              box[2] += ( dx >> 1 ) + ( box[7] >> 1 );
            }
            if(box[3] != box[5]) {
              dy = box[5] - box[3];
              box[3] += ( dy >> 1 ) + ( box[8] >> 1 );
            }
            box[7] = dx;
            box[8] = dy;

          }
        }
      }
    }
    if(screenId == 77 && !transitioning) {
      // The attract screen spawns particles near the panel every tick. After 127 idle ticks it
      // moves to screen 50 by itself.
      emitBurst(mainPanel.sheet.frames[0].getGraphics(), 0, 12, false);

      previousScreen = 50;
      if(MapScreen.tickCounter - idleStartFrame > 127 && !transitioning) {
        startAction(50);
      }
    }
    if(screenId == 17 || screenId == 19) {
      // Bursts appear at random points in the top half every 50 ticks (type 19) and every 17 ticks
      // (type 21).
      if(MapScreen.tickCounter % ( 5 * 10 ) == 0) {
        GameEffects.spawnBurst(19,
            Math.abs(Main.random.nextInt()) % Main.viewWidth,
            Math.abs(Main.random.nextInt()) % ( Main.viewHeight >> 1 ));
      }
      if(MapScreen.tickCounter % 17 == 0) {
        GameEffects.spawnBurst(21,
            Math.abs(Main.random.nextInt()) % Main.viewWidth,
            Math.abs(Main.random.nextInt()) % ( Main.viewHeight >> 1 ));
      }
    }
    // Particles stop only while paused on the pause screen. Objects stop whenever the game is
    // paused.
    if(!MapScreen.paused || screenId != 54) {
      GameEffects.updateParticles();
      if(!MapScreen.paused) GameEffects.updateObjects();
    }
    // The square turns 4 degrees per tick, one full turn every 90 ticks.
    int angle = ( MapScreen.tickCounter << 2 ) % 360;
    for(int i = 0; i < rotatingPoints.length; i += 2) {
      int[] rotated = MapScreen
          .rotatePoint(0, 0, rotatingPoints[i],
              rotatingPoints[i + 1], angle);
      rotatedPoints[i] = rotated[0];
      rotatedPoints[i + 1] = rotated[1];
    }
    // Sound 0 is played every 10 ticks on screens up to 50, except while in or heading into play.
    if(screenId <= 50 && MapScreen.tickCounter % 10 == 0) {
      if(pendingAction != 9 && screenId != 9) SoundManager
          .playSound(0);
    }
  }

  /**
   * Ignores input during transitions. Per screen, pressed[1] confirms, pressed[2] goes back, 3 and
   * 4 step sideways and 5 and 6 step vertically. Most choices go through startAction; dialogs and
   * a few direct screenId changes switch instantly.
   */
  protected static void handleKeys() {
    if(transitioning) return;
    switch(screenId) {
      case 4 :
        if(MainCanvas.pressed[2]) startAction(50);
        break;

      case 5 :
        if(MainCanvas.pressed[2]) startAction(50);
        break;

      case 3 :
        if(MainCanvas.pressed[2]) {
          if(MapScreen.paused) startAction(54);
          else startAction(50);
          return;
        }
        break;

      case 20 :
        if(MainCanvas.pressed[2]) {
          startAction(50);
          return;
        }

        if(MainCanvas.pressed[1]) {
          startAction(0);
          return;
        }

        if(MainCanvas.pressed[6]) {
          difficulty = ++difficulty % difficultyOptionIds.length;
          return;
        } else if(MainCanvas.pressed[5]) {
          difficulty--;
          if(difficulty < 0) difficulty += difficultyOptionIds.length;

          return;
        }

        break;

      case 17 :
      case 50 :
      case 54 :
        {
          // A fresh press restarts the hold timer. Holding longer than holdDelayMillis repeats the
          // step every second tick.
          if(MainCanvas.pressed[3] || MainCanvas.pressed[4]) {
            holdStartMillis = System.currentTimeMillis();
          }
          long held = System.currentTimeMillis() - holdStartMillis;
          if(MainCanvas.pressed[3]
              || ( MainCanvas.keyStates[3] && held > MapScreen.holdDelayMillis
                  && MapScreen.tickCounter % 2 == 0 ))
            if(!dialogOpen) {
              idleStartFrame = MapScreen.tickCounter;
              int previous = menuSelection;
              menuSelection--;
              // Adding the length before the modulo keeps the index non-negative: entry 0 of 9
              // wraps to 8.
              menuSelection =
                  ( ( menuLabels.length + menuSelection )
                      % menuLabels.length );
              menuScrollTarget -=
                  30 + ( menuWidths[menuSelection] >> 1 )
                      + ( menuWidths[previous] >> 1 );
              return;
            }
          if(MainCanvas.pressed[4]
              || ( MainCanvas.keyStates[4] && held > MapScreen.holdDelayMillis
                  && MapScreen.tickCounter % 2 == 0 ))
            if(!dialogOpen) {
              int previous = menuSelection;
              menuSelection = ++menuSelection % menuLabels.length;
              menuScrollTarget +=
                  30 + ( menuWidths[menuSelection] >> 1 )
                      + ( menuWidths[previous] >> 1 );
              return;
            }
          // Back on name entry does something only while the submit dialog is open: it stores the
          // name, using the default when empty, and returns to the menu.
          if(MainCanvas.pressed[2]) {
            if(screenId == 17 && dialogOpen) {
              hideDialog();
              if(nameLetters[0] < 0) {
                nameLetters = ResourceLoader.encodeText("JOHN DOE", true);
              }
              startAction(50);
              return;
            }
            break;
          }
          if(MainCanvas.pressed[1]) {
            int[] ids = getMenuIds();
            // The strip is snapped so the chosen entry stays still when the screen changes.
            menuScrollCurrent = menuScrollTarget;
            if(screenId == 17) {
              if(menuSelection == 27) {
                addNameLetter(-1);
              } else if(menuSelection == 26) {
                if(!dialogOpen && submitUrl != null) {
                  showDialog(ResourceLoader.textTable[206], true,
                      true, dialogKindLarge, false);
                  return;
                }
                String name = "";
                // Converts glyph indices back to capitals. Empty slots hold -1, whose low byte 255
                // is skipped as long as the font has no more than 255 frames.
                for(int l = 0; l < nameLetters.length; l++) if(( nameLetters[l]
                    & 0xFF ) < MapScreen.fontNormal.frameCount) {
                  name += (char) ( 65 + ( nameLetters[l] & 0xFF ) );
                }

                if(nameLetters[0] < 0) {
                  name = "JOHN%20DOE";
                  nameLetters = ResourceLoader.encodeText("JOHN DOE", true);
                }

                if(submitUrl == null) {
                  startAction(50);
                  return;
                }

                // The signature is 32 lowercase hex digits: 16 for firstLaunchTime, 8 for
                // playerId, 8 for firstKeyTime. The number after GID=, up to the next & or the
                // end, sets the hash rounds, and it is 0 when absent.
                String url = submitUrl;
                int score = MapScreen.score;
                String lang = languageCodes[languageIndex];
                char[] ss = new char[32];
                writeHex(ss, 0, 16, firstLaunchTime);
                writeHex(ss, 16, 8, playerId);
                writeHex(ss, 24, 8, firstKeyTime);
                String sigHex = new String(ss);
                int gameId;
                int start = url.indexOf("GID=");
                if(start < 0) {
                  gameId = 0;
                } else {
                  start += 4;
                  int end = url.indexOf("&", start);
                  if(end < 0) end = url.length();
                  gameId = Integer.parseInt(url.substring(start, end));
                }

                // XOR with the hash ties the sent score to the signature and game id.
                int s = score ^ hashSignature(sigHex, gameId);
                // one-byte checksum so that all bytes sum to zero
                int k = 256 - ( ( s & 0xFF ) + ( s >> 8 & 0xFF ) + ( s >> 16 & 0xFF )
                    + ( s >>> 24 ) & 0xFF ) & 0xFF;

                // The checksum is padded to two digits and s follows unpadded. For s = 0x01020304
                // the bytes sum to 10, k is 246, and the field reads f61020304.
                StringBuffer k1 = new StringBuffer();
                String checkHex = Integer.toHexString(k);
                if(checkHex.length() != 2) k1.append('0');
                k1.append(checkHex);
                k1.append(Integer.toHexString(s));

                String u =
                    url + "=" + sigHex + "&l=" + lang + "&s=" + k1.toString()
                        + "&n=" + name;
                // Called with false, openUrl always returns false, so the menu transition always
                // follows the request.
                if(!openUrl(u, false)) {
                  startAction(50);
                }
              } else
                addNameLetter(ids[menuSelection]);
            } else {
              switch(ids[menuSelection]) {
                case 0 :
                  // While Main.paused is set and timeLeft has run out, both start entries lead to
                  // the demo screen 10.
                  if(Main.paused && Main.timeLeft <= 0) {
                    startAction(10);
                  } else {
                    // While tutp is -1 and fewer than two declines are stored, the tutorial prompt
                    // (screen 16) is shown first.
                    if(PersistentStore
                        .getInt("tutp") == -1
                        && PersistentStore
                            .getInt("tutdec")
                            < 2) {
                      showDialog(ResourceLoader.textTable[146],
                          true, true, dialogKindLarge, false);
                      screenId = 16;
                      return;
                    }
                    // A saved level of 0 goes to difficulty selection; otherwise the continue
                    // chooser opens.
                    if(PersistentStore
                        .getInt("sgv") == 0) {
                      MapScreen.resetLevelSelection();
                      startAction(20);
                    } else startAction(13);
                  }

                  return;

                case 1 :
                  if(Main.paused && Main.timeLeft <= 0) {
                    startAction(10);
                    return;
                  }
                  if(PersistentStore
                      .getInt("tutp") == -1
                      && PersistentStore
                          .getInt("tutdec")
                          < 2) {
                    showDialog(ResourceLoader.textTable[146],
                        true, true, dialogKindLarge, false);
                    screenId = 16;
                    return;
                  }
                  startAction(1);
                  return;

                case 2 :
                  startAction(2);
                  return;

                case 3 :
                  startAction(3);
                  return;

                case 4 :
                  startAction(4);
                  return;

                case 5 :
                  startAction(5);
                  return;

                case 6 :
                  screenId = 14;
                  showDialog(ResourceLoader.textTable[143],
                      true, true, dialogKindLarge, false);
                  return;

                // Opens linkUrl and returns to screen 50 directly, without a transition.
                case 7 :
                  openUrl(linkUrl, false);
                  screenId = 50;
                  return;

                case 8 :
                  startAction(17);
                  return;

                case 9 :
                  MapScreen.setScreenState(107);

                  // The leave-level dialog text depends on the mode: type 0 past the first level,
                  // type 1 or the first level, or type 2.
                  if(MapScreen.levelType == 0) if(MapScreen.levelIndex > 0) {
                    showDialog(ResourceLoader.textTable[144], true, true,
                        dialogKindLarge, false);
                    return;
                  }
                  if(MapScreen.levelType == 1 || MapScreen.levelIndex == 0) {
                    showDialog(ResourceLoader.textTable[147], true, true,
                        dialogKindLarge, false);
                    return;
                  }
                  if(MapScreen.levelType == 2) showDialog(ResourceLoader.textTable[148],
                      true, true, dialogKindLarge, false);

                  break;

                case 10 :
                  MapScreen.setPaused(false);
                  break;

                case 11 :
                  MapScreen.startLevel(2);
                  startAction(9);
                  return;
              }
            }
            return;
          }
          break;
        }

      case 18 :
        if(MainCanvas.pressed[1]) {
          openUrl(linkUrl, false);
          screenId = 50;
          break;
        }

        if(MainCanvas.pressed[2]) {
          screenId = 50;
          hideDialog();
        }
        break;

      case 19 :
        if(MainCanvas.pressed[1]) {
          startAction(50);
          return;
        }
        break;

      case 21 :
        if(MainCanvas.pressed[1]) {
          startAction(21);
          tipIndex = Math.abs(Main.random.nextInt()) % 6;
          return;
        }
        break;

      case 2 :
        if(MainCanvas.pressed[2]) {
          if(MapScreen.paused) startAction(54);
          else startAction(50);
          return;
        }

        // Down wraps forward through the rows. Left, right or pressed[0] changes the value of the
        // cursor row.
        if(MainCanvas.pressed[6]) {
          settingsCursor = ++settingsCursor % settingsOptionIds.length;
          return;
        }
        if(MainCanvas.pressed[5]) {
          settingsCursor--;
          if(settingsCursor < 0) {
            settingsCursor += settingsOptionIds.length;
            return;
          }
        } else if(MainCanvas.pressed[3] || MainCanvas.pressed[4] || MainCanvas.pressed[0]) {
          int direction = MainCanvas.pressed[3] ? -1 : 1;
          short dur = 200;
          switch(settingsOptionIds[settingsCursor]) {
            case 0 :
              // On/off values are stored as 1 and -1 and flipped by negation. Turning sound off
              // stops everything, and turning it on plays a test sound.
              PersistentStore.putInt("sound",
                  -PersistentStore.getInt("sound"));
              if(PersistentStore.getInt("sound") == -1) {
                SoundManager.stopAll();
                return;
              }
              SoundManager.playSound(0);
              return;

            case 1 :
              PersistentStore.putInt("vibra",
                  -PersistentStore.getInt("vibra"));
              if(PersistentStore.getInt("vibra") == 1) ResourceLoader
                  .vibrate(dur);
              break;

            case 2 :
              // Language steps by direction with wrap-around. The new text table and URLs are
              // loaded, and the menu labels are rebuilt with the selection kept.
              languageIndex += direction;
              languageIndex = (short) ( ( languageNames.length + languageIndex )
                  % languageNames.length );
              ResourceLoader
                  .loadTextTable("lan__"
                      + languageCodes[languageIndex] + ".txt_conv");

              if(Main.paused) ResourceLoader.loadDemoInfo();
              ResourceLoader.loadPortalUrl();
              ResourceLoader.loadCommunityUrl();
              buildMenuItems(false, false);
              break;

            case 3 :
              PersistentStore.putInt("com", -PersistentStore.getInt("com"));

              break;

            default :
              return;
          }
          return;
        }
        break;

      case 0 :
        // Back works only on the first level, returning to the menu or to the continue chooser
        // depending on the saved level.
        if(MainCanvas.pressed[2] && MapScreen.levelIndex == 0) {
          if(PersistentStore.getInt("sgv") == 0) {
            startAction(50);
          } else {
            startAction(13);
          }
        }
        if(MainCanvas.pressed[1]) {
          startAction(15);
          return;
        }
        break;

      case 10 :
        if(MainCanvas.pressed[2]) {
          startAction(50);
          return;
        }

        if(MainCanvas.pressed[1] && buyUrl != null) {
          openUrl(buyUrl, true);
          return;
        }
        break;

      case 11 :
        if(MainCanvas.pressed[1]) {
          // The first confirm hides the banner and shows the badge text. The next one continues:
          // badge 1 goes to level start, any other badge to results.
          if(badgeOverlayShown) {
            badgeOverlayShown = false;
            addHitBox(rects[listRectIndex][0] - 2,
                rects[listRectIndex][1] - 2, rects[listRectIndex][2] + 4,
                rects[listRectIndex][3] + 4, 0);
            return;
          }

          if(activeBadge != 1) {
            startAction(8);
          } else startAction(0);
          badgeAwarded = false;

        } else if(MainCanvas.pressed[2]) {
          if(activeBadge == 1) startAction(50);
        }
        break;

      case 1 :
        if(MainCanvas.pressed[2]) {
          MapScreen.resetLevelSelection();
          startAction(50);
        }
        if(MainCanvas.pressed[1]) {
          startAction(9);
          return;
        }
        break;

      case 8 :
        if(MainCanvas.pressed[1])
          if(MapScreen.levelType == 0) {
            // Type 0 continues to the next level, or to the final badge screen after level 15.
            // Other types return to the menu.
            if(MapScreen.levelIndex < 15) startAction(0);
            else startAction(19);
          } else {
            startAction(50);
          }
        break;

      case 16 :
        if(MainCanvas.pressed[1]) {
          MapScreen.startLevel(2);
          startAction(9);
          hideDialog();
          return;
        }
        // Declining counts once in tutdec, then continues to whatever the chosen strip entry, 0 or
        // 1, would have done.
        if(MainCanvas.pressed[2]) {
          PersistentStore.putInt("tutdec",
              PersistentStore.getInt("tutdec")
                  + 1);
          hideDialog();
          if(menuSelection == 0) {
            if(PersistentStore.getInt("sgv")
                == 0) {
              startAction(20);
            } else {
              startAction(13);
            }
            return;
          }
          if(menuSelection == 1) {
            startAction(1);
            return;
          }
        }
        break;

      case 13 :
        if(!dialogOpen) {
          // With only two rows, either vertical key toggles between them.
          if(MainCanvas.pressed[6] || MainCanvas.pressed[5]) {
            chooserCursor = ++chooserCursor % 2;
            return;
          }
          if(MainCanvas.pressed[1]) {
            if(chooserCursor == 0) {
              // Continuing loads the saved level and difficulty before level start.
              MapScreen
                  .updateBadges(MapScreen.levelIndex = PersistentStore
                      .getInt("sgv"));
              difficulty = PersistentStore.getInt("dif");

              startAction(0);
              return;
            }
            if(chooserCursor == newGameOption) {
              showDialog(ResourceLoader.textTable[145], true, true,
                  dialogKindLarge, false);
              return;
            }
          } else if(MainCanvas.pressed[2]) {
            startAction(50);
            return;
          }
        } else if(MainCanvas.pressed[1]) {
          MapScreen.resetLevelSelection();

          startAction(20);
          hideDialog();
          return;
        } else if(MainCanvas.pressed[2]) {
          hideDialog();
        }
        break;

      case 14 :

        if(MainCanvas.pressed[1]) {
          startAction(22);
          hideDialog();
          return;
        }
        if(MainCanvas.pressed[2]) {
          hideDialog();
          screenId = 50;
        }
        break;

      case 15 :
        if(MainCanvas.pressed[2]) {
          if(MapScreen.levelIndex == 0) {
            startAction(0);
            return;
          }
          break;
        }
        if(MainCanvas.pressed[1]) {
          startAction(9);
          return;
        }
        if(MainCanvas.pressed[4]) {
          pageIndex = ++pageIndex % pageCount;
          scrollLimit = pageHeights[pageIndex];
          scrollOffset = 0;
          return;
        }
        if(MainCanvas.pressed[3]) {
          // Adding pageCount - 1 steps back with wrap: page 0 of 3 goes to 2.
          pageIndex += pageCount - 1;
          pageIndex = pageIndex % pageCount;
          scrollLimit = pageHeights[pageIndex];
          scrollOffset = 0;
          return;
        }
        break;

      case 77 :
        if(MainCanvas.pressed[1]) {
          emitBurst(mainPanel.sheet.frames[0].getGraphics(), 0, 12, true);
          GameEffects.clearObjects();
          screenId = 50;
          return;
        }
        break;
    }
  }

  /**
   * Asks the platform to open url. It returns true only when doEnding was set and the request did
   * not throw; in that case a pending name-entry score is saved, all sound is disabled and
   * MapScreen.running is cleared. Otherwise the dialog is closed and false is returned.
   */
  private static boolean openUrl(String url, boolean doEnding) {
    boolean exception = false;
    try {
      ( (MIDlet) ResourceLoader.midlet ).platformRequest(url);
    } catch(Exception ex) {
      exception = true;
    }
    boolean ending = doEnding;
    if(doEnding && !exception) {
      if(screenId == 17) {
        HighScoreTable.addScore(nameLetters, MapScreen.score);
        Main.highScores.saveScores();
      }
      SoundManager.disableAll();
      MapScreen.running = false;
    } else {
      ending = false;
      hideDialog();
    }
    return ending;
  }

  /**
   * Pre-menu loop that runs one tick per frameDelayMillis. Key handling for the language chooser
   * (78) and sound prompt (80) happens first, then keys are cleared, the splash advances, the
   * canvas renders and tickCounter increments. An exception in a tick is discarded, so the loop
   * continues.
   */
  protected static void runLoop() {
    final int growStep = 2;
    while(running) {
      try {
        Thread.sleep(MapScreen.frameDelayMillis);
        if(screenId == 78) {
          // Confirming stores the language and a selected flag, then starts the splash sequence
          // with the first image.
          if(MainCanvas.pressed[1]) {
            PersistentStore.putInt("lang", languageIndex);
            PersistentStore.putInt("selected", 1);
            PersistentStore.saveEntry("lang");
            PersistentStore.saveEntry("selected");
            screenId = 76;
            splashFrame = 0;
            splashSize[0] = splashFrames[splashFrame].getWidth();
            splashSize[1] = splashFrames[splashFrame].getHeight();
            fadeStartFrame = MapScreen.tickCounter;
          } else if(MainCanvas.pressed[4]) {
            languageIndex = (short) ( ++languageIndex % languageCodes.length );
          } else if(MainCanvas.pressed[3]) {
            languageIndex--;
            if(languageIndex < 0) languageIndex = (short) ( languageCodes.length
                - 1 );
          }
        }
        if(screenId == 80) {
          // Either answer stores sound as 1 or -1 and leaves this loop, with screen 75 showing the
          // loading ring.
          if(MainCanvas.pressed[1]) {

            PersistentStore.putInt("sound", 1);
            PersistentStore.saveEntry("sound");
            screenId = 75;
            running = false;
          } else if(MainCanvas.pressed[2]) {

            PersistentStore.putInt("sound", -1);
            PersistentStore.saveEntry("sound");
            screenId = 75;
            running = false;
          }
        }
        // The chosen language's text is loaded on the tick the splash starts.
        if(fadeStartFrame == MapScreen.tickCounter) ResourceLoader.loadTextTable(
            "lan__" + languageCodes[languageIndex] + ".txt_conv");
        MainCanvas.resetKeys();
        MainCanvas.clearPressed();
        if(screenId == 76) {
          // The frame grows 2 pixels per tick. Every fadeFrames ticks the next image starts 12
          // pixels larger than its own size; after the last image the splash is freed and the
          // sound prompt shown.
          splashSize[0] += growStep;
          splashSize[1] += growStep;

          if(( MapScreen.tickCounter - fadeStartFrame ) % fadeFrames == 0
              && MapScreen.tickCounter - fadeStartFrame > 0) {
            if(splashFrame < splashFrames.length - 1) {
              splashFrame++;
              splashSize[0] = splashFrames[splashFrame].getWidth()
                  + growStep * 6;
              splashSize[1] = splashFrames[splashFrame].getHeight()
                  + growStep * 6;

            } else {
              releaseSplash();
              screenId = 80;
            }
          }
        }
        Main.canvas.render();

        MapScreen.tickCounter++;
      } catch(Exception ex) {}
    }
  }

  /**
   * Loads the standard pack with fonts, soft keys, arrows and name icons, and sets loadTotal for
   * the packs that follow. It then reads the language list and probes each text file. The chooser
   * appears only when none has been selected before and more than one is available.
   */
  protected static void loadLanguages() {
    Main.loadProgress = 0;
    Main.loadTotal = ResourceLoader.stdResFrames.length;
    ResourceLoader.loadPack(ResourceLoader.idxStdRes);

    MapScreen.fontNormal = ResourceLoader.getSprite(ResourceLoader.idxTextFont);
    MapScreen.fontAlt = ResourceLoader.getSprite(ResourceLoader.idxTitleFont);

    softKeyLabel = ResourceLoader.getSprite(ResourceLoader.idxSoftKeys);
    selectorArrows = ResourceLoader.getSprite(ResourceLoader.idxArrows);
    nameEntryIcons = ResourceLoader.getSprite(ResourceLoader.idxNameIcons);
    Main.loadProgress = 0;
    Main.loadTotal = ResourceLoader.ingameFrames.length + ResourceLoader.npcsFrames.length
        + ResourceLoader.particlesFrames.length + ResourceLoader.menuFrames.length
        + ResourceLoader.ingame2Frames.length;
    int langs = 0;
    try {
      ResourceLoader.loadLanguages("lang.txt");

    } catch(Exception e) {
      e.printStackTrace();
    }
    boolean available[] = new boolean[languageCodes.length];
    for(int lang = 0; lang < languageCodes.length; lang++) {
      try {

        System.out.println("code: " + languageCodes[lang]);
        ResourceLoader.probeResource(
            "lan__" + languageCodes[lang] + ".txt_conv");
        langs++;
        available[lang] = true;
      } catch(Exception e) {
        e.printStackTrace();
        available[lang] = false;
        System.out.println(
            "language - " + languageCodes[lang] + " - not available");
      }
    }
    // With no earlier selection and several languages, start at the chooser. Otherwise screenId is
    // set to the splash below.
    if(PersistentStore.getInt("selected") == 0 && langs > 1) {
      screenId = 78;
    }
    System.out.println("available languages: " + langs);
    int cnt = 0;
    availableLanguageIdx = new int[langs];
    for(int i = 0; i < available.length; i++) {
      if(available[i]) {
        availableLanguageIdx[cnt] = i;
        cnt++;
      }
    }
    ResourceLoader.loadPortalUrl();
    ResourceLoader.loadCommunityUrl();
    ResourceLoader.loadDemoInfo();
    int splashCount = 0;
    // counts the splash images until the first missing one
    try {
      // Probing stops at the first missing splash file, so the catch block is the normal way out
      // of this loop.
      while(true) {
        ResourceLoader.probeResource("splash" + ( splashCount + 1 ) + ".png");
        splashCount++;
      }
    } catch(Exception e) {
      splashFrames = new Image[splashCount];
      try {
        for(int i = 0; i < splashFrames.length; i++)
          splashFrames[i] = Image.createImage("/res/splash" + ( i + 1 )
              + ".png");
        splashSize[0] = splashFrames[splashFrame].getWidth();
        splashSize[1] = splashFrames[splashFrame].getHeight();
      } catch(Exception ex) {}
      // Without the chooser, the text table is loaded here and the splash starts immediately.
      if(PersistentStore.getInt("selected") != 0 || langs < 2) {
        ResourceLoader.loadTextTable(
            "lan__" + languageCodes[languageIndex] + ".txt_conv");
        screenId = 76;
      }
      return;
    }
  }

  /**
   * Drops every splash image reference so the memory can be reclaimed once the sequence ends.
   */
  private static void releaseSplash() {
    for(int s = 0; s < splashFrames.length; s++) splashFrames[s] = null;
    splashFrames = null;
    System.gc();
  }

  /**
   * Stores the text and kind and lays out the text in the large or small dialog rect. While
   * dialogOpen is set, handleKeys routes confirm and back to the dialog's effect.
   */
  protected static void showDialog(int[] label, boolean leftButton, boolean rightButton,
      byte kind, boolean reset) {
    dialogText = label;
    dialogLeftButton = true;
    dialogRightButton = rightButton;
    dialogKind = kind;
    if(kind == dialogKindLarge) MapScreen.setText(label, 0, dialogRectIndex);
    else MapScreen.setText(label, 0, smallDialogRectIndex);
    dialogOpen = true;
  }

  protected static void hideDialog() {
    dialogOpen = false;
    dialogText = null;
  }

  /**
   * Draws the text panel in the rect for the kind, with the OK frame in the bottom-left corner and
   * the No frame in the bottom-right.
   */
  protected static void drawDialog(Graphics g) {
    int[] r = rects[dialogRectIndex];
    if(dialogKind == dialogKindSmall) r = rects[smallDialogRectIndex];
    if(dialogKind == dialogKindLarge) MapScreen.drawTextPanel(dialogText, g, r, 0, 6, 0, 0,
        false);
    else if(dialogKind == dialogKindSmall) MapScreen.drawTextPanel(dialogText, g, r,
        0, 5, 0, 0, false);
    if(dialogLeftButton) {
      softKeyLabel.frame = labelOk;
      softKeyLabel.setPosition(r[0] + 1, r[1] + r[3] - 1 - softKeyLabel.height + 2);
      softKeyLabel.draw(g);
    }
    if(dialogRightButton) {
      softKeyLabel.frame = labelNo;
      softKeyLabel.setPosition(r[0] + r[2] - 1 - softKeyLabel.width,
          r[1] + r[3] - 1 - softKeyLabel.height + 2);
      softKeyLabel.draw(g);
    }
  }

  /**
   * label is the soft-key frame index. The key sits 2 pixels from the left or right edge, or
   * centred, vertically at the footer's middle less 1.
   */
  protected static void drawSoftKeys(Graphics g, int label, int pos) {
    softKeyLabel.frame = label;
    if(pos == posLeft) softKeyLabel.setPosition(2,
        Main.viewHeight - ( footerHeight >> 1 )
            - ( softKeyLabel.height >> 1 ) - 1);
    if(pos == posCenter) softKeyLabel.setPosition(
        ( Main.viewWidth >> 1 )
            - ( softKeyLabel.width >> 1 ),
        Main.viewHeight - ( footerHeight >> 1 )
            - ( softKeyLabel.height >> 1 ) - 1);
    if(pos == posRight) softKeyLabel.setPosition(
        Main.viewWidth - softKeyLabel.width - 2,
        Main.viewHeight - ( footerHeight >> 1 )
            - ( softKeyLabel.height >> 1 ) - 1);
    softKeyLabel.draw(g);
  }

  /**
   * With reset clear it keeps the shake offsets and spawns ten type-4 objects 24 pixels below the
   * panel's top-left. With reset set it zeroes the offsets and spawns nothing.
   */
  private static void emitBurst(Graphics g, int x, int y, boolean reset) {
    prevShakeX = shakeX;
    prevShakeY = shakeY;
    shakeX = 0;
    shakeY = 0;

    if(!reset) {
      shakeX = prevShakeX;
      shakeY = prevShakeY;

      for(int r = 0; r < 10; r++) {
        GameEffects.spawnObject(4, shakeX + mainPanel.posX,
            shakeY + 24 + mainPanel.posY, 1400, false, -1, -1);
      }
    }
  }

  /**
   * Fills a row-major grid, mapWidth wide and mapRows tall, so that each cell holds its column
   * index.
   */
  private static void initMapCells() {
    for(int i = 0; i < mapWidth; i++) {
      for(int i2 = 0; i2 < mapRows; i2++) {
        mapCells[( i2 * mapWidth ) + i] = i;
      }
    }
  }

  // seeds the generator from the hex string and returns its value after the given number of steps
  private static int hashSignature(String signature, int rounds) {
    // Each hex digit is ORed into the low four bits and the whole is shifted left four, so after
    // 16 digits the earliest ones have left the long. A character outside the lowercase hex
    // alphabet reads as 15 after the mask.
    long a = 0L;
    for(int ii = 0; ii < signature.length() && ii < 16; ii++) {
      a = ( a | 0xF & "0123456789abcdef".indexOf(signature.charAt(ii)) ) << 4;
    }
    // The int cast keeps the low 32 bits: the last seven digits read, in bits 4 to 31. A seed of
    // zero is replaced by the constant alone.
    hashState = (int) a + 19760418;
    if(0 == hashState) hashState = 19760418;
    hashMultiplier = hashState * hashState * 3 + hashState;
    hashAddend = hashState * hashState * 7 + hashState;
    // Rounds of 0 or 1 both take a single step.
    for(int ii = 0; ii < rounds - 1; ii++) nextHash();
    return nextHash();
  }

  private static int nextHash() {
    // Multiplies and adds with 32-bit wrap-around, then shifts right 4 with sign extension.
    hashState = hashState * hashMultiplier;
    hashState += hashAddend;
    hashState = hashState >> 4;
    return hashState;
  }

  private static void writeHex(char[] out, int outOffset, int width,
      long value) {
    // Writes width digits, most significant first. Width 8 with value 0x1A gives 0000001a, and for
    // a negative int only its low 32 bits appear.
    for(int z = width - 1; z >= 0; z--) {
      out[outOffset++] = "0123456789abcdef".charAt((int) ( value
          >>> z * 4 ) & 0xf);
    }
  }
}
