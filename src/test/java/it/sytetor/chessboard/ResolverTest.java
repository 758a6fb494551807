/*
 * Tests Resolver: generating legal moves and counting move trees to fixed depths; writing notation
 * with disambiguation, check and mate marks; resolving moves from squares, algebraic notation,
 * short notation or a target position; and applying moves, including their effect on the half-move
 * clock and castling rights. Moves are resolved against a position and then applied to that same
 * position through executeMove.
 */
package it.sytetor.chessboard;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import sharper.SharperStandIn;

class ResolverTest {

    /**
     * Both sides can castle both ways and many pieces are in contact, so the move counts reach
     * castling, en passant and promotion cases.
     */
    private static final String KIWIPETE = "r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq - 0 1";

    private static int sq(String square) {
        return Chess.getSquare(square);
    }

    private static List<String> notations(Move[] moves) {
        return Arrays.stream(moves).map(Move::getNotation).toList();
    }

    /**
     * Replays strict algebraic moves on a plain CompletePosition, so no game-end detection takes
     * part.
     */
    private static CompletePosition play(String fen, String... notations) throws IllegalNotationException {
        CompletePosition position = new CompletePosition(fen);
        for (String notation : notations) {
            Resolver.executeMove(position, Resolver.getMoveFromNotation(position, notation));
        }
        return position;
    }

    @Test
    void legalMovesAndPerft() {
        CompletePosition start = new CompletePosition();
        Move[] moves = Resolver.getMoves(start);
        // Sixteen pawn moves and four knight moves.
        assertEquals(20, moves.length);
        assertTrue(notations(moves).containsAll(List.of("e4", "Nf3", "a3")));
        // Limits the moves to those of the piece on g1. The list is sorted because its order is
        // not what the test checks.
        assertEquals(List.of("Nf3", "Nh3"), notations(Resolver.getMoves(start, sq("g1"))).stream().sorted().toList());
        // The WithoutNotation variants leave the notation null, and an empty square yields an
        // empty array.
        assertNull(Resolver.getMovesWithoutNotation(start)[0].getNotation());
        assertEquals(0, Resolver.getMovesWithoutNotation(start, sq("e4")).length);

        // perft expands every undefined promotion into the four pieces with completePromotionMove
        long[][] expected = {{20, 400, 8902}, {48, 2039}, {14, 191, 2812}};
        String[] fens = {CompletePositionTest.START, KIWIPETE, "8/2p5/3p4/KP5r/1R3p1k/8/4P1P1/8 w - - 0 1"};
        for (int i = 0; i < fens.length; i++) {
            for (int depth = 1; depth <= expected[i].length; depth++) {
                assertEquals(expected[i][depth - 1], SharperStandIn.perft(new CompletePosition(fens[i]), depth), fens[i] + " " + depth);
            }
        }
    }

    @Test
    void notationDisambiguatesAndMarksCheckAndMate() {
        // knights on b1 and f3 both reach d2; rooks on a1 and a5 share the file
        CompletePosition position = new CompletePosition("4k3/8/8/R7/8/5N2/8/RN2K3 w - - 0 1");
        List<String> all = notations(Resolver.getMoves(position));
        assertTrue(all.containsAll(List.of("Nbd2", "Nfd2", "R1a3", "R5a3", "Rb5")), all.toString());
        assertTrue(notations(Resolver.getMoves(new CompletePosition("4k3/8/8/8/8/8/8/R3K3 w - - 0 1"))).contains("Ra8+"));
        // The pawns on f7, g7 and h7 block every flight square, so the same rook move now carries
        // # instead of +.
        assertTrue(notations(Resolver.getMoves(new CompletePosition("6k1/5ppp/8/8/8/8/8/R3K3 w - - 0 1"))).contains("Ra8#"));
    }

