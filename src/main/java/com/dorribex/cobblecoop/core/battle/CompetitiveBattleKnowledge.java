/*
 * Holds one PublicBattleState per battle id. Each state is created on first request and refreshed
 * from the battle's Showdown message list every time it is requested. At most 256 are kept, and
 * the least recently used is evicted.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/// Battle-scoped public-information cache.
final class CompetitiveBattleKnowledge {
    private static final int MAX_BATTLES = 256;
    private static final Map<UUID, PublicBattleState> STATES = new LinkedHashMap<>(32, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, PublicBattleState> eldest) {
            return size() > MAX_BATTLES;
        }
    };

    private CompetitiveBattleKnowledge() {
    }

    static synchronized PublicBattleState sync(PokemonBattle battle) {
        // Every call passes the full current message list to the state, so callers always receive
        // a synced state. state is an alias for this method.
        PublicBattleState state = STATES.computeIfAbsent(battle.getBattleId(), ignored -> new PublicBattleState());
        state.sync(battle.getShowdownMessages());
        return state;
    }

    static synchronized PublicBattleState state(PokemonBattle battle) {
        return sync(battle);
    }

    static synchronized void forget(UUID battleId) {
        STATES.remove(battleId);
    }

    static synchronized void clear() {
        STATES.clear();
    }

    static synchronized void retain(Predicate<UUID> activeBattle) {
        STATES.keySet().removeIf(battleId -> !activeBattle.test(battleId));
    }
}
