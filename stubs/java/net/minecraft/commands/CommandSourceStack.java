// Stand-in for Minecraft's CommandSourceStack: who runs a command, with what permission, and where replies go.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final MinecraftServer server;
    private final int permissionLevel;

    public CommandSourceStack(ServerPlayer player, MinecraftServer server, int permissionLevel) {
        this.player = player;
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public ServerPlayer getPlayer() { return player; }
    public ServerPlayer getPlayerOrException() {
        if (player == null) throw new IllegalStateException("A player is required to run this command here");
        return player;
    }
    public Entity getEntity() { return player; }
    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return player != null ? player.serverLevel() : server.overworld(); }
    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public boolean isPlayer() { return player != null; }
    public String getTextName() { return player != null ? player.getGameProfile().getName() : "Server"; }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        send(text);
        if (broadcastToAdmins) {
            Component notice = Component.literal("[" + getTextName() + ": ").append(text.copy()).append("]")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
            for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                if (other != player && other.hasPermissions(2)) other.sendSystemMessage(notice);
            }
        }
    }

    public void sendFailure(Component message) {
        send(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    public void sendSystemMessage(Component message) { send(message); }

    private void send(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else MinecraftServer.LOGGER.info("[Server] {}", message.getString());
    }
}
