/*
 * Holds one opening tree position as its FEN, its game count n, its wins and pairs, and the moves
 * leading on to child nodes.
 */
package it.sytetor.openingtree;

import java.util.Arrays;
import java.util.Objects;

/**
 * Classe immutabile
 */
public final class OpeningNode {

    private final String fen; //La chiave unica
    private final long n;     //In caso n = wins + draws + loses
    private final long wins;
    private final long pairs;
    private final OpeningMove[] moves; // per prendere le mosse figlio

    public OpeningNode(String fen, long n, long wins, long pairs, OpeningMove[] moves) {
        this.fen = fen;
        this.n = n;
        this.wins = wins;
        this.pairs = pairs;
        this.moves = moves;
    }

    public String getFen() {
        return fen;
    }

    public long getN() {
        return n;
    }

    public long getWins() {
        return wins;
    }

    public long getPairs() {
        return pairs;
    }

    /**
     * A shared zero-length array is returned when no moves were given, so callers never receive
     * null.
     */
    private static final OpeningMove[] EMPTY_MOVES = new OpeningMove[0];

    public OpeningMove[] getMoves() {
        return (moves == null) ? EMPTY_MOVES : moves;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        OpeningNode that = (OpeningNode) o;
        // The moves arrays are compared element by element with OpeningMove.equals, which matches
        // the Arrays.hashCode used in hashCode.
        return n == that.n && wins == that.wins && pairs == that.pairs && Objects.equals(fen, that.fen) && Objects.deepEquals(moves, that.moves);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fen, n, wins, pairs, Arrays.hashCode(moves));
    }
}
