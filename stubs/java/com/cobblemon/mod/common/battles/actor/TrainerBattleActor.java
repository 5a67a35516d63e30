// Stand-in for Cobblemon's TrainerBattleActor: an AI trainer with a name.
package com.cobblemon.mod.common.battles.actor;

import java.util.List;
import java.util.UUID;

import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class TrainerBattleActor extends AIBattleActor {
    private final String trainerName;

    public TrainerBattleActor(String trainerName, UUID uuid, List<BattlePokemon> pokemonList, BattleAI artificialDecider) {
        super(uuid, pokemonList, artificialDecider);
        this.trainerName = trainerName;
    }

    @Override public MutableComponent getName() { return Component.literal(trainerName); }
}
