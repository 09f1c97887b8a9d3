/*
 * Plays frame-sequence animations for sprites whose frames are cut from images. load reads the
 * shared tables once: the frame size of each sprite, then named sequences of frame numbers, and
 * buildFrameClips turns each sprite's image cell into per-frame source offsets. An instance maps
 * the sequence names it is given to sequence ids, update steps through the current sequence on a
 * timer, and paint clips the screen to one frame and shifts the image so that frame appears at
 * posX, posY. Box tests against other sprites or rectangles shrink the sprite by collisionMargin.
 */
package game.io;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation 
{
	public int posX, posY;
	public int frame;
	public int animIndex;
	public int sequenceIndex;
	public int width;
	public int height;
	public int frameTimer;
	public boolean paused;
	
	public int imageIndex;
	/**
	 * Sequence ids for this sprite's animations, addressed by the animIndex passed to play.
	 */
	public int[] sequenceIds;	
	public static int frameDuration=125;

	public static int collisionMargin=4;	
	public static Image[] images;
	public static Image sharedImage;
	public static String[] names;
	public static String[] sequenceNames;	
	/**
	 * Per sprite, the frame width in the low 16 bits and the frame height in the high 16 bits.
	 */
	public static int[] frameOffsets;
	public static int[] frameSprites;
	/**
	 * Per sprite, one entry per frame: the frame's x offset in the low 16 bits and its y offset in
	 * the high 16 bits.
	 */
	public static int[][] frameClips;
	/**
	 * Each sequence lists frame numbers and ends with a -1 terminator added by load.
	 */
	public static int sequences[][];
	public static int[] shadowOffsets= { 0,124,60,188 };
	/**
	 * Cell sizes within the shared image as width and height pairs, taken two at a time in sprite
	 * order by buildFrameClips.
	 */
	public static int[] montageCells= { 96,60,128,64,128,64,96,24 };
	
	public SpriteAnimation(String[] names)
	{		
		int i;
		sequenceIds=new int[names.length];
		
		for(i=0;i<sequenceIds.length;i++)
		{
			int j;
			for(j=0;j<sequenceNames.length && !sequenceNames[j].equals(names[i]);j++);
			// An unknown name stops construction before imageIndex, size and frame are set.
			if(j==sequenceNames.length) 
				return;
			sequenceIds[i]=j;
		}
		
		// Size comes from the sprite of the first listed animation.
		imageIndex=frameSprites[sequenceIds[0]];
		int frameOfs=frameOffsets[imageIndex];
		width=frameOfs&0xFFFF;
		height=(frameOfs>>16) & 0xFFFF;
		reset();
	}
	
	public static void releaseImages()
	{
		images=null;
		sharedImage=null;
	}
		
	public void reset()
	{ 
		frameTimer=frameDuration;
		sequenceIndex=animIndex=0; 
		int sequence=sequences[sequenceIds[animIndex]][sequenceIndex]; 
		frame=sequence; 	
	}
	
	public void play(int newAnimIndex,boolean restart)
	{
		int newSequenceId=sequenceIds[newAnimIndex];
		
		// Without restart the current position is kept, so a switch continues mid-cycle; it falls
		// back to 0 only when the index would land on or past the terminator of the new sequence.
		if(restart) 
		{	
			frameTimer=frameDuration; 
			sequenceIndex=0;
		}
		else
			if(sequenceIndex>=sequences[newSequenceId].length-1)	// -1 for terminator
				sequenceIndex=0;
			
		animIndex=newAnimIndex;
		frame=sequences[newSequenceId][sequenceIndex];
		imageIndex=frameSprites[newSequenceId];
		
		int frameOfs=frameOffsets[imageIndex];
		width=frameOfs&0xFFFF;
		height=(frameOfs>>16) & 0xFFFF;
	}
	
	public void update(int deltaTime)
	{
		if(paused) return;
		
		int sequence=sequenceIds[animIndex];
		
		frameTimer-=deltaTime;
		// The loop consumes every whole frameDuration in deltaTime, so a long delta skips frames:
		// a timer of 125 with a delta of 300 advances two frames and leaves 75.
		while(frameTimer<=0)
		{	
			frameTimer+=frameDuration;
			// A single frame plus terminator does not animate
			if(sequences[sequence].length<=2) 
				continue;
			
			sequenceIndex++;
			// Reaching the -1 terminator wraps back to the first frame.
			if(sequences[sequence][sequenceIndex]==-1) 
				sequenceIndex=0;
			frame=sequences[sequence][sequenceIndex];
		}
	}
		
	public void paint(Graphics g,int x,int y)
	{
		if(imageIndex==-1) 
			return;
		
		int screenX=posX+x;
		int screenY=posY+y;
		
		// A sprite wholly off screen is skipped.
		if(screenX+width<0 || screenX>=GameCore.screenWidth || screenY+height<0 || screenY>=GameCore.screenHeight)
			return;
		
		g.setClip(screenX,screenY,width,height);
		
		// The frame's offset is subtracted so that frame lands under the clip; with the shared
		// image the draw also shifts up by the sprite's shadowOffsets entry to reach that sprite's
		// region of the image.
		int frameCliprec=frameClips[imageIndex][frame];
		int frameX=frameCliprec&0xFFFF;
		int frameY=(frameCliprec>>16)&0xFFFF;
		
		if(sharedImage!=null)
			g.drawImage(sharedImage,screenX-frameX,screenY-frameY-shadowOffsets[imageIndex],Graphics.LEFT|Graphics.TOP);
		else
			g.drawImage(images[imageIndex],screenX-frameX,screenY-frameY,Graphics.LEFT|Graphics.TOP);
	}	
	
	public void paintClipped(Graphics g,int x,int y,int clipTop)
	{
		if(imageIndex==-1) 
			return;
		
		int screenX=posX+x;
		int screenY=posY+y;
		
		if(screenX+width<0 || screenX>=GameCore.screenWidth || screenY+height<0 || screenY>=GameCore.screenHeight)
			return;		
		
		// Example: a height of 16 and a clipTop of 4 clip to the lower 12 rows of the box, and the
		// image is drawn 4 rows lower, so frame rows 0 to 11 appear there and the bottom 4 rows
		// are cut.
		g.setClip(screenX,screenY+clipTop,width,height-clipTop);
		
		int frameCliprec=frameClips[imageIndex][frame];
		int frameX=frameCliprec&0xFFFF;
		int frameY=(frameCliprec>>16)&0xFFFF;
		
		if(sharedImage!=null)
			g.drawImage(sharedImage,screenX-frameX,(screenY-frameY-shadowOffsets[imageIndex]+clipTop),Graphics.LEFT|Graphics.TOP);
		else
			g.drawImage(images[imageIndex],screenX-frameX,screenY-frameY+clipTop,Graphics.LEFT|Graphics.TOP);
	}
		
	public boolean collidesWith(SpriteAnimation other)
	{
		// The boxes must overlap on both axes after each is shrunk by collisionMargin on every
		// side; two 16-wide sprites overlap on x only when their posX values differ by less than
		// 8.
		return (posX+collisionMargin<(other.posX+other.width-collisionMargin)
			&& (posX+width-collisionMargin)>(other.posX+collisionMargin)) &&
			(posY+collisionMargin<(other.posY+other.height-collisionMargin)
			&& (posY+height-collisionMargin)>(other.posY+collisionMargin));
	}
	
	public boolean overlaps(int best_x_x,int best_y_x,int best_x_y,int best_y_y, int clampedFrame, int bestDistance)
	{		
		int temp_x_x;
		int temp_x_y;
		int temp_y_x;
		int temp_y_y;
		
		// temp_*_x holds the larger coordinate, temp_*_y the smaller one
		if(best_x_y<best_x_x)
		{
			temp_x_x=best_x_x;
			temp_x_y=best_x_y;
		}
		else
		{
			temp_x_x=best_x_y;
			temp_x_y=best_x_x;			
		}
		
		if(best_y_y<best_y_x)
		{
			temp_y_x=best_y_x;
			temp_y_y=best_y_y;			
		}
		else
		{
			temp_y_x=best_y_y;
			temp_y_y=best_y_x;						
		}
		
		// The rectangle runs from the smaller coordinate to the larger one plus clampedFrame or
		// bestDistance, so those extras widen only its right and bottom edges; the sprite's own
		// side is shrunk by collisionMargin.
		return (posX+collisionMargin<(temp_x_x+clampedFrame) &&
				(posX+width-collisionMargin)>temp_x_y) &&
				(posY+collisionMargin<(temp_y_x+bestDistance) &&
				(posY+height-collisionMargin)>temp_y_y);		
	}
	
	public static void load()
	{
		ResourceReader resource=new ResourceReader();				
		// A missing file leaves every table unset.
		if(!resource.open("/resources/spriteAnimations.dat"))
			return;
		
		int index;
		int headerLen=resource.readByte();
		names=new String[headerLen];
		frameOffsets=new int[headerLen];		
		for(index=0;index<headerLen;index++)
		{
			names[index]=new String(resource.readLine());			
			byte bWidth=resource.readByte();
			byte bHeight=resource.readByte();
			// Same packing that the constructor and play read back as width and height.
			frameOffsets[index]=bWidth+(bHeight<<16);
		}
		
		// Runs after names and frameOffsets are filled, since it reads both; the sequence tables
		// are read afterwards.
		buildFrameClips();
		
		headerLen=resource.readShort();
		sequenceNames=new String[headerLen];
		frameSprites=new int[headerLen];
		sequences=new int[headerLen][];
		
		index=0;
		do
		{
			frameSprites[index]=resource.readByte();
			sequenceNames[index]=new String(resource.readLine());
			int sequenceLen=resource.readByte();
			// One extra slot holds the -1 terminator that update and play rely on.
			sequences[index]=new int[sequenceLen+1];
			for(int j=0;j<sequenceLen;j++)
				sequences[index][j]=resource.readByte();	
			sequences[index][sequenceLen]=-1;
		} 
		while(++index<headerLen);

		resource.close();
	}
	
	private static void buildFrameClips()
	{
		try
		{
			sharedImage=Image.createImage("/images/montageImage.png");
		} 
		catch(Exception e1) 
		{
			// Without the montage image, frameClips stays unset.
			return;
		}		
		
		frameClips=new int[names.length][];

		int index=0;
		for(int i=0;i<names.length;i++)
		{
			int imageWidth;
			int imageHeight;
			
			if(sharedImage==null)
			{
				Image realImage=images[i];
				if(realImage==null) 
					continue;
				imageWidth=realImage.getWidth();
				imageHeight=realImage.getHeight();
			}
			else
			{
				imageWidth=montageCells[index++];
				imageHeight=montageCells[index++];
			}
			
			int frameDef=frameOffsets[i];
			int frameDefWidth=frameDef & 0xFFFF;
			int frameDefHeight=(frameDef>>16) & 0xFFFF;
			
			// Frames are numbered row by row, left to right; a 96 by 60 cell with 32 by 30 frames
			// gives a 3 by 2 grid, and frame 4 (column 1, row 1) packs 32 + (30<<16).
			int frameCountX=imageWidth/frameDefWidth;
			int frameCountY=imageHeight/frameDefHeight;

			int j=0;
			int[] assets=new int[frameCountX*frameCountY];
			
			for(int cy=0;cy<frameCountY;cy++)
			{
				for(int cx=0;cx<frameCountX;cx++)
					assets[j++]= cx*frameDefWidth + ((cy*frameDefHeight)<<16);			
			
				frameClips[i] = assets;
			}
		}
	}
	
	public static int indexOf(String name)
	{
		int i=0;
		while(i<names.length && !names[i].equals(name))
			i++;
		if(i==names.length) 
			i=-1;
		// A name whose image slot is null counts as missing.
		if(i!=-1 && images[i]==null) i=-1;
		return i;
	}
}
