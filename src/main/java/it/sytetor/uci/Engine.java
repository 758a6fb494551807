/*
 * Wraps one UCI engine child process. init launches it from an EngineProcessDescription, starts a
 * reader thread and sends "uci"; after that, incoming lines go through receiveMessage to whichever
 * State object is current. Public commands such as searchMove, stop and quit are forwarded to the
 * current state while holding this Engine's monitor, which setState also takes, so another thread
 * cannot switch the state in the middle of a command. Info reports arrive one at a time through
 * notifyEngineInfo, which merges them into a single EngineInfo and notifies the listener once a
 * full set of multipv lines is valid. quit(boolean) stops reading and ends the process.
 */
package it.sytetor.uci;

import it.ghero.commons.ArrayLib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an engine process and manage all related states.
 *
 */
final class Engine implements StateCommands {

    //
    // Constants that uniquely identify the engine state.
    //

    static final String BEGIN = "BEGIN";
    static final String READY = "READY";
    static final String SEARCHING = "SEARCHING";
    static final String END = "END";

    /**
     * Poll period in milliseconds, used by both waitForReady and quit.
     */
    private static final int WAIT_INTERVAL = 10;

    private static final int WAIT_FOR_INTERVAL_TIME = 10; // millis
    /**
     * Upper bound on how long a non-forced quit waits for the process to exit before destroying
     * it.
     */
    private static final int WAIT_FOR_MAX_TIME = 3000; // millis

    // Prefix used to identify message send to engine.
    private static final String SEND_PREFIX = ">>>  ";
    // Prefix used to identify message received from engine.
    private static final String RECEIVE_PREFIX = "<<<  ";

    //
    // Members
    //

    private final EngineProcessDescription engineProcessDescription;

    /**
     * Optional: when it is null, protocol traffic is not logged.
     */
    private EngineLogger engineLogger;

    private EngineListener engineListener;

    //
    // Engine data members
    //
    private Process process;

    private OutputStream outputStream;

    /**
     * Set true once the process and both streams exist, and set false on every quit path. When it
     * is false, receiveMessage drops input and waitForReady fails.
     */
    private boolean running;

    private ReadEngineMessageThread readEngineMessageThread;

    /**
     * Keyed by each state's getName() and filled once in init, before the process is started.
     */
    private final Map<String, State> stateMap = new HashMap<String, State>();

    /**
     * Guarded by this object's monitor, because command callers and the message path both read it.
     */
    private State currentState;

    private String name = null;

    private String author = null;

    private final List<EngineOption> options = new ArrayList<EngineOption>();

    //
    // To manage engine info
    //
    private final EngineInfo engineInfo;
    /**
     * Row k-1 holds k lines and serves a MultiPV setting of k; there are 10 rows, or as many as a
     * larger MultiPV setting asks for. The rows are allocated once and reused for every report.
     */
    private final EngineInfo.EngineInfoLine[][] engineInfoLinesBuffer;
    /**
     * Expected number of lines in each info set; it comes from the MultiPV option and defaults to
     * 1.
     */
    private int multiPV;
    /**
     * The 1-based multipv index of the last line received in the open set, or -1 when no set is
     * open.
     */
    private int multipvRunning = -1;

    /**
     * The value last sent to the listener, passed back as the previous value on the next
     * notification; it is null before the first notification.
     */
    private EngineInfo engineInfoNotifiedPrec = null;

    //
    // Constructors
    //

    Engine(EngineProcessDescription engineProcessDescription) {

        this.engineProcessDescription = engineProcessDescription;

        engineInfo = new EngineInfo();
        multiPV = 1;

        // The option value is stored as a string, so a non-numeric value makes Integer.parseInt
        // throw NumberFormatException from the constructor.
        String multipvValueAsString
                = engineProcessDescription.getOptions().get("MultiPV");
        if (multipvValueAsString != null) {
            multiPV = Integer.parseInt(multipvValueAsString);
        }
        engineInfoLinesBuffer = new EngineInfo.EngineInfoLine[Math.max(10, multiPV)][];

        // Each row i gets i+1 line objects; for example, row 2 gets three.
        for (int i = 0; i < engineInfoLinesBuffer.length; i++) {

            engineInfoLinesBuffer[i] = new EngineInfo.EngineInfoLine[i + 1];

            for (int j = 0; j < engineInfoLinesBuffer[i].length; j++) {
                engineInfoLinesBuffer[i][j] = new EngineInfo.EngineInfoLine();
            }
        }
    }

