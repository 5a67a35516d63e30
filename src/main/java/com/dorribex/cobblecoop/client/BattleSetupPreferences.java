package com.dorribex.cobblecoop.client;

import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.config.CobbleCoopClientConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;

/**
 * The player's battle setup choices kept on this client: the last selection the server accepted
 * (in the client config) and named presets, one JSON file each under config/cobblecoop/presets.
 * Presets from the old config list are moved into files once, on first use.
 */
final class BattleSetupPreferences {
    /** The preset name box takes at most 32 characters. */
    static final int MAX_NAME_LENGTH = 32;
    /** The preset list is 120 px of 30 px rows: room for four presets. */
    static final int MAX_PRESETS = 4;
    private static final String EXTENSION = ".json";
    private static boolean legacyMigrated;
    /** The presets folder as last read: read on first use and again after a save or delete. */
    private static List<StoredPreset> cached;
    private static final Set<Path> warnedUnreadable = new HashSet<>();

    private BattleSetupPreferences() {
    }

    record NamedPreset(String name, BattleSetupSelection selection) {
    }

    enum SaveResult {
        CREATED, UPDATED, INVALID_NAME, FULL, ERROR
    }

    static Optional<BattleSetupSelection> lastSelection() {
        return BattleSetupSelection.decode(CobbleCoopClientConfig.lastBattleSetup());
    }

    static void rememberLast(BattleSetupSelection selection) {
        CobbleCoopClientConfig.setLastBattleSetup(selection.encode());
    }

    /** The saved presets, sorted by name ignoring case. Unreadable or invalid files are left out. */
    static List<NamedPreset> presets() {
        migrateLegacyPresets();
        return readPresets().stream().map(StoredPreset::preset).toList();
    }

