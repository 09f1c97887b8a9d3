/*
 * Holds one level's map, enemy pool and player, and registers itself as GameState.activeGame when
 * built. start loads the level and wires Scroller and Effects to it. While the world is running,
 * update and render step and draw these pieces. dispose stops the enemies and detaches the shared
 * static references. drawBackground is a static helper that either tiles the screen or clears it.
 */
package game.engine;

import game.io.GameCore;
import game.io.SpriteAnimation;
import game.io.TileMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameWorld {

    public TileMap map;
    public ShipPool enemies;
    public Player player;
    public boolean running;
    public boolean ready;

    public static final int BLINK_PERIOD = 200;
    /**
     * Counts down by frame time and wraps to BLINK_PERIOD; for example, 50 minus a 60 ms frame
     * gives -10, which resets to 200.
     */
    public static int blinkPhase;

    public GameWorld() {
        GameState.activeGame = this;

        map = new TileMap();
        enemies = new ShipPool();
        player = new Player();
    }

    public void dispose() {
        if (enemies != null) enemies.stopAll();

        Effects.release();
        Enemy.camera = null;
        Scroller.mapRef = null;
    }

    public void start(int level) {
        running = true;

        enemies.reset();
        Effects.release();

        map.loadLevel(GameState.instance.currentLevel);
        map.loadTileImage();

        player.reset();

        // Scroller's tile checks read mapRef, so it must be set before any movement runs.
        Scroller.mapRef = map;
        Effects.init();

        GameState.battery.activate();
    }

    public void update(int time) {
        // The player updates even when the world is not running; enemies and effects do not.
        player.update(time);

        if (!running || GameState.activeGame == null) return;

        enemies.update(time);
        Effects.tick(time);

        blinkPhase -= time;
        if (blinkPhase < 0) blinkPhase = BLINK_PERIOD;
    }

    public void render(Graphics g) {
        if (!running || GameState.activeGame == null) return;

        // Draw order sets the layering: map, then enemies, then player, with lives and score drawn
        // on top.
        map.paint(g);
        enemies.render(g);
        player.render(g);
        player.drawLives(g);

        player.timeUp = true;
        player.drawScore(g);
    }

    public static void drawBackground(Graphics g) {
        // Tiled fill: blit repeated source tile across the viewport, 12px grid
        if (GameState.sampleCount >= GameState.STATS_THRESHOLD && !GameState.slowDevice) {
            final int tileW = 12;
            final int tileH = 12;

            int screenWidth = GameCore.screenWidth;
            // The extra column and row cover the remainder; for example, a 176 px width gives 14 +
            // 1 = 15 columns, or 180 px.
            int cols = screenWidth / tileW + 1;
            int rows = GameCore.screenHeight / tileH + 1;

            int dstX = 0;
            int dstY = 0;

            Image tile = SpriteAnimation.sharedImage;
            if (tile == null) tile = SpriteAnimation.images[0];

            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    int clipW = tileW;
                    int clipH = tileH;

                    g.setClip(dstX, dstY, clipW, clipH);
                    // Each cell is clipped to 12 by 12 and the image is shifted 24 px left, so
                    // every cell shows the source's 12 px strip starting at x = 24.
                    g.drawImage(tile, dstX - 24, dstY, Graphics.TOP | Graphics.LEFT);

                    dstX += tileW;
                }
                dstX = 0;
                dstY += tileH;
            }
        } else {
            GameCore.clearScreen(g, 0);
        }
    }
}
