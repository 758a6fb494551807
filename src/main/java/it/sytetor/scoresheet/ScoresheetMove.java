/*
 * One move of a scoresheet tree: its algebraic notation, its UCI short notation, the color of the
 * side that plays it and the NAGs attached to it, in the order they were added.
 */
package it.sytetor.scoresheet;

import java.util.Arrays;
import java.util.Objects;

/**
 * Mossa di una partita.
 */
public final class ScoresheetMove {

    private final String notation;
    private final String shortNotation;
    private final int activeColor;
    private int[] nags = new int[0];

    ScoresheetMove(String notation, String shortNotation, int activeColor) {
        this.notation = notation;
        this.shortNotation = shortNotation;
        this.activeColor = activeColor;
    }

    public String getNotation() {
        return notation;
    }

    public String getShortNotation() {
        return shortNotation;
    }

    public boolean isWhiteMove() {
        return activeColor == 0;
    }

    public void addNag(int nag) {
        nags = Arrays.copyOf(nags, nags.length + 1);
        nags[nags.length - 1] = nag;
    }

    /**
     * @return I NAG della mossa, un array vuoto se non ce ne sono.
     */
    public int[] getNags() {
        return nags.clone();
    }

    public void removeNags() {
        nags = new int[0];
    }

    /**
     * La notazione seguita da " $n" per ciascun NAG, ad esempio "Nf3 $5".
     */
    public String getMovePgnFormat() {
        StringBuilder buf = new StringBuilder(notation);
        for (int nag : nags) {
            buf.append(" $").append(nag);
        }
        return buf.toString();
    }

    ScoresheetMove getClone() {
        ScoresheetMove clone = new ScoresheetMove(notation, shortNotation, activeColor);
        clone.nags = nags.clone();
        return clone;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ScoresheetMove other) {
            return Objects.equals(notation, other.notation) && Objects.equals(shortNotation, other.shortNotation)
                    && activeColor == other.activeColor && Arrays.equals(nags, other.nags);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(notation, shortNotation, activeColor, Arrays.hashCode(nags));
    }
}
