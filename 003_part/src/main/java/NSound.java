/*
 * Plays one MIDI resource at a time: each play closes the previous player, loads a fresh one from
 * the classpath and starts it, looping only the background track. The static enabled flag gates
 * play.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class NSound {
	private Player player;
	static boolean enabled = true;

	public void load(String name, String type) {
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(name),type);
			player.realize();
			player.prefetch();			
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	public void play(int soundID, String type) {
		String path = null;
		// Ids without a name here, such as 2 or 7, leave path null and nothing is played.
		switch(soundID){
		case 0: path = "opening.mid";break;
		case 1: path = "level.mid";break;
		case 3: path = "timeexpire.mid";break;
		case 4: path = "breakrecord.mid";break;
		case 5: path = "complete.mid";break;
		case 6: path = "background.mid";break;
		case 7: path = null;break;		
		}
		try {
			if (enabled && path!=null) {
				stop();
				load(path, type);
				// background music loops forever
				if(soundID == 6)
					player.setLoopCount(-1);
				player.start();
			}
		} catch (Exception e) {
		}
	}

	public void stop() {
		try {
			player.close();
		} catch (Exception e) {
		}
	}
}
