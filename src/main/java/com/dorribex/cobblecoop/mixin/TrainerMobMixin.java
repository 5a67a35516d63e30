package com.dorribex.cobblecoop.mixin;

import com.dorribex.cobblecoop.core.CoopServer;
import com.dorribex.cobblecoop.core.battle.CoopRewards;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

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
        Player player,
        CallbackInfo callback
    ) {
        // A reservation blocks any player; suppression is checked only for ServerPlayer players,
        // keyed by their id and the value from their world.
        TrainerMob trainer = (TrainerMob)(Object)this;
        if (CoopServer.isTrainerReserved(trainer.getUUID())
            || (player instanceof ServerPlayer serverPlayer
            && CoopServer.isBattleSuppressed(
                serverPlayer.getUUID(),
                serverPlayer.level().getGameTime()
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
        Player player,
        InteractionHand hand,
        CallbackInfoReturnable<InteractionResult> callback
    ) {
        TrainerMob trainer = (TrainerMob)(Object)this;
        // Applies only when isClientSide is false; otherwise interaction proceeds unchanged.
        if (!trainer.level().isClientSide
            && CoopServer.isTrainerReserved(trainer.getUUID())) {
            // Setting a return value ends mobInteract before any of its own handling.
            callback.setReturnValue(InteractionResult.SUCCESS);
        }
    }

    @Inject(method = "dropBattleLoot", at = @At("HEAD"), cancellable = true)
    private void cobblecoop$suppressSingleRecipientLoot(
        ResourceLocation loot,
        Player recipient,
        CallbackInfo callback
    ) {
        TrainerMob trainer = (TrainerMob)(Object)this;
        // Whether the normal loot drop is skipped is decided by CoopRewards for this recipient and
        // trainer id.
        if (CoopRewards.shouldSuppressOriginalLoot(recipient, trainer.getUUID())) {
            callback.cancel();
        }
    }
}
