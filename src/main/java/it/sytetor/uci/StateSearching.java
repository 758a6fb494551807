/*
 * Active-search state: it parses the engine's info lines into one reused SingleEngineInfo and
 * forwards it to the engine. On bestmove it returns the engine to READY and reports the move. stop
 * sends the UCI stop command, which ends the search with a bestmove reply.
 */
package it.sytetor.uci;

import it.sytetor.chessboard.Chess;
import it.ghero.commons.ArrayLib;
import it.ghero.commons.StringLib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class StateSearching extends State {

    private final SingleEngineInfo singleEngineInfo =
            new SingleEngineInfo();
    
    /**
     * Accepts coordinate moves only: four characters forming two squares, like e2e4, or five with
     * a promotion piece letter checked in upper case, like e7e8q. Anything else, including null,
     * is rejected.
     */
    private static boolean isShortNotationString(String shortNotation) {
        if (shortNotation == null) {
            return false;
        }
        if (shortNotation.length() == 4) {
            return Chess.isSquareString(shortNotation.substring(0, 2)) &&
                    Chess.isSquareString(shortNotation.substring(2, 4));
        }
        if (shortNotation.length() == 5) {
            return Chess.isSquareString(shortNotation.substring(0, 2)) &&
                    Chess.isSquareString(shortNotation.substring(2, 4)) &&
                    Chess.isPieceChar(Character.toUpperCase(shortNotation.charAt(4)));
        }
        
        return false;
    }
    
    StateSearching(Engine engine) {
        super("SEARCHING", engine);
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void stop() throws EngineException {
        // Interrompe il calcolo;
        try {
            this.engine.sendMessage("stop");
        } catch (IOException e) {
            throw new EngineException(e);
        }
    }

    @Override
    public void processEngineMessage(String message) {
        boolean isInfo = message.startsWith("info");
        if (isInfo) {
            
            // The same object is cleared for each info line, so fields absent from this line stay
            // unset rather than keeping earlier values.
            singleEngineInfo.clear();
            boolean found = false;
            String[] tokens = StringLib.getTokens(message, ' ');
            int multipv = -1;
            for (int i = 1; i < tokens.length;) {
                String token = tokens[i++];
                switch (token) {
                case "multipv":
                    multipv = Integer.parseInt(tokens[i++]);
                    found = true;
                    break;
                case "depth":
                    singleEngineInfo.setDepth(Integer.valueOf(tokens[i++]));
                    found = true;
                    break;
                case "nodes":
                    singleEngineInfo.setNodes(Long.valueOf(tokens[i++]));
                    found = true;
                    break;
                case "pv": {
                	if (multipv == -1 ) {
                		multipv = 1;
                	}
                    List<String> moveList = new ArrayList<>();
                    // The pv consumes tokens only while they look like moves, so a keyword that
                    // follows the line is left for the outer loop.
                    while (i < tokens.length) {
                        if (!isShortNotationString(tokens[i])) {
                            break;
                        }
                        moveList.add(tokens[i++]);
                    }
                    singleEngineInfo.setMoves(ArrayLib.getStringArray(moveList));
                    found = true;
                }
                    break;
                case "score": {
                    String type = tokens[i++];
                    if (type.equals("cp")) {
                        singleEngineInfo.setScore(Integer.valueOf(tokens[i++]));
                    } else if (type.equals("mate")) {
                        singleEngineInfo.setMateInMoves(Integer.valueOf(tokens[i++]));
                    }
                    found = true;
                }
                    break;
                case "currmove":
                    singleEngineInfo.setCurrentMove(tokens[i++]);
                    found = true;
                    break;
                case "currmovenumber":
                    singleEngineInfo.setCurrentMoveNumber(Integer.valueOf(tokens[i++]));
                    found = true;
                    break;
                case "hashfull":
                    singleEngineInfo.setHashFull(Integer.valueOf(tokens[i++]));
                    found = true;
                    break;
                case "nps":
                    singleEngineInfo.setNodesPerSeconds(Integer.valueOf(tokens[i++]));
                    found = true;
                    break;
                case "wdl": {
                    Integer[] wdl = new Integer[3];
                    for (int j = 0; j < wdl.length; j++) {
                        wdl[j] = Integer.parseInt(tokens[i++]);
                    }
                    singleEngineInfo.setWDL(wdl);
                    found = true;
                }
                    break;
                // Bound markers after a score stand alone, without a value.
                case "lowerbound":
                case "upperbound":
                    break;
                // The rest of an info string line is free text, not keywords.
                case "string":
                    i = tokens.length;
                    break;
                // Unknown keywords are assumed to carry exactly one value, which is skipped;
                // seldepth 18 or time 250 are passed over as pairs.
                default:
                        i++;
                    break;
                }
            }
            singleEngineInfo.setMultipv(multipv);
            // Lines in which no known keyword was read are not forwarded.
            if (found) {
                this.engine.notifyEngineInfo(singleEngineInfo);
            }
        }
        if (message.startsWith("bestmove")) {
            // READY is set before the listener is notified, so code reacting to the move already
            // finds the engine able to start another search. From "bestmove e2e4 ponder e7e5" only
            // tokens[1], e2e4, is reported.
            this.engine.setState("READY");
            String[] tokens = StringLib.getTokens(message, ' ');
            String move = tokens[1];
            this.engine.notifyEngineMove(move);
        }
    }

}
