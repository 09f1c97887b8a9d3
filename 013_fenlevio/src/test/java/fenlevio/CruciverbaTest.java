/*
 * Drives the Cruciverba MIDlet through Phone. Each test starts the app and waits for the grid
 * canvas. It then sends raw key codes and picks menu commands. Finally it reads the canvas's
 * private fields, such as griglia, the pixel cursor and the scroll offsets, to check the cell
 * under the cursor, the letters written, the definition shown and the screens that follow.
 */
package fenlevio;

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import testkit.Phone;

public class CruciverbaTest {

    /**
     * Raw codes handed to keyPressed for movement and FIRE. Digit keys are sent as their
     * characters, whose codes 48 to 57 equal Canvas.KEY_NUM0 to KEY_NUM9.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static final String[] TASTI = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

    /**
     * Waiting up to 5000 ms lets the splash screen's 3000 ms delay pass before the grid canvas is
     * returned.
     */
    private static CruciverbaCanvas start() {
        Phone.start("fenlevio.Cruciverba");
        return Phone.waitFor(CruciverbaCanvas.class, 5000);
    }

    private static int i(Object o, String name) {
        return ((Integer) Phone.field(o, name)).intValue();
    }

    private static String[][] griglia(CruciverbaCanvas c) {
        return (String[][]) Phone.field(c, "griglia");
    }

    /**
     * Turns the pixel cursor into a grid cell the way Scrittura.scrivi does: the pixel offset
     * divided by the cell size, plus the scroll offset. For example, x equal to three cell widths
     * with delta_x 4 gives column 7.
     */
    private static void assertCursor(CruciverbaCanvas c, int col, int row) {
        assertEquals(col, i(c, "x") / i(c, "dim_x") + i(c, "delta_x"));
        assertEquals(row, i(c, "y") / i(c, "dim_y") + i(c, "delta_y"));
    }

    /** Types a letter with multi-tap; '0' first ends any cycle of the previous cell. */
    private static void type(char letter) {
        Phone.key('0');
        // The code '2' + k is the key of group k. indexOf is -1 outside the letter's group, so
        // only its own key is pressed, index + 1 times: 'S' is fourth in PQRS and gives four
        // presses of '7'.
        for (int k = 0; k < TASTI.length; k++) {
            for (int n = 0; n <= TASTI[k].indexOf(letter); n++) {
                Phone.key('2' + k);
            }
        }
    }

    @Test
    public void splashThenEasyGrid() {
        Phone.start("fenlevio.Cruciverba");
        // Checked right after start, before the 3000 ms delay hands over to the grid.
        assertTrue(Phone.current() instanceof Schermata);
        CruciverbaCanvas c = Phone.waitFor(CruciverbaCanvas.class, 5000);
        String[][] g = griglia(c);
        // The grid is indexed [column][row]. Typing writes a capital into a "$" cell and lowercase
        // into an empty "" cell, and "#" cells ignore keys.
        assertEquals(5, g.length);
        assertEquals(5, g[0].length);
        assertEquals("$", g[0][0]);
        assertEquals("", g[1][0]);
        assertEquals("#", g[4][0]);
        assertCursor(c, 0, 0);
        Phone.paint(c);
    }

    @Test
    public void cursorMovesOverBlackCellsAndScrolls() {
        CruciverbaCanvas c = start();
        Phone.key(DOWN);
        Phone.key(RIGHT);
        // Going right from (0,1) lands on (2,1): cell (1,1) is black in the easy grid, so the
        // cursor passes over it.
        assertCursor(c, 2, 1);
        Phone.command("Partita difficile");
        for (int k = 0; k < 9; k++) {
            Phone.key(RIGHT);
        }
        assertCursor(c, 9, 0);
        assertEquals(c.getWidth() / i(c, "dim_x"), i(c, "num_colonneSchermo"));
        // The last column sits at the right edge of the screen: with 6 columns on screen, for
        // example, delta_x is 10 - 6 = 4.
        assertEquals(10 - i(c, "num_colonneSchermo"), i(c, "delta_x"));
        for (int k = 0; k < 10; k++) {
            Phone.key(DOWN);
        }
        assertCursor(c, 9, 10);
        assertTrue(i(c, "delta_y") > 0);
        // The hard grid has 11 rows, so the scroll makes row 10 the last one visible.
        assertEquals(11 - i(c, "num_righeSchermo"), i(c, "delta_y"));
        Phone.paint(c);
        for (int k = 0; k < 10; k++) {
            Phone.key(LEFT);
            Phone.key(UP);
        }
        assertCursor(c, 0, 0);
        assertEquals(0, i(c, "delta_x"));
        assertEquals(0, i(c, "delta_y"));
    }

