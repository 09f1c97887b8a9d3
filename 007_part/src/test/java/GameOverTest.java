/*
 * Ends a game with a set score and no lives, leaves the game-over screen, then zeroes the static
 * high score and restarts the MIDlet to see the value return from the record store.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import testkit.Phone;

public class GameOverTest extends Wolfs {

    @Test
    public void gameOverKeepsTheHighScoreAcrossARestart() {
        start();
        play();
        GameScreen.score = 1234;
        GameScreen.lives = 0;
        waitState(22);
        assertTrue(shows(0xffffff));
        tap(FIRE);
        waitState(6);
        assertEquals(1234, GameScreen.highScore);

        // a phone's fresh VM starts the statics at 0
        GameScreen.highScore = 0;
        Phone.start("wolfs");
        long end = System.currentTimeMillis() + 10000;
        while (GameScreen.highScore == 0 && System.currentTimeMillis() < end) {
            Phone.sleep(20);
        }
        assertEquals("and reads the high score from RMS", 1234, GameScreen.highScore);
    }
}
