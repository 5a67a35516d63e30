// Stand-in for the RCT API's TrainerPlayer: a player as an RCT trainer, battling with their Cobblemon party.
package com.gitlab.srcmc.rctapi.api.trainer;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.util.Text;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class TrainerPlayer extends Trainer {
    private final ServerPlayer player;

    public TrainerPlayer(ServerPlayer player) {
        super(Text.literal(player.getGameProfile().getName()));
        this.player = player;
    }

    public ServerPlayer getPlayer() { return player; }

    @Override public LivingEntity getEntity() { return player; }

    /** The player's party as it is now, in slot order, without empty slots. */
    @Override
    public Pokemon[] getTeam() {
        List<Pokemon> team = new ArrayList<>();
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) {
            if (pokemon != null) team.add(pokemon);
        }
        return team.toArray(new Pokemon[0]);
    }
}
