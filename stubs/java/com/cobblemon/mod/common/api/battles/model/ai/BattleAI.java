// Stand-in for Cobblemon's BattleAI: decides an AI actor's choice for one active position each request.
package com.cobblemon.mod.common.api.battles.model.ai;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;

public interface BattleAI {
    /**
     * The choice for this position. moveset is null when forceSwitch is true (a replacement must be sent in).
     */
    ShowdownActionResponse choose(ActiveBattlePokemon activeBattlePokemon, PokemonBattle battle, BattleSide aiSide,
                                  ShowdownMoveset moveset, boolean forceSwitch);

    /** Told when a position's health changes. */
    default void onHealthChange(BattleHealthChangePacket packet) {
    }
}
