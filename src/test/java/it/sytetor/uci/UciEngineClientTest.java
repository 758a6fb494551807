/*
 * Runs UciEngineClient against a real engine at a fixed path and against shell scripts that speak
 * UCI. The tests cover start-up and the engine's identity and options, options read from a
 * properties file, and searches limited by time, depth, nodes or a move list. They also cover stop
 * timing, infinite searches reported through a listener, analysis states, engines that cannot
 * start or that die mid-search, and a closed client. Setting the process description is what
 * starts the engine, so loggers and listeners are set before it.
 */
package it.sytetor.uci;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import it.sytetor.chessboard.CompletePosition;
import it.sytetor.chessboard.Resolver;

/**
 * On the class, the timeout applies to each test, so a hung engine fails that test after 60
 * seconds.
 */
@Timeout(60)
class UciEngineClientTest {

    private static final String STOCKFISH = "/usr/games/stockfish";
    private static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    /**
     * JUnit makes a new instance for each test, so each test has its own client and lists. The
     * lists are thread-safe, so callbacks from a thread other than the test's can add while the
     * test reads.
     */
    private final UciEngineClient client = new UciEngineClient();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final List<String> states = new CopyOnWriteArrayList<>();

    @TempDir
    Path dir;

    /**
     * closedClientRefusesSearches has already closed the client, so close must allow a second
     * call.
     */
    @AfterEach
    void close() {
        client.close();
    }

    /**
     * The logger goes first so the uci handshake is logged. setEngineProcessDescription then
     * starts the engine and throws EngineException if that fails.
     */
    private void startStockfish() throws EngineException {
        client.setEngineLogger(log::add);
        client.setSearchTimeLimits(0, 30000);
        client.setEngineProcessDescription(new EngineProcessDescription("Stockfish", new String[] {STOCKFISH}));
    }

    private static void assertLegal(String fen, String move) throws Exception {
        // A coordinate move counts as legal when Resolver finds it in the position; the move text
        // is the failure message.
        assertNotNull(Resolver.getMoveFromShortNotation(new CompletePosition(fen), move), move);
    }

    @Test
    void startAndDescribe() throws Exception {
        startStockfish();
        assertEquals("Stockfish 15.1", client.getName());
        assertEquals("the Stockfish developers (see AUTHORS file)", client.getAuthor());
        EngineOption hash = Arrays.stream(client.getOptions()).filter(o -> o.getName().equals("Hash")).findFirst().orElseThrow();
        assertEquals(EngineOption.SPIN, hash.getType());
        assertEquals("16", hash.getDefaultValue());
        assertEquals(1, hash.getMin());
        assertEquals(33554432, hash.getMax());
        EngineOption clearHash = Arrays.stream(client.getOptions()).filter(o -> o.getName().equals("Clear Hash")).findFirst().orElseThrow();
        assertEquals(EngineOption.BUTTON, clearHash.getType());
        // Lines sent to the engine are logged with ">>>  " and replies with "<<<  ", each marker
        // followed by two spaces.
        assertTrue(log.contains(">>>  uci") && log.contains("<<<  uciok") && log.contains(">>>  isready"));
    }

    @Test
    void describeFromPropertiesFile() throws Exception {
        // ENGINE_PROCESS is a relative name, resolved against the properties file's directory, as
        // the first command element shows.
        Files.createSymbolicLink(dir.resolve("engine"), Path.of(STOCKFISH));
        Path properties = dir.resolve("engine.properties");
        // ENGINE_OPTION_ entries become setoption commands. ENGINE_goCommandMaxNodes adds a node
        // limit to every go, even a depth search, giving "go nodes 5000 depth 30".
        Files.writeString(properties, "ENGINE_NAME=Stockfish\nENGINE_PROCESS=engine\nENGINE_OPTION_MultiPV=2\nENGINE_goCommandMaxNodes=5000\n");
        EngineProcessDescription description = new EngineProcessDescription(properties.toFile());
        assertEquals(dir.resolve("engine").toString(), description.getCommandArray()[0]);
        client.setEngineLogger(log::add);
        client.setEngineProcessDescription(description);
        assertLegal(START, client.searchMovePliesLimit(START, null, 30));
        assertTrue(log.contains(">>>  setoption name MultiPV value 2"), log.toString());
        assertTrue(log.contains(">>>  go nodes 5000 depth 30"), log.toString());

        // A description without ENGINE_NAME, or whose executable does not exist, fails when it is
        // built, before any process starts.
        Files.writeString(properties, "ENGINE_PROCESS=engine\n");
        assertThrows(EngineDefinitionException.class, () -> new EngineProcessDescription(properties.toFile()));
        Files.writeString(properties, "ENGINE_NAME=Stockfish\nENGINE_PROCESS=missing\n");
        assertThrows(EngineDefinitionException.class, () -> new EngineProcessDescription(properties.toFile()));
    }

