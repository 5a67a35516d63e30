// Part of the stand-in host: lists the resources under a folder on a class loader's class path, as the
// game's resource packs would (the mod's own src/main/resources and the stand-ins' data).
package standin.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class Resources {
    private Resources() {}

    /** Paths (relative to the class path root, e.g. "data/x/loot_table/a.json") to their URLs. */
    public static Map<String, URL> list(ClassLoader loader, String folder, Predicate<String> filter) {
        Map<String, URL> found = new TreeMap<>();
        try {
            Enumeration<URL> roots = loader.getResources(folder);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    Path base = Path.of(root.toURI());
                    try (Stream<Path> files = Files.walk(base)) {
                        for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                            String relative = base.relativize(file).toString().replace('\\', '/');
                            String path = folder.isEmpty() ? relative : folder + "/" + relative;
                            // When several class-path roots hold the same path, the root listed
                            // first keeps it, through putIfAbsent. The game instead takes a
                            // resource found in several packs from the pack with the highest
                            // priority.
                            if (filter.test(path)) found.putIfAbsent(path, file.toUri().toURL());
                        }
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    try (JarFile jar = connection.getJarFile()) {
                        for (JarEntry entry : (Iterable<JarEntry>) jar.stream()::iterator) {
                            String path = entry.getName();
                            if (!entry.isDirectory() && (folder.isEmpty() || path.startsWith(folder + "/")) && filter.test(path)) {
                                found.putIfAbsent(path, new URL("jar:" + connection.getJarFileURL() + "!/" + path));
                            }
                        }
                    }
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        } catch (java.net.URISyntaxException failure) {
            throw new IllegalStateException(failure);
        }
        return found;
    }
}
