/*
 * Pauses play, checks that holding up no longer moves the player, resumes, then pauses again and
 * leaves through Menu to the menu state.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import testkit.Phone;

public class PauseTest extends Wolfs {

    @Test
    public void pauseResumeAndMenu() {
        start();
        play();
        Phone.command("Pause");
        assertTrue(game.paused);
        int y = GameScreen.playerY;
        Phone.press(UP);
        Phone.sleep(300);
        Phone.release(UP);
        assertEquals(y, GameScreen.playerY);
        Phone.command("Resume");
        assertFalse(game.paused);
        Phone.command("Pause");
        Phone.command("Menu");
        waitState(6);
    }
}