    @Test
    void searchUnderEachLimit() throws Exception {
        startStockfish();
        assertLegal(START, client.searchMove(START, 2000, 2000, 100, 100, 30));
        assertLegal(START, client.searchMoveTimeLimit(START, null, 100));
        assertLegal(START, client.searchMovePliesLimit(START, null, 5));
        assertLegal(START, client.searchMoveNodesLimit(START, null, 10000));
        // Ra8 is mate at once against the king boxed in by its own pawns, so a depth-5 search must
        // return a1a8.
        assertEquals("a1a8", client.searchMovePliesLimit("6k1/5ppp/8/8/8/8/8/R3K3 w - - 0 1", null, 5));
    }

    @Test
    void searchAmongGivenMoves() throws Exception {
        startStockfish();
        assertTrue(List.of("e2e4", "d2d4").contains(client.searchMovePliesLimit(START, new String[] {"e2e4", "d2d4"}, 8)));
        // With a single allowed move, the search must return it whatever its quality.
        assertEquals("a2a3", client.searchMoveTimeLimit(START, new String[] {"a2a3"}, 100));
        assertEquals("h2h3", client.searchMoveNodesLimit(START, new String[] {"h2h3"}, 5000));
        assertTrue(log.contains(">>>  go depth 8 searchmoves e2e4 d2d4"), log.toString());
    }

    @Test
    void stopSentInTime() throws Exception {
        startStockfish();
        // With these limits, a 60-second time request returns in under 5 seconds, so the client
        // cuts the search short well before the requested time. A pair of equal limits is
        // rejected.
        client.setSearchTimeLimits(300, 10000);
        long start = System.currentTimeMillis();
        assertLegal(START, client.searchMoveTimeLimit(START, null, 60000));
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertThrows(IllegalArgumentException.class, () -> client.setSearchTimeLimits(500, 500));
    }

    @Test
    void infiniteSearchUntilStop() throws Exception {
        startStockfish();
        CompletableFuture<String> move = new CompletableFuture<>();
        // An infinite search returns at once and delivers its move to the listener. While it runs,
        // starting another search throws IllegalStateException.
        client.searchInfiniteMove(START, null, listener(move));
        assertThrows(IllegalStateException.class, () -> client.searchMovePliesLimit(START, null, 1));
        Thread.sleep(300);
        // After 300 ms the infinite search still has no move; only stop ends it.
        assertFalse(move.isDone());
        client.stop();
        assertLegal(START, move.get(10, TimeUnit.SECONDS));
        // After stop, waitForReady syncs with the engine before the next search is sent.
        client.waitForReady();
        assertTrue(client.isReady());
        assertLegal(START, client.searchMovePliesLimit(START, null, 3));
    }

    /**
     * Turns the listener callbacks into a future: a best move completes it, and a failure
     * completes it exceptionally, so get throws ExecutionException.
     */
    private static EngineMoveListener listener(CompletableFuture<String> move) {
        return new EngineMoveListener() {
            @Override
            public void onEngineMove(String bestMove) {
                move.complete(bestMove);
            }

            @Override
            public void onEngineFailure(Exception exception) {
                move.completeExceptionally(exception);
            }
        };
    }

    @Test
    void analysisLinesInAlgebraicNotation() throws Exception {
        EngineProcessDescription description = new EngineProcessDescription("Stockfish", new String[] {STOCKFISH});
        description.setOption(UciOptions.MULTIPV, "2");
        client.setEngineAnalysisStateListener(state -> states.add(state.getDescription()));
        client.setEngineProcessDescription(description);
        client.searchMovePliesLimit(START, null, 6);
        String last = states.get(states.size() - 1);
        // A state lists each multipv line with its principal variation in numbered SAN and its
        // score. White's moves are written "1.e4" and Black's "1..e5". activeColor 0 is White to
        // move at the start.
        assertTrue(last.matches("info activeColor 0 depth 6 multipv 1 1\\.\\S+ 1\\.\\.\\S+ .*score cp -?\\d+ multipv 2 1\\.\\S+ .*score cp -?\\d+"), last);
        assertTrue(states.get(0).startsWith("info activeColor 0 depth 1 multipv 1 1."), states.get(0));
    }

