/*
 * Runs a tile-based top-down shooter on a canvas with two threads. A key-polling thread ORs key
 * bits into shared masks every 16 ms. The game thread in run() takes those masks about every 100
 * ms, advances the state machine in updateState, moves the player, enemies, bullets, missiles and
 * bomb while in state 16, and then draws. Nearly all game state is kept in static fields that both
 * threads and paint read; only the key masks are exchanged under a lock on GameScreen.class. Tiles
 * are drawn straight into the back buffer, while moving sprites are queued as id/x/y triples and
 * drawn by flushSprites. Positions use 12-unit logical tiles that are drawn as 18-pixel tiles.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable, CommandListener, PlayerListener {
    /**
     * Receives the text of the exception that ended run(), just before that thread repaints and
     * stops.
     */
    public String errorMessage="";
    public boolean isPlaying=false;

    /**
     * These commands are swapped by state: okCommand while in the menu, pauseCommand while
     * playing, and resumeCommand with menuCommand while paused.
     */
    public Command pauseCommand,resumeCommand,menuCommand,exitCommand,okCommand;
    /**
     * Looks up single strings by keys such as "commands.pause". getTexts returns the line groups
     * used by the end, bonus, instructions and about screens.
     */
    public TextResources texts;
    public String areaLabel;
    public String goLabel;
    public String hitLabel;

    public static int limitL;
    public static int limitM;
    public static int limitN;
    public static int limitO;
    /**
     * The pending masks are filled by the polling thread. Each tick copies them into keysHeld and
     * keysTapped and clears them, so a key pressed and released between two ticks still counts
     * once.
     */
    public static int keysHeld;
    public static int pendingKeys;
    public static int keysTapped;
    public static int pendingTaps;
    public static int frameFlag;
    public static java.util.Random random;
    /**
     * Holds the screen-flow code that updateState and paint switch on. The values used are the
     * even numbers 0 to 28, plus 50 for instructions and 51 for about.
     */
    public static int state;
    /**
     * Acts as a handshake. The second switch in run() sets it to 1 once a state's work is done,
     * such as loading a level or saving the high score, and updateState waits for it before moving
     * on.
     */
    public static int stateChanged;
    /**
     * Counts ticks for timed transitions. During play it cycles 0 to 5, and drawHud uses that
     * cycle to blink its label.
     */
    public static int stateTimer;
    /**
     * Set to 1 by the play loop when the level goal is met. updateState then advances the level on
     * the next tick.
     */
    public static int levelDone;
    /**
     * Ranges 0 to 29. Stage is levelIndex/6+1 and area is levelIndex%6+1. Levels where
     * (levelIndex+1)%6==0 (indexes 5, 11, 17, 23, 29) are cleared by destroying every enemy
     * instead of reaching the top row.
     */
    public static int levelIndex;
    public static int lives;
    public static int bombs;
    public static int deaths;
    public static int hits;
    public static int shots;
    /**
     * 2 is alive, 4 is hit this tick, and 6 is dying, which respawns when playerTimer runs out.
     */
    public static int playerMode;
    /**
     * Facing for sprites: 0 up, 1 down, 2 left, 3 right, 4 hit. The sprite id is 14+playerDir.
     */
    public static int playerDir;
    /**
     * While non-zero, input and playerMode handling are skipped and the value counts down one per
     * tick. It holds the 20-tick death pause.
     */
    public static int playerTimer;
    /**
     * Ticks of immunity after a respawn. drawPlayer skips odd values, so the player blinks while
     * it runs down.
     */
    public static int invulnTimer;
    public static int playerX;
    public static int playerY;
    public static int animFrame;
    public static int fireCooldown;
    /**
     * Four enemy slots kept in parallel arrays indexed by slot. enemyState is 0 empty, 2 active, 4
     * hit, 6 dying and 8 waiting to respawn. A non-zero enemyDelay freezes the slot's update until
     * it counts down.
     */
    public static int[] enemyState;
    public static int[] enemyType;
    public static int[] enemyDir;
    public static int[] enemyDelay;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyTurn;
    public static int[] enemyAnim;
    public static int[] enemyAxis;
    /**
     * Packed respawn tile: column in the high nibble, row in the low nibble.
     */
    public static int[] enemySpawn;
    public static int[] enemyRespawns;
    /**
     * Four player bullet slots; state 0 is free and 2 is flying.
     */
    public static int[] bulletState;
    public static int[] bulletX;
    public static int[] bulletY;
    public static int[] bulletDir;
    public static int[] bulletTimer;
    /**
     * Eight enemy missile slots; state 0 is free and 2 is flying.
     */
    public static int[] missileState;
    public static int[] missileX;
    public static int[] missileY;
    public static int[] missileDir;
    public static int[] missileTimer;
    public static int[] missileFlyLevel;
    /**
     * 0 means no bomb, 2 rising and 4 exploding.
     */
    public static int bombState;
    public static int bombX;
    public static int bombY;
    public static int bombFrame;
    public static int score;
    public static int highScore;
    public static int bonusTimer=0;
    public static int menuIndex;
    public static int bonus;
    public static String drawText;
    /**
     * Indexed [row][column], 10 rows by 8 columns, with values 0 to 15 taken from level nibbles.
     * canMove treats 11 and above as walkable, and tiles 14 and 15 are drawn as plain fills.
     */
    public static int[][] tileMap;
    /**
     * Flags tiles that sprites covered this frame, so redrawDirty repaints them next frame and
     * erases the old sprites.
     */
    public static int[][] dirtyMap;
    public static short lastKey=-1;
    public static boolean soundOn=true;
    public static long lastTickTime;
    public static short lastInput=0;
    /**
     * Filled from /img/<i>.png. Indexes 0 to 13 are tile images; the rest are sprite ids used by
     * the draw queue and the screens.
     */
    public static Image[] images=new Image[42];
    /**
     * 0 means sounds play. The menu toggles it between 0 and 1.
     */
    public static int soundMuted;
    public static int spriteFlagA=0;
    public static byte[] spriteBuffer=new byte[64];
    public static int spriteFlagB=0;
    /**
     * Holds triples of sprite id, x and y in logical units. queueSize is the next free index, so
     * 300 entries hold 100 sprites per flush.
     */
    public static short[] drawQueue=new short[300];
    public static int queueSize=0;
    public static Font font;
    public static Thread keyPollThread;
    /**
     * Makes the next redrawDirty repaint all 80 tiles once. It is set when play starts.
     */
    public boolean redrawAll=false;
    /**
     * One slot per sound number, indexed like loopCounts and soundNames.
     */
    private Player[] players;

    private static final int[] loopCounts=new int[]{-1,1,1,1,-1,1};//number of repeats, -1: repeat infinitely
    private int[] soundVolumes=new int[6];
    public int selectedSound=-1;
    public wolfs midlet;
    private static final String[] soundNames=new String[]{"0","1","2","3","4","5"};
    /**
     * Counts ticks on the end screen (state 22). Once it passes 50, the game returns to the menu.
     */
    public int tick=0;
    /**
     * Both threads loop while this is true; exitGame clears it.
     */
    public boolean running;
    public boolean paused;
    private boolean soundStarted=false;
    private int soundIndex=0;

    /**
     * Allocates the fixed-size slot arrays, loads images, texts and commands, then starts the
     * polling thread and the game thread. The do-while loops in run() hard-code 4 enemies, 4
     * bullets and 8 missiles, so the array sizes here must match those counts.
     */
    public GameScreen(wolfs midlet) {

        this.midlet=midlet;

        limitL=120;
        limitM=120;
        limitN=120;
        limitO=120;

        random=new java.util.Random();
        state=0;
        stateChanged=0;
        frameFlag=0;
        enemyState=new int[4];
        enemyType=new int[4];
        enemyDir=new int[4];
        enemyDelay=new int[4];
        enemyX=new int[4];
        enemyY=new int[4];
        enemyTurn=new int[4];
        enemyAnim=new int[4];
        enemyAxis=new int[4];
        enemySpawn=new int[4];
        enemyRespawns=new int[4];
        bulletState=new int[4];
        bulletX=new int[4];
        bulletY=new int[4];
        bulletDir=new int[4];
        bulletTimer=new int[4];
        missileState=new int[8];
        missileX=new int[8];
        missileY=new int[8];
        missileDir=new int[8];
        missileTimer=new int[8];
        missileFlyLevel=new int[8];
        tileMap=new int[10][8];
        dirtyMap=new int[10][8];
        // resetGame writes enemyState and dirtyMap, so it must run after the arrays above are
        // allocated.
        resetGame();
        shots=0;
        // An image that fails to load leaves its slot null, and that failure is ignored here.
        for(int i=0;i<42;i++)
        {
            try{

                images[i]=Image.createImage("/img/"+i+".png");
            }catch(Exception e){
            }
        }

        try{
            texts=new TextResources(midlet,"/data/t.txt");
        }catch(java.io.IOException f){}

        pauseCommand=new Command(texts.getText("commands.pause"),Command.BACK,1);
        resumeCommand=new Command(texts.getText("commands.resume"),Command.BACK,1);
        menuCommand=new Command(texts.getText("commands.menu"),Command.OK,2);
        exitCommand=new Command(texts.getText("commands.exit"),Command.OK,2);
        okCommand=new Command(texts.getText("commands.ok"),Command.BACK,2);
        areaLabel=texts.getText("game.area");

        goLabel=texts.getText("game.go");

        hitLabel=texts.getText("game.hit");

        running=true;
        // Polls every 16 ms. The previous poll is kept in a field, so a bit set now but not before
        // counts as a tap. For example, previous 0b0100 and current 0b0110 give a tap mask of
        // 0b0010.
        keyPollThread=new Thread(){
                public int current;
                public int previous;

                public void run(){
                    pendingKeys=0;
                    pendingTaps=0;

                    while(running){
                        previous=current;
                        current=getKeyState();

                        synchronized(GameScreen.class){
                            //newly pressed keys
                            pendingTaps|=(current)& ~previous;

                            //all keys
                            pendingKeys|=current;
                        }

                        try{
                            Thread.sleep(16);
                        }catch(Exception e){
                    }
                }
            }};
        keyPollThread.start();
        // The second thread runs run(), the game loop, which consumes the masks this poller fills.
        new Thread(this).start();
        this.setCommandListener(this);

    }

    /**
     * Stops every loaded player, loads sound no and starts it with its loop count from loopCounts.
     * Any failure is rethrown as an Error, which run()'s catch of Exception does not handle, so
     * the calling thread ends.
     */
    public synchronized void playSound(int no){

        try{
            stopSounds();
            loadSound(no);
            players[no].setLoopCount(loopCounts[no]);
            players[no].start();
        }catch(Exception e){
            logMessage("exception sound "+no);
            throw new Error("soundthread");
        }   


    }

    public void logMessage(String msg){
    }

    /**
     * players is first replaced by a fresh six-slot array, so slot no is always created here and
     * the other slots are empty afterwards. isPlaying and stopSounds therefore see only the most
     * recent sound. The MIDI resource /sound/<name>.mid is realized and prefetched before it is
     * returned for starting.
     */
    public void loadSound(int no){
        players=new Player[6];
        try{
            // open player from input stream
            if(players[no]==null){
                InputStream stream=getClass().getResourceAsStream("/sound/"+soundNames[no]+".mid");
                players[no]=Manager.createPlayer(stream,"audio/midi");
                // realize/prefetch synth
                players[no].realize();
                players[no].prefetch();
                players[no].addPlayerListener(this);
            }
        }catch(Exception e){
            throw new Error("initSOund:"+e);
        }
    }

    /**
     * Player events are ignored.
     */
    public void playerUpdate(Player p,String event,Object eventData){
    }

    public void sleep(long ms){
        try{
            Thread.sleep(ms);
        }catch(InterruptedException e){}

    }

    /**
     * Each pass sleeps 1 ms and does work only when at least 100 ms have passed, giving about ten
     * ticks per second. A tick takes the key masks, runs updateState, runs play logic in state 16,
     * does per-state drawing and then flushes queued sprites. Any exception stores its text,
     * repaints and ends the thread.
     */
    public void run(){
        try{

            Graphics g=super.bufferGraphics;
            font=g.getFont();
            paused=false;
            int frameCounter=0;

            while(running){


                sleep(1);

                if((System.currentTimeMillis()-lastTickTime)<100/*ms*/) continue;
                lastTickTime=System.currentTimeMillis();
                // Take the accumulated masks and clear them for the next tick; keysHeld is every
                // key held at any poll since the last tick. The lock keeps a poll from landing
                // between a read and its reset.
                synchronized(GameScreen.class){
                    keysHeld=pendingKeys;
                    pendingKeys=0;
                    keysTapped=pendingTaps;
                    pendingTaps=0;
                }
                random.nextInt();
                // updateState runs before movement, so a transition it makes this tick, such as
                // game over, stops the state==16 block below from running.
                updateState(g);
                if(!paused)
                    if(state==16){

                        //game loop
                        if(playerTimer==0){

                            // Each held key moves the player 2 units if canMove allows it, and
                            // several keys can apply in one tick. playerDir ends as the last key
                            // checked, so down overrides up. canMove's codes differ from
                            // playerDir: canMove takes 0 left, 1 right, 2 up and 3 down.
                            if((keysHeld & KEYMASK_LEFT)!=0){
                                playerDir=2;
                                if(canMove(playerX,playerY,0)) playerX-=2;
                            }

                            if((keysHeld & KEYMASK_RIGHT)!=0){
                                playerDir=3;
                                if(canMove(playerX,playerY,1)) playerX+=2;
                            }

                            if((keysHeld & KEYMASK_UP)!=0){
                                playerDir=0;
                                if(canMove(playerX,playerY,2)) playerY-=2;
                            }

                            if((keysHeld & KEYMASK_DOWN)!=0){
                                playerDir=1;
                                if(canMove(playerX,playerY,3)) playerY+=2;
                            }

                            switch(playerMode){
                                case 2:
                                    if(invulnTimer!=0)
                                        invulnTimer--;
                                    // The break leaves the mode switch, so the tick in which the
                                    // goal is met skips firing, the bomb and the hit test.
                                    if(levelDone==0){
                                        if((levelIndex+1)%6==0){
                                            int allClear=1;
                                            int e=0;
                                            do{
                                                if(enemyState[e]!=0)
                                                    allClear=0;
                                            }while(++e<4);
                                            if(allClear==1){
                                                levelDone=1;
                                                break;
                                            }
                                        }else if(playerY<=0){
                                            levelDone=1;
                                            break;
                                        }
                                    }

                                    // any direction key held also fires
                                    if((keysHeld & 0xf)!=0){
                                        // A cooldown of 2 with a post-decrement fires on the first
                                        // held tick and then every third tick. The cooldown goes
                                        // 2, 1, 0, and the tick after that fires, so shots land on
                                        // ticks 1, 4 and 7. Releasing all direction keys resets it
                                        // to 0, so the next press fires at once.
                                        if(fireCooldown--==0){
                                            fireCooldown=2;
                                            int b=0;
                                            do{
                                                // The first free slot is used. When all four bullets
                                                // are in flight, no shot is made.
                                                if(bulletState[b]==0){
                                                    bulletState[b]=2;
                                                    // Places the bullet at the front edge of the 12-unit
                                                    // sprite on the side it faces.
                                                    if(playerDir==0){
                                                        bulletX[b]=playerX+5;
                                                        bulletY[b]=playerY+1;
                                                    }else if(playerDir==1){
                                                        bulletX[b]=playerX+5;
                                                        bulletY[b]=playerY+8;
                                                    }else if(playerDir==2){
                                                        bulletX[b]=playerX+1;
                                                        bulletY[b]=playerY+4;
                                                    }else{
                                                        bulletX[b]=playerX+10;
                                                        bulletY[b]=playerY+4;
                                                    }
                                                    bulletDir[b]=playerDir;
                                                    bulletTimer[b]=8;
                                                    break;
                                                }
                                            }while(++b<4);
                                        }
                                    }else{
                                        fireCooldown=0;
                                    }
                                    // A bomb needs a fresh tap, a bomb in stock and no bomb
                                    // already active. The break skips this tick's hit test.
                                    if((keysTapped & KEYMASK_FIRE)!=0){
                                        if(bombs!=0&&bombState==0){
                                            bombs--;
                                            bombState=2;
                                            bombX=playerX;
                                            bombY=playerY;
                                            bombFrame=0;
                                            break;
                                        }
                                    }
                                    if(invulnTimer==0){
                                        // Tests only the inner 6x6 box of the player against
                                        // active enemies.
                                        if(hitTestEnemy(playerX+3,playerY+3,6,6)!=-1){
                                            playerTimer=0;
                                            playerMode=4;
                                        }
                                    }
                                    break;
                                // Starts the death pause: hit sprite, sound 2, and 20 ticks before
                                // the respawn in case 6 runs.
                                case 4:
                                    playerDir=4;
                                    playerTimer=20;
                                    playerMode=6;
                                    playSoundChecked(2);
                                    break;
                                // deaths counts every death, and lives is lowered only when
                                // cheatActive is false.
                                case 6:
                                    deaths++;
                                    if(!cheatActive)
                                        lives--;
                                    playerDir=0;
                                    playerTimer=0;
                                    invulnTimer=15;
                                    fireCooldown=0;
                                    // Searches the bottom row outward from the middle for a tile
                                    // above 10: columns 3, 4, 2, 5, 1, 6, 0, 7. For example, col=1
                                    // checks column 2 and then column 5. If none matches, playerX
                                    // keeps its previous value.
                                    int col=0;
                                    do{
                                        if(tileMap[9][(3-col)]>0xa){
                                            playerX=12*(3-col);
                                            break;
                                        }
                                        if(tileMap[9][(4+col)]>0xa){
                                            playerX=12*(4+col);
                                            break;
                                        }
                                    }while(++col<4);
                                    playerY=12*9;
                                    // Each death restocks the bombs to 3.
                                    bombs=3;
                                    playerMode=2;
                                    // Music restarts only while lives remain. Sound 4 is used on
                                    // all-clear levels and sound 0 otherwise; at zero lives,
                                    // updateState switches to game over on the next tick.
                                    if(lives>0){
                                        if(((levelIndex+1)%6)==0){
                                            playSoundChecked(4);
                                            break;
                                        }
                                        playSoundChecked(0);
                                    }
                                    break;
                            }
                        }else{
                            playerTimer--;
                        }
                        // A slot updates only when its enemyDelay is 0; otherwise the delay counts
                        // down by one.
                        int e=0;
                        do{
                            if(enemyDelay[e]==0){
                                switch(enemyState[e]){
                                    case 2:
                                        //active, fire scan
                                        if(((random.nextInt()&0xffff)%(45-levelIndex))==0){
                                            int b=0;
                                            do{
                                                if(missileState[b]==0){
                                                    missileState[b]=2;
                                                    // Type 0 shoots along its facing with fly level 1
                                                    // (stopped by tiles below 7) for 9 ticks. Other
                                                    // types always shoot down with fly level 2 (stopped only
                                                    // by tile 0) for 15 ticks.
                                                    if(enemyType[e]==0){
                                                        if(enemyDir[e]==0){
                                                            missileX[b]=enemyX[e]+5+1;
                                                            missileY[b]=enemyY[e]+1;
                                                        }else if(enemyDir[e]==1){
                                                            missileX[b]=enemyX[e]+5+1;
                                                            missileY[b]=enemyY[e]+8;
                                                        }else if(enemyDir[e]==2){
                                                            missileX[b]=enemyX[e]+1;
                                                            missileY[b]=enemyY[e]+4-1;
                                                        }else{
                                                            missileX[b]=enemyX[e]+10;
                                                            missileY[b]=enemyY[e]+4-1;
                                                        }
                                                        missileDir[b]=enemyDir[e];
                                                        missileTimer[b]=8;
                                                        missileFlyLevel[b]=1;
                                                    }else{
                                                        missileX[b]=enemyX[e]+5;
                                                        missileY[b]=enemyY[e]+6;
                                                        missileDir[b]=1;
                                                        missileTimer[b]=14;
                                                        missileFlyLevel[b]=2;
                                                    }
                                                    break;
                                                }
                                            }while(++b<8);
                                        }
                                        // Only type 0 enemies move, 1 unit per tick. Axis 0
                                        // patrols vertically and axis 1 horizontally, and
                                        // enemyTurn flips when the path is blocked. Any other axis
                                        // value chases the player. Other types stay where they are
                                        // and only fire.
                                        if(enemyType[e]==0){
                                            if(enemyAxis[e]==0){
                                                if(enemyTurn[e]==0){
                                                    if(canMove(enemyX[e],enemyY[e],3)){
                                                        enemyY[e]+=1;
                                                        enemyDir[e]=1;
                                                    }else{
                                                        enemyTurn[e]=1;
                                                    }
                                                    break;
                                                }
                                                if(canMove(enemyX[e],enemyY[e],2)){
                                                    enemyY[e]-=1;
                                                    enemyDir[e]=0;
                                                }else{
                                                    enemyTurn[e]=0;
                                                }
                                                break;
                                            }
                                            if(enemyAxis[e]==1){
                                                if(enemyTurn[e]==0){
                                                    if(canMove(enemyX[e],enemyY[e],1)){
                                                        enemyX[e]+=1;
                                                        enemyDir[e]=3;
                                                    }else{
                                                        enemyTurn[e]=1;
                                                    }
                                                    break;
                                                }
                                                if(canMove(enemyX[e],enemyY[e],0)){
                                                    enemyX[e]-=1;
                                                    enemyDir[e]=2;
                                                }else{
                                                    enemyTurn[e]=0;
                                                }
                                                break;
                                            }
                                            // While chasing, enemyTurn increases every tick. Even
                                            // values take a vertical step toward playerY and odd
                                            // values a horizontal step toward playerX, so the two
                                            // axes alternate.
                                            if((enemyTurn[e]++&1)==0){
                                                if(enemyY[e]>playerY){
                                                    if(canMove(enemyX[e],enemyY[e],2)){
                                                        enemyY[e]-=1;
                                                        enemyDir[e]=0;
                                                    }
                                                }else if(enemyY[e]<playerY){
                                                    if(canMove(enemyX[e],enemyY[e],3)){
                                                        enemyY[e]+=1;
                                                        enemyDir[e]=1;
                                                    }
                                                }
                                            }else if(enemyX[e]>playerX){
                                                if(canMove(enemyX[e],enemyY[e],0)){
                                                    enemyX[e]-=1;
                                                    enemyDir[e]=2;
                                                }
                                            }else if(enemyX[e]<playerX){
                                                if(canMove(enemyX[e],enemyY[e],1)){
                                                    enemyX[e]+=1;
                                                    enemyDir[e]=3;
                                                }
                                            }
                                        }
                                        break;
                                    // Shows the hit sprite for 8 ticks through enemyDelay and adds
                                    // 10 points, then case 6 runs.
                                    case 4:
                                        //hit, dying
                                        enemyDir[e]=4;
                                        enemyDelay[e]=8;
                                        enemyState[e]=6;
                                        score+=10;
                                        break;
                                    // Direction 5 hides the sprite. enemyRespawns is the number of
                                    // respawns left. Each respawn waits 5 to 14 ticks.
                                    case 6:
                                        //dead, schedule respawn if any left
                                        enemyDir[e]=5;
                                        enemyDelay[e]=0;
                                        enemyState[e]=0;
                                        if(enemyRespawns[e]!=0){
                                            enemyRespawns[e]--;
                                            enemyDelay[e]=5+(random.nextInt()&0xffff)%10;
                                            enemyState[e]=8;
                                        }
                                        break;
                                    case 8:
                                        //respawn
                                        enemyX[e]=12*((enemySpawn[e]>>4)&0xf);
                                        enemyY[e]=12*((enemySpawn[e]>>0)&0xf);
                                        if(enemyType[e]==0){
                                            enemyDir[e]=1;
                                        }else{
                                            enemyDir[e]=0;
                                            if(enemyAxis[e]==0){
                                                enemyX[e]+=6;
                                            }else{
                                                enemyY[e]+=6;
                                            }
                                        }
                                        enemyState[e]=2;
                                        break;

                                }
                            }else{
                                enemyDelay[e]--;
                            }
                        }while(++e<4);

                        int b=0;
                        do{
                            switch(bulletState[b]){
                                case 2:{
                                    // The hit test runs before the move, so a bullet hits what it
                                    // overlaps at the start of the tick.
                                    int ex=hitTestEnemy(bulletX[b],bulletY[b],2,2);
                                    if(ex!=-1){
                                        enemyState[ex]=4;
                                        enemyDelay[ex]=0;
                                        bulletState[b]=0;
                                        hits++;
                                        break;
                                    }
                                    // Expiry frees the slot, but the move below still runs this
                                    // tick. The slot is skipped from the next tick onward.
                                    if(bulletTimer[b]--==0){
                                        bulletState[b]=0;
                                    }
                                    // bulletDir uses playerDir codes while canFly uses canMove
                                    // codes, hence up maps to 2. Bullets move 4 units, and the
                                    // probe point lies 4 units ahead going up or left and 5 going
                                    // down or right. Fly level 0 is stopped by tiles below 7.
                                    if(bulletDir[b]==0){
                                        if(canFly(bulletX[b],bulletY[b]-4,2,0)){
                                            bulletY[b]-=4;
                                        }else{
                                            bulletState[b]=0;
                                        }
                                    }else if(bulletDir[b]==1){
                                        if(canFly(bulletX[b],bulletY[b]+5,3,0)){
                                            bulletY[b]+=4;
                                        }else{
                                            bulletState[b]=0;
                                        }
                                    }else if(bulletDir[b]==2){
                                        if(canFly(bulletX[b]-4,bulletY[b],0,0)){
                                            bulletX[b]-=4;
                                        }else{
                                            bulletState[b]=0;
                                        }
                                    }else if(bulletDir[b]==3){
                                        if(canFly(bulletX[b]+5,bulletY[b],1,0)){
                                            bulletX[b]+=4;
                                        }else{
                                            bulletState[b]=0;
                                        }
                                    }
                                    break;

                                }
                            }
                        }while(++b<4);

                        int m=0;
                        do{
                            switch(missileState[m]){
                                case 2:{
                                    // A hit on the player sets mode 4 and frees the missile;
                                    // during invulnerability missiles pass through.
                                    if(invulnTimer==0){
                                        if(hitTestPlayer(missileX[m],missileY[m],2,2)){
                                            playerTimer=0;
                                            playerMode=4;
                                            missileState[m]=0;
                                            break;
                                        }
                                    }
                                    if(missileTimer[m]--==0){
                                        missileState[m]=0;
                                    }
                                    // Missiles move 3 units per tick. Their fly level, passed to
                                    // canFly, decides which tiles stop them.
                                    int flyLevel=missileFlyLevel[m];
                                    if(missileDir[m]==0){
                                        if(canFly(missileX[m],missileY[m]-4,2,flyLevel)){
                                            missileY[m]-=3;
                                        }else{
                                            missileState[m]=0;
                                        }
                                    }else if(missileDir[m]==1){
                                        if(canFly(missileX[m],missileY[m]+5,3,flyLevel)){
                                            missileY[m]+=3;
                                        }else{
                                            missileState[m]=0;
                                        }
                                    }else if(missileDir[m]==2){
                                        if(canFly(missileX[m]-4,missileY[m],0,flyLevel)){
                                            missileX[m]-=3;
                                        }else{
                                            missileState[m]=0;
                                        }
                                    }else if(missileDir[m]==3){
                                        if(canFly(missileX[m]+5,missileY[m],1,flyLevel)){
                                            missileX[m]+=3;
                                        }else{
                                            missileState[m]=0;
                                        }
                                    }
                                    break;

                                }
                            }
                        }while(++m<8);

                            // A rising bomb moves up 4 units per tick with fly level 3, so tiles
                            // never stop it, only the top edge. The post-increment reaches 8 on
                            // the ninth rising tick, 36 units up, and the bomb then explodes.
                            switch(bombState){
                                case 2:
                                    if(canFly(bombX,bombY,2,3)){
                                        bombY-=4;
                                        if(bombFrame++==8){
                                            bombFrame=0;
                                            bombState=4;
                                        }
                                    }else{
                                        bombState=0;
                                    }
                                    break;
                                case 4:
                                    // The explosion lasts four ticks (bombFrame 0 to 3). Each tick
                                    // marks at most one enemy, the first active one inside the
                                    // 12x12 area, and the fifth tick clears the bomb.
                                    if(bombFrame++<4){
                                        int ex=hitTestEnemy(bombX,bombY,12,12);
                                        if(ex!=-1){
                                            enemyState[ex]=4;
                                            enemyDelay[ex]=0;
                                            hits++;
                                        }
                                    }else{
                                        bombState=0;
                                    }
                                    break;
                            }


                    }
                frameFlag=1;
                // Does per-state work and drawing after the update. The states that finish a job
                // set stateChanged so updateState can move on.
                switch(state){
                    case 8:
                        //start level
                        loadLevel(g,levelIndex);
                        stateChanged=1;
                        break;
                    case 10:
                        //new level
                        if(levelIndex<30){
                            loadLevel(g,levelIndex);
                            levelDone=0;
                        }
                        stateChanged=1;
                        drawOverlay(g);
                        break;

                    case 16:
                        //playing
                        redrawDirty(g);
                        if(playerMode!=4){
                            drawEnemies(g);
                            queueBulletSprites(g);
                            drawPlayer(g);
                            queueMissiles(g);
                        }else{
                            drawPlayer(g);
                            queueMissiles(g);
                            drawEnemies(g);
                            queueBulletSprites(g);
                        }
                        drawOverlay(g);
                        queueBomb(g);
                        break;
                    // The high score is saved only when beaten. updateState leaves this state on
                    // the next tick after stateChanged is set.
                    case 18:
                        if(highScore<score){
                            highScore=score;
                            saveHighScore("data",highScore);
                        }
                        stateChanged=1;
                        break;
                    case 20:
                        if(highScore<score){
                            highScore=score;
                            saveHighScore("data",highScore);
                        }
                        stateChanged=1;
                        break;
                    case 24:
                        // The bonus is added once, as 500 plus 100 per bomb; 3 bombs give 800. The
                        // case then falls through into the state 26 animation.
                        if(stateChanged==0){
                            stateChanged=1;
                            score+=500+bombs*100;
                        }
                    case 26:
                        //bonus level
                        animFrame++;
                        // Alternates sprites 20 and 15 every 5 frames.
                        if(animFrame%10<5){
                            queueSprite(12*4+6,12*7+10,20);
                        }else{
                            queueSprite(12*4+6,12*7+10,15);
                        }
                        break;
                    case 28:
                        if(stateChanged==0){
                            stateChanged=1;
                        }
                        break;
                }

                flushSprites();

                // A garbage collection is requested every 31 ticks.
                if(++frameCounter>30){
                    frameCounter=0;
                    System.gc();
                }
            }
        }catch(Exception e){
            // Keeps the error text, repaints and then ends this thread with an Error.
            errorMessage="run:"+e;
            this.repaint();
            this.serviceRepaints();
            throw new Error();
        }
    }


    /**
     * Leaves white selected so text drawn next is visible.
     */
    public void clearScreen(Graphics g){
        g.setColor(0x000000);
        g.fillRect(0,0,screenWidth,screenHeight);
        g.setColor(0xffffff);
    }

    /**
     * Runs on a fire tap or the OK command. From the instructions or about screen it returns to
     * the menu; otherwise it acts on menuIndex: 0 start, 1 sound toggle, 2 instructions, 3 about,
     * 4 quit.
     */
    public void selectMenuItem(){
        stateChanged=0;
        // Starting resets score and bonus only; lives and levelIndex come from the last
        // resetGame.
        if(state==50||state==51)
            state=6;
        else{
            if(menuIndex==0){ //start
                this.removeCommand(okCommand);
                this.addCommand(pauseCommand);
                isPlaying=false;
                state=8;//game loop initialized
                score=0;
                bonus=0;
                playSoundChecked(0);
                return;
            }
            if(menuIndex==1){//sound
                // Toggles between 0 and 1: 0 becomes -1 and wraps to 1, and 1 becomes 0.
                soundMuted--;
                if(soundMuted<0)
                    soundMuted=1;
            }
            if(menuIndex==2) //instructions
                state=50;
            if(menuIndex==3) //about
                state=51;
            if(menuIndex==4){ //quit
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
            }
        }
    }

    /**
     * frame is 0 or 1 from paint, so the two outer images shift by one pixel in opposite
     * directions. The block is centred vertically for two text lines and 18 pixels of images.
     */
    public void drawGameOver(Graphics g,int frame){
        int fontH=g.getFont().getHeight();
        int spacing=3;
        int headerY=(screenHeight-(fontH*2+9*2+spacing))/2;
        drawText=texts.getText("game.over");
        g.drawString(drawText,(screenWidth-font.stringWidth(drawText))/2,headerY-10,20);
        int totalWidth=6*9;
        int startX=(screenWidth-totalWidth+4)/2;
        g.drawImage(images[24],startX-frame-5,headerY+fontH+spacing,20);
        g.drawImage(images[18],startX+9*2+2-5,headerY+fontH+spacing,20);
        g.drawImage(images[23],(screenWidth-totalWidth+8)/2+40+frame-5,headerY+fontH+spacing,20);
        drawText=texts.getText("game.score")+"  "+String.valueOf(score);
        g.drawString(drawText,(screenWidth-font.stringWidth(drawText))/2,headerY+fontH+9*2+2*spacing+10,20);
    }

    /**
     * Uses the first four lines of the "gratulation" group, appends the score to the third, and
     * alternates sprite 20 and sprite 15 between the text rows.
     */
    public void drawWin(Graphics g,int frame){
        int fontH=g.getFont().getHeight();
        int spacing=3;
        int win_h=(screenHeight-(4*(fontH+spacing)+9*2))/2;
        String[] win_msg=texts.getTexts("gratulation");
        int lineIndex=0;
        drawCentered(g,win_msg[lineIndex++],0,screenWidth,win_h);
        drawCentered(g,win_msg[lineIndex++],0,screenWidth,win_h+fontH+spacing);

        drawText=win_msg[lineIndex++]+" "+score;
        drawCentered(g,drawText,0,screenWidth,win_h+2*fontH+3*spacing+9*2);

        drawText=win_msg[lineIndex++];
        drawCentered(g,drawText,0,screenWidth,win_h+3*fontH+4*spacing+9*2);
        int teddyImageID;
        if(frame==0)
            teddyImageID=20;
        else{
            teddyImageID=15;
        }
        g.drawImage(images[teddyImageID],(screenWidth-9*2)/2,win_h+2*(fontH+spacing),20);
    }

    /**
     * Draws nothing once running is false. The screen drawn depends on state; the play states draw
     * the superclass content with the HUD on top.
     */
    public void paint(Graphics g){
        if(!running)
            return;
        int startX,startY,fontH,spacing,lineIndex,delta;
        switch(state){
            case 6: //menu

                g.drawImage(images[31],0,0,20);
                g.setColor(0xffffff);

                drawText=texts.getText("menu.highscore");
                g.drawString(drawText,(screenWidth-font.stringWidth(drawText))/2,97,20);

                drawText=String.valueOf(highScore);
                g.drawString(drawText,(screenWidth-font.stringWidth(drawText))/2,114,20);

                g.setColor(0x000000);
                drawText="(c)SAMPLESOFT 2004";
                g.drawString(drawText,(screenWidth-font.stringWidth(drawText))/2,screenHeight-5,Graphics.LEFT|Graphics.BOTTOM);

                g.setColor(0x000000);
                if(menuIndex==0)
                    drawText=texts.getText("menu.start");
                if(menuIndex==1)
                    if(soundMuted==0)
                        drawText=texts.getText("menu.sound_on");
                    else
                        drawText=texts.getText("menu.sound_off");
                if(menuIndex==2)
                    drawText=texts.getText("menu.instructions");
                if(menuIndex==3)
                    drawText=texts.getText("menu.about");
                if(menuIndex==4)
                    drawText=texts.getText("menu.quit");

                // The menu item is drawn twice, first in black offset by one pixel and then in
                // white, giving a drop shadow.
                drawText="<< "+drawText+" >>";
                g.drawString(drawText,(screenWidth-font.stringWidth(drawText))/2+1,118+38,Graphics.LEFT|Graphics.BOTTOM);
                g.setColor(0xffffff);
                g.drawString(drawText,(screenWidth-font.stringWidth(drawText))/2,117+38,Graphics.LEFT|Graphics.BOTTOM);
                if(cheatActive)
                    g.drawString("C",0,this.getHeight()-8,Graphics.BOTTOM|Graphics.LEFT);
                break;



            case 8: //game loop initialized
            case 10: //level activated
            case 12: //going level
            case 14: //going level
            case 16: //main level game loop running

                super.paint(g);
                drawHud(g);
                break;

            // States 18 and 20 share the drawing of 22. Zero lives selects the game-over screen,
            // anything else the win screen. On game over animFrame rises by 2 per paint, so the
            // images alternate twice as fast.
            case 18: //game over
            case 20: //all levels done
            case 22:

                clearScreen(g);

                int teddy=0;
                if(++animFrame%10<5)
                    teddy=0;
                else
                    teddy=1;
                if(lives==0){
                    drawGameOver(g,teddy);
                    animFrame++;
                }else{
                    drawWin(g,teddy);
                }
                break;
            case 24: //bonus level
            case 26:

                clearScreen(g);
                fontH=g.getFont().getHeight();
                spacing=3;
                startY=(screenHeight-fontH*3-9*2-spacing*3)/2;
                String[] bonusText=texts.getTexts("broke");
                lineIndex=0;
                // levelIndex has already advanced when this screen shows, so finishing index 5
                // shows 6/6 = 1.
                drawText=bonusText[lineIndex++]+" "+(levelIndex/6);
                g.drawString(drawText,(screenWidth-g.getFont().stringWidth(drawText))/2,startY,Graphics.LEFT|Graphics.BOTTOM);
                drawText=bonusText[lineIndex++];
                g.drawString(drawText,(screenWidth-g.getFont().stringWidth(drawText))/2,startY+fontH+spacing,Graphics.LEFT|Graphics.BOTTOM);
                drawText=bonusText[lineIndex++];
                g.drawString(drawText,(screenWidth-g.getFont().stringWidth(drawText))/2,startY+2*(fontH+spacing),Graphics.LEFT|Graphics.BOTTOM);
                g.drawImage(images[15],(screenWidth-9*2)/2,startY+3*(fontH+spacing),20);
                break;

            case 28: //game over


                clearScreen(g);
                drawText=texts.getText("game.over");
                g.drawString(drawText,(screenWidth-font.stringWidth(drawText))/2,60,Graphics.TOP|Graphics.LEFT);
                break;
            case 50: //instructions


                g.setColor(0);
                g.fillRect(0,0,screenWidth,screenHeight);
                String[] instr=texts.getTexts("instructions");
                lineIndex=0;
                delta=5;
                startY=10;
                drawText=instr[lineIndex++];
                g.setColor(0xff0000);
                g.drawString(drawText,(screenWidth-font.stringWidth(drawText))/2,3+delta*(lineIndex-1)+startY,Graphics.TOP|Graphics.LEFT);
                g.setColor(0xffffff);
                drawText=instr[lineIndex++];
                g.drawString(drawText,(screenWidth-font.stringWidth(drawText))/2,22+3+delta*(lineIndex-1)+startY,Graphics.TOP|Graphics.LEFT);
                drawText=instr[lineIndex++];
                g.drawString(drawText,(screenWidth-font.stringWidth(drawText))/2,15+22+3+delta*(lineIndex-1)+startY,Graphics.TOP|Graphics.LEFT);
                drawText=instr[lineIndex++];
                g.drawString(drawText,(screenWidth-font.stringWidth(drawText))/2,15+15+22+3+delta*(lineIndex-1)+startY,Graphics.TOP|Graphics.LEFT);
                g.setColor(0xffff);
                drawText=instr[lineIndex++];
                g.drawString(drawText,(screenWidth-font.stringWidth(drawText))/2,15+15+15+22+3+delta*(lineIndex-1)+startY,Graphics.TOP|Graphics.LEFT);
                drawText=instr[lineIndex++];
                g.drawString(drawText,(screenWidth-font.stringWidth(drawText))/2,15+15+15+15+22+3+delta*(lineIndex-1)+startY,Graphics.TOP|Graphics.LEFT);

                drawText=instr[lineIndex++];
                g.drawString(drawText,(screenWidth-font.stringWidth(drawText))/2,15+15+15+15+15+22+3+delta*(lineIndex-1)+startY,Graphics.TOP|Graphics.LEFT);
                break;
            case 51:
                clearScreen(g);
                String[] aboutText=texts.getTexts("about");
                lineIndex=0;
                startX=5;
                startY=10;
                delta=5;
                g.drawString(aboutText[lineIndex++],startX,startY+(lineIndex-1)*delta,20);
                // The extra increment skips the second line of the "about" group.
                lineIndex++;
                g.drawString(aboutText[lineIndex++],startX,32+10+(lineIndex-1)*delta,20);
                g.drawString(aboutText[lineIndex++],startX,32+10+12+(lineIndex-1)*delta,20);

                g.drawString(aboutText[lineIndex++],startX,32+10+12+15+(lineIndex-1)*delta,20);
                g.drawString(aboutText[lineIndex++],startX,32+10+12+15+12+(lineIndex-1)*delta,20);
                g.drawString(aboutText[lineIndex++],startX,32+10+12+15+12+15+(lineIndex-1)*delta,20);break;
        }

    }

    /**
     * Advances the screen flow once per tick. Startup goes 0 (read high score), 2, 4 (add OK) and
     * then 6 (menu). A level goes 8 or 10 (wait for load), 12 and 14 (intro) and then 16 (play).
     * Play ends in 18 (game over), 20 (all levels) or 24 and 26 (bonus), and both end states lead
     * to 22 and back to the menu.
     */
    private void updateState(Graphics g){
        switch(state){

            case 0:
                highScore=readHighScore("data");
                state=2;
                break;
            case 2:
                state=4;
                break;

            case 4:
                this.addCommand(okCommand);
                state=6;
                menuIndex=0;
                break;
            case 6:
                this.removeCommand(pauseCommand);
                this.addCommand(okCommand);
                // Left and right taps cycle menuIndex through 0 to 4 with wrap-around.
                if(((keysTapped&KEYMASK_LEFT)!=0)){
                    if(--menuIndex<0)
                        menuIndex=4;
                }
                if(((keysTapped&KEYMASK_RIGHT)!=0)){
                    if(++menuIndex>4)
                        menuIndex=0;
                }
                if(((keysTapped&KEYMASK_FIRE)!=0))
                    selectMenuItem();
                break;
            case 8://loading level
                if(stateChanged!=0){
                    if(((levelIndex+1)%6)==0)
                        playSoundChecked(4);
                    levelDone=0;
                    stateTimer=10;
                    stateChanged=0;
                    state=12;
                }
                break;
            case 10://loading level

                if(stateChanged!=0){
                    System.gc();
                    stateTimer=10;
                    stateChanged=0;
                    state=12;
                }
                break;
            case 12:
                //Level
                drawEnemies(g);
                drawPlayer(g);
                drawOverlay(g);
                queueSprite(16,40,38);
                // stateTimer is 10 on entry, so the intro sprite shows for 11 ticks before state
                // 14.
                if(stateTimer==0){
                    stateTimer=4;
                    state=14;
                }else stateTimer--;
                break;
            case 14:

                //Level
                drawEnemies(g);
                drawPlayer(g);
                drawOverlay(g);
                // Shows the intro sprite for 4 more ticks, then starts play with a full tile
                // redraw. stateTimer is -1 on entering 16.
                if(stateTimer==0){
                    redrawAll=true;
                    state=16;
                }else queueSprite(16,40,38);
                stateTimer--;
                break;
            case 16:
                //playing
                stateChanged=0;
                // Cycles 0 to 5: the value rises to 5, and 5>4 resets it to 0. drawHud's
                // stateTimer%8!=3 test therefore hides the label one tick in six.
                if(stateTimer++>4)
                    stateTimer=0;
                if(lives==0){
                    stateTimer=100;
                    state=18;
                    break;
                }
                // A finished level gives one bomb, up to 9. Reaching index 30 ends the game as
                // won.
                if(levelDone==1){
                    playerMode=2;
                    if(bombs<9)
                        bombs++;
                    if(++levelIndex>=30){
                        stateTimer=100;
                        state=20;
                        break;
                    }
                    // After advancing, an index divisible by 6 means an all-clear level was just
                    // finished. That earns an extra life (up to 9) and the bonus screen for 50
                    // ticks.
                    if(levelIndex%6==0){//bonus
                        if(lives<9)
                            lives++;
                        playerX=12*3+6;
                        stateTimer=50;
                        state=24;
                        break;
                    }
                    state=8;
                    break;
                }

                break;
            case 18:
                if(stateChanged!=0){
                    this.removeCommand(pauseCommand);
                    playSoundChecked(3);
                    tick=0;
                    animFrame=0;
                    state=22;
                }
                break;
            case 20:
                if(stateChanged!=0){
                    playSoundChecked(5);
                    tick=0;
                    animFrame=0;
                    state=22;
                }
                break;
            case 22:
                tick++;
                // The end screen closes on a fire tap or after 51 ticks. resetGame then runs and
                // the menu returns via state 4.
                if((keysTapped&KEYMASK_FIRE)!=0||tick>5*10){
                    resetGame();
                    state=4;
                    break;
                }
                break;

            case 24:
                if(stateChanged!=0){
                    playSoundChecked(1);
                    animFrame=0;
                    state=26;
                }
                break;
            case 26:

                //Level
                if(stateTimer==0){
                    if(!isPlaying(1)){
                        if(stateChanged!=0){
                            stateChanged=0;
                            playSoundChecked(0);
                            state=8;
                        }
                    }
                }else
                    stateTimer--;
                break;
            case 28:

                //Level
                if((keysTapped&KEYMASK_FIRE)!=0){
                    resetGame();
                    state=4;
                }
                break;
            case 30:

                //menu
                menuIndex=0;
                spriteFlagB=0;
                state=32;
                break;
            case 50:
                if((keysTapped&KEYMASK_FIRE)!=0){
                    selectMenuItem();
                }
                break;
            case 51:
                if((keysTapped&KEYMASK_FIRE)!=0){
                    selectMenuItem();
                }
                break;
        }
    }
    /**
     * Restores lives, bombs, counters and the start position (42, 108), the middle of tile column
     * 3 on the bottom row, and empties the enemy slots and dirty flags. The score is left for
     * selectMenuItem to clear.
     */
    public void resetGame(){
        levelDone=0;
        levelIndex=0;
        lives=3;
        bombs=3;
        deaths=0;
        hits=0;
        shots=0;
        for(int y=0;y<10;y++)
            for(int x=0;x<8;x++)
                dirtyMap[y][x]=0;
        playerMode=2;
        playerDir=0;
        playerTimer=0;
        invulnTimer=0;
        playerX=12*3+6;
        playerY=12*9;
        animFrame=0;
        fireCooldown=0;
        for(int e=0;e<4;e++)
            enemyState[e]=0;
        bombState=0;
    }

    /**
     * Empties all shot and enemy slots, reads level level from /data/MP.STG and paints the tiles.
     * Each record is 53 bytes: 40 tile bytes (10 rows of 4 bytes, two 4-bit tiles per byte, high
     * nibble on the left), a count byte and up to four 3-byte enemy entries. Because records have
     * a fixed size, skipBytes(level*53) reaches any level.
     */
    public void loadLevel(Graphics g,int level){
        for(int e=0;e<4;e++)
            enemyState[e]=0;
        for(int b=0;b<4;b++)
            bulletState[b]=0;
        for(int m=0;m<8;m++)
            missileState[m]=0;
        bombState=0;
        playerY=12*9;
        try{

            DataInputStream data=new DataInputStream(getClass().getResourceAsStream("/data/MP.STG"));
            data.skipBytes(level*53);
            for(byte y=0;y<10;y++)
                for(byte x=0;x<4;x++){
                    byte block=data.readByte();
                    tileMap[y][x*2+0]=(block>>4)&0xf;
                    tileMap[y][x*2+1]=(block>>0)&0xf;
                }
            byte enemies=data.readByte();
            for(int e=0;e<4;e++){
                if(e<(enemies)){
                    byte enemy=data.readByte();
                    enemyX[e]=12*((enemy>>4)&0xf);
                    enemyY[e]=12*((enemy>>0)&0xf);
                    // The spawn byte is signed, but the nibble masks used at respawn give the same
                    // result.
                    enemySpawn[e]=data.readByte();
                    byte type=data.readByte();
                    // The type byte holds the type in bits 7-6, the axis in bits 5-4 and the
                    // respawn count (enemyRespawns) in bits 3-0.
                    enemyType[e]=(type>>6)&0x3;
                    enemyAxis[e]=(type>>4)&0x3;
                    enemyRespawns[e]=(type>>0)&0xf;
                    enemyState[e]=2;
                }else{
                    enemyState[e]=0;
                }
                // Runs for every slot, empty ones included. Non-zero types are shifted half a tile
                // across their axis, and type 0 starts facing down.
                if(enemyType[e]!=0){
                    enemyDir[e]=0;
                    if(enemyAxis[e]==0){
                        enemyX[e]+=6;
                    }else{
                        enemyY[e]+=6;
                    }
                }else{
                    enemyDir[e]=1;
                }
                enemyDelay[e]=0;
                enemyTurn[e]=0;
                enemyAnim[e]=0;
            }
            data.close();
        }catch(IOException e){}
        // Tile (x, y) is painted at pixel (18x, 18y), tiles 14 and 15 as flat colours and the rest
        // from images.
        for(byte y=0;y<10;y++){
            for(byte x=0;x<8;x++){
                // tiles 14 and 15 are plain colour fills
                if(tileMap[y][x]>13){
                    if(tileMap[y][x]==15){
                        g.setColor(0x282828);

                    }else{
                        g.setColor(0xc8c86c);
                    }
                    g.fillRect(18*x,18*y,18,18);
                }else{
                    g.drawImage(images[tileMap[y][x]],(int)(12*1.5*x),(int)(12*1.5*y),20);
                }
            }
        }
    }

    /**
     * Returns the slot of the first active enemy (state 2) whose box overlaps the given one, or -1
     * if none does. The enemy box spans x+2 to x+9, and vertically y to y+11 for type 0 or y to
     * y+5 for type 1.
     */
    public int hitTestEnemy(int x,int y,int w,int h){
        int found=-1;
        for(int e=0;e<4;e++){
            if(enemyState[e]==2){
                if((x+w)>=(enemyX[e]+2)&&x<=(enemyX[e]+8+1)){
                    int eY=enemyY[e];
                    if((y+h)>=eY&&y<=eY+11-6*enemyType[e]){
                        found=e;
                        break;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Reports an overlap only while the player is alive (mode 2), using the box x+2 to x+9 and y
     * to y+11.
     */
    public boolean hitTestPlayer(int x,int y,int w,int h){
        int found=0;
        if(playerMode==2){
            if((x+w)>=(playerX+2)&&x<=(playerX+8+1)){
                if((y+h)>=playerY&&y<=(playerY+11)){
                    found=1;
                }
            }
        }
        if(found==1){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Direction codes are 0 left, 1 right, 2 up and 3 down. Tiles are checked only when the mover
     * sits exactly on a grid line along the travel axis; then the tile entered must be at least
     * 11, plus the next tile across when the mover straddles two. The steps used (2 and 1 units)
     * divide 12, so every mover stops on each grid line.
     */
    public boolean canMove(int x,int y,int dir){
        int tileX=x/12;
        int tileY=y/12;
        int mx=x%12;
        int my=y%12;
        if(dir==3){
            if(y<12*9){
                if(my==0){
                    // Example: at (42, 96) moving down, my is 0, so tileMap[9][3] is checked, and
                    // mx=6 adds tileMap[9][4].
                    if(tileMap[(tileY+1)][(tileX+0)]>=11)
                        ;
                    else return false;

                    if(mx!=0){
                        if(tileMap[(tileY+1)][(tileX+1)]>=11)
                            ;
                        else return false;

                    }
                }
            }else{
                return false;
            }
        }else if(dir==1){
            if(x<12*7){
                if(mx==0){
                    if(tileMap[tileY+0][tileX+1]>=11)
                        ;
                    else return false;

                    if(my!=0){
                        if(tileMap[(tileY+1)][(tileX+1)]>=11)
                            ;
                        else return false;

                    }
                }
            }else{
                return false;
            }
        }else if(dir==2){
            if(y>0){
                if(my==0){
                    if(tileMap[(tileY-1)][(tileX+0)]>=11)
                        ;
                    else return false;

                    if(mx!=0){
                        if(tileMap[(tileY-1)][(tileX+1)]>=11)
                            ;
                        else return false;

                    }
                }
            }else{
                return false;
            }
        }else if(dir==0){
            if(x>0){
                if(mx==0){
                    if(tileMap[tileY+0][tileX-1]>=11)
                        ;
                    else return false;

                    if(my!=0){
                        if(tileMap[(tileY+1)][(tileX-1)]>=11)
                            ;
                        else return false;

                    }
                }
            }else{
                return false;
            }
        }
        return true;
    }

    /**
     * The same direction codes as canMove. Only the edge on the travel axis is checked before
     * indexing. flyLevel below 2 needs a tile of 7 or more, level 2 needs 1 or more, and level 3 or
     * more ignores tiles.
     */
    public boolean canFly(int x,int y,int dir,int flyLevel){
        // These bounds keep y/12 at most 9 and x/12 at most 7: y up to 118 and x up to 94 pass.
        // Negative coordinates are rejected only for up and left.
        if(dir==3){
            if(y>12*9+10)
                return false;
        }else if(dir==1){
            if(x>12*7+10)
                return false;
        }else if(dir==2){
            if(y<0)
                return false;
        }else if(dir==0){
            if(x<0)
                return false;
        }
        if(flyLevel<2){
            if(tileMap[y/12][x/12]>=7)
                ;
            else return false;

        }else if(flyLevel<3){
            if(tileMap[y/12][x/12]>=1)
                ;
            else return false;

        }
        return true;
    }

    /**
     * Repaints each flagged tile, or every tile when redrawAll is set, and clears the flags. This
     * erases last frame's sprites before the new ones are flushed.
     */
    public void redrawDirty(Graphics g){
        for(int y=0;y<10;y++){
            for(int x=0;x<8;x++){
                if(dirtyMap[y][x]!=0||redrawAll){
                    if(tileMap[y][x]>13){
                        if(tileMap[y][x]==15){
                            g.setColor(0x282828);
                        }else{
                            g.setColor(0xc8c86c);
                        }
                        g.fillRect(18*x,18*y,18,18);
                    }else{
                        g.drawImage(images[tileMap[y][x]],(int)(12*1.5*x),(int)(12*1.5*y),Graphics.TOP|Graphics.LEFT);
                    }
                    dirtyMap[y][x]=0;
                }
            }
        }
        redrawAll=false;
    }

    public void drawPlayer(Graphics g){
        // Odd invulnTimer values skip the player, making it blink. While walking vertically, the
        // last two of every six frames use the sprite 5 ids later.
        if((invulnTimer%2)==0){
            int anim=0;
            if(playerDir<2){
                if(++animFrame%6>3) anim=5;
            }
            queueSprite(playerX,playerY,14+playerDir+anim);
            markDirty(g,playerX/12,playerY/12);
        }
    }

    /**
     * Direction 5 hides an enemy. Type 0 walks with the same two-frame cycle as the player. Other
     * types use id 28 when facing up and are drawn 5 units higher when hit.
     */
    public void drawEnemies(Graphics g){
        for(int e=0;e<4;e++){
            if(enemyState[e]!=0){
                if(enemyDir[e]!=5){
                    int anim=0;
                    int lift=0;
                    if(enemyType[e]==0){
                        if(enemyDir[e]<2){
                            if(++enemyAnim[e]%6>3) anim=5;
                        }
                    }else{
                        if(enemyDir[e]==0) anim=7;
                        if(enemyDir[e]==4) lift=5;
                    }
                    queueSprite(enemyX[e],enemyY[e]-lift,21+enemyDir[e]+anim);
                    markDirty(g,enemyX[e]/12,(enemyY[e]-lift)/12);
                }
            }
        }
    }

    /**
     * Bullets use sprite 32 and missiles sprite 33, each marking the tiles beneath for the next
     * redraw.
     */
    public void queueBulletSprites(Graphics g){
        for(int b=0;b<4;b++){
            if(bulletState[b]!=0){
                drawQueue[queueSize++]=32;
                drawQueue[queueSize++]=(short)bulletX[b];
                drawQueue[queueSize++]=(short)bulletY[b];
                markDirty(g,bulletX[b]/12,bulletY[b]/12);
            }
        }
    }

    public void queueMissiles(Graphics g){
        for(int m=0;m<8;m++){
            if(missileState[m]!=0){
                drawQueue[queueSize++]=33;
                drawQueue[queueSize++]=(short)missileX[m];
                drawQueue[queueSize++]=(short)missileY[m];
                markDirty(g,missileX[m]/12,missileY[m]/12);
            }
        }
    }

    /**
     * A rising bomb cycles sprites 34 to 37 and sways sideways: frame 0 draws at bombX-5, frame 7
     * at bombX+2 and frame 8 at bombX+3. An exploding bomb uses sprite 29.
     */
    public void queueBomb(Graphics g){
        int bx=bombX;
        int by=bombY;
        if(bombState!=0){
            if(bombState==2){
                drawQueue[queueSize++]=(short)(34+(bombFrame&3));
                if(bombFrame<8)
                    bx=bombX+3+(bombFrame-8);
                else bx=bombX+3-(bombFrame-8);
                drawQueue[queueSize++]=(short)bx;
                drawQueue[queueSize++]=(short)by;
            }else if(bombState==4){
                queueSprite(bombX,bombY,29);
            }
            markDirty(g,bx/12,by/12);
        }
    }

    /**
     * A 12-unit sprite off the grid can cover up to four tiles, so the tile plus its right, lower
     * and diagonal neighbours are flagged, clipped to the 8x10 map.
     */
    public void markDirty(Graphics g,int x,int y){
        if(y+0<10&&x+0<8) dirtyMap[y+0][x+0]=1;
        if(y+0<10&&x+1<8) dirtyMap[y+0][x+1]=1;
        if(y+1<10&&x+0<8) dirtyMap[y+1][x+0]=1;
        if(y+1<10&&x+1<8) dirtyMap[y+1][x+1]=1;
    }

    /**
     * The HUD sits right of the 144-unit play area. levelIndex 7 shows "2-2", and lives-1 is shown
     * as the number of spare lives. The label blinks off when stateTimer%8 is 3 and reads hitLabel
     * on all-clear levels.
     */
    public void drawHud(Graphics g){
        int timer=stateTimer%8;
        g.setColor(0xffffff);
        drawCentered(g,areaLabel,12*12,screenWidth,14);
        drawCentered(g,(levelIndex/6+1)+"-"+((levelIndex%6)+1),12*12,screenWidth,30);

        if(lives>0)
            g.drawString(""+(lives-1),12*12+20,100,Graphics.TOP|Graphics.LEFT);
        g.drawImage(images[16],12*12+2,100,Graphics.TOP|Graphics.LEFT);
        g.drawString(""+bombs,12*12+20,130,Graphics.TOP|Graphics.LEFT);
        g.drawImage(images[30],12*12+2,130,Graphics.TOP|Graphics.LEFT);
        if(timer!=3){
            if(((levelIndex+1)%6)==0)
                drawCentered(g,hitLabel,12*12,screenWidth,60);
            else drawCentered(g,goLabel,12*12,screenWidth,60);
        }
    }

    public void drawOverlay(Graphics g){
    }

    /**
     * Centres text between x_off and width, both measured from the left edge.
     */
    public void drawCentered(Graphics g,String text,int x_off,int width,int y){
        g.drawString(text,x_off+(width-x_off-g.getFont().stringWidth(text))/2,y,Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Has no bound check; the 300-entry queue must hold every sprite queued before the next flush.
     */
    private void queueSprite(int X,int Y,int id){
        drawQueue[queueSize++]=(short)id;
        drawQueue[queueSize++]=(short)X;
        drawQueue[queueSize++]=(short)Y;
    }

    /**
     * Draws queued sprites in queue order, scaling logical units by 1.5 with truncation (x=7
     * becomes 10), then empties the queue. serviceRepaints waits until the frame is painted.
     */
    private void flushSprites(){
        int i=0;
        while(i<queueSize){
            int spr=drawQueue[i++];
            int X=drawQueue[i++];
            int Y=drawQueue[i++];
            // logical 12-unit tiles are drawn as 18-pixel tiles
            X*=1.5;
            Y*=1.5;
            super.bufferGraphics.drawImage(images[spr],X,Y,Graphics.TOP|Graphics.LEFT);
        }
        queueSize=0;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Record 1 holds the score as a 4-byte big-endian int. An empty store or any error gives 0.
     */
    private int readHighScore(String name){
        RecordStore rs=null;
        int ret=0;
        try{
            rs=RecordStore.openRecordStore(name,true);
            if(rs.getNumRecords()==0){
                ret=0;
            }else{
                byte b[]=rs.getRecord(1);
                ret=(new DataInputStream(new ByteArrayInputStream(b))).readInt();
            }
            rs.closeRecordStore();
        }catch(Exception e){
            ret=0;
            try{
                if(rs!=null)
                    rs.closeRecordStore();
            }catch(Exception ea){}
        }
        return ret;
    }

    /**
     * Overwrites record 1. When that id does not exist yet, addRecord creates it; the first record
     * in a store gets id 1.
     */
    private void saveHighScore(String name,int score){
        RecordStore rs=null;
        try{
            rs=RecordStore.openRecordStore(name,true);
            ByteArrayOutputStream bas=new ByteArrayOutputStream();
            DataOutputStream das=new DataOutputStream(bas);
            das.writeInt(score);
            byte bytes[]=bas.toByteArray();
            try{
                rs.setRecord(1,bytes,0,bytes.length);
            }catch(InvalidRecordIDException e){
                rs.addRecord(bytes,0,bytes.length);
            }

            rs.closeRecordStore();
        }catch(Exception e){
            try{
                if(rs!=null)
                    rs.closeRecordStore();
            }catch(Exception ea){}
        }
    }

    /**
     * Stops, deallocates and closes each loaded player and empties its slot.
     */
    public void stopSounds(){
        if(players!=null)
            for(int no=0;no<players.length;no++){

                if(players[no]!=null){
                    try{
                        players[no].stop();
                        players[no].deallocate();
                        players[no].close();
                        players[no]=null;
                        System.gc();
                    }catch(Exception e){
                    }
                }
            }
    }

    public void pauseGame(){
        pause(true);
    }

    /**
     * Pausing only takes effect during play. Sounds are stopped only when not muted and stopSounds
     * is true.
     */
    public void pause(boolean stopSounds){

        if(state==16){
            paused=true;
            this.removeCommand(pauseCommand);
            this.addCommand(resumeCommand);
            this.addCommand(menuCommand);

            if(soundMuted==0&&stopSounds){
                stopSounds();
            }
        }

    }

    /**
     * Runs the superclass handling first. The menu command abandons play by clearing pause and
     * commands and setting state 4, which re-adds OK and shows the menu.
     */
    public synchronized void commandAction(Command c,Displayable d){
        super.commandAction(c,d);

        if(c==pauseCommand)
            pauseGame();
        if(c==resumeCommand)
            resumeGame();
        if(c==menuCommand){
            paused=false;
            this.removeCommand(menuCommand);
            this.removeCommand(pauseCommand);
            this.removeCommand(resumeCommand);
            state=4;/*main menu */
            stopSounds();
        }
        if(c==okCommand)
            selectMenuItem();
    }

    /**
     * The paused player was closed, so the level music restarts from the beginning: sound 4 on
     * all-clear levels and sound 0 otherwise.
     */
    public void resumeGame(){
        paused=false;
        this.removeCommand(okCommand);
        this.removeCommand(resumeCommand);
        this.addCommand(pauseCommand);
        this.removeCommand(menuCommand);
        if(((levelIndex+1)%6)==0){
            playSoundChecked(4);
        }else{
            playSoundChecked(0);
        }
    }

    /**
     * Clearing running stops both loops and makes paint draw nothing. The images are then released
     * one by one while a progress bar redraws after each.
     */
    public void exitGame(){
        running=false;
        this.setSoftKeyLabel(0,"");
        this.setSoftKeyLabel(1,"");
        this.removeCommand(pauseCommand);
        this.removeCommand(resumeCommand);
        this.removeCommand(menuCommand);
        this.removeCommand(okCommand);
        Display.getDisplay(midlet).setCurrent(this);

        Graphics g=super.bufferGraphics;
        g.translate(-g.getTranslateX(),-g.getTranslateY());
        g.setClip(0,0,screenWidth,screenHeight);
        int imageLen=images.length;
        int h=g.getFont().getHeight();
        int w=screenWidth-4-4;
        int y=(this.getHeight()-h-10)/2;
        stopSounds();
        g.setColor(0,0,0);
        g.fillRect(0,0,this.getWidth(),this.getHeight());
        g.setColor(255,255,255);
        g.drawString(texts.getText("game.exit"),this.getWidth()/2,y,Graphics.TOP|Graphics.HCENTER);
        for(int i=0;i<images.length;++i)
        {
            images[i]=null;
            drawProgressBar(g,(screenWidth-w)/2,y+h+4,w,6,(w*i/imageLen));
            repaint();
            serviceRepaints();
            System.gc();
        }
    }

    /**
     * len is the filled width in pixels, drawn in two shades over a dark track.
     */
    private void drawProgressBar(Graphics g,int x,int y,int w,int h,int len){
        int corner=h/2-1;
        g.setColor(200,200,200);
        g.fillRect(x+1,y,w-2,h);
        g.fillRect(x,y+1,w,h-2);
        g.setColor(0xff,0xff,0xff);
        g.fillRect(x,y+(h-corner)/2+1,w-2,corner-2);
        g.setColor(60,60,60);
        g.fillRect(x+2,y+1,w-2-2,h-2);
        g.setColor(200,150,40);
        g.fillRect(x+2,y+1,len,h-2);
        g.setColor(255,200,100);
        g.fillRect(x+2,y+2,len,h-2-2);
    }

    /**
     * Called when the canvas is hidden. Play pauses and held keys are cleared.
     */
    public void hideNotify(){
        pause(true);
        clearKeyState();
    }

    /**
     * Any exception from the player counts as not playing.
     */
    public boolean isPlaying(int no){
        try{
            return (players!=null)&&(players[no]!=null)&&(players[no].getState()==Player.STARTED);
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Plays sound no whatever soundMuted says.
     */
    public void playSoundUnchecked(int no){


        playSound(no);


    }

    /**
     * Plays sound no only when soundMuted is 0.
     */
    public synchronized void playSoundChecked(int no){

        if(soundMuted==0)
            playSoundUnchecked(no);

    }

}
