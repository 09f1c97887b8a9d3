package com.vodafone.v10.sound;

/**
 * Stand-in for the Vodafone sound API's SoundPlayer (com.vodafone.v10.sound), which no registry serves:
 * the phone's one sound player, handing out a new track on each call.
 */
public class SoundPlayer
{
	private static SoundPlayer player;

	public static SoundPlayer getPlayer()
	{
		if ( player == null )
		{
			player = new SoundPlayer();
		}
		return player;
	}

	public SoundTrack getTrack()
	{
		return new SoundTrack();
	}
}
