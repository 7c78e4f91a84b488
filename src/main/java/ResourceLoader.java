/*
 * Loads game assets from the /res/ resources, plus root-level files such as lang.txt, into static
 * tables that the rest of the game reads. Sprite packs are streamed one sheet at a time into a
 * shared sprites array; loadPack replaces that array on each call and getSprite reads from it.
 * Text configuration files are read into fixed-size byte buffers, decoded, and scanned with
 * indexOf for bracketed tags whose value sits on the next line; the values fill arrays on
 * MapScreen, UnitManager, Enemy and GameScreen, and binary level files fill the map grid and path
 * lists. Strings become int glyph arrays whose low bits hold a glyph code and whose bits 16–23
 * hold a pixel width, which requires MapScreen.fontNormal and fontAlt to be loaded first.
 * loadLanguages fills the language codes that loadDemoInfo and loadTextTable read, and
 * loadDemoInfo sets Main.paused, which loadTextTable checks when it builds entries 4 and 5.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * All members are static, so every loader writes into shared tables that stay in place between
 * calls.
 */
public final class ResourceLoader{

	/**
	 * Needed by loadTextTable to read the MIDlet-Version property and by vibrate to reach the
	 * Display; it must be set before either runs.
	 */
	public static Main midlet;
//resources
   protected static byte idxStdRes = 0;
   /**
    * Pack indexes 0 to 13 select both a file name in resourceNames and a frame table in
    * frameGroups, so a pack's position must match in both arrays.
    */
   protected static byte idxIngame = 1;
   protected static byte idxIngame2 = 2;
   protected static byte idxMenu = 3;
   protected static byte idxParticles = 4;
   protected static byte idxNpcs = 5;

   protected static byte idxWhite = 6;
   private static byte idxBlack = 7;
   private static byte idxYellow = 8;
   private static byte idxGreen = 9;
   private static byte idxBlue = 10;
   private static byte idxRed = 11;
   private static byte idxMask = 12;

   protected static byte idxIngameU = 13;

//sprites
      protected static byte idxTextFont = 0;
      /**
       * Slot numbers inside the std_res pack; getSprite takes these only while that pack is the
       * one loaded.
       */
      protected static byte idxTitleFont = 1;
      protected static byte idxSoftKeys = 2;
      protected static byte idxArrows = 3;
      protected static byte idxNameIcons = 4;

      /**
       * Slot numbers inside the ingame pack, in the order its sheets appear in the file.
       */
      protected static byte idxBackground = 0;
      protected static byte idxEnemy2 = 1;
      protected static byte idxEnemy0 = 2;
      protected static byte idxEnemy1 = 3;
      protected static byte idxEnemy3 = 4;
      protected static byte idxEnemy4 = 5;
      protected static byte idxLargeTowerBase = 6;
      protected static byte ingameIdx7 = 7;
      protected static byte ingameIdx8 = 8;
      protected static byte idxSmallTowers = 9;
      protected static byte ingameIdx10 = 10;

      /**
       * Slot numbers inside the npcs pack.
       */
      protected static byte npcsIdx0 = 0;
      protected static byte npcsIdx1 = 1;
      protected static byte idxBarrier = 2;
      protected static byte idxItemIcons = 3;
      protected static byte npcsIdx4 = 4;
      protected static byte idxMarkedEnemy4 = 5;
      protected static byte idxMarkedEnemy3 = 6;
      protected static byte idxMarkedEnemy0 = 7;
      protected static byte idxMarkedEnemy1 = 8;
      protected static byte idxMarkedEnemy2 = 9;
      protected static byte idxDialogTile = 10;

      /**
       * Slot numbers inside the ingameU pack.
       */
      protected static byte idxTileSet = 0;
      protected static byte idxCursor = 1;
      protected static byte idxTarget = 2;
      protected static byte idxNextWave = 3;
      protected static byte idxClose = 4;
      protected static byte idxMoneyIcon = 5;
      static byte idxFastForward = 6;
      static byte idxNormalSpeed = 7;
      protected static byte idxEffect = 8;
      protected static byte ingameUIdx9 = 9;
      protected static byte ingameUIdx10 = 10;

      /**
       * Slot numbers inside the menu pack.
       */
      protected static byte idxMainPanel = 0;
      protected static byte idxFooterBar = 1;
      protected static byte idxTopBar = 2;
      protected static byte idxReelPanel = 3;

      /**
       * Slot numbers inside the particles pack.
       */
      protected static byte particlesIdx0 = 0;
      protected static byte particlesIdx1 = 1;
      protected static byte particlesIdx2 = 2;
      protected static byte particlesIdx3 = 3;
      protected static byte particlesIdx4 = 4;
      protected static byte particlesIdx5 = 5;
      protected static byte particlesIdx6 = 6;
      protected static byte particlesIdx7 = 7;
      protected static byte particlesIdx8 = 8;
      protected static byte particlesIdx9 = 9;
      protected static byte particlesIdx10 = 10;
      protected static byte particlesIdx11 = 11;

   protected static byte defaultIdxA = 0;
   protected static byte defaultIdxB = 0;

   /**
    * In each frame table, position i names the sprites slot that receives the i-th sheet read from
    * the pack file, and the table length sets how many sheets are read. In every table shown here,
    * each entry equals its own position.
    */
   protected static int[] stdResFrames = {idxTextFont, idxTitleFont, idxSoftKeys, idxArrows, idxNameIcons};
   protected static int[] ingameFrames = {idxBackground, idxEnemy2, idxEnemy0, idxEnemy1, idxEnemy3, idxEnemy4, idxLargeTowerBase, ingameIdx7, ingameIdx8, idxSmallTowers, ingameIdx10};
   protected static int[] npcsFrames = {npcsIdx0, npcsIdx1, idxBarrier, idxItemIcons, npcsIdx4, idxMarkedEnemy4, idxMarkedEnemy3, idxMarkedEnemy0, idxMarkedEnemy1, idxMarkedEnemy2, idxDialogTile};
   protected static int[] ingameUFrames = {idxTileSet, idxCursor, idxTarget, idxNextWave, idxClose, idxMoneyIcon, idxFastForward, idxNormalSpeed, idxEffect, ingameUIdx9, ingameUIdx10};
   protected static int[] menuFrames = {idxMainPanel, idxFooterBar, idxTopBar, idxReelPanel};
   protected static int[] particlesFrames = {particlesIdx0, particlesIdx1, particlesIdx2, particlesIdx3, particlesIdx4, particlesIdx5, particlesIdx6, particlesIdx7, particlesIdx8, particlesIdx9, particlesIdx10, particlesIdx11};
   /**
    * Single-entry tables make loadPack read exactly one sheet into slot 0 for these packs.
    */
   protected static int[] ingame2Frames = {0};//stub for indexes
   private static int[] whiteFrames = {0};//stub for indexes
   protected static int[] blackFrames = {0};//stub for indexes
   private static int[] yellowFrames = {0};//stub for indexes
   private static int[] greenFrames = {0};//stub for indexes
   private static int[] blueFrames = {0};//stub for indexes
   private static int[] redFrames = {0};//stub for indexes
   private static int[] maskFrames = {0};//stub for indexes

   //frame index tables per resource file, indexed like resourceNames
   private static int[][] frameGroups = {
      stdResFrames,         //0
      ingameFrames,         //1
      ingame2Frames, //2
      menuFrames, //3
      particlesFrames, //4
      npcsFrames,            //5
      whiteFrames,         //6stub for indexes
      blackFrames,      //7
      yellowFrames,         //8
      greenFrames,      //9
      blueFrames,         //10stub for indexes
      redFrames,            //11 stub for indexes
      maskFrames,      //12
      ingameUFrames,        //13
   };

   /**
    * Holds only the pack loaded most recently, so slot numbers from one pack are meaningless after
    * another pack is loaded.
    */
   private static Sprite[] sprites;

   /**
    * Sized 14 to match the pack indexes 0 to 13 and the rows of frameGroups.
    */
   private static String[] resourceNames = new String[14];

