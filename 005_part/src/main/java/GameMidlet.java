/*
 * MIDlet entry point: the first start loads the text table, builds the music players and shows the
 * menu canvas, or shows an error alert if any step throws; destroy stops music and exits.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet for the game.
 *
 */
public class GameMidlet extends MIDlet {

    public MusicPlayer music;

    public void startApp() {
        // music doubles as the started flag: non-null skips setup on resume, and null after a
        // failure lets a later start retry.
        if (this.music == null) {
            try {
                TextResources.loadTexts("/texts.dat");

                this.music = new MusicPlayer();

                MenuCanvas menu = new MenuCanvas(this, true);
                Display.getDisplay(this).setCurrent(menu);
            } catch (Exception ex) {
                System.out.println(ex);
                this.music = null;
                Display.getDisplay(this).setCurrent(new Alert("Exception", ex.toString(), null, AlertType.ERROR));
            }
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        MusicPlayer.stopCurrent(0);
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
    }
}
