// Stand-in for Minecraft's Style: colour and bold/italic flags of a text component.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, false, false, false, false);
    private final Integer color;
    private final boolean bold;
    private final boolean italic;
    private final boolean underlined;
    private final boolean strikethrough;

    private Style(Integer color, boolean bold, boolean italic, boolean underlined, boolean strikethrough) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
    }

    public Integer getColor() { return color; }

    public Style withColor(int rgb) { return new Style(rgb & 0xFFFFFF, bold, italic, underlined, strikethrough); }
    public Style withColor(ChatFormatting formatting) {
        return formatting == null || !formatting.isColor() ? this : withColor(formatting.getColor());
    }
    /**
     * A null value gives false here; in Minecraft null leaves the flag unset, so it is inherited
     * from the parent style.
     */
    public Style withBold(Boolean value) { return new Style(color, Boolean.TRUE.equals(value), italic, underlined, strikethrough); }
    public Style withItalic(Boolean value) { return new Style(color, bold, Boolean.TRUE.equals(value), underlined, strikethrough); }
    public Style withUnderlined(Boolean value) { return new Style(color, bold, italic, Boolean.TRUE.equals(value), strikethrough); }

    public Style applyFormat(ChatFormatting formatting) {
        return switch (formatting) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true);
            case RESET -> EMPTY;
            case OBFUSCATED -> this;
            default -> withColor(formatting);
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style style = this;
        for (ChatFormatting format : formats) style = style.applyFormat(format);
        return style;
    }

    @Override public boolean equals(Object other) {
        return other instanceof Style s && java.util.Objects.equals(s.color, color) && s.bold == bold
                && s.italic == italic && s.underlined == underlined && s.strikethrough == strikethrough;
    }
    @Override public int hashCode() { return java.util.Objects.hash(color, bold, italic, underlined, strikethrough); }
}
