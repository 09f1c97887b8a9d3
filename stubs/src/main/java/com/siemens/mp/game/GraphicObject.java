package com.siemens.mp.game;

/**
 * Stand-in for the Siemens game API's GraphicObject (com.siemens.mp.game), which no registry serves:
 * something a GraphicObjectManager paints, shown or hidden.
 */
public abstract class GraphicObject
{
	boolean visible = true;

	public void setVisible( boolean visible )
	{
		this.visible = visible;
	}

	abstract void paint( ExtendedImage image, int x, int y );
}
