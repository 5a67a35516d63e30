/*
 * Draws handicap badges as framed icons in a wrapping grid, either left-aligned or centered row by
 * row, and shows a tooltip for the badge under the mouse. Each icon sits on a shared frame sprite.
 * When the named icon's texture is not among the loaded resources, a fallback sprite is drawn
 * instead. The tooltip is built from the hovered badge's name, value, detail and examples, and it
 * is drawn only after the whole grid.
 */
package com.dorribex.cobblecoop.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

final class HandicapBadgeRenderer {
    /**
     * Badges are laid out on a 36 px stride, which is this size plus a 4 px gap.
     */
    static final int BADGE_SIZE = 32;
    private static final int ICON_SIZE = 24;
    private static final ResourceLocation BASE =
            ResourceLocation.fromNamespaceAndPath("cobblecoop", "handicaps/handicap_default");
    private static final ResourceLocation UNKNOWN =
            ResourceLocation.fromNamespaceAndPath("cobblecoop", "handicaps/handicap_unknown");

    private HandicapBadgeRenderer() {
    }

    /**
     * The 24 px icon is inset 4 px on each side of the 32 px frame, which centers it. A sprite
     * name with no texture behind it draws the unknown icon instead.
     */
    static void renderIcon(GuiGraphics graphics, String sprite, int x, int y) {
        graphics.blitSprite(BASE, x, y, BADGE_SIZE, BADGE_SIZE);
        ResourceLocation icon = ResourceLocation.fromNamespaceAndPath("cobblecoop", "handicaps/" + sprite);
        graphics.blitSprite(exists(icon) ? icon : UNKNOWN, x + 4, y + 4, ICON_SIZE, ICON_SIZE);
    }

    static void renderBadges(GuiGraphics graphics, Font font, List<HandicapBadge> badges,
                             int x, int y, int width, int mouseX, int mouseY) {
        renderBadges(graphics, font, badges, x, y, width, mouseX, mouseY, false);
    }

    static void renderBadgesCentered(GuiGraphics graphics, Font font, List<HandicapBadge> badges,
                                      int x, int y, int width, int mouseX, int mouseY) {
        renderBadges(graphics, font, badges, x, y, width, mouseX, mouseY, true);
    }

    private static void renderBadges(GuiGraphics graphics, Font font, List<HandicapBadge> badges,
                                      int x, int y, int width, int mouseX, int mouseY, boolean centered) {
        // An empty list draws the translated "none" text in grey, 12 px down, in place of the
        // grid.
        if (badges.isEmpty()) {
            MutableComponent none = Component.translatable("cobblecoop.handicap.none");
            if (centered) {
                graphics.drawCenteredString(font, none, x + (width / 2), y + 12, 0xFFA0A0A0);
            } else {
                graphics.drawString(font, none, x, y + 12, 0xFFA0A0A0, false);
            }
            return;
        }

        HandicapBadge hovered = null;
        // Columns fit whole 36 px cells into the width, with a minimum of one column when the
        // width is too narrow. Only the last row can be short. With width 100 there are 2 columns,
        // so the fifth of five badges sits alone on row 2 with rowWidth 32, and when centered it
        // starts at x + 34.
        int columns = Math.max(1, width / (BADGE_SIZE + 4));
        for (int index = 0; index < badges.size(); index++) {
            int row = index / columns;
            int column = index % columns;
            int rowItems = Math.min(columns, badges.size() - row * columns);
            // The trailing 4 px gap is subtracted so that centering uses only the visible extent
            // of the row.
            int rowWidth = rowItems * (BADGE_SIZE + 4) - 4;
            int startX = centered ? x + (width - rowWidth) / 2 : x;
            int badgeX = startX + column * (BADGE_SIZE + 4);
            int badgeY = y + row * (BADGE_SIZE + 4);
            renderIcon(graphics, badges.get(index).sprite(), badgeX, badgeY);
            // The hit test is half-open on both axes, so the gaps between badges count as no
            // badge.
            if (mouseX >= badgeX && mouseX < badgeX + BADGE_SIZE
                    && mouseY >= badgeY && mouseY < badgeY + BADGE_SIZE) {
                hovered = badges.get(index);
            }
        }

        // The tooltip is drawn after every icon so that it sits on top of the grid.
        if (hovered != null) {
            List<Component> tooltip = new ArrayList<>(3 + hovered.examples().size());
            tooltip.add(hovered.name().copy().withStyle(ChatFormatting.WHITE));
            // The value line is skipped when its text is empty.
            if (!hovered.value().getString().isEmpty()) {
                tooltip.add(hovered.value().copy().withStyle(ChatFormatting.AQUA));
            }
            tooltip.add(hovered.detail().copy().withStyle(ChatFormatting.GRAY));
            // Examples come after a blank line, a separator and a header, with a blank line
            // between each pair of examples.
            if (!hovered.examples().isEmpty()) {
                tooltip.add(Component.empty());
                tooltip.add(HandicapUiCatalog.separator());
                tooltip.add(Component.translatable("cobblecoop.handicap.examples")
                        .withStyle(style -> style.withColor(0x9A9A9A)));
                for (int index = 0; index < hovered.examples().size(); index++) {
                    if (index > 0) {
                        tooltip.add(Component.empty());
                    }
                    tooltip.add(hovered.examples().get(index).copy());
                }
            }
            graphics.renderTooltip(font, tooltip, Optional.empty(), mouseX, mouseY);
        }
    }

    /**
     * Sprite ids map to textures/gui/sprites/<path>.png in the same namespace, so this checks that
     * file through the resource manager each time it is called.
     */
    private static boolean exists(ResourceLocation location) {
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath(
                location.getNamespace(), "textures/gui/sprites/" + location.getPath() + ".png");
        return Minecraft.getInstance().getResourceManager().getResource(texture).isPresent();
    }
}
