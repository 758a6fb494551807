/*
 * Entry of a ScoresheetPosition's list of children: the move played and the position it leads to.
 * Equality covers both, so equal entries hold equal subtrees.
 */
package it.sytetor.scoresheet;

import java.util.Objects;

final class MoveChildPosition {

    ScoresheetMove move;
    ScoresheetPosition childPosition;

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof MoveChildPosition other) {
            return Objects.equals(move, other.move) && Objects.equals(childPosition, other.childPosition);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(move, childPosition);
    }
}
