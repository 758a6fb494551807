/*
 * Holds one move out of an opening node: a display notation, a short notation used for matching,
 * an occurrence count n and the child node reached. Only the rarity flag is mutable, and only code
 * in the package can set it.
 */
package it.sytetor.openingtree;

import java.util.Objects;

/**
 * Mossa di un opening tree, identificata dallo short notation.
 */
public final class OpeningMove {

    private final String notation;   // per visualizzare SAN
    private final String shortNotation; // per fare matching veloce
    private final long n;
    private final OpeningNode childNode;
    /**
     * Starts false, and OpeningMovesRarityConfigurator.markRarities may set it to true.
     */
    private boolean rarity;

    public OpeningMove(String notation, String shortNotation, long n, OpeningNode childNode) {
        this.notation = notation;
        this.shortNotation = shortNotation;
        this.n = n;
        this.childNode = childNode;
        this.rarity = false;
    }

    void setRarity(boolean rarity) {
        this.rarity = rarity;
    }

    public String getNotation() {
        return notation;
    }

    public String getShortNotation() {
        return shortNotation;
    }

    public long getN() {
        return n;
    }

    public OpeningNode getChildNode() {
        return childNode;
    }

    public boolean isRarity() {
        return rarity;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        OpeningMove that = (OpeningMove) o;
        // Equality also compares the rarity flag and the whole child node, so the same move
        // compares differently before and after it is marked.
        return n == that.n && Objects.equals(notation, that.notation) && Objects.equals(shortNotation, that.shortNotation) && Objects.equals(childNode, that.childNode) && rarity == that.rarity;
    }

    @Override
    public int hashCode() {
        return Objects.hash(notation, shortNotation, n, childNode, rarity);
    }
}
