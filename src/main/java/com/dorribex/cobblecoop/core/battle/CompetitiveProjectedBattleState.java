/*
 * Models a hypothetical battle position as an immutable value: per-slot HP fractions, side, stat
 * stages, applied conditions and a Protect flag, plus a table of effect durations. Every modifier
 * copies the maps and returns a new instance, so earlier projections stay usable while branches
 * are explored. A slot modifier aimed at an unknown key returns the same instance unchanged.
 * Callers seed slots with withSlot, apply damage, healing, boosts, conditions and effects, then
 * call nextTurn to count durations down.
 */
package com.dorribex.cobblecoop.core.battle;

import com.dorribex.cobblecoop.core.rules.MoveId;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Immutable projected battle position: per-slot state and active effect durations. */
final class CompetitiveProjectedBattleState {
    /**
     * Per-slot snapshot: HP is a fraction of maximum from 0 to 1, and stat stages stay within -6
     * to +6 when built through the outer class's modifiers.
     */
    record Slot(double hpFraction, boolean allied, int offenseStage, int speedStage,
                Set<MoveId> conditions, boolean protectedLastTurn) {
        /**
         * Copies conditions into an unmodifiable set, so later changes to the caller's set cannot
         * leak in; Set.copyOf throws on a null set or a null element.
         */
        Slot { conditions = Set.copyOf(conditions); }
        Slot withHp(double fraction) {
            return new Slot(clampHp(fraction), allied, offenseStage, speedStage, conditions, protectedLastTurn);
        }
        boolean alive() { return hpFraction > 0.0; }
    }

    /**
     * Keyed by the caller's slot string; both maps are unmodifiable copies made in the
     * constructor.
     */
    private final Map<String, Slot> slots;
    private final Map<BattleEffectId, Integer> effects;

    private CompetitiveProjectedBattleState(Map<String, Slot> slots, Map<BattleEffectId, Integer> effects) {
        this.slots = Map.copyOf(slots);
        this.effects = Map.copyOf(effects);
    }

    static CompetitiveProjectedBattleState empty() { return new CompetitiveProjectedBattleState(Map.of(), Map.of()); }

    /**
     * Adds or overwrites a slot with fresh state: stages at zero, no conditions, no Protect flag,
     * and HP clamped, so 1.4 becomes 1.0.
     */
    CompetitiveProjectedBattleState withSlot(String key, double hpFraction, boolean allied) {
        Map<String, Slot> copy = new LinkedHashMap<>(slots);
        copy.put(key, new Slot(clampHp(hpFraction), allied, 0, 0, Set.of(), false));
        return new CompetitiveProjectedBattleState(copy, effects);
    }

    /**
     * Zero or negative amounts are ignored; HP floors at zero, so 0.3 minus 0.5 leaves 0.0 and
     * alive() turns false.
     */
    CompetitiveProjectedBattleState damage(String slot, double fraction) {
        Slot value = slots.get(slot);
        if (value == null || fraction <= 0.0) return this;
        return replace(slot, value.withHp(value.hpFraction() - fraction));
    }

    CompetitiveProjectedBattleState heal(String slot, double fraction) {
        Slot value = slots.get(slot);
        if (value == null || fraction <= 0.0) return this;
        return replace(slot, value.withHp(value.hpFraction() + fraction));
    }

    /**
     * Deltas add to the current stages and are clamped, so +2 offense on a +5 slot gives +6, not
     * +7.
     */
    CompetitiveProjectedBattleState boost(String slot, int offense, int speed) {
        Slot value = slots.get(slot);
        if (value == null) return this;
        return replace(slot, new Slot(value.hpFraction(), value.allied(),
                clampStage(value.offenseStage() + offense), clampStage(value.speedStage() + speed),
                value.conditions(), value.protectedLastTurn()));
    }

    /**
     * Null or invalid ids are ignored; adding an id already present leaves an equal set.
     */
    CompetitiveProjectedBattleState condition(String slot, MoveId id) {
        Slot value = slots.get(slot);
        if (value == null || id == null || !id.valid()) return this;
        Set<MoveId> update = new LinkedHashSet<>(value.conditions());
        update.add(id);
        return replace(slot, new Slot(value.hpFraction(), value.allied(), value.offenseStage(),
                value.speedStage(), Set.copyOf(update), value.protectedLastTurn()));
    }

    CompetitiveProjectedBattleState protectedLastTurn(String slot, boolean protectedLastTurn) {
        Slot value = slots.get(slot);
        if (value == null) return this;
        return replace(slot, new Slot(value.hpFraction(), value.allied(), value.offenseStage(),
                value.speedStage(), value.conditions(), protectedLastTurn));
    }

    /**
     * Re-applying an effect keeps the longer duration: 3 turns followed by 2 stays at 3. Null or
     * invalid ids and non-positive durations are ignored.
     */
    CompetitiveProjectedBattleState effect(BattleEffectId id, int duration) {
        if (id == null || !id.valid() || duration <= 0) return this;
        Map<BattleEffectId, Integer> copy = new LinkedHashMap<>(effects);
        copy.put(id, Math.max(duration, copy.getOrDefault(id, 0)));
        return new CompetitiveProjectedBattleState(slots, copy);
    }

    CompetitiveProjectedBattleState effect(BattleEffect effect, int duration) { return effect(BattleEffectId.of(effect), duration); }

    CompetitiveProjectedBattleState effect(ProjectedTacticalEffect effect, int duration) {
        return effect == null ? this : effect(effect.id(), duration);
    }

    /**
     * Slots carry forward with identical values; only effect durations advance. An effect with 3
     * turns reads 2, then 1, and is dropped on the following call, after which effectActive
     * reports false.
     */
    CompetitiveProjectedBattleState nextTurn() {
        Map<String, Slot> nextSlots = new LinkedHashMap<>();
        slots.forEach((key, value) -> nextSlots.put(key,
                new Slot(value.hpFraction(), value.allied(), value.offenseStage(), value.speedStage(),
                        value.conditions(), value.protectedLastTurn())));
        Map<BattleEffectId, Integer> nextEffects = new LinkedHashMap<>();
        effects.forEach((effect, turns) -> { if (turns > 1) nextEffects.put(effect, turns - 1); });
        return new CompetitiveProjectedBattleState(nextSlots, nextEffects);
    }

    Slot slot(String key) { return slots.get(key); }
    boolean alive(String key) { Slot value = slot(key); return value != null && value.hpFraction() > 0.0; }
    boolean effectActive(BattleEffect effect) { return effects.getOrDefault(BattleEffectId.of(effect), 0) > 0; }
    boolean effectActive(ProjectedTacticalEffect effect) { return effect != null && effects.getOrDefault(effect.id(), 0) > 0; }
    Map<String, Slot> slots() { return slots; }

    private CompetitiveProjectedBattleState replace(String key, Slot value) {
        Map<String, Slot> copy = new LinkedHashMap<>(slots);
        copy.put(key, value);
        return new CompetitiveProjectedBattleState(copy, effects);
    }

    private static int clampStage(int stage) { return Math.max(-6, Math.min(6, stage)); }
    private static double clampHp(double hp) { return Math.max(0.0, Math.min(1.0, hp)); }
}
