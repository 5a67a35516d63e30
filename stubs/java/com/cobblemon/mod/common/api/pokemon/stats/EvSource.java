// Stand-in for Cobblemon's EvSource: where an EV gain comes from.
package com.cobblemon.mod.common.api.pokemon.stats;

import com.cobblemon.mod.common.pokemon.Pokemon;

public interface EvSource {
    Pokemon getPokemon();
}
