/*
 * Carries an invitation to a session: its id, the host's UUID and name, two trainer names and
 * textures, a boss flag, the team size and the handicap settings. Strings are written and read
 * with matching caps of 64, 256 and 512 characters. The handicaps go last, through the versioned
 * HandicapSettingsStreamCodec.
 */
package com.dorribex.cobblecoop.net;

import com.dorribex.cobblecoop.core.model.HandicapSettings;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record InvitePayload(long sessionId, UUID hostId, String hostName,
    String primaryTrainerName, String primaryTrainerTexture,
    String secondaryTrainerName, String secondaryTrainerTexture, boolean boss, int size,
    HandicapSettings handicaps) implements CustomPacketPayload {
  public static final Type<InvitePayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("cobblecoop", "invite"));
  public static final StreamCodec<FriendlyByteBuf, InvitePayload> CODEC =
      StreamCodec.of((buf, payload) -> {
        buf.writeLong(payload.sessionId); buf.writeUUID(payload.hostId);
        buf.writeUtf(payload.hostName, 64);
        buf.writeUtf(payload.primaryTrainerName, 256);
        buf.writeUtf(payload.primaryTrainerTexture, 512);
        buf.writeUtf(payload.secondaryTrainerName, 256);
        buf.writeUtf(payload.secondaryTrainerTexture, 512);
        buf.writeBoolean(payload.boss); buf.writeVarInt(payload.size);
        // The size is written as given, but decoding holds it to 3 to 6 through
        // PayloadLimits.requireDecodedRange. The handicaps must pass valid() or write throws.
        HandicapSettingsStreamCodec.write(buf, payload.handicaps);
      }, buf -> new InvitePayload(buf.readLong(), buf.readUUID(), buf.readUtf(64),
          buf.readUtf(256), buf.readUtf(512), buf.readUtf(256), buf.readUtf(512),
          buf.readBoolean(),
          PayloadLimits.requireDecodedRange(buf.readVarInt(), 3, 6, "battle team size"),
          HandicapSettingsStreamCodec.read(buf)));

  @Override public Type<InvitePayload> type() { return TYPE; }
}
