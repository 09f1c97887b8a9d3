/*
 * Runs a vertically scrolling shooter inside a play area of about 110 px square, centred on the
 * screen, and each paint call both advances the game by one frame and draws it. The constructor
 * loads the sprites and schedules a timer task that starts at once and repeats every 100 ms.
 * showNotify works out every position from the screen size and sets score, lives and ammo to their
 * start values. Each enemy and pickup cycles through reset, countdown and display flags, moves a
 * fixed number of pixels per frame, and is hit-tested with box distance checks. Key handlers move
 * the player, launch its single missile and pass the held key to the timer task; gameOver,
 * restartGame and the Close command stop or replace that timer.
 */
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as the game screen and also as the listener for its own Close command.
 */
public class CSAnimationCanvas
    extends Canvas implements CommandListener
{

    /**
     * Chooses the lane of every enemy and pickup and also the plane sprite; each use shifts
     * nextInt() right by one so the modulo can never be negative.
     */
    private Random random;


    private CoreStrike midlet;
    /**
     * The only command added to this canvas; commandAction recognises it by comparing references.
     */
    private Command cmClose;


    //variables and images needed
    Image bck = null;
    /**
     * Loaded by initialiseItems. Any image whose load fails stays null, and paint still draws it.
     */
    Image heart = null;
    Image points = null;
    /**
     * Made in code rather than loaded: a solid black block, 23 by 4 px, drawn under the life bar.
     */
    Image blackout = null;
    Image gameover = null;

    /**
     * user, enemyPlane, enemyBoat and whichBoat hold whichever loaded sprite is in use now. The
     * code compares them with == against the loaded images to find the current state, so they must
     * only ever be assigned those same image objects.
     */
    Image user = null;
    Image userLeft = null;
    Image userRight = null;
    Image userStraight = null;
    Image userMissile = null;
    Image enemyPlane = null;
    Image enemyPlane1 = null;
    Image enemyPlane2 = null;
    Image enemyPlane3 = null;
    Image ex1 = null;
    Image ex2 = null;
    Image ex3 = null;
    Image ex4 = null;
    Image ex5 = null;
    Image upperBar = null;
    Image lowerBar = null;
    Image enemyPlaneMissile = null;
    Image enemyBoat = null;
    Image enemyBoatLeft = null;
    Image enemyBoatRight = null;
    /**
     * The boat's missile start point is chosen from whichever of these three turret images
     * enemyBoat currently points to.
     */
    Image enemyBoatStraight = null;
    Image boatMissile = null;
    Image ammoBoat = null;
    Image lifeAid = null;
    Image ammoImage = null;
    Image bonusLife = null;
    Image fuelBoat = null;
    /**
     * Either ammoBoat or fuelBoat, picked from determineBoat each time the supply boat is reset.
     */
    Image whichBoat = null;

    /**
     * The current timer and its task. gameOver and restartGame replace both with new objects,
     * because a cancelled java.util.Timer or TimerTask cannot be scheduled again. The key handlers
     * set repeatKey and repeatKeyCode on whichever task is current at the time.
     */
    private Timer tm;
    private Timer m_scheduler;
    private CSAnimateTimerTask tt;

    /**
     * Read once in the constructor. showNotify builds every layout value from these.
     */
    private int width;
    private int height;


    /**
     * The last key code turned into a game action by getGameAction; keyPressed switches on it.
     */
    int gameAction;




    //for background
    private int heightDiff;
    private int widthDiff;
    /**
     * Edges of the play area in screen pixels, copied from the clip rectangle. Most positions are
     * offsets from these.
     */
    int upperY;
    int lowerY;
    int rightX;
    int leftX;
    int bckgrndX;
    int bckgrndY;
    /**
     * These are negative on screens smaller than 110 px, so the play area then reaches past the
     * screen edges.
     */
    int marginX;
    int marginY;
    int startClipX = 0;
    int xSize = 0;
    int startClipY = 0;
    int ySize = 0;



    //for lives and score
    Font theFont;
    /**
     * Starts at 5 and is set back to 5 when a life aid is collected. Each hit takes one away, and
     * paint ends the game once it reaches 0 or below.
     */
    int theLife;
    String stringTheLife;

    //for score position
    int scorePosX;
    int scorePosY;
    int pointsX;
    int pointsY;

    /**
     * 20 points for an enemy boat or supply boat, 30 for a plane and 40 for a life aid. This is
     * the value passed to the midlet when Close is chosen.
     */
    int theScore;
    /**
     * Kept as text so paint does not format the number every frame; it is rebuilt only when
     * changeDisplay is set.
     */
    String stringTheScore;

    /**
     * Set whenever the score or ammo changes. paint then rebuilds both strings once and clears the
     * flag.
     */
    boolean changeDisplay = false;


    //for user variables
    int userX;
    int userY;


    //for background event
    int gameOverX;
    int gameOverY;
    int bckBottomX;
    int bckBottomY;
    int bckBottomY2;
    int bckBottomX2;

    boolean displayBckBottom2 = false;
    boolean displayBckBottom1 = true;


    //general values
    int bckSwapY;
    int bckReenterY;
    int bckHideY;
    int userMinX;
    int userMaxX;
    int userMissileEndY;
    int enemyBoatStartY;
    int firstLaneX;
    int userMinY;
    int userMaxY;
    int enemyPlaneStartY;
    int ammoBoatStartY;
    int lifeAidStartY;


    //for user missile
    int userMissileX;
    int userMissileY;
    boolean userFire = false;

    //for enemyPlane
    int enemyPlaneX;
    int enemyPlaneY;
    boolean displayEnemyPlane = false;
    boolean resetEnemyPlane = true;
    boolean countDownEnemyPlane = false;
    int startDisplayEnemy;
    int endDisplayEnemy;
    /**
     * Scratch values for the distance checks; paint overwrites them in each test before reading
     * them.
     */
    int userMissileProxX;
    int userMissileProxY;
    boolean displayExplosion = false;
    /**
     * One explosion slot is shared by every destroyed enemy. A new kill sets exploCycle back to 0
     * and moves exX and exY, which restarts any explosion still playing.
     */
    int exX;
    int exY;
    int exploCycle;

    int userProxX;
    int userProxY;

    /**
     * Fixed anchor of the life bar's black backing and upper image.
     */
    int lifeBarImageX;
    int lifeBarImageY;

    /**
     * Anchor of the lower bar image. It moves 4 px left for each life lost, so losing all 5 lives
     * shifts it 20 px.
     */
    int movingLifeBarImageX;

    /**
     * Homing missile from the plane. enemyPlaneFire holds it in flight, so at most one plane
     * missile exists at a time.
     */
    int enemyPlaneMissileX;
    int enemyPlaneMissileY;
    boolean enemyPlaneFire = false;
    int enemyFireStart;
    int enemyFireEnd;
    int enemyMissileProxX;
    int enemyMissileProxY;
    /**
     * 0, 1 or 2, and it picks enemyPlane1, 2 or 3 in turn.
     */
    int whichPlane;

    int enemyBoatX;
    int enemyBoatY;
    boolean displayEnemyBoat = false;
    boolean countDownEnemyBoat = false;
    boolean resetEnemyBoat = true;
    /**
     * A band 15 px either side of the screen centre, used to choose where the turret aims. Width
     * 176 gives boatLeft 73 and boatRight 103.
     */
    int boatLeft;
    int boatCentre;
    int boatRight;

    /**
     * At most one boat missile exists at a time; the boat fires again only after this is cleared.
     */
    boolean displayBoatMissile = false;

    int boatMissileX;
    int boatMissileY;

    /**
     * Position and frame counter of the explosion shown when a plane missile hits the player.
     */
    int userHitExploX;
    int userHitExploY;
    boolean displayUserHitExplo = false;

    int cycleUserHitExplo;
    /**
     * Position and frame counter of the explosion shown when a boat missile hits the player.
     */
    int userHitBoatExploX;
    int userHitBoatExploY;
    boolean displayUserHitBoatExplo = false;
    int cycleUserHitBoatExplo;

    int ammoImageX;
    int ammoImageY;
    int ammoTextX;
    /**
     * Starts at 10 and drops by one per shot. Firing is refused at 0 until an ammo boat is shot,
     * which sets it back to 10.
     */
    int ammoAmount;
    String stringAmmoAmount;

    int ammoBoatX;
    int ammoBoatY;
    boolean displayAmmoBoat = false;
    boolean resetAmmoBoat = true;
    boolean countDownAmmoBoat = false;
    /**
     * Supply boat x minus enemy boat x. Used when the enemy boat is reset, to keep the two from
     * overlapping.
     */
    int distBetBoats;

    int lifeAidX;
    int lifeAidY;
    boolean displayLifeAid = false;
    boolean resetLifeAid = true;
    boolean countDownLifeAid = false;

    /**
     * 0 means the next supply boat is an ammo boat and 1 means a fuel boat; it only flips when a
     * supply boat is shot.
     */
    int determineBoat;

    /**
     * Once set, paint draws the game-over image over the finished frame. restartGame clears it.
     */
    boolean gameOver = false;




    /**
     * Order matters here: the images are loaded before the timer task is scheduled, so the first
     * run already finds the sprites.
     */
    public CSAnimationCanvas(CoreStrike midlet)
    {
        this.midlet = midlet;
        // Measured once here. The layout in showNotify depends on these values.
        this.width = this.getWidth();
        this.height = this.getHeight();
        random = new Random();
        cmClose = new Command("Close", Command.SCREEN, 1);
        this.addCommand(cmClose);
        setCommandListener(this);
        initialiseItems();
        tm = new Timer();
        tt = new CSAnimateTimerTask(this);
        // No delay before the first run, then one run every 100 ms. Speeds in paint are in pixels
        // per paint call.
        tm.schedule(tt, 0, 100);
    }



    /**
     * Works out the whole layout every time the canvas is shown. It also sets score, lives, ammo,
     * the player position and the background scroll back to their start values, which restartGame
     * does not touch.
     */
    protected void showNotify()
    {



        // The small plain system font, used for the score and ammo text.
        theFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Height 100 gives (110 - 100) / 2 = 5. Any height of 110 or more gives 0.
        if(height < 110)
        {
            heightDiff = (110 - height);
            heightDiff = (heightDiff/2);
        }

        else
        {
            heightDiff = 0;
        }


        if (width < 110)
        {
            widthDiff = (110 - width);
            widthDiff = (widthDiff / 2);
        }

        else
        {
            widthDiff = 0;
        }




        // The play area is always 110 px (111 on odd sizes), centred on the screen. Width 176
        // gives marginX 33 and xSize 110. Width 96 gives (96-110)/2 = -7 (Java division
        // truncates toward zero), so the clip starts at -7 with xSize 110.
        marginX = ( (width-110) / 2);
        startClipX = (0 + marginX);
        xSize = width - (marginX * 2);

        marginY = ( (height-110) / 2);
        startClipY = (0 + marginY);
        ySize = height - (marginY * 2);

        upperY = startClipY;
        lowerY = (startClipY) + ySize;
        leftX = (startClipX);
        rightX = (startClipX) + xSize;


        //variables for position
        bckgrndX = width / 2;
        bckgrndY = height / 2 - heightDiff;


        //score position
        scorePosX = (leftX) + (80 - widthDiff);
        scorePosY = (upperY) + (10 + heightDiff);
        pointsX = (leftX) + (95 - widthDiff);
        pointsY = (upperY) + (5 + heightDiff);
        gameOverX = width / 2;
        gameOverY = height/ 2;




        // Start values for score, lives and ammo. Because they are set here, showing the canvas
        // again starts them over.
        stringTheScore = "0";
        theScore = 0;
        theLife = 5;



        // The first copy starts exactly at bckSwapY, so the very first paint call brings in the
        // second copy at bckReenterY above it.
        bckBottomY = (upperY) + (55 + heightDiff);
        bckBottomX = width / 2;
        bckBottomY2 = (upperY) + (165 + heightDiff);

        bckSwapY = (upperY) + (55 + heightDiff);
        bckHideY = (upperY) + (165 + heightDiff);
        bckReenterY = (upperY) - (55 - heightDiff);


        userX = width / 2;
        userY = (upperY) + (90 - heightDiff);

        // A 15 px margin inside each side of the play area. keyPressed checks these before each 4
        // px move.
        userMinX = (leftX) + (15 + widthDiff);
        userMaxX = (rightX) - (15 + widthDiff);
        userMissileEndY = (upperY) - (5 + heightDiff);
        enemyBoatStartY = (upperY) - (70 + heightDiff);
        // Left-most of six lanes 10 px apart. Width 176 and height at least 110 give leftX 33,
        // firstLaneX 48 and lanes 48 to 98.
        firstLaneX = (leftX) + (15 + heightDiff);


        // Objects become visible once below 10 px above the top edge. They are removed once more
        // than 120 px below it, about 10 px past the bottom edge.
        startDisplayEnemy = (upperY) - (10 + heightDiff);
        endDisplayEnemy = (upperY) + (120 + heightDiff);
        exploCycle = 0;

        lifeBarImageX  = (leftX) + (13 + widthDiff);
        lifeBarImageY = (upperY) + (5 + heightDiff);

        movingLifeBarImageX  = (leftX) + (13 + widthDiff);

        // Enemies fire only while their y is in this 60 px band from the top edge. A boat at 1 px
        // per frame stays in it for 60 frames.
        enemyFireStart = (upperY) + (0 + heightDiff);
        enemyFireEnd = (upperY) + (60 + heightDiff);

        boatLeft = (bckgrndX) - 15;
        boatRight = (bckgrndX) + 15;

        cycleUserHitExplo = 0;
        userMinY = (upperY) + (15 + heightDiff);
        userMaxY = (lowerY) - (15 + heightDiff);


        // Start heights decide how long each object waits after a reset. A plane waits about 97
        // frames at 3 px, a supply boat about 391 frames at 1 px, and an enemy boat, starting 70
        // px up, about 61 frames.
        enemyPlaneStartY = (upperY) - (300 + heightDiff);
        cycleUserHitBoatExplo = 0;

        ammoAmount = 10;
        stringAmmoAmount = "10";
        ammoImageX = (leftX) + (5 + widthDiff);
        ammoTextX = (leftX) + (15 + widthDiff);
        ammoImageY = (lowerY) - (7 + heightDiff);

        ammoBoatStartY = (upperY) - (400 + heightDiff);

        determineBoat = 0;

        lifeAidStartY = (upperY) - (600 + heightDiff);

    }


    /**
     * Loads every sprite from the jar root and sets the starting sprite references. It is called
     * once by the constructor.
     */
    public void initialiseItems()
    {


        // A mutable image, so its Graphics can paint it black.
        blackout = Image.createImage(23, 4);
        Graphics g2 = blackout.getGraphics();
        g2.setColor(0, 0, 0);
        g2.fillRect(0, 0, 23, 4);


        // If one load fails, the loads after it do not run, so that image and every later one in
        // the list stay null.
        try
        {

            bck = Image.createImage("/bck.png");
            points = Image.createImage("/score.png");
            userLeft = Image.createImage("/planeLeft2.png");
            userRight = Image.createImage("/planeRight2.png");
            userStraight = Image.createImage("/plane2.png");
            userMissile = Image.createImage("/userMissile.png");
            enemyPlane1 = Image.createImage("/enemy1.png");
            enemyPlane2 = Image.createImage("/enemy2.png");
            enemyPlane3 = Image.createImage("/enemy3.png");
            ex1 = Image.createImage("/ex1.png");
            ex2 = Image.createImage("/ex2.png");
            ex3 = Image.createImage("/ex3.png");
            ex4 = Image.createImage("/ex4.png");
            ex5 = Image.createImage("/ex5.png");
            upperBar = Image.createImage("/upperBar.png");
            lowerBar = Image.createImage("/lowerBar.png");
            enemyPlaneMissile = Image.createImage("/enemyMissile.png");
            enemyBoatRight = Image.createImage("/turrentSW.png");
            enemyBoatLeft = Image.createImage("/turrentSE.png");
            enemyBoatStraight = Image.createImage("/turrentStraight.png");
            boatMissile = Image.createImage("/turrentMissile.png");
            ammoImage = Image.createImage("/ammoAmt.png");
            ammoBoat = Image.createImage("/ammoDump.png");
            lifeAid = Image.createImage("/bonusPoints.png");
            fuelBoat = Image.createImage("/barrelLarge.png");
            gameover = Image.createImage("/gameover.png");



        }
        catch(Exception e)
        {
            // The failure is only printed; the game carries on with whatever images did load.
            System.out.println("error with image load: "+e);
        }


        // These are the starting sprites. restartGame sets the same ones again.
        user = userStraight;
        enemyPlane = enemyPlane1;
        enemyBoat = enemyBoatStraight;
        whichBoat = ammoBoat;

    }






    /**
     * Runs one game frame. It scrolls and draws the background, then moves objects, tests
     * collisions and updates flags, then draws every sprite, the HUD and, when the game is over,
     * the end image. Every sprite is drawn from the state this call left behind.
     */
    public void paint(Graphics g)
    {

        // Clears the whole screen before clipping, so anything outside the play area stays black.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);

        // Every later draw is limited to the play area.
        g.setClip(startClipX, startClipY, xSize, ySize);




        // The two background copies scroll 1 px per frame and are kept exactly 110 px apart. When
        // one reaches bckSwapY, the other is placed at bckReenterY, 110 px higher. When one reaches
        // bckHideY, it has left the play area and is hidden. The tests use ==, so they rely on the
        // 1 px step landing exactly on these values. With upperY 0 and heightDiff 0: bckSwapY 55,
        // bckReenterY -55, bckHideY 165.
        if(bckBottomY == bckSwapY)
        {
            displayBckBottom2 = true;
            bckBottomY2 = bckReenterY;
        }

        else if(bckBottomY == bckHideY)
        {
            displayBckBottom1 = false;
        }


        if(bckBottomY2 == bckSwapY)
        {
            displayBckBottom1 = true;
            bckBottomY = bckReenterY;
        }

        else if(bckBottomY2 == bckHideY)
        {
            displayBckBottom2 = false;
        }


        // Each copy is drawn at its current row and then moved 1 px down, so the swap tests above
        // see the position reached in the previous frame.
        if(displayBckBottom1)
        {
            g.drawImage(bck, bckBottomX, bckBottomY, (Graphics.VCENTER | Graphics.HCENTER));
            bckBottomY++;

        }

        if(displayBckBottom2)
        {
            g.drawImage(bck, bckBottomX, bckBottomY2, (Graphics.VCENTER | Graphics.HCENTER));
            bckBottomY2++;
        }


        //rest of game starts here












       if(theLife <= 0)
    {
        // The rest of the frame still runs after this, and the game-over image is drawn last so it
        // sits on top.
        gameOver = true;
        gameOver();

    }



        // Lanes come out as 0 to 5 times 10 plus firstLaneX, for example 48, 58 and so on up to 98
        // on a 176 px wide screen.
        if(resetLifeAid)
        {
            // (nextInt() >>> 1) clears the sign bit, so % 6 gives 0..5 and never a negative lane.
            // The x is one of six lanes 10 px apart: firstLaneX, firstLaneX+10, up to firstLaneX+50.
            lifeAidX = ((random.nextInt() >>> 1) % 6) * 10 + firstLaneX;
            lifeAidY = lifeAidStartY;
            resetLifeAid = false;
            countDownLifeAid = true;
            displayLifeAid = false;
        }

       // Pickups and enemies start far above the play area and drift down 1 px per frame before
       // they show. The aid starts at lifeAidStartY, about 600 px up, so it appears roughly 590 frames
       // after each reset.
       if(countDownLifeAid)
       {
           if(lifeAidY > startDisplayEnemy)
           {
               countDownLifeAid = false;
               displayLifeAid = true;
           }

           else
           {
               lifeAidY++;
           }

       }

       // While visible, the aid moves 1 px per frame and can be picked up by flying over it.
       if(displayLifeAid)
       {
           userProxX = Math.abs(userX - lifeAidX);
           userProxY = Math.abs(userY - lifeAidY);

           // Picked up when the player's centre is within 14 px of the aid in both directions.
           // Lives go back to 5, the life bar returns to its start and 40 points are added.
           if(userProxX < 15 & userProxY < 15)
           {
               displayLifeAid = false;
               countDownLifeAid = false;
               resetLifeAid = true;

               theLife = 5;
               movingLifeBarImageX = lifeBarImageX;

               theScore += 40;
               changeDisplay = true;
           }

           // This test still runs on the frame the aid is picked up. Any move it makes then does
           // no harm, because the reset on the next frame sets a new position.
           if(lifeAidY > endDisplayEnemy)
           {
               displayLifeAid = false;
               countDownLifeAid = false;
               resetLifeAid = true;
           }

           else
           {
               lifeAidY++;
           }
       }




      // This runs before the enemy boat's reset in the same frame, so it reads the enemy boat's x
      // from earlier; on the very first frame that x is still 0.
      if(resetAmmoBoat)
      {
          resetAmmoBoat = false;
          ammoBoatX =  ((random.nextInt() >>> 1) % 6) * 10 + firstLaneX;

          // Places the supply boat 30 px on the centre side of the enemy boat. With centre 88 and
          // the enemy boat at 98 it goes to 68; with the enemy boat at 58 it goes to 88.
          if(enemyBoatX >= bckgrndX)
          {
             ammoBoatX = enemyBoatX - 30;
          }

          else if(enemyBoatX < bckgrndX)
          {
             ammoBoatX = enemyBoatX + 30;
          }



          ammoBoatY = ammoBoatStartY;
          displayAmmoBoat = false;
          countDownAmmoBoat = true;

          // The kind is fixed at reset time, so shooting a boat only changes which kind comes
          // next.
          if(determineBoat == 0)
          {
              whichBoat = ammoBoat;
          }

          else if(determineBoat == 1)
          {
              whichBoat = fuelBoat;
          }
      }


      // Moves 1 px per frame unseen until it passes startDisplayEnemy, and then becomes visible.
      if(countDownAmmoBoat)
      {
          if(ammoBoatY > startDisplayEnemy)
          {
              countDownAmmoBoat = false;
              displayAmmoBoat = true;
          }

          else
          {
              ammoBoatY++;
          }

      }

     if(displayAmmoBoat)
     {

       if (userFire)
       {
           userMissileProxX = Math.abs(userMissileX - ammoBoatX);
           userMissileProxY = Math.abs(userMissileY - ammoBoatY);

           // A hit needs the missile within 9 px sideways and 19 px vertically. It uses up the
           // missile, starts the shared explosion and adds 20 points.
           if (userMissileProxX < 10 & userMissileProxY < 20)
           {
               displayExplosion = true;
               displayAmmoBoat = false;
               countDownAmmoBoat = false;
               resetAmmoBoat = true;
               exX = ammoBoatX;
               exY = ammoBoatY;
               exploCycle = 0;
               userFire = false;

               // Only an ammo boat refills ammo to 10. Each hit switches the next boat between
               // ammo and fuel.
               if(determineBoat == 0)
               {
                  ammoAmount = 10;
                  determineBoat = 1;
               }

               else if(determineBoat == 1)
               {
                   determineBoat = 0;
               }
               theScore += 20;
               changeDisplay = true;
           }

       }

       // A supply boat that drifts off the bottom is replaced by the same kind, because
       // determineBoat does not change.
       if (ammoBoatY > endDisplayEnemy)
       {
           displayAmmoBoat = false;
           countDownAmmoBoat = false;
           resetAmmoBoat = true;
       }

       else
       {
           ammoBoatY++;
       }

     }




        if (resetEnemyBoat)
        {
            resetEnemyBoat = false;
            enemyBoatX = ((random.nextInt() >>> 1) % 6) * 10 + firstLaneX;
            // If the enemy boat lands within 20 px of the supply boat, it is moved away. With
            // centre 88 and the supply boat at 68: lane 78 gives -10, and since 78 < 88 it moves
            // +20 to 98; lane 58 gives +10 and moves +40 to 98.
            distBetBoats = ammoBoatX - enemyBoatX;
            if(distBetBoats <= 0 & distBetBoats >= -20)
            {
                if(enemyBoatX >= bckgrndX)
                {
                    enemyBoatX = enemyBoatX - 40;
                }

                else if(enemyBoatX < bckgrndX)
                {
                    enemyBoatX = enemyBoatX + 20;
                }
            }

            else if(distBetBoats > 0 & distBetBoats <= 20)
            {
                if(enemyBoatX >= bckgrndX)
                {
                    enemyBoatX = enemyBoatX - 20;
                }

                else if(enemyBoatX < bckgrndX)
                {
                    enemyBoatX = enemyBoatX + 40;
                }
            }

            enemyBoatY = enemyBoatStartY;
            countDownEnemyBoat = true;
            displayEnemyBoat = false;

        }


        // The enemy boat starts 70 px above the top and moves 1 px per frame until it shows.
        if(countDownEnemyBoat)
         {
             if(enemyBoatY > startDisplayEnemy)
             {
                 countDownEnemyBoat = false;
                 displayEnemyBoat = true;
             }

             else
             {
                 enemyBoatY++;
             }
         }



        // Hit-testing, firing, aiming and movement for the enemy boat all happen here, only while
        // it is visible.
        if(displayEnemyBoat)
        {
            if (userFire)
            {



                userMissileProxX = Math.abs(userMissileX - enemyBoatX);
                userMissileProxY = Math.abs(userMissileY - enemyBoatY);


                // Same 9 by 19 px hit box as the supply boat, worth 20 points, and it uses the
                // shared explosion slot.
                if (userMissileProxX < 10 & userMissileProxY < 20)
                {
                    displayExplosion = true;
                    displayEnemyBoat = false;
                    countDownEnemyBoat = false;
                    resetEnemyBoat = true;
                    exX = enemyBoatX;
                    exY = enemyBoatY;
                    exploCycle = 0;
                    userFire = false;
                    theScore += 20;
                    changeDisplay = true;
                }

            }



        // A new boat missile is launched only while the boat is in the fire band, no boat missile
        // is already in flight and the player-hit explosion from a boat missile is not playing.
        if(enemyBoatY >= enemyFireStart & enemyBoatY < enemyFireEnd & !displayUserHitBoatExplo & !displayBoatMissile)
        {
            displayBoatMissile = true;

            // The start point depends on the current turret sprite: straight down from the boat,
            // or 15 px to the right or left for the two angled sprites.
            if(enemyBoat == enemyBoatStraight)
            {
                boatMissileX = enemyBoatX;
                boatMissileY = enemyBoatY + 5;
            }

            else if(enemyBoat == enemyBoatLeft)
            {
                boatMissileX = enemyBoatX + 15;
                boatMissileY = enemyBoatY + 5;

            }

            else if(enemyBoat == enemyBoatRight)
            {
                boatMissileX = enemyBoatX - 15;
                boatMissileY = enemyBoatY + 5;
            }
        }


            if(enemyBoatY > endDisplayEnemy)
            {
                displayEnemyBoat = false;
                countDownEnemyBoat = false;
                resetEnemyBoat = true;
            }

            else
            {

               // If the boat is left of the centre band, it shows the angled sprite while the
               // player is at or to the right of boatLeft; if the boat is right of the band, it
               // does the same towards the left. Inside the band the sprite follows whichever side
               // the player is on.
               if(enemyBoatX < boatLeft)
               {
                   if(userX < boatLeft)
                   {
                       if(enemyBoat != enemyBoatStraight)
                       {
                           enemyBoat = enemyBoatStraight;
                       }
                   }

                   else
                   {
                       if(enemyBoat != enemyBoatLeft)
                       {
                           enemyBoat = enemyBoatLeft;
                       }
                   }
               }

               else if(enemyBoatX > boatRight)
               {
                  if(userX > boatRight)
                   {
                       if(enemyBoat != enemyBoatStraight)
                       {
                           enemyBoat = enemyBoatStraight;
                       }
                   }

                   else
                   {
                       if(enemyBoat != enemyBoatRight)
                       {
                           enemyBoat = enemyBoatRight;
                       }
                   }

               }

               else if(enemyBoatX >= boatLeft & enemyBoatX <= boatRight)
               {
                  if(userX > boatRight)
                  {
                      if(enemyBoat != enemyBoatLeft)
                      {
                          enemyBoat = enemyBoatLeft;
                      }
                  }

                  else if(userX < boatLeft)
                  {
                      if(enemyBoat != enemyBoatRight)
                      {
                          enemyBoat = enemyBoatRight;
                      }
                  }

                  else if(userX <= boatRight & userX >= boatLeft)
                  {
                      if(enemyBoat != enemyBoatStraight)
                      {
                          enemyBoat = enemyBoatStraight;
                      }
                  }
               }

                // The boat moves 1 px per frame, after the sprite for this frame has been chosen.
                enemyBoatY++;

            }
        }




         if(displayBoatMissile)
         {

             // Not tested while a boat-missile hit explosion is playing, so one missile costs at
             // most one life.
             if (!displayUserHitBoatExplo)
             {
                 enemyMissileProxX = Math.abs(userX - boatMissileX);
                 enemyMissileProxY = Math.abs(userY - boatMissileY);


                 // A hit needs the player within 9 px of the missile both ways. It costs one life,
                 // moves the life bar 4 px, and starts the explosion at the missile's position.
                 if (enemyMissileProxX < 10 & enemyMissileProxY < 10)
                 {
                     displayBoatMissile = false;
                     theLife--;
                     movingLifeBarImageX = movingLifeBarImageX - 4;
                     displayUserHitBoatExplo = true;
                     userHitBoatExploX = boatMissileX;
                     userHitBoatExploY = boatMissileY;
                     cycleUserHitBoatExplo = 0;
                 }
             }

             if(boatMissileY >= endDisplayEnemy)
             {
                 displayBoatMissile = false;
             }

             else
             {

                 // The missile steers 1 px per frame towards the player's current x while it falls
                 // 3 px per frame.
                 if(boatMissileX < userX)
                 {
                     boatMissileX++;
                 }

                 else if(boatMissileX > userX)
                 {
                     boatMissileX--;
                 }

                 boatMissileY = boatMissileY + 3;
             }

         }


        // Planes start at enemyPlaneStartY, about 300 px above the play area, and move 3 px per frame.
        // whichPlane uses the same non-negative modulo, so it is always 0, 1 or 2.
        if (resetEnemyPlane)
        {
            enemyPlaneX = ((random.nextInt() >>> 1) % 6) * 10 + firstLaneX;
            enemyPlaneY = enemyPlaneStartY;
            resetEnemyPlane = false;
            countDownEnemyPlane = true;
            displayEnemyPlane = false;
            whichPlane = (random.nextInt() >>> 1) % 3;

            if(whichPlane == 0)
            {
                enemyPlane = enemyPlane1;
            }

            else if(whichPlane == 1)
            {
                enemyPlane = enemyPlane2;
            }

            else if(whichPlane == 2)
            {
                enemyPlane = enemyPlane3;
            }

        }

        // At 3 px per frame from 300 px above the top, the plane reaches startDisplayEnemy, 10 px
        // above the top, after ceil(290 / 3) = 97 frames.
        if(countDownEnemyPlane)
        {
            if(enemyPlaneY >= startDisplayEnemy)
            {
                displayEnemyPlane = true;
                countDownEnemyPlane = true;
            }

            else
            {
                enemyPlaneY = enemyPlaneY + 3;
            }
        }



        if (displayEnemyPlane)
        {
            if (userFire)
            {


                userMissileProxX = Math.abs(userMissileX - enemyPlaneX);
                userMissileProxY = Math.abs(userMissileY - enemyPlaneY);


                // The plane's hit box is 9 px sideways by 14 px vertically; a hit is worth 30
                // points.
                if (userMissileProxX < 10 & userMissileProxY < 15)
                {
                    displayExplosion = true;
                    displayEnemyPlane = false;
                    countDownEnemyPlane = false;
                    resetEnemyPlane = true;
                    exX = enemyPlaneX;
                    exY = enemyPlaneY;
                    exploCycle = 0;
                    userFire = false;
                    theScore += 30;
                    changeDisplay = true;

                }



            }

            // Flying into the plane, within 19 px sideways and 23 px vertically, destroys it and
            // costs one life but gives no points.
            userProxX = Math.abs(userX - enemyPlaneX);
            userProxY = Math.abs(userY - enemyPlaneY);

            if(userProxX < 20 & userProxY < 24)
            {
                displayExplosion = true;
                displayEnemyPlane = false;
                countDownEnemyPlane = false;
                resetEnemyPlane = true;
                exX = enemyPlaneX;
                exY = enemyPlaneY;
                exploCycle = 0;
                theLife--;
                movingLifeBarImageX = movingLifeBarImageX - 4;
            }



            // The missile starts 10 px below the plane. A new one is launched only when none is in
            // flight and no plane-missile hit explosion is playing.
            if(enemyPlaneY >= enemyFireStart & enemyPlaneY < enemyFireEnd & !displayUserHitExplo & !enemyPlaneFire)
            {
                enemyPlaneFire = true;
                enemyPlaneMissileX = enemyPlaneX;
                enemyPlaneMissileY = enemyPlaneY + 10;
            }


            if (enemyPlaneY > endDisplayEnemy)
            {
                displayEnemyPlane = false;
                countDownEnemyPlane = false;
                resetEnemyPlane = true;
            }

            else
            {
                enemyPlaneY = enemyPlaneY + 3;
            }

        }


        if(enemyPlaneFire)
          {


              if (!displayUserHitExplo)
              {
                  enemyMissileProxX = Math.abs(userX - enemyPlaneMissileX);
                  enemyMissileProxY = Math.abs(userY - enemyPlaneMissileY);


                  // The plane missile's hit box on the player is 14 px sideways by 19 px
                  // vertically. The explosion is drawn where the missile was.
                  if (enemyMissileProxX < 15 & enemyMissileProxY < 20)
                  {
                      enemyPlaneFire = false;
                      theLife--;
                      movingLifeBarImageX = movingLifeBarImageX - 4;
                      displayUserHitExplo = true;
                      userHitExploX = enemyPlaneMissileX;
                      userHitExploY = enemyPlaneMissileY;
                      cycleUserHitExplo = 0;
                  }
              }


            if(enemyPlaneMissileY >= endDisplayEnemy)
            {
                enemyPlaneFire = false;
            }

            else
            {
                if(enemyPlaneMissileX < userX)
                {
                    enemyPlaneMissileX++;
                }

                else if(enemyPlaneMissileX > userX)
                {
                    enemyPlaneMissileX--;
                }

                // Falls 6 px per frame, twice as fast as the boat missile, and steers 1 px per
                // frame towards the player's x.
                enemyPlaneMissileY = enemyPlaneMissileY + 6;
            }
        }


        // Only one player missile exists at a time. It rises 10 px per frame and disappears once
        // above userMissileEndY.
        if(userFire)
        {
            if(userMissileY < userMissileEndY)
            {
                userFire = false;
            }

            else
            {
                userMissileY = userMissileY - 10;
            }
        }




        // Shows ex1 to ex5, one per frame, so an explosion lasts five paint calls and then frees
        // the slot.
        if(displayExplosion)
        {
            if(exploCycle == 0)
            {
                g.drawImage(ex1, exX, exY, (Graphics.VCENTER | Graphics.HCENTER));

                exploCycle++;
            }

            else if(exploCycle == 1)
            {
                g.drawImage(ex2, exX, exY, (Graphics.VCENTER | Graphics.HCENTER));

                exploCycle++;
            }

            else if(exploCycle == 2)
            {
                g.drawImage(ex3, exX, exY, (Graphics.VCENTER | Graphics.HCENTER));

                exploCycle++;
            }

            else if(exploCycle == 3)
            {
                g.drawImage(ex4, exX, exY, (Graphics.VCENTER | Graphics.HCENTER));

                exploCycle++;
            }

            else if(exploCycle == 4)
            {
                g.drawImage(ex5, exX, exY, (Graphics.VCENTER | Graphics.HCENTER));

                exploCycle = 0;
                displayExplosion = false;
            }
        }


        // Drawing order sets the layering: supply boat, enemy boat, missiles, plane, aid, player,
        // then the player's missile. Anything drawn later covers what was drawn before.
        if(displayAmmoBoat)
        {
            g.drawImage(whichBoat, ammoBoatX, ammoBoatY, (Graphics.VCENTER | Graphics.HCENTER));
        }

        if(displayEnemyBoat)
        {
            g.drawImage(enemyBoat, enemyBoatX, enemyBoatY, (Graphics.VCENTER | Graphics.HCENTER));
        }

        if(displayBoatMissile)
        {
            g.drawImage(boatMissile, boatMissileX, boatMissileY, (Graphics.VCENTER | Graphics.HCENTER));
        }

        if(enemyPlaneFire)
          {
            g.drawImage(enemyPlaneMissile, enemyPlaneMissileX, enemyPlaneMissileY, (Graphics.VCENTER | Graphics.HCENTER));
          }

        if(displayEnemyPlane)
        {
            g.drawImage(enemyPlane, enemyPlaneX, enemyPlaneY, (Graphics.VCENTER | Graphics.HCENTER));
        }

        if(displayLifeAid)
        {
            g.drawImage(lifeAid, lifeAidX, lifeAidY, (Graphics.VCENTER | Graphics.HCENTER));
        }

        // The player is drawn every frame, even after the game is over.
        g.drawImage(user, userX, userY, (Graphics.VCENTER | Graphics.HCENTER));

        if(userFire)
        {
            g.drawImage(userMissile, userMissileX, userMissileY, (Graphics.VCENTER | Graphics.HCENTER));
        }




        // Drawn after the player so the explosion covers the player sprite.
        if(displayUserHitExplo)
        {
            if(cycleUserHitExplo == 0)
            {
                g.drawImage(ex1, userHitExploX, userHitExploY, (Graphics.VCENTER | Graphics.HCENTER));

                cycleUserHitExplo++;
            }

            else if(cycleUserHitExplo == 1)
            {
                g.drawImage(ex2, userHitExploX, userHitExploY, (Graphics.VCENTER | Graphics.HCENTER));

                cycleUserHitExplo++;
            }

            else if(cycleUserHitExplo == 2)
            {
                g.drawImage(ex3, userHitExploX, userHitExploY, (Graphics.VCENTER | Graphics.HCENTER));

                cycleUserHitExplo++;
            }

            else if(cycleUserHitExplo == 3)
            {
                g.drawImage(ex4, userHitExploX, userHitExploY, (Graphics.VCENTER | Graphics.HCENTER));

                cycleUserHitExplo++;
            }

            else if(cycleUserHitExplo == 4)
            {
                g.drawImage(ex5, userHitExploX, userHitExploY, (Graphics.VCENTER | Graphics.HCENTER));

                cycleUserHitExplo = 0;
                displayUserHitExplo = false;
                // Ending the explosion also clears the plane missile. The hit had already cleared
                // it, so the plane can fire again after this.
                enemyPlaneFire = false;
            }
        }


        if(displayUserHitBoatExplo)
        {
           if(cycleUserHitBoatExplo == 0)
           {
               g.drawImage(ex1, userHitBoatExploX, userHitBoatExploY, (Graphics.VCENTER | Graphics.HCENTER));

               cycleUserHitBoatExplo++;
           }

           else if(cycleUserHitBoatExplo == 1)
           {
               g.drawImage(ex2, userHitBoatExploX, userHitBoatExploY, (Graphics.VCENTER | Graphics.HCENTER));

               cycleUserHitBoatExplo++;
           }

           else if(cycleUserHitBoatExplo == 2)
           {
               g.drawImage(ex3, userHitBoatExploX, userHitBoatExploY, (Graphics.VCENTER | Graphics.HCENTER));

               cycleUserHitBoatExplo++;
           }

           else if(cycleUserHitBoatExplo == 3)
           {
               g.drawImage(ex4, userHitBoatExploX, userHitBoatExploY, (Graphics.VCENTER | Graphics.HCENTER));

               cycleUserHitBoatExplo++;
           }

           else if(cycleUserHitBoatExplo == 4)
           {
               g.drawImage(ex5, userHitBoatExploX, userHitBoatExploY, (Graphics.VCENTER | Graphics.HCENTER));

               cycleUserHitBoatExplo = 0;
               displayUserHitBoatExplo = false;
               // The boat missile was already cleared by the hit. This frees the boat to fire
               // again from the next frame.
               displayBoatMissile = false;
           }
        }


        if(changeDisplay)
        {
            // The ammo string is rebuilt here too, so every ammo change must also set
            // changeDisplay.
            stringTheScore = Integer.toString(theScore);
            stringAmmoAmount = Integer.toString(ammoAmount);
            changeDisplay = false;
        }


        // Yellow is set once here and used for both HUD strings.
        g.setColor(255, 255, 0);
        g.setFont(theFont);
        g.drawImage(points, pointsX, pointsY, (Graphics.VCENTER | Graphics.HCENTER));
        g.drawString(stringTheScore, scorePosX, scorePosY, (Graphics.TOP | Graphics.LEFT));

        // Three layers at the same row: the black block, then the lower bar offset by lives lost,
        // then the upper bar at the fixed anchor covering both.
        g.drawImage(blackout, lifeBarImageX, lifeBarImageY, (Graphics.VCENTER | Graphics.HCENTER));

        g.drawImage(lowerBar, movingLifeBarImageX, lifeBarImageY, (Graphics.VCENTER | Graphics.HCENTER));

        g.drawImage(upperBar, lifeBarImageX, lifeBarImageY, (Graphics.VCENTER | Graphics.HCENTER));


        g.drawImage(ammoImage, ammoImageX, ammoImageY, (Graphics.VCENTER | Graphics.HCENTER));
        // BASELINE places the ammo count's baseline on the same row as the centre of the ammo
        // icon.
        g.drawString(stringAmmoAmount, ammoTextX, ammoImageY, (Graphics.BASELINE | Graphics.HCENTER));


        if(gameOver)
        {
            g.drawImage(gameover, gameOverX, gameOverY, (Graphics.VCENTER | Graphics.HCENTER));

        }


    }


    /**
     * Called from paint once lives run out. It stops the periodic task and replaces it with one
     * that runs a single time, 100000 ms later.
     */
    public void gameOver()
    {

        tt.cancel();
        tm.cancel();

        tm = new Timer();
        tt = new CSAnimateTimerTask(this);
        tm.schedule(tt, 100000);

    }


    /**
     * Starts a fresh periodic task at the normal 100 ms rate. It resets every object's flags and
     * sprites, but not score, lives, ammo or positions, which are set in showNotify.
     */
    public void restartGame()
    {



        tm = new Timer();
        tt = new CSAnimateTimerTask(this);
        tm.schedule(tt, 0, 100);

        changeDisplay = false;

        displayBckBottom2 = false;
        displayBckBottom1 = true;
        userFire = false;
        displayEnemyPlane = false;
        resetEnemyPlane = true;
        countDownEnemyPlane = false;
        displayExplosion = false;
        enemyPlaneFire = false;
        displayEnemyBoat = false;
        countDownEnemyBoat = false;
        resetEnemyBoat = true;
        displayBoatMissile = false;
        displayUserHitExplo = false;
        displayUserHitBoatExplo = false;
        displayAmmoBoat = false;
        resetAmmoBoat = true;
        countDownAmmoBoat = false;
        displayLifeAid = false;
        resetLifeAid = true;
        countDownLifeAid = false;


        user = userStraight;
        enemyPlane = enemyPlane1;
        enemyBoat = enemyBoatStraight;
        whichBoat = ammoBoat;

        gameOver = false;

    }


    /**
     * Does nothing. commandAction also calls it directly.
     */
    protected void hideNotify()
    {
    }

    /**
     * Close stops the timer and task, then passes the current score to the midlet and asks it to
     * update its scores.
     */
    public void commandAction(Command c, Displayable s)
    {
        if (c == cmClose)
        {
            tt.cancel();
            tm.cancel();
            hideNotify();
            midlet.setGameScore(theScore);
            midlet.updateScores();

        }
    }

    /**
     * Only acts when the platform reports repeat events. It then tells the timer task which key is
     * held.
     */
    protected void keyRepeated(int keyCode)
    {
        if(hasRepeatEvents())
        {
             tt.repeatKey = true;
             tt.repeatKeyCode = keyCode;
        }
    }

     /**
      * Turns the key into a game action and changes the player, or fires, right away. Keys with no
      * game action still reach the timer task below.
      */
     protected void keyPressed(int keyCode)
     {
         gameAction = getGameAction(keyCode);



         switch(gameAction)
         {


         // Moves happen only while the player is short of the bound, 4 px per press. Starting 1 px
         // short of userMinY, the player ends 3 px past it.
         case UP: if(userY <= userMinY)
             {

             }

                    else
             {
                 userY = userY - 4;
             }
              break;


         case DOWN:    if(userY >= userMaxY)
             {

             }

                     else
             {
                 userY = userY + 4;
             }
             break;

         // The player moves 4 px per press, bounded by userMinX/userMaxX sideways and
         // userMinY/userMaxY vertically.
         case LEFT:      if(userX< userMinX)
             {

             }

                         else
             {
                 userX = userX - 4;

                 // The player turns to the left sprite while moving, and keyReleased sets it back
                 // to straight.
                 if(user != userLeft)
                 {
                     user = userLeft;
                 }
             }
             break;

         case RIGHT:      if(userX > userMaxX)
             {

             }

                         else
             {
                 userX = userX + 4;

                 if(user != userRight)
                 {
                     user = userRight;
                 }
             }
             break;


         // Firing needs ammo left and no missile already in flight, because there is only one
         // missile.
         case FIRE:  if(ammoAmount <= 0 || userFire)
             {

             }

                        else
             {
                 userFire = true;
                 userMissileX = userX;
                 // The missile starts 10 px above the player's centre, on the same x.
                 userMissileY = (userY - 10);
                 ammoAmount--;
                 changeDisplay = true;
             }
             break;

         }

         // Set for every key press, so the timer task knows which key is held until it is
         // released.
         tt.repeatKey = true;
         tt.repeatKeyCode = keyCode;



     }

     /**
      * Releasing any key stops the repeat and sets the player back to the straight sprite.
      */
     protected void keyReleased(int keyCode)
      {
          tt.repeatKey = false;

          if(user != userStraight)
          {
              user = userStraight;
          }
      }


}
