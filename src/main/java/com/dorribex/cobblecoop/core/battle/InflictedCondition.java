/*
 * Lists the conditions a status move can inflict, each paired with its persistent battle status,
 * if it has one, and with the elemental types immune to it; for example, poison is blocked by
 * Poison and Steel types.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;

import java.util.Set;

/**
 * Condition a status move can inflict, with the types that are immune to it.
 */
enum InflictedCondition {
    POISON(BattleStatus.POISON, ElementalTypes.POISON, ElementalTypes.STEEL),
    PARALYSIS(BattleStatus.PARALYSIS, ElementalTypes.ELECTRIC),
    BURN(BattleStatus.BURN, ElementalTypes.FIRE),
    SLEEP(BattleStatus.SLEEP),
    /** Confusion has no persistent battle-status entry. */
    CONFUSION(null);

    private final BattleStatus persistentStatus;
    private final Set<ElementalType> immuneTypes;

    InflictedCondition(BattleStatus persistentStatus, ElementalType... immuneTypes) {
        this.persistentStatus = persistentStatus;
        // Set.of gives an empty set for SLEEP and CONFUSION. It would throw if a constant listed
        // the same type twice.
        this.immuneTypes = Set.of(immuneTypes);
    }

    boolean persistent() {
        return persistentStatus != null;
    }

    BattleStatus battleStatus() {
        // Conditions without a persistent status report NONE rather than null, so callers need no
        // null check.
        return persistentStatus == null ? BattleStatus.NONE : persistentStatus;
    }

    Set<ElementalType> immuneTypes() {
        return immuneTypes;
    }
}
