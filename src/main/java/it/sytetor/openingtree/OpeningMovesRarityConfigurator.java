/*
 * Marks the moves leaving a position as rare, using each move's share of the total count. A move
 * is kept if its count reaches a per-ply cap, or if both its frequency and its Wilson lower bound
 * clear their thresholds. Kept moves are then topped up to topK from the most played discarded
 * ones. Every other move gets setRarity(true). Settings come from a Builder whose defaults apply
 * when the no-argument constructor is used.
 */
package it.sytetor.openingtree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Classe immutabile
 * <p>
 * Questa classe serve per filtrare una lista di mosse di OpeningMove
 * in base all'importanza o alla rarità delle mosse.
 */
public final class OpeningMovesRarityConfigurator {

    private final double baseThreshold;      // soglia di frequenza iniziale
    private final int rarityMaxRange;          // soglia oltre la quale una mossa non è mai considerata rara
    private final double wilsonMinLower;     // limite minimo del Wilson
    private final int topK;                  // numero minimo di mosse mantenute
    private final double z;                  // costante per Wilson z value (normale → 1.96 ~95%, bilanciato → 1)

    public OpeningMovesRarityConfigurator() {
        this(new OpeningMovesRarityConfigurator.Builder());
    }

    public OpeningMovesRarityConfigurator(OpeningMovesRarityConfigurator.Builder builder) {
        this.baseThreshold = builder.baseThreshold;
        this.rarityMaxRange = builder.rarityMaxRange;
        this.wilsonMinLower = builder.wilsonMinLower;
        this.topK = builder.topK;
        this.z = builder.z;
    }

    /**
     * Classifica le mosse in rare / importanti.
     */
    public void markRarities(List<OpeningMove> moves, int ply) {
        if (moves.isEmpty()) return;
        // Divides the cap by ply, so deeper positions need fewer occurrences to be kept outright.
        // ply must be at least 1 here.
        int rarityMaxRange = this.rarityMaxRange / ply;
        long totalCount = moves.stream().mapToLong(OpeningMove::getN).sum();
        // Every move is judged against the same total, which is the sum of all sibling counts.
        double effectiveThreshold = effectiveFrequencyThreshold(ply);

        List<OpeningMove> accepted = new ArrayList<>();
        List<OpeningMove> discarded = new ArrayList<>();

        // === Iniziale filtering ===
        for (OpeningMove m : moves) {
            if (passes(m, rarityMaxRange, totalCount, effectiveThreshold)) {
                accepted.add(m);
            } else {
                discarded.add(m);
            }
        }

        // === Top-K enforcement ===
        if (accepted.size() < topK) {
            discarded.sort(Comparator.comparingLong(OpeningMove::getN).reversed());
            int toRecover = topK - accepted.size();
            for (int i = 0; i < toRecover && i < discarded.size(); i++) {
                accepted.add(discarded.get(i));
            }
        }

        // === Marca le mosse rare ===
        for (OpeningMove move : moves) {
            if (!accepted.contains(move)) {
                move.setRarity(true);
            }
        }
    }

    private boolean passes(OpeningMove m, int rarityMaxRange, long totalCount, double effectiveThreshold) {
        // The count cap decides first; with the default Integer.MAX_VALUE this branch is taken
        // only at extreme counts.
        if (m.getN() >= rarityMaxRange) {
            return true;
        }
        double freq = (double) m.getN() / totalCount;
        double wilson = wilsonLowerBound(m.getN(), totalCount);
        // Both tests must pass, e.g. n = 10 of 100 at ply 4 gives freq 0.1 against the threshold
        // 0.04, and a Wilson bound of about 0.055 against the minimum of 0.02, so the move is
        // kept.
        return freq >= effectiveThreshold && wilson >= wilsonMinLower;
    }

    // === SOGLIA DINAMICA DI RILEVAZIONE MOSSE IMPORTANTI E RARE ===
    private double effectiveFrequencyThreshold(int ply) {
        // The threshold shrinks with the square root of ply, e.g. 0.08 at ply 1 and 0.04 at ply 4.
        return baseThreshold / Math.sqrt(ply);
    }

    // === Wilson lower bound ===
    private double wilsonLowerBound(long successes, long n) {
        if (n == 0) return 0;

        double p = (double) successes / n;
        double z2 = z * z;

        double denom = 1 + z2 / n;
        double centre = p + z2 / (2.0 * n);
        double margin = z * Math.sqrt((p * (1 - p) / n) + (z2 / (4.0 * n * n)));

        // Worked example for 10 of 100 with z 1.96: centre 0.1192, margin 0.0619, denom 1.0384,
        // giving about 0.0552.
        return (centre - margin) / denom;
    }

    /**
     * Default values apply to any setting the caller leaves untouched. Each setter returns the
     * same builder so that calls can be chained.
     */
    public static class Builder {
        private double baseThreshold = 0.08;   // 8% iniziale
        private int rarityMaxRange = Integer.MAX_VALUE;    // questo serve nei casi in cui una mossa rara ha comunque tante occorrenze
        private double wilsonMinLower = 0.02;  // limite minimo del Wilson
        private int topK = 1;                  // quante mosse forzare
        private double z = 1.96;               // Wilson con 95% confidenza.

        public Builder baseThreshold(double value) {
            this.baseThreshold = value;
            return this;
        }

        public Builder rarityMaxRange(int value) {
            this.rarityMaxRange = value;
            return this;
        }

        public Builder wilsonMinLower(double value) {
            this.wilsonMinLower = value;
            return this;
        }

        public Builder topK(int value) {
            this.topK = value;
            return this;
        }

        public Builder z(double value) {
            this.z = value;
            return this;
        }

        private OpeningMovesRarityConfigurator build() {
            return new OpeningMovesRarityConfigurator(this);
        }
    }

}
