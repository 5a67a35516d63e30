/*
 * Builds one Cobblemon battle format from RCT's Gen 9 multi format. It adds the Bag Clause rule
 * when bag items are banned, and a player level cap derived from the highest NPC level when a
 * level penalty is set.
 */
package com.dorribex.cobblecoop;

import com.cobblemon.mod.common.battles.BattleFormat;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormatProvider;

import java.util.HashSet;
import java.util.Set;

/** Adatta il formato Gen 9 Multi di RCT alle regole di handicap della coop. */
final class CoopBattleFormatProvider implements BattleFormatProvider {

    private final BattleFormat format;

    CoopBattleFormatProvider(HandicapSettings handicaps, int highestNpcLevel) {
        var base = com.gitlab.srcmc.rctapi.api.battle.BattleFormat.GEN_9_MULTI.getCobblemonBattleFormat();
        // Adding the clause to a new set leaves the base format's own rule set unchanged.
        Set<String> rules = new HashSet<>(base.getRuleSet());
        if (handicaps.banBagItems()) {
            rules.add("Bag Clause");
        }
        // A penalty of zero passes -1 instead of calling playerLevelCap.
        int adjustedLevel = handicaps.playerLevelPenalty() == 0
                ? -1 : handicaps.playerLevelCap(highestNpcLevel);
        format = base.copy(base.getMod(), base.getBattleType(), rules, base.getGen(), adjustedLevel);
    }

    @Override
    public BattleFormat getCobblemonBattleFormat() {
        return format;
    }
}
