/*
 * Runs the front end of the game: a background thread repaints the canvas about every 30 ms,
 * timing a logo (first 1500 ms) and a splash image (until 3000 ms) before the menu background
 * appears. Keys and the Menu command swap in LCDUI lists and forms whose selections, matched by
 * text, set mode, level and result type, or save sound and display options as one byte in a record
 * store. A chosen game sets transitioning; paint turns that into the loading overlay and
 * exitRequested, and the thread then frees images, builds ResultScreen and stops. Paint, the
 * thread and commandAction coordinate only through the flag fields.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

/**
 * Main menu canvas. Shows the splash screens, the menu lists and the
 * settings forms, and hands over to the game screen.
 *
 */

public class MenuCanvas extends Canvas implements CommandListener, Runnable {
    private static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public GameMidlet midlet;

    // Animation / visual state
    public boolean transitioning = false;
    /**
     * Loop condition for run; cleared after the ResultScreen handover, which ends the thread.
     */
    public boolean running = true;
    /**
     * Gates the per-frame repaint in run; the start paths set it true again before showing the
     * canvas.
     */
    public boolean repaintEnabled = true;
    /**
     * Set by paint when the loading overlay starts; consumed by run, which hands over once the
     * game start is more than 1000 ms old.
     */
    public boolean exitRequested = false;
    public boolean showingMenu = false;
    public boolean hideOverlay = false;
    /**
     * True while run still times the splash; cleared at 3000 ms so the timing branches stop
     * running.
     */
    public boolean splashActive = true;
    /**
     * Until true, paint draws the logo or splash; after it, paint may draw the menu background.
     */
    public boolean splashDone = false;
    /**
     * Once set it is never cleared here: paint draws the loading label instead of the menu
     * background, and keys and commands are ignored.
     */
    public boolean overlayShown = false;
    public boolean started = false;
    private volatile Thread loopThread;

    // Images
    public Image splashImage;
    /**
     * Holds one image, the menu background; set to null at handover, which paint checks before
     * drawing it.
     */
    public Image[] menuImages;
    private Image brandLogo;
    private Image blankImage;
    private Image scratchImage;

    // Commands
    private Command startCommand = new Command(TextResources.getText(28), Command.SCREEN, 1);
    private Command musicCommand = new Command(TextResources.getText(27), Command.SCREEN, 1);
    private Command sfxCommand = new Command(TextResources.getText(29), Command.SCREEN, 1);
    private Command helpCommand = new Command(TextResources.getText(26), Command.SCREEN, 1);
    private Command backCommand;
    private Command displaySaveCommand;
    private Command soundSaveCommand;

    // Settings / list state
    private List currentList;
    private long lastKeyTime = 0;
    /**
     * Time a game start was chosen; paint's 3000 ms overlay window and run's 1000 ms handover
     * delay both count from it.
     */
    private long gameStartTime;
    /**
     * Splash timing origin; stays -1 only until the constructor sets it.
     */
    private long splashStartTime = -1;
    /**
     * 1, 3 or 4 from the difficulty list, 2 from the second main item or the score list; passed to
     * ResultScreen.
     */
    private int gameMode;
    /**
     * 1, 3 or 5 from the three level entries.
     */
    private int level;
    /**
     * Which screen is up, for Back handling: 0 main list, 1 a settings form, 2 level, score, about
     * or help, 3 difficulty.
     */
    private int menuState;
    private int clipMinX = -101;
    private int clipMaxX = 101;
    private int clipMinY = -101;
    private RecordStore recordStore;
    private ChoiceGroup optionGroup;

    // Flags / timers
    public static int timeOfDay;
    /**
     * Each option field holds either 0 or its own bit value (bit64Enabled is 0 or 64, effectsMode
     * 0 or 1, musicMode 0 or 2), so the save handlers can OR them straight into one byte.
     */
    public int bit64Enabled;
    public int animFrame = 0;
    /**
     * 1 means a level choice leads to the difficulty list, 2 means a level choice starts the game
     * at once; 3 makes the handover pass backupSettings instead of the live settings.
     */
    public int resultType;
    /**
     * Counts 13 down to 0 once per menu-background paint while pulsePhase counts 0 up to 13, so
     * both repeat every 14 paints.
     */
    public int blinkPhase;
    public int pulsePhase;
    public int effectsMode;
    public int bit4Enabled;
    public int bit8Enabled;
    public int musicMode;
    public int bit16Enabled;
    public int bit32Enabled;

