/*
 * Adds end-of-game detection to CompletePosition. It records how often each position occurs and
 * sets checkmate and stalemate flags as moves are executed. Every constructor except the copy
 * constructor starts with an empty history and calls init. init rejects invalid positions, detects
 * mate or stalemate in the starting position and counts that position once. Each executeMove then
 * sets the flags, lets the superclass apply the move and counts the new position. getGameResult
 * reads the flags together with the ply count and material.
 */
package it.sytetor.chessboard;

import it.ghero.commons.StringLib;

import java.util.HashMap;
import java.util.Map;

/**
 * Questa classe rappresenta lo stato di una partita scacchistica. L'utilità sta
 * nel fatto che in essa vengono memorizzate tutte le posizioni attraversate
 * durante la successione delle mosse eseguite.
 * 
 */
public class ExtendedCompletePosition extends CompletePosition {

    private static final long serialVersionUID = -5896806280208555591L;
    /**
     * Maps the first four FEN fields of each position reached to the number of times it has
     * occurred.
     */
    private final Map<String, Integer> prevPositions;
    /**
     * Once set to true, checkmate and stalemate are never reset here; tripleRepeat is recomputed
     * on every addPosition.
     */
    private boolean checkmate, stalemate, tripleRepeat;

    /**
     * Genera lo stato della partita corrispondente alla posizione standard
     * iniziale.
     */
    public ExtendedCompletePosition() {

        super();

        checkmate = false;
        stalemate = false;
        tripleRepeat = false;
        prevPositions = new HashMap<>();

        init();

    }

    /**
     * Genera lo stato della partita corrispondente a quello rappresentato dalla
     * posizione puntata dall'oggetto <b>completePosition</b>. Si noti che
     * l'informazione circa la sequenza di stati precedenti viene persa.
     */
    public ExtendedCompletePosition(CompletePosition completePosition) {

        super(completePosition);

        checkmate = false;
        stalemate = false;
        tripleRepeat = false;
        prevPositions = new HashMap<>();

        init();

    }

    /**
     * Genera lo stato della partita di scacchi. Per i parametri vale lo stesso
     * discorso annotato nella descrizione del costruttore
     * ExtendedCompletePosition(String fen). Eventuali incongruenze
     * possono portare a lanciare eccezioni di vario tipo.
     */
    public ExtendedCompletePosition(SimplePosition chessboard, int activeColor, boolean[][] isAvailableCastle, int enpassantSquare, int plyCount, int moveNumber) {

        super(chessboard, activeColor, isAvailableCastle, enpassantSquare, plyCount, moveNumber);

        checkmate = false;
        stalemate = false;
        tripleRepeat = false;
        prevPositions = new HashMap<>();

        init();

    }

    /**
     * Genera lo stato della partita corrispondente alla posizione descritta
     * dalla stringa <b>fen</b>. Il parametro <b>fen</b> deve essere
     * una stringa Forsyth-Edwards. Se fen non esprime una posizione valida
     * viene lanciata una IllegalPositionException.
     */
    public ExtendedCompletePosition(String fen) {

        super(fen);

        checkmate = false;
        stalemate = false;
        tripleRepeat = false;
        prevPositions = new HashMap<>();

        init();

    }

    /**
     * Costruttore di copia.
     */
    public ExtendedCompletePosition(ExtendedCompletePosition extCompletePosition) {

        super(extCompletePosition);

        // The history is copied into a new map, so moves made on the copy do not touch the
        // original's counts; init is skipped because the flags are copied as they are.
        prevPositions = new HashMap<>(extCompletePosition.prevPositions);
        this.checkmate = extCompletePosition.checkmate;
        this.stalemate = extCompletePosition.stalemate;
        this.tripleRepeat = extCompletePosition.tripleRepeat;

    }

    /**
     * Esegue i controlli necessari e completa l'inizializzazione.
     */
    private void init() {

        if (!isValid()) {
            throw new IllegalPositionException(getFen());
        }

        // With no legal move available, the result depends on check: in check it is mate,
        // otherwise stalemate.
        if (!X88.existsMove(x88)) {

            if (X88.isCheck(x88)) {
                checkmate = true;
            } else {
                stalemate = true;
            }

        }

        addPosition();

    }

    /**
     * Esegue la mossa aggiornando lo stato della partita. Questo metodo non
     * verifica la liceita' delle mosse.
     */
    @Override
    protected void executeMove(Move move) {

        // The flags are set from the move before super.executeMove changes x88.
        int x88_move = X88.completeMove(x88, move.x88_move);

        if (X88.isCheckmate(x88_move)) {
            checkmate = true;
        } else if (X88.isStalemate(x88_move)) {
            stalemate = true;
        }

        super.executeMove(move);
        // Counting happens after the move is applied, so the key describes the resulting position.
        addPosition();

    }

    private void addPosition() {

        String[] fenPortions = StringLib.getTokens(getFen(), ' ');
        // Keeps piece placement, side to move, castling rights and en passant square, and drops
        // the two move counters, so the same position reached at different move numbers shares one
        // key.
        String positionFen = fenPortions[0] + " " + fenPortions[1] + " " + fenPortions[2] + " " + fenPortions[3];

        Integer n = prevPositions.get(positionFen);

        if (n == null) {
            n = 1;
        } else {
            n += 1;
        }

        prevPositions.put(positionFen, n);
        // Reflects only the position just added, so the flag goes back to false as soon as play
        // reaches a position seen fewer than three times.
        tripleRepeat = n >= 3;

    }

    /**
     * Se la partita e' finita restituisce il tipo di risultato, altrimenti
     * restituisce null.
     */
    public GameResult getGameResult() {

        // The checks run in a fixed order, so a mate that is also a third repetition is reported
        // as mate; the winner is the color Chess.getEnemyColor returns for the side to move.
        if (checkmate) {
            return new GameResult.Checkmate(Chess.getEnemyColor(this.getActiveColor()));
        }

        if (stalemate) {
            return new GameResult.Stalemate();
        }

        if (tripleRepeat) {
            return new GameResult.TripleRepeat();
        }

        // 100 plies without reset, the counter kept by the superclass, gives the fifty-move
        // result.
        if (this.getPlyCount() >= 100) {
            return new GameResult.FiftyMoves();
        }

        if (insufficentMaterial()) {
            return new GameResult.InsufficentMaterial();
        }

        return null;

    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (obj instanceof ExtendedCompletePosition position) {

            // Two positions with the same board but different histories or flags are not equal.
            return (super.equals(obj) && prevPositions.equals(position.prevPositions) && (checkmate == position.checkmate) && (stalemate == position.stalemate) && (tripleRepeat == position.tripleRepeat));

        } else {
            return false;
        }

    }

}
