package app.ui.base;

import javax.microedition.lcdui.Canvas;

public abstract class BaseCanvas extends Canvas {

    // left and right soft-key codes, which RenderLoop reads as Select and Quit on DirectUtils devices
    public static int leftSoftKey  = -6;
    public static int rightSoftKey = -7;
}
