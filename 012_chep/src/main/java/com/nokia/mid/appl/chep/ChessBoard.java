package com.nokia.mid.appl.chep;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes one puzzle position and its solution move from the resource file. The puzzle store in
 * ChessRMS remembers where the next puzzle of each type starts.
 */
public class ChessBoard {

    /**
     * The file starts with one byte giving the number of puzzle types. For each type, two 4-byte
     * little-endian positions follow: the puzzle start, then the solution start.
     */
    static final String m_FileName = "/Puzzles.BIN";
	
	// Public variables
	public int m_PieceArray[];
	/**
	 * Squares are numbered 0..63. NextPuzzle sets both to 0 before reading, so 0/0 means no
	 * solution was read.
	 */
	public int m_SolutionFromSq, m_SolutionToSq;
	
	// Private variables
    private int m_PuzzleType = 1;
	private ChessRMS m_RMS;
	private InputStream m_InStream;
	private boolean m_BoardLoaded = false;
											// last values we accessed in the puzzle store
	private int		m_LastSolutionFirstByte = 0;
	private int		m_LastEndOfPuzzleByte = 0;
	private int		m_LastPuzzleType = 0;
	private int		m_LastPuzzleOffsetByte = 0;
	private int		m_LastByte = 0;
	private int		m_LastBit = 0;
	private int		m_LastSolutionOffsetByte = 0;
	/**
	 * Set only after all 64 squares were decoded. IncrementPuzzle moves the stored position only
	 * while this is true, so a failed read never skips a puzzle.
	 */
	private boolean	m_CanIncrement = false;
	
	// variables for Huffman decompression
	private char m_mask, m_code;
	private int m_byte, m_bit, m_square;
	// Huffman tables for decompression
	private int m_CodeCount[] = { 13, 11 };
	/**
	 * The first table is used for ranks 2 to 7, the second for the first and last rank. After
	 * every bit, m_code is compared by value against the entries, and the first equal entry wins.
	 * The codes must therefore never equal a shorter run of bits read so far.
	 */
	HuffNode m_CodeTable[][] = {
		{
			new HuffNode (  32, (char) 0x00, PieceTypes.BLANK_PIECE ),
			new HuffNode (   8, (char) 0x04, PieceTypes.WHITE_PAWN ),
			new HuffNode (   8, (char) 0x05, PieceTypes.BLACK_PAWN ),
			new HuffNode (   2, (char) 0x18, PieceTypes.WHITE_ROOK ),
			new HuffNode (   2, (char) 0x19, PieceTypes.BLACK_ROOK ),
			new HuffNode (   2, (char) 0x1A, PieceTypes.WHITE_BISHOP ),
			new HuffNode (   2, (char) 0x1B, PieceTypes.BLACK_BISHOP ),
			new HuffNode (   2, (char) 0x1C, PieceTypes.WHITE_KNIGHT ),
			new HuffNode (   2, (char) 0x1D, PieceTypes.BLACK_KNIGHT ),
			new HuffNode (   1, (char) 0x3C, PieceTypes.WHITE_KING ),
			new HuffNode (   1, (char) 0x3D, PieceTypes.BLACK_KING ),
			new HuffNode (   1, (char) 0x3E, PieceTypes.WHITE_QUEEN ),
			new HuffNode (   1, (char) 0x3F, PieceTypes.BLACK_QUEEN ) },
		{
			new HuffNode (  32, (char) 0x00, PieceTypes.BLANK_PIECE ),
			new HuffNode (   2, (char) 0x08, PieceTypes.WHITE_ROOK ),
			new HuffNode (   2, (char) 0x09, PieceTypes.BLACK_ROOK ),
			new HuffNode (   2, (char) 0x0A, PieceTypes.WHITE_BISHOP ),
			new HuffNode (   2, (char) 0x0B, PieceTypes.BLACK_BISHOP ),
			new HuffNode (   2, (char) 0x0C, PieceTypes.WHITE_KNIGHT ),
			new HuffNode (   2, (char) 0x0D, PieceTypes.BLACK_KNIGHT ),
			new HuffNode (   1, (char) 0x1C, PieceTypes.WHITE_KING ),
			new HuffNode (   1, (char) 0x1D, PieceTypes.BLACK_KING ),
			new HuffNode (   1, (char) 0x1E, PieceTypes.WHITE_QUEEN ),
			new HuffNode (   1, (char) 0x1F, PieceTypes.BLACK_QUEEN ),
			new HuffNode (   0, (char) 0x00,  0 ),
			new HuffNode (   0, (char) 0x00,  0 ) }
	};

    
    