    public String playerName;
    public String statusText = "";
    public int score;
    public int lives;
    public boolean inputEnabled = true;
    public boolean commandsBlocked = false;
    public boolean pendingRedraw = false;
    public boolean isPaused = false;
    /**
     * Packed options: bit 1 effects, bit 2 music, and bits 4, 8, 16, 32 and 64 the other flags; a
     * fresh store's -1 has every bit set.
     */
    public byte settingsByte;
    public byte savedSettingsByte;
    public byte backupSettings;

    public boolean showBrandLogo = true;

    /**
     * Attached to the canvas in the constructor; opens the main list, and is removed at handover.
     */
    public Command menuCommand = new Command("Menu", Command.SCREEN, 0);

    /**
     * Field initializers read strings by index, so TextResources must be loaded before
     * construction; the body sets the day flag, loads images, starts the frame thread, then reads
     * settings and publishes the sound flags.
     */
    public MenuCanvas(GameMidlet midlet, boolean showSplash) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Compute time of day: 1 = daytime, 0 = night (roughly between 5:00 and 19:00)
        if (hour <= 19 && hour >= 5) {
            // HOUR_OF_DAY runs 0–23, so 05:00 through 19:59 count as day and 20:00 through 04:59
            // as night.
            timeOfDay = 1;
        } else {
            timeOfDay = 0;
        }

