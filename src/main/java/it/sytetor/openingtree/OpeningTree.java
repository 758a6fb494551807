/*
 * Turns stored position entities into OpeningNode answers for a given chess position. A lookup
 * hashes the full position and fetches its entity from the storage. For the requested node only,
 * it then replays every stored move on a copy of the position to build one level of child nodes.
 * The children are filtered by minMoves, optionally marked by the rarity configurator and ordered
 * by frequency. Storage and move-resolution failures surface as OpeningTreeException, and the
 * configurator and minMoves are mutable settings read on every lookup.
 */
package it.sytetor.openingtree;

import it.sytetor.chessboard.Chess;
import it.sytetor.chessboard.CompletePosition;
import it.sytetor.chessboard.Move;
import it.sytetor.chessboard.Resolver;
import it.ghero.commons.ArrayLib;
import it.ghero.commons.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Implementazione base di IOpeningTree
 *
 */
class OpeningTree implements IOpeningTree {

    /**
     * Contenitore entità nodi di apertura
     */
    final OpeningNodeEntityStorage storage;

    /** 
     * Configuratore rarità mosse
     */
    private OpeningMovesRarityConfigurator openingMovesRarityConfigurator;
    
    /**
     * Minimo numero di istanze di una mossa di apertura o di posizioni a cui
     * essa porta per renderne possibile la memorizzazione, -1 se non impostato
     */
    private int minMoves;

    OpeningTree(OpeningNodeEntityStorage storage) {
        // With -1 nothing is filtered, since a count would have to be below -1 to be skipped.
        this.minMoves = -1;
        this.storage = storage;
    }

    @Override
    public int getMaxPly() {
        return storage.getMaxPly();
    }

    @Override
    public OpeningNode getOpeningNode(CompletePosition position) throws OpeningTreeException {
        Validate.notNull(position);
        return getOpeningNode(position, true);
    }

    /**
     * The recursive call passes children as false, so each lookup goes exactly one level deep and
     * child nodes carry no moves.
     */
    private OpeningNode getOpeningNode(CompletePosition position, boolean children) throws OpeningTreeException {
        final int maxPly = storage.getMaxPly();
        // The ply in the game comes from the move number and the side to move, as the builder
        // counts it from the start; getPlyCount is the half-move clock.
        final int ply = (position.getMoveNumber() - 1) * 2 + position.getActiveColor();
        // Positions deeper than the stored maximum ply return null without touching the storage.
        if (ply > maxPly) {
            return null;
        }
        final long hash = Chess.hashCompletePosition(position);
        final OpeningNodeEntity openingNodeEntity;
        try {
            openingNodeEntity = storage.getOpeningNodeEntity(hash);
        } catch (Exception e) {
            throw new OpeningTreeException(e);
        }
        if (openingNodeEntity == null) {
            return null;
        }

        final String fen = position.getFen();
        final int openingNodeN = openingNodeEntity.getN();
        final int wins = openingNodeEntity.getWins();
        final int pairs = openingNodeEntity.getPairs();
        final Map<String, Integer> moves = openingNodeEntity.getMoves();
        OpeningMove[] openingMoves = null;
        if (children && moves != null) {
            List<OpeningMove> openingMovesList = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : moves.entrySet()) {                
                final String shortNotation = entry.getKey();
                final int moveN = entry.getValue();
                // Each move is resolved and played on a fresh copy, so the parent position stays
                // unchanged for the next entry.
                final CompletePosition newPosition = new CompletePosition(position);
                final Move move;
                try {
                    move = Resolver.getMoveFromShortNotation(newPosition, shortNotation);
                    Resolver.executeMove(newPosition, move);
                } catch (Exception e) {
                    throw new OpeningTreeException(e);
                }
                final OpeningNode childNode = getOpeningNode(newPosition, false);                
                // A move is dropped only when both its own count and the count of the position it
                // leads to are under minMoves. Example: with minMoves 5, a move played 3 times
                // that leads to a position seen 8 times is kept.
                if (moveN < minMoves && childNode.getN() < minMoves) {
                    continue;
                }
                openingMovesList.add(new OpeningMove(move.getNotation(), move.getShortNotation(), moveN, childNode));
            }
            if (openingMovesRarityConfigurator != null) {
                // The configurator receives the ply of the positions the moves lead to, one more
                // than the current ply.
                openingMovesRarityConfigurator.markRarities(openingMovesList, (ply + 1));
            }
            openingMoves = ArrayLib.getArray(openingMovesList, OpeningMove.class);
            // Moves are sorted by count in descending order, so the most played move comes first.
            Arrays.sort(openingMoves, new Comparator<OpeningMove>() {
                @Override
                public int compare(OpeningMove o1, OpeningMove o2) {
                    return Long.compare(o2.getN(), o1.getN());
                }
            });
        }

        // openingMoves stays null when children were not requested or the entity has no moves.
        return new OpeningNode(fen, openingNodeN, wins, pairs, openingMoves);
    }

    @Override
    public void setOpeningMovesRarityConfigurator(OpeningMovesRarityConfigurator openingMovesRarityConfigurator) {
        this.openingMovesRarityConfigurator = openingMovesRarityConfigurator;
    }
    
    @Override
    public void setMinMoves(int minMoves) {
        this.minMoves = minMoves;
    }
    
    @Override
    public int getMinMoves() {
        return minMoves;
    }
}
