/*
 * Shows a credits screen: a white canvas with an image centred near the top and four lines of text
 * below the middle. Its OK command returns to the crossword canvas given to the constructor.
 */
package fenlevio;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Credits extends Canvas implements CommandListener {

    /**
     * Screen to return to when OK is pressed, kept from the constructor.
     */
    CruciverbaCanvas cruciverbaCanvas;
    Image media21;
    private Command ok = new Command("OK", Command.BACK, 1);

    public Credits(CruciverbaCanvas c) {
        cruciverbaCanvas = c;
        this.addCommand(ok);
        this.setCommandListener(this);
    }

    protected void paint(Graphics g) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // The lines are one height apart of the medium font they are drawn in.
        int altezza=font.getHeight();
        int w = this.getWidth();
        int h = this.getHeight();
              try{
        // The image is reloaded on every repaint; an IOException is ignored, leaving media21 as it
        // was.
        media21 = Image.createImage("/21media.png");
         }catch (IOException e) {}
        // Clears the whole canvas to white before drawing in black.
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, w, h);
        g.setColor(0, 0, 0);
        g.drawImage(media21, w / 2, 20, Graphics.TOP | Graphics.HCENTER);
        g.setFont(font);
        // Each line is left-anchored 50 pixels left of centre and bottom-anchored, so with h = 200
        // and a 15-pixel font the line bottoms fall at 100, 115, 130 and 145.
        g.drawString("Studio Esempio s.r.l.", w / 2 - 50, h / 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("La comunicazione", w / 2 - 50, h / 2 +altezza, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("Nel ventunesimo", w / 2 - 50, h / 2 +altezza*2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("Secolo", w / 2 - 50, h / 2 +altezza*3, Graphics.BOTTOM | Graphics.LEFT);

    }

    public void commandAction(Command c, Displayable d) {
        // Only OK is handled; it switches the display of the single MIDlet instance back to the
        // crossword canvas.
        if (c == ok) {
            Display.getDisplay(Cruciverba.getInstance()).setCurrent(cruciverbaCanvas);
        }
    }
}
