// Stand-in for Cobblemon's BattleEvSource: EVs earned in a battle from the Pokemon faced there.
package com.cobblemon.mod.common.api.pokemon.stats;

import java.util.List;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

public class BattleEvSource implements EvSource {
    private final PokemonBattle battle;
    private final List<BattlePokemon> facedPokemon;
    private final Pokemon pokemon;

    public BattleEvSource(PokemonBattle battle, List<BattlePokemon> facedPokemon, Pokemon pokemon) {
        this.battle = battle;
        // Copies the list, so a null element throws; Cobblemon keeps the given list as is.
        this.facedPokemon = List.copyOf(facedPokemon);
        this.pokemon = pokemon;
    }

    public PokemonBattle getBattle() { return battle; }
    public List<BattlePokemon> getFacedPokemon() { return facedPokemon; }
    @Override public Pokemon getPokemon() { return pokemon; }
}
