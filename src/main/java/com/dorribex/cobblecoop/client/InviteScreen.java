/*
 * Shows a host's co-op battle invitation: the host and local player face one or two trainers, with
 * the mode, team size and active handicaps below, and accept and decline buttons. A button calls
 * answer, which records or forgets the session in CoopClientSessionState and sends an
 * InviteResponsePayload unless the session is a UI preview. An accept then opens the waiting
 * screen, and a decline closes this one. If the screen is removed before any button is pressed,
 * removed() acts as a decline, so the host still gets a reply. The answered flag links these two
 * paths.
 */
package com.dorribex.cobblecoop.client;

import com.dorribex.cobblecoop.core.model.HandicapSettings;
import com.dorribex.cobblecoop.net.InviteResponsePayload;
import com.dorribex.cobblecoop.platform.CoopClientPlatforms;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class InviteScreen extends CoopScreen implements CoopSessionScreen {
    private static final int TARGET_PANEL_WIDTH = 360;
    /**
     * Fixed panel height; only the width shrinks on narrow windows, so all vertical offsets below
     * are measured from panelY.
     */
    private static final int PANEL_HEIGHT = 292;
    private static final int TEAM_HEIGHT = 62;

    private final long sessionId;
    private final UUID hostId;
    private final String hostName, primaryTrainerName, primaryTrainerTexture, secondaryTrainerName, secondaryTrainerTexture;
    private final boolean boss;
    private final int size;
    private final HandicapSettings handicaps;
    /**
     * Set by answer before the screen is replaced or closed, so the removed() that follows skips
     * its implicit decline instead of sending a second response.
     */
    private boolean answered;

    public InviteScreen(
            long sessionId, UUID hostId, String hostName, String primaryTrainerName, String primaryTrainerTexture,
            String secondaryTrainerName, String secondaryTrainerTexture, boolean boss, int size,
            HandicapSettings handicaps) {
        super(Component.translatable("cobblecoop.screen.invite"));
        this.sessionId = sessionId;
        this.hostId = hostId;
        this.hostName = hostName;
        this.primaryTrainerName = primaryTrainerName;
        this.primaryTrainerTexture = primaryTrainerTexture;
        this.secondaryTrainerName = secondaryTrainerName;
        this.secondaryTrainerTexture = secondaryTrainerTexture;
        this.boss = boss;
        this.size = size;
        this.handicaps = handicaps;
    }

    @Override
    protected void init() {
        int panelWidth = panelWidth();
        int panelX = (this.width - panelWidth) / 2;
        int panelY = (this.height - PANEL_HEIGHT) / 2;
        int buttonY = panelY + PANEL_HEIGHT - 29;
        // Each button is half the usable width, capped at 112: a 360-wide panel gives (360-34)/2 =
        // 163, so 112 is used, and the pair sits 5 px either side of centre.
        int buttonWidth = Math.min(112, (panelWidth - 34) / 2);
        int centerX = this.width / 2;
        addRenderableWidget(Button.builder(Component.translatable("cobblecoop.button.accept"), b -> answer(true))
                .bounds(centerX - buttonWidth - 5, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("cobblecoop.button.decline"), b -> answer(false))
                .bounds(centerX + 5, buttonY, buttonWidth, 20).build());
    }

    private void answer(boolean accepted) {
        // This must come before setScreen or onClose below, because those remove this screen and
        // trigger removed(), which would otherwise forget the session and send a decline.
        answered = true;
        if (accepted) {
            // On accept the host's id and name are stored for later session screens; on decline
            // any stored entry for this session is dropped.
            CoopClientSessionState.remember(sessionId, hostId, hostName);
        } else {
            CoopClientSessionState.forget(sessionId);
        }
        // Preview sessions are only rendered locally, so no packet is sent for them.
        if (!UiDebug.isPreview(sessionId)) {
            CoopClientPlatforms.get().send(new InviteResponsePayload(sessionId, accepted));
        }
        if (accepted && minecraft != null) {
            minecraft.setScreen(WaitingScreen.forSelection(sessionId));
        } else {
            onClose();
        }
    }

    @Override
    public void removed() {
        // Closing without a button press, for example with Escape, counts as a decline: local
        // state is cleared and, outside preview, a rejection is sent.
        if (!answered) {
            CoopClientSessionState.forget(sessionId);
            if (!UiDebug.isPreview(sessionId)) {
                CoopClientPlatforms.get().send(new InviteResponsePayload(sessionId, false));
            }
        }
        super.removed();
    }

    @Override
    public long cobblecoop$sessionId() {
        return sessionId;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A translucent full-screen backdrop is drawn first, so the panel and widgets drawn
        // afterwards sit on top of it.
        graphics.fill(0, 0, width, height, 0x99000000);
        int width = panelWidth();
        int panelX = (this.width - width) / 2;
        int panelY = (this.height - PANEL_HEIGHT) / 2;
        CoopUi.renderPanel(graphics, panelX, panelY, width, PANEL_HEIGHT, 29, 37);
        super.render(graphics, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        graphics.drawCenteredString(font, title, centerX, panelY + 12, 0xFFFFFFFF);
        var header = Component.translatable("cobblecoop.invite.header", hostName).getString();
        // The header is cut to the panel width minus 24 px of margin instead of wrapping, so it
        // stays on one line.
        graphics.drawCenteredString(font, font.plainSubstrByWidth(header, width - 24), centerX,
                panelY + 39, 0xFFE6E6E6);

        // Two team bars share the panel with 12 px margins and a 48 px gap for the VS label: a 360
        // panel gives (360-24-48)/2 = 144 px per bar.
        int teamWidth = (width - 24 - 48) / 2;
        int ourLeft = panelX + 12;
        int enemyLeft = panelX + width - 12 - teamWidth;
        int teamY = panelY + 57;
        CoopUi.renderAllyBar(graphics, ourLeft, teamY, teamWidth, TEAM_HEIGHT, true);
        CoopUi.renderAllyBar(graphics, enemyLeft, teamY, teamWidth, TEAM_HEIGHT, false);
        renderPlayerSide(graphics, ourLeft, teamY, teamWidth);
        renderTrainerSide(graphics, enemyLeft, teamY, teamWidth);
        graphics.drawCenteredString(font, "VS", centerX, teamY + 24, 0xFFFFFFFF);

        var mode = Component.translatable(boss ? "cobblecoop.mode.boss" : "cobblecoop.mode.multi");
        var size = Component.translatable("cobblecoop.setup.size_each", this.size);
        graphics.drawCenteredString(font, Component.translatable("cobblecoop.invite.gamemode", mode),
                centerX, panelY + 135, 0xFFE6E6E6);
        graphics.drawCenteredString(font, Component.translatable("cobblecoop.invite.team_size", size),
                centerX, panelY + 149, 0xFFE6E6E6);
        renderHandicaps(graphics, panelX, panelY, width, mouseX, mouseY);
    }

    private void renderHandicaps(GuiGraphics graphics, int panelX, int panelY, int width, int mouseX, int mouseY) {
        // The label shows how many handicaps are active, and the badges beneath list those same
        // active ones.
        var label = Component.translatable("cobblecoop.invite.handicaps", handicaps.activeCount());
        graphics.drawString(font, label, panelX + 14, panelY + 168, 0xFFFFFFFF, false);
        HandicapBadgeRenderer.renderBadges(graphics, font, HandicapUiCatalog.active(handicaps),
                panelX + 14, panelY + 181, width - 28, mouseX, mouseY);
    }

    // Host on the left, the local player on the right.
    private void renderPlayerSide(GuiGraphics graphics, int x, int y, int width) {
        var local = localParticipant();
        // The two heads sit at one third and two thirds of the bar, and each name is clipped to
        // just under half the bar width.
        int positionX = x + width / 3;
        int teammateX = x + width * 2 / 3;
        renderPlayer(graphics, hostId, hostName, positionX, y + 5, width / 2 - 4);
        renderPlayer(graphics, local.id(), local.name(), teammateX, y + 5, width / 2 - 4);
    }

    private void renderTrainerSide(GuiGraphics graphics, int x, int y, int width) {
        // A blank secondary name means a single opponent, who is centred with nearly the full bar
        // width for the name; otherwise two trainers split the bar as on the player side.
        if (secondaryTrainerName.isBlank()) {
            renderTrainer(graphics, primaryTrainerName, primaryTrainerTexture, x + width / 2, y + 5, width - 8);
            return;
        }
        int left = x + width / 3;
        int right = x + width * 2 / 3;
        renderTrainer(graphics, primaryTrainerName, primaryTrainerTexture, left, y + 5, width / 2 - 4);
        renderTrainer(graphics, secondaryTrainerName, secondaryTrainerTexture, right, y + 5, width / 2 - 4);
    }

    private void renderPlayer(GuiGraphics graphics, UUID id, String name, int centerX, int y, int width) {
        CoopUi.renderPlayerHead(graphics, id, name, centerX - 16, y, 32);
        drawFighterName(graphics, name, centerX, y + 39, width);
    }

    private void renderTrainer(GuiGraphics graphics, String name, String texture, int centerX, int y, int width) {
        CoopUi.renderTrainerHead(graphics, texture, centerX - 16, y, 32);
        drawFighterName(graphics, name, centerX, y + 39, width);
    }

    private void drawFighterName(GuiGraphics graphics, String name, int centerX, int y, int width) {
        graphics.drawCenteredString(font, font.plainSubstrByWidth(name, width), centerX, y, 0xFFFFFFFF);
    }

    // Real client player if available, else a stable offline identity so the layout still renders
    // without a player (e.g. in UI preview mode).
    private CoopClientSessionState.Participant localParticipant() {
        if (minecraft != null && minecraft.player != null) {
            return new CoopClientSessionState.Participant(
                    minecraft.player.getUUID(), minecraft.player.getGameProfile().getName());
        }
        // The preview and non-preview fallbacks use different names, and offlineId derives the
        // UUID from that name, so the head shown stays the same across frames.
        String fallbackName = UiDebug.isPreview(sessionId) ? "PreviewGuest" : "Player";
        return new CoopClientSessionState.Participant(
                CoopClientSessionState.offlineId(fallbackName), fallbackName);
    }

    private int panelWidth() {
        // Capped at 360 but always 12 px narrower than the window; on a 300-wide window the panel
        // is 288.
        return Math.min(TARGET_PANEL_WIDTH, width - 12);
    }
}
