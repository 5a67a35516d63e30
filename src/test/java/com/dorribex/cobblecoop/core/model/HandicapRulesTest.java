/*
 * Checks HandicapPolicy against settings and the validity and wire form of HandicapSettings.
 * policy builds a policy from fixed value lists plus one OptionRule for all thirteen on/off
 * options, and rejects compares firstRejectedField with the expected field name. The first test
 * covers list membership, the OptionRule effects and how the constructor cleans its lists; the
 * second rebuilds settings through fromWire and checks that contradictory flags and out of range
 * values make it return null.
 */
package com.dorribex.cobblecoop.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorribex.cobblecoop.core.model.HandicapPolicy.OptionRule;
import com.dorribex.cobblecoop.core.model.HandicapSettings.TrainerDataRandomizer;
import com.dorribex.cobblecoop.core.model.HandicapSettings.TrainerEvMode;
import com.dorribex.cobblecoop.core.model.HandicapSettings.TrainerIvMode;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The server's handicap policy and the settings' own validity, which the setup and every codec rely on. */
class HandicapRulesTest {
    /**
     * Short alias used as the base that each case changes one field of.
     */
    private static final HandicapSettings NONE = HandicapSettings.NONE;

    /** A policy with the default lists and every on/off option under the given rule. */
    private static HandicapPolicy policy(OptionRule rule) {
        // Thirteen slots, one for each on/off option argument of the constructor, in its order.
        OptionRule[] rules = new OptionRule[13];
        Arrays.fill(rules, rule);
        // Each list is followed by its default: team reductions 0, 1 and 2, player level penalties
        // 0, -1 and 5, and so on; any value in the settings that is not in its list is rejected.
        return new HandicapPolicy(List.of(0, 1, 2), 0, List.of(0, -1, 5), 0, List.of(0, 10), 0, List.of(0, 600), 0,
                List.of(0, 3), 0, List.of(100, 50), 100, List.of(100, 50), 100, rules[0], rules[1], rules[2], rules[3], rules[4],
                rules[5], rules[6], rules[7], rules[8], rules[9], rules[10], rules[11], rules[12]);
    }

    private static void rejects(HandicapPolicy policy, HandicapSettings settings, String field) {
        // The settings are passed as the failure message so the failing case is visible.
        assertEquals(Optional.of(field), policy.firstRejectedField(settings), String.valueOf(settings));
    }

    @Test
    void policyRejectsValuesOutsideTheServersListsAndFixedOptions() {
        HandicapPolicy optional = policy(OptionRule.OPTIONAL);
        assertTrue(optional.accepts(NONE));
        // A null settings object is rejected under the field name "handicaps".
        rejects(optional, null, "handicaps");
        rejects(optional, NONE.withPlayerLevelPenalty(10), "player_level");
        rejects(optional, NONE.withNpcLevelBoost(5), "npc_level");
        rejects(optional, NONE.withMaxBaseStats(550), "base_stats");
        rejects(optional, NONE.withMaxMoves(2), "move_limit");
        rejects(optional, NONE.withStartingHealthPercent(75), "starting_health");
        rejects(optional, NONE.withMovePpPercent(75), "pp_reduction");
        // The first rejected field is reported, in the settings' order.
        rejects(optional, NONE.withMovePpPercent(75).withTeamReduction(3), "team_reduction");
        rejects(optional, new HandicapSettings(0, 0, 0, 0, 0, 100, 100, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, 3, 4, HandicapSettings.TrainerPokemonRandomizer.OFF,
                TrainerDataRandomizer.OFF, TrainerDataRandomizer.OFF), "only_generation");
        rejects(optional, NONE.withMaxGeneration(9), "max_generation");
        // A randomizer that is on is still refused when the ability randomizer is UNRESTRICTED,
        // even with every rule OPTIONAL.
        rejects(optional, NONE.withTrainerPokemonRandomizer(HandicapSettings.TrainerPokemonRandomizer.ON)
                .withTrainerAbilityRandomizer(TrainerDataRandomizer.UNRESTRICTED), "trainer_ability_randomizer");

        // ALWAYS_ON refuses the option off, DISABLED refuses it on; every EV mode but OFF counts as on.
        HandicapPolicy alwaysOn = policy(OptionRule.ALWAYS_ON);
        // NONE has every option off, and bag_items is the first field ALWAYS_ON refuses.
        rejects(alwaysOn, NONE, "bag_items");
        // defaults() gives settings the same policy accepts, here with every option on.
        HandicapSettings allOn = alwaysOn.defaults();
        assertTrue(alwaysOn.accepts(allOn));
        // ILLEGAL EVs and COMPETITIVE IVs both count as on, so ALWAYS_ON accepts them.
        assertTrue(alwaysOn.accepts(allOn.withTrainerEvMode(TrainerEvMode.ILLEGAL).withTrainerIvMode(TrainerIvMode.COMPETITIVE)));
        rejects(alwaysOn, allOn.withTrainerEvMode(TrainerEvMode.OFF), "trainer_max_evs");
        rejects(alwaysOn, allOn.withPlayerWorstEvs(false), "player_worst_evs");
        HandicapPolicy disabled = policy(OptionRule.DISABLED);
        assertTrue(disabled.accepts(disabled.defaults()));
        rejects(disabled, NONE.withBanHeldItems(true), "held_items");
        rejects(disabled, NONE.withBanStatusMoves(true), "no_status_moves");
        rejects(disabled, NONE.withTrainerEvMode(TrainerEvMode.COMPETITIVE), "trainer_max_evs");
        rejects(disabled, NONE.withTrainerIvMode(TrainerIvMode.PERFECT), "trainer_max_ivs");

        // Lists are cleaned (range, duplicates, nulls) before a default is chosen from them.
        HandicapPolicy cleaned = new HandicapPolicy(Arrays.asList(5, 1, 1, null), 0, List.of(-2, 150), 7, List.of(0), 0,
                List.of(0), 0, List.of(9), 0, List.of(0, 100), 0, List.of(100), 100, null, null, null, null, null, null, null, null,
                null);
        // 5 is off the list, the second 1 is a duplicate and the null is dropped, leaving [1]; the
        // default 0 is not in it, so the first entry 1 becomes the default.
        assertEquals(List.of(1), cleaned.teamReductions());
        assertEquals(1, cleaned.defaultTeamReduction());
        // Both -2 and 150 are dropped, and a list with nothing left falls back to the list shown.
        assertEquals(List.of(0, -1, 5, 10, 15), cleaned.playerLevelPenalties());
        // 9 is dropped, so the move list falls back in the same way.
        assertEquals(List.of(0, 3, 2, 1), cleaned.maxMoves());
        // 0 is dropped as a starting health and 100 stays.
        assertEquals(List.of(100), cleaned.startingHealthPercentages());
        // A null rule counts as OPTIONAL.
        assertEquals(OptionRule.OPTIONAL, cleaned.bagItems());
    }

