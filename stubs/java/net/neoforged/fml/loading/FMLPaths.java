// Stand-in for NeoForge's FMLPaths: the game folder and the config folder in it.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private static Path gameDirectory = Path.of(".").toAbsolutePath().normalize();
    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public Path get() { return relative.isEmpty() ? gameDirectory : gameDirectory.resolve(relative); }

    /** Set by the loader (the host) before mods are constructed. */
    public static void setGameDirectory(Path directory) { gameDirectory = directory.toAbsolutePath().normalize(); }
}
