package app.timer;

import javax.microedition.lcdui.Canvas;

/**
 * Calls {@link #tick()} and then repaints its owner once every period while it runs. It is
 * created stopped.
 */
public abstract class Ticker implements Runnable {

    private final Canvas owner;
    private final long period;
    /**
     * The thread that runs the ticks, null while stopped
     */
    private Thread thread;

    public Ticker(final Canvas owner, final long period) {
        this.owner = owner;
        this.period = period;
    }

    public synchronized void setRunning(final boolean running) {
        if (running && thread == null) {
            thread = new Thread(this);
            thread.start();
        } else if (!running && thread != null) {
            // The old thread sees it is no longer the current one and ends after its sleep.
            thread = null;
            onStop();
        }
    }

    public void run() {
        final Thread me = Thread.currentThread();
        while (thread == me) {
            tick();
            owner.repaint();
            try {
                Thread.sleep(period);
            } catch (InterruptedException e) {
            }
        }
    }

    public abstract void tick();

    public abstract void onStop();
}
