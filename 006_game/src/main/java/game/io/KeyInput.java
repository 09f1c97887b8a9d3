/*
 * Tracks held keys as a stack, so the newest key still held drives a single current action while
 * every held key adds to a combined direction bitmask. press and release edit the stack through
 * removeHeld, then recompute lastAction, pressedBits and actionBits in that order, because
 * pressedBits is derived from lastAction. Suppression blanks every getter until all keys are
 * released, which lets a menu take one step per keystroke.
 */
package game.io;

import javax.microedition.lcdui.Canvas;

public class KeyInput 
{
	public static final int ACTION_UP=Canvas.UP;
	public static final int ACTION_RIGHT=Canvas.RIGHT;
	public static final int ACTION_DOWN=Canvas.DOWN;
	public static final int ACTION_LEFT=Canvas.LEFT;
	public static final int ACTION_FIRE=Canvas.FIRE;
	public static final int BIT_UP=1;
	public static final int BIT_RIGHT=2;
	public static final int BIT_DOWN=4;
	public static final int BIT_LEFT=8;
	public static final int BIT_FIRE=16;
	private static final int KEY_TABLE_SIZE=100;

	public static final int KEY_DIGIT_0=Canvas.KEY_NUM0;
	public static final int KEY_DIGIT_1=Canvas.KEY_NUM1;
	public static final int KEY_DIGIT_2=Canvas.KEY_NUM2;
	public static final int KEY_DIGIT_3=Canvas.KEY_NUM3;
	public static final int KEY_DIGIT_4=Canvas.KEY_NUM4;
	public static final int KEY_DIGIT_5=Canvas.KEY_NUM5;
	public static final int KEY_DIGIT_6=Canvas.KEY_NUM6;
	public static final int KEY_DIGIT_7=Canvas.KEY_NUM7;
	public static final int KEY_DIGIT_8=Canvas.KEY_NUM8;
	public static final int KEY_DIGIT_9=Canvas.KEY_NUM9;
	
	private static final int MAX_KEYS_HELD=20;
	private static final int NO_ACTION=0;
	
	public int actionBits=0;
	public int pressedBits=0;
	
	private Canvas canvas;
	/**
	 * Looked up by mapKeyBits with the game action of a key; each entry is one of the BIT_ values.
	 */
	private int[] keyCodeBits;
	/**
	 * Slots 0 to heldTop hold keys in press order; a released key leaves a 0 hole unless it was on
	 * top.
	 */
	private int[] heldKeys;
	private int heldTop;
	private boolean suppressed=false;
	private int lastAction=0;
	private int state;

	public KeyInput(Canvas canvas)
	{
		this.canvas=canvas;
		reset();
		
		keyCodeBits=new int[KEY_TABLE_SIZE];
		keyCodeBits[KEY_DIGIT_2]=BIT_UP;
		keyCodeBits[KEY_DIGIT_6]=BIT_RIGHT;
		keyCodeBits[KEY_DIGIT_8]=BIT_DOWN;
		keyCodeBits[KEY_DIGIT_4]=BIT_LEFT;
		keyCodeBits[KEY_DIGIT_5]=BIT_FIRE;
		keyCodeBits[ACTION_UP]=BIT_UP;
		keyCodeBits[ACTION_RIGHT]=BIT_RIGHT;
		keyCodeBits[ACTION_DOWN]=BIT_DOWN;
		keyCodeBits[ACTION_LEFT]=BIT_LEFT;
		keyCodeBits[ACTION_FIRE]=BIT_FIRE;
	}

	public void press(int keyCode)
	{
		// Once heldTop reaches 19 the stack is full and the press is dropped, so at most 20 slots,
		// holes included, are in use.
		if(heldTop>=MAX_KEYS_HELD-1) 
			return;
		// Removing an earlier copy first moves a repeated press to the top instead of storing it
		// twice.
		removeHeld(keyCode);
		
		heldTop++;
		heldKeys[heldTop]=keyCode;

		updateLastAction();
		updatePressedBits();
		updateActionBits();
	}
	
