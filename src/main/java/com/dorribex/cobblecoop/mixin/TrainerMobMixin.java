package com.dorribex.cobblecoop.mixin;

import com.dorribex.cobblecoop.core.CoopServer;
import com.dorribex.cobblecoop.core.battle.CoopRewards;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TrainerMob.class, remap = false)
public class TrainerMobMixin {
    /**
     * Cancels starting a battle while the trainer is reserved or battles are suppressed for
     * the player; mobInteract() also returns early on the server while the trainer is reserved.
     */
    @Inject(at = @At(value = "HEAD"), method = "startBattleWith", cancellable = true)
    private void cobblecoop$holdAutoBattleDuringSetup(
        class_1657 player,
        CallbackInfo callback
    ) {
        // A reservation blocks any player; suppression is checked only for class_3222 players,
        // keyed by their id and the value from their world.
        TrainerMob trainer = (TrainerMob)(Object)this;
        if (CoopServer.isTrainerReserved(trainer.method_5667())
            || (player instanceof class_3222 serverPlayer
            && CoopServer.isBattleSuppressed(
                serverPlayer.method_5667(),
                serverPlayer.method_37908().method_8510()
            ))) {
            // Cancelling at HEAD means no battle is started at all.
            callback.cancel();
        }
    }

    /**
     * Unlike the other injections in this class, this one remaps its target name.
     */
    @Inject(
        method = "mobInteract",
        at = @At("HEAD"),
        cancellable = true,
        remap = true
    )
    private void cobblecoop$holdReservedInteraction(
        class_1657 player,
        class_1268 hand,
        CallbackInfoReturnable<class_1269> callback
    ) {
        TrainerMob trainer = (TrainerMob)(Object)this;
        // Applies only when field_9236 is false; otherwise interaction proceeds unchanged.
        if (!trainer.method_37908().field_9236
            && CoopServer.isTrainerReserved(trainer.method_5667())) {
            // Setting a return value ends mobInteract before any of its own handling.
            callback.setReturnValue(class_1269.field_5812);
        }
    }

    @Inject(method = "dropBattleLoot", at = @At("HEAD"), cancellable = true)
    private void cobblecoop$suppressSingleRecipientLoot(
        class_2960 loot,
        class_1657 recipient,
        CallbackInfo callback
    ) {
        TrainerMob trainer = (TrainerMob)(Object)this;
        // Whether the normal loot drop is skipped is decided by CoopRewards for this recipient and
        // trainer id.
        if (CoopRewards.shouldSuppressOriginalLoot(recipient, trainer.method_5667())) {
            callback.cancel();
        }
    }
}
