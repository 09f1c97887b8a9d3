/*
 * Picks locked level 2, rejects an empty code, then enters that level's code digit by digit and
 * checks it opens the level's intro and unlocks it.
 */
import static org.junit.Assert.*;

import game.engine.GameState;
import game.io.GameCore;

import org.junit.Test;

import testkit.Phone;

public class CodeTest {

    /** Sets the digit under the cursor with UP (one higher) and DOWN (one lower). */
    private static void dial(char digit) {
        // Reads the code screen's entered digits and cursor by reflection and taps UP or DOWN
        // until the cursor digit matches.
        Object code = Drive.screen();
        char[] entered = (char[]) Phone.field(code, "entered");
        int pos = ((Integer) Phone.field(code, "cursorPos")).intValue();
        while (entered[pos] != digit) {
            Drive.hold(entered[pos] < digit ? Drive.UP : Drive.DOWN, 60);
        }
    }

    @Test
    public void lockedLevelOpensWithItsCodeOnly() {
        Drive.toMenu();
        Phone.command("Select");
        Drive.waitState(3);
        Drive.hold(Drive.DOWN, 100);
        char[] label = (char[]) Phone.invoke(Phone.field(Drive.screen(), "levelList"), "getSelectedItem");
        assertEquals("2 - LOCKED", new String(label).trim());
        Phone.command("Select");
        Drive.waitState(4);

        Phone.command("Select");
        Phone.sleep(100);
        // Submitting the unchanged code starts wrongTimer; the sleep lets it run out before
        // dialling.
        assertTrue(((Integer) Phone.field(Drive.screen(), "wrongTimer")).intValue() > 0);
        Phone.sleep(1600);

        // Row 1 holds level 2's six-digit code; RIGHT moves the cursor between digits but not
        // after the last.
        char[] code = GameCore.loadLevelCodes()[1];
        for (int i = 0; i < 6; i++) {
            dial(code[i]);
            if (i < 5) {
                Drive.hold(Drive.RIGHT, 60);
            }
        }
        assertEquals(new String(code), new String((char[]) Phone.field(Drive.screen(), "entered"), 0, 6));
        Phone.command("Select");
        Phone.sleep(100);
        // A correct code runs unlockTimer, after which the intro for level index 1 opens.
        assertTrue(((Integer) Phone.field(Drive.screen(), "unlockTimer")).intValue() > 0);
        Drive.waitState(5);
        assertEquals(1, GameState.instance.currentLevel);
        assertEquals(1, GameState.instance.maxUnlocked);
    }
}
