/*
 * Carries what a battle summary screen needs: the session id, a countdown, the handicap settings
 * and a TeamSelectPayload selection. Handicaps and selection reuse their own static write and read
 * methods, so this codec only fixes their order.
 */
package com.dorribex.cobblecoop.net;

import com.dorribex.cobblecoop.core.model.HandicapSettings;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenBattleSummaryPayload(long sessionId, int countdownSeconds,
    HandicapSettings handicaps, TeamSelectPayload selection) implements CustomPacketPayload {
  public static final Type<OpenBattleSummaryPayload> TYPE = new Type<>(
      ResourceLocation.fromNamespaceAndPath("cobblecoop", "battle_summary"));
  public static final StreamCodec<FriendlyByteBuf, OpenBattleSummaryPayload> CODEC =
      StreamCodec.of((buf, payload) -> {
        // The countdown is written as given, and the decoder holds it to 1 to 10 seconds.
        buf.writeLong(payload.sessionId); buf.writeVarInt(payload.countdownSeconds);
        HandicapSettingsStreamCodec.write(buf, payload.handicaps);
        TeamSelectPayload.write(buf, payload.selection);
      }, buf -> new OpenBattleSummaryPayload(
          buf.readLong(),
          PayloadLimits.requireDecodedRange(buf.readVarInt(), 1, 10, "battle countdown"),
          HandicapSettingsStreamCodec.read(buf), TeamSelectPayload.read(buf)));

  @Override public Type<OpenBattleSummaryPayload> type() { return TYPE; }
}
