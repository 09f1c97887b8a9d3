import static org.junit.Assert.*;

import testkit.Phone;

/**
 * Starts the wolfs MIDlet and drives it. GameScreen keeps its game in statics, as a phone's fresh VM
 * would start them, so each test class runs in a JVM of its own.
 */
public abstract class Wolfs {

    static final int UP = -1, RIGHT = -4, FIRE = -5;

    GameScreen game;

    void start() {
        Phone.start("wolfs");
        game = Phone.waitFor(GameScreen.class, 3000);
        waitState(6);
    }

    void waitState(int state) {
        long end = System.currentTimeMillis() + 30000;
        while (GameScreen.state != state) {
            assertTrue("state " + state + " never came, it is " + GameScreen.state, System.currentTimeMillis() < end);
            Phone.sleep(10);
        }
    }

    /** A tap long enough for the 16 ms key poll and the 100 ms tick to see it. */
    void tap(int key) {
        Phone.press(key);
        Phone.sleep(120);
        Phone.release(key);
        Phone.sleep(250);
    }

    /** Moves the menu to the item and picks it. */
    void pick(int item) {
        while (GameScreen.menuIndex != item) {
            tap(RIGHT);
        }
        tap(FIRE);
    }

    void play() {
        pick(0);
        waitState(16);
    }

    boolean shows(int rgb) {
        int[] frame = Phone.paint(game);
        for (int i = 0; i < frame.length; i++) {
            if ((frame[i] & 0xffffff) == rgb) {
                return true;
            }
        }
        return false;
    }
}
