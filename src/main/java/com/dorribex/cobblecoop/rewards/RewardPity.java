/*
 * Stores, per player and per level band, how many capture events in a row went without an epic
 * reward, and separately without a legendary one, as overworld saved data. Callers read these
 * counters through snapshot, by band or by average level, and report results through record. Both
 * static paths return an empty result or do nothing on null input. A player whose counters are all
 * zero is not kept.
 */
package com.dorribex.cobblecoop.rewards;

import com.dorribex.cobblecoop.rewards.config.CobbleCoopRewardConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-player miss counters for epic and legendary rewards, kept separately for each level band.
 *
 * <p>A counter resets when its tier is reached and otherwise advances by one per recorded
 * capture event, up to the configured pity range maximum. Data version 2 stores the counters
 * per band; older flat int arrays are still read on load.</p>
 */
public final class RewardPity extends SavedData {
	/**
	 * Each pair is read as minimum then maximum. full() takes the second value as the counter cap,
	 * and record's fallbacks of 20 and 40 match these maxima.
	 */
	static final List<Integer> DEFAULT_EPIC_RANGE = List.of(4, 20);
	static final List<Integer> DEFAULT_LEGENDARY_RANGE = List.of(10, 40);
	static final List<Double> DEFAULT_EPIC_CAPS = List.of(1.0, 7.0, 22.0, 40.0);
	static final List<Double> DEFAULT_LEGENDARY_CAPS = List.of(0.10, 0.75, 3.0, 12.0);

	private static final String DATA_NAME = "cobblecoop_reward_pity";
	private static final int DATA_VERSION = 2;
	private static final String EPIC_BY_BAND = "epicByBand";
	private static final String LEGENDARY_BY_BAND = "legendaryByBand";

	/**
	 * Every counter array is sized to the number of LevelBand constants and indexed by
	 * band.index().
	 */
	private static final int BAND_COUNT = RewardTier.LevelBand.values().length;
	private static final SavedData.Factory<RewardPity> FACTORY = new SavedData.Factory<>(
			RewardPity::new, RewardPity::load, DataFixTypes.LEVEL);

	private final Map<UUID, Entry> entries = new HashMap<>();

	public static Snapshot snapshot(MinecraftServer server, UUID playerId, RewardTier.LevelBand band) {
		if (server == null || playerId == null || band == null) return Snapshot.NONE;
		Entry entry = get(server).entries.get(playerId);
		// A player with no entry reads as zero misses in every band.
		if (entry == null) return Snapshot.NONE;
		return new Snapshot(entry.epic()[band.index()], entry.legendary()[band.index()]);
	}

	public static Snapshot snapshot(MinecraftServer server, UUID playerId, int averageLevel) {
		// Maps the average level to a band using the configured upper bounds after validBounds,
		// then reads that band.
		return snapshot(server, playerId, ChallengeRewardSelector.levelBand(averageLevel,
				ChallengeRewardSelector.validBounds(CobbleCoopRewardConfig.levelUpperBounds())));
	}

	public static void record(MinecraftServer server, UUID playerId, RewardTier.LevelBand band,
			RewardTier highestTier, boolean awardedCapturesEvent) {
		if (server == null || playerId == null || band == null || highestTier == null) return;
		get(server).record(playerId, band, highestTier, awardedCapturesEvent);
	}

	private static RewardPity get(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
	}

	private void record(UUID playerId, RewardTier.LevelBand band, RewardTier highestTier, boolean hadCaptureEvent) {
		Entry old = entries.getOrDefault(playerId, Entry.EMPTY);
		// The arrays are cloned, so neither the stored Entry nor the shared EMPTY arrays are ever
		// changed in place.
		int[] epic = old.epic().clone();
		int[] legendary = old.legendary().clone();
		int index = band.index();
		// An epic or higher result resets the epic counter, so a legendary resets both counters. A
		// lower tier counts as a miss only when a capture event was awarded; otherwise the counter
		// stays put. For example, an epic counter of 19 with a maximum of 20 becomes 20 after one
		// more miss and stays 20 after another.
		if (highestTier.atLeast(RewardTier.EPIC)) {
			epic[index] = 0;
		} else if (hadCaptureEvent) {
			epic[index] = Math.min(epic[index] + 1, full(CobbleCoopRewardConfig.epicPityRange(), 20));
		}
		if (highestTier == RewardTier.LEGENDARY) {
			legendary[index] = 0;
		} else if (hadCaptureEvent) {
			legendary[index] = Math.min(legendary[index] + 1, full(CobbleCoopRewardConfig.legendaryPityRange(), 40));
		}
		// A missing entry already reads as zero, so players with all-zero counters are dropped
		// rather than stored.
		if (allZero(epic) && allZero(legendary)) entries.remove(playerId);
		else entries.put(playerId, new Entry(epic, legendary));
		setDirty();
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
		ListTag list = new ListTag();
		for (Map.Entry<UUID, Entry> mapEntry : entries.entrySet()) {
			CompoundTag player = new CompoundTag();
			player.putUUID("player", mapEntry.getKey());
			player.put(EPIC_BY_BAND, saveBands(mapEntry.getValue().epic()));
			player.put(LEGENDARY_BY_BAND, saveBands(mapEntry.getValue().legendary()));
			list.add(player);
		}
		// This marks the format, but load chooses the format by which keys are present, not by
		// this number.
		tag.putInt("dataVersion", DATA_VERSION);
		tag.put("players", list);
		return tag;
	}

