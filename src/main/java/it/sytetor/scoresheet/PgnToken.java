/*
 * Mutable token holder that the tokenizer reuses for every token. It stores a type code and a view
 * on the tokenizer's character buffer, and builds the String value only when asked. getValue must
 * be called before the tokenizer scans the next token, because that scan overwrites the shared
 * characters.
 */
package it.sytetor.scoresheet;

/**
 * Esprime un token PGN.
 * 
 * @see PgnTokenizer
 */
final class PgnToken {

	/**
	 * Type codes run consecutively from 1 to 9.
	 */
	static final int TAG_NAME = 1;
	static final int TAG_VALUE = TAG_NAME + 1;
	static final int MOVE_NUMBER = TAG_VALUE + 1;
	static final int MOVE_TEXT = MOVE_NUMBER + 1;
	static final int COMMENT = MOVE_TEXT + 1;
	static final int NAG = COMMENT + 1;
	static final int RAV_START = NAG + 1;
	static final int RAV_END = RAV_START + 1;
	static final int RESULT = RAV_END + 1;

	private int type;
	private char[] tokenValue;
	private int tokenLength;
	private String value;

	PgnToken() {
	}

	/**
	 * Imposta il valore
	 * 
	 * @param tokenValue
	 *            i caratteri del token
	 * @param tokenLength
	 *            il numero di caratteri validi
	 */
	void setValue(char[] tokenValue, int tokenLength) {
		this.tokenValue = tokenValue;
		this.tokenLength = tokenLength;
		// Clears the cached string so getValue rebuilds it from the new characters.
		this.value = null;
	}

	/**
	 * Restituisce il tipo di token. I tipi possibili sono: TAG_NAME,
	 * TAG_VALUE, MOVE_NUMBER, MOVE_TEXT, COMMENT, NAG, RAV_START, RAV_END,
	 * RESULT
	 * 
	 * @return il tipo di token
	 */
	int getType() {
		return type;
	}

	/**
	 * Imposta il tipo di token
	 * 
	 * @param type
	 *            tipo di token da impostare
	 */
	void setType(int type) {
		this.type = type;
	}

	/**
	 * Restituisce il valore
	 * 
	 * @return il valore del token
	 */
	String getValue() {
		if (value == null)
			value = new String(tokenValue, 0, tokenLength);
		return value;
	}

	/**
	 * Stringa che esprime il token
	 * 
	 * @return la stringa
	 */
	@Override
	public String toString() {
		// Shows the cached value, which is null until getValue has been called.
		return "[" + type + "] " + value;
	}

}