   static {
      // Filled by index constants rather than in array order, so reordering these lines does not
      // change which file a pack index opens.
      resourceNames[idxStdRes] = "std_res.dat";
      resourceNames[idxIngame] = "ingame.dat";
      resourceNames[idxIngame2] = "ingame2.dat";
      resourceNames[idxMenu] = "menu.dat";
      resourceNames[idxParticles] = "particles.dat";
      resourceNames[idxNpcs] = "npcs.dat";
      resourceNames[idxWhite] = "01_white.s2";
      resourceNames[idxBlack] = "02_black.s2";
      resourceNames[idxYellow] = "03_yellow.s2";
      resourceNames[idxGreen] = "04_green.s2";
      resourceNames[idxBlue] = "05_blue.s2";
      resourceNames[idxRed] = "06_red.s2";
      resourceNames[idxMask] = "07_mask.s2";
      resourceNames[idxIngameU] = "ingameU.dat";
   }

   /**
    * Tick of the last vibration; vibrate compares MapScreen.tickCounter against it to space
    * vibrations apart.
    */
   private static int lastVibeTick = 5;

   /**
    * A slot of -1 means no sprite and yields null; any other slot must lie inside the currently
    * loaded pack, or the array access throws.
    */
   protected static Sprite getSprite(int slot){
       return slot == -1 ? null : sprites[slot];
   }

