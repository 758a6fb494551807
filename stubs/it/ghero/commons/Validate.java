/*
 * Stand-in for the maker's commons library (it.ghero.commons), which is not served: only the
 * argument checks that this project calls.
 */
package it.ghero.commons;

public final class Validate {

	private Validate() {
	}

	public static void isTrue(boolean expression) {
		if (!expression) {
			throw new IllegalArgumentException();
		}
	}

	public static void notNull(Object object) {
		if (object == null) {
			throw new NullPointerException();
		}
	}
}
