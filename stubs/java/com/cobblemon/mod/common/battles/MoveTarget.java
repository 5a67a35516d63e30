// Stand-in for Cobblemon's MoveTarget: Showdown's move target kinds (constant names are Showdown's ids).
package com.cobblemon.mod.common.battles;

public enum MoveTarget {
    any,
    normal,
    adjacentAlly,
    adjacentAllyOrSelf,
    adjacentFoe,
    all,
    allAdjacent,
    allAdjacentFoes,
    allies,
    allySide,
    allyTeam,
    foeSide,
    randomNormal,
    scripted,
    self;

    /** True for target kinds where the user names one slot (the others are spread, side or self moves). */
    public boolean isChoosable() {
        return this == any || this == normal || this == adjacentAlly || this == adjacentAllyOrSelf || this == adjacentFoe;
    }
}
