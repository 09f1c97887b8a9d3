/*
 * Numbers the board contents 0 to 13: white pieces 0 to 5, blank 6, black pieces 7 to 12, so each
 * black piece equals its white counterpart plus 7.
 */
package com.nokia.mid.appl.chep;

public interface PieceTypes {
	
	int WHITE_KING = 0;
	int WHITE_QUEEN = WHITE_KING + 1;
	int WHITE_ROOK = WHITE_KING + 2;
	int WHITE_BISHOP = WHITE_KING + 3;
	int WHITE_KNIGHT = WHITE_KING + 4;
	int WHITE_PAWN = WHITE_KING + 5;
	int BLANK_PIECE = WHITE_KING + 6;
	int BLACK_KING = WHITE_KING + 7;
	int BLACK_QUEEN = WHITE_KING + 8;
	int BLACK_ROOK = WHITE_KING + 9;
	int BLACK_BISHOP = WHITE_KING + 10;
	int BLACK_KNIGHT = WHITE_KING + 11;
	int BLACK_PAWN = WHITE_KING + 12;
	int BLANK_PIECE1 = WHITE_KING +13;
	
}
