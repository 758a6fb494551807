/*
 * Turns the text of one PGN game into a Scoresheet with a token-driven state machine.
 * buildScoresheet pulls tokens from a PgnTokenizer and hands each one to the handler for the
 * current state. Tag pairs fill the tags map until the first non-tag token, which creates the
 * Scoresheet; after that, moves are resolved against a CompletePosition and appended as a tree of
 * ScoresheetPosition nodes. A variation pushes the current node on a stack and returns to its
 * parent, and closing it pops the node back. A handler that reads ahead sets freeze so the main
 * loop replays that token instead of fetching a new one.
 */
package it.sytetor.scoresheet;

import it.sytetor.chessboard.Chess;
import it.sytetor.chessboard.CompletePosition;
import it.sytetor.chessboard.IllegalNotationException;
import it.sytetor.chessboard.Move;
import it.sytetor.chessboard.Resolver;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Conversione di partita da PGN a partita.
 */
public final class PgnToScoresheet {

	/*
	 * Un'istanza per thread, riutilizzata tra le chiamate.
	 */
	private static final ThreadLocal<PgnToScoresheet> pgnToScoresheetThreadLocal = new ThreadLocal<PgnToScoresheet>() {
		// Each thread gets its own parser because all parse state lives in instance fields that
		// are reused across calls.
		@Override
		protected synchronized PgnToScoresheet initialValue() {
			return new PgnToScoresheet();
		}
	};

	/**
	 * FOUND_TAG_PAIR accepts tags or the start of movetext and is also used right after a
	 * variation opens; WAIT_TAG_VALUE follows a tag name, WAIT_MOVE follows a move number,
	 * FOUND_MOVE follows a move, and FOUND_RESULT ends parsing.
	 */
	private static final int // stati
			FOUND_TAG_PAIR = 0, WAIT_TAG_VALUE = 1, WAIT_MOVE = 2,
			FOUND_MOVE = 3, FOUND_RESULT = 4;

	/**
	 * Suffixes are checked in order against move text, with two-character ones first so "e4!!"
	 * maps to 3 rather than to the value of a single "!". Each entry pairs with NAG_VALUES at the
	 * same index.
	 */
	private static final String[] NAG_STRINGS = new String[] { "!!", "??", "!?",
			"?!", "!", "?" };
	private static final int[] NAG_VALUES = new int[] { 3, 4, 5, 6, 1, 2 };

	// simboli inline corrispondenti ai NAG
	static final Map<String, Integer> SYMBOL_NAGS = Map.ofEntries(
			Map.entry("!", 1),
			Map.entry("?", 2),
			Map.entry("!!", 3),
			Map.entry("??", 4),
			Map.entry("!?", 5),
			Map.entry("?!", 6),
			Map.entry("□", 7),
			Map.entry("=", 10),
			Map.entry("∞", 13),
			Map.entry("+=", 14),
			Map.entry("+/=", 14),
			Map.entry("⩲", 14),
			Map.entry("=+", 15),
			Map.entry("=/+", 15),
			Map.entry("⩱", 15),
			Map.entry("±", 16),
			Map.entry("+/-", 16),
			Map.entry("∓", 17),
			Map.entry("-/+", 17),
			Map.entry("+-", 18),
			Map.entry("+--", 18),
			Map.entry("-+", 19),
			Map.entry("--+", 19),
			Map.entry("∆", 140),
			Map.entry("Δ", 140),
			Map.entry("⌓", 142),
			Map.entry("N", 146));

	private final PgnTokenizer tokenizer;
	private final Map<String, String> tags; // mappa (corrente) dei tag
	/**
	 * Nodes saved when a variation opens, restored in last-in first-out order when it closes.
	 */
	private final LinkedList<ScoresheetPosition> stack;

	private int tokenType;
	private String tokenValue;
	private boolean freeze; // se true l'ultimo token e' congelato
	private boolean waitingTag; // se true si sta attendendo un tag

	// dati correnti:
	private String tagName; // nome tag corrente
	private Scoresheet scoresheet; // partita corrente
	private ScoresheetPosition scoresheetPosition; // posizione corrente
	/**
	 * Board state matching scoresheetPosition; it is rebuilt from the node's FEN on every jump and
	 * advanced by each resolved move.
	 */
	private CompletePosition completePosition;
	private int activeColor; // colore attivo
	private boolean moveNumberRequired; // se true si aspetta un movimento con
										// numero

