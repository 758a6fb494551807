/*
 * Builds the opening tree as live entity objects in a hash map. The inherited loadPgn feeds it
 * through addLine, and lookups by hash come through getOpeningNodeEntity. The getMaxPly required
 * by OpeningNodeEntityStorage is the inherited final method.
 */
package it.sytetor.openingtree;

import java.util.HashMap;
import java.util.Map;

/**
 * Mantiene gli OpeningNodeEntity in memoria
 *
 */
final class OpeningNodeEntityMemoryStorage extends OpeningTreeBuilderSupport implements OpeningNodeEntityStorage {

    /**
     * Entità caricate in memoria
     */
    private final Map<Long, OpeningNodeEntity> entities;

    /**
     * @param logger Logger opzionale
     */
    OpeningNodeEntityMemoryStorage(OpeningTreeBuilderLogger logger) {
        super(logger);
        this.entities = new HashMap<>();
    }

    @Override
    void addLine(OpeningLineStep[] steps, int stepsLength, int result) {
        OpeningNodeEntity entity = null;
        for (int i = 0; i < stepsLength; i++) {
            // From the second step on, the move that led to this position is credited to the
            // previous position's entity, still held in entity, before that variable is replaced.
            if (i > 0) {
                entity.addMove(steps[i].shortNotation);
            }
            final long hash = steps[i].hash;
            entity = entities.get(hash);
            if (entity == null) {
                entity = new OpeningNodeEntity(hash);
                entities.put(hash, entity);
            }
            entity.addResult(result);
        }
    }

    @Override
    public OpeningNodeEntity getOpeningNodeEntity(long hash) {
        // Returns null for a position that was never stored.
        return entities.get(hash);
    }
}
