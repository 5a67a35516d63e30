/*
 * Runs the client screen on which each player in a co-op session picks an ordered subset of their
 * party, and shows the other players' picks live. The constructor turns a TeamSelectPayload into
 * one RosterView per player. init lays out the panel, the per-cell info buttons and the ready
 * button, then applies any cached TeamSelectionStatePayload. Left clicks on the local player's
 * cells toggle slots through OrderedTeamSelection. Each change is checked by combinedConflict
 * against every roster's picks and then sent as a TeamDraftPayload; the ready button sends a
 * TeamChoicePayload. While summaryEntry is set, a full-screen summary modal replaces the roster
 * view, hides the widgets and swallows all clicks.
 */
package com.dorribex.cobblecoop.client;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.gui.PokemonGuiUtilsKt;
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState;
import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.util.math.QuaternionUtilsKt;
import com.dorribex.cobblecoop.core.ElementalTypeIds;
import com.dorribex.cobblecoop.net.TeamChoicePayload;
import com.dorribex.cobblecoop.net.TeamDraftPayload;
import com.dorribex.cobblecoop.net.TeamSelectPayload;
import com.dorribex.cobblecoop.net.TeamSelectionStatePayload;
import com.dorribex.cobblecoop.platform.CoopClientPlatforms;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Dual-roster team-draft screen. Each side shows its party as a 3x2 grid of
 * cells (model on top, species and level below); selected cells show their
 * order number.
 */
public class TeamSelectScreen extends CoopScreen implements CoopSessionScreen {
    /**
     * Slot indices map onto the 3x2 grid as column slot % COLS and row slot / COLS, so slot 4 sits
     * in column 1 of row 1.
     */
    private static final int COLS = 3;
    private static final int ROWS = 2;
    private static final int ROSTER_GAP = 8;
    /**
     * Height of each roster's header band, which holds the player head, the name and the ready
     * status.
     */
    private static final int CARD_HEADER_H = 42;
    private static final int MAX_CELL_H = 76;
    /**
     * Side of the square info button; init and isInfoButtonArea both place it 3 px in from the
     * cell's top-right corner.
     */
    private static final int INFO_SIZE = 14;
    private static final int SELECTED_SURFACE = 0xFF8181BC;

    private final long sessionId;
    /**
     * Maximum number of slots a player may pick; it is passed as the limit to
     * OrderedTeamSelection.toggle and caps the fallback in chosen.
     */
    private final int size;
    /**
     * These three flags switch on the checks in combinedConflict, which apply across all players'
     * picks combined.
     */
    private final boolean speciesClause;
    private final boolean uniqueTypeCombinations;
    private final boolean noSharedTypes;

    /**
     * List order decides placement: index 0 is the left card and index 1 the right one, through
     * rosterX.
     */
    private final List<RosterView> rosters = new ArrayList<>(2);
    private final List<Button> infoButtons = new ArrayList<>();

    /**
     * Layout values are recomputed in each init and read by every cell-position helper.
     */
    private int panelX, panelY, panelW, panelH;
    private int rosterW, cellW, cellH;
    /**
     * Roster matched to the local player's UUID, or the first roster if none matches; it is the
     * only roster this client edits.
     */
    private RosterView localRoster;
    /**
     * A non-null value means the summary modal is open for that entry.
     */
    private Entry summaryEntry;
    private Button readyButton;

    public TeamSelectScreen(TeamSelectPayload payload) {
        super(Component.translatable("cobblecoop.screen.select"));
        this.sessionId = payload.sessionId();
        this.size = payload.size();
        this.speciesClause = payload.speciesClause();
        this.uniqueTypeCombinations = payload.uniqueTypeCombinations();
        this.noSharedTypes = payload.noSharedTypes();
        for (TeamSelectPayload.Roster roster : payload.rosters()) {
            rosters.add(new RosterView(roster));
        }
    }

