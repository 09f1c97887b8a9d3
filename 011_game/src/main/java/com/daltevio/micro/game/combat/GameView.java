/*
 * Renders a combat game canvas in one of three ways, chosen by screen state: a centred splash
 * image on a solid colour, a scrolling menu-style message list over a falling starfield, or the
 * play field. The play field is built once into an off-screen buffer holding a tiled pattern and
 * the map tiles. After that, each frame only copies small rectangles of that buffer back over
 * where shots and sprites were, draws them at their new places, and redraws the status line in the
 * top band. The shared needsRedraw flag ties these together: loadImages sets it, background copies
 * rebuild the buffer while it is set, and the frame that did the full redraw clears it.
 */
package com.daltevio.micro.game.combat;

import com.daltevio.micro.game.GameCanvas;
import com.daltevio.micro.game.GameScreen;
import com.daltevio.micro.game.MenuModel;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameView extends GameCanvas {
    // Starfield constants
    private static final int PARTICLE_COUNT = 15;

    // Starfield state
    private int[] starX = new int[PARTICLE_COUNT];
    private int[] starY = new int[PARTICLE_COUNT];
    private int[] starSpeed = new int[PARTICLE_COUNT];
    private boolean starsInitialized = false;
    /**
     * While true, drawBackgroundClip rebuilds the buffer on every call and drawMessageList clears
     * the whole screen; both the play branch and drawMessageList reset it to false after one
     * frame.
     */
    public boolean needsRedraw = true;

    // Game state and assets
    private CombatScreen gameState;
    private Image tileImage;
    public Image spriteImage;
    public Image enemySpriteImage;
    private Image cloudImage;
    private Image patternImage;
    /**
     * Holds the finished background for the area below the status band, sized width by height
     * minus one font line.
     */
    private Image bufferImage;
    private Graphics bufferGraphics;

    public Image splashImage;
    public static int tileWidth;
    public static int tileHeight;
    /**
     * Recomputed on every play frame; drawPlayers and drawBackgroundClip read these to place
     * sprites and the buffer.
     */
    public int leftMargin;
    public int topMargin;
    public int splashColor;

    @Override
    public void setScreen(GameScreen gameScreen) {
        super.setScreen(gameScreen);
        // The cast requires the screen to be a CombatScreen; any other type throws
        // ClassCastException here.
        this.gameState = (CombatScreen) gameScreen;
    }

    @Override
    protected synchronized void drawContent(Graphics g) {
        g.setClip(0, 0, width, height);

        // The intro fills with splashColor and centres the splash, or shows placeholder text while
        // it is null. Because pausedGame is tested in the menu branch, a paused game shows the
        // menu list instead of the field.
        if (screen.state == CombatScreen.STATE_INTRO) {
            g.setColor(splashColor);
            g.fillRect(0, 0, width, height);
            if (splashImage == null) {
                g.setColor(0x00000000); //black
                g.drawString("Drawing splash...", 10, 10, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(splashImage, (width - splashImage.getWidth()) / 2, (height - splashImage.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
            }
        } else if (screen.state == CombatScreen.STATE_MENU || screen.state == CombatScreen.STATE_HELP || screen.state == CombatScreen.STATE_OPTIONS ||
                   screen.state == CombatScreen.STATE_OVER || screen.state == CombatScreen.STATE_SCORES || gameState.pausedGame) {
            // Menu-style states share the message list renderer
            drawMessageList(g, CombatScreen.menu);
        } else if (screen.state == CombatScreen.STATE_PLAY) {
            int fontHeight = font.getHeight();
            // Centres a field 22 tiles wide: for width 240 and tileWidth 10, margin is (240 - 220)
            // / 2 = 10.
            int margin = (width - tileWidth * 22) / 2;
            leftMargin = margin;
            topMargin = fontHeight;
            // The full background is painted only on a needsRedraw frame; other frames rely on
            // drawPlayers to repair just the spots that changed.
            if (needsRedraw) {
                g.setClip(0, 0, width, height);
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                int tileMode = MapData.levelInfo[gameState.levelIndex][3];
                // Tile modes 3, 4, 5 and 6 lay the background from x 0 across the full width,
                // others from the margin; drawPlayers and drawBackgroundClip test the same four
                // modes, so a change must be made in all three places.
                if (tileMode == 3 || tileMode == 6 || tileMode == 4 || tileMode == 5) {
                    drawBackgroundClip(g, 0, topMargin, width, height - topMargin);
                } else {
                    drawBackgroundClip(g, margin, topMargin, width - margin, height - topMargin);
                }
                needsRedraw = false;
            }
            drawPlayers(g, margin, topMargin);
            g.setClip(0, 0, width, height);
            if (MapData.levelInfo[gameState.levelIndex][3] == 3) {
                // Mode 3 overlays the cloud image centred at one and two thirds of the play area
                // height below the status band.
                g.drawImage(cloudImage, width / 2, fontHeight + (height - fontHeight) / 3, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(cloudImage, width / 2, fontHeight + (height - fontHeight) / 3 * 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            String status = gameState.status;
            g.setClip(0, 0, width, height);
            g.setColor(0x00000000);
            // The band is cleared each frame so the new status text does not overlap the old.
            g.fillRect(0, 0, width, topMargin);
            g.setColor(MapData.palette[MapData.levelInfo[gameState.levelIndex][0]]);
            g.setColor(0x00FFFFFF);
            // Status text is steady until moves reach timeLimit - 600, then blinks: it is drawn
            // only when moves % 10 is 6 to 9, four moves in every ten.
            if (gameState.moves < CombatScreen.timeLimit - 600) {
                g.drawString(status, (width - font.stringWidth(status)) / 2, 0, Graphics.TOP | Graphics.LEFT);
            } else if (gameState.moves % 10 > 5) {
                g.drawString(status, (width - font.stringWidth(status)) / 2, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Lists items from the scroll offset down until y passes the screen height. While frameCount
     * is below 75 each text item adds 75 - frameCount to y, so rows start spread apart and close
     * up. vY repeats the layout with the previous frame count, so the black fill at vY erases
     * where each row was drawn last frame. At frameCount 70 the first text row draws at y 5 and
     * erases at vY 6. It also clears inputBusy on the game state.
     */
    public void drawMessageList(Graphics g, MenuModel menuModel) {
        if (needsRedraw) {
            g.setColor(0x00000000);
            g.fillRect(0, 0, width, height);
        }

        drawParticles(g, 2000);

        g.setColor(0x00FF0000);
        int fontHeight = font.getHeight();
        int y = 0;
        int vY = 0;
        int grayColor = 0x00FF0000;
        int scrollOffset = menuModel.getScroll();

        for (int i = scrollOffset; i < menuModel.size() && y <= height; ++i) {
            if (menuModel.getType(i) == MenuModel.TYPE_TEXT) {
                int distToSelected = Math.abs(i - menuModel.nextSelectable());
                String drawString;
                String overdrawString;
                if (screen.frameCount < 75) {
                    y += (75 - screen.frameCount);
                }
                // Testing 76 lets vY take one more step at frameCount 75, so the final slide
                // position is erased after y has stopped moving.
                if (screen.frameCount < 76) {
                    vY += (75 - (screen.frameCount - 1));
                }

                if (menuModel.nextSelectable() != i) {
                    drawString = (String) menuModel.getItem(i);
                } else {
                    drawString = "[ " + menuModel.getItem(i) + " ]";
                }
                if (menuModel.getLastCursor() != i) {
                    overdrawString = (String) menuModel.getItem(i);
                } else {
                    overdrawString = "[ " + menuModel.getItem(i) + " ]";
                }

                g.setColor(0x00000000);

                // When the cursor has moved, the newly selected row's bracketed text is painted
                // black at vY, because the fill below is only as wide as the bracketed text on the
                // last cursor row.
                if (menuModel.nextSelectable() != menuModel.getLastCursor()) {
                    if (i == menuModel.nextSelectable()) {
                        g.drawString(drawString, (width - font.stringWidth(drawString)) / 2, vY,
                                     Graphics.TOP | Graphics.LEFT);
                    }
                }
                g.fillRect((width - font.stringWidth(overdrawString)) / 2, vY, font.stringWidth(overdrawString),
                           fontHeight);

                // Red fades with distance from the selected row: 0x200000 is subtracted per row,
                // so the selected row is 0xFF0000 and its neighbours 0xDF0000.
                g.setColor(grayColor - distToSelected * 2097152);
                g.drawString(drawString, (width - font.stringWidth(drawString)) / 2, y,
                             Graphics.TOP | Graphics.LEFT);

                y += fontHeight;
                vY += fontHeight;
            } else if (menuModel.getType(i) == MenuModel.TYPE_LABEL) {
                g.setColor(0x00FF0000);
                String labelText = (String) menuModel.getItem(i);

                g.drawString(labelText, (width - font.stringWidth(labelText)) / 2, y, Graphics.TOP | Graphics.LEFT);

                y += fontHeight;
                vY += fontHeight;
            } else if (menuModel.getType(i) == MenuModel.TYPE_IMAGE) {
                Image image = (Image) menuModel.getItem(i);

                g.drawImage(image, (width - image.getWidth()) / 2, y, Graphics.TOP | Graphics.LEFT);

                y += image.getHeight();
                vY += image.getHeight();
            }
        }

        needsRedraw = false;
        gameState.inputBusy = false;
    }

    /**
     * The first call seeds the stars from screen.nextRandom and draws them without clearing. Later
     * calls blank each star's old pixel, move it down by ticks plus its own speed wrapped at the
     * screen height, then draw all stars white. With speed 3 << 16 and ticks 2000 a star falls 3
     * pixels plus 2000/65536 of a pixel per call. The caller's colour is restored on exit.
     */
    public void drawParticles(Graphics g, int ticks) {
        if (!starsInitialized) {
            for (int i = 0; i < PARTICLE_COUNT; ++i) {
                starX[i] = screen.nextRandom() % (width << 16);
                starY[i] = screen.nextRandom() % (height << 16);
                starSpeed[i] = screen.nextRandom() % (10 << 16);
            }
            starsInitialized = true;
        } else {
            g.setColor(0x00000000); // clear stars
            for (int i = 0; i < PARTICLE_COUNT; ++i) {
                g.fillRect(starX[i] >> 16, starY[i] >> 16, 1, 1);
                starY[i] = (starY[i] + ticks + starSpeed[i]) % (height << 16);
            }
        }

        int oldColor = g.getColor();
        g.setColor(0x00FFFFFF); // white

        for (int i = 0; i < PARTICLE_COUNT; ++i) {
            g.fillRect(starX[i] >> 16, starY[i] >> 16, 1, 1);
        }

        g.setColor(oldColor);
    }

    /**
     * For each copy of each piece, the background is restored under the previous shot and under
     * the sprite's start square before the new shot and sprite are drawn, so no full repaint is
     * needed.
     */
    public void drawPlayers(Graphics g, int offsetX, int offsetY) {
        Walker player = gameState.playerPiece;
        Walker enemy = gameState.enemyPiece;

        g.setClip(0, 0, width, height);

        // Copies sit two frame widths apart; the player's type sets how many: 2 for types 2 and 5,
        // 3 for types 3 and 6, otherwise 1. The enemy uses the same count.
        final int spOffset = 2 * (spriteImage.getWidth() / 8);
        int endOffset = 1;
        switch (player.getType()) {
            case 2:
            case 5:
                endOffset = 2;
                break;
            case 3:
            case 6:
                endOffset = 3;
                break;
        }

        boolean animate = true;
        // When bit 0 of levelFlags is set, an idle piece (not shooting and no cooldown) gets
        // its background restored but no sprite drawn.
        if ((gameState.levelFlags & 1) > 0 && !player.isShooting() && !player.hasCooldown()) {
            animate = false;
        }

        // Shot markers use this palette colour; the clip and image calls that follow leave it
        // unchanged.
        g.setColor(MapData.palette[MapData.levelInfo[gameState.levelIndex][0]]);

        byte[][] levelMap;
        final int backgroundType = MapData.levelInfo[gameState.levelIndex][3];
        levelMap = MapData.layouts[backgroundType];
        int spriteDim = spriteImage.getWidth() / 8;

        int offX;
        int clearX;
        for (int o = 0; o < endOffset; ++o) {
            // Restore background
            drawBackgroundClip(g, player.getPrevShotX() + offsetX - 1 + o * spOffset,
                               player.getPrevShotY() + offsetY - 1, 2, 2);
            g.setClip(0, 0, width, height);
            if (player.isShooting()) {
                // The 2x2 shot marker is drawn only for a shot x above 0.
                if (player.getShotX() > 0) {
                    g.fillRect(player.getShotX() + offsetX - 1 + o * spOffset, player.getShotY() + offsetY - 1, 2, 2);
                }
            }

            // Sprite x is wrapped into one map width measured from leftMargin: with 22 tiles of 10
            // pixels, leftMargin + 230 becomes leftMargin + 10.
            offX = player.getPixelX() + offsetX + o * spOffset;
            // Start coordinates are 16.16 fixed point; half the frame size is subtracted because
            // sprites are drawn centred on their position.
            clearX = (player.getStartX() >> 16) + offsetX - (spriteDim >> 1) + o * spOffset;
            offX = (offX - leftMargin) % (levelMap.length * tileWidth) + leftMargin;
            clearX = (clearX - leftMargin) % (levelMap.length * tileWidth) + leftMargin;

            drawBackgroundClip(g, clearX, (player.getStartY() >> 16) + offsetY - (spriteDim >> 1), spriteDim, spriteDim);

            if (animate) {
                // Heading >> 4 plus 4, taken modulo 16, picks the frame: heading 0 gives frame 4,
                // and heading 200 gives 12 + 4 = 16, which becomes 0.
                int dir = (player.getHeading() >> 4) + 4;
                dir %= 16;
                drawFrameAt(g, offX, player.getPixelY() + offsetY, dir, spriteImage);
            }
        }

        // The enemy follows the same steps with its own flags and sprite strip, after the player,
        // so it is painted on top where they overlap.
        animate = true;
        if ((gameState.levelFlags & 1) > 0 && !enemy.isShooting() && !enemy.hasCooldown()) {
            animate = false;
        }

        // Enemy piece
        for (int o = 0; o < endOffset; ++o) {
            // Restore background
            drawBackgroundClip(g, enemy.getPrevShotX() + offsetX - 1 + o * spOffset,
                               enemy.getPrevShotY() + offsetY - 1, 2, 2);
            g.setClip(0, 0, width, height);
            if (enemy.isShooting()) {
                if (enemy.getShotX() > 0) {
                    g.fillRect(enemy.getShotX() + offsetX - 1 + o * spOffset, enemy.getShotY() + offsetY - 1, 2, 2);
                }
            }

            offX = enemy.getPixelX() + offsetX + o * spOffset;
            clearX = (enemy.getStartX() >> 16) + offsetX - (spriteDim >> 1) + o * spOffset;
            offX = (offX - leftMargin) % (levelMap.length * tileWidth) + leftMargin;
            clearX = (clearX - leftMargin) % (levelMap.length * tileWidth) + leftMargin;

            drawBackgroundClip(g, clearX, (enemy.getStartY() >> 16) + offsetY - (spriteDim >> 1), spriteDim, spriteDim);

            if (animate) {
                int dir = (enemy.getHeading() >> 4) + 4;
                dir %= 16;
                drawFrameAt(g, offX, enemy.getPixelY() + offsetY, dir, enemySpriteImage);
            }
        }

        // In the full-width modes, a strip from x 0 to 12 pixels past leftMargin is restored along
        // each piece's row, one pixel taller than a sprite and starting one pixel above it.
        if (backgroundType == 3 || backgroundType == 6 || backgroundType == 4 || backgroundType == 5) {
            drawBackgroundClip(g, 0, (player.getStartY() >> 16) + offsetY - (spriteDim >> 1) - 1,
                               12 + leftMargin, spriteDim + 1);
            drawBackgroundClip(g, 0, (enemy.getStartY() >> 16) + offsetY - (spriteDim >> 1) - 1,
                               12 + leftMargin, spriteDim + 1);
        }
    }

    /**
     * The strip holds 8 frames per row in two rows: frame >> 1 picks the column and the low bit
     * the row. The clip is a frame-sized square centred on x, y, and the whole strip is shifted so
     * only that cell shows. Frame 5 with 16-pixel frames is column 2, row 1, so the strip moves 32
     * pixels left and 16 up.
     */
    public void drawFrameAt(Graphics g, int x, int y, int frame, Image strip) {
        int frameWidth = strip.getWidth() / 8;
        g.setClip(x - (frameWidth >> 1), y - (frameWidth >> 1), frameWidth, frameWidth);
        int patternX = (frame >> 1) * frameWidth;
        int patternY = (frame & 1) > 0 ? frameWidth : 0;
        g.drawImage(strip, x - patternX - (frameWidth >> 1), y - patternY - (frameWidth >> 1),
                    Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Copies the rectangle x, y, w, h of the cached background to g, rebuilding the buffer first
     * while needsRedraw is set; it leaves g clipped to that rectangle, which is why callers reset
     * the clip afterwards.
     */
    public void drawBackgroundClip(Graphics g, int x, int y, int w, int h) {
        byte[][] levelMap;
        final int backgroundType = MapData.levelInfo[gameState.levelIndex][3];
        if (needsRedraw) {
            bufferGraphics.setColor(0x00000000);
            bufferGraphics.fillRect(0, 0, width, height - font.getHeight());
            levelMap = MapData.layouts[backgroundType];

            if (backgroundType == 3 || backgroundType == 6 || backgroundType == 4 || backgroundType == 5) {
                // The buffer clip limits drawing to the full width in modes 3 to 6, or to the
                // map's pixel width otherwise; the height is the map's row count in tiles.
                bufferGraphics.setClip(0, 0, width, tileHeight * levelMap[0].length);
            } else {
                bufferGraphics.setClip(0, 0, tileWidth * levelMap.length, tileHeight * levelMap[0].length);
            }

            int patW = patternImage.getWidth();
            int patH = patternImage.getHeight();

            // Using <= adds one extra column and row so a size that is not a multiple of the
            // pattern is still covered.
            for (int i = 0; i <= width / patW; ++i) {
                for (int j = 0; j <= (height - font.getHeight()) / patH; ++j) {
                    bufferGraphics.drawImage(patternImage, i * patW, j * patH, Graphics.TOP | Graphics.LEFT);
                }
            }

            int mapWidth = levelMap.length;
            int mapHeight = levelMap[0].length;
            // The map is indexed [column][row]; every non-zero cell gets the same tile image,
            // whatever its value.
            for (int mapX = 0; mapX < mapWidth; ++mapX) {
                for (int mapY = 0; mapY < mapHeight; ++mapY) {
                    final int tile = levelMap[mapX][mapY];
                    if (tile != 0) {
                        bufferGraphics.drawImage(tileImage, mapX * tileWidth, mapY * tileHeight,
                                                 Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        g.setClip(x, y, w, h);

        if (backgroundType == 3 || backgroundType == 6 || backgroundType == 4 || backgroundType == 5) {
            // The buffer is placed at the same origin the background used in drawContent, so
            // buffer coordinates equal screen coordinates minus that offset.
            g.drawImage(bufferImage, 0, topMargin, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(bufferImage, leftMargin, topMargin, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * This must run before STATE_PLAY is drawn, because the tile size, buffer and sprites come from
     * here. tileWidth and tileHeight are static and shared by all instances.
     */
    public void loadImages() {
        // Drop the previous level's images before loading the new ones.
        tileImage = null;
        patternImage = null;
        spriteImage = null;

        String url = null;
        try {
            // The buffer is created only once, so its size comes from the canvas size at the first
            // load.
            if (this.bufferImage == null) {
                this.bufferImage = Image.createImage(width, height - font.getHeight());
                this.bufferGraphics = bufferImage.getGraphics();
                this.bufferGraphics.setColor(0);
                this.bufferGraphics.fillRect(0, 0, width, height - font.getHeight());
            }
            if (cloudImage == null) cloudImage = Image.createImage("/assets/cloud.png");

            // levelInfo column 0 picks the tile, pattern and palette set; column 1 picks the
            // sprite file prefix.
            url = MapData.tileImagePaths[MapData.levelInfo[gameState.levelIndex][0]];
            tileImage = Image.createImage(url);
            tileWidth = tileImage.getWidth();
            tileHeight = tileImage.getHeight();
            url = MapData.patternImagePaths[MapData.levelInfo[gameState.levelIndex][0]];
            patternImage = Image.createImage(url);
            // Player and enemy use consecutive file numbers from 1 to 4: level 3 gives player 4
            // and enemy (3 + 1) % 4 + 1 = 1.
            int frameNum = gameState.levelIndex % 4 + 1;
            url = MapData.spritePrefixes[MapData.levelInfo[gameState.levelIndex][1]] + frameNum + ".png";
            spriteImage = Image.createImage(url);
            frameNum = (gameState.levelIndex + 1) % 4 + 1;
            url = MapData.spritePrefixes[MapData.levelInfo[gameState.levelIndex][1]] + frameNum + ".png";
            enemySpriteImage = Image.createImage(url);
            needsRedraw = true;
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("failed to load " + url);
        }

    }
}
