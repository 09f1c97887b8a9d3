package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Siemens game API's Sprite (com.siemens.mp.game), which no registry serves: frames of
 * a 1-bit bitmap stacked top to bottom, each with a 1-bit mask of the same layout (mask bit 1 = drawn).
 */
public class Sprite extends GraphicObject
{
	private final byte[] pixels;
	private final int pixelOffset;
	private final int width;
	private final int height;
	private final byte[] mask;
	private final int maskOffset;
	private int x;
	private int y;
	private int frame;

	public Sprite( byte[] pixels, int pixelOffset, int width, int height, byte[] mask, int maskOffset, int numFrames )
	{
		this.pixels = pixels;
		this.pixelOffset = pixelOffset;
		this.width = width;
		this.height = height;
		this.mask = mask;
		this.maskOffset = maskOffset;
	}

	public void setPosition( int x, int y )
	{
		this.x = x;
		this.y = y;
	}

	public void setFrame( int frame )
	{
		this.frame = frame;
	}

	void paint( ExtendedImage image, int x, int y )
	{
		int frameBytes = width * height / 8;
		int[] rgb = ExtendedImage.toRGB( pixels, pixelOffset + frame * frameBytes, mask, maskOffset + frame * frameBytes, width * height );
		// drawn as an image, so that a frame reaching past the image is clipped at its edge, as on the phone
		image.getImage().getGraphics().drawImage( Image.createRGBImage( rgb, width, height, true ), this.x + x, this.y + y, Graphics.TOP | Graphics.LEFT );
	}
}
