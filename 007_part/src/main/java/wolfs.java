/*
 * MIDlet entry: the constructor stores the Display statically, startApp shows the GameScreen built
 * with this MIDlet, destroyApp calls exitGame before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class wolfs extends MIDlet {


    public static Display display;
     private GameScreen screen = new GameScreen(this);

    public wolfs() {
	display = Display.getDisplay(this);

    }
    public void startApp() {
	display.setCurrent(screen);
	
    }

    public void pauseApp(){
    }

     public void destroyApp(boolean unconditional) { 
         screen.exitGame();
        notifyDestroyed(); 
    }
}
