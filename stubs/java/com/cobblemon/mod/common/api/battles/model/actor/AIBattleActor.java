// Stand-in for Cobblemon's AIBattleActor: an actor whose choices come from its BattleAI.
package com.cobblemon.mod.common.api.battles.model.actor;

import java.util.List;
import java.util.UUID;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

public abstract class AIBattleActor extends BattleActor {
    private final BattleAI battleAI;

    public AIBattleActor(UUID gameId, List<BattlePokemon> pokemonList, BattleAI battleAI) {
        super(gameId, pokemonList);
        this.battleAI = battleAI;
    }

    public BattleAI getBattleAI() { return battleAI; }

    @Override public ShowdownActionResponse requestChoice(ActiveBattlePokemon active, ShowdownMoveset moveset, boolean forceSwitch) {
        return battleAI.choose(active, getBattle(), getSide(), moveset, forceSwitch);
    }
}
