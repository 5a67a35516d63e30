/*
 * Hooks the Mega Showdown glow handler by class name rather than by a compiled reference, and
 * cancels its Dynamax glow before it runs for ownerless Pokemon. @Pseudo and require = 0 let the
 * game load without error when that class or method is absent.
 */
package com.dorribex.cobblecoop.mixin;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips Mega Showdown's Dynamax glow for Pokemon entities that have no owner UUID.
 */
@Pseudo
@Mixin(targets = "com/github/yajatkaul/mega_showdown/utils/GlowHandler", remap = false)
public abstract class MegaShowdownDynamaxGlowMixin {
    /**
     * The injection runs at HEAD, so cancelling here skips the whole glow method.
     */
    @Inject(method = "applyDynamaxGlow(Lcom/cobblemon/mod/common/entity/pokemon/PokemonEntity;)V",
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void cobblecoop$skipNullNpcOwner(PokemonEntity entity, CallbackInfo ci) {
        // A null entity is let through unchanged, and so is any Pokemon whose owner UUID is set.
        if (entity != null && entity.getPokemon().getOwnerUUID() == null) {
            ci.cancel();
        }
    }
}
