// Stand-in for the RCT API's RCTApi: one API instance per mod using it, with its trainer registry and battle manager.
package com.gitlab.srcmc.rctapi.api;

import com.gitlab.srcmc.rctapi.api.battle.BattleManager;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RCTApi {
    private static final Map<String, RCTApi> INSTANCES = new ConcurrentHashMap<>();

    private final TrainerRegistry trainerRegistry = new TrainerRegistry();
    private final BattleManager battleManager = new BattleManager();

    private RCTApi() {}

    /** The API instance of this mod, made on first call. */
    public static RCTApi initInstance(String modId) {
        return INSTANCES.computeIfAbsent(modId, id -> new RCTApi());
    }

    public TrainerRegistry getTrainerRegistry() { return trainerRegistry; }
    public BattleManager getBattleManager() { return battleManager; }
}
