/*
 * Checks which /cobblecoop commands a player may use as the client's debug mode and operator
 * status change, and runs each debug command once for its reply. A boss battle is then started
 * through the harness so the battle info reports can be matched against the enemy team, with each
 * Pokemon shown as in battle or waiting.
 */
package com.dorribex.cobblecoop.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import standin.host.HostHarness;

/** The /cobblecoop commands, gated by the client's debug mode and operator level 2. */
class CobbleCoopCommandsTest {
    @Test
    void debugCommandsFollowTheClientsDebugModeAndOperatorLevel() {
        HostHarness.run("join Dana");
        // Neither an operator nor in debug mode: nothing is listed.
        assertEquals("Dana may use: \n", HostHarness.run("Dana commands"));
        HostHarness.run("Dana config cobblecoop/cobblecoop-client.toml menu.debugMode true");
        // Debug mode alone is not enough without operator rights.
        assertEquals("Dana may use: \n", HostHarness.run("Dana commands"));
        HostHarness.run("op Dana");
        String commands = HostHarness.run("Dana commands");
        assertTrue(commands.contains("cobblecoop debug battle info <pokemon>") && commands.contains("cobblecoop debug ui wait-team")
                && commands.contains("cobblecoop reload"), commands);

        // The battle stage debug toggles on each use: first ON, then OFF.
        assertTrue(HostHarness.run("Dana say /cobblecoop debug battle log").contains("Debug logs: ON"));
        assertTrue(HostHarness.run("Dana say /cobblecoop debug battle stage").contains("Battle stage: ON (preview only)"));
        assertTrue(HostHarness.run("Dana say /cobblecoop debug battle stage").contains("Battle stage: OFF"));
        assertTrue(HostHarness.run("Dana say /cobblecoop debug battle info current").contains("No active battle."));
        // The command opens the handicap screen on the client after one tick.
        assertTrue(HostHarness.run("Dana say /cobblecoop debug ui handicap", "tick", "Dana screen").contains("Team Reduction"));
        assertTrue(HostHarness.run("Dana say /cobblecoop reload").contains("config reloaded"));

        HostHarness.run("Dana key escape", "Dana config cobblecoop/cobblecoop-client.toml menu.debugMode false");
        // With debug mode off, reload stays available to the operator while the debug commands
        // become unknown.
        assertEquals("Dana may use: cobblecoop reload\n", HostHarness.run("Dana commands"));
        assertTrue(HostHarness.run("Dana say /cobblecoop debug battle log").contains("Unknown or incomplete command"));
    }

    @Test
    void battleReportsShowTheEnemyPokemon() {
        // Starts a boss battle against Leader Brock, each player sending out one Pokemon, and
        // ticks until it has begun.
        HostHarness.run("join Fay", "join Gus", "op Fay", "Fay config cobblecoop/cobblecoop-client.toml menu.debugMode true",
                "party Fay pikachu 30 charmander 28", "party Gus gengar 30 onix 22", "spawn leader_brock",
                "Fay use leader_brock sneak", "Fay click Boss", "Fay click Ally", "Fay click Invite Gus", "Gus click Accept",
                "Fay click Pikachu", "Gus click Gengar", "Fay click Ready", "Gus click Ready", "tick 61");

        String current = HostHarness.run("Fay say /cobblecoop debug battle info current");
        // "current" lists only the Pokemon now on the field, so Steelix, still waiting, is left
        // out.
        assertTrue(current.contains("Pokemon: Onix [IN BATTLE]") && current.contains("Pokemon: Gyarados [IN BATTLE]")
                && !current.contains("Steelix"), current);
        assertTrue(HostHarness.run("Fay say /cobblecoop debug battle info all").contains("Pokemon: Garchomp [WAITING]"));
        // A single Pokemon can be picked by its id; "2_onix" is expected to match none.
        String one = HostHarness.run("Fay say /cobblecoop debug battle info 2_steelix");
        assertTrue(one.contains("Showing 1 Pokemon") && one.contains("Pokemon: Steelix [WAITING]"), one);
        assertTrue(HostHarness.run("Fay say /cobblecoop debug battle info 2_onix").contains("Unknown enemy Pokemon"));
        assertTrue(HostHarness.run("Fay say /cobblecoop debug battle ai").contains("Showing AI Information"));
        // Ends the battle so the players and trainer are free again.
        HostHarness.run("battle end p1", "tick 5");
    }
}
