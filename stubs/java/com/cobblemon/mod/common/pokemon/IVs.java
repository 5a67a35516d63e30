// Stand-in for Cobblemon's IVs: individual values 0-31 per stat, plus hyper-trained values that replace them in battle.
package com.cobblemon.mod.common.pokemon;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;

public class IVs extends PokemonStats {
    private static final int MAX_VALUE = 31;
    private final Map<Stat, Integer> hyperTrained = new LinkedHashMap<>();

    @Override protected int getDefaultValue() { return 0; }
    @Override protected int getMaxStatValue() { return MAX_VALUE; }

    public void setHyperTrainedIV(Stat stat, int value) { hyperTrained.put(stat, Math.max(0, Math.min(MAX_VALUE, value))); }

    /** The hyper-trained value when there is one, else the IV. */
    public int getEffectiveBattleIV(Stat stat) {
        Integer trained = hyperTrained.get(stat);
        return trained != null ? trained : getOrDefault(stat);
    }

    public static IVs createRandomIVs(Random random) {
        IVs ivs = new IVs();
        for (Stats stat : Stats.PERMANENT) ivs.set(stat, random.nextInt(MAX_VALUE + 1));
        return ivs;
    }

    public IVs copy() {
        IVs copy = new IVs();
        copy.stats.putAll(stats);
        copy.hyperTrained.putAll(hyperTrained);
        return copy;
    }
}
