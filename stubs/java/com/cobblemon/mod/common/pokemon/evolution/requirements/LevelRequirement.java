// Stand-in for Cobblemon's LevelRequirement: the Pokemon's level is within [minLevel, maxLevel].
package com.cobblemon.mod.common.pokemon.evolution.requirements;

import com.cobblemon.mod.common.api.pokemon.requirement.Requirement;
import com.cobblemon.mod.common.pokemon.Pokemon;

public class LevelRequirement implements Requirement {
    private final int minLevel;
    private final int maxLevel;

    public LevelRequirement(int minLevel, int maxLevel) {
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
    }

    @Override public boolean check(Pokemon pokemon) {
        return pokemon.getLevel() >= minLevel && pokemon.getLevel() <= maxLevel;
    }
}
