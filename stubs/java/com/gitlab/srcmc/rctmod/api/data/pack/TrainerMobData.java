// Stand-in for RCT's TrainerMobData: one trainer's data-pack entry (name, team, loot table, texture, series, requirements, battle cooldown) and the checks RCT makes with it.
package com.gitlab.srcmc.rctmod.api.data.pack;

import com.gitlab.srcmc.rctapi.api.models.BagItemModel;
import com.gitlab.srcmc.rctapi.api.models.PokemonModel;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public final class TrainerMobData {
    private final String id;
    private final String name;
    private final List<PokemonModel> team;
    private final List<BagItemModel> bag;
    private final ResourceLocation lootTable;
    private final ResourceLocation texture;
    private final ResourceLocation battleTheme;
    private final List<String> series;
    private final List<String> requiredDefeats;
    private final List<String> requiredSeries;
    private final boolean completesSeries;
    private final int rewardLevelCap;
    private final int battleCooldownTicks;

    public TrainerMobData(String id, String name, List<PokemonModel> team, List<BagItemModel> bag,
            ResourceLocation lootTable, ResourceLocation texture, ResourceLocation battleTheme, List<String> series,
            List<String> requiredDefeats, List<String> requiredSeries, boolean completesSeries, int rewardLevelCap,
            int battleCooldownTicks) {
        this.id = id;
        this.name = name;
        this.team = List.copyOf(team);
        this.bag = List.copyOf(bag);
        this.lootTable = lootTable;
        this.texture = texture;
        this.battleTheme = battleTheme;
        this.series = List.copyOf(series);
        this.requiredDefeats = List.copyOf(requiredDefeats);
        this.requiredSeries = List.copyOf(requiredSeries);
        this.completesSeries = completesSeries;
        this.rewardLevelCap = rewardLevelCap;
        this.battleCooldownTicks = battleCooldownTicks;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public List<PokemonModel> getTeam() { return team; }
    public List<BagItemModel> getBag() { return bag; }
    /** The loot table rolled for each player who beats this trainer, or null for none. */
    public ResourceLocation getLootTableResource() { return lootTable; }
    public ResourceLocation getTextureResource() { return texture; }
    public ResourceLocation getBattleTheme() { return battleTheme; }
    public Stream<String> getSeries() { return series.stream(); }
    public boolean completesSeries() { return completesSeries; }
    /** The level cap a win over this trainer raises the player to (0: no raise). */
    public int getRewardLevelCap() { return rewardLevelCap; }
    public int getBattleCooldownTicks() { return battleCooldownTicks; }

    /** A trainer without series belongs to every series. */
    public boolean isOfSeries(String seriesId) {
        return series.isEmpty() || series.contains(seriesId);
    }

    /** The trainers that must have been defeated first and are not among the given ids. */
    public Stream<String> getMissingRequirements(Set<String> defeatedTrainerIds) {
        return requiredDefeats.stream().filter(required -> !defeatedTrainerIds.contains(required));
    }

    /** The series that must have been completed first and are not among the given ones. */
    public Stream<String> getMissingSeriesRequirements(Map<String, Integer> completedSeries) {
        return requiredSeries.stream().filter(required -> completedSeries.getOrDefault(required, 0) <= 0);
    }
}
