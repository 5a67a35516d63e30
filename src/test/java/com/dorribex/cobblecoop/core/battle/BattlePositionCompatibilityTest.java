package com.dorribex.cobblecoop.core.battle;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import standin.host.HostHarness;

/**
 * With compatibility.battlePositionsMultiActorFix on, a side's second actor places its Pokemon at the side's
 * slot 1 (beside its partner's); off, at its own slot 0, where the boss's two trainers overlap.
 */
class BattlePositionCompatibilityTest {
    @Test
    void slotIndexIsTheSideSlotOnlyWithTheSwitchOn() {
        HostHarness.run("join Hal", "join Ivy", "party Hal pikachu 30 charmander 28", "party Ivy gengar 30 magikarp 25",
                "spawn leader_brock", "Hal use leader_brock sneak", "Hal click Boss", "Hal click Ally", "Hal click Invite Ivy",
                "Ivy click Accept", "Hal click Pikachu", "Hal click Charmander", "Ivy click Gengar", "Ivy click Magikarp",
                "Hal click Ready", "Ivy click Ready", "tick 61");
        // Entities stand 1.5 blocks per slot beside their trainer: Ivy at x 2, the boss's stand-in at x 4.
        String on = HostHarness.run("entities");
        assertTrue(at(on, "Gengar", "5.0 64.0 2.0") && at(on, "Gyarados", "7.0 64.0 0.0"), on);

        HostHarness.run("config cobblecoop/cobblecoop-server.toml compatibility.battlePositionsMultiActorFix false",
                "Ivy switch 2", "battle");
        String off = HostHarness.run("entities");
        assertTrue(at(off, "Magikarp", "3.5 64.0 2.0"), off);
    }

    private static boolean at(String entities, String name, String position) {
        return entities.lines().anyMatch(line -> line.contains("'" + name + "'") && line.contains(" at " + position));
    }
}
