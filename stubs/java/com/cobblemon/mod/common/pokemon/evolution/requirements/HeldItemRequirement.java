// Stand-in for Cobblemon's HeldItemRequirement: the Pokemon holds the given item.
package com.cobblemon.mod.common.pokemon.evolution.requirements;

import com.cobblemon.mod.common.api.pokemon.requirement.Requirement;
import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Matches one exact item id only; Cobblemon's takes an item condition that may name a tag.
 */
public class HeldItemRequirement implements Requirement {
    private final ResourceLocation item;

    public HeldItemRequirement(ResourceLocation item) { this.item = item; }

    @Override public boolean check(Pokemon pokemon) {
        return !pokemon.heldItem().isEmpty() && item.equals(BuiltInRegistries.ITEM.getKey(pokemon.heldItem().getItem()));
    }
}
