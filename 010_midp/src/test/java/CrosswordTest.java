/*
 * JUnit tests that drive the Crossword MIDlet on the headless testkit.Phone host. They start it
 * with a JAD's properties, wait for each screen, issue commands, keys and pointer events, and read
 * the canvas's private fields by reflection. The helper open picks a puzzle in the game list and
 * polls until the board offers Save or Delete, which the tests use as the sign that loading has
 * ended. answer goes through the clue list and the answer form. Record stores persist between
 * starts, so tests that save delete what they create.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.cynetra.crossword.game.midp.CrosswordCanvas;
import com.cynetra.crossword.model.Cell;
import com.cynetra.crossword.model.Puzzle;
import com.cynetra.midp.ui.SplashScreen;

import testkit.Phone;

public class CrosswordTest {

    /**
     * Starts the MIDlet with the test JAD's properties and waits up to 4 s for the list that
     * follows the splash.
     */
    private static List startToList() {
        Phone.start("com.cynetra.crossword.game.midp.Crossword", "--propertiesjad", "target/test-classes/Crossword.jad");
        return Phone.waitFor(List.class, 4000);
    }

    private static boolean hasCommand(Object d, String label) {
        // getCommands is reached by reflection; labels are compared with equals, so a label must
        // match exactly.
        Vector commands = (Vector) Phone.invoke(d, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }

    /** Picks the puzzle in the game list and waits until it is loaded on the board. */
    private static CrosswordCanvas open(String name) {
        List list = Phone.waitFor(List.class, 4000);
        // Every item with a matching text is selected; if none matches, the earlier selection
        // stays and Select opens that item.
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(name)) {
                list.setSelectedIndex(i, true);
            }
        }
        Phone.command("Select");
        CrosswordCanvas canvas = Phone.waitFor(CrosswordCanvas.class, 2000);
        // The canvas is current before its puzzle is loaded, so this polls every 20 ms for Save or
        // Delete and fails after 3 s.
        long end = System.currentTimeMillis() + 3000;
        while (!hasCommand(canvas, "Save") && !hasCommand(canvas, "Delete")) {
            assertTrue("puzzle loaded", System.currentTimeMillis() < end);
            Phone.sleep(20);
        }
        return canvas;
    }

    private static Puzzle puzzle(CrosswordCanvas canvas) {
        return (Puzzle) Phone.field(canvas, "puzzle");
    }

    private static String entries(Puzzle p, int row, int col, int length) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // Cells are indexed [column][row], so col + i walks along a row; for example,
            // entries(p, 3, 2, 3) reads cells [2][3], [3][3] and [4][3].
            sb.append(p.cells[col + i][row].entry);
        }
        return sb.toString();
    }

    /** Opens the clue list with the command, picks the clue and, for an answer, types it. */
    private static void answer(String command, int clue, String typed) {
        Phone.command(command);
        List questions = Phone.waitFor(List.class, 1000);
        questions.setSelectedIndex(clue, true);
        Phone.command("Answer");
        // With null, no form is awaited; the call only waits for the board to come back, as after
        // Cheat.
        if (typed != null) {
            type(typed);
        }
        Phone.waitFor(CrosswordCanvas.class, 1000);
    }

    private static void type(String typed) {
        Form form = Phone.waitFor(Form.class, 1000);
        ((TextField) form.get(0)).setString(typed);
        Phone.command("OK");
    }

    private static int count(int[] pixels, int rgb) {
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            // The top byte is masked off so only the red, green and blue bytes are compared.
            if ((pixels[i] & 0xffffff) == rgb) {
                n++;
            }
        }
        return n;
    }

    private static boolean storeExists(String name) {
        // listRecordStores returns null when the suite has no stores, hence the null check in the
        // loop.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void splashThenPuzzleList() {
        Phone.start("com.cynetra.crossword.game.midp.Crossword", "--propertiesjad", "target/test-classes/Crossword.jad");
        // The splash must be current right after start, before the list appears.
        assertTrue(Phone.current() instanceof SplashScreen);
        List list = Phone.waitFor(List.class, 4000);
        assertEquals("Crossword", list.getTitle());
        assertEquals("Big Grid", list.getString(1));
        assertEquals(3, list.size());
    }

    @Test
    public void openShowsGridWithClueNumbers() {
        startToList();
        CrosswordCanvas canvas = open("Starter");
        // A puzzle opens at zoom level 0.
        assertEquals(0, ((Byte) Phone.field(canvas, "zoomLevel")).byteValue());
        assertEquals(5, puzzle(canvas).width);
        // At least one pixel of this colour must appear in the painted board.
        assertTrue(count(Phone.paint(canvas), 0x800000) > 0);
        // Exit is offered on the game list, not on the board; it appears only after the quit flow,
        // as quitAsksToSaveYesAndNo shows.
        assertFalse(hasCommand(canvas, "Exit"));
    }

    @Test
    public void answerFromListAndByTap() {
        startToList();
        CrosswordCanvas canvas = open("Starter");
        // The answer is typed in lower case and stored in upper case.
        answer("Clues", 0, "cat");
        assertEquals("CAT", entries(puzzle(canvas), 0, 0, 3));
        // An answer marks the board as changed.
        assertTrue(((Boolean) Phone.field(canvas, "dirty")).booleanValue());

        int cellW = ((Integer) Phone.invoke(canvas, "getCellWidth")).intValue();
        int cellH = ((Integer) Phone.invoke(canvas, "getCellHeight")).intValue();
        int cols = ((Integer) Phone.invoke(canvas, "getColumns")).intValue();
        int rows = ((Integer) Phone.invoke(canvas, "getRows")).intValue();
        int footer = ((Integer) Phone.field(canvas, "footerHeight")).intValue();
        // The grid is centred in the canvas width, and in the height above the footer; for
        // example, a 240 px wide canvas with 5 columns of 40 px gives left = (240 - 200) / 2 = 20.
        int left = (canvas.getWidth() - cellW * cols) / 2;
        int top = (canvas.getHeight() - footer - cellH * rows) / 2;
        // upper right corner of the cell at column 2, row 3: the across word NET
        Phone.invoke(canvas, "pointerReleased", left + 2 * cellW + cellW - 2, top + 3 * cellH + 1);
        Form form = Phone.waitFor(Form.class, 1000);
        // The form's label is the clue's length label followed by its text.
        assertEquals("(3) Fishing mesh", form.get(0).getLabel());
        type("net");
        assertEquals("NET", entries(puzzle(canvas), 3, 2, 3));
    }

    @Test
    public void cheatRevealsOneWord() {
        startToList();
        CrosswordCanvas canvas = open("Starter");
        // The paint before the cheat gives the pixel count to compare against.
        int[] before = Phone.paint(canvas);
        // Fifth clue in the list; Cheat opens no answer form, so nothing is typed.
        answer("Cheat", 4, null);
        Cell town = puzzle(canvas).cells[2][1];
        // After the cheat, currentClue is the cheated clue: cell [2][1] belongs to it and [0][1]
        // does not.
        assertTrue(town.belongsTo((com.cynetra.crossword.model.Clue) Phone.field(canvas, "currentClue")));
        assertFalse(puzzle(canvas).cells[0][1].belongsTo((com.cynetra.crossword.model.Clue) Phone.field(canvas, "currentClue")));
        // The cheat adds pixels of this colour to the painted board.
        assertTrue(count(Phone.paint(canvas), 0x0000a0) > count(before, 0x0000a0));
        // The cheat changes only what is drawn; the cell's entry keeps its blank.
        assertEquals(' ', town.entry);
    }

    @Test
    public void solveUnsolveCheckUncheck() {
        startToList();
        CrosswordCanvas canvas = open("Starter");
        // cax differs from the solution CAT in its last letter, which gives Check something to
        // mark.
        answer("Clues", 0, "cax");
        Phone.command("Solve");
        assertTrue(((Boolean) Phone.field(canvas, "showAnswers")).booleanValue());
        Phone.command("Unsolve");
        assertFalse(((Boolean) Phone.field(canvas, "showAnswers")).booleanValue());
        // Before Check, no pixels of this colour are painted, even though a wrong letter is
        // entered.
        assertEquals(0, count(Phone.paint(canvas), 0xa06e00));
        Phone.command("Check");
        assertTrue(count(Phone.paint(canvas), 0xa06e00) > 0);
        Phone.command("Solve");
        // Solve clears the error display that Check turned on.
        assertFalse(((Boolean) Phone.field(canvas, "showErrors")).booleanValue());
        Phone.command("Check");
        Phone.command("Uncheck");
        assertEquals(0, count(Phone.paint(canvas), 0xa06e00));
        // After Uncheck, both Check and Solve are offered again.
        assertTrue(hasCommand(canvas, "Check") && hasCommand(canvas, "Solve"));
    }

    @Test
    public void zoomAndScroll() {
        startToList();
        // The larger grid is used so that zooming in leaves room to scroll.
        CrosswordCanvas canvas = open("Big Grid");
        // Two presses of pound raise the zoom from 0 to 2.
        Phone.key(Canvas.KEY_POUND);
        Phone.key(Canvas.KEY_POUND);
        assertEquals(2, ((Byte) Phone.field(canvas, "zoomLevel")).byteValue());
        // 6 and the RIGHT game key each scroll one column, and 8 one row, giving scrollX 2 and
        // scrollY 1.
        Phone.key(Canvas.KEY_NUM6);
        Phone.key(canvas.getKeyCode(Canvas.RIGHT));
        Phone.key(Canvas.KEY_NUM8);
        assertEquals(2, ((Integer) Phone.field(canvas, "scrollX")).intValue());
        assertEquals(1, ((Integer) Phone.field(canvas, "scrollY")).intValue());
        // 4 and UP each scroll back one step, to (1, 0).
        Phone.key(Canvas.KEY_NUM4);
        Phone.key(canvas.getKeyCode(Canvas.UP));
        assertEquals(1, ((Integer) Phone.field(canvas, "scrollX")).intValue());
        assertEquals(0, ((Integer) Phone.field(canvas, "scrollY")).intValue());
        // Three presses of star leave the zoom at 3.
        Phone.key(Canvas.KEY_STAR);
        Phone.key(Canvas.KEY_STAR);
        Phone.key(Canvas.KEY_STAR);
        assertEquals(3, ((Byte) Phone.field(canvas, "zoomLevel")).byteValue());
    }

    @Test
    public void saveRestartResumeAndDelete() {
        startToList();
        CrosswordCanvas canvas = open("Starter");
        // The fourth clue runs down column 0, so car fills cells [0][0], [0][1] and [0][2].
        answer("Clues", 3, "car");
        Phone.command("Save");
        Phone.waitFor(Alert.class, 1000);
        // The save creates a record store named after the puzzle.
        assertTrue(storeExists("Starter"));
        // the alert is dismissed and the board back before the restart, so that nothing of it runs during that
        Phone.command("OK");
        Phone.waitFor(CrosswordCanvas.class, 1000);

        // The MIDlet is restarted on the same host; the saved record store is still there.
        startToList();
        canvas = open("Starter");
        assertEquals("CAR", "" + puzzle(canvas).cells[0][0].entry + puzzle(canvas).cells[0][1].entry
                + puzzle(canvas).cells[0][2].entry);
        // A resumed puzzle offers Delete instead of Save.
        assertFalse(hasCommand(canvas, "Save"));
        // Delete removes the store and goes back to the list, so opening the puzzle again starts
        // from blank cells.
        Phone.command("Delete");
        Phone.waitFor(List.class, 1000);
        assertFalse(storeExists("Starter"));
        canvas = open("Starter");
        assertEquals(' ', puzzle(canvas).cells[0][0].entry);
    }

    @Test
    public void quitAsksToSaveYesAndNo() throws Exception {
        startToList();
        // The blink timer of the first board is kept for the check after the puzzle is reopened.
        java.util.Timer firstBlink = (java.util.Timer) Phone.field(open("Big Grid"), "blinkTimer");
        answer("Clues", 0, "planet");
        Phone.command("Quit");
        Phone.waitFor(List.class, 1000);
        // Answering No returns to the game list without saving; the store name has an underscore
        // where the list shows a space.
        Phone.command("No");
        Phone.sleep(200);
        assertSame(Phone.field(Phone.midlet(), "gameList"), Phone.current());
        assertFalse(storeExists("Big_Grid"));

        CrosswordCanvas canvas = open("Big Grid");
        try {
            // java.util.Timer.schedule throws IllegalStateException on a cancelled timer, so
            // reaching fail means reopening left the first timer running.
            firstBlink.schedule(new java.util.TimerTask() {
                public void run() {
                }
            }, 0);
            fail("the first puzzle's blink timer still runs");
        } catch (IllegalStateException cancelled) {
        }
        answer("Clues", 0, "planet");
        Phone.command("Quit");
        Phone.waitFor(List.class, 1000);
        // Yes saves before leaving, so the store exists right after.
        Phone.command("Yes");
        assertTrue(storeExists("Big_Grid"));
        // After Quit, the canvas offers Exit.
        assertTrue(hasCommand(canvas, "Exit"));
        // The store is removed so that later tests open Big Grid blank.
        RecordStore.deleteRecordStore("Big_Grid");
    }

    @Test
    public void failedLoadGoesBackToTheListWithoutSaveOrDelete() {
        startToList();
        List list = Phone.waitFor(List.class, 1000);
        // The third entry is a puzzle whose load fails; an Error alert shows, then the list comes
        // back within 5 s.
        list.setSelectedIndex(2, true);
        Phone.command("Select");
        Alert alert = Phone.waitFor(Alert.class, 2000);
        assertEquals("Error", alert.getTitle());
        Phone.waitFor(List.class, 5000);
        Phone.sleep(200);
        CrosswordCanvas canvas = (CrosswordCanvas) Phone.field(Phone.midlet(), "canvas");
        // After a failed load, the MIDlet's canvas must offer neither Save nor Delete.
        assertFalse(hasCommand(canvas, "Save") || hasCommand(canvas, "Delete"));
    }

    @Test
    public void helpAndAbout() {
        startToList();
        Phone.command("Help");
        Alert help = Phone.waitFor(Alert.class, 1000);
        assertEquals("Help", help.getTitle());
        // The help text contains its key description, and no {0} placeholder is left unreplaced.
        assertTrue(help.getString().indexOf("zooms in") > 0);
        assertEquals(-1, help.getString().indexOf("{0}"));
        // The alert is left by setting the game list current directly rather than by a command.
        Display.getDisplay(Phone.midlet()).setCurrent((List) Phone.field(Phone.midlet(), "gameList"));
        Phone.waitFor(List.class, 1000);
        Phone.command("About");
        Alert about = Phone.waitFor(Alert.class, 1000);
        // The About text starts with the name and a version line.
        assertTrue(about.getString().startsWith("Crossword\nversion 1.0.0"));
    }

    @Test
    public void exitEndsTheMidlet() {
        startToList();
        Object midlet = Phone.midlet();
        Phone.command("Exit");
        // After Exit, the host no longer returns the same MIDlet object.
        assertNotSame(midlet, Phone.midlet());
    }
}
