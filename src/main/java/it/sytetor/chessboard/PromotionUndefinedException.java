/*
 * Checked exception with no message or cause of its own, so callers must declare or catch it.
 */
package it.sytetor.chessboard;

public class PromotionUndefinedException extends Exception{
	private static final long serialVersionUID = -5241258811735597528L;
}
