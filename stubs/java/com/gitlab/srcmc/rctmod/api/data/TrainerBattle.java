// Stand-in for RCT's TrainerBattle: the players and trainer mobs on the two sides of a registered RCT battle, and RCT's own hand-out when it ends (trainer loot, player progress, trainer memory and cooldowns).
package com.gitlab.srcmc.rctmod.api.data;

import com.gitlab.srcmc.rctmod.api.RCTMod;
import com.gitlab.srcmc.rctmod.api.data.pack.TrainerMobData;
import com.gitlab.srcmc.rctmod.api.data.save.TrainerPlayerData;
import com.gitlab.srcmc.rctmod.api.service.TrainerManager;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public class TrainerBattle {
    private final List<Player> initiatorSidePlayers;
    private final List<TrainerMob> initiatorSideMobs;
    private final List<Player> trainerSidePlayers;
    private final List<TrainerMob> trainerSideMobs;
    /** The Cobblemon battle this registration belongs to, when it was known at registration. */
    private final UUID battleId;

    public TrainerBattle(Player[] initiatorSidePlayers, TrainerMob[] initiatorSideMobs,
            Player[] trainerSidePlayers, TrainerMob[] trainerSideMobs, UUID battleId) {
        this.initiatorSidePlayers = List.of(initiatorSidePlayers);
        this.initiatorSideMobs = List.of(initiatorSideMobs);
        this.trainerSidePlayers = List.of(trainerSidePlayers);
        this.trainerSideMobs = List.of(trainerSideMobs);
        this.battleId = battleId;
    }

    public List<Player> getInitiatorSidePlayers() { return initiatorSidePlayers; }
    public List<TrainerMob> getInitiatorSideMobs() { return initiatorSideMobs; }
    public List<Player> getTrainerSidePlayers() { return trainerSidePlayers; }
    public List<TrainerMob> getTrainerSideMobs() { return trainerSideMobs; }
    public UUID getBattleId() { return battleId; }

    public boolean hasPlayer(UUID playerId) {
        return initiatorSidePlayers.stream().anyMatch(player -> player.getUUID().equals(playerId))
                || trainerSidePlayers.stream().anyMatch(player -> player.getUUID().equals(playerId));
    }

    public boolean hasMob(TrainerMob mob) {
        return initiatorSideMobs.contains(mob) || trainerSideMobs.contains(mob);
    }

    /**
     * RCT's hand-out for a finished battle: every winning player gets each losing trainer's loot and
     * the win counts towards their progress; winning trainers remember their victory; every trainer
     * mob starts its battle cooldown.
     */
    public void distributeRewards(boolean initiatorWon) {
        TrainerManager manager = RCTMod.getInstance().getTrainerManager();
        List<Player> winners = initiatorWon ? initiatorSidePlayers : trainerSidePlayers;
        List<Player> losers = initiatorWon ? trainerSidePlayers : initiatorSidePlayers;
        List<TrainerMob> winningMobs = initiatorWon ? initiatorSideMobs : trainerSideMobs;
        List<TrainerMob> losingMobs = initiatorWon ? trainerSideMobs : initiatorSideMobs;

        for (TrainerMob mob : losingMobs) {
            TrainerMobData data = manager.getData(mob);
            for (Player player : winners) {
                TrainerPlayerData progress = manager.getData(player);
                progress.addProgressDefeat(mob.getTrainerId(), data == null ? 0 : data.getRewardLevelCap());
                if (data != null && data.completesSeries() && data.isOfSeries(progress.getCurrentSeries())) {
                    progress.completeSeries(progress.getCurrentSeries());
                }
                manager.getBattleMemory(mob).addDefeatedBy(mob.getTrainerId(), player);
                mob.addDefeatedBy(player.getUUID());
                if (data != null && data.getLootTableResource() != null) {
                    mob.dropBattleLoot(data.getLootTableResource(), player);
                }
            }
        }
        for (TrainerMob mob : winningMobs) {
            for (Player player : losers) {
                manager.getBattleMemory(mob).addVictoryAgainst(mob.getTrainerId(), player);
                mob.addVictoryAgainst(player.getUUID());
            }
        }
        for (TrainerMob mob : losingMobs) mob.startCooldown();
        for (TrainerMob mob : winningMobs) mob.startCooldown();
    }
}
