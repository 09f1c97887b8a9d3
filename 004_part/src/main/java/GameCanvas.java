/*
 * Runs a side-scrolling shooter on a MIDP canvas: a worker thread loads images, then steps the
 * game about every 30 ms while paint draws the current state in a 120-pixel-wide column. The two
 * threads hand off through frameState: the worker sets it to 2 and calls repaint, then waits (or
 * skips its next step) until paint has drawn and set it back to 1. Key events set bits in
 * inputMask, which each step copies into actionMask before updating the player, enemies, boss and
 * the three shot pools in a fixed order. gameState selects the title, loading, play, boss fight
 * and end screens, and paint itself also applies deaths, pickups and level changes.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every actor (the player, each enemy slot, the boss) is an int array with the same slot meanings:
 * [0] type code, 0 for a free slot; [1] and [2] world x and y of the top-left corner; [3] pose (1
 * normal, 2 hit, 3 dying, 4 attacking); [4] facing bit (1 left, 4 right, 8 up); [5] step speed;
 * [6] health; [7] shot type, an index into shotTypes; [8] fire cooldown in steps; [9] vertical
 * speed; [10] 1 while standing on ground. Shot entries use [0] type, [1] x, [2] y and [3]
 * direction bits.
 */
class GameCanvas extends Canvas implements Runnable
{
    /**
     * Counts resources loaded so far and is drawn as the width in pixels of the loading bar, so
     * each loaded image grows the bar by one pixel; it is reset to 0 before and after each loading
     * phase.
     */
    int loadProgress;
    /**
     * Handshake between the worker thread and paint: 2 means a frame has been requested and not
     * yet drawn, 1 means paint has finished. It is volatile because the worker spins on it while
     * paint runs on the event thread.
     */
    volatile int frameState;
    int screenWidth;
    int screenHeight;
    /**
     * Left edge of the play column, which is centered horizontally: a 176-pixel-wide screen gives
     * (176 - 120) >> 1 = 28. originY stays 0.
     */
    int originX;
    int originY;
    /**
     * World x of the view's left edge, clamped to 0..719: the map is 70 tiles of 12 pixels, 840
     * pixels wide, and the view is 120 pixels wide.
     */
    int cameraX;
    /**
     * Level number 1 to 3. It picks the /levelN resource folder, the levelSpecs row and the boss
     * behavior.
     */
    int levelIndex;
    /**
     * Screen state: 1 title, 2 loading common images, 3 loading the current level, 4 playing, 5
     * boss fight, 6 end of game, which becomes 7 when the player's health is below zero and 8
     * otherwise.
     */
    int gameState;
    int selectedIndex;
    /**
     * Player actor, laid out as described on the class; resetLevel sets slots 1 to 10 and [0]
     * stays 0.
     */
    int[] playerState;
    /**
     * Up to 3 pending enemy spawns, each {type, x, y}. The map scan in updatePlayer fills them and
     * updateEnemies takes them from the end, last in first out; pendingSpawnCount is how many are
     * filled.
     */
    int[][] enemySpawns;
    int pendingSpawnCount;
    /**
     * 10 enemy slots. [0] holds the map tile code 51..55 that spawned the enemy, or 0 when the
     * slot is free.
     */
    int[][] enemies;
    /**
     * Boss actor; [0] is 56 while it exists and 0 after resetLevel.
     */
    int[] boss;
    /**
     * Boss setup per level, indexed by levelIndex, so row 0 is a placeholder: [0] and [1] spawn x
     * and y, [2] speed, [3] and [4] the two shot types the boss chooses between. For level 1 the
     * boss appears at x 792, which is tile column 66.
     */
    int[][] levelSpecs = new int[][]{{0, 0, 0, 0, 0}, {792, 72, 2, 7, 8, 24, 36}, {792, 72, 2, 9, 8, 24, 36}, {792, 72, 2, 9, 7, 24, 36}};
    /**
     * 12 player shot slots; [0] is a shotTypes index, or 0 when the slot is free.
     */
    int[][] playerShots;
    /**
     * Up to 6 enemy shots waiting for a free enemyShots slot. queuedShotCount entries are filled,
     * and updateEnemyShots takes them from the end.
     */
    int[][] enemyShotQueue;
    int queuedShotCount;
    int[][] enemyShots;
    /**
     * 2 boss shot slots; [4] counts the shot's remaining steps of life.
     */
    int[][] bossShots;
    /**
     * Shot properties by type, with row 0 unused: [0] width, [1] height, [2] pixels moved per step
     * along each direction bit, [3] damage, [4] cooldown set on the shooter, [5] shots per volley.
     * For example, type 3 fires 3 shots that each deal 2 damage and then blocks the shooter for 7
     * steps.
     */
    int[][] shotTypes = new int[][]{{0, 0, 0, 0, 0}, {2, 2, 5, 3, 20, 1}, {2, 2, 5, 2, 4, 1}, {2, 2, 5, 2, 7, 3}, {24, 24, 0, 1, 4, 1}, {6, 6, 4, 2, 50, 1}, {24, 24, 0, 2, 4, 1}, {36, 12, 3, 2, 100, 1}, {24, 24, 4, 2, 100, 1}, {72, 36, 0, 2, 5, 1}};
    /**
     * 3 pickup slots {kind, x, y}. Kind 1 restores health, kinds 2 and 3 change the player's shot
     * type, and 0 marks a free slot.
     */
    int[][] pickups;
    /**
     * Level map of 10 rows by 70 columns of character codes: 48 ('0') is empty, 49 and 50 are
     * solid, 51 to 55 mark enemies and 57 marks a health pickup. A marker is overwritten with 48
     * once it has spawned.
     */
    int[][] mapGrid;
    /**
     * Keys held right now, written on the event thread by keyPressed and keyReleased: 1 left, 4
     * right, 8 up, 16 fire, 32 jump.
     */
    volatile byte inputMask;
    /**
     * Copy of inputMask taken once per step by readInput, so every update within a step sees the
     * same keys.
     */
    byte actionMask;
    /**
     * Image slots: 0 to 62 come from /common, 63 is the title, 64 the loading screen, and 65 to 77
     * hold the current level's images, which are replaced on each level load.
     */
    Image[] images;
    public Thread gameThread;
    /**
     * Checked by run on each loop pass; while it is true the worker performs no game steps.
     */
    private volatile boolean paused = false;

