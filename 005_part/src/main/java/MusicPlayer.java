/*
 * Plays background MIDI tracks: the constructor records itself as instance and prefetches eight
 * players from /0.mid to /7.mid; play remaps some track numbers, stops the current player and
 * loops the requested one; stopCurrent stops it. All state is static.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer {
	
	public static MusicPlayer instance;
	
	public static Player[] players;
	public static Player current;
	
	public MusicPlayer() {
		instance = this;
		try {
			loadPlayers();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void loadPlayers() {
		try {
			players = new Player[8];
			for (int i = 0; i < players.length; ++i) {
				// instance must already be set, which the constructor does first.
				InputStream input = instance.getClass().getResourceAsStream("/" + i + ".mid");
				players[i] = Manager.createPlayer(input, "audio/midi");
				players[i].realize();
				players[i].prefetch();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stopCurrent(int fadeOut) {
		if (current != null) {
			try {
				current.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void reset(int milliseconds) {
	}

	public static void play(int file, int repeat) {
		// Remap some track indices onto the bundled MIDI files.
		if (file == 4) {
			// Remap example: play(5, 0) starts /7.mid, play(8, 0) starts /6.mid.
			file = 3;
		}
		if (file == 5) {
			file = 7;
		}
		if (file == 6) {
			file = 5;
		}
		if (file == 8) {
			file = 6;
		}

		try {
			// Stop the previous track before starting a new one.
			if (current != null) {
				try {
					current.stop();
					current = null;
				} catch (Exception ignored) {
					// ignored: best effort
				}
			}

			// After remapping, an index outside 0–7 throws here and is swallowed, leaving nothing
			// playing.
			current = players[file];
			if (repeat == 0) {
				repeat = -1; // repeat forever
			}
			current.setLoopCount(repeat);
			current.start();
		} catch (Exception e) {
		}
	}
}
