/*
 * Keeps fixed-size pools of short-lived visual objects as rows of int columns in static tables,
 * moves them each update and draws them with MIDP Graphics. spawnObject writes into ring-buffer
 * slots of the object or bullet table, replacing the oldest row once the cursor wraps. updateArray
 * moves each live row by rules chosen by its type and frees it when its lifetime is used up, and
 * drawArray picks a colour ramp or sprite by type. Separate tables hold rising background
 * particles and jagged three-segment effects. initTables fills the ramps and marks rows free, and
 * loadSprites must run before sprite-based types are spawned or drawn.
 */
import javax.microedition.lcdui.Graphics;

public final class GameEffects {
   /**
    * Sets the row count of g_objects; column 0 of every row holds the type, and -1 marks a free
    * row that update and draw skip.
    */
   private static int objectCapacity = 200;
   private static int objectFieldCount = 11;
   /**
    * Ring cursor for g_objects: spawnObject writes at it and then advances it modulo the table
    * length, so with 200 rows the 201st spawn replaces the first row even if that row is still
    * live.
    */
   private static int nextObjectSlot = 0;
   private static int nextBulletSlot = 0;
   private static int idleCounter = 0;
   // Column indices for object, bullet, particle and star rows; positions are kept in 24.8 fixed point
   private static int colX = 1;
   private static int colY = 2;
   private static int colFixedX = 3;
   private static int colFixedY = 4;
   /**
    * The meaning of colParamA and colParamB depends on type: rising speed for type 7 and
    * particles, an enemy index for type 5, and a line endpoint for types 14, 18 and 20.
    */
   private static int colParamA = 5;
   private static int colParamB = 6;
   private static int colVelX = 7;
   private static int colVelY = 8;
   /**
    * colStartTime stamps either MapScreen.frame or MapScreen.tickCounter at spawn, and a row is
    * freed once the same clock has advanced colLifetime past it.
    */
   private static int colStartTime = 9;
   private static int colLifetime = 10;
   // Column indices for effect rows
   protected static int colType = 0;
   protected static int colStartX = 1;
   protected static int colStartY = 2;
   /**
    * The drift columns are 24.8 offsets added to the two inner points of an effect, and the
    * matching accel columns are added to them on every updateEffects call.
    */
   private static int colDriftX = 3;
   private static int colDriftY = 4;
   private static int colDriftX2 = 5;
   private static int colDriftY2 = 6;
   protected static int colEndX = 7;
   protected static int colEndY = 8;
   private static int colAccelX = 9;
   private static int colAccelY = 10;
   private static int colAccelX2 = 11;
   private static int colAccelY2 = 12;
   /**
    * Shared pool written by spawnObject for every non-bullet spawn, including the trail rows that
    * updateArray spawns while it walks this same table.
    */
   private static int[][] g_objects = new int[objectCapacity][objectFieldCount];
   /**
    * Receives spawns with isBullet set; of the bullet types, only type 8 gets a lifetime assigned
    * at spawn.
    */
   private static int[][] g_bullets = new int[30][objectFieldCount];
   /**
    * Background risers set up by spawnParticles; each row is reused forever by wrapping instead of
    * being freed by age.
    */
   private static int[][] g_particles = new int[20][objectFieldCount];
   /**
    * Filled in initTables with positions spread over twice the view height and a per-star value of
    * 100 to 299 in colVelX.
    */
   private static int[][] g_stars = new int[5][objectFieldCount];
   /**
    * Effect rows use their own 13-column layout (colType through colAccelY2) rather than the
    * object layout.
    */
   protected static int[][] g_effects = new int[40][13];
   private static int nextEffectSlot = 0;
   /**
    * End colours of gradientColors, which ramps from A to B in its first half and back from B to A
    * in its second, so indexing that wraps around the 64 entries has no jump.
    */
   private static int gradientColorA = 16776960;
   private static int gradientColorB = 255;
   private static int[] gradientColors = new int[64];
   /**
    * The age ramps are indexed by age in frames and clamped to their last entry, so a row that
    * outlives its ramp keeps the final colour.
    */
   private static int[] trailColors = new int[15];
   private static int[] yellowColors = new int[20];
   private static int[] greenColors = new int[20];
   private static int[] whiteColors = new int[20];
   private static int[] flashColors = new int[20];
   /**
    * Type 8 indexes ringColors directly by its age in frames without clamping; spawnObject gives
    * type 8 a lifetime of 30, and this table has 31 entries.
    */
   private static int[] ringColors = new int[31];
   private static Sprite s_ships;
   private static Sprite particleSprite;
   /**
    * Set by spawnParticles; true means particle and type-7 positions are in map pixels and need
    * the MapScreen offset when drawn, false means they are already screen pixels.
    */
   private static boolean scrollMode = false;

   /**
    * Every entry is a blend of the two colours weighted by MapScreen.percentOf of the array length
    * and the entry's index, so the ramp steps across the array in index order.
    */
   private static void fillGradient(int startColor, int endColor, int[] colors) {
      for (int index = 0; index < colors.length; index++) {
         colors[index] = MapScreen.blendColor(startColor, endColor, MapScreen.percentOf(colors.length, index));
      }
   }

   /**
    * Fills only entries startIndex to startIndex+count-1, with the weight taken from the position
    * inside that range; two calls on adjoining ranges give a three-colour ramp, as done for
    * flashColors.
    */
   private static void fillGradientRange(int startColor, int endColor, int[] colors, int startIndex, int count) {
      for (int index = startIndex; index < startIndex + count; index++) {
         colors[index] = MapScreen.blendColor(startColor, endColor, MapScreen.percentOf(count, index - startIndex));
      }
   }

