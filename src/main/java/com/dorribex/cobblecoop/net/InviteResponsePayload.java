/*
 * Answers an invitation with the session id as a long and whether the player accepts, so the body
 * is 9 bytes. Encode and decode both follow the record component order.
 */
package com.dorribex.cobblecoop.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record InviteResponsePayload(long sessionId, boolean accept) implements CustomPacketPayload {
  public static final Type<InviteResponsePayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("cobblecoop", "invite_response"));
  public static final StreamCodec<FriendlyByteBuf, InviteResponsePayload> CODEC =
      StreamCodec.of((buf, payload) -> { buf.writeLong(payload.sessionId); buf.writeBoolean(payload.accept); },
          buf -> new InviteResponsePayload(buf.readLong(), buf.readBoolean()));

  @Override public Type<InviteResponsePayload> type() { return TYPE; }
}
