import javax.microedition.lcdui.Graphics;

/**
 * Placed units live in one int table. Rows 0 to unitCount-1 are in use, and removeUnit keeps them
 * packed. Types 101 to 116 index the per-type tables as type - 101.
 */
public final class UnitManager {
	//Capacity of the unit table
	private static int MAX_UNITS = 100;
	/**
	 * There is one slot per IDX_ field, 0 to 13.
	 */
	private static int UNIT_SLOTS = 14;
	private static int unitCount = 0;
	
	//Order of indices in array
	protected static int IDX_TYPE = 0; //Unit type
	protected static int IDX_X = 1; //Pixel coordinate x
	protected static int IDX_Y = 2; //Pixel coordinate y
	private static int IDX_TILE_X = 3; //Tile coordinate x
	private static int IDX_TILE_Y = 4; //Tile coordinate y
	private static int IDX_RANGE = 5; //Range of unit 
	private static int IDX_LAST_ATTACK_FRAME = 6; //Frame of last attack
	private static int IDX_COOLDOWN = 7; //Cooldown of attack in frames
	private static int IDX_DAMAGE = 8; //Damage of attack
	protected static int IDX_EFFECT_SLOT = 9; //Slot of the current attack effect
	private static int IDX_DAMAGE_TYPE = 10; //Damage type of attack
	private static int IDX_ANGLE = 11; //Angle to target
	private static int IDX_TARGET_INDEX = 12; //Index of current target
	private static int IDX_IN_RANGE = 13; //1 when near the rally point, doubles damage
	
	protected static int STAT_RANGE = 0;
	protected static int STAT_COOLDOWN = 1;
	protected static int STAT_DAMAGE = 2;
	protected static int STAT_COST = 3;
	
	/**
	 * Rows are indexed by type - 101 and columns by the STAT_ indices.
	 */
	public static int[][] unitStats = new int[16][5];
	public static short[] unitSizes = new short[16];
	private static short[] effectTypes = new short[16];
	public static int[] unitTiers = new int[16];
	
	// encoded texts of price and range for drawing unit info
	public static int[][] priceTexts = new int[16][];
	private static int[][] rangeTexts = new int[16][];
	
	protected static int[][] units = new int[MAX_UNITS][UNIT_SLOTS];
	static short TILE_SIZE = 16;
	static short LARGE_TILE_SIZE = 32;
	
	static int selectedUnit = -1;
		
	//Tile of the rally point
	private static int rallyX = -1, rallyY = -1;
	

	public static void loadUnitTables() {
		// sizes
		unitSizes[0] = TILE_SIZE;
		unitSizes[1] = LARGE_TILE_SIZE;
		unitSizes[2] = TILE_SIZE;
		
		unitSizes[3] = TILE_SIZE;
		unitSizes[4] = TILE_SIZE;
		unitSizes[5] = TILE_SIZE;
		unitSizes[6] = LARGE_TILE_SIZE;
		unitSizes[7] = TILE_SIZE;
		
		unitSizes[8] = LARGE_TILE_SIZE;
		unitSizes[9] = TILE_SIZE;
		unitSizes[10] = LARGE_TILE_SIZE;
		
		unitSizes[11] = TILE_SIZE;
		unitSizes[12] = LARGE_TILE_SIZE;
		
		unitSizes[13] = TILE_SIZE;
		unitSizes[14] = LARGE_TILE_SIZE;
		unitSizes[15] = LARGE_TILE_SIZE;
		
		effectTypes[0] = 0;
		effectTypes[1] = 1;
		effectTypes[2] = 2;
		
		effectTypes[3] = 0;
		effectTypes[4] = 3;
		effectTypes[5] = 4;
		effectTypes[6] = 5;
		effectTypes[7] = 6;
		
		effectTypes[8] = 7;
		effectTypes[9] = 8;
		effectTypes[10] = 9;
		
		effectTypes[11] = 10;
		effectTypes[12] = 11;
		
		effectTypes[13] = 12;
		effectTypes[14] = 13;
		// Type 116 is the rally point and has no attack effect.
		effectTypes[15] = -1;

		// tiers
		unitTiers[4] = 1; 
		unitTiers[5] = 1;
		unitTiers[6] = 2;
		unitTiers[7] = 2;
		unitTiers[8] = 4;
		unitTiers[9] = 3;
		unitTiers[10] = 5;
		unitTiers[11] = 4;
		unitTiers[12] = 5;
		unitTiers[13] = 4;
		unitTiers[14] = 5;
		unitTiers[15] = 5;
	}
	
