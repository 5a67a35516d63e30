/*
 * Turns a battle setup (boss flag, team size and handicap settings) into one pipe-joined string
 * and back. encode writes a version tag and then sixteen integer fields in a fixed order, and
 * decode reads them back in that same order. Any change to the field order or count must change
 * both methods and TOKEN_COUNT together. decode reports malformed input by returning an empty
 * Optional rather than throwing.
 */
package com.dorribex.cobblecoop.client;

import com.dorribex.cobblecoop.core.model.HandicapSettings;

import java.util.Optional;

/** Pipe-separated, versioned encoding of a battle mode, team size and handicaps. */
record BattleSetupSelection(boolean boss, int size, HandicapSettings handicaps) {
    private static final String VERSION = "v1";
    /**
     * One version token plus sixteen value tokens; decode rejects any other count.
     */
    private static final int TOKEN_COUNT = 17;

    BattleSetupSelection {
        // A null handicaps argument becomes HandicapSettings.NONE, so encode can call its
        // accessors without null checks.
        handicaps = handicaps == null ? HandicapSettings.NONE : handicaps;
    }

    String encode() {
        return String.join("|", VERSION, boss ? "1" : "0", Integer.toString(size),
                Integer.toString(handicaps.teamReduction()), Integer.toString(handicaps.playerLevelPenalty()),
                Integer.toString(handicaps.npcLevelBoost()), Integer.toString(handicaps.maxBaseStats()),
                Integer.toString(handicaps.maxMoves()), Integer.toString(handicaps.startingHealthPercent()),
                Integer.toString(handicaps.movePpPercent()), Integer.toString(handicaps.flags()),
                Integer.toString(handicaps.onlyGeneration()), Integer.toString(handicaps.maxGeneration()),
                Integer.toString(handicaps.trainerPokemonRandomizer().wireId()),
                Integer.toString(handicaps.trainerMoveRandomizer().wireId()),
                Integer.toString(handicaps.trainerAbilityRandomizer().wireId()),
                Integer.toString(handicaps.trainerItemRandomizer().wireId()));
    }

    static Optional<BattleSetupSelection> decode(String encoded) {
        if (encoded == null || encoded.isBlank() || encoded.length() > 2048) return Optional.empty();
        // The limit of -1 keeps trailing empty tokens, so an empty last field still counts toward
        // the 17 and then fails integer parsing instead of shrinking the count.
        String[] parts = encoded.split("\\|", -1);
        if (parts.length != TOKEN_COUNT || !VERSION.equals(parts[0])) return Optional.empty();
        try {
            // Only the exact strings "1" and "0" are accepted; anything else throws and is turned
            // into an empty result below.
            boolean boss = switch (parts[1]) {
                case "1" -> true;
                case "0" -> false;
                default -> throw new IllegalArgumentException("mode");
            };
            int size = integer(parts[2]);
            // Only team sizes 3 and 6 are valid; any other parsed size is rejected.
            if (size != 3 && size != 6) return Optional.empty();
            HandicapSettings settings = HandicapSettings.fromWire(integer(parts[3]), integer(parts[4]),
                    integer(parts[5]), integer(parts[6]), integer(parts[7]), integer(parts[8]), integer(parts[9]),
                    integer(parts[10]), integer(parts[11]), integer(parts[12]), integer(parts[13]), integer(parts[14]),
                    integer(parts[15]), integer(parts[16]));
            // A null from fromWire is treated as rejected input.
            return settings == null ? Optional.empty() : Optional.of(new BattleSetupSelection(boss, size, settings));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    private static int integer(String text) {
        return Integer.parseInt(text);
    }
}
