import static org.junit.Assert.*;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void losingTheLastLifeEndsTheGame() {
        myCanv c = Mvs.start();
        c.gameLives = 0; // Options: Lives 1
        Mvs.play(c);
        assertEquals(0, c.playerLives);
        c.objects.add(2, 0, c.x, c.y, 0, 0); // an enemy shot on the ship
        Mvs.until("game over", 1000, () -> c.GAME_OVER);
        assertEquals(1, c.objects.playerState());
        Mvs.until("title", 4000, () -> c.GAME_MODE == 1);
        assertEquals(-1, c.hspos); // a score of 0 makes no entry
    }
}
