/*
 * Clickable 30 px tall row showing a trainer head texture, a name and a details line, which runs
 * the given callback when pressed. A choice created as inactive is drawn in the invalid style and
 * shows the disabled reason as its tooltip; an active one gets no tooltip. Both text lines are cut
 * to fit the space to the right of the 24 px head.
 */
package com.dorribex.cobblecoop.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class TrainerChoiceButton extends AbstractButton {
    private final String texture;
    private final Component details;
    private final boolean invalid;
    private final Runnable onPress;

    TrainerChoiceButton(int x, int y, int width, Component name, String texture, Component details,
            boolean active, Component disabledReason, Runnable onPress) {
        super(x, y, width, 30, name);
        this.texture = texture;
        this.details = details;
        // The active argument is kept only as the invalid flag for drawing and the tooltip; it is
        // not passed to the button's own active state.
        this.invalid = !active;
        this.onPress = onPress;
        if (!active) {
            setTooltip(Tooltip.create(disabledReason));
        }
    }

    @Override
    public void onPress() {
        onPress.run();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        CoopUi.renderTrainerBar(graphics, getX(), getY(), getWidth(), getHeight(), isHoveredOrFocused(), invalid);
        CoopUi.renderTrainerHead(graphics, texture, getX() + 4, getY() + 3, 24);
        Font font = Minecraft.getInstance().font;
        // Text starts 33 px in, past the head drawn at x + 4 with size 24, and keeps 6 px from the
        // right edge, giving width - 39.
        int textX = getX() + 33;
        int textW = getWidth() - 39;
        graphics.drawString(font, font.plainSubstrByWidth(getMessage().getString(), textW),
                textX, getY() + 5, 0xFFFFFFFF, true);
        graphics.drawString(font, font.plainSubstrByWidth(details.getString(), textW),
                textX, getY() + 17, 0xFFD0D0D0, true);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
