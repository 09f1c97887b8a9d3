/*
 * A MIDlet that shows a splash screen, then a list of puzzle names taken from the "gameList"
 * application property. Choosing a puzzle sets storeName and starts a background thread (run) that
 * loads it into the canvas, either from a saved record store of that name or from the bundled
 * resource of that name. Saving encodes the canvas puzzle as one '$'-separated text record, and
 * parsePuzzle reads the same format back. The canvas listens for commands on all three screens and
 * calls back into openPuzzle, saveGame, showGameList and the alerts. storeName links the chosen
 * game, its record store and its resource path, so openPuzzle must set it before any load, save or
 * delete.
 */
package com.cynetra.crossword.game.midp;

import com.cynetra.crossword.model.Clue;
import com.cynetra.crossword.model.Puzzle;
import com.cynetra.midp.ui.SplashScreen;
import com.cynetra.midp.util.StringTable;
import com.cynetra.midp.util.StringTokenizer;
import com.cynetra.midp.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Crossword extends MIDlet implements Runnable{

  StringTable strings;
	Display display;
	CrosswordCanvas canvas;
	Command quitCommand;
	Command saveCommand;
	Command deleteCommand;
	Command helpCommand;
	Command aboutCommand;
	Command questionCommand;
	Command exitCommand;
	Command solveCommand;
	Command unsolveCommand;
	Command cheatCommand;
	Command yesCommand;
	Command noCommand;
	Command checkCommand;
	Command uncheckCommand;
	Command selectCommand;
	Vector gameNames;
	List gameList;
	List saveConfirmList;
	boolean started;
	private Displayable pausedScreen;

	/**
	 * The first record added to a new record store gets ID 1, so this is the ID that saveGame's
	 * addRecord creates and that setRecord and getRecord later use.
	 */
	int recordId=1;

  int defaultMode=1;
  /**
   * Used both as the record store name and as the resource path under the root.
   */
  String storeName="";

  /** Creates the commands, the game list and the canvas. */
	public Crossword() {
		// Any exception is only printed, so a failure part way leaves later fields null.
		try{
			display=Display.getDisplay(this);
      strings=StringTable.load("CrosswordStrings");
			quitCommand=new Command(strings.get("quit.command"),Command.SCREEN,1);
			questionCommand=new Command(strings.get("question.command"),Command.SCREEN,3);
			saveCommand=new Command(strings.get("save.command"),Command.SCREEN,4);
			deleteCommand=new Command(strings.get("delete.command"),Command.SCREEN,5);
			solveCommand=new Command(strings.get("solve.command"),Command.SCREEN,6);
			unsolveCommand=new Command(strings.get("unsolve.command"),Command.SCREEN,7);
			cheatCommand=new Command(strings.get("cheat.command"),Command.SCREEN,8);
			checkCommand=new Command(strings.get("check.command"),Command.SCREEN,9);
			uncheckCommand=new Command(strings.get("uncheck.command"),Command.SCREEN,10);

			selectCommand=new Command(strings.get("select.command"),Command.SCREEN,11);

			exitCommand=new Command(strings.get("exit.command"),Command.EXIT,97);
			helpCommand=new Command(strings.get("help.command"),Command.HELP,98);
			aboutCommand=new Command(strings.get("about.command"),Command.HELP,99);
      
			yesCommand=new Command(strings.get("yes.command"),Command.SCREEN,1);
			noCommand=new Command(strings.get("no.command"),Command.SCREEN,2);


			canvas=new CrosswordCanvas(this);
			gameNames=new Vector();
			loadGameNames(gameNames);
			String [] gameNamesArray=new String[gameNames.size()];
			gameNames.copyInto(gameNamesArray);
			gameList=new List(strings.get("title"),List.IMPLICIT,gameNamesArray,null);
			gameList.addCommand(selectCommand);

			gameList.addCommand(helpCommand);
			gameList.addCommand(aboutCommand);
			gameList.addCommand(exitCommand);

			// A single item repeating the title, with yes and no commands to answer it.
			saveConfirmList=new List(strings.get("shouldSave.title"),List.IMPLICIT,new String[]{strings.get("shouldSave.title")},null);
			saveConfirmList.addCommand(yesCommand);
			saveConfirmList.addCommand(noCommand);


			canvas.addCommand(helpCommand);
			canvas.addCommand(aboutCommand);
			canvas.addCommand(exitCommand);
			canvas.addCommand(questionCommand);
			canvas.addCommand(quitCommand);

			// Save and delete are not added here: run adds one of them after loading, and
			// showGameList removes both.
			canvas.addCommand(solveCommand);

            canvas.addCommand(cheatCommand);
			canvas.addCommand(checkCommand);

			// The canvas is the listener for the game list and the save prompt too, so every
			// command is handled in one place.
			canvas.setCommandListener(canvas);
			gameList.setCommandListener(canvas);   
			saveConfirmList.setCommandListener(canvas);
		}catch(Exception e){
			e.printStackTrace();
		}    
	}


	public void destroyApp(boolean unconditional) {
		notifyDestroyed();

	}

	/**
	 * Remembers the current screen so that startApp can restore it on resume.
	 */
	public void pauseApp() {
		pausedScreen=display.getCurrent();

	}


	public void startApp() {
		// started separates the first start, which shows the splash, from a resume.
		if(!started){
			started=true;
      Image image=null;
			Image image2=null;
      try{
        image=Image.createImage("/splash.png");
      }catch(Exception e){
			}
			try{
        image2=Image.createImage("/splash2.png");
      }catch(Exception e){
			}
      String[] splash1Text=null;
			Vector text=new Vector(4);
      text.addElement(getAppProperty("MIDlet-Name"));
      // Keys splash1.text1, splash1.text2 and so on are read until one returns null. The MIDlet
      // name is always the first line, so the text is used only when at least one extra line
      // exists.
      for(int i=1;strings.get("splash1.text"+i)!=null; i++){
        text.addElement(strings.get("splash1.text"+i));
      }

      if(text.size()>1){
        splash1Text=new String[text.size()];
        text.copyInto(splash1Text);
      }


      SplashScreen splash;
			// With a second image the splashes are chained: the first hands over to the second,
			// which hands over to the game list.
			if(image2==null){
        splash=new SplashScreen(Display.getDisplay(this),gameList,image,splash1Text,2500);
      }else{
				SplashScreen splash2=new SplashScreen(Display.getDisplay(this),gameList,image2,null,2500);
        splash=new SplashScreen(Display.getDisplay(this),splash2,image,splash1Text,2500);
      }
			Display.getDisplay(this).setCurrent(splash);

		}else{
			if(pausedScreen!=null){
				Display.getDisplay(this).setCurrent(pausedScreen);
			}else{
				Display.getDisplay(this).setCurrent(gameList);
			}
			pausedScreen=null;
		}
	}

	private void loadGameNames(Vector vector){
		// Names are split at ';' and underscores become spaces, so "Easy_One;Hard" gives "Easy
		// One" and "Hard".
		StringTokenizer t=new StringTokenizer(getAppProperty("gameList"),";",false);
		while(t.hasMoreTokens()){
			vector.addElement(StringUtil.replace(t.nextToken(),"_"," "));
		}

	}

	public void openPuzzle(String name){
		storeName=name;
		display.setCurrent(canvas);
		// The canvas is shown first, and the reading and parsing in run happen off the calling
		// thread.
		new Thread(this).start();      
	}

	public void showAbout(){
		Alert alert=new Alert(strings.get("about.title"));
		alert.setTimeout(Alert.FOREVER);
    StringBuffer buffer=new StringBuffer(strings.get("title"));
    buffer.append("\nversion ");
    buffer.append(getAppProperty("MIDlet-Version"));
    buffer.append("\nlocale ");
    buffer.append(System.getProperty("microedition.locale"));
    buffer.append("\nby Acme Puzzles");
    buffer.append("\nwww.acmepuzzles.example");
		alert.setString(buffer.toString());
		display.setCurrent(alert);
	}
	public void showHelp(){
		Alert alert=new Alert(strings.get("help.title")); 
		alert.setTimeout(Alert.FOREVER);
		// Placeholders {0} and {1} in the help text become the device's names for the pound and
		// star keys.
		alert.setString(StringUtil.replace(StringUtil.replace(strings.get("help.text"),"{0}",canvas.getKeyName(Canvas.KEY_POUND)),"{1}",canvas.getKeyName(Canvas.KEY_STAR)));
		display.setCurrent(alert);
	}



  
	/**
	 * An existing store has record 1 overwritten. A new store is created with one added record,
	 * and the delete command is offered. On failure the store is closed and deleted, which also
	 * removes this game's save, and the exception is rethrown to the caller.
	 */
	public void saveGame() throws Exception { 
		RecordStore store=null;    
		try{
			byte [] bytes=encodePuzzle(canvas.puzzle,false);
			if(storeExists()){
				store=RecordStore.openRecordStore(storeName,false);
				store.setRecord(recordId,bytes,0,bytes.length);
			}else{
				store=RecordStore.openRecordStore(storeName,true);
				store.addRecord(bytes,0,bytes.length);
				canvas.addCommand(deleteCommand);
      }
    }catch(Exception e){
      try{
        store.closeRecordStore();
  			deleteStore();
      }catch(Exception e2){
      }
      throw e;
    }finally{
		  try{
        store.closeRecordStore();
  	  }catch(Exception e){
  	  }
    }
	}

	public void deleteStore(){
		try{
			RecordStore.deleteRecordStore(storeName);
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	public void showGameList(){
		display.setCurrent(gameList);
		canvas.removeCommand(deleteCommand);
		canvas.removeCommand(saveCommand);
	}
	public void showSaveConfirm(){
		display.setCurrent(saveConfirmList);
	}
	private boolean storeExists(){
		RecordStore store=null;
    boolean exists=false;
		try{
			// Opening with create set to false throws when no store exists, so exists stays false.
			// Closing a null store then throws inside finally, and that exception is swallowed.
			store=RecordStore.openRecordStore(storeName,false); 
      exists=store!=null;
		}catch(Exception e){
		}finally{
      try{
        store.closeRecordStore();
  	  }catch(Exception e){
	  }
		}
    return exists;
	}



  private InputStream openStoreStream() throws Exception{
    RecordStore store=null;

		try{
      store=RecordStore.openRecordStore(storeName,false);
      // getRecord returns a copy of the data, so the stream stays readable after finally closes
      // the store.
      byte[] arr=store.getRecord(recordId);
      store.getNextRecordID();
      return new ByteArrayInputStream(arr);
    }finally{
		  try{
        store.closeRecordStore();
  	  }catch(Exception e){
  	  }
    }


  }



	public void run(){
		canvas.setState(5);
    InputStream is=null;
		boolean saveGameExists=true;
		try{
      // The saved record is tried first and the bundled resource second.
      saveGameExists=storeExists();
      if(saveGameExists){
        is=openStoreStream();
      }
      if(is==null){
        //no saved game,create a new one from file
        is=getClass().getResourceAsStream("/"+storeName);
      }
			loadPuzzle(is);
		}catch(Exception e){
			// A failed saved game shows an alert announcing the fallback, then the bundled puzzle
			// is tried. If that also fails, the thread waits 3 seconds and shows the final error,
			// which returns to the list.
			showLoadError(true,saveGameExists);
			if(saveGameExists){
				//try the original:
				try{
					// The saved record was read from memory, so the bundled stream takes its place and
					// the finally block closes it.
					is=getClass().getResourceAsStream("/"+storeName);
					loadPuzzle(is);
				}catch(Exception e2){
					try{
						Thread.currentThread().sleep(3000);
					}catch(Exception e3){
					}
					showLoadError(false,saveGameExists);
					return;
				}        
			} else {
				showLoadError(false,saveGameExists);
				return;

			}
    }finally{
			try{
				is.close();
			}catch(Exception e){
			}
    }

		// After a successful load, a game with a save offers delete and one without a save offers
		// save.
		if(storeExists()){
			canvas.addCommand(deleteCommand);
		}else{
			canvas.addCommand(saveCommand);
		}
	}

	/**
	 * fallbackFollows true means another load attempt follows; false ends loading and returns to the game
	 * list after 3 seconds.
	 */
	void showLoadError(boolean fallbackFollows,boolean saveGameExists){
		// The load.fallbackSaved suffix is used only when another attempt follows and a save
		// exists. This method sleeps on the loading thread, not the UI thread.
		Alert alert=new Alert(strings.get("error.title"));
		alert.setString(strings.get("load.ErrorText")+
			(fallbackFollows&&saveGameExists?strings.get("load.fallbackSaved"):strings.get("load.fallback")));
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);

		// no fallback left: return to the game list
		if(!fallbackFollows){
			canvas.setState(3);        
			try{
				Thread.currentThread().sleep(3000);
			}catch(Exception e){
			}

			showGameList();
		}
	}
	/**
	 * Parsing fills a fresh puzzle, so if parsePuzzle throws, the canvas keeps its current puzzle.
	 */
	void loadPuzzle(InputStream is) throws Exception{
		Puzzle puzzle=new Puzzle();        
		parsePuzzle(is,puzzle);
		canvas.setPuzzle(puzzle);
    canvas.previousView();
	}
	/**
	 * The format is width$height$-$, then six fields per across clue, then |$, then six fields per
	 * down clue. A 5 by 5 grid whose across clue 1 sits at row 0, column 0, with text Cat, answer
	 * TABBY and no entries, begins "5$5$-$1$0$0$Cat$TABBY$ $|$". getBytes uses the default
	 * encoding, which matches the default InputStreamReader in parsePuzzle.
	 */
	public static byte[]encodePuzzle(Puzzle puzzle,boolean delete){
		StringBuffer sb=new StringBuffer(67*5+1);
		sb.append(puzzle.width).append("$").append(puzzle.height).append("$").append("-").append("$") ;
    for (int i=0; i<puzzle.acrossClues.length; i++){
      appendClue(puzzle.acrossClues[i],sb);
    }    
		sb.append('|').append("$");
    for (int i=0; i<puzzle.downClues.length; i++){
      appendClue(puzzle.downClues[i],sb);
    }
		return sb.toString().getBytes();
	}

  private static void appendClue(Clue clue,StringBuffer sb){
		sb.append(clue.getNumber()).append("$");            
		sb.append(clue.row).append("$");
		sb.append(clue.column).append("$");
		sb.append(clue.text).append("$");
		sb.append(clue.getAnswer()).append("$");
		String value=clue.getEntries();
		// Empty entries are written as a single space so no field between separators is empty, keeping
		// the six tokens per clue that readClue reads.
		sb.append((value.equals("")?" ":value)).append("$");
  }




	public static void parsePuzzle(InputStream is,Puzzle puzzle) throws Exception{
		InputStreamReader reader=new InputStreamReader(is);
		StringTokenizer tokenizer=new StringTokenizer(StringUtil.readAll(reader),"$",false);
		// The third token is the "-" placeholder and is skipped.
		puzzle.setSize(Integer.parseInt(tokenizer.nextToken()),Integer.parseInt(tokenizer.nextToken()));tokenizer.nextToken();
      Clue across, down;
      // Across clues are read up to the "|" marker, and down clues are then read to the end of the
      // tokens.
      while((across=readClue(puzzle,tokenizer,Clue.ACROSS))!=null){
        puzzle.addClue(across);
      }
      while((down=readClue(puzzle,tokenizer,Clue.DOWN))!=null){
        puzzle.addClue(down);
      }
	}

	/**
	 * Returns null at the end of the tokens or at the "|" marker. Otherwise it takes five more
	 * tokens, and any NumberFormatException propagates up to the catch in run.
	 */
	private static Clue readClue(Puzzle puzzle,StringTokenizer t,byte dir){
		if(!t.hasMoreTokens()){
			return null;
		}
		String index=t.nextToken();
		if(index.equals("|")){
			return null;
		}
    String row=t.nextToken();
    String col=t.nextToken();
		String text=t.nextToken();
    String answer=t.nextToken();
		String entries=t.nextToken();
		Clue clue=new Clue(puzzle,dir,text,entries);
    clue.initialize(Integer.parseInt(index),Integer.parseInt(row),Integer.parseInt(col), answer);
    return clue;
	}
  
}
