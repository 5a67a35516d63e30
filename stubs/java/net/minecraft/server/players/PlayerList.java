// Stand-in for Minecraft's PlayerList: the players on the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();

    /**
     * Returns a copy here; Minecraft returns its live list.
     */
    public List<ServerPlayer> getPlayers() { return new ArrayList<>(players.values()); }
    public ServerPlayer getPlayer(UUID id) { return id == null ? null : players.get(id); }

    public void add(ServerPlayer player) { players.put(player.getUUID(), player); }
    public void remove(ServerPlayer player) { players.remove(player.getUUID(), player); }
}
