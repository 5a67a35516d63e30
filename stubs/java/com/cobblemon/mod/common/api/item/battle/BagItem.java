// Stand-in for Cobblemon's BagItem: an item used from the bag in battle.
package com.cobblemon.mod.common.api.item.battle;

public interface BagItem {
    /** Translation key / name of the item. */
    String getItemName();
}
