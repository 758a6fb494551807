/*
 * Stand-in for the maker's commons library (it.ghero.commons), which is not served: only the
 * null-safe equality that this project calls.
 */
package it.ghero.commons;

import java.util.Objects;

public final class CommonsLib {

	private CommonsLib() {
	}

	public static boolean equals(Object a, Object b) {
		return Objects.equals(a, b);
	}
}
