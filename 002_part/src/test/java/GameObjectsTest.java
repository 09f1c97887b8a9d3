/*
 * Exercises gameObjects directly, without the game loop: each test builds a stage, places objects
 * with add, runs one collisionDetection or a number of processAll frames, and reads the ship's,
 * the objects' and the stage's fields. The high-score table is checked on its own. The emulator is
 * started once so that the image loads in loadAndInit work.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of gameObjects (and the high-score table) that play rests on. */
public class GameObjectsTest {

    /**
     * Shared by stage and shoot; each test rebuilds it through stage().
     */
    static gameObjects g;

    @BeforeClass
    public static void emulator() {
        Mvs.start(); // images need the emulator's device
    }

    /**
     * Loads stage 1 and puts the ship at 64, 100 with its fly-in starting from 64, 160, so tests
     * can place objects right on the ship.
     */
    static gameObjects stage() {
        g = new gameObjects(false);
        g.loadAndInit(1, 1);
        g.mainEnterX = 64;
        g.mainEnterY = 160;
        g.main_x = 64;
        g.main_y = 100;
        return g;
    }

    /**
     * Group 1 is the ship's shot; it is added with zero speed and checked once, so a hit or a miss
     * depends only on where it stands.
     */
    static void shoot(int x, int y) {
        g.add(1, 1, x, y, 0, 0);
        g.collisionDetection();
    }

    @Test
    public void shotsWearEnemiesDownAndKillsScore() {
        stage();
        g.add(0, 1, 40, 40, 0, 0); // three hits
        // A shot 10 px right of the enemy stays active and takes no hit, while the one at 9 px
        // below hits, so the horizontal reach is under 10 px.
        shoot(50, 40);
        assertEquals(3, g.objects[0][0].hitsNum);
        assertTrue(g.objects[1][0].active); // 10 px off: a miss
        g.objects[1][0].active = false;
        shoot(49, 40);
        assertEquals(2, g.objects[0][0].hitsNum);
        assertFalse(g.objects[1][0].active);
        assertEquals(0, g.lasthit_obj);
        shoot(40, 40);
        shoot(40, 40);
        assertFalse(g.objects[0][0].active);
        // A kill of a type 1 enemy is worth 10 points and 8 EXP; it is not the boss, so the stage
        // end counter stays at -1.
        assertEquals(10, g.main_score);
        assertEquals(8, g.main_exp);
        assertEquals(-1, g.levelEndCounter);
        // full EXP raises the power level; the score stops at 9999
        g.main_exp = 62;
        g.main_score = 9998;
        g.add(0, 0, 40, 40, 0, 0);
        shoot(40, 40);
        assertEquals(2, g.main_level);
        assertEquals(0, g.main_exp);
        assertTrue(g.main_levelup);
        assertEquals(9999, g.main_score);
        // the boss ends the stage
        g.add(0, 2, 40, 40, 0, 0);
        g.objects[0][0].hitsNum = 1;
        shoot(40, 40);
        assertEquals(0, g.levelEndCounter);
        assertTrue(g.main_levelend);
        g.loadAndInit(2, 1);
        assertEquals(-1, g.levelEndCounter);
        assertEquals(-1, g.lasthit_obj);
    }

    @Test
    public void powerUpRaisesTheLevelUpToFive() {
        stage();
        g.main_level = 4;
        // A power-up (group 3) on the ship raises level 4 to 5 and is used up; a second one leaves
        // the level at 5.
        g.add(3, 0, 64, 100, 0, 0);
        g.collisionDetection();
        assertEquals(5, g.main_level);
        assertFalse(g.objects[3][0].active);
        g.add(3, 0, 64, 100, 0, 0);
        g.collisionDetection();
        assertEquals(5, g.main_level);
    }

    @Test
    public void hitsCostLivesThenEndTheGame() {
        stage();
        g.main_lives = 1;
        // An enemy shot (group 2) on the ship takes a life and sends it back to the fly-in start,
        // y 160.
        g.add(2, 0, 64, 100, 0, 0);
        g.collisionDetection();
        assertEquals(0, g.main_lives);
        assertEquals(160, g.main_y); // back to the fly-in
        g.add(2, 0, 64, 160, 0, 0);
        g.collisionDetection(); // no hit during the fly-in
        assertEquals(0, g.main_lives);
        // The fly-in raises the ship by 4 px a frame for mainEnterTime frames, after which
        // playerState is 0.
        for (int i = 0; i < g.mainEnterTime; i++) g.processAll();
        assertEquals(160 - 4 * g.mainEnterTime, g.main_y);
        assertEquals(0, g.playerState());
        // An enemy on the ship with no lives left ends the game only while the stage is not
        // cleared.
        g.main_levelend = true; // no hit once the stage is cleared
        g.add(0, 0, 64, g.main_y, 0, 0);
        g.collisionDetection();
        assertFalse(g.main_gameover);
        g.main_levelend = false;
        g.collisionDetection();
        assertTrue(g.main_gameover);
        // playerState stays 1 for the 19 frames after the game ends and turns 2 on the twentieth.
        for (int i = 0; i < 19; i++) g.processAll();
        assertEquals(1, g.playerState());
        g.processAll();
        assertEquals(2, g.playerState());
    }

    @Test
    public void hiScoreRowsStayInOrder() {
        // An empty table places 500 first, 300 second, puts 700 above both, refuses a score of 0
        // (-1), and names unused rows "---".
        hiScore t = new hiScore();
        assertEquals(0, t.checkForHiscore(500));
        assertEquals(1, t.checkForHiscore(300));
        assertEquals(0, t.checkForHiscore(700));
        assertEquals(-1, t.checkForHiscore(0));
        assertEquals(500, t.getScore(1));
        assertEquals(300, t.getScore(2));
        assertEquals("---", t.getName(4));
    }
}
