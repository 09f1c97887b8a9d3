/*
 * Steps through the menu items in order: the sound toggle, the instructions, the screen of item 3
 * and quit, and returns to the menu state with fire after each screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import testkit.Phone;

public class MenuTest extends Wolfs {

    @Test
    public void menuItemsSoundInstructionsAboutQuit() {
        start();
        tap(RIGHT);
        assertEquals(1, GameScreen.menuIndex);
        pick(1);
        assertEquals("sound off", 1, GameScreen.soundMuted);
        pick(2);
        waitState(50);
        assertTrue("instructions", shows(0xff0000));
        tap(FIRE);
        waitState(6);
        pick(3);
        waitState(51);
        tap(FIRE);
        waitState(6);
        Object midlet = Phone.midlet();
        pick(4);
        // Quit ends the MIDlet after a delay, so the test polls for up to 30 s until the emulator
        // reports another MIDlet object.
        long end = System.currentTimeMillis() + 30000;
        while (Phone.midlet() == midlet && System.currentTimeMillis() < end) {
            Phone.sleep(50);
        }
        assertNotSame("quit ends the MIDlet", midlet, Phone.midlet());
    }
}
