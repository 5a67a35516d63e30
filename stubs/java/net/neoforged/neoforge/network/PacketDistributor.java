// Stand-in for NeoForge's PacketDistributor: sends a payload over a player's connection or to the server.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {}

    /**
     * Takes one payload; NeoForge's also takes more as varargs.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        byte[] data = NetworkRegistry.encode(payload, NetworkRegistry.Direction.TO_CLIENT);
        if (player.connection != null) player.connection.sendPayload(payload.type().id(), data);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        byte[] data = NetworkRegistry.encode(payload, NetworkRegistry.Direction.TO_SERVER);
        Minecraft.getInstance().getConnection().sendPayload(payload.type().id(), data);
    }
}
