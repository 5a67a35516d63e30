/*
 * Reports whether a player's setup choice for a session was accepted, together with a reason key
 * string.
 */
package com.dorribex.cobblecoop.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetupResultPayload(long sessionId, boolean accepted, String reasonKey) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetupResultPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cobblecoop", "setup_result"));
    public static final StreamCodec<FriendlyByteBuf, SetupResultPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeLong(p.sessionId());
                buf.writeBoolean(p.accepted());
                // The reason key is written in every case, including when accepted is true, so it
                // must be a non-null string of at most 128 characters.
                buf.writeUtf(p.reasonKey(), PayloadLimits.MAX_IDENTIFIER_LENGTH);
            },
            buf -> new SetupResultPayload(buf.readLong(), buf.readBoolean(),
                    buf.readUtf(PayloadLimits.MAX_IDENTIFIER_LENGTH)));
    @Override public CustomPacketPayload.Type<SetupResultPayload> type() { return TYPE; }
}
