package com.dorribex.cobblecoop.rewards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorribex.cobblecoop.core.model.HandicapPolicy;
import com.dorribex.cobblecoop.core.model.HandicapSettings;
import com.dorribex.cobblecoop.rewards.RewardTier.LevelBand;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** Tier odds, pity, level protection and handicap scoring: the maths behind every reward bag. */
class RewardOddsTest {
    private static final List<Integer> BOUNDS = List.of(25, 50, 75);
    private static final double[] LOW = ChallengeRewardSelector.normalize(new double[] {7500, 2000, 480, 19, 1});

    private static double[] pity(double[] base, LevelBand band, int epicMisses, int legendaryMisses, List<Double> caps) {
        return RewardPityCurve.apply(base, band, new RewardPity.Snapshot(epicMisses, legendaryMisses), List.of(4, 20),
                List.of(10, 40), caps, caps);
    }

    @Test
    void tierWeightsBandsAndPity() {
        // Weight growth per reward point: index 2 gains growth^(score * 2); a zero base stays locked; no overflow.
        double[] grown = ChallengeRewardSelector.adjustedWeights(10, List.of(1, 1, 1, 1, 0), 1.1);
        assertEquals(Math.pow(1.1, 20), grown[2] / grown[0], 1e-9);
        assertEquals(1.0, grown[3]);
        assertEquals(0.0, grown[4]);
        assertTrue(Arrays.stream(ChallengeRewardSelector.adjustedWeights(1000, List.of(1, 1, 1, 1, 1), 1.25)).allMatch(Double::isFinite));
        assertArrayEquals(new double[] {0, 0}, ChallengeRewardSelector.normalize(new double[] {0, 0}));

        assertEquals(LevelBand.LOW, ChallengeRewardSelector.levelBand(25, BOUNDS));
        assertEquals(LevelBand.MID, ChallengeRewardSelector.levelBand(26, BOUNDS));
        assertEquals(LevelBand.ENDGAME, ChallengeRewardSelector.levelBand(76, BOUNDS));
        assertEquals(BOUNDS, ChallengeRewardSelector.validBounds(List.of(30, 30, 60)));
        assertEquals(List.of(10, 20, 30), ChallengeRewardSelector.validBounds(List.of(10, 20, 30)));
        for (List<Integer> bad : List.of(List.of(35, 45, 17, 3, 0), List.of(0, 0, 0, 0, 0), List.of(1, 1, 1, 1), List.of(1, -1, 1, 1, 1))) {
            assertEquals(LevelBand.MID.defaultWeights(), ChallengeRewardSelector.validWeights(bad, LevelBand.MID), bad.toString());
        }
        assertEquals(List.of(1, 0, 0, 0, 0), ChallengeRewardSelector.validWeights(List.of(1, 0, 0, 0, 0), LevelBand.MID));

        // Pity: no misses change nothing; full misses pull Epic and Legendary to the band caps, the lower tiers
        // keep their ratios and everything still sums to 1.
        assertArrayEquals(LOW, pity(LOW, LevelBand.LOW, 0, 0, RewardPity.DEFAULT_EPIC_CAPS), 1e-12);
        double[] full = RewardPityCurve.apply(LOW, LevelBand.LOW, new RewardPity.Snapshot(20, 40), List.of(4, 20), List.of(10, 40),
                RewardPity.DEFAULT_EPIC_CAPS, RewardPity.DEFAULT_LEGENDARY_CAPS);
        assertEquals(0.01, full[3], 1e-12);
        assertEquals(0.001, full[4], 1e-12);
        assertEquals(LOW[0] / LOW[1], full[0] / full[1], 1e-9);
        assertEquals(1.0, Arrays.stream(full).sum(), 1e-12);
        assertEquals(0.15625, RewardPityCurve.progress(15, List.of(10, 30), List.of(4, 20)), 1e-12);
        assertEquals(0.15625, RewardPityCurve.progress(15, List.of(30, 10), List.of(10, 30)), 1e-12);
        // High caps: Epic and Legendary together never exceed 95%; a zero base tier gets no pity; a cap below the
        // base chance does not lower it.
        double[] high = pity(new double[] {0.3, 0.3, 0.2, 0.1, 0.1}, LevelBand.ENDGAME, 20, 40, List.of(100.0, 100.0, 100.0, 100.0));
        assertEquals(0.95, high[3] + high[4], 1e-12);
        assertEquals(1.0, Arrays.stream(high).sum(), 1e-12);
        assertEquals(0.0, pity(new double[] {0.9, 0.1, 0, 0, 0}, LevelBand.HIGH, 20, 40, List.of(50.0, 50.0, 50.0, 50.0))[3]);
        assertEquals(0.1, pity(new double[] {0.5, 0.3, 0.1, 0.1, 0}, LevelBand.LOW, 20, 40, List.of(1.0, 7.0, 22.0, 40.0))[3], 1e-12);

        // Counters as saved with the world: per band, clamped to 0..10000.
        CompoundTag bands = RewardPity.saveBands(new int[] {3, -5, 20_000, 7});
        assertArrayEquals(new int[] {3, 0, 10_000, 7}, RewardPity.loadBands(bands));
    }

