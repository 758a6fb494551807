/*
 * Stand-in for the maker's commons library (it.ghero.commons), which is not served: only the
 * string helpers that this project calls.
 */
package it.ghero.commons;

import java.util.ArrayList;
import java.util.List;

public final class StringLib {

	public static final String LINE_SEP = System.lineSeparator();

	private StringLib() {
	}

	/**
	 * Divide la stringa sul carattere indicato, scartando i token vuoti.
	 */
	public static String[] getTokens(String string, char separator) {
		List<String> tokens = new ArrayList<>();
		int start = 0;
		for (int i = 0; i <= string.length(); i++) {
			if (i == string.length() || string.charAt(i) == separator) {
				if (i > start) {
					tokens.add(string.substring(start, i));
				}
				start = i + 1;
			}
		}
		return tokens.toArray(new String[0]);
	}

	public static boolean isBlank(String string) {
		return string == null || string.isBlank();
	}

	public static boolean isEmpty(String string) {
		return string == null || string.isEmpty();
	}

	/**
	 * Unisce i token da from (incluso) a toExclusive (escluso) con il separatore.
	 */
	public static String join(String[] tokens, String separator, int from, int toExclusive) {
		StringBuilder buf = new StringBuilder();
		for (int i = from; i < toExclusive; i++) {
			if (i > from) {
				buf.append(separator);
			}
			buf.append(tokens[i]);
		}
		return buf.toString();
	}
}