	public static void resetUnits() {
		//Mark all existing units as unused (deleted)
		for(int i=0; i<units.length; i++) {
			units[i][IDX_TYPE] = -1;
		}
		selectedUnit = -1;
		unitCount = 0;
		
		// These texts are built from unitStats, so unitStats must be filled before this runs.
		for(int i=0; i < priceTexts.length; i++) {
			priceTexts[i] = ResourceLoader.encodeText(""+unitStats[i][STAT_COST], true);
		}
		
		for(int i=0; i < rangeTexts.length; i++) {
			rangeTexts[i] = ResourceLoader.encodeText(""+unitStats[i][STAT_RANGE], true);
		}
		//Reset rally point
		rallyX = -1;
		rallyY = -1;
	}

	public static void updateUnits() {
		int inRangeIndex;
		int unitType;
		// This is recomputed on each call from the cursor. When several units match, the last one
		// in the table wins.
		selectedUnit = -1;
		//Find targets for every unit in the range of a unit
		for (int j=0;j<unitCount;j++) {
			if((unitType = units[j][IDX_TYPE]) < 0) {
				continue; //Empty (deleted) entry
			}
			
			// A large unit covers 2x2 tiles from its top-left tile, so a cursor offset of 0 or 1
			// on both axes selects it.
			if(unitSizes[units[j][IDX_TYPE] - 101] > TILE_SIZE && 
				MapScreen.cursorPos[0] - units[j][IDX_TILE_X] >= 0 && 
				MapScreen.cursorPos[1] - units[j][IDX_TILE_Y] >= 0){
				if(MapScreen.cursorPos[0] - units[j][IDX_TILE_X] < 2 && 
					MapScreen.cursorPos[1] - units[j][IDX_TILE_Y] < 2){
						selectedUnit = j;
				}
			} else {
				if(MapScreen.cursorPos[0] == units[j][IDX_TILE_X] && MapScreen.cursorPos[1] == units[j][IDX_TILE_Y]) {
					selectedUnit = j;
				}
			}
			
			inRangeIndex = -1;
			//Find possible targets for the units that keep their target
			if(unitType == 115 || unitType == 114 || unitType == 107 || 
				unitType == 105 || unitType == 106 || unitType == 111 || 
				unitType == 110 || unitType == 102) {
				// Holding units look up an enemy every frame, before the cooldown check; the
				// result is only acted on below once the unit is ready.
				inRangeIndex = MapScreen.findEnemyAt(units[j][IDX_X] + (unitSizes[units[j][IDX_TYPE] - 101]>>1), 
					units[j][IDX_Y] + (unitSizes[units[j][IDX_TYPE] - 101]>>1), 
					units[j][IDX_RANGE]);
			}
			// Effects start at the unit's centre, so a 16-pixel unit at pixel 32 fires from 40.
			// Damage is doubled when the rally flag is 1.
			if(MapScreen.frame - units[j][IDX_LAST_ATTACK_FRAME] >= 
				units[j][IDX_COOLDOWN])	{ //Unit is ready to attack
				//Finds new targets for the units which can find targets
				if (unitType == 101 || unitType == 108) {
					//Find a target and attack it
					if((inRangeIndex = MapScreen.findEnemyAt(units[j][IDX_X] + (unitSizes[units[j][IDX_TYPE] - 101]>>1), 
						units[j][IDX_Y] + (unitSizes[units[j][IDX_TYPE] - 101]>>1), 
						units[j][IDX_RANGE])) >= 0) {
						//Create particle attack effect
						ParticleSystem.addEffect(effectTypes[units[j][IDX_TYPE] - 101], 
							units[j][IDX_X] + (unitSizes[units[j][IDX_TYPE] - 101]>>1),
							units[j][IDX_Y] + (unitSizes[units[j][IDX_TYPE] - 101]>>1), 
							inRangeIndex, units[j][IDX_DAMAGE] * (units[j][IDX_IN_RANGE] + 1),
							units[j][IDX_DAMAGE_TYPE], 5, 0, j);
						units[j][IDX_LAST_ATTACK_FRAME] = MapScreen.frame;
					}
				} else if(unitType == 102 || unitType == 105 || unitType == 106 || 
					unitType == 107 || unitType == 114 || unitType == 110 || 
					unitType == 111 || unitType == 115) {
					//Keep track of the current target until you lose it
					//or you have a chance of getting a new one
					if(((units[j][IDX_TARGET_INDEX] != -1) && 
						!((inRangeIndex == units[j][IDX_TARGET_INDEX]) && 
						(!MapScreen.enemies[units[j][IDX_TARGET_INDEX]].dead))) || inRangeIndex == -1) {
						// This is reached when the held target is no longer the enemy found in
						// range, or has died, or when nothing is in range. The running effect is
						// ended so a new one can start.
						if(units[j][IDX_EFFECT_SLOT] != -1) {
							// For types 110 and 111, the effect's GameEffects entry is cleared as
							// well as its particle slot.
							if(units[j][IDX_TYPE] == 110 || units[j][IDX_TYPE] == 111) {
								GameEffects.g_effects[ParticleSystem.slots[units[j][IDX_EFFECT_SLOT]]
								[ParticleSystem.colEffect]][GameEffects.colType] = -1; //Reset effect
							}
							ParticleSystem.slots[units[j][IDX_EFFECT_SLOT]][0] = -1; //Reset particle attack effect
							units[j][IDX_EFFECT_SLOT] = -1;
						}
					}
					// A continuous effect starts only when none is running, and its slot is kept
					// so it can be ended later. LAST_ATTACK_FRAME changes only when one starts.
					if(units[j][IDX_EFFECT_SLOT] == -1)	{
						if(inRangeIndex != -1) {
							units[j][IDX_EFFECT_SLOT] = ParticleSystem.addEffect(effectTypes[units[j][IDX_TYPE] - 101], 
								units[j][IDX_X] + 
								(unitSizes[units[j][IDX_TYPE] - 101]>>1),
								units[j][IDX_Y] + 
								(unitSizes[units[j][IDX_TYPE] - 101]>>1), 
								inRangeIndex, units[j][IDX_DAMAGE] * (units[j][IDX_IN_RANGE] + 1),
								units[j][IDX_DAMAGE_TYPE], 5, 34, j);
							units[j][IDX_LAST_ATTACK_FRAME] = MapScreen.frame;
						}
					}
					units[j][IDX_TARGET_INDEX] = inRangeIndex;
				} else if((unitType == 103 || unitType == 112 || unitType == 109 || unitType == 113)) {
					//Find a target for the units that fire single shots
					if((inRangeIndex = MapScreen.findEnemyAt(units[j][IDX_X] 
						+ (unitSizes[units[j][IDX_TYPE] - 101]>>1), 
						units[j][IDX_Y] + (unitSizes[units[j][IDX_TYPE] - 101]>>1), 
						units[j][IDX_RANGE])) >= 0) {
						//Turn towards the target
						units[j][IDX_ANGLE] = MapScreen.directionIndex(MapScreen.enemies[inRangeIndex].pixelX - 
							(units[j][IDX_X] + (unitSizes[units[j][IDX_TYPE] - 101]>>1)),
							MapScreen.enemies[inRangeIndex].pixelY - 
							(units[j][IDX_Y] + (unitSizes[units[j][IDX_TYPE] - 101]>>1)));
						
						switch(units[j][IDX_TYPE]) {
							case 109:
								//Create particle attack effect
								ParticleSystem.addEffect(effectTypes[units[j][IDX_TYPE] - 101], 
									units[j][IDX_X] + (unitSizes[units[j][IDX_TYPE] - 101]>>1),
									units[j][IDX_Y] + (unitSizes[units[j][IDX_TYPE] - 101]>>1), 
									inRangeIndex, units[j][IDX_DAMAGE] * (units[j][IDX_IN_RANGE] + 1),
									units[j][IDX_DAMAGE_TYPE], 5, 34, j);
								GameEffects.spawnObject (16, units[j][IDX_X] + (unitSizes[units[j][IDX_TYPE] - 101]>>1), 
									units[j][IDX_Y] + (unitSizes[units[j][IDX_TYPE] - 101]>>1), 0, false, -1, -1);
								break;
							case 112:
								//Create particle attack effect
								ParticleSystem.addEffect(effectTypes[units[j][IDX_TYPE] - 101], 
									units[j][IDX_X] + (unitSizes[units[j][IDX_TYPE] - 101]>>1),
									units[j][IDX_Y] + (unitSizes[units[j][IDX_TYPE] - 101]>>1), 
									inRangeIndex, units[j][IDX_DAMAGE] * (units[j][IDX_IN_RANGE] + 1),
									units[j][IDX_DAMAGE_TYPE], 5, 17, j);
								break;
							case 113:
								//Create particle attack effect
								ParticleSystem.addEffect(effectTypes[units[j][IDX_TYPE] - 101], 
									units[j][IDX_X] + (unitSizes[units[j][IDX_TYPE] - 101]>>1),
									units[j][IDX_Y] + (unitSizes[units[j][IDX_TYPE] - 101]>>1), 
									inRangeIndex, units[j][IDX_DAMAGE] * (units[j][IDX_IN_RANGE] + 1),
									units[j][IDX_DAMAGE_TYPE], 5, 34, j);
								GameEffects.spawnObject (17, units[j][IDX_X] + (unitSizes[units[j][IDX_TYPE] - 101]>>1), 
									units[j][IDX_Y] + (unitSizes[units[j][IDX_TYPE] - 101]>>1), 0, false, -1, -1);
								break;
							default:
								break;
						}
						// The cooldown restarts only when an enemy was found.
						units[j][IDX_LAST_ATTACK_FRAME] = MapScreen.frame;
					}
				}
				// Units near the rally point send an effect towards it when they attack
				if(units[j][IDX_IN_RANGE] > 0) {
					// This runs only on the frame this unit attacked. The effect heads for the
					// rally point's centre, half of unitSizes[15] past its top-left pixel.
					if(units[j][IDX_LAST_ATTACK_FRAME] == MapScreen.frame) {
						GameEffects.spawnObject(18, units[j][IDX_X] + (unitSizes[units[j][IDX_TYPE] - 101]>>1), 
						units[j][IDX_Y] + (unitSizes[units[j][IDX_TYPE] - 101]>>1), 0, false, 
						(rallyX << MapScreen.tileShift) + (unitSizes[15]>>1), 
						(rallyY << MapScreen.tileShift) + (unitSizes[15]>>1));
					}
				}
			}
		}
	}
	
