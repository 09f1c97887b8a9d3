package com.daltevio.micro.game.combat;

/**
 * the texts of the menus, status line and help; loadLocale fills them before any screen is built.
 */
public class LocaleStrings {

    public static String[] menuItems;
    public static String[] helpText;

    public static String optionsLabel, soundLabel, onLabel, offLabel, backLabel;
    public static String hiScoresLabel, mainMenuLabel, gameOverLabel;
    public static String rankLabel, scoreLabel, winsLabel, lossesLabel;
    public static String pausedLabel, quitGameLabel, pauseLabel;
    public static String player1Label, cpuLabel, levelLabel;

    public static void loadLocale() {
        // the order is fixed: the menu handler picks by index, 1 to 5, after the logo at 0.
        menuItems = new String[] {"New game", "Options", "High scores", "Help", "Exit"};

        helpText = new String[] {
            "Score 10 hits on the CPU before it scores 10 on you to win the level.",
            "Tanks: LEFT/4 and RIGHT/6 turn, hold UP/2 to drive.",
            "Planes fly on their own: UP/2 and DOWN/8 turn, LEFT/4 and RIGHT/6 change speed.",
            "FIRE/5 shoots. The soft key pauses the game."
        };

        optionsLabel = "OPTIONS";
        soundLabel = "Sound";
        onLabel = "on";
        offLabel = "off";
        backLabel = "Back";
        hiScoresLabel = "HIGH SCORES";
        mainMenuLabel = "Main menu";
        gameOverLabel = "GAME OVER";
        rankLabel = "Rank";
        scoreLabel = "Score";
        winsLabel = "Hits";
        lossesLabel = "Losses";
        pausedLabel = "PAUSED";
        quitGameLabel = "Quit game";
        pauseLabel = "Pause";
        player1Label = "P1";
        cpuLabel = "CPU";
        levelLabel = "Level";
    }
}