    @Test
    void moreThanTenAnalysisLines() throws Exception {
        EngineProcessDescription description = new EngineProcessDescription("Stockfish", new String[] {STOCKFISH});
        description.setOption(UciOptions.MULTIPV, "12");
        client.setEngineAnalysisStateListener(state -> states.add(state.getDescription()));
        client.setEngineProcessDescription(description);
        client.searchMovePliesLimit(START, null, 2);
        // Splitting on "multipv " gives one piece more than there are lines. Twelve lines also
        // means two-digit line numbers must parse.
        assertEquals(12, states.get(states.size() - 1).split("multipv ").length - 1, states.toString());
    }

    @Test
    void sameSearchTwiceIsReportedTwice() throws Exception {
        client.setEngineAnalysisStateListener(state -> states.add(state.getDescription()));
        startStockfish();
        client.searchMovePliesLimit(START, null, 1);
        int first = states.size();
        assertTrue(first > 0);
        // Repeating the same position and depth must produce new states, not be suppressed as a
        // duplicate of the previous search.
        client.searchMovePliesLimit(START, null, 1);
        assertTrue(states.size() > first);
    }

    @Test
    void boundsLongNodeCountsAndComboOptions() throws Exception {
        // For each go, the script prints an info string line, a depth 4 line with a node count
        // above the int range, and a depth 5 line with seldepth, a lowerbound score and another
        // large node count.
        String script = """
                while read cmd; do
                  case "$cmd" in
                    uci) echo "id name Scripted"; echo "option name Style type combo default Normal var Solid var Normal var Risky"; echo uciok;;
                    isready) echo readyok;;
                    go*) echo "info string book move at depth three"
                         echo "info depth 4 nodes 3000000000 score cp 20 pv d2d4"
                         echo "info depth 5 seldepth 7 score cp 30 lowerbound nodes 3100000000 pv e2e4 e7e5"
                         echo "bestmove e2e4";;
                    quit) exit 0;;
                  esac
                done
                """;
        client.setEngineAnalysisStateListener(state -> states.add(state.getDescription()));
        client.setEngineProcessDescription(new EngineProcessDescription("Scripted", new String[] {"/bin/sh", "-c", script}));
        EngineOption style = client.getOptions()[0];
        assertEquals("Style", style.getName());
        assertEquals(EngineOption.COMBO, style.getType());
        assertEquals("Normal", style.getDefaultValue());
        assertArrayEquals(new String[] {"Solid", "Normal", "Risky"}, style.getValues());
        assertEquals("e2e4", client.searchMovePliesLimit(START, null, 5));
        // Exactly two states appear. The info string line yields none, node counts, seldepth and
        // the bound marker are left out, and the coordinate moves become numbered SAN.
        assertEquals(List.of("info activeColor 0 depth 4 pv 1.d4 score cp 20", "info activeColor 0 depth 5 pv 1.e4 1..e5 score cp 30"), states);
    }

    @Test
    void engineThatCannotStart() {
        // A missing executable and a process that exits without the handshake both fail, and the
        // client then reports no engine name.
        assertThrows(EngineException.class,
                () -> client.setEngineProcessDescription(new EngineProcessDescription("none", new String[] {dir.resolve("none").toString()})));
        assertThrows(EngineException.class, () -> client.setEngineProcessDescription(new EngineProcessDescription("true", new String[] {"/bin/true"})));
        assertNull(client.getName());
    }

    @Test
    void engineDyingDuringSearchIsReplaced() throws Exception {
        startStockfish();
        CompletableFuture<String> move = new CompletableFuture<>();
        client.searchInfiniteMove(START, null, listener(move));
        // Forcibly kills any descendant process whose command contains the engine's name. The
        // pending search fails through the listener, and the next search succeeds on a replacement
        // engine.
        ProcessHandle.current().descendants().filter(p -> p.info().command().orElse("").contains("stockfish"))
                .forEach(ProcessHandle::destroyForcibly);
        assertThrows(ExecutionException.class, () -> move.get(10, TimeUnit.SECONDS));
        assertLegal(START, client.searchMovePliesLimit(START, null, 3));
    }

    @Test
    void closedClientRefusesSearches() throws Exception {
        startStockfish();
        client.close();
        // After close, searches throw EngineException and the engine name reads null.
        assertThrows(EngineException.class, () -> client.searchMovePliesLimit(START, null, 1));
        assertNull(client.getName());
    }
}
