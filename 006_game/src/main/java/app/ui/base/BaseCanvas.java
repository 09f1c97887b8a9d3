package app.ui.base;

import javax.microedition.lcdui.Canvas;

public abstract class BaseCanvas extends Canvas {

    // left and right soft-key codes, which RenderLoop reads as Select and Quit on DirectUtils devices
    public static int screenWidthUnused  = -6;
    public static int screenHeightUnused = -7;
}