   /**
    * Replaces the whole sprite set with the pack at packIndex, decoding each sheet in sequence
    * from one stream.
    */
   protected static void loadPack(int packIndex) {
       // Allocating a new array drops the previous pack's sprites, which the System.gc call at the
       // end can then reclaim.
       sprites = new Sprite[frameGroups[packIndex].length];

       // The resource is opened from /res/ under the name that belongs to this pack index.
       DataInputStream stream = openResource(resourceNames[packIndex]);
       System.out.println("FILE: " + resourceNames[packIndex] + " - frames: " + sprites.length);

       // One pass per frame table entry; each SpriteSheet constructor continues reading from where
       // the previous one stopped.
       for (int i = 0; i < sprites.length; i++) {
           // An entry of -1 would skip both construction and reading, leaving that slot null
           // without advancing the stream.
           if (frameGroups[packIndex][i] != -1) {
               try {
                   // If a sheet fails, the error is printed and the loop goes on, so that slot
                   // stays null and later sheets read from wherever the stream was left.
                   sprites[frameGroups[packIndex][i]] = new Sprite(new SpriteSheet(stream));
               } catch (Exception cause) {
                   System.out.println("ERROR during loading: " + cause.getMessage());
               }
           }
           // Progress rises by one and the canvas redraws for every entry, including failed or
           // skipped ones, so a loading screen sees exactly as many steps as the table has
           // entries.
           Main.loadProgress++;
           Main.canvas.render();
       }
       try {
           stream.close();
       } catch (Exception cause) {}
       // Runs after the stream is closed, so the stream and any temporary decoding data can be
       // reclaimed before gameplay.
       System.gc();
   }

//--------------------------routines for reading resource level_cfg.txt
   protected static void loadLevelConfig(){
      // Parses level_cfg.txt into per-level money, background colours, tower and zone lists, waves
      // and item counts, all indexed by the zero-based level number. Levels must appear in
      // ascending order, because the tower and zone lists build on the previous level's entries.
      String newLine = new String(new char[]{'\n'});


      DataInputStream stream = openResource("level_cfg.txt");
      // Only the first 10000 bytes of the file are read; anything after that is never parsed.
      byte[] buffer = new byte[10000];
      try{
         // Read errors are ignored, so parsing still runs on whatever part of the buffer was
         // filled.
         readAll(stream, buffer);
         stream.close();
         System.gc();
      }catch(Exception cause){}

      try{
         int indexA = 0;
         int indexB = 0;
         int indexD = 0;
         int indexE = 0;

         // Decoded with the platform UTF-8 decoder, unlike lang.txt, which goes through
         // decodeUtf8.
         String xml = new String(buffer, "UTF-8");

         indexE = xml.indexOf("LEVELS", 0);
         // Each pass handles one level record; the loop ends when no further [levelnumber] tag is
         // found at or after indexE.
         while((indexA = xml.indexOf("[levelnumber]", indexE)) >= indexE){
            int id = -1;
//reading level number
            indexB = xml.indexOf(newLine, indexA) + 1;
            // The value runs from just after the tag's line break up to the next line break;
            // substring ends at indexD - 1 to drop the carriage return of CRLF lines. For
            // "[credits]\r\n150\r\n", indexB points at '1', indexD at the final '\n', and the
            // value read is "150".
            indexD = xml.indexOf(newLine, indexB + 1);
            // Level numbers in the file start at 1; subtracting 1 gives the array index, so "3"
            // fills entry 2.
            id = Integer.parseInt(xml.substring(indexB, indexD - 1)) - 1;
            indexA = indexD;
//reading amount of credits
            indexB = xml.indexOf("[credits]", indexA);
            // Every later tag is searched from the end of the previous value, so the tags must
            // appear in this order within each level record.
            indexB = xml.indexOf(newLine, indexB) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            MapScreen.levelMoney[id] = Integer.parseInt(xml.substring(indexB, indexD - 1));
            indexA = indexD;
//reading background colors
            indexB = xml.indexOf("[bgcolors]", indexA);
            // The colour block runs up to [/bgcolors]; the character just before that tag, the
            // final line break, is cut off before parseBgColors receives the text.
            indexB = xml.indexOf(newLine, indexB) + 1;
            indexD = xml.indexOf("[/bgcolors]", indexB + 1);
            parseBgColors(xml.substring(indexB, indexD - 1), id);
            indexA = indexD;
//parsing ingame towers - reading from corresponding tag
            indexB = xml.indexOf("[ULtowers]", indexA);
            indexB = xml.indexOf(newLine, indexB) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            // The tower list must fit on a single line, because only the text up to the next line
            // break is passed on.
            parseTowerList(id, xml.substring(indexB, indexD - 1));
            indexA = indexD;
//parsing ingame zones - reading from corresponding tag
            indexB = xml.indexOf("[ULzones]", indexA);
            indexB = xml.indexOf(newLine, indexB) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            // Same single-line format as the tower list, passed to parseZoneList.
            parseZoneList(id, xml.substring(indexB, indexD - 1));
            indexA = indexD;
//parsing waves - cutting waves text
            indexB = xml.indexOf("[waves]", indexA);
            indexB = xml.indexOf(newLine, indexB) + 1;
            indexD = xml.indexOf("[/waves]", indexB + 1);
            // A line break is added at each end so that parseWaves finds every wave line between
            // two line breaks, including the first and the last.
            parseWaves(id, new StringBuffer().append(newLine).append(xml.substring(indexB, indexD - 1)).append(newLine).toString());
            indexA = indexD;
//reading ammount of items at level
            indexB = xml.indexOf("[zAir]", indexA);
            indexB = xml.indexOf(newLine, indexB) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            // Item tags map to fixed columns of levelItemCounts: [zAir] to 3, [zLightning] to 5,
            // [zIce] to 4, [zArmour] to 2, [zSlow] to 1 and [zDoor] to 6. Column 0 is not written
            // here.
            MapScreen.levelItemCounts[id][3] = Integer.parseInt(xml.substring(indexB, indexD - 1));
            indexA = indexD;

            indexB = xml.indexOf("[zLightning]", indexA);
            indexB = xml.indexOf(newLine, indexB) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            MapScreen.levelItemCounts[id][5] = Integer.parseInt(xml.substring(indexB, indexD - 1));
            indexA = indexD;

            indexB = xml.indexOf("[zIce]", indexA);
            indexB = xml.indexOf(newLine, indexB) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            MapScreen.levelItemCounts[id][4] = Integer.parseInt(xml.substring(indexB, indexD - 1));
            indexA = indexD;

            indexB = xml.indexOf("[zArmour]", indexA);
            indexB = xml.indexOf(newLine, indexB) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            MapScreen.levelItemCounts[id][2] = Integer.parseInt(xml.substring(indexB, indexD - 1));
            indexA = indexD;
            
            indexB = xml.indexOf("[zSlow]", indexA);
            indexB = xml.indexOf(newLine, indexB) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            MapScreen.levelItemCounts[id][1] = Integer.parseInt(xml.substring(indexB, indexD - 1));
            indexA = indexD;

            indexB = xml.indexOf("[zDoor]", indexA);
            indexB = xml.indexOf(newLine, indexB) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            MapScreen.levelItemCounts[id][6] = Integer.parseInt(xml.substring(indexB, indexD - 1));
            // The next [levelnumber] search starts one character before the last line break,
            // inside this record's final value line.
            indexE = indexD - 1;
         }
      }catch(Exception cause){
         // Any exception ends parsing for all remaining levels, but levels already parsed keep
         // their values.
         cause.printStackTrace();
         System.out.println(new StringBuffer().append("").append(cause.getMessage()).toString());
      }
   }

//level_cfg internal utility - parsing tower list
   private static void parseTowerList(int levelIndex, String towerList){
      // Builds a cumulative list: a level's units are the previous level's units followed by the
      // ids on this line, while levelNewUnits receives only the new ids. For example, "1,2" at
      // level 0 gives {1,2}, and "3" at level 1 then gives {1,2,3}, with levelNewUnits[1][0] set
      // to 3.
      int numTowers = 0;

      // A line starting with "x" adds nothing: level 0 gets an empty list, and later levels get a
      // copy of the previous list. levelNewUnits is not written in this case.
      if(towerList.startsWith("x")){
         if(levelIndex == 0){
            MapScreen.levelUnits[levelIndex] = new int[0];
         }else{
            MapScreen.levelUnits[levelIndex] = new int[MapScreen.levelUnits[levelIndex - 1].length];
            System.arraycopy(MapScreen.levelUnits[levelIndex - 1], 0, MapScreen.levelUnits[levelIndex], 0, MapScreen.levelUnits[levelIndex - 1].length);
         }
         return;
      }else{
         // The count is the number of commas plus one, so "4, 7,9" yields three ids.
         numTowers = 1;
         for(int i = 0; i < towerList.length(); i++){
            if(towerList.charAt(i)==','){
               numTowers += 1;
            }
         }

         // The previous level's array must already exist, which is why levels have to be parsed in
         // order.
         if(levelIndex == 0){
            MapScreen.levelUnits[0] = new int[numTowers];
         }else{
            MapScreen.levelUnits[levelIndex] = new int[MapScreen.levelUnits[levelIndex - 1].length + numTowers];
            System.arraycopy(MapScreen.levelUnits[levelIndex - 1], 0, MapScreen.levelUnits[levelIndex], 0, MapScreen.levelUnits[levelIndex - 1].length);
         }
      }

      int ptr = 0;
      for(int i = 0; i < numTowers; i++){
         byte unitId = 0;
         String temp = null;

         // Every id except the last ends at the next comma; the last one runs to the end of the
         // line. Surrounding spaces are trimmed before parsing.
         if(i < numTowers - 1){
            temp = towerList.substring(ptr, towerList.indexOf(",", ptr)).trim();
         }else{
            temp = towerList.substring(ptr, towerList.length()).trim();
         }

         unitId = Byte.parseByte(temp);

         // The levelNewUnits row must already be allocated by its owner with room for every new id
         // on the line.
         MapScreen.levelNewUnits[levelIndex][i] = unitId;
         if(levelIndex == 0){
            MapScreen.levelUnits[levelIndex][i] = unitId;
         }else{
            MapScreen.levelUnits[levelIndex][i + MapScreen.levelUnits[levelIndex - 1].length] = unitId;
         }

         // Moves past the comma just consumed; after the last id no comma remains, but the loop
         // has already ended.
         ptr = towerList.indexOf(",", ptr) + 1;
      }
   }

//level_cfg internal utility - parsing zone list
   private static void parseZoneList(int levelIndex, String zoneList){
      // Zone counterpart of parseTowerList: it accumulates levelItems across levels and writes
      // only this line's ids into levelNewItems, with the same "x" and comma rules.
      int numZones = 0;

      if(zoneList.startsWith("x")){
         if(levelIndex == 0){
            MapScreen.levelItems[levelIndex] = new int[0];
         }else{
            MapScreen.levelItems[levelIndex] = new int[MapScreen.levelItems[levelIndex - 1].length];
            System.arraycopy(MapScreen.levelItems[levelIndex - 1], 0, MapScreen.levelItems[levelIndex], 0, MapScreen.levelItems[levelIndex - 1].length);
         }
         return;
      }else{
         numZones = 1;
         for(int i = 0; i < zoneList.length(); i++){
            if(zoneList.charAt(i)==','){
               numZones += 1;
            }
         }

         // Level 0 starts a fresh list; any later level copies the previous list and then appends
         // this line's zone ids after it.
         if(levelIndex == 0){
            MapScreen.levelItems[0] = new int[numZones];
         }else{
            MapScreen.levelItems[levelIndex] = new int[MapScreen.levelItems[levelIndex - 1].length + numZones];
            System.arraycopy(MapScreen.levelItems[levelIndex - 1], 0, MapScreen.levelItems[levelIndex], 0, MapScreen.levelItems[levelIndex - 1].length);
         }
      }

      int ptr = 0;
      for(int i = 0; i < numZones; i++){
         byte zoneId = 0;
         String temp = null;

         if(i < numZones - 1){
            temp = zoneList.substring(ptr, zoneList.indexOf(",", ptr)).trim();
         }else{
            temp = zoneList.substring(ptr, zoneList.length()).trim();
         }
         zoneId = Byte.parseByte(temp);

         MapScreen.levelNewItems[levelIndex][i] = zoneId;
         if(levelIndex == 0){
            MapScreen.levelItems[levelIndex][i] = zoneId;
         }else{
            MapScreen.levelItems[levelIndex][i + MapScreen.levelItems[levelIndex - 1].length] = zoneId;
         }

         ptr = zoneList.indexOf(",", ptr) + 1;
      }
   }

//level_cfg internal utility - parsing four hex color lines
   private static void parseBgColors(String text, int levelIndex){
      // Reads four hexadecimal colour lines, in the order top A, top B, bottom A, bottom B, for
      // one level.
      String newLine = new String(new char[]{'\n'});

      int ptr = 0;
      for(int i = 0; i < 4; i++){
         int start = ptr;
         // Subtracting 1 drops the carriage return before the line break. For "FF0000\r\n00FF00…",
         // the break is at 7, so end is 6, the value is "FF0000", and ptr moves to 8.
         int end = text.indexOf(newLine, start) - 1;
         // The last line has no trailing line break, so its end becomes length - 1, which drops
         // the carriage return that the caller left in place.
         end = (end < 0) ? (text.length() - 1) : end;
         // Skipping two characters steps over the carriage return and the line break to the start
         // of the next line.
         ptr = end + 2;

         // Values are parsed in base 16, so "FF0000" becomes 16711680.
         switch(i){
            case 0:
               MapScreen.bgTopColorA[levelIndex] = Integer.parseInt(text.substring(start, end), 16);
               break;
            case 1:
               MapScreen.bgTopColorB[levelIndex] = Integer.parseInt(text.substring(start, end), 16);
               break;
            case 2:
               MapScreen.bgBottomColorA[levelIndex] = Integer.parseInt(text.substring(start, end), 16);
               break;
            case 3:
               MapScreen.bgBottomColorB[levelIndex] = Integer.parseInt(text.substring(start, end), 16);
               break;
         }
      }
   }

//level_cfg internal utility - parsing wave list
   private static void parseWaves(int levelIndex, String waves){
      // Splits the wave block into lines and then parses each line into
      // levelData[levelIndex][wave].
      Vector wavesTexts = new Vector<>();
      String newLine = new String(new char[]{'\n'});

      int ptr = 0;
      try{
         // ptr always sits at or just before a line break, so each pass takes the text between
         // that break and the next one.
         while((ptr = waves.indexOf(newLine, ptr)) >= 0){
            int start = waves.indexOf(newLine, ptr) + 1;
            // Ending one character early drops the carriage return; trim removes any that remain.
            int end = waves.indexOf(newLine, start + 1) - 1;

            wavesTexts.addElement(waves.substring(start, end).trim());
            
            // At the appended final line break, no further break exists, so end becomes -2 and
            // substring throws. The empty catch uses this exception to end the loop.
            ptr = end;
         }
      }catch(Exception cause){}

      // One row per wave line; parseWave fills in each row's groups.
      MapScreen.levelData[levelIndex] = new byte[wavesTexts.size()][][];

      for(int i = 0; i < wavesTexts.size(); i++){
         String wave = (String) wavesTexts.elementAt(i);
         parseWave(wave, levelIndex, i);
      }
   }

//level_cfg internal utility - parsing a single wave line
   private static void parseWave(String wave, int levelIndex, int waveIndex){
      // Line format is "level|type,count|type,count…"; the first field sets the level for every
      // group on the line.
      wave = wave.trim();

      // The group count is the number of pipes. "3|1,10|2,5" has two pipes, so it yields two
      // groups.
      int numGroups = 1;
      for(int i = 0; i < wave.length(); i++){
         if(wave.charAt(i)=='|'){
            numGroups += 1;
         }
      }
      numGroups = numGroups - 1;
		
      MapScreen.levelData[levelIndex][waveIndex] = new byte[numGroups][3];

      int ptr = 0;
      // The leading number before the first pipe becomes column 2 of every group row.
      byte level = Byte.parseByte(wave.substring(0, wave.indexOf("|")).trim());
      ptr = wave.indexOf("|", 0) + 1;

      for(int i = 0; i < numGroups; i++){
         byte type = 0;
         byte count = 0;
         // The type runs from just after the current pipe up to the next comma.
         type = Byte.parseByte(wave.substring(ptr, wave.indexOf(",", ptr)).trim());

         if(i < numGroups - 1){
            // For a middle group the count ends at the next pipe; for the last group it runs to
            // the end of the line. In "3|1,10|2,5" this gives {1,10,3} and then {2,5,3}.
            count = Byte.parseByte(wave.substring(wave.indexOf(",", ptr) + 1, wave.indexOf("|", ptr)).trim());
         }else{
            count = Byte.parseByte(wave.substring(wave.indexOf(",", ptr) + 1, wave.length()).trim());
         }

         // Moves ptr past the next pipe so that the following group starts there.
         ptr = wave.indexOf("|", ptr) + 1;

         MapScreen.levelData[levelIndex][waveIndex][i][0] = type;
         MapScreen.levelData[levelIndex][waveIndex][i][1] = count;
         MapScreen.levelData[levelIndex][waveIndex][i][2] = level;
      }
   }

//---------parsing resource tower_cfg.txt
   protected static void loadTowerConfig(){
      // Parses tower_cfg.txt in three sections: tower stats under [type] tags, creep stats after
      // the CREEPS marker, and global settings after the GENERAL marker. Within each record, the
      // tags must appear in the order they are read here.
      String newLine = new String(new char[]{'\n'});
      DataInputStream stream = openResource("tower_cfg.txt");

      // Only the first 5000 bytes are read, and read errors are ignored.
      byte[] buffer = new byte[5000];
      try{
         readAll(stream, buffer);
         stream.close();
         System.gc();
      }catch(Exception cause){}

      try{
         int indexA = 0;
         int indexB = 0;
         int indexD = 0;
         int indexE = 0;

         String xml = new String(buffer, "UTF-8");

         // Tower records are read from the start of the text for as long as further [type] tags
         // are found.
         while((indexA = xml.indexOf("[type]", indexE)) >= indexE){//units
            int id = -1;
// reading unit type

            indexB = xml.indexOf(newLine, indexA) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            // Tower type numbers start at 101, so type 101 fills row 0 of UnitManager.unitStats.
            id = Integer.parseInt(xml.substring(indexB, indexD - 1)) - 101;
            indexA = indexD;

// reading range
            
            indexB = xml.indexOf("[range]", indexA);
            indexB = xml.indexOf(newLine, indexB) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            UnitManager.unitStats[id][UnitManager.STAT_RANGE] = Integer.parseInt(xml.substring(indexB, indexD - 1));
            indexA = indexD;

// reading cooldown

            indexB = xml.indexOf("[latency]", indexA);
            indexB = xml.indexOf(newLine, indexB) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            UnitManager.unitStats[id][UnitManager.STAT_COOLDOWN] = Integer.parseInt(xml.substring(indexB, indexD - 1));
            indexA = indexD;

// reading damage

            indexB = xml.indexOf("[damage]", indexA);
            indexB = xml.indexOf(newLine, indexB) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            UnitManager.unitStats[id][UnitManager.STAT_DAMAGE] = Integer.parseInt(xml.substring(indexB, indexD - 1));
            indexA = indexD;

// reading cost

            indexB = xml.indexOf("[cost]", indexA);
            indexB = xml.indexOf(newLine, indexB) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            UnitManager.unitStats[id][UnitManager.STAT_COST] = Integer.parseInt(xml.substring(indexB, indexD - 1));
            indexE = indexD - 1;
         }

         // Creep parsing resumes at the CREEPS marker, after the last tower record.
         indexE = xml.indexOf("CREEPS", indexE);
         while((indexA = xml.indexOf("[creepType]", indexE)) >= indexE){//creeps
            int id = -1;
// reading id
            
            indexB =xml.indexOf(newLine, indexA) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            // Creep ids are used as row indexes directly, with no offset.
            id = Integer.parseInt(xml.substring(indexB, indexD - 1));
            indexA = indexD;

// reading speed
            indexB = xml.indexOf("[speed]", indexA);
            indexB = xml.indexOf(newLine, indexB) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            Enemy.unitStats[id][Enemy.statSpeed] = Integer.parseInt(xml.substring(indexB, indexD - 1));
            indexA = indexD;

// reading hitpoints
            indexB = xml.indexOf("[hitpoints]", indexA);
            indexB = xml.indexOf(newLine, indexB) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            Enemy.unitStats[id][Enemy.statHp] = Integer.parseInt(xml.substring(indexB, indexD - 1));
            indexA = indexD;

// reading value
            indexB = xml.indexOf("[value]", indexA);
            indexB = xml.indexOf(newLine, indexB) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            Enemy.unitStats[id][Enemy.statReward] = Integer.parseInt(xml.substring(indexB, indexD - 1));
            indexA = indexD;

// reading ground resistance
            indexB = xml.indexOf("[gDamage]", indexA);
            indexB = xml.indexOf(newLine, indexB) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            // Each damage tag fills a separately named resistance column: gDamage goes to
            // statResist10, aDamage to statResist3, iDamage to statResist4 and lDamage to
            // statResist5.
            Enemy.unitStats[id][Enemy.statResist10] = Integer.parseInt(xml.substring(indexB, indexD - 1));
            indexA = indexD;
// reading air resistance
            indexB = xml.indexOf("[aDamage]", indexA);
            indexB = xml.indexOf(newLine, indexB) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            Enemy.unitStats[id][Enemy.statResist3] = Integer.parseInt(xml.substring(indexB, indexD - 1));
            indexA = indexD;
// reading ice resistance
            indexB = xml.indexOf("[iDamage]", indexA);
            indexB = xml.indexOf(newLine, indexB) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            Enemy.unitStats[id][Enemy.statResist4] = Integer.parseInt(xml.substring(indexB, indexD - 1));
            indexA = indexD;
// reading lightning resistance
            {
            indexB = xml.indexOf("[lDamage]", indexA);
            indexB = xml.indexOf(newLine, indexB) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            Enemy.unitStats[id][Enemy.statResist5] = Integer.parseInt(xml.substring(indexB, indexD - 1));
            indexE = indexD - 1;
            }
         }

         // The GENERAL marker is searched from the start of the text, not from the end of the
         // creep section.
         indexE = xml.indexOf("GENERAL");//misc
         while((indexA = xml.indexOf("[startlevel]", indexE)) >= indexE){
            int val = -1;
// reading start level
            indexB = xml.indexOf(newLine, indexA) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            // The start level is 1-based in the file and stored 0-based in MapScreen.levelIndex.
            // Any further [startlevel] record overwrites all three settings.
            MapScreen.levelIndex = Integer.parseInt(xml.substring(indexB, indexD - 1)) - 1;
            indexA = indexD;
// reading hp increase per level
            indexB = xml.indexOf("[hpIncrease]", indexA);
            indexB = xml.indexOf(newLine, indexB) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            val = Integer.parseInt(xml.substring(indexB, indexD - 1));
            indexA = indexD;
            // The per-level health increase and, below, the per-level reward increase are stored
            // on Enemy as plain step values.
            Enemy.healthStep = val;
// reading value increase per level
            indexB = xml.indexOf("[valueIncrease]", indexA);
            indexB = xml.indexOf(newLine, indexB) + 1;
            indexD = xml.indexOf(newLine, indexB + 1);
            val = Integer.parseInt(xml.substring(indexB, indexD - 1));
            indexE = indexD - 1;
            Enemy.rewardStep = val;
         }
      }catch(Exception cause){
         cause.printStackTrace();
         System.out.println(new StringBuffer().append("").append(cause.getMessage()).toString());
      }
   }

//---------parsing resource text_cfg.txt
   protected static void loadTextConfig(){
      // Reads the lines between [texts] and [/texts] of text_cfg.txt, each of the form
      // "id,second,portraitFrame", into MapScreen.bubblePortraits, storing the first field minus
      // one.
      String newLine = new String(new char[]{'\n'});

      DataInputStream stream = openResource("text_cfg.txt");
      // Only the first 2000 bytes are read.
      byte[] buffer = new byte[2000];
      try{
         readAll(stream, buffer);
         stream.close();
      }catch(Exception cause){}

      try{
         int indexA = 0;
         int indexB = 0;
         int indexC = 0;

         String xml = new String(buffer, "UTF-8");

         indexA = xml.indexOf("[texts]", 0);
         int endIndex = xml.indexOf("[/texts]", 0);

         Vector dataBulk = new Vector<>();
         
         // After each line, indexA points at that line's break, so the loop stops once that break
         // sits directly before [/texts].
         while(indexA >= 0 && (indexA + 1) < endIndex){
            int id = -1;

            indexB = xml.indexOf(newLine, indexA) + 1;
            indexC = xml.indexOf(",", indexB + 1);
            // The first field is read from after the line break up to the first comma; trim
            // removes spaces.
            id = Integer.parseInt(xml.substring(indexB, indexC).trim()) - 1;
            indexA = indexC;

            indexB = indexC + 1;
            indexC = xml.indexOf(",", indexB);
            int idX = Integer.parseInt(xml.substring(indexB, indexC).trim());

            indexB = indexC + 1;
            indexC = xml.indexOf(newLine, indexB);
            // The last field runs up to the line break; trim removes its carriage return.
            int portraitFrame = Integer.parseInt(xml.substring(indexB, indexC).trim());
            indexA = indexC;
            dataBulk.addElement(new int[]{id, idX, portraitFrame});
         }

         // The table is replaced only after every line has parsed; if any exception occurs, the
         // previous table stays in place.
         MapScreen.bubblePortraits = new int[dataBulk.size()][3];
         for(int i = 0; i < dataBulk.size(); i++){
            int[] data = (int[]) dataBulk.elementAt(i);

            MapScreen.bubblePortraits[i][0] = data[0];
            MapScreen.bubblePortraits[i][1] = data[1];
            MapScreen.bubblePortraits[i][2] = data[2];
         }
      }catch(Exception cause)
      {
      }
   }

//---------parsing resource l*.exp
   protected static void loadLevelExp(int index){
      // Level files are numbered from 1, so index 0 opens l1.exp.
      DataInputStream stream = openResource(new StringBuffer().append("l").append(index + 1).append(".exp").toString());

      parseLevelStream(stream);
      try{
         stream.close();
      }catch(Exception cause){}
   }