	/**
	 * Compute if the specified target is in range of the unit and set the in range flag
	 * @param j Unit index to check
	 * @param targetTileX X tile coordinate of the target
	 * @param targetTileY Y tile coordinate of the target
	 * @param inRange true if the target is or was in range
	 */
	private static void updateInRange(int j, int targetTileX, int targetTileY, boolean inRange) {
		// -1 means there is no rally point, so the flag is left as it is.
		if(targetTileX == -1) return;
		int diffX = units[j][IDX_TILE_X] - targetTileX;
		int diffY = units[j][IDX_TILE_Y] - targetTileY;
		int range = 1;
		// diff is the unit tile minus the rally tile. The flag becomes 1 or 0 only where a tile
		// test below matches; everywhere else it is left unchanged.
		if(!inRange) range = 0;
		if (Math.abs(diffX) <= 2 && Math.abs(diffY) <= 2) {
			if(unitSizes[units[j][IDX_TYPE] - 101] == TILE_SIZE) {
				//Check if target is in range
				//Targets are meele range, sides and fluid diagonal is allowed
				if (Math.abs(diffX) <= 1 && Math.abs(diffY) <= 1) {
					// This excludes the rally tile itself and the diagonals (1,1) and (-1,-1). The
					// diagonals (1,-1) and (-1,1) pass.
					if(diffX != diffY) {
						units[j][IDX_IN_RANGE] = range;
					}
				} else if(!(diffX > 2 || diffY > 2 || diffX < 0 || diffY < 0)) {
					if(diffX != diffY){
						units[j][IDX_IN_RANGE] = range;
					}
				}
			} else {
				// A large unit counts when it lies two tiles away on one axis and at most one on
				// the other, e.g. (2,-1) or (0,-2).
				if (Math.abs(diffX) == 2 && 
					(diffY == -1 || diffY == 0 || diffY == 1)) {
					//Check if target is in range
					//Targets are meele range on sides
					if(diffX != diffY) {
						units[j][IDX_IN_RANGE] = range;
					}
				} else if ((Math.abs(diffY) == 2 && 
					(diffX == -1 || diffX == 0 || diffX == 1))) {
					//Check if target is in range
					//Targets are meele range on sides
					if(diffX != diffY) {
						units[j][IDX_IN_RANGE] = range;
					}
				}
			}
		}
	}
	
