// Stand-in for Cobblemon's Targetable: a battle position a move can aim at.
package com.cobblemon.mod.common.battles;

public interface Targetable {
    /** Showdown position id, e.g. "p2a". */
    String getPNX();
    boolean hasPokemon();
}
