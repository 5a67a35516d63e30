/*
 * Raises the epic and legendary entries of a normalized tier probability array toward per-band
 * caps as miss counts grow. `apply` first checks the ranges and caps, swapping in defaults when
 * they fail. It gets each tier's target from `desired`, which eases between the base chance and
 * the cap using the smoothstep `progress`. It then scales both gains down together if their sum
 * would exceed the high-tier limit. Finally it shrinks the tiers ordered before epic by one shared
 * factor, so the array keeps its total when the input summed to one.
 */
package com.dorribex.cobblecoop.rewards;

import java.util.List;

/** Raises epic and legendary chances as consecutive misses build up. */
final class RewardPityCurve {
    // Upper limit for the combined epic and legendary chance after pity is applied.
    private static final double MAX_HIGH_TIER_TOTAL = 0.95D;

    private RewardPityCurve() {
    }

    static double[] apply(
            double[] base,
            RewardTier.LevelBand band,
            RewardPity.Snapshot pity,
            List<Integer> epicRange,
            List<Integer> legendaryRange,
            List<Double> epicCaps,
            List<Double> legendaryCaps) {
        // Works on a copy so the caller's array is never changed; a wrong length or a null band or
        // pity returns that copy as it is.
        double[] adjusted = base.clone();
        if (adjusted.length != RewardTier.values().length || band == null || pity == null) {
            return adjusted;
        }

        List<Integer> validEpicRange = validRange(epicRange, RewardPity.DEFAULT_EPIC_RANGE);
        List<Integer> validLegendaryRange = validRange(legendaryRange, RewardPity.DEFAULT_LEGENDARY_RANGE);
        List<Double> validEpicCaps = validCaps(epicCaps, RewardPity.DEFAULT_EPIC_CAPS);
        List<Double> validLegendaryCaps = validCaps(legendaryCaps, RewardPity.DEFAULT_LEGENDARY_CAPS);

        int epicIndex = RewardTier.EPIC.index();
        int legendaryIndex = RewardTier.LEGENDARY.index();
        double baseEpic = adjusted[epicIndex];
        double baseLegendary = adjusted[legendaryIndex];

        // Caps are stored as percentages, one per level band, so the band's entry is divided by
        // 100 to become a probability.
        double desiredEpic = desired(
                baseEpic,
                validEpicCaps.get(band.index()) / 100.0D,
                pity.epicMisses(),
                validEpicRange);
        double desiredLegendary = desired(
                baseLegendary,
                validLegendaryCaps.get(band.index()) / 100.0D,
                pity.legendaryMisses(),
                validLegendaryRange);

        double desiredHigh = desiredEpic + desiredLegendary;
        double baseHigh = baseEpic + baseLegendary;
        // Example: base epic 0.10 and legendary 0.02 with targets 0.90 and 0.50 give a gain of
        // 1.28 against an allowance of 0.95 − 0.12 = 0.83. The scale is then about 0.648, giving
        // epic ≈ 0.619 and legendary ≈ 0.331, which total 0.95.
        double highGain = desiredHigh - baseHigh;
        double allowedGain = Math.max(0.0D, MAX_HIGH_TIER_TOTAL - baseHigh);
        if (highGain > allowedGain && highGain > 0.0D) {
            double scale = allowedGain / highGain;
            desiredEpic = baseEpic + (desiredEpic - baseEpic) * scale;
            desiredLegendary = baseLegendary + (desiredLegendary - baseLegendary) * scale;
        }

        // Lower tiers give up exactly the mass the high tiers gained; when they had no mass, the
        // scale is zero instead of a division by zero.
        double originalLowMass = Math.max(0.0D, 1.0D - baseHigh);
        double lowMassAfterPity = Math.max(0.0D, 1.0D - desiredEpic - desiredLegendary);
        double lowScale = originalLowMass <= 0.0D ? 0.0D : lowMassAfterPity / originalLowMass;
        for (RewardTier tier : RewardTier.values()) {
            if (tier.index() < epicIndex) {
                adjusted[tier.index()] *= lowScale;
            }
        }
        adjusted[epicIndex] = desiredEpic;
        adjusted[legendaryIndex] = desiredLegendary;
        return adjusted;
    }

    static double progress(int misses, List<Integer> pityRange, List<Integer> defaultRange) {
        List<Integer> range = validRange(pityRange, defaultRange);
        int minimum = range.get(0);
        int maximum = range.get(1);
        // Example: range [10, 30] with 15 misses gives value 0.25 and a result of 0.0625 × 2.5 =
        // 0.15625; misses at or below 10 give 0, and at or above 30 give 1.
        double value = (misses - minimum) / (double) (maximum - minimum);
        value = Math.max(0.0D, Math.min(1.0D, value));
        // smoothstep keeps the curve zero at its start and full at its cap.
        return value * value * (3.0D - (2.0D * value));
    }

    private static double desired(
            double baseChance,
            double tierCap,
            int misses,
            List<Integer> pityRange) {
        // A tier with no base chance stays at zero, so pity never makes a tier that was impossible
        // possible.
        if (baseChance <= 0.0D) {
            return 0.0D;
        }
        // The cap is clamped to [0, 1] and never allowed below the base, so the result only rises
        // from the base and stays within a probability.
        double safeCap = Math.max(baseChance, Math.max(0.0D, Math.min(1.0D, tierCap)));
        // The range was already checked by `apply`, so it is passed as both the range and its own
        // fallback.
        return baseChance + (safeCap - baseChance) * progress(misses, pityRange, pityRange);
    }

    /**
     * A supplied range is kept only with exactly two entries where 0 ≤ minimum < maximum, which
     * keeps the divisor in `progress` positive.
     */
    private static List<Integer> validRange(List<Integer> range, List<Integer> fallback) {
        return range != null
                && range.size() == 2
                && range.get(0) >= 0
                && range.get(0) < range.get(1)
                ? range
                : fallback;
    }

    /**
     * Caps need one entry per level band, each finite and non-negative; a single bad entry
     * replaces the whole list with the fallback.
     */
    private static List<Double> validCaps(List<Double> caps, List<Double> fallback) {
        return caps != null
                && caps.size() == RewardTier.LevelBand.values().length
                && !caps.stream().anyMatch(cap -> cap == null || !Double.isFinite(cap) || cap < 0.0D)
                ? caps
                : fallback;
    }
}
