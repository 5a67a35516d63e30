// Stand-in for the RCT API's Text: a trainer's name, either literal or a translation key, shown as a Component.
package com.gitlab.srcmc.rctapi.api.util;

import net.minecraft.network.chat.Component;

public final class Text {
    private final String literal;
    private final String translationKey;

    private Text(String literal, String translationKey) {
        this.literal = literal;
        this.translationKey = translationKey;
    }

    public static Text literal(String text) {
        return new Text(text == null ? "" : text, null);
    }

    public static Text translatable(String key) {
        return new Text(null, key);
    }

    public Component getComponent() {
        return translationKey != null ? Component.translatable(translationKey) : Component.literal(literal);
    }

    @Override public String toString() {
        return getComponent().getString();
    }
}
