/*
 * Adds up reward points for the handicaps chosen in a HandicapSettings, measured against the
 * options the HandicapPolicy offers. Numeric handicaps earn points in proportion to the chosen
 * value's position among the policy's non-baseline choices. Toggles earn their full points. Ranked
 * settings earn points scaled by their rank against a reference rank. calculate clamps the sum to
 * between 0 and the maximum score, treating a maximum below 1 as 1. levelOptionScore scores only
 * the two level options, with configured points and no cap.
 */
package com.dorribex.cobblecoop.rewards;

import com.dorribex.cobblecoop.core.model.HandicapPolicy;
import com.dorribex.cobblecoop.core.model.HandicapSettings;
import com.dorribex.cobblecoop.rewards.config.CobbleCoopRewardConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Scores normalized handicap settings against the current policy boundaries.
 */
public final class HandicapRewardScorer {
    private HandicapRewardScorer() {
    }

    public static int calculate(HandicapSettings settings, HandicapPolicy policy) {
        return calculate(
                settings,
                policy,
                CobbleCoopRewardConfig::points,
                CobbleCoopRewardConfig.maximumRewardScore());
    }

    /**
     * Returns 0 for null input; otherwise sums the player-level and trainer-level scores with
     * their configured points.
     */
    public static int levelOptionScore(HandicapSettings settings, HandicapPolicy policy) {
        if (settings == null || policy == null) {
            return 0;
        }
        int score = 0;
        score += ordered(settings.playerLevelPenalty(), policy.playerLevelPenalties(), 0, RewardHandicap.PLAYER_LEVEL);
        score += ordered(settings.npcLevelBoost(), policy.npcLevelBoosts(), 0, RewardHandicap.TRAINER_LEVEL);
        return score;
    }

    /**
     * A null settings, policy or points function scores 0; a dimension whose points are zero or
     * negative adds nothing through the ordered, toggle and ranked helpers.
     */
    public static int calculate(
            HandicapSettings settings,
            HandicapPolicy policy,
            ToIntFunction<RewardHandicap> points,
            int maximumScore) {
        if (settings == null || policy == null || points == null) {
            return 0;
        }

        int score = 0;
        score += ordered(settings.teamReduction(), policy.teamReductions(), 0, points.applyAsInt(RewardHandicap.TEAM_REDUCTION));
        score += ordered(settings.playerLevelPenalty(), policy.playerLevelPenalties(), 0, points.applyAsInt(RewardHandicap.PLAYER_LEVEL));
        score += ordered(settings.npcLevelBoost(), policy.npcLevelBoosts(), 0, points.applyAsInt(RewardHandicap.TRAINER_LEVEL));
        score += ordered(settings.maxBaseStats(), policy.baseStatCaps(), 0, points.applyAsInt(RewardHandicap.BASE_STAT_CAP));
        score += ordered(settings.maxMoves(), policy.maxMoves(), 0, points.applyAsInt(RewardHandicap.MOVE_LIMIT));
        // Health and PP use 100 as the unpenalized value, while the counts and caps above use 0.
        score += ordered(settings.startingHealthPercent(), policy.startingHealthPercentages(), 100, points.applyAsInt(RewardHandicap.STARTING_HEALTH));
        score += ordered(settings.movePpPercent(), policy.movePpPercentages(), 100, points.applyAsInt(RewardHandicap.STARTING_PP));

        score += enabled(settings.banBagItems(), points.applyAsInt(RewardHandicap.BAG_ITEMS));
        score += enabled(settings.banHeldItems(), points.applyAsInt(RewardHandicap.HELD_ITEMS));
        score += enabled(settings.speciesClause(), points.applyAsInt(RewardHandicap.SPECIES_CLAUSE));
        score += enabled(settings.banLegendaries(), points.applyAsInt(RewardHandicap.LEGENDARIES));
        score += enabled(settings.banMythicals(), points.applyAsInt(RewardHandicap.MYTHICALS));
        score += enabled(settings.banUltraBeasts(), points.applyAsInt(RewardHandicap.ULTRA_BEASTS));
        score += enabled(settings.uniqueTypeCombinations(), points.applyAsInt(RewardHandicap.UNIQUE_TYPING));
        score += enabled(settings.noSharedTypes(), points.applyAsInt(RewardHandicap.NO_SHARED_TYPES));
        score += enabled(settings.banStatusMoves(), points.applyAsInt(RewardHandicap.STATUS_MOVES));
        // Any trainer IV mode other than OFF earns the full trainer IV points.
        score += enabled(settings.trainerIvMode() != HandicapSettings.TrainerIvMode.OFF, points.applyAsInt(RewardHandicap.TRAINER_IVS));
        // ON and COMPETITIVE share the trainer EV points, while ILLEGAL uses its own dimension.
        score += switch (settings.trainerEvMode()) {
            case OFF -> 0;
            case ON, COMPETITIVE -> points.applyAsInt(RewardHandicap.TRAINER_EVS);
            case ILLEGAL -> points.applyAsInt(RewardHandicap.TRAINER_ILLEGAL_EVS);
        };
        score += enabled(settings.playerWorstIvs(), points.applyAsInt(RewardHandicap.PLAYER_IVS));
        score += enabled(settings.playerWorstEvs(), points.applyAsInt(RewardHandicap.PLAYER_EVS));
        // Any positive generation restriction earns the full points, whichever generation is
        // chosen.
        score += enabled(settings.onlyGeneration() > 0, points.applyAsInt(RewardHandicap.ONLY_GENERATION));
        score += upToGeneration(settings.maxGeneration(), points.applyAsInt(RewardHandicap.MAX_GENERATION));

        // Each setting scores its rank divided by the reference rank, times the points. A setting
        // at the reference rank earns the full points, and a higher rank earns more. With 10
        // points, rank 1 against a reference of 2 gives 5.
        score += ranked(settings.trainerPokemonRandomizer().rank(), HandicapSettings.TrainerPokemonRandomizer.ON.rank(), points.applyAsInt(RewardHandicap.TRAINER_RANDOMIZER));
        score += ranked(settings.trainerMoveRandomizer().rank(), HandicapSettings.TrainerDataRandomizer.UNRESTRICTED.rank(), points.applyAsInt(RewardHandicap.MOVE_RANDOMIZER));
        score += ranked(settings.trainerAbilityRandomizer().rank(), HandicapSettings.TrainerDataRandomizer.ON.rank(), points.applyAsInt(RewardHandicap.ABILITY_RANDOMIZER));
        score += ranked(settings.trainerItemRandomizer().rank(), HandicapSettings.TrainerItemRandomizer.COMPETITIVE.rank(), points.applyAsInt(RewardHandicap.ITEM_RANDOMIZER));
        score += ranked(settings.aiDifficulty().rank(), HandicapSettings.AiDifficulty.COMPETITIVE.rank(), points.applyAsInt(RewardHandicap.AI_DIFFICULTY));
        // With a maximum of 30, a sum of 37 returns 30 and a negative sum returns 0.
        return Math.min(Math.max(1, maximumScore), Math.max(0, score));
    }

