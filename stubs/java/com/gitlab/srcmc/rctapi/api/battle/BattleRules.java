// Stand-in for the RCT API's BattleRules: how many bag items NPC trainers may use per battle, whether player Pokemon are healed before the battle, and whether the format's level adjustment applies to each side.
package com.gitlab.srcmc.rctapi.api.battle;

public final class BattleRules {
    private final int maxItemUses;
    private final boolean healPlayers;
    private final boolean adjustPlayerLevels;
    private final boolean adjustNPCLevels;

    private BattleRules(Builder builder) {
        this.maxItemUses = builder.maxItemUses;
        this.healPlayers = builder.healPlayers;
        this.adjustPlayerLevels = builder.adjustPlayerLevels;
        this.adjustNPCLevels = builder.adjustNPCLevels;
    }

    public int getMaxItemUses() { return maxItemUses; }
    public boolean getHealPlayers() { return healPlayers; }
    public boolean getAdjustPlayerLevels() { return adjustPlayerLevels; }
    public boolean getAdjustNPCLevels() { return adjustNPCLevels; }

    public static final class Builder {
        private int maxItemUses = 2;
        private boolean healPlayers;
        private boolean adjustPlayerLevels = true;
        private boolean adjustNPCLevels = true;

        public Builder withMaxItemUses(int value) { maxItemUses = Math.max(0, value); return this; }
        public Builder withHealPlayers(boolean value) { healPlayers = value; return this; }
        public Builder withAdjustPlayerLevels(boolean value) { adjustPlayerLevels = value; return this; }
        public Builder withAdjustNPCLevels(boolean value) { adjustNPCLevels = value; return this; }
        public BattleRules build() { return new BattleRules(this); }
    }
}
