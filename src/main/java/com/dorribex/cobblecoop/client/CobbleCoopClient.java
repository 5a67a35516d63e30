/*
 * Client entry point. initialize registers the config, the config screen, join, disconnect and
 * reload hooks, and the debug UI. Each handle method reacts to one server payload by scheduling
 * its work through Minecraft.execute, so screens and the player are touched on the client's main
 * thread. Setup, invite, team-select, summary and waiting payloads replace whatever screen is
 * open. Result, state and close payloads act only on a screen whose session id matches the
 * payload's.
 */
package com.dorribex.cobblecoop.client;

import com.dorribex.cobblecoop.config.CobbleCoopClientConfig;
import com.dorribex.cobblecoop.net.DebugUiPayload;
import com.dorribex.cobblecoop.net.InvitePayload;
import com.dorribex.cobblecoop.net.OpenBattleSummaryPayload;
import com.dorribex.cobblecoop.net.OpenSetupPayload;
import com.dorribex.cobblecoop.net.SessionClosedPayload;
import com.dorribex.cobblecoop.net.SetupResultPayload;
import com.dorribex.cobblecoop.net.TeamSelectPayload;
import com.dorribex.cobblecoop.net.TeamSelectionStatePayload;
import com.dorribex.cobblecoop.net.WaitingPayload;
import com.dorribex.cobblecoop.platform.CoopClientPlatforms;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class CobbleCoopClient {

    private CobbleCoopClient() {
    }

    public static void initialize() {
        CobbleCoopClientConfig.register();
        CoopClientPlatforms.get().registerConfigScreen(CobbleCoopConfigScreen::new);
        // Resetting before sending makes a new connection always send the preference once, even
        // when it is unchanged.
        CoopClientPlatforms.get().registerJoin(() -> {
            ClientInteractionPreference.reset();
            ClientInteractionPreference.send();
        });
        // On disconnect both the sent-preference memory and all stored session data are dropped,
        // so nothing carries over to the next server.
        CoopClientPlatforms.get().registerDisconnect(() -> {
            ClientInteractionPreference.reset();
            CoopClientSessionState.clear();
        });
        // After a config reload, send only transmits when the mode or debug flag actually changed.
        CoopClientPlatforms.get().registerClientConfigReload(
                "cobblecoop/cobblecoop-client.toml",
                ClientInteractionPreference::send);
        UiDebug.register();
    }

    public static void handle(DebugUiPayload payload) {
        Minecraft.getInstance().execute(() -> UiDebug.openPreview(payload.screen()));
    }

    public static void handle(OpenSetupPayload payload) {
        Minecraft.getInstance().execute(() -> Minecraft.getInstance()
                .setScreen(new SetupScreen(payload.sessionId(), payload.trainerName(),
                        payload.inviteRange(), payload.forceBattleAllowed(), payload.players(),
                        payload.trainers(), payload.handicapPolicy(), payload.rewardPreview())));
    }

    public static void handle(SetupResultPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            // The result goes to the matching setup screen. Otherwise only a rejection is shown,
            // as a chat message, and an accepted result is dropped.
            if (minecraft.screen instanceof SetupScreen setup
                    && setup.cobblecoop$sessionId() == payload.sessionId()) {
                setup.handleSetupResult(payload.accepted(), payload.reasonKey());
            } else if (!payload.accepted() && minecraft.player != null) {
                minecraft.player.displayClientMessage(Component.translatable(
                        payload.reasonKey()), false);
            }
        });
    }

    public static void handle(InvitePayload payload) {
        Minecraft.getInstance().execute(() -> Minecraft.getInstance()
                .setScreen(new InviteScreen(payload.sessionId(), payload.hostId(),
                        payload.hostName(), payload.primaryTrainerName(),
                        payload.primaryTrainerTexture(), payload.secondaryTrainerName(),
                        payload.secondaryTrainerTexture(), payload.boss(), payload.size(),
                        payload.handicaps())));
    }

    public static void handle(TeamSelectPayload payload) {
        Minecraft.getInstance().execute(() ->
                Minecraft.getInstance().setScreen(new TeamSelectScreen(payload)));
    }

    public static void handle(OpenBattleSummaryPayload payload) {
        Minecraft.getInstance().execute(() ->
                Minecraft.getInstance().setScreen(new BattleSummaryScreen(payload)));
    }

    public static void handle(TeamSelectionStatePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            // The state is stored before the screen check, so it stays available through teamState
            // even when no matching screen is open.
            CoopClientSessionState.rememberTeamState(payload);
            if (minecraft.screen instanceof TeamSelectScreen team
                    && team.cobblecoop$sessionId() == payload.sessionId()) {
                team.updateState(payload);
            }
        });
    }

    public static void handle(WaitingPayload payload) {
        Minecraft.getInstance().execute(() -> Minecraft.getInstance()
                .setScreen(WaitingScreen.forSelection(payload.sessionId())));
    }

    public static void handle(SessionClosedPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            // Session data is always forgotten, but the screen is closed only if it belongs to
            // this session, so another session's screen survives.
            CoopClientSessionState.forget(payload.sessionId());
            if (minecraft.screen instanceof CoopSessionScreen screen
                    && screen.cobblecoop$sessionId() == payload.sessionId()) {
                minecraft.setScreen(null);
            }
            // An empty reason key means the session closes without a chat message.
            if (!payload.reasonKey().isEmpty() && minecraft.player != null) {
                minecraft.player.displayClientMessage(Component.translatable(payload.reasonKey()), false);
            }
        });
    }
}
