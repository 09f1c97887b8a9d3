import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import testkit.Phone;

public class CheatTest extends Wolfs {

    @Test
    public void theCheatKeepsLivesOnADeath() {
        start();
        int[] menu = Phone.paint(game);
        int[] code = {42, 35, 48, 48, 48, 48, 35};
        for (int i = 0; i < code.length; i++) {
            Phone.key(code[i]);
        }
        assertTrue(game.cheatActive);
        assertFalse("the menu shows the cheat mark", Arrays.equals(menu, Phone.paint(game)));
        play();
        int lives = GameScreen.lives;
        GameScreen.playerMode = 4;
        Phone.sleep(2600);
        assertEquals(2, GameScreen.playerMode);
        assertEquals(lives, GameScreen.lives);
    }
}
