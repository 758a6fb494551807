/*
 * Wraps one move encoded as a single int, x88_move, whose fields are all decoded by X88 helpers,
 * plus an optional notation string that package code sets. Besides setNotation, the only mutation
 * is setPromotionPieceType, which rewrites the encoded int. getShortNotation builds a from-to
 * string with an optional promotion letter. toString builds a longer form with capture, en
 * passant, castle, check and notation markers.
 */
package it.sytetor.chessboard;

import java.io.Serializable;
import java.util.Objects;

public final class Move implements Serializable {
	
//----------------------------------------------------------------------------------------
	
	private static final long serialVersionUID = 1866594199573130118L;

//----------------------------------------------------------------------------------------

	int x88_move;
	/**
	 * Stays null until package code calls setNotation, and it takes part in equals and hashCode.
	 */
	private String notation = null;
	
//----------------------------------------------------------------------------------------
	
	Move(int x88_move){
		this.x88_move = x88_move;
	}

//----------------------------------------------------------------------------------------
	
	public boolean isPromotionUndefined(){
		return X88.isPromotionUndefined(x88_move);
	}
	
//----------------------------------------------------------------------------------------
	
	public int getCastleType(){
		return X88.getCastleType(x88_move);
	}
	
//----------------------------------------------------------------------------------------
	
	public int getPieceType(){
		return X88.getPieceType(x88_move);
	}

//----------------------------------------------------------------------------------------
	
	public int getFromSquare(){
		return X88.getFromSquare(x88_move);
	}

//----------------------------------------------------------------------------------------
	
	public int getToSquare(){
		return X88.getToSquare(x88_move);
	}
	
//----------------------------------------------------------------------------------------
	
	public boolean isCapture(){
		return X88.isCapture(x88_move);
	}

//----------------------------------------------------------------------------------------

	public boolean isEnpassant(){
		return X88.isEnpassant(x88_move);
	}
	
//----------------------------------------------------------------------------------------
	
	public boolean isPromotionMove(){
		return X88.isPromotionMove(x88_move);
	}

//----------------------------------------------------------------------------------------
	
	public int getPromotionPieceType(){
		return X88.getPromotionPieceType(x88_move);
	}

//----------------------------------------------------------------------------------------
	
	public void setPromotionPieceType(int promotionPieceType){
		// Re-encodes the promotion into x88_move. Since equals and hashCode read that int, set the
		// promotion before putting the move into a hash-based collection.
		x88_move = X88.setPromotionPieceType(x88_move, promotionPieceType);
	}
	
//----------------------------------------------------------------------------------------
	
	// 0 = check, 1 = checkmate, -1 = none
	public int getCheckType(){
		// Check is tested before checkmate, so if the encoding flags both, 0 is returned.
		if(isCheck()) return 0;
		if(isCheckmate()) return 1;
		return -1;
	}

//----------------------------------------------------------------------------------------
	
	public boolean isCheck(){
		return X88.isCheck(x88_move);
	}

//----------------------------------------------------------------------------------------
	
	public boolean isCheckmate(){
		return X88.isCheckmate(x88_move);
	}
	
//----------------------------------------------------------------------------------------
	
	public boolean isStalemate(){
		return X88.isStalemate(x88_move);
	}
	
//----------------------------------------------------------------------------------------
	
	public String getNotation(){
		return notation;
	}

//----------------------------------------------------------------------------------------
	
	void setNotation(String notation){
		this.notation = notation;
	}
	
//----------------------------------------------------------------------------------------
	
	public String getShortNotation(){
		StringBuilder buf = new StringBuilder();
		buf.append(Chess.getSquareString(getFromSquare()));
		buf.append(Chess.getSquareString(getToSquare()));
		// An undefined promotion prints '?' in place of a piece letter. A move without promotion,
		// where getPromotionPieceType gives -1, gets no suffix.
		if(isPromotionUndefined()){
			buf.append('?');
		} else {
			int promotionPieceType = getPromotionPieceType();
			if(promotionPieceType!=-1) {
				// The piece char is lowercased, so a queen promotion ends with the lowercase form
				// of Chess.getPieceChar(1).
				buf.append(Character.toLowerCase(Chess.getPieceChar(promotionPieceType)));
			}
		}
		return buf.toString();
	}
	
//----------------------------------------------------------------------------------------
	
	@Override
	public boolean equals(Object obj) {
		if(obj==null) return false;
		if(obj==this) return true;
		if(obj instanceof Move) {
			Move move = (Move)obj;
			// Two moves with the same encoding are unequal if their notations differ, including
			// when one is null and the other is set.
			return x88_move==move.x88_move && Objects.equals(notation, move.notation);
		}
		return false;
	}
	
//----------------------------------------------------------------------------------------
	
	@Override
	public int hashCode() {
		// Concatenates the int with the notation, treating null as empty: 1234 with "e4" hashes
		// "1234e4". Equal moves always build the same string. Different pairs, such as 12 with
		// "34" and 1234 with null, can collide, which the hashCode contract allows.
		return (x88_move + ((notation==null)?"":notation)).hashCode();
	}
	
//----------------------------------------------------------------------------------------
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append(Chess.getPieceChar(getPieceType()));
		buf.append(Chess.getSquareString(getFromSquare()));
		if(isCapture()) buf.append('x');
		buf.append(Chess.getSquareString(getToSquare()));
		if(isEnpassant()) buf.append("(ep)");
		switch(getCastleType()){
			case 0: buf.append("(O-O)"); break;
			case 1: buf.append("(O-O-O)"); break;
		}
		// Uses the same precedence as getCheckType: '+' wins when both flags are set.
		if(isCheck()) buf.append('+'); else if(isCheckmate()) buf.append('#');
		if(isPromotionUndefined()){
			buf.append("=?");
		} else {
			int  promotionPieceType = getPromotionPieceType();
			if(promotionPieceType!=-1){
				buf.append('=').append(Chess.getPieceChar(promotionPieceType));
			}
		}
		// When present, the notation is appended in braces so it appears next to the decoded
		// fields.
		if(notation!=null) buf.append('{').append(notation).append('}');
		return buf.toString();
	}
	
//----------------------------------------------------------------------------------------
	
}
