/*
 * Holds fixed pools of six pickups and eight enemies, created once and reused through their active
 * flags, and runs their per-frame logic against the current player. update ticks each active
 * pickup and applies it on contact. It also ticks each enemy, routes bullet hits, and resolves
 * player contact as either a scoring bounce or the player's death. Once no untriggered enemy
 * remains it starts the level-complete sequence. The spawn methods fill the first free slot.
 */
package game.engine;

import game.io.GameCore;

import javax.microedition.lcdui.Graphics;

public class ShipPool {
    public static final int PICKUP_SLOTS = 6;
    public static final int ENEMY_SLOTS = 8;
    public static final int TILE_SIZE = 16;
    public static final int GRID_SIZE = 16;
    public static final int SPAWN_SLOTS = 8;
    public static final int SPAWN_RATE = 8;

    public PowerUp[] pickups = new PowerUp[PICKUP_SLOTS];
    public Enemy[] enemies = new Enemy[ENEMY_SLOTS];

    public ShipPool() {
        for (int i = 0; i < PICKUP_SLOTS; i++)
            pickups[i] = new PowerUp();
        for (int i = 0; i < ENEMY_SLOTS; i++)
            enemies[i] = new Enemy();
    }

    /**
     * Returns every slot to inactive for a new level, after PowerUp's shared state is set up
     * through PowerUp.init.
     */
    public void reset() {
        PowerUp.init();
        for (int i = 0; i < PICKUP_SLOTS; i++)
            pickups[i].active = false;
        for (int i = 0; i < ENEMY_SLOTS; i++)
            enemies[i].reset();
    }

    public void stopAll() {
        PowerUp.release();
    }

    public void update(int dt) {
        Player m = GameState.activeGame.player;
        PowerUp.iconSprite.update(dt);

        // update pickups
        for (int i = 0; i < PICKUP_SLOTS; i++) {
            PowerUp p = pickups[i];
            if (!p.active)
                continue;
            p.tick(dt);
            // A pickup can be collected only outside level completion, once its pulse and active
            // timers are done and while its expiry timer still runs.
            if (m.levelCompleteTimer > 0 || p.pulse > 0 || p.activeTimer > 0 || p.expireTimer <= 0)
                continue;
            // One shared icon sprite is moved to each pickup's tile in turn, at 16 pixels a tile,
            // for the collision test.
            PowerUp.iconSprite.posX = p.x * TILE_SIZE;
            PowerUp.iconSprite.posY = p.y * TILE_SIZE;
            if (PowerUp.iconSprite.collidesWith(m.playerSprite))
                p.apply(m);
        }

        // check bullet collisions and player collisions
        boolean aliveEnemies = false;
        for (int i = 0; i < ENEMY_SLOTS; i++) {
            Enemy e = enemies[i];
            if (!e.active)
                continue;
            // Triggered enemies stay active but no longer hold back level completion.
            if (!e.triggered)
                aliveEnemies = true;
            e.update(dt);

            // Kind 7 can be hit by bullets only once its cooldown is spent; other kinds once it is
            // 1500 or below.
            if (e.kind == 7 && e.cooldown <= 0 || e.kind != 7 && e.cooldown <= 1500) {
                if (m.checkBulletHit(e.sprite, false, true))
                    e.takeHit();
            }

            if (m.levelCompleteTimer > 0 || m.deathTimer > 0 || e.triggered)
                continue;
            if (!m.playerSprite.collidesWith(e.sprite))
                continue;

            // An enemy with cooldown left can be scored off; touching one with none kills the
            // player unless the shield timer is running.
            if (e.cooldown > 0) {
                // Rows come from the upper 16 bits. The player scores off the enemy from a lower
                // row number, or from the same row while its jump timer is below 2.
                int pRow = m.posY >> 16;
                int eRow = e.enemyY >> 16;
                if (m.fireCooldown <= 0 && (pRow < eRow || (pRow == eRow && m.jumpTimer < 2))) {
                    e.trigger();
                    m.addScore(Enemy.scoreValues[e.kind], false);
                    Effects.spawn(6, e.enemyX, e.enemyY, 2, 0, 1750);
                    m.startJump(2 + m.moveIndex);
                }
            } else if (m.shieldTimer <= 0) {
                m.startDeath();
            }
        }

        // no enemies left
        if (m.levelCompleteTimer <= 0 && !aliveEnemies) {
            // While the 3000 countdown is positive the guard skips this, so it runs once per
            // completion.
            m.levelCompleteTimer = 3000;
            GameState.battery.deactivate();
            GameCore.resetScroll();
        }
    }

    /**
     * Later draws land on top: pickups first, then Effects, then the pooled enemies.
     */
    public void render(Graphics g) {
        for (int i = 0; i < PICKUP_SLOTS; i++)
            pickups[i].render(g);
        Effects.draw(g);
        for (int j = 0; j < ENEMY_SLOTS; j++)
            enemies[j].render(g);
    }

    /**
     * Takes the first inactive slot; when all six are active the pickup is dropped without notice.
     */
    public void spawnPickup(int type, int col, int row) {
        int i = 0;
        do {
            if (pickups[i].active)
                continue;
            pickups[i].start(type, col, row, 0);
            return;
        } while (++i != PICKUP_SLOTS);
    }

    /**
     * Same slot search as spawnPickup; a full pool drops the enemy.
     */
    public void spawnEnemy(int type, boolean mirrored, int col, int row) {
        int i = 0;
        do {
            if (enemies[i].active)
                continue;
            enemies[i].spawn(type, mirrored, col, row);
            return;
        } while (++i != ENEMY_SLOTS);
    }
}
