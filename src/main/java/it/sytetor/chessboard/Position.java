/*
 * Read-only view of a board that returns the piece standing on a given square.
 */
package it.sytetor.chessboard;

public interface Position {
	public Piece getPiece(int square);
}
