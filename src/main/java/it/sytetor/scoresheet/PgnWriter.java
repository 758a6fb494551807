/*
 * Writes PGN games to a byte stream through a buffered writer. It either converts a Scoresheet
 * with ScoresheetToPgn or accepts ready PGN text, and follows each game with a line break. close
 * flushes and releases the stream once; writing after that throws IllegalStateException.
 */
package it.sytetor.scoresheet;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * Scrittore di un file contenente partite a scacchi in formato PGN
 */
public final class PgnWriter implements Closeable {

	private static final int BUFFER_SIZE = 100 * 1024; // 100kb

	private final BufferedWriter writer;
	private boolean closed;

	/**
	 * Crea un nuovo scrittore sull'output stream specificato
	 * 
	 * @param outputStream
	 *            output stream sul quale scrivere le partite
	 * @param charsetName
	 *            nome del charset da utilizzare per scrivere il file (se non
	 *            supportato viene utilizzato il charset predefinito di sistema)
	 */
	public PgnWriter(OutputStream outputStream, String charsetName) {
		this(outputStream, charsetName, BUFFER_SIZE);
	}

	/**
	 * Crea un nuovo scrittore sull'output stream specificato
	 * 
	 * @param outputStream
	 *            output stream sul quale scrivere le partite
	 * @param charsetName
	 *            nome del charset da utilizzare per scrivere il file (se non
	 *            supportato viene utilizzato il charset predefinito di sistema)
	 * @param bufferSize
	 *            dimensione del buffer di scrittura
	 */
	public PgnWriter(OutputStream outputStream, String charsetName,
			int bufferSize) {

		closed = false;

		BufferedWriter bw;
		try {
			// An unknown charset name falls back to the platform default encoding instead of
			// failing.
			bw = new BufferedWriter(
					new OutputStreamWriter(outputStream, charsetName),
					bufferSize);
		} catch (UnsupportedEncodingException e) {
			bw = new BufferedWriter(new OutputStreamWriter(outputStream),
					bufferSize);
		}
		writer = bw;

	}

	/**
	 * Scrive la partita specificata
	 * 
	 * @param scoresheet
	 *            oggetto partita contente la partita
	 * @throws IOException
	 *             in caso di errori di input/output
	 */
	public void write(Scoresheet scoresheet) throws IOException {
		writePgn(ScoresheetToPgn.getPgn(scoresheet));
	}

	/**
	 * Scrive la partita specificata
	 * 
	 * @param pgn
	 *            testo contenente la partita in formato PGN
	 * @throws IOException
	 *             in caso di errori di input/output
	 */
	public void writePgn(String pgn) throws IOException {
		if (closed)
			throw new IllegalStateException();
		writer.write(pgn);
		// Ends each game with a line break so consecutive games do not run together.
		writer.write("\n");
	}

	/**
	 * Chiude il file al quale si stava scrivendo
	 */
	@Override
	public void close() throws IOException {

		if (!closed) {
			// Flushing first pushes buffered text out; the stream is released even when flushing
			// fails, the error reaches the caller and the writer counts as closed either way, so
			// repeat calls do nothing.
			closed = true;
			try {
				writer.flush();
			} finally {
				writer.close();
			}
		}

	}
}
