/*
 * Drives whole campaign flows through the running game. Each test starts a fresh install with
 * GameHarness, presses keys as a player would, and checks the game's static fields and saved
 * records against values read from res/level_cfg.txt. The helpers chain in a fixed order:
 * toBriefing goes from the menu through the difficulty screen to the level 1 briefing, play goes
 * from a briefing through the new pages into the build phase, and cheatWin, or startWave with
 * awaitEnd, ends the level. Each helper first waits for its expected screen and state, so a step
 * that lands elsewhere fails there, with that pair in the message.
 */
import static org.junit.Assert.*;

import java.util.*;
import org.junit.Test;

/** The campaign jobs J4-J6 and J12-J14, played through the running MIDlet with its own keys. */
public class CampaignTest {
  static final int K5 = GameHarness.K5;
  /** Zone ids 1..6 and their level_cfg keys. */
  static final String[] ZONES = {null, "zSlow", "zArmour", "zAir", "zIce", "zLightning", "zDoor"};

  static int i(GameHarness g, String cls, String field) throws Exception {
    return g.get(cls, field);
  }

  static boolean is(GameHarness g, int screen, int state) {
    try {
      // Both ids must match and no transition may be running, so a screen that is still wiping in
      // does not count as reached.
      return i(g, "GameScreen", "screenId") == screen && i(g, "MapScreen", "screenState") == state
          && !(Boolean) g.get("GameScreen", "transitioning");
    } catch (Exception e) {
      // A failed reflective read counts as not there yet, so waitUntil keeps polling; a
      // BooleanSupplier lambda cannot throw checked exceptions.
      return false;
    }
  }

  /** Waits until the game settles on this screen and MapScreen state; fails after 60 s. */
  static void at(GameHarness g, int screen, int state) throws Exception {
    assertTrue("screen " + screen + "/" + state, GameHarness.waitUntil(() -> is(g, screen, state), 60_000));
  }

  static void eq(GameHarness g, String cls, String field, Object value) throws Exception {
    // Polls for up to 10 s, and only on timeout does assertEquals read the field again and fail
    // with both values. The boxed type must match the field, Integer for int and Boolean for
    // flags, because waitFor compares with equals.
    if (!g.waitFor(cls, field, value, 10_000)) assertEquals(cls + "." + field, value, g.get(cls, field));
  }

  /** The lines after [key] in level N's block of res/level_cfg.txt, up to the next [tag]. */
  static String cfg(int level, String key) throws Exception {
    String all = new String(CampaignTest.class.getResourceAsStream("/res/level_cfg.txt").readAllBytes(), "UTF-8");
    // Element 0 of the split is the text before the first [levelnumber] tag, so index level is
    // that level's own block. Carriage returns are dropped so the \n patterns below also match
    // CRLF line ends.
    String block = all.split("\\[levelnumber\\]")[level].replace("\r", "");
    // The marker "[" + key + "]\n" is key.length() + 3 characters long, so for credits the value
    // starts 10 characters past the marker's index. Splitting on "\n[" cuts at the next tag, and
    // trim drops the surrounding blank lines.
    return block.substring(block.indexOf("[" + key + "]\n") + key.length() + 3).split("\n\\[")[0].trim();
  }

  static int cfgInt(int level, String key) throws Exception {
    return Integer.parseInt(cfg(level, key));
  }

  /** From the main menu: New game, declining the tutorial offer if it comes. */
  static void newGame(GameHarness g) throws Exception {
    // Entry 0 of the main menu leads to one of three screens: 16, the tutorial offer; 20, the
    // difficulty choice; or 13, the Continue choice, which the tests reach once a game is saved.
    g.menu(0);
    // The wait's result is ignored, because the caller's next at() fails if none of these screens
    // appears.
    GameHarness.waitUntil(() -> is(g, 16, 50) || is(g, 20, 50) || is(g, 13, 50), 30_000);
    // SOFT_RIGHT declines the offer, and the callers then expect the difficulty screen, 20.
    if (i(g, "GameScreen", "screenId") == 16) g.press(GameHarness.SOFT_RIGHT);
  }

