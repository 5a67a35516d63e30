/*
 * Holds every setting needed to preview challenge rewards for one trainer level, along with the
 * player's pity state. The record can be built from live config, from built-in defaults or from a
 * network buffer. The compact constructor clamps scalars and replaces wrong-sized lists, so later
 * code can index lists at fixed positions. `odds` chains band selection, weight slicing,
 * score-based weight growth, normalization and `RewardPityCurve.apply`. `probabilities`,
 * `baseProbabilities` and `pityBonuses` all go through it, with and without pity. `write` and
 * `read` must keep the same field order and counts, and `read` rejects out-of-range values rather
 * than clamping them.
 */
package com.dorribex.cobblecoop.rewards;

import com.dorribex.cobblecoop.core.model.HandicapPolicy;
import com.dorribex.cobblecoop.core.model.HandicapSettings;
import com.dorribex.cobblecoop.rewards.config.CobbleCoopRewardConfig;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

public record RewardPreviewPolicy(
        boolean enabled,
        int trainerLevel,
        int maximumRewardScore,
        double experiencePercentPerPoint,
        double maximumExperienceBonusPercent,
        double rarityWeightGrowthPerPoint,
        List<Integer> levelUpperBounds,
        List<Integer> maximumPoints,
        List<Integer> tierWeights,
        RewardPity.Snapshot pity,
        List<Integer> epicPityRange,
        List<Integer> legendaryPityRange,
        List<Double> epicPityCaps,
        List<Double> legendaryPityCaps) {

    /**
     * `maximumPoints` holds one value per handicap, indexed by `handicap.index()`. `tierWeights`
     * is a flat band-major table: band b's weights start at b × tier count.
     */
    private static final int POINT_COUNT = RewardHandicap.values().length;
    private static final int WEIGHT_COUNT =
            RewardTier.LevelBand.values().length * RewardTier.values().length;

    /**
     * Non-finite doubles fall to the lower bound in `clamp`. The list checks only look at size, so
     * entries inside a correctly sized list pass through unchanged, and a null pity becomes no
     * misses.
     */
    public RewardPreviewPolicy {
        trainerLevel = Math.max(1, Math.min(100, trainerLevel));
        maximumRewardScore = Math.max(1, Math.min(1000, maximumRewardScore));
        experiencePercentPerPoint = clamp(experiencePercentPerPoint, 0.0D, 100.0D);
        maximumExperienceBonusPercent = clamp(maximumExperienceBonusPercent, 0.0D, 1000.0D);
        rarityWeightGrowthPerPoint = clamp(rarityWeightGrowthPerPoint, 0.0D, 0.25D);
        levelUpperBounds = safeList(levelUpperBounds, List.of(25, 50, 75), 3);
        maximumPoints = safeList(maximumPoints, defaultPoints(), POINT_COUNT);
        tierWeights = safeList(tierWeights, defaultWeights(), WEIGHT_COUNT);
        pity = pity == null ? RewardPity.Snapshot.NONE : pity;
        epicPityRange = safeList(epicPityRange, RewardPity.DEFAULT_EPIC_RANGE, 2);
        legendaryPityRange = safeList(legendaryPityRange, RewardPity.DEFAULT_LEGENDARY_RANGE, 2);
        epicPityCaps = safeDoubleList(epicPityCaps, RewardPity.DEFAULT_EPIC_CAPS, RewardTier.LevelBand.values().length);
        legendaryPityCaps = safeDoubleList(legendaryPityCaps, RewardPity.DEFAULT_LEGENDARY_CAPS, RewardTier.LevelBand.values().length);
    }

    public static RewardPreviewPolicy fromConfig(int trainerLevel) {
        return fromConfig(trainerLevel, RewardPity.Snapshot.NONE);
    }

    /**
     * Points are collected in `RewardHandicap` order and weights band by band, matching the layout
     * that `points` and `odds` index into. All config values still go through the compact
     * constructor.
     */
    public static RewardPreviewPolicy fromConfig(int trainerLevel, RewardPity.Snapshot pity) {
        List<Integer> points = new ArrayList<>(POINT_COUNT);
        for (RewardHandicap handicap : RewardHandicap.values()) {
            points.add(CobbleCoopRewardConfig.points(handicap));
        }
        List<Integer> weights = new ArrayList<>(WEIGHT_COUNT);
        for (RewardTier.LevelBand band : RewardTier.LevelBand.values()) {
            weights.addAll(CobbleCoopRewardConfig.tierWeights(band));
        }
        return new RewardPreviewPolicy(
                CobbleCoopRewardConfig.enabled(),
                trainerLevel,
                CobbleCoopRewardConfig.maximumRewardScore(),
                CobbleCoopRewardConfig.experiencePercentPerPoint(),
                CobbleCoopRewardConfig.maximumExperienceBonusPercent(),
                CobbleCoopRewardConfig.rarityWeightGrowthPerPoint(),
                CobbleCoopRewardConfig.levelUpperBounds(),
                points,
                weights,
                pity,
                CobbleCoopRewardConfig.epicPityRange(),
                CobbleCoopRewardConfig.legendaryPityRange(),
                CobbleCoopRewardConfig.epicPityCaps(),
                CobbleCoopRewardConfig.legendaryPityCaps());
    }

    /**
     * Uses only constants and enum defaults, never reading `CobbleCoopRewardConfig`, and starts
     * with pity cleared.
     */
    public static RewardPreviewPolicy defaults(int trainerLevel) {
        return new RewardPreviewPolicy(
                true,
                trainerLevel,
                100,
                1.0D,
                100.0D,
                0.03D,
                List.of(25, 50, 75),
                defaultPoints(),
                defaultWeights(),
                RewardPity.Snapshot.NONE,
                RewardPity.DEFAULT_EPIC_RANGE,
                RewardPity.DEFAULT_LEGENDARY_RANGE,
                RewardPity.DEFAULT_EPIC_CAPS,
                RewardPity.DEFAULT_LEGENDARY_CAPS);
    }

    /**
     * Each handicap's maximum points come from this record instead of config, so a policy received
     * over the network scores the same way as one built on the server.
     */
    public int score(HandicapSettings settings, HandicapPolicy policy) {
        return enabled
                ? HandicapRewardScorer.calculate(settings, policy, this::points, maximumRewardScore)
                : 0;
    }

    /**
     * Example: score 40 at 1.0 percent per point gives 40; score 150 with a 100 percent maximum
     * gives 100.
     */
    public double experienceBonusPercent(int score) {
        if (!enabled) {
            return 0.0D;
        }
        return Math.min(
                maximumExperienceBonusPercent,
                score * experiencePercentPerPoint);
    }

    public Map<RewardTier, Double> probabilities(int score) {
        return enabled ? odds(score, pity) : zeroProbabilities();
    }

    public Map<RewardTier, Double> baseProbabilities(int score) {
        return enabled ? odds(score, RewardPity.Snapshot.NONE) : zeroProbabilities();
    }

    /**
     * Subtracting the no-pity odds from the pity odds shows what pity added. Clipping at zero
     * makes the lower tiers that pity shrinks report 0 instead of a negative value.
     */
    public Map<RewardTier, Double> pityBonuses(int score) {
        Map<RewardTier, Double> base = baseProbabilities(score);
        Map<RewardTier, Double> adjusted = probabilities(score);
        EnumMap<RewardTier, Double> bonuses = new EnumMap<>(RewardTier.class);
        for (RewardTier tier : RewardTier.values()) {
            bonuses.put(tier, Math.max(
                    0.0D,
                    adjusted.getOrDefault(tier, 0.0D) - base.getOrDefault(tier, 0.0D)));
        }
        return Map.copyOf(bonuses);
    }

    /**
     * The band comes from the validated level bounds, and its weights are the slice at band index
     * × tier count. For example, with five tiers, band 1 uses entries 5 to 9. Growth is passed as
     * a base, so 0.03 becomes 1.03.
     */
    private Map<RewardTier, Double> odds(int score, RewardPity.Snapshot pityState) {
        List<Integer> bounds = ChallengeRewardSelector.validBounds(levelUpperBounds);
        RewardTier.LevelBand band = ChallengeRewardSelector.levelBand(trainerLevel, bounds);
        int offset = band.index() * RewardTier.values().length;
        List<Integer> bandWeights = tierWeights.subList(
                offset,
                offset + RewardTier.values().length);
        List<Integer> valid = ChallengeRewardSelector.validWeights(bandWeights, band);
        double[] weights = ChallengeRewardSelector.adjustedWeights(
                score,
                valid,
                1.0D + rarityWeightGrowthPerPoint);
        double[] normalized = ChallengeRewardSelector.normalize(weights);
        double[] withPity = RewardPityCurve.apply(
                normalized,
                band,
                pityState,
                epicPityRange,
                legendaryPityRange,
                epicPityCaps,
                legendaryPityCaps);
        return ChallengeRewardSelector.probabilities(withPity);
    }

    /**
     * Relies on `maximumPoints` being in `RewardHandicap` index order, as built by `fromConfig`
     * and `defaultPoints`.
     */
    private int points(RewardHandicap handicap) {
        return maximumPoints.get(handicap.index());
    }

    /**
     * Lists are written without a length prefix, so `read` depends on the fixed counts. Any change
     * to fields or their order must be made on both sides.
     */
    public void write(FriendlyByteBuf buffer) {
        buffer.writeBoolean(enabled);
        buffer.writeVarInt(trainerLevel);
        buffer.writeVarInt(maximumRewardScore);
        buffer.writeDouble(experiencePercentPerPoint);
        buffer.writeDouble(maximumExperienceBonusPercent);
        buffer.writeDouble(rarityWeightGrowthPerPoint);
        levelUpperBounds.forEach(buffer::writeVarInt);
        maximumPoints.forEach(buffer::writeVarInt);
        tierWeights.forEach(buffer::writeVarInt);
        buffer.writeVarInt(pity.epicMisses());
        buffer.writeVarInt(pity.legendaryMisses());
        epicPityRange.forEach(buffer::writeVarInt);
        legendaryPityRange.forEach(buffer::writeVarInt);
        epicPityCaps.forEach(buffer::writeDouble);
        legendaryPityCaps.forEach(buffer::writeDouble);
    }

    /**
     * Each value is range-checked as it is read, and the first bad one throws
     * `IllegalArgumentException`. Pity ranges are checked only for bounds, not for minimum below
     * maximum; `RewardPityCurve` falls back to defaults for those. The cap lists are read as four
     * entries each.
     */
    public static RewardPreviewPolicy read(FriendlyByteBuf buffer) {
        boolean enabled = buffer.readBoolean();
        int trainerLevel = require(buffer.readVarInt(), 1, 100, "reward trainer level");
        int maximumRewardScore = require(buffer.readVarInt(), 1, 1_000, "maximum reward score");
        double experiencePercentPerPoint = require(
                buffer.readDouble(), 0.0D, 100.0D, "experience per point");
        double maximumExperienceBonusPercent = require(
                buffer.readDouble(), 0.0D, 1_000.0D, "maximum experience bonus");
        double rarityWeightGrowthPerPoint = require(
                buffer.readDouble(), 0.0D, 0.25D, "rarity growth");
        List<Integer> levelUpperBounds = readValues(
                buffer, 3, 1, 100, "reward level bound");
        List<Integer> maximumPoints = readValues(
                buffer, POINT_COUNT, 0, 1_000, "handicap reward point");
        List<Integer> tierWeights = readValues(
                buffer, WEIGHT_COUNT, 0, 1_000_000, "reward tier weight");
        RewardPity.Snapshot pity = new RewardPity.Snapshot(
                require(buffer.readVarInt(), 0, 10_000, "Epic pity misses"),
                require(buffer.readVarInt(), 0, 10_000, "Legendary pity misses"));
        List<Integer> epicPityRange = readValues(buffer, 2, 0, 10_000, "Epic pity range");
        List<Integer> legendaryPityRange = readValues(buffer, 2, 0, 10_000, "Legendary pity range");
        List<Double> epicPityCaps = readDoubles(buffer, 4, 0.0D, 100.0D, "Epic pity cap");
        List<Double> legendaryPityCaps = readDoubles(buffer, 4, 0.0D, 100.0D, "Legendary pity cap");
        return new RewardPreviewPolicy(
                enabled,
                trainerLevel,
                maximumRewardScore,
                experiencePercentPerPoint,
                maximumExperienceBonusPercent,
                rarityWeightGrowthPerPoint,
                levelUpperBounds,
                maximumPoints,
                tierWeights,
                pity,
                epicPityRange,
                legendaryPityRange,
                epicPityCaps,
                legendaryPityCaps);
    }

    /**
     * Used when rewards are disabled, so callers still get an entry for every tier.
     */
    private static Map<RewardTier, Double> zeroProbabilities() {
        EnumMap<RewardTier, Double> zero = new EnumMap<>(RewardTier.class);
        for (RewardTier tier : RewardTier.values()) {
            zero.put(tier, 0.0D);
        }
        return Map.copyOf(zero);
    }

    private static List<Integer> readValues(
            FriendlyByteBuf buffer,
            int count,
            int minimum,
            int maximum,
            String label) {
        List<Integer> values = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            values.add(require(buffer.readVarInt(), minimum, maximum, label));
        }
        return List.copyOf(values);
    }

    private static int require(
            int value,
            int minimum,
            int maximum,
            String label) {
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException("Invalid " + label + ": " + value);
        }
        return value;
    }

    private static List<Double> readDoubles(
            FriendlyByteBuf buffer,
            int count,
            double minimum,
            double maximum,
            String label) {
        List<Double> values = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            values.add(require(buffer.readDouble(), minimum, maximum, label));
        }
        return List.copyOf(values);
    }

    /**
     * The `isFinite` check is needed because NaN fails both comparisons and would otherwise pass.
     */
    private static double require(
            double value,
            double minimum,
            double maximum,
            String label) {
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            throw new IllegalArgumentException("Invalid " + label + ": " + value);
        }
        return value;
    }

    /**
     * `Math.min` and `Math.max` pass NaN through, so non-finite input is mapped to the minimum
     * directly.
     */
    private static double clamp(double value, double minimum, double maximum) {
        return Double.isFinite(value) ? Math.max(minimum, Math.min(maximum, value)) : minimum;
    }

    /**
     * Copies a list of the right size so the record cannot be changed through the caller's list;
     * the fallback is returned as it is.
     */
    private static List<Integer> safeList(List<Integer> value, List<Integer> fallback, int size) {
        return value != null && value.size() == size ? List.copyOf(value) : fallback;
    }

    private static List<Double> safeDoubleList(List<Double> value, List<Double> fallback, int size) {
        return value != null && value.size() == size ? List.copyOf(value) : fallback;
    }

    private static List<Integer> defaultPoints() {
        List<Integer> values = new ArrayList<>(POINT_COUNT);
        for (RewardHandicap handicap : RewardHandicap.values()) values.add(handicap.defaultMaximumPoints());
        return List.copyOf(values);
    }

    /**
     * Concatenates each band's default weights in band order, giving the band-major layout that
     * `odds` slices.
     */
    private static List<Integer> defaultWeights() {
        List<Integer> values = new ArrayList<>(WEIGHT_COUNT);
        for (RewardTier.LevelBand band : RewardTier.LevelBand.values()) values.addAll(band.defaultWeights());
        return List.copyOf(values);
    }
}
