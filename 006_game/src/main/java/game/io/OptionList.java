/*
 * Runs a scrolling vertical menu. The constructor renders every label once into an off-screen
 * strip, update turns key state from GameCore.keys into selection and scroll changes, and paint
 * draws a highlight bar with the selected label plus the other visible rows cut from the strip.
 * selected must stay inside the window that starts at firstVisible; setSelected clamps that
 * window, and the up and down steps shift it one row whenever the selection would leave it. Timers
 * advanced by update drive the arrow blinking, the cursor cycling and the key repeat.
 */
package game.io;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OptionList 
{
	public static final int modeNone=0;
	public static final int modeSelect=1;
	public static final int modeFire=2;
	public static final int repeatDelay=100;
	public static final int scrollSpeed = 5;
	public static final int keyRepeatRate = 5;
	public static final int actionUp=KeyInput.ACTION_UP;
	public static final int actionLeft=KeyInput.ACTION_LEFT;
	public static final int blinkPeriod=250;
	public static final int[] cursorFrames={0,-1};
	public static final int itemHeight=GameCore.glyphHeight+4;
	public static final int holdDelay = 200;
	
	public static int getRowHeight(int item)
	{ 
		return itemHeight+10+2;
	}
	
	private Image menuImage;
	private Image listImage;
	private char[][] items;
	private int listWidth;
	private int repeatTimer;
	private int labelWidth;
	private int itemCount;
	private int visibleCount;
	private int labelOffset;
	private int cursorFrame;
	private int firstVisible;
	private int holdTimer;
	public int selected;
	private int top;
	private int blinkTimer;
	private int lastIndex;	
	public boolean hasScroll;
	public boolean singleStep;
	public boolean blinkOn;
	private int[] itemValues;

	public OptionList(char[][] items,int[] itemValues,int top,int height,boolean hasScroll,int scrollIndex,int selected,boolean singleStep)
	{		
		this.items=items;
		this.top=top;
		this.listWidth=height;		
		this.singleStep=singleStep;
		this.hasScroll=hasScroll;
		
		itemCount=items.length;
		
		// A scrollIndex of -1 makes the last item the target of the right key.
		if(scrollIndex==-1) scrollIndex=itemCount-1;

		lastIndex=scrollIndex;
		this.itemValues=itemValues;
		// Rows are spaced itemHeight+1 apart; for example, a height of 120, a top of 20 and an
		// itemHeight of 14 give 100/15 = 6 visible rows.
		visibleCount=(height-top)/(itemHeight+1);
		setSelected(selected);
		
		int maxWidth=12;		
		labelWidth=0;
		
		for(int i=0; i < itemCount;i++)
		{
			int width=GameCore.measureWidth(items[i],0,items[i].length);
			if(width>labelWidth) 
				labelWidth=width;
		}
		// Labels are drawn centred on this x inside the strip, the same offset setItemText uses.
		labelOffset=labelWidth/2;
		
		int listHeight=itemCount*GameCore.lineHeight;
		
		// The strip holds one lineHeight row per item, in item order, which paint relies on to
		// find row i at i*lineHeight.
		this.listImage=Image.createImage(labelWidth,listHeight);
		Graphics graphics2d=this.listImage.getGraphics();
		graphics2d.setColor(0);
		graphics2d.fillRect(0,0,labelWidth,listHeight);
		
		int y=0;
		
		for(int row=0;row<itemCount;row++)
		{
			GameCore.drawText(items[row],labelOffset,y,(itemValues!=null ? itemValues[row] : 0),true,graphics2d);
			y+=GameCore.lineHeight;
		}
		
		try
		{
			menuImage=Image.createImage("/images/menu.png");
		} 
		catch (Exception e) {}
	}
	
	public void update(final int delta)
	{
		blinkTimer-=delta;
		if(blinkTimer<0)
		{
			// Adding the period rather than resetting keeps the toggle on a steady 250 ms rhythm
			// when delta overshoots.
			blinkTimer+=blinkPeriod;
			blinkOn=!blinkOn;
		}

		// Adjust frame every repeat rate
		if(repeatTimer>=0)
			repeatTimer-=delta;
		else
		{
			// Once repeatTimer goes negative, cursorFrame steps through cursorFrames and wraps, so
			// the selected label alternates between its two values every repeatDelay.
			repeatTimer += repeatDelay;
			cursorFrame++;
			if(cursorFrame>=cursorFrames.length) 
				cursorFrame=0;
		}

		if(GameCore.keys.getActionBits()==0)
		{
			// Clear hold to allow immediate press of new key
			holdTimer=0;
			return;
		}
		
		// Still holding?
		if(holdTimer > 0)
		{
			// A held direction repeats only after holdTimer runs out: with 50 ms frames and a hold
			// of 200, the countdown goes 150, 100, 50, 0, and the fourth update moves again.
			if((holdTimer-=delta) > 0) 
				return;
		}
				
		switch(GameCore.keys.getAction())
		{
			case KeyInput.ACTION_UP:
				
				// Adding holdDelay, instead of setting it, carries over any overshoot from the
				// countdown.
				holdTimer+=holdDelay;
				
				if(selected>0)
				{
					// The window scrolls up a row when the selection sits on its first row, so the
					// selection stays visible.
					if(selected<=firstVisible) 
						firstVisible--;
					
					selected--;
					
					// Suppression blanks all input until every key is released, so with singleStep
					// each press moves one step and holding does not repeat.
					if(singleStep)
						GameCore.keys.setSuppressed(true);
					// Restarting the cursor cycle keeps the newly selected label on its first
					// frame for a full repeatDelay.
					repeatTimer=repeatDelay;
					cursorFrame=0;
				}				
				break;
				
			case KeyInput.ACTION_LEFT:		
				// Left and right jump straight to the first item or to lastIndex, and only when
				// hasScroll is set; setSelected resets holdTimer, so the jump is not repeated at
				// once.
				if(hasScroll && selected!=0) 
					setSelected(0);
				break;
				
			case KeyInput.ACTION_RIGHT:
				
				if(hasScroll && selected!=lastIndex) 
					setSelected(lastIndex);
				break;
				
			case KeyInput.ACTION_DOWN:
				
				holdTimer+=holdDelay;				
				if(selected<itemCount-1)
				{
					// Mirror of the up case: the window advances when the selection is on its last
					// visible row.
					if(selected>=firstVisible+visibleCount-1) 
						firstVisible++;
					selected++;
					if(singleStep)
						GameCore.keys.setSuppressed(true);
					repeatTimer=repeatDelay;
					cursorFrame=0;
				}
				break;
		}
	}
	
	public void paint(Graphics g)
	{
		// Row of the selection inside the visible window, used to place the highlight bar.
		int offset=selected-firstVisible;
		
		int halfClientWidth=GameCore.centerX;
		int left=halfClientWidth-labelWidth/2;
		int y=(itemHeight+1)*offset;
		int padding=5;
		int maxIndex=labelWidth+padding+padding;
		
		int selectedColor=0xFC5050;
		
		// Subtracting 0x202020 darkens each channel by the same amount; low detail overrides both
		// cases with white.
		if(GameCore.monochrome)
			selectedColor-=0x202020;
		
		if(!GameCore.highDetail)
			selectedColor=0xFFFFFF;
		
		g.setColor(selectedColor);
		g.setClip(0,0,GameCore.screenWidth,GameCore.screenHeight);
		
		// Draw highlight bar
		if(GameCore.highDetail)
            // Fill
			g.fillRect(left-padding,top+y+2,maxIndex,itemHeight-4);
		else
            // Outline
			g.drawRect(left-padding,top+y + 2 - 1,maxIndex,(itemHeight-4)+2);

		// Draw selected text
		int textTop=top+y+3;
		GameCore.drawText(items[selected],halfClientWidth,textTop,cursorFrames[cursorFrame],true,g);
		
		// Draw up arrow if scrolled
		int arrowWidth=9;
		int arrowHeight=6;
		int arrowX=halfClientWidth-5;
		
		if(menuImage!=null && blinkOn && firstVisible>0)
		{
			int arrowY=top-1;
			// The clip exposes only an arrow-sized piece of menuImage; the image is anchored by
			// its bottom-left corner, so that piece lands just above top.
			g.setClip(arrowX,arrowY-arrowHeight,arrowWidth,arrowHeight+1);
			g.drawImage(menuImage,arrowX-arrowWidth,arrowY,Graphics.BOTTOM|Graphics.LEFT);
		}
		
		// Draw down arrow if not at end of list
		if(menuImage!=null && blinkOn && firstVisible+visibleCount<itemCount)
		{
			// The down arrow sits directly below the last visible row.
			int arrowY=top+(itemHeight+1)*visibleCount;
			g.setClip(arrowX,arrowY,arrowWidth,arrowHeight);
			g.drawImage(menuImage,arrowX,arrowY,Graphics.TOP|Graphics.LEFT);
		}
		
		// Draw non-selected items
		int innerPadding=GameCore.lineHeight;
		int itemY = top + 3;
		int i=firstVisible;
		do
		{
			if(i != selected)
			{
				g.setClip(left, itemY, maxIndex, innerPadding);
				// The strip is shifted up by i rows so that row i falls inside the one-row clip at
				// itemY; the selected row is skipped because it was drawn directly over the
				// highlight.
				g.drawImage(listImage, halfClientWidth-labelOffset, itemY - (i*innerPadding),Graphics.LEFT|Graphics.TOP);
			}
			itemY+=itemHeight + 1;
			i++;
		}
		while(i<itemCount && i<(firstVisible+visibleCount));
		
		// The clip goes back to the whole screen so that later drawing is not cut by the last row
		// clip.
		g.setClip(0,0,GameCore.screenWidth,GameCore.screenHeight);
	}
	
	public void setWrapIndex(int scrollLast) 
	{ 
		hasScroll=true; 
		lastIndex=scrollLast;
	}
	
	public void setItemText(char[] text,int index,int color)
	{
		// Example: index 2 with a lineHeight of 10 repaints strip rows 10 to 19 in black before
		// drawing the new text there.
		int y=index*GameCore.lineHeight;
		Graphics g=listImage.getGraphics();
		int w=listImage.getWidth();
		g.setClip(0,0,w,listImage.getHeight());
		g.setColor(0);
		g.fillRect(0,y,w,GameCore.lineHeight);
		
		// Centred in the strip, like the labels from the constructor.
		GameCore.drawText(text,labelOffset,y,color,true,g);
		
		// Keeps getSelectedItem and the directly drawn selected label in step with the strip.
		items[index]=text;
	}

	public void setSelected(int selectedIndex) 
	{ 
		selected=selectedIndex;
		firstVisible=selectedIndex;
		
		// Clamps the window so it never runs past the end of the list; with 10 items, 6 visible
		// and a selection of 8, firstVisible becomes 4. A list shorter than the window clamps to
		// 0.
		if(firstVisible>itemCount-visibleCount) 
			firstVisible=itemCount-visibleCount;
		if(firstVisible<0) 
			firstVisible=0;
		
		// Starting the hold delay stops a key that is still held from moving the new selection at
		// once.
		holdTimer=holdDelay;
	}

	public char[] getSelectedItem() 
	{ 
		return items[selected];
	}
}
