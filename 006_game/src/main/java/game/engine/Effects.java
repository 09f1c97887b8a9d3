/*
 * Keeps a pool of MAX_EFFECTS records, each an int[8] row: x and y in 16.16 at [0] and [1],
 * direction at [2], age in ms at [3] (-1 when free), two path values at [4] and [5], lifetime at
 * [6] and kind at [7]. spawn fills free rows, tick ages them and moves kind 2 records sideways,
 * testing them against the player's bullets and sprite, and draw paints each live row through one
 * shared sprite whose position is overwritten per record. init must run before the others.
 */
package game.engine;

import game.fixed.FixedMath;
import game.io.GameCore;
import game.io.SpriteAnimation;
import game.io.TileMap;

import javax.microedition.lcdui.Graphics;

/**
 * Manages the short-lived effects (debris, sparkles, enemy shots): spawning, per-frame update and painting.
 */
public class Effects {

    public static final int MAX_EFFECTS = 12;

    public static final int SPAWN_DELAY  = 1250;
    public static final int SPAWN_GAP    = 350;
    public static final int BLINK_PERIOD = 50;
    public static final int WAVE_LIMIT   = 1750;
    public static final int SCREEN_LIMIT = 5242880;  // horizontal speed, 16.16

    public static final int STATE_WALK = 0;
    public static final int STATE_RUN  = 1;
    public static final int STATE_JUMP = 2;
    public static final int STATE_FALL = 3;
    public static final int STATE_HIT  = 4;
    public static final int STATE_DIE  = 5;
    public static final int STATE_HOLD = 6;
    public static final int STATE_STOP = 7;
    public static final int STATE_WAIT = 8;

    public static final int KIND_BASIC = 0;
    public static final int KIND_FAST  = 1;
    public static final int KIND_HEAVY = 2;

    public static final int DIR_NONE    = 0;
    public static final int DIR_FORWARD = 1;
    public static final int DIR_BACK    = 2;

    static String[] labels = {"debris", "sparkle", "enemyShot"};
    static int[][] slots;
    static SpriteAnimation sprite;

    static boolean blink;
    /**
     * Counts down in tick; each time it runs out blink flips, and draw hides old kind 2 records on
     * one of the two phases.
     */
    static int blinkTimer;

    public static void init() {
        sprite = new SpriteAnimation(labels);
        slots = new int[MAX_EFFECTS][8];
        for (int i = 0; i < MAX_EFFECTS; i++) {
            slots[i][3] = -1;  // -1 marks the record dormant
        }
    }

    public static void release() {
        sprite = null;
        slots = null;
    }

    public static void tick(int dt) {
        blinkTimer -= dt;
        if (blinkTimer <= 0) {
            blinkTimer = BLINK_PERIOD;
            blink = !blink;
        }

        Player player = GameState.activeGame.player;
        sprite.update(dt);

        for (int i = 0; i < MAX_EFFECTS; i++) {
            if (slots[i][3] == -1) continue;

            // The new age is checked against the lifetime before it is stored, so a record with
            // life 500 and age 480 is freed on a 20 ms frame instead of being drawn at 500.
            int tAge = slots[i][3] + dt;

            if (tAge >= slots[i][6]) {
                slots[i][3] = -1;
                continue;
            }

            if (slots[i][7] == KIND_HEAVY) {
                // Kind 2 moves by SCREEN_LIMIT scaled by the frame time, toward negative x when
                // direction is 0 and positive x otherwise.
                int travel = GameCore.fixedMul(SCREEN_LIMIT, dt);
                if (slots[i][2] == 0) travel = -travel;

                slots[i][0] += travel;

                sprite.posX = slots[i][0] >> 16;
                sprite.posY = slots[i][1] >> 16;

                // Passing eject true makes checkBulletHit switch the hitting bullet to its drift
                // path.
                if (player.checkBulletHit(sprite, false, true)) {
                    slots[i][3] = -1;
                    continue;
                }
                // Touching the player counts only while no death is running; the shot is used up
                // either way but kills only once the shield timer has run out.
                if (player.deathTimer <= 0 && sprite.collidesWith(player.playerSprite)) {
                    if (player.shieldTimer <= 0) player.startDeath();
                    slots[i][3] = -1;
                    continue;
                }
            }

            slots[i][3] = tAge;
        }
    }

    public static void draw(Graphics g) {
        TileMap map = GameState.activeGame.map;

        for (int i = 0; i < MAX_EFFECTS; i++) {
            int tAge = slots[i][3];
            if (tAge == -1) continue;

            int cx = slots[i][0];
            int cy = slots[i][1];

            // Kinds 0 and 1 (the STATE_WALK and STATE_RUN values) sway around their stored point
            // by cosMul and sinMul of the two path values and the age, with x mirrored for
            // direction 0; the pixel offsets are shifted into 16.16 before adding.
            switch (slots[i][7]) {
                case STATE_WALK:
                case STATE_RUN: {
                    int amp = slots[i][4];
                    int freq = slots[i][5];
                    int dx = GameCore.cosMul(amp, freq, tAge);
                    if (slots[i][2] == 0) dx = -dx;
                    cx += dx << 16;
                    cy += GameCore.sinMul(amp, freq, tAge) << 16;
                    break;
                }
                case STATE_JUMP:
                    // blinks once older than 900
                    if (tAge >= 900 && blink) {
                        continue;
                    }
                    break;
            }

            sprite.posX = cx >> 16;
            sprite.posY = cy >> 16;
            sprite.play(slots[i][7], false);
            sprite.paint(g, -map.cameraX, -map.cameraY);
        }
    }

    public static void spawn(int count, int px, int py, int face, int path, int life) {
        int scale = 0;
        int amp = 0;
        int side = 0;
        // Each of the count effects takes the first free row; when none is left that effect is not
        // created.
        for (int n = 0; n < count; n++) {
            for (int i = 0; i < MAX_EFFECTS; i++) {
                if (slots[i][3] >= 0) continue;

                // Only kinds 0 and 1 draw fresh random path values; a kind 2 record keeps whatever
                // scale and amp hold, 0 on the first pass.
                if (path == KIND_BASIC || path == KIND_FAST) {
                    int raw = GameCore.randomInt(100) + 80;
                    // raw is 80 to 179; dividing raw << 16 by 1000 << 16 (65536000) gives raw/1000
                    // in 16.16, so 120 becomes 0.12.
                    scale = FixedMath.divide(raw << 16, 65536000);
                    amp = GameCore.randomInt(40) + 35;
                }

                // With face DIR_BACK the records alternate: side goes 0 to 1 on the first, wraps
                // from 2 to 0 on the second, so directions run 1, 0, 1, 0.
                int d = face;
                if (face == DIR_BACK) {
                    side++;
                    if (side == DIR_BACK) side = 0;
                    d = side;
                }

                slots[i][0] = px;
                slots[i][1] = py;
                slots[i][2] = d;
                slots[i][3] = 0;
                slots[i][4] = scale;
                slots[i][5] = amp;
                slots[i][6] = life;
                slots[i][7] = path;
                break;
            }
        }
    }
}
