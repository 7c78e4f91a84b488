/*
 * Keeps a fixed pool of 120 effect records, each a 13-int row whose column 0 holds the type, or -1
 * when free. addEffect fills rows in ring order. updateEffects moves homing projectiles in 8-bit
 * fixed point and applies hit, beam and area damage to MapScreen.enemies. render draws each live
 * row relative to the map offset. Rows of type 8 and 9 are linked to a GameEffects entry and a
 * UnitManager unit, so reusing such a row also clears those links.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleSystem {
	private static int poolSize = 120;
	private static int slotSize = 13;
	/**
	 * Next row handed out by addEffect; it wraps to 0 after 119, so the oldest row is reused
	 * whether or not it is still live.
	 */
	private static int nextSlot = 0;
	protected static int typeDot = 0;
	private static int colX = 1;
	private static int colY = 2;
	private static int colFixedX = 3;
	private static int colFixedY = 4;
	private static int colTarget = 5;
	private static int colTimer = 6;
	private static int colDamage = 7;
	private static int colDamageType = 8;
	private static int colRange = 9;
	private static int colTicks = 10;
	private static int colTower = 11;
	protected static int colEffect = 12;

	private static int paletteWhite = 0xffffff;
	private static int paletteGray = 0x777777;
	private static int paletteLightBlue = 0xB2B2F5;
	private static int paletteBlue = 0x0000ff;
	/**
	 * 64-entry color tables indexed by (frame + tower index) mod 64, so beams from different
	 * towers cycle out of step.
	 */
	private static int[] palette = new int[64];
	private static int[] paletteAlt = new int[64];

	/**
	 * A new array is all zeros, which reads as a live type 0 row, so clearSlots must run before
	 * the first update or render.
	 */
	protected static int[][] slots = new int[poolSize][slotSize];
	/**
	 * Scratch values shared between methods; they carry nothing from one call to the next.
	 */
	private static int stepSize;
	private static int deltaX;
	private static int deltaY;
	private static int drawX;
	private static int drawY;

	public static void initPalettes() {
		for (int i = 0; i < palette.length; i++) {
			// Each entry blends white and gray (blue shades for paletteAlt) by a random weight,
			// built from 0..63 through percentOf, so the table is unordered.
			int t = MapScreen.percentOf(palette.length, Math.abs(Main.random.nextInt()) % palette.length);
			palette[i] = MapScreen.blendColor(paletteWhite, paletteGray, t);
		}

		for (int i = 0; i < paletteAlt.length; i++) {
			int t = MapScreen.percentOf(paletteAlt.length, Math.abs(Main.random.nextInt()) % paletteAlt.length);
			paletteAlt[i] = MapScreen.blendColor(paletteLightBlue, paletteBlue, t);
		}
	}

	public static void clearSlots() {
		for (int i = 0; i < slots.length; i++) slots[i][0] = -1;
	}

	public static int addEffect(int type, int x, int y, int targetIdx, int damage, int damageType, int area, int range, int towerIndex) {
		int idx = nextSlot;
		// Before a row still holding type 8 or 9 is reused, its GameEffects entry is freed and the
		// owning unit's effect-slot link is reset, so neither points at the recycled row.
		if (slots[idx][0] == 9 || slots[idx][0] == 8) {
			int oldTower = slots[idx][colTower];
			int oldEffect = slots[idx][colEffect];

			GameEffects.g_effects[oldEffect][GameEffects.colType] = -1;
			slots[idx][0] = -1;
			UnitManager.units[oldTower][UnitManager.IDX_EFFECT_SLOT] = -1;
		}

		slots[idx][0] = type;
		slots[idx][colX] = x;
		slots[idx][colY] = y;
		// Positions are also kept scaled by 256 (8 fractional bits); updateEffects moves this
		// scaled copy and derives colX and colY from it. Example: x 37 becomes 9472.
		slots[idx][colFixedX] = x << 8;
		slots[idx][colFixedY] = y << 8;
		slots[idx][colTarget] = targetIdx;
		slots[idx][colDamage] = damage;
		slots[idx][colDamageType] = damageType;
		slots[idx][colTimer] = 5;
		slots[idx][colRange] = range;
		slots[idx][colTicks] = 0;
		slots[idx][colTower] = towerIndex;

		// Types 8 and 9 spawn a linked GameEffects entry running from the source to the target's
		// pixel position, so targetIdx must name a non-null enemy.
		if (type == 8) {
			slots[idx][colEffect] = GameEffects.spawnEffect(1, x, y, MapScreen.enemies[targetIdx].pixelX, MapScreen.enemies[targetIdx].pixelY);
		}

		if (type == 9) {
			slots[idx][colEffect] = GameEffects.spawnEffect(2, x, y, MapScreen.enemies[targetIdx].pixelX, MapScreen.enemies[targetIdx].pixelY);
		}

		// Example: nextSlot 119 becomes 120 % 120 = 0.
		nextSlot = ++nextSlot % poolSize;
		return idx;
	}

	public static void updateEffects() {
		for (int i = 0; i < slots.length; i++) {
			int type = slots[i][0];
			if (type < 0) continue;

			// Homing projectiles: each step adds 5 times the normalized direction to the
			// fixed-point position. The arrival test uses the distance from the previous integer
			// position, so a hit lands once both axes are within 3 pixels.
			if (type == 0 || type == 6) {
				if (MapScreen.enemies[slots[i][colTarget]] == null) {
					slots[i][0] = -1;
				} else {
					stepSize = 5;
					deltaX = MapScreen.enemies[slots[i][colTarget]].pixelX - slots[i][colX];
					deltaY = MapScreen.enemies[slots[i][colTarget]].pixelY - slots[i][colY];
					int[] dir = MapScreen.normalize(deltaX, deltaY);
					slots[i][colFixedX] += stepSize * dir[0];
					slots[i][colFixedY] += stepSize * dir[1];
					if (Math.abs(deltaX) < 3 && Math.abs(deltaY) < 3) {
						MapScreen.enemies[slots[i][colTarget]].takeDamage(slots[i][colDamage], slots[i][colDamageType]);
						slots[i][0] = -1;
					}
				}
			} else if (type == 1 || type == 3 || type == 4 || type == 12 || type == 13 || type == 8 || type == 9 || type == 5) {
				// Beam types deal damage on every update while the row lives, not once; type 12
				// also slows the target by 8 on each update.
				if (slots[i][0] == 12) MapScreen.enemies[slots[i][colTarget]].slowDown(8);

				// Type 13 passes a quarter of its damage to damageArea around the target, with
				// slowing: the target takes that quarter, and others take half of it. Example:
				// damage 40 gives 10 to the target and 5 to each other enemy hit.
				if (slots[i][0] == 13) {
					damageArea(MapScreen.enemies[slots[i][colTarget]].pixelX, MapScreen.enemies[slots[i][colTarget]].pixelY,
							   slots[i][colRange], slots[i][colDamage] >> 2, slots[i][colDamageType], slots[i][colTarget], true);
				} else {
					MapScreen.enemies[slots[i][colTarget]].takeDamage(slots[i][colDamage], slots[i][colDamageType]);
				}

				// Keeps the linked GameEffects endpoint on the moving target in fixed point; type
				// 9 also re-anchors the start to the tower centre, its position plus half of
				// unitSizes[10].
				if (slots[i][0] == 8 || slots[i][0] == 9) {
					GameEffects.g_effects[slots[i][colEffect]][GameEffects.colEndX] = MapScreen.enemies[slots[i][colTarget]].pixelX << 8;
					GameEffects.g_effects[slots[i][colEffect]][GameEffects.colEndY] = MapScreen.enemies[slots[i][colTarget]].pixelY << 8;

					if (slots[i][0] == 9) {
						GameEffects.g_effects[slots[i][colEffect]][GameEffects.colStartX] = (UnitManager.units[slots[i][colTower]][UnitManager.IDX_X] + (UnitManager.unitSizes[10] >> 1)) << 8;
						GameEffects.g_effects[slots[i][colEffect]][GameEffects.colStartY] = (UnitManager.units[slots[i][colTower]][UnitManager.IDX_Y] + (UnitManager.unitSizes[10] >> 1)) << 8;
					}
				}

			} else if (type == 2 || type == 7 || type == 10 || type == 11) {
				// Area shells move only while colTicks is 0, as addEffect sets it. On arrival they
				// play sound 2, damage around their own position, spawn 15 debris objects and, for
				// types 7, 10 and 11, a wave, then free the row. Type 7 also leaves 3 trail
				// objects per step.
				if (MapScreen.enemies[slots[i][colTarget]] == null) {
					slots[i][0] = -1;
				} else if (slots[i][colTicks] == 0) {
					stepSize = 5;
					deltaX = MapScreen.enemies[slots[i][colTarget]].pixelX - slots[i][colX];
					deltaY = MapScreen.enemies[slots[i][colTarget]].pixelY - slots[i][colY];
					int[] dir = MapScreen.normalize(deltaX, deltaY);
					slots[i][colFixedX] += dir[0] * stepSize;
					slots[i][colFixedY] += dir[1] * stepSize;
					if (Math.abs(deltaX) < 3 && Math.abs(deltaY) < 3) {
						SoundManager.playSound(2);
						damageArea(slots[i][colX], slots[i][colY], slots[i][colRange], slots[i][colDamage], slots[i][colDamageType], slots[i][colTarget], false);

						for (int j = 0; j < 15; j++) GameEffects.spawnObject(1, slots[i][colX], slots[i][colY], 1000, false, -1, -1);

						if (type == 7) {
							GameEffects.spawnWave(10, slots[i][colX], slots[i][colY]);
						} else if (type == 10 || type == 11) {
							GameEffects.spawnWave(11, slots[i][colX], slots[i][colY]);
						}

						slots[i][0] = -1;
					} else if (slots[i][0] == 7) {
						for (int j = 0; j < 3; j++) GameEffects.spawnObject(1, slots[i][colFixedX] >> 8, slots[i][colFixedY] >> 8, 300, false, -1, -1);
					}
				}
			}

			// Runs for every live type, so a row whose target vanished or died is freed here even
			// when the branch above kept it.
			if (MapScreen.enemies[slots[i][colTarget]] == null || MapScreen.enemies[slots[i][colTarget]].dead) slots[i][0] = -1;

			// Derives integer pixels from the fixed-point values; for beams these stay put, since
			// only projectile branches change the fixed-point copy.
			slots[i][colX] = slots[i][colFixedX] >> 8;
			slots[i][colY] = slots[i][colFixedY] >> 8;
		}
	}

	/**
	 * A square prefilter skips enemies beyond radius on either axis before the exact length test.
	 * The target takes the full amount and at most three others take half. When slow is set, at
	 * most three hit enemies are slowed by 8, and the target counts toward that three. Enemies are
	 * visited in array order, so lower indices win the capped places.
	 */
	private static void damageArea(int x, int y, int radius, int amount, int damageType, int targetUnit, boolean slow) {
		int count = 0;
		int slowedCount = 0;

		for (int j = 0; j < MapScreen.enemies.length; j++) {
			if (MapScreen.enemies[j] == null || MapScreen.enemies[j].dead) continue;

			deltaX = MapScreen.enemies[j].pixelX - x;
			deltaY = MapScreen.enemies[j].pixelY - y;

			if (Math.abs(deltaX) < radius && Math.abs(deltaY) < radius) {
				if (MapScreen.vectorLength(deltaX, deltaY) > radius) continue;

				if (j == targetUnit) {
					MapScreen.enemies[j].takeDamage(amount, damageType);
				} else if (count < 3) {
					MapScreen.enemies[j].takeDamage(amount >> 1, damageType);
					count++;
				}

				if (slow && slowedCount < 3) {
					MapScreen.enemies[j].slowDown(8);
					slowedCount++;
				}
			}
		}
	}

	public static void render(Graphics g) {
		for (int i = 0; i < slots.length; i++) {
			int type = slots[i][0];
			int x = slots[i][colX];
			int y = slots[i][colY];
			int targetIdx = slots[i][colTarget];

			if (type < 0) continue;

			// Coordinates are world pixels; subtracting MapScreen.offsetX and offsetY converts
			// them to screen space.
			if (type == 0) {
				g.setColor(0);
				g.fillRect(x - MapScreen.offsetX, y - MapScreen.offsetY, 4, 4);
			} else if (type == 1) {
				// Beams end at the enemy's lastPixel position, while updateEffects aims at pixelX
				// and pixelY.
				g.setColor(0xff0000);
				g.drawLine(x - MapScreen.offsetX, y - MapScreen.offsetY,
						   MapScreen.enemies[targetIdx].lastPixelX - MapScreen.offsetX,
						   MapScreen.enemies[targetIdx].lastPixelY - MapScreen.offsetY);
			} else if (type == 3) {
				g.setColor(palette[(MapScreen.frame + slots[i][colTower]) % palette.length]);
				g.drawLine(x - MapScreen.offsetX, y - MapScreen.offsetY,
						   MapScreen.enemies[targetIdx].lastPixelX - MapScreen.offsetX,
						   MapScreen.enemies[targetIdx].lastPixelY - MapScreen.offsetY);
			} else if (type == 6) {
				// Sprites are centred on the point by subtracting half their width and height.
				sprite6.frame = MapScreen.frame % sprite6.frameCount;
				sprite6.setPosition(x - MapScreen.offsetX - (sprite6.width >> 1), y - MapScreen.offsetY - (sprite6.height >> 1));
				sprite6.draw(g);
			} else if (type == 4) {
				g.setColor(palette[(MapScreen.frame + slots[i][colTower]) % palette.length]);
				g.drawLine(x - MapScreen.offsetX, y - MapScreen.offsetY,
						   MapScreen.enemies[targetIdx].lastPixelX - MapScreen.offsetX,
						   MapScreen.enemies[targetIdx].lastPixelY - MapScreen.offsetY);
			} else if (type == 12) {
				g.setColor(paletteAlt[(MapScreen.frame + slots[i][colTower]) % paletteAlt.length]);
				MapScreen.drawThickLine(g, x - MapScreen.offsetX, y - MapScreen.offsetY,
								   MapScreen.enemies[targetIdx].lastPixelX - MapScreen.offsetX,
								   MapScreen.enemies[targetIdx].lastPixelY - MapScreen.offsetY);
			} else if (type == 5) {
				// Types 5 and 13 draw from the tower centre rather than the row position and
				// overlay an animated sprite there.
				g.setColor(palette[(MapScreen.frame + slots[i][colTower]) % palette.length]);
				drawX = UnitManager.units[slots[i][colTower]][UnitManager.IDX_X] + (UnitManager.unitSizes[10] >> 1);
				drawY = UnitManager.units[slots[i][colTower]][UnitManager.IDX_Y] + (UnitManager.unitSizes[10] >> 1);
				MapScreen.drawThickLine(g, drawX - MapScreen.offsetX, drawY - MapScreen.offsetY,
								   MapScreen.enemies[targetIdx].lastPixelX - MapScreen.offsetX,
								   MapScreen.enemies[targetIdx].lastPixelY - MapScreen.offsetY);
				sprite5.setPosition(drawX - MapScreen.offsetX - (sprite5.width >> 1), drawY - MapScreen.offsetY - (sprite5.height >> 1));
				sprite5.frame = MapScreen.frame % sprite5.frameCount;
				sprite5.draw(g);
			} else if (type == 13) {
				g.setColor(paletteAlt[(MapScreen.frame + slots[i][colTower]) % paletteAlt.length]);
				drawX = UnitManager.units[slots[i][colTower]][UnitManager.IDX_X] + (UnitManager.unitSizes[10] >> 1);
				drawY = UnitManager.units[slots[i][colTower]][UnitManager.IDX_Y] + (UnitManager.unitSizes[10] >> 1);
				MapScreen.drawThickLine(g, drawX - MapScreen.offsetX, drawY - MapScreen.offsetY,
								   MapScreen.enemies[targetIdx].lastPixelX - MapScreen.offsetX,
								   MapScreen.enemies[targetIdx].lastPixelY - MapScreen.offsetY);
				sprite13.setPosition(drawX - MapScreen.offsetX - (sprite13.width >> 1), drawY - MapScreen.offsetY - (sprite13.height >> 1));
				sprite13.frame = MapScreen.frame % sprite13.frameCount;
				sprite13.draw(g);
			} else if (type == 2) {
				// Draws an expanding circle whose radius is twice the frames elapsed since
				// colTicks, for 11 frames, then a 4x4 yellow square. Example: 4 frames gives
				// radius 8, drawn in a 16x16 box.
				if (MapScreen.frame - slots[i][colTicks] < 11) {
					int r = (MapScreen.frame - slots[i][colTicks]) << 1;
					g.setColor(0xffff00);
					g.drawArc(x - r - MapScreen.offsetX, y - r - MapScreen.offsetY, r << 1, r << 1, 0, 360);
				} else {
					g.setColor(0xffff00);
					g.fillRect(x - MapScreen.offsetX, y - MapScreen.offsetY, 4, 4);
				}
			} else if (type == 10) {
				// frame >> 1 advances the animation only every second frame.
				sprite10.frame = (MapScreen.frame >> 1) % sprite10.frameCount;
				sprite10.setPosition(x - MapScreen.offsetX - (sprite10.width >> 1), y - MapScreen.offsetY - (sprite10.height >> 1));
				sprite10.draw(g);
			} else if (type == 7) {
				sprite7.frame = MapScreen.frame % sprite7.frameCount;
				sprite7.setPosition(x - MapScreen.offsetX - (sprite7.width >> 1), y - MapScreen.offsetY - (sprite7.height >> 1));
				sprite7.draw(g);
			} else if (type == 11) {
				sprite11.frame = (MapScreen.frame >> 1) % sprite11.frameCount;
				sprite11.setPosition(x - MapScreen.offsetX - (sprite11.width >> 1), y - MapScreen.offsetY - (sprite11.height >> 1));
				sprite11.draw(g);
			}
		}
	}

	/**
	 * render dereferences sprites 5, 6, 7, 10, 11 and 13 whenever rows of those types are live, so
	 * those must be assigned first.
	 */
	protected static Sprite sprite11;
	protected static Sprite sprite7;
	protected static Sprite sprite10;
	protected static Sprite sprite6;
	protected static Sprite sprite4;
	protected static Sprite sprite13;
	protected static Sprite sprite5;
	protected static Sprite sprite9;
	protected static Sprite sprite14;
}
