/*
 * Drives the CrazyGems MIDlet through the testkit Phone and checks it by PlayCanvas state numbers,
 * private fields read by name, GameState fields and painted pixel colours. title() gets past the
 * splash, play() starts a game and waits for the board, move() presses a key and waits until the
 * game thread has played it out, and bar() writes gems straight onto the bar. Because newLevel
 * deals a random board, the play tests build their rows from targetGem with bar() and cells, so
 * each outcome is fixed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import testkit.Phone;

public class CrazyGemsTest {

    private static int state(PlayCanvas c) {
        // The field is read reflectively and comes back boxed, so it is unboxed with intValue.
        return ((Integer) Phone.field(c, "state")).intValue();
    }

    private static int pixel(PlayCanvas c, int x, int y) {
        // The painted frame is row-major and getWidth() pixels wide, so (10, 10) on a 128-wide
        // screen is index 1290; the mask drops alpha so only RGB is compared.
        return Phone.paint(c)[y * c.getWidth() + x] & 0xffffff;
    }

    /**
     * Polls every 20 ms for up to 8000 ms and fails with what as the message; done is a
     * one-element array so the anonymous Runnable can set the result.
     */
    private static void waitUntil(String what, boolean[] done, Runnable check) {
        long end = System.currentTimeMillis() + 8000;
        for (check.run(); !done[0]; check.run()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Phone.sleep(20);
        }
    }

    private static void waitState(final PlayCanvas c, final int s) {
        final boolean[] done = new boolean[1];
        waitUntil("state " + s, done, new Runnable() {
            public void run() {
                done[0] = state(c) == s;
            }
        });
    }

    /** Starts the MIDlet on the phone's device profile and leaves the splash for the title. */
    private static PlayCanvas title() {
        Phone.start("CrazyGems", "--device", "devices/crazygems/device.xml");
        PlayCanvas c = Phone.waitFor(PlayCanvas.class, 3000);
        // each paint of the splash counts one of its frames
        while (state(c) == 0) {
            Phone.paint(c);
        }
        return c;
    }

    /** From the title or the main menu, Start: waits for the board after the intro. */
    private static GameState play(PlayCanvas c) {
        // From the title an extra press is needed; the second press must land on state 5, the
        // running game.
        if (state(c) == 1) {
            Phone.key(-14);
        }
        Phone.key(-14);
        assertEquals(5, state(c));
        final GameState g = c.gameState;
        final boolean[] done = new boolean[1];
        waitUntil("board", done, new Runnable() {
            public void run() {
                // Waiting for drawState 1 means both the intro (-2) and the rebuild (-1) are over,
                // so keys are no longer swallowed.
                done[0] = g.drawState == 1;
            }
        });
        return g;
    }

    /** Presses a play key and waits until the game has shown the move. */
    private static void move(final GameState g, int key) {
        Phone.key(key);
        final boolean[] done = new boolean[1];
        waitUntil("move", done, new Runnable() {
            public void run() {
                // handleKey stores bits only while keys is 0, so waiting for keys to clear also
                // keeps the next press from being dropped; cursor moves set no moveFrame and pass
                // as soon as they are taken.
                done[0] = g.keys == 0 && g.moveFrame == 0;
            }
        });
        // the step that brings moveFrame to 0 goes on to count the move; let it finish
        Phone.sleep(100);
    }

    /** Puts these gems on the bar (row 2 of each column). */
    private static void bar(GameState g, int a, int b, int c, int d, int e) {
        int[] gems = {a, b, c, d, e};
        for (int i = 0; i < 5; i++) {
            // With every column at row 2, gem(i) reads cells[i][2], so these values are exactly
            // the bar.
            g.columnRows[i] = 2;
            g.cells[i][2] = gems[i];
        }
    }

    @Test
    public void splashShowsLogoThenLegalLinesThenTitle() {
        Phone.start("CrazyGems", "--device", "devices/crazygems/device.xml");
        PlayCanvas c = Phone.waitFor(PlayCanvas.class, 3000);
        // The splash and the title are told apart by this pixel's colour.
        assertEquals(0x203060, pixel(c, 10, 10));
        String[] legal = (String[]) Phone.field(c, "legalLines");
        assertEquals("CrazyGems", legal[0]);
        assertEquals(3, legal.length);
        // Waits until slideOffset is 20 or less before counting white pixels.
        while (((Integer) Phone.field(c, "slideOffset")).intValue() > 20) {
            Phone.sleep(20);
        }
        int[] frame = Phone.paint(c);
        int white = 0;
        // Only the top 128 rows are counted.
        for (int i = 0; i < 128 * c.getWidth(); i++) {
            if ((frame[i] & 0xffffff) == 0xffffff) {
                white++;
            }
        }
        assertTrue(white > 0);
        waitState(c, 1);
        assertEquals(0x602030, pixel(c, 10, 10));
    }

    @Test
    public void titleToMenuWhereUpDownMoveAndFireStartsTheBoard() {
        PlayCanvas c = title();
        Phone.key(-11);
        assertEquals(2, state(c));
        Phone.key(-11);
        assertEquals(1, Phone.field(c, "selected"));
        Phone.key(-10);
        Phone.key(-10);
        assertEquals(3, Phone.field(c, "selected"));
        Phone.key(-11);
        GameState g = play(c);
        assertEquals(1, g.level);
        // At level 1 the moves are max(MIN_MOVES, MAX_MOVES - 0), so MAX_MOVES.
        assertEquals(PlayCanvas.MAX_MOVES, g.noteCount);
        assertEquals(2, g.cursorColumn);
        // the cursor's cell on the bar shows its gem (PlayCanvas draws the board 4 px left)
        int[] gemColours = {0xe02020, 0x20c020, 0x2040e0, 0xe0e020, 0xa020e0};
        // The bar starts at x 34 with 12 px cells, so column 2's centre is at x 34 + 24 - 4 + 6 =
        // 60, y 64.
        assertEquals(gemColours[g.cells[2][g.columnRows[2]]], pixel(c, 34 + 2 * 12 - 4 + 6, 58 + 6));
    }

    @Test
    public void playKeysSlideShiftAndScoreRows() {
        PlayCanvas c = title();
        GameState g = play(c);
        // a, b and d differ from the target and from each other, so the bar a a b d a has no row
        // and sliding cannot end the level.
        int t = g.targetGem, a = (t + 1) % 5, b = (t + 2) % 5, d = (t + 3) % 5;
        bar(g, a, a, b, d, a);
        g.cells[2][3] = d;
        // Cursor moves cost nothing: after these two and one slide noteCount is only one down.
        move(g, '4');
        move(g, '6');
        assertEquals(2, g.cursorColumn);
        // Column 2 goes to row 3, showing d: a a d d a, still no row.
        move(g, '2');
        assertEquals(3, g.columnRows[2]);
        assertEquals(PlayCanvas.MAX_MOVES - 1, g.noteCount);
        // Back to row 2, the bar is a a b d a again and nothing has scored.
        move(g, -11);
        assertEquals(2, g.columnRows[2]);
        assertEquals(0, g.score);
        // the shift brings the last gem round to the first column: a a a b d, a row of three
        move(g, -14);
        // Slide, slide back and shift make three moves; a a a scores 3 * 10 and counts one row of
        // three, while b and d in columns 3 and 4 are left alone.
        assertEquals(PlayCanvas.MAX_MOVES - 3, g.noteCount);
        assertEquals(30, g.score);
        assertEquals(1, g.bonusCounts[0]);
        assertEquals(0, g.bannerIndex);
        assertEquals(b, g.cells[3][2]);
        assertEquals(d, g.cells[4][2]);
        assertEquals(1, g.level);
    }

    @Test
    public void slideStopsAtTheColumnEndsAndCostsNothingThere() {
        PlayCanvas c = title();
        GameState g = play(c);
        int t = g.targetGem;
        // The bar t x t x t holds no row; at row 0 the guard columnRows > 0 rejects the slide, so
        // neither the row nor the move count changes.
        bar(g, t, (t + 1) % 5, t, (t + 1) % 5, t);
        g.columnRows[2] = 0;
        move(g, '8');
        assertEquals(0, g.columnRows[2]);
        assertEquals(PlayCanvas.MAX_MOVES, g.noteCount);
    }

    @Test
    public void rowOfTheTargetEndsTheLevelWithTheBonusTally() {
        PlayCanvas c = title();
        final GameState g = play(c);
        int t = g.targetGem, b = (t + 1) % 5;
        bar(g, t, t, b, b, t);
        // Raising column 2 to row 3 gives t t t b t, a row of the target: 30 points and banner 5.
        g.cells[2][3] = t;
        move(g, '2');
        assertEquals(30, g.score);
        assertEquals(5, g.bannerIndex);
        final boolean[] done = new boolean[1];
        waitUntil("tally", done, new Runnable() {
            public void run() {
                // After the 20-frame banner endPhase is set to 80 and counts down, so below 40 the
                // tally is on screen.
                done[0] = g.endPhase > 1 && g.endPhase < 40;
            }
        });
        assertEquals(1, g.bonusCounts[0]);
        // the tally's title and three lines are drawn in the glyph font (orange placeholder)
        assertEquals(0xff8000, pixel(c, 48, 24 + 3));
        assertEquals(0xff8000, pixel(c, 64, 80 + 3));
        waitUntil("level 2", done, new Runnable() {
            public void run() {
                done[0] = g.level == 2 && g.endPhase == -1;
            }
        });
        // One row of three adds 250 when the tally reaches 2, and newLevel clears bonusCounts and
        // gives level 2 MAX_MOVES - 2 moves.
        assertEquals(30 + 250, g.score);
        assertEquals(PlayCanvas.MAX_MOVES - 2, g.noteCount);
        assertEquals(0, g.bonusCounts[0]);
        // Level 20 asks for MAX_MOVES - 38, which the test expects to fall to MIN_MOVES or lower
        // and be clamped.
        g.level = 20;
        g.newLevel();
        assertEquals(PlayCanvas.MIN_MOVES, g.noteCount);
    }

    @Test
    public void inGameMenuResumesShowsHelpAndEndsTheGame() {
        PlayCanvas c = title();
        GameState g = play(c);
        Phone.key(-21);
        assertEquals(13, state(c));
        assertTrue(g.paused);
        Phone.key(-11);
        Phone.key(-14);
        assertEquals(3, state(c));
        Phone.key(-21);
        assertEquals(13, state(c));
        Phone.key(-10);
        Phone.key(-21);
        assertEquals(5, state(c));
        assertFalse(g.paused);
        Phone.key(-21);
        Phone.key(-11);
        Phone.key(-11);
        Phone.key(-14);
        // gameEnded is called from the game thread's next step, so the state change is waited for
        // rather than asserted at once.
        waitState(c, 2);
        // With gameState null the game thread's loop condition fails and it ends.
        assertNull(c.gameState);
        assertEquals(0, Phone.field(c, "selected"));
    }

    @Test
    public void inGameMenuQuits() {
        PlayCanvas c = title();
        Object midlet = Phone.midlet();
        play(c);
        Phone.key(-21);
        Phone.key(-10);
        Phone.press(-14);
        // Quitting is seen as Phone.midlet() no longer returning the same object.
        assertNotSame(midlet, Phone.midlet());
    }

    @Test
    public void helpScrollsAndBackReturnsToTheMenu() {
        PlayCanvas c = title();
        Phone.key(-14);
        Phone.key(-11);
        Phone.key(-14);
        assertEquals(3, state(c));
        int top = ((Integer) Phone.field(c, "scrollPos")).intValue();
        // Holding the key for 400 ms lets the scroll move past its start.
        Phone.press(-11);
        Phone.sleep(400);
        Phone.release(-11);
        assertTrue(((Integer) Phone.field(c, "scrollPos")).intValue() > top);
        assertTrue(((Integer) Phone.field(c, "lastLineLength")).intValue() > 0);
        // soft left shows the other text on the name list screen, revealed like the help
        Phone.set(c, "lastText", "Top scores");
        Phone.key(-20);
        assertEquals(10, state(c));
        final boolean[] done = new boolean[1];
        final PlayCanvas list = c;
        waitUntil("name list text", done, new Runnable() {
            public void run() {
                done[0] = ((Integer) Phone.field(list, "lastLineLength")).intValue() > 0;
            }
        });
        Phone.key(-14);
        assertEquals(3, state(c));
        Phone.key(-21);
        assertEquals(2, state(c));
    }

    /** Plays a game whose last move ends it with the score, up to the game-over screen. */
    private static void gameOver(PlayCanvas c, int score) {
        GameState g = play(c);
        int t = g.targetGem, a = (t + 1) % 5, b = (t + 2) % 5;
        // a b a b a has no row, and the gem raised into column 2 differs from both, so the last
        // move scores nothing.
        bar(g, a, b, a, b, a);
        g.cells[2][3] = (t + 3) % 5;
        g.score = score;
        // With one move left the move drops noteCount to 0, showing banner 6; when it times out
        // gameEnded leads to state 6.
        g.noteCount = 1;
        move(g, '2');
        assertEquals(6, g.bannerIndex);
        waitState(c, 6);
    }

    @Test
    public void gameOverSavesTheNamedScoreKeptAcrossARestart() {
        PlayCanvas c = title();
        gameOver(c, 120);
        Phone.key(-14);
        assertEquals(7, state(c));
        // "save score?": the name, the score line and the two hints in the glyph font
        assertEquals(0xff8000, pixel(c, 60, 4 + 16 + 3));
        assertEquals(0xff8000, pixel(c, 64, 4 + 16 + 36 + 3));
        Phone.key(-20);
        assertEquals(11, state(c));
        Phone.key(-10);
        Phone.key(-4);
        assertEquals("BB", c.getEntryText(0));
        Phone.key(-21);
        assertEquals(8, state(c));
        assertEquals("BB", c.scoreLeft[0]);
        assertEquals("120", c.scoreRight[0]);
        assertEquals(0, c.selectedScore);
        Phone.key(-21);
        assertEquals(2, state(c));

        c = title();
        Phone.key(-14);
        Phone.key(-11);
        Phone.key(-11);
        Phone.key(-14);
        assertEquals(8, state(c));
        assertEquals("BB", c.scoreLeft[0]);
        assertEquals("120", c.scoreRight[0]);
        // Reloading after a restart shows the saved name and score still in row 0.
        assertEquals("J/D", c.scoreLeft[6]);
        Phone.key(-21);
        assertEquals(2, state(c));
    }

    @Test
    public void aScoreThatRanksInAFullTableTakesTheLowestPlace() throws Exception {
        PlayCanvas c = title();
        // Fills the store with seven scores, 10 to 70.
        c.openRecordStore("CrazyGems", c);
        for (int s = 10; s <= 70; s += 10) {
            c.saveRecord("A", s);
        }
        gameOver(c, 45);
        Phone.key(-14);
        Phone.key(-20);
        Phone.key(-21);
        assertEquals(8, state(c));
        assertEquals(3, c.selectedScore);
        // 45 ranks below 70, 60 and 50, so index 3; 10 falls off, 20 becomes the last of seven
        // rows and the record count stays 7.
        assertEquals("45", c.scoreRight[3]);
        assertEquals("20", c.scoreRight[6]);
        assertEquals(7, ((javax.microedition.rms.RecordStore) Phone.field(c, "recordStore")).getNumRecords());
    }

    @Test
    public void quitFromTheMainMenu() {
        PlayCanvas c = title();
        Object midlet = Phone.midlet();
        Phone.key(-14);
        Phone.key(-10);
        Phone.press(-14);
        assertNotSame(midlet, Phone.midlet());
    }
}
