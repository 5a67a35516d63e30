/*
 * Evolves a trainer's Pokemon in place for battle by repeatedly picking and applying one of its
 * level-up or trade evolutions, and returns one Change for each step taken. apply first asks
 * enabledForBoost whether the config toggle is on and the NPC level boost reaches the first
 * positive configured boost. Each round, bestEvolution filters the live evolutions through
 * supported, requirementsMet and resultAllowed, then prefers level-up over trade and breaks ties
 * by id. A set of seen species identifiers, shared between apply and resultAllowed, keeps the
 * chain from reaching a species it already passed, and MAX_CHAIN_LENGTH caps the rounds. Failures
 * while checking requirements skip that evolution, and failures while applying one end the chain;
 * neither is rethrown.
 */
package com.dorribex.cobblecoop.core;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;
import com.cobblemon.mod.common.api.pokemon.requirement.Requirement;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.evolution.variants.LevelUpEvolution;
import com.cobblemon.mod.common.pokemon.evolution.variants.TradeEvolution;
import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.config.CobbleCoopServerConfig;
import com.dorribex.cobblecoop.core.model.HandicapSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Battle-only Cobblemon evolutions. Requirements are prechecked, and the chain only runs when
 * the server config enables it for the current NPC level boost.
 */
final class TrainerLevelEvolution {
    /**
     * Upper bound on rounds per call, so a chain stops after eight steps even if further
     * evolutions keep qualifying.
     */
    private static final int MAX_CHAIN_LENGTH = 8;

    private TrainerLevelEvolution() {
    }

    static List<Change> apply(Pokemon pokemon, HandicapSettings settings) {
        int levelBoost = settings.npcLevelBoost();
        List<Integer> boosts = CobbleCoopServerConfig.npcLevelBoosts();
        boolean enabled = enabledForBoost(
                CobbleCoopServerConfig.evolveLevelBoostedTrainerPokemon(), levelBoost, boosts);
        if (!enabled) {
            return List.of();
        }
        List<Change> changes = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Seeding the set with the starting species makes resultAllowed reject any evolution that
        // would lead back to it.
        seen.add(pokemon.getSpecies().getResourceIdentifier().toString());
        for (int i = 0; i < MAX_CHAIN_LENGTH; i++) {
            Evolution evolution = bestEvolution(pokemon, settings, seen);
            if (evolution == null) {
                break;
            }
            String before = pokemon.getSpecies().getName();
            // Captured before applyTo and re-set right after it, so the evolved Pokemon keeps the
            // level it had before this step.
            int level = pokemon.getLevel();
            Trigger trigger = evolution instanceof TradeEvolution
                    ? Trigger.TRADE : Trigger.LEVEL_UP;
            // Looked up before applyTo only so it can be compared with the live species for the
            // debug message further down.
            Species resultSpecies = resultSpecies(evolution);
            try {
                evolution.applyTo(pokemon);
                pokemon.setLevel(level);
                if (evolution.getConsumeHeldItem()) {
                    pokemon.removeHeldItem();
                }
            } catch (RuntimeException | LinkageError throwable) {
                CobbleCoop.LOGGER.warn(
                        "Could not apply battle-only trainer evolution {} to {}.",
                        evolution.getId(), before, throwable);
                break;
            }
            String after = pokemon.getSpecies().getName();
            // A step that leaves the species name unchanged is not recorded as a Change and ends
            // the chain.
            if (before.equalsIgnoreCase(after)) {
                break;
            }
            seen.add(pokemon.getSpecies().getResourceIdentifier().toString());
            Change change = new Change(before, after, level, trigger);
            changes.add(change);
            CobbleCoop.LOGGER.debug(
                    "Battle-only trainer evolution: {} -> {} at level {} via {}.",
                    before, after, level, trigger.logName);
            // Only logs; a mismatch between the prechecked registry species and the live one does
            // not undo or reject the step.
            if (resultSpecies == null || resultSpecies != pokemon.getSpecies()) {
                CobbleCoop.LOGGER.debug(
                        "Evolution {} resolved to the live species {} instead of its prechecked registry entry.",
                        evolution.getId(), pokemon.getSpecies().getResourceIdentifier());
            }
        }
        // Immutable copy; it is empty when the feature is disabled or no evolution qualified in
        // the first round.
        return List.copyOf(changes);
    }

