/*
 * Runs a ball-sorting puzzle on a MIDP canvas. Each set is a ring of ten slots holding colored
 * balls and gaps, and the player must make every other set read the same cyclic color sequence as
 * set 0. The paint method acts as the game loop: it advances a gameState machine through front
 * page, gate and door transitions, play, scores, game over and exit, and while playing it also
 * advances a runningState machine that rotates, picks up, drops and shifts between sets.
 * keyPressed only sets level, currentSetNum, shiftDirection and runningState, and the next paint
 * acts on them. The running frame counter is also the score, and the lowest time per level is kept
 * in rankScore and read and written through MusicBallRMS.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends Canvas 
{
	Run run;
	Thread thread;
	MIDlet midlet;
	Random random;
	NSound ns = new NSound();
	
	/**
	 * Logical screen size; every drawing helper resets the clip to this full rectangle after
	 * drawing one sprite frame.
	 */
	static final int SCREEN_HEIGHT = 183;
	static final int SCREEN_WIDTH = 176;

	// game state
	static final int GAMESTATE_MBOUNCE = 1;
	static final int GAMESTATE_LOADING = 2;
	static final int GAMESTATE_FRONTPAGE = 3;
	static final int GAMESTATE_OPENGATE = 4;
	static final int GAMESTATE_LEVELSETTING = 5;
	static final int GAMESTATE_OPENDOOR = 6;
	static final int GAMESTATE_RUNNING = 7;
	static final int GAMESTATE_TOPSCORE = 8;
	static final int GAMESTATE_GAMEOVER = 9;
	static final int GAMESTATE_WAIT = 10;
	static final int GAMESTATE_EXIT = 11;
	/**
	 * Current top-level scene, read by paint and keyPressed; paint itself moves it forward through
	 * the timed transitions.
	 */
	int gameState = GAMESTATE_FRONTPAGE;
	int tmpState = GAMESTATE_FRONTPAGE;

	// Image 
	Image motorola;
	Image ballImg;
	Image fanImg;
	Image clipImg;
	Image[] ufoImg = new Image[2];
	Image nosImg;
	Image bigNosImg;
	Image selImg;
	Image bgImg01;
	Image bgImg02;
	Image fpLImg;
	Image fpRImg;
	Image lightLImg;
	Image lightRImg;
	Image doorLImg;
	Image doorRImg;
	Image beginner;
	Image intermediate;
	Image advanced;
	Image levelLImg;
	Image levelRImg;
	Image newrecordImg;
	Image taskcompletedImg;
	Image timeexpiredImg;
	Image mah;
	Image scorebg;
	Image hiscorebg;
	
	MusicBallRMS rank;
	/**
	 * Best (lowest) finishing time for levels 0, 1 and 2; 9999 means no record, so any game
	 * finished below 9999 sets one.
	 */
	int[] rankScore={9999,9999,9999};
	/**
	 * Slots for up to four sets of ten; set n owns indices n*10 to n*10+9, and a color of -1 marks
	 * an empty slot.
	 */
	Ball[] ball = new Ball[40];
	final int diffX =60;
	final int diffY = 70; // location of the first machine on screen
	/**
	 * Slots per set; a set can never hold more than ten balls.
	 */
	final int setBallNo = 10;
	/**
	 * Sub-states while playing: MOVING repeats until a key changes it, SHIFT and PICKUP return to
	 * MOVING after one paint, STOP goes to PICKUP or DROPDOWN, and DROPDOWN returns to MOVING
	 * unless the puzzle is solved.
	 */
	final int RUNSTATE_MOVING = 0;
	final int RUNSTATE_STOP = 1;
	final int RUNSTATE_PICKUP =2;
	final int RUNSTATE_DROPDOWN =3;
	final int RUNSTATE_SHIFT=4;
	/**
	 * Running frame count shown on screen; it is also the score, so lower is better, and reaching
	 * 9999 ends the round as time expired.
	 */
	int timer = 0;
	int frame = 0; // frame counter for the scene transitions
	int level = 0;
	/**
	 * Number of active sets, set to 2 + level by chooseLevel, so 2, 3 or 4.
	 */
	int totalSets = 2;
	int totalBalls=0;
	int currentSetNum = 0;
	/**
	 * Flips between -1 and 1 on each MOVING paint to choose between the two animation frames;
	 * balls rotate only on the 1 frames.
	 */
	int turnFlag = -1;
	/**
	 * Fan animation frame, counting down 2, 1, 0 and wrapping back to 2.
	 */
	int fanFlag =2;
	int runningState = RUNSTATE_MOVING;
	/**
	 * True while the clip carries upBallColor above the machine.
	 */
	boolean holdBall = false;
	/**
	 * Filled by countBallInSet, which only adds, so reset must zero it first.
	 */
	int[] ballNumInSet={0,0,0,0}; // number of balls in each set 
	int upBallColor = -1; // the color of the ball being picked up
	int shiftDirection=0; // flag for the left or right set number to indicate in the running scene
	int whatResult = 0; // flag for indicating what the result string will be in the scene RESULT: 0 - Task Completed, 1-New Record, 2-Time expired

	/**
	 * Every sprite strip is loaded inside one try block, so an exception on any image skips all
	 * later loads and leaves those fields null.
	 */
	private void loadImage()
	{
		try {
			ballImg = Image.createImage("/ball.png");
			fanImg = Image.createImage("/fan.png");
			ufoImg[0] = Image.createImage("/ufo1.png");
			ufoImg[1] = Image.createImage("/ufo2.png");
			clipImg = Image.createImage("/clip.png");
			nosImg = Image.createImage("/number.png");
			bigNosImg = Image.createImage("/bignumber.png");
			bgImg01 = Image.createImage("/bg01.png");
			bgImg02 = Image.createImage("/bg02.png");
	
			// Frontpage
			fpLImg = Image.createImage("/frontpage/fpL.png");
			fpRImg = Image.createImage("/frontpage/fpR.png");
			lightLImg = Image.createImage("/frontpage/lightL.png");
			lightRImg = Image.createImage("/frontpage/lightR.png");
			
			//select
			doorLImg = Image.createImage("/select/doorL.png");
			doorRImg = Image.createImage("/select/doorR.png");
			beginner = Image.createImage("/select/beginner.png");
			intermediate = Image.createImage("/select/intermediate.png");
			advanced = Image.createImage("/select/advanced.png");
			levelLImg = Image.createImage("/select/levelL.png");
			levelRImg = Image.createImage("/select/levelR.png");
			
			//result
			newrecordImg = Image.createImage("/newrecord.png");
			taskcompletedImg = Image.createImage("/taskcompleted.png");
			timeexpiredImg = Image.createImage("/timeexpired.png");
			mah = Image.createImage("/mah.png");
			scorebg = Image.createImage("/scorebg.png");
			hiscorebg = Image.createImage("/hiscorebg.png");
			selImg = Image.createImage("/sel.png");
		} catch (Exception e) {
		}
	}
	/**
	 * The left arrow shows unless the first set is current, the right unless the last is; both
	 * come from one strip, the left clip showing its first five columns and the right clip, placed
	 * five pixels past the image origin, the next five.
	 */
	private void paintSel(Graphics g)
	{
		if (currentSetNum != 0) {
			g.setClip(43, 93, 5, 7);
			g.drawImage(selImg, 43, 93, g.TOP|g.LEFT);
		}
		if (currentSetNum != totalSets -1) {
			g.setClip(126, 93, 5, 7);
			g.drawImage(selImg, 121, 93, g.TOP | g.LEFT);
		}
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	
	}
	
	/**
	 * Reports a solved puzzle: every set must hold exactly nine balls, and each set after the
	 * first must contain set 0's colors in the same cyclic order, from any rotation and skipping
	 * gaps. Example: set 0 reading A,B,C,... matches a set 1 reading C,-1,A,B,... once the scan
	 * reaches A there.
	 */
	private boolean checkWin()
	{
		int[] tmpColorArray = new int[9];
		int n,k;
		int tmpTopColor = -1;
		int tmpColorNum = 0;
		int[] ifMatch= {0,0,0};
		int tmpStartNo, tmpBallNo;
		
		if(checkBallNum() == true)
		{
		// get the top ball 's color
		
		for (k=0;k<setBallNo;k++)
		{
			// tmpTopColor ends as the first non-empty color in set 0, because it is reassigned
			// while it is still -1.
			if (tmpTopColor == -1)
				tmpTopColor = ball[k].color; 
			// Collects set 0's nine colors in slot order, skipping the gap; this is the reference
			// sequence.
			if (ball[k].color != -1 && tmpColorNum < 9)
			{
				tmpColorArray[tmpColorNum] = ball[k].color;
				tmpColorNum ++;
			
		
				// the top ball's color in the first set has already been found in tmpTopColor
			}
		}
		
		// For each other set, walks its slots cyclically from the first, looking for the
		// reference's first color; at each hit compareSets checks the whole ring from there, and
		// the walk stops on a match or after one full lap.
		for(n=1;n<totalSets;n++)
		{
			tmpStartNo = n*setBallNo;
			tmpBallNo = n*setBallNo;
			while (ifMatch[n-1] == 0 && tmpBallNo<(n+1)*setBallNo)
			{
			
				if (ball[tmpBallNo].color == tmpTopColor)
				{// to compare each ball from this start ball to see if this set matches.
					if (compareSets(tmpBallNo,n, tmpColorArray)==true)
					{
						ifMatch[n-1] = 1;
					}
					else
					{
						tmpBallNo ++ ;
						if(tmpBallNo >=(n+1)*setBallNo)
							tmpBallNo = n*setBallNo;
						// Returning to the starting slot means every rotation failed, so this set
						// stays unmatched.
						if (tmpBallNo == tmpStartNo)
							break;
					}
				}
				else
				{
					tmpBallNo ++ ;
					if(tmpBallNo >=(n+1)*setBallNo)
						tmpBallNo = n*setBallNo;
					if (tmpBallNo == tmpStartNo)
						break;
				}
			}
		}// end of for

		// Flags for sets 1 to totalSets-1 must all be 1; flags beyond totalSets stay 0 and are not
		// consulted.
		switch(totalSets)
		{
		case 2:
			if ((ifMatch[0]) == 1)
			{
			return true;
			}
			else
			{
			return false;
			}
		case 3:
			if ((ifMatch[0] == 1) && (ifMatch[1] == 1))
			{	
			return true;
			}
			else
			{
			return false;
			}
		case 4:
			if ((ifMatch[0] == 1) && (ifMatch[1] == 1) && (ifMatch[2] == 1))
			{	
			return true;
			}
			else
			{
			return false;
			}
		}
		}
	return false;
	}
	
	/**
	 * Reads up to nine non-empty colors cyclically from _tmpBallNo inside set _setNum, stopping
	 * after one lap, then compares them position by position with _colorArray; entries not filled
	 * stay 0.
	 */
	boolean compareSets(int _tmpBallNo, int _setNum, int[] _colorArray)
	{
		int i, tmpBallNo, matchTopNum, tmpArrayNum;
		int[] tmpArray = new int[9];
		boolean ballMatched = false;
		tmpArrayNum = 0;
		tmpBallNo = _tmpBallNo;
		matchTopNum = _tmpBallNo;
		
		while(ballMatched==false && tmpArrayNum < 9)
		{
			if (ball[tmpBallNo].color != -1)
			{
				tmpArray[tmpArrayNum] = ball[tmpBallNo].color;
				tmpArrayNum ++;
				tmpBallNo ++;
			}
			else
			{
				tmpBallNo ++ ;
			}
			if(tmpBallNo >=(_setNum+1)*setBallNo)
				tmpBallNo = _setNum*setBallNo;
			if (tmpBallNo == matchTopNum)
				break;
		}
	
		for(i=0;i<9;i++)
		{
			if (_colorArray[i] != tmpArray[i])
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Draws n as digit zero-padded digits from a strip: type 0 uses 4-pixel cells 5 apart, type 1
	 * uses 7-pixel cells 8 apart. Each cell is clipped and the strip shifted left by the digit
	 * times the cell width; for n=42, digit 4, type 0 the text is "0042" and the last 2 is clipped
	 * at x+15 with the strip drawn at x+7.
	 */
	private void paintNum(Graphics g, int n, int digit, int x, int y, int type)
	{
		String str = n+"";
		while(digit > str.length() )
		{
			str = "0"+str;
		}
		for (int i=0; i < digit; i++)
		{
			if(type==0)
			{
				g.setClip(x + i*5, y, 4, 7);
				g.drawImage(nosImg, x+i*5-(Integer.parseInt(str.charAt(i)+""))*4, y, 20);
			}
			else if(type==1)
			{
				g.setClip(x + i*8, y, 7, 11);
				g.drawImage(bigNosImg, x+i*8-(Integer.parseInt(str.charAt(i)+""))*7, y, 20);
			}
		}
	    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}
	
	/**
	 * Counts non-empty slots per set and returns true only when each of the totalSets sets holds
	 * exactly nine; because rearrangeBall moves gaps between sets, a set can hold eight or ten.
	 */
	boolean checkBallNum()
	{
		int[] tmpNum={0,0,0,0};
		int i;
			for(i=0;i<totalBalls;i++)
			{
				if (ball[i].color != -1)
				{
					tmpNum[ball[i].setNo] ++;
				}
			}
			switch(totalSets)
			{
				case 2:
					if(tmpNum[0]==9 && tmpNum[1]==9)
					return true;
					break;
				case 3:
					if(tmpNum[0]==9 && tmpNum[1]==9 && tmpNum[2]==9)
					return true;
					break;
				case 4:
					if(tmpNum[0]==9 && tmpNum[1]==9 && tmpNum[2]==9 && tmpNum[3]==9)
					return true;
					break;
			}
		return false;
	}//end of checkBallNum
	
	/**
	 * Allocates all 40 Ball objects once, which initBall later reuses, starts the Run worker,
	 * loads images and stored top scores, then plays music track 0 on the front page.
	 */
	public GameScreen(MIDlet midlet)
	{
		int i;
		
		this.midlet = midlet;
		for(i=0;i<40;i++)
		{
			ball[i] = new Ball();
		}
		random = new Random();
		run = new Run(this);
		thread = new Thread(run);
		thread.start();
		loadImage();
		
		rank=new MusicBallRMS();
		getRank();
		
		gameState = GAMESTATE_FRONTPAGE;

        ns.play( 0, "audio/midi" );

	}
	
	/**
	 * Restores per-round state; rankScore and gameState are left alone.
	 */
	void reset()
	{
		
		holdBall=false;
		timer = 0;
		frame = 0;
		level = 0;
		totalSets = 2;
		totalBalls=0;
		currentSetNum = 0;
		turnFlag = -1;
		fanFlag =2;
		runningState =RUNSTATE_MOVING;
		ballNumInSet[0]=0;
		ballNumInSet[1]=0;
		ballNumInSet[2]=0;
		ballNumInSet[3]=0;
		upBallColor=-1;
		shiftDirection=0;
		whatResult = 0;
	}
	
	/**
	 * Builds a level: marks totalSets*10 slots in use, fills set 0 with nine random colors from 0
	 * to 7 and a gap in slot 9, copies that into every other set so the pool holds totalSets
	 * copies of set 0's colors, then shuffles across all sets and recounts. Level 1 gives 30 slots
	 * with 27 balls and 3 gaps.
	 */
	void initBall()
	{
		int i;
		int j;
		// make balls for existence
		for (i=0; i<40; i++)
		{
			ball[i].inUse = false;
		}
		
		totalBalls = totalSets*setBallNo;
		for (i=0;i<totalBalls;i++)
		{
			ball[i].inUse = true;
		}
		// 	init the first machine
		for (i=0; i<9; i++)
		{
			if(ball[i].inUse==true)
			{
				ball[i].color = getRand(8); // the color of the first nine balls are random at the beginning
				ball[i].setNo = 0;
				ball[i].setPos = i;
			}
		}
		// the tenth slot starts empty
		ball[9].color = -1;
		ball[9].setNo = 0;
		ball[9].setPos = 9;
		
		// make all the sets the same as the first one 
		for (i=1;i<totalSets;i++)
		{
			for (j=i*setBallNo;j<i*setBallNo+setBallNo;j++)
			{
				ball[j].color = ball[j-setBallNo*i].color;
				ball[j].setNo = i;
				ball[j].setPos = ball[j-setBallNo*i].setPos;
			}
		}
		// Shuffling happens before counting so the tallies reflect balls and gaps that crossed
		// sets.
		rearrangeBall();
		this.countBallInSet();
	}// end of init
	
	// count the ball number in each set;
	void countBallInSet()
	{
		// Adds each non-empty slot to its set's tally without clearing first.
		int i;
		for(i=0;i<totalBalls;i++)
		{
			if(ball[i].color != -1)
			{
			ballNumInSet[ball[i].setNo]++;
			}
		}
	}
	
	// mix up the balls
	void rearrangeBall()
	{
		// Swaps each slot's color with a random slot among all totalBalls; only colors move, so
		// setNo and setPos stay with the slot.
		int i,index, tmpColor;
		
		for (i=0;i<totalBalls;i++)
		{
			index = getRand(totalBalls);
			tmpColor = ball[i].color;
			ball[i].color = ball[index].color;
			ball[index].color = tmpColor;
		}
	}// end of rearrange
	
	//move the UFO
	void moveUFO()
	{
		
		// Rotates the current set's colors one slot toward higher indices, the last slot wrapping
		// into the first: [c0..c9] becomes [c9,c0..c8], gaps included.
		int i, tmpColor;
		tmpColor = ball[setBallNo+currentSetNum*setBallNo-1].color;
		for(i=(setBallNo+currentSetNum*setBallNo-1); i>=(currentSetNum*setBallNo+1);i--)
		{
			ball[i].color = ball[i-1].color;
		}
		ball[currentSetNum*setBallNo].color = tmpColor;
	}
	
	// to pick up one ball from the set.
	boolean pickUpBall()
	{
		// Only the set's first slot has setPos 0, so only that ball can be lifted; if it is a gap,
		// nothing changes and false is returned.
		int i;
		for (i=setBallNo*currentSetNum;i<=setBallNo*currentSetNum+setBallNo-1;i++)
		{
			if (ball[i].setPos==0 && ball[i].color != -1)
			{
				upBallColor = ball[i].color;
				ball[i].color = -1;
				ballNumInSet[currentSetNum]--;
				holdBall = true;
				return true;
			}
		}
		return false;
	}
	
	//to insert one ball to the set.
	boolean insertBall()
	{
		
		
		// Puts the held color in the set's first slot and pushes each following ball up one until
		// the first gap takes the last displaced color: [A,B,-1,...] holding X becomes
		// [X,A,B,...]. A count below ten guarantees a gap, and the loop stops at the last slot at
		// the latest.
		int i;
		
			if (ballNumInSet[currentSetNum] < setBallNo)
			{
				for(i=setBallNo*currentSetNum;ball[i].color != -1 && i<=setBallNo*currentSetNum+setBallNo-2;i++)
				{
					int tmpColor;
					
					tmpColor = ball[i].color;
					ball[i].color = upBallColor;
					upBallColor = tmpColor;
				}
				
				ball[i].color=upBallColor;
				upBallColor = -1;
				holdBall = false;
				ballNumInSet[currentSetNum]++;
				return true;
		}
		return false;
	}
	
	// paint the front page
	private void paintFrontpage(Graphics g, int diff)
	{
		// diff moves the left halves left and the right halves right, so a rising diff opens the
		// front page like a gate.
		g.drawImage(fpLImg, 0-diff, 0, 20);// paint the image on the logic screen
		g.drawImage(lightLImg, 25+26-diff, 57, 20);
		g.drawImage(fpRImg, 29+60+diff, 0, 20);
		g.drawImage(lightRImg, 32+77+diff, 57, 20);
	};

	// paint the level selecting scene
	private void paintDoor(Graphics g, int diff)
	{
		g.drawImage(doorLImg, 0-diff, 0, 20);
		g.drawImage(doorRImg, 28+36+diff, 0, 20);
		
	}
	
	/**
	 * Only the current level's label is drawn, on its own row; the intermediate label slides the
	 * opposite way from the other two.
	 */
	private void paintSelection(Graphics g, int diff)
	{
		g.drawImage(levelLImg, 0-diff, 60, 20);
		g.drawImage(levelRImg, 28+18+diff, 81, 20);
		switch(level){
		case 0:
			g.drawImage(beginner, 27+22-diff, 61, 20);
			break;
		case 1:
			g.drawImage(intermediate, 28+22+diff, 82, 20);
			break;
		case 2:
			g.drawImage(advanced, 27+22-diff, 103, 20);
			break;
		}
	};

	/**
	 * Each sprite helper clips to one frame and shifts its strip left by no frame widths (62 here,
	 * 52 for the UFO, 17 for the fan, 34 for the clip), then restores the full-screen clip.
	 */
	void paintMah(int mahX, int mahY, Graphics g,int no)
	{
		g.setClip(-5+mahX, -6+mahY, 62, 60);
		g.drawImage(mah, -5+mahX-no*62, -6+mahY, 20);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}
	
	private void paintUFO(int ufoX, int ufoY, Graphics g, int no, int ufoNo)
	{
		g.setClip(0+ufoX,0+ufoY,52,37);
		g.drawImage(ufoImg[ufoNo],0+ufoX-no*52, 0+ufoY, 20);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	private void paintFan(int fanX, int fanY, Graphics g, int no)
	{
		g.setClip(16+fanX, 8+fanY, 17, 13);
		g.drawImage(fanImg,16+fanX-no*17, 8+fanY, 20);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	};
	
	private void paintClip(int clipX, int clipY, Graphics g, int no)
	{
		g.setClip(8+clipX, -40+clipY, 34, 44);
		g.drawImage(clipImg,8+clipX-no*34+1, -40+clipY, 20);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	};
	
	// paint the balls of horizontal line machine
	private void paintBall(int x, int y, Graphics g, int upDown, int setNo)
	{
		// Places each ball of set setNo at one of ten fixed ring offsets from (x,y) chosen by
		// setPos; upDown picks the second table for alternate frames. A gap (color -1) shifts the
		// strip 9 pixels right of its clip, so nothing shows.
		int i;
		int tmpX, tmpY;
		
		
		for(i=0;i<totalBalls;i++) 
		{
			if (ball[i].setNo==setNo)
			{
				tmpX = 0;
				tmpY = 0;
				switch(ball[i].setPos)
				{
					case 0:
						if(upDown==0){tmpX=21;tmpY=0;}
						else {tmpX=27;tmpY=0;}
						break;
					case 1:
						if(upDown==0){tmpX=31;tmpY=2;}
						else {tmpX=35;tmpY=4;}
						break;
					case 2:
						if(upDown==0){tmpX=38;tmpY=7;}
						else {tmpX=39;tmpY=11;}
						break;
					case 3:
						if(upDown==0){tmpX=39;tmpY=14;}
						else {tmpX=37;tmpY=18;}
						break;
					case 4:
						if(upDown==0){tmpX=33;tmpY=21;}
						else {tmpX=28;tmpY=23;}
						break;
					case 5:
						if(upDown==0){tmpX=22;tmpY=24;}
						else {tmpX=16;tmpY=23;}
						break;
					case 6:
						if(upDown==0){tmpX=11;tmpY=22;}
						else {tmpX=7;tmpY=18;}
						break;
					case 7:
						if(upDown==0){tmpX=5;tmpY=15;}
						else {tmpX=4;tmpY=11;}
						break;
					case 8:
						if(upDown==0){tmpX=5;tmpY=8;}
						else {tmpX=8;tmpY=4;}
						break;
					case 9:
						if(upDown==0){tmpX=11;tmpY=2;}
						else {tmpX=16;tmpY=0;}
						break;
				}//end of switch
				g.setClip(tmpX+x, tmpY+y, 9, 8);
				g.drawImage(ballImg,tmpX+x-ball[i].color*9, tmpY+y, 20);
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			}//end of if 
		}//end of for
		
	};

	// paint the game
	public void paint(Graphics g) 
	{
		// Each call draws one frame and advances the scene, so the transitions last a set number
		// of paints, counted in frame from 0.
		switch (gameState) 
		{
		case GAMESTATE_FRONTPAGE:
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			paintFrontpage(g,0);
			break;
		case GAMESTATE_OPENGATE:
			frame++;
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			// Frames 1 to 8 lower a cyan band 20 pixels per frame; from frame 9 the front-page
			// halves part 20 pixels per frame over the level menu, which takes over once frame 13
			// is drawn.
			if(frame <=8)
			{
				g.setColor(128,255,255);
				
				g.fillRect(0, 0, SCREEN_WIDTH, 20*frame);
				paintFrontpage(g, 0);
			}
			else
			{
				
				paintDoor(g,0);
				paintSelection(g,0);
				paintFrontpage(g, (frame - 8)*20);
			}
			if (frame>12)
			{
				gameState=GAMESTATE_LEVELSETTING;
			}
			break;
		case GAMESTATE_LEVELSETTING:
			paintDoor(g,0);
			paintSelection(g,0);
			break;
		case GAMESTATE_OPENDOOR:
			
			// The play screen is drawn under the doors; frames 1 to 3 slide the level labels out,
			// frames 4 to 7 slide the doors apart, then play starts with track 6.
			g.drawImage(bgImg01, 0, 0, 20);
			paintMah(diffX, diffY, g, 1);
			paintUFO(diffX, diffY, g, 1, 0);
			paintBall(diffX, diffY, g, 0, currentSetNum);
			paintUFO(diffX, diffY,  g, 0, 0);
			paintFan(diffX, diffY, g, fanFlag);
			paintClip(diffX, diffY-5, g, 2);
			g.drawImage(bgImg02, 0, 0, 20);
			paintSel(g);
			paintNum(g,currentSetNum,1,47,117,1);
			paintNum(g,timer,4,109,116,0);
			
			frame++;
			if(frame<4)
			{
			paintDoor(g,0);
			paintSelection(g, frame*20);
			}
			else
			{
				paintDoor(g,(frame-3)*20);
			}
			
			if(frame>6)
			{
				gameState = GAMESTATE_RUNNING;
				ns.play(6, "audio/midi");
			}
			break;
		case GAMESTATE_RUNNING:
			//paint up 
			g.drawImage(bgImg01, 0, 0, 20);
			
			switch(runningState)
			{
			// Balls rotate only on the second of each pair of frames, so colors advance one slot
			// per two paints.
			case  RUNSTATE_MOVING:
				paintMah(diffX, diffY, g, 0);
				if (turnFlag==-1)
				{
					// UFO frame 1 is drawn before the balls and frame 0 after, so the balls sit
					// between the two layers.
					paintUFO(diffX, diffY, g, 1, 0);
					paintBall(diffX, diffY, g, 0, currentSetNum);
					paintUFO(diffX, diffY,  g, 0, 0);
					paintFan(diffX, diffY, g, fanFlag);
				}
				else
				{
					paintUFO(diffX, diffY, g, 1, 1);
					paintBall(diffX, diffY, g, 1, currentSetNum);
					paintUFO(diffX, diffY,  g, 0, 1);
					paintFan(diffX, diffY, g, fanFlag);
					moveUFO();
				}
				
				turnFlag *=-1;
				fanFlag --;
				if (fanFlag < 0)
				{
					fanFlag =2;
				}
				// The held ball is drawn at a fixed point above the machine, raised with the clip.
				if(holdBall==true)
				{
					paintClip(diffX, diffY-15, g, 0);
					g.setClip(81, 55, 9, 8);
					g.drawImage(ballImg,81-9*upBallColor, 55, 20);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				}
				else
				{
					paintClip(diffX, diffY-10, g, 2);
				}
			
				break;
			case RUNSTATE_STOP:
				paintMah(diffX, diffY, g, 1);
				paintUFO(diffX, diffY, g, 1, 0);
				paintBall(diffX, diffY, g, 0, currentSetNum);
				paintUFO(diffX, diffY,  g, 0, 0);
				paintFan(diffX, diffY, g, fanFlag);
				// Holding a ball, STOP lowers and inserts it; otherwise the clip opens and the
				// next paint lifts the first slot's ball.
				if (holdBall==true)
				{
					paintClip(diffX, diffY-5, g, 0);
					g.setClip(81, 65, 9, 8);
					g.drawImage(ballImg,81-9*upBallColor, 65, 20);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					
					if (this.insertBall()==true)
					{
						runningState = RUNSTATE_DROPDOWN;
						holdBall = false;
					}
				}
				else
				{
					paintClip(diffX, diffY-5, g, 1);
					runningState =RUNSTATE_PICKUP;
				}
				break;
			case RUNSTATE_PICKUP:
				paintMah(diffX, diffY, g, 1);
				paintUFO(diffX, diffY, g, 1, 0);
				paintBall(diffX, diffY, g, 0, currentSetNum);
				paintUFO(diffX, diffY,  g, 0, 0);
				paintFan(diffX, diffY, g, fanFlag);
				paintClip(diffX, diffY, g, 0);
				
				// The return value is not checked: an empty first slot just goes back to MOVING
				// with nothing held.
				this.pickUpBall();
				runningState =RUNSTATE_MOVING;
				break;
			case RUNSTATE_DROPDOWN:
				paintMah(diffX, diffY, g, 1);
				paintUFO(diffX, diffY, g, 1, 0);
				paintBall(diffX, diffY, g, 0, currentSetNum);
				paintUFO(diffX, diffY,  g, 0, 0);
				paintFan(diffX, diffY, g, fanFlag);
				paintClip(diffX, diffY-5, g, 2);
				
				// Solving ends the round; a time below the level's record replaces it and shows
				// New Record (whatResult 1), otherwise Task Completed (0).
				if (checkWin() == true)
				{//  win! all sets are completed

						gameState = GAMESTATE_GAMEOVER;
						frame=0;
						if(this.updateRank(timer)==true)
						{
							whatResult = 1;
							ns.play(4, "audio/midi");
							vibration();
						}
						else
						{
							whatResult = 0;
							ns.play(5, "audio/midi");
							vibration();
						}
				}
				else
				{
					runningState =RUNSTATE_MOVING;
					
				}
				
				break;
			case RUNSTATE_SHIFT:
				// shiftDirection -1 means currentSetNum was already lowered, so the newly chosen
				// set is drawn at x 0 and the one just left at x 120; direction 1 mirrors this.
				if (shiftDirection==-1)
				{
					paintMah(0, diffY, g, 1);
					paintUFO(0, diffY, g, 1, 0);
					paintBall(0, diffY, g, 0, currentSetNum);
					paintUFO(0, diffY,  g, 0, 0);
					paintFan(0, diffY, g, fanFlag);
					if (currentSetNum+1<= totalSets-1)
					{
						paintMah(120, diffY, g, 1);
						paintUFO(120, diffY, g, 1, 0);
						paintBall(120, diffY, g, 0, currentSetNum+1);
						paintUFO(120, diffY,  g, 0, 0);
						paintFan(120, diffY, g, fanFlag);
					}
				}
				else if (shiftDirection==1)
				{
					if (currentSetNum-1 >=0)
					{
						paintMah(0, diffY, g, 1);
						paintUFO(0, diffY, g, 1, 0);
						paintBall(0, diffY, g, 0, currentSetNum-1);
						paintUFO(0, diffY,  g, 0, 0);
						paintFan(0, diffY, g, fanFlag);
					}
					paintMah(120, diffY, g, 1);
					paintUFO(120, diffY, g, 1, 0);
					paintBall(120, diffY, g, 0, currentSetNum);
					paintUFO(120, diffY,  g, 0, 0);
					paintFan(120, diffY, g, fanFlag);
				}
				
				if(holdBall==true)
				{
					paintClip(diffX, diffY-15, g, 0);
					g.setClip(81, 55, 9, 8);
					g.drawImage(ballImg,81-9*upBallColor, 55, 20);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				}
				else
				{
					paintClip(diffX, diffY-10, g, 2);
				}
				
				runningState = RUNSTATE_MOVING;

				break;
			}
			g.drawImage(bgImg02, 0, 0, 20);
			paintSel(g);
			paintNum(g,currentSetNum,1,47,117,1);
			// timer is drawn and then incremented, so the score counts running paints; reaching
			// 9999 ends the round as Time Expired.
			paintNum(g,timer++,4,109,116,0);
			if(timer>=9999)
			{   
				gameState=GAMESTATE_GAMEOVER;
				frame=0;
				whatResult=2;
				ns.play(3, "audio/midi");
				vibration();
			}

			break;
		case GAMESTATE_TOPSCORE:
			g.drawImage(bgImg01, 0, 0, 20);
			
			// Anchor 17 is TOP|HCENTER, centering each label and score backdrop on its x.
			g.drawImage(beginner, 79, 43,17);
			g.drawImage(hiscorebg, 88, 42, 17);
			g.drawImage(intermediate, 79, 78, 17);
			g.drawImage(hiscorebg, 88, 77, 17);
			g.drawImage(advanced, 79, 113, 17);
			g.drawImage(hiscorebg, 88, 112, 17);
			paintNum(g,rankScore[0],4,114,47,0);
			paintNum(g,rankScore[1],4,114,82,0);
			paintNum(g,rankScore[2],4,114,117,0);
				
			break;
		case GAMESTATE_GAMEOVER:
			// Frames 1 to 3 redraw the final board with the result panel sliding in 10 pixels per
			// frame; later frames hold it at rest, and after frame 16 the front page returns.
			frame++;
			if(frame<4)
			{
				g.drawImage(bgImg01, 0, 0, 20);
				paintMah(diffX, diffY, g, 1);
				paintUFO(diffX, diffY, g, 1, 0);
				paintBall(diffX, diffY, g, 0, currentSetNum);
				paintUFO(diffX, diffY,  g, 0, 0);
				paintFan(diffX, diffY, g, fanFlag);
				paintClip(diffX, diffY-5, g, 2);
				g.drawImage(bgImg02, 0, 0, 20);
				paintSel(g);
				paintNum(g,currentSetNum,1,47,117,1);
				paintNum(g,timer,4,109,116,0);
				paintResult(g,frame*10);
			}
			else{
				paintResult(g,30);
			}
			
			if(frame>15)
			{
				gameState = GAMESTATE_FRONTPAGE;
				ns.play(0, "audio/midi");
				((MusicBall) midlet).removeBackfpCommand();
			}
			break;
		case GAMESTATE_WAIT:
			// WAIT shows its message for one paint, then the next paint, in EXIT, destroys the
			// MIDlet.
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, SCREEN_WIDTH, 213);
			g.setColor(0, 0, 0);
			g.drawString("Please wait...", SCREEN_WIDTH/2, 50, Graphics.HCENTER  | Graphics.TOP);
			
			gameState=GAMESTATE_EXIT;
			break;
		case GAMESTATE_EXIT:
			((MusicBall) midlet).destroyApp(true);
			break;
		}
	}

	/**
	 * x from 10 to 30 slides the doors and score panel inward; at 30 the left door sits at 0 and
	 * the right at 64, and only New Record also shows the time.
	 */
	void paintResult(Graphics g, int x)
	{
		g.drawImage(doorLImg, 0+x-30, 0, 20);
		g.drawImage(doorRImg, 28+36-x+30, 0, 20);
		
		g.drawImage(scorebg, 0+x-30, 70, 20);
		switch(whatResult)
		{
		case 0:
			g.drawImage(taskcompletedImg, 27+11+x-30, 86, 20);
			break;
		case 1:
			g.drawImage(newrecordImg, 27+16+x-30, 86, 20);
			paintNum(g,timer,4,27+88+x-30,87,0);
			break;
		case 2:
			g.drawImage(timeexpiredImg, 27+23+x-30, 86, 20);
			break;
		}
		
	}
	
	private boolean isTouch(int srcX, int srcY, int srcW, int srcH,int dstX, int dstY, int dstW, int dstH)
	{
		/*
		 * srcX,srcY是第一个物件坐标
		 * srcW,srcH是第一个物件范围大小
		 * dstX,dstY是第2个物件坐标
		 * dstW,dstH是第2个物件范围大小
		 */
		boolean ret = false;
		// Strict comparisons mean shared edges do not count: a 10-wide box at x 0 and another at x
		// 10 do not touch.
		if (srcX < (dstX + dstW)
             && (srcX + srcW) > dstX
             && srcY < (dstY + dstH)
             && (srcY + srcH) > dstY)
		{
			ret = true;
		}
		return ret;
	}
	
	protected void keyReleased(int keyCode)
	{
		getGameAction(keyCode);
	}

	/**
	 * Clears round state, selects beginner and plays the gate transition with track 1.
	 */
	void newGame()
	{
		
		this.reset();
		level = 0;
		gameState = GAMESTATE_OPENGATE;
		ns.play(1, "audio/midi");
		frame = 0;
		
		fanFlag = 2;
	}
	void chooseLevel()
	{
		// Level 0, 1 or 2 gives 2, 3 or 4 sets; initBall sizes the board from totalSets, so it
		// must run after this line.
		totalSets = 2+level;
		initBall();
		gameState =GAMESTATE_OPENDOOR;
		frame = 0;
		
	};
	
	// handle keyboard events
	public void keyPressed(int keyCode)
	{
			// Keys act only in the level menu and during play; in play, moves and drops are taken
			// only in MOVING, so a key pressed during a one-paint sub-state is dropped.
			int gameAction = getGameAction(keyCode);
			switch (gameState) 
			{
			case GAMESTATE_LEVELSETTING:
				// UP and DOWN keep level within 0 to 2.
				if(gameAction==UP)
				{
					if(level>0)
					{
						level--;
					}
				}
				else if(gameAction==DOWN)
				{
					if (level<2)
					{
						level++;
					}
				}
				break;
			case GAMESTATE_RUNNING:
				if(gameAction==LEFT)
				{
					switch (runningState)
					{
					case RUNSTATE_MOVING:
						if (currentSetNum>0)
						{
							currentSetNum--;
							shiftDirection = -1;
							runningState = RUNSTATE_SHIFT;
						}
						break;
					case RUNSTATE_STOP:
						
						break;
					default:
						
						break;
					}
				}
				else if (gameAction==RIGHT)
				{
					switch (runningState)
					{
					case RUNSTATE_MOVING:
						if (currentSetNum<totalSets-1)
						{
							currentSetNum++;
							shiftDirection = 1;
							runningState = RUNSTATE_SHIFT;
						}
						break;
					case RUNSTATE_STOP:
						
						break;
					default:
						
						break;
					}
				}
				else if (gameAction==DOWN)
				{
					switch (runningState)
					{
					case RUNSTATE_MOVING:
						// With a ball held, DOWN is ignored when the set already has ten balls, so
						// insertBall always finds a gap.
						if(holdBall==true)
						{
							if (ballNumInSet[currentSetNum]<setBallNo)
							{
								runningState = RUNSTATE_STOP;
								
							}
						}
						else
						{
							runningState = RUNSTATE_STOP;
						}
						break;
					case RUNSTATE_STOP:
						
						break;
					default:
						
						break;
					}
				}
				break;
			default:
				break;
			}
			

	}

	// get a random number between 0 and bound
	private int getRand(int bound) {
		// nextInt() % bound lies between -(bound-1) and bound-1, so the absolute value is 0 to
		// bound-1; -13 % 8 is -5, giving 5.
		return Math.abs(random.nextInt() % bound);
	}
	
	// check if get the new rank
	private boolean updateRank(int score)
	{
		// The score must be strictly below the level's record; a tie keeps the old one.
		if (score<rankScore[level])
		{
			rankScore[level]=score;
			return true;
		}
		return false;
		
	}// end of updaterank
	
	// save the ranking data
	void saveRank()
	{
		// Writes the three records under indexes 1 to 3, then calls exit on the store object.
		int i;
		for(i=0;i<3;i++)
		{
			rank.setData(rankScore[i],(i+1));
		}
		rank.exit();
	}
	
	// get the top scores from rms
	private void getRank() 
	{
		// Copies the first three stored values over rankScore.
		int [] data;
		int i;
		
		data=rank.getData();
		for(i=0;i<3;i++)
		{
			rankScore[i]=data[i];
		}
	}
	
	// reset time scores to 9999, the empty slot that any finished game beats
	void resetTopScores()
	{
		// Only the in-memory array changes; saveRank must run to store it.
		int i;
		for (i=0;i<3;i++)
		{
			rankScore[i] = 9999;
		}
		
	}
	
	/**
	 * Vibrates the MIDlet's display for 1500 milliseconds.
	 */
	void vibration()
	{
		((MusicBall) midlet).display.vibrate(1500);
	}

}//end of class
