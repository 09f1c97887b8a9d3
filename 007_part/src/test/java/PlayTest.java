/*
 * In play, checks that the wall tile is drawn and still drawn after a second canvas is built, that
 * holding up moves the player and fires a bullet, and that a fire tap spends one bomb whose
 * explosion later leaves the screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import testkit.Phone;

public class PlayTest extends Wolfs {

    @Test
    public void playShowsTheMapMovesFiresAndBombs() {
        start();
        play();
        assertTrue("the wall tile is on screen", shows(0x806040));
        // another canvas built while this one plays keeps its own screen image
        new GameCanvas() {
        };
        assertTrue("the map stays on screen", shows(0x806040));
        int y = GameScreen.playerY;
        Phone.press(UP);
        Phone.sleep(400);
        boolean fired = false;
        for (int i = 0; i < 4; i++) {
            fired |= GameScreen.bulletState[i] != 0;
        }
        Phone.release(UP);
        assertTrue(GameScreen.playerY < y);
        assertTrue("moving fires", fired);
        int bombs = GameScreen.bombs;
        tap(FIRE);
        assertEquals(bombs - 1, GameScreen.bombs);
        // Waits for the bomb to finish, then 250 ms more for a repaint, before looking for the
        // explosion colour.
        while (GameScreen.bombState != 0) {
            Phone.sleep(10);
        }
        Phone.sleep(250);
        assertFalse("the explosion leaves no trace", shows(0xffa000));
    }
}
