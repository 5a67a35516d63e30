/*
 * Wraps a server player as an RCT trainer whose team is the Pokémon array passed to the
 * constructor. getTeam returns that same array reference without copying it.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;

import net.minecraft.server.level.ServerPlayer;

public class CoopPlayer extends TrainerPlayer {
    private final Pokemon[] team;
    public CoopPlayer(ServerPlayer player, Pokemon[] team) {
        super(player);
        this.team = team;
    }

    @Override
    public Pokemon[] getTeam() {
        return team;
    }
}
