package com.dorribex.cobblecoop;

import com.dorribex.cobblecoop.config.CobbleCoopServerConfig;
import com.dorribex.cobblecoop.core.CobbleCoopCore;
import com.dorribex.cobblecoop.net.CancelSessionPayload;
import com.dorribex.cobblecoop.net.DebugUiPayload;
import com.dorribex.cobblecoop.net.InteractionPreferencePayload;
import com.dorribex.cobblecoop.net.InvitePayload;
import com.dorribex.cobblecoop.net.InviteResponsePayload;
import com.dorribex.cobblecoop.net.OpenBattleSummaryPayload;
import com.dorribex.cobblecoop.net.OpenSetupPayload;
import com.dorribex.cobblecoop.net.SessionClosedPayload;
import com.dorribex.cobblecoop.net.SetupChoicePayload;
import com.dorribex.cobblecoop.net.TeamChoicePayload;
import com.dorribex.cobblecoop.net.TeamDraftPayload;
import com.dorribex.cobblecoop.net.TeamSelectPayload;
import com.dorribex.cobblecoop.net.TeamSelectionStatePayload;
import com.dorribex.cobblecoop.net.WaitingPayload;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point. Registers the server config, the network payloads and the core handlers.
 */
public class CobbleCoop implements ModInitializer {
    /**
     * Shared logger for the whole mod, under the name "CobbleCoop".
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("CobbleCoop");

    @Override
    public void onInitialize() {
        // Config registration comes first, so it exists before CobbleCoopCore.register() runs at
        // the end of this method.
        CobbleCoopServerConfig.register();
        // Each payload type is registered with its codec before any receiver for it is attached or
        // it is sent. Server-to-client types go to playS2C and client-to-server types to playC2S.
        PayloadTypeRegistry.playS2C().register(OpenSetupPayload.TYPE, OpenSetupPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetupChoicePayload.TYPE, SetupChoicePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(InteractionPreferencePayload.TYPE, InteractionPreferencePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(InvitePayload.TYPE, InvitePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(InviteResponsePayload.TYPE, InviteResponsePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(TeamSelectPayload.TYPE, TeamSelectPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(OpenBattleSummaryPayload.TYPE, OpenBattleSummaryPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(TeamSelectionStatePayload.TYPE, TeamSelectionStatePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(TeamChoicePayload.TYPE, TeamChoicePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(TeamDraftPayload.TYPE, TeamDraftPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(CancelSessionPayload.TYPE, CancelSessionPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SessionClosedPayload.TYPE, SessionClosedPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(WaitingPayload.TYPE, WaitingPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(DebugUiPayload.TYPE, DebugUiPayload.CODEC);
        // Core registration runs only after every payload type above is registered, so its
        // receivers can attach to them.
        CobbleCoopCore.register();
        // Logs the versions of the two RCT mods. Either one shows "missing" when that mod is not
        // loaded.
        LOGGER.info("RCT compatibility active: RCTMod {} / RCT API {}.",
                loadedVersion("rctmod"), loadedVersion("rctapi"));
        LOGGER.info("Cobble Co-op loaded \u2014 sneak-click a trainer to start a co-op battle.");
    }

    /**
     * Returns the friendly version string of the mod with this id, or "missing" when the loader
     * has no container for it.
     */
    private static String loadedVersion(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("missing");
    }
}