  /** Difficulty screen -> confirm -> badge 1 -> the level 1 briefing. */
  static void confirmDifficulty(GameHarness g) throws Exception {
    at(g, 20, 50);
    g.press(K5);
    at(g, 11, 50);
    // Confirming a new campaign shows badge 1 first.
    assertEquals(1, i(g, "GameScreen", "activeBadge"));
    // This runs up to 600 rounds of 50 ms, about 30 s. K5 is pressed only while a badge page is
    // settled, so no press reaches the briefing once it is up.
    for (int n = 0; n < 600 && !is(g, 0, 50); n++) {
      if (is(g, 11, 50)) g.press(K5);
      Thread.sleep(50);
    }
    at(g, 0, 50);
    // levelIndex is zero-based, so 0 is level 1.
    assertEquals(0, i(g, "MapScreen", "levelIndex"));
  }

  static void toBriefing(GameHarness g) throws Exception {
    g.toMainMenu(false);
    newGame(g);
    confirmDifficulty(g);
  }

  /** From the "new" pages (screen 15) into the level's build phase, past the intro bubble. */
  static void enter(GameHarness g) throws Exception {
    at(g, 15, 50);
    // K5 leaves the new pages for the intro bubble, state 105; the second K5 closes it into the
    // build state, 104.
    g.press(K5);
    at(g, 9, 105);
    g.press(K5);
    at(g, 9, 104);
  }

  static void play(GameHarness g) throws Exception {
    at(g, 0, 50);
    // K5 on the briefing opens the new pages, screen 15.
    g.press(K5);
    enter(g);
  }

  /** Types a cheat sequence, ending with STAR STAR. */
  static void type(GameHarness g, int key) throws Exception {
    // 42 is STAR. For example, type(g, POUND) presses STAR, POUND four times, then STAR twice:
    // seven presses of about 200 ms each at the default holdMs.
    for (int k : new int[] {42, key, key, key, key, 42, 42}) g.press(k);
  }

  /** The game's cheat A (MapScreen.finishLevel): the level-won bubble, then the results. */
  static void cheatWin(GameHarness g) throws Exception {
    type(g, GameHarness.POUND);
    // State 102 is the level-won bubble; after K5 closes it, callers wait for the results on
    // screen 8.
    at(g, 9, 102);
    g.press(K5);
  }

  /** Starts the next wave from the tray and fast-forwards (key 0). */
  static void startWave(GameHarness g) throws Exception {
    // Tray entry -2 is the next wave and state 100 is the running wave; K0 then turns fast-forward
    // on, which the assert reads back.
    g.tray(-2);
    eq(g, "MapScreen", "screenState", 100);
    g.press(GameHarness.K0);
    assertTrue(g.get("MapScreen", "fastForward"));
  }

  static int awaitEnd(GameHarness g) throws Exception {
    // Waits up to 90 s for 102 (won) or 103 (an enemy escaped). On timeout the current state is
    // still returned, so the caller's assertEquals shows where the level stood.
    GameHarness.waitUntil(() -> is(g, 9, 102) || is(g, 9, 103), 90_000);
    return i(g, "MapScreen", "screenState");
  }

