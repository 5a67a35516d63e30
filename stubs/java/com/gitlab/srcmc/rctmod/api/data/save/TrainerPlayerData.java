// Stand-in for RCT's TrainerPlayerData: one player's trainer progress (current and completed series, defeated trainers) and the level cap and loot luck that follow from it.
package com.gitlab.srcmc.rctmod.api.data.save;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class TrainerPlayerData {
    private final int baseLevelCap;
    private final String currentSeries;
    private final Map<String, Integer> completedSeries = new HashMap<>();
    private final Map<String, Integer> defeats = new HashMap<>();
    private int levelCap;

    public TrainerPlayerData(String startSeries, int baseLevelCap) {
        this.currentSeries = startSeries == null ? "" : startSeries;
        this.baseLevelCap = baseLevelCap;
        this.levelCap = baseLevelCap;
    }

    public String getCurrentSeries() { return currentSeries; }

    /** Series id to how often the player completed it. */
    public Map<String, Integer> getCompletedSeries() { return Collections.unmodifiableMap(completedSeries); }

    public Set<String> getDefeatedTrainerIds() { return Collections.unmodifiableSet(new LinkedHashSet<>(defeats.keySet())); }

    /** The highest level the player's Pokemon may have to battle trainers. */
    public int getLevelCap() { return levelCap; }

    /**
     * Loot luck for trainer loot: the player's own luck, given in tenths, as a loot table luck
     * value.
     */
    public float getBonusLuck(int luckTenths) {
        return luckTenths / 10f;
    }

    /** Records a win over a trainer; a trainer that rewards a higher level cap raises it. */
    public void addProgressDefeat(String trainerId, int rewardLevelCap) {
        defeats.merge(trainerId, 1, Integer::sum);
        levelCap = Math.max(levelCap, Math.max(baseLevelCap, rewardLevelCap));
    }

    public void completeSeries(String series) {
        completedSeries.merge(series, 1, Integer::sum);
    }
}
