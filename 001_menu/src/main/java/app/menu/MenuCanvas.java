package app.menu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.timer.Ticker;
import app.util.TextReader;

/**
 * Provides an abstract class which can be extended to make a MIDP menu system
 */
public abstract class MenuCanvas extends Canvas implements RecordComparator
{
    /* STATE CONSTANTS */
    /** Splash screen state */
    protected static final int STATE_SPLASH = 0;
    /** Title screen state */
    protected static final int STATE_TITLE = 1;
    /** Main menu state */
    protected static final int STATE_MENU = 2;
    /** Scrolling text screen */
    protected static final int STATE_SCROLL = 3;
    /** Progress bar screen */
    protected static final int STATE_PROGRESS = 4;
    /** Result state, entered after the text entry screen */
    protected static final int STATE_RESULT = 5;
    /** Confirm screen */
    protected static final int STATE_CONFIRM = 6;
    /** Help screen */
    protected static final int STATE_HELP = 7;
    /** Score table screen */
    protected static final int STATE_SCORES = 8;
    /** Name list screen */
    protected static final int STATE_NAME_LIST = 10;
    /** Text entry screen */
    protected static final int STATE_TEXT_ENTRY = 11;
    /** Option list screen */
    protected static final int STATE_OPTION_LIST = 12;
    /** Show message screen */
    protected static final int STATE_MESSAGE = 13;
    /** No valid screen */
    protected static final int NO_STATE = -1;
    /* STATE CONSTANTS */
    /**
     * Key code for up
     */
    public static final int KEY_UP = -10;
    /**
     * Key code for down
     */
    public static final int KEY_DOWN = -11;
    /**
     * Key code for middle
     */
    public static final int KEY_FIRE = -14;
    /**
     * Key code for soft left
     */
    public static final int KEY_SOFT_LEFT = -20;
    /**
     * Key code for soft right
     */
    public static final int KEY_SOFT_RIGHT = -21;
    /**
     * Key code for 0
     */
    public static final int KEY_0 = Canvas.KEY_NUM0;
    /**
     * Key code for 1
     */
    public static final int KEY_1 = Canvas.KEY_NUM1;
    /**
     * Key code for 2
     */
    public static final int KEY_2 = Canvas.KEY_NUM2;
    /**
     * Key code for 3
     */
    public static final int KEY_3 = Canvas.KEY_NUM3;
    /**
     * Key code for 4
     */
    public static final int KEY_4 = Canvas.KEY_NUM4;
    /**
     * Key code for 5
     */
    public static final int KEY_5 = Canvas.KEY_NUM5;
    /**
     * Key code for 6
     */
    public static final int KEY_6 = Canvas.KEY_NUM6;
    /**
     * Key code for 7
     */
    public static final int KEY_7 = Canvas.KEY_NUM7;
    /**
     * Key code for 8
     */
    public static final int KEY_8 = Canvas.KEY_NUM8;
    /**
     * Key code for 9
     */
    public static final int KEY_9 = Canvas.KEY_NUM9;
    /**
     * Key code for star
     */
    public static final int KEY_STAR = Canvas.KEY_STAR;
    /**
     * Key code for pound
     */
    public static final int KEY_POUND = Canvas.KEY_POUND;
    /**
     * Number of frames the legal text is shown for
     */
    private static final int SPLASH_SLIDE = 25;
    /**
     * Number of frames the splash logo is shown for
     */
    private static final int SPLASH_HOLD = 25;
    /**
     * Title screen image
     */
    protected Image logoImage;

    /**
     * Number of records in scoreboard
     */
    int recordCount;

    /**
     * The record store, null when not open
     */
    RecordStore recordStore;
    /**
     * Enumeration over recordStore, ordered by the comparator given to openRecordStore. It is null
     * when no store is open.
     */
    RecordEnumeration recordEnum;

    /**
     * Stores the state of the MenuCanvas
     */
    protected int state = STATE_SPLASH;

    /**
     * Frames left on the splash screen
     */
    protected int slideOffset = SPLASH_SLIDE + SPLASH_HOLD;

    /**
     * Value given to {@link #slideOffset} on entering the title screen
     */
    int titleSlideOffset;
    /**
     * Background image
     */
    Image tileImage;
    
    /**
     * Image behind the label drawn by renderLabelImage.
     */
    Image headerImage;
    
    /**
     * Image drawn at (frameX, frameY) under the main menu items.
     */
    Image frameImage;
    int frameX, frameY;
    /**
     * Navigation modes
     */
    protected static final int MODE_ZERO = 0, MODE_ONE = 1, MODE_TWO = 2;
    /**
     * Item position configuration. A new value for each item; [0] x
     * position, [1] y position, [2] action, one of the ACTION constants
     */
    protected int[][] itemPositions;

    /**
     * Progress bar position and size
     */
    int barX, barY, barWidth, barHeight;

    /**
     * Progress bar fill as a percentage, 0 to 100.
     */
    int progress = 0;

    /**
     * Actions stored in itemPositions[i][2] and read by nextState when an item is chosen.
     */
    public static final int ACTION_PROGRESS = -1,
            ACTION_SCROLL = -2,
            ACTION_OTHER = -3,
            ACTION_EXIT = -4,
            ACTION_SCORES = -5;

    public static final int ITEM_FIRST = 0;

    /**
     * Item graphics
     */
    Image[] itemImages;

    /**
     * Item text labels
     */
    String[] itemLabels;

