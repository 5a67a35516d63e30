/*
 * Carries a player's setup choices for a session: the boss flag, the size, the partner, an
 * optional secondary trainer and the handicap settings. The handicap block is written last, by
 * HandicapSettingsStreamCodec, and is read back last, so the two sides stay in the same order.
 */
package com.dorribex.cobblecoop.net;

import com.dorribex.cobblecoop.core.model.HandicapSettings;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetupChoicePayload(long sessionId, boolean boss, int size, UUID partner,
                                 UUID secondaryTrainer, HandicapSettings handicaps) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetupChoicePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cobblecoop", "setup_choice"));
    /**
     * The decoder's constructor arguments are evaluated left to right, which keeps the reads in
     * wire order; the ternary reads a UUID only when the flag just before it was true.
     */
    public static final StreamCodec<FriendlyByteBuf, SetupChoicePayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeLong(p.sessionId());
                buf.writeBoolean(p.boss());
                buf.writeVarInt(p.size());
                buf.writeUUID(p.partner());
                // A boolean presence flag comes before the secondary trainer so that null can be
                // sent; partner has no flag and must be non-null when encoding.
                buf.writeBoolean(p.secondaryTrainer() != null);
                if (p.secondaryTrainer() != null) buf.writeUUID(p.secondaryTrainer());
                HandicapSettingsStreamCodec.write(buf, p.handicaps());
            },
            buf -> new SetupChoicePayload(buf.readLong(), buf.readBoolean(), buf.readVarInt(), buf.readUUID(),
                    buf.readBoolean() ? buf.readUUID() : null, HandicapSettingsStreamCodec.read(buf)));
    @Override public CustomPacketPayload.Type<SetupChoicePayload> type() { return TYPE; }
}
