/*
 * Describes the optional handicaps for a co-op battle as an immutable record of four numeric
 * settings and six bans. For network transfer the bans pack into a bit mask. fromWire rebuilds a
 * record from wire values and accepts it only if every flag bit is known and valid() passes. The
 * with methods return copies with one component changed. restrictionKey checks one Pokemon against
 * the bans and stat cap, while the remaining methods derive a team size, a level cap and counts.
 */
package com.dorribex.cobblecoop;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.Locale;
import java.util.Set;

public record HandicapSettings(int teamReduction, int playerLevelPenalty, int npcLevelBoost,
        int maxBaseStats, boolean banBagItems, boolean banHeldItems, boolean speciesClause,
        boolean banLegendaries, boolean banMythicals, boolean banUltraBeasts) {
    /**
     * All zero and false; it passes valid() and activeCount() gives 0.
     */
    public static final HandicapSettings NONE = new HandicapSettings(0, 0, 0, 0,
            false, false, false, false, false, false);
    public static final int FLAG_BAG_ITEMS = 1;
    public static final int FLAG_HELD_ITEMS = 2;
    public static final int FLAG_SPECIES_CLAUSE = 4;
    public static final int FLAG_LEGENDARIES = 8;
    public static final int FLAG_MYTHICALS = 16;
    public static final int FLAG_ULTRA_BEASTS = 32;
    /**
     * The OR of all six flag values: 1+2+4+8+16+32.
     */
    private static final int KNOWN_FLAGS = 63;

    /**
     * Only fixed steps pass: team reduction 0 to 2, penalty and boost 0, 5, 10 or 15, and
     * base-stat cap 0 or 450 to 600 in steps of 50. Zero means off for each numeric setting, and
     * the boolean components are not checked.
     */
    public boolean valid() {
        return teamReduction >= 0 && teamReduction <= 2
                && oneOf(playerLevelPenalty, 0, 5, 10, 15)
                && oneOf(npcLevelBoost, 0, 5, 10, 15)
                && oneOf(maxBaseStats, 0, 600, 550, 500, 450);
    }

    /**
     * Never below one: a request of 2 with reduction 2 gives 1, not 0.
     */
    public int effectiveTeamSize(int requestedSize) {
        return Math.max(1, requestedSize - teamReduction);
    }

    public int playerLevelCap(int highestNpcLevel) {
        // No penalty means no cap. Otherwise the cap is the highest NPC level minus the penalty,
        // floored at 1: 50 with penalty 10 gives 40, and 8 with penalty 10 gives 1.
        return playerLevelPenalty == 0 ? Integer.MAX_VALUE : Math.max(1, highestNpcLevel - playerLevelPenalty);
    }

    /**
     * Counts nonzero numeric settings and true bans, so the result ranges from 0 to 10.
     */
    public int activeCount() {
        int count = 0;
        count += teamReduction == 0 ? 0 : 1; count += playerLevelPenalty == 0 ? 0 : 1;
        count += npcLevelBoost == 0 ? 0 : 1; count += maxBaseStats == 0 ? 0 : 1;
        count += banBagItems ? 1 : 0; count += banHeldItems ? 1 : 0; count += speciesClause ? 1 : 0;
        count += banLegendaries ? 1 : 0; count += banMythicals ? 1 : 0; count += banUltraBeasts ? 1 : 0;
        return count;
    }

    /**
     * Inverse of the decoding in fromWire; for example, held items plus legendaries gives 2 | 8 =
     * 10.
     */
    public int flags() {
        int flags = 0;
        flags |= banBagItems ? FLAG_BAG_ITEMS : 0;
        flags |= banHeldItems ? FLAG_HELD_ITEMS : 0;
        flags |= speciesClause ? FLAG_SPECIES_CLAUSE : 0;
        flags |= banLegendaries ? FLAG_LEGENDARIES : 0;
        flags |= banMythicals ? FLAG_MYTHICALS : 0;
        flags |= banUltraBeasts ? FLAG_ULTRA_BEASTS : 0;
        return flags;
    }

    public static HandicapSettings fromWire(int teamReduction, int playerLevelPenalty, int npcLevelBoost,
            int maxBaseStats, int flags) {
        // Any bit outside the six known flags, such as 64, rejects the whole value.
        if ((flags & ~KNOWN_FLAGS) != 0) return null;
        HandicapSettings settings = new HandicapSettings(teamReduction, playerLevelPenalty, npcLevelBoost,
                maxBaseStats, (flags & FLAG_BAG_ITEMS) != 0, (flags & FLAG_HELD_ITEMS) != 0,
                (flags & FLAG_SPECIES_CLAUSE) != 0, (flags & FLAG_LEGENDARIES) != 0,
                (flags & FLAG_MYTHICALS) != 0, (flags & FLAG_ULTRA_BEASTS) != 0);
        return settings.valid() ? settings : null;
    }

    /** Returns an empty string when eligible, otherwise the language key naming the first restriction. */
    public String restrictionKey(Pokemon pokemon, int highestNpcLevel) {
        // Checks run in this order and the first match wins, so a fainted Pokemon reports fainted
        // even if it also breaks a ban. Bag items and the species clause are not checked in this
        // method.
        if (pokemon.isFainted()) return "cobblecoop.handicap.restricted.fainted";
        if (banHeldItems && !pokemon.heldItem().method_7960()) return "cobblecoop.handicap.restricted.held_item";
        Set<String> labels = pokemon.getSpecies().getLabels();
        if (banLegendaries && hasLabel(labels, "legendary")) return "cobblecoop.handicap.restricted.legendary";
        if (banMythicals && hasLabel(labels, "mythical")) return "cobblecoop.handicap.restricted.mythical";
        if (banUltraBeasts && hasLabel(labels, "ultra_beast")) return "cobblecoop.handicap.restricted.ultra_beast";
        if (maxBaseStats > 0) {
            // Sums every base stat of the species; only a total strictly above the cap is
            // rejected, so a total equal to it passes.
            int total = pokemon.getSpecies().getBaseStats().values().stream().mapToInt(Integer::intValue).sum();
            if (total > maxBaseStats) return "cobblecoop.handicap.restricted.base_stats";
        }
        return "";
    }

    /**
     * Each with method copies all components and replaces one; the result is not passed through
     * valid().
     */
    public HandicapSettings withTeamReduction(int value) {
        return new HandicapSettings(value, playerLevelPenalty, npcLevelBoost, maxBaseStats,
                banBagItems, banHeldItems, speciesClause, banLegendaries, banMythicals, banUltraBeasts);
    }

    public HandicapSettings withPlayerLevelPenalty(int value) {
        return new HandicapSettings(teamReduction, value, npcLevelBoost, maxBaseStats,
                banBagItems, banHeldItems, speciesClause, banLegendaries, banMythicals, banUltraBeasts);
    }

    public HandicapSettings withNpcLevelBoost(int value) {
        return new HandicapSettings(teamReduction, playerLevelPenalty, value, maxBaseStats,
                banBagItems, banHeldItems, speciesClause, banLegendaries, banMythicals, banUltraBeasts);
    }

    public HandicapSettings withMaxBaseStats(int value) {
        return new HandicapSettings(teamReduction, playerLevelPenalty, npcLevelBoost, value,
                banBagItems, banHeldItems, speciesClause, banLegendaries, banMythicals, banUltraBeasts);
    }

    public HandicapSettings withBanBagItems(boolean value) {
        return new HandicapSettings(teamReduction, playerLevelPenalty, npcLevelBoost, maxBaseStats,
                value, banHeldItems, speciesClause, banLegendaries, banMythicals, banUltraBeasts);
    }

    public HandicapSettings withBanHeldItems(boolean value) {
        return new HandicapSettings(teamReduction, playerLevelPenalty, npcLevelBoost, maxBaseStats,
                banBagItems, value, speciesClause, banLegendaries, banMythicals, banUltraBeasts);
    }

    public HandicapSettings withSpeciesClause(boolean value) {
        return new HandicapSettings(teamReduction, playerLevelPenalty, npcLevelBoost, maxBaseStats,
                banBagItems, banHeldItems, value, banLegendaries, banMythicals, banUltraBeasts);
    }

    public HandicapSettings withBanLegendaries(boolean value) {
        return new HandicapSettings(teamReduction, playerLevelPenalty, npcLevelBoost, maxBaseStats,
                banBagItems, banHeldItems, speciesClause, value, banMythicals, banUltraBeasts);
    }

    public HandicapSettings withBanMythicals(boolean value) {
        return new HandicapSettings(teamReduction, playerLevelPenalty, npcLevelBoost, maxBaseStats,
                banBagItems, banHeldItems, speciesClause, banLegendaries, value, banUltraBeasts);
    }

    public HandicapSettings withBanUltraBeasts(boolean value) {
        return new HandicapSettings(teamReduction, playerLevelPenalty, npcLevelBoost, maxBaseStats,
                banBagItems, banHeldItems, speciesClause, banLegendaries, banMythicals, value);
    }

    private static boolean hasLabel(Set<String> labels, String expected) {
        // Each label is lower-cased with Locale.ROOT before the exact comparison, so "Legendary"
        // matches "legendary"; expected must already be lower case.
        return labels.stream().anyMatch(label -> expected.equals(label.toLowerCase(Locale.ROOT)));
    }

    private static boolean oneOf(int value, int... allowed) {
        // A linear scan that returns false when no allowed values are given.
        for (int candidate : allowed) if (value == candidate) return true;
        return false;
    }
}
