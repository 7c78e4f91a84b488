/*
 * Drives the running game through GameHarness key presses and checks the screens it reaches, the
 * fields it holds and what it writes to its stores. Each test starts its own harness in
 * try-with-resources, so it begins from a new install unless a saved home directory is passed back
 * in. Game state is read by reflection through gs, mem and text. Because screens change on the
 * game's own thread, the tests wait on that state with settle, press or waitFor. Expected texts
 * come either from the language resource files through fileText or from the game's own encoder.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.*;
import org.junit.Test;

/** Jobs J1, J2, J17-J21 on the running game: start-up, language, high scores, settings, help/about, link, exit. */
public class MenuJobsTest {
  /**
   * Default timeout in milliseconds for the waits below; a few waits use shorter fixed values.
   */
  private static final int S = 30_000;

  /** A static field of GameScreen (usable in wait conditions). */
  private static <T> T gs(GameHarness g, String field) {
    // Reflection failures become unchecked, so gs can be called inside the wait lambdas.
    try {
      return g.get("GameScreen", field);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static int id(GameHarness g) {
    // The explicit type witness fixes the generic return type; the value is then unboxed, so a
    // null screenId would throw.
    return MenuJobsTest.<Integer>gs(g, "screenId");
  }

  /** Waits until screen id is shown and no transition runs. */
  private static void settle(GameHarness g, int id) throws Exception {
    // Waiting only for the id could return while a transition still runs. The failure message
    // reports the id actually reached.
    assertTrue("screen " + id + " not reached (at " + id(g) + ")",
        GameHarness.waitUntil(() -> id(g) == id && !MenuJobsTest.<Boolean>gs(g, "transitioning"), S));
  }

  /** Presses key, then waits until GameScreen.field equals value. */
  private static void press(GameHarness g, int key, String field, Object value) throws Exception {
    // The press and the field change happen on different threads, so the wait, not the press,
    // decides the outcome.
    g.press(key);
    assertTrue(field + " != " + value, g.waitFor("GameScreen", field, value, S));
  }

  /** The game's value for key (PersistentStore, in memory; fields, as repeated Method.invoke fails in the MIDlet). */
  private static int mem(GameHarness g, String key) {
    try {
      // keys and values are parallel Vectors: the index of key in keys selects its byte array in
      // values. A missing key gives index -1, get throws, and the test sees an
      // IllegalStateException.
      Vector<?> keys = g.get("PersistentStore", "keys");
      // getInt reads the first four bytes big-endian, so a stored {0, 0, 0, 0x78, check} reads as
      // 120 and the trailing check byte is ignored.
      return ByteBuffer.wrap((byte[]) g.<Vector<?>>get("PersistentStore", "values").get(keys.indexOf(key))).getInt();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The low bytes (glyph numbers) of a game text. */
  private static int[] glyphs(int[] text) {
    // Every bit above the low byte is dropped, so two texts compare by glyph numbers alone.
    return Arrays.stream(text).map(c -> c & 0xff).toArray();
  }

  private static int[] text(GameHarness g, int n) throws Exception {
    // Reads the game's loaded table, so the result follows whichever language was loaded last.
    return glyphs(g.<int[][]>get("ResourceLoader", "textTable")[n]);
  }

  /** Text n of a language file, as the game's resource holds it. */
  private static int[] fileText(String lang, int n) throws Exception {
    // Each record is an int length followed by that many bytes; the records before n are read and
    // discarded.
    try (DataInputStream in = new DataInputStream(
        MenuJobsTest.class.getResourceAsStream("/res/lan__" + lang + ".txt_conv"))) {
      // There is no end test: an n past the last record makes readInt throw EOFException.
      for (int i = 0; ; i++) {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        // Bytes are widened unsigned, so 0xFE gives 254 rather than -2.
        if (i == n) return java.util.stream.IntStream.range(0, b.length).map(j -> b[j] & 0xff).toArray();
      }
    }
  }

  /** The game's own encoding of s, as glyph numbers. */
  private static int[] encode(GameHarness g, String s) throws Exception {
    // Passes true for the boolean parameter and keeps only the low bytes, so the result compares
    // directly with glyphs of the table texts.
    return glyphs((int[]) g.type("ResourceLoader").getMethod("encodeText", String.class, boolean.class)
        .invoke(null, s, true));
  }

  private static boolean startsWith(int[] a, int[] prefix) {
    // The length check must come first, because copyOf would pad a shorter array with zeros
    // instead of failing.
    return a.length >= prefix.length && Arrays.equals(Arrays.copyOf(a, prefix.length), prefix);
  }

  private static boolean endsWith(int[] a, int[] suffix) {
    // Without the length check, copyOfRange would get a negative start and throw.
    return a.length >= suffix.length && Arrays.equals(Arrays.copyOfRange(a, a.length - suffix.length, a.length), suffix);
  }

  @Test
  public void firstLaunchShowsStartScreensInOrderAndStoresAllSettings() throws Exception {
    // Taken before start, so the stored launch time in milliseconds can be bounded from both
    // sides.
    long t0 = System.currentTimeMillis();
    try (GameHarness g = GameHarness.start()) {
      // On a first launch the route to the menu includes 78, the language chooser; the restart
      // test expects the same list without it.
      assertEquals(List.of(79, 78, 76, 80, 75, 50), g.toMainMenu(false));
      assertEquals(List.of(0, 1, 11, 2, 5, 3, 4, 7, 6), new ArrayList<>(g.<Vector<?>>get("GameScreen", "menuItems")));
      // The keys of the BDaai store must match exactly: an extra or missing key fails the Set
      // comparison.
      Map<String, byte[]> p = g.pairs("BDaai");
      assertEquals(Set.of("sound", "vibra", "com", "lang", "selected", "dif", "sgv", "olhsid", "olhsfl", "olhsfk",
          "olhsra", "tutp", "tutdec", "ult", "ulz", "dt"), p.keySet());
      String[] ints = {"sound", "vibra", "com", "lang", "selected", "dif", "sgv", "tutp", "tutdec", "dt"};
      int[] want = {-1, 1, 1, 0, 1, 1, 0, -1, 0, 120}; // sound as answered (-7), selected by the chooser
      for (int i = 0; i < ints.length; i++) assertEquals(ints[i], want[i], g.stored(ints[i]));
      assertEquals(" ", new String(p.get("olhsid")));
      long launched = Long.parseLong(new String(p.get("olhsfl")));
      assertTrue(launched >= t0 && launched <= System.currentTimeMillis());
      // These two values only have to parse as ints; a non-numeric value throws
      // NumberFormatException.
      Integer.parseInt(new String(p.get("olhsfk")));
      Integer.parseInt(new String(p.get("olhsra")));
      assertArrayEquals(new byte[] {1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0}, p.get("ult"));
      assertArrayEquals(new byte[6], p.get("ulz"));
    }
  }

  @Test
  public void chooserPicksSecondLanguageAndSettingsSwitchBack() throws Exception {
    try (GameHarness g = GameHarness.start()) {
      // Waiting for 78 first keeps the key from acting on an earlier screen.
      assertTrue(g.waitFor("GameScreen", "screenId", 78, S));
      // The (short) cast matters if the harness compares boxed values, because Short 1 never
      // equals Integer 1.
      press(g, GameHarness.RIGHT, "languageIndex", (short) 1);
      g.toMainMenu(false);
      // Index 1 is the de file: text 0 must match it and differ from the en one.
      assertArrayEquals(fileText("de", 0), text(g, 0));
      assertFalse(Arrays.equals(fileText("en", 0), text(g, 0)));
      assertEquals(1, g.stored("lang"));
      assertEquals(1, g.stored("selected"));

      g.menu(2);
      settle(g, 2);
      press(g, GameHarness.DOWN, "settingsCursor", 1);
      press(g, GameHarness.DOWN, "settingsCursor", 2); // Sound, Vibration, Language
      press(g, GameHarness.RIGHT, "languageIndex", (short) 0);
      // The texts switch at once, but the stored lang stays 1 until the screen is left with the
      // right soft key.
      assertArrayEquals(fileText("en", 0), text(g, 0));
      assertEquals(1, g.stored("lang"));
      g.press(GameHarness.SOFT_RIGHT);
      settle(g, 50);
      assertEquals(0, g.stored("lang"));
    }
  }

  @Test
  public void chosenLanguageIsKeptOnRestartWithoutChooser() throws Exception {
    java.io.File home;
    try (GameHarness g = GameHarness.start()) {
      // Only home outlives the first harness, so the second start reuses the same store.
      home = g.home;
      assertTrue(g.waitFor("GameScreen", "screenId", 78, S));
      press(g, GameHarness.RIGHT, "languageIndex", (short) 1);
      g.toMainMenu(false);
    }
    try (GameHarness g = GameHarness.start(home)) {
      // No 78 here: a stored language skips the chooser on later starts.
      assertEquals(List.of(79, 76, 80, 75, 50), g.toMainMenu(false));
      assertArrayEquals(fileText("de", 0), text(g, 0));
      assertEquals(1, g.stored("lang"));
    }
  }

  @Test
  public void highScoreTableShowsDefaultsScrollsAndGoesBack() throws Exception {
    try (GameHarness g = GameHarness.start()) {
      g.toMainMenu(false);
      g.menu(5);
      settle(g, 5);
      StringBuilder table = new StringBuilder();
      // nameCodes and scores are parallel arrays in table order.
      int[][] names = g.get("HighScoreTable", "nameCodes");
      String[] scores = g.get("HighScoreTable", "scores");
      for (int i = 0; i < names.length; i++) {
        // 'A' + glyph rebuilds letters because A is glyph 0 and Z glyph 25; the defaults hold only
        // letters.
        for (int c : glyphs(names[i])) table.append((char) ('A' + c));
        table.append(' ').append(scores[i]).append(' ');
      }
      assertEquals("ACE 100 BLAZE 90 COMET 80 DASH 70 EMBER 60 FLINT 50 GALE 40 HAWK 30 ION 20 JET 10 ",
          table.toString());
      // key(true, ...) holds the key down and key(false, ...) releases it; scrolling is checked
      // while the key is held.
      g.key(true, GameHarness.DOWN);
      assertTrue(GameHarness.waitUntil(() -> MenuJobsTest.<Integer>gs(g, "scrollOffset") > 0, 5000));
      g.key(false, GameHarness.DOWN);
      g.key(true, GameHarness.UP);
      assertTrue(GameHarness.waitUntil(() -> MenuJobsTest.<Integer>gs(g, "scrollOffset") == 0, 5000));
      g.key(false, GameHarness.UP);
      g.press(GameHarness.SOFT_RIGHT);
      settle(g, 50);
    }
  }

  @Test
  public void settingsTogglesAreStoredOnLeaving() throws Exception {
    try (GameHarness g = GameHarness.start()) {
      g.toMainMenu(false);
      g.menu(2);
      settle(g, 2);
      g.press(GameHarness.RIGHT); // sound off -> on
      // mem reads the in-memory value, which changes with the press, while stored keeps the start
      // values until the screen is left.
      assertTrue(GameHarness.waitUntil(() -> mem(g, "sound") == 1, S));
      press(g, GameHarness.DOWN, "settingsCursor", 1);
      g.press(GameHarness.LEFT); // vibration on -> off
      assertTrue(GameHarness.waitUntil(() -> mem(g, "vibra") == -1, S));
      press(g, GameHarness.DOWN, "settingsCursor", 2);
      press(g, GameHarness.DOWN, "settingsCursor", 3);
      g.press(GameHarness.K5); // hints on -> off
      assertTrue(GameHarness.waitUntil(() -> mem(g, "com") == -1, S));
      assertEquals(List.of(-1, 1, 1), List.of(g.stored("sound"), g.stored("vibra"), g.stored("com")));
      g.press(GameHarness.SOFT_RIGHT);
      settle(g, 50);
      // Leaving with the right soft key writes all three toggles together.
      assertEquals(List.of(1, -1, -1), List.of(g.stored("sound"), g.stored("vibra"), g.stored("com")));
    }
  }

  @Test
  public void helpShowsHelpTextAndAboutShowsDemoAndVersion() throws Exception {
    try (GameHarness g = GameHarness.start()) {
      g.toMainMenu(false);
      g.menu(3);
      settle(g, 3);
      // Help is one joined text: it must begin with text 12 and end with text 20 of the en file.
      // What lies between is not checked.
      int[] help = glyphs(g.get("MapScreen", "textSource"));
      assertTrue(startsWith(help, fileText("en", 12)));
      assertTrue(endsWith(help, fileText("en", 20)));
      g.press(GameHarness.SOFT_RIGHT);
      settle(g, 50);
      g.menu(4);
      settle(g, 4);
      int[] about = glyphs(g.get("MapScreen", "textSource"));
      // About is compared with the game's own encoding of the expected strings, so the test does
      // not depend on particular glyph numbers.
      assertTrue(startsWith(about, encode(g, "DEMO ")));
      assertTrue(endsWith(about, encode(g, "1.0.0")));
      g.press(GameHarness.SOFT_RIGHT);
      settle(g, 50);
    }
  }

  @Test
  public void moreGamesRequestsPortalUrlAndStaysInMenu() throws Exception {
    try (GameHarness g = GameHarness.start()) {
      g.toMainMenu(false);
      // Fetched before the item is chosen, so the wait below can watch the request arrive in it.
      List<String> urls = g.platformRequests();
      g.menu(7);
      assertTrue(GameHarness.waitUntil(() -> !urls.isEmpty(), 10_000));
      assertEquals(List.of("http://localhost/games"), urls);
      // The request leaves the game on screen 50, still running.
      assertEquals(50, id(g));
      assertTrue(g.running());
    }
  }

  @Test
  public void exitDialogCancelsWithBackAndConfirmEndsMidlet() throws Exception {
    try (GameHarness g = GameHarness.start()) {
      g.toMainMenu(false);
      g.menu(6);
      assertTrue(g.waitFor("GameScreen", "screenId", 14, S));
      assertTrue(MenuJobsTest.<Boolean>gs(g, "dialogOpen"));
      // The right soft key cancels: screen 50 returns, the dialog closes and the MIDlet keeps
      // running.
      press(g, GameHarness.SOFT_RIGHT, "screenId", 50);
      assertFalse(MenuJobsTest.<Boolean>gs(g, "dialogOpen"));
      assertTrue(g.running());
      g.menu(6);
      assertTrue(g.waitFor("GameScreen", "screenId", 14, S));
      g.press(GameHarness.K5);
      // 5 confirmed the dialog; running() declares checked exceptions, so the lambda wraps them.
      assertTrue(GameHarness.waitUntil(() -> {
        try {
          return !g.running();
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }, S));
    }
  }
}
