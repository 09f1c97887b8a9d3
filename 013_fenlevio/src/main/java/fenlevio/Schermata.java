/*
 * Splash canvas for the Cruciverba MIDlet. The constructor loads the icon and schedules a
 * CruciverbaTimer holding this screen. paint draws the icon and the title at the centre, and
 * cambiaSchermata puts a new CruciverbaCanvas on the midlet's display.
 */
package fenlevio;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Schermata iniziale: dopo tre secondi lascia il posto al cruciverba
 */
public class Schermata extends Canvas {

    private Cruciverba midlet;
    private Image icona;

    public Schermata(Cruciverba midlet) {
        this.midlet = midlet;
        try {
            icona = Image.createImage("/IconaCruciverba.png");
        } catch (IOException e) {
        }
        // Timer.schedule with a single delay runs the task once, 3000 ms after construction, on
        // the Timer's own thread.
        new Timer().schedule(new CruciverbaTimer(this), 3000);
    }

    protected void paint(Graphics g) {
        int w = this.getWidth();
        int h = this.getHeight();
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, w, h);
        // The BOTTOM anchor puts the icon just above the vertical middle, so the title drawn 5 px
        // below the middle never overlaps it.
        g.drawImage(icona, w / 2, h / 2, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(217, 19, 112);
        g.drawString("Cruciverba", w / 2, h / 2 + 5, Graphics.TOP | Graphics.HCENTER);
    }

    void cambiaSchermata() {
        Display.getDisplay(midlet).setCurrent(new CruciverbaCanvas(midlet));
    }
}
