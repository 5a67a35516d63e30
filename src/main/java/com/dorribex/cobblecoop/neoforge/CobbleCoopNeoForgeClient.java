package com.dorribex.cobblecoop.neoforge;

import com.dorribex.cobblecoop.client.CobbleCoopClient;
import com.dorribex.cobblecoop.platform.CoopClientPlatforms;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

/** NeoForge client entrypoint: installs the client adapter and initializes the shared client. */
@Mod(value = "cobblecoop", dist = Dist.CLIENT)
public final class CobbleCoopNeoForgeClient {
    /**
     * Runs only on the client dist and pairs with the common entrypoint: it installs the client
     * adapter and then starts the shared client.
     */
    public CobbleCoopNeoForgeClient(IEventBus bus, ModContainer container) {
        // The adapter is installed first so that it is already available when
        // CobbleCoopClient.initialize() runs.
        CoopClientPlatforms.install(new NeoForgeCoopClientPlatform(bus, container));
        CobbleCoopClient.initialize();
    }
}
