/*
 * Holds UCI option names as constants and cannot be instantiated.
 */
package it.sytetor.uci;

public final class UciOptions {

	public static final String MULTIPV ="MultiPV";

	private UciOptions() {

	}
}
