// Stand-in for Cobblemon's BattleHealthChangePacket: a battle position's health changed.
package com.cobblemon.mod.common.net.messages.client.battle;

public class BattleHealthChangePacket {
    private final String pnx;
    private final float newHealth;

    public BattleHealthChangePacket(String pnx, float newHealth) {
        this.pnx = pnx;
        this.newHealth = newHealth;
    }

    public String getPnx() { return pnx; }
    public float getNewHealth() { return newHealth; }
}
