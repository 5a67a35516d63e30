// Stand-in for Cobblemon's PokemonSentPostEvent: a Pokemon entity was sent out.
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

public class PokemonSentPostEvent {
    private final PokemonEntity pokemonEntity;

    public PokemonSentPostEvent(PokemonEntity pokemonEntity) {
        this.pokemonEntity = pokemonEntity;
    }

    public PokemonEntity getPokemonEntity() { return pokemonEntity; }
}
