/*
 * Unit tests of pure rule methods with no running host: the boss roster split in CoopServer, the
 * level, health, PP and team-size maths of HandicapSettings, and the gate that lets trainer
 * Pokemon evolve at a level boost. Each case pins exact numbers at or near a bound.
 */
package com.dorribex.cobblecoop.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorribex.cobblecoop.core.model.HandicapSettings;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules under the boss launch and the handicaps: roster split, level, health and PP maths, evolution gate. */
class BattleRulesTest {
    @Test
    void bossRosterSplitsTheVisibleSlotsWithTheExtraToTheFirstHalf() {
        // The expected values fit two half-open ranges: 5 Pokemon with a limit of 3 give 0–3 and
        // 3–5, the odd one going to the first half; 6 with a limit of 2 give only 4 slots.
        assertEquals(new CoopServer.BossTeamSplit(0, 3, 3, 5), CoopServer.splitBossTeam(5, 3));
        assertEquals(new CoopServer.BossTeamSplit(0, 2, 2, 4), CoopServer.splitBossTeam(6, 2));
        assertEquals(new CoopServer.BossTeamSplit(0, 2, 2, 3), CoopServer.splitBossTeam(3, Integer.MAX_VALUE));
        // A single Pokemon cannot be split, and a limit of 0 gives no split either.
        assertNull(CoopServer.splitBossTeam(1, 3));
        assertNull(CoopServer.splitBossTeam(4, 0));
    }

    @Test
    void levelHealthAndPpHandicapsClampToTheirBounds() {
        // Matching the highest enemy lowers 50 to 30 but leaves a lower 20 alone.
        HandicapSettings match = HandicapSettings.NONE.withPlayerLevelPenalty(HandicapSettings.MATCH_HIGHEST_ENEMY);
        assertEquals(30, match.adjustedPlayerLevel(50, 30));
        assertEquals(20, match.adjustedPlayerLevel(20, 30));
        // A penalty against a level-3 enemy bottoms out at 1.
        assertEquals(1, HandicapSettings.NONE.withPlayerLevelPenalty(5).adjustedPlayerLevel(50, 3));
        assertEquals(50, HandicapSettings.NONE.adjustedPlayerLevel(50, 3));
        // Level matching needs a battle copy of the team; an NPC boost alone does not.
        assertTrue(match.requiresBattleCopy());
        assertFalse(HandicapSettings.NONE.withNpcLevelBoost(5).requiresBattleCopy());
        // Starting health and PP are shares of the maximum, never above what is left nor below 1.
        HandicapSettings halved = HandicapSettings.NONE.withStartingHealthPercent(50).withMovePpPercent(50);
        // 50% of 45 is 22.5, rounded down to 22; with only 10 left, 10 is kept.
        assertEquals(22, halved.startingHealth(45, 45));
        assertEquals(10, halved.startingHealth(10, 45));
        // 1% of 50 is 0.5, and the result is raised to 1; 50% of 35 PP is 17.5, giving 17.
        assertEquals(1, HandicapSettings.NONE.withStartingHealthPercent(1).startingHealth(50, 50));
        assertEquals(17, halved.reducedPp(35, 35));
        assertEquals(1, HandicapSettings.NONE.withMovePpPercent(10).reducedPp(5, 5));
        // Reducing a one-Pokemon team by 2 still leaves 1.
        assertEquals(1, HandicapSettings.NONE.withTeamReduction(2).effectiveTeamSize(1));
    }

    @Test
    void evolutionUnlocksAtTheFirstPositiveConfiguredBoost() {
        // Zeros and nulls are skipped, and the first positive in list order wins (5), not the
        // largest.
        assertEquals(5, TrainerLevelEvolution.firstPositiveBoost(Arrays.asList(0, null, 5, 3)));
        assertTrue(TrainerLevelEvolution.enabledForBoost(true, 5, List.of(0, 5, 3)));
        // Only a boost of at least the first positive one (5) enables evolution; the flag off, or
        // no positive boost configured, disables it.
        assertFalse(TrainerLevelEvolution.enabledForBoost(true, 3, List.of(0, 5, 3)));
        assertFalse(TrainerLevelEvolution.enabledForBoost(false, 10, List.of(5)));
        assertFalse(TrainerLevelEvolution.enabledForBoost(true, 99, List.of(0)));
    }
}
