// Stand-in for the RCT API's PokemonModel: one trainer Pokemon as trainer data gives it (species, level, optional moves, held item, ability and gimmicks), and the Cobblemon Pokemon made from it.
package com.gitlab.srcmc.rctapi.api.models;

import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public record PokemonModel(String species, int level, List<String> moves, String heldItem, String ability,
        String tera, boolean dynamax, boolean gmax) {
    public PokemonModel {
        moves = moves == null ? List.of() : List.copyOf(moves);
        heldItem = heldItem == null ? "" : heldItem;
        ability = ability == null ? "" : ability;
        tera = tera == null ? "" : tera;
    }

    public Gimmicks gimmicks() {
        return new Gimmicks(tera, dynamax, gmax);
    }

    /**
     * A new Pokemon of this species and level; the given moves replace the learnt ones, unknown
     * moves and items are skipped. Throws IllegalArgumentException for an unknown species.
     */
    public Pokemon create() {
        Species found = PokemonSpecies.getByName(species);
        if (found == null) throw new IllegalArgumentException("Unknown species '" + species + "' in trainer data");
        Pokemon pokemon = found.create(level);
        if (!moves.isEmpty()) {
            pokemon.getMoveSet().clear();
            for (String move : moves) {
                MoveTemplate template = Moves.getByName(move);
                if (template != null) pokemon.getMoveSet().add(template.create());
            }
        }
        if (!heldItem.isEmpty()) {
            var item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(heldItem));
            if (item != null && item != Items.AIR) pokemon.swapHeldItem(new ItemStack(item), false, false);
        }
        if (!ability.isEmpty()) {
            AbilityTemplate template = Abilities.get(ability);
            if (template != null) pokemon.updateAbility(template.create(true, com.cobblemon.mod.common.api.Priority.NORMAL));
        }
        return pokemon;
    }
}
