// Stand-in for the RCT API's BattleFormat: the battle formats RCT battles use, each backed by Cobblemon's format.
package com.gitlab.srcmc.rctapi.api.battle;

public enum BattleFormat implements BattleFormatProvider {
    GEN_9_SINGLES(com.cobblemon.mod.common.battles.BattleFormat.GEN_9_SINGLES),
    GEN_9_DOUBLES(com.cobblemon.mod.common.battles.BattleFormat.GEN_9_DOUBLES),
    GEN_9_MULTI(com.cobblemon.mod.common.battles.BattleFormat.GEN_9_MULTI);

    private final com.cobblemon.mod.common.battles.BattleFormat format;

    BattleFormat(com.cobblemon.mod.common.battles.BattleFormat format) {
        this.format = format;
    }

    @Override
    public com.cobblemon.mod.common.battles.BattleFormat getCobblemonBattleFormat() {
        return format;
    }
}
