/*
 * Mutable counter for one position, keyed by a long hash, that accumulates game results and how
 * often each following move was played. The file storage turns it into bytes and back.
 */
package it.sytetor.openingtree;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The ordering is by hash alone, while equality compares every field, so two entities with the
 * same hash but different counts compare as 0 and are still not equal.
 */
final class OpeningNodeEntity implements Comparable<OpeningNodeEntity>, Serializable {

    private final long hash; //La chiave unica
    private int n;     //In caso n = wins + draws + loses
    private int wins;
    private int pairs;
    /**
     * The map stays null until the first addMove, and serialization writes a null map as zero
     * moves.
     */
    private Map<String, Integer> moves; // lo chiave è lo shortNotation, il value la sua n
    // moves comprende solo le mosse successive a questa posizione

    OpeningNodeEntity(long hash, int n, int wins, int pairs, Map<String, Integer> moves) {
        this.hash = hash;
        this.n = n;
        this.wins = wins;
        this.pairs = pairs;
        this.moves = moves;
    }

    OpeningNodeEntity(long hash) {
        this.hash = hash;
        this.n = 0;
        this.wins = 0;
        this.pairs = 0;
        this.moves = null;
    }

    // Metodi di mutazione

    void addResult(int result) {
        // n counts every call; result 0 also counts as a win and result 2 as a pair, while any
        // other value only raises n.
        n++;
        if (result == 0) {
            wins++;
        } else if (result == 2) {
            pairs++;
        }
    }

    void addMove(String shortNotation) {
        if (moves == null) {
            moves = new HashMap<>();
        }
        Integer n = moves.get(shortNotation);
        // A move seen for the first time starts at 1; after that its stored count goes up by one.
        moves.put(shortNotation, (n == null) ? 1 : n + 1);
    }

    long getHash() {
        return hash;
    }

    int getN() {
        return n;
    }

    int getWins() {
        return wins;
    }

    int getPairs() {
        return pairs;
    }

    Map<String, Integer> getMoves() {
        return moves;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        OpeningNodeEntity that = (OpeningNodeEntity) o;
        return hash == that.hash && n == that.n && wins == that.wins && pairs == that.pairs && Objects.equals(moves, that.moves);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hash, n, wins, pairs, moves);
    }

    @Override
    public int compareTo(OpeningNodeEntity other) {
        return Long.compare(this.hash, other.hash);
    }
}
