/*
 * Full-screen game canvas that turns platform key and pointer events into shared static input
 * flags, draws frames and passes visibility and size changes on to the game. keyPressed and
 * keyReleased set and clear entries of keyStates for each action whose key set in Main contains
 * the code. Every press also copies keyStates into pressed, which stays set until clearPressed
 * runs. Each press is also added to a ten-slot key history that is checked against two fixed
 * sequences. render draws through the game loop while the map runs, or through GameScreen before a
 * game loop exists, then flushes the view area that updateSize keeps current.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas {
   private static int lastKey = 0;
   /**
    * Held state per action slot; slots 0 to 8, 11 and 12 are driven by keys, and the other slots
    * are only ever cleared here.
    */
   static boolean[] keyStates = new boolean[16];
   /**
    * Snapshot of keyStates taken at each press; unlike keyStates it is not cleared on key release,
    * only by clearPressed.
    */
   static boolean[] pressed = new boolean[16];
   private static Graphics graphics;
   private boolean dirty;
   /**
    * Compared against the newest seven entries of keyHistory; a match on a press triggers the
    * action the field is named for.
    */
   private static int[] finishLevelCheat = new int[]{42, 35, 35, 35, 35, 42, 42};
   private static int[] bonusMoneyCheat = new int[]{42, 55, 55, 55, 55, 42, 42};
   /**
    * Last ten key codes, oldest first; keyHistoryTemp is scratch space used while shifting it.
    */
   private static int[] keyHistory = new int[10];
   private static int[] keyHistoryTemp = new int[10];
   public static boolean visible = true;

   public MainCanvas() {
      // Passing false keeps the keyPressed and keyReleased callbacks delivered, and all key input
      // here arrives only through them.
      super(false);
      new Command(" ", 1, 1);
      new Command(" ", 1, 0);
      this.dirty = false;
      this.setFullScreenMode(true);

      try {
         Thread.sleep(1000L);
      } catch (Exception ignored) {
      }
   }

   // True if the most recent keys pressed end with the given sequence.
   private static boolean matchesHistory(int[] sequence) {
      // Aligns the sequence with the newest end of the history: a seven-key sequence in ten slots
      // gives offset 3, so slots 3 to 9 are compared.
      int offset = keyHistory.length - sequence.length;

      for (int i = 0; i < sequence.length; i++) {
         if (keyHistory[i + offset] != sequence[i]) {
            return false;
         }
      }

      return true;
   }

   protected final void clearBackground() {
      graphics = this.getGraphics();
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      // Also refreshes the stored view size, so render flushes the full area.
      this.updateSize();
   }

   protected final void hideNotify() {
      if (Main.gameLoop != null && MapScreen.running) {
         MapScreen.setPaused(true);
         SoundManager.pauseSound();
         visible = false;
      }
   }

   protected final void showNotify() {
      visible = true;
      if (Main.gameLoop != null && MapScreen.running) {
         // Clears held keys so that no action stays held across the interruption.
         resetKeys();
         SoundManager.resumeSound();
      }
   }

   protected final void updateSize() {
      try {
         // Keeps the old size for the comparison below; the layout is rebuilt only when the width
         // or height changed and a game loop exists, and any exception is swallowed.
         Main.prevViewWidth = Main.viewWidth;
         Main.prevViewHeight = Main.viewHeight;
         Main.viewWidth = this.getWidth();
         Main.viewHeight = this.getHeight();
         if ((Main.viewWidth != Main.prevViewWidth || Main.viewHeight != Main.prevViewHeight) && Main.gameLoop != null) {
            MapScreen.initView(true);
            MapScreen.relayoutText();
            GameScreen.loadPanels();
         }
      } catch (Exception ignored) {
      }
   }

   public final void render() {
      this.dirty = true;
      if (graphics == null) {
         graphics = this.getGraphics();
      }

      if (graphics != null) {
         Graphics g = graphics;
         if (this.dirty) {
            try {
               if (Main.gameLoop != null) {
                  if (MapScreen.running) {
                     Main.gameLoop.paint(g);
                     g.setColor(16777215);
                     this.dirty = false;
                  }
               } else {
                  GameScreen.render(g);
               }
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }

         // Flushes only the area recorded by updateSize.
         this.flushGraphics(0, 0, Main.viewWidth, Main.viewHeight);
      }
   }

   protected final void keyPressed(int keyCode) {
      if (GameScreen.firstKeyTime == 0) {
         GameScreen.firstKeyTime = Math.abs((int)System.currentTimeMillis());
      }

      lastKey = keyCode;
      // Shifts the history left by one, dropping the oldest code, and writes the new code into the
      // last slot, so [..., a, b] becomes [..., b, keyCode].
      System.arraycopy(keyHistory, 1, keyHistoryTemp, 0, keyHistory.length - 1);
      keyHistoryTemp[keyHistory.length - 1] = lastKey;
      System.arraycopy(keyHistoryTemp, 0, keyHistory, 0, keyHistory.length);
      // At most one sequence fires per press, and the finish-level sequence is checked first.
      if (matchesHistory(finishLevelCheat)) {
         MapScreen.finishLevel();
      } else if (matchesHistory(bonusMoneyCheat)) {
         MapScreen.addBonusMoney();
      }

      // A code can belong to several key sets, so every matching slot is set instead of stopping
      // at the first match.
      if (Main.contains(keyCode, Main.fireKey)) {
         keyStates[0] = true;
      }

      if (Main.contains(keyCode, Main.actionKeys)) {
         keyStates[1] = true;
      }

      if (Main.contains(keyCode, Main.backKeys)) {
         keyStates[2] = true;
      }

      if (Main.contains(keyCode, Main.leftKeys)) {
         keyStates[3] = true;
      }

      if (Main.contains(keyCode, Main.rightKeys)) {
         keyStates[4] = true;
      }

      if (Main.contains(keyCode, Main.upKeys)) {
         keyStates[5] = true;
      }

      if (Main.contains(keyCode, Main.downKeys)) {
         keyStates[6] = true;
      }

      if (Main.contains(keyCode, Main.navKeys)) {
         keyStates[11] = true;
      }

      if (Main.contains(keyCode, Main.hashKey)) {
         keyStates[7] = true;
      }

      if (Main.contains(keyCode, Main.starKey)) {
         keyStates[8] = true;
      }

      if (Main.contains(keyCode, Main.zeroKey)) {
         keyStates[12] = true;
      }

      // Copies every slot, including keys still held from earlier presses.
      for (int i = 0; i < keyStates.length; i++) {
         pressed[i] = keyStates[i];
      }
   }

   protected final void keyReleased(int keyCode) {
      if (Main.contains(keyCode, Main.fireKey)) {
         keyStates[0] = false;
      }

      if (Main.contains(keyCode, Main.actionKeys)) {
         keyStates[1] = false;
      }

      if (Main.contains(keyCode, Main.backKeys)) {
         keyStates[2] = false;
      }

      if (Main.contains(keyCode, Main.leftKeys)) {
         keyStates[3] = false;
      }

      if (Main.contains(keyCode, Main.rightKeys)) {
         keyStates[4] = false;
      }

      if (Main.contains(keyCode, Main.upKeys)) {
         keyStates[5] = false;
      }

      if (Main.contains(keyCode, Main.downKeys)) {
         keyStates[6] = false;
      }

      if (Main.contains(keyCode, Main.navKeys)) {
         keyStates[11] = false;
      }

      if (Main.contains(keyCode, Main.hashKey)) {
         keyStates[7] = false;
      }

      if (Main.contains(keyCode, Main.starKey)) {
         keyStates[8] = false;
      }

      if (Main.contains(keyCode, Main.zeroKey)) {
         keyStates[12] = false;
      }
   }

   public final void pointerPressed(int x, int y) {
      // Only taps in the bottom eighth act, because the threshold is (viewHeight * 7) >> 3: a
      // height of 320 gives 280, so y values from 281 down count. The left half maps to the left
      // soft key and the right half to the right soft key.
      if (y > Main.viewHeight * 7 >> 3) {
         if (x < Main.viewWidth >> 1) {
            this.keyPressed(Main.leftSoftKey);
         } else {
            this.keyPressed(Main.rightSoftKey);
         }
      }
   }

   public final void pointerReleased(int x, int y) {
      // Releasing the pointer clears every held slot, because a tap never sends a matching
      // keyReleased; pressed is left unchanged.
      for (int i = 0; i < keyStates.length; i++) {
         keyStates[i] = false;
      }
   }

   protected static void clearPressed() {
      for (int i = 0; i < pressed.length; i++) {
         pressed[i] = false;
      }
   }

   protected static void resetKeys() {
      for (int i = 0; i < keyStates.length; i++) {
         keyStates[i] = false;
      }
   }
}
