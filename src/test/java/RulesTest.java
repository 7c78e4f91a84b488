/*
 * Calls the game's own classes by method handle and reflection inside a started install, checking
 * the rules the menu and play tests rest on. These cover stored values and their check byte, high
 * score records, the tower and level configs, text encoding and layout, resource loading, and
 * damage and reward sums. call finds a method by name and argument count, field opens private
 * fields, printed captures console output and lines reads a config file. Two tests restart an
 * install from its home directory to check what was persisted.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.lang.invoke.*;
import java.lang.reflect.*;
import java.nio.file.*;
import java.util.*;
import org.junit.Test;

/** The rules the jobs rest on, called in the game's own classes inside a started install (by reflection). */
public class RulesTest {

  /** Calls a game method by name and argument count (an instance method: the object first). By method handle:
   *  Method.invoke, inflated after 15 calls, fails on the MIDletClassLoader with an IllegalAccessError. */
  static Object call(GameHarness g, String cls, String name, Object... args) throws Throwable {
    Class<?> c = g.type(cls);
    for (Method m : c.getDeclaredMethods()) {
      // An instance method counts its receiver as one argument, so the object goes first. The
      // first match in getDeclaredMethods order wins, so overloads with equal counts cannot be
      // told apart.
      if (m.getName().equals(name) && m.getParameterCount() + (Modifier.isStatic(m.getModifiers()) ? 0 : 1) == args.length) {
        // privateLookupIn gives access to private members; invokeWithArguments spreads and unboxes
        // args to the parameter types.
        return MethodHandles.privateLookupIn(c, MethodHandles.lookup()).unreflect(m).invokeWithArguments(args);
      }
    }
    throw new NoSuchMethodException(cls + "." + name);
  }

  static Field field(Object o, String name) throws Throwable {
    // Only the object's own class is searched, so a field declared in a superclass throws
    // NoSuchFieldException.
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  interface Action {
    void run() throws Throwable;
  }

  /** What the game printed while r ran. */
  static String printed(Action r) throws Throwable {
    // System.out is swapped for a buffer and put back in finally, so a failing action still
    // restores the console.
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      r.run();
    } finally {
      System.setOut(out);
    }
    return buf.toString();
  }

  /** A text data file of the game, without its CR characters. */
  static List<String> lines(String resource) throws Throwable {
    try (InputStream in = RulesTest.class.getResourceAsStream(resource)) {
      // Reads the whole stream as UTF-8 and drops CR so CRLF files split cleanly; split also
      // discards trailing empty lines.
      return Arrays.asList(new String(in.readAllBytes(), "UTF-8").replace("\r", "").split("\n"));
    }
  }

  @Test
  public void storedIntsCarryACheckByteAndSurviveARestart() throws Throwable {
    File home;
    try (GameHarness g = GameHarness.start()) {
      home = g.home;
      call(g, "PersistentStore", "putInt", "t1", 120);
      // Four big-endian value bytes, then one check byte: 120 gives 0, 0, 0, 0x78, then 0x76.
      assertArrayEquals(new byte[] {0, 0, 0, 0x78, 0x76}, (byte[]) call(g, "PersistentStore", "getData", "t1"));
      // Zero, -1, a mixed bit pattern and the lowest int must all round-trip.
      for (int v : new int[] {0, -1, 0x12345678, Integer.MIN_VALUE}) {
        call(g, "PersistentStore", "putInt", "t1", v);
        assertEquals(v, call(g, "PersistentStore", "getInt", "t1"));
      }
      call(g, "PersistentStore", "putBytes", "t2", new byte[] {0, 0, 0, 5, 0x76}); // 0x76 checks 120, not 5
      // A check byte that does not match makes getInt return 0 and print a CRC-fail line, which
      // printed captures.
      String out = printed(() -> assertEquals(0, call(g, "PersistentStore", "getInt", "t2")));
      assertTrue(out, out.contains("CRC-fail in variable 't2'"));

      // saveEntry rewrites a key the store already holds, named in any case, and adds one put since the last save
      call(g, "PersistentStore", "putInt", "vibra", -1);
      call(g, "PersistentStore", "saveEntry", "VIBRA");
      call(g, "PersistentStore", "saveEntry", "t1");
      Map<String, byte[]> stored = g.pairs("BDaai");
      // -1 is stored as four 0xFF bytes plus its own check byte.
      assertArrayEquals(new byte[] {-1, -1, -1, -1, 0x42}, stored.get("vibra"));
      assertArrayEquals((byte[]) call(g, "PersistentStore", "getData", "t1"), stored.get("t1"));
      assertFalse(stored.containsKey("t2"));

      call(g, "PersistentStore", "putInt", "t1", 7);
      call(g, "PersistentStore", "putString", "t3", "Hawk");
      // saveAll writes t1 = 7 and t3, so the second start can read them back.
      call(g, "PersistentStore", "saveAll");
    }
    // The same home makes this start read what the first install saved.
    try (GameHarness g = GameHarness.start(home)) {
      assertEquals(-1, call(g, "PersistentStore", "getInt", "vibra"));
      assertEquals(7, call(g, "PersistentStore", "getInt", "t1"));
      assertEquals("Hawk", call(g, "PersistentStore", "getString", "t3"));
      assertEquals(0, call(g, "PersistentStore", "getInt", "t2")); // put but never saved
    }
  }

