// Stand-in for Cobblemon's ShowdownActionResponseType: the kinds of battle choices.
package com.cobblemon.mod.common.battles;

public enum ShowdownActionResponseType {
    MOVE,
    SWITCH,
    PASS,
    DEFAULT,
    BAG_ITEM,
    HEAL_ITEM
}
