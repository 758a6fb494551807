/*
 * Idle state in which the engine accepts searches. Each search method builds a UCI go command, and
 * searchMoveCommand then switches the engine to SEARCHING and sends the position followed by go.
 * stop has no effect here. quit moves the engine to END, stops the reading side and sends quit
 * before the engine is shut down.
 */
package it.sytetor.uci;

import it.ghero.commons.ArrayLib;

import java.io.IOException;

final class StateReady extends State {

 /**
   * Condizione, il motore è pronto per accettare richieste di ricerca.
   */
    StateReady(Engine engine) {
        super("READY", engine);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void searchMove(
            String fen,
            int wtime,
            int btime,
            int winc,
            int binc,
            int movestogo) throws EngineException {

        // Clock search with no move restriction: wtime and btime are always sent, while the
        // increments and movestogo appear only when positive. wtime 60000, btime 55000, winc 0,
        // binc 2000 and movestogo 0 give "go wtime 60000 btime 55000 binc 2000".
        StringBuilder goCommand = getGoCommand();
        goCommand.append(" wtime ").append(wtime);
        goCommand.append(" btime ").append(btime);
        if (winc > 0) {
            goCommand.append(" winc ").append(winc);
        }
        if (binc > 0) {
            goCommand.append(" binc ").append(binc);
        }
        if (movestogo > 0) {
            goCommand.append(" movestogo ").append(movestogo);
        }
        searchMoveCommand(fen, goCommand, null);
    }

    @Override
    public void searchMoveTimeLimit(String fen, String[] moves,
            int millis) throws EngineException {

        StringBuilder goCommand = getGoCommand();
        goCommand.append(" movetime ").append(millis);
        searchMoveCommand(fen, goCommand, moves);
    }

    @Override
    public void searchMovePliesLimit(String fen, String[] moves,
            int plies) throws EngineException {

        StringBuilder goCommand = getGoCommand();
        goCommand.append(" depth ").append(plies);
        searchMoveCommand(fen, goCommand, moves);
    }

    @Override
    public void searchMoveNodeLimit(String fen, String[] moves,
            long nodes) throws EngineException {

        StringBuilder goCommand = getGoCommand();
        goCommand.append(" nodes ").append(nodes);
        searchMoveCommand(fen, goCommand, moves);
    }

    @Override
    public void searchInfiniteMove(String fen, String[] moves) throws EngineException {
        StringBuilder goCommand = getGoCommand();
        goCommand.append(" infinite");
        searchMoveCommand(fen, goCommand, moves);
    }

    /**
     * Starts every go line. A node cap from the process description is added to every search
     * type, so a cap of 500000 yields "go nodes 500000" ahead of the caller's own limits.
     */
    private StringBuilder getGoCommand() {
        StringBuilder goCommand = new StringBuilder();
        goCommand.append("go");
        Integer goCommandMaxNodes =
                this.engine.getEngineProcessDescription().
                getGoCommandMaxNodes();
        if (goCommandMaxNodes != null) {
            goCommand.append(" nodes ").append(goCommandMaxNodes);
        }

        return goCommand;
    }

    /**
     * A non-null moves array adds searchmoves, formatted by ArrayLib, after the limits: the engine
     * reads every word after searchmoves as a move.
     */
    private void searchMoveCommand(String fen, StringBuilder goCommand, String[] moves) throws EngineException {
        if (moves != null) {
            goCommand.append(" searchmoves ");
            goCommand.append(ArrayLib.toString(moves, null, null, " ", null, null));
        }
        // The state changes before anything is written, so replies to go are handled by the
        // searching state. If either write fails, the IOException is wrapped in EngineException
        // with the state already SEARCHING.
        this.engine.clearEngineInfo();
        this.engine.setState("SEARCHING");
        try {
            this.engine.sendMessage("position fen " + fen);
        } catch (IOException e) {
            throw new EngineException(e);
        }
        try {
            this.engine.sendMessage(goCommand.toString());
        } catch (IOException e) {
            throw new EngineException(e);
        }

    }

    @Override
    public void stop() {
        // Non serve a nulla;
    }

    @Override
    public void quit() {
        this.engine.setState("END");
        // L'engine è arrivato a fine vita, termina i thread relativi.
        this.engine.stopReading();
        // If writing quit fails, the method returns without calling engine.quit(false).
        try {
            this.engine.sendMessage("quit");
        } catch (IOException e) {
            return;
        }
        this.engine.quit(false);
    }

}
