/*
 * Clears a level by deactivating every enemy, then checks the completion countdown, the move to
 * level 2's intro and its unlock, and the time bonus payout.
 */
import static org.junit.Assert.*;

import game.engine.Enemy;
import game.engine.GameState;

import org.junit.Test;

import testkit.Phone;

public class LevelCompleteTest {

    @Test
    public void clearedLevelPaysTheTimeBonusAndUnlocksTheNext() {
        Drive.toMenu();
        Drive.startLevel();
        Enemy[] enemies = GameState.activeGame.enemies.enemies;
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].active = false;
        }
        Phone.sleep(300);
        assertTrue(GameState.activeGame.player.levelCompleteTimer > 0);

        // State 5 is reached only after levelCompleteTimer ends and advanceLevel runs.
        Drive.waitState(5);
        assertEquals(1, GameState.instance.currentLevel);
        assertEquals(1, GameState.instance.maxUnlocked);
        int bonus = ((Integer) Phone.field(Drive.screen(), "bonusRemaining")).intValue();
        assertTrue(bonus > 90);
        int score = GameState.activeGame.player.getScore();
        // The first Play pays the whole remaining bonus at once, at least 90 steps of SCORE_STEP
        // (25) points; the second starts the level.
        Phone.command("Play");
        assertEquals(0, ((Integer) Phone.field(Drive.screen(), "bonusRemaining")).intValue());
        assertTrue(GameState.activeGame.player.getScore() >= score + 90 * 25);

        Phone.command("Play");
        Drive.waitState(6);
        assertEquals(1, GameState.instance.currentLevel);
        assertEquals(3, GameState.activeGame.player.lives);
    }
}
