/*
 * Tells the receiver that a co-op session has ended, carrying the session id as an 8-byte long and
 * a reason key string.
 */
package com.dorribex.cobblecoop.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SessionClosedPayload(long sessionId, String reasonKey) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SessionClosedPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cobblecoop", "session_closed"));
    /**
     * The reason key is capped at MAX_IDENTIFIER_LENGTH (128) characters on both sides; a longer
     * string fails on encode and a longer incoming one fails on decode.
     */
    public static final StreamCodec<FriendlyByteBuf, SessionClosedPayload> CODEC = StreamCodec.of(
            (buf, payload) -> { buf.writeLong(payload.sessionId()); buf.writeUtf(payload.reasonKey(), PayloadLimits.MAX_IDENTIFIER_LENGTH); },
            buf -> new SessionClosedPayload(buf.readLong(), buf.readUtf(PayloadLimits.MAX_IDENTIFIER_LENGTH)));
    @Override public CustomPacketPayload.Type<SessionClosedPayload> type() { return TYPE; }
}
