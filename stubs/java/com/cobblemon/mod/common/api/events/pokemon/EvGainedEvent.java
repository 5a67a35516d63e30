// Stand-in for Cobblemon's EvGainedEvent: a Pokemon is about to gain (Pre) effort values in one stat.
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.api.events.Cancelable;
import com.cobblemon.mod.common.api.pokemon.stats.EvSource;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.pokemon.Pokemon;

public interface EvGainedEvent {
    /** Posted before the EVs are added: subscribers may cancel the gain. */
    class Pre extends Cancelable implements EvGainedEvent {
        private final Pokemon pokemon;
        private final Stat stat;
        private final int amount;
        private final EvSource source;

        public Pre(Pokemon pokemon, Stat stat, int amount, EvSource source) {
            this.pokemon = pokemon;
            this.stat = stat;
            this.amount = amount;
            this.source = source;
        }

        public Pokemon getPokemon() { return pokemon; }
        public Stat getStat() { return stat; }
        public int getAmount() { return amount; }
        public EvSource getSource() { return source; }
    }
}
