package com.vodafone.v10.sound;

/**
 * Stand-in for the Vodafone sound API's SoundTrack (com.vodafone.v10.sound), which no registry serves:
 * one track holding one Sound, with its state 0 no data, 1 ready, 2 playing, 3 paused. The emulator has
 * no output for the sound, so playing only changes the state; it plays until stopped.
 */
public class SoundTrack
{
	private Sound sound;
	private int state;
	private int volume = 100;

	public int getState()
	{
		return state;
	}

	public Sound getSound()
	{
		return sound;
	}

	public void setSound( Sound sound )
	{
		this.sound = sound;
		state = sound == null ? 0 : 1;
	}

	public void removeSound()
	{
		stop();
		sound = null;
		state = 0;
	}

	public void play( int loops )
	{
		if ( state == 0 )
		{
			throw new IllegalStateException( "no sound" );
		}
		state = 2;
	}

	public void stop()
	{
		if ( state == 2 || state == 3 )
		{
			state = 1;
		}
	}

	public void setVolume( int volume )
	{
		this.volume = volume;
	}
}
