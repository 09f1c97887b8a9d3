import java.util.Random;

/**
 * The CrazyGems game. Five columns of five gems slide up and down behind the bar, which shows
 * the gem at each column's current row. Up and down slide the column under the cursor one row,
 * left and right move the cursor, action shifts the bar one column to the right (the last gem
 * comes round to the first column). Each slide or shift costs a move. Three, four or five equal
 * gems side by side on the bar score 10 a gem and count for the level's bonus; other gems than
 * the target are then replaced, while a row of the target gem ends the level. The level's bonus
 * is 250, 500 and 750 for each row of three, four and five. The game is over when the moves run
 * out.
 */
public class GameState implements Runnable {

    int[][] cells = new int[5][5];
    int[] columnRows = new int[5];
    int level = 1;
    int score = 0;
    int targetGem;
    /**
     * Moves left in the level
     */
    int noteCount;
    int cursorColumn;
    /**
     * Banner on show, -1 for none: 0-2 a row of 3-5 gems, 5 level cleared, 6 game over
     */
    int bannerIndex = -1;
    int bannerY;
    int[] bonusCounts = new int[3];
    /**
     * -1 while playing, 1 when the game is ended from the menu, above 1 the bonus tally counting
     * down
     */
    int endPhase = -1;
    /**
     * -2 intro, -1 the board is to be rebuilt, else the board is shown
     */
    int drawState = -2;
    int introFrame = 0;
    PlayCanvas canvas;
    Random random = new Random();
    boolean started = false;
    boolean paused = false;
    /**
     * Key bits waiting for the game loop
     */
    int keys = 0;
    /**
     * Frames left of the slide or shift on screen, and its key bit
     */
    int moveFrame = 0;
    int moveKey;
    int bannerTime;

    GameState(PlayCanvas canvas) {
        this.canvas = canvas;
        newLevel();
        drawState = -2;
        canvas.setProgress(100);
    }

    boolean isStarted() {
        return started;
    }

    void start() {
        started = true;
        new Thread(this).start();
    }

    void setPaused(boolean paused) {
        this.paused = paused;
    }

    void handleKey(int bits) {
        if (keys == 0) {
            keys = bits;
        }
    }

    public void run() {
        // The loop ends when gameEnded drops this game.
        while (canvas.gameState == this) {
            if (!paused) {
                step();
                canvas.repaint();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Deals a board with no row on the bar and at least three target gems, and the level's moves.
     */
    void newLevel() {
        int count;
        do {
            targetGem = random.nextInt(5);
            count = 0;
            for (int i = 0; i < 5; i++) {
                columnRows[i] = 2;
                for (int j = 0; j < 5; j++) {
                    cells[i][j] = random.nextInt(5);
                    if (cells[i][j] == targetGem) {
                        count++;
                    }
                }
            }
        } while (count < 3 || rowLength(rowStart()) >= 3);
        noteCount = Math.max(PlayCanvas.MIN_MOVES, PlayCanvas.MAX_MOVES - 2 * (level - 1));
        bonusCounts = new int[3];
        cursorColumn = 2;
        drawState = -1;
        endPhase = -1;
    }

    int gem(int column) {
        return cells[column][columnRows[column]];
    }

    /**
     * @return the first column of a row of three or more on the bar, or 0
     */
    int rowStart() {
        for (int i = 0; i < 3; i++) {
            if (rowLength(i) >= 3) {
                return i;
            }
        }
        return 0;
    }

    int rowLength(int start) {
        int n = 1;
        while (start + n < 5 && gem(start + n) == gem(start)) {
            n++;
        }
        return n;
    }

    void step() {
        if (endPhase == 1) {
            canvas.gameEnded(false, null, score);
        } else if (endPhase > 1) {
            // The tally counts down to 2, then the bonus is added and the next level starts.
            if (--endPhase == 2) {
                score += bonusCounts[0] * 250 + bonusCounts[1] * 500 + bonusCounts[2] * 750;
                level++;
                newLevel();
            }
        } else if (drawState == -2) {
            // introFrame / 12 picks the intro frame, so it stops at 47.
            if (introFrame == 47) {
                drawState = -1;
            } else {
                introFrame++;
            }
        } else if (drawState == -1) {
            // The board is rebuilt by the next paint.
        } else if (bannerIndex != -1) {
            keys = 0;
            if (bannerY > 40) {
                bannerY -= 8;
            }
            if (--bannerTime == 0) {
                if (bannerIndex == 5) {
                    endPhase = 80;
                } else if (bannerIndex == 6) {
                    canvas.gameEnded(true, "A", score);
                }
                bannerIndex = -1;
            }
        } else if (moveFrame > 0) {
            moveFrame--;
            if (moveKey == 16) {
                // The bar slides 2 px a frame; at 10 px it is redrawn shifted by one column.
                canvas.moveBar(canvas.barX2 + 2);
                canvas.drawBarSegment(false, 94, 10);
                if (moveFrame == 0) {
                    canvas.swapBarBuffer();
                    canvas.moveBar(34);
                    canvas.drawColumns();
                    endMove();
                }
            } else {
                // The column slides 2 px a frame towards its place for the new row.
                int top = 10 + (4 - columnRows[cursorColumn]) * 12;
                canvas.drawBarSlot(cursorColumn, 10, 108, moveKey == 1 ? top + moveFrame * 2 : top - moveFrame * 2);
                if (moveFrame == 0) {
                    canvas.drawBar(cursorColumn);
                    canvas.drawBarSegment(true, 34 + cursorColumn * 12, 12);
                    endMove();
                }
            }
        } else if (keys != 0) {
            int key = keys;
            if (key == 4 && cursorColumn > 0) {
                cursorColumn--;
            } else if (key == 8 && cursorColumn < 4) {
                cursorColumn++;
            } else if ((key == 1 && columnRows[cursorColumn] < 4) || (key == 2 && columnRows[cursorColumn] > 0)) {
                columnRows[cursorColumn] += key == 1 ? 1 : -1;
                moveKey = key;
                moveFrame = 6;
            } else if (key == 16) {
                int last = gem(4);
                for (int i = 4; i > 0; i--) {
                    cells[i][columnRows[i]] = gem(i - 1);
                }
                cells[0][columnRows[0]] = last;
                moveKey = key;
                moveFrame = 5;
            }
            keys = 0;
        }
    }

    /**
     * Counts the move, scores a row on the bar and shows its banner.
     */
    void endMove() {
        noteCount--;
        canvas.drawNote(true, Integer.toString(noteCount));
        int start = rowStart();
        int n = rowLength(start);
        if (n >= 3) {
            score += n * 10;
            bonusCounts[n - 3]++;
            canvas.drawScore(score);
            if (gem(start) == targetGem) {
                canvas.drawTarget(targetGem, 0);
                showBanner(5);
                return;
            }
            for (int i = start; i < start + n; i++) {
                cells[i][columnRows[i]] = random.nextInt(5);
                canvas.drawBar(i);
            }
            canvas.drawColumns();
            canvas.moveBar(34);
            showBanner(n - 3);
        }
        if (noteCount == 0) {
            showBanner(6);
        }
    }

    void showBanner(int index) {
        bannerIndex = index;
        bannerY = 128;
        bannerTime = 20;
    }
}
