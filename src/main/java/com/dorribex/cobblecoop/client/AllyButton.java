package com.dorribex.cobblecoop.client;

import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4264;
import net.minecraft.class_6382;

/** Button showing a player's head and name. */
final class AllyButton extends class_4264 {
    private final UUID playerId;
    private final String playerName;
    private final Runnable onPress;

    AllyButton(int x, int y, int width, UUID playerId, String playerName,
               class_2561 label, Runnable onPress) {
        // Height is fixed at 24. The head offsets (y+3, size 18) and the label offset (y+8) assume
        // this height.
        super(x, y, width, 24, label);
        this.playerId = playerId;
        this.playerName = playerName;
        this.onPress = onPress;
    }

    @Override
    public void method_25306() {
        this.onPress.run();
    }

    @Override
    protected void method_48579(class_332 graphics, int mouseX, int mouseY, float delta) {
        CoopUi.renderAllyBar(graphics, method_46426(), method_46427(), method_25368(), method_25364(), method_25367());
        CoopUi.renderPlayerHead(graphics, playerId, playerName, method_46426() + 4, method_46427() + 3, 18);

        class_327 font = class_310.method_1551().field_1772;
        // Text starts at x+27, right of the 18-pixel head at x+4, so it is cut to width − 32. A
        // 120-wide button leaves 88 pixels for the name.
        String label = font.method_27523(method_25369().getString(), method_25368() - 32);
        graphics.method_25303(font, label, method_46426() + 27, method_46427() + 8, 0xFFFFFFFF);
    }

    @Override
    protected void method_47399(class_6382 output) {
        method_37021(output);
    }
}
