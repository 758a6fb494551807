/*
 * The library's short example: reads the sample games and replays each main line, builds an
 * opening tree from the same file and, when a UCI engine path is given, asks the engine for the
 * best move in the last game's final position.
 */
import it.sytetor.chessboard.CompletePosition;
import it.sytetor.chessboard.ExtendedCompletePosition;
import it.sytetor.chessboard.Resolver;
import it.sytetor.openingtree.OpeningMove;
import it.sytetor.openingtree.OpeningTreeMemoryImpl;
import it.sytetor.scoresheet.PgnReader;
import it.sytetor.scoresheet.Scoresheet;
import it.sytetor.scoresheet.ScoresheetPosition;
import it.sytetor.uci.EngineProcessDescription;
import it.sytetor.uci.UciEngineClient;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs the three stages in order and keeps one position across them: after the first loop it holds
 * the final position of the last game read, and the engine step starts from that position.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The path is resolved against the working directory, so the example must run from the
        // directory that contains example/.
        Path pgn = Path.of("example", "sample.pgn");
        ExtendedCompletePosition position = null;
        // Try-with-resources closes the reader and then the stream, even when a move in the file
        // fails to resolve.
        try (InputStream in = Files.newInputStream(pgn); PgnReader reader = new PgnReader(in, "UTF-8")) {
            while (reader.hasMoreScoresheet()) {
                Scoresheet game = reader.nextScoresheet();
                // Each game restarts from its own root FEN, so a game that begins from a set-up
                // position is replayed from that position. ExtendedCompletePosition is used so
                // that getGameResult can report a finish on the board.
                position = new ExtendedCompletePosition(game.getRootPosition().getFen());
                int plies = 0;
                // Only the main line is followed, one main child per step until a leaf, so
                // variations are skipped. plies is incremented once per move played.
                for (ScoresheetPosition node = game.getRootPosition(); !node.isLeaf(); node = node.getMainChild(), plies++) {
                    // The short notation is resolved against the current position and then applied
                    // to it. A move that does not fit raises an exception, which main lets
                    // propagate.
                    Resolver.executeMove(position, Resolver.getMoveFromShortNotation(position, node.getMainMove().getShortNotation()));
                }
                System.out.printf("%s - %s %s, %d half-moves, final position %s%n", game.getTag(Scoresheet.WHITE),
                        game.getTag(Scoresheet.BLACK), game.getTag(Scoresheet.RESULT), plies, position.getFen());
                // The result stays null unless the board itself ends the game, so a game decided
                // by the result tag alone prints nothing here.
                if (position.getGameResult() != null) {
                    System.out.println("  ended on the board: " + position.getGameResult());
                }
            }
        }

        System.out.println("Opening tree, moves from the start position:");
        OpeningTreeMemoryImpl tree = OpeningTreeMemoryImpl.loadOpeningTree(pgn, 10, -1, null);
        // Looks up the node for the standard start position and prints each move stored there,
        // followed by getN().
        for (OpeningMove move : tree.getOpeningNode(new CompletePosition()).getMoves()) {
            System.out.println("  " + move.getNotation() + " " + move.getN());
        }

        // The engine step runs only when an engine command is given as the first argument.
        if (args.length > 0) {
            UciEngineClient client = new UciEngineClient();
            client.setEngineProcessDescription(new EngineProcessDescription("engine", new String[] {args[0]}));
            // The engine answers in short notation, and the next line resolves that answer into
            // algebraic notation in the same position.
            String bestMove = client.searchMovePliesLimit(position.getFen(), null, 12);
            System.out.println("Engine's best move in the last position: " + Resolver.getMoveFromShortNotation(position, bestMove).getNotation());
            client.close();
        }
    }
}
