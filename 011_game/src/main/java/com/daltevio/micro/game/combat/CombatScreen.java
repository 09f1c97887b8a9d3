/*
 * Runs the game as a state machine over intro, main menu, options, high scores, help, play and
 * game over, all shown through the shared static MenuModel and GameView. setState resets the frame
 * count and rebuilds the menu for the new state, onFrame advances the intro timer or the match
 * each frame, and key presses go either to handleKey for menu navigation or to the player's Walker
 * during play. A match is a run of levels from MapData whose per-level scores feed totalScore,
 * which is ranked against five high scores kept as one record in a record store. Several actions
 * are picked by the index of the selected menu item, so the order in which setState adds items is
 * part of the logic.
 */
package com.daltevio.micro.game.combat;

import com.daltevio.micro.game.GameCanvas;
import com.daltevio.micro.game.GameMidlet;
import com.daltevio.micro.game.GameScreen;
import com.daltevio.micro.game.MenuModel;
import com.daltevio.micro.game.SoundManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class CombatScreen extends GameScreen {

    public static final short STATE_INTRO = 0;
    public static final short STATE_MENU = 1;
    public static final short STATE_OPTIONS = 2;
    public static final short STATE_SCORES = 3;
    public static final short STATE_HELP = 4;
    public static final short STATE_PLAY = 5;
    public static final short STATE_OVER = 6;

    /**
     * Set by showCanvas from the canvas passed in, which must be a GameView.
     */
    public static GameView gameView;

    /**
     * Recreated for every level by nextLevel, with each walker targeting the other.
     */
    public static Walker playerPiece;
    public static Walker enemyPiece;

    /**
     * Rebuilt from labels and scores by updateGame during play.
     */
    public static String status = "";

    /**
     * Counts update steps in the current level; the status text and timeLimit are measured in
     * these steps.
     */
    public int moves = 0;
    int levelFlags = 0;

    /**
     * Both arrays are created by loadHighScores, so the scores and game over states depend on the
     * main menu having been entered first.
     */
    private int[] highScores;
    private long[] highScoreTimes;

    public static MenuModel menu = new MenuModel();

    /**
     * -1 means no level; nextLevel increments before use, so the first level is index 0.
     */
    public int levelIndex = -1;

    public int playerScore = 0;
    public int enemyScore = 0;
    public int totalScore = 0;

    public int playerHits = 0;
    public int enemyHits = 0;

    /**
     * Compared against moves, so a level also ends after 3600 update steps when no one has reached
     * ten points.
     */
    public static int timeLimit = 3600;

    public static final int HIGH_SCORE_COUNT = 5;
    public static final String RECORD_STORE_NAME = "combatStore";

    /**
     * Separate from GameScreen.paused: this marks the in-game pause menu, while the inherited flag
     * stops the timer loop.
     */
    public static boolean pausedGame = false;

    public boolean inputBusy;

    public void onFrame() {
        //updates and animation handler
        //called once per frame before render

        try {
            // Only the intro and play states change over time, and every other state waits for key
            // input. Throwables are printed here, because an exception escaping a TimerTask would
            // stop its Timer.
            switch(state) {
                case STATE_INTRO:
                    updateIntro();
                    break;

                case STATE_MENU:
                    break;

                case STATE_PLAY:
                    updateGame();
                    break;

                case STATE_OVER:
                    break;
            }
        } catch(Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * frameCount counts 30 ms timer ticks from the last setState, so the second splash is due at
     * tick 120, about 3.6 s, and the menu at tick 240, about 7.2 s. The tests are equalities, so
     * each acts only when onFrame runs on exactly that tick.
     */
    public void updateIntro() throws Exception {
        if(frameCount==1) {
            //begin
            gameView.splashColor = 16777215;
            gameView.splashImage = Image.createImage("/assets/splash1.png");
        } else if(frameCount==(30 * 4)) {
            gameView.splashColor = 0;
            gameView.splashImage = Image.createImage("/assets/splash2.png");
        }

        if(frameCount==(30 * 8)) {
            setState(STATE_MENU);
        }
    }

    public void showCanvas(GameCanvas c) {
        // set before the canvas is shown, as its showNotify calls resume, which uses it.
        gameView = (GameView)c;
        super.showCanvas(c);
    }

    /**
     * Navigates whichever menu setState or showPauseMenu built: down and up move the cursor, or
     * scroll in help, and fire acts on the selected item. The action is picked by the index
     * nextSelectable returns, which counts the logo, labels and blanks, so with the main menu's
     * logo at index 0 the first menu text is item 1.
     */
    public void handleKey(int key) throws Exception {
        if(inputBusy) return;

        inputBusy = true;
            
        // The digit keys 8 and 2 are accepted along with the normalized game actions, since
        // GameCanvas passes digits through as characters.
        if(key==Canvas.DOWN || key == '8') {
            if(state!=STATE_HELP) {
                //change menu selection
                menu.moveDown();
            } else {
                //scroll context in view
                menu.scrollDown();
                // Help scrolls the view instead of moving the cursor, and needsRedraw asks the
                // view to redraw at the new scroll.
                gameView.needsRedraw = true;
            }
        }

        if(key==Canvas.UP || key == '2') {
            if(state!=STATE_HELP) {
                //change menu selection
                menu.moveUp();
            } else {
                //scroll context in view
                menu.scrollUp();
                gameView.needsRedraw = true;
            }
        }

        if(key==Canvas.FIRE || key == '5' || key==GameScreen.KEY_FIRE) {
            switch(state) {
                case STATE_MENU:
                    //perform menu selection
                    switch(menu.nextSelectable()) {
                        case 1:
                            setState(STATE_PLAY);
                            break;

                        case 2:
                            setState(STATE_OPTIONS);
                            break;

                        case 3:
                            setState(STATE_SCORES);
                            break;

                        case 4:
                            setState(STATE_HELP);
                            break;

                        // Scores are saved here because destroyApp, which shutdown calls, saves
                        // nothing.
                        case 5:
                            //exit
                            saveHighScores();

                            GameMidlet.shutdown();
                            break;
                    }
                    break;

                case STATE_OPTIONS:
                    //perform menu selection
                    switch(menu.nextSelectable()) {
                        case 1:
                            //toggle music on/off
                            SoundManager.togglePause();

                            // Re-entering the options state rebuilds the menu so the sound line
                            // shows the new on or off text; the cursor goes back to the top.
                            setState(STATE_OPTIONS);
                            break;

                        // endLevel(false) serves as the way back to the main menu, and it also
                        // resets levelIndex and pausedGame.
                        case 2:
                            //back to menu
                            endLevel(false);
                            break;
                    }
                    break;

                case STATE_SCORES:
                    //back to menu
                    setState(STATE_MENU);

                    break;

                // The pause menu is label 0, back 1 and quit 2, so anything other than 1 quits to
                // the main menu without a game over.
                case STATE_PLAY:
                    //pause menu selection
                    if(menu.nextSelectable()==1) {
                        resumeGame();
                    } else {
                        endLevel(false);
                    }
                    break;

                case STATE_OVER:
                    //back to menu
                    setState(STATE_MENU);
                    break;

                case STATE_HELP:
                    //back to menu
                    setState(STATE_MENU);
                    break;
            }
        }
    }

    public void onKeyPressed(int key) throws Exception {
        switch(state) {
            case STATE_INTRO:
                // Any key skips the splash, and the image is dropped before the intro state is
                // left.
                gameView.splashImage = null;

                setState(STATE_MENU);
                break;

            case STATE_MENU:
            case STATE_OPTIONS:
            case STATE_SCORES:
            case STATE_HELP:
            case STATE_OVER:
                handleKey(key);
                break;

            case STATE_PLAY:
                //input handler

                if(pausedGame) {
                    // While the pause menu is up, every key drives the menu instead of the walker.
                    handleKey(key);

                    return;
                }

                // Types 1, 2 and 3 use a rotated control scheme: left slows, right speeds up, up
                // turns right and down turns left. Every other type turns with left and right and
                // changes speed with up and down.
                int type = playerPiece.getType();

                switch(key) {
                    case KEY_FIRE:
                        // paused here is the inherited timer flag, not pausedGame; during normal
                        // play it is false, so the fire soft key or the pause command opens the
                        // pause menu.
                        if(paused) {
                            resumeGame();
                        } else {
                            showPauseMenu();
                        }
                        break;
                    case Canvas.LEFT:
                    case '4':
                        if(type!=1 && type!=2 && type!=3) {
                            playerPiece.setTurningLeft(true);
                        } else {
                            playerPiece.reduceSpeed(true);
                        }
                        break;

                    case Canvas.RIGHT:
                    case '6':
                        if(type!=1 && type!=2 && type!=3) {
                            playerPiece.setTurningRight(true);
                        } else {
                            playerPiece.setSpeedBoost(true);
                        }
                        break;

                    case Canvas.UP:
                    case '2':
                        if(type!=1 && type!=2 && type!=3) {
                            playerPiece.setSpeedBoost(true);
                        } else {
                            playerPiece.setTurningRight(true);
                        }
                        break;

                    case Canvas.DOWN:
                    case '8':
                        if(type!=1 && type!=2 && type!=3) {
                            playerPiece.reduceSpeed(true);
                        } else {
                            playerPiece.setTurningLeft(true);
                        }
                        break;
                    case Canvas.FIRE:
                    case '5':
                        //match/action
                        playerPiece.fire();
                        break;

                    // '3' skips straight to the next level, carrying the current level's score
                    // difference into totalScore as a normal level change does.
                    case '3':
                        //skip to the next level
                        nextLevel();
                        break;
                }
                break;
        }
    }

    /**
     * Every release clears all four movement flags, whichever key was let go, so releasing one of
     * two held direction keys stops both movements.
     */
    public void onKeyReleased(int key) {
        switch(state) {
            case STATE_PLAY:
                //reset step speed, etc
                playerPiece.setSpeedBoost(false);
                playerPiece.reduceSpeed(false);
                playerPiece.setTurningLeft(false);
                playerPiece.setTurningRight(false);
                break;
        }
    }

    /**
     * Resets frameCount and state through the superclass, then clears the menu and the pause
     * command and builds the content for the new state; STATE_PLAY adds the command back. The menu
     * indices set up here are what handleKey switches on.
     */
    public synchronized void setState(short newState) throws Exception {
        super.setState(newState);

        gameView.needsRedraw = true;

        canvas.removeCommand(pauseCommand);

        menu.reset();

        switch(state) {
            case STATE_INTRO:
                //load theme(s)

                SoundManager.playTheme(0, 0, 0);
                break;

            case STATE_MENU:
                // High scores are reloaded from the record store each time the main menu opens,
                // which gives the scores and game over states their arrays.
                loadHighScores();

                menu.addImage(Image.createImage("/assets/logo.png"));
                // The logo takes index 0, so menuItems[0] is item 1 in handleKey, and the fifth
                // entry, item 5, exits.
                for(int i=0,len=LocaleStrings.menuItems.length;i<len;i++) {
                    menu.addText(LocaleStrings.menuItems[i]);
                }
                break;

            case STATE_OPTIONS:
                //options screen
                menu.addLabel(LocaleStrings.optionsLabel);

                // The sound line is added as text at index 1, after the label at 0, to match case
                // 1 in handleKey; Back is index 2.
                if(SoundManager.isSoundOn()) {
                    if (SoundManager.isPaused())
                        menu.addText(LocaleStrings.soundLabel + " " + LocaleStrings.offLabel);
                    else
                        menu.addText(LocaleStrings.soundLabel + " " + LocaleStrings.onLabel);
                } else {
                    menu.addLabel(LocaleStrings.soundLabel + " " + LocaleStrings.offLabel);
                }

                menu.addText(LocaleStrings.backLabel);
                break;

            case STATE_SCORES:
                //load high scores

                menu.addLabel(LocaleStrings.hiScoresLabel);
                menu.addBlank();
                for(int i=0;i<HIGH_SCORE_COUNT;i++) {
                    // Each stored time is shown as year-month-day; MONTH is zero-based, hence the
                    // plus one, so a March date prints its month as 3.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date(highScoreTimes[i]));
                    menu.addLabel(highScores[i] + "    " + cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH));
                }
                menu.addText(LocaleStrings.backLabel);
                break;

            // Line width in characters is the canvas width over the width of "X"; for example, a
            // 176 pixel canvas with a 6 pixel X allows 29 characters.
            case STATE_HELP:
                //format the help content here, to populate the model
                int len = canvas.width / canvas.font.stringWidth("X");

                StringBuffer sb = new StringBuffer();
                // Help lines are joined with newlines so each source line ends a wrapped
                // paragraph.
                for(int i=0,totLen=LocaleStrings.helpText.length;i<totLen;i++) {
                    sb.append(LocaleStrings.helpText[i]);

                    sb.append("\n");
                }

                StringBuffer out = new StringBuffer();
                StringBuffer word = new StringBuffer();

                char c;
                boolean done = false;
                int count = 0;
                // Greedy word wrap: a word ends after a space, which stays in the word, or before
                // a newline. Words are appended while the line stays within len, and a word that
                // would overflow is kept in word to start the next line. For example, with len 10,
                // "hello big world" followed by a newline gives the lines "hello big " and
                // "world".
                while(!done) {
                    boolean nocr = true;
                    boolean go = true;

                    // Begins the line with the word that overflowed the previous line, if any.
                    out = new StringBuffer(word.toString());
                    int outLen = out.length();

                    while(go) {
                        word = new StringBuffer("");
                        int wordLen = 0;
                        while(true) {
                            try {
                                // Reading past the end of the buffer is how the end of the text is
                                // detected.
                                c = sb.charAt(count++);
                            } catch(IndexOutOfBoundsException ex) {
                                //end of block
                                go = false;
                                done = true;
                                break;
                            }

                            if(c=='\n') {
                                go = false;
                                nocr = false;
                                break;
                            }

                            word.append(c);
                            wordLen++;

                            if(c==' ') {
                                break;
                            }
                        }

                        // The test is strictly greater, so a line filled to exactly len characters
                        // is accepted, as "hello " plus "big " makes 10.
                        if((outLen + wordLen)>len) {
                            break;
                        }

                        out.append(word.toString());

                        outLen += wordLen;
                        word = new StringBuffer("");
                    }

                    menu.addLabel(out.toString());

                    // After a newline, the leftover word gets a label of its own instead of
                    // starting the next line, which begins a new paragraph.
                    if(!nocr) {
                        if(!word.toString().equals("")) {
                            menu.addLabel(word.toString());
                            word = new StringBuffer("");
                        }
                    }
                }

                menu.addText(LocaleStrings.mainMenuLabel);
                break;

            case STATE_PLAY:
                // The pause command is present only during play; setState removes it on every
                // state change, and showPauseMenu removes it while the pause menu is shown.
                canvas.addCommand(pauseCommand);
                
                //initialize a new match

                totalScore = 0;

                // A new match zeroes the totals and hit counts; nextLevel then moves from
                // levelIndex -1, which endLevel or the initial value leaves, to level 0.
                playerHits = 0;
                enemyHits = 0;

                nextLevel();

                break;

            case STATE_OVER:
                //high score
                menu.addLabel(LocaleStrings.gameOverLabel);

                int insertCell = -1;
                // Finds the first rank with a lower score; the test is strict, so a total equal to
                // an existing score ranks below it, and a total no higher than all five is not
                // recorded.
                for(int i=0;i<HIGH_SCORE_COUNT;i++) {
                    if(highScores[i] < totalScore) {
                        insertCell = i;
                        break;
                    }
                }

                // Example: scores 100, 60, 40, 20, 10 and a total of 50 give insertCell 2; 20
                // moves to index 4 and 40 to index 3, dropping 10, and 50 is written at index 2
                // and shown as rank 3.
                if(insertCell!= -1) {
                    //move values below down

                    //start at the bottom so no value is overwritten before it is copied
                    for(int j=(HIGH_SCORE_COUNT - 2);j>=insertCell;j--) {
                        //copy the value down!
                        highScores[j + 1] = highScores[j];
                        highScoreTimes[j + 1] = highScoreTimes[j];
                    }

                    highScores[insertCell] = totalScore;
                    highScoreTimes[insertCell] = System.currentTimeMillis();

                    // Saved as soon as a new score is placed, so it persists even if the app is
                    // closed from the game over screen.
                    saveHighScores();

                    menu.addLabel(LocaleStrings.rankLabel + " " + (insertCell + 1));
                }

                menu.addLabel(LocaleStrings.scoreLabel + " " + totalScore);
                menu.addLabel(LocaleStrings.winsLabel + " " + playerHits);
                menu.addLabel(LocaleStrings.lossesLabel + " " + enemyHits);
                
                menu.addText(LocaleStrings.mainMenuLabel);
                break;
        }
    }

    /**
     * Advances to the next row of MapData.levels and replaces both walkers with fresh ones that
     * target each other, or ends the match with a game over when the rows run out. The finishing
     * level's score difference is added to totalScore before the per-level scores are zeroed; for
     * example, a level won 10 to 4 adds 6.
     */
    public void nextLevel() throws Exception {
        levelIndex++;

        if(levelIndex<MapData.levels.length) {
            System.out.println("level up to " + levelIndex);

            gameView.loadImages();

            // column 2 of the level row feeds levelFlags, and column 1 goes to both walkers.
            levelFlags = MapData.levels[levelIndex][2];

            if(playerPiece!=null) {
                // Both walkers are null only before the first level ever played; after that, the
                // previous pair is released before it is replaced.
                playerPiece.release();
            }

            if(enemyPiece!=null) {
                enemyPiece.release();
            }

            playerPiece = new Walker(MapData.levels[levelIndex][1], 10, 36, levelIndex, 192, false);
            enemyPiece = new Walker(MapData.levels[levelIndex][1], 10, 4, levelIndex, 64, true);

            //refresh model data

            enemyPiece.setTarget(playerPiece);
            playerPiece.setTarget(enemyPiece);

            // On the first level of a match both scores are zero, so this adds nothing.
            totalScore += (playerScore - enemyScore);
            
            playerScore = 0;
            enemyScore = 0;

            moves = 0;
        } else {
            //end of game
            endLevel(true);
        }
    }

    /**
     * Ends a match or leaves a menu: the level's score difference is added to totalScore, and
     * gameOver chooses between the game over screen, which ranks totalScore, and the main menu.
     * levelIndex goes back to -1 so the next STATE_PLAY starts at the first level.
     */
    public void endLevel(boolean gameOver) throws Exception {
        levelIndex = -1;

        totalScore += (playerScore - enemyScore);

        playerScore = 0;
        enemyScore = 0;

        // pausedGame is cleared so the next match does not start in the pause menu.
        pausedGame = false;

        if(gameOver) {
            setState(STATE_OVER);
        } else {
            setState(STATE_MENU);
        }
    }

    /**
     * Replaces the in-play menu with the paused label at 0, back at 1 and quit at 2; updateGame
     * stops stepping while pausedGame is set.
     */
    public void showPauseMenu() {
        canvas.removeCommand(pauseCommand);

        pausedGame = true;
        gameView.needsRedraw = true;
        menu.reset();
        menu.addLabel(LocaleStrings.pausedLabel);
        menu.addText(LocaleStrings.backLabel);
        menu.addText(LocaleStrings.quitGameLabel);
    }

    public void resumeGame() {
        canvas.addCommand(pauseCommand);

        pausedGame = false;
        gameView.needsRedraw = true;
    }

    /**
     * When the platform hides the canvas or pauses the app during play, the pause menu opens, so
     * play does not carry on by itself when the game returns.
     */
    public void pause() {
        super.pause();

        if(state==STATE_PLAY) {
            showPauseMenu();
        }
    }

    /**
     * Only redraws; the game stays in the pause menu until the player picks back.
     */
    public void resume() {
        super.resume();

        gameView.needsRedraw = true;
    }

    /**
     * One step of play: both walkers update, each shot is tested against the other walker, scores
     * and status text change, and the level ends at ten player points or after timeLimit steps,
     * while ten enemy points end the match.
     */
    public void updateGame() throws Exception {
        //update game state

        if(!pausedGame) {
            moves++;

            playerPiece.update();
            enemyPiece.update();

            // The sprite sheet is read as eight frames across, and a hit needs the shot within
            // half a frame of the walker's pixel position on both axes; with a 128 pixel wide
            // sheet, the shot must be under 8 pixels away on each axis.
            int frameWidth = gameView.spriteImage.getWidth()/8;

            if(playerPiece.isShooting()) {
                //conflict if we're colliding
                if(Math.abs(playerPiece.getShotX() - enemyPiece.getPixelX())< (frameWidth >> 1) &&
                   Math.abs(playerPiece.getShotY() - enemyPiece.getPixelY())< (frameWidth >> 1)) {
                    //match
                    if(!enemyPiece.hasCooldown()) {
                        // counts only when the struck walker has no cooldown; the striker's shot
                        // ends and the target gets takeHit.
                        playerScore++;

                        playerPiece.endShot();

                        enemyPiece.takeHit();

                        playerHits++;

                        status = LocaleStrings.player1Label + "  " + playerScore + "       " + LocaleStrings.cpuLabel + "  " + enemyScore;
                    }
                }
            }

            // The player's check with the roles swapped; both checks run in the same step, so both
            // sides can score at once.
            if(enemyPiece.isShooting()) {
                //conflict if we're colliding
                if(Math.abs(enemyPiece.getShotX() - playerPiece.getPixelX())< (frameWidth >> 1) &&
                   Math.abs(enemyPiece.getShotY() - playerPiece.getPixelY())< (frameWidth >> 1)) {
                    //match
                    if(!playerPiece.hasCooldown()) {
                        enemyScore++;

                        enemyPiece.endShot();

                        playerPiece.takeHit();

                        enemyHits++;

                        status = LocaleStrings.player1Label + "  " + playerScore + "       " + LocaleStrings.cpuLabel + "  " + enemyScore;
                    }
                }
            }

            // The level number shows for the first four steps, and at step 30 the score replaces
            // it; between them the text stays as it was unless a hit updates it.
            if(moves<5)  {
                status = LocaleStrings.levelLabel + " " + (levelIndex + 1);
            } else if(moves==30) {
                //score
                status = LocaleStrings.player1Label + "  " + playerScore + "       " + LocaleStrings.cpuLabel + "  " + enemyScore;
            }

            // nextLevel zeroes both scores, so when the player's tenth point ends the level, the
            // enemy check below sees 0.
            if(playerScore==10 || moves>timeLimit) {
                nextLevel();
            }

            // A game over here goes through endLevel, which adds the level's difference to
            // totalScore before the game over state ranks it.
            if(enemyScore==10) {
                endLevel(true);
            }
        }
    }

    /**
     * Reads record 1 as five int scores followed by five long times, 60 bytes in all. Any failure,
     * including a new store with no record yet, leaves the defaults 100, 60, 40, 20, 10, each with
     * the current time.
     */
    public void loadHighScores() {
        //init
        highScores = new int[HIGH_SCORE_COUNT];
        highScoreTimes = new long[HIGH_SCORE_COUNT];

        RecordStore store = null;
        try {
            //open the highscore(s) data store
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, true);

            // Record 1 is the only record used, and saveHighScores writes it in the same order.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

            for(int i=0;i<HIGH_SCORE_COUNT;i++) {
                //populate highscores
                highScores[i] = dis.readInt();
            }

            for(int i=0;i<HIGH_SCORE_COUNT;i++) {
                //populate matching score time
                highScoreTimes[i] = dis.readLong();
            }

            dis.close();
            store.closeRecordStore();
        } catch(Exception ex) {
            ex.printStackTrace();

            // a store opened before the failure is closed, so each opening is matched by a close.
            try {
                if(store!=null) store.closeRecordStore();
            } catch(Exception ex2) {
            }

            //default scores
            highScores[0] = 100;
            highScores[1] = 60;
            highScores[2] = 40;
            highScores[3] = 20;
            highScores[4] = 10;

            //initialize all times with a known value
            for(int i=0;i<HIGH_SCORE_COUNT;i++) {
                highScoreTimes[i] = System.currentTimeMillis(); //time of initialization
            }
        }
    }

    /**
     * Writes source as record 1 of the named store, creating the store and a placeholder record
     * first when they are missing. Every failure is swallowed, so the caller gets no sign of
     * whether the write happened.
     */
    public static void writeRecord(String name, byte[] source) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, true);
        } catch(Exception ex) {
        }

        if(store != null) {
            //create record 1 if it doesn't exist yet
            try {
                store.getRecord(1);
            } catch(Exception ex) {
                try {
                    store.addRecord(null, 0, 1);
                } catch(Exception ex2) {
                }
            }

            try {
                store.setRecord(1, source, 0, source.length);
            } catch(Exception ex) {
            }

            try {
                store.closeRecordStore();
            } catch(Exception ex) {
            }

            //allow gc
            store = null;
            System.gc();
        }
    }

    /**
     * Serializes in the order loadHighScores reads, ints then longs, and replaces record 1, adding
     * it when the store has none; in a new store the first added record gets id 1, so later loads
     * find it.
     */
    public void saveHighScores() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            for(int i=0;i<HIGH_SCORE_COUNT;i++) {
                dos.writeInt(highScores[i]);
            }

            for(int i=0;i<HIGH_SCORE_COUNT;i++) {
                dos.writeLong(highScoreTimes[i]);
            }

            dos.close();
            baos.close();

            // Calling toByteArray after close still works, because closing a ByteArrayOutputStream
            // leaves its contents readable.
            byte[] bytes = baos.toByteArray();
            
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE_NAME, true);

            try {
                store.setRecord(1, bytes, 0, bytes.length);
            } catch(InvalidRecordIDException ex) {
                store.addRecord(bytes, 0, bytes.length);
            }

            store.closeRecordStore();
        } catch(RecordStoreException ex) {
            ex.printStackTrace();
        } catch(IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Added during play and removed on every state change and when the pause menu opens; choosing
     * it arrives through commandAction as KEY_FIRE.
     */
    private Command pauseCommand = new Command(LocaleStrings.pauseLabel, Command.OK, 1);
    private int unusedCounter = 0;


}
