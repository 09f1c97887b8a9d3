/*
 * Opens help from the second menu entry, checks it has several pages and an image, turns one page
 * with DOWN and returns with Back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import testkit.Phone;

public class HelpTest {

    @Test
    public void helpLaysOutPagesAndTurnsThem() {
        Drive.toMenu();
        Drive.hold(Drive.DOWN, 100);
        Phone.command("Select");
        Drive.waitState(2);
        Object help = Drive.screen();
        assertTrue(((Integer) Phone.field(help, "pageCount")).intValue() > 1);
        assertNotNull(Phone.field(help, "image"));
        Drive.hold(Drive.DOWN, 100);
        assertEquals(1, ((Integer) Phone.field(help, "shownPage")).intValue());
        Phone.command("Back");
        Drive.waitState(1);
    }
}
