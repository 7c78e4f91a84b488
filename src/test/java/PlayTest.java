/*
 * Plays campaign and tutorial levels through simulated phone keys and checks map cells, credits,
 * unit counts and frame counters read from the game by reflection. level(n) drives a new install
 * from the main menu into the build phase of the chosen level, winning earlier levels by cheat,
 * and returns the open harness, which each test then closes in try-with-resources. moveTo
 * positions the cursor, tray places or sells at that cell, and placed reads the cell back from the
 * packed map data. until and waitFor wait for effects that the game thread produces.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.Test;

/** Playing a level through phone keys: tutorial, build, sell, zones, fast-forward, pause/quit, cheats. */
public class PlayTest {
  /**
   * 55 is the MIDP key code for 7, used only in the credit cheat.
   */
  static final int K5 = GameHarness.K5, K7 = 55, STAR = GameHarness.STAR, POUND = GameHarness.POUND;

  static int i(GameHarness g, String c, String f) throws Exception {
    // Unboxes the reflected field, so a null value throws NullPointerException.
    return (Integer) g.get(c, f);
  }

  static int state(GameHarness g) throws Exception {
    return i(g, "MapScreen", "screenState");
  }

  static int money(GameHarness g) throws Exception {
    return i(g, "MapScreen", "money");
  }

  static int cost(GameHarness g, int tower) throws Exception {
    // unitStats rows start at tower type 101, so tower 105 reads row 4; the column is the game's
    // own STAT_COST constant.
    return ((int[][]) g.get("UnitManager", "unitStats"))[tower - 101][i(g, "UnitManager", "STAT_COST")];
  }

  /** What is placed on map cell (x, y): a tower type, a zone type, or 0. */
  static int placed(GameHarness g, int x, int y) throws Exception {
    // Cells are row-major. The low byte is shifted out, so a cell holding 105 << 8 | 10 = 26890
    // reads as 105.
    return (((int[]) g.get("MapScreen", "mapData"))[y * i(g, "MapScreen", "mapWidth") + x] & 0xffff) >> 8;
  }

  /** A new install in campaign level n (1..3; the cheat `* # # # # * *` wins the levels before it), build phase. */
  static GameHarness level(int n) throws Exception {
    GameHarness g = GameHarness.start();
    g.toMainMenu(false);
    g.menu(0);
    // Polls every 50 ms for up to two minutes, answering whatever screen is up until the wanted
    // level's build phase shows.
    long end = System.currentTimeMillis() + 120_000;
    while (System.currentTimeMillis() < end) {
      Thread.sleep(50);
      // Nothing is pressed while a transition runs; the loop just polls again.
      if ((Boolean) g.get("GameScreen", "transitioning")) continue;
      int id = i(g, "GameScreen", "screenId"), st = state(g);
      // Screen 9 in state 104 past frame 11 is taken as the build phase, and levelIndex counts
      // from 0, so level n is index n - 1. An earlier level is won by the cheat. Screen 16 gets
      // the right soft key, and every other listed screen or state gets 5 to move on.
      if (id == 9 && st == 104 && i(g, "MapScreen", "frame") > 11) {
        if (i(g, "MapScreen", "levelIndex") == n - 1) return g;
        for (int k : new int[] {STAR, POUND, POUND, POUND, POUND, STAR, STAR}) g.press(k);
      } else if (id == 16) g.press(GameHarness.SOFT_RIGHT);
      else if (id == 20 || id == 11 || id == 0 || id == 15 || id == 8 || id == 9 && (st == 105 || st == 102)) g.press(K5);
    }
    // The harness is closed here only on timeout; on success the caller owns it.
    g.close();
    throw new AssertionError("level " + n + " not reached");
  }

  static void moveTo(GameHarness g, int x, int y) throws Exception {
    // Moves along x first, then y, one press a step; after 60 presses without arriving, the test
    // fails.
    for (int n = 0; n < 60; n++) {
      int[] c = g.get("MapScreen", "cursorPos");
      if (c[0] == x && c[1] == y) return;
      g.press(c[0] < x ? GameHarness.RIGHT : c[0] > x ? GameHarness.LEFT : c[1] < y ? GameHarness.DOWN : GameHarness.UP);
    }
    fail("cursor not at " + x + "," + y);
  }

