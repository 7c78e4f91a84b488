import java.awt.image.RenderedImage;
import java.io.File;
import java.lang.reflect.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

/**
 * Runs the MIDlet Main as its host does: MicroEmulator 2.0.4, headless
 * ({@code Headless --rms file --propertiesjad towerdefence.jad --appclasspath target/classes Main}), the game's
 * classes and resources loaded and instrumented by MicroEmulator's MIDletClassLoader.
 * Each start() is a new install: new class loaders (fresh statics of emulator and game) and a new
 * user.home under target/midlet-homes (fresh record stores). Tests reach the game by reflection only.
 */
public final class GameHarness implements AutoCloseable {
  /** Key codes of Main. */
  public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3,
      RIGHT = -4, K0 = 48, K2 = 50, K4 = 52, K5 = 53, K6 = 54, K8 = 56, STAR = 42, POUND = 35;
  /** Trial-limit state: tests never set it. */
  private static final List<String> FORBIDDEN = List.of("Main.paused", "Main.timeLeft", "Main.firstRunState");
  /**
   * Maven's basedir when run by the build; otherwise the paths below resolve against the working
   * directory.
   */
  private static final String BASE = System.getProperty("basedir", ".");
  private static int count;

  /** This install's user.home; start(home) again to restart the game on its record stores. */
  public final File home;
  /** How long press() holds a key, and waits after releasing it (ms). */
  public int holdMs = 100;
  private final URLClassLoader host;
  private final String appClassPath;
  /**
   * The starter thread runs in this group, so every thread it creates lands here by default.
   * close() relies on that to find and end the emulator's and the game's threads.
   */
  private final ThreadGroup threads = new ThreadGroup("midlet-" + ++count);
  private ClassLoader midlet;

  public static GameHarness start() throws Exception {
    Path homes = Files.createDirectories(Path.of(BASE, "target", "midlet-homes"));
    return start(Files.createTempDirectory(homes, "home").toFile());
  }

  /**
   * Synchronized because boot() swaps the process-wide user.home, and because ++count happens in
   * the constructor. Two installs booting at once would otherwise see each other's home.
   */
  public static synchronized GameHarness start(File home) throws Exception {
    GameHarness h = new GameHarness(home);
    try {
      h.boot();
      return h;
    } catch (Exception | Error e) {
      h.close();
      throw e;
    }
  }

  private GameHarness(File home) throws Exception {
    this.home = home;
    ClassLoader test = GameHarness.class.getClassLoader();
    // Precondition: MicroEmulator comes from a jar on the test class path. The cast needs a jar:
    // URL, and getJarFileURL strips the entry name.
    URL me = ((JarURLConnection) test.getResource("org/microemu/app/Headless.class").openConnection()).getJarFileURL();
    URL mainClass = test.getResource("Main.class"); // in target/classes, or in the game's jar
    if (mainClass == null) throw new IllegalStateException("Main.class is not on the test class path");
    String main = mainClass.toString();
    // Example: "jar:file:/x/game.jar!/Main.class" gives "file:/x/game.jar";
    // "file:/x/target/classes/Main.class" gives "file:/x/target/classes/".
    URL game = new URL(main.startsWith("jar:") ? main.substring(4, main.indexOf("!/"))
        : main.substring(0, main.length() - "Main.class".length()));
    // The parent is the platform loader, not the test loader. This gives the emulator, and through
    // it the game, fresh classes and statics per install.
    host = new URLClassLoader(new URL[] {me}, ClassLoader.getPlatformClassLoader());
    appClassPath = new File(game.toURI()).getPath();
  }

