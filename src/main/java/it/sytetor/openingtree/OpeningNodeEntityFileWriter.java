/*
 * Accumulates opening positions from parsed games and then writes them out as one binary file. The
 * inherited loadPgn feeds each game line into addLine, which keeps every position in a hash-keyed
 * map as already serialized bytes, so each update deserializes, changes and reserializes the
 * record. write must be called after loading: it writes the 12-byte header, then an index of hash
 * and offset pairs sorted by hash, then the node records in map iteration order. The index offsets
 * are computed from record sizes, so they match the records only because both passes walk the same
 * unmodified map in the same order.
 */
package it.sytetor.openingtree;

import it.ghero.commons.MemoryLib;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Scrive un file binario contenente questa struttura BIG ENDIAN:
 * <br/>
 * |HEADER|INDEX|SEQUA NODES| <br/>
 * <ul>
 * <li>HEADER: 12 byte
 * <ul>
 * <li>MAGIC (4 byte)</li>
 * <li>Versione del formato (short - 2 byte)</li>
 * <li>maxPly (short - 2 byte)</li>
 * <li>Numero di entità (int - 4 byte)</li>
 * </ul>
 * </li>
 * <li>INDEX: 12 byte * numero di entità (ordinati per hash)
 * <ul>
 * <li>hash (long - 8 byte)</li>
 * <li>offset del nodo relativo al file (int - 4 byte)</li>
 * </ul>
 * </li>
 * <li>SEQUA NODES: n
 * <ul>
 * <li>OpeningNodeEntity →{@link OpeningNodeEntityFileReaderStorage}</li>
 * </ul>
 * </li>
 * </ul>
 *
 */
final class OpeningNodeEntityFileWriter extends OpeningTreeBuilderSupport {

    /**
     * Logga la percentuale di costruzione indice (10%)
     */
    private static final int BUILD_INDEX_PERC_LOG = 10;

    /**
     * Stampa la barra di utilizzo della memoria durante la costruzione indice (20%)
     */
    private static final int BUILD_INDEX_MEMORY_BAR_PERC_LOG = 20;

    /**
     * Logga la percentuale di scrittura nodi (20%)
     */
    private static final int WRITE_PERC_LOG = 20;

    /**
     * Entità in memoria
     */
    private final HashMap<Long, byte[]> entities;

    /**
     * @param logger Logger opzionale
     */
    OpeningNodeEntityFileWriter(OpeningTreeBuilderLogger logger) {
        super(logger);
        this.entities = new HashMap<>();
    }

    @Override
    void addLine(OpeningLineStep[] steps, int stepsLength, int result) {
        // Step i is the position after i half-moves, and its outgoing move is the short notation
        // stored on step i+1, so the last step only receives the result. Example: with 3 steps,
        // positions 0 and 1 each gain one move and position 2 gains none.
        for (int i = 0; i < stepsLength; i++) {
            final long hash = steps[i].hash;
            byte[] entityAsBytes = entities.get(hash);
            final OpeningNodeEntity entity;
            // The first time a hash is seen it starts as an empty entity; otherwise it is rebuilt
            // from the stored bytes at offset 0.
            if (entityAsBytes == null) {
                entity = new OpeningNodeEntity(hash);
            } else {
                final ByteBuffer buffer = ByteBuffer.wrap(entityAsBytes);
                entity = OpeningNodeEntityFileReaderStorage.deserialize(buffer, 0, hash);
            }
            entity.addResult(result);
            if (i < stepsLength - 1) {
                entity.addMove(steps[i + 1].shortNotation);
            }
            // The entity is reserialized and replaced on every step, so the map always holds the
            // latest counts, and a hash repeated within one line is counted once per occurrence.
            entityAsBytes = OpeningNodeEntityFileReaderStorage.serialize(entity);
            entities.put(hash, entityAsBytes);
        }
    }