    @Test
    void moveFromSquares() {
        CompletePosition position = new CompletePosition();
        Move move = Resolver.getMove(position, sq("e2"), sq("e4"), false);
        assertEquals("e4", move.getNotation());
        assertEquals("e2e4", move.getShortNotation());
        Resolver.executeMove(position, move);
        // The en passant square e3 is recorded after any double step, the clock resets to 0, and
        // the move number stays 1 until black has moved.
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", position.getFen());
        // A move that is not legal yields null rather than an exception.
        assertNull(Resolver.getMove(position, sq("e7"), sq("e4"), false));
        assertNull(Resolver.getMoveWithoutNotation(position, sq("e7"), sq("e5"), false).getNotation());

        CompletePosition promotion = new CompletePosition("8/4P3/8/8/8/8/k7/4K3 w - - 0 1");
        // With true an open promotion becomes a queen. With false it stays undefined, written
        // "e8=?", and executing it is refused.
        assertEquals("e8=Q", Resolver.getMove(promotion, sq("e7"), sq("e8"), true).getNotation());
        Move undefined = Resolver.getMove(promotion, sq("e7"), sq("e8"), false);
        assertEquals("e8=?", undefined.getNotation());
        assertThrows(IllegalArgumentException.class, () -> Resolver.executeMove(promotion, undefined));
        assertThrows(IllegalArgumentException.class, () -> Resolver.getMove(promotion, 64, sq("e8"), true));
    }

    @Test
    void moveFromNotation() throws IllegalNotationException {
        // en passant, check, castling and a capturing promotion
        CompletePosition position = play(CompletePositionTest.START, "e4", "d5", "exd5", "e5", "dxe6", "Nf6", "exf7+", "Ke7",
                "Nf3", "Kd6", "Be2", "Kc6", "O-O", "Qe8", "fxe8=Q+");
        assertEquals("rnb1Qb1r/ppp3pp/2k2n2/8/8/5N2/PPPPBPPP/RNBQ1RK1 b - - 0 8", position.getFen());
        assertEquals("O-O-O", Resolver.getMoveFromNotation(new CompletePosition("r3k3/8/8/8/8/8/8/4K3 b q - 0 1"), "O-O-O").getNotation());
        assertEquals("Qh4#", Resolver.getMoveFromNotation(play(CompletePositionTest.START, "f3", "e5", "g4"), "Qh4#").getNotation());

        // a wrong check marker passes only when not strict
        CompletePosition start = new CompletePosition();
        // Strict mode is the default, so a + on a move that gives no check is refused. With strict
        // off, the mark is ignored.
        assertThrows(IllegalNotationException.class, () -> Resolver.getMoveFromNotation(start, "Nf3+"));
        assertEquals("g1f3", Resolver.getMoveFromNotation(start, "Nf3+", false).getShortNotation());
        // In turn: an unreachable pawn square, a square no knight reaches, a blocked castle, text
        // that is not a move, an annotation suffix, and the empty string.
        for (String notation : new String[] {"e5", "Nf4", "O-O", "Zz9", "e4!", ""}) {
            assertThrows(IllegalNotationException.class, () -> Resolver.getMoveFromNotation(start, notation), notation);
        }
        assertThrows(IllegalNotationException.class,
                () -> Resolver.getMoveFromNotation(new CompletePosition("8/4P3/8/8/8/8/k7/4K3 w - - 0 1"), "e8"));
    }

    @Test
    void moveFromShortNotation() throws Exception {
        CompletePosition start = new CompletePosition();
        assertEquals("e4", Resolver.getMoveFromShortNotation(start, "e2e4").getNotation());
        CompletePosition promotion = new CompletePosition("8/4P3/8/8/8/8/k7/4K3 w - - 0 1");
        // A lowercase suffix chooses the promotion piece. Leaving it out raises
        // PromotionUndefinedException instead of a notation error.
        assertEquals("e8=Q", Resolver.getMoveFromShortNotation(promotion, "e7e8q").getNotation());
        assertThrows(PromotionUndefinedException.class, () -> Resolver.getMoveFromShortNotation(promotion, "e7e8"));
        Move undefined = Resolver.getMove(promotion, sq("e7"), sq("e8"), false);
        // Type 4 makes the knight promotion, and both notations of the same Move object are
        // updated in place. Type 5 is refused because a pawn is not a promotion piece.
        Resolver.completePromotionMove(promotion, undefined, 4);
        assertEquals("e8=N", undefined.getNotation());
        assertEquals("e7e8n", undefined.getShortNotation());
        assertThrows(IllegalArgumentException.class, () -> Resolver.completePromotionMove(promotion, undefined, 5));
        // A square too far for the pawn, a suffix on a move that does not promote, an uppercase
        // suffix, text too short, and a file outside a..h.
        for (String text : new String[] {"e2e5", "e2e4q", "e7e8Q", "e2", "i2i4"}) {
            CompletePosition position = text.startsWith("e7") ? promotion : start;
            assertThrows(IllegalNotationException.class, () -> Resolver.getMoveFromShortNotation(position, text), text);
        }
    }

