/*
 * Carries a player's chosen party indices for a session. Unlike most payloads here, the session id
 * comes after the index list, so the reader and writer must keep that order.
 */
package com.dorribex.cobblecoop.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TeamChoicePayload(long sessionId, int[] indices) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TeamChoicePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cobblecoop", "team_choice"));
    public static final StreamCodec<FriendlyByteBuf, TeamChoicePayload> CODEC = StreamCodec.of(
            (buf, p) -> { PayloadLimits.writeCount(buf, p.indices().length, PayloadLimits.MAX_SELECTION, "team selection");
                for (int i : p.indices()) buf.writeVarInt(i);
                buf.writeLong(p.sessionId()); },
            buf -> { int length = PayloadLimits.readCount(buf, PayloadLimits.MAX_SELECTION, "team selection"); int[] indices = new int[length];
                for (int i = 0; i < length; i++) indices[i] = buf.readVarInt();
                // The long is read last to match the writer; reading it first would take the bytes
                // of the VarInt count as part of the session id.
                return new TeamChoicePayload(buf.readLong(), indices); });
    @Override public CustomPacketPayload.Type<TeamChoicePayload> type() { return TYPE; }
}
