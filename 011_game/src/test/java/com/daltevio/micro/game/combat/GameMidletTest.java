/*
 * JUnit tests of the combat game MIDlet, run on the headless testkit.Phone host. The game keeps
 * its state in statics (GameScreen.state and paused, CombatScreen's menu, pieces, status and
 * pausedGame), and these outlive a MIDlet, so end() cancels the timer, shuts the MIDlet down and
 * clears the pause flags after each test. Tests that check game logic freeze the timer and call
 * onFrame themselves, so each frame runs on the test thread in a known order. Keys go through
 * key(), which paints before each press.
 */
package com.daltevio.micro.game.combat;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import com.daltevio.micro.game.GameMidlet;
import com.daltevio.micro.game.GameScreen;
import com.daltevio.micro.game.SoundManager;

import testkit.Phone;

public class GameMidletTest {

    /**
     * Static so that start() can tell the new canvas from the one the previous test's MIDlet left
     * current.
     */
    private static GameView view;
    private CombatScreen screen;

    /** Starts the MIDlet and waits for its own canvas, not the one an earlier test's MIDlet showed. */
    private void start() {
        GameView last = view;
        Phone.start("com.daltevio.micro.game.GameMidlet");
        // Polls every 20 ms, up to 250 times, about 5 s.
        for (int i = 0; i < 250 && (!(Phone.current() instanceof GameView) || Phone.current() == last); i++) {
            Phone.sleep(20);
        }
        view = (GameView) Phone.current();
        assertNotSame(last, view);
        screen = (CombatScreen) Phone.field(view, "screen");
    }

    private void startToMenu() {
        start();
        // Any key leaves the intro; '0' is used here.
        key('0');
        assertEquals(CombatScreen.STATE_MENU, GameScreen.state);
    }

    private void newGame() {
        startToMenu();
        // '5' picks the first item, New game.
        key('5');
        assertEquals(CombatScreen.STATE_PLAY, GameScreen.state);
    }

    /** Draws a frame, which lets a menu take the next key, then presses and releases the key. */
    private void key(int code) {
        Phone.paint(view);
        Phone.key(code);
    }

