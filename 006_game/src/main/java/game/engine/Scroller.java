/*
 * Keeps a 16.16 fixed-point scroll position and tests it against solid tiles, meaning tiles where
 * TileMap.tileAt returns TileMap.currentTileBase. advance moves scrollY down by a speed from
 * stepTableB and wraps it past 256 px. On landing, advance sets onGround and snaps scrollY onto
 * the tile row. moveLeft and moveRight shift scrollX by a given amount unless a solid column
 * blocks the move, in which case clampScroll snaps it. mapRef must be set, as GameWorld.start
 * does, before any of these run.
 */
package game.engine;

import game.fixed.FixedMath;
import game.io.GameCore;
import game.io.TileMap;

/**
 * Scroll position over the current TileMap, with tile checks for movement.
 */
public class Scroller {

    public static int scrollX;
    public static int scrollY;
    public static TileMap mapRef;

    public static boolean onGround;

    // Speed tables in 16.16 fixed point
    public static final int[] stepTableA = {0x460000, 0x780000};
    public static final int[] stepTableB = {0xA00000, 0xC80000};

    /**
     * Tiles are 16 px, so a position becomes a row or column by shifting off the 16 fraction bits
     * and dividing by 16.
     */
    public static final int TILE_SHIFT = 16;
    public static final int DIR_LEFT   = 1;
    public static final int DIR_RIGHT  = 2;
    public static final int DIR_UP     = 1;
    public static final int STEP_X     = 1 << TILE_SHIFT;
    public static final int SCROLL_LIMIT_X = 15 << TILE_SHIFT;  // right probe offset, 16.16
    public static final int SCROLL_LIMIT_Y = 20 << TILE_SHIFT;  // bottom probe offset, 16.16
    public static final int SCROLL_CLAMP_X = 15 << TILE_SHIFT;
    public static final int STEP_Y = 1 << 17;
    public static final int SCROLL_CLAMP_Y = 14 << TILE_SHIFT;

    public static void advance(int speedIndex, int dt, boolean jumping) {
        // speedIndex must be 0 or 1 to index the two-entry table.
        int speed = GameCore.fixedMul(stepTableB[speedIndex], dt);
        if (speed > 655360) speed = 655360;  // at most 10.0 (16.16)

        scrollY += speed;

        if ((scrollY >> TILE_SHIFT) >= 256) {
            scrollY = -(1 << 20);
        }

        // Probes the box edges: columns at x + 1 and x + 15, the bottom row at y + 20, and head
        // rows near y and y + 14; for scrollX 32.0 and scrollY 64.0, both columns are 2 and
        // row_bot is 84 / 16 = 5.
        int row_top = (scrollY + 8 >> TILE_SHIFT) / 16;  // tile row at the top edge
        int col_l   = (scrollX + STEP_X >> TILE_SHIFT) / 16;
        int col_r   = (scrollX + SCROLL_LIMIT_X >> TILE_SHIFT) / 16;
        int row_bot = (scrollY + SCROLL_LIMIT_Y >> TILE_SHIFT) / 16;
        int tl = mapRef.tileAt(col_l, row_bot);
        int tr = mapRef.tileAt(col_r, row_bot);

        int row_top2 = (scrollY + SCROLL_CLAMP_Y >> TILE_SHIFT) / 16;
        int tl2 = mapRef.tileAt(col_l, row_top);
        int tr2 = mapRef.tileAt(col_r, row_top);

        // Landing needs a solid tile under either bottom corner, both head-row tiles clear, and
        // row_top2 past row 0.
        boolean landed = row_top2 > 0
                && tl2 != TileMap.currentTileBase && tr2 != TileMap.currentTileBase
                && (tl == TileMap.currentTileBase || tr == TileMap.currentTileBase);
        onGround = landed;

        if (landed) {
            if (!jumping) {
                // Snaps so that the bottom probe stays in row_bot: row_bot 5 gives (80 - 16) <<
                // 16, which is 64.0, and 64 + 20 = 84 is row 5 again.
                scrollY = (row_bot << 4) - 16 << 16;
            }
        }
    }

    public static boolean moveLeft(int dt) {
        // Dividing by 1048576, which is 16.0 in 16.16, and shifting off the fraction gives the
        // column index.
        int col = FixedMath.divide(scrollX, 1048576) >> 16;  // tile column under the left edge

        int row_a = (scrollY + 131072 >> TILE_SHIFT) / 16;
        int row_b = (scrollY + SCROLL_CLAMP_Y >> TILE_SHIFT) / 16;
        boolean occupied = mapRef.tileAt(col, row_a) == TileMap.currentTileBase
                        || mapRef.tileAt(col, row_b) == TileMap.currentTileBase;

        if (occupied) {
            if (row_b < 0) {
                scrollX -= dt;
                return true;
            }
            // While already overlapping a solid column, the move is blocked only if the tile one
            // column left and one row down is solid.
            if (mapRef.tileAt(col - 1, row_b + 1) == TileMap.currentTileBase) {
                clampScroll();
                return false;
            }
            scrollX -= dt;
            return true;
        } else {
            int col2 = FixedMath.divide(scrollX - dt, 1048576) >> TILE_SHIFT;
            // Reaching column 0 pins the position at 16.0, the left edge of column 1.
            if (col2 == 0) {
                scrollX = 16 << TILE_SHIFT;
                return false;
            }
            boolean occ2 = mapRef.tileAt(col2, row_a) == TileMap.currentTileBase
                        || mapRef.tileAt(col2, row_b) == TileMap.currentTileBase;
            if (!occ2) {
                scrollX -= dt;
                return true;
            }
            clampScroll();
            return false;
        }
    }

    public static boolean moveRight(int dt) {
        int col = FixedMath.divide(scrollX + SCROLL_LIMIT_X, 1048576) >> TILE_SHIFT;

        int row_a = (scrollY + 131072 >> TILE_SHIFT) / 16;
        int row_b = (scrollY + SCROLL_CLAMP_Y >> TILE_SHIFT) / 16;
        boolean occupied = mapRef.tileAt(col, row_a) == TileMap.currentTileBase
                        || mapRef.tileAt(col, row_b) == TileMap.currentTileBase;

        if (occupied) {
            if (row_b < 0) {
                scrollX += dt;
                return true;
            }
            if (mapRef.tileAt(col + 1, row_b + 1) == TileMap.currentTileBase) {
                clampScroll();
                return false;
            }
            scrollX += dt;
            return true;
        } else {
            int col2 = FixedMath.divide(scrollX + SCROLL_LIMIT_X + dt, 1048576) >> TILE_SHIFT;
            // Reaching column 15 pins the position at 224.0, which puts the right probe at 239 px,
            // inside column 14.
            if (col2 == 15) {
                scrollX = 224 << TILE_SHIFT;
                return false;
            }
            boolean occ2 = mapRef.tileAt(col2, row_a) == TileMap.currentTileBase
                        || mapRef.tileAt(col2, row_b) == TileMap.currentTileBase;
            if (!occ2) {
                scrollX += dt;
                return true;
            }
            clampScroll();
            return false;
        }
    }

    public static void clampScroll() {  // snap horizontal scroll to a whole tile column
        // The column comes back in 16.16, so roundFixed picks a whole column and multiplying by
        // 16.0 turns it back into a pixel offset.
        int col = FixedMath.divide(scrollX, 1048576);
        scrollX = FixedMath.multiply(FixedMath.roundFixed(col), 1048576);
    }
}
