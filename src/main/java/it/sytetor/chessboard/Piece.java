/*
 * Represents an immutable chess piece as a type code (0 king, 1 queen, 2 rook, 3 bishop, 4 knight,
 * 5 pawn) and a color code (0 white, 1 black). Every instance that newInstance hands out comes
 * from a table built once at class initialization, one per type and color pair, so package code
 * never allocates duplicates. Equality compares the two codes, while hashing and printing go
 * through Chess.getPieceString.
 */
package it.sytetor.chessboard;

import java.io.Serializable;

public final class Piece implements Serializable {
	
//----------------------------------------------------------------------------------------
	
    private static final long serialVersionUID = 4965549217996356061L;

//----------------------------------------------------------------------------------------
	
	private static final Piece PIECES[][] = getPieces();
	
//----------------------------------------------------------------------------------------
	
	private static Piece[][] getPieces() {
		// Indexed as [type][color]; 6 by 2 covers every type and color code that the boolean tests
		// below check.
		Piece pieces[][] = new Piece[6][2];
		for(int i=0; i<pieces.length; i++) {
			for(int j=0; j<pieces[i].length; j++) {
				pieces[i][j] = new Piece(i, j);
			}
		}
		return pieces; 
	}
	
//----------------------------------------------------------------------------------------
	
    private final int type;
	private final int color;
	
//----------------------------------------------------------------------------------------
	
	private Piece(int type, int color) {
		this.type = type;
		this.color = color;
	}
	
//----------------------------------------------------------------------------------------
	
	static Piece newInstance(int type, int color) {
		Piece piece = null;
		try {
			// A negative or too-large code throws ArrayIndexOutOfBoundsException here, and the
			// catch turns it into IllegalArgumentException.
			piece = PIECES[type][color];
		} catch(Exception e) {
			String message = null;
			if(!Chess.isPieceType(type)) message = "La costante "+type+" non rappresenta un tipo di pezzo valido.";
			// Checked after the type, so when both codes are invalid, the color message is the one
			// reported.
			if(!Chess.isColor(color)) message = "La costante "+color+" non rappresenta un colore valido.";
			throw new IllegalArgumentException(message);
		}
		return piece;
	}
	
//----------------------------------------------------------------------------------------
	
	public int getType() {
		return type;
	}

//----------------------------------------------------------------------------------------
	
	public int getColor() {
		return color;
	}

//----------------------------------------------------------------------------------------
	
	public boolean isKing() {
		return type==0;
	}

//----------------------------------------------------------------------------------------
	
	public boolean isQueen() {
			return type==1;
	}

//----------------------------------------------------------------------------------------
	
	public boolean isRook() {
			return type==2;
	}

//----------------------------------------------------------------------------------------
	
	public boolean isBishop() {
			return type==3;
	}

//----------------------------------------------------------------------------------------
	
	public boolean isKnight() {
			return type==4;
	}

//----------------------------------------------------------------------------------------
	
	public boolean isPawn() {
		return type==5;
	}

//----------------------------------------------------------------------------------------

	public boolean isWhite() {
		return color==0;
	}

//----------------------------------------------------------------------------------------

	public boolean isBlack() {
		return color==1;
	}

//----------------------------------------------------------------------------------------
	
	@Override
	public boolean equals(Object obj) {
		if(obj==null) return false;
		if(obj==this) return true;
		if(obj instanceof Piece) {
			Piece piece = (Piece)obj;
			// Deserialization creates new objects outside the cached table, so pieces must be
			// compared with equals, not ==.
			return type==piece.type && color==piece.color;
		}
		return false;
	}
	
//----------------------------------------------------------------------------------------
	
	@Override
	public int hashCode() {
		// Hashes the same string that toString prints.
		return Chess.getPieceString(this).hashCode();
	}
	
//----------------------------------------------------------------------------------------
	
	@Override
	public String toString() {
		return Chess.getPieceString(this);
	}

//----------------------------------------------------------------------------------------
	
}
