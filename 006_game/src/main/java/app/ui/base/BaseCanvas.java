package app.ui.base;

import javax.microedition.lcdui.Canvas;

public abstract class BaseCanvas extends Canvas {

    // each initializer reads its own field, so both stay 0
    public static int screenWidthUnused  = BaseCanvas.screenWidthUnused;
    public static int screenHeightUnused = BaseCanvas.screenHeightUnused;
}
