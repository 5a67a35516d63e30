// Stand-in for Cobblemon's BattleVictoryEvent: a battle was won; the winning actors.
package com.cobblemon.mod.common.api.events.battles;

import java.util.List;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;

public class BattleVictoryEvent {
    private final PokemonBattle battle;
    private final List<BattleActor> winners;

    public BattleVictoryEvent(PokemonBattle battle, List<BattleActor> winners) {
        this.battle = battle;
        // Copies the list and rejects null winners; Cobblemon's event keeps the given list.
        this.winners = List.copyOf(winners);
    }

    public PokemonBattle getBattle() { return battle; }
    public List<BattleActor> getWinners() { return winners; }
}