    /**
     * Scrive il file binario
     *
     * @param file File binario
     * @throws IOException
     */
    void write(Path file) throws IOException {
        if (logger != null) {
            logger.log(String.format("Scrittura file %s ...", file.toFile().getAbsolutePath()));
        }
        // TRUNCATE_EXISTING together with CREATE replaces any earlier content, so a smaller new
        // tree leaves no stale bytes at the end of the file.
        try (final FileChannel fc = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            // HEADER
            final ByteBuffer headerBuffer = ByteBuffer.allocate(OpeningNodeEntityFileReaderStorage.HEADER_LENGTH)
                    .order(ByteOrder.BIG_ENDIAN);
            headerBuffer.put(OpeningNodeEntityFileReaderStorage.MAGIC);
            headerBuffer.putShort((short) OpeningNodeEntityFileReaderStorage.VERSION);
            // The format version is 1, followed by the deepest ply reached while loading, narrowed
            // to a short.
            headerBuffer.putShort((short) getMaxPly());
            final int length = entities.size();
            headerBuffer.putInt(length);
            // flip sets the limit to the 12 bytes just written and rewinds the position, so
            // writeBuffer sends exactly the header.
            headerBuffer.flip();
            writeBuffer(fc, headerBuffer);

            // INDEX
            if (logger != null) {
                logger.log("Costruzione Indice");
                logger.log(MemoryLib.getMemoryUsage());
                logger.log(MemoryLib.getMemoryBar());
            }
            // Records start right after the header and the index. Example: 3 entities give 12 +
            // 3*12 = 48, so the first record starts at byte 48.
            final long dataOffset = OpeningNodeEntityFileReaderStorage.HEADER_LENGTH
                    + ((long) length * OpeningNodeEntityFileReaderStorage.INDEX_ENTRY_LENGTH); // offset di dove iniziano i dati (subito dopo l'index)
            long[] hashes = new long[length];
            int[] offsets = new int[length];
            long currentOffset = dataOffset;
            int n = 0;
            long percTarget = BUILD_INDEX_PERC_LOG;
            long percMemoryTarget = BUILD_INDEX_MEMORY_BAR_PERC_LOG;
            final int numberOfEntities = entities.size();
            // This first pass only sizes the records to assign offsets and writes nothing. It must
            // iterate the same map in the same order as the record-writing loop below, because
            // offsets[n] assumes the records are laid out in this order.
            for (Map.Entry<Long, byte[]> entry : entities.entrySet()) {
                final ByteBuffer entityBuffer = ByteBuffer.wrap(entry.getValue());
                final OpeningNodeEntity openingNodeEntity = OpeningNodeEntityFileReaderStorage.deserialize(entityBuffer,
                        0, entry.getKey());
                // The check runs before the cast to int, so a record that would start beyond
                // Integer.MAX_VALUE aborts the write instead of storing a wrapped negative offset.
                if (currentOffset > Integer.MAX_VALUE) {
                    throw new IllegalStateException("File size exceeds 2GB limit");
                }
                hashes[n] = openingNodeEntity.getHash();
                offsets[n] = (int) currentOffset;
                final Map<String, Integer> moves = openingNodeEntity.getMoves();
                final int moveCount = moves == null ? 0 : moves.size();
                // A record takes 8 + 1 fixed bytes plus 6 bytes per move. Example: a record
                // starting at 48 with 2 moves takes 8 + 1 + 12 = 21 bytes, so the next offset is
                // 69.
                currentOffset += OpeningNodeEntityFileReaderStorage.POSITION_ENTRY_LENGTH
                        + ((long) OpeningNodeEntityFileReaderStorage.MOVE_ENTRY_LENGTH * moveCount); // dimensione del nodo serializzato
                n++;
                // log
                final long perc = n * 100L / numberOfEntities;
                if (perc >= percTarget) {
                    if (logger != null) {
                        logger.log(perc + "%");
                    }
                    percTarget += BUILD_INDEX_PERC_LOG;
                    MemoryLib.free();
                }
                // log memoria
                if (perc >= percMemoryTarget) {
                    if (logger != null) {
                        logger.log(MemoryLib.getMemoryBar());
                    }
                    percMemoryTarget += BUILD_INDEX_MEMORY_BAR_PERC_LOG;
                }
            }
            // Sorting positions in the arrays rather than the arrays themselves keeps each hash
            // paired with its offset. Only the index order changes; the records keep their map
            // order.
            Integer[] indices = new Integer[length];
            for (int i = 0; i < length; i++) {
                indices[i] = i;
            }
            // Reindicizzo indici per hash
            Arrays.sort(indices, Comparator.comparingLong(index -> hashes[index]));
            
            // Scrivo indice
            if (logger != null) {
                logger.log("Scrittura Indice");
            }
            n = 0;
            // Index writing logs every 20%, using the memory-bar step as its interval.
            percTarget = BUILD_INDEX_MEMORY_BAR_PERC_LOG;
            final ByteBuffer indexBuffer = ByteBuffer.allocate(length * OpeningNodeEntityFileReaderStorage.INDEX_ENTRY_LENGTH)
                    .order(ByteOrder.BIG_ENDIAN);
            for (int idx : indices) {
                indexBuffer.putLong(hashes[idx]);
                indexBuffer.putInt(offsets[idx]);
                n++;
                // log
                final long perc = n * 100L / numberOfEntities;
                if (perc >= percTarget) {
                    if (logger != null) {
                        logger.log(perc + "%");
                    }
                    percTarget += BUILD_INDEX_MEMORY_BAR_PERC_LOG;
                }
            }
            indexBuffer.flip();
            writeBuffer(fc, indexBuffer);

            // SCRITTURA OPENING NODE ENTITIES
            if (logger != null) {
                logger.log("Scrittura Nodi");
                logger.log(MemoryLib.getMemoryUsage());
            }
            n = 0;
            percTarget = WRITE_PERC_LOG;
            // This second pass over the same map writes each stored byte array unchanged, in the
            // order that the offsets computed above assume.
            for (Map.Entry<Long, byte[]> entry : entities.entrySet()) {
                final ByteBuffer positionBuffer = ByteBuffer.wrap(entry.getValue());
                writeBuffer(fc, positionBuffer);
                n++;
                // log
                final long perc = n * 100L / numberOfEntities;
                if (perc >= percTarget) {
                    if (logger != null) {
                        logger.log(perc + "%");
                    }
                    percTarget += WRITE_PERC_LOG;
                }
            }
        }
        if (logger != null) {
            logger.log(String.format("Scrittura file %s completata con successo!", file.toFile().getAbsolutePath()));
        }
    }

    /**
     * The buffer is written with a single channel call and a short write counts as failure. Every
     * buffer here starts at position 0, so its limit is the number of bytes expected, and any
     * shortfall throws an IOException with no message.
     */
    private static void writeBuffer(final FileChannel fc, final ByteBuffer buffer) throws IOException {
        final int n = fc.write(buffer);
        if (n != buffer.limit()) {
            throw new IOException();
        }
    }
}
