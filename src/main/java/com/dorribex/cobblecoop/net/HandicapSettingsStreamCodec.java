/*
 * Encodes HandicapSettings as a version number followed by fourteen varints: ten numeric fields,
 * then the wire ids of the four randomizers. read undoes write field for field. Both sides must
 * keep that order, since nothing on the wire names a field.
 */
package com.dorribex.cobblecoop.net;

import com.dorribex.cobblecoop.core.model.HandicapSettings;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import net.minecraft.network.FriendlyByteBuf;

final class HandicapSettingsStreamCodec {
  /**
   * Changing the field list or their order needs a new value here. A peer with a different version
   * then fails to decode instead of reading shifted fields.
   */
  static final int VERSION = 1;

  private HandicapSettingsStreamCodec() { }

  static void write(FriendlyByteBuf buf, HandicapSettings settings) {
    // Null or invalid settings stop encoding with an exception, so only settings that pass valid()
    // reach the wire.
    if (settings == null || !settings.valid()) {
      throw new EncoderException("Cannot encode invalid handicap settings");
    }
    buf.writeVarInt(VERSION);
    buf.writeVarInt(settings.teamReduction());
    buf.writeVarInt(settings.playerLevelPenalty());
    buf.writeVarInt(settings.npcLevelBoost());
    buf.writeVarInt(settings.maxBaseStats());
    buf.writeVarInt(settings.maxMoves());
    buf.writeVarInt(settings.startingHealthPercent());
    buf.writeVarInt(settings.movePpPercent());
    buf.writeVarInt(settings.flags());
    buf.writeVarInt(settings.onlyGeneration());
    buf.writeVarInt(settings.maxGeneration());
    buf.writeVarInt(settings.trainerPokemonRandomizer().wireId());
    buf.writeVarInt(settings.trainerMoveRandomizer().wireId());
    buf.writeVarInt(settings.trainerAbilityRandomizer().wireId());
    buf.writeVarInt(settings.trainerItemRandomizer().wireId());
  }

  static HandicapSettings read(FriendlyByteBuf buf) {
    int version = buf.readVarInt();
    if (version != VERSION) {
      throw new DecoderException("Unsupported handicap settings version: " + version);
    }
    // Java evaluates arguments left to right, so these reads consume the fields in write order.
    // fromWire returns null when the values do not form valid settings.
    HandicapSettings settings = HandicapSettings.fromWire(buf.readVarInt(), buf.readVarInt(),
        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
        buf.readVarInt(), buf.readVarInt());
    if (settings == null) {
      throw new DecoderException("Invalid handicap settings");
    }
    return settings;
  }
}
