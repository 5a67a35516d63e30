package com.dorribex.cobblecoop.mixin;

import com.dorribex.cobblecoop.core.battle.CoopRewards;
import com.gitlab.srcmc.rctmod.api.data.TrainerBattle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After RCT distributes rewards for a TrainerBattle marked by Cobble Coop, drops per-player loot for
 * the winning side. The mark is always consumed so a later fight cannot inherit it.
 */
@Mixin(value = TrainerBattle.class, remap = false)
public class TrainerBattleMixin {

    /**
     * TAIL runs after RCT has handed out its own rewards for this battle.
     */
    @Inject(method = "distributeRewards(Z)V", at = @At("TAIL"))
    private void cobblecoop$perPlayerLoot(boolean initiator, CallbackInfo ci) {
        TrainerBattle battle = (TrainerBattle) (Object) this;
        if (!CoopRewards.isMarked(battle)) return;
        try {
            // The winning side's players get loot from the losing side's mobs; the initiator flag
            // picks which side won.
            CoopRewards.dropPerPlayerLoot(battle,
                    initiator ? battle.getInitiatorSidePlayers() : battle.getTrainerSidePlayers(),
                    initiator ? battle.getTrainerSideMobs() : battle.getInitiatorSideMobs());
        } finally {
            // Runs even if the drop throws, so the mark never survives into a later battle.
            CoopRewards.consume(battle);
        }
    }
}
