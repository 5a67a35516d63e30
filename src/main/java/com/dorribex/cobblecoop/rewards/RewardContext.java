package com.dorribex.cobblecoop.rewards;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Immutable reward inputs for a battle. Trainer levels are clamped to 1..100 and the reward
 * score to non-negative values; players without a state default to {@link PlayerRewardState#FULL}.
 */
public record RewardContext(
		int originalTrainerLevel,
		int adjustedTrainerLevel,
		int rewardScore,
		List<String> trainerKeys,
		Map<UUID, PlayerRewardState> players) {
	/**
	 * A null collection becomes empty. List.copyOf and Map.copyOf throw on null elements, keys or
	 * values, and their copies make the record immutable.
	 */
	public RewardContext {
		originalTrainerLevel = clampLevel(originalTrainerLevel);
		adjustedTrainerLevel = clampLevel(adjustedTrainerLevel);
		rewardScore = Math.max(0, rewardScore);
		trainerKeys = trainerKeys == null ? List.of() : List.copyOf(trainerKeys);
		players = players == null ? Map.of() : Map.copyOf(players);
	}

	/**
	 * Shorthand for an unadjusted battle: both levels are equal, there are no trainer keys, and
	 * every player reads as FULL.
	 */
	public RewardContext(int trainerLevel, int rewardScore) {
		this(trainerLevel, trainerLevel, rewardScore, List.of(), Map.of());
	}

	public PlayerRewardState player(UUID playerId) {
		return players.getOrDefault(playerId, PlayerRewardState.FULL);
	}

	private static int clampLevel(int level) {
		return Math.max(1, Math.min(100, level));
	}
}