	// Puzzle routines
    // Public Constructor
	public ChessBoard(ChessRMS theRMS) {
		
		m_RMS = theRMS;
        
        // Load and Set: 
        // PuzzleTypeID, PuzzleFirstByte, SolutionFirstByte
        StorePuzzleHeader();

	}
    
    // Public functions that are called by the Chess Engine
	public void NextPuzzle (int newPuzzleType) {
		
		// Don't try to display the board while half made...
		SetBoardLoadState (false);
			
		// has a puzzle type been given?
		if ((0 != newPuzzleType) ) {
				
			// store the puzzle type as instructed
			m_PuzzleType = newPuzzleType;				
		}
			
		// put "no solution" flags to 0
		m_SolutionFromSq = 0;
		m_SolutionToSq = 0;
			
		// clear the board data
		m_PieceArray = new int[64];
			
		// ready for the decompression process
		m_mask = '\u0080';
		m_code = 0;
		m_byte = m_bit = m_square = 0;
			
		// get the next puzzle from file
		IncrementPuzzle();
			
		ReadPuzzle();
			
		// permit the board to be displayed
		SetBoardLoadState (true);
	}

	public boolean IsSquareWhite(int square) {
		boolean WhiteSquare=false;
		
		// A square is white when column and row are both even or both odd. Example: square 0 gives
		// true, square 1 gives false, square 9 gives true.
		if(((GetColumn(square) % 2)==0 && (GetRow( square) % 2 )==0) ||
		   (((GetColumn(square) % 2)!=0 && (GetRow( square) % 2 )!=0))){
			WhiteSquare=true;
		}
		return WhiteSquare;
	}

	/**
	 * Squares are row-major. Example: 19 is row 2, column 3.
	 */
	public int GetRow(int square){
		return (square/8);
	}
	public int GetColumn(int square){
		return (square%8);
	}

	
	
	/**
	 * Brings the puzzle store into line with the file header. If the record count differs from the
	 * file's type count, the store is deleted and every record is recreated. Otherwise, only
	 * records whose start bytes differ are rewritten. Both paths set the progress offsets to 0.
	 */
	public void StorePuzzleHeader() {
		try {
	        m_InStream = getClass().getResourceAsStream(m_FileName);

			// data buffers
			byte puzzleBytes[] = new byte[4];
			byte solutionBytes[] = new byte[4];
			int puzzleFirstByte;
			int solutionFirstByte;
			// Get #puzzles from the system and the file
			int num_store_records = m_RMS.GetPuzzleRecordCount();
	        int num_file_records = m_InStream.read();			
	
			// An empty store has nothing to delete; its records are created in the loop below.
			if ( ( 0 != num_store_records ) && ( num_file_records != num_store_records ) ) {
			
				// delete the old puzzle store
				m_RMS.DeleteChessStore (false);
			}
		
			// Store the byte values for the RMS and file
			for (int recordID = 1; recordID <= num_file_records; recordID++) {
	                
				m_InStream.read (puzzleBytes, 0, 4);
				puzzleFirstByte = ConvertByteToInt (puzzleBytes);
				m_InStream.read (solutionBytes, 0, 4);
				solutionFirstByte = ConvertByteToInt (solutionBytes);
			
				// After a delete the counts still differ, so every type from 1 to n gets a new
				// record, created in type order.
				if ((0 == num_store_records) || (num_file_records != num_store_records)) {
	
					m_RMS.ManagePuzzleRecord (true, recordID, puzzleFirstByte, solutionFirstByte, 0, 0, 0);
	
				} else {
	                                                             
					// check for corruption of a data record
					m_RMS.GetPuzzleRecord (recordID);
	            
					// alter a record whose stored start positions differ from the file
					if ((puzzleFirstByte != m_RMS.m_PuzzleFirstByte) || (solutionFirstByte != m_RMS.m_SolutionFirstByte)) {
					
						// update the puzzle record
						m_RMS.ManagePuzzleRecord( false, recordID, puzzleFirstByte, solutionFirstByte, 0, 0, 0);
	            
					}
				}
			}
	
			m_InStream.close();
		} catch (IOException e) {
			System.out.println (e.toString());
		}
	}
	
	
	
