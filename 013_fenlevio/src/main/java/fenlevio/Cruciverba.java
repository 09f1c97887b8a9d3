/*
 * MIDlet entry point that shows the start screen and keeps its own instance in a static field, so
 * other screens can reach the Display.
 */
package fenlevio;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Midlet per il gioco del cruciverba
 */
public class Cruciverba extends MIDlet implements CommandListener {

    Display display;
    Schermata schermata = new Schermata(this);
    /**
     * Set by the constructor; getInstance returns null until the MIDlet has been constructed.
     */
    private static Cruciverba crv;

    public Cruciverba() {
        display = Display.getDisplay(this);
        crv = this;

    }

    public void startApp() {
        // The platform calls this on start and on each resume, so the start screen is shown again
        // each time.
        display.setCurrent(schermata);
       
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command c, Displayable s) {
    }
    static Cruciverba getInstance() {
        return crv;
    }

    public Cruciverba restituisciIstanza() {
        return this;
    }
}
