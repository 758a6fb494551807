/*
 * Unchecked exception for a position, given as FEN, that is not a valid chess position.
 */
package it.sytetor.chessboard;

public class IllegalPositionException extends RuntimeException{
	private static final long serialVersionUID = 6285456827219025236L;
	public IllegalPositionException(String fen) {
		super("La posizione "+"\""+fen+"\""+" non rappresenta una posizione valida.");
	}
}
