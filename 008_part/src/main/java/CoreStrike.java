import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/***********************************************************
* This is the MIDlet that opens the game.  It has a Form that has some text which explains
* the game.  The user presses start to open the game Canvas.
*************************************************************
*/
public class CoreStrike extends MIDlet implements CommandListener
{
    
    private  Display	   display;
    private  Form	   fmMain;
    private  Command	   cmExit;
    private  Command       cmStart;
    private  Command       cmBack;
    private  CSAnimationCanvas canvas;
    
    private RecordStore   CS_rs = null;
    static final String   REC_STORE = "CoreStrikeScores";   // name of the RMS store
    private  int            []  storedScores;
    private  int            []  newScores;
    private int bestScore;
    private int lastScore;
    private int presentScore;
    private int gameScore;
    private Alert 	   alAlert;    // alert to display the scores
    private  boolean	   storeExists=true;
    
    int gameCounter = 0;
    Image im = null;
    
    /************************************************************
    * constructor. Creates a form with two commands start and exit.
    *************************************************************
    */
    
    public CoreStrike() 
    {
        // Create a Display and Form(screen)
        display = Display.getDisplay( this );
        canvas = new CSAnimationCanvas(this);
        fmMain = new Form("Core Strike");
        
       // create some commands
        cmStart = new Command("Start", Command.SCREEN, 1);
        cmExit  = new Command("Exit",  Command.EXIT, 1);
        
    // A missing or unreadable logo is only logged, so the form still opens with its text.
    try
         {
    
            im = Image.createImage("/smallLogo2.png");
            fmMain.append( new ImageItem(null, im, ImageItem.LAYOUT_CENTER, null));
    
        }
    
        // Error if we cant create the ImageItem
        catch (Exception ex)
        {
            System.out.println("error with image load: " + ex);
        }

        
        fmMain.append("\nCore Strike.\n" +
               "Copyright Example Studios 2003.\n" +
               "**Instructions**\n" +
               "2-Forward\n" +
               "4-Left\n" +
               "6-Right\n" +
               "8-Down\n" +
               "5-Fire");
    
        // Now add both commands and also add a listener.
        fmMain.addCommand(cmStart);
        fmMain.addCommand(cmExit);
        fmMain.setCommandListener(this);
        
        // Both arrays hold three slots in the same order as the three records: present, last and
        // best score.
        storedScores = new int[3];
        newScores = new int[3];
    }
    
    /************************************************************
    * Method. Shows the form.
    *************************************************************
    */
    public void startApp() 
    {
        display.setCurrent(fmMain);
    }
    
    /************************************************************
    * Method. Shows the form.
    *************************************************************
    */
    public void CloseApp() 
    {
        display.setCurrent(fmMain);
    }
    
    /************************************************************
    * Method. Not used.
    *************************************************************
    */
    public void pauseApp() 
    {
    }
    
    /************************************************************
    * Method. Not used.
    *************************************************************
    */
    public void destroyApp(boolean unconditional) 
    {
    }
    
    /************************************************************
    * Method. It handles the 'Exit' and 'Start' buttons
    *************************************************************
    */
    // procedure that handles the commands buttons
    public void commandAction(Command c, Displayable s) 
    {
        //check that the command was 'Exit'
        if (c == cmExit) 
        {
            // Exit ends the MIDlet directly; destroyApp has no cleanup to run first.
            destroyApp(false);
            notifyDestroyed();
        }
        
        else if (c == cmStart) 
        {
            display.setCurrent(canvas);
            canvas.repaint(); 
            // Opening without create is the existence test, since a failed open clears storeExists.
            openRecStore();   // try and open the RMS
            
            // the RMS cannot be found or is just being created
            // it writes out the first newScores array data (1,1,1 etc.) to the RMS
            if (!storeExists)
            { for (int i=0; i < 3 ; i++)
            { newScores[i] = 1; }
            
            openRecStoreCreate();
            writeFirstData(newScores);
            closeRecStore();}
            
            else
            { closeRecStore();}  

            // On the first Start only, the logo (if it loaded) and instructions are replaced by a single line.
            if (gameCounter == 0)
            {
                fmMain.deleteAll();
                fmMain.append("www.mobilearcade.example presents Core Strike. Copyright Example Studios 2003");
                im = null;
             }
            
            gameCounter++;
            
            // The first Start uses the canvas as built in the constructor; every later Start
            // restarts it explicitly.
            if (gameCounter > 1)
            {
                canvas.restartGame();
                canvas.showNotify();
              
            }
        }
    }
    
    /************************************************************
    * Method. Displays the score, the last score and the best score
    * in an Alert and returns to the form afterwards.
    *************************************************************
    */ 
    public void displayScore()
    {  
        // diplay a dialog with the score
        alAlert=new Alert("Score","\nScore:\n"+ gameScore 
        + "\nLast Score:\n" + lastScore + "\nBest Score\n"+ newScores[2], null,null);
        
        // FOREVER keeps the scores up until the user dismisses them, after which fmMain is shown.
        alAlert.setTimeout(Alert.FOREVER);
        display.setCurrent(alAlert,fmMain);   
    }
    
    /************************************************************
    * Method. Called from commandAction method when the 'Start' command has been pressed 
    * and if the RMS is not already on the device. It opens and creates an RMS called REC_STORE. 
    *************************************************************
    */
    public void openRecStoreCreate()
    {
        try
        { 
            // Passing true creates the store if it is absent; storeExists records whether that
            // worked.
            CS_rs = RecordStore.openRecordStore(REC_STORE, true );
            storeExists = true;
        }
        
        catch (Exception e)
        {
            storeExists = false;
            System.out.println(" there is an error in openRecStoreCreate:  " + e);
        }
        
    }
    