   /**
    * Must run before any drawing: it resets particles to screen space, places the stars, frees
    * every object and effect row, and fills all colour tables that drawArray reads.
    */
   public static void initTables() {
      spawnParticles(false);
      for (int index = 0; index < g_stars.length; index++) {
         g_stars[index][0] = 3;
         // The random value is made non-negative, reduced to the view width and shifted into 24.8
         // fixed point, so x lands in 0 to viewWidth-1 pixels.
         g_stars[index][colFixedX] = Math.abs(Main.random.nextInt()) % Main.viewWidth << 8;
         // Stars are spread over twice the view height, so about half of them start below the
         // visible area.
         g_stars[index][colFixedY] = Math.abs(Main.random.nextInt()) % (Main.viewHeight << 1) << 8;
         g_stars[index][colVelX] = 100 + Math.abs(Main.random.nextInt()) % 200;
         g_stars[index][colX] = g_stars[index][colFixedX] >> 8;
         g_stars[index][colY] = g_stars[index][colFixedY] >> 8;
      }

      for (int index = 0; index < g_objects.length; index++) {
         // Only g_objects is freed here; clearObjects frees g_bullets as well.
         g_objects[index][0] = -1;
      }

      fillGradient(16777215, 0, trailColors);
      fillGradient(16777215, 5145476, ringColors);
      fillGradient(16777215, 0, whiteColors);
      // flashColors has 20 entries, so entries 0 to 9 ramp from the first colour to the middle one
      // and entries 10 to 19 ramp from the middle colour to the last.
      fillGradientRange(16777215, 16318327, flashColors, 0, flashColors.length / 2);
      fillGradientRange(16318327, 9881088, flashColors, flashColors.length / 2, flashColors.length - flashColors.length / 2);
      fillGradient(16776960, 0, yellowColors);
      fillGradient(8385621, 0, greenColors);

      for (int index = 0; index < g_effects.length; index++) {
         g_effects[index][colType] = -1;
      }

      // gradientColors holds 64 entries, so this loop fills entries 0 to 31 from A towards B, and
      // the next loop fills 32 to 63 from B back towards A.
      for (int index = 0; index < gradientColors.length >> 1; index++) {
         gradientColors[index] = MapScreen.blendColor(gradientColorA, gradientColorB, MapScreen.percentOf(gradientColors.length >> 1, index));
      }

      for (int index = gradientColors.length >> 1; index < gradientColors.length; index++) {
         gradientColors[index] = MapScreen.blendColor(gradientColorB, gradientColorA, MapScreen.percentOf(gradientColors.length >> 1, index - (gradientColors.length >> 1)));
      }
   }

   /**
    * Turns all 20 particle rows into type 7 risers; when scrolling, positions cover the whole map,
    * whose pixel size is its tile count shifted left by tileShift, otherwise they cover the view.
    */
   protected static void spawnParticles(boolean scrolling) {
      scrollMode = scrolling;

      for (int index = 0; index < g_particles.length; index++) {
         g_particles[index][0] = 7;
         if (scrolling) {
            g_particles[index][colFixedX] = Math.abs(Main.random.nextInt()) % (MapScreen.mapWidth << MapScreen.tileShift) << 8;
            g_particles[index][colFixedY] = Math.abs(Main.random.nextInt()) % (MapScreen.mapHeight << MapScreen.tileShift) << 8;
         } else {
            g_particles[index][colFixedX] = Math.abs(Main.random.nextInt()) % Main.viewWidth << 8;
            g_particles[index][colFixedY] = Math.abs(Main.random.nextInt()) % Main.viewHeight << 8;
         }

         // Rising speed of 500 to 999 in 24.8 units, which is about 1.95 to 3.9 pixels per update;
         // values above 750 also select sprite frame 1 in drawParticles.
         g_particles[index][colParamA] = 500 + Math.abs(Main.random.nextInt()) % 500;
         // colX starts 128 pixels left of the fixed-point position, and updateParticles replaces
         // it with the plain shifted value on its first pass.
         g_particles[index][colX] = (g_particles[index][colFixedX] >> 8) - 128;
         g_particles[index][colY] = g_particles[index][colFixedY] >> 8;
      }
   }

   /**
    * Frees every particle row, so updateParticles and drawParticles do nothing until
    * spawnParticles runs again.
    */
   public static void clearParticles() {
      for (int index = 0; index < g_particles.length; index++) {
         g_particles[index][0] = -1;
      }
   }

   /**
    * Loads the particle resource pack first and then pulls each sprite out of it, storing several
    * in ParticleSystem fields that drawArray, drawEffects and spawnObject read.
    */
   public static void loadSprites() {
      ResourceLoader.loadPack(ResourceLoader.idxParticles);
      s_ships = ResourceLoader.getSprite(ResourceLoader.particlesIdx0);
      particleSprite = ResourceLoader.getSprite(ResourceLoader.particlesIdx1);
      ParticleSystem.sprite11 = ResourceLoader.getSprite(ResourceLoader.particlesIdx2);
      ParticleSystem.sprite7 = ResourceLoader.getSprite(ResourceLoader.particlesIdx3);
      ParticleSystem.sprite10 = ResourceLoader.getSprite(ResourceLoader.particlesIdx4);
      ParticleSystem.sprite6 = ResourceLoader.getSprite(ResourceLoader.particlesIdx5);
      ParticleSystem.sprite4 = ResourceLoader.getSprite(ResourceLoader.particlesIdx6);
      ParticleSystem.sprite13 = ResourceLoader.getSprite(ResourceLoader.particlesIdx7);
      ParticleSystem.sprite5 = ResourceLoader.getSprite(ResourceLoader.particlesIdx8);
      ParticleSystem.sprite9 = ResourceLoader.getSprite(ResourceLoader.particlesIdx9);
      ParticleSystem.sprite14 = ResourceLoader.getSprite(ResourceLoader.particlesIdx10);
   }

