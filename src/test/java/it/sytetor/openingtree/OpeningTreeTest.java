/*
 * Builds opening trees from small PGN samples and checks their counts, move order, ply and game
 * limits, minimum-move filtering and rarity flags. The memory tree is the reference. fileTree
 * saves the same PGN to a file, reopens it, and requires each of four looked-up nodes to equal the
 * memory tree's node. A file tree answers lookups only between open and close.
 */
package it.sytetor.openingtree;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import it.sytetor.chessboard.CompletePosition;
import it.sytetor.chessboard.Move;
import it.sytetor.chessboard.Resolver;

class OpeningTreeTest {

    /**
     * Five games have a decisive or drawn result and one has *. As traced below, the root counts
     * N=5, made of two White wins, two draws and one Black win; getWins and getPairs return 2 and
     * 2. After e4 e5 there are two White wins (Nf3, Nc3) and one draw (Nf3), giving 2 and 1. The *
     * game leaves no node after c4.
     */
    private static final String GAMES = """
            [Result "1-0"]

            1. e4 e5 2. Nf3 1-0

            [Result "0-1"]

            1. e4 c5 0-1

            [Result "1/2-1/2"]

            1. d4 d5 1/2-1/2

            [Result "1-0"]

            1. e4 e5 2. Nc3 1-0

            [Result "1/2-1/2"]

            1. e4 e5 2. Nf3 1/2-1/2

            [Result "*"]

            1. c4 *
            """;

    @TempDir
    Path dir;

