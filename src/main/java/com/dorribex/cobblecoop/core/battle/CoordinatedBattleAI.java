/*
 * Wraps another battle AI so that, in co-op battles, each chosen action is copied, has unavailable
 * gimmicks and unusable targets repaired, is checked for legality, and, depending on the trainer
 * AI difficulty, is coordinated with the choices of allied Pokemon on the same side. Outside co-op
 * battles the delegate's answer and its exceptions pass through untouched. Coordination goes
 * through one static TeamPlanner that keeps a TurnPlan per battle and side, holding this turn's
 * planned moves, queued joint decisions, per-Pokemon move history and field-effect expiry turns.
 * The static forget, clear and retain methods are the only code here that removes those per-battle
 * entries.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BagItemActionResponse;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.HealItemActionResponse;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.MoveTarget;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.SwitchActionResponse;
import com.cobblemon.mod.common.battles.Targetable;
import com.cobblemon.mod.common.battles.actor.TrainerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.config.CobbleCoopServerConfig;
import com.dorribex.cobblecoop.core.CoopDebug;
import com.dorribex.cobblecoop.core.CoopSessionManager;
import com.dorribex.cobblecoop.core.model.HandicapSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Wraps the trainer battle AI for co-op battles: choices are validated and,
 * when allied trainer Pokemon share a side, coordinated so they do not waste
 * moves on the same target.
 */
public final class CoordinatedBattleAI implements BattleAI {

    /**
     * Static, so every wrapped AI instance shares it; this shared planner is how the AIs of two
     * trainers on one side see each other's planned moves.
     */
    private static final TeamPlanner TEAM_PLANNER = new TeamPlanner();
    /**
     * Twenty milliseconds in nanoseconds; it is added to the decision start time to form the
     * deadline handed to JointDoublesPlanner.improve.
     */
    private static final long COMPETITIVE_DECISION_BUDGET_NANOS = 20_000_000L;
    /**
     * The wrapped AI. Its choose is used outside co-op and for non-competitive tiers, and health
     * packets are forwarded to it.
     */
    private final BattleAI delegate;

    private CoordinatedBattleAI(BattleAI delegate) {
        this.delegate = delegate;
    }

    /**
     * Wrapping an already wrapped AI returns it unchanged, so choices are never sanitized,
     * recorded with AiChoiceRequestGuard or coordinated twice per request; a nested wrapper would
     * make every request look repeated.
     */
    public static BattleAI wrap(BattleAI ai) {
        return ai instanceof CoordinatedBattleAI ? ai : new CoordinatedBattleAI(ai);
    }

    /**
     * Drops every piece of remembered state for one battle: the planner's side plans plus the
     * request guard, knowledge and intent stores.
     */
    static void forgetBattle(UUID battleId) {
        TEAM_PLANNER.forget(battleId);
        AiChoiceRequestGuard.forget(battleId);
        CompetitiveBattleKnowledge.forget(battleId);
        CompetitiveBattleIntent.forgetBattle(battleId);
    }

    /**
     * Wipes the same four stores for all battles at once.
     */
    static void clearBattleState() {
        TEAM_PLANNER.clear();
        AiChoiceRequestGuard.clear();
        CompetitiveBattleKnowledge.clear();
        CompetitiveBattleIntent.clear();
    }

    /**
     * Keeps only battles the predicate accepts; each store is pruned with the same test so they
     * stay consistent.
     */
    static void retainBattleState(Predicate<UUID> isActive) {
        TEAM_PLANNER.retain(isActive);
        AiChoiceRequestGuard.retain(isActive);
        CompetitiveBattleKnowledge.retain(isActive);
        CompetitiveBattleIntent.retainBattles(isActive);
    }

    /**
     * Steps run in a fixed order: pick the raw choice, sanitize it, make it legal, snapshot it,
     * record the request, then coordinate. Each early return hands back a choice that has already
     * passed ensureLegal or came straight from SafeBattleChoice.
     */
    @Override
    public ShowdownActionResponse choose(
            ActiveBattlePokemon activePokemon,
            PokemonBattle battle,
            BattleSide side,
            ShowdownMoveset moveset,
            boolean wasForced
    ) {
        // Everything below depends on this flag; non-co-op battles use STANDARD and return the
        // delegate's response at the first check after the choice.
        boolean coopBattle = CoopSessionManager.isCoopBattle(battle.getBattleId());
        HandicapSettings.AiDifficulty difficulty = coopBattle
                ? CoopSessionManager.trainerAiDifficulty(battle.getBattleId())
                : HandicapSettings.AiDifficulty.STANDARD;
        // Only read by delegateFallback, to report how long the failed delegate call took.
        long decisionStart = System.nanoTime();
        ShowdownActionResponse resp;
        // The competitive tier never consults the delegate; it starts from the SafeBattleChoice
        // baseline and relies on the planner to improve it.
        if (coopBattle && difficulty == HandicapSettings.AiDifficulty.COMPETITIVE) {
            resp = SafeBattleChoice.choose(activePokemon, moveset, wasForced);
        } else {
            try {
                resp = delegate.choose(activePokemon, battle, side, moveset, wasForced);
            } catch (RuntimeException | LinkageError ex) {
                // Outside co-op the failure is rethrown as is; inside co-op the fallback is
                // returned directly, skipping sanitizing and coordination.
                if (!coopBattle) throw ex;
                return delegateFallback(activePokemon, battle, moveset, wasForced,
                        decisionStart, ex);
            }
        }
        if (!coopBattle) return resp;
        // From here on only the object returned by SafeBattleChoice.copy is changed; resp is not
        // read again.
        ShowdownActionResponse mutable = SafeBattleChoice.copy(resp);
        // Drop gimmicks the moveset does not offer and repair targets the
        // battle would reject.
        if (mutable instanceof MoveActionResponse move) {
            // A failure here is only logged; the possibly half-repaired move still reaches
            // ensureLegal, which replaces it if it is not valid.
            try {
                sanitizeUnsupportedGimmick(activePokemon, battle, moveset, move);
                sanitizeMoveTarget(activePokemon, battle, moveset, move);
            } catch (RuntimeException | LinkageError ex) {
                CobbleCoop.LOGGER.warn(
                        "Competitive AI could not sanitize a choice for battle {} turn {}.",
                        battle.getBattleId(), battle.getTurn(), ex);
            }
        }
        // Legality is settled before the snapshot so legalFallback, used on a repeated request or
        // planner failure, is a valid choice.
        mutable = ensureLegal(activePokemon, battle, moveset, wasForced,
                mutable, "delegate validation");
        // Taken before coordination because the planner mutates the same MoveActionResponse object
        // in place; this copy keeps the pre-planning choice intact.
        ShowdownActionResponse legalFallback = SafeBattleChoice.copy(mutable);
        // The guard is keyed by battle, turn, actor, slot and forced flag; a count above one means
        // this request was already answered.
        int requestCount = AiChoiceRequestGuard.record(
                battle.getBattleId(), battle.getTurn(),
                activePokemon.getActor().getUuid(), activePokemon.getPNX(), wasForced);
        // A repeated competitive request returns the earlier legal choice without running the
        // planner, so the slot is not queued into this turn's plan again.
        if (difficulty == HandicapSettings.AiDifficulty.COMPETITIVE && requestCount > 1) {
            CobbleCoop.LOGGER.warn(
                    "Competitive AI bypassed repeated request {} in battle {} turn {} for {}.",
                    requestCount, battle.getBattleId(), battle.getTurn(), activeName(activePokemon));
            CoopDebug.traceBattle(battle, "[AI FALLBACK] " + activeName(activePokemon)
                    + " | repeated request | keep legal choice");
            return legalFallback;
        }
        // Standard difficulty only coordinates when a second trainer shares
        // this side.
        if (difficulty == HandicapSettings.AiDifficulty.STANDARD
                && !hasTrainerPartner(side)) {
            return mutable;
        }
        // Switches, items and other non-move actions are only traced; coordination works on moves
        // alone.
        if (!(mutable instanceof MoveActionResponse move)) {
            try {
                CoopDebug.traceBattle(battle, nonMoveLog(activePokemon, battle, mutable, wasForced));
            } catch (RuntimeException | LinkageError ex) {
                CobbleCoop.LOGGER.debug("Could not format a trainer AI debug action.", ex);
            }
            return mutable;
        }
        // With coordination disabled or on a forced request a non-competitive plan is built only
        // for the debug trace; the move goes back unchanged.
        if (!CobbleCoopServerConfig.coordinatedTrainerAI() || wasForced) {
            try {
                PlannedMove proposal = plan(
                        activePokemon, move, selectedMove(move, moveset), false);
                CoopDebug.traceBattle(battle, TeamPlanner.proposalLog(battle, activePokemon, proposal));
                CoopDebug.traceBattle(battle, TeamPlanner.finalLog(battle, proposal, "KEEP",
                        wasForced ? "forced request" : "team coordination is disabled"));
            } catch (RuntimeException | LinkageError ex) {
                CobbleCoop.LOGGER.debug("Could not format a trainer AI debug move.", ex);
            }
            return mutable;
        }
        // The planner may replace the wrapper's delegate with a switch or mutate the move itself,
        // so its result is validated once more.
        try {
            MutableAIActionResponse mutableResponse = new MutableAIActionResponse(move);
            ShowdownActionResponse coordinated = TEAM_PLANNER.coordinate(
                    activePokemon, battle, side, moveset, move, mutableResponse, difficulty);
            return ensureLegal(activePokemon, battle, moveset, wasForced,
                    coordinated, "final validation");
        } catch (RuntimeException | LinkageError ex) {
            // legalFallback is used rather than mutable because the planner may have left the move
            // half changed before failing.
            CobbleCoop.LOGGER.warn(
                    "Trainer team coordination could not inspect an AI choice; preserving the original choice.",
                    ex);
            return ensureLegal(activePokemon, battle, moveset, wasForced,
                    legalFallback, "planner failure");
        }
    }

