/*
 * Checks each network payload codec in two ways: valid values must survive encode and decode
 * unchanged, and out-of-limit values must be refused. Refusals happen either by the encoder
 * (EncoderException), by the decoder (DecoderException), or, for the policy readers, by
 * IllegalArgumentException. The written helpers build wire bytes directly or corrupt bytes a real
 * encoder produced, so reading-side checks are tested even where the writing side would refuse.
 * The roundTrip helper compares encoded bytes, so payloads holding arrays are checked without
 * relying on their equals.
 */
package com.dorribex.cobblecoop.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorribex.cobblecoop.core.model.HandicapPolicy;
import com.dorribex.cobblecoop.core.model.HandicapSettings;
import com.dorribex.cobblecoop.core.model.InteractionMode;
import com.dorribex.cobblecoop.rewards.RewardPreviewPolicy;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.junit.jupiter.api.Test;

/** Every payload codec round-trips, and the limits both sides share reject what they must. */
class PayloadCodecsTest {
    /**
     * Fixed UUIDs keep every encoded buffer identical from run to run, which the byte comparison
     * in roundTrip relies on.
     */
    private static final UUID A = new UUID(1, 2);
    private static final UUID B = new UUID(3, 4);
    /**
     * Moves many fields away from NONE so a round trip exercises each of them; it also serves as
     * the known-good input that later checks corrupt.
     */
    private static final HandicapSettings SETTINGS = HandicapSettings.NONE.withTeamReduction(1).withPlayerLevelPenalty(-1)
            .withSpeciesClause(true).withOnlyGeneration(3).withTrainerPokemonRandomizer(HandicapSettings.TrainerPokemonRandomizer.ON)
            .withTrainerMoveRandomizer(HandicapSettings.TrainerDataRandomizer.LEGAL)
            .withTrainerItemRandomizer(HandicapSettings.TrainerItemRandomizer.COMPETITIVE)
            .withTrainerIvMode(HandicapSettings.TrainerIvMode.COMPETITIVE).withTrainerEvMode(HandicapSettings.TrainerEvMode.ILLEGAL)
            .withAiDifficulty(HandicapSettings.AiDifficulty.STRATEGIC);

    private static FriendlyByteBuf buffer() {
        // Unpooled.buffer() grows as needed, so no size has to be guessed before encoding.
        return new FriendlyByteBuf(Unpooled.buffer());
    }

    private static FriendlyByteBuf written(Consumer<FriendlyByteBuf> writer) {
        // A no-op change, giving the bytes exactly as the writer produced them.
        return written(writer, raw -> { });
    }

    /** What the writer wrote, with the bytes then changed as another writer might have sent them. */
    private static FriendlyByteBuf written(Consumer<FriendlyByteBuf> writer, Consumer<ByteBuf> change) {
        ByteBuf raw = Unpooled.buffer();
        // Writer and returned buffer share raw, so the change sees the written bytes and its
        // absolute setByte or setDouble calls move no index.
        writer.accept(new FriendlyByteBuf(raw));
        change.accept(raw);
        return new FriendlyByteBuf(raw);
    }

