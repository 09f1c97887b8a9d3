package com.cynetra.crossword.model;

/**
 * A word of the puzzle: its number, start cell, direction, clue text and solution. The player's
 * letters live in the cells; getEntries gives them as one string (the sixth field of the puzzle text),
 * so that a saved puzzle keeps them.
 */
public class Clue
{
    public static final byte ACROSS = 1;
    public static final byte DOWN = 2;

    public int row;
    public int column;
    public String text;
    byte direction;
    private Puzzle puzzle;
    private String entries;
    private int number;
    private String answer;

    public Clue(Puzzle p, byte dir, String text, String entries)
    {
        this.puzzle = p;
        this.direction = dir;
        this.text = text;
        this.entries = entries;
    }

    /**
     * Places the solution in the puzzle's cells from (col,row) on, links the cells to this clue,
     * numbers the start cell and restores the given entries.
     * @param number clue number, -1 for an unnumbered word
     */
    public void initialize(int number, int row, int col, String answer)
    {
        this.number = number;
        this.row = row;
        this.column = col;
        this.answer = answer;
        for (int i = 0; i < answer.length(); i++)
        {
            int x = direction == ACROSS ? col + i : col;
            int y = direction == ACROSS ? row : row + i;
            Cell cell = puzzle.cells[x][y];
            if (cell == null)
                cell = puzzle.cells[x][y] = new Cell();
            cell.solution = answer.charAt(i);
            if (direction == ACROSS)
                cell.across = this;
            else
                cell.down = this;
            if (i < entries.length() && entries.charAt(i) != ' ')
                cell.entry = entries.charAt(i);
        }
        if (number != -1)
            puzzle.cells[col][row].number = number;
    }

    private Cell cell(int i)
    {
        return direction == ACROSS ? puzzle.cells[column + i][row] : puzzle.cells[column][row + i];
    }

    public int getNumber()
    {
        return number;
    }

    /** The solution. */
    public String getAnswer()
    {
        return answer;
    }

    /** The player's letters of this word, ' ' for an empty cell. */
    public String getEntries()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < answer.length(); i++)
            sb.append(cell(i).entry);
        return sb.toString();
    }

    /** Writes the typed word into the cells, in capitals; missing letters leave them empty. */
    public void setAnswer(String typed)
    {
        typed = typed.toUpperCase();
        for (int i = 0; i < answer.length(); i++)
            cell(i).entry = i < typed.length() ? typed.charAt(i) : ' ';
    }

    public String getDirectionLabel()
    {
        return direction == ACROSS ? "A" : "D";
    }

    public String getLengthLabel()
    {
        return "(" + answer.length() + ")";
    }
}
