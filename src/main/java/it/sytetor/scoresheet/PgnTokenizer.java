/*
 * Lexer for PGN text: it scans a char array left to right and classifies tag names, tag values,
 * move numbers, move text, comments, NAGs, variation brackets and results. Scanning is lazy and
 * one token deep: hasMoreTokens or nextToken runs goToNextToken only when no scanned token is
 * pending, and nextToken hands it out and clears isReady. Token characters go into one fixed
 * buffer shared with the single PgnToken instance returned every time.
 */
package it.sytetor.scoresheet;

import it.ghero.commons.StringLib;

/**
 * Divide una stringa PGN in token.
 * 
 * @see PgnToken
 */
final class PgnTokenizer {

	/**
	 * Upper bound on a token's characters; a longer token overruns the buffer with
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int MAX_TOKEN_LENGTH = 100000;

	private char[] chars;
	private int currentPos;
	/**
	 * Set at '[' and cleared at its ']', so ']' only ends a token inside a tag pair.
	 */
	private boolean foundTagPair;
	private final char[] tokenValue = new char[MAX_TOKEN_LENGTH];
	private final PgnToken token = new PgnToken();

	private boolean tokenFound;
	private int tokenType;
	private int tokenLength;
	private boolean isReady;

	PgnTokenizer() {
		this("");
	}

	/**
	 * Costruttore
	 * 
	 * @param pgn
	 *            il PGN da dividere in token
	 */
	PgnTokenizer(String pgn) {
		setPgn(pgn);
	}

	/**
	 * Imposta il PGN sul quale operare
	 * 
	 * @param pgn
	 *            il PGN
	 */
	void setPgn(String pgn) {
		chars = pgn.toCharArray();
		currentPos = 0;
		foundTagPair = false;
		isReady = false;
	}

	private void goToNextToken() {

		tokenFound = false;
		tokenLength = 0;

		// si estraggono i caratteri
		boolean endOfToken = false;
		// Characters accumulate until a delimiter ends the token; a type set early, as at '[' or
		// '$', is kept while the following characters fill its value.
		while (currentPos < chars.length && !endOfToken) {
			char c = chars[currentPos++];

			// '[' - inizio di un tag pair
			if (c == '[') {
				tokenFound = true;
				tokenType = PgnToken.TAG_NAME;
				foundTagPair = true;
			}

			// '"' - inizio del valore di un tag pair
			else

			if (c == '"') {
				tokenFound = true;
				tokenType = PgnToken.TAG_VALUE;
				readTagValue();
			}

			// ']' - fine di un tag pair
			else

			if (c == ']' && foundTagPair) {
				// Ends the tag pair; the pending token is the tag value read just before this
				// bracket.
				endOfToken = true;
				foundTagPair = false;
			}

			// '.' - numero di movimento
			else

			if (c == '.') {
				// Digits before a dot form a move number, so "12." gives "12"; the extra dots of
				// "12..." arrive with an empty buffer and are skipped.
				if (tokenLength > 0) {
					tokenFound = true;
					tokenType = PgnToken.MOVE_NUMBER;
					endOfToken = true;
				}
			}

			// '{' - commento
			else

			if (c == '{') {
				tokenFound = true;
				tokenType = PgnToken.COMMENT;
				readComment();
				endOfToken = true;
			}

			// '$' - NAG
			else

			if (c == '$') {
				tokenFound = true;
				tokenType = PgnToken.NAG;
			}

			// '(' - inizio di una variante
			else

			if (c == '(') {
				tokenFound = true;
				tokenType = PgnToken.RAV_START;
				endOfToken = true;
			}

			// ')' - fine di una variante
			else

			if (c == ')') {
				if (tokenLength > 0) {
					if (!tokenFound) {
						tokenFound = true;
						tokenType = PgnToken.MOVE_TEXT;
					}
					// A ')' glued to a move, as in "e4)", first closes the move and steps back, so
					// the next call reads the ')' as RAV_END.
					currentPos--;
					endOfToken = true;
				} else {
					tokenFound = true;
					tokenType = PgnToken.RAV_END;
					endOfToken = true;
				}
			}

			// ';' - commento fino a fine riga
			else

			if (c == ';') {
				// Skips a ';' comment to the end of the line; a token already in progress also
				// ends there.
				readUntilEOL();
				if (tokenLength > 0) {
					endOfToken = true;
				}
			}

			// '%' - se all'inizio di una riga, la riga viene ignorata
			else

			if (c == '%') {
				// currentPos has already moved past '%', so the character before it sits two
				// places back; a '%' as the very first character is kept as text.
				int prevPos = currentPos - 2;
				if (prevPos >= 0 && chars[prevPos] == '\n') {
					readUntilEOL();
					if (tokenLength > 0) {
						endOfToken = true;
					}
				} else {
					tokenValue[tokenLength++] = c;
				}
			}

			// '\r', '\n', ' ', '\t' - fine di token se presente
			else

			if (c == '\r' || c == '\n' || c == ' ' || c == '\t') {
				if (tokenLength > 0) {
					if (!tokenFound) {
						setSymbolToken();
					}
					endOfToken = true;
				}
			}

			// altro carattere
			else {
				tokenValue[tokenLength++] = c;
			}

		}

		// Characters still unclassified, as when a ';' comment or the end of the input follows a
		// move or a result with no whitespace, form a symbol token too.
		if (tokenLength > 0 && !tokenFound) {
			setSymbolToken();
		}

		// Marks the scan as done even when input ran out with no token, so hasMoreTokens keeps
		// reporting false until setPgn is called.
		isReady = true;

	}