    @Test
    public void typingCyclesTheLettersOfAKey() {
        CruciverbaCanvas c = start();
        Phone.key('2');
        // Three presses of '2' cycle through A, B and C. The '6' after them is a different key, so
        // it starts again at M and replaces C.
        Phone.key('2');
        Phone.key('2');
        assertEquals("C", griglia(c)[0][0]);
        Phone.key('6');
        assertEquals("M", griglia(c)[0][0]);
        Phone.key(RIGHT);
        Phone.key('6');
        Phone.key('6');
        // Two presses in the new cell give its second letter, and the cell, which was empty, takes
        // lowercase.
        assertEquals("n", griglia(c)[1][0]);
        // '1' is below KEY_NUM2, which Scrittura.scrivi ignores, just as it ignores any key on a
        // black cell.
        Phone.key('1');
        assertEquals("n", griglia(c)[1][0]);
        Phone.invoke(c, "posizionaCursore", 1, 1);
        Phone.key('2');
        assertEquals("#", griglia(c)[1][1]);
    }

    @Test
    public void fireShowsHorizontalThenVerticalDefinition() {
        CruciverbaCanvas c = start();
        Phone.key(FIRE);
        // The first FIRE on a cell shows its horizontal definition, and the second shows its
        // vertical one.
        assertEquals("Distesa di acqua salata", Phone.field(c, "definizione"));
        Phone.paint(c);
        Phone.key(FIRE);
        assertEquals("Ha cinque dita", Phone.field(c, "definizione"));
        Phone.key(RIGHT);
        Phone.key(RIGHT);
        Phone.key(FIRE);
        assertEquals("La capitale d'Italia", Phone.field(c, "definizione"));
        assertTrue(i(c, "posDefX") != 0);
        Phone.key(LEFT);
        Phone.key(FIRE);
        assertEquals(0, i(c, "posDefX"));
        // Carica with nothing saved keeps the solution's capitals: FIRE on one without definitions
        Phone.command("Soluzione");
        Phone.command("Carica Partita");
        Phone.key(RIGHT);
        Phone.key(FIRE);
        assertEquals(0, i(c, "posDefX"));
        Phone.paint(c);
    }

    @Test
    public void theDefinitionPopupBreaksBetweenWords() {
        start();
        String[] partite = {"Partita facile", "Partita media", "Partita difficile"};
        for (int p = 0; p < partite.length; p++) {
            Phone.command(partite[p]);
            for (int i = 0; i < Schema.corrente.chiavi.size(); i++) {
                String d = Schema.corrente.retDef((String) Schema.corrente.chiavi.elementAt(i));
                // Every 30-character boundary needs a space on one side of it: for a 65-character
                // definition, the positions 29/30 and 59/60 are checked.
                for (int k = 30; k < d.length(); k += 30) {
                    assertTrue(d, d.charAt(k - 1) == ' ' || d.charAt(k) == ' ');
                }
            }
        }
    }

    @Test
    public void orizzontaleAndVerticaleCommands() {
        CruciverbaCanvas c = start();
        Phone.command("Defin. Orizzontale");
        assertEquals("Distesa di acqua salata", Phone.field(c, "definizione"));
        Phone.command("Defin. Verticale");
        assertEquals("Ha cinque dita", Phone.field(c, "definizione"));
        Phone.key(RIGHT);
        Phone.command("Defin. Verticale");
        // Cell (1,0) of the easy grid has a black cell below it, so it has no vertical word.
        assertTrue(((String) Phone.field(c, "definizione")).startsWith("Nessuna definizione"));
        Phone.paint(c);
    }

    @Test
    public void listaMovesTheCursorToTheChosenDefinition() {
        CruciverbaCanvas c = start();
        Phone.command("Partita difficile");
        Phone.command("Lista");
        Form lista = Phone.waitFor(DefinizioniForm.class, 1000);
        ChoiceGroup definizioni = (ChoiceGroup) lista.get(0);
        // The hard schema lists 29 definitions, with labels such as "Oriz. ...". Item 11 leads to
        // cell (6,10).
        assertEquals(29, definizioni.size());
        assertEquals("Oriz. Quando sorge il sole", definizioni.getString(11));
        definizioni.setSelectedIndex(11, true);
        Phone.command("Vai");
        assertSame(c, Phone.waitFor(CruciverbaCanvas.class, 1000));
        assertCursor(c, 6, 10);
        Phone.paint(c);
    }

    @Test
    public void soluzioneShowsTheSolution() {
        CruciverbaCanvas c = start();
        type('M');
        Phone.command("Soluzione");
        String[][] g = griglia(c);
        // Soluzione replaces the typed M with the solution's letters, and black cells stay "#".
        assertEquals("m", g[0][0]);
        assertEquals("A", g[1][0]);
        assertEquals("#", g[4][0]);
        Phone.key('2');
        assertEquals("m", g[0][0]);
        Phone.paint(c);
    }

