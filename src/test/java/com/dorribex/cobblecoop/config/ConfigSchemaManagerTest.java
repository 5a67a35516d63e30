/*
 * Tests ConfigSchemaManager.prepare, which migrates a config file to the current schema and
 * rotates backups, and ConfigFileMigration.prepare, which moves a file from an old path to a new
 * one. Both run on a temp folder and are checked through the result objects and the files left on
 * disk. Refused versions must leave the file byte for byte as written.
 */
package com.dorribex.cobblecoop.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The schema versions, migrations and backup rotation, and the one-time move from the old place. */
class ConfigSchemaManagerTest {
    @Test
    void migratesEveryOlderSchemaAndKeepsFiveNewestBackups(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("s.toml");
        // A missing file is reported as NOT_PRESENT and is not created.
        assertEquals(ConfigSchemaManager.Result.NOT_PRESENT, ConfigSchemaManager.prepare(file));
        assertFalse(Files.exists(file));

        // Six runs with no metadata table, so each source version is 0 and each backup lands at
        // index 1, pushing the older ones up.
        for (int run = 1; run <= 6; run++) {
            Files.writeString(file, "run = " + run + "\n");
            ConfigSchemaManager.Result result = ConfigSchemaManager.prepare(file);
            assertEquals(0, result.sourceVersion());
            assertEquals(dir.resolve("s.toml.schema-0-1.bak"), result.backup());
        }
        // Index 1 is the newest; the oldest of six runs was dropped.
        for (int index = 1; index <= 5; index++) {
            // Index i holds run 7 − i: index 1 has run 6, index 5 has run 2, and run 1 fell off
            // the end.
            assertEquals("run = " + (7 - index) + "\n", Files.readString(dir.resolve("s.toml.schema-0-" + index + ".bak")));
        }
        assertFalse(Files.exists(dir.resolve("s.toml.schema-0-6.bak")));
        try (var config = CommentedFileConfig.of(file)) {
            config.load();
            // The migrated file is at version 3 and carries the new keys with their defaults.
            assertEquals(3, config.<Integer>get(ConfigSchemaManager.VERSION_PATH));
            assertEquals(true, config.get("trainerAdjustments.evolveLevelBoostedTrainerPokemon"));
            assertEquals(false, config.get("debug.battleStageRewards"));
        }
        // A file already at version 3 is not backed up again.
        assertNull(ConfigSchemaManager.prepare(file).backup());

        // 3.0 counts as version 3, so nothing is migrated.
        Files.writeString(file, "[metadata]\nschemaVersion = 3.0\n");
        assertFalse(ConfigSchemaManager.prepare(file).migrated());
        // Refused: 4 is newer, 2.5 is not whole, -1 is negative and "3" is a string; each throws
        // and leaves the file as written.
        for (String bad : new String[] {"4", "2.5", "-1", "\"3\""}) {
            String text = "[metadata]\nschemaVersion = " + bad + "\n";
            Files.writeString(file, text);
            assertThrows(ConfigSchemaManager.UnsupportedSchemaException.class, () -> ConfigSchemaManager.prepare(file), bad);
            assertEquals(text, Files.readString(file));
        }
    }

    @Test
    void movesTheOldFileOnceAndNeverOverwrites(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("a.toml"), "old");
        // The file moves to its new place, and the new path is returned.
        assertEquals(dir.resolve("sub/a.toml"), ConfigFileMigration.prepare(dir, "a.toml", "sub/a.toml"));
        assertEquals("old", Files.readString(dir.resolve("sub/a.toml")));
        assertFalse(Files.exists(dir.resolve("a.toml")));

        // A new file at the old place is ignored once the target exists: the target keeps "old"
        // and the old file stays.
        Files.writeString(dir.resolve("a.toml"), "older");
        ConfigFileMigration.prepare(dir, "a.toml", "sub/a.toml");
        assertEquals("old", Files.readString(dir.resolve("sub/a.toml")));
        assertTrue(Files.exists(dir.resolve("a.toml")));

        // Even with no file to move, the target's parent folder is created.
        ConfigFileMigration.prepare(dir, "b.toml", "other/b.toml");
        assertTrue(Files.isDirectory(dir.resolve("other")));
    }
}
