// Stand-in for Minecraft's Font: a fixed-width font (every character 6 px wide, lines 9 px high) that measures,
// cuts and word-wraps text as the game's font does with its glyph widths.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Advance of every character, in GUI pixels. */
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /** The longest start of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int used = 0;
        int end = 0;
        while (end < text.length()) {
            if (used + CHAR_WIDTH > maxWidth) break;
            used += CHAR_WIDTH;
            end = text.offsetByCodePoints(end, 1);
        }
        return text.substring(0, end);
    }

    /**
     * Word-wraps the text into lines no wider than maxWidth: breaks at line feeds and between words (the space at
     * a break is dropped); a word wider than a line is cut.
     */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        Style style = text.getStyle();
        List<FormattedCharSequence> lines = new ArrayList<>();
        int maxChars = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            int lineChars = 0;
            boolean first = true;
            for (String word : paragraph.split(" ", -1)) {
                int wordChars = word.codePointCount(0, word.length());
                if (!first) {
                    if (lineChars + 1 + wordChars <= maxChars) {
                        line.append(' ');
                        lineChars++;
                    } else {
                        lines.add(FormattedCharSequence.forward(line.toString(), style));
                        line.setLength(0);
                        lineChars = 0;
                    }
                }
                first = false;
                while (wordChars > maxChars) {
                    int cut = word.offsetByCodePoints(0, maxChars);
                    lines.add(FormattedCharSequence.forward(word.substring(0, cut), style));
                    word = word.substring(cut);
                    wordChars -= maxChars;
                }
                line.append(word);
                lineChars += wordChars;
            }
            lines.add(FormattedCharSequence.forward(line.toString(), style));
        }
        return lines;
    }
}
