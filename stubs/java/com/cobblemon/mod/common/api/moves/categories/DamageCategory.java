// Stand-in for Cobblemon's DamageCategory: physical, special or status.
package com.cobblemon.mod.common.api.moves.categories;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class DamageCategory {
    private final String name;
    private final String englishName;

    public DamageCategory(String name, String englishName) {
        this.name = name;
        this.englishName = englishName;
    }

    /** Lower-case id: "physical", "special" or "status". */
    public String getName() { return name; }
    public MutableComponent getDisplayName() {
        return Component.translatableWithFallback("cobblemon.move.category." + name, englishName);
    }

    @Override public String toString() { return name; }
}