   /**
    * Reads a binary level: two unused shorts, tile width and height, map width and height, then a
    * layer count, with each layer holding a scaling flag, an entry count and its data. Because
    * readShort and readByte return -1 on failure, a truncated file produces -1 values instead of
    * an exception.
    */
   private static void parseLevelStream(DataInputStream stream){
      readShort(stream);
      readShort(stream);

      // The tile size is stored before the layers are read, because the path layer scales its
      // third coordinate pair by it.
      MapScreen.tileWidth = readShort(stream);
      MapScreen.tileHeight = readShort(stream);
      MapScreen.mapWidth = readShort(stream);
      MapScreen.mapHeight = readShort(stream);

      // The grid is stored row by row, with cell (x, y) at y * mapWidth + x.
      MapScreen.mapData = new int[MapScreen.mapHeight * MapScreen.mapWidth];
      for(int i = 0; i < MapScreen.mapData.length; i++){
         MapScreen.mapData[i] = -1;
         // Each cell starts at -1 - 0xff00, which is -65281; cells the character layer leaves
         // untouched keep this value.
         MapScreen.mapData[i] -= 0xff00;
      }

      int layers = 0;
      short blockCount = 0;
      int itt = 0;

      {//sets
         byte value = 0;

         layers = readShort(stream);
         int repeat = 1;

         int offset = 0;

         // With three layers, the path-cell layer (block 0) is absent, so the layers map to blocks
         // 1 to 3. With four layers, they map to blocks 0 to 3.
         if(layers == 3)
            offset = 1;

         for(int j = 0; j < layers; j++){//blocks
            int blockIndex = j + offset;
            // Scaling is on only when the flag is exactly 1.
            short scaling = (short)((readShort(stream) == 1) ? 1 : 0);
            blockCount = readShort(stream);

            // The character layer is run-length encoded as pairs of a repeat count (short) and a
            // value (byte), with the runs together covering blockCount cells.
            if(blockIndex == 1){//char map
               itt = 0;
               while(itt < blockCount){
                  repeat = readShort(stream);
                  // A value of -1 leaves its cells unchanged but still advances the position. For
                  // example, repeat 3 with value 5 at position 0 on a width of 10 sets cells 0, 1
                  // and 2 to 5.
                  if((value = readByte(stream)) != -1)
                     for(int k = 0; k < repeat; k++){
                        // The row and column are derived from the running cell position and
                        // recombined, which gives the same flat index itt + k.
                        int lineNo = (itt + k) / MapScreen.mapWidth;
                        int cellNo = (itt + k) % MapScreen.mapWidth;
                        MapScreen.mapData[lineNo * MapScreen.mapWidth + cellNo] = value;
                     }
                  itt += repeat;
               }
            }else if(blockIndex == 2){//item map
               itt = 0;
               while(itt < blockCount){
                  repeat = readShort(stream);
                  if((value = readByte(stream)) != -1){
                     // The item layer uses the same runs; value 88 drops item kind 6 on each cell,
                     // and value 89 writes 0x30 into the grid. Any other value only advances the
                     // position.
                     if(value == 88)
                        for(int k = 0; k < repeat; k++){
                           int lineNo = (itt + k) / MapScreen.mapWidth;
                           int cellNo = ((itt + k) % MapScreen.mapWidth);
                           MapScreen.dropItem(cellNo, lineNo, 6, false);
                        }
                     if(value == 89)
                        for(int k = 0; k < repeat; k++){
                           int lineNo = (itt + k) / MapScreen.mapWidth;
                           int cellNo = (itt + k) % MapScreen.mapWidth;
                           MapScreen.mapData[lineNo * MapScreen.mapWidth + cellNo] = 0x30;
                        }
                  }
                  itt += repeat;
               }
            }else if(blockIndex == 0){//path descriptor
               // Each path entry is three shorts, stored flat so that entry k occupies positions
               // 3k to 3k + 2.
               MapScreen.pathCells = new int[blockCount * 3];

               for(int k = 0; k < blockCount; k++){
                  short encodedA = readShort(stream);
                  short encodedB1 = readShort(stream);
                  short encodedB2 = readShort(stream);

                  MapScreen.pathCells[k * 3] = encodedA;
                  MapScreen.pathCells[k * 3 + 1] = encodedB1;
                  MapScreen.pathCells[k * 3 + 2] = encodedB2; 
               }
            }else if(blockIndex == 3){//new path descriptors
               // Both lists are resized to the full entry count. Entries with an index below 20 go
               // to list 0, and the others go to list 1 after subtracting 20.
               MapScreen.pathLists[0].setSize(blockCount);
               MapScreen.pathLists[1].setSize(blockCount);

               for(int k = 0; k < blockCount; k++){
                  int decodedX3 = 0;
                  int decodedY3 = 0;

                  boolean threeFlag = false;

                  // Each entry holds an index and a coordinate pair, optionally followed by a
                  // second pair.
                  short encodedIndex = readShort(stream);

                  short encodedX = readShort(stream);
                  short encodedY = readShort(stream);

                  // -128 marks an entry carrying an extra coordinate pair
                  if(encodedX == -128)
                     threeFlag = true;

                  // When the first short is -128, it is only a marker: the real x is the short
                  // already read as y, and the real y follows.
                  if(threeFlag){
                     encodedX = encodedY;
                     encodedY = readShort(stream);
                  }

                  // Only flagged entries carry the second pair, and only that pair is multiplied
                  // by the tile size when scaling is on. Unflagged entries store {0, 0} for it.
                  if(threeFlag){//use third coords
                     decodedX3 = readShort(stream);
                     decodedY3 = readShort(stream);

                     if(scaling == 1){//scale coords
                        decodedX3 = decodedX3 * MapScreen.tileWidth;
                        decodedY3 = decodedY3 * MapScreen.tileHeight; 
                     }
                  }

                  // Entry n fills two slots counted back from the end, blockCount - (2n - 1) and
                  // blockCount - 2n. With blockCount 6, indexes 1, 2 and 3 fill slots 5 and 4, 3
                  // and 2, and 1 and 0.
                  if(encodedIndex < 20){
                     // Shifting right by 4 divides each coordinate by 16, rounding toward negative
                     // infinity.
                     MapScreen.pathLists[0].setElementAt(new int[]{encodedX >> 4, encodedY >> 4}, blockCount - ((encodedIndex << 1) - 1));
                     MapScreen.pathLists[0].setElementAt(new int[]{decodedX3 >> 4, decodedY3 >> 4}, blockCount - (encodedIndex << 1));
                  }else{
                     MapScreen.pathLists[1].setElementAt(new int[]{encodedX >> 4, encodedY >> 4}, blockCount - ((encodedIndex - 20 << 1) - 1));
                     MapScreen.pathLists[1].setElementAt(new int[]{decodedX3 >> 4, decodedY3 >> 4}, blockCount - (encodedIndex - 20 << 1));
                  }
               }
            }
         }
      }
   }

