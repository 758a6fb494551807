/*
 * Contract for an opening tree that gives the node for a full position and carries maxPly, a
 * minimum move count and the rarity configurator.
 */
package it.sytetor.openingtree;

import it.sytetor.chessboard.CompletePosition;

public interface IOpeningTree {

    OpeningNode getOpeningNode(CompletePosition position) throws OpeningTreeException;

    int getMaxPly();

    void setOpeningMovesRarityConfigurator(OpeningMovesRarityConfigurator openingMovesRarityConfigurator);

    void setMinMoves(int minMoves);

    int getMinMoves();
}
