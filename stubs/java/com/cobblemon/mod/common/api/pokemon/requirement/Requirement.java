// Stand-in for Cobblemon's Requirement: a condition a Pokemon must meet (e.g. for an evolution).
package com.cobblemon.mod.common.api.pokemon.requirement;

import com.cobblemon.mod.common.pokemon.Pokemon;

public interface Requirement {
    boolean check(Pokemon pokemon);
}
