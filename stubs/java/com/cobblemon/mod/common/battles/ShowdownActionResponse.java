// Stand-in for Cobblemon's ShowdownActionResponse: one choice for one active position, checked with isValid and
// sent to the battle engine as a Showdown choice string ("move 1 2", "switch 3", "pass", "default").
package com.cobblemon.mod.common.battles;

import net.minecraft.network.RegistryFriendlyByteBuf;

public abstract class ShowdownActionResponse {
    private final ShowdownActionResponseType type;

    protected ShowdownActionResponse(ShowdownActionResponseType type) { this.type = type; }

    public ShowdownActionResponseType getType() { return type; }

    public void saveToBuffer(RegistryFriendlyByteBuf buffer) {
    }

    public ShowdownActionResponse loadFromBuffer(RegistryFriendlyByteBuf buffer) { return this; }

    /** Whether the battle would accept this choice for the position (forced: a replacement is required). */
    public boolean isValid(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset moveset, boolean forceSwitch) {
        return true;
    }

    public abstract String toShowdownString(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset moveset);
}
