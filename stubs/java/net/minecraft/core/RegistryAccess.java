// Stand-in for Minecraft's RegistryAccess: the data-driven registries (none are needed by the stand-ins).
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() { };
}
