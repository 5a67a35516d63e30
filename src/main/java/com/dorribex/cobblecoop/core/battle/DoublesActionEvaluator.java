/*
 * Scores each usable move-and-target pair for one active Pokémon in a doubles battle and picks the
 * action to submit. It keeps the caller's planned action unless a rival beats it by a
 * role-dependent margin. `choices` walks the moveset, expands each move into legal targets and
 * checks that the pairing validates. It then passes the pairing to `evaluate`, which classifies
 * the move through `DoublesMoveRoles` and sends it to a per-role scorer. The scorers share
 * predictions (incoming damage, partner pressure, speed gap) read from the live battle's active
 * Pokémon and public state. Callers supply the previous action, the decision turn, a map of
 * field-effect expiry turns and the partner's intents; these lower scores for repeats and
 * overlapping support and adjust attack scores for focus fire.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.MoveTarget;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.Targetable;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.core.ElementalTypeIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Holds only static helpers and nested records; every rejected candidate carries a score of
 * -10,000 alongside a reason string, so it sorts below any real score.
 */
final class DoublesActionEvaluator {
    private DoublesActionEvaluator() {
    }

    /**
     * Returns null when every candidate is rejected. Otherwise `planned` is read, so it must be
     * non-null whenever at least one choice survives. The planned action is matched by normalized
     * move name and exact target string.
     */
    static Choice bestChoice(ActiveBattlePokemon active, ShowdownMoveset moveset, MoveActionResponse planned,
                             PreviousAction previous, int turn, Map<String, Integer> fieldTurns,
                             List<AllyIntent> allyIntents) {
        List<Choice> choices = choices(active, moveset, previous, turn, fieldTurns, allyIntents);
        Choice best = choices.stream()
                .filter(choice -> !choice.rejected())
                .max(Comparator.comparingDouble(Choice::score))
                .orElse(null);
        // With no surviving candidate the planned action is not consulted at all, even if it would
        // have been valid.
        if (best == null) {
            return null;
        }
        Choice plannedChoice = choices.stream()
                .filter(choice -> sameMove(choice.moveName(), planned.getMoveName())
                        && Objects.equals(choice.targetPnx(), planned.getTargetPnx()))
                .findFirst()
                .orElse(null);
        // A planned action that produced no candidate, or whose candidate was rejected, is
        // replaced without any margin.
        if (plannedChoice == null || plannedChoice.rejected()) {
            return best;
        }
        // Ties go to the planned action: planned attack 5.0 against a best Protect at 6.0 needs a
        // 1.25 lead, and 6.0 < 6.25, so the plan stands.
        if (best.score() >= plannedChoice.score() + rewriteMargin(active, plannedChoice, best)) {
            return best;
        }
        return plannedChoice;
    }

    /**
     * Derives the one-on-one flag from the battle so the static overload stays testable without a
     * live battle.
     */
    private static double rewriteMargin(ActiveBattlePokemon active, Choice planned, Choice best) {
        return rewriteMargin(planned.role(), best.role(), best.moveName(), isOneOnOne(active));
    }

    // Replacing a planned attack with a support or status move needs a larger score lead.
    static double rewriteMargin(DoublesMoveRoles.Role planned, DoublesMoveRoles.Role replacement, String replacementMove,
                                boolean oneOnOne) {
        // Any rewrite that keeps the attack role, or any rewrite of a non-attack plan, only needs
        // 1.25; e.g. a planned Protect at 3.0 loses to anything scoring 4.25 or more.
        if (planned != DoublesMoveRoles.Role.ATTACK || replacement == DoublesMoveRoles.Role.ATTACK) {
            return 1.25;
        }
        // An attack replaced by support that is not a major status move needs a 2.25 lead.
        if (!DoublesMoveRoles.isMajorStatus(replacementMove)) {
            return 2.25;
        }
        // Major status needs the largest lead, and a larger one again when each side has a single
        // Pokémon left.
        return oneOnOne
                ? 4.0
                : 3.0;
    }

    /**
     * Counts living, occupied slots as allied or not relative to `active`; the result is true only
     * when exactly one of each is counted.
     */
    private static boolean isOneOnOne(ActiveBattlePokemon active) {
        int allies = 0;
        int foes = 0;
        for (ActiveBattlePokemon candidate : active.getBattle().getActivePokemon()) {
            if (!candidate.isAlive() || !candidate.hasPokemon()) {
                continue;
            }
            if (active.isAllied(candidate)) {
                allies++;
            } else {
                foes++;
            }
        }
        return allies == 1 && foes == 1;
    }

