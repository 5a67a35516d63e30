// Stand-in for Minecraft's MutableComponent: literal or translatable contents, a style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final String fallback;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String literal, String key, Object[] args) {
        this(literal, key, args, null);
    }

    MutableComponent(String literal, String key, Object[] args, String fallback) {
        this.literal = literal;
        this.key = key;
        this.args = args;
        this.fallback = fallback;
    }

    /** The text of this component alone, without its siblings. */
    public String contentText() {
        if (key == null) return literal;
        String pattern = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        return Language.format(pattern, args);
    }

    @Override public String getString() {
        StringBuilder text = new StringBuilder(contentText());
        for (Component sibling : siblings) text.append(sibling.getString());
        return text.toString();
    }

    @Override public Style getStyle() { return style; }

    public MutableComponent plainCopy() {
        return new MutableComponent(literal, key, args, fallback);
    }

    @Override public MutableComponent copy() {
        MutableComponent copy = plainCopy();
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return setStyle(style.applyFormats(formats));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    /**
     * The fallback is left out, so two translations that differ only in fallback are equal here;
     * in Minecraft the fallback counts.
     */
    @Override public boolean equals(Object other) {
        return other instanceof MutableComponent c && java.util.Objects.equals(c.literal, literal)
                && java.util.Objects.equals(c.key, key) && java.util.Arrays.equals(c.args, args)
                && c.style.equals(style) && c.siblings.equals(siblings);
    }
    @Override public int hashCode() { return java.util.Objects.hash(literal, key, style, siblings); }
    @Override public String toString() { return getString(); }
}
