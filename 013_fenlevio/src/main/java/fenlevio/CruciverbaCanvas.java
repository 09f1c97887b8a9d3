/*
 * Runs the crossword game screen: it draws the grid and the definition popup, moves the cursor,
 * and handles the menu commands for new games, definitions, the solution view and saving or
 * loading. The grid lives in griglia, indexed [column][row]. The screen shows a window of it
 * scrolled by delta_x/delta_y cells, while the cursor is kept in screen pixels x/y, so every cell
 * lookup is x / dim_x + delta_x and y / dim_y + delta_y. Key codes above the 0 key are handed to
 * Scrittura for typing, and the others go to Movimento for navigation or to Schema for definition
 * lookup. Commands swap grids, switch to solution mode or store the grid row by row in a record
 * store, and most paths end in repaint so that paint redraws from the shared fields.
 */
package fenlevio;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class CruciverbaCanvas extends Canvas implements CommandListener {

    /**
     * Indexed [column][row]. "#" is a black cell and "" an empty one. "$", or any non-empty string
     * equal to its own upper case, is treated as a cell carrying a definition. In solution mode,
     * lower case marks a correct entry and upper case a letter filled in from the solution.
     */
    private String griglia[][];
    /**
     * Cell size in pixels. It stays 20 unless the constructor finds a divisor of the screen width
     * between 19 and 22.
     */
    private int dim_x = 20;
    private int dim_y = 20;
    //comandi
    private final String ORIZ_COM = "Defin. Orizzontale";
    /**
     * The labels are also the keys commandAction compares against, so changing a label changes
     * both the menu text and the dispatch.
     */
    private final String VERT_COM = "Defin. Verticale";
    private final String SOLUZ = "Soluzione";
    private final String NUOVA_P1 = "Partita facile";
    private final String NUOVA_P2 = "Partita media";
    private final String NUOVA_P3 = "Partita difficile";
    private final String CREDITS = "Credits";
    private final String HELP = "Help";
    private final String SALVA = "Salva Partita";
    private final String CARICA = "Carica Partita";
    private final String LISTA_DEF = "Lista";
    //coordinate cursore
    private int x;
    /**
     * Pixel position of the cursor's top-left corner, kept at multiples of dim_x/dim_y so that
     * dividing by the cell size gives the on-screen column and row.
     */
    private int y;
    //altezza/larghezza schermo
    private int h;
    /**
     * Screen size, read once in the constructor.
     */
    private int w;
    //righe fisiche schermo, colonne fisiche schermo, righe effettive, colonne effettive
    private int num_righeSchermo;
    private int num_colonneSchermo;
    private int num_righeCruc;
    /**
     * Grid size, copied from Schema's static counts and refreshed each time a grid is built.
     */
    private int num_colonneCruc;
    //coordinate livello popup
    private int posDefX = 0;
    /**
     * The popup is drawn only while both values are nonzero. Every key press zeroes them, which
     * hides it.
     */
    private int posDefY = 0;

    //comandi
    private Command defOrizzontale = new Command(ORIZ_COM, Command.ITEM, 1);
    /**
     * All commands except listaDef are ITEM and are told apart by label. listaDef is BACK, so it
     * is handled in the separate BACK branch.
     */
    private Command defVerticale = new Command(VERT_COM, Command.ITEM, 1);
    private Command soluzione = new Command(SOLUZ, Command.ITEM, 1);
    private Command listaDef = new Command(LISTA_DEF, Command.BACK, 1);
    private Command nuovaPartita1 = new Command(NUOVA_P1, Command.ITEM, 1);
    private Command nuovaPartita2 = new Command(NUOVA_P2, Command.ITEM, 1);
    private Command nuovaPartita3 = new Command(NUOVA_P3, Command.ITEM, 1);
    private Command salva = new Command(SALVA, Command.ITEM, 1);
    private Command carica = new Command(CARICA, Command.ITEM, 1);
    private Command credits = new Command(CREDITS, Command.ITEM, 1);
    private Command help = new Command(HELP, Command.ITEM, 1);

    //variabili
    private Schema schema = new Schema();
    /**
     * Text shown in the popup; paint breaks it into lines of 30 characters.
     */
    private String definizione = null;
    /**
     * Position of the last FIRE press that opened a horizontal definition; -1 means none, so the
     * next press asks for horizontal.
     */
    private int x_prec = -1;
    private int y_prec = -1;
    /**
     * Scroll offset in cells: the grid column and row shown at the screen's top-left corner.
     */
    private int delta_x = 0;
    private int delta_y = 0;
    /**
     * While true, paint shows the corrected grid, typing and FIRE lookups are ignored, and five
     * commands are removed.
     */
    private boolean isSoluzione = false;
    /**
     * True only while SALVA forces the saving message to be painted.
     */
    private boolean isSalva = false;
    private final String S_SALVA = "Salvataggio in corso...";

    private Image vittoria;
    /**
     * When true, the next key at or below the 0 key opens the victory screen instead of
     * navigating.
     */
    private boolean risolto = false;

    /**
     * Public so that other classes can flag the puzzle as solved.
     */
    public void setRisolto(boolean risolto) {
        this.risolto = risolto;
    }

    /**
     * Costruttore che imposta la griglia e predispone lo schermo
     */
    public CruciverbaCanvas(Cruciverba cruciverba) {
        // Built first because posInizCursore and paint both index the grid.
        griglia = schema.costruisci();
        h = this.getHeight();
        w = this.getWidth();
        // Takes the smallest size in 19..22 that divides the width exactly. Example: width 176 is
        // not divisible by 19, 20 or 21 but is by 22, so cells are 22 pixels.
        for (int dim = 19; dim < 23; dim++) {
            if (w % dim == 0) {
                dim_x = dim;
                dim_y = dim;
                // Setting dim to 22 lets the loop's increment end it, so a larger divisor cannot
                // overwrite the first one found.
                dim = 22;
            }
        }
        isSoluzione = false;
        // The solution command removes five of these, and the new game and load commands add them
        // back.
        this.addCommand(defOrizzontale);
        this.addCommand(defVerticale);
        this.addCommand(soluzione);
        this.addCommand(nuovaPartita1);
        this.addCommand(nuovaPartita2);
        this.addCommand(nuovaPartita3);
        this.addCommand(salva);
        this.addCommand(carica);
        this.addCommand(listaDef);
        this.addCommand(credits);
        this.addCommand(help);
        this.setCommandListener(this);

        //imposto il numero di righe/colonne (schermo e cruciverba)
        num_righeSchermo = h / dim_y;
        num_colonneSchermo = w / dim_x;
        // The clamps below are repeated by posInizCursore, which also places the cursor.
        num_colonneCruc = Schema.num_colonne;
        num_righeCruc = Schema.num_righe;
        //lo schermo non mostra più celle di quante ne abbia il cruciverba
        if (num_colonneSchermo > num_colonneCruc) {
            num_colonneSchermo = num_colonneCruc;
        }
        if (num_righeSchermo > num_righeCruc) {
            num_righeSchermo = num_righeCruc;
        }

        posInizCursore();

        this.repaint();
    }

    /**
     * Disegna la griglia e le domande
     */
    protected void paint(Graphics g) {
        // Clear the whole screen, because each paint redraws everything from the fields.
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, w, h);

        g.setColor(0, 0, 0);
        if (isSalva) { //salvataggio in corso
            // Only reached during the synchronous repaint in SALVA.
            g.drawString(S_SALVA, (w / 2) - S_SALVA.length() + 10, h / 2,
                    Graphics.HCENTER | Graphics.BASELINE);
        } else {
            //disegno cursore
            if (griglia[x / dim_x + delta_x][y / dim_y + delta_y].equals("$")
                    || (griglia[x / dim_x + delta_x][y / dim_y + delta_y].equals(griglia[x / dim_x + delta_x][y / dim_y + delta_y].toUpperCase())
                    && !griglia[x / dim_x + delta_x][y / dim_y + delta_y].equals(""))) {
                // Yellow frame when the cursor's cell carries a definition (the same test used for
                // corner marks and FIRE), magenta otherwise.
                g.setColor(216, 220, 0);
            } else {
                g.setColor(217, 19, 112);
            }
            // In solution mode the frame is always magenta.
            if (isSoluzione) {
                g.setColor(217, 19, 112);
            }
            // The frame is a filled square with a white square inset by 3 pixels, leaving a
            // 3-pixel border. It is drawn before the grid, so the cell outlines are drawn over it.
            g.fillRect(x, y, dim_x, dim_y);
            g.setColor(255, 255, 255);
            g.fillRect(x + 3, y + 3, dim_x - 6, dim_y - 6);

            //disegno cruciverba
            g.setColor(0, 0, 0);
            if (isSoluzione == false) {
                for (int k = 0; k < num_righeSchermo; k++) {
                    for (int v = 0; v < num_colonneSchermo; v++) {
                        // Black cells are filled one pixel larger so they cover the outline shared
                        // with their neighbours.
                        if (griglia[v + delta_x][k + delta_y].equals("#")) {
                            g.fillRect(v * dim_x, k * dim_y, dim_x + 1, dim_y + 1);
                        } else {
                            g.drawRect(v * dim_x, k * dim_y, dim_x, dim_y);
                            // "$" cells show no letter, only the corner mark below.
                            if (griglia[v + delta_x][k + delta_y].equals("$") == false) {
                                // The letter sits at fixed offsets of 10 and 20 pixels from the
                                // cell corner, whatever the cell size.
                                g.drawString(griglia[v + delta_x][k + delta_y].toUpperCase(), v * dim_x + 10,
                                        k * dim_y + 20, Graphics.HCENTER | Graphics.BASELINE);
                            }
                            // Cells carrying a definition get a small filled square, a sixth of
                            // the cell in size, in the top-left corner.
                            if (griglia[v + delta_x][k + delta_y].equals("$")
                                    || (griglia[v + delta_x][k + delta_y].equals(griglia[v + delta_x][k + delta_y].toUpperCase())
                                    && !griglia[v + delta_x][k + delta_y].equals(""))) {
                                if (isSoluzione == false) {
                                    g.fillRect(v * dim_x + 2, k * dim_y + 2, dim_x / 6, dim_y / 6);
                                }
                            }
                        }
                    }
                }

                // posDefX is 1 whenever a popup is requested, and FIRE sets it to 0 to cancel.
                if (posDefX != 0 && posDefY != 0) {
                    g.setColor(255, 255, 255);
                    // A 50-pixel box whose width leaves a posDefX margin on each side.
                    g.fillRect(posDefX, posDefY, w - (posDefX * 2), 50);
                    g.setColor(217, 19, 112);
                    g.drawRect(posDefX, posDefY, w - (posDefX * 2), 50);
                    g.setColor(0, 0, 0);

                    // Up to three lines of 30 characters. Example: 75 characters become 0-30,
                    // 30-60 and 60-75; anything past 90 is cut off.
                    if (definizione.length() <= 30) {
                        g.drawString(definizione, posDefX + 2, posDefY + 15, Graphics.LEFT | Graphics.BASELINE);
                    } else if (definizione.length() <= 60) {
                        g.drawString(definizione.substring(0, 30), posDefX + 2, posDefY + 15, Graphics.LEFT | Graphics.BASELINE);
                        g.drawString(definizione.substring(30, definizione.length()), posDefX + 2, posDefY + 30, Graphics.LEFT | Graphics.BASELINE);
                    } else {
                        g.drawString(definizione.substring(0, 30), posDefX + 2, posDefY + 15, Graphics.LEFT | Graphics.BASELINE);
                        g.drawString(definizione.substring(30, 60), posDefX + 2, posDefY + 30, Graphics.LEFT | Graphics.BASELINE);

                        if (definizione.length() <= 90) {
                            g.drawString(definizione.substring(60, definizione.length()), posDefX + 2, posDefY + 45, Graphics.LEFT | Graphics.BASELINE);
                        } else {
                            g.drawString(definizione.substring(60, 90), posDefX + 2, posDefY + 45, Graphics.LEFT | Graphics.BASELINE);
                        }
                    }
                }
            } else { //SOLUZIONE !!

                for (int k = 0; k < num_righeSchermo; k++) {
                    for (int v = 0; v < num_colonneSchermo; v++) {
                        if (griglia[v + delta_x][k + delta_y].equals("#")) {
                            g.fillRect(v * dim_x, k * dim_y, dim_x + 1, dim_y + 1);
                        } else {
                            g.drawRect(v * dim_x, k * dim_y, dim_x, dim_y);
                            // A lower-case cell was entered correctly and is drawn black; an
                            // upper-case cell holds the solution letter and is drawn magenta.
                            if (griglia[v + delta_x][k + delta_y].equals(griglia[v + delta_x][k + delta_y].toUpperCase()) == false) {
                                g.setColor(0, 0, 0);
                            } else {
                                g.setColor(217, 19, 112);
                            }
                            g.drawString(griglia[v + delta_x][k + delta_y].toUpperCase(), v * dim_x + 10,
                                    k * dim_y + 20, Graphics.HCENTER | Graphics.BASELINE);
                            // Back to black so the next black cell is filled in the right colour.
                            g.setColor(0, 0, 0);
                        }
                    }
                }
            }
        }
    }

    protected void keyPressed(int keyCode) {
        // Any key hides an open popup.
        posDefX = 0;
        posDefY = 0;
        String ricerca;

        // Codes above the 0 key, digits 1 to 9 and any higher ones, go to typing.
        // The 0 key and negative codes go to navigation.
        if (keyCode > KEY_NUM0) {
            if (isSoluzione == false) {
                // Scrittura gets the cursor and scroll state and returns the grid to keep. Typing
                // is ignored while the solution is shown.
                griglia = Scrittura.scrivi(griglia, keyCode, dim_x, dim_y, delta_x, delta_y, x, y, this);
            }
        } else {
            if (risolto) {
                try {
                    // If the image fails to load, the exception is ignored and the victory screen
                    // is shown anyway.
                    vittoria = Image.createImage("/IconaCruciverba.png");
                } catch (IOException ex) {

                }
                // Cleared before switching screens, so returning to this canvas does not open the
                // victory screen again.
                risolto = false;
                SchermataVittoria sv = new SchermataVittoria(this);
                Display.getDisplay(Cruciverba.getInstance()).setCurrent(sv);
            } else {
                // Any navigation key resets Scrittura's character index.
                Scrittura.indexCar = 0; //azzero indice se si è scritto qualcosa
                int action = this.getGameAction(keyCode);
                int[] risultatoUp;
                int[] risultatoDown;
                int[] risultatoLeft;
                int[] risultatoRight;

                switch (action) {
                    case Canvas.UP:
                        // Each Movimento call returns {new pixel coordinate, new scroll offset}
                        // for the axis that moved.
                        risultatoUp = Movimento.up(griglia, delta_x, delta_y, x, y, dim_x, dim_y, num_righeCruc);
                        y = risultatoUp[0];
                        delta_y = risultatoUp[1];
                        break;
                    case Canvas.DOWN:
                        risultatoDown = Movimento.down(griglia, delta_x, delta_y, x, y, dim_x, dim_y, num_righeCruc, num_righeSchermo);
                        y = risultatoDown[0];
                        delta_y = risultatoDown[1];
                        break;
                    case Canvas.LEFT:
                        risultatoLeft = Movimento.left(griglia, delta_x, delta_y, x, y, dim_x, dim_y, num_colonneCruc);
                        x = risultatoLeft[0];
                        delta_x = risultatoLeft[1];
                        break;
                    case Canvas.RIGHT:
                        risultatoRight = Movimento.right(griglia, delta_x, delta_y, x, y, dim_x, dim_y, num_colonneCruc, num_colonneSchermo);
                        x = risultatoRight[0];
                        delta_x = risultatoRight[1];
                        break;
                    case Canvas.FIRE:
                        if (isSoluzione == false) {
                            if (griglia[x / dim_x + delta_x][y / dim_y + delta_y].equals("$")
                                    || (griglia[x / dim_x + delta_x][y / dim_y + delta_y].equals(griglia[x / dim_x + delta_x][y / dim_y + delta_y].toUpperCase())
                                    && !griglia[x / dim_x + delta_x][y / dim_y + delta_y].equals(""))) {

                                posDefX = 1;
                                // If the cursor is in the lower half of the visible rows, the
                                // popup goes at the top; otherwise it goes at the bottom.
                                if (y / dim_y > num_righeSchermo / 2) {
                                    posDefY = 1;
                                } else {
                                    // 50 for the box plus 5 pixels of margin from the bottom edge.
                                    posDefY = h - 50 - 5;
                                }

                                // The lookup key is "column,row" in grid cells, followed by "-"
                                // for horizontal or "|" for vertical.
                                ricerca = "" + (x / dim_x + delta_x) + "," + (y / dim_y + delta_y);

                                //una seconda pressione sulla stessa cella alterna orizzontale/verticale
                                if ((x + delta_x) == x_prec && (y + delta_y) == y_prec) {
                                    // Same spot as the previous press: ask for vertical and forget
                                    // the spot, so a third press returns to horizontal. Example:
                                    // presses on cell 3,4 look up 3,4-, then 3,4|, then 3,4-
                                    // again.
                                    ricerca += "|";
                                    x_prec = -1;
                                    y_prec = -1;
                                } else {
                                    ricerca += "-";
                                    x_prec = (x + delta_x);
                                    y_prec = (y + delta_y);
                                }
                                definizione = schema.retDef(ricerca);
                                // If the cell has no definition in the requested direction, the
                                // other direction is tried. If that has none either, no popup is
                                // shown.
                                if (definizione == null) {
                                    // Flip the last character to ask for the other direction.
                                    if (ricerca.substring(ricerca.length() - 1, ricerca.length()).equals("|")) {
                                        ricerca = ricerca.substring(0, ricerca.length() - 1) + "-";
                                    } else {
                                        ricerca = ricerca.substring(0, ricerca.length() - 1) + "|";
                                    }
                                    definizione = schema.retDef(ricerca);
                                }
                                if (definizione == null) {
                                    // Zeroing posDefX alone is enough to stop paint from drawing
                                    // the popup.
                                    posDefX = 0;
                                }
                            }
                        }
                        break;
                }
            }
        }
        // Always repaint, so the hidden popup and any cursor move show at once.
        this.repaint();
    }

    /**
     * Posiziona il cursore sulla cella indicata, scorrendo la vista se necessario
     * @param valX colonna della cella
     * @param valY riga della cella
     */
    public void posizionaCursore(int valX, int valY) {
        // Scrolls so the cursor sits no further right than the second-to-last visible column.
        // Example: with 12 visible and 16 total columns, valX 15 becomes screen column 10 with
        // delta_x 5.
        delta_x = 0;
        while (valX > num_colonneSchermo - 2) {
            valX--;
            delta_x++;
        }
        // Without this step the view would run past the grid. Continuing the example, 10 + 5 >= 15
        // gives delta_x 4 and screen column 11, so the view shows columns 4..15. The cell index
        // valX + delta_x does not change.
        if ((valX + delta_x) >= (num_colonneCruc - 1)) {
            delta_x--;
            valX++;
        }

        delta_y = 0;
        while (valY > num_righeSchermo - 2) {
            valY--;
            delta_y++;
        }
        if ((valY + delta_y) >= (num_righeCruc - 1)) {
            delta_y--;
            valY++;
        }

        // Back to pixels, the unit that paint and the key handlers expect for x and y.
        x = valX * dim_x;
        y = valY * dim_y;

        this.repaint();
    }

    protected void keyRepeated(int keyCode) {
        // Held keys repeat the full press handling, including hiding the popup.
        this.keyPressed(keyCode);
    }

    /**
     * Metodo che imposta il comportamento previsto per i comandi del cellulare
     * @param c Comando
     * @param d Displayable
     */
    public void commandAction(Command c, Displayable d) {
        int tipo = c.getCommandType();
        if (tipo == Command.ITEM) {
            if (c.getLabel().equals(HELP)) {
                Help help = new Help(this);
                Display.getDisplay(Cruciverba.getInstance()).setCurrent(help);
            }

            if (c.getLabel().equals(CREDITS)) {
                Credits credits = new Credits(this);
                Display.getDisplay(Cruciverba.getInstance()).setCurrent(credits);
            }

            if (c.getLabel().equals(ORIZ_COM)) {
                // Popup placement matches FIRE in keyPressed.
                posDefX = 1;
                if (y / dim_y > num_righeSchermo / 2) {
                    posDefY = 1;
                } else {
                    posDefY = h - 50 - 5;
                }
                // Unlike FIRE, this always asks for one direction and does not fall back to the
                // other.
                String ricerca = "" + (x / dim_x + delta_x) + "," + (y / dim_y + delta_y) + "-";
                definizione = schema.retDef(ricerca);
                if (definizione == null) {
                    // The first phrase is padded to exactly 30 characters so that the rest wraps
                    // onto the popup's second line.
                    definizione = "Nessuna definizione           Orizzontale su questa cella";
                }
                this.repaint();
            }
            if (c.getLabel().equals(VERT_COM)) {
                posDefX = 1;
                if (y / dim_y > num_righeSchermo / 2) {
                    posDefY = 1;
                } else {
                    posDefY = h - 50 - 5;
                }

                String ricerca = "" + (x / dim_x + delta_x) + "," + (y / dim_y + delta_y) + "|";
                definizione = schema.retDef(ricerca);
                if (definizione == null) {
                    definizione = "Nessuna definizione           Verticale su questa cella";
                }
                this.repaint();
            }
            if (c.getLabel().equals(SOLUZ)) {
                // Saving, definitions and the list are not offered in solution mode; new game and
                // load add them back.
                this.removeCommand(salva);
                this.removeCommand(defOrizzontale);
                this.removeCommand(defVerticale);
                this.removeCommand(soluzione);
                this.removeCommand(listaDef);
                String[][] soluzioni = schema.soluzione();
                isSoluzione = true;
                // Rewrites the grid in place. A correct entry becomes lower case; any other cell,
                // including an empty one, is replaced by the upper-case solution. Example: player
                // "A" against solution "A" becomes "a", and "" against "B" becomes "B".
                for (int k = 0; k < num_righeCruc; k++) {
                    for (int v = 0; v < num_colonneCruc; v++) {
                        if (griglia[v][k].toUpperCase().equals(soluzioni[v][k])) {
                            griglia[v][k] = griglia[v][k].toLowerCase();
                        } else {
                            griglia[v][k] = soluzioni[v][k].toUpperCase();
                        }
                    }
                }
                this.repaint();

            }
            if (c.getLabel().equals(SALVA)) {
                // Each grid has its own store; any path other than the first two uses Cruciverba3.
                String schemaRestituito = schema.getSchema();
                String nomeRecordStore = "Cruciverba1";
                if (schemaRestituito.equals("/Schema")) {
                    nomeRecordStore = "Cruciverba1";
                } else if (schemaRestituito.equals("/Schema2")) {
                    nomeRecordStore = "Cruciverba2";
                } else {
                    nomeRecordStore = "Cruciverba3";
                }
                isSalva = true;
                this.repaint();
                // serviceRepaints makes the saving message appear before the store work begins.
                this.serviceRepaints();
                for (int j = 0; j < 10000; j++) {
                    // Only resets the flag; the message stays on screen until the repaint at the
                    // end.
                    isSalva = false;
                }
                RecordStore store = null;
                try {
                    try {
                        // Deleting first means the new store starts its record IDs at 1 and keeps
                        // no old rows. The failure when no store exists yet is ignored.
                        RecordStore.deleteRecordStore(nomeRecordStore);
                    } catch (RecordStoreException ecc) {
                    }
                    // If the store cannot be opened, the save stops with nothing written.
                    store = RecordStore.openRecordStore(nomeRecordStore, true);
                } catch (RecordStoreException ex) {
                    ex.printStackTrace();
                    return;
                }

                // One record per grid row, added in row order, so record ID r + 1 holds row r for
                // CARICA.
                for (int r = 0; r < num_righeCruc; r++) {
                    byte riga[] = new byte[num_colonneCruc];
                    for (int s = 0; s < riga.length; s++) {
                        if (griglia[s][r].equals("") == false) {
                            // Keeps the low 8 bits of the cell's first character; empty cells stay
                            // 0, which CARICA reads back as "".
                            riga[s] = (byte) griglia[s][r].charAt(0);
                        }
                    }
                    try {
                        store.addRecord(riga, 0, riga.length);
                    } catch (RecordStoreException ex) {
                        // A failed row is only printed, and the loop goes on with the next row.
                        ex.printStackTrace();
                    }
                }
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ex) {
                    ex.printStackTrace();
                }
                this.repaint();
            }
            if (c.getLabel().equals(NUOVA_P1)) {
                // The three new-game branches differ only in the schema path.
                schema.setSchema("/Schema");
                griglia = schema.costruisci();
                // Grid sizes must be refreshed because each schema can have different dimensions.
                num_colonneCruc = Schema.num_colonne;
                num_righeCruc = Schema.num_righe;
                // Leaving solution mode puts back the commands that SOLUZ removed.
                if (isSoluzione == true) {
                    isSoluzione = false;
                    this.addCommand(salva);
                    this.addCommand(defOrizzontale);
                    this.addCommand(defVerticale);
                    this.addCommand(soluzione);
                    this.addCommand(listaDef);
                }
                // Recomputes the visible window for the new grid size and resets the cursor.
                posInizCursore();
                this.repaint();
            }
            if (c.getLabel().equals(NUOVA_P2)) {
                schema.setSchema("/Schema2");
                griglia = schema.costruisci();
                num_colonneCruc = Schema.num_colonne;
                num_righeCruc = Schema.num_righe;
                if (isSoluzione == true) {
                    isSoluzione = false;
                    this.addCommand(salva);
                    this.addCommand(defOrizzontale);
                    this.addCommand(defVerticale);
                    this.addCommand(soluzione);
                    this.addCommand(listaDef);
                }
                posInizCursore();
                this.repaint();
            }
            if (c.getLabel().equals(NUOVA_P3)) {
                schema.setSchema("/Schema3");
                griglia = schema.costruisci();
                num_colonneCruc = Schema.num_colonne;
                num_righeCruc = Schema.num_righe;
                if (isSoluzione == true) {
                    isSoluzione = false;
                    this.addCommand(salva);
                    this.addCommand(defOrizzontale);
                    this.addCommand(defVerticale);
                    this.addCommand(soluzione);
                    this.addCommand(listaDef);
                }
                posInizCursore();
                this.repaint();
            }
            if (c.getLabel().equals(CARICA)) {
                // Uses the same naming as SALVA, so a load reads the save of the grid currently
                // selected.
                String schemaRestituito = schema.getSchema();
                String nomeRecordStore = "Cruciverba1";
                if (schemaRestituito.equals("/Schema")) {
                    nomeRecordStore = "Cruciverba1";
                } else if (schemaRestituito.equals("/Schema2")) {
                    nomeRecordStore = "Cruciverba2";
                } else {
                    nomeRecordStore = "Cruciverba3";
                }
                if (isSoluzione == true) {
                    isSoluzione = false;
                    this.addCommand(salva);
                    this.addCommand(defOrizzontale);
                    this.addCommand(defVerticale);
                    this.addCommand(soluzione);
                    this.addCommand(listaDef);
                }
                int r = 0;
                try {
                    // Passing true creates the store if it is missing; the loop then finds no
                    // records and the grid stays unchanged.
                    RecordStore recordStore = RecordStore.openRecordStore(nomeRecordStore, true);
                    // Record IDs 1..n map to rows 0..n-1, because SALVA always rewrites a fresh
                    // store.
                    for (int i = 1; i <= recordStore.getNumRecords(); i++) {
                        byte[] record = recordStore.getRecord(i);
                        for (int s = 0; s < record.length; s++) {
                            // A 0 byte was an empty cell when saved.
                            if (record[s] == 0) {
                                griglia[s][r] = "";
                            } else {
                                griglia[s][r] = ((char) record[s]) + "";
                            }
                        }
                        r++;
                    }
                    recordStore.closeRecordStore();
                } catch (RecordStoreException ex) {
                    ex.printStackTrace();
                }
                posInizCursore();
                schema.caricaDef();
                this.repaint();
            }
        } else if (tipo == Command.BACK) {
            // The definitions list replaces this canvas on the display; any failure while building
            // it is only printed.
            if(c.getLabel().equals(LISTA_DEF)) {
                try {
                    Display.getDisplay(Cruciverba.getInstance()).setCurrent(new DefinizioniForm(this));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Metodo privato che trova le coordinate iniziali del cursore
     */
    private void posInizCursore() {
        //la vista si adatta alla griglia in gioco, che cambia con le partite
        num_righeSchermo = Math.min(h / dim_y, num_righeCruc);
        num_colonneSchermo = Math.min(w / dim_x, num_colonneCruc);
        // The cursor starts at the top-left of the screen with no scrolling.
        x = 0;
        y = 0;
        delta_x = 0;
        delta_y = 0;
        // If the corner is black, scan right along row 0 for the first cell that is not "#".
        // Example: two black cells followed by a letter give x = 2 * dim_x. The loop has no bound,
        // so row 0 must contain a non-black cell.
        if (griglia[x][y].equals("#")) {
            boolean trovata = false;
            int offset = 1;
            while (trovata == false) {
                if (!griglia[x + offset][y].equals("#")) {
                    trovata = true;
                    x += (dim_x * offset);
                }
                offset++;
            }
        }
    }
}
