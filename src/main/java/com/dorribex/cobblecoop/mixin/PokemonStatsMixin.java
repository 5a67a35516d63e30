/*
 * Intercepts stat lookups on every PokemonStats object but acts only on EVs instances that
 * IllegalTrainerEvBattlePatch currently reports as illegal views. For those, every stat reads as
 * 252; all other stat containers return their normal values.
 */
package com.dorribex.cobblecoop.mixin;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.pokemon.EVs;
import com.cobblemon.mod.common.pokemon.PokemonStats;
import com.dorribex.cobblecoop.core.IllegalTrainerEvBattlePatch;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Only the concrete EVs collection is overridden: while it is flagged as an illegal trainer view,
 * every stat reads as 252.
 */
@Mixin(value = PokemonStats.class, remap = false)
public abstract class PokemonStatsMixin {

    /**
     * Because this injects at HEAD and sets a return value, the original lookup is skipped
     * entirely for flagged views.
     */
    @Inject(method = "getOrDefault(Lcom/cobblemon/mod/common/api/pokemon/stats/Stat;)I",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void cobblecoop$illegalTrainerEvView(Stat stat, CallbackInfoReturnable<Integer> cir) {
        // The pattern match filters out IVs and any other PokemonStats subclass before the flag is
        // checked.
        if (!((Object) this instanceof EVs evs) || !IllegalTrainerEvBattlePatch.isIllegalView(evs)) return;
        cir.setReturnValue(252);
    }
}