    @Override
    protected void init() {
        // init can run again, for example on resize, so the old button references are dropped
        // before new ones are added.
        infoButtons.clear();
        panelW = Math.min(620, width - 12);
        // Example: a screen 800 wide gives panelW 620, rosterW (620 - 24 - 8) / 2 = 294 and cellW
        // max(48, 286 / 3) = 95.
        rosterW = (panelW - 24 - ROSTER_GAP) / 2;
        cellW = Math.max(48, (rosterW - 8) / COLS);
        // The space left after the title, header and footer is split over two rows and clamped:
        // height 480 gives 178, clamped to 76; height 240 gives 58, raised to 60.
        cellH = Mth.clamp((height - 30 - CARD_HEADER_H - 40 - 12) / ROWS,
                60, MAX_CELL_H);
        // 30 px title, the header band, the grid and a 40 px footer for the ready button; with
        // cellH 76 this is 264.
        panelH = 30 + CARD_HEADER_H + ROWS * cellH + 40;
        panelX = (width - panelW) / 2;
        panelY = Math.max(6, (height - panelH) / 2);

        // With no player the UUID is null, no roster id equals it, and the first roster is used.
        UUID local = minecraft != null && minecraft.player != null
                ? minecraft.player.getUUID() : null;
        localRoster = rosters.stream()
                .filter(roster -> roster.id.equals(local))
                .findFirst()
                .orElse(rosters.isEmpty() ? null : rosters.getFirst());

        for (int rosterIndex = 0; rosterIndex < rosters.size(); rosterIndex++) {
            RosterView roster = rosters.get(rosterIndex);
            for (int slot = 0; slot < roster.entries.size(); slot++) {
                // Lambdas need effectively final copies of the loop indices; the entry is looked
                // up only when the button is pressed.
                final int finalRoster = rosterIndex;
                final int finalSlot = slot;
                // This position must stay in step with isInfoButtonArea, or clicks and hovers
                // would hit the cell instead of the button.
                int buttonX = cellX(rosterIndex, slot) + cellW - INFO_SIZE - 3;
                int buttonY = cellY(slot) + 3;
                Button button = Button.builder(Component.literal("i"),
                                pressed -> openSummary(rosters.get(finalRoster).entries.get(finalSlot)))
                        .bounds(buttonX, buttonY, INFO_SIZE, INFO_SIZE)
                        .tooltip(Tooltip.create(
                                Component.translatable("cobblecoop.select.summary")))
                        .build();
                infoButtons.add(addRenderableWidget(button));
            }
        }
        // Placed inside the 40 px footer, 29 px above the panel's bottom edge.
        readyButton = addRenderableWidget(Button.builder(
                        Component.translatable("cobblecoop.button.ready"),
                        pressed -> toggleReady())
                .bounds(width / 2 - 70, panelY + panelH - 29, 140, 20)
                .build());

        // Must run after readyButton is built, because refreshReadyButton returns early while the
        // button is null.
        applyCachedState();
        refreshReadyButton();
        // If the summary was open before a re-init, the newly built controls start hidden.
        setRosterControlsVisible(summaryEntry == null);
    }

    /**
     * Overwrites the ready flag and the whole ordered selection of each roster whose player id
     * appears in the payload. Local unsent edits are replaced by the incoming state. Unknown ids
     * are ignored, and rosters missing from the payload keep their values.
     */
    void updateState(TeamSelectionStatePayload payload) {
        for (TeamSelectionStatePayload.PlayerState state : payload.players()) {
            rosters.stream()
                    .filter(roster -> roster.id.equals(state.playerId()))
                    .findFirst()
                    .ifPresent(roster -> {
                        roster.ready = state.ready();
                        roster.selection.clear();
                        for (int slot : state.selection()) {
                            roster.selection.add(slot);
                        }
                    });
        }
        refreshReadyButton();
    }

    private void applyCachedState() {
        // A null result means nothing is cached for this session, and the payload's initial values
        // stay.
        TeamSelectionStatePayload state = CoopClientSessionState.teamState(sessionId);
        if (state != null) {
            updateState(state);
        }
    }

    private int rosterX(int rosterIndex) {
        // Example: with panelX 90 and rosterW 294, roster 1 starts at 90 + 8 + 302 = 400.
        return panelX + ROSTER_GAP + rosterIndex * (rosterW + ROSTER_GAP);
    }

    private int gridY() {
        return panelY + 30 + CARD_HEADER_H;
    }

    private int cellX(int rosterIndex, int slot) {
        return rosterX(rosterIndex) + 4 + (slot % COLS) * cellW;
    }

    private int cellY(int slot) {
        return gridY() + (slot / COLS) * cellH;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The modal paints an opaque background and returns before super.render, so the hidden
        // widgets and the roster view never draw beneath it.
        if (summaryEntry != null) {
            graphics.fill(0, 0, width, height, 0xFF101214);
            renderSummary(graphics, summaryEntry);
            return;
        }
        graphics.fill(0, 0, width, height, 0x99000000);
        CoopUi.renderPanel(graphics, panelX, panelY, panelW, panelH, 27, 34);
        graphics.drawCenteredString(font, Component.translatable(
                "cobblecoop.select.dual_header", size), width / 2, panelY + 11, 0xFFFFFFFF);
        for (int rosterIndex = 0; rosterIndex < rosters.size(); rosterIndex++) {
            renderRoster(graphics, rosterIndex, mouseX, mouseY);
        }
        // Widgets draw after the cells so the info buttons sit on top, and the hover tooltip draws
        // last, above everything.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderHoverTooltip(graphics, mouseX, mouseY);
    }

