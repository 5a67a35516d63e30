/*
 * Sets the size caps and shared checks that the mod's payload codecs use on list lengths, so a
 * peer cannot make the decoder allocate or loop past a fixed bound. A failure while decoding
 * throws Netty's DecoderException and a failure while encoding throws EncoderException. Each
 * message names the field's label and the limit that was broken.
 */
package com.dorribex.cobblecoop.net;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import net.minecraft.network.FriendlyByteBuf;

final class PayloadLimits {
    static final int MAX_ROSTERS = 2;
    static final int MAX_PARTY_SIZE = 6;
    static final int MAX_SELECTION = 6;
    static final int MAX_MOVES = 4;
    static final int STAT_COUNT = 6;

    static final int MAX_TYPES = 4;
    static final int MAX_ASPECTS = 64;
    static final int MAX_NEARBY_PLAYERS = 1024;
    static final int MAX_NEARBY_TRAINERS = 64;
    static final int MAX_POLICY_VALUES = 32;

    static final int MAX_PLAYER_NAME_LENGTH = 64;
    static final int MAX_TRAINER_NAME_LENGTH = 256;
    static final int MAX_RESOURCE_ID_LENGTH = 512;
    static final int MAX_IDENTIFIER_LENGTH = 128;
    static final int MAX_ASPECT_LENGTH = 128;
    static final int MAX_ITEM_NAME_LENGTH = 256;

    private PayloadLimits() {
    }

    /**
     * Reads a VarInt length and rejects it before the caller allocates anything of that size; a
     * count of 7 against MAX_SELECTION (6) throws.
     */
    static int readCount(final FriendlyByteBuf buf, final int maxCount, final String label) {
        return requireDecodedCount(buf.readVarInt(), maxCount, label);
    }

    static int requireDecodedCount(final int count, final int maxCount, final String label) {
        if (count < 0 || count > maxCount) {
            throw new DecoderException("Invalid " + label + " count: " + count + " (maximum " + maxCount + ')');
        }
        return count;
    }

    /**
     * Both ends are inclusive: with minimum 1 and maximum 6, the values 1 and 6 pass while 0 and 7
     * throw.
     */
    static int requireDecodedRange(final int value, final int minimum, final int maximum, final String label) {
        if (value < minimum || value > maximum) {
            throw new DecoderException("Invalid " + label + ": " + value + " (expected " + minimum + " to " + maximum + ')');
        }
        return value;
    }

    /**
     * Checks the same bounds the reader enforces, so a list that is too long fails on the sending
     * side and is never put on the wire.
     */
    static void writeCount(final FriendlyByteBuf buf, final int count, final int maxCount, final String label) {
        if (count < 0 || count > maxCount) {
            throw new EncoderException("Invalid " + label + " count: " + count + " (maximum " + maxCount + ')');
        }
        buf.writeVarInt(count);
    }
}
