// Stand-in for the RCT API's BattleState: a running RCT battle (the Cobblemon battle and its two sides of trainers).
package com.gitlab.srcmc.rctapi.api.battle;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.gitlab.srcmc.rctapi.api.trainer.Trainer;

import java.util.List;

public final class BattleState {
    private final PokemonBattle battle;
    private final List<Trainer> initiatorSide;
    private final List<Trainer> trainerSide;

    BattleState(PokemonBattle battle, List<Trainer> initiatorSide, List<Trainer> trainerSide) {
        this.battle = battle;
        this.initiatorSide = List.copyOf(initiatorSide);
        this.trainerSide = List.copyOf(trainerSide);
    }

    public PokemonBattle getBattle() { return battle; }
    public List<Trainer> getInitiatorSide() { return initiatorSide; }
    public List<Trainer> getTrainerSide() { return trainerSide; }
}