   /**
    * Returns -1 for any read failure, so a failure cannot be told apart from a stored -1.
    */
   private static short readShort(DataInputStream stream){
      try{
         return stream.readShort();
      }catch(Exception cause){ return -1;}
   }

   /**
    * Returns -1 for any read failure; the map layers treat -1 as a run to skip.
    */
   private static byte readByte(DataInputStream stream){
      try{
         return stream.readByte();
      }catch(Exception cause){ return -1;}
   }

//--------------------------resource methods
   private static DataInputStream openResource(String resName){
      try{
         // The String class is used only to resolve the absolute /res/ path; any exception during
         // opening makes this return null.
         InputStream in = new String().getClass().getResourceAsStream(new StringBuffer().append("/res/").append(resName).toString());
         return new DataInputStream(in);
      }catch(Exception e){
         return null;
      }
   }

   //fills the buffer from the stream until the stream ends or the buffer is full
   private static void readAll(InputStream in, byte[] buffer) throws IOException{
      // The loop stops at end of stream, or once the buffer is full, because a read with zero
      // length returns 0.
      int length = 0, count;
      while((count = in.read(buffer, length, buffer.length - length)) > 0) length += count;
   }

   //applies glyph widths from sprite sheet
   protected static void applyGlyphWidths(int[] text, int fontId){
      // Without both fonts, the glyph array is left unchanged.
      if(MapScreen.fontNormal == null || MapScreen.fontAlt == null){
         System.out.println("ERROR: font not loaded yet.");
         return;
      }

      // Font 1 adds fontBankOffset pixels to every measured glyph.
      int extraWidth = 0;

      Sprite font = MapScreen.fontNormal;
      if(fontId == 1){
         font = MapScreen.fontAlt;
         extraWidth = fontBankOffset;
      }

      for(int i = 0; i < text.length; i++){
         // The stored width lives in bits 16–23; it is extracted and then subtracted so that only
         // the glyph code remains before the new width is added.
         int oldWidth = (text[i] & 0x00ffffff) >> 16;
         text[i] -= oldWidth << 16;

         // Entries that are negative after clearing receive no width.
         if(text[i] >= 0){
            // Code 254 is the space glyph and gets a fixed width of 4, stored as 0x00040000.
            if(text[i] == 254){//space
               text[i] += 0x00040000;
            }else if(text[i] < 251){
               // Codes below 251 use the width of font frame code + 1. If frame 1 is 6 pixels
               // wide, code 0 becomes 6 << 16, which is 393216.
               int width =  font.sheet.getFrameBounds(text[i] + 1)[2] + extraWidth;
               text[i] += width << 16;
            }
         }
      }
   }

