/*
 * Drives the chess puzzle MIDlet through the testkit phone and checks its state by reading private
 * fields. start presses key -5 to leave the splash. select waits for a List holding an entry and
 * fires its Select command. newGame and dismiss open the puzzle canvas and clear it with key '1'.
 * play moves the highlight with the arrow keys and presses -5 twice to pick a piece up and drop
 * it. The board is read as the 64-entry m_PieceArray, a8 first and h1 last, and compared with FEN
 * rows. Scores are read back from record store "ChessScore1".
 */
package com.nokia.mid.appl.chep;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import testkit.Phone;

/**
 * Tests run against a freshly started MIDlet, but record-store contents such as settings and
 * progress can carry over a restart, as the last test relies on.
 */
public class ChessPuzzleMidletTest {

    /** The two puzzles of each type 1..8 in /Puzzles.BIN, as FEN rows (top row first) and their answers. */
    static final String[][] PUZZLES = {
        { "6rk/6pp/8/6N1/8/8/8/6K1", "g5f7", "7k/R7/5N2/8/8/8/8/6K1", "a7h7" },
        { "6k1/5ppp/8/8/8/8/5PPP/R5K1", "a1a8", "6k1/8/6K1/8/8/8/8/4Q3", "e1e8" },
        { "8/5Pk1/8/pQNp2K1/6b1/4p3/7P/7r", "b5e8", "1k3b2/pr6/1p6/p7/2K5/2N1Q2P/5P2/8", "e3e8" },
        { "k2N4/1p6/8/8/6Q1/2p1b3/8/4K3", "g4c8", "1k6/8/5K2/6p1/2R5/7p/8/4R3", "e1b1" },
        { "2B2r2/1q2k1p1/8/4P2R/3pn3/p1P5/7P/K7", "c8b7", "1k5q/8/B7/4P3/1P5p/1P3p2/n2rp3/RK6", "a6e2" },
        { "2k5/8/P6P/2P5/3q4/5p2/Rp6/5K2", "a2b2", "k7/8/P7/3P4/8/1p4P1/2p4r/4K1N1", "g1e2" },
        { "8/1k5p/8/1pK1nR2/2pN1q2/2b5/P2r4/B7", "f5f4", "1NR5/p4k2/1B4b1/r7/2K1p1q1/3p4/4P2n/8", "b6a5" },
        { "3k4/8/2b1r3/3P4/8/6p1/1K2N3/8", "d5e6", "8/k7/8/8/1b5P/p1r5/2N5/7K", "c2b4" },
    };

    /**
     * Launches the MIDlet, waits up to 2 s for the splash canvas, and confirms it is on SPLASH_SCR
     * before key -5 moves on to the main menu.
     */
    static ChessPuzzleMidlet start() {
        ChessPuzzleMidlet m = (ChessPuzzleMidlet) Phone.start("com.nokia.mid.appl.chep.ChessPuzzleMidlet");
        Phone.waitFor(FullCanvasScreen.class, 2000);
        assertEquals(m.SPLASH_SCR, m.m_CurrentScreen);
        Phone.key(-5);
        return m;
    }

    /** Picks an entry of the menu on screen by its text, once a menu holding it is shown. */
    static void select(String entry) {
        // Polls up to 150 times, 20 ms apart, about 3 s in all. An alert or canvas may still be
        // showing, so only a List is searched.
        for (int n = 0; n < 150; n++) {
            if (Phone.current() instanceof List) {
                List list = (List) Phone.current();
                for (int i = 0; i < list.size(); i++) {
                    if (list.getString(i).equals(entry)) {
                        // The entry is selected first so that the Select command that follows acts
                        // on it.
                        list.setSelectedIndex(i, true);
                        // on the event thread, as the phone does, so that it never runs beside the
                        // hideNotify of the screen just left, which saves to the same record store
                        Phone.onEventThread(new Callable<Object>() {
                            public Object call() {
                                Phone.command("Select");
                                return null;
                            }
                        }, "select " + entry);
                        return;
                    }
                }
            }
            Phone.sleep(20);
        }
        // Reached only when no List held the entry within the polling time.
        fail("no menu with " + entry);
    }

