/*
 * Pauses and resumes the running MIDlet through the emulator's MIDlet access and checks that game
 * frames stop while paused and resume afterwards in play mode.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import testkit.Phone;

public class PauseTest {

    @Test
    public void resumeAfterPauseGoesOnPlaying() throws Exception {
        myCanv c = Mvs.start();
        Mvs.play(c);
        MIDletAccess app = MIDletBridge.getMIDletAccess(Phone.midlet());
        app.pauseApp();
        // The wait lets a frame already under way finish before the frame count is read.
        Phone.sleep(200);
        int t = c.gameTimer;
        Phone.sleep(300);
        assertEquals(t, c.gameTimer);
        app.startApp();
        Mvs.until("frames after resume", 2000, () -> c.gameTimer > t + 5);
        assertEquals(2, c.GAME_MODE);
    }
}