    /**
     * Used only when the delegate throws in a co-op battle; the fallback comes from
     * SafeBattleChoice and is logged with the cause.
     */
    private static ShowdownActionResponse delegateFallback(
            ActiveBattlePokemon active, PokemonBattle battle, ShowdownMoveset moveset,
            boolean wasForced, long decisionStart, Throwable cause) {
        ShowdownActionResponse fallback =
                SafeBattleChoice.choose(active, moveset, wasForced);
        // Nanoseconds become microseconds and are clamped at zero: 2,500,000 ns elapsed logs as
        // 2500 us.
        long elapsed = Math.max(0L, (System.nanoTime() - decisionStart) / 1_000L);
        CobbleCoop.LOGGER.error(
                "Competitive AI fallback in battle {} turn {} after delegate failure ({} us): {}.",
                battle.getBattleId(), battle.getTurn(), elapsed,
                SafeBattleChoice.describe(fallback), cause);
        CoopDebug.traceBattle(battle, "[AI FALLBACK] " + activeName(active)
                + " | delegate error | " + SafeBattleChoice.describe(fallback));
        return fallback;
    }

    /**
     * Returns the same response object when it is valid; otherwise a new safe choice, with source
     * naming the stage in the warning and trace.
     */
    private static ShowdownActionResponse ensureLegal(
            ActiveBattlePokemon active, PokemonBattle battle, ShowdownMoveset moveset,
            boolean wasForced, ShowdownActionResponse response, String source) {
        if (SafeBattleChoice.isValid(response, active, moveset, wasForced)) return response;
        ShowdownActionResponse fallback =
                SafeBattleChoice.choose(active, moveset, wasForced);
        CobbleCoop.LOGGER.warn(
                "Competitive AI replaced an invalid response in battle {} turn {} ({}): {} -> {}.",
                battle.getBattleId(), battle.getTurn(), source,
                SafeBattleChoice.describe(response), SafeBattleChoice.describe(fallback));
        CoopDebug.traceBattle(battle, "[AI FALLBACK] " + activeName(active)
                + " | " + source + " | " + SafeBattleChoice.describe(fallback));
        return fallback;
    }

    /**
     * Never throws, so it can be used inside error-handling paths; empty slots are shown by their
     * PNX.
     */
    private static String activeName(ActiveBattlePokemon active) {
        if (active == null) return "unknown Pokemon";
        try {
            return active.hasPokemon() ? active.getBattlePokemon().getName().getString()
                    : active.getPNX();
        } catch (RuntimeException | LinkageError ex) {
            return "unknown Pokemon";
        }
    }

    /**
     * Health updates go straight to the delegate; the wrapper keeps no health state of its own.
     */
    @Override
    public void onHealthChange(BattleHealthChangePacket packet) {
        delegate.onHealthChange(packet);
    }

    /**
     * Clears a requested gimmick that the moveset does not offer.
     */
    private static void sanitizeUnsupportedGimmick(
            ActiveBattlePokemon active, PokemonBattle battle, ShowdownMoveset moveset,
            MoveActionResponse move) {
        String gimmickId = move.getGimmickID();
        // A null or blank id means no gimmick was requested, so there is nothing to check.
        if (gimmickId == null || gimmickId.isBlank()) return;
        // The match in gimmickAvailable ignores case, so an id differing only in letter case still
        // counts as offered.
        if (!gimmickAvailable(moveset, gimmickId)) {
            move.setGimmickID(null);
            String name = active.hasPokemon()
                    ? active.getBattlePokemon().getName().getString() : "empty slot";
            CoopDebug.traceBattle(battle, "[AI BLOCK] " + active.getActor().getName().getString()
                    + "/" + name + " requested unavailable gimmick: " + gimmickId);
        }
    }

