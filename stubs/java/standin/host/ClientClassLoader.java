// Part of the stand-in host: each player's client runs in its own class loader, as each player runs their own
// game. Classes of the game and mod class path folders are defined again here (own statics: Minecraft
// instance, screens, client state, event buses); the JDK and the served libraries come from the parent.
package standin.host;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

public final class ClientClassLoader extends URLClassLoader {
    static { registerAsParallelCapable(); }

    public ClientClassLoader(String name, URL[] gameFolders, ClassLoader parent) {
        super(name, gameFolders, parent);
    }

    @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                try {
                    loaded = findClass(name);
                } catch (ClassNotFoundException notOurs) {
                    loaded = getParent().loadClass(name);
                }
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    @Override public URL getResource(String name) {
        URL own = findResource(name);
        return own != null ? own : getParent().getResource(name);
    }

    @Override public Enumeration<URL> getResources(String name) throws IOException {
        return findResources(name);
    }
}