	/**
	 * Update in range indicator for all units
	 * @param x Tile coordinate x to check
	 * @param y Tile coordinate y to check
	 * @param inRange True if tile is possible range
	 */
	public static void refreshInRange(int x, int y, boolean inRange) {
		for(int j=0; j < unitCount; j++) {
			updateInRange(j,x,y,inRange);
		}
	}
	
	public static boolean addUnit(int type, int x, int y) {
		// Units are appended at unitCount. A full table returns false and leaves everything
		// unchanged.
		int i = unitCount;
		if(i >= units.length) {
			return false;
		}
			
		units[i][IDX_TYPE] = type;
		units[i][IDX_X] = x << MapScreen.tileShift;
		units[i][IDX_Y] = y << MapScreen.tileShift;
		units[i][IDX_TILE_X] = x; 
		units[i][IDX_TILE_Y] = y;
		units[i][IDX_RANGE] = unitStats[type - 101][STAT_RANGE];
		// A new unit is ready at once unless its cooldown exceeds the current frame plus 100.
		units[i][IDX_LAST_ATTACK_FRAME] = -100; //Make sure it attacks immediately
		units[i][IDX_COOLDOWN] = unitStats[type - 101][STAT_COOLDOWN]; 
		units[i][IDX_DAMAGE] = unitStats[type - 101][STAT_DAMAGE];
		units[i][IDX_EFFECT_SLOT] = -1;
		units[i][IDX_TARGET_INDEX] = -1;
		units[i][IDX_IN_RANGE] = 0;
		
		switch(type) {
		case 105:
		case 106:
		case 107:
		case 108:
		case 109:
			units[i][IDX_DAMAGE_TYPE] = 10;
			break;
		case 110:
			units[i][IDX_DAMAGE_TYPE] = 5;
			break;
		case 111:
			units[i][IDX_DAMAGE_TYPE] = 6;
			break;
		case 112:
		case 113:
			units[i][IDX_DAMAGE_TYPE] = 3;
			break;
		case 114:
		case 115:
			units[i][IDX_DAMAGE_TYPE] = 4;
			break;
		case 116: //Rally point
			// For the rally point itself, the check below runs at offset (0,0) and never matches.
			rallyX = x;
			rallyY = y;
			break;
		default: //Everything else
			break;
		}
		
		// A unit placed after the rally point gets its flag here. Units placed earlier are not
		// rechecked by this call.
		updateInRange(i,rallyX,rallyY,true);
		unitCount++;
		return true;
	}