    /**
     * Returns null when nothing qualifies, which ends apply's loop. Example: with a qualifying
     * trade evolution and a qualifying level-up evolution, priority gives them 1 and 0, so the
     * level-up one wins; two level-up evolutions are ordered by id.
     */
    private static Evolution bestEvolution(
            Pokemon pokemon, HandicapSettings settings, Set<String> seen) {
        List<Evolution> available = new ArrayList<>();
        for (Evolution evolution : pokemon.getEvolutions()) {
            if (supported(evolution) && requirementsMet(evolution, pokemon)
                    && resultAllowed(evolution, settings, seen)) {
                available.add(evolution);
            }
        }
        return available.stream()
                .min(Comparator.comparingInt(TrainerLevelEvolution::priority)
                        .thenComparing(Evolution::getId))
                .orElse(null);
    }

    static boolean supported(Evolution evolution) {
        return supportedType(evolution.getClass());
    }

    /**
     * Checks by class, so subclasses of either variant also count; every other evolution variant
     * is never chosen by bestEvolution.
     */
    static boolean supportedType(Class<?> evolutionType) {
        return LevelUpEvolution.class.isAssignableFrom(evolutionType)
                || TradeEvolution.class.isAssignableFrom(evolutionType);
    }

    private static int priority(Evolution evolution) {
        return evolution instanceof LevelUpEvolution ? 0 : 1;
    }

    /**
     * Every requirement must pass, so an empty list passes. An exception from any check is logged
     * at debug level and treated as unmet, so it only skips this one evolution.
     */
    private static boolean requirementsMet(Evolution evolution, Pokemon pokemon) {
        try {
            for (Requirement requirement : evolution.getRequirements()) {
                if (!requirement.check(pokemon)) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException | LinkageError throwable) {
            CobbleCoop.LOGGER.debug(
                    "Skipped trainer evolution {} because one of its requirements could not be checked.",
                    evolution.getId(), throwable);
            return false;
        }
    }

    /**
     * Rejects a missing target (blank or unresolved result species), an unimplemented species, one
     * outside the accepted generations by national dex number, and one already in seen.
     */
    private static boolean resultAllowed(
            Evolution evolution, HandicapSettings settings, Set<String> seen) {
        Species target = resultSpecies(evolution);
        return target != null && target.getImplemented()
                && settings.acceptsGeneration(target.getNationalPokedexNumber())
                && !seen.contains(target.getResourceIdentifier().toString());
    }

    /**
     * A null or blank result name yields null without a registry lookup.
     */
    private static Species resultSpecies(Evolution evolution) {
        String speciesName = evolution.getResult().getSpecies();
        return speciesName == null || speciesName.isBlank()
                ? null : PokemonSpecies.getByName(speciesName);
    }

    /**
     * Example: boosts [0, 5, 10] give threshold 5, so a level boost of 4 is off and 5 is on. The
     * toggle off, or a list with no positive entry, always gives false.
     */
    static boolean enabledForBoost(
            boolean evolutionToggle, int levelBoost, List<Integer> boosts) {
        int threshold = firstPositiveBoost(boosts);
        return evolutionToggle && threshold != Integer.MAX_VALUE && levelBoost >= threshold;
    }

    /**
     * Takes the first positive entry in list order, not the smallest: [10, 5] gives 10. Null and
     * non-positive entries are skipped, and a null list or no match gives the Integer.MAX_VALUE
     * sentinel that enabledForBoost treats as disabled.
     */
    static int firstPositiveBoost(List<Integer> boosts) {
        if (boosts == null) {
            return Integer.MAX_VALUE;
        }
        return boosts.stream()
                .filter(boost -> boost != null && boost > 0)
                .findFirst()
                .orElse(Integer.MAX_VALUE);
    }

    /**
     * logName is read only by the debug message in apply.
     */
    enum Trigger {
        LEVEL_UP("level-up"),
        TRADE("trade substitute");

        private final String logName;

        Trigger(String logName) {
            this.logName = logName;
        }
    }

    /**
     * level is the level before the step, which apply re-sets on the Pokemon after applying it.
     */
    record Change(String before, String after, int level, Trigger trigger) {
    }
}
