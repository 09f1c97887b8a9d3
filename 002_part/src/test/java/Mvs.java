import java.util.function.BooleanSupplier;

import testkit.Phone;

/**
 * Starts mvs and waits on its game, which runs by itself at its own frame rate once the display
 * has painted it the first time.
 */
class Mvs {

    static myCanv start() {
        Phone.start("mvs");
        myCanv c = Phone.waitFor(myCanv.class, 5000);
        // the event thread paints it, as the display would, never beside the game's own repaints
        c.repaint();
        return c;
    }

    static void until(String what, long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what);
            Phone.sleep(5);
        }
    }

    /** Waits for the game mode. */
    static void mode(myCanv c, int mode, long ms) {
        until("game mode " + mode + " (is " + c.GAME_MODE + ")", ms, () -> c.GAME_MODE == mode);
    }

    /** Holds a key for about the given time. */
    static void hold(int key, long ms) {
        Phone.press(key);
        Phone.sleep(ms);
        Phone.release(key);
    }

    /** Presses a key for a little over two frames. */
    static void key(int key) {
        hold(key, 120);
    }

    /** Puts the stage's boss above the ship, one hit from its end. */
    static void boss(myCanv c) {
        c.objects.add(0, 2, c.x, 40, -1, -1);
        for (int i = 0; i < c.objects.objects[0].length; i++)
            if (c.objects.objects[0][i].type == 2) c.objects.objects[0][i].hitsNum = 1;
    }

    /** Through the intro and the title's Start into stage 1, after the ship's fly-in. */
    static void play(myCanv c) {
        mode(c, 1, 8000);
        key(-5);
        mode(c, 2, 5000);
        until("fly-in", 3000, () -> c.objects.mainEnterMode == 0);
    }
}
