/*
 * A mixin on AIBattleActor that runs when the constructor returns. It replaces the actor's
 * battleAI field with CoordinatedBattleAI.wrap of its current value, so the actor uses the wrapped
 * AI from then on.
 */
package com.dorribex.cobblecoop.mixin;

import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.dorribex.cobblecoop.core.battle.CoordinatedBattleAI;

import java.util.List;
import java.util.UUID;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Wraps the battle AI of every AI battle actor in the team coordinator. */
@Mixin(value = AIBattleActor.class, remap = false)
public abstract class AIBattleActorMixin {
    @Shadow(remap = false) @Final @Mutable private BattleAI battleAI;

    /**
     * Injecting at RETURN runs after the constructor body, so the wrap receives whatever value the
     * constructor stored in battleAI.
     */
    @Inject(
        method = "<init>",
        at = @At("RETURN"),
        remap = false
    )
    private void cobblecoop$installTeamCoordinator(
        UUID gameId,
        List<?> pokemonList,
        BattleAI originalAI,
        CallbackInfo callbackInfo
    ) {
        this.battleAI = CoordinatedBattleAI.wrap(this.battleAI);
    }
}
