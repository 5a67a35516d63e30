/*
 * Condenses a move template into fixed planning features: role, whether it deals damage, whether
 * it spreads, and whether it has priority. Name-based tables and standard effect data flag
 * friendly fire, self-sacrifice, heavy recoil, healing and field duration. A null move yields an
 * OTHER-role profile with every flag false and zero duration.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.battles.MoveTarget;

/** Immutable per-move features used for planning. */
record CompetitiveMoveProfile(
    DoublesMoveRoles.Role role,
    boolean damaging,
    boolean spread,
    boolean friendlyFire,
    boolean selfSacrifice,
    boolean heavyRecoil,
    boolean healing,
    boolean priority,
    int fieldDuration
) {
    static CompetitiveMoveProfile of(MoveTemplate move) {
        if (move == null) return new CompetitiveMoveProfile(DoublesMoveRoles.Role.OTHER, false, false, false, false, false, false, false, 0);
        DoublesMoveRoles.Role role = DoublesMoveRoles.classify(move);
        MoveTarget target = move.getTarget();
        // Spread means hitting both foes, all adjacent Pokémon, or the whole field.
        boolean spread = target == MoveTarget.allAdjacentFoes || target == MoveTarget.allAdjacent
            || target == MoveTarget.all;
        CompetitiveStandardMoveEffects.Profile effect = CompetitiveStandardMoveEffects.of(move.getName());
        return new CompetitiveMoveProfile(
            role,
            move.getPower() > 0.0,
            spread,
            DoublesMoveRoles.hasFriendlyFireRisk(move.getName()),
            DoublesMoveRoles.isSelfSacrifice(move.getName()) || effect.selfSacrifice(),
            DoublesMoveRoles.hasHeavyRecoil(move.getName()) || effect.recoilFraction() >= 1.0 / 3.0,
            role == DoublesMoveRoles.Role.ALLY_HEAL || effect.selfHealing(),
            move.getPriority() > 0,
            DoublesMoveRoles.fieldDuration(move.getName())
        );
    }
}
