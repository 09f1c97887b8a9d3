package com.nokia.mid.appl.chep;

import java.io.DataInputStream;
import java.io.InputStream;

public class Local {

	private static Local loc = null;
	
	/**
	 * If the property is absent, "/lang.null" is tried, which fails over to "/lang.xx".
	 */
	public static final String phoneLang = System.getProperty("microedition.locale");
	
	private Local(){
		
	}
	
	/**
	 * Replaces only the first occurrence.
	 */
	private static String replace(String orig,String before,String after){
		int index = orig.indexOf(before);
		if(index < 0){
			return orig;
		}
		return orig.substring(0,index) + after + orig.substring(index + before.length());
		
	}
	
	public synchronized static String getText(int i){
		return getText(i,null); 
	}
	
	/**
	 * The file is reopened on every call. It starts with one 2-byte offset per id, counted from
	 * the start of the file, and each offset points at a UTF string. Example: for id 3 with offset
	 * 200, skip 6, read the short to reach position 8, then skip 192 to land on 200.
	 */
	public synchronized static String getText(int id,String params[])
	{
		DataInputStream stream;
		try {
		
			if(loc == null){
				loc = new Local();
			}
			InputStream in =  loc.getClass().getResourceAsStream("/lang." + phoneLang);
			if(in == null){
				//If file not found, load default
				in =loc.getClass().getResourceAsStream("/lang.xx");
			}
			if(in != null){
				stream = new DataInputStream(in);
			}
			else{
				//No language file found
				return "NoLang";
			}
			stream.skipBytes(id * 2);
			int skip = (stream.readShort() - id * 2) - 2;
			stream.skipBytes(skip);
			String text = stream.readUTF();
			stream.close();
			if (params != null)
			{
				// A single parameter fills "%U"; several fill "%0U", "%1U" and so on, in order.
				if (params.length == 1)
				{
					text = replace(text, "%U", params[0]);
				}
				else
				{
					for (int i = 0; i < params.length; ++i)
					{					
						text = replace(text, "%" + i + "U", params[i]);					
					}
				}
			}
			return text;
		}
		catch (Exception ex) {
			// Any read failure gives "Err", while missing language files give "NoLang".
			return "Err"; 
		}
	}
	
	//list of parts of     Chess Puzzle screens
	public static final short QHJ_CHEP_PART1 = 0;
	public static final short QHJ_CHEP_PART2 = 1;
	public static final short QHJ_CHEP_PART3   = 2;
	//list of questions in     Chess Puzzle screens
	public static final short QTJ_CHEP_AREYOUSURE = 3;		//Are you sure?
	//list of texts in     Chess Puzzle screens
	public static final short QTJ_CHEP_AVOIDMATE = 4;		//Avoid Mate
	public static final short QTJ_CHEP_BACK = 5;		//Back
	public static final short QTJ_CHEP_CASUAL = 6;		//Casual
	public static final short QTJ_CHEP_CHESSPUZZLE = 7;		//Chess Puzzle
	public static final short QTJ_CHEP_CONTINUE = 8;		//Continue
	public static final short QTJ_CHEP_CORRECT = 9;		//Correct
	public static final short QTJ_CHEP_DIFFICULT = 10;		//Difficult
	public static final short QTJ_CHEP_EASY = 11;		//Easy
	public static final short QTJ_CHEP_GAMEMODE = 12;		//Game Mode
	public static final short QTJ_CHEP_INSTRUCTIONS = 13;		//Instructions
	public static final short QTJ_CHEP_LEVEL = 14;		//Level
	public static final short QTJ_CHEP_MATE_IN_1 = 15;		//Mate in 1
	public static final short QTJ_CHEP_MATE_IN_2 = 16;		//Mate in 2
	public static final short QTJ_CHEP_NEWGAME = 17;		//New Game
	public static final short QTJ_CHEP_NEXTPUZZLE = 18;		//Next Puzzle
	public static final short QTJ_CHEP_OK = 19;		//OK
	public static final short QTJ_CHEP_PLAYAGAIN = 20;		//Play Again
	public static final short QTJ_CHEP_PUZZLETYPE = 21;		//Puzzle Type
	public static final short QTJ_CHEP_RESET = 22;		//Reset
	public static final short QTJ_CHEP_SELECT = 23;		//Select
	public static final short QTJ_CHEP_TIMED = 24;		//Timed
	public static final short QTJ_CHEP_TOPSCORES = 25;		//Top Score List
	public static final short QTJ_CHEP_TRYAGAIN = 26;		//Try again
	public static final short QTJ_CHEP_UNGUARDEDPIECE = 27;		//Unguarded Piece
}
