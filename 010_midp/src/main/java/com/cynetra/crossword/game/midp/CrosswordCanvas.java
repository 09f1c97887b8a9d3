package com.cynetra.crossword.game.midp;

import com.cynetra.crossword.model.Cell;
import com.cynetra.crossword.model.Clue;
import com.cynetra.crossword.model.Puzzle;
import com.cynetra.midp.util.StringUtil;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Draws the puzzle grid and handles keys, taps and commands for the board, the answer form and the
 * clue list. The byte state selects the mode: 3 is the game list, 2 the clue list, 1 the answer
 * form, 0 the board, and 5 draws the loading message. Commands are matched by identity against the
 * shared Command objects.
 */
public class CrosswordCanvas extends Canvas implements CommandListener
{
    private int footerHeight = 0;
    private boolean color;
    private boolean hasPointer;
    private Image buffer;

    Puzzle puzzle;
    int scrollX;
    int scrollY;
    Clue currentClue;
    byte state;
    boolean dirty;
    boolean showAnswers;
    boolean blink;
    boolean showErrors;
    boolean cheatMode;
    Form answerForm;
    TextField answerField;
    List questionList;
    String message;
    Display display;
    private Crossword midlet;
    private Command okCommand;
    private Command cancelCommand;
    private Command answerCommand;
    protected char sampleChar = 'M';
    public String sampleText = "33";
    Font mainFont;
    Font numberFont;
    private Timer blinkTimer;

    // current zoom level (0 to 3)
    private byte zoomLevel;