	PgnToScoresheet() {
		tokenizer = new PgnTokenizer();
		tags = new LinkedHashMap<>();
		stack = new LinkedList<>();
	}

	/**
	 * Crea una partita leggendola dalla stringa PGN specificata. Normalmente
	 * questo metodo viene invocato da PgnReader#nextScoresheet.
	 * 
	 * @param pgn
	 *            la stringa PGN
	 * @return la partita
	 * @throws InvalidPgnException
	 *             l'input passato non e' una partita nel formato PGN
	 */
	public static Scoresheet getScoresheet(String pgn)
			throws InvalidPgnException {
		if (pgn == null)
			throw new NullPointerException();
		PgnToScoresheet pgnToScoresheet = pgnToScoresheetThreadLocal.get();
		// The trailing line break guarantees whitespace after the last token, as in a PGN file.
		return pgnToScoresheet.buildScoresheet(pgn + "\r\n");
	}

	/*
	 * Crea una partita leggendola dalla stringa PGN specificata. Parser a
	 * stati; lo stack conserva le posizioni delle varianti aperte.
	 */
	private Scoresheet buildScoresheet(String pgn) throws InvalidPgnException {

		if (pgn == null)
			throw new NullPointerException();

		try {

			tokenizer.setPgn(pgn);

			// All per-game state is reset here because this instance is reused for every game
			// parsed on the thread.
			freeze = false;
			waitingTag = true;
			tags.clear();
			scoresheet = null;
			scoresheetPosition = null;
			completePosition = null;
			moveNumberRequired = true;

			stack.clear();

			int state = FOUND_TAG_PAIR; // stato
			// freeze keeps the loop alive while a read-ahead token still waits to be handled, even
			// if the tokenizer is already exhausted.
			while (freeze || tokenizer.hasMoreTokens()) {

				nextToken();

				switch (state) {

				// inizio tag (oppure dati)
				case FOUND_TAG_PAIR:
					state = processFoundTagPair();
					break;

				// valore del tag
				case WAIT_TAG_VALUE:
					state = processWaitTagValue();
					break;

				// si attende la mossa
				case WAIT_MOVE:
					state = processWaitMove();
					break;

				// si aspetta qualunque tipo di dato
				case FOUND_MOVE:
					state = processFoundMove();
					break;

				// trovato risultato
				case FOUND_RESULT:
					// end
					return scoresheet;

				default:
					throw new IllegalStateException();

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a rejected move, an unexpected token or an unmatched ')', is
			// reported as InvalidPgnException showing the input consumed so far and a caret.
			throw new InvalidPgnException(tokenizer.getStatus("Errore!!!"));
		}

		// Reached when tokens run out before a result token; the game built so far is returned, or
		// null if no movetext token was seen.
		return scoresheet;

	}

	private void nextToken() {
		// A frozen token is handled as-is without advancing the tokenizer, then released.
		if (!freeze) {
			PgnToken token = tokenizer.nextToken();
			tokenType = token.getType();
			tokenValue = token.getValue();
		}
		freeze = false;
	}

	private int processFoundTagPair() {

		int state;

		if (tokenType == PgnToken.TAG_NAME) {
			if (!waitingTag)
				throw new IllegalStateException();
			tagName = tokenValue;
			state = WAIT_TAG_VALUE;
		} else {
			waitingTag = false;
			// The first non-tag token closes the tag section: the Scoresheet is created from the
			// collected tags and parsing starts at its root position.
			if (scoresheet == null) {
				scoresheet = PgnTags.getScoresheet(tags);
				setPosition(scoresheet.getRootPosition());
			}
			switch (tokenType) {
			case PgnToken.MOVE_NUMBER:
				state = WAIT_MOVE;
				break;
			case PgnToken.COMMENT:
				// Attached to the current node, which is the root before the first move or the
				// variation's starting node right after '('; a comment it already has is kept.
				setCommentAndTags(scoresheetPosition, tokenValue);
				state = FOUND_TAG_PAIR;
				break;
			case PgnToken.RESULT:
				processResult();
				state = FOUND_RESULT;
				break;
			default:
				throw new IllegalStateException();
			}
		}

		return state;

	}

	private int processWaitTagValue() {

		int state;

		switch (tokenType) {
		case PgnToken.TAG_VALUE:
			if (!PgnTags.isEmptyValue(tagName, tokenValue)) {
				tags.put(tagName, tokenValue);
			}
			state = FOUND_TAG_PAIR;
			break;
		default:
			throw new IllegalStateException();
		}

		return state;

	}

	private int processWaitMove() {

		int state;

		switch (tokenType) {
		case PgnToken.MOVE_TEXT:
			processMove();
			state = FOUND_MOVE;
			break;
		default:
			throw new IllegalStateException();
		}

		return state;

	}

	private int processFoundMove() {

		int state;
		boolean checkMoveNumber = false;

		switch (tokenType) {
		case PgnToken.MOVE_NUMBER:
			if (checkMoveNumber && !moveNumberRequired)
				throw new IllegalStateException();
			state = WAIT_MOVE;
			break;
		case PgnToken.MOVE_TEXT:
			if (checkMoveNumber && moveNumberRequired)
				throw new IllegalStateException();
			processMove();
			state = FOUND_MOVE;
			break;
		case PgnToken.RESULT:
			processResult();
			state = FOUND_RESULT;
			break;
		case PgnToken.RAV_START:
			// Returning to FOUND_TAG_PAIR means a variation must begin with a comment or a move
			// number; bare move text there is rejected.
			processBeginVariation();
			state = FOUND_TAG_PAIR;
			break;
		case PgnToken.RAV_END:
			processEndVariation();
			// After ')' parsing continues as if the main-line move had just been read.
			state = FOUND_MOVE;
			break;
		case PgnToken.COMMENT:
			// A comment after ')', or a second comment after a move, is added to the comment of
			// the current node, so none is lost.
			setCommentAndTags(scoresheetPosition, tokenValue);
			state = FOUND_MOVE;
			break;
		default:
			throw new IllegalStateException("TokenType " + tokenType
					+ " unexpected");
		}

		return state;

	}

	// imposta la posizione
	private void setPosition(ScoresheetPosition scoresheetPosition) {
		// Jumps to a node and rebuilds the board from its FEN, so later moves are resolved against
		// that node.
		this.scoresheetPosition = scoresheetPosition;
		if (scoresheetPosition != null)
			completePosition = new CompletePosition(scoresheetPosition.getFen());
		else
			completePosition = null;
		this.activeColor = this.scoresheetPosition.getActiveColor();
	}

	private void processMove() {

		boolean enabled = enabled();

		if (enabled) {

			String moveNotation = tokenValue;
			int nag = -1;
			// Strips one inline annotation suffix before the notation is resolved; for example
			// "Nf3!?" becomes "Nf3" with NAG 5.
			for (int i = 0; i < NAG_STRINGS.length; i++)
				if (moveNotation.endsWith(NAG_STRINGS[i])) {
					moveNotation = moveNotation.substring(0, moveNotation
							.length()
							- NAG_STRINGS[i].length());
					nag = NAG_VALUES[i];
					break;
				}

			Move move;
			try {
				// Resolution uses the board at the current node; a failure is rethrown unchecked
				// and ends up as the InvalidPgnException of buildScoresheet.
				move = Resolver
						.getMoveFromNotation(
								completePosition, moveNotation, false);
			} catch (IllegalNotationException e) {
				throw new RuntimeException(e);
			}
			Resolver.executeMove(completePosition, move);
			// The move is appended as the last continuation of the current node, and the returned
			// child becomes the current node.
			scoresheetPosition = scoresheetPosition.addMoveAsLast(moveNotation,
					move.getShortNotation(), completePosition.getFen());

			if (nag != -1)
				scoresheetPosition.getParentMove().addNag(nag);

		}

		boolean endOfWhile = false;
		boolean nags;
		boolean comment;
		nags = false;
		comment = false;
		// Reads ahead over the annotations that follow a move: numeric NAGs, standalone symbols
		// such as "+-", and comments all attach to the move or node just added. The first other
		// token is frozen for the main loop.
		do {

			// Movetext may end without a result token: the game built so far is kept.
			if (!tokenizer.hasMoreTokens())
				break;

			nextToken();

			if (tokenType == PgnToken.NAG) {

				nags = true;
				if (enabled)
					scoresheetPosition.getParentMove().addNag(
							Integer.parseInt(tokenValue, 10));

			} else if (tokenType == PgnToken.MOVE_TEXT
					&& SYMBOL_NAGS.containsKey(tokenValue)) {

				nags = true;
				if (enabled)
					scoresheetPosition.getParentMove().addNag(
							SYMBOL_NAGS.get(tokenValue));

			} else if (tokenType == PgnToken.COMMENT && !comment) {

				comment = true;
				if (enabled)
					setCommentAndTags(scoresheetPosition, tokenValue);

			} else {
				endOfWhile = true;
				freeze = true;
			}

		} while (!endOfWhile);

		activeColor = Chess.getEnemyColor(activeColor);
		if (activeColor == 0) {
			moveNumberRequired = true;
		} else {
			moveNumberRequired = nags || comment;
		}

	}

	private void processBeginVariation() {
		moveNumberRequired = true;
		// The node holding the move just played is saved, and parsing returns to its parent so the
		// variation's first move becomes an alternative to that move.
		stack.addLast(scoresheetPosition);
		setPosition(scoresheetPosition.getParentPosition());
	}

	private void processEndVariation() {
		moveNumberRequired = true;
		// Restores the node saved at the matching '('.
		setPosition(stack.removeLast());
	}

	private boolean enabled() {
		return true;
	}

	// Il risultato della movetext diventa il tag Result, se la partita non lo ha
	private void processResult() {
		if (scoresheet.getTag(Scoresheet.RESULT) == null)
			scoresheet.setTag(Scoresheet.RESULT, tokenValue);
	}

	// Estrae dal commento i comandi [%nome valore] come tag della posizione;
	// il resto del testo diventa il commento
	private void setCommentAndTags(ScoresheetPosition position,
			String commentPgnFormat) {

		// Scans the comment with four states. Bracketed text that starts with '%' and has a
		// letter-or-digit name followed by whitespace becomes a position tag; other complete
		// bracketed text is dropped, and everything else is kept. Example: "Good [%clk 0:01:00]
		// move" sets tag clk to "0:01:00" and the comment to "Good move".
		final int TEXT = 0, BRACKET_OPEN = 1, COMMAND_NAME = 2, COMMAND_VALUE = 3;

		StringBuilder text = new StringBuilder();
		StringBuilder buffer = new StringBuilder();
		StringBuilder cmdName = new StringBuilder();
		StringBuilder cmdValue = new StringBuilder();

		int state = TEXT;
		boolean validCommand = true;
		boolean hasSpaceAfterName = false;

		for (int i = 0; i < commentPgnFormat.length(); i++) {

			char c = commentPgnFormat.charAt(i);

			switch (state) {

			case TEXT:
				if (c == '[') {
					buffer.setLength(0);
					buffer.append(c);
					state = BRACKET_OPEN;
					validCommand = true;
					hasSpaceAfterName = false;
				} else {
					text.append(c);
				}
				break;

			case BRACKET_OPEN:
				buffer.append(c);
				if (c == '%') {
					cmdName.setLength(0);
					cmdValue.setLength(0);
					state = COMMAND_NAME;
				} else if (c == ']') {
					state = TEXT;
				} else if (c == '[') {
					// A second '[' restarts the bracket: the earlier '[' and the text after it go
					// back into the comment text.
					text.append(buffer, 0, buffer.length() - 1);
					buffer.setLength(0);
					buffer.append('[');
				}
				break;

			case COMMAND_NAME:
				buffer.append(c);
				if (c == ']') {
					state = TEXT;
				} else if (Character.isWhitespace(c)) {
					if (cmdName.length() == 0) {
						// An empty name such as "[% x]" still consumes the bracket but produces no
						// tag.
						validCommand = false;
					}
					hasSpaceAfterName = true;
					state = COMMAND_VALUE;
				} else if (Character.isLetterOrDigit(c)) {
					cmdName.append(c);
				} else {
					validCommand = false;
				}
				break;

			case COMMAND_VALUE:
				buffer.append(c);
				if (c == ']') {
					if (validCommand && hasSpaceAfterName
							&& cmdName.length() > 0) {
						position.setTag(cmdName.toString(), cmdValue.toString()
								.trim());
					}
					state = TEXT;
				} else {
					cmdValue.append(c);
				}
				break;

			}

		}

		// An unterminated bracket at the end is kept verbatim in the comment.
		if (state != TEXT)
			text.append(buffer);

		// A comment the position already has comes first, so a later comment token adds to it.
		if (position.getComment() != null)
			text.insert(0, position.getComment() + " ");

		// Whitespace runs, including those left where a command was removed, collapse to one
		// space; an empty result is stored as null.
		String comment = text.toString().trim().replaceAll("\\s+", " ");

		if (comment.length() == 0) {
			comment = null;
		}

		position.setComment(comment);

	}

}
