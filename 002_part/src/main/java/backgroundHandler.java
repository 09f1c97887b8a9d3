import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class backgroundHandler
{
	Image bkgBild[] = new Image[32];;
	int width, height;
	int xPos = 0, yPos = 0;
	int tileSize = 32;
	int horizontalScroll = 0, verticalScroll = 0;
	/**
	 * Flags which of the 32 tile images the current level uses, so tile numbers must stay within 0
	 * to 31.
	 */
	int tilesUsed[] = new int[32];
	//The tiles in this set. Should be enough?
	byte tiles[] = new byte[10*10*8];
	//How many tiles horizontally and vertically in the set
	//(tilesWidth is actually tilesWidth/4)
	byte tilesWidth[] = new byte[1], tilesHeight[] = new byte[1];
	
	public backgroundHandler()
	{
		
	}
	
	public void setBackgroundproperties(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
	
	void loadTileNumbers(int currentLevel)
	{
		int i;
			
		// Cleared first so that flags from an earlier level don't load extra images.
		for (i = 0; i < 32; i++)
		{
			tilesUsed[i] = 0;
		}
		
		try
		{
			InputStream	inputStream;

			//Load the level tileset to choose the level tiles from
			inputStream = this.getClass().getResourceAsStream("/sets/tile" + currentLevel + ".set");
			inputStream.read(tilesWidth, 0, 1);
			inputStream.read(tilesHeight, 0, 1);
			inputStream.read(tiles, 0, tilesWidth[0]*tilesHeight[0]);
			inputStream.close();
			
			// The header values are rescaled to the map's real shape with the tile count kept,
			// e.g. 16 by 10 becomes 4 columns by 40 rows, still 160 tiles.
			tilesWidth[0] /= 4;
			tilesHeight[0] *= 4;
			//Set where the scrolling will start
			xPos = 0;
			// Start six rows up from the bottom of the map: with 40 rows this is 40*32 - 6*32 =
			// 1088.
			yPos = (tilesHeight[0] * tileSize)-((128/tileSize)+2)*tileSize;
			//Check if we will need to scroll
			if (tilesWidth[0] > 128/tileSize)
			{
				horizontalScroll = 1;
			}
			if (tilesHeight[0] > 128/tileSize)
			{
				verticalScroll = 1;
			}
			//List which tiles need to be loaded
			for (i = 0; i < tilesWidth[0]*tilesHeight[0]; i++)
			{
				// A tile number outside 0 to 31 throws here, and the catch silently ends loading.
				tilesUsed[tiles[i]] = 1;
			}
		}
		catch (Exception e)
		{
		}
	}
	
	void loadTileset(int currentLevel)
	{
		try
		{
			for (int i = 0; i < 32; i++)
			{
				if (tilesUsed[i] == 1)
				{
					// Unused tiles stay null, and a missing image ends the loop early.
					bkgBild[i] = Image.createImage("/nbkg" + currentLevel + "/til" + i + ".png");
				}
			}
		}
		catch (IOException e)
		{
			
		}
	}
	
	void draw(Graphics g)
	{
		int rowOffset, colOffset, rowIndex, colIndex;
		int resumeX;
		int index, i, j, tRows, tCols;
		//Check that we don't scroll past the edges
		if (horizontalScroll == 1)
		{
			if (xPos < 0)
			{
				xPos = 0;
			}
			if (xPos > (tilesWidth[0] * tileSize) - 160)
			{
				xPos = (tilesWidth[0] * tileSize) - 160;
			}
		}
		if (verticalScroll == 1)
		{
			if (yPos < 0)
			{
				yPos = 0;
			}
			if (yPos > (tilesHeight[0] * tileSize) - 160)
			{
				yPos = (tilesHeight[0] * tileSize) - 160;
			}
		}
		//Pixel offset of the first visible tile
		colOffset = (-xPos)%tileSize;
		rowOffset = (-yPos)%tileSize;
		//Which is our top row and which is our left column
		rowIndex = yPos/tileSize;
		colIndex = xPos/tileSize;
		//The index of the tile in the loaded tileset
		index = 0;
		
		//Find how many rows and colums of tiles we will draw
		tCols = 4;
		tRows = 4;
		if (width <= 96)
		{
			tCols = 3;
		}
		if (height <= 96)
		{
			tRows = 3;
		}
		if (height <= 54)
		{
			tRows = 2;
		}
		
		resumeX = colOffset;
		//Iterating through rows
		for (j = 0; j < tRows+verticalScroll; j++)
		{
			//Iterating through columns
			index = rowIndex*tilesWidth[0];
			for (i = 0; i < tCols+horizontalScroll; i++)
			{
				g.drawImage(bkgBild[tiles[index+i+colIndex]], resumeX, rowOffset, Graphics.TOP | Graphics.LEFT);
				resumeX += tileSize;
			}
			resumeX = colOffset;
			rowOffset += tileSize;
			rowIndex++;
		}
	}
	
}