  static boolean until(GameHarness g, Check c, long ms) throws Exception {
    // Check may throw checked exceptions, which the condition passed to waitUntil cannot, so they
    // are rethrown unchecked.
    return GameHarness.waitUntil(() -> {
      try {
        return c.ok();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }, ms);
  }

  interface Check {
    boolean ok() throws Exception;
  }

  static int enemyField(Object enemy, String name) throws Exception {
    // getDeclaredField searches only the enemy's own class, not its superclasses.
    Field f = enemy.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.getInt(enemy);
  }

  @Test
  public void buildingATowerCostsItsPriceAndItsKillsPayCredits() throws Exception {
    try (GameHarness g = level(1)) {
      int start = money(g), cost = cost(g, 105);
      moveTo(g, 3, 6); // buildable, beside the road where the enemies come in
      g.tray(105);
      assertEquals(105, placed(g, 3, 6));
      assertEquals(start - cost, money(g));
      g.tray(-2); // next wave
      assertEquals(100, state(g));
      // 0 toggles fast-forward, which shortens the wait for a kill.
      g.press(GameHarness.K0);
      assertTrue("a kill pays", until(g, () -> i(g, "MapScreen", "clearedCount") > 0 && money(g) > start - cost, 40_000));
    }
  }

  /** Waits for the tutorial dialog of a stage and closes it (5). */
  static void closeDialog(GameHarness g, int stage) throws Exception {
    // Waits up to a minute until the stage number and an open dialog show together.
    assertTrue("stage " + stage, until(g, () -> i(g, "MapScreen", "stage") == stage && (Boolean) g.get("GameScreen", "dialogOpen"), 60_000));
    // Presses 5 until the dialog closes or the stage moves on, allowing three presses 200 ms
    // apart.
    for (int n = 0; (Boolean) g.get("GameScreen", "dialogOpen") && i(g, "MapScreen", "stage") == stage; n++) {
      assertTrue("dialog closes", n < 3);
      g.press(K5);
      Thread.sleep(200);
    }
  }

  @Test
  public void tutorialLeadsThroughItsStagesAndStoresTutp() throws Exception {
    try (GameHarness g = GameHarness.start()) {
      g.toMainMenu(false);
      // The dt bytes before the tutorial, compared again at the end.
      byte[] dt = g.pairs("BDaai").get("dt");
      g.menu(11);
      assertTrue(until(g, () -> i(g, "GameScreen", "screenId") == 9 && !(Boolean) g.get("GameScreen", "transitioning"), 30_000));
      // levelType 2 here; the damage test uses 1 for endless play and 0 otherwise.
      assertEquals(2, i(g, "MapScreen", "levelType"));
      closeDialog(g, 0);
      closeDialog(g, 1);
      int moves = 0;
      // Alternating right and left keeps the cursor near its start while stage 1 counts moves; it
      // must take at least 15 and fewer than 40.
      for (; i(g, "MapScreen", "stage") == 1; moves++) {
        assertTrue(moves < 40);
        g.press(moves % 2 == 0 ? GameHarness.RIGHT : GameHarness.LEFT);
      }
      assertTrue("15 moves end stage 1", moves >= 15);
      closeDialog(g, 2);
      moveTo(g, 9, 10);
      g.tray(105);
      closeDialog(g, 3);
      g.press(GameHarness.K0);
      g.tray(-2);
      closeDialog(g, 4);
      for (int[] c : new int[][] {{8, 10}, {8, 8}, {9, 8}, {11, 11}}) {
        moveTo(g, c[0], c[1]);
        g.tray(105);
      }
      closeDialog(g, 5);
      moveTo(g, 10, 9);
      // 6 in the tray places a zone, and placed reads the zone type the same way it reads a tower
      // type.
      g.tray(6);
      assertEquals(6, placed(g, 10, 9));
      closeDialog(g, 6);
      moveTo(g, 11, 11);
      // On a cell that already holds a tower, 105 in the tray sells it, so the cell reads 0
      // afterwards.
      g.tray(105);
      assertEquals(0, placed(g, 11, 11));
      moveTo(g, 11, 10);
      g.tray(107);
      assertEquals(107, placed(g, 12, 11));
      closeDialog(g, 7);
      assertTrue(g.waitFor("GameScreen", "screenId", 50, 10_000));
      assertEquals(50, state(g));
      // Only the first four tutp bytes are checked.
      assertArrayEquals(new byte[] {0, 0, 0, 1}, Arrays.copyOf(g.pairs("BDaai").get("tutp"), 4));
      assertArrayEquals("tutorial time is free", dt, g.pairs("BDaai").get("dt"));
    }
  }

  @Test
  public void sellingATowerGivesHalfItsCostBackAndRemovesIt() throws Exception {
    try (GameHarness g = level(1)) {
      int start = money(g), cost = cost(g, 105);
      // Cloned because cursorPos is the game's live array, which later cursor moves would change.
      int[] c = ((int[]) g.get("MapScreen", "cursorPos")).clone();
      g.tray(105);
      assertEquals(105, placed(g, c[0], c[1]));
      g.tray(105); // on a tower the tray offers that tower, to sell it
      assertEquals(0, placed(g, c[0], c[1]));
      assertEquals(0, i(g, "UnitManager", "unitCount"));
      // Selling returns cost / 2 rounded down; a tower costing 75 would give back 37.
      assertEquals(start - cost + cost / 2, money(g));
    }
  }

  @Test
  public void aSlowZoneOnThePathIsUsedUpAndSlowsTheEnemyOnIt() throws Exception {
    try (GameHarness g = level(3)) {
      // itemStock[1] is the stock of zone type 1, the zone placed below.
      int left = ((int[]) g.get("MapScreen", "itemStock"))[1];
      assertTrue(left > 0);
      moveTo(g, 3, 12); // road where the enemies come in
      g.tray(1);
      assertEquals(1, placed(g, 3, 12));
      assertEquals(left - 1, ((int[]) g.get("MapScreen", "itemStock"))[1]);
      moveTo(g, 3, 11);
      g.tray(-2);
      g.press(GameHarness.K0);
      assertTrue("an enemy on the zone is slowed", until(g, () -> {
        for (Object e : (Object[]) g.get("MapScreen", "enemies")) {
          // tileType is the zone the enemy stands on; speed below maxSpeed shows the slow.
          if (e != null && enemyField(e, "tileType") == 1 && enemyField(e, "speed") < enemyField(e, "maxSpeed")) return true;
        }
        return false;
      }, 30_000));
    }
  }

  static double framesPerPaint(GameHarness g) throws Exception {
    // Samples both counters, waits for at least 30 ticks, then divides the frame advance by the
    // tick advance: about 1 normally and about 3 with fast-forward.
    int f = i(g, "MapScreen", "frame"), t = i(g, "MapScreen", "tickCounter");
    assertTrue(until(g, () -> i(g, "MapScreen", "tickCounter") - t >= 30, 20_000));
    return (i(g, "MapScreen", "frame") - f) / (double) (i(g, "MapScreen", "tickCounter") - t);
  }

  @Test
  public void keyZeroTogglesFastForwardThreeUpdatesPerFrame() throws Exception {
    try (GameHarness g = level(1)) {
      // The tolerance covers a sampling window that does not line up with the updates.
      assertEquals(1, framesPerPaint(g), 0.2);
      g.press(GameHarness.K0);
      assertTrue(g.get("MapScreen", "fastForward"));
      assertEquals(3, framesPerPaint(g), 0.3);
      g.press(GameHarness.K0);
      assertFalse(g.get("MapScreen", "fastForward"));
    }
  }

  @Test
  public void pauseMenuContinuesAndQuitsTheLevel() throws Exception {
    try (GameHarness g = level(1)) {
      // The right soft key opens the pause screen, 54.
      g.press(GameHarness.SOFT_RIGHT);
      assertTrue(g.waitFor("GameScreen", "screenId", 54, 5000));
      assertTrue(g.get("MapScreen", "paused"));
      int f = i(g, "MapScreen", "frame");
      // 300 ms without a frame change shows that play stands still.
      Thread.sleep(300);
      assertEquals("paused play stands still", f, i(g, "MapScreen", "frame"));
      g.menu(10);
      assertTrue(g.waitFor("GameScreen", "screenId", 9, 5000));
      assertFalse(g.get("MapScreen", "paused"));
      assertTrue(until(g, () -> i(g, "MapScreen", "frame") > f, 5000));
      g.press(GameHarness.SOFT_RIGHT);
      assertTrue(g.waitFor("GameScreen", "screenId", 54, 5000));
      // Menu item 9 quits: state 107 opens a confirm dialog, and 5 accepts it, returning to screen
      // 50.
      g.menu(9);
      assertTrue(g.waitFor("MapScreen", "screenState", 107, 5000));
      assertTrue(g.get("GameScreen", "dialogOpen"));
      g.press(K5);
      assertTrue(g.waitFor("GameScreen", "screenId", 50, 10_000));
      assertEquals(50, state(g));
    }
  }

  @Test
  public void cheatSequencesAdd5000CreditsAndWinTheLevel() throws Exception {
    try (GameHarness g = level(1)) {
      int m = money(g);
      // The keys go in one after another with no waits, and the credits are read right after them.
      for (int k : new int[] {STAR, K7, K7, K7, K7, STAR, STAR}) g.press(k);
      assertEquals(m + 5000, money(g));
      for (int k : new int[] {STAR, POUND, POUND, POUND, POUND, STAR, STAR}) g.press(k);
      // The win cheat sets state 102 at once; 5 then leads on to screen 8.
      assertEquals(102, state(g));
      g.press(K5);
      assertTrue("results", g.waitFor("GameScreen", "screenId", 8, 10_000));
    }
  }
}
