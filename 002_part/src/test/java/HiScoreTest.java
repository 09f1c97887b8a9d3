/*
 * Plays to the end of the last stage, enters a name for the new top score, sees it on the title's
 * table and finds it again in the table a fresh start of the MIDlet loads.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import testkit.Phone;

public class HiScoreTest {

    @Test
    public void lastStageScoreIsEnteredShownAndKept() {
        myCanv c = Mvs.start();
        Mvs.play(c);
        // Setting stage 4 before the boss dies makes this kill the last stage's, which leads to
        // name entry (mode 4) with row 0 as the place.
        c.LEVEL = 4;
        Mvs.boss(c);
        Mvs.mode(c, 4, 12000);
        assertEquals(0, c.hspos);
        // The table keeps the game's score times 100.
        int score = c.playerScore * 100;
        Phone.press(-4);
        // Holding -4 runs the first letter forward until it passes index 1; the other two letters
        // stay at "A".
        Mvs.until("letter", 1000, () -> c.nameLetters[0] > 1);
        Phone.release(-4);
        Phone.sleep(100);
        String name = c.bokstav[c.nameLetters[0]] + "AA";
        // Each -5 confirms one of the three letters.
        for (int i = 0; i < 3; i++) Mvs.key(-5);
        Mvs.mode(c, 1, 1000);
        Mvs.mode(c, 5, 8000); // idle on the title
        assertEquals(name, c.hiTableNameString[0]);
        assertEquals("" + score, c.hiTableScoreString[0]);
        assertEquals("---", c.hiTableNameString[1]);
        Mvs.key(-5);
        Mvs.mode(c, 1, 1000);
        Mvs.key(-1);
        Phone.press(-5); // Exit
        Mvs.until("exit", 3000, () -> !c.thread.isAlive());
        // A second start reads the table back, so the entry outlived the exit.
        myCanv again = Mvs.start();
        assertEquals(name, again.hiscoreTable.getName(0));
        assertEquals(score, again.hiscoreTable.getScore(0));
        assertEquals(-1, again.hiscoreTable.checkForHiscore(0));
    }
}
