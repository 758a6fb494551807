/*
 * Stores a chessboard as piece placement only, packing each square into 4 bits so that the eight
 * board rows fit in eight ints. The FEN constructor and createPiece/removePiece/movePiece all
 * write through internalSetPiece, and getPiece decodes through internalGetPiece. FEN text,
 * equality, hashing and text output are handed to Chess, which reads the board back through
 * getPiece.
 */
package it.sytetor.chessboard;

import it.ghero.commons.StringLib;

import java.io.Serial;
import java.io.Serializable;

/**
 * Implementazione semplificata di Position:
 * memorizza solo il posizionamento dei pezzi, senza la cronologia.
 */
public class SimplePosition implements Position, Serializable {

    @Serial
    private static final long serialVersionUID = 1469581099861706469L;

    /**
     * One int per row, index square >> 3, with 4 bits per square at bit (square % 8) * 4; a nibble
     * of 0 means empty, so a new instance starts as an empty board.
     */
    private final int[] lines = new int[8];

    public SimplePosition() {
    }

    public SimplePosition(Position position) {
        if (position == null) {
            throw new NullPointerException();
        }
        // A SimplePosition is copied word by word; any other Position is read square by square and
        // rebuilt through createPiece, which also range-checks every piece.
        if (position instanceof SimplePosition simplePosition) {
            System.arraycopy(simplePosition.lines, 0, lines, 0, lines.length);
        } else {
            for (int square = 0; square <= 63; square++) {
                Piece piece = position.getPiece(square);
                if (piece != null) {
                    createPiece(square, piece.getType(), piece.getColor());
                }
            }
        }
    }

    /**
     * @param positionFen Senza controlli sulla legalità del fen.
     */
    public SimplePosition(String positionFen) {
        if (positionFen == null) {
            throw new NullPointerException();
        }
        if (!positionFen.equals(positionFen.trim())) { //Se ci sono spazi prima o dopo
            throw new IllegalFenException(positionFen);
        }
        String shortFen = StringLib.getTokens(positionFen, ' ')[0]; //Non c'è bisogno che contenga gli altri dati del fen.
        char[] chessboardChars = shortFen.toCharArray();
        int i = 0;
        int n = 0;
        int row = 0;
        char ch;
        int square, type, color;
        // n counts the squares consumed in FEN order, and row counts the '/' separators seen; each
        // run of digits or pieces must stay inside the current row.
        while (i < chessboardChars.length) {
            ch = chessboardChars[i++];
            switch(ch) {
                case '/' -> {
                    // A '/' is accepted only when the current row has been filled exactly, and at
                    // most seven separators are allowed.
                    if (n % 8 != 0) {
                        throw new IllegalFenException(positionFen);
                    }
                    row++;
                    if (row > 7) {
                        throw new IllegalFenException(positionFen);
                    }
                }
                case '1', '2', '3', '4', '5', '6', '7', '8' -> {  //Spazi vuoti
                    // Adds the digit's value, e.g. '3' (51) gives 8 - (56 - 51) = 3 empty squares.
                    n += 8 - (56 - ch); //Poichè '1' == 49, '2' == 50, etc.
                    // Checking the last consumed square stops a run that spills into the next row,
                    // e.g. n = 6 plus '3' gives n = 9, and (9 - 1) / 8 = 1 differs from row 0.
                    if ((n - 1) / 8 != row) {
                        throw new IllegalFenException(positionFen);
                    }
                }
                case 'P', 'N', 'B', 'R', 'Q', 'K', 'p', 'n', 'b', 'r', 'q', 'k' -> {  //Caratteri dei pezzi
                    // Turns FEN order into a square index, flipping the rank, e.g. n = 0 gives 56
                    // and n = 9 gives (7 - 1) * 8 + 1 = 49.
                    square = (7 - n / 8) * 8 + n % 8;
                    n++;
                    if ((n - 1) / 8 != row) {
                        throw new IllegalFenException(positionFen);
                    }
                    //NON viene controllato se esiste un solo re per colore.
                    type = Chess.getPieceType(Character.toUpperCase(ch));
                    color = Character.isUpperCase(ch) ? 0 : 1;
                    internalSetPiece(square, type, color);
                }
                default -> {
                    throw new IllegalFenException(positionFen);
                }
            }
        }
        // Short FENs are rejected because every square must be accounted for.
        if (n != 64 || i < chessboardChars.length) {
            throw new IllegalFenException(positionFen);
        }
    }

