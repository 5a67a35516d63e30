/*
 * Adjusts a trainer party's IVs and EVs according to the handicap settings. apply first checks
 * whether any party member knows Trick Room. Then, for each Pokemon, it runs the shared trainer
 * handicaps, counts that Pokemon's damaging physical and special moves, optionally overwrites IVs
 * and EVs from those counts, and finally restores health. competitiveEvSpread is a pure function
 * over six base stats, indexed in STATS order: HP 0, Attack 1, Defence 2, Special Attack 3,
 * Special Defence 4, Speed 5.
 */
package com.dorribex.cobblecoop.core;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.core.model.HandicapSettings;
import com.dorribex.cobblecoop.core.rules.RuleIds;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Applies the configured trainer IV and EV policy using each Pokemon's actual move profile.
 */
final class CompetitiveTrainerStats {
    private static final int PERFECT_IV = 31;
    private static final int MAX_EV = 252;
    private static final int LAST_EVS = 6;
    private static final List<Stats> STATS = List.of(Stats.HP, Stats.ATTACK, Stats.DEFENCE,
            Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED);

    private CompetitiveTrainerStats() {}

    static void apply(List<Pokemon> party, HandicapSettings settings) {
        if (party == null || party.isEmpty()) {
            return;
        }

        // Trick Room is a party-wide flag. If one member knows it, every member gets a 0 Speed IV
        // and puts its secondary EVs into HP instead of Speed.
        boolean trickRoom = party.stream().anyMatch(CompetitiveTrainerStats::knowsTrickRoom);
        for (Pokemon pokemon : party) {
            // Stat changes alter max health, so the prior health state is restored afterwards.
            boolean wasFullHealth = pokemon.getCurrentHealth() >= pokemon.getMaxHealth();
            int currentHealth = pokemon.getCurrentHealth();
            // The competitive branches below set all six IVs or EVs, so in COMPETITIVE mode they
            // replace whatever values this call left.
            PokemonStatHandicaps.applyTrainer(pokemon, settings);

            MoveCounts counts = moveCounts(pokemon);
            if (settings.trainerIvMode() == HandicapSettings.TrainerIvMode.COMPETITIVE) {
                applyCompetitiveIvs(pokemon, counts, trickRoom);
            }
            if (settings.trainerEvMode() == HandicapSettings.TrainerEvMode.COMPETITIVE) {
                applyCompetitiveEvs(pokemon, counts, trickRoom);
            }
            // Example: a Pokemon at 50 of 100 HP whose max rises to 120 keeps 50; one at full
            // health is set to the new 120; if the max drops to 40, 50 is clamped to 40.
            pokemon.setCurrentHealth(wasFullHealth
                    ? pokemon.getMaxHealth()
                    : Math.min(currentHealth, pokemon.getMaxHealth()));
        }
    }

    private static void applyCompetitiveIvs(Pokemon pokemon, MoveCounts counts, boolean trickRoom) {
        for (Stats stat : STATS) {
            pokemon.getIvs().set(stat, PERFECT_IV);
            pokemon.getIvs().setHyperTrainedIV(stat, PERFECT_IV);
        }
        // A purely special attacker (at least one special damaging move and no physical ones) gets
        // a 0 Attack IV. A Pokemon with no damaging moves keeps 31 in Attack.
        if (counts.special() > 0 && counts.physical() == 0) {
            pokemon.getIvs().set(Stats.ATTACK, 0);
            pokemon.getIvs().setHyperTrainedIV(Stats.ATTACK, 0);
        }
        if (trickRoom) {
            pokemon.getIvs().set(Stats.SPEED, 0);
            pokemon.getIvs().setHyperTrainedIV(Stats.SPEED, 0);
        }
    }

    private static void applyCompetitiveEvs(Pokemon pokemon, MoveCounts counts, boolean trickRoom) {
        int[] base = new int[STATS.size()];
        for (int index = 0; index < STATS.size(); index++) {
            // A base stat missing from the form counts as 0 when ranking stats.
            base[index] = pokemon.getForm().getBaseStats().getOrDefault(STATS.get(index), 0);
            pokemon.getEvs().set(STATS.get(index), 0);
        }
        int[] spread = competitiveEvSpread(base, counts.physical(), counts.special(), trickRoom);
        for (int index = 0; index < STATS.size(); index++) {
            pokemon.getEvs().set(STATS.get(index), spread[index]);
        }
    }

    /**
     * Puts 252 EVs in a primary slot and 252 in a different secondary slot, then 6 in the
     * remaining stat with the highest base, for a total of 510.
     */
    static int[] competitiveEvSpread(int[] base, int physical, int special, boolean trickRoom) {
        if (base == null || base.length != STATS.size()) {
            throw new IllegalArgumentException("Expected the six permanent base stats");
        }
        int primary;
        int secondary;
        // With no damaging moves, invests in HP plus the stronger of the two defences; Defence
        // wins a tie.
        if (physical == 0 && special == 0) {
            primary = 0;
            secondary = base[2] >= base[4] ? 2 : 4;
        } else {
            // More physical moves picks Attack and more special moves picks Special Attack. On an
            // equal count the higher base offence wins, with Attack taking equal bases.
            primary = physical > special ? 1 : special > physical
                    ? 3 : base[1] >= base[3] ? 1 : 3;
            // Speed is the normal secondary; under Trick Room it is HP.
            secondary = trickRoom ? 0 : 5;
            if (secondary == primary) {
                secondary = base[2] >= base[4] ? 2 : 4;
            }
        }

        int[] spread = new int[STATS.size()];
        spread[primary] = MAX_EV;
        spread[secondary] = MAX_EV;
        Integer[] order = {0, 1, 2, 3, 4, 5};
        int finalPrimary = primary;
        int finalSecondary = secondary;
        // Orders indices by base stat, descending, with the lower index first on ties. Example:
        // bases 80,120,70,60,70,100 with three physical moves and no Trick Room give primary
        // Attack and secondary Speed. The order is 1,5,0,2,4,3, so HP gets the last 6 and the
        // spread is 6,252,0,0,0,252.
        Arrays.sort(order, Comparator.comparingInt((Integer stat) -> base[stat]).reversed()
                .thenComparingInt(Integer::intValue));
        for (int stat : order) {
            if (stat == finalPrimary || stat == finalSecondary) {
                continue;
            }
            spread[stat] = LAST_EVS;
            break;
        }
        return spread;
    }

    private static boolean knowsTrickRoom(Pokemon pokemon) {
        return pokemon.getMoveSet().getMoves().stream()
                .anyMatch(move -> "trickroom".equals(normalize(move.getName())));
    }

    private static MoveCounts moveCounts(Pokemon pokemon) {
        int physical = 0;
        int special = 0;
        for (Move move : pokemon.getMoveSet().getMoves()) {
            // Moves with power 0 or below are skipped. Every damaging move whose category name is
            // not "physical", compared case-insensitively, counts as special.
            if (move.getTemplate().getPower() <= 0) {
                continue;
            }
            if ("physical".equalsIgnoreCase(move.getTemplate().getDamageCategory().getName())) {
                physical++;
            } else {
                special++;
            }
        }
        return new MoveCounts(physical, special);
    }

    private record MoveCounts(int physical, int special) {}

    private static String normalize(String value) {
        return RuleIds.showdown(value);
    }
}
