/*
 * Kills stage 1's boss and waits through the stage end until stage 2 is loaded and its objects
 * start to arrive.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StageTest {

    @Test
    public void clearingStageOneLoadsStageTwo() {
        myCanv c = Mvs.start();
        Mvs.play(c);
        Mvs.boss(c); // the boss's last hit
        Mvs.until("stage end", 2000, () -> c.LEVEL_END);
        assertTrue(c.playerScore >= 100);
        // The wait covers the stage-end pause and the load of stage 2.
        Mvs.until("stage 2", 12000, () -> c.LEVEL == 2 && c.GAME_MODE == 2 && !c.LEVEL_END);
        assertEquals(-1, c.objects.levelEndCounter);
        // The camera starts again near the bottom of the new map, with the ship flying in.
        assertTrue(c.kamera.yPos > 580);
        assertTrue(c.objects.mainEnterMode > 0);
        Mvs.until("stage 2 enemies", 12000, () -> c.adder.next > 0);
    }
}
