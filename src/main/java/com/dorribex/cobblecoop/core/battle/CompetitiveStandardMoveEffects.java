/*
 * Builds an effect profile for a move name by combining built-in tables of healing, draining,
 * recoil and setup boosts with the data returned by MegaShowdownIntegration.moveEffect. For each
 * healing, drain, recoil and boost field, a positive or non-zero integration value overrides the
 * table value. Target changes, the condition, the field effect and its duration come only from the
 * integration. The resulting Profile answers whether a move has support value and gives a bounded
 * scalar for its secondary effects.
 */
package com.dorribex.cobblecoop.core.battle;

import com.dorribex.cobblecoop.compat.megashowdown.MegaShowdownIntegration;

import java.util.Map;
import java.util.Set;

final class CompetitiveStandardMoveEffects {

    /**
     * Lookups use the DoublesMoveRoles.normalize output, so the keys in every table must be in
     * that same form to match.
     */
    private static final Set<String> HALF_HEAL = Set.of(
        "recover", "roost", "slackoff", "softboiled", "milkdrink", "shoreup",
        "synthesis", "moonlight", "morningsun"
    );
    private static final Set<String> HALF_DRAIN = Set.of(
        "absorb", "drainingkiss", "drainpunch", "dreameater", "gigadrain",
        "hornleech", "leechlife", "megadrain", "oblivionwing", "paraboliccharge"
    );
    private static final Set<String> THIRD_RECOIL = Set.of(
        "bravebird", "doubleedge", "flareblitz", "voltackle", "wavecrash",
        "wildcharge", "woodhammer"
    );
    private static final Set<String> HALF_RECOIL = Set.of(
        "headsmash", "lightofruin"
    );
    /**
     * Boost(offense, speed) is measured in stat stages.
     */
    private static final Map<String, Boost> SETUP = Map.ofEntries(
        Map.entry("swordsdance", new Boost(2, 0)),
        Map.entry("nastyplot", new Boost(2, 0)),
        Map.entry("calmmind", new Boost(1, 0)),
        Map.entry("bulkup", new Boost(1, 0)),
        Map.entry("dragondance", new Boost(1, 1)),
        Map.entry("quiverdance", new Boost(1, 1)),
        Map.entry("shellsmash", new Boost(2, 2)),
        Map.entry("agility", new Boost(0, 2)),
        Map.entry("rockpolish", new Boost(0, 2)),
        Map.entry("shiftgear", new Boost(1, 2)),
        Map.entry("bellydrum", new Boost(6, 0))
    );

    private CompetitiveStandardMoveEffects() {}

    static Profile of(String moveName) {
        String id = DoublesMoveRoles.normalize(moveName);
        // A move in none of the tables gets Boost.NONE and zero fractions, so only integration
        // data can give it effects.
        Boost setup = SETUP.getOrDefault(id, Boost.NONE);
        double selfHeal = HALF_HEAL.contains(id) ? .50 : 0;
        double drain = HALF_DRAIN.contains(id) ? .50 : 0;
        // A move in the third-recoil set gets 1/3 even if it also appears in the half-recoil set.
        double recoil = THIRD_RECOIL.contains(id)
            ? 1 / 3.0
            : HALF_RECOIL.contains(id) ? .50 : 0;
        MegaShowdownIntegration.MoveEffect official =
            MegaShowdownIntegration.moveEffect(id);
        return new Profile(
            official.selfHealFraction() > 0 ? official.selfHealFraction()
                : selfHeal,
            official.drainFraction() > 0 ? official.drainFraction() : drain,
            official.recoilFraction() > 0 ? official.recoilFraction() : recoil,
            official.offenseBoost() != 0 ? official.offenseBoost()
                : setup.offense(),
            official.speedBoost() != 0 ? official.speedBoost() : setup.speed(),
            official.targetOffenseChange(), official.targetSpeedChange(),
            official.known() ? Math.max(0, Math.min(1, official.effectChance()))
                : 1, official.condition(), official.fieldEffect(),
            official.fieldDuration(),
            official.selfSacrifice() || DoublesMoveRoles.isSelfSacrifice(id)
        );
    }

    record Profile(
        double selfHealFraction, double drainFraction,
        double recoilFraction, int offenseBoost, int speedBoost,
        int targetOffenseChange, int targetSpeedChange, double effectChance,
        String condition, String fieldEffect, int fieldDuration,
        boolean selfSacrifice
    ) {
        boolean selfHealing() { return selfHealFraction > 0; }

        /**
         * Drain and recoil alone do not count as support value.
         */
        boolean hasSupportValue() {
            return selfHealing()
                || offenseBoost != 0
                || speedBoost != 0
                || targetOffenseChange != 0
                || targetSpeedChange != 0
                || !condition.isBlank()
                || !fieldEffect.isBlank();
        }

        /**
         * A chance of zero or less is treated as certain. Offense 1 and speed 1 give .28 + .34 =
         * .62; offense 2 and speed 2 give 1.24. Self-sacrifice subtracts 1.25 before the chance is
         * applied, and the result is clamped to [-1.25, 2.50].
         */
        double secondaryValue() {
            double chance = effectChance <= 0 ? 1 : effectChance;
            double raw = Math.max(0, offenseBoost) * .28
                + Math.max(0, speedBoost) * .34
                + Math.max(0, -targetOffenseChange) * .20
                + Math.max(0, -targetSpeedChange) * .24;
            if (!condition.isBlank()) raw += .45;
            if (!fieldEffect.isBlank()) raw += .55;
            if (selfSacrifice) raw -= 1.25;
            return Math.max(-1.25, Math.min(2.50, raw * chance));
        }
    }

    private record Boost(int offense, int speed) {
        private static final Boost NONE = new Boost(0, 0);
    }
}
