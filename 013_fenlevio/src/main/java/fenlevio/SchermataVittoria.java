/*
 * Victory canvas that alternates between two icons. The constructor loads both icons, adds an OK
 * command with itself as the listener and starts a Timer that runs a CruciverbaTimer every 500 ms,
 * first after 500 ms. cambiaIcona flips the index that paint draws from and asks for a repaint.
 * Choosing OK cancels the timer and shows again the CruciverbaCanvas the screen was given.
 */
package fenlevio;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Schermata di vittoria: l'icona cambia ogni mezzo secondo, OK torna al cruciverba
 */
public class SchermataVittoria extends Canvas implements CommandListener {

    /**
     * The grid canvas to return to: OK shows this same instance again, so the solved puzzle stays
     * as it was rather than a new one being built.
     */
    CruciverbaCanvas cruciverbaCanvas;
    private Image[] icone = new Image[2];
    private int icona = 0;
    private Timer timer = new Timer();
    private Command ok = new Command("OK", Command.BACK, 1);

    public SchermataVittoria(CruciverbaCanvas c) {
        cruciverbaCanvas = c;
        try {
            icone[0] = Image.createImage("/IconaCruciverba.png");
            icone[1] = Image.createImage("/IconaVittoria.png");
        } catch (IOException e) {
        }
        this.addCommand(ok);
        this.setCommandListener(this);
        timer.schedule(new CruciverbaTimer(this), 500, 500);
    }

    void cambiaIcona() {
        // Toggles between the two slots of icone: 0 becomes 1 and 1 becomes 0.
        icona = 1 - icona;
        this.repaint();
    }

    protected void paint(Graphics g) {
        int w = this.getWidth();
        int h = this.getHeight();
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, w, h);
        g.drawImage(icone[icona], w / 2, h / 2, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(217, 19, 112);
        // Both lines are drawn below the middle, 20 px apart, under the icon.
        g.drawString("Complimenti!", w / 2, h / 2 + 5, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Cruciverba risolto", w / 2, h / 2 + 25, Graphics.TOP | Graphics.HCENTER);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == ok) {
            // Cancelling discards the repeating task, so it stops firing once the screen is left.
            timer.cancel();
            Display.getDisplay(Cruciverba.getInstance()).setCurrent(cruciverbaCanvas);
        }
    }
}
