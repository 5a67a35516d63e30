// Stand-in for Cobblemon's BattleTypes: the battle types.
package com.cobblemon.mod.common.battles;

public final class BattleTypes {
    public static final BattleType SINGLES = new BattleType("singles", 1, 1);
    public static final BattleType DOUBLES = new BattleType("doubles", 1, 2);
    public static final BattleType MULTI = new BattleType("multi", 2, 1);

    private BattleTypes() {}
}