    /**
     * Repairs a target the battle would reject: drops targets that should be omitted, leaves
     * ally-aimed moves and valid foe targets alone, and otherwise tries each legal living foe in a
     * rotated order. If no foe makes the move valid, the original target is restored and
     * ensureLegal deals with it.
     */
    private static void sanitizeMoveTarget(ActiveBattlePokemon active, PokemonBattle battle,
                                           ShowdownMoveset moveset, MoveActionResponse move) {
        InBattleMove inBattleMove = selectedMove(move, moveset);
        // A move not found in the moveset gives no target information, so the choice is left for
        // ensureLegal.
        if (inBattleMove == null) return;
        List<Targetable> legalTargets = inBattleMove.getTargets(active);
        int slotCount = activeSlotCount(battle);
        // For example with two active Pokemon every target is cleared, and with four a spread move
        // loses its target while a single-target move keeps it.
        if (shouldOmitTarget(inBattleMove.getTarget(), slotCount)) {
            if (move.getTargetPnx() != null) {
                CoopDebug.traceBattle(battle, "[AI TARGET] " + move.getMoveName()
                        + " cleared redundant target " + move.getTargetPnx());
                move.setTargetPnx(null);
            }
            return;
        }
        ActiveBattlePokemon selected = findActive(battle, move.getTargetPnx());
        boolean allyMove = allowsFriendlyTarget(moveTemplate(move, inBattleMove), inBattleMove);
        // Ally-support moves may aim at friends on purpose, so the friendly-target check below
        // must not run for them.
        if (allyMove) return;
        boolean friendly = selected != null && active.isAllied(selected);
        // A living enemy target that keeps the move valid needs no repair.
        if (selected != null && !friendly && selected.isAlive() && selected.hasPokemon()
                && move.isValid(active, moveset, false)) {
            return;
        }

        // Only living foes with a Pokemon that the move can reach are candidates.
        List<ActiveBattlePokemon> fallbacks = new ArrayList<>();
        if (legalTargets != null) {
            for (Targetable candidate : legalTargets) {
                if (candidate instanceof ActiveBattlePokemon target
                        && !active.isAllied(target) && target.isAlive()
                        && target.hasPokemon()) {
                    fallbacks.add(target);
                }
            }
        }
        // Sorting by PNX gives every ally the same candidate order, which the rotation below
        // relies on.
        fallbacks.sort(Comparator.comparing(ActiveBattlePokemon::getPNX));
        // Allies, this Pokemon included, are sorted by PNX so each has a stable index for the
        // rotation.
        List<ActiveBattlePokemon> allies = new ArrayList<>();
        for (ActiveBattlePokemon ally : battle.getActivePokemon()) {
            if (active.isAllied(ally) && ally.isAlive() && ally.hasPokemon()) {
                allies.add(ally);
            }
        }
        allies.sort(Comparator.comparing(ActiveBattlePokemon::getPNX));
        // If this Pokemon is missing from the list, indexOf gives -1, which balancedRepairIndex
        // treats as index 0.
        int rotation = balancedRepairIndex(allies.indexOf(active), fallbacks.size());
        // Tries each candidate once, wrapping round; e.g. rotation 1 with two foes tries the
        // second foe, then the first.
        for (int offset = 0; offset < fallbacks.size(); offset++) {
            ActiveBattlePokemon fallback =
                    fallbacks.get((rotation + offset) % fallbacks.size());
            String previous = move.getTargetPnx();
            move.setTargetPnx(fallback.getPNX());
            if (move.isValid(active, moveset, false)) {
                CoopDebug.traceBattle(battle, "[AI TARGET] repaired "
                        + (friendly ? "friendly" : "invalid") + " target "
                        + previous + " for " + move.getMoveName()
                        + " > " + fallback.getPNX());
                return;
            }
            // The previous target is put back before the next try so a failed candidate never
            // stays on the move.
            move.setTargetPnx(previous);
        }
    }

    /**
     * Starts the repair search at an offset given by the ally's slot, so
     * allies whose targets need repair do not all collapse onto the first
     * legal opponent.
     */
    static int balancedRepairIndex(int allyIndex, int fallbackCount) {
        // The zero guard avoids floorMod by zero, which throws ArithmeticException.
        if (fallbackCount <= 0) return 0;
        // Negative indexes are clamped to zero first; e.g. ally index 3 with two fallbacks starts
        // at 3 mod 2 = 1.
        return Math.floorMod(Math.max(0, allyIndex), fallbackCount);
    }

    /**
     * A target index is only kept for single-slot moves while more than two
     * Pokemon are active; in every other case the target is dropped.
     */
    static boolean shouldOmitTarget(MoveTarget target, int activeSlotCount) {
        // These targets name one Pokemon; spread, side and self targets do not.
        boolean oneSlotMove = target == MoveTarget.any || target == MoveTarget.normal
                || target == MoveTarget.adjacentAlly
                || target == MoveTarget.adjacentAllyOrSelf
                || target == MoveTarget.adjacentFoe;
        // A single-target move with four active keeps its target; with two or fewer active, or any
        // spread move, the target is dropped.
        return !oneSlotMove || activeSlotCount <= 2;
    }

    static int activeSlotCount(PokemonBattle battle) {
        int count = 0;
        // Counts every entry the battle reports, whatever it holds, by iterating because only
        // iteration is used on this collection.
        for (ActiveBattlePokemon ignored : battle.getActivePokemon()) count++;
        return count;
    }

    /**
     * Ally-support roles and ally-side move targets may deliberately aim at a
     * friendly Pokemon, so their targets are left alone.
     */
    private static boolean allowsFriendlyTarget(MoveTemplate template, InBattleMove inBattleMove) {
        // Ally healing and ally power roles pass first regardless of the move's declared target
        // type.
        DoublesMoveRoles.Role role = DoublesMoveRoles.classify(template);
        if (role == DoublesMoveRoles.Role.ALLY_HEAL || role == DoublesMoveRoles.Role.ALLY_POWER) {
            return true;
        }
        MoveTarget target = inBattleMove.getTarget();
        return target == MoveTarget.allies || target == MoveTarget.allySide
                || target == MoveTarget.allyTeam || target == MoveTarget.adjacentAlly
                || target == MoveTarget.adjacentAllyOrSelf
                || target == MoveTarget.self;
    }

    static boolean gimmickAvailable(ShowdownMoveset moveset, String gimmickId) {
        // False for a null moveset or id; otherwise true when any offered gimmick id equals the
        // request ignoring case.
        return moveset != null && gimmickId != null && moveset.getGimmicks().stream()
                .anyMatch(gimmick -> gimmick.getId().equalsIgnoreCase(gimmickId));
    }

    // True when at least two trainer actors share the side.
    private static boolean hasTrainerPartner(BattleSide side) {
        int trainers = 0;
        for (BattleActor actor : side.getActors()) {
            // Only TrainerBattleActor instances count, and the loop stops at the second one.
            if (actor instanceof TrainerBattleActor && ++trainers >= 2) return true;
        }
        return false;
    }

    /**
     * Builds one debug line for switches, bag items, heal items or any other action type, marking
     * forced requests.
     */
    private static String nonMoveLog(ActiveBattlePokemon active, PokemonBattle battle,
                                     ShowdownActionResponse response, boolean forced) {
        String action;
        if (response instanceof SwitchActionResponse switchResponse) {
            BattlePokemon incoming = null;
            // The incoming Pokemon is looked up by UUID in the actor's own list; if it is not
            // found the raw id is printed instead of a name.
            for (BattlePokemon pokemon : active.getActor().getPokemonList()) {
                if (pokemon.getUuid().equals(switchResponse.getNewPokemonId())) {
                    incoming = pokemon;
                    break;
                }
            }
            String incomingName = incoming == null
                    ? String.valueOf(switchResponse.getNewPokemonId())
                    : incoming.getName().getString() + " " + switchResponse.getNewPokemonId();
            action = "switch > " + incomingName;
        } else if (response instanceof BagItemActionResponse bagResponse) {
            String targetName = bagResponse.getTarget() == null
                    ? "unknown target" : bagResponse.getTarget().getName().getString();
            action = "item " + bagResponse.getBagItem().getItemName() + " > " + targetName;
        } else if (response instanceof HealItemActionResponse healResponse) {
            action = "heal " + healResponse.getItem();
        } else {
            action = response.getType() + " (" + response.getClass().getSimpleName() + ")";
        }
        return String.format(Locale.ROOT, "[AI T%d] %s/%s: %s%s",
                battle.getTurn(), active.getActor().getName().getString(),
                active.hasPokemon()
                        ? active.getBattlePokemon().getName().getString() : "empty slot",
                action, forced ? " [forced]" : "");
    }

    /**
     * Whether the second move should be redirected away from the first move's
     * target under the non-competitive coordination rules.
     */
    static boolean shouldRedirect(PlannedMove first, PlannedMove second) {
        // Uses the non-competitive rules, so major status overlap and likely-knockout estimates
        // are not considered.
        return coordinationReason(first, second, false).redirects();
    }

    static boolean majorStatusesConflict(String earlierMove, String laterMove) {
        // Both must be major status moves; in competitive mode they conflict even when the move
        // names differ.
        return StatusMoveRules.isMajorStatusMove(earlierMove)
                && StatusMoveRules.isMajorStatusMove(laterMove);
    }

    /**
     * A damaging choice is replaced when it has no guaranteed damage or the
     * candidate deals clearly more.
     */
    static boolean shouldReplaceDamagingChoice(
            double currentDamage, double currentMinimumDamage,
            double candidateDamage) {
        // With current damage 40 and minimum 30, a candidate of 41.4 is rejected and 41.5 replaces
        // it; a current minimum of 0 always allows replacement.
        return currentMinimumDamage == 0.0
                || candidateDamage >= currentDamage + 1.5;
    }

