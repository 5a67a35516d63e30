// Stand-in for Cobblemon's RenderablePokemon: what is needed to draw a Pokémon model (species and aspects; the
// held item is not drawn in a profile).
package com.cobblemon.mod.common.pokemon;

import java.util.Set;

import net.minecraft.world.item.ItemStack;

public class RenderablePokemon {
    private final Species species;
    private final Set<String> aspects;

    public RenderablePokemon(Species species, Set<String> aspects, ItemStack heldItem) {
        this.species = species;
        this.aspects = Set.copyOf(aspects);
    }

    public Species getSpecies() { return species; }
    public Set<String> getAspects() { return aspects; }
}