   /**
    * The extra pixel per glyph that applyGlyphWidths adds for font 1.
    */
   private static int fontBankOffset = 1;

   /**
    * Holds 209 encoded game texts, read in file order by loadTextTable.
    */
   static int[][] textTable = new int[209][];

//process game text from resource
   protected static void loadTextTable(String resourceName){
      // Old entries are released before the new language file is read, so both sets are never held
      // at once.
      for (int i = 0; i < textTable.length; i++) {
         textTable[i] = null;//clean elements to force gc
      }
      System.gc();


      // The resource name selects the file, so calling this again with another name replaces every
      // entry.
      DataInputStream stream = openResource(resourceName);

      for(int textIndex = 0; textIndex < textTable.length; textIndex++){
         try{
            // Each entry is an int length followed by that many bytes, each byte being one glyph
            // code.
            int length = stream.readInt();
            textTable[textIndex] = new int[length];

            int[] destination = textTable[textIndex];

            {
               byte temp = 0;

               try{
                  for(int i = 0; i < destination.length; i++){
                     // Bytes are read unsigned, so a stored -2 becomes glyph code 254.
                     destination[i] = ((temp = stream.readByte()) < 0) ? (temp + 256) : temp;
                  }
               }catch(Exception cause){
                  System.out.println("Error during reading text");
               }
            }

            // When Main.paused is set, entries 4 and 5 get "DEMO" and a space in front; they
            // always get two line breaks and the MIDlet-Version value appended.
            if(textIndex == 4 || textIndex == 5){
               if(Main.paused){
                  textTable[textIndex] = joinText(encodeText("DEMO", true), textTable[textIndex], 1, 0);
               }

               // The doubled backslashes put a literal backslash and n into the string, which
               // encodeText turns into line-break glyphs.
               textTable[textIndex] = joinText(textTable[textIndex], encodeText(new StringBuffer().append("\\n\\n").append(midlet.getAppProperty("MIDlet-Version")).toString(), true), 0, 0);
            }
            // A failure in one entry is logged and the loop moves on, reading the next entry from
            // wherever the stream stopped.
            applyGlyphWidths(textTable[textIndex], 0);
         }catch(Exception cause){
            cause.printStackTrace();
            System.out.println("Error during reading " + resourceName + " in line: " + textIndex);
         }
      }
      try{
         stream.close();
      }catch(Exception cause){}
      // Entry 12 absorbs entries 13 to 20 in order; entry 19 is included only when more than one
      // language is listed.
      textTable[12] = joinText(textTable[12], textTable[13], 0, 0);
      textTable[12] = joinText(textTable[12], textTable[14], 0, 0);
      textTable[12] = joinText(textTable[12], textTable[15], 0, 0);
      textTable[12] = joinText(textTable[12], textTable[16], 0, 0);
      textTable[12] = joinText(textTable[12], textTable[17], 0, 0);
      textTable[12] = joinText(textTable[12], textTable[18], 0, 0);
      if(GameScreen.languageCodes.length > 1)
         textTable[12] = joinText(textTable[12], textTable[19], 0, 0);
      textTable[12] = joinText(textTable[12], textTable[20], 0, 0);
      applyGlyphWidths(textTable[12], 0);
   }

   /**
    * Converts each character through charToGlyph and then measures the result with font 0 or font
    * 1.
    */
   public static int[] encodeText(String text, boolean normalFont){
      int[] glyphs = new int[text.length()];

      for(int i = 0; i < glyphs.length; i++){
         glyphs[i] = charToGlyph(text, i);
         // A backslash followed by n yields 252 and blanks the n slot with -1, so a literal
         // backslash-n in "A\nB" encodes as {0, 252, -1, 1} before widths are added.
         if(glyphs[i] == 252){//"\n" escape: the 'n' slot is blanked
            glyphs[++i] = -1;
         }
      }

      // The flag selects the font used for width lookup only; the glyph codes are the same for
      // both fonts.
      if(normalFont)
         applyGlyphWidths(glyphs, 0);
      else
         applyGlyphWidths(glyphs, 1);

      return glyphs;
   }

