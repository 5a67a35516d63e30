package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

/** Scores how an attack changes the board position, using public battle state and a damage estimate. */
final class CompetitivePositionEvaluator {
    private CompetitivePositionEvaluator() {}

    /**
     * Estimates whether the action converts into a durable board position.
     * Known Protect users receive a capped response penalty;
     * it is predicted, not forbidden.
     */
    static Adjustment attack(ActiveBattlePokemon actor, ActiveBattlePokemon target, CompetitiveDamageEstimator.Estimate estimate) {
        // Missing or empty slots score zero with reason "none" rather than failing.
        if (actor == null || target == null || !actor.hasPokemon() || !target.hasPokemon()) return Adjustment.NONE;
        int own = remaining(actor, true);
        // Own count comes from live team data; the enemy count comes from public state only.
        int enemy = remaining(actor, false);
        double value = 0.0;
        String reason = "normal risk";
        // A likely knockout is worth 1.5; one that leaves at most one enemy adds 4.0 more, for 5.5
        // in total.
        if (estimate.likelyKnockout(target.getBattlePokemon().getHealth())) {
            value += 1.5;
            // Extra credit when the knockout ends the battle or narrows a numbers disadvantage.
            if (enemy <= 1) { value += 4.0; reason = "closes battle"; }
            else if (own < enemy) { value += 1.5; reason = "recovers board deficit"; }
        }

        double incoming = DoublesActionEvaluator.predictedIncomingDamage(actor);
        // Predicted incoming damage relative to current HP, capped.
        double hpRisk = Math.min(2.5, incoming / Math.max(1.0, actor.getBattlePokemon().getHealth()));
        // The HP risk counts only in proportion to the miss chance. With incoming 150, HP 100 and
        // hit chance 0.8, the penalty is 1.5 * 0.2 * 1.75 = 0.525.
        value -= hpRisk * (1.0 - estimate.hitChance()) * 1.75;

        PublicBattleState state = CompetitiveBattleKnowledge.state(actor.getBattle());
        // The Protect penalty applies only to damaging attacks on a target seen using protection.
        if (state.knownMoves(target.getPNX()).stream().anyMatch(MoveKnowledge::protection) && estimate.expectedDamage() > 0.0) {
            int streak = state.protectStreak(target.getPNX());
            // Consecutive Protect uses are less likely, so the penalty shrinks with the streak.
            double response = streak == 0 ? 1.35 : streak == 1 ? 0.45 : 0.10;
            value -= response;
            // This replaces any knockout reason, so the reason reported is the last one that
            // applied.
            reason = streak == 0 ? "known Protect response" : "Protect chain less likely";
        }
        return new Adjustment(value, reason);
    }

    /** Penalizes two choices that both target the same known Protect user. */
    static double pairProtectionRisk(ActiveBattlePokemon actor, DoublesActionEvaluator.Choice first, DoublesActionEvaluator.Choice second) {
        // Returns zero unless both choices name the same non-null target.
        if (actor == null || first.targetPnx() == null || !first.targetPnx().equals(second.targetPnx())) return 0.0;
        PublicBattleState state = CompetitiveBattleKnowledge.state(actor.getBattle());
        if (!state.knownMoves(first.targetPnx()).stream().anyMatch(MoveKnowledge::protection)) return 0.0;
        // The penalty is 3.0 when the target has no current Protect streak, and 0.75 once a chain
        // has started.
        return state.protectStreak(first.targetPnx()) == 0 ? 3.0 : 0.75;
    }

    static int remaining(ActiveBattlePokemon actor, boolean own) {
        if (own) {
            int count = 0;
            // Counts every Pokémon with HP above zero that is not gone, across all actors on the
            // side, including benched ones.
            for (BattleActor teammate : actor.getActor().getSide().getActors()) {
                for (BattlePokemon pokemon : teammate.getPokemonList()) {
                    if (pokemon.getHealth() > 0 && !pokemon.getGone()) count++;
                }
            }
            return count;
        }
        String ownSide = BattleSlotId.sideOf(actor.getPNX());
        // A slot with no readable side is treated as p2, so the enemy side becomes p1.
        if (ownSide.isBlank()) ownSide = "p2";
        String enemySide = "p1".equals(ownSide) ? "p2" : "p1";
        // The opposing count comes from public state only.
        PublicBattleState state = CompetitiveBattleKnowledge.state(actor.getBattle());
        return state.remaining(enemySide);
    }

    record Adjustment(double score, String reason) { private static final Adjustment NONE = new Adjustment(0.0, "none"); }
}
