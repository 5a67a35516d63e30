// Stand-in for Minecraft's ReloadableServerRegistries: the loot tables of the data packs, by id.
package net.minecraft.server;

import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Holds only loot tables, copied from a map given at construction.
 */
public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    public static final class Holder {
        private final Map<ResourceLocation, LootTable> lootTables;

        public Holder(Map<ResourceLocation, LootTable> lootTables) { this.lootTables = Map.copyOf(lootTables); }

        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.getOrDefault(key.location(), LootTable.EMPTY);
        }
    }
}
