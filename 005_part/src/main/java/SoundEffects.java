import com.vodafone.v10.sound.Sound;
import com.vodafone.v10.sound.SoundPlayer;
import com.vodafone.v10.sound.SoundTrack;

/**
 * Manages sound effect loading and playback using the device's sound API.
 *
 */
public class SoundEffects {

    private static Sound[] sounds;
    private static SoundPlayer player;
    private static SoundTrack effectTrack;
    private static SoundTrack ambientTrack;

    /**
     * Creates the sound player, its two tracks and the eight sounds.
     */
    public static void loadSounds() {
        try {
            sounds = new Sound[8];
            player = SoundPlayer.getPlayer();
            effectTrack = player.getTrack();
            ambientTrack = player.getTrack();
            for (int i = 0; i < sounds.length; ++i) {
                try {
                    sounds[i] = new Sound("/" + i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays a sound effect on the appropriate track (music or effect)
     * depending on which sound is requested.
     *
     * @param soundIndex index of the sound to play
     * @param loops number of times to loop
     */
    public static void playSound(int soundIndex, int loops) {
        try {
            if (soundIndex != 0 && soundIndex != 7 && soundIndex != 4) {
                if (SoundSettings.effectsMode != 1) return;
                // playing a normal sound

                int trackState = effectTrack.getState();

                if (trackState == 2) effectTrack.stop();

                if (trackState != 0) {
                    if (effectTrack.getSound() != sounds[soundIndex]) {
                        effectTrack.removeSound();
                        effectTrack.setSound(sounds[soundIndex]);
                    }
                } else {
                    effectTrack.setSound(sounds[soundIndex]);
                }
                effectTrack.play(loops);
            } else {
                if (SoundSettings.musicMode != 2) return;
                // playing ambient music

                int trackState = ambientTrack.getState();

                if (trackState == 2 && ambientTrack.getSound() != sounds[soundIndex]) {
                    ambientTrack.stop();
                }

                if (trackState != 0) {
                    if (ambientTrack.getSound() != sounds[soundIndex]) {
                        ambientTrack.removeSound();
                        ambientTrack.setSound(sounds[soundIndex]);
                        ambientTrack.setVolume(75); // go 75%
                    }
                } else {
                    ambientTrack.setSound(sounds[soundIndex]);
                    ambientTrack.setVolume(75); // go 75%
                }
                if (ambientTrack.getState() != 2) {
                    ambientTrack.play(loops);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void releaseSound(int soundIndex) {
    }

    /**
     * Stops playback of a sound.
     * @param soundIndex index of the sound to stop
     */
    public static void stopSound(int soundIndex) {
        // Here, .stop() may throw exceptions.
        try {
            // not 0, 4, or 7 means this is a normal sound
            if (soundIndex != 0 && soundIndex != 7 && soundIndex != 4) {
                effectTrack.stop();
            }
            else ambientTrack.stop();
        } catch (Exception e) {
        }
    }

    public SoundEffects() {
        try {
            loadSounds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
