/*
 * Static services shared across the game: bitmap font loading and text drawing, number formatting,
 * a character-by-character text reveal, level-code loading, sine and cosine tables, and
 * fixed-point helpers. The static initializer loads the font first. init records the screen size.
 * start builds the tables, number buffer and random source, and stop nulls them, so formatNumber,
 * randomInt, cosMul and sinMul depend on start having run. Text goes from wrapText, which uses
 * renderText in measuring mode to split lines, on to drawLines and drawGlyphs, which clip the font
 * image to one glyph at a time.
 */
package game.io;

import game.GameCanvas;
import game.Main;
import game.fixed.FixedMath;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore {
    public static KeyInput keys;
    private static Random random;
    public static final String IMAGE_PATH = "/images/";
    public static final String RESOURCE_PATH = "/resources/";
    /**
     * Maps a character code to its index in ALPHABET and glyphData: -1 for characters with no
     * glyph, -32 for space. It has 255 entries, so only codes 0 to 254 can be looked up.
     */
    private static int[] charIndex;
    /**
     * One packed int per ALPHABET entry: the low byte is the glyph's x in the font image, the next
     * byte its width, and the upper 16 bits its y.
     */
    private static int[] glyphData;
    private static char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789:;.,&!?~-+=*\"'%£$()[]{}#@/_^"
            .toCharArray();
    private static Image fontImage;
    public static final int glyphHeight;
    public static final int charSpacing;
    public static final int lineGap;
    public static final int lineHeight;
    public static final int spaceWidth;
    public static final int digitWidth;
    public static final int OFFSET_X = 0;
    public static final int OFFSET_Y = 0;
    /**
     * Set by renderText to where it stopped; wrapText reads it as the start of the next line.
     */
    public static int charPos;
    public static final char[] DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
    };
    /**
     * Six-slot work area that formatNumber fills and returns as is, so each call overwrites the
     * previous result.
     */
    private static char[] numBuffer;
    private static final String ZEROS = "000000";
    public static int numberWidth;
    /**
     * Both set by formatNumber: leadingBlanks counts unused positions before the printed number,
     * visibleLength the positions after them.
     */
    public static int leadingBlanks;
    public static int visibleLength;
    public static int[] cosTable;
    public static int[] sinTable;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static boolean highDetail;
    public static boolean monochrome;
    public static final int LEVEL_CODE_COUNT = 20;
    public static final int LEVEL_CODE_LENGTH = 6;
    public static final int BASE_X = 0;
    public static final int LEVEL_CODE_OFFSET = 12;
    public static final String PASSWORD_PATH = RESOURCE_PATH + "passwords.dat";
    public static final String DIGIT_SEQUENCE = "9876543210";
    public static final int ZEROS_LENGTH = ZEROS.length();
    private static final int MAX_LINES = 50;
    private static final int SCROLL_PERIOD = 40;
    private static boolean cursorOn;
    /**
     * Reveal progress for drawScroll: current line in bits 24 to 31, column in bits 16 to 23,
     * elapsed time in the low 16 bits; -1 means fully shown.
     */
    private static int scrollState;
    private static int scrollTicks;
    private static char[][] scrollLines;
    static final int ROW_GAP = 10;
    final static int COL_GAP = 5;

    static {
        // If no image loads, fontImage stays null and drawGlyphs and renderText do nothing.
        try {
            if (SpriteAnimation.sharedImage != null) {
                fontImage = SpriteAnimation.sharedImage;
            } else {
                fontImage = Image.createImage(IMAGE_PATH + "font.png");
            }
        } catch (Exception e) {
        }

        ResourceReader reader = new ResourceReader();
        reader.open(RESOURCE_PATH + "font.dat");

        // The first int packs four metrics, one per byte from low to high: spacing, line gap,
        // glyph height and space width.
        int packedProps = reader.readInt();
        charSpacing = packedProps & 0xFF;
        lineGap = packedProps >> 8 & 0xFF;
        glyphHeight = packedProps >> 16 & 0xFF;
        lineHeight = glyphHeight + lineGap;
        spaceWidth = packedProps >> 24 & 0xFF;

        // One int per ALPHABET entry follows, in ALPHABET order.
        glyphData = new int[ALPHABET.length];
        for (int j = 0; j < ALPHABET.length; j++) {
            glyphData[j] = reader.readInt();
        }
        reader.close();

        charIndex = new int[255];
        for (int j = 0; j < charIndex.length; j++) {
            charIndex[j] = -1;
        }

        for (int j = 0; j < ALPHABET.length; j++) {
            charIndex[ALPHABET[j]] = j;
        }

        // Space gets the marker -32, which the width and draw loops turn into spaceWidth without
        // drawing a glyph.
        charIndex[' '] = -32;
        // Width of the '0' glyph, used to size number fields such as numberWidth.
        digitWidth = glyphData[charIndex[DIGITS[0]]] >> 8 & 0xFF;
        scrollState = 0;
        scrollTicks = 0;
    }

    public static void init(GameCanvas canvas) {
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
    }

    public static void start(boolean isColor, int numColors, GameCanvas canvas) {
        buildTables();
        // Eight or more colours count as high detail.
        highDetail = numColors >= 8;
        monochrome = !isColor;
        random = new Random(System.currentTimeMillis());
        keys = new KeyInput(canvas);
        numBuffer = ZEROS.toCharArray();
        // Width of six digit slots, each one digit plus spacing.
        numberWidth = (digitWidth + charSpacing) * ZEROS_LENGTH;
    }

    public static void stop() {
        keys = null;
        random = null;
        numBuffer = null;
        cosTable = null;
        sinTable = null;
    }

    /**
     * Turns a whole-degree angle into the argument buildTables passes to FixedMath.cos and sin;
     * the product fits in an int for angles up to 10430.
     */
    public static int angleToFixed(int degrees) {
        return FixedMath.divide(205887 * degrees, 11796480);
    }

    /**
     * One entry per whole degree, so cosMul and sinMul take angles 0 to 359.
     */
    public static void buildTables() {
        sinTable = new int[360];
        cosTable = new int[360];

        for (int j = 0; j < 360; j++) {
            int p = angleToFixed(j);
            cosTable[j] = FixedMath.cos(p);
            sinTable[j] = FixedMath.sin(p);
        }
    }

    /**
     * Clearing the sign bit keeps the remainder non-negative, so for max of 0 or more the result
     * lies in 0 to max inclusive; randomInt(5) gives 0 to 5.
     */
    public static int randomInt(int max) {
        return (random.nextInt() & 2147483647) % (max + 1);
    }

    /**
     * Right-aligns value in the six-slot buffer with a sign slot just before the first digit. That
     * slot is a space, or with p2 set '+' for positive and '-' for negative. For example, 42 with
     * p2 gives "   +42", with leadingBlanks 3 and visibleLength 3. A blank sign counts toward
     * leadingBlanks, so 7 without p2 gives 5 and 1. Values of 100000 and up fill all six slots
     * with no sign.
     */
    public static char[] formatNumber(int value, boolean p2) {
        int start = 0;
        int signChar;
        if (p2) {
            if (value == 0) {
                signChar = 32;
            } else if (value < 0) {
                signChar = 45;
                value = Math.abs(value);
            } else {
                signChar = 43;
            }
        } else {
            signChar = 32;
        }

        if (value < 10) {
            start = 5;
            leadingBlanks = 4;
            numBuffer[start - 1] = (char) signChar;
            numBuffer[start] = DIGITS[value];
        } else if (value < 100) {
            start = 4;
            leadingBlanks = 3;
            numBuffer[start - 1] = (char) signChar;
            numBuffer[start] = DIGITS[value / 10];
            numBuffer[start + 1] = DIGITS[value % 10];
        } else if (value < 1000) {
            start = 3;
            leadingBlanks = 2;
            numBuffer[start - 1] = (char) signChar;
            numBuffer[start] = DIGITS[value / 100];
            int idx = value % 100;
            numBuffer[start + 1] = DIGITS[idx / 10];
            numBuffer[start + 2] = DIGITS[idx % 10];
        } else if (value < 10000) {
            start = 2;
            leadingBlanks = 1;
            numBuffer[start - 1] = (char) signChar;
            numBuffer[start] = DIGITS[value / 1000];
            int rest = value % 1000;
            numBuffer[start + 1] = DIGITS[rest / 100];
            rest = rest % 100;
            numBuffer[start + 2] = DIGITS[rest / 10];
            numBuffer[start + 3] = DIGITS[rest % 10];
        } else if (value < 100000) {
            start = 1;
            leadingBlanks = 0;
            numBuffer[start - 1] = (char) signChar;
            numBuffer[start] = DIGITS[value / 10000];
            int rest = value % 10000;
            numBuffer[start + 1] = DIGITS[rest / 1000];
            rest = rest % 1000;
            numBuffer[start + 2] = DIGITS[rest / 100];
            rest = rest % 100;
            numBuffer[start + 3] = DIGITS[rest / 10];
            numBuffer[start + 4] = DIGITS[rest % 10];
        } else {
            leadingBlanks = 0;
            numBuffer[start] = DIGITS[value / 100000];
            int rest = value % 100000;
            numBuffer[start + 1] = DIGITS[rest / 10000];
            rest = rest % 10000;
            numBuffer[start + 2] = DIGITS[rest / 1000];
            rest = rest % 1000;
            numBuffer[start + 3] = DIGITS[rest / 100];
            rest = rest % 100;
            numBuffer[start + 4] = DIGITS[rest / 10];
            numBuffer[start + 5] = DIGITS[rest % 10];
        }

        // blank out the positions in front of the sign
        for (int n = 0; n < start - 1; n++) {
            numBuffer[n] = ' ';
        }

        if (signChar == 32 && start > 0) {
            leadingBlanks++;
        }

        visibleLength = numBuffer.length - leadingBlanks;
        return numBuffer;
    }

    public static void clearScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Word-wraps chars from startpos into lines no wider than minWidth, breaking at spaces and at
     * each '|'. Unless endHeight is -1, it fills a minWidth by stHeight image with color and draws
     * the lines into it, centered on minWidth/2 when bool is set. With -1 it only measures. It
     * stops when the text runs out or another line would pass stHeight, leaving charPos at the
     * start of the next line.
     */
    public static Image renderText(char[] chars, int startpos, int minWidth, int stHeight, int endHeight, int color,
                                   boolean bool) {
        if (fontImage == null) {
            return null;
        } else {
            Graphics graph = null;
            Image image = null;
            if (endHeight != -1) {
                image = Image.createImage(minWidth, stHeight);
                graph = image.getGraphics();
                graph.setColor(color);
                graph.fillRect(0, 0, minWidth, stHeight);
            }

            charPos = startpos;
            int savedPos = charPos;
            int currentHeight = 0;
            int xOffset = 0;
            int charCount = chars.length;
            int lineBreak = 124;// '|'
            int lineLength = 0;
            int alignBool = 0;
            if (bool) {
                alignBool = minWidth / 2;
            }

            do {
                int lastPos = charPos;
                while (charPos < charCount && chars[charPos] != ' ' && chars[charPos] != '|') {
                    charPos++;
                }

                int wordWidth = charPos - lastPos;
                // Width of the current line from its first character through the word just
                // scanned.
                int colBreak = measureWidth(chars, savedPos, charPos - savedPos);
                // The word fits and no '|' follows, so it stays on this line and one following
                // space is stepped over.
                if (colBreak <= minWidth && charPos < charCount && chars[charPos] != '|') {
                    if (chars[charPos] == ' ') {
                        charPos++;
                    }
                } else {
                    // The line ends here: its length starts as everything before the last word,
                    // and that word is added back only if it fits.
                    xOffset = lastPos - savedPos;
                    int skipSpace = 0;
                    if (charPos >= charCount && colBreak <= minWidth) {
                        xOffset += wordWidth;
                    } else {
                        if (charPos < charCount && chars[charPos] == '|' && colBreak <= minWidth) {
                            xOffset += wordWidth;
                            skipSpace = 1;
                        }

                        // For a word that overflows, the separator before it is dropped from the
                        // end of the line.
                        if (charPos < charCount && (chars[charPos] == ' ' || chars[charPos] == '|') && colBreak > minWidth) {
                            xOffset--;
                        }
                    }

                    charPos = savedPos + xOffset + skipSpace;
                    if (endHeight != -1) {
                        // endHeight arrives in drawGlyphs as lineCount, and drawGlyphs only draws
                        // when that is 0.
                        drawGlyphs(chars, savedPos, xOffset, alignBool, currentHeight, endHeight, bool, graph);
                    }

                    // Each further '|' right after the line adds one more empty line of height.
                    for (currentHeight += lineHeight; charPos < charCount && chars[charPos] == '|'; currentHeight += lineHeight) {
                        charPos++;
                    }

                    if (charPos >= charCount) {
                        return image;
                    }

                    // With stHeight equal to glyphHeight, as wrapText passes, this returns after a
                    // single line.
                    if (currentHeight + lineHeight > stHeight) {
                        return image;
                    }

                    for (; charPos < charCount && chars[charPos] == ' '; charPos++) {
                    }

                    colBreak = 0;
                    savedPos = charPos;
                }
            } while (true);
        }
    }

    /**
     * Restarts the reveal at the first character; setting scrollTicks to the full period makes the
     * cursor toggle on the next drawScroll.
     */
    public static void resetScroll() {
        scrollState = 0;
        scrollTicks = SCROLL_PERIOD;
    }

    /**
     * Reveals values one character per 50 accumulated units of Main.frameDelta, with a blinking
     * '^' or '_' in the newest slot; hFlag and vBool are passed on as drawLines' x and y. With a
     * frameDelta of 20 the step comes on the third call and 10 carries over. At most one column
     * advances per call. After the last character, the full text is drawn and scrollState becomes
     * -1, so later calls draw it whole until resetScroll.
     */
    public static void drawScroll(char[][] values, int vFlag, int hFlag, int vBool, boolean hBool, Graphics g) {
        if (scrollState == -1) {
            drawLines(values, vFlag, hFlag, vBool, hBool, g);
        } else {
            scrollTicks += Main.frameDelta;
            if (scrollTicks >= SCROLL_PERIOD) {
                scrollTicks -= SCROLL_PERIOD;
                cursorOn = !cursorOn;
            }

            int currentLine = scrollState >> 24 & 255;
            int col = scrollState >> 16 & 255;
            int r = scrollState & '\uffff';
            r += Main.frameDelta;
            if (r >= MAX_LINES) {
                r -= MAX_LINES;
                col++;
                if (col >= values[currentLine].length) {
                    col = 0;
                    currentLine++;
                    if (currentLine >= values.length) {
                        drawLines(values, vFlag, hFlag, vBool, hBool, g);
                        scrollState = -1;
                        scrollLines = null;
                        return;
                    }
                }

                // Rebuilds the visible copy: finished lines are shared from values, and the
                // current line gets its first col characters plus one slot for the cursor.
                scrollLines = new char[currentLine + 1][];
                for (int m = 0; m < currentLine; m++) {
                    scrollLines[m] = values[m];
                }

                char[] cLine = new char[col + 1];
                for (int n = 0; n < col; n++) {
                    cLine[n] = values[currentLine][n];
                }
                scrollLines[currentLine] = cLine;
            }

            if (scrollLines != null) {
                scrollLines[currentLine][col] = cursorOn ? '^' : '_';
                drawLines(scrollLines, vFlag, hFlag, vBool, hBool, g);
            }

            // Line and column each occupy 8 bits, so they must stay below 256 to avoid spilling
            // into the neighbouring field.
            scrollState = (currentLine << 24) + (col << 16) + r;
        }
    }

    public static void drawCentered(char[][] values, int vFlag, Graphics g) {
        drawLines(values, vFlag, centerX, centerY, true, g);
    }

    /**
     * The parameter centerY hides the field, so the caller's y is used with the screen's
     * horizontal center.
     */
    public static void drawCenteredAt(char[][] values, int vFlag, int centerY, Graphics g) {
        drawLines(values, vFlag, centerX, centerY, true, g);
    }

    /**
     * Centers the block vertically on y by starting half its height above, so three lines with
     * lineHeight 10 begin at y - 15. vFlag reaches drawGlyphs as lineCount, and each line is
     * centered on x when useCenter is set.
     */
    public static void drawLines(char[][] values, int vFlag, int x, int y, boolean useCenter, Graphics g) {
        if (values != null) {
            int linesCount = values.length;
            int offsetY = linesCount <= 1 ? lineHeight : lineHeight * linesCount;
            y -= offsetY / 2;
            for (int n = 0; n < linesCount; n++) {
                drawText(values[n], x, y, vFlag, useCenter, g);
                y += lineHeight;
            }
        }
    }

    public static char[][] loadLevelCodes() {
        char[][] values = new char[LEVEL_CODE_COUNT][LEVEL_CODE_LENGTH];
        ResourceReader reader = new ResourceReader();
        reader.open(PASSWORD_PATH);
        for (int index = 0; index < LEVEL_CODE_COUNT; index++) {
            // Each stored int is offset by LEVEL_CODE_OFFSET, so a stored 1246 yields the chars "1234". The
            // preallocated rows are replaced.
            int val = reader.readInt() - LEVEL_CODE_OFFSET;
            values[index] = new Integer(val).toString().toCharArray();
        }
        reader.close();
        return values;
    }

    /**
     * Splits text into at most 50 lines. It calls renderText in measuring mode with a height of
     * one glyph, so each call returns after one line and leaves charPos at the next line's start.
     * Each copied line runs up to that point, so it keeps the spaces and '|' marks renderText
     * stepped over. Empty text gives one empty line.
     */
    public static char[][] wrapText(char[] text, int maxWidth) {
        int lineCount = 0;
        char[][] lines = new char[MAX_LINES][];
        int start = 0;

        do {
            renderText(text, start, maxWidth, glyphHeight, -1, 0, false);
            int len = charPos - start;
            char[] buf = new char[len];
            int x = start;

            for (int i = 0; i < len; i++) {
                buf[i] = text[x++];
            }

            lines[lineCount] = buf;
            start = charPos;
            lineCount++;
        } while (lineCount != MAX_LINES && start < text.length);

        char[][] result = new char[lineCount][];
        for (int i = 0; i < lineCount; i++) {
            result[i] = lines[i];
        }

        return result;
    }

    /**
     * Sums each glyph's width plus charSpacing, and spaceWidth alone for a space; characters with
     * no glyph add nothing. For "A B" that is width(A) + charSpacing + spaceWidth + width(B) +
     * charSpacing.
     */
    public static int measureWidth(char[] chars, int start, int length) {
        int width = 0;
        int limit = start + length;
        for (int i = start; i < limit; i++) {
            int idx = charIndex[chars[i]];
            if (idx > -1) {
                width += (glyphData[idx] >> 8 & 0xFF) + charSpacing;
            } else if (idx == -32) {
                width += spaceWidth;
            }
        }

        return width;
    }

    public static void drawText(char[] charsToDraw, int posX, int posY, int lineCount, boolean bool, Graphics g) {
        if (charsToDraw != null) {
            drawGlyphs(charsToDraw, 0, charsToDraw.length, posX, posY, lineCount, bool, g);
        }
    }

    /**
     * Draws chars[pos] through chars[pos + charCount - 1] from posX, or centered on posX when bool
     * is set. Each glyph is clipped to its width and glyphHeight, with the whole font image placed
     * so that glyph's region lands at the pen. The clip is then restored to the full screen.
     */
    public static void drawGlyphs(char[] chars, int pos, int charCount, int posX, int posY, int lineCount,
                                  boolean bool, Graphics g) {
        if (fontImage != null && chars != null) {
            if (lineCount != 0) {
                return;
            }
            int limit = pos + charCount;

            if (bool) {
                posX -= measureWidth(chars, pos, charCount) / 2;
            }

            for (int n = pos; n < limit; n++) {
                int index = charIndex[chars[n]];
                if (index > -1) {
                    int duration = glyphData[index];
                    int w = duration >> 8 & 0xFF;
                    g.setClip(posX, posY, w, glyphHeight);
                    int y = 0;
                    // When the font comes from the shared sprite image, the image is drawn a
                    // further 212 pixels up.
                    if (SpriteAnimation.sharedImage != null) {
                        y = 212;
                    }

                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    g.drawImage(fontImage, posX - (duration & 0xFF),
                            posY - y - lineCount - (duration >> 16 & 0xFFFF), 20);
                    posX += w + charSpacing;
                } else if (index == -32) {
                    posX += spaceWidth;
                }
            }

            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * factor is shifted left 16 bits before the multiply, and the divisor is 1000 shifted left 16
     * bits.
     */
    public static int fixedMul(int value, int factor) {
        return FixedMath.divide(FixedMath.multiply(value, factor << 16), 65536000);
    }

    /**
     * Returns base times time plus the square of speed times time over 131072, which is 2 shifted
     * left 16 bits; the squared term takes speed's sign.
     */
    public static int rotatePoint(int base, int speed, int time) {
        base = FixedMath.multiply(base, time);
        int square = FixedMath.multiply(speed, time);
        square = FixedMath.multiply(square, square);
        if (speed < 0) {
            square = -square;
        }

        return base + FixedMath.divide(square, 131072);
    }

    public static int cosMul(int length, int angle, int scale) {
        return FixedMath.multiply(FixedMath.multiply(length, cosTable[angle]), scale);
    }

    /**
     * Scales length by the table sine and by scale, subtracts FixedMath.multiply(5, scale *
     * scale), then negates the whole, so a positive sine alone yields a negative result.
     */
    public static int sinMul(int length, int angle, int scale) {
        int result = FixedMath.multiply(FixedMath.multiply(length, sinTable[angle]), scale);
        result -= FixedMath.multiply(5, scale * scale);
        return -result;
    }
}
