// Stand-in for NeoForge's ModConfig: one config file of a mod. load() and reload() do what NeoForge's config
// tracker does: read the TOML file under the config folder (writing defaults when it is missing), correct it
// against the spec, hand it to the spec and post ModConfigEvent.Loading / Reloading on the mod's bus.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP
    }

    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    private IConfigSpec.ILoadedConfig loadedConfig;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() { return type; }
    public IConfigSpec getSpec() { return spec; }
    public String getFileName() { return fileName; }
    public Path getFullPath() { return FMLPaths.CONFIGDIR.get().resolve(fileName); }
    public IConfigSpec.ILoadedConfig getLoadedConfig() { return loadedConfig; }

    /** First load, as the loader does for this config's type. */
    public void load() {
        read();
        container.getEventBus().post(new ModConfigEvent.Loading(this));
    }

    /** What NeoForge's file watcher does when the file changed on disk. */
    public void reload() {
        read();
        container.getEventBus().post(new ModConfigEvent.Reloading(this));
    }

    public void unload() {
        if (loadedConfig == null) return;
        container.getEventBus().post(new ModConfigEvent.Unloading(this));
        loadedConfig = null;
    }

    private void read() {
        Path path = getFullPath();
        try {
            Files.createDirectories(path.getParent());
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        CommentedFileConfig file = CommentedFileConfig.builder(path).sync().preserveInsertionOrder().build();
        if (Files.exists(path)) file.load();
        if (!spec.isCorrect(file)) {
            spec.correct(file);
            file.save();
        }
        CommentedConfig config = file;
        loadedConfig = new IConfigSpec.ILoadedConfig() {
            @Override public CommentedConfig config() { return config; }
            @Override public void save() { file.save(); }
        };
        spec.acceptConfig(loadedConfig);
    }
}
