package com.dorribex.cobblecoop.core.battle;

import java.util.Locale;
import java.util.Optional;

/**
 * Showdown request slot id of the shape {@code p<side><slot>}, with the slot limited to a–c.
 * Anything after a colon is ignored; other shapes are rejected.
 */
record BattleSlotId(String value, String side, char position) {
    /**
     * Trims, lowercases and drops any ":" suffix, so " P2B: Pikachu" gives value "p2b", side "p2"
     * and position 'b'. Only a single side digit is accepted.
     */
    static Optional<BattleSlotId> parse(String candidate) {
        String normalized = candidate == null ? "" : candidate.trim().toLowerCase(Locale.ROOT);
        int colon = normalized.indexOf(':');
        if (colon >= 0) normalized = normalized.substring(0, colon).trim();
        if (!normalized.matches("p\\d[a-c]")) return Optional.empty();
        return Optional.of(new BattleSlotId(normalized, normalized.substring(0, 2), normalized.charAt(2)));
    }

    static String valueOf(String candidate) {
        return parse(candidate).map(BattleSlotId::value).orElse("");
    }

    /**
     * Also accepts a bare side such as "p1", which parse rejects. Null or unmatched input gives
     * "".
     */
    static String sideOf(String candidate) {
        if (candidate == null) return "";
        String normalized = candidate.trim().toLowerCase(Locale.ROOT);
        int colon = normalized.indexOf(':');
        if (colon >= 0) normalized = normalized.substring(0, colon).trim();
        if (normalized.matches("p\\d")) return normalized;
        return parse(normalized).map(BattleSlotId::side).orElse("");
    }
}
