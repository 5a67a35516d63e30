/*
 * Holds one winner's reward inputs; the compact constructor clamps team level to 1–100, prior
 * victories to at least 0, and relevance and repeat multiplier to 0–1.
 */
package com.dorribex.cobblecoop.rewards;

/**
 * Relevance and duplicate-farming state for one participant.
 */
public record PlayerRewardState(
        int teamLevel,
        int previousVictories,
        double levelRelevance,
        double repeatMultiplier) {
    /** Full reward chance for the first eligible victory. */
    public static final PlayerRewardState FULL = new PlayerRewardState(1, 0, 1.0D, 1.0D);

    public PlayerRewardState {
        teamLevel = Math.max(1, Math.min(100, teamLevel));
        previousVictories = Math.max(0, previousVictories);
        levelRelevance = clamp(levelRelevance);
        repeatMultiplier = clamp(repeatMultiplier);
    }

    /**
     * Relevance 0.5 and repeat multiplier 0.6 give a 0.3 chance.
     */
    public double rewardChance() {
        return levelRelevance * repeatMultiplier;
    }

    private static double clamp(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
