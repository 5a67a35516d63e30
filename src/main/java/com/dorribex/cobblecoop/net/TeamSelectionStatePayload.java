/*
 * Carries, for a session, each player's id, ready flag and selection indices, with no party data.
 * The session id comes first, then a count of player states capped at MAX_ROSTERS (2). Each state
 * writes its id, its ready flag and a bounded list of indices, and the decoder reads them back in
 * the same order.
 */
package com.dorribex.cobblecoop.net;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TeamSelectionStatePayload(long sessionId, List<PlayerState> players) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TeamSelectionStatePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cobblecoop", "team_selection_state"));
    public static final StreamCodec<FriendlyByteBuf, TeamSelectionStatePayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeLong(payload.sessionId());
                // A third player state throws EncoderException here, and the decoder enforces the
                // same cap of 2.
                PayloadLimits.writeCount(buf, payload.players().size(), PayloadLimits.MAX_ROSTERS, "player state");
                for (PlayerState p : payload.players()) {
                    buf.writeUUID(p.playerId()); buf.writeBoolean(p.ready());
                    PayloadLimits.writeCount(buf, p.selection().length, PayloadLimits.MAX_SELECTION, "player selection");
                    for (int i : p.selection()) buf.writeVarInt(i);
                }
            },
            buf -> {
                long sessionId = buf.readLong();
                int count = PayloadLimits.readCount(buf, PayloadLimits.MAX_ROSTERS, "player state");
                List<PlayerState> states = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    UUID id = buf.readUUID(); boolean ready = buf.readBoolean();
                    // A selection of more than 6 entries is rejected before the array is
                    // allocated; an empty selection is allowed.
                    int selectionCount = PayloadLimits.readCount(buf, PayloadLimits.MAX_SELECTION, "player selection");
                    int[] selection = new int[selectionCount];
                    for (int j = 0; j < selectionCount; j++) selection[j] = buf.readVarInt();
                    states.add(new PlayerState(id, ready, selection));
                }
                return new TeamSelectionStatePayload(sessionId, states);
            });
    /**
     * selection is a plain int array, so record equality compares the array references, not their
     * contents.
     */
    public record PlayerState(UUID playerId, boolean ready, int[] selection) {}
    @Override public CustomPacketPayload.Type<TeamSelectionStatePayload> type() { return TYPE; }
}
