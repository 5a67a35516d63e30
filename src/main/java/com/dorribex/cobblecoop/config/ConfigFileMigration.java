/*
 * Moves a config file from its legacy name to its new path under the config directory before that
 * config is registered, and returns the new path. An IO failure is rethrown as an
 * IllegalStateException.
 */
package com.dorribex.cobblecoop.config;

import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.platform.CoopPlatforms;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

final class ConfigFileMigration {
    private ConfigFileMigration() {
    }

    static Path prepare(String legacyName, String targetName) {
        return prepare(CoopPlatforms.get().configDirectory(), legacyName, targetName);
    }

    static Path prepare(Path directory, String legacyName, String targetName) {
        Path legacy = directory.resolve(legacyName);
        Path target = directory.resolve(targetName);
        try {
            Files.createDirectories(target.getParent());
            // The move happens only when the legacy file exists and the target does not, so an
            // existing target is never overwritten and later calls do nothing.
            if (Files.isRegularFile(legacy) && !Files.exists(target)) {
                Files.move(legacy, target);
                CobbleCoop.LOGGER.info("Moved configuration {} to {}.", legacyName, targetName);
            }
            return target;
        } catch (IOException exception) {
            throw new IllegalStateException("Could not prepare configuration " + targetName, exception);
        }
    }
}
