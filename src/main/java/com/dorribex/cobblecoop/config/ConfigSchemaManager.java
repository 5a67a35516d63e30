/*
 * Upgrades a config file in place to the current schema version before it is used. prepare reads
 * the stored version and rejects newer or malformed values without touching the file. It then
 * backs the file up, applies migrate one step at a time up to the current version, writes the
 * version back and saves. Result reports the starting version, the final version and the backup
 * path, and a present backup marks a migration.
 */
package com.dorribex.cobblecoop.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

final class ConfigSchemaManager {
    static final int CURRENT_VERSION = 3;
    static final String VERSION_PATH = "metadata.schemaVersion";
    private static final int MAX_BACKUPS = 5;

    private ConfigSchemaManager() {
    }

    record Result(int sourceVersion, int targetVersion, Path backup) {
        static final Result NOT_PRESENT = new Result(-1, CURRENT_VERSION, null);
        static final Result CURRENT = new Result(CURRENT_VERSION, CURRENT_VERSION, null);

        boolean migrated() {
            return backup != null;
        }
    }

    static Result prepare(Path file) throws IOException {
        if (!Files.exists(file)) return Result.NOT_PRESENT;
        try (CommentedFileConfig config = CommentedFileConfig.builder(file).sync().build()) {
            config.load();
            // A missing version key counts as schema 0.
            int source = readVersion(config.getRaw(VERSION_PATH));
            if (source > CURRENT_VERSION) {
                throw new UnsupportedSchemaException("Configuration schema " + source
                        + " is newer than supported schema " + CURRENT_VERSION + ". The file was not modified.");
            }
            if (source == CURRENT_VERSION) return Result.CURRENT;
            // The backup is taken before any change and is named after the source version, so
            // config.toml at schema 1 is copied to config.toml.schema-1-1.bak.
            Path backup = createBackup(file, source);
            int version = source;
            while (version < CURRENT_VERSION) version = migrate(config, version);
            config.set(VERSION_PATH, version);
            config.save();
            return new Result(source, version, backup);
        }
    }

    private static int readVersion(Object raw) {
        if (raw == null) return 0;
        if (raw instanceof Number number) {
            long value = number.longValue();
            // Only whole, non-negative values within int range are accepted: 2.5 fails the double
            // comparison, and negative or oversized values fall through to the throw.
            if (value >= 0 && value <= Integer.MAX_VALUE && number.doubleValue() == value) return (int) value;
        }
        throw new UnsupportedSchemaException(VERSION_PATH + " must be an integer managed by CobbleCoop. The file was not modified.");
    }

    private static int migrate(CommentedFileConfig config, int current) {
        return switch (current) {
            case 0 -> 1;
            case 1 -> {
                config.set("trainerAdjustments.evolveLevelBoostedTrainerPokemon", true);
                yield 2;
            }
            case 2 -> {
                config.set("debug.battleStageRewards", false);
                yield 3;
            }
            default -> throw new UnsupportedSchemaException("No configuration migration exists from schema " + current + ".");
        };
    }

    private static Path createBackup(Path source, int version) throws IOException {
        String base = source.getFileName() + ".schema-" + version;
        // Rotate existing backups, dropping the oldest one
        for (int index = MAX_BACKUPS; index >= 1; index--) {
            Path backup = backupPath(source, base, index);
            if (Files.exists(backup)) {
                // With MAX_BACKUPS at 5, the loop walks down from 5 so that each file moves into a
                // slot already emptied: -5 is deleted, -4 becomes -5, and so on until -1 becomes
                // -2, which frees -1 for the new copy.
                if (index == MAX_BACKUPS) Files.delete(backup);
                else Files.move(backup, backupPath(source, base, index + 1), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path target = backupPath(source, base, 1);
        Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
        return target;
    }

    private static Path backupPath(Path source, String base, int index) {
        return source.resolveSibling(base + "-" + index + ".bak");
    }

    static final class UnsupportedSchemaException extends IllegalStateException {
        UnsupportedSchemaException(String message) {
            super(message);
        }
    }
}