    /**
     * item selector
     */
    Image selectorImage;
    /**
     * Offset of the selector image from the selected item's position.
     */
    int selectorDx, selectorDy;

    /**
     * Currently selected graphic
     */
    protected int selected = 0;
    public static final int ITEM_LIMIT = 120;

    public static final int SCREEN_W = 128, SCREEN_H = 128, SCREEN_SIZE = 128;

    /**
     * MIDlet to notify when exiting
     */
    protected MIDlet midlet;

    /**
     * Data to display as scrolling text
     */
    String scrollText = null, lastText = "";
    /**
     * Scroll position of text to display
     */
    int scrollPos, lastLineLength, lineCount,
            /**
             * Amount to scroll each tick
             */
            scrollStep = 0;

    /**
     * When set, the result state returns to the main menu
     */
    protected boolean pendingBack = false;
    /**
     * No option list items
     */
    protected static final int OPTION_NONE = 0;
    /**
     * One option list item
     */
    protected static final int OPTION_ONE = 1;
    /**
     * Number of entries in list box
     */
    protected int entryCount = OPTION_ONE;
    /**
     * Text display area. All text is displayed in here.
     */
    protected int areaX, areaY, areaWidth, areaHeight;
    /**
     * Splash logo image
     */
    Image splashImage;
    /**
     * Title of the message menu, set by showMenu.
     */
    String menuTitle = null;
    String[] menuItems = null;
    /**
     * menuWidth is in pixels, and menuY is the top of the title.
     */
    int menuWidth, menuY;

    protected int highlightColor, textColor;
    static final int PAD_LARGE = 8;
    static final int PAD_SMALL = 1;
    static final int PAD_MEDIUM = 4;
    String[] legalLines;
    int legalY;
    /**
     * Default font
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Line height : pixels between each line of text
     */
    public static final int lineHeight = font.getHeight();
    /**
     * Index of the entry being edited on the text entry screen.
     */
    int entryIndex = 0;
    /**
     * Entry text X co-ordinate
     */
    static final int ENTRY_TEXT_X = 40;
    /**
     * Glyph size and spacing
     */
    protected static final int GLYPH_SIZE = 8, GLYPH_PITCH = GLYPH_SIZE;
    static final int SIDE_WIDTH = 9 * GLYPH_PITCH;
    static final int ENTRY_LABEL_X = 40;
    /**
     * Number of glyphs per row in the font image
     */
    static final int GLYPHS_PER_ROW = 9;
    /**
     * Glyph sheet read by drawText.
     */
    Image fontImage;
    public static final int MENU_FIRST = 0;

    public static final int MENU_SECOND = 1;

    /**
     * Initial capacity of line length array
     */
    static final int LINE_CAPACITY = 50;
    /**
     * Length of each wrapped line
     */
    int[] lineLengths = new int[LINE_CAPACITY];
    /**
     * Number of lines which make up the text
     */
    int lineTotal = 0;
    /**
     * Colour for scroll text
     */
    int scrollColor;
    /**
     * Index used to indicate no selection
     */
    static final int NO_INDEX = -1;