	private static RewardPity load(CompoundTag tag, HolderLookup.Provider provider) {
		RewardPity pity = new RewardPity();
		ListTag list = tag.getList("players", Tag.TAG_COMPOUND);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag player = list.getCompound(i);
			if (!player.hasUUID("player")) continue;
			// Uses the band compound when it is present; otherwise it reads the older flat array,
			// padded or cut to BAND_COUNT.
			int[] epic = player.contains(EPIC_BY_BAND, Tag.TAG_COMPOUND)
					? loadBands(player.getCompound(EPIC_BY_BAND))
					: safeArray(player.getIntArray("epic"));
			int[] legendary = player.contains(LEGENDARY_BY_BAND, Tag.TAG_COMPOUND)
					? loadBands(player.getCompound(LEGENDARY_BY_BAND))
					: safeArray(player.getIntArray("legendary"));
			if (!allZero(epic) || !allZero(legendary)) {
				pity.entries.put(player.getUUID("player"), new Entry(epic, legendary));
			}
		}
		return pity;
	}

	private static int[] safeArray(int[] source) {
		int[] result = new int[BAND_COUNT];
		if (source == null) return result;
		System.arraycopy(source, 0, result, 0, Math.min(source.length, result.length));
		// Values are clamped to 0..10000, the same range used by clamp() and Snapshot.
		for (int i = 0; i < result.length; i++) result[i] = Math.max(0, Math.min(10_000, result[i]));
		return result;
	}

	static CompoundTag saveBands(int[] values) {
		CompoundTag bands = new CompoundTag();
		for (RewardTier.LevelBand band : RewardTier.LevelBand.values()) {
			// Each band is written under its config key; a null or short array writes 0.
			bands.putInt(band.configKey(), safeValue(values, band.index()));
		}
		return bands;
	}

	static int[] loadBands(CompoundTag bands) {
		int[] result = new int[BAND_COUNT];
		for (RewardTier.LevelBand band : RewardTier.LevelBand.values()) {
			// A band key missing from the compound reads as 0 through getInt, so a band with no
			// stored value starts at zero.
			result[band.index()] = clamp(bands.getInt(band.configKey()));
		}
		return result;
	}

	private static int safeValue(int[] values, int index) {
		return values == null || index < 0 || index >= values.length ? 0 : clamp(values[index]);
	}

	private static int clamp(int value) {
		return Math.max(0, Math.min(10_000, value));
	}

	private static int full(List<Integer> values, int fallback) {
		// Returns the upper bound only for a pair whose first value is below its second. For
		// example, [4, 20] gives 20, while [20, 4], a single value or null gives the fallback.
		return values != null && values.size() == 2 && values.get(0) < values.get(1) ? values.get(1) : fallback;
	}

	private static boolean allZero(int[] values) {
		return Arrays.stream(values).allMatch(value -> value == 0);
	}

	public record Snapshot(int epicMisses, int legendaryMisses) {
		public static final Snapshot NONE = new Snapshot(0, 0);

		/**
		 * Clamps both counts to 0..10000, so readers never see a negative or oversized value.
		 */
		public Snapshot {
			epicMisses = Math.max(0, Math.min(10_000, epicMisses));
			legendaryMisses = Math.max(0, Math.min(10_000, legendaryMisses));
		}
	}

	private record Entry(int[] epic, int[] legendary) {
		/**
		 * Zero arrays shared by every player who has no entry yet.
		 */
		private static final Entry EMPTY = new Entry(new int[BAND_COUNT], new int[BAND_COUNT]);
	}
}
