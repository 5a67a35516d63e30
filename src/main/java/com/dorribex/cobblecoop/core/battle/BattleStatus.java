/*
 * Maps Showdown status ids to major status conditions. Normalized input matches either a
 * spelled-out name or a short code. Empty input gives NONE, and anything unrecognized gives
 * UNKNOWN.
 */
package com.dorribex.cobblecoop.core.battle;

enum BattleStatus {
    NONE(""),
    BURN("brn"),
    PARALYSIS("par"),
    SLEEP("slp"),
    POISON("psn"),
    BAD_POISON("tox"),
    FREEZE("frz"),
    /**
     * Shares an empty id with NONE; the empty-id skip at the lookup loop keeps either from being
     * matched by id.
     */
    UNKNOWN("");

    private final String showdownId;

    BattleStatus(String showdownId) {
        this.showdownId = showdownId;
    }

    String showdownId() {
        return showdownId;
    }

    static BattleStatus fromShowdown(String id) {
        String normalized = BattleEffect.normalize(id);
        if (normalized.isEmpty()) return NONE;
        // Spelled-out forms are tried first: "frozen" gives FREEZE and "badlypoisoned" gives
        // BAD_POISON.
        BattleStatus known = switch (normalized) {
            case "burn" -> BURN;
            case "paralysis", "paralyzed" -> PARALYSIS;
            case "sleep", "asleep" -> SLEEP;
            case "poison", "poisoned" -> POISON;
            case "toxic", "badlypoisoned" -> BAD_POISON;
            case "freeze", "frozen" -> FREEZE;
            default -> null;
        };
        if (known != null) return known;
        // Falls back to the short codes, so "tox" gives BAD_POISON. An id such as "confused"
        // matches nothing and becomes UNKNOWN.
        for (BattleStatus status : values()) {
            if (!status.showdownId.isEmpty() && status.showdownId.equals(normalized)) return status;
        }
        return UNKNOWN;
    }
}
