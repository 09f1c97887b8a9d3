package com.siemens.mp.game;

import java.util.Vector;

/**
 * Stand-in for the Siemens game API's GraphicObjectManager (com.siemens.mp.game), which no registry
 * serves: paints its visible objects into an ExtendedImage in the order they were added.
 */
public class GraphicObjectManager
{
	private final Vector objects = new Vector();

	public void addObject( GraphicObject object )
	{
		objects.addElement( object );
	}

	public void paint( ExtendedImage image, int x, int y )
	{
		for ( int i = 0; i < objects.size(); i++ )
		{
			GraphicObject object = (GraphicObject)objects.elementAt( i );
			if ( object.visible )
			{
				object.paint( image, x, y );
			}
		}
	}
}
