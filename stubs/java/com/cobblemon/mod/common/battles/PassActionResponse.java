// Stand-in for Cobblemon's PassActionResponse: do nothing with this position.
package com.cobblemon.mod.common.battles;

public final class PassActionResponse extends ShowdownActionResponse {
    public static final PassActionResponse INSTANCE = new PassActionResponse();

    private PassActionResponse() { super(ShowdownActionResponseType.PASS); }

    @Override public String toShowdownString(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset moveset) { return "pass"; }

    @Override public String toString() { return "pass"; }
}