  @Test
  public void aNewHighScoreIsSortedInSavedAsTenRecordsAndReadBack() throws Throwable {
    File home;
    int[] name;
    try (GameHarness g = GameHarness.start()) {
      home = g.home;
      g.canvas();
      // A score equal to the lowest entry, 10, counts as a high score; one below it does not.
      assertEquals(true, call(g, "HighScoreTable", "isHighScore", 10)); // the lowest default entry
      assertEquals(false, call(g, "HighScoreTable", "isHighScore", 9));
      name = (int[]) call(g, "ResourceLoader", "encodeText", "JOHN DOE", true);
      // 55 goes in after 60, pushing each lower entry down one and dropping the last.
      call(g, "HighScoreTable", "addScore", name, 55);
      String[] scores = g.get("HighScoreTable", "scores");
      assertEquals(Arrays.asList("100", "90", "80", "70", "60", "55", "50", "40", "30", "20"), Arrays.asList(scores));
      assertArrayEquals(name, ((int[][]) g.get("HighScoreTable", "nameCodes"))[5]);

      Object table = g.get("Main", "highScores");
      // A single Method.invoke is used here; the failure noted on call comes only after repeated
      // calls.
      Method save = table.getClass().getDeclaredMethod("saveScores");
      save.setAccessible(true);
      assertEquals(true, save.invoke(table));
      List<byte[]> records = g.records("BDHab");
      assertEquals(10, records.size());
      // 8 glyph bytes (A=0, space 254, padding 0xFF), then the 5 score digits
      assertArrayEquals(new byte[] {0, 2, 4, -1, -1, -1, -1, -1, 0, 0, 1, 0, 0}, records.get(0));
      // Record 0 is ACE: glyphs 0, 2, 4, five 0xFF pads, then digits 0, 0, 1, 0, 0 for 100. Record
      // 5 is JOHN DOE: J 9, O 14, H 7, N 13, the space 254 (stored as -2), D 3, O 14, E 4, then 0,
      // 0, 0, 5, 5.
      assertArrayEquals(new byte[] {9, 14, 7, 13, -2, 3, 14, 4, 0, 0, 0, 5, 5}, records.get(5));
      assertArrayEquals(new byte[] {8, 14, 13, -1, -1, -1, -1, -1, 0, 0, 0, 2, 0}, records.get(9)); // Ion; Jet 10 dropped
    }
    try (GameHarness g = GameHarness.start(home)) {
      g.toMainMenu(false);
      assertEquals("55", ((String[]) g.get("HighScoreTable", "scores"))[5]);
      int[] read = ((int[][]) g.get("HighScoreTable", "nameCodes"))[5];
      // applyGlyphWidths is run on the name read from the records before the widths are compared.
      call(g, "ResourceLoader", "applyGlyphWidths", read, 0); // as the table screen draws it
      assertEquals("the name is as wide as before the restart, its space too",
          call(g, "MapScreen", "textWidth", call(g, "ResourceLoader", "encodeText", "JOHN DOE", true), 0),
          call(g, "MapScreen", "textWidth", read, 0));
    }
  }

