// Stand-in for RCT's TrainerBattleMemory: how often each player beat, or lost to, a trainer mob.
package com.gitlab.srcmc.rctmod.api.data.save;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public final class TrainerBattleMemory {
    private final Map<String, Map<UUID, Integer>> defeatsBy = new HashMap<>();
    private final Map<String, Map<UUID, Integer>> victoriesAgainst = new HashMap<>();

    /** How often this player defeated the trainer with this id. */
    public int getDefeatByCount(String trainerId, Player player) {
        return defeatsBy.getOrDefault(trainerId, Map.of()).getOrDefault(player.getUUID(), 0);
    }

    public void addDefeatedBy(String trainerId, Player player) {
        defeatsBy.computeIfAbsent(trainerId, id -> new HashMap<>()).merge(player.getUUID(), 1, Integer::sum);
    }

    public void addVictoryAgainst(String trainerId, Player player) {
        victoriesAgainst.computeIfAbsent(trainerId, id -> new HashMap<>()).merge(player.getUUID(), 1, Integer::sum);
    }
}
