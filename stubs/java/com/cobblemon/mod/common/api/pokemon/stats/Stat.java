// Stand-in for Cobblemon's Stat: a stat key (HP, Attack, ..., Accuracy, Evasion).
package com.cobblemon.mod.common.api.pokemon.stats;

import net.minecraft.network.chat.Component;

public interface Stat {
    String getShowdownId();
    Component getDisplayName();
}
