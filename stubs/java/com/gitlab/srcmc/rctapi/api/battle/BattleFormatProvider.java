// Stand-in for the RCT API's BattleFormatProvider: gives the Cobblemon battle format an RCT battle runs in.
package com.gitlab.srcmc.rctapi.api.battle;

import com.cobblemon.mod.common.battles.BattleFormat;

public interface BattleFormatProvider {
    BattleFormat getCobblemonBattleFormat();
}