  @Test
  public void towerAndLevelConfigsFillTheTablesTheGameUses() throws Throwable {
    try (GameHarness g = GameHarness.start()) {
      g.toMainMenu(false);
      List<String> towerTags = List.of("[range]", "[latency]", "[damage]", "[cost]");
      List<String> creepTags = List.of("[speed]", "[hitpoints]", "[value]", "[gDamage]", "[aDamage]", "[iDamage]", "[lDamage]");
      // Tower rows are indexed by type minus 101, creep rows by creepType itself.
      int[][] towers = g.get("UnitManager", "unitStats"), creeps = g.get("Enemy", "unitStats"), table = null;
      List<String> tags = null;
      List<String> t = lines("/res/tower_cfg.txt");
      int id = 0, checked = 0;
      // Each line is tried as a tag with the next line as its value; [type] and [creepType] switch
      // the table and tag list for the lines that follow.
      for (int i = 0; i + 1 < t.size(); i++) {
        String tag = t.get(i), v = t.get(i + 1);
        if (tag.equals("[type]")) {
          table = towers; tags = towerTags; id = Integer.parseInt(v) - 101;
        } else if (tag.equals("[creepType]")) {
          table = creeps; tags = creepTags; id = Integer.parseInt(v);
        } else if (tags != null && tags.contains(tag)) {
          // A tag's position in its list is its column, so [cost] is column 3 of a tower row.
          assertEquals(tag + " of " + id, Integer.parseInt(v), table[id][tags.indexOf(tag)]);
          checked++;
        } else if (tag.equals("[hpIncrease]")) {
          assertEquals(Integer.parseInt(v), (int) g.get("Enemy", "healthStep"));
        } else if (tag.equals("[valueIncrease]")) {
          assertEquals(Integer.parseInt(v), (int) g.get("Enemy", "rewardStep"));
        }
      }
      // 16 towers with 4 stats and 5 creep kinds with 7 stats give 99 values; a tag missing from
      // the file lowers the count.
      assertEquals(16 * 4 + 5 * 7, checked);
      // a placed tower takes range, cooldown and damage of its type
      call(g, "UnitManager", "addUnit", 109, 2, 3);
      int[] unit = ((int[][]) g.get("UnitManager", "units"))[0];
      // The first unit added fills row 0 of units.
      assertArrayEquals(new int[] {80, 40, 120}, new int[] {unit[5], unit[7], unit[8]});
      // a tower of type 102 takes an enemy that walks into its range as its target
      call(g, "UnitManager", "addUnit", 102, 5, 5);
      Object enemy = g.type("Enemy").getConstructor(int.class, int.class, int.class).newInstance(0, 1, 0);
      // The enemy sits at pixel (100, 96), 20 and 16 px past the corner of the tower's cell at 16
      // px a tile.
      field(enemy, "pixelX").set(enemy, 5 * 16 + 20);
      field(enemy, "pixelY").set(enemy, 5 * 16 + 16);
      ((Object[]) g.get("MapScreen", "enemies"))[0] = enemy;
      call(g, "UnitManager", "updateUnits");
      // Column 9 of the second tower's row must no longer be -1 once updateUnits has run.
      assertNotEquals(-1, ((int[][]) g.get("UnitManager", "units"))[1][9]);

      List<String> zones = List.of("[zSlow]", "[zArmour]", "[zAir]", "[zIce]", "[zLightning]", "[zDoor]");
      // itemCounts columns for the zone tags start at 1, so [zSlow] is column 1.
      int[][] itemCounts = g.get("MapScreen", "levelItemCounts");
      byte[][][][] waves = g.get("MapScreen", "levelData");
      List<Integer> towersSoFar = new ArrayList<>(), zonesSoFar = new ArrayList<>();
      List<String> l = lines("/res/level_cfg.txt");
      // lv stays -1 until the first [levelnumber]; a level tag before it would index -1 and throw.
      int lv = -1;
      for (int i = 0; i + 1 < l.size(); i++) {
        String tag = l.get(i), v = l.get(i + 1);
        if (tag.equals("[levelnumber]")) lv = Integer.parseInt(v) - 1;
        else if (tag.equals("[credits]")) assertEquals(Integer.parseInt(v), ((int[]) g.get("MapScreen", "levelMoney"))[lv]);
        else if (zones.contains(tag)) assertEquals(tag + lv, Integer.parseInt(v), itemCounts[lv][zones.indexOf(tag) + 1]);
        else if (tag.equals("[ULtowers]")) assertUnlocked(v, towersSoFar, ((int[][]) g.get("MapScreen", "levelUnits"))[lv]);
        else if (tag.equals("[ULzones]")) assertUnlocked(v, zonesSoFar, ((int[][]) g.get("MapScreen", "levelItems"))[lv]);
        else if (tag.equals("[waves]")) {
          int w = 0;
          // The wave lines are read inside the outer loop by advancing i to [/waves], so the outer
          // loop resumes after the block.
          for (String wave; !(wave = l.get(++i)).equals("[/waves]"); w++) {
            // For example, 2|1,5|3,2 is two groups, stored as {1, 5, 2} and {3, 2, 2}: kind,
            // count, then the enemy level.
            String[] p = wave.split("\\|"); // enemy level|kind,count|kind,count...
            assertEquals("groups of wave " + w + " level " + lv, p.length - 1, waves[lv][w].length);
            for (int k = 1; k < p.length; k++) {
              String[] kc = p[k].split(",");
              assertArrayEquals("wave " + w + " level " + lv, new byte[] {Byte.parseByte(kc[0]), Byte.parseByte(kc[1]),
                  Byte.parseByte(p[0])}, waves[lv][w][k - 1]);
            }
          }
          assertEquals("waves of level " + lv, w, waves[lv].length);
        }
      }
      // The last [levelnumber] must be 16.
      assertEquals(15, lv);
    }
  }

