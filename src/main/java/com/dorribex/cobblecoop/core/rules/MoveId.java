package com.dorribex.cobblecoop.core.rules;

/** Move identifier, normalised to its Showdown id. */
public record MoveId(String showdownId) {
    /**
     * Normalising here means every MoveId holds the Showdown form; a null id becomes "" and
     * valid() then reports false.
     */
    public MoveId {
        showdownId = RuleIds.showdown(showdownId);
    }

    public static MoveId of(String id) { return new MoveId(id); }

    /**
     * False for null, blank, or input with no ASCII letters or digits.
     */
    public boolean valid() { return !showdownId.isBlank(); }
}
