/*
 * Builds and draws the scrolling tile background for a level, and places the level's player start,
 * pick-ups and enemies. loadLevel reads a 16 by 16 occupancy map from the level data, marks solid
 * cells with the level's tile, spawns entities through the active game's ShipPool, and then
 * decorates cells next to solid ones. setCamera must run before paint, since it sets the first
 * column, the first row and the sub-tile pixel offset that paint starts from. Each grid cell is -1
 * when empty, or else a source offset into the tile image, with x in the low 16 bits and y in the
 * high 16 bits.
 */
package game.io;

import game.engine.GameState;
import game.engine.Player;
import game.engine.ShipPool;
import game.fixed.FixedMath;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap 
{
	public static final int tileSize=16;
	public static final int tileSetA=1048576;
	public static final int maxCameraOffset=786432;
	public static final int tileWidth=16;
	public static final int tileHeight=16;
	/**
	 * Tiles needed to cover the screen, rounded up when the width is not a multiple of 16.
	 */
	public static final int tileCountX=GameCore.screenWidth%tileWidth==0 ? GameCore.screenWidth/tileWidth : GameCore.screenWidth/tileWidth+1;
	public static final int tileCountY=GameCore.screenHeight%tileHeight==0 ? GameCore.screenHeight/tileHeight : GameCore.screenHeight/tileHeight+1;	
	public static final int viewWidth=GameCore.screenWidth;
	public static final int viewHeight=GameCore.screenHeight;
	public static final int focusOffsetX=GameCore.centerX-8;
	public static final int focusOffsetY=GameCore.centerY-8;
	public static final int mapWidth=256;
	public static final int mapHeight=256;	
	public static final int zero=0;
	public static final int singleTileStep=16;
	public static final int doubleTileStep=32;
	public static final int tripleTileStep=48;
	public static final int quadTileStep=64;
	public static final int quintTileStep=80;
	/**
	 * Camera limits, 0 when the screen is at least as large as the map.
	 */
	public static final int maxCameraX=mapWidth-viewWidth>=0 ? mapWidth-viewWidth : 0;
	public static final int maxCameraY=mapHeight-viewHeight>=0 ? mapHeight-viewHeight : 0;	

	public static int currentTileBase;
	private int[][] tileGrid;	
	private Image tileImage;
	public int cameraX;
	public int cameraY;
	private int backgroundColor;
	private int firstColumn;
	private int firstRow;
	private int originPixelX;
	private int originPixelY;
	
	public void loadTileImage()
	{
		try
		{
			tileImage=Image.createImage("/images/tileImage.png");
		}
		catch(Exception e)
		{
		}
	}
	
	public void clearTiles()
	{
		tileImage=null;
		
		int width=17;
		if(width<tileCountX+1) width=tileCountX+1;
		
		int height=18;
		// The grid is indexed [x][y] and is at least 17 by 18 cells, or one column and two rows
		// past the screen's tile counts; -1 marks every cell empty.
		if(height<tileCountY+2) height=tileCountY+2;
		
		tileGrid=new int[width][height];
		for(int y=0;y<height;y++)
			for(int x=0;x<width;x++) tileGrid[x][y]=-1;
	}
		
	public void setCamera(int x,int y)
	{
		// The focus point goes to the screen centre less half a tile, and the result is clamped to
		// the map.
		int clampedX=x-focusOffsetX;
		int clampedY=y-focusOffsetY;
		
		if(clampedX<zero)
			clampedX=zero;
		else
			if(clampedX>maxCameraX) clampedX=maxCameraX;
		
		if(clampedY<zero)
			clampedY=zero;
		else
			if(clampedY>maxCameraY) clampedY=maxCameraY;
		
		// Camera
		cameraX=clampedX;
		cameraY=clampedY;
		
		// Draw from, fixed point
		int fixedX=FixedMath.divide(clampedX,tileWidth);
		int fixedY=FixedMath.divide(clampedY,tileHeight);
		// The quotient is split as 16.16: the fraction in the low half becomes a negative pixel
		// offset, and the integer half becomes the first tile. A camera x of 40 is 2.5 tiles,
		// giving firstColumn 2 and originPixelX -8.
		int offsetX=fixedX&0xFFFF;
		int offsetY=fixedY&0xFFFF;
		originPixelX=-FixedMath.multiply(offsetX,tileWidth);
		originPixelY=-FixedMath.multiply(offsetY,tileHeight);
		
		// Initial tile offset
		firstColumn=fixedX>>16;
		firstRow=fixedY>>16;
	}
	
	public void paint(Graphics g)
	{
		if(tileImage==null) return;
		
		GameCore.clearScreen(g,backgroundColor);
		
		// One extra column and row cover the partial tiles exposed when the origin is shifted left
		// or up.
		int endColumn=firstColumn+tileCountX+1;			
		int endRow=firstRow+tileCountY+1;			
		
		int x=originPixelX;
		int y=originPixelY;
		int initialX=x;
		
		for(int ty=firstRow;ty<endRow;ty++)
		{
			for(int tx=firstColumn;tx<endColumn;tx++)
			{
				int image=tileGrid[tx][ty];				
				// Empty cells still advance x, so later tiles keep their columns.
				if(image==-1)
				{
					x+=tileWidth;
					continue;
				}
				
				int offX=image&0xFFFF;
				// Splits the cell value into the tile's source x and y in the tile image; the clip
				// limits the draw to one 16 by 16 cell.
				int offY=(image&(0xFFFF<<16))>>16;
				g.setClip(x,y,tileWidth,tileHeight);
				g.drawImage(tileImage,x-offX,y-offY,Graphics.LEFT|Graphics.TOP);
				x+=tileWidth;
			}
			x=initialX;
			y+=tileHeight;
		}
		
		g.setClip(0,0,GameCore.screenWidth,GameCore.screenHeight);
	}
	
	public int toTileIndex(int worldCoord)
	{
		return worldCoord/tileWidth;
	}
	
	public int tileAt(int x,int y)
	{
		// Negative coordinates read as empty.
		if(x<0 || y<0) 
			return -1;
		return tileGrid[x][y];
	}
	
	public static int clampScroll(int cameraX)
	{
		if(cameraX<-maxCameraOffset) 
			cameraX=-maxCameraOffset;
		else
			if(cameraX>maxCameraOffset) cameraX=maxCameraOffset;
		
		return cameraX;
	}
		
	public void loadLevel(int levelIndex)
	{
		Player player=GameState.activeGame.player;
		ShipPool pool=GameState.activeGame.enemies;
		
		ResourceReader resource=new ResourceReader();
		resource.open("/resources/levelPointers.dat"); 
		// The pointer table has a 2-byte lead followed by one 2-byte offset per level; level 3
		// skips 8 bytes and reads bytes 8 and 9.
		resource.skip(levelIndex*2+2);			
		int offset=resource.readShort();
		resource.close();
		
		resource=new ResourceReader();
		resource.open("/resources/levels.dat"); 
		resource.skip(offset);
				
		// The first int holds the first 32 cells of the occupancy map.
		offset=resource.readInt();		
		
		int flags=offset;
		int tileMapFlagMask=0x80000000;

		// Each level uses one of eight tile columns; level 3 gives 48, which is a source offset of
		// x 48, y 0.
		currentTileBase=levelIndex%8*16;
		clearTiles();

		// Map...
		for(int mapY=0;mapY<16;mapY++)
			for(int mapX=0;mapX<16;mapX++)
			{
				// Bits are taken from bit 31 down, row by row with x varying fastest, so 8 ints
				// cover the 256 cells; no int is read after the last cell.
				if((flags & tileMapFlagMask)!=0)
					tileGrid[mapX][mapY]=currentTileBase;

				tileMapFlagMask>>>=1;
				
				if(tileMapFlagMask==0)
				{
					tileMapFlagMask=0x80000000;
					if(mapX!=15 || mapY!=15) 
						flags=resource.readInt();
				}
			}

		// Player start position
		int position=resource.readByte();
		int nibbleShift=4;
		// The low nibble is the column and the high nibble the row; a byte of 0x53 puts the start
		// at column 3, row 5, stored as pixels shifted left 16 (48<<16 and 80<<16).
		int tileStartX=(byte)position&0xF;
		int tileStartY=(byte)((position>>>nibbleShift)&0xF);
		player.startX=(tileWidth*tileStartX)<<16;
		player.startY=(tileHeight*tileStartY)<<16;

		// Pick-ups...
		do
		{
			position=resource.readByte();
			// Each list ends at a byte read as -1. The position byte holds the column in its
			// low nibble and the row in its high one.
			if(position==-1) break;
			// Each pick-up is a position byte followed by the byte passed to spawnPickup.
			pool.spawnPickup(resource.readByte(),position&0xF,(position>>>nibbleShift)&0xF);
		} 
		while(true);

		// Enemies: the type byte carries the mirrored flag in bit 7
		do
		{
			position=resource.readByte();
			if(position==-1) break;
			byte enemyType=resource.readByte();
			pool.spawnEnemy(enemyType&0x7F,(enemyType&0x80)!=0,position&0xF,(position>>>nibbleShift)&0xF);
		} 
		while(true);

		resource.close();

		// Odd levels get a white background, even levels a dark grey one.
		backgroundColor=(levelIndex&1)!=0 ? 0xFFFFFF : 0x3F3F3F;

		// Slow devices skip the edge decoration below.
		if(GameState.slowDevice) 
			return;
		
		int i;
		// tileSetA is 16<<16, so mask selects a source y of 32 on even levels and 16 on odd ones;
		// each step constant then adds the source x.
		int mask=tileSetA*2;
		if((levelIndex&1)!=0) mask=tileSetA;
		
		int[] adjacents=new int[5];		
		
		// The top row only gets the left-edge piece, for cells just right of a solid one.
		for(i=1;i<15;i++)
			if(tileGrid[i-1][zero]==currentTileBase && tileGrid[i][zero]!=currentTileBase)
				tileGrid[i][zero]=mask+quadTileStep;
				
		// Scans rows 1 to 15 and columns 1 to 14 in reading order; decorated cells no longer equal
		// currentTileBase, so later cells see them as empty.
		for(int aj=1;aj<tileHeight;aj++)
			for(int ai=1;ai<15;ai++)
			{				
				adjacents[0]=tileGrid[ai][aj];
				adjacents[1]=tileGrid[ai-1][aj-1];
				adjacents[2]=tileGrid[ai][aj-1];
				adjacents[3]=tileGrid[ai+1][aj-1];
				adjacents[4]=tileGrid[ai-1][aj];	
				
				// Left neighbour solid: quadTileStep piece, or tripleTileStep when the cells
				// above-left and above are both empty.
				if(adjacents[4]==currentTileBase && adjacents[0]!=currentTileBase)
				{
					tileGrid[ai][aj]=mask+quadTileStep;
					if(adjacents[1]!=currentTileBase && adjacents[2]!=currentTileBase)
						tileGrid[ai][aj]=mask+tripleTileStep;
				}

				// Only the upper-left neighbour solid: doubleTileStep corner piece.
				if(adjacents[1]==currentTileBase && adjacents[2]!=currentTileBase)
				{
					if(adjacents[4]!=currentTileBase && adjacents[0]!=currentTileBase)
						tileGrid[ai][aj]=mask+doubleTileStep;
				}
				
				// Cell below a solid one: it starts at tileSize, becomes mask alone if the
				// upper-left is empty, and becomes quintTileStep if the left neighbour is solid,
				// each later rule overriding the earlier.
				if(adjacents[2]==currentTileBase && adjacents[0]!=currentTileBase)
				{
					tileGrid[ai][aj]=mask+tileSize;
					if(adjacents[1]!=currentTileBase)
						tileGrid[ai][aj]=mask;												
					if(adjacents[4]==currentTileBase)
						tileGrid[ai][aj]=mask+quadTileStep;
					if(adjacents[4]==currentTileBase)
						tileGrid[ai][aj]=mask+quintTileStep;				
				}
			}
	}
}
