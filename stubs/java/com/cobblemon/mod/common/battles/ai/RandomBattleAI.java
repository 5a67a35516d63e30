// Stand-in for Cobblemon's RandomBattleAI: a random usable move at a random legal position, or a random healthy
// Pokemon when a replacement is needed.
package com.cobblemon.mod.common.battles.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.DefaultActionResponse;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.SwitchActionResponse;
import com.cobblemon.mod.common.battles.Targetable;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

public class RandomBattleAI implements BattleAI {
    private final Random random = new Random();

    @Override
    public ShowdownActionResponse choose(ActiveBattlePokemon active, PokemonBattle battle, BattleSide aiSide,
                                         ShowdownMoveset moveset, boolean forceSwitch) {
        if (forceSwitch || moveset == null) {
            List<BattlePokemon> bench = active.getActor().getPokemonList().stream().filter(BattlePokemon::canBeSentOut).toList();
            if (bench.isEmpty()) return new DefaultActionResponse();
            BattlePokemon chosen = bench.get(random.nextInt(bench.size()));
            chosen.setWillBeSwitchedIn(true);
            return new SwitchActionResponse(chosen.getUuid());
        }
        List<InBattleMove> usable = moveset.getMoves().stream().filter(InBattleMove::canBeUsed).toList();
        if (usable.isEmpty()) return new DefaultActionResponse();
        InBattleMove move = usable.get(random.nextInt(usable.size()));
        List<Targetable> targets = move.getTargets(active);
        String target = null;
        if (move.getTarget() != null && move.getTarget().isChoosable() && !targets.isEmpty()) {
            List<Targetable> foes = new ArrayList<>();
            for (Targetable candidate : targets) if (!candidate.isAllied(active)) foes.add(candidate);
            List<Targetable> pool = foes.isEmpty() ? targets : foes;
            target = pool.get(random.nextInt(pool.size())).getPNX();
        }
        return new MoveActionResponse(move.getId(), target, null);
    }
}
