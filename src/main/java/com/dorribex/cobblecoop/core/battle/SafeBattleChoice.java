/*
 * Picks a battle action for an active Pokémon that the battle engine will accept, and also copies,
 * checks and labels such actions. choose sends forced requests and slots whose Pokémon is gone to
 * safeSwitch. Otherwise it tries must-use moves, then any usable move through moveResponse, then
 * struggle, and finally falls back to a default response. Every candidate it builds is checked
 * with isValid, which treats a thrown RuntimeException or LinkageError as a rejection. safeSwitch
 * also changes battle state: it flags the chosen party member as about to be switched in.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.DefaultActionResponse;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.PassActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.SwitchActionResponse;
import com.cobblemon.mod.common.battles.Targetable;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class SafeBattleChoice {
    private SafeBattleChoice() {}

    /**
     * Returns either a response that passed isValid or a DefaultActionResponse. A null active
     * gives the default, and a null moveset gives a pass, unless a switch is needed first.
     */
    static ShowdownActionResponse choose(
            ActiveBattlePokemon active,
            ShowdownMoveset moves,
            boolean forced
    ) {
        try {
            if (active == null) {
                return new DefaultActionResponse();
            }

            // A forced request, or a slot whose Pokémon is gone, is answered with a switch rather
            // than a move, even when moves are available.
            if (forced || active.isGone()) {
                return safeSwitch(active, moves, forced);
            }

            if (moves == null) {
                return PassActionResponse.INSTANCE;
            }

            List<InBattleMove> inBattleMoves = moves.getMoves();
            if (inBattleMoves != null) {
                for (InBattleMove move : inBattleMoves) {
                    // Moves flagged mustBeUsed are tried in a first pass, so a locked-in move wins
                    // over any other usable move that comes earlier in the list.
                    if (move == null || !move.mustBeUsed()) {
                        continue;
                    }
                    ShowdownActionResponse required = moveResponse(active, moves, move);
                    if (required != null) {
                        return required;
                    }
                }

                for (InBattleMove move : inBattleMoves) {
                    if (move == null || !move.canBeUsed()) {
                        continue;
                    }
                    ShowdownActionResponse response = moveResponse(active, moves, move);
                    if (response != null) {
                        return response;
                    }
                }
            }

            // Struggle is built with no target and validated with forced set to false; if the
            // engine rejects it, the default response below is returned.
            MoveActionResponse struggle = new MoveActionResponse("struggle", null, null);
            if (isValid(struggle, active, moves, false)) {
                return struggle;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Fall back to the default response below.
        }

        return new DefaultActionResponse();
    }

    /**
     * Builds new MoveActionResponse and SwitchActionResponse objects with the same fields, so the
     * caller gets a separate object; any other response type is returned as the same instance.
     */
    static ShowdownActionResponse copy(ShowdownActionResponse response) {
        if (response instanceof MoveActionResponse move) {
            return new MoveActionResponse(move.getMoveName(), move.getTargetPnx(), move.getGimmickID());
        }
        if (response instanceof SwitchActionResponse switchResponse) {
            return new SwitchActionResponse(switchResponse.getNewPokemonId());
        }
        return response;
    }

    /**
     * A null response or null active is invalid without asking the engine; otherwise the engine's
     * own check runs with the caller's forced flag.
     */
    static boolean isValid(
            ShowdownActionResponse response,
            ActiveBattlePokemon active,
            ShowdownMoveset moves,
            boolean forced
    ) {
        if (response == null || active == null) {
            return false;
        }

        try {
            return response.isValid(active, moves, forced);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * A move with id X and target T gives "move X > T", and without a target just "move X"; other
     * types give their simple class name, and null gives "null".
     */
    static String describe(ShowdownActionResponse response) {
        if (response instanceof MoveActionResponse move) {
            return "move " + move.getMoveName() + (move.getTargetPnx() == null ? "" : " > " + move.getTargetPnx());
        }
        if (response instanceof SwitchActionResponse) {
            return "switch";
        }
        return response == null ? "null" : response.getClass().getSimpleName();
    }

    private static ShowdownActionResponse safeSwitch(
            ActiveBattlePokemon active,
            ShowdownMoveset moves,
            boolean forced
    ) {
        // The party is scanned in list order, and the first Pokémon that can be sent out and whose
        // switch validates is chosen.
        List<BattlePokemon> party = active.getActor().getPokemonList();
        for (BattlePokemon candidate : party) {
            if (candidate == null || !candidate.canBeSentOut()) {
                continue;
            }
            SwitchActionResponse response = new SwitchActionResponse(candidate.getUuid());
            if (isValid(response, active, moves, forced)) {
                // The candidate is flagged only after validation succeeds, so rejected candidates
                // keep their state.
                candidate.setWillBeSwitchedIn(true);
                return response;
            }
        }
        return new DefaultActionResponse();
    }

    private static ShowdownActionResponse moveResponse(
            ActiveBattlePokemon active,
            ShowdownMoveset moves,
            InBattleMove move
    ) {
        List<Targetable> targets = move.getTargets(active);
        // Must-use moves and moves with no target list are sent with a null target, so the engine
        // picks the target itself.
        boolean defaultTarget = move.mustBeUsed() || targets == null || targets.isEmpty();
        if (defaultTarget) {
            MoveActionResponse response = new MoveActionResponse(move.getId(), null, null);
            return isValid(response, active, moves, false) ? response : null;
        }

        List<ActiveBattlePokemon> candidates = new ArrayList<>();
        for (Targetable target : targets) {
            // Only targets that are active battle slots, still alive and holding a Pokémon, are
            // kept as candidates.
            if (!(target instanceof ActiveBattlePokemon pokemon) || !pokemon.isAlive() || !pokemon.hasPokemon()) {
                continue;
            }
            candidates.add(pokemon);
        }

        // Opposing targets first, then ordered by position.
        candidates.sort(
                Comparator.comparing((ActiveBattlePokemon pokemon) -> pokemon.isAllied(active))
                        .thenComparing(ActiveBattlePokemon::getPNX)
        );
        // Example: with two foes and one ally, both foes are tried in ascending PNX order before
        // the ally is tried.
        for (ActiveBattlePokemon target : candidates) {
            MoveActionResponse response = new MoveActionResponse(move.getId(), target.getPNX(), null);
            if (isValid(response, active, moves, false)) {
                return response;
            }
        }

        // Null tells choose that this move has no valid form, so it moves on to the next move.
        return null;
    }
}
