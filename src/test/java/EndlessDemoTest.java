/*
 * Plays Endless mode and the trial clock through the running game, reading statics by reflection
 * and the store through GameHarness. toEndless, startEndless, play and escape lead, in that order,
 * from the main menu to a lost Endless level. The tests then check the score against per-kind kill
 * values, the high-score table written after name entry, the submit and buy URLs, and the trial
 * seconds stored under dt. The getters turn reflection errors into unchecked exceptions so they
 * can run inside waitUntil lambdas.
 */
import static org.junit.Assert.*;

import java.util.*;
import org.junit.Test;

/** J15 Endless score, J16 high-score name entry and submit link, J22 the demo time limit; through the running game. */
public class EndlessDemoTest {
  static final int K5 = GameHarness.K5, BACK = GameHarness.SOFT_RIGHT;

  @Test
  public void endlessKillsEarnPointsAndAnEscapeShowsTheirTotal() throws Exception {
    try (GameHarness g = GameHarness.start()) {
      toEndless(g);
      List<Integer> shown = new ArrayList<>(); // briefing: x, y, tower for each unlocked small, then large tower
      for (String f : new String[] {"selectedSmallUnitPositions", "selectedLargeUnitPositions"}) {
        int[] p = g.get("GameScreen", f);
        // Each unit takes three ints, x, y and tower, so the tower ids sit at 2, 5, 8 and so on.
        for (int i = 2; i < p.length; i += 3) shown.add(p[i]);
      }
      Collections.sort(shown);
      // Only towers 105 and 107 are on offer.
      assertEquals(List.of(105, 107), shown);
      startEndless(g);
      assertEquals(1, (int) g.get("MapScreen", "levelType"));
      int[] value = new int[5];
      int[][] stats = g.get("Enemy", "unitStats");
      // value[k] is the reward column of enemy kind k's stats row.
      for (int k = 0; k < 5; k++) value[k] = stats[k][(int) g.get("Enemy", "statReward")];
      play(g, true); // wave 1: each kill earns its kind's value x 1
      // Waits until the kill scores add up to each kind's kills times its value; for example, 3
      // kills worth 10 and 1 worth 25 give 55. The sum must also be above 0, so the check cannot
      // pass before the first kill.
      assertTrue(GameHarness.waitUntil(() -> {
        int[] c = ints(g, "killScores");
        short[] kills = get(g, "killCounts");
        int due = 0;
        for (int k = 0; k < 5; k++) due += kills[k] * value[k];
        return sum(c) > 0 && sum(c) == due;
      }, 60_000));
      escape(g, true);
      int total = g.get("MapScreen", "score");
      // The final score is the sum of killScores.
      assertEquals(sum(ints(g, "killScores")), total);
      g.press(K5);
      assertTrue(g.waitFor("GameScreen", "screenId", 8, 10_000));
      // Going from the escape to screen 8 keeps the score.
      assertEquals(total, (int) g.get("MapScreen", "score"));
    }
  }