	private void readUntilEOL() {
		while (currentPos < chars.length) {
			if (chars[currentPos++] == '\n') {
				return;
			}
		}
	}

	private void readTagValue() {

		boolean found = false;
		char c;
		do {

			// A backslash copies the next character literally; a quote ends the value only when
			// the next character is not another quote.
			c = chars[currentPos++];

			if (c == '\\') {
				c = chars[currentPos++];
				tokenValue[tokenLength++] = c;
			} else if (c == '"' && chars[currentPos] != '"') {
				found = true;
			} else {
				tokenValue[tokenLength++] = c;
			}

		} while (currentPos < chars.length && !found);

	}

	private void readComment() {

		char c;
		do {

			c = chars[currentPos++];
			if (c == '\n') {
				// Line breaks inside braces become spaces so the comment is one line of text; the
				// closing brace is not stored.
				tokenValue[tokenLength++] = ' ';
			} else if (c != '}') {
				tokenValue[tokenLength++] = c;
			}

		} while (currentPos < chars.length && c != '}');

	}

	private void setSymbolToken() {
		tokenFound = true;
		// Results are told apart by their first character, as in "1-0", "0-1", "1/2-1/2" and "*".
		if (tokenValue[0] == '*' || tokenValue[0] == '0' || tokenValue[0] == '1') {
			tokenType = PgnToken.RESULT;
		} else {
			tokenType = PgnToken.MOVE_TEXT;
		}
	}

	/**
	 * Indica se ci sono altri token richiedibili
	 * 
	 * @return l'indicatore di disponibilita' di token
	 */
	boolean hasMoreTokens() {
		if (!isReady)
			goToNextToken();
		return tokenFound;
	}

	/**
	 * Produce il prossimo token
	 * 
	 * @return il nuovo token
	 * @throws IllegalStateException
	 *             se non ci sono altri token
	 */
	PgnToken nextToken() {
		if (!isReady)
			goToNextToken();
		if (!tokenFound)
			throw new IllegalStateException();
		token.setType(tokenType);
		token.setValue(tokenValue, tokenLength);
		isReady = false;
		return token;
	}

	String getStatus(String descrizione) {
		// Error context: all input consumed so far, then a line with a caret and the given
		// description.
		return String.valueOf(chars, 0, currentPos) + StringLib.LINE_SEP + "^ "
				+ descrizione;
	}

}
