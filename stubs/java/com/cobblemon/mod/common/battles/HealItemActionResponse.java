// Stand-in for Cobblemon's HealItemActionResponse: an AI trainer uses a healing item on the active Pokemon.
package com.cobblemon.mod.common.battles;

public class HealItemActionResponse extends ShowdownActionResponse {
    private final String item;

    public HealItemActionResponse(String item) {
        super(ShowdownActionResponseType.HEAL_ITEM);
        this.item = item;
    }

    public String getItem() { return item; }

    @Override public boolean isValid(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset moveset, boolean forceSwitch) {
        return !forceSwitch && activeBattlePokemon.isAlive();
    }

    @Override public String toShowdownString(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset moveset) {
        return "useitem " + item;
    }

    @Override public String toString() { return "heal " + item; }
}
