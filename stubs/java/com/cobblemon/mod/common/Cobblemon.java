// Stand-in for Cobblemon's main object: the party storage and the running server it serves.
package com.cobblemon.mod.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.cobblemon.mod.common.api.storage.PokemonStoreManager;

import net.minecraft.server.MinecraftServer;

public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();
    public static final Logger LOGGER = LoggerFactory.getLogger("Cobblemon");

    private final PokemonStoreManager storage = new PokemonStoreManager();
    private volatile MinecraftServer server;

    private Cobblemon() {}

    public PokemonStoreManager getStorage() { return storage; }

    /** The server, as set by the host or learnt from the first player whose party was asked for. */
    public MinecraftServer getServer() { return server; }
    public void setServer(MinecraftServer server) { this.server = server; }
}