   /**
    * Stores both ends in 24.8 fixed point and gives each inner point a random start drift of -2 to
    * 2 pixels and a per-update acceleration of -999 to 999; returns the slot used so the caller
    * can find the row later.
    */
   public static int spawnEffect(int type, int startX, int startY, int endX, int endY) {
      int result = nextEffectSlot;
      g_effects[nextEffectSlot][colType] = type;
      g_effects[nextEffectSlot][colStartX] = startX << 8;
      g_effects[nextEffectSlot][colStartY] = startY << 8;
      g_effects[nextEffectSlot][colDriftX] = Main.random.nextInt() % 3 << 8;
      g_effects[nextEffectSlot][colDriftY] = Main.random.nextInt() % 3 << 8;
      g_effects[nextEffectSlot][colAccelX] = Main.random.nextInt() % 1000;
      g_effects[nextEffectSlot][colAccelY] = Main.random.nextInt() % 1000;
      g_effects[nextEffectSlot][colDriftX2] = Main.random.nextInt() % 3 << 8;
      g_effects[nextEffectSlot][colDriftY2] = Main.random.nextInt() % 3 << 8;
      g_effects[nextEffectSlot][colAccelX2] = Main.random.nextInt() % 1000;
      g_effects[nextEffectSlot][colAccelY2] = Main.random.nextInt() % 1000;
      g_effects[nextEffectSlot][colEndX] = endX << 8;
      g_effects[nextEffectSlot][colEndY] = endY << 8;
      // The cursor is increased before the modulo, so slot 39 moves on to 40 % 40 = 0 and the 41st
      // live effect replaces the first.
      nextEffectSlot = ++nextEffectSlot % g_effects.length;
      return result;
   }

   public static void clearEffects() {
      for (int index = 0; index < g_effects.length; index++) {
         g_effects[index][colType] = -1;
      }
   }

   /**
    * Spawns one object for each entry of MapScreen.directionX and passes the entry's index as the
    * direction, so the wave covers every direction that table lists.
    */
   public static void spawnWave(int type, int originX, int originY) {
      for (int index = 0; index < MapScreen.directionX.length; index++) {
         spawnObject(type, originX, originY, index, false, -1, -1);
      }
   }

   /**
    * Type 21 gets 32 spokes and any other type 8; the step 32 / count is 4 or 1, so the direction
    * indices used are 0, 4, ... 28 or 0 to 31, and the direction tables need at least 32 entries.
    */
   public static void spawnBurst(int type, int originX, int originY) {
      int count = 8;
      if (type == 21) {
         count = 32;
      }

      int angleStep = 32 / count;

      for (int burstIdx = 0; burstIdx < count; burstIdx++) {
         spawnObject(type, originX, originY, burstIdx * angleStep, false, -1, -1);
      }

      // A type 13 burst also adds a single type 15 flash at its origin.
      if (type == 13) {
         spawnObject(15, originX, originY, 0, false, -1, -1);
      }
   }

