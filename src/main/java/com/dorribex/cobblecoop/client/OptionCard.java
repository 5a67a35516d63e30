/*
 * Draws a selectable card button with a centred title of at most two lines and a wrapped
 * description beneath it, highlighted while hovered or while the caller's supplier reports it
 * selected. A press only runs the supplied Runnable, so whatever selection state the card shows is
 * owned and changed by the caller.
 */
package com.dorribex.cobblecoop.client;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class OptionCard extends AbstractButton {
    private final Component description;
    private final Runnable onPress;
    private final BooleanSupplier selected;

    OptionCard(int x, int y, int width, int height, Component title, Component description,
            Runnable onPress, BooleanSupplier selected) {
        super(x, y, width, height, title);
        this.description = description;
        this.onPress = onPress;
        this.selected = selected;
    }

    @Override
    public void onPress() {
        onPress.run();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The supplier is polled every frame, so the highlight follows the caller's state without
        // this widget storing it.
        boolean active = selected.getAsBoolean() || isHovered();
        int x = getX(), y = getY(), width = getWidth(), height = getHeight();
        CoopUi.renderTypeCard(graphics, x, y, width, height, active);
        Font font = Minecraft.getInstance().font;
        List<FormattedCharSequence> title = font.split(getMessage(), width - 10);
        // Titles longer than two wrapped lines are cut off, and the description moves down to 30
        // px instead of 21 px when two title lines are shown.
        int titleSize = Math.min(2, title.size());
        for (int line = 0; line < titleSize; line++) {
            FormattedCharSequence text = title.get(line);
            graphics.drawString(font, text, x + (width - font.width(text)) / 2, y + 4 + line * 9, 0xFFFFFFFF, true);
        }
        int descriptionTop = y + (titleSize > 1 ? 30 : 21);
        for (FormattedCharSequence line : font.split(description, width - 16)) {
            graphics.drawString(font, line, x + (width - font.width(line)) / 2, descriptionTop, 0xFFE0E0E0, true);
            // The bound is checked after a line is drawn, so at least one description line always
            // appears; later lines stop once the next line would start more than y + height - 8.
            if ((descriptionTop += 9) > y + height - 8) {
                break;
            }
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Only the title is narrated; the description text is not part of the narration.
        defaultButtonNarrationText(output);
    }
}
