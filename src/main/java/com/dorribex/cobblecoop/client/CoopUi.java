/*
 * Shared static drawing helpers for the cobblecoop screens; they keep no state between calls. Each
 * method draws one of the fixed sprites below at bounds the caller supplies, and some add flat
 * fills on top. Callers do all layout themselves; the helpers only choose a sprite variant from a
 * selected or signed-in flag, and draw borders, separators or a sliding progress marker. Player
 * heads look up a skin through the client connection and fall back to a default skin. Trainer
 * heads fall back to a bundled texture when the location string does not parse.
 */
package com.dorribex.cobblecoop.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class CoopUi {
    static final int SURFACE =      0xD0191C1E;
    static final int SURFACE_SELECTED = 0xE03D3D3D;  // More opaque for selected items
    /**
     * blitSprite looks these ids up in the GUI sprite atlas, so each path names a sprite, not a
     * texture file.
     */
    private static final ResourceLocation PANEL_BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("cobblecoop", "default_ui_panel");
    private static final ResourceLocation TAB_BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("cobblecoop", "default_tab");
    private static final ResourceLocation TAB_BACKGROUND_HIGHLIGHTED =
            ResourceLocation.fromNamespaceAndPath("cobblecoop", "default_tab_highlighted");
    private static final ResourceLocation TYPE_BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("cobblecoop", "default_type");
    private static final ResourceLocation TYPE_BACKGROUND_HIGHLIGHTED =
            ResourceLocation.fromNamespaceAndPath("cobblecoop", "default_type_highlighted");
    private static final ResourceLocation HELP_BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("cobblecoop", "default_help");
    private static final ResourceLocation INFO_BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("cobblecoop", "default_info");
    private static final ResourceLocation TITLE_BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("cobblecoop", "default_title");
    private static final ResourceLocation ALLY_BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("cobblecoop", "default_ally");
    private static final ResourceLocation ALLY_BACKGROUND_HIGHLIGHTED =
            ResourceLocation.fromNamespaceAndPath("cobblecoop", "default_ally_highlighted");
    /**
     * The progress sprites use the vanilla namespace and reuse the experience bar art.
     */
    private static final ResourceLocation PROGRESS_BACKGROUND =
            ResourceLocation.withDefaultNamespace("hud/experience_bar_background");
    private static final ResourceLocation PROGRESS =
            ResourceLocation.withDefaultNamespace("hud/experience_bar_progress");
    /**
     * Unlike the sprite ids above, this is a full texture path, because PlayerFaceRenderer draws a
     * face from a skin texture.
     */
    private static final ResourceLocation DEFAULT_TRAINER_SKIN =
            ResourceLocation.fromNamespaceAndPath("rctmod", "textures/trainers/default.png");

    private CoopUi() {
    }

    /**
     * Draws the panel sprite over the whole rectangle, then optional 1-pixel separators inset 10
     * px on each side. headerBottom is measured down from top and footerTop up from the bottom
     * edge, and a value of zero or below skips that separator. Example: top 50, height 200 and
     * footerTop 30 put the footer line at y 220.
     */
    static void renderPanel(GuiGraphics graphics, int left, int top, int width, int height, int headerBottom, int footerTop) {
        graphics.blitSprite(PANEL_BACKGROUND, left, top, width, height);
        if (headerBottom > 0) {
            renderSeparator(graphics, left + 10, top + headerBottom, width - 20);
        }
        if (footerTop > 0) {
            renderSeparator(graphics, left + 10, top + height - footerTop, width - 20);
        }
    }

    /**
     * Draws a 5-pixel bar with a marker that sweeps left to right once every 1450 tick units, then
     * wraps. The marker is at least 24 px wide or a fifth of the width. Its left edge runs from
     * left - marker to just past the right end, and the scissor clips whatever falls outside the
     * bar. Example: width 100 and tick 725 give marker 24 and fraction 0.5, so the marker starts
     * at left - 24 + 62 = left + 38.
     */
    static void renderIndeterminateProgress(GuiGraphics graphics, int left, int top, int width, long tick) {
        graphics.blitSprite(PROGRESS_BACKGROUND, left, top, width, 5);
        int marker = Math.max(24, width / 5);
        int originalLeft = left - marker + Math.round((width + marker) * ((tick % 1450L) / 1450.0F));
        // The scissor must be disabled after the blit, or it would also clip everything drawn
        // afterwards.
        graphics.enableScissor(left, top, left + width, top + 5);
        graphics.blitSprite(PROGRESS, originalLeft, top, marker, 5);
        graphics.disableScissor();
    }

    /**
     * Picks a skin in this order: the local player's own skin when the id is theirs, then the
     * connection's player info by UUID, then by username if one is given and not blank, and last
     * the default skin for the UUID. A face is therefore drawn even for players this client does
     * not know.
     */
    static void renderPlayerHead(GuiGraphics graphics, UUID playerId, String username, int x, int y, int size) {
        Minecraft minecraft = Minecraft.getInstance();
        PlayerSkin skin = null;
        if (minecraft.player != null && minecraft.player.getUUID().equals(playerId)) {
            skin = minecraft.player.getSkin();
        } else if (minecraft.getConnection() != null) {
            PlayerInfo player = minecraft.getConnection().getPlayerInfo(playerId);
            if (player == null && username != null && !username.isBlank()) {
                player = minecraft.getConnection().getPlayerInfo(username);
            }
            if (player != null) {
                skin = player.getSkin();
            }
        }
        if (skin == null) {
            skin = DefaultPlayerSkin.get(playerId);
        }
        PlayerFaceRenderer.draw(graphics, skin, x, y, size);
    }

    /**
     * ResourceLocation.tryParse returns null for a string that is not a valid location, and the
     * bundled default trainer texture is drawn in that case.
     */
    static void renderTrainerHead(GuiGraphics graphics, String textureLocation, int x, int y, int size) {
        ResourceLocation location = ResourceLocation.tryParse(textureLocation);
        PlayerFaceRenderer.draw(graphics, location == null ? DEFAULT_TRAINER_SKIN : location, x, y, size);
    }

    /**
     * Tabs are always 24 px tall, and the label is centered horizontally 8 px below the top in
     * opaque white.
     */
    static void renderTab(GuiGraphics graphics, Font font, Component label, int left, int top, int width, boolean selected) {
        graphics.blitSprite(selected ? TAB_BACKGROUND_HIGHLIGHTED : TAB_BACKGROUND, left, top, width, 24);
        graphics.drawCenteredString(font, label, left + (width / 2), top + 8, 0xFFFFFFFF);
    }

    static void renderSectionBar(GuiGraphics graphics, int left, int top, int width, int height) {
        graphics.blitSprite(INFO_BACKGROUND, left, top, width, height);
    }

    static void renderTitleBar(GuiGraphics graphics, int left, int top, int width, int height) {
        graphics.blitSprite(TITLE_BACKGROUND, left, top, width, height);
    }

    /**
     * The help button has a fixed 14x14 size; when selected, a faint white overlay is filled 2 px
     * inside its edges.
     */
    static void renderHelpButton(GuiGraphics graphics, int left, int top, boolean selected) {
        graphics.blitSprite(HELP_BACKGROUND, left, top, 14, 14);
        if (selected) {
            graphics.fill(left + 2, top + 2, left + 12, top + 12, 0x28FFFFFF);
        }
    }

    static void renderTypeCard(GuiGraphics graphics, int left, int top, int width, int height, boolean selected) {
        graphics.blitSprite(selected ? TYPE_BACKGROUND_HIGHLIGHTED : TYPE_BACKGROUND, left, top, width, height);
    }

    static void renderAllyBar(GuiGraphics graphics, int left, int top, int width, int height, boolean selected) {
        graphics.blitSprite(selected ? ALLY_BACKGROUND_HIGHLIGHTED : ALLY_BACKGROUND, left, top, width, height);
    }

    /**
     * Uses the same sprite choice as renderAllyBar. A signed-in trainer also gets a reddish tint
     * inside the edge and a 1-pixel border, which is brighter when selected.
     */
    static void renderTrainerBar(GuiGraphics graphics, int left, int top, int width, int height, boolean selected, boolean signedIn) {
        graphics.blitSprite(selected ? ALLY_BACKGROUND_HIGHLIGHTED : ALLY_BACKGROUND, left, top, width, height);
        if (signedIn) {
            graphics.fill(left + 1, top + 1, left + width - 1, top + height - 1, 0x705A171B);
            int border = selected ? 0xFFD96A70 : 0xFFA4454B;
            // The four edges are drawn separately, and the side strips run only between the top
            // and bottom strips.
            graphics.fill(left, top, left + width, top + 1, border);
            graphics.fill(left, top + height - 1, left + width, top + height, border);
            graphics.fill(left, top + 1, left + 1, top + height - 1, border);
            graphics.fill(left + width - 1, top + 1, left + width, top + height - 1, border);
        }
    }

    /**
     * A 1-pixel-high opaque grey line; renderPanel draws its header and footer lines through this
     * method.
     */
    static void renderSeparator(GuiGraphics graphics, int left, int y, int width) {
        graphics.fill(left, y, left + width, y + 1, 0xFF5A5A5A);
    }
}