   /**
    * angleIdx means different things by type: a direction index for 9, 10, 11, 13, 19 and 21, a
    * random spread bound for 1, 4 and 12, and an enemy index for 5; targetX and targetY are used
    * only by 14, 18 and 20.
    */
   public static void spawnObject(int type, int originX, int originY, int angleIdx, boolean isBullet, int targetX, int targetY) {
      if (!isBullet) {
         g_objects[nextObjectSlot][0] = type;
         g_objects[nextObjectSlot][colX] = originX;
         g_objects[nextObjectSlot][colY] = originY;
         g_objects[nextObjectSlot][colFixedX] = originX << 8;
         g_objects[nextObjectSlot][colFixedY] = originY << 8;
         // The start time comes from the same clock that updateArray later compares against,
         // chosen by screenState being at least 100.
         if (MapScreen.screenState >= 100) {
            g_objects[nextObjectSlot][colStartTime] = MapScreen.frame;
         } else {
            g_objects[nextObjectSlot][colStartTime] = MapScreen.tickCounter;
         }

         // Types 1 and 12 skip this chain and share the random-spread setup in the else branch
         // below.
         if (type != 1 && type != 12) {
            if (type == 4) {
               // Lifetime 15 plus a remainder of -4 to 4 gives 11 to 19 updates.
               g_objects[nextObjectSlot][colLifetime] = 15 + Main.random.nextInt() % 5;
               // A remainder by angleIdx gives -(angleIdx-1) to angleIdx-1 in 24.8 units; the y
               // value is made non-negative, so type 4 only moves down the screen.
               g_objects[nextObjectSlot][colVelX] = Main.random.nextInt() % angleIdx;
               g_objects[nextObjectSlot][colVelY] = Math.abs(Main.random.nextInt() % angleIdx);
            } else if (type == 5) {
               g_objects[nextObjectSlot][colLifetime] = 100;
               g_objects[nextObjectSlot][colParamA] = angleIdx;
               // Type 5 replaces the origin with a random offset of -99 to 99 pixels, which
               // drawArray places relative to enemy angleIdx; the velocity of minus one sixteenth
               // of the offset points back towards zero.
               g_objects[nextObjectSlot][colFixedX] = Main.random.nextInt() % 100 << 8;
               g_objects[nextObjectSlot][colFixedY] = Main.random.nextInt() % 100 << 8;
               g_objects[nextObjectSlot][colX] = g_objects[nextObjectSlot][colFixedX] >> 8;
               g_objects[nextObjectSlot][colY] = g_objects[nextObjectSlot][colFixedY] >> 8;
               // A 64-pixel offset is 16384 in fixed point, so the velocity is -1024, or 4 pixels
               // per update, and updateArray frees the row once both axes are within 16 pixels.
               g_objects[nextObjectSlot][colVelX] = -(g_objects[nextObjectSlot][colFixedX] >> 4);
               g_objects[nextObjectSlot][colVelY] = -(g_objects[nextObjectSlot][colFixedY] >> 4);
            } else if (type == 6) {
               g_objects[nextObjectSlot][colLifetime] = 30;
               // Starts with a random velocity of up to about 15.6 pixels per update on each axis,
               // which the steering in updateArray then pulls towards its target.
               g_objects[nextObjectSlot][colVelX] = Main.random.nextInt() % 4000;
               g_objects[nextObjectSlot][colVelY] = Main.random.nextInt() % 4000;
            } else if (type == 7) {
               g_objects[nextObjectSlot][colLifetime] = 60;
               g_objects[nextObjectSlot][colFixedX] = originX << 8;
               g_objects[nextObjectSlot][colFixedY] = originY << 8;
               // Type 7 mirrors the particle setup in spawnParticles, but its row is freed at the
               // top of the screen or after 60 updates instead of wrapping.
               g_objects[nextObjectSlot][colParamA] = 500 + Math.abs(Main.random.nextInt()) % 500;
               g_objects[nextObjectSlot][colX] = (g_objects[nextObjectSlot][colFixedX] >> 8) - 128;
               g_objects[nextObjectSlot][colY] = g_objects[nextObjectSlot][colFixedY] >> 8;
            } else if (type == 9 || type == 10 || type == 11) {
               g_objects[nextObjectSlot][colLifetime] = 20;
               g_objects[nextObjectSlot][colFixedX] = originX << 8;
               g_objects[nextObjectSlot][colFixedY] = originY << 8;
               // Types 9 to 11 move at the raw direction table values with no scaling, jitter or
               // damping.
               g_objects[nextObjectSlot][colVelX] = MapScreen.directionX[angleIdx];
               g_objects[nextObjectSlot][colVelY] = MapScreen.directionY[angleIdx];
            } else if (type == 13) {
               g_objects[nextObjectSlot][colLifetime] = 20;
               g_objects[nextObjectSlot][colFixedX] = originX << 8;
               g_objects[nextObjectSlot][colFixedY] = originY << 8;
               // Five times the direction value plus a jitter of -699 to 699 in 24.8 units, which
               // the damping in updateArray then slows.
               g_objects[nextObjectSlot][colVelX] = MapScreen.directionX[angleIdx] * 5 + Main.random.nextInt() % 700;
               g_objects[nextObjectSlot][colVelY] = MapScreen.directionY[angleIdx] * 5 + Main.random.nextInt() % 700;
            } else if (type == 14) {
               g_objects[nextObjectSlot][colLifetime] = 6;
               // Types 14, 18 and 20 are line segments whose far end is kept in colParamA and
               // colParamB.
               g_objects[nextObjectSlot][colParamA] = targetX;
               g_objects[nextObjectSlot][colParamB] = targetY;
            } else if (type == 15) {
               g_objects[nextObjectSlot][colLifetime] = 4;
            } else if (type == 16) {
               // The lifetime equals the sprite's frame count, so drawArray, which shows frame age
               // minus 1, plays the animation once.
               g_objects[nextObjectSlot][colLifetime] = ParticleSystem.sprite14.frameCount;
            } else if (type == 17) {
               g_objects[nextObjectSlot][colLifetime] = ParticleSystem.sprite4.frameCount;
            } else if (type == 18) {
               g_objects[nextObjectSlot][colLifetime] = 6;
               g_objects[nextObjectSlot][colParamA] = targetX;
               g_objects[nextObjectSlot][colParamB] = targetY;
            } else if (type == 19 || type == 21) {
               // Lifetime 30 plus a remainder of -19 to 19 gives 11 to 49 updates.
               g_objects[nextObjectSlot][colLifetime] = 30 + Main.random.nextInt() % 20;
               g_objects[nextObjectSlot][colFixedX] = originX << 8;
               g_objects[nextObjectSlot][colFixedY] = originY << 8;
               g_objects[nextObjectSlot][colVelX] = MapScreen.directionX[angleIdx] * 5 + Main.random.nextInt() % 700;
               g_objects[nextObjectSlot][colVelY] = MapScreen.directionY[angleIdx] * 5 + Main.random.nextInt() % 700;
            } else if (type == 20) {
               g_objects[nextObjectSlot][colLifetime] = 15;
               g_objects[nextObjectSlot][colParamA] = targetX;
               g_objects[nextObjectSlot][colParamB] = targetY;
            }
         } else {
            // Unlike type 4, types 1 and 12 scatter in both directions on both axes.
            g_objects[nextObjectSlot][colLifetime] = 15 + Main.random.nextInt() % 5;
            g_objects[nextObjectSlot][colVelX] = Main.random.nextInt() % angleIdx;
            g_objects[nextObjectSlot][colVelY] = Main.random.nextInt() % angleIdx;
         }

         nextObjectSlot = ++nextObjectSlot % g_objects.length;
      } else {
         // Bullet rows get only the type, position and start time; the other columns keep whatever
         // the previous row in that slot left there, except type 8, which gets a lifetime of 30.
         g_bullets[nextBulletSlot][0] = type;
         g_bullets[nextBulletSlot][colX] = originX;
         g_bullets[nextBulletSlot][colY] = originY;
         g_bullets[nextBulletSlot][colFixedX] = originX << 8;
         g_bullets[nextBulletSlot][colFixedY] = originY << 8;
         if (MapScreen.screenState >= 100) {
            g_bullets[nextBulletSlot][colStartTime] = MapScreen.frame;
         } else {
            g_bullets[nextBulletSlot][colStartTime] = MapScreen.tickCounter;
         }

         if (type == 8) {
            g_bullets[nextBulletSlot][colLifetime] = 30;
         }

         nextBulletSlot = ++nextBulletSlot % g_bullets.length;
      }
   }

   /**
    * Frees both the object and bullet pools; particles and effects are cleared by their own
    * methods.
    */
   public static void clearObjects() {
      for (int index = 0; index < g_objects.length; index++) {
         g_objects[index][0] = -1;
      }

      for (int index = 0; index < g_bullets.length; index++) {
         g_bullets[index][0] = -1;
      }
   }

