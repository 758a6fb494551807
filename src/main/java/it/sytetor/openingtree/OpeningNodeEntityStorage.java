package it.sytetor.openingtree;

/**
 * Memorizzazione entità nodi
 *
 */
interface OpeningNodeEntityStorage {

    /**
     * Mezza mossa massima nell'albero di apertura, ovvero, se massima è 30,
     * avremo 15 mosse per il bianco e 15 per il nero.
     *
     * @return semimosse massime delle linee di apertura
     */
    int getMaxPly();

    /**
     * Ottiene i dati relativi a una posizione di apertura
     *
     * @param hash Hash completa della posizione di apertura
     * @return {@link OpeningNodeEntity}
     */
    OpeningNodeEntity getOpeningNodeEntity(long hash);
}
