/*
 * Turns a list of move scores into a probability distribution that favours scores close to the
 * first entry, then picks one index by mapping a seed to a number in [0,1) and walking the
 * cumulative probabilities. The function is pure, so the same scores, seed and mode always give
 * the same pick. The mode sets how far below the first score a move may fall and still get a
 * share, and how sharply that share falls off.
 */
package com.dorribex.cobblecoop.core.battle;

import java.util.ArrayList;
import java.util.List;

/** Probability-leveled best-response selection sampled from deterministic hashes. */
final class CompetitiveMixedStrategy {
    private CompetitiveMixedStrategy() {}

    /**
     * Worked walk: with probabilities [0.7, 0.3] and a draw of 0.8, index 0 is passed because 0.8
     * > 0.7, and index 1 is returned. The last-index test covers rounding that leaves the
     * cumulative sum just below the draw.
     */
    static Selection select(List<Double> scores, long seed, CompetitiveRiskPolicy.Mode mode) {
        List<Double> probabilities = probabilities(scores, mode);
        if (probabilities.isEmpty()) return new Selection(0, List.of());
        double draw = unit(seed);
        double cumulative = 0.0;
        for (int index = 0; index < probabilities.size(); index++) {
            cumulative += probabilities.get(index);
            if (draw <= cumulative || index == probabilities.size() - 1) {
                return new Selection(index, probabilities);
            }
        }
        return new Selection(0, probabilities);
    }

    static List<Double> probabilities(List<Double> scores, CompetitiveRiskPolicy.Mode mode) {
        if (scores.isEmpty()) return List.of();
        // The first score is taken as the reference best, so callers are expected to pass scores
        // ordered highest first.
        double best = scores.getFirst();
        double ambiguity = switch (mode) {
            case AHEAD -> 0.30;
            case EVEN -> 0.45;
            case BEHIND -> 0.70;
        };
        double temperature = switch (mode) {
            case AHEAD -> 0.16;
            case EVEN -> 0.24;
            case BEHIND -> 0.36;
        };
        List<Double> weights = new ArrayList<>();
        double total = 0.0;
        for (double score : scores) {
            // Scores more than the ambiguity margin below the first get zero weight, and the rest
            // get exp((score - best) / temperature). In EVEN mode, a score 0.24 below best weighs
            // e^-1 ≈ 0.37, and one 0.5 below weighs 0.
            double peer = score >= best - ambiguity ? Math.exp((score - best) / temperature) : 0.0;
            weights.add(peer);
            total += peer;
        }
        // When no weight is positive, for example with a NaN first score, all probability goes to
        // the first entry.
        if (total <= 0.0) {
            List<Double> fallback = new ArrayList<>(scores.size());
            fallback.add(1.0);
            for (int index = 1; index < scores.size(); index++) fallback.add(0.0);
            return List.copyOf(fallback);
        }
        List<Double> probabilities = new ArrayList<>(weights.size());
        for (double weight : weights) probabilities.add(weight / total);
        return List.copyOf(probabilities);
    }

    /**
     * Applies the SplitMix64 finalizer to spread the seed's bits, then scales the top 53 bits by
     * 2^-53 to give a double in [0,1).
     */
    private static double unit(long seed) {
        long value = seed;
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        value = value ^ (value >>> 31);
        return (value >>> 11) * 0x1.0p-53;
    }

    record Selection(int index, List<Double> probabilities) {}
}
