/*
 * Counts repeated AI choice requests per battle in a process-wide concurrent map, keyed by battle
 * id and then by request slot (turn, actor, position, forced-switch flag). record adds one to a
 * slot and returns the new total, so a first request yields 1 and each repeat a higher number.
 * Entries stay until forget, retain or clear removes them.
 */
package com.dorribex.cobblecoop.core.battle;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

final class AiChoiceRequestGuard {
    private static final Map<UUID, Map<RequestSlot, Integer>> BATTLES = new ConcurrentHashMap<>();

    private AiChoiceRequestGuard() {
    }

    static int record(
            UUID battleId,
            int turn,
            UUID actorId,
            String position,
            boolean forceSwitch) {
        RequestSlot slot = new RequestSlot(
                turn,
                actorId,
                position == null ? "unknown" : position,
                forceSwitch);
        // merge starts a new slot at 1 and otherwise adds 1; for example, a third identical
        // request returns 3.
        return BATTLES.computeIfAbsent(battleId, ignored -> new ConcurrentHashMap<>())
                .merge(slot, 1, Integer::sum);
    }

    static void forget(UUID battleId) {
        if (battleId != null) BATTLES.remove(battleId);
    }

    static void clear() {
        BATTLES.clear();
    }

    static void retain(Predicate<UUID> retainedBattles) {
        // Drops every battle the predicate rejects, together with all its slot counts.
        BATTLES.keySet().removeIf(battleId -> !retainedBattles.test(battleId));
    }

    static int trackedBattles() {
        return BATTLES.size();
    }

    private record RequestSlot(
            int turn,
            UUID actorId,
            String position,
            boolean forcedSwitch) {
    }
}
