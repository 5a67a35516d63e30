/*
 * Lists the challenge handicaps. Each has a fixed numeric index, the key used to look it up in the
 * reward config, and a default cap on the reward points it can add.
 */
package com.dorribex.cobblecoop.rewards;

/** Challenge handicaps with their config keys and default maximum reward points. */
public enum RewardHandicap {
	TEAM_REDUCTION(0, "teamReduction", 12),
	PLAYER_LEVEL(1, "playerLevelPenalty", 10),
	TRAINER_LEVEL(2, "trainerLevelBoost", 10),
	BASE_STAT_CAP(3, "baseStatCap", 8),
	MOVE_LIMIT(4, "moveLimit", 8),
	STARTING_HEALTH(5, "startingHealth", 8),
	STARTING_PP(6, "startingPP", 6),
	BAG_ITEMS(7, "noBagItems", 3),
	HELD_ITEMS(8, "noHeldItems", 5),
	SPECIES_CLAUSE(9, "speciesClause", 3),
	LEGENDARIES(10, "noLegendaries", 2),
	MYTHICALS(11, "noMythicals", 2),
	ULTRA_BEASTS(12, "noUltraBeasts", 2),
	UNIQUE_TYPING(13, "uniqueTypeCombinations", 5),
	NO_SHARED_TYPES(14, "noSharedTypes", 8),
	STATUS_MOVES(15, "noStatusMoves", 6),
	TRAINER_IVS(16, "trainerPerfectIVs", 4),
	TRAINER_EVS(17, "trainerLegalEVs", 5),
	TRAINER_ILLEGAL_EVS(18, "trainerIllegalEVs", 8),
	PLAYER_IVS(19, "playerZeroIVs", 6),
	PLAYER_EVS(20, "playerZeroEVs", 6),
	ONLY_GENERATION(21, "onlyGeneration", 5),
	MAX_GENERATION(22, "upToGeneration", 8),
	/**
	 * The four randomizer handicaps carry a default maximum of 0 points.
	 */
	TRAINER_RANDOMIZER(23, "trainerPokemonRandomizer", 0),
	MOVE_RANDOMIZER(24, "trainerMoveRandomizer", 0),
	ABILITY_RANDOMIZER(25, "trainerAbilityRandomizer", 0),
	ITEM_RANDOMIZER(26, "trainerItemRandomizer", 0),
	AI_DIFFICULTY(27, "aiDifficulty", 8);

	/**
	 * The index is stored apart from ordinal(), so reordering the constants leaves each handicap's
	 * index unchanged.
	 */
	private final int index;
	private final String configKey;
	private final int defaultMaximumPoints;

	RewardHandicap(int index, String configKey, int defaultMaximumPoints) {
		this.index = index;
		this.configKey = configKey;
		this.defaultMaximumPoints = defaultMaximumPoints;
	}

	public int index() { return index; }
	public String configKey() { return configKey; }
	public int defaultMaximumPoints() { return defaultMaximumPoints; }
}
