import game.engine.GameState;

import testkit.Phone;

/** Steps shared by the 006 tests: start to the menu, wait for a state, hold a key, start level 1. */
final class Drive {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private Drive() {
    }

    /** Starts game.Main and waits until the menu takes commands (after its 10 timing frames). */
    static void toMenu() {
        Phone.start("game.Main");
        waitState(1);
        long end = System.currentTimeMillis() + 5000;
        while (GameState.sampleCount < GameState.STATS_THRESHOLD && System.currentTimeMillis() < end) {
            Phone.sleep(20);
        }
    }

    static void waitState(int state) {
        long end = System.currentTimeMillis() + 8000;
        while (GameState.instance == null || GameState.instance.state != state
                || GameState.instance.getCurrentScreen() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state + " not reached");
            }
            Phone.sleep(20);
        }
        Phone.sleep(100);
    }

    /** Holds a key long enough for the render loop to see it. */
    static void hold(int key, long millis) {
        Phone.press(key);
        Phone.sleep(millis);
        Phone.release(key);
        Phone.sleep(60);
    }

    static Object screen() {
        return GameState.instance.getCurrentScreen();
    }

    /** From the menu: level select, level 1's intro, then play. */
    static void startLevel() {
        Phone.command("Select");
        waitState(3);
        Phone.command("Select");
        waitState(5);
        Phone.command("Play");
        waitState(6);
    }
}
