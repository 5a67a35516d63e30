// Stand-in for Minecraft's LocalPlayer: the player this client plays as, with its connection to the server.
// Messages shown to it go to the client's chat (or action bar) log.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** The skin from the server's player list entry, else the default skin for the UUID. */
    public PlayerSkin getSkin() {
        PlayerInfo info = connection.getPlayerInfo(getUUID());
        return info == null ? DefaultPlayerSkin.get(getUUID()) : info.getSkin();
    }

    /** Shows a message in chat, or above the hotbar when overlay is set. */
    public void displayClientMessage(Component message, boolean overlay) {
        minecraft.addMessage((overlay ? "[action bar] " : "") + message.getString());
    }
}
