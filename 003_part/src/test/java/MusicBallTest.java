/*
 * Drives the MusicBall MIDlet's GameScreen frame by frame: start stops its repaint thread, and
 * each Phone.paint then advances exactly one frame. Tests walk the front page's commands into
 * level choice, play a level by key presses, set ball colours, counts and the timer directly to
 * reach a win or a timeout, and check results, the best-time table after a restart, and the
 * command labels each state shows.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import testkit.Phone;

public class MusicBallTest {

    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private GameScreen game;

    /** Starts the MIDlet with its 500 ms repaint thread held, so that each paint here is one frame. */
    private void start() {
        Phone.start("MusicBall");
        game = Phone.waitFor(GameScreen.class, 3000);
        // The 600 ms wait is longer than one 500 ms period, so the thread can pass its stop check
        // before tests paint.
        game.run.stop = true;
        Phone.sleep(600);
    }

    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            Phone.paint(game);
        }
    }

    private String labels() {
        // getCommands is reached through Phone.invoke; each label is followed by '|', so an empty
        // set gives "".
        Vector commands = (Vector) Phone.invoke(game, "getCommands");
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < commands.size(); i++) {
            s.append(((Command) commands.elementAt(i)).getLabel()).append('|');
        }
        return s.toString();
    }

    /** Play, the gate, the chosen level, Confirm, the door: the game running. */
    private void playLevel(int level) {
        // 14 frames carry the front page to level choice, and 8 after Confirm carry the door to
        // the running game.
        Phone.command("Play");
        frames(14);
        assertEquals(GameScreen.GAMESTATE_LEVELSETTING, game.gameState);
        for (int i = 0; i < level; i++) {
            // Each DOWN moves the level choice one step down from level 0.
            Phone.key(DOWN);
        }
        Phone.command("Confirm");
        frames(8);
        assertEquals(GameScreen.GAMESTATE_RUNNING, game.gameState);
    }

    @Test
    public void frontPageOffersItsCommands() {
        start();
        assertEquals(GameScreen.GAMESTATE_FRONTPAGE, game.gameState);
        assertEquals("Play|Instructions|Sound Off|About|Best time|Exit|", labels());
    }

    @Test
    public void levelSelectMovesAndConfirms() {
        start();
        Phone.command("Play");
        frames(14);
        assertEquals(GameScreen.GAMESTATE_LEVELSETTING, game.gameState);
        Phone.key(DOWN);
        Phone.key(DOWN);
        Phone.key(DOWN);
        // Three DOWNs reach level 2, so 2 is the highest; UP steps back to 1, and Confirming level
        // 1 gives three sets of balls.
        assertEquals(2, game.level);
        Phone.key(UP);
        assertEquals(1, game.level);
        Phone.command("Confirm");
        assertEquals(3, game.totalSets);
        assertEquals(GameScreen.GAMESTATE_OPENDOOR, game.gameState);
    }

    @Test
    public void ringTurnsAndDownPicksUpAndDropsABall() {
        start();
        playLevel(0);
        int[] before = new int[10];
        for (int i = 0; i < 10; i++) {
            before[i] = game.ball[i].color;
        }
        // One frame turns the ring one slot, so ball 0 takes the colour ball 9 had.
        frames(1);
        int[] frame = Phone.paint(game);
        assertEquals("the ring turned one slot", before[9], game.ball[0].color);
        boolean fan = false, balls = false;
        for (int i = 0; i < frame.length; i++) {
            fan |= (frame[i] & 0xffffff) == 0x80ffff;
            // the ring's balls lie from y 70 (diffY) down; none is held here
            balls |= (frame[i] & 0xffffff) == 0xff2020 && i / game.getWidth() >= 70;
        }
        assertTrue("the fan shows", fan);
        assertTrue("the ring's balls show", balls);

        // A colour of -1 is an empty slot, so frames run until one holds a ball at slot 0.
        while (game.ball[0].color == -1) {
            frames(2);
        }
        int held = game.ball[0].color;
        int count = game.ballNumInSet[0];
        // The first DOWN takes the ball out of the set, lowering its count by one; the second puts
        // it back.
        Phone.key(DOWN);
        frames(2);
        assertTrue(game.holdBall);
        assertEquals(held, game.upBallColor);
        assertEquals(count - 1, game.ballNumInSet[0]);

        Phone.key(DOWN);
        frames(2);
        assertFalse(game.holdBall);
        assertEquals(held, game.ball[0].color);
        assertEquals(count, game.ballNumInSet[0]);

        // RIGHT and LEFT switch the current set between 0 and 1.
        Phone.key(RIGHT);
        assertEquals(1, game.currentSetNum);
        frames(1);
        Phone.key(LEFT);
        assertEquals(0, game.currentSetNum);
    }

    @Test
    public void aWinIsANewRecordKeptAcrossARestart() {
        start();
        // Clearing the table first means a finished level always makes a new record.
        game.resetTopScores();
        playLevel(0);
        // every ring in the same order but for the ball in the clip
        for (int i = 0; i < 20; i++) {
            game.ball[i].color = i % 10 == 9 ? -1 : 3;
        }
        game.ballNumInSet[0] = 9;
        game.ballNumInSet[1] = 9;
        game.timer = 42;
        Phone.key(DOWN);
        frames(2);
        assertTrue(game.holdBall);
        Phone.key(DOWN);
        frames(2);
        assertEquals(GameScreen.GAMESTATE_GAMEOVER, game.gameState);
        assertEquals("New record", 1, game.whatResult);
        int record = game.rankScore[0];
        // The stored time is above the 42 set here and below the 9999 of an unused row.
        assertTrue(record > 42 && record < 9999);
        frames(16);
        assertEquals(GameScreen.GAMESTATE_FRONTPAGE, game.gameState);

        // Exit and a fresh start reload the table, which still holds the record with row 1 unused.
        Phone.command("Exit");
        frames(2);
        Phone.start("MusicBall");
        game = Phone.waitFor(GameScreen.class, 3000);
        assertEquals(record, game.rankScore[0]);
        assertEquals(9999, game.rankScore[1]);
    }

    @Test
    public void timeExpiredSlidesInAndReturnsToTheFrontPage() {
        start();
        playLevel(0);
        // One frame takes the timer past its limit, giving result 2; the result screen lasts 16
        // frames and enters no time.
        game.timer = 9998;
        frames(1);
        assertEquals(GameScreen.GAMESTATE_GAMEOVER, game.gameState);
        assertEquals(2, game.whatResult);
        int n = 0;
        while (game.gameState == GameScreen.GAMESTATE_GAMEOVER) {
            frames(1);
            n++;
        }
        assertEquals("the result stays 16 frames", 16, n);
        assertEquals(9999, game.rankScore[0]);
    }

    @Test
    public void bestTimeThenQuitKeepsTheSoundLabel() {
        start();
        // The sound command's label follows NSound.enabled; after Best time shows only Quit, Quit
        // rebuilds the front page commands with the Sound On label.
        Phone.command("Sound Off");
        assertFalse(NSound.enabled);
        Phone.command("Best time");
        assertEquals(GameScreen.GAMESTATE_TOPSCORE, game.gameState);
        assertEquals("Quit|", labels());
        Phone.command("Quit");
        assertEquals(GameScreen.GAMESTATE_FRONTPAGE, game.gameState);
        assertEquals("Play|Instructions|Sound On|About|Best time|Exit|", labels());
        Phone.command("Sound On");
        assertTrue(NSound.enabled);
    }

    @Test
    public void instructionsAndAboutFormsGoBack() {
        start();
        // Instructions and About each open a Form whose Back returns to the same GameScreen.
        Phone.command("Instructions");
        assertEquals("Instructions", Phone.waitFor(Form.class, 2000).getTitle());
        Phone.command("Back");
        Phone.waitFor(GameScreen.class, 2000);
        Phone.command("About");
        Form about = Phone.waitFor(Form.class, 2000);
        assertTrue(about.get(0).toString().length() > 0);
        Phone.command("Back");
        assertSame(game, Phone.waitFor(GameScreen.class, 2000));
    }

    @Test
    public void resumeKeepsTheGameInProgress() {
        start();
        playLevel(0);
        // pauseApp and startApp keep the same screen shown and the game still running.
        Phone.invoke(Phone.midlet(), "pauseApp");
        Phone.invoke(Phone.midlet(), "startApp");
        assertSame(game, Phone.current());
        assertEquals(GameScreen.GAMESTATE_RUNNING, game.gameState);
    }
}
