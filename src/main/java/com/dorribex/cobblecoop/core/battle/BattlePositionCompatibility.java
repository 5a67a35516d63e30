package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;

import java.util.Arrays;
import java.util.function.Function;

/**
 * Computes the position of an active Pokémon counted across all actors of its side, in actor
 * order; falls back to 0 when it cannot be found.
 */
public final class BattlePositionCompatibility {
    private BattlePositionCompatibility() {}

    public static int globalSideSlot(BattleActor actor, ActiveBattlePokemon active) {
        if (actor == null || actor.getSide() == null) return 0;
        return flattenedSlot(Arrays.asList(actor.getSide().getActors()), BattleActor::getActivePokemon, active);
    }

    /**
     * Counts positions across groups in iteration order. With actors holding 1 and 2 actives, the
     * second actor's first Pokémon is slot 1. Matching is by identity. Null lists are skipped. Not
     * found also returns 0, the same as the first slot.
     */
    static <G, T> int flattenedSlot(
            Iterable<G> groups,
            Function<G, ? extends Iterable<? extends T>> pokemonOf,
            T target) {
        int global = 0;
        for (G group : groups) {
            Iterable<? extends T> active = pokemonOf.apply(group);
            if (active == null) continue;
            for (T candidate : active) {
                if (candidate == target) return global;
                global++;
            }
        }
        return 0;
    }
}
