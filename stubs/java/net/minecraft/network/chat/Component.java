// Stand-in for Minecraft's Component: chat/UI text, literal or translated through the loaded language.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component extends com.mojang.brigadier.Message {
    String getString();
    Style getStyle();
    MutableComponent copy();

    default FormattedCharSequence getVisualOrderText() {
        // Styles the whole text, siblings too, with this component's own style; Minecraft keeps
        // each sibling's own style.
        return FormattedCharSequence.forward(getString(), getStyle());
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args.clone());
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, args.clone(), fallback);
    }
}
