// Stand-in for Minecraft's DimensionDataStorage: SavedData by name, kept as files in the world's data folder
// (the tags are written as JSON here, not as NBT).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path folder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) { this.folder = folder; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        Path file = file(name);
        T data;
        if (Files.isRegularFile(file)) {
            try {
                // The data-fix type is ignored, so nothing upgrades older files.
                data = factory.deserializer().apply(CompoundTag.fromJson(Files.readString(file, StandardCharsets.UTF_8)), RegistryAccess.EMPTY);
            } catch (IOException failure) {
                // Throws here; Minecraft logs a read failure and builds fresh data.
                throw new UncheckedIOException(failure);
            }
        } else {
            data = factory.constructor().get();
        }
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty entry, as the game does on save and on stop. */
    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            if (!entry.getValue().isDirty()) continue;
            try {
                Files.createDirectories(folder);
                Files.writeString(file(entry.getKey()),
                        entry.getValue().save(new CompoundTag(), RegistryAccess.EMPTY).toJson(), StandardCharsets.UTF_8);
            } catch (IOException failure) {
                // Throws here; Minecraft logs a write failure and goes on.
                throw new UncheckedIOException(failure);
            }
            entry.getValue().setDirty(false);
        }
    }

    private Path file(String name) { return folder.resolve(name + ".dat"); }
}
