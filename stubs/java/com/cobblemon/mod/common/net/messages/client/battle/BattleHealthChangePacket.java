// Stand-in for Cobblemon's BattleHealthChangePacket: a battle position's health changed.
package com.cobblemon.mod.common.net.messages.client.battle;

public class BattleHealthChangePacket {
}
