/*
 * Holds, per thread, the entity UUIDs of the trainers in the battle being launched, together with
 * its handicap settings, so code reached during the launch can read them through current. open
 * stores the context and returns a Scope whose close removes it. A second open on the same thread
 * throws until that Scope is closed, so callers should use try-with-resources.
 */
package com.dorribex.cobblecoop.core;

import com.dorribex.cobblecoop.core.model.HandicapSettings;
import com.gitlab.srcmc.rctapi.api.trainer.Trainer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Thread-local record of the trainer entities and handicaps of the co-op battle currently being
 * launched; nested launches are rejected.
 */
final class CoopBattleLaunchContext {
    private static final ThreadLocal<Context> ACTIVE = new ThreadLocal<>();

    private CoopBattleLaunchContext() {}

    static Scope open(List<Trainer> trainers, HandicapSettings handicaps) {
        if (ACTIVE.get() != null) {
            throw new IllegalStateException("Nested co-op battle launch context");
        }
        // A trainer without an entity adds no id, so isTrainer never matches it.
        Set<UUID> actorIds = new HashSet<>();
        for (Trainer trainer : trainers) {
            if (trainer.getEntity() != null) {
                actorIds.add(trainer.getEntity().getUUID());
            }
        }
        // Set.copyOf stores an unmodifiable set of the ids.
        ACTIVE.set(new Context(Set.copyOf(actorIds), handicaps));
        return () -> ACTIVE.remove();
    }

    static Context current() {
        return ACTIVE.get();
    }

    record Context(Set<UUID> trainerActorIds, HandicapSettings handicaps) {
        boolean isTrainer(UUID actorId) {
            return trainerActorIds.contains(actorId);
        }
    }

    @FunctionalInterface
    interface Scope extends AutoCloseable {
        /**
         * Redeclared without a throws clause, so try-with-resources needs no checked-exception
         * handling.
         */
        @Override void close();
    }
}