    /**
     * Two attacks only count as a combined knockout when both are accurate and
     * their minimum damage together covers the target's health.
     */
    static boolean reliableCombinedKnockout(
            double firstMinimum, double secondMinimum, int targetHealth,
            double firstHitChance, double secondHitChance) {
        // Minima of 60 and 45 against 100 HP with hit chances 0.95 and 0.9 qualify; a hit chance
        // of 0.89, or zero target health, does not.
        return targetHealth > 0 && firstMinimum > 0.0 && secondMinimum > 0.0
                && firstHitChance >= 0.9 && secondHitChance >= 0.9
                && firstMinimum + secondMinimum >= targetHealth;
    }

    /**
     * Compares an earlier planned ally move with the new one and names why, if at all, the new one
     * should change target; the checks run in order, so status duplication wins over overkill and
     * overkill over damage splitting.
     */
    private static CoordinationReason coordinationReason(
            PlannedMove first, PlannedMove second, boolean competitive) {
        // Objects.equals makes two targetless moves count as sharing a target, since both PNX
        // values are null.
        if (first == null || second == null || !Objects.equals(first.targetPnx(), second.targetPnx())) {
            return CoordinationReason.NONE;
        }
        // In any tier two identical non-stacking status moves conflict; in competitive mode any
        // two major status moves do.
        if ((competitive && majorStatusesConflict(first.moveName(), second.moveName()))
                || (first.nonStackingStatus() && second.nonStackingStatus()
                && first.moveName().equals(second.moveName()))) {
            // If the ally's move lands first, the new one is redirected; if the new one lands
            // first it is kept and the ally is said to act later.
            return actsBefore(first, second) ? CoordinationReason.DUPLICATE_STATUS
                    : CoordinationReason.ALLY_ACTS_LATER;
        }
        // Without competitive estimates, overkill means the ally's estimate is at least 115% of
        // target health: 115 against 100 HP qualifies. An unknown target has health
        // Integer.MAX_VALUE, so this branch never fires for it.
        if ((competitive && first.likelyKnockout())
                || (!competitive && first.estimatedDamage() >= first.targetHealth() * 1.15)) {
            return actsBefore(first, second) ? CoordinationReason.LIKELY_OVERKILL
                    : CoordinationReason.ALLY_ACTS_LATER;
        }
        // Two damaging attacks on one target stay together only when their combined minimum
        // reliably knocks it out; otherwise the second is told to split pressure.
        if (first.role() == DoublesMoveRoles.Role.ATTACK
                && second.role() == DoublesMoveRoles.Role.ATTACK
                && first.estimatedDamage() > 0.0 && second.estimatedDamage() > 0.0) {
            return reliableCombinedKnockout(first.minimumDamage(), second.minimumDamage(),
                    second.targetHealth(), first.hitChance(), second.hitChance())
                    ? CoordinationReason.COMBINED_KNOCKOUT : CoordinationReason.SPLIT_PRESSURE;
        }
        return CoordinationReason.NONE;
    }

    /**
     * Higher priority acts first; on equal priority strictly higher speed does, so a speed tie
     * counts as the ally acting later.
     */
    private static boolean actsBefore(PlannedMove first, PlannedMove second) {
        return first.priority() > second.priority()
                || (first.priority() == second.priority() && first.speed() > second.speed());
    }

    /**
     * Builds the snapshot used for coordination. In competitive mode damage, minimum damage,
     * knockout, effectiveness and hit chance come from the public estimator; otherwise the rough
     * formula gives damage, minimum equals expected and effectiveness and hit chance default to
     * 1.0.
     */
    private static PlannedMove plan(ActiveBattlePokemon active, MoveActionResponse response,
                                    InBattleMove inBattle, boolean competitive) {
        ActiveBattlePokemon target = findActive(active.getBattle(), response.getTargetPnx());
        MoveTemplate template = moveTemplate(response, inBattle);
        String moveName = normalizeMoveName(response.getMoveName());
        boolean nonStackingStatus = StatusMoveRules.isNonStackingStatusMove(moveName);
        boolean majorStatus = StatusMoveRules.isMajorStatusMove(moveName);
        // The estimator runs only when both sides of the attack hold a Pokemon; otherwise estimate
        // is null and the fallback formula is used.
        CompetitiveDamageEstimator.Estimate estimate = competitive && target != null
                && active.hasPokemon() && target.hasPokemon()
                ? CompetitivePublicEstimator.ownAttack(active, target, template) : null;
        double damage = estimate == null
                ? estimateDamage(active, target, template) : estimate.expectedDamage();
        double certainDamage = estimate == null ? damage : estimate.minimumDamage();
        // An unknown or empty target gets Integer.MAX_VALUE health so the overkill and
        // combined-knockout checks cannot fire against it.
        int targetHealth = target == null || !target.hasPokemon()
                ? Integer.MAX_VALUE : target.getBattlePokemon().getHealth();
        int priority = competitive
                ? CompetitiveTurnOrder.priority(active, template)
                : template == null ? 0 : template.getPriority();
        int speed;
        // Empty slots get speed zero, so any ally with a Pokemon and equal priority acts before
        // them.
        if (!active.hasPokemon()) {
            speed = 0;
        } else if (competitive) {
            speed = CompetitiveTurnOrder.orderedSpeed(active);
        } else {
            speed = active.getBattlePokemon().getEffectedPokemon().getSpeed();
        }
        // For an empty slot the actor UUID stands in as pokemonId; that id keys the plan's move
        // list, history and first-seen turns.
        return new PlannedMove(active.getActor().getUuid(),
                active.hasPokemon() ? active.getBattlePokemon().getUuid()
                        : active.getActor().getUuid(),
                moveName, DoublesMoveRoles.classify(template), response.getTargetPnx(), damage,
                certainDamage, targetHealth, nonStackingStatus, majorStatus,
                estimate != null && estimate.likelyKnockout(targetHealth),
                estimate == null ? 1.0 : estimate.effectiveness(),
                estimate == null ? 1.0 : estimate.hitChance(), priority, speed);
    }

    private static double estimateDamage(ActiveBattlePokemon attacker,
                                         ActiveBattlePokemon target,
                                         MoveTemplate template) {
        // By operator precedence the accuracy test reads accuracy above 0 and below 80, so moves
        // with accuracy 0 or at least 80 are estimated and those in between give zero.
        if (target == null || !attacker.hasPokemon() || !target.hasPokemon()
                || template == null || template.getPower() <= 0.0 || template.getAccuracy() > 0.0
                && template.getAccuracy() < 80.0) {
            return 0.0;
        }
        Pokemon source = attacker.getBattlePokemon().getEffectedPokemon();
        Pokemon defender = target.getBattlePokemon().getEffectedPokemon();
        boolean special = "special".equalsIgnoreCase(template.getDamageCategory().getName());
        // Stats are clamped to at least 1 so a zero defence cannot divide by zero.
        double attack = Math.max(1, special ? source.getSpecialAttack() : source.getAttack());
        double defense = Math.max(1, special ? defender.getSpecialDefence() : defender.getDefence());
        // Conservative pressure estimate, not an exact damage roll.
        return ((((2.0 * source.getLevel()) / 5.0) + 2.0) * template.getPower() * attack / defense
                / 50.0 + 2.0) * 0.75;
    }

    /**
     * Tries the response's move name first, then the moveset entry's id, then its move field; null
     * if none resolves.
     */
    private static MoveTemplate moveTemplate(MoveActionResponse response, InBattleMove inBattle) {
        MoveTemplate template = Moves.getByName(response.getMoveName());
        if (template == null && inBattle != null) template = Moves.getByName(inBattle.getId());
        if (template == null && inBattle != null) template = Moves.getByName(inBattle.getMove());
        return template;
    }