    /**
     * System timer to run periodic actions
     */
    protected Ticker ticker = new Ticker(this, 100L) {

        public void onStop() {
        }

        public void tick() {
            switch (state) {
                case STATE_NAME_LIST:
                    if (lineCount * 10 > scrollPos + 30) {
                        scrollStep = 1;
                    } else {
                        scrollStep = 0;
                    }
                    // falls through: the name list is stepped and revealed as the scroll text is
                case STATE_SCROLL:
                    // The step is applied before the clamp. Scrolling up stops at -areaY, where
                    // the first line sits at the top of the text area.
                    if ((scrollPos += scrollStep) < -areaY) {
                        scrollPos = -areaY;
                        scrollStep = 0;
                    }
                    // Text on line lineCount is revealed two characters per tick, and the next
                    // line then starts at 1 character. A 5-character line shows 1, 3, then 5
                    // characters before moving on. On the last line the reveal then shows the
                    // whole line.
                    if (lineCount < lineTotal) {
                        if (lastLineLength >= lineLengths[lineCount] - 1) {
                            if (lineCount + 1 < lineTotal) {
                                lastLineLength = 1;
                                lineCount++;
                            } else {
                                lastLineLength = lineLengths[lineCount];
                            }
                        } else {
                            lastLineLength += 2;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Creates a MenuCanvas
     *
     * @param midlet to notify when exiting
     * @param logo title screen image
     * @param titleSlideOffset value given to the splash counter on entering the title screen
     * @param background tile image
     * @param title image behind rendered labels
     * @param textX text area x
     * @param textY text area y
     * @param textWidth text area width
     * @param textHeight text area height
     * @param frame main menu frame image
     * @param frameX frame x
     * @param frameY frame y
     * @param labels item labels
     * @param positions item positions and actions
     * @param selectorImage item selector image
     * @param selectorDx selector x offset
     * @param selectorDy selector y offset
     * @param progressX progress bar x
     * @param progressY progress bar y
     * @param progressSize progress bar width
     * @param progressThickness progress bar height
     * @param records number of records in scoreboard
     * @param fontImage glyph image
     */
    public MenuCanvas(final MIDlet midlet, final Image logo,
            final int titleSlideOffset,
            final Image background, final Image title,
            final int textX, final int textY, final int textWidth, final int textHeight,
            final Image frame, final int frameX, final int frameY,
            final String[] labels, final int[][] positions,
            final Image selectorImage, final int selectorDx, final int selectorDy,
            final int progressX, final int progressY,
            final int progressSize, final int progressThickness, final int records, final Image fontImage)
    {
        this.midlet = midlet;
        this.fontImage = fontImage;
        barX = progressX;
        barY = progressY;
        barWidth = progressSize;
        barHeight = progressThickness;
        tileImage = background;
        headerImage = title;
        logoImage = logo;
        frameImage = frame;
        this.frameX = frameX;
        this.frameY = frameY;
        recordCount = records;
        areaX = textX;
        areaY = textY;
        areaWidth = textWidth;
        areaHeight = textHeight;
        // Convert labels to item images
        itemImages = new Image[labels.length];
        // Labels are rendered to images once here. drawMainMenu indexes itemPositions with each
        // image's index, so positions needs a row per label.
        for (int i = labels.length - 1; i >= 0; i--) {
            itemImages[i] = renderText(labels[i]);
        }
        itemLabels = labels;
        this.selectorImage = selectorImage;
        this.selectorDx = selectorDx;
        this.selectorDy = selectorDy;
        this.titleSlideOffset = titleSlideOffset;
        this.itemPositions = positions;

        try {
            splashImage = Image.createImage("/ngame-logo.png");
            legalLines = TextReader.readLines("/legal.txt");
            // Centres the legal lines vertically. 4 lines at lineHeight 12 give (128 - 48) / 2 =
            // 40.
            legalY = (SCREEN_SIZE - (lineHeight * legalLines.length)) / 2;
        } catch (Exception e) {
            System.err.println("Failed to load");
            // On failure the legal screen shows these two paths instead, and legalY stays 0.
            legalLines = new String[]{"/ngame-logo.png", "/legal.txt"};
        }
    }

    /**
     *
     * @param storeName
     * @param comparator 
     */
    public void openRecordStore(final String storeName, final RecordComparator comparator) {
        // A second call while a store is open does nothing, even for another name.
        if (recordStore == null) {
            try {
                recordStore = RecordStore.openRecordStore(storeName, true);
                // The store is created if missing, and failures are ignored. keepUpdated is false,
                // so callers must rebuild the enumeration after changing the store.
                recordEnum = recordStore.enumerateRecords(null, comparator, false);
            } catch (Exception e) {
            }
        }
    }

    public void closeRecordStore() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
            // The fields are cleared even if closing throws, so the next open starts afresh.
            recordStore = null;
            recordEnum = null;
        }
    }

    public void showNotify() {
        // In the message state the screen is repainted at once and the ticker is not started.
        if (state == STATE_MESSAGE) {
            repaintNow();
        } else {
            ticker.setRunning(true);
        }
    }

    /**
     * Determine next state
     */
    public int nextState() {
        // Some transitions also act: leaving the splash frees its images, choosing an exit item
        // destroys the MIDlet, and leaving the score table closes the record store.
        switch (state) {
            case STATE_SPLASH:
                // The splash data is never drawn again, so it is released.
                legalLines = null;
                splashImage = null;
                return STATE_TITLE;
            case STATE_TITLE:
                return STATE_MENU;
            case STATE_MENU:
                // The third column of the selected item decides the next state. Values matching no
                // action constant give NO_STATE.
                switch (itemPositions[selected][2]) {
                    case ACTION_EXIT:
                        midlet.notifyDestroyed();
                        return NO_STATE;
                    case ACTION_SCORES:
                        return STATE_SCORES;
                    case ACTION_SCROLL:
                        return STATE_SCROLL;
                    case ACTION_OTHER:
                        return NO_STATE;
                    case ACTION_PROGRESS:
                        return STATE_PROGRESS;
                    default:
                        return NO_STATE;
                }
            case STATE_SCROLL:
                return STATE_MENU;
            case STATE_PROGRESS:
                return STATE_OPTION_LIST;
            case STATE_CONFIRM:
                return STATE_HELP;
            case STATE_OPTION_LIST:
                return STATE_TEXT_ENTRY;
            case STATE_HELP:
                return STATE_SCORES;
            case STATE_TEXT_ENTRY:
                return STATE_RESULT;
            case STATE_RESULT:
                // The ticker was stopped on entering the result state.
                ticker.setRunning(true);
                if (pendingBack) {
                    pendingBack = false;
                    selected = 0;
                    return STATE_MENU;
                } else {
                    return STATE_CONFIRM;
                }
            case STATE_SCORES:
                closeRecordStore();
                selected = 0;
                return STATE_MENU;
            default:
                return NO_STATE;
        }
    }

    /**
     * Set next state
     */
    public void setState(final int nextState) {
        switch (nextState) {
            case STATE_TITLE:
                // The title screen reuses slideOffset, loaded with the constructor's titleSlideOffset
                // argument.
                slideOffset = titleSlideOffset;
                break;
            case STATE_NAME_LIST:
            case STATE_SCROLL:
                // Both text screens restart at the top with nothing revealed.
                scrollPos = -areaY;
                lastLineLength = 0;
                lineCount = 0;
                break;
            case STATE_SCORES:
                // The value returned by loadScores is not used.
                loadScores();
                break;
            case STATE_PROGRESS:
                // The state is set first so paint shows the bar while prepareGame runs.
                state = nextState;
                progress = 0;
                // The ticker is stopped for the length of prepareGame and restarted before moving
                // on.
                ticker.setRunning(false);
                prepareGame();
                ticker.setRunning(true);
                // Moves straight on to the state after the progress screen. The return keeps the
                // assignment at the end from overwriting the state set by that call.
                setState(nextState());
                return;
            case STATE_MESSAGE:
                state = nextState;
                // In the message state this repaints at once and leaves the ticker stopped.
                showNotify();
                return;
            case STATE_RESULT:
                ticker.setRunning(false);
                // finishTransition runs with the ticker stopped and before the state becomes
                // STATE_RESULT. showNotify then restarts the ticker.
                finishTransition();
                state = nextState;
                showNotify();
                return;
            default:
                break;
        }
        state = nextState;
    }

    /**
     * Draw the contents of the Canvas
     */
    public void paint(final Graphics g) {
        g.setFont(font);
        switch (state) {
            case STATE_SPLASH:
                // slideOffset counts down once per paint from SPLASH_SLIDE + SPLASH_HOLD. With 25
                // and 25, values 50 to 25 show the logo and 24 to 0 show the legal text, then the
                // title screen follows. The count only advances when a paint happens.
                if (slideOffset < SPLASH_SLIDE) {
                    drawLegalText(g);
                    if (slideOffset == 0) {
                        // exit state
                        setState(nextState());
                    }
                } else {
                    g.drawImage(splashImage, -GLYPH_PITCH / 2, 0, Graphics.LEFT | Graphics.TOP);
                }
                // On the frame that leaves the splash, this decrement also applies to the value
                // just set for the title screen.
                slideOffset--;
                break;
            case STATE_TITLE:
                drawLogo(g);
                break;
            case STATE_MENU:
                drawMainMenu(g);
                break;
            case STATE_OPTION_LIST:
                drawOptionList(g);
                break;
            case STATE_TEXT_ENTRY:
                drawNameEntry(g);
                break;
            case STATE_HELP:
                drawHelp(g);
                break;
            case STATE_SCORES:
                drawScores(g);
                break;
            case STATE_CONFIRM:
                drawConfirm(g);
                break;
            case STATE_NAME_LIST:
            case STATE_SCROLL:
                drawScrollText(g);
                break;
            case STATE_PROGRESS:
                g.setColor(textColor);
                g.fillRect(barX, barY, barWidth + 1, barHeight + 1);
                g.setColor(highlightColor);
                g.drawRect(barX, barY, barWidth, barHeight);
                // progress is taken as a percentage. With barWidth 83 and progress 50 the fill is
                // 80 * 50 / 100 = 40 pixels. Multiplying before dividing keeps the fill from
                // rounding to zero.
                g.fillRect(barX + 2, barY + 2, (barWidth - 3) * progress / 100, barHeight - 3);
                break;
            case STATE_MESSAGE:
                drawMenuBox(g);
                break;
            default:
                break;
        }
    }

    /**
     *
     * @param title
     * @param items
     * @param highlightColor
     * @param textColor
     */
    public void showMenu(final String title, final String[] items,
            final int highlightColor, final int textColor)
    {
        // Ignored while a message is showing, so the menu on screen is not replaced.
        if (state != STATE_MESSAGE) {
            this.menuItems = items;
            this.menuTitle = title;
            // Height is two glyph rows for the title plus 1.5 rows per item. 3 items give 16 + 36
            // = 52, so menuY = (128 - 52) / 2 = 38.
            menuY = (SCREEN_SIZE - (2 * GLYPH_PITCH + (items.length) * GLYPH_PITCH * 3 / 2)) / 2;
            menuWidth = title.length();
            for (int i = items.length - 1; i >= 0; i--) {
                if (items[i].length() > menuWidth) {
                    menuWidth = items[i].length();
                }
            }
            // Width of the longest line in characters, times GLYPH_PITCH.
            menuWidth *= GLYPH_PITCH;
            this.highlightColor = highlightColor;
            this.textColor = textColor;
        }
    }

    /**
     *
     * @param g
     */
    protected void drawMenuBox(final Graphics g) {
        int y = menuY;
        g.setClip((SCREEN_SIZE - menuWidth) / 2 - PAD_MEDIUM, y - PAD_MEDIUM, menuWidth + PAD_LARGE, GLYPH_PITCH * 2 + (menuItems.length) * (GLYPH_PITCH * 3 / 2) + PAD_MEDIUM);
        final int titleX = (SCREEN_SIZE - (menuTitle.length()) * GLYPH_PITCH) / 2;
        drawText(g, menuTitle, titleX, y);
        g.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);
        y += GLYPH_PITCH + PAD_SMALL;
        g.setColor(textColor);
        // The underline sits one pixel below the title, as wide as the title less 2 pixels.
        g.drawLine(titleX, y, titleX + menuTitle.length() * GLYPH_PITCH - 2, y);
        y += GLYPH_PITCH;
        for (int i = 0; i < menuItems.length; i++) {
            final int x = (SCREEN_SIZE - (menuItems[i].length()) * GLYPH_PITCH) / 2;
            drawText(g, menuItems[i], x, y);
            if (i == selected) {
                g.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);
                g.drawRect(x - PAD_SMALL * 2, y - PAD_SMALL * 2, menuItems[i].length() * GLYPH_PITCH + PAD_SMALL * 2, GLYPH_PITCH + PAD_SMALL * 2);
            }
            y += GLYPH_PITCH * 3 / 2;
        }
    }

    /**
     *
     * @param g
     */
    protected void drawScrollText(final Graphics g) {
        drawTiledBackground(g);

        g.setClip(areaX, areaY, areaWidth, areaHeight);
        g.setColor(scrollColor);
        int offset = 0;
        for (int i = 0; i < lineCount; i++) {
            // scrollPos starts at -areaY, so line 0 is drawn at y = areaY and each later line one
            // lineHeight lower.
            final int y = i * lineHeight - scrollPos;
            // Lines wholly outside the text area are skipped, but their lengths still advance the
            // offset.
            if (y + lineHeight > areaY && y < areaY + areaHeight) {
                g.drawSubstring(scrollText, offset,
                        lineLengths[i], areaX, y, Graphics.LEFT | Graphics.TOP);
            }
            offset += lineLengths[i];
        }
        // The line being revealed shows only its first lastLineLength characters.
        final int y = lineCount * lineHeight - scrollPos;
        if (y + lineHeight > areaY && y < areaY + areaHeight) {
            g.drawSubstring(scrollText, offset,
                    lastLineLength, areaX, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     *
     * @param g
     */
    protected void drawTiledBackground(final Graphics g) {
        // Tiles are 32 pixels, so 4 by 4 cover the 128-pixel screen. Anchor 0 means TOP | LEFT.
        for (int y = 0; y != SCREEN_SIZE / 32; y++) {
            for (int x = 0; x != SCREEN_SIZE / 32; x++) {
                g.drawImage(tileImage, x * 32, y * 32, 0);
            }
        }
        /*
         * Let the subclass draw over the background
         */
        drawOverlay(g);
    }

    /**
     * Draw the contents of the legal screen
     * @param g
     */
    protected void drawLegalText(final Graphics g) {
        g.setColor(highlightColor);
        g.fillRect(0, 0, SCREEN_SIZE, SCREEN_SIZE);
        g.setColor(textColor);
        int y = legalY;
        for (int i = 0; i < legalLines.length; i++) {
            // Each line is centred, then moved 4 pixels left.
            g.drawString(legalLines[i], (SCREEN_SIZE - (font.stringWidth(legalLines[i]))) / 2 - PAD_MEDIUM, y, Graphics.LEFT | Graphics.TOP);
            y += lineHeight;
        }
    }

    /**
     * Draw main menu
     */
    protected void drawMainMenu(final Graphics g) {
        g.drawImage(frameImage, frameX, frameY, 0);
        // The selector is drawn before the label so the label stays on top.
        for (int i = itemImages.length - 1; i >= 0; i--) {
            if (i == selected) {
                g.drawImage(selectorImage, itemPositions[i][0] + selectorDx,
                        itemPositions[i][1] + selectorDy, 0);
            }
            drawText(g, itemLabels[i], itemPositions[i][0], itemPositions[i][1]);
        }
    }

    /**
     * Draw the title image
     */
    protected void drawLogo(final Graphics g) {
        g.drawImage(logoImage, -GLYPH_PITCH / 2, 0, 0);
    }

    /**
     * Called after the tiled background is drawn
     */
    protected abstract void drawOverlay(Graphics g);

    protected abstract void drawOptionList(Graphics g);

    /**
     * Draw the score table
     */
    protected abstract void drawScores(Graphics g);

    /**
     * Draw help info for current screen
     */
    protected abstract void drawHelp(Graphics g);

    /**
     * Draw the contents of the name entry screen
     */
    protected void drawNameEntry(final Graphics g) {
        drawTiledBackground(g);
        // Draw entry labels and text
        if (entryCount == OPTION_ONE) {
            String s = getEntryLabel(0);
            drawText(g, s, (SCREEN_SIZE - 8 * s.length()) / 2, 54);
            s = getEntryText(0);
            final int x = (SCREEN_SIZE - 8 * s.length()) / 2, y = 66;
            drawText(g, s, x, y);
            // Cursor box around the last character.
            g.drawRect(x + (s.length() - 1) * GLYPH_PITCH - 1, y - 1, 8 + PAD_SMALL * 2, 8 + PAD_SMALL * 2);
        } else {
            // areaHeight is split into equal bands, with each 8-pixel row centred in its band. 60
            // pixels and 3 entries give bands of 20, with the first row at areaY + 6.
            final int entryBandHeight = areaHeight / entryCount;
            int entryY = areaY + (entryBandHeight - 8) / 2;
            g.setColor(textColor);
            for (int i = 0; i < entryCount; i++) {
                String s = getEntryText(i);
                drawText(g, s, ENTRY_TEXT_X, entryY);
                // Reset the clip and draw the entry label
                g.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);
                drawText(g, getEntryLabel(i), 15, entryY - 2);
                // Draw the selector
                if (i == entryIndex) {
                    g.drawRect(ENTRY_TEXT_X + GLYPH_PITCH * (s.length() - 1) - PAD_SMALL, entryY - 2, GLYPH_PITCH, GLYPH_SIZE + PAD_SMALL * 2);
                }
                entryY += entryBandHeight;
            }
        }
    }

    /**
     *
     * @param g
     * @param string
     * @param x
     * @param y
     */
    protected void drawText(final Graphics g, final String string, int x, final int y) {
        // Glyphs are drawn right to left, so x starts at the cell of the last character and steps
        // back one cell each pass. For "AB" at x = 10, 'B' lands at 18 and 'A' at 10.
        x += (string.length() - 1) * GLYPH_SIZE;
        for (int i = string.length() - 1; i >= 0; i--) {
            final char c = string.charAt(i);
            // Characters outside the mapped sets use glyph 44.
            int glyph = 44;
            // Set clipping on the destination. Defines the
            // rectangle onto which the glyph is copied.
            g.setClip(x, y, GLYPH_SIZE, GLYPH_SIZE);
            // The font image is then drawn offset so that
            // the wanted glyph lands in the clipped rectangle.
            if (c >= '0' && c <= '9') {
                glyph = c - '0';
            } else if (c >= 'a' && c <= 'z') {
                // Letters share glyphs 10 to 35 whatever their case, so 'a' and 'A' both give 10.
                glyph = c - 'a' + 10;
            } else if (c >= 'A' && c <= 'Z') {
                glyph = c - 'A' + 10;
            } else {
                switch (c) {
                    case '-':
                        glyph = 36;
                        break;
                    case '+':
                        glyph = 37;
                        break;
                }
            }
            // The font image holds GLYPHS_PER_ROW cells of GLYPH_SIZE pixels per row. Glyph 12
            // sits in column 3, row 1, so the image is drawn at (x - 24, y - 8) and only that cell
            // shows through the clip.
            g.drawImage(fontImage, x - glyph % GLYPHS_PER_ROW * GLYPH_SIZE,
                    y - glyph / GLYPHS_PER_ROW * GLYPH_SIZE,
                    Graphics.LEFT | Graphics.TOP);
            x -= GLYPH_SIZE;
        }
        // The clip is left at the full screen, so a caller that clipped before drawing text loses
        // that clip after the call.
        g.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);
    }

    /**
     *
     * @param string
     * @return image
     */
    public Image renderText(final String string) {
        Image image = Image.createImage(string.length() * GLYPH_SIZE, GLYPH_SIZE);
        Graphics g = image.getGraphics();
        drawText(g, string, 0, 0);
        return image;
    }

    /**
     *
     * @param string
     * @return image
     */
    public Image renderLabelImage(final String string) {
        // draw image plus label
        final Image image = Image.createImage(headerImage.getWidth(), headerImage.getHeight());
        final Graphics g = image.getGraphics();
        g.drawImage(headerImage, 0, 0, 0);
        // Centres the label on a copy of the header image.
        drawText(g, string, (image.getWidth() - string.length() * GLYPH_SIZE) / 2, (image.getHeight() - GLYPH_SIZE) / 2);
        return image;
    }

    /**
     *
     * @param g
     * @param image
     * @param number
     */
    public void drawSideImage(final Graphics g, final Image image, final int number) {
        // Anchor 20 is TOP | LEFT. number 0 places the image 5 pixels from the left edge and 1
        // places it 5 pixels from the right; both sit 5 pixels above the bottom. A 20-pixel image
        // with number 1 lands at x = 103.
        g.drawImage(image, 5 + (SCREEN_SIZE - image.getWidth() - 2 * 5) * number, 128 - 5 - image.getHeight(), 20);
    }

    /**
     *
     * @param g
     */
    protected abstract void drawConfirm(Graphics g);

    /**
     * Turns a string into array of lines to fit the text area width.
     * @param text to wrap
     * @param color to draw the text
     *
     */
    public void wrapText(final String text, final int color) {
        scrollText = text;
        this.scrollColor = color;
        final int length = text.length();
        int lineStart = 0, lineEnd = -1, nextLineStart = 0;
        lineTotal = 0;

        // lineEnd holds the index just past the last space or newline on the current line, or -1
        // when there is none.
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == ' ' || text.charAt(i) == '\n') {
                lineEnd = i + 1;
            }
            if (font.substringWidth(text, lineStart,
                    (i - lineStart) + 1) > areaWidth || text.charAt(i) == '\n') {
                // With a break point the line ends just after that space or newline. Without one,
                // the line is cut at the character that overflowed.
                if (lineEnd != -1) {
                    i = lineEnd;
                }
                lineEnd = -1;
                nextLineStart = lineStart;
                lineStart = i;
                // Save the length of the previous line in the array
                lineLengths[lineTotal++] = lineStart - nextLineStart;
                // The loop's increment then tests the first character of the new line too.
                i--;
                // The array grows as soon as it is full, so there is always room for the tail line
                // added below.
                if (lineTotal == lineLengths.length) {
                    final int[] grown = new int[lineLengths.length * 2];
                    System.arraycopy(lineLengths, 0, grown, 0, lineTotal);
                    lineLengths = grown;
                }
            }
        }
        // Any text after the last break becomes the final line.
        if (lineStart != length) {
            lineLengths[lineTotal++] = length - lineStart;
        }
        // Newlines become spaces only after wrapping, so the lengths stay valid and each drawn
        // line ends with a blank rather than a control character.
        scrollText = text.replace('\n', ' ');
    }

