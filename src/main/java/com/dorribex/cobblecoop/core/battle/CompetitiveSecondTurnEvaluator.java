/*
 * Scores a candidate two-action turn by looking one turn further ahead. value first sums our
 * attacks' expected and minimum damage per enemy slot to find confident knockouts, then rates each
 * tactic's follow-up pressure against the survivors and blends that with the immediate
 * projection's HP and strategic loss. It then replays up to six weighted opponent response pairs.
 * For each pair, project builds a state from current HP fractions, our tactics and the opponent's
 * responses; bestSecondPair searches every pairing of our pruned follow-up actions on that state;
 * and opponentRetaliation subtracts the expected counter-damage. Follow-up damage estimates go
 * through a caller-owned Cache, so one Cache shared across calls reuses them.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.dorribex.cobblecoop.core.rules.MoveId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

// Second-turn lookahead: each opponent branch is scored on a projected battle state
// rather than live Cobblemon state, and damage estimates are cached per attacker,
// target and move to keep the search bounded.
final class CompetitiveSecondTurnEvaluator {
    /**
     * Caps on the attack and support candidates kept per actor in secondActions after sorting by
     * actionValue. With PASS appended, each actor offers at most nine options, so bestSecondPair
     * scores at most 81 pairs per branch.
     */
    private static final int MAX_SECOND_ATTACKS = 4;
    private static final int MAX_SECOND_SUPPORT_ACTIONS = 4;
    /**
     * Only the first six opponent response pairs, in list order, are replayed, so the order the
     * caller supplies decides which are dropped.
     */
    private static final int MAX_RESPONSE_BRANCHES = 6;

    private CompetitiveSecondTurnEvaluator() {
    }

    /**
     * Returns a score clamped to [-2.5, 2.5]. If every active enemy is a confident knockout, it
     * returns the 2.5 ceiling at once without looking at opponent responses.
     */
    static double value(
            List<CompetitiveTurnSimulator.Tactic> tactics,
            CompetitiveTurnSimulator.Projection immediate,
            List<CompetitiveOpponentModel.ResponsePair> opponentPairs,
            Cache cache
    ) {
        if (tactics.isEmpty()) {
            return 0.0;
        }
        // Project the first two-move turn into the opponent's expected follow-up
        // action, then let our next public options choose the best partner action.
        Map<String, Double> expected = new LinkedHashMap<>();
        // lower holds the summed minimum damage per slot and certainty the lowest hit chance among
        // all moves aimed at it, so one unreliable move weakens the knockout claim for that slot.
        Map<String, Double> lower = new LinkedHashMap<>();
        Map<String, Double> certainty = new LinkedHashMap<>();
        for (CompetitiveTurnSimulator.Tactic tactic : tactics) {
            // Only damaging moves feed the knockout check; switches, status moves and tactics
            // without a move are skipped.
            if (tactic.kind() != CompetitiveTurnSimulator.Kind.MOVE || tactic.move() == null || tactic.move().getPower() <= 0) {
                continue;
            }
            for (ActiveBattlePokemon enemy : enemies(tactic.actor())) {
                // A single-target move counts only against its chosen slot, while a spread move
                // counts against every living enemy.
                if (!tactic.spread() && !enemy.getPNX().equals(tactic.targetPnx())) {
                    continue;
                }
                var estimate = CompetitivePublicEstimator.ownAttack(tactic.actor(), enemy, tactic.move());
                expected.merge(enemy.getPNX(), estimate.expectedDamage(), Double::sum);
                lower.merge(enemy.getPNX(), estimate.minimumDamage(), Double::sum);
                certainty.merge(enemy.getPNX(), estimate.hitChance(), Math::min);
            }
        }
        Set<String> knockedOut = new HashSet<>();
        // Example: two moves with minimum damage 60 and 45 into an enemy at 100 HP give lower 105
        // ≥ 100. With hit chances 1.0 and 0.95 the certainty is 0.95 ≥ 0.9, so the slot is marked
        // knocked out. Raw HP is compared here, not a fraction.
        for (ActiveBattlePokemon enemy : enemies(tactics.getFirst().actor())) {
            // Both hit-roll certainty and worst-case damage must support the claim.
            if (lower.getOrDefault(enemy.getPNX(), 0.0) >= enemy.getBattlePokemon().getHealth() && certainty.getOrDefault(enemy.getPNX(), 0.0) >= 0.9) {
                knockedOut.add(enemy.getPNX());
            }
        }
        int surviving = 0;
        for (ActiveBattlePokemon enemy : enemies(tactics.getFirst().actor())) {
            if (!knockedOut.contains(enemy.getPNX())) {
                surviving++;
            }
        }
        // The early return needs at least one knockout, so a battle showing no living enemies
        // falls through to the regular scoring.
        if (surviving == 0 && !knockedOut.isEmpty()) {
            return 2.5;
        }
        double score = 0.0;
        // Partner quality should not be judged by damage alone.
        boolean tailwind = tactics.stream().anyMatch(tactic -> tactic.role() == DoublesMoveRoles.Role.SPEED_CONTROL);
        boolean fieldControl = tactics.stream().anyMatch(tactic -> tactic.role() == DoublesMoveRoles.Role.FIELD_CONTROL);
        for (CompetitiveTurnSimulator.Tactic tactic : tactics) {
            // A switching tactic is judged by the incoming Pokémon's moveset, while estimates are
            // still keyed through the slot's active entry.
            var actor = tactic.kind() == CompetitiveTurnSimulator.Kind.SWITCH ? tactic.switchIn() : tactic.actor().getBattlePokemon();
            if (actor == null) {
                continue;
            }
            double bestPressure = 0.0;
            for (ActiveBattlePokemon enemy : enemies(tactic.actor())) {
                if (knockedOut.contains(enemy.getPNX())) {
                    continue;
                }
                // remaining is the enemy's HP after this turn's summed expected damage, floored at
                // 1 so the pressure ratio stays finite. Example: 120 HP minus 90 expected leaves
                // 30, and a follow-up move estimated at 45 gives pressure 1.5.
                double remaining = Math.max(1.0, enemy.getBattlePokemon().getHealth() - expected.getOrDefault(enemy.getPNX(), 0.0));
                for (var move : actor.getEffectedPokemon().getMoveSet().getMoves()) {
                    var template = move.getTemplate();
                    if (template == null || template.getPower() <= 0.0) {
                        continue;
                    }
                    var estimate = cache.estimate(tactic.actor(), actor, enemy, template);
                    bestPressure = Math.max(bestPressure, estimate.expectedDamage() / remaining);
                }
            }
            // Pressure is capped at 1.75 before the setup multiplier, so a setup tactic can reach
            // 2.1875.
            double tacticScore = Math.min(1.75, bestPressure);
            if (tactic.role() == DoublesMoveRoles.Role.SETUP) {
                tacticScore *= 1.25;
            }
            // Example: a switch threat of 1.0 adds 0.15, while a threat of 2.0 or more adds
            // nothing.
            if (tactic.kind() == CompetitiveTurnSimulator.Kind.SWITCH) {
                // Switch-ins get a small bonus that shrinks with the threat they face.
                tacticScore += Math.max(0.0, 0.3 - tactic.switchThreat() * 0.15);
            }
            score += tacticScore;
        }
        if (tailwind) {
            score *= 1.12;
        }
        if (fieldControl) {
            score *= 1.06;
        }
        // The HP survival factor is 1 - expectedHpLoss/2 floored at 0, so an expected loss of 1.0
        // halves the pressure term; each knocked-out enemy adds 0.55.
        score = continuationScore(score, Math.max(0.0, 1.0 - immediate.expectedHpLoss() / 2.0), knockedOut.size(), immediate.expectedStrategicLoss());
        // Final blend is 45% of the continuation score plus 75% of the averaged branch value,
        // clamped to ±2.5. Example: continuation 1.0 and branch value 2.0 give 0.45 + 1.5 = 1.95.
        return Math.max(-2.5, Math.min(2.5, score * 0.45 + continuationResponseValue(tactics, opponentPairs, cache) * 0.75));
    }

    /**
     * Weighted mean of bestSecondPair over the opponent branches, each projected afresh from the
     * same tactics. Returns 0.0 when there are no branches.
     */
    private static double continuationResponseValue(List<CompetitiveTurnSimulator.Tactic> tactics, List<CompetitiveOpponentModel.ResponsePair> opponentPairs, Cache cache) {
        if (opponentPairs.isEmpty()) {
            return 0.0;
        }
        double total = 0.0;
        double weight = 0.0;
        for (CompetitiveOpponentModel.ResponsePair pair : opponentPairs.stream().limit(MAX_RESPONSE_BRANCHES).toList()) {
            CompetitiveProjectedBattleState state = project(tactics, pair);
            double branch = bestSecondPair(tactics, pair, state, cache);
            // Weights are floored at 0.01, so a zero or negative weight still counts a little and
            // the divisor stays positive. Example: weights 0.7 and 0 become 0.7 and 0.01.
            double branchWeight = Math.max(0.01, pair.weight());
            total += branch * branchWeight;
            weight += branchWeight;
        }
        return weight <= 0.0 ? 0.0 : total / weight;
    }

    /**
     * Builds the state both sides expect at the start of the next turn. Slots store HP as
     * fractions of max HP and are flagged allied relative to the first tactic's actor. Our tactics
     * are applied first, in list order, then both opponent responses, and nextTurn advances the
     * projection.
     */
    private static CompetitiveProjectedBattleState project(
            List<CompetitiveTurnSimulator.Tactic> tactics,
            CompetitiveOpponentModel.ResponsePair pair
    ) {
        ActiveBattlePokemon actor = tactics.getFirst().actor();
        CompetitiveProjectedBattleState state = CompetitiveProjectedBattleState.empty();
        // Start from each active slot's current HP fraction.
        for (ActiveBattlePokemon active : actor.getBattle().getActivePokemon()) {
            if (active.hasPokemon() && active.isAlive()) {
                // Max health is floored at 1, so an entry with zero max HP still gives a finite
                // fraction.
                state = state.withSlot(active.getPNX(), (double) active.getBattlePokemon().getHealth() / Math.max(1, active.getBattlePokemon().getMaxHealth()), actor.isAllied(active));
            }
        }
        for (CompetitiveTurnSimulator.Tactic tactic : tactics) {
            if (tactic.kind() == CompetitiveTurnSimulator.Kind.SWITCH && tactic.switchIn() != null) {
                // A switch replaces the slot with the incoming Pokémon's own HP fraction and skips
                // the move logic.
                state = state.withSlot(tactic.actor().getPNX(), (double) tactic.switchIn().getHealth() / Math.max(1, tactic.switchIn().getMaxHealth()), true);
                continue;
            }
            if (tactic.move() == null) {
                continue;
            }
            state = applyTactic(state, tactic, pair);
        }
        // Apply the opponent branch's responses on top of our projected tactics.
        for (CompetitiveOpponentModel.Response response : List.of(pair.first(), pair.second())) {
            if (response.switching()) {
                // An opposing switch is modeled as a fresh Pokémon at full HP in that slot, and
                // its damage map is not applied.
                state = state.withSlot(response.actorPnx(), 1.0, false);
                continue;
            }
            for (Map.Entry<String, Double> damage : response.damageByTarget().entrySet()) {
                // Damage aimed at a slot whose tactic this turn is protection is dropped. When
                // either of our tactics is a move normalizing to wideguard, all spread damage is
                // dropped.
                if (protectedByTactic(tactics, damage.getKey()) || (response.spread() && alliedWideGuard(tactics))) {
                    continue;
                }
                ActiveBattlePokemon target = findActive(actor, damage.getKey());
                if (target != null && target.hasPokemon()) {
                    // Response damage arrives in HP points and is converted to a fraction of the
                    // target's max HP.
                    state = state.damage(damage.getKey(), damage.getValue() / Math.max(1.0, target.getBattlePokemon().getMaxHealth()));
                }
            }
            // A non-attacking response is recorded as a condition on the responder's own slot; a
            // blank actor slot records nothing.
            if (response.role() != DoublesMoveRoles.Role.ATTACK && !response.actorPnx().isBlank()) {
                state = state.condition(response.actorPnx(), MoveId.of(response.action()));
            }
        }
        return state.nextTurn();
    }

    /**
     * Folds one of our move tactics into the state. The role-based effect comes first (boosts,
     * timed field effects, protection, healing, conditions), then scripted secondary effects, then
     * damage to the targeted enemies with drain, recoil and self-faint adjustments. Status moves
     * stop after the scripted step and may self-heal.
     */
    private static CompetitiveProjectedBattleState applyTactic(
            CompetitiveProjectedBattleState state,
            CompetitiveTurnSimulator.Tactic tactic,
            CompetitiveOpponentModel.ResponsePair pair
    ) {
        var effects = CompetitiveStandardMoveEffects.of(tactic.move().getName());
        if (tactic.role() == DoublesMoveRoles.Role.SETUP || effects.offenseBoost() > 0 || effects.speedBoost() > 0) {
            // Example: a move whose profile boosts only speed yields offense stage 0 plus its
            // speed stage. A setup-role move with no boosts in its profile yields offense 1 and
            // speed 0.
            int attack = effects.offenseBoost() > 0 || effects.speedBoost() > 0 ? effects.offenseBoost() : 1;
            // A setup move without a known boost profile counts as one offense stage.
            state = state.boost(tactic.actor().getPNX(), attack, effects.speedBoost());
        } else if (tactic.role() == DoublesMoveRoles.Role.SPEED_CONTROL) {
            String key = DoublesMoveRoles.normalize(tactic.move().getName());
            // Every speed control move marks allied speed control for at least two turns. Tailwind
            // and Trick Room also set their own field effect for the duration fieldDuration
            // reports.
            state = state.effect(ProjectedTacticalEffect.ALLIED_SPEED_CONTROL, Math.max(2, DoublesMoveRoles.fieldDuration(tactic.move().getName())));
            if ("tailwind".equals(key)) {
                state = state.effect(BattleEffect.TAILWIND, DoublesMoveRoles.fieldDuration(key));
            } else if ("trickroom".equals(key)) {
                state = state.effect(BattleEffect.TRICK_ROOM, DoublesMoveRoles.fieldDuration(key));
            }
        } else if (tactic.role() == DoublesMoveRoles.Role.FIELD_CONTROL) {
            // Field control lasts at least three turns, team guard at least one, and redirection
            // and ally power exactly one.
            state = state.effect(ProjectedTacticalEffect.FIELD_CONTROL, Math.max(3, DoublesMoveRoles.fieldDuration(tactic.move().getName())));
        } else if (tactic.role() == DoublesMoveRoles.Role.PROTECTION) {
            state = state.protectedLastTurn(tactic.actor().getPNX(), true);
        } else if (tactic.role() == DoublesMoveRoles.Role.TEAM_GUARD) {
            state = state.effect(ProjectedTacticalEffect.TEAM_GUARD, Math.max(1, DoublesMoveRoles.fieldDuration(tactic.move().getName())));
        } else if (tactic.role() == DoublesMoveRoles.Role.REDIRECTION) {
            state = state.effect(ProjectedTacticalEffect.REDIRECTION, 1);
        } else if (tactic.role() == DoublesMoveRoles.Role.ALLY_POWER) {
            state = state.effect(ProjectedTacticalEffect.ALLY_POWER, 1);
        } else if (tactic.role() == DoublesMoveRoles.Role.ALLY_HEAL) {
            // Ally healing restores a quarter of max HP to the target slot, or to the actor when
            // no target was chosen.
            state = state.heal(tactic.targetPnx() == null ? tactic.actor().getPNX() : tactic.targetPnx(), 0.25);
        } else if (tactic.role() == DoublesMoveRoles.Role.DISRUPTION && tactic.targetPnx() != null) {
            state = state.condition(tactic.targetPnx(), MoveId.of(tactic.move().getName()));
        }
        state = applyScriptedEffect(state, tactic, effects);
        // Status moves deal no damage, so their only further effect is self-healing by the
        // profile's fraction.
        if (tactic.move().getPower() <= 0) {
            return effects.selfHealing() ? state.heal(tactic.actor().getPNX(), effects.selfHealFraction()) : state;
        }
        double actorDamage = 0.0;
        for (ActiveBattlePokemon enemy : enemies(tactic.actor())) {
            if (!tactic.spread() && !enemy.getPNX().equals(tactic.targetPnx())) {
                continue;
            }
            var response = responseFor(pair, enemy.getPNX());
            // An enemy that the branch expects to protect takes nothing from this move.
            if (response != null && response.protection()) {
                continue;
            }
            double damage;
            var estimate = CompetitivePublicEstimator.ownAttack(tactic.actor(), enemy, tactic.move());
            damage = estimate.expectedDamage() / Math.max(1.0, enemy.getBattlePokemon().getMaxHealth());
            // If the enemy switches out with a known profile, damage is rescaled to the switch-in;
            // otherwise a revealed Tera type rescales it by type matchup.
            if (response != null && response.switching() && response.switchProfile() != null) {
                damage = switchedDamageFraction(tactic.move(), tactic.actor().getBattlePokemon(), enemy, response.switchProfile(), estimate);
            } else if (response != null && !response.teraType().isBlank()) {
                damage = teraDamageFraction(tactic.move(), tactic.actor().getBattlePokemon(), enemy, response.teraType(), estimate);
            }
            state = state.damage(enemy.getPNX(), damage);
            // actorDamage sums fractions of each target's own max HP, so drain and recoil are
            // proportions of that sum. Example: 0.4 and 0.3 dealt with a 0.5 drain heal the actor
            // by 0.35.
            actorDamage += Math.max(0.0, damage);
        }
        if (effects.drainFraction() > 0.0) {
            state = state.heal(tactic.actor().getPNX(), actorDamage * effects.drainFraction());
        }
        if (effects.recoilFraction() > 0.0) {
            state = state.damage(tactic.actor().getPNX(), actorDamage * effects.recoilFraction());
        }
        if (effects.selfSacrifice()) {
            // A self-sacrifice move removes the full 1.0 from the actor after its damage is dealt.
            state = state.damage(tactic.actor().getPNX(), 1.0);
        }
        return state;
    }

    /**
     * Applies a move's scripted secondary effects only when their chance is at least 50%, so a 30%
     * side effect is ignored entirely. Target stat changes and conditions need a chosen target. A
     * field effect is set under its own id and also counts as generic field control for the same
     * duration, floored at one turn.
     */
    private static CompetitiveProjectedBattleState applyScriptedEffect(
            CompetitiveProjectedBattleState state,
            CompetitiveTurnSimulator.Tactic tactic,
            CompetitiveStandardMoveEffects.Profile effects
    ) {
        if (effects.effectChance() < 0.5) {
            return state;
        }
        if (tactic.targetPnx() != null) {
            if (effects.targetOffenseChange() != 0 || effects.targetSpeedChange() != 0) {
                state = state.boost(tactic.targetPnx(), effects.targetOffenseChange(), effects.targetSpeedChange());
            }
            if (!effects.condition().isBlank()) {
                state = state.condition(tactic.targetPnx(), MoveId.of(effects.condition()));
            }
        }
        if (!effects.fieldEffect().isBlank()) {
            state = state.effect(BattleEffectId.of(effects.fieldEffect()), Math.max(1, effects.fieldDuration()))
                    .effect(ProjectedTacticalEffect.FIELD_CONTROL, Math.max(1, effects.fieldDuration()));
        }
        return state;
    }

    /**
     * Scores our best follow-up pair in one projected branch. Every action of the first tactic's
     * actor is paired with every action of the second, or with PASS when there is only one tactic.
     * An action whose actor is expected to faint first becomes PASS, and the highest
     * scoreSecondPair wins, with the earlier pair kept on ties. The opponent's retaliation against
     * that chosen pair is then subtracted.
     */
    private static double bestSecondPair(
            List<CompetitiveTurnSimulator.Tactic> tactics,
            CompetitiveOpponentModel.ResponsePair pair,
            CompetitiveProjectedBattleState state,
            Cache cache
    ) {
        List<SecondAction> firstActions = secondActions(tactics.getFirst(), pair, state, cache);
        List<SecondAction> secondActions = tactics.size() >= 2 ? secondActions(tactics.get(1), pair, state, cache) : List.of(SecondAction.PASS);
        double best = Double.NEGATIVE_INFINITY;
        SecondAction firstBest = SecondAction.PASS;
        SecondAction secondBest = SecondAction.PASS;
        for (SecondAction first : firstActions) {
            for (SecondAction second : secondActions) {
                // An actor expected to faint before it acts passes instead.
                SecondAction safeFirst = survivesUntilAction(first, pair, state, tactics.getFirst().actor()) ? first : SecondAction.PASS;
                SecondAction safeSecond = survivesUntilAction(second, pair, state, tactics.getFirst().actor()) ? second : SecondAction.PASS;
                double candidate = scoreSecondPair(safeFirst, safeSecond, state);
                if (candidate > best) {
                    best = candidate;
                    firstBest = safeFirst;
                    secondBest = safeSecond;
                }
            }
        }
        // If no candidate scored above negative infinity, the branch counts as 0.
        if (!Double.isFinite(best)) {
            best = 0.0;
        }
        double reply = opponentRetaliation(tactics.getFirst().actor(), pair, state, firstBest, secondBest);
        // Allied speed control adds 0.3 and cuts retaliation by 12%; field control adds 0.15.
        if (state.effectActive(ProjectedTacticalEffect.ALLIED_SPEED_CONTROL)) {
            best += 0.3;
            reply *= 0.88;
        }
        if (state.effectActive(ProjectedTacticalEffect.FIELD_CONTROL)) {
            best += 0.15;
        }
        // Retaliation is scaled by the mean retaliation multiplier of the two chosen actions, kept
        // within [0.4, 1.0], and then by 0.7. Example: protection 0.48 and an attack 1.0 average
        // 0.74, so a retaliation of 0.5 costs 0.5 × 0.74 × 0.7 ≈ 0.26. The branch score is clamped
        // to ±3.
        return Math.max(-3.0, Math.min(3.0, best - reply
                * Math.max(0.4, Math.min(1.0, (firstBest.retaliationMultiplier() + secondBest.retaliationMultiplier()) * 0.5)) * 0.7));
    }

    /**
     * Decides whether an action's actor is still standing when it moves. PASS, switches and
     * actions without an actor always pass. An unknown or projected-fainted slot fails. Otherwise,
     * damage from responses that CompetitiveTurnOrder places first by priority and speed is summed
     * as max-HP fractions and compared strictly against the slot's projected HP.
     */
    private static boolean survivesUntilAction(
            SecondAction action,
            CompetitiveOpponentModel.ResponsePair pair,
            CompetitiveProjectedBattleState state,
            ActiveBattlePokemon actor
    ) {
        if (action == SecondAction.PASS || action.switching() || action.actorPnx().isBlank()) {
            return true;
        }
        var slot = state.slot(action.actorPnx());
        var active = findActive(actor, action.actorPnx());
        if (slot == null || active == null || !slot.alive()) {
            return false;
        }
        double incoming = 0.0;
        for (var response : List.of(pair.first(), pair.second())) {
            if (!CompetitiveTurnOrder.actsBefore(response.priority(), response.speed(), action.priority(), action.speed())) {
                continue;
            }
            // Example: a response dealing 80 HP to an actor with 160 max HP counts 0.5. At 0.5
            // projected HP the action is dropped, since damage equal to the remaining HP counts as
            // a knockout.
            incoming += response.damageByTarget().getOrDefault(action.actorPnx(), 0.0)
                    / Math.max(1.0, active.getBattlePokemon().getMaxHealth());
        }
        // Only responses that act before this action can knock out its actor.
        return incoming < slot.hpFraction();
    }

    /**
     * Lists the actions one tactic's slot could take next turn on the projected state: one
     * damaging option per usable move and living enemy, support options from addSupportActions,
     * and switch options from CompetitiveSwitchPlanner. The attack and support lists are each
     * sorted by actionValue and cut to four, and PASS is always last. A fainted slot or missing
     * actor yields only PASS.
     */
    private static List<SecondAction> secondActions(CompetitiveTurnSimulator.Tactic tactic, CompetitiveOpponentModel.ResponsePair pair, CompetitiveProjectedBattleState state, Cache cache) {
        if (!state.alive(tactic.actor().getPNX())) {
            return List.of(SecondAction.PASS);
        }
        // After a switch, the incoming Pokémon's moves are used, since it is the one that will
        // act.
        BattlePokemon actor = tactic.kind() == CompetitiveTurnSimulator.Kind.SWITCH ? tactic.switchIn() : tactic.actor().getBattlePokemon();
        if (actor == null) {
            return List.of(SecondAction.PASS);
        }
        List<SecondAction> attacks = new ArrayList<>();
        List<SecondAction> support = new ArrayList<>();
        var projectedActor = state.slot(tactic.actor().getPNX());
        var publicState = CompetitiveBattleKnowledge.state(tactic.actor().getBattle());
        String actorSide = BattleSlotId.sideOf(tactic.actor().getPNX());
        // Trick Room and Tailwind count if the projection set them or public battle knowledge
        // already shows them; speed also uses the projected speed stage.
        boolean trickRoom = state.effectActive(BattleEffect.TRICK_ROOM) || publicState.fieldActive(BattleEffect.TRICK_ROOM);
        boolean actorTailwind = state.effectActive(BattleEffect.TAILWIND) || publicState.sideActive(actorSide, BattleEffect.TAILWIND);
        int actorSpeed = CompetitiveTurnOrder.projectedSpeed(actor, projectedActor.speedStage(), actorTailwind, trickRoom);
        for (var move : actor.getEffectedPokemon().getMoveSet().getMoves()) {
            var template = move.getTemplate();
            // Moves without a template or with no PP left are not offered.
            if (template == null || move.getCurrentPp() <= 0) {
                continue;
            }
            DoublesMoveRoles.Role role = DoublesMoveRoles.classify(template);
            var effects = CompetitiveStandardMoveEffects.of(template.getName());
            if (template.getPower() > 0) {
                for (ActiveBattlePokemon enemy : enemies(tactic.actor())) {
                    if (!state.alive(enemy.getPNX())) {
                        continue;
                    }
                    var estimate = cache.estimate(tactic.actor(), actor, enemy, template);
                    // Damage is a fraction of enemy max HP, rescaled for an expected switch or
                    // Tera as in applyTactic, then multiplied by the projected offense stage's
                    // multiplier.
                    double damage = estimate.expectedDamage() / Math.max(1.0, enemy.getBattlePokemon().getMaxHealth());
                    var response = responseFor(pair, enemy.getPNX());
                    if (response != null && response.switching() && response.switchProfile() != null) {
                        damage = switchedDamageFraction(template, actor, enemy, response.switchProfile(), estimate);
                    } else if (response != null && !response.teraType().isBlank()) {
                        damage = teraDamageFraction(template, actor, enemy, response.teraType(), estimate);
                    }
                    int offenseStage = state.slot(tactic.actor().getPNX()).offenseStage();
                    damage *= CompetitiveBattleMath.stageMultiplier(offenseStage);
                    // Extra value comes from the role's status effect, recovery from self-heal or
                    // drain minus recoil, and the profile's own secondary value.
                    double secondary = offensiveSecondaryUtility(role, state, enemy.getPNX())
                            + recoveryValue(effects, projectedActor.hpFraction(), damage)
                            + effects.secondaryValue();
                    attacks.add(new SecondAction(
                            tactic.actor().getPNX(),
                            enemy.getPNX(),
                            Math.max(0.0, damage),
                            CompetitiveTurnOrder.priority(actor, template),
                            actorSpeed,
                            role,
                            secondary,
                            secondaryMitigation(role),
                            DoublesMoveRoles.normalize(template.getName()),
                            false,
                            null
                    ));
                }
            }
            // A status move becomes support when its profile has support value, and damaging
            // ally-heal moves also get a support entry beside their attack entries. Plain
            // attack-role moves never become support, and OTHER-role moves only when their profile
            // has support value.
            boolean exposesSecondary = template.getPower() <= 0 && effects.hasSupportValue();
            if (template.getPower() <= 0 || role == DoublesMoveRoles.Role.ALLY_HEAL || exposesSecondary) {
                if (role != DoublesMoveRoles.Role.ATTACK && (role != DoublesMoveRoles.Role.OTHER || exposesSecondary)) {
                    // The role passed on is taken from the move profile in this order:
                    // self-healing, any user boost, any target drop or condition, any field
                    // effect, and only then the classified role.
                    addSupportActions(support, tactic, actor, template, effects.selfHealing() ? DoublesMoveRoles.Role.ALLY_HEAL
                            : effects.offenseBoost() > 0 || effects.speedBoost() > 0 ? DoublesMoveRoles.Role.SETUP
                            : effects.targetOffenseChange() < 0 || effects.targetSpeedChange() < 0 || !effects.condition().isBlank()
                                    ? DoublesMoveRoles.Role.DISRUPTION
                                    : !effects.fieldEffect().isBlank() ? DoublesMoveRoles.Role.FIELD_CONTROL : role, state, actorSpeed, effects.selfHealing());
                }
            }
        }
        // Each projected switch becomes a zero-damage support action with priority 6. It uses the
        // switch planner's utility and retaliation multiplier and a move id built from the species
        // name.
        for (var projection : CompetitiveSwitchPlanner.projectedChoices(tactic.actor(), actor)) {
            support.add(new SecondAction(tactic.actor().getPNX(), "", 0.0, 6, actorSpeed,
                    DoublesMoveRoles.Role.OTHER, projection.utility(), projection.retaliationMultiplier(),
                    "switch:" + DoublesMoveRoles.normalize(projection.pokemon().getEffectedPokemon().getSpecies().getName()),
                    true, projection.pokemon().getUuid()));
        }
        attacks.sort(Comparator.comparingDouble(CompetitiveSecondTurnEvaluator::actionValue).reversed());
        support.sort(Comparator.comparingDouble(CompetitiveSecondTurnEvaluator::actionValue).reversed());
        List<SecondAction> result = new ArrayList<>();
        result.addAll(attacks.stream().limit(MAX_SECOND_ATTACKS).toList());
        result.addAll(support.stream().limit(MAX_SECOND_SUPPORT_ACTIONS).toList());
        result.add(SecondAction.PASS);
        return List.copyOf(result);
    }

    /**
     * Adds one support action per living target of the move's role. Healing targets self or all
     * allies, ally power targets only the partner, and disruption, speed control and other status
     * target every enemy; other roles target the actor itself. Targets scoring 0.05 or less are
     * left out.
     */
    private static void addSupportActions(List<SecondAction> out, CompetitiveTurnSimulator.Tactic tactic, BattlePokemon actor, MoveTemplate template, DoublesMoveRoles.Role role, CompetitiveProjectedBattleState state, int actorSpeed, boolean selfHealing) {
        List<ActiveBattlePokemon> targets = switch (role) {
            case ALLY_HEAL -> selfHealing ? List.of(tactic.actor()) : allies(tactic.actor());
            case ALLY_POWER -> allies(tactic.actor()).stream().filter(ally -> ally != tactic.actor()).toList();
            case DISRUPTION, SPEED_CONTROL, OTHER_STATUS -> enemies(tactic.actor());
            default -> List.of(tactic.actor());
        };
        for (ActiveBattlePokemon target : targets) {
            if (!state.alive(target.getPNX())) {
                continue;
            }
            var projectedActor = state.slot(tactic.actor().getPNX());
            var projectedTarget = state.slot(target.getPNX());
            // For protection, a repeat means the actor protected last turn; for other roles, it
            // means the target already carries this move's condition.
            boolean projectedRepeat = role == DoublesMoveRoles.Role.PROTECTION
                    ? projectedActor.protectedLastTurn()
                    : projectedTarget.conditions().contains(MoveId.of(template.getName()));
            boolean effectActive = supportEffectActive(state, role);
            double score = supportUtility(
                    role, projectedActor.hpFraction(), projectedTarget.hpFraction(), effectActive,
                    projectedActor.offenseStage(), projectedRepeat
            );
            if (score <= 0.05) {
                continue;
            }
            out.add(new SecondAction(tactic.actor().getPNX(), target.getPNX(), 0.0,
                    CompetitiveTurnOrder.priority(actor, template), actorSpeed, role, score,
                    secondaryMitigation(role), DoublesMoveRoles.normalize(template.getName()), false, null));
        }
    }

    /**
     * Base utility of a support role, within [0, 1.2]. Effects already active and repeated uses
     * are worth little. Healing scales with the target's missing HP and protection with the
     * actor's. Example: protection at 0.5 HP gives 0.28 + 0.36 = 0.64, reduced to 0.224 if the
     * actor protected last turn. Setup loses 0.12 per positive offense stage, down to 0.08.
     */
    static double supportUtility(DoublesMoveRoles.Role role, double actorHp, double targetHp, boolean effectActive, int actorOffenseStage, boolean projectedRepeat) {
        double value = switch (role) {
            case ALLY_HEAL -> Math.max(0.0, 1.0 - targetHp) * 1.15;
            case ALLY_POWER -> 0.42;
            case DISRUPTION -> projectedRepeat ? 0.08 : 0.5;
            case SPEED_CONTROL -> effectActive ? 0.08 : 0.58;
            case OTHER_STATUS -> projectedRepeat ? 0.04 : 0.22;
            case PROTECTION -> 0.28 + (1.0 - actorHp) * 0.72;
            case REDIRECTION -> 0.3 + actorHp * 0.25 + (1.0 - targetHp) * 0.25;
            case TEAM_GUARD -> effectActive ? 0.08 : 0.52;
            case FIELD_CONTROL -> effectActive ? 0.06 : 0.4;
            case SETUP -> Math.max(0.08, 0.42 - Math.max(0, actorOffenseStage) * 0.12);
            default -> 0.0;
        };
        if (role == DoublesMoveRoles.Role.PROTECTION && projectedRepeat) {
            value *= 0.35;
        }
        return Math.max(0.0, Math.min(1.2, value));
    }

    /**
     * Attacks with a disruption, speed-control or other-status role get 55% of that role's support
     * utility against the target, and any existing condition on the target counts as a repeat.
     * Example: disruption into an unconditioned target yields 0.5 × 0.55 = 0.275.
     */
    private static double offensiveSecondaryUtility(DoublesMoveRoles.Role role, CompetitiveProjectedBattleState state, String targetPnx) {
        if (role != DoublesMoveRoles.Role.DISRUPTION && role != DoublesMoveRoles.Role.SPEED_CONTROL && role != DoublesMoveRoles.Role.OTHER_STATUS) {
            return 0.0;
        }
        var target = state.slot(targetPnx);
        return supportUtility(role, 1.0, target == null ? 1.0 : target.hpFraction(), false, 0, target != null && !target.conditions().isEmpty()) * 0.55;
    }

    /**
     * Healing is capped at the actor's missing HP and worth 0.8 per unit, while recoil costs 0.75
     * per unit. Example: at 0.6 HP, a 0.5 drain on 0.4 damage heals 0.2, worth 0.16.
     */
    private static double recoveryValue(CompetitiveStandardMoveEffects.Profile effects, double actorHp, double damage) {
        double heal = Math.min(Math.max(0.0, 1.0 - actorHp), effects.selfHealFraction() + damage * effects.drainFraction());
        return heal * 0.80 - damage * effects.recoilFraction() * 0.75;
    }

    /**
     * Only speed control, team guard and field control check for an existing effect; every other
     * role reports false.
     */
    private static boolean supportEffectActive(CompetitiveProjectedBattleState state, DoublesMoveRoles.Role role) {
        return switch (role) {
            case SPEED_CONTROL -> state.effectActive(ProjectedTacticalEffect.ALLIED_SPEED_CONTROL);
            case TEAM_GUARD -> state.effectActive(ProjectedTacticalEffect.TEAM_GUARD);
            case FIELD_CONTROL -> state.effectActive(ProjectedTacticalEffect.FIELD_CONTROL);
            default -> false;
        };
    }

    /**
     * Multiplier applied to opponent retaliation when an action with this role is chosen. Lower
     * values mean more of the counterattack is blunted, with protection lowest at 0.48.
     */
    private static double secondaryMitigation(DoublesMoveRoles.Role role) {
        return switch (role) {
            case PROTECTION -> 0.48;
            case REDIRECTION -> 0.82;
            case TEAM_GUARD -> 0.7;
            case SPEED_CONTROL -> 0.94;
            case DISRUPTION -> 0.9;
            default -> 1.0;
        };
    }

    /**
     * Ranking used to prune candidates: the damage fraction counts double, plus utility.
     */
    private static double actionValue(SecondAction action) {
        return action.damageFraction() * 2.0 + action.utility();
    }

    /**
     * Scores a pair of follow-ups, summing damage that lands on the same slot. Damage up to the
     * slot's projected HP is worth 2.2 per unit, overkill costs 0.45 per unit, and reaching the HP
     * adds a 1.15 knockout bonus. Example: 0.5 and 0.4 into a slot at 0.6 HP give 1.32 - 0.135 +
     * 1.15 = 2.335.
     */
    private static double scoreSecondPair(SecondAction first, SecondAction second, CompetitiveProjectedBattleState state) {
        // Both actors switching to the same reserve Pokémon is ruled out with a penalty far below
        // any real score.
        if (first.switchPokemon() != null && first.switchPokemon().equals(second.switchPokemon())) {
            return -10_000.0;
        }
        Map<String, Double> damage = new LinkedHashMap<>();
        if (!first.targetPnx().isBlank()) {
            damage.merge(first.targetPnx(), first.damageFraction(), Double::sum);
        }
        if (!second.targetPnx().isBlank()) {
            damage.merge(second.targetPnx(), second.damageFraction(), Double::sum);
        }
        double value = 0.0;
        for (var entry : damage.entrySet()) {
            var slot = state.slot(entry.getKey());
            if (slot == null || !slot.alive()) {
                continue;
            }
            double damageFraction = Math.min(slot.hpFraction(), entry.getValue());
            value += damageFraction * 2.2;
            value -= Math.max(0.0, entry.getValue() - slot.hpFraction()) * 0.45;
            if (entry.getValue() >= slot.hpFraction()) {
                value += 1.15;
            }
        }
        // Doubling into one slot without knocking it out costs 0.25.
        if (!first.targetPnx().isBlank() && first.targetPnx().equals(second.targetPnx())) {
            var target = state.slot(first.targetPnx());
            if (target != null && damage.getOrDefault(first.targetPnx(), 0.0) < target.hpFraction()) {
                value -= 0.25;
            }
        }
        value += first.utility() + second.utility();
        // Two non-attack actions of the same role that both carry utility overlap, which costs
        // 0.35.
        if (first.role() == second.role() && first.role() != DoublesMoveRoles.Role.ATTACK && first.role() != DoublesMoveRoles.Role.OTHER
                && first.utility() > 0.0 && second.utility() > 0.0) {
            value -= 0.35;
        }
        // Ally power adds 0.35 per unit of partner damage, up to 0.45.
        if (first.role() == DoublesMoveRoles.Role.ALLY_POWER && second.damageFraction() > 0.0) {
            value += Math.min(0.45, second.damageFraction() * 0.35);
        }
        if (second.role() == DoublesMoveRoles.Role.ALLY_POWER && first.damageFraction() > 0.0) {
            value += Math.min(0.45, first.damageFraction() * 0.35);
        }
        return value;
    }

    /**
     * Estimates the damage opponents can deal back after our chosen pair. A living enemy that is
     * switching adds a flat 0.30, and one knocked out by our earlier hits adds nothing. Otherwise
     * it adds its best publicly known move against any living ally, capped at that ally's
     * projected HP fraction. An enemy whose projected conditions include disruption has its threat
     * cut by 20%.
     */
    private static double opponentRetaliation(ActiveBattlePokemon actor, CompetitiveOpponentModel.ResponsePair pair, CompetitiveProjectedBattleState state, SecondAction first, SecondAction second) {
        double total = 0.0;
        for (ActiveBattlePokemon enemy : enemies(actor)) {
            if (!state.alive(enemy.getPNX())) {
                continue;
            }
            var response = responseFor(pair, enemy.getPNX());
            if (response != null && response.switching()) {
                total += 0.30;
                continue;
            }
            if (response != null && knockedOutBeforeResponse(enemy.getPNX(), response, state, first, second)) {
                continue;
            }
            double best = 0.0;
            for (ActiveBattlePokemon ally : allies(actor)) {
                if (!state.alive(ally.getPNX())) {
                    continue;
                }
                for (MoveTemplate move : CompetitivePublicEstimator.publicThreatMoves(enemy)) {
                    double damage = CompetitivePublicEstimator.opponentAttack(enemy, ally, move)
                            .expectedDamage() / Math.max(1.0, ally.getBattlePokemon().getMaxHealth());
                    best = Math.max(best, Math.min(state.slot(ally.getPNX()).hpFraction(), damage));
                }
            }
            if (state.slot(enemy.getPNX()).conditions().contains("disruption")) {
                best *= 0.8;
            }
            total += best;
        }
        return total;
    }

    /**
     * True when the enemy slot is unknown or already fainted. Also true when the damage from our
     * actions that target it and move before its response reaches its projected HP.
     */
    private static boolean knockedOutBeforeResponse(
            String opponentPnx,
            CompetitiveOpponentModel.Response response,
            CompetitiveProjectedBattleState state,
            SecondAction first,
            SecondAction second
    ) {
        var slot = state.slot(opponentPnx);
        if (slot == null || !slot.alive()) {
            return true;
        }
        double incoming = 0.0;
        for (SecondAction action : List.of(first, second)) {
            if (!opponentPnx.equals(action.targetPnx()) || action.damageFraction() <= 0.0) {
                continue;
            }
            if (CompetitiveTurnOrder.actsBefore(action.priority(), action.speed(), response.priority(), response.speed())) {
                incoming += action.damageFraction();
            }
        }
        return expectedKnockout(slot.hpFraction(), incoming);
    }

    /**
     * A slot at zero or negative HP is never reported here; otherwise damage equal to the
     * remaining HP counts. Example: 0.4 HP with 0.4 incoming is a knockout.
     */
    static boolean expectedKnockout(double hpFraction, double guaranteedIncomingDamage) {
        return hpFraction > 0.0 && guaranteedIncomingDamage >= hpFraction;
    }

    /**
     * Converts our estimate against the current occupant into one against the expected switch-in.
     * It compares the type effectiveness and the physical or special bulk of both. Without a
     * public profile of the current target, the unscaled fraction is returned.
     */
    private static double switchedDamageFraction(MoveTemplate move, BattlePokemon attacker, ActiveBattlePokemon target, CompetitivePublicSpecies.Profile profile, CompetitiveDamageEstimator.Estimate baseDamage) {
        boolean special = "special".equalsIgnoreCase(move.getDamageCategory().getName());
        String moveType = move.getEffectiveElementalType(attacker.getEffectedPokemon()).getName();
        double oldDefense = CompetitiveBattleMath.typeMultiplier(moveType, CompetitivePublicEstimator.types(target));
        double newDefense = CompetitiveBattleMath.typeMultiplier(moveType, profile.types());
        var targetProfile = CompetitivePublicEstimator.publicProfile(target).orElse(null);
        if (targetProfile == null) {
            return baseDamage.expectedDamage() / Math.max(1.0, target.getBattlePokemon().getMaxHealth());
        }
        // Rescale the neutral estimate by the switch-in's typing and defensive bulk.
        return CompetitiveTurnSimulator.retainedPressure(baseDamage.expectedDamage() / Math.max(1.0, target.getBattlePokemon().getMaxHealth()), oldDefense, newDefense, targetProfile.bulk(special), profile.bulk(special));
    }

    /**
     * Rescales the base fraction by the Tera type's effectiveness over the current typing's. The
     * old value is floored at 0.25 so an immunity does not divide by zero. Example: a 0.3 fraction
     * from a 2× hit into a Tera type that takes 0.5× becomes 0.3 × 0.5 / 2 = 0.075.
     */
    private static double teraDamageFraction(MoveTemplate move, BattlePokemon attacker, ActiveBattlePokemon target, String revealedTera,
            CompetitiveDamageEstimator.Estimate baseDamage) {
        String moveType = move.getEffectiveElementalType(attacker.getEffectedPokemon()).getName();
        double oldDefense = CompetitiveBattleMath.typeMultiplier(moveType, CompetitivePublicEstimator.types(target));
        double newDefense = CompetitiveBattleMath.typeMultiplier(moveType, List.of(revealedTera));
        double baseFraction = baseDamage.expectedDamage() / Math.max(1.0, target.getBattlePokemon().getMaxHealth());
        return baseFraction * newDefense / Math.max(0.25, oldDefense);
    }

    /**
     * Returns the response whose actor slot matches, checking the first response before the
     * second, or null when neither matches.
     */
    private static CompetitiveOpponentModel.Response responseFor(CompetitiveOpponentModel.ResponsePair pair, String pnx) {
        if (pair.first().actorPnx().equals(pnx)) {
            return pair.first();
        }
        if (pair.second().actorPnx().equals(pnx)) {
            return pair.second();
        }
        return null;
    }

    /**
     * True when one of our tactics from that slot has the protection role.
     */
    private static boolean protectedByTactic(List<CompetitiveTurnSimulator.Tactic> tactics, String pnx) {
        return tactics.stream().anyMatch(tactic -> tactic.actor().getPNX().equals(pnx) && tactic.role() == DoublesMoveRoles.Role.PROTECTION);
    }

    private static boolean alliedWideGuard(List<CompetitiveTurnSimulator.Tactic> tactics) {
        return tactics.stream().anyMatch(tactic -> tactic.move() != null && "wideguard".equals(DoublesMoveRoles.normalize(tactic.move().getName())));
    }

    /**
     * Example: direct value 2.0, HP survival 0.8, one knockout and strategic loss 1.0 give 0.96 +
     * 0.55 - 0.30 = 1.21. Negative knockout counts and losses are treated as zero, and the result
     * is clamped to ±2.5.
     */
    static double continuationScore(double directValue, double hpSurvival, int kos, double strategicLoss) {
        double continuation = directValue * 0.60
                * Math.max(0.0, Math.min(1.0, hpSurvival))
                + Math.max(0, kos) * 0.55
                - Math.max(0.0, strategicLoss) * 0.30;
        return Math.max(-2.5, Math.min(2.5, continuation));
    }

    /**
     * Returns the living opposing active slots that hold a Pokémon, relative to the given slot, as
     * an immutable list.
     */
    private static List<ActiveBattlePokemon> enemies(ActiveBattlePokemon active) {
        List<ActiveBattlePokemon> result = new ArrayList<>(2);
        for (ActiveBattlePokemon candidate : active.getBattle().getActivePokemon()) {
            if (!active.isAllied(candidate) && candidate.hasPokemon() && candidate.isAlive()) {
                result.add(candidate);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Includes the given slot itself, which is why ally power filters out the actor.
     */
    private static List<ActiveBattlePokemon> allies(ActiveBattlePokemon active) {
        List<ActiveBattlePokemon> result = new ArrayList<>(2);
        for (ActiveBattlePokemon candidate : active.getBattle().getActivePokemon()) {
            if (active.isAllied(candidate) && candidate.hasPokemon() && candidate.isAlive()) {
                result.add(candidate);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Matches by slot id across every active slot, alive or not, and returns null when none
     * matches.
     */
    private static ActiveBattlePokemon findActive(ActiveBattlePokemon requester, String pnx) {
        for (ActiveBattlePokemon candidate : requester.getBattle().getActivePokemon()) {
            if (candidate.getPNX().equals(pnx)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A candidate follow-up. damageFraction is relative to the target's max HP, utility is its
     * non-damage value, retaliationMultiplier scales retaliation, and switchPokemon holds the
     * reserve's UUID for switches.
     */
    private record SecondAction(String actorPnx, String targetPnx, double damageFraction, int priority, int speed,
                                DoublesMoveRoles.Role role, double utility, double retaliationMultiplier, String moveId,
                                boolean switching, UUID switchPokemon) {
        /**
         * Blank actor and target with zero damage and utility, so it adds nothing to a pair's
         * score, and survivesUntilAction always lets it through.
         */
        private static final SecondAction PASS = new SecondAction("", "", 0.0, Integer.MIN_VALUE,
                Integer.MIN_VALUE, DoublesMoveRoles.Role.OTHER, 0.0, 1.0, "pass", false, null);
    }

    /**
     * The key holds the attacker UUID, target slot and normalized move name. The target Pokémon
     * itself is not part of it, so a new occupant of a slot gets the estimate cached for that
     * slot.
     */
    private record Key(UUID user, String target, String move) {
    }

    /**
     * Memoizes damage estimates in a plain HashMap with no eviction, so one instance grows with
     * each distinct key.
     */
    static final class Cache {
        private final Map<Key, CompetitiveDamageEstimator.Estimate> estimates = new HashMap<>();

        CompetitiveDamageEstimator.Estimate estimate(ActiveBattlePokemon actor, BattlePokemon attacker, ActiveBattlePokemon target, MoveTemplate move) {
            var key = new Key(attacker.getUuid(), target.getPNX(), DoublesMoveRoles.normalize(move.getName()));
            return estimates.computeIfAbsent(key, ignored -> {
                // The slot's current occupant uses our own attack estimator. Any other attacker,
                // such as a switch-in, uses the public estimate with its own ability and the
                // target's publicly known ability, or a blank when none is known.
                if (attacker == actor.getBattlePokemon()) {
                    return CompetitivePublicEstimator.ownAttack(actor, target, move);
                }
                var publicState = CompetitiveBattleKnowledge.state(actor.getBattle());
                return CompetitiveDamageEstimator.estimatePublic(attacker, target.getBattlePokemon(), move,
                        CompetitivePublicEstimator.types(target), true, false,
                        attacker.getEffectedPokemon().getAbility().getName(),
                        publicState.knownAbility(target.getPNX()).orElse(""));
            });
        }

        int size() {
            return estimates.size();
        }
    }
}
