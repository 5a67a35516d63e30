/*
 * Provides the in-game settings screen for the co-op mod's client and server options, with a
 * search box, a client tab and two server sub-tabs. Each tab is a list of rows built by allRows;
 * each row holds closures that read and write pending values kept in this screen, either the
 * client fields or a ServerDraft copied from the loaded server snapshot. rebuildOptionWidgets
 * filters the rows by tab and query, clamps the scroll position and creates widgets only for the
 * rows in view. Every click, scroll, reset or tab change calls it again. Nothing is written until
 * saveAndClose, which validates the whole draft before storing anything.
 */
package com.dorribex.cobblecoop.client;

import com.dorribex.cobblecoop.config.CobbleCoopClientConfig;
import com.dorribex.cobblecoop.config.CobbleCoopServerConfig;
import com.dorribex.cobblecoop.config.ServerConfigSnapshot;
import com.dorribex.cobblecoop.core.model.HandicapPolicy;
import com.dorribex.cobblecoop.core.model.InteractionMode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

final class CobbleCoopConfigScreen extends Screen {
    /**
     * Vertical spacing per option row in pixels. Row y positions, the visible row count and the
     * scrollbar maths are all derived from it.
     */
    private static final int ROW_HEIGHT = 28;
    private static final int RESET_WIDTH = 56;
    /**
     * Width reserved at the panel's right edge for the scrollbar. The bar itself is
     * SCROLLBAR_WIDTH wide and starts SCROLLBAR_WIDTH pixels into this gutter.
     */
    private static final int SCROLLBAR_GUTTER = 18;
    private static final int SCROLLBAR_WIDTH = 6;
    private final Screen parent;
    /**
     * Widgets owned by the currently shown rows; rebuildOptionWidgets removes them all from the
     * screen before creating the next set.
     */
    private final List<GuiEventListener> optionWidgets = new ArrayList<>();
    /**
     * Rows that have widgets right now, in screen order, so index times ROW_HEIGHT gives each
     * row's offset from contentTop.
     */
    private final List<RowSpec> renderedRows = new ArrayList<>();
    private final List<Button> primaryTabButtons = new ArrayList<>();
    private final List<Button> serverTabButtons = new ArrayList<>();

    /**
     * Client values edited here; they only reach CobbleCoopClientConfig on save.
     */
    private InteractionMode pendingMode;
    private boolean pendingDebugMode;
    /**
     * The server values as loaded, kept so saving can skip applying a snapshot equal to it.
     */
    private ServerConfigSnapshot serverBase;
    private ServerDraft serverDraft;
    private Tab tab = Tab.CLIENT;
    private String searchText = "";
    /**
     * Index into filteredRows of the first row shown; kept between 0 and filteredRows.size() minus
     * visibleRowCount().
     */
    private int scroll;
    private boolean scrollbarDragging;
    /**
     * Distance from the thumb's top edge to the point the mouse grabbed, so dragging moves the
     * thumb without it jumping under the pointer.
     */
    private double scrollbarDragOffset;
    /**
     * Message drawn above the action buttons; set when validation on save fails.
     */
    private Component status = Component.empty();
    private EditBox searchBox;
    /**
     * The rows of the current tab that match the search, in allRows order.
     */
    private List<RowSpec> filteredRows = List.of();
    private int panelX;
    private int panelWidth;
    private int contentTop;
    private int contentBottom;

    /**
     * Reads the current client settings and server snapshot once; all later edits work on these
     * copies until saved or discarded.
     */
    CobbleCoopConfigScreen(Screen parent) {
        super(Component.translatable("cobblecoop.config.title"));
        this.parent = parent;
        pendingMode = CobbleCoopClientConfig.activationMode();
        pendingDebugMode = CobbleCoopClientConfig.debugMode();
        serverBase = CobbleCoopServerConfig.snapshot(true);
        serverDraft = new ServerDraft(serverBase);
    }

