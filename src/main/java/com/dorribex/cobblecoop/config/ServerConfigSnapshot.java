/*
 * Holds an immutable set of server settings: ranges, timeouts, trainer-battle rules, handicap
 * option lists with their selected defaults, and handicap option rules. DEFAULTS provides a
 * ready-made snapshot, the compact constructor copies the option lists, and valid checks numeric
 * ranges, option lists and rule fields against fixed bounds.
 */
package com.dorribex.cobblecoop.config;

import com.dorribex.cobblecoop.core.model.HandicapPolicy;

import java.util.LinkedHashSet;
import java.util.List;

public record ServerConfigSnapshot(
        boolean editable,
        int battleRange,
        int inviteRange,
        int secondTrainerRange,
        int setupTimeoutSeconds,
        int inviteTimeoutSeconds,
        int teamSelectionTimeoutSeconds,
        boolean allowDirectRightClick,
        boolean battlePositionsCompatibility,
        boolean coordinatedTrainerAI,
        boolean evolveLevelBoostedTrainerPokemon,
        boolean blockPreviouslyDefeated,
        boolean blockAfterPreviousLoss,
        boolean requireCurrentSeries,
        boolean requireRequiredSeries,
        boolean requireDefeatedTrainers,
        boolean respectPlayerLevelCap,
        int maxLevelsAboveTrainer,
        List<Integer> teamReductions,
        int defaultTeamReduction,
        List<Integer> playerLevelPenalties,
        boolean matchHighestEnemyLevel,
        int defaultPlayerLevelPenalty,
        List<Integer> npcLevelBoosts,
        int defaultNpcLevelBoost,
        List<Integer> baseStatCaps,
        int defaultBaseStatCap,
        HandicapPolicy.OptionRule bagItems,
        HandicapPolicy.OptionRule heldItems,
        HandicapPolicy.OptionRule speciesClause,
        HandicapPolicy.OptionRule legendaries,
        HandicapPolicy.OptionRule mythicals,
        HandicapPolicy.OptionRule ultraBeasts
) {
    /**
     * Every default passes valid, for example teamReductions [0, 1, 2] with default 0,
     * baseStatCaps [0, 600, 550, 500, 450] with default 0, and maxLevelsAboveTrainer -1, the
     * lowest value valid accepts.
     */
    public static final ServerConfigSnapshot DEFAULTS = new ServerConfigSnapshot(
            true, 16, 32, 16, 45, 30, 60,
            true, true, true, true,
            true, true, true, true, true, true, -1,
            List.of(0, 1, 2), 0,
            List.of(0, 5, 10, 15), true, 0,
            List.of(0, 5, 10, 15), 0,
            List.of(0, 600, 550, 500, 450), 0,
            HandicapPolicy.OptionRule.OPTIONAL,
            HandicapPolicy.OptionRule.OPTIONAL,
            HandicapPolicy.OptionRule.OPTIONAL,
            HandicapPolicy.OptionRule.OPTIONAL,
            HandicapPolicy.OptionRule.OPTIONAL,
            HandicapPolicy.OptionRule.OPTIONAL
    );

    /**
     * Null lists become empty lists, and other lists are copied with List.copyOf, which makes them
     * unmodifiable and throws on a null element, so the record never holds a null or mutable list.
     */
    public ServerConfigSnapshot {
        teamReductions = teamReductions == null ? List.of() : List.copyOf(teamReductions);
        playerLevelPenalties = playerLevelPenalties == null ? List.of() : List.copyOf(playerLevelPenalties);
        npcLevelBoosts = npcLevelBoosts == null ? List.of() : List.copyOf(npcLevelBoosts);
        baseStatCaps = baseStatCaps == null ? List.of() : List.copyOf(baseStatCaps);
    }

    /**
     * Ranges are inclusive, so a battleRange of 4 or 64 passes and 65 fails. The check stops at
     * the first failure, and the boolean fields are not checked at all.
     */
    public boolean valid() {
        return inRange(battleRange, 4, 64)
                && inRange(inviteRange, 4, 128)
                && inRange(secondTrainerRange, 4, 64)
                && inRange(setupTimeoutSeconds, 10, 300)
                && inRange(inviteTimeoutSeconds, 10, 300)
                && inRange(teamSelectionTimeoutSeconds, 15, 600)
                && inRange(maxLevelsAboveTrainer, -1, 100)
                && validList(teamReductions, 0, 2, defaultTeamReduction)
                && validList(playerLevelPenalties, 0, 99, defaultPlayerLevelPenalty)
                && validList(npcLevelBoosts, 0, 99, defaultNpcLevelBoost)
                && validList(baseStatCaps, 0, 999, defaultBaseStatCap)
                && bagItems != null && heldItems != null && speciesClause != null
                && legendaries != null && mythicals != null && ultraBeasts != null;
    }

    private static boolean inRange(int value, int minimum, int maximum) {
        return value >= minimum && value <= maximum;
    }

    /**
     * A list passes only if it has 1 to 32 entries, has no duplicates (the LinkedHashSet would be
     * smaller), contains the selected default, and every entry is non-null and within the
     * inclusive bounds. For example, [0, 5, 5] fails on the duplicate, and [0, 5] with default 10
     * fails because 10 is missing.
     */
    private static boolean validList(List<Integer> options, int minimum, int maximum, int selected) {
        return options != null && !options.isEmpty()
                && options.size() <= 32
                && new LinkedHashSet<>(options).size() == options.size()
                && options.contains(selected)
                && options.stream().allMatch(value -> value != null && inRange(value, minimum, maximum));
    }
}
