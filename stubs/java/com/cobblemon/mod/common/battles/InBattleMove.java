// Stand-in for Cobblemon's InBattleMove: one move of an active Pokemon's request (id, name, PP, target kind),
// and the positions it may aim at.
package com.cobblemon.mod.common.battles;

import java.util.ArrayList;
import java.util.List;

public class InBattleMove {
    private final String id;
    private final String move;
    private final int pp;
    private final int maxpp;
    private final MoveTarget target;
    private final boolean disabled;

    public InBattleMove(String id, String move, int pp, int maxpp, MoveTarget target, boolean disabled) {
        this.id = id;
        this.move = move;
        this.pp = pp;
        this.maxpp = maxpp;
        this.target = target;
        this.disabled = disabled;
    }

    /** Showdown id, e.g. "thunderbolt". */
    public String getId() { return id; }
    /** Display name, e.g. "Thunderbolt". */
    public String getMove() { return move; }
    public MoveTarget getTarget() { return target; }

    /** A move the Pokemon is locked into (e.g. Struggle with every move out of PP) carries no PP. */
    public boolean mustBeUsed() { return maxpp <= 0 && !disabled; }

    public boolean canBeUsed() { return mustBeUsed() || (pp > 0 && !disabled); }

    /**
     * The positions this move aims at from the user: for single-target moves the ones the user may name, for
     * spread, side, field and self moves the ones it affects (those moves need no named target). In doubles every
     * position is adjacent. Empty positions and fainted Pokemon are left out.
     */
    public List<Targetable> getTargets(ActiveBattlePokemon user) {
        List<Targetable> targets = new ArrayList<>();
        MoveTarget kind = target == null ? MoveTarget.normal : target;
        for (ActiveBattlePokemon other : user.getBattle().getActivePokemon()) {
            if (!other.hasPokemon() || other.isGone()) continue;
            boolean self = other == user;
            boolean ally = user.isAllied(other);
            boolean included = switch (kind) {
                case any, normal, allAdjacent -> !self;
                case adjacentFoe, allAdjacentFoes, foeSide, randomNormal, scripted -> !ally;
                case adjacentAlly -> ally && !self;
                case adjacentAllyOrSelf, allies, allySide, allyTeam -> ally;
                case self -> self;
                case all -> true;
            };
            if (included) targets.add(other);
        }
        return targets;
    }

    @Override public String toString() { return id + " " + pp + "/" + maxpp; }
}
