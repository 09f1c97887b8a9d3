/*
 * Tests the CoreStrike MIDlet on its own device profile: the start form, digit-key movement and
 * firing, the game-over screen and score alert with the record store's values, a fresh second
 * game, the enemy fire band and exit, reading the canvas's fields by reflection.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import testkit.Phone;

public class CoreStrikeTest {

    /** As the README starts it: on the device profile whose 2/8/4/6/5 and joystick give the game actions. */
    private static Object start() {
        return Phone.start("CoreStrike", "--device", "devices/corestrike/device.xml");
    }

    /**
     * Start replaces the form with the game canvas; the wait gives the canvas up to 2 s to appear.
     */
    private static CSAnimationCanvas startGame() {
        Phone.command("Start");
        return Phone.waitFor(CSAnimationCanvas.class, 2000);
    }

    private static int intField(Object o, String name) {
        return ((Integer) Phone.field(o, name)).intValue();
    }

    /**
     * Opens the store without creating it, so this fails if the game never made it, then reads the
     * record's first four bytes as a big-endian int and closes the store.
     */
    private static int record(int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("CoreStrikeScores", false);
        int v = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id))).readInt();
        rs.closeRecordStore();
        return v;
    }

    @Test
    public void formShowsLogoAndInstructions() {
        start();
        Form form = Phone.waitFor(Form.class, 2000);
        assertEquals("Core Strike", form.getTitle());
        assertTrue(form.get(0) instanceof ImageItem);
        assertNotNull(((ImageItem) form.get(0)).getImage());
        assertEquals(2, form.size());
    }

    @Test
    public void startPlaysMoveAndFire() throws Exception {
        start();
        CSAnimationCanvas canvas = startGame();
        int x = intField(canvas, "userX");
        int y = intField(canvas, "userY");
        // the digit keys as the game receives them: 4 left, 6 right, 2 up, 8 down, 5 fire
        Phone.key('4');
        assertEquals(x - 4, intField(canvas, "userX"));
        // Two right presses from x - 4 reach x + 4, so each press moves 4 in either direction.
        Phone.key('6');
        Phone.key('6');
        assertEquals(x + 4, intField(canvas, "userX"));
        Phone.key('2');
        assertEquals(y - 4, intField(canvas, "userY"));
        Phone.key('8');
        assertEquals(y, intField(canvas, "userY"));
        assertEquals(10, intField(canvas, "ammoAmount"));
        // Fire spends one of the 10 rounds and sets userFire.
        Phone.key('5');
        assertEquals(9, intField(canvas, "ammoAmount"));
        assertTrue(((Boolean) Phone.field(canvas, "userFire")).booleanValue());
        // the store is created with (1, 1, 1) on the first Start
        assertEquals(1, record(3));
    }

    @Test
    public void noLivesShowsGameOverAndCloseScoresFromRms() throws Exception {
        start();
        CSAnimationCanvas canvas = startGame();
        Phone.set(canvas, "theScore", 70);
        Phone.set(canvas, "theLife", 0);
        // This paint is what sets gameOver once lives are 0; the centre pixel's index is height /
        // 2 rows of width pixels plus width / 2.
        int[] frame = Phone.paint(canvas);
        assertTrue(((Boolean) Phone.field(canvas, "gameOver")).booleanValue());
        // gameover.png is white, drawn at the screen centre
        assertEquals(0xffffff, frame[canvas.getHeight() / 2 * canvas.getWidth() + canvas.getWidth() / 2] & 0xffffff);

        Phone.command("Close");
        Alert alert = Phone.waitFor(Alert.class, 2000);
        // Last Score 1 is the value the first Start stored; after Close, records 1 and 3 both hold
        // 70.
        assertEquals("\nScore:\n70\nLast Score:\n1\nBest Score\n70", alert.getString());
        assertEquals(70, record(1));
        assertEquals(70, record(3));
    }

    @Test
    public void secondStartPlaysAFreshGame() throws Exception {
        start();
        CSAnimationCanvas canvas = startGame();
        Phone.set(canvas, "theScore", 30);
        Phone.command("Close");
        Phone.waitFor(Alert.class, 2000);
        Phone.command("OK");
        Phone.waitFor(Form.class, 2000);

        // The second Start reuses the same canvas object, whose score and lives must reset to 0
        // and 5.
        startGame();
        assertEquals(0, intField(canvas, "theScore"));
        assertEquals(5, intField(canvas, "theLife"));
        int y = intField(canvas, "bckBottomY");
        Phone.sleep(500);
        assertTrue("the timer runs again", intField(canvas, "bckBottomY") != y);
    }

    @Test
    public void enemiesFireOnlyFromTheTopBand() {
        start();
        CSAnimationCanvas canvas = startGame();
        // The enemy fire band is 60 long and ends before endDisplayEnemy.
        assertTrue(intField(canvas, "enemyFireEnd") < intField(canvas, "endDisplayEnemy"));
        assertEquals(intField(canvas, "enemyFireStart") + 60, intField(canvas, "enemyFireEnd"));
    }

    @Test
    public void exitEndsTheMidlet() {
        Object midlet = start();
        Phone.command("Exit");
        // Exit destroys the MIDlet, so the emulator then reports a different MIDlet object.
        assertNotSame(midlet, Phone.midlet());
    }
}
