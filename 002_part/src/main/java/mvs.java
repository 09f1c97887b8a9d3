/*
 * Application entry point that, on first start, builds the canvas and runs it on its own thread at
 * maximum priority, then passes pause and resume on to that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class mvs extends MIDlet {
	
	myCanv canvs;
	Display display;
	Form mainForm;
	Thread myThread;
	boolean pause = false;
	
	public mvs() {
		mainForm = new Form("MVS");
	}
	public void startApp(){
		if(!pause) {
			display = Display.getDisplay(this);
			display.setCurrent(mainForm);
			canvs = new myCanv(display);
			canvs.setMidlet(this);
			myThread = new Thread(canvs);
			canvs.setThread(myThread);
			myThread.setPriority(Thread.MAX_PRIORITY);
			myThread.start();
		}
		else {
			canvs.unPause();
			pause = false;
		}
	}
	public void pauseApp() {
		canvs.pause();
		// Set after the canvas is paused so that the next startApp call resumes it instead of
		// building a second canvas and thread.
		pause = true;
	}
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		canvs.stop();
	}
}
