// Stand-in for Cobblemon's PokemonStoreManager: each player's party, kept in memory by player UUID.
package com.cobblemon.mod.common.api.storage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;

import net.minecraft.server.level.ServerPlayer;

public class PokemonStoreManager {
    private final Map<UUID, PlayerPartyStore> parties = new ConcurrentHashMap<>();

    /** The player's party (made empty on first use). */
    public PlayerPartyStore getParty(ServerPlayer player) {
        if (Cobblemon.INSTANCE.getServer() == null && player.getServer() != null) Cobblemon.INSTANCE.setServer(player.getServer());
        return getParty(player.getUUID());
    }

    public PlayerPartyStore getParty(UUID playerId) {
        return parties.computeIfAbsent(playerId, PlayerPartyStore::new);
    }
}
