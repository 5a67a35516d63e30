/*
 * Scores a two-actor tactic pair by how well it sets up the following turn. It sums role bonuses
 * for each tactic, a projected-state modifier and a second-turn value against the predicted
 * opponent responses, then clamps the total.
 */
package com.dorribex.cobblecoop.core.battle;

import java.util.List;

/** Shallow continuation value of a tactic pair, clamped to [-5, 5]. */
final class CompetitiveContinuationEvaluator {
    private CompetitiveContinuationEvaluator() {
    }

    static double value(List<CompetitiveTurnSimulator.Tactic> pair, CompetitiveTurnSimulator.Projection projection,
                        List<CompetitiveOpponentModel.ResponsePair> responses, CompetitiveSecondTurnEvaluator.Cache cache) {
        double value = 0.0;
        // A pair counts as covered when either member redirects, guards the team or protects, and
        // only setup moves gain from that cover.
        boolean redirected = pair.stream().anyMatch(t -> t.role() == DoublesMoveRoles.Role.REDIRECTION
                || t.role() == DoublesMoveRoles.Role.TEAM_GUARD || t.role() == DoublesMoveRoles.Role.PROTECTION);
        boolean attackLeft = pair.stream().anyMatch(t -> t.role() == DoublesMoveRoles.Role.ATTACK);
        for (CompetitiveTurnSimulator.Tactic tactic : pair) {
            // Gives predicted incoming damage as a fraction of current health, with health floored
            // at 1 so the division stays defined; 1.0 or more means the damage reaches the actor's
            // current health.
            double incoming = DoublesActionEvaluator.predictedIncomingDamage(tactic.actor())
                    / Math.max(1.0, tactic.actor().getBattlePokemon().getHealth());
            if (tactic.kind() == CompetitiveTurnSimulator.Kind.SWITCH) {
                // Switch value falls as the threat rises and has a floor: a threat of 0.2 gives
                // 0.8 × 1.25 = 1.0, and a threat of 3 gives -1 × 1.25 = -1.25.
                value += Math.max(-1.0, 1.0 - tactic.switchThreat()) * 1.25;
                continue;
            }
            value += switch (tactic.role()) {
                // Setup scores -2 when incoming damage reaches the actor's health. Otherwise the
                // cover bonus applies only in the non-lethal branch, so an incoming fraction of
                // 0.25 gives 1.5, or 3.0 when covered.
                case SETUP -> incoming >= 1.0 ? -2.0 : (1.0 - Math.min(1.0, incoming)) * 2.0
                        + (redirected ? 1.5 : 0.0);
                case SPEED_CONTROL -> attackLeft ? 1.25 : 0.75;
                case FIELD_CONTROL -> attackLeft ? 1.0 : 0.5;
                case REDIRECTION, TEAM_GUARD -> attackLeft ? 0.75 : 0.0;
                case PROTECTION -> attackLeft ? 0.4 : -0.35;
                case ALLY_HEAL -> incoming < 1.0 ? 0.5 : -0.5;
                default -> 0.0;
            };
        }
        value += CompetitiveProjectedState.from(pair, projection).continuationModifier();
        value += CompetitiveSecondTurnEvaluator.value(pair, projection, responses, cache);
        return Math.max(-5.0, Math.min(5.0, value));
    }
}