  @Test
  public void qualifyingScoreTakesANameSubmitsItAndSavesTheTable() throws Exception {
    try (GameHarness g = GameHarness.start()) {
      List<String> urls = g.platformRequests();
      toEndless(g);
      startEndless(g);
      play(g, true);
      assertTrue(GameHarness.waitUntil(() -> sum(ints(g, "killScores")) >= 10, 60_000));
      escape(g, true);
      int total = g.get("MapScreen", "score");
      g.press(K5);
      assertTrue(g.waitFor("GameScreen", "screenId", 8, 10_000));
      settle(g);
      g.press(K5);
      // A qualifying score leads on to name entry, screen 17.
      assertTrue(g.waitFor("GameScreen", "screenId", 17, 10_000));
      settle(g);
      g.press(K5); // A
      g.press(GameHarness.RIGHT);
      g.press(K5); // B
      for (int i = 0; i < 3; i++) g.press(GameHarness.LEFT); // B, A, delete, OK
      assertEquals(26, (int) g.get("GameScreen", "menuSelection"));
      g.press(K5);
      assertTrue(g.waitFor("GameScreen", "dialogOpen", true, 5_000)); // text 206: submit?
      // The table is not written before the submit question is answered.
      assertNull(g.records("BDHab"));
      g.press(K5);
      assertTrue(GameHarness.waitUntil(() -> !urls.isEmpty(), 10_000));
      String u = urls.get(0);
      // \Q...\E matches the fixed prefix literally; the rest requires a 32-digit hex sig, the
      // language, a hex s and the name AB.
      assertTrue(u, u.matches("\\Qhttp://localhost/highscores/submit?GID=1&sig=\\E[0-9a-f]{32}&l=en&s=[0-9a-f]+&n=AB"));
      String sig = u.replaceAll(".*sig=(\\w+)&.*", "$1"), s = u.replaceAll(".*&s=(\\w+)&.*", "$1");
      // The first two hex digits of s are a check byte and the rest is the value; parseLong and
      // then the int cast accept eight hex digits above 7fffffff without overflow.
      int v = (int) Long.parseLong(s.substring(2), 16), check = Integer.parseInt(s.substring(0, 2), 16);
      // The check byte plus the four bytes of v must be 0 mod 256. For example, v = 0x0102 has
      // bytes 2 and 1, so the check is 0xfd, and 253 + 3 = 256.
      assertEquals(0, (check + (v & 255) + (v >> 8 & 255) + (v >> 16 & 255) + (v >>> 24)) & 255);
      java.lang.reflect.Method hash = g.type("GameScreen").getDeclaredMethod("hashSignature", String.class, int.class);
      hash.setAccessible(true);
      // hashSignature is invoked with a null target, so it is static; v XOR its result for this
      // sig must give the score.
      assertEquals(total, v ^ (int) hash.invoke(null, sig, 1));
      assertTrue(g.waitFor("GameScreen", "screenId", 50, 10_000));
      List<Integer> want = new ArrayList<>(List.of(100, 90, 80, 70, 60, 50, 40, 30, 20));
      // The score goes after every entry at least as high. For example, 45 lands at index 6,
      // between 50 and 40, and a score of 50 would go after the existing 50.
      int at = 0;
      while (at < want.size() && want.get(at) >= total) at++;
      want.add(at, total); // 10 drops out
      List<byte[]> r = g.records("BDHab");
      assertNotNull("no table saved", r);
      List<Integer> scores = new ArrayList<>();
      for (byte[] b : r) {
        assertEquals(13, b.length);
        // Bytes 8 to 12 hold the score's decimal digits, most significant first; for example, 0,
        // 0, 0, 4, 5 for 45.
        scores.add(b[8] * 10000 + b[9] * 1000 + b[10] * 100 + b[11] * 10 + b[12]);
      }
      assertEquals(want, scores);
      byte[] mine = Arrays.copyOf(r.get(at), 8);
      // Bytes 0 to 7 of the new entry hold the name: the letters A and B as 0 and 1, then -1 in
      // the six unused places.
      assertArrayEquals(new byte[] {0, 1, -1, -1, -1, -1, -1, -1}, mine);
    }
  }

  @Test
  public void scoreBelowTheTableGoesToTheMenuWithoutNameEntry() throws Exception {
    try (GameHarness g = GameHarness.start()) {
      toEndless(g);
      startEndless(g);
      // No tower is built, so nothing is killed and the score stays 0.
      play(g, false);
      escape(g, false);
      assertEquals(0, (int) g.get("MapScreen", "score"));
      g.press(K5);
      assertTrue(g.waitFor("GameScreen", "screenId", 8, 10_000));
      settle(g);
      g.press(K5);
      assertTrue(g.waitFor("GameScreen", "screenId", 50, 10_000)); // a qualifying score goes 54 -> 17
      assertNull(g.records("BDHab"));
    }
  }

  @Test
  public void demoTimeIsChargedForPlayNotPauseThenStopsTheLevelAndGatesCampaignAndEndless() throws Exception {
    try (GameHarness g = GameHarness.start()) {
      toEndless(g);
      long start = System.currentTimeMillis(); // before the level's clock starts
      startEndless(g);
      long t0 = System.currentTimeMillis();
      Thread.sleep(8_000);
      long p0 = System.currentTimeMillis();
      g.press(BACK); // pause menu: the play so far is charged
      assertTrue(g.waitFor("GameScreen", "screenId", 54, 5_000));
      // dt is the trial seconds left once the pause charges the play. At least p0 - t0 of play is
      // charged, and at most the time since start, rounded up. For example, 8020 ms and 9400 ms
      // give 110 <= dt <= 112.
      int dt = g.stored("dt"), least = (int) (p0 - t0) / 1000, most = (int) (System.currentTimeMillis() - start + 999) / 1000;
      assertTrue("dt " + dt, dt <= 120 - least && dt >= 120 - most);
      settle(g);
      Thread.sleep(8_000);
      // Eight more seconds in the pause menu leave dt unchanged.
      assertEquals(dt, g.stored("dt"));
      long p1 = System.currentTimeMillis();
      g.menu(10); // Continue
      // Waits up to 150 s for screen 10, which the checks below show as the trial-over screen.
      assertTrue(GameHarness.waitUntil(() -> id(g) == 10, 150_000));
      long wall = System.currentTimeMillis() - start; // >= 120 s of play + the pause, which is not charged
      // The clock must have run for the full play time plus the uncharged pause, with 2 s of
      // slack.
      assertTrue("expired after " + wall + " ms", wall >= 118_000 + (p1 - p0));
      assertEquals(50, state(g));
      assertEquals(0, g.stored("dt"));
      assertEquals(0, (int) g.get("Main", "timeLeft"));
      String msg = "This is the trial version. Your play time is used up. Get the full game to play on!";
      Object glyphs = g.type("ResourceLoader").getMethod("encodeText", String.class, boolean.class).invoke(null, msg, true);
      assertArrayEquals((int[]) glyphs, (int[]) g.get("GameScreen", "demoText"));
      assertEquals("http://localhost/buy?lang=en", g.get("GameScreen", "buyUrl"));
      // New game (0) and Endless (1) both now open screen 10 instead of their modes.
      for (int entry : new int[] {0, 1}) {
        back(g);
        g.menu(entry);
        assertTrue(g.waitFor("GameScreen", "screenId", 10, 10_000));
      }
      back(g);
      g.menu(11); // Tutorial is free
      // The tutorial still opens a level, levelType 2, and 3 s later the game is still on it.
      assertTrue(GameHarness.waitUntil(() -> id(g) == 9 && state(g) >= 100, 20_000));
      Thread.sleep(3_000);
      assertEquals(9, id(g));
      assertEquals(2, (int) g.get("MapScreen", "levelType"));
      // The first install is closed before a second start on the same home, which reads the same
      // store.
      g.close();
      try (GameHarness again = GameHarness.start(g.home)) {
        List<String> urls = again.platformRequests();
        again.toMainMenu(false);
        // The spent trial survives a relaunch.
        assertEquals(0, again.stored("dt"));
        assertEquals(0, (int) again.get("Main", "timeLeft"));
        again.menu(1);
        assertTrue(again.waitFor("GameScreen", "screenId", 10, 10_000));
        settle(again);
        again.press(K5); // buy
        assertTrue(GameHarness.waitUntil(() -> !urls.isEmpty(), 10_000));
        assertEquals("http://localhost/buy?lang=en", urls.get(0));
        // After the buy request, the game ends and running turns false.
        assertTrue(GameHarness.waitUntil(() -> !running(again), 10_000));
      }
    }
  }

