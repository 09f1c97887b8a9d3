/*
 * Drains the battery to 1 ms during play, then checks the player dies and the battery stops, and
 * that after the death one life is gone, the battery runs refilled and play resumes.
 */
import static org.junit.Assert.*;

import game.engine.GameState;
import game.engine.Player;

import org.junit.Test;

import testkit.Phone;

public class BatteryTest {

    @Test
    public void emptyBatteryCostsALifeAndRefills() {
        Drive.toMenu();
        Drive.startLevel();
        Player p = GameState.activeGame.player;
        GameState.battery.setRemaining(1);
        Phone.sleep(200);
        assertTrue(p.deathTimer > 0);
        assertFalse(GameState.battery.active);
        Phone.sleep(2600);
        assertEquals(2, p.lives);
        assertTrue(GameState.battery.active);
        assertTrue(GameState.battery.getRemainingMs() > 99000);
        assertEquals(6, GameState.instance.state);
    }
}