  /** Each level unlocks what its line lists (x: nothing) on top of what the levels before it did. */
  static void assertUnlocked(String line, List<Integer> soFar, int[] unlocked) {
    // soFar is shared across calls and only grows, so the levels must be fed in file order. For
    // example, "101,102" followed by "x" expects {101, 102} both times.
    if (!line.equals("x")) for (String s : line.split(",")) soFar.add(Integer.valueOf(s.trim()));
    int[] expected = soFar.stream().mapToInt(Integer::intValue).sorted().toArray();
    // Both sides are sorted, so the order in the file and in the game does not matter.
    assertArrayEquals(line, expected, Arrays.stream(unlocked).sorted().toArray());
  }

  @Test
  public void textsMapToTheGlyphsOfTheirSourceUmlautsIncluded() throws Throwable {
    try (GameHarness g = GameHarness.start()) {
      assertTrue(g.waitFor("GameScreen", "screenId", 78, 30_000)); // language chooser: fonts loaded, no texts yet
      // Lower and upper case share a glyph, digits start at 26 after Z, and € and ^ get 254 like
      // the space.
      String chars = "AZaz09,.:?!-%ÄÖÜäöüßÉ€^ ";
      int[] glyphs = {0, 25, 0, 25, 26, 35, 36, 37, 38, 41, 42, 82, 84, 52, 70, 76, 52, 70, 76, 64, 57, 254, 254, 254};
      for (int i = 0; i < chars.length(); i++) {
        assertEquals("glyph of " + chars.charAt(i), glyphs[i], call(g, "ResourceLoader", "charToGlyph", chars, i));
      }
      // The Java literal holds a backslash and an n, two characters, which come out as 252 and
      // 0xFFFF.
      int[] umlauts = (int[]) call(g, "ResourceLoader", "encodeText", "Ä ö\\nß", true);
      assertArrayEquals(new int[] {52, 254, 70, 252, 0xFFFF, 64}, Arrays.stream(umlauts).map(c -> c & 0xFFFF).toArray());
      // Bits above 16 hold the font data and must be non-zero for these letters.
      for (int i : new int[] {0, 2, 5}) assertTrue("font 0 draws glyph " + i, umlauts[i] >> 16 > 0);

      for (String lang : new String[] {"de", "en"}) {
        // Each load replaces textTable, which the loop then compares with the source lines.
        call(g, "ResourceLoader", "loadTextTable", "lan__" + lang + ".txt_conv");
        int[][] texts = g.get("ResourceLoader", "textTable");
        int n = 0;
        // Source lines are id=text; basedir falls back to the working directory.
        for (String line : Files.readAllLines(Path.of(System.getProperty("basedir", "."), "res-src", "lan__" + lang + ".txt"))) {
          int k = line.indexOf('=');
          if (line.startsWith("#") || k < 0) continue;
          int id = Integer.parseInt(line.substring(0, k));
          if (id == 4 || id == 5 || id == 12) continue; // joined with the version and the other help pages
          int[] src = (int[]) call(g, "ResourceLoader", "encodeText", line.substring(k + 1), true);
          assertArrayEquals(lang + " text " + id, Arrays.stream(src).map(c -> c & 0xFF).toArray(),
              Arrays.stream(texts[id]).map(c -> c & 0xFF).toArray());
          n++;
        }
        // 206 lines are compared per language, so adding or dropping a source line changes this
        // count.
        assertEquals(206, n);
      }
      // a word wider than its box stays on one line, or breaks after a ~ in it
      g.toMainMenu(false);
      String word = "A".repeat(40);
      // First forty As with no ~, then thirty As, a ~ and thirty more.
      for (String text : new String[] {word, word.substring(10) + "~" + word.substring(10)}) {
        int[] encoded = (int[]) call(g, "ResourceLoader", "encodeText", text, true);
        short[] lines = new short[8];
        call(g, "MapScreen", "layoutText", encoded, 0, 0, lines);
        int at = text.indexOf('~') + 1; // 0: none
        // lines[1] must equal the text's length, 40, when there is no ~, or 31, the index just
        // after the ~.
        assertEquals(text, at == 0 ? encoded.length : at, lines[1]);
      }
    }
  }

