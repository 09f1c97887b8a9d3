/*
 * Keeps three kinds of game data in MIDP record stores: a table of top scores, one progress record
 * per puzzle type, and a single record of user settings. Each method that touches a store opens it
 * by name with create set to true, does its work and closes it again, so m_RecStore only ever
 * refers to the store of the current call. Records are read by copying them into one 30-byte
 * buffer read through a shared DataInputStream, and built in a shared DataOutputStream whose byte
 * buffer is cleared after each write. Puzzle and settings values come back through public fields
 * rather than return values, so callers read those fields straight after the call that filled
 * them.
 */
package com.nokia.mid.appl.chep;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ChessRMS {
    /**
     * Record store names; the score and puzzle stores can be removed by name in DeleteChessStore.
     */
    private final static String CHESS_SCORE = "ChessScore1";
    private final static String CHESS_PUZZLE = "ChessPuzzle";
    private final static String CHESS_SETTINGS = "UserSettings"; 
    /**
     * Number of score records seeded in a new score store and read back into the caller's list in
     * ManageScoreRecord.
     */
    private final static int NUM_OF_PUZZLES = 8;
    private RecordStore m_RecStore;

    /**
     * Every record read is copied into this array. A puzzle record is six ints (24 bytes) and a
     * settings record five ints (20 bytes). A score record is an int plus a UTF string with its
     * 2-byte length prefix, so a score record's date text must keep it within the 30 bytes.
     */
    private byte[] m_Data = new byte[30];
    
    /**
     * Wraps m_Data itself, so after getRecord refills the array, reset() rewinds the stream to
     * offset 0 and the next readInt sees the new record.
     */
    private ByteArrayInputStream m_Bin;
    private DataInputStream m_Din;
	
    /**
     * Collects the bytes of one record; toByteArray then reset() keeps each written record free of
     * bytes from the one before.
     */
    private ByteArrayOutputStream m_Bout;
    private DataOutputStream m_Dout;


    // data items used by the puzzle store
    public int m_PuzzleTypeID = 0;
    /**
     * Fields of the current puzzle record, stored in this order after m_PuzzleTypeID: the two
     * start positions taken from the puzzle file, then the saved progress offsets for the puzzle
     * data (byte and bit) and for the solution data.
     */
    public int m_PuzzleFirstByte = 0;
    public int m_SolutionFirstByte = 0;
    public int m_PuzzleOffsetByte = 0;
    public int m_PuzzleOffsetBit = 0;
    public int m_SolutionOffsetByte = 0;

    // Puzzle type and solve rate from the user settings
    public int m_UserPuzzleType = 2;
    /**
     * Filled from the settings record when ManageUserSettings is called with p_type 0; they keep
     * these defaults while no settings have been saved.
     */
    public int m_UserPuzzleMode = 0;
    public int m_UserPuzzleLevel = 1;
    public int m_UserSolvedCount = 0;
    public int m_UserClockCount = 0;

    
    /**
     * Set to true for the duration of ManageScoreRecord and readable through GetTopScoreDBLock; it
     * is held only in memory.
     */
    private boolean m_TopScoreDBLocked = false;
	

    /**
     * The stream wrappers are made once here and reused by every method, which is why each read or
     * write ends with a reset.
     */
    public ChessRMS()
    {
       m_RecStore = null;
	   
       m_Bin = new ByteArrayInputStream(m_Data);
       m_Din = new DataInputStream(m_Bin);
	   
       m_Bout = new ByteArrayOutputStream();
       m_Dout = new DataOutputStream(m_Bout);
    }


    /*
    * Purpose: Used to get the score entry that will get replaced by a players score (if close
    *			enough).
    * Returns: int - the stored score of the given entry, 0 if there are none.
    */
    public int GetLowestScore(int id) 
    {
        // Returns the first int of score record id; an empty store, or a failed read, gives 0.
        int score = 0;
        try 
        {
    		m_RecStore = RecordStore.openRecordStore(CHESS_SCORE, true);
           	if (m_RecStore.getNumRecords() != 0) 
           	{
                    // Only the score int is read; the date string after it is left unread.
                    m_RecStore.getRecord( id, m_Data, 0 );
                    score = m_Din.readInt();
                    m_Din.reset();
    		}
                m_RecStore.closeRecordStore();
  	
        }
        catch (Exception e)                
        {
            System.out.println(e);
        }
        return score;
    }

    


    /*
    * Purpose: Easy way to save the highest scores as well as other options like reset and load 
    *			the top score table. A dynamic parameter is used to avoid the need for seperate functions.
    * Returns: Nothing
    */
    public void ManageScoreRecord(int id, int score, String date, HighScores scorelist[]) 
    {
        // The arguments pick the work: any non-zero id overwrites that record with score and date;
        // id 0 with score 0 copies all eight records into scorelist. For example (0, 0, x, list)
        // seeds the table if the store is empty, then fills list[0] to list[7].
        try 
        {

	    	// lock the topscore database
	    	SetTopScoreDBLock (true);
	
                m_RecStore = RecordStore.openRecordStore( CHESS_SCORE, true );           
                    // Add a new top scores list if none exists yet
                if( m_RecStore.getNumRecords() == 0 ) 
                {

                        // Seeds eight entries of score 0 with a placeholder date; in a new store
                        // these get IDs 1 to 8, which the read loop below relies on.
                        for( int i = 0; i < NUM_OF_PUZZLES; i++ ) 
                        {
                            m_Dout.writeInt( 0 );
                            m_Dout.writeUTF( "00/00" );
                            m_Dout.flush();
                            byte[] record = m_Bout.toByteArray();
                            m_RecStore.addRecord (record, 0, record.length);
                            m_Bout.reset();
                        }
                }
				// Overwrite lowest place score holder if new high score found
                if( 0 != id ) 
                {
                        m_Dout.writeInt( score );
                        m_Dout.writeUTF( date );
                        m_Dout.flush();
                        byte[] temp = m_Bout.toByteArray();
                        m_RecStore.setRecord( id, temp, 0, temp.length );
                        m_Bout.reset();
                }

                // Store the current known top scores in an external topscore object
                if( ( 0 == score ) && ( 0 == id ) ) 
                {
                        // Record i goes to scorelist[i-1], so scorelist must have room for eight
                        // entries.
                        for( int i = 1; i <= NUM_OF_PUZZLES; i++ ) 
                        {
                            m_RecStore.getRecord( i, m_Data, 0 );
                            scorelist[i-1] = new HighScores( m_Din.readInt(), m_Din.readUTF() );
                            m_Din.reset();
                        }
                }

                m_RecStore.closeRecordStore();
            
    		SetTopScoreDBLock (false);
        } 
        catch (Exception e) 
        {
            System.out.println(e);
        }
    }
    


    /*
    * Purpose: Easy way to create or update the records of the puzzle store.
    * Returns: Nothing
    */
    public void ManagePuzzleRecord(boolean create, int PuzzleType, int PuzzleFirstByte, int SolutionFirstByte, int PuzzleOffsetByte, int PuzzleOffsetBit, int SolutionOffsetByte) 
    {
        
        // With create true a new record is appended holding the given values. Otherwise every
        // record whose type equals PuzzleType is rewritten: a zero PuzzleFirstByte or
        // SolutionFirstByte keeps the stored value, while the three offsets are always replaced.
        // For example (false, 2, 0, 0, 40, 3, 6) keeps type 2's start positions and saves offsets
        // 40, 3 and 6.
        try 
        {
            m_RecStore = RecordStore.openRecordStore( CHESS_PUZZLE, true );
            
            if( !create ) 
            {
                RecordEnumeration re = null;
                // Null filter and comparator enumerate all records in no set order, so the type id
                // stored in each record, not its record ID, identifies the puzzle type.
                re = m_RecStore.enumerateRecords( null, null, false );
                while( re.hasNextElement() )
                {
                    int id = re.nextRecordId();
                    m_RecStore.getRecord( id, m_Data, 0 );
                    m_PuzzleTypeID = m_Din.readInt();
                    
                    if( m_PuzzleTypeID == PuzzleType )
                    {
                        // The stored values are read first so a zero argument can fall back to
                        // them; the public fields are left holding the values from before the
                        // update.
                        m_PuzzleFirstByte = m_Din.readInt();
                        m_SolutionFirstByte = m_Din.readInt();
                        m_PuzzleOffsetByte = m_Din.readInt();
                        m_PuzzleOffsetBit = m_Din.readInt();
                        m_SolutionOffsetByte = m_Din.readInt();
                 
                        m_Dout.writeInt( PuzzleType );

                        if( 0 != PuzzleFirstByte ) 
                        {
                            m_Dout.writeInt( PuzzleFirstByte );
                        } 
                        else 
                        {
                            m_Dout.writeInt(m_PuzzleFirstByte);
                        }
                        
                        if( 0 != SolutionFirstByte ) 
                        {
                            m_Dout.writeInt( SolutionFirstByte );
                        } 
                        else 
                        {
                            m_Dout.writeInt( m_SolutionFirstByte );
                        }

                            
                        m_Dout.writeInt( PuzzleOffsetByte );
                        m_Dout.writeInt( PuzzleOffsetBit );
                        m_Dout.writeInt( SolutionOffsetByte );
                        m_Dout.flush();
                        
                        byte[] temp = m_Bout.toByteArray();
                        m_RecStore.setRecord( id, temp, 0, temp.length );
                        m_Bout.reset();
                    }
                    // Rewinds the read stream after every record, matched or not, so the next
                    // getRecord is read from offset 0.
                    m_Din.reset();
                }
            } 
            else 
            {
                // Create new record to store chess puzzle info
                m_Dout.writeInt( PuzzleType );
                m_Dout.writeInt( PuzzleFirstByte );
                m_Dout.writeInt( SolutionFirstByte );
                
                // The three offsets follow the start positions in the same order that
                // GetPuzzleRecord reads them back.
                m_Dout.writeInt( PuzzleOffsetByte );
                m_Dout.writeInt( PuzzleOffsetBit );
                m_Dout.writeInt( SolutionOffsetByte );
                    
                m_Dout.flush();
                
                byte[] temp = m_Bout.toByteArray();
                m_RecStore.addRecord( temp, 0, temp.length);
                m_Bout.reset();
            }
            m_RecStore.closeRecordStore();
                
        } 
        catch (Exception e) 
        {
            System.out.println(e);
        }
    
    }
	

    /*
    * Purpose: Easy way to store and also get the user settings from the rms
    * Returns: Nothing
    */
    public void ManageUserSettings(int p_type, int p_mode, int p_level, int p_solved, int p_clock) 
    {
        // A p_type of 0 loads the saved settings into the public fields; any other value saves all
        // five arguments. The settings live in record 1 only.
        try 
        {
                m_RecStore = RecordStore.openRecordStore( CHESS_SETTINGS, true );

            if( 0 == p_type ) 
            {
				 // Retrieve old usersettings if any
				 if (m_RecStore.getNumRecords() != 0) 
				 {                 
					 // If the store holds no record yet, the public fields keep their defaults.
					 m_RecStore.getRecord( 1, m_Data, 0 );
					 m_UserPuzzleType = m_Din.readInt();
					 m_UserPuzzleMode = m_Din.readInt();
					 m_UserPuzzleLevel = m_Din.readInt();
					 m_UserSolvedCount = m_Din.readInt();
					 m_UserClockCount = m_Din.readInt();
				     m_Din.reset();
				 }
                 m_RecStore.closeRecordStore();
            } 
            else 
            {
                    m_Dout.writeInt( p_type );
                    m_Dout.writeInt( p_mode );
                    m_Dout.writeInt( p_level );
                    m_Dout.writeInt( p_solved );
                    m_Dout.writeInt( p_clock );
                    m_Dout.flush();

                    byte[] temp = m_Bout.toByteArray();
                    
                   	// Add / Set the record
                    if( m_RecStore.getNumRecords() == 0 )
                    {
                       	m_RecStore.addRecord( temp, 0, temp.length);
                    }
                   	else
                   	{
                   		m_RecStore.setRecord( 1, temp, 0, temp.length);
                   	}
                        m_Bout.reset();               
               		m_RecStore.closeRecordStore();
            }
        } 
        catch (Exception e) 
        {
            System.out.println(e);
        }

    }
    


    /*
    * Purpose: Used to make 1 puzzle record read as the current record
    * Returns: boolean - true if the puzzle store was read
    */
    public boolean GetPuzzleRecord(int PuzzleType) 
    {
        // Scans every puzzle record and copies the fields of the one whose type matches
        // PuzzleType. When none matches, the offset fields keep earlier values while
        // m_PuzzleTypeID holds the type of the last record scanned.
        try 
        {
            m_RecStore = RecordStore.openRecordStore(CHESS_PUZZLE, true);

            RecordEnumeration re = null;
            if( m_RecStore != null ) 
            {
                re = m_RecStore.enumerateRecords( null, null, false );
                while( re.hasNextElement() )
                {
                    int id = re.nextRecordId();
                    m_RecStore.getRecord( id, m_Data, 0 );
                    m_PuzzleTypeID = m_Din.readInt();
                    
                    if( m_PuzzleTypeID == PuzzleType )
                    {
                        m_PuzzleFirstByte = m_Din.readInt();
                        m_SolutionFirstByte = m_Din.readInt();
                        m_PuzzleOffsetByte = m_Din.readInt();
                        m_PuzzleOffsetBit = m_Din.readInt();
                        m_SolutionOffsetByte = m_Din.readInt();
                        
                    }
                    m_Din.reset();
                    
                }
            m_RecStore.closeRecordStore();
            // True means the store was opened and scanned, not that a matching record was found.
            return true;
            }
        } 
        catch (Exception e) 
        {
            System.out.println(e);
        }
        
        return false;
    }
    




    /*
    * Purpose: Used to get the number of puzzle records
    * Returns: int - number
    */
    public int GetPuzzleRecordCount() 
    {
                // Opening with create true makes an empty store when none exists, so a first run
                // counts 0 records.
                int count = 0;
        try 
        {
            m_RecStore = RecordStore.openRecordStore(CHESS_PUZZLE, true);
			count = m_RecStore.getNumRecords();
            m_RecStore.closeRecordStore();
        } 
        catch (Exception e) 
        {
			e.printStackTrace();
        }
        return count;
    }



    /**
     * ByScore true deletes the whole score store, false the whole puzzle store; returns false when
     * the delete throws, as when the store does not exist.
     */
    public boolean DeleteChessStore(boolean ByScore)
    {
        boolean DeleteDone = false;
        try
        {
            if( ByScore ) 
            {
                RecordStore.deleteRecordStore( CHESS_SCORE );
            } 
            else
            {
                RecordStore.deleteRecordStore( CHESS_PUZZLE );
            }
            DeleteDone = true;
        }
        catch (Exception e) 
        {
			e.printStackTrace();
        }
        return DeleteDone;
    }


    public boolean GetTopScoreDBLock() 
    {
    	return m_TopScoreDBLocked;
    }


    public void SetTopScoreDBLock(boolean state) 
    {
    	m_TopScoreDBLocked =  state;
    }



}
