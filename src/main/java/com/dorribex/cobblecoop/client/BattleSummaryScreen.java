/*
 * Shows the two chosen teams and the active handicap badges while a countdown runs before the
 * battle. The constructor copies what it needs from the payload and records when the screen
 * opened. render recomputes the whole layout each frame from the current screen size: a dimmed
 * backdrop, the panel, up to two roster cards and a centered badge grid. The countdown is derived
 * from elapsed time, not stepped per tick. The session id lets session handlers match this screen
 * and close it.
 */
package com.dorribex.cobblecoop.client;

import com.dorribex.cobblecoop.core.model.HandicapSettings;
import com.dorribex.cobblecoop.net.OpenBattleSummaryPayload;
import com.dorribex.cobblecoop.net.TeamSelectPayload;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class BattleSummaryScreen extends CoopScreen implements CoopSessionScreen {
    private static final int MIN_PANEL_WIDTH = 320;
    private static final int GAP = 10;
    private static final int SLOT_WIDTH = 44;
    private static final int TEAM_HEIGHT = 72;
    private static final int MIN_CARD_WIDTH = 132;

    private final long sessionId;
    private final int countdownSeconds;
    private final long openedAtMillis;
    private final HandicapSettings handicaps;
    private final List<TeamSelectPayload.Roster> rosters;

    BattleSummaryScreen(OpenBattleSummaryPayload payload) {
        super(Component.translatable("cobblecoop.summary.title"));
        this.sessionId = payload.sessionId();
        this.countdownSeconds = payload.countdownSeconds();
        // The open time is the reference point that remainingSeconds measures elapsed time from.
        this.openedAtMillis = Util.getMillis();
        this.handicaps = payload.handicaps();
        this.rosters = payload.selection().rosters();
    }

    @Override
    public long cobblecoop$sessionId() {
        return sessionId;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0x99000000);

        var badges = HandicapUiCatalog.active(handicaps);
        // Panel width is the two cards' natural widths plus the gap and 28 px of padding, at least
        // MIN_PANEL_WIDTH and at most the screen width minus 12. A missing roster counts as
        // MIN_CARD_WIDTH. Example: two six-member rosters give 272 each, so 272+272+10+28=582; on
        // a 400-wide screen this is capped at 388.
        int panelWidth = Math.min(Math.max(MIN_PANEL_WIDTH,
                        (rosters.isEmpty() ? MIN_CARD_WIDTH : naturalCardWidth(rosters.getFirst().selection().length))
                                + (rosters.size() < 2 ? MIN_CARD_WIDTH : naturalCardWidth(rosters.get(1).selection().length))
                                + GAP + 28),
                width - 12);
        int innerWidth = panelWidth - 28;
        // Each badge cell is taken as 36 px wide, and rows come from ceiling division with at
        // least one row. Example: an innerWidth of 360 gives 10 columns; 12 badges then need 2
        // rows, so the panel is 142+72=214 tall.
        int badgeColumns = Math.max(1, innerWidth / 36);
        int badgeRows = Math.max(1, (badges.size() + badgeColumns - 1) / badgeColumns);
        int panelHeight = Math.min(142 + badgeRows * 36, height - 12);
        int panelX = (width - panelWidth) / 2;
        int panelY = (height - panelHeight) / 2;
        CoopUi.renderPanel(graphics, panelX, panelY, panelWidth, panelHeight, 0, 0);
        // Called after the panel is drawn so that widgets appear on top of it.
        super.render(graphics, mouseX, mouseY, partialTick);

        graphics.drawCenteredString(font, Component.translatable("cobblecoop.summary.countdown",
                remainingSeconds()), width / 2, panelY + 12, 0xFFE6E6E6);

        int contentX = panelX + 14;
        int teamsY = panelY + 34;
        // Each card may use half of the inner width after the gap is taken out.
        int cardSpan = (innerWidth - GAP) / 2;
        for (int index = 0; index < Math.min(2, rosters.size()); index++) {
            TeamSelectPayload.Roster roster = rosters.get(index);
            boolean primary = index == 0;
            int cardWidth = compactCardWidth(roster.selection().length, cardSpan);
            int cardX = contentX + index * (cardSpan + GAP);
            // The primary card is right-aligned within its half, so both cards sit against the
            // center gap.
            renderPlayerTeam(graphics, roster, primary ? cardX + cardSpan - cardWidth : cardX, teamsY,
                    cardWidth, primary);
        }

        int handicapTitleY = teamsY + TEAM_HEIGHT + GAP;
        graphics.drawCenteredString(font, Component.translatable("cobblecoop.summary.handicaps"),
                width / 2, handicapTitleY, 0xFFFFFFFF);
        HandicapBadgeRenderer.renderBadgesCentered(graphics, font, badges, contentX, handicapTitleY + 13,
                innerWidth, mouseX, mouseY);
    }

    private void renderPlayerTeam(GuiGraphics graphics, TeamSelectPayload.Roster roster, int x, int y,
                                  int width, boolean primary) {
        graphics.fill(x, y, x + width, y + TEAM_HEIGHT, 0x880D0F11);
        int headerHeight = 24;
        CoopUi.renderAllyBar(graphics, x, y, width, headerHeight, primary);
        int iconSize = 16;
        CoopUi.renderPlayerHead(graphics, roster.playerId(), roster.playerName(), x + 5, y + 4, iconSize);
        Component title = Component.translatable("cobblecoop.summary.player_team", roster.playerName());
        graphics.drawString(font, font.plainSubstrByWidth(title.getString(), width - iconSize - 14),
                x + iconSize + 9, y + 8, 0xFFFFFFFF, true);
        renderKnownTeam(graphics, roster, x + 4, y + headerHeight, width - 8,
                TEAM_HEIGHT - headerHeight, primary);
    }

    private void renderKnownTeam(GuiGraphics graphics, TeamSelectPayload.Roster roster, int x, int y,
                                 int width, int height, boolean primary) {
        // The slot count is floored at 1 to avoid dividing by zero on an empty selection. Slots
        // shrink below SLOT_WIDTH when the card is too narrow.
        int slots = Math.max(1, roster.selection().length);
        int slotWidth = Math.max(1, Math.min(SLOT_WIDTH, width / slots));
        // Primary slots are right-aligned, matching the card's alignment toward the center.
        int startX = primary ? x + width - slotWidth * slots : x;
        // The model is clamped to 10–38 px and fits inside the slot and above the 10 px label row.
        int modelSize = Math.max(10, Math.min(38, Math.min(slotWidth - 2, height - 10)));
        for (int index = 0; index < roster.selection().length; index++) {
            int selected = roster.selection()[index];
            // Selection entries are indexes into the party. Out-of-range entries draw nothing but
            // still keep their slot position.
            if (selected < 0 || selected >= roster.party().size()) continue;
            int slotX = startX + visualPosition(index) * slotWidth;
            graphics.fill(slotX + 1, y + 1, slotX + slotWidth - 1, y + height - 1, 0xD0191C1E);
            TeamSelectScreen.renderModel(graphics, slotX + (slotWidth - modelSize) / 2, y + 1,
                    modelSize, roster.party().get(selected));
            graphics.drawCenteredString(font, "#" + (index + 1),
                    slotX + slotWidth / 2, y + height - 9, 0xFFFFFFFF);
        }
    }

    private int remainingSeconds() {
        if (UiDebug.isPreview(sessionId)) return countdownSeconds;
        long elapsed = Math.max(0L, Util.getMillis() - openedAtMillis);
        // The value is floored at 1, so the display never reaches zero or goes negative. Preview
        // sessions show the full count, frozen.
        return Math.max(1, countdownSeconds - (int) (elapsed / 1000L));
    }

    private static int compactCardWidth(int count, int maximum) {
        return Math.min(maximum, naturalCardWidth(count));
    }

    private static int naturalCardWidth(int count) {
        // The width is 44 px per member plus 8, and at least MIN_CARD_WIDTH. Example: 3 members
        // give 140, while 1 member gives 52 and is raised to 132.
        return Math.max(MIN_CARD_WIDTH, Math.max(1, count) * SLOT_WIDTH + 8);
    }

    static int visualPosition(int index) {
        return index;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape closes the screen only in preview sessions.
        return UiDebug.isPreview(sessionId);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
