// Stand-in for Cobblemon's BattleSide: the actors fighting together on one side ("p1" or "p2").
package com.cobblemon.mod.common.battles;

import java.util.ArrayList;
import java.util.List;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;

public class BattleSide {
    private final BattleActor[] actors;
    private PokemonBattle battle;
    private String showdownId = "p1";

    public BattleSide(BattleActor... actors) {
        this.actors = actors.clone();
        for (BattleActor actor : actors) actor.setSide(this);
    }

    public BattleActor[] getActors() { return actors.clone(); }

    public PokemonBattle getBattle() { return battle; }
    public void setBattle(PokemonBattle battle, String showdownId) {
        this.battle = battle;
        this.showdownId = showdownId;
    }

    public String getShowdownId() { return showdownId; }

    public BattleSide getOppositeSide() { return battle.getSide1() == this ? battle.getSide2() : battle.getSide1(); }

    /** The side's positions in order, across its actors. */
    public List<ActiveBattlePokemon> getActivePokemon() {
        List<ActiveBattlePokemon> active = new ArrayList<>();
        for (BattleActor actor : actors) active.addAll(actor.getActivePokemon());
        return active;
    }

    /** True while any actor on the side has a Pokemon that has not fainted. */
    public boolean hasPokemonLeft() {
        for (BattleActor actor : actors) {
            if (actor.getPokemonList().stream().anyMatch(pokemon -> pokemon.getHealth() > 0 && !pokemon.getGone())) return true;
        }
        return false;
    }
}