   /**
    * Bullets are moved before objects; trail rows spawned while objects are moved land in
    * g_objects during that same pass.
    */
   public static void updateObjects() {
      updateArray(g_bullets);
      updateArray(g_objects);
   }

   /**
    * For each row, the type decides the motion, then the pixel columns are refreshed and the
    * lifetime is checked; the refresh and lifetime check also run on free rows, which keep type
    * -1.
    */
   private static void updateArray(int[][] objects) {

      for (int iterIdx = 0; iterIdx < objects.length; iterIdx++) {
         int objType = objects[iterIdx][0];
         if (objType >= 0) {
            if (objType == 1 || objType == 12) {
               objects[iterIdx][colFixedX] += objects[iterIdx][colVelX];
               objects[iterIdx][colFixedY] += objects[iterIdx][colVelY];
               // Subtracting one eighth each update damps the speed geometrically: 800 becomes
               // 700, then 613.
               objects[iterIdx][colVelX] -= objects[iterIdx][colVelX] >> 3;
               objects[iterIdx][colVelY] -= objects[iterIdx][colVelY] >> 3;
            } else if (objType == 4) {
               objects[iterIdx][colFixedX] += objects[iterIdx][colVelX];
               objects[iterIdx][colFixedY] += objects[iterIdx][colVelY];
               objects[iterIdx][colVelX] -= objects[iterIdx][colVelX] >> 3;
               objects[iterIdx][colVelY] -= objects[iterIdx][colVelY] >> 3;
            } else if (objType == 5) {
               objects[iterIdx][colFixedX] += objects[iterIdx][colVelX];
               objects[iterIdx][colFixedY] += objects[iterIdx][colVelY];
               // Type 5 positions are offsets from the enemy, so this frees the row once it is
               // within 16 pixels of the enemy on both axes, ahead of its 100-update lifetime.
               if (Math.abs(objects[iterIdx][colFixedX] >> 8) < 16 && Math.abs(objects[iterIdx][colFixedY] >> 8) < 16) {
                  objects[iterIdx][0] = -1;
               }
            } else if (objType == 6) {
               // Steer towards a point near the top right corner of the view
               int pullX = (Main.viewWidth - 10 << 8) - objects[iterIdx][colFixedX] >> 3;
               // The target y of 1280 is 5 pixels in 24.8; the new velocity is the average of the
               // old one and one eighth of the remaining distance, so with viewWidth 240 and x at
               // 0 the x pull is 58880 >> 3 = 7360.
               int pullY = 1280 - objects[iterIdx][colFixedY] >> 3;
               objects[iterIdx][colVelX] = objects[iterIdx][colVelX] + pullX >> 1;
               objects[iterIdx][colVelY] = objects[iterIdx][colVelY] + pullY >> 1;
               objects[iterIdx][colFixedX] += objects[iterIdx][colVelX];
               objects[iterIdx][colFixedY] += objects[iterIdx][colVelY];
            } else if (objType == 9 || objType == 10 || objType == 11) {
               objects[iterIdx][colFixedX] += objects[iterIdx][colVelX];
               objects[iterIdx][colFixedY] += objects[iterIdx][colVelY];
            } else if (objType == 13) {
               // The pixel position from before this move is kept so a type 14 line can join it to
               // the new position, leaving a short streak behind each type 13 fragment every
               // update.
               int prevX = objects[iterIdx][colX];
               int prevY = objects[iterIdx][colY];
               objects[iterIdx][colFixedX] += objects[iterIdx][colVelX];
               objects[iterIdx][colFixedY] += objects[iterIdx][colVelY];
               objects[iterIdx][colVelX] -= objects[iterIdx][colVelX] >> 3;
               objects[iterIdx][colVelY] -= objects[iterIdx][colVelY] >> 3;
               spawnObject(14, prevX, prevY, -1, false, objects[iterIdx][colFixedX] >> 8, objects[iterIdx][colFixedY] >> 8);
            } else if (objType == 19 || objType == 21) {
               int prevX = objects[iterIdx][colX];
               int prevY = objects[iterIdx][colY];
               objects[iterIdx][colFixedX] += objects[iterIdx][colVelX];
               objects[iterIdx][colFixedY] += objects[iterIdx][colVelY];
               // A constant downward pull of 120 is added before damping, so type 19 and 21
               // fragments fall in an arc.
               objects[iterIdx][colVelY] += 120;
               objects[iterIdx][colVelX] -= objects[iterIdx][colVelX] >> 3;
               objects[iterIdx][colVelY] -= objects[iterIdx][colVelY] >> 3;
               // Only type 19 leaves type 20 line trails; type 21 fragments fall without one.
               if (objType == 19) {
                  spawnObject(20, prevX, prevY, -1, false, objects[iterIdx][colFixedX] >> 8, objects[iterIdx][colFixedY] >> 8);
               }
            } else if (objType == 7) {
               // Sways sideways by half a sinTable value indexed by (speed + tickCounter) times 4,
               // wrapped to the table length, and rises by its speed; the row is freed once above
               // the top edge.
               objects[iterIdx][colFixedX] += MapScreen.sinTable[(objects[iterIdx][colParamA] + MapScreen.tickCounter << 2) % MapScreen.sinTable.length] >> 1;
               objects[iterIdx][colFixedY] -= objects[iterIdx][colParamA];
               if (objects[iterIdx][colFixedY] >> 8 < 0) {
                  objects[iterIdx][0] = -1;
               }
            }
         }

         // Pixel columns are refreshed for every row so drawArray can use colX and colY without
         // shifting.
         objects[iterIdx][colX] = objects[iterIdx][colFixedX] >> 8;
         objects[iterIdx][colY] = objects[iterIdx][colFixedY] >> 8;
         // Which clock measures age depends on screenState at update time, so a row spawned under
         // one state and aged under the other compares unrelated counters.
         if (MapScreen.screenState >= 100) {
            if (MapScreen.frame - objects[iterIdx][colStartTime] >= objects[iterIdx][colLifetime]) {
               objects[iterIdx][0] = -1;
            }
         } else if (MapScreen.tickCounter - objects[iterIdx][colStartTime] >= objects[iterIdx][colLifetime]) {
            objects[iterIdx][0] = -1;
         }
      }
   }

