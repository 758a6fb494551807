/*
 * Holds, in final fields, a position, a move and that move's index, exactly as given to the
 * package-private constructor. No check ties the three together, so code in the package that
 * builds a variant must pass a consistent position, move and index.
 */
package it.sytetor.scoresheet;

/**
 * Represents a move available in the position branch of a scoresheet.
 *
 */
public final class ScoresheetVariant {

    private final ScoresheetPosition position;
    private final ScoresheetMove move;
    private final int index;

    /**
     * Package private constructor.
     *
     * @param position
     * @param move
     * @param index
     */
    ScoresheetVariant(ScoresheetPosition position, ScoresheetMove move, int index) {
        this.position = position;
        this.move = move;
        this.index = index;
    }

    /**
     * Returns the position of the variant.
     *
     * @return the position
     */
    public ScoresheetPosition getPosition() {
        return position;
    }

    /**
     * Returns the move.
     *
     * @return the move
     */
    public ScoresheetMove getMove() {
        return move;
    }

    /**
     * Returns the index of the move inside position.
     *
     * @return the index
     */
    public int getIndex() {
        return index;
    }
}
