/*
 * Classifies the battle as AHEAD, EVEN or BEHIND by comparing how many Pokémon each side has
 * remaining, then blends three move scores with weights that depend on that mode.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.battles.ActiveBattlePokemon;

final class CompetitiveRiskPolicy {
    private CompetitiveRiskPolicy() {}

    static Mode mode(ActiveBattlePokemon active) {
        int own = CompetitivePositionEvaluator.remaining(active, true);
        int opposing = CompetitivePositionEvaluator.remaining(active, false);
        // When the evaluator reports no opposing Pokémon remaining, the count of living,
        // non-allied active Pokémon is used instead.
        if (opposing <= 0) opposing = activeEnemies(active);
        // A lead of two is needed; for example, 4 against 2 is AHEAD, but 3 against 2 is EVEN.
        if (own >= opposing + 2) return Mode.AHEAD;
        if (opposing >= own + 2) return Mode.BEHIND;
        return Mode.EVEN;
    }

    static double combine(
        Mode mode, double best, double follow, double prepare
    ) {
        // The weights in each mode sum to 1. AHEAD gives the most weight to the follow-up score,
        // and BEHIND gives more to the prepare score than EVEN does.
        return switch (mode) {
            case AHEAD -> best * .55 + follow * .35 + prepare * .10;
            case EVEN -> best * .70 + follow * .25 + prepare * .05;
            case BEHIND -> best * .75 + follow * .10 + prepare * .15;
        };
    }

    private static int activeEnemies(ActiveBattlePokemon active) {
        int count = 0;
        for (ActiveBattlePokemon candidate : active.getBattle().getActivePokemon()) {
            if (!active.isAllied(candidate)
                && candidate.hasPokemon()
                && candidate.isAlive()) count++;
        }
        return count;
    }

    enum Mode { AHEAD, EVEN, BEHIND }
}
