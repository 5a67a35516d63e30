/*
 * Starts the harness host without Mega Showdown, fights Ace Trainer Kai at COMPETITIVE, and checks
 * that the trainers still Dynamax but use no G-Max, Z-Power or Mega gimmick, and that the held
 * item randomizer gives out no mega_showdown item.
 */
package com.dorribex.cobblecoop.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.core.model.HandicapSettings;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.Test;
import standin.host.HostHarness;

/** Without Mega Showdown: the bridge answers nothing, so neither the randomiser nor the AI use its gimmicks. */
class MegaShowdownAbsentTest {
    @Test
    void trainersOnlyDynamaxWithPlainMaxMovesAndTheRandomiserHandsOutNoStones() {
        // host(false) is the variant without Mega Showdown that the class comment describes.
        HostHarness.host(false);
        HostHarness.run(LaunchLines.kaiAtCompetitive("Ann", "Ben", 30));
        // Fainting p2a forces a switch, so more than one of Kai's Pokemon comes into play.
        String turns = HostHarness.run("battle", "battle", "battle faint p2a", "battle");
        assertTrue(turns.contains("|-start|p2a: Charizard|Dynamax") && turns.contains("|move|p2a: Charizard|Max Flare|"), turns);
        assertFalse(turns.contains("G-Max") || turns.contains("-zpower") || turns.contains("Mega"), turns);

        Pokemon gengar = PokemonSpecies.getByName("gengar").create(40);
        TrainerHeldItemRandomizer.randomizeTeam(List.of(gengar), HandicapSettings.TrainerItemRandomizer.COMPETITIVE, 1L);
        // Seed 1L is the one that gives Gengarite when Mega Showdown is present, so a different
        // namespace here shows the fallback.
        assertFalse(BuiltInRegistries.ITEM.getKey(gengar.heldItem().getItem()).getNamespace().equals("mega_showdown"));
        HostHarness.run("battle end p1");
    }
}