    EngineProcessDescription getEngineProcessDescription() {
        return engineProcessDescription;
    }

    //
    // Init method
    //
    void init(EngineLogger engineLogger, EngineListener engineListener) throws EngineException {

        this.engineLogger = engineLogger;

        this.engineListener = engineListener;

        // The states are registered and BEGIN is selected before the process starts, so the first
        // messages from the engine already find a current state.
        addState(new StateBegin(this));
        addState(new StateReady(this));
        addState(new StateSearching(this));
        addState(new StateEnd(this));

        setState(BEGIN);

        try {

            String[] commandArray = engineProcessDescription.getCommandArray();
            String[] environment = engineProcessDescription.getEnvironment();
            String workingDir = engineProcessDescription.getWorkingDir();
            // A null working directory makes exec use this process's current directory.
            File workingDirectory = (workingDir != null) ? new File(workingDir) : null;

            process = Runtime.getRuntime().exec(commandArray, environment, workingDirectory);

            final InputStream inputStream = process.getInputStream();
            outputStream = process.getOutputStream();

            if (inputStream == null || outputStream == null) {
                throw new IllegalStateException();
            }

            // Set before the reader thread starts so that receiveMessage does not drop the
            // engine's first replies.
            running = true;

            readEngineMessageThread = new ReadEngineMessageThread(this, process, inputStream);
            readEngineMessageThread.start();

            // Opens the UCI handshake; the engine's replies are handled by the current state.
            sendMessage("uci");

        } catch (Exception e) {
            throw new EngineException(e);
        }
    }

    //
    // Set and get state methods
    //

    private void addState(State state) {
        stateMap.put(state.getName(), state);
    }

    private State getState() {
        // Synchronized so that a state set by one thread is seen when messages are processed on
        // another.
        synchronized (this) {
            return currentState;
        }
    }

    void setState(String name) {
        synchronized (this) {
            currentState = stateMap.get(name);
        }
    }

    //
    // Get methods for engine data members
    //
    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    String getAuthor() {
        return author;
    }

    void setAuthor(String author) {
        this.author = author;
    }

    void addOption(EngineOption option) {
        options.add(option);
    }

    EngineOption[] getOptions() {
        return ArrayLib.getArray(options, EngineOption.class);
    }

    //
    // StateCommands implementation.
    //

    @Override
    public boolean isReady() {
        synchronized (this) {
            return currentState.isReady();
        }
    }

    void waitForReady() throws EngineException {
        waitForReady(0);
    }

    /**
     * Polls every WAIT_INTERVAL ms until the current state reports ready. A timeout of 0 or less
     * waits indefinitely; otherwise, once timeout ms have passed, the process is force-quit and
     * EngineException is thrown. It fails at once if the engine is no longer running, and on
     * interrupt it restores the interrupt flag before throwing.
     */
    void waitForReady(int timeout) throws EngineException {

        long start = System.currentTimeMillis();

        while (!isReady()) {

            if (!isRunning()) {
                throw new EngineException();
            }

            try {
                Thread.sleep(WAIT_INTERVAL);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new EngineException(e);
            }

            if (timeout > 0 && (System.currentTimeMillis() - start) > timeout) {
                quit(true);
                throw new EngineException();
            }
        }
    }

    void notifyEngineMove(String move) {
        engineListener.onEngineMove(move);
    }

    /**
     * Each search starts from a clean slate: nothing notified yet and no multipv set open.
     */
    void clearEngineInfo() {
        engineInfoNotifiedPrec = null;
        multipvRunning = -1;
    }

