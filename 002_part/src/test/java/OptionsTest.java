/*
 * Walks the title's Options screen (mode 3) through difficulty, lives and audio, returns to the
 * title, and checks that the next game takes the new settings.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void difficultyLivesAudioAndBack() {
        myCanv c = Mvs.start();
        Mvs.mode(c, 1, 8000);
        Mvs.key(-2);
        Mvs.key(-5);
        Mvs.mode(c, 3, 1000);
        // On each row, -4 raises the value and -3 lowers it; -2 moves to the next row.
        Mvs.key(-4);
        assertEquals(2, c.gameDiff);
        Mvs.key(-2);
        Mvs.key(-3);
        assertEquals(0, c.gameLives);
        Mvs.key(-2);
        Mvs.key(-4);
        assertEquals(1, c.gameAudio);
        assertFalse(c.musik.notActive);
        Mvs.key(-2);
        Mvs.key(-5);
        Mvs.mode(c, 1, 1000);
        // the next game is hard, with one life
        Mvs.play(c);
        // Difficulty 2 gives enemies a fire period of 20, and lives setting 0 starts the game with
        // no spare life.
        assertEquals(20, c.objects.firePeriod);
        assertEquals(0, c.playerLives);
    }
}
