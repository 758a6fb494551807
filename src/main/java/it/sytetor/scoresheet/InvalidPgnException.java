/*
 * Checked exception for malformed PGN input; the PGN parser fills its message with the text read
 * so far and a caret marker.
 */
package it.sytetor.scoresheet;

/**
 * Eccezione lanciata da un lettore di file PGN nel caso in cui l'input sia
 * errato
 */
public class InvalidPgnException extends Exception {

	private static final long serialVersionUID = -5908704130612437464L;

	/**
	 * Crea una nuova eccezione con l'errore specificato
	 * 
	 * @param msg
	 *            errore
	 */
	public InvalidPgnException(String msg) {
		super(msg);
	}

}
