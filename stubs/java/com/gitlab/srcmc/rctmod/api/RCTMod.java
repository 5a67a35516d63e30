// Stand-in for RCT's RCTMod: the RCT mod instance with its trainer manager.
package com.gitlab.srcmc.rctmod.api;

import com.cobblemon.mod.common.battles.BattleRegistry;
import com.gitlab.srcmc.rctmod.api.service.TrainerManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class RCTMod {
    private static final RCTMod INSTANCE = new RCTMod();

    private final TrainerManager trainerManager = new TrainerManager();

    private RCTMod() {}

    public static RCTMod getInstance() { return INSTANCE; }

    public TrainerManager getTrainerManager() { return trainerManager; }

    /** In a registered RCT battle, or in any Cobblemon battle. */
    public boolean isInBattle(Player player) {
        if (player == null) return false;
        if (trainerManager.getBattle(player.getUUID()).isPresent()) return true;
        return player instanceof ServerPlayer serverPlayer
                && BattleRegistry.getBattleByParticipatingPlayer(serverPlayer) != null;
    }
}
