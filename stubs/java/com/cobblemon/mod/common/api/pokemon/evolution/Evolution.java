// Stand-in for Cobblemon's Evolution: a way a species evolves (result, requirements, whether the held item
// is used up); applyTo turns the Pokemon into the result species.
package com.cobblemon.mod.common.api.pokemon.evolution;

import java.util.Set;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.requirement.Requirement;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

public interface Evolution {
    String getId();
    PokemonProperties getResult();
    Set<Requirement> getRequirements();
    boolean getConsumeHeldItem();

    /** Changes the Pokemon into the result species; false when that species is unknown. */
    default boolean applyTo(Pokemon pokemon) {
        Species species = PokemonSpecies.getByName(getResult().getSpecies());
        if (species == null) return false;
        pokemon.setSpecies(species);
        return true;
    }
}
