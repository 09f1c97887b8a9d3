package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Siemens game API's ExtendedImage (com.siemens.mp.game), which no registry serves:
 * 1-bit drawing on a mutable Image. Bitmaps are rows of width / 8 bytes, the leftmost pixel in the top
 * bit, 1 black and 0 white.
 */
public class ExtendedImage
{
	private static final int BLACK = 0xff000000;
	private static final int WHITE = 0xffffffff;
	private final Image image;

	public ExtendedImage( Image image )
	{
		this.image = image;
	}

	public Image getImage()
	{
		return image;
	}

	/** Colour 0 is white, any other black. */
	public void clear( byte color )
	{
		Graphics g = image.getGraphics();
		g.setColor( color == 0 ? WHITE : BLACK );
		g.fillRect( 0, 0, image.getWidth(), image.getHeight() );
	}

	public void setPixels( byte[] pixels, int x, int y, int width, int height )
	{
		image.getGraphics().drawRGB( toRGB( pixels, 0, null, 0, width * height ), 0, width, x, y, width, height, false );
	}

	/**
	 * The phone copied the image to its display here. MIDP reaches the display only through a Canvas's
	 * paint, which draws getImage().
	 */
	public void blitToScreen( int x, int y )
	{
	}

	/** count pixels of a 1-bit bitmap as ARGB; where a mask is given, its 0 bits are transparent. */
	static int[] toRGB( byte[] pixels, int offset, byte[] mask, int maskOffset, int count )
	{
		int[] rgb = new int[ count ];
		for ( int i = 0; i < count; i++ )
		{
			int bit = 0x80 >> ( i & 7 );
			if ( mask == null || ( mask[ maskOffset + ( i >> 3 ) ] & bit ) != 0 )
			{
				rgb[ i ] = ( pixels[ offset + ( i >> 3 ) ] & bit ) != 0 ? BLACK : WHITE;
			}
		}
		return rgb;
	}
}
