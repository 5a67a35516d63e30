/*
 * Turns a reward context into a random tier. Base weights come from the configured weights for the
 * trainer's level band. Each tier's weight grows exponentially with reward score, and more so for
 * higher tiers, before the weights are normalized to probabilities. RewardPityCurve then adjusts
 * them using the pity snapshot and the configured ranges and caps. select walks the tiers in
 * declaration order, subtracting each probability from a uniform roll. Invalid configured bounds
 * or weights fall back to defaults.
 */
package com.dorribex.cobblecoop.rewards;

import com.dorribex.cobblecoop.rewards.config.CobbleCoopRewardConfig;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.RandomSource;

/**
 * Converts a normalized handicap score into a trainer-level-adjusted rarity tier.
 */
public final class ChallengeRewardSelector {
    /**
     * Inclusive upper levels for LOW, MID and HIGH; any level above the third bound is ENDGAME.
     */
    private static final List<Integer> DEFAULT_LEVEL_BOUNDS = List.of(25, 50, 75);

    private ChallengeRewardSelector() {
    }

    public static RewardTier select(RewardContext context, RandomSource random) {
        return select(context, RewardPity.Snapshot.NONE, random);
    }

    /**
     * Cumulative walk: with probabilities 0.6, 0.3 and 0.1 for the first three tiers and a roll of
     * 0.75, the roll becomes 0.15 and then -0.15, so the second tier is chosen. The COMMON return
     * covers a roll left non-negative by rounding or by all-zero probabilities.
     */
    public static RewardTier select(RewardContext context, RewardPity.Snapshot pity, RandomSource random) {
        Map<RewardTier, Double> probabilities = probabilities(context, pity);
        double roll = random.nextDouble();
        for (RewardTier tier : RewardTier.values()) {
            roll -= probabilities.getOrDefault(tier, 0.0D);
            if (roll < 0.0D) {
                return tier;
            }
        }
        return RewardTier.COMMON;
    }

    public static Map<RewardTier, Double> probabilities(RewardContext context) {
        return probabilities(context, RewardPity.Snapshot.NONE);
    }

    public static Map<RewardTier, Double> probabilities(RewardContext context, RewardPity.Snapshot pity) {
        double[] probabilities = normalize(adjustedWeights(context));
        // The band is computed the same way adjustedWeights computes it, so the weights and the
        // pity curve see the same band.
        RewardTier.LevelBand band = levelBand(
                context.originalTrainerLevel(),
                validBounds(CobbleCoopRewardConfig.levelUpperBounds()));
        probabilities = RewardPityCurve.apply(
                probabilities,
                band,
                pity,
                CobbleCoopRewardConfig.epicPityRange(),
                CobbleCoopRewardConfig.legendaryPityRange(),
                CobbleCoopRewardConfig.epicPityCaps(),
                CobbleCoopRewardConfig.legendaryPityCaps());
        return probabilities(probabilities);
    }

    /**
     * Weights 2, 1 and 1 become 0.5, 0.25 and 0.25; a non-positive total gives all zeros instead
     * of a division by zero.
     */
    static double[] normalize(double[] weights) {
        double total = 0.0D;
        for (double weight : weights) {
            total += weight;
        }
        double[] result = new double[weights.length];
        for (int index = 0; index < weights.length; index++) {
            result[index] = total <= 0.0D ? 0.0D : weights[index] / total;
        }
        return result;
    }

    /**
     * The array is read by each tier's index, so it must hold one entry per tier; the map returned
     * is an unmodifiable copy.
     */
    static Map<RewardTier, Double> probabilities(double[] weights) {
        EnumMap<RewardTier, Double> result = new EnumMap<>(RewardTier.class);
        for (RewardTier tier : RewardTier.values()) {
            result.put(tier, weights[tier.index()]);
        }
        return Map.copyOf(result);
    }

    static double[] adjustedWeights(RewardContext context) {
        List<Integer> bounds = validBounds(CobbleCoopRewardConfig.levelUpperBounds());
        RewardTier.LevelBand band = levelBand(context.originalTrainerLevel(), bounds);
        List<Integer> levelWeights = validWeights(CobbleCoopRewardConfig.tierWeights(band), band);
        // Growth of 0.05 per point gives a base of 1.05, which is raised to score times tier index
        // below.
        double growthBase = 1.0D + CobbleCoopRewardConfig.rarityWeightGrowthPerPoint();
        return adjustedWeights(context.rewardScore(), levelWeights, growthBase);
    }

    /**
     * Works in log space, where weight equals base times growthBase to the power score times
     * index. The largest logit is subtracted before exp, so the top tier becomes 1 and large
     * scores cannot overflow. Example: bases 60 and 30 at indexes 0 and 1, growthBase 2 and score
     * 1 give logits ln 60 and ln 30 + ln 2 = ln 60, so both become 1.0. A non-positive base weight
     * gets negative infinity and ends as 0.
     */
    static double[] adjustedWeights(int score, List<Integer> baseWeights, double growthBase) {
        double[] logits = new double[RewardTier.values().length];
        double maximum = Double.NEGATIVE_INFINITY;
        for (RewardTier tier : RewardTier.values()) {
            int baseWeight = baseWeights.get(tier.index());
            double logit = baseWeight <= 0
                    ? Double.NEGATIVE_INFINITY
                    : Math.log(baseWeight) + Math.log(growthBase) * score * tier.index();
            logits[tier.index()] = logit;
            maximum = Math.max(maximum, logit);
        }
        double[] result = new double[RewardTier.values().length];
        for (RewardTier tier : RewardTier.values()) {
            result[tier.index()] = Double.isFinite(logits[tier.index()])
                    ? Math.exp(logits[tier.index()] - maximum)
                    : 0.0D;
        }
        return result;
    }

    /**
     * Needs three bounds, which validBounds guarantees; bounds are inclusive, so with 25/50/75
     * level 25 is LOW and level 26 is MID.
     */
    static RewardTier.LevelBand levelBand(int level, List<Integer> upperBounds) {
        if (level <= upperBounds.get(0)) {
            return RewardTier.LevelBand.LOW;
        }
        if (level <= upperBounds.get(1)) {
            return RewardTier.LevelBand.MID;
        }
        if (level <= upperBounds.get(2)) {
            return RewardTier.LevelBand.HIGH;
        }
        return RewardTier.LevelBand.ENDGAME;
    }

    /**
     * The configured list is kept only when it has one non-null, non-negative entry per tier, at
     * least one positive entry, and the band does not report it as its legacy defaults; otherwise
     * the band's defaults are used.
     */
    static List<Integer> validWeights(List<Integer> configured, RewardTier.LevelBand band) {
        boolean valid = configured != null
                && configured.size() == RewardTier.values().length
                && !configured.stream().anyMatch(value -> value == null || value < 0)
                && !configured.stream().allMatch(value -> value == 0)
                && !band.usesLegacyDefaults(configured);
        return valid ? configured : band.defaultWeights();
    }

    /**
     * Requires exactly three strictly increasing bounds; for example 30/30/80 is replaced by
     * 25/50/75.
     */
    static List<Integer> validBounds(List<Integer> configured) {
        if (configured == null
                || configured.size() != 3
                || configured.get(0) >= configured.get(1)
                || configured.get(1) >= configured.get(2)) {
            return DEFAULT_LEVEL_BOUNDS;
        }
        return configured;
    }
}
