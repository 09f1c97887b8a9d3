/*
 * Holds up, with the cheat off, until the level index leaves 0 within 30 s, then checks that level
 * 1 starts playing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import testkit.Phone;

public class LevelClearTest extends Wolfs {

    @Test
    public void reachingTheTopClearsTheLevel() {
        start();
        play();
        game.cheatActive = false;
        Phone.press(UP);
        long end = System.currentTimeMillis() + 30000;
        while (GameScreen.levelIndex == 0 && System.currentTimeMillis() < end) {
            Phone.sleep(20);
        }
        Phone.release(UP);
        assertEquals(1, GameScreen.levelIndex);
        waitState(16);
    }
}