    /** Chooses a setting and checks the alert that confirms it. */
    static void choose(String menu, String entry) {
        select(menu);
        select(entry);
        // The confirming alert carries the menu name as its title and the chosen entry as its
        // text.
        Alert alert = Phone.waitFor(Alert.class, 2000);
        assertEquals(menu, alert.getTitle());
        assertEquals(entry, alert.getString());
    }

    static int num(Object o, String name) {
        // Reads a private int field by reflection and unboxes it, so the field must hold an
        // Integer.
        return ((Integer) Phone.field(o, name)).intValue();
    }

    static int square(String s) {
        // Square index counts from a8 as 0, row by row. For "g5": ('8'-'5')*8 + ('g'-'a') = 3*8 +
        // 6 = 30; "a1" gives 56.
        return ('8' - s.charAt(1)) * 8 + s.charAt(0) - 'a';
    }

    static int[] board(ChessPuzzleMidlet m) {
        return (int[]) Phone.field(Phone.field(m, "m_Board"), "m_PieceArray");
    }

    static void assertBoard(String fen, ChessPuzzleMidlet m) {
        // Piece codes are the index in this string: K..P are 0..5, '.' at 6 is the empty-square
        // code, and k..p are 7..12.
        String pieces = "KQRBNP.kqrbnp";
        int[] b = board(m);
        int sq = 0;
        for (int i = 0; i < fen.length(); i++) {
            char c = fen.charAt(i);
            if (c >= '1' && c <= '8') {
                // A FEN digit stands for that many empty squares, each expected to hold code 6.
                for (int k = 0; k < c - '0'; k++) {
                    assertEquals(fen + " square " + sq, 6, b[sq++]);
                }
            } else if (c != '/') {
                assertEquals(fen + " square " + sq, pieces.indexOf(c), b[sq++]);
            }
        }
        // A well-formed FEN row set covers exactly 64 squares.
        assertEquals(64, sq);
    }

    /** New game from the menu; the first key takes the settings box away and loads the puzzle. */
    static FullCanvasScreen newGame(ChessPuzzleMidlet m) {
        select("New Game");
        FullCanvasScreen canvas = Phone.waitFor(FullCanvasScreen.class, 2000);
        dismiss(canvas);
        return canvas;
    }

    static void dismiss(FullCanvasScreen canvas) {
        // Each key press in these helpers is followed by a paint of the canvas before any state is
        // checked.
        Phone.key('1');
        Phone.paint(canvas);
    }

    static void cursorTo(ChessPuzzleMidlet m, FullCanvasScreen canvas, int target) {
        // At most 20 steps. Rows are matched first, then columns. From 36 (e4) to 56 (a1), rows =
        // 7 - 4 = 3 gives three presses of -2 to reach 60, then 56 < 60 gives four presses of -3:
        // seven steps in all.
        for (int n = 0; n < 20 && num(m, "m_HighLightSq") != target; n++) {
            int at = num(m, "m_HighLightSq");
            int rows = target / 8 - at / 8;
            // -1 moves up a row, -2 down, -3 left, -4 right, as the cursor arithmetic here
            // requires.
            Phone.key(rows < 0 ? -1 : rows > 0 ? -2 : target < at ? -3 : -4);
            Phone.paint(canvas);
        }
        assertEquals(target, num(m, "m_HighLightSq"));
    }

    /** Picks up the piece on one square and drops it on another; returns the message shown. */
    static String play(ChessPuzzleMidlet m, FullCanvasScreen canvas, String move) {
        cursorTo(m, canvas, square(move.substring(0, 2)));
        // The first press of -5 picks up the piece on the source square; the second press, after
        // moving, drops it on the target.
        Phone.key(-5);
        Phone.paint(canvas);
        cursorTo(m, canvas, square(move.substring(2)));
        Phone.key(-5);
        Phone.paint(canvas);
        // The message set by the move, such as "Correct" or "Try again", is returned.
        return (String) Phone.field(m, "m_AppMessage");
    }

    static int scoreRecord(int type) throws Exception {
        // Opened with createIfNecessary false, so the store must already exist. The record id is
        // the puzzle type, so record 2 holds Mate in 1's best time.
        RecordStore rs = RecordStore.openRecordStore("ChessScore1", false);
        byte[] r = rs.getRecord(type);
        rs.closeRecordStore();
        // Big-endian int. The first byte is left unmasked so its sign fills the top bits. Bytes
        // 0,0,0,77 give 77.
        return (r[0] << 24) | (r[1] & 255) << 16 | (r[2] & 255) << 8 | (r[3] & 255);
    }