  private void boot() throws Exception {
    home.mkdirs();
    File jad = new File(home, "towerdefence.jad"); // src/main/jad filtered as the build does
    Files.writeString(jad.toPath(), Files.readString(Path.of(BASE, "src/main/jad/towerdefence.jad"))
        .replace("${project.version}", System.getProperty("project.version", "${project.version}")));
    String[] args = {"--rms", "file", "--propertiesjad", jad.getPath(), "--appclasspath", appClassPath, "Main"};
    Throwable[] err = new Throwable[1];
    Thread starter = new Thread(threads, () -> {
      String userHome = System.getProperty("user.home");
      try {
        // user.home points at this install while Config resolves its path, so the RMS folder is
        // set under this home. The finally block restores it for the rest of the JVM.
        System.setProperty("user.home", home.getPath());
        Class.forName("org.microemu.app.Config", true, host).getMethod("getConfigPath").invoke(null); // RMS folder
        Class.forName("org.microemu.app.Headless", true, host).getMethod("main", String[].class)
            .invoke(null, (Object) args); // returns once startApp has returned
      } catch (Throwable t) {
        err[0] = t;
      } finally {
        System.setProperty("user.home", userHome);
      }
    }, "midlet-starter");
    starter.start();
    starter.join(60_000);
    if (err[0] != null) throw new IllegalStateException("MicroEmulator failed", err[0]);
    Object m = bridge("getCurrentMIDlet");
    // A starter still alive after the 60 s join counts as a failed start.
    if (starter.isAlive() || m == null) throw new IllegalStateException("MIDlet Main not started (see log)");
    // Game classes live in the MIDlet's loader, not in host; type() and field lookups go through
    // it.
    midlet = m.getClass().getClassLoader();
  }

  private Object bridge(String method) throws Exception {
    return Class.forName("org.microemu.MIDletBridge", true, host).getMethod(method).invoke(null);
  }

  /** MicroEmulator's MIDletClassLoader, which holds the game's (instrumented) classes. */
  public ClassLoader loader() {
    return midlet;
  }

  /** A game class as the running game sees it, e.g. type("MapScreen"). */
  public Class<?> type(String name) throws ClassNotFoundException {
    return Class.forName(name, true, midlet);
  }

