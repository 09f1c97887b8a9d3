import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The CrazyGems MIDlet: fills the game's texts and shows the PlayCanvas.
 */
public class CrazyGems extends MIDlet {

    /**
     * 0 help text, 1 in-game menu title, 2-5 its items, 6-7 save score hints, 8 score prefix, 9
     * name entry label, 10-12 bonus line prefixes, 13 bonus title. They are set here, before
     * PlayCanvas is first loaded.
     */
    static String[] texts = {
        "Line up three gems like the one at the bottom right on the bar to clear the level.\n"
            + "2 and 8 slide the column under the cursor up and down, 4 and 6 move the cursor, "
            + "5 shifts the bar one column to the right.\n"
            + "Three, four or five equal gems side by side on the bar score and are replaced; "
            + "each such row also counts for the bonus at the end of the level.\n"
            + "Every slide or shift costs one move. When the moves run out the game is over.",
        "Paused",
        "Resume",
        "Help",
        "End game",
        "Quit",
        "Save your",
        "score",
        "Score ",
        "Name",
        "Threes ",
        "Fours ",
        "Fives ",
        "Bonus"
    };
    PlayCanvas canvas;

    public void startApp() {
        if (canvas == null) {
            canvas = new PlayCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
