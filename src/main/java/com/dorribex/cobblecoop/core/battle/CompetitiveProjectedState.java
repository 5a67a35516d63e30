/*
 * Condenses a candidate set of tactics into a summary of the next turn and turns that summary into
 * a bounded score adjustment. from copies the loss and pressure figures from an immediate
 * projection, flags which tactical roles are present, and counts targets that the combined attacks
 * should knock out. continuationModifier then weighs those flags and counts, always returning a
 * value between -2 and 2.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.battles.ActiveBattlePokemon;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Projected consequences of a set of tactics, used to score the following turn. */
record CompetitiveProjectedState(
        double expectedHpLoss,
        double strategicDisruption,
        double wastedPressure,
        int secureKnockouts,
        boolean protectedPosition,
        boolean speedControl,
        boolean setup,
        boolean fieldControl) {

    static CompetitiveProjectedState from(List<CompetitiveTurnSimulator.Tactic> tactics,
                                          CompetitiveTurnSimulator.Projection immediate) {
        // Per target slot: guaranteed sums the minimum damage of every attack on it, and accuracy
        // keeps the worst hit chance among them.
        Map<String, Double> guaranteed = new LinkedHashMap<>();
        Map<String, Double> accuracy = new LinkedHashMap<>();
        boolean protection = false, speed = false, setup = false, field = false;

        for (CompetitiveTurnSimulator.Tactic tactic : tactics) {
            // Redirection and team guards count as protection along with Protect-style moves.
            protection |= tactic.role() == DoublesMoveRoles.Role.PROTECTION
                    || tactic.role() == DoublesMoveRoles.Role.REDIRECTION
                    || tactic.role() == DoublesMoveRoles.Role.TEAM_GUARD;
            speed |= tactic.role() == DoublesMoveRoles.Role.SPEED_CONTROL;
            setup |= tactic.role() == DoublesMoveRoles.Role.SETUP;
            field |= tactic.role() == DoublesMoveRoles.Role.FIELD_CONTROL;

            // Only damaging move tactics with a target feed the knockout count; the role flags
            // above are still set for every tactic.
            if (tactic.kind() != CompetitiveTurnSimulator.Kind.MOVE
                    || tactic.move() == null || tactic.move().getPower() <= 0
                    || tactic.targetPnx() == null) continue;
            ActiveBattlePokemon target = findTarget(tactic.actor(), tactic.targetPnx());
            if (target == null || !target.hasPokemon()) continue;
            CompetitiveDamageEstimator.Estimate estimate =
                    CompetitivePublicEstimator.ownAttack(tactic.actor(), target, tactic.move());
            guaranteed.merge(tactic.targetPnx(), estimate.minimumDamage(), Double::sum);
            accuracy.merge(tactic.targetPnx(), estimate.hitChance(), Math::min);
        }

        int kills = 0;
        for (Map.Entry<String, Double> entry : guaranteed.entrySet()) {
            // A target counts as a secure knockout only when the summed minimum damage reaches its
            // current health and the worst hit chance is at least 0.90; 60 and 50 against 100 HP
            // with chances 1.0 and 0.95 counts one. A non-empty map implies a non-empty tactic
            // list, and the first actor only serves to reach the battle.
            ActiveBattlePokemon target = findTarget(tactics.getFirst().actor(), entry.getKey());
            if (target != null && target.hasPokemon()
                    && entry.getValue() >= target.getBattlePokemon().getHealth()
                    && accuracy.getOrDefault(entry.getKey(), 0.0) >= 0.90) kills++;
        }
        return new CompetitiveProjectedState(immediate.expectedHpLoss(), immediate.expectedStrategicLoss(),
                immediate.expectedWastedPressure(), kills, protection, speed, setup, field);
    }

    /**
     * HP loss erodes the value of setup, speed and field control: a loss of 0.5 keeps 0.75 of it,
     * and 2.0 or more keeps none. One secure knockout with protected setup at that loss gives 0.80
     * + 0.9375 + 0.50, clamped to 2.0.
     */
    double continuationModifier() {
        double preservedBoard = Math.max(0.0, 1.0 - expectedHpLoss / 2.0);
        double modifier = secureKnockouts * 0.80
                - strategicDisruption * 0.45
                - wastedPressure * 0.50;
        if (setup) modifier += preservedBoard * (protectedPosition ? 1.25 : 0.55);
        if (speedControl) modifier += preservedBoard * 0.75;
        if (fieldControl) modifier += preservedBoard * 0.50;
        if (protectedPosition && secureKnockouts > 0) modifier += 0.50;
        return Math.max(-2.0, Math.min(2.0, modifier));
    }

    private static ActiveBattlePokemon findTarget(ActiveBattlePokemon actor, String targetPnx) {
        for (ActiveBattlePokemon candidate : actor.getBattle().getActivePokemon())
            if (targetPnx.equals(candidate.getPNX())) return candidate;
        return null;
    }
}
