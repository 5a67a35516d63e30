// Stand-in for Minecraft's ResourceManagerReloadListener.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    /**
     * Runs at once here; Minecraft runs it in the apply stage of an asynchronous reload.
     */
    @Override default void reload(ResourceManager manager) { onResourceManagerReload(manager); }
}