    @Test
    void settingsValidityAndWireForm() {
        HandicapSettings rich = NONE.withTeamReduction(2).withPlayerLevelPenalty(-1).withBanLegendaries(true).withNoSharedTypes(true)
                .withTrainerIvMode(TrainerIvMode.COMPETITIVE).withTrainerEvMode(TrainerEvMode.COMPETITIVE)
                .withAiDifficulty(HandicapSettings.AiDifficulty.COMPETITIVE).withMaxGeneration(4)
                .withTrainerPokemonRandomizer(HandicapSettings.TrainerPokemonRandomizer.PARTIAL)
                .withTrainerAbilityRandomizer(TrainerDataRandomizer.LEGAL);
        assertTrue(rich.valid());
        // fromWire rebuilds settings from numbered fields and the flags word; rebuilding rich from
        // its own values gives an equal object.
        assertEquals(rich, HandicapSettings.fromWire(2, -1, 0, 0, 0, 100, 100, rich.flags(), 0, 4, 1, 0, 1, 0));

        int maxAndIllegalEvs = HandicapSettings.FLAG_TRAINER_MAX_EVS | HandicapSettings.FLAG_TRAINER_ILLEGAL_EVS;
        int perfectAndCompetitiveIvs = HandicapSettings.FLAG_TRAINER_MAX_IVS | HandicapSettings.FLAG_TRAINER_COMPETITIVE_IVS;
        int bothAis = HandicapSettings.FLAG_COMPETITIVE_AI | HandicapSettings.FLAG_STRATEGIC_AI;
        // Both EV flags, both IV flags, both AI flags and a lone bit 18 each make fromWire return
        // null.
        for (int flags : new int[] {1 << 18, maxAndIllegalEvs, perfectAndCompetitiveIvs, bothAis}) {
            assertNull(HandicapSettings.fromWire(0, 0, 0, 0, 0, 100, 100, flags, 0, 0, 0, 0, 0, 0), Integer.toBinaryString(flags));
        }
        // Values outside their ranges, unknown randomizer ids, and detail randomizers without the Pokemon one.
        int[][] invalid = {{3, 0, 0, 100, 0, 0, 0, 0, 0}, {0, -2, 0, 100, 0, 0, 0, 0, 0}, {0, 0, 5, 100, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 100, 10, 0, 0, 0, 0}, {0, 0, 0, 100, 0, 9, 0, 0, 0},
                {0, 0, 0, 100, 0, 0, 0, 1, 0}, {0, 0, 0, 100, 0, 2, 0, 3, 0}, {0, 0, 0, 100, 0, 2, 0, 0, 3}};
        for (int[] w : invalid) {
            // Row values go to fromWire's 1st, 2nd, 5th, 6th, 9th, 11th, 12th, 13th and 14th
            // arguments; every other argument keeps a value the last line accepts.
            assertNull(HandicapSettings.fromWire(w[0], w[1], 0, 0, w[2], w[3], 100, 0, w[4], 0, w[5], w[6], w[7], w[8]),
                    Arrays.toString(w));
        }
        // Compared with the invalid rows: 9 sits where 10 fails, and detail ids of 2 are accepted
        // next to a nonzero Pokemon randomizer id, where 3 or a zero id failed.
        assertTrue(HandicapSettings.fromWire(0, 0, 0, 0, 0, 100, 100, 0, 9, 0, 2, 3, 2, 2).valid());
    }
}
