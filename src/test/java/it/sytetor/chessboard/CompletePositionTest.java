/*
 * Checks CompletePosition and SimplePosition: FEN round trips, piece lookups and copies, edits to
 * a bare board, refusal of malformed FEN text, and acceptance of well-formed but impossible
 * positions, which are flagged as not valid.
 */
package it.sytetor.chessboard;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CompletePositionTest {

    /**
     * Shared with the other test classes in this package.
     */
    static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    @Test
    void fenRoundTrip() {
        // Besides the start position, the cases cover a partial castling field with an en passant
        // square, plus a "-" castling field with nonzero counters.
        for (String fen : new String[] {START, "rnbqkbnr/pp1ppppp/8/2p5/4P3/8/PPPP1PPP/RNBQKBNR w Kq c6 0 2",
                "r3k2r/8/8/8/8/8/8/R3K2R b - - 12 40"}) {
            assertEquals(fen, new CompletePosition(fen).getFen());
        }
        assertEquals(START, new CompletePosition().getFen());
        CompletePosition position = new CompletePosition(START);
        // Type 1 with color 1 is the black queen, which stands on d8.
        assertEquals(Piece.newInstance(1, 1), position.getPiece(Chess.getSquare("d8")));
        assertNull(position.getPiece(Chess.getSquare("e4")));
        // The copy constructor yields a position equal to the default start position.
        assertEquals(new CompletePosition(), new CompletePosition(position));
    }

    @Test
    void simplePositionEdits() {
        SimplePosition position = new SimplePosition("4k3/8/8/8/8/8/8/4K3");
        // Places a white rook (type 2, color 0) on a1. The black king is then moved to d7 and the
        // white king removed, leaving the placement checked below.
        position.createPiece(Chess.getSquare("a1"), 2, 0);
        position.movePiece(Chess.getSquare("e8"), Chess.getSquare("d7"));
        position.removePiece(Chess.getSquare("e1"));
        assertEquals("8/3k4/8/8/8/8/8/R7", position.getPositionFen());
        assertEquals(new SimplePosition("8/3k4/8/8/8/8/8/R7"), position);
        // setStartPosition returns the same board, so the call can be chained.
        assertEquals(START.split(" ")[0], new SimplePosition().setStartPosition().getPositionFen());
    }

    @Test
    void malformedFenIsRefused() {
        // Each case breaks one field: only five fields, a rank count of 9, only seven ranks, the
        // unknown letter X, side x, castling KX, square e9, and a clock of "a".
        for (String fen : new String[] {"rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0",
                "rnbqkbnr/pppppppp/9/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1",
                "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP w KQkq - 0 1",
                "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNX w KQkq - 0 1",
                "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR x KQkq - 0 1",
                "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KX - 0 1",
                "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq e9 0 1",
                "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - a 1"}) {
            assertThrows(IllegalFenException.class, () -> new CompletePosition(fen), fen);
        }
        assertThrows(IllegalFenException.class, () -> new SimplePosition("8/8/8/8/8/8/8/7 "));
    }

    /**
     * Each FEN is syntactically correct, so the constructor accepts it and isValid reports the
     * problem.
     */
    @Test
    void impossiblePositionIsNotValid() {
        // no black king; the side not to move in check; a pawn on the first rank; two white kings
        for (String fen : new String[] {"8/8/8/8/8/8/8/K7 w - - 0 1", "4k3/4R3/8/8/8/8/8/4K3 w - - 0 1",
                "4k3/8/8/8/8/8/8/P3K3 w - - 0 1", "4k3/8/8/8/8/8/8/K3K3 w - - 0 1"}) {
            CompletePosition position = new CompletePosition(fen);
            assertFalse(position.isValid(), fen);
            // Unlike CompletePosition, ExtendedCompletePosition refuses an impossible position,
            // and Resolver refuses to list its moves.
            assertThrows(IllegalPositionException.class, () -> new ExtendedCompletePosition(fen));
            assertThrows(IllegalArgumentException.class, () -> Resolver.getMoves(position));
        }
        // The same board with black to move is valid, because only the side not to move may not be
        // in check.
        assertTrue(new CompletePosition("4k3/4R3/8/8/8/8/8/4K3 b - - 0 1").isValid());
    }
}
