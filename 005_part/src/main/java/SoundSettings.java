/**
 * The sound switches SoundEffects reads: effects 1 (on) or 0, music 2 (on) or 0,
 * as MenuCanvas sets them from the settings record and the sound form.
 */
public class SoundSettings {

    public static int effectsMode;
    public static int musicMode;
}