    @Test
    void levelProtectionAndHandicapScore() {
        assertEquals(30, RewardProtection.teamLevel(Arrays.asList(10, null, 10, 40), 10));
        assertEquals(100, RewardProtection.teamLevel(List.of(150), 0));
        assertEquals(1, RewardProtection.teamLevel(List.of(), 10));
        // Ten levels removed at step 5 give 2 points; a trainer 15 levels above the team at step 3 gives 5; caps apply.
        assertEquals(7, RewardProtection.levelScore(40, 30, 45, 5.0, 3.0, 10, 10));
        assertEquals(10, RewardProtection.levelScore(100, 1, 1, 5.0, 3.0, 10, 10));
        // Relevance by the team's level advantage: full up to 5, none from 15, linear between; a sharp cut otherwise.
        assertEquals(1.0, RewardProtection.levelRelevance(15, 10, 5, 15));
        assertEquals(0.5, RewardProtection.levelRelevance(20, 10, 5, 15));
        assertEquals(0.0, RewardProtection.levelRelevance(25, 10, 5, 15));
        assertEquals(0.0, RewardProtection.levelRelevance(16, 10, 5, 5));

        HandicapPolicy policy = HandicapPolicy.DEFAULT;
        assertEquals(0, HandicapRewardScorer.calculate(HandicapSettings.NONE, policy, RewardHandicap::defaultMaximumPoints, 100));
        // Team reduction 2 of [1, 2]: 12; player level 10 is 3rd of [-1, 5, 10, 15]: 7.5 -> 8; health 25 is last: 8;
        // illegal trainer EVs: 8; up to generation 4: 5 of 8; strategic AI: half of 8; species clause: 3.
        HandicapSettings settings = HandicapSettings.NONE.withTeamReduction(2).withPlayerLevelPenalty(10).withStartingHealthPercent(25)
                .withTrainerEvMode(HandicapSettings.TrainerEvMode.ILLEGAL).withMaxGeneration(4)
                .withAiDifficulty(HandicapSettings.AiDifficulty.STRATEGIC).withSpeciesClause(true);
        assertEquals(48, HandicapRewardScorer.calculate(settings, policy, RewardHandicap::defaultMaximumPoints, 100));
        assertEquals(40, HandicapRewardScorer.calculate(settings, policy, RewardHandicap::defaultMaximumPoints, 40));
        // A value the policy does not list scores nothing; randomizers score only with configured points.
        assertEquals(0, HandicapRewardScorer.ordered(7, List.of(0, 5, 10), 0, 10));
        HandicapSettings randomized = HandicapSettings.NONE.withTrainerPokemonRandomizer(HandicapSettings.TrainerPokemonRandomizer.PARTIAL);
        assertEquals(0, HandicapRewardScorer.calculate(randomized, policy, RewardHandicap::defaultMaximumPoints, 100));
        assertEquals(5, HandicapRewardScorer.calculate(randomized, policy, handicap -> 10, 100));

        // The client's forecast: clamped values, scoring with its own points, zero odds when rewards are off.
        RewardPreviewPolicy preview = new RewardPreviewPolicy(true, 0, 5000, Double.NaN, 50, 9, List.of(1), null, List.of(1, 2),
                new RewardPity.Snapshot(20, 0), null, null, null, null);
        assertEquals(48, preview.score(settings, policy));
        Map<RewardTier, Double> bonuses = preview.pityBonuses(0);
        assertTrue(bonuses.get(RewardTier.EPIC) > 0 && bonuses.values().stream().allMatch(bonus -> bonus >= 0));
        RewardPreviewPolicy off = new RewardPreviewPolicy(false, 40, 100, 1, 100, 0.03, null, null, null, null, null, null, null, null);
        assertEquals(0, off.score(settings, policy));
        assertTrue(off.probabilities(10).values().stream().allMatch(chance -> chance == 0.0));
    }
}
