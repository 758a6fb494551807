package it.sytetor.openingtree;

/**
 * Logger
 *
 */
public interface OpeningTreeBuilderLogger {

    /**
     * Scrive un messaggio di log
     *
     * @param message Messaggio di log
     */
    void log(String message);
}