	/**
	 * Draws a unit of desired type and coordinates
	 * @param g Graphics to draw on
	 * @param i Index of the unit to draw when x and y are -1
	 * @param x Pixel coordinate x of the unit
	 * @param y Pixel coordinate y of the unit
	 * @param type Desired type of unit
	 */
	public static void drawUnit(Graphics g, int i, int x, int y, int type) {
		//Take position and type from the unit table
		if (x == -1 && y == -1) {
			x = units[i][IDX_X];
			y = units[i][IDX_Y];
			type = units[i][IDX_TYPE];
		}
		
		if(type < 0) {
			//Stop here, as it is empty (deleted) unit
		} else if(type == 105) {
			MapScreen.smallTowerSprite.frame = 0;
			MapScreen.smallTowerSprite.setPosition(x,y);
			MapScreen.smallTowerSprite.draw(g);
		} else if(type == 106) {
			MapScreen.smallTowerSprite.frame = 1;
			MapScreen.smallTowerSprite.setPosition(x,y);
			MapScreen.smallTowerSprite.draw(g);
		} else if(type == 107) {
			MapScreen.largeTowerBase.setPosition(x,y); //set base and superimpose weapon sprite
			MapScreen.largeTowerBase.draw(g);
			MapScreen.spriteG.setPosition(x,y);
			MapScreen.spriteG.draw(g);
		} else if(type == 108) {
			MapScreen.smallTowerSprite.frame = 2;
			MapScreen.smallTowerSprite.setPosition(x,y);
			MapScreen.smallTowerSprite.draw(g);
		} else if(type == 110) {
			MapScreen.smallTowerSprite.frame = 3;
			MapScreen.smallTowerSprite.setPosition(x,y);
			MapScreen.smallTowerSprite.draw(g);
		} else if(type == 112) {
			MapScreen.smallTowerSprite.frame = 4;
			MapScreen.smallTowerSprite.setPosition(x,y);
			MapScreen.smallTowerSprite.draw(g);
		} else if(type == 114) {
			MapScreen.smallTowerSprite.frame = 5;
			MapScreen.smallTowerSprite.setPosition(x,y);
			MapScreen.smallTowerSprite.draw(g);
		} else if(type == 109) {
			MapScreen.largeTowerBase.setPosition(x,y); //set base and superimpose weapon sprite
			MapScreen.largeTowerBase.draw(g);
			MapScreen.spriteH.setPosition(x,y);
			MapScreen.spriteH.draw(g);
		} else if(type == 115) {
			MapScreen.largeTowerBase.setPosition(x,y); //set base and superimpose weapon sprite
			MapScreen.largeTowerBase.draw(g);
			MapScreen.spriteL.setPosition(x,y);
			MapScreen.spriteL.draw(g);
		} else if(type == 113) {
			MapScreen.largeTowerBase.setPosition(x,y); //set base and superimpose weapon sprite
			MapScreen.largeTowerBase.draw(g);
			MapScreen.spriteK.setPosition(x,y);
			MapScreen.spriteK.draw(g);
		} else if(type == 111) {
			MapScreen.largeTowerBase.setPosition(x,y); //set base and superimpose weapon sprite
			MapScreen.largeTowerBase.draw(g);
			MapScreen.spriteJ.setPosition(x,y);
			MapScreen.spriteJ.draw(g);
		} else if(type == 116) {
			MapScreen.largeTowerBase.setPosition(x,y); //set base and superimpose weapon sprite
			MapScreen.largeTowerBase.draw(g);
			MapScreen.spriteM.setPosition(x,y);
			MapScreen.spriteM.draw(g);
		} 
	}
	