    /**
     * One move can yield several choices, one per distinct legal target. Moves that cannot be
     * used, lack a template, or fail validation for a target produce nothing. The returned list is
     * unmodifiable.
     */
    static List<Choice> choices(ActiveBattlePokemon active, ShowdownMoveset moveset, PreviousAction previous,
                                int turn, Map<String, Integer> fieldTurns, List<AllyIntent> allyIntents) {
        List<Choice> result = new ArrayList<>();
        for (InBattleMove move : moveset.getMoves()) {
            if (!move.canBeUsed()) {
                continue;
            }
            // Looks the template up by id first and by display name second; moves resolving to
            // neither are skipped.
            MoveTemplate template = template(move);
            if (template == null) {
                continue;
            }
            for (String target : legalTargets(active, move)) {
                // The stored move name is whichever of id or display name validated, and
                // `bestChoice` later compares it to the planned name after normalization.
                String submitted = validMoveId(active, moveset, move, target);
                if (submitted == null) {
                    continue;
                }
                result.add(evaluate(active, move, template, submitted, target, previous, turn, fieldTurns, allyIntents));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Builds one `Choice` from a validated move and target, applying the role-specific score and
     * then the shared support-overlap penalty.
     */
    private static Choice evaluate(ActiveBattlePokemon active, InBattleMove move, MoveTemplate template,
                                   String moveName, String targetPnx, PreviousAction previous, int turn,
                                   Map<String, Integer> fieldTurns, List<AllyIntent> allyIntents) {
        DoublesMoveRoles.Role classified = DoublesMoveRoles.classify(template);
        ActiveBattlePokemon target = findActive(active, targetPnx);
        // A healing move that also has power and is aimed at a foe is scored as an attack instead
        // of being rejected as a heal on the wrong side.
        if (classified == DoublesMoveRoles.Role.ALLY_HEAL && template.getPower() > 0 && target != null && !active.isAllied(target)) {
            classified = DoublesMoveRoles.Role.ATTACK;
        }
        // Role and target side must agree before any scoring; a mismatch is stored as a rejected
        // choice rather than dropped, so `bestChoice` can still see a rejected planned action.
        if (!targetMatchesRole(active, target, classified)) {
            return new Choice(move, moveName, targetPnx, classified, -10_000, true, "unsafe target");
        }
        // A second, effectively final variable is needed because `classified` may be reassigned
        // and the lambda below captures the role.
        DoublesMoveRoles.Role role = classified;
        // Repeats count only when the previous action used the same normalized move on the same
        // target, so switching targets resets the count to zero.
        int repeats = repeatCount(previous, moveName, targetPnx);
        // The switch has no default, so a new role constant makes this a compile error until it is
        // handled.
        Evaluation evaluation = switch (role) {
            case ATTACK -> attack(active, target, template, allyIntents);
            case PROTECTION -> protection(active, repeats);
            case REDIRECTION -> redirection(active);
            case ALLY_POWER -> allyPower(active, allyIntents);
            case TEAM_GUARD -> teamGuard(active, template, fieldTurns);
            case SPEED_CONTROL -> speedControl(active, target, template, repeats, fieldTurns);
            case ALLY_HEAL -> allyHeal(active, target);
            case DISRUPTION -> disruption(active, target, template, repeats, turn);
            case FIELD_CONTROL -> fieldControl(active, template, fieldTurns);
            case SETUP -> setup(active, repeats);
            case OTHER_STATUS -> otherStatus(active, target, template, repeats);
            case OTHER -> Evaluation.REJECTED;
        };
        // When the partner already intends the same support role, this choice loses 2.5 and its
        // reason is replaced; attacks, plain status and OTHER never trigger this.
        if (!evaluation.rejected() && allyIntents.stream().anyMatch(intent -> sameSupport(role, intent.role()))) {
            evaluation = evaluation.adjust(-2.5, "ally already supports");
        }
        return new Choice(move, moveName, targetPnx, role, evaluation.score(), evaluation.rejected(), evaluation.reason());
    }

    /**
     * Scores damage as the estimator's target score, with spread moves summed across foes and
     * single-target moves adjusted by position and partner focus.
     */
    private static Evaluation attack(ActiveBattlePokemon active, ActiveBattlePokemon target,
                                     MoveTemplate template, List<AllyIntent> allyIntents) {
        if (!active.hasPokemon()) {
            return Evaluation.REJECTED;
        }
        // Self-sacrifice moves go through their own trade check before spread handling.
        if (DoublesMoveRoles.isSelfSacrifice(template.getName())) {
            return selfSacrificeAttack(active, target, template);
        }
        // Spread value sums 75% of each living foe's target score plus 0.4 per foe; foe scores 4
        // and 2 give 4.5 + 0.8 = 5.3.
        if (isSpread(template)) {
            double value = 0;
            int foes = 0;
            for (ActiveBattlePokemon foe : active.getBattle().getActivePokemon()) {
                if (active.isAllied(foe) || !foe.isAlive() || !foe.hasPokemon()) {
                    continue;
                }
                value += CompetitivePublicEstimator.ownAttack(active, foe, template)
                        .targetScore(foe.getBattlePokemon().getHealth(), foe.getBattlePokemon().getMaxHealth()) * 0.75;
                foes++;
            }
            if (foes == 0) {
                return Evaluation.REJECTED;
            }
            // A penalty of 1,000 or more signals real damage to the partner and rejects the move;
            // smaller penalties only reduce the score.
            if (DoublesMoveRoles.hasFriendlyFireRisk(template.getName())) {
                double penalty = friendlyFirePenalty(active, template);
                if (penalty >= 1_000) {
                    return new Evaluation(-10_000, true, "would seriously harm ally");
                }
                value -= penalty;
            }
            return new Evaluation(value + foes * 0.4, false, "spread pressure");
        }
        // Single-target attacks need a living, occupied foe; a null target reaches here only when
        // no target was selected.
        if (target == null || active.isAllied(target) || !target.isAlive() || !target.hasPokemon()) {
            return Evaluation.REJECTED;
        }
        CompetitiveDamageEstimator.Estimate estimate =
                CompetitivePublicEstimator.ownAttack(active, target, template);
        double score = estimate.targetScore(target.getBattlePokemon().getHealth(), target.getBattlePokemon().getMaxHealth());
        String reason = "damage pressure";
        CompetitivePositionEvaluator.Adjustment adjustment =
                CompetitivePositionEvaluator.attack(active, target, estimate);
        score += adjustment.score();
        // The positional reason replaces the default only when its adjustment moves the score by
        // at least 1.
        if (Math.abs(adjustment.score()) >= 1) {
            reason = adjustment.reason();
        }
        // Each partner intent on the same target adds +1.5 or -1.5; with several such intents the
        // last one decides the reason.
        for (AllyIntent intent : allyIntents) {
            if (Objects.equals(intent.targetPnx(), target.getPNX()) && intent.expectedDamage() > 0) {
                double synergy = focusAdjustment(intent.minimumDamage(), estimate.minimumDamage(),
                        target.getBattlePokemon().getHealth(), intent.hitChance(), estimate.hitChance());
                score += synergy;
                reason = synergy > 0 ? "reliable combined KO" : "prefer split pressure";
            }
        }
        return new Evaluation(score, false, reason);
    }

    /**
     * Returns +1.5 when the two hits together reliably knock the target out according to
     * `CoordinatedBattleAI`, otherwise -1.5, with nothing in between.
     */
    static double focusAdjustment(double primaryMinimum, double secondaryMinimum, int targetHealth,
                                  double primaryAccuracy, double secondaryAccuracy) {
        return CoordinatedBattleAI.reliableCombinedKnockout(primaryMinimum, secondaryMinimum,
                targetHealth, primaryAccuracy, secondaryAccuracy)
                ? 1.5
                : -1.5;
    }

    /**
     * Single-target use weighs only the selected Pokémon; spread use weighs every other living
     * Pokémon, allies included. Allies use the full estimator and foes the public one. Damage is
     * taken as a fraction of current health, and each foe's share is capped at 1.5.
     */
    private static Evaluation selfSacrificeAttack(ActiveBattlePokemon active, ActiveBattlePokemon selected,
                                                  MoveTemplate template) {
        BattlePokemon activeBattle = active.getBattlePokemon();
        // The 1.0 floor avoids division by zero and keeps the division in floating point.
        double selfFraction = activeBattle.getHealth() / Math.max(1.0, activeBattle.getMaxHealth());
        int enemyKnockouts = 0;
        double enemyFraction = 0;
        double allyFraction = 0;
        boolean spread = isSpread(template);
        for (ActiveBattlePokemon target : active.getBattle().getActivePokemon()) {
            if (!target.isAlive() || !target.hasPokemon() || target == active) {
                continue;
            }
            if (!spread && target != selected) {
                continue;
            }
            CompetitiveDamageEstimator.Estimate estimate = active.isAllied(target)
                    ? CompetitiveDamageEstimator.estimate(activeBattle, target.getBattlePokemon(), template)
                    : CompetitivePublicEstimator.ownAttack(active, target, template);
            double damage = estimate.expectedDamage() / Math.max(1.0, target.getBattlePokemon().getHealth());
            if (active.isAllied(target)) {
                allyFraction += damage;
            } else {
                enemyFraction += Math.min(1.5, damage);
                if (estimate.likelyKnockout(target.getBattlePokemon().getHealth())) {
                    enemyKnockouts++;
                }
            }
        }
        // The trade must leave allies untouched and either knock out two foes, knock out one while
        // at most 45% health, or deal 0.9 total while at most 20%. For example, one likely KO with
        // enemy share 1.2 at 40% health scores 4.8 + 4 - 2.0 = 6.8.
        boolean favorable = allyFraction < 0.01 && (enemyKnockouts >= 2
                || enemyKnockouts >= 1 && selfFraction <= 0.45
                || selfFraction <= 0.2 && enemyFraction >= 0.9);
        if (!favorable) {
            return new Evaluation(-10_000, true, "poor self-sacrifice trade");
        }
        return new Evaluation(enemyFraction * 4.0 + enemyKnockouts * 4.0
                - allyFraction * 7.0 - selfFraction * 5.0, false, "favorable self-sacrifice trade");
    }

    /**
     * Risk is predicted incoming damage over current health. Incoming 120 against 100 health gives
     * 8.4 + 4 = 12.4; one repeat drops it to 5.4, and a second repeat rejects it. Risk below 0.35
     * costs a further 4.
     */
    private static Evaluation protection(ActiveBattlePokemon active, int repeats) {
        double incoming = predictedIncomingDamage(active);
        double health = active.getBattlePokemon().getHealth();
        double risk = incoming / Math.max(1, health);
        double score = risk * 7.0 + (risk >= 1.0 ? 4 : 0) - repeats * 7.0;
        if (risk < 0.35) {
            score -= 4;
        }
        return new Evaluation(score, repeats >= 2, risk >= 1.0 ? "predicted focus KO" : "scout focus");
    }

    /**
     * Requires a partner that faces at least 65% of its health in predicted damage while this
     * Pokémon still has 35% or more. For example, ally risk 1.0, self at 50% and self risk 0.4
     * give 7 + 1 - 0.6 = 7.4.
     */
    private static Evaluation redirection(ActiveBattlePokemon active) {
        ActiveBattlePokemon ally = alliedPartner(active);
        if (ally == null) {
            return Evaluation.REJECTED;
        }
        double allyRisk = predictedIncomingDamage(ally) / Math.max(1.0, ally.getBattlePokemon().getHealth());
        double selfRisk = predictedIncomingDamage(active) / Math.max(1.0, active.getBattlePokemon().getHealth());
        double selfFraction = active.getBattlePokemon().getHealth()
                / Math.max(1.0, active.getBattlePokemon().getMaxHealth());
        boolean viableCover = allyRisk >= 0.65 && selfFraction >= 0.35;
        return new Evaluation(allyRisk * 7.0 + selfFraction * 2.0 - selfRisk * 1.5, !viableCover,
                allyRisk >= 1 ? "cover predicted ally KO" : "cover ally");
    }

    /**
     * Starts from the partner's own best damage ratio and raises it with intent ratios. It returns
     * early once any intent's expected damage times 1.5 reaches its target health, e.g. 70 × 1.5 =
     * 105 against 100. Otherwise it scores 3 + 4 × best, rejected when nothing deals damage.
     */
    private static Evaluation allyPower(ActiveBattlePokemon active, List<AllyIntent> allyIntents) {
        ActiveBattlePokemon ally = alliedPartner(active);
        if (ally == null) {
            return Evaluation.REJECTED;
        }
        double best = bestDamagePressure(ally);
        for (AllyIntent intent : allyIntents) {
            if (intent.expectedDamage() > 0) {
                best = Math.max(best, intent.expectedDamageRatio());
                if (intent.expectedDamage() * 1.5 >= intent.targetHealth()) {
                    return new Evaluation(9.0 + best, false, "Helping Hand enables KO");
                }
            }
        }
        return new Evaluation(3.0 + best * 4.0, best <= 0, "boost ally pressure");
    }

    /**
     * Rejected while the same guard is still recorded as active. The normalized name `wideguard`
     * measures the largest single spread hit on this Pokémon; other guards take 35% of combined
     * incoming damage on both partners. For example, 60 + 40 incoming at 100 health gives 35 / 100
     * × 7 = 2.45. Scores under 1 are rejected.
     */
    private static Evaluation teamGuard(ActiveBattlePokemon active, MoveTemplate template,
                                        Map<String, Integer> fieldTurns) {
        String normalized = DoublesMoveRoles.normalize(template.getName());
        if (fieldActive(fieldTurns, normalized, active.getBattle().getTurn())) {
            return Evaluation.REJECTED;
        }
        double spread = predictedSpreadThreat(active);
        double ownDamage = predictedIncomingDamage(active);
        ActiveBattlePokemon ally = alliedPartner(active);
        double allyDamage = ally == null ? 0 : predictedIncomingDamage(ally);
        double mitigation = "wideguard".equals(normalized)
                ? spread
                : (ownDamage + allyDamage) * 0.35;
        double score = mitigation / Math.max(1, active.getBattlePokemon().getHealth()) * 7.0;
        return new Evaluation(score, score < 1, "team damage mitigation");
    }

    /**
     * Scores higher as the team falls further behind the fastest foe, bounded by the 0..2 range of
     * `speedDisadvantage`, so the base ranges from 3 to 13 before repeat and friendly-fire costs.
     */
    private static Evaluation speedControl(ActiveBattlePokemon active, ActiveBattlePokemon target,
                                           MoveTemplate template, int repeats, Map<String, Integer> fieldTurns) {
        String normalized = DoublesMoveRoles.normalize(template.getName());
        if (fieldActive(fieldTurns, normalized, active.getBattle().getTurn())) {
            return Evaluation.REJECTED;
        }
        // Major status moves that would do nothing to the target, or to every foe when none is
        // selected, are rejected.
        if (DoublesMoveRoles.isMajorStatus(normalized) && statusWouldFail(active, target, template)) {
            return Evaluation.REJECTED;
        }
        // A damaging speed move into a zero-effectiveness matchup is rejected, since its secondary
        // effect would not apply either.
        if (template.getPower() > 0 && target != null && target.hasPokemon()
                && CompetitivePublicEstimator.ownAttack(active, target, template).effectiveness() == 0) {
            return Evaluation.REJECTED;
        }
        double speedGap = speedDisadvantage(active);
        double score = 3.0 + speedGap * 5.0 - repeats * 3.0;
        if (DoublesMoveRoles.hasFriendlyFireRisk(normalized)) {
            double penalty = friendlyFirePenalty(active, template);
            if (penalty >= 1_000) {
                return new Evaluation(-10_000, true, "would seriously harm ally");
            }
            score -= penalty;
        }
        return new Evaluation(score, repeats >= 2, "speed control");
    }

    /**
     * With no selected target the first living partner is healed. Score is 7 × missing fraction
     * plus incoming risk capped at 3; a partner at 40% scores 4.2 plus risk. Less than 20% missing
     * is rejected.
     */
    private static Evaluation allyHeal(ActiveBattlePokemon active, ActiveBattlePokemon target) {
        ActiveBattlePokemon ally = target == null ? alliedPartner(active) : target;
        if (ally == null || !active.isAllied(ally) || !ally.hasPokemon()) {
            return Evaluation.REJECTED;
        }
        double missingHealth = 1.0 - (ally.getBattlePokemon().getHealth()
                / Math.max(1.0, ally.getBattlePokemon().getMaxHealth()));
        double risk = predictedIncomingDamage(ally) / Math.max(1, ally.getBattlePokemon().getHealth());
        return new Evaluation(missingHealth * 7.0 + Math.min(3, risk), missingHealth < 0.2, "ally recovery");
    }

    /**
     * Value comes from how much damage the target itself could deal, so disrupting the biggest
     * threat scores highest. A repeated status-only disruption is rejected, while repeated
     * damaging ones only lose 4 per repeat.
     */
    private static Evaluation disruption(ActiveBattlePokemon active, ActiveBattlePokemon target,
                                         MoveTemplate template, int repeats, int turn) {
        String normalized = DoublesMoveRoles.normalize(template.getName());
        // The normalized name `fakeout` is allowed only when the battle's current turn equals the
        // `turn` argument supplied by the caller.
        if ("fakeout".equals(normalized) && active.getBattle().getTurn() != turn) {
            return Evaluation.REJECTED;
        }
        if (DoublesMoveRoles.isMajorStatus(normalized) && statusWouldFail(active, target, template)) {
            return Evaluation.REJECTED;
        }
        if (target != null && target.hasPokemon()) {
            CompetitiveDamageEstimator.Estimate estimate =
                    CompetitivePublicEstimator.ownAttack(active, target, template);
            if (template.getPower() > 0 && estimate.effectiveness() == 0) {
                return Evaluation.REJECTED;
            }
        }
        double value = target == null ? 0 : predictedOutgoingPressure(target);
        boolean wasted = repeats >= 1 && template.getPower() <= 0;
        return new Evaluation(3.5 + value * 3.0 - repeats * 4.0, wasted, "disruption");
    }

    /**
     * Flat 4 for any field move; the normalized name `trickroom` adds four times the speed gap. It
     * is rejected while the same effect is still recorded in `fieldTurns`.
     */
    private static Evaluation fieldControl(ActiveBattlePokemon active, MoveTemplate template,
                                           Map<String, Integer> fieldTurns) {
        String normalized = DoublesMoveRoles.normalize(template.getName());
        boolean active_ = fieldActive(fieldTurns, normalized, active.getBattle().getTurn());
        double speedBonus = "trickroom".equals(normalized) ? speedDisadvantage(active) * 4.0 : 0;
        return new Evaluation(4.0 + speedBonus, active_, "field control");
    }

    /**
     * Incoming risk and repeats each cost 4 per unit; risk of 1 or more, or a second repeat,
     * rejects setup outright.
     */
    private static Evaluation setup(ActiveBattlePokemon active, int repeats) {
        double risk = predictedIncomingDamage(active) / Math.max(1, active.getBattlePokemon().getHealth());
        return new Evaluation(4.0 - risk * 4.0 - repeats * 4.0, risk >= 1 || repeats >= 2, "setup");
    }

    /**
     * Plain status keeps a low base of 1.5 and is rejected on any repeat of the same move and
     * target.
     */
    private static Evaluation otherStatus(ActiveBattlePokemon active, ActiveBattlePokemon target,
                                          MoveTemplate template, int repeats) {
        if (DoublesMoveRoles.isMajorStatus(DoublesMoveRoles.normalize(template.getName()))
                && statusWouldFail(active, target, template)) {
            return Evaluation.REJECTED;
        }
        return new Evaluation(1.5 - repeats * 3.0, repeats >= 1, "situational status");
    }

    /**
     * A living selected target is checked alone. Without one, the move fails only if it fails on
     * every living foe, and an empty foe list counts as failing.
     */
    private static boolean statusWouldFail(ActiveBattlePokemon active, ActiveBattlePokemon selectedTarget,
                                           MoveTemplate template) {
        if (selectedTarget != null && selectedTarget.hasPokemon() && selectedTarget.isAlive()) {
            return statusWouldFailForTarget(active, selectedTarget, template);
        }
        for (ActiveBattlePokemon target : active.getBattle().getActivePokemon()) {
            if (active.isAllied(target) || !target.hasPokemon() || !target.isAlive()) {
                continue;
            }
            if (!statusWouldFailForTarget(active, target, template)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the status-immunity context from public knowledge, then lets `StatusMoveRules` decide
     * whether the move would change nothing.
     */
    private static boolean statusWouldFailForTarget(ActiveBattlePokemon active, ActiveBattlePokemon target,
                                                    MoveTemplate template) {
        Pokemon species = target.getBattlePokemon().getEffectedPokemon();
        // A fresh set is filled so a known Tera type can replace the Pokémon's types here without
        // altering the Pokémon itself.
        Set<ElementalType> types = new LinkedHashSet<>();
        species.getTypes().forEach(types::add);
        PublicBattleState state = CompetitiveBattleKnowledge.state(target.getBattle());
        state.teraType(target.getPNX())
                .flatMap(ElementalTypeIds::resolve)
                .ifPresent(type -> {
                    types.clear();
                    types.add(type);
                });
        Set<StatusMoveRules.AbilityRule> abilities = EnumSet.noneOf(StatusMoveRules.AbilityRule.class);
        // An unknown ability is passed as an empty name, and a NONE result is left out of the set.
        StatusMoveRules.AbilityRule own = StatusMoveRules.ability(state.knownAbility(target.getPNX()).orElse(""));
        if (own != StatusMoveRules.AbilityRule.NONE) {
            abilities.add(own);
        }
        // Partner abilities count only when their rule applies to allies as an aura.
        for (ActiveBattlePokemon teammate : target.getBattle().getActivePokemon()) {
            if (teammate == target || !target.isAllied(teammate) || !teammate.hasPokemon() || !teammate.isAlive()) {
                continue;
            }
            StatusMoveRules.AbilityRule rule = StatusMoveRules.ability(
                    state.knownAbility(teammate.getPNX()).orElse(""));
            if (rule.allyAura()) {
                abilities.add(rule);
            }
        }
        StatusMoveRules.ItemRule item = StatusMoveRules.item(state.knownItem(target.getPNX()).orElse(""));
        boolean grounded = item == StatusMoveRules.ItemRule.IRON_BALL
                || state.fieldActive(BattleEffect.GRAVITY)
                || state.hasVolatile(target.getPNX(), BattleEffect.INGRAIN)
                || state.hasVolatile(target.getPNX(), BattleEffect.SMACK_DOWN);
        // Flying type, Levitate or an Air Balloon mark the target as airborne unless a grounding
        // effect applies.
        boolean floating = types.contains(ElementalTypes.FLYING)
                || abilities.contains(StatusMoveRules.AbilityRule.LEVITATE)
                || item == StatusMoveRules.ItemRule.AIR_BALLOON;
        // This uses the attacker's real ability rather than public knowledge, because the
        // attacker's own ability is always known to its side.
        boolean darkImmune = types.contains(ElementalTypes.DARK)
                && StatusMoveRules.ability(active.getBattlePokemon().getEffectedPokemon().getAbility().getName())
                == StatusMoveRules.AbilityRule.PRANKSTER;
        // Safeguard is tracked per side, so the side is derived from the target's slot id.
        String side = BattleSlotId.sideOf(target.getPNX());
        // A forced grounding outweighs anything that would otherwise keep the target airborne.
        StatusMoveRules.TargetContext context = new StatusMoveRules.TargetContext(
                types,
                species.getStatus() != null,
                state.hasVolatile(target.getPNX(), BattleEffect.CONFUSION),
                state.hasVolatile(target.getPNX(), BattleEffect.YAWN),
                abilities, item, grounded || !floating,
                state.fieldActive(BattleEffect.ELECTRIC_TERRAIN),
                state.fieldActive(BattleEffect.MISTY_TERRAIN),
                state.fieldActive(BattleEffect.WEATHER_SUN)
                        || state.fieldActive(BattleEffect.WEATHER_DESOLATE_LAND),
                state.sideActive(side, BattleEffect.SAFEGUARD),
                darkImmune);
        return StatusMoveRules.wouldDoNothing(template.getName(), template.getPower() > 0, context);
    }

    /**
     * Sums, over each living foe, the single highest expected damage among that foe's publicly
     * known threat moves; foes whose best hits are 50 and 30 give 80. A null or empty slot gives
     * 0.
     */
    static double predictedIncomingDamage(ActiveBattlePokemon target) {
        if (target == null || !target.hasPokemon()) {
            return 0;
        }
        double sum = 0;
        for (ActiveBattlePokemon attacker : target.getBattle().getActivePokemon()) {
            if (target.isAllied(attacker) || !attacker.isAlive() || !attacker.hasPokemon()) {
                continue;
            }
            double best = 0;
            for (MoveTemplate move : CompetitivePublicEstimator.publicThreatMoves(attacker)) {
                best = Math.max(best, CompetitivePublicEstimator.opponentAttack(attacker, target, move)
                        .expectedDamage());
            }
            sum += best;
        }
        return sum;
    }

    /**
     * Unlike incoming damage, this takes the maximum spread hit from any one foe rather than a
     * sum.
     */
    private static double predictedSpreadThreat(ActiveBattlePokemon target) {
        double best = 0;
        for (ActiveBattlePokemon attacker : target.getBattle().getActivePokemon()) {
            if (target.isAllied(attacker) || !attacker.isAlive() || !attacker.hasPokemon()) {
                continue;
            }
            for (MoveTemplate move : CompetitivePublicEstimator.publicThreatMoves(attacker)) {
                if (isSpread(move)) {
                    best = Math.max(best, CompetitivePublicEstimator.opponentAttack(attacker, target, move)
                            .expectedDamage());
                }
            }
        }
        return best;
    }

    private static double predictedOutgoingPressure(ActiveBattlePokemon attacker) {
        return bestDamagePressure(attacker);
    }

    /**
     * Scans the attacker's full moveset against every living opposing slot and keeps the best
     * expected damage over the target's current health, floored at 1.
     */
    private static double bestDamagePressure(ActiveBattlePokemon attacker) {
        if (attacker == null || !attacker.hasPokemon()) {
            return 0;
        }
        double best = 0;
        for (ActiveBattlePokemon target : attacker.getBattle().getActivePokemon()) {
            if (attacker.isAllied(target) || !target.isAlive() || !target.hasPokemon()) {
                continue;
            }
            for (Move move : attacker.getBattlePokemon().getEffectedPokemon().getMoveSet().getMoves()) {
                best = Math.max(best, CompetitivePublicEstimator.ownAttack(attacker, target, move.getTemplate())
                        .expectedDamage() / Math.max(1, target.getBattlePokemon().getHealth()));
            }
        }
        return best;
    }

    /**
     * Compares the faster of this Pokémon and its partner with the fastest foe, reversed under
     * Trick Room, relative to our speed and clamped to 0..2. For example, 100 against 150 gives
     * 0.5, and under Trick Room gives 0.
     */
    private static double speedDisadvantage(ActiveBattlePokemon active) {
        double ours = CompetitivePublicEstimator.speed(active, true);
        ActiveBattlePokemon ally = alliedPartner(active);
        if (ally != null) {
            ours = Math.max(ours, CompetitivePublicEstimator.speed(ally, true));
        }
        double fastestFoe = 0;
        for (ActiveBattlePokemon foe : active.getBattle().getActivePokemon()) {
            if (active.isAllied(foe) || !foe.isAlive() || !foe.hasPokemon()) {
                continue;
            }
            fastestFoe = Math.max(fastestFoe, CompetitivePublicEstimator.speed(foe, false));
        }
        boolean trickRoom = CompetitiveBattleKnowledge.state(active.getBattle())
                .fieldActive(BattleEffect.TRICK_ROOM);
        double disadvantage = trickRoom ? ours - fastestFoe : fastestFoe - ours;
        return Math.max(0, Math.min(2.0, disadvantage / Math.max(1, ours)));
    }

    /**
     * Any expected damage above 0.01 returns 10,000, which callers treat as rejection. Otherwise
     * the small damage ratio is returned. With no living partner there is no penalty.
     */
    private static double friendlyFirePenalty(ActiveBattlePokemon active, MoveTemplate template) {
        ActiveBattlePokemon ally = alliedPartner(active);
        if (ally == null) {
            return 0;
        }
        CompetitiveDamageEstimator.Estimate estimate = CompetitiveDamageEstimator.estimate(
                active.getBattlePokemon(), ally.getBattlePokemon(), template);
        double score = estimate.expectedDamage() / Math.max(1, ally.getBattlePokemon().getHealth());
        if (estimate.expectedDamage() > 0.01) {
            return 10_000;
        }
        return score;
    }

    /**
     * A missing target always passes. Self-targeting roles must target this very slot, and OTHER
     * never matches a concrete target.
     */
    private static boolean targetMatchesRole(ActiveBattlePokemon active, ActiveBattlePokemon target,
                                             DoublesMoveRoles.Role role) {
        if (target == null) {
            return true;
        }
        boolean ally = active.isAllied(target);
        return switch (role) {
            case ATTACK, SPEED_CONTROL, DISRUPTION -> !ally;
            case ALLY_POWER, ALLY_HEAL -> ally;
            case PROTECTION, REDIRECTION, TEAM_GUARD, FIELD_CONTROL, SETUP -> target == active;
            case OTHER_STATUS -> !ally;
            case OTHER -> false;
        };
    }

    /**
     * Returns the first living, occupied allied slot other than `active`, or null when none
     * exists.
     */
    private static ActiveBattlePokemon alliedPartner(ActiveBattlePokemon active) {
        for (ActiveBattlePokemon candidate : active.getBattle().getActivePokemon()) {
            if (candidate != active && active.isAllied(candidate)
                    && candidate.isAlive() && candidate.hasPokemon()) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Matches by exact slot string; a null string returns null without scanning.
     */
    private static ActiveBattlePokemon findActive(ActiveBattlePokemon active, String pnx) {
        if (pnx == null) {
            return null;
        }
        for (ActiveBattlePokemon candidate : active.getBattle().getActivePokemon()) {
            if (pnx.equals(candidate.getPNX())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Returns a single null entry when the move lists no targets or `CoordinatedBattleAI` says to
     * omit the target for this slot count. `Collections.singletonList` is used because it accepts
     * null. Duplicate slot strings are removed while keeping the first-seen order.
     */
    private static List<String> legalTargets(ActiveBattlePokemon active, InBattleMove move) {
        List<Targetable> targets = move.getTargets(active);
        if (targets == null || targets.isEmpty()) {
            return Collections.singletonList(null);
        }
        if (CoordinatedBattleAI.shouldOmitTarget(move.getTarget(),
                CoordinatedBattleAI.activeSlotCount(active.getBattle()))) {
            return Collections.singletonList(null);
        }
        List<String> result = new ArrayList<>();
        for (Targetable target : targets) {
            String pnx = target == null ? null : target.getPNX();
            if (!result.contains(pnx)) {
                result.add(pnx);
            }
        }
        return result;
    }

    /**
     * Tries the move id first and then the display name. For an untargeted submission it also
     * retries each form with the move's single target filled in.
     */
    private static String validMoveId(ActiveBattlePokemon active, ShowdownMoveset moveset,
                                      InBattleMove move, String targetPnx) {
        MoveActionResponse byId = new MoveActionResponse(move.getId(), targetPnx, null);
        if (byId.isValid(active, moveset, false)) {
            return move.getId();
        }
        if (targetPnx == null && validatesWithInferredTarget(active, moveset, move, byId)) {
            return move.getId();
        }
        MoveActionResponse byName = new MoveActionResponse(move.getMove(), targetPnx, null);
        if (byName.isValid(active, moveset, false)) {
            return move.getMove();
        }
        if (targetPnx == null && validatesWithInferredTarget(active, moveset, move, byName)) {
            return move.getMove();
        }
        return null;
    }

    /**
     * Only a move with exactly one non-null target qualifies. The target is set for the check and
     * reset to null afterwards, so the response leaves this method as it arrived.
     */
    private static boolean validatesWithInferredTarget(ActiveBattlePokemon active,
                                                       ShowdownMoveset moveset,
                                                       InBattleMove move,
                                                       MoveActionResponse response) {
        List<Targetable> targets = move.getTargets(active);
        if (targets == null || targets.size() != 1 || targets.get(0) == null) {
            return false;
        }
        response.setTargetPnx(targets.get(0).getPNX());
        boolean valid = response.isValid(active, moveset, false);
        response.setTargetPnx(null);
        return valid;
    }

    private static MoveTemplate template(InBattleMove move) {
        MoveTemplate direct = Moves.getByName(move.getId());
        return direct != null ? direct : Moves.getByName(move.getMove());
    }

    /**
     * Only moves that hit every adjacent foe, every adjacent Pokémon, or the whole field are
     * treated as spread.
     */
    private static boolean isSpread(MoveTemplate move) {
        return move.getTarget() == MoveTarget.allAdjacentFoes
                || move.getTarget() == MoveTarget.allAdjacent
                || move.getTarget() == MoveTarget.all;
    }

    /**
     * Returns the stored repeat count only for the same normalized move on the same target, else
     * 0.
     */
    private static int repeatCount(PreviousAction previous, String moveName, String targetPnx) {
        return previous == null || !sameMove(previous.moveName(), moveName)
                || !Objects.equals(previous.targetPnx(), targetPnx)
                ? 0
                : previous.repeats();
    }

    /**
     * A missing entry defaults to `Integer.MIN_VALUE` and so is never active. A stored turn counts
     * through that turn inclusive: stored 5 is active on turn 5 but not on turn 6.
     */
    private static boolean fieldActive(Map<String, Integer> fieldTurns, String normalizedMove, int turn) {
        return fieldTurns.getOrDefault(normalizedMove, Integer.MIN_VALUE) >= turn;
    }

    private static boolean sameMove(String left, String right) {
        return DoublesMoveRoles.normalize(left).equals(DoublesMoveRoles.normalize(right));
    }

    /**
     * True only for matching support roles; attacks, OTHER and OTHER_STATUS never overlap, so
     * partners may both attack freely.
     */
    private static boolean sameSupport(DoublesMoveRoles.Role left, DoublesMoveRoles.Role right) {
        return left != DoublesMoveRoles.Role.ATTACK
                && left != DoublesMoveRoles.Role.OTHER
                && left != DoublesMoveRoles.Role.OTHER_STATUS
                && left == right;
    }

    private static String normalize(String moveName) {
        return DoublesMoveRoles.normalize(moveName);
    }

    /**
     * A scored candidate; `moveName` holds the validated submission string and `targetPnx` may be
     * null for untargeted moves.
     */
    record Choice(InBattleMove move, String moveName, String targetPnx, DoublesMoveRoles.Role role,
                  double score, boolean rejected, String reason) {
    }

    record PreviousAction(String moveName, String targetPnx, int repeats, int turn) {
    }

    /**
     * The partner's already chosen action with its damage estimates against its target, used for
     * focus-fire and Helping Hand checks.
     */
    record AllyIntent(String moveName, String targetPnx, DoublesMoveRoles.Role role,
                      double expectedDamage, double minimumDamage, double hitChance, int targetHealth) {
        /**
         * The floor of 1 keeps a zero-health target from dividing by zero.
         */
        double expectedDamageRatio() {
            return expectedDamage / Math.max(1, targetHealth);
        }
    }

    private record Evaluation(double score, boolean rejected, String reason) {
        private static final Evaluation REJECTED = new Evaluation(-10_000, true, "no useful effect");

        /**
         * Keeps the rejection flag but replaces the reason, so an adjusted result reports only the
         * latest explanation.
         */
        Evaluation adjust(double value, String why) {
            return new Evaluation(score + value, rejected, why);
        }
    }
}
