// Stand-in for Cobblemon's LevelUpEvolution: an evolution on level-up once its requirements are met.
package com.cobblemon.mod.common.pokemon.evolution.variants;

import java.util.Set;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;
import com.cobblemon.mod.common.api.pokemon.requirement.Requirement;

public class LevelUpEvolution implements Evolution {
    private final String id;
    private final PokemonProperties result;
    private final boolean consumeHeldItem;
    private final Set<Requirement> requirements;

    public LevelUpEvolution(String id, PokemonProperties result, boolean consumeHeldItem, Set<Requirement> requirements) {
        this.id = id;
        this.result = result;
        this.consumeHeldItem = consumeHeldItem;
        // Requirements are kept as an unmodifiable copy, so adding to getRequirements() throws in
        // this stub, unlike Cobblemon, whose requirement set is mutable.
        this.requirements = Set.copyOf(requirements);
    }

    @Override public String getId() { return id; }
    @Override public PokemonProperties getResult() { return result; }
    @Override public Set<Requirement> getRequirements() { return requirements; }
    @Override public boolean getConsumeHeldItem() { return consumeHeldItem; }

    @Override public String toString() { return id; }
}