    void notifyEngineInfo(SingleEngineInfo singleEngineInfo) {

        if (singleEngineInfo.getDepth() != null) {
            engineInfo.setDepth(singleEngineInfo.getDepth());
        }

        if (singleEngineInfo.getNodes() != null) {
            engineInfo.setNodes(singleEngineInfo.getNodes());
        }

        if (singleEngineInfo.getCurrentMove() != null) {
            engineInfo.setCurrentMove(singleEngineInfo.getCurrentMove());
        }

        if (singleEngineInfo.getCurrentMoveNumber() != null) {
            engineInfo.setCurrentMoveNumber(singleEngineInfo.getCurrentMoveNumber());
        }

        if (singleEngineInfo.getHashFull() != null) {
            engineInfo.setHashFull(singleEngineInfo.getHashFull());
        }

        if (singleEngineInfo.getNodesPerSeconds() != null) {
            engineInfo.setNodesPerSeconds(singleEngineInfo.getNodesPerSeconds());
        }

        // Lines are collected per multipv index and notified when the set is complete.
        int pv = singleEngineInfo.getMultipv();
        if (pv == -1) {

            if (multipvRunning != -1) {
                engineInfo.setLines(engineInfoLinesBuffer[multipvRunning - 1]);
                notifyEngineInfo();
            }

            multipvRunning = pv;
        } else {

            if (pv == 1 && multipvRunning != -1) {
                engineInfo.setLines(engineInfoLinesBuffer[multipvRunning - 1]);
                notifyEngineInfo();
            }

            multipvRunning = pv;

            // Line pv is written into every buffer row long enough to hold it, so whichever row is
            // flushed later has current data.
            for (int i = 0; i < multiPV; i++) {

                EngineInfo.EngineInfoLine[] engineInfoLines = engineInfoLinesBuffer[i];
                if (pv <= engineInfoLines.length) {
                    EngineInfo.EngineInfoLine engineInfoLine = engineInfoLines[pv - 1];
                    updateEngineInfoLine(engineInfoLine, singleEngineInfo);
                }
            }

            // The set is complete: it is flushed and no set remains open.
            if (pv == multiPV) {
                engineInfo.setLines(engineInfoLinesBuffer[multiPV - 1]);
                notifyEngineInfo();
                multipvRunning = -1;
            }
        }
    }

    /**
     * The line is cleared first, so fields missing from this message become null. Score and mate
     * exclude each other, and if a message carries both, mate wins because it is applied last.
     */
    private void updateEngineInfoLine(EngineInfo.EngineInfoLine engineInfoLine,
                                      SingleEngineInfo singleEngineInfo) {

        engineInfoLine.clear();

        if (singleEngineInfo.getMoves() != null) {
            engineInfoLine.setMoves(singleEngineInfo.getMoves());
        }

        if (singleEngineInfo.getScore() != null) {
            engineInfoLine.setScore(singleEngineInfo.getScore());
            engineInfoLine.setMateInMoves(null);
        }

        if (singleEngineInfo.getMateInMoves() != null) {
            engineInfoLine.setScore(null);
            engineInfoLine.setMateInMoves(singleEngineInfo.getMateInMoves());
        }

        if (singleEngineInfo.getWDL() != null) {
            engineInfoLine.setWDL(singleEngineInfo.getWDL());
        }
    }

    // Notifies the listener only when all lines are valid.
    private synchronized void notifyEngineInfo() {

        EngineInfo.EngineInfoLine[] lines = engineInfo.getLines();
        if (lines == null || lines.length <= 0) {
            return;
        }

        boolean valid = true;
        for (EngineInfo.EngineInfoLine line : lines) {
            if (!line.isValid()) {
                valid = false;
                break;
            }
        }
        if (!valid) {
            return;
        }

        // The listener receives the live EngineInfo together with the previous value. A new
        // EngineInfo built from the current one then becomes the next previous value.
        engineListener.onEngineInfo(engineInfo, engineInfoNotifiedPrec);
        engineInfoNotifiedPrec = new EngineInfo(engineInfo);
    }

    /**
     * Whether a search is allowed, and what it sends, is decided by the current State
     * implementation.
     */
    @Override
    public void searchMove(String fen, int wtime, int btime, int winc, int binc, int movestogo)
            throws EngineException {
        synchronized (this) {
            currentState.searchMove(fen, wtime, btime, winc, binc, movestogo);
        }
    }

