/*
 * Provides stateless formulas for scoring moves: type effectiveness, stat and accuracy stage
 * multipliers, hit chance, a tera STAB ratio and a defensive ability model. Every type and ability
 * id goes through RuleIds.showdown before it is compared. That lets the lowercase constants here
 * match ids whatever form the callers pass.
 */
package com.dorribex.cobblecoop.core.battle;

import com.dorribex.cobblecoop.core.rules.RuleIds;

import java.util.Set;

/** Pure battle mechanic formulas. */
public final class CompetitiveBattleMath {
    private CompetitiveBattleMath() {
    }

    public static double typeMultiplier(String moveType, Iterable<String> defenderTypes) {
        String move = normalize(moveType);
        double result = 1.0;
        for (String defender : defenderTypes) {
            double value = CompetitiveTypeCharts.multiplier(move, normalize(defender));
            // Any immune defender type returns 0 at once, with no further multiplying; for
            // example, an electric move against a ground/flying defender returns 0 as soon as it
            // reaches ground.
            if (value == 0.0) {
                return 0.0;
            }
            result *= value;
        }
        return result;
    }

    static double stageMultiplier(int stage) {
        int clamped = Math.max(-6, Math.min(6, stage));
        // Stat stages: +2 gives 4/2 = 2.0 and -2 gives 2/4 = 0.5, while stages beyond ±6 are
        // clamped first.
        return clamped >= 0 ? (2.0 + clamped) / 2.0 : 2.0 / (2.0 - clamped);
    }

    static double hitChance(double moveAccuracy) {
        // Cobblemon/data uses percentage values; negative values are treated as never-miss.
        if (moveAccuracy < 0.0) return 1.0;
        // An accuracy of 85 becomes 0.85, and values above 100 cap at 1.0.
        return Math.max(0.0, Math.min(1.0, moveAccuracy / 100.0));
    }

    static double accuracyStageMultiplier(int stage) {
        int clamped = Math.max(-6, Math.min(6, stage));
        // Accuracy stages use a base of 3: +1 gives 4/3 and -3 gives 3/6 = 0.5.
        return clamped >= 0 ? (3.0 + clamped) / 3.0 : 3.0 / (3.0 - clamped);
    }

    /** Ratio relative to ordinary (non-tera) STAB. 2.0 means Tera STAB, 1.5 means ordinary STAB. */
    static double teraOffensiveMultiplier(String teraType, Iterable<String> originalTypes, String moveType) {
        String tera = normalize(teraType); String move = normalize(moveType);
        if (tera.isEmpty() || move.isEmpty() || "stellar".equals(move)) return 1.0;
        boolean original = false;
        for (String type : originalTypes) if (tera.equals(normalize(type))) { original = true; break; }
        double ordinary = original ? 1.5 : 1.0;
        // Dividing by ordinary STAB makes the result a ratio. Tera fire on an original fire type
        // using a fire move gives 2.0/1.5 ≈ 1.33. Tera into a new type using a move of that type
        // gives 1.5/1.0 = 1.5. A move that does not match the tera type gives 1.0.
        return (tera.equals(move) ? (original ? 2.0 : 1.5) : ordinary) / ordinary;
    }

    /** Conservative damaging-move immunity/reduction model. */
    static double defensiveAbilityMultiplier(String moveType, String defenderAbility, double effectiveness, boolean ignored) {
        // For ignored abilities and for moves that are already immune by type, the type chart
        // alone decides.
        if (ignored || effectiveness == 0.0) return 1.0;
        String type = normalize(moveType), ability = normalize(defenderAbility);
        if ((type.equals("ground") && Set.of("levitate", "eartheater").contains(ability))
                || (type.equals("fire") && Set.of("flashfire", "wellbakedbody").contains(ability))
                || (type.equals("water") && Set.of("waterabsorb", "stormdrain", "dryskin").contains(ability))
                || (type.equals("electric") && Set.of("voltabsorb", "lightningrod", "motordrive").contains(ability))
                || (type.equals("grass") && ability.equals("sapsipper"))) return 0.0;
        // This check comes after the absorb immunities, so an absorbing ability decides first, and
        // an effectiveness of exactly 1.0 is blocked as well.
        if (ability.equals("wonderguard") && effectiveness <= 1.0) return 0.0; // treat neutral as not super effective
        if ((Set.of("fire", "ice").contains(type) && ability.equals("thickfat"))
                || (type.equals("fire") && Set.of("heatproof", "waterbubble").contains(ability))
                || (type.equals("ghost") && ability.equals("purifyingsalt"))) return 0.5;
        // Water against dry skin already returned 0 above; against fire, dry skin raises damage by
        // a quarter.
        if (type.equals("fire") && ability.equals("dryskin")) return 1.25;
        // Only super-effective hits are cut, so a 2.0 hit effectively lands at 1.5.
        if (effectiveness > 1.0 && Set.of("filter", "solidrock", "prismarmor").contains(ability)) return 0.75;
        return 1.0;
    }

    private static String normalize(String id) {
        return RuleIds.showdown(id);
    }
}
