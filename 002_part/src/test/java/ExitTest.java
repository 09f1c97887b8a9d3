/*
 * Checks that picking Exit on the title menu stops the game thread, sets APP_END and leaves the
 * objects field null.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import testkit.Phone;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() {
        myCanv c = Mvs.start();
        Mvs.mode(c, 1, 8000);
        // On the title, key -1 moves the selection up from Start, which wraps to the third entry,
        // Exit.
        Mvs.key(-1);
        Phone.press(-5);
        Mvs.until("exit", 3000, () -> !c.thread.isAlive());
        assertTrue(c.APP_END);
        assertNull(c.objects); // stop() released the game
    }
}
