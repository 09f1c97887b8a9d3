/*
 * Tests of Crossword.parsePuzzle and Crossword.encodePuzzle on the bundled Big_Grid puzzle. One
 * test enters partial answers, encodes the puzzle, parses the bytes back and checks that
 * re-encoding gives the same bytes. The other checks how clues put letters into cells, number
 * their start cells and share crossing cells.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import com.cynetra.crossword.game.midp.Crossword;
import com.cynetra.crossword.model.Cell;
import com.cynetra.crossword.model.Clue;
import com.cynetra.crossword.model.Puzzle;

public class PuzzleTest {

    private static Puzzle parse(byte[] text) throws Exception {
        Puzzle puzzle = new Puzzle();
        Crossword.parsePuzzle(new ByteArrayInputStream(text), puzzle);
        return puzzle;
    }

    private static Puzzle bundled(String name) throws Exception {
        Puzzle puzzle = new Puzzle();
        // The puzzle is read as a resource from the root of the class path.
        Crossword.parsePuzzle(PuzzleTest.class.getResourceAsStream("/" + name), puzzle);
        return puzzle;
    }

    @Test
    public void encodeThenParseKeepsCluesSolutionsAndEntries() throws Exception {
        Puzzle puzzle = bundled("Big_Grid");
        // A space in an answer leaves that cell blank.
        puzzle.acrossClues[0].setAnswer("plan");
        puzzle.downClues[2].setAnswer("t ger");
        byte[] saved = Crossword.encodePuzzle(puzzle, false);

        Puzzle loaded = parse(saved);
        // Parsing and re-encoding must give exactly the saved bytes.
        assertArrayEquals(saved, Crossword.encodePuzzle(loaded, false));
        assertEquals(10, loaded.width);
        assertEquals(10, loaded.height);
        // PLANET's last cell is the top of the third down clue, so the T typed there shows in the
        // across entries: PLAN, a blank, then T.
        assertEquals("PLAN T", loaded.acrossClues[0].getEntries());
        assertEquals("T GER", loaded.downClues[2].getEntries());
        assertEquals("PLANET", loaded.acrossClues[0].getAnswer());
        assertEquals("Atlantic, for one", loaded.acrossClues[3].text);
        // The saved form is text with fields separated by '$'; it starts with the width and height
        // and later holds the first across clue's text, answer and entries.
        assertTrue(new String(saved).startsWith("10$10$-$1$0$0$Earth is one$PLANET$PLAN T$4$3$0$"));
    }

    @Test
    public void cluesPlaceLettersAndNumberTheirStartCells() throws Exception {
        Puzzle puzzle = bundled("Big_Grid");
        Clue tiger = puzzle.downClues[2];
        Clue river = puzzle.acrossClues[2];
        assertEquals(3, tiger.getNumber());
        assertEquals("D", tiger.getDirectionLabel());
        assertEquals("(5)", tiger.getLengthLabel());
        Cell top = puzzle.cells[5][0];
        assertEquals('T', top.solution);
        assertEquals(3, top.number);
        assertTrue(top.hasNumber());
        // column 5, row 4: the end of TIGER and the start of RIVER
        Cell crossing = puzzle.cells[5][4];
        assertEquals('R', crossing.solution);
        assertEquals(5, crossing.number);
        // The third argument picks the direction at a crossing: 1 gives the across clue and 2 the
        // down clue.
        assertSame(river, crossing.getClue(5, 4, (byte) 1));
        assertSame(tiger, crossing.getClue(5, 4, (byte) 2));
        assertFalse(puzzle.cells[5][2].hasNumber());
        // A cell inside TIGER starts no word, so it has no number and no across clue.
        assertNull(puzzle.cells[5][2].getClue(5, 2, (byte) 1));
        // A null cell is a black square.
        assertNull(puzzle.cells[1][1]);
        // An index equal to the across count is the first down clue.
        assertSame(puzzle.downClues[0], puzzle.getClue(puzzle.acrossClues.length));

        // riv is shorter than RIVER, so only the first three cells get entries and the word's last
        // cell, [9][4], stays blank.
        river.setAnswer("riv");
        assertEquals('R', crossing.entry);
        assertEquals(' ', puzzle.cells[9][4].entry);
        // The shared crossing cell puts RIVER's R into TIGER's entries too.
        assertEquals("R", tiger.getEntries().trim());
    }
}
