/*
 * Draws a 24-pixel-high bar holding a player's head and the button label, and runs a
 * caller-supplied action when pressed; the label comes from the message, not the stored name.
 */
package com.dorribex.cobblecoop.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** Button showing a player's head and name. */
final class AllyButton extends AbstractButton {
    private final UUID playerId;
    private final String playerName;
    private final Runnable onPress;

    AllyButton(int x, int y, int width, UUID playerId, String playerName,
               Component label, Runnable onPress) {
        // Height is fixed at 24 so the 18-pixel head drawn 3 pixels down sits centred vertically.
        super(x, y, width, 24, label);
        this.playerId = playerId;
        this.playerName = playerName;
        this.onPress = onPress;
    }

    @Override
    public void onPress() {
        this.onPress.run();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // Passing hover-or-focus state lets the bar highlight under both mouse and keyboard
        // navigation.
        CoopUi.renderAllyBar(graphics, getX(), getY(), getWidth(), getHeight(), isHoveredOrFocused());
        CoopUi.renderPlayerHead(graphics, playerId, playerName, getX() + 4, getY() + 3, 18);

        Font font = Minecraft.getInstance().font;
        // The label starts at x+27, past the head, so width minus 32 keeps text inside; a 120-wide
        // button clips it to 88 pixels.
        String label = font.plainSubstrByWidth(getMessage().getString(), getWidth() - 32);
        graphics.drawString(font, label, getX() + 27, getY() + 8, 0xFFFFFFFF);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
