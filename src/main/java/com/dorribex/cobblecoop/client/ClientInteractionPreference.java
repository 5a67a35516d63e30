/*
 * Sends the client's activation mode and debug flag to the server, skipping the send when the same
 * pair was already sent since the last reset. If the payload type can't be sent, nothing is
 * recorded, so a later call tries again. reset clears this memory so the next send goes out
 * whenever the channel allows.
 */
package com.dorribex.cobblecoop.client;

import com.dorribex.cobblecoop.config.CobbleCoopClientConfig;
import com.dorribex.cobblecoop.core.model.InteractionMode;
import com.dorribex.cobblecoop.net.InteractionPreferencePayload;
import com.dorribex.cobblecoop.platform.CoopClientPlatforms;

final class ClientInteractionPreference {
    private static InteractionMode lastSent;
    private static boolean lastDebugMode;
    private static boolean sent;

    private ClientInteractionPreference() {
    }

    static void send() {
        InteractionMode mode = CobbleCoopClientConfig.activationMode();
        boolean debugMode = CobbleCoopClientConfig.debugMode();
        if ((sent && mode == lastSent && debugMode == lastDebugMode)
                || !CoopClientPlatforms.get().canSend(InteractionPreferencePayload.TYPE)) {
            return;
        }
        CoopClientPlatforms.get().send(
                new InteractionPreferencePayload(mode, debugMode));
        lastSent = mode;
        lastDebugMode = debugMode;
        sent = true;
    }

    static void reset() {
        lastSent = null;
        lastDebugMode = false;
        sent = false;
    }
}
