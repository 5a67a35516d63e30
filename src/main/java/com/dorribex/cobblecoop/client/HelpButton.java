/*
 * A 14×14 button labelled "i" that shows a fixed tooltip on hover and runs the supplied Runnable
 * when pressed. It draws its frame through CoopUi.renderHelpButton, with hover state, and then
 * centres its label over the frame.
 */
package com.dorribex.cobblecoop.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class HelpButton extends AbstractButton {

    private final Runnable action;

    HelpButton(int x, int y, Component tooltip, Runnable action) {
        super(x, y, 14, 14, Component.literal("i"));
        this.action = action;
        setTooltip(Tooltip.create(tooltip));
    }

    @Override
    public void onPress() {
        action.run();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        CoopUi.renderHelpButton(graphics, getX(), getY(), isHovered());
        // Draws the label in opaque white, centred horizontally and 3 pixels below the top edge.
        graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(),
                getX() + getWidth() / 2, getY() + 3, 0xFFFFFFFF);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
        defaultButtonNarrationText(narration);
    }
}
