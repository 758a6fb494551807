/*
 * Declares the commands every engine state answers: a readiness check, searches from a FEN
 * position bounded by clock, fixed time, depth, node count or nothing, optionally limited to given
 * moves, plus stop and quit.
 */
package it.sytetor.uci;

interface StateCommands {

    boolean isReady();

    void searchMove(
            String fen,
            int wtime,
            int btime,
            int winc,
            int binc,
            int movestogo) throws EngineException;

    void searchMoveTimeLimit(String fen, String[] moves,
       int millis) throws EngineException;

    void searchMovePliesLimit(String fen, String[] moves,
      int plies) throws EngineException;

    void searchMoveNodeLimit(String fen, String[] moves,
           long nodes) throws EngineException;

    void searchInfiniteMove(String fen, String[] moves) throws EngineException;

    void stop() throws EngineException;

    void quit();

}
