/*
 * Runs the game as a MIDlet: it builds the one game canvas, puts the menu commands on it and turns
 * each command into a change of the canvas's gameState, a form to show, or a sound switch.
 * Choosing Best time stores the current state in the static menuBackState and swaps the menu for a
 * single Quit command; Quit puts the menu back and returns to that state. Help and About are built
 * fresh as forms whose Back returns to the canvas. On destroy the best times are saved before the
 * display is cleared.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MusicBall extends MIDlet implements CommandListener {
	Display display;
	Command newgame;
	Command help;
	Command ranking;
	Command exit;
	Command confirm;
	Command back;
	Command backfp;
	Command about;
	Command soundOn;
	Command soundOff;
	Command quit;
	Form instructionForm, aboutForm;
	GameScreen gameScreen;
	TextField username;
	
	/**
	 * Game state to return to when Quit leaves the best-time screen; it is written only when Best
	 * time is chosen.
	 */
	static int menuBackState = 0;

	public void startApp() {
		// A resume after pauseApp keeps the game in progress and its best times.
		if (gameScreen != null) return;
		display = Display.getDisplay(this);
		gameScreen = new GameScreen(this);
		// Quit and back are both BACK type at priority 1, but quit is placed on the canvas and
		// back only on the help and about forms.
		quit = new Command("Quit", Command.BACK, 1);
		back = new Command("Back", Command.BACK, 1);
		backfp = new Command("Back", Command.SCREEN, 2);
		confirm = new Command("Confirm", Command.SCREEN, 1);
		newgame = new Command("Play", Command.SCREEN, 4);
		soundOff = new Command("Sound Off", Command.SCREEN, 5);
		soundOn = new Command("Sound On", Command.SCREEN, 5);
		help = new Command("Instructions", Command.SCREEN, 4);
		about = new Command("About", Command.SCREEN, 6);
		ranking = new Command("Best time", Command.SCREEN, 7);
		exit = new Command("Exit", Command.SCREEN, 8);

		initCommand();

		display.setCurrent(gameScreen);
	}

	/**
	 * Of the two sound commands, only the one that flips the current NSound.enabled setting is
	 * added.
	 */
	void initCommand() {
		gameScreen.addCommand(newgame);
		gameScreen.addCommand(help);
		gameScreen.addCommand(NSound.enabled ? soundOff : soundOn);
		gameScreen.addCommand(about);
		gameScreen.addCommand(ranking);
		gameScreen.addCommand(exit);
		gameScreen.setCommandListener(this);
	}
	
	/**
	 * Besides clearing the menu it adds quit, which becomes the canvas's way back from the
	 * best-time screen; confirm and backfp are removed by the caller.
	 */
	void removeAllCommand(){
		gameScreen.removeCommand(newgame);
		gameScreen.removeCommand(soundOn);
		gameScreen.removeCommand(soundOff);
		gameScreen.removeCommand(help);
		gameScreen.removeCommand(about);
		gameScreen.removeCommand(ranking);
		gameScreen.removeCommand(exit);
		gameScreen.addCommand(quit);
	}
	
	void removeBackfpCommand(){
		gameScreen.removeCommand(backfp);
	}

	void showHelp() {

		instructionForm = new Form("Instructions");

		StringBuffer buffer = new StringBuffer();
		buffer.append("Rearrange the color balls in different containers into same color sequence(The empty space will not be counted in the sequence).");
		buffer.append("  Use the clip to shuffle the color balls. Press arrow key DOWN to pick up a ball or release a ball.");
		buffer.append("  Press arrow key LEFT and RIGHT to move to another container.");
		buffer.append(" Try to complete the task as quickly as you can and see if you can make a new record.");
		buffer.append(" \nThis game is created and designed by Northwind Studio.");
		instructionForm.append(buffer.toString());
		instructionForm.addCommand(back);
		instructionForm.setCommandListener(this);
		display.setCurrent(instructionForm);
	}

	void showAbout() {

		aboutForm = new Form("About");
		StringBuffer buffer = new StringBuffer();
		buffer.append("Name:\n");
		buffer.append("Cyber Sphere\n\n");
		buffer.append("Developer:\n");
		buffer.append("Northwind Studio\n\n");
		buffer.append("Version:\n");
		buffer.append("1.0.1");
		aboutForm.append(buffer.toString());
		aboutForm.addCommand(back);
		aboutForm.setCommandListener(this);
		display.setCurrent(aboutForm);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == quit) {
			// Example: choosing Best time during level setting stores that state, so Quit here
			// re-adds Confirm and Back along with the menu; from the front page only the menu
			// returns, and from any other state Back is added too.
			gameScreen.removeCommand(quit);
			initCommand();
			if(menuBackState==GameScreen.GAMESTATE_LEVELSETTING) {
				gameScreen.addCommand(confirm);
				gameScreen.addCommand(backfp);				
			} else if (menuBackState!=GameScreen.GAMESTATE_FRONTPAGE)gameScreen.addCommand(backfp);				
			gameScreen.gameState = menuBackState;
			display.setCurrent(gameScreen);
		}else
		if (c == exit)
			gameScreen.gameState = GameScreen.GAMESTATE_WAIT;
		else if (c == ranking) {
			removeAllCommand();
			gameScreen.removeCommand(confirm);
			gameScreen.removeCommand(backfp);
			// Saved before the state changes so that Quit can return to where the player was.
			menuBackState = gameScreen.gameState;
			gameScreen.gameState = GameScreen.GAMESTATE_TOPSCORE;
			display.setCurrent(gameScreen);
		} else if (c == newgame) {
			gameScreen.addCommand(confirm);
			gameScreen.addCommand(backfp);
			gameScreen.newGame();
			display.setCurrent(gameScreen);
		} else if (c == confirm) {
			gameScreen.removeCommand(confirm);
			gameScreen.chooseLevel();
			display.setCurrent(gameScreen);
		} else if (c == help) {
			showHelp();
		} else if (c == about) {
			showAbout();
		} else if (c == back) {
			// Both forms are dropped because the next Instructions or About builds a new one.
			instructionForm = null;
			aboutForm = null;
			display.setCurrent(gameScreen);
		} else if(c == backfp){
			gameScreen.removeCommand(backfp);
			gameScreen.gameState = GameScreen.GAMESTATE_FRONTPAGE;
			display.setCurrent(gameScreen);
		} else if(c == soundOn){
			// enabled is static in NSound, so this switches sound for every instance.
			gameScreen.ns.enabled = true;
			// Background music (id 6) restarts at once only while a game is running; otherwise
			// only the flag changes.
			if(gameScreen.gameState == GameScreen.GAMESTATE_RUNNING)
				gameScreen.ns.play(6,"audio/midi");
			gameScreen.removeCommand(soundOn);
			gameScreen.addCommand(soundOff);
		}else if(c == soundOff){
			gameScreen.ns.enabled = false;
			gameScreen.ns.stop();
			gameScreen.removeCommand(soundOff);
			gameScreen.addCommand(soundOn);
		}
	}

	protected void destroyApp(boolean arg0) {	
		// Best times are written out before the display is released.
		gameScreen.saveRank();
		display.setCurrent(null);
		notifyDestroyed();
	}

	protected void pauseApp() {
	}
}