    @Override
    public void searchMoveTimeLimit(String fen, String[] moves, int millis) throws EngineException {
        synchronized (this) {
            currentState.searchMoveTimeLimit(fen, moves, millis);
        }
    }

    @Override
    public void searchMovePliesLimit(String fen, String[] moves, int plies)
            throws EngineException {
        synchronized (this) {
            currentState.searchMovePliesLimit(fen, moves, plies);
        }
    }

    @Override
    public void searchMoveNodeLimit(String fen, String[] moves, long nodes)
            throws EngineException {
        synchronized (this) {
            currentState.searchMoveNodeLimit(fen, moves, nodes);
        }
    }

    @Override
    public void searchInfiniteMove(String fen, String[] moves) throws EngineException {
        synchronized (this) {
            currentState.searchInfiniteMove(fen, moves);
        }
    }

    @Override
    public void stop() throws EngineException {
        synchronized (this) {
            currentState.stop();
        }
    }

    @Override
    public void quit() {
        synchronized (this) {
            currentState.quit();
        }
    }

    //
    // Internal methods for protocol communication with engine process.
    //

    private boolean isRunning() {
        return running;
    }

    void sendMessage(String message) throws IOException {

        // Each UCI command is one line ending in "\n"; getBytes() uses the platform default
        // charset.
        String message_LF = message + "\n";

        try {

            outputStream.write(message_LF.getBytes());
            outputStream.flush();

            if (engineLogger != null) {
                engineLogger.log(SEND_PREFIX + message);
            }

        } catch (IOException e) {
            // A failed write means the pipe to the engine is unusable, so the process is destroyed
            // at once before the exception propagates.
            quit(true);
            throw e;
        }
    }

    /**
     * Messages that arrive after quit are dropped. Logging happens after processing, so a message
     * whose handling throws is not logged.
     */
    void receiveMessage(String message) throws Exception {

        if (running) {

            getState().processEngineMessage(message);

            if (engineLogger != null) {
                engineLogger.log(RECEIVE_PREFIX + message);
            }
        }
    }

    void notifyEngineFailure(Exception e) {
        engineListener.onEngineFailure(e);
    }

    void stopReading() {
        if (readEngineMessageThread != null) {
            readEngineMessageThread.stopRunning();
        }
    }

    /**
     * A forced quit destroys the process immediately. Otherwise a StopThread waits for the process
     * to exit on its own, polled every WAIT_INTERVAL ms for up to WAIT_FOR_MAX_TIME, after which
     * the process is destroyed. Reading is stopped first in both cases, and running always ends
     * false.
     */
    void quit(boolean force) {

        // There is no process when init has not run or exec failed, so there is nothing to stop.
        if (process == null) {
            running = false;
            return;
        }

        stopReading();

        if (!force) {
            final StopThread stopThread = new StopThread(process);
            long start = System.currentTimeMillis();
            stopThread.start();
            for (; ; ) {
                if (stopThread.isEnd()) {
                    running = false;
                    return;
                }
                try {
                    Thread.sleep(WAIT_INTERVAL);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    stopThread.interrupt();
                    process.destroy();
                    running = false;
                    return;
                }
                if ((System.currentTimeMillis() - start) > WAIT_FOR_MAX_TIME) {
                    stopThread.interrupt();
                    process.destroy();
                    break;
                }
            }
        } else {
            process.destroy();
        }

        running = false;
    }

    /**
     * Blocks in Process.waitFor on its own thread so that quit can poll with a time limit. The end
     * flag is volatile so that the polling thread sees the update.
     */
    private static final class StopThread extends Thread {

        private final Process process;
        private volatile boolean end;

        StopThread(Process process) {
            this.process = process;
            this.end = false;
        }

        @Override
        public void run() {
            try {
                process.waitFor();
                end = true;
            } catch (InterruptedException e) {
                // Reached when quit interrupts the wait on timeout or on its own interrupt; the
                // process is destroyed here as well.
                process.destroy();
            }
        }

        boolean isEnd() {
            return end;
        }
    }
}
