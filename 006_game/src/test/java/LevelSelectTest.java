/*
 * Unlocks up to level 3, then checks the list rows, the starting selection and how the four arrow
 * keys move it.
 */
import static org.junit.Assert.*;

import game.engine.GameState;
import game.io.GameCore;

import org.junit.Test;

import testkit.Phone;

public class LevelSelectTest {

    private static int selected() {
        return ((Integer) Phone.field(Phone.field(Drive.screen(), "levelList"), "selected")).intValue();
    }

    @Test
    public void listShowsCodesOfUnlockedLevelsAndMovesWithTheArrows() {
        Drive.toMenu();
        // With index 2 unlocked, row 2 shows its code beside the number while row 1 stays locked.
        GameState.instance.unlockLevel(2);
        Phone.command("Select");
        Drive.waitState(3);
        char[][] rows = (char[][]) Phone.field(Phone.field(Drive.screen(), "levelList"), "items");
        assertEquals(4, rows.length);
        assertEquals("1", new String(rows[0]).trim());
        assertEquals("2 - LOCKED", new String(rows[1]).trim());
        assertEquals("3 - " + new String(GameCore.loadLevelCodes()[2]), new String(rows[2]).trim());
        // Selection opens on the highest unlocked row.
        assertEquals(2, selected());
        // the four rows fit, so the list starts at its top and not below it
        assertEquals(0, ((Integer) Phone.field(Phone.field(Drive.screen(), "levelList"), "firstVisible")).intValue());

        // LEFT takes the selection from 2 to 0 and RIGHT from 1 to 2, while DOWN and UP each move
        // one row.
        Drive.hold(Drive.LEFT, 100);
        assertEquals(0, selected());
        Drive.hold(Drive.DOWN, 100);
        assertEquals(1, selected());
        assertFalse(((Boolean) Phone.field(Drive.screen(), "levelUnlocked")).booleanValue());
        Drive.hold(Drive.RIGHT, 100);
        assertEquals(2, selected());
        Drive.hold(Drive.UP, 100);
        assertEquals(1, selected());
        Phone.command("Back");
        Drive.waitState(1);
    }
}
