// Stand-in for the RCT API's Text: a trainer's name as literal text, shown as a Component.
package com.gitlab.srcmc.rctapi.api.util;

import net.minecraft.network.chat.Component;

public final class Text {
    private final String literal;

    private Text(String literal) {
        this.literal = literal;
    }

    public static Text literal(String text) {
        return new Text(text == null ? "" : text);
    }

    public Component getComponent() {
        return Component.literal(literal);
    }

    @Override public String toString() {
        return getComponent().getString();
    }
}
