/*
 * Limits how many packets of each kind a player may send per second, using a fixed one-second
 * window per player and action. Counters are shared across threads through a concurrent map, with
 * each counter synchronized on its own.
 */
package com.dorribex.cobblecoop.core;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Per-player, per-action limit on client packets within a one-second window. */
final class CoopPacketRateLimiter {
    private static final long WINDOW_NANOS = 1_000_000_000L;
    private static final Map<Key, Bucket> BUCKETS = new ConcurrentHashMap<>();

    private CoopPacketRateLimiter() {}

    static boolean allow(UUID playerId, Action action) {
        Key key = new Key(playerId, action);
        // computeIfAbsent creates one bucket per key atomically; its window starts at creation.
        return BUCKETS.computeIfAbsent(key, ignored -> new Bucket())
                .tryAcquire(action.maximumPerSecond());
    }

    /**
     * Drops every bucket for the player, so a later packet starts with a fresh window.
     */
    static void clear(UUID playerId) {
        BUCKETS.keySet().removeIf(key -> key.playerId().equals(playerId));
    }

    enum Action {
        SETUP_CHOICE(4),
        INVITE_RESPONSE(4),
        TEAM_CHOICE(8),
        TEAM_DRAFT(20),
        CANCEL_SESSION(4),
        INTERACTION_PREFERENCE(4);

        private final int maximumPerSecond;

        Action(int maximumPerSecond) {
            this.maximumPerSecond = maximumPerSecond;
        }

        int maximumPerSecond() {
            return maximumPerSecond;
        }
    }

    private record Key(UUID playerId, Action action) {}

    private static final class Bucket {
        private long windowStarted = System.nanoTime();
        private int used;

        /**
         * Fixed window rather than sliding: with TEAM_DRAFT's 20, the 21st call within a second is
         * refused. The count resets once a full second has passed since the window began.
         */
        synchronized boolean tryAcquire(int maximum) {
            long now = System.nanoTime();
            if (now - windowStarted >= WINDOW_NANOS) {
                windowStarted = now;
                used = 0;
            }
            if (used >= maximum) return false;
            used++;
            return true;
        }
    }
}