    private void renderRoster(GuiGraphics graphics, int rosterIndex, int mouseX, int mouseY) {
        RosterView roster = rosters.get(rosterIndex);
        int x = rosterX(rosterIndex);
        int y = panelY + 30;
        graphics.fill(x, y, x + rosterW, y + CARD_HEADER_H + ROWS * cellH, 0x880D0F11);
        CoopUi.renderAllyBar(graphics, x, y, rosterW, CARD_HEADER_H, roster.ready);
        CoopUi.renderPlayerHead(graphics, roster.id, roster.name, x + 6, y + 5, 30);
        // The name starts at x + 42 and is trimmed so it stays clear of the card's right edge.
        String name = font.plainSubstrByWidth(roster.name, rosterW - 92);
        graphics.drawString(font, name, x + 42, y + 8, 0xFFFFFFFF, true);
        MutableComponent status = Component.translatable(roster.ready
                ? "cobblecoop.select.ready" : "cobblecoop.select.choosing");
        graphics.drawString(font, status, x + 42, y + 23,
                roster.ready ? 0xFF55FF55 : 0xFFFF7777, true);
        for (int slot = 0; slot < roster.entries.size(); slot++) {
            renderCell(graphics, rosterIndex, slot, mouseX, mouseY);
        }
    }

    private void renderCell(GuiGraphics graphics, int rosterIndex, int slot,
                            int mouseX, int mouseY) {
        RosterView roster = rosters.get(rosterIndex);
        Entry entry = roster.entries.get(slot);
        int x = cellX(rosterIndex, slot);
        int y = cellY(slot);
        // A positive value is the pick order shown as "#n"; a slot not in the selection yields no
        // positive order.
        int selectionOrder = OrderedTeamSelection.position(roster.selection, slot);
        boolean selected = selectionOrder > 0;
        // Only the local roster can be edited, and only while it is not marked ready.
        boolean localEditable = roster == localRoster && !roster.ready;
        // Only unselected local slots are tested, since adding them is what could break a rule; an
        // empty string means no conflict.
        String conflict = localEditable && !selected ? conflictAfterToggle(slot) : "";
        boolean blocked = !conflict.isEmpty();
        boolean hovered = mouseX >= x && mouseX < x + cellW
                && mouseY >= y && mouseY < y + cellH;
        int fill;
        // Red wins over every other state, so an unselectable or blocked cell stays red even when
        // hovered or selected.
        if (!entry.mon.selectable() || blocked) {
            fill = 0xE04B2424;
        } else if (selected) {
            fill = SELECTED_SURFACE;
        } else if (hovered && localEditable) {
            fill = 0xE02F3438;
        } else {
            fill = 0xD0191C1E;
        }
        graphics.fill(x + 2, y + 2, x + cellW - 2, y + cellH - 2, fill);
        // Reserve enough room for species, level, and selection status below.
        int modelSize = Math.min(Math.min(38, cellW - 10), cellH - 37);
        renderModel(graphics, x + (cellW - modelSize) / 2, y + 2,
                modelSize, entry.species, entry.aspects);
        int centerX = x + cellW / 2;
        graphics.drawCenteredString(font,
                font.plainSubstrByWidth(capitalize(entry.mon.species()), cellW - 6),
                centerX, y + cellH - 32, 0xFFFFFFFF);
        graphics.drawCenteredString(font, "Lv. " + entry.mon.level(),
                centerX, y + cellH - 21, 0xFFDDDDDD);
        // Same priority as the fill; other players' unselected cells show a dash instead of the
        // tap hint.
        MutableComponent marker = !entry.mon.selectable() || blocked
                ? Component.translatable("cobblecoop.select.blocked")
                : selected ? Component.literal("#" + selectionOrder)
                : roster == localRoster ? Component.translatable("cobblecoop.select.tap")
                : Component.literal("—");
        graphics.drawCenteredString(font, marker, centerX, y + cellH - 10,
                !entry.mon.selectable() || blocked
                        ? 0xFFFF9999 : selected ? 0xFFFFFFFF : 0xFFAAAAAA);
    }

