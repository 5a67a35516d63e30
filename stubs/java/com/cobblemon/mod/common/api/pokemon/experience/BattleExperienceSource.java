// Stand-in for Cobblemon's BattleExperienceSource: experience earned in a battle from the Pokemon faced there.
package com.cobblemon.mod.common.api.pokemon.experience;

import java.util.List;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

public class BattleExperienceSource implements ExperienceSource {
    private final PokemonBattle battle;
    private final List<BattlePokemon> facedPokemon;

    public BattleExperienceSource(PokemonBattle battle, List<BattlePokemon> facedPokemon) {
        this.battle = battle;
        // Copies the list, rejecting null elements; Cobblemon keeps the list it is given.
        this.facedPokemon = List.copyOf(facedPokemon);
    }

    public PokemonBattle getBattle() { return battle; }
    public List<BattlePokemon> getFacedPokemon() { return facedPokemon; }
}
