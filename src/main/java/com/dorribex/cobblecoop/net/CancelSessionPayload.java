/*
 * Carries a single session id as a custom payload under cobblecoop:cancel_session. The codec
 * writes and reads just one long, so the message body is 8 bytes.
 */
package com.dorribex.cobblecoop.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CancelSessionPayload(long sessionId) implements CustomPacketPayload {
  public static final Type<CancelSessionPayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("cobblecoop", "cancel_session"));
  public static final StreamCodec<FriendlyByteBuf, CancelSessionPayload> CODEC =
      StreamCodec.of((buf, payload) -> buf.writeLong(payload.sessionId),
          buf -> new CancelSessionPayload(buf.readLong()));

  @Override public Type<CancelSessionPayload> type() { return TYPE; }
}