  @Test
  public void newCampaignStoresChosenDifficultyShowsBadgeOneThenLevelOneBriefing() throws Exception {
    try (GameHarness g = GameHarness.start()) {
      g.toMainMenu(false);
      newGame(g);
      at(g, 20, 50);
      eq(g, "GameScreen", "difficulty", 1); // the stored default: normal
      // The asserts show both keys stepping between the two values: from 1, DOWN gives 0, UP gives
      // 1, and UP again gives 0.
      g.press(GameHarness.DOWN);
      eq(g, "GameScreen", "difficulty", 0);
      g.press(GameHarness.UP);
      eq(g, "GameScreen", "difficulty", 1);
      g.press(GameHarness.UP);
      eq(g, "GameScreen", "difficulty", 0);
      confirmDifficulty(g);
      // After the confirm, the store holds the chosen 0 under dif, and level 1 starts with its
      // configured credits.
      assertEquals(0, g.stored("dif"));
      assertEquals(cfgInt(1, "credits"), i(g, "MapScreen", "money"));
    }
  }

  @Test
  public void continueOpensTheSavedLevelAndNewGameRestartsAtLevelOne() throws Exception {
    // home is kept so the second launch reuses the first launch's record stores.
    java.io.File home;
    int[] map;
    try (GameHarness g = GameHarness.start()) {
      home = g.home;
      toBriefing(g);
      play(g);
      cheatWin(g);
      // Screen 8 shows the results; K5 there leads to the level 2 briefing, and sgv 1 marks a
      // saved campaign.
      at(g, 8, 50);
      g.press(K5);
      at(g, 0, 50);
      assertEquals(1, g.stored("sgv"));
      // clone keeps a copy that later writes by the game to its own array cannot change.
      map = ((int[]) g.get("MapScreen", "mapData")).clone(); // level 2's map, as the campaign reached it
    }
    try (GameHarness g = GameHarness.start(home)) { // a later launch of the same install
      g.toMainMenu(false);
      newGame(g);
      // With a save present, New game leads to screen 13, where K5 on the first entry continues.
      at(g, 13, 50);
      g.press(K5); // Continue
      at(g, 0, 50);
      assertEquals(1, i(g, "MapScreen", "levelIndex"));
      assertEquals(cfgInt(2, "credits"), i(g, "MapScreen", "money"));
      assertArrayEquals(map, g.get("MapScreen", "mapData"));
      assertEquals(g.stored("dif"), i(g, "GameScreen", "difficulty")); // the saved difficulty
      play(g);
      g.press(GameHarness.SOFT_RIGHT); // pause, quit the level
      at(g, 54, 104);
      // Pause menu entry 9 quits; state 107 then waits for a K5 before the main menu returns.
      g.menu(9);
      eq(g, "MapScreen", "screenState", 107);
      g.press(K5);
      at(g, 50, 50);
      newGame(g);
      at(g, 13, 50);
      g.press(GameHarness.DOWN); // New game: asks first
      g.press(K5);
      eq(g, "GameScreen", "dialogOpen", true);
      // assertSame checks that the dialog shows entry 145 of the text table itself, not an equal
      // copy.
      assertSame(((int[][]) g.get("ResourceLoader", "textTable"))[145], g.get("GameScreen", "dialogText"));
      // K5 accepts the question and goes on to the difficulty screen.
      g.press(K5);
      confirmDifficulty(g);
      play(g);
      // Once the new level 1 is entered, the save flag is 0 again.
      assertEquals(0, g.stored("sgv"));
    }
  }

