/*
 * Types the seven-key cheat code on the menu and checks that the flag is set and the menu image
 * changes; then, in play, it forces player mode 4 and waits for mode 2 with the lives unchanged.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import testkit.Phone;

public class CheatTest extends Wolfs {

    @Test
    public void theCheatKeepsLivesOnADeath() {
        start();
        int[] menu = Phone.paint(game);
        // Each code goes to the canvas as one key event, in this order.
        int[] code = {42, 35, 48, 48, 48, 48, 35};
        for (int i = 0; i < code.length; i++) {
            Phone.key(code[i]);
        }
        assertTrue(game.cheatActive);
        assertFalse("the menu shows the cheat mark", Arrays.equals(menu, Phone.paint(game)));
        play();
        int lives = GameScreen.lives;
        GameScreen.playerMode = 4;
        // the respawn comes after about 22 ticks of 100 ms; a busy machine runs them late
        long end = System.currentTimeMillis() + 10000;
        do {
            Phone.sleep(100);
        } while (GameScreen.playerMode != 2 && System.currentTimeMillis() < end);
        assertEquals(2, GameScreen.playerMode);
        assertEquals(lives, GameScreen.lives);
    }
}
