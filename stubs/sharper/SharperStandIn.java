/*
 * Stand-in for Sharper, the external xboard engine that it.sytetor.chessboard.Sharper drives and
 * that no registry serves. It answers only what Sharper sends, computing everything with this
 * library's own CompletePosition and Resolver: setboard <fen>; perft <n> ("Nodes: <count>, ...");
 * divide <n> (one "<uci move> <count>" line per legal move, then "Moves: <k>"); force, a UCI move
 * and savepos (the FEN after the move); quit.
 */
package sharper;

import it.sytetor.chessboard.CompletePosition;
import it.sytetor.chessboard.Move;
import it.sytetor.chessboard.Resolver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class SharperStandIn {

    public static void main(String[] args) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        CompletePosition position = new CompletePosition();
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            String[] words = line.split(" ", 2);
            switch (words[0]) {
                case "quit" -> {
                    return;
                }
                case "setboard" -> position = new CompletePosition(words[1]);
                case "perft" -> System.out.println("Nodes: " + perft(position, Integer.parseInt(words[1])) + ", depth " + words[1]);
                case "divide" -> {
                    List<Move> moves = getMoves(position);
                    for (Move move : moves) {
                        System.out.println(move.getShortNotation() + " " + perft(play(position, move), Integer.parseInt(words[1]) - 1));
                    }
                    System.out.println("Moves: " + moves.size());
                }
                case "savepos" -> System.out.println(position.getFen());
                case "force", "" -> {
                }
                default -> position = play(position, Resolver.getMoveFromShortNotation(position, line));
            }
            System.out.flush();
        }
    }

    /**
     * Le mosse legali, con ogni promozione indefinita espansa nei quattro pezzi.
     */
    public static List<Move> getMoves(CompletePosition position) {
        List<Move> moves = new ArrayList<>();
        for (Move move : Resolver.getMovesWithoutNotation(position)) {
            if (move.isPromotionUndefined()) {
                for (int pieceType = 1; pieceType <= 4; pieceType++) {
                    Move promotion = Resolver.getMoveWithoutNotation(position, move.getFromSquare(), move.getToSquare(), false);
                    Resolver.completePromotionMove(position, promotion, pieceType);
                    moves.add(promotion);
                }
            } else {
                moves.add(move);
            }
        }
        return moves;
    }

    public static long perft(CompletePosition position, int depth) {
        if (depth == 0) {
            return 1;
        }
        long nodes = 0;
        for (Move move : getMoves(position)) {
            nodes += depth == 1 ? 1 : perft(play(position, move), depth - 1);
        }
        return nodes;
    }

    private static CompletePosition play(CompletePosition position, Move move) {
        CompletePosition next = new CompletePosition(position);
        Resolver.executeMove(next, move);
        return next;
    }
}
