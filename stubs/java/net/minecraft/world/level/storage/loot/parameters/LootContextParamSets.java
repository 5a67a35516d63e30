// Stand-in for Minecraft's LootContextParamSets.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

/**
 * Sets list only required parameters, not the game's optional ones.
 */
public final class LootContextParamSets {
    public static final LootContextParamSet CHEST = new LootContextParamSet("chest", Set.of(LootContextParams.ORIGIN));
    public static final LootContextParamSet ENTITY = new LootContextParamSet("entity",
            Set.of(LootContextParams.THIS_ENTITY, LootContextParams.ORIGIN, LootContextParams.DAMAGE_SOURCE));

    private LootContextParamSets() {}
}
