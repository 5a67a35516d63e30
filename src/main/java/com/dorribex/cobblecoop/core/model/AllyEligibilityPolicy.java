/*
 * Holds a fixed set of boolean eligibility switches plus one clamped level margin, with a preset
 * that enables every switch and a check for whether all six switches are on.
 */
package com.dorribex.cobblecoop.core.model;

/** Ally eligibility rules enabled for CobbleCoop. */
public record AllyEligibilityPolicy(
        boolean blockPreviouslyDefeated,
        boolean blockAfterPreviousLoss,
        boolean requireCurrentSeries,
        boolean requireRequiredSeries,
        boolean requireDefeatedTrainers,
        boolean respectPlayerLevelCap,
        int maxLevelsAboveTrainer
) {
    /**
     * Preset with all six switches on and a margin of -1, the lowest value the constructor keeps.
     */
    public static final AllyEligibilityPolicy RCT_DEFAULTS = new AllyEligibilityPolicy(
            true,
            true,
            true,
            true,
            true,
            true,
            -1
    );

    public AllyEligibilityPolicy {
        // Clamps the margin into the range -1 to 100, so 250 becomes 100 and -7 becomes -1.
        maxLevelsAboveTrainer = Math.max(-1, Math.min(100, maxLevelsAboveTrainer));
    }

    /** Every RCT progression rule enabled. */
    public boolean keepsAllRctProgressionRules() {
        // The level margin is not consulted, so any margin passes as long as all six flags are
        // true.
        return blockPreviouslyDefeated
                && blockAfterPreviousLoss
                && requireCurrentSeries
                && requireRequiredSeries
                && requireDefeatedTrainers
                && respectPlayerLevelCap;
    }
}
