/*
 * Reads PGN games and turns each game's main line into a sequence of position hashes with the
 * moves between them, then hands that sequence to the subclass through addLine. loadPgn drives the
 * loop over games, and addScoresheet maps the Result tag to an outcome code and walks the main
 * line. The deepest ply seen is kept for getMaxPly. A single steps array is reused for every game,
 * so addLine sees values that the next game overwrites, and concurrent loads on one instance would
 * share it.
 */
package it.sytetor.openingtree;

import it.sytetor.chessboard.Chess;
import it.sytetor.chessboard.CompletePosition;
import it.sytetor.scoresheet.PgnReader;
import it.sytetor.scoresheet.Scoresheet;
import it.sytetor.scoresheet.ScoresheetPosition;
import it.ghero.commons.MemoryLib;
import it.ghero.commons.Validate;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

/**
 * Lettura partite PGN per la costruzione dell'albero di apertura
 *
 */
abstract class OpeningTreeBuilderSupport {

    /**
     * Intervallo di partite analizzate per il log di avanzamento
     */
    private static final int SCORESHEET_LOG_COUNT = 10000;

    /**
     * Intervallo di partite analizzate per il log della barra di memoria
     */
    private static final int MEMORYBAR_LOG_COUNT = 50000;

    /**
     * Logger
     */
    final OpeningTreeBuilderLogger logger;

    /**
     * Numero massimo di passi (posizioni) di una linea analizzata
     */
    private static final int MAX_STEPS = 100;

    /**
     * Mosse della partita in analisi
     */
    private final OpeningLineStep[] steps;

    /**
     * Mezza mossa massima delle linee di apertura
     */
    private int treeMaxPly;

    /**
     *
     * @param logger Logger opzionale
     */
    OpeningTreeBuilderSupport(OpeningTreeBuilderLogger logger) {
        this.treeMaxPly = 0;
        // steps holds positions 0 to maxPly, which is why loadPgn requires maxPly below
        // MAX_STEPS. Its entries are created once here and refilled in place for each game.
        this.steps = new OpeningLineStep[MAX_STEPS];
        this.logger = logger;
        for (int i = 0; i < steps.length; i++) {
            steps[i] = new OpeningLineStep();
        }
    }

    /**
     * Semimosse massime delle linee di apertura
     *
     * @return semimosse massime delle linee di apertura
     */
    public final int getMaxPly() {
        // The value grows across every loadPgn call on this instance. It reflects the deepest line
        // actually stored, which can be below the requested maxPly when games are short.
        return treeMaxPly;
    }

    /**
     * Carica un file PGN
     *
     * @param pgnPath Percorso del file pgn
     * @param maxPly Semimosse analizzate
     * @param maxN Numero di partite scacchiere da caricare (-1 per caricarli
     * tutti)
     * @throws IOException
     */
    final void loadPgn(Path pgnPath, int maxPly, int maxN) throws IOException {
        if (logger != null) {
            logger.log(String.format("Lettura file pgn: %s (maxPly=%d) ...", pgnPath.toRealPath(), maxPly));
        }
        final InputStream pgnInputStream = Files.newInputStream(pgnPath, StandardOpenOption.READ);
        loadPgn(pgnInputStream, maxPly, maxN);
        if (logger != null) {
            logger.log("Lettura file pgn completata");
        }
    }