    @Test
    public void partitaFacileMediaDifficileLoadTheThreeSchemas() {
        CruciverbaCanvas c = start();
        type('M');
        Phone.command("Partita media");
        // The medium schema is 7 by 7 and the hard one is 10 columns by 11 rows. Going back to the
        // easy one reloads it, so the typed M is gone.
        assertEquals(7, griglia(c).length);
        assertEquals(7, griglia(c)[0].length);
        assertEquals("$", griglia(c)[5][0]);
        Phone.command("Partita difficile");
        assertEquals(10, griglia(c).length);
        assertEquals(11, griglia(c)[0].length);
        Phone.command("Partita facile");
        assertEquals(5, griglia(c).length);
        assertEquals("$", griglia(c)[0][0]);
    }

    @Test
    public void salvaThenCaricaAfterARestart() throws Exception {
        CruciverbaCanvas c = start();
        Phone.command("Partita media");
        // 'S' goes into the "$" cell as a capital, and 'O' goes into the empty cell next to it in
        // lowercase.
        type('S');
        Phone.key(RIGHT);
        type('O');
        Phone.command("Salva Partita");
        RecordStore store = RecordStore.openRecordStore("Cruciverba2", false);
        assertEquals(7, store.getNumRecords());
        store.closeRecordStore();

        // A second start in the same test method is a restart that keeps the saved stores, and it
        // opens on the 5-column easy grid.
        c = start();
        assertEquals(5, griglia(c).length);
        Phone.command("Partita media");
        assertEquals("$", griglia(c)[0][0]);
        Phone.command("Carica Partita");
        // Loading restores the typed letters with their case and keeps the black cells and the "$"
        // cells.
        assertEquals("S", griglia(c)[0][0]);
        assertEquals("o", griglia(c)[1][0]);
        assertEquals("#", griglia(c)[4][0]);
        assertEquals("$", griglia(c)[5][0]);
        Phone.invoke(c, "posizionaCursore", 5, 0);
        Phone.key(FIRE);
        assertEquals("Porta la corona", Phone.field(c, "definizione"));
        // a store that cannot be written: the save stops without throwing
        new File("target/home/.microemulator/suite-null/Cruciverba1.rs").mkdirs();
        Phone.command("Partita facile");
        Phone.command("Salva Partita");
        assertSame(c, Phone.current());
    }

    @Test
    public void helpAndBack() {
        CruciverbaCanvas c = start();
        Phone.command("Help");
        Form help = Phone.waitFor(Help.class, 1000);
        assertEquals("Help", help.getTitle());
        Phone.command("OK");
        assertSame(c, Phone.waitFor(CruciverbaCanvas.class, 1000));
    }

    @Test
    public void creditsAndBack() {
        CruciverbaCanvas c = start();
        Phone.command("Credits");
        Phone.paint(Phone.waitFor(Credits.class, 1000));
        Phone.command("OK");
        assertSame(c, Phone.waitFor(CruciverbaCanvas.class, 1000));
    }

    @Test
    public void solvingTheGridShowsTheVictoryScreen() {
        CruciverbaCanvas c = start();
        // Rows of the easy solution, read as soluzione[row].charAt(col). Every white cell except
        // (4,4) is filled first.
        String[] soluzione = {"MARE#", "A#ORO", "NOME#", "O#A#S", "###TE"};
        for (int r = 0; r < 5; r++) {
            for (int col = 0; col < 5; col++) {
                if (soluzione[r].charAt(col) != '#' && !(r == 4 && col == 4)) {
                    Phone.invoke(c, "posizionaCursore", col, r);
                    type(soluzione[r].charAt(col));
                }
            }
        }
        Phone.invoke(c, "posizionaCursore", 4, 4);
        type('F');
        // F is wrong for (4,4), so risolto stays false, and E then completes the grid. The check
        // compares each cell in uppercase, so lowercase letters count as right.
        assertFalse((Boolean) Phone.field(c, "risolto"));
        type('E');
        assertTrue((Boolean) Phone.field(c, "risolto"));
        // Once the grid is solved, a DOWN key is expected to bring up the victory screen.
        Phone.key(DOWN);
        SchermataVittoria vittoria = Phone.waitFor(SchermataVittoria.class, 1000);
        int icona = i(vittoria, "icona");
        // 700 ms is longer than the 500 ms period of the icon timer.
        Phone.sleep(700);
        assertTrue(icona != i(vittoria, "icona"));
        Phone.paint(vittoria);
        Phone.command("OK");
        assertSame(c, Phone.waitFor(CruciverbaCanvas.class, 1000));
    }
}
