package com.dorribex.cobblecoop.compat.megashowdown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.host.HostHarness;

/** Mega Showdown installed: its data reaches the mod through the API bridge. */
class MegaShowdownIntegrationTest {
    @Test
    void aMegaStoneHolderTransformsAndMewFindsItsZCrystal() {
        HostHarness.host(true);
        Pokemon gengar = PokemonSpecies.getByName("gengar").create(40);
        assertTrue(MegaShowdownIntegration.transformation(gengar, "mega").isEmpty());
        gengar.swapHeldItem(new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("mega_showdown", "gengarite"))), false, false);
        var mega = MegaShowdownIntegration.transformation(gengar, "mega").orElseThrow();
        assertTrue(mega.projectedAspects().contains("mega"), mega.toString());
        assertFalse(mega.form() == gengar.getForm());

        Pokemon mew = PokemonSpecies.getByName("mew").create(40);
        assertTrue(MegaShowdownIntegration.zCrystalItems(mew).stream()
                .anyMatch(z -> z.itemId().getPath().equals("mewnium_z") && z.signature()));
        // Mewnium Z is Mew's alone: Mewtwo knows Psychic too but gets no Genesis Supernova.
        Pokemon mewtwo = PokemonSpecies.getByName("mewtwo").create(40);
        assertTrue(MegaShowdownIntegration.zCrystalItems(mewtwo).stream()
                .noneMatch(z -> z.itemId().getPath().equals("mewnium_z")));

        // A G-Max move's script, read through the bridge: the side condition it sets and the condition's duration.
        var wildfire = MegaShowdownIntegration.moveEffect("gmaxwildfire");
        assertEquals("gmaxwildfire", wildfire.fieldEffect());
        assertEquals(4, wildfire.fieldDuration());
    }
}