    /*************************************************************
    * Method. Called from commandAction method when the 'Start' command has been pressed 
    * and if the RMS is not already on the device. It writes the first data to the RMS
    * which is a 3 element array(1,1,1).
    *************************************************************
    */
    public void writeFirstData(int [] scores) 
    {
        
        try
        {
            ByteArrayOutputStream  baos = new ByteArrayOutputStream();
            DataOutputStream  dos  = new DataOutputStream(baos);
            byte[] record;
            
            // Each int goes into its own 4-byte record. Resetting the buffer after each add keeps
            // earlier ints out of later records. In a fresh store the records get IDs 1, 2 and 3
            // in this order.
            for (int i=0; i<scores.length; i++)
            {
                dos.writeInt(scores[i]);
                dos.flush();
                record = baos.toByteArray();
                CS_rs.addRecord(record, 0, record.length);
                baos.reset();
            }
            
            baos.close ();
            dos.close();
        }
        
        catch (Exception e)
        {
            System.out.println(" there is an error in write streams1:  " + e);
        }
    }
    
    /*************************************************************
    * Method. Stores gameScore, the player's score, for the RMS handling.
    *************************************************************
    */
    public void setGameScore(int score)
    {
        gameScore = score;  // the score as an int
    }
    
    /*************************************************************
    * Method. Reads the scores from the RMS, calculates the new scores,
    * writes them back to the RMS and displays them.
    *************************************************************
    */
    public void updateScores()
    {
        // Reading has to come before calculateScore, which needs bestScore. The store stays open
        // until after calculateScore, because calculateScore writes through CS_rs.
        openRecStore();
        readStream();
        calculateScore();
        writeScores();
        closeRecStore();
        displayScore();   
    }
     
    /*************************************************************
    * Method. Tries to open a Record Store.
    *************************************************************
    */
    public void openRecStore()
    {
        // Failure only clears storeExists; CS_rs keeps its previous value.
        try
        {
            CS_rs = RecordStore.openRecordStore(REC_STORE, false );
        }
        catch (Exception e)
        {
           storeExists = false;
        }
    }
    
    /*************************************************************
    * Method. Closes the RMS
    *************************************************************
    */
    public void closeRecStore()
    {
        try
            {   
                CS_rs.closeRecordStore();
            }
            
            catch (Exception e) 
            {
                System.out.println(" there is an error closing  the RMS:  " + e);
            }
    }
        
    /*************************************************************
    * Method. It puts gameScore into the first element of newScores.
    *************************************************************
    */
    public void writeScores()
    {
        newScores[0] = gameScore;
    }
    
    /**************************************************************
    * Method. It takes in an int array newScores and writes the data to the 
    * Record Store. It rewrites newScores on top of the data, used by calculateScore.
    ***************************************************************
    */
    public void writeStream(int [] scores) 
    {
        
        
        try
        {
            ByteArrayOutputStream  baos = new ByteArrayOutputStream();
            DataOutputStream  dos  = new DataOutputStream(baos);
            byte[] record;
            
            for (int i=0; i<scores.length; i++)
            {
                dos.writeInt(scores[i]);
                dos.flush();
                record = baos.toByteArray();
                // Record IDs start at 1, so array slot i is written to record i+1. Those records
                // must already exist from writeFirstData.
                CS_rs.setRecord(i+1, record, 0, record.length);
                baos.reset();
            }
            
            baos.close ();
            dos.close();
        }
        
        catch (Exception e)
        {
            System.out.println(" there is an error in write streams:  " + e);
        }
    }
    
    /*************************************************************
    * Method. It takes in the RMS into a byte array of int values,
    * a new data input stream and reads in each part of the RMS
    * to an int array.
    *************************************************************
    */
    public void readStream( ) 
    {
        try
        {	
            //number of bytes
            byte [] readBuffer = new byte[50];
            ByteArrayInputStream bais= new ByteArrayInputStream(readBuffer);
            DataInputStream  dis  = new DataInputStream(bais);
            
            // Record IDs run from 1 to getNumRecords. Each record lands in slot i-1, so storedScores
            // limits this loop to three records.
            for (int i = 1; i <= CS_rs.getNumRecords( ); ++i)
            {
                CS_rs.getRecord(i, readBuffer, 0); //read whole record	
                storedScores[i-1] = dis.readInt();
                // Resetting rewinds the input stream to the start of readBuffer, where the next
                // getRecord puts its bytes.
                bais.reset();
            }
            
            // assign variables to each element of the array
            presentScore= storedScores[0];
            lastScore = storedScores[1];
            bestScore= storedScores[2];
            
            //close the streams
            bais.close ();
            dis.close();
        }
        
        catch (Exception e)
        {
            System.out.println(" there is an error in read streams1:  " + e);
        }
    }
    
    /*************************************************************
    * Method. Calculates the score.
    *************************************************************
    */
    public void calculateScore()
    {
        // The new score becomes both present and last score, and the best score is the larger of
        // gameScore and the stored best. With a stored best of 12, gameScore 15 writes 15, 15, 15, while
        // gameScore 8 writes 8, 8, 12. The alert still shows the lastScore read before this update.
        presentScore = gameScore;
        newScores[0] = gameScore;
        newScores[1] = gameScore;
        
        if ( gameScore > bestScore)
        { newScores[2] = gameScore;}
        else
        { newScores[2] = bestScore;}
        // write it to the RMS
        writeStream(newScores);
    }
    
}
