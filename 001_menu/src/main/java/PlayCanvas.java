/*
 * Renders a 128x128 gem-column game and its score screens on top of an inherited menu canvas,
 * sending input to a GameState while the level state is active and to the menu otherwise. Game
 * graphics are built in layers: each column's gems are painted into a tall 12x60 column image and
 * the bottom row into a double-buffered 60x12 bar. These pieces are copied into a 128x128 back
 * buffer, which paint copies to the screen. The gameState field is the board model that the game
 * drawing methods read; prepareGame must set it before the level state is shown, and gameEnded
 * clears it. After a game, the save-score, name-entry and score-table states chain through
 * nextState, while canLeave and loadScores move results to and from the record store.
 */
import app.menu.MenuCanvas;
import app.res.Resources;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayCanvas extends MenuCanvas {

    /**
     * Off-screen image holding the whole board; drawGame copies it to the screen at x = -4 instead
     * of redrawing each frame.
     */
    Image backBuffer = null;
    Graphics bufferGraphics = null;
    /**
     * Indexed [column][frame]; each image is 12 px wide and 60 px tall and holds five 12 px gem
     * rows, with row 0 at y 0.
     */
    Image[][] cellImages = null;
    /**
     * The two bar buffers; barIndex picks the one currently shown, and the other is the source of
     * the shift in swapBarBuffer.
     */
    Image[] barImages = new Image[2];
    int barIndex = 0;
    /**
     * Per-column selector for the second index of cellImages; it starts as all zeros.
     */
    int[] cellFrames = null;
    Graphics[] barGraphics = new Graphics[2];
    public static final int MODE_START = 0;
    public static final int MODE_HELP_Y = 64;
    public static final int MODE_SCORES_Y = 128;
    public static final int MODE_QUIT_Y = 96;
    public static final int MODE_SIZE = 128;
    public static final int MODE_HALF = MODE_SIZE / 2;
    int cursorX = 0;
    int pendingAction = 0;
    boolean noteShowing = false;
    Image[] gemImages = null;
    Image[] bannerImages = null;
    Image[] introImages = null;
    Image noteImage = null;
    Image scoreImage = null;
    public static final int BAR_COUNT = 4;
    public static final int CELL_SIZE_SMALL = 5;
    public static final int CELL_SIZE = 12;
    public static final int CELL_PITCH = CELL_SIZE;
    /**
     * State ids compared with the inherited state field and passed to setState; only a few of them
     * get special handling here.
     */
    private static final int STATE_MENU2 = 0;
    private static final int STATE_HELP2 = 1;
    private static final int STATE_MAIN_MENU = 2;
    private static final int STATE_HELP_TEXT = 3;
    private static final int STATE_LOADING = 4;
    private static final int STATE_LEVEL = 5;
    private static final int STATE_GAME_OVER = 6;
    private static final int STATE_SAVE_SCORE = 7;
    private static final int STATE_SCORE_TABLE = 8;
    private static final int STATE_LOAD = 9;
    private static final int STATE_SAVE = 10;
    private static final int STATE_NAME_ENTRY = 11;
    private static final int STATE_OVER = 12;
    private static final int STATE_GAME_MENU = 13;
    private static final int STATE_CONFIRM2 = 14;
    private static final int STATE_BONUS = 15;
    private static final int STATE_EXTRA = 16;
    private static final int STATE_TITLE2 = 17;
    private static final int STATE_BEST = 18;
    private static final int STATE_CREDITS = 19;
    private static final int STATE_SETTINGS = 20;
    private static final int STATE_TUTORIAL = 21;
    private static final int STATE_ENDING = 22;
    private static final int STATE_ERROR = 23;
    private static final int STATE_DEBUG = 24;
    public static final int MAX_MOVES = 34;
    public static final int MIN_MOVES = 10;
    /**
     * Y of the bar row in the back buffer. It equals the top that redrawBoard gives a column whose
     * current row is 0 (10 + 4 * 12 = 58).
     */
    public int barY2 = 58;
    /**
     * Null until prepareGame runs and again after gameEnded.
     */
    GameState gameState = null;
    CrazyGems gems;
    int frameCount;
    int lastInput;
    /**
     * Last y at which each column image was drawn into the back buffer, so updateBarPosition can
     * erase it; a value of -1 skips the erase.
     */
    int[] barTops = new int[BAR_COUNT + 1];
    int barX2 = 34; // (128 - 60) / 2
    private static final int PANEL_X = 24;
    private static final int PANEL_WIDTH = 80;
    private static final int BG_COLOR = 0xC0C0C0;
    /**
     * Pixel widths of the last text drawn by the note, target and score counters, used to erase
     * exactly that area before the next draw.
     */
    int noteWidth = 0;
    /**
     * Gem index currently drawn as the target; -1 matches no gem, so the next drawTarget always
     * draws the image.
     */
    int shownTarget = -1;
    int targetCountWidth = 0;
    int scoreWidth = 0;
    /**
     * Geometry of the game-over box drawn by drawConfirm: 84 px wide, with gem rows starting 19 px
     * below its top.
     */
    private final int gameOverWidth;
    private final int gameOverRowsOffset;
    private int gameOverX;
    private final int gameOverStartY;
    private int gameOverY;
    static final int PAD_SMALL = 5;
    static final int PAD = 10;
    static final int PAD_TINY = 2;
    static final int PAD_LARGE = 15;
    /**
     * Score table columns filled by loadScores; scoreLeft[i] and scoreRight[i] form row i.
     */
    String[] scoreRight;
    String[] scoreLeft;
    /**
     * True when the record store must be reread before the score table is drawn.
     */
    boolean needsScoreLoad;
    Image yesImage;
    Image noImage;
    Image okImage;
    Image backImage;
    Image titleImage;
    /**
     * Row of the just-saved score that drawScores blinks, or -1 for none.
     */
    int selectedScore;
    int blinkCounter;
    /**
     * These are read once, when this class is initialized, so CrazyGems.texts must already hold
     * entries 6 and 7 by then.
     */
    static final String hintLine1 = CrazyGems.texts[6];
    static final String hintLine2 = CrazyGems.texts[7];
    /**
     * Set by gameEnded; playerName is also edited through setEntry during name entry.
     */
    int scoreValue;
    String playerName;
    String subtitle;

    public PlayCanvas(CrazyGems midlet) {
        // Passes images, the menu labels and layout numbers to the menu canvas; each menu row sits
        // at x 8, with y running from 48 to 108 in 20 px steps, and carries its action.
        super(midlet, Resources.load(0), 60, Resources.load(1), Resources.load(4), 4, 4, 120, 92, Resources.load(2), 0, 0,
                new String[]{"Start", "Help", "Scores", "Quit"},
                new int[][]{{8, 48, ACTION_PROGRESS}, {8, 68, ACTION_SCROLL}, {8, 88, ACTION_SCORES}, {8, 108, ACTION_EXIT}}, Resources.load(3), -2, -4, 15, 68, 40, 9,
                7, Resources.load(6));
        gameOverWidth = 84;
        gameOverRowsOffset = 19;
        // Centers the 84 px box in the area; for example, an area 120 px wide gives an offset of
        // (120 - 84) / 2 = 18.
        gameOverX = areaX + ((areaWidth - gameOverWidth) / 2);
        gameOverStartY = -gameOverRowsOffset;
        // The bottom edge is 36 + 19 = 55 px above the area's bottom, which matches the 19 px
        // offset plus three 12 px rows drawn by drawConfirm. The last row therefore ends flush
        // with the area.
        gameOverY = areaY + areaHeight - 36 - gameOverRowsOffset;
        needsScoreLoad = true;
        selectedScore = -1;
        blinkCounter = 0;
        gems = midlet;
        wrapText(CrazyGems.texts[0], 0);
        String[] mainMenu = {
            CrazyGems.texts[2], CrazyGems.texts[3], CrazyGems.texts[4], CrazyGems.texts[5]};
        showMenu(CrazyGems.texts[1], mainMenu, 0, 0xFFFFFF);
        // The back buffer uses the menu font, so the lineHeight and stringWidth values used by
        // drawNote, drawTarget and drawScore match the text they draw.
        backBuffer = Image.createImage(128, 128);
        bufferGraphics = backBuffer.getGraphics();
        bufferGraphics.setFont(font);
        // Indexes 0 to 4 come from resources 15 to 19 and indexes 5 and 6 from resources 13 and
        // 14; drawGame shows gameState.bannerIndex and drawConfirm uses index 6.
        bannerImages = new Image[7];
        for (int i = 0; i < 5; i++) {
            bannerImages[i] = Resources.load(15 + i);
        }
        bannerImages[5] = Resources.load(13);
        bannerImages[6] = Resources.load(14);
        introImages = new Image[4];
        for (int i = 0; i < 4; i++) {
            introImages[i] = Resources.load(7 + i);
        }
        noteImage = Resources.load(11);
        scoreImage = Resources.load(12);
        gemImages = new Image[5];
        for (int i = 0; i < 5; i++) {
            gemImages[i] = Resources.load(20 + i);
        }
        // Both bar buffers start grey, so the first shift in swapBarBuffer copies background and
        // not undefined pixels.
        for (int i = 0; i < 2; i++) {
            barImages[i] = Image.createImage(60, 12);
            barGraphics[i] = barImages[i].getGraphics();
            barGraphics[i].setColor(BG_COLOR);
            barGraphics[i].fillRect(0, 0, barImages[i].getWidth(), barImages[i].getHeight());
        }
        // Every column gets two grey 12x60 images; cellFrames chooses which one is painted and
        // copied.
        cellImages = new Image[5][2];
        cellFrames = new int[5];
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 2; j++) {
                Image img = Image.createImage(12, 60);
                Graphics gr = img.getGraphics();
                gr.setColor(BG_COLOR);
                gr.fillRect(0, 0, img.getWidth(), img.getHeight());
                cellImages[i][j] = img;
            }
        }
        // Soft-key labels are rendered once as images; drawSideImage places them on side 0 or side
        // 1.
        yesImage = renderLabelImage("Yes");
        noImage = renderLabelImage("No");
        okImage = renderLabelImage("OK");
        backImage = renderLabelImage("Back");
        titleImage = Resources.load(5);
    }

    /**
     * Repaints only the gem at each column's current row into that column's image, at y = row * 12
     * (row 3 lands at y 36). The back buffer is not touched; updateBarPosition or drawBarSlot copy
     * the result there.
     */
    public void drawColumns() {
        for (int i = 0; i < 5; i++) {
            Graphics g = cellImages[i][cellFrames[i]].getGraphics();
            drawGem(g, gameState.cells[i][gameState.columnRows[i]], 0, gameState.columnRows[i] * 12);
        }
    }

    public void drawGem(Graphics g, int gem, int x, int y) {
        // The 12x12 slot is filled first so transparent pixels of the gem image do not show the
        // previous gem. gem indexes gemImages, so it must be 0..4.
        g.setColor(BG_COLOR);
        g.fillRect(x, y, 12, 12);
        g.drawImage(gemImages[gem], x, y, Graphics.LEFT | Graphics.TOP);
    }

    public void swapBarBuffer() {
        barIndex ^= 1;
        // The bar is shifted one cell (12 px) to the right by copying the other buffer into this
        // one. The rightmost cell falls off the 60 px image, and column 0's gem is then drawn
        // into the freed slot. Two buffers are kept so an image is never drawn onto its own
        // Graphics.
        barGraphics[barIndex].drawImage(barImages[barIndex ^ 1], CELL_PITCH, 0, Graphics.TOP | Graphics.LEFT);
        drawGem(barGraphics[this.barIndex], gameState.cells[0][gameState.columnRows[0]], 0, 0);
    }

    /**
     * Refreshes one slot of the shown bar from the gem at that column's current row; column 2 goes
     * to x 24.
     */
    public void drawBar(int column) {
        drawGem(barGraphics[this.barIndex], gameState.cells[column][gameState.columnRows[column]], column * 12, 0);
    }

    /**
     * Rebuilds all five slots of the shown bar, for example during the full redraw in drawGame.
     */
    public void drawAllBars() {
        for (int i = 0; i < 5; i++) {
            drawGem(barGraphics[this.barIndex], gameState.cells[i][gameState.columnRows[i]], i * 12, 0);
        }
    }

    /**
     * Full repaint of one column image, with all five rows drawn top to bottom.
     */
    public void drawColumnCells(int col) {
        Image img = cellImages[col][cellFrames[col]];
        Graphics g = img.getGraphics();
        for (int i = 0; i < 5; i++) {
            drawGem(g, gameState.cells[col][i], 0, i * 12);
        }
    }

    /**
     * Copies part of a column image into the back buffer through a 12 px wide clip at x = 34 + col
     * * 12. The band from y1 to y1 + lclip is cleared, then the image is drawn with its top at dy,
     * so only the rows inside the band show. The clip is reset to 128x128 so later draws are not
     * cut.
     */
    public void drawBarSlot(int col, int y1, int lclip, int dy) {
        bufferGraphics.setClip(34 + (col * 12), y1, 12, lclip);
        bufferGraphics.setColor(BG_COLOR);
        bufferGraphics.fillRect(34 + (col * 12), y1, 12, lclip);
        Image img = cellImages[col][cellFrames[col]];
        bufferGraphics.drawImage(img, 34 + (col * 12), dy, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.setClip(0, 0, 128, 128);
    }

    /**
     * Moves a column image vertically. The whole 12x60 rectangle at the previous top is painted
     * grey before drawing at newY, so a move shorter than the image height leaves no trail of old
     * gems.
     */
    public void updateBarPosition(int col, int newY) {
        if (barTops[col] != -1) {
            bufferGraphics.setColor(BG_COLOR);
            bufferGraphics.fillRect(34 + (col * 12), barTops[col], 12, 60);
        }
        Image scr = cellImages[col][cellFrames[col]];
        barTops[col] = newY;
        bufferGraphics.drawImage(scr, 34 + (col * 12), newY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows or hides the horizontal piece from x2 to x2 + lclip of the bar row. When draw is true
     * the bar is drawn at its home x of 34 but clipped to the piece; otherwise the piece is
     * painted grey.
     */
    public void drawBarSegment(boolean draw, int x2, int lclip) {
        if (draw) {
            bufferGraphics.setClip(x2, barY2, lclip, 12);
            bufferGraphics.drawImage(barImages[barIndex], 34, barY2, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.setClip(0, 0, 128, 128);
        } else {
            bufferGraphics.setColor(BG_COLOR);
            bufferGraphics.fillRect(x2, barY2, lclip, 12);
        }
    }

    /**
     * Erases the 60x12 bar at its last x, then draws the shown buffer at x and records x, so the
     * next call erases the right place.
     */
    public void moveBar(int x) {
        bufferGraphics.setColor(BG_COLOR);
        bufferGraphics.fillRect(barX2, barY2, 60, 12);
        barX2 = x;
        bufferGraphics.drawImage(barImages[barIndex], x, barY2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Rebuilds the whole back buffer: white background, the level label, a grey panel from x 24 to
     * 104 with black edges, and the score icon at the right edge. Score, target, note and the five
     * column images follow.
     */
    public void redrawBoard() {
        bufferGraphics.setColor(0xFFFFFF);
        bufferGraphics.fillRect(0, 0, 128, 128);
        bufferGraphics.setColor(0);
        bufferGraphics.drawString("L" + Integer.toString(gameState.level), 4, 1, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.setColor(BG_COLOR);
        bufferGraphics.fillRect(PANEL_X, 0, PANEL_WIDTH, 128);
        bufferGraphics.setColor(0);
        bufferGraphics.drawLine(PANEL_X, 0, PANEL_X, 128);
        bufferGraphics.drawLine(24 + PANEL_WIDTH, 0, 24 + PANEL_WIDTH, 128);
        bufferGraphics.drawImage(scoreImage, 128 - scoreImage.getWidth(), 64, Graphics.LEFT | Graphics.TOP);
        // The screen was just cleared, so the stored widths go to 0 and the counters erase
        // nothing. -1 is never a valid gem index, which forces drawTarget to redraw the
        // gem image.
        shownTarget = -1;
        targetCountWidth = 0;
        noteWidth = 0;
        scoreWidth = 0;
        drawScore(gameState.score);
        drawTarget(gameState.targetGem, 1);
        noteShowing = false;
        // noteShowing is cleared first so drawNote sees a change and draws the note image onto the
        // fresh background.
        drawNote(true, Integer.toString(gameState.noteCount));
        for (int i = 0; i < 5; i++) {
            // Column top = 10 + (4 - row) * 12: row 4 gives 10 and row 0 gives 58, which is barY2.
            updateBarPosition(i, 10 + ((4 - gameState.columnRows[i]) * 12));
        }
    }

    /**
     * Choice 1 opens the help text with the ticker running. Choice 2 flags a pending back and sets
     * endPhase 1 and drawState 6, then falls into the level. Choice 3 ends the MIDlet, and 0 or
     * any other value returns to the level. With endPhase 1, drawGame draws neither of its
     * branches, so only paint's black fill shows.
     */
    public void onMessageChoice(int idx) {
        switch (idx) {
            case 1:
                ticker.setRunning(true);
                setState(STATE_HELP_TEXT);
                break;
            case 2:
                pendingBack = true;
                gameState.endPhase = 1;
                gameState.drawState = 6;
                // fall through
            default:
                setState(STATE_LEVEL);
                break;
            case 3:
                gems.notifyDestroyed();
                break;
        }
    }

    public void prepareGame() {
        // Must run before the level state is shown, because showNotify, drawGame and keyPressed
        // dereference gameState there.
        gameState = new GameState(this);
    }

    public void finishTransition() {
    }

    /**
     * On becoming visible in the level state, the game resumes if it has already started and
     * starts otherwise; any other state uses the menu's handling.
     */
    public void showNotify() {
        if (state == STATE_LEVEL) {
            if (gameState.isStarted()) {
                gameState.setPaused(false);
            } else {
                gameState.start();
            }
        } else {
            super.showNotify();
        }
    }

    /**
     * Pauses play whenever the canvas is hidden, so showNotify can resume it; super.hideNotify is
     * not called.
     */
    public void hideNotify() {
        if (state == STATE_LEVEL) {
            gameState.setPaused(true);
        }
    }

    /**
     * The note image at (4, 64) is drawn or erased only when its visibility changes, which
     * noteShowing tracks. The count text above it is always erased using the previous width and
     * then redrawn; going from "12" to "9" clears the wider "12" first, so no digit remains.
     */
    public void drawNote(boolean draw, String val) {
        if (draw && !noteShowing) {
            bufferGraphics.drawImage(noteImage, 4, 64, Graphics.TOP | Graphics.LEFT);
        } else if (noteShowing && !draw) {
            bufferGraphics.setColor(0xFFFFFF);
            bufferGraphics.fillRect(4, 64, noteImage.getWidth(), noteImage.getHeight());
        }
        noteShowing = draw;
        bufferGraphics.setColor(0xFFFFFF);
        bufferGraphics.fillRect(4, 64 - lineHeight, noteWidth, lineHeight);
        bufferGraphics.setColor(0);
        bufferGraphics.drawString(val, 4, 64 - lineHeight, Graphics.TOP | Graphics.LEFT);
        noteWidth = font.stringWidth(val);
    }

    public void drawTarget(int gem, int count) {
        // The gem image is redrawn only when the value changes. The text part is always erased
        // and redrawn right-aligned at x = 124.
        if (gem != shownTarget) {
            bufferGraphics.drawImage(gemImages[gem], 112, 96, Graphics.LEFT | Graphics.TOP);
            shownTarget = gem;
        }
        bufferGraphics.setColor(0xFFFFFF);
        // The erase rectangle ends at x 124, the same anchor the right-aligned text uses, and
        // takes its width from the previous call.
        bufferGraphics.fillRect(128 - targetCountWidth - 4, 96 - lineHeight, targetCountWidth, lineHeight);
        String text = Integer.toString(count);
        bufferGraphics.setColor(0);
        bufferGraphics.drawString(text, 128 - 4, 96 - lineHeight, Graphics.TOP | Graphics.RIGHT);
        targetCountWidth = font.stringWidth(text);
    }

    /**
     * Uses the same right-aligned erase-and-redraw scheme as drawTarget, on the text row just
     * above y 64.
     */
    public void drawScore(int score) {
        bufferGraphics.setColor(0xFFFFFF);
        bufferGraphics.fillRect(128 - scoreWidth - 4, 64 - lineHeight, scoreWidth, lineHeight);
        String val = Integer.toString(score);
        bufferGraphics.setColor(0);
        bufferGraphics.drawString(val, 128 - 4, 64 - lineHeight, Graphics.TOP | Graphics.RIGHT);
        scoreWidth = font.stringWidth(val);
    }

    /**
     * Clears the whole display to black, then limits drawing to the 128x128 area at the top left,
     * so larger screens keep black margins.
     */
    public void paint(Graphics g) {
        g.translate(0, 0);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setClip(0, 0, 128, 128);
        if (state != STATE_LEVEL) {
            super.paint(g);
        } else {
            drawGame(g);
        }
    }

    /**
     * When endPhase is -1 the game is shown. drawState -2 plays the intro; -1 rebuilds every
     * off-screen image and the back buffer once, switches to 1 and falls through to the normal
     * copy. An endPhase above 1 shows the bonus tally instead.
     */
    public void drawGame(Graphics g) {
        if (gameState.endPhase == -1) {
            switch (gameState.drawState) {
                case -2:
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 128, 128);
                    // The frame index is introFrame / 12, so introFrame 0 to 11 shows image 0 and
                    // 36 to 47 shows image 3; introFrame must stay below 48.
                    g.drawImage(introImages[gameState.introFrame / CELL_PITCH], (128 - introImages[0].getWidth()) / 2, (128 - introImages[0].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    break;
                case -1:
                    for (int i = 0; i < cellImages.length; i++) {
                        drawColumnCells(i);
                    }
                    drawAllBars();
                    redrawBoard();
                    gameState.drawState = 1;
                // fall through
                default:
                    // The buffer is drawn 4 px to the left, so the cursor x subtracts the same 4,
                    // plus 1 for the border. For cursor column 2 this gives 34 + 24 - 5 = 53.
                    g.drawImage(backBuffer, -4, 0, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0);
                    g.drawRect(34 + (gameState.cursorColumn * 12) - 1 - 4, barY2 - 1, 12, 12);
                    break;
            }
            if (gameState.bannerIndex != -1) {
                g.drawImage(bannerImages[gameState.bannerIndex], (128 - bannerImages[gameState.bannerIndex].getWidth()) / 2, gameState.bannerY, Graphics.LEFT | Graphics.TOP);
            }
        } else if (gameState.endPhase > 1) {
            drawTiledBackground(g);
            int y = 32;
            // Text is centered at 8 px per character; a 10-character line starts at (128 - 80) / 2
            // = 24.
            drawText(g, CrazyGems.texts[13], (128 - (CrazyGems.texts[13].length() * 8)) / 2, y - 8);
            StringBuffer scoreText = new StringBuffer();
            // Lines appear as endPhase falls: the first below 72 (80 * 9 / 10), the second below
            // 56 and the third below 40. They show the bonus counts times 250, 500 and 750,
            // reusing the StringBuffer by resetting its length.
            if (gameState.endPhase < (80 * 9) / 10) {
                scoreText.append(CrazyGems.texts[10]);
                scoreText.append(gameState.bonusCounts[0] * 250);
                String scoreStr1 = scoreText.toString();
                int scoreX1 = (128 - (scoreText.length() * 8)) / 2;
                y += 16;
                drawText(g, scoreStr1, scoreX1, y);
                if (gameState.endPhase < (80 * 7) / 10) {
                    scoreText.setLength(0);
                    scoreText.append(CrazyGems.texts[11]);
                    scoreText.append(gameState.bonusCounts[1] * 500);
                    String scoreStr2 = scoreText.toString();
                    int scoreX2 = (128 - (scoreText.length() * 8)) / 2;
                    y += 16;
                    drawText(g, scoreStr2, scoreX2, y);
                    if (gameState.endPhase < (80 * 5) / 10) {
                        scoreText.setLength(0);
                        scoreText.append(CrazyGems.texts[12]);
                        scoreText.append(gameState.bonusCounts[2] * 750);
                        String scoreStr3 = scoreText.toString();
                        int scoreX3 = (128 - (scoreText.length() * 8)) / 2;
                        y += 16;
                        drawText(g, scoreStr3, scoreX3, y);
                    }
                }
            }
        }
    }

    public void keyPressed(int keyCode) {
        if (state == STATE_LEVEL) {
            // During play, keys become bit codes for handleKey: up 1, down 2, '4' 4, '6' 8, and
            // fire or left soft key 16.
            if (keyCode == KEY_SOFT_RIGHT && gameState.endPhase == -1) {
                gameState.setPaused(true);
                setState(STATE_GAME_MENU);
                // The state is no longer the level here, so this call reaches the menu's
                // showNotify and not the game start or resume branch.
                showNotify();
            } else {
                switch (keyCode) {
                    case KEY_DOWN:
                    case '8':
                        gameState.handleKey(2);
                        break;
                    case KEY_UP:
                    case '2':
                        gameState.handleKey(1);
                        break;
                    default:
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case '5':
                        gameState.handleKey(16);
                        break;
                    case '4':
                        gameState.handleKey(4);
                        break;
                    case '6':
                        gameState.handleKey(8);
                        break;
                }
            }
        } else {
            switch (state) {
                default:
                    super.keyPressed(keyCode);
                    break;
                // On the save-score prompt, the right soft key goes wherever nextState leads and
                // the left soft key opens name entry.
                case STATE_SAVE_SCORE:
                    switch (keyCode) {
                        case KEY_SOFT_RIGHT:
                            setState(nextState());
                            break;
                        case KEY_SOFT_LEFT:
                            setState(STATE_NAME_ENTRY);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    public void keyReleased(int keyCode) {
        // Releases are ignored during play, so GameState only sees presses.
        if (state != STATE_LEVEL) {
            super.keyReleased(keyCode);
        }
    }

    public void onItemChosen(int delta) {
    }

    public void onMenuMoved(int x, int y) {
    }

    /**
     * Reports no options; activateOption and adjustOption below do nothing.
     */
    public int optionCount() {
        return 0;
    }

    public void activateOption(int val) {
    }

    public void adjustOption(int x, int y) {
    }

    public int pageCount() {
        // Reports no pages.
        return 0;
    }

    public void drawTiledBackground(Graphics g) {
        // In STATE_MAIN_MENU nothing is drawn here at all, not even the base background.
        if (state != STATE_MAIN_MENU) {
            super.drawTiledBackground(g);
            // Only the score table, help text, name entry and game-over states add anything over
            // the base background; every other state returns right after it.
            switch (state) {
                default:
                    return;
                case STATE_SCORE_TABLE:
                    break;
                case STATE_HELP_TEXT:
                    g.drawImage(titleImage, (64 - titleImage.getWidth()) / 2, 128 - titleImage.getHeight() - PAD_SMALL, Graphics.LEFT | Graphics.TOP);
                    break;
                // This falls through on purpose: the name entry screen gets both the title and the OK
                // image.
                case STATE_NAME_ENTRY:
                    g.drawImage(titleImage, (64 - titleImage.getWidth()) / 2, 128 - titleImage.getHeight() - PAD_SMALL, Graphics.LEFT | Graphics.TOP);
                case STATE_GAME_OVER:
                    drawSideImage(g, okImage, 1);
                    return;
            }
            // Reached only from the score table and help text cases, which get the Back label on
            // side 1.
            drawSideImage(g, backImage, 1);
        }
    }

    /**
     * Each call lowers slideOffset by one down to 0, so the pace follows the frame rate. Starting
     * from 60, the rows appear after 22, 30 and 38 calls, the banner after 46, and the banner
     * lands at gameOverY after 60. The clip hides whatever lies outside the area.
     */
    public void drawConfirm(Graphics g) {
        drawTiledBackground(g);
        g.setClip(areaX, areaY, areaWidth, areaHeight);
        if (slideOffset > 0) {
            slideOffset--;
        }
        if (slideOffset < 15) {
            // The image slides from y = gameOverStartY (-19, above the area) at slideOffset 15 down to
            // gameOverY at 0. At 15 the formula gives gameOverY - (gameOverY + 19) = -19.
            g.drawImage(bannerImages[6], gameOverX, gameOverY - ((slideOffset * (gameOverY - gameOverStartY)) / 15), Graphics.LEFT | Graphics.TOP);
        }
        // The rows appear bottom-first as slideOffset drops below 39, 31 and 23. Each image is
        // mirrored 10 px in from both edges of the 84 px game-over box.
        if (slideOffset < 23) {
            g.drawImage(gemImages[0], gameOverX + 10, gameOverY + gameOverRowsOffset, Graphics.LEFT | Graphics.TOP);
            g.drawImage(gemImages[0], (gameOverX + gameOverWidth) - 10 - (12), gameOverY + gameOverRowsOffset, Graphics.LEFT | Graphics.TOP);
        }
        if (slideOffset < 31) {
            g.drawImage(gemImages[1], gameOverX + 10, gameOverY + gameOverRowsOffset + 12, Graphics.LEFT | Graphics.TOP);
            g.drawImage(gemImages[1], (gameOverX + gameOverWidth) - 10 - (12), gameOverY + gameOverRowsOffset + 12, Graphics.LEFT | Graphics.TOP);
        }
        if (slideOffset < 39) {
            g.drawImage(gemImages[2], gameOverX + 10, gameOverY + gameOverRowsOffset + 24, Graphics.LEFT | Graphics.TOP);
            g.drawImage(gemImages[2], (gameOverX + gameOverWidth) - 10 - (12), gameOverY + gameOverRowsOffset + 24, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void drawOverlay(Graphics g) {
    }

    public void drawHelp(Graphics g) {
        // The help screen reuses the save-score layout.
        drawSaveScore(g);
    }

    public void drawOptionList(Graphics g) {
    }

    /**
     * The menu canvas switches state first; only the game-over state then needs extra setup.
     */
    public void setState(int nextState) {
        super.setState(nextState);
        switch (nextState) {
            case STATE_GAME_OVER:
                // Entering STATE_GAME_OVER restarts the slide at 60, which drawConfirm counts down
                // by one per frame.
                slideOffset = 60;
                break;
            default:
                break;
        }
    }

    /**
     * Saves playerName and scoreValue to the "CrazyGems" record store and always returns true.
     * needsScoreLoad is set so the next loadScores rereads the table that now holds the new entry.
     */
    public boolean canLeave() {
        openRecordStore("CrazyGems", this);
        selectedScore = saveRecord(playerName, scoreValue);
        if (selectedScore != -1) {
            // A result other than -1 is reduced by one to match the 0-based row index that
            // drawScores highlights.
            selectedScore--;
        }
        needsScoreLoad = true;
        return true;
    }

    public boolean loadScores() {
        // Records are reread only after canLeave or on first use. records[0] is the left
        // column and records[1] the right, and both must have the same length.
        if (needsScoreLoad) {
            openRecordStore("CrazyGems", this);
            String[][] records = loadRecords();
            scoreLeft = records[0];
            scoreRight = records[1];
            needsScoreLoad = false;
        }
        return true;
    }

    /**
     * blinkCounter cycles from 0 to 7, once per call. The selected row is skipped while the
     * counter is 4 to 7, so it shows for four frames and hides for four. scoreLeft must already be
     * loaded, as it is read without a check.
     */
    public void drawScores(Graphics g) {
        drawTiledBackground(g);
        g.setColor(textColor);
        blinkCounter = (blinkCounter + 1) % 8;
        for (int i = scoreLeft.length - 1; i >= 0; i--) {
            if (selectedScore != i || blinkCounter < 4) {
                // Rows start at areaY + 3 and are lineHeight apart; the right column is
                // right-aligned at 8 px per character.
                int y = areaY + 3 + (i * lineHeight);
                drawText(g, scoreLeft[i], areaX, y);
                drawText(g, scoreRight[i], areaX + areaWidth - (scoreRight[i].length() * 8), y);
            }
        }
    }

    public void drawSaveScore(Graphics g) {
        drawTiledBackground(g);
        g.setColor(textColor);
        // playerName and subtitle are dereferenced here, so this screen must only follow a
        // gameEnded call with a non-null name.
        drawText(g, playerName, (128 - (playerName.length() * 8)) / 2, areaY + 16);
        drawText(g, subtitle, (128 - (subtitle.length() * 8)) / 2, areaY + 16 + 12);
        drawText(g, hintLine1, (128 - (hintLine1.length() * 8)) / 2, areaY + 16 + 12 + 12);
        drawText(g, hintLine2, (128 - (hintLine2.length() * 8)) / 2, areaY + 16 + 12 + 12 + 12);
        drawSideImage(g, yesImage, 0);
        drawSideImage(g, noImage, 1);
    }

    public void gameEnded(boolean saved, String playerName, int scoreValue) {
        // gameState is cleared before nextState runs, because nextState in STATE_HELP_TEXT only goes to
        // STATE_GAME_MENU while a game exists.
        gameState = null;
        // With a name, the subtitle is texts[8] followed by the score, e.g. texts[8] + "1500". A
        // null name clears the name and subtitle but keeps the previous scoreValue.
        if (playerName != null) {
            this.playerName = playerName;
            this.scoreValue = scoreValue;
            subtitle = CrazyGems.texts[8] + scoreValue;
        } else {
            this.playerName = null;
            subtitle = null;
        }
        setState(nextState());
    }

    /**
     * Only these four states are rerouted here; all others, and the score table after clearing its
     * highlight, use the menu's sequence.
     */
    public int nextState() {
        switch (state) {
            // Leaving the name entry saves the score before showing the score table, so selectedScore
            // is set in time for the highlight.
            case STATE_NAME_ENTRY:
                canLeave();
                return STATE_SCORE_TABLE;
            case STATE_SCORE_TABLE:
                // Clears the highlight so a later visit to the table blinks no stale row.
                selectedScore = -1;
                break;
            case STATE_LOADING:
                // The loading state always leads straight into the level.
                return STATE_LEVEL;
            case STATE_HELP_TEXT:
                if (gameState != null) {
                    ticker.setRunning(false);
                    return STATE_GAME_MENU;
                }
                break;
        }
        return super.nextState();
    }

    /**
     * There is a single entry field: the index is ignored, and the text is stored in and read back
     * from playerName.
     */
    public void setEntry(int i, String val) {
        playerName = val;
    }

    public String getEntryText(int i) {
        return playerName;
    }

    public String getEntryLabel(int i) {
        return CrazyGems.texts[9];
    }

    public int validateEntry(int i) {
        return 0;
    }

    public int maxNameLength() {
        // Names are capped at 7 characters, so a centered name is at most 56 px wide at 8 px per
        // character.
        return 7;
    }
}
