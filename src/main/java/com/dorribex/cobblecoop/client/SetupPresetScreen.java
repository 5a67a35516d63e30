/*
 * Modal screen for saving, loading, deleting and clearing battle setup presets, opened over a
 * SetupScreen and returning to it on close. init lays out a centred panel whose height and list
 * position depend on whether a last selection exists. It fills a scrollable list from
 * BattleSetupPreferences.presets(), wiring each row's press to load and its × button to a nested
 * confirmation screen. The typed name and the list scroll offset are kept in fields so they
 * survive widget rebuilds and the round trip through that confirmation. The confirmation calls
 * deleteConfirmed before reopening this screen. Saving, loading and clearing go through the
 * parent's selection methods, and a status line reports save and delete outcomes.
 */
package com.dorribex.cobblecoop.client;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

final class SetupPresetScreen extends CoopScreen implements CoopSessionScreen {
    /**
     * Preferred panel width; init shrinks it to leave at least 8 px on each side of narrow
     * windows.
     */
    private static final int TARGET_PANEL_WIDTH = 346;
    /**
     * The extra 28 px over the height without a last selection makes room for the last-selection
     * button, which moves the list top from panelY + 80 to panelY + 108.
     */
    private static final int PANEL_HEIGHT_WITH_LAST = 294;
    private static final int PANEL_HEIGHT_WITHOUT_LAST = 266;
    /**
     * Upper bound on list height; init may shrink it to fit the panel, but not below 30 px.
     */
    private static final int LIST_HEIGHT = 120;

    private final SetupScreen parent;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int listY;
    /**
     * Mirrors the name box through its responder so the typed text is restored whenever init
     * recreates the box (resize, rebuildWidgets, return from the delete dialog); it is cleared
     * only after a successful save.
     */
    private String draftName = "";
    /**
     * Scroll offset copied from the list before actions that rebuild or leave the screen, and
     * reapplied in init.
     */
    private double listScroll;
    private EditBox nameBox;
    private PresetListWidget presetList;
    /**
     * Message from the last save or delete; while it is blank, render shows the saved-list heading
     * in its place.
     */
    private Component status = Component.empty();