    private static InBattleMove selectedMove(MoveActionResponse response, ShowdownMoveset moveset) {
        String selectedName = normalizeMoveName(response.getMoveName());
        // Names are compared after normalizing, so the response and moveset may spell the move
        // differently in case, spaces or hyphens.
        for (InBattleMove candidate : moveset.getMoves()) {
            if (selectedName.equals(normalizeMoveName(candidate.getId()))
                    || selectedName.equals(normalizeMoveName(candidate.getMove()))) return candidate;
        }
        return null;
    }

    /**
     * Null or blank PNX gives null; otherwise an exact PNX match among active slots.
     */
    private static ActiveBattlePokemon findActive(PokemonBattle battle, String pnx) {
        if (pnx == null || pnx.isBlank()) return null;
        for (ActiveBattlePokemon candidate : battle.getActivePokemon()) {
            if (pnx.equals(candidate.getPNX())) return candidate;
        }
        return null;
    }

    private static String normalizeMoveName(String moveName) {
        // Lower-cases with Locale.ROOT and strips spaces and hyphens: "Will-O-Wisp" becomes
        // "willowisp"; null becomes the empty string.
        return moveName == null ? "" : moveName.toLowerCase(Locale.ROOT)
                .replace(" ", "").replace("-", "");
    }

    /**
     * One planned move of one Pokemon for the current turn, with the estimates, turn-order values
     * and status flags that coordinationReason and the logs read.
     */
    record PlannedMove(UUID actorId, UUID pokemonId, String moveName, DoublesMoveRoles.Role role,
                        String targetPnx, double estimatedDamage, double minimumDamage,
                        int targetHealth, boolean nonStackingStatus, boolean majorStatus,
                        boolean likelyKnockout, double effectiveness, double hitChance,
                        int priority, int speed) {}

    /**
     * Side 0 for the battle's first side and 1 for any other.
     */
    private record BattleSideKey(UUID battleId, int side) {}

    /**
     * The redirects flag decides whether the second move is retargeted; logText appears in the
     * debug trace.
     */
    private enum CoordinationReason {
        NONE(false, "clear"),
        COMBINED_KNOCKOUT(false, "combined KO"),
        SPLIT_PRESSURE(true, "split pressure"),
        ALLY_ACTS_LATER(false, "ally acts later"),
        DUPLICATE_STATUS(true, "duplicate status"),
        LIKELY_OVERKILL(true, "ally likely KOs");

        private final boolean redirects;
        private final String logText;

        CoordinationReason(boolean redirects, String logText) {
            this.redirects = redirects;
            this.logText = logText;
        }

        boolean redirects() { return redirects; }
        String logText() { return logText; }
    }

    private static final class TeamPlanner {
        /**
         * Each TurnPlan also serves as the lock for its battle side, so the map is concurrent
         * while a plan's contents are only touched under that lock.
         */
        private final Map<BattleSideKey, TurnPlan> plans = new ConcurrentHashMap<>();

        ShowdownActionResponse coordinate(ActiveBattlePokemon active, PokemonBattle battle,
                                          BattleSide side, ShowdownMoveset moveset,
                                          MoveActionResponse original, MutableAIActionResponse response,
                                          HandicapSettings.AiDifficulty difficulty) {
            BattleSideKey key = new BattleSideKey(
                    battle.getBattleId(), side == battle.getSide1() ? 0 : 1);
            // Two allies on one side deciding at once are serialized, while other sides and
            // battles proceed independently.
            synchronized (plans.computeIfAbsent(key, ignored -> new TurnPlan())) {
                return coordinateLocked(active, battle, side, moveset, original, response, difficulty);
            }
        }

        void forget(UUID battleId) {
            // Removes plans for both sides of the given battle.
            plans.keySet().removeIf(key -> key.battleId().equals(battleId));
        }

        void clear() {
            plans.clear();
        }

        void retain(Predicate<UUID> isActive) {
            plans.keySet().removeIf(key -> !isActive.test(key.battleId()));
        }

