/*
 * Checked exception for bad move notation. The first constructor covers notation that cannot be
 * parsed at all; the second covers notation that cannot be played in the given FEN position.
 */
package it.sytetor.chessboard;

public class IllegalNotationException extends Exception{

	private static final long serialVersionUID = -843872462442508449L;
	
	public IllegalNotationException(String notation) {
		super("La notazione "+notation+" non e' valida.");
	}
	
	public IllegalNotationException(String notation, String fen) {
		super("La mossa "+notation+" non e' valida nella posizione \""+fen+"\".");
	}
}
