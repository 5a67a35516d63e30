// Stand-in for Minecraft's PlayerInfo: an entry of the client's online player list.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    public GameProfile getProfile() { return profile; }

    /** No skins are downloaded: every player shows the default skin for their UUID. */
    public PlayerSkin getSkin() { return DefaultPlayerSkin.get(profile.getId()); }
}
