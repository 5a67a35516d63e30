/*
 * Finds reward loot tables among data resources on each server reload and groups them by tier,
 * using the folder named under the rewards directory. `register` hooks `reload` into the
 * platform's reload events. `reload` lists the JSON files under the directory and turns each path
 * into a tier and loot table id through `parseLootTableId`. It then sorts and freezes each tier's
 * list and publishes them all in one assignment that `pools` reads. Before the first reload, every
 * tier maps to an empty list.
 */
package com.dorribex.cobblecoop.rewards;

import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.platform.CoopPlatforms;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public final class RewardPoolRegistry {
    static final String DIRECTORY = "loot_table/cobblecoop/rewards";
    private static final String RESOURCE_PREFIX = DIRECTORY + "/";
    private static final String JSON_EXTENSION = ".json";

    /**
     * Volatile, and replaced only as a whole immutable map, so readers on other threads see either
     * the old set of pools or the complete new one.
     */
    private static volatile Map<RewardTier, List<ResourceLocation>> pools = emptyPools();

    private RewardPoolRegistry() {
    }

    public static void register() {
        CoopPlatforms.get().registerServerReload("reward_pool_registry", RewardPoolRegistry::reload);
    }

    public static List<ResourceLocation> pools(RewardTier tier) {
        return pools.getOrDefault(tier, List.of());
    }

    public static void reload(ResourceManager resourceManager) {
        EnumMap<RewardTier, List<ResourceLocation>> discovered = mutableEmptyPools();
        // The listing filter only checks the extension; `parseLootTableId` checks the prefix and
        // extension again and drops paths that do not name a tier.
        resourceManager.listResources(DIRECTORY, location ->
                        location.getPath().endsWith(JSON_EXTENSION))
                .keySet()
                .forEach(resourceLocation -> parseLootTableId(resourceLocation)
                        .ifPresent(entry -> discovered.get(entry.tier()).add(entry.lootTableId())));

        EnumMap<RewardTier, List<ResourceLocation>> frozen = new EnumMap<>(RewardTier.class);
        for (RewardTier tier : RewardTier.values()) {
            List<ResourceLocation> ids = discovered.get(tier);
            // Sorting by the full id gives the same order on every reload, whatever order the
            // resource manager lists files in.
            ids.sort(Comparator.comparing(ResourceLocation::toString));
            frozen.put(tier, List.copyOf(ids));
            // An empty tier is logged as a warning but still gets an empty list, so lookups for it
            // return no pools rather than failing.
            if (ids.isEmpty()) {
                CobbleCoop.LOGGER.warn(
                        "No reward loot tables were found for tier {} under data/*/{}{}.",
                        tier.serializedName(),
                        RESOURCE_PREFIX,
                        tier.serializedName());
            }
        }
        pools = Map.copyOf(frozen);
        CobbleCoop.LOGGER.info(
                "Loaded {} automatic reward pool(s): {}.",
                frozen.values().stream().mapToInt(List::size).sum(),
                poolSummary(frozen));
    }

    /**
     * Example: namespace "x" with path "loot_table/cobblecoop/rewards/epic/gems.json" gives reward
     * path "epic/gems". If "epic" is a tier's serialized name, the result is that tier with id
     * x:cobblecoop/rewards/epic/gems.
     */
    static Optional<PoolEntry> parseLootTableId(ResourceLocation resourceLocation) {
        String path = resourceLocation.getPath();
        if (!path.startsWith(RESOURCE_PREFIX) || !path.endsWith(JSON_EXTENSION)) {
            return Optional.empty();
        }

        String rewardPath = path.substring(
                RESOURCE_PREFIX.length(),
                path.length() - JSON_EXTENSION.length());
        int separator = rewardPath.indexOf('/');
        // Rejects files placed directly in the rewards folder (no slash), an empty first segment
        // and a trailing slash; deeper nesting such as "epic/a/b" is accepted.
        if (separator <= 0 || separator == rewardPath.length() - 1) {
            return Optional.empty();
        }

        Optional<RewardTier> tier = RewardTier.fromSerializedName(rewardPath.substring(0, separator));
        if (tier.isEmpty()) {
            return Optional.empty();
        }

        // The id drops only the "loot_table/" folder and the extension, keeping the
        // "cobblecoop/rewards/<tier>/" part of the path.
        String lootTablePath = path.substring(
                "loot_table/".length(),
                path.length() - JSON_EXTENSION.length());
        return Optional.of(new PoolEntry(
                tier.get(),
                ResourceLocation.fromNamespaceAndPath(resourceLocation.getNamespace(), lootTablePath)));
    }

    private static Map<RewardTier, List<ResourceLocation>> emptyPools() {
        EnumMap<RewardTier, List<ResourceLocation>> empty = new EnumMap<>(RewardTier.class);
        for (RewardTier tier : RewardTier.values()) {
            empty.put(tier, List.of());
        }
        return Map.copyOf(empty);
    }

    private static EnumMap<RewardTier, List<ResourceLocation>> mutableEmptyPools() {
        EnumMap<RewardTier, List<ResourceLocation>> empty = new EnumMap<>(RewardTier.class);
        for (RewardTier tier : RewardTier.values()) {
            empty.put(tier, new ArrayList<>());
        }
        return empty;
    }

    private static String poolSummary(Map<RewardTier, List<ResourceLocation>> pools) {
        List<String> parts = new ArrayList<>();
        for (RewardTier tier : RewardTier.values()) {
            parts.add(tier.serializedName() + "=" + pools.get(tier).size());
        }
        return String.join(", ", parts);
    }

    record PoolEntry(RewardTier tier, ResourceLocation lootTableId) {
    }
}
