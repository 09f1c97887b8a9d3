/*
 * Unlocks levels and sets a high score, quits so the game saves them, then restarts and checks
 * that the unlock count, the menu texts and the level list's lock marks come back.
 */
import static org.junit.Assert.*;

import game.engine.GameState;

import org.junit.Test;

import testkit.Phone;

public class SaveTest {

    @Test
    public void exitSavesProgressAndRestartShowsIt() {
        Drive.toMenu();
        GameState.instance.unlockLevel(1);
        GameState.instance.unlockLevel(2);
        GameState.instance.highScore = 500;
        Phone.command("Quit");
        long end = System.currentTimeMillis() + 3000;
        // Quit leaves GameState.instance null once the app has ended; the loop waits up to 3 s for
        // that, so the next start does not overlap the old instance.
        while (GameState.instance != null && System.currentTimeMillis() < end) {
            Phone.sleep(20);
        }

        Drive.toMenu();
        assertEquals(2, GameState.instance.maxUnlocked);
        Object menu = Drive.screen();
        assertEquals("500", new String((char[]) Phone.field(menu, "highScoreText")));
        assertEquals("3", new String((char[]) Phone.field(menu, "levelNextText")));
        Phone.command("Select");
        Drive.waitState(3);
        char[][] rows = (char[][]) Phone.field(Phone.field(Drive.screen(), "levelList"), "items");
        assertFalse(new String(rows[2]).endsWith("LOCKED"));
        assertTrue(new String(rows[3]).endsWith("LOCKED"));
    }
}
