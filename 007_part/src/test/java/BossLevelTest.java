import static org.junit.Assert.*;

import org.junit.Test;

import testkit.Phone;

public class BossLevelTest extends Wolfs {

    @Test
    public void theBossLevelClearsWhenAllAreDeadThenTheBonusScreen() {
        start();
        // without an audio line the emulator's MIDI player never ends the bonus tune it waits for
        pick(1);
        assertEquals(1, GameScreen.soundMuted);
        GameScreen.levelIndex = 5;
        // the gunner may hit back before it falls; the cheat keeps the lives
        game.cheatActive = true;
        play();
        // walking up fires up into the gunner above the start; a respawn lands a column to its left
        long end = System.currentTimeMillis() + 30000;
        while (GameScreen.levelIndex == 5 && System.currentTimeMillis() < end) {
            int key = GameScreen.playerX < 42 ? RIGHT : UP;
            Phone.press(key);
            Phone.sleep(100);
            Phone.release(key);
            Phone.sleep(100);
        }
        assertEquals(6, GameScreen.levelIndex);
        waitState(26);
        assertTrue("the bonus screen shows sprite 15", shows(0xf0f0f0));
        waitState(16);
    }
}