        private ShowdownActionResponse coordinateLocked(
                ActiveBattlePokemon active, PokemonBattle battle, BattleSide side,
                ShowdownMoveset moveset, MoveActionResponse original,
                MutableAIActionResponse response, HandicapSettings.AiDifficulty difficulty) {
            // Start time for the competitive decision metric and the joint planner deadline.
            long started = System.nanoTime();
            // Any non-standard tier uses competitive estimates and retargeting; only COMPETITIVE
            // also syncs knowledge, considers switches and plans allies jointly.
            boolean competitive = difficulty != HandicapSettings.AiDifficulty.STANDARD;
            boolean strategic = difficulty == HandicapSettings.AiDifficulty.COMPETITIVE;
            boolean jointDecisionReady = false;
            if (strategic) {
                CompetitiveBattleKnowledge.sync(battle);
            }
            BattleSideKey key = new BattleSideKey(
                    battle.getBattleId(), side == battle.getSide1() ? 0 : 1);
            // Same entry the caller locked on, since the key is built the same way.
            TurnPlan plan = plans.computeIfAbsent(key, ignored -> new TurnPlan());
            // The first call on a new turn clears this turn's moves and queued decisions and moves
            // last turn's records into history; the turn starts at Integer.MIN_VALUE, so the first
            // call always resets.
            if (plan.turn != battle.getTurn()) {
                plan.turn = battle.getTurn();
                plan.moves.clear();
                plan.pending.clear();
                plan.history.putAll(plan.thisTurn);
                plan.thisTurn.clear();
            }
            InBattleMove inBattle = selectedMove(original, moveset);
            if (competitive && inBattle != null) {
                if (strategic) {
                    // May rewrite the move name and target on original and returns the moveset
                    // entry for the action now chosen.
                    inBattle = improveCompetitiveAction(
                            active, moveset, inBattle, original, battle, plan);
                    // Switching is only considered when at most one allied Pokemon is active.
                    CompetitiveSwitchPlanner.SwitchChoice switchChoice =
                            alliedActiveCount(active) <= 1
                            ? CompetitiveSwitchPlanner.choose(active, moveset, original) : null;
                    if (switchChoice != null) {
                        // A switch leaves no move to plan jointly, so every queued decision is
                        // dropped.
                        plan.pending.clear();
                        CoopDebug.traceBattle(battle, String.format(Locale.ROOT,
                                "[AI SWITCH] %s > %s | score %.2f > %.2f | pressure %.2f threat %.2f hazards %.2f",
                                active.getBattlePokemon().getName().getString(),
                                switchChoice.pokemon().getName().getString(),
                                switchChoice.currentScore(), switchChoice.score(),
                                switchChoice.pressure(), switchChoice.threat(),
                                switchChoice.hazard()));
                        CompetitiveAiMetrics.switched(battle.getBattleId());
                        CompetitiveAiMetrics.decision(
                                battle.getBattleId(), System.nanoTime() - started);
                        // The wrapper now carries the switch; it is returned without adding a
                        // PlannedMove.
                        response.setDelegate(switchChoice.response());
                        return response;
                    }
                }
                // Every non-standard tier retargets status and damaging moves.
                improveStrategicStatusTarget(active, moveset, inBattle, original, battle);
                improveStrategicTarget(active, moveset, inBattle, original, battle);
                if (strategic) {
                    // Collect the allied decisions of this turn; once all are
                    // known they are planned jointly and the gimmick goes to
                    // the best-scoring one.
                    plan.pending.removeIf(decision -> decision.active().hasPokemon()
                            && decision.active().getBattlePokemon().getUuid()
                                    .equals(active.getBattlePokemon().getUuid()));
                    plan.pending.add(new JointDoublesPlanner.Decision(
                            active, moveset, original, response));
                    // Two allies active means wait for both decisions; one means plan at once.
                    // alliedActiveCount never returns less than one.
                    int expectedDecisions = Math.min(2, alliedActiveCount(active));
                    if (plan.pending.size() >= expectedDecisions) {
                        // A list of one still goes through gimmick assignment below; only a pair
                        // goes through JointDoublesPlanner.
                        List<JointDoublesPlanner.Decision> joint =
                                List.copyOf(plan.pending.subList(0, expectedDecisions));
                        if (joint.size() == 2) {
                            // A true result makes the pairwise check below skip, because the pair
                            // was already planned together.
                            jointDecisionReady = JointDoublesPlanner.improve(
                                    joint, plan.history, plan.firstSeenTurns,
                                    plan.fieldEffects,
                                    started + COMPETITIVE_DECISION_BUDGET_NANOS);
                        }
                        // Clear every gimmick so only the best-scoring decision
                        // gets one.
                        for (JointDoublesPlanner.Decision decision : joint) {
                            decision.response().setGimmickID(null);
                        }
                        JointDoublesPlanner.Decision bestGimmick = null;
                        CompetitiveGimmickPlanner.GimmickPlan bestPlan = null;
                        // Only move decisions the moveset can resolve are previewed; ties keep the
                        // earlier decision.
                        for (JointDoublesPlanner.Decision decision : joint) {
                            if (!(decision.mutable().delegate()
                                    instanceof MoveActionResponse)) continue;
                            InBattleMove selectedJointMove = selectedMove(
                                    decision.response(), decision.moveset());
                            if (selectedJointMove == null) continue;
                            CompetitiveGimmickPlanner.GimmickPlan candidate =
                                    CompetitiveGimmickPlanner.preview(
                                            decision.active(), decision.moveset(),
                                            selectedJointMove,
                                            moveTemplate(decision.response(), selectedJointMove),
                                            decision.response());
                            if (candidate.use() && (bestPlan == null
                                    || candidate.score() > bestPlan.score())) {
                                bestPlan = candidate;
                                bestGimmick = decision;
                            }
                        }
                        // At most one decision gets its gimmick back, and only when its preview
                        // says to use it.
                        if (bestGimmick != null) {
                            CompetitiveGimmickPlanner.applyPlan(
                                    bestGimmick.active(), battle, bestGimmick.moveset(),
                                    bestGimmick.response(), bestPlan);
                        }
                        for (JointDoublesPlanner.Decision decision : joint) {
                            // Each queued decision is validated with wasForced false and its
                            // wrapper gets the accepted response, which may be a safe replacement.
                            ShowdownActionResponse accepted = ensureLegal(
                                    decision.active(), battle, decision.moveset(), false,
                                    decision.mutable().delegate(), "joint plan validation");
                            decision.mutable().setDelegate(accepted);
                            // Re-plans moves already stored for these Pokemon so later allies
                            // compare against the final choices.
                            plan.refresh(decision, decision.mutable().delegate()
                                    instanceof MoveActionResponse
                                    ? selectedMove(decision.response(), decision.moveset()) : null,
                                    battle.getTurn());
                        }
                        plan.pending.clear();
                        // Looked up again because the joint planner may have changed the move name
                        // on original.
                        inBattle = selectedMove(original, moveset);
                    }
                }
            }
            // A switch chosen by the joint plan ends here with a trace and metric, without adding
            // a PlannedMove.
            if (strategic && response.delegate() instanceof SwitchActionResponse switchResponse) {
                BattlePokemon incoming = null;
                for (BattlePokemon pokemon : active.getActor().getPokemonList()) {
                    if (pokemon.getUuid().equals(switchResponse.getNewPokemonId())) {
                        incoming = pokemon;
                        break;
                    }
                }
                CoopDebug.traceBattle(battle, "[AI SWITCH] pair > "
                        + (incoming == null
                        ? String.valueOf(switchResponse.getNewPokemonId())
                        : incoming.getName().getString()));
                CompetitiveAiMetrics.decision(battle.getBattleId(), System.nanoTime() - started);
                return response;
            }
            PlannedMove planned = plan(active, original, inBattle, competitive);
            UUID plannedPokemonId = planned.pokemonId();
            // Replaces any earlier planned entry for the same Pokemon, such as one from a repeated
            // request.
            plan.moves.removeIf(move -> move.pokemonId().equals(plannedPokemonId));
            CoopDebug.traceBattle(battle, proposalLog(battle, active, planned));
            CoordinationReason reason = CoordinationReason.NONE;
            if (!jointDecisionReady) {
                // The first redirecting reason stops the scan; otherwise the last non-NONE reason
                // is kept for the trace.
                for (PlannedMove ally : plan.moves) {
                    CoordinationReason allyReason = coordinationReason(
                            ally, planned, competitive);
                    CoopDebug.traceBattle(battle, comparisonLog(battle, ally, allyReason));
                    if (allyReason.redirects()) {
                        reason = allyReason;
                        break;
                    }
                    if (allyReason != CoordinationReason.NONE) {
                        reason = allyReason;
                    }
                }
            }
            // Redirecting needs the moveset entry to know legal targets; with it missing the move
            // is kept and traced as unknown.
            if (reason.redirects() && inBattle != null) {
                String alternate = bestAlternativeTarget(
                        active, inBattle, original.getTargetPnx(),
                        reason == CoordinationReason.SPLIT_PRESSURE);
                if (alternate != null) {
                    String originalTarget = original.getTargetPnx();
                    original.setTargetPnx(alternate);
                    // A redirect that makes the move invalid is undone.
                    if (!original.isValid(active, moveset, false)) {
                        original.setTargetPnx(originalTarget);
                        CoopDebug.traceBattle(battle, finalLog(
                                battle, planned, "KEEP", reason.logText() + "; invalid alt"));
                    } else {
                        CobbleCoop.LOGGER.debug(
                                "Coordinated trainer AI redirected {} from {} to {} on turn {}.",
                                planned.moveName(), originalTarget, alternate, battle.getTurn());
                        // Re-planned so the stored move and history carry the new target and its
                        // estimates.
                        planned = plan(active, original, inBattle, competitive);
                        CoopDebug.traceBattle(battle, finalLog(
                                battle, planned, "REDIRECT", reason.logText() + "; legal alt"));
                    }
                } else {
                    CoopDebug.traceBattle(battle, finalLog(
                            battle, planned, "KEEP", reason.logText() + "; no alt"));
                }
            } else {
                CoopDebug.traceBattle(battle, finalLog(battle, planned, "KEEP",
                        reason.redirects() ? reason.logText() + "; move unknown" : reason.logText()));
            }
            // Stored so allies deciding later this turn compare against it, and recorded for next
            // turn's repeat count and field effects.
            plan.moves.add(planned);
            plan.remember(planned, battle.getTurn());
            if (strategic) {
                CompetitiveAiMetrics.decision(battle.getBattleId(), System.nanoTime() - started);
            }
            // The strategic tier returns the wrapper because joint planning may have replaced its
            // delegate; other tiers return the mutated move.
            return strategic ? response : original;
        }

        private static String proposalLog(PokemonBattle battle, ActiveBattlePokemon active,
                                          PlannedMove move) {
            String pokemonName = active.hasPokemon()
                    ? active.getBattlePokemon().getName().getString() : "empty slot";
            // Health prints as unknown for the Integer.MAX_VALUE marker and hit chance as a
            // percentage, e.g. 0.9 as 90%.
            return String.format(Locale.ROOT,
                    "[AI T%d] %s/%s: %s > %s | dmg~%.1f hp%s x%.2f hit%.0f%% p%d s%d",
                    battle.getTurn(), active.getActor().getName().getString(), pokemonName,
                    move.moveName(), describeTarget(battle, move.targetPnx()),
                    move.estimatedDamage(),
                    move.targetHealth() == Integer.MAX_VALUE ? "unknown" : Integer.toString(move.targetHealth()),
                    move.effectiveness(), move.hitChance() * 100.0,
                    move.priority(), move.speed());
        }

