/*
 * Builds a pickable list of the current schema's clues in file order, each labelled "Oriz." or
 * "Vert.". On Vai it takes the row and column from the chosen key and moves the crossword canvas
 * cursor there. Either command returns the display to the canvas.
 */
package fenlevio;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Elenco delle definizioni dello schema corrente: Vai porta il cursore sulla casella della
 * definizione scelta
 */
public class DefinizioniForm extends Form implements CommandListener {

    CruciverbaCanvas cruciverbaCanvas;
    /**
     * Taken once, when the form is built, so the list shows the schema current at that moment.
     */
    private Schema schema = Schema.corrente;
    private ChoiceGroup lista = new ChoiceGroup("Definizioni", Choice.EXCLUSIVE);
    private Command vai = new Command("Vai", Command.OK, 1);
    private Command indietro = new Command("Indietro", Command.BACK, 1);

    public DefinizioniForm(CruciverbaCanvas c) {
        super("Lista");
        cruciverbaCanvas = c;
        // List position i matches key position i, which commandAction depends on when it looks a
        // key up by the selected index.
        for (int i = 0; i < schema.chiavi.size(); i++) {
            String chiave = (String) schema.chiavi.elementAt(i);
            // Keys ending in "-" are across clues; any other key counts as down.
            lista.append((chiave.endsWith("-") ? "Oriz. " : "Vert. ") + schema.retDef(chiave), null);
        }
        this.append(lista);
        this.addCommand(vai);
        this.addCommand(indietro);
        this.setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == vai) {
            //chiave "colonna,riga-" o "colonna,riga|"
            String chiave = (String) schema.chiavi.elementAt(lista.getSelectedIndex());
            // For key "12,3-", the comma is at 2, so the column is 12 and the row is the text
            // between the comma and the last character, "3".
            int virgola = chiave.indexOf(',');
            cruciverbaCanvas.posizionaCursore(Integer.parseInt(chiave.substring(0, virgola)),
                    Integer.parseInt(chiave.substring(virgola + 1, chiave.length() - 1)));
        }
        // Both commands end here, so Indietro simply returns to the canvas.
        Display.getDisplay(Cruciverba.getInstance()).setCurrent(cruciverbaCanvas);
    }
}