    static int ordered(int value, List<Integer> choices, int normalBaseline, RewardHandicap dimension) {
        return ordered(value, choices, normalBaseline, CobbleCoopRewardConfig.points(dimension));
    }

    /**
     * Nulls and baseline entries are dropped from the choices, and the value's position in what
     * remains scales the points. Example: choices 0, 5, 10 and 20 with baseline 0 leave 5, 10 and
     * 20. The value 10 sits at index 1, so 10 points give round(10 × 2 / 3) = 7. A value not in
     * the list scores 0.
     */
    static int ordered(int value, List<Integer> choices, int normalBaseline, int dimensionPoints) {
        if (dimensionPoints <= 0 || value == normalBaseline || choices == null) {
            return 0;
        }
        List<Integer> ordered = new ArrayList<>();
        for (Integer choice : choices) {
            if (choice != null && choice != normalBaseline) {
                ordered.add(choice);
            }
        }
        int index = ordered.indexOf(value);
        if (index < 0 || ordered.isEmpty()) {
            return 0;
        }
        return proportional(index + 1, ordered.size(), dimensionPoints);
    }

    private static int enabled(boolean value, int dimensionPoints) {
        return value ? Math.max(0, dimensionPoints) : 0;
    }

    private static int ranked(int rank, int normalBaseline, int dimensionPoints) {
        return proportional(rank, normalBaseline, dimensionPoints);
    }

    /**
     * Lower generation limits score higher: limit 1 gets 8/8 of the points and limit 8 gets 1/8.
     * With 16 points, limit 6 gives round(16 × 3 / 8) = 6, and limits above 8 give 0.
     */
    private static int upToGeneration(int generation, int dimensionPoints) {
        if (generation <= 0) {
            return 0;
        }
        return proportional(8 - generation + 1, 8, dimensionPoints);
    }

    /**
     * Math.round rounds halves up, so 5 points at slot 1 of 2 gives 3.
     */
    private static int proportional(int slot, int slotCount, int dimensionPoints) {
        if (slot <= 0 || slotCount <= 0 || dimensionPoints <= 0) {
            return 0;
        }
        return (int) Math.round((double) dimensionPoints * slot / slotCount);
    }
}
