/*
 * Exercises the config files end to end: their move from an old place, schema migration with
 * backups, edits made through the harness, and direct file writes that only the reload command
 * picks up. The first test starts its own host process in a temp folder so the old files are there
 * at startup; the second works on the shared harness folder and checks the running values after
 * each step. The edit helper writes TOML straight to disk, bypassing the harness.
 */
package com.dorribex.cobblecoop.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorribex.cobblecoop.rewards.config.CobbleCoopRewardConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.HostHarness;

/** The server, reward and client config files, from files left by older versions and edits while running. */
class ConfigFilesTest {
    @Test
    void olderFilesAreMovedMigratedAndBackedUpAtStart(@TempDir Path dir) throws Exception {
        // A schema-1 server file at the config root, where older versions kept it.
        Path legacy = dir.resolve("server/config/cobblecoop-server.toml");
        Files.createDirectories(legacy.getParent());
        String old = "[metadata]\nschemaVersion = 1\n[general]\nbattleRange = 20\n";
        Files.writeString(legacy, old);
        Path legacyClient = dir.resolve("clients/Alice/config/cobblecoop-client.toml");
        Files.createDirectories(legacyClient.getParent());
        Files.writeString(legacyClient, "[menu]\ndebugMode = true\n");

        // Runs a separate host in the temp folder, so startup sees the old files; the output holds
        // every line of chat and command listing.
        String out = HostHarness.runProcess(dir, List.of(), "join Alice", "op Alice", "Alice commands", "stop");

        Path config = dir.resolve("server/config/cobblecoop");
        assertFalse(Files.exists(legacy));
        // The backup name carries the source schema (1) and rotation index 1, the newest.
        assertEquals(old, Files.readString(config.resolve("cobblecoop-server.toml.schema-1-1.bak")));
        try (var file = CommentedFileConfig.of(config.resolve("cobblecoop-server.toml"))) {
            file.load();
            // Migration lifts the version to 3, keeps the user's battleRange and adds the new key
            // with true.
            assertEquals(3, file.<Integer>get("metadata.schemaVersion"));
            assertEquals(20, file.<Integer>get("general.battleRange"));
            assertEquals(true, file.get("trainerAdjustments.evolveLevelBoostedTrainerPokemon"));
        }
        assertTrue(Files.isRegularFile(config.resolve("rewards/rewards.toml")), out);
        // The client's old file moved too, and its debug mode reached the server.
        assertTrue(Files.isRegularFile(dir.resolve("clients/Alice/config/cobblecoop/cobblecoop-client.toml")));
        // The debug command is listed only if the client's moved debug mode reached the server and
        // Alice is an operator.
        assertTrue(out.contains("cobblecoop debug battle log"), out);
    }

    @Test
    void editsAreReloadedAndBadFilesRefused() throws Exception {
        Path config = HostHarness.directory().resolve("server/config/cobblecoop");
        Path server = config.resolve("cobblecoop-server.toml");
        // Values set through the harness are applied at once: 12 seconds is expected as 240 ticks,
        // 20 per second.
        HostHarness.run("join Ops", "op Ops",
                "config cobblecoop/cobblecoop-server.toml general.inviteTimeoutSeconds 12",
                "config cobblecoop/rewards/rewards.toml tierSelection.bagsPerVictory 3");
        assertEquals(240, CobbleCoopServerConfig.inviteTimeoutTicks());
        assertEquals(3, CobbleCoopRewardConfig.bagsPerVictory());

        // Written behind the file watcher's back: only /cobblecoop reload reads it, migrating it first.
        edit(server, "metadata.schemaVersion", 2);
        edit(server, "general.teamSelectionTimeoutSeconds", 20);
        edit(server, "general.battleRange", 1);
        edit(config.resolve("rewards/rewards.toml"), "tierSelection.bagsPerVictory", 5);
        assertTrue(HostHarness.run("Ops say /cobblecoop reload").contains("config reloaded"));
        // 20 seconds gives 400 ticks.
        assertEquals(400, CobbleCoopServerConfig.teamTimeoutTicks());
        // A range of 1 is expected to come out as 16.0 squared, that is a range of 4, not 1.
        assertEquals(16.0, CobbleCoopServerConfig.battleRangeSquared());
        assertEquals(5, CobbleCoopRewardConfig.bagsPerVictory());
        // The reload migrated the schema-2 file and kept its text as the newest schema-2 backup.
        assertTrue(Files.readString(config.resolve("cobblecoop-server.toml.schema-2-1.bak")).contains("schemaVersion = 2"));

        // A newer schema is refused, the file is left as it is and the running values stay.
        edit(server, "metadata.schemaVersion", 9);
        edit(server, "general.teamSelectionTimeoutSeconds", 30);
        String unchanged = Files.readString(server);
        assertTrue(HostHarness.run("Ops say /cobblecoop reload").contains("Could not reload the Cobble Co-op config"));
        // The refused file is not rewritten, and the running timeout keeps 400 rather than taking
        // the file's 30 seconds.
        assertEquals(unchanged, Files.readString(server));
        assertEquals(400, CobbleCoopServerConfig.teamTimeoutTicks());
    }

    /**
     * Reads, changes and saves one key directly: sync writes before close returns, load keeps the
     * file's other keys, and insertion order keeps the file's layout.
     */
    private static void edit(Path path, String key, Object value) {
        try (var file = CommentedFileConfig.builder(path).sync().preserveInsertionOrder().build()) {
            file.load();
            file.set(key, value);
            file.save();
        }
    }
}
