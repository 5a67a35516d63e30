/*
 * Computes level-based and repeat-based reward adjustments: an effective team level, a handicap
 * score from level gaps, a relevance factor that fades rewards for over-levelled teams, a
 * repeat-victory multiplier and an experience multiplier. Each public method that takes config
 * values reads them from `CobbleCoopRewardConfig`. It then delegates to a package-private overload
 * that takes those values as arguments.
 */
package com.dorribex.cobblecoop.rewards;

import com.dorribex.cobblecoop.rewards.config.CobbleCoopRewardConfig;

import java.util.List;

/** Level, repeat and experience adjustments applied to challenge rewards. */
public final class RewardProtection {
    private RewardProtection() {
    }

    public static int teamLevel(List<Integer> levels) {
        return teamLevel(levels, CobbleCoopRewardConfig.carryGap());
    }

    /**
     * Nulls are skipped and levels clamped to 1–100. The result is the rounded average, or the
     * highest level minus the carry gap if that is larger. Example: levels [20, 30, 70] with gap
     * 10 give average 40 against 60, so 60.
     */
    static int teamLevel(List<Integer> levels, int carryGap) {
        if (levels == null || levels.isEmpty()) {
            return 1;
        }
        long total = 0L;
        int count = 0;
        int highest = 1;
        for (Integer value : levels) {
            if (value == null) {
                continue;
            }
            int level = Math.max(1, Math.min(100, value));
            highest = Math.max(highest, level);
            total += level;
            count++;
        }
        if (count == 0) {
            return 1;
        }
        int average = (int) Math.round(total / (double) count);
        return Math.max(average, highest - Math.max(0, carryGap));
    }

    public static int levelScore(int teamLevel, int trainerLevel, int difficulty) {
        return levelScore(
                teamLevel,
                trainerLevel,
                difficulty,
                CobbleCoopRewardConfig.reductionStep(),
                CobbleCoopRewardConfig.challengeStep(),
                CobbleCoopRewardConfig.points(RewardHandicap.PLAYER_LEVEL),
                CobbleCoopRewardConfig.points(RewardHandicap.TRAINER_LEVEL));
    }

    /**
     * Points come from how far the team is above the trainer and how far the difficulty is above
     * the trainer. For example, a team 10 levels over, with a step of 2.5 and a maximum of 5,
     * earns 4 points.
     */
    static int levelScore(
            int teamLevel,
            int trainerLevel,
            int difficulty,
            double reductionStep,
            double challengeStep,
            int reductionPoints,
            int challengePoints) {
        int reductions = Math.max(0, teamLevel - trainerLevel);
        int challenges = Math.max(0, difficulty - trainerLevel);
        return pointsForLevels(reductions, reductionStep, reductionPoints)
                + pointsForLevels(challenges, challengeStep, challengePoints);
    }

    public static double levelRelevance(int teamLevel, int trainerLevel) {
        return levelRelevance(
                teamLevel,
                trainerLevel,
                CobbleCoopRewardConfig.fullRewardMaxLevelAdvantage(),
                CobbleCoopRewardConfig.noRewardLevelAdvantage());
    }

    /**
     * Falls off linearly between the two advantages. Example: full 5, none 15 and gap 10 give 1 −
     * 5/10 = 0.5. If the no-reward advantage is not above the full one, any gap past full gives 0.
     */
    static double levelRelevance(
            int teamLevel,
            int trainerLevel,
            int fullRewardLevelAdvantage,
            int noRewardLevelAdvantage) {
        int gap = teamLevel - trainerLevel;
        if (gap <= fullRewardLevelAdvantage) {
            return 1.0D;
        }
        if (gap >= noRewardLevelAdvantage || noRewardLevelAdvantage <= fullRewardLevelAdvantage) {
            return 0.0D;
        }
        return 1.0D - (gap - fullRewardLevelAdvantage)
                / (double) (noRewardLevelAdvantage - fullRewardLevelAdvantage);
    }

    /**
     * A maximum of zero or less turns the cutoff off. The multiplier compounds per victory, so 0.5
     * after two victories gives 0.25.
     */
    public static double repeatMultiplier(int previousVictories) {
        int maximum = CobbleCoopRewardConfig.maximumRewardedVictories();
        if (maximum > 0 && previousVictories >= maximum) {
            return 0.0D;
        }
        double multiplier = CobbleCoopRewardConfig.repeatRewardMultiplier();
        return Math.pow(multiplier, previousVictories);
    }

    /**
     * The bonus is scaled by the player's reward chance. Example: a 40 percent bonus with a chance
     * of 0.5 gives 1 + 40 × 0.5 / 100 = 1.2.
     */
    public static double experienceMultiplier(int score, PlayerRewardState state) {
        double bonusPercent = Math.min(
                CobbleCoopRewardConfig.maximumExperienceBonusPercent(),
                score * CobbleCoopRewardConfig.experiencePercentPerPoint());
        return 1.0D + bonusPercent * state.rewardChance() / 100.0D;
    }

    /**
     * `levelsPerPoint` is the number of levels per point, and partial steps are floored. A
     * non-positive step or maximum earns nothing.
     */
    private static int pointsForLevels(int levels, double levelsPerPoint, int maximumPoints) {
        if (levels <= 0 || levelsPerPoint <= 0.0D || maximumPoints <= 0) {
            return 0;
        }
        return Math.min(maximumPoints, (int) Math.floor(levels / levelsPerPoint));
    }
}
