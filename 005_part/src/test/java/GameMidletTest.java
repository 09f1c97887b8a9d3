/*
 * Drives GameMidlet from its splash through the menu list, the level and mode choices, the result
 * screen and back, plus the sound and display settings forms, help, about and exit. Helpers pick
 * list entries by text, paint the menu's loading overlay until the result screen appears, read
 * SoundEffects' private tracks by reflection, and read the first byte of record 1 of the
 * "Settings" store to check what was saved.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import testkit.Phone;

public class GameMidletTest {

    static MIDlet start() {
        MIDlet m = Phone.start("GameMidlet");
        MenuCanvas menu = Phone.waitFor(MenuCanvas.class, 2000);
        // The title only takes keys once splashDone is set.
        while (!menu.splashDone) {
            Phone.sleep(20);
        }
        return m;
    }

    /** Picks an entry of the list on screen by its text, once a list holding it is shown. */
    static void select(String entry) {
        // Tries for about 2 s (100 polls of 20 ms), since the list may not be shown yet.
        for (int n = 0; n < 100; n++) {
            if (Phone.current() instanceof List) {
                List list = (List) Phone.current();
                for (int i = 0; i < list.size(); i++) {
                    if (list.getString(i).equals(entry)) {
                        // Selects the entry and sends List.SELECT_COMMAND to the list's own
                        // listener, as a select press would.
                        list.setSelectedIndex(i, true);
                        ((CommandListener) Phone.invoke(list, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
                        return;
                    }
                }
            }
            Phone.sleep(20);
        }
        fail("no list with " + entry);
    }

    static String[] items(List list) {
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        return items;
    }

    /** Paints the loading overlay until the game screen takes over, as the display would. */
    static ResultScreen game() {
        MenuCanvas menu = Phone.waitFor(MenuCanvas.class, 2000);
        // The menu only advances its loading overlay when painted, so it is painted while it is
        // current, for up to about 4 s.
        for (int n = 0; n < 200 && !(Phone.current() instanceof ResultScreen); n++) {
            if (Phone.current() == menu) {
                Phone.paint(menu);
            }
            Phone.sleep(20);
        }
        return Phone.waitFor(ResultScreen.class, 100);
    }

    static int track(String name) throws Exception {
        // The track fields are private statics of SoundEffects, read through reflection; the state
        // is the SoundTrack's getState.
        java.lang.reflect.Field f = SoundEffects.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((com.vodafone.v10.sound.SoundTrack) f.get(null)).getState();
    }

    static byte settings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Settings", false);
        byte b = store.getRecord(1)[0];
        store.closeRecordStore();
        return b;
    }

    static int centre(int[] rgb, MenuCanvas c) {
        // The index is row times width plus column; on a 240 by 320 screen the centre is 160 * 240
        // + 120 = 38520.
        return rgb[c.getHeight() / 2 * c.getWidth() + c.getWidth() / 2] & 0xFFFFFF;
    }

    @Test
    public void splashShowsTheLogoThenSplashThenTheTitle() {
        Phone.start("GameMidlet");
        MenuCanvas menu = Phone.waitFor(MenuCanvas.class, 2000);
        // The centre pixel changes colour from the first screen to the second one 2 s after
        // splashStartTime, and again on the title, whose corner is black.
        assertEquals(0x0000FF, centre(Phone.paint(menu), menu));
        long shown = (Long) Phone.field(menu, "splashStartTime");
        Phone.sleep(shown + 2000 - System.currentTimeMillis());
        assertEquals(0xFF0000, centre(Phone.paint(menu), menu));
        while (!menu.splashDone) {
            Phone.sleep(20);
        }
        int[] rgb = Phone.paint(menu);
        assertEquals(0x008000, centre(rgb, menu));
        assertEquals(0x000000, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void aKeyOnTheTitleShowsTheMainMenu() {
        start();
        // Key 53 on the title opens the "Choose" list of seven entries.
        Phone.key(53);
        List list = Phone.waitFor(List.class, 2000);
        assertEquals("Choose", list.getTitle());
        assertArrayEquals(new String[] { "Start", "Quick start", "Settings", "Display settings", "Help", "About",
                "Exit" }, items(list));
    }

    @Test
    public void startPlaysTheChosenLevelAndModeThenReturnsToTheTitle() throws Exception {
        start();
        Phone.key(53);
        select("Start");
        select("Level 3");
        // Start with level 3 and Hard gives mode 4; Quick start always uses mode 2.
        select("Hard");
        ResultScreen game = game();
        assertEquals(3, game.level);
        assertEquals(4, game.gameMode);
        // The ambient track reads 2 while the result screen plays; after the key it reads 1 and
        // the effect track 2.
        assertEquals(2, track("ambientTrack"));
        Phone.key(53);
        MenuCanvas title = Phone.waitFor(MenuCanvas.class, 2000);
        assertTrue(title.splashDone);
        assertEquals(1, track("ambientTrack"));
        assertEquals(2, track("effectTrack"));
        Phone.key(53);
        assertEquals("Choose", Phone.waitFor(List.class, 2000).getTitle());
    }

    @Test
    public void quickStartPlaysTheChosenLevelInModeTwo() {
        start();
        Phone.key(53);
        select("Quick start");
        select("Level 5");
        ResultScreen game = game();
        assertEquals(5, game.level);
        assertEquals(2, game.gameMode);
    }

    @Test
    public void soundSettingsAreSavedAndSilenceTheGame() throws Exception {
        start();
        Phone.key(53);
        select("Settings");
        ChoiceGroup choice = (ChoiceGroup) Phone.waitFor(Form.class, 2000).get(0);
        assertEquals("Sound effects", choice.getString(0));
        assertEquals("Music", choice.getString(1));
        // Clearing both boxes saves 0x7C and sets both modes to 0, so no track is started in the
        // game or on the way back.
        choice.setSelectedFlags(new boolean[] { false, false });
        Phone.command("Save");
        assertEquals(0x7C, settings());
        assertEquals(0, SoundSettings.effectsMode);
        assertEquals(0, SoundSettings.musicMode);
        select("Quick start");
        select("Level 1");
        game();
        assertEquals(0, track("ambientTrack"));
        Phone.key(53);
        Phone.waitFor(MenuCanvas.class, 2000);
        assertEquals(0, track("effectTrack"));

        // A fresh start loads the saved choices back into the form.
        start();
        Phone.key(53);
        select("Settings");
        choice = (ChoiceGroup) Phone.waitFor(Form.class, 2000).get(0);
        assertFalse(choice.isSelected(0));
        assertFalse(choice.isSelected(1));
        choice.setSelectedIndex(1, true);
        Phone.command("Save");
        // Turning music on alone saves 0x7E, which differs from 0x7C only in the bit of value 2,
        // and sets musicMode to 2.
        assertEquals(0x7E, settings());
        assertEquals(0, SoundSettings.effectsMode);
        assertEquals(2, SoundSettings.musicMode);
    }

    @Test
    public void displaySettingsSaveTheDisplayBits() throws Exception {
        start();
        Phone.key(53);
        select("Display settings");
        Form form = Phone.waitFor(Form.class, 2000);
        assertEquals("Settings", form.getTitle());
        ChoiceGroup choice = (ChoiceGroup) form.get(0);
        assertEquals(4, choice.size());
        // Unticking the first and last of the four display boxes saves 0x37 and returns to the
        // main list.
        choice.setSelectedIndex(0, false);
        choice.setSelectedIndex(3, false);
        Phone.command("Save");
        assertEquals(0x37, settings());
        assertEquals("Choose", Phone.waitFor(List.class, 2000).getTitle());
    }

    @Test
    public void helpAndAboutShowTheirTextsAndGoBack() {
        start();
        Phone.key(53);
        select("Help");
        Form help = Phone.waitFor(Form.class, 2000);
        assertEquals("How to play", help.getTitle());
        // Each text form has a Back command returning to the "Choose" list.
        assertTrue(((StringItem) help.get(0)).getText().startsWith("Start: choose a level"));
        Phone.command("Back");
        select("About");
        Form about = Phone.waitFor(Form.class, 2000);
        assertEquals("About this game", about.getTitle());
        assertEquals("Version 1.0", ((StringItem) about.get(0)).getText());
        Phone.command("Back");
        assertEquals("Choose", Phone.waitFor(List.class, 2000).getTitle());
    }

    @Test
    public void exitEndsTheMidlet() {
        MIDlet m = start();
        Phone.key(53);
        select("Exit");
        assertNotSame(m, Phone.midlet());
    }

    @Test
    public void anotherAmbientSoundReplacesThePlayingOne() throws Exception {
        start();
        // With music on, starting sound 7 while sound 0 plays leaves the ambient track in state 2.
        new SoundEffects();
        SoundSettings.musicMode = 2;
        SoundEffects.playSound(0, 0);
        SoundEffects.playSound(7, 0);
        assertEquals(2, track("ambientTrack"));
    }
}
