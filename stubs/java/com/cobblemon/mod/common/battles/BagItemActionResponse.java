// Stand-in for Cobblemon's BagItemActionResponse: a player uses a bag item on one of their Pokemon.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.item.battle.BagItem;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

public class BagItemActionResponse extends ShowdownActionResponse {
    private final BagItem bagItem;
    private final BattlePokemon target;

    public BagItemActionResponse(BagItem bagItem, BattlePokemon target) {
        super(ShowdownActionResponseType.BAG_ITEM);
        this.bagItem = bagItem;
        this.target = target;
    }

    public BagItem getBagItem() { return bagItem; }
    public BattlePokemon getTarget() { return target; }

    @Override public boolean isValid(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset moveset, boolean forceSwitch) {
        return !forceSwitch && target != null && activeBattlePokemon.getActor().getPokemonList().contains(target);
    }

    @Override public String toShowdownString(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset moveset) {
        return "useitem " + bagItem.getItemName() + " " + target.getUuid();
    }

    @Override public String toString() { return "item " + bagItem.getItemName(); }
}
