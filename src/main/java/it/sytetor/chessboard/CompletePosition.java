/*
 * A whole chess position: piece placement, side to move, castling rights, en passant square,
 * half-move clock and move number, all kept in one X88 array that Resolver and
 * ExtendedCompletePosition read directly. A well-formed FEN of an impossible position is kept with
 * isValid() false; only malformed text is refused with IllegalFenException.
 */
package it.sytetor.chessboard;

import it.ghero.commons.StringLib;

import java.io.Serializable;

/**
 * Posizione completa di una partita.
 */
public class CompletePosition implements Position, Serializable {

    private static final long serialVersionUID = -3489176012470215532L;

    private static final String START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    int[] x88;

    /**
     * La posizione standard iniziale.
     */
    public CompletePosition() {
        this(START_FEN);
    }

    public CompletePosition(CompletePosition completePosition) {
        x88 = X88.clone(completePosition.x88);
    }

    public CompletePosition(SimplePosition chessboard, int activeColor, boolean[][] isAvailableCastle, int enpassantSquare, int plyCount, int moveNumber) {
        x88 = X88.getX88(chessboard, activeColor, isAvailableCastle, enpassantSquare, plyCount, moveNumber);
    }

    /**
     * @param fen Un FEN di sei campi.
     * @throws IllegalFenException Se il testo non è un FEN.
     */
    public CompletePosition(String fen) {
        String[] fields = StringLib.getTokens(fen, ' ');
        if (fields.length != 6 || !fields[1].matches("[wb]") || !fields[2].matches("-|K?Q?k?q?")
                || !(fields[3].equals("-") || Chess.isSquareString(fields[3]))
                || !fields[4].matches("\\d{1,4}") || !fields[5].matches("0*[1-9]\\d{0,3}")) {
            throw new IllegalFenException(fen);
        }
        boolean[][] isAvailableCastle = {
            {fields[2].contains("K"), fields[2].contains("Q")},
            {fields[2].contains("k"), fields[2].contains("q")}
        };
        int enpassantSquare = fields[3].equals("-") ? -1 : Chess.getSquare(fields[3]);
        x88 = X88.getX88(new SimplePosition(fields[0]), fields[1].equals("w") ? 0 : 1, isAvailableCastle,
                enpassantSquare, Integer.parseInt(fields[4]), Integer.parseInt(fields[5]));
    }

    @Override
    public Piece getPiece(int square) {
        if (!Chess.isSquare(square)) {
            throw new IllegalArgumentException();
        }
        return X88.getPiece(x88, square);
    }

    public boolean isValid() {
        return X88.isValid(x88);
    }

    public int getActiveColor() {
        return X88.getActiveColor(x88);
    }

    /**
     * @return Le semimosse dall'ultima spinta di pedone o cattura (regola delle cinquanta mosse).
     */
    public int getPlyCount() {
        return X88.getPlyCount(x88);
    }

    public int getMoveNumber() {
        return X88.getMoveNumber(x88);
    }

    public String getFen() {
        StringBuilder castles = new StringBuilder();
        boolean[][] isAvailableCastle = X88.isAvailableCastle(x88);
        String castleChars = "KQkq";
        for (int i = 0; i < 4; i++) {
            if (isAvailableCastle[i / 2][i % 2]) {
                castles.append(castleChars.charAt(i));
            }
        }
        int enpassantSquare = X88.getEnpassantSquare(x88);
        return Chess.getPositionFen(this) + " " + (getActiveColor() == 0 ? 'w' : 'b') + " "
                + (castles.isEmpty() ? "-" : castles) + " "
                + (enpassantSquare == -1 ? "-" : Chess.getSquareString(enpassantSquare)) + " "
                + getPlyCount() + " " + getMoveNumber();
    }

    protected void executeMove(Move move) {
        X88.executeMove(x88, move.x88_move);
    }

    /**
     * Re contro re, re e un solo alfiere o cavallo contro re, oppure soli alfieri tutti su case
     * dello stesso colore.
     */
    protected boolean insufficentMaterial() {
        int minorPieces = 0;
        int knights = 0;
        boolean[] bishopSquareColors = new boolean[2];
        for (int square = 0; square < 64; square++) {
            Piece piece = getPiece(square);
            if (piece == null || piece.isKing()) {
                continue;
            }
            if (piece.isPawn() || piece.isRook() || piece.isQueen()) {
                return false;
            }
            minorPieces++;
            if (piece.isKnight()) {
                knights++;
            } else {
                bishopSquareColors[(square / 8 + square % 8) % 2] = true;
            }
        }
        return minorPieces <= 1 || (knights == 0 && !(bishopSquareColors[0] && bishopSquareColors[1]));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Same class only, so that ExtendedCompletePosition.equals stays symmetric.
        if (obj.getClass() == getClass()) {
            return getFen().equals(((CompletePosition) obj).getFen());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getFen().hashCode();
    }
}
