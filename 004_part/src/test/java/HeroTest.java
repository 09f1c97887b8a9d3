/*
 * Plays the Hero MIDlet by key presses and by setting its state arrays: starting level 1, walking,
 * jumping and firing, killing a map enemy and the boss, game over and victory with their restart,
 * the help alert, pause and exit. gameState 1 is the title, 4 the level, 5 the boss fight, 7 game
 * over and 8 victory, as the tests reach them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import testkit.Phone;

public class HeroTest {

    private static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = 53, JUMP = 57;

    private GameCanvas game;

    private int gameState() {
        return game.gameState;
    }

    /**
     * Polls every 10 ms and fails after 15 s, reporting the state actually reached.
     */
    private void waitState(int state) {
        long end = System.currentTimeMillis() + 15000;
        while (game.gameState != state) {
            assertTrue("game state " + state + " never came, it is " + game.gameState, System.currentTimeMillis() < end);
            Phone.sleep(10);
        }
    }

    private void hold(int key, long millis) {
        Phone.press(key);
        Phone.sleep(millis);
        Phone.release(key);
    }

    /** Title, then UP: the loading screens and level 1. */
    private void startLevelOne() {
        // Holding UP on the title carries the game through the loading screens to state 4.
        Phone.start("Hero");
        game = Phone.waitFor(GameCanvas.class, 3000);
        assertEquals(1, gameState());
        Phone.press(UP);
        waitState(4);
        Phone.release(UP);
    }

    /** Walks right into the boss fight and shoots the boss, left with no health, until it dies. */
    private void killTheBoss() {
        int level = game.levelIndex;
        Phone.press(RIGHT);
        waitState(5);
        Phone.release(RIGHT);
        game.playerState[6] = 1000;
        game.boss[6] = 0;
        long end = System.currentTimeMillis() + 10000;
        while (game.levelIndex == level && game.gameState != 8 && System.currentTimeMillis() < end) {
            hold(FIRE, 40);
            Phone.sleep(30);
        }
    }

    @Test
    public void upOnTheTitleStartsLevelOne() {
        startLevelOne();
        assertEquals(1, game.levelIndex);
        // Level 1 starts with health 50 and the first map column's row 9 holds '1'.
        assertEquals(50, game.playerState[6]);
        assertEquals('1', game.mapGrid[9][0]);
    }

    @Test
    public void walkJumpAndFire() {
        startLevelOne();
        hold(RIGHT, 300);
        // playerState[1] is the x position and playerState[2] the y, which is 84 on the floor.
        assertTrue(game.playerState[1] > 0);
        int x = game.playerState[1];
        hold(LEFT, 150);
        assertTrue(game.playerState[1] < x);

        Phone.press(JUMP);
        Phone.sleep(150);
        assertTrue("the jump rises", game.playerState[2] < 84);
        Phone.release(JUMP);
        Phone.sleep(1500);
        assertEquals("and lands on the floor", 84, game.playerState[2]);

        Phone.press(FIRE);
        Phone.sleep(60);
        Phone.release(FIRE);
        boolean shot = false;
        // A shot slot whose first value is not 0 is a live shot.
        for (int i = 0; i < game.playerShots.length; i++) {
            shot |= game.playerShots[i][0] != 0;
        }
        assertTrue(shot);
    }

    @Test
    public void anEnemyFromTheMapIsShotDeadAndAPickupHeals() {
        startLevelOne();
        // Health is lowered to 20 so that the pickup's heal shows as a rise above it.
        game.playerState[6] = 20;
        // the health pickup lies on row 8, column 10
        long end = System.currentTimeMillis() + 8000;
        while (game.playerState[6] == 20 && System.currentTimeMillis() < end) {
            hold(RIGHT, 40);
        }
        assertTrue("the pickup heals", game.playerState[6] > 20);

        // the '3' of column 15 spawns when the view reaches it; shoot until no enemy is left
        boolean seen = false;
        boolean killed = false;
        end = System.currentTimeMillis() + 10000;
        // An enemy counts as killed only after one has been seen and then none is left.
        while (!killed && System.currentTimeMillis() < end) {
            boolean alive = false;
            for (int i = 0; i < game.enemies.length; i++) {
                alive |= game.enemies[i][0] != 0;
            }
            seen |= alive;
            killed = seen && !alive;
            hold(FIRE, 40);
            Phone.sleep(30);
        }
        assertTrue("an enemy appeared", seen);
        assertTrue("and was killed", killed);
    }

    @Test
    public void killingTheBossLoadsTheNextLevel() {
        startLevelOne();
        killTheBoss();
        assertEquals(2, game.levelIndex);
        waitState(4);
    }

    @Test
    public void gameOverThenUpRestartsAtLevelOne() {
        startLevelOne();
        // Health below 0 on level 2 gives game over; UP then restarts at level 1.
        game.levelIndex = 2;
        game.playerState[6] = -1;
        waitState(7);
        Phone.press(UP);
        waitState(4);
        Phone.release(UP);
        assertEquals(1, game.levelIndex);
    }

    @Test
    public void theLastBossGivesVictory() {
        startLevelOne();
        // Killing the boss on level 3 gives victory; UP then starts level 1 again.
        game.levelIndex = 3;
        killTheBoss();
        waitState(8);
        Phone.press(UP);
        waitState(4);
        assertEquals(1, game.levelIndex);
    }

    @Test
    public void helpShowsTheAlert() {
        startLevelOne();
        // The help command opens an Alert with its title.
        Phone.command("帮助");
        Alert help = Phone.waitFor(Alert.class, 2000);
        assertEquals("游戏说明", help.getTitle());
    }

    @Test
    public void pauseFreezesAndResumeContinues() {
        startLevelOne();
        Phone.invoke(Phone.midlet(), "pauseApp");
        // While paused, holding RIGHT does not move the player; after startApp it does.
        int x = game.playerState[1];
        hold(RIGHT, 200);
        assertEquals(x, game.playerState[1]);
        Phone.invoke(Phone.midlet(), "startApp");
        hold(RIGHT, 200);
        assertTrue(game.playerState[1] > x);
    }

    @Test
    public void exitEndsTheMidlet() {
        startLevelOne();
        Object hero = Phone.midlet();
        // The exit command ends the MIDlet, so a different one is current afterwards.
        Phone.command("退出");
        assertNotSame(hero, Phone.midlet());
    }
}
