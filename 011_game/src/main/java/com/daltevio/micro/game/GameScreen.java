/*
 * Base game loop driven by a TimerTask: each tick that is not paused counts a tick and a frame,
 * and when the canvas has finished the previous paint, it runs the onFrame update hook and then
 * forces a synchronous repaint. Subclasses fill in onFrame, onKeyPressed and onKeyReleased;
 * commands from the canvas arrive through commandAction as KEY_FIRE. The state, pause flag,
 * canvas, display and random source are static, so every instance shares them. setState and the
 * frame restarts zero frameCount, which subclasses use as the time spent in a state.
 */
package com.daltevio.micro.game;

import java.util.Random;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends TimerTask implements CommandListener {

    public static MIDlet midlet;
    public static GameCanvas canvas;
    public static long ticks;

    public boolean needsRender = true;
    public boolean keyHeld = false;
    public int lastKey = -1;

    public int frameCount = 0;

    public static short state = 0;

    public static Random random = new Random();

    public static final int SPEED_LIMIT = 16;
    public static final int KEY_FIRE = -2002;

    public static boolean paused = false;

    public void showCanvas(GameCanvas c) {
        // Relies on GameMidlet.instance, which the MIDlet constructor sets.
        display = Display.getDisplay(GameMidlet.instance);
        display.setCurrent(c);
        c.setCommandListener(this);
        canvas = c;
    }

    public void run(){
        if(!paused) {
            ticks++;

            //frame based animation
            frameCount++;

            //update/render
            if(needsRender) {
                // Cleared before the update and set again by GameCanvas.paint, so if the canvas
                // stops painting, onFrame stops too while ticks and frameCount keep counting.
                needsRender = false;

                //update handler
                onFrame();

                canvas.repaint();
                // serviceRepaints waits until the queued paint has run, so this tick's update is
                // on screen before run returns.
                canvas.serviceRepaints();
            }
        }
    }

    public void onFrame() {
        //empty by default
    }

    public void onKeyPressed(int keyCode) throws Exception {
        //empty by default
    }

    public void onKeyReleased(int key) throws Exception {
        //empty by default
    }

    private int passThrough(int key) {
        return key;
    }

    public synchronized void resetFrames(short seconds) {
        frameCount = 0;
    }

    public synchronized void restartFrames() {
        frameCount = 0;
    }

    public synchronized void setState(short s) throws Exception {
        frameCount = 0;
        state = s;
    }

    public int nextRandom() {
        // Math.abs leaves Integer.MIN_VALUE negative, so the result is non-negative in every case
        // but that one.
        return Math.abs(random.nextInt());
    }

    public void pause() {
        System.out.println("pause");
        
        // Only the counting and updating in run stop; key events from the canvas still reach the
        // screen while paused.
        paused = true; //stop

    }

    public void resume() {
        System.out.println("resume");
        paused = false; //start

    }

    public void commandAction(Command c, Displayable d) {
        //a command acts like the fire key
        try {
            // Every command, whichever was chosen, is treated as a fire press, and exceptions from
            // the handler are dropped.
            onKeyPressed(KEY_FIRE);
        } catch(Exception ex) {}
    }

    public static Display display;

}
