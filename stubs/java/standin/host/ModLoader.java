// Part of the stand-in host: what NeoForge's loader does for one game instance (the dedicated server, or one
// player's client in its own class loader): the mod list, the @Mod entries of the mods on the class path
// (found by scanning their classes, constructed with their mod bus and container), the registration events,
// and loading and reloading of config files.
package standin.host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModLoader {
    public static final Logger LOGGER = LoggerFactory.getLogger("NeoForge");
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";

    private ModLoader() {}

    /**
     * Loads every mod of this class path for the given side. The other mods this instance has (the
     * stand-ins: "minecraft", "neoforge", "cobblemon", ...) are given as "id=version" entries.
     */
    public static void load(String side, String gameDirectory, String[] otherMods) throws Exception {
        Dist dist = Dist.valueOf(side);
        FMLPaths.setGameDirectory(Path.of(gameDirectory));
        ClassLoader loader = ModLoader.class.getClassLoader();
        for (String entry : otherMods) {
            String[] idAndVersion = entry.split("=", 2);
            ModList.get().add(new ModContainer(idAndVersion[0], idAndVersion[1]));
        }
        registerDataItems(loader);
        List<Runnable> constructors = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            Config toml;
            try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                toml = new TomlParser().parse(reader);
            }
            String root = url.toString().substring(0, url.toString().length() - "META-INF/neoforge.mods.toml".length());
            for (Config mod : toml.<List<Config>>get("mods")) {
                ModContainer container = new ModContainer(mod.get("modId"), mod.get("version"));
                ModList.get().add(container);
                for (String entryClass : modEntries(loader, root, container.getModId(), dist)) {
                    constructors.add(() -> construct(loader, entryClass, container));
                }
            }
        }
        constructors.forEach(Runnable::run);
        for (ModContainer container : ModList.get().getMods()) {
            IEventBus bus = container.getEventBus();
            bus.post(new RegisterEvent(BuiltInRegistries.ITEM));
            bus.post(new RegisterPayloadHandlersEvent());
        }
        for (ModContainer container : ModList.get().getMods()) {
            for (ModConfig config : container.getConfigs()) {
                if (config.getType() == ModConfig.Type.COMMON || config.getType() == ModConfig.Type.STARTUP
                        || (dist == Dist.CLIENT && config.getType() == ModConfig.Type.CLIENT)) {
                    config.load();
                }
            }
        }
    }

    private static void construct(ClassLoader loader, String entryClass, ModContainer container) {
        try {
            LOGGER.info("Constructing {} for mod {}", entryClass, container.getModId());
            loader.loadClass(entryClass).getConstructor(IEventBus.class, ModContainer.class)
                    .newInstance(container.getEventBus(), container);
        } catch (ReflectiveOperationException failure) {
            Throwable cause = failure.getCause() != null ? failure.getCause() : failure;
            throw new IllegalStateException("Mod " + container.getModId() + " failed to construct " + entryClass, cause);
        }
    }

    /** Classes under the mods.toml's root annotated @Mod(modId) for this side, read without loading them. */
    private static List<String> modEntries(ClassLoader loader, String root, String modId, Dist dist) throws IOException {
        List<String> entries = new ArrayList<>();
        for (Map.Entry<String, URL> file : Resources.list(loader, "", path -> path.endsWith(".class")).entrySet()) {
            if (!file.getValue().toString().startsWith(root)) continue;
            try (InputStream in = file.getValue().openStream()) {
                ModAnnotation found = new ModAnnotation();
                new ClassReader(in).accept(found, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                if (modId.equals(found.value) && (found.dists.isEmpty() || found.dists.contains(dist.name()))) {
                    entries.add(found.className);
                }
            }
        }
        // The common entry is constructed before the side-specific one, as the loader orders them.
        entries.sort((a, b) -> Boolean.compare(a.endsWith("Client"), b.endsWith("Client")));
        return entries;
    }

    private static final class ModAnnotation extends ClassVisitor {
        String className;
        String value;
        final List<String> dists = new ArrayList<>();

        ModAnnotation() { super(Opcodes.ASM9); }

        @Override public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            className = name.replace('/', '.');
        }

        @Override public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            if (!MOD_ANNOTATION.equals(descriptor)) return null;
            return new AnnotationVisitor(Opcodes.ASM9) {
                @Override public void visit(String name, Object v) { if ("value".equals(name)) value = (String) v; }
                @Override public AnnotationVisitor visitArray(String name) {
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override public void visitEnum(String n, String d, String constant) { dists.add(constant); }
                    };
                }
            };
        }
    }

    /** The other mods' and the game's items named in the host data file. */
    private static void registerDataItems(ClassLoader loader) {
        for (String id : HostData.list(loader, "standin/items.json", "items")) {
            ResourceLocation key = ResourceLocation.parse(id);
            if (!BuiltInRegistries.ITEM.containsKey(key)) BuiltInRegistries.ITEM.register(key, new Item(new Item.Properties()));
        }
    }

    /** What NeoForge's config file watcher does when a config file changed on disk. */
    public static String reloadConfig(String fileName) {
        for (ModContainer container : ModList.get().getMods()) {
            for (ModConfig config : container.getConfigs()) {
                if (config.getFileName().replace('\\', '/').equals(fileName) && config.getLoadedConfig() != null) {
                    config.reload();
                    return "reloaded " + fileName;
                }
            }
        }
        return "no loaded config " + fileName;
    }

    public static void unloadConfigs() {
        ModList.get().getMods().forEach(container -> container.getConfigs().forEach(ModConfig::unload));
    }

    static UncheckedIOException unchecked(IOException failure) { return new UncheckedIOException(failure); }
}
