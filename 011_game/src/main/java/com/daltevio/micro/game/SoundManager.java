/*
 * Static holder for a single MIDI theme player and a mute flag. playTheme replaces any current
 * player with a new one that reads /assets/theme.mid from the application resources and starts it
 * looping, but only while not muted; togglePause flips the mute flag and stops or restarts
 * whichever player exists. All state is static, so every caller shares the one player.
 */
package com.daltevio.micro.game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {

    private static Player player;

    private static int trackIndex = -1;
    private static boolean paused = false;
    private static long startTime = 0;

    public int getState() {
        return -1;
    }

    public static boolean isSoundOn() {
        return true;
    }

    public static int loadTrack(String url) {
        try {
            trackIndex++;

        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return trackIndex;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static boolean togglePause() {
        // With no player created yet, only the flag changes; a first player is made only by
        // playTheme.
        paused = !paused;

        try {
            if(paused) {
                if(player!=null) player.stop();
            } else {
                if(player!=null) player.start();
            }
        } catch(Exception ex) {}

        return paused;
    }

    public static void playTheme(int num, int volume, int loops) {
        try {
            if(!paused) {
                // a theme already playing is closed first, so it stops and gives back its audio.
                if(player!=null) player.close();
                player = Manager.createPlayer(
                    new Object().getClass().getResourceAsStream("/assets/theme.mid"),
                    "audio/midi");
                // realize comes before getControl, since a player's controls are not available
                // until it is realized.
                player.realize();
                VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
                // A finite count of 10000 plays; a count of -1 would loop without end.
                player.setLoopCount(10000);
                player.start();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

}
