/*
 * Runs a chess puzzle game on a MIDP device through four kinds of screen: a splash canvas, list
 * menus for puzzle type, level, mode and top scores, forms for instructions and scores, and a
 * full-screen puzzle canvas driven by keys. commandAction and MainMenuScreenDone route list and
 * form commands, while PuzzleKeyPressed, DropPiece and DismissMessage drive play on the canvas. A
 * one-second Timer task hands UpdateClock to the event thread, which counts the clock, times out
 * message boxes and ends the splash. Screen ids in m_CurrentScreen and m_LastScreen tie these
 * paths together, and settings and in-progress counts go to ChessRMS through SaveGame.
 */
package com.nokia.mid.appl.chep;

import com.nokia.mid.ui.DeviceControl;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class ChessPuzzleMidlet extends MIDlet implements CommandListener {

	/**
	 * Set by the constructor so the static QuitApp can reach the running midlet; cleared once the
	 * midlet has been told to end.
	 */
	static ChessPuzzleMidlet instance;

	private Display m_Display = null;

	public List m_ListScr;
	public FullCanvasScreen m_FullCanvasScreen;
	public Form m_FormScr;
	public ChessRMS m_ChessRMS;
	protected Timer m_Timer;
	public HighScores m_HighScoreArray[] = null;

	public Command m_CommandSelect;
	public Command m_CommandBack;
	public Command m_CommandMore;
	public Command m_CommandOK;

	/**
	 * Screen id of the displayable now showing and of the one before it; the Init methods shift
	 * the old value into m_LastScreen before setting the new one, and pause and destroy check both
	 * to catch a puzzle left for a menu.
	 */
	protected int m_CurrentScreen = 0;
	protected int m_LastScreen = 0;

	// Application screen enumerations
	protected int MAIN_MENU_SCR = 1;
	protected int MODE_MENU_SCR = 2;
	protected int PUZZLE_MENU_SCR = 3;
	protected int HIGHSCORE_MENU_SCR = 4;
	protected int SPLASH_SCR = 5;
	protected int PUZZLE_SCR = 6;
	protected int LEVEL_MENU_SCR = 7;
	protected int HIGHSCORE_DIS_SCR = 8;
	protected int HIGHSCORE_DEL_SCR = 9;
	protected int INSTRUCTION_SCR = 10;
	// Application mode enumerations
	protected int TIMED_MODE = 1;
	/**
	 * The mode values double as indexes of the mode menu, whose entries are listed casual then
	 * timed, so the selected index is stored straight into m_Mode.
	 */
	protected int CASUAL_MODE = 0;

	// Sprite sheet used for board squares and pieces
	protected final Image m_Pieces;

	/**
	 * Holds 1 to 8: each of the four puzzle families takes an even value at level 1 and the odd
	 * value below it at level 2, so mate in 2 is 4 at level 1 and 3 at level 2; the value minus
	 * one indexes m_HighScoreArray.
	 */
	private int m_PuzzleType;
	private int m_Mode;
	private int m_Level;
	/**
	 * Progress kept between sessions; a nonzero value in either one makes the main menu offer the
	 * resume entries.
	 */
	private int m_SavedSolvedCount;
	private int m_SavedClockCount;
	private int m_LastSelectedMenuIndex = 0;
	private String m_AppMessage = "";
	private boolean m_PlayMenu = false;
	/**
	 * Layout size that the drawing code centres text and boxes within, rather than the canvas
	 * size; m_ScreenLPT and m_ScreenTPT are left and top offsets added to drawn positions.
	 */
	private int m_ScreenWidth = 128;
	private int m_ScreenHeight = 128;
	private int m_ScreenLPT;
	private int m_ScreenTPT;

	// Puzzle screen variables
	private int m_BrdXOffSet = 8;
	/**
	 * Pixel offset of the board's top-left corner inside the layout area; the board outline,
	 * squares, cursors and the solved-count badge all add it.
	 */
	private int m_BrdYOffset = 14;
	private ChessBoard m_Board; // manages puzzle data integrity
	private Image m_PieceCopy; // scratch image holding a single piece
	/**
	 * Set once InitPuzzleImages has built the square images, so later puzzle screens reuse them
	 * and MainMenuScreenDone can reshow a live puzzle instead of rebuilding it.
	 */
	private boolean m_GameImagesInit = false;
	private boolean m_PuzzleInitLocked = false;
	private Image m_WhiteSquareImage;
	private Image m_BlackSquareImage;
	private int m_PieceWidth;
	private int m_PieceHeight;
	/**
	 * Square indexes 0..63 of the picked-up piece and of the drop, with -1 for none. They stay set
	 * after a correct drop so DismissMessage can recognise the solved move.
	 */
	private int m_FromSquare;
	private int m_ToSquare;
	private boolean m_IsDragging;
	/**
	 * Cursor square, 0..63, where a step of 1 moves one file and a step of 8 one rank;
	 * m_OldHighLightSq keeps the square the last move left so the paint can erase the cursor
	 * there.
	 */
	private int m_HighLightSq;
	private int m_OldHighLightSq;
	/**
	 * Flags telling PaintPuzzleScr what to draw; m_DrawBoard and m_DrawDisplayBounds are one-shot
	 * and cleared after drawing, while the others persist until game code changes them.
	 */
	private boolean m_DrawBoard;
	private boolean m_DrawGameSettings;
	private boolean m_DrawSolCount;
	private boolean m_DrawTopScore;
	private boolean m_DrawTextBox;
	private boolean m_DrawDisplayBounds;
	private boolean m_DrawHighlightCursors;
	private boolean m_TrophyDisplayed;
	private boolean m_DrawTrophy;
	private boolean m_SqPainted = true; // blocks cursor moves until the old square is repainted

	// the following variables should persist during session call pause
	// or destroy
	private int m_ClockCount;
	private int m_ClockDisplay;
	private boolean m_PauseClock;
	/**
	 * UpdateClock adds one to m_DismissCount each tick while a message is up and dismisses the
	 * message once the count exceeds m_DismissSec.
	 */
	private int m_DismissCount;
	private int m_DismissSec = 1;
	private int m_PuzzlesSolved;
	/**
	 * Puzzles per timed round and seconds added for each wrong move in timed mode; InitPuzzleScr
	 * sets both.
	 */
	private int m_MaxSolvedCount;
	private int m_TimePenalty;

	public ChessPuzzleMidlet() {

		instance = this;
		// Book-keeping and initialization
		m_Display = Display.getDisplay(this);

		// Loaded before anything else, since InitPuzzleScr and InitPuzzleImages take the board
		// cell size from this image.
		m_Pieces = CreateImage("/icons/cp.png");

		m_FullCanvasScreen = new FullCanvasScreen(this);

		m_ChessRMS = new ChessRMS();

		m_CommandSelect = new Command(Local.getText(Local.QTJ_CHEP_SELECT),
				Command.OK, 1);
		m_CommandBack = new Command(Local.getText(Local.QTJ_CHEP_BACK),
				Command.BACK, 1);
		m_CommandOK = new Command(Local.getText(Local.QTJ_CHEP_OK), Command.OK,
				1);

		m_ScreenLPT = 0;
		m_ScreenTPT = 0;

		// Load and manage local storage for puzzle settings
		// and game data
		m_ChessRMS.ManageUserSettings(0, 0, 0, 0, 0);

		// ManageUserSettings was called with zeros and its m_User* fields are then read back as
		// the settings for this session.
		m_PuzzleType = m_ChessRMS.m_UserPuzzleType;
		m_Mode = m_ChessRMS.m_UserPuzzleMode;
		m_Level = m_ChessRMS.m_UserPuzzleLevel;
		m_SavedSolvedCount = m_ChessRMS.m_UserSolvedCount;
		m_SavedClockCount = m_ChessRMS.m_UserClockCount;

		// initialize timer for app clock and periodic updates
		m_Timer = new Timer();
		// First tick at once, then every 1000 ms; the task does nothing unless the puzzle or
		// splash screen is current, so the timer runs for the whole life of the app.
		m_Timer.scheduleAtFixedRate(new CountDown(this), 0, 1000);

		// Built after m_ChessRMS, which it takes.
		m_Board = new ChessBoard(m_ChessRMS);

		m_HighScoreArray = null;
		// One slot per puzzle type, indexed by type minus one; the slots are passed empty and
		// later code reads m_playerTime from each, so this call has to fill them.
		m_HighScoreArray = new HighScores[8];
		m_ChessRMS.ManageScoreRecord(0, 0, "00/00", m_HighScoreArray);

	}

	// The app is entering an active state....Start screen display only
	public void startApp() {

		DeviceControl.setLights(0, 100);
		Displayable current = m_Display.getCurrent();

		// On first start nothing is current, so the splash canvas goes up and timer ticks begin
		// counting it down; on resume after pauseApp the screen that was showing is restored as it
		// was.
		if (current == null) {
			m_CurrentScreen = SPLASH_SCR;

			m_Display.setCurrent(m_FullCanvasScreen);
		} else {

			m_Display.setCurrent(current);
		}
	}

	// The app is leaving an active state
	public void pauseApp() {

		// Checking m_LastScreen too saves progress when the main menu was opened straight from the
		// puzzle, since PausePuzzleGame stores the solved count and clock through SaveGame(false).
		if (m_CurrentScreen == PUZZLE_SCR || m_LastScreen == PUZZLE_SCR) {

			PausePuzzleGame();
		}
	}

	// The app is permanently leaving an active state
	public void destroyApp(boolean unconditional) {

		// The timer is cancelled first so no further tick can queue UpdateClock while the game is
		// saved and the midlet shuts down.
		m_Timer.cancel();
		if (m_CurrentScreen == PUZZLE_SCR || m_LastScreen == PUZZLE_SCR) {

			PausePuzzleGame();
		}
	}

	// Cleanly exit
	public static void QuitApp() {
		// destroyApp saves and stops the timer before notifyDestroyed tells the platform that the
		// midlet has ended.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	// Handling of event issues from main menu
	private void MainMenuScreenDone(int Selection) {

		// The raw index is kept, resume entries included, so commandAction can reselect the same
		// entry when it rebuilds the main menu.
		m_LastSelectedMenuIndex = Selection;
		int ListIndex;
		if (m_PlayMenu == true) {

			// With saved progress, or after leaving a puzzle, the list starts with extra entries: a
			// resume entry at 0 and, in casual mode, a new-drill entry at 1. Selection is shifted back
			// so the switch below sees the base menu indexes. Example: casual mode index 2 becomes
			// case 0. m_PlayMenu stays set, so the menu rebuilt on return holds the entries that
			// m_LastSelectedMenuIndex counts; SaveGame(true) clears it where progress is discarded.
			ListIndex = Selection;
			Selection--;

			if (m_Mode == CASUAL_MODE) {

				Selection--;
				// The new-drill entry resets the clock, discards saved progress and loads a
				// puzzle, then drops to ListIndex == 0 so the puzzle screen is shown.
				if (1 == ListIndex) {

					m_ClockCount = 0;
					m_ClockDisplay = 0;
					SaveGame(true);
					NextDrill();
					m_AppMessage = "";
					m_DrawTextBox = false;

					ListIndex--;

				}
			}
			if (0 == ListIndex) {

				// With progress saved by an earlier session the puzzle images are not built yet,
				// so InitPuzzleScr restores the saved count and clock; otherwise the puzzle still
				// in memory is shown again untouched.
				if (!m_GameImagesInit)
					InitPuzzleScr();
				else {
					m_LastScreen = m_CurrentScreen;
					m_CurrentScreen = PUZZLE_SCR;
					m_Display.setCurrent(m_FullCanvasScreen);
				}
				return;
			}
		}

		switch (Selection) {
		case 0:
			
			// The lock stops a second new-game request from re-entering while InitPuzzleScr runs.
			// SaveGame(true) clears the saved counts first, so InitPuzzleScr starts at zero solved
			// and zero seconds.
			if (!m_PuzzleInitLocked) {
				
				m_PuzzleInitLocked = true;
				SaveGame(true);

				InitPuzzleScr();
				m_PuzzleInitLocked = false;
			}

			break;
		case 1:
			// The four families are listed in type order, which is what lets InitMenuScr and
			// commandAction convert between list index and m_PuzzleType.
			int argMenuLabels[] = { Local.QTJ_CHEP_MATE_IN_1, Local.QTJ_CHEP_MATE_IN_2,
					Local.QTJ_CHEP_AVOIDMATE, Local.QTJ_CHEP_UNGUARDEDPIECE };
			InitMenuScr(PUZZLE_MENU_SCR, argMenuLabels,
					Local.getText(Local.QTJ_CHEP_PUZZLETYPE), null, null, 0);
			break;

		case 2:
			int argMenuLabels2[] = { Local.QTJ_CHEP_EASY, Local.QTJ_CHEP_DIFFICULT };
			InitMenuScr(LEVEL_MENU_SCR, argMenuLabels2,
					Local.getText(Local.QTJ_CHEP_LEVEL), null, null, 0);
			break;

		case 3:
			int argMenuLabels3[] = { Local.QTJ_CHEP_CASUAL, Local.QTJ_CHEP_TIMED };
			InitMenuScr(MODE_MENU_SCR, argMenuLabels3,
					Local.getText(Local.QTJ_CHEP_GAMEMODE), null, null, 0);
			break;

		case 4:
			int argMenuLabels4[] = { Local.QTJ_CHEP_EASY, Local.QTJ_CHEP_DIFFICULT, Local.QTJ_CHEP_RESET };
			InitMenuScr(HIGHSCORE_MENU_SCR, argMenuLabels4,
					Local.getText(Local.QTJ_CHEP_TOPSCORES), null, null,
					0);
			break;

		case 5: 
		// Joins the three instruction texts, each followed by a blank line, into one form body.
		String message="";
		short instructionTexts[]={Local.QHJ_CHEP_PART1,Local.QHJ_CHEP_PART2,Local.QHJ_CHEP_PART3};
		for(int j=0;j<instructionTexts.length;j++)
			message+=Local.getText(instructionTexts[j]) + "\n\n";

		InitFormScr(Local.getText(Local.QTJ_CHEP_INSTRUCTIONS),message,INSTRUCTION_SCR);
		break;


		default:
		}

	}

	// Required method for retrieving stored images in jar file
	private Image CreateImage(String resource) {

		// Returns null when the resource cannot be read, after printing the exception.
		Image image = null;
		try {
			image = Image.createImage(resource);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return image;

	}

	// Method initializes all list screens using text resource ids
	private void InitMenuScr(int NextScreen, int[] MenuLabels,
			String MenuTitle, String MsgTitle, String MsgText, int Index) {

		int i;
		// A new List is built on each call, so a menu never keeps entries from an earlier visit;
		// NextScreen decides which screen id the list becomes and which setting is preselected.
		m_ListScr = new List("", List.IMPLICIT);
		m_ListScr.removeCommand(m_CommandOK);
		m_ListScr.removeCommand(m_CommandBack);
		if (MsgText != null && MsgTitle != null) {

			// With a message, a 1000 ms Alert confirms the chosen setting and the display moves on
			// to the list when it times out, which is why the setCurrent at the end is skipped in
			// that case.
			Image im = CreateImage("/icons/arrow.png");
			Alert alert = new Alert(MsgTitle, MsgText, im, null);
			alert.setTimeout(1000);
			m_Display.setCurrent(alert, m_ListScr);
		}

		// Saved progress turns the resume entries on; SaveGame(true) is the only place in this
		// code that turns them off.
		if (0 != m_SavedSolvedCount || 0 != m_SavedClockCount)
			m_PlayMenu = true;

		if (m_PlayMenu == true && NextScreen == MAIN_MENU_SCR) {
			m_ListScr.append(Local.getText(Local.QTJ_CHEP_CONTINUE),
					null);
		}
		// The new-drill entry is offered only in casual mode, so the main menu holds 6, 7 or 8
		// entries, and every index shift elsewhere follows this count.
		if (m_Mode == CASUAL_MODE && m_PlayMenu == true
				&& NextScreen == MAIN_MENU_SCR) {
			m_ListScr.append(Local.getText(Local.QTJ_CHEP_NEXTPUZZLE),
					null);
		}

		for (i = 0; i < MenuLabels.length; i++)
			m_ListScr.append(Local.getText(MenuLabels[i]),
					null);

		// preselect the current setting on the settings menus

		i = Index;
		if (NextScreen == LEVEL_MENU_SCR)
			i = (m_Level - 1);
		else if (NextScreen == MODE_MENU_SCR) {
			i = m_Mode;
		} else if (NextScreen == PUZZLE_MENU_SCR) {

			i = m_PuzzleType;

			if (m_Level == 2)
				i++; // adjust for upper/lower elements

			i /= 2;

			i--;

		}

		m_ListScr.setSelectedIndex(i, true);
		m_ListScr.addCommand(m_CommandSelect);
		m_ListScr.addCommand(m_CommandBack);
		m_ListScr.setCommandListener(this);
		m_ListScr.setTitle(MenuTitle);

		m_LastScreen = m_CurrentScreen;
		m_CurrentScreen = NextScreen;

		if (MsgText == null && MsgTitle == null)
			m_Display.setCurrent(m_ListScr);

	}

	// CommandListener interface command routing
	public void commandAction(Command command, Displayable displayable) {
		String ScreenTitle = null;
		String ScreenMsg = null;

		// handle main menu events
		if (((command == m_CommandSelect || command.getCommandType() == Command.SCREEN) && m_CurrentScreen == MAIN_MENU_SCR))
			MainMenuScreenDone(m_ListScr.getSelectedIndex());
		// handle highscore messages
		else if (m_CurrentScreen == HIGHSCORE_DEL_SCR
				&& (command == m_CommandOK || command == m_CommandBack)) {

			if (command == m_CommandOK) {

				// Only slots holding a time are rewritten, each by its type number i + 1 with time
				// 0, which the score screens show as 00:00; the menu then comes back with the
				// reset entry, index 2, selected.
				for (int i = 0; i < m_HighScoreArray.length; i++)

					if (0 != m_HighScoreArray[i].m_playerTime) {

						m_HighScoreArray[i].m_playDate = "00/00";
						m_HighScoreArray[i].m_playerTime = 0;
						m_ChessRMS.ManageScoreRecord(
								i + 1, 0, "00/00", m_HighScoreArray);
					}

				int argMenuLabels[] = { Local.QTJ_CHEP_EASY, Local.QTJ_CHEP_DIFFICULT, Local.QTJ_CHEP_RESET };
				InitMenuScr(HIGHSCORE_MENU_SCR, argMenuLabels,
						Local.getText(Local.QTJ_CHEP_TOPSCORES), null, null,
						2);

			} else if (command == m_CommandBack) {

				int argMenuLabels[] = { Local.QTJ_CHEP_EASY, Local.QTJ_CHEP_DIFFICULT, Local.QTJ_CHEP_RESET };
				InitMenuScr(HIGHSCORE_MENU_SCR, argMenuLabels,
						Local.getText(Local.QTJ_CHEP_TOPSCORES), null, null,
						2);
			}
		}

		// handle highscore events
		else if ((command == m_CommandSelect || command.getCommandType() == Command.SCREEN)
				&& m_CurrentScreen == HIGHSCORE_MENU_SCR) {

			// Index 2 is the reset entry; 0 and 1 open the easy or difficult score list, passed on
			// as level 1 or 2.
			if (m_ListScr.getSelectedIndex() == 2) {

				InitResetHighScoreDisScr();
			} else {
				m_LastSelectedMenuIndex = m_ListScr.getSelectedIndex();
				InitHighScoreDisScr(m_ListScr.getSelectedIndex() + 1);
			}

		}

		// Handle form back command on display screen
		else if (command == m_CommandBack
				&& m_CurrentScreen == HIGHSCORE_DIS_SCR) {
			int argMenuLabels[] = { Local.QTJ_CHEP_EASY, Local.QTJ_CHEP_DIFFICULT, Local.QTJ_CHEP_RESET };
			InitMenuScr(HIGHSCORE_MENU_SCR, argMenuLabels,
					Local.getText(Local.QTJ_CHEP_TOPSCORES), null, null,
					m_LastSelectedMenuIndex);

		}

		// quit application on back command from main menu
		else if (command == m_CommandBack
				&& m_CurrentScreen == MAIN_MENU_SCR) {
			QuitApp();

		} else if (command == m_CommandBack) {

			// Back from any other screen rebuilds the main menu without saving. From the
			// top-scores menu that entry is reselected: base index 4, plus one when the resume
			// entry shows and one more for the casual new-drill entry, giving 6 in casual mode
			// with saved progress.
			int OldScreenIndex = m_LastSelectedMenuIndex;

			// Check last selection request
			if (m_CurrentScreen == HIGHSCORE_MENU_SCR) {
				OldScreenIndex = 4;
				if (m_PlayMenu == true) {
					OldScreenIndex++;
					if (m_Mode == CASUAL_MODE)
						OldScreenIndex++;
				}
			}

			int MainMenuLabels[] = { Local.QTJ_CHEP_NEWGAME, Local.QTJ_CHEP_PUZZLETYPE, Local.QTJ_CHEP_LEVEL,
					Local.QTJ_CHEP_GAMEMODE, Local.QTJ_CHEP_TOPSCORES, Local.QTJ_CHEP_INSTRUCTIONS };
			InitMenuScr(MAIN_MENU_SCR, MainMenuLabels,
					Local.getText(Local.QTJ_CHEP_CHESSPUZZLE), null, null,
					OldScreenIndex);
		} else {
			// generate main menu on user menu selection
			int OldScreenIndex = m_LastSelectedMenuIndex;

			if (m_PlayMenu == true) {
				OldScreenIndex--;
				if (m_Mode == CASUAL_MODE)
					OldScreenIndex--;
			}

			if ((command == m_CommandSelect || command.getCommandType() == Command.SCREEN)
					&& m_CurrentScreen == LEVEL_MENU_SCR) {

				ScreenTitle = Local.getText(Local.QTJ_CHEP_LEVEL);
				ScreenMsg = m_ListScr.getString(m_ListScr
						.getSelectedIndex());

				m_Level = m_ListScr.getSelectedIndex() + 1;

				// Moves the type to the same family at the new level: odd types are level 2 and
				// even types level 1, so type 3 becomes 4 when level 1 is chosen and 4 becomes 3
				// for level 2.
				if (m_PuzzleType % 2 == 1 && m_Level == 1)
					m_PuzzleType++;
				else if (m_PuzzleType % 2 == 0 && m_Level == 2)
					m_PuzzleType--;
			}

			if ((command == m_CommandSelect || command.getCommandType() == Command.SCREEN)
					&& m_CurrentScreen == MODE_MENU_SCR) {

				ScreenTitle = Local.getText(Local.QTJ_CHEP_GAMEMODE);
				ScreenMsg = m_ListScr.getString(m_ListScr
						.getSelectedIndex());
				m_Mode = m_ListScr.getSelectedIndex();

			}

			if ((command == m_CommandSelect || command.getCommandType() == Command.SCREEN)
					&& m_CurrentScreen == PUZZLE_MENU_SCR) {

				ScreenTitle = Local.getText(Local.QTJ_CHEP_PUZZLETYPE);
				ScreenMsg = m_ListScr.getString(m_ListScr
						.getSelectedIndex());
				// Family index 0..3 becomes an even type 2, 4, 6 or 8, one less at level 2; index
				// 1 at level 2 gives 2 * 2 - 1 = 3.
				m_PuzzleType = m_ListScr.getSelectedIndex() + 1;
				m_PuzzleType *= 2;
				if (m_Level == 2)
					m_PuzzleType--;

			}

			// Saving with NewDrill true writes the new settings and drops any progress made under
			// the old ones.
			SaveGame(true);
			int MainMenuLabels[] = { Local.QTJ_CHEP_NEWGAME, Local.QTJ_CHEP_PUZZLETYPE, Local.QTJ_CHEP_LEVEL,
					Local.QTJ_CHEP_GAMEMODE, Local.QTJ_CHEP_TOPSCORES, Local.QTJ_CHEP_INSTRUCTIONS };
			InitMenuScr(MAIN_MENU_SCR, MainMenuLabels,
					Local.getText(Local.QTJ_CHEP_CHESSPUZZLE),
					ScreenTitle, ScreenMsg, OldScreenIndex);

		}
	}

	// bring up correct mode setting as text on puzzle screen
	private short GetModeTextID() {
		if (CASUAL_MODE == m_Mode)
			return Local.QTJ_CHEP_CASUAL;
		else if (TIMED_MODE == m_Mode)
			return Local.QTJ_CHEP_TIMED;
		return 0;
	}

	// bring up correct level setting as text on puzzle screen
	private short GetLevelTextID() {
		if (1 == m_Level)
			return Local.QTJ_CHEP_EASY;
		else if (2 == m_Level)
			return Local.QTJ_CHEP_DIFFICULT;
		return 0;
	}

	// bring up correct type setting as text on puzzle screen
	private short GetTypeTextID() {

		// Both levels of a family share one text, as the pairs 1 and 2, 3 and 4 and so on show.
		if (1 == m_PuzzleType || 2 == m_PuzzleType)
			return Local.QTJ_CHEP_MATE_IN_1;
		if (3 == m_PuzzleType || 4 == m_PuzzleType)
			return Local.QTJ_CHEP_MATE_IN_2;

		if (5 == m_PuzzleType || 6 == m_PuzzleType)
			return Local.QTJ_CHEP_AVOIDMATE;

		if (7 == m_PuzzleType || 8 == m_PuzzleType)
			return Local.QTJ_CHEP_UNGUARDEDPIECE;

		return 0;
	}

	// Timer task updating the clock while the puzzle or splash screen is active
	protected static class CountDown extends TimerTask {
		private final ChessPuzzleMidlet midlet;

		protected CountDown(ChessPuzzleMidlet midlet) {
			this.midlet = midlet;
		}

		// Update clock called every second
		public void run() {

			// This check runs on the timer thread and only skips ticks early; UpdateClock checks
			// the screen again on the event thread before changing anything.
			if (midlet.m_CurrentScreen != midlet.PUZZLE_SCR
					&& midlet.m_CurrentScreen != midlet.SPLASH_SCR)
				return;

			// Runs on the event thread, in turn with key presses and paints.
			midlet.m_Display.callSerially(new Runnable() {
				public void run() {
					midlet.UpdateClock();
				}
			});
		}
	}

	// Initialize data display screen
	private void InitFormScr(String DialogTitle, String Messages, int Screen) {

		m_FormScr = new Form(DialogTitle);
		m_FormScr.removeCommand(m_CommandSelect);
		m_FormScr.removeCommand(m_CommandOK);

		// Only the reset confirmation gets OK; commandAction takes OK there as the go-ahead to
		// clear scores and Back as a cancel.
		if (Screen == HIGHSCORE_DEL_SCR)
			m_FormScr.addCommand(m_CommandOK);

		m_FormScr.addCommand(m_CommandBack);
		m_FormScr.setCommandListener(this);

		if (m_FormScr.size() > 0) {
			m_FormScr.delete(0);
		}
		m_FormScr.append(new StringItem(null, Messages + "\n\n"));

		m_LastScreen = m_CurrentScreen;
		m_CurrentScreen = Screen;
		m_Display.setCurrent(m_FormScr);
	}

	// Initialize delete top score message display screen
	private void InitResetHighScoreDisScr() {

		InitFormScr(Local.getText(Local.QTJ_CHEP_TOPSCORES),
				Local.getText(Local.QTJ_CHEP_AREYOUSURE),
				HIGHSCORE_DEL_SCR);
	}

	// Method stores a new best time for the current puzzle type
	private void UpdateHighScores(int TopScore) {

		// The array is rebuilt from storage if it is missing or too short for eight types, so the
		// index below stays in range for types 1..8.
		if (m_HighScoreArray == null || m_HighScoreArray.length < 8) {

			m_HighScoreArray = null;

			m_HighScoreArray = new HighScores[8];
			m_ChessRMS.ManageScoreRecord(0, 0, "00/00", m_HighScoreArray);

		}

		// 5999 seconds is 99:59, the largest time FormatTime prints, so longer rounds are stored
		// at that cap.
		if (TopScore > 5999)
			TopScore = 5999;
		m_HighScoreArray[m_PuzzleType - 1].m_playDate = "00/00";
		m_HighScoreArray[m_PuzzleType - 1].m_playerTime = TopScore;

		m_ChessRMS.ManageScoreRecord(m_PuzzleType, TopScore, "00/00",
				m_HighScoreArray);
	}

	/**
	 * Level 1 reads the odd slots, which hold the even level-1 types 2, 4, 6 and 8, and level 2
	 * the even slots for types 1, 3, 5 and 7; both walk in family order, so index steps through
	 * the four headings. A stored time of 0 means no record and shows as 00:00.
	 */
	private void InitHighScoreDisScr(int Level) {
		int index = 0;
		String TextDisplay = "";
		short HeaderArray[] = { Local.QTJ_CHEP_MATE_IN_1, Local.QTJ_CHEP_MATE_IN_2,
				Local.QTJ_CHEP_AVOIDMATE, Local.QTJ_CHEP_UNGUARDEDPIECE };

		for (int i = 0; i < m_HighScoreArray.length; i++) {

			if ((Level == 1 && i % 2 != 0)
					|| (Level == 2 && i % 2 == 0)) {

				TextDisplay += Local.getText(HeaderArray[index]) + "\n";
				index++;
				int IntTime = m_HighScoreArray[i].m_playerTime;
				String StrTime;

				if (IntTime == 0) {
					StrTime = "00:00";
				} else
					StrTime = FormatTime(IntTime);

				TextDisplay += StrTime + "\n";

			}
		}
		InitFormScr(Local.getText(Local.QTJ_CHEP_TOPSCORES),
				TextDisplay, HIGHSCORE_DIS_SCR);
	}

	// display icon and title during splash screen mode
	protected void PaintSplashScr(Graphics g) {
		int i;

		Image SplashLogo = CreateImage("/icons/Icon.png");

		DrawDisplayBounds(102, 102, g);

		g.drawImage(SplashLogo, 43 + m_ScreenLPT, 23 + m_ScreenTPT,
				Graphics.TOP | Graphics.LEFT);

		g.setColor(56, 56, 178);

		// Draws every other line from row 73 to 97 across the layout width, a striped band behind
		// the title whose top sits at row 80.
		for (i = 73; i < 99; i += 2) {
			g.drawLine(m_ScreenLPT, m_ScreenTPT + i, m_ScreenLPT
					+ m_ScreenWidth - 1, m_ScreenTPT + i);
		}
		String SplashTitle = Local.getText(Local.QTJ_CHEP_CHESSPUZZLE);
		Font TitleFont = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_BOLD, Font.SIZE_MEDIUM);

		g.setFont(TitleFont);
		g.setColor(255, 202, 101);

		int TitleWidth = TitleFont.stringWidth(SplashTitle);

		g.drawString(SplashTitle, (m_ScreenWidth / 2) - (TitleWidth / 2),
				80 + m_ScreenTPT, (Graphics.TOP | Graphics.LEFT));

	}

	// Brings user into main menu screen from splash screen
	protected void DismissSplash() {

		int MainMenuLabels[] = { Local.QTJ_CHEP_NEWGAME, Local.QTJ_CHEP_PUZZLETYPE, Local.QTJ_CHEP_LEVEL,
				Local.QTJ_CHEP_GAMEMODE, Local.QTJ_CHEP_TOPSCORES, Local.QTJ_CHEP_INSTRUCTIONS };
		InitMenuScr(MAIN_MENU_SCR, MainMenuLabels,
				Local.getText(Local.QTJ_CHEP_CHESSPUZZLE), null, null, 0);

	}

	/**
	 * Resets per-round state and shows the canvas without loading a puzzle: m_DrawGameSettings
	 * puts the settings box over an empty board with the clock paused, and DismissMessage loads
	 * the first puzzle with NextDrill and starts the clock when the box goes away.
	 */
	private void InitPuzzleScr() {

		m_IsDragging = false;
		m_AppMessage = "";
		m_DrawGameSettings = true;
		m_DismissCount = 0;
		m_DrawHighlightCursors = false;
		m_FromSquare = -1;
		m_ToSquare = -1;
		m_HighLightSq = 36;
		m_OldHighLightSq = 36;

		// Resumes the count and clock saved by SaveGame; both are zero after a new game.
		m_PuzzlesSolved = m_SavedSolvedCount;

		m_MaxSolvedCount = 6;
		m_TimePenalty = 30;
		m_DrawBoard = true;
		m_TrophyDisplayed = false;
		m_DrawTrophy = false;
		m_DrawSolCount = false;
		m_DrawTopScore = false;
		m_PauseClock = true;

		if (m_Mode == TIMED_MODE) {
			m_DrawSolCount = true;
			m_DrawTopScore = true;
		}

		if (!m_GameImagesInit) {

			// The sheet is seven cells wide and four high; the scratch image holds one cell so
			// DrawPiece can copy a sprite out before drawing it.
			m_PieceWidth = m_Pieces.getWidth() / 7;
			m_PieceHeight = m_Pieces.getHeight() / 4;

			m_PieceCopy = Image.createImage(m_PieceWidth,
					(m_PieceHeight));
			InitPuzzleImages();

		}

		m_ClockCount = m_SavedClockCount;
		m_ClockDisplay = m_ClockCount;

		// The canvas is set again only if it is not already the current puzzle display, which it
		// is when DismissMessage restarts a timed round from the canvas.
		if (m_CurrentScreen != PUZZLE_SCR
				|| m_Display.getCurrent() != m_FullCanvasScreen) {
			m_LastScreen = m_CurrentScreen;
			m_CurrentScreen = PUZZLE_SCR;
			m_Display.setCurrent(m_FullCanvasScreen);
		}
	}

	private int GetSquareX(int SqIndex) {

		// Pixel offset of a square inside the board, before the layout and board offsets are
		// added.
		return (m_Board.GetColumn(SqIndex) * m_PieceWidth);
	}

	private int GetSquareY(int SqIndex) {

		return (m_Board.GetRow(SqIndex) * m_PieceHeight);

	}

	// puzzle screen input events handler
	protected void PuzzleKeyPressed(int Key) {

		// While the trophy, a message or the settings box is up, other keys only dismiss it
		// through the else branch; key -7 gets through at all times, -6 only when nothing is
		// shown, and until the board is loaded only -7 does anything.
		if (!m_TrophyDisplayed && !m_DrawTextBox && !m_DrawGameSettings
				|| Key == -7) {

			if (!m_Board.IsBoardLoaded() && Key != -7)
				return;

			// soft keys return to the main menu
			if (Key == -6 || Key == -7) {

				// Marks the game as interrupted so the main menu offers the resume entries; the
				// puzzle state stays in memory and InitMenuScr records the puzzle as m_LastScreen
				// for pauseApp.
				m_PlayMenu = true;
				int MainMenuLabels[] = { Local.QTJ_CHEP_NEWGAME, Local.QTJ_CHEP_PUZZLETYPE, Local.QTJ_CHEP_LEVEL,
						Local.QTJ_CHEP_GAMEMODE, Local.QTJ_CHEP_TOPSCORES, Local.QTJ_CHEP_INSTRUCTIONS };
				InitMenuScr(MAIN_MENU_SCR, MainMenuLabels, Local
						.getText(Local.QTJ_CHEP_CHESSPUZZLE), null, null,
						0);

				return;
			}

			// A second key before the canvas has repainted is dropped, so m_OldHighLightSq always
			// names the square whose cursor still needs erasing.
			if (!m_SqPainted)
				return;

			m_OldHighLightSq = m_HighLightSq;
			m_SqPainted = false;
			// Fire toggles between picking up the piece under the cursor and dropping it on the
			// cursor square.
			if (Canvas.FIRE == m_FullCanvasScreen
					.getGameAction(Key)) {

				if (m_IsDragging) {
					DropPiece();

				} else {
					DragPiece();
				}
			} else if (Canvas.LEFT == m_FullCanvasScreen
					.getGameAction(Key)) {
				MoveHighLightSquare(-1);
			} else if (Canvas.RIGHT == m_FullCanvasScreen
					.getGameAction(Key)) {
				MoveHighLightSquare(1);
			} else if (Canvas.UP == m_FullCanvasScreen
					.getGameAction(Key)) {
				MoveHighLightSquare(-8);
			} else if (Canvas.DOWN == m_FullCanvasScreen
					.getGameAction(Key)) {
				MoveHighLightSquare(8);

			} else
				return;

			m_FullCanvasScreen.repaint();

		} else {

			// Setting the count to 5 makes the UpdateClock call below raise it to 6, past both
			// dismissal limits of 1 and 3, so the key dismisses the message at once.
			m_DismissCount = 5;
			UpdateClock();
		}
	}

	// Method moves the cursor across the board using arrow keys
	private void MoveHighLightSquare(int Step) {

		// Before the step is added the edges are pre-shifted so the cursor wraps: left from 0
		// reaches 63, right from 63 reaches 0, up from the top row lands on the same file of the
		// bottom row and down from the bottom row on the top. Up from 3 gives 3 + 64 - 8 = 59;
		// down from 58 gives 58 - 64 + 8 = 2; down from 63 goes through -1 to 7.
		if (m_HighLightSq == 0 && Step < 0) {
			m_HighLightSq = 64;
		}

		if (m_HighLightSq == 63 && Step > 0) {
			m_HighLightSq = -1;
		}

		if (m_HighLightSq > 0 && m_HighLightSq < 8 && Step == -8) {
			m_HighLightSq += 64;
		}

		if (m_HighLightSq > 55 && m_HighLightSq < 63 && Step == 8) {
			m_HighLightSq -= 64;
		}

		m_HighLightSq += Step;

	}

	// Method initializes drag variables only when the highlighted square
	// holds a piece of the moving side
	private void DragPiece() {

		if (m_Board.m_PieceArray[m_HighLightSq] >= PieceTypes.BLANK_PIECE)
			return;

		// The origin stays recorded until DropPiece compares it with the drop square.
		m_FromSquare = m_HighLightSq;

		m_IsDragging = true;

	}

	// Drop piece and evaluate position
	private void DropPiece() {

		m_ToSquare = m_HighLightSq;
		m_IsDragging = false;

		// Dropping on the starting square just cancels the drag, with no check and no penalty.
		if (m_FromSquare == m_ToSquare)
			return;

		// The clock stops for every checked drop; DismissMessage restarts it when the resulting
		// message box goes away.
		m_PauseClock = true;

		boolean AnswerRight = IsAnswerRight();

		if (AnswerRight == false) {
			// wrong move...show message box on the puzzle screen.

			if (TIMED_MODE == m_Mode) {
				// Timed mode adds 30 seconds per wrong move, so 00:45 becomes 01:15.
				m_ClockCount += m_TimePenalty;
				m_ClockDisplay = m_ClockCount;
			}

			m_AppMessage = Local.getText(Local.QTJ_CHEP_TRYAGAIN);
			m_DrawTextBox = true;
			m_DismissCount = 0;

			// For these two types the cursor goes back to the solution's from-square, as NextDrill
			// does.
			if (7 == m_PuzzleType || 8 == m_PuzzleType)
				m_HighLightSq = m_Board.m_SolutionFromSq;

		} else if (AnswerRight == true) {

			m_PuzzlesSolved++;

			// The sixth correct answer of a timed round ends it. GetLowestScore returning 0 means
			// no best time yet, so any finish then sets one.
			if (m_MaxSolvedCount == m_PuzzlesSolved
					&& TIMED_MODE == m_Mode) {
				// send screen event to generate high score screen

				int BestTime = m_ChessRMS.GetLowestScore(m_PuzzleType);

				if (m_ClockCount < BestTime || 0 == BestTime) {

					UpdateHighScores(m_ClockCount);
					m_TrophyDisplayed = true;
					m_DismissSec = 3;
					m_DismissCount = 0;
					m_DrawTrophy = true;
					m_DrawHighlightCursors = false;
					m_IsDragging = false;
					m_DrawSolCount = false;
					m_DrawTopScore = false;

				} else {
					m_AppMessage = Local
							.getText(Local.QTJ_CHEP_PLAYAGAIN);
					m_DrawTextBox = true;
					m_DrawHighlightCursors = true;
					// Leaving m_IsDragging set with the from-square kept makes the paint draw the
					// moved piece on the drop square, showing the solved move until the message is
					// dismissed.
					m_IsDragging = true;
					m_DismissCount = 0;
				}
				// The finished time stays on screen in m_ClockDisplay while the count and solved
				// total restart for the next round, and SaveGame(true) drops the stored progress.
				m_ClockDisplay = m_ClockCount;
				m_ClockCount = 0;
				m_SqPainted = true;
				m_PuzzlesSolved = 0;
				SaveGame(true);
				m_Board.IncrementPuzzle();

			} else {
				// more drills to go
				if (CASUAL_MODE == m_Mode) {

					// Casual play keeps no running time, so each solved puzzle restarts the clock
					// and clears saved progress.
					m_ClockCount = 0;
					m_ClockDisplay = m_ClockCount;
					SaveGame(true);

				}

				m_AppMessage = Local.getText(Local.QTJ_CHEP_CORRECT);
				m_DrawTextBox = true;
				m_DrawHighlightCursors = true;
				m_IsDragging = true;
				m_SqPainted = true;
				m_DismissCount = 0;
				// The next puzzle is loaded later: DismissMessage still finds the solved move in
				// m_FromSquare and m_ToSquare and then calls NextDrill.
				m_Board.IncrementPuzzle();
			}
		}
	}

	// load next puzzle and set up internal puzzle variables
	private void NextDrill() {

		m_FromSquare = -1;
		m_ToSquare = -1;
		m_OldHighLightSq = 36;
		m_HighLightSq = 36;
		m_IsDragging = false;

		// Cursor and drag state are reset before the board loads the next puzzle of the current
		// type.
		m_Board.NextPuzzle(m_PuzzleType);

		if (7 == m_PuzzleType || 8 == m_PuzzleType)
			m_HighLightSq = m_Board.m_SolutionFromSq;

	}

	// display message box over puzzle image

	private void DrawText(String TextString, int BoxColour, int BoxBackLight,
			int TextColour, Graphics g) {

		Font font = Font.getDefaultFont();
		int textWidth = font.stringWidth(TextString);
		int textHeight = font.getHeight();

		// Centred in the layout area; the dark shadow rectangle is drawn first and the box 3
		// pixels up and left of it, so the shadow shows along the right and bottom edges.
		int LeftPoint = (m_ScreenWidth / 2) - (textWidth / 2);
		int TopPoint = (m_ScreenHeight / 2) - (textHeight / 2);

		// shadow
		g.setColor(51, 51, 51);

		g.fillRect(LeftPoint, TopPoint, textWidth + 8,
				textHeight + 7);

		g.setColor(BoxColour);
		g.fillRect(LeftPoint - 3, TopPoint - 3, textWidth + 6,
				textHeight + 5);

		g.setColor(255, 255, 102);

		g.drawRect(LeftPoint - 4, TopPoint - 4, textWidth + 7,
				textHeight + 6);

		g.setColor(TextColour);
		g.drawString(TextString, LeftPoint + 2, TopPoint, (Graphics.TOP | Graphics.LEFT));

	}

	// draw game message showing puzzle type, level and play mode
	private void DrawGameSettings(int BoxColour, int TextColour,
			Graphics g) {

		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));

		Font font = g.getFont();

		String Line = Local.getText(GetTypeTextID());
		String Line2 = Local.getText(GetLevelTextID());
		String Line3 = Local.getText(GetModeTextID());

		int textLen = font.stringWidth(Line);
		int textLen2 = font.stringWidth(Line2);
		int textLen3 = font.stringWidth(Line3);
		int maxWidth = (textLen > textLen2) ? textLen : textLen2;
		maxWidth = (maxWidth > textLen3) ? maxWidth : textLen3;
		int textHeight = font.getHeight();

		// The box is sized by the widest of the three lines and three text heights and centred so
		// the middle line sits at the centre of the layout; each line is centred on its own width.
		int LeftPoint = (m_ScreenWidth / 2) - (maxWidth / 2);
		int TopPoint = (m_ScreenHeight / 2) - (textHeight / 2);

		// shadow
		g.setColor(51, 51, 51);

		g.fillRect(LeftPoint, TopPoint - (textHeight + 2),
				maxWidth + 8, (textHeight * 3) + 11);

		g.setColor(BoxColour);
		g.fillRect(LeftPoint - 3, TopPoint - (textHeight + 5),
				maxWidth + 6, (textHeight * 3) + 9);

		g.setColor(255, 255, 102);

		g.drawRect(LeftPoint - 4, TopPoint - (textHeight + 6),
				maxWidth + 7, (textHeight * 3) + 10);

		g.setColor(TextColour);
		g.drawString(Line, (m_ScreenWidth / 2) - (textLen / 2),
				TopPoint - (textHeight + 2), (Graphics.TOP | Graphics.LEFT));
		g.drawString(Line2, (m_ScreenWidth / 2) - (textLen2 / 2),
				TopPoint, (Graphics.TOP | Graphics.LEFT));
		g.drawString(Line3,
				(m_ScreenWidth / 2) - (textLen3 / 2), TopPoint
						+ textHeight + 3, (Graphics.TOP | Graphics.LEFT));

	}

	// Method to perform drop checking
	private boolean IsAnswerRight() {

		// A move counts only if both squares match the single stored solution; any other move is
		// treated as wrong.
		if (m_FromSquare == m_Board.m_SolutionFromSq
				&& m_ToSquare == m_Board.m_SolutionToSq)
			return true;
		else
			return false;

	}

	// Method initializes colour images required for board
	private void InitPuzzleImages() {

		m_WhiteSquareImage = Image.createImage(m_PieceWidth,
				(m_PieceHeight));
		m_BlackSquareImage = Image.createImage(m_PieceWidth,
				(m_PieceHeight));

		Graphics gWSqr = m_WhiteSquareImage.getGraphics();
		Graphics gBSqr = m_BlackSquareImage.getGraphics();

		// Column 6 of the sheet holds the plain squares, white in row 0 and black in row 1;
		// drawing the sheet shifted left and up copies just that cell into each image.
		gWSqr.drawImage(m_Pieces, -6 * m_PieceWidth, 0, Graphics.TOP | Graphics.LEFT);

		gBSqr.drawImage(m_Pieces, -6 * m_PieceWidth, -(m_PieceHeight),
				Graphics.TOP | Graphics.LEFT);

		m_GameImagesInit = true;
	}

	// Method displays correct position image for board
	private void DrawBoard(Graphics g) {

		// The square the dragged piece came from is drawn empty, so during a drag the piece
		// appears only where PaintPuzzleScr draws it under the cursor.
		for (int i = 0; i < 64; i++)
			if (m_Board.m_PieceArray[i] == PieceTypes.BLANK_PIECE || i == m_FromSquare)
				DrawBoardSquare(i, g);
			else
				DrawPiece(i, m_Board.m_PieceArray[i], g);

		g.setColor(255, 255, 102);
		g.drawRect(m_ScreenLPT + m_BrdXOffSet - 1, m_ScreenTPT
				+ m_BrdYOffset - 1, m_PieceWidth * 8 + 1, m_PieceHeight * 8
				+ 1);

	}

	// method displays blank puzzle board
	private void DrawEmptyBoard(Graphics g) {

		for (int i = 0; i < 64; i++)
			DrawBoardSquare(i, g);

		g.setColor(255, 255, 102);
		g.drawRect(m_ScreenLPT + m_BrdXOffSet - 1, m_ScreenTPT
				+ m_BrdYOffset - 1, m_PieceWidth * 8 + 1, m_PieceHeight * 8
				+ 1);

	}

	// Method paints board square containing no piece
	private void DrawBoardSquare(int Square, Graphics g) {

		int Rank = m_Board.GetRow(Square);
		int File = m_Board.GetColumn(Square);

		// A square is white when rank and file share parity, as with rank 0 file 0 or rank 3 file
		// 5.
		if ((File % 2 == 0 && Rank % 2 == 0)
				|| (File % 2 != 0 && Rank % 2 != 0)) {
			g.drawImage(m_WhiteSquareImage, File * m_PieceWidth
					+ m_ScreenLPT + m_BrdXOffSet, Rank * m_PieceHeight
					+ m_ScreenTPT + m_BrdYOffset, Graphics.TOP
					| Graphics.LEFT);
		} else {

			g.drawImage(m_BlackSquareImage, File * m_PieceWidth
					+ m_ScreenLPT + m_BrdXOffSet, Rank * m_PieceHeight
					+ m_ScreenTPT + m_BrdYOffset, Graphics.TOP
					| Graphics.LEFT);
		}
	}

	// Draw board image piece and empty board squares
	private void DrawPiece(Graphics g) {

		// Unlike DrawBoard this also draws the piece on m_FromSquare and adds no outline.
		for (int i = 0; i < 64; i++) {
			if (m_Board.m_PieceArray[i] != PieceTypes.BLANK_PIECE) {

				DrawPiece(i, m_Board.m_PieceArray[i], g);

			} else
				DrawBoardSquare(i, g);
		}

	}

	// Method draws a piece image on the given square
	private void DrawPiece(int Square, int ChessPiece, Graphics g) {

		if (Square < 0 || Square > 63)
			return;
		int OffSetX = 0;
		int OffSetY = 0;

		// pieces 0..5 use the upper two rows of the sprite sheet
		boolean UpperRows = false;
		// Values 0..5 take a column from 0 to 5 in the upper rows; higher values use the lower
		// rows with column ChessPiece % 7, so 8 gives column 1. In each pair of rows the first is
		// for white squares and the second for black, so a piece is copied together with its
		// square background.
		int Piece = (ChessPiece / 6);
		if (Piece < 1)
			UpperRows = true;

		OffSetX = ChessPiece % 7;

		boolean WhiteSquare = m_Board.IsSquareWhite(Square);

		if (UpperRows)
			OffSetY = WhiteSquare ? 0 : 1;
		else
			OffSetY = WhiteSquare ? 2 : 3;

		// The sprite cell is copied into m_PieceCopy first, since drawing the whole shifted sheet
		// straight to the screen would spill neighbouring cells around the square.
		Graphics gPC = m_PieceCopy.getGraphics();

		gPC.drawImage(m_Pieces, -OffSetX * m_PieceWidth, -(OffSetY)
				* m_PieceHeight, Graphics.TOP | Graphics.LEFT);

		g.drawImage(m_PieceCopy, m_Board.GetColumn(Square)
				* m_PieceWidth + m_ScreenLPT + m_BrdXOffSet,
				m_Board.GetRow(Square) * m_PieceHeight + m_ScreenTPT
						+ m_BrdYOffset, Graphics.TOP | Graphics.LEFT);

	}

	// Redraw any board square after leaving that square in a drag state
	private void ReDrawBoardSquare(int Square, Graphics g) {

		// The from-square is drawn empty while its piece is carried; PaintPuzzleScr sets
		// m_FromSquare to -1 first when it wants the piece put back.
		if (m_Board.m_PieceArray[Square] != PieceTypes.BLANK_PIECE
				&& Square != m_FromSquare) {
			DrawPiece(Square, m_Board.m_PieceArray[Square], g);
		} else
			DrawBoardSquare(Square, g);

	}

	// Method defines drawing canvas
	private void DrawDisplayBounds(int BackGroundCol, int BoundsCol, Graphics g) {

		// Clears the whole canvas, then fills the layout area starting one row higher and one
		// pixel taller.
		g.setColor(BackGroundCol);
		g.fillRect(0, 0, m_FullCanvasScreen.getWidth(),
				m_FullCanvasScreen.getHeight());

		g.setColor(BoundsCol);
		g.fillRect(m_ScreenLPT, m_ScreenTPT - 1, m_ScreenWidth,
				m_ScreenHeight + 1);

	}

	// Method draws current solved puzzle count on top left of display
	private void DrawSolvedCount(Graphics g) {

		// Shows the puzzle being worked on, so a fresh round reads 1/6 and its last puzzle 6/6.
		int CurrentCount = m_PuzzlesSolved + 1;

		String DisplayString = CurrentCount + "/"
				+ m_MaxSolvedCount;

		Font TitleFont = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_BOLD, Font.SIZE_SMALL);

		g.setFont(TitleFont);
		g.setColor(0, 0, 153);

		g.fillRect(m_ScreenLPT + m_BrdXOffSet, m_ScreenTPT, TitleFont
				.stringWidth(DisplayString) + 7, TitleFont.getHeight());

		g.setColor(255, 255, 102);
		g.drawString(DisplayString, m_ScreenLPT + m_BrdXOffSet, m_ScreenTPT + 1,
				(Graphics.TOP | Graphics.LEFT));

	}

	// Dismiss pop-message and advance timed mode or continue casual play
	// when message active
	private boolean DismissMessage() {

		// Checked in order: the trophy leads to the score list for the current level, a play-again
		// message restarts the timed round through InitPuzzleScr, and any other message or the
		// settings box resumes play.
		if (m_TrophyDisplayed) {
			m_TrophyDisplayed = false;
			m_DismissCount = 0;
			m_DismissSec = 1;
			// Points the remembered index at this level's entry, so Back from the score list
			// reselects it in the top-scores menu.
			m_LastSelectedMenuIndex = m_Level - 1;
			InitHighScoreDisScr(m_Level);
			return true;
		}

		else if (m_DrawTextBox
				&& m_AppMessage.equals(Local
						.getText(Local.QTJ_CHEP_PLAYAGAIN))) {

			m_AppMessage = "";
			m_DrawTextBox = false;
			m_DismissCount = 0;

			InitPuzzleScr();

			m_FullCanvasScreen.repaint();
			return true;
		}

		else if ((m_DrawTextBox || m_DrawGameSettings)) {
			m_DismissCount = 0;
			m_AppMessage = "";
			m_DrawTextBox = false;
			m_DrawHighlightCursors = true;

			// Dismissing the settings box loads the first puzzle, and NextDrill resets
			// m_FromSquare and m_ToSquare before the answer check. After a correct drop the solved
			// move is still in those fields, so the next puzzle loads here; after a wrong one the
			// same puzzle stays.
			if (m_DrawGameSettings == true) {
				m_DrawGameSettings = false;
				NextDrill();
			}

			if (IsAnswerRight() == true)
				NextDrill();

			m_DrawBoard = true;

			m_FullCanvasScreen.repaint();

			m_PauseClock = false;
			return true;
		}

		return false;

	}

	// Update clock display on timer event
	protected void UpdateClock() {

		// isShown keeps ticks from counting while an Alert or another screen covers the canvas.
		if (m_CurrentScreen == PUZZLE_SCR && m_FullCanvasScreen.isShown()) {

			if ((m_TrophyDisplayed | m_DrawTextBox | m_DrawGameSettings)) {

				// The count is 0 when a message appears, so a normal message goes on the second
				// tick (2 > 1) and the trophy on the fourth (4 > 3).
				m_DismissCount++;
				if (m_DismissCount > m_DismissSec)
					DismissMessage();
			}

			if (!m_PauseClock) {

				m_ClockCount++;
				m_ClockDisplay = m_ClockCount;
			}

			m_FullCanvasScreen.repaint();
			return;

		} else if (m_CurrentScreen == SPLASH_SCR && m_FullCanvasScreen.isShown()) {

			// The splash reuses m_ClockCount; the fourth tick while it is shown takes it past 3
			// and opens the main menu, and InitPuzzleScr later loads the saved clock over it.
			m_ClockCount++;
			m_ClockDisplay = m_ClockCount;

			if (m_ClockCount > 3) {
				DismissSplash();
				return;
			}

		}
	}

	// Method returns string formatted time
	private String FormatTime(long Seconds) {

		// 75 gives 01:15 and 3600 gives 60:00; 6000 seconds or more is at least 100 minutes and
		// shows 99:59.
		long mins = Seconds / 60;
		long secs = Seconds % 60;

		if (mins > 99)
			return "99:59";

		String TimeString = "";
		if (mins < 10)
			TimeString += "0";

		TimeString += mins + ":";

		if (secs < 10)
			TimeString += "0";

		TimeString += secs;
		return TimeString;
	}

	// Draw clock on puzzle board
	private void DrawClock(Graphics g) {

		String ClockString = FormatTime(m_ClockDisplay);

		Font TitleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

		g.setFont(TitleFont);
		g.setColor(0, 0, 153);

		int StartPoint = m_ScreenLPT + (m_ScreenWidth / 2)
				- (TitleFont.stringWidth(ClockString) / 2);

		// In timed mode the clock moves 6 pixels left, sharing the top row with the solved count
		// on the left and the best time on the right.
		if (m_Mode == TIMED_MODE && !m_TrophyDisplayed)
			StartPoint -= 6;

		g.fillRect(StartPoint, m_ScreenTPT, TitleFont
				.stringWidth(ClockString), TitleFont.getHeight());

		g.setColor(255, 255, 102);
		g.drawString(ClockString, StartPoint, m_ScreenTPT + 1,
				(Graphics.TOP | Graphics.LEFT));

	}

	// Draw best time for the current puzzle type on puzzle board
	private void DrawTopScore(Graphics g) {
		int CurrentScore = 0;
		String TopScore = "00:00";

		// Reads the slot whose index is the current type minus one; a slot holding 0 shows 00:00.
		for (int i = 0; i < m_HighScoreArray.length; i++) {

			if (i + 1 == m_PuzzleType) {

				CurrentScore = m_HighScoreArray[i].m_playerTime;
				if (CurrentScore != 0)
					TopScore = FormatTime(CurrentScore);
			}

		}

		Font TitleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

		g.setFont(TitleFont);
		g.setColor(0, 0, 153);

		// Right-aligned so the text ends m_BrdXOffSet pixels in from the right edge of the layout
		// area, mirroring the solved count on the left.
		int LeftPoint = m_ScreenLPT + m_ScreenWidth - m_BrdXOffSet
				- TitleFont.stringWidth(TopScore);

		g.fillRect(LeftPoint, m_ScreenTPT, TitleFont
				.stringWidth(TopScore),
				TitleFont.getHeight());

		g.setColor(255, 255, 102);
		g.drawString(TopScore, LeftPoint, m_ScreenTPT + 1,
				(Graphics.TOP | Graphics.LEFT));

	}

	// Repaint puzzle screen
	protected void PaintPuzzleScr(Graphics g) {

		// Each step draws only what the flags ask for, so an ordinary key repaint touches just the
		// squares around the cursor plus the overlays.
		if (!m_FullCanvasScreen.isShown())
			return;

		if (m_TrophyDisplayed) {
			DrawTrophy(g);
			m_DrawTrophy = false;
		}
		if (m_DrawDisplayBounds) {
			DrawDisplayBounds(153, 153, g);
			m_DrawDisplayBounds = false;
		}
		if (m_DrawBoard) {
			if (m_DrawGameSettings)
				DrawEmptyBoard(g);
			else
				DrawBoard(g);
			m_DrawBoard = false;
		}

		if (!m_SqPainted) {

			// Erases the cursor from the square it left, which lets PuzzleKeyPressed accept the
			// next key.
			ReDrawBoardSquare(m_OldHighLightSq, g);

			m_SqPainted = true;
		}

		if (m_IsDragging) {

			// The carried piece is drawn on the cursor square with that square's background.
			DrawPiece(m_HighLightSq, m_Board.m_PieceArray[m_FromSquare], g);

		}

		// After a wrong drop the piece goes back: the drop square is redrawn, then m_FromSquare is
		// cleared before the source is redrawn so ReDrawBoardSquare paints the piece there rather
		// than an empty square. Clearing m_ToSquare makes this run once.
		if (m_ToSquare != -1 && !IsAnswerRight()) {

			ReDrawBoardSquare(m_HighLightSq, g);
			int tmp = m_FromSquare;
			m_FromSquare = -1;
			ReDrawBoardSquare(tmp, g);
			m_ToSquare = -1;
		}

		// The cursor is red when idle and blue while carrying a piece, with a blue frame also kept
		// on the source square.
		if (m_DrawHighlightCursors) {
			g.setColor(255, 0, 0);
			if (m_IsDragging) {
				g.setColor(0, 0, 255);

			}

			g.drawRect(GetSquareX(m_HighLightSq) + m_ScreenLPT
					+ m_BrdXOffSet, GetSquareY(m_HighLightSq)
					+ m_ScreenTPT + m_BrdYOffset, m_PieceWidth - 1,
					m_PieceHeight - 1);

			if (m_IsDragging && m_HighLightSq != m_FromSquare) {
				g.setColor(0, 0, 255);
				g.drawRect(GetSquareX(m_FromSquare) + m_ScreenLPT
						+ m_BrdXOffSet, GetSquareY(m_FromSquare)
						+ m_ScreenTPT + m_BrdYOffset,
						m_PieceWidth - 1, m_PieceHeight - 1);

			}
		}

		if (m_DrawTextBox) {
			DrawText(m_AppMessage, 153, 0xFFFF66, 0xFFFF66, g);
		}

		if (m_DrawGameSettings)
			DrawGameSettings(153, 0xFFFF66, g);

		if (m_DrawSolCount)
			DrawSolvedCount(g);
		if (m_DrawTopScore)
			DrawTopScore(g);

		// Drawn on every paint and last, so the clock sits above the other overlays.
		DrawClock(g);

	}

	// save game variables before pause and close events
	protected void PausePuzzleGame() {

		// Stops the clock so time does not run while the app is away; StartPuzzleGame restarts it
		// when no message is waiting.
		m_PauseClock = true;
		SaveGame(false);
	}

	// resume application repaint when game is suspended
	protected void StartPuzzleGame() {

		DeviceControl.setLights(0, 100);
		// With the trophy up only the trophy view is restored; otherwise bounds, board and badges
		// are all redrawn and the clock restarts only if no message or settings box is waiting to
		// be dismissed.
		if (m_TrophyDisplayed) {
			m_DrawTrophy = true;
			m_DrawHighlightCursors = false;
			m_DrawSolCount = false;
			m_DrawTopScore = false;
		} else {

			m_DrawBoard = true;
			m_DrawDisplayBounds = true;
			m_DrawHighlightCursors = true;
			if (m_Mode == TIMED_MODE) {
				m_DrawSolCount = true;
				m_DrawTopScore = true;
			}
			if (!m_DrawGameSettings && !m_DrawTextBox)
				m_PauseClock = false;
		}
		m_FullCanvasScreen.repaint();

	}

	// graphics method showing congratulations on solving required number of
	// puzzles
	private void DrawTrophy(Graphics g) {
		Image im = CreateImage("/icons/trophy.png");
		DrawDisplayBounds(102, 102, g);
		// Centred on the layout area over a freshly cleared background.
		g.drawImage(im, (m_ScreenWidth / 2) - ((im.getWidth()) / 2),
				(m_ScreenHeight / 2) - ((im.getHeight()) / 2),
				(Graphics.LEFT | Graphics.TOP));

	}

	// Method saves user score settings
	public void SaveGame(boolean NewDrill) {

		// NewDrill true throws away progress and hides the resume entries; false keeps the live
		// solved count and clock. Either way all five values are written, so setting changes
		// persist through the same call.
		if (NewDrill) {

			m_SavedSolvedCount = 0;
			m_SavedClockCount = 0;
			m_PlayMenu = false;
		} else {
			m_SavedSolvedCount = m_PuzzlesSolved;
			m_SavedClockCount = m_ClockCount;
		}

		m_ChessRMS.ManageUserSettings(m_PuzzleType, m_Mode, m_Level,
				m_SavedSolvedCount, m_SavedClockCount);

	}
	
}