   /**
    * Each inner-point drift grows by its acceleration, and once it passes 2816 (11 pixels in 24.8)
    * the acceleration flips sign, so the points sway back and forth around the straight line; rows
    * never expire here.
    */
   public static void updateEffects() {

      for (int iterIdx = 0; iterIdx < g_effects.length; iterIdx++) {
         int effectType = g_effects[iterIdx][colType];
         if (effectType >= 0) {
            g_effects[iterIdx][colDriftX] += g_effects[iterIdx][colAccelX];
            g_effects[iterIdx][colDriftY] += g_effects[iterIdx][colAccelY];
            g_effects[iterIdx][colDriftX2] += g_effects[iterIdx][colAccelX2];
            g_effects[iterIdx][colDriftY2] += g_effects[iterIdx][colAccelY2];
            if (Math.abs(g_effects[iterIdx][colDriftX]) > 2816) {
               g_effects[iterIdx][colAccelX] = -g_effects[iterIdx][colAccelX];
            }

            if (Math.abs(g_effects[iterIdx][colDriftY]) > 2816) {
               g_effects[iterIdx][colAccelY] = -g_effects[iterIdx][colAccelY];
            }

            if (Math.abs(g_effects[iterIdx][colDriftX2]) > 2816) {
               g_effects[iterIdx][colAccelX2] = -g_effects[iterIdx][colAccelX2];
            }

            if (Math.abs(g_effects[iterIdx][colDriftY2]) > 2816) {
               g_effects[iterIdx][colAccelY2] = -g_effects[iterIdx][colAccelY2];
            }
         }
      }
   }

   /**
    * Splits each start-to-end line into thirds and offsets the two inner points by their drift;
    * for ends 0 and 300 pixels the step is 76800 / 3 = 25600, or 100 pixels, so the inner points
    * sit near 100 and 200 before drift and the map offset.
    */
   public static void drawEffects(Graphics g) {

      for (int iterIdx = 0; iterIdx < g_effects.length; iterIdx++) {
         int renderType = g_effects[iterIdx][colType];
         if (renderType >= 0) {
            int xStep = (g_effects[iterIdx][colEndX] - g_effects[iterIdx][colStartX]) / 3;
            int yStep = (g_effects[iterIdx][colEndY] - g_effects[iterIdx][colStartY]) / 3;
            int midX1 = (g_effects[iterIdx][colStartX] >> 8) + (g_effects[iterIdx][colDriftX] >> 8) - MapScreen.offsetX + (xStep >> 8);
            int midY1 = (g_effects[iterIdx][colStartY] >> 8) + (g_effects[iterIdx][colDriftY] >> 8) - MapScreen.offsetY + (yStep >> 8);
            // Doubling the one-third step places the second inner point two thirds of the way
            // along.
            int midX2 = (g_effects[iterIdx][colStartX] >> 8) + (g_effects[iterIdx][colDriftX2] >> 8) - MapScreen.offsetX + (xStep << 1 >> 8);
            int midY2 = (g_effects[iterIdx][colStartY] >> 8) + (g_effects[iterIdx][colDriftY2] >> 8) - MapScreen.offsetY + (yStep << 1 >> 8);
            g.setColor(16776960);
            // Type 2 draws thick segments plus an animated sprite centred on the start point;
            // every other type draws three thin lines in the same colour.
            if (renderType == 2) {
               MapScreen.drawThickLine(g, (g_effects[iterIdx][colStartX] >> 8) - MapScreen.offsetX, (g_effects[iterIdx][colStartY] >> 8) - MapScreen.offsetY, midX1, midY1);
               MapScreen.drawThickLine(g, midX1, midY1, midX2, midY2);
               MapScreen.drawThickLine(g, midX2, midY2, (g_effects[iterIdx][colEndX] >> 8) - MapScreen.offsetX, (g_effects[iterIdx][colEndY] >> 8) - MapScreen.offsetY);
               ParticleSystem.sprite9.setPosition((g_effects[iterIdx][colStartX] >> 8) - MapScreen.offsetX - (ParticleSystem.sprite9.width >> 1), (g_effects[iterIdx][colStartY] >> 8) - MapScreen.offsetY - (ParticleSystem.sprite9.height >> 1));
               // The sprite frame follows the global frame counter, so all type 2 effects animate
               // in step.
               ParticleSystem.sprite9.frame = MapScreen.frame % ParticleSystem.sprite9.frameCount;
               ParticleSystem.sprite9.draw(g);
            } else {
               g.drawLine((g_effects[iterIdx][colStartX] >> 8) - MapScreen.offsetX, (g_effects[iterIdx][colStartY] >> 8) - MapScreen.offsetY, midX1, midY1);
               g.drawLine(midX1, midY1, midX2, midY2);
               g.drawLine(midX2, midY2, (g_effects[iterIdx][colEndX] >> 8) - MapScreen.offsetX, (g_effects[iterIdx][colEndY] >> 8) - MapScreen.offsetY);
            }
         }
      }
   }

   public static void drawObjects(Graphics g) {
      drawArray(g, g_objects);
   }

   public static void drawBullets(Graphics g) {
      drawArray(g, g_bullets);
   }

