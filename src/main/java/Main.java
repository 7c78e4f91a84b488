/*
 * Starts the game. On the first start it loads persistent settings, or writes defaults when none
 * exist, then hands off to a background thread. That thread builds the canvas, loads map and
 * language data, and runs the map loop; when the loop ends, the MIDlet destroys itself. Later
 * starts and pauses only toggle canvas visibility and sound. Static key-code tables are input sets
 * tested with contains, and timeLeft, a count of seconds persisted under "dt", gates costed
 * actions through trySpendTime.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

// MIDlet main class, handles start/pause/destroy and initialization
public class Main extends MIDlet implements Runnable {
	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}

	static int leftSoftKey = -6;
	static int rightSoftKey = -7;
	private static int keyOffsetZ = -6;
	private static int keyOffsetX = -7;
	private static int keyOffsetY = -6;
	private static int keyOffsetW = -7;
	/**
	 * Linear scan; an empty set always yields false.
	 */
	public static boolean contains(int key, int[] set) {
	    for (int i = 0; i < set.length; i++) if (set[i] == key) return true;
	    return false;
	}

	protected static int viewWidth = 176;
	protected static int viewHeight = 208;

	protected static int prevViewWidth = viewWidth;
	protected static int prevViewHeight = viewHeight;

	protected static HighScoreTable highScores;
	protected static MapScreen gameLoop;
	protected static MainCanvas canvas;

	public static int[] zeroKey = new int[] {48};
	/**
	 * Static initializers run in textual order, so this array captures the values the soft-key
	 * fields hold at that moment; later changes to those fields do not reach it.
	 */
	public static int[] navKeys = new int[] {53, -5, leftSoftKey, keyOffsetZ, keyOffsetY};

	public static int[] leftKeys = new int[] {52, 2, 52, -3};
	public static int[] rightKeys = new int[] {54, 54, 5, -4};
	public static int[] upKeys = new int[] {50, 50, 1, -1};
	public static int[] downKeys = new int[] {56, 56, 6, -2};
	public static int[] hashKey = new int[] {35};
	public static int[] starKey = new int[] {42};
	public static int[] actionKeys = new int[] {leftSoftKey, keyOffsetZ, keyOffsetY, 53, -5};
	public static int[] fireKey = new int[] {53};
	public static int[] backKeys = new int[] {rightSoftKey, keyOffsetX, keyOffsetW};

	protected void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	public static int loadProgress = 0;

	public static int loadTotal = 0;
	/**
	 * Game-side pausing happens only once the map loop object exists; notifyPaused is sent either
	 * way.
	 */
	protected void pauseApp() {
		if (gameLoop != null) {
			MapScreen.setPaused(true);
			SoundManager.pauseSound();
			MainCanvas.visible = false;
		}

		notifyPaused();
	}

	public static Random random = new Random();

	/**
	 * Deducts nothing while time remains and returns true. When the cost would bring the time to
	 * zero or below, it drains the timer, triggers action 10 and screen state 50, and returns
	 * false. Example: timeLeft 30 with cost 30 gives 0, so false; cost 29 returns true and
	 * timeLeft stays 30.
	 */
	static boolean trySpendTime(int cost) {
		if (timeLeft - cost <= 0) {
			tickTimer(cost);
			GameScreen.startAction(10);
			MapScreen.setScreenState(50);
			return false;
		}

		return true;
	}

	/**
	 * Clamps at zero and writes the result back under "dt"; a cost of 0 just persists the current
	 * value.
	 */
	static void tickTimer(int cost) {
		timeLeft -= cost;
		if (timeLeft < 0) timeLeft = 0;
		PersistentStore.putInt("dt", timeLeft);
		int s = timeLeft % 60;
		String secText = "" + s;
		if (s < 10) secText = "0" + secText;
		String minText = timeLeft / 60 + ":" + secText;
		PersistentStore.saveEntry("dt");
	}

	static boolean paused = false;
	private static int firstRunState = 1;
	/**
	 * Evaluated at class load, so it starts at 60; startApp raises it to 120 on a fresh store.
	 */
	static int timeLeft = firstRunState * 60;

	protected void startApp() {
		try {
			// canvas stays null until the loader thread creates it in run, so this branch does
			// one-time setup and the else branch handles resume.
			if (canvas == null) {
				try {
					ResourceLoader.midlet = this;

					GameScreen.firstLaunchTime = System.currentTimeMillis();
					GameScreen.playerId = random.nextInt();
					if (GameScreen.playerId < 0) GameScreen.playerId = -GameScreen.playerId;
					// A false return is treated as a fresh install: defaults are written and
					// saved. Otherwise timer, language, launch time, key time and player id are
					// restored, with the stored strings parsed as numbers.
					if (!PersistentStore.loadAll()) {
						firstRunState = 2;
						timeLeft = firstRunState * 60;
						PersistentStore.putInt("sound", 1);
						PersistentStore.putInt("vibra", 1);
						PersistentStore.putInt("com", 1);
						PersistentStore.putInt("lang", 0);
						PersistentStore.putInt("selected", 0);
						PersistentStore.putInt("dif", 1);
						PersistentStore.putInt("sgv", 0);
						PersistentStore.putString("olhsid", " ");
						PersistentStore.putString("olhsfl", "" + GameScreen.firstLaunchTime);
						PersistentStore.putString("olhsfk", "0");
						PersistentStore.putString("olhsra", "" + GameScreen.playerId);
						PersistentStore.putInt("tutp", -1);
						PersistentStore.putInt("tutdec", 0);
						PersistentStore.putBytes("ult", new byte[] {1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0});
						PersistentStore.putBytes("ulz", new byte[] {0, 0, 0, 0, 0, 0});
						PersistentStore.putInt("dt", timeLeft);
						PersistentStore.saveAll();
					} else {
						timeLeft = PersistentStore.getInt("dt");
						GameScreen.languageIndex = (short) PersistentStore.getInt("lang");
						GameScreen.firstLaunchTime = Long.parseLong(PersistentStore.getString("olhsfl"));
						GameScreen.firstKeyTime = Integer.parseInt(PersistentStore.getString("olhsfk"));
						GameScreen.playerId = Integer.parseInt(PersistentStore.getString("olhsra"));
					}

					tickTimer(0);

					highScores = new HighScoreTable();
				} catch (Exception e) {
					e.printStackTrace();
					e.getMessage();
				}

				System.gc();

				Thread loaderThread = new Thread(this);
				loaderThread.start();
			} else {
				MainCanvas.visible = true;
				MainCanvas.resetKeys();
				SoundManager.resumeSound();
			}
		} catch (Exception e) {
			e.printStackTrace();
			e.getMessage();
		}
	}

	/**
	 * Runs on the loader thread. The canvas is shown first, with a one-second pause before map and
	 * language data load. Then the map loop's run blocks; whether it returns or throws, the MIDlet
	 * is destroyed afterward.
	 */
	public void run() {
		try {
			canvas = new MainCanvas();
			Display.getDisplay(ResourceLoader.midlet).setCurrent(canvas);

			try { Thread.sleep(1000); } catch (Exception e) { }

			canvas.clearBackground();

			MapScreen.createMapImage(true);

			GameScreen.loadLanguages();

			System.gc();

			GameScreen.runLoop();

			gameLoop = new MapScreen();

			gameLoop.run();
		} catch (Exception e) {
			e.printStackTrace();
		}

		ResourceLoader.midlet.destroyApp(true);
	}

	public static void quit() {
		SoundManager.stopAll();
		MapScreen.running = false;
	}
}
