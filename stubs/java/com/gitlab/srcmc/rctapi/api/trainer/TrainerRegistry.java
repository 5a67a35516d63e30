// Stand-in for the RCT API's TrainerRegistry: trainers (NPC data and players) by id.
package com.gitlab.srcmc.rctapi.api.trainer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TrainerRegistry {
    private final Map<String, Trainer> trainers = new ConcurrentHashMap<>();

    /** The trainer with this id when it is of the given type, else null. */
    public <T extends Trainer> T getById(String id, Class<T> type) {
        Trainer trainer = id == null ? null : trainers.get(id);
        return type.isInstance(trainer) ? type.cast(trainer) : null;
    }

    /** Registers (or replaces) the NPC under this id and returns it. */
    public TrainerNPC registerNPC(String id, TrainerNPC npc) {
        trainers.put(id, npc);
        return npc;
    }

    /** Returns the removed trainer, or null when none had this id. */
    public Trainer unregisterById(String id) {
        return id == null ? null : trainers.remove(id);
    }
}
