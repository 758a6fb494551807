/*
 * Splits a character stream of concatenated PGN games into one string per game, and can parse each
 * string into a Scoresheet. A game starts at a line beginning with '[' that follows a blank line
 * or the start of input. readNextPgn reads lines up to the next such line and keeps it in
 * startLine, so the following read opens the next buffer with it. The first hasMoreScoresheet or
 * nextScoresheetAsPgn call primes the reader and discards any text before the first tag line. Once
 * a check finds no further game the reader closes itself, and later calls throw
 * IllegalStateException.
 */
package it.sytetor.scoresheet;

import it.sytetor.chessboard.ChessUtil;
import it.ghero.commons.ArrayLib;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lettore di un file in formato PGN
 */
public final class PgnReader implements Closeable {

	private static final int BUFFER_SIZE = 100 * 1024; // 100kb

	private final BufferedReader reader;
	private final StringBuilder pgn;
	/**
	 * True once the priming read has run, so the preamble is skipped exactly once.
	 */
	private boolean ready;
	private boolean closed;
	/**
	 * Tag line that opens the next game, or null once end of input was reached.
	 */
	private String startLine;
	/**
	 * Starts true so that a '[' line at the very top of the input counts as a game start.
	 */
	private boolean emptyLineBefore;

	/**
	 * Apre in lettura il file PGN specificato
	 * 
	 * @param inputStream
	 *            input stream del file PGN
	 * @param charsetName
	 *            nome del charset da utilizzare per leggere il file
	 */
	public PgnReader(InputStream inputStream, String charsetName) {
		this(inputStream, charsetName, BUFFER_SIZE);
	}

	/**
	 * Apre in lettura il file PGN specificato
	 * 
	 * @param inputStream
	 *            input stream del file PGN
	 * @param charsetName
	 *            nome del charset da utilizzare per leggere il file
	 * @param bufferSize
	 *            dimensione del buffer di lettura
	 */
	public PgnReader(InputStream inputStream, String charsetName, int bufferSize) {

		this.pgn = new StringBuilder();
		this.ready = false;
		this.closed = false;
		this.startLine = null;
		this.emptyLineBefore = true;

		reader = ChessUtil.getReader(inputStream, charsetName, bufferSize);

	}

	/**
	 * Indica se c'e' almeno un'altra partita da leggere
	 * 
	 * @return true se c'e' almeno un'altra partita da leggere
	 * @throws IOException
	 *             in caso di errore durante la lettura
	 */
	public boolean hasMoreScoresheet() throws IOException {

		if (closed)
			throw new IllegalStateException();

		checkIfReady();

		// Exhausted input releases the reader right away, so a later call fails with
		// IllegalStateException instead of reading.
		boolean hasMorePgn = startLine != null;
		if (!hasMorePgn)
			close();

		return startLine != null;

	}

	/**
	 * Legge la partita successiva nel file
	 * 
	 * @return la partita
	 * @throws IOException
	 *             in caso di errore durante la lettura
	 * @throws InvalidPgnException
	 *             in caso di errore nella partita stessa
	 */
	public Scoresheet nextScoresheet() throws IOException, InvalidPgnException {
		return PgnToScoresheet.getScoresheet(nextScoresheetAsPgn());
	}

	/**
	 * Legge la partita successiva nel file ma ne fornisce la rappresentazione
	 * PGN non parsificata
	 * 
	 * @return la partita
	 * @throws IOException
	 *             in caso di errore durante la lettura
	 */
	public String nextScoresheetAsPgn() throws IOException {

		if (closed)
			throw new IllegalStateException();

		checkIfReady();

		if (startLine == null)
			throw new IllegalStateException();

		// Fills pgn with the next game's lines and advances startLine to the game after it.
		readNextPgn();
		return pgn.toString();

	}

	/**
	 * Legge tutte le partite dal file
	 * 
	 * @return l'array di partite
	 * @throws IOException
	 *             in caso di errore durante la lettura
	 * @throws InvalidPgnException
	 *             in caso di errore nelle partite stesse
	 */
	public Scoresheet[] getScoresheets() throws IOException,
			InvalidPgnException {

		List<Scoresheet> scoresheets = new ArrayList<>();
		while (hasMoreScoresheet())
			scoresheets.add(nextScoresheet());

		close();
		return ArrayLib.getArray(scoresheets, Scoresheet.class);

	}

	private void checkIfReady() throws IOException {
		if (!ready) {
			readNextPgn();
			ready = true;
		}
	}

	/**
	 * Clears the buffer, seeds it with the saved tag line, then appends lines until another game
	 * start or end of input. Example: with the lines '[Event "A"]', '', '1. e4 *', '', '[Event
	 * "B"]', the buffer holds the first four lines and the last one becomes startLine.
	 */
	private void readNextPgn() throws IOException {

		pgn.setLength(0);

		if (startLine != null) {
			pgn.append(startLine);
			pgn.append('\n');
		}

		boolean endOfSinglePgn = false;

		do {

			String line = reader.readLine();
			if (line != null) {
				if (isStartOfPgn(line)) {
					startLine = line;
					endOfSinglePgn = true;
				} else {
					pgn.append(line);
					pgn.append('\n');
				}
				// Updated after every line, including the start line, so a tag line directly below
				// another tag line never counts as a new game.
				emptyLineBefore = line.trim().length() == 0;
			} else {
				startLine = null;
				endOfSinglePgn = true;
			}

		} while (!(endOfSinglePgn));

	}

	private boolean isStartOfPgn(String line) {
		return line.startsWith("[") && emptyLineBefore;
	}

	/**
	 * Chiude il file dal quale si sta leggendo
	 */
	@Override
	public void close() {

		// Errors from closing the reader are ignored and the flag is set either way, so repeat
		// calls do nothing.
		if (!closed) {
			try {
				reader.close();
			} catch (Exception e) {
			}
		}
		closed = true;

	}
}
