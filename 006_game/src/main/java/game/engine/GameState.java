/*
 * Runs the game's screen state machine and keeps the player's saved progress. The constructor
 * reads the level count from a resource. It then restores an unlocked-level bitmask, the high
 * score and the highest unlocked level from a record store. saveProgress drops the shared game
 * objects and writes the same four integers back. setState tears down the current Screen, builds
 * the one for the new state and adds its commands, and the nested screens move between states by
 * calling setState on the shared instance. The static activeGame, battery, spriteManager and
 * gameplayScreen references are shared among the screens and are created, handed over and cleared
 * as play moves between screens.
 */
package game.engine;

import game.GameCanvas;
import game.Main;
import game.core.entity.EntityList;
import game.core.entity.TimeBonus;
import game.io.GameCore;
import game.io.OptionList;
import game.io.ResourceReader;
import game.io.SpriteAnimation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameState {

	public static final boolean debugMode = false;

	public static final boolean hasSound = false;
	public static final boolean usePool = false;
	public static final boolean useLongPress = false;
	public static final boolean allowNull = true;

	public static final boolean enableCache = true;
	/**
	 * Set once in the static initializer below; when it is true, setState does not call enter() on
	 * the new screen.
	 */
	public static final boolean hasDirectUtils;

	public static final int STATE_INIT = 0;
	public static final int STATE_TITLE = 1;
	public static final int STATE_HELP = 2;
	public static final int STATE_LEVEL_SELECT = 3;
	public static final int STATE_CODE = 4;
	public static final int STATE_BONUS = 5;
	public static final int STATE_PLAY = 6;
	public static final int STATE_GAME_OVER = 7;
	public static final int STATE_PAUSE = 8;

	/**
	 * Average deltaTime over the first STATS_THRESHOLD menu frames at or above which slowDevice is
	 * set.
	 */
	public static final int SPEED_THRESHOLD = 40;

	/**
	 * Number of menu frames sampled for the speed check; the menu also ignores commands until this
	 * many frames have passed.
	 */
	public static final int STATS_THRESHOLD = 10;

	// === INITIALIZATION ===
	static {
		// Runs once when the class is first used, before any GameState is built.
		SpriteAnimation.load();

		boolean isAvailable;

		try {
			// Probes for the DirectUtils class by name; any exception while loading it, not only a
			// missing class, leaves the flag false.
			Class.forName("com.nokia.mid.ui.DirectUtils");
			isAvailable = true;
		} catch (Exception e) {
			isAvailable = false;
		}

		hasDirectUtils = isAvailable;
	}

	// === INSTANCE VARIABLES ===
	private Screen currentScreen;
	/**
	 * Holds one of the STATE_ constants; setState writes it before the new screen is built.
	 */
	public int state;

	public int resumeState;
	public int highScore;
	private static final String RECORD_STORE_NAME = "playData";
	private static final int RECORD_ID = 1;

	/**
	 * Read from the first short of the level pointers resource; it bounds unlockLevel, the
	 * restored maxUnlocked and the length of the level list.
	 */
	public static int levelCount;

	/**
	 * Static and never reset in this class, so the menu's speed sampling accumulates across menu
	 * visits until it reaches STATS_THRESHOLD.
	 */
	public static int sampleCount;

	public static int sampleSum;

	public int currentLevel;
	public int maxUnlocked;

	// one bit per unlocked level, level 0 at the highest bit of the first word
	private int[] levelMask = new int[]{0x80000000, 0};
	private static final int LEVEL_MASK_WORDS = 2;

	public static boolean startRequested = false;

	public static boolean pendingRestart = false;
	public static boolean slowDevice;

	public Main main;
	public static EntityList spriteManager;
	/**
	 * Set by the constructor and cleared by saveProgress; the nested screens reach game state only
	 * through this reference.
	 */
	public static GameState instance;

	/**
	 * The running level, or null when none is loaded; BonusScreen creates it, and the title and
	 * game-over screens dispose it.
	 */
	public static GameWorld activeGame;

	public static Screen.GameplayScreen gameplayScreen;
	public static TimeBonus battery;

	/**
	 * Order matters here. instance and spriteManager are set first for the screens to use, and
	 * loadLevelData must run before the record is read, because the stored maxUnlocked is clamped
	 * against levelCount.
	 */
	public GameState(Main midlet) {
		main = midlet;
		instance = this;
		spriteManager = new EntityList();
		loadLevelData();

		// Without a known platform no record is read and the defaults stay: only level 0 unlocked,
		// a score of 0 and maxUnlocked 0.
		if (Main.platformUnknown) {
			return;
		}

		// The record holds four big-endian ints in the order saveProgress writes them: mask word
		// 0, mask word 1, high score, then max unlocked. Any exception, such as the store not
		// existing on a first run, is swallowed.
		try {
			RecordStore recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
			byte[] buffer = recordStore.getRecord(RECORD_ID);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
			DataInputStream dataStream = new DataInputStream(byteStream);

			instance.levelMask = new int[LEVEL_MASK_WORDS];

			instance.levelMask[0] = dataStream.readInt();
			instance.levelMask[1] = dataStream.readInt();

			int score = dataStream.readInt();
			// A negative stored score is read as 0.
			instance.highScore = (score >= 0) ? score : 0;

			int unlocked = dataStream.readInt();
			// Clamped to the last level index; for example, with 20 levels a stored 25 becomes 19.
			instance.maxUnlocked = (unlocked > (levelCount - 1)) ? (levelCount - 1) : unlocked;

			dataStream.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Only the level count is taken from the pointer table, and the reader is closed straight
	 * after.
	 */
	private void loadLevelData() {
		ResourceReader reader = new ResourceReader();
		reader.open("/resources/levelPointers.dat");
		levelCount = reader.readShort();
		reader.close();
	}

	/**
	 * Sets the level's bit in levelMask, raises maxUnlocked if needed and refreshes the
	 * level-select label. Indices at or beyond levelCount are ignored. Unlocking a level that is
	 * already set just repeats the OR and the refresh.
	 */
	public void unlockLevel(int index) {
		if (index >= levelCount) {
			return;
		}

		int wordIndex = 0;
		// Bit 31 of word 0 is level 0, so each index counts down from the top bit, and a negative
		// position wraps by 32 into the next word. Example: index 5 gives bit 26 of word 0, while
		// index 33 gives -2 and then bit 30 of word 1.
		int bitPos = (31 - index) - 0;

		while (bitPos < 0) {
			bitPos += 32;
			wordIndex++;
		}

		levelMask[wordIndex] |= 1 << bitPos;

		if (index > maxUnlocked) {
			maxUnlocked = index;
		}

		// Has an effect only while the level list exists; otherwise the unlock shows the next time
		// the list is built from the mask.
		Screen.LevelSelectScreen.updateLabel(index);
	}

	/**
	 * Releases the shared game objects and then stores progress as one record. After this call
	 * instance is null, so no screen that uses it can run afterwards. The method itself keeps
	 * working because it reads its own fields.
	 */
	public void saveProgress() {
		spriteManager = null;

		if (activeGame != null) {
			activeGame.dispose();
			activeGame = null;
		}

		gameplayScreen = null;
		battery = null;
		Screen.LevelSelectScreen.levelList = null;
		instance = null;

		try {
			// Deleting first leaves the new store with a single record, and the first record added
			// to a new MIDP record store gets ID 1, which matches RECORD_ID on load. A failed
			// delete, such as when the store does not exist, is ignored.
			RecordStore.deleteRecordStore(RECORD_STORE_NAME);
		} catch (Exception e) {
		}

		try {
			RecordStore recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);

			dataStream.writeInt(levelMask[0]);
			dataStream.writeInt(levelMask[1]);
			dataStream.writeInt(highScore);
			dataStream.writeInt(maxUnlocked);

			dataStream.close();
			byte[] buffer = byteStream.toByteArray();
			recordStore.addRecord(buffer, 0, buffer.length);
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * The old screen's commands are removed and its leave() runs first. Then a new screen object
	 * is built, so each state change starts from fresh screen fields. A true layoutChanging
	 * re-initializes spriteManager; the pause and resume paths pass false so the level's sprites
	 * and the battery stay.
	 */
	public void setState(int newState, boolean layoutChanging) {
		int oldState = state;
		state = newState;

		if (currentScreen != null) {
			Main.canvas.removeCommands();
			currentScreen.leave();
			currentScreen = null;
		}

		if (layoutChanging) {
			spriteManager.initialize();
		}

		// Cleared on every change and set again here only for STATE_PLAY.
		gameplayScreen = null;

		switch (newState) {
			case STATE_INIT:
				break;
			case STATE_TITLE:
				currentScreen = new Screen.MenuScreen();
				break;
			case STATE_HELP:
				currentScreen = new Screen.HelpScreen();
				break;
			case STATE_LEVEL_SELECT:
				currentScreen = new Screen.LevelSelectScreen();
				break;
			case STATE_CODE:
				currentScreen = new Screen.CodeScreen();
				break;
			case STATE_BONUS:
				currentScreen = new Screen.BonusScreen();
				break;
			case STATE_PLAY:
				gameplayScreen = new Screen.GameplayScreen();
				currentScreen = gameplayScreen;
				break;
			case STATE_GAME_OVER:
				currentScreen = new Screen.GameOverScreen();
				break;
			case STATE_PAUSE:
				currentScreen = new Screen.PauseScreen();
				break;
		}

		if (!hasDirectUtils) {
			currentScreen.enter();
		}

		// Input is put into the suppressed state on every switch; BonusScreen and CodeScreen do
		// the same when they act on a command without switching.
		GameCore.keys.setSuppressed(true);

		// Requests a collection after the old screen has been dropped, since every switch discards
		// a whole screen object.
		System.gc();
	}

	public Screen getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * Contract for each state's screen: setState calls leave() on the old screen and enter() on
	 * the new one, and getCurrentScreen exposes the screen to drive with update, render and
	 * handleCommand.
	 */
	public interface Screen {

		public void leave();

		public void enter();

		public void handleCommand(Command command);

		public void update(int deltaTime);

		public void render(Graphics graphics);

		/**
		 * Shown over the background while play is frozen. The constructor pauses spriteManager and
		 * leave() undoes it, so leaving by any path resumes the sprites.
		 */
		class PauseScreen implements Screen {

			private final char[][] messageLines = {"PAUSED".toCharArray()};

			public PauseScreen() {
				spriteManager.setPaused(true);
				GameCore.keys.reset();
			}

			public void leave() {
				spriteManager.setPaused(false);
			}

			public void enter() {
				try {
					Main.canvas.addCommand(GameCanvas.playCommand);
				} catch (Exception e) {
				}
			}

			/**
			 * Resumes with layoutChanging false so spriteManager keeps the level's sprites;
			 * startRequested is raised after the state change.
			 */
			public void handleCommand(Command cmd) {
				if (cmd == GameCanvas.playCommand || cmd == GameCanvas.selectCommand) {
					instance.setState(STATE_PLAY, false);
					startRequested = true;
				}
			}

			public void update(int deltaTime) {
			}

			public void render(Graphics graphics) {
				GameWorld.drawBackground(graphics);
				GameCore.drawLines(messageLines, 0, GameCore.centerX, GameCore.centerY, true, graphics);
			}
		}

		/**
		 * Final score screen. On construction it settles the high score and disposes the finished
		 * game; it then blinks the score line if a new record was set.
		 */
		class GameOverScreen implements Screen {

			private boolean blinkOn;
			private boolean newHighScore;
			private final int blinkPeriod = 250;
			private int blinkTimer;
			private final char[][] lines;
			private final char[] scoreLine;

			public GameOverScreen() {

				lines = new char[][]{"GAME OVER".toCharArray(), "NEW HI-SCORE".toCharArray(), "".toCharArray()};

				// The score is read into the text before activeGame is disposed below, after which
				// the player object is gone.
				scoreLine = new StringBuffer().append("SCORE: ").append(activeGame.player.getScore()).toString().toCharArray();

				int currentScore = activeGame.player.getScore();
				// Updates only the in-memory high score, which reaches the record store when
				// saveProgress runs. If the score is not higher, the NEW HI-SCORE line is removed
				// from lines.
				if (currentScore > instance.highScore) {
					instance.highScore = currentScore;
					newHighScore = true;
				} else {
					lines[1] = null;
				}

				if (activeGame != null) {
					activeGame.player = null;
					activeGame.dispose();
					activeGame = null;
				}

				battery = null;
				startRequested = true;

				Main.canvas.active = true;
			}

			public void leave() {
			}

			public void enter() {
				try {
					Main.canvas.addCommand(GameCanvas.backCommand);
				} catch (Exception e) {
				}
			}

			public void handleCommand(Command cmd) {
				if ((cmd == GameCanvas.backCommand) || (cmd == GameCanvas.selectCommand) || (cmd == GameCanvas.quitCommand)) {
					instance.setState(STATE_TITLE, true);
				}
			}

			/**
			 * blinkTimer starts at 0, so the first update flips blinkOn; later flips come every
			 * blinkPeriod, with any overshoot carried over. With a deltaTime of 100 the timer goes
			 * -100 (flip, 150), then 50, then -50 (flip, 200).
			 */
			public void update(int deltaTime) {
				blinkTimer -= deltaTime;

				if (blinkTimer > 0) {
					return;
				}

				blinkTimer += blinkPeriod;
				blinkOn = !blinkOn;
			}

			public void render(Graphics graphics) {
				GameWorld.drawBackground(graphics);

				// The score line is hidden in the off phase only when a new high score was set;
				// otherwise it stays on screen.
				if (!blinkOn && newHighScore) {
					lines[2] = null;
				} else {
					lines[2] = scoreLine;
				}

				GameCore.drawCentered(lines, 0, graphics);
			}
		}

		/**
		 * Thin wrapper that forwards update and render to activeGame and marks the battery dirty
		 * every frame.
		 */
		class GameplayScreen implements Screen {

			public GameplayScreen() {
			}

			public void leave() {
			}

			public void enter() {
				try {
					Main.canvas.addCommand(GameCanvas.pauseCommand);
					Main.canvas.addCommand(GameCanvas.quitCommand);
				} catch (Exception e) {
				}
			}

			public void handleCommand(Command cmd) {
				// Both checks run for each command. Quit stops the game and returns to the title,
				// with sprites re-initialized. Pause or select opens the pause screen and keeps
				// the sprites.
				if (cmd == GameCanvas.quitCommand) {
					activeGame.running = false;
					instance.setState(STATE_TITLE, true);
				}

				if ((cmd == GameCanvas.pauseCommand) || (cmd == GameCanvas.selectCommand)) {
					instance.setState(STATE_PAUSE, false);
				}
			}

			public void update(int deltaTime) {
				if (activeGame != null) {
					activeGame.update(deltaTime);
				}

				if (battery != null) {
					battery.dirty = true;
				}
			}

			public void render(Graphics graphics) {
				if (activeGame != null) {
					activeGame.render(graphics);
				}
			}

			/**
			 * Moves to the next level index before the bonus screen is built, because BonusScreen
			 * unlocks instance.currentLevel whenever a game already exists.
			 */
			public void advanceLevel() {
				instance.currentLevel++;
				instance.setState(STATE_BONUS, true);
			}
		}

		/**
		 * Shown before each level. After a finished level it counts the battery's remaining
		 * seconds into score, and a play command then refills the battery and starts the level at
		 * instance.currentLevel.
		 */
		class BonusScreen implements Screen {

			char[][] lines = new char[3][];
			private char[] bonusTitle = "** BONUS **".toCharArray();
			private char[] extraLifeTitle = "EXTRA LIFE !!!".toCharArray();
			private char[] scoreLine = "SCORE 000000".toCharArray();
			private final int startDelay = 250;
			private char[] levelLine;
			private int levelLineLength;
			private int bonusRemaining;
			private int tickPeriod;
			private int tickTimer;
			private int blinkTimer = startDelay;
			private boolean blinkOn = true;
			private boolean ready;
			private boolean scoreAwarded;

			public BonusScreen() {

				// Keeps the level list, if one still exists, on the level about to be played.
				if (LevelSelectScreen.levelList != null) {
					LevelSelectScreen.levelList.setSelected(instance.currentLevel);
				}

				ready = true;

				// With no running game, as when arriving from level select or code entry, a new
				// GameWorld is made with a reset score. ready stays false, which hides the running
				// score line in render. Otherwise the level just reached is unlocked.
				if (activeGame == null) {
					activeGame = new GameWorld();
					activeGame.player.resetScore();
					ready = false;
				} else {
					instance.unlockLevel(instance.currentLevel);
				}

				// Moving past the last level wraps currentLevel back to 0 and replaces the level
				// prompt with the ending text.
				if (instance.currentLevel >= levelCount) {
					instance.currentLevel = 0;
					lines[0] = "HERO !!!".toCharArray();
					lines[1] = "ENTER CODE XFD".toCharArray();
					lines[2] = "GAMES.EXAMPLE".toCharArray();
				} else {
					// activeGame.ready is used up here: it swaps the title text once and is then
					// reset.
					if (activeGame.ready) {
						bonusTitle = "SKIPPED 2 LEVELS !".toCharArray();
						lines[0] = bonusTitle;
						activeGame.ready = false;
					} else {
						lines[0] = "PRESS FIRE TO PLAY".toCharArray();
					}
					lines[1] = new StringBuffer().append("LEVEL ").append((instance.currentLevel + 1)).toString().toCharArray();
					lines[2] = "".toCharArray();
				}

				// Only a finished level leaves a battery, and its seconds become the bonus to
				// count down. levelLine is created only here, and drawScore is reached only while
				// bonusRemaining is above 0, which requires this branch.
				if (battery != null) {
					battery.deactivate();
					bonusRemaining = battery.getSeconds();
					levelLine = "000".toCharArray();
					levelLineLength = levelLine.length;
				}

				// Long bonuses tick faster: 30 seconds take 30 × 90 = 2700 time units to count,
				// while 8 seconds tick once every 250.
				if (bonusRemaining > 10) {
					tickPeriod = 90;
				} else {
					tickPeriod = startDelay;
				}

				tickTimer = tickPeriod;
				scoreAwarded = false;
				Main.canvas.active = true;
			}

			public void leave() {
			}

			public void enter() {
				try {
					Main.canvas.addCommand(GameCanvas.playCommand);
					Main.canvas.addCommand(GameCanvas.quitCommand);
				} catch (Exception e) {
				}
			}

			/**
			 * Quit switches to the title and then returns at the next check. A first play or
			 * select while the bonus is still counting pays the whole remainder at once and stays
			 * on this screen; a later one starts the level.
			 */
			public void handleCommand(Command cmd) {
				if (cmd == GameCanvas.quitCommand) {
					instance.setState(STATE_TITLE, true);
				}

				if ((cmd != GameCanvas.playCommand) && (cmd != GameCanvas.selectCommand)) {
					return;
				}

				if (battery != null) {
					int timeRemaining = battery.getSeconds();

					if ((bonusRemaining > 0) && (timeRemaining > 0)) {
						// Example: 12 seconds left pays 12 × Player.SCORE_STEP in one call, the
						// same total the tick loop in update would add step by step.
						activeGame.player.addScore(bonusRemaining * Player.SCORE_STEP, true);
						battery.setRemaining(0);
						bonusRemaining = 0;

						GameCore.keys.setSuppressed(true);

						return;
					}
				}

				// A fresh TimeBonus is registered with spriteManager before setState, and setState
				// gets false so that spriteManager.initialize() does not run after the battery is
				// added.
				battery = new TimeBonus();
				spriteManager.add(battery);
				battery.setRemaining(Player.BATTERY_REFILL);

				activeGame.start(instance.currentLevel);
				instance.setState(STATE_PLAY, false);
			}

			/**
			 * Each tick turns one remaining second into Player.SCORE_STEP points. The first time a
			 * tick changes player.scoreLevel, the title switches to the extra-life text, and
			 * scoreAwarded stops that from repeating. The title blinks only while counting.
			 */
			public void update(int deltaTime) {
				if (bonusRemaining > 0) {
					tickTimer -= deltaTime;

					if (tickTimer <= 0) {
						tickTimer += tickPeriod;
						bonusRemaining--;

						int previousLevel = activeGame.player.scoreLevel;

						activeGame.player.addScore(Player.SCORE_STEP, true);

						if (!scoreAwarded && (previousLevel != activeGame.player.scoreLevel)) {
							scoreAwarded = true;
							bonusTitle = extraLifeTitle;
						}
					}

					blinkTimer -= deltaTime;

					if (blinkTimer <= 0) {
						blinkTimer += startDelay;
						blinkOn = !blinkOn;
					}
				}
			}

			/**
			 * While counting, the blinking title and the three-digit countdown are drawn;
			 * afterwards the prepared lines are drawn. The running score line below needs a game
			 * that was already in play, so it is skipped on a fresh start.
			 */
			public void render(Graphics graphics) {
				GameWorld.drawBackground(graphics);

				if (bonusRemaining <= 0) {
					GameCore.drawCentered(lines, 0, graphics);
				} else {
					drawScore(graphics);
				}

				if (!ready) {
					return;
				}

				int lineY = GameCore.centerY + GameCore.lineGap + 6;

				char[] digits = GameCore.formatNumber(activeGame.player.getScore(), false);
				int digitCount = GameCore.visibleLength;
				int digitStart = GameCore.leadingBlanks;

				// Copies the visible digits of the score over the zero placeholders that follow
				// the six characters "SCORE ", and draws only that many characters, so the line
				// grows with the score. scoreLine has room for six digits.
				for (int i = 0; i < digitCount; i++) {
					scoreLine[6 + i] = digits[digitStart + i];
				}

				GameCore.drawGlyphs(scoreLine, 0, 6 + digitCount, GameCore.centerX, lineY, 0, true, graphics);
			}

			private void drawScore(Graphics graphics) {
				if (blinkOn) {
					GameCore.drawText(bonusTitle, GameCore.centerX, GameCore.centerY - GameCore.lineGap - 4, 0, true, graphics);
				}

				// Only the last three characters of the formatted number are used, so the
				// countdown always takes three characters, and values of 1000 or more lose their
				// leading digits.
				char[] digits = GameCore.formatNumber(bonusRemaining, false);
				levelLine[0] = digits[(GameCore.ZEROS_LENGTH - 3)];
				levelLine[1] = digits[(GameCore.ZEROS_LENGTH - 2)];
				levelLine[2] = digits[(GameCore.ZEROS_LENGTH - 1)];
				GameCore.drawText(levelLine, GameCore.centerX, GameCore.centerY, 0, true, graphics);
			}
		}

		/**
		 * Lists every level, with one label per level built from levelMask, starting on
		 * maxUnlocked. Choosing a level leads to the bonus screen if it is unlocked, to code entry
		 * if it is among the code levels, and to a timed hint otherwise. levelList is static so
		 * unlockLevel can rewrite a label while the screen is up, and leave() clears it.
		 */
		class LevelSelectScreen implements Screen {

			public boolean levelUnlocked;
			public static OptionList levelList;
			private final char[] title = "SELECT LEVEL:".toCharArray();
			private char[][] hintLines = {"PROGRESS THROUGH".toCharArray(), "LEVELS TO PLAY".toCharArray()};
			private static final char[] LOCKED_TEXT = "   - LOCKED".toCharArray();
			private static final int VISIBLE_ROWS = 5;
			private static final int LOCK_DELAY = 2500;
			private int delay;

			public LevelSelectScreen() {
				buildLevelList();

				levelList.setSelected(instance.maxUnlocked);
				Main.canvas.active = true;
			}

			/**
			 * Rebuilds one label as unlocked; if that level is the highest unlocked one, the
			 * list's wrap index is set to it.
			 */
			public static void updateLabel(int levelIndex) {
				char[][] codes = GameCore.loadLevelCodes();
				if (levelList != null) {
					levelList.setItemText(buildLabel(levelIndex, codes, true), levelIndex, 0);

					if (levelIndex == instance.maxUnlocked) {
						levelList.setWrapIndex(levelIndex);
					}
				}
			}

			/**
			 * Labels are LOCKED_TEXT.length characters wide. A two-digit level number fills
			 * positions 0 and 1. A single digit goes to position 1, or to position 5 for level 0,
			 * whose label starts blank. An unlocked level other than 0 has its code written from
			 * position 5, over the lock word. Example: locked level 7 reads " 7 - LOCKED".
			 */
			private static char[] buildLabel(int levelIndex, char[][] codes, boolean unlocked) {
				int labelLength = LOCKED_TEXT.length;

				char[] label = new char[labelLength];

				if (levelIndex != 0) {
					System.arraycopy(LOCKED_TEXT, 0, label, 0, labelLength);
				} else {
					for (int i = 0; i < labelLength; i++) {
						label[i] = ' ';
					}
				}

				char[] digits = GameCore.formatNumber((levelIndex + 1), false);

				if ((levelIndex + 1) >= 10) {
					label[0] = digits[GameCore.leadingBlanks];
					label[1] = digits[(GameCore.leadingBlanks + 1)];
				} else {
					label[1 + ((levelIndex == 0) ? 4 : 0)] = digits[GameCore.leadingBlanks];
				}

				// unlocked levels show their code in place of the lock text
				if (unlocked && (levelIndex != 0)) {
					int codeLength = GameCore.LEVEL_CODE_LENGTH;

					for (int i = 0; i < codeLength; i++) {
						label[5 + i] = codes[levelIndex][i];
					}
				}

				return label;
			}

			/**
			 * Walks the mask bits in the same order unlockLevel sets them, from bit 31 of word 0
			 * downward and into the next word after bit 0, so label i reflects level i.
			 */
			private static void buildLevelList() {
				GameState state = instance;
				int levels = levelCount;

				char[][] codes = GameCore.loadLevelCodes();

				int bitPos = 31;
				int wordIndex = 0;
				int currentWord = state.levelMask[wordIndex++];

				char[][] labels = new char[levels][];
				int[] flags = new int[levels];

				for (int i = 0; i < levels; i++) {
					labels[i] = new char[LOCKED_TEXT.length];
				}

				for (int i = 0; i < levels; i++) {
					boolean unlocked = ((currentWord >>> bitPos) & 1) != 0;

					labels[i] = buildLabel(i, codes, unlocked);
					flags[i] = unlocked ? 0 : 0;

					bitPos--;

					if (bitPos < 0) {
						bitPos = 31;
						currentWord = state.levelMask[wordIndex++];
					}
				}

				int listY = OptionList.itemHeight + 5 + 1;

				levelList = new OptionList(labels, flags, listY, GameCore.screenHeight - 5, true, state.maxUnlocked, state.maxUnlocked, false);
			}

			public void leave() {
				levelList = null;
			}

			public void enter() {
				try {
					Main.canvas.addCommand(GameCanvas.selectCommand);
					Main.canvas.addCommand(GameCanvas.backCommand);
				} catch (Exception e) {
				}
			}

			public void handleCommand(Command cmd) {
				if (cmd == GameCanvas.selectCommand) {
					select();
				}

				if ((cmd == GameCanvas.backCommand) || (cmd == GameCanvas.quitCommand)) {
					instance.setState(STATE_TITLE, true);
				}
			}

			/**
			 * While the hint delay runs, the list neither updates nor changes the selection. After
			 * that, the selected label decides the lock state: position 5 holds 'L' only in the
			 * lock text. Unlocked labels have a code character there and level 0 has its digit, so
			 * level 0 always counts as unlocked.
			 */
			public void update(int deltaTime) {
				if (delay > 0) {
					delay -= deltaTime;

					if (delay > 0) {
						return;
					}
				}

				levelList.update(deltaTime);

				char[] selectedItem = levelList.getSelectedItem();
				levelUnlocked = selectedItem[5] != 'L';

				instance.currentLevel = levelList.selected;
			}

			public void render(Graphics graphics) {
				GameWorld.drawBackground(graphics);

				if (delay > 0) {
					GameCore.drawCentered(hintLines, 0, graphics);
					return;
				}

				GameCore.drawText(title, GameCore.centerX, 4, 0, true, graphics);
				levelList.paint(graphics);
			}

			/**
			 * A locked level beyond the code levels shows the hint for LOCK_DELAY, and input is
			 * suppressed just as on a state change.
			 */
			public void select() {
				if (levelUnlocked) {
					instance.setState(STATE_BONUS, true);
				} else if (instance.currentLevel < GameCore.LEVEL_CODE_COUNT) {
					instance.setState(STATE_CODE, true);
				} else {
					delay = LOCK_DELAY;
					GameCore.keys.setSuppressed(true);
				}
			}
		}

		/**
		 * Shows a text resource one rendered page at a time, with a page selector when the text
		 * needs more than one page.
		 */
		class HelpScreen implements Screen {

			private static final String HELP_PATH = "/resources/help.txt";
			private OptionList pager;
			private Image image;
			private int[] pageOffsets = new int[50];
			private char[] text;
			private int pageCount;
			private int pageWidth;
			private int shownPage;

			private int textWidth;

			/**
			 * pageWidth is the height of one selector row, and textWidth is the screen height
			 * minus that row; both shape the text area given to GameCore.renderText.
			 */
			public HelpScreen() {
				pageWidth = OptionList.getRowHeight(1);
				textWidth = GameCore.screenHeight - pageWidth;

				ResourceReader reader = new ResourceReader();
				reader.open(HELP_PATH);
				text = reader.readLine();
				reader.close();

				pageCount = 0;
				int align = 0;

				// lay out the text once to find where each page starts
				do {
					pageOffsets[pageCount] = align;

					// This pass only measures: afterwards GameCore.charPos is where the next page
					// begins, so pageOffsets collects page starts until the whole text is covered.
					// The loop runs at least once, so pageCount is at least 1, and pageOffsets has
					// room for 50 pages.
					GameCore.renderText(text, align, GameCore.screenWidth, textWidth, -1, 0, true);

					align = GameCore.charPos;

					pageCount++;

				} while (align < text.length);

				if (pageCount > 1) {
					char[][] pageLabels = new char[pageCount][1];

					for (int i = 0; i < pageCount; i++) {
						pageLabels[i] = new StringBuffer().append("PAGE ").append((i + 1)).toString().toCharArray();
					}

					pager = new OptionList(pageLabels, null, (GameCore.screenHeight - pageWidth) + 4, GameCore.screenHeight, false, -1, 0, true);
				}

				showPage();
				Main.canvas.active = true;
			}

			public void leave() {
				image = null;

				pager = null;
				text = null;
			}

			public void enter() {
				try {
					Main.canvas.addCommand(GameCanvas.backCommand);
				} catch (Exception e) {
				}
			}

			public void handleCommand(Command cmd) {
				if ((cmd == GameCanvas.backCommand) || (cmd == GameCanvas.selectCommand) || (cmd == GameCanvas.quitCommand)) {
					instance.setState(STATE_TITLE, true);
				}
			}

			/**
			 * With a single page there is no pager, so update stops here; otherwise a change in
			 * selection re-renders the page.
			 */
			public void update(int deltaTime) {
				if (pageCount == 1) {
					return;
				}

				pager.update(deltaTime);

				if (shownPage != pager.selected) {
					showPage();
				}
			}

			public void render(Graphics graphics) {
				GameCore.clearScreen(graphics, 0);

				if (image != null) {
					graphics.drawImage(image, 0, 4, 20);
				}

				if (pageCount > 1) {
					pager.paint(graphics);
				}
			}

			/**
			 * Renders the chosen page into an image once, so render only draws that image each
			 * frame.
			 */
			private void showPage() {
				int page = 0;
				if (pageCount > 1) {
					page = pager.selected;
				}

				image = GameCore.renderText(text, pageOffsets[page], GameCore.screenWidth, textWidth, 0, 0, true);
				shownPage = page;
			}
		}

		/**
		 * Title screen with the PLAY/HELP menu. The high score goes at the top left, and the next
		 * level number at the top right when both fit. While the screen runs it also times the
		 * first frames to set slowDevice.
		 */
		class MenuScreen implements Screen {

			/**
			 * These texts are built once, when the screen is created, from the values at that
			 * moment.
			 */
			private final char[] highScoreText = new StringBuffer().append("").append(instance.highScore).toString().toCharArray();
			private final char[] levelNextText = new StringBuffer().append("").append(instance.maxUnlocked + 1).toString().toCharArray();
			private final int highScoreWidth = GameCore.measureWidth(highScoreText, 0, highScoreText.length);
			private final int levelNextWidth = GameCore.measureWidth(levelNextText, 0, levelNextText.length);
			/**
			 * Space needed for both top texts plus a gap; render skips the right-hand text unless
			 * the screen is wider than this.
			 */
			private final int totalWidth = highScoreWidth + levelNextWidth + GameCore.spaceWidth;
			private static final int TAG_LOW = 0;
			private static final int TAG_HIGH = 1;
			private static final int COLUMNS = GameCore.screenWidth / 12 + 1;
			private static final int ROWS = GameCore.screenHeight / 12 + 1;
			private char[][] menuLabels = {"PLAY".toCharArray(), "HELP".toCharArray()};
			public OptionList menuList;

			/**
			 * Returning to the title always selects the highest unlocked level, discards any
			 * running game and its battery, and unpauses spriteManager.
			 */
			public MenuScreen() {
				instance.currentLevel = instance.maxUnlocked;

				if (activeGame != null) {
					activeGame.dispose();
					activeGame = null;
				}

				battery = null;
				spriteManager.setPaused(false);

				menuList = new OptionList(menuLabels, null, GameCore.screenHeight - (OptionList.itemHeight * 2) - 2, GameCore.screenHeight, true, -1, 0, false);

				Main.canvas.active = true;
			}

			public void leave() {
			}

			public void enter() {
				try {
					Main.canvas.addCommand(GameCanvas.selectCommand);
					Main.canvas.addCommand(GameCanvas.quitCommand);
				} catch (Exception e) {
				}
			}

			/**
			 * Commands are ignored until STATS_THRESHOLD frames have been sampled, so slowDevice
			 * is set before play can start. Menu index 0 leads to level select and index 1 to
			 * help.
			 */
			public void handleCommand(Command cmd) {
				if (sampleCount < STATS_THRESHOLD) {
					return;
				}

				if (cmd == GameCanvas.quitCommand) {
					instance.main.quit();
					return;
				}

				if (cmd == GameCanvas.selectCommand) {
					switch (menuList.selected) {
						case 0:
							instance.setState(STATE_LEVEL_SELECT, true);
							break;
						case 1:
							instance.setState(STATE_HELP, true);
							break;
					}
				}
			}

			public void update(int deltaTime) {
				menuList.update(deltaTime);

				// average the first frame times to detect a slow device
				if (sampleCount < STATS_THRESHOLD) {
					sampleCount++;
					sampleSum += deltaTime;

					if (sampleCount == STATS_THRESHOLD) {
						// Example: 10 frames summing to 450 give 45, which is at least 40, so
						// slowDevice becomes true; a sum of 390 gives 39 and leaves it false.
						// Integer division drops the remainder.
						int scaledAverage = (sampleSum / STATS_THRESHOLD);

						slowDevice = scaledAverage >= SPEED_THRESHOLD;

						System.out.println(scaledAverage);
					}
				}

			}

			public void render(Graphics graphics) {
				GameWorld.drawBackground(graphics);

				Image tag = (SpriteAnimation.sharedImage != null) ? SpriteAnimation.sharedImage : SpriteAnimation.images[0];

				// On screens taller than 80, a 48 by 24 area is drawn as two clipped 12-pixel
				// strips taken from column 36 of the image, each strip showing the next 12 rows.
				// On shorter screens the small tag below moves up to lineHeight.
				if (GameCore.screenHeight > 80) {

					int x = GameCore.centerX - (12 * 2);
					int y = GameCore.centerY - (12 * 2);

					int width = 12 * 4;

					for (int offset = 0; offset < 24; offset += 12) {
						graphics.setClip(x, y, width, 12);
						graphics.drawImage(tag, x - 36, y - offset, 20);

						y += 12;
					}

				}

				int gapPx = GameCore.centerX - 12;
				int tagY = GameCore.centerY + 5;

				if (GameCore.screenHeight < 80) {
					tagY = GameCore.lineHeight;
				}

				graphics.setClip(gapPx, tagY, 24, 12);
				graphics.drawImage(tag, gapPx, tagY, 20);

				menuList.paint(graphics);

				GameCore.drawText(highScoreText, 1, 1, 0, false, graphics);

				if (GameCore.screenWidth > totalWidth) {
					GameCore.drawText(levelNextText, (GameCore.screenWidth - levelNextWidth) - 1, 1, 0, false, graphics);
				}
			}
		}

		/**
		 * Code entry for a locked level: the player picks digits with the selector, moves between
		 * positions with left and right, and select checks the code. A correct or master code
		 * shows UNLOCKED, then unlocks the level and goes to the bonus screen. A wrong code shows
		 * WRONG for the same time and returns to entry.
		 */
		class CodeScreen implements Screen {

			private OptionList cursor;
			private char[] digitBuffer = new char[1];
			private final char[][] prompts = {"ENTER COMBINATION".toCharArray(), "TO UNLOCK".toCharArray(), new StringBuffer().append("LEVEL ").append((instance.currentLevel + 1)).append(":").toString().toCharArray()};
			private final char[][] wrongText = {"WRONG".toCharArray()};
			private final char[][] unlockedText = {"UNLOCKED".toCharArray()};
			private final char[] masterCode = "000000".toCharArray();
			private final char DEFAULT_DIGIT = '4';
			private char[][] answer;
			private char[] entered;
			private final char[][] digitChoices;
			private final int REPEAT_PERIOD = 120;
			private final int RESULT_DELAY = 1500;
			private int cursorPos;
			private int digitWidth;
			private int digitGap;
			private int centerOffset;
			private int repeatTimer;
			private int wrongTimer;
			private int unlockTimer;

			public CodeScreen() {
				answer = GameCore.loadLevelCodes();

				digitWidth = GameCore.digitWidth;
				digitGap = 5;

				centerOffset = (digitWidth + digitGap) / 2;

				int digitCountLimit = GameCore.DIGIT_SEQUENCE.length();
				digitChoices = new char[digitCountLimit][1];

				for (int i = 0; i < digitCountLimit; i++) {
					digitChoices[i][0] = GameCore.DIGIT_SEQUENCE.charAt(i);
				}

				// entered is sized by the number of digit choices, but only its first
				// LEVEL_CODE_LENGTH positions are used, and each of them starts at DEFAULT_DIGIT.
				entered = new char[digitCountLimit];

				for (int i = 0; i < GameCore.LEVEL_CODE_LENGTH; i++) {
					entered[i] = DEFAULT_DIGIT;
				}

				cursor = new OptionList(digitChoices, null, GameCore.screenHeight - OptionList.getRowHeight(1) + 4, GameCore.screenHeight, false, -1, 0, false);

				updateCursorDigit();
				Main.canvas.active = true;
			}

			public void leave() {
			}

			public void enter() {
				try {
					Main.canvas.addCommand(GameCanvas.selectCommand);
					Main.canvas.addCommand(GameCanvas.backCommand);
				} catch (Exception e) {
				}
			}

			public void handleCommand(Command cmd) {
				if (cmd == GameCanvas.selectCommand) {
					GameCore.keys.reset();
					checkCode();
				}

				if ((cmd == GameCanvas.backCommand) || (cmd == GameCanvas.quitCommand)) {
					instance.setState(STATE_LEVEL_SELECT, true);
				}
			}

			/**
			 * The message timers run first. When wrongTimer runs out, input resumes in the same
			 * frame; when unlockTimer runs out, it performs the unlock and the switch.
			 */
			public void update(int deltaTime) {
				if (wrongTimer > 0) {
					wrongTimer -= deltaTime;

					if (wrongTimer > 0) {
						return;
					}
				}

				if (unlockTimer > 0) {
					unlockTimer -= deltaTime;

					if (unlockTimer <= 0) {
						instance.unlockLevel(instance.currentLevel);
						instance.setState(STATE_BONUS, true);
					}
					return;
				}

				// The selector's current choice is written into the digit under the cursor every
				// frame, so scrolling the selector edits that digit directly.
				cursor.update(deltaTime);
				entered[cursorPos] = digitChoices[cursor.selected][0];

				// With no action key held the repeat timer is cleared, so the next press moves the
				// cursor at once; while a key is held, further moves come every REPEAT_PERIOD.
				if (GameCore.keys.getActionBits() == 0) {
					repeatTimer = 0;
					return;
				}

				if (repeatTimer > 0) {
					repeatTimer -= deltaTime;

					if (repeatTimer > 0) {
						return;
					}
				}

				repeatTimer += REPEAT_PERIOD;

				switch (GameCore.keys.getAction()) {
					case 2: // left
						if (cursorPos > 0) {
							cursorPos--;
						}
						// After a move the selector is set to the digit already stored at the new
						// position, so the next update does not overwrite it.
						updateCursorDigit();
						break;
					case 5: // right
						if (cursorPos < 5) {
							cursorPos++;
						}
						updateCursorDigit();
						break;
				}
			}

			public void render(Graphics graphics) {
				GameWorld.drawBackground(graphics);

				int lineHeight = GameCore.screenHeight;

				if (lineHeight > 70 && (unlockTimer <= 0) && (wrongTimer <= 0)) {

					int promptY = GameCore.lineHeight * 2;

					GameCore.drawCenteredAt(prompts, 0, promptY, graphics);
				}

				if (unlockTimer > 0) {
					GameCore.drawLines(unlockedText, 0, GameCore.centerX, GameCore.centerY, true, graphics);

					return;
				}

				if (wrongTimer > 0) {
					GameCore.drawLines(wrongText, 0, GameCore.centerX, GameCore.centerY, true, graphics);

					return;
				}

				// For a six-digit code the row centers on centerX. With digitWidth 8 and a gap of
				// 5 the step is 13 and centerOffset is 6, so x starts at centerX - 32 and the last
				// digit sits at centerX + 33.
				int digitX = GameCore.centerX - (digitWidth + digitGap) * 2 - centerOffset;
				int digitY = GameCore.centerY - GameCore.lineHeight / 2;

				if (GameCore.screenHeight < 70) {
					digitY -= 10;
				} else if (GameCore.screenHeight < 90) {
					digitY += 4;
				}

				// lineHeight is reused here as the y just below the digit row; the cursor
				// underline is drawn two pixels lower.
				lineHeight = digitY + GameCore.lineHeight;

				graphics.setColor(16777215);

				for (int i = 0; i < GameCore.LEVEL_CODE_LENGTH; i++) {
					digitBuffer[0] = entered[i];

					GameCore.drawText(digitBuffer, digitX, digitY, 0, true, graphics);
					if ((i == cursorPos) && (cursor.blinkOn)) {

						int halfWidth = digitWidth / 2;

						graphics.drawLine(digitX - halfWidth, lineHeight + 2, digitX + halfWidth, lineHeight + 2);
					}

					digitX += digitWidth + digitGap;
				}

				cursor.paint(graphics);
			}

			private void updateCursorDigit() {
				cursor.setSelected(GameCore.DIGIT_SEQUENCE.indexOf(entered[cursorPos]));
			}

			/**
			 * Compares every position with the current level's code and with masterCode, without
			 * stopping early. The master code unlocks every level below LEVEL_CODE_COUNT at once.
			 * Either match starts the UNLOCKED delay, after which update also unlocks
			 * currentLevel.
			 */
			public void checkCode() {
				boolean correct = true;
				for (int i = 0; i < GameCore.LEVEL_CODE_LENGTH; i++) {
					if (entered[i] != answer[instance.currentLevel][i]) {
						correct = false;
					}
				}

				boolean master = true;
				for (int i = 0; i < GameCore.LEVEL_CODE_LENGTH; i++) {
					if (entered[i] != masterCode[i]) {
						master = false;
					}
				}

				System.gc();

				if (master) {
					for (int i = 0; i < GameCore.LEVEL_CODE_COUNT; i++) {
						instance.unlockLevel(i);
					}
				}

				if ((!correct) && (!master)) {
					wrongTimer = RESULT_DELAY;
				} else {
					unlockTimer = RESULT_DELAY;
				}

				GameCore.keys.setSuppressed(true);
			}

		}
	}
}
