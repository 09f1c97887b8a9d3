package com.cynetra.crossword.model;

/**
 * A crossword: the grid of cells, indexed [column][row] (null is a black square), and the across
 * and down clues in file order.
 */
public class Puzzle
{
    public int width;
    public int height;
    public Cell[][] cells;
    public Clue[] acrossClues = new Clue[0];
    public Clue[] downClues = new Clue[0];

    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
        cells = new Cell[width][height];
        acrossClues = new Clue[0];
        downClues = new Clue[0];
    }

    public void addClue(Clue clue)
    {
        if (clue.direction == Clue.ACROSS)
            acrossClues = append(acrossClues, clue);
        else
            downClues = append(downClues, clue);
    }

    private static Clue[] append(Clue[] clues, Clue clue)
    {
        Clue[] longer = new Clue[clues.length + 1];
        System.arraycopy(clues, 0, longer, 0, clues.length);
        longer[clues.length] = clue;
        return longer;
    }

    /**
     * @param index position in the clue list: the across clues first, then the down clues
     */
    public Clue getClue(int index)
    {
        return index < acrossClues.length ? acrossClues[index]
            : downClues[index - acrossClues.length];
    }
}
