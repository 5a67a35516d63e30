/*
 * Holds client-side data for each session in two static maps: the peer participant and the latest
 * team-selection state. Entries are replaced for each session id, removed by forget when a session
 * closes, and wiped by clear on disconnect.
 */
package com.dorribex.cobblecoop.client;

import com.dorribex.cobblecoop.net.TeamSelectionStatePayload;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;

/** Client-local peer and team-selection state, keyed by session id. */
final class CoopClientSessionState {
    private static final Map<Long, Participant> PEERS = new HashMap<>();
    private static final Map<Long, TeamSelectionStatePayload> TEAM_STATES = new HashMap<>();

    private CoopClientSessionState() {
    }

    static void remember(long sessionId, UUID id, String name) {
        // Only one peer is kept per session; a later call replaces the earlier one.
        PEERS.put(sessionId, new Participant(id, name));
    }

    static void rememberOnline(long sessionId, Minecraft minecraft, String name) {
        // Looks up the name in the connection's player list. It falls back to offlineId when there
        // is no connection or the name isn't listed.
        PlayerInfo info = minecraft.getConnection() == null
                ? null : minecraft.getConnection().getPlayerInfo(name);
        remember(sessionId, info == null ? offlineId(name)
                : info.getProfile().getId(), name);
    }

    static Participant peer(long sessionId) {
        return PEERS.get(sessionId);
    }

    static void rememberTeamState(TeamSelectionStatePayload payload) {
        TEAM_STATES.put(payload.sessionId(), payload);
    }

    static TeamSelectionStatePayload teamState(long sessionId) {
        return TEAM_STATES.get(sessionId);
    }

    static void forget(long sessionId) {
        PEERS.remove(sessionId);
        TEAM_STATES.remove(sessionId);
    }

    static void clear() {
        PEERS.clear();
        TEAM_STATES.clear();
    }

    /** Name-based UUID used when the player has no entry in the connection's player list. */
    static UUID offlineId(String name) {
        // Deterministic: the same name always gives the same name-based UUID.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name)
                .getBytes(StandardCharsets.UTF_8));
    }

    record Participant(UUID id, String name) {
    }
}
