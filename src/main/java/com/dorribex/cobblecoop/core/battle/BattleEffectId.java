/*
 * Pairs a normalized effect id with its BattleEffect, or with null when the id is not a known
 * effect.
 */
package com.dorribex.cobblecoop.core.battle;

/** Normalized Showdown effect identifier paired with its known effect, if any. */
record BattleEffectId(String showdownId, BattleEffect known) {
    static BattleEffectId of(String id) {
        String normalized = BattleEffect.normalize(id);
        return new BattleEffectId(normalized, BattleEffect.fromShowdown(normalized));
    }

    static BattleEffectId of(BattleEffect effect) {
        // A null effect is routed through of("").
        return effect == null
                ? of("")
                : new BattleEffectId(effect.showdownId(), effect);
    }

    boolean valid() {
        // False when the stored id is blank.
        return !showdownId.isBlank();
    }
}