    /**
     * Ctor.
     */
    CrosswordCanvas(Crossword midlet)
    {
        try
        {
            this.midlet = midlet;

            display = midlet.display;
            color = display.isColor();
            hasPointer = StringUtil.hasPointer(this);
            // Without platform double buffering, paint draws into this off-screen image and copies
            // it in one step. The image keeps the size the canvas had at construction.
            if (!isDoubleBuffered())
                buffer = Image.createImage(getWidth(), getHeight());

            // create commands and input dialog
            okCommand = new Command(midlet.strings.get("ok.command"),
                Command.OK, 1);
            cancelCommand = new Command(midlet.strings.get("cancel.command"),
                Command.CANCEL, 2);
            answerCommand = new Command(midlet.strings.get("answer.command"),
                Command.SCREEN, 1);

            answerForm = new Form(midlet.strings.get("answer.command"));
            answerField = new TextField(null, null, 50, 0);
            answerForm.append(answerField);
            answerForm.addCommand(okCommand);
            answerForm.addCommand(cancelCommand);
            answerForm.setCommandListener(this);

            // start in game list state; actual game board is set later
            state = 3;
            message = midlet.strings.get("loading.text");

            // reserve 11 pixels at the bottom when key -14 is named "Send"
            try
            {
            	// getKeyName may throw for a key code the device does not know. That case is
            	// ignored and footerHeight stays 0.
            	footerHeight = "Send".equals(getKeyName(-14)) ? 11 : 0;
            }
            catch (Throwable e) {}            
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Set puzzle to canvas 
     * @param puzzle - puzzle
     */
    void setPuzzle(Puzzle puzzle)
    {
        try
        {
            message = midlet.strings.get("loading.text");

            showErrors = false;
            dirty = false;
            blink = true;

            // disable exit command
            removeCommand(midlet.exitCommand);
            this.puzzle = puzzle;
            // Fonts must exist before any grid painting, because getCellWidth reads mainFont. Zoom
            // levels 0 and 3 never set numberFont, so this call also leaves numberFont set for
            // them.
            setFontSize((byte) 1);
            setState(0);

            scrollX = 0;
            scrollY = 0;

            // create question/answer list
            // create clue lines
            String[] clues = getClueLabels();

            questionList = new List(midlet.strings.get("selectQuestion.title"),
                List.IMPLICIT, clues, null);
            questionList.setCommandListener(this);
            questionList.addCommand(cancelCommand);
            questionList.addCommand(answerCommand);

            // set flashing timer
            TimerTask blinkingTask = new TimerTask()
            {
                public void run()
                {
                    // Blinking runs only at zoom 0. Each tick, two seconds apart, alternates a
                    // numbered cell between its letter and its number.
                    if (zoomLevel == 0)
                    {
                        CrosswordCanvas.this.blink = !CrosswordCanvas.this.blink;
                        CrosswordCanvas.this.repaint();
                    }
                }
            };
            // The first run starts at once, and later runs follow every 2000 ms. The previous
            // puzzle's timer is cancelled, so only one task toggles blink.
            if (blinkTimer != null) blinkTimer.cancel();
            blinkTimer = new Timer();
            blinkTimer.schedule(blinkingTask, 0, 2000);

            // do not wait for callback - repaint immediately
            repaint();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Generates one label per clue, first the across clues, then the down clues.
     * @return String[] - label clues
     */
    public String[] getClueLabels()
    {
    	// If building a label throws, the array is returned as far as it was filled, and the
    	// remaining entries are null.
    	String[] clues = new String[this.puzzle.acrossClues.length+this.puzzle.downClues.length];
        try
        {
            Clue clue;

            for (int i = 0; i < this.puzzle.acrossClues.length; i++)
            {
                clue = this.puzzle.acrossClues[i];
                clues[i] = clue.getDirectionLabel() + clue.getNumber() + ": "+clue.text+" "+ clue.getLengthLabel();
            }
            for (int i = 0; i < this.puzzle.downClues.length; i++)
            {
                clue = this.puzzle.downClues[i];
                // Down labels follow the across labels. A list index therefore maps to across
                // clues first, then to down clues.
                clues[this.puzzle.acrossClues.length + i] = clue.getDirectionLabel() + " " +clue.getNumber() + ": "+clue.text+" "+ clue.getLengthLabel();
            }
            return clues;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return clues;
    }

    /**
     * Set current state to canvas
     * @param newState - state
     */
    void setState(int newState)
    {
        this.state = (byte)newState;
    }

    /**
     * Fill canvas
     * @param graphics - Graphics
     */
    private void fillBackground(Graphics graphics)
    {
        // fill background area
        if (color)
        {
            graphics.setColor(0xfe, 0xf2, 0xaf);
        }
        else
        {
            graphics.setColor(0xff, 0xff, 0xff);
        }
        graphics.fillRect(0, 0, getWidth(), getHeight());

        // border
        if (color)
        {
            graphics.setColor(0x0, 0x0, 0x0);
            graphics.drawRect(0, 0, getWidth() -1, getHeight() -1);
        }
    }

    /**
     * Get width in cells
     * @return columns count
     */
    private int getColumns()
    {
        return Math.min(puzzle.width,
            (getWidth())/(getCellWidth()));
    }

    /**
     * Get height in cells
     * @return row count
     */
    private int getRows()
    {
        return Math.min(puzzle.height,
            (getHeight()-footerHeight)/(getCellHeight()));
    }

    /**
     * Paint canvas
     * @param graphics - Graphics
     */
    protected void paint(Graphics graphics)
    {
    	Graphics screenGraphics = graphics;
    	if (buffer != null) 
    		graphics = buffer.getGraphics();
    	
        fillBackground(graphics);
        graphics.setColor(0);
        switch (state)
        {
            case 5:
            	final Font defaultFont = Font.getDefaultFont();
            	String loadingString  = message;
                int loadingStart;
                int loadingBaseLine = (getHeight() - defaultFont.getHeight())/2;
                int loadingEnd;

            	// Centers the first 7 characters of the message, so the message needs at least 7
            	// characters. The text grows by one dot per paint, while its start stays fixed.
            	loadingStart = (getWidth() - defaultFont.stringWidth(loadingString.substring(0, 7)))/2;
                loadingString = loadingString + ".";                
                loadingEnd = loadingStart + defaultFont.stringWidth(loadingString);

                // Once the dotted text would run past the right edge, it starts again from the
                // plain loading text. For example, with a width of 176, a start of 60 and a text
                // width of 120, the next dot triggers the reset.
                message = loadingEnd>getWidth() ?  midlet.strings.get("loading.text") : loadingString;

                graphics.drawString(message, loadingStart,loadingBaseLine,
                    Graphics.TOP | Graphics.LEFT);
                break;
            case 0:
                drawGrid(graphics);
                break;
            default:
                break;
        }
        if (buffer != null) screenGraphics.drawImage(buffer,0,0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draw grid of crossword puzzle
     * @param graphics - Graphics
     */
    private void drawGrid(Graphics graphics)
    {
        int cellW = getCellWidth(); // grid cell dimensions
        int cellH = getCellHeight(); // grid cell dimensions
        int cols = getColumns();
        int rows = getRows();
        int startX  = 0;
        int endX = 0;
        int gridWidth = cellW * cols;
        int gridHeight = cellH * rows;
        // Centers the grid. For example, a width of 176 with 10 columns of 16 pixels gives left =
        // (176 - 160) / 2 = 8. Vertical centering also leaves out footerHeight.
        int left = (this.getWidth()-(gridWidth))/2;
        int top = (this.getHeight()-footerHeight-(gridHeight))/2;
        // corner cells
        if (scrollX == 0 && scrollY == 0)
        {
            // Joins the corner of the doubled top and left borders, but only when the real
            // top-left corner of the puzzle is in view.
            graphics.drawLine(left - 1, top - 1, left, top);
        }

        // draw all cells of the grid
        for (int y = 0; y < rows; y++)
        {
            int startY = y * cellH + top;
            int endY = startY;
            graphics.drawLine(left, startY, left + gridWidth, endY);
            // A doubled line marks a real puzzle edge. A single line means more rows are scrolled
            // out of view.
            if (y == 0 && scrollY == 0) // double top border
                graphics.drawLine(left, startY - 1, left + gridWidth, endY - 1);

            for (int x = 0; x < cols; x++)
            {
                startX = (x * cellW)+left;
                endX = startX;
                // Vertical lines are drawn only while handling the first row, and each one spans
                // the full grid height.
                if (y == 0) // only first row
                {
                    graphics.drawLine(startX, top, endX,
                        top + gridHeight);
                    if (x == 0 && scrollX == 0)
                        graphics.drawLine(startX - 1, top,
                            endX - 1, top + gridHeight);
                }
                // check if there are more rows or columns to
                // the right or below to be displayed
                // in this case, adjust scroll
                if (scrollX + cols > puzzle.width)
                {
                    scrollX = puzzle.width - cols;
                }
                if (scrollY + rows > puzzle.height)
                {
                    scrollY = puzzle.height - rows;
                }
                // <--- draw cell
                // highlight this cell? (answers shown, or cell of current clue in cheatMode)
                Cell cell; // current crossword puzzle cell
                // Cells are indexed as [column][row]. A null cell is painted like a black cell.
                cell = puzzle.cells[x + scrollX][y + scrollY];
                boolean highlight = cell != null && (showAnswers || (cheatMode
                    && cell.belongsTo(currentClue)));
                String text = " "; // cell text to be written
                boolean showsNumber = false; // set when the clue number is shown instead of the letter
                if (cell != null && cell.solution != ' ') // ' ' marks a black cell
                {
                    // In the blink-off phase, a numbered cell that holds an entry or is
                    // highlighted shows its number in place of its letter.
                    if (!blink && cell.hasNumber()
                            && (cell.entry != ' ' || highlight))
                    {
                        text = String.valueOf(cell.number);
                        showsNumber = true;
                    }
                    else if (highlight)
                    {
                        text = String.valueOf(cell.solution);
                    }
                    else
                    {
                        text = String.valueOf(cell.entry);
                    }
                    
                    int numberStartPos = 3;
                    // paint index location
                    if ((zoomLevel != 0 
                    || (cell.hasNumber() && cell.entry == ' ' && !highlight)))
                    {
                        // for each cell that gets a number
                        if (cell.hasNumber())
                        {
                            graphics.setFont(numberFont);
                            if (color) graphics.setColor(128, 0, 0);
                            drawCellText(graphics, String.valueOf(cell.number),
                                startX + numberStartPos, startY+2, Graphics.TOP
                                | Graphics.LEFT, true);
                            graphics.setColor(0);
                            numberStartPos += this.numberFont.stringWidth(sampleText);
                        }
                        else
                        {
                            numberStartPos += this.numberFont.stringWidth(sampleText);
                        }
                    }
                    // change color for cell text
                    graphics.setFont(mainFont);
                    if (color)
                    {
                        if (showsNumber)
                        {
                            graphics.setColor(0x80, 0x0, 0x0); // number
                        }
                        else
                        {
                            graphics.setColor(0x0, 0x0, 0xa0); // letter
                        }
                    }
                    drawCellText(graphics, text, startX + numberStartPos, startY+2, Graphics.TOP
                        | Graphics.LEFT,
                        showsNumber);
                    graphics.setColor(0);
                    // cross out wrong answers
                    if (showErrors && cell.entry != ' ' && cell.solution != cell.entry)
                    {
                        if (color)
                        {
                        	graphics.setColor(0xa0, 0x6e, 0x0);
                        }
                        graphics.drawLine(startX, startY, startX + cellW,
                            startY + cellH);
                        graphics.drawLine(startX, startY + cellH, startX
                            + cellW, startY);
                        graphics.setColor(0);
                    }
                }
                else
                {
                	graphics.fillRect(startX, startY, cellW, cellH);
                }
                // --->
            }
            // right border of the grid
            if (y == 0)
            {
                int lastLeft = cellW * cols+left;
                graphics.drawLine(lastLeft, top,
                    lastLeft, top + gridHeight);
                // The doubled right border is drawn only when the last puzzle column is visible.
                if (scrollX + cols == puzzle.width)
                    graphics.drawLine(lastLeft - 1, top,
                        lastLeft - 1, top + gridHeight);
            }
        }
        int lastTop = cellH * rows + top;
        graphics.drawLine(left, lastTop, left + gridWidth, lastTop);
        // The doubled bottom border is drawn only when the last puzzle row is visible.
        if (scrollY + rows == puzzle.height)
            graphics.drawLine(left, lastTop - 1, left + gridWidth,
                lastTop - 1);
    }

    
    /**
     * Draw string in current cell
     * @param graphics - grphics
     * @param cellText - cell text
     * @param startX -  text position in X
     * @param startY - text position in Y
     * @param flags - drawing flags
     * @param isNumber - drawing number
     */
    private void drawCellText(Graphics graphics, String cellText, int startX, int startY, int flags,
    		boolean isNumber)
    {
        // At zoom 3, cells are half size and no text is drawn at all.
        if (zoomLevel == 3) return;
        // On pointer devices, all cell text is moved 2 pixels lower.
        if (hasPointer) startY += 2;	
        graphics.drawString(cellText, startX, startY,flags);
    }

    /**
     * Dispatches pointer released events.
     * @param x - event location x-ccordinate
     * @param y - event location y-ccordinate
     */
    protected void pointerReleased(int x, int y)
    {
        int cellW = getCellWidth(); // grid cell dimensions
        int cellH = getCellHeight(); // grid cell dimensions
        int cols = getColumns();
        int rows = getRows();
        int gridWidth = cellW * cols;
        int gridHeight = cellH * rows;
        // This layout math must match drawGrid, or taps map to the wrong cell.
        int left = (this.getWidth()-(gridWidth))/2;
        int top = (this.getHeight()-footerHeight-(gridHeight))/2;

        // ignore taps outside the visible grid
        if (x < left || y < top || x >= left + gridWidth || y >= top + gridHeight)
            return;
        
        // determine cell
        int cellX = (x-left)/cellW+scrollX;
        int cellY = (y-top)/cellH+scrollY;
        // Picks the direction from where the tap falls inside the cell. Each offset is
        // cross-multiplied by the other dimension so the two can be compared. For example, with a
        // 20 x 16 cell, offset (15, 4) gives 15*16-20 = 220 against 4*20-16 = 64, so dir is 1.
        // Offset (3, 12) gives 28 against 224, so dir is 2.
        byte dir = (((x-left)%cellW)*cellH-cellW)
            >(((y-top)%cellH)*cellW-cellH) ? Clue.ACROSS
            : Clue.DOWN;
        Cell cell = puzzle.cells[cellX][cellY];
        if (cell == null)
            return;
        Clue userClue = cell.getClue(cellX, cellY, dir);
        // A clue numbered -1 never opens the answer form.
        if (userClue == null || userClue.getNumber() == -1)
            return;
        currentClue = userClue;
        showAnswerDialog();
    }

    /**
     * Callback for pressed keys.
     * @param keyCode - event key code
     */
    protected void keyPressed(int keyCode)
    {
        int gameAction = getGameAction(keyCode);
        // # steps the zoom forward, and * steps it back. The digits 2, 4, 6 and 8 and the game
        // actions move the view one cell, clamped by setScroll.
        if (keyCode == Canvas.KEY_POUND)
        {
            nextView();
        }
        else if (keyCode == Canvas.KEY_STAR)
        {
            previousView();
        }
        else if (keyCode == Canvas.KEY_NUM2
                || gameAction == Canvas.UP)
        {
            setScroll(scrollX, scrollY - 1);
        }

        else if (keyCode == Canvas.KEY_NUM4
                || gameAction == Canvas.LEFT)
        {
            setScroll(scrollX - 1, scrollY);
        }

        else if (keyCode == Canvas.KEY_NUM6
                || gameAction == Canvas.RIGHT)
        {
            setScroll(scrollX + 1, scrollY);
        }

        else if (keyCode == Canvas.KEY_NUM8
                || gameAction == Canvas.DOWN)
        {
            setScroll(scrollX, scrollY + 1);
        }
        repaint();
    }

    /**
     * Action processor
     * param c - Command
     * param d - Displayable
     */
    public void commandAction(Command c, Displayable d)
    {
        try
        {
            // handle commands
            if (state == 3
                && (c == List.SELECT_COMMAND
                || c == midlet.selectCommand))
            {
            	String selectedGame = midlet.gameList.getString(midlet.gameList.getSelectedIndex());
                // Spaces in the list entry become underscores before the puzzle is opened.
                midlet.openPuzzle(StringUtil.replace(selectedGame, " ", "_"));
            }
            else if (c == midlet.questionCommand)
            {
                display.setCurrent(questionList);
                state = 2;
                cheatMode = false;
            }
            else if (c == midlet.cheatCommand)
            {
                cheatMode = true;
                display.setCurrent(questionList);
                state = 2;
            }
            else if (state == 2
                && (c == List.SELECT_COMMAND
                || c == answerCommand))
            {
                int clueIndex = questionList.getSelectedIndex();
                // The selected index follows the order of getClueLabels.
                currentClue = puzzle.getClue(clueIndex);
                // The cheat path sets cheatMode, which highlights the chosen clue's cells on the
                // board instead of asking for an answer.
                if (!cheatMode)
                {
                    showAnswerDialog();
                }
                else
                {
                    state = 0;
                    display.setCurrent(this);
                }
            }
            else if (state == 1 && c == okCommand)
            {
                // write answer to current clue
                String answer = answerField.getString();
                this.currentClue.setAnswer(answer);
                state = 0;
                // Scrolls toward the clue's start cell, clamped so the grid stays full.
                setScroll(currentClue.column, currentClue.row);
                currentClue = null;
                dirty = true;
                // Any new answer makes the game unsaved and offers the save command until the next
                // successful save.
                addCommand(midlet.saveCommand);
                display.setCurrent(this);
            }
            else if (((state == 1) || (state
                    == 2))
                    && c == cancelCommand)
            {
                state = 0;
                currentClue = null;
                display.setCurrent(this);
            }
            else if (c == midlet.exitCommand)
            {
                midlet.destroyApp(false);
            }
            else if (c == midlet.aboutCommand)
            {
                midlet.showAbout();
            }
            else if (c == midlet.helpCommand)
            {
                midlet.showHelp();
            }
            else if (c == midlet.saveCommand)
            {
                try
                {
                    midlet.saveGame();
                    dirty = false;
                    removeCommand(midlet.saveCommand);
                    showSaveResult(true, null);
                }
                catch (Exception rse)
                {
                    showSaveResult(false, rse);
                }
            }
            else if (c == midlet.deleteCommand)
            {
                if (showErrors)
                {
                    // Going through uncheck also swaps the check and uncheck commands back.
                    commandAction(midlet.uncheckCommand, d);
                }
                hideAnswers();
                midlet.deleteStore();

                state = 3;
                addCommand(midlet.exitCommand);
                midlet.showGameList();
            }
            else if (c == midlet.quitCommand)
            {
                // Answers and errors are hidden first, so the board's commands are in their normal
                // state before leaving.
                if (showAnswers)
                {
                    // hide answers
                    // with unsolve command
                    commandAction(midlet.unsolveCommand, d);
                }
                if (showErrors)
                {
                    commandAction(midlet.uncheckCommand, d);
                }
                if (dirty)
                {
                    // Unsaved changes stop the quit here. The yes and no commands below finish it.
                    midlet.showSaveConfirm();
                }
                else
                {
                    state = 3;
                    setFontSize((byte) 1);
                    addCommand(midlet.exitCommand);
                    midlet.showGameList();
                }
            }
            else if (c == midlet.yesCommand)
            {
                // save data ...
                commandAction(midlet.saveCommand, d);
                // and quit at once
                commandAction(midlet.quitCommand, d);
            }
            else if (c == midlet.noCommand)
            {
                // Clearing dirty lets the following quit go through without saving.
                dirty = false;
                commandAction(midlet.quitCommand, d);
            }
            else if (c == midlet.solveCommand)
            {
                // Answers and errors are never shown together. Solve hides errors, and check hides
                // answers.
                if (showErrors)
                {
                    // hide errors with uncheck command
                    commandAction(midlet.uncheckCommand, d);
                }

                repaint();
                removeCommand(midlet.solveCommand);
                addCommand(midlet.unsolveCommand);
                showAnswers = true;
            }
            else if (c == midlet.unsolveCommand)
            {
                hideAnswers();
                repaint();
            }
            else if (c == midlet.checkCommand)
            {
                if (showAnswers)
                {
                    // hide answers with unsolve command
                    commandAction(midlet.unsolveCommand, d);
                }
                showErrors = true;
                removeCommand(midlet.checkCommand);
                addCommand(midlet.uncheckCommand);
                repaint();
            }
            else if (c == midlet.uncheckCommand)
            {
                showErrors = false;
                removeCommand(midlet.uncheckCommand);
                addCommand(midlet.checkCommand);
                repaint();
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Shows dialog with clue description and input line to enter answer text.
     */
    private void showAnswerDialog()
    {
        state = 1;
        try
        {
            // Clears any earlier answer text, ignoring any error this raises.
            answerField.delete(0, answerField.size());
        }
        catch (Throwable e)
        {}
        answerField.setLabel(currentClue.getLengthLabel() + " " + currentClue.text);
        display.setCurrent(answerForm);
    }

    /**
     * Shows an alert that informs the user whether the
     * game was saved or not.
     * @param success true if saving succeeded, false
     *        otherwise
     * @param cause error cause or null for success
     */
    public void showSaveResult(boolean success, Exception cause)
    {
        final Alert result;
        if (success)
        {
            result = new Alert(midlet.strings.get("saved.title"));
            result.setString(midlet.strings.get("saved.text"));
        }
        else
        {
            result = new Alert(midlet.strings.get("error.title"));
            result.setString(midlet.strings.get("save.ErrorText"));
        }
        display.setCurrent(result);
    }

    /**
     * Removes solution from board and switches back to solve mode.
     */
    private void hideAnswers()
    {
        showAnswers = false;
        removeCommand(midlet.unsolveCommand);
        addCommand(midlet.solveCommand);
    }

    /**
     * Changes position for grid.
     * @param x - the x coordinate of the scroll
     * starting point
     * @param y - the y coordinate of the scroll
     * starting point
     */
    private void setScroll(int x, int y)
    {
        // Clamps the scroll between 0 and the last offset that still fills the view. For example,
        // a width of 15 with 10 visible columns gives the range 0 to 5.
        scrollX = Math.max(0, Math.min(x, puzzle.width
            - getColumns()));
        scrollY = Math.max(0, Math.min(y, puzzle.height
            - getRows()));
    }

    /**
     * Returns width of grid cells at current zoom
     * level. Used to calculate position of board position
     * from scroll position.
     */
    public int getCellWidth()
    {
        // Needs mainFont, so this is valid only after setFontSize. At zoom 0, a letter or the "33"
        // sample fits, plus 4 pixels. At zooms 1 and 2, a letter and a number fit side by side
        // plus 3 pixels. For example, 'M' at 10 and "33" at 12 give 25. Zoom 3 halves the zoom 0
        // width. The cell is never narrower than the font height.
        switch (zoomLevel)
        {
            case 0:
            	return Math.max(mainFont.getHeight(), Math.max(mainFont.charWidth(sampleChar), mainFont.stringWidth(sampleText))+4);
            case 1:
            	return Math.max(mainFont.getHeight(), mainFont.charWidth(sampleChar) + mainFont.stringWidth(sampleText)+3);
            case 2:
            	return Math.max(mainFont.getHeight(), mainFont.charWidth(sampleChar) + mainFont.stringWidth(sampleText)+3);
            case 3:
            	return Math.max(mainFont.getHeight(), Math.max(mainFont.charWidth(sampleChar), mainFont.stringWidth(sampleText))+4)/2;
        	default:
                // Only zoom levels 0 to 3 are valid.
                throw new RuntimeException();
        }
    }

    /**
     * Returns height of grid cells at current zoom level.
     * Used to calculate position of board position from
     * scroll position.
     */
    public int getCellHeight()
    {
        // Zoom 3 cells are square. At other zooms, the height is the font height plus 2.
        return zoomLevel == 3 ? getCellWidth()
                : mainFont.getHeight() + 2;
    }


    /**
     * Forward navigation through the zoom levels:
     * <code>0 --> 1 --> 2</code>, and <code>3 --> 0</code>.
     */
    public void nextView()
    {
        // Level 2 has no forward step, so # does nothing there. Going back to 0 from 3 turns blink
        // off, and leaving 0 turns it on.
        switch (zoomLevel)
        {
            case 0:
                blink = true;
                setFontSize((byte) 1);
                break;
            case 1:
                setFontSize((byte) 2);
                break;
            case 3:
                blink = false;
                setFontSize((byte) 0);
                break;
        }
    }

    /**
     * Backward navigation.
     * @see #nextView
     */
    public void previousView()
    {
        // Backward runs 2, 1, 0, 3. Level 3 has no further step.
        switch (zoomLevel)
        {
        	case 2:
                setFontSize((byte) 1);
                break;
            case 1:
                setFontSize((byte) 0);
                break;
            case 0:
                setFontSize((byte) 3);
                break;
        }
    }


    /**
     * Set main font size.
     * @param level the new zoom level
     */
    public void setFontSize(byte level)
    {
        // Only levels 1 and 2 set numberFont. Levels 0 and 3 keep whichever number font was set
        // last.
        switch(level)
        {
        case 0:
        	mainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        	break;
        case 1:
        	mainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        	numberFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
        	break;
        case 2:
        	mainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        	numberFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
        break;
        case 3:
        	mainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        	break;

        }

        // The zoom level and the font always change together here, and cell sizes follow from
        // both.
        zoomLevel = level;
        repaint();

    }

}
