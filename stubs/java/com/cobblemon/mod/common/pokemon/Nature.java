// Stand-in for Cobblemon's Nature: raises one stat by 10% and lowers another (neutral natures change nothing).
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;

import net.minecraft.resources.ResourceLocation;

public class Nature {
    private final ResourceLocation name;
    private final Stat increasedStat;
    private final Stat decreasedStat;

    public Nature(ResourceLocation name, Stat increasedStat, Stat decreasedStat) {
        this.name = name;
        this.increasedStat = increasedStat;
        this.decreasedStat = decreasedStat;
    }

    public ResourceLocation getName() { return name; }

    /** 1.1 for the raised stat, 0.9 for the lowered one, 1.0 otherwise. */
    public double multiplier(Stat stat) {
        if (increasedStat == decreasedStat) return 1.0;
        if (stat == increasedStat) return 1.1;
        if (stat == decreasedStat) return 0.9;
        return 1.0;
    }

    @Override public String toString() { return name.getPath(); }
}
