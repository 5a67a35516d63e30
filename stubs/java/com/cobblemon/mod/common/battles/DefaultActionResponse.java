// Stand-in for Cobblemon's DefaultActionResponse: let the battle pick (first usable move, or first healthy switch).
package com.cobblemon.mod.common.battles;

public class DefaultActionResponse extends ShowdownActionResponse {
    public DefaultActionResponse() { super(ShowdownActionResponseType.DEFAULT); }

    @Override public String toShowdownString(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset moveset) { return "default"; }

    @Override public String toString() { return "default"; }
}