    /**
     * Sets up the title screen and starts the worker thread, which first blocks in loadAssets
     * until the up key is held.
     */
    public GameCanvas()
    {
        screenWidth = getWidth();
        screenHeight = getHeight();
        originX = screenWidth - 120 >> 1;
        originY = 0;
        gameState = 1;
        inputMask = 0;
        images = new Image[78];

        try
        {
            // Only the title and loading screens are loaded here; a failure is only logged and the
            // slot stays null.
            images[63] = Image.createImage("/63.png");
            images[64] = Image.createImage("/64.png");
        }
        catch (Throwable e)
        {
            System.out.println("get title or player introduction Image Err..");
        }

        // paint draws only when frameState is 2, so it is set before the repaint request for the
        // title.
        frameState = 2;
        repaint();
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Puts the player at the level start, empties every actor and shot pool, then reads the level
     * map. It expects the arrays allocated in loadAssets and levelIndex already set. The player
     * starts at x 0, y 84, so its 24-pixel body ends at y 108, the top of tile row 9. Its progress
     * handshakes add 71 to loadProgress.
     */
    private void resetLevel()
    {
        // Slots follow the actor layout: pose 1, facing right (4), speed 3, health 50, shot type
        // 1, no cooldown, no vertical speed, and on ground.
        playerState[1] = 0;
        playerState[2] = 84;
        playerState[3] = 1;
        playerState[4] = 4;
        playerState[5] = 3;
        playerState[6] = 50;
        playerState[7] = 1;
        playerState[8] = 0;
        playerState[9] = 0;
        playerState[10] = 1;
        pendingSpawnCount = 0;

        int index;
        for (index = 0; index < 10; ++index)
        {
            enemies[index][0] = 0;
        }

        boss[0] = 0;

        for (index = 0; index < 12; ++index)
        {
            playerShots[index][0] = 0;
        }

        queuedShotCount = 0;

        for (index = 0; index < 9; ++index)
        {
            enemyShots[index][0] = 0;
        }

        for (index = 0; index < 2; ++index)
        {
            bossShots[index][0] = 0;
        }

        for (index = 0; index < 3; ++index)
        {
            pickups[index][0] = 0;
        }

        // One progress step for the reset, then a full handshake: the worker spins until paint has
        // drawn the bar and set frameState back to 1.
        ++loadProgress;
        frameState = 2;
        repaint();

        while (frameState == 2)
        {
        }

        try
        {
            // Map resource for the current level, read as 700 tile characters row by row.
            InputStream inputStream = this.getClass().getResourceAsStream("/level" + levelIndex + "/map.dat");

            for (int row = 0; row < 10; ++row)
            {
                for (int col = 0; col < 70; ++col)
                {
                    int read;

                    // skip anything that is not a printable tile character
                    do
                    {
                    }
                    while ((read = inputStream.read()) > 126 || read < 33);

                    // Any byte from 33 to 126 is stored as a tile, so line breaks and spaces in
                    // the file may sit anywhere between tiles.
                    mapGrid[row][col] = read;

                    // Columns 0, 10, ..., 60 each add a progress step, 7 per row and 70 for the
                    // whole map. Together with the 13 level images and the reset step this makes
                    // 84, the width of the level loading bar.
                    if (col % 10 == 0)
                    {
                        ++loadProgress;
                        frameState = 2;
                        repaint();

                        while (frameState == 2)
                        {
                        }
                    }
                }
            }
            inputStream.close();
        }
        catch (Throwable e)
        {
            // Any failure is only logged; the cells not yet read keep their earlier values.
            System.out.println("load map Err.." + e.toString());
        }

        // Clearing inputMask drops keys held during loading, so a held key must be pressed again.
        cameraX = 0;
        inputMask = 0;
        actionMask = 0;
    }

    /**
     * Tile coordinates are pixels divided by 12, and only codes 49 and 50 are solid. Indexing
     * outside mapGrid throws, and the catch decides from the row alone: a column beyond either
     * side with a row of 0 or more counts as solid, as does any row past 9, while a negative row
     * does not.
     */
    private boolean isSolid(int tileRow, int tileCol)
    {
        try
        {
            return mapGrid[tileRow][tileCol] <= 50 && mapGrid[tileRow][tileCol] >= 49;
        }
        catch (Throwable e)
        {
            // outside the map counts as solid, except above it
            return tileRow >= 0;
        }
    }

    /**
     * Steps the actor right by its speed [5] and makes it face right. Only the tile at its
     * lower-right pixel is tested; if that tile is solid, x is pulled back so the right edge sits
     * one pixel left of the tile. Example with width 12: x 50 gives a right edge of 61 in column
     * 5, so x becomes 5*12 - 12 = 48 and the edge ends at 59.
     */
    private void moveRight(int[] actor, int actorWidth, int actorHeight)
    {
        actor[4] = 4;
        actor[1] += actor[5];

        if (isSolid((actor[2] + actorHeight - 1) / 12, (actor[1] + actorWidth - 1) / 12))
        {
            actor[1] = (actor[1] + actorWidth - 1) / 12 * 12 - actorWidth;
        }

        // A grounded actor whose trailing left foot is over a non-solid tile starts falling with
        // vertical speed 0. Row (y + height) / 12 is the row just below its feet.
        if (actor[10] == 1 && !isSolid((actor[2] + actorHeight) / 12, actor[1] / 12))
        {
            actor[10] = 0;
            actor[9] = 0;
        }
    }

    /**
     * Mirror of moveRight: clamps x at 0, the map's left edge. Otherwise, if the tile at the
     * lower-left pixel is solid, it puts x on that tile's right boundary: x 47 with column 3 solid
     * becomes 3*12 + 12 = 48.
     */
    private void moveLeft(int[] actor, int actorWidth, int actorHeight)
    {
        actor[4] = 1;
        actor[1] -= actor[5];

        if (actor[1] < 0)
        {
            actor[1] = 0;
        }
        else if (isSolid((actor[2] + actorHeight - 1) / 12, actor[1] / 12))
        {
            actor[1] = actor[1] / 12 * 12 + 12;
        }

        // Fall check under the trailing right foot, the counterpart of the check in moveRight.
        if (actor[10] == 1 && !isSolid((actor[2] + actorHeight) / 12, (actor[1] + actorWidth - 1) / 12))
        {
            actor[10] = 0;
            actor[9] = 0;
        }
    }

    /**
     * Box test with inclusive edges, each box given by its top-left corner and size, so touching
     * boxes count as overlapping. A 12-wide box at x 0 and another at x 12 overlap, since 12 - 0
     * <= 12, while one at x 13 does not.
     */
    private boolean overlaps(int leftX, int topY, int leftWidth, int leftHeight, int rightX, int rightY, int rightWidth, int rightHeight)
    {
        return leftX - rightX <= rightWidth && rightX - leftX <= leftWidth && topY - rightY <= rightHeight && rightY - topY <= leftHeight;
    }

    /**
     * Fires one volley from shooter into the first free slots of shotPool, but only when its
     * cooldown [8] is 0. The cooldown is set only once the volley reaches shotTypes[type][5]
     * shots or the pool's last slot has just been filled. Otherwise it stays 0, and the next call
     * fires again.
     */
    private void spawnShots(int[] shooter, int[][] shotPool, int poolSize, int shooterWidth, int shooterHeight)
    {
        // Volleys start only at cooldown 0; the caller counts [8] down once per step.
        if (shooter[8] == 0)
        {
            int spawnedShots = 0;
            int shotIndex = 0;

            for (; shotIndex < poolSize; ++shotIndex)
            {
                if (shotPool[shotIndex][0] == 0)
                {
                    shotPool[shotIndex][0] = shooter[7];
                    // Centers the shot across the shooter: a 12-wide player with a 2-wide type 1
                    // shot puts it at x + 5. The shot starts a third of the way down, at y + 8 for
                    // a 24-pixel shooter.
                    shotPool[shotIndex][1] = shooter[1] + (shooterWidth - shotTypes[shooter[7]][0] >> 1);
                    shotPool[shotIndex][2] = shooter[2] + shooterHeight / 3;

                    // Volley directions: the first shot follows the facing, except type 5, which
                    // always falls (2). The second adds the bit from (facing << 1) mod 15 and the
                    // third the bit from (facing << 3) mod 15. Facing right (4) gives 4, then 4|8
                    // = 12 (right and up), then 4|2 = 6 (right and down); facing up (8) gives 8,
                    // 8|1 = 9 and 8|4 = 12.
                    if (spawnedShots == 0)
                    {
                        if (shotPool[shotIndex][0] == 5)
                        {
                            shotPool[shotIndex][3] = 2;
                        }
                        else
                        {
                            shotPool[shotIndex][3] = shooter[4];
                        }
                    }
                    else if (spawnedShots == 1)
                    {
                        shotPool[shotIndex][3] = shooter[4] | (shooter[4] << 1) % 15;
                    }
                    else if (spawnedShots == 2)
                    {
                        shotPool[shotIndex][3] = shooter[4] | (shooter[4] << 3) % 15;
                    }

                    ++spawnedShots;

                    if (spawnedShots == shotTypes[shooter[7]][5] || shotIndex == poolSize - 1)
                    {
                        // The cooldown comes from the shot type; a shooter whose type is 55 or 56
                        // also switches to the attacking pose 4.
                        shooter[8] = shotTypes[shooter[7]][4];

                        if (shooter[0] == 55 || shooter[0] == 56)
                        {
                            shooter[3] = 4;
                        }

                        return;
                    }
                }
            }
        }
    }

    private void readInput()
    {
        // Reading the volatile mask once keeps the whole step consistent while keys change on the
        // event thread.
        actionMask = inputMask;

        // opposite directions cancel each other out
        if ((actionMask & 8) != 0 && (actionMask & 2) != 0)
        {
            // -11 is the complement of 8 | 2 and -6 the complement of 1 | 4, so both keys of a
            // pair are dropped, not just one of them.
            actionMask = (byte)(actionMask & -11);
        }

        if ((actionMask & 1) != 0 && (actionMask & 4) != 0)
        {
            actionMask = (byte)(actionMask & -6);
        }
    }

    /**
     * Applies one step of input, movement, gravity and camera, and spawns the boss near the end of
     * the level. It then scans the visible map columns for enemy and pickup markers, so it must
     * run before updateEnemies, which takes the spawns queued here.
     */
    private void updatePlayer()
    {
        // The pose goes back to normal (1) every step. Hit checks later in the same step set it to
        // 2, so the hit sprite shows only in steps where a hit happens.
        playerState[3] = 1;

        if (playerState[8] > 0)
        {
            --playerState[8];
        }

        // Up aims upward; a left or right key in the same step then overwrites the facing through
        // moveRight or moveLeft.
        if ((actionMask & 8) != 0)
        {
            playerState[4] = 8;
        }

        if ((actionMask & 4) != 0)
        {
            moveRight(playerState, 12, 24);
        }
        else if ((actionMask & 1) != 0)
        {
            moveLeft(playerState, 12, 24);
        }

        // A jump needs ground under the player and starts at 11 pixels per step upward.
        if ((actionMask & 32) != 0 && playerState[10] == 1)
        {
            playerState[10] = 0;
            playerState[9] = 11;
        }

        if ((actionMask & 16) != 0)
        {
            spawnShots(playerState, playerShots, 12, 12, 24);
        }

        // In the air, y moves up by [9], which drops by 1 each step down to -12, so a fall moves
        // at most one tile height per step. Landing is tested only while falling, under both
        // bottom corners, and rounds y down to a multiple of 12: y 90 has feet at 114 in row 9 and
        // becomes 84. Rising never checks the tiles above.
        if (playerState[10] == 0)
        {
            playerState[2] -= playerState[9];

            if (playerState[9] > -12)
            {
                --playerState[9];
            }

            if (playerState[9] < 0 && (isSolid((playerState[2] + 24) / 12, playerState[1] / 12) || isSolid((playerState[2] + 24) / 12, (playerState[1] + 12 - 1) / 12)))
            {
                playerState[10] = 1;
                playerState[2] = playerState[2] / 12 * 12;
            }
        }

        // Facing right, the camera aims for player x - 30, which leaves 90 pixels of view ahead.
        // It steps 4 pixels toward that target and jumps to it once it is within 3 pixels or past
        // it. With x 100 and camera 50 it moves to 54; with camera 80 it snaps to 70.
        if (playerState[4] == 4)
        {
            if (cameraX > playerState[1] - 30 - 3)
            {
                cameraX = playerState[1] - 30;
            }
            else
            {
                cameraX += 4;
            }

            if (cameraX < 0)
            {
                cameraX = 0;
            }
            else if (cameraX > 719)
            {
                cameraX = 719;
            }

            // The boss appears only when the camera passes 700 while scrolling right during normal
            // play. Its position, speed and first shot type come from levelSpecs, and it starts
            // with 50 health on the ground; setting gameState 5 stops this from repeating.
            if (cameraX > 700 && gameState == 4)
            {
                gameState = 5;
                boss[0] = 56;
                boss[1] = levelSpecs[levelIndex][0];
                boss[2] = levelSpecs[levelIndex][1];
                boss[3] = 1;
                boss[4] = 1;
                boss[5] = levelSpecs[levelIndex][2];
                boss[6] = 50;
                boss[7] = levelSpecs[levelIndex][3];
                boss[8] = 0;
                boss[9] = 0;
                boss[10] = 1;
            }
        }
        else if (playerState[4] == 1)
        {
            // Facing left, the target is x - 78, which puts the player's right edge 30 pixels from
            // the view's right side. With x 200 the target is 122: camera 150 steps to 146, and
            // camera 124 snaps to 122.
            if (cameraX < playerState[1] - 90 + 12 + 3)
            {
                cameraX = playerState[1] - 90 + 12;
            }
            else
            {
                cameraX -= 4;
            }

            if (cameraX > 719)
            {
                cameraX = 719;
            }
            else if (cameraX < 0)
            {
                cameraX = 0;
            }
        }

        // Scans the 11 tile columns starting at cameraX / 12 in every row. With the camera at its
        // limit of 719 these are columns 59 to 69, the last map column.
        int tileRow = 0;

        while(true)
        {
            if (tileRow >= 10)
            {
                return;
            }

            for (int tileCol = 0; tileCol <= 10; ++tileCol)
            {
                // Enemy markers become pending spawns, at most 3 waiting, with a world position
                // taken from the tile; clearing the tile to 48 makes each marker spawn once. A
                // marker found while 3 spawns are already pending stays and is retried next step.
                if (pendingSpawnCount < 3 && mapGrid[tileRow][cameraX / 12 + tileCol] >= 51 && mapGrid[tileRow][cameraX / 12 + tileCol] <= 55)
                {
                    enemySpawns[pendingSpawnCount][0] = mapGrid[tileRow][cameraX / 12 + tileCol];
                    enemySpawns[pendingSpawnCount][1] = cameraX + tileCol * 12;
                    enemySpawns[pendingSpawnCount][2] = tileRow * 12;
                    ++pendingSpawnCount;
                    mapGrid[tileRow][cameraX / 12 + tileCol] = 48;
                }

                // A pickup marker becomes a health pickup in the first free slot; when all 3 slots
                // are taken, the tile is left for a later step.
                if (mapGrid[tileRow][cameraX / 12 + tileCol] == 57)
                {
                    for (int pickupIndex = 0; pickupIndex < 3; ++pickupIndex)
                    {
                        if (pickups[pickupIndex][0] == 0)
                        {
                            pickups[pickupIndex][0] = 1;
                            pickups[pickupIndex][1] = cameraX + tileCol * 12;
                            pickups[pickupIndex][2] = tileRow * 12;
                            mapGrid[tileRow][cameraX / 12 + tileCol] = 48;
                            break;
                        }
                    }
                }
            }

            ++tileRow;
        }
    }

    /**
     * Each free slot takes one pending spawn, so several enemies can appear in one step. An active
     * enemy that is not in pose 2 or 3 (hit or dying) cools down, turns toward the player, and
     * then either attacks or walks. Poses 2 and 3 are settled by paint.
     */
    private void updateEnemies()
    {
        for (int i = 0; i < 10; ++i)
        {
            if (pendingSpawnCount > 0 && enemies[i][0] == 0)
            {
                // Pops the most recent spawn with 5 health, speed 2, pose 1 and a shot type equal
                // to the tile code minus 50 (51 gives 1, 55 gives 5).
                enemies[i][0] = enemySpawns[pendingSpawnCount - 1][0];
                enemies[i][1] = enemySpawns[pendingSpawnCount - 1][1];
                enemies[i][2] = enemySpawns[pendingSpawnCount - 1][2];
                enemies[i][3] = 1;
                enemies[i][4] = 1;
                enemies[i][5] = 2;
                enemies[i][6] = 5;

                if (enemies[i][0] == 51)
                {
                    enemies[i][7] = 1;
                }
                else if (enemies[i][0] == 52)
                {
                    enemies[i][7] = 2;
                }
                else if (enemies[i][0] == 53)
                {
                    enemies[i][7] = 3;
                }
                else if (enemies[i][0] == 54)
                {
                    enemies[i][7] = 4;
                }
                else if (enemies[i][0] == 55)
                {
                    enemies[i][7] = 5;
                }

                enemies[i][8] = 0;

                --pendingSpawnCount;
            }
            else if (enemies[i][0] != 0 && enemies[i][3] != 2 && enemies[i][3] != 3)
            {
                if (enemies[i][8] > 0)
                {
                    --enemies[i][8];
                }

                int dx = playerState[1] - enemies[i][1];
                int dy = playerState[2] - enemies[i][2];
                enemies[i][4] = dx > 0 ? 4 : 1;

                // Type 54 attacks only at close range, within 24 pixels on both axes. It queues
                // one stationary 24x24 shot of type 4 centered on itself, then waits
                // shotTypes[4][4], which is 4 steps.
                if (enemies[i][8] == 0 && queuedShotCount < 6 && Math.abs(dx) < 24 && Math.abs(dy) < 24 && enemies[i][0] == 54)
                {
                    enemyShotQueue[queuedShotCount][0] = 4;
                    enemyShotQueue[queuedShotCount][3] = enemies[i][4];
                    enemyShotQueue[queuedShotCount][1] = enemies[i][1] + (12 - shotTypes[4][0] >> 1);
                    enemyShotQueue[queuedShotCount][2] = enemies[i][2];
                    enemies[i][8] = shotTypes[4][4];

                    ++queuedShotCount;

                    enemies[i][3] = 4;
                }
                else if (enemies[i][0] == 54 || enemies[i][8] != 0 || queuedShotCount >= 6 || Math.abs(dx) >= 50 || (!(Math.abs(dy) < 50) || enemies[i][0] == 55) && (!(Math.abs(dy) < 120) || enemies[i][0] != 55))
                {
                    // The walking branch is taken when the enemy is type 54, is cooling down, or
                    // the queue is full, or when the player is 50 or more pixels away horizontally
                    // or too far away vertically. The two dy clauses reduce to |dy| >= 50 for most
                    // types and |dy| >= 120 for type 55.
                    enemies[i][3] = 1;

                    // An enemy walks only when its cooldown is 0 and it is not yet level with the
                    // player, and only while the tile under its front foot is solid, so it does
                    // not walk off ledges.
                    if (enemies[i][8] == 0 && Math.abs(dx) >= 12)
                    {
                        if (enemies[i][4] == 4 && isSolid((enemies[i][2] + 24) / 12, (enemies[i][1] + 12 - 1) / 12))
                        {
                            moveRight(enemies[i], 12, 24);
                        }
                        else if (enemies[i][4] == 1 && isSolid((enemies[i][2] + 24) / 12, enemies[i][1] / 12))
                        {
                            moveLeft(enemies[i], 12, 24);
                        }
                    }
                }
                else
                {
                    // Fills queue entries until the volley (shotTypes[shot][5]) is done or the
                    // queue reaches 6. The break is the only way out, because the cooldown stays 0
                    // until then.
                    int shotsFired = 0;

                    while (enemies[i][8] == 0)
                    {
                        // Shot directions follow the same volley pattern as spawnShots, but type
                        // 55 drops a type 5 shot straight down (2) instead. These shots start 8
                        // pixels below the enemy's top.
                        if (shotsFired == 0)
                        {
                            enemyShotQueue[queuedShotCount][3] = enemies[i][4];
                        }
                        else if (shotsFired == 1)
                        {
                            enemyShotQueue[queuedShotCount][3] = enemies[i][4] | (enemies[i][4] << 1) % 15;
                        }
                        else if (shotsFired == 2)
                        {
                            enemyShotQueue[queuedShotCount][3] = enemies[i][4] | (enemies[i][4] << 3) % 15;
                        }

                        if (enemies[i][0] == 51)
                        {
                            enemyShotQueue[queuedShotCount][0] = 1;
                        }
                        else if (enemies[i][0] == 52)
                        {
                            enemyShotQueue[queuedShotCount][0] = 2;
                        }
                        else if (enemies[i][0] == 53)
                        {
                            enemyShotQueue[queuedShotCount][0] = 3;
                        }
                        else if (enemies[i][0] == 55)
                        {
                            enemyShotQueue[queuedShotCount][0] = 5;
                            enemyShotQueue[queuedShotCount][3] = 2;
                        }

                        enemyShotQueue[queuedShotCount][1] = enemies[i][1] + (12 - shotTypes[enemies[i][7]][0] >> 1);
                        enemyShotQueue[queuedShotCount][2] = enemies[i][2] + 8;
                        ++shotsFired;
                        ++queuedShotCount;

                        // If the queue fills partway through a volley, the rest of the volley is
                        // dropped and the cooldown starts anyway.
                        if (queuedShotCount == 6 || shotsFired == shotTypes[enemies[i][7]][5])
                        {
                            enemies[i][8] = shotTypes[enemies[i][7]][4];

                            if (enemies[i][0] == 55)
                            {
                                enemies[i][3] = 4;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only during the boss fight, while the boss is not hit or dying. Each level has its own
     * rule for attacking when the player is in range and the cooldown is 0; otherwise the boss
     * walks toward the player once they are 12 or more pixels apart. A shot goes only into a free
     * boss slot, and if both are busy the boss neither fires nor moves that step.
     */
    private void updateBoss()
    {
        if (gameState == 5 && boss[3] != 3 && boss[3] != 2)
        {
            if (boss[8] > 0)
            {
                --boss[8];
            }

            int dx = playerState[1] - boss[1];
            int dy = playerState[2] - boss[2];
            boss[4] = dx > 0 ? 4 : 1;

            // Level 1: within a 120 x 50 range, the boss picks shot type levelSpecs[1][3] (7) when
            // the player is under 50 pixels away and levelSpecs[1][4] (8) beyond that; the shot
            // lasts 50 steps.
            if (levelIndex == 1)
            {
                if (boss[8] == 0 && Math.abs(dx) < 120 && Math.abs(dy) < 50)
                {
                    if (Math.abs(dx) < 50)
                    {
                        boss[7] = levelSpecs[levelIndex][3];
                    }
                    else
                    {
                        boss[7] = levelSpecs[levelIndex][4];
                    }

                    for (int bossShotIndex = 0; bossShotIndex < 2; ++bossShotIndex)
                    {
                        if (bossShots[bossShotIndex][0] == 0)
                        {
                            bossShots[bossShotIndex][0] = boss[7];
                            bossShots[bossShotIndex][1] = boss[1] + (24 - shotTypes[boss[7]][0] >> 1);
                            // Bottom-aligns the shot with the 36-pixel boss: type 7 is 12 tall, so
                            // it starts at boss y + 24.
                            bossShots[bossShotIndex][2] = boss[2] + (36 - shotTypes[boss[7]][1]);
                            bossShots[bossShotIndex][3] = boss[4];
                            bossShots[bossShotIndex][4] = 50;
                            boss[8] = shotTypes[boss[7]][4];
                            boss[3] = 4;
                            break;
                        }
                    }
                }
                else
                {
                    boss[3] = 1;

                    if (Math.abs(dx) >= 12)
                    {
                        if (dx > 0)
                        {
                            moveRight(boss, 24, 36);
                        }
                        else
                        {
                            moveLeft(boss, 24, 36);
                        }
                    }
                }
            }
            else if (levelIndex == 2)
            {
                // Level 2: the boss attacks only within 36 by 24 pixels, using its single type
                // levelSpecs[2][3] (9), set at spawn. Type 9 is 72 wide, so the x offset (24 - 72)
                // >> 1 = -24 centers it; it lasts 10 steps.
                if (boss[8] == 0 && Math.abs(dx) < 36 && Math.abs(dy) < 24)
                {
                    for (int bossShotIndex = 0; bossShotIndex < 2; ++bossShotIndex)
                    {
                        if (bossShots[bossShotIndex][0] == 0)
                        {
                            bossShots[bossShotIndex][0] = boss[7];
                            bossShots[bossShotIndex][1] = boss[1] + (24 - shotTypes[boss[7]][0] >> 1);
                            bossShots[bossShotIndex][2] = boss[2];
                            bossShots[bossShotIndex][3] = boss[4];
                            bossShots[bossShotIndex][4] = 10;
                            boss[8] = shotTypes[boss[7]][4];
                            boss[3] = 4;
                            break;
                        }
                    }
                }
                else
                {
                    boss[3] = 1;

                    // The boss moves at 8 pixels per step when more than 50 pixels away
                    // vertically, otherwise at 2.
                    if (Math.abs(dy) > 50)
                    {
                        boss[5] = 8;
                    }
                    else
                    {
                        boss[5] = 2;
                    }

                    if (Math.abs(dx) >= 12)
                    {
                        if (dx > 0)
                        {
                            moveRight(boss, 24, 36);
                        }
                        else
                        {
                            moveLeft(boss, 24, 36);
                        }
                    }
                }
            }
            else if (levelIndex == 3)
            {
                // Level 3: within 120 by 50, the boss uses type 9 (levelSpecs[3][3]) with a
                // 10-step life when under 36 pixels away, and otherwise type 7 (levelSpecs[3][4])
                // with a 50-step life.
                if (boss[8] == 0 && Math.abs(dx) < 120 && Math.abs(dy) < 50)
                {
                    if (Math.abs(dx) < 36)
                    {
                        boss[7] = levelSpecs[levelIndex][3];
                    }
                    else
                    {
                        boss[7] = levelSpecs[levelIndex][4];
                    }

                    for (int bossShotIndex = 0; bossShotIndex < 2; ++bossShotIndex)
                    {
                        if (bossShots[bossShotIndex][0] == 0)
                        {
                            bossShots[bossShotIndex][0] = boss[7];
                            bossShots[bossShotIndex][1] = boss[1] + (24 - shotTypes[boss[7]][0] >> 1);
                            bossShots[bossShotIndex][2] = boss[2] + (36 - shotTypes[boss[7]][1]);
                            bossShots[bossShotIndex][3] = boss[4];

                            if (boss[7] == levelSpecs[levelIndex][3])
                            {
                                bossShots[bossShotIndex][4] = 10;
                            }
                            else
                            {
                                bossShots[bossShotIndex][4] = 50;
                            }

                            boss[8] = shotTypes[boss[7]][4];
                            boss[3] = 4;
                            break;
                        }
                    }
                }
                else
                {
                    boss[3] = 1;

                    if (Math.abs(dx) >= 12)
                    {
                        if (dx > 0)
                        {
                            moveRight(boss, 24, 36);
                        }
                        else
                        {
                            moveLeft(boss, 24, 36);
                        }
                    }
                }
            }

            // Touching the boss costs 1 health for every step of contact and sets the hit pose.
            if (overlaps(playerState[1], playerState[2], 12, 24, boss[1], boss[2], 24, 36))
            {
                --playerState[6];
                playerState[3] = 2;
            }
        }
    }

    /**
     * Moves each shot by its type's speed along every set direction bit, so diagonal shots move on
     * both axes. A hit sets the target's pose to 2, and paint later turns it to dying once health
     * is below zero. An enemy starts at 5 health, so two type 1 shots of 3 damage each leave it at
     * -1.
     */
    private void updatePlayerShots()
    {
        for (int playerShotIndex = 0; playerShotIndex < 12; ++playerShotIndex)
        {
            if (playerShots[playerShotIndex][0] != 0)
            {
                if ((playerShots[playerShotIndex][3] & 4) != 0)
                {
                    playerShots[playerShotIndex][1] += shotTypes[playerShots[playerShotIndex][0]][2];
                }

                if ((playerShots[playerShotIndex][3] & 1) != 0)
                {
                    playerShots[playerShotIndex][1] -= shotTypes[playerShots[playerShotIndex][0]][2];
                }

                if ((playerShots[playerShotIndex][3] & 8) != 0)
                {
                    playerShots[playerShotIndex][2] -= shotTypes[playerShots[playerShotIndex][0]][2];
                }

                if ((playerShots[playerShotIndex][3] & 2) != 0)
                {
                    playerShots[playerShotIndex][2] += shotTypes[playerShots[playerShotIndex][0]][2];
                }

                // The view spans cameraX to cameraX + 120 inclusive and y 0 to 119. A shot outside
                // it, or whose top-left pixel is in a solid tile, is freed.
                if (playerShots[playerShotIndex][1] >= cameraX && playerShots[playerShotIndex][1] <= cameraX + 120 && playerShots[playerShotIndex][2] >= 0 && playerShots[playerShotIndex][2] < 120 && !isSolid(playerShots[playerShotIndex][2] / 12, playerShots[playerShotIndex][1] / 12))
                {
                    for (int enemyIndex = 0; enemyIndex < 10; ++enemyIndex)
                    {
                        if (enemies[enemyIndex][0] != 0 && overlaps(enemies[enemyIndex][1], enemies[enemyIndex][2], 12, 24, playerShots[playerShotIndex][1], playerShots[playerShotIndex][2], shotTypes[playerShots[playerShotIndex][0]][0], shotTypes[playerShots[playerShotIndex][0]][1]))
                        {
                            enemies[enemyIndex][6] -= shotTypes[playerShots[playerShotIndex][0]][3];
                            enemies[enemyIndex][3] = 2;
                            playerShots[playerShotIndex][0] = 0;
                        }
                    }

                    // The boss can be hit only during the boss fight, and only by a shot not
                    // already used up on an enemy. With 50 health it needs 17 type 1 hits to reach
                    // -1.
                    if (gameState == 5 && playerShots[playerShotIndex][0] != 0 && overlaps(boss[1], boss[2], 24, 36, playerShots[playerShotIndex][1], playerShots[playerShotIndex][2], shotTypes[playerShots[playerShotIndex][0]][0], shotTypes[playerShots[playerShotIndex][0]][1]))
                    {
                        boss[6] -= shotTypes[playerShots[playerShotIndex][0]][3];
                        boss[3] = 2;
                        playerShots[playerShotIndex][0] = 0;
                    }
                }
                else
                {
                    playerShots[playerShotIndex][0] = 0;
                }
            }
        }
    }

    /**
     * Each free slot visited first takes the newest queued shot, so one step can move several
     * queued shots in. Movement works as for player shots, but there is no bottom bound here;
     * isSolid treats rows past the map as solid.
     */
    private void updateEnemyShots()
    {
        for (int enemyShotIndex = 0; enemyShotIndex < 9; ++enemyShotIndex)
        {
            if (queuedShotCount > 0 && enemyShots[enemyShotIndex][0] == 0)
            {
                enemyShots[enemyShotIndex][0] = enemyShotQueue[queuedShotCount - 1][0];
                enemyShots[enemyShotIndex][1] = enemyShotQueue[queuedShotCount - 1][1];
                enemyShots[enemyShotIndex][2] = enemyShotQueue[queuedShotCount - 1][2];
                enemyShots[enemyShotIndex][3] = enemyShotQueue[queuedShotCount - 1][3];

                --queuedShotCount;
            }

            if (enemyShots[enemyShotIndex][0] != 0)
            {
                if ((enemyShots[enemyShotIndex][3] & 4) != 0)
                {
                    enemyShots[enemyShotIndex][1] += shotTypes[enemyShots[enemyShotIndex][0]][2];
                }

                if ((enemyShots[enemyShotIndex][3] & 1) != 0)
                {
                    enemyShots[enemyShotIndex][1] -= shotTypes[enemyShots[enemyShotIndex][0]][2];
                }

                if ((enemyShots[enemyShotIndex][3] & 8) != 0)
                {
                    enemyShots[enemyShotIndex][2] -= shotTypes[enemyShots[enemyShotIndex][0]][2];
                }

                if ((enemyShots[enemyShotIndex][3] & 2) != 0)
                {
                    enemyShots[enemyShotIndex][2] += shotTypes[enemyShots[enemyShotIndex][0]][2];
                }

                // Leaving the view or entering a solid tile frees the shot. The exception is type
                // 5, which becomes type 6 placed on top of the tile: at y 100 the tile top is 96,
                // so the 24-tall type 6 sits at 72.
                if (enemyShots[enemyShotIndex][1] < cameraX || enemyShots[enemyShotIndex][1] > cameraX + 120 || enemyShots[enemyShotIndex][2] < 0 || isSolid(enemyShots[enemyShotIndex][2] / 12, enemyShots[enemyShotIndex][1] / 12))
                {
                    if (enemyShots[enemyShotIndex][0] == 5 && isSolid(enemyShots[enemyShotIndex][2] / 12, enemyShots[enemyShotIndex][1] / 12))
                    {
                        enemyShots[enemyShotIndex][0] = 6;
                        enemyShots[enemyShotIndex][2] = enemyShots[enemyShotIndex][2] / 12 * 12 - shotTypes[6][1];
                    }
                    else
                    {
                        enemyShots[enemyShotIndex][0] = 0;
                    }
                }

                // On a hit, type 5 becomes type 6 and type 4 stays; paint draws types 4 and 6 once
                // and then frees them, while other types are freed here.
                if (enemyShots[enemyShotIndex][0] != 0 && overlaps(playerState[1], playerState[2], 12, 24, enemyShots[enemyShotIndex][1], enemyShots[enemyShotIndex][2], shotTypes[enemyShots[enemyShotIndex][0]][0], shotTypes[enemyShots[enemyShotIndex][0]][1]))
                {
                    playerState[6] -= shotTypes[enemyShots[enemyShotIndex][0]][3];
                    playerState[3] = 2;

                    if (enemyShots[enemyShotIndex][0] == 5 || enemyShots[enemyShotIndex][0] == 6)
                    {
                        enemyShots[enemyShotIndex][0] = 6;
                    }
                    else if (enemyShots[enemyShotIndex][0] != 4)
                    {
                        enemyShots[enemyShotIndex][0] = 0;
                    }
                }
            }
        }
    }

    /**
     * Life [4] drops before anything else, and the shot is freed when it reaches 0, so a 10-step
     * shot is active for 9 steps. Boss shots move only horizontally and are not used up by a hit:
     * each step of overlap costs the player the full damage, up to 9 x 2 = 18 for type 9.
     */
    private void updateBossShots()
    {
        for (int bossShotIndex = 0; bossShotIndex < 2; ++bossShotIndex)
        {
            if (bossShots[bossShotIndex][0] != 0)
            {
                if (--bossShots[bossShotIndex][4] == 0)
                {
                    bossShots[bossShotIndex][0] = 0;
                }
                else
                {
                    if ((bossShots[bossShotIndex][3] & 4) != 0)
                    {
                        bossShots[bossShotIndex][1] += shotTypes[bossShots[bossShotIndex][0]][2];
                    }

                    if ((bossShots[bossShotIndex][3] & 1) != 0)
                    {
                        bossShots[bossShotIndex][1] -= shotTypes[bossShots[bossShotIndex][0]][2];
                    }

                    if (overlaps(playerState[1], playerState[2], 12, 24, bossShots[bossShotIndex][1], bossShots[bossShotIndex][2], shotTypes[bossShots[bossShotIndex][0]][0], shotTypes[bossShots[bossShotIndex][0]][1]))
                    {
                        playerState[6] -= shotTypes[bossShots[bossShotIndex][0]][3];
                        playerState[3] = 2;
                    }
                }
            }
        }
    }

    /**
     * After the start key, allocates all pools and loads the 63 common images with one handshake
     * per image, so the loading bar grows as they load. It ends with frameState 1 and gameState 3,
     * which makes run load level 1 next.
     */
    private void loadAssets()
    {
        // wait for the start key on the title screen
        while (inputMask != 8)
        {
        }

        // The test is for equality with 8, so up must be the only key held to leave the title.
        gameState = 2;
        repaint();
        cameraX = 0;
        levelIndex = 1;
        selectedIndex = 0;
        // These array sizes set the pool limits the rest of the code loops over: 10 enemies, 12
        // player shots, 6 queued and 9 live enemy shots, 2 boss shots and 3 pickups.
        playerState = new int[11];
        enemySpawns = new int[3][3];
        pendingSpawnCount = 0;
        enemies = new int[10][11];
        boss = new int[11];
        playerShots = new int[12][5];
        enemyShotQueue = new int[6][5];
        queuedShotCount = 0;
        enemyShots = new int[9][5];
        bossShots = new int[2][5];
        pickups = new int[3][3];
        mapGrid = new int[10][70];
        inputMask = 0;
        actionMask = 0;
        loadProgress = 0;
        int commonImageIndex = 0;

        while (commonImageIndex < 63)
        {
            try
            {
                // A failed image is only logged and does not advance loadProgress, so the bar ends
                // one pixel short for each failure.
                images[commonImageIndex] = Image.createImage("/common/" + commonImageIndex + ".png");
                ++loadProgress;
            }
            catch (Throwable e)
            {
                System.out.println("get common Image Err.." + commonImageIndex);
            }

            // Waits for paint after each image so the bar is redrawn one step at a time.
            frameState = 2;
            repaint();

            while (frameState == 2)
            {
            }

            ++commonImageIndex;
        }

        // frameState 1 lets run's first pass proceed at once, and gameState 3 starts the level
        // load.
        frameState = 1;
        gameState = 3;
    }

    /**
     * Stops game steps from run's next loop pass until resumeGame; loadAssets and a level load
     * already under way do not check it.
     */
    public void pauseGame()
    {
        paused = true;
    }

    public void resumeGame()
    {
        paused = false;
    }

    /**
     * Nothing happens until paint has finished the last frame (frameState 1). gameState 3 loads
     * the level, 6 picks the end screen, 7 and 8 wait for the up key and restart at level 1, and
     * any other state runs one game step and requests a frame.
     */
    public void run()
    {
        loadAssets();

        while (true)
        {
            if (!paused)
            {
                if (frameState == 1)
                {
                    if (gameState == 3)
                    {
                        loadProgress = 0;
                        System.gc();
                        int levelResourceIndex = 0;

                        while (true)
                        {
                            if (levelResourceIndex >= 13)
                            {
                                // After 13 images, resetLevel reads the map with its own progress
                                // steps; loadProgress is then cleared and play starts in state 4.
                                resetLevel();
                                loadProgress = 0;
                                gameState = 4;
                                break;
                            }

                            try
                            {
                                // Drops the old level's image before decoding its replacement, so
                                // the two need not be reachable at the same time.
                                images[65 + levelResourceIndex] = null;
                                images[65 + levelResourceIndex] = Image.createImage("/level" + levelIndex + "/" + levelResourceIndex + ".png");
                                ++loadProgress;
                            }
                            catch (Throwable e)
                            {
                                System.out.println("get level Image Err.." + levelResourceIndex);
                            }

                            frameState = 2;
                            repaint();

                            while (frameState == 2)
                            {
                            }

                            ++levelResourceIndex;
                        }

                        continue;
                    }
                    else if (gameState == 6)
                    {
                        // paint sets state 6 when health drops below zero and when the third
                        // level's boss dies, and health decides between 7 and 8. There is no
                        // continue here, so the same pass also runs a game step.
                        if (playerState[6] >= 0)
                        {
                            gameState = 8;
                        }
                        else
                        {
                            gameState = 7;
                        }
                    }
                    else if (gameState == 7 || gameState == 8)
                    {
                        // Keeps requesting frames, without waiting for paint, until up is the only
                        // key held; the level load that follows resets the player.
                        do
                        {
                            frameState = 2;
                            repaint();
                        }
                        while (inputMask != 8);

                        levelIndex = 1;
                        gameState = 3;
                        continue;
                    }

                    // The order is fixed: the player goes before enemies so this step's spawns
                    // appear, actors go before shots, and all of them run before the frame
                    // request. paint then applies pickups and deaths.
                    readInput();
                    updatePlayer();
                    updateEnemies();
                    updateBoss();
                    updatePlayerShots();
                    updateEnemyShots();
                    updateBossShots();
                    frameState = 2;
                    repaint();
                }

                try
                {
                    // About 30 ms between passes gives at most about 33 steps per second, and
                    // fewer when paint is slow.
                    Thread.sleep(30L);
                }
                catch (Throwable e)
                {
                }
            }
        }
    }

    /**
     * Draws only when a frame was requested (frameState 2), then sets it back to 1, which releases
     * the worker. Everything is drawn in the 120-pixel column, at world x minus cameraX. Besides
     * drawing, it settles hit and dying poses, frees dead enemies, drops and applies pickups, and
     * changes gameState on death or boss defeat.
     */
    public void paint(Graphics graphics)
    {
        if (frameState == 2)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // Clipping and translation make all later coordinates relative to the play column.
            graphics.setClip(originX, originY, 120, screenHeight);
            graphics.translate(originX, originY);
            int imageIndex;

            if (gameState == 1)
            {
                Font font = Font.getDefaultFont();
                graphics.drawImage(images[63], 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16711680);
                // The prompt is centered horizontally in the 120-pixel column at y 123.
                graphics.drawString("方向键'上'，开始", 120 - font.stringWidth("方向键'上'，开始") >> 1, 123, Graphics.TOP | Graphics.LEFT);
                return;
            }
            else if (gameState == 2)
            {
                graphics.drawImage(images[64], 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(65535);
                // The outline is 63 pixels wide, one pixel per common image.
                graphics.drawRect(28, 123, 63, 5);
                graphics.setColor(65280);
                graphics.fillRect(28, 123, loadProgress, 5);
            }
            else if (gameState == 3)
            {
                graphics.drawImage(images[65], 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(65535);
                // The outline is 84 pixels wide: 13 level images, one reset step and 70 map steps.
                graphics.drawRect(18, 123, 84, 5);
                graphics.setColor(65280);
                graphics.fillRect(18, 123, loadProgress, 5);
            }
            else if (gameState == 7)
            {
                graphics.drawImage(images[61], 120 - images[61].getWidth() >> 1, 120 - images[61].getWidth() >> 1, Graphics.TOP | Graphics.LEFT);
                Font font = Font.getDefaultFont();
                graphics.setColor(65280);
                graphics.drawString("方向键'上'，重来", 120 - font.stringWidth("方向键'上'，重来") >> 1, 123, Graphics.TOP | Graphics.LEFT);
            }
            else if (gameState == 8)
            {
                graphics.drawImage(images[62], 120 - images[61].getWidth() >> 1, 120 - images[61].getWidth() >> 1, Graphics.TOP | Graphics.LEFT);
                Font font = Font.getDefaultFont();
                graphics.setColor(65280);
                graphics.drawString("方向键'上'，重来", 120 - font.stringWidth("方向键'上'，重来") >> 1, 123, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                // Background image 75 is tiled in two copies offset by cameraX mod 120, so a
                // 120-wide picture repeats seamlessly: camera 130 draws the copies at -10 and 110.
                // Image 76 scrolls with the map itself, from y 68.
                graphics.drawImage(images[75], -(cameraX % 120), 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(images[75], 120 - cameraX % 120, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(images[76], -cameraX, 68, Graphics.TOP | Graphics.LEFT);
                imageIndex = 0;

                // Player sprite: health below zero shows 11 and ends the game (state 6). In the
                // air it shows 8, 9 or 10 by facing, and when hit 5, 6 or 7. Otherwise the walking
                // frames 0/1 (left) and 2/3 (right) alternate every 3 pixels of x (x 7 gives +0, x
                // 9 gives +1), and 4 shows when aiming up.
                if (playerState[6] < 0)
                {
                    imageIndex = 11;
                    gameState = 6;
                }
                else if (playerState[10] == 0)
                {
                    if (playerState[4] == 1)
                    {
                        imageIndex = 8;
                    }
                    else if (playerState[4] == 4)
                    {
                        imageIndex = 9;
                    }
                    else if (playerState[4] == 8)
                    {
                        imageIndex = 10;
                    }
                }
                else if (playerState[3] == 2)
                {
                    if (playerState[4] == 1)
                    {
                        imageIndex = 5;
                    }
                    else if (playerState[4] == 4)
                    {
                        imageIndex = 6;
                    }
                    else if (playerState[4] == 8)
                    {
                        imageIndex = 7;
                    }
                }
                else if (playerState[3] == 1)
                {
                    if (playerState[4] == 1)
                    {
                        imageIndex = 0 + playerState[1] / 3 % 2;
                    }
                    else if (playerState[4] == 4)
                    {
                        imageIndex = 2 + playerState[1] / 3 % 2;
                    }
                    else if (playerState[4] == 8)
                    {
                        imageIndex = 4;
                    }
                }

                graphics.drawImage(images[imageIndex], playerState[1] - cameraX, playerState[2], Graphics.TOP | Graphics.LEFT);
                int enemyIndex = 0;

                // Enemies are drawn first; once enemyIndex reaches 10, the loop draws the boss,
                // shots, pickups and HUD in that order and breaks out.
                while (true)
                {
                    if (enemyIndex >= 10)
                    {
                        if (gameState == 5)
                        {
                            graphics.setColor(16776960);
                            // Boss health bar, 50 pixels wide at y 130, matching the boss's
                            // starting health.
                            graphics.drawRect(50, 130, 50, 5);
                            graphics.setColor(16711680);
                            graphics.fillRect(50, 130, boss[6], 5);
                            // Boss sprites start at image 66: walking 66/67 (left) and 68/69
                            // (right) alternating every 2 pixels, hit 70/71, dying 72, attacking
                            // 73/74.
                            imageIndex = 66;

                            if (boss[3] == 1)
                            {
                                if (boss[4] == 1)
                                {
                                    imageIndex += 0 + boss[1] / 2 % 2;
                                }
                                else
                                {
                                    imageIndex += 2 + boss[1] / 2 % 2;
                                }
                            }
                            else if (boss[3] == 2)
                            {
                                if (boss[4] == 1)
                                {
                                    imageIndex += 4;
                                }
                                else
                                {
                                    imageIndex += 5;
                                }

                                // The hit pose lasts one frame: health below zero moves the boss
                                // to dying, otherwise back to walking.
                                if (boss[6] < 0)
                                {
                                    boss[3] = 3;
                                }
                                else
                                {
                                    boss[3] = 1;
                                }
                            }
                            else if (boss[3] == 3)
                            {
                                // The dying frame is drawn once and the next level's load starts;
                                // after level 3 the game goes to state 6 instead. resetLevel
                                // clears boss[0].
                                imageIndex += 6;
                                gameState = 3;
                                ++levelIndex;

                                if (levelIndex > 3)
                                {
                                    gameState = 6;
                                }
                            }
                            else if (boss[3] == 4)
                            {
                                if (boss[4] == 1)
                                {
                                    imageIndex += 7;
                                }
                                else
                                {
                                    imageIndex += 8;
                                }
                            }

                            graphics.drawImage(images[imageIndex], boss[1] - cameraX, boss[2], Graphics.TOP | Graphics.LEFT);
                        }

                        for (int playerShotIndex = 0; playerShotIndex < 12; ++playerShotIndex)
                        {
                            if (playerShots[playerShotIndex][0] != 0)
                            {
                                // Every player shot uses image 49, whatever its type.
                                graphics.drawImage(images[49], playerShots[playerShotIndex][1] - cameraX, playerShots[playerShotIndex][2], Graphics.TOP | Graphics.LEFT);
                            }
                        }

                        for (int enemyShotIndex = 0; enemyShotIndex < 9; ++enemyShotIndex)
                        {
                            if (enemyShots[enemyShotIndex][0] != 0)
                            {
                                // Types 1 to 3 share image 50; type 4 uses 53 or 54 by direction,
                                // type 5 uses 51 and type 6 uses 52.
                                if (enemyShots[enemyShotIndex][0] != 1 && enemyShots[enemyShotIndex][0] != 2 && enemyShots[enemyShotIndex][0] != 3)
                                {
                                    if (enemyShots[enemyShotIndex][0] == 4)
                                    {
                                        if (enemyShots[enemyShotIndex][3] == 1)
                                        {
                                            imageIndex = 53;
                                        }
                                        else
                                        {
                                            imageIndex = 54;
                                        }
                                    }
                                    else if (enemyShots[enemyShotIndex][0] == 5)
                                    {
                                        imageIndex = 51;
                                    }
                                    else if (enemyShots[enemyShotIndex][0] == 6)
                                    {
                                        imageIndex = 52;
                                    }
                                }
                                else
                                {
                                    imageIndex = 50;
                                }

                                graphics.drawImage(images[imageIndex], enemyShots[enemyShotIndex][1] - cameraX, enemyShots[enemyShotIndex][2], Graphics.TOP | Graphics.LEFT);

                                // Types 4 and 6 last for a single drawn frame, so their hit box
                                // exists for one step.
                                if (enemyShots[enemyShotIndex][0] == 6 || enemyShots[enemyShotIndex][0] == 4)
                                {
                                    enemyShots[enemyShotIndex][0] = 0;
                                }
                            }
                        }

                        for (int bossShotIndex = 0; bossShotIndex < 2; ++bossShotIndex)
                        {
                            if (bossShots[bossShotIndex][0] != 0)
                            {
                                if (bossShots[bossShotIndex][0] == 7)
                                {
                                    // Type 7 alternates between images 55 and 56 by x parity; with
                                    // speed 3 the parity flips every step.
                                    imageIndex = 55 + bossShots[bossShotIndex][1] % 2;
                                }
                                else if (bossShots[bossShotIndex][0] == 8)
                                {
                                    if (bossShots[bossShotIndex][3] == 1)
                                    {
                                        imageIndex = 57;
                                    }
                                    else
                                    {
                                        imageIndex = 58;
                                    }
                                }
                                else if (bossShots[bossShotIndex][0] == 9)
                                {
                                    if (bossShots[bossShotIndex][3] == 1)
                                    {
                                        imageIndex = 59;
                                    }
                                    else
                                    {
                                        imageIndex = 60;
                                    }
                                }

                                graphics.drawImage(images[imageIndex], bossShots[bossShotIndex][1] - cameraX, bossShots[bossShotIndex][2], Graphics.TOP | Graphics.LEFT);
                            }
                        }

                        for (int pickupIndex = 0; pickupIndex < 3; ++pickupIndex)
                        {
                            if (pickups[pickupIndex][0] != 0)
                            {
                                if (pickups[pickupIndex][0] == 1)
                                {
                                    imageIndex = 46;
                                }
                                else if (pickups[pickupIndex][0] == 2)
                                {
                                    imageIndex = 47;
                                }
                                else if (pickups[pickupIndex][0] == 3)
                                {
                                    imageIndex = 48;
                                }

                                graphics.drawImage(images[imageIndex], pickups[pickupIndex][1] - cameraX, pickups[pickupIndex][2], Graphics.TOP | Graphics.LEFT);

                                // Pickups are collected here with a 5x5 box. Kind 1 adds 10 health
                                // capped at 50, so 45 becomes 50 and 38 becomes 48. Kinds 2 and 3
                                // set the player's shot type to 2 or 3.
                                if (overlaps(playerState[1], playerState[2], 12, 24, pickups[pickupIndex][1], pickups[pickupIndex][2], 5, 5))
                                {
                                    if (pickups[pickupIndex][0] == 1)
                                    {
                                        if (playerState[6] > 40)
                                        {
                                            playerState[6] = 50;
                                        }
                                        else
                                        {
                                            playerState[6] += 10;
                                        }
                                    }
                                    else if (pickups[pickupIndex][0] == 2)
                                    {
                                        playerState[7] = 2;
                                    }
                                    else if (pickups[pickupIndex][0] == 3)
                                    {
                                        playerState[7] = 3;
                                    }

                                    pickups[pickupIndex][0] = 0;
                                }
                            }
                        }

                        graphics.setColor(16776960);
                        // Player health bar, 50 pixels wide at y 122, one pixel per health point.
                        graphics.drawRect(50, 122, 50, 5);
                        graphics.setColor(16711680);
                        graphics.fillRect(50, 122, playerState[6], 5);
                        // Foreground image 77 at y 108 is tiled like the background and drawn
                        // last, over the actors.
                        graphics.drawImage(images[77], -(cameraX % 120), 108, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(images[77], 120 - cameraX % 120, 108, Graphics.TOP | Graphics.LEFT);
                        break;
                    }

                    if (enemies[enemyIndex][0] != 0)
                    {
                        // Type 55 uses a fixed set of images: 21 walking, 24 attacking, 22 hit and
                        // 23 dying. It has no walking animation and drops nothing.
                        if (enemies[enemyIndex][0] == 55)
                        {
                            if (enemies[enemyIndex][3] == 1)
                            {
                                imageIndex = 21;
                            }
                            else if (enemies[enemyIndex][3] == 4)
                            {
                                imageIndex = 24;
                            }
                            else if (enemies[enemyIndex][3] == 2)
                            {
                                imageIndex = 22;

                                // As for the boss, the hit pose lasts one frame and then becomes
                                // dying or walking, depending on health.
                                if (enemies[enemyIndex][6] < 0)
                                {
                                    enemies[enemyIndex][3] = 3;
                                }
                                else
                                {
                                    enemies[enemyIndex][3] = 1;
                                }
                            }
                            else if (enemies[enemyIndex][3] == 3)
                            {
                                imageIndex = 23;
                                // The dying frame is drawn once, and the slot is freed in the same
                                // paint.
                                enemies[enemyIndex][0] = 0;
                            }
                        }
                        else
                        {
                            // The other types have 7 images from a base (51: 25, 52: 32, 53: 39,
                            // 54: 12): +0/+1 walking left and +2/+3 walking right, alternating
                            // every 2 pixels, +4/+5 hit and +6 dying. The attack pose 4, which
                            // among these types only 54 takes, uses 19 or 20.
                            if (enemies[enemyIndex][0] == 51)
                            {
                                imageIndex = 25;
                            }
                            else if (enemies[enemyIndex][0] == 52)
                            {
                                imageIndex = 32;
                            }
                            else if (enemies[enemyIndex][0] == 53)
                            {
                                imageIndex = 39;
                            }
                            else if (enemies[enemyIndex][0] == 54)
                            {
                                imageIndex = 12;
                            }

                            if (enemies[enemyIndex][3] == 1)
                            {
                                if (enemies[enemyIndex][4] == 1)
                                {
                                    imageIndex += 0 + enemies[enemyIndex][1] / 2 % 2;
                                }
                                else
                                {
                                    imageIndex += 2 + enemies[enemyIndex][1] / 2 % 2;
                                }
                            }
                            else if (enemies[enemyIndex][3] == 2)
                            {
                                if (enemies[enemyIndex][4] == 1)
                                {
                                    imageIndex += 4;
                                }
                                else
                                {
                                    imageIndex += 5;
                                }

                                if (enemies[enemyIndex][6] < 0)
                                {
                                    enemies[enemyIndex][3] = 3;

                                    // A dying type 52 drops a kind 2 pickup and a type 53 a kind 3
                                    // pickup, at the enemy's position in the first free pickup
                                    // slot; if none is free, nothing drops.
                                    if (enemies[enemyIndex][0] == 52)
                                    {
                                        for (int pickupIndex = 0; pickupIndex < 3; ++pickupIndex)
                                        {
                                            if (pickups[pickupIndex][0] == 0)
                                            {
                                                pickups[pickupIndex][0] = 2;
                                                pickups[pickupIndex][1] = enemies[enemyIndex][1];
                                                pickups[pickupIndex][2] = enemies[enemyIndex][2];
                                                break;
                                            }
                                        }
                                    }
                                    else if (enemies[enemyIndex][0] == 53)
                                    {
                                        for (int pickupIndex = 0; pickupIndex < 3; ++pickupIndex)
                                        {
                                            if (pickups[pickupIndex][0] == 0)
                                            {
                                                pickups[pickupIndex][0] = 3;
                                                pickups[pickupIndex][1] = enemies[enemyIndex][1];
                                                pickups[pickupIndex][2] = enemies[enemyIndex][2];
                                                break;
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    enemies[enemyIndex][3] = 1;
                                }
                            }
                            else if (enemies[enemyIndex][3] == 3)
                            {
                                imageIndex += 6;
                                enemies[enemyIndex][0] = 0;
                            }
                            else if (enemies[enemyIndex][3] == 4)
                            {
                                if (enemies[enemyIndex][4] == 1)
                                {
                                    imageIndex = 19;
                                }
                                else
                                {
                                    imageIndex = 20;
                                }
                            }
                        }

                        graphics.drawImage(images[imageIndex], enemies[enemyIndex][1] - cameraX, enemies[enemyIndex][2], Graphics.TOP | Graphics.LEFT);
                    }

                    ++enemyIndex;
                }
            }

            // The title branch returns before reaching this, so after the title frame frameState
            // stays 2 until the worker sets it again.
            frameState = 1;
        }
    }

    /**
     * Maps keys to inputMask bits: up or 2 to 8, right or 6 to 4, left or 4 to 1, 5 to fire (16),
     * 9 to jump (32).
     */
    protected void keyPressed(int keyCode)
    {
        // The checks are exclusive, so each key sets at most one bit; the game thread sees it at
        // its next readInput.
        if (keyCode != getKeyCode(UP) && keyCode != KEY_NUM2)
        {
            if (keyCode != getKeyCode(RIGHT) && keyCode != KEY_NUM6)
            {
                if (keyCode != getKeyCode(LEFT) && keyCode != KEY_NUM4)
                {
                    if (keyCode == KEY_NUM5)
                    {
                        inputMask = (byte)(inputMask | 16);
                    }
                    else if (keyCode == KEY_NUM9)
                    {
                        inputMask = (byte)(inputMask | 32);
                    }
                }
                else
                {
                    inputMask = (byte)(inputMask | 1);
                }
            }
            else
            {
                inputMask = (byte)(inputMask | 4);
            }
        }
        else
        {
            inputMask = (byte)(inputMask | 8);
        }
    }

    protected void keyReleased(int keyCode)
    {
        // Clears the bit that keyPressed set: -9, -5, -2, -17 and -33 are the complements of 8, 4,
        // 1, 16 and 32.
        if (keyCode != getKeyCode(UP) && keyCode != KEY_NUM2)
        {
            if (keyCode != getKeyCode(RIGHT) && keyCode != KEY_NUM6)
            {
                if (keyCode != getKeyCode(LEFT) && keyCode != KEY_NUM4)
                {
                    if (keyCode == KEY_NUM5)
                    {
                        inputMask = (byte)(inputMask & -17);
                    }
                    else if (keyCode == KEY_NUM9)
                    {
                        inputMask = (byte)(inputMask & -33);
                    }
                }
                else
                {
                    inputMask = (byte)(inputMask & -2);
                }
            }
            else
            {
                inputMask = (byte)(inputMask & -5);
            }
        }
        else
        {
            inputMask = (byte)(inputMask & -9);
        }
    }
}
