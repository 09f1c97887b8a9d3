/*
 * Runs the application lifecycle: startApp shows a fresh GameCanvas, starts GameCore, creates
 * GameState on the first start only, and launches a RenderLoop. pauseApp and destroyApp stop that
 * loop by clearing loopThread, which the loop polls, then wait for it, release the canvas and stop
 * GameCore. Pausing also stores the state to resume, turning play into pause. Destroying saves
 * progress and clears started, so GameState is rebuilt on the next start.
 */
package game;

import game.engine.GameState;
import game.io.GameCore;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point.
 * Responsible for bootstrapping the canvas & render thread,
 * and forwarding application lifecycle events.
 */
public class Main extends MIDlet {

    public static boolean running;
    public static GameCanvas canvas;
    /**
     * Milliseconds between the last two RenderLoop frames, which GameCanvas.paint reads and caps
     * at 200.
     */
    public static long frameDelta;
    public static Thread loopThread;

    public static String platform;
    public static boolean platformUnknown;
    private boolean started;

    public static Display display;

    public Main() {
        // Stays true when reading microedition.platform throws.
        platformUnknown = true;
        try {
            platform = System.getProperty("microedition.platform");
            platformUnknown = false;
        } catch (Exception ex) {
        }
    }

    // ---- lifecycle ----

    public void startApp() throws MIDletStateChangeException {
        display = Display.getDisplay(this);

        canvas = new GameCanvas();
        display.setCurrent(canvas);
        GameCore.start(display.isColor(), display.numColors(), canvas);

        if (!started) {
            started = true;
            new GameState(this);
            // RenderLoop applies resumeState once the canvas is visible, so a fresh start enters
            // state 1 and a resume re-enters the stored state.
            GameState.instance.resumeState = 1;
        }

        synchronized (this) {
            if (loopThread == null) {
                loopThread = new RenderLoop(this);
            }
        }
        loopThread.start();
    }

    public void pauseApp() {
        joinLoopThread();
        if (GameState.instance != null) {
            int st = GameState.instance.state;
            if (st == GameState.STATE_PLAY) st = GameState.STATE_PAUSE;
            GameState.instance.resumeState = st;
        }
        releaseCanvas();
        running = false;
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        joinLoopThread();
        releaseCanvas();
        if (GameState.instance != null) {
            GameState.instance.saveProgress();
        }
        started = false;
        running = false;
    }

    private void releaseCanvas() {
        if (canvas != null) {
            canvas.dispose();
            canvas = null;
        }
        display = null;
        GameCore.stop();
    }

    private void joinLoopThread() {
        if (loopThread != null) {
            Thread t = loopThread;
            // Clearing the field first ends RenderLoop's loop, which runs only while
            // Main.loopThread is that thread; join then waits for the current frame to finish.
            loopThread = null;
            // a quit from RenderLoop's soft-key path runs on the loop thread, which ends by itself
            if (t != Thread.currentThread()) try { t.join(); } catch (InterruptedException e) { }
        }
    }

    public void quit() {
        try {
            destroyApp(true);
            // If destroyApp throws, notifyDestroyed is skipped.
            notifyDestroyed();
        } catch (MIDletStateChangeException e) {
        }
    }
}
