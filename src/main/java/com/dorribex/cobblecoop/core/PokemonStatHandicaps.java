/*
 * Writes IV and EV handicaps into a Pokémon: player Pokémon can have every IV and EV zeroed, and
 * trainer Pokémon can get perfect IVs and an EV spread derived from their form's base stats.
 * Spreads come from pure helpers as six-element arrays whose positions follow STATS.
 */
package com.dorribex.cobblecoop.core;

import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.core.model.HandicapSettings;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** Applies the per-stat IV and EV handicaps to Pokémon. */
final class PokemonStatHandicaps {

    private static final int PERFECT_IV = 31;
    private static final int MAX_EV_PER_STAT = 252;
    private static final int REMAINING_EVS = 6;
    /**
     * Index order for every six-element array here: HP, Attack, Defence, Special Attack, Special
     * Defence, Speed.
     */
    private static final List<Stats> STATS = List.of(
            Stats.HP,
            Stats.ATTACK,
            Stats.DEFENCE,
            Stats.SPECIAL_ATTACK,
            Stats.SPECIAL_DEFENCE,
            Stats.SPEED
    );

    private PokemonStatHandicaps() {
    }

    static void applyPlayer(Pokemon pokemon, HandicapSettings handicaps) {
        if (handicaps.playerWorstIvs()) {
            setIvs(pokemon, 0);
        }
        if (handicaps.playerWorstEvs()) {
            setAllEvs(pokemon, 0);
        }
    }

    static void applyTrainer(Pokemon pokemon, HandicapSettings handicaps) {
        if (handicaps.trainerMaxIvs()) {
            setIvs(pokemon, PERFECT_IV);
        }
        // Only ON writes a spread here; with any other mode the trainer's EVs are left unchanged.
        if (handicaps.trainerEvMode() == HandicapSettings.TrainerEvMode.ON) {
            int[] base = new int[STATS.size()];
            for (int index = 0; index < STATS.size(); index++) {
                // A stat missing from the form's base stats counts as 0.
                base[index] = pokemon.getForm().getBaseStats().getOrDefault(STATS.get(index), 0);
            }
            int[] spread = trainerEvSpread(base, handicaps.trainerEvMode());

            setAllEvs(pokemon, 0);
            for (int index = 0; index < STATS.size(); index++) {
                pokemon.getEvs().set(STATS.get(index), spread[index]);
            }
        }
    }

    /**
     * Returns an HP/Attack/Defense/Special Attack/Special Defense/Speed EV spread that puts 252 into
     * the two highest base stats and the remaining 6 into the third; ties go to the earlier stat.
     */
    static int[] optimizedEvSpread(int[] base) {
        if (base == null || base.length != STATS.size()) {
            throw new IllegalArgumentException("Expected the six permanent base stats");
        }
        // Example: base 80/82/83/100/100/80 sorts to indices 3, 4, 2, 1, 0, 5 (the two 100s tie
        // and keep index order), giving 0/0/6/252/252/0, a total of 510.
        Integer[] order = {0, 1, 2, 3, 4, 5};
        Arrays.sort(order, Comparator
                .comparingInt((Integer index) -> base[index]).reversed()
                .thenComparingInt(Integer::intValue));
        int[] spread = new int[STATS.size()];
        spread[order[0]] = MAX_EV_PER_STAT;
        spread[order[1]] = MAX_EV_PER_STAT;
        spread[order[2]] = REMAINING_EVS;
        return spread;
    }

    /** ILLEGAL puts 252 in every stat, ON uses the optimized spread, any other mode yields zero. */
    static int[] trainerEvSpread(int[] base, HandicapSettings.TrainerEvMode mode) {
        if (mode == HandicapSettings.TrainerEvMode.ILLEGAL) {
            int[] spread = new int[STATS.size()];
            // Six stats at 252 each, 1512 in total.
            Arrays.fill(spread, MAX_EV_PER_STAT);
            return spread;
        }
        if (mode == HandicapSettings.TrainerEvMode.ON) {
            return optimizedEvSpread(base);
        }
        // Any other mode, null included, yields six zeros.
        return new int[STATS.size()];
    }

    /**
     * Writes the value as both the base IV and the hyper-trained IV of each stat.
     */
    private static void setIvs(Pokemon pokemon, int value) {
        for (Stats stat : STATS) {
            pokemon.getIvs().set(stat, value);
            pokemon.getIvs().setHyperTrainedIV(stat, value);
        }
    }

    private static void setAllEvs(Pokemon pokemon, int value) {
        for (Stats stat : STATS) {
            pokemon.getEvs().set(stat, value);
        }
    }
}
