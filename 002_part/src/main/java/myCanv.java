/*
 * Runs a small game as a state machine driven from paint, where GAME_MODE picks intro, title menu,
 * options, play, name entry for a high score, the high-score table or a notice screen. The run
 * loop on its own thread waits until paint sets justUpdated, applies held keys to the player
 * position while playing, then calls repaint and serviceRepaints, so each frame is one move step
 * and one paint. The key handlers only set or clear the GKEY flags, which run and paint both read;
 * paint clears some of them itself so that one press counts once. During play, paint pushes
 * position, lives, score and end flags into objects, lets it detect collisions, move and draw,
 * then copies them back. Paint also pads every frame to at least 46 ms.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class myCanv extends Canvas implements Runnable //Canvas Override Class
{

    /**
     * Read once when the objects field below is built, so a later change does not reach
     * gameObjects.
     */
    boolean SCREENSHOT_MODE = false; //Set to true to pause with fire and resume with left
    /**
     * When true, play shows a blinking label, the music stops at game frame 450 and the end fade
     * starts, and game over leads to mode 66.
     */
    boolean DEMO_MODE = false;
    /**
     * Counts frames for the blinking label during play (cycle of 21 frames, word switches after
     * 10) and for the 75 frames of mode 66.
     */
    int demoVerTimer = 0;
    /**
     * Ends the loop in run, after which run clears the display and shuts down the midlet.
     */
    boolean APP_END = false;
    /**
     * Used as a length in frames for fades and timers; the real pacing is the 46 ms pad in paint.
     * At 15 the intro lasts 60 frames.
     */
    int targetFPS = 15;
    hiScore hiscoreTable = new hiScore();
    gameObjects objects = new gameObjects(SCREENSHOT_MODE);
    camera kamera = new camera();
    backgroundHandler bkg = new backgroundHandler(); //Background
    objectAdder adder = new objectAdder();
    /**
     * Created in the constructor once w and h are capped.
     */
    fader fade;
    /**
     * introImage is swapped in turn for the intro picture, the title picture and the null picture
     * used during play.
     */
    Image introImage,hud_ship;
    /**
     * Digit images 0 to 9, indexed by the entries of scoreTab.
     */
    Image[] hud_num = new Image[10];
    music musik = new music();

    /**
     * Player position in the capped 128 area; run moves it from the keys and paint swaps it with
     * objects each play frame.
     */
    int x = 20; //position
    int y = 20;
    /**
     * Pixels moved per frame on each axis while a direction key is held.
     */
    int mspeed = 5; //speed
    int mx = 0; //pads
    int my = 0;
    /**
     * Centre of the play area, used to draw full-screen pictures centred.
     */
    int ix;//center x of image
    int iy;//center y of image
    /**
     * wc, hc, xc and yc are taken from the clip on the first paint; when centred they are forced
     * to a 128 by 128 area at 0,0.
     */
    int wc;//width
    int hc;//height
    int xc;//visible top left corner
    int yc;
    boolean db = false; //double buffered?
    /**
     * Screen size after capping to 128 in the constructor.
     */
    int w;
    int h;
    int numColors;
    /**
     * Set by keyPressed, cleared by keyReleased, and also cleared by paint and run to use up one
     * press or stop at an edge.
     */
    boolean GKEY_UP = false,GKEY_DOWN = false,GKEY_LEFT = false,GKEY_RIGHT = false,GKEY_FIRE = false; //gamekeys and gameaction
    /**
     * Counts consecutive frames held left (down to -2) or right (up to 2); past the limit the
     * turned frame is shown.
     */
    int turnCnt = 0; //animation
    /**
     * fireTimer paces shots to every third play frame; fireTimer2 alternates the pattern at power
     * levels 2 and 4.
     */
    int fireTimer = 0;
    int fireTimer2 = 0;
    boolean FIRST_PAINT = true; //first time running?
    /**
     * volatile because run reads it on its own thread while paint writes it on the thread that
     * calls paint.
     */
    volatile boolean justUpdated = true; //set by paint when a frame is done, cleared by run before the next repaint
    boolean pause = false; //paused
    /**
     * Milliseconds of the current and previous frame, used to pad frames and to compute fps.
     */
    long tidNu = 0; //time
    long tidNyss = 0;
    long tidNyss2 = 0;
    /**
     * fps is 1000 divided by the frame time; fpsA sums it over fpsC frames and fpsAW holds the
     * average of each block of 12.
     */
    int fps = 0;
    int tidTCW = 0;
    int fpsC = 0;
    int fpsAW = 0;  //average
    int fpsA = 0;

    //GAME STUFF
    int GAME_MODE = 0; //0 = intro, 1 = title, 2 = game, 3 = options, 4 = hiscore entry, 5 = hiscore table, 66 = demo notice
    int introTimer = 0; //intro frame counter
    /**
     * Frames spent on the title; also reused as the timer of the high-score table in mode 5.
     */
    int titleTimer = 0; //waits before going into demo/level
    int startFadeFrame = 9999; //9999 = no start selected yet
    /**
     * Frames since the level started; compared against FFI + targetFPS to change level or end the
     * game.
     */
    int gameTimer = 0; //time ingame
    /**
     * Mirrored with objects.main_gameover and objects.main_levelend each play frame.
     */
    boolean GAME_OVER = false;
    boolean LEVEL_END = false;
    /**
     * Levels run from 1 to 4; finishing level 4 ends the run and checks for a high score.
     */
    int LEVEL = 1;
    /**
     * Reset at game start to gameLives * 2, so the options 0, 1, 2 give 0, 2, 4.
     */
    int playerLives = 2;
    int playerScore = 0;
    /**
     * Six digits drawn in the HUD; the last two are always zero, so the shown score is playerScore
     * * 100.
     */
    int[] scoreTab = new int[6];
    
    String[] rankLabels = {"1...","2...","3...","4...","5..."};
    String[] hiTableScoreString = new String[5];
    String[] hiTableNameString = new String[5];

    /**
     * Copies the five table entries into strings once, before mode 5 starts, so the table screen
     * draws cached text each frame.
     */
    public void createHiTableStrings(){
        for (int y = 0; y < 5; y++){
            hiTableScoreString[y] = ""+hiscoreTable.getScore(y);
            hiTableNameString[y] = hiscoreTable.getName(y);
        }
    }
    /**
     * gameTimer frame at which the closing fade of a level starts; 29999 means none yet. The next
     * step happens at FFI + targetFPS.
     */
    int FFI = 0; //FFI time
    /**
     * Read from game.set in the constructor; stay 0 if the file cannot be read.
     */
    int gameType,mapCount,levelCount;
    /**
     * Twenty entries each, filled one signed byte at a time from game.set.
     */
    int[] boss = new int[20];
    int[] songs = new int[20];
    /**
     * Index 0 is the dash; 1 to 26 are the letters, so nameLetters entries range 0 to 26.
     */
    String[] bokstav = {"-","A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
    /**
     * Name entry starts on A at the first position; each later position is set to 1 when reached.
     */
    int[] nameLetters = {1,0,0}; //selected letter indexes
    int namePos = 0; //current letter
    int hsTimer = 0;
    /**
     * Row returned by checkForHiscore and passed to setName after name entry.
     */
    int hspos = -1; //hiscore position, -1 = none

    /**
     * reX and reY offset the 128 area into the middle of a larger screen; for a width of 176, reX
     * is 24.
     */
    boolean centred = false; //for shiffting screen
    int reX = 0;
    int reY = 0;

    mvs midlet;
    Thread thread;
    Display d; //screen
    Font myF; //fonts

    /**
     * Colours of the menu lines; the selected one gets the pulsing colour, the rest white.
     */
    int selStart = 0x00FFFFFF,selOptions = 0x00FFFFFF,selExit = 0x00FFFFFF,selBack = 0x00FFFFFF,selDiff = 0x00FFFFFF,selLives = 0x00FFFFFF,selAudio = 0x00FFFFFF;
    /**
     * sel is the highlighted menu row. flash steps by 64 each frame: 64, 128, 192, then 256 is
     * turned back to 192 and it falls to 0 and rises again. gameLives 1, gameAudio 0 and gameDiff
     * 1 start the options at 3 lives, audio off and normal.
     */
    int sel = 0,flash = 0,flashDir = 64,gameLives = 1,gameAudio = 0,gameDiff = 1;

    /**
     * Reads the settings file, takes over the display, caps the screen to 128 by 128 with
     * centring, then builds the fader and background and loads the HUD images. An exception while
     * reading leaves the remaining settings at 0, and an image that fails to load stays null.
     */
    public myCanv(Display d) //Constructur
    {
        this.d = d;
        myF = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        try
        {
            // Only vars[0] and vars[1] are written; each field is read one byte at a time into
            // vars[0].
            byte[] vars = new byte[64]; //storagearea
            InputStream jin = getClass().getResourceAsStream("/sets/game.set");
            // These two bytes are overwritten by the next read.
            jin.read(vars, 0, 2); //skip two header bytes
            jin.read(vars, 0, 1); //gametype
            gameType = vars[0];
            jin.read(vars, 0, 1); //number of maps/planets
            mapCount = vars[0];
            jin.read(vars, 0, 1); //Number of levels
            levelCount = vars[0];
            //bosses
            for (int i = 0; i < 20; i++)
            {
                jin.read(vars, 0, 1); //boss entry
                boss[i] = vars[0];
            }
            //songlist
            for (int i = 0; i < 20; i++)
            {
                jin.read(vars, 0, 1); //song entry
                songs[i] = vars[0];
            }
            jin.close();

        }
        catch (Exception r)
        {
        }
        // Must come before getWidth and getHeight, which report the size of this canvas as shown.
        d.setCurrent(this);
        w = getWidth();
        h = getHeight();
        // Example: a 176 wide screen gives reX = (176 - 128) / 2 = 24 and w = 128.
        if (w > 128) //cannot be more than 128
        {
            reX = (w - 128) / 2;
            centred = true;
            w = 128;
        }
        if (h > 128) //cannot be more than 128
        {
            reY = (h - 128) / 2;
            centred = true;
            h = 128;
        }
        // Since both sides are capped at 128, this runs only when a side is smaller than 128.
        if ((h != 128) || (w != 128)) //adapt object adder to screens other than 128x128
            adder.setObjectAdderProps(w, h);
        db = isDoubleBuffered(); //double buffering
        numColors = d.numColors();
        ix = w / 2;
        iy = h / 2;
        // Built after capping so the fader covers only the 128 area.
        fade = new fader(w, h, targetFPS); //new fader setup
        bkg.setBackgroundproperties(w, h);
        try
        {
            introImage = Image.createImage("/intro/tiger.png");
            hud_ship = Image.createImage("/hud/lives.png");
            for (int i = 0; i < 10; i++)
                hud_num[i] = Image.createImage("/hud/"+i+".png");
        }catch (IOException e){}
    }

    /**
     * Swaps introImage to the title picture; an IOException keeps the old picture.
     */
    public void loadTitleImage()
    {
        try{
            introImage = Image.createImage("/intro/title.png");
        }catch (IOException e){}
    }

    /**
     * Swaps introImage to the null picture before play starts.
     */
    public void nullTitleImage()
    {
        try{
            introImage = Image.createImage("/intro/null.png");
        }catch (IOException e){}
    }

    /**
     * Loads the background before the camera because the camera takes the width and height of tile
     * set 0 from bkg. The player starts centred and a quarter screen below the bottom, for 128
     * that is 64,160, and makeMainEnter runs from that point.
     */
    public void initLevel(int l){
        bkg.loadTileNumbers(l);
        bkg.loadTileset(l);
        kamera.load(l,bkg.tilesWidth[0],bkg.tilesHeight[0]);
        objects.loadAndInit(l,gameDiff);
        x = (w/2);
        y = h+(h/4);
        objects.mainEnterX = x;
        objects.mainEnterY = y;
        objects.main_x = x;
        objects.main_y = y;
        objects.makeMainEnter();
        adder.load(l);
    }

    /**
     * Only axis 0 with bkg.verticalScroll == 1 has any effect. Held left, turnCnt goes 0, -1, -2
     * showing frame 1, then on the third frame reaches -3, is set back to -2 and frame 0 of object
     * [4][0] is shown; right works the same up to frame 2. From -2 it takes five right frames to
     * reach frame 2.
     */
    public void mainAnimation(int axis,int dir)
    {
        if (bkg.verticalScroll == 1 && axis == 0)
        {
            if (dir == 1)
            {
                turnCnt--;
                if (turnCnt < -2){
                    objects.objects[4][0].animationCurrent = 0;
                    turnCnt = -2;
                }else
                    objects.objects[4][0].animationCurrent = 1;
            }
            else if (dir == 2)
            {
                turnCnt++;
                if (turnCnt > 2){
                    objects.objects[4][0].animationCurrent = 2;
                    turnCnt = 2;
                }else
                    objects.objects[4][0].animationCurrent = 1;
            }
            else
            {
                turnCnt = 0;
                objects.objects[4][0].animationCurrent = 1;
            }
        }
    }

    /**
     * Called once per play frame and fires without the fire key, one volley every third frame,
     * none once the game is over or the level ends. By main_level: 1 a centre shot, 2 alternates a
     * centre shot and a pair at x ± 4 and y + 3, 3 the pair, 4 alternates the pair and all three,
     * 5 and up all three. At level 2 fireTimer2 goes 1 then 2, so a pair comes every sixth frame.
     */
    public void mainFire(){
        if (GAME_OVER == false && LEVEL_END == false)
        {
            fireTimer++;
            if (fireTimer >= 3)
            {
                fireTimer = 0;
                if (objects.main_level == 1)
                    objects.add(1,1,x,y-0,-1,-1);
                else if (objects.main_level == 2)
                {
                    fireTimer2++;
                    if (fireTimer2 >= 2)
                    {
                        objects.add(1,1,x-4,y+3,-1,-1);
                        objects.add(1,1,x+4,y+3,-1,-1);
                        fireTimer2 = 0;
                    }
                    else
                        objects.add(1,1,x,y-0,-1,-1);
                }
                else if (objects.main_level == 3)
                {
                    objects.add(1,1,x-4,y+3,-1,-1);
                    objects.add(1,1,x+4,y+3,-1,-1);
                    fireTimer2 = 0;
                }
                else if (objects.main_level == 4)
                {
                    fireTimer2++;
                    if (fireTimer2 >= 2)
                    {
                        objects.add(1,1,x-4,y+3,-1,-1);
                        objects.add(1,1,x+4,y+3,-1,-1);
                        fireTimer2 = 0;
                    }
                    else
                    {
                        objects.add(1,1,x,y-0,-1,-1);
                        objects.add(1,1,x-4,y+3,-1,-1);
                        objects.add(1,1,x+4,y+3,-1,-1);
                    }
                }
                else if (objects.main_level >= 5)
                {
                    objects.add(1,1,x,y-0,-1,-1);
                    objects.add(1,1,x-4,y+3,-1,-1);
                    objects.add(1,1,x+4,y+3,-1,-1);
                }
            }
        }
    }

    /**
     * Splits playerScore into thousands, hundreds, tens and ones; 1234 gives 1, 2, 3, 4, 0, 0,
     * drawn as 123400. Each entry indexes hud_num, so playerScore must stay between 0 and 9999.
     */
    public void convertScore()
    {
        // The local h hides the field h within this method.
        int t,h,te,e;
        t = playerScore / 1000;
        h = (playerScore-(t*1000)) / 100;
        te = (playerScore-(t*1000)-(h*100)) / 10;
        e = (playerScore-(t*1000)-(h*100)-(te*10));
        scoreTab[0] = t; //thousands
        scoreTab[1] = h; //hundreds
        scoreTab[2] = te; //tens
        scoreTab[3] = e; //ones
        scoreTab[4] = 0; //trailing zero
        scoreTab[5] = 0; //trailing zero
    }

    /**
     * The app ends only when run next checks the flag.
     */
    public void exitApp(){
        APP_END = true;
    }

    /**
     * Draws nothing unless run has cleared justUpdated, so system repaints between frames leave
     * the screen as it is. The first call only records the clip and starts the clock; each later
     * call draws one frame of the current mode and sets justUpdated again at its end.
     */
    protected void paint(Graphics g) //Main Paint background
    {
        if (pause == false && justUpdated == false)
        {
            if (FIRST_PAINT == true)
            {
                if (centred == true)
                {
                    xc = g.getClipX();
                    yc = g.getClipY();
                    wc = g.getClipWidth();
                    hc = g.getClipHeight();
                    // The whole clip is filled before translating, so the border around the 128
                    // area gets this colour; later frames draw only inside the 128 clip.
                    g.setColor(0x00140000);
                    g.fillRect(0, 0, wc, hc);
                    g.translate(reX, reY);
                    g.setClip(0, 0, 128, 128);
                    xc = 0;
                    yc = 0;
                    wc = 128;
                    hc = 128;
                }
                else
                {
                    xc = g.getClipX();
                    yc = g.getClipY();
                    wc = g.getClipWidth();
                    hc = g.getClipHeight();
                }
                FIRST_PAINT = false;
                
                tidNyss = System.currentTimeMillis(); //get time
                justUpdated = true;
            }
            else
            {
                if (centred == true)
                {
                    // Done on every call so that drawing at 0 to 127 lands in the centred area.
                    g.translate(reX, reY);
                    g.setClip(0, 0, 128, 128);
                }

                tidNu = System.currentTimeMillis(); //current time
                long tidskillnad = tidNu - tidNyss;
                // Pads the frame to 46 ms: 30 ms since the last frame gives a 16 ms sleep.
                if (tidskillnad < 46)
                {
                    try
                    {
                        // sleep is static, so it sleeps the thread calling paint, whatever thread
                        // holds.
                        thread.sleep(46 - tidskillnad);
                    }
                    catch (Exception e)
                    {
                    }
                    tidNu = System.currentTimeMillis();
                }
                //fps experimental
                if ((tidNu - tidNyss)!= 0)
                    fps = 1000 / (int) (tidNu - tidNyss);
                tidNyss2 = tidNyss;

                tidNyss = tidNu;
                fpsC++;
                fpsA += fps;
                if (fpsC == 12)
                {
                    fpsC = 0;
                    fpsAW = fpsA/12;
                    fpsA = 0;
                }
                /****GAME STUFF***/
				if (GAME_MODE == 0) 
                {
                    g.setFont(myF);
                    fade.setType(1);
                    g.drawImage(introImage, ix, iy,Graphics.HCENTER | Graphics.VCENTER);
                    fade.out(g, introTimer,0);
                    fade.in(g, introTimer,(targetFPS*3));
                    if (introTimer >= (targetFPS*4))
                    {
                        loadTitleImage();
                        introTimer = 0;
                        titleTimer = 0;
                        startFadeFrame = 9999; //AutoMode Disable!
                        musik.load(0,"/aud/title.mid");
                        musik.play(28);
                        GAME_MODE = 1;
                        fade.setType(0);
                    }
                    introTimer++;
                } 
                else if (GAME_MODE == 1) //Title Image
                {
                    g.setFont(myF);
                    g.drawImage(introImage, ix, iy,Graphics.HCENTER | Graphics.VCENTER);
                    // At 256 flash is set to 192 so green and blue stay within 0 to 255.
                    flash += flashDir;
                    if (flash == 256)
                    {
                        flash = 192;
                        flashDir = -64;
                    }
                    if (flash == 0)
                    {
                        flashDir = 64;
                    }
                    selStart = 0x00FFFFFF;
                    selOptions = 0x00FFFFFF;
                    selExit = 0x00FFFFFF;
                    // The selected line is red plus flash in green and blue: flash 192 gives
                    // 0xFFC0C0, flash 0 plain red.
                    if (sel == 0) selStart = (0x00FF0000 + ((flash) * 0x00000100) + (flash));
                    if (sel == 1) selOptions = (0x00FF0000 + ((flash) * 0x00000100) + (flash));
                    if (sel == 2) selExit = (0x00FF0000 + ((flash) * 0x00000100) + (flash));
                    //**INTERACTIVITY
                    if (startFadeFrame == 9999) //not assigned (auto mode off)
                    {
                        if (GKEY_DOWN == true)
                        {
                            titleTimer = 3*targetFPS;
                            sel++;
                            if (sel == 3)
                                sel = 0;
                            GKEY_DOWN = false;
                        }
                        if (GKEY_UP == true)
                        {
                            titleTimer = 3*targetFPS;
                            sel--;
                            if (sel == -1)
                                sel = 2;
                            GKEY_UP = false;
                        }
                    }
                    /***DRAW***/
                    g.setColor(selStart);
                    g.drawString("Start",wc/2,hc/2-2,Graphics.TOP|Graphics.HCENTER);
                    g.setColor(selOptions);
                    g.drawString("Options",wc/2,hc/2+8,Graphics.TOP|Graphics.HCENTER);
					g.setColor(selExit);
					g.drawString("Exit",wc/2,hc/2+18,Graphics.TOP|Graphics.HCENTER);
                    g.setColor(0x00FFFFFF);
                    g.drawString("\u00a92004 Nordhaven",wc/2,hc-16,Graphics.TOP|Graphics.HCENTER);
                    // Each fire check needs startFadeFrame == 9999, so after Start no other choice
                    // is taken.
                    if (GKEY_FIRE == true && startFadeFrame == 9999 && sel == 0)
					{
                        sel = 0;
                        // Start does not begin the game at once. startFadeFrame marks the frame the
                        // fade starts, and the game begins targetFPS frames later.
                        startFadeFrame = titleTimer;
                    }
                    if (GKEY_FIRE == true && startFadeFrame == 9999 && sel == 1)
                    {
                        sel = 0;
                        GAME_MODE = 3;
                    }
                    if (GKEY_FIRE == true && startFadeFrame == 9999 && sel == 2)
                        exitApp();
                    /***EX/INBOUND FADE****/
                    fade.out(g,titleTimer,0);
                    fade.in(g,titleTimer,startFadeFrame);
                    // Example: Start pressed on title frame 200 makes the game begin at 215 with
                    // targetFPS 15. Level, lives, score, flags and counters are reset here and FFI
                    // is set to 29999 so no closing fade runs yet.
                    if (titleTimer == startFadeFrame+targetFPS)
                    {
                        nullTitleImage();
                        LEVEL = 1;
                        objects.main_level = 1;
                        objects.main_exp = 0;
                        initLevel(LEVEL);
                        FFI = 29999;
                        playerLives = gameLives*2;
                        objects.main_lives = playerLives;
                        playerScore = 0;
                        objects.main_score = playerScore;
                        objects.main_levelup_counter = 0;
                        objects.main_levelup = false;
                        GAME_OVER = false;
                        LEVEL_END = false;
                        gameTimer = 0;
                        objects.main_gameover = false;
                        objects.main_levelend = false;
                        objects.gameOverCounter = 0;
                        System.gc();
                        GAME_MODE = 2;
                        fade.setType(1);
                        // Odd levels play ue.mid and even ones e.mid.
                        if ((LEVEL & 0x01) == 1){
                            musik.load(0,"/aud/ue.mid");
                        }
                        else{
                            musik.load(0,"/aud/e.mid");
                        }
                        musik.play(28);
                    }
                    titleTimer++;
                    // Only while no start is chosen; mode 5 sends titleTimer back to 45, so the
                    // table returns 75 title frames later.
                    if (titleTimer == 120 && startFadeFrame == 9999) //idle: show hiscore table
                    {
                        createHiTableStrings();
                        GAME_MODE = 5;
                    }
                    
                } 
				else if (GAME_MODE == 3) //Options
				{
					// Options: up and down wrap over the four rows, left and right change the
					// value and stop at its ends without wrapping.
					g.setFont(myF);
					g.drawImage(introImage, ix, iy,Graphics.HCENTER | Graphics.VCENTER);
					flash += flashDir;
					if (flash == 256) {
						flash = 192;
						flashDir = -64;
					}
					if (flash == 0) flashDir = 64;
					selDiff = 0x00FFFFFF;
					selLives = 0x00FFFFFF;
					selAudio = 0x00FFFFFF;
					selBack = 0x00FFFFFF;
					if (sel == 0) selDiff = (0x00FF0000 + ((flash) * 0x00000100) + (flash));
					if (sel == 1) selLives = (0x00FF0000 + ((flash) * 0x00000100) + (flash));
					if (sel == 2) selAudio = (0x00FF0000 + ((flash) * 0x00000100) + (flash));
					if (sel == 3) selBack = (0x00FF0000 + ((flash) * 0x00000100) + (flash));
					if (GKEY_DOWN == true) {
						sel++;
						if (sel == 4) sel = 0;
						GKEY_DOWN = false;
					}
					if (GKEY_UP == true) {
						sel--;
						if (sel == -1) sel = 3;
						GKEY_UP = false;
					}
					g.setColor(selDiff);
					if (gameDiff == 0) g.drawString("Difficulty: Easy",wc/2,hc/2-2,Graphics.TOP|Graphics.HCENTER);
					if (gameDiff == 1) g.drawString("Difficulty: Normal",wc/2,hc/2-2,Graphics.TOP|Graphics.HCENTER);
					if (gameDiff == 2) g.drawString("Difficulty: Hard",wc/2,hc/2-2,Graphics.TOP|Graphics.HCENTER);
                    g.setColor(selLives);
					if (gameLives == 0) g.drawString("Lives: 1",wc/2,hc/2+8,Graphics.TOP|Graphics.HCENTER);
					if (gameLives == 1) g.drawString("Lives: 3",wc/2,hc/2+8,Graphics.TOP|Graphics.HCENTER);
					if (gameLives == 2) g.drawString("Lives: 5",wc/2,hc/2+8,Graphics.TOP|Graphics.HCENTER);
					g.setColor(selAudio);
					if (gameAudio == 0) g.drawString("Audio: Off",wc/2,hc/2+18,Graphics.TOP|Graphics.HCENTER);
					if (gameAudio == 1) g.drawString("Audio: On",wc/2,hc/2+18,Graphics.TOP|Graphics.HCENTER);
					g.setColor(selBack);
					g.drawString("Back",wc/2,hc/2+28,Graphics.TOP|Graphics.HCENTER);
					if (GKEY_LEFT == true && sel == 0) {
						GKEY_LEFT = false;
						gameDiff--;
						if (gameDiff == -1) gameDiff = 0;
					}
					if (GKEY_RIGHT == true && sel == 0) {
						GKEY_RIGHT = false;
						gameDiff++;
						if (gameDiff == 3) gameDiff = 2;
					}
					if (GKEY_LEFT == true && sel == 1) {
						GKEY_LEFT = false;
						gameLives--;
						if (gameLives == -1) gameLives = 0;
					}
					if (GKEY_RIGHT == true && sel == 1) {
						GKEY_RIGHT = false;
						gameLives++;
						if (gameLives == 3) gameLives = 2;
					}
					// activate and deActivate are called on every press, even when gameAudio is
					// already at its limit.
					if (GKEY_LEFT == true && sel == 2) {
						GKEY_LEFT = false;
						gameAudio--;
						if (gameAudio == -1) gameAudio = 0;
						musik.deActivate();
					}
					if (GKEY_RIGHT == true && sel == 2) {
						GKEY_RIGHT = false;
						gameAudio++;
						if (gameAudio == 2) gameAudio = 1;
						musik.activate();
					}
					// Clearing GKEY_FIRE stops the title from acting on the same press.
					if (GKEY_FIRE == true && sel == 3) {
						GKEY_FIRE = false;
						sel = 0;
						GAME_MODE = 1;
					}
				} 
				else if (GAME_MODE == 2) //Gaming Mode
                {
                    /***BACKGROUND***/
                    kamera.run();
                    bkg.yPos = kamera.yPos;
                    bkg.xPos = kamera.xPos;
                    bkg.draw(g);
                    objects.main_lives = playerLives;
                    objects.main_score = playerScore;
                    objects.main_gameover = GAME_OVER;
                    objects.main_levelend = LEVEL_END;
                    objects.main_x = x;
                    objects.main_y = y;
                    objects.collisionDetection();
                    objects.processAll();
                    objects.draw(g);
                    x = objects.main_x;
                    y = objects.main_y;
                    playerLives = objects.main_lives;
                    playerScore = objects.main_score;
                    GAME_OVER = objects.main_gameover;
                    LEVEL_END = objects.main_levelend;
                    // Sets FFI so the closing fade starts; with no level end the game-over branch
                    // then runs at frame 450 + targetFPS.
                    if (DEMO_MODE == true && gameTimer == 450){
                        musik.stop(0);
                        FFI = gameTimer;
                    }
                    // levelEndCounter is 0 on one frame only, as it is counted up just below, so
                    // the clear tune is loaded once.
                    if (objects.playerState() == 1 || objects.levelEndCounter == 0){
                        if (objects.levelEndCounter == 0){
                            musik.load(0,"/aud/clear.mid");
                            musik.play(1);
                        }
                        else
                            musik.stop(0);
                        FFI = gameTimer;
                    }

                    // -1 means no level end; any other value counts up each frame and keeps
                    // LEVEL_END set against the copy taken from objects.
                    if (objects.levelEndCounter != -1){
                        objects.levelEndCounter++;
                        LEVEL_END = true; //synchronize
                    }
                    mainFire();
                    adder.run(objects,targetFPS);
                    if (DEMO_MODE == true){
                        g.setColor(0x00ff0000);
                        demoVerTimer++;
                        if (demoVerTimer > 10)
                            g.drawString("Version",wc/2,hc-16,Graphics.TOP|Graphics.HCENTER);
                        else
                            g.drawString("Demo",wc/2,hc-16,Graphics.TOP|Graphics.HCENTER);
                        if (demoVerTimer > 20)
                            demoVerTimer = 0;
                    }
                    /***HUD****/
                    if (objects.lasthit_obj != -1) //health bar of the last hit object
                    {
                        objects.lasthit_counter++;
                        if (objects.lasthit_counter >= 10)
                        {
                            objects.lasthit_counter = 0;
                            objects.lasthit_obj = -1;
                        }
                        else
                        {
                            int maxb = objects.objects[0][objects.lasthit_obj].hitsTotal;
                            int minb;
                            if (maxb > 1)
                            {
                                //Draw
                                maxb = maxb / 2;
                                g.setColor(0x00000000);
								g.fillRect((wc/2)-maxb,18,maxb*2,3); //maxb
                                minb = objects.objects[0][objects.lasthit_obj].hitsNum / 2;
                                if (minb < (maxb/3))
								   g.setColor(0x00FF0000); //red
								else
								  g.setColor(0x00FFFF00); //Yellow!
                                g.fillRect((wc/2)-minb,19,minb*2,1); //minb
                            }
                        }
                    }
                    //EXP!
                    g.setColor(0x00000000);
                    g.fillRect(2,hc-8,25,6);
                    // Scaled by 1000 to keep integer precision; level 2 with 63 exp gives 63000 /
                    // 126 = 500, times 25 is 12500, over 1000 is a 12 px bar.
                    int expW = (((objects.main_exp*1000)/(objects.main_level*63))*25)/1000;                    
                    g.setColor(0x0000FF00);
                    g.fillRect(2,hc-7,expW,4);
                    // The message stays for 20 frames and then the flag is cleared.
                    if (objects.main_levelup == true)//LEVEL UP!
                    {
                        objects.main_levelup_counter++;
                        if (objects.main_levelup_counter >= 20)
                        {
                            objects.main_levelup_counter = 0;
                            objects.main_levelup = false;
                        }
                        g.setColor(0x00FFFFFF);
                        g.drawString("Power Up!",wc/2,hc/2-5,Graphics.TOP|Graphics.HCENTER);
                    }
                    //SCORES & LIVES
                    convertScore();
                    // The loop variable y hides the field y, so the player position is not
                    // touched.
                    for (int y = 0; y < 6; y++)
                        g.drawImage(hud_num[scoreTab[y]],0+(y*9),1,Graphics.TOP | Graphics.LEFT);
                    for (int y = 0; y < playerLives; y++)
                        g.drawImage(hud_ship,0+(y*9),9,Graphics.TOP | Graphics.LEFT);
                    
                    /***IN/OUT FADE***/
                    fade.out(g,gameTimer,0);
                    fade.in(g,gameTimer,FFI,LEVEL_END,LEVEL);
                    if (gameTimer == FFI+targetFPS)
                    {
                        if (LEVEL_END == true){
                            // After level 4 the score is checked against the table at playerScore
                            // * 100, the value shown in the HUD.
                            if (LEVEL == 4) //Last level. Pseudo-Ending & Highscore Menu
                            {
                                long T = System.currentTimeMillis();
                                loadTitleImage();
                                LEVEL = 1;
                                introTimer = 0;
                                titleTimer = 0;
                                startFadeFrame = 9999; //AutoMode Disable!
                                GAME_OVER = false;
                                LEVEL_END = false;
                                GKEY_FIRE = false;
                                GKEY_UP = false;
                                GKEY_DOWN = false;
                                System.gc();
                                fade.setType(0);
                                hspos = hiscoreTable.checkForHiscore(playerScore*100);
                                // Holds this thread until 8 seconds have passed since T before
                                // leaving play.
                                while (System.currentTimeMillis()-T < 8000){
                                    //wait for 8 seconds.
                                }
                                // -1 goes back to the title; any row starts name entry on A, -, -.
                                if (hspos == -1)
                                {
                                    musik.load(0,"/aud/title.mid");
                                    musik.play(28);
                                    GAME_MODE = 1;
                                }
                                else
                                {
                                    nameLetters[0] = 1;
                                    nameLetters[1] = 0;
                                    nameLetters[2] = 0;
                                    namePos = 0;
                                    hsTimer = 0;
                                    GAME_MODE = 4;
                                }
                            }
                            else
                            {
                                // Next level: reloads through initLevel, resets counters including
                                // levelEndCounter to -1, and waits until 8 seconds have passed
                                // since T.
                                long T = System.currentTimeMillis();
                                LEVEL++;
                                initLevel(LEVEL);
                                FFI = 29999;
                                GAME_OVER = false;
                                LEVEL_END = false;
                                gameTimer = 0;
                                objects.main_gameover = false;
                                objects.main_levelend = false;
                                objects.gameOverCounter = 0;
                                objects.levelEndCounter = -1;
                                System.gc();
                                fade.setType(1);
                                while (System.currentTimeMillis()-T < 8000){
                                    //wait for 8 seconds
                                }
                                if ((LEVEL & 0x01) == 1)
                                    musik.load(0,"/aud/ue.mid");
                                else
                                    musik.load(0,"/aud/e.mid");
                                musik.play(28);
                                GAME_MODE = 2;
                            }
                        }
                        else{ //game over: back to title or hiscore entry
                            // Game over takes the same path as finishing level 4 but without the
                            // wait.
                            loadTitleImage();
                            LEVEL = 1;
                            introTimer = 0;
                            titleTimer = 0;
                            startFadeFrame = 9999; //AutoMode Disable!
                            GAME_OVER = false;
                            LEVEL_END = false;
                            GKEY_FIRE = false;
                            GKEY_UP = false;
                            GKEY_DOWN = false;
                            System.gc();
                            fade.setType(0);
                            hspos = hiscoreTable.checkForHiscore(playerScore*100);
                            if (hspos == -1)
                            {
                                musik.load(0,"/aud/title.mid");
                                musik.play(28);
                                GAME_MODE = 1;
                            }
                            else
                            {

                                nameLetters[0] = 1;
                                nameLetters[1] = 0;
                                nameLetters[2] = 0;
                                namePos = 0;
                                hsTimer = 0;
                                GAME_MODE = 4;
                            }
                            // In demo mode the notice replaces both the title and name entry, even
                            // after a high score.
                            if (DEMO_MODE == true){
                                demoVerTimer = 0;
                                GAME_MODE = 66;
                            }
                        }
                    }
                    // Counted after the FFI check, so the transition happens on frame FFI +
                    // targetFPS exactly.
                    gameTimer++;
                }
                else if (GAME_MODE == 66) //DEMO VERSION BUY
                {
                    // Notice screen: fills the 128 area with fixed coordinates centred on 64 and
                    // returns to the title after 75 frames.
                    g.setFont(myF);
                    flash += flashDir;
                    if (flash == 256) {
                        flash = 192;
                        flashDir = -64;
                    }
                    if (flash == 0) flashDir = 64;
                    g.setColor(0x00000028);
                    g.fillRect(0, 0, 128, 128);
                    int flash2 = (0x00FF0000 + ((flash) * 0x00000100) + (flash));
                    g.setColor(0x00FFFFFF);
					g.drawString("Buy the",64,22,Graphics.TOP|Graphics.HCENTER);
					g.drawString("Full Version",64,36,Graphics.TOP|Graphics.HCENTER);
					g.drawString("Now!",64,50,Graphics.TOP|Graphics.HCENTER);
					g.setColor(flash2);
					g.drawString("www.nordhaven.example",64,76,Graphics.TOP|Graphics.HCENTER);
                    demoVerTimer++;
                    if (demoVerTimer >= 75)
                    {
                        demoVerTimer = 0;
                        GAME_MODE = 1;
                    }
                }
				else if (GAME_MODE == 4) //Highscore
				{
					// Name entry: three letters at wc/2 - 12, wc/2 and wc/2 + 12, with the active
					// one drawn in the pulsing colour.
					g.setFont(myF);
					g.drawImage(introImage, ix, iy,Graphics.HCENTER | Graphics.VCENTER);
					flash += flashDir;
					if (flash == 256) {
						flash = 192;
						flashDir = -64;
					}
					if (flash == 0) flashDir = 64;
					int flash2 = (0x00FF0000 + ((flash) * 0x00000100) + (flash));
					g.setColor(0x00FFFFFF);
					g.drawString("Great Score!",wc/2,h-(28),Graphics.TOP|Graphics.HCENTER);
					if (namePos == 0)
						g.setColor(flash2);
					else
						g.setColor(0x00FFFFFF);
					g.drawString(bokstav[nameLetters[0]],(wc/2)-12,h-(16),Graphics.TOP|Graphics.HCENTER);
					if (namePos == 1)
						g.setColor(flash2);
					else
						g.setColor(0x00FFFFFF);
					g.drawString(bokstav[nameLetters[1]],(wc/2),h-(16),Graphics.TOP|Graphics.HCENTER);
					if (namePos == 2)
						g.setColor(flash2);
					else
						g.setColor(0x00FFFFFF);
					g.drawString(bokstav[nameLetters[2]],(wc/2)+12,h-(16),Graphics.TOP|Graphics.HCENTER);
					if (GKEY_RIGHT == true){
						// Letter indexes wrap over bokstav, 0 to 26. Clearing the flag makes one
						// press step one letter even if the key is held.
						GKEY_RIGHT = false;
						nameLetters[namePos]++;
						if (nameLetters[namePos] > bokstav.length - 1)
							nameLetters[namePos] = 0;
					}
					if (GKEY_LEFT == true){
						GKEY_LEFT = false;
						nameLetters[namePos]--;
						if (nameLetters[namePos] < 0)
							nameLetters[namePos] = bokstav.length - 1;
					}
					// The third press builds the name from three letters, for example indexes 1,
					// 0, 2 give "A-B", and stores it at hspos.
					if (GKEY_FIRE == true)
					{
						GKEY_FIRE = false;
						namePos++;
						if (namePos == 3)
						{
							String s = bokstav[nameLetters[0]]+bokstav[nameLetters[1]]+bokstav[nameLetters[2]];
							hiscoreTable.setName(hspos,s);
							musik.load(0,"/aud/title.mid");
							musik.play(28);
							GAME_MODE = 1;
							System.gc();
						}
						else
							nameLetters[namePos] = 1;
					}
					// hsTimer starts at 0 when entering this mode, so fade.out starts afresh.
					fade.out(g,hsTimer,0);
					hsTimer++;
                }
				else if (GAME_MODE == 5) //HiscoreTable
				{
					// High-score table: the colour is blue plus flash in red and green, so flash
					// 192 gives 0xC0C0FF. Copies of flash and flashDir step once per row, making
					// the colour ripple down the rows without changing the next frame.
					g.drawImage(introImage, ix, iy,Graphics.HCENTER | Graphics.VCENTER);
					flash += flashDir;
					if (flash == 256) {
						flash = 192;
						flashDir = -64;
					}
					if (flash == 0) flashDir = 64;
					int flashC = flash;
					int flashDirC = flashDir;
					int flash2 = (0x000000FF + ((flash) * 0x00000100) + ((flash)*256*256));
					g.setColor(flash2);
					for (int y = 0; y < 5; y++) //Draw Text
					{
						int x1 = 20;
					    int x2 = 80;
					    int x3 = 104;
					    // Rank is centred at x 20, score right-aligned at x 80 and name centred at
					    // x 104, with rows 10 px apart.
					    g.drawString(rankLabels[y],x1,(hc/2)-6+(y*10),Graphics.TOP|Graphics.HCENTER);
					    g.drawString(hiTableScoreString[y],x2,(hc/2)-6+(y*10),Graphics.TOP|Graphics.RIGHT);
					    g.drawString(hiTableNameString[y],x3,(hc/2)-6+(y*10),Graphics.TOP|Graphics.HCENTER);
					    //Change color for next
					    flashC += flashDirC;
					    if (flashC == 256) {
						flashC = 192;
						flashDirC = -64;
					    }
					    if (flashC == 0) flashDirC = 64;
					    flash2 =  (0x000000FF + ((flashC) * 0x00000100) + ((flashC)*256*256));
					    g.setColor(flash2);
					}
					titleTimer++;
					// After 225 table frames or a fire press; titleTimer is set to 45 so the title
					// idles 75 frames before showing the table again.
					if (titleTimer == 225 || GKEY_FIRE == true)
					{
						System.gc();
						GKEY_FIRE = false;
						titleTimer = 3*targetFPS;
						GAME_MODE = 1;
					}
				}
                // Tells run the frame is done so it issues the next one.
                justUpdated = true;
            }
        }
    }

    /**
     * Ignored while the game is over or the level ends, so no new input starts during closing
     * fades; keyReleased has no such check, so flags can still be cleared.
     */
    public void keyPressed(int keyCode) //number keys are checked when no game action is mapped
    {
        if (GAME_OVER == false && LEVEL_END == false){
            switch (getGameAction(keyCode))
            {
                // A game action of 0 means none is mapped; then the number keys 2, 4, 6 and 8 are
                // read, with 2 set to up and 8 to down.
                case 0:
                    switch (keyCode)
                    {
                        case Canvas.KEY_NUM2:
                            GKEY_UP = true;
                            break;
                        case Canvas.KEY_NUM4:
                            GKEY_LEFT = true;
                            break;
                        case Canvas.KEY_NUM6:
                            GKEY_RIGHT = true;
                            break;
                        case Canvas.KEY_NUM8:
                            GKEY_DOWN = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case Canvas.UP:
                    GKEY_UP = true;
                    break;
                case Canvas.LEFT:
                    GKEY_LEFT = true;
                    break;
                case Canvas.RIGHT:
                    GKEY_RIGHT = true;
                    break;
                case Canvas.DOWN:
                    GKEY_DOWN = true;
                    break;
                case Canvas.FIRE:
                    GKEY_FIRE = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears the same flags keyPressed sets, with number keys read only when getGameAction returns
     * 0.
     */
    public void keyReleased(int keyCode)
    {
        switch (getGameAction(keyCode))
        {
            case 0:
                switch (keyCode)
                {
                    case Canvas.KEY_NUM2:
                        GKEY_UP = false;
                        break;
                    case Canvas.KEY_NUM4:
                        GKEY_LEFT = false;
                        break;
                    case Canvas.KEY_NUM6:
                        GKEY_RIGHT = false;
                        break;
                    case Canvas.KEY_NUM8:
                        GKEY_DOWN = false;
                        break;
                    default:
                        break;
                }
                break;
            case Canvas.UP:
                GKEY_UP = false;
                break;
            case Canvas.LEFT:
                GKEY_LEFT = false;
                break;
            case Canvas.RIGHT:
                GKEY_RIGHT = false;
                break;
            case Canvas.DOWN:
                GKEY_DOWN = false;
                break;
            case Canvas.FIRE:
                GKEY_FIRE = false;
                break;
            default:
                break;
        }
    }

    /**
     * Must be set before run ends, as run calls destroyApp and notifyDestroyed on it.
     */
    public void setMidlet(mvs midlet) //Link to calling class
    {
        this.midlet = midlet;
    }

    public void setThread(Thread t) //Link to my thread
    {
        this.thread = t;
    }

    /**
     * Loops until APP_END. Each time paint has set justUpdated, it clears it, moves the player in
     * play mode and calls repaint then serviceRepaints, which waits for the pending paint, so
     * frames never overlap. Afterwards it clears the display and shuts down the midlet, ignoring
     * any exception.
     */
    public void run() //Run method (thread)
    {
        while (APP_END == false)
        {
            // Outside SCREENSHOT_MODE a pause waits here until unPause. In SCREENSHOT_MODE the
            // loop spins until left is pressed.
            if (pause == true)
            {
                if (SCREENSHOT_MODE == true){
                    if (GKEY_LEFT == true){
                        justUpdated = true;
                        pause = false;
                    }
                    continue;
                }
                try { Thread.sleep(50); } catch (Exception e) {}
                continue;
            }
            if (justUpdated == true)
            {
                justUpdated = false;
                // Other modes read the keys inside paint instead.
                if (GAME_MODE == 2)
                {
                    if (SCREENSHOT_MODE == true && GKEY_FIRE == true)
                        pause = true;
                    // Moves mspeed px per frame. mainAnimation tilts the ship only for horizontal
                    // motion, since calls with axis = 1 change nothing.
                    if (GKEY_LEFT == true)
                    {
                        x = x - mspeed;
                        mainAnimation(0,1);
                    }
                    else if (GKEY_RIGHT == true)
                    {
                        x = x + mspeed;
                        mainAnimation(0,2);
                    }
                    else
                        mainAnimation(0,0);
                    if (GKEY_UP == true)
                    {
                        y = y - mspeed;
                        mainAnimation(1,1);
                    }
                    else if (GKEY_DOWN == true)
                    {
                        y = y + mspeed;
                        mainAnimation(1,2);
                    }
                    else
                        mainAnimation(1,0);
                    // The position is clamped to 0 to w and 0 to h, and the key flag is cleared so
                    // a held key stops at the edge until pressed again.
                    if (x > w)
                    {
                        x = w;
                        GKEY_RIGHT = false;
                    }
                    if (x < 0)
                    {
                        x = 0;
                        GKEY_LEFT = false;
                    }
                    // The bottom clamp applies only while objects.mainEnterMode is below
                    // mainEnterTime - 9; otherwise y may stay below the screen, as with the start
                    // position h + h/4 from initLevel.
                    if (y > h && objects.mainEnterMode < objects.mainEnterTime - 9)
                    {
                        y = h;
                        GKEY_DOWN = false;
                    }
                    if (y < 0)
                    {
                        y = 0;
                        GKEY_UP = false;
                    }
                }
                repaint();
                serviceRepaints();
            }
        }
        try
        {
            d.setCurrent(null);
            midlet.destroyApp(false);
            midlet.notifyDestroyed();
        }
        catch (Exception e){}
    }

    /**
     * Setting justUpdated lets run issue the next frame at once.
     */
    public void unPause() //UnPause
    {
        justUpdated = true;
        pause = false;
    }

    /**
     * While paused, paint draws nothing and run checks again every 50 ms.
     */
    public void pause() //pause
    {
        pause = true;
    }

    /**
     * Call only when no more frames are drawn: paint and run read objects, and paint reads kamera,
     * bkg and adder.
     */
    public void stop() //release hiscore table, music and game data
    {
        hiscoreTable.close();
        musik.close();
        objects = null;
    	kamera = null;
        bkg = null;
        adder = null;
        System.gc();
    }
}
