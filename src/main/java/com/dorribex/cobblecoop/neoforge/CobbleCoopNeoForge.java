/*
 * Installs the NeoForge platform adapter, hooks payload registration onto the mod event bus, and
 * then runs the shared init. When NeoForge later fires RegisterPayloadHandlersEvent, every network
 * payload is registered under one version string. Server-bound payloads go to CoopServer together
 * with the sending player, and client-bound ones go to NeoForgeClientPayloadHandler. Each handler
 * lambda picks the handle overload that matches its payload's static type, so adding a payload
 * means adding a registration here and a matching overload on the receiving side.
 */
package com.dorribex.cobblecoop.neoforge;

import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.core.CoopServer;
import com.dorribex.cobblecoop.net.CancelSessionPayload;
import com.dorribex.cobblecoop.net.DebugUiPayload;
import com.dorribex.cobblecoop.net.InteractionPreferencePayload;
import com.dorribex.cobblecoop.net.InvitePayload;
import com.dorribex.cobblecoop.net.InviteResponsePayload;
import com.dorribex.cobblecoop.net.OpenBattleSummaryPayload;
import com.dorribex.cobblecoop.net.OpenSetupPayload;
import com.dorribex.cobblecoop.net.SessionClosedPayload;
import com.dorribex.cobblecoop.net.SetupChoicePayload;
import com.dorribex.cobblecoop.net.SetupResultPayload;
import com.dorribex.cobblecoop.net.TeamChoicePayload;
import com.dorribex.cobblecoop.net.TeamDraftPayload;
import com.dorribex.cobblecoop.net.TeamSelectPayload;
import com.dorribex.cobblecoop.net.TeamSelectionStatePayload;
import com.dorribex.cobblecoop.net.WaitingPayload;
import com.dorribex.cobblecoop.platform.CoopPlatforms;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * NeoForge entrypoint: registers the platform adapter and the networking channel, then runs shared init.
 */
@Mod("cobblecoop")
public final class CobbleCoopNeoForge {

    /** NeoForge protocol version for this message set. */
    private static final String NETWORK_VERSION = "1";

    public CobbleCoopNeoForge(IEventBus bus, ModContainer container) {
        // The adapter is installed before CobbleCoop.initialize() so that it is already in place
        // when the shared init runs.
        CoopPlatforms.install(new NeoForgeCoopPlatform(bus, container));

        // Only a listener is added at this point; the registrations themselves happen when
        // NeoForge posts the event on this mod bus.
        bus.addListener(CobbleCoopNeoForge::registerPayloads);

        CobbleCoop.initialize();
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Every payload below is registered under NETWORK_VERSION, so changing the message set
        // means changing that string.
        PayloadRegistrar r = event.registrar(NETWORK_VERSION);

        // Client -> server.
        r.playToServer(SetupChoicePayload.TYPE, SetupChoicePayload.CODEC,
                (p, ctx) -> CoopServer.handle((ServerPlayer) ctx.player(), p));
        // The cast to ServerPlayer holds because these handlers only receive packets sent by
        // clients to the server.
        r.playToServer(InteractionPreferencePayload.TYPE, InteractionPreferencePayload.CODEC,
                (p, ctx) -> CoopServer.handle((ServerPlayer) ctx.player(), p));
        r.playToServer(InviteResponsePayload.TYPE, InviteResponsePayload.CODEC,
                (p, ctx) -> CoopServer.handle((ServerPlayer) ctx.player(), p));
        r.playToServer(TeamChoicePayload.TYPE, TeamChoicePayload.CODEC,
                (p, ctx) -> CoopServer.handle((ServerPlayer) ctx.player(), p));
        r.playToServer(TeamDraftPayload.TYPE, TeamDraftPayload.CODEC,
                (p, ctx) -> CoopServer.handle((ServerPlayer) ctx.player(), p));
        r.playToServer(CancelSessionPayload.TYPE, CancelSessionPayload.CODEC,
                (p, ctx) -> CoopServer.handle((ServerPlayer) ctx.player(), p));

        // Server -> client, dispatched through a separate class so the client-only handling
        // stays out of this entrypoint.
        r.playToClient(DebugUiPayload.TYPE, DebugUiPayload.CODEC,
                (p, ctx) -> NeoForgeClientPayloadHandler.handle(p));
        // Each lambda ignores the context and passes only the payload on.
        r.playToClient(OpenSetupPayload.TYPE, OpenSetupPayload.CODEC,
                (p, ctx) -> NeoForgeClientPayloadHandler.handle(p));
        r.playToClient(SetupResultPayload.TYPE, SetupResultPayload.CODEC,
                (p, ctx) -> NeoForgeClientPayloadHandler.handle(p));
        r.playToClient(InvitePayload.TYPE, InvitePayload.CODEC,
                (p, ctx) -> NeoForgeClientPayloadHandler.handle(p));
        r.playToClient(TeamSelectPayload.TYPE, TeamSelectPayload.CODEC,
                (p, ctx) -> NeoForgeClientPayloadHandler.handle(p));
        r.playToClient(OpenBattleSummaryPayload.TYPE, OpenBattleSummaryPayload.CODEC,
                (p, ctx) -> NeoForgeClientPayloadHandler.handle(p));
        r.playToClient(TeamSelectionStatePayload.TYPE, TeamSelectionStatePayload.CODEC,
                (p, ctx) -> NeoForgeClientPayloadHandler.handle(p));
        r.playToClient(WaitingPayload.TYPE, WaitingPayload.CODEC,
                (p, ctx) -> NeoForgeClientPayloadHandler.handle(p));
        r.playToClient(SessionClosedPayload.TYPE, SessionClosedPayload.CODEC,
                (p, ctx) -> NeoForgeClientPayloadHandler.handle(p));
    }
}