    SetupPresetScreen(SetupScreen parent) {
        super(Component.translatable("cobblecoop.presets.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Whether a last selection exists decides both the panel height and whether the list
        // starts 28 px lower to fit the last button.
        boolean hasLast = BattleSetupPreferences.lastSelection().isPresent();
        // Example: on a 300 px wide window the width becomes min(346, 284) = 284, and panelX =
        // (300 - 284) / 2 = 8.
        this.panelW = Math.min(TARGET_PANEL_WIDTH, this.width - 16);
        this.panelH = Math.min(hasLast ? PANEL_HEIGHT_WITH_LAST : PANEL_HEIGHT_WITHOUT_LAST, this.height - 12);
        this.panelX = (this.width - this.panelW) / 2;
        this.panelY = (this.height - this.panelH) / 2;
        this.nameBox = new EditBox(this.font, this.panelX + 14, this.panelY + 52, this.panelW - 124, 20, Component.translatable("cobblecoop.presets.name"));
        this.nameBox.setHint(Component.translatable("cobblecoop.presets.name"));
        this.nameBox.setMaxLength(32);
        this.nameBox.setValue(this.draftName);
        this.nameBox.setResponder(value -> this.draftName = value);
        addRenderableWidget(this.nameBox);
        addRenderableWidget(Button.builder(Component.translatable("cobblecoop.presets.save"), button -> save())
                .bounds(this.panelX + this.panelW - 104, this.panelY + 52, 90, 20)
                .build());

        int listTop = hasLast ? this.panelY + 108 : this.panelY + 80;
        if (hasLast) {
            // The button captures the selection returned here, so pressing it applies that
            // selection to the parent and closes.
            BattleSetupPreferences.lastSelection().ifPresent(selection -> addRenderableWidget(
                    Button.builder(Component.translatable("cobblecoop.presets.last"), button -> load(selection))
                            .bounds(this.panelX + 14, this.panelY + 78, this.panelW - 28, 24)
                            .tooltip(Tooltip.create(Component.translatable("cobblecoop.presets.last.tip")))
                            .build()));
        }
        // listY sits 22 px below listTop, leaving room for the section bar that render draws at
        // listY - 22.
        this.listY = listTop + 22;
        // Space left above the bottom buttons at panelY + panelH - 29. Example without a last
        // selection: listY = panelY + 102, so available = 266 - 42 - 102 = 122. With one it is 294
        // - 42 - 130 = 122 as well.
        int availableListHeight = this.panelY + this.panelH - 42 - this.listY;
        // Clamped to 30..120; on a short window the 30 px floor lets the list run past the space
        // computed above.
        int listHeight = Math.min(LIST_HEIGHT, Math.max(30, availableListHeight));
        this.presetList = addRenderableWidget(new PresetListWidget(this.minecraft, this.panelX + 10, this.listY, this.panelW - 20, listHeight));
        // Each row captures its own preset, so pressing it loads that selection and its delete
        // button asks for confirmation by name.
        for (BattleSetupPreferences.NamedPreset preset : BattleSetupPreferences.presets()) {
            this.presetList.addPreset(preset, () -> load(preset.selection()), () -> confirmDelete(preset.name()));
        }
        // Restores the offset saved before the last rebuild or before the delete dialog opened.
        this.presetList.setScrollAmount(this.listScroll);

        int buttonY = this.panelY + this.panelH - 29;
        // Two equal buttons with 14 px outer margins and a 6 px gap: the second starts at 14 +
        // half + 6 = 20 + half.
        int half = (this.panelW - 34) / 2;
        addRenderableWidget(Button.builder(Component.translatable("cobblecoop.presets.clear"), button -> clearCurrent())
                .bounds(this.panelX + 14, buttonY, half, 20)
                .tooltip(Tooltip.create(Component.translatable("cobblecoop.presets.clear.tip")))
                .build());
        addRenderableWidget(Button.builder(Component.translatable("cobblecoop.presets.close"), button -> onClose())
                .bounds(this.panelX + 20 + half, buttonY, half, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole screen behind the panel.
        graphics.fill(0, 0, this.width, this.height, 0x99000000);
        CoopUi.renderPanel(graphics, this.panelX, this.panelY, this.panelW, this.panelH, 29, 37);
        // The title bar fits the text plus 24 px of padding, but is never wider than the panel
        // minus 40.
        int titleW = Math.min(this.panelW - 40, this.font.width(this.title) + 24);
        CoopUi.renderTitleBar(graphics, this.panelX + (this.panelW - titleW) / 2, this.panelY + 9, titleW, 18);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, this.panelY + 14, 0xFFFFFFFF);
        graphics.drawString(this.font, Component.translatable("cobblecoop.presets.description"), this.panelX + 14, this.panelY + 37, 0xFFB8BEC5, false);
        int sectionY = this.listY - 22;
        // The section bar doubles as a status line: it shows the last save or delete message in
        // orange, or the saved-list heading in white while the status is blank.
        Component sectionText = this.status.getString().isBlank()
                ? Component.translatable("cobblecoop.presets.saved_list")
                : this.status;
        int sectionW = Math.min(this.panelW - 28, this.font.width(sectionText) + 24);
        CoopUi.renderSectionBar(graphics, this.panelX + (this.panelW - sectionW) / 2, sectionY, sectionW, 18);
        graphics.drawCenteredString(this.font, sectionText, this.width / 2, sectionY + 5,
                this.status.getString().isBlank() ? 0xFFFFFFFF : 0xFFFFAA55);
        // Widgets are drawn after the panel so they sit on top of it.
        super.render(graphics, mouseX, mouseY, partialTick);
        // The empty-list hint is drawn after the widgets so the list does not paint over it.
        if (BattleSetupPreferences.presets().isEmpty()) {
            graphics.drawCenteredString(this.font, Component.translatable("cobblecoop.presets.empty"), this.width / 2, this.listY + 8, 0xFF888888);
        }
    }

    @Override
    public void onClose() {
        // Goes back to the setup screen instead of closing all screens; the close button and
        // Escape both end up here.
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    @Override
    public long cobblecoop$sessionId() {
        // Reports the parent's session id, so this screen belongs to the same session as the setup
        // screen.
        return this.parent.cobblecoop$sessionId();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void save() {
        // Scroll is captured first because a successful save rebuilds the widgets, which creates a
        // new list.
        rememberListScroll();
        BattleSetupPreferences.SaveResult result = BattleSetupPreferences.save(
                this.nameBox.getValue(),
                this.parent.currentSetupSelection());
        String key = switch (result) {
            case CREATED -> "cobblecoop.presets.saved";
            case UPDATED -> "cobblecoop.presets.updated";
            case INVALID_NAME -> "cobblecoop.presets.invalid_name";
            case FULL -> "cobblecoop.presets.full";
            case ERROR -> "cobblecoop.presets.save_error";
        };
        this.status = Component.translatable(key);
        // Only a successful save clears the draft name and rebuilds the widgets so the new or
        // updated preset appears; after a failure the typed name stays for correction.
        if (result == BattleSetupPreferences.SaveResult.CREATED || result == BattleSetupPreferences.SaveResult.UPDATED) {
            this.draftName = "";
            rebuildWidgets();
        }
    }

    /**
     * Applies the stored selection to the parent setup screen, then returns to it.
     */
    private void load(BattleSetupSelection selection) {
        this.parent.applyStoredSelection(selection);
        onClose();
    }

    /**
     * Clears the parent's current setup selection, then returns to it.
     */
    private void clearCurrent() {
        this.parent.clearSetupSelection();
        onClose();
    }

    private void confirmDelete(String presetName) {
        // Scroll is saved before leaving because returning from the dialog runs init again, which
        // rebuilds the list.
        rememberListScroll();
        if (this.minecraft != null) {
            this.minecraft.setScreen(new DeletePresetConfirmScreen(this, presetName));
        }
    }

    /**
     * Called by the confirmation screen before it reopens this one, so the status set here is
     * shown and the following init rebuilds the list without the deleted preset.
     */
    private void deleteConfirmed(String presetName) {
        this.status = Component.translatable(BattleSetupPreferences.delete(presetName)
                ? "cobblecoop.presets.deleted"
                : "cobblecoop.presets.delete_error");
    }

    private void rememberListScroll() {
        // The null check covers calls made before init has created the list.
        if (this.presetList != null) {
            this.listScroll = this.presetList.getScrollAmount();
        }
    }

    /**
     * One-line row subtitle built from the mode name, the size and the number of active handicaps.
     */
    private static Component compactSummary(BattleSetupSelection selection) {
        return Component.translatable("cobblecoop.presets.summary",
                Component.translatable(selection.boss() ? "cobblecoop.mode.boss" : "cobblecoop.mode.multi"),
                selection.size(),
                selection.handicaps().activeCount());
    }

    /**
     * Multi-line tooltip: mode, size and handicap-count lines, then up to six active handicaps as
     * bullets with their values, then a +N line for the rest.
     */
    private static Component summary(BattleSetupSelection selection) {
        MutableComponent result = Component.empty();
        appendLine(result, Component.translatable("cobblecoop.setup.tab_mode").withStyle(ChatFormatting.GOLD),
                Component.translatable(selection.boss() ? "cobblecoop.mode.boss" : "cobblecoop.mode.multi").withStyle(ChatFormatting.WHITE));
        appendLine(result, Component.translatable("cobblecoop.setup.tab_size").withStyle(ChatFormatting.AQUA),
                Component.translatable("cobblecoop.setup.size_each", selection.size()).withStyle(ChatFormatting.WHITE));
        List<HandicapBadge> active = HandicapUiCatalog.active(selection.handicaps());
        appendLine(result, Component.translatable("cobblecoop.summary.handicaps").withStyle(ChatFormatting.GREEN),
                Component.literal(Integer.toString(active.size())).withStyle(ChatFormatting.WHITE));
        if (!active.isEmpty()) {
            result.append("\n\n");
            // Example: with 8 active handicaps, 6 bullets are listed and the last line reads +2.
            int shown = Math.min(6, active.size());
            for (int index = 0; index < shown; index++) {
                HandicapBadge badge = active.get(index);
                result.append(Component.literal("\u2022 ").withStyle(ChatFormatting.DARK_GRAY))
                        .append(badge.name().copy().withStyle(ChatFormatting.GRAY));
                // Badges whose value text is blank show only their name.
                if (!badge.value().getString().isBlank()) {
                    result.append(Component.literal(": ").withStyle(ChatFormatting.DARK_GRAY))
                            .append(badge.value().copy().withStyle(ChatFormatting.AQUA));
                }
                // A newline goes only between bullets, so the tooltip does not end on an empty
                // line.
                if (index + 1 < shown) {
                    result.append("\n");
                }
            }
            if (active.size() > shown) {
                result.append("\n").append(Component.literal("+" + (active.size() - shown)).withStyle(ChatFormatting.DARK_GRAY));
            }
        }
        return result;
    }

    private static void appendLine(MutableComponent result, Component label, Component value) {
        // Skips the separator before the first line so the text does not start with a newline.
        if (!result.getString().isEmpty()) {
            result.append("\n");
        }
        result.append(label).append(Component.literal(": ")).append(value);
    }

    /**
     * Confirmation dialog for deleting one preset. Confirm calls the owning screen's
     * deleteConfirmed; confirm, cancel and Escape all reopen that screen.
     */
    private static final class DeletePresetConfirmScreen extends CoopScreen implements CoopSessionScreen {
        private static final int TARGET_PANEL_WIDTH = 286;
        private static final int TARGET_PANEL_HEIGHT = 116;

        private final SetupPresetScreen parent;
        private final String presetName;
        private int panelX;
        private int panelY;
        private int panelW;
        private int panelH;

        private DeletePresetConfirmScreen(SetupPresetScreen parent, String presetName) {
            super(Component.translatable("cobblecoop.presets.delete"));
            this.parent = parent;
            this.presetName = presetName;
        }

        @Override
        protected void init() {
            // Same clamping and centring as the preset screen, with a smaller target size.
            this.panelW = Math.min(TARGET_PANEL_WIDTH, this.width - 16);
            this.panelH = Math.min(TARGET_PANEL_HEIGHT, this.height - 12);
            this.panelX = (this.width - this.panelW) / 2;
            this.panelY = (this.height - this.panelH) / 2;
            int half = (this.panelW - 34) / 2;
            addRenderableWidget(Button.builder(Component.translatable("cobblecoop.button.confirm"), button -> {
                this.parent.deleteConfirmed(this.presetName);
                returnToParent();
            }).bounds(this.panelX + 14, this.panelY + this.panelH - 29, half, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> returnToParent())
                    .bounds(this.panelX + 20 + half, this.panelY + this.panelH - 29, half, 20).build());
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            graphics.fill(0, 0, this.width, this.height, 0x99000000);
            CoopUi.renderPanel(graphics, this.panelX, this.panelY, this.panelW, this.panelH, 28, 37);
            graphics.drawCenteredString(this.font, this.title, this.width / 2, this.panelY + 10, 0xFFFFFFFF);
            int y = this.panelY + 40;
            // The confirmation text is wrapped to the panel width minus 28 and drawn as centred 10
            // px lines.
            for (FormattedCharSequence line : this.font.split(Component.translatable("cobblecoop.presets.delete.confirm", this.presetName), this.panelW - 28)) {
                graphics.drawCenteredString(this.font, line, this.width / 2, y, 0xFFB8BEC5);
                y += 10;
            }
            super.render(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public void onClose() {
            returnToParent();
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        public long cobblecoop$sessionId() {
            return this.parent.cobblecoop$sessionId();
        }

        private void returnToParent() {
            if (this.minecraft != null) {
                this.minecraft.setScreen(this.parent);
            }
        }
    }

    /**
     * Scrollable list of preset rows placed at a given x; its background and separators are
     * suppressed so the surrounding panel shows through.
     */
    private static final class PresetListWidget extends ContainerObjectSelectionList<PresetListWidget.Entry> {
        private static final int ROW_HEIGHT = 30;

        private PresetListWidget(Minecraft minecraft, int x, int y, int width, int height) {
            // The superclass takes width, height, top and row height, so x is set separately
            // afterwards.
            super(minecraft, width, height, y, ROW_HEIGHT);
            this.setX(x);
            // Rows start at the top instead of being centred when only a few presets exist.
            this.centerListVertically = false;
        }

        private void addPreset(BattleSetupPreferences.NamedPreset preset, Runnable onSelect, Runnable onDelete) {
            addEntry(new Entry(preset, onSelect, onDelete));
        }

        @Override
        public int getRowWidth() {
            // Keeps 22 px of the list width free for the left inset and the scrollbar.
            return this.getWidth() - 22;
        }

        @Override
        public int getRowLeft() {
            return this.getX() + 4;
        }

        @Override
        protected int getScrollbarPosition() {
            // The scrollbar sits 8 px inside the list's right edge.
            return this.getX() + this.getWidth() - 8;
        }

        /**
         * This and the following override are empty, so the list draws nothing of its own behind
         * or between rows.
         */
        @Override
        protected void renderListBackground(GuiGraphics graphics) {
        }

        @Override
        protected void renderListSeparators(GuiGraphics graphics) {
        }

        /**
         * Row holding a preset button and a small delete button; both are positioned on every
         * render, because the list supplies the row rectangle only then.
         */
        private static final class Entry extends ContainerObjectSelectionList.Entry<Entry> {
            private static final int DELETE_BUTTON_SIZE = 16;
            private final PresetOptionButton presetButton;
            private final Button deleteButton;

            private Entry(BattleSetupPreferences.NamedPreset preset, Runnable onSelect, Runnable onDelete) {
                this.presetButton = new PresetOptionButton(
                        preset.name(),
                        compactSummary(preset.selection()),
                        summary(preset.selection()),
                        onSelect);
                this.deleteButton = Button.builder(Component.literal("\u00d7"), button -> onDelete.run())
                        .bounds(0, 0, DELETE_BUTTON_SIZE, DELETE_BUTTON_SIZE)
                        .tooltip(Tooltip.create(Component.translatable("cobblecoop.presets.delete")))
                        .build();
            }

            @Override
            public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTick) {
                // The preset button takes the row width minus the delete button and a 6 px gap, is
                // 26 px tall and sits 2 px below the row top; the delete button is right-aligned
                // and vertically centred.
                this.presetButton.setRectangle(width - DELETE_BUTTON_SIZE - 6, 26, left, top + 2);
                this.deleteButton.setRectangle(DELETE_BUTTON_SIZE, DELETE_BUTTON_SIZE, left + width - DELETE_BUTTON_SIZE, top + (height - DELETE_BUTTON_SIZE) / 2);
                this.presetButton.render(graphics, mouseX, mouseY, partialTick);
                this.deleteButton.render(graphics, mouseX, mouseY, partialTick);
            }

            @Override
            public List<? extends GuiEventListener> children() {
                return List.of(this.presetButton, this.deleteButton);
            }

            @Override
            public List<? extends NarratableEntry> narratables() {
                return List.of(this.presetButton, this.deleteButton);
            }
        }
    }

    /**
     * Button that draws a preset's name above its one-line details and shows the full summary as
     * its tooltip.
     */
    private static final class PresetOptionButton extends AbstractButton {
        private final Component details;
        private final Runnable onPress;

        private PresetOptionButton(String name, Component details, Component tooltip, Runnable onPress) {
            // The initial position and width of 10 are replaced each frame by Entry.render through
            // setRectangle.
            super(0, 0, 10, 26, Component.literal(name));
            this.details = details;
            this.onPress = onPress;
            this.setTooltip(Tooltip.create(tooltip));
        }

        @Override
        public void onPress() {
            this.onPress.run();
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            CoopUi.renderAllyBar(graphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.isHoveredOrFocused());
            Font font = Minecraft.getInstance().font;
            // Both lines are cut, not wrapped, to the button width minus 8 px padding on each
            // side.
            int textW = this.getWidth() - 16;
            graphics.drawString(font, font.plainSubstrByWidth(this.getMessage().getString(), textW), this.getX() + 8, this.getY() + 4, 0xFFFFFFFF, true);
            graphics.drawString(font, font.plainSubstrByWidth(this.details.getString(), textW), this.getX() + 8, this.getY() + 15, 0xFFB8BEC5, true);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
