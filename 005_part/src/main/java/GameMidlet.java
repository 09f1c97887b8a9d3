import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet for the game.
 *
 */
public class GameMidlet extends MIDlet {

    public MusicPlayer music;

    public void startApp() {
        if (this.music == null) {
            try {
                TextResources.loadTexts("/texts.dat");

                this.music = new MusicPlayer();

                MenuCanvas menu = new MenuCanvas(this, true);
                Display.getDisplay(this).setCurrent(menu);
            } catch (Exception ex) {
                System.out.println(ex);
            }
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean arg0) {
        MusicPlayer.stopCurrent(0);
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
    }
}
