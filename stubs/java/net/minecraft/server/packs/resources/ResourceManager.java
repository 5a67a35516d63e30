// Stand-in for Minecraft's ResourceManager: the data-pack files under data/<namespace>/ on a class path.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import standin.host.Resources;

public class ResourceManager {
    private final Map<ResourceLocation, URL> files = new TreeMap<>();

    /** Reads the data/ folders of the loader's class path. */
    public ResourceManager(ClassLoader loader) {
        this(loader, "data");
    }

    /** Reads the given top folder of the loader's class path: data (server) or assets (client). */
    public ResourceManager(ClassLoader loader, String root) {
        Resources.list(loader, root, path -> true).forEach((path, url) -> {
            String[] parts = path.split("/", 3);
            if (parts.length == 3) {
                ResourceLocation id = ResourceLocation.tryParse(parts[1] + ":" + parts[2]);
                if (id != null) files.put(id, url);
            }
        });
    }

    /** The file with this id (namespace:path with folder and extension), if any. */
    public Optional<URL> getResource(ResourceLocation id) {
        return Optional.ofNullable(files.get(id));
    }

    /** Files whose path starts with folder + "/", keyed namespace:path (the path keeps the folder and extension). */
    public Map<ResourceLocation, URL> listResources(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, URL> found = new TreeMap<>();
        files.forEach((id, url) -> {
            if (id.getPath().startsWith(folder + "/") && filter.test(id)) found.put(id, url);
        });
        return found;
    }
}