    /**
     * Carica un file PGN
     *
     * @param pgnInputStream InputStream del file pgn
     * @param maxPly Semimosse analizzate
     * @param maxN Numero di partite scacchiere da caricare (-1 per caricarli
     * tutti)
     * @throws IOException
     */
    final void loadPgn(InputStream pgnInputStream, int maxPly, int maxN) throws IOException {
        if (logger != null) {
            logger.log(MemoryLib.getMemoryUsage());
            logger.log(MemoryLib.getMemoryBar());
        }
        try (PgnReader pgnReader = new PgnReader(pgnInputStream, "UTF-8")) {            
            // steps has MAX_STEPS slots, and a line of maxPly half-moves needs maxPly + 1
            // positions. A maxPly out of range is the caller's error, not a game's, so it is
            // checked once here and thrown, not counted among the errors.
            Validate.isTrue(maxPly >= 0 && maxPly < MAX_STEPS);
            int n = 0;
            int success  = 0;
            int error = 0;
            // lastLog records whether the running totals were printed on the final iteration, so
            // the summary after the loop is not repeated. Example: a file of exactly 20,000 games
            // ends on a logged count and prints no extra line.
            boolean lastLog = true;
            while (pgnReader.hasMoreScoresheet()) {
                lastLog = true;
                // A maxN of -1 never equals n, which starts at 0 and only grows, so all games are
                // read. A maxN of 0 reads none. The break comes after lastLog is reset, so the
                // summary is always printed then.
                if (n == maxN) {
                    break;
                }
                try {
                    final Scoresheet scoresheet = pgnReader.nextScoresheet();                    
                    if(addScoresheet(scoresheet, maxPly)) {
                        success++;
                    }
                } catch (Exception e) {
                    error++;
                }
                n++;
                if (n % SCORESHEET_LOG_COUNT == 0) {                    
                    if (logger != null) {
                        // The invalid count n - success covers both games with an unusable result
                        // and games that failed with an exception.
                        logger.log(String.format(Locale.ITALY, "Partite analizzate: %,d (%,d partite non valide,  %,d partite con errori)", n, (n - success), error));
                    }
                    lastLog =false;
                    // MemoryLib.free runs every 10,000 games, together with the progress log.
                    MemoryLib.free();
                }
                if (n % MEMORYBAR_LOG_COUNT == 0) {
                    if (logger != null) {
                        logger.log(MemoryLib.getMemoryBar());
                    }
                }
            }
            if(lastLog && logger != null) {
                logger.log(String.format(Locale.ITALY, "Partite analizzate: %,d (%,d partite non valide,  %,d partite con errori)", n, (n - success), error));
            }
        }
    }

    /**
     * Inserisce tutte le posizioni e le relative prossime mosse consigliate da
     * una scacchiera per il maxPly inserito
     *
     * @param scoresheet {@link Scoresheet}
     * @param maxPly Mezza mossa massima da analizzare
     * @return true se inserita correttamente, false altrimenti
     */
    private boolean addScoresheet(Scoresheet scoresheet, int maxPly) {
        Validate.notNull(scoresheet);
        final String resultString = scoresheet.getTag("Result");

        final int result;
        // A missing tag reaches case null instead of throwing. Any other result, such as an
        // unfinished game marked "*", returns false and adds no positions.
        switch (resultString) {
            case "1-0" -> {
                result = 0;
            }
            case "0-1" -> {
                result = 1;
            }
            case "1/2-1/2" -> {
                result = 2;
            }
            case null, default -> {
                return false;
            }
        }
        addScoresheet(scoresheet, maxPly, result);
        return true;
    }

    /**
     * Inserisce tutte le posizioni e le relative prossime mosse consigliate da
     * una scacchiera per il maxPly inserito
     *
     * @param scoresheet {@link Scoresheet}
     * @param maxPly meza mossa numero oltre il quale non memorizzare più
     * mosse/posizioni
     * @param result Esito (0 vittoria bianco, 1 vittoria nero, 2 patta)
     */
    private void addScoresheet(Scoresheet scoresheet, int maxPly, int result) {
        int stepsLength = 0;
        String shortNotation = null;
        ScoresheetPosition scoresheetPosition = scoresheet.getRootPosition();
        // Collects at most maxPly + 1 positions along the main line. Step 0 is the root with a
        // null move, and every later step stores the move that reached it. Example: maxPly 2 on a
        // long game gives the root plus the positions after 1 and 2 half-moves.
        while (stepsLength <= maxPly) {
            // The hash is computed from a position rebuilt from the FEN, so positions with the
            // same FEN get the same hash whatever move order reached them.
            steps[stepsLength].hash = Chess.hashCompletePosition(new CompletePosition(scoresheetPosition.getFen()));
            steps[stepsLength].shortNotation = shortNotation;
            stepsLength++;
            if (scoresheetPosition.getNumberOfChildren() == 0) {
                break;
            }
            shortNotation = scoresheetPosition.getMainMove().getShortNotation();
            scoresheetPosition = scoresheetPosition.getMainChild();
        }
        // stepsLength - 1 is the ply of the last stored position.
        treeMaxPly = Integer.max(treeMaxPly, (stepsLength - 1));
        addLine(steps, stepsLength, result);
    }

    /**
     * Inserisce una nuova linea di gioco
     *
     * @param steps Array delle linee di gioco
     * @param stepsLength Numero di entry valide di steps
     * @param result Esito (0 vittoria bianco, 1 vittoria nero, 2 patta)
     */
    abstract void addLine(OpeningLineStep[] steps, int stepsLength, int result);
    
    /**
     * Singolo passo nella linea della partita di apertura 
     * 
     */
    static class OpeningLineStep {
        
        /**
         * Mossa abbreviata rispetto alla posizione in steps
         */
        String shortNotation;
        
        /**
         * Hash della posizione di apertura
         */
        long hash;
    }
}
