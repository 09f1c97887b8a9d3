/*
 * Walks the main menu: it reads the fresh score and next-level texts and the two-item bar by
 * reflection, opens level select and backs out, then moves the bar down and selects help.
 */
import static org.junit.Assert.*;

import game.engine.GameState;

import org.junit.Test;

import testkit.Phone;

public class MenuTest {

    @Test
    public void menuShowsScoresAndLeadsToLevelSelectAndHelp() {
        Drive.toMenu();
        Object menu = Drive.screen();
        assertEquals("0", new String((char[]) Phone.field(menu, "highScoreText")));
        assertEquals("1", new String((char[]) Phone.field(menu, "levelNextText")));
        Object bar = Phone.field(menu, "menuList");
        assertEquals(2, ((char[][]) Phone.field(bar, "items")).length);

        Phone.command("Select");
        Drive.waitState(3);
        Phone.command("Back");
        Drive.waitState(1);
        // Holding down for 100 ms moves the selection from item 0 to item 1, so Select then opens
        // state 2, which the last check matches to STATE_HELP.
        Drive.hold(Drive.DOWN, 100);
        assertEquals(1, ((Integer) Phone.field(Phone.field(Drive.screen(), "menuList"), "selected")).intValue());
        Phone.command("Select");
        Drive.waitState(2);
        assertEquals(GameState.STATE_HELP, GameState.instance.state);
    }
}