   /**
    * Returns a new array holding textA, then gap space glyphs, then textB, re-measured with
    * fontId. "DEMO" joined with a 10-glyph text and a gap of 1 gives 15 entries, with a space at
    * index 4.
    */
   public static int[] joinText(int[] textA, int[] textB, int gap, int fontId){
      int[] text = new int[textA.length + textB.length + gap];

      System.arraycopy(textA, 0, text, 0, textA.length);
      System.arraycopy(textB, 0, text, textA.length + gap, textB.length);

      // Each gap slot receives the space glyph that encodeText produces for " ".
      for(int k = 0; k < gap; k++)
         text[textA.length + k] = encodeText(" ", true)[0];

      applyGlyphWidths(text, fontId);

      return text;
   }

   /**
    * Stored as pairs of code points; charToGlyph replaces a character equal to the first value of
    * a pair with the second value.
    */
   private static short[] charMapPairs = new short[]{
      97,65,98,66,99,67,100,68,101,69,102,70,103,71,104,72,105,73,106,74,
      107,75,108,76,109,77,110,78,111,79,112,80,113,81,114,82,115,83,116,
      84,117,85,118,86,119,87,120,88,121,89,122,90,48,48,49,49,50,50,51,
      51,52,52,53,53,54,54,55,55,56,56,57,57,44,44,46,46,58,58,34,34,47,
      47,63,63,33,33,39,39,40,40,41,41,161,161,191,191,224,192,225,193,
      229,197,227,195,228,196,226,194,230,198,231,199,232,200,233,201,
      234,202,235,203,236,204,237,205,238,206,239,207,223,223,241,209,
      242,210,243,211,244,212,245,213,246,214,42,42,248,216,249,217,250,
      218,251,219,252,220,253,221,254,222,223,223,36,36,35,35,45,45,43,
      43,37,37,42,42,169,169,64,64,38,38,339,338,1072,1040,1073,1041,1074,
      1042,1075,1043,1076,1044,1077,1045,1105,1025,1078,1046,1079,1047,
      1080,1048,1081,1049,1082,1050,1083,1051,1084,1052,1085,1053,1086,
      1054,1087,1055,1088,1056,1089,1057,1090,1058,1091,1059,1092,1060,
      1093,1061,1094,1062,1095,1063,1096,1064,1097,1065,1098,1066,1099,
      1067,1100,1068,1101,1069,1102,1070,1103,1071,269,268,271,270,283,
      282,328,327,345,344,353,352,357,356,367,366,382,381,261,260,263,
      262,281,280,322,321,324,323,347,346,378,377,380,379        
   };
//converts char to its appropriate table index
   public static int charToGlyph(String text, int pos){
      // Starts from the upper-cased character and falls back to 254, the space glyph, for anything
      // the branches below do not match.
      int result = -2;
      char val = text.charAt(pos);
      // Upper-casing first means letters of both cases reach the same branch.
      val = Character.toUpperCase(val);

// lower to upper case replacement
      for(int i = 0; i < charMapPairs.length; i += 2)
         if(val + 0 == charMapPairs[i])
            val = (char)charMapPairs[i + 1];
      // The pair scan does not stop at the first match, so a later pair can map the result again
      // before this default is set.
      result = 254;//default

      // Latin capitals map to 0–25, so 'C' becomes 2.
      if(val >= 'A' && val <= 'Z'){
         result = (byte)(val - 'A');
      }else if(val > 0x040f && val <= 0x042f){
         // Capital Cyrillic 0x0410–0x042F maps from 90 upward, so 0x0410 (1040) becomes 90.
         result = (byte)(val - 1039 + 90 - 1);
         // Code 96 is reserved for 0x0401, so results from 96 onward move up by one; 1046 gives 96
         // and becomes 97.
         if(result >= 96)
            result = (byte)(result + 1);
      }else if(val == 0x0401){
         result = 96;
      }else if(val > 0x42f && val <= 0x44f){
         result = (byte)(val - 1071 + 90 - 1);
         if(result >= 96)
            result = (byte)(result + 1);
      }else if(val >= 'a' && val <= 'z'){
         result = (byte)(val + 0 - 'a');
      }else if(val >= '0' && val <= '9'){
         // Digits follow the letters, so '0' becomes 26 and '9' becomes 35.
         result = (byte)(val + 26 - '0');
      }else if(val == ','){
         result = 36;
      }else if(val == '\\'){
         // A backslash counts as a line break only when the next character is n or N; otherwise it
         // stays a space. This needs a character after the backslash.
         result = ((text.charAt(pos + 1) == 'n') || (text.charAt(pos + 1) == 'N') ? 252 : result);
      }else if(val == '.'){
         result = 37;
      }else if(val == 0x010c){
         result = 123;
      }else if(val == 0x010e){
         result = 124;
      }else if(val == 0x011a){
         result = 125;
      }else if(val == 0x0147){
         result = 126;
      }else if(val == 0x0158){
         result = 127;
      }else if(val == 0x0160){
         result = 128;
      }else if(val == 0x0164){
         result = 129;
      }else if(val == 0x016e){
         result = 130;
      }else if(val == 0x017d){
         result = 131;
      }else if(val == 0x00DF){
         result = 64;
      }else if(val == 0x0104){
         result = 132;
      }else if(val == 0x0106){
         result = 133;
      }else if(val == 0x0118){
         result = 134;
      }else if(val == 0x0141){
         result = 135;
      }else if(val == 0x0143){
         result = 136;
      }else if(val == 0x015A){
         result = 137;
      }else if(val == 0x0179){
         result = 138;
      }else if(val == 0x017B){
         result = 139;
      }else if(val == ':'){
         result = 38;
      }else if(val == '"'){
         result = 39;
      }else if(val == '/'){
         result = 40;
      }else if(val == '?'){
         result = 41;
      }else if(val == '!'){
         result = 42;
      }else if(val == '\'' || val == '\u00b4' || val == '`'){
         result = 43;
      }else if(val == '('){
         result = 44;
      }else if(val == ')'){
         result = 45;
      }else if(val == '$'){
         result = 80;
      }else if(val == '~'){
         result = 251;
      }else if(val == '#'){
         result = 81;
      }else if(val == '-'){
         result = 82;
      }else if(val == '+'){
         result = 83;
      }else if(val == '%'){
         result = 84;
      }else if(val == '*'){
         result = 85;
      }else if(val == '@'){
         result = 87;
      }else if(val == '\u00a9'){
         result = 86;
      }else if(val == '&'){
         result = 88;
      }else if(val == 0x0153){
         result = 89;
      }else if(val == 0x00A1){
         result = 46;
      }else if(val >= 0x00BF && val < 0x00DF){
         // The range 0x00BF–0x00DE maps to 47–78, so 0x00C0 becomes 48.
         result = (byte)(val + 47 - 0x00BF);
      }else if(val == '\n'){
         // A real newline character gets 253, which is separate from the escaped form, 252.
         result = 253;
      }

      return result;
   }

/**
 * Decodes one-, two- and three-byte UTF-8 sequences into chars, so the result can be shorter than
 * the buffer.
 */
private static String decodeUtf8(byte[] buffer){
	char[] conv = new char[buffer.length];
	int pos = 0;

	for(int i = 0; i < buffer.length; i++){
		// Masking with 0xFF turns the signed byte into 0–255.
		int c = buffer[i]&0xFF;//byte -> unsigned int
		if(c < 128){
			conv[pos++] = (char)c;
		}else if(c < 224){
			// For a two-byte sequence, the low five bits of the lead byte give the upper bits. C3
			// A9 gives (3 << 6) | 41, which is 233.
			c = ((c & 31) << 6);

			i++;
			c |= (buffer[i]&63);

			conv[pos++] = (char)c;
		}else{
			// Any lead byte from 224 upward is read as a three-byte sequence, combining 4 + 6 + 6
			// bits.
			int c1 = (c & 15) << 12;

			i++;
			c1 |= (buffer[i]&63) << 6;

			i++;
			c1 |= buffer[i]&63;
			// Value 65279 is the byte order mark, which is dropped, so it never shows up in parsed
			// text.
			if(c1 != 65279)//skip byte order mark
				conv[pos++] = (char)c1;
		}
	}
	// Only the decoded part is kept; unfilled buffer bytes decode as NUL characters.
	return new String(conv, 0, pos);
}




/**
 * Reads the [lang] list from a root-level file into parallel GameScreen arrays of codes,
 * upper-cased names and encoded name labels.
 */
static void loadLanguages(String filename){
	Vector keys = new Vector();
	Vector vals = new Vector();

    String newLine = new String(new char[]{'\n'});

	// Unlike openResource, the path has no /res/ prefix.
	InputStream in = new String().getClass().getResourceAsStream(new StringBuffer().append("/").append(filename).toString());
    DataInputStream stream = new DataInputStream(in);

    // Only the first 3000 bytes are read.
    byte[] buffer = new byte[3000];
	try{
		readAll(stream, buffer);
		stream.close();
        System.gc();
	}catch(Exception cause){}

    int indexA = 0;
    int indexB = 0;

    String xml = decodeUtf8(buffer);

	indexB = xml.indexOf("[lang]");
	indexA = xml.indexOf(newLine, indexB);

	boolean active = true;
	// Each pass takes the text between consecutive line breaks; the loop ends at the first line of
	// one character or less, or when no further line break exists.
	while(active &&
			(indexB = indexA + 1) > 0 &&
			(indexA = xml.indexOf(newLine, indexB)) > 0){
		String txt = "";
		txt = xml.substring(indexB, indexA);
		if(txt.length() > 1){
			keys.addElement(txt.substring(0, 2));
			// The first two characters are the code, and the name runs from after the first comma
			// to one character before the line break. "en,English\r" gives "en" and "English".
			vals.addElement(txt.substring(txt.indexOf(",") + 1, txt.length() - 1));
		}else{
			active = false;
		}
	}

	GameScreen.languageCodes = new String[keys.size()];
	GameScreen.languageNames = new String[vals.size()];

	GameScreen.languageLabels = new int[vals.size()][];

	for(int i = 0; i < GameScreen.languageCodes.length; i++){
		GameScreen.languageCodes[i] = (String)(keys.elementAt(i));

		// Names are upper-cased before encoding.
		GameScreen.languageNames[i] = ((String)vals.elementAt(i)).toUpperCase();

		// The labels are encoded with font 0.
		GameScreen.languageLabels[i] = encodeText(GameScreen.languageNames[i], true);
	}






}

