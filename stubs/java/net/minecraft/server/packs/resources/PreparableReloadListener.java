// Stand-in for Minecraft's PreparableReloadListener (run at once on the server thread here).
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reload(ResourceManager manager);
}