    /**
     * Little-endian. Example: bytes {0x10, 0x02, 0x00, 0x00} give 0x0210 = 528.
     */
    private int ConvertByteToInt(byte bytes[]) {
		
		return 0 +
			( UnsignedByteToInt (bytes[3]) << 24 ) +
			( UnsignedByteToInt (bytes[2]) << 16 ) +
			( UnsignedByteToInt (bytes[1]) << 8 ) +
			( UnsignedByteToInt (bytes[0]) << 0 );
	}
	
	
	/**
	 * Masks off sign extension. Example: byte -1 becomes 255.
	 */
	private int UnsignedByteToInt(byte b) {
		
		return b & 0xFF;
	}
	
	
	/**
	 * Cleared for the whole of NextPuzzle, so anyone checking IsBoardLoaded never draws a
	 * half-filled board.
	 */
	private void SetBoardLoadState (boolean state) {
		
		m_BoardLoaded = state;
	}
	
	
	public boolean IsBoardLoaded () {
		
		// the board is loaded if we are not in the process of loading a new puzzle
		return m_BoardLoaded;
	}
	
	/**
	 * The absolute positions are the start of this type's partition plus the offsets saved by
	 * IncrementPuzzle.
	 */
	private void ReadPuzzle () {
		
		// get the record
		m_RMS.GetPuzzleRecord(m_PuzzleType);
			
		// get the absolute byte-positions of the puzzle and its solution
		int pStartByte = m_RMS.m_PuzzleFirstByte + m_RMS.m_PuzzleOffsetByte;
		int sStartByte = m_RMS.m_SolutionFirstByte + m_RMS.m_SolutionOffsetByte;
			
		// turn the compressed puzzle-data into an array
		MakeBoard( pStartByte, m_RMS.m_PuzzleOffsetBit, sStartByte, m_PieceArray );
	}

