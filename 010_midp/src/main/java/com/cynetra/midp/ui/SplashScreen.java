/*
 * A Canvas that shows a splash for a fixed time and then hands the display to the next screen. It
 * paints a white background, then an optional image centred near the top, then each text line
 * centred below it in the default font. Each time the canvas is shown, it schedules a one-shot
 * timer that sets the next displayable current after millis milliseconds.
 */
package com.cynetra.midp.ui;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows an image (may be null) above lines of text (may be null), then sets the next screen current
 * once it has been shown for the given time.
 */
public class SplashScreen extends Canvas
{
    private Display display;
    private Displayable next;
    private Image image;
    private String[] lines;
    private int millis;

    public SplashScreen(Display display, Displayable next, Image image, String[] lines, int millis)
    {
        this.display = display;
        this.next = next;
        this.image = image;
        this.lines = lines;
        this.millis = millis;
    }

    protected void showNotify()
    {
        // Each showNotify starts a fresh Timer with a single task. The switch runs on that timer's
        // thread after millis milliseconds, whether or not this canvas is still current.
        new Timer().schedule(new TimerTask()
        {
            public void run()
            {
                display.setCurrent(next);
            }
        }, millis);
    }

    protected void paint(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        // A 4 px top margin; the image and the text are stacked downward from here.
        int y = 4;
        if (image != null)
        {
            g.drawImage(image, getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
            // The text starts 4 px below the image; for example, an image 40 px high puts the
            // first line at y = 4 + 40 + 4 = 48.
            y += image.getHeight() + 4;
        }
        g.setColor(0);
        Font font = Font.getDefaultFont();
        g.setFont(font);
        // With lines null, no text is drawn and only the background and image show.
        for (int i = 0; lines != null && i < lines.length; i++)
        {
            g.drawString(lines[i], getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += font.getHeight();
        }
    }
}
