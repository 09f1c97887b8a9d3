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
        play();
        // walking up fires up into the gunner above the start
        long end = System.currentTimeMillis() + 30000;
        while (GameScreen.levelIndex == 5 && System.currentTimeMillis() < end) {
            Phone.press(UP);
            Phone.sleep(100);
            Phone.release(UP);
            Phone.sleep(100);
        }
        assertEquals(6, GameScreen.levelIndex);
        waitState(26);
        assertTrue("the bonus screen shows sprite 15", shows(0xf0f0f0));
        waitState(16);
    }
}
