/*
 * Base for this package's screens. Its final, empty renderBackground stops subclasses from getting
 * the default background, so each draws its own backdrop, as BattleSummaryScreen does with its
 * fill.
 */
package com.dorribex.cobblecoop.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Base screen that skips the default background rendering. */
abstract class CoopScreen extends Screen {
    protected CoopScreen(Component title) {
        super(title);
    }

    @Override
    public final void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