    @Test
    public void splashLeadsToMainMenu() {
        // The main menu must list exactly these six entries in this order.
        start();
        List menu = Phone.waitFor(List.class, 2000);
        assertEquals("Chess Puzzle", menu.getTitle());
        String[] entries = { "New Game", "Puzzle Type", "Level", "Game Mode", "Top Score List", "Instructions" };
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], menu.getString(i));
        }
    }

    @Test
    public void newGameMovesCursorAndJudgesMoves() {
        ChessPuzzleMidlet m = start();
        FullCanvasScreen canvas = newGame(m);
        assertEquals(m.PUZZLE_SCR, m.m_CurrentScreen);
        assertBoard(PUZZLES[1][0], m);
        // The highlight starts on 36 (e4). A right step (-4) makes it 37, then an up step (-1)
        // makes it 29 (f5).
        assertEquals(36, num(m, "m_HighLightSq"));
        Phone.key(-4);
        Phone.paint(canvas);
        Phone.key(-1);
        Phone.paint(canvas);
        assertEquals(29, num(m, "m_HighLightSq"));

        // A wrong move leaves the board as it was after dismissal; the right answer moves on to
        // the second puzzle of the row.
        assertEquals("Try again", play(m, canvas, "a1a7"));
        dismiss(canvas);
        assertBoard(PUZZLES[1][0], m);
        assertEquals("Correct", play(m, canvas, PUZZLES[1][1]));
        dismiss(canvas);
        assertBoard(PUZZLES[1][2], m);
    }

    @Test
    public void everyPuzzleIsSolvedByItsAnswer() {
        ChessPuzzleMidlet m = start();
        String[] types = { "Mate in 1", "Mate in 2", "Avoid Mate", "Unguarded Piece" };
        for (int level = 1; level <= 2; level++) {
            choose("Level", level == 1 ? "Easy" : "Difficult");
            for (int c = 0; c < 4; c++) {
                choose("Puzzle Type", types[c]);
                // Row index c*2 + 2 - level: Easy (1) takes odd rows 1,3,5,7, Difficult (2) takes
                // even rows 0,2,4,6.
                String[] p = PUZZLES[c * 2 + 2 - level];
                FullCanvasScreen canvas = newGame(m);
                assertBoard(p[0], m);
                assertEquals("Correct", play(m, canvas, p[1]));
                dismiss(canvas);
                assertBoard(p[2], m);
                assertEquals("Correct", play(m, canvas, p[3]));
                dismiss(canvas);
                // After both puzzles of a row are solved, the first one comes back.
                assertBoard(p[0], m);
                // Key -7 leaves the canvas for the menu before the next settings change.
                Phone.key(-7);
            }
        }
    }

    @Test
    public void timedRunOfSixSetsRecordShownInTopScores() throws Exception {
        ChessPuzzleMidlet m = start();
        choose("Game Mode", "Timed");
        FullCanvasScreen canvas = newGame(m);
        assertEquals("Try again", play(m, canvas, "a1b1"));
        // After the wrong move the clock reads at least 30.
        assertTrue(num(m, "m_ClockCount") >= 30);
        dismiss(canvas);
        for (int i = 0; i < 6; i++) {
            assertEquals(i, num(m, "m_PuzzlesSolved"));
            // Alternates the two answers of row 1 (indices 1,3,1,3,...) to solve six puzzles in a
            // row. The sixth shows the trophy instead of "Correct".
            play(m, canvas, PUZZLES[1][1 + i % 2 * 2]);
            if (i < 5) {
                assertEquals("Correct", Phone.field(m, "m_AppMessage"));
                dismiss(canvas);
            }
        }
        assertTrue(((Boolean) Phone.field(m, "m_TrophyDisplayed")).booleanValue());
        Phone.paint(canvas);
        int time = scoreRecord(2);
        // The saved time lies between 30 and 59, so it prints as two digits after "00:".
        assertTrue(time >= 30 && time < 60);
        // High-score array index is one less than the record id: record 2 maps to
        // m_HighScoreArray[1].
        assertEquals(time, m.m_HighScoreArray[1].m_playerTime);
        Phone.key('1');
        Form scores = Phone.waitFor(Form.class, 2000);
        assertEquals("Top Score List", scores.getTitle());
        assertTrue(((StringItem) scores.get(0)).getText().startsWith("Mate in 1\n00:" + time + "\n"));
    }

    @Test
    public void resetClearsTopScores() throws Exception {
        ChessPuzzleMidlet m = start();
        // 77 s is shown as 01:17 in the Easy list.
        Phone.invoke(m, "UpdateHighScores", 77);
        select("Top Score List");
        select("Easy");
        Form scores = Phone.waitFor(Form.class, 2000);
        assertTrue(((StringItem) scores.get(0)).getText().startsWith("Mate in 1\n01:17\n"));
        Phone.command("Back");
        select("Reset");
        Form sure = Phone.waitFor(Form.class, 2000);
        assertTrue(((StringItem) sure.get(0)).getText().startsWith("Are you sure?"));
        Phone.command("OK");
        Phone.waitFor(List.class, 2000);
        // Confirming Reset zeroes both the stored record and the in-memory table.
        assertEquals(0, scoreRecord(2));
        assertEquals(0, m.m_HighScoreArray[1].m_playerTime);
    }

    @Test
    public void instructionsThenBackToMenu() {
        start();
        select("Instructions");
        Form form = Phone.waitFor(Form.class, 2000);
        assertEquals("Instructions", form.getTitle());
        String text = ((StringItem) form.get(0)).getText();
        assertTrue(text.indexOf("Mate in 2") > 0 && text.indexOf("Timed mode") > 0);
        Phone.command("Back");
        assertEquals("Chess Puzzle", Phone.waitFor(List.class, 2000).getTitle());

        // Left before the clock runs, nothing is saved; back from Instructions the menu keeps its entries.
        select("New Game");
        Phone.waitFor(FullCanvasScreen.class, 2000);
        // Key -7 leaves the new game before any key has dismissed the settings box.
        Phone.key(-7);
        select("Instructions");
        Phone.waitFor(Form.class, 2000);
        Phone.command("Back");
        List menu = Phone.waitFor(List.class, 2000);
        // Once a game is under way, "Continue" heads the menu, and the selection stays on the
        // entry last used.
        assertEquals("Continue", menu.getString(0));
        assertEquals("Instructions", menu.getString(menu.getSelectedIndex()));
    }

    @Test
    public void menuContinueAndNextPuzzle() {
        ChessPuzzleMidlet m = start();
        FullCanvasScreen canvas = newGame(m);
        assertBoard(PUZZLES[1][0], m);
        Phone.key(-7);
        select("Continue");
        // Continue shows the very same canvas object with the same puzzle, not a new one.
        assertSame(canvas, Phone.waitFor(FullCanvasScreen.class, 2000));
        assertBoard(PUZZLES[1][0], m);
        // Key -6 opens a menu holding "Next Puzzle", which loads the row's second puzzle.
        Phone.key(-6);
        select("Next Puzzle");
        Phone.waitFor(FullCanvasScreen.class, 2000);
        assertBoard(PUZZLES[1][2], m);
    }

    @Test
    public void settingsAndProgressSurviveRestartAndQuit() {
        ChessPuzzleMidlet m = start();
        choose("Level", "Difficult");
        choose("Game Mode", "Timed");
        FullCanvasScreen canvas = newGame(m);
        assertBoard(PUZZLES[0][0], m);
        assertEquals("Correct", play(m, canvas, PUZZLES[0][1]));
        dismiss(canvas);
        Phone.key(-7);
        List menu = Phone.waitFor(List.class, 2000);
        assertEquals("Continue", menu.getString(0));
        // Back on the main menu ends the MIDlet, so Phone.midlet() no longer returns the same
        // instance.
        Phone.command("Back");
        assertNotSame(m, Phone.midlet());

        m = start();
        assertEquals("Continue", Phone.waitFor(List.class, 2000).getString(0));
        // Settings come back from storage: type 1, mode 1 (Timed), level 2 (Difficult), and one
        // puzzle already solved.
        assertEquals(1, num(m, "m_PuzzleType"));
        assertEquals(1, num(m, "m_Mode"));
        assertEquals(2, num(m, "m_Level"));
        select("Continue");
        canvas = Phone.waitFor(FullCanvasScreen.class, 2000);
        dismiss(canvas);
        assertEquals(1, num(m, "m_PuzzlesSolved"));
        assertBoard(PUZZLES[0][2], m);
    }
}
