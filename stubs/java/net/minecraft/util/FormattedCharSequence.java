// Stand-in for Minecraft's FormattedCharSequence: a run of styled text ready to draw.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = forward("", Style.EMPTY);

    String text();
    Style style();

    static FormattedCharSequence forward(String text, Style style) {
        record Forward(String text, Style style) implements FormattedCharSequence { }
        return new Forward(text, style);
    }
}
