import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sprite;

import java.io.InputStream;

import javax.microedition.io.Connector;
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
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class Collision extends MIDlet
{
	private GameCanvas canvas;
	Thread gameThread;
	HighScoreEntry highScoreEntry;
	HelpForm helpForm;
	MainMenu mainMenu;
	Display display;
	String helpText = "The aim of Collision Course is simple - Drive as quickly as possible avoiding the obstacles and collecting the flags. \n\nPress UP to set off and change up a gear, press DOWN to change down a gear and press LEFT/RIGHT to control your position on the track. You can use either the direction thumb pad or the 4, 6, 2 and 8 number keys to play the game. \n\n30 points are gained for every flag collected and 20 points are awarded at the end of a stage for every second remaining on the clock.";

	/**
	 * The canvas is passed twice to HighScoreEntry: as the screen to return to and as the receiver
	 * of the name.
	 */
	public Collision()
	{
		// Canvas for the main gaming section.
		canvas = new GameCanvas( this );
		// Need to get the system's Display object to do anything UI-wise.
		display = Display.getDisplay( this );
		// Setup the high-score dialog.
		highScoreEntry = new HighScoreEntry( this, display, canvas, canvas );
		// Setup the help-dialog.
		helpForm = new HelpForm( this, display, canvas, helpText );
		// Setup the main menu.
		mainMenu = new MainMenu( this, display, canvas );
	}

	/**
	 * The first call shows the canvas and starts the thread running canvas.run, which never returns.
	 * A resume after a pause finds that thread still running and the screen shown before the pause.
	 */
	public void startApp()
	{
		if ( gameThread == null )
		{
			// Display the game canvas
			Display.getDisplay( this ).setCurrent( canvas );
			// Create the game thread
			gameThread = new Thread( canvas );
			// Start the game thread
			gameThread.start();
		}
	}

	public void pauseApp()
	{
		// Inform J2ME that the application is now paused
		notifyPaused();
	}

	public void destroyApp( boolean unconditional )
	{
		// Clear the display, ensuring all resources are released
		Display.getDisplay( this ).setCurrent( null );
		// Inform J2ME that the application is now destroyed.
		notifyDestroyed();
	}

	public void showHighScoreEntry()
	{
		// Clear anything which may've been previously entered
		highScoreEntry.setString( "" );
		// Show the high-score dialog
		highScoreEntry.show();
	}

	public void showHelp()
	{
		// Show the help page
		helpForm.show();
	}

	public void showMainMenu()
	{
		// Show the main menu
		mainMenu.show();
	}

	static class GameCanvas extends Canvas implements Runnable
	{
		private static final int SCREEN_WIDTH = 96;
		private static final int SCREEN_HEIGHT = 80;
		private final Collision owner;

		// Sprite data is loaded into these byte arrays
		private byte[] carData;
		private byte[] carMaskData;
		private byte[] backgroundData;
		private byte[] mountainData; // 96x31 pixels
		private byte[] obstacleData;
		private byte[] obstacleMaskData;
		private byte[] flipData;
		private byte[] flipMaskData;
		private byte[] countdownData;
		private byte[] countdownMaskData;
		private byte[] goData;
		private byte[] goMaskData;
		private byte[] textData;
		private byte[] textMaskData;
		private byte[] winnerData;
		private byte[][] stageData;
		private byte[] deviceData;
		private byte[] titleData;

		private byte[][] levelMaps;
		private byte[][] levelTracks;
		private byte[] obstacleMap; // an array which is used as a lookup table of the obstacles on each track row
		private byte[] scanlines; // used to store the tile strip of each track line

		private Image backBuffer;
		private ExtendedImage screen;
		private GraphicObjectManager spriteManager;
		private boolean initialised;
		private Image[] digitImages; // Used to display the numbers
		private Image[] gearImages;
		private byte[] frameBuffer;
		private byte[][] tileStrips;
		private byte[] trackTiles;

		private byte[] keyMap;
		private Sprite countdownSprite;
		private Sprite goSprite;
		private Sprite textSprite;
		private Sprite carSprite;
		private Sprite[] obstacleSprites;
		private Sprite flipSprite;

		private int[] rowDistances;
		private int[] rowGaps;
		private int[] scaleThresholds;
		private String[] highScoreNames;
		private int[] highScores;
		private int[] state;
		private int[] lastStrips;
		private int[] scaleFrames;
		private int[] rowForDistance;
		private int keysDown;
		private int[] obstacleSlots;
		private int nextSlot;
		private int obstacleRow;
		private int lastScore;
		private int lastTime;
		private int lastSpeed;
		private int lastGear;
		private int lastTile;
		private int flipHeight;
		private int flipVelocity;
		private int flipStage;
		private int tickCounter;
		private int timeLeft;
		private int ticksPerSecond;
		private int phase;
		private int phaseStartTime;
		private Font font; // Defines a basic font (used for displaying the high-scores)
		private int stage;
		private int countdown;
		private int finishMarkers;
		private boolean redrawBackground;

		public GameCanvas( Collision theOwner )
		{
			owner = theOwner;
			screen = null;
			initialised = false;
			// Distance of each of the 37 track rows
			rowDistances = new int[]
				{
				195, 174, 158, 144, 133, 123, 115, 107, 101, 95, 90, 86, 81, 78,
				74, 71, 68, 65, 63, 61, 59, 57, 55, 53, 51, 50,
				48, 47, 46, 44, 43, 42, 41, 40, 39, 38, 37
				};
			// Obstacle sizes for each of the 8 scale frames
			scaleThresholds = new int[]{ 16, 14, 12, 10, 8, 6, 4, 3 };
			// This contains a list of pre-loaded high-scores
			highScoreNames = new String[]{ "Robin", "Casey", "Morgan", "Jamie" };
			highScores = new int[]{ 1000, 950, 900, 850 };
			obstacleMap = new byte[ 4000 ];
			scanlines = new byte[ 8000 ];
			// Track area of the screen (96x37 pixels)
			frameBuffer = new byte[ 444 ];
			// There are two strips per track tile, each 37 rows of 12 bytes.
			tileStrips = new byte[ 28 ][ 444 ];
			try
			{
				// Back buffer image of the screen
				backBuffer = Image.createImage( SCREEN_WIDTH, SCREEN_HEIGHT );
				screen = new ExtendedImage( backBuffer );
				screen.clear( (byte)0 );
				// Load in the track tiles
				trackTiles = loadBytes( "track.bin", 12432 );
				// Now load in the numbers graphic.
				// First allocate memory for 10 numbers (0~9)
				digitImages = new Image[ 10 ];
				Image tempImage = Image.createImage( "/numbers.png" );
				// Create 10 numbers (0~9) from the single number graphic
				for ( int i = 0; i < 10; i++ )
				{
					// Create the individual number
					digitImages[ i ] = Image.createImage( 5, 7 );
					// Get the graphics of this new image, allowing us to move the numbers portion over
					Graphics tempGraphics = digitImages[ i ].getGraphics();
					// Digit i is the 5-pixel-wide slice of numbers.png starting at x = i * 5.
					tempGraphics.drawImage( tempImage, -( i * 5 ), 0, Graphics.TOP | Graphics.LEFT );
				}
				// Load in the graphics for the obstacle
				obstacleData = loadBytes( "obs.1bp", 1536 );
				obstacleMaskData = loadBytes( "obsm.1bp", 1536 );
				// Load in the background data
				backgroundData = loadBytes( "bg.1bp", 960 ); // 960 bytes = 96x80 pixels at 1 bit per pixel
				deviceData = loadBytes( "dev.1bp", 960 );
				titleData = loadBytes( "title.1bp", 960 );
				winnerData = loadBytes( "winner.1bp", 960 );
				
				stageData = new byte[5][];
				stageData[0] = loadBytes( "stage1.1bp", 960 );
				stageData[1] = loadBytes( "stage2.1bp", 960 );
				stageData[2] = loadBytes( "stage3.1bp", 960 );
				stageData[3] = loadBytes( "stage4.1bp", 960 );
				stageData[4] = loadBytes( "stage5.1bp", 960 );
				// Load in the gear indicator images
				gearImages = new Image[ 2 ];
				gearImages[ 0 ] = Image.createImage( "/gear1.png" );
				gearImages[ 1 ] = Image.createImage( "/gear2.png" );
				// 96x31 pixels at 12 bytes per row is 372 bytes.
				this.mountainData = loadBytes( "mnts.1bp", 372 );
				carData = loadBytes( "car0.1bp", 204 );
				carMaskData = loadBytes( "car0m.1bp", 204 );
				flipData = loadBytes( "flip.1bp", 256 );
				flipMaskData = loadBytes( "flipm.1bp", 256 );
				countdownData = loadBytes( "321.1bp", 261 );
				countdownMaskData = loadBytes( "321m.1bp", 261 );
				goData = loadBytes( "go.1bp", 261 );
				goMaskData = loadBytes( "gom.1bp", 261 );
				textData = loadBytes( "text.1bp", 231 );
				textMaskData = loadBytes( "textm.1bp", 231 );
				

				// Load the map and track of each level.
				// A level has one map and one track. The map file places the obstacles
				// while the track file selects the track tiles along the course.
				levelMaps = new byte[5][];
				levelTracks = new byte[5][];
				// Level 0
				levelMaps[0] = loadBytes( "level1.map", 252 );
				levelTracks[0] = loadBytes( "level1.trk", 18 );
				// Level 1
				levelMaps[1] = loadBytes( "level2.map", 296 );
				levelTracks[1] = loadBytes( "level2.trk", 66 );
				// Level 2
				levelMaps[2] = loadBytes( "level3.map", 252 );
				levelTracks[2] = loadBytes( "level3.trk", 174 );
				// Level 3
				levelMaps[3] = loadBytes( "level4.map", 360 );
				levelTracks[3] = loadBytes( "level4.trk", 264 );
				// Level 4
				levelMaps[4] = loadBytes( "level5.map", 340 );
				levelTracks[4] = loadBytes( "level5.trk", 180 );
				// Manager which paints all the sprites
				spriteManager = new GraphicObjectManager();
				// Split the track tiles into 28 strips, 12 bytes per screen row
				for ( int i = 0; i < 37; i++ )
				{
					for ( int j = 0; j < 14; j++ )
					{
						// trackTiles holds 14 tiles of 888 bytes each (37 rows x 24 bytes, 12432
						// in total). Each 24-byte row splits into two 12-byte halves, giving two
						// 96-pixel strips of 444 bytes. Example: tile 1, row 2 copies from 936
						// into strip 2 and from 948 into strip 3, both at offset 24.
						System.arraycopy( ( trackTiles ), ( 888 * j ) + ( i * 24 ) + 0, ( tileStrips[ ( j * 2 ) + 0 ] ), ( i * 12 ), 12 );
						System.arraycopy( ( trackTiles ), ( 888 * j ) + ( i * 24 ) + 12, ( tileStrips[ ( j * 2 ) + 1 ] ), ( i * 12 ), 12 );
					}
				}

				// Create the graphical sprites
				// Obstacle sprites
				obstacleSprites = new Sprite[ 8 ];
				for ( int i = 0; i < 8; i++ )
				{
					// A 16x16 frame at 1 bit per pixel is 32 bytes, so 1536 bytes hold 48 frames.
					// Likewise the car is 4 x 17 = 68 bytes x 3 = 204, and the countdown is 3 x 29
					// = 87 bytes x 3 = 261.
					obstacleSprites[ i ] = new Sprite( obstacleData, 0, 16, 16, obstacleMaskData, 0, 48 );
					spriteManager.addObject( obstacleSprites[ i ] );
					obstacleSprites[ i ].setVisible( false );
				}
				// Car sprite
				carSprite = new Sprite( carData, 0, 32, 17, carMaskData, 0, 3 );
				spriteManager.addObject( carSprite );
				carSprite.setPosition( 32, 64 );
				carSprite.setVisible( false );
				// Flipping car sprite is used when the car flips over an obstacle
				flipSprite = new Sprite( flipData, 0, 32, 32, flipMaskData, 0, 2 );
				spriteManager.addObject( flipSprite );
				flipSprite.setVisible( false );
				// Countdown Sprite
				countdownSprite = new Sprite( countdownData, 0, 24, 29, countdownMaskData, 0, 3 );
				spriteManager.addObject( countdownSprite );
				countdownSprite.setVisible( false );
				// GO Sprite
				goSprite = new Sprite( goData, 0, 72, 29, goMaskData, 0, 1 );
				spriteManager.addObject( goSprite );
				goSprite.setVisible( false );
				// Text Sprite
				textSprite = new Sprite( textData, 0, 56, 11, textMaskData, 0, 3 );
				spriteManager.addObject( textSprite );
				textSprite.setVisible( false );
			}
			catch ( Exception e )
			{
				System.out.println( "i1 Exception: " + e );
			}

			// Create the font object for on-screen display of the high scores
			font = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL );

			// Initialize all game variables
			state = new int[ 12 ];
			obstacleSlots = new int[ 32 ];
			obstacleRow = 0;
			lastStrips = new int[ 37 ];  // Remember strip assignments
			rowGaps = new int[ 37 ];
			// Preprocess: get delta between rows
			for ( int i = 0; i < 36; i++ )
			{
				// This is the distance gap between adjacent screen rows, e.g. 195 - 174 = 21. The
				// last row has no gap.
				rowGaps[ i ] = rowDistances[ i ] - rowDistances[ i + 1 ];
			}
			rowGaps[ 36 ] = 0;
			// Create a table which maps distance-ahead to row number
			rowForDistance = new int[ 500 ];
			// Distances nearer than rowDistances[35] (38) map to y 64, and those from 195 on map to
			// y 27. In between, a distance in (rowDistances[i+1], rowDistances[i]] maps to y 27 + i.
			// Example: 100 gives 35.
			for ( int i = 0; i < rowDistances[ 35 ]; i++ )
			{
				rowForDistance[ i ] = 64;
			}
			for ( int i = rowDistances[ 0 ]; i < 500; i++ )
			{
				rowForDistance[ i ] = 27;
			}
			for ( int i = 0; i < 36; i++ )
			{
				for ( int j = rowDistances[ i ]; j > rowDistances[ i + 1 ]; j-- )
				{
					rowForDistance[ j ] = 43 + i - 16;
				}
			}
			scaleFrames = new int[ 500 ];
			// Pick the obstacle scale frame for each distance.
			for ( int i = 0; i < 500; i++ )
			{
				// size is 888 / distance, and the frame is the first threshold it reaches, or 7
				// below 3. Example: distance 100 gives 8, so frame 4; distance 0 counts as 16, so
				// frame 0.
				int size;
				if ( i > 0 )
				{
					size = 888 / i;
				}
				else
				{
					size = 16;
				}
				if ( size >= scaleThresholds[ 7 ] )
				{
					for ( int frame = 0; frame < 8; frame++ )
					{
						if ( size >= scaleThresholds[ frame ] )
						{
							scaleFrames[ i ] = frame;
							break;
						}
					}
				}
				else
				{
					scaleFrames[ i ] = 7;
				}
			}
			// This is for reading the keypad: 1 left, 2 right, 4 up, 8 down, 16 fire
			keyMap = new byte[ 256 ];
			for ( int i = 0; i < 256; i++ )
			{
				keyMap[ i ] = 0;
			}
			// Keys are indexed by the low 8 bits of the key code, so negative device codes fit the
			// 256-entry table.
			keyMap[ getKeyCode( Canvas.LEFT ) & 0xff ] = 1;
			keyMap[ getKeyCode( Canvas.RIGHT ) & 0xff ] = 2;
			keyMap[ getKeyCode( Canvas.UP ) & 0xff ] = 4;
			keyMap[ getKeyCode( Canvas.DOWN ) & 0xff ] = 8;
			keyMap[ getKeyCode( Canvas.FIRE ) & 0xff ] = 16;

			// Extra fire key code
			keyMap[ 0xfc ] = 16;

			keyMap[ 0xff ] = 32;
			keyMap[ '4' ] = 1;
			keyMap[ '6' ] = 2;
			keyMap[ '2' ] = 4;
			keyMap[ '8' ] = 8;
			keyMap[ '5' ] = 16;
			// Garbage collector - This helps clean up any
			// unused stuff ready for the game to start
			System.gc();
			// Load up the high-score table if there is one
			loadHighScores();
			// Number of frames per second of race time
			ticksPerSecond = 18;
			// Setup for first screen
			setPhase( 0 );
			initialised = true;
		}
		

		/**
		 * Reads the first record of "settings" without creating the store. If the store is
		 * missing, the preset table stays and 0 is returned; otherwise 1. Layout: 4 entries of 18
		 * bytes, each a 16-byte zero-padded name followed by the score's low and high byte, using
		 * 72 of 128 bytes.
		 */
		public int loadHighScores()
		{
			RecordStore rs = null;
			// Open up the record store where the high-scores are stored
			try
			{
				rs = RecordStore.openRecordStore( "settings", false );
			}
			catch ( RecordStoreException e )
			{
			}

			if ( rs != null )
			{
				// get the highscore
				byte[] data = new byte[ 128 ];
				data[ 0 ] = 0;
				RecordEnumeration re = null;
				try
				{
					re = rs.enumerateRecords( null, null, false );
				}
				catch ( RecordStoreNotOpenException ioe )
				{
				}
				int i = 0;
				try
				{
					i = ( re.nextRecordId() );
				}
				catch ( InvalidRecordIDException e )
				{
				}
				try
				{
					rs.getRecord( i, data, 0 );
				}
				catch ( RecordStoreException e )
				{
				}
				// set data in local fields
				byte[] name = new byte[ 16 ];
				// Convert the bytes into the high score table.
				for ( int j = 0; j < 4; j++ )
				{
					int len = 0;
					for ( int k = 0; k < 16; k++ )
					{
						byte c = data[ ( j * 18 ) + k ];
						// Zero bytes are skipped, so the padding never ends up in the name.
						if ( c != 0 )
						{
							name[ k ] = c;
							len++;
						}
					}
					highScoreNames[ j ] = new String( name, 0, len );
					// Now retrieve the two bytes pertaining to the score
					byte scoreLSB = data[ ( j * 18 ) + 16 ];
					// Example: 1000 is stored as 0xE8 then 0x03.
					byte scoreMSB = data[ ( j * 18 ) + 17 ];
					// Set the score for this high score position
					highScores[ j ] = ( ( scoreLSB & 0xff ) | ( scoreMSB << 8 ) );
				}
				// Close the record store
				try
				{
					rs.closeRecordStore();
				}
				catch ( RecordStoreException e )
				{
				}
				return 1;
			}
			else
			{
				return 0;
			}
		}

		/**
		 * Creates the store if needed. The first save adds the record; later saves overwrite the
		 * first enumerated record. Names longer than 16 bytes are cut.
		 */
		public void saveHighScores()
		{
			RecordStore rs = null;
			int recs = 0;
			int i = 0;
			try
			{
				rs = RecordStore.openRecordStore( "settings", true );
			}
			catch ( RecordStoreException e )
			{
			}
			if ( rs != null )
			{
				try
				{
					recs = rs.getNumRecords();
				}
				catch ( RecordStoreException e )
				{
				}

				RecordEnumeration re = null;
				try
				{
					re = rs.enumerateRecords( null, null, false );
				}
				catch ( RecordStoreNotOpenException ioe )
				{
				}
				try
				{
					i = ( re.nextRecordId() );
				}
				catch ( InvalidRecordIDException e )
				{
				}
				// Declare a array of bytes to store the high-score data
				byte[] data = new byte[ 128 ];
				// Organize the high-score data to be stored
				for ( int j = 0; j < 4; j++ )
				{
					int len = highScoreNames[ j ].length();
					// Retrieve the bytes pertaining to the hi-score name
					byte[] scoreNamebytes = highScoreNames[ j ].getBytes();
					// Store all the bytes to be stored in the data array
					for ( int k = 0; k < 16; k++ )
					{
						if ( k < len )
						{
							data[ ( j * 18 ) + k ] = scoreNamebytes[ k ];
						}
						else
						{
							data[ ( j * 18 ) + k ] = 0;
						}
					}
					// Only the low 16 bits of each score are stored.
					data[ ( j * 18 ) + 16 ] = (byte)( highScores[ j ] & 0xff );
					data[ ( j * 18 ) + 17 ] = (byte)( ( highScores[ j ] >> 8 ) & 0xff );

				}
				// Save the data into the settings RMS record store
				if ( recs == 0 )
				{
					try
					{
						rs.addRecord( data, 0, 128 );
					}
					catch ( RecordStoreException e )
					{
					}
				}
				else
				{
					try
					{
						rs.setRecord( i, data, 0, 128 );
					}
					catch ( RecordStoreException e )
					{
					}
				}

				try
				{
					rs.closeRecordStore();
				}
				catch ( RecordStoreException e )
				{
				}
			}
		}

		public void buildTrack( byte[] trackMap, byte[] trackData )
		{
			// Clear the obstacle table
			for ( int i = 0; i < 1000; i++ )
			{
				obstacleMap[ ( i * 4 ) + 0 ] = 0;
				obstacleMap[ ( i * 4 ) + 1 ] = 0;
				obstacleMap[ ( i * 4 ) + 2 ] = 0;
				obstacleMap[ ( i * 4 ) + 3 ] = 0;
			}
			// Map records are 4 bytes: lateral value, row as a little-endian 16-bit number, and
			// kind. A lateral value of 0xFF ends the list. A row holds at most two obstacles; a
			// third in the same row overwrites the second.
			for ( int i = 0; ( trackMap[ ( i * 4 ) + 0] & 0xff ) != 0xff; i++ )
			{
				int off = ( ( trackMap[ ( i * 4 ) + 1] & 0xff ) | ( ( trackMap[ ( i * 4 ) + 2] & 0xff ) << 8 ) );
				if ( obstacleMap[ ( off * 4 ) + 0] == 0 )
				{
					obstacleMap[ ( off * 4 ) + 0] = trackMap[ ( i * 4 ) + 0];
					obstacleMap[ ( off * 4 ) + 1] = trackMap[ ( i * 4 ) + 3];
				}
				else
				{
					obstacleMap[ ( off * 4 ) + 2] = trackMap[ ( i * 4 ) + 0];
					obstacleMap[ ( off * 4 ) + 3] = trackMap[ ( i * 4 ) + 3];
				}
			}
			// Parse the track entries into the scan-lines
			int tileBase = trackData[0] << 1;
			int s = 3;
			int nextChange = ( ( trackData[s + 1] & 0xFF ) | ( ( ( trackData[s + 2] & 0xFF ) ) << 8 ) );
			for ( int row = 0; row < 1000; row++ )
			{
				if ( row == nextChange )
				{
					tileBase = trackData[s + 0] << 1;
					s += 3;
					if ( ( trackData[s + 0] & 0xFF ) == 0xFF )
					{
						nextChange = -1;
					}
					else
					{
						nextChange = ( ( trackData[s + 1] & 0xFF ) | ( ( ( trackData[s + 2] & 0xFF ) ) << 8 ) );
					}
				}
				// Alternate between the two strips of the tile every two rows
				int stripIndex = tileBase + ( ( row & 2 ) >> 1 );
				scanlines[row * 8 + 0] = (byte)stripIndex;
				scanlines[row * 8 + 1] = (byte)stripIndex;
				scanlines[row * 8 + 2] = (byte)stripIndex;
				scanlines[row * 8 + 3] = (byte)stripIndex;
				scanlines[row * 8 + 4] = (byte)stripIndex;
				scanlines[row * 8 + 5] = (byte)stripIndex;
				scanlines[row * 8 + 6] = (byte)stripIndex;
				scanlines[row * 8 + 7] = (byte)stripIndex;
			}
		}

		public void resetRace()
		{
			carSprite.setVisible( true );
			carSprite.setFrame( 0 );
			carSprite.setPosition( 32, 64 );
			flipSprite.setVisible( false );
			// Every screen row starts marked as showing no strip, so the first frame copies each one.
			for ( int i = 0; i < 37; i++ )
			{
				lastStrips[ i ] = -1;
			}
			redrawBackground = true;
			// state slots: 0 car mode (0 driving, 1 crashed, 2 finished), 1 lateral position, 2
			// distance, 3 car frame, 4 speed, 6 crash timer, 7 seconds left, 8 shown speed, 9
			// acceleration, 10 gear, 11 distance per frame. Slot 5, the score, is left alone so it
			// carries across stages; resetStage zeroes it.
			state[ 0 ] = 0;
			state[ 1 ] = 0;
			state[ 2 ] = 0;
			state[ 3 ] = 0;
			state[ 4 ] = 0;
			state[ 6 ] = 0;
			state[ 7 ] = 60;
			state[ 8 ] = 0;
			state[ 9 ] = 0;
			state[ 10 ] = 0;
			state[ 11 ] = 0;
			// -1 never matches a real value, so every HUD number and the gear image are drawn on
			// the first frame.
			lastScore = -1;
			lastTime = -1;
			lastSpeed = -1;
			lastGear = -1;
			lastTile = 0;
			timeLeft = state[ 7 ];
			finishMarkers = 0;
			placeObstacles();
		}

		public void hideSprites()
		{
			countdownSprite.setVisible( false );
			goSprite.setVisible( false );
			textSprite.setVisible( false );
			for ( int i = 0; i < 8; i++ )
			{
				obstacleSprites[ i ].setVisible( false );
			}
			carSprite.setVisible( false );
			flipSprite.setVisible( false );
		}

		public void resetStage()
		{
			// This is called when game starts
			state[ 5 ] = 0;
			stage = 0;
			hideSprites();
		}

		public void placeObstacles()
		{
			// Place the initial set of obstacles
			// Reset array of sprite active flags
			for ( int j = 28; j >= 0; j -= 4 )
			{
				// Zeroing [2] frees each slot; the slot loop skips slots at distance 0.
				obstacleSlots[ j + 2 ] = 0;
			}
			int first = 5;
			int last = 26;
			// Slots are taken downward as 28, 24 .. 0 and then wrap to 28. With more than 8 live
			// obstacles, the oldest slot is reused.
			nextSlot = 28;
			for ( int i = first; i < last; i++ )
			{
				// Active obstacle in right track?
				if ( obstacleMap[ ( i * 4 ) + 0 ] != 0 )
				{
					obstacleSlots[ nextSlot + 0 ] = -1;
					obstacleSlots[ nextSlot + 1 ] = ( ( obstacleMap[ ( i * 4 ) + 0 ] - 8 ) * 240 );
					// Rows 5 to 25 go straight to distance i * 2048, so their distance after >> 8
					// is i * 8, from 40 up to 200.
					obstacleSlots[ nextSlot + 2 ] = i << 11;
					obstacleSlots[ nextSlot + 3 ] = ( ( obstacleMap[ ( i * 4 ) + 1 ] - 1 ) * 8 );
					obstacleSprites[ nextSlot >> 2 ].setVisible( true );
					nextSlot -= 4;
					if ( nextSlot < 0 )
					{
						nextSlot = 28;
					}
				}
				// Active obstacle in left track?
				if ( obstacleMap[ ( i * 4 ) + 2 ] != 0 )
				{
					obstacleSlots[ nextSlot + 0 ] = -1;
					obstacleSlots[ nextSlot + 1 ] = ( ( obstacleMap[ ( i * 4 ) + 2 ] - 8 ) * 240 );
					obstacleSlots[ nextSlot + 2 ] = i << 11;
					obstacleSlots[ nextSlot + 3 ] = ( ( obstacleMap[ ( i * 4 ) + 3 ] - 1 ) * 8 );
					obstacleSprites[ nextSlot >> 2 ].setVisible( true );
					nextSlot -= 4;
					if ( nextSlot < 0 )
					{
						nextSlot = 28;
					}
				}
			}
			obstacleRow = last;
		}

		/**
		 * Draws exactly places_n digits, right to left at a 6 px pitch, with leading zeros; higher
		 * digits are dropped. Example: 57 in 3 places at x 78 draws 0, 5, 7 at x 78, 84, 90.
		 */
		public void drawNumber( Graphics g, int number_x, int number_y, int number, int places_n )
		{
			int x = number_x + ( 6 * ( places_n - 1 ) );      // Place of last
			for ( int i = 0; i < places_n; i++ )
			{
				int digit = number % 10;
				g.drawImage( digitImages[ digit ], x, number_y, Graphics.TOP | Graphics.LEFT );
				number /= 10;
				x -= 6;
			}
		}

		/**
		 * Returns a buffer of size bytes, or null if opening the resource fails. Each file's size
		 * is fixed by the caller.
		 */
		public byte[] loadBytes( String name, int size )
		{
			byte[] byteData = null;
			try
			{
				InputStream is = Connector.openInputStream( "resource:" + name );
				try
				{
					byteData = new byte[size];
					// A read may return fewer bytes than asked: read on until size bytes or the end
					int n = 0;
					int r;
					while ( ( n < size ) && ( ( r = is.read( byteData, n, size - n ) ) > 0 ) )
					{
						n += r;
					}
				}
				finally
				{
					is.close();
				}
			}
			catch ( Exception ex )
			{
				System.out.println( "Exception: please copy the sprite-files from \\res to your class-files directory (CLASSPATH)!\n" + ex );
			}
			return byteData;
		}

		public int[] loadInts( String name, int size )
		{
			int[] intData = null;
			try
			{
				InputStream is = Connector.openInputStream( "resource:" + name );
				byte[] d = new byte[4];
				intData = new int[size];
				for ( int i = 0; i < size; i++ )
				{
					// A read may return fewer bytes than asked: read on until 4 bytes or the end
					int n = 0;
					int r;
					while ( ( n < 4 ) && ( ( r = is.read( d, n, 4 - n ) ) > 0 ) )
					{
						n += r;
					}
					// Little-endian: d[0] is the lowest byte.
					intData[i] = ( ( d[0] & 0xff )
						| ( ( d[1] & 0xff ) << 8 )
						| ( ( d[2] & 0xff ) << 16 )
						| ( ( d[3] & 0xff ) << 24 ) );
				}
				is.close();
			}
			catch ( Exception ex )
			{
				System.out.println( "Exception: please copy the sprite-files from \\res to your class-files directory (CLASSPATH)!\n" + ex );
			}
			return intData;
		}

		/**
		 * mode is the calling dialog's mode (0 name entry, 1 help, 2 main menu), not the game
		 * phase. A return of 0 tells the dialog to show the canvas again; any other value leaves
		 * the display alone. Help returns 2 because setPhase(10) has just shown the help form.
		 */
		public int onMenuAction( int action, int mode, String addInfo )
		{
			int result = 1;
			switch ( mode )
			{
				case 0:   // High score insertion
					insertScore( state[ 5 ], addInfo );
					setPhase( 9 );
					result = 0;
					break;

				case 1:  // Help closed, back to the title
					setPhase( 1 );
					result = 0;
					break;

				case 2:  // Main-menu
					if ( action == MainMenu.ITEM_START )
					{
						setPhase( 2 );
						result = 0;
					}
					else if ( action == MainMenu.ITEM_EXIT )
					{
						owner.notifyDestroyed();
						result = 0;
					}
					else if ( action == MainMenu.ITEM_BACK )
					{
						setPhase( 1 );
						result = 0;
					}
					else if ( action == 3 )
					{
						setPhase( 10 );
						result = 2;
					}
					break;

				default:
					break;
			}
			return result;
		}

		// Check if a new high-score has been achieved and therefore this
		// score qualifies for insertion into the table.
		public boolean qualifiesForScore( int newScore )
		{
			for ( int i = 0; i < 4; i++ )
			{
				if ( newScore > highScores[ i ] )
				{
					return true;
				}
			}
			return false;
		}

		// Insert the new high score into the high-score table.
		public void insertScore( int newScore, String name )
		{
			// The new score goes above the first entry it strictly beats. Lower entries move down
			// and the last one drops out; ties never qualify.
			for ( int i = 0; i < 4; i++ )
			{
				if ( newScore > highScores[ i ] )
				{
					for ( int j = 3; j > i; j-- )
					{
						highScoreNames[ j ] = highScoreNames[ j - 1 ];
						highScores[ j ] = highScores[ j - 1 ];
					}
					highScoreNames[ i ] = name;
					highScores[ i ] = newScore;
					return;
				}
			}
		}

		public void drawHighScores( Graphics g )
		{
			// Display the high-score table
			g.setFont( font );
			g.setColor( 0 );
			g.drawString( "High Scores", ( getWidth() >> 1 ) - ( font.stringWidth( "High Scores" ) >> 1 ), 0, Graphics.TOP | Graphics.LEFT );
			for ( int i = 1; i < 5; i++ )
			{
				g.drawString( String.valueOf( i ), 0, 2 + ( 13 * i ), Graphics.TOP | Graphics.LEFT );
				g.drawString( highScoreNames[ i - 1 ], 8, 2 + ( 13 * i ), Graphics.TOP | Graphics.LEFT );
				g.drawString( String.valueOf( highScores[ i - 1 ] ), SCREEN_WIDTH - font.stringWidth( String.valueOf( highScores[ i - 1 ] ) ), 2 + ( 13 * i ), Graphics.TOP | Graphics.LEFT );
			}
		}

		public void clearFrame()
		{
			for ( int i = 0; i < frameBuffer.length; i++ )
			{
				frameBuffer[ i ] = 0;
			}
		}

		public void setPhase( int p )
		{
			// Clearing the keys stops a key held in the previous phase from acting in the new one.
			keysDown = 0;
			phase = p;
			switch ( p )
			{
				case 0:
					clearFrame();
					phaseStartTime = (int)System.currentTimeMillis();
					break;
					
				case 1:
					clearFrame();
					phaseStartTime = (int)System.currentTimeMillis();
					resetStage();
					break;

				case 2:
					hideSprites();
					clearFrame();
					phaseStartTime = (int)System.currentTimeMillis();
					break;

				case 3: // Get_ready_start_race
					buildTrack( levelMaps[ stage ], levelTracks[ stage ] );
					resetRace();
					countdown = 0;
					phaseStartTime = (int)System.currentTimeMillis();
					break;

				case 4: // Racing
					tickCounter = 0;
					break;

				case 5:
					phaseStartTime = (int)System.currentTimeMillis();
					break;

				case 6:
					phaseStartTime = (int)System.currentTimeMillis();
					break;

				case 7:
					phaseStartTime = (int)System.currentTimeMillis();
					break;

				case 8:
					owner.showHighScoreEntry();
					break;

				case 9:
					hideSprites();
					screen.clear( (byte)0 );
					break;

				case 10:
					owner.showHelp();
					break;

				case 11:
					owner.showMainMenu();
					break;

				default:
					break;
			}
		}

		public void updateFrame()
		{
			if ( phase == 0 )
			{
				// Show the opening screen for 3 seconds
				screen.setPixels( deviceData, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
				// currentTimeMillis is cut to int. The difference of two cut values is still the
				// correct elapsed time while it stays below 2^31 ms.
				int time = (int)System.currentTimeMillis() - phaseStartTime;
				if ( time > 3000 )
				{
					setPhase( 1 );
				}
			}
			else if ( phase == 1 ) // Title
			{
				int time = (int)System.currentTimeMillis() - phaseStartTime;

				// After 5 seconds swap from the title image to the high-score table
				if ( time > 5000 )
				{
					screen.clear( (byte)0 );
					drawHighScores( screen.getImage().getGraphics() );
					// The title cycle is 0-5 s title, 5-10 s high scores, then it restarts.
					if ( time > 10000 )
					{
						phaseStartTime = (int)System.currentTimeMillis();
					}
				}
				else
				{
					screen.setPixels( titleData, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
				}
				if ( ( keysDown & 16 ) != 0 )
				{
					setPhase( 11 );
				}
			}
			else if ( phase == 2 ) // Stage intro
			{
				screen.setPixels( stageData[ stage ], 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
				int time = (int)System.currentTimeMillis() - phaseStartTime;
				// Any mapped key or 2 s moves on to the race.
				if ( ( keysDown != 0 ) || ( time > 2000 ) )
				{
					setPhase( 3 );
				}
			}
			else if ( ( phase == 3 ) || ( phase == 4 ) ) // Get ready or race
			{
				int frame = 0;
				if ( redrawBackground )
				{
					screen.setPixels( backgroundData, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
					redrawBackground = false;
				}

				if ( ( phase == 4 ) && ( state[ 0 ] != 2 ) ) // if racing
				{
					// The clock runs only while racing and not finished. 18 frames count as one of
					// the 60 seconds.
					tickCounter++;
					if ( tickCounter >= ticksPerSecond )
					{
						tickCounter = 0;
						state[ 7 ]--;
						if ( state[ 7 ] <= 0 )
						{
							state[ 7 ] = 0;
							setPhase( 5 );
						}
					}
				}

				timeLeft = state[ 7 ];
				// Display the time on the screen
				if ( timeLeft != lastTime )
				{
					lastTime = timeLeft;
					drawNumber( screen.getImage().getGraphics(), 42, 6, timeLeft, 2 );
				}
				// Display the score on the screen
				if ( state[ 5 ] != lastScore )
				{
					lastScore = state[ 5 ];
					drawNumber( screen.getImage().getGraphics(), 0, 6, state[ 5 ], 4 );
				}
				// Display the speed on the screen
				if ( state[ 8 ] != lastSpeed )
				{
					// Shown speed is state[4] * 160 / 1024, e.g. 768 gives 120 and 1024 gives 160.
					lastSpeed = state[ 8 ];
					drawNumber( screen.getImage().getGraphics(), 78, 6, state[ 8 ], 3 );
				}
				if ( phase == 4 ) //if racing
				{
					if ( state[ 0 ] == 0 ) // Driving
					{
						// Up: accelerate, or shift into 2nd once fast enough
						if ( ( keysDown & 4 ) != 0 )
						{
							// Up shifts into 2nd gear only at speed 256 or more; below that it
							// accelerates.
							if ( state[ 4 ] < 256 )
							{
								state[ 9 ] = 32;
							}
							else
							{
								state[ 10 ] = 1;
							}
						}
						// Down: shift into 1st, or brake
						if ( ( keysDown & 8 ) != 0 )
						{
							// Down is cleared after use, so one press shifts or brakes once. Up
							// stays set while held, because keysDown only changes on a press or a
							// release.
							keysDown &= ( 0xff ^ 8 );
							if ( state[ 10 ] == 1 )
							{
								state[ 10 ] = 0;
							}
							else
							{
								state[ 9 ] = -32;
							}
						}
						int trans_x = 0;
						if ( ( keysDown & 2 ) != 0 ) // move right
						{
							frame = 1;
							// The steering step is half the distance per frame, so a stopped car
							// cannot move sideways. state[1] is in 1/256 px and is clamped to ±48
							// px.
							trans_x = state[ 11 ] >> 1;
						}
						else if ( ( keysDown & 1 ) != 0 ) // move left
						{
							frame = 2;
							trans_x = ( -state[ 11 ] ) >> 1;
						}
						if ( frame != state[ 3 ] )
						{
							carSprite.setFrame( frame );
							state[ 3 ] = frame;
						}
						if ( trans_x != 0 )
						{
							state[ 1 ] += ( trans_x );
							if ( state[ 1 ] > 12288 )
							{
								state[ 1 ] = 12288;
							}
							if ( state[ 1 ] < ( -12288 ) )
							{
								state[ 1 ] = ( -12288 );
							}
						}

					}
					else if ( state[ 0 ] == 1 )    // Crashed, the car flips
					{
						// flipHeight is in 1/16 px and starts at 1008, which is y 63. Velocity
						// starts at 80 and falls by 10 per frame, so the car rises and then falls.
						// flipStage is 1 while rising and 2 while falling, selecting flip frame 0
						// or 1.
						flipVelocity -= 10;
						flipHeight -= flipVelocity;
						if ( ( flipStage == 0 ) && ( flipVelocity > 0 ) && ( ( flipHeight >> 4 ) <= 64 ) )
						{
							flipSprite.setVisible( true );
							carSprite.setVisible( false );
							flipStage = 1;
						}
						if ( ( flipStage == 1 ) && ( flipVelocity < 0 ) )
						{
							flipStage = 2;
						}
						// After landing, the height stays pinned at 1008 and state[6] (set to 30
						// on the crash) drops once per frame. The car resumes about 31 frames
						// later.
						if ( ( flipHeight >> 4 ) >= 63 )
						{
							flipHeight = 1008;
							state[ 6 ]--;
							if ( state[ 6 ] < 0 )
							{
								flipSprite.setVisible( false );
								carSprite.setVisible( true );
								state[ 0 ] = 0;
								flipStage = 0;
							}
						}
					}
					else if ( ( state[ 0 ] == 2 ) && ( state[ 4 ] == 0 ) ) // Finished and stopped
					{
						setPhase( 6 );
					}

				}
				else
				{
					// Key presses are dropped every frame outside the race, so nothing pressed
					// during the countdown acts at GO.
					keysDown = 0;
				}
				// Get the track tile type at the front of the car.
				int tile = scanlines[ ( state[ 2 ] >> 8 ) + 37 ] >> 1;
				// Count the finish markers passed.
				if ( ( tile == 1 ) && ( lastTile != tile ) )
				{
					finishMarkers++;
				}
				// Limits of the road for the current tile
				int leftEdge;
				int rightEdge;
				// scanlines holds strip numbers, so the shift above yields the tile, and +37 is
				// rowDistances[36], the distance of the bottom drawn row. Tiles 0-1 are straight.
				// Tiles 2..7 pull in the right edge and tiles 8 upward pull in the left edge.
				// Example: tile 2 steps down to 1 and rightEdge = (-5120 + 46080) / 6 = 6826; tile 7 gives
				// -5120. Edges use 1/256 px like state[1], so ±9216 is ±36 px.
				if ( tile < 2 )
				{
					// Straight ahead
					leftEdge = -9216;
					rightEdge = 9216;
				}
				else if ( ( tile >= 2 ) && ( tile <= 7 ) )
				{
					tile--;
					leftEdge = -9216;
					rightEdge = ( ( -5120 * tile ) + ( 9216 * ( 6 - tile ) ) ) / 6;
				}
				else
				{
					tile -= 7;
					leftEdge = ( ( 5120 * tile ) + ( -9216 * ( 6 - tile ) ) ) / 6;
					rightEdge = 9216;
				}
				// lastTile keeps the adjusted value, which the finish check compares with the
				// next frame's raw tile.
				lastTile = tile;
				// ---------------------------------------------------- Gear shifter
				if ( state[ 10 ] != lastGear )
				{
					lastGear = state[ 10 ];
					screen.getImage().getGraphics().drawImage( gearImages[ state[ 10 ] ], 62, 0, Graphics.LEFT | Graphics.TOP );
				}
				// ---------------------------------------------------- Acceleration up to the top speed of the gear
				if ( state[ 9 ] > 0 )
				{
					// Each gear has a top speed: 768 in 1st, 1024 in 2nd, and 512 off the road.
					// Below it, speed grows by state[9]. Above it, speed drops by the excess, at
					// most 32 per frame. Example: 2nd gear at 1100 loses 32; 1st gear at 780 loses
					// 12.
					int topSpeed;
					if ( state[ 10 ] == 0 )
					{
						state[ 9 ] = 32;
						topSpeed = 768;
					}
					else
					{
						if ( state[ 4 ] < 640 )
						{
							state[ 9 ] = 16;
						}
						else
						{
							state[ 9 ] = 32;
						}
						topSpeed = 1024;
					}
					// Off the road the car is slower
					if ( ( state[ 1 ] < leftEdge ) || ( state[ 1 ] > rightEdge ) )
					{
						topSpeed = 512;
					}
					int dif = ( state[ 4 ] ) - topSpeed;
					if ( dif < 0 )
					{
						state[ 4 ] += state[ 9 ];
					}
					else if ( dif < 32 )
					{
						state[ 4 ] -= dif;
					}
					else
					{
						state[ 4 ] -= 32;
					}
				}
				else
				{
					// With state[9] zero or negative (brake -32, finish -60, crash -96), speed
					// only falls, and the clamp below keeps it at 0 or more. state[9] keeps its
					// value until Up sets it again.
					state[ 4 ] += state[ 9 ];
				}
				if ( state[ 4 ] < 0 )
				{
					state[ 4 ] = 0;
				}
				// ---------------------------------------------------- Speed and distance
				state[ 8 ] = ( state[ 4 ] * 160 ) >> 10;
				// Distance per frame is state[4] * 355 / 256. Example: 1024 gives 1420 units,
				// about 5.5 scanlines.
				state[ 11 ] = ( state[ 4 ] * 355 ) >> 8;
				state[ 2 ] += state[ 11 ];
				// The second finish marker ends the stage
				if ( ( state[ 0 ] != 2 ) && ( finishMarkers == 2 ) )
				{
					state[ 0 ] = 2;
					state[ 9 ] = -60;
				}
				// Place sprites!
				{
					int k = nextSlot;

					// Look for any more obstacles to place on screen
					int t = ( state[2] + 54784 ) >> 11;
					if ( t != obstacleRow )
					{
						obstacleRow = t;
						if ( obstacleMap[ ( obstacleRow * 4 ) + 0 ] != 0 )
						{
							obstacleSlots[ k + 0 ] = -1;
							obstacleSlots[ k + 1 ] = ( ( obstacleMap[ ( obstacleRow * 4 ) + 0 ] - 8 ) * 240 );
							obstacleSlots[ k + 2 ] = 54784;
							// [3] holds (kind - 1) * 8, so each kind owns 8 consecutive scale
							// frames of the 48-frame obstacle sprite. That fits 6 kinds, and kind
							// 1 is the flag.
							obstacleSlots[ k + 3 ] = ( obstacleMap[ ( obstacleRow * 4 ) + 1 ] - 1 ) << 3;
							obstacleSprites[ k >> 2 ].setVisible( true );
							k -= 4;
							if ( k < 0 )
							{
								k = 28;
							}
						}
						if ( obstacleMap[ ( obstacleRow * 4 ) + 2 ] != 0 )
						{
							obstacleSlots[ k + 0 ] = -1;
							obstacleSlots[ k + 1 ] = ( ( obstacleMap[ ( obstacleRow * 4 ) + 2 ] - 8 ) * 240 );
							obstacleSlots[ k + 2 ] = 54784;
							obstacleSlots[ k + 3 ] = ( obstacleMap[ ( obstacleRow * 4 ) + 3 ] - 1 ) << 3;
							obstacleSprites[ k >> 2 ].setVisible( true );
							k -= 4;
							if ( k < 0 )
							{
								k = 28;
							}
						}
					}
					nextSlot = k;
					// Place obstacles
					for ( int i = 0; i < 8; i++ )
					{
						// Starting one past nextSlot visits the 8 slots from oldest to newest.
						k += 4;
						// Skip back to start
						if ( k > 28 )
						{
							k = 0;
						}
						// Slot active?
						int lastDist;
						// Each slot is 4 ints. [0] is the current sprite frame, where -1 forces
						// setFrame. [1] is the lateral offset. [2] is the distance ahead in 1/256
						// units, with 0 meaning free. [3] is the frame base of the obstacle kind.
						// Slot k drives sprite k >> 2.
						if ( ( lastDist = obstacleSlots[ k + 2 ] >> 8 ) != 0 )
						{
							obstacleSlots[ k + 2 ] -= ( state[ 11 ] );
							int dist = obstacleSlots[ k + 2 ] >> 8;
							// Below distance 37 the obstacle has passed the nearest drawn row, so
							// its slot is freed.
							if ( dist < 37 )
							{
								obstacleSprites[ k >> 2 ].setVisible( false );
								obstacleSlots[ k + 2 ] = 0;
							}
							// The lateral offset is divided by the distance to give perspective.
							// Example: map value 12 gives (12 - 8) * 240 = 960; at distance 40
							// that is 24 + 40 = x 64.
							int ax = ( obstacleSlots[ k + 1 ] / dist ) + 40;
							// Obstacle has just reached the car, so check for a collision
							if ( ( lastDist >= 39 ) && ( dist < 39 )
								&& ( ax < ( ( state[ 1 ] >> 8 ) + 60 ) )
								&& ( ( ( state[ 1 ] >> 8 ) + 33 ) < ( ax + 15 ) ) )
							{
								// The collision test runs only on the frame the distance crosses
								// below 39, so each obstacle is checked once. Kind base 0 is a
								// flag and is collected; any other kind crashes the car.
								if ( obstacleSlots[ k + 3 ] == 0 )
								{
									// Flag collected
									obstacleSprites[ k >> 2 ].setVisible( false );
									state[ 5 ] += 30;
									obstacleSlots[ k + 2 ] = 0;
								}
								else
								{
									// Hit an obstacle: flip the car
									state[ 0 ] = 1;
									state[ 9 ] = -96;
									state[ 6 ] = 30;
									flipHeight = 1008;
									flipVelocity = 80;
									flipStage = 0;
								}
							}
							obstacleSprites[ k >> 2 ].setPosition( ax, ( rowForDistance[ dist ] ) );
							// The frame is a scale frame 0..7 plus the kind's base. setFrame runs
							// only when this changes.
							t = scaleFrames[ dist ] + obstacleSlots[ k + 3 ]; // Frame
							if ( t != obstacleSlots[ k + 0 ] )
							{
								obstacleSlots[ k + 0 ] = t;
								obstacleSprites[ k >> 2 ].setFrame( t );
							}
						}
					}
					// Draw the background tiles for the track.
					// Screen rows are filled from farthest (distance + 195) to nearest. Each step
					// subtracts the gap to the next row, so the bottom row reads distance + 37.
					int ys = ( state[ 2 ] >> 8 ) + rowDistances[ 0 ];
					int offset = 0;
					for ( int i = 0; i < 37; i++ )
					{
						// Only update the track tile if we have to
						t = scanlines[ ys ];
						// lastStrips caches the strip shown on each screen row. Only rows whose
						// strip changed are copied into frameBuffer.
						if ( t != lastStrips[ i ] )
						{
							lastStrips[ i ] = t;
							// Copy only the row needed across
							System.arraycopy( ( tileStrips[ t ] ), offset, ( frameBuffer ), offset, 12 );
						}
						ys -= rowGaps[ i ];
						offset += ( 12 );
					}
					// Place the tiles.
					screen.setPixels( frameBuffer, 0, 43, 96, 37 );
					if ( state[ 0 ] != 1 ) // not crashed
					{
						// Car x is the lateral position in px plus 34. At y 63 its 17-pixel height
						// ends on the bottom screen row.
						carSprite.setPosition( ( ( state[ 1 ] >> 8 ) + 32 + 2 ), 63 );
					}
					else // Crashed
					{
						// draw the mountains in the background
						screen.setPixels( mountainData, 0, 13, 96, 31 );
						if ( flipStage == 0 )
						{
							carSprite.setPosition( ( state[ 1 ] >> 8 ) + 32 + 2, flipHeight >> 4 );
						}
						else
						{
							flipSprite.setFrame( flipStage - 1 );
							flipSprite.setPosition( ( state[ 1 ] >> 8 ) + 32 + 2, ( flipHeight >> 4 ) - 15 );
						}
					}

					// Countdown 3,2,1,GO!
					if ( phase == 3 )
					{
						int time = (int)System.currentTimeMillis() - phaseStartTime;
						if ( time > 1000 )
						{
							phaseStartTime = (int)System.currentTimeMillis();
							countdown++;
							// phaseStartTime was just reset, so the GO sprite shows for 700 ms
							// from this tick.
							if ( countdown == 3 )
							{
								setPhase( 4 );
							}
						}

						// draw the mountains in the background
						screen.setPixels( mountainData, 0, 13, 96, 31 );

						if ( countdown < 3 )
						{
							countdownSprite.setFrame( countdown );
							countdownSprite.setVisible( true );
							countdownSprite.setPosition( 36, 16 );
						}
						else
						{
							countdownSprite.setVisible( false );
						}
					}
					else if ( countdown == 3 ) // GO sprite displayed only
					{
						// Draw the mountain texture
						screen.setPixels( mountainData, 0, 13, 96, 31 );
						int time = (int)System.currentTimeMillis() - phaseStartTime;
						if ( time > 700 )
						{
							goSprite.setVisible( false );
							// countdown is now 4, so neither branch runs again this race.
							countdown++;
						}
						else
						{
							goSprite.setVisible( true );
							goSprite.setPosition( 12, 16 );
						}

					}
					if ( state[ 0 ] == 2 )
					{
						textSprite.setFrame( 1 );
						textSprite.setVisible( true );
						textSprite.setPosition( 20, 22 );
					}
				}
			}
			else if ( phase == 5 ) // Out of time
			{
				textSprite.setFrame( 2 );
				textSprite.setVisible( true );
				textSprite.setPosition( 20, 22 );
				int time = (int)System.currentTimeMillis() - phaseStartTime;
				if ( time > 2000 )
				{
					textSprite.setVisible( false );
					// Has player qualified for an entry in the high-score table?
					if ( qualifiesForScore( state[ 5 ] ) )
					{
						setPhase( 8 );
					}
					else
					{
						setPhase( 1 );
					}
				}
			}
			else if ( phase == 6 ) // Stage finished
			{
				textSprite.setFrame( 1 );
				textSprite.setVisible( true );
				textSprite.setPosition( 20, 22 );
				int time = (int)System.currentTimeMillis() - phaseStartTime;
				if ( time > 3000 )
				{
					textSprite.setVisible( false );
					// Time-bonus
					state[ 5 ] += ( 20 * state[ 7 ] );
					// After the fifth stage (index 4) the winner screen follows. The bonus is 20
					// per second left, e.g. 12 s gives 240.
					stage++;
					if ( stage < 5 )
					{
						setPhase( 2 );
					}
					else
					{
						setPhase( 7 );
					}
				}
			}
			else if ( phase == 7 ) // End-game
			{
				screen.setPixels( winnerData, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
				int time = (int)System.currentTimeMillis() - phaseStartTime;
				if ( time > 5000 )
				{
					if ( qualifiesForScore( state[ 5 ] ) )
					{
						setPhase( 8 );
					}
					else
					{
						setPhase( 1 );
					}
				}
			}
			else if ( phase == 9 ) // Save high-score table
			{
				saveHighScores();
				setPhase( 1 );
			}
		}

		// Thread.run
		public void run()
		{
			long frameTime = System.currentTimeMillis();
			while ( true )
			{
				try
				{
					// About 18 frames a second, the rate the race clock counts (ticksPerSecond); when behind, counting starts again from now
					frameTime = Math.max( frameTime + 1000 / ticksPerSecond, System.currentTimeMillis() );
					Thread.sleep( Math.max( 0, frameTime - System.currentTimeMillis() ) );
				}
				catch ( Exception e )
				{
				}
				// Phases 8, 10 and 11 show another Displayable. The loop keeps spinning but does
				// not draw over it.
				if ( ( phase != 8 ) && ( phase != 10 ) && ( phase != 11 ) ) // Check we're not showing an external screen first
				{
					updateFrame();
					try
					{
						// Update the sprites
						spriteManager.paint( screen, 0, 0 );
						// Now draw the updated screen
						screen.blitToScreen( 0, 0 );
						repaint();
						serviceRepaints();
					}
					catch ( Exception e )
					{
						System.out.println( "Exception: " + e );
					}
				}
			}
		}

		public void paint( Graphics g )
		{
			if ( initialised )
			{
				try
				{
					// Update the sprites
					spriteManager.paint( screen, 0, 0 );
					// Now draw the updated screen
					screen.blitToScreen( 0, 0 );
					g.drawImage( backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
				}
				catch ( Exception e )
				{
					System.out.println( "Exception: " + e );
				}
			}
		}
		public void keyRepeated( int k )
		{
		}
		public void keyReleased( int k )
		{
			keysDown = 0;
		}
		public void keyPressed( int k )
		{
			// A press replaces the whole mask and any release clears it, so only the latest key
			// counts.
			keysDown = keyMap[ k & 0xff ];
		}
	}

	// Used to display a form view of the help screen.
	static class HelpForm extends Form implements CommandListener
	{
		public static final int ACTION_CLOSE = 0;
		public static final int ACTION_NONE = 1;
		private Display display;
		private Displayable returnScreen;
		private Command doneCommand;
		// Help text is inserted into this item
		private int textIndex;
		private int lastAction;
		private int mode;
		private final Collision owner;

		public HelpForm( Collision theOwner, Display display, Displayable returnScreen, String text )
		{
			super( "Help" );
			owner = theOwner;
			doneCommand = new Command( "Done", Command.OK, 1 );
			this.display = display;
			this.returnScreen = returnScreen;
			// Make the "Done" command interactive
			addCommand( doneCommand );
			// Initialize the help text
			this.textIndex = ( append( text ) );
			this.textIndex = -1;
			this.mode = 1;
		}

		public void onTextChanged( String value )
		{
		}

		public void show()
		{
			setCommandListener( this );
			display.setCurrent( this );
		}

		public void commandAction( Command cmd, Displayable disp )
		{
			int mode = this.mode;

			if ( mode != -1 )
			{
				// The help form's mode is always 1, so any command goes back to the title.
				mode = owner.canvas.onMenuAction( cmd.getCommandType(), mode, null );
			}
			else
			{
				mode = 0;
			}

			if ( mode == 0 )
			{
				display.setCurrent( returnScreen );
			}
		}
	}

	// Used to display a form view of the main-menu.
	static class MainMenu extends List implements CommandListener
	{
		public static final int ITEM_START = 0;
		public static final int ITEM_EXIT = 1;
		public static final int ITEM_BACK = 2;
		private Display display;
		private Displayable returnScreen;
		private int lastSelection;
		private int lastAction;
		private int mode;
		private final Collision owner;

		public MainMenu( Collision theOwner, Display display, Displayable returnScreen )
		{
			super( "Main Menu", List.IMPLICIT );
			owner = theOwner;
			this.display = display;
			this.returnScreen = returnScreen;
			// Set the options for the menu
			append( "Start Game", null );
			append( "Exit Game", null );
			append( "Back", null );
			append( "Help", null );
			lastSelection = -1;
			mode = 2;
		}

		public void show()
		{
			setCommandListener( this );
			display.setCurrent( this );
		}

		public void commandAction( Command cmd, Displayable disp )
		{
			int mode = this.mode;

			if ( mode != -1 )
			{
				// The selected index is the action: 0 start, 1 exit, 2 back, 3 help, in append
				// order.
				mode = owner.canvas.onMenuAction( getSelectedIndex(), mode, null );
			}
			else
			{
				mode = 0;
			}

			if ( mode == 0 )
			{
				display.setCurrent( returnScreen );
			}
		}
	}

	// Used to display a form view of the high-score entry screen.
	static class HighScoreEntry extends TextBox implements CommandListener
	{
		public static final int ACTION_OK = 0;
		public static final int ACTION_CANCEL = 1;
		private Display display;
		private Displayable returnScreen;
		private Command okCommand;
		private int mode;
		private final Collision owner;
		// The gameCanvas receives the entered name for the high-score table.
		private GameCanvas gameCanvas;

		public HighScoreEntry( Collision theOwner, Display display, Displayable returnScreen, GameCanvas gameCanvas )
		{
			// Instantiate the superclass TextBox object
			super( "test", "", 8, 0 );
			// Entry text is capped at 8 characters; a saved entry reserves 16 name bytes.
			owner = theOwner;
			// Create OK command for submission of score/name
			okCommand = new Command( "OK", Command.OK, 1 );
			mode = 0;
			this.gameCanvas = gameCanvas;
			this.display = display;
			this.returnScreen = returnScreen;
			// Make the commands interactive
			addCommand( okCommand );
			// Allow any input
			setConstraints( TextField.ANY );
			// Set the title text
			setTitle( "Hi-score" );
		}

		public void show()
		{
			setCommandListener( this );
			display.setCurrent( this );
		}

		public void commandAction( Command cmd, Displayable disp )
		{
			int mode = this.mode;
			// Retrieve the text-box entry.
			String entry = getString();
			if ( mode != -1 )
			{
				// Mode 0 inserts the entered name, and the save phase follows. The returned 0
				// switches back to the canvas.
				mode = gameCanvas.onMenuAction( cmd.getCommandType(), mode, entry );
			}
			else
			{
				mode = 0;
			}
			if ( mode == 0 )
			{
				display.setCurrent( returnScreen );
			}
			else
			{
				//  Clear the entering of any previously entered text
				setString( "" );
			}
		}
	}
}
