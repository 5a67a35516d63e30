/*
 * Scores a candidate plan of Tactics against a weighted list of predicted opponent response pairs.
 * For each pair, outcome walks both responses and skips any responder that a faster, lethal attack
 * of ours suppresses. It adds up HP loss, strategic loss from Terastallization, switches and
 * support moves, and pressure wasted into Protect, then returns their negated weighted sum.
 * evaluate averages these outcomes by response weight, tracks the worst and best values, and hands
 * them to CompetitiveRiskPolicy under the risk mode of the plan's first actor. That first actor
 * also supplies the battle used to look up opponents by PNX.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;
import java.util.Map;
import java.util.Objects;

final class CompetitiveTurnSimulator {

    private CompetitiveTurnSimulator() {
    }

    static Projection evaluate(List<Tactic> plan, List<CompetitiveOpponentModel.ResponsePair> responses) {
        // An empty input returns Projection.NONE; this also guarantees plan.getFirst() below has a
        // tactic.
        if (plan.isEmpty() || responses.isEmpty()) {
            return Projection.NONE;
        }
        double total = 0;
        double totalWeight = 0;
        double hpLoss = 0;
        double strategicLoss = 0;
        double wastedPressure = 0;
        double worst = Double.POSITIVE_INFINITY;
        double best = Double.NEGATIVE_INFINITY;
        for (var response : responses) {
            Outcome outcome = outcome(plan, response);
            double value = outcome.value();
            // Negative weights are clamped to zero, so they add nothing to the averages but still
            // shape worst and best.
            double weight = Math.max(0, response.weight());
            total += value * weight;
            hpLoss += outcome.hpLoss() * weight;
            strategicLoss += outcome.strategicLoss() * weight;
            wastedPressure += outcome.wastedPressure() * weight;
            totalWeight += weight;
            worst = Math.min(worst, value);
            best = Math.max(best, value);
        }
        // If every weight is zero, the mean falls back to the worst value and the loss averages
        // fall back to 0, avoiding division by zero.
        double mean = weightedMean(total, totalWeight, worst);
        var riskMode = CompetitiveRiskPolicy.mode(plan.getFirst().actor());
        return new Projection(CompetitiveRiskPolicy.combine(riskMode, mean, worst, best), mean, worst, best, responses.size(),
                riskMode, weightedMean(hpLoss, totalWeight, 0), weightedMean(strategicLoss, totalWeight, 0),
                weightedMean(wastedPressure, totalWeight, 0));
    }

    static double robustValue(double average, double worst) {
        // The weights sum to 0.9, not 1. For example, average -2 and worst -6 give -1.3 - 1.5 =
        // -2.8.
        return average * 0.65 + worst * 0.25;
    }

    static double weightedMean(double total, double totalWeight, double fallback) {
        return totalWeight > 0 ? total / totalWeight : fallback;
    }

    private static Outcome outcome(List<Tactic> plan, CompetitiveOpponentModel.ResponsePair pair) {
        double hpLoss = 0;
        double wastedPressure = 0;
        double strategicLoss = 0;
        for (var response : List.of(pair.first(), pair.second())) {
            // A blank PNX marks an absent responder. A suppressed responder is assumed to be
            // knocked out before it acts, so it costs nothing.
            if (response.actorPnx().isBlank() || suppressed(response, plan)) {
                continue;
            }
            // The Tera cost is charged in addition to any switch, damage or support cost the same
            // response adds below.
            if (!response.teraType().isBlank()) {
                strategicLoss += teraResponseCost(response, plan);
            }
            if (response.switching()) {
                strategicLoss += switchResponseCost(response, plan);
                // A switching response deals no damage and cannot protect, so the rest of this
                // response is skipped.
                continue;
            }
            for (var damage : response.damageByTarget().entrySet()) {
                var target = tacticFor(plan, damage.getKey());
                // Damage into one of our switching or protecting slots is ignored; the risk of our
                // own switches is charged after the loop through switchThreat.
                if (target == null || target.kind() == Kind.SWITCH || target.role() == DoublesMoveRoles.Role.PROTECTION) {
                    continue;
                }
                if (response.spread() && hasWideGuard(plan)) {
                    continue;
                }
                // Damage counts as a fraction of the target's current HP, floored at 1 to avoid
                // dividing by zero. For example, 60 damage into 120 HP adds 0.5.
                double currentHp = Math.max(1, target.actor().getBattlePokemon().getHealth());
                hpLoss += damage.getValue() / currentHp;
            }
            // Attacks aimed at a protecting opponent are wasted.
            if (response.protection()) {
                for (var own : plan) {
                    if (own.kind() != Kind.MOVE || own.move() == null || own.move().getPower() <= 0
                            || !Objects.equals(own.targetPnx(), response.actorPnx())) {
                        continue;
                    }
                    // Each damaging move of ours whose target PNX is the protector adds 1.5.
                    wastedPressure += 1.5;
                }
                // A protecting responder is not also charged as a support move.
                continue;
            }
            // Attacking responses count only through the damage map above; every other role adds a
            // support cost.
            if (response.role() != DoublesMoveRoles.Role.ATTACK) {
                strategicLoss += supportResponseCost(response, plan);
            }
        }
        for (var own : plan) {
            if (own.kind() == Kind.SWITCH) {
                // Each of our own switches adds its threat, capped at 2.0, to HP loss, so it is
                // also tripled in the value.
                hpLoss += Math.min(2.0, own.switchThreat());
            }
        }
        // For example, hpLoss 0.5, wasted 1.5 and strategic 0.8 give -1.5 - 1.5 - 0.8 = -3.8.
        return new Outcome(-(hpLoss * 3.0) - wastedPressure - strategicLoss, hpLoss, strategicLoss, wastedPressure);
    }

    // Damage the plan loses because the opponent changes its defensive typing through Terastallization.
    private static double teraResponseCost(CompetitiveOpponentModel.Response response, List<Tactic> plan) {
        // The plan's first actor is used only to reach the battle's list of active Pokémon.
        var actor = plan.getFirst().actor();
        var opponent = findActive(actor, response.actorPnx());
        if (opponent == null || !opponent.hasPokemon()) {
            return 0;
        }
        double cost = 0;
        for (var own : plan) {
            if (own.kind() != Kind.MOVE || own.move() == null || own.move().getPower() <= 0) {
                continue;
            }
            // Only our damaging moves that reach the responder count: spread moves, or
            // single-target moves aimed at its PNX. The same filter is used in the switch and
            // suppression checks.
            if (!own.spread() && !Objects.equals(own.targetPnx(), response.actorPnx())) {
                continue;
            }
            var estimate = CompetitivePublicEstimator.ownAttack(own.actor(), opponent, own.move());
            double hpFraction = estimate.expectedDamage() / Math.max(1, opponent.getBattlePokemon().getHealth());
            String moveType = own.move().getEffectiveElementalType(own.actor().getBattlePokemon().getEffectedPokemon()).getName();
            double currentMultiplier = CompetitiveBattleMath.typeMultiplier(moveType, CompetitivePublicEstimator.types(opponent));
            double teraMultiplier = CompetitiveBattleMath.typeMultiplier(moveType, List.of(response.teraType()));
            // The current multiplier is floored at 0.25. For example, 0.8 HP at 2× into a Tera
            // type taking 0.5× loses 0.8 - 0.8 × 0.5 / 2 = 0.6. A Tera type that takes more damage
            // gives 0.
            double reduction = Math.max(0, hpFraction - hpFraction * teraMultiplier / Math.max(0.25, currentMultiplier));
            // Spread moves count at 0.55, and the summed loss is then scaled by 1.25.
            cost += reduction * (own.spread() ? 0.55 : 1.0);
        }
        return cost * 1.25;
    }

    private static double switchResponseCost(CompetitiveOpponentModel.Response response, List<Tactic> plan) {
        var actor = plan.getFirst().actor();
        var opponent = findActive(actor, response.actorPnx());
        if (opponent == null || !opponent.hasPokemon()) {
            return 0;
        }
        double cost = 0;
        for (var own : plan) {
            if (own.kind() != Kind.MOVE || own.move() == null || own.move().getPower() <= 0) {
                continue;
            }
            if (!own.spread() && !Objects.equals(own.targetPnx(), response.actorPnx())) {
                continue;
            }
            var estimate = CompetitivePublicEstimator.ownAttack(own.actor(), opponent, own.move());
            double currentHp = Math.max(1, opponent.getBattlePokemon().getHealth());
            double hpFraction = estimate.expectedDamage() / currentHp;
            // Half of the damage fraction is assumed to carry over to the switch-in unless both
            // the switch profile and the current opponent's public profile are known.
            double retained = genericSwitchRetention(hpFraction);
            if (response.switchProfile() != null) {
                // The damage category picks which bulk value of each profile is compared.
                boolean special = "special".equalsIgnoreCase(own.move().getDamageCategory().getName());
                String moveType = own.move().getEffectiveElementalType(own.actor().getBattlePokemon().getEffectedPokemon()).getName();
                double currentMultiplier = CompetitiveBattleMath.typeMultiplier(moveType, CompetitivePublicEstimator.types(opponent));
                double switchMultiplier = CompetitiveBattleMath.typeMultiplier(moveType, response.switchProfile().types());
                var knownProfile = CompetitivePublicEstimator.publicProfile(opponent).orElse(null);
                if (knownProfile != null) {
                    retained = retainedPressure(hpFraction, currentMultiplier, switchMultiplier,
                            knownProfile.bulk(special), response.switchProfile().bulk(special));
                }
            }
            // Lost pressure is weighted 1.5 and halved for spread moves. For example, a
            // single-target fraction of 0.6 that retains 0.3 costs 0.45.
            cost += Math.max(0, hpFraction - retained) * 1.5 * (own.spread() ? 0.5 : 1.0);
        }
        return cost;
    }

    // Scales the damage fraction by the switch-in's relative type matchup and bulk.
    static double retainedPressure(double hpFraction, double currentMultiplier, double switchMultiplier,
                                           double currentBulk, double switchBulk) {
        // Zero damage, or a switch-in bulk of zero or less, retains nothing, so the caller charges
        // the whole fraction.
        if (hpFraction <= 0 || switchBulk <= 0) {
            return 0;
        }
        // The current multiplier is floored at 0.25 and current bulk at 1. For example, 0.6 at 2×
        // into a 0.5× switch-in gives 0.15, and bulk 100 against 200 then halves it to 0.075.
        double typeAdjusted = hpFraction * (switchMultiplier / Math.max(0.25, currentMultiplier));
        double bulkAdjusted = typeAdjusted * (Math.max(1, currentBulk) / switchBulk);
        return Math.max(0, bulkAdjusted);
    }

    private static double genericSwitchRetention(double hpFraction) {
        // The result is clamped at 0, so a negative fraction retains nothing.
        return Math.max(0, hpFraction * 0.50);
    }

    private static double supportResponseCost(CompetitiveOpponentModel.Response response, List<Tactic> plan) {
        // ownAttacks counts tactics of any kind whose role is ATTACK. ownDisruptors counts MOVE
        // tactics whose role is neither ATTACK nor OTHER.
        long ownAttacks = plan.stream().filter(tactic -> tactic.role() == DoublesMoveRoles.Role.ATTACK).count();
        long ownDisruptors = plan.stream().filter(tactic -> tactic.kind() == Kind.MOVE
                && tactic.role() != DoublesMoveRoles.Role.ATTACK && tactic.role() != DoublesMoveRoles.Role.OTHER).count();
        double strategicWeight = response.strategicPressure();
        return switch (response.role()) {
            // Speed control costs 0.45 per own attack, with a floor of 0.40. For example, two
            // attacks give 0.90 before the strategic weight.
            case SPEED_CONTROL -> Math.max(0.40, ownAttacks * 0.45) * strategicWeight;
            case REDIRECTION -> {
                // Redirection charges 0.75 for each damaging single-target move of ours aimed
                // anywhere other than the redirector.
                long wastedTargets = plan.stream().filter(tactic -> tactic.kind() == Kind.MOVE && tactic.move() != null
                        && tactic.move().getPower() > 0 && !tactic.spread()
                        && !Objects.equals(tactic.targetPnx(), response.actorPnx())).count();
                yield wastedTargets * 0.75 * strategicWeight;
            }
            case TEAM_GUARD -> teamGuardCost(response.action(), plan) * strategicWeight;
            // Each count is capped at 1, so the disruption cost tops out at 0.85 times the weight.
            case DISRUPTION -> (Math.min(1.0, ownDisruptors) * 0.60 + Math.min(1.0, ownAttacks) * 0.25) * strategicWeight;
            case ALLY_POWER -> 0.70 * strategicWeight;
            case SETUP -> 0.80 * strategicWeight;
            case FIELD_CONTROL -> 0.65 * strategicWeight;
            case ALLY_HEAL -> 0.50 * strategicWeight;
            default -> 0.30 * strategicWeight;
        };
    }

    /**
     * Wide Guard costs 1.25 per spread tactic, Quick Guard costs 1.10 per tactic with positive
     * computed priority, and any other guard costs 0.35 per attack.
     */
    private static double teamGuardCost(String action, List<Tactic> plan) {
        if ("wideguard".equals(action)) {
            return plan.stream().filter(Tactic::spread).count() * 1.25;
        }
        if ("quickguard".equals(action)) {
            return plan.stream().filter(tactic -> tactic.move() != null
                    && CompetitiveTurnOrder.priority(tactic.actor(), tactic.move()) > 0).count() * 1.10;
        }
        return plan.stream().filter(tactic -> tactic.role() == DoublesMoveRoles.Role.ATTACK).count() * 0.35;
    }

    // A response is suppressed when one of our attacks moves first and reliably knocks the responder out.
    private static boolean suppressed(CompetitiveOpponentModel.Response response, List<Tactic> plan) {
        for (var own : plan) {
            if (own.kind() != Kind.MOVE || own.move() == null || own.move().getPower() <= 0) {
                continue;
            }
            if (!own.spread() && !Objects.equals(own.targetPnx(), response.actorPnx())) {
                continue;
            }
            var target = findActive(own.actor(), response.actorPnx());
            if (target == null || !target.hasPokemon()) {
                continue;
            }
            var estimate = CompetitivePublicEstimator.ownAttack(own.actor(), target, own.move());
            int ownPriority = CompetitiveTurnOrder.priority(own.actor(), own.move());
            int ownSpeed = CompetitiveTurnOrder.orderedSpeed(own.actor());
            // This is the same rule as CompetitiveTurnOrder.actsBefore: priority first, then
            // speed, and a full tie does not count as acting first.
            boolean acts = ownPriority > response.priority() || ownPriority == response.priority() && ownSpeed > response.speed();
            // A hit that might not kill does not suppress. It needs at least a 90% hit chance and
            // a minimum roll covering the responder's current HP.
            if (acts && estimate.hitChance() >= 0.90 && estimate.minimumDamage() >= target.getBattlePokemon().getHealth()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasWideGuard(List<Tactic> plan) {
        // Any tactic carrying Wide Guard counts, whatever its kind or actor.
        return plan.stream().anyMatch(tactic -> tactic.move() != null
                && "wideguard".equals(DoublesMoveRoles.normalize(tactic.move().getName())));
    }

    private static Tactic tacticFor(List<Tactic> plan, String actorPnx) {
        // Returns the first tactic whose actor PNX matches, or null when the damaged slot has no
        // tactic in the plan.
        return plan.stream().filter(tactic -> Objects.equals(tactic.actor().getPNX(), actorPnx)).findFirst().orElse(null);
    }

    private static ActiveBattlePokemon findActive(ActiveBattlePokemon source, String pnx) {
        // Searches the source's battle and returns null when no active slot has that PNX.
        for (var active : source.getBattle().getActivePokemon()) {
            if (Objects.equals(active.getPNX(), pnx)) {
                return active;
            }
        }
        return null;
    }

    enum Kind {
        MOVE,
        SWITCH
    }

    /**
     * Describes one planned action. The move fields apply to MOVE tactics, and switchThreat feeds
     * the HP-loss charge for SWITCH tactics. targetPnx is compared with responder PNX strings.
     */
    record Tactic(ActiveBattlePokemon actor, Kind kind, DoublesMoveRoles.Role role, MoveTemplate move,
                  String targetPnx, boolean spread, double switchThreat, BattlePokemon switchIn) {
    }

    /**
     * robustAdjustment is the risk-policy score. The expected losses are weight-averaged over the
     * response pairs.
     */
    record Projection(double robustAdjustment, double average, double worst, double best, int responses,
                      CompetitiveRiskPolicy.Mode mode, double expectedHpLoss, double expectedStrategicLoss,
                      double expectedWastedPressure) {
        /**
         * Holds the neutral result for empty input, with EVEN mode and zero in every field.
         */
        private static final Projection NONE = new Projection(0, 0, 0, 0, 0, CompetitiveRiskPolicy.Mode.EVEN, 0, 0, 0);
    }

    /**
     * value is the negated total, and the three losses are kept separately so evaluate can average
     * them.
     */
    private record Outcome(double value, double hpLoss, double strategicLoss, double wastedPressure) {
    }
}
