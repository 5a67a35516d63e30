/*
 * A scrolling list of handicap option rows with a live text filter. Every added row is kept in
 * allEntries, while the list's own children hold only the rows that match the current filter.
 * setFilter rebuilds the children from allEntries and scrolls back to the top. Each row places and
 * renders its button and records whether the mouse is over it, and hoveredInfo reads that flag
 * back together with the row's extra text. Matching ignores case and accents, and every word of
 * the filter must appear somewhere in the row's text.
 */
package com.dorribex.cobblecoop.client;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

final class HandicapListWidget extends ContainerObjectSelectionList<HandicapListWidget.Entry> {
    private static final int ROW_HEIGHT = 38;
    /**
     * Every option ever added, in insertion order; the visible children are rebuilt from this
     * list.
     */
    private final List<Entry> allEntries = new ArrayList<>();
    /**
     * Stored already normalized, so Entry.matches compares against a lowercase, accent-free
     * filter.
     */
    private String filter = "";

    HandicapListWidget(Minecraft minecraft, int x, int y, int width, int height) {
        // The parent constructor takes width, height, top and row height, so x is set separately.
        super(minecraft, width, height, y, ROW_HEIGHT);
        setX(x);
        this.centerListVertically = false;
    }

    void addOption(HandicapOptionButton button) {
        addOption(button, null);
    }

    /**
     * The supplemental text is searched as well and is returned by hoveredInfo. A row added while
     * a filter is active stays hidden until a filter it matches is set.
     */
    void addOption(HandicapOptionButton button, Component supplementalInfo) {
        Entry entry = new Entry(button, supplementalInfo);
        allEntries.add(entry);
        if (entry.matches(filter)) {
            addEntry(entry);
        }
    }

    void setFilter(String filter) {
        this.filter = normalizeSearchText(filter);
        clearEntries();
        for (Entry entry : allEntries) {
            if (entry.matches(this.filter)) {
                addEntry(entry);
            }
        }
        setScrollAmount(0);
    }

    /**
     * Scrolls so that the first visible row whose button field id equals fieldId is at the top;
     * for example, row 3 scrolls to 114 px. Rows hidden by the filter are not found, and an
     * unknown or blank id leaves the scroll unchanged.
     */
    void focusField(String fieldId) {
        if (fieldId == null || fieldId.isBlank()) {
            return;
        }
        for (int index = 0; index < children().size(); index++) {
            if (fieldId.equals(children().get(index).button.fieldId())) {
                setScrollAmount(index * (double) ROW_HEIGHT);
                return;
            }
        }
    }

    boolean hasVisibleEntries() {
        return !children().isEmpty();
    }

    /**
     * Only Entry.render sets this flag, so a row not rendered in a frame keeps its last value
     * until it is cleared here.
     */
    void clearHoveredEntries() {
        for (Entry entry : children()) {
            entry.hovered = false;
        }
    }

    /**
     * Returns the first hovered row's button message and supplemental text (which may be null), or
     * null when no row is hovered.
     */
    HoveredInfo hoveredInfo() {
        for (Entry entry : children()) {
            if (entry.hovered) {
                return new HoveredInfo(entry.button.getMessage(), entry.supplementalInfo);
            }
        }
        return null;
    }

    record HoveredInfo(Component title, Component content) {
    }

    @Override
    public int getRowWidth() {
        // Leaves room on the right for the scrollbar.
        return getWidth() - 30;
    }

    @Override
    public int getRowLeft() {
        return getX() + 4;
    }

    /**
     * The scrollbar sits 8 px in from the right edge, inside the space that getRowWidth leaves
     * free.
     */
    @Override
    protected int getScrollbarPosition() {
        return getX() + getWidth() - 8;
    }

    /**
     * This override and the next are empty, so the list draws no background or separator lines
     * over the screen behind it.
     */
    @Override
    protected void renderListBackground(GuiGraphics graphics) {
    }

    @Override
    protected void renderListSeparators(GuiGraphics graphics) {
    }

    static final class Entry extends ContainerObjectSelectionList.Entry<Entry> {
        private final HandicapOptionButton button;
        private final Component supplementalInfo;
        private boolean hovered;

        Entry(HandicapOptionButton button, Component supplementalInfo) {
            this.button = button;
            this.supplementalInfo = supplementalInfo;
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                           int mouseX, int mouseY, boolean hovered, float partialTick) {
            // The button is repositioned every frame to fill the row width at 34 px high, leaving
            // 2 px above and below inside the 38 px row.
            button.setRectangle(width, 34, left, top + 2);
            button.render(graphics, mouseX, mouseY, partialTick);
            // Uses the button's own hit test rather than the hovered argument passed in for the
            // row.
            this.hovered = button.isMouseOver(mouseX, mouseY);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(button);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(button);
        }

        boolean matches(String filter) {
            // The searchable text is the button's label, description and current value, plus any
            // supplemental text.
            String text = button.searchableText() + " " + (supplementalInfo == null ? "" : supplementalInfo.getString());
            return matchesSearchText(text, filter);
        }
    }


    /**
     * Both strings are normalized; then the filter is split on whitespace, and each word must
     * occur as a substring. For example, the filter "Évo  spe" becomes "evo" and "spe", which both
     * occur in "Speed evolution". An empty or blank filter matches everything.
     */
    static boolean matchesSearchText(String text, String filter) {
        String searchableText = normalizeSearchText(text);
        String normalizedFilter = normalizeSearchText(filter);
        if (normalizedFilter.isEmpty()) {
            return true;
        }
        for (String token : normalizedFilter.split("\\s+")) {
            if (!searchableText.contains(token)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lowercases with the root locale, decomposes to NFD and removes combining marks, so "É"
     * becomes "e". Null becomes the empty string.
     */
    private static String normalizeSearchText(String value) {
        String lower = (value == null ? "" : value).toLowerCase(Locale.ROOT);
        return Normalizer.normalize(lower, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .trim();
    }
}
