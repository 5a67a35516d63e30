// Stand-in for Minecraft's ContainerObjectSelectionList: a vertically scrolling list of rows of equal height, each
// row holding its own widgets. Rows are drawn clipped to the list's box at their scrolled position; clicks go to
// the row under the pointer (which passes them to its widgets), wheel turns scroll by half a row, and a scroll
// bar is shown when the rows overflow.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractWidget
        implements ContainerEventHandler {
    private static final ResourceLocation SCROLLER_BACKGROUND = ResourceLocation.withDefaultNamespace("widget/scroller_background");
    private static final ResourceLocation SCROLLER = ResourceLocation.withDefaultNamespace("widget/scroller");
    private static final int SCROLLBAR_WIDTH = 6;

    protected final Minecraft minecraft;
    protected final int itemHeight;
    /** When the rows take less than the list's height, they are centred in it; otherwise they start at the top. */
    protected boolean centerListVertically = true;
    private final List<E> children = new ArrayList<>();
    private final List<E> rendered = new ArrayList<>();
    private double scrollAmount;
    private boolean scrolling;
    private GuiEventListener focused;
    private boolean dragging;

    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    @Override
    public List<E> children() {
        return Collections.unmodifiableList(children);
    }

    /** The rows drawn (at least partly) in the last frame, top to bottom. */
    public List<E> visibleEntries() {
        return List.copyOf(rendered);
    }

    protected int addEntry(E entry) {
        entry.list = this;
        children.add(entry);
        return children.size() - 1;
    }

    protected void clearEntries() {
        children.clear();
        rendered.clear();
        setFocused(null);
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return getX() + getWidth() / 2 - getRowWidth() / 2;
    }

    protected int getScrollbarPosition() {
        return getX() + getWidth() / 2 + getRowWidth() / 2 + 6;
    }

    private int contentHeight() {
        return children.size() * itemHeight;
    }

    private int topOffset() {
        return centerListVertically && contentHeight() < getHeight() ? (getHeight() - contentHeight()) / 2 : 0;
    }

    protected int getRowTop(int index) {
        return getY() + topOffset() - (int) scrollAmount + index * itemHeight;
    }

    public int getMaxScroll() {
        return Math.max(0, contentHeight() - getHeight());
    }

    public double getScrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double amount) {
        scrollAmount = Math.max(0, Math.min(amount, getMaxScroll()));
    }

    protected E getEntryAtPosition(double mouseX, double mouseY) {
        if (mouseX < getRowLeft() || mouseX >= getRowLeft() + getRowWidth()
                || mouseY < getY() || mouseY >= getY() + getHeight()) {
            return null;
        }
        int offset = (int) Math.floor(mouseY - getY() - topOffset() + scrollAmount);
        int index = Math.floorDiv(offset, itemHeight);
        return offset >= 0 && index < children.size() ? children.get(index) : null;
    }

    /** A dark backdrop behind the rows. */
    protected void renderListBackground(GuiGraphics graphics) {
        // Only a flat translucent fill is drawn here, whereas Minecraft's list draws its menu-list
        // background texture behind the rows.
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0x80000000);
    }

    /** Lines along the top and bottom edges. */
    protected void renderListSeparators(GuiGraphics graphics) {
        // Flat grey lines stand in here for the header and footer separator textures that
        // Minecraft's list draws along these edges.
        graphics.fill(getX(), getY() - 1, getX() + getWidth(), getY(), 0xFF5A5A5A);
        graphics.fill(getX(), getY() + getHeight(), getX() + getWidth(), getY() + getHeight() + 1, 0xFF5A5A5A);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderListBackground(graphics);
        E hovered = isMouseOver(mouseX, mouseY) ? getEntryAtPosition(mouseX, mouseY) : null;
        rendered.clear();
        graphics.enableScissor(getX(), getY(), getX() + getWidth(), getY() + getHeight());
        for (int index = 0; index < children.size(); index++) {
            int top = getRowTop(index);
            if (top + itemHeight <= getY() || top >= getY() + getHeight()) continue;
            E entry = children.get(index);
            rendered.add(entry);
            entry.render(graphics, index, top, getRowLeft(), getRowWidth(), itemHeight, mouseX, mouseY,
                    entry == hovered, partialTick);
        }
        graphics.disableScissor();
        renderListSeparators(graphics);
        int maxScroll = getMaxScroll();
        if (maxScroll > 0) {
            int x = getScrollbarPosition();
            int thumb = Math.max(32, getHeight() * getHeight() / contentHeight());
            thumb = Math.min(thumb, getHeight() - 8);
            int thumbY = getY() + (int) (scrollAmount * (getHeight() - thumb) / maxScroll);
            graphics.blitSprite(SCROLLER_BACKGROUND, x, getY(), SCROLLBAR_WIDTH, getHeight());
            graphics.blitSprite(SCROLLER, x, thumbY, SCROLLBAR_WIDTH, thumb);
        }
    }

    private boolean overScrollbar(double mouseX, double mouseY) {
        int x = getScrollbarPosition();
        return getMaxScroll() > 0 && mouseX >= x && mouseX < x + SCROLLBAR_WIDTH
                && mouseY >= getY() && mouseY < getY() + getHeight();
    }

    private void scrollToPointer(double mouseY) {
        double fraction = (mouseY - getY()) / Math.max(1, getHeight());
        setScrollAmount(fraction * getMaxScroll());
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= getX() && mouseY >= getY() && mouseX < getX() + getWidth()
                && mouseY < getY() + getHeight();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        if (button == 0 && overScrollbar(mouseX, mouseY)) {
            scrolling = true;
            scrollToPointer(mouseY);
            return true;
        }
        E entry = getEntryAtPosition(mouseX, mouseY);
        if (entry != null && entry.mouseClicked(mouseX, mouseY, button)) {
            setFocused(entry);
            setDragging(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        scrolling = false;
        if (isDragging()) {
            setDragging(false);
            return getFocused() != null && getFocused().mouseReleased(mouseX, mouseY, button);
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && scrolling) {
            scrollToPointer(mouseY);
            return true;
        }
        return getFocused() != null && isDragging() && getFocused().mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        setScrollAmount(scrollAmount - scrollY * itemHeight / 2.0);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return getFocused() != null && getFocused().keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return getFocused() != null && getFocused().charTyped(codePoint, modifiers);
    }

    @Override public GuiEventListener getFocused() { return focused; }

    @Override public void setFocused(GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    @Override public boolean isDragging() { return dragging; }
    @Override public void setDragging(boolean dragging) { this.dragging = dragging; }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        if (!focused) setFocused(null);
    }

    /**
     * Adds nothing in this stub, whereas Minecraft's list narrates the hovered or focused row and
     * its place in the list.
     */
    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    /** One row: draws itself at the position the list gives and passes input to its own widgets. */
    public abstract static class Entry<E extends Entry<E>> implements ContainerEventHandler {
        ContainerObjectSelectionList<E> list;
        private GuiEventListener focused;
        private boolean dragging;

        public abstract void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovered, float partialTick);

        public abstract List<? extends NarratableEntry> narratables();

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return list != null && list.getEntryAtPosition(mouseX, mouseY) == this;
        }

        @Override public GuiEventListener getFocused() { return focused; }

        @Override public void setFocused(GuiEventListener listener) {
            if (focused == listener) return;
            if (focused != null) focused.setFocused(false);
            if (listener != null) listener.setFocused(true);
            focused = listener;
        }

        @Override public void setFocused(boolean focused) {
            if (!focused) setFocused(null);
        }

        @Override public boolean isDragging() { return dragging; }
        @Override public void setDragging(boolean dragging) { this.dragging = dragging; }
    }
}
