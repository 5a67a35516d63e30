// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection on the server side.
// What crosses it (chat, encoded payloads, the command tree) goes to the host's Channel.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** The wire to the player's client, played by the host. */
    public interface Channel {
        void chat(String text);
        void payload(ResourceLocation id, byte[] data);
        void commands(java.util.List<String> usable);
    }

    public final ServerPlayer player;
    private final Channel channel;

    public ServerGamePacketListenerImpl(ServerPlayer player, Channel channel) {
        this.player = player;
        this.channel = channel;
        player.connection = this;
    }

    public void sendSystemMessage(Component message) { channel.chat(message.getString()); }
    public void sendPayload(ResourceLocation id, byte[] data) { channel.payload(id, data); }
    public void sendCommands(java.util.List<String> usable) { channel.commands(usable); }
}
