/*
 * A list-row button for one handicap option, working in one of two modes. A value row shows a
 * supplied text at its right edge, while a checkbox row takes its checked state from the supplier
 * it is built with. Pressing runs the given callback. Apart from the invalid flag, the button
 * holds no option state and reads its suppliers every frame to draw the highlight, value and
 * checkbox. The tooltip is rebuilt only when the shown value, the checked state or the active flag
 * changes.
 */
package com.dorribex.cobblecoop.client;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

final class HandicapOptionButton extends AbstractButton {
    private static final ResourceLocation CHECKBOX =
            ResourceLocation.withDefaultNamespace("widget/checkbox");
    private static final ResourceLocation CHECKBOX_HIGHLIGHTED =
            ResourceLocation.withDefaultNamespace("widget/checkbox_highlighted");
    private static final ResourceLocation CHECKBOX_SELECTED =
            ResourceLocation.withDefaultNamespace("widget/checkbox_selected");
    private static final ResourceLocation CHECKBOX_SELECTED_HIGHLIGHTED =
            ResourceLocation.withDefaultNamespace("widget/checkbox_selected_highlighted");

    private final Component label;
    private final Component description;
    private final String icon;
    private final Supplier<Component> value;
    private final Runnable onPress;
    private final BooleanSupplier enabled;
    /**
     * Null in value mode. In checkbox mode it is the same supplier as enabled, so a checked option
     * is also drawn highlighted.
     */
    private final BooleanSupplier checkboxState;
    /**
     * The key of the last tooltip built. It starts empty, and a real fingerprint always contains
     * separators, so the first render always builds a tooltip.
     */
    private String tooltipFingerprint = "";
    /**
     * When set, a reddish border is drawn around the row.
     */
    private boolean invalid;

    /**
     * Value mode: value must be non-null, since rendering and search call it, and enabled only
     * controls the highlight.
     */
    HandicapOptionButton(int x, int y, int width, int height, String icon, Component label, Component description,
                         Supplier<Component> value, Runnable onPress, BooleanSupplier enabled) {
        super(x, y, width, height, label);
        this.icon = icon;
        this.label = label;
        this.description = description;
        this.value = value;
        this.onPress = onPress;
        this.enabled = enabled;
        this.checkboxState = null;
    }

    /**
     * Checkbox mode: enabled serves as both the highlight and the checked state, and value stays
     * null.
     */
    HandicapOptionButton(int x, int y, int width, int height, String icon, Component label, Component description,
                         BooleanSupplier enabled, Runnable onPress) {
        super(x, y, width, height, label);
        this.icon = icon;
        this.label = label;
        this.description = description;
        this.value = null;
        this.onPress = onPress;
        this.enabled = enabled;
        this.checkboxState = enabled;
    }

    void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    /**
     * Derives the field id from the icon name by dropping a leading "handicap_", so
     * "handicap_speed" gives "speed". Other names are returned unchanged.
     */
    String fieldId() {
        return icon.startsWith("handicap_") ? icon.substring("handicap_".length()) : icon;
    }

    @Override
    public void onPress() {
        onPress.run();
    }

    /**
     * Includes the current value, or the translated on/off word in checkbox mode, so the list
     * filter can match on it.
     */
    String searchableText() {
        Component currentValue = checkboxState == null ? value.get()
                : Component.translatable(checkboxState.getAsBoolean() ? "cobblecoop.handicap.on"
                : "cobblecoop.handicap.off");
        return label.getString() + " " + description.getString() + " " + currentValue.getString();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The tooltip is refreshed before drawing so it matches this frame's state.
        refreshTooltip();
        // In value mode the enabled supplier lights up the row; in checkbox mode a checked row is
        // lit as well.
        boolean selected = isHovered() || enabled.getAsBoolean();
        CoopUi.renderAllyBar(graphics, getX(), getY(), getWidth(), getHeight(), selected);
        // The invalid border is drawn over the bar's edge and is brighter while the row is
        // selected.
        if (invalid) {
            int border = selected ? 0xFFFF7777 : 0xFFB84B52;
            graphics.fill(getX(), getY(), getX() + getWidth(), getY() + 1, border);
            graphics.fill(getX(), getY() + getHeight() - 1, getX() + getWidth(), getY() + getHeight(), border);
            graphics.fill(getX(), getY() + 1, getX() + 1, getY() + getHeight() - 1, border);
            graphics.fill(getX() + getWidth() - 1, getY() + 1, getX() + getWidth(), getY() + getHeight() - 1, border);
        }
        // The 32 px badge sits 1 px inside the row, and the label starts at 40 px, past the badge.
        HandicapBadgeRenderer.renderIcon(graphics, icon, getX() + 1, getY() + 1);
        Font font = Minecraft.getInstance().font;
        // Centers 8 px-high text vertically; in a 34 px row, textY is 13 px below the top.
        int textY = getY() + ((getHeight() - 8) / 2);
        int color = active ? 0xFFF7F7F7 : 0xFFA0A0A0;
        graphics.drawString(font, label, getX() + 40, textY, color, true);

        if (checkboxState == null) {
            Component currentValue = value.get();
            // The value is right-aligned 8 px from the row's right edge by subtracting its width.
            graphics.drawString(font, currentValue, getX() + getWidth() - 8 - font.width(currentValue), textY,
                    color, true);
        } else {
            boolean checked = checkboxState.getAsBoolean();
            boolean hovered = isHovered();
            ResourceLocation texture = checked
                    ? (hovered ? CHECKBOX_SELECTED_HIGHLIGHTED : CHECKBOX_SELECTED)
                    : (hovered ? CHECKBOX_HIGHLIGHTED : CHECKBOX);
            // The checkbox keeps the same 8 px right margin and is centered vertically, so in a 34
            // px row it sits (34 - 17) / 2 = 8 px down.
            int checkboxSize = 17;
            graphics.blitSprite(texture, getX() + getWidth() - 8 - checkboxSize,
                    getY() + ((getHeight() - checkboxSize) / 2), checkboxSize, checkboxSize);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    /**
     * Builds the gold label first. The value line follows when its text is not empty, in aqua in
     * value mode and green or red for on/off in checkbox mode, then the grey description. Label
     * and description are final, so only the value text, checked state and active flag go into the
     * fingerprint, joined with NUL separators.
     */
    private void refreshTooltip() {
        boolean selected = checkboxState != null && checkboxState.getAsBoolean();
        Component currentValue = checkboxState == null ? value.get()
                : Component.translatable(selected ? "cobblecoop.handicap.on" : "cobblecoop.handicap.off");
        String fingerprint = currentValue.getString() + "\0" + selected + "\0" + active;
        if (fingerprint.equals(tooltipFingerprint)) {
            return;
        }
        tooltipFingerprint = fingerprint;

        MutableComponent tooltip = Component.empty()
                .append(label.copy().withStyle(ChatFormatting.GOLD));
        if (!currentValue.getString().isEmpty()) {
            tooltip.append("\n")
                    .append(currentValue.copy().withStyle(checkboxState == null
                            ? ChatFormatting.AQUA
                            : selected ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        tooltip.append("\n").append(description.copy().withStyle(ChatFormatting.GRAY));

        setTooltip(Tooltip.create(tooltip));
    }
}
