/*
 * Checked exception raised when reading the opening tree fails. OpeningTree wraps storage-lookup
 * and move-resolution failures in it through the cause constructor.
 */
package it.sytetor.openingtree;

/**
 * Eccezione nell'acesso all'albero di apertura
 *
 */
public class OpeningTreeException extends Exception {

    /**
     * A fixed serialization id keeps serialized instances compatible while the class shape stays
     * the same.
     */
    private static final long serialVersionUID = -5310491684685745060L;

    /**
     * Costruttore
     *
     * @param cause Cause generale
     */
    public OpeningTreeException(Throwable cause) {
        super(cause);
    }

    /**
     * Costruttore
     *
     * @param message Messaggio
     */
    public OpeningTreeException(String message) {
        super(message);
    }

    /**
     * Costruttore
     *
     * @param message Messaggio
     * @param cause Cause generale
     */
    public OpeningTreeException(String message, Throwable cause) {
        super(message, cause);
    }
}
