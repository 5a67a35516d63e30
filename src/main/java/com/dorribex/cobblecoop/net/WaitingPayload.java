/*
 * Carries only a session id, encoded as a single 8-byte long with no checks on either side; what
 * it signals comes from its payload type, cobblecoop:waiting.
 */
package com.dorribex.cobblecoop.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WaitingPayload(long sessionId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<WaitingPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cobblecoop", "waiting"));
    public static final StreamCodec<FriendlyByteBuf, WaitingPayload> CODEC = StreamCodec.of(
            (buf, p) -> buf.writeLong(p.sessionId()), buf -> new WaitingPayload(buf.readLong()));
    @Override public CustomPacketPayload.Type<WaitingPayload> type() { return TYPE; }
}
