/*
 * Supplies the RCT API with a copy of its generation 9 multi-battle format, adding Bag Clause to
 * the rule set when the handicaps ban bag items. The format is built once in the constructor, and
 * the getter returns that same instance.
 */
package com.dorribex.cobblecoop.core;

import com.cobblemon.mod.common.battles.BattleFormat;
import com.dorribex.cobblecoop.core.model.HandicapSettings;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormatProvider;

import java.util.HashSet;
import java.util.Set;

final class CoopBattleFormatProvider implements BattleFormatProvider {
    private final BattleFormat format;

    CoopBattleFormatProvider(HandicapSettings handicaps, int battleLevel) {
        BattleFormat base = com.gitlab.srcmc.rctapi.api.battle.BattleFormat.GEN_9_MULTI.getCobblemonBattleFormat();
        // Copies the base rules into a new HashSet, so adding Bag Clause leaves the base format's
        // own rule set untouched.
        Set<String> rules = new HashSet<>(base.getRuleSet());
        if (handicaps.banBagItems()) {
            rules.add("Bag Clause");
        }
        format = base.copy(base.getMod(), base.getBattleType(),
                rules, base.getGen(), -1);
    }

    @Override
    public BattleFormat getCobblemonBattleFormat() {
        return format;
    }
}
