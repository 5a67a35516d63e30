// Stand-in for Mega Showdown's GlowHandler: makes a Dynamaxed Pokemon's entity glow.
package com.github.yajatkaul.mega_showdown.utils;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

public final class GlowHandler {
    private GlowHandler() {}

    public static void applyDynamaxGlow(PokemonEntity entity) {
        if (entity != null) entity.setGlowingTag(true);
    }
}
