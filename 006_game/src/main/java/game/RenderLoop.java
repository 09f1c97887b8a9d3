/*
 * Runs the frame loop. It polls every 100 ms until the canvas is current, then sets up GameCore,
 * the buffer and the resume state. After that it repaints synchronously, with a 10 ms sleep after
 * each frame. It stops once Main.loopThread no longer refers to it, which Main arranges on pause
 * and destroy.
 */
package game;

import app.ui.base.BaseCanvas;
import game.engine.GameState;
import game.io.GameCore;

/**
 * Main game loop thread.
 * Waits until the canvas is shown, then runs the update + paint cycle.
 */
class RenderLoop extends Thread {

    private final Main owner;
    private long lastFrameTime;

    RenderLoop(Main owner) {
        this.owner = owner;
    }

    public void run() {
        while (Main.display.getCurrent() != Main.canvas) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) { }
        }

        GameCore.init(Main.canvas);
        Main.canvas.createBuffer();
        GameState.instance.setState(GameState.instance.resumeState, false);
        Main.running = true;

        while (Main.loopThread == this) {
            long now = System.currentTimeMillis();
            // The first frame leaves frameDelta unchanged, because there is no earlier timestamp
            // yet.
            if (lastFrameTime != 0L) {
                Main.frameDelta = now - lastFrameTime;
            }
            lastFrameTime = now;
            Main.canvas.repaint();
            Main.canvas.serviceRepaints();

            if (GameState.hasDirectUtils) {
                int act = GameCore.keys.getLastAction();
                if (act == BaseCanvas.leftSoftKey) {
                    Main.canvas.commandAction(GameCanvas.selectCommand, null);
                }
                if (act == BaseCanvas.rightSoftKey) {
                    Main.canvas.commandAction(GameCanvas.quitCommand, null);
                }
                if (!Main.running) {
                    // Once Main.running is false, for example after the quit command, the rest of
                    // the frame is skipped and the loop test on loopThread runs again.
                    continue;
                }
            }

            int bits = GameCore.keys.getActionBits();
            if (Main.canvas.active) {
                if ((bits & 0x10) != 0) {
                    // Raising pendingRestart and painting synchronously shows one blank frame
                    // before selectCommand reaches the current screen.
                    GameState.pendingRestart = true;
                    Main.canvas.repaint();
                    Main.canvas.serviceRepaints();
                    Main.canvas.commandAction(GameCanvas.selectCommand, null);
                }
            }

            try {
                Thread.sleep(10L);
            } catch (Exception e) { }
        }
    }
}