  @Test
  public void briefingShowsTheLevelsZoneCountsAndNewPagesTurn() throws Exception {
    try (GameHarness g = GameHarness.start()) {
      toBriefing(g);
      g.press(K5);
      at(g, 15, 50);
      // At least three pages are needed for the wrap checked below.
      int n = i(g, "GameScreen", "pageCount");
      assertTrue("pages " + n, n > 2);
      g.press(GameHarness.RIGHT);
      eq(g, "GameScreen", "pageIndex", 1);
      g.press(GameHarness.RIGHT);
      eq(g, "GameScreen", "pageIndex", 2);
      g.press(GameHarness.LEFT);
      eq(g, "GameScreen", "pageIndex", 1);
      // From page 1, two LEFT presses wrap past page 0 to the last page, n - 1; with n = 4 that is
      // page 3.
      g.press(GameHarness.LEFT);
      g.press(GameHarness.LEFT);
      eq(g, "GameScreen", "pageIndex", n - 1);
      enter(g);
      // Wins level 1, plays into level 2, then wins level 2; the loop ends on the level 3 briefing
      // without entering it.
      for (int level = 1; level <= 2; level++) {
        cheatWin(g);
        at(g, 8, 50);
        g.press(K5);
        at(g, 0, 50);
        if (level == 1) play(g);
      }
      assertEquals(2, i(g, "MapScreen", "levelIndex")); // level 3: the first with zones (slow)
      int[] counts = g.get("MapScreen", "itemStock");
      // itemStock is indexed by zone id, so counts[3] must equal level 3's zAir value.
      for (int z = 1; z < ZONES.length; z++) assertEquals(ZONES[z], cfgInt(3, ZONES[z]), counts[z]);
      int[] shown = g.get("GameScreen", "selectedItemPositions"); // x, y, zone, count per zone icon
      assertTrue(shown.length > 0);
      // Each group of four holds x, y, zone and count, so k + 2 is the zone id and k + 3 the count
      // shown beside its icon.
      for (int k = 0; k < shown.length; k += 4) assertEquals(cfgInt(3, ZONES[shown[k + 2]]), shown[k + 3]);
    }
  }

  @Test
  public void levelOneWonWithTowersUnlocksTheNextLevelAndSavesProgress() throws Exception {
    try (GameHarness g = GameHarness.start()) {
      toBriefing(g);
      play(g);
      for (int[] c : new int[][] {{5, 4}, {5, 10}, {3, 6}, {3, 8}, {14, 4}, {14, 10}}) { // beside the road of l1
        int[] cur = g.get("MapScreen", "cursorPos"); // the game's own array: it follows the cursor
        // Steps x first, then y, one cell per press; for example, from (3, 4) to (5, 10) it
        // presses RIGHT twice, then DOWN six times.
        while (cur[0] != c[0] || cur[1] != c[1])
          g.press(cur[0] < c[0] ? GameHarness.RIGHT : cur[0] > c[0] ? GameHarness.LEFT : cur[1] < c[1] ? GameHarness.DOWN : GameHarness.UP);
        g.tray(105);
      }
      // Six towers of 100 each: the configured credits minus 600.
      eq(g, "MapScreen", "money", cfgInt(1, "credits") - 6 * 100);
      startWave(g);
      assertEquals(102, awaitEnd(g));
      g.press(K5);
      at(g, 8, 50);
      int enemies = 0;
      for (String wave : cfg(1, "waves").split("\n"))
        for (String group : wave.substring(wave.indexOf('|') + 1).split("\\|")) enemies += Integer.parseInt(group.split(",")[1]);
      int kills = 0;
      for (short k : (short[]) g.get("MapScreen", "killCounts")) kills += k; // kills per enemy type
      // Equal totals mean every enemy of every wave was killed.
      assertEquals(enemies, kills);
      // Integer division; for example, 180 over 2 cleared waves gives 90, and the assert keeps the
      // result within 1..100.
      int efficiency = i(g, "MapScreen", "efficiencyTotal") / i(g, "MapScreen", "clearedCount");
      assertTrue("efficiency " + efficiency, efficiency > 0 && efficiency <= 100);
      // ult has one slot per tower 105..116 and ulz one per zone 1..6, and x marks an empty list.
      // The unlocks of levels 1 and 2 together are what the store must hold after level 1 is won.
      byte[] ult = new byte[12], ulz = new byte[6];
      for (int level = 1; level <= 2; level++) {
        for (String t : cfg(level, "ULtowers").split(",")) if (!t.equals("x")) ult[Integer.parseInt(t) - 105] = 1;
        for (String z : cfg(level, "ULzones").split(",")) if (!z.equals("x")) ulz[Integer.parseInt(z) - 1] = 1;
      }
      assertArrayEquals(ult, g.pairs("BDaai").get("ult"));
      assertArrayEquals(ulz, g.pairs("BDaai").get("ulz"));
      // K5 leaves the results for the level 2 briefing, levelIndex 1.
      g.press(K5);
      at(g, 0, 50);
      assertEquals(1, i(g, "MapScreen", "levelIndex"));
      assertEquals(1, g.stored("sgv"));
    }
  }

