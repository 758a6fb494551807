/*
 * Drives Sharper against two real child processes. The first is a second JVM that answers perft,
 * divide and FEN requests for the start position. The second is a shell script whose output mixes
 * a move line with blank and summary lines, so divide must keep only the move counts.
 */
package it.sytetor.chessboard;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SharperTest {

    @Test
    void perftDivideAndFenThroughTheEngineProcess() throws Exception {
        // Reuses the running JVM's executable and class path, so the child process needs nothing
        // installed beyond the test classes.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Sharper sharper = new Sharper(new String[] {java, "-cp", System.getProperty("java.class.path"), "sharper.SharperStandIn"});
        assertEquals(8902, sharper.perft(CompletePositionTest.START, 3));
        Map<String, Long> divide = sharper.divide(CompletePositionTest.START, 2);
        assertEquals(20, divide.size());
        assertEquals(20, divide.get("e2e4"));
        // Each of the 20 first moves has 20 replies, so the divide counts at depth 2 add up to
        // 400.
        assertEquals(400, divide.values().stream().mapToLong(Long::longValue).sum());
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", sharper.fen(CompletePositionTest.START, "e2e4"));
    }

    @Test
    void divideSkipsLinesThatAreNotMoves() throws Exception {
        // an engine that prints an empty line and a timing line among its moves, then reads setboard, divide and quit
        Sharper sharper = new Sharper(new String[] {"/bin/sh", "-c", "printf '\\ne2e4 20\\nTime: 0.01\\nMoves: 1\\n'; head -n 3 > /dev/null"});
        assertEquals(Map.of("e2e4", 20L), sharper.divide(CompletePositionTest.START, 2));
    }
}
