/*
 * Holds one immutable set of co-op handicap and Trainer-generation options, checks it, and
 * converts it to and from a wire form made of small integers plus one flag bitmask. Each boolean
 * component maps to one FLAG_ bit through flags(), and back through fromWire and the private copy
 * helper. The competitive IV and EV modes live in the separate trainerStatModes field and travel
 * as two extra flag bits, translated by statModes. Every with* method builds a new record through
 * edit and a mutable Builder, and none of them calls valid(); fromWire is the path that returns
 * null for bad combinations.
 */
package com.dorribex.cobblecoop.core.model;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Handicap and Trainer-generation options, with their wire encoding.
 */
public record HandicapSettings(
        int teamReduction,
        int playerLevelPenalty,
        int npcLevelBoost,
        int maxBaseStats,
        int maxMoves,
        int startingHealthPercent,
        int movePpPercent,
        boolean banBagItems,
        boolean banHeldItems,
        boolean speciesClause,
        boolean banLegendaries,
        boolean banMythicals,
        boolean banUltraBeasts,
        boolean uniqueTypeCombinations,
        boolean noSharedTypes,
        boolean banStatusMoves,
        boolean trainerMaxIvs,
        boolean trainerMaxEvs,
        boolean playerWorstIvs,
        boolean playerWorstEvs,
        boolean trainerIllegalEvs,
        int onlyGeneration,
        int maxGeneration,
        TrainerPokemonRandomizer trainerPokemonRandomizer,
        TrainerDataRandomizer trainerMoveRandomizer,
        TrainerDataRandomizer trainerAbilityRandomizer,
        TrainerItemRandomizer trainerItemRandomizer,
        boolean competitiveAi,
        boolean strategicAi,
        int trainerStatModes) {

    /**
     * Last national Pokédex number of each generation, in order. Index i holds the end of
     * generation i + 1, so a number belongs to the first generation whose end is at or above it.
     */
    private static final int[] GENERATION_ENDS = {151, 251, 386, 493, 649, 721, 809, 905, 1025};
    /**
     * Equals the length of GENERATION_ENDS, which keeps the array indexes in
     * generationStartPokedexNumber and generationEndPokedexNumber in range.
     */
    public static final int LATEST_GENERATION = 9;
    /**
     * Upper bound that valid() places on maxGeneration. It is one below LATEST_GENERATION, while
     * onlyGeneration may go up to LATEST_GENERATION.
     */
    public static final int MAX_MEANINGFUL_THROUGH_GENERATION = 8;
    /**
     * Sentinel for playerLevelPenalty. Instead of subtracting a penalty, playerLevelCap caps the
     * player at the NPC level it is given.
     */
    public static final int MATCH_HIGHEST_ENEMY = -1;

    /**
     * Baseline with every option off. The 20-argument constructor fills the generation filters
     * with 0, every randomizer with OFF, both AI flags with false and trainerStatModes with 0, so
     * valid() holds and activeCount() returns 0.
     */
    public static final HandicapSettings NONE = new HandicapSettings(0, 0, 0, 0, 0, 100, 100,
            false, false, false, false, false, false, false, false, false, false, false, false, false);

    /**
     * Bit positions in the wire bitmask built by flags() and read by fromWire and copy. Each of
     * the 16 boolean components owns one bit, and bits 16 and 17 carry the competitive IV and EV
     * modes held in trainerStatModes.
     */
    public static final int FLAG_BAG_ITEMS = 1;
    public static final int FLAG_HELD_ITEMS = 1 << 1;
    public static final int FLAG_SPECIES_CLAUSE = 1 << 2;
    public static final int FLAG_LEGENDARIES = 1 << 3;
    public static final int FLAG_MYTHICALS = 1 << 4;
    public static final int FLAG_ULTRA_BEASTS = 1 << 5;
    public static final int FLAG_UNIQUE_TYPE_COMBINATIONS = 1 << 6;
    public static final int FLAG_NO_SHARED_TYPES = 1 << 7;
    public static final int FLAG_STATUS_MOVES = 1 << 8;
    public static final int FLAG_TRAINER_MAX_IVS = 1 << 9;
    public static final int FLAG_TRAINER_MAX_EVS = 1 << 10;
    public static final int FLAG_PLAYER_WORST_IVS = 1 << 11;
    public static final int FLAG_PLAYER_WORST_EVS = 1 << 12;
    public static final int FLAG_TRAINER_ILLEGAL_EVS = 1 << 13;
    public static final int FLAG_COMPETITIVE_AI = 1 << 14;
    public static final int FLAG_STRATEGIC_AI = 1 << 15;
    /**
     * These two bits have no boolean component. statModes turns them into STAT_MODE_ bits, and
     * flags() sets them again from trainerIvMode() and trainerEvMode().
     */
    public static final int FLAG_TRAINER_COMPETITIVE_IVS = 1 << 16;
    public static final int FLAG_TRAINER_COMPETITIVE_EVS = 1 << 17;
    /**
     * Bits of the trainerStatModes component, numbered separately from the FLAG_ layout. valid()
     * rejects any bit outside KNOWN_STAT_MODES.
     */
    private static final int STAT_MODE_COMPETITIVE_IVS = 1;
    private static final int STAT_MODE_COMPETITIVE_EVS = 1 << 1;
    private static final int KNOWN_STAT_MODES = STAT_MODE_COMPETITIVE_IVS | STAT_MODE_COMPETITIVE_EVS;
    /**
     * Union of all 18 defined flag bits, bits 0 to 17. fromWire returns null when the incoming
     * bitmask sets any other bit, for example 1 << 18.
     */
    private static final int KNOWN_FLAGS = FLAG_BAG_ITEMS | FLAG_HELD_ITEMS | FLAG_SPECIES_CLAUSE
            | FLAG_LEGENDARIES | FLAG_MYTHICALS | FLAG_ULTRA_BEASTS
            | FLAG_UNIQUE_TYPE_COMBINATIONS | FLAG_NO_SHARED_TYPES
            | FLAG_STATUS_MOVES | FLAG_TRAINER_MAX_IVS | FLAG_TRAINER_MAX_EVS
            | FLAG_PLAYER_WORST_IVS | FLAG_PLAYER_WORST_EVS | FLAG_TRAINER_ILLEGAL_EVS
            | FLAG_COMPETITIVE_AI | FLAG_STRATEGIC_AI
            | FLAG_TRAINER_COMPETITIVE_IVS | FLAG_TRAINER_COMPETITIVE_EVS;

    /**
     * Shortest form. Moves, health and PP take their neutral values of 0, 100 and 100, and every
     * later option is off through the 20-argument constructor.
     */
    public HandicapSettings(int teamReduction, int playerLevelPenalty, int npcLevelBoost,
                            int maxBaseStats, boolean banBagItems, boolean banHeldItems,
                            boolean speciesClause, boolean banLegendaries,
                            boolean banMythicals, boolean banUltraBeasts) {
        this(teamReduction, playerLevelPenalty, npcLevelBoost, maxBaseStats, 0, 100, 100,
                banBagItems, banHeldItems, speciesClause, banLegendaries, banMythicals, banUltraBeasts,
                false, false, false, false, false, false, false);
    }

    /**
     * Adds the move, health, PP, type and status-move options. The four IV and EV booleans are
     * passed as false to the 20-argument form.
     */
    public HandicapSettings(int teamReduction, int playerLevelPenalty, int npcLevelBoost,
                            int maxBaseStats, int maxMoves, int startingHealthPercent,
                            int movePpPercent, boolean banBagItems, boolean banHeldItems,
                            boolean speciesClause, boolean banLegendaries,
                            boolean banMythicals, boolean banUltraBeasts,
                            boolean uniqueTypeCombinations, boolean noSharedTypes,
                            boolean banStatusMoves) {
        this(teamReduction, playerLevelPenalty, npcLevelBoost, maxBaseStats, maxMoves, startingHealthPercent,
                movePpPercent, banBagItems, banHeldItems, speciesClause, banLegendaries, banMythicals,
                banUltraBeasts, uniqueTypeCombinations, noSharedTypes, banStatusMoves, false, false, false, false);
    }

    /**
     * Twenty-argument form. It passes generation filters of 0, all four randomizers as OFF,
     * illegal EVs and both AI flags as false to the 29-argument form, which then sets
     * trainerStatModes to 0.
     */
    public HandicapSettings(int teamReduction, int playerLevelPenalty, int npcLevelBoost,
                            int maxBaseStats, int maxMoves, int startingHealthPercent,
                            int movePpPercent, boolean banBagItems, boolean banHeldItems,
                            boolean speciesClause, boolean banLegendaries,
                            boolean banMythicals, boolean banUltraBeasts,
                            boolean uniqueTypeCombinations, boolean noSharedTypes,
                            boolean banStatusMoves, boolean trainerMaxIvs,
                            boolean trainerMaxEvs, boolean playerWorstIvs,
                            boolean playerWorstEvs) {
        this(teamReduction, playerLevelPenalty, npcLevelBoost, maxBaseStats, maxMoves, startingHealthPercent,
                movePpPercent, banBagItems, banHeldItems, speciesClause, banLegendaries, banMythicals,
                banUltraBeasts, uniqueTypeCombinations, noSharedTypes, banStatusMoves, trainerMaxIvs,
                trainerMaxEvs, playerWorstIvs, playerWorstEvs, false, 0, 0,
                TrainerPokemonRandomizer.OFF, TrainerDataRandomizer.OFF, TrainerDataRandomizer.OFF,
                TrainerItemRandomizer.OFF, false, false);
    }

    /**
     * Adds illegal EVs, the generation filters and the Pokémon, move and ability randomizers. The
     * item randomizer is OFF and both AI flags are false.
     */
    public HandicapSettings(int teamReduction, int playerLevelPenalty, int npcLevelBoost,
                            int maxBaseStats, int maxMoves, int startingHealthPercent,
                            int movePpPercent, boolean banBagItems, boolean banHeldItems,
                            boolean speciesClause, boolean banLegendaries,
                            boolean banMythicals, boolean banUltraBeasts,
                            boolean uniqueTypeCombinations, boolean noSharedTypes,
                            boolean banStatusMoves, boolean trainerMaxIvs,
                            boolean trainerMaxEvs, boolean playerWorstIvs,
                            boolean playerWorstEvs, boolean trainerIllegalEvs,
                            int onlyGeneration, int maxGeneration,
                            TrainerPokemonRandomizer trainerPokemonRandomizer,
                            TrainerDataRandomizer trainerMoveRandomizer,
                            TrainerDataRandomizer trainerAbilityRandomizer) {
        this(teamReduction, playerLevelPenalty, npcLevelBoost, maxBaseStats, maxMoves, startingHealthPercent,
                movePpPercent, banBagItems, banHeldItems, speciesClause, banLegendaries, banMythicals,
                banUltraBeasts, uniqueTypeCombinations, noSharedTypes, banStatusMoves, trainerMaxIvs,
                trainerMaxEvs, playerWorstIvs, playerWorstEvs, trainerIllegalEvs, onlyGeneration, maxGeneration,
                trainerPokemonRandomizer, trainerMoveRandomizer, trainerAbilityRandomizer,
                TrainerItemRandomizer.OFF, false, false);
    }

    /**
     * Same as the previous form plus the competitive AI flag. The strategic flag stays false, so
     * this form can express only STANDARD or COMPETITIVE difficulty.
     */
    public HandicapSettings(int teamReduction, int playerLevelPenalty, int npcLevelBoost,
                            int maxBaseStats, int maxMoves, int startingHealthPercent,
                            int movePpPercent, boolean banBagItems, boolean banHeldItems,
                            boolean speciesClause, boolean banLegendaries,
                            boolean banMythicals, boolean banUltraBeasts,
                            boolean uniqueTypeCombinations, boolean noSharedTypes,
                            boolean banStatusMoves, boolean trainerMaxIvs,
                            boolean trainerMaxEvs, boolean playerWorstIvs,
                            boolean playerWorstEvs, boolean trainerIllegalEvs,
                            int onlyGeneration, int maxGeneration,
                            TrainerPokemonRandomizer trainerPokemonRandomizer,
                            TrainerDataRandomizer trainerMoveRandomizer,
                            TrainerDataRandomizer trainerAbilityRandomizer,
                            boolean competitiveAi) {
        this(teamReduction, playerLevelPenalty, npcLevelBoost, maxBaseStats, maxMoves, startingHealthPercent,
                movePpPercent, banBagItems, banHeldItems, speciesClause, banLegendaries, banMythicals,
                banUltraBeasts, uniqueTypeCombinations, noSharedTypes, banStatusMoves, trainerMaxIvs,
                trainerMaxEvs, playerWorstIvs, playerWorstEvs, trainerIllegalEvs, onlyGeneration, maxGeneration,
                trainerPokemonRandomizer, trainerMoveRandomizer, trainerAbilityRandomizer,
                TrainerItemRandomizer.OFF, competitiveAi, false);
    }

    /**
     * Widest form short of the canonical one. It passes 0 for trainerStatModes, so COMPETITIVE IV
     * or EV modes come only from the canonical constructor, fromWire or the with* helpers.
     */
    public HandicapSettings(int teamReduction, int playerLevelPenalty, int npcLevelBoost,
                            int maxBaseStats, int maxMoves, int startingHealthPercent,
                            int movePpPercent, boolean banBagItems, boolean banHeldItems,
                            boolean speciesClause, boolean banLegendaries,
                            boolean banMythicals, boolean banUltraBeasts,
                            boolean uniqueTypeCombinations, boolean noSharedTypes,
                            boolean banStatusMoves, boolean trainerMaxIvs,
                            boolean trainerMaxEvs, boolean playerWorstIvs,
                            boolean playerWorstEvs, boolean trainerIllegalEvs,
                            int onlyGeneration, int maxGeneration,
                            TrainerPokemonRandomizer trainerPokemonRandomizer,
                            TrainerDataRandomizer trainerMoveRandomizer,
                            TrainerDataRandomizer trainerAbilityRandomizer,
                            TrainerItemRandomizer trainerItemRandomizer,
                            boolean competitiveAi,
                            boolean strategicAi) {
        this(teamReduction, playerLevelPenalty, npcLevelBoost, maxBaseStats, maxMoves, startingHealthPercent,
                movePpPercent, banBagItems, banHeldItems, speciesClause, banLegendaries, banMythicals,
                banUltraBeasts, uniqueTypeCombinations, noSharedTypes, banStatusMoves, trainerMaxIvs,
                trainerMaxEvs, playerWorstIvs, playerWorstEvs, trainerIllegalEvs, onlyGeneration, maxGeneration,
                trainerPokemonRandomizer, trainerMoveRandomizer, trainerAbilityRandomizer, trainerItemRandomizer,
                competitiveAi, strategicAi, 0);
    }

    /**
     * The constructors check nothing, so an instance can hold out-of-range values until this
     * method is consulted.
     */
    public boolean valid() {
        // Rules in order: numeric ranges (playerLevelPenalty may be -1, the MATCH_HIGHEST_ENEMY
        // sentinel); no unknown stat-mode bits; PERFECT and COMPETITIVE IVs exclusive; COMPETITIVE
        // EVs exclusive with max or illegal EVs; at most one generation filter; no null
        // randomizer; no UNRESTRICTED abilities; at most one AI flag; and detail randomizers only
        // while the Pokémon randomizer allows details. The null checks come before
        // allowsDetails(), so short-circuiting keeps a null decoded by fromWire from throwing.
        return teamReduction >= 0
                && teamReduction <= 2
                && playerLevelPenalty >= -1
                && playerLevelPenalty <= 99
                && npcLevelBoost >= 0
                && npcLevelBoost <= 99
                && maxBaseStats >= 0
                && maxBaseStats <= 999
                && maxMoves >= 0
                && maxMoves <= 4
                && startingHealthPercent >= 1
                && startingHealthPercent <= 100
                && movePpPercent >= 1
                && movePpPercent <= 100
                && (trainerStatModes & ~KNOWN_STAT_MODES) == 0
                && (!trainerMaxIvs || trainerIvMode() != TrainerIvMode.COMPETITIVE)
                && ((!trainerMaxEvs && !trainerIllegalEvs)
                || trainerEvMode() != TrainerEvMode.COMPETITIVE)
                && !trainerMaxEvsOrIllegalConflict()
                && onlyGeneration >= 0
                && onlyGeneration <= LATEST_GENERATION
                && maxGeneration >= 0
                && maxGeneration <= MAX_MEANINGFUL_THROUGH_GENERATION
                && (onlyGeneration == 0 || maxGeneration == 0)
                && trainerPokemonRandomizer != null
                && trainerMoveRandomizer != null
                && trainerAbilityRandomizer != null
                && trainerItemRandomizer != null
                && trainerAbilityRandomizer != TrainerDataRandomizer.UNRESTRICTED
                && !(competitiveAi && strategicAi)
                && (trainerPokemonRandomizer.allowsDetails()
                || (trainerMoveRandomizer == TrainerDataRandomizer.OFF
                && trainerAbilityRandomizer == TrainerDataRandomizer.OFF
                && trainerItemRandomizer == TrainerItemRandomizer.OFF));
    }

    /**
     * Shrinks the team by teamReduction but never below one. A team of 3 with reduction 2 gives 1,
     * and a team of 1 with reduction 2 gives max(1, -1) = 1.
     */
    public int effectiveTeamSize(int teamSize) {
        return Math.max(1, teamSize - teamReduction);
    }

    /** @return an unbounded cap if disabled, otherwise the strongest level allowed. */
    public int playerLevelCap(int npcLevel) {
        // A penalty of 0 means no cap. Returning Integer.MAX_VALUE lets adjustedPlayerLevel keep
        // any level.
        if (playerLevelPenalty == 0) {
            return Integer.MAX_VALUE;
        }
        // A penalty of -1 caps at the NPC level itself, and a positive penalty is subtracted. NPC
        // level 30 with penalty 5 gives 25, while NPC level 3 with penalty 5 gives max(1, -2) = 1.
        return playerLevelPenalty == MATCH_HIGHEST_ENEMY
                ? Math.max(1, npcLevel)
                : Math.max(1, npcLevel - playerLevelPenalty);
    }

    /**
     * Only ever lowers the player level to the cap, never raises it. With penalty 5 against NPC
     * level 30, player 40 becomes 25 and player 20 stays 20.
     */
    public int adjustedPlayerLevel(int playerLevel, int npcLevel) {
        return Math.min(playerLevel, playerLevelCap(npcLevel));
    }

    /**
     * Counts one per option rather than one per field. IV handling counts once whether PERFECT or
     * COMPETITIVE, EV handling once for ON, COMPETITIVE or ILLEGAL, and the AI once for either
     * non-standard difficulty. Each numeric option counts when it differs from its neutral value,
     * so NONE gives 0.
     */
    public int activeCount() {
        return (teamReduction == 0 ? 0 : 1)
                + (hasPlayerLevelCap() ? 1 : 0)
                + (npcLevelBoost == 0 ? 0 : 1)
                + (maxBaseStats == 0 ? 0 : 1)
                + (banBagItems ? 1 : 0)
                + (banHeldItems ? 1 : 0)
                + (speciesClause ? 1 : 0)
                + (banLegendaries ? 1 : 0)
                + (banMythicals ? 1 : 0)
                + (banUltraBeasts ? 1 : 0)
                + (uniqueTypeCombinations ? 1 : 0)
                + (noSharedTypes ? 1 : 0)
                + (maxMoves == 0 ? 0 : 1)
                + (startingHealthPercent == 100 ? 0 : 1)
                + (movePpPercent == 100 ? 0 : 1)
                + (banStatusMoves ? 1 : 0)
                + (trainerIvMode() == TrainerIvMode.OFF ? 0 : 1)
                + (trainerEvMode() == TrainerEvMode.OFF ? 0 : 1)
                + (playerWorstIvs ? 1 : 0)
                + (playerWorstEvs ? 1 : 0)
                + (onlyGeneration > 0 ? 1 : 0)
                + (maxGeneration > 0 ? 1 : 0)
                + (trainerPokemonRandomizer == TrainerPokemonRandomizer.OFF ? 0 : 1)
                + (trainerMoveRandomizer == TrainerDataRandomizer.OFF ? 0 : 1)
                + (trainerAbilityRandomizer == TrainerDataRandomizer.OFF ? 0 : 1)
                + (trainerItemRandomizer == TrainerItemRandomizer.OFF ? 0 : 1)
                + (aiDifficulty() == AiDifficulty.STANDARD ? 0 : 1);
    }

    /**
     * True for any non-zero penalty, including the -1 match sentinel, which is the same condition
     * playerLevelCap tests.
     */
    public boolean hasPlayerLevelCap() {
        return playerLevelPenalty != 0;
    }

    /**
     * The last two bits come from the IV and EV modes. A COMPETITIVE mode stored in
     * trainerStatModes therefore appears here as bit 16 or 17, and statModes reverses the mapping.
     */
    public int flags() {
        return (banBagItems ? FLAG_BAG_ITEMS : 0)
                | (banHeldItems ? FLAG_HELD_ITEMS : 0)
                | (speciesClause ? FLAG_SPECIES_CLAUSE : 0)
                | (banLegendaries ? FLAG_LEGENDARIES : 0)
                | (banMythicals ? FLAG_MYTHICALS : 0)
                | (banUltraBeasts ? FLAG_ULTRA_BEASTS : 0)
                | (uniqueTypeCombinations ? FLAG_UNIQUE_TYPE_COMBINATIONS : 0)
                | (noSharedTypes ? FLAG_NO_SHARED_TYPES : 0)
                | (banStatusMoves ? FLAG_STATUS_MOVES : 0)
                | (trainerMaxIvs ? FLAG_TRAINER_MAX_IVS : 0)
                | (trainerMaxEvs ? FLAG_TRAINER_MAX_EVS : 0)
                | (playerWorstIvs ? FLAG_PLAYER_WORST_IVS : 0)
                | (playerWorstEvs ? FLAG_PLAYER_WORST_EVS : 0)
                | (trainerIllegalEvs ? FLAG_TRAINER_ILLEGAL_EVS : 0)
                | (competitiveAi ? FLAG_COMPETITIVE_AI : 0)
                | (strategicAi ? FLAG_STRATEGIC_AI : 0)
                | (trainerIvMode() == TrainerIvMode.COMPETITIVE ? FLAG_TRAINER_COMPETITIVE_IVS : 0)
                | (trainerEvMode() == TrainerEvMode.COMPETITIVE ? FLAG_TRAINER_COMPETITIVE_EVS : 0);
    }

    /** Decodes wire values; returns null for unknown flags or invalid settings. */
    public static HandicapSettings fromWire(
            int teamReduction, int playerLevelPenalty, int npcLevelBoost,
            int maxBaseStats, int maxMoves, int startingHealthPercent, int movePpPercent,
            int flags, int onlyGeneration, int maxGeneration,
            int trainerPokemonWireId, int trainerMoveWireId, int trainerAbilityWireId,
            int trainerItemWireId) {
        // A bit outside KNOWN_FLAGS fails before construction, so extra bits are rejected rather
        // than dropped.
        if ((flags & ~KNOWN_FLAGS) != 0) {
            return null;
        }
        // Randomizer wire ids that match no constant decode to null, which valid() then rejects.
        // statModes moves bits 16 and 17 into trainerStatModes.
        HandicapSettings result = new HandicapSettings(teamReduction, playerLevelPenalty,
                npcLevelBoost, maxBaseStats, maxMoves, startingHealthPercent, movePpPercent,
                (flags & FLAG_BAG_ITEMS) != 0, (flags & FLAG_HELD_ITEMS) != 0,
                (flags & FLAG_SPECIES_CLAUSE) != 0, (flags & FLAG_LEGENDARIES) != 0,
                (flags & FLAG_MYTHICALS) != 0, (flags & FLAG_ULTRA_BEASTS) != 0,
                (flags & FLAG_UNIQUE_TYPE_COMBINATIONS) != 0, (flags & FLAG_NO_SHARED_TYPES) != 0,
                (flags & FLAG_STATUS_MOVES) != 0,
                (flags & FLAG_TRAINER_MAX_IVS) != 0, (flags & FLAG_TRAINER_MAX_EVS) != 0,
                (flags & FLAG_PLAYER_WORST_IVS) != 0, (flags & FLAG_PLAYER_WORST_EVS) != 0,
                (flags & FLAG_TRAINER_ILLEGAL_EVS) != 0, onlyGeneration, maxGeneration,
                TrainerPokemonRandomizer.fromWire(trainerPokemonWireId),
                TrainerDataRandomizer.fromWire(trainerMoveWireId),
                TrainerDataRandomizer.fromWire(trainerAbilityWireId),
                TrainerItemRandomizer.fromWire(trainerItemWireId),
                (flags & FLAG_COMPETITIVE_AI) != 0, (flags & FLAG_STRATEGIC_AI) != 0,
                statModes(flags));
        // Range and cross-field failures come back as a null result rather than an exception.
        return result.valid() ? result : null;
    }

    /** Overload without Trainer item randomisation. */
    public static HandicapSettings fromWire(
            int teamReduction, int playerLevelPenalty, int npcLevelBoost,
            int maxBaseStats, int maxMoves, int startingHealthPercent, int movePpPercent,
            int flags, int onlyGeneration, int maxGeneration,
            int trainerPokemonWireId, int trainerMoveWireId, int trainerAbilityWireId) {
        // Passes the OFF item id, so the item randomizer stays off.
        return fromWire(teamReduction, playerLevelPenalty, npcLevelBoost, maxBaseStats, maxMoves,
                startingHealthPercent, movePpPercent, flags, onlyGeneration, maxGeneration,
                trainerPokemonWireId, trainerMoveWireId, trainerAbilityWireId,
                TrainerItemRandomizer.OFF.wireId());
    }

    /** Overload without the generation and Trainer randomizer fields. */
    public static HandicapSettings fromWire(
            int teamReduction,
            int playerLevelPenalty,
            int npcLevelBoost,
            int maxBaseStats,
            int maxMoves,
            int startingHealthPercent,
            int movePpPercent,
            int flags) {
        // Passes 0 for both generation filters and wire id 0 for each randomizer, and id 0 decodes
        // to OFF.
        return fromWire(teamReduction, playerLevelPenalty, npcLevelBoost, maxBaseStats, maxMoves,
                startingHealthPercent, movePpPercent, flags, 0, 0, 0, 0, 0);
    }

    /** Overload with default move, health and PP values and no advanced fields. */
    public static HandicapSettings fromWire(
            int teamReduction,
            int playerLevelPenalty,
            int npcLevelBoost,
            int maxBaseStats,
            int flags) {
        // Fills in moves 0, health 100 and PP 100, the neutral values that neither count in
        // activeCount nor make requiresBattleCopy true.
        return fromWire(teamReduction, playerLevelPenalty, npcLevelBoost, maxBaseStats, 0, 100, 100, flags, 0, 0, 0, 0, 0);
    }

    /**
     * True when any option alters the player's own Pokémon in battle: a level cap, a held-item
     * ban, a move limit, reduced health or PP, a status-move ban, or worst IVs or EVs. Species
     * checks made by restrictionKey, such as labels or generations, are not part of this test.
     */
    public boolean requiresBattleCopy() {
        return hasPlayerLevelCap()
                || banHeldItems
                || maxMoves > 0
                || startingHealthPercent < 100
                || movePpPercent < 100
                || banStatusMoves
                || playerWorstIvs
                || playerWorstEvs;
    }

    /**
     * True when Trainer Pokémon change: a level boost, any IV or EV mode, or a Pokémon randomizer.
     * The move, ability and item randomizers are not listed, but valid() allows them only when the
     * Pokémon randomizer is not OFF, so for valid settings they already make this true.
     */
    public boolean requiresTrainerCopy() {
        return npcLevelBoost > 0
                || trainerIvMode() != TrainerIvMode.OFF
                || trainerEvMode() != TrainerEvMode.OFF
                || trainerPokemonRandomizer != TrainerPokemonRandomizer.OFF;
    }

    /**
     * Scales the base health by the percent using integer division, then clamps it to at least 1
     * and at most maxHealth. Base 150 at 50% gives 75, and base 1 at 1% gives 0, which is raised
     * to 1.
     */
    public int startingHealth(int maxHealth, int baseHealth) {
        return Math.min(maxHealth, Math.max(1, baseHealth * startingHealthPercent / 100));
    }

    /**
     * Scales PP the same way. Base 10 at 33% gives 330 / 100 = 3, and a result of 0 is raised to 1
     * before the cap at maxPp.
     */
    public int reducedPp(int maxPp, int basePp) {
        return Math.min(maxPp, Math.max(1, basePp * movePpPercent / 100));
    }

    /**
     * Returns the translation key of the first failing check, or the empty string when none fails.
     * The checks run in the order fainted, legendary, mythical, ultra beast, base-stat total, only
     * generation, max generation, so a fainted legendary reports fainted.
     */
    public String restrictionKey(Pokemon pokemon, int slot) {
        if (pokemon.isFainted()) {
            return "cobblecoop.handicap.restricted.fainted";
        }
        // Labels come from the species, not the form, and hasLabel compares them
        // case-insensitively.
        HashSet<String> labels = pokemon.getSpecies().getLabels();
        if (banLegendaries && hasLabel(labels, "legendary")) {
            return "cobblecoop.handicap.restricted.legendary";
        }
        if (banMythicals && hasLabel(labels, "mythical")) {
            return "cobblecoop.handicap.restricted.mythical";
        }
        if (banUltraBeasts && hasLabel(labels, "ultra_beast")) {
            return "cobblecoop.handicap.restricted.ultra_beast";
        }
        // Sums every base stat of the current form and rejects only a strictly greater total. With
        // a cap of 500, a total of 500 passes and 501 fails.
        if (maxBaseStats > 0 && pokemon.getForm().getBaseStats().values().stream()
                .mapToInt(Integer::intValue)
                .sum() > maxBaseStats) {
            return "cobblecoop.handicap.restricted.base_stats";
        }
        // Generation 0 means the number lies outside the table. It never equals a set
        // onlyGeneration, and an active maxGeneration rejects it explicitly.
        int pokemonGeneration = generationForPokedexNumber(pokemon.getSpecies().getNationalPokedexNumber());
        if (onlyGeneration > 0 && pokemonGeneration != onlyGeneration) {
            return "cobblecoop.handicap.restricted.only_generation";
        }
        // With maxGeneration 3, Pokédex number 400 gives generation 4 and fails, while number 386
        // gives generation 3 and passes.
        if (maxGeneration > 0 && (pokemonGeneration == 0 || pokemonGeneration > maxGeneration)) {
            return "cobblecoop.handicap.restricted.max_generation";
        }
        return "";
    }

    /** True when the Trainer EV settings contradict each other. */
    public boolean trainerMaxEvsOrIllegalConflict() {
        // The conflicts are max EVs together with illegal EVs, or a COMPETITIVE mode together with
        // either boolean; valid() rejects both.
        return (trainerMaxEvs && trainerIllegalEvs)
                || (trainerEvMode() == TrainerEvMode.COMPETITIVE
                && (trainerMaxEvs || trainerIllegalEvs));
    }

    public TrainerIvMode trainerIvMode() {
        // The competitive bit wins over trainerMaxIvs. valid() forbids having both, so for valid
        // settings the order does not matter.
        if ((trainerStatModes & STAT_MODE_COMPETITIVE_IVS) != 0) {
            return TrainerIvMode.COMPETITIVE;
        }
        return trainerMaxIvs ? TrainerIvMode.PERFECT : TrainerIvMode.OFF;
    }

    public TrainerEvMode trainerEvMode() {
        // Precedence is competitive, then illegal, then max. If both illegal and max are set,
        // which valid() rejects, this still reports ILLEGAL.
        if ((trainerStatModes & STAT_MODE_COMPETITIVE_EVS) != 0) {
            return TrainerEvMode.COMPETITIVE;
        }
        if (trainerIllegalEvs) {
            return TrainerEvMode.ILLEGAL;
        }
        return trainerMaxEvs ? TrainerEvMode.ON : TrainerEvMode.OFF;
    }

    /** An active generation filter rejects species outside the national Pokédex. */
    public boolean acceptsGeneration(int pokedexNumber) {
        // onlyGeneration is checked first and alone. With both filters at 0, every number passes,
        // even one outside the table.
        int generation = generationForPokedexNumber(pokedexNumber);
        if (onlyGeneration > 0) {
            return generation == onlyGeneration;
        }
        // With maxGeneration 2, number 300 gives generation 3 and fails, number 0 gives generation
        // 0 and fails, and number 200 passes.
        return maxGeneration == 0 || (generation > 0 && generation <= maxGeneration);
    }

    /**
     * Numbers below 1 or above the last table entry map to 0. Otherwise the first end at or above
     * the number gives the generation, so 151 gives 1 and 152 gives 2.
     */
    public static int generationForPokedexNumber(int pokedexNumber) {
        if (pokedexNumber < 1 || pokedexNumber > GENERATION_ENDS[GENERATION_ENDS.length - 1]) {
            return 0;
        }
        for (int generation = 0; generation < GENERATION_ENDS.length; generation++) {
            if (pokedexNumber <= GENERATION_ENDS[generation]) {
                return generation + 1;
            }
        }
        return 0;
    }

    /**
     * Generation 1 starts at 1, and any later generation starts one past the previous generation's
     * end, so generation 3 gives 251 + 1 = 252. Generations outside 1 to LATEST_GENERATION give 0.
     */
    public static int generationStartPokedexNumber(int generation) {
        if (generation < 1 || generation > LATEST_GENERATION) {
            return 0;
        }
        return generation == 1 ? 1 : GENERATION_ENDS[generation - 2] + 1;
    }

    /**
     * Returns the table entry for the generation, such as 386 for generation 3, or 0 outside 1 to
     * LATEST_GENERATION.
     */
    public static int generationEndPokedexNumber(int generation) {
        if (generation < 1 || generation > LATEST_GENERATION) {
            return 0;
        }
        return GENERATION_ENDS[generation - 1];
    }

    /**
     * Setters for fields outside the bitmask change one Builder field through edit. None of the
     * with* setters validates, so a result such as withTeamReduction(5) still fails valid().
     */
    public HandicapSettings withTeamReduction(int value) {
        return edit(settings -> settings.teamReduction = value);
    }

    public HandicapSettings withPlayerLevelPenalty(int value) {
        return edit(settings -> settings.playerLevelPenalty = value);
    }

    public HandicapSettings withNpcLevelBoost(int value) {
        return edit(settings -> settings.npcLevelBoost = value);
    }

    public HandicapSettings withMaxBaseStats(int value) {
        return edit(settings -> settings.maxBaseStats = value);
    }

    /**
     * Setters for moves, health and PP go through copy, which also rewrites every flag-derived
     * field from flags(). The other booleans and modes therefore keep the values flags() reports
     * for them.
     */
    public HandicapSettings withMaxMoves(int value) {
        return copy(value, startingHealthPercent, movePpPercent, flags());
    }

    public HandicapSettings withStartingHealthPercent(int value) {
        return copy(maxMoves, value, movePpPercent, flags());
    }

    public HandicapSettings withMovePpPercent(int value) {
        return copy(maxMoves, startingHealthPercent, value, flags());
    }

    /**
     * Direct boolean setters change only their own field through edit and leave trainerStatModes
     * as it was.
     */
    public HandicapSettings withBanBagItems(boolean value) {
        return edit(settings -> settings.banBagItems = value);
    }

    public HandicapSettings withBanHeldItems(boolean value) {
        return edit(settings -> settings.banHeldItems = value);
    }

    public HandicapSettings withSpeciesClause(boolean value) {
        return edit(settings -> settings.speciesClause = value);
    }

    public HandicapSettings withBanLegendaries(boolean value) {
        return edit(settings -> settings.banLegendaries = value);
    }

    public HandicapSettings withBanMythicals(boolean value) {
        return edit(settings -> settings.banMythicals = value);
    }

    public HandicapSettings withBanUltraBeasts(boolean value) {
        return edit(settings -> settings.banUltraBeasts = value);
    }

    /**
     * Sets or clears one bit in the current bitmask and rebuilds through copy. Every other bit
     * comes back unchanged from flags().
     */
    public HandicapSettings withUniqueTypeCombinations(boolean value) {
        return copy(maxMoves, startingHealthPercent, movePpPercent,
                value ? flags() | FLAG_UNIQUE_TYPE_COMBINATIONS : flags() & ~FLAG_UNIQUE_TYPE_COMBINATIONS);
    }

    public HandicapSettings withNoSharedTypes(boolean value) {
        return copy(maxMoves, startingHealthPercent, movePpPercent,
                value ? flags() | FLAG_NO_SHARED_TYPES : flags() & ~FLAG_NO_SHARED_TYPES);
    }

    public HandicapSettings withBanStatusMoves(boolean value) {
        return copy(maxMoves, startingHealthPercent, movePpPercent,
                value ? flags() | FLAG_STATUS_MOVES : flags() & ~FLAG_STATUS_MOVES);
    }

    public HandicapSettings withTrainerMaxIvs(boolean value) {
        // Any change to the max-IV flag also clears the competitive IV bit, so PERFECT and
        // COMPETITIVE stay exclusive. Passing false while COMPETITIVE is set therefore yields IV
        // mode OFF.
        int updatedFlags = value ? flags() | FLAG_TRAINER_MAX_IVS : flags() & ~FLAG_TRAINER_MAX_IVS;
        return copy(maxMoves, startingHealthPercent, movePpPercent,
                updatedFlags & ~FLAG_TRAINER_COMPETITIVE_IVS);
    }

    /**
     * Clears both IV bits and sets at most one, so every mode maps to an allowed pair. A null mode
     * is treated as OFF.
     */
    public HandicapSettings withTrainerIvMode(TrainerIvMode mode) {
        TrainerIvMode resolved = mode == null ? TrainerIvMode.OFF : mode;
        int updatedFlags = (flags() & ~(FLAG_TRAINER_MAX_IVS | FLAG_TRAINER_COMPETITIVE_IVS))
                | (resolved == TrainerIvMode.PERFECT ? FLAG_TRAINER_MAX_IVS : 0)
                | (resolved == TrainerIvMode.COMPETITIVE ? FLAG_TRAINER_COMPETITIVE_IVS : 0);
        return copy(maxMoves, startingHealthPercent, movePpPercent, updatedFlags);
    }

    /**
     * Turning max EVs on also clears the illegal bit, and either call clears the competitive EV
     * bit. Passing false from COMPETITIVE gives OFF, while from ILLEGAL it leaves ILLEGAL.
     */
    public HandicapSettings withTrainerMaxEvs(boolean value) {
        int updatedFlags = value ? flags() | FLAG_TRAINER_MAX_EVS : flags() & ~FLAG_TRAINER_MAX_EVS;
        if (value) {
            updatedFlags &= ~FLAG_TRAINER_ILLEGAL_EVS;
        }
        return copy(maxMoves, startingHealthPercent, movePpPercent,
                updatedFlags & ~FLAG_TRAINER_COMPETITIVE_EVS);
    }

    /**
     * Clears all three EV bits and sets only the one for the chosen mode, so the result never
     * trips trainerMaxEvsOrIllegalConflict. A null mode becomes OFF.
     */
    public HandicapSettings withTrainerEvMode(TrainerEvMode mode) {
        TrainerEvMode resolved = mode == null ? TrainerEvMode.OFF : mode;
        int updatedFlags = (flags() & ~(FLAG_TRAINER_MAX_EVS | FLAG_TRAINER_ILLEGAL_EVS
                | FLAG_TRAINER_COMPETITIVE_EVS))
                | (resolved == TrainerEvMode.ON ? FLAG_TRAINER_MAX_EVS : 0)
                | (resolved == TrainerEvMode.COMPETITIVE ? FLAG_TRAINER_COMPETITIVE_EVS : 0)
                | (resolved == TrainerEvMode.ILLEGAL ? FLAG_TRAINER_ILLEGAL_EVS : 0);
        return copy(maxMoves, startingHealthPercent, movePpPercent, updatedFlags);
    }

    public HandicapSettings withPlayerWorstIvs(boolean value) {
        return copy(maxMoves, startingHealthPercent, movePpPercent,
                value ? flags() | FLAG_PLAYER_WORST_IVS : flags() & ~FLAG_PLAYER_WORST_IVS);
    }

    public HandicapSettings withPlayerWorstEvs(boolean value) {
        return copy(maxMoves, startingHealthPercent, movePpPercent,
                value ? flags() | FLAG_PLAYER_WORST_EVS : flags() & ~FLAG_PLAYER_WORST_EVS);
    }

    /** True selects the competitive AI, false the standard one. */
    public HandicapSettings withCompetitiveAi(boolean value) {
        // Going through withAiDifficulty means false clears the strategic flag as well, not just
        // the competitive one.
        return withAiDifficulty(value ? AiDifficulty.COMPETITIVE : AiDifficulty.STANDARD);
    }

    /** Reads the AI flags as one difficulty; competitive takes precedence over strategic. */
    public AiDifficulty aiDifficulty() {
        if (competitiveAi) {
            return AiDifficulty.COMPETITIVE;
        }
        return strategicAi ? AiDifficulty.STRATEGIC : AiDifficulty.STANDARD;
    }

    /**
     * Clears both AI bits and sets at most one, so the pair that valid() forbids cannot arise
     * here. A null difficulty becomes STANDARD.
     */
    public HandicapSettings withAiDifficulty(AiDifficulty difficulty) {
        AiDifficulty resolved = difficulty == null ? AiDifficulty.STANDARD : difficulty;
        int updatedFlags = (flags() & ~(FLAG_COMPETITIVE_AI | FLAG_STRATEGIC_AI))
                | (resolved == AiDifficulty.COMPETITIVE ? FLAG_COMPETITIVE_AI : 0)
                | (resolved == AiDifficulty.STRATEGIC ? FLAG_STRATEGIC_AI : 0);
        return copy(maxMoves, startingHealthPercent, movePpPercent, updatedFlags);
    }

    /**
     * A non-zero only-generation clears maxGeneration, which keeps the two filters exclusive, and
     * 0 keeps the current maxGeneration. For example, max 4 followed by withOnlyGeneration(2)
     * gives only 2 and max 0. The range itself is not checked.
     */
    public HandicapSettings withOnlyGeneration(int value) {
        return advancedCopy(value, value == 0 ? maxGeneration : 0, trainerPokemonRandomizer,
                trainerMoveRandomizer, trainerAbilityRandomizer, trainerItemRandomizer);
    }

    /**
     * Mirrors withOnlyGeneration: a non-zero max clears onlyGeneration, and 0 keeps it.
     */
    public HandicapSettings withMaxGeneration(int value) {
        return advancedCopy(value == 0 ? onlyGeneration : 0, value, trainerPokemonRandomizer,
                trainerMoveRandomizer, trainerAbilityRandomizer, trainerItemRandomizer);
    }

    /**
     * A null mode becomes OFF, and OFF forces the move, ability and item randomizers to OFF
     * because valid() allows them only while details are allowed. PARTIAL and ON keep their
     * current values.
     */
    public HandicapSettings withTrainerPokemonRandomizer(TrainerPokemonRandomizer mode) {
        TrainerPokemonRandomizer resolved = mode == null ? TrainerPokemonRandomizer.OFF : mode;
        return advancedCopy(onlyGeneration, maxGeneration, resolved,
                resolved.allowsDetails() ? trainerMoveRandomizer : TrainerDataRandomizer.OFF,
                resolved.allowsDetails() ? trainerAbilityRandomizer : TrainerDataRandomizer.OFF,
                resolved.allowsDetails() ? trainerItemRandomizer : TrainerItemRandomizer.OFF);
    }

    /**
     * The requested mode is kept only while the Pokémon randomizer allows details; otherwise, or
     * for null, it becomes OFF. The ability and item setters below follow the same rule, and
     * UNRESTRICTED passed for abilities is stored as given and then fails valid().
     */
    public HandicapSettings withTrainerMoveRandomizer(TrainerDataRandomizer mode) {
        TrainerDataRandomizer resolved = trainerPokemonRandomizer.allowsDetails() && mode != null
                ? mode : TrainerDataRandomizer.OFF;
        return advancedCopy(onlyGeneration, maxGeneration, trainerPokemonRandomizer,
                resolved, trainerAbilityRandomizer, trainerItemRandomizer);
    }

    public HandicapSettings withTrainerAbilityRandomizer(TrainerDataRandomizer mode) {
        TrainerDataRandomizer resolved = trainerPokemonRandomizer.allowsDetails() && mode != null
                ? mode : TrainerDataRandomizer.OFF;
        return advancedCopy(onlyGeneration, maxGeneration, trainerPokemonRandomizer,
                trainerMoveRandomizer, resolved, trainerItemRandomizer);
    }

    public HandicapSettings withTrainerItemRandomizer(TrainerItemRandomizer mode) {
        TrainerItemRandomizer resolved = trainerPokemonRandomizer.allowsDetails() && mode != null
                ? mode : TrainerItemRandomizer.OFF;
        return advancedCopy(onlyGeneration, maxGeneration, trainerPokemonRandomizer,
                trainerMoveRandomizer, trainerAbilityRandomizer, resolved);
    }

    /**
     * Rebuilds moves, health, PP and every flag-derived field from a bitmask, and leaves the
     * level, base-stat, generation and randomizer fields as they were.
     */
    private HandicapSettings copy(int newMaxMoves, int newStartingHealthPercent, int newMovePpPercent,
                                  int newFlags) {
        return edit(settings -> {
            settings.maxMoves = newMaxMoves;
            settings.startingHealthPercent = newStartingHealthPercent;
            settings.movePpPercent = newMovePpPercent;
            settings.banBagItems = (newFlags & FLAG_BAG_ITEMS) != 0;
            settings.banHeldItems = (newFlags & FLAG_HELD_ITEMS) != 0;
            settings.speciesClause = (newFlags & FLAG_SPECIES_CLAUSE) != 0;
            settings.banLegendaries = (newFlags & FLAG_LEGENDARIES) != 0;
            settings.banMythicals = (newFlags & FLAG_MYTHICALS) != 0;
            settings.banUltraBeasts = (newFlags & FLAG_ULTRA_BEASTS) != 0;
            settings.uniqueTypeCombinations = (newFlags & FLAG_UNIQUE_TYPE_COMBINATIONS) != 0;
            settings.noSharedTypes = (newFlags & FLAG_NO_SHARED_TYPES) != 0;
            settings.banStatusMoves = (newFlags & FLAG_STATUS_MOVES) != 0;
            settings.trainerMaxIvs = (newFlags & FLAG_TRAINER_MAX_IVS) != 0;
            settings.trainerMaxEvs = (newFlags & FLAG_TRAINER_MAX_EVS) != 0;
            settings.playerWorstIvs = (newFlags & FLAG_PLAYER_WORST_IVS) != 0;
            settings.playerWorstEvs = (newFlags & FLAG_PLAYER_WORST_EVS) != 0;
            settings.trainerIllegalEvs = (newFlags & FLAG_TRAINER_ILLEGAL_EVS) != 0;
            settings.competitiveAi = (newFlags & FLAG_COMPETITIVE_AI) != 0;
            settings.strategicAi = (newFlags & FLAG_STRATEGIC_AI) != 0;
            // Bits 16 and 17 of newFlags become the IV and EV modes, so a bitmask taken from
            // flags() keeps a COMPETITIVE mode intact.
            settings.trainerStatModes = statModes(newFlags);
        });
    }

    /**
     * Replaces the generation filters and all four randomizers together. Callers pass the current
     * values for any they leave unchanged.
     */
    private HandicapSettings advancedCopy(int newOnlyGeneration, int newMaxGeneration,
                                          TrainerPokemonRandomizer newPokemonRandomizer,
                                          TrainerDataRandomizer newMoveRandomizer,
                                          TrainerDataRandomizer newAbilityRandomizer,
                                          TrainerItemRandomizer newItemRandomizer) {
        return edit(settings -> {
            settings.onlyGeneration = newOnlyGeneration;
            settings.maxGeneration = newMaxGeneration;
            settings.trainerPokemonRandomizer = newPokemonRandomizer;
            settings.trainerMoveRandomizer = newMoveRandomizer;
            settings.trainerAbilityRandomizer = newAbilityRandomizer;
            settings.trainerItemRandomizer = newItemRandomizer;
        });
    }

    /**
     * Copies this record into a Builder, lets the change mutate it, then builds a new record
     * through the canonical constructor, leaving this instance as it was.
     */
    private HandicapSettings edit(Consumer<Builder> change) {
        Builder builder = new Builder(this);
        change.accept(builder);
        return new HandicapSettings(builder.teamReduction, builder.playerLevelPenalty,
                builder.npcLevelBoost, builder.maxBaseStats, builder.maxMoves,
                builder.startingHealthPercent, builder.movePpPercent, builder.banBagItems,
                builder.banHeldItems, builder.speciesClause, builder.banLegendaries,
                builder.banMythicals, builder.banUltraBeasts, builder.uniqueTypeCombinations,
                builder.noSharedTypes, builder.banStatusMoves, builder.trainerMaxIvs,
                builder.trainerMaxEvs, builder.playerWorstIvs, builder.playerWorstEvs,
                builder.trainerIllegalEvs, builder.onlyGeneration, builder.maxGeneration,
                builder.trainerPokemonRandomizer, builder.trainerMoveRandomizer,
                builder.trainerAbilityRandomizer, builder.trainerItemRandomizer,
                builder.competitiveAi, builder.strategicAi, builder.trainerStatModes);
    }

    /** Mutable copy of every field, used to derive modified settings. */
    private static final class Builder {
        /**
         * Fields mirror the record components one for one, in the order the canonical constructor
         * takes them.
         */
        private int teamReduction;
        private int playerLevelPenalty;
        private int npcLevelBoost;
        private int maxBaseStats;
        private int maxMoves;
        private int startingHealthPercent;
        private int movePpPercent;
        private boolean banBagItems;
        private boolean banHeldItems;
        private boolean speciesClause;
        private boolean banLegendaries;
        private boolean banMythicals;
        private boolean banUltraBeasts;
        private boolean uniqueTypeCombinations;
        private boolean noSharedTypes;
        private boolean banStatusMoves;
        private boolean trainerMaxIvs;
        private boolean trainerMaxEvs;
        private boolean playerWorstIvs;
        private boolean playerWorstEvs;
        private boolean trainerIllegalEvs;
        private int onlyGeneration;
        private int maxGeneration;
        private TrainerPokemonRandomizer trainerPokemonRandomizer;
        private TrainerDataRandomizer trainerMoveRandomizer;
        private TrainerDataRandomizer trainerAbilityRandomizer;
        private TrainerItemRandomizer trainerItemRandomizer;
        private boolean competitiveAi;
        private boolean strategicAi;
        private int trainerStatModes;

        /**
         * Copies every component, so a change touches only the fields it assigns.
         */
        private Builder(HandicapSettings settings) {
            teamReduction = settings.teamReduction;
            playerLevelPenalty = settings.playerLevelPenalty;
            npcLevelBoost = settings.npcLevelBoost;
            maxBaseStats = settings.maxBaseStats;
            maxMoves = settings.maxMoves;
            startingHealthPercent = settings.startingHealthPercent;
            movePpPercent = settings.movePpPercent;
            banBagItems = settings.banBagItems;
            banHeldItems = settings.banHeldItems;
            speciesClause = settings.speciesClause;
            banLegendaries = settings.banLegendaries;
            banMythicals = settings.banMythicals;
            banUltraBeasts = settings.banUltraBeasts;
            uniqueTypeCombinations = settings.uniqueTypeCombinations;
            noSharedTypes = settings.noSharedTypes;
            banStatusMoves = settings.banStatusMoves;
            trainerMaxIvs = settings.trainerMaxIvs;
            trainerMaxEvs = settings.trainerMaxEvs;
            playerWorstIvs = settings.playerWorstIvs;
            playerWorstEvs = settings.playerWorstEvs;
            trainerIllegalEvs = settings.trainerIllegalEvs;
            onlyGeneration = settings.onlyGeneration;
            maxGeneration = settings.maxGeneration;
            trainerPokemonRandomizer = settings.trainerPokemonRandomizer;
            trainerMoveRandomizer = settings.trainerMoveRandomizer;
            trainerAbilityRandomizer = settings.trainerAbilityRandomizer;
            trainerItemRandomizer = settings.trainerItemRandomizer;
            competitiveAi = settings.competitiveAi;
            strategicAi = settings.strategicAi;
            trainerStatModes = settings.trainerStatModes;
        }
    }

    /**
     * Maps flag bit 16 to STAT_MODE_COMPETITIVE_IVS and bit 17 to STAT_MODE_COMPETITIVE_EVS and
     * ignores every other bit. Flags of 1 << 17 give 2, and both bits give 3.
     */
    private static int statModes(int flags) {
        return (((flags & FLAG_TRAINER_COMPETITIVE_IVS) != 0) ? STAT_MODE_COMPETITIVE_IVS : 0)
                | (((flags & FLAG_TRAINER_COMPETITIVE_EVS) != 0) ? STAT_MODE_COMPETITIVE_EVS : 0);
    }

    /**
     * Lowercases each label with Locale.ROOT before comparing, so a label of Legendary matches
     * legendary whatever the default locale is. The expected value must already be lowercase.
     */
    private static boolean hasLabel(Set<String> labels, String expected) {
        return labels.stream().anyMatch(label -> expected.equals(label.toLowerCase(Locale.ROOT)));
    }

    /**
     * One linear scale for opponent AI difficulty, ordered by rank.
     */
    public enum AiDifficulty implements StableOption {
        STANDARD("STANDARD", 0),
        STRATEGIC("STRATEGIC", 1),
        COMPETITIVE("COMPETITIVE", 2);

        /**
         * Returned by serializedId(); each value equals its constant name.
         */
        private final String serializedId;
        private final int rank;

        AiDifficulty(String serializedId, int rank) {
            this.serializedId = serializedId;
            this.rank = rank;
        }

        @Override
        public String serializedId() {
            return serializedId;
        }

        /** @return zero for the standard AI, rising with difficulty */
        public int rank() {
            return rank;
        }

        /**
         * Cycles STANDARD, STRATEGIC, COMPETITIVE in rank order and wraps back to STANDARD.
         */
        public AiDifficulty next() {
            return switch (this) {
                case STANDARD -> STRATEGIC;
                case STRATEGIC -> COMPETITIVE;
                case COMPETITIVE -> STANDARD;
            };
        }
    }

    /**
     * Pokémon randomizer for Trainers. OFF has wire id 0, so the shorter fromWire overloads, which
     * pass 0, decode it to OFF.
     */
    public enum TrainerPokemonRandomizer implements StableOption {
        OFF(0, "OFF"),
        PARTIAL(1, "PARTIAL"),
        ON(2, "ON");

        private final int wireId;
        private final String serializedId;

        TrainerPokemonRandomizer(int wireId, String serializedId) {
            this.wireId = wireId;
            this.serializedId = serializedId;
        }

        @Override
        public String serializedId() {
            return serializedId;
        }

        /** @return the id used in the wire encoding */
        public int wireId() {
            return wireId;
        }

        /**
         * Rank equals the wire id, so the order is OFF, PARTIAL, ON.
         */
        public int rank() {
            return wireId;
        }

        /** @return whether the move, ability and item randomizers may be enabled */
        public boolean allowsDetails() {
            return this != OFF;
        }

        /**
         * Cycles in rank order and wraps from ON to OFF.
         */
        public TrainerPokemonRandomizer next() {
            return switch (this) {
                case OFF -> PARTIAL;
                case PARTIAL -> ON;
                case ON -> OFF;
            };
        }

        /**
         * Linear search over the constants. An unknown id gives null, which valid() turns into a
         * rejection inside fromWire.
         */
        static TrainerPokemonRandomizer fromWire(int wireId) {
            for (TrainerPokemonRandomizer value : values()) {
                if (value.wireId == wireId) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * Item randomizer for Trainers. valid() accepts a value other than OFF only while the Pokémon
     * randomizer allows details.
     */
    public enum TrainerItemRandomizer implements StableOption {
        OFF(0, "OFF"),
        RANDOM(1, "RANDOM"),
        COMPETITIVE(2, "COMPETITIVE");

        private final int wireId;
        private final String serializedId;

        TrainerItemRandomizer(int wireId, String serializedId) {
            this.wireId = wireId;
            this.serializedId = serializedId;
        }

        @Override
        public String serializedId() {
            return serializedId;
        }

        public int wireId() {
            return wireId;
        }

        public int rank() {
            return wireId;
        }

        /**
         * Cycles OFF, RANDOM, COMPETITIVE in wire-id order and wraps.
         */
        public TrainerItemRandomizer next() {
            return switch (this) {
                case OFF -> RANDOM;
                case RANDOM -> COMPETITIVE;
                case COMPETITIVE -> OFF;
            };
        }

        /**
         * Unknown ids give null, as for the other randomizers.
         */
        static TrainerItemRandomizer fromWire(int wireId) {
            for (TrainerItemRandomizer value : values()) {
                if (value.wireId == wireId) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * Levels for the move and ability randomizers. valid() rejects UNRESTRICTED in the ability
     * field, while the move field may use all four.
     */
    public enum TrainerDataRandomizer implements StableOption {
        OFF(0, "OFF"),
        LEGAL(1, "LEGAL"),
        ON(2, "ON"),
        UNRESTRICTED(3, "UNRESTRICTED");

        private final int wireId;
        private final String serializedId;

        TrainerDataRandomizer(int wireId, String serializedId) {
            this.wireId = wireId;
            this.serializedId = serializedId;
        }

        @Override
        public String serializedId() {
            return serializedId;
        }

        public int wireId() {
            return wireId;
        }

        public int rank() {
            return wireId;
        }

        /**
         * Full cycle through all four levels, suited to the move field.
         */
        public TrainerDataRandomizer next() {
            return switch (this) {
                case OFF -> LEGAL;
                case LEGAL -> ON;
                case ON -> UNRESTRICTED;
                case UNRESTRICTED -> OFF;
            };
        }

        /** The ability cycle skips UNRESTRICTED, which is not valid for abilities. */
        public TrainerDataRandomizer nextAbility() {
            return switch (this) {
                case OFF -> LEGAL;
                case LEGAL -> ON;
                case ON, UNRESTRICTED -> OFF;
            };
        }

        /**
         * Unknown ids, such as 4, give null.
         */
        static TrainerDataRandomizer fromWire(int wireId) {
            for (TrainerDataRandomizer value : values()) {
                if (value.wireId == wireId) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * The IV mode is not stored as a field. trainerIvMode() derives it from trainerMaxIvs and the
     * competitive stat-mode bit, and withTrainerIvMode writes it back.
     */
    public enum TrainerIvMode implements StableOption {
        OFF("OFF"),
        PERFECT("PERFECT"),
        COMPETITIVE("COMPETITIVE");

        private final String serializedId;

        TrainerIvMode(String serializedId) {
            this.serializedId = serializedId;
        }

        @Override
        public String serializedId() {
            return serializedId;
        }

        /**
         * Cycles OFF, PERFECT, COMPETITIVE and wraps. Feeding next() into withTrainerIvMode keeps
         * the stored pair allowed.
         */
        public TrainerIvMode next() {
            return switch (this) {
                case OFF -> PERFECT;
                case PERFECT -> COMPETITIVE;
                case COMPETITIVE -> OFF;
            };
        }
    }

    /**
     * Derived by trainerEvMode() from trainerMaxEvs, trainerIllegalEvs and the competitive bit,
     * and written back by withTrainerEvMode, which sets exactly one of the three.
     */
    public enum TrainerEvMode implements StableOption {
        OFF("OFF"),
        ON("ON"),
        COMPETITIVE("COMPETITIVE"),
        ILLEGAL("ILLEGAL");

        private final String serializedId;

        TrainerEvMode(String serializedId) {
            this.serializedId = serializedId;
        }

        @Override
        public String serializedId() {
            return serializedId;
        }

        /**
         * Cycles OFF, ON, COMPETITIVE, ILLEGAL and wraps back to OFF.
         */
        public TrainerEvMode next() {
            return switch (this) {
                case OFF -> ON;
                case ON -> COMPETITIVE;
                case COMPETITIVE -> ILLEGAL;
                case ILLEGAL -> OFF;
            };
        }
    }
}
