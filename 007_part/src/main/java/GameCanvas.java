/*
 * Base canvas for the game that turns key presses and releases into a bit mask, watches star,
 * pound and zero presses for a sequence that toggles cheatActive, and maps two soft-key slots to
 * Commands. handleKey builds each key's mask and setKeyBit applies it to keyState, which
 * getKeyState reads. Drawing goes to an offscreen image: the constructor creates it, fills it
 * black and shifts its Graphics one pixel down, and paint copies that image to the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends Canvas implements CommandListener {
    public boolean cheatActive = false;
   public String cheatCode = "*#0000#";
   /**
    * Position in cheatCode of the next expected character; handleCheatKey advances it and resets
    * it on a mismatch or a full match, and handleKey resets it when any other key moves.
    */
   public int cheatIndex = 0;


    private boolean commandListenerSet;
    private Command leftCommand;
    private Command rightCommand;

    public static final int KEYMASK_UP = 1;
    public static final int KEYMASK_LEFT = 4;
    public static final int KEYMASK_DOWN = 2;
    public static final int KEYMASK_RIGHT = 8;
    public static final int KEYMASK_FIRE = 16;
    public static final int KEYMASK_PLAY = 64;
    public static final int KEYMASK_PAUSE = 128;
    /**
     * Holds KEYMASK bits: set on press and cleared on release through setKeyBit, and zeroed by
     * clearKeyState.
     */
    private int keyState;
    public static final int KEYMASK_EXT_NUM0 = 32;
    /**
     * Keypad digits reuse the direction bits: 1 is 5, UP|LEFT; 3 is 9, UP|RIGHT; 5 is 16, the FIRE
     * bit.
     */
    public static final int KEYMASK_EXT_NUM1 = 5;
    public static final int KEYMASK_EXT_NUM2 = 1;
    public static final int KEYMASK_EXT_NUM3 = 9;
    public static final int KEYMASK_EXT_NUM4 = 4;
    public static final int KEYMASK_EXT_NUM5 = 16;
    public static final int KEYMASK_EXT_NUM6 = 8;
    /**
     * 7 is 6, DOWN|LEFT; 9 is 10, DOWN|RIGHT; 0, star and pound get bits of their own.
     */
    public static final int KEYMASK_EXT_NUM7 = 6;
    public static final int KEYMASK_EXT_NUM8 = 2;
    public static final int KEYMASK_EXT_NUM9 = 10;
    public static final int KEYMASK_EXT_POUND = 512;
    public static final int KEYMASK_EXT_STAR = 256;

    /**
     * Index 0 is the left soft key, a BACK command of priority 2; index 1 is the right, an OK
     * command of priority 1; other indexes change nothing. A null or empty label removes the
     * slot's command, an equal label keeps it, and a new label replaces it with a new Command,
     * since a Command's label can't be changed.
     */
    public final void setSoftKeyLabel(int labelIndex, String labelString) {
        if (!this.commandListenerSet) {
            setCommandListener(this);
        }

        if (labelIndex == 0) {
            if (labelString != null && !labelString.equals("")) {
                if (this.leftCommand == null) {
                    this.leftCommand = new Command(labelString, Command.BACK, 2);
                    addCommand(this.leftCommand);
                } else if (!this.leftCommand.getLabel().equals(labelString)) {
                    removeCommand(this.leftCommand);
                    this.leftCommand = new Command(labelString, Command.BACK, 2);
                    addCommand(this.leftCommand);
                }
            } else {
                if (this.leftCommand != null) {
                    removeCommand(this.leftCommand);
                }

                this.leftCommand = null;
            }
        }

        if (labelIndex == 1) {
            if (labelString != null && !labelString.equals("")) {
                if (this.rightCommand == null) {
                    this.rightCommand = new Command(labelString, Command.OK, 1);
                    addCommand(this.rightCommand);
                } else if (!this.rightCommand.getLabel().equals(labelString)) {
                    removeCommand(this.rightCommand);
                    this.rightCommand = new Command(labelString, Command.OK, 1);
                    addCommand(this.rightCommand);
                }
            } else {
                if (this.rightCommand != null) {
                    removeCommand(this.rightCommand);
                }

                this.rightCommand = null;
            }
        }
    }

    // Returns the current key state; the play and pause bits are one-shot and cleared here.
    public final int getKeyState() {
        int num = this.keyState;
        if ((this.keyState & KEYMASK_PLAY) != 0) {
            // Only the play bit is cleared; the returned snapshot still holds it.
            this.keyState &= ~KEYMASK_PLAY;
            onKeyStateChange(1, KEYMASK_PLAY);
        }

        if ((this.keyState & KEYMASK_PAUSE) != 0) {
            this.keyState &= ~KEYMASK_PAUSE;
            onKeyStateChange(1, KEYMASK_PAUSE);
        }

        return num;
    }

    /**
     * Drops every held bit, one-shot ones too; a key still down sets its bit again only on its
     * next press.
     */
    public final void clearKeyState() {
        this.keyState = 0;
    }

    public Image screenImage = null;
    public Graphics screenGraphics;
    public Graphics bufferGraphics;
    /**
     * Static, so each new GameCanvas overwrites these for all code reading them; offsetY matches
     * the one-pixel translate in the constructor.
     */
    public static int offsetX;
    public static int offsetY;
    public static int screenHeight;
    public static int screenWidth;
    public static int referenceWidth = 146;
    public static int referenceHeight = 163;
    public Image[] spriteImages = null;

    public boolean initialized;

    /**
     * The first paint without a screen image only creates it and draws nothing.
     */
    public void paint(Graphics g) {
	if (screenImage == null) {
	    createBuffer(getWidth(), getHeight());
	} else {
	    g.drawImage(screenImage, 0,0, Graphics.TOP|Graphics.LEFT);
	}
    }

    public final void keyPressed(int key){
	handleKey(key, true);
    }

    public final void keyReleased(int key){
	handleKey(key, false);
    }

    /**
     * Builds one mask from the game action and the raw key code, so on a device where 2 is also UP
     * both give bit 1. Example: pressing 3 sets 9, UP|RIGHT; releasing it clears bits 1 and 8 even
     * if another held key set one of them. Any key other than star, pound or 0, pressed or
     * released, sets cheatIndex back to 0.
     */
    private void handleKey(int key, boolean pressed) {
	int keystate = 0;
	int gameAction = 0;
	boolean cheatChar = false;

	// getGameAction throws for a code that isn't a valid key; gameAction then stays 0, which
	// matches no case, so only the key-code switch sets bits.
	try {
	    gameAction = getGameAction(key);

	} catch (Exception e){ } 

	switch (gameAction) {
	    case UP:
		keystate = KEYMASK_UP;
		break;

	    case DOWN:
		keystate = KEYMASK_DOWN;
		break;

	    case LEFT:
		keystate = KEYMASK_LEFT;
		break;

	    case RIGHT:
		keystate = KEYMASK_RIGHT;
		break;

	    case FIRE:
		keystate = KEYMASK_FIRE;
		break;

	    default:
		break;
	}

	// Only '*', '#' and '0' take part in the cheat sequence
	switch (key) {
	    case KEY_NUM0:
		keystate |= KEYMASK_EXT_NUM0;
		handleCheatKey('0', pressed);
		cheatChar = true;
		break;

	    case KEY_NUM1:
		keystate |= KEYMASK_EXT_NUM1;
		break;

	    case KEY_NUM2:
		keystate |= KEYMASK_EXT_NUM2;
		break;

	    case KEY_NUM3:
		keystate |= KEYMASK_EXT_NUM3;
		break;

	    case KEY_NUM4:
		keystate |= KEYMASK_EXT_NUM4;
		break;

	    case KEY_NUM5:
		keystate |= KEYMASK_EXT_NUM5;
		break;

	    case KEY_NUM6:
		keystate |= KEYMASK_EXT_NUM6;
		break;

	    case KEY_NUM7:
		keystate |= KEYMASK_EXT_NUM7;
		break;

	    case KEY_NUM8:
		keystate |= KEYMASK_EXT_NUM8;
		break;

	    case KEY_NUM9:
		keystate |= KEYMASK_EXT_NUM9;
		break;

	    case KEY_STAR:
		keystate |= KEYMASK_EXT_STAR;
		handleCheatKey('*', pressed);
		cheatChar = true;
		break;

	    case KEY_POUND:
		keystate |= KEYMASK_EXT_POUND;
		handleCheatKey('#', pressed);
		cheatChar = true;
		break;

	    default:
		break;
	}

	setKeyBit(keystate, pressed);

	if (!cheatChar) {
	    cheatIndex = 0;
	}

    }

    /**
     * Only presses count. The index is advanced before the compare, so a mismatch at any position
     * restarts from 0 without testing the key as a first character. Example: with the 7-character
     * code, the seventh matching press makes cheatIndex 7, flips cheatActive and resets the index;
     * a second full entry flips it back.
     */
    public void handleCheatKey(char c, boolean pressed){
	if (pressed) {
	    if (cheatCode.charAt(cheatIndex++) == c) {
		System.out.println("cheat key, index " + cheatIndex);
		if (cheatIndex == cheatCode.length()) {
		    cheatActive = !cheatActive;
		    cheatIndex = 0;
		    System.out.println("cheat toggled");
		}
	    } else {
		cheatIndex = 0;
		System.out.println("cheat reset");
	    }
	}
	
    }

    /**
     * A press ORs the whole mask in; a release clears all of its bits at once.
     */
    public void setKeyBit(int keystate, boolean pressed){
	if (pressed) {
	    keyState |= keystate;
	} else {
	    keyState &= ~keystate;
	}
    }

    /**
     * Base version does nothing. getKeyState calls it with 1 and the bit it just cleared.
     */
    public void onKeyStateChange(int keyFlags, int pressed){}
    public void commandAction(Command c, Displayable d){}


    public void createBuffer(int width, int height){
	// Replaces this canvas's image, and Graphics taken from the earlier image keep drawing to that
	// one.
	screenImage = Image.createImage(width, height);
    }

    public void addCommand(Command c) {
	super.addCommand(c);
    }

    public void removeCommand(Command c) {
	super.removeCommand(c);
    }

    /**
     * Creates the image first if none exists, so the returned Graphics always draws into the
     * current screenImage.
     */
    private Graphics createScreenGraphics() {
	if (screenImage == null) {
	    createBuffer(getWidth(), getHeight());
	}
	return screenImage.getGraphics();
    }

    /**
     * The black fill covers the whole image before the translate, so the top row skipped by the
     * one-pixel shift is already black; bufferGraphics is the same object, so the shift applies to
     * both.
     */
    public GameCanvas() {
	screenWidth = this.getWidth();
	screenHeight = this.getHeight();
	createBuffer(screenWidth, screenHeight);
	screenGraphics = createScreenGraphics();
	offsetX = 0;
	offsetY = 1;
	screenGraphics.setColor(0);
	screenGraphics.fillRect( 0, 0, screenWidth, screenHeight);
	screenGraphics.translate(offsetX, offsetY);
	// The map and sprites drawn through bufferGraphics land in the screen image that paint shows.
	bufferGraphics = screenGraphics;
	initialized = false;
    }
}
