package com.daltevio.micro.game.combat;

/**
 * the level table, the maps and the image paths. Every table is indexed by level the same way, so
 * levels, levelInfo and mapSettings are one table, and layouts and collisionMaps one set of grids.
 */
public class MapData {

    /**
     * one row per level: tile set (palette, tile and pattern image), piece type (walker and sprite
     * set), flags (1 hides idle pieces, 2 wraps shots at the edges, 4 bounces them, 16 steers them,
     * 128 changes the reload timing), layout (3 to 6 draw the field full width, 3 adds clouds).
     */
    public static int[][] levels = {
        {0, 0, 0, 0},
        {0, 0, 5, 0},
        {1, 1, 16, 3},
        {1, 2, 2, 4},
        {1, 3, 0, 3},
        {1, 4, 128, 4},
        {1, 5, 2, 4},
        {1, 6, 16, 4}
    };
    public static int[][] levelInfo = levels;
    public static int[][] mapSettings = levels;

    /**
     * grids are [x][y], 22 columns by 40 rows, non-zero is a wall. Layout 0, the maze, keeps the
     * start tiles (10,36) and (10,4) and the map middle free; layouts 3 and 4, the sky, have no
     * walls. Layouts 1 and 2 are used by no level.
     */
    public static byte[][][] layouts = {
      {
        {1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1},
        {1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1},
        {1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1},
        {1,0,0,0,0,0,0,0,1,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,0,0,0,0,0,0,0,1},
        {1,0,0,0,0,0,0,0,1,1,0,0,0,0,0,0,0,0,0,1,1,0,0,0,0,0,0,0,0,0,1,1,0,0,0,0,0,0,0,1},
        {1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1},
        {1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1},
        {1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1},
        {1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1},
        {1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1},
        {1,0,0,0,0,0,0,0,0,0,0,1,1,1,0,0,0,0,0,0,0,0,0,0,0,0,1,1,1,0,0,0,0,0,0,0,0,0,0,1},
        {1,0,0,0,0,0,0,0,0,0,0,1,1,1,0,0,0,0,0,0,0,0,0,0,0,0,1,1,1,0,0,0,0,0,0,0,0,0,0,1},
        {1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1},
        {1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1},
        {1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1},
        {1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1},
        {1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1},
        {1,0,0,0,0,0,0,0,1,1,0,0,0,0,0,0,0,0,0,1,1,0,0,0,0,0,0,0,0,0,1,1,0,0,0,0,0,0,0,1},
        {1,0,0,0,0,0,0,0,1,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,0,0,0,0,0,0,0,1},
        {1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1},
        {1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1},
        {1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1},
      },
      null, null, new byte[22][40], new byte[22][40]
    };
    public static byte[][][] collisionMaps = layouts;

    // shot colour per tile set.
    public static int[] palette = {0xFFFF00, 0xFFFFFF};
    public static String[] tileImagePaths = {"/assets/wall.png", "/assets/sky_tile.png"};
    public static String[] patternImagePaths = {"/assets/ground.png", "/assets/sky.png"};
    // per piece type; the sheet number 1 to 4 and ".png" are added.
    public static String[] spritePrefixes = {"/assets/tank", "/assets/biplane", "/assets/biplane",
        "/assets/biplane", "/assets/jet", "/assets/jet", "/assets/jet"};

    /**
     * unit vectors of a 256-step circle, times 1000: 0 points right, 64 down, 128 left, 192 up.
     */
    public static int[] dirX = new int[256];
    public static int[] dirY = new int[256];

    static {
        for(int i=0;i<256;i++) {
            dirX[i] = (int)(Math.cos(i * Math.PI / 128) * 1000);
            dirY[i] = (int)(Math.sin(i * Math.PI / 128) * 1000);
        }
    }
}
