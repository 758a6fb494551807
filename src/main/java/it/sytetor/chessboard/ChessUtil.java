/*
 * Opens text streams for reading. The input is wrapped in Apache Commons IO's BOMInputStream,
 * which by default drops a leading UTF-8 byte order mark. It is then decoded with the requested
 * charset, or with the platform default when the name is blank or not supported. The two-argument
 * overload only supplies an 8 KiB buffer.
 */
package it.sytetor.chessboard;

import it.ghero.commons.StringLib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.input.BOMInputStream;

public class ChessUtil {

    private static final int DEFAULT_BUFFER_SIZE = 8 * 1024;

    /**
     * Restituisce un <b>BufferedReader</b> opportunamente configurato.
     * 
     * @param inputStream <b>InputStream</b> contenente i dati.
     * @param charsetName nome dell'encoding.
     * @return se possibile un <b>BufferedReader</b> filtrato dei marchi di
     * ordine, altrimenti uno non filtrato.
     */
    public static BufferedReader getReader(InputStream inputStream, String charsetName) {
        return getReader(inputStream, charsetName, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Restituisce un <b>BufferedReader</b> opportunamente configurato.
     * 
     * @param inputStream <b>InputStream</b> contenente i dati.
     * @param charsetName nome dell'encoding.
     * @return se possibile un <b>BufferedReader</b> filtrato dei marchi di
     * ordine, altrimenti uno non filtrato.
     */
    public static BufferedReader getReader(InputStream inputStream, String charsetName, int bufferSize) {

        BOMInputStream bomInputStream;

        try {
            // The builder's checked IOException is rethrown unchecked, so callers never handle an
            // I/O exception when the reader is created.
            bomInputStream = BOMInputStream.builder().setInputStream(inputStream).get();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        // With no usable charset name, InputStreamReader falls back to the platform default
        // charset.
        if (StringLib.isBlank(charsetName)) {
            return new BufferedReader(new InputStreamReader(bomInputStream), bufferSize);
        } else {

            try {
                return new BufferedReader(new InputStreamReader(bomInputStream, charsetName), bufferSize);
            } catch (UnsupportedEncodingException e) {
                // An unknown charset name does not fail; the method falls back silently to the
                // default charset, so callers cannot tell which decoding was used.
                return new BufferedReader(new InputStreamReader(bomInputStream), bufferSize);
            }

        }

    }

}