    /**
     * Cells never overlap, so the first hit is the only one and the method returns after drawing
     * it.
     */
    private void renderHoverTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        for (int rosterIndex = 0; rosterIndex < rosters.size(); rosterIndex++) {
            RosterView roster = rosters.get(rosterIndex);
            for (int slot = 0; slot < roster.entries.size(); slot++) {
                int x = cellX(rosterIndex, slot);
                int y = cellY(slot);
                if (mouseX < x || mouseX >= x + cellW
                        || mouseY < y || mouseY >= y + cellH) {
                    continue;
                }
                // Keep the summary action unobstructed.
                if (isInfoButtonArea(mouseX, mouseY, x, y, cellW)) {
                    continue;
                }
                Entry entry = roster.entries.get(slot);
                TeamSelectPayload.Summary summary = entry.mon.summary();
                List<Component> lines = new ArrayList<>();
                lines.add(Component.literal(capitalize(entry.mon.species())
                        + " | Lv. " + entry.mon.level()));
                lines.add(Component.translatable("cobblecoop.select.tooltip.types",
                        coloredTypeList(summary.types())));
                lines.add(Component.translatable("cobblecoop.select.tooltip.health",
                        summary.currentHealth(), summary.maxHealth()));
                lines.add(Component.translatable("cobblecoop.select.tooltip.item",
                        valueOrNone(summary.heldItem())));
                lines.add(Component.translatable("cobblecoop.select.tooltip.evs",
                        sum(summary.evs())));
                // A restriction reason is listed only for unselectable mons that carry a non-blank
                // translation key.
                if (!entry.mon.selectable() && !entry.mon.restrictionKey().isBlank()) {
                    lines.add(Component.translatable(entry.mon.restrictionKey()));
                }
                // The conflict line is added for unselected local slots without checking the ready
                // flag, unlike the red cell state.
                if (roster == localRoster && !roster.selection.contains(slot)) {
                    String conflict = conflictAfterToggle(slot);
                    if (!conflict.isEmpty()) {
                        lines.add(Component.translatable(conflict));
                    }
                }
                lines.add(Component.translatable("cobblecoop.select.tooltip.more"));
                graphics.renderTooltip(font, lines, Optional.empty(), mouseX, mouseY);
                return;
            }
        }
    }

    private void renderSummary(GuiGraphics graphics, Entry entry) {
        // The box shrinks to fit small screens, leaving a margin of at least 10 px on each side
        // and 8 px above and below.
        int boxW = Math.min(430, width - 20);
        int boxH = Math.min(228, height - 16);
        int boxX = (width - boxW) / 2;
        int boxY = (height - boxH) / 2;
        CoopUi.renderPanel(graphics, boxX, boxY, boxW, boxH, 27, 0);
        TeamSelectPayload.Summary summary = entry.mon.summary();
        graphics.drawCenteredString(font,
                Component.literal(capitalize(entry.mon.species()) + " | Lv. " + entry.mon.level()),
                width / 2, boxY + 11, 0xFFFFFFFF);
        // The close mark is only drawn; mouseClicked closes the modal on any left click anywhere.
        graphics.fill(boxX + boxW - 22, boxY + 6, boxX + boxW - 7, boxY + 21, 0xFF8A3333);
        graphics.drawCenteredString(font, "\u00D7", boxX + boxW - 14, boxY + 9, 0xFFFFFFFF);
        renderModel(graphics, boxX + 16, boxY + 38, 68, entry.species, entry.aspects);

        int detailX = boxX + 92;
        drawTypeBadges(graphics, summary.types(), detailX, boxY + 35, boxW - (detailX - boxX) - 12);
        graphics.drawString(font, Component.translatable("cobblecoop.select.summary.health",
                summary.currentHealth(), summary.maxHealth()), detailX, boxY + 51, 0xFFFFFFFF, true);
        graphics.drawString(font, Component.translatable("cobblecoop.select.summary.ability",
                localizedIdentifier(summary.ability(), "cobblemon.ability.")),
                detailX, boxY + 63, 0xFFDDDDDD, false);
        graphics.drawString(font, Component.translatable("cobblecoop.select.summary.nature",
                localizedIdentifier(summary.nature(), "cobblemon.nature.")),
                detailX, boxY + 75, 0xFFDDDDDD, false);
        graphics.drawString(font, Component.translatable("cobblecoop.select.summary.item",
                valueOrNone(summary.heldItem())), detailX, boxY + 87, 0xFFDDDDDD, false);
        graphics.drawString(font, Component.translatable("cobblecoop.select.summary.exp",
                summary.experience(), summary.experienceToNextLevel()),
                detailX, boxY + 99, 0xFFBBBBBB, false);

        int statsY = boxY + 120;
        graphics.drawString(font, Component.translatable("cobblecoop.select.summary.stats"),
                boxX + 14, statsY, 0xFFFFFFFF, true);
        graphics.drawString(font, "STAT", boxX + 14, statsY + 13, 0xFFAAAAAA, false);
        graphics.drawString(font, "VALUE", boxX + 54, statsY + 13, 0xFFAAAAAA, false);
        graphics.drawString(font, "EV", boxX + 96, statsY + 13, 0xFFAAAAAA, false);
        graphics.drawString(font, "IV", boxX + 122, statsY + 13, 0xFFAAAAAA, false);
        // Stat rows read index 0 to 5 from each array through at, so a short array shows 0 instead
        // of throwing.
        String[] names = {"HP", "ATK", "DEF", "SpA", "SpD", "SPE"};
        for (int stat = 0; stat < names.length; stat++) {
            int rowY = statsY + 25 + stat * 11;
            graphics.drawString(font, names[stat], boxX + 14, rowY, 0xFFDDDDDD, false);
            graphics.drawString(font, String.valueOf(at(summary.stats(), stat)),
                    boxX + 56, rowY, 0xFFFFFFFF, false);
            graphics.drawString(font, String.valueOf(at(summary.evs(), stat)),
                    boxX + 98, rowY, 0xFFBDBDFF, false);
            graphics.drawString(font, String.valueOf(at(summary.ivs(), stat)),
                    boxX + 124, rowY, 0xFFFFD37A, false);
        }

        // The move column starts at 180 px, or at half the box width on narrow boxes.
        int moveX = boxX + Math.min(180, boxW / 2);
        graphics.drawString(font, Component.translatable("cobblecoop.select.summary.moves"),
                moveX, statsY, 0xFFFFFFFF, true);
        int moveY = statsY + 16;
        if (summary.moves().isEmpty()) {
            graphics.drawString(font, Component.translatable("cobblecoop.common.none"),
                    moveX, moveY, 0xFFAAAAAA, false);
        }
        for (TeamSelectPayload.MoveInfo move : summary.moves()) {
            int moveType = typeColor(resolveType(move.type()));
            graphics.drawString(font, localizedIdentifier(move.name(), "cobblemon.move.").copy()
                    .withStyle(style -> style.withColor(moveType)), moveX, moveY, 0xFFFFFFFF, false);
            MutableComponent stats = typeComponent(move.type())
                    .append(Component.literal(" | " + formatNumber(move.power()) + " PWR | "
                            + formatNumber(move.accuracy()) + " ACC | "
                            + move.currentPp() + "/" + move.maxPp() + " PP")
                            .withStyle(style -> style.withColor(0xAAAAAA)));
            graphics.drawString(font, stats, moveX, moveY + 10, 0xFFFFFFFF, false);
            moveY += 23;
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While the modal is open every click is consumed; only a left click closes it.
        if (summaryEntry != null) {
            if (button == 0) {
                closeSummary();
            }
            // Do not leak clicks to roster buttons behind the modal.
            return true;
        }
        // Only left clicks on the local roster, and only while it is not ready, can change picks.
        if (button == 0 && localRoster != null && !localRoster.ready) {
            int rosterIndex = rosters.indexOf(localRoster);
            for (int slot = 0; slot < localRoster.entries.size(); slot++) {
                int x = cellX(rosterIndex, slot);
                int y = cellY(slot);
                if (mouseX >= x && mouseX < x + cellW
                        && mouseY >= y && mouseY < y + cellH) {
                    // Clicks on the info button go to the button itself.
                    if (isInfoButtonArea(mouseX, mouseY, x, y, cellW)) {
                        // The click is passed to super so the Button widget under it receives it.
                        return super.mouseClicked(mouseX, mouseY, button);
                    }
                    // Unselectable slots still consume the click, but nothing changes; blocked
                    // slots reach toggle, which reports the conflict.
                    if (localRoster.entries.get(slot).mon.selectable()) {
                        toggle(slot);
                    }
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Computes the candidate selection first. On a conflict it shows the translated message above
     * the hotbar and leaves the selection unchanged. Otherwise it commits the candidate and sends
     * it as a draft.
     */
    private void toggle(int slot) {
        List<Integer> next = selectionAfterToggle(slot);
        String conflict = combinedConflict(next);
        if (!conflict.isEmpty()) {
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.displayClientMessage(
                        Component.translatable(conflict), true);
            }
            return;
        }
        localRoster.selection.clear();
        localRoster.selection.addAll(next);
        sendDraft();
    }

    private String conflictAfterToggle(int slot) {
        return combinedConflict(selectionAfterToggle(slot));
    }

    private List<Integer> selectionAfterToggle(int slot) {
        // Works on a copy so that the hover and render checks never change the real selection.
        List<Integer> next = new ArrayList<>(localRoster.selection);
        OrderedTeamSelection.toggle(next, slot,
                localRoster.entries.size(), size);
        return next;
    }

    /**
     * Walks every roster's picks, with the candidate list standing in for the local roster,
     * through three sets shared across rosters. The rules therefore cover the combined team of all
     * players. It returns the first failing key, checking species, then type pair, then single
     * types for each mon, or "" when all pass. Example: with uniqueTypeCombinations, a local
     * fire/flying pick next to an ally's flying/fire pick both give "|fire|flying" and conflict.
     */
    private String combinedConflict(List<Integer> localSelection) {
        Set<String> species = new HashSet<>();
        Set<String> pairs = new HashSet<>();
        Set<String> types = new HashSet<>();
        for (RosterView roster : rosters) {
            List<Integer> selection = roster == localRoster
                    ? localSelection : roster.selection;
            for (int slot : selection) {
                TeamSelectPayload.Mon mon = roster.entries.get(slot).mon;
                if (speciesClause && !species.add(normalize(mon.species()))) {
                    return "cobblecoop.msg.species_conflict";
                }
                List<String> monTypes = mon.summary().types();
                if (uniqueTypeCombinations && !pairs.add(combinationKey(monTypes))) {
                    return "cobblecoop.msg.type_combination_conflict";
                }
                if (noSharedTypes) {
                    // distinct keeps a mon whose type list repeats a type from conflicting with
                    // itself.
                    for (String type : monTypes.stream().map(TeamSelectScreen::normalize).distinct().toList()) {
                        if (!types.add(type)) {
                            return "cobblecoop.msg.shared_type_conflict";
                        }
                    }
                }
            }
        }
        return "";
    }

    private static String combinationKey(List<String> types) {
        // Normalising, removing duplicates and sorting make the key independent of order; the ""
        // seed gives a leading bar, so ["Flying", "fire"] becomes "|fire|flying" and an empty list
        // becomes "".
        return types.stream().map(TeamSelectScreen::normalize).distinct().sorted()
                .reduce("", (left, right) -> left + "|" + right);
    }

    private static String normalize(String value) {
        // Null becomes "", so mons with missing species or types compare equal to each other.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    /**
     * Un-readying clears the flag locally and re-sends the current picks as a draft. Readying
     * fixes the final order and sends it as a TeamChoicePayload. Outside preview the local ready
     * flag is then left for the server's state to set through updateState.
     */
    private void toggleReady() {
        if (localRoster == null) {
            return;
        }
        if (localRoster.ready) {
            localRoster.ready = false;
            sendDraft();
        } else {
            int[] choice = chosen();
            localRoster.selection.clear();
            for (int slot : choice) {
                localRoster.selection.add(slot);
            }
            if (!UiDebug.isPreview(sessionId)) {
                CoopClientPlatforms.get().send(
                        new TeamChoicePayload(sessionId, choice));
            } else {
                localRoster.ready = true;
            }
        }
        refreshReadyButton();
    }

    /**
     * An explicit selection is used as it stands. When it is empty, a greedy fallback walks the
     * party in slot order, skips unselectable mons and keeps each slot that passes
     * combinedConflict against the others' current picks, up to size. Example: size 3, slot 0
     * unselectable, slot 2 sharing slot 1's species under the species clause, gives [1, 3, 4].
     */
    private int[] chosen() {
        if (!localRoster.selection.isEmpty()) {
            return localRoster.selection.stream().mapToInt(Integer::intValue).toArray();
        }
        List<Integer> fallback = new ArrayList<>();
        for (int index = 0; index < localRoster.entries.size() && fallback.size() < size; index++) {
            if (!localRoster.entries.get(index).mon.selectable()) {
                continue;
            }
            List<Integer> candidate = new ArrayList<>(fallback);
            candidate.add(index);
            if (combinedConflict(candidate).isEmpty()) {
                fallback.add(index);
            }
        }
        return fallback.stream().mapToInt(Integer::intValue).toArray();
    }

    private void sendDraft() {
        // Preview sessions stay local and send nothing.
        if (!UiDebug.isPreview(sessionId)) {
            int[] order = localRoster.selection.stream()
                    .mapToInt(Integer::intValue).toArray();
            CoopClientPlatforms.get().send(
                    new TeamDraftPayload(sessionId, order));
        }
    }

    /**
     * The button is active whenever the local player is not ready, or is ready while at least one
     * other roster is still choosing. Once every roster is ready it is greyed out; with a single
     * roster it is greyed out as soon as that roster is ready.
     */
    private void refreshReadyButton() {
        if (readyButton == null || localRoster == null) {
            return;
        }
        readyButton.setMessage(Component.translatable(localRoster.ready
                ? "cobblecoop.button.edit_team" : "cobblecoop.button.ready"));
        readyButton.active = !localRoster.ready
                || rosters.stream().anyMatch(roster -> roster != localRoster
                && !roster.ready);
    }

    private void openSummary(Entry entry) {
        summaryEntry = entry;
        setRosterControlsVisible(false);
    }

    private void closeSummary() {
        summaryEntry = null;
        setRosterControlsVisible(true);
    }

    private void setRosterControlsVisible(boolean visible) {
        for (Button button : infoButtons) {
            button.visible = visible;
        }
        if (readyButton != null) {
            readyButton.visible = visible;
        }
    }

    /**
     * Repeats the info-button geometry from init so the click and tooltip code can skip the button
     * without a reference to it.
     */
    static boolean isInfoButtonArea(double mouseX, double mouseY,
                                    int cellX, int cellY, int cellW) {
        int x = cellX + cellW - INFO_SIZE - 3;
        int y = cellY + 3;
        return mouseX >= x && mouseX < x + INFO_SIZE
                && mouseY >= y && mouseY < y + INFO_SIZE;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key code 256 is GLFW's Escape; it closes only the modal, not the screen.
        if (summaryEntry != null && keyCode == 256) {
            closeSummary();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape can close the whole screen only in preview sessions; in real sessions the screen
        // stays open.
        return UiDebug.isPreview(sessionId);
    }

    @Override
    public long cobblecoop$sessionId() {
        return sessionId;
    }

    /** Renders a Pokemon's profile model clipped to a square box. */
    static void renderModel(GuiGraphics graphics, int x, int y, int boxSize,
                            TeamSelectPayload.Mon mon) {
        // Resolves the species and copies the aspects on every call, unlike Entry, which caches
        // both once per mon.
        renderModel(graphics, x, y, boxSize, resolveSpecies(mon.species()),
                new HashSet<>(mon.aspects()));
    }

    private static void renderModel(GuiGraphics graphics, int x, int y, int boxSize,
                                    Species species, Set<String> aspects) {
        // An unresolved species draws nothing, leaving the cell background empty.
        if (species == null) {
            return;
        }
        // The scissor keeps any part of the model outside the square from showing.
        graphics.enableScissor(x, y, x + boxSize, y + boxSize);
        PoseStack stack = graphics.pose();
        stack.pushPose();
        try {
            // The origin moves to the box's horizontal centre near its top, and the scale grows
            // with the box: 38 px gives 3.8.
            stack.translate(x + boxSize / 2.0, y + boxSize / 24.0, 0);
            float scale = boxSize / 10.0F;
            stack.scale(scale, scale, 1);
            PokemonGuiUtilsKt.drawProfilePokemon(
                    new RenderablePokemon(species, aspects, ItemStack.EMPTY),
                    stack,
                    QuaternionUtilsKt.fromEulerXYZDegrees(new Quaternionf(),
                            new Vector3f(13, 35, 0)),
                    PoseType.PROFILE, new FloatingState(), 0, 4.5f, true,
                    false, 1, 1, 1, 1, 0, 0);
        } catch (RuntimeException | LinkageError ignored) {
            // The model is skipped when it cannot be rendered.
        } finally {
            // The pose pop and scissor reset sit in finally so a failed render cannot leave the
            // pose stack or the clipping unbalanced.
            stack.popPose();
            graphics.disableScissor();
        }
    }

    private static Species resolveSpecies(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        try {
            // Lowercasing and stripping every non-alphanumeric character turn "Mr. Mime" into
            // "mrmime" before the registry lookup; failures yield null.
            return PokemonSpecies.getByName(
                    name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""));
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        String lower = s.toLowerCase(Locale.ROOT);
        // Lowercases everything after the first letter, so "PIKACHU" becomes "Pikachu" and "mr.
        // mime" becomes "Mr. mime".
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /**
     * Lays badges out left to right, each 8 px wider than its text with 4 px gaps, and stops at
     * the first badge that would pass maxWidth, dropping the rest.
     */
    private void drawTypeBadges(GuiGraphics g, List<String> types, int x, int y, int maxWidth) {
        MutableComponent typeLabel = Component.translatable("cobblecoop.select.summary.types_label");
        g.drawString(font, typeLabel, x, y + 1, 0xFFDDDDDD, false);
        int cursor = x + font.width(typeLabel) + 5;
        if (types.isEmpty()) {
            g.drawString(font, Component.translatable("cobblecoop.common.none"), cursor, y + 1, 0xFFAAAAAA, false);
            return;
        }
        for (String typeId : types) {
            ElementalType type = resolveType(typeId);
            MutableComponent name = type == null
                    ? Component.literal(capitalize(typeId)) : type.getDisplayName();
            int badgeWidth = font.width(name) + 8;
            if (cursor + badgeWidth > x + maxWidth) {
                return;
            }
            int color = typeColor(type);
            // The type hue is forced opaque before filling; the text colour is picked from the
            // same RGB by contrastColor.
            g.fill(cursor, y - 1, cursor + badgeWidth, y + 11, 0xFF000000 | color);
            g.drawCenteredString(font, name, cursor + badgeWidth / 2, y + 1, contrastColor(color));
            cursor += badgeWidth + 4;
        }
    }

    private static MutableComponent coloredTypeList(List<String> types) {
        if (types.isEmpty()) {
            return Component.translatable("cobblecoop.common.none");
        }
        MutableComponent result = Component.empty();
        for (int index = 0; index < types.size(); index++) {
            if (index > 0) {
                result.append(Component.literal(" / ").withStyle(style ->
                        style.withColor(0xAAAAAA)));
            }
            result.append(typeComponent(types.get(index)));
        }
        return result;
    }

    private static MutableComponent typeComponent(String typeId) {
        ElementalType type = resolveType(typeId);
        // Unknown ids fall back to the capitalised raw id in the default light grey, and known
        // names are styled on a copy.
        MutableComponent name = type == null
                ? Component.literal(capitalize(typeId)) : type.getDisplayName().copy();
        return name.withStyle(style -> style.withColor(typeColor(type)));
    }

    private static ElementalType resolveType(String typeId) {
        return ElementalTypeIds.resolve(typeId).orElse(null);
    }

    private static int typeColor(ElementalType type) {
        // Masks the hue to RGB, dropping any alpha bits; unresolved types use light grey.
        return type == null ? 0xDDDDDD : type.getHue() & 0xFFFFFF;
    }

    private static int contrastColor(int color) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        // Weighted brightness on a 0 to 255,000 scale, with 155,000 as the cut-off. Yellow
        // 0xFFFF00 scores 225,930 and gets dark text; 0x3050F8 scores 89,584 and gets white.
        return red * 299 + green * 587 + blue * 114 > 155000 ? 0xFF111111 : 0xFFFFFFFF;
    }

    /**
     * Full "cobblemon." keys are translated as given, and plain identifiers get the prefix:
     * "Thunderbolt" with "cobblemon.move." becomes "cobblemon.move.thunderbolt". Anything else,
     * such as an id with a colon or a space, is shown literally.
     */
    private static MutableComponent localizedIdentifier(String id, String prefix) {
        if (id == null || id.isBlank()) {
            return Component.translatable("cobblecoop.common.none");
        }
        if (id.startsWith("cobblemon.")) {
            return Component.translatable(id);
        }
        if (id.matches("[a-zA-Z0-9_-]+")) {
            return Component.translatable(prefix + id.toLowerCase(Locale.ROOT));
        }
        return Component.literal(id);
    }

    private static String valueOrNone(String value) {
        // Resolved to a plain string because callers pass it as a format argument or a literal.
        return value == null || value.isBlank()
                ? Component.translatable("cobblecoop.common.none").getString() : value;
    }

    /**
     * Used for the total EV count in the hover tooltip.
     */
    private static int sum(int[] values) {
        int total = 0;
        for (int value : values) {
            total += value;
        }
        return total;
    }

    private static int at(int[] values, int index) {
        // Out-of-range indices give 0, so stat rows never fail on short arrays.
        return index >= 0 && index < values.length ? values[index] : 0;
    }

    private static String formatNumber(double value) {
        // Zero or negative values show as a dash; whole numbers drop the decimals, so 90.0 shows
        // "90" and 87.5 shows "87.5".
        if (value <= 0) {
            return "—";
        }
        return value == Math.rint(value)
                ? Integer.toString((int) value)
                : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Per-player view. Its entries are fixed from the payload, while selection and ready change
     * through updateState, toggle and toggleReady.
     */
    private static final class RosterView {
        final UUID id;
        final String name;
        final List<Entry> entries = new ArrayList<>(6);
        /**
         * Holds slot indices in pick order; the list position gives the "#n" shown on each cell.
         */
        final List<Integer> selection = new ArrayList<>(6);
        boolean ready;

        RosterView(TeamSelectPayload.Roster roster) {
            this.id = roster.playerId();
            this.name = roster.playerName();
            this.ready = roster.ready();
            for (TeamSelectPayload.Mon mon : roster.party()) {
                entries.add(new Entry(mon));
            }
            for (int slot : roster.selection()) {
                selection.add(slot);
            }
        }
    }

    /** Caches registry resolution and identifier sets used on every frame. */
    private static final class Entry {
        final TeamSelectPayload.Mon mon;
        final Species species;
        final Set<String> aspects;

        Entry(TeamSelectPayload.Mon mon) {
            this.mon = mon;
            // Null when the species name does not resolve, in which case renderModel draws nothing
            // for this entry.
            this.species = resolveSpecies(mon.species());
            this.aspects = new HashSet<>(mon.aspects());
        }
    }
}
