/*
 * Forwards each client-bound payload from the registrations in CobbleCoopNeoForge to the
 * CobbleCoopClient overload for that payload type. Keeping these calls in their own class means
 * the common entrypoint's lambdas name only this class, not the client code. There is one overload
 * per server-to-client payload, and each has the same one-line body.
 */
package com.dorribex.cobblecoop.neoforge;

import com.dorribex.cobblecoop.client.CobbleCoopClient;
import com.dorribex.cobblecoop.net.DebugUiPayload;
import com.dorribex.cobblecoop.net.InvitePayload;
import com.dorribex.cobblecoop.net.OpenBattleSummaryPayload;
import com.dorribex.cobblecoop.net.OpenSetupPayload;
import com.dorribex.cobblecoop.net.SessionClosedPayload;
import com.dorribex.cobblecoop.net.SetupResultPayload;
import com.dorribex.cobblecoop.net.TeamSelectPayload;
import com.dorribex.cobblecoop.net.TeamSelectionStatePayload;
import com.dorribex.cobblecoop.net.WaitingPayload;

/**
 * Client-side payload dispatch, used from the client-bound handlers registered in
 * {@link CobbleCoopNeoForge}; forwards each payload to {@link CobbleCoopClient}.
 */
final class NeoForgeClientPayloadHandler {
    /**
     * Has only static members and is never instantiated.
     */
    private NeoForgeClientPayloadHandler() {}

    /**
     * Overload resolution is static, so each lambda in CobbleCoopNeoForge binds to the method
     * whose parameter matches its payload type.
     */
    static void handle(DebugUiPayload p) { CobbleCoopClient.handle(p); }
    static void handle(OpenSetupPayload p) { CobbleCoopClient.handle(p); }
    static void handle(SetupResultPayload p) { CobbleCoopClient.handle(p); }
    static void handle(InvitePayload p) { CobbleCoopClient.handle(p); }
    static void handle(TeamSelectPayload p) { CobbleCoopClient.handle(p); }
    static void handle(OpenBattleSummaryPayload p) { CobbleCoopClient.handle(p); }
    static void handle(TeamSelectionStatePayload p) { CobbleCoopClient.handle(p); }
    static void handle(WaitingPayload p) { CobbleCoopClient.handle(p); }
    /**
     * A new client-bound payload needs an overload here as well as in CobbleCoopClient.
     */
    static void handle(SessionClosedPayload p) { CobbleCoopClient.handle(p); }
}