    @Override
    protected void init() {
        // init can run again on the same screen (for example after a resize), which re-adds every
        // widget, so the old button references are dropped first.
        primaryTabButtons.clear();
        serverTabButtons.clear();
        // The panel is at most 820 pixels wide and keeps a 12-pixel margin on each side of smaller
        // windows, centred horizontally.
        panelWidth = Math.min(820, width - 24);
        panelX = (width - panelWidth) / 2;
        // Content starts below the header band (search box at y 31, tabs at 59, sub-tabs ending at
        // 104) and stops 48 pixels above the bottom to leave room for the status line and action
        // buttons.
        contentTop = 116;
        contentBottom = height - 48;

        searchBox = new EditBox(font, panelX + 8, 31, panelWidth - 16, 20,
                Component.translatable("cobblecoop.config.search"));
        searchBox.setHint(Component.translatable("cobblecoop.config.search"));
        // Restores the query when the screen is re-initialised, so a resize does not lose the
        // filter.
        searchBox.setValue(searchText);
        // Each change in the query returns to the top, since the old offset may point past the
        // shorter filtered list.
        searchBox.setResponder(value -> {
            searchText = value;
            scroll = 0;
            rebuildOptionWidgets();
        });
        addRenderableWidget(searchBox);

        int primaryTabGap = 4;
        // Two equal tabs share the panel width with a 4-pixel gap; integer division may leave the
        // right edge one pixel short.
        int primaryTabWidth = (panelWidth - primaryTabGap) / 2;
        primaryTabButtons.add(addRenderableWidget(Button.builder(
                Component.translatable("cobblecoop.config.tab.client"), button -> {
                    tab = Tab.CLIENT;
                    scroll = 0;
                    rebuildOptionWidgets();
                }).bounds(panelX, 59, primaryTabWidth, 20).build()));
        primaryTabButtons.add(addRenderableWidget(Button.builder(
                Component.translatable("cobblecoop.config.tab.server"), button -> {
                    // Keep the current server sub-tab when already on one
                    if (tab == Tab.CLIENT) tab = Tab.COOP_RULES;
                    scroll = 0;
                    rebuildOptionWidgets();
                }).bounds(panelX + primaryTabWidth + primaryTabGap, 59, primaryTabWidth, 20).build()));

        int serverTabGap = 4;
        int serverTabWidth = (panelWidth - serverTabGap) / 2;
        serverTabButtons.add(addRenderableWidget(Button.builder(Tab.COOP_RULES.title(), button -> {
                    tab = Tab.COOP_RULES;
                    scroll = 0;
                    rebuildOptionWidgets();
                }).bounds(panelX, 84, serverTabWidth, 20).build()));
        serverTabButtons.add(addRenderableWidget(Button.builder(Tab.HANDICAP_RULES.title(), button -> {
                    tab = Tab.HANDICAP_RULES;
                    scroll = 0;
                    rebuildOptionWidgets();
                }).bounds(panelX + serverTabWidth + serverTabGap, 84, serverTabWidth, 20).build()));

        // Cancel and Save sit either side of the screen centre with a 4-pixel gap, each at most
        // 210 wide.
        int actionWidth = Math.min(210, (panelWidth - 8) / 2);
        int cancelX = width / 2 - actionWidth - 2;
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> closeWithoutSaving())
                .bounds(cancelX, height - 30, actionWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("cobblecoop.config.save"), button -> saveAndClose())
                .bounds(width / 2 + 2, height - 30, actionWidth, 20).build());
        // Builds the first set of row widgets and sets the tab buttons' states for the current
        // tab.
        rebuildOptionWidgets();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        // Dark bands behind the header, the scrolling content and the footer; they are drawn
        // before any widget so they stay underneath.
        graphics.fill(0, 0, width, 109, 0x99000000);
        graphics.fill(0, contentTop - 5, width, contentBottom + 3, 0x66000000);
        graphics.fill(0, height - 38, width, height, 0x99000000);

        int visibleRows = visibleRowCount();
        // Same clamp as in rebuildOptionWidgets, so the stripe parity follows the absolute row
        // index. With scroll 3, the first visible row is odd and gets the lighter shade, so
        // stripes move with their rows instead of staying fixed to the screen.
        int startRow = Math.min(scroll, Math.max(0, filteredRows.size() - visibleRows));
        for (int index = 0; index < renderedRows.size(); index++) {
            int y = contentTop + index * ROW_HEIGHT;
            int background = ((startRow + index) & 1) == 0 ? 0x33000000 : 0x22000000;
            graphics.fill(panelX, y - 3, contentRight(), y + ROW_HEIGHT - 5, background);
        }

        // Draws every child widget directly over the fills above, then the title and labels are
        // drawn on top of them.
        for (GuiEventListener child : children()) {
            if (child instanceof Renderable renderable) renderable.render(graphics, mouseX, mouseY, partialTick);
        }

        graphics.drawCenteredString(font, title, width / 2, 12, 0xFFFFFFFF);
        // Labels run from the panel's left edge to 8 pixels before the controls, but are given at
        // least 130 pixels even when the controls reach further left.
        int labelRight = Math.max(panelX + 130, controlX() - 8);
        for (int index = 0; index < renderedRows.size(); index++) {
            RowSpec row = renderedRows.get(index);
            int y = contentTop + index * ROW_HEIGHT;
            // While searching, each label is prefixed with its tab title, for example "Server |
            // Battle Range".
            Component label = searchText.isBlank() ? row.label()
                    : Component.literal(row.tab().title().getString() + " | ").append(row.label());
            // Only the first wrapped line is drawn, so a long label is cut at the label column
            // instead of overlapping the next row.
            FormattedCharSequence text = font.split(label, labelRight - panelX - 12).getFirst();
            graphics.drawString(font, text, panelX + 8, y + 6, row.enabled() ? 0xFFE0E0E0 : 0xFF888888, false);
        }

        if (filteredRows.isEmpty()) {
            MutableComponent empty = Component.translatable("cobblecoop.config.no_results");
            graphics.drawCenteredString(font, empty, width / 2,
                    contentTop + Math.max(10, (contentBottom - contentTop) / 2), 0xFFB0B0B0);
        }
        drawScrollbar(graphics, visibleRows);
        // getString flattens the component, so an empty status draws nothing.
        if (!status.getString().isBlank()) {
            graphics.drawCenteredString(font, status, width / 2, height - 43, 0xFFFFCC66);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel input outside the content area, or when every row already fits, goes to the
        // default handling.
        if (mouseX < panelX || mouseX > panelX + panelWidth || mouseY < contentTop || mouseY > contentBottom
                || filteredRows.size() <= visibleRowCount()) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        int max = filteredRows.size() - visibleRowCount();
        // Moves exactly one row per wheel event whatever the delta size, because only the sign of
        // scrollY is used.
        scroll = Mth.clamp(scroll - (int) Math.signum(scrollY), 0, max);
        rebuildOptionWidgets();
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The hit area is the whole gutter from contentRight to the panel edge, wider than the
        // drawn bar, and only counts when rows overflow.
        if (button == 0 && hasScrollbar() && mouseX >= contentRight() && mouseX <= panelX + panelWidth
                && mouseY >= contentTop && mouseY <= contentBottom) {
            int thumbY = scrollbarThumbY();
            int thumbHeight = scrollbarThumbHeight();
            // A press on the thumb keeps the grab point; a press elsewhere in the track centres
            // the thumb on the pointer, so the view jumps there at once.
            scrollbarDragOffset = mouseY >= thumbY && mouseY <= thumbY + thumbHeight
                    ? mouseY - thumbY : thumbHeight / 2.0;
            scrollbarDragging = true;
            updateScrollFromThumb(mouseY - scrollbarDragOffset);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Only a drag that began on the scrollbar is captured; other drags reach the widgets as
        // usual.
        if (button == 0 && scrollbarDragging) {
            updateScrollFromThumb(mouseY - scrollbarDragOffset);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && scrollbarDragging) {
            scrollbarDragging = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void onClose() {
        closeWithoutSaving();
    }

    private void rebuildOptionWidgets() {
        // The button for the side currently shown is disabled so it reads as selected; the size
        // check skips this when the buttons do not exist yet.
        if (primaryTabButtons.size() == 2) {
            primaryTabButtons.get(0).active = tab != Tab.CLIENT;
            primaryTabButtons.get(1).active = tab == Tab.CLIENT;
        }
        for (int index = 0; index < serverTabButtons.size(); index++) {
            Button button = serverTabButtons.get(index);
            button.visible = tab != Tab.CLIENT;
            // Index 0 is the co-op rules button and index 1 the handicap rules button; the one
            // matching the current sub-tab is disabled.
            button.active = tab != (index == 0 ? Tab.COOP_RULES : Tab.HANDICAP_RULES);
        }
        // Old row widgets must be removed from the screen before the new set is added, otherwise
        // every rebuild would leave stale controls behind.
        optionWidgets.forEach(this::removeWidget);
        optionWidgets.clear();
        renderedRows.clear();

        List<RowSpec> allRows = allRows();
        // The query is trimmed and lower-cased once here; RowSpec.matches lower-cases its own text
        // before comparing.
        String query = searchText.trim().toLowerCase(Locale.ROOT);
        filteredRows = allRows.stream().filter(row -> row.tab() == tab && (query.isEmpty() || row.matches(query))).toList();
        int visibleRows = visibleRowCount();
        // Clamped after filtering because a new tab or query can shrink the list below the old
        // offset; for example 12 rows with 10 visible cap scroll at 2.
        scroll = Mth.clamp(scroll, 0, Math.max(0, filteredRows.size() - visibleRows));

        // Widgets are only created for the rows currently in view
        int fullControlWidth = controlAreaWidth();
        int controlX = controlX();
        // With 25 rows, 10 visible and scroll 8, rows 8 to 17 get widgets and the rest exist only
        // as RowSpec entries.
        int last = Math.min(filteredRows.size(), scroll + visibleRows);
        for (int index = scroll; index < last; index++) {
            RowSpec row = filteredRows.get(index);
            // Each new row is placed one ROW_HEIGHT below the previous one, counting from
            // contentTop.
            int y = contentTop + renderedRows.size() * ROW_HEIGHT;
            // The control gets the control area minus the reset button and a 4-pixel gap, so the
            // reset button ends exactly at contentRight.
            row.renderer().add(controlX, y, fullControlWidth - RESET_WIDTH - 4, row.enabled());
            renderedRows.add(row);
        }
    }

    /**
     * Builds fresh row descriptions on every rebuild; the closures read and write this screen's
     * pending fields and serverDraft, so the rows themselves hold no state.
     */
    private List<RowSpec> allRows() {
        List<RowSpec> rows = new ArrayList<>();
        // The mode cycles in place and the button is rebuilt to show the new label; its reset
        // target is SNEAK_RIGHT_CLICK.
        rows.add(enumRow(Tab.CLIENT, "activationMode", "cobblecoop.config.activation",
                "cobblecoop.config.activation.tip", () -> modeText(pendingMode),
                () -> { pendingMode = pendingMode.next(); rebuildOptionWidgets(); },
                () -> pendingMode = InteractionMode.SNEAK_RIGHT_CLICK,
                () -> pendingMode != InteractionMode.SNEAK_RIGHT_CLICK, true));
        rows.add(toggleRow(Tab.CLIENT, "debugMode", Component.literal("Debug Mode"),
                Component.literal("Enables internal debug commands."), () -> pendingDebugMode,
                value -> pendingDebugMode = value, false, true));

        // Without a server draft only the client rows are offered.
        if (serverDraft == null) return rows;
        boolean editable = true;
        // Numeric and list rows pass their reset default as text; the reset button is only enabled
        // while the field's text differs from that string exactly.
        rows.add(intRow(Tab.COOP_RULES, "battleRange", "cobblecoop.config.general.battle_range",
                "cobblecoop.config.general.battle_range.tip", () -> serverDraft.battleRange,
                value -> serverDraft.battleRange = value, "16", editable));
        rows.add(intRow(Tab.COOP_RULES, "inviteRange", "cobblecoop.config.general.invite_range",
                "cobblecoop.config.general.invite_range.tip", () -> serverDraft.inviteRange,
                value -> serverDraft.inviteRange = value, "32", editable));
        rows.add(intRow(Tab.COOP_RULES, "secondTrainerRange", "cobblecoop.config.general.trainer_range",
                "cobblecoop.config.general.trainer_range.tip", () -> serverDraft.secondTrainerRange,
                value -> serverDraft.secondTrainerRange = value, "16", editable));
        rows.add(intRow(Tab.COOP_RULES, "inviteTimeoutSeconds", "cobblecoop.config.general.invite_timeout",
                "cobblecoop.config.general.invite_timeout.tip", () -> serverDraft.inviteTimeout,
                value -> serverDraft.inviteTimeout = value, "30", editable));
        rows.add(intRow(Tab.COOP_RULES, "teamSelectionTimeoutSeconds", "cobblecoop.config.general.team_timeout",
                "cobblecoop.config.general.team_timeout.tip", () -> serverDraft.teamTimeout,
                value -> serverDraft.teamTimeout = value, "60", editable));
        rows.add(toggleRow(Tab.COOP_RULES, "allowDirectRightClick", "cobblecoop.config.general.direct_click",
                "cobblecoop.config.general.direct_click.tip", () -> serverDraft.allowDirectClick,
                value -> serverDraft.allowDirectClick = value, true, editable));
        rows.add(toggleRow(Tab.COOP_RULES, "battlePositionsMultiActorFix", "cobblecoop.config.compat.battle_positions",
                "cobblecoop.config.compat.battle_positions.tip", () -> serverDraft.battlePositionsCompatibility,
                value -> serverDraft.battlePositionsCompatibility = value, true, editable));
        rows.add(toggleRow(Tab.COOP_RULES, "coordinatedTrainerTeamAI", "cobblecoop.config.ai.team_coordination",
                "cobblecoop.config.ai.team_coordination.tip", () -> serverDraft.coordinatedTrainerAI,
                value -> serverDraft.coordinatedTrainerAI = value, true, editable));
        rows.add(toggleRow(Tab.COOP_RULES, "evolveLevelBoostedTrainerPokemon",
                "cobblecoop.config.trainer.evolve_boosted",
                "cobblecoop.config.trainer.evolve_boosted.tip",
                () -> serverDraft.evolveBoostedTrainers,
                value -> serverDraft.evolveBoostedTrainers = value, true, editable));
        rows.add(toggleRow(Tab.COOP_RULES, "blockPreviouslyDefeated", "cobblecoop.config.ally.already_won",
                "cobblecoop.config.ally.already_won.tip", () -> serverDraft.blockWon,
                value -> serverDraft.blockWon = value, true, editable));
        rows.add(toggleRow(Tab.COOP_RULES, "blockAfterPreviousLoss", "cobblecoop.config.ally.already_lost",
                "cobblecoop.config.ally.already_lost.tip", () -> serverDraft.blockLost,
                value -> serverDraft.blockLost = value, true, editable));
        rows.add(toggleRow(Tab.COOP_RULES, "requireCurrentSeries", "cobblecoop.config.ally.current_series",
                "cobblecoop.config.ally.current_series.tip", () -> serverDraft.currentSeries,
                value -> serverDraft.currentSeries = value, true, editable));
        rows.add(toggleRow(Tab.COOP_RULES, "requireRequiredSeries", "cobblecoop.config.ally.required_series",
                "cobblecoop.config.ally.required_series.tip", () -> serverDraft.requiredSeries,
                value -> serverDraft.requiredSeries = value, true, editable));
        rows.add(toggleRow(Tab.COOP_RULES, "requireDefeatedTrainers", "cobblecoop.config.ally.required_trainers",
                "cobblecoop.config.ally.required_trainers.tip", () -> serverDraft.requiredTrainers,
                value -> serverDraft.requiredTrainers = value, true, editable));
        rows.add(toggleRow(Tab.COOP_RULES, "respectPlayerLevelCap", "cobblecoop.config.ally.rct_level_cap",
                "cobblecoop.config.ally.rct_level_cap.tip", () -> serverDraft.rctLevelCap,
                value -> serverDraft.rctLevelCap = value, true, editable));
        // The range accepted here on save is -1 to 100, matching its "-1" default.
        rows.add(intRow(Tab.COOP_RULES, "maxLevelsAboveTrainer", "cobblecoop.config.ally.level_gap",
                "cobblecoop.config.ally.level_gap.tip", () -> serverDraft.levelGap,
                value -> serverDraft.levelGap = value, "-1", editable));

        // List rows take comma-separated integers; the defaults use the same ", " separator that
        // listText produces, so an unchanged list compares equal to its default.
        rows.add(textRow(Tab.HANDICAP_RULES, "teamReduction", "cobblecoop.config.values.team",
                "cobblecoop.config.values.team.tip", () -> serverDraft.teamValues,
                value -> serverDraft.teamValues = value, "0, 1, 2", editable));
        rows.add(intRow(Tab.HANDICAP_RULES, "defaultTeamReduction", "cobblecoop.config.values.team_default",
                "cobblecoop.config.values.default.tip", () -> serverDraft.defaultTeam,
                value -> serverDraft.defaultTeam = value, "0", editable));
        rows.add(textRow(Tab.HANDICAP_RULES, "playerLevelPenalty", "cobblecoop.config.values.player_level",
                "cobblecoop.config.values.player_level.tip", () -> serverDraft.playerLevelValues,
                value -> serverDraft.playerLevelValues = value, "0, 5, 10, 15", editable));
        rows.add(toggleRow(Tab.HANDICAP_RULES, "matchHighestEnemyLevel", "cobblecoop.config.values.same_level",
                "cobblecoop.config.values.same_level.tip", () -> serverDraft.matchLevel,
                value -> serverDraft.matchLevel = value, true, editable));
        rows.add(intRow(Tab.HANDICAP_RULES, "defaultPlayerLevelPenalty", "cobblecoop.config.values.player_level_default",
                "cobblecoop.config.values.default.tip", () -> serverDraft.defaultPlayerLevel,
                value -> serverDraft.defaultPlayerLevel = value, "0", editable));
        rows.add(textRow(Tab.HANDICAP_RULES, "npcLevelBoost", "cobblecoop.config.values.npc_level",
                "cobblecoop.config.values.npc_level.tip", () -> serverDraft.npcLevelValues,
                value -> serverDraft.npcLevelValues = value, "0, 5, 10, 15", editable));
        rows.add(intRow(Tab.HANDICAP_RULES, "defaultNpcLevelBoost", "cobblecoop.config.values.npc_level_default",
                "cobblecoop.config.values.default.tip", () -> serverDraft.defaultNpcLevel,
                value -> serverDraft.defaultNpcLevel = value, "0", editable));
        rows.add(textRow(Tab.HANDICAP_RULES, "baseStatCap", "cobblecoop.config.values.stats",
                "cobblecoop.config.values.stats.tip", () -> serverDraft.statValues,
                value -> serverDraft.statValues = value, "0, 600, 550, 500, 450", editable));
        rows.add(intRow(Tab.HANDICAP_RULES, "defaultBaseStatCap", "cobblecoop.config.values.stats_default",
                "cobblecoop.config.values.default.tip", () -> serverDraft.defaultStats,
                value -> serverDraft.defaultStats = value, "0", editable));
        // Item and Pokémon rules cycle through HandicapPolicy.OptionRule values and reset to
        // OPTIONAL.
        rows.add(ruleRow("bagItems", "cobblecoop.config.rules.bag", "cobblecoop.config.rules.bag.tip",
                () -> serverDraft.bag, value -> serverDraft.bag = value, editable));
        rows.add(ruleRow("heldItems", "cobblecoop.config.rules.held", "cobblecoop.config.rules.held.tip",
                () -> serverDraft.held, value -> serverDraft.held = value, editable));
        rows.add(ruleRow("speciesClause", "cobblecoop.config.rules.species", "cobblecoop.config.rules.species.tip",
                () -> serverDraft.species, value -> serverDraft.species = value, editable));
        rows.add(ruleRow("legendaries", "cobblecoop.config.rules.legendary", "cobblecoop.config.rules.legendary.tip",
                () -> serverDraft.legendary, value -> serverDraft.legendary = value, editable));
        rows.add(ruleRow("mythicals", "cobblecoop.config.rules.mythical", "cobblecoop.config.rules.mythical.tip",
                () -> serverDraft.mythical, value -> serverDraft.mythical = value, editable));
        rows.add(ruleRow("ultraBeasts", "cobblecoop.config.rules.ultra", "cobblecoop.config.rules.ultra.tip",
                () -> serverDraft.ultra, value -> serverDraft.ultra = value, editable));
        return rows;
    }

    /**
     * Numeric rows use the same text box as list rows; their range is only checked when
     * ServerDraft.toSnapshot runs on save.
     */
    private RowSpec intRow(Tab tab, String key, String labelKey, String tipKey, Supplier<String> getter,
            Consumer<String> setter, String defaultValue, boolean editable) {
        return textRow(tab, key, labelKey, tipKey, getter, setter, defaultValue, editable);
    }

    private RowSpec textRow(Tab tab, String key, String labelKey, String tipKey, Supplier<String> getter,
            Consumer<String> setter, String defaultValue, boolean editable) {
        MutableComponent label = Component.translatable(labelKey);
        MutableComponent tip = Component.translatable(tipKey);
        // The renderer runs once per rebuild for a visible row, creating an edit box and its reset
        // button at the given position.
        return new RowSpec(tab, key, label, tip, editable, (x, y, width, active) -> {
            EditBox box = new EditBox(font, x, y, width, 20, label);
            box.setValue(getter.get());
            box.setMaxLength(160);
            box.setEditable(active);
            box.setTextColorUneditable(0x888888);
            box.setTooltip(Tooltip.create(tip));
            // Typing writes straight into the draft without rebuilding, so the box keeps focus; as
            // a result the reset button's enabled state only refreshes on the next rebuild.
            box.setResponder(setter::accept);
            track(box);
            // The reset button's state is computed from the value at build time, so it may lag
            // behind edits typed since then.
            track(resetButton(x + width + 4, y, active
                    && !getter.get().equals(defaultValue), () -> {
                        setter.accept(defaultValue);
                        rebuildOptionWidgets();
                    }));
        });
    }

    private RowSpec toggleRow(Tab tab, String key, String labelKey, String tipKey,
            Supplier<Boolean> getter, Consumer<Boolean> setter, boolean defaultValue, boolean editable) {
        return toggleRow(tab, key, Component.translatable(labelKey), Component.translatable(tipKey),
                getter, setter, defaultValue, editable);
    }

    private RowSpec toggleRow(Tab tab, String key, Component label, Component tip,
            Supplier<Boolean> getter, Consumer<Boolean> setter, boolean defaultValue, boolean editable) {
        return new RowSpec(tab, key, label, tip, editable, (x, y, width, active) -> {
            // Toggling flips the current value and rebuilds so the button text and reset state
            // reflect the change.
            Button button = Button.builder(booleanText(getter.get()), ignored -> {
                setter.accept(!getter.get());
                rebuildOptionWidgets();
            }).bounds(x, y, width, 20).tooltip(Tooltip.create(tip)).build();
            button.active = active;
            track(button);
            track(resetButton(x + width + 4, y, active && getter.get() != defaultValue, () -> {
                setter.accept(defaultValue);
                rebuildOptionWidgets();
            }));
        });
    }

    private RowSpec enumRow(Tab tab, String key, String labelKey, String tipKey, Supplier<Component> value,
            Runnable cycle, Runnable reset, Supplier<Boolean> changed, boolean editable) {
        MutableComponent label = Component.translatable(labelKey);
        MutableComponent tip = Component.translatable(tipKey);
        // Generic cycling row: the caller supplies how to show, advance, reset and detect a
        // change, so client modes and rule enums share one layout.
        return new RowSpec(tab, key, label, tip, editable, (x, y, width, active) -> {
            // The cycle callback is expected to rebuild by itself, which both callers in this
            // class do.
            Button button = Button.builder(value.get(), ignored -> cycle.run())
                    .bounds(x, y, width, 20).tooltip(Tooltip.create(tip)).build();
            button.active = active;
            track(button);
            track(resetButton(x + width + 4, y, active && changed.get(), () -> {
                reset.run();
                rebuildOptionWidgets();
            }));
        });
    }

    private RowSpec ruleRow(String key, String labelKey, String tipKey,
            Supplier<HandicapPolicy.OptionRule> getter, Consumer<HandicapPolicy.OptionRule> setter,
            boolean editable) {
        return enumRow(Tab.HANDICAP_RULES, key, labelKey, tipKey, () -> ruleText(getter.get()),
                () -> { setter.accept(getter.get().next()); rebuildOptionWidgets(); },
                () -> setter.accept(HandicapPolicy.OptionRule.OPTIONAL),
                () -> getter.get() != HandicapPolicy.OptionRule.OPTIONAL, editable);
    }

    /**
     * Shared reset button that is greyed out when the row is disabled or already at its default.
     */
    private Button resetButton(int x, int y, boolean active, Runnable reset) {
        Button button = Button.builder(Component.translatable("controls.reset"), ignored -> reset.run())
                .bounds(x, y, RESET_WIDTH, 20).build();
        button.active = active;
        return button;
    }

    /**
     * Registers a row widget both with the screen and with optionWidgets, so the next rebuild can
     * remove it; row widgets should never be added any other way.
     */
    private <T extends GuiEventListener & Renderable & NarratableEntry> T track(T widget) {
        optionWidgets.add(widget);
        return addRenderableWidget(widget);
    }

    private void saveAndClose() {
        // The draft is converted first, so an invalid entry stops the save before any client or
        // server setting is written.
        ServerConfigSnapshot serverSnapshot = null;
        // Server values are only sent when the loaded snapshot reports itself editable.
        if (serverDraft != null && serverBase != null && serverBase.editable()) {
            try {
                serverSnapshot = serverDraft.toSnapshot(true);
            } catch (IllegalArgumentException invalid) {
                // The exception message is the field key passed to the parse helpers, so the
                // status names the offending setting, for example inviteRange.
                status = Component.translatable("cobblecoop.config.invalid", invalid.getMessage());
                return;
            }
        }
        CobbleCoopClientConfig.setActivationMode(pendingMode);
        CobbleCoopClientConfig.setDebugMode(pendingDebugMode);
        ClientInteractionPreference.send();
        // Applying is skipped when the parsed snapshot equals the one loaded at open time, so an
        // untouched server tab sends nothing.
        if (serverSnapshot != null && !serverSnapshot.equals(serverBase)) {
            CobbleCoopServerConfig.apply(serverSnapshot);
        }
        closeWithoutSaving();
    }

    private void closeWithoutSaving() {
        // Returning to the parent drops this screen, and the pending values with it.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    private void drawScrollbar(GuiGraphics graphics, int visibleRows) {
        // No track or thumb is drawn when every filtered row fits.
        if (filteredRows.size() <= visibleRows) return;
        int x = scrollbarX();
        graphics.fill(x, contentTop, x + SCROLLBAR_WIDTH, contentBottom, 0x99000000);
        // The thumb turns white while it is being dragged.
        graphics.fill(x, scrollbarThumbY(), x + SCROLLBAR_WIDTH,
                scrollbarThumbY() + scrollbarThumbHeight(),
                scrollbarDragging ? 0xFFFFFFFF : 0xFFAAAAAA);
    }

    /**
     * Maps a thumb top position to a row offset. With a 280-pixel track, 10 visible of 25 rows,
     * the thumb is 112 tall, travel is 168 and maxScroll is 15; a thumb top 84 pixels down gives
     * round(84 * 15 / 168) = round(7.5) = 8.
     */
    private void updateScrollFromThumb(double mouseY) {
        int travel = contentBottom - contentTop - scrollbarThumbHeight();
        // A thumb as tall as the track cannot move, so there is nothing to map.
        if (travel <= 0) return;
        double offset = Mth.clamp(mouseY - contentTop, 0.0, travel);
        int newScroll = Mth.clamp((int) Math.round(offset * maxScroll() / travel), 0, maxScroll());
        // Widgets are rebuilt only when the row offset actually changes, not on every pixel of
        // drag.
        if (newScroll != scroll) {
            scroll = newScroll;
            rebuildOptionWidgets();
        }
    }

    private boolean hasScrollbar() {
        return filteredRows.size() > visibleRowCount();
    }

    private int maxScroll() {
        return Math.max(0, filteredRows.size() - visibleRowCount());
    }

    private int scrollbarThumbHeight() {
        // Thumb size is proportional to the visible share of the list, but never below 14 pixels.
        // It divides by the filtered row count, and the drawing and click paths check for overflow
        // before reaching it.
        return Math.max(14, (contentBottom - contentTop) * visibleRowCount() / filteredRows.size());
    }

    private int scrollbarThumbY() {
        int maxScroll = maxScroll();
        if (maxScroll == 0) return contentTop;
        int travel = contentBottom - contentTop - scrollbarThumbHeight();
        // Inverse of updateScrollFromThumb, using integer division: with travel 168, scroll 8 and
        // maxScroll 15 the thumb top is 89 pixels below contentTop.
        return contentTop + travel * scroll / maxScroll;
    }

    private int scrollbarX() {
        return contentRight() + SCROLLBAR_WIDTH;
    }

    private int contentRight() {
        return panelX + panelWidth - SCROLLBAR_GUTTER;
    }

    private int controlX() {
        return contentRight() - controlAreaWidth();
    }

    private int visibleRowCount() {
        // At least one row counts as visible even when the window is too short, which keeps the
        // scroll maths from reaching zero.
        return Math.max(1, (contentBottom - contentTop) / ROW_HEIGHT);
    }

    private int controlAreaWidth() {
        // Controls take half the panel, clamped to 190 through 320; an 820-wide panel gives 320,
        // leaving 260 for the control after the reset button and gap.
        return Math.min(320, Math.max(190, panelWidth / 2));
    }

    private static Component booleanText(boolean value) {
        return Component.translatable(value ? "options.on" : "options.off");
    }

    private static Component modeText(InteractionMode mode) {
        // The switch expression has no default, so each enum constant needs its own case here.
        return Component.translatable("cobblecoop.config.activation." + switch (mode) {
            case SNEAK_RIGHT_CLICK -> "sneak";
            case RIGHT_CLICK -> "direct";
            case DISABLED -> "disabled";
        });
    }

    private static Component ruleText(HandicapPolicy.OptionRule rule) {
        return Component.translatable("cobblecoop.config.rule." + switch (rule) {
            case OPTIONAL -> "optional";
            case ALWAYS_ON -> "always_on";
            case DISABLED -> "disabled";
        });
    }

    /**
     * One option row: its tab, config key, label and tooltip for display and search, whether it
     * can be edited, and the callback that creates its widgets.
     */
    private record RowSpec(Tab tab, String key, Component label, Component tooltip, boolean enabled,
            RowRenderer renderer) {
        /**
         * Searches the config key, label, tooltip and tab title together, so "range" finds
         * battleRange by its key even when the translated label differs.
         */
        boolean matches(String query) {
            return (key + " " + label.getString() + " " + tooltip.getString() + " " + tab.title().getString())
                    .toLowerCase(Locale.ROOT).contains(query);
        }
    }

    @FunctionalInterface
    private interface RowRenderer {
        /**
         * Creates and tracks the widgets for one row at the given top-left position, with the
         * control's width excluding the reset button.
         */
        void add(int x, int y, int width, boolean enabled);
    }

    /**
     * Editable copy of the server snapshot. Numeric and list settings are held as raw text so
     * half-typed or invalid input survives rebuilds until save; toggles and rules are held as
     * their real values.
     */
    private static final class ServerDraft {
        private String battleRange, inviteRange, secondTrainerRange, setupTimeout, inviteTimeout, teamTimeout;
        private boolean allowDirectClick, battlePositionsCompatibility, coordinatedTrainerAI;
        private boolean evolveBoostedTrainers;
        private boolean blockWon, blockLost, currentSeries, requiredSeries, requiredTrainers, rctLevelCap;
        private String levelGap, teamValues, defaultTeam, playerLevelValues;
        private boolean matchLevel;
        private String defaultPlayerLevel, npcLevelValues, defaultNpcLevel, statValues, defaultStats;
        private HandicapPolicy.OptionRule bag, held, species, legendary, mythical, ultra;

        private ServerDraft(ServerConfigSnapshot snapshot) {
            battleRange = Integer.toString(snapshot.battleRange());
            inviteRange = Integer.toString(snapshot.inviteRange());
            secondTrainerRange = Integer.toString(snapshot.secondTrainerRange());
            // No row edits setupTimeout, so the loaded value is carried unchanged into the saved
            // snapshot.
            setupTimeout = Integer.toString(snapshot.setupTimeoutSeconds());
            inviteTimeout = Integer.toString(snapshot.inviteTimeoutSeconds());
            teamTimeout = Integer.toString(snapshot.teamSelectionTimeoutSeconds());
            allowDirectClick = snapshot.allowDirectRightClick();
            battlePositionsCompatibility = snapshot.battlePositionsCompatibility();
            coordinatedTrainerAI = snapshot.coordinatedTrainerAI();
            evolveBoostedTrainers = snapshot.evolveLevelBoostedTrainerPokemon();
            blockWon = snapshot.blockPreviouslyDefeated();
            blockLost = snapshot.blockAfterPreviousLoss();
            currentSeries = snapshot.requireCurrentSeries();
            requiredSeries = snapshot.requireRequiredSeries();
            requiredTrainers = snapshot.requireDefeatedTrainers();
            rctLevelCap = snapshot.respectPlayerLevelCap();
            levelGap = Integer.toString(snapshot.maxLevelsAboveTrainer());
            teamValues = listText(snapshot.teamReductions());
            defaultTeam = Integer.toString(snapshot.defaultTeamReduction());
            playerLevelValues = listText(snapshot.playerLevelPenalties());
            matchLevel = snapshot.matchHighestEnemyLevel();
            defaultPlayerLevel = Integer.toString(snapshot.defaultPlayerLevelPenalty());
            npcLevelValues = listText(snapshot.npcLevelBoosts());
            defaultNpcLevel = Integer.toString(snapshot.defaultNpcLevelBoost());
            statValues = listText(snapshot.baseStatCaps());
            defaultStats = Integer.toString(snapshot.defaultBaseStatCap());
            bag = snapshot.bagItems();
            held = snapshot.heldItems();
            species = snapshot.speciesClause();
            legendary = snapshot.legendaries();
            mythical = snapshot.mythicals();
            ultra = snapshot.ultraBeasts();
        }

        private ServerConfigSnapshot toSnapshot(boolean editable) {
            // Lists are parsed first so the defaults can be checked against them
            List<Integer> teamValues = parseList("teamReduction", this.teamValues, 0, 2);
            List<Integer> playerLevelValues = parseList("playerLevelPenalty", this.playerLevelValues, 0, 99);
            List<Integer> npcLevelValues = parseList("npcLevelBoost", this.npcLevelValues, 0, 99);
            List<Integer> statValues = parseList("baseStatCap", this.statValues, 0, 999);
            int defaultTeam = parseMember("defaultTeamReduction", this.defaultTeam, teamValues);
            int defaultPlayerLevel = parseMember("defaultPlayerLevelPenalty", this.defaultPlayerLevel, playerLevelValues);
            int defaultNpcLevel = parseMember("defaultNpcLevelBoost", this.defaultNpcLevel, npcLevelValues);
            int defaultStats = parseMember("defaultBaseStatCap", this.defaultStats, statValues);
            // The arguments must follow the order of ServerConfigSnapshot's constructor; any
            // failed parse throws IllegalArgumentException, which saveAndClose turns into the
            // status message.
            return new ServerConfigSnapshot(editable,
                    parseInt("battleRange", battleRange, 4, 64),
                    parseInt("inviteRange", inviteRange, 4, 128),
                    parseInt("secondTrainerRange", secondTrainerRange, 4, 64),
                    parseInt("setupTimeoutSeconds", setupTimeout, 10, 300),
                    parseInt("inviteTimeoutSeconds", inviteTimeout, 10, 300),
                    parseInt("teamSelectionTimeoutSeconds", teamTimeout, 15, 600), allowDirectClick,
                    battlePositionsCompatibility, coordinatedTrainerAI, evolveBoostedTrainers, blockWon, blockLost, currentSeries,
                    requiredSeries, requiredTrainers, rctLevelCap,
                    parseInt("maxLevelsAboveTrainer", levelGap, -1, 100), teamValues,
                    defaultTeam, playerLevelValues, matchLevel, defaultPlayerLevel, npcLevelValues,
                    defaultNpcLevel, statValues, defaultStats, bag, held, species,
                    legendary, mythical, ultra);
        }

        private static int parseInt(String name, String value, int min, int max) {
            try {
                // Surrounding spaces are allowed. Bounds are inclusive, and an out-of-range value
                // is reported the same way as unparsable text.
                int parsed = Integer.parseInt(value.trim());
                if (parsed < min || parsed > max) throw new NumberFormatException();
                return parsed;
            } catch (NumberFormatException ignored) {
                throw new IllegalArgumentException(name);
            }
        }

        private static int parseMember(String name, String value, List<Integer> allowed) {
            // Any integer parses here; the only limit is membership. With team values "0, 1, 2", a
            // default of "3" is rejected while "2" passes.
            int parsed = parseInt(name, value, Integer.MIN_VALUE, Integer.MAX_VALUE);
            if (!allowed.contains(parsed)) {
                throw new IllegalArgumentException(name);
            }
            return parsed;
        }

        private static List<Integer> parseList(String name, String value, int min, int max) {
            // String.split drops trailing empty pieces, so "0, 1," parses as [0, 1], while an
            // inner gap such as "0,,1" hits the blank check and fails.
            String[] raw = value.split(",");
            LinkedHashSet<Integer> parsed = new LinkedHashSet<>();
            try {
                for (String item : raw) {
                    if (item.isBlank()) throw new NumberFormatException();
                    int number = Integer.parseInt(item.trim());
                    // add returns false for a repeat, so "5, 5" is rejected rather than collapsed;
                    // the linked set keeps the typed order.
                    if (number < min || number > max || !parsed.add(number)) throw new NumberFormatException();
                }
            } catch (NumberFormatException ignored) {
                throw new IllegalArgumentException(name);
            }
            // Between 1 and 32 distinct values are accepted.
            if (parsed.isEmpty() || parsed.size() > 32) {
                throw new IllegalArgumentException(name);
            }
            // The returned list cannot be modified and keeps input order.
            return List.copyOf(parsed);
        }

        private static String listText(List<Integer> values) {
            // Formats [0, 5, 10] as "0, 5, 10", the same form parseList reads back.
            return String.join(", ", values.stream().map(String::valueOf).toList());
        }
    }

    /**
     * Tabs of the screen; COOP_RULES and HANDICAP_RULES appear as sub-tabs of the server side.
     */
    private enum Tab {
        CLIENT("client"), COOP_RULES("coop_rules"), HANDICAP_RULES("handicap_rules");
        private final String key;
        Tab(String key) { this.key = key; }
        /**
         * Used for the tab buttons, the search-result label prefix and search matching.
         */
        Component title() { return Component.translatable("cobblecoop.config.tab." + key); }
    }
}
