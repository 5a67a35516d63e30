// Stand-in for the RCT API's default trainer AI: uses the first usable damaging move on a random legal foe (a status move when it has no damaging one, Struggle when nothing is usable) and sends in its first healthy benched Pokemon when it must switch.
package com.gitlab.srcmc.rctapi.api.ai;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.PassActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.SwitchActionResponse;
import com.cobblemon.mod.common.battles.Targetable;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;
import java.util.Random;

public class RCTBattleAI implements BattleAI {
    private final Random random;

    public RCTBattleAI() {
        this(new Random());
    }

    public RCTBattleAI(Random random) {
        this.random = random;
    }

    @Override
    public ShowdownActionResponse choose(ActiveBattlePokemon active, PokemonBattle battle, BattleSide aiSide,
            ShowdownMoveset moveset, boolean forceSwitch) {
        if (forceSwitch || moveset == null) return replacement(active);

        InBattleMove fallback = null;
        for (InBattleMove move : moveset.getMoves()) {
            if (!move.canBeUsed()) continue;
            MoveTemplate template = Moves.getByName(move.getId());
            if (template != null && template.getPower() > 0) {
                return new MoveActionResponse(move.getId(), target(active, move, true), null);
            }
            if (fallback == null) fallback = move;
        }
        if (fallback != null) return new MoveActionResponse(fallback.getId(), target(active, fallback, false), null);
        return new MoveActionResponse("struggle", target(active, null, true), null);
    }

    /**
     * A random position the move may name, foes first for attacks; null for moves that name none.
     * Struggle (move null) aims at a random foe.
     */
    private String target(ActiveBattlePokemon active, InBattleMove move, boolean attack) {
        List<? extends Targetable> targets = move == null
                ? active.getBattle().getActivePokemon().stream().filter(other -> !active.isAllied(other)).toList()
                : move.getTargets(active);
        if (targets == null || targets.isEmpty()) return null;
        List<? extends Targetable> preferred = targets.stream()
                .filter(target -> target.hasPokemon() && attack != active.isAllied(target))
                .toList();
        List<? extends Targetable> pool = preferred.isEmpty() ? targets : preferred;
        return pool.get(random.nextInt(pool.size())).getPNX();
    }

    private static ShowdownActionResponse replacement(ActiveBattlePokemon active) {
        for (BattlePokemon pokemon : active.getActor().getPokemonList()) {
            if (pokemon.getHealth() > 0 && !pokemon.getGone() && !pokemon.isActive()) {
                return new SwitchActionResponse(pokemon.getUuid());
            }
        }
        return PassActionResponse.INSTANCE;
    }
}
