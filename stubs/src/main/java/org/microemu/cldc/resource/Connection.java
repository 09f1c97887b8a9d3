package org.microemu.cldc.resource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.InputConnection;

import org.microemu.MIDletBridge;
import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's "resource:" protocol, which MicroEmulator lacks: "resource:name" reads the
 * file name from the root of the MIDlet's jar. MicroEmulator's Connector opens a URL "proto:..." with
 * the class org.microemu.cldc.proto.Connection, so this class's name registers it.
 */
public class Connection implements ClosedConnection, InputConnection
{
	private String name;

	public javax.microedition.io.Connection open( String url ) throws IOException
	{
		Connection connection = new Connection();
		connection.name = url.substring( url.indexOf( ':' ) + 1 );
		return connection;
	}

	public InputStream openInputStream() throws IOException
	{
		InputStream in = MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream( "/" + name );
		if ( in == null )
		{
			throw new ConnectionNotFoundException( "resource:" + name );
		}
		return in;
	}

	public DataInputStream openDataInputStream() throws IOException
	{
		return new DataInputStream( openInputStream() );
	}

	public void close()
	{
	}
}
