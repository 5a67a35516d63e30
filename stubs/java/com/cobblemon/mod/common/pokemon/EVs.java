// Stand-in for Cobblemon's EVs: effort values 0-252 per stat and 510 in total; add() is the gain entry point
// that posts EV_GAINED_EVENT_PRE.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokemon.EvGainedEvent;
import com.cobblemon.mod.common.api.pokemon.stats.EvSource;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;

public class EVs extends PokemonStats {
    private static final int MAX_STAT_VALUE = 252;
    private static final int MAX_TOTAL_VALUE = 510;

    @Override protected int getDefaultValue() { return 0; }
    @Override protected int getMaxStatValue() { return MAX_STAT_VALUE; }

    /**
     * Gains EVs in one stat from a source: posts EV_GAINED_EVENT_PRE (which may change or cancel the gain), then
     * adds as much as the per-stat and total limits allow. Returns the amount actually added.
     */
    public int add(Stat stat, int amount, EvSource source) {
        EvGainedEvent.Pre event = CobblemonEvents.EV_GAINED_EVENT_PRE.post(new EvGainedEvent.Pre(source.getPokemon(), stat, amount, source));
        if (event.isCanceled() || event.getAmount() <= 0) return 0;
        int current = stats.getOrDefault(stat, 0);
        int room = Math.min(MAX_STAT_VALUE - current, MAX_TOTAL_VALUE - total());
        int added = Math.max(0, Math.min(room, event.getAmount()));
        if (added > 0) stats.put(stat, current + added);
        return added;
    }

    public EVs copy() {
        EVs copy = new EVs();
        copy.stats.putAll(stats);
        return copy;
    }
}
