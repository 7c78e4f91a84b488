import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen {
  static boolean debugMode = false;
  private static boolean languageOptionEnabled = true;
  private static boolean reservedFlag = false;
  private static int fadeStartFrame = 0;
  private static int fadeFrames = 40;
  static int screenId = 79;
  private static Vector menuItems = new Vector();
  private static int[] menuWidths;
  private static int menuTotalWidth = 0;
  private static int menuSelection = 0;
  private static int[][] menuItemFrames;
  private static Sprite mainPanel;
  private static Sprite reelPanel;
  private static Sprite topBar;
  static Sprite footerBar;
  static Sprite softKeyLabel;
  private static Sprite selectorArrows;
  private static Sprite badgeSprite;
  private static Sprite nameEntryIcons;
  public static short[] pulseShades = new short[MapScreen.sinTable.length];
  private static boolean pendingExit = false;
  protected static int[][] rects = new int[10][4];
  private static int mainRectIndex = 0;
  private static int dialogRectIndex = 1;
  protected static int bottomRectIndex = 3;
  private static int listRectIndex = 4;
  private static int smallDialogRectIndex = 5;
  private static int maxMenuWidth = 140;
  private static int[] singleRowY = new int[1];
  private static int[] tripleRowY = new int[3];
  private static int[] pairRowY = new int[2];
  private static int[] quadRowY = new int[4];
  private static int settingsColumnWidth = 0;
  protected static int[] scrollRect;
  protected static int scrollLimit = 0;
  protected static int scrollOffset = 0;
  private static byte[] bounceTable = {0, 0, 1, 1, 2, 1, 1, 0};
  static boolean transitioning = false;
  private static int transitionStartFrame;
  private static int lastTransitionFrame;
  private static int pendingAction;
  private static int previousScreen;
  private static int[][] hitBoxes = new int[30][9];
  private static int hitBoxCount = 0;
  private static boolean scrollingActive = false;
  private static int[] menuOptionIds;
  private static int menuCursor = 0;
  private static int[] menuRowsY;
  private static int[] secondaryOptionIds;
  protected static int difficulty = 0;
  private static int[] secondaryRowsY;
  private static int subOption = 0;
  private static int reservedCounter = 0;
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
  private static long lastKeyTime;
  private static int rowCapA = 6;
  private static int rowCapB = 6;
  private static int rowCapC = 6;
  private static int[] positionsA = new int[rowCapA * 3];
  private static int[] positionsB = new int[rowCapB * 3];
  private static int[] positionsC = new int[rowCapC * 3];
  private static int[] selectedPositionsA = new int[rowCapA * 3];
  private static int[] selectedPositionsB = new int[rowCapB * 3];
  private static int[] selectedPositionsC = new int[rowCapC << 2];
  private static int[] idsA = new int[rowCapA + rowCapB];
  private static int[] idsC = new int[rowCapC];
  private static int[] selectedIdsA = new int[rowCapA + rowCapB];
  private static int[] selectedIdsC = new int[rowCapC];
  private static int[] rotatingPoints = {-50, -50, 50, -50, 50, 50, -50, 50};
  private static int[] rotatedPoints = new int[rotatingPoints.length];
  private static short[][] textBuffers = new short[5][70];
  private static int[] itemHeights = new int[5];
  private static int itemCount = 0;
  private static int itemIndex = 0;
  private static int stepDialogY = 0;
  private static int dialogTopY = 0;
  private static int[] dialogBounds = new int[4];
  private static int[] nameLetters = new int[8];
  private static int nameLength = 0;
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
  protected static short labelBack = 0;
  protected static short labelOk = 1;
  protected static short labelSelect = 2;
  protected static short labelCancel = 3;
  private static int glyphWidth = 44;
  private static int glyphHeight = 15;
  private static Image blankImage;
  private static int mapWidth = 176;
  private static int mapRows = 4;
  private static int[] mapCells = new int[mapWidth * mapRows];
  private static int idleStartFrame = -100000;
  private static int shakeX = 0;
  private static int shakeY = 0;
  private static int prevShakeX = 0;
  private static int prevShakeY = 0;
  public static long playerCode = 0L;
  public static int playerScore = 0;
  public static int playerId = 0;
  private static int hashState = 0;
  private static int hashAddend = 0;
  private static int hashMultiplier = 0;

  static {
    ( blankImage = Image.createImage(glyphWidth << 2, glyphHeight << 2) ).getGraphics();
  }

  protected static void loadPanels() {
    ResourceLoader.loadFrames(ResourceLoader.idxMenu);
    mainPanel = ResourceLoader.getFrame(0);
    footerBar = ResourceLoader.getFrame(ResourceLoader.groupFiveIdx1);
    topBar = ResourceLoader.getFrame(ResourceLoader.groupFiveIdx2);
    reelPanel = ResourceLoader.getFrame(ResourceLoader.groupFiveIdx3);
  }

  private static void unloadMainPanel() {
    for(int i = 0; i < mainPanel.frameCount; i++)
      mainPanel.sheet.frames[i] = null;
    mainPanel = null;
    System.gc();
  }

  private static void buildTextRows() {
    itemIndex = 0;
    itemCount = 0;
    int slot;
    for(int i = 0; ( i < MapScreen.levelNewEnemies[MapScreen.levelIndex].length )
        && ( MapScreen.levelNewEnemies[MapScreen.levelIndex][i] != -1 ); i++) {
      slot = itemCount;
      itemHeights[slot] = MapScreen.fontNormal.height + 6;
      itemHeights[slot] += MapScreen.layoutText(ResourceLoader.textTable[110
          + MapScreen.levelNewEnemies[MapScreen.levelIndex][i]], 0, 0, textBuffers[slot]);
      itemHeights[slot] += MapScreen.enemySprites[MapScreen
          .levelNewEnemies[MapScreen.levelIndex][i]].height + 6;
      itemCount++;
    }
    for(int i = 0; ( i < MapScreen.levelNewUnits[MapScreen.levelIndex].length )
        && ( MapScreen.levelNewUnits[MapScreen.levelIndex][i] != -1 ); i++) {
      slot = itemCount;
      itemHeights[slot] = MapScreen.fontNormal.height + 6;
      itemHeights[slot] += MapScreen.layoutText(
          ResourceLoader.textTable[87 + MapScreen.levelNewUnits[MapScreen.levelIndex][i] - 105], 0, 0,
          textBuffers[slot]);
      itemHeights[slot] += UnitManager.unitSizes[MapScreen.levelNewUnits[MapScreen.levelIndex][i] - 101] + 6;
      itemCount++;
    }
    for(int i = 0; ( i < MapScreen.levelNewItems[MapScreen.levelIndex].length )
        && ( MapScreen.levelNewItems[MapScreen.levelIndex][i] != -1 ); i++) {
      slot = itemCount;
      itemHeights[slot] = MapScreen.fontNormal.height + 6;
      itemHeights[slot] +=
          MapScreen.layoutText(ResourceLoader.textTable[104 + MapScreen.levelNewItems[MapScreen.levelIndex][i] - 1],
              0, 0, textBuffers[slot]);
      itemHeights[slot] += MapScreen.itemSprite.height + 6;
      itemCount++;
    }
    scrollLimit = itemHeights[0];
    scrollOffset = 0;
  }

  private static void layoutRows(boolean buildHits) {
    int rowWidth = 0;
    int rowTop = MapScreen.fontNormal.height + ( MapScreen.fontNormal.height >> 1 );
    if(MapScreen.levelType == 0) selectedIdsA = MapScreen.levelUnits[MapScreen.levelIndex];
    else selectedIdsA = MapScreen.unitList;
    int cntA = 0;
    int cntB = 0;
    for(int i = 0; i < selectedIdsA.length; i++) {
      if(UnitManager.unitSizes[selectedIdsA[i] - 101] == UnitManager.TILE_SIZE) cntA++;
      else cntB++;
    }
    selectedPositionsA = new int[cntA * 3];
    selectedPositionsB = new int[cntB * 3];
    int x = 6;
    int idxA = 0;
    int rowStart = 0;
    // small units, centred row by row
    for(int i = 0; i < idsA.length; i++) {
      if(UnitManager.unitSizes[idsA[i] - 101] == UnitManager.TILE_SIZE) {
        positionsA[idxA * 3] = x;
        positionsA[idxA * 3 + 1] = rowTop;
        positionsA[idxA * 3 + 2] = idsA[i];
        if(x == 6 && idxA != 0) {
          for(int c = rowStart; c < idxA; c++) positionsA[c
              * 3] += ( ( rects[0][2] - ( rowWidth + 6 ) ) >> 1 );
          rowStart = idxA;
          rowWidth = 0;
        }
        x += 6 + UnitManager.TILE_SIZE;
        rowWidth += 6 + UnitManager.TILE_SIZE;
        if(x + 6 + UnitManager.TILE_SIZE >= Main.viewWidth - 6 && idxA
            < rowCapA - 1) {
          x = 6;
          rowTop += 6 + UnitManager.TILE_SIZE;
        }
        idxA++;
      }
    }
    for(int c = rowStart; c < idxA; c++)
      positionsA[c * 3] += ( ( rects[0][2] - ( rowWidth + 6 ) ) >> 1 );
    x = 6;
    rowTop += UnitManager.TILE_SIZE + 6;
    rowTop += MapScreen.fontNormal.height;
    rowTop += MapScreen.fontNormal.height >> 1;
    if(MapScreen.levelType == 0) selectedIdsC = MapScreen.levelItems[MapScreen.levelIndex];
    else selectedIdsC = MapScreen.itemList;
    selectedPositionsC = new int[selectedIdsC.length << 2];
    int idxC = 0;
    rowStart = 0;
    rowWidth = 0;
    // items
    for(int i = 0; i < idsC.length; i++) {
      positionsC[i * 3] = x;
      positionsC[i * 3 + 1] = rowTop;
      positionsC[i * 3 + 2] = idsC[i];
      if(x == 6 && idxC != 0) {
        for(int c = rowStart; c < idxC; c++) positionsC[c
            * 3] += ( ( rects[0][2] - ( rowWidth + 6 ) ) >> 1 );
        rowStart = idxC;
        rowWidth = 0;
      }
      x += 6 + MapScreen.itemBoxHeight;
      rowWidth += 6 + MapScreen.itemBoxHeight;
      if(x + 6 + MapScreen.itemBoxHeight >= Main.viewWidth - 6 && idxC
          < rowCapC - 1) {
        x = 6;
        rowTop += 6 + MapScreen.itemBoxHeight;
        if(MapScreen.levelType == 0) rowTop += MapScreen.itemBoxHeight + 6;
      }
      idxC++;
    }
    for(int c = rowStart; c < idxC; c++)
      positionsC[c * 3] += ( ( rects[0][2] - ( rowWidth + 6 ) ) >> 1 );
    if(MapScreen.levelType == 0) rowTop += MapScreen.itemBoxHeight + 6;
    x = 6;
    rowTop += MapScreen.itemBoxHeight + 6;
    rowTop += MapScreen.fontNormal.height;
    rowTop += MapScreen.fontNormal.height >> 1;
    int idxB = 0;
    rowStart = 0;
    rowWidth = 0;
    // large units
    for(int i = 0; i < idsA.length; i++) {
      if(UnitManager.unitSizes[idsA[i] - 101] == UnitManager.LARGE_TILE_SIZE) {
        positionsB[idxB * 3] = x;
        positionsB[idxB * 3 + 1] = rowTop;
        positionsB[idxB * 3 + 2] = idsA[i];
        if(x == 6 && idxB != 0) {
          for(int c = rowStart; c < idxB; c++) positionsB[c
              * 3] += ( ( rects[0][2] - ( rowWidth + 6 ) ) >> 1 );
          rowWidth = 0;
          rowStart = idxB;
        }
        x += 6 + UnitManager.LARGE_TILE_SIZE;
        if(x + 6 + UnitManager.LARGE_TILE_SIZE >= Main.viewWidth - 6 && idxB
            < rowCapB - 1) {
          x = 6;
          rowTop += 6 + UnitManager.LARGE_TILE_SIZE;
        }
        rowWidth += 6 + UnitManager.LARGE_TILE_SIZE;
        idxB++;
      }
    }
    for(int c = rowStart; c < idxB; c++)
      positionsB[c * 3] += ( ( rects[0][2] - ( rowWidth + 6 ) ) >> 1 );
    rowTop += UnitManager.LARGE_TILE_SIZE;
    scrollLimit = rowTop;
    scrollOffset = 0;
    int largeIdx = 0;
    int smallIdx = 0;
    int selA = 0;
    int selB = 0;
    int offset;
    for(int i = 0; i < idsA.length; i++) {
      for(int j = 0; j < selectedIdsA.length; j++) {
        if(selectedIdsA[j] == idsA[i]) {
          if(UnitManager.unitSizes[selectedIdsA[j] - 101] == UnitManager.LARGE_TILE_SIZE) {
            offset = selB * 3;
            selectedPositionsB[offset] = positionsB[largeIdx * 3];
            offset++;
            selectedPositionsB[offset] = positionsB[largeIdx * 3 + 1];
            offset++;
            selectedPositionsB[offset] = positionsB[largeIdx * 3 + 2];
            selB++;
          } else {
            offset = selA * 3;
            selectedPositionsA[offset] = positionsA[smallIdx * 3];
            offset++;
            selectedPositionsA[offset] = positionsA[smallIdx * 3 + 1];
            offset++;
            selectedPositionsA[offset] = positionsA[smallIdx * 3 + 2];
            selA++;
          }
        }
      }
      if(UnitManager.unitSizes[idsA[i] - 101] == UnitManager.LARGE_TILE_SIZE) largeIdx++;
      else smallIdx++;
    }

    int sel = 0;
    for(int i = 0; i < idsC.length; i++) {
      for(int c = 0; c < selectedIdsC.length; c++)
        if(selectedIdsC[c] == idsC[i]) {
          selectedPositionsC[sel << 2] = positionsC[i * 3];
          selectedPositionsC[( sel << 2 ) + 1] = positionsC[i * 3 + 1];
          selectedPositionsC[( sel << 2 ) + 2] = positionsC[i * 3 + 2];
          selectedPositionsC[( sel << 2 ) + 3] =
              MapScreen.itemStock[positionsC[i * 3 + 2]];
          sel++;
        }
    }

    if(buildHits) {
      int[] rect = rects[0];
      int j = 0;
      for(int i = 0; i < positionsA.length; i += 3) {
        hitBoxes[j][0] = rect[0] + positionsA[i];
        hitBoxes[j][1] = rect[1] + positionsA[i + 1];
        j++;
      }
      for(int i = 0; i < positionsB.length; i += 3) {
        hitBoxes[j][0] = rect[0] + positionsB[i];
        hitBoxes[j][1] = rect[1] + positionsB[i + 1];
        j++;
      }
      for(int i = 0; i < positionsC.length; i += 3) {
        hitBoxes[j][0] = rect[0] + positionsC[i];
        hitBoxes[j][1] = rect[1] + positionsC[i + 1];
        j++;
      }
    }
  }

  private static void layoutInfo(boolean buildHits) {
    scrollRect = rects[0];
    int rowH = MapScreen.enemySprites[0].height + 2;
    int h = 2;
    for(int i = 0; i < MapScreen.killCounts.length; i++) if(MapScreen.killCounts[i] > 0) h +=
        rowH;
    if(MapScreen.levelType == 1) h += rowH;
    int y;
    dialogTopY = y = rects[0][1];
    y += MapScreen.fontNormal.height + 2;
    dialogBounds[2] = 48 + ( MapScreen.enemySprites[0].width << 1 );
    if(MapScreen.levelType == 1) dialogBounds[2] += MapScreen.fontNormal.width << 2;
    dialogBounds[3] = h;
    dialogBounds[0] = ( Main.viewWidth >> 1 ) - ( dialogBounds[2] >> 1 );
    dialogBounds[1] = y;
    if(MapScreen.levelType == 0) {
      int stepY;
      stepDialogY = stepY = y + ( h + 3 );
      if(MapScreen.clearedCount == 0) MapScreen.clearedCount = 1;
      int pct = MapScreen.efficiencyTotal / MapScreen.clearedCount;
      int stepIdx = 118 + pct / 21;
      stepY += 6;
      itemHeights[0] = MapScreen.layoutText(ResourceLoader.textTable[stepIdx], 0, 0,
          textBuffers[0]);
      y = stepY + itemHeights[0];
    }
    scrollLimit = y;
    scrollOffset = 0;

    if(buildHits) {
      hitBoxes[0][0] = dialogBounds[0];
      hitBoxes[0][1] = dialogBounds[1];
    }
  }

  public static void layoutRects() {
    rects[0] = new int[] {
        9, titleBarHeight + 6, Main.viewWidth - 18,
        Main.viewHeight - 18 - titleBarHeight - footerHeight };
    int listHeight = 7 * MapScreen.fontNormal.height;
    rects[listRectIndex] = new int[] {
        6, Main.viewHeight - footerHeight - 6 - listHeight,
        Main.viewWidth - 12, listHeight };
    maxMenuWidth = Main.viewWidth - 20 - ( selectorArrows.width << 1 );
    int dialogHeight = ( 13 * MapScreen.fontNormal.height ) >> 2 << 2;
    int dialogWidth = ( Main.viewWidth - 24 ) >> 2 << 2;
    rects[dialogRectIndex] = new int[] {
        ( Main.viewWidth >> 1 ) - ( dialogWidth >> 1 ),
        ( Main.viewHeight >> 1 ) - ( dialogHeight >> 1 ),
        dialogWidth, dialogHeight };
    int smallHeight = ( Main.viewHeight >> 1 ) >> 2 << 2;
    rects[smallDialogRectIndex] = new int[] {
        ( Main.viewWidth >> 1 ) - ( dialogWidth >> 1 ),
        ( Main.viewHeight >> 1 ) - ( smallHeight >> 1 ),
        dialogWidth, smallHeight };

    if(screenId == 0) layoutRows(true);
    if(screenId == 15) buildTextRows();
    if(screenId == 8) layoutInfo(true);
    if(screenId == 11) {
      hitBoxes[0][0] = rects[listRectIndex][0] - 2;
      hitBoxes[0][1] = rects[listRectIndex][1] - 2;
      hitBoxes[0][4] = rects[listRectIndex][2] + 4;
      hitBoxes[0][5] = rects[listRectIndex][3] + 4;
    }
    if(screenId == 5) setScrollToLastItem();
    for(int i = 0; i < tripleRowY.length; i++) tripleRowY[i] = rects[0][1]
        + MapScreen.scaleByPercent(rects[0][3], ( ( i + 1 ) * 25 ));
    for(int i = 0; i < pairRowY.length; i++) pairRowY[i] = rects[0][1]
        + MapScreen.scaleByPercent(rects[0][3], ( ( i + 1 ) * 33 ));
    for(int i = 0; i < quadRowY.length; i++) quadRowY[i] = rects[0][1]
        + MapScreen.scaleByPercent(rects[0][3], ( ( i + 1 ) * 20 ));
    singleRowY[0] = rects[0][1] + MapScreen.scaleByPercent(rects[0][3], 50);
    settingsColumnWidth = ( rects[0][2] >> 1 ) - 12;
  }

  protected static void initGame() {
    int i;
    UnitManager.loadUnitTables();
    i = -1;
    idsA[++i] = 105;
    idsA[++i] = 108;
    idsA[++i] = 106;
    idsA[++i] = 110;
    idsA[++i] = 114;
    idsA[++i] = 112;
    idsA[++i] = 107;
    idsA[++i] = 109;
    idsA[++i] = 111;
    idsA[++i] = 113;
    idsA[++i] = 115;
    idsA[++i] = 116;
    idsC[0] = 1;
    idsC[1] = 6;
    idsC[2] = 5;
    idsC[3] = 2;
    idsC[4] = 3;
    idsC[5] = 4;
    int[] spriteX = new int[] {
        0, Main.viewWidth, Main.viewWidth, 0 };
    int[] spriteY = new int[] {
        0, 0, Main.viewHeight, Main.viewHeight };
    loadPanels();
    titleBarHeight = MapScreen.fontAlt.height + 14;
    footerHeight = softKeyLabel.height + 4;
    lineHeight = MapScreen.fontNormal.height + 4;
    if(PersistentStore.getString("olhsid").equals(" ")) {
      PersistentStore.putString("olhsfk", playerId + "");
      PersistentStore.saveAll();
    }
    initMapCells();
    for(i = 0; i < pulseShades.length; i++) {
      pulseShades[i] = (short) ( ( MapScreen.sinTable[i] + 255 ) >> 1 );
    }
    Vector optionList = new Vector();
    optionList.addElement(new Integer(0));
    optionList.addElement(new Integer(1));
    if(languageOptionEnabled) optionList.addElement(new Integer(2));
    optionList.addElement(new Integer(3));
    menuOptionIds = new int[optionList.size()];
    for(int j = 0; j < menuOptionIds.length; j++) {
      menuOptionIds[j] = ( (Integer) optionList.elementAt(j) ).intValue();
    }
    switch(menuOptionIds.length) {
      case 4 :
        menuRowsY = quadRowY;
        break;

      case 3 :
        menuRowsY = tripleRowY;
        break;

      case 2 :
        menuRowsY = pairRowY;
        break;

      case 1 :
        menuRowsY = singleRowY;
        break;
    }
    optionList.removeAllElements();
    optionList.addElement(new Integer(0));
    optionList.addElement(new Integer(1));
    secondaryOptionIds = new int[optionList.size()];
    for(int k = 0; k < secondaryOptionIds.length; k++) {
      secondaryOptionIds[k] = ( (Integer) optionList.elementAt(k) ).intValue();
    }
    switch(secondaryOptionIds.length) {
      case 4 :
        secondaryRowsY = quadRowY;
        break;

      case 3 :
        secondaryRowsY = tripleRowY;
        break;

      case 2 :
        secondaryRowsY = pairRowY;
        break;

      case 1 :
        secondaryRowsY = singleRowY;
        break;
    }
    optionList.removeAllElements();
    clearHitBoxes();
    layoutRects();
  }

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

  private static void addHitBox(int x, int y, int w, int h, int id) {
    hitBoxes[hitBoxCount][6] = id;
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

  private static void clearHitBoxes() {
    hitBoxCount = 0;
    for(int i = 0; i < hitBoxes.length; i++) hitBoxes[i][6] = -1;
  }

  protected static void render(Graphics g) {
    g.setClip(0, 0, Main.viewWidth, Main.viewHeight);
    if(screenId != 9) {
      if(screenId < 75) {
        if(screenId == 54 || screenId == 9 || screenId == 12);
        else {
          mainPanel.setPosition(( Main.viewWidth >> 1 ) - ( mainPanel.width >> 1 ),
              titleBarHeight + ( ( Main.viewHeight - titleBarHeight - footerHeight )
                  >> 1 ) - ( mainPanel.height >> 1 ));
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
          MapScreen.drawTextPanel(ResourceLoader.textTable[12], g, rects[0], 0, 0,
              0, 0, false);
          drawSoftKeys(g, labelSelect, posRight);
          break;

        case 4 :
          drawTitle(g, ResourceLoader.textTable[3]);
          MapScreen.drawTextPanel(ResourceLoader.textTable[4], g, rects[0], 0, 0, 0,
              0, false);
          drawSoftKeys(g, labelSelect, posRight);
          break;

        case 5 :
          drawHighScores(g);
          break;

        case 8 :
          drawLevelDetails(g);
          break;

        case 10 :
          MapScreen.drawTextPanel(demoText, g, rects[0], 0, 0, 0, 0, false);
          if(buyUrl != null) drawSoftKeys(g, 0, 0);
          drawSoftKeys(g, labelSelect, posRight);
          break;

        case 11 :
          drawBonusOverlay(g, false);
          break;

        case 12 :
        case 75 :
        case 79 :
          drawRadialProgress(g);
          break;

        case 13 :
          drawLevelChooser(g);
          break;

        case 15 :
          drawLevelSummary(g);
          break;

        case 17 :
          drawTitle(g, ResourceLoader.textTable[7]);
          drawTopBar(g, Main.viewHeight >> 1, true);
          MapScreen.drawCenteredScrollingString(g,
              ( Main.viewHeight >> 1 ) - 6 - MapScreen.fontNormal.height,
              ResourceLoader.textTable[116], 0, rects[0][2]);
          MapScreen.drawCenteredScrollingString(g, ( Main.viewHeight >> 1 ) + titleBarHeight + 6,
              nameLetters, 0, rects[0][2]);
          drawSoftKeys(g, 0, 0);
          break;

        case 19 :
          drawBonusOverlay(g, true);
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
          drawSoftKeys(g, 0, 0);
          break;

        case 76 :
          {
            int x = Main.viewWidth;
            int y = Main.viewHeight;
            g.setColor(0);
            g.fillRect(0, 0, ( (Displayable) Main.canvas ).getWidth(),
                ( (Displayable) Main.canvas ).getHeight());
            int fade = MapScreen.scaleByPercent(255, MapScreen.percentOf(fadeFrames,
                ( MapScreen.tickCounter - fadeStartFrame ) % fadeFrames));
            g.setColor(255 - fade, 255 - fade, 255 - fade);
            drawRoundedFrame(g, ( x >> 1 ) - ( splashSize[0] >> 1 ),
                ( y >> 1 ) - ( splashSize[1] >> 1 ), splashSize[0],
                splashSize[1]);
            g.setColor(0);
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
            drawSoftKeys(g, 0, 0);
            break;
          }

        case 80 :
          g.setColor(0);
          g.fillRect(0, 0, Main.viewWidth, Main.viewHeight);
          MapScreen.drawCenteredScrollingString(g, ( Main.viewHeight >> 1 ) - ( MapScreen.fontNormal.height >> 1 ),
              ResourceLoader.textTable[23], 0,
              Main.viewWidth - ( selectorArrows.width << 2 ));
          drawSoftKeys(g, 0, 0);
          drawSoftKeys(g, labelOk, posRight);
          break;
      }
    }

    if(transitioning) {
      int easedProgress = MapScreen.tickCounter - transitionStartFrame;
      if(screenId != 77 && !( previousScreen == 77 && pendingAction == 50 )) {
        g.setColor(0x212900);
        int radius = ( ( Main.viewWidth + Main.viewHeight ) >> 1 );
        if(MapScreen.tickCounter - transitionStartFrame < 10) {
          int ease = MapScreen.percentOf(10,
              ( MapScreen.tickCounter - transitionStartFrame ));
          g.fillArc(( Main.viewWidth >> 1 ) - radius, ( Main.viewHeight >> 1 )
              - radius, radius * 2, radius * 2, 360 - MapScreen.scaleByPercent(360, ease),
              MapScreen.scaleByPercent(360, ease));
        } else {
          int liftProgress = 20 - easedProgress;
          if(liftProgress == 0) liftProgress = 1;
          int ease = MapScreen.percentOf(10, liftProgress);
          g.fillArc(( Main.viewWidth >> 1 ) - radius, ( Main.viewHeight >> 1 )
              - radius, radius * 2, radius * 2, 0, MapScreen.scaleByPercent(360, ease));
        }
      } else if(easedProgress <= 10 && screenId == 77) {
        drawTopBar(g, -titleBarHeight + MapScreen.scaleByPercent(titleBarHeight,
            MapScreen.percentOf(10, easedProgress)), true);
        drawFooterBar(g, footerHeight - MapScreen.scaleByPercent(footerHeight,
            MapScreen.percentOf(10, easedProgress)));
      }
    }
    if(screenId == 12) drawRadialProgress(g);
  }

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

  private static void drawTitle(Graphics g, int[] label) {
    MapScreen.drawCenteredScrollingString(g, ( titleBarHeight >> 1 ) - ( MapScreen.fontAlt.height >> 1 ), label, 1,
        Main.viewWidth - 10);
  }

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
    int copies = ( Main.viewWidth / menuTotalWidth + 2 ) * 3;
    if(menuScrollCurrent > menuTotalWidth) {
      menuScrollCurrent %= menuTotalWidth;
      menuScrollTarget %= menuTotalWidth;
    } else if(menuScrollCurrent < -menuTotalWidth) {
      menuScrollCurrent %= menuTotalWidth;
      menuScrollTarget %= menuTotalWidth;
    }
    // the menu strip is repeated so it wraps around while scrolling
    for(int c = 0; c < copies; c++) {
      int copyOffset = ( c - copies / 3 ) * menuTotalWidth;
      for(int i = 0; i < menuItemFrames.length; i++) {
        int drawX;
        if(( drawX = offsetX - ( menuWidths[0] >> 1 ) + copyOffset ) > -menuWidths[i]
            && drawX <= Main.viewWidth) {
          if(screenId != 17) MapScreen.drawScrollingString(g, drawX, drawY,
              menuItemFrames[i], 1, maxMenuWidth);
          else if(i < 26) MapScreen.drawString(g, drawX, drawY,
              menuItemFrames[i], 1);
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
        copyOffset += menuWidths[i] + 30;
      }
    }
  }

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

  protected static void showPauseMenu() {
    menuItems.removeAllElements();
    menuItems.addElement(new Integer(10));
    menuItems.addElement(new Integer(9));
    menuItems.addElement(new Integer(2));
    menuItems.addElement(new Integer(3));
    buildMenuItems(false, true);
    screenId = 54;
  }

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

  private static void addNameLetter(int letterIdx) {
    if(letterIdx < 0 && nameLength > 0) nameLetters[--nameLength] = -1;
    else if(nameLength < nameLetters.length) nameLetters[nameLength++] = letterIdx;
    ResourceLoader.applyGlyphWidths(nameLetters, 0);
  }

  private static void buildMenuItems(boolean drawLetters, boolean reset) {
    int i = 0;
    int[] menuFrames = getMenuIds();
    menuTotalWidth = 0;
    menuWidths = new int[menuFrames.length];
    menuItemFrames = new int[menuFrames.length][];
    for(i = 0; i < menuFrames.length; i++) {
      if(drawLetters) menuItemFrames[i] = new int[] {
          menuFrames[i] };
      else switch(menuFrames[i]) {
        case 9 :
          menuItemFrames[i] = ResourceLoader.textTable[10];
          break;

        case 10 :
          menuItemFrames[i] = ResourceLoader.textTable[11];
          break;

        case 8 :
          menuItemFrames[i] = ResourceLoader.encodeText("!TEST!", true);
          break;

        case 7 :
          menuItemFrames[i] = ResourceLoader.textTable[28];
          break;

        case 6 :
          menuItemFrames[i] = ResourceLoader.textTable[2];
          break;

        case 5 :
          menuItemFrames[i] = ResourceLoader.textTable[7];
          break;

        case 4 :
          menuItemFrames[i] = ResourceLoader.textTable[3];
          break;

        case 3 :
          menuItemFrames[i] = ResourceLoader.textTable[8];
          break;

        case 2 :
          menuItemFrames[i] = ResourceLoader.textTable[21];
          break;

        case 1 :
          menuItemFrames[i] = ResourceLoader.textTable[1];
          break;

        case 0 :
          menuItemFrames[i] = ResourceLoader.textTable[0];
          break;

        case 11 :
          menuItemFrames[i] = ResourceLoader.textTable[9];
          break;
      }
      ResourceLoader.applyGlyphWidths(menuItemFrames[i], 1);
      menuWidths[i] = Math.min(maxMenuWidth,
          MapScreen.textWidth(menuItemFrames[i], 1));
      menuWidths[i] = ( menuWidths[i] >> 1 ) << 1;
      menuTotalWidth += menuWidths[i] + 30;
    }
    menuScrollTarget = 0;
    if(reset) menuSelection = 0;
    else {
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

  private static void drawHighScores(Graphics g) {
    drawTitle(g, ResourceLoader.textTable[7]);
    int offsetY = scrollOffset;
    scrollRect = rects[0];

    g.setClip(rects[0][0], rects[0][1], rects[0][2], rects[0][3]);
    int textW = ( rects[0][2] >> 1 ) - 5;
    for(int i = 0; i < HighScoreTable.nameCodes.length; i++) {
      ResourceLoader.applyGlyphWidths(HighScoreTable.nameCodes[i], 0);
      MapScreen.drawScrollingString(g, rects[0][0],
          rects[0][1] + ( ( i << 1 ) * MapScreen.fontNormal.height ) - offsetY,
          HighScoreTable.nameCodes[i], 0, textW);
      int[] sysItem = ResourceLoader.encodeText(HighScoreTable.scores[i], true);
      MapScreen.drawScrollingString(g,
          rects[0][0] + rects[0][2]
              - Math.min(MapScreen.textWidth(sysItem, 0), textW),
          rects[0][1] + ( ( i << 1 ) * MapScreen.fontNormal.height ) - offsetY, sysItem, 0,
          textW);
    }
    g.setClip(0, 0, Main.viewWidth, Main.viewHeight);

    drawScrollArrows(g, scrollRect[0] + ( scrollRect[2] >> 1 ) - 2,
        scrollRect[1] + scrollRect[3] + 3);

    drawSoftKeys(g, labelSelect, posRight);
  }

  private static void drawLevelDetails(Graphics g) {
    scrollRect = rects[0];

    ResourceLoader.applyGlyphWidths(ResourceLoader.textTable[29], 1);
    drawTitle(g, ResourceLoader.textTable[29]);

    g.setClip(rects[0][0], rects[0][1], rects[0][2], rects[0][3]);
    scrollingActive = true;
    drawHitBoxes(g);
    scrollingActive = false;

    if(MapScreen.levelType == 0) {
      MapScreen.drawCenteredScrollingString(g, dialogTopY - scrollOffset, ResourceLoader.textTable[79], 0,
          rects[0][2]);
    } else {
      MapScreen.drawCenteredScrollingString(g, dialogTopY - scrollOffset, ResourceLoader.textTable[80], 0,
          rects[0][2]);
    }
    int rowH = MapScreen.enemySprites[0].height + 2;
    int statsBottom = dialogBounds[1] + 2;
    int total = 0;
    for(int i = 0; i < MapScreen.killCounts.length; i++) {
      if(MapScreen.killCounts[i] > 0) {
        int[] ts = MapScreen.numberText(MapScreen.killCounts[i] + "");
        int[] points = MapScreen.numberText(MapScreen.killScores[i] + "");
        MapScreen.enemySprites[i].setPosition(
            dialogBounds[0] + 2, statsBottom - scrollOffset);
        MapScreen.enemySprites[i].draw(g);
        total += MapScreen.killScores[i];

        if(MapScreen.levelType == 0) MapScreen.drawString(g,
            dialogBounds[0] + dialogBounds[2] - 2 - MapScreen.textWidth(ts, 0),
            statsBottom - scrollOffset, ts, 0);
        if(MapScreen.levelType == 1) MapScreen.drawString(g,
            dialogBounds[0] + dialogBounds[2] - 2 - MapScreen.textWidth(points, 0),
            statsBottom - scrollOffset, points, 0);
        statsBottom += rowH;
      }
    }

    if(MapScreen.levelType == 1) {
      int[] totalGlyphs = MapScreen.numberText(total + "");
      MapScreen.drawString(g,
          dialogBounds[0] + dialogBounds[2] - 2 - MapScreen.textWidth(totalGlyphs, 0),
          statsBottom - scrollOffset, totalGlyphs, 0);
      MapScreen.drawString(g, dialogBounds[0] + 2,
          statsBottom - scrollOffset, ResourceLoader.textTable[72], 0);
    }
    if(MapScreen.levelType == 0) {
      if(MapScreen.clearedCount == 0) MapScreen.clearedCount = 1;
      int pct = MapScreen.efficiencyTotal / MapScreen.clearedCount;
      int[] ts = ResourceLoader.encodeText(pct + "%", true);
      int[] label = ResourceLoader.joinText(ResourceLoader.textTable[81], ts, 1, 0);

      MapScreen.drawCenteredScrollingString(g, stepDialogY - scrollOffset, label, 0, rects[0][2]);

      MapScreen.drawProgressBar(g, rects[0][0] + 1,
          stepDialogY + MapScreen.fontNormal.height + 3 - scrollOffset, rects[0][2] - 2, 15,
          pct, 100L, 0, 0xFFFFFF);

      int barY = stepDialogY + MapScreen.fontNormal.height + 6 + 15;
      barY -= rects[0][1];
      g.setClip(rects[0][0], rects[0][1], rects[0][2], rects[0][3]);

      MapScreen.drawTextBox(ResourceLoader.textTable[118 + pct / 21], g, rects[0], 0, 0,
          barY, false, textBuffers[0], false, true, false);
    }
    g.setClip(0, 0, Main.viewWidth, Main.viewHeight);

    drawScrollArrows(g, scrollRect[0] + ( scrollRect[2] >> 1 ) - 2,
        scrollRect[1] + scrollRect[3] + 3);

    drawSoftKeys(g, 0, 0);
  }

  private static void drawRoundedFrame(Graphics g, int x, int y, int w, int h) {
    if(w > 1 && h > 1) {
      w--;
      h--;
      g.fillRect(x + 2, y + 1, w - 3, h - 1);
      g.fillRect(x + 1, y + 2, w - 1, h - 3);
      w++;
      h++;

      Graphics g2 = g;
      int w2 = w;
      int h2 = h;
      int x2 = x;
      int y2 = y;

      if(w2 > 1 && h2 > 1) {
        w2--;
        h2--;
        g2.drawLine(x2 + 2, y2, x2 + 2 + w2 - 4, y2);
        g2.drawLine(x2 + 2, y2 + h2, x2 + 2 + w2 - 4, y2 + h2);
        g2.drawLine(x2, y2 + 2, x2, y2 + 2 + h2 - 4);
        g2.drawLine(x2 + w2, y2 + 2, x2 + w2, y2 + 2 + h2 - 4);
        g2.drawLine(x2 + 1, y2 + 1, x2 + 1, y2 + 1);
        g2.drawLine(x2 + 1 + w2 - 2, y2 + 1, x2 + 1 + w2 - 2, y2 + 1);
        g2.drawLine(x2 + 1, y2 + 1 + h2 - 2, x2 + 1, y2 + 1 + h2 - 2);
        g2.drawLine(x2 + 1 + w2 - 2, y2 + 1 + h2 - 2,
            x2 + 1 + w2 - 2, y2 + 1 + h2 - 2);
      }
    }
  }

  private static void drawRadialProgress(Graphics g) {
    int i;
    g.setColor(0);
    g.fillRect(0, 0, Main.viewWidth, Main.viewHeight);
    int x = Main.viewWidth >> 1;
    int y = Main.viewHeight >> 1;
    int radius = Math.min(x, y) - 12;
    int innerRadius = radius - 5;
    int degrees = MapScreen.scaleByPercent(360, MapScreen.percentOf(Main.loadTotal, Main.loadProgress));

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

  private static void drawLevelChooser(Graphics g) {
    drawTitle(g, ResourceLoader.textTable[0]);
    int[] rowsY = pairRowY;
    int cursorRow = MapScreen.tickCounter << 4;
    for(int i = 0; i < rowsY.length; i++) {
      switch(i) {
        case 0 :
          MapScreen.drawCenteredScrollingString(g, rowsY[i] - ( MapScreen.fontNormal.height >> 1 ),
              ResourceLoader.textTable[149], 0, rects[0][2]);
          break;

        case 1 :
          MapScreen.drawCenteredScrollingString(g, rowsY[i] - ( MapScreen.fontNormal.height >> 1 ),
              ResourceLoader.textTable[150], 0, rects[0][2]);
          break;
      }
      if(i == subOption) {
        g.setColor(pulseShades[cursorRow % pulseShades.length],
            pulseShades[cursorRow % pulseShades.length],
            pulseShades[cursorRow % pulseShades.length]);
        g.drawLine(rects[0][0], rowsY[i] + ( MapScreen.fontNormal.height >> 1 ),
            rects[0][0] + rects[0][2],
            rowsY[i] + ( MapScreen.fontNormal.height >> 1 ));
      }
    }
    if(dialogOpen);
    else {
      drawSoftKeys(g, 0, 0);
      drawSoftKeys(g, labelSelect, posRight);
    }
  }

  private static void drawDifficultyMenu(Graphics g) {
    ResourceLoader.applyGlyphWidths(ResourceLoader.textTable[31], 1);
    drawTitle(g, ResourceLoader.textTable[31]);

    int y = 0;
    int[] rowsY = secondaryRowsY;
    int[] label = new int[1];
    int cursorRow = MapScreen.tickCounter << 4;
    for(int i = 0; i < secondaryOptionIds.length; i++) {
      switch(secondaryOptionIds[i]) {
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
      MapScreen.drawCenteredScrollingString(g, y, label, 0, rects[0][2]);
      if(i == difficulty) {
        g.setColor(pulseShades[cursorRow % pulseShades.length],
            pulseShades[cursorRow % pulseShades.length],
            pulseShades[cursorRow % pulseShades.length]);
        g.drawLine(rects[0][0], rowsY[i] + ( MapScreen.fontNormal.height >> 1 ),
            rects[0][0] + rects[0][2],
            rowsY[i] + ( MapScreen.fontNormal.height >> 1 ));
      }
    }

    drawSoftKeys(g, 0, 0);
    drawSoftKeys(g, labelSelect, posRight);
  }

  private static void drawSettingsMenu(Graphics g) {
    drawTitle(g, ResourceLoader.textTable[21]);
    int cursorRow = MapScreen.tickCounter << 4;
    int[] rowsY = menuRowsY;

    for(int i = 0; i < menuOptionIds.length; i++) {
      int[] tempLabel2 = new int[1];
      int[] tempLabel3 = new int[1];
      switch(menuOptionIds[i]) {
        case 0 :
          tempLabel2 = ResourceLoader.textTable[22];
          if(PersistentStore.getInt("sound") == 1) tempLabel3 =
              ResourceLoader.textTable[24];
          else tempLabel3 = ResourceLoader.textTable[25];
          break;

        case 1 :
          tempLabel2 = ResourceLoader.textTable[26];
          if(PersistentStore.getInt("vibra") == 1) tempLabel3 =
              ResourceLoader.textTable[24];
          else tempLabel3 = ResourceLoader.textTable[25];

          break;

        case 2 :
          tempLabel2 = ResourceLoader.textTable[27];
          tempLabel3 = languageLabels[languageIndex];
          break;

        case 3 :
          tempLabel2 = ResourceLoader.textTable[30];
          if(PersistentStore.getInt("com") == 1) tempLabel3 =
              ResourceLoader.textTable[24];
          else tempLabel3 = ResourceLoader.textTable[25];
          break;
      }
      int sw = MapScreen.textWidth(tempLabel3, 0);
      int sx = rects[0][0] + rects[0][2] - Math.min(sw, settingsColumnWidth) - 5
          - selectorArrows.width;
      MapScreen.drawScrollingString(g, rects[0][0],
          rowsY[i] - ( MapScreen.fontNormal.height >> 1 ), tempLabel2, 0, settingsColumnWidth);
      MapScreen.drawScrollingString(g, sx,
          rowsY[i] - ( MapScreen.fontNormal.height >> 1 ), tempLabel3, 0, settingsColumnWidth);
      if(i == menuCursor) {
        g.setColor(pulseShades[cursorRow % pulseShades.length],
            pulseShades[cursorRow % pulseShades.length],
            pulseShades[cursorRow % pulseShades.length]);
        g.drawLine(rects[0][0], rowsY[i] + ( MapScreen.fontNormal.height >> 1 ),
            rects[0][0] + rects[0][2],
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

    drawSoftKeys(g, labelSelect, posRight);
  }

  private static void drawLevelSummary(Graphics g) {
    scrollingActive = true;
    drawTitle(g, ResourceLoader.joinText(ResourceLoader.textTable[83],
        ResourceLoader.encodeText(( itemIndex + 1 ) + "/" + itemCount, false), 1, 1));
    int top = rects[0][1];
    int layoutTop = 0;
    int index = 0;
    // a page shorter than the view is centred vertically
    if(itemHeights[itemIndex] < rects[0][3]) {
      int middle = top + ( rects[0][3] >> 1 );
      int layoutMiddle = 0 + ( rects[0][3] >> 1 );
      top = middle - ( itemHeights[itemIndex] >> 1 );
      layoutTop = layoutMiddle - ( itemHeights[itemIndex] >> 1 );
    }
    int rowW = 5 * ( MapScreen.enemySprites[0].width + 3 ) - 3;
    for(int i = 0; i < MapScreen.levelNewEnemies[MapScreen.levelIndex].length
        && MapScreen.levelNewEnemies[MapScreen.levelIndex][i] != -1; i++) {
      if(index == itemIndex) {
        int id = MapScreen.levelNewEnemies[MapScreen.levelIndex][i];
        g.setClip(rects[0][0], rects[0][1], rects[0][2], rects[0][3]);
        MapScreen.drawCenteredScrollingString(g, top - scrollOffset, ResourceLoader.textTable[55 + id], 0,
            rects[0][2]);
        int spriteY = top + ( MapScreen.fontNormal.height + 6 );
        int spriteLayoutY = layoutTop + ( MapScreen.fontNormal.height + 6 );
        for(int k = 0; k < 5; k++) {
          MapScreen.enemySprites[id].setPosition(( Main.viewWidth >> 1 ) - ( rowW >> 1 )
              + k * ( MapScreen.enemySprites[0].width + 3 ), spriteY - scrollOffset);
          Sprite enemy = MapScreen.enemySprites[id];
          enemy.frame = ( ( MapScreen.tickCounter >> 2 ) + MapScreen.enemySprites[id].posX )
              % MapScreen.enemySprites[id].frameCount;
          MapScreen.enemySprites[id].draw(g);
        }
        top = spriteY + ( MapScreen.enemySprites[id].height + 6 );
        layoutTop = spriteLayoutY + ( MapScreen.enemySprites[id].height + 6 );
        MapScreen.drawTextBox(ResourceLoader.textTable[110 + id], g, rects[0], 0, 0,
            layoutTop, false, textBuffers[index], false, false, true);
      }
      index++;
    }
    for(int i = 0; i < MapScreen.levelNewUnits[MapScreen.levelIndex].length
        && MapScreen.levelNewUnits[MapScreen.levelIndex][i] != -1; i++) {
      if(index == itemIndex) {
        int id = MapScreen.levelNewUnits[MapScreen.levelIndex][i];
        g.setClip(rects[0][0], rects[0][1], rects[0][2], rects[0][3]);
        MapScreen.drawCenteredScrollingString(g, top - scrollOffset, ResourceLoader.textTable[37 + id - 105],
            0, rects[0][2]);
        int spriteY = top + ( MapScreen.fontNormal.height + 6 );
        int spriteLayoutY = layoutTop + ( MapScreen.fontNormal.height + 6 );
        UnitManager.drawUnit(g, -1,
            ( Main.viewWidth >> 1 ) - ( UnitManager.unitSizes[id - 101] >> 1 ),
            spriteY - scrollOffset, id);
        top = spriteY + ( UnitManager.unitSizes[id - 101] + 6 );
        layoutTop = spriteLayoutY + ( UnitManager.unitSizes[id - 101] + 6 );
        MapScreen.drawTextBox(ResourceLoader.textTable[87 + id - 105], g, rects[0], 0, 0,
            layoutTop, false, textBuffers[index], false, false, true);
      }
      index++;
    }
    for(int i = 0; i < MapScreen.levelNewItems[MapScreen.levelIndex].length
        && MapScreen.levelNewItems[MapScreen.levelIndex][i] != -1; i++) {
      if(index == itemIndex) {
        int id = MapScreen.levelNewItems[MapScreen.levelIndex][i];
        g.setClip(rects[0][0], rects[0][1], rects[0][2], rects[0][3]);
        MapScreen.drawCenteredScrollingString(g, top - scrollOffset, ResourceLoader.textTable[49 + id - 1],
            0, rects[0][2]);
        int spriteY = top + ( MapScreen.fontNormal.height + 6 );
        int spriteLayoutY = layoutTop + ( MapScreen.fontNormal.height + 6 );
        MapScreen.drawItemIcon(g, ( Main.viewWidth >> 1 ) - ( MapScreen.itemSprite.width >> 1 ),
            spriteY - scrollOffset, id, 255);
        top = spriteY + ( MapScreen.itemSprite.height + 6 );
        layoutTop = spriteLayoutY + ( MapScreen.itemSprite.height + 6 );
        MapScreen.drawTextBox(ResourceLoader.textTable[104 + id - 1], g, rects[0], 0, 0,
            layoutTop, false, textBuffers[index], false, false, true);
      }
      index++;
    }
    g.setClip(0, 0, Main.viewWidth, Main.viewHeight);
    if(itemCount > 1) {
      selectorArrows.frame = 0;
      selectorArrows.setPosition(rects[0][0] - bounceTable[MapScreen.tickCounter % bounceTable.length]
          - selectorArrows.width, rects[0][1] + ( rects[0][3] >> 1 ) - ( selectorArrows.height >> 1 ));
      selectorArrows.draw(g);
      selectorArrows.frame = 1;
      selectorArrows.setPosition(rects[0][0] + rects[0][2]
          + bounceTable[MapScreen.tickCounter % bounceTable.length],
          rects[0][1] + ( rects[0][3] >> 1 ) - ( selectorArrows.height >> 1 ));
      selectorArrows.draw(g);
    }
    drawScrollArrows(g, scrollRect[0] + ( scrollRect[2] >> 1 ) - 2,
        scrollRect[1] + scrollRect[3] + 3);
    drawSoftKeys(g, 0, 0);
    if(MapScreen.levelIndex == 0) drawSoftKeys(g, labelSelect, posRight);
  }

  private static void drawLevelStart(Graphics g, boolean freeMode) {
    scrollRect = rects[0];
    scrollingActive = true;
    int[] title;
    if(!freeMode) {
      title = ResourceLoader.joinText(ResourceLoader.textTable[82],
          MapScreen.numberText(( MapScreen.levelIndex + 1 ) + ""), 1, 1);
    } else {
      title = ResourceLoader.textTable[1];
    }
    drawTitle(g, title);
    g.setClip(rects[0][0], rects[0][1], rects[0][2], rects[0][3]);
    MapScreen.drawCenteredScrollingString(g, rects[0][1] - scrollOffset, ResourceLoader.textTable[139], 0,
        rects[0][2]);
    drawHitBoxes(g);
    int[] rect = rects[0];
    // icons are only drawn once their box has finished growing
    for(int i = 0; i < selectedPositionsA.length; i += 3) {
      if(hitBoxes[i / 3][2] == UnitManager.TILE_SIZE) {
        UnitManager.drawUnit(g, -1, rect[0] + selectedPositionsA[i],
            rect[1] + selectedPositionsA[i + 1] - scrollOffset, selectedPositionsA[i + 2]);
      }
    }
    int itemsY = positionsA[positionsA.length - 2] + UnitManager.TILE_SIZE;
    itemsY += 6;
    MapScreen.drawCenteredScrollingString(g, rects[0][1] + itemsY - scrollOffset, ResourceLoader.textTable[140],
        0, rects[0][2]);
    for(int i = 0; i < selectedPositionsC.length; i += 4) {
      int box = i / 4 + ( positionsA.length + positionsB.length ) / 3;
      if(hitBoxes[box][2] == MapScreen.itemIconWidth) {
        MapScreen.drawItemIcon(g, rect[0] + selectedPositionsC[i],
            rect[1] + selectedPositionsC[i + 1] - scrollOffset, selectedPositionsC[i + 2], 255);
        int[] count = MapScreen.numberText(selectedPositionsC[i + 3] + "");
        int countX = ( MapScreen.itemIconWidth >> 1 ) - ( MapScreen.textWidth(count, 0) >> 1 );
        if(MapScreen.levelType == 0) {
          MapScreen.drawString(g, rect[0] + selectedPositionsC[i] + countX,
              rect[1] + selectedPositionsC[i + 1] + MapScreen.itemBoxHeight + 6 - scrollOffset,
              count, 0);
        }
      }
    }
    int unitsY = positionsC[positionsC.length - 2] + MapScreen.itemBoxHeight + 6;
    int extra = MapScreen.levelType == 0 ? MapScreen.fontNormal.height + 12 : 0;
    MapScreen.drawCenteredScrollingString(g, rects[0][1] + ( unitsY + extra ) - scrollOffset,
        ResourceLoader.textTable[141], 0, rects[0][2]);
    for(int pos = positionsA.length; pos < selectedPositionsB.length + positionsA.length; pos += 3) {
      if(hitBoxes[pos / 3][2] == UnitManager.LARGE_TILE_SIZE) {
        int p = pos - positionsA.length;
        UnitManager.drawUnit(g, -1, rect[0] + selectedPositionsB[p],
            rect[1] + selectedPositionsB[p + 1] - scrollOffset, selectedPositionsB[p + 2]);
      }
    }
    g.setClip(0, 0, Main.viewWidth, Main.viewHeight);
    drawScrollArrows(g, scrollRect[0] + ( scrollRect[2] >> 1 ) - 2,
        scrollRect[1] + scrollRect[3] + 3);
    drawSoftKeys(g, 0, 0);
    if(MapScreen.levelIndex == 0 || MapScreen.levelType == 1) {
      drawSoftKeys(g, labelSelect, posRight);
    }
  }

  private static void drawBonusOverlay(Graphics g, boolean withTitle) {
    scrollRect = rects[listRectIndex];
    ResourceLoader.applyGlyphWidths(ResourceLoader.textTable[164], 1);
    if(withTitle) drawTitle(g, ResourceLoader.textTable[164]);
    else if(MapScreen.levelIndex > 0) drawTitle(g, ResourceLoader.textTable[164]);
    int easeVal = MapScreen.percentOf(15,
        Math.min(MapScreen.tickCounter - lastTransitionFrame, 15));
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
    } else if(activeBadge == 1) drawSoftKeys(g, labelSelect, posRight);
    drawSoftKeys(g, 0, 0);
  }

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

  protected static void startAction(int action) {
    scrollLimit = 0;
    transitionStartFrame = MapScreen.tickCounter;

    pendingAction = action;
    transitioning = true;
    if(action == 8) {
      byte[] scores = PersistentStore.getData("ult");
      byte[] alts = PersistentStore.getData("ulz");
      if(MapScreen.levelIndex < 15 && badgeAwarded == false) {
        for(int i = 0; i < MapScreen.levelItems[MapScreen.levelIndex + 1].length; i++) {
          if(alts[MapScreen.levelItems[MapScreen.levelIndex + 1][i] - 1] == 0) {
            alts[MapScreen.levelItems[MapScreen.levelIndex + 1][i] - 1] = 1;
          }
        }
        for(int i = 0; i < MapScreen.levelUnits[MapScreen.levelIndex + 1].length; i++) {
          if(scores[MapScreen.levelUnits[MapScreen.levelIndex + 1][i] - 105] == 0) {
            scores[MapScreen.levelUnits[MapScreen.levelIndex + 1][i] - 105] = 1;
          }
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
        scores[scores.length - 1] = 1;
      }
      if(MapScreen.levelType == 0) {
        PersistentStore.putBytes("ult", scores);
        PersistentStore.putBytes("ulz", alts);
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

  private static void markTutorialSeen() {
    if(PersistentStore.getInt("tutdec") < 4)
      PersistentStore.saveEntry("tutdec");
  }

  private static void setScrollToLastItem() {
    scrollLimit =
        ( HighScoreTable.nameCodes.length * MapScreen.fontNormal.height << 1 )
            - MapScreen.fontNormal.height;
    scrollOffset = 0;
  }

  private static void saveLevelProgress() {
    if(MapScreen.levelIndex < 16) PersistentStore.putInt("sgv",
        MapScreen.levelIndex);
    else PersistentStore.putInt("sgv", 0);
    PersistentStore.saveEntry("sgv");
  }

  protected static void updateFrame() {
    int dx;
    int dy;
    if(transitioning) {

      if(transitioning) {
        // the screen is swapped halfway through the transition
        if(MapScreen.tickCounter - transitionStartFrame == 10) {
          switch(pendingAction) {
            case 9 :
              {
                unloadMainPanel();
                int old = screenId;
                screenId = 12;
                Main.loadProgress = 0;
                Main.loadTotal = ResourceLoader.groupFourFrames.length;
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
                Main.loadTotal = ResourceLoader.emptyFrameC.length;
                ResourceLoader.loadFrames(ResourceLoader.idxWhite + activeBadge - 1);
                badgeSprite = ResourceLoader.getFrame(0);

                screenId = oldId;
                break;
              }

            case 17 :
              showNameEntry();
              break;

            case 15 :
              buildTextRows();
              break;

            case 54 :
              if(previousScreen == 9);
              else {
                unloadMainPanel();
                int oldId = screenId;
                screenId = 12;
                Main.loadProgress = 0;
                Main.loadTotal = ResourceLoader.groupFourFrames.length;
                MapScreen.loadMapSprites();
                screenId = oldId;
              }
              break;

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

            case 8 :
              if(MapScreen.levelType == 0) {
                PersistentStore.saveEntry("ult");
                PersistentStore.saveEntry("ulz");
              }
              layoutInfo(false);
              clearHitBoxes();
              addHitBox(dialogBounds[0], dialogBounds[1], dialogBounds[2],
                  dialogBounds[3], 0);
              if(screenId == 11) {
                badgeSprite = null;
                System.gc();
              }
              break;

            case 0 :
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
                int[] rect = rects[0];
                for(int i = 0; i < positionsA.length; i += 3) {
                  addHitBox(rect[0] + positionsA[i], rect[1] + positionsA[i + 1],
                      UnitManager.TILE_SIZE, UnitManager.TILE_SIZE, i);
                }
                for(int i = 0; i < positionsB.length; i += 3) {
                  addHitBox(rect[0] + positionsB[i], rect[1] + positionsB[i + 1],
                      UnitManager.LARGE_TILE_SIZE, UnitManager.LARGE_TILE_SIZE, i);
                }
                for(int i = 0; i < positionsC.length; i += 3) {
                  addHitBox(rect[0] + positionsC[i], rect[1] + positionsC[i + 1],
                      MapScreen.itemBoxWidth, MapScreen.itemBoxHeight, i);
                }

                if(0 > rects[0][3]) {
                  scrollOffset = 0;
                  scrollLimit = 0;
                  scrollRect = rects[0];
                }
                scrollRect = rects[0];
              }
              break;

            case 1 :
              {
                markTutorialSeen();

                layoutRects();
                MapScreen.startLevel(1);

                layoutRows(false);

                clearHitBoxes();
                int[] rect = rects[0];
                for(int i = 0; i < positionsA.length; i += 3) {
                  addHitBox(rect[0] + positionsA[i], rect[1] + positionsA[i + 1],
                      UnitManager.TILE_SIZE, UnitManager.TILE_SIZE, i);
                }
                for(int i = 0; i < positionsB.length; i += 3) {
                  addHitBox(rect[0] + positionsB[i], rect[1] + positionsB[i + 1],
                      UnitManager.LARGE_TILE_SIZE, UnitManager.LARGE_TILE_SIZE, i);
                }
                for(int i = 0; i < positionsC.length; i += 3) {
                  addHitBox(rect[0] + positionsC[i], rect[1] + positionsC[i + 1],
                      MapScreen.itemIconWidth, MapScreen.itemIconHeight, i);
                }

                if(0 > rects[0][3]) {
                  scrollOffset = 0;
                  scrollLimit = 0;
                  scrollRect = rects[0];
                }
                scrollRect = rects[0];
                break;
              }

            case 3 :
              MapScreen.setText(ResourceLoader.textTable[12], 0, 0);
              break;

            case 4 :
              MapScreen.setText(ResourceLoader.textTable[4], 0, 0);
              break;

            case 5 :
              setScrollToLastItem();
              break;

            case 13 :
              markTutorialSeen();

              break;

            case 19 :
              {
                activeBadge = 7;
                badgeOverlayShown = false;
                clearHitBoxes();
                addHitBox(rects[listRectIndex][0] - 2,
                    rects[listRectIndex][1] - 2,
                    rects[listRectIndex][2] + 4,
                    rects[listRectIndex][3] + 4, 0);

                MapScreen.setText(ResourceLoader.textTable[151 + activeBadge - 1], 0,
                    listRectIndex);
                ResourceLoader.loadFrames(ResourceLoader.idxWhite + activeBadge - 1);
                badgeSprite = ResourceLoader.getFrame(0);

                int savedLevel = MapScreen.levelIndex;
                MapScreen.levelIndex = 0;
                saveLevelProgress();
                MapScreen.levelIndex = savedLevel;
                break;
              }

            case 20 :
              difficulty = PersistentStore.getInt("dif");
              markTutorialSeen();
              break;

            case 22 :
              Main.quit();
              break;
          }

          switch(screenId) {
            case 9 :
              {
                MapScreen.releaseMapSprites();
                int old = screenId;
                screenId = 12;
                Main.loadProgress = 0;
                Main.loadTotal = ResourceLoader.groupFiveFrames.length;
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
          if(pendingAction == 9 || pendingAction == 54) {
            SoundManager.stopAll();
          }

          if(screenId == 54 && pendingAction != 9) {
            MapScreen.releaseMapSprites();
            int old = screenId;
            screenId = 12;
            Main.loadProgress = 0;
            Main.loadTotal = ResourceLoader.groupFiveFrames.length;
            loadPanels();
            screenId = old;
          }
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
      emitBurst(mainPanel.sheet.frames[0].getGraphics(), 0, 12, false);

      previousScreen = 50;
      if(MapScreen.tickCounter - idleStartFrame > 127 && !transitioning) {
        startAction(50);
      }
    }
    if(screenId == 17 || screenId == 19) {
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
    if(!MapScreen.paused || screenId != 54) {
      GameEffects.updateParticles();
      if(!MapScreen.paused) GameEffects.updateObjects();
    }
    int value = ( MapScreen.tickCounter << 2 ) % 360;
    for(int i = 0; i < rotatingPoints.length; i += 2) {
      int[] rotated = MapScreen
          .rotatePoint(0, 0, rotatingPoints[( i + 0 )],
              rotatingPoints[( i + 1 )], value);
      rotatedPoints[( i + 0 )] = rotated[0];
      rotatedPoints[( i + 1 )] = rotated[1];
    }
    if(screenId <= 50 && MapScreen.tickCounter % 10 == 0) {
      if(pendingAction != 9 && screenId != 9) SoundManager
          .playSound(0);
    }
  }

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
          difficulty = ++difficulty % secondaryOptionIds.length;
          return;
        } else if(MainCanvas.pressed[5]) {
          difficulty--;
          if(difficulty < 0) difficulty += secondaryOptionIds.length;

          return;
        }

        break;

      case 17 :
      case 50 :
      case 54 :
        {
          if(MainCanvas.pressed[3] || MainCanvas.pressed[4]) {
            lastKeyTime = System.currentTimeMillis();
          }
          long tts = System.currentTimeMillis() - lastKeyTime;
          if(MainCanvas.pressed[3]
              || ( MainCanvas.keyStates[3] && tts > MapScreen.holdDelayMillis
                  && MapScreen.tickCounter % 2 == 0 ))
            if(!dialogOpen) {
              idleStartFrame = MapScreen.tickCounter;
              int previous = menuSelection;
              menuSelection--;
              menuSelection =
                  ( ( menuItemFrames.length + menuSelection )
                      % menuItemFrames.length );
              menuScrollTarget -=
                  30 + ( menuWidths[menuSelection] >> 1 )
                      + ( menuWidths[previous] >> 1 );
              return;
            }
          if(MainCanvas.pressed[4]
              || ( MainCanvas.keyStates[4] && tts > MapScreen.holdDelayMillis
                  && MapScreen.tickCounter % 2 == 0 ))
            if(!dialogOpen) {
              int temp = menuSelection;
              menuSelection = ++menuSelection % menuItemFrames.length;
              menuScrollTarget +=
                  30 + ( menuWidths[menuSelection] >> 1 )
                      + ( menuWidths[temp] >> 1 );
              return;
            }
          if(MainCanvas.pressed[2]) {
            if(screenId == 17 && dialogOpen) {
              hideDialog();
              if(nameLetters[0] < 0) {
                String defName = "JOHN DOE";
                nameLetters = ResourceLoader.encodeText("JOHN DOE", true);
              }
              startAction(50);
              return;
            }
            break;
          }
          if(MainCanvas.pressed[1]) {
            int[] ids = getMenuIds();
            menuScrollCurrent = menuScrollTarget;
            if(screenId == 17) {
              if(menuSelection == 27) {
                addNameLetter(-1);
              } else if(menuSelection == 26) {
                if(!dialogOpen && submitUrl != null) {
                  showDialog(ResourceLoader.textTable[206], true,
                      true, (byte) 0, false);
                  return;
                }
                String name = "";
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

                String url = submitUrl;
                int score = MapScreen.score;
                String lang = languageCodes[languageIndex];
                String nm = name;
                char[] ss = new char[32];
                writeHex(ss, 0, 16, playerCode);
                writeHex(ss, 16, 8, playerId);
                writeHex(ss, 24, 8, playerScore);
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

                int s = score ^ hashSignature(sigHex, gameId);
                // one-byte checksum so that all bytes sum to zero
                int k = 256 - ( ( s & 0xFF ) + ( s >> 8 & 0xFF ) + ( s >> 16 & 0xFF )
                    + ( s >>> 24 ) & 0xFF ) & 0xFF;

                StringBuffer k1 = new StringBuffer();
                String checkHex = Integer.toHexString(k);
                if(checkHex.length() != 2) k1.append('0');
                k1.append(checkHex);
                k1.append(Integer.toHexString(s));

                String u =
                    url + "=" + sigHex + "&l=" + lang + "&s=" + k1.toString()
                        + "&n=" + nm;
                if(!openUrl(u, false)) {
                  startAction(50);
                }
              } else
                addNameLetter(ids[menuSelection]);
            } else {
              switch(ids[menuSelection]) {
                case 0 :
                  if(Main.paused && Main.timeLeft <= 0) {
                    startAction(10);
                  } else {
                    if(PersistentStore
                        .getInt("tutp") == -1
                        && PersistentStore
                            .getInt("tutdec")
                            < 2) {
                      showDialog(ResourceLoader.textTable[146],
                          true, true, (byte) 0, false);
                      screenId = 16;
                      return;
                    }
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
                        true, true, (byte) 0, false);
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
                      true, true, (byte) 0, false);
                  return;

                case 7 :
                  openUrl(linkUrl, false);
                  screenId = 50;
                  return;

                case 8 :
                  startAction(17);
                  return;

                case 9 :
                  MapScreen.setScreenState(107);

                  if(MapScreen.levelType == 0) if(MapScreen.levelIndex > 0) {
                    showDialog(ResourceLoader.textTable[144], true, true,
                        (byte) 0, false);
                    return;
                  }
                  if(MapScreen.levelType == 1 || MapScreen.levelIndex == 0) {
                    showDialog(ResourceLoader.textTable[147], true, true,
                        (byte) 0, false);
                    return;
                  }
                  if(MapScreen.levelType == 2) showDialog(ResourceLoader.textTable[148],
                      true, true, (byte) 0, false);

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

        if(MainCanvas.pressed[6]) {
          menuCursor = ++menuCursor % menuOptionIds.length;
          return;
        }
        if(MainCanvas.pressed[5]) {
          menuCursor--;
          if(menuCursor < 0) {
            menuCursor += menuOptionIds.length;
            return;
          }
        } else if(MainCanvas.pressed[3] || MainCanvas.pressed[4] || MainCanvas.pressed[0]) {
          int direction = MainCanvas.pressed[3] ? -1 : 1;
          short dur = 200;
          switch(menuOptionIds[menuCursor]) {
            case 0 :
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
                  .vibrate2(dur);
              break;

            case 2 :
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
          if(MainCanvas.pressed[6] || MainCanvas.pressed[5]) {
            subOption = ++subOption % 2;
            return;
          }
          if(MainCanvas.pressed[1]) {
            if(subOption == 0) {
              MapScreen
                  .updateBadges(MapScreen.levelIndex = PersistentStore
                      .getInt("sgv"));
              difficulty = PersistentStore.getInt("dif");

              startAction(0);
              return;
            }
            if(subOption == newGameOption) {
              showDialog(ResourceLoader.textTable[145], true, true,
                  (byte) 0, false);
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
          itemIndex = ++itemIndex % itemCount;
          scrollLimit = itemHeights[itemIndex];
          scrollOffset = 0;
          return;
        }
        if(MainCanvas.pressed[3]) {
          itemIndex += itemCount - 1;
          itemIndex = itemIndex % itemCount;
          scrollLimit = itemHeights[itemIndex];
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

  protected static void runLoop() {
    final int growStep = 2;
    while(running) {
      try {
        Thread.sleep(MapScreen.frameDelayMillis);
        if(screenId == 78) {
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
        if(fadeStartFrame == MapScreen.tickCounter) ResourceLoader.loadTextTable(
            "lan__" + languageCodes[languageIndex] + ".txt_conv");
        MainCanvas.resetKeys();
        MainCanvas.clearPressed();
        if(screenId == 76) {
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

  protected static void loadLanguages() {
    Main.loadProgress = 0;
    Main.loadTotal = ResourceLoader.groupOneFrames.length;
    ResourceLoader.loadFrames(0);

    MapScreen.fontNormal = ResourceLoader.getFrame(0);
    MapScreen.fontAlt = ResourceLoader.getFrame(ResourceLoader.groupOneIdx1);

    softKeyLabel = ResourceLoader.getFrame(ResourceLoader.groupOneIdx2);
    selectorArrows = ResourceLoader.getFrame(ResourceLoader.groupOneIdx3);
    nameEntryIcons = ResourceLoader.getFrame(ResourceLoader.groupOneIdx4);
    Main.loadProgress = 0;
    Main.loadTotal = ResourceLoader.groupTwoFrames.length + ResourceLoader.groupThreeFrames.length
        + ResourceLoader.groupSixFrames.length + ResourceLoader.groupFiveFrames.length
        + ResourceLoader.emptyFrameA.length;
    int langs = 0;
    try {
      ResourceLoader.loadLanguages("lang.txt");

    } catch(Exception e) {
      String s = e.getClass() + " - " + e.getMessage();
      e.printStackTrace();
    }
    boolean avalable[] = new boolean[languageCodes.length];
    for(int langz = 0; langz < languageCodes.length; langz++) {
      try {

        System.out.println("code: " + languageCodes[langz]);
        ResourceLoader.probeResource(
            "lan__" + languageCodes[langz] + ".txt_conv");
        langs++;
        avalable[langz] = true;
      } catch(Exception e) {
        String s = e.getClass() + " - " + e.getMessage();
        e.printStackTrace();
        avalable[langz] = false;
        System.out.println(
            "language - " + languageCodes[langz] + " - not available");
      }
    }
    if(PersistentStore.getInt("selected") == 0 && langs > 1) {
      screenId = 78;
    }
    System.out.println("available languages: " + langs);
    int cnt = 0;
    availableLanguageIdx = new int[langs];
    for(int i = 0; i < avalable.length; i++) {
      if(avalable[i]) {
        availableLanguageIdx[cnt] = i;
        cnt++;
      }
    }
    ResourceLoader.loadPortalUrl();
    ResourceLoader.loadCommunityUrl();
    ResourceLoader.loadDemoInfo();
    int num = 0;
    // counts the splash images until the first missing one
    try {
      while(true) {
        ResourceLoader.probeResource("splash" + ( num + 1 ) + ".png");
        num++;
      }
    } catch(Exception e) {
      String s = e.getClass() + " - " + e.getMessage();
      splashFrames = new Image[num];
      try {
        for(int s13 = 0; s13 < splashFrames.length; s13++)
          splashFrames[s13] = Image.createImage("/res/splash" + ( s13 + 1 )
              + ".png");
        splashSize[0] = splashFrames[splashFrame].getWidth();
        splashSize[1] = splashFrames[splashFrame].getHeight();
      } catch(Exception ex) {}
      if(PersistentStore.getInt("selected") != 0 || langs < 2) {
        ResourceLoader.loadTextTable(
            "lan__" + languageCodes[languageIndex] + ".txt_conv");
        screenId = 76;
      }
      return;
    }
  }

  private static void releaseSplash() {
    for(int s = 0; s < splashFrames.length; s++) splashFrames[s] = null;
    splashFrames = null;
    System.gc();
  }

  protected static void showDialog(int[] label, boolean leftButton, boolean rightButton,
      byte kind, boolean reset) {
    dialogText = label;
    dialogLeftButton = true;
    dialogRightButton = rightButton;
    dialogKind = kind;
    if(kind == 0) MapScreen.setText(label, 0, dialogRectIndex);
    else MapScreen.setText(label, 0, smallDialogRectIndex);
    dialogOpen = true;
  }

  protected static void hideDialog() {
    dialogOpen = false;
    dialogText = null;
  }

  protected static void drawDialog(Graphics g) {
    int[] r = rects[dialogRectIndex];
    if(dialogKind == dialogKindSmall) r = rects[smallDialogRectIndex];
    if(dialogKind == 0) MapScreen.drawTextPanel(dialogText, g, r, 0, 6, 0, 0,
        false);
    else if(dialogKind == dialogKindSmall) MapScreen.drawTextPanel(dialogText, g, r,
        0, 5, 0, 0, false);
    if(dialogLeftButton) {
      softKeyLabel.frame = labelBack;
      softKeyLabel.setPosition(r[0] + 1, r[1] + r[3] - 1 - softKeyLabel.height + 2);
      softKeyLabel.draw(g);
    }
    if(dialogRightButton) {
      softKeyLabel.frame = labelOk;
      softKeyLabel.setPosition(r[0] + r[2] - 1 - softKeyLabel.width,
          r[1] + r[3] - 1 - softKeyLabel.height + 2);
      softKeyLabel.draw(g);
    }
  }

  protected static void drawSoftKeys(Graphics g, int label, int pos) {
    softKeyLabel.frame = label;
    if(pos == 0) softKeyLabel.setPosition(2,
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

  private static void initMapCells() {
    for(int i = 0; i < mapWidth; i++) {
      for(int i2 = 0; i2 < mapRows; i2++) {
        mapCells[( i2 * mapWidth ) + i] = i;
      }
    }
  }

  // seeds the generator from the hex string and returns its value after the given number of steps
  private static int hashSignature(String signature, int rounds) {
    long a = 0L;
    for(int ii = 0; ii < signature.length() && ii < 16; ii++) {
      a = ( a | 0xF & "0123456789abcdef".indexOf(signature.charAt(ii)) ) << 4;
    }
    hashState = (int) a + 19760418;
    if(0 == hashState) hashState = 19760418;
    hashMultiplier = hashState * hashState * 3 + hashState;
    hashAddend = hashState * hashState * 7 + hashState;
    for(int ii = 0; ii < rounds - 1; ii++) nextHash();
    return nextHash();
  }

  private static int nextHash() {
    hashState = hashState * hashMultiplier;
    hashState += hashAddend;
    hashState = hashState >> 4;
    return hashState;
  }

  private static void writeHex(char[] out, int outOffset, int width,
      long value) {
    for(int z = width - 1; z >= 0; z--) {
      out[outOffset++] = "0123456789abcdef".charAt((int) ( value
          >>> z * 4 ) & 0xf);
    }
  }
}
