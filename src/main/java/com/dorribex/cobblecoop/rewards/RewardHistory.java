/*
 * Keeps, in saved data attached to the overworld, how many times each player has won each
 * encounter, along with the time of the last win. Entries expire once the configured repeat-reset
 * time has passed since that last win. Expiry is checked lazily: on lookup, when a win is
 * recorded, and on load. The static entry points ignore null or blank input and fetch the one
 * shared instance, creating it on first use.
 */
package com.dorribex.cobblecoop.rewards;

import com.dorribex.cobblecoop.rewards.config.CobbleCoopRewardConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

/** Persistent per-player encounter victory counts that expire after the configured reset time. */
public final class RewardHistory extends SavedData {
	private static final String DATA_NAME = "cobblecoop_reward_history";
	private static final SavedData.Factory<RewardHistory> FACTORY = new SavedData.Factory<>(
			RewardHistory::new, RewardHistory::load, DataFixTypes.LEVEL);

	/**
	 * Keyed by player and encounter together; each value holds the win count and the millisecond
	 * time of the latest win.
	 */
	private final Map<HistoryKey, Entry> entries = new HashMap<>();

	public static int previousVictories(MinecraftServer server, UUID playerId, String encounterKey, long now) {
		if (server == null || playerId == null || encounterKey == null || encounterKey.isBlank()) return 0;
		return get(server).previousVictories(playerId, encounterKey, now);
	}

	public static void recordVictory(MinecraftServer server, UUID playerId, String encounterKey, long now) {
		if (server == null || playerId == null || encounterKey == null || encounterKey.isBlank()) return;
		get(server).recordVictory(playerId, encounterKey, now);
	}

	private static RewardHistory get(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
	}

	private int previousVictories(UUID playerId, String encounterKey, long now) {
		HistoryKey key = new HistoryKey(playerId, encounterKey);
		Entry entry = entries.get(key);
		if (entry == null) return 0;
		// An expired entry found on read is removed and the data marked dirty, so a plain lookup
		// can change saved state.
		if (expired(entry, now)) {
			entries.remove(key);
			setDirty();
			return 0;
		}
		return entry.victories();
	}

	private void recordVictory(UUID playerId, String encounterKey, long now) {
		// Sweeps out every expired entry first, so stale encounters do not pile up as wins are
		// recorded.
		pruneExpired(now);
		HistoryKey key = new HistoryKey(playerId, encounterKey);
		Entry old = entries.get(key);
		// A new or expired entry restarts at 1; otherwise the count grows by one. The timestamp
		// always moves to now, which restarts the expiry window. For example, 2 wins followed by a
		// win after the reset time gives 1, not 3.
		int count = old == null || expired(old, now) ? 1 : old.victories() + 1;
		entries.put(key, new Entry(count, now));
		setDirty();
	}

	private void pruneExpired(long now) {
		boolean changed = false;
		Iterator<Entry> iterator = entries.values().iterator();
		while (iterator.hasNext()) {
			if (expired(iterator.next(), now)) {
				iterator.remove();
				changed = true;
			}
		}
		if (changed) setDirty();
	}

	private static boolean expired(Entry entry, long now) {
		// Math.max stops a clock that went backwards from producing a negative age. With a reset
		// time of zero or less, every entry counts as expired.
		return Math.max(0L, now - entry.lastVictoryMillis()) >= CobbleCoopRewardConfig.repeatResetMillis();
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
		ListTag list = new ListTag();
		for (Map.Entry<HistoryKey, Entry> mapEntry : entries.entrySet()) {
			CompoundTag item = new CompoundTag();
			item.putUUID("player", mapEntry.getKey().playerId());
			item.putString("encounter", mapEntry.getKey().encounterKey());
			item.putInt("victories", mapEntry.getValue().victories());
			item.putLong("lastVictory", mapEntry.getValue().lastVictoryMillis());
			list.add(item);
		}
		tag.put("entries", list);
		return tag;
	}

	private static RewardHistory load(CompoundTag tag, HolderLookup.Provider provider) {
		RewardHistory history = new RewardHistory();
		ListTag list = tag.getList("entries", Tag.TAG_COMPOUND);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag item = list.getCompound(i);
			if (!item.hasUUID("player")) continue;
			String key = item.getString("encounter");
			int victories = item.getInt("victories");
			long last = item.getLong("lastVictory");
			// Records with a blank key, a non-positive count or a non-positive time are skipped
			// rather than restored.
			if (!key.isBlank() && victories > 0 && last > 0L) {
				history.entries.put(new HistoryKey(item.getUUID("player"), key), new Entry(victories, last));
			}
		}
		// Load has no caller-supplied time, so pruning here uses the system clock in milliseconds,
		// the same unit as lastVictoryMillis.
		history.pruneExpired(System.currentTimeMillis());
		return history;
	}

	private record HistoryKey(UUID playerId, String encounterKey) {}

	private record Entry(int victories, long lastVictoryMillis) {}
}