	/**
	 * Returns 1 when all 64 squares were decoded. Returns 0 otherwise, and in that case the
	 * solution squares and the saved progress are left untouched.
	 */
	private int MakeBoard(int pStartByte, int pStartBit, int sStartByte, int pieceArray[] ) {
	
		// pStartByte =	absolute byte-position holding the start of the puzzle within puzzles.bin
		// pStartBit =	the bit position within the byte holding the start of the puzzle
		// sStartByte =	absolute byte-position holding the start of the solution within puzzles.bin
		// pieceArray[64] is an array that receives the data written by this function:-
		//		legal values are:-
		// WHITE_KING, WHITE_QUEEN, WHITE_ROOK, WHITE_BISHOP, WHITE_KNIGHT, WHITE_PAWN,
		// BLANK_PIECE,
		// BLACK_KING, BLACK_QUEEN, BLACK_ROOK, BLACK_BISHOP, BLACK_KNIGHT, BLACK_PAWN
		// other key information is stored in public variables associated with this object.

		// -----------------------------------------------
		// Start by setting up the position of the puzzle: -
		// -----------------------------------------------

		try {
			m_InStream = getClass().getResourceAsStream(m_FileName);
			// Jump to that byte in the file that is the first byte of the puzzle information
			m_InStream.skip(pStartByte);
			// Bits are counted from the most significant one: bit 0 tests 0x80, bit 7 tests 0x01.
			m_bit = pStartBit;
	
			// Read from this point
			int i = m_InStream.read();
	
			// read until we reach the end of the data (64 squares decoded)
			while (m_square < 64) {
				// shuffle the Huffman code up by one mask to make room for another bit
				m_code <<= 1;
							
				// if the bit is set...
				if (((i & (m_mask >> m_bit)) != 0)) {
					// ...add it in to the code (after the shuffle, it will always be added as the LSB)
					m_code += 1;
				}
							
				// index of the Huffman table to use
				int table = 0;
							
				// the first and last rows of the chess board are represented differently, so we put
				// a flag up to figure out which huffman table to use
				if (( m_square < 8 ) || ( m_square > 55 )) {
							                    
					//piece is in the first or last rank
					table = 1;

				}
							
				// look the code up in the table
				for (int entry = 0; entry < m_CodeCount[table]; entry++) {
					// if this is a piece's code...
					if (m_code == m_CodeTable[table][entry].m_code) {
						// ...describe in on the board and start the next square
						pieceArray[m_square] = m_CodeTable[table][entry].m_value;

						// m_code is cleared only on a match. Bits that don't match yet keep
						// building a longer code.
						m_square++;
						m_code = 0;
						break;
					}
				}
							
				// moving on to the next bit
				m_bit++;                
                				
				//...until we've read all the bits then we need to read in a new byte
				if (7 < m_bit) {
				    // Counts the whole bytes moved past pStartByte. It is used below to find where
				    // the stream stands.
				    m_byte++;
					i = m_InStream.read();
					m_bit = 0;
				}
	
			}
		} catch (IOException e) {
			System.out.println (e.toString());
		}
		
		// Decoding stopped before 64 squares, so no solution is read and no progress is recorded.
		if ( m_square < 64 ) {
			return 0;
		}
		// --------------------------------------------------------
		// then follow this by retrieving the coordinates of the M1
		// --------------------------------------------------------

		// calculate how many bytes further along this is
		int s_offset = sStartByte - (pStartByte + m_byte + 1);


		// The stream now stands at pStartByte + m_byte + 1. Example: a start of 100 and m_byte 20
		// leave it at 121, so a solution at 150 needs a skip of 29. Each square byte holds the
		// rank in the high nibble and the file in the low nibble. Example: 0x34 becomes 3*8+4 =
		// 28.
		try {
			// move ahead to the position of the M1
			m_InStream.skip(s_offset);
				
			// get the byte-value from the PuzzleFile that indicates the square from which the piece
			// originates in order that the M1 may be completed. This value is formatted in Hex in such
			// a way that the Rank is indicated in the most significant Hex digit...
			int i = m_InStream.read();
			// We now change the value to use the more common numbering system used by our arrays
			// and programmers where squares numbered 0 to 63 - A1 = 0, H1 = 7 ... A8 = 56, H8 = 63.
			m_SolutionFromSq = (((i / 16) * 8) + (i % 16));
	        
			// repeat the above commentary except where the FRom-Square value is read, the TO-Square is read
			// from the file instead.
			i = m_InStream.read();
			// Again, the value is changed into a more standard format
			m_SolutionToSq = (((i / 16) * 8) + (i % 16));
				
			m_InStream.close();
		} catch (IOException e) {
			System.out.println (e);
		}

		m_LastSolutionFirstByte = m_RMS.m_SolutionFirstByte;
		// The first byte after the last byte this puzzle touched. IncrementPuzzle measures the gap
		// from here to the solution area.
		m_LastEndOfPuzzleByte = pStartByte + m_byte + 1;
		
		m_LastPuzzleType = m_PuzzleType;
		m_LastPuzzleOffsetByte = m_RMS.m_PuzzleOffsetByte;
		// The next puzzle can begin mid-byte, so both the byte and the bit are kept.
		m_LastByte = m_byte;
		m_LastBit = m_bit;

		m_LastSolutionOffsetByte = m_RMS.m_SolutionOffsetByte;

		m_CanIncrement = true;
		// return a non-zero value to confirm that all has gone OK
		return 1;
	}
    
    /**
     * Moves the stored offsets on only when more than 3 bytes separate this puzzle's end from the
     * solution area. Otherwise it wraps to offset 0. Example: a puzzle offset of 40, m_LastByte
     * 15, bit 3 and a solution offset of 10 become 55, 3 and 12.
     */
    public void IncrementPuzzle () {
		
		// nothing to do unless a puzzle has been read since the last increment
    	if (false == m_CanIncrement) {
			return;
		}
		
		// calculate how much space  is left...
		int spareBytes = m_LastSolutionFirstByte - m_LastEndOfPuzzleByte;
	    
		if (spareBytes > 3) {
			// ...increment the puzzle to just past the end OR before the solution if we can
			m_RMS.ManagePuzzleRecord(false, m_LastPuzzleType, 0, 0, m_LastPuzzleOffsetByte + m_LastByte, m_LastBit, m_LastSolutionOffsetByte + 2);
		} else {
			//...or back to the start of the partition if we have to
			m_RMS.ManagePuzzleRecord(false, m_LastPuzzleType, 0, 0, 0, 0, 0);

		}
		
		// we are no longer clear to increment
		m_CanIncrement = false;
	}
}