        private static String comparisonLog(PokemonBattle battle, PlannedMove ally,
                                            CoordinationReason reason) {
            BattleActor actor = battle.getActor(ally.actorId());
            // Falls back to the actor UUID when the battle no longer finds the actor.
            String name = actor == null ? ally.actorId().toString() : actor.getName().getString();
            return String.format(Locale.ROOT, "[AI ally] %s: %s > %s | dmg~%.1f p%d s%d | %s",
                    name, ally.moveName(), describeTarget(battle, ally.targetPnx()),
                    ally.estimatedDamage(), ally.priority(), ally.speed(), reason.logText());
        }

        private static String finalLog(PokemonBattle battle, PlannedMove planned,
                                       String decision, String detail) {
            return String.format(Locale.ROOT, "[AI T%d] %s %s > %s | %s",
                    battle.getTurn(), decision, planned.moveName(),
                    describeTarget(battle, planned.targetPnx()), detail);
        }

        private static String describeTarget(PokemonBattle battle, String pnx) {
            ActiveBattlePokemon target = findActive(battle, pnx);
            // Prints the PNX with the Pokemon's name, or just the PNX, or "automatic target" when
            // there is none.
            return target == null || !target.hasPokemon() ? Objects.toString(pnx, "automatic target")
                    : pnx + " " + target.getBattlePokemon().getName().getString();
        }

        private static void improveStrategicTarget(
                ActiveBattlePokemon active, ShowdownMoveset moveset,
                InBattleMove inBattle, MoveActionResponse response,
                PokemonBattle battle) {
            // Targetless moves are left alone; the battle chooses their target.
            if (response.getTargetPnx() == null || response.getTargetPnx().isBlank()) return;
            MoveTemplate template = moveTemplate(response, inBattle);
            // Only damaging moves are retargeted here.
            if (template == null || template.getPower() <= 0.0 || !active.hasPokemon()) return;
            TargetChoice current = targetChoice(active, template, response.getTargetPnx());
            // Searches all legal foes, the current one included, since no target is excluded here.
            TargetChoice best = bestStrategicTarget(active, inBattle, null, template);
            if (best == null || best.pnx().equals(response.getTargetPnx())) return;
            // The current target is kept unless the best scores at least 1.0 more or the current
            // is immune: current 3.2 with best 4.0 stays, best 4.2 switches.
            if (current != null && current.effectiveness() > 0.0
                    && best.score() < current.score() + 1.0) {
                return;
            }
            String previous = response.getTargetPnx();
            response.setTargetPnx(best.pnx());
            // An illegal retarget is reverted and not traced.
            if (!response.isValid(active, moveset, false)) {
                response.setTargetPnx(previous);
                return;
            }
            CoopDebug.traceBattle(battle, String.format(Locale.ROOT,
                    "[AI STRAT] target %s > %s | score %.2f%s",
                    describeTarget(battle, previous), describeTarget(battle, best.pnx()),
                    best.score(), current != null && current.effectiveness() == 0.0
                            ? " | avoided immunity" : ""));
        }

        /**
         * Lets DoublesActionEvaluator pick a better move and target from the moveset, given this
         * Pokemon's history, allied moves already planned this turn and active field effects; the
         * change is kept only if legal.
         */
        private static InBattleMove improveCompetitiveAction(
                ActiveBattlePokemon active, ShowdownMoveset moveset,
                InBattleMove candidate, MoveActionResponse response,
                PokemonBattle battle, TurnPlan plan) {
            if (!active.hasPokemon()) return candidate;
            UUID activeId = active.getBattlePokemon().getUuid();
            // Recorded on the first decision seen for this Pokemon and never reset per turn.
            int firstSeenTurn = plan.firstSeenTurns.computeIfAbsent(
                    activeId, ignored -> battle.getTurn());
            List<DoublesActionEvaluator.AllyIntent> intents = plan.moves.stream()
                    .map(ally -> new DoublesActionEvaluator.AllyIntent(
                            ally.moveName(), ally.targetPnx(), ally.role(),
                            ally.estimatedDamage(), ally.minimumDamage(),
                            ally.hitChance(), ally.targetHealth()))
                    .toList();
            DoublesActionEvaluator.Choice best = DoublesActionEvaluator.bestChoice(
                    active, moveset, response, plan.history.get(activeId),
                    firstSeenTurn, plan.fieldEffects, intents);
            if (best == null) return candidate;
            String oldMove = normalizeMoveName(response.getMoveName());
            String newMove = normalizeMoveName(best.moveName());
            String oldTarget = response.getTargetPnx();
            // The same move on the same target means nothing to change.
            if (oldMove.equals(newMove) && Objects.equals(oldTarget, best.targetPnx())) {
                return candidate;
            }
            // Move, target and gimmick are saved together so a rejected choice is restored in
            // full.
            String originalMove = response.getMoveName();
            String originalTarget = response.getTargetPnx();
            String originalGimmick = response.getGimmickID();
            response.setMoveName(best.moveName());
            response.setTargetPnx(best.targetPnx());
            // A gimmick that fits the old move may make the new one invalid, so it is dropped
            // before the second validity check.
            if (!response.isValid(active, moveset, false)) {
                response.setGimmickID(null);
            }
            // A targetless choice whose target would be omitted anyway is accepted even when
            // isValid rejects it.
            if (!response.isValid(active, moveset, false) && !validInferredTargetChoice(active, best)) {
                response.setMoveName(originalMove);
                response.setTargetPnx(originalTarget);
                response.setGimmickID(originalGimmick);
                return candidate;
            }
            CoopDebug.traceBattle(battle, String.format(Locale.ROOT,
                    "[AI COMP] action %s > %s | target %s | score %.2f | %s",
                    normalizeMoveName(originalMove), normalizeMoveName(response.getMoveName()),
                    describeTarget(battle, response.getTargetPnx()), best.score(), best.reason()));
            // Returns the evaluator's moveset entry so later steps plan with the move now chosen.
            return best.move();
        }

        /**
         * Accepts a targetless choice when its move is usable and its target
         * would be omitted anyway.
         */
        private static boolean validInferredTargetChoice(
                ActiveBattlePokemon active, DoublesActionEvaluator.Choice choice) {
            // Requires no target, a usable move and a target type shouldOmitTarget would drop
            // anyway.
            return choice.targetPnx() == null && choice.move().canBeUsed()
                    && shouldOmitTarget(choice.move().getTarget(), activeSlotCount(active.getBattle()));
        }

        private static void improveStrategicStatusTarget(
                ActiveBattlePokemon active, ShowdownMoveset moveset,
                InBattleMove inBattle, MoveActionResponse response,
                PokemonBattle battle) {
            // Acts only when a major status move aims at a Pokemon that already has a persistent
            // status.
            if (!StatusMoveRules.isMajorStatusMove(response.getMoveName())) return;
            ActiveBattlePokemon current = findActive(battle, response.getTargetPnx());
            if (!hasPersistentStatus(current)) return;
            ActiveBattlePokemon best = null;
            // Picks the non-statused living foe with the highest health fraction; ties keep the
            // first found.
            for (Targetable targetable : inBattle.getTargets(active)) {
                if (!(targetable instanceof ActiveBattlePokemon target)
                        || active.isAllied(target) || !target.isAlive()
                        || hasPersistentStatus(target)) continue;
                if (best == null || healthFraction(target) > healthFraction(best)) {
                    best = target;
                }
            }
            if (best == null) return;
            String previous = response.getTargetPnx();
            response.setTargetPnx(best.getPNX());
            if (!response.isValid(active, moveset, false)) {
                response.setTargetPnx(previous);
                return;
            }
            CoopDebug.traceBattle(battle, "[AI STRAT] status target "
                    + describeTarget(battle, previous) + " > "
                    + describeTarget(battle, best.getPNX()) + " | avoided existing status");
        }