    private static InputStream stream(String pgn) {
        return new ByteArrayInputStream(pgn.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Resolves each SAN move against the position it is played from, so a lookup uses exactly the
     * position reached, including side to move and clocks.
     */
    private static CompletePosition after(String... notations) throws Exception {
        CompletePosition position = new CompletePosition();
        for (String notation : notations) {
            Resolver.executeMove(position, Resolver.getMoveFromNotation(position, notation));
        }
        return position;
    }

    @Test
    void memoryTree() throws Exception {
        List<String> log = new ArrayList<>();
        // The second argument caps stored plies and the third limits games. With the third set to
        // 1, the root counts one game; with -1, all five counted games reach the root.
        OpeningTreeMemoryImpl tree = OpeningTreeMemoryImpl.loadOpeningTree(stream(GAMES), 10, -1, log::add);
        assertFalse(log.isEmpty());
        // The cap is 10, but the longest game here has 3 plies (e4 e5 Nf3), so the stored depth is
        // 3.
        assertEquals(3, tree.getMaxPly());
        OpeningNode root = tree.getOpeningNode(new CompletePosition());
        assertEquals(5, root.getN());
        assertEquals(2, root.getWins());
        assertEquals(2, root.getPairs());
        OpeningMove[] moves = root.getMoves();
        // e4, from four games, is ordered before d4, from one.
        assertEquals(2, moves.length);
        assertEquals("e4", moves[0].getNotation());
        assertEquals("e2e4", moves[0].getShortNotation());
        assertEquals(4, moves[0].getN());
        assertEquals(4, moves[0].getChildNode().getN());
        assertEquals("d4", moves[1].getNotation());
        OpeningNode afterE5 = tree.getOpeningNode(after("e4", "e5"));
        assertEquals(2, afterE5.getWins());
        assertEquals(1, afterE5.getPairs());
        assertEquals("Nf3", afterE5.getMoves()[0].getNotation());
        assertEquals(2, afterE5.getMoves().length);
        assertNull(tree.getOpeningNode(after("c4")));

        // With a minimum of 2 games per move, d4 (one game) is filtered out and only e4 remains.
        tree.setMinMoves(2);
        assertEquals(1, tree.getOpeningNode(new CompletePosition()).getMoves().length);
        assertEquals(1, OpeningTreeMemoryImpl.loadOpeningTree(stream(GAMES), 10, 1, null).getOpeningNode(new CompletePosition()).getN());
        // A ply cap of 1 stores only first moves, so the position after two plies has no node.
        assertNull(OpeningTreeMemoryImpl.loadOpeningTree(stream(GAMES), 1, -1, null).getOpeningNode(after("e4", "e5")));
    }

    @Test
    void fileTree() throws Exception {
        Path pgn = dir.resolve("games.pgn");
        Files.writeString(pgn, GAMES);
        Path file = dir.resolve("games.cot");
        OpeningTreeFileImpl.saveOpeningTree(pgn, file, 10, -1, null);
        OpeningTreeFileImpl tree = OpeningTreeFileImpl.loadOpeningTree(file);
        OpeningTreeMemoryImpl memory = OpeningTreeMemoryImpl.loadOpeningTree(pgn, 10, -1, null);
        // open must come before lookups; once close has run, getOpeningNode throws
        // OpeningTreeException.
        tree.open();
        assertEquals(3, tree.getMaxPly());
        for (CompletePosition position : new CompletePosition[] {new CompletePosition(), after("e4"), after("e4", "e5"), after("d4", "d5")}) {
            assertEquals(memory.getOpeningNode(position), tree.getOpeningNode(position), position.getFen());
        }
        assertNull(tree.getOpeningNode(after("c4")));
        tree.close();
        assertThrows(OpeningTreeException.class, () -> tree.getOpeningNode(new CompletePosition()));
        // a maxPly that no game can be stored with is the caller's error, and no file is written
        assertThrows(IllegalArgumentException.class, () -> OpeningTreeFileImpl.saveOpeningTree(pgn, dir.resolve("none.cot"), 100, -1, null));
        assertFalse(Files.exists(dir.resolve("none.cot")));
    }

    @Test
    void rarityUsesThePlyInTheGame() throws Exception {
        // after 1.e4 e5 2.Nf3 (ply 3, half-move clock 1) d6 is played in 5 games of 100
        String pgn = "[Result \"1-0\"]\n\n1. e4 e5 2. Nf3 Nc6 1-0\n\n".repeat(95) + "[Result \"0-1\"]\n\n1. e4 e5 2. Nf3 d6 0-1\n\n".repeat(5);
        OpeningTreeMemoryImpl tree = OpeningTreeMemoryImpl.loadOpeningTree(stream(pgn), 10, -1, null);
        // With default settings, d6 (5 games of 100 at this point) is not flagged. Raising
        // baseThreshold to 0.2 flags d6 but still not Nc6, which has 95.
        tree.setOpeningMovesRarityConfigurator(new OpeningMovesRarityConfigurator());
        OpeningMove[] moves = tree.getOpeningNode(after("e4", "e5", "Nf3")).getMoves();
        assertEquals("d6", moves[1].getNotation());
        assertFalse(moves[1].isRarity());
        tree.setOpeningMovesRarityConfigurator(new OpeningMovesRarityConfigurator(new OpeningMovesRarityConfigurator.Builder().baseThreshold(0.2)));
        moves = tree.getOpeningNode(after("e4", "e5", "Nf3")).getMoves();
        assertFalse(moves[0].isRarity());
        assertTrue(moves[1].isRarity());
    }

    @Test
    void fileKeepsMoreThan127Moves() throws Exception {
        // White has 218 legal moves here. Each one becomes a one-ply game from this FEN, so the
        // root node must keep 218 moves, more than a signed byte can count.
        String fen = "R6R/3Q4/1Q4Q1/4Q3/2Q4Q/Q4Q2/pp1Q4/kBNN1KB1 w - - 0 1";
        Move[] legal = Resolver.getMoves(new CompletePosition(fen));
        StringBuilder pgn = new StringBuilder();
        for (Move move : legal) {
            pgn.append("[SetUp \"1\"]\n[FEN \"").append(fen).append("\"]\n[Result \"1-0\"]\n\n1. ").append(move.getNotation()).append(" 1-0\n\n");
        }
        Path file = dir.resolve("many.cot");
        // A ply cap of 1 is enough because every generated game is a single move.
        OpeningTreeFileImpl.saveOpeningTree(stream(pgn.toString()), file, 1, -1, null);
        OpeningTreeFileImpl tree = OpeningTreeFileImpl.loadOpeningTree(file);
        tree.open();
        assertEquals(218, legal.length);
        assertEquals(218, tree.getOpeningNode(new CompletePosition(fen)).getMoves().length);
        tree.close();
    }
}
