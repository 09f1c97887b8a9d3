/*
 * Base for countdown objects that hold the time left in milliseconds, keep a rounded-up seconds
 * count for display, and call onExpire when the count reaches zero while active. Subclasses
 * override draw and onExpire. render only redraws when the shown seconds have changed or a start
 * is requested.
 */
package game.core.entity;

import game.engine.GameState;

import javax.microedition.lcdui.Graphics;

public abstract class TimedEntity {
    public boolean active = false;
    public boolean removed;
    public boolean visible;
    public boolean dirty = true;
    protected int remainingMs = 0;
    protected int remainingSeconds;
    protected int lastSeconds = -1;

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    public void kill() {
        removed = true;
        active = false;
    }

    public int getRemainingMs() {
        return remainingMs;
    }

    public void extend(int ms) {
        setRemaining(remainingMs + ms);
    }

    /**
     * Ignored after kill. Negative values clamp to zero, and reaching zero fires onExpire only for
     * an active timer, which is deactivated first so the expiry fires once.
     */
    public void setRemaining(int ms) {
        if (removed)
            return;
        if (ms < 0)
            ms = 0;
        remainingMs = ms;
        updateSeconds();
        if (ms == 0 && active) {
            deactivate();
            onExpire();
        }
    }

    /**
     * Visible timers already refresh in tick, so only hidden ones recompute here.
     */
    public int getSeconds() {
        if (!visible)
            updateSeconds();
        return remainingSeconds;
    }

    /**
     * Rounds up, so 1500 ms gives 2 seconds and 1000 gives 1. The dirty flag is raised only when
     * the whole-second value changes.
     */
    private void updateSeconds() {
        remainingSeconds = remainingMs / 1000;
        if (remainingMs % 1000 > 0)
            remainingSeconds++;
        if (remainingSeconds != lastSeconds) {
            lastSeconds = remainingSeconds;
            if (visible)
                dirty = true;
        }
    }

    /**
     * Unlike setRemaining, this does not clamp, so remainingMs may go below zero at expiry.
     */
    public void tick(int dt) {
        remainingMs -= dt;
        if (remainingMs > 0) {
            if (visible)
                updateSeconds();
            return;
        }
        deactivate();
        remainingSeconds = 0;
        dirty = true;
        onExpire();
    }

    public void render(Graphics g) {
        if (dirty || GameState.startRequested) {
            draw(g);
            dirty = false;
        }
    }

    public void draw(Graphics g) {
    }

    public void onExpire() {
    }
}