    /** Encodes, decodes (consuming every byte) and encodes again to the same bytes; returns the decoded value. */
    private static <T> T roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T value) {
        ByteBuf raw = Unpooled.buffer();
        FriendlyByteBuf buf = new FriendlyByteBuf(raw);
        codec.encode(buf, value);
        // ByteBufUtil.getBytes copies the readable bytes without moving the reader index, so
        // decode still starts at the first byte.
        byte[] bytes = ByteBufUtil.getBytes(raw);
        T decoded = codec.decode(buf);
        // Zero bytes left proves the decoder read exactly what the encoder wrote, neither stopping
        // early nor reading past it.
        assertEquals(0, buf.readableBytes(), value.toString());
        ByteBuf again = Unpooled.buffer();
        codec.encode(new FriendlyByteBuf(again), decoded);
        // Re-encoding the decoded value must give identical bytes; for payloads holding int arrays
        // this is the real equality check.
        assertArrayEquals(bytes, ByteBufUtil.getBytes(again), value.toString());
        return decoded;
    }

    /**
     * The encoder accepts the value but the decoder must refuse it, so these limits exist only on
     * the reading side.
     */
    private static <T> void decodeFails(StreamCodec<FriendlyByteBuf, T> codec, T value) {
        FriendlyByteBuf buf = buffer();
        codec.encode(buf, value);
        assertThrows(DecoderException.class, () -> codec.decode(buf));
    }

    /**
     * Level and stats are the knobs the rejection tests vary; a five-entry stats array is refused
     * on encode, and level 0 on decode.
     */
    private static TeamSelectPayload teamSelect(int level, int[] stats) {
        var move = new TeamSelectPayload.MoveInfo("thunderbolt", "electric", 90.0, 100.0, 12, 15);
        var summary = new TeamSelectPayload.Summary(List.of("electric"), 30, 35, 900, 120, "Light Ball", "static", "timid",
                stats, new int[] {0, 4, 0, 252, 0, 252}, new int[] {31, 30, 29, 28, 27, 26}, List.of(move));
        var mon = new TeamSelectPayload.Mon("pikachu", List.of("shiny"), level, true, "", summary);
        return new TeamSelectPayload(5, 3, true, false, true, List.of(new TeamSelectPayload.Roster(A, "Alice", List.of(mon), new int[] {0}, true),
                new TeamSelectPayload.Roster(B, "Bob", List.of(), new int[0], false)));
    }

    /**
     * The inviteRange and pokemonCount parameters are what the rejection tests push out of range:
     * 200 and 7 fail to decode, while 32 and 2 are accepted.
     */
    private static OpenSetupPayload setup(int inviteRange, int pokemonCount) {
        return new OpenSetupPayload(6, "Leader Brock", inviteRange, true, List.of(new OpenSetupPayload.Entry(B, "Bob")),
                List.of(new OpenSetupPayload.TrainerEntry(A, "Youngster Joey", "rctmod:textures/joey.png", pokemonCount, 11, 12, 6,
                        false, "cobblecoop.setup.trainer_invalid.busy")), HandicapPolicy.DEFAULT, RewardPreviewPolicy.defaults(40));
    }

    @Test
    void everyPayloadRoundTrips() {
        assertEquals(new CancelSessionPayload(7), roundTrip(CancelSessionPayload.CODEC, new CancelSessionPayload(7)));
        assertEquals(new DebugUiPayload("setup"), roundTrip(DebugUiPayload.CODEC, new DebugUiPayload("setup")));
        var preference = new InteractionPreferencePayload(InteractionMode.RIGHT_CLICK, true);
        assertEquals(preference, roundTrip(InteractionPreferencePayload.CODEC, preference));
        var invite = new InvitePayload(3, A, "Alice", "Leader Brock", "a:b.png", "Lass Haley", "c:d.png", false, 6, SETTINGS);
        assertEquals(invite, roundTrip(InvitePayload.CODEC, invite));
        assertEquals(new InviteResponsePayload(4, true), roundTrip(InviteResponsePayload.CODEC, new InviteResponsePayload(4, true)));
        // Only roundTrip's byte checks apply here; the result is not compared with assertEquals.
        roundTrip(OpenBattleSummaryPayload.CODEC, new OpenBattleSummaryPayload(5, 3, SETTINGS, teamSelect(30, new int[] {35, 20, 15, 20, 15, 40})));
        assertEquals(setup(32, 2), roundTrip(OpenSetupPayload.CODEC, setup(32, 2)));
        var closed = new SessionClosedPayload(8, "cobblecoop.msg.trainer_gone");
        assertEquals(closed, roundTrip(SessionClosedPayload.CODEC, closed));
        // Covers the optional second UUID both absent (null) and present; the boolean argument is
        // true exactly in the null case.
        for (UUID second : new UUID[] {null, B}) {
            var choice = new SetupChoicePayload(9, second == null, 3, A, second, SETTINGS);
            assertEquals(choice, roundTrip(SetupChoicePayload.CODEC, choice));
        }
        var result = new SetupResultPayload(10, false, "cobblecoop.setup.invalid.team_size");
        assertEquals(result, roundTrip(SetupResultPayload.CODEC, result));
        // The array field is compared with assertArrayEquals instead of comparing whole payloads.
        assertArrayEquals(new int[] {2, 0}, roundTrip(TeamChoicePayload.CODEC, new TeamChoicePayload(11, new int[] {2, 0})).indices());
        assertEquals(12, roundTrip(TeamDraftPayload.CODEC, new TeamDraftPayload(12, new int[] {1})).sessionId());
        roundTrip(TeamSelectPayload.CODEC, teamSelect(30, new int[] {35, 20, 15, 20, 15, 40}));
        var state = new TeamSelectionStatePayload(13, List.of(new TeamSelectionStatePayload.PlayerState(A, true, new int[] {0, 2})));
        assertArrayEquals(new int[] {0, 2}, roundTrip(TeamSelectionStatePayload.CODEC, state).players().getFirst().selection());
        assertEquals(new WaitingPayload(14), roundTrip(WaitingPayload.CODEC, new WaitingPayload(14)));
    }

    @Test
    void codecsRejectBadInput() {
        // 129 characters, a length the SetupResultPayload encoder refuses.
        String long129 = "k".repeat(129);
        // Oversized strings fail on the writing side, and on the reading side when another writer sent them.
        assertThrows(EncoderException.class, () -> SetupResultPayload.CODEC.encode(buffer(), new SetupResultPayload(1, true, long129)));
        assertThrows(EncoderException.class, () -> DebugUiPayload.CODEC.encode(buffer(), new DebugUiPayload("s".repeat(33))));
        // Writing with the general 32767 limit bypasses the payload's own string limit, imitating
        // another writer; the decoder must still refuse 33 characters.
        assertThrows(DecoderException.class, () -> DebugUiPayload.CODEC.decode(written(b -> b.writeUtf("s".repeat(33), 32767))));
        // Counts over the shared limits, negative counts, and values outside the accepted ranges.
        assertThrows(EncoderException.class, () -> TeamChoicePayload.CODEC.encode(buffer(), new TeamChoicePayload(1, new int[7])));
        // A buffer holding only the varint -1 must fail to decode as a TeamDraftPayload.
        assertThrows(DecoderException.class, () -> TeamDraftPayload.CODEC.decode(written(b -> b.writeVarInt(-1))));
        assertThrows(DecoderException.class, () -> TeamChoicePayload.CODEC.decode(written(b -> b.writeVarInt(7))));
        var state = new TeamSelectionStatePayload.PlayerState(A, false, new int[0]);
        // Three player states, even with empty selections, are more than the encoder accepts.
        assertThrows(EncoderException.class, () -> TeamSelectionStatePayload.CODEC.encode(buffer(),
                new TeamSelectionStatePayload(1, List.of(state, state, state))));
        assertThrows(EncoderException.class, () -> TeamSelectPayload.CODEC.encode(buffer(), teamSelect(30, new int[5])));
        decodeFails(TeamSelectPayload.CODEC, teamSelect(0, new int[6]));
        decodeFails(OpenSetupPayload.CODEC, setup(200, 2));
        decodeFails(OpenSetupPayload.CODEC, setup(32, 7));
        decodeFails(InvitePayload.CODEC, new InvitePayload(1, A, "A", "B", "c", "", "", true, 7, SETTINGS));
        decodeFails(OpenBattleSummaryPayload.CODEC, new OpenBattleSummaryPayload(1, 11, SETTINGS, teamSelect(5, new int[6])));
        // Mode id 9 does not throw; the test expects it to read as SNEAK_RIGHT_CLICK.
        assertEquals(InteractionMode.SNEAK_RIGHT_CLICK, InteractionPreferencePayload.CODEC.decode(written(b -> {
            b.writeVarInt(9);
            b.writeBoolean(false);
        })).mode());

        // Handicap settings: only valid settings are written; another version, unknown flags or ids are refused.
        assertThrows(EncoderException.class, () -> HandicapSettingsStreamCodec.write(buffer(), null));
        // Team reduction 3 is refused on write, while the 1 in SETTINGS is accepted.
        assertThrows(EncoderException.class, () -> HandicapSettingsStreamCodec.write(buffer(), HandicapSettings.NONE.withTeamReduction(3)));
        FriendlyByteBuf valid = written(b -> HandicapSettingsStreamCodec.write(b, SETTINGS), raw -> raw.setByte(0, 2));
        assertThrows(DecoderException.class, () -> HandicapSettingsStreamCodec.read(valid));
        // Three cases: an unknown flag bit, two AI flags set together, and id 7 in the eleventh
        // field. Each must fail on read.
        for (int[] wire : new int[][] {{1 << 20, 0}, {HandicapSettings.FLAG_COMPETITIVE_AI | HandicapSettings.FLAG_STRATEGIC_AI, 0}, {0, 7}}) {
            FriendlyByteBuf bad = written(b -> {
                b.writeVarInt(HandicapSettingsStreamCodec.VERSION);
                // The same fourteen values are written each time, except wire[0] in the eighth
                // position and wire[1] in the eleventh, so each case differs from a shared
                // baseline in those fields only.
                for (int value : new int[] {0, 0, 0, 0, 0, 100, 100, wire[0], 0, 0, wire[1], 0, 0, 0}) b.writeVarInt(value);
            });
            assertThrows(DecoderException.class, () -> HandicapSettingsStreamCodec.read(bad));
        }

        // The policies inside the setup payload: value counts 1..32, known option rules, preview values in range.
        assertThrows(IllegalArgumentException.class, () -> HandicapPolicy.read(written(b -> b.writeVarInt(33))));
        // A value count of 0 is refused, matching the 1..32 range.
        assertThrows(IllegalArgumentException.class, () -> HandicapPolicy.read(written(b -> b.writeVarInt(0))));
        // Overwrites the last byte of the default policy with 3, which the reader must refuse as
        // an unknown option rule.
        FriendlyByteBuf policy = written(b -> HandicapPolicy.write(b, HandicapPolicy.DEFAULT),
                raw -> raw.setByte(raw.writerIndex() - 1, 3));
        assertThrows(IllegalArgumentException.class, () -> HandicapPolicy.read(policy));
        // Byte 1 of the defaults(40) encoding is set to 0; the reader must refuse it. These fixed
        // offsets depend on that policy's field layout.
        FriendlyByteBuf level = written(b -> RewardPreviewPolicy.defaults(40).write(b), raw -> raw.setByte(1, 0));
        assertThrows(IllegalArgumentException.class, () -> RewardPreviewPolicy.read(level));
        // setDouble writes eight bytes starting at offset 3, putting NaN where the reader expects
        // an in-range number.
        FriendlyByteBuf notANumber = written(b -> RewardPreviewPolicy.defaults(40).write(b), raw -> raw.setDouble(3, Double.NaN));
        assertThrows(IllegalArgumentException.class, () -> RewardPreviewPolicy.read(notANumber));
    }
}