  /** Main menu -> Endless (declining the tutorial offer) -> settled briefing, screen 1. */
  static void toEndless(GameHarness g) throws Exception {
    g.toMainMenu(false);
    g.menu(1);
    assertTrue(GameHarness.waitUntil(() -> id(g) == 16 || id(g) == 1, 10_000));
    // Screen 16 is the tutorial offer; BACK declines it.
    if (id(g) == 16) g.press(BACK);
    assertTrue(g.waitFor("GameScreen", "screenId", 1, 10_000));
    settle(g);
  }

  /** Briefing -> level in its build phase (104), after closing its intro bubble (105, text 203). */
  static void startEndless(GameHarness g) throws Exception {
    g.press(K5);
    assertTrue(GameHarness.waitUntil(() -> id(g) == 9 && state(g) == 105, 20_000));
    g.press(K5);
    assertTrue(GameHarness.waitUntil(() -> state(g) == 104, 5_000));
  }

  /** Builds tower 105 on the start cursor (next to the path) if asked, starts wave 1, fast-forwards. */
  static void play(GameHarness g, boolean tower) throws Exception {
    if (tower) g.tray(105);
    g.tray(-2);
    // Either 100, the running wave, or 105, a bubble, counts before K0 turns fast-forward on.
    assertTrue(GameHarness.waitUntil(() -> state(g) == 100 || state(g) == 105, 5_000));
    g.press(GameHarness.K0);
  }

  /** Sells the tower under the cursor, if any, and waits until an enemy has escaped (state 103). */
  static void escape(GameHarness g, boolean tower) throws Exception {
    if (tower) g.tray(105);
    assertTrue(GameHarness.waitUntil(() -> state(g) == 103, 90_000));
  }

  static void back(GameHarness g) throws Exception {
    // Settles before and after, so the BACK lands on a settled screen and the next menu() reads a
    // settled carousel.
    settle(g);
    g.press(BACK);
    assertTrue(g.waitFor("GameScreen", "screenId", 50, 10_000));
    settle(g);
  }

  static <T> T get(GameHarness g, String field) {
    return get(g, "MapScreen", field);
  }

  @SuppressWarnings("unchecked")
  static <T> T get(GameHarness g, String cls, String field) {
    // Checked reflection errors are rethrown unchecked, so these getters work inside
    // BooleanSupplier lambdas.
    try {
      return (T) g.get(cls, field);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static int[] ints(GameHarness g, String field) {
    return get(g, field);
  }

  static int sum(int[] a) {
    return Arrays.stream(a).sum();
  }

  static int state(GameHarness g) {
    return get(g, "screenState");
  }

  static int id(GameHarness g) {
    return get(g, "GameScreen", "screenId");
  }

  static boolean running(GameHarness g) {
    try {
      return g.running();
    } catch (Exception e) {
      return false;
    }
  }

  static void settle(GameHarness g) throws Exception {
    assertTrue(GameHarness.waitUntil(() -> !(Boolean) get(g, "GameScreen", "transitioning"), 20_000));
  }
}