  @Test
  public void anEscapeLosesTheLevelRetryRestartsItAndBackLeavesForTheMenu() throws Exception {
    try (GameHarness g = GameHarness.start()) {
      toBriefing(g);
      play(g);
      cheatWin(g);
      at(g, 8, 50);
      g.press(K5);
      play(g); // level 2, saved
      int credits = cfgInt(2, "credits");
      type(g, 55); // the game's cheat B: +5000 credits, so that a restart shows
      eq(g, "MapScreen", "money", credits + 5000);
      startWave(g);
      // No towers were built, so the wave ends in an escape, 103.
      assertEquals(103, awaitEnd(g));
      g.press(K5);
      // K5 after the escape opens state 106, a dialog showing text entry 142.
      eq(g, "MapScreen", "screenState", 106);
      assertSame(((int[][]) g.get("ResourceLoader", "textTable"))[142], g.get("GameScreen", "dialogText"));
      g.press(K5); // retry
      at(g, 9, 105); // the same level from its start: intro bubble again
      // Money back at the configured credits shows that the restart dropped the 5000 bonus; the
      // level and the save flag are unchanged.
      assertEquals(credits, i(g, "MapScreen", "money"));
      assertEquals(1, i(g, "MapScreen", "levelIndex"));
      assertEquals(1, g.stored("sgv"));
      g.press(K5);
      at(g, 9, 104);
      startWave(g);
      assertEquals(103, awaitEnd(g));
      g.press(K5);
      eq(g, "MapScreen", "screenState", 106);
      g.press(GameHarness.SOFT_RIGHT); // no retry
      at(g, 50, 50);
      // Leaving for the menu keeps the save.
      assertEquals(1, g.stored("sgv"));
    }
  }

  @Test
  public void badgesComeWithTheirTowersAndLevelSixteenEndsTheCampaign() throws Exception {
    Map<String, Integer> badgeOf = Map.of("109", 2, "111", 3, "113", 4, "115", 5); // tower -> badge
    List<String> expected = new ArrayList<>(), got = new ArrayList<>();
    for (int level = 1; level < 16; level++)
      for (String t : cfg(level + 1, "ULtowers").split(","))
        if (badgeOf.containsKey(t)) expected.add(badgeOf.get(t) + "@" + level); // won level, badge of the next
    // Winning level 16 gives badge 6.
    expected.add("6@16");
    try (GameHarness g = GameHarness.start()) {
      toBriefing(g);
      for (int level = 1; level <= 16; level++) {
        play(g);
        cheatWin(g);
        // After a win, either a badge page (11) or the results (8) comes first; only the first
        // badge of each level is recorded.
        assertTrue(GameHarness.waitUntil(() -> is(g, 11, 50) || is(g, 8, 50), 60_000));
        if (is(g, 11, 50)) got.add(g.get("GameScreen", "activeBadge") + "@" + level);
        for (int n = 0; n < 600 && !is(g, 8, 50); n++) {
          if (is(g, 11, 50)) g.press(K5);
          Thread.sleep(50);
        }
        at(g, 8, 50);
        g.press(K5);
      }
      assertEquals(expected, got);
      // After level 16's results the campaign ends on screen 19 with the save cleared, so New game
      // then skips the Continue screen.
      at(g, 19, 50);
      assertEquals(0, g.stored("sgv"));
      g.press(K5);
      at(g, 50, 50);
      newGame(g);
      at(g, 20, 50); // a new campaign, no Continue
    }
  }
}
