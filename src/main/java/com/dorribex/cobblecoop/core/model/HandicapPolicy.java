/*
 * Holds the host's allowed values for each numeric handicap and an on, off or optional rule for
 * each boolean one, normalizes them on construction, and checks a HandicapSettings against them.
 * The compact constructor filters and dedupes every list to its range, then snaps each default
 * into its cleaned list, so every instance carries nonempty lists whose defaults are members.
 * defaults() builds starting settings from those values, while firstRejectedField walks the
 * settings field by field and names the first one outside the policy. write and read carry the
 * policy over a FriendlyByteBuf in one fixed order, and read rebuilds through the same
 * normalization.
 */
package com.dorribex.cobblecoop.core.model;

import com.dorribex.cobblecoop.CobbleCoop;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Host-authorized handicap combinations. Each option independently advertises
 * whether it is fixed off, fixed on, or servers may keep it optional. The
 * runtime supports at most 32 authorized values per numeric option.
 */
public record HandicapPolicy(
        List<Integer> teamReductions,
        int defaultTeamReduction,
        List<Integer> playerLevelPenalties,
        int defaultPlayerLevelPenalty,
        List<Integer> npcLevelBoosts,
        int defaultNpcLevelBoost,
        List<Integer> baseStatCaps,
        int defaultBaseStatCap,
        List<Integer> maxMoves,
        int defaultMaxMoves,
        List<Integer> startingHealthPercentages,
        int defaultStartingHealthPercent,
        List<Integer> movePpPercentages,
        int defaultMovePpPercent,
        OptionRule bagItems,
        OptionRule heldItems,
        OptionRule speciesClause,
        OptionRule legendaries,
        OptionRule mythicals,
        OptionRule ultraBeasts,
        OptionRule uniqueTypeCombinations,
        OptionRule noSharedTypes,
        OptionRule statusMoves,
        OptionRule trainerMaxIvs,
        OptionRule trainerMaxEvs,
        OptionRule playerWorstIvs,
        OptionRule playerWorstEvs
) {
    /**
     * Upper bound on entries per numeric list, enforced by clean when building and by readValues
     * when decoding.
     */
    public static final int MAX_VALUES_PER_OPTION = 32;
    /**
     * Passes 23 arguments, so it goes through the shorter constructor below, which sets the
     * trainer max IV/EV and player worst IV/EV rules to OPTIONAL; every list and default here lies
     * within its range, so cleaning leaves them unchanged.
     */
    public static final HandicapPolicy DEFAULT = new HandicapPolicy(
            List.of(0, 1, 2),
            0,
            List.of(0, -1, 5, 10, 15),
            0,
            List.of(0, 5, 10, 15),
            0,
            List.of(0, 600, 550, 500, 450),
            0,
            List.of(0, 3, 2, 1),
            0,
            List.of(100, 75, 50, 25),
            100,
            List.of(100, 75, 50, 25),
            100,
            OptionRule.OPTIONAL,
            OptionRule.OPTIONAL,
            OptionRule.OPTIONAL,
            OptionRule.OPTIONAL,
            OptionRule.OPTIONAL,
            OptionRule.OPTIONAL,
            OptionRule.OPTIONAL,
            OptionRule.OPTIONAL,
            OptionRule.OPTIONAL
    );

    /**
     * Lists must be cleaned before chooseDefault runs, because chooseDefault tests membership in
     * the cleaned list and falls back to its first entry. Example: teamReductions [5, 2, 2, null]
     * with default 0 cleans to [2] (5 is above 0..2, the duplicate and null are dropped), so the
     * default becomes 2. A null rule becomes OPTIONAL, which keeps every later rule call and the
     * switch in acceptsTrainerEvs free of null.
     */
    public HandicapPolicy {
        teamReductions = clean(teamReductions, 0, 2, DEFAULT_VALUES.TEAM);
        // The range here is -1 to 99, so -1 is a legal entry, while the other numeric lists start
        // at 0 or 1.
        playerLevelPenalties = clean(playerLevelPenalties, -1, 99, DEFAULT_VALUES.PLAYER_LEVEL);
        npcLevelBoosts = clean(npcLevelBoosts, 0, 99, DEFAULT_VALUES.NPC_LEVEL);
        baseStatCaps = clean(baseStatCaps, 0, 999, DEFAULT_VALUES.STATS);
        maxMoves = clean(maxMoves, 0, 4, DEFAULT_VALUES.MOVES);
        startingHealthPercentages = clean(startingHealthPercentages, 1, 100, DEFAULT_VALUES.HEALTH);
        movePpPercentages = clean(movePpPercentages, 1, 100, DEFAULT_VALUES.PP);
        defaultTeamReduction = chooseDefault(teamReductions, defaultTeamReduction);
        defaultPlayerLevelPenalty = chooseDefault(playerLevelPenalties, defaultPlayerLevelPenalty);
        defaultNpcLevelBoost = chooseDefault(npcLevelBoosts, defaultNpcLevelBoost);
        defaultBaseStatCap = chooseDefault(baseStatCaps, defaultBaseStatCap);
        defaultMaxMoves = chooseDefault(maxMoves, defaultMaxMoves);
        defaultStartingHealthPercent = chooseDefault(startingHealthPercentages, defaultStartingHealthPercent);
        defaultMovePpPercent = chooseDefault(movePpPercentages, defaultMovePpPercent);
        bagItems = safeRule(bagItems);
        heldItems = safeRule(heldItems);
        speciesClause = safeRule(speciesClause);
        legendaries = safeRule(legendaries);
        mythicals = safeRule(mythicals);
        ultraBeasts = safeRule(ultraBeasts);
        uniqueTypeCombinations = safeRule(uniqueTypeCombinations);
        noSharedTypes = safeRule(noSharedTypes);
        statusMoves = safeRule(statusMoves);
        trainerMaxIvs = safeRule(trainerMaxIvs);
        trainerMaxEvs = safeRule(trainerMaxEvs);
        playerWorstIvs = safeRule(playerWorstIvs);
        playerWorstEvs = safeRule(playerWorstEvs);
    }

    /**
     * Builds a policy without the last four rules, setting trainer max IVs, trainer max EVs,
     * player worst IVs and player worst EVs to OPTIONAL.
     */
    public HandicapPolicy(List<Integer> teamReductions,
                          int defaultTeamReduction,
                          List<Integer> playerLevelPenalties,
                          int defaultPlayerLevelPenalty,
                          List<Integer> npcLevelBoosts,
                          int defaultNpcLevelBoost,
                          List<Integer> baseStatCaps,
                          int defaultBaseStatCap,
                          List<Integer> maxMoves,
                          int defaultMaxMoves,
                          List<Integer> startingHealthPercentages,
                          int defaultStartingHealthPercent,
                          List<Integer> movePpPercentages,
                          int defaultMovePpPercent,
                          OptionRule bagItems,
                          OptionRule heldItems,
                          OptionRule speciesClause,
                          OptionRule legendaries,
                          OptionRule mythicals,
                          OptionRule ultraBeasts,
                          OptionRule uniqueTypeCombinations,
                          OptionRule noSharedTypes,
                          OptionRule statusMoves) {
        this(teamReductions, defaultTeamReduction, playerLevelPenalties, defaultPlayerLevelPenalty,
                npcLevelBoosts, defaultNpcLevelBoost, baseStatCaps, defaultBaseStatCap,
                maxMoves, defaultMaxMoves, startingHealthPercentages, defaultStartingHealthPercent,
                movePpPercentages, defaultMovePpPercent, bagItems, heldItems, speciesClause,
                legendaries, mythicals, ultraBeasts, uniqueTypeCombinations, noSharedTypes,
                statusMoves, OptionRule.OPTIONAL, OptionRule.OPTIONAL,
                OptionRule.OPTIONAL, OptionRule.OPTIONAL);
    }

    /** Uses the default move, health and PP values and leaves the remaining rules optional. */
    public HandicapPolicy(List<Integer> teamReductions,
                          int defaultTeamReduction,
                          List<Integer> playerLevelPenalties,
                          int defaultPlayerLevelPenalty,
                          List<Integer> npcLevelBoosts,
                          int defaultNpcLevelBoost,
                          List<Integer> baseStatCaps,
                          int defaultBaseStatCap,
                          OptionRule bagItems,
                          OptionRule heldItems,
                          OptionRule speciesClause,
                          OptionRule legendaries,
                          OptionRule mythicals,
                          OptionRule ultraBeasts) {
        // The move, health and PP defaults passed here (0, 100, 100) are members of the matching
        // default lists, so chooseDefault keeps them.
        this(teamReductions, defaultTeamReduction, playerLevelPenalties, defaultPlayerLevelPenalty,
                npcLevelBoosts, defaultNpcLevelBoost, baseStatCaps, defaultBaseStatCap,
                DEFAULT_VALUES.MOVES, 0, DEFAULT_VALUES.HEALTH, 100, DEFAULT_VALUES.PP, 100,
                bagItems, heldItems, speciesClause, legendaries, mythicals, ultraBeasts,
                OptionRule.OPTIONAL, OptionRule.OPTIONAL, OptionRule.OPTIONAL);
    }

    /**
     * Each numeric value is a member of its list, so it passes the matching contains check in
     * firstRejectedField, and each rule contributes defaultValue, which is true only for
     * ALWAYS_ON.
     */
    public HandicapSettings defaults() {
        return new HandicapSettings(
                defaultTeamReduction,
                defaultPlayerLevelPenalty,
                defaultNpcLevelBoost,
                defaultBaseStatCap,
                defaultMaxMoves,
                defaultStartingHealthPercent,
                defaultMovePpPercent,
                bagItems.defaultValue(),
                heldItems.defaultValue(),
                speciesClause.defaultValue(),
                legendaries.defaultValue(),
                mythicals.defaultValue(),
                ultraBeasts.defaultValue(),
                uniqueTypeCombinations.defaultValue(),
                noSharedTypes.defaultValue(),
                statusMoves.defaultValue(),
                trainerMaxIvs.defaultValue(),
                trainerMaxEvs.defaultValue(),
                playerWorstIvs.defaultValue(),
                playerWorstEvs.defaultValue()
        );
    }

    /**
     * True only when firstRejectedField names nothing, which includes the final settings.valid()
     * check.
     */
    public boolean accepts(HandicapSettings settings) {
        return firstRejectedField(settings).isEmpty();
    }

    /** Finds the first field a host policy rejects, preserving the settings order. */
    public Optional<String> firstRejectedField(HandicapSettings settings) {
        // Checks run in this order and stop at the first failure, so settings wrong in several
        // ways are reported by their earliest field; null settings are reported under the generic
        // handicaps key.
        if (settings == null) return Optional.of("handicaps");
        if (!teamReductions.contains(settings.teamReduction())) return Optional.of("team_reduction");
        if (!playerLevelPenalties.contains(settings.playerLevelPenalty())) return Optional.of("player_level");
        if (!npcLevelBoosts.contains(settings.npcLevelBoost())) return Optional.of("npc_level");
        if (!baseStatCaps.contains(settings.maxBaseStats())) return Optional.of("base_stats");
        if (!maxMoves.contains(settings.maxMoves())) return Optional.of("move_limit");
        if (!startingHealthPercentages.contains(settings.startingHealthPercent())) {
            return Optional.of("starting_health");
        }
        if (!movePpPercentages.contains(settings.movePpPercent())) return Optional.of("pp_reduction");
        if (!bagItems.accepts(settings.banBagItems())) return Optional.of("bag_items");
        if (!heldItems.accepts(settings.banHeldItems())) return Optional.of("held_items");
        if (!speciesClause.accepts(settings.speciesClause())) return Optional.of("species_clause");
        if (!legendaries.accepts(settings.banLegendaries())) return Optional.of("legendary");
        if (!mythicals.accepts(settings.banMythicals())) return Optional.of("mythical");
        if (!ultraBeasts.accepts(settings.banUltraBeasts())) return Optional.of("ultra_beast");
        if (!uniqueTypeCombinations.accepts(settings.uniqueTypeCombinations())) {
            return Optional.of("unique_typing");
        }
        if (!noSharedTypes.accepts(settings.noSharedTypes())) return Optional.of("no_shared_types");
        if (!statusMoves.accepts(settings.banStatusMoves())) return Optional.of("no_status_moves");
        // The IV rule sees only whether the trainer IV mode is something other than OFF, so every
        // non-OFF mode counts as on.
        if (!trainerMaxIvs.accepts(settings.trainerIvMode() != HandicapSettings.TrainerIvMode.OFF)) {
            return Optional.of("trainer_max_ivs");
        }
        // The EV mode goes through acceptsTrainerEvs, and the settings are also rejected whenever
        // trainerMaxEvsOrIllegalConflict returns true, even under an OPTIONAL rule.
        if (!acceptsTrainerEvs(settings.trainerEvMode())
                || settings.trainerMaxEvsOrIllegalConflict()) {
            return Optional.of("trainer_max_evs");
        }
        if (!playerWorstIvs.accepts(settings.playerWorstIvs())) {
            return Optional.of("player_worst_ivs");
        }
        if (!playerWorstEvs.accepts(settings.playerWorstEvs())) {
            return Optional.of("player_worst_evs");
        }
        // onlyGeneration may be 0 to 9 and maxGeneration 0 to 8, and at most one of them may be
        // nonzero, a conflict being reported as only_generation. Example: onlyGeneration 3 with
        // maxGeneration 5 fails here, while onlyGeneration 0 with maxGeneration 9 passes this
        // check and fails the next one.
        if (settings.onlyGeneration() < 0 || settings.onlyGeneration() > 9
                || (settings.onlyGeneration() > 0 && settings.maxGeneration() > 0)) {
            return Optional.of("only_generation");
        }
        if (settings.maxGeneration() < 0 || settings.maxGeneration() > 8) return Optional.of("max_generation");
        // Once acceptsRandomizerRules fails, the branches below pick the field to name. A null
        // Pokémon randomizer, or one whose allowsDetails is false, is reported as
        // trainer_randomizer even when the conflict lies in a non-OFF move, ability or item
        // randomizer. If it allows details and moves and abilities are set and not UNRESTRICTED,
        // the only failure left is a null item randomizer, hence the final key.
        if (!acceptsRandomizerRules(settings)) {
            // Report the first randomizer that breaks the rules
            if (settings.trainerPokemonRandomizer() == null || !settings.trainerPokemonRandomizer().allowsDetails()) {
                return Optional.of("trainer_randomizer");
            }
            if (settings.trainerMoveRandomizer() == null) return Optional.of("trainer_move_randomizer");
            if (settings.trainerAbilityRandomizer() == null
                    || settings.trainerAbilityRandomizer() == HandicapSettings.TrainerDataRandomizer.UNRESTRICTED) {
                return Optional.of("trainer_ability_randomizer");
            }
            return Optional.of("trainer_item_randomizer");
        }
        // Only STANDARD, STRATEGIC and COMPETITIVE pass; null or any other value is rejected.
        if (!acceptsAiDifficulty(settings.aiDifficulty())) return Optional.of("ai_difficulty");
        // The last check defers to the settings' own valid(), reported under the generic handicaps
        // key.
        return settings.valid() ? Optional.empty() : Optional.of("handicaps");
    }

    private static boolean acceptsGenerationRules(HandicapSettings settings) {
        return settings.onlyGeneration() >= 0 && settings.onlyGeneration() <= 9
                && settings.maxGeneration() >= 0 && settings.maxGeneration() <= 8
                && (settings.onlyGeneration() == 0 || settings.maxGeneration() == 0);
    }

    /**
     * All four randomizers must be non-null and abilities must not be UNRESTRICTED. When the
     * Pokémon randomizer does not allow details, moves, abilities and items must each be OFF; when
     * it does, their other values are allowed.
     */
    private static boolean acceptsRandomizerRules(HandicapSettings settings) {
        var pokemon = settings.trainerPokemonRandomizer();
        var moves = settings.trainerMoveRandomizer();
        var abilities = settings.trainerAbilityRandomizer();
        var items = settings.trainerItemRandomizer();
        return pokemon != null && moves != null && abilities != null && items != null
                && abilities != HandicapSettings.TrainerDataRandomizer.UNRESTRICTED
                && (pokemon.allowsDetails()
                || (moves == HandicapSettings.TrainerDataRandomizer.OFF
                && abilities == HandicapSettings.TrainerDataRandomizer.OFF
                && items == HandicapSettings.TrainerItemRandomizer.OFF));
    }

    private static boolean acceptsAiDifficulty(HandicapSettings.AiDifficulty difficulty) {
        return difficulty == HandicapSettings.AiDifficulty.STANDARD
                || difficulty == HandicapSettings.AiDifficulty.STRATEGIC
                || difficulty == HandicapSettings.AiDifficulty.COMPETITIVE;
    }

    /**
     * The switch covers all three rules without a default, and trainerMaxEvs is never null after
     * the constructor: OPTIONAL allows any mode, ALWAYS_ON any non-OFF mode, DISABLED only OFF.
     */
    private boolean acceptsTrainerEvs(HandicapSettings.TrainerEvMode mode) {
        return switch (trainerMaxEvs) {
            case OPTIONAL -> true;
            case ALWAYS_ON -> mode != HandicapSettings.TrainerEvMode.OFF;
            case DISABLED -> mode == HandicapSettings.TrainerEvMode.OFF;
        };
    }

    /**
     * This field order is the wire format and must match read exactly: each list as a count
     * followed by its values, each default as a VarInt, then the thirteen rules as one byte each.
     */
    public static void write(FriendlyByteBuf buf, HandicapPolicy policy) {
        writeValues(buf, policy.teamReductions);
        buf.writeVarInt(policy.defaultTeamReduction);
        writeValues(buf, policy.playerLevelPenalties);
        buf.writeVarInt(policy.defaultPlayerLevelPenalty);
        writeValues(buf, policy.npcLevelBoosts);
        buf.writeVarInt(policy.defaultNpcLevelBoost);
        writeValues(buf, policy.baseStatCaps);
        buf.writeVarInt(policy.defaultBaseStatCap);
        writeValues(buf, policy.maxMoves);
        buf.writeVarInt(policy.defaultMaxMoves);
        writeValues(buf, policy.startingHealthPercentages);
        buf.writeVarInt(policy.defaultStartingHealthPercent);
        writeValues(buf, policy.movePpPercentages);
        buf.writeVarInt(policy.defaultMovePpPercent);
        buf.writeByte(policy.bagItems.wireId());
        buf.writeByte(policy.heldItems.wireId());
        buf.writeByte(policy.speciesClause.wireId());
        buf.writeByte(policy.legendaries.wireId());
        buf.writeByte(policy.mythicals.wireId());
        buf.writeByte(policy.ultraBeasts.wireId());
        buf.writeByte(policy.uniqueTypeCombinations.wireId());
        buf.writeByte(policy.noSharedTypes.wireId());
        buf.writeByte(policy.statusMoves.wireId());
        buf.writeByte(policy.trainerMaxIvs.wireId());
        buf.writeByte(policy.trainerMaxEvs.wireId());
        buf.writeByte(policy.playerWorstIvs.wireId());
        buf.writeByte(policy.playerWorstEvs.wireId());
    }

    /**
     * Java evaluates constructor arguments left to right, so the reads consume the buffer in the
     * order write produced. The 27-argument call reaches the canonical constructor, so decoded
     * lists and defaults are cleaned again: an out-of-range value is dropped and a non-member
     * default replaced rather than rejected. Bad list sizes and unknown rule ids throw
     * IllegalArgumentException instead.
     */
    public static HandicapPolicy read(FriendlyByteBuf buf) {
        return new HandicapPolicy(
                readValues(buf), buf.readVarInt(),
                readValues(buf), buf.readVarInt(),
                readValues(buf), buf.readVarInt(),
                readValues(buf), buf.readVarInt(),
                readValues(buf), buf.readVarInt(),
                readValues(buf), buf.readVarInt(),
                readValues(buf), buf.readVarInt(),
                OptionRule.fromWire(buf.readUnsignedByte()),
                OptionRule.fromWire(buf.readUnsignedByte()),
                OptionRule.fromWire(buf.readUnsignedByte()),
                OptionRule.fromWire(buf.readUnsignedByte()),
                OptionRule.fromWire(buf.readUnsignedByte()),
                OptionRule.fromWire(buf.readUnsignedByte()),
                OptionRule.fromWire(buf.readUnsignedByte()),
                OptionRule.fromWire(buf.readUnsignedByte()),
                OptionRule.fromWire(buf.readUnsignedByte()),
                OptionRule.fromWire(buf.readUnsignedByte()),
                OptionRule.fromWire(buf.readUnsignedByte()),
                OptionRule.fromWire(buf.readUnsignedByte()),
                OptionRule.fromWire(buf.readUnsignedByte())
        );
    }

    private static List<Integer> readValues(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // A policy built through clean always writes 1 to 32 values; any other count is refused
        // here, so a large or negative count never reaches new ArrayList<>(count).
        if (count < 1 || count > MAX_VALUES_PER_OPTION) {
            CobbleCoop.LOGGER.warn(
                    "Rejected a handicap policy with {} values; the allowed size is 1 to {}.",
                    count, MAX_VALUES_PER_OPTION);
            throw new IllegalArgumentException("Invalid handicap value count: " + count);
        }
        List<Integer> values = new ArrayList<>(count);
        for (int index = 0; index < count; index++) values.add(buf.readVarInt());
        return values;
    }

    /**
     * Writes whatever size it is given; the constructor keeps policy lists at 1 to 32 entries, the
     * range readValues accepts.
     */
    private static void writeValues(FriendlyByteBuf buf, List<Integer> values) {
        buf.writeVarInt(values.size());
        values.forEach(buf::writeVarInt);
    }

    /**
     * Returns the fallback for a null list or when nothing survives filtering, so lists are never
     * empty and getFirst in chooseDefault cannot fail. LinkedHashSet drops duplicates while
     * keeping first-seen order, which decides the fallback default; the 32-entry cap counts
     * distinct values, so valid values past it are ignored. List.copyOf makes the result
     * unmodifiable.
     */
    private static List<Integer> clean(List<Integer> values, int min, int max, List<Integer> fallback) {
        if (values == null) return fallback;
        LinkedHashSet<Integer> cleaned = new LinkedHashSet<>();
        for (Integer value : values) {
            if (value != null && value >= min && value <= max
                    && cleaned.size() < MAX_VALUES_PER_OPTION) cleaned.add(value);
        }
        return cleaned.isEmpty() ? fallback : List.copyOf(cleaned);
    }

    /**
     * Example: values [0, 3, 2, 1] with requested 4 gives 0, while requested 2 stays 2.
     */
    private static int chooseDefault(List<Integer> values, int requested) {
        return values.contains(requested) ? requested : values.getFirst();
    }

    private static OptionRule safeRule(OptionRule rule) {
        return rule == null ? OptionRule.OPTIONAL : rule;
    }

    /**
     * Fallback lists, equal to the lists in DEFAULT; each lies within the range its list is
     * cleaned to, so substituting one needs no further cleaning.
     */
    private static final class DEFAULT_VALUES {
        private static final List<Integer> TEAM = List.of(0, 1, 2);
        private static final List<Integer> PLAYER_LEVEL = List.of(0, -1, 5, 10, 15);
        private static final List<Integer> NPC_LEVEL = List.of(0, 5, 10, 15);
        private static final List<Integer> STATS = List.of(0, 600, 550, 500, 450);
        private static final List<Integer> MOVES = List.of(0, 3, 2, 1);
        private static final List<Integer> HEALTH = List.of(100, 75, 50, 25);
        private static final List<Integer> PP = List.of(100, 75, 50, 25);
    }

    /**
     * Rule for one boolean option; wire ids 0 to 2 are the bytes write sends and fromWire decodes.
     */
    public enum OptionRule {
        OPTIONAL(0),
        ALWAYS_ON(1),
        DISABLED(2);

        private final int wireId;

        OptionRule(int wireId) {
            this.wireId = wireId;
        }

        public int wireId() {
            return wireId;
        }

        /**
         * Cycles OPTIONAL to ALWAYS_ON to DISABLED and back to OPTIONAL.
         */
        public OptionRule next() {
            return switch (this) {
                case OPTIONAL -> ALWAYS_ON;
                case ALWAYS_ON -> DISABLED;
                case DISABLED -> OPTIONAL;
            };
        }

        /**
         * OPTIONAL accepts both values; ALWAYS_ON accepts only true and DISABLED only false, since
         * defaultValue is true only for ALWAYS_ON.
         */
        public boolean accepts(boolean value) {
            return this == OPTIONAL || value == defaultValue();
        }

        public boolean defaultValue() {
            return this == ALWAYS_ON;
        }

        /**
         * Only OPTIONAL reports the value as changeable; the other two fix it.
         */
        public boolean editable() {
            return this == OPTIONAL;
        }

        /**
         * Unknown ids throw, which aborts read, whereas InteractionMode.fromWire falls back
         * instead.
         */
        static OptionRule fromWire(int wireId) {
            for (OptionRule value : values()) if (value.wireId == wireId) return value;
            throw new IllegalArgumentException("Unknown handicap policy option ID: " + wireId);
        }
    }
}
