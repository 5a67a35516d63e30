/*
 * Makes an RCT trainer player battle with the Pokémon array given at construction; getTeam returns
 * that same array, not a copy.
 */
package com.dorribex.cobblecoop;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;

import net.minecraft.class_3222;

/** Giocatore RCT che combatte con una squadra fornita dall'esterno. */
public class CoopPlayer extends TrainerPlayer {

    private final Pokemon[] team;

    public CoopPlayer(class_3222 player, Pokemon[] team) {
        super(player);
        this.team = team;
    }

    @Override
    public Pokemon[] getTeam() {
        return team;
    }
}
