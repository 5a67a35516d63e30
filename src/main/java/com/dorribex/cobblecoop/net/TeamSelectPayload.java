/*
 * Encodes the full team-selection state for a session: three rule flags, the required selection
 * size, and up to two player rosters. Each roster holds Mon entries with detailed summaries. write
 * and read walk this nested structure in the same order (header, rosters, then each entry's
 * fields) and use PayloadLimits to bound every list and string. The nested records MoveInfo,
 * Summary, Mon and Roster are the decoded shape, and their int arrays travel as VarInt lists that
 * begin with their length.
 */
package com.dorribex.cobblecoop.net;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TeamSelectPayload(long sessionId, int size, boolean speciesClause,
                                boolean uniqueTypeCombinations, boolean noSharedTypes,
                                List<Roster> rosters) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TeamSelectPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("cobblecoop", "team_select"));
    public static final StreamCodec<FriendlyByteBuf, TeamSelectPayload> CODEC = StreamCodec.of(
        TeamSelectPayload::write, TeamSelectPayload::read);

    /**
     * Writes the header first and then each roster's id, name, ready flag, selection and party;
     * size is not range-checked here, but read accepts only 1 to 6, so a sender must stay within
     * that range.
     */
    static void write(final FriendlyByteBuf buf, final TeamSelectPayload p) {
            buf.writeLong(p.sessionId()); buf.writeVarInt(p.size());
            buf.writeBoolean(p.speciesClause()); buf.writeBoolean(p.uniqueTypeCombinations());
            buf.writeBoolean(p.noSharedTypes());
            // Rosters are capped at MAX_ROSTERS (2); a third roster makes encoding throw
            // EncoderException.
            PayloadLimits.writeCount(buf, p.rosters().size(), PayloadLimits.MAX_ROSTERS, "team roster");
            for (Roster r : p.rosters()) {
                buf.writeUUID(r.playerId()); buf.writeUtf(r.playerName(), PayloadLimits.MAX_PLAYER_NAME_LENGTH); buf.writeBoolean(r.ready());
                writeInts(buf, r.selection(), PayloadLimits.MAX_SELECTION, "roster selection");
                PayloadLimits.writeCount(buf, r.party().size(), PayloadLimits.MAX_PARTY_SIZE, "roster party");
                for (Mon m : r.party()) writeMon(buf, m);
            }
    }

    /**
     * Mirrors write field by field and checks as it goes, so a malformed packet throws
     * DecoderException at the first bad count, range or string length and no payload is returned.
     */
    static TeamSelectPayload read(final FriendlyByteBuf buf) {
                // Size is accepted only from 1 to MAX_PARTY_SIZE; for example, a size of 0 or 7
                // throws.
                long sessionId = buf.readLong(); int size = PayloadLimits.requireDecodedRange(buf.readVarInt(), 1, PayloadLimits.MAX_PARTY_SIZE, "selection size"); boolean speciesClause = buf.readBoolean(), uniqueCombinations = buf.readBoolean(),
                        noSharedTypes = buf.readBoolean();
                // Every count is checked before its ArrayList is created, so the initial capacity
                // never goes past the limit.
                int rosterCount = PayloadLimits.readCount(buf, PayloadLimits.MAX_ROSTERS, "team roster"); List<Roster> rosters = new ArrayList<>(rosterCount);
                for (int i = 0; i < rosterCount; i++) {
                    UUID playerId = buf.readUUID(); String name = buf.readUtf(PayloadLimits.MAX_PLAYER_NAME_LENGTH);
                    boolean ready = buf.readBoolean(); int[] selection = readInts(buf, PayloadLimits.MAX_SELECTION, "roster selection");
                    int partyCount = PayloadLimits.readCount(buf, PayloadLimits.MAX_PARTY_SIZE, "roster party"); List<Mon> party = new ArrayList<>(partyCount);
                    for (int j = 0; j < partyCount; j++) party.add(readMon(buf));
                    // Roster's constructor takes party before selection, the reverse of wire
                    // order, so the locals are put back together here.
                    rosters.add(new Roster(playerId, name, party, selection, ready));
                }
                return new TeamSelectPayload(sessionId, size, speciesClause, uniqueCombinations, noSharedTypes, rosters);
    }

    /**
     * Order of each entry: species, level, aspects, selectable flag, restriction key, then the
     * summary's types, four health and experience VarInts, held item, ability, nature, the three
     * six-value arrays and last the moves; readMon depends on this exact sequence.
     */
    private static void writeMon(final FriendlyByteBuf buf, final Mon m) {
        buf.writeUtf(m.species(), PayloadLimits.MAX_IDENTIFIER_LENGTH); buf.writeVarInt(m.level());
        PayloadLimits.writeCount(buf, m.aspects().size(), PayloadLimits.MAX_ASPECTS, "Pokemon aspect");
        for (String a : m.aspects()) buf.writeUtf(a, PayloadLimits.MAX_ASPECT_LENGTH);
        // restrictionKey, and heldItem below, are written with no presence flag, so they must be
        // non-null.
        buf.writeBoolean(m.selectable()); buf.writeUtf(m.restrictionKey(), PayloadLimits.MAX_IDENTIFIER_LENGTH);
                Summary s = m.summary();
                PayloadLimits.writeCount(buf, s.types().size(), PayloadLimits.MAX_TYPES, "Pokemon type");
                for (String t : s.types()) buf.writeUtf(t, PayloadLimits.MAX_IDENTIFIER_LENGTH);
                buf.writeVarInt(s.currentHealth()); buf.writeVarInt(s.maxHealth());
                buf.writeVarInt(s.experience()); buf.writeVarInt(s.experienceToNextLevel());
                buf.writeUtf(s.heldItem(), PayloadLimits.MAX_ITEM_NAME_LENGTH);
                buf.writeUtf(s.ability(), PayloadLimits.MAX_IDENTIFIER_LENGTH); buf.writeUtf(s.nature(), PayloadLimits.MAX_IDENTIFIER_LENGTH);
                // stats, evs and ivs must each hold exactly STAT_COUNT (6) values, or encoding
                // throws.
                writeFixedInts(buf, s.stats(), PayloadLimits.STAT_COUNT, "Pokemon stats");
                writeFixedInts(buf, s.evs(), PayloadLimits.STAT_COUNT, "Pokemon EVs");
                writeFixedInts(buf, s.ivs(), PayloadLimits.STAT_COUNT, "Pokemon IVs");
                PayloadLimits.writeCount(buf, s.moves().size(), PayloadLimits.MAX_MOVES, "Pokemon move");
                for (MoveInfo move : s.moves()) {
                    buf.writeUtf(move.name(), PayloadLimits.MAX_IDENTIFIER_LENGTH); buf.writeUtf(move.type(), PayloadLimits.MAX_IDENTIFIER_LENGTH);
                    // Power and accuracy are sent as 8-byte doubles, while the PP values are
                    // VarInts.
                    buf.writeDouble(move.power()); buf.writeDouble(move.accuracy());
                    buf.writeVarInt(move.currentPp()); buf.writeVarInt(move.maxPp());
                }
    }

    private static Mon readMon(final FriendlyByteBuf buf) {
                String species = buf.readUtf(PayloadLimits.MAX_IDENTIFIER_LENGTH);
                // Level is range-checked only here on decode, from 1 to 100 inclusive, so a level
                // of 0 or 101 throws DecoderException.
                int level = PayloadLimits.requireDecodedRange(buf.readVarInt(), 1, 100, "Pokemon level");
                int aspectCount = PayloadLimits.readCount(buf, PayloadLimits.MAX_ASPECTS, "Pokemon aspect"); List<String> aspects = new ArrayList<>(aspectCount);
                for (int i = 0; i < aspectCount; i++) aspects.add(buf.readUtf(PayloadLimits.MAX_ASPECT_LENGTH)); boolean selectable = buf.readBoolean();
                String restrictionKey = buf.readUtf(PayloadLimits.MAX_IDENTIFIER_LENGTH); int typeCount = PayloadLimits.readCount(buf, PayloadLimits.MAX_TYPES, "Pokemon type");
                List<String> types = new ArrayList<>(typeCount); for (int i = 0; i < typeCount; i++) types.add(buf.readUtf(PayloadLimits.MAX_IDENTIFIER_LENGTH));
                // The health and experience values are read as plain VarInts, with no bounds.
                int currentHealth = buf.readVarInt(), maxHealth = buf.readVarInt(), experience = buf.readVarInt(), expToNext = buf.readVarInt();
                String held = buf.readUtf(PayloadLimits.MAX_ITEM_NAME_LENGTH), ability = buf.readUtf(PayloadLimits.MAX_IDENTIFIER_LENGTH), nature = buf.readUtf(PayloadLimits.MAX_IDENTIFIER_LENGTH);
                int[] stats = readFixedInts(buf, PayloadLimits.STAT_COUNT, "Pokemon stats"), evs = readFixedInts(buf, PayloadLimits.STAT_COUNT, "Pokemon EVs"),
                        ivs = readFixedInts(buf, PayloadLimits.STAT_COUNT, "Pokemon IVs");
                int moveCount = PayloadLimits.readCount(buf, PayloadLimits.MAX_MOVES, "Pokemon move"); List<MoveInfo> moves = new ArrayList<>(moveCount);
                // Arguments inside the MoveInfo constructor are evaluated left to right, which
                // matches the writer's order: name, type, power, accuracy, current PP, max PP.
                for (int i = 0; i < moveCount; i++) moves.add(new MoveInfo(buf.readUtf(PayloadLimits.MAX_IDENTIFIER_LENGTH),
                        buf.readUtf(PayloadLimits.MAX_IDENTIFIER_LENGTH), buf.readDouble(), buf.readDouble(), buf.readVarInt(), buf.readVarInt()));
                // Mon's constructor takes aspects before level, unlike the wire order, so this
                // call reorders the locals.
                return new Mon(species, aspects, level, selectable, restrictionKey, new Summary(types, currentHealth, maxHealth,
                        experience, expToNext, held, ability, nature, stats, evs, ivs, moves));
    }

    /**
     * Variable-length counterpart of writeFixedInts: any length from 0 to maxCount is allowed.
     */
    private static void writeInts(final FriendlyByteBuf buf, final int[] values, final int maxCount, final String label) {
        PayloadLimits.writeCount(buf, values.length, maxCount, label);
        for (int value : values) buf.writeVarInt(value);
    }

    // Fixed-size arrays still carry their length so the reader can validate it.
    private static void writeFixedInts(final FriendlyByteBuf buf, final int[] values, final int expectedCount, final String label) {
        // A wrong length is rejected before any byte of this array is written.
        if (values.length != expectedCount) throw new EncoderException("Invalid " + label + " count: " + values.length + " (expected " + expectedCount + ')');
        buf.writeVarInt(values.length);
        for (int value : values) buf.writeVarInt(value);
    }

    private static int[] readInts(final FriendlyByteBuf buf, final int maxCount, final String label) {
        int count = PayloadLimits.readCount(buf, maxCount, label); int[] values = new int[count];
        for (int i = 0; i < count; i++) values[i] = buf.readVarInt();
        return values;
    }

    /**
     * Two checks: readCount first rejects negative counts and counts above expectedCount with a
     * "maximum" message, then the equality test rejects shorter ones; with STAT_COUNT 6, a count
     * of 9 fails the first check and 5 fails the second.
     */
    private static int[] readFixedInts(final FriendlyByteBuf buf, final int expectedCount, final String label) {
        int count = PayloadLimits.readCount(buf, expectedCount, label);
        if (count != expectedCount) throw new DecoderException("Invalid " + label + " count: " + count + " (expected " + expectedCount + ')');
        int[] values = new int[count];
        for (int i = 0; i < count; i++) values[i] = buf.readVarInt();
        return values;
    }

    public record MoveInfo(String name, String type, double power, double accuracy, int currentPp, int maxPp) {}
    /**
     * The three int arrays must each hold STAT_COUNT values; the codec enforces that length on
     * both encode and decode.
     */
    public record Summary(List<String> types, int currentHealth, int maxHealth, int experience, int experienceToNextLevel, String heldItem,
                          String ability, String nature, int[] stats, int[] evs, int[] ivs, List<MoveInfo> moves) {}
    public record Mon(String species, List<String> aspects, int level, boolean selectable, String restrictionKey, Summary summary) {}
    /**
     * The codec limits selection to MAX_SELECTION ints and party to MAX_PARTY_SIZE entries.
     */
    public record Roster(UUID playerId, String playerName, List<Mon> party, int[] selection, boolean ready) {}
    @Override public CustomPacketPayload.Type<TeamSelectPayload> type() { return TYPE; }
}
