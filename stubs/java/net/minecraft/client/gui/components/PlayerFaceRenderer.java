// Stand-in for Minecraft's PlayerFaceRenderer: draws the face (and hat layer) of a skin texture in a square.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

public final class PlayerFaceRenderer {
    private PlayerFaceRenderer() {}

    public static void draw(GuiGraphics graphics, PlayerSkin skin, int x, int y, int size) {
        draw(graphics, skin.texture(), x, y, size);
    }

    /** The face is the 8x8 region at (8, 8) of the 64x64 skin, the hat layer the one at (40, 8). */
    public static void draw(GuiGraphics graphics, ResourceLocation skinTexture, int x, int y, int size) {
        graphics.blit(skinTexture, x, y, size, size, 8.0F, 8.0F, 8, 8, 64, 64);
        graphics.blit(skinTexture, x, y, size, size, 40.0F, 8.0F, 8, 8, 64, 64);
    }
}
