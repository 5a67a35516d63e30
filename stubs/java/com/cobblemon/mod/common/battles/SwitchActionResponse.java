// Stand-in for Cobblemon's SwitchActionResponse: send in another of the actor's Pokemon at this position.
package com.cobblemon.mod.common.battles;

import java.util.UUID;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

public class SwitchActionResponse extends ShowdownActionResponse {
    private final UUID newPokemonId;

    public SwitchActionResponse(UUID newPokemonId) {
        super(ShowdownActionResponseType.SWITCH);
        this.newPokemonId = newPokemonId;
    }

    public UUID getNewPokemonId() { return newPokemonId; }

    /** Valid when the Pokemon is the actor's, healthy, not on the field, and the position is not trapped. */
    @Override public boolean isValid(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset moveset, boolean forceSwitch) {
        if (activeBattlePokemon == null || (!forceSwitch && moveset != null && moveset.getTrapped())) return false;
        BattlePokemon pokemon = activeBattlePokemon.getActor().getPokemonById(newPokemonId);
        return pokemon != null && pokemon.getHealth() > 0 && !pokemon.getGone() && !pokemon.isActive();
    }

    /** "switch N": N counts from 1 in the actor's Pokemon list. */
    @Override public String toShowdownString(ActiveBattlePokemon activeBattlePokemon, ShowdownMoveset moveset) {
        BattlePokemon pokemon = activeBattlePokemon.getActor().getPokemonById(newPokemonId);
        return "switch " + (activeBattlePokemon.getActor().getPokemonList().indexOf(pokemon) + 1);
    }

    @Override public String toString() { return "switch " + newPokemonId; }
}
