/*
 * Shows fixed Italian play instructions, and its OK command takes the display back to the
 * crossword canvas passed in.
 */
package fenlevio;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Istruzioni del gioco
 */
public class Help extends Form implements CommandListener {

    CruciverbaCanvas cruciverbaCanvas;
    /**
     * Typed as BACK but labelled OK; it is the only command on the form.
     */
    private Command ok = new Command("OK", Command.BACK, 1);

    public Help(CruciverbaCanvas c) {
        super("Help");
        cruciverbaCanvas = c;
        // The text describes multi-tap letter entry on keys 2 to 9 and the centre key cycling
        // across then down clues for "$" cells.
        this.append("Muovi il cursore con le frecce. Scrivi le lettere con i tasti da 2 a 9: "
                + "premi più volte lo stesso tasto per passare alla lettera successiva.\n"
                + "Le caselle con il quadratino hanno una definizione: premi il tasto centrale "
                + "per leggere l'orizzontale, premilo ancora per la verticale.\n"
                + "Dal menu: Lista mostra tutte le definizioni, Soluzione mostra lo schema risolto, "
                + "Partita facile, media e difficile cominciano un nuovo schema, Salva e Carica "
                + "Partita conservano una partita per livello.");
        this.addCommand(ok);
        this.setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        // Returns to the canvas given at construction rather than to whichever screen opened the
        // help.
        if (c == ok) {
            Display.getDisplay(Cruciverba.getInstance()).setCurrent(cruciverbaCanvas);
        }
    }
}
