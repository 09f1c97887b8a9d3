package com.cynetra.crossword.model;

/**
 * One white square: its solution letter, the player's entry (' ' when empty), the clue number
 * printed in it (0 for none) and the clues through it.
 */
public class Cell
{
    public char solution = ' ';
    public char entry = ' ';
    public int number;
    Clue across;
    Clue down;

    public boolean hasNumber()
    {
        return number > 0;
    }

    public boolean belongsTo(Clue c)
    {
        return c != null && (c == across || c == down);
    }

    /**
     * @return the clue through this cell, at column x and row y, in direction dir, or null
     */
    public Clue getClue(int x, int y, byte dir)
    {
        return dir == Clue.ACROSS ? across : down;
    }
}
