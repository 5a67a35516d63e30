// Stand-in for Minecraft's MultiBufferSource: where drawing goes. With no renderer, its BufferSource keeps a
// record of each thing drawn (kind, text or texture, screen box, colour) for the frame, so a frame can be read back.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

public interface MultiBufferSource {
    /**
     * One thing drawn: kind is "text", "fill", "sprite", "blit", "tooltip" or "model"; text is the string drawn,
     * the sprite or texture id, or the model's name.
     */
    record Drawn(String kind, String text, int x, int y, int width, int height, int color) { }

    class BufferSource implements MultiBufferSource {
        private final List<Drawn> drawn = new ArrayList<>();

        /** Adds one drawn thing to the frame. */
        public void draw(Drawn entry) { drawn.add(entry); }

        /** What was drawn since the last clear, in order. */
        public List<Drawn> drawn() { return List.copyOf(drawn); }

        /** Starts a new frame. */
        public void clear() { drawn.clear(); }
    }
}
