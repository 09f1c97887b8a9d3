/*
 * Adapts the platform canvas to a GameScreen: key presses and releases are turned into a shared
 * set of key codes and passed to the screen, visibility changes pause and resume it, and paint
 * draws through drawContent, which subclasses override. Painting goes straight to the screen
 * Graphics when the platform double-buffers, and otherwise through one offscreen image made on the
 * first paint. Each paint sets the screen's needsRender flag, which the screen's timer task clears
 * before its next update, so a new update waits until the previous frame has been drawn. setScreen
 * must be called before the canvas is shown or painted, since showNotify, hideNotify and paint use
 * screen without a null check.
 */
package com.daltevio.micro.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {

    protected GameScreen screen;

    private Graphics bufferGraphics = null;
    private Image buffer = null;

    public int width, height;
    public Font font;

    public GameCanvas() {
        // Size is read once at construction, and the help layout in CombatScreen reads width from
        // here.
        width = getWidth();
        height = getHeight();
        font = null;
    }

    public void showNotify() {
        screen.resume();
    }

    public void hideNotify() {
        screen.pause();
    }

    public void setScreen(GameScreen s) {
        screen = s;
    }

    public void keyPressed(int key) {
        try {
            // keyHeld is raised before dispatch, and keyReleased clears it only after the release
            // handler returns; exceptions from the handlers are caught here rather than passed to
            // the platform's event thread.
            screen.keyHeld = true;

            screen.onKeyPressed(normalizeKey(key));
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void keyReleased(int key) {
        try {
            screen.onKeyReleased(normalizeKey(key));
            screen.keyHeld = false;
        } catch(Exception ex) {}
    }

    private int normalizeKey(int key) {
        //convert real keycodes to a common set:
        //game actions become their action code, soft keys become KEY_FIRE
        int action = getGameAction(key);

        // A digit key that the device also reports as a game action is left alone, so for example
        // '2' comes back as its character code 50 rather than Canvas.UP, and CombatScreen tests
        // both forms.
        if(action==Canvas.UP && key!='2') {
            return Canvas.UP;
        } else

        if(action==Canvas.DOWN && (key!='8')) {
            return Canvas.DOWN;
        } else

        if(action==Canvas.LEFT && (key!='4')) {
            return Canvas.LEFT;
        } else

        if(action==Canvas.RIGHT && (key!='6')) {
            return Canvas.RIGHT;
        } else

        if(action==Canvas.FIRE && (key!='5')) {
            return Canvas.FIRE;
        }

        // Both soft keys map to the same KEY_FIRE code, so the screen cannot tell the left soft
        // key from the right one.
        if(key==-6 /*keyLeftSoft*/ || key==21 || key==-20) {
            return GameScreen.KEY_FIRE;
        }

        if(key==-7 /*keyRightSoft*/ || key==22 || key==-21) {
            return GameScreen.KEY_FIRE;
        }

        //pass through the numeric value
        return key;
    }

    protected void drawContent(Graphics g) {
        //override me!
    }

    /**
     * needsRender is set after the try block, so it is raised even when drawing throws, and the
     * timer keeps producing frames.
     */
    protected void paint(Graphics g) {
        try {
            if(font==null) font = Font.getDefaultFont();

            if(this.isDoubleBuffered()) {
                drawContent(g);
            } else {
                //if double buffering is disabled,
                //be sure to create our offscreen buffer
                //and a Graphic to draw it onscreen immediately
                if(buffer==null) {
                    // Created once, at the canvas size seen on the first paint, and reused for
                    // every later frame.
                    buffer = Image.createImage(getWidth(), getHeight());
                    bufferGraphics = buffer.getGraphics();
                }

                drawContent(bufferGraphics);

                g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch(Exception ex) {
             ex.printStackTrace();
        }

        //allow the next frame to be rendered
        screen.needsRender = true;
    }

}
