/*
 * Public entry points for the file-backed opening tree. The save methods run a full build in
 * memory through OpeningNodeEntityFileWriter, loading the PGN and then writing the binary file.
 * loadOpeningTree wraps an existing file in a reader storage that serves lookups for the inherited
 * OpeningTree logic. The reader's channel is managed explicitly, with open required before lookups
 * and close releasing it.
 */
package it.sytetor.openingtree;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

/**
 * IOpeningTree su filesystem sotto forma di file binario
 *
 */
public final class OpeningTreeFileImpl extends OpeningTree {

    /**
     * Scrive un file binario contenente il grafo delle mosse a partire da un
     * file PGN
     *
     * @param pgnPath Percorso file PGN
     * @param outputFilePath Percorso del file binario in scrittura
     * @param maxPly Semimosse analizzate dal grafo
     * @param maxN Partite scacchiere caricate da PGN (-1 per caricarle tutte)
     * @param logger Logger opzionale
     * @throws IOException
     */
    public static void saveOpeningTree(Path pgnPath, Path outputFilePath, int maxPly, int maxN,
            OpeningTreeBuilderLogger logger) throws IOException {
        final OpeningNodeEntityFileWriter openingNodeEntityFileWriter
                = new OpeningNodeEntityFileWriter(logger);
        // Loading must finish before write, because write sizes the header and index from the
        // complete set of entities held in memory.
        openingNodeEntityFileWriter.loadPgn(pgnPath, maxPly, maxN);
        openingNodeEntityFileWriter.write(outputFilePath);
    }

    /**
     * Scrive un file binario contenente il grafo delle mosse a partire da un
     * file PGN
     *
     * @param pgnInputStream InputStream contenente il file PGN
     * @param outputFilePath Percorso del file binario in scrittura
     * @param maxPly Semimosse analizzate dal grafo
     * @param maxN Partite scacchiere caricate da PGN (-1 per caricarle tutte)
     * @param logger Logger opzionale
     * @throws IOException
     */
    public static void saveOpeningTree(InputStream pgnInputStream, Path outputFilePath, int maxPly, int maxN,
            OpeningTreeBuilderLogger logger) throws IOException {
        final OpeningNodeEntityFileWriter openingNodeEntityFileWriter
                = new OpeningNodeEntityFileWriter(logger);
        // Same build as the path overload, reading the games from the given stream instead.
        openingNodeEntityFileWriter.loadPgn(pgnInputStream, maxPly, maxN);
        openingNodeEntityFileWriter.write(outputFilePath);
    }

    /**
     * Carica un file binario contenente il grafo delle mosse
     *
     * @param inputFilePath Percorso del file binario in lettura
     * @return IOpeningTree su filesystem
     */
    public static OpeningTreeFileImpl loadOpeningTree(Path inputFilePath) {
        final OpeningNodeEntityFileReaderStorage storage = new OpeningNodeEntityFileReaderStorage(inputFilePath);
        return new OpeningTreeFileImpl(storage);
    }

    /**
     * Costruttore
     *
     * @param storage Contenitore
     */
    private OpeningTreeFileImpl(OpeningNodeEntityFileReaderStorage storage) {
        // This private constructor is the only way storage is set for this class, so the casts in
        // open and close always find an OpeningNodeEntityFileReaderStorage.
        super(storage);
    }

    /**
     * Apre il canale verso il filesystem, se necessario. Durante una chiamata
     * a getOpeningNode con questo canale chiuso verrà generata una
     * OpeningTreeException
     *
     * @throws IOException
     */
    public void open() throws IOException {
        final OpeningNodeEntityFileReaderStorage openingNodeEntityFileReaderStorage
                = (OpeningNodeEntityFileReaderStorage) storage;
        openingNodeEntityFileReaderStorage.open();
    }

    /**
     * Chiude il canale verso il filesystem, se necessario. Durante una chiamata
     * a getOpeningNode con questo canale chiuso verrà generata una
     * OpeningTreeException
     */
    public void close() {
        final OpeningNodeEntityFileReaderStorage openingNodeEntityFileReaderStorage
                = (OpeningNodeEntityFileReaderStorage) storage;
        // A failing close is reported on standard error and not rethrown, so callers cannot detect
        // it.
        try {
            openingNodeEntityFileReaderStorage.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
