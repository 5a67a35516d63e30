/*
 * Ranks the five reward bag tiers by an index and a lowercase stored name. It also groups NPC
 * Trainer levels into four bands, each carrying default per-tier weights. Each band's weight lists
 * follow the tier order, so position i in a list belongs to the tier whose index is i.
 * fromSerializedName maps stored names back to tiers. usesLegacyDefaults lets callers spot a
 * weight list that still equals an older default set.
 */
package com.dorribex.cobblecoop.rewards;

import java.util.List;
import java.util.Optional;

public enum RewardTier {
    COMMON(0, "common"),
    UNCOMMON(1, "uncommon"),
    RARE(2, "rare"),
    EPIC(3, "epic"),
    LEGENDARY(4, "legendary");

    private final int index;
    private final String serializedName;

    RewardTier(int index, String serializedName) {
        this.index = index;
        this.serializedName = serializedName;
    }

    public int index() {
        return index;
    }

    public boolean atLeast(RewardTier other) {
        // A null argument gives false instead of throwing; equal tiers count, so
        // RARE.atLeast(RARE) is true.
        return other != null && index >= other.index;
    }

    public String serializedName() {
        return serializedName;
    }

    public static Optional<RewardTier> fromSerializedName(String name) {
        for (RewardTier tier : values()) {
            // The match is exact and case-sensitive; a null or unknown name falls through to an
            // empty result, because equals(null) is false.
            if (tier.serializedName().equals(name)) {
                return Optional.of(tier);
            }
        }
        return Optional.empty();
    }

    public enum LevelBand {
        LOW(0, "level1To25",
                List.of(7500, 2000, 480, 19, 1),
                List.of(75, 20, 5, 0, 0)),
        MID(1, "level26To50",
                List.of(3500, 4500, 1700, 290, 10),
                List.of(35, 45, 17, 3, 0)),
        HIGH(2, "level51To75",
                List.of(1000, 3500, 4000, 1400, 100),
                List.of(10, 35, 40, 14, 1)),
        ENDGAME(3, "level76To100",
                List.of(300, 1700, 4000, 3200, 800),
                List.of(3, 17, 40, 32, 8));

        private final int index;
        private final String configKey;
        private final List<Integer> defaultWeights;
        private final List<Integer> legacyDefaultWeights;

        LevelBand(int index, String configKey, List<Integer> defaultWeights,
                List<Integer> legacyDefaultWeights) {
            this.index = index;
            this.configKey = configKey;
            this.defaultWeights = defaultWeights;
            this.legacyDefaultWeights = legacyDefaultWeights;
        }

        public int index() {
            return index;
        }

        public String configKey() {
            return configKey;
        }

        public List<Integer> defaultWeights() {
            return defaultWeights;
        }

        public boolean usesLegacyDefaults(List<Integer> weights) {
            // List equality compares element by element, so only a list holding exactly these five
            // legacy values in this order matches; the current defaults do not.
            return legacyDefaultWeights.equals(weights);
        }
    }
}