	//Draws the range circle of the selected unit or of the unit type being placed
	protected static void drawRange(Graphics g, boolean placing) {
		// The shade index advances 16 entries per frame and wraps at the table length.
		short shade = GameScreen.pulseShades[(MapScreen.frame<<4)%GameScreen.pulseShades.length];
		g.setColor(shade, shade, shade);
		
		int typeIndex;
		// When not placing, selectedUnit must be a valid row. The arc's box starts range pixels
		// left of and above the centre, less the scroll offset, and is 2*range wide; centre 40,
		// range 24 and offset 0 give x 16, width 48.
		if(!placing) {
			g.drawArc(units[selectedUnit][IDX_X] + 
				(unitSizes[units[selectedUnit][IDX_TYPE] - 101]>>1) - 
				units[selectedUnit][IDX_RANGE] - MapScreen.offsetX, 
				units[selectedUnit][IDX_Y] + 
				(unitSizes[units[selectedUnit][IDX_TYPE] - 101]>>1) - 
				units[selectedUnit][IDX_RANGE] - MapScreen.offsetY, 
				units[selectedUnit][IDX_RANGE]<<1, 
				units[selectedUnit][IDX_RANGE]<<1, 0, 360);
		} else {
			// While placing, the circle uses the type's base stats at the cursor tile.
			typeIndex = MapScreen.visibleItems[MapScreen.selectedItem] - 101;
				
			g.drawArc((MapScreen.cursorPos[0] << MapScreen.tileShift) + 
				(unitSizes[typeIndex]>>1) - 
				unitStats[typeIndex][STAT_RANGE] - MapScreen.offsetX, 
				(MapScreen.cursorPos[1] << MapScreen.tileShift) + 
				(unitSizes[typeIndex]>>1) - 
				unitStats[typeIndex][STAT_RANGE] - MapScreen.offsetY, 
				unitStats[typeIndex][STAT_RANGE]<<1, 
				unitStats[typeIndex][STAT_RANGE]<<1, 0, 360);
		}
	}
	
