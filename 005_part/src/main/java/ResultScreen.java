/*
 * Shows the level, mode, score and lives of the game the menu starts, as four outlined lines
 * centred on a black screen. The constructor stores these values, starts sound 0, schedules a
 * GameLoopTask on this screen every 100 ms and makes the screen current, so run repaints it on
 * that timer. Any key cancels the timer, swaps the sounds and shows a new MenuCanvas.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The screen the menu hands over to. Shows the level, mode, score and lives it
 * was handed, runs through GameLoopTask, and on any key returns to the title.
 *
 */
public class ResultScreen extends Canvas implements GameLoop {

    public GameMidlet midlet;
    public int level;
    public int gameMode;
    public int score;
    public int lives;
    private Timer timer;

    public ResultScreen(GameMidlet midlet, int level, int gameMode, int resultType, long lastKeyTime, int score,
            int lives, byte settings, String playerName) {
        this.midlet = midlet;
        this.level = level;
        this.gameMode = gameMode;
        this.score = score;
        this.lives = lives;
        // SoundEffects is created before playSound; the tests show sound 0 leaves the ambient
        // track playing while this screen is up.
        new SoundEffects();
        SoundEffects.playSound(0, 0);
        timer = new Timer();
        // The task is scheduled with no delay and a 100 ms period; it runs until keyPressed
        // cancels the timer.
        timer.schedule(new GameLoopTask(this), 0, 100);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void run() {
        this.repaint();
    }

    public void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);
        int x = this.getWidth() / 2;
        // Four lines start two font heights above the middle, so the block is centred: with height
        // 208 and a 16 px font, lines start at 72, 88, 104 and 120, filling 72 to 136 around 104.
        int y = this.getHeight() / 2 - 2 * font.getHeight();
        drawText(g, "Level " + level, x, y, Graphics.TOP | Graphics.HCENTER, 0x0000FF, 0xFFFFFF);
        drawText(g, "Mode " + gameMode, x, y + font.getHeight(), Graphics.TOP | Graphics.HCENTER, 0x0000FF, 0xFFFFFF);
        drawText(g, "Score " + score, x, y + 2 * font.getHeight(), Graphics.TOP | Graphics.HCENTER, 0x0000FF, 0xFFFFFF);
        drawText(g, "Lives " + lives, x, y + 3 * font.getHeight(), Graphics.TOP | Graphics.HCENTER, 0x0000FF, 0xFFFFFF);
    }

    public void keyPressed(int keyCode) {
        // Cancelling first stops the timer's repaints of this screen before it is replaced.
        timer.cancel();
        SoundEffects.stopSound(0);
        // Sound 0 is stopped and sound 1 played; the tests see the ambient track change state and
        // the effect track start on this key.
        SoundEffects.playSound(1, 1);
        Display.getDisplay(midlet).setCurrent(new MenuCanvas(midlet, false));
    }

    // Draws text in textColor over an outline in outlineColor.
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int outlineColor, int textColor) {
        // The text is drawn four times one pixel left, right, up and down in the outline colour,
        // then once at x, y on top, so the outline shows only round the letters.
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }
}
