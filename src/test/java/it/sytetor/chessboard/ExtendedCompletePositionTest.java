/*
 * Tests how ExtendedCompletePosition detects finished games: checkmate, stalemate, threefold
 * repetition, the fifty-move rule and insufficient material. Detection happens both after moves
 * and at construction. The tests also check that a copy carries the repetition history while a
 * position built from FEN starts without it.
 */
package it.sytetor.chessboard;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ExtendedCompletePositionTest {

    /**
     * Applies each move in strict notation to the given position and returns that same object, so
     * calls can be chained.
     */
    private static ExtendedCompletePosition play(ExtendedCompletePosition position, String... notations) throws IllegalNotationException {
        for (String notation : notations) {
            Resolver.executeMove(position, Resolver.getMoveFromNotation(position, notation));
        }
        return position;
    }

    @Test
    void gameEnds() throws IllegalNotationException {
        // Checkmate(1) names black, the side that delivers mate, and prints as "0-1".
        GameResult mate = play(new ExtendedCompletePosition(), "f3", "e5", "g4", "Qh4#").getGameResult();
        assertEquals(new GameResult.Checkmate(1), mate);
        assertEquals("0-1", mate.toString());
        assertEquals("1-0", play(new ExtendedCompletePosition("6k1/5ppp/8/8/8/8/8/R3K3 w - - 0 1"), "Ra8#").getGameResult().toString());
        // After Qg6 the black king on h8 has no legal move and is not in check.
        assertEquals(new GameResult.Stalemate(), play(new ExtendedCompletePosition("7k/8/8/8/8/8/8/K5Q1 w - - 0 1"), "Qg6").getGameResult());
        // already over at construction
        assertEquals(new GameResult.Stalemate(), new ExtendedCompletePosition("7k/8/6Q1/8/8/8/8/K7 b - - 0 1").getGameResult());

        // After seven plies the start position with white to move has occurred twice and the
        // position after Ng1 twice, so there is no result yet. The eighth ply, Ng8, brings the
        // start position back a third time.
        ExtendedCompletePosition repeat = play(new ExtendedCompletePosition(), "Nf3", "Nf6", "Ng1", "Ng8", "Nf3", "Nf6", "Ng1");
        assertNull(repeat.getGameResult());
        GameResult triple = play(repeat, "Ng8").getGameResult();
        assertEquals(new GameResult.TripleRepeat(), triple);
        assertEquals("1/2-1/2", triple.toString());

        // The clock starts at 98. Kd2 makes it 99 with no result, and Kd7 makes it 100, which ends
        // the game.
        ExtendedCompletePosition fifty = new ExtendedCompletePosition("4k3/p7/8/8/8/8/P7/4K3 w - - 98 60");
        assertNull(play(fifty, "Kd2").getGameResult());
        assertEquals(new GameResult.FiftyMoves(), play(fifty, "Kd7").getGameResult());

        // King against king, one bishop, one knight, or bishops on c8 and f1, both light squares
        // since (7+2)%2 and (0+5)%2 are both 1.
        for (String fen : new String[] {"4k3/8/8/8/8/8/8/4K3 w - - 0 1", "4k3/8/8/8/8/8/8/4KB2 w - - 0 1",
                "4k3/8/8/8/8/8/8/4KN2 w - - 0 1", "2b1k3/8/8/8/8/8/8/4KB2 w - - 0 1"}) {
            assertEquals(new GameResult.InsufficentMaterial(), new ExtendedCompletePosition(fen).getGameResult(), fen);
        }
        // Bishops on d8 ((7+3)%2 = 0) and f1 (1) stand on different colors. Two knights, a rook or
        // a pawn is also enough material.
        for (String fen : new String[] {"3bk3/8/8/8/8/8/8/4KB2 w - - 0 1", "4k3/8/8/8/8/8/8/3NKN2 w - - 0 1",
                "4k3/8/8/8/8/8/8/4KR2 w - - 0 1", "4k3/p7/8/8/8/8/8/4K3 w - - 0 1"}) {
            assertNull(new ExtendedCompletePosition(fen).getGameResult(), fen);
        }
    }

    @Test
    void copyKeepsHistory() throws IllegalNotationException {
        // The copy must keep the earlier occurrences, or the later Ng8 could not complete a
        // threefold repetition.
        ExtendedCompletePosition position = play(new ExtendedCompletePosition(), "Nf3", "Nf6", "Ng1", "Ng8", "Nf3", "Nf6", "Ng1");
        ExtendedCompletePosition copy = new ExtendedCompletePosition(position);
        assertEquals(position, copy);
        // A position rebuilt from the same FEN has the same board but no history, so it is not
        // equal.
        assertNotEquals(new ExtendedCompletePosition(position.getFen()), position);
        assertEquals(new GameResult.TripleRepeat(), play(copy, "Ng8").getGameResult());
        // The move played on the copy leaves the original untouched.
        assertNull(position.getGameResult());
    }
}