  @Test
  public void spritePacksMapsAndMissingFilesLoadAsTheGameExpects() throws Throwable {
    try (GameHarness g = GameHarness.start()) {
      g.toMainMenu(false); // every pack is loaded by now; reloading them here races with no loader
      int[][] groups = g.get("ResourceLoader", "frameGroups");
      String[] names = g.get("ResourceLoader", "resourceNames");
      // Each pack is reloaded with its output captured: any ERROR printed fails, and every sprite
      // index below the pack's frame-group count must give a sprite.
      for (int pack = 0; pack < groups.length; pack++) {
        int p = pack;
        String out = printed(() -> call(g, "ResourceLoader", "loadPack", p));
        assertFalse(names[pack] + ": " + out, out.contains("ERROR"));
        for (int i = 0; i < groups[pack].length; i++) assertNotNull(names[pack] + " sprite " + i, call(g, "ResourceLoader", "getSprite", i));
      }
      assertNull(call(g, "ResourceLoader", "getSprite", -1));

      call(g, "ResourceLoader", "loadLevelExp", 0); // l1.exp: 20x15 tiles of 16 px, road from (0,7) to the right edge
      assertArrayEquals(new int[] {16, 20, 15}, new int[] {g.get("MapScreen", "tileWidth"), g.get("MapScreen", "mapWidth"),
          g.get("MapScreen", "mapHeight")});
      int[] map = g.get("MapScreen", "mapData");
      assertEquals(0, map[7 * 20]); // road
      assertEquals(10, map[0]); // buildable
      Vector<?>[] paths = g.get("MapScreen", "pathLists");
      assertArrayEquals(new int[] {0, 7}, (int[]) paths[0].lastElement()); // enemies walk from the last point
      assertArrayEquals(new int[] {4, 11}, (int[]) paths[1].elementAt(6)); // the second path's lower turn

      // a frame read from a stream that gives one byte a read, at (1, 2) in its 8 x 8 tile, drawn mirrored
      java.awt.image.BufferedImage red = new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB);
      for (int i = 0; i < 4; i++) red.setRGB(i % 2, i / 2, 0xFF0000);
      ByteArrayOutputStream png = new ByteArrayOutputStream(), pack = new ByteArrayOutputStream();
      javax.imageio.ImageIO.write(red, "png", png);
      byte[] p = png.toByteArray(); // signature (8 bytes), IHDR (25), image data, IEND (12)
      DataOutputStream d = new DataOutputStream(pack);
      d.write(new byte[] {1, 0, 8, 0, 8, 0, 1, 2, 0}); // 1 frame, 8 x 8, no sections; frame at (1, 2), no subsections
      // The stored length leaves out 20 bytes, the 8-byte signature and the 12-byte IEND, so only
      // IHDR and the image data go in.
      d.writeInt(p.length - 20);
      d.write(p, 8, p.length - 20);
      // Hands out at most one byte per read, so the loader's reads must loop until they have all
      // they asked for.
      InputStream bytewise = new FilterInputStream(new ByteArrayInputStream(pack.toByteArray())) {
        @Override public int read(byte[] b, int off, int len) throws IOException {
          return super.read(b, off, Math.min(len, 1));
        }
      };
      // privateLookupIn reaches the InputStream constructor even when it is not public.
      Object sprite = MethodHandles.privateLookupIn(g.type("SpriteSheet"), MethodHandles.lookup())
          .unreflectConstructor(g.type("SpriteSheet").getDeclaredConstructor(InputStream.class)).invoke(bytewise);
      Object image = call(g, "javax.microedition.lcdui.Image", "createImage", 8, 8);
      call(g, "SpriteSheet", "paintFrame", sprite, call(g, "javax.microedition.lcdui.Image", "getGraphics", image), 0, 0, 1, 2);
      int[] rgb = new int[64];
      call(g, "javax.microedition.lcdui.Image", "getRGB", image, rgb, 0, 8, 0, 0, 8, 8);
      for (int i = 0; i < 64; i++) {
        // Pixels left white count as not drawn; the 2 x 2 red block must cover exactly x 5 to 6, y
        // 2 to 3.
        boolean drawn = i % 8 >= 5 && i % 8 <= 6 && i / 8 >= 2 && i / 8 <= 3; // x 8 - 1 - 2 = 5, y 2
        assertEquals("pixel " + i % 8 + "," + i / 8, drawn, (rgb[i] & 0xFFFFFF) != 0xFFFFFF);
      }

      // An existing file passes; a missing one must throw.
      call(g, "ResourceLoader", "probeResource", "splash1.png");
      try {
        call(g, "ResourceLoader", "probeResource", "splash2.png");
        fail("a missing file must throw: the splash count ends there");
      } catch (Exception expected) {
      }
      // openResource still returns a non-null result for the same missing name.
      assertNotNull(call(g, "ResourceLoader", "openResource", "splash2.png"));
    }
  }

  @Test
  public void damageFollowsResistancesAndZonesAndKillsPayTheirRewards() throws Throwable {
    try (GameHarness g = GameHarness.start()) {
      g.toMainMenu(false);
      g.set("MapScreen", "frame", 1000); // no slow or burn window left from frame 0
      MethodHandle enemy = MethodHandles.privateLookupIn(g.type("Enemy"), MethodHandles.lookup())
          .unreflectConstructor(g.type("Enemy").getConstructor(int.class, int.class, int.class));
      // {zone, damage type, hp lost} for 1000 on a tank (ground 60 %, air 100 %, ice 120 %, lightning/burn 150 %):
      // zone 2 adds 15 % to all, zones 3/4/5 add 30 % to air (3) / ice (4) / lightning (5)
      int[][] hits = {{0, 10, 600}, {2, 10, 690}, {3, 3, 1300}, {4, 4, 1560}, {5, 5, 1950}, {3, 10, 600}, {4, 5, 1500},
          {2, 4, 1380}, {5, 6, 1500}, {1, 10, 600}};
      // For example, zone 2 with type 10: 1000 at 60 % is 600, plus 15 % is 690. Zone 4 with type
      // 4: 1200, plus 30 % is 1560.
      for (int[] h : hits) {
        Object e = enemy.invoke(1, 1, 0);
        // hp is set high so no hit kills, and the loss equals the damage.
        field(e, "hp").set(e, 100_000);
        field(e, "tileType").set(e, h[0]);
        call(g, "Enemy", "takeDamage", e, 1000, h[1]);
        assertEquals("zone " + h[0] + ", damage type " + h[1], h[2], 100_000 - (int) field(e, "hp").get(e));
      }
      // within 4 frames of a lightning hit an enemy takes 20 % more
      Object e = enemy.invoke(1, 1, 0);
      field(e, "hp").set(e, 100_000);
      call(g, "Enemy", "takeDamage", e, 1000, 5);
      call(g, "Enemy", "takeDamage", e, 1000, 10);
      // 1500 from the lightning hit, then 600 raised by 20 % to 720.
      assertEquals(1500 + 720, 100_000 - (int) field(e, "hp").get(e));

      // campaign: a lane of 5 tanks (reward 40) pays 25 % when half of it is killed, the rest when it is cleared
      call(g, "MapScreen", "loadMapSprites"); // as a level start does: kills show coin icons
      @SuppressWarnings("unchecked") Vector<Object> lane = ((Vector<Object>[]) g.get("MapScreen", "laneQueues"))[0];
      // One group of 5 enemies of kind 1 at level 1, in one active lane with all 5 spawned.
      g.set("MapScreen", "waveData", new byte[][] {{1, 5, 1}});
      g.set("MapScreen", "laneCount", 1);
      ((boolean[]) g.get("MapScreen", "laneActive"))[0] = true;
      g.set("MapScreen", "spawnedCount", 5);
      int pending = g.get("MapScreen", "waveReward");
      for (int k = 0; k < 5; k++) lane.add(enemy.invoke(1, 1, k));
      // Adding the 5 tanks raises the pending reward by 5 x 40 = 200.
      assertEquals("the wave's total reward", pending + 200, (int) g.get("MapScreen", "waveReward"));
      int money = g.get("MapScreen", "money");
      short kills = ((short[]) g.get("MapScreen", "killCounts"))[1];
      for (int k = 0; k < 5; k++) {
        Object tank = lane.get(0);
        field(tank, "path").set(tank, new Vector<>(List.of(new int[2], new int[2])));
        call(g, "Enemy", "takeDamage", tank, 1000, 10);
        // After the third kill half the lane is down, and 25 % of 200, that is 50, has been paid.
        if (k == 2) assertEquals(50, (int) g.get("MapScreen", "money") - money);
      }
      assertEquals(200, (int) g.get("MapScreen", "money") - money);
      assertEquals(kills + 5, ((short[]) g.get("MapScreen", "killCounts"))[1]);
      // Campaign kills add no score.
      assertEquals(0, ((int[]) g.get("MapScreen", "killScores"))[1]);

      // endless: a kill scores reward x wave (wave 3: 40 + 2 x 5 % valueIncrease, in whole credits 43)
      g.set("MapScreen", "levelType", 1);
      g.set("MapScreen", "laneCount", 0);
      e = enemy.invoke(1, 3, 0);
      assertEquals(43, field(e, "reward").get(e));
      field(e, "path").set(e, new Vector<>(List.of(new int[2], new int[2])));
      call(g, "Enemy", "takeDamage", e, 100_000, 10);
      // levelType is put back to 0 for the checks that follow.
      g.set("MapScreen", "levelType", 0);
      assertEquals(3 * 43, ((int[]) g.get("MapScreen", "killScores"))[1]);

      // on easy, each campaign wave's enemies have more hit points than the wave before
      g.set("GameScreen", "difficulty", 0);
      int hp = 0;
      for (int wave = 1; wave <= 3; wave++) {
        e = enemy.invoke(1, wave, 0);
        assertTrue("wave " + wave, (int) field(e, "maxHp").get(e) > hp);
        hp = (int) field(e, "maxHp").get(e);
      }
    }
  }
}
