package app.res;

import javax.microedition.lcdui.Image;

/**
 * The game's images, /img/0.png to /img/24.png, by index.
 */
public class Resources {

    public static Image load(final int index) {
        try {
            return Image.createImage("/img/" + index + ".png");
        } catch (java.io.IOException e) {
            throw new RuntimeException("/img/" + index + ".png");
        }
    }
}
