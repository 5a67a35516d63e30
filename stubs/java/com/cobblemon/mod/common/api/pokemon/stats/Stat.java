// Stand-in for Cobblemon's Stat: a stat key (HP, Attack, ..., Accuracy, Evasion).
package com.cobblemon.mod.common.api.pokemon.stats;

public interface Stat {
}
