/*
 * Unchecked exception for a FEN string that cannot be parsed; its message quotes the string.
 */
package it.sytetor.chessboard;

public class IllegalFenException extends RuntimeException{
	private static final long serialVersionUID = -2167910919076520738L;
	public IllegalFenException(String fen) {
		super("La stringa \""+fen+"\" non rappresenta un fen valido.");
	}
}