    @Test
    void moveFromTargetPosition() throws IllegalNotationException {
        // Each pair plays one move and then recovers it from the before and after positions. The
        // pairs include en passant, both castles, and a capture that promotes to a knight, so an
        // underpromotion is recovered too.
        String[][] cases = {
            {CompletePositionTest.START, "Nf3"},
            {"rnbqkbnr/ppp1pppp/8/3p4/4P3/8/PPPP1PPP/RNBQKBNR w KQkq d6 0 2", "exd5"},
            {"r3k2r/8/8/8/8/8/8/R3K2R b KQkq - 0 1", "O-O-O"},
            {"r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1", "O-O"},
            {"4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 2", "exd6"},
            {"3r3k/4P3/8/8/8/8/8/4K3 w - - 0 1", "exd8=N"}};
        for (String[] c : cases) {
            CompletePosition target = play(c[0], c[1]);
            Move move = Resolver.getMoveFromTargetPosition(new CompletePosition(c[0]), target);
            assertEquals(c[1], move.getNotation(), c[0]);
        }
        CompletePosition start = new CompletePosition();
        // Two plies apart, a board no legal move produces (a pawn on e4 while e2 is still
        // occupied), and an unchanged position all give null.
        assertNull(Resolver.getMoveFromTargetPosition(start, play(CompletePositionTest.START, "e4", "e5")));
        assertNull(Resolver.getMoveFromTargetPosition(start, new SimplePosition("rnbqkbnr/pppppppp/8/8/4P3/8/PPPPPPPP/RNBQKBNR")));
        assertNull(Resolver.getMoveFromTargetPosition(start, start));
    }

    @Test
    void pawnStepRestartsHalfMoveClock() throws IllegalNotationException {
        // A pawn step resets the half-move clock to 0, while a knight move raises it to 1.
        assertEquals("rnbqkbnr/pppppppp/8/8/8/4P3/PPPP1PPP/RNBQKBNR b KQkq - 0 1", play(CompletePositionTest.START, "e3").getFen());
        assertEquals("rnbqkbnr/pppppppp/8/8/8/5N2/PPPPPPPP/RNBQKB1R b KQkq - 1 1", play(CompletePositionTest.START, "Nf3").getFen());
        ExtendedCompletePosition position = new ExtendedCompletePosition("4k3/p7/8/8/8/8/P7/4K3 w - - 98 60");
        // Starting from 98, each pawn step resets the clock, so the fifty-move result never
        // arrives.
        Resolver.executeMove(position, Resolver.getMoveFromNotation(position, "a3"));
        Resolver.executeMove(position, Resolver.getMoveFromNotation(position, "a6"));
        assertNull(position.getGameResult());
    }

    @Test
    void captureOnRookCornerRemovesCastleRight() throws Exception {
        CompletePosition position = new CompletePosition("4k2r/6r1/8/8/8/8/8/4K2R w Kk - 0 1");
        // Leaving h1 costs white its K right, and the capture on h8 costs black its k right, so
        // the castling field becomes "-".
        Resolver.executeMove(position, Resolver.getMoveFromShortNotation(position, "h1h8"));
        assertEquals("4k2R/6r1/8/8/8/8/8/4K3 b - - 0 1", position.getFen());
        // A black rook returns to h8 beside the king on e8, yet O-O stays unavailable because the
        // right lost with the capture is not restored.
        CompletePosition castle = play("4k2r/6r1/8/8/8/8/8/4K2R w Kk - 0 1", "Rxh8+", "Rg8", "Kd1", "Rxh8", "Kc1");
        assertFalse(notations(Resolver.getMoves(castle)).contains("O-O"));
    }
}
