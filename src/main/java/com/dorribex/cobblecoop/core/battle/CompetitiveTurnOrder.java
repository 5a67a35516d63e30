/*
 * Estimates turn order for the battle AI in two parts. The first is an effective move priority
 * adjusted by the attacker's ability. The second is a speed value adjusted for stat stage,
 * paralysis, tailwind and Trick Room. actsBefore compares priority first and speed second. The
 * ActiveBattlePokemon overloads unwrap the battle slot, return 0 for an empty slot, and delegate
 * to the BattlePokemon logic.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.Set;

final class CompetitiveTurnOrder {

    /**
     * Holds normalized move ids that Triage boosts even when CompetitiveMoveProfile does not mark
     * them as healing.
     */
    private static final Set<String> TRIAGE_MOVES = Set.of("drainingkiss", "drainpunch", "floralhealing",
            "gigadrain", "healpulse", "hornleech", "lifedew", "paraboliccharge", "pollenpuff", "recover", "roost",
            "shoreup", "slackoff", "strengthsap", "synthesis");

    private CompetitiveTurnOrder() {
    }

    static int priority(ActiveBattlePokemon attacker, MoveTemplate move) {
        return move == null || attacker == null || !attacker.hasPokemon() ? 0
                : priority(attacker.getBattlePokemon(), move);
    }

    static int priority(BattlePokemon attacker, MoveTemplate move) {
        if (move == null || attacker == null) {
            return 0;
        }
        int priority = move.getPriority();
        String ability = DoublesMoveRoles.normalize(attacker.getEffectedPokemon().getAbility().getName());
        CompetitiveMoveProfile profile = CompetitiveMoveProfile.of(move);
        // At most one of the three ability branches can fire, since the ability is a single id.
        // Prankster turns a priority-0 status move into priority 1.
        if ("prankster".equals(ability) && !profile.damaging()) {
            priority++;
        }
        // Gale Wings needs current health to equal max health, so any chip damage removes the
        // bonus.
        if ("galewings".equals(ability) && move.getElementalType() == ElementalTypes.FLYING
                && attacker.getHealth() == attacker.getMaxHealth()) {
            priority++;
        }
        // Triage adds three, so a priority-0 healing move becomes priority 3.
        if ("triage".equals(ability) && (profile.healing() || TRIAGE_MOVES.contains(DoublesMoveRoles.normalize(move.getName())))) {
            priority += 3;
        }
        return priority;
    }

    static int orderedSpeed(ActiveBattlePokemon entity) {
        if (entity == null || !entity.hasPokemon()) {
            return 0;
        }
        var state = CompetitiveBattleKnowledge.state(entity.getBattle());
        // No stage boost or tailwind is applied here; only Trick Room is read from the shared
        // battle knowledge state.
        return projectedSpeed(entity.getBattlePokemon(), 0, false, state.fieldActive(BattleEffect.TRICK_ROOM));
    }

    // Trick Room is expressed by negating the speed so that higher values still act first.
    static int projectedSpeed(BattlePokemon entity, int speedBoost, boolean tailwind, boolean trickRoom) {
        if (entity == null) {
            return 0;
        }
        // A null status is treated as no status in the paralysis check below.
        double speed = entity.getEffectedPokemon().getSpeed() * CompetitiveBattleMath.stageMultiplier(speedBoost);
        var status = entity.getEffectedPokemon().getStatus();
        if ((status == null ? BattleStatus.NONE : BattleStatus.fromShowdown(status.getStatus().getShowdownName()))
                == BattleStatus.PARALYSIS) {
            speed *= 0.5;
        }
        if (tailwind) {
            speed *= 2;
        }
        int rounded = (int) Math.round(speed);
        // Rounding happens before negation. For example, speed 101 at a stage multiplier of 1,
        // paralysed and under tailwind, gives 101 × 0.5 × 2 = 101, or -101 under Trick Room.
        return trickRoom ? -rounded : rounded;
    }

    static boolean actsBefore(int priorityA, int speedA, int priorityB, int speedB) {
        // A tie in both priority and speed returns false in either order, so neither side is
        // treated as acting first.
        return priorityA > priorityB || priorityA == priorityB && speedA > speedB;
    }
}
