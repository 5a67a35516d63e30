/*
 * Names a debug screen in a cobblecoop:debug_ui payload.
 */
package com.dorribex.cobblecoop.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DebugUiPayload(String screen) implements CustomPacketPayload {
  public static final Type<DebugUiPayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("cobblecoop", "debug_ui"));
  /**
   * Both directions cap the string at 32 characters: writeUtf throws when encoding a longer name,
   * and readUtf rejects a longer one when decoding.
   */
  public static final StreamCodec<FriendlyByteBuf, DebugUiPayload> CODEC = StreamCodec.of(
      (buf, payload) -> buf.writeUtf(payload.screen, 32),
      buf -> new DebugUiPayload(buf.readUtf(32)));

  @Override public Type<DebugUiPayload> type() { return TYPE; }
}
