// Stand-in for Cobblemon's InBattleGimmickMove: the Z-move or Max move a moveset slot turns into.
package com.cobblemon.mod.common.battles;

public class InBattleGimmickMove {
    private final String move;
    private final boolean disabled;

    public InBattleGimmickMove(String move, boolean disabled) {
        this.move = move;
        this.disabled = disabled;
    }

    /** Move id or name. */
    public String getMove() { return move; }
    public boolean getDisabled() { return disabled; }
}