	/**
	 * Opens a /res/ resource and reads one byte. Any exception from opening or reading reaches the
	 * caller, which can use this to test whether the resource is readable.
	 */
	static void probeResource(String filename) throws IOException{
		InputStream in = new String().getClass().getResourceAsStream(new StringBuffer().append("/res/").append(filename).toString());
		DataInputStream stream = new DataInputStream(in);

		stream.read();
		stream.close();
	}

	/**
	 * Sets GameScreen.linkUrl from the portal= line after [urls] in lang.txt, or to null when
	 * either is missing.
	 */
	static void loadPortalUrl(){
		
		InputStream in = new String().getClass().getResourceAsStream(new StringBuffer().append("/lang.txt").toString());
        byte[] buffer = new byte[2000];

        String xml = null;

		try{
			readAll(in, buffer);
            in.close();
            System.gc();

			xml = decodeUtf8(buffer);
		}catch(Exception cause){
			
		}
	 	int indexA = xml.indexOf("[urls]");
		// The check is > 0, so a [urls] tag at the very first character counts as missing.
		if(indexA > 0){
			int indexB = xml.indexOf("portal=", indexA);
			if(indexB < 0){
				GameScreen.linkUrl = null;
				return;
			}else{
				// The value ends one character before the line break, which drops the carriage
				// return.
				String url = xml.substring(indexB + "portal=".length(), xml.indexOf(new String(new char[]{'\n'}), indexB + "portal=".length() ) - 1);
				GameScreen.linkUrl = url;
			}
		}else{
			GameScreen.linkUrl = null;
		}
	}

	/**
	 * Same lookup as loadPortalUrl, but for the community= line, setting GameScreen.submitUrl.
	 */
	static void loadCommunityUrl(){
		
		InputStream in = new String().getClass().getResourceAsStream(new StringBuffer().append("/lang.txt").toString());
        byte[] buffer = new byte[2000];

        String xml = null;

		try{
			readAll(in, buffer);
            in.close();
            System.gc();

			xml = decodeUtf8(buffer);
		}catch(Exception cause){
			
		}
	 	int indexA = xml.indexOf("[urls]");
		if(indexA > 0){
			int indexB = xml.indexOf("community=", indexA);
			// A position of 0 is treated as missing here as well.
			if(indexB <= 0){
				GameScreen.submitUrl = null;
				return;
			}else{
				String url = xml.substring(indexB + "community=".length(), xml.indexOf(new String(new char[]{'\n'}), indexB + "community=".length() ) - 1);
				GameScreen.submitUrl = url;
			}
		}else{
			GameScreen.submitUrl = null;
		}
	}

   /**
    * Reads the [demo] section of lang.txt for the current language: it turns on demo mode through
    * Main.paused, encodes the message and stores the purchase link. It needs
    * GameScreen.languageCodes and languageIndex to be set.
    */
   static void loadDemoInfo(){
   
   
   	// Defaults are set first, so a file without [demo] leaves an empty message and no link.
   	GameScreen.demoText = new int[0];
   	GameScreen.buyUrl = null;

      	int indexA;
      	int indexB;
      	int indexC;
      	int indexD;
   	
   	InputStream in = new String().getClass().getResourceAsStream(new StringBuffer().append("/lang.txt").toString());
	byte[] buffer = new byte[2000];
	String str = null;
	try{
		// A single read call, so only the bytes that this one read returns are decoded.
		in.read(buffer);
		in.close();
      		System.gc();
		str = decodeUtf8(buffer);
	}catch(Exception cause){
	}
	indexA = str.indexOf("[demo]");
	if(indexA > 0){
		// Main.paused set here later makes loadTextTable prefix "DEMO" to entries 4 and 5.
		Main.paused = true;
		// The message follows the "msg__" + language code + "=" key, for example msg__en=, and
		// ends one character before the line break.
		indexB = str.indexOf(new StringBuffer().append("msg__").append(GameScreen.languageCodes[GameScreen.languageIndex]).append("=").toString(), indexA) +
			new StringBuffer().append("msg__").append(GameScreen.languageCodes[GameScreen.languageIndex]).append("=").toString().length();
		GameScreen.demoText = encodeText(str.substring(indexB, str.indexOf(new String(new char[]{'\n'}), indexB) - 1), true);
		
		try{
			// The link follows the "url__" + code + "=" key in the same way; any exception while
			// reading it leaves buyUrl null.
			indexC = str.indexOf(new StringBuffer().append("url__").append(GameScreen.languageCodes[GameScreen.languageIndex]).append("=").toString(), indexA) +
				new StringBuffer().append("url__").append(GameScreen.languageCodes[GameScreen.languageIndex]).append("=").toString().length();
			indexD = str.indexOf(new String(new char[]{'\n'}), indexC);
			if(indexC >= 0)
				GameScreen.buyUrl = str.substring(indexC, indexD - 1);
			else
				GameScreen.buyUrl = null;
		}catch(Exception e){
			GameScreen.buyUrl = null;
			System.out.println("Error during reading demo url in lang.txt");
			e.printStackTrace();
		}
	}else
		Main.paused = false;
	
   }

	/**
	 * Vibrates the display for 200 ms unless the stored vibra setting is -1.
	 */
	public static void vibrate(int delay){
		if(PersistentStore.getInt("vibra") == -1)
			return;
		try{
	   	// Throttles vibration by ticks: with the last tick at 5, tick 14 vibrates (9 > 8), while
	   	// tick 13 does not.
	   	if(MapScreen.tickCounter - lastVibeTick > 8){
	   		Display.getDisplay(midlet).vibrate(200);
	   		lastVibeTick = MapScreen.tickCounter;
	   	}
	   }catch(Exception e){}
	}

}
