/*
 * Declares the client-side services shared code needs from the platform: sending custom payloads
 * to the server, checking whether a payload type can be sent, and registering listeners for ticks,
 * joining, disconnecting, config screens and config reloads.
 */
package com.dorribex.cobblecoop.platform;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface CoopClientPlatform {
    void send(CustomPacketPayload payload);
    boolean canSend(CustomPacketPayload.Type<?> type);

    void registerClientTick(Consumer<Minecraft> listener);
    void registerJoin(Runnable listener);
    void registerDisconnect(Runnable listener);
    void registerConfigScreen(Function<Screen, Screen> factory);
    void registerClientConfigReload(String resourceName, Runnable listener);
}