        private static boolean hasPersistentStatus(ActiveBattlePokemon active) {
            // Any non-null status counts as persistent here.
            return active != null && active.hasPokemon()
                    && active.getBattlePokemon().getEffectedPokemon().getStatus() != null;
        }

        /**
         * Picks another target for a redirect. Damaging moves use the strategic score, with
         * preferDamage refusing when the best scores more than 1.25 below the current: current 5.0
         * refuses 3.7 and accepts 3.8. Other moves pick the healthiest other foe, skipping already
         * statused ones for major status moves.
         */
        private static String bestAlternativeTarget(ActiveBattlePokemon active, InBattleMove inBattle,
                                                    String currentTarget, boolean preferDamage) {
            MoveTemplate template = Moves.getByName(inBattle.getId());
            if (template == null) template = Moves.getByName(inBattle.getMove());
            if (template != null && template.getPower() > 0.0) {
                TargetChoice best = bestStrategicTarget(
                        active, inBattle, currentTarget, template);
                if (best == null) return null;
                TargetChoice current = targetChoice(active, template, currentTarget);
                if (preferDamage && current != null && best.score() < current.score() - 1.25) {
                    return null;
                }
                return best.pnx();
            }
            List<ActiveBattlePokemon> targets = new ArrayList<>();
            for (Targetable targetable : inBattle.getTargets(active)) {
                // By precedence the status test reads: a major status move and an already statused
                // target.
                if (!(targetable instanceof ActiveBattlePokemon target)
                        || active.isAllied(target) || !target.isAlive() || !target.hasPokemon()
                        || StatusMoveRules.isMajorStatusMove(inBattle.getId())
                        && hasPersistentStatus(target)
                        || Objects.equals(currentTarget, target.getPNX())) continue;
                targets.add(target);
            }
            return targets.stream()
                    .max(Comparator.comparingDouble(TeamPlanner::healthFraction))
                    .map(ActiveBattlePokemon::getPNX)
                    .orElse(null);
        }

        private static TargetChoice bestStrategicTarget(
                ActiveBattlePokemon active, InBattleMove inBattle,
                String currentTarget, MoveTemplate template) {
            if (template == null || template.getPower() <= 0.0 || !active.hasPokemon()) {
                return null;
            }
            TargetChoice best = null;
            // The current target is skipped, and only foes with positive effectiveness and damage
            // can be chosen.
            for (Targetable targetable : inBattle.getTargets(active)) {
                if (!(targetable instanceof ActiveBattlePokemon target)
                        || active.isAllied(target) || !target.isAlive()
                        || Objects.equals(currentTarget, target.getPNX())) continue;
                TargetChoice choice = targetChoice(active, template, target.getPNX());
                if (choice != null && choice.effectiveness() > 0.0
                        && choice.expectedDamage() > 0.0
                        && (best == null || choice.score() > best.score())) {
                    best = choice;
                }
            }
            return best;
        }

        private static TargetChoice targetChoice(
                ActiveBattlePokemon active, MoveTemplate template, String targetPnx) {
            ActiveBattlePokemon target = findActive(active.getBattle(), targetPnx);
            if (target == null || !target.hasPokemon() || !active.hasPokemon()) return null;
            CompetitiveDamageEstimator.Estimate estimate =
                    CompetitivePublicEstimator.ownAttack(active, target, template);
            BattlePokemon defender = target.getBattlePokemon();
            // The estimate turns the target's current and maximum health into one score; higher is
            // better.
            double score = estimate.targetScore(
                    defender.getHealth(), defender.getMaxHealth());
            return new TargetChoice(target.getPNX(), score,
                    estimate.effectiveness(), estimate.expectedDamage());
        }

        private static double healthFraction(ActiveBattlePokemon active) {
            BattlePokemon pokemon = active.getBattlePokemon();
            // Max health is clamped to at least 1 to avoid dividing by zero.
            return (double) pokemon.getHealth() / Math.max(1, pokemon.getMaxHealth());
        }

        private static int alliedActiveCount(ActiveBattlePokemon active) {
            int count = 0;
            // Counts living allied slots holding a Pokemon, this one included; the result is at
            // least 1.
            for (ActiveBattlePokemon candidate : active.getBattle().getActivePokemon()) {
                if (active.isAllied(candidate) && candidate.hasPokemon() && candidate.isAlive()) {
                    count++;
                }
            }
            return Math.max(1, count);
        }

        private record TargetChoice(
                String pnx, double score, double effectiveness, double expectedDamage) {}
    }

    /**
     * Per battle side state, read and written only under its own lock in TeamPlanner.
     */
    private static final class TurnPlan {
        private int turn = Integer.MIN_VALUE;
        /**
         * Moves planned this turn, at most one per Pokemon id.
         */
        private final List<PlannedMove> moves = new ArrayList<>();
        /**
         * Each Pokemon's latest action from earlier turns, read for repeat counts and by the
         * evaluators.
         */
        private final Map<UUID, DoublesActionEvaluator.PreviousAction> history =
                new LinkedHashMap<>();
        /** This turn's records; they join history when the next turn begins, so this turn reads only earlier ones. */
        private final Map<UUID, DoublesActionEvaluator.PreviousAction> thisTurn = new LinkedHashMap<>();
        /**
         * Kept across turns, unlike moves and pending.
         */
        private final Map<UUID, Integer> firstSeenTurns = new LinkedHashMap<>();
        /**
         * Normalized move name mapped to the last turn its effect lasts; entries are overwritten,
         * not removed.
         */
        private final Map<String, Integer> fieldEffects = new LinkedHashMap<>();
        /**
         * Allied decisions waiting until every expected ally has chosen.
         */
        private final List<JointDoublesPlanner.Decision> pending = new ArrayList<>();

        /**
         * For a non-move decision the Pokemon's planned move is removed; for a move, an existing
         * entry is re-planned with competitive estimates and recorded. A Pokemon with no entry yet
         * gets none here.
         */
        private void refresh(JointDoublesPlanner.Decision decision, InBattleMove selected, int turn) {
            if (!decision.active().hasPokemon()) return;
            UUID activeId = decision.active().getBattlePokemon().getUuid();
            if (!(decision.mutable().delegate() instanceof MoveActionResponse)) {
                moves.removeIf(move -> move.pokemonId().equals(activeId));
                return;
            }
            for (int i = 0; i < moves.size(); i++) {
                if (moves.get(i).pokemonId().equals(activeId)) {
                    PlannedMove refreshed = CoordinatedBattleAI.plan(
                            decision.active(), decision.response(), selected, true);
                    moves.set(i, refreshed);
                    remember(refreshed, turn);
                    return;
                }
            }
        }

        private void remember(PlannedMove planned, int turn) {
            DoublesActionEvaluator.PreviousAction old = history.get(planned.pokemonId());
            // Same move on the same target as last turn adds one to the repeat count, e.g. 2
            // becomes 3; a gap of a turn or any change resets it to 1.
            int repeated = old != null && old.turn() == turn - 1
                    && normalizeMoveName(old.moveName()).equals(normalizeMoveName(planned.moveName()))
                    && Objects.equals(old.targetPnx(), planned.targetPnx())
                    ? old.repeats() + 1 : 1;
            thisTurn.put(planned.pokemonId(), new DoublesActionEvaluator.PreviousAction(
                    planned.moveName(), planned.targetPnx(), repeated, turn));
            int duration = DoublesMoveRoles.fieldDuration(planned.moveName());
            if (duration > 0) {
                // An effect with duration 5 used on turn 3 is stored as lasting until turn 7.
                fieldEffects.put(
                        DoublesMoveRoles.normalize(planned.moveName()), turn + duration - 1);
            }
        }
    }
}
