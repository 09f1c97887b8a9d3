/*
 * Repaints the whole game canvas every sleepTime milliseconds on its own thread; while stop is
 * set, no repaint happens.
 */
import javax.microedition.lcdui.Canvas;

public class Run implements Runnable {
	Canvas mainscreen;
	volatile boolean stop = false;
	int sleepTime = 500;

	public Run(Canvas m) {
		mainscreen = m;
	}

	public void run() {
		while (true) {
			if (stop)continue;
			try {
				Thread.sleep(sleepTime);
			} catch (Exception e) {
			}
			mainscreen.repaint(0, 0, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT);
		}
	}
}
