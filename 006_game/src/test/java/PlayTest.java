/*
 * Starts a level and checks each move in turn: the player walks right, jumps and lands, collects a
 * gun pickup placed on it, traps an enemy with a shot and then kills it by walking into it for 100
 * points, while the 100-second battery runs down.
 */
import static org.junit.Assert.*;

import game.engine.Enemy;
import game.engine.GameState;
import game.engine.Player;
import game.engine.PowerUp;

import org.junit.Test;

import testkit.Phone;

public class PlayTest {

    @Test
    public void walkJumpTrapAndKillPickupWhileTheBatteryCountsDown() {
        Drive.toMenu();
        Drive.startLevel();
        Player p = GameState.activeGame.player;
        Enemy[] enemies = GameState.activeGame.enemies.enemies;
        assertEquals(100, GameState.battery.getSeconds());

        int x = p.posX;
        Drive.hold(Drive.RIGHT, 300);
        assertTrue(p.posX > x);

        int y = p.posY;
        Drive.hold(Drive.UP, 150);
        assertTrue(p.posY < y);
        Phone.sleep(1200);
        assertTrue(p.wasGrounded);

        PowerUp gun = GameState.activeGame.enemies.pickups[0];
        // The pickup takes the player's position shifted right by 20 bits, so it lies on the
        // player and is collected within 300 ms.
        gun.x = p.posX >> 20;
        gun.y = p.posY >> 20;
        gun.pulse = 0;
        gun.activeTimer = 1;
        Phone.sleep(300);
        assertEquals(1, p.gunType);

        // the bubble flies right from the player and traps the enemy in its way
        Enemy e = enemies[0];
        // Each try puts the enemy 24 << 16 units to the player's right and fires; the loop stops
        // once the enemy's cooldown turns positive, after at most ten tries.
        for (int i = 0; i < 10 && e.cooldown <= 0; i++) {
            e.enemyX = p.posX + (24 << 16);
            e.enemyY = p.posY;
            Drive.hold(Drive.FIRE, 80);
            Phone.sleep(200);
        }
        assertTrue(e.cooldown > 0);
        assertFalse(e.triggered);

        for (int i = 0; i < 20 && !e.triggered; i++) {
            Drive.hold(Drive.RIGHT, 100);
        }
        assertTrue(e.triggered);
        assertEquals(100, p.getScore());

        assertTrue(GameState.battery.getSeconds() < 100);
    }
}
