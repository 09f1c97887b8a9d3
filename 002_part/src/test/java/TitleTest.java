/*
 * Checks the intro picture, the switch to the title and the wrap of the title menu's selection.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest {

    @Test
    public void introThenTitleMenu() {
        myCanv c = Mvs.start();
        assertEquals(0, c.GAME_MODE);
        assertEquals(128, c.introImage.getWidth()); // tiger.png
        Mvs.mode(c, 1, 8000);
        assertNotNull(c.hud_num[9]);
        Mvs.key(-2);
        // The selection runs over three entries: -2 steps down and wraps from 2 to 0, -1 steps up
        // and wraps from 0 to 2.
        assertEquals(1, c.sel);
        Mvs.key(-2);
        Mvs.key(-2);
        assertEquals(0, c.sel);
        Mvs.key(-1);
        assertEquals(2, c.sel);
    }
}
