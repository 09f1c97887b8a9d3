/*
 * Starts a level and checks three things: pausing stops the battery countdown and playing restarts
 * it, Quit returns to the menu and drops the active game, and losing the last life records a new
 * high score that the menu then shows.
 */
import static org.junit.Assert.*;

import game.engine.GameState;
import game.engine.Player;

import org.junit.Test;

import testkit.Phone;

public class PauseQuitGameOverTest {

    @Test
    public void pauseFreezesQuitGoesToMenuAndLastLifeEndsWithNewHighScore() {
        Drive.toMenu();
        Drive.startLevel();
        Phone.command("Pause");
        Drive.waitState(8);
        int ms = GameState.battery.getRemainingMs();
        Phone.sleep(500);
        assertEquals(ms, GameState.battery.getRemainingMs());
        Phone.command("Play");
        Drive.waitState(6);
        Phone.sleep(300);
        assertTrue(GameState.battery.getRemainingMs() < ms);
        Phone.command("Quit");
        Drive.waitState(1);
        assertNull(GameState.activeGame);

        Drive.startLevel();
        Player p = GameState.activeGame.player;
        p.setScore(1234);
        p.lives = 1;
        // With one life and 1 ms of battery left, the level ends at once, and the set score of
        // 1234 is expected to become the high score.
        GameState.battery.setRemaining(1);
        Drive.waitState(7);
        assertTrue(((Boolean) Phone.field(Drive.screen(), "newHighScore")).booleanValue());
        assertEquals(1234, GameState.instance.highScore);
        Phone.command("Back");
        Drive.waitState(1);
        assertEquals("1234", new String((char[]) Phone.field(Drive.screen(), "highScoreText")));
    }
}
