package com.vodafone.v10.sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Vodafone sound API's Sound (com.vodafone.v10.sound), which no registry serves: the
 * sound data read from a resource of the MIDlet's jar (the MIDlet's class loader loads this class too).
 * A missing resource throws. The emulator has no player for this data, so it is only held.
 */
public class Sound
{
	private final byte[] data;

	public Sound( String resource ) throws IOException
	{
		InputStream in = getClass().getResourceAsStream( resource );
		if ( in == null )
		{
			throw new IOException( "no sound " + resource );
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		for ( int n; ( n = in.read( buffer ) ) > 0; )
		{
			out.write( buffer, 0, n );
		}
		in.close();
		data = out.toByteArray();
	}
}
