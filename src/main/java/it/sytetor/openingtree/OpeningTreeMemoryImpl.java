/*
 * Public entry points for an opening tree kept entirely in memory. The PGN is read into an
 * OpeningNodeEntityMemoryStorage, which then serves lookups directly for the inherited OpeningTree
 * logic with no file involved.
 */
package it.sytetor.openingtree;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

/**
 * IOpeningTree generato in memoria
 *
 */
public final class OpeningTreeMemoryImpl extends OpeningTree {

    /**
     * Genera un IOpeningTree su memoria
     *
     * @param pgnPath Percorso file PGN
     * @param maxPly Semimosse analizzate dal grafo
     * @param maxN Partite scacchiere caricate da PGN (-1 per caricarle tutte)
     * @param logger Logger opzionale
     * @return IOpeningTree in memoria
     * @throws IOException
     */
    public static OpeningTreeMemoryImpl loadOpeningTree(Path pgnPath, int maxPly, int maxN,
            OpeningTreeBuilderLogger logger) throws IOException {
        final OpeningNodeEntityMemoryStorage storage = new OpeningNodeEntityMemoryStorage(logger);
        // Every game is parsed before the tree is returned, so the cost of reading the PGN and the
        // memory for every position reached are paid here.
        storage.loadPgn(pgnPath, maxPly, maxN);
        return new OpeningTreeMemoryImpl(storage);
    }

    /**
     * Genera un IOpeningTree su memoria
     *
     * @param pgnInputStream InputStream contenente il file PGN
     * @param maxPly Semimosse analizzate dal grafo
     * @param maxN Partite scacchiere caricate da PGN (-1 per caricarle tutte)
     * @param logger Logger opzionale
     * @return IOpeningTree in memoria
     * @throws IOException
     */
    public static OpeningTreeMemoryImpl loadOpeningTree(InputStream pgnInputStream, int maxPly, int maxN,
            OpeningTreeBuilderLogger logger) throws IOException {
        final OpeningNodeEntityMemoryStorage storage = new OpeningNodeEntityMemoryStorage(logger);
        // Same build as the path overload, reading the games from the given stream instead.
        storage.loadPgn(pgnInputStream, maxPly, maxN);        
        return new OpeningTreeMemoryImpl(storage);
    }

    /**
     * Costruttore
     *
     * @param storage Contenitore nodi di apertura
     */
    private OpeningTreeMemoryImpl(OpeningNodeEntityStorage storage) {
        // Only the factories call this, each with a storage already filled by loadPgn.
        super(storage);
    }
}