	//Removes currently selected unit
	public static int removeUnit() {
		// selectedUnit must be a valid row.
		int tileX = units[selectedUnit][IDX_TILE_X];
		int tileY = units[selectedUnit][IDX_TILE_Y];
		int type = units[selectedUnit][IDX_TYPE];
		// mapData holds the type shifted left by 8 on each tile the unit covers. Subtracting it
		// takes the unit off one tile, or off four tiles for a large unit.
		short unitSize = unitSizes[type - 101];
		//REMOVES PLACED UNIT FROM MAP
		MapScreen.mapData[(tileY * MapScreen.mapWidth) + tileX] -= (type << 8);
		// Remove buildable mark for unit on the map
		if (unitSize == LARGE_TILE_SIZE) {
			MapScreen.mapData[(tileY * MapScreen.mapWidth) + tileX + 1] -= (type << 8);
			MapScreen.mapData[((tileY + 1) * MapScreen.mapWidth) + tileX] -= (type << 8);
			MapScreen.mapData[((tileY + 1) * MapScreen.mapWidth) + tileX + 1] -= (type << 8);
			// A large type becomes buildable again once one is removed.
			MapScreen.unitBuildable[type - 101] = true;
		}
		
		//Make sure bullet particle effect does not stand fixed
		if (units[selectedUnit][IDX_EFFECT_SLOT] != -1) {
			// Effects 8 and 9 also hold a GameEffects entry, which is cleared so it does not stay
			// on screen.
			if(ParticleSystem.slots[units[selectedUnit][IDX_EFFECT_SLOT]][0] == 9 ||
					ParticleSystem.slots[units[selectedUnit][IDX_EFFECT_SLOT]][0] == 8) {
				GameEffects.g_effects
					[ParticleSystem.slots[units[selectedUnit][IDX_EFFECT_SLOT]]
					[ParticleSystem.colEffect]][GameEffects.colType] = -1;
			}
			ParticleSystem.slots[units[selectedUnit][IDX_EFFECT_SLOT]][0] = -1;
		}
		// Removing the rally point clears the flag on the units around its tile.
		if(units[selectedUnit][IDX_TYPE] == 116) {
			// update in range for targets
			refreshInRange(units[selectedUnit][IDX_TILE_X], units[selectedUnit][IDX_TILE_Y], false);
			rallyX = -1;
			rallyY = -1;
		}
		
		//Remove from array
		units[selectedUnit][IDX_TYPE] = -1; //Indicates that the slot is unused
		// The last row moves into the freed one to keep rows packed. Any index stored for the
		// moved unit before this call still refers to its old row.
		if(selectedUnit != unitCount-1)	{
			for(int j=0; j < UNIT_SLOTS; j++) {
				units[selectedUnit][j] = units[unitCount-1][j];
			}
			units[unitCount-1][IDX_TYPE] = -1; //Indicate that slot is unused
		}
		unitCount--;
		selectedUnit = -1;
		return type;
	}
}
