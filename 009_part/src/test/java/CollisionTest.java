/*
 * Drives the Collision game through its phases: boot, title and high-score table, menu and help, a
 * race with gears, steering, a flag and the clock, the stage bonus, and a final-stage win whose
 * name is saved to the record store. Tests read the canvas's phase, its stage and its int state
 * array by reflection; skip cuts timed waits short, and race chains menu, stage choice and
 * countdown.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import testkit.Phone;

public class CollisionTest {

    // joystick of the device profile devices/siemens/device.xml
    private static final int UP = -59;
    private static final int DOWN = -60;
    private static final int RIGHT = -62;
    private static final int FIRE = -26;

    private static Collision.GameCanvas start() {
        Phone.start("Collision", "--device", "devices/siemens/device.xml");
        return Phone.waitFor(Collision.GameCanvas.class, 2000);
    }

    private static int get(Object o, String name) {
        return ((Integer) Phone.field(o, name)).intValue();
    }

    /** Ends the wait of the current phase (boot, title, intro, countdown, texts, winner). */
    private static void skip(Object canvas) throws Exception {
        // Sets the phase start 7000 ms in the past, so a phase whose wait is shorter than that
        // ends on its next frame; the clock is cast to int before it is stored.
        Phone.set(canvas, "phaseStartTime", (int) System.currentTimeMillis() - 7000);
    }

    /**
     * Polls every 10 ms and fails, naming the phase reached so far, once the time limit passes.
     */
    private static void waitPhase(Object canvas, int phase, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (get(canvas, "phase") != phase) {
            assertTrue("phase " + phase + " not reached, at " + get(canvas, "phase"), System.currentTimeMillis() < end);
            Phone.sleep(10);
        }
    }

    private static void waitUntil(String what, java.util.concurrent.Callable<Boolean> c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.call().booleanValue()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Phone.sleep(10);
        }
    }

    /** A key held for a few frames, as a thumb does; the game reads keys once a frame. */
    private static void hold(int code) {
        Phone.press(code);
        Phone.sleep(150);
        Phone.release(code);
    }

    /**
     * Waits for title phase 1, where fire opens the main menu list.
     */
    private static List menu(Collision.GameCanvas canvas) {
        waitPhase(canvas, 1, 4000);
        hold(FIRE);
        return Phone.waitFor(Collision.MainMenu.class, 2000);
    }

    private static void select(List list, int index) {
        // Selecting the row and calling the list's own commandAction with SELECT_COMMAND acts as
        // the phone's select key on that row.
        list.setSelectedIndex(index, true);
        ((Collision.MainMenu) list).commandAction(List.SELECT_COMMAND, list);
    }

    /** Starts stage (0-based) and waits for GO. */
    private static int[] race(Collision.GameCanvas canvas, int stage) throws Exception {
        // Menu item 0 returns to the canvas in phase 2, where the stage is set before down moves
        // on to phase 3; three skips then run the waits out until phase 4.
        select(menu(canvas), 0);
        Phone.waitFor(Collision.GameCanvas.class, 2000);
        assertEquals(2, get(canvas, "phase"));
        Phone.set(canvas, "stage", stage);
        hold(DOWN);
        waitPhase(canvas, 3, 1000);
        for (int i = 0; i < 3; i++) {
            skip(canvas);
            Phone.sleep(100);
        }
        waitPhase(canvas, 4, 1000);
        return (int[]) Phone.field(canvas, "state");
    }

    @Test
    public void bootThenTitleAlternatingWithHighScores() throws Exception {
        Collision.GameCanvas canvas = start();
        assertEquals(0, get(canvas, "phase"));
        Phone.sleep(200);
        // dev.1bp is white; the frame reaches the canvas through paint
        assertEquals(0xffffffff, Phone.paint(canvas)[40 * 96 + 48]);
        skip(canvas);
        waitPhase(canvas, 1, 1000);
        Phone.sleep(200);
        // title.1bp is black
        assertEquals(0xff000000, Phone.paint(canvas)[40 * 96 + 48]);
        skip(canvas);
        Phone.sleep(200);
        // A second skip turns to the high-score table; frames are 96 pixels wide, so index 75 * 96
        // + 48 is row 75, column 48.
        int[] table = Phone.paint(canvas);
        assertEquals(0xffffffff, table[75 * 96 + 48]);
        int text = 0;
        for (int i = 0; i < table.length; i++) {
            text += table[i] != 0xffffffff ? 1 : 0;
        }
        assertTrue("the table's text", text > 100);
        assertEquals("Robin", ((String[]) Phone.field(canvas, "highScoreNames"))[0]);
    }

    @Test
    public void menuBackHelpAndExit() throws Exception {
        Collision.GameCanvas canvas = start();
        skip(canvas);
        List menu = menu(canvas);
        // The menu has these four items in order; Back, at index 2, returns to the canvas in title
        // phase 1.
        assertEquals("Start Game", menu.getString(0));
        assertEquals("Exit Game", menu.getString(1));
        assertEquals("Back", menu.getString(2));
        assertEquals("Help", menu.getString(3));
        select(menu, 2);
        Phone.waitFor(Collision.GameCanvas.class, 2000);
        assertEquals(1, get(canvas, "phase"));

        select(menu(canvas), 3);
        Collision.HelpForm help = Phone.waitFor(Collision.HelpForm.class, 2000);
        assertTrue(help.get(0).toString().length() > 0);
        Phone.command("Done");
        Phone.waitFor(Collision.GameCanvas.class, 2000);
        assertEquals(1, get(canvas, "phase"));

        Object midlet = Phone.midlet();
        select(menu(canvas), 1);
        assertNotSame(midlet, Phone.midlet());
    }

    @Test
    public void raceAccelerateGearSteerFlagAndObstacle() throws Exception {
        final Collision.GameCanvas canvas = start();
        skip(canvas);
        final int[] state = race(canvas, 0);
        // a pause and a resume keep the one game loop: the clock below still counts real seconds
        MIDletAccess access = MIDletBridge.getMIDletAccess(Phone.midlet());
        access.pauseApp();
        access.startApp();
        long go = System.currentTimeMillis();
        // a 3 s stall of the frames (the game's repaint waits on the busy event thread) is not made up in a rush
        Display.getDisplay(Phone.midlet()).callSerially(() -> Phone.sleep(3000));
        Phone.sleep(3000);
        Phone.press(UP);
        // Holding up accelerates until state[10] turns 1, by which time state[4] is at least 256.
        waitUntil("second gear", () -> state[10] == 1, 2000);
        assertTrue(state[4] >= 256);
        Phone.release(UP);
        waitUntil("gear picture", () -> get(canvas, "lastGear") == 1, 1000);
        Phone.press(RIGHT);
        // Steering right raises state[1] and sets state[3] to 1, until state[1] stops at 12288 at
        // the far right.
        waitUntil("steers right", () -> state[1] > 0 && state[3] == 1, 1000);
        // far right the car reaches past the screen: its part inside is drawn, clipped at the edge
        waitUntil("far right", () -> state[1] == 12288, 5000);
        Phone.release(RIGHT);
        // Row 72, column 90, near the right edge, is black from the clipped car.
        assertEquals(0xff000000, Phone.paint(canvas)[72 * 96 + 90]);
        hold(DOWN);
        assertEquals(0, state[10]);
        Phone.press(UP);
        // level1.map: a flag at row 30 and an obstacle at row 45, both in the middle
        state[1] = 0;
        waitUntil("flag", () -> state[5] == 30, 10000);
        waitUntil("flipped", () -> state[0] == 1, 10000);
        Phone.release(UP);
        // the clock counts real seconds: 18 frames a second
        assertEquals((System.currentTimeMillis() - go) / 1000.0 - 3, 60 - state[7], 1.0);

        // out of time: the score 30 stays off the table
        state[7] = 1;
        // Running out of time leads to phase 5, and a skip returns to title phase 1.
        waitPhase(canvas, 5, 2000);
        skip(canvas);
        waitPhase(canvas, 1, 1000);
    }

    @Test
    public void finishingAStageGivesTheBonusAndTheNextStage() throws Exception {
        final Collision.GameCanvas canvas = start();
        skip(canvas);
        final int[] state = race(canvas, 0);
        Phone.press(UP);
        // level1.trk: the finish line at row 240
        state[2] = (230 * 8) << 8;
        waitPhase(canvas, 6, 5000);
        int left = state[7];
        skip(canvas);
        // After the skip the stage is 1 (0-based), and state[5] equals 20 times the seconds left
        // when the stage ended.
        waitPhase(canvas, 2, 1000);
        assertEquals(1, get(canvas, "stage"));
        assertEquals(20 * left, state[5]);
    }

    @Test
    public void winningStageFiveEntersTheNameKeptInRms() throws Exception {
        Collision.GameCanvas canvas = start();
        skip(canvas);
        int[] state = race(canvas, 4);
        Phone.press(UP);
        // level5.trk: the finish line at row 400
        state[2] = (390 * 8) << 8;
        waitPhase(canvas, 6, 5000);
        // After the bonus phase 6, one skip reaches phase 7 and the next opens the name entry.
        skip(canvas);
        waitPhase(canvas, 7, 1000);
        skip(canvas);
        Collision.HighScoreEntry entry = Phone.waitFor(Collision.HighScoreEntry.class, 2000);
        int score = state[5];
        assertTrue(score > 1000);
        entry.setString("ACE");
        Phone.command("OK");
        waitPhase(canvas, 1, 2000);
        assertEquals("ACE", ((String[]) Phone.field(canvas, "highScoreNames"))[0]);
        assertEquals("Robin", ((String[]) Phone.field(canvas, "highScoreNames"))[1]);
        RecordStore rs = RecordStore.openRecordStore("settings", false);
        assertEquals(128, rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId()).length);
        rs.closeRecordStore();

        // A fresh start reads the table back from the store: ACE with this score at place 0 and
        // Morgan still at place 3.
        canvas = start();
        assertEquals("ACE", ((String[]) Phone.field(canvas, "highScoreNames"))[0]);
        assertEquals(score, ((int[]) Phone.field(canvas, "highScores"))[0]);
        assertEquals("Morgan", ((String[]) Phone.field(canvas, "highScoreNames"))[3]);
    }
}
