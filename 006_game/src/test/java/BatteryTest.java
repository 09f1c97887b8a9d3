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
        GameState.level.setRemaining(1);
        Phone.sleep(200);
        assertTrue(p.stageTimer > 0);
        assertFalse(GameState.level.active);
        Phone.sleep(2600);
        assertEquals(2, p.lives);
        assertTrue(GameState.level.active);
        assertTrue(GameState.level.getRemainingMs() > 99000);
        assertEquals(6, GameState.instance.state);
    }
}
