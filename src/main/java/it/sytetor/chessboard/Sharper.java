/*
 * Drives an external engine process, started from the configured command line, by writing text
 * commands to its standard input and scanning its standard output for one kind of answer. Each
 * public method starts a fresh process, sends setboard with the given FEN and then its query, and
 * sends quit once the expected line appears. It keeps reading until the output ends. perft returns
 * a node count, divide maps each root move to its count, and fen returns the position after one
 * move.
 */
package it.sytetor.chessboard;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * Permette di sfruttare Sharper, un motore di gioco esterno, eseguendolo come processo.
 */
public class Sharper {

    /**
     * Program and arguments passed to Runtime.exec on every call; the array is stored as given.
     */
    private final String[] command;
    
    public Sharper(String[] command) {
        this.command = command;
    }
    
    /**
     * Ritorna il numero di nodi visitati cercando all'indicata profondità ricorsiva.
     * @param fen La posizione di partenza, deve avere side to move.
     * @param depth La profondità di ricerca.
     * @return Numero di nodi, oppure -1 se non è stato letto.
     * @throws IOException Se ha errori di IO
     */
    public long perft(String fen, int depth) throws IOException {
        // Commands end in CRLF and are flushed before reading starts, so the engine receives the
        // query while this thread waits for output.
        Process process = Runtime.getRuntime().exec(command);
        try {
            Writer out = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
            out.write("setboard " + fen + "\r\n");
            out.write("perft " + depth + "\r\n");
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            String num;
            int index;
            long result = -1;
            // Formato atteso: Nodes: <numero>, ...
            while((line = in.readLine())!=null) {
                if(!line.startsWith("Nodes:")) {
                    continue;
                }
                index = line.indexOf(',');
                num = line.substring("Nodes:".length(), index).trim();
                result = Long.parseLong(num);
                out.write("quit\r\n");
                out.flush();
            }
            return result;
        } finally {
            // Il processo e le sue pipe vengono rilasciati anche quando la lettura fallisce.
            process.destroy();
        }
    }

    /**
     * Ritorna le mosse visitate alla indicata profondità di ricerca.
     * @param fen La posizione di partenza, deve avere side to move.
     * @param depth La profondità di ricerca.
     * @return Mappa delle mosse, associate al relativo numero di nodi.
     * @throws IOException Se ha errori di IO
     */
    public Map<String, Long> divide(String fen, int depth) throws IOException {
        Process process = Runtime.getRuntime().exec(command);
        try {
            Writer out = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
            out.write("setboard " + fen + "\r\n");
            out.write("divide " + depth + "\r\n");
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            String move;
            int index;
            Long perft;
            Map<String, Long> result = new HashMap<>();
            // e2e4 35
            while((line = in.readLine())!=null) {
                if(line.startsWith("Moves:")) {
                    out.write("quit\r\n");
                    out.flush();
                } else {
                    index = line.indexOf(' ');
                    // Una riga senza spazi dà una mossa vuota, che viene saltata
                    move = line.substring(0, Math.max(index, 0));
                    // Solo righe che iniziano con una mossa in notazione UCI
                    if(new ShortNotationParser(move).isLegal()) {
                        perft = Long.valueOf(line.substring(index + 1));
                        result.put(move, perft);
                    }
                }
            }
            return result;
        } finally {
            // Il processo e le sue pipe vengono rilasciati anche quando la lettura fallisce.
            process.destroy();
        }
    }
    
    /**
     * Ritorna la fen della posizione ottenuta applicando la mossa.
     * @param fen La posizione di partenza.
     * @param move La mossa come notazione UCI.
     * @return La fen completa, oppure null se non è stata letta.
     * @throws IOException Se ha errori di IO
     */
    public String fen(String fen, String move) throws IOException {
        Process process = Runtime.getRuntime().exec(command);
        try {
            Writer out = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
            out.write("setboard " + fen + "\r\n");
            out.write("force\r\n");
            out.write(move + "\r\n");
            out.write("savepos\r\n");
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            int index;
            String result = null;
            // xxx/xx/x/x w - - 9 55
            // xxx/xx/x/x b - - 9 55
            while((line = in.readLine())!=null) {
                // Any line containing '/' is taken as a FEN; the last such line before the stream ends
                // is returned, or null if none appears.
                index = line.indexOf('/');
                if(index==-1) {
                    continue;
                }
                result = line;
                out.write("quit\r\n");
                out.flush();
            }
            return result;
        } finally {
            // Il processo e le sue pipe vengono rilasciati anche quando la lettura fallisce.
            process.destroy();
        }
    }
    
}
