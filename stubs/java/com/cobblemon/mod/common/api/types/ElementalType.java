// Stand-in for Cobblemon's ElementalType: a Pokemon/move type with its name and colour.
package com.cobblemon.mod.common.api.types;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class ElementalType {
    private final String name;
    private final String englishName;
    private final int hue;

    public ElementalType(String name, String englishName, int hue) {
        this.name = name;
        this.englishName = englishName;
        this.hue = hue;
    }

    /** Lower-case id, e.g. "fire". */
    public String getName() { return name; }
    public MutableComponent getDisplayName() {
        return Component.translatableWithFallback("cobblemon.type." + name, englishName);
    }
    public int getHue() { return hue; }
    public String showdownId() { return name; }

    @Override public String toString() { return name; }
}
