/*
 * Shows a waiting panel for one coop session, built only through forInvite or forSelection, which
 * work out the peer to display. Each frame dims the world and draws the panel. On it go a header
 * with cycling dots, a phase pill, the local player and peer side by side, wrapped detail text and
 * a progress bar. Closing, via the Cancel button or otherwise, forgets the session's client state
 * and, except for the preview sentinel session, sends a CancelSessionPayload. The game is not
 * paused while it is open.
 */
package com.dorribex.cobblecoop.client;

import com.dorribex.cobblecoop.net.CancelSessionPayload;
import com.dorribex.cobblecoop.platform.CoopClientPlatforms;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Shown while the local player awaits the ally or the joint battle pick. */
public final class WaitingScreen extends CoopScreen implements CoopSessionScreen {
    private final long sessionId;
    private final Component detail;
    private final Component phase;
    private final CoopClientSessionState.Participant peer;

    private WaitingScreen(long sessionId, Component detail, Component phase,
                          CoopClientSessionState.Participant peer) {
        super(Component.translatable("cobblecoop.screen.waiting"));
        this.sessionId = sessionId;
        this.detail = detail;
        this.phase = phase;
        this.peer = peer;
    }

    static WaitingScreen forInvite(long sessionId, String allyName) {
        // When no peer is stored yet, rememberOnline records the ally by name and the lookup is
        // retried, so later screens for this session find it.
        CoopClientSessionState.Participant peer = CoopClientSessionState.peer(sessionId);
        if (peer == null) {
            CoopClientSessionState.rememberOnline(sessionId, Minecraft.getInstance(), allyName);
            peer = CoopClientSessionState.peer(sessionId);
        }
        return new WaitingScreen(sessionId, Component.translatable("cobblecoop.wait.invite", allyName),
                Component.translatable("cobblecoop.wait.phase_invite"), peer);
    }

    static WaitingScreen forSelection(long sessionId) {
        CoopClientSessionState.Participant peer = CoopClientSessionState.peer(sessionId);
        // The fallback participant is not stored, and its name is "PreviewAlly" for the preview
        // session or the translated ally label otherwise.
        if (peer == null) {
            String name = UiDebug.isPreview(sessionId)
                    ? "PreviewAlly"
                    : Component.translatable("cobblecoop.wait.ally").getString();
            peer = new CoopClientSessionState.Participant(CoopClientSessionState.offlineId(name), name);
        }
        return new WaitingScreen(sessionId, Component.translatable("cobblecoop.wait.selection"),
                Component.translatable("cobblecoop.wait.phase_team"), peer);
    }

    @Override
    protected void init() {
        // A 120-wide button centred horizontally: at width 400 it spans x 140 to 260, placed 52 px
        // below the vertical centre.
        addRenderableWidget(Button.builder(Component.translatable("cobblecoop.button.cancel"),
                        button -> onClose())
                .bounds(width / 2 - 60, height / 2 + 52, 120, 20)
                .build());
    }

    @Override
    public void onClose() {
        // State is dropped before the cancel is sent and the screen closed, so nothing reads it
        // afterwards.
        CoopClientSessionState.forget(sessionId);
        // Never send a network packet referencing the offline preview session.
        if (!UiDebug.isPreview(sessionId)) {
            CoopClientPlatforms.get().send(new CancelSessionPayload(sessionId));
        }
        // Passing null closes the screen and returns to the game.
        if (minecraft != null) {
            minecraft.setScreen(null);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0x99000000);

        // Panel width is capped at 300 but keeps a 10 px margin on narrow windows. At width 250 it
        // is 230 with panelX 10.
        int panelWidth = Math.min(300, width - 20);
        int panelHeight = 166;
        int panelX = (width - panelWidth) / 2;
        int panelY = (height - panelHeight) / 2;
        CoopUi.renderPanel(graphics, panelX, panelY, panelWidth, panelHeight,
                29, 37);

        // Widgets are drawn after the panel so the button sits on top of it, and the text is drawn
        // after them.
        super.render(graphics, mouseX, mouseY, partialTick);

        long now = Util.getMillis();
        // Cycles 0 to 3 dots every 450 ms, a full cycle taking 1800 ms. At now = 1000, 1000 / 450
        // = 2 gives "..".
        String dots = ".".repeat((int) ((now / 450) % 4));
        Component header = Component.translatable("cobblecoop.wait.title", dots);
        graphics.drawCenteredString(font, header, width / 2, panelY + 12, 0xFFFFFFFF);

        // The pill is sized to the phase text plus 10 px of padding and right-aligned 8 px inside
        // the panel.
        int pillW = font.width(phase) + 10;
        int pillX = panelX + panelWidth - pillW - 8;
        graphics.fill(pillX, panelY + 7, pillX + pillW, panelY + 20, 0xE03D3D3D);
        graphics.drawCenteredString(font, phase, pillX + pillW / 2, panelY + 12, 0xFFFFFFFF);

        int y = panelY + 39;
        // With panelWidth 300, (300 - 64) / 2 = 118, so bars use the 112 cap. Each bar sits 18 px
        // in from its side of the panel.
        int barW = Math.min(112, (panelWidth - 64) / 2);
        renderParticipant(graphics, panelX + 18, y, barW, localParticipant(), true);
        renderParticipant(graphics, panelX + panelWidth - barW - 18, y, barW, peer, false);
        graphics.drawCenteredString(font, "→", width / 2, y + 16, 0xFFB5B5B5);

        int textY = panelY + 88;
        // Detail is wrapped to the panel width minus 28 and stacked at 9 px per line.
        for (FormattedCharSequence line : font.split(detail, panelWidth - 28)) {
            graphics.drawCenteredString(font, line, width / 2, textY, 0xFFCCCCCC);
            textY += 9;
        }

        CoopUi.renderIndeterminateProgress(graphics, width / 2 - 91, panelY + 119, 182, Util.getMillis());
    }

    private CoopClientSessionState.Participant localParticipant() {
        // Without a loaded player, a translated "you" label is used with its offline id.
        if (minecraft != null && minecraft.player != null) {
            return new CoopClientSessionState.Participant(minecraft.player.getUUID(),
                    minecraft.player.getGameProfile().getName());
        }
        String name = Component.translatable("cobblecoop.wait.you").getString();
        return new CoopClientSessionState.Participant(CoopClientSessionState.offlineId(name), name);
    }

    private void renderParticipant(GuiGraphics graphics, int x, int y, int w,
                                   CoopClientSessionState.Participant participant, boolean local) {
        CoopUi.renderAllyBar(graphics, x, y, w, 40, local);
        CoopUi.renderPlayerHead(graphics, participant.id(), participant.name(), x + 5, y + 4, 32);
        
        // The head fills x+5 to x+37. So the name is trimmed to w - 45 px and centred in the space
        // from x+40 to the bar's right edge.
        String safeName = font.plainSubstrByWidth(participant.name(), w - 45);
        graphics.drawCenteredString(font, safeName, x + 40 + (w - 40) / 2, y + 16, 0xFFFFFFFF);
    }

    @Override
    public long cobblecoop$sessionId() {
        return sessionId;
    }
}
