// Stand-in for Cobblemon's PokemonSentPostEvent: a Pokemon entity was sent out.
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

public class PokemonSentPostEvent {
    private final Pokemon pokemon;
    private final PokemonEntity pokemonEntity;

    public PokemonSentPostEvent(Pokemon pokemon, PokemonEntity pokemonEntity) {
        this.pokemon = pokemon;
        this.pokemonEntity = pokemonEntity;
    }

    public Pokemon getPokemon() { return pokemon; }
    public PokemonEntity getPokemonEntity() { return pokemonEntity; }
}
