package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas: a Canvas that fills the whole screen. It holds no
 * commands, so the soft keys reach keyPressed with their own codes (-6 left, -7 right).
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