  private Field field(String cls, String name) throws Exception {
    // Walks up the superclasses so inherited static fields are found; a subclass field shadows a
    // superclass field of the same name.
    for (Class<?> c = type(cls); c != null; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (f.getName().equals(name)) {
          f.setAccessible(true);
          return f;
        }
      }
    }
    throw new NoSuchFieldException(cls + "." + name);
  }

  /** A static field's value, e.g. {@code int id = h.get("GameScreen", "screenId");} */
  @SuppressWarnings("unchecked")
  public <T> T get(String cls, String name) throws Exception {
    return (T) field(cls, name).get(null);
  }

  /** Sets a static field; never the trial-limit state. */
  public void set(String cls, String name, Object value) throws Exception {
    // Only these exact Class.field names are blocked; get() may still read them.
    if (FORBIDDEN.contains(cls + "." + name)) throw new IllegalArgumentException("trial state is off limits");
    field(cls, name).set(null, value);
  }

  private Object value(String cls, String name) {
    try {
      return get(cls, name);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Main.canvas, once the game has made it (waits up to 30 s). */
  public Object canvas() throws Exception {
    // value() wraps checked exceptions so it can run inside a BooleanSupplier.
    if (!waitUntil(() -> value("Main", "canvas") != null, 30_000)) throw new AssertionError("no Main.canvas");
    return get("Main", "canvas");
  }

  /** Calls keyPressed(code) or keyReleased(code) on Main.canvas, on the calling thread. */
  public void key(boolean pressed, int code) throws Exception {
    Object c = canvas();
    // The key handler may be declared on the game's canvas or inherited from it; the first
    // declaration up the chain is used. If none is found, nothing happens.
    for (Class<?> k = c.getClass(); k != null; k = k.getSuperclass()) {
      try {
        Method m = k.getDeclaredMethod(pressed ? "keyPressed" : "keyReleased", int.class);
        m.setAccessible(true);
        m.invoke(c, code);
        return;
      } catch (NoSuchMethodException e) { /* superclass */ }
    }
  }

  /** Presses a key, holds it holdMs, releases it, waits holdMs. */
  public void press(int code) throws Exception {
    key(true, code);
    Thread.sleep(holdMs);
    key(false, code);
    Thread.sleep(holdMs);
  }

  /** Polls every 20 ms: true as soon as cond holds, false after timeoutMs. */
  public static boolean waitUntil(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
    // The deadline is checked only after a failed poll, so cond runs at least once even with a
    // timeout of 0.
    long end = System.currentTimeMillis() + timeoutMs;
    while (!cond.getAsBoolean()) {
      if (System.currentTimeMillis() > end) return false;
      Thread.sleep(20);
    }
    return true;
  }

  /** Waits until a static field equals value (e.g. 12 for an int); false after timeoutMs. */
  public boolean waitFor(String cls, String name, Object value, long timeoutMs) throws InterruptedException {
    // equals compares boxed types: an Integer never equals a Short field, so pass the field's
    // exact wrapper type.
    return waitUntil(() -> value.equals(value(cls, name)), timeoutMs);
  }

  /** The records of a store by record id 1.. (null for deleted ids), or null if the store does not exist. */
  public List<byte[]> records(String store) throws Exception {
    Class<?> rs = Class.forName("javax.microedition.rms.RecordStore", true, host);
    Object s;
    try {
      // false: looking at a store never creates it.
      s = rs.getMethod("openRecordStore", String.class, boolean.class).invoke(null, store, false);
    } catch (InvocationTargetException e) {
      // Matched by simple name because the exception class comes from the host loader, not the
      // test's.
      if (e.getCause().getClass().getSimpleName().equals("RecordStoreNotFoundException")) return null;
      throw e;
    }
    try {
      List<byte[]> out = new ArrayList<>();
      // Record ids start at 1. Ids that fail to read are kept as null, so list index i is always
      // record id i + 1.
      int next = (Integer) rs.getMethod("getNextRecordID").invoke(s);
      for (int id = 1; id < next; id++) {
        try {
          out.add((byte[]) rs.getMethod("getRecord", int.class).invoke(s, id));
        } catch (InvocationTargetException e) {
          out.add(null);
        }
      }
      return out;
    } finally {
      rs.getMethod("closeRecordStore").invoke(s);
    }
  }

  /** A store of key/value record pairs (as PersistentStore writes "BDaai"): key, then value bytes. */
  public Map<String, byte[]> pairs(String store) throws Exception {
    List<byte[]> r = records(store);
    Map<String, byte[]> out = new LinkedHashMap<>();
    // Records pair in order: key, value, key, value. A trailing unpaired record is dropped, and a
    // missing store gives an empty map.
    for (int i = 0; r != null && i + 1 < r.size(); i += 2) out.put(new String(r.get(i)), r.get(i + 1));
    return out;
  }

  /** Names of the record stores that exist. */
  public String[] stores() throws Exception {
    String[] names = (String[]) Class.forName("javax.microedition.rms.RecordStore", true, host)
        .getMethod("listRecordStores").invoke(null);
    // listRecordStores gives null when no store exists; this returns an empty array then.
    return names == null ? new String[0] : names;
  }

  /** Writes the last frame the game painted to a PNG; false if it painted none yet. */
  public boolean screenshot(File png) throws Exception {
    Field f = Class.forName("org.microemu.app.Common", true, host).getDeclaredField("emulatorContext");
    f.setAccessible(true);
    Object ctx = f.get(bridge("getMicroEmulator"));
    Object ui = Class.forName("org.microemu.EmulatorContext", true, host).getMethod("getDisplayComponent").invoke(ctx);
    Object img = ui.getClass().getMethod("getDisplayImage").invoke(ui);
    if (img == null) return false;
    // getAbsoluteFile, so a bare file name still has a parent directory to create.
    png.getAbsoluteFile().getParentFile().mkdirs();
    return ImageIO.write((RenderedImage) img.getClass().getMethod("getImage").invoke(img), "png", png);
  }

  /** A start to the main menu: the language chooser on a first run (confirm), the splash, the sound prompt
   *  (soundOn: -6, else -7), then the wipe to screen 50; returns the screen ids in the order shown, and fails if
   *  the menu does not settle within 40 s. */
  public List<Integer> toMainMenu(boolean soundOn) throws Exception {
    canvas();
    List<Integer> seen = new ArrayList<>();
    long end = System.currentTimeMillis() + 40_000;
    while (System.currentTimeMillis() < end) {
      int id = get("GameScreen", "screenId");
      // Adds a screen only when it differs from the last one seen; a return to an earlier screen
      // is added again.
      if (seen.isEmpty() || seen.get(seen.size() - 1) != id) seen.add(id);
      if (id == 78) press(K5);
      else if (id == 80) press(soundOn ? SOFT_LEFT : SOFT_RIGHT);
      else if (id == 50 && !(Boolean) get("GameScreen", "transitioning")) return seen;
      Thread.sleep(20);
    }
    throw new AssertionError("main menu not reached: " + seen);
  }

  /** In the main or pause menu carousel: steps right to the entry with this id (GameScreen.menuItems) and confirms it. */
  public void menu(int entry) throws Exception {
    // Gives up after 12 steps right.
    for (int i = 0; i < 12; i++) {
      java.util.Vector<?> items = get("GameScreen", "menuItems");
      int sel = get("GameScreen", "menuSelection");
      if (((Integer) items.elementAt(sel)) == entry) {
        press(K5);
        return;
      }
      press(RIGHT);
    }
    throw new AssertionError("no menu entry " + entry);
  }

  /** An int that PersistentStore saved in "BDaai" (4 bytes big-endian, then its check byte). */
  public int stored(String key) throws Exception {
    // getInt reads the first 4 bytes and ignores the check byte. A key absent from the store makes
    // wrap throw.
    return java.nio.ByteBuffer.wrap(pairs("BDaai").get(key)).getInt();
  }

  /** In a level: opens the tray on the cursor cell (5; a hint bubble is closed first), steps right to the entry
   *  (MapScreen.visibleItems: -2 next wave, 1..6 zones, 105.. towers), takes it (5) and waits until the tray closes. */
  public void tray(int entry) throws Exception {
    // Up to six presses, because a press may only close a hint bubble instead of opening the tray.
    for (int i = 0; i < 6 && (Integer) get("MapScreen", "screenState") != 101; i++) {
      press(K5);
      waitFor("MapScreen", "screenState", 101, 1_000);
    }
    if ((Integer) get("MapScreen", "screenState") != 101) throw new AssertionError("tray not open");
    for (int i = 0; ((int[]) get("MapScreen", "visibleItems"))[(Integer) get("MapScreen", "selectedItem")] != entry; i++) {
      if (i == 12) throw new AssertionError("no tray entry " + entry);
      press(RIGHT);
    }
    press(K5);
    if (!waitUntil(() -> (Integer) value("MapScreen", "screenState") != 101, 5_000)) throw new AssertionError("tray open");
  }

  /** From now on, the URLs the game hands to MIDlet.platformRequest (headless MicroEmulator reports each one as a
   *  Message "...the following URL: url"). */
  public List<String> platformRequests() throws Exception {
    List<String> urls = Collections.synchronizedList(new ArrayList<>());
    Class<?> l = Class.forName("org.microemu.app.ui.MessageListener", true, host);
    Object listener = java.lang.reflect.Proxy.newProxyInstance(host, new Class<?>[] {l}, (p, m, a) -> {
      // a[2] is the message text. The greedy ".*" drops everything up to the last "URL: ", so
      // "...the following URL: x" gives "x".
      if (m.getName().equals("showMessage") && a[2].toString().contains("URL: ")) {
        urls.add(a[2].toString().replaceFirst(".*URL: ", ""));
      }
      // The proxy also receives Object methods. hashCode and equals get answers so the listener
      // can sit in collections; all else returns null.
      return m.getName().equals("hashCode") ? 0 : m.getName().equals("equals") ? p == a[0] : null;
    });
    Class.forName("org.microemu.app.ui.Message", true, host).getMethod("addListener", l).invoke(null, listener);
    // Synchronized list because showMessage runs on emulator threads while the test reads the
    // list.
    return urls;
  }

  /** False once the game has called notifyDestroyed (the emulator then runs its launcher; no System.exit). */
  public boolean running() throws Exception {
    Object m = bridge("getCurrentMIDlet");
    // After notifyDestroyed, the current MIDlet comes from another loader, so comparing loaders
    // tells the game apart.
    return m != null && m.getClass().getClassLoader() == midlet;
  }

  /** Ends every thread the emulator and the game started; the class loaders are then garbage. */
  @SuppressWarnings({"deprecation", "removal"})
  @Override
  public void close() throws Exception {
    try {
      // Logging is quieted first so the threads ended below do not flood the output.
      Class.forName("org.microemu.log.StdOutAppender", true, host).getField("enabled").set(null, false);
    } catch (ReflectiveOperationException e) { /* no log to quiet */ }
    // Repeats up to 50 rounds because dying threads may start new ones.
    for (int round = 0; round < 50 && threads.activeCount() > 0; round++) {
      // Eight spare slots for threads started between activeCount and enumerate. Any still left
      // out are caught next round.
      Thread[] ts = new Thread[threads.activeCount() + 8];
      int n = threads.enumerate(ts, true);
      for (int i = 0; i < n; i++) ts[i].interrupt();
      Thread.sleep(20);
      for (int i = 0; i < n; i++) {
        try {
          if (ts[i].isAlive()) ts[i].stop(); // Java 17: game loops that swallow interrupts end only so
        } catch (UnsupportedOperationException e) { /* Java 20+ */ }
      }
      Thread.sleep(10);
    }
    // Closing host does not stop threads; that is why the loop above runs first.
    host.close();
  }
}