    /** Stops the timer's frames, so that the test runs them one at a time. */
    private void freeze() {
        GameScreen.paused = true;
        Phone.sleep(100);
    }

    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Runs a frame directly on the test thread.
            screen.onFrame();
        }
    }

    private static String item(int i) {
        return (String) CombatScreen.menu.getItem(i);
    }

    private boolean hasPauseCommand() {
        // During play, the canvas has exactly one command, Pause; in the pause menu the count is
        // different.
        return ((Vector) Phone.invoke(view, "getCommands")).size() == 1;
    }

    private static int[] scoresInRms() throws Exception {
        // Record 1 of combatStore holds the five high scores as ints, best first.
        RecordStore store = RecordStore.openRecordStore("combatStore", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        int[] scores = new int[5];
        for (int i = 0; i < 5; i++) {
            scores[i] = in.readInt();
        }
        store.closeRecordStore();
        return scores;
    }

    /**
     * Ends the MIDlet. Its java.util.Timer, which the headless host does not stop, is cancelled, and
     * the static pause flags its ending set are cleared, as a phone's fresh VM has them at the next start.
     */
    @After
    public void end() {
        screen.cancel();
        // The check is needed because the exit test has already ended the MIDlet and cleared the
        // instance.
        if (GameMidlet.instance != null) {
            GameMidlet.shutdown();
        }
        GameScreen.paused = false;
        CombatScreen.pausedGame = false;
    }

    @Test
    public void introShowsTheSplashAndAnyKeyOpensTheMenu() {
        start();
        assertEquals(CombatScreen.STATE_INTRO, GameScreen.state);
        // The splash image appears some time after start; this polls up to about 2 s.
        for (int i = 0; i < 100 && view.splashImage == null; i++) {
            Phone.sleep(20);
        }
        assertNotNull(view.splashImage);
        assertEquals(0xFFFFFF, view.splashColor);

        Phone.key('7');
        assertEquals(CombatScreen.STATE_MENU, GameScreen.state);
        assertNull(view.splashImage);
    }

    @Test
    public void menuShowsLogoAndItemsAndMovesAndPicks() {
        startToMenu();
        // Item 0 is the logo image; items 1 to 5 are menuItems 0 to 4.
        assertTrue(CombatScreen.menu.getItem(0) instanceof Image);
        for (int i = 1; i <= 5; i++) {
            assertEquals(LocaleStrings.menuItems[i - 1], item(i));
        }
        // The cursor starts on item 1 because the logo cannot be selected.
        assertEquals(1, CombatScreen.menu.nextSelectable());
        // -2 and '8' each step down one, from 1 to 3.
        key(-2);
        key('8');
        assertEquals(3, CombatScreen.menu.nextSelectable());
        // '2' steps up to 2, then -1 to 1, and a second -1 stays on 1 because nothing above it can
        // be selected.
        key('2');
        key(-1);
        key(-1);
        assertEquals(1, CombatScreen.menu.nextSelectable());
        key('8');
        // From item 2, Options, -7 picks the item.
        key(-7);
        assertEquals(CombatScreen.STATE_OPTIONS, GameScreen.state);
    }

    @Test
    public void menuEndingInALabelKeepsTheCursorOnItAndStillDraws() {
        startToMenu();
        freeze();
        // the cursor is moved onto a label that ends the menu, and the menu is drawn again
        CombatScreen.menu.addLabel("end");
        // Starting from item 1, six steps down pass items 2 to 5 and reach the added label at 6.
        for (int i = 0; i < 6; i++) {
            key('8');
        }
        Phone.paint(view);
        assertEquals(6, CombatScreen.menu.nextSelectable());
    }

    @Test
    public void newGamePlacesThePiecesThatSteerDriveFireAndCountAHit() throws Exception {
        newGame();
        freeze();
        Walker player = CombatScreen.playerPiece;
        Walker cpu = CombatScreen.enemyPiece;
        // The pieces start on tiles (10, 36) and (10, 4), which the maze keeps free.
        assertEquals(10, player.getTileX());
        assertEquals(36, player.getTileY());
        assertEquals(10, cpu.getTileX());
        assertEquals(4, cpu.getTileY());
        assertTrue(hasPauseCommand());

        // Holding '6' for two frames brings the heading to 202.
        Phone.press('6');
        frames(2);
        Phone.release('6');
        assertEquals(202, player.getHeading());
        // Holding -3 for two frames takes the heading back by 10, to 192; the extra frame after
        // release adds no turn.
        Phone.press(-3);
        frames(2);
        Phone.release(-3);
        frames(1);
        assertEquals(192, player.getHeading());

        // With heading 192, driving with '2' lowers the pixel Y; once the key is released, the
        // next frame does not move the piece.
        int y = player.getPixelY();
        Phone.press('2');
        frames(3);
        Phone.release('2');
        assertTrue(player.getPixelY() < y);
        y = player.getPixelY();
        frames(1);
        assertEquals(y, player.getPixelY());

        // the CPU, its route planning off, is held 8 px ahead of the player
        frames(45);
        Phone.set(cpu, "intelligent", Boolean.FALSE);
        Phone.set(cpu, "worldX", Phone.field(player, "worldX"));
        // The world coordinates are shifted by 16 bits, so 8 << 16, that is 524288, is 8 px; a
        // smaller y is ahead of a player facing up.
        Phone.set(cpu, "worldY", Integer.valueOf(((Integer) Phone.field(player, "worldY")).intValue() - (8 << 16)));
        // '5' fires; three frames later the hit is counted, the CPU is in cooldown and the status
        // line shows the new score.
        Phone.key('5');
        assertTrue(player.isShooting());
        frames(3);
        assertEquals(1, screen.playerScore);
        assertTrue(cpu.hasCooldown());
        assertTrue(CombatScreen.status.startsWith("P1  1"));
    }

    @Test
    public void tenHitsWinTheLevelAndTheNextOneStarts() {
        newGame();
        freeze();
        // 10 hits against 4 win the level: the next frame moves to level index 1 and adds the
        // difference, 10 - 4 = 6, to the total.
        screen.playerScore = 10;
        screen.enemyScore = 4;
        frames(1);
        assertEquals(1, screen.levelIndex);
        assertEquals(6, screen.totalScore);
        assertEquals(0, screen.playerScore);
        assertEquals(CombatScreen.STATE_PLAY, GameScreen.state);
        // The status line shows the level counting from 1, so index 1 appears as Level 2.
        frames(1);
        assertEquals("Level 2", CombatScreen.status);
    }

    @Test
    public void losingEndsTheGameCountingTheLevelAndANewGameStartsAtLevelOne() {
        newGame();
        freeze();
        // 10 CPU hits end the game; the difference, 3 - 10 = -7, is added to the total of 0, and
        // the level index becomes -1.
        screen.playerScore = 3;
        screen.enemyScore = 10;
        frames(1);
        assertEquals(CombatScreen.STATE_OVER, GameScreen.state);
        assertEquals(-1, screen.levelIndex);
        assertEquals("GAME OVER", item(0));
        assertEquals("Score -7", item(1));

        // '5' leaves the game-over screen; a second '5' starts a new game at level index 0 with a
        // total of 0.
        key('5');
        assertEquals(CombatScreen.STATE_MENU, GameScreen.state);
        key('5');
        assertEquals(0, screen.levelIndex);
        assertEquals(0, screen.totalScore);
        frames(1);
        assertEquals("Level 1", CombatScreen.status);
    }

    @Test
    public void pauseMenuGoesBackToPlayOrQuitsToTheMenu() {
        newGame();
        // The Pause command removes itself and opens the pause menu; '5' on Back resumes play and
        // brings the command back.
        Phone.command("Pause");
        assertTrue(CombatScreen.pausedGame);
        assertFalse(hasPauseCommand());
        assertEquals("PAUSED", item(0));
        assertEquals("Back", item(1));
        assertEquals("Quit game", item(2));
        key('5');
        assertFalse(CombatScreen.pausedGame);
        assertTrue(hasPauseCommand());

        Phone.command("Pause");
        // '8' moves to Quit game, which returns to the main menu, clears the pause and sets the
        // level index to -1.
        key('8');
        key('5');
        assertEquals(CombatScreen.STATE_MENU, GameScreen.state);
        assertFalse(CombatScreen.pausedGame);
        assertEquals(-1, screen.levelIndex);
    }

    @Test
    public void threeSkipsToTheNextLevel() {
        newGame();
        freeze();
        Walker old = CombatScreen.playerPiece;
        // '3' skips to the next level with new pieces, the player again on row 36.
        key('3');
        assertEquals(1, screen.levelIndex);
        assertNotSame(old, CombatScreen.playerPiece);
        assertEquals(36, CombatScreen.playerPiece.getTileY());
    }

    @Test
    public void wonGameRanksTheScoreInRmsAndTheTableShowsItAfterARestart() throws Exception {
        newGame();
        freeze();
        screen.totalScore = 50;
        // One '3' per level runs past the last level and ends the game, which counts as won.
        for (int i = 0; i < MapData.levels.length; i++) {
            key('3');
        }
        assertEquals(CombatScreen.STATE_OVER, GameScreen.state);
        assertEquals("Rank 3", item(1));
        // 50 goes into the sorted table in third place.
        assertArrayEquals(new int[] {100, 60, 50, 40, 20}, scoresInRms());

        // end() is called by hand to restart; @After then runs it again on the new MIDlet.
        end();
        startToMenu();
        // Two steps down reach High scores, whose table is read back from RMS after the restart.
        key('8');
        key('8');
        key('5');
        assertEquals(CombatScreen.STATE_SCORES, GameScreen.state);
        assertEquals("HIGH SCORES", item(0));
        assertTrue(item(4).startsWith("50 "));
        key('5');
        assertEquals(CombatScreen.STATE_MENU, GameScreen.state);
    }

    @Test
    public void optionsSoundStopsAndStartsTheTheme() throws Exception {
        startToMenu();
        // The theme player is a private static field of SoundManager, read by reflection.
        Field f = SoundManager.class.getDeclaredField("player");
        f.setAccessible(true);
        Player theme = (Player) f.get(null);
        assertEquals(Player.STARTED, theme.getState());

        key('8');
        key('5');
        assertEquals("OPTIONS", item(0));
        assertEquals("Sound on", item(1));
        // Each '5' on the Sound item switches the label and stops or restarts the same player.
        key('5');
        assertEquals("Sound off", item(1));
        assertTrue(theme.getState() != Player.STARTED);
        key('5');
        assertEquals("Sound on", item(1));
        assertEquals(Player.STARTED, theme.getState());
        key('8');
        key('5');
        assertEquals(CombatScreen.STATE_MENU, GameScreen.state);

        // a second start of the theme closes the first player
        SoundManager.playTheme(0, 0, 0);
        assertEquals(Player.CLOSED, theme.getState());
        assertEquals(Player.STARTED, ((Player) f.get(null)).getState());
    }

    @Test
    public void helpWrapsTheTextToTheScreenAndScrolls() {
        startToMenu();
        key('8');
        key('8');
        key('8');
        key('5');
        assertEquals(CombatScreen.STATE_HELP, GameScreen.state);
        // len is how many 'X' widths fit across the screen; every wrapped help line must be at
        // most that long.
        int len = view.width / view.font.stringWidth("X");
        int size = CombatScreen.menu.size();
        // Wrapping gives more lines than helpText has entries; the last item is Main menu.
        assertTrue(size - 1 > LocaleStrings.helpText.length);
        for (int i = 0; i < size - 1; i++) {
            assertTrue(item(i), item(i).length() <= len);
        }
        assertEquals("Main menu", item(size - 1));
        // '8' scrolls the help one line down and '2' back to the top.
        key('8');
        assertEquals(1, CombatScreen.menu.getScroll());
        key('2');
        assertEquals(0, CombatScreen.menu.getScroll());
        key('5');
        assertEquals(CombatScreen.STATE_MENU, GameScreen.state);
    }

    @Test
    public void exitSavesTheScoresAndEndsTheMidlet() throws Exception {
        startToMenu();
        // Four steps down reach Exit.
        for (int i = 0; i < 4; i++) {
            key('8');
        }
        Object midlet = Phone.midlet();
        Phone.paint(view);
        // Only a press is sent, because picking Exit ends the MIDlet.
        Phone.press('5');
        assertNotSame(midlet, Phone.midlet());
        assertNull(GameMidlet.instance);
        // Exit writes the scores; with no game played, the top score read back is 100.
        assertEquals(100, scoresInRms()[0]);
    }
}