    private void internalSetPiece(int square, int pieceType, int color) {
        // Stores type + 1 in the low 3 bits and the color in bit 3, e.g. type 2 with color 1 gives
        // 2 + 1 + 8 = 11. Type -1 with color 0 gives 0, which clears the square.
        int val = pieceType + 1 + (color << 3);
        int offset = (square % 8) << 2;
        int index = square >> 3;
        // Clears the square's old nibble before OR-ing in the new one, so that leftover bits never
        // mix with the new value.
        lines[index] = (lines[index] & ~(0x0F << offset)) | (val << offset);
    }

    public final int internalGetPiece(int square) {
        int offset = (square % 8) << 2;
        int index = square >> 3;
        return (lines[index] >>> offset) & 0x0F;
    }

    public SimplePosition setStartPosition() {
        // Precomputed packed rows for the starting setup; rows 2 to 5 are zero, so those squares
        // are empty.
        lines[0] = 893461587;
        lines[1] = 1717986918;
        lines[2] = 0;
        lines[3] = 0;
        lines[4] = 0;
        lines[5] = 0;
        lines[6] = -286331154;
        lines[7] = -1110856485;
        return this;
    }

    public SimplePosition setEmptyPosition() {
        lines[0] = 0;
        lines[1] = 0;
        lines[2] = 0;
        lines[3] = 0;
        lines[4] = 0;
        lines[5] = 0;
        lines[6] = 0;
        lines[7] = 0;
        return this;
    }

    @Override
    public final Piece getPiece(int square) {
        if (square < 0 || square > 63) {
            throw new IllegalArgumentException();
        }
        int value = internalGetPiece(square);
        if (value == 0) {
            return null;
        } else {
            // Reverses the packing, e.g. 11 decodes to type (11 & 7) - 1 = 2 and color 11 >>> 3 =
            // 1.
            return Piece.newInstance((value & 0x07) - 1, value >>> 3);
        }
    }

    public void createPiece(int square, int pieceType, int color) {
        if (square < 0 || square > 63 || !Chess.isPieceType(pieceType) || !Chess.isColor(color)) {
            throw new IllegalArgumentException();
        }
        internalSetPiece(square, pieceType, color);
    }

    public void removePiece(int square) {
        if ((square < 0) || (square > 63)) {
            throw new IllegalArgumentException();
        }
        internalSetPiece(square, -1, 0);
    }

    public void movePiece(int fromSquare, int toSquare) {
        if (fromSquare < 0 || fromSquare > 63 || toSquare < 0 || toSquare > 63) {
            throw new IllegalArgumentException();
        }
        // An empty source square does nothing. Otherwise any piece on the target square is
        // overwritten, and moving a piece to its own square leaves it in place.
        Piece piece = getPiece(fromSquare);
        if (piece != null) {
            removePiece(fromSquare);
            createPiece(toSquare, piece.getType(), piece.getColor());
        }
    }

    /** Descrive il posizionamento dei pezzi sulla scacchiera. */
    public String getPositionFen() {
        return Chess.getPositionFen(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Equality holds only between two SimplePosition objects; any other Position
        // implementation is never equal.
        if (obj instanceof SimplePosition) {
            return Chess.equalsPositions(this, (SimplePosition) obj);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(Chess.hashPosition(this));
    }

    @Override
    public String toString() {
        return Chess.getPositionString(this);
    }
}
