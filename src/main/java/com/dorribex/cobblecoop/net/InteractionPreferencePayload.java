/*
 * Sends an interaction mode and a debug flag under cobblecoop:interaction_preference.
 */
package com.dorribex.cobblecoop.net;

import com.dorribex.cobblecoop.core.model.InteractionMode;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record InteractionPreferencePayload(InteractionMode mode, boolean debugMode)
    implements CustomPacketPayload {
  public static final Type<InteractionPreferencePayload> TYPE = new Type<>(
      ResourceLocation.fromNamespaceAndPath("cobblecoop", "interaction_preference"));
  public static final StreamCodec<FriendlyByteBuf, InteractionPreferencePayload> CODEC =
      StreamCodec.of((buf, payload) -> {
        // The mode travels as its wireId varint, not as a name. Decoding maps it back through
        // InteractionMode.fromWire before it reads the boolean that follows.
        buf.writeVarInt(payload.mode.wireId());
        buf.writeBoolean(payload.debugMode);
      }, buf -> new InteractionPreferencePayload(InteractionMode.fromWire(buf.readVarInt()),
          buf.readBoolean()));

  @Override public Type<InteractionPreferencePayload> type() { return TYPE; }
}
