/*
 * Enemies that follow a reversed waypoint path in 8.8 fixed-point coordinates, react to the map
 * tile under them, and take damage that is raised by recent hit effects and tiles and lowered by
 * resistances. initTables must run once before any enemy is built, since spawn and update read its
 * health and direction tables. Each tick, update steers toward the current waypoint, moves, and
 * reads the tile bits from MapScreen.mapData, while render draws the sprite and a health bar.
 * takeDamage ends an enemy by adjusting the shared MapScreen counters, lane queues and payouts,
 * and the owner can reuse the object through spawn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Enemy
{
    // enemy positions
    protected int posX = 0, posY = 0;
    private int prevX = 0, prevY = 0;
    /**
     * Position from the tick before a type 6 tile was first entered; its tile replaces tileType
     * while the enemy is held.
     */
    private int savedX = 0, savedY = 0;
    protected int pixelX = 0, pixelY = 0;
    protected int lastPixelX = 0, lastPixelY = 0;
    protected int radius = 5;
    private int unitIndex = -1;
    // static lookup table for movement direction
    private static short[] stepDeltaX = new short[40];
    private static short[] stepDeltaY = new short[40];
    /**
     * Current entry of the step tables, in the percent units that scaleByPercent applies to speed.
     */
    private int[] direction = new int[2];
    // current enemy speed
    private int velocityX, velocityY;
    /**
     * Speed in 8.8 fixed point, taken from the unit's base speed stat shifted left by 8.
     */
    private int speed = 200, maxSpeed = 200;
    /**
     * Health multipliers in percent, indexed by wave minus one, so waves from 1 to 30 can be read.
     */
    private static int[] healthByLevelSlow = new int[30];
    private static int[] healthByLevel = new int[30];
    // frame of the last lightning and burning hit, -1 = no effect
    private int lightningFrame = -1, burnFrame = -1;
    /**
     * Number of frames after a hit during which its damage bonus stays active.
     */
    private int lightningDuration = 4, burnDuration = 4;
    /**
     * Percent added per wave: healthStep to health in the early waves, rewardStep to the reward.
     */
    static int healthStep = 35, rewardStep = 15;
    /**
     * Floor and per-wave cut, in percent, for health growth from the tenth wave on.
     */
    private static int minGrowth = 15, maxDeduction = 25;
    // current enemy orientation
    private int heading = 0;
    private int maxHp = 5000, hp = 5000;
    protected boolean dead = false;
    private int reward = 0;
    private int wave = 0;
    /**
     * Waypoints as int[] {cellX, cellY}, walked from the last element to the first.
     */
    public Vector path;
    private int pathIndex = 0;
    private int kind;
    /**
     * Column indices into unitStats, whose rows are the five enemy kinds.
     */
    protected static int statSpeed = 0;
    protected static int statHp = 1;
    protected static int statReward = 2;
    protected static int statResist10 = 3;
    protected static int statResist3 = 4;
    protected static int statResist4 = 5;
    protected static int statResist5 = 6;
    public static int[][] unitStats = new int[5][7];
    private int tileType = -1;
    /**
     * Random per-enemy phase so that enemies of one kind do not animate in lockstep.
     */
    private int animOffset = Math.abs(Main.random.nextInt());
    // frame when a type 6 tile was first entered, -1 = none
    private int trapFrame = -1;
    private static int barrierLevelStep = 0;
    protected boolean altSprite = false;

    public static void initTables()
    {
        // Fills 40 entries at 9-degree steps, so the tables cover 0 to 351 degrees and heading / 9
        // picks an entry.
        int angle = 0;
        for ( int i = 0; i < stepDeltaX.length; i++)
        {
            int[] point = MapScreen.rotatePoint(0, 0, 0, 100, angle);
            stepDeltaX[i] = (short)point[0];
            stepDeltaY[i] = (short)point[1];
            angle += 9;
        }
        healthByLevel[0] = 100;
        healthByLevel[1] = 100 + healthStep;
        // Growth in tenths of a percent: 350 means 35.0 percent.
        int growth = healthStep * 10;
        for ( int index = 2; index < healthByLevel.length; index++)
        {
            if ( index > 1)
            {
                if ( index < 10)
                    healthByLevel[index] = healthByLevel[index - 1] + MapScreen.scaleByPercent(healthByLevel[index - 1], healthStep);
                else
                {
                    // From index 10 on, growth shrinks to 75 percent of its value on each step,
                    // with a floor of 150: 350 gives 262 and then 196, and 147 is raised to 150,
                    // so health grows by 26, 19 and then 15 percent per wave.
                    if ((growth = MapScreen.scaleByPercent(growth, 100 - maxDeduction)) < minGrowth * 10)
                        growth = minGrowth * 10;
                    // Earlier indices grow by 35 percent each: 135 gives 182.
                    healthByLevel[index] = healthByLevel[index - 1] + MapScreen.scaleByPercent(healthByLevel[index - 1], growth / 10);
                }
            }
        }
        // The easy table grows by 60 percent of healthStep, which is 21 percent per wave, and has
        // no decay.
        int slowStep = MapScreen.scaleByPercent(healthStep, 60);
        healthByLevelSlow[0] = 100;
        healthByLevelSlow[1] = 100 + slowStep;
        for ( int index = 2; index < healthByLevel.length; index++)
        {
            if ( index > 1)
                healthByLevelSlow[index] = healthByLevelSlow[index - 1] + MapScreen.scaleByPercent(healthByLevelSlow[index - 1], slowStep);
        }
        // step between tile counter values that trigger an effect
        barrierLevelStep = 255 / MapScreen.barrierSprite.frameCount;
    }

    public Enemy(int kind, int wave, int unitIndex)
    {
        spawn(kind, wave, unitIndex);
    }

    protected final void spawn(int kind, int wave, int unitIndex)
    {
        // Resets all per-life state, so one object can be reused for a new enemy.
        lightningFrame = burnFrame = tileType = -1;
        dead = false;
        trapFrame = -1;
        // start from the first waypoint
        pathIndex = 0;
        altSprite = false;
        // copy base stats from unitStats table
        speed = unitStats[kind][statSpeed] << 8;
        maxSpeed = speed;
        heading = 270;
        // select health scaling by game mode
        int[] table = healthByLevel;
        if (MapScreen.levelType == 0)
            switch (GameScreen.difficulty)
            {
                case 0: // slow/easy difficulty
                    table = healthByLevelSlow;
                    break;
            }
        // compute max health from base * wave table lookup
        maxHp = (int)(unitStats[kind][statHp] * table[wave - 1] / 100L);
        hp = maxHp;
        // scale reward with wave progression
        reward = unitStats[kind][statReward] + MapScreen.scaleByPercent(unitStats[kind][statReward], (wave - 1) * rewardStep);
        // add to the pending total
        MapScreen.waveReward += reward;
        this.wave = wave;
        this.kind = kind;
        this.unitIndex = unitIndex;
    }

    public final void update()
    {
        if (dead)
            return;
        // do turn towards next waypoint
        // if we arrived to a waypoint, aim to next waypoint
        int[] point;
        // The path is read from its end, so pathIndex 0 is the last element; the target is the
        // centre of that cell, and the sign of the result says on which side of the current
        // direction line the target lies.
        int angleDelta = MapScreen.distanceToLine((((point = (int[])path.elementAt(path.size() - (pathIndex + 1)))[0] << MapScreen.cellShift) + (MapScreen.cellWidth >> 1)) << 8, (((point[1] << MapScreen.cellShift) + (MapScreen.cellWidth >> 1)) << 8), (pixelX) << 8, (pixelY) << 8, ((pixelX + direction[0]) << 8), ((pixelY + direction[1]) << 8));
        int dx = pixelX - ((point[0] << MapScreen.cellShift) + (MapScreen.cellWidth >> 1));
        int dy = pixelY - ((point[1] << MapScreen.cellShift) + (MapScreen.cellWidth >> 1));
        // Advances once the target is closer than half a step, and the last waypoint is never
        // passed.
        if (((int)MapScreen.sqrt(dx * dx + dy * dy) << 8) < (speed >> 1) && pathIndex < (path.size() - 1))
            pathIndex++;
        // dx points from the target to the enemy, so products that are not negative mean the enemy
        // moves away from the target or not at all; it then turns one way until that changes.
        if (velocityX * dx >= 0 && velocityY * dy >= 0)
            turn(-1);
        else if ((Math.abs(angleDelta) >> 8) > 1)
        {
            if (angleDelta > 0)
                turn(-1);
            else if (angleDelta < 0)
                turn(1);
        }
        // recover speed up to the maximum
        if (speed < maxSpeed)
            speed += (speed >> 4);
        if (speed > maxSpeed)
            speed = maxSpeed;
        // do movement
        int headingIndex = heading / 9;
        direction[0] = stepDeltaX[headingIndex];
        direction[1] = stepDeltaY[headingIndex];
        // The speed is scaled by a direction value of up to about 100 percent and divided by 10,
        // so one tick moves a tenth of the scaled speed.
        velocityX = MapScreen.scaleByPercent(speed, direction[0]);
        velocityY = MapScreen.scaleByPercent(speed, direction[1]);
        velocityX /= 10;
        velocityY /= 10;
        // update enemy positions
        prevX = posX;
        prevY = posY;
        posX += velocityX;
        posY += velocityY;
        pixelX = posX >> 8;
        pixelY = posY >> 8;
        lastPixelX = pixelX;
        lastPixelY = pixelY;
        // If I am walking through bad tile, decrease speed
        tileType = -1;
        // calculate tile type
        int tileIndex = (pixelY >> MapScreen.cellShift) * MapScreen.mapWidth + (pixelX >> MapScreen.cellShift);
        int tileValue = 0;
        if (pixelX >= 0 && pixelY >= 0)
            tileValue = (MapScreen.mapData[tileIndex] & 0xffff) >> 8;
        if (tileValue > 0)
        {
            // Damage tile
            tileType = tileValue;
            if (tileType == 1)
                slowDown(25);
            // Blocking tile, stops the enemy
            if (tileType == 6)
            {
                // Records the frame and the previous position only on entry, so a long stay keeps
                // the first values.
                if (trapFrame == -1)
                {
                    trapFrame = MapScreen.frame;
                    savedX = prevX;
                    savedY = prevY;
                }
                speed = 0;
                // Kind 3 wears the counter down on every frame and other kinds only on odd frames.
                if (kind == 3 || (MapScreen.frame) % 2 != 0)
                {
                    int tileX = pixelX >> MapScreen.cellShift;
                    int tileY;
                    int index = (tileY = pixelY >> MapScreen.cellShift) * MapScreen.mapWidth + tileX;
                    int count = (MapScreen.mapData[index] & 0xffffff) >> 16;
                    // Clears the counter field so it can be written back once it has been
                    // decremented.
                    MapScreen.mapData[index] -= count << 16;
                    count--;
                    for (int pulse = 0; pulse < MapScreen.barrierSprite.frameCount; pulse++)
                    {
                        if (count == pulse * barrierLevelStep)
                        {
                            SoundManager.playSound(4);
                            for (int burst = 0; burst < 10; burst++)
                                GameEffects.spawnObject(12, (tileX << MapScreen.cellShift) + (MapScreen.cellWidth >> 1), (tileY << MapScreen.cellShift) + (MapScreen.cellHeight >> 1), 1000, false, -1, -1);
                        }
                    }
                    if (count <= 0)
                    {
                        // An empty counter removes the value 6 from the type bits, which frees the
                        // tile.
                        MapScreen.mapData[index] -= 6 << 8;
                        ResourceLoader.vibrate(200);
                    }
                    else
                        MapScreen.mapData[index] += count << 16;
                }
                // set tileType to saved type
                int savedPixelX = savedX >> 8;
                int savedPixelY;
                int savedIndex = ((savedPixelY = savedY >> 8) >> MapScreen.cellShift) * MapScreen.mapWidth + (savedPixelX >> MapScreen.cellShift);
                int savedTileValue;
                // While held, tileType takes the type of the tile the enemy came from, if that
                // tile has one; otherwise it stays 6.
                if ((savedTileValue = (MapScreen.mapData[savedIndex] & 0xffff) >> 8) > 0)
                    tileType = savedTileValue;
            }
            else
                trapFrame = -1;
        }
        else if (speed == 0 && MapScreen.canTrigger(tileIndex))
            speed = 1 << 8;
        // Reaching a cell past the right edge of the map changes the screen state and records
        // where the enemy left.
        if (pixelX >> MapScreen.cellShift > MapScreen.mapWidth - 1)
        {
            MapScreen.setScreenState(103);
            MapScreen.exitPos[0] = lastPixelX;
            MapScreen.exitPos[1] = lastPixelY;
            ParticleSystem.clearSlots();
        }
    }

    public final void render(Graphics graphics)
    {
        if (dead)
            return;
        Sprite sprite;
        if (!altSprite)
            sprite = MapScreen.enemySprites[kind];
        else
            sprite = MapScreen.markedEnemySprites[kind];
        sprite.setPosition(lastPixelX - (sprite.width >> 1) - MapScreen.offsetX, lastPixelY - (sprite.height >> 1) - MapScreen.offsetY);
        // Advances one animation frame every 3 game frames, offset by animOffset.
        int frameIndex = (MapScreen.frame / 3 + animOffset) % sprite.frameCount;
        sprite.frame = frameIndex;
        sprite.flags = 0;
        // Flag 2 is set only while the enemy moves left.
        if (velocityX < 0)
            sprite.flags = 2;
        sprite.draw(graphics);
        // A 10 by 3 bar drawn 8 pixels above the centre, filled by hp out of maxHp.
        MapScreen.drawProgressBar(graphics, lastPixelX - MapScreen.offsetX - 5, lastPixelY - MapScreen.offsetY - 8, 10, 3, hp, maxHp, 0, 65280);
    }

    private void turn(int dir)
    {
        // Each call changes the heading by 18 degrees, which is two table entries, and wraps it
        // back into [0, 360).
        if (dir == -1)
        {
            heading -= 18;
            heading = (heading + 360) % 360;
        }
        if (dir == 1)
        {
            heading += 18;
            heading %= 360;
        }
    }

    public final void slowDown(int percent)
    {
        // A stopped enemy is left at zero so that it stays held on a trap.
        if (speed == 0)
            return;
        if (speed > (maxSpeed >> 1))
            speed -= MapScreen.scaleByPercent(speed, percent);
        // The clamp also raises any nonzero speed below half, such as a restart at 1.0; for
        // example, a max of 51200 goes to 38400 and then to 28800, and the next step is clamped at
        // 25600.
        if (speed < (maxSpeed >> 1))
            speed = maxSpeed >> 1;
    }

    public final void takeDamage(int amount, int damageType)
    {
        if (dead)
            return;
        // Lightning effect
        if (MapScreen.frame - lightningFrame < lightningDuration)
            amount += MapScreen.scaleByPercent(amount, 20);
        else
            lightningFrame = -1;
        // Burn effect
        if (MapScreen.frame - burnFrame < burnDuration)
            amount += MapScreen.scaleByPercent(amount, 40);
        else
            burnFrame = -1;
        if (tileType != -1)
        {
            // A hit whose type matches tile 3, 4 or 5 gains 30 percent, and any other type on tile
            // 2 gains 15 percent.
            if (damageType == tileType)
                switch (tileType)
                {
                    case 3:
                        amount += MapScreen.scaleByPercent(amount, 30);
                        break;
                    case 4:
                        amount += MapScreen.scaleByPercent(amount, 30);
                        break;
                    case 5:
                        amount += MapScreen.scaleByPercent(amount, 30);
                }
            else
                switch (tileType)
                {
                    case 2:
                        amount += MapScreen.scaleByPercent(amount, 15);
                }
        }
        // Resistance stats are percentages applied after the bonuses; types 5 and 6 share a
        // column, and other types are not scaled.
        switch (damageType)
        {
            case 3:
                amount = MapScreen.scaleByPercent(amount, unitStats[kind][statResist3]);
                break;
            case 4:
                amount = MapScreen.scaleByPercent(amount, unitStats[kind][statResist4]);
                break;
            case 5:
            case 6:
                amount = MapScreen.scaleByPercent(amount, unitStats[kind][statResist5]);
                break;
            case 10:
                amount = MapScreen.scaleByPercent(amount, unitStats[kind][statResist10]);
        }
        hp -= amount;
        // If we die now...
        if (hp <= 0)
        {
            if (!dead)
            {
                dead = true;
                MapScreen.spawnedCount--;
                MapScreen.clearedCount++;
                if (MapScreen.levelType == 1)
                    MapScreen.killScores[kind] += reward * wave;
                MapScreen.killCounts[kind]++;
                int efficiency;
                // Efficiency is rated from how far along the path the enemy was: values between 10
                // and 50 lose a tenth, and values above 80 gain a fifth with a cap of 100, so 40
                // gives 36 and 90 gives 100.
                if ((efficiency = MapScreen.percentOf((path.size()), (path.size() - pathIndex))) < 50 && efficiency > 10)
                    efficiency -= efficiency / 10;
                if (efficiency > 80 && (efficiency += efficiency / 5) >= 100)
                    efficiency = 100;
                MapScreen.efficiencyTotal += efficiency;
                // Remove me from target list
                for (int lane = 0; lane < MapScreen.laneCount; lane++)
                {
                    boolean removed;
                    if ((removed = MapScreen.laneQueues[lane].removeElement(this)) && MapScreen.laneQueues[lane].size() == MapScreen.waveData[lane][1] >> 1)
                    {
                        MapScreen.setLaneMarked(lane, false);
                        MapScreen.addMoney(MapScreen.scaleByPercent(MapScreen.waveData[lane][1] * reward, 25));
                        for (int i = 0; i < 3; i++)
                            GameEffects.spawnObject(6, pixelX - MapScreen.offsetX, pixelY - MapScreen.offsetY, -1, false, -1, -1);
                        MapScreen.lastBonusFrame = MapScreen.frame;
                    }
                    if (removed && MapScreen.laneQueues[lane].size() == (MapScreen.waveData[lane][1] >> 1) + 1)
                        MapScreen.setLaneMarked(lane, true);
                    if (removed && MapScreen.laneQueues[lane].size() == 1)
                    {
                        // When one enemy is left across the map and no wave is running, the index
                        // of the last enemy in this lane is recorded.
                        if (MapScreen.spawnedCount == 1 && !MapScreen.waveActive)
                            MapScreen.lastEnemyIndex = ((Enemy)MapScreen.laneQueues[lane].elementAt(0)).unitIndex;
                        MapScreen.setLaneMarked(lane, true);
                    }
                    else if (removed && MapScreen.laneQueues[lane].size() == 0 && MapScreen.laneActive[lane])
                    {
                        MapScreen.setLaneMarked(lane, false);
                        MapScreen.addMoney(MapScreen.waveData[lane][1] * reward - MapScreen.scaleByPercent(MapScreen.waveData[lane][1] * reward, 25));
                        for (int i = 0; i < 6; i++)
                            GameEffects.spawnObject(6, pixelX - MapScreen.offsetX, pixelY - MapScreen.offsetY, -1, false, -1, -1);
                        MapScreen.laneActive[lane] = false;
                        MapScreen.spawnCounter--;
                        MapScreen.lastEnemyIndex = -1;
                        MapScreen.lastBonusFrame = MapScreen.frame;
                        // Clearing the final lane with no enemies left starts the stage-clear
                        // effects.
                        if (MapScreen.spawnedCount == 0 && lane == MapScreen.waveData.length - 1)
                        {
                            ResourceLoader.vibrate(200);
                            MapScreen.stageStartFrame = MapScreen.frame;
                            GameEffects.spawnBurst(13, pixelX, pixelY);
                            for (int i = 0; i < 6; i++)
                                GameEffects.spawnObject(6, pixelX - MapScreen.offsetX, pixelY - MapScreen.offsetY, -1, false, -1, -1);
                        }
                    }
                }
            }
            // Runs on the killing hit only, since the dead check at the top rejects any later hit.
            for (int i = 0; i < 15; i++)
                GameEffects.spawnObject(1, pixelX, pixelY, 1000, false, -1, -1);
        }
        // The effect frames are set after the damage, so a lightning or burn bonus applies from
        // the next hit on.
        if (damageType == 5)
            lightningFrame = MapScreen.frame;
        if (damageType == 6)
            burnFrame = MapScreen.frame;
    }
}