   /**
    * Row positions are in map pixels when screenState is at least 100, so the map offset is
    * subtracted; otherwise they are already screen pixels; types 6 and 7 set their own positions
    * and ignore this.
    */
   private static void drawArray(Graphics g, int[][] objects) {

      for (int iterIdx = 0; iterIdx < objects.length; iterIdx++) {
         int spriteType = objects[iterIdx][0];
         if (spriteType >= 0) {
            int drawX = objects[iterIdx][colX];
            int drawY = objects[iterIdx][colY];
            if (MapScreen.screenState >= 100) {
               drawX -= MapScreen.offsetX;
               drawY -= MapScreen.offsetY;
            }

            if (spriteType == 1) {
               int colorIdx;
               // Age in frames selects the trail colour, held at the last entry once the age
               // reaches the end of the ramp.
               if ((colorIdx = MapScreen.frame - objects[iterIdx][colStartTime]) > trailColors.length - 1) {
                  colorIdx = trailColors.length - 1;
               }

               g.setColor(trailColors[colorIdx]);
               g.drawLine(drawX, drawY, drawX, drawY);
            } else if (spriteType == 12) {
               int frameIdx;
               // The frame is age divided by lifetime / frameCount; with lifetime 15 and 4 frames
               // the divisor is 3, so age 7 shows frame 2, held at the last frame beyond that.
               if ((frameIdx = (MapScreen.frame - objects[iterIdx][colStartTime]) / (objects[iterIdx][colLifetime] / particleSprite.frameCount)) > particleSprite.frameCount - 1) {
                  frameIdx = particleSprite.frameCount - 1;
               }

               particleSprite.frame = frameIdx;
               particleSprite.setPosition(drawX - (particleSprite.width >> 1), drawY - (particleSprite.height >> 1));
               particleSprite.draw(g);
            } else if (spriteType == 15) {
               // The flash disc grows at ages 1 and 2 and shrinks after age 3; with effectSize 32
               // the sizes are 32, 40, 48, 32 and then 16, and an inner disc 8 pixels smaller is
               // drawn on top.
               int elapsed = MapScreen.frame - objects[iterIdx][colStartTime];
               g.setColor(16776960);
               int size = MapScreen.effectSize;
               if (elapsed == 1) {
                  size += MapScreen.effectSize >> 2;
               }

               if (elapsed == 2) {
                  size += MapScreen.effectSize >> 1;
               }

               if (elapsed > 3) {
                  size -= MapScreen.effectSize >> 1;
               }

               g.fillArc(drawX - (size >> 1), drawY - (size >> 1), size, size, 0, 360);
               g.setColor(11184640);
               size -= 8;
               g.fillArc(drawX - (size >> 1), drawY - (size >> 1), size, size, 0, 360);
            } else if (spriteType == 4) {
               g.setColor(16777215);
               g.drawLine(drawX, drawY, drawX, drawY);
            } else if (spriteType == 5) {
               g.setColor(16777215);
               // Draws from the enemy's pixel position plus the offset to the same point advanced
               // by one velocity step, so the line is one step long and points towards the enemy.
               g.drawLine(MapScreen.enemies[objects[iterIdx][colParamA]].pixelX + objects[iterIdx][colX] - MapScreen.offsetX, MapScreen.enemies[objects[iterIdx][colParamA]].pixelY + objects[iterIdx][colY] - MapScreen.offsetY, ((MapScreen.enemies[objects[iterIdx][colParamA]].pixelX << 8) + objects[iterIdx][colVelX] >> 8) + objects[iterIdx][colX] - MapScreen.offsetX, ((MapScreen.enemies[objects[iterIdx][colParamA]].pixelY << 8) + objects[iterIdx][colVelY] >> 8) + objects[iterIdx][colY] - MapScreen.offsetY);
            } else if (spriteType == 6) {
               // Uses colX and colY with no map offset, matching its steering target in view
               // coordinates.
               MapScreen.moneyIcon.setPosition(objects[iterIdx][colX] - (MapScreen.moneyIcon.width >> 1), objects[iterIdx][colY] - (MapScreen.moneyIcon.height >> 1));
               MapScreen.moneyIcon.draw(g);
            } else if (spriteType == 16) {
               ParticleSystem.sprite14.setPosition(drawX - (ParticleSystem.sprite14.width >> 1), drawY - (ParticleSystem.sprite14.height >> 1));
               // Age 1 maps to frame 0; because the lifetime equals the frame count, the row is
               // freed when the frame index would pass the end.
               ParticleSystem.sprite14.frame = MapScreen.frame - objects[iterIdx][colStartTime] - 1;
               ParticleSystem.sprite14.draw(g);
            } else if (spriteType == 17) {
               ParticleSystem.sprite4.setPosition(drawX - (ParticleSystem.sprite4.width >> 1), drawY - (ParticleSystem.sprite4.height >> 1));
               ParticleSystem.sprite4.frame = MapScreen.frame - objects[iterIdx][colStartTime] - 1;
               ParticleSystem.sprite4.draw(g);
            } else if (spriteType == 9) {
               int colorIdx;
               if ((colorIdx = MapScreen.frame - objects[iterIdx][colStartTime]) > yellowColors.length - 1) {
                  colorIdx = yellowColors.length - 1;
               }

               g.setColor(yellowColors[colorIdx]);
               g.drawLine(drawX, drawY, drawX, drawY);
            } else if (spriteType == 10) {
               int colorIdx;
               if ((colorIdx = MapScreen.frame - objects[iterIdx][colStartTime]) > whiteColors.length - 1) {
                  colorIdx = whiteColors.length - 1;
               }

               g.setColor(whiteColors[colorIdx]);
               g.drawLine(drawX, drawY, drawX, drawY);
            } else if (spriteType == 11) {
               int colorIdx;
               if ((colorIdx = MapScreen.frame - objects[iterIdx][colStartTime]) > greenColors.length - 1) {
                  colorIdx = greenColors.length - 1;
               }

               g.setColor(greenColors[colorIdx]);
               g.drawLine(drawX, drawY, drawX, drawY);
            } else if (spriteType == 14) {
               int colorIdx;
               if ((colorIdx = MapScreen.frame - objects[iterIdx][colStartTime]) > whiteColors.length - 1) {
                  colorIdx = whiteColors.length - 1;
               }

               g.setColor(whiteColors[colorIdx]);
               // Joins the current position to the stored endpoint, which is shifted by the map
               // offset like the start.
               g.drawLine(drawX, drawY, objects[iterIdx][colParamA] - MapScreen.offsetX, objects[iterIdx][colParamB] - MapScreen.offsetY);
            } else if (spriteType == 20) {
               int colorIdx;
               // Type 20 measures its age with tickCounter, and its stored endpoint is drawn
               // without the map offset.
               if ((colorIdx = MapScreen.tickCounter - objects[iterIdx][colStartTime]) > flashColors.length - 1) {
                  colorIdx = flashColors.length - 1;
               }

               g.setColor(flashColors[colorIdx]);
               g.drawLine(drawX, drawY, objects[iterIdx][colParamA], objects[iterIdx][colParamB]);
            } else if (spriteType == 21) {
               int colorIdx;
               // The colour comes from the position, not the age: (x + y) modulo 31, clamped to
               // the 20 flash entries, so fragments shimmer as they move.
               if ((colorIdx = Math.abs((drawX + drawY) % ringColors.length)) > flashColors.length - 1) {
                  colorIdx = flashColors.length - 1;
               }

               g.setColor(flashColors[colorIdx]);
               g.fillRect(drawX, drawY, 2, 2);
            } else if (spriteType == 18) {
               int colorIdx;
               if ((colorIdx = MapScreen.frame - objects[iterIdx][colStartTime]) > whiteColors.length - 1) {
                  colorIdx = whiteColors.length - 1;
               }

               // The clamped age is doubled before indexing whiteColors, so type 18 lines step
               // through the ramp two entries per frame.
               g.setColor(whiteColors[colorIdx << 1]);
               MapScreen.drawThickLine(g, drawX, drawY, objects[iterIdx][colParamA] - MapScreen.offsetX, objects[iterIdx][colParamB] - MapScreen.offsetY);
            } else if (spriteType == 7) {
               // Frame 1 marks risers whose speed is above 750, matching the choice made in
               // drawParticles.
               s_ships.frame = 0;
               if (g_objects[iterIdx][colParamA] > 750) {
                  s_ships.frame = 1;
               }

               if (scrollMode) {
                  s_ships.setPosition(objects[iterIdx][colX] - MapScreen.offsetX, objects[iterIdx][colY] - MapScreen.offsetY);
               } else {
                  s_ships.setPosition(objects[iterIdx][colX], objects[iterIdx][colY]);
               }

               s_ships.draw(g);
            } else if (spriteType == 8) {
               int radius = MapScreen.frame - objects[iterIdx][colStartTime];
               // The ring's radius is its age in frames and also picks its colour; the clip limits
               // drawing to a strip 100 pixels wide from the centre, starting 8 pixels above it,
               // and is then reset to the full view.
               g.setColor(ringColors[radius]);
               g.setClip(drawX, drawY - 8, 100, MapScreen.effectSize);
               g.drawArc(drawX - radius, drawY - radius, radius << 1, radius << 1, 0, 360);
               g.setClip(0, 0, Main.viewWidth, Main.viewHeight);
            }
         }
      }
   }

