/*
 * Checked exception for a failure of the engine process or of the protocol with it; it may wrap
 * the I/O or interruption that caused it.
 */
package it.sytetor.uci;

public class EngineException extends Exception {

	private static final long serialVersionUID = 2749186513524069521L;

	public EngineException() {
		super();
	}

	public EngineException(String message) {
		super(message);
	}

	public EngineException(Throwable cause) {
		super(cause);
	}
}
