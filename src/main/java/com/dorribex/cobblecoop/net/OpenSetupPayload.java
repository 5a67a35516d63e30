/*
 * Sends the setup data for a session: the chosen trainer's name, the invite range, whether a
 * forced battle is allowed, the nearby players, and the nearby trainers with their party
 * summaries. A HandicapPolicy and a RewardPreviewPolicy follow. Each list is a count written
 * through PayloadLimits, followed by its entries, with the same caps on both sides: 1024 players
 * and 64 trainers. The decoder reads into locals in exactly the encoder's order and holds numeric
 * fields to fixed ranges before it builds the record.
 */
package com.dorribex.cobblecoop.net;

import com.dorribex.cobblecoop.core.model.HandicapPolicy;
import com.dorribex.cobblecoop.rewards.RewardPreviewPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenSetupPayload(long sessionId, String trainerName, int inviteRange,
    boolean forceBattleAllowed, List<Entry> players,
    List<TrainerEntry> trainers,
    HandicapPolicy handicapPolicy,
    RewardPreviewPolicy rewardPreview)
    implements CustomPacketPayload {
  public record Entry(UUID id, String name) { }
  /**
   * On decode, pokemonCount is held to 0 to 6, both levels to 1 to 100, and distance to 0 to 1024.
   */
  public record TrainerEntry(UUID id, String name, String texture,
      int pokemonCount, int minimumLevel, int maximumLevel, int distance,
      boolean selectable, String reasonKey) { }
  public static final Type<OpenSetupPayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("cobblecoop", "open_setup"));
  public static final StreamCodec<FriendlyByteBuf, OpenSetupPayload> CODEC =
      StreamCodec.of((buf, payload) -> {
        buf.writeLong(payload.sessionId);
        buf.writeUtf(payload.trainerName, 256);
        // The range is written as given, and the decoder holds it to 4 to 128.
        buf.writeVarInt(payload.inviteRange);
        buf.writeBoolean(payload.forceBattleAllowed);
        // Uses the same 1024 cap as the readCount call below, so sender and receiver agree on the
        // largest player list.
        PayloadLimits.writeCount(buf, payload.players.size(), 1024, "nearby player");
        for (Entry player : payload.players) {
          buf.writeUUID(player.id);
          buf.writeUtf(player.name, 64);
        }
        PayloadLimits.writeCount(buf, payload.trainers.size(), 64, "nearby trainer");
        for (TrainerEntry trainer : payload.trainers) {
          buf.writeUUID(trainer.id);
          buf.writeUtf(trainer.name, 256);
          buf.writeUtf(trainer.texture, 512);
          buf.writeVarInt(trainer.pokemonCount);
          buf.writeVarInt(trainer.minimumLevel);
          buf.writeVarInt(trainer.maximumLevel);
          buf.writeVarInt(trainer.distance);
          buf.writeBoolean(trainer.selectable);
          buf.writeUtf(trainer.reasonKey, 128);
        }
        // Both policies follow the trainer list. HandicapPolicy uses a static writer and
        // RewardPreviewPolicy an instance method, and their reads at the end of the decoder must
        // stay in this position.
        HandicapPolicy.write(
            buf, payload.handicapPolicy);
        payload.rewardPreview.write(buf);
      }, buf -> {
        long sessionId = buf.readLong();
        String trainerName = buf.readUtf(256);
        int inviteRange = PayloadLimits.requireDecodedRange(
            buf.readVarInt(), 4, 128, "invite range");
        boolean forceBattleAllowed = buf.readBoolean();
        int playerCount = PayloadLimits.readCount(buf, 1024, "nearby player");
        List<Entry> players = new ArrayList<>(playerCount);
        for (int index = 0; index < playerCount; index++) {
          players.add(new Entry(buf.readUUID(), buf.readUtf(64)));
        }
        int trainerCount = PayloadLimits.readCount(buf, 64, "nearby trainer");
        List<TrainerEntry> trainers = new ArrayList<>(trainerCount);
        for (int index = 0; index < trainerCount; index++) {
          // Arguments are evaluated left to right, matching the per-trainer write order: id, name,
          // texture, four varints, the selectable flag and the reason key.
          trainers.add(new TrainerEntry(buf.readUUID(), buf.readUtf(256),
              buf.readUtf(512),
              PayloadLimits.requireDecodedRange(buf.readVarInt(), 0, 6, "trainer party size"),
              PayloadLimits.requireDecodedRange(buf.readVarInt(), 1, 100, "trainer minimum level"),
              PayloadLimits.requireDecodedRange(buf.readVarInt(), 1, 100, "trainer maximum level"),
              PayloadLimits.requireDecodedRange(buf.readVarInt(), 0, 1024, "trainer distance"),
              buf.readBoolean(), buf.readUtf(128)));
        }
        return new OpenSetupPayload(sessionId, trainerName, inviteRange,
            forceBattleAllowed, players, trainers,
            HandicapPolicy.read(buf),
            RewardPreviewPolicy.read(buf));
      });

  @Override public Type<OpenSetupPayload> type() { return TYPE; }
}
