// Stand-in for Cobblemon's ActiveBattlePokemon: one position on the field ("p1a", "p2b"), owned by an actor,
// and the battle Pokemon currently there (null when empty).
// battlePositions$getSlotIndex is not Cobblemon's: it stands in for the member that the battle-positions mod adds
// to this class (its mixin), which the mod's BattlePositionsCompatibilityMixin targets.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

public class ActiveBattlePokemon implements Targetable {
    private final BattleActor actor;
    private final int sidePosition;
    private BattlePokemon battlePokemon;

    /** sidePosition counts the side's positions from 0 across its actors ("a" = 0, "b" = 1). */
    public ActiveBattlePokemon(BattleActor actor, int sidePosition) {
        this.actor = actor;
        this.sidePosition = sidePosition;
    }

    public BattleActor getActor() { return actor; }
    public BattleSide getSide() { return actor.getSide(); }
    public PokemonBattle getBattle() { return actor.getBattle(); }
    public int getSidePosition() { return sidePosition; }

    public BattlePokemon getBattlePokemon() { return battlePokemon; }
    public void setBattlePokemon(BattlePokemon battlePokemon) { this.battlePokemon = battlePokemon; }

    @Override public String getPNX() { return actor.getSide().getShowdownId() + (char) ('a' + sidePosition); }

    @Override public boolean hasPokemon() { return battlePokemon != null; }

    public boolean isAlive() { return battlePokemon != null && !battlePokemon.getGone() && battlePokemon.getHealth() > 0; }

    public boolean isGone() { return battlePokemon == null || battlePokemon.getGone(); }

    public boolean isAllied(Targetable other) {
        return other instanceof ActiveBattlePokemon active && active.getSide() == getSide();
    }

    /** The battle-positions mod's member: this position's index among the actor's own positions (0 for its first). */
    public int battlePositions$getSlotIndex(BattleActor actor) {
        return Math.max(0, actor.getActivePokemon().indexOf(this));
    }

    @Override public String toString() {
        return getPNX() + (battlePokemon == null ? "" : ": " + battlePokemon.getName().getString());
    }
}
