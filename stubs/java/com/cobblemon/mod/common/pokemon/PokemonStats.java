// Stand-in for Cobblemon's PokemonStats: a value per stat (the base of IVs and EVs), with a default for unset stats.
package com.cobblemon.mod.common.pokemon;

import java.util.LinkedHashMap;
import java.util.Map;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;

public abstract class PokemonStats implements Iterable<Map.Entry<Stat, Integer>> {
    protected final Map<Stat, Integer> stats = new LinkedHashMap<>();

    /** Value of an unset stat. */
    protected abstract int getDefaultValue();

    /** Highest value one stat may hold. */
    protected abstract int getMaxStatValue();

    /** The stat's value, or the default when unset. Every reader of stat values goes through here. */
    public int getOrDefault(Stat stat) {
        Integer value = stats.get(stat);
        return value == null ? getDefaultValue() : value;
    }

    public void set(Stat stat, int value) { stats.put(stat, Math.max(0, Math.min(getMaxStatValue(), value))); }

    /** Sum of the six permanent stats as stored. */
    public int total() {
        int total = 0;
        for (Stats stat : Stats.PERMANENT) {
            Integer value = stats.get(stat);
            total += value == null ? getDefaultValue() : value;
        }
        return total;
    }

    @Override public java.util.Iterator<Map.Entry<Stat, Integer>> iterator() { return stats.entrySet().iterator(); }

    @Override public String toString() {
        StringBuilder text = new StringBuilder();
        for (Stats stat : Stats.PERMANENT) text.append(text.length() == 0 ? "" : "/").append(getOrDefault(stat));
        return text.toString();
    }
}