   /**
    * Moves particles like type 7 objects, but a particle that leaves the top edge is put back at
    * the bottom instead of being freed.
    */
   public static void updateParticles() {

      for (int iterIdx = 0; iterIdx < g_particles.length; iterIdx++) {
         int particleType = g_particles[iterIdx][0];
         if (particleType >= 0) {
            g_particles[iterIdx][colFixedX] += MapScreen.sinTable[(g_particles[iterIdx][colParamA] + MapScreen.tickCounter << 2) % MapScreen.sinTable.length] >> 1;
            g_particles[iterIdx][colFixedY] -= g_particles[iterIdx][colParamA];
            if (g_particles[iterIdx][colFixedY] >> 8 < 0) {
               // Wrap back to the bottom once the particle leaves the top
               if (scrollMode) {
                  g_particles[iterIdx][colFixedY] = MapScreen.mapHeight << MapScreen.tileShift << 8;
                  // The new x is the particle's speed modulo the area width, so speed 700 on a
                  // 512-pixel-wide map restarts at x 188, the same column each time.
                  g_particles[iterIdx][colFixedX] = g_particles[iterIdx][colParamA] % (MapScreen.mapWidth << MapScreen.tileShift) << 8;
               } else {
                  g_particles[iterIdx][colFixedY] = Main.viewHeight << 8;
                  g_particles[iterIdx][colFixedX] = g_particles[iterIdx][colParamA] % Main.viewWidth << 8;
               }
            }

            g_particles[iterIdx][colX] = g_particles[iterIdx][colFixedX] >> 8;
            g_particles[iterIdx][colY] = g_particles[iterIdx][colFixedY] >> 8;
         }
      }
   }

   /**
    * Draws each live particle with the same sprite and frame rule as type 7 objects, subtracting
    * the map offset only in scroll mode.
    */
   public static void drawParticles(Graphics g) {

      for (int iterIdx = 0; iterIdx < g_particles.length; iterIdx++) {
         int drawType = g_particles[iterIdx][0];
         if (drawType >= 0) {
            s_ships.frame = 0;
            if (g_particles[iterIdx][colParamA] > 750) {
               s_ships.frame = 1;
            }

            if (scrollMode) {
               s_ships.setPosition(g_particles[iterIdx][colX] - MapScreen.offsetX, g_particles[iterIdx][colY] - MapScreen.offsetY);
            } else {
               s_ships.setPosition(g_particles[iterIdx][colX], g_particles[iterIdx][colY]);
            }

            s_ships.draw(g);
         }
      }
   }
}
