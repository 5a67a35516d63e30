/*
 * Uses the same wire layout as the team choice payload under its own payload type: a bounded
 * count, the VarInt indices, then the session id as a trailing long.
 */
package com.dorribex.cobblecoop.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TeamDraftPayload(long sessionId, int[] indices) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TeamDraftPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cobblecoop", "team_draft"));
    public static final StreamCodec<FriendlyByteBuf, TeamDraftPayload> CODEC = StreamCodec.of(
            (buf, p) -> { PayloadLimits.writeCount(buf, p.indices().length, PayloadLimits.MAX_SELECTION, "team draft");
                for (int i : p.indices()) buf.writeVarInt(i);
                buf.writeLong(p.sessionId()); },
            buf -> { int length = PayloadLimits.readCount(buf, PayloadLimits.MAX_SELECTION, "team draft"); int[] indices = new int[length];
                for (int i = 0; i < length; i++) indices[i] = buf.readVarInt();
                return new TeamDraftPayload(buf.readLong(), indices); });
    @Override public CustomPacketPayload.Type<TeamDraftPayload> type() { return TYPE; }
}
