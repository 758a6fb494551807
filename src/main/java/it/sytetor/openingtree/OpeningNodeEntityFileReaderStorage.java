/*
 * Reads a binary opening tree file through a read-only memory map. The file holds a header, an
 * index of (hash, offset) entries sorted by hash, and per-position data blocks. open() must be
 * called before lookups: it maps the file, checks the magic and version, and loads maxPly and the
 * entity count. getOpeningNodeEntity binary-searches the index and decodes the matching block with
 * deserialize, and serialize writes that same block format. close() releases the channel so that
 * open() can map the file again.
 */
package it.sytetor.openingtree;

import it.sytetor.chessboard.Chess;
import it.sytetor.chessboard.ShortNotationParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class OpeningNodeEntityFileReaderStorage implements OpeningNodeEntityStorage {

    // Struttura di un file .cot (Chess Openings Tree (binario))

    // === HEADER === //

    // *MAGIC*        4byte
    // *VERSION*      2byte
    // *MAX_PLY*      2byte
    // *ENTITY_COUNT* 4byte

    // === INDEX === //

    // *HASH*         8byte
    // *OFFSET*       4byte
    // Ripetuto N volte per ogni posizione

    // === DATA === //

    // === POSITION ENTRY === //

    // *MOVE_COUNT*   1 byte (max 218)
    // *N,WINS,PAIRS* 8 byte (22, 21 e 21 bit)

    // === MOVE ENTRY === //

    // *FROM*         6 bit
    // *TO*           6 bit
    // *PROMOTED*     4 bit
    // *N*            4 byte
    // Ripetuto move_count volte

    static final byte[] MAGIC = {'C', 'O', 'T', '@'}; // 4 byte

    /**
     * Files whose version field differs are rejected by open().
     */
    static final int VERSION = 1;
    static final int HEADER_LENGTH = 12; // 4 + 2 +2 + 4 (Ossia MAGIC + Version + maxPly + entitiesCount)
    static final int INDEX_ENTRY_LENGTH = 12; // 8 (long) + 4 (int)
    static final int POSITION_ENTRY_LENGTH = 9; // 1 (byte) + 8 (long)
    static final int MOVE_ENTRY_LENGTH = 6; // 2 (6+6+4 bit) + 4 (int)
    // Ho usato solo 2 byte per ogni move, infatti ho messo solo il from, il to e il promoted perchè, dalla posizione, le mosse legali non sono mai piu di 218.

    private final Path openingTreeFilePath;

    /**
     * Non-null only between open() and close(); open() does nothing while it is set.
     */
    private FileChannel fc;
    private MappedByteBuffer buffer;
    private int maxPly;
    private int openingNodeEntitiesCount;

    OpeningNodeEntityFileReaderStorage(Path path) {
        this.openingTreeFilePath = path;
    }

    void open() throws IOException {
        if (fc == null) {
            fc = FileChannel.open(openingTreeFilePath, StandardOpenOption.READ);
            buffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            buffer.order(ByteOrder.BIG_ENDIAN); // Default

            byte[] magic = new byte[MAGIC.length];
            // Absolute reads leave the buffer position untouched, so concurrent lookups do not
            // disturb one another.
            buffer.get(0, magic);
            // A rejected file leaves the channel closed, so a later open() checks it again.
            if (!Arrays.equals(magic, MAGIC)) {
                close();
                throw new IOException("Formato file non valido");
            }
            int version = buffer.getShort(4);// 4 + 2 byte
            if (version != VERSION) {
                close();
                throw new IOException("Formato file non valido");
            }

            maxPly = buffer.getShort(6);
            openingNodeEntitiesCount = this.buffer.getInt(8); // 4 + 2 + 2 byte
        }
    }

    @Override
    public int getMaxPly() {
        return maxPly;
    }

    @Override
    public OpeningNodeEntity getOpeningNodeEntity(long hash) { // Ricerca binaria

        long low = 0;
        // The search needs the index sorted by ascending hash, because any other order can miss
        // entries that are present.
        long high = openingNodeEntitiesCount - 1;

        while (low <= high) {
            long mid = (low + high) >>> 1;
            // Index entries come right after the 12-byte header, e.g. mid 2 is read at 12 + 2 * 12
            // = 36.
            long idxOffset = HEADER_LENGTH + (mid * INDEX_ENTRY_LENGTH);
            long midHash = buffer.getLong((int) idxOffset);
            // The data offset is an absolute position in the file, and deserialize uses it
            // directly.
            int dataOffset = buffer.getInt((int) (idxOffset + 8)); // Offset dei dati della posizione

            if (midHash < hash) {
                low = mid + 1;
            } else if (midHash > hash) {
                high = mid - 1;
            } else {
                return deserialize(buffer, dataOffset, hash);
            }
        }
        return null; // Entità non trovata
    }

    /**
     * ShortNotationParser is stateful (setShortNotation is followed by getters), so each thread
     * keeps its own instance instead of sharing one.
     */
    private static final ThreadLocal<ShortNotationParser> shortNotationParserThreadLocal = ThreadLocal.withInitial(ShortNotationParser::new);

    /**
     * La dimensione massima è POSITION_ENTRY_LENGTH + 218 * MOVE_ENTRY_LENGTH byte.
     */
    static byte[] serialize(OpeningNodeEntity openingNodeEntity) {
        Map<String, Integer> moves = openingNodeEntity.getMoves();
        int moveCount = (moves == null) ? 0 : moves.size();

        // The exact size is known up front: 9 bytes plus 6 per move, e.g. 3 moves give 27 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(POSITION_ENTRY_LENGTH + (moveCount * MOVE_ENTRY_LENGTH));
        buffer.order(ByteOrder.BIG_ENDIAN);

        buffer.put((byte) moveCount); // Numero di mosse registrate

        // Throws IllegalStateException when a counter is negative or too wide for its bit field.
        long pack = PackedLongSerializer64.pack(openingNodeEntity.getN(), openingNodeEntity.getWins(), openingNodeEntity.getPairs());
        buffer.putLong(pack);

        if (moves != null) {
            ShortNotationParser shortNotationParser = shortNotationParserThreadLocal.get();
            for (Map.Entry<String, Integer> m : moves.entrySet()) {
                String shortNotation = m.getKey();
                shortNotationParser.setShortNotation(shortNotation);
                if (!shortNotationParser.isLegal()) {
                    throw new IllegalArgumentException();
                }
                int from = shortNotationParser.getFromSquare();
                int to = shortNotationParser.getToSquare();
                // An empty promotion becomes 0, so 0 in the field means no promotion.
                int promotionPieceType = shortNotationParser.getPromotePieceType() + 1; // Da -1 a 4 quindi +1 per farli rientrare negli unsigned

                // FROM (6 bit), TO (6 bit) e PROMOTED (4 bit) in 2 byte
                short encoded = (short) (from | (to << 6) | (promotionPieceType << 12));
                buffer.putShort(encoded);

                int count = m.getValue();
                buffer.putInt(count); //4 byte
            }
        }
        // Flipping limits the read to the bytes actually written before they are copied out.
        buffer.flip();
        byte[] openingNodeEntityAsBytes = new byte[buffer.remaining()];
        buffer.get(openingNodeEntityAsBytes);
        return openingNodeEntityAsBytes;
    }

    static OpeningNodeEntity deserialize(ByteBuffer buffer, int offset, long hash) {

        // Posizione assoluta basata sull'offset passato
        int moveCount = buffer.get(offset) & 0xFF;                         // 1 byte, senza segno (max 218)

        int[] unpack = PackedLongSerializer64.unpack(buffer.getLong(offset + 1));
        int n = unpack[0];
        int wins = unpack[1];
        int pairs = unpack[2];

        Map<String, Integer> moves = null;
        if (moveCount > 0) {
            moves = new HashMap<>(moveCount);
            StringBuilder shortNotationBuilder = new StringBuilder(5);

            int moveBase = offset + POSITION_ENTRY_LENGTH; // Salta moveCount e il long compresso

            for (int i = 0; i < moveCount; i++) {
                int pos = moveBase + i * MOVE_ENTRY_LENGTH;
                // getShort sign-extends, but the masks below keep each field within its own bits,
                // so an encoding with the high bit set still decodes correctly.
                int encodedMove = buffer.getShort(pos);
                int count = buffer.getInt(pos + 2); // + 2 byte

                int from = encodedMove & 0b111111;
                int to = (encodedMove >> 6) & 0b111111;
                // Subtracting 1 reverses the offset added in serialize, so a stored 0 becomes -1,
                // meaning no promotion.
                int promotionPieceType = ((encodedMove >> 12) & 0xF) - 1;

                shortNotationBuilder.setLength(0); // Per riutilizzarlo

                // The key is rebuilt as from square, to square and an optional lowercase promotion
                // letter, matching the shortNotation keys that serialize parsed.
                shortNotationBuilder.append(Chess.getSquareString(from));
                shortNotationBuilder.append(Chess.getSquareString(to));
                // Il pezzo di promozione va in minuscolo
                if (promotionPieceType != -1) {
                    shortNotationBuilder.append(Character.toLowerCase(Chess.getPieceChar(promotionPieceType)));
                }
                String shortNotation = shortNotationBuilder.toString();

                moves.put(shortNotation, count);
            }
        }
        return new OpeningNodeEntity(hash, n, wins, pairs, moves);
    }

    // Serializzatore compatto che occupa 64 bit (n: 22bit, wins: 21bit, pairs: 21bit)
    private static class PackedLongSerializer64 {
        private static final int BITS_A = 22;
        private static final int BITS_B = 21;
        private static final int BITS_C = 21;

        private static final long MAX_A = (1L << BITS_A) - 1; // 4.194.303
        private static final long MAX_B = (1L << BITS_B) - 1; // 2.097.151
        private static final long MAX_C = (1L << BITS_C) - 1; // 2.097.151

        private static final long MASK_A = (1L << BITS_A) - 1;
        private static final long MASK_B = (1L << BITS_B) - 1;
        private static final long MASK_C = (1L << BITS_C) - 1;

        static long pack(int a, int b, int c) {
            if (!(a >= 0 && a <= MAX_A)) {
                throw new IllegalStateException("Il valore di N di una OpeningNodeEnity non può superare " + MAX_A);
            }
            if (!(b >= 0 && b <= MAX_B)) {
                throw new IllegalStateException("Il valore di Wins di una OpeningNodeEnity non può superare " + MAX_B);
            }
            if (!(c >= 0 && c <= MAX_C)) {
                throw new IllegalStateException("Il valore di Pairs di una OpeningNodeEnity non può superare " + MAX_C);
            }
            // n takes the top 22 bits, wins the next 21 and pairs the lowest 21, e.g. pack(100,
            // 60, 30) = (100 << 42) | (60 << 21) | 30.
            return ((long) a << (BITS_B + BITS_C)) | ((long) b << BITS_C) | (long) c;
        }

        public static int[] unpack(long packed) {
            // Each field is masked after shifting, which reverses pack for values within range.
            int a = (int) ((packed >> (BITS_B + BITS_C)) & MASK_A);
            int b = (int) ((packed >> BITS_C) & MASK_B);
            int c = (int) (packed & MASK_C);
            return new int[]{a, b, c};
        }
    }

    public void close() throws IOException {
        // Dropping the buffer reference together with the channel lets a later open() map the file
        // afresh.
        if (fc != null) {
            fc.close();
            fc = null;
            buffer = null;
        }
    }

}