	public void release(int keyCode)
	{
		removeHeld(keyCode);

		// Suppression is cleared before updateLastAction, so the first moment with no keys held
		// also ends the blanking.
		clearSuppressedIfIdle();
		updateLastAction();
		updatePressedBits();
		updateActionBits(); 
	}

	public void setSuppressed(boolean suppress)
	{
		// Turning suppression on only takes effect while some key is active; turning it off always
		// applies. Either way lastAction is dropped, so the current press stops reporting.
		if(!suppress || pressedBits!=0 || lastAction != NO_ACTION)
		{
			suppressed=suppress;
			lastAction=NO_ACTION;
		}
	}

	public void reset()
	{
		heldKeys=new int[MAX_KEYS_HELD];
		heldTop=-1;
		suppressed=false;
		lastAction=NO_ACTION;
		pressedBits=0;
		actionBits=0;
	}
	
	public int getAction()
	{
		if(lastAction==NO_ACTION)
			return NO_ACTION;
		
		// The stored raw key code is turned into its game action only when queried.
		return suppressed ? NO_ACTION : canvas.getGameAction(lastAction);
	}
	
	public void setState(int state)
	{
		this.state=state;
	}
	
	public int getLastAction()
	{
		return suppressed ? NO_ACTION : lastAction;
	}
	
	public int getActionBits()
	{
		return suppressed ? NO_ACTION : actionBits;
	}

	public int getPressedBits()
	{
		return suppressed ? NO_ACTION : pressedBits;
	}
	
	public boolean isHeld(int keyCode)
	{
		if(suppressed)
			return false;
			
		for(int i=0;i<=heldTop;i++)
			if(heldKeys[i]==keyCode)
				return true;
		
		return false;
	}
	
	private void updateLastAction()
	{
		lastAction=NO_ACTION;
		
		if(suppressed) 
			return;
		
		if(heldTop<0)
			return;
		
		int i=heldTop;
		// Holes are skipped downward to find the newest key still held; removeHeld keeps the top
		// slot nonzero.
		while(heldKeys[i]==0) 
			i--;
		
		if(i>=0)
			lastAction=heldKeys[i];
	}
	
	private void updateActionBits()
	{
		actionBits=0;
		
		for(int i=0;i<=heldTop;i++)
		{
			int key=heldKeys[i];
			if(key!=0) 
				actionBits=mapKeyBits(key,actionBits);
		}
	}
	
	private void updatePressedBits()
	{
		if(lastAction!=NO_ACTION)
			pressedBits=mapKeyBits(lastAction,0);
		else	
			pressedBits=0;
	}
	
	private int mapKeyBits(int keyCode,int bits)
	{
		// A key whose game action falls outside the table throws, and the catch leaves bits
		// unchanged, so that key adds nothing.
		try
		{
			int action=canvas.getGameAction(keyCode);
			bits|=keyCodeBits[action];
		}
		catch(Exception e)
		{
			
		}
		return(bits);
	}
	
	private void clearSuppressedIfIdle()
	{
		if(suppressed && heldTop < 0)
			suppressed=false;
	}
	
	/**
	 * Example: stack [A, B] with heldTop 1; releasing A gives [0, B] and heldTop stays 1;
	 * releasing B then zeroes the top and trims both holes, leaving heldTop -1.
	 */
	private void removeHeld(int keyCode)
	{
		if(heldTop < 0)
			return;
		
		int i=heldTop;
		
		while(i >= 0 && heldKeys[i] != keyCode)
			i--;
		
		if(i < 0)
			return;
		
		heldKeys[i]=0;
		
		if(i == heldTop)
			while(heldTop >= 0 && heldKeys[heldTop] == 0)
				heldTop--;
	}
}
