// Stand-in for Minecraft's ClientPacketListener: the client's connection to the server. What is sent goes to
// the host's Channel; the host fills in the server's channel list and the online players.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class ClientPacketListener {
    /** The wire to the server, played by the host. */
    public interface Channel {
        void payload(ResourceLocation id, byte[] data);
        void chat(String text);
    }

    private final Channel channel;
    private final Set<ResourceLocation> remoteChannels;
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public ClientPacketListener(Channel channel, Set<ResourceLocation> remoteChannels) {
        this.channel = channel;
        this.remoteChannels = Set.copyOf(remoteChannels);
    }

    public boolean hasRemoteChannel(ResourceLocation id) { return remoteChannels.contains(id); }
    public void sendPayload(ResourceLocation id, byte[] data) { channel.payload(id, data); }
    public void sendChat(String message) { channel.chat(message); }

    public PlayerInfo getPlayerInfo(UUID id) { return players.get(id); }

    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo info : players.values()) {
            if (info.getProfile().getName().equals(name)) return info;
        }
        return null;
    }

    public void putPlayerInfo(PlayerInfo info) { players.put(info.getProfile().getId(), info); }
    public void removePlayerInfo(UUID id) { players.remove(id); }
}
