/*
 * Implements the client platform contract on NeoForge. Packets are sent through PacketDistributor,
 * and tick, login and logout callbacks are attached to the game event bus. Config screens are
 * registered on the mod container. Config reloads are caught on the mod bus and routed, by file
 * path, to callbacks registered earlier.
 */
package com.dorribex.cobblecoop.neoforge;

import com.dorribex.cobblecoop.platform.CoopClientPlatform;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** NeoForge client-side adapter for the shared platform-neutral client service contract. */
final class NeoForgeCoopClientPlatform implements CoopClientPlatform {
    private final ModContainer container;
    /**
     * Keyed by normalized relative path; registering the same path again replaces the earlier
     * callback.
     */
    private final Map<String, Runnable> configReloadListeners = new LinkedHashMap<>();

    NeoForgeCoopClientPlatform(IEventBus modBus, ModContainer container) {
        this.container = container;
        // Config events are posted on the mod bus, unlike the gameplay listeners below, which use
        // NeoForge.EVENT_BUS.
        modBus.addListener(this::onConfigReloading);
    }

    @Override
    public void send(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    @Override
    public boolean canSend(CustomPacketPayload.Type<?> type) {
        Minecraft minecraft = Minecraft.getInstance();
        // Returns false before a connection exists, and also when the server has not registered a
        // channel for this payload id.
        return minecraft.getConnection() != null
                && NetworkRegistry.hasChannel(minecraft.getConnection(), type.id());
    }

    @Override
    public void registerClientTick(Consumer<Minecraft> callback) {
        // Each call adds a new listener; the callback runs after every client tick with the
        // current Minecraft instance.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) ->
                callback.accept(Minecraft.getInstance()));
    }

    @Override
    public void registerJoin(Runnable callback) {
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn event) -> callback.run());
    }

    @Override
    public void registerDisconnect(Runnable callback) {
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> callback.run());
    }

    @Override
    public void registerConfigScreen(Function<Screen, Screen> screenFactory) {
        // The container argument is ignored; the parent screen is passed on so the config screen
        // can return to it.
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (IConfigScreenFactory) (ignoredContainer, parent) -> screenFactory.apply(parent));
    }

    @Override
    public void registerClientConfigReload(String relativePath, Runnable callback) {
        configReloadListeners.put(normalize(relativePath), callback);
    }

    private void onConfigReloading(ModConfigEvent.Reloading event) {
        ModConfig config = event.getConfig();
        // Reloads for files with no registered callback are ignored.
        Runnable callback = configReloadListeners.get(normalize(config.getFileName()));
        // Minecraft.execute runs the callback on the client thread.
        if (callback != null) Minecraft.getInstance().execute(callback);
    }

    private static String normalize(String path) {
        // Backslashes become forward slashes so that a Windows-style and a Unix-style path for the
        // same file match; null maps to the empty key.
        return path == null ? "" : path.replace('\\', '/');
    }
}
