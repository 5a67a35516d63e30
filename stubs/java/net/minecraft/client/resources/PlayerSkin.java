// Stand-in for Minecraft's PlayerSkin: the textures a player is drawn with (here only the skin texture).
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture) { }
