// Stand-in for Minecraft's GuiGraphics: the 2D drawing surface of screens. With no renderer it records what is
// drawn (strings with position and colour, filled boxes, sprites, textures, tooltips) into the client's buffer
// source, with the pose stack's transform applied and what lies wholly outside the scissor box left out.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Vector3f;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    /** Active scissor boxes as {left, top, right, bottom}; nested boxes are intersected. */
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public PoseStack pose() { return pose; }

    private int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    private int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }

    public void enableScissor(int left, int top, int right, int bottom) {
        int[] box = {left, top, right, bottom};
        int[] outer = scissors.peek();
        if (outer != null) {
            box = new int[] {Math.max(left, outer[0]), Math.max(top, outer[1]), Math.min(right, outer[2]),
                    Math.min(bottom, outer[3])};
        }
        scissors.push(box);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    public boolean containsPointInScissor(int x, int y) {
        int[] box = scissors.peek();
        return box == null || (x >= box[0] && x < box[2] && y >= box[1] && y < box[3]);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        record("fill", "", Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), color);
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        record("sprite", sprite.toString(), x, y, width, height, 0xFFFFFFFF);
    }

    /** Draws the region (u, v, uWidth, vHeight) of a texture of the given size into the box. */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        // The texture region and size arguments are ignored and only the name and box are
        // recorded, whereas the game draws that region of the texture.
        record("blit", texture.toString(), x, y, width, height, 0xFFFFFFFF);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) return 0;
        record("text", text, x, y, font.width(text), font.lineHeight, color);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, styled(text.getStyle().getColor(), color), dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.text(), x, y, styled(text.style().getColor(), color), dropShadow);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color);
    }

    /** A tooltip box of the given lines beside the pointer. The image component, if any, is not drawn. */
    public void renderTooltip(Font font, List<Component> lines, Optional<?> image, int mouseX, int mouseY) {
        renderTooltip(font, lines.stream().map(Component::getVisualOrderText).toList(), mouseX, mouseY);
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        int width = 0;
        for (FormattedCharSequence line : lines) width = Math.max(width, font.width(line));
        int x = mouseX + 12;
        int y = mouseY - 12;
        int height = lines.size() <= 1 ? 8 : 10 + (lines.size() - 1) * 10;
        if (x + width > guiWidth()) x = Math.max(4, x - 28 - width);
        if (y + height + 3 > guiHeight()) y = guiHeight() - height - 3;
        y = Math.max(4, y);
        // Tooltips are drawn above everything, outside any scissor box.
        Deque<int[]> saved = new ArrayDeque<>(scissors);
        scissors.clear();
        for (FormattedCharSequence line : lines) {
            record("tooltip", line.text(), x, y, font.width(line), font.lineHeight, styled(line.style().getColor(), 0xFFFFFFFF));
            y += 10;
        }
        scissors.addAll(saved);
    }

    private static int styled(Integer styleColor, int color) {
        return styleColor == null ? color : (color & 0xFF000000) | styleColor;
    }

    private void record(String kind, String text, int x, int y, int width, int height, int color) {
        Vector3f from = pose.last().pose().transformPosition(new Vector3f(x, y, 0));
        Vector3f to = pose.last().pose().transformPosition(new Vector3f(x + width, y + height, 0));
        int left = Math.round(Math.min(from.x, to.x));
        int top = Math.round(Math.min(from.y, to.y));
        int right = Math.round(Math.max(from.x, to.x));
        int bottom = Math.round(Math.max(from.y, to.y));
        int[] box = scissors.peek();
        // An element only partly inside the scissor box is still recorded with its full box,
        // whereas the game clips the drawn pixels to the scissor box.
        if (box != null && (right <= box[0] || left >= box[2] || bottom <= box[1] || top >= box[3])) return;
        bufferSource.draw(new MultiBufferSource.Drawn(kind, text, left, top, right - left, bottom - top, color));
    }
}
