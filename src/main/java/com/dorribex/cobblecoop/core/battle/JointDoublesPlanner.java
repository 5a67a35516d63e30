/*
 * Picks a joint plan for both active slots of a doubles battle, then writes the chosen move or
 * switch into each slot's pending response. For each slot it builds scored move and switch
 * candidates and combines every cross pair with synergy and gimmick bonuses. It sorts the pairs,
 * then simulates the best ones against modelled opponent replies and adds a continuation value to
 * the top three. A seeded mixed strategy draws the final pair from those finalists. A shared
 * nanosecond deadline is checked between stages; if it runs out before simulation, the slots keep
 * their existing individual choices.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.dorribex.cobblecoop.core.CoopDebug;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

final class JointDoublesPlanner {

    /**
     * Only the twelve best non-rejected move choices per slot become candidates; at most three
     * switches are added on top, so a slot has up to fifteen candidates and up to 225 seed pairs.
     */
    private static final int MAX_CHOICES_PER_SLOT = 12;
    /**
     * Caps how many of the highest seed pairs reach the turn simulator, which is the costly stage.
     */
    private static final int MAX_SIMULATED_PAIRS = 128;
    /**
     * Fifteen milliseconds of wall-clock search, further limited by the caller's cycle deadline.
     */
    private static final long SEARCH_BUDGET_NANOS = 15_000_000L;

    private JointDoublesPlanner() {}

    /**
     * Returns true when at least one slot's response was changed, and false whenever the search
     * stops early, finds nothing or changes nothing.
     */
    static boolean improve(List<Decision> decisions,
                           Map<UUID, DoublesActionEvaluator.PreviousAction> previous,
                           Map<UUID, Integer> currentTurnByOwner,
                           Map<String, Integer> moveUses,
                           long cycleDeadlineNanos) {

        // Joint planning is defined only for exactly two slots; any other count leaves every
        // decision untouched.
        if (decisions.size() != 2) return false;
        // The effective deadline is the earlier of the caller's cycle deadline and fifteen
        // milliseconds from now, so this search never runs past the caller's own limit.
        long deadline = Math.min(cycleDeadlineNanos, System.nanoTime() + SEARCH_BUDGET_NANOS);
        Decision first = decisions.get(0);
        Decision second = decisions.get(1);

        List<Candidate> firstCandidates = candidates(first, previous, currentTurnByOwner, moveUses);
        List<Candidate> secondCandidates = candidates(second, previous, currentTurnByOwner, moveUses);
        // With no candidate for either slot there is no pair to score, so the individual choices
        // stand.
        if (firstCandidates.isEmpty() || secondCandidates.isEmpty()) return false;
        if (budgetExpired(deadline)) {
            recordEarlyBudgetStop(first, "candidate generation");
            return false;
        }

        CompetitiveAiMetrics.pair(first.active().getBattle().getBattleId(),
            firstCandidates.size() * secondCandidates.size());
        // Opponent replies are modelled once and shared by every simulation and continuation
        // below; terastallization is considered if either slot's moveset offers it.
        List<CompetitiveOpponentModel.ResponsePair> replies =
            CompetitiveOpponentModel.pairs(first.active(),
                first.moveset().getGimmicks().contains(ShowdownMoveset.Gimmick.TERASTALLIZATION)
                    || second.moveset().getGimmicks().contains(ShowdownMoveset.Gimmick.TERASTALLIZATION));
        if (budgetExpired(deadline)) {
            recordEarlyBudgetStop(first, "opponent model");
            return false;
        }
        CompetitiveAiMetrics.simulation(first.active().getBattle().getBattleId(), replies.size(),
            CompetitiveRiskPolicy.mode(first.active()));

        List<SeedPair> seeds = new ArrayList<>(firstCandidates.size() * secondCandidates.size());
        // Gimmick previews are computed once per candidate, not once per pair, keeping the nested
        // loop below cheap.
        Map<Candidate, Double> firstGimmick = gimmickScores(first, firstCandidates);
        if (budgetExpired(deadline)) {
            recordEarlyBudgetStop(first, "first gimmick preview");
            return false;
        }
        Map<Candidate, Double> secondGimmick = gimmickScores(second, secondCandidates);
        if (budgetExpired(deadline)) {
            recordEarlyBudgetStop(first, "second gimmick preview");
            return false;
        }
        for (Candidate firstCandidate : firstCandidates) {
            for (Candidate secondCandidate : secondCandidates) {
                // Each seed score sums both candidate scores and their synergy. It adds only the
                // larger of the two gimmick previews, not their sum, so a pair earns at most one
                // gimmick bonus.
                double immediateScore = firstCandidate.score()
                    + secondCandidate.score()
                    + synergy(first, firstCandidate, second, secondCandidate)
                    + Math.max(firstGimmick.getOrDefault(firstCandidate, 0.0),
                        secondGimmick.getOrDefault(secondCandidate, 0.0));
                seeds.add(new SeedPair(firstCandidate, secondCandidate, immediateScore));
            }
        }

        // Sorting descending makes the limit below keep the highest immediate scores; ties keep
        // their insertion order because the sort is stable.
        seeds.sort(Comparator.comparingDouble(SeedPair::score).reversed());
        List<Pair> pairs = new ArrayList<>(Math.min(MAX_SIMULATED_PAIRS, seeds.size()));
        boolean simulationBudgetHit = false;
        for (SeedPair seed : seeds.stream().limit(MAX_SIMULATED_PAIRS).toList()) {
            // The deadline is checked before each simulation; pairs simulated before the hit are
            // kept, and the flag disables the continuation stage.
            if (System.nanoTime() >= deadline) { simulationBudgetHit = true; break; }
            CompetitiveTurnSimulator.Projection projection =
                CompetitiveTurnSimulator.evaluate(
                    List.of(tactic(first, seed.first()), tactic(second, seed.second())),
                    replies);
            // A simulated pair's score is its seed score plus the projection's robust adjustment
            // against all modelled replies.
            pairs.add(new Pair(seed.first(), seed.second(),
                seed.score() + projection.robustAdjustment(), projection));
        }
        CompetitiveAiMetrics.search(first.active().getBattle().getBattleId(), pairs.size(),
            simulationBudgetHit);
        int simulatedCount = pairs.size();
        // Reached only when the deadline passed before the first simulation.
        if (pairs.isEmpty()) return false;
        pairs.sort(Comparator.comparingDouble(Pair::score).reversed());
        List<Pair> selectionPairs = new ArrayList<>();
        // One cache is shared across the finalists' continuation evaluations, and its size is
        // reported to the metrics and trace below.
        CompetitiveSecondTurnEvaluator.Cache continuationCache =
            new CompetitiveSecondTurnEvaluator.Cache();
        // No continuation work is attempted once the budget is spent; otherwise only the top three
        // simulated pairs get a continuation value.
        int finalistCount = simulationBudgetHit || System.nanoTime() >= deadline ? 0 : 3;
        for (Pair pair : pairs.stream().limit(finalistCount).toList()) {
            if (budgetExpired(deadline)) {
                simulationBudgetHit = true;
                break;
            }
            double continuation = CompetitiveContinuationEvaluator.value(List.of(
                    tactic(first, pair.first()),
                    tactic(second, pair.second())),
                pair.projection(), replies, continuationCache);
            selectionPairs.add(new Pair(pair.first(), pair.second(),
                pair.score() + continuation, pair.projection()));
        }
        // An empty list here means either finalistCount was zero or the deadline hit before the
        // first continuation finished.
        if (selectionPairs.isEmpty()) {
            // No continuation was evaluated; fall back to the best simulated pairs.
            selectionPairs.addAll(pairs.stream().limit(Math.min(3, pairs.size())).toList());
        }
        CompetitiveAiMetrics.continuation(first.active().getBattle().getBattleId(),
            selectionPairs.size(), continuationCache.size());
        selectionPairs.sort(Comparator.comparingDouble(Pair::score).reversed());
        List<Pair> finalists = selectionPairs;
        // The seed is fixed for a given battle and turn, so repeating the same search on the same
        // turn draws the same finalist.
        long seedValue = first.active().getBattle().getBattleId().getMostSignificantBits()
            ^ (first.active().getBattle().getTurn() * -7046029254386353131L);
        // Selection is over finalist scores in descending order; the returned index refers into
        // that same sorted list.
        CompetitiveMixedStrategy.Selection mixed = CompetitiveMixedStrategy.select(
            finalists.stream().map(Pair::score).toList(), seedValue,
            CompetitiveRiskPolicy.mode(first.active()));
        Pair chosen = finalists.get(mixed.index());
        CompetitiveAiMetrics.strategy(first.active().getBattle().getBattleId(),
            finalists.size(), mixed.index());
        CoopDebug.traceBattle(first.active().getBattle(),
            String.format(Locale.ROOT,
                "[AI SEARCH] risk=%s responses=%d model=%s plans=%d finalists=%d cache=%d budget=%s | picked #%d p=%.2f | %s",
                CompetitiveRiskPolicy.mode(first.active()).name().toLowerCase(Locale.ROOT),
                replies.size(), CompetitiveOpponentModel.summary(replies), simulatedCount,
                finalists.size(), continuationCache.size(),
                simulationBudgetHit ? "hit" : "ok", mixed.index() + 1,
                mixed.probabilities().get(mixed.index()), finalistsSummary(finalists)));

        // Both slots are applied separately, and the non-short-circuit OR below ensures the second
        // apply runs even when the first already changed something.
        boolean firstChanged = apply(first, chosen.first());
        boolean secondChanged = apply(second, chosen.second());
        CoopDebug.traceBattle(first.active().getBattle(),
            String.format(Locale.ROOT, "[AI PAIR] %s + %s | score %.2f",
                chosen.first().description(), chosen.second().description(), chosen.score()));
        return firstChanged | secondChanged;
    }

    /**
     * Package-visible so other planners can share the same deadline test; a deadline equal to now
     * already counts as expired.
     */
    static boolean budgetExpired(long deadline) {
        return System.nanoTime() >= deadline;
    }

    /**
     * Reports a search with zero plans and a budget hit, so metrics distinguish an early stop from
     * a completed search.
     */
    private static void recordEarlyBudgetStop(Decision first, String stage) {
        CompetitiveAiMetrics.search(first.active().getBattle().getBattleId(), 0, true);
        CoopDebug.traceBattle(first.active().getBattle(),
            "[AI SEARCH] budget hit during " + stage + "; keeping individual legal choices");
    }

    /**
     * Builds a one-line ranking such as "#1 a > p2a + switch > b 7.25", numbered from one in the
     * finalists' sorted order.
     */
    private static String finalistsSummary(List<Pair> pairs) {
        List<String> entries = new ArrayList<>(pairs.size());
        for (int i = 0; i < pairs.size(); i++) {
            Pair pair = pairs.get(i);
            entries.add(String.format(Locale.ROOT, "#%d %s + %s %.2f",
                i + 1, pair.first().description(), pair.second().description(), pair.score()));
        }
        return String.join(" | ", entries);
    }

    /**
     * Move candidates use the evaluator's score plus a battle-intent adjustment for the role and
     * move. Switch candidates use switchScore plus an intent adjustment driven by the health
     * fraction. The merged list is sorted best first and returned unmodifiable.
     */
    private static List<Candidate> candidates(Decision decision,
                                              Map<UUID, DoublesActionEvaluator.PreviousAction> previous,
                                              Map<UUID, Integer> currentTurnByOwner,
                                              Map<String, Integer> moveUses) {
        UUID owner = decision.active().getBattlePokemon().getUuid();
        List<Candidate> candidates = new ArrayList<>();
        // The turn falls back to the battle's current turn when the caller has no entry for this
        // owner; the empty list passes no extra exclusions.
        DoublesActionEvaluator.choices(decision.active(), decision.moveset(),
                previous.get(owner),
                currentTurnByOwner.getOrDefault(owner, decision.active().getBattle().getTurn()),
                moveUses, List.of()).stream()
            .filter(choice -> !choice.rejected())
            .sorted(Comparator.comparingDouble(
                DoublesActionEvaluator.Choice::score).reversed())
            .limit(MAX_CHOICES_PER_SLOT)
            .map(choice -> new MoveCandidate(choice, choice.score()
                + CompetitiveBattleIntent.moveAdjustment(
                    decision.active().getBattle().getBattleId(),
                    decision.active().getBattlePokemon().getEffectedPokemon(),
                    choice.role(), choice.moveName())))
            .forEach(candidates::add);
        // Incoming risk is predicted damage relative to current health, with health floored at one
        // to avoid dividing by zero; 60 predicted damage against 40 health gives 1.5.
        double incomingRisk = DoublesActionEvaluator.predictedIncomingDamage(decision.active())
            / Math.max(1.0, decision.active().getBattlePokemon().getHealth());
        CompetitiveSwitchPlanner.choices(decision.active(), decision.moveset()).stream()
            .limit(3)
            .map(choice -> new SwitchCandidate(choice, switchScore(choice, incomingRisk)
                + CompetitiveBattleIntent.switchAdjustment(
                    decision.active().getBattle().getBattleId(),
                    decision.active().getBattlePokemon().getEffectedPokemon(),
                    decision.active().getBattlePokemon().getHealth()
                        / Math.max(1.0, decision.active().getBattlePokemon().getMaxHealth()))))
            .forEach(candidates::add);
        candidates.sort(Comparator.comparingDouble(Candidate::score).reversed());
        return List.copyOf(candidates);
    }

    /**
     * Pressure and threat are each capped at 2.0, and incoming risk is also capped at 2.0. With
     * pressure 1.0, threat 0.5, hazard 0.25 and risk 0.8 the result is 1.5 + 3.5 - 1.75 - 0.25 +
     * 2.0 = 5.0.
     */
    private static double switchScore(CompetitiveSwitchPlanner.SwitchChoice choice,
                                      double incomingRisk) {
        return 1.5
            + Math.min(2.0, choice.pressure()) * 3.5
            - Math.min(2.0, choice.threat()) * 3.5
            - choice.hazard()
            + Math.min(2.0, incomingRisk) * 2.5;
    }

    private static CompetitiveTurnSimulator.Tactic tactic(Decision decision,
                                                          Candidate candidate) {
        // A switch becomes a SWITCH tactic with no move or target. It carries the switch choice's
        // threat value and the incoming party member for the simulator.
        if (candidate instanceof SwitchCandidate switchCandidate) {
            return new CompetitiveTurnSimulator.Tactic(decision.active(),
                CompetitiveTurnSimulator.Kind.SWITCH, DoublesMoveRoles.Role.OTHER,
                null, null, false, switchCandidate.choice().threat(),
                switchCandidate.choice().pokemon());
        }
        DoublesActionEvaluator.Choice choice = ((MoveCandidate) candidate).choice();
        MoveTemplate template = template(choice);
        // The spread flag is true only when a template was resolved and its profile marks it as
        // spread; move tactics carry zero threat and no switch-in.
        return new CompetitiveTurnSimulator.Tactic(decision.active(),
            CompetitiveTurnSimulator.Kind.MOVE,
            choice.role(), template, choice.targetPnx(),
            template != null && CompetitiveMoveProfile.of(template).spread(), 0.0, null);
    }

    /**
     * Identity keys keep two candidate records that compare equal as separate entries. The lookups
     * in improve use the very same instances, so they still hit.
     */
    private static Map<Candidate, Double> gimmickScores(Decision decision,
                                                        List<Candidate> candidates) {
        Map<Candidate, Double> result = new IdentityHashMap<>();
        for (Candidate candidate : candidates) {
            if (candidate instanceof MoveCandidate moveCandidate) {
                DoublesActionEvaluator.Choice choice = moveCandidate.choice();
                MoveTemplate template = template(choice);
                // The preview response carries only move name and target, with no gimmick, so the
                // planner can judge the gimmick without touching the real response.
                MoveActionResponse preview = new MoveActionResponse(choice.moveName(),
                    choice.targetPnx(), null);
                CompetitiveGimmickPlanner.GimmickPlan gimmick =
                    CompetitiveGimmickPlanner.preview(decision.active(), decision.moveset(),
                        choice.move(), template, preview);
                // A gimmick the planner declines to use contributes nothing, and switches never
                // carry a gimmick score.
                result.put(candidate, gimmick.use() ? gimmick.score() : 0.0);
            } else {
                result.put(candidate, 0.0);
            }
        }
        return result;
    }

    /**
     * Switches are committed only if their prepared response validates; the party member is
     * flagged as switching in before the delegate is replaced.
     */
    private static boolean apply(Decision decision, Candidate candidate) {
        if (candidate instanceof SwitchCandidate switchCandidate) {
            if (!switchCandidate.choice().response().isValid(
                    decision.active(), decision.moveset(), false)) return false;
            switchCandidate.choice().pokemon().setWillBeSwitchedIn(true);
            decision.mutable().setDelegate(switchCandidate.choice().response());
            CompetitiveAiMetrics.switched(decision.active().getBattle().getBattleId());
            return true;
        }
        DoublesActionEvaluator.Choice choice = ((MoveCandidate) candidate).choice();
        // This edits the decision's shared response in place, so the old move, target and gimmick
        // are saved first for restoration.
        MoveActionResponse response = decision.response();
        String oldMove = response.getMoveName();
        String oldTarget = response.getTargetPnx();
        String oldGimmick = response.getGimmickID();
        response.setMoveName(choice.moveName());
        response.setTargetPnx(choice.targetPnx());
        // A response that fails validation is still accepted when the choice leaves its target
        // empty and the move's target kind allows omission at this slot count.
        if (!response.isValid(decision.active(), decision.moveset(), false)
                && !validInferredTarget(decision, choice)) {
            // Restoring all three fields leaves the response exactly as the caller had it when the
            // candidate is rejected.
            response.setMoveName(oldMove);
            response.setTargetPnx(oldTarget);
            response.setGimmickID(oldGimmick);
            return false;
        }
        decision.mutable().setDelegate(response);
        // Reports a change only when the normalized move name or the target differs, so re-picking
        // the same move and target returns false even though the delegate was reset.
        return !DoublesMoveRoles.normalize(oldMove).equals(
                DoublesMoveRoles.normalize(choice.moveName()))
            || !Objects.equals(oldTarget, choice.targetPnx());
    }

    /**
     * True only for a null target on a usable move whose target type may be omitted for the
     * battle's active slot count.
     */
    private static boolean validInferredTarget(Decision decision,
                                               DoublesActionEvaluator.Choice choice) {
        return choice.targetPnx() == null
            && choice.move().canBeUsed()
            && CoordinatedBattleAI.shouldOmitTarget(choice.move().getTarget(),
                CoordinatedBattleAI.activeSlotCount(decision.active().getBattle()));
    }

    /**
     * Synergy is an additive bonus or penalty for how the two chosen actions combine. Move pairs
     * sum every matching rule, so ALLY_POWER with ATTACK on distinct targets scores +4.0.
     */
    private static double synergy(Decision firstDecision, Candidate firstCandidate,
                                  Decision secondDecision, Candidate secondCandidate) {
        if (firstCandidate instanceof SwitchCandidate first
                && secondCandidate instanceof SwitchCandidate second) {
            // Both slots switching the same party member in is never allowed.
            if (firstDecision.active().getActor() == secondDecision.active().getActor()
                    && first.choice().pokemon().getUuid().equals(
                        second.choice().pokemon().getUuid())) return -10_000.0;
            // Two different switches in the same turn carry a small penalty.
            return -0.75;
        }
        if (firstCandidate instanceof SwitchCandidate switchCandidate
                && secondCandidate instanceof MoveCandidate moveCandidate) {
            // The order of slots does not matter for a switch paired with a move; both branches
            // use the same helper.
            return switchMoveSynergy(switchCandidate, moveCandidate.choice());
        }
        if (secondCandidate instanceof SwitchCandidate switchCandidate
                && firstCandidate instanceof MoveCandidate moveCandidate) {
            return switchMoveSynergy(switchCandidate, moveCandidate.choice());
        }

        DoublesActionEvaluator.Choice first = ((MoveCandidate) firstCandidate).choice();
        DoublesActionEvaluator.Choice second = ((MoveCandidate) secondCandidate).choice();
        double score = 0.0;
        // Two slots using the same support role, such as both redirecting, are penalised because
        // the effects overlap.
        if (sameNonAttackRole(first, second)) score -= 5.0;
        if (first.role() == DoublesMoveRoles.Role.ALLY_POWER
                && second.role() == DoublesMoveRoles.Role.ATTACK
                || second.role() == DoublesMoveRoles.Role.ALLY_POWER
                    && first.role() == DoublesMoveRoles.Role.ATTACK) score += 4.0;
        if (first.role() == DoublesMoveRoles.Role.REDIRECTION
                && benefitsFromCover(second.role())
                || second.role() == DoublesMoveRoles.Role.REDIRECTION
                    && benefitsFromCover(first.role())) score += 2.5;
        if (first.role() == DoublesMoveRoles.Role.TEAM_GUARD
                && benefitsFromCover(second.role())
                || second.role() == DoublesMoveRoles.Role.TEAM_GUARD
                    && benefitsFromCover(first.role())) score += 1.5;
        if (first.role() == DoublesMoveRoles.Role.SPEED_CONTROL
                && second.role() == DoublesMoveRoles.Role.ATTACK
                || second.role() == DoublesMoveRoles.Role.SPEED_CONTROL
                    && first.role() == DoublesMoveRoles.Role.ATTACK) score += 1.25;
        // Focus scoring applies only when both slots attack the same explicit target; a null
        // target means automatic targeting and is excluded.
        if (first.role() == DoublesMoveRoles.Role.ATTACK
                && second.role() == DoublesMoveRoles.Role.ATTACK
                && Objects.equals(first.targetPnx(), second.targetPnx())
                && first.targetPnx() != null) {
            score += focusScore(firstDecision.active(), first,
                secondDecision.active(), second);
            // The protection risk is subtracted because a shared target that protects wastes both
            // attacks.
            score -= CompetitivePositionEvaluator.pairProtectionRisk(
                firstDecision.active(), first, second);
        }
        return score;
    }

    private static double switchMoveSynergy(SwitchCandidate switchCandidate,
                                            DoublesActionEvaluator.Choice move) {
        String ability = DoublesMoveRoles.normalize(
            switchCandidate.choice().pokemon().getEffectedPokemon()
                .getAbility().getName());
        // An incoming party member whose ability is one of these five earns a flat bonus. A
        // partner that protects or guards the team the same turn adds a further 0.75, so the best
        // total is 2.0.
        double score = Set.of("intimidate", "drizzle", "drought", "snowwarning",
                "sandstream").contains(ability) ? 1.25 : 0.0;
        if (move.role() == DoublesMoveRoles.Role.PROTECTION
                || move.role() == DoublesMoveRoles.Role.TEAM_GUARD) score += 0.75;
        return score;
    }

    /**
     * ATTACK, OTHER and OTHER_STATUS may repeat freely; every other shared role counts as
     * redundant.
     */
    private static boolean sameNonAttackRole(DoublesActionEvaluator.Choice first,
                                             DoublesActionEvaluator.Choice second) {
        return first.role() == second.role()
            && first.role() != DoublesMoveRoles.Role.ATTACK
            && first.role() != DoublesMoveRoles.Role.OTHER
            && first.role() != DoublesMoveRoles.Role.OTHER_STATUS;
    }

    /**
     * Roles that gain from a partner's redirection or team guard: attacks, setup moves and field
     * control.
     */
    private static boolean benefitsFromCover(DoublesMoveRoles.Role role) {
        return role == DoublesMoveRoles.Role.ATTACK
            || role == DoublesMoveRoles.Role.SETUP
            || role == DoublesMoveRoles.Role.FIELD_CONTROL;
    }

    /**
     * Returns 3.5 when both minimum damages together reliably knock out the target. Otherwise it
     * returns -2.5 for likely overkill and -0.75 in the remaining cases. With target health 100
     * and expected damage 90 plus 70, the sum 160 reaches 150 and gives -2.5.
     */
    private static double focusScore(ActiveBattlePokemon firstActive,
                                     DoublesActionEvaluator.Choice first,
                                     ActiveBattlePokemon secondActive,
                                     DoublesActionEvaluator.Choice second) {
        ActiveBattlePokemon target = findTarget(firstActive, first.targetPnx());
        MoveTemplate firstTemplate = template(first);
        MoveTemplate secondTemplate = template(second);
        // An unknown target, an unresolved move template or an empty slot gets the mild
        // double-target penalty instead of an estimate.
        if (target == null || firstTemplate == null || secondTemplate == null
                || !target.hasPokemon()) return -0.75;
        CompetitiveDamageEstimator.Estimate firstEstimate =
            CompetitivePublicEstimator.ownAttack(firstActive, target, firstTemplate);
        CompetitiveDamageEstimator.Estimate secondEstimate =
            CompetitivePublicEstimator.ownAttack(secondActive, target, secondTemplate);
        // Current health, not max health, is the knockout threshold for both checks below.
        int health = target.getBattlePokemon().getHealth();
        if (CoordinatedBattleAI.reliableCombinedKnockout(
                firstEstimate.minimumDamage(), secondEstimate.minimumDamage(), health,
                firstEstimate.hitChance(), secondEstimate.hitChance())) return 3.5;
        double staggeredValue = firstEstimate.expectedDamage()
            + secondEstimate.expectedDamage();
        return staggeredValue >= health * 1.5 ? -2.5 : -0.75;
    }

    private static MoveTemplate template(DoublesActionEvaluator.Choice choice) {
        // Looks the move up by id first and falls back to its move name, returning null if neither
        // resolves.
        MoveTemplate template = Moves.getByName(choice.move().getId());
        return template != null ? template : Moves.getByName(choice.move().getMove());
    }

    private static ActiveBattlePokemon findTarget(ActiveBattlePokemon attacker,
                                                  String targetPnx) {
        // Linear scan over every active slot; the first one whose PNX equals the target string
        // wins, and null means no match.
        for (ActiveBattlePokemon active : attacker.getBattle().getActivePokemon()) {
            if (Objects.equals(active.getPNX(), targetPnx)) return active;
        }
        return null;
    }

    /**
     * Pairs the slot with the response this planner edits in place and the mutable wrapper whose
     * delegate it replaces.
     */
    record Decision(ActiveBattlePokemon active, ShowdownMoveset moveset,
                    MoveActionResponse response, MutableAIActionResponse mutable) {}

    /**
     * The sealed hierarchy lets tactic, apply and synergy assume any candidate that is not a
     * switch is a move.
     */
    private sealed interface Candidate permits MoveCandidate, SwitchCandidate {
        double score();
        String description();
    }

    private record MoveCandidate(DoublesActionEvaluator.Choice choice, double score)
            implements Candidate {
        @Override public String description() {
            // Null targets are shown as "auto" in traces.
            return choice.moveName() + " > " + Objects.toString(choice.targetPnx(), "auto");
        }
    }

    private record SwitchCandidate(CompetitiveSwitchPlanner.SwitchChoice choice, double score)
            implements Candidate {
        @Override public String description() {
            return "switch > " + choice.pokemon().getName().getString();
        }
    }

    /**
     * A simulated pair keeps its projection so continuation evaluation can reuse it instead of
     * simulating again.
     */
    private record Pair(Candidate first, Candidate second, double score,
                        CompetitiveTurnSimulator.Projection projection) {}

    /**
     * Holds the cheap pre-simulation score used only to rank which pairs get simulated.
     */
    private record SeedPair(Candidate first, Candidate second, double score) {}
}
