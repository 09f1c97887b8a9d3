/*
 * Starts stage 1 and checks the scrolling, the ship's fly-in, steering under the first enemy and
 * the score and EXP of its kill.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import testkit.Phone;

public class PlayTest {

    @Test
    public void stageOneScrollsShipFliesInMovesAndShootsEnemies() {
        myCanv c = Mvs.start();
        Mvs.mode(c, 1, 8000);
        Mvs.key(-5);
        Mvs.mode(c, 2, 5000);
        int startY = c.kamera.yPos;
        assertEquals(608, startY); // 24 rows of tile1.set, five drawn
        assertTrue(c.objects.mainEnterMode > 0);
        assertTrue(c.y > 128);
        Mvs.until("fly-in", 3000, () -> c.objects.mainEnterMode == 0);
        assertTrue(c.y < 128);
        assertTrue(c.kamera.yPos < startY);
        // The background scrolls with the camera, within one pixel.
        assertEquals(c.kamera.yPos, c.bkg.yPos, 1);
        // the first enemy comes after a second at x = 32: move the ship under it
        Phone.press(-3);
        // While -3 is held the ship shows its tilted frame 0; released, it goes back to the
        // straight frame 1.
        Mvs.until("tilt", 2000, () -> c.objects.objects[4][0].animationCurrent == 0);
        Mvs.until("ship at 32", 2000, () -> c.x <= 34);
        Phone.release(-3);
        Mvs.until("straight", 1000, () -> c.objects.objects[4][0].animationCurrent == 1);
        Mvs.until("a hit", 4000, () -> c.playerScore > 0);
        // The first enemy's kill gives 5 points and 4 EXP, and the ship has lost no life.
        assertEquals(5, c.playerScore);
        assertEquals(4, c.objects.main_exp);
        assertEquals(2, c.playerLives);
    }
}
