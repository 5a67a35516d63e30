// Stand-in for Cobblemon's BattleFormat: mod, battle type, rule set, generation and forced level of a battle.
package com.cobblemon.mod.common.battles;

import java.util.Set;

public class BattleFormat {
    public static final BattleFormat GEN_9_SINGLES = new BattleFormat("cobblemon", BattleTypes.SINGLES, Set.of(), 9, -1);
    public static final BattleFormat GEN_9_DOUBLES = new BattleFormat("cobblemon", BattleTypes.DOUBLES, Set.of(), 9, -1);
    public static final BattleFormat GEN_9_MULTI = new BattleFormat("cobblemon", BattleTypes.MULTI, Set.of(), 9, -1);

    private final String mod;
    private final BattleType battleType;
    private final Set<String> ruleSet;
    private final int gen;
    private final int adjustLevel;

    public BattleFormat(String mod, BattleType battleType, Set<String> ruleSet, int gen, int adjustLevel) {
        this.mod = mod;
        this.battleType = battleType;
        this.ruleSet = Set.copyOf(ruleSet);
        this.gen = gen;
        this.adjustLevel = adjustLevel;
    }

    public String getMod() { return mod; }
    public BattleType getBattleType() { return battleType; }
    public Set<String> getRuleSet() { return ruleSet; }
    public int getGen() { return gen; }
    /** Level every Pokemon is treated as, or -1 for their own levels. */
    public int getAdjustLevel() { return adjustLevel; }

    public BattleFormat copy(String mod, BattleType battleType, Set<String> ruleSet, int gen, int adjustLevel) {
        return new BattleFormat(mod, battleType, ruleSet, gen, adjustLevel);
    }

    @Override public String toString() { return "gen" + gen + battleType.getName() + " " + ruleSet; }
}
