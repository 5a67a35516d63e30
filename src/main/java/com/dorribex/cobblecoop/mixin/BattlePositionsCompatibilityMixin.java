/*
 * A mixin that intercepts the battlePositions$getSlotIndex method on ActiveBattlePokemon. When the
 * server config flag is on, it answers with BattlePositionCompatibility.globalSideSlot for the
 * given actor and this Pokémon; otherwise the method runs as before.
 */
package com.dorribex.cobblecoop.mixin;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.dorribex.cobblecoop.config.CobbleCoopServerConfig;
import com.dorribex.cobblecoop.core.battle.BattlePositionCompatibility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the slot index with the global side slot when battle positions compatibility
 * is enabled in the server config.
 */
@Mixin(value = ActiveBattlePokemon.class, priority = 900, remap = false)
public abstract class BattlePositionsCompatibilityMixin {
    /**
     * require = 0 lets this mixin apply even if the target method is absent, in which case nothing
     * is injected.
     */
    @Inject(
        method = "battlePositions$getSlotIndex",
        at = @At("HEAD"),
        cancellable = true,
        require = 0,
        remap = false
    )
    private void cobblecoop$useGlobalSideSlot(
        BattleActor actor,
        CallbackInfoReturnable<Integer> callback
    ) {
        // When the flag is off, the callback is left alone and the original body computes the
        // index.
        if (CobbleCoopServerConfig.battlePositionsCompatibility()) {
            // Setting a return value on a cancellable HEAD injection returns at once, skipping the
            // original body.
            callback.setReturnValue(BattlePositionCompatibility.globalSideSlot(
                actor, (ActiveBattlePokemon)(Object)this
            ));
        }
    }
}
