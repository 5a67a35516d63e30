// Stand-in for Minecraft's LootParams: the parameters of one loot roll, checked against a parameter set (nothing
// here reads them back).
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public final class LootParams {
    private LootParams() { }

    public static class Builder {
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) { }

        public <T> Builder withParameter(LootContextParam<T> param, T value) { params.put(param, value); return this; }
        public Builder withLuck(float value) { return this; }

        /** Fails as the game does when a parameter the set requires is missing. */
        public LootParams create(LootContextParamSet set) {
            for (LootContextParam<?> required : set.required()) {
                if (!params.containsKey(required)) {
                    throw new IllegalArgumentException("Missing required loot parameter " + required.name() + " for " + set.name());
                }
            }
            return new LootParams();
        }
    }
}
