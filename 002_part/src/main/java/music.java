/*
 * Manages two MIDI players built from resources by load, slot 0 and slot 1, but only slot 0 is
 * ever started, by play and activate. The notActive flag blocks play until activate is called.
 * Each player call swallows its exceptions, so a missing resource or an empty slot fails silently.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// loads and creates the songs
// play just plays those songs

class music {
	
	boolean notActive = true;
	VolumeControl vc;
	Player[] mp = {null,null};
	
	public music() {
	}
	
	public void load(int thePlayer, String src) {
		try {
			InputStream is = getClass().getResourceAsStream(src);
			if(mp[thePlayer]==null)mp[thePlayer] = Manager.createPlayer(is,"audio/midi");
			else { 
				// A slot in use is stopped and closed before the new player replaces it, so the
				// old one is released.
				mp[thePlayer].stop(); mp[thePlayer].close(); mp[thePlayer]=null; 
				mp[thePlayer] = Manager.createPlayer(is,"audio/midi");
			}
			mp[thePlayer].realize();
			mp[thePlayer].prefetch();
			// Slot 0 is set to 28 loops and the other slot to one, though play later overrides the
			// count for slot 0.
			if(thePlayer==0) mp[thePlayer].setLoopCount(28);
			else mp[thePlayer].setLoopCount(1);
		}catch(Exception e) {}
		
	}
	
	public void play(int loopCount) {
		if(notActive) return;
		try { mp[0].stop();} catch(Exception e) {}
		try {
			mp[0].setLoopCount(loopCount);
			mp[0].start();
		}catch(Exception e) {}
	}
	
	public void stop(int thePlayer) {
		try { mp[thePlayer].stop(); mp[thePlayer].close(); mp[thePlayer]=null; }
		catch(Exception e) {}
	}
	public void close() {
		try { mp[0].stop();} catch(Exception e) {}
		try { mp[0].close(); mp[0]=null; } catch(Exception e) {}
		try { mp[1].stop();} catch(Exception e) {}
		try { mp[1].close(); mp[1]=null; } catch(Exception e) {}
	}
	public void activate() {
		try {
			mp[0].start();
		}catch(Exception e) {}
		notActive = false;
	}
	public void deActivate() { 
		try {
			mp[0].stop();
		}catch(Exception e) {}
		notActive = true;
	}
}
