/*
 * Builds the game once: the first startApp loads locale strings, creates the GameView canvas and
 * the CombatScreen, wires them to each other, shows the canvas, enters the intro state and
 * schedules the screen on a Timer every 30 ms. Later startApp calls, after the platform paused the
 * app, only resume the screen. shutdown exits through the static instance set in the constructor.
 */
package com.daltevio.micro.game;

import com.daltevio.micro.game.combat.CombatScreen;
import com.daltevio.micro.game.combat.GameView;
import com.daltevio.micro.game.combat.LocaleStrings;

import java.util.Timer;

import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public static GameMidlet instance;
    private GameCanvas canvas = null;
    private Timer timer = null;
    private GameScreen screen = null;

    public GameMidlet() {
        instance = this;
    }

    public void startApp() {
        if(screen==null) {
            System.err.println("starting MIDlet");

            LocaleStrings.loadLocale();

            canvas = new GameView();
            screen = new CombatScreen();
            //on crée une GameScreen

            canvas.setScreen(screen);
            // showCanvas has to come before setState, because CombatScreen.setState uses gameView
            // and the static canvas, which showCanvas sets.
            screen.showCanvas(canvas);

            // the intro state starts the theme music.
            try {
                screen.setState(CombatScreen.STATE_INTRO);
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            timer = new Timer();
            // The first run is immediate, then one every 30 ms; run does its own pause check, so
            // the timer is not cancelled when the game pauses.
            timer.schedule(screen, 0, 30);
        } else {
            System.err.println("resuming MIDlet");
            screen.resume();
        }
    }

    public void pauseApp() {
        if(screen!=null) screen.pause();
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void shutdown() {
        // destroyApp is called before notifyDestroyed because notifyDestroyed does not call
        // destroyApp itself.
        GameMidlet.instance.destroyApp(true);
        GameMidlet.instance.notifyDestroyed();
        GameMidlet.instance = null;
    }

}