    /**
     * Saves the selection under the name (trimmed). A preset whose name matches ignoring case is
     * replaced, and takes the new spelling.
     */
    static SaveResult save(String name, BattleSetupSelection selection) {
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty() || trimmed.length() > MAX_NAME_LENGTH || selection == null) {
            return SaveResult.INVALID_NAME;
        }
        migrateLegacyPresets();
        try {
            List<StoredPreset> stored = readPresets();
            Optional<StoredPreset> existing = find(stored, trimmed);
            if (existing.isEmpty() && stored.size() >= MAX_PRESETS) {
                return SaveResult.FULL;
            }
            Path file = existing.isPresent() ? existing.get().file() : freeFile(trimmed);
            write(file, new NamedPreset(trimmed, selection));
            cached = null;
            return existing.isPresent() ? SaveResult.UPDATED : SaveResult.CREATED;
        } catch (IOException | RuntimeException failure) {
            CobbleCoop.LOGGER.warn("Could not save battle preset '{}'", trimmed, failure);
            return SaveResult.ERROR;
        }
    }

    /** Deletes the preset with this name (ignoring case); false when there is none or it cannot be deleted. */
    static boolean delete(String name) {
        if (name == null) {
            return false;
        }
        migrateLegacyPresets();
        try {
            Optional<StoredPreset> existing = find(readPresets(), name.trim());
            if (existing.isEmpty()) {
                return false;
            }
            Files.delete(existing.get().file());
            cached = null;
            return true;
        } catch (IOException | RuntimeException failure) {
            CobbleCoop.LOGGER.warn("Could not delete battle preset '{}'", name, failure);
            return false;
        }
    }

    private record StoredPreset(Path file, NamedPreset preset) {
    }

    private static Path directory() {
        return FMLPaths.CONFIGDIR.get().resolve("cobblecoop").resolve("presets");
    }

    private static Optional<StoredPreset> find(List<StoredPreset> stored, String name) {
        String key = name.toLowerCase(Locale.ROOT);
        return stored.stream().filter(entry -> entry.preset().name().toLowerCase(Locale.ROOT).equals(key)).findFirst();
    }

    private static List<StoredPreset> readPresets() {
        if (cached != null) {
            return cached;
        }
        List<StoredPreset> stored = new ArrayList<>();
        Path directory = directory();
        if (!Files.isDirectory(directory)) {
            return cached = stored;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*" + EXTENSION)) {
            for (Path file : files) {
                read(file).ifPresent(preset -> stored.add(new StoredPreset(file, preset)));
            }
        } catch (IOException failure) {
            CobbleCoop.LOGGER.warn("Could not list battle presets in {}", directory, failure);
        }
        stored.sort(Comparator.comparing((StoredPreset entry) -> entry.preset().name().toLowerCase(Locale.ROOT))
                .thenComparing(entry -> entry.file().getFileName().toString()));
        return cached = stored;
    }

    private static Optional<NamedPreset> read(Path file) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            String name = json.get("name").getAsString().trim();
            if (name.isEmpty() || name.length() > MAX_NAME_LENGTH) {
                return Optional.empty();
            }
            return BattleSetupSelection.decode(json.get("selection").getAsString())
                    .map(selection -> new NamedPreset(name, selection));
        } catch (IOException | RuntimeException unreadable) {
            if (warnedUnreadable.add(file)) {
                CobbleCoop.LOGGER.warn("Skipping unreadable battle preset {}", file);
            }
            return Optional.empty();
        }
    }

    private static void write(Path file, NamedPreset preset) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("name", preset.name());
        json.addProperty("selection", preset.selection().encode());
        Files.createDirectories(file.getParent());
        Files.writeString(file, json.toString(), StandardCharsets.UTF_8);
    }

    /**
     * The file name is the lower-cased name with every character other than a-z, 0-9, '-' and '_'
     * made '_', and "-2", "-3", ... added when another preset's name gives the same file name.
     */
    private static Path freeFile(String name) {
        StringBuilder base = new StringBuilder();
        name.toLowerCase(Locale.ROOT).codePoints().forEach(c -> base.append(
                (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_' ? (char) c : '_'));
        Path directory = directory();
        Path file = directory.resolve(base + EXTENSION);
        for (int suffix = 2; Files.exists(file); suffix++) {
            file = directory.resolve(base + "-" + suffix + EXTENSION);
        }
        return file;
    }

    /**
     * Moves presets from the old config list into files, once. A legacy entry is the preset name, one
     * separator character, then the encoded selection. Entries that cannot be read, or whose name is
     * already saved, are dropped (the preset limit does not apply, so none is lost to it); the list is
     * cleared only when every file was written.
     */
    private static void migrateLegacyPresets() {
        if (legacyMigrated) {
            return;
        }
        legacyMigrated = true;
        List<String> legacy = CobbleCoopClientConfig.legacyBattlePresets();
        if (legacy.isEmpty()) {
            return;
        }
        boolean complete = true;
        for (String entry : legacy) {
            Optional<NamedPreset> preset = parseLegacy(entry);
            if (preset.isEmpty()) {
                CobbleCoop.LOGGER.warn("Dropping unreadable legacy battle preset '{}'", entry);
            } else if (find(readPresets(), preset.get().name()).isEmpty()) {
                try {
                    write(freeFile(preset.get().name()), preset.get());
                    cached = null;
                } catch (IOException | RuntimeException failure) {
                    CobbleCoop.LOGGER.warn("Could not move legacy battle preset '{}'", preset.get().name(), failure);
                    complete = false;
                }
            }
        }
        if (complete) {
            CobbleCoopClientConfig.clearLegacyBattlePresets();
        }
    }

    private static Optional<NamedPreset> parseLegacy(String entry) {
        if (entry == null) {
            return Optional.empty();
        }
        for (int start = entry.indexOf("v1|"); start >= 2; start = entry.indexOf("v1|", start + 1)) {
            Optional<BattleSetupSelection> selection = BattleSetupSelection.decode(entry.substring(start));
            String name = entry.substring(0, start - 1).trim();
            if (selection.isPresent() && !name.isEmpty() && name.length() <= MAX_NAME_LENGTH) {
                return Optional.of(new NamedPreset(name, selection.get()));
            }
        }
        return Optional.empty();
    }
}
