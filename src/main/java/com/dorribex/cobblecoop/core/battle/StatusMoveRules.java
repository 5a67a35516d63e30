/*
 * Rule tables that predict whether a status-inflicting move would have no effect on a target.
 * Three enums describe moves, abilities and items by id, and static maps built once from their
 * values look ids up after DoublesMoveRoles.normalize. The caller gathers the target's state into
 * a TargetContext, and wouldDoNothing checks it against the move's rule in a fixed order. The last
 * of those checks, the terrain checks, apply only to grounded targets. Unknown ids give no move
 * rule, and NONE for abilities and items.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

final class StatusMoveRules {
    /**
     * Collectors.toUnmodifiableMap throws on duplicate keys, so two constants sharing an id would
     * make class initialization fail.
     */
    private static final Map<String, MoveRule> MOVES = index(MoveRule.values(), MoveRule::id);
    private static final Map<String, AbilityRule> ABILITIES = index(AbilityRule.values(), AbilityRule::id);
    private static final Map<String, ItemRule> ITEMS = index(ItemRule.values(), ItemRule::id);

    private StatusMoveRules() {}

    static boolean isKnownStatusMove(String moveId) {
        return MOVES.containsKey(normalize(moveId));
    }

    /**
     * Every listed move except NUZZLE counts as non-stacking; unknown ids give false.
     */
    static boolean isNonStackingStatusMove(String moveId) {
        MoveRule rule = MOVES.get(normalize(moveId));
        return rule != null && rule != MoveRule.NUZZLE;
    }

    /**
     * Like isNonStackingStatusMove, but it also requires the move's condition to be persistent.
     */
    static boolean isMajorStatusMove(String moveId) {
        MoveRule rule = MOVES.get(normalize(moveId));
        return rule != null && rule != MoveRule.NUZZLE && rule.condition().persistent();
    }

    /**
     * Unknown ids map to NONE rather than null, so callers can compare or collect the result
     * without a null check.
     */
    static AbilityRule ability(String abilityId) {
        return ABILITIES.getOrDefault(normalize(abilityId), AbilityRule.NONE);
    }

    static ItemRule item(String itemId) {
        return ITEMS.getOrDefault(normalize(itemId), ItemRule.NONE);
    }

    /**
     * Returns false, meaning the move may still work, for unknown moves, for moves not marked
     * statusOnly (NUZZLE and TOXIC_THREAD), and whenever bypassAbility is set; that last case
     * skips every check below, not only the ability checks.
     */
    static boolean wouldDoNothing(
            String moveId,
            boolean bypassAbility,
            TargetContext context
    ) {
        MoveRule rule = MOVES.get(normalize(moveId));
        if (rule == null || bypassAbility || !rule.statusOnly()) {
            return false;
        }
        // Safeguard or a Prankster block makes every listed status-only move fail, before the
        // move's own condition is looked at.
        if (context.safeguard() || context.pranksterBlocked()) {
            return true;
        }
        // Example: TOXIC on a target that already has a persistent status returns true here, if
        // POISON is persistent.
        if (rule.condition().persistent() && context.hasPersistentStatus()) {
            return true;
        }
        if (rule.condition() == InflictedCondition.CONFUSION && context.confused()) {
            return true;
        }
        if (rule == MoveRule.YAWN && context.drowsy()) {
            return true;
        }
        // A match between any of the target's types and the immune types of the move's condition
        // is enough to block it.
        if (rule.condition().immuneTypes().stream().anyMatch(context.types()::contains)) {
            return true;
        }
        // Among the listed moves, only THUNDER_WAVE is ground-blocked, so it fails on any target
        // with the Ground type.
        if (rule.groundBlocked() && context.types().contains(ElementalTypes.GROUND)) {
            return true;
        }
        // Powder moves (POISON_POWDER, SLEEP_POWDER, SPORE, STUN_SPORE) fail on Grass types, on a
        // target holding Safety Goggles, or on one with Overcoat.
        if (rule.powder() && (
                context.types().contains(ElementalTypes.GRASS)
                        || context.item() == ItemRule.SAFETY_GOGGLES
                        || context.abilities().contains(AbilityRule.OVERCOAT)
        )) {
            return true;
        }
        // Sound moves (GRASS_WHISTLE, SING, SUPERSONIC) fail against Soundproof.
        if (rule.sound() && context.abilities().contains(AbilityRule.SOUNDPROOF)) {
            return true;
        }
        // Each ability in the context is asked through AbilityRule.blocks, so any single blocking
        // ability decides the result.
        if (context.abilities().stream().anyMatch(ability -> ability.blocks(rule, context))) {
            return true;
        }
        // A target that is not grounded ignores terrain, so the move is judged able to work.
        if (!context.grounded()) {
            return false;
        }
        // Since && binds tighter than ||, Misty Terrain blocks every listed move, while Electric
        // Terrain blocks only sleep moves; example: YAWN on a grounded target in Electric Terrain
        // gives true, GLARE gives false.
        return context.mistyTerrain()
                || context.electricTerrain() && rule.condition() == InflictedCondition.SLEEP;
    }

    private static String normalize(String value) {
        return DoublesMoveRoles.normalize(value);
    }

    private static <T> Map<String, T> index(T[] values, Function<T, String> id) {
        return Arrays.stream(values).collect(
                Collectors.toUnmodifiableMap(id, Function.identity())
        );
    }

    /**
     * Constructor arguments are, in order: id, inflicted condition, statusOnly, powder, sound and
     * groundBlocked.
     */
    enum MoveRule {
        DARK_VOID("darkvoid", InflictedCondition.SLEEP, true, false, false, false),
        GLARE("glare", InflictedCondition.PARALYSIS, true, false, false, false),
        GRASS_WHISTLE("grasswhistle", InflictedCondition.SLEEP, true, false, true, false),
        HYPNOSIS("hypnosis", InflictedCondition.SLEEP, true, false, false, false),
        LOVELY_KISS("lovelykiss", InflictedCondition.SLEEP, true, false, false, false),
        NUZZLE("nuzzle", InflictedCondition.PARALYSIS, false, false, false, false),
        POISON_GAS("poisongas", InflictedCondition.POISON, true, false, false, false),
        POISON_POWDER("poisonpowder", InflictedCondition.POISON, true, true, false, false),
        SING("sing", InflictedCondition.SLEEP, true, false, true, false),
        SLEEP_POWDER("sleeppowder", InflictedCondition.SLEEP, true, true, false, false),
        SPORE("spore", InflictedCondition.SLEEP, true, true, false, false),
        STUN_SPORE("stunspore", InflictedCondition.PARALYSIS, true, true, false, false),
        SUPERSONIC("supersonic", InflictedCondition.CONFUSION, true, false, true, false),
        SWEET_KISS("sweetkiss", InflictedCondition.CONFUSION, true, false, false, false),
        THUNDER_WAVE("thunderwave", InflictedCondition.PARALYSIS, true, false, false, true),
        TOXIC("toxic", InflictedCondition.POISON, true, false, false, false),
        TOXIC_THREAD("toxicthread", InflictedCondition.POISON, false, false, false, false),
        WILL_O_WISP("willowisp", InflictedCondition.BURN, true, false, false, false),
        YAWN("yawn", InflictedCondition.SLEEP, true, false, false, false);

        private final String id;
        private final InflictedCondition condition;
        private final boolean statusOnly;
        private final boolean powder;
        private final boolean sound;
        private final boolean groundBlocked;

        MoveRule(
                String id,
                InflictedCondition condition,
                boolean statusOnly,
                boolean powder,
                boolean sound,
                boolean groundBlocked
        ) {
            this.id = id;
            this.condition = condition;
            this.statusOnly = statusOnly;
            this.powder = powder;
            this.sound = sound;
            this.groundBlocked = groundBlocked;
        }

        String id() { return id; }
        InflictedCondition condition() { return condition; }
        boolean statusOnly() { return statusOnly; }
        boolean powder() { return powder; }
        boolean sound() { return sound; }
        boolean groundBlocked() { return groundBlocked; }
    }

    /**
     * Constructor arguments are, in order: id, the conditions the ability prevents, allyAura,
     * blocksStatusMoves and needsSun; LEVITATE, OVERCOAT, PRANKSTER and SOUNDPROOF prevent no
     * condition through blocks.
     */
    enum AbilityRule {
        NONE("", EnumSet.noneOf(InflictedCondition.class), false, false, false),
        COMATOSE("comatose", persistent(), false, false, false),
        FLOWER_VEIL("flowerveil", persistent(), true, false, false),
        GOOD_AS_GOLD("goodasgold", EnumSet.allOf(InflictedCondition.class), false, true, false),
        IMMUNITY("immunity", EnumSet.of(InflictedCondition.POISON), false, false, false),
        INSOMNIA("insomnia", EnumSet.of(InflictedCondition.SLEEP), false, false, false),
        LEAF_GUARD("leafguard", persistent(), false, false, true),
        LEVITATE("levitate", EnumSet.noneOf(InflictedCondition.class), false, false, false),
        LIMBER("limber", EnumSet.of(InflictedCondition.PARALYSIS), false, false, false),
        MAGIC_BOUNCE("magicbounce", EnumSet.allOf(InflictedCondition.class), false, true, false),
        OWN_TEMPO("owntempo", EnumSet.of(InflictedCondition.CONFUSION), false, false, false),
        OVERCOAT("overcoat", EnumSet.noneOf(InflictedCondition.class), false, false, false),
        PASTEL_VEIL("pastelveil", EnumSet.of(InflictedCondition.POISON), true, false, false),
        PRANKSTER("prankster", EnumSet.noneOf(InflictedCondition.class), false, false, false),
        PURIFYING_SALT("purifyingsalt", persistent(), false, false, false),
        SOUNDPROOF("soundproof", EnumSet.noneOf(InflictedCondition.class), false, false, false),
        SWEET_VEIL("sweetveil", EnumSet.of(InflictedCondition.SLEEP), true, false, false),
        THERMAL_EXCHANGE("thermalexchange", EnumSet.of(InflictedCondition.BURN), false, false, false),
        VITAL_SPIRIT("vitalspirit", EnumSet.of(InflictedCondition.SLEEP), false, false, false),
        WATER_BUBBLE("waterbubble", EnumSet.of(InflictedCondition.BURN), false, false, false),
        WATER_VEIL("waterveil", EnumSet.of(InflictedCondition.BURN), false, false, false);

        private final String id;
        private final Set<InflictedCondition> conditions;
        private final boolean allyAura;
        private final boolean blocksStatusMoves;
        private final boolean needsSun;

        AbilityRule(
                String id,
                Set<InflictedCondition> conditions,
                boolean allyAura,
                boolean blocksStatusMoves,
                boolean needsSun
        ) {
            this.id = id;
            // Set.copyOf gives an unmodifiable copy, so the shared constant's set cannot be
            // changed through its constructor argument.
            this.conditions = Set.copyOf(conditions);
            this.allyAura = allyAura;
            this.blocksStatusMoves = blocksStatusMoves;
            this.needsSun = needsSun;
        }

        String id() { return id; }
        boolean allyAura() { return allyAura; }

        /**
         * Checks run in order: a blanket block such as GOOD_AS_GOLD or MAGIC_BOUNCE wins first,
         * then the sun requirement, then FLOWER_VEIL's need for a Grass-type target, then the
         * condition set. Example: LEAF_GUARD against HYPNOSIS gives false without sun and true in
         * sun.
         */
        boolean blocks(MoveRule move, TargetContext context) {
            if (blocksStatusMoves) {
                return true;
            }
            if (needsSun && !context.sunny()) {
                return false;
            }
            if (this == FLOWER_VEIL && !context.types().contains(ElementalTypes.GRASS)) {
                return false;
            }
            return conditions.contains(move.condition());
        }

        /**
         * Returns a fresh EnumSet of the four persistent conditions on each call, which the
         * constructor then copies.
         */
        private static Set<InflictedCondition> persistent() {
            return EnumSet.of(
                    InflictedCondition.POISON,
                    InflictedCondition.PARALYSIS,
                    InflictedCondition.BURN,
                    InflictedCondition.SLEEP
            );
        }
    }

    /**
     * Only SAFETY_GOGGLES is consulted by wouldDoNothing; NONE is the result for any unknown item
     * id.
     */
    enum ItemRule {
        NONE(""),
        AIR_BALLOON("airballoon"),
        IRON_BALL("ironball"),
        SAFETY_GOGGLES("safetygoggles");

        private final String id;

        ItemRule(String id) {
            this.id = id;
        }

        String id() { return id; }
    }

    /**
     * A snapshot of the target and field state that wouldDoNothing needs; grounded gates the
     * terrain checks, and sunny is read only by abilities that need sun.
     */
    record TargetContext(
            Set<ElementalType> types,
            boolean hasPersistentStatus,
            boolean confused,
            boolean drowsy,
            Set<AbilityRule> abilities,
            ItemRule item,
            boolean grounded,
            boolean electricTerrain,
            boolean mistyTerrain,
            boolean sunny,
            boolean safeguard,
            boolean pranksterBlocked
    ) {
        /**
         * Set.copyOf makes both sets unmodifiable, and it throws NullPointerException if a set or
         * any of its elements is null.
         */
        TargetContext {
            types = Set.copyOf(types);
            abilities = Set.copyOf(abilities);
        }
    }
}