        this.addCommand(menuCommand);
        this.setCommandListener(this);
        try {
            // Any failure here is dropped and construction continues.
            this.loadColorIcons();
        } catch (Exception exc) {
        }
        this.midlet = midlet;
        try {
            // Garbage is collected before each image so each decode gets the most free heap.
            System.gc();
            menuImages = new Image[1];
            // If any load throws, that image and those after it stay null and the exception is
            // only printed.
            brandLogo = Image.createImage("/brand_logo.png");
            menuImages[0] = Image.createImage("/menu0.png");
            System.gc();
            splashImage = Image.createImage("/splash0.png");
            System.gc();
            scratchImage = Image.createImage(1, 1);
            System.gc();
            blankImage = Image.createImage(1, 1);
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (showSplash) {
            // Logo and splash timers run from now.
            splashStartTime = System.currentTimeMillis();
        } else {
            // With splashActive false the timing branches in run never fire, and the later origin
            // keeps their elapsed differences negative for the first 12 s anyway.
            splashStartTime = System.currentTimeMillis() + 12000;
            splashDone = true;
            splashActive = false;
            transitioning = false;
        }
        // started is set before the thread runs so its paints can draw the menu background; the
        // thread starts painting before the settings below are read.
        started = true;
        loopThread = new Thread(this);
        loopThread.start();

        byte[] buffer = new byte[1];

        try {
            // The store is named by text 32 and created if absent.
            recordStore = RecordStore.openRecordStore(TextResources.getText(32), true);
            int count = recordStore.getNumRecords();
            // A new store gets this one record as record ID 1, which the later reads and setRecord
            // calls rely on.
            if (count < 1) {
                // no records - initialize defaults
                buffer[0] = -1; // all flags on
                settingsByte = buffer[0];
                recordStore.addRecord(buffer, 0, buffer.length);
                effectsMode = 1;
                bit4Enabled = 4;
                musicMode = 2;
                bit8Enabled = 8;
                bit16Enabled = 16;
                bit32Enabled = 32;
                bit64Enabled = 64;
            } else {
                // Only byte 0 of record 1 is used. Example: 0x0B (1+2+8) gives effectsMode 1,
                // musicMode 2, bit8Enabled 8, and 0 for bits 4, 16, 32 and 64.
                buffer = recordStore.getRecord(1);
                settingsByte = buffer[0];
                if ((settingsByte & 1) == 1) {
                    effectsMode = 1;
                } else {
                    effectsMode = 0;
                }
                if ((settingsByte & 4) == 4) {
                    bit4Enabled = 4;
                } else {
                    bit4Enabled = 0;
                }
                if ((settingsByte & 2) == 2) {
                    musicMode = 2;
                } else {
                    musicMode = 0;
                }
                if ((settingsByte & 8) == 8) {
                    bit8Enabled = 8;
                } else {
                    bit8Enabled = 0;
                }
                if ((settingsByte & 16) == 16) {
                    bit16Enabled = 16;
                } else {
                    bit16Enabled = 0;
                }
                if ((settingsByte & 32) == 32) {
                    bit32Enabled = 32;
                } else {
                    bit32Enabled = 0;
                }
                if ((settingsByte & 64) == 64) {
                    bit64Enabled = 64;
                } else {
                    bit64Enabled = 0;
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // SoundEffects.playSound reads these: effects need effectsMode 1, ambient sounds need
        // musicMode 2.
        SoundSettings.effectsMode = effectsMode;
        SoundSettings.musicMode = musicMode;

        // trigger initial paint and any pending repaints
        this.repaint();
        // serviceRepaints waits until the queued paint has finished.
        this.serviceRepaints();

        // optionally play startup music
        if (musicMode != 0) {
            // Repeat 0 makes MusicPlayer loop track 0 forever.
            MusicPlayer.play(0, 0);
        }
    }

    // Loads the colour icon sheet once; the image itself is not kept.
    private void loadColorIcons() throws Exception {
        System.gc();
        Image.createImage("/coloricons.png");
    }

    /**
     * Frame loop on the thread started by the constructor: each pass paints, handles a pending
     * handover, advances the splash timers, then sleeps to fill about 30 ms.
     */
    @Override
    public void run() {
        try {
            while (running) {
                long loopStart = System.currentTimeMillis();

                if (repaintEnabled) {
                    // trigger paint
                    this.repaint();
                    // Painting synchronously means flags that paint sets, such as exitRequested,
                    // are seen later in this same pass.
                    this.serviceRepaints();
                }

                // handle exit request (transition away to ResultScreen)
                if (exitRequested) {
                    // Clearing transitioning stops paint from re-arming exitRequested;
                    // overlayShown stays set, so the loading label keeps drawing.
                    transitioning = false;
                    clipMinX = -101;
                    clipMaxX = 101;
                    clipMinY = -101;

                    // Handover waits until the start is over 1000 ms old so the loading label
                    // stays up about a second; earlier passes only repaint. Example: start at t,
                    // paint arms the exit on the next frame, handover runs on the first pass after
                    // t+1000.
                    if (System.currentTimeMillis() - gameStartTime > 1000) {
                        // stop music and release resources, then construct ResultScreen
                        MusicPlayer.stopCurrent(0);

                        // Dropping these references before ResultScreen is built lets the gc call
                        // reclaim their memory.
                        menuImages[0] = null;
                        menuImages = null;
                        splashImage = null;
                        brandLogo = null;
                        System.gc();

                        // resultType 3 hands backupSettings to the next screen; every other type
                        // hands the current settings byte.
                        if (resultType != 3) {
                            savedSettingsByte = settingsByte;
                        } else {
                            savedSettingsByte = backupSettings;
                        }
                        this.removeCommand(menuCommand);
                        new ResultScreen(midlet, level, gameMode, resultType, lastKeyTime, score, lives, savedSettingsByte, playerName);
                        // Ends the loop after this pass; exitRequested is cleared so the handover
                        // block cannot run twice.
                        running = false;
                        exitRequested = false;
                    }
                }

                // splash/logo timing handling
                if (System.currentTimeMillis() - splashStartTime > 1500 && splashActive) {
                    showBrandLogo = false;
                    brandLogo = null;
                    this.repaint();
                    this.serviceRepaints();
                }

                // splashDone is set before the repaint so that frame already shows the menu
                // background; clearing splashActive stops both timing branches for good.
                if (System.currentTimeMillis() - splashStartTime > 3000 && splashActive) {
                    splashDone = true;
                    this.repaint();
                    this.serviceRepaints();
                    splashActive = false;
                    splashImage = null;
                    System.gc();
                }

                // simple frame pacing
                long elapsed = System.currentTimeMillis() - loopStart;
                // Example: a 12 ms pass sleeps 18 ms; a pass of 30 ms or more does not sleep.
                if (elapsed < 30) {
                    try {
                        Thread.sleep(30 - elapsed);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            // An exception reaching here ends the frame thread for good.
            e.printStackTrace();
        }
    }

    /**
     * Draws in layers chosen by flags: logo or splash before splashDone, the menu background after
     * it unless overlayShown or hideOverlay blocks it, then the loading label once overlayShown;
     * it also arms the handover.
     */
    public void paint(Graphics g) {
        if (!splashDone) {
            if (showBrandLogo) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.drawImage(brandLogo, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                if (splashImage != null) {
                    g.drawImage(splashImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }

        if (started && !overlayShown && splashDone && !hideOverlay) {
            // draw menu background image centered
            g.setColor(0x000000);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            // Phases advance once per paint, so their speed follows the frame rate, not a clock.
            if (blinkPhase > 0) {
                blinkPhase--;
            } else {
                blinkPhase = 13;
            }
            if (pulsePhase < 13) {
                pulsePhase++;
            } else {
                pulsePhase = 0;
            }
            // Top edge at h/2 - imageHeight/2 centres the image vertically; e.g. a 100 px image on
            // a 160 px canvas is drawn from y 30.
            if (menuImages != null) {
                // draw top menu portion
                g.drawImage(menuImages[0], this.getWidth() / 2, this.getHeight() / 2 - menuImages[0].getHeight() / 2,
                        Graphics.HCENTER | Graphics.TOP);
            }
        }

        // switch to the loading overlay once a game start was requested
        if (transitioning && System.currentTimeMillis() - gameStartTime < 3000) {
            // Paint is what turns a requested start into the overlay: within 3000 ms of
            // gameStartTime it sets overlayShown and arms exitRequested for run.
            overlayShown = true;
            exitRequested = true;
        }

        if (overlayShown) {
            // draw loading label
            if (animFrame < 30 && System.currentTimeMillis() % 2 == 0) {
                // animFrame climbs to at most 30, and only on paints whose millisecond clock is
                // even.
                animFrame++;
            }
            g.setColor(0xFFFFFF);
            Font loadingFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
            g.setFont(loadingFont);
            // Position is fixed rather than taken from the canvas size: x 64, with the label's
            // vertical middle at y 64.
            ResultScreen.drawText(g, TextResources.getText(25), 0x40, 0x40 - loadingFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER, 0,
                    0xFFFFFF);
        }
    }

    // builds the main menu and sets stateinitially
    public Displayable buildMainMenu() {
        // Cleared so keyPressed does nothing until Back to the canvas or a settings save sets it
        // again; the start paths leave it false.
        inputEnabled = false;
        menuState = 0;
        // commandAction matches entries by text, so each string index picks the action: 23 and 21
        // lead to the level list, 32 sound settings, 20 display settings, 17 help, 18 about, 15
        // exit.
        String[] items = new String[7];
        items[0] = TextResources.getText(23);
        items[1] = TextResources.getText(21);
        items[2] = TextResources.getText(32);
        items[3] = TextResources.getText(20);
        items[4] = TextResources.getText(17);
        items[5] = TextResources.getText(18);
        items[6] = TextResources.getText(15);
        // Kept so commandAction can read the selected string; each list builder replaces it.
        currentList = new List(TextResources.getText(13), List.IMPLICIT, items, null);
        currentList.setCommandListener(this);
        return currentList;
    }

    public void showLevelMenu() {
        // State 2 makes Back (text 22) return to the main list. Entries 14, 12 and 11 set level 1,
        // 3 and 5.
        menuState = 2;
        String[] items = new String[4];
        items[0] = TextResources.getText(14);
        items[1] = TextResources.getText(12);
        items[2] = TextResources.getText(11);
        items[3] = TextResources.getText(22);
        currentList = new List(TextResources.getText(13), List.IMPLICIT, items, null);
        currentList.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(currentList);
    }

    public void showScoreList() {
        // Sets gameMode 2 up front; its single entry (text 10) then behaves like main item 21.
        menuState = 2;
        gameMode = 2;
        String[] items = new String[1];
        items[0] = TextResources.getText(10);
        currentList = new List(TextResources.getText(13), List.IMPLICIT, items, null);
        // A fresh Back command replaces the shared field, which commandAction compares by
        // identity.
        backCommand = new Command(TextResources.getText(22), Command.BACK, 1);
        currentList.addCommand(backCommand);
        currentList.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(currentList);
    }

    public void showDifficultyMenu() {
        // State 3 makes Back return to the level list; entries 7, 5 and 3 set gameMode 1, 3 and 4
        // and start the game.
        menuState = 3;
        String[] items = new String[4];
        items[0] = TextResources.getText(7);
        items[1] = TextResources.getText(5);
        items[2] = TextResources.getText(3);
        items[3] = TextResources.getText(22);
        currentList = new List(TextResources.getText(13), List.IMPLICIT, items, null);
        currentList.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(currentList);
    }

    // music adjustments applied when shown
    public void showNotify() {
        // Called when the canvas becomes visible: menu music follows musicMode, but nothing
        // changes during the splash or once a start is under way.
        if (musicMode != 0 && !splashActive && !overlayShown && !transitioning) {
            MusicPlayer.play(0, 0);
        } else if (musicMode == 0 && !splashActive && !overlayShown && !transitioning) {
            MusicPlayer.stopCurrent(0);
        }
    }

    public void keyPressed(int keyCode) {
        // Any key opens the main list, but only after the splash, outside a start, and while input
        // is enabled.
        if (!commandsBlocked && splashDone && !overlayShown && !transitioning && inputEnabled) {
            // move to menu selection screen (show main list)
            Display.getDisplay(midlet).setCurrent(buildMainMenu());
        }
    }

    private void showSoundSettings() {
        try {
            // State 1 marks a settings form; its own save command, not backCommand, leaves it.
            menuState = 1;
            String[] choices = new String[2];
            choices[0] = TextResources.getText(37);
            choices[1] = TextResources.getText(36);
            Item[] items = new Item[1];
            // optionGroup is shared with the display form; the save handler reads whichever form
            // was built last. Index 0 is effects, 1 is music.
            optionGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE, choices, null);
            if (effectsMode == 1) {
                optionGroup.setSelectedIndex(0, true);
            }
            if (musicMode == 2) {
                optionGroup.setSelectedIndex(1, true);
            }
            items[0] = optionGroup;
            Form form = new Form(TextResources.getText(32), items);
            // The save command has BACK type and text 30, so leaving the form always stores the
            // choices.
            soundSaveCommand = new Command(TextResources.getText(30), Command.BACK, 1);
            form.addCommand(soundSaveCommand);
            form.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(form);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showDisplaySettings() {
        try {
            menuState = 1;
            // Four checkboxes map, in order, to bits 8, 16, 32 and 64; bit 4 is not offered here.
            String[] choices = new String[4];
            choices[0] = TextResources.getText(2);
            choices[1] = TextResources.getText(48);
            choices[2] = TextResources.getText(47);
            choices[3] = TextResources.getText(45);
            Item[] items = new Item[1];
            optionGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE, choices, null);
            if (bit8Enabled == 8) {
                optionGroup.setSelectedIndex(0, true);
            }
            if (bit16Enabled == 16) {
                optionGroup.setSelectedIndex(1, true);
            }
            if (bit32Enabled == 32) {
                optionGroup.setSelectedIndex(2, true);
            }
            if (bit64Enabled == 64) {
                optionGroup.setSelectedIndex(3, true);
            }
            items[0] = optionGroup;
            Form form = new Form(TextResources.getText(32), items);
            displaySaveCommand = new Command(TextResources.getText(30), Command.BACK, 1);
            form.addCommand(displaySaveCommand);
            form.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(form);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showAboutForm() {
        try {
            // State 2 makes Back return to the main list.
            menuState = 2;
            Form about = new Form(TextResources.getText(43));
            backCommand = new Command(TextResources.getText(22), Command.BACK, 1);
            about.append(new StringItem("", TextResources.getText(41)));
            about.addCommand(backCommand);
            about.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(about);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showHelpForm() {
        try {
            menuState = 2;
            Form help = new Form(TextResources.getText(24));
            backCommand = new Command(TextResources.getText(22), Command.BACK, 1);
            help.append(new StringItem("", TextResources.getText(39)));
            help.addCommand(backCommand);
            help.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(help);
        } catch (Exception ex) {
        	// A failure shows the exception in an alert for 1000 ms, then returns to the canvas.
        	Alert alert = new Alert("Exception", ex.toString(),
			null, AlertType.CONFIRMATION);

			// initialize the alert
			alert.setTimeout(1000);
			
            Display.getDisplay(midlet).setCurrent(alert, resumeCanvas());
        }
    }

    // helper to resume the rendering canvas
    public Displayable resumeCanvas() {
        // Resets the flags that keep the canvas idle so it can draw the menu background again;
        // splashDone is forced even if the splash never finished.
        commandsBlocked = false;
        splashDone = true;
        hideOverlay = false;
        return this;
    }

    // Level selection handler
    public void handleLevelSelect() {
        // resultType 1 goes on to the difficulty list; 2 starts at once with the gameMode set
        // earlier (2); any other value does nothing.
        if (resultType == 1) {
            showDifficultyMenu();
        } else if (resultType == 2) {
            // start the game transition
            transitioning = true;
            repaintEnabled = true;
            // The start time must be set before the canvas is shown, since paint's 3000 ms window
            // is measured from it.
            gameStartTime = System.currentTimeMillis();
            Display.getDisplay(midlet).setCurrent(resumeCanvas());
        }
    }

    // Command handling
    public void commandAction(Command cmd, Displayable displayable) {
        // Everything is ignored once a start is under way, so a second start or menu change can't
        // race the handover in run.
        if (overlayShown || transitioning) return;

        if (cmd == menuCommand) {
            Display.getDisplay(midlet).setCurrent(buildMainMenu());
        }

        if (cmd == List.SELECT_COMMAND) {
            // The selection is resolved by its text, not its index. Example: item 21 sets
            // resultType 2 and gameMode 2 and shows levels, then entry 12 sets level 3 and starts
            // at once; item 23 sets resultType 1, so a level leads to difficulty, where entry 5
            // starts with gameMode 3.
            String selected = currentList.getString(currentList.getSelectedIndex());

            // Text 22 is the Back entry in the level and difficulty lists; it navigates by
            // menuState, like backCommand below.
            if (selected.equals(TextResources.getText(22))) {
                if (menuState == 0) {
                    inputEnabled = true;
                    hideOverlay = false;
                    Display.getDisplay(midlet).setCurrent(resumeCanvas());
                } else if (menuState == 2) {
                    Display.getDisplay(midlet).setCurrent(buildMainMenu());
                } else if (menuState == 3) {
                    showLevelMenu();
                } else if (menuState == 4) {
                    showScoreList();
                }
            }
            if (selected.equals(TextResources.getText(32))) {
                showSoundSettings();
            } else if (selected.equals(TextResources.getText(18))) {
                showAboutForm();
            } else if (selected.equals(TextResources.getText(20))) {
                showDisplaySettings();
            } else if (selected.equals(TextResources.getText(17))) {
                showHelpForm();
            } else if (selected.equals(TextResources.getText(23))) {
                resultType = 1;
                showLevelMenu();
            } else if (selected.equals(TextResources.getText(21))) {
                resultType = 2;
                gameMode = 2;
                showLevelMenu();
            } else if (selected.equals(TextResources.getText(10))) {
                resultType = 2;
                gameMode = 2;
                showLevelMenu();
            } else if (selected.equals(TextResources.getText(12))) {
                level = 3;
                handleLevelSelect();
            } else if (selected.equals(TextResources.getText(14))) {
                level = 1;
                handleLevelSelect();
            } else if (selected.equals(TextResources.getText(11))) {
                level = 5;
                handleLevelSelect();
            } else if (selected.equals(TextResources.getText(7))) {
                gameMode = 1;
                transitioning = true;
                repaintEnabled = true;
                gameStartTime = System.currentTimeMillis();
                Display.getDisplay(midlet).setCurrent(resumeCanvas());
            } else if (selected.equals(TextResources.getText(5))) {
                gameMode = 3;
                transitioning = true;
                repaintEnabled = true;
                gameStartTime = System.currentTimeMillis();
                Display.getDisplay(midlet).setCurrent(resumeCanvas());
            } else if (selected.equals(TextResources.getText(3))) {
                gameMode = 4;
                transitioning = true;
                repaintEnabled = true;
                gameStartTime = System.currentTimeMillis();
                Display.getDisplay(midlet).setCurrent(resumeCanvas());
            } else if (selected.equals(TextResources.getText(15))) {
                // Exit stops the music, clears the display and notifies the platform.
                midlet.destroyApp(true);
            }
        }
        // Fields change before the write, so a failed write still changes the in-memory options;
        // inputEnabled is set even then.
        if (cmd == displaySaveCommand) {
            inputEnabled = true;
            try {
                if (optionGroup.isSelected(0)) {
                    bit8Enabled = 8;
                } else {
                    bit8Enabled = 0;
                }
                if (optionGroup.isSelected(1)) {
                    bit16Enabled = 16;
                } else {
                    bit16Enabled = 0;
                }
                if (optionGroup.isSelected(2)) {
                    bit32Enabled = 32;
                } else {
                    bit32Enabled = 0;
                }
                if (optionGroup.isSelected(3)) {
                    bit64Enabled = 64;
                } else {
                    bit64Enabled = 0;
                }
                recordStore = RecordStore.openRecordStore(TextResources.getText(32), true);
                byte[] buf = new byte[1];
                // All option fields are ORed back into one byte. Example: effects 1, music 2, bit4
                // 4, bit8 8, others 0 give 15; all on gives 127, so bit 128 from a fresh store's
                // -1 is dropped.
                buf[0] = (byte) (musicMode | bit8Enabled | bit4Enabled | effectsMode | bit16Enabled | bit32Enabled | bit64Enabled);
                // Record 1 is the one the constructor created.
                recordStore.setRecord(1, buf, 0, buf.length);
                settingsByte = buf[0];
                recordStore.closeRecordStore();
                menuState = 0;
                Display.getDisplay(midlet).setCurrent(buildMainMenu());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Sound flags reach SoundSettings before the write, so playback follows the form even if
        // saving fails.
        if (cmd == soundSaveCommand) {
            try {
                if (optionGroup.isSelected(0)) {
                    effectsMode = 1;
                } else {
                    effectsMode = 0;
                }
                if (optionGroup.isSelected(1)) {
                    musicMode = 2;
                } else {
                    musicMode = 0;
                }
                SoundSettings.effectsMode = effectsMode;
                SoundSettings.musicMode = musicMode;
                recordStore = RecordStore.openRecordStore(TextResources.getText(32), true);
                byte[] buf = new byte[1];
                buf[0] = (byte) (musicMode | bit8Enabled | bit4Enabled | effectsMode | bit16Enabled | bit32Enabled | bit64Enabled);
                recordStore.setRecord(1, buf, 0, buf.length);
                recordStore.closeRecordStore();
                settingsByte = buf[0];
                menuState = 0;
                // Menu music starts or stops at once, under the same conditions as showNotify.
                if (musicMode != 0 && !splashActive && !overlayShown && !transitioning) {
                    MusicPlayer.play(0, 0);
                } else if (musicMode == 0 && !splashActive && !overlayShown && !transitioning) {
                    MusicPlayer.stopCurrent(0);
                }
                Display.getDisplay(midlet).setCurrent(buildMainMenu());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Set whether or not the save succeeded.
            inputEnabled = true;
        }
        // backCommand is replaced by each screen that adds one, so only the latest instance
        // matches; navigation mirrors the text-22 entry.
        if (cmd == backCommand) {
            if (menuState == 0) {
                inputEnabled = true;
                hideOverlay = false;
                Display.getDisplay(midlet).setCurrent(resumeCanvas());
            } else if (menuState == 2) {
                Display.getDisplay(midlet).setCurrent(buildMainMenu());
            } else if (menuState == 3) {
                showLevelMenu();
            } else if (menuState == 4) {
                showScoreList();
            }
        }
    }

}