    public void repaintNow() {
        repaint();
        serviceRepaints();
    }

    protected abstract int optionCount();

    protected abstract int pageCount();

    protected abstract void onMenuMoved(int pointer, int offset);

    protected abstract void adjustOption(int option, int direction);

    protected abstract void onItemChosen(int item);

    protected abstract void activateOption(int option);

    /**
     *
     * @param progress
     */
    public void setProgress(final int progress) {
        this.progress = progress;
        repaintNow();
    }

    /**
     * Handle keyReleased
     */
    public void keyReleased(int keyCode) {
        // Any key release stops scrolling.
        scrollStep = 0;
    }

    /**
     * Handle keyPress
     */
    public void keyPressed(final int keyCode) {
        switch (state) {
            case STATE_TITLE:
                setState(nextState());
                selected = 0;
                break;
            case STATE_SCORES:
                if (keyCode == KEY_SOFT_RIGHT) {
                    setState(nextState());
                }
                break;
            case STATE_HELP:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setState(nextState());
                        break;
                    case KEY_SOFT_LEFT:
                        if (canLeave()) {
                            setState(nextState());
                        }
                        break;
                    default:
                        break;
                }
                break;
            case STATE_MESSAGE:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                    case KEY_FIRE:
                        onMessageChoice(selected);
                        break;
                    case KEY_DOWN:
                        // Moves wrap around the message items in both directions.
                        if (selected == menuItems.length - 1) {
                            selected = 0;
                        } else {
                            selected++;
                        }
                        repaintNow();
                        break;
                    case KEY_UP:
                        if (selected == 0) {
                            selected = menuItems.length - 1;
                        } else {
                            selected--;
                        }
                        repaintNow();
                        break;
                    default:
                        break;
                }
                break;
            case STATE_NAME_LIST:
                // Switching to NO_STATE first makes tick and paint do nothing while wrapText
                // rebuilds the line table.
                state = NO_STATE;
                // The scroll and name list screens swap texts: the one shown moves to lastText and
                // the other is wrapped.
                final String s = lastText;
                lastText = scrollText;
                scrollStep = 0;
                wrapText(s, scrollColor);
                setState(STATE_SCROLL);
                break;
            case STATE_MENU:
                switch (super.getGameAction(keyCode)) {
                    case Canvas.UP:
                        if (--selected < 0) {
                            // Wraps from the first item to the last.
                            selected += itemPositions.length;
                        }
                        break;
                    case Canvas.DOWN:
                        selected = (selected + 1) % (itemPositions.length);
                        break;
                    case Canvas.FIRE:
                        setState(nextState());
                        break;
                    default:
                        break;
                }
                break;
            case STATE_SCROLL:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setState(nextState());
                        break;
                    case KEY_SOFT_LEFT:
                        // As in the name list screen, NO_STATE keeps tick and paint idle while the
                        // text is rewrapped.
                        state = NO_STATE;
                        final String s2 = lastText;
                        lastText = scrollText;
                        wrapText(s2, scrollColor);
                        setState(STATE_NAME_LIST);
                        return;
                    case KEY_DOWN:
                        // Returns so the reset of scrollStep below does not apply. keyReleased
                        // stops the scroll.
                        scrollStep = 2;
                        return;
                    case KEY_UP:
                        scrollStep = -2;
                        return;
                    default:
                        break;
                }
                // Any other key stops scrolling.
                scrollStep = 0;
                break;
            case STATE_TEXT_ENTRY:// name entry
                if (keyCode == KEY_SOFT_LEFT) {
                    return;
                }
                if (keyCode == KEY_SOFT_RIGHT) {
                    // Advances to the next entry. Past the last one, or when validateEntry returns
                    // 1 for the new index, editing ends. validateEntry is never called with index
                    // entryCount.
                    if (++entryIndex == entryCount || validateEntry(entryIndex) == 1) {
                        entryIndex = 0;
                        setState(nextState());
                    }
                    return;
                }
                switch (super.getGameAction(keyCode)) {
                    case Canvas.UP:
                        final String s5 = getEntryText(entryIndex);
                        // Only the last character is edited. UP cycles ' ', '0' to '9', 'A' to
                        // 'Z', then back to ' '. DOWN goes the other way.
                        final char c = Character.toUpperCase(s5.charAt(s5.length() - 1));
                        char nextChar;
                        switch (c) {
                            case ' ':
                                nextChar = '0';
                                break;
                            case '9':
                                nextChar = 'A';
                                break;
                            case 'Z':
                            case 'z':
                                nextChar = ' ';
                                break;
                            default:
                                nextChar = (char) (c + 1);
                                break;
                        }
                        setEntry(entryIndex, s5.substring(0, s5.length() - 1) + nextChar);
                        break;
                    case Canvas.DOWN:
                        final String s6 = getEntryText(entryIndex);
                        final char c2 = Character.toUpperCase(s6.charAt(s6.length() - 1));
                        char nextChar2;
                        switch (c2) {
                            case 'a':
                            case 'A':
                                nextChar2 = '9';
                                break;
                            case '0':
                                nextChar2 = ' ';
                                break;
                            case ' ':
                                nextChar2 = 'Z';
                                break;
                            default:
                                nextChar2 = (char) (c2 - 1);
                                break;
                        }
                        setEntry(entryIndex, s6.substring(0, s6.length() - 1) + nextChar2);
                        break;
                    case Canvas.RIGHT:
                        final String s7 = getEntryText(entryIndex);
                        final char c3 = s7.charAt(s7.length() - 1);
                        // RIGHT starts a new character as a copy of the last one, up to
                        // maxNameLength characters.
                        if (s7.length() < maxNameLength()) {
                            setEntry(entryIndex, s7 + c3);
                        }
                        break;
                    case Canvas.LEFT:// delete last character
                        final String s8 = getEntryText(entryIndex);
                        // At least one character is kept, since UP and DOWN read the last
                        // character and an empty entry would throw.
                        if (s8.length() > 1) {
                            setEntry(entryIndex, s8.substring(0, s8.length() - 1));
                        }
                        break;
                    default:
                        break;
                }
                break;
            case STATE_OPTION_LIST:
                if (keyCode == KEY_SOFT_RIGHT) {
                    activateOption(selected);
                    break;
                }
                switch (super.getGameAction(keyCode)) {
                    case Canvas.FIRE:
                        adjustOption(selected, 1);
                        break;
                    case Canvas.UP:
                        if (--selected < 0) {
                            selected += optionCount();
                        }
                        break;
                    case Canvas.DOWN:
                        // optionCount() must be positive here, since zero makes the modulo throw
                        // ArithmeticException.
                        selected = (selected + 1) % optionCount();
                        break;
                    case Canvas.RIGHT:
                        adjustOption(selected, 1);
                        break;
                    case Canvas.LEFT:
                        adjustOption(selected, -1);
                        break;
                    default:
                        break;
                }
                break;
            case STATE_CONFIRM:
                setState(nextState());
                break;
            default:
                break;
        }
    }

    public abstract void onMessageChoice(int choice);

    public abstract void prepareGame();

    public abstract void finishTransition();

    public abstract boolean loadScores();

    /**
     *
     * @return true if it is ok to leave the help screen
     */
    public abstract boolean canLeave();

    public abstract void gameEnded(boolean toBeCreated, String player, int score);

    public abstract void setEntry(int index, String entry);

    public abstract String getEntryText(int index);

    public abstract String getEntryLabel(int index);

    public abstract int validateEntry(int index);

    /**
     * Longest entry the RIGHT key can build.
     */
    public int maxNameLength() {
        return 5;
    }

    /**
     *
     * @param name
     * @param score
     * @return position of the new record, or -1 if it was not added
     */
    public int saveRecord(final String name, final int score) {
        // Returns NO_INDEX when no store is open.
        if (recordEnum != null) {
            boolean full = false;
            final int oldCount = recordEnum.numRecords();
            if (oldCount == recordCount) {
                full = true;
            }

            // pos 0 means room is left and no place has been found yet. NO_INDEX means the table
            // is full and no place has been found yet. A positive pos is the 1-based rank of the
            // new score.
            int pos = 0;
            if (full) {
                pos = NO_INDEX;
            }
            int i = 0;
            recordEnum.reset();
            try {
                while (recordEnum.hasNextElement()) {

                    i++;
                    final int id = recordEnum.nextRecordId();
                    // With this class's compare as the comparator, records come in descending
                    // score order, so the first lower score gives the rank. Later records are only
                    // stepped over.
                    if (pos <= 0) {
                        final DataInputStream in = new DataInputStream(
                                new ByteArrayInputStream(recordStore.getRecord(id)));
                        if (in.readInt() < score) {
                            pos = i;
                        }
                        in.close();
                    }

                    // Once a rank is found and the walk reaches position recordCount, one record
                    // is deleted there and the enumeration is rebuilt before the new record is
                    // added.
                    if (pos > 0 && i == recordCount) {
                        recordStore.deleteRecord(id);
                        recordEnum.rebuild();
                        break;
                    }
                }
                if (pos >= 0) {
                    // With no lower score and room left, the score goes after all others. With
                    // recordCount 5 and scores 90, 70, 50, a new 40 returns 4 and a new 60 returns
                    // 3.
                    if (pos == 0) {
                        pos = oldCount + 1;
                    }
                    final ByteArrayOutputStream b = new ByteArrayOutputStream();
                    final DataOutputStream d = new DataOutputStream(b);

                    // Record layout is an int score followed by a UTF name. loadRecords and
                    // compare read the same layout.
                    d.writeInt(score);
                    d.writeUTF(name);
                    d.flush();
                    byte[] array = b.toByteArray();
                    d.close();
                    recordStore.addRecord(array, 0, array.length);
                    // The enumeration is not kept updated, so it is rebuilt after each change to
                    // the store.
                    recordEnum.rebuild();
                }
            } catch (Exception e) {
            }
            // Exceptions during the walk or the write are ignored, and pos is returned as it
            // stood.
            return pos;
        }
        return NO_INDEX;
    }

    /**
     *
     * @return high records as {name, score}
     */
    public String[][] loadRecords() {
        // Requires an open store. Row 0 holds names and row 1 holds scores as strings, in
        // enumeration order.
        final String[][] records = new String[2][recordCount];
        int i = 0;
        recordEnum.reset();
        while (recordEnum.hasNextElement()) {
            try {
                final DataInputStream in = new DataInputStream(
                        new ByteArrayInputStream(recordEnum.nextRecord()));
                records[1][i] = Integer.toString(in.readInt());
                records[0][i] = in.readUTF();
                in.close();
            } catch (Exception e) {
            }
            i++;
        }
        // Unused places are padded up to recordCount with score "0" and name "J/D".
        for (; i < recordCount; i++) {
            records[1][i] = "0";
            records[0][i] = "J/D";
        }
        return records;
    }

    /**
     * Compares two records.
     *
     * @param rec1 byte[] the first record to compare
     * @param rec2 byte[] the second record to compare
     * @return one of {@link #EQUIVALENT}, {@link #FOLLOWS}, or {@link
     * #PRECEDES}
     */
    public int compare(final byte[] rec1, final byte[] rec2) {
        int int1 = 0;
        int int2 = 0;
        try {
            final DataInputStream in1 = new DataInputStream(new ByteArrayInputStream(rec1));
            int1 = in1.readInt();
            in1.close();
            final DataInputStream in2 = new DataInputStream(new ByteArrayInputStream(rec2));
            int2 = in2.readInt();
            in2.close();
        } catch (Exception e) {
        }
        // A higher score precedes, so the enumeration lists scores in descending order. If reading
        // fails, any score not yet read stays 0.
        if (int1 > int2) {
            return PRECEDES;
        } else if (int1 < int2) {
            return FOLLOWS;
        } else {
            return EQUIVALENT;
        }
    }
}
