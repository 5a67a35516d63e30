/*
 * Decides whether an active Pokémon should switch out, and predicts which team members might
 * replace a given target. Each candidate is rated by utility: its capped pressure (best expected
 * damage it deals, as a fraction of the target's HP), minus its capped threat (expected incoming
 * damage, as a fraction of its own HP), plus its health fraction, minus an entry-hazard penalty.
 * choose rates staying in with the current move and returns the best option from choices only when
 * that option beats staying by SWITCH_MARGIN. projectedChoices rates other members of active's
 * team against originalTarget and keeps up to two clear improvements. Damage comes from
 * CompetitivePublicEstimator and CompetitiveDamageEstimator, and known abilities come from
 * CompetitiveBattleKnowledge.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.SwitchActionResponse;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class CompetitiveSwitchPlanner {
    /**
     * A switch must score at least 2.0 utility points above staying; for example, a current
     * utility of 1.0 needs a choice scoring 3.0 or more.
     */
    private static final double SWITCH_MARGIN = 2.0;

    private CompetitiveSwitchPlanner() {}

    static SwitchChoice choose(
        ActiveBattlePokemon active,
        ShowdownMoveset moveset,
        MoveActionResponse current
    ) {
        // An empty slot or a trapped Pokémon never switches.
        if (!active.hasPokemon() || moveset.getTrapped()) return null;
        // Threat is the predicted incoming damage divided by current HP, with HP floored at 1; 150
        // damage into 200 HP gives .75.
        double currentThreat = DoublesActionEvaluator.predictedIncomingDamage(active)
            / Math.max(1.0, active.getBattlePokemon().getHealth());
        double currentPressure = currentPressure(active, current);
        // Staying is kept without rating the bench when threat is below .72 and the chosen move
        // deals at least 30% of a target's HP.
        if (currentThreat < .72 && currentPressure >= .30) return null;

        // The hazard term is 0 because the current Pokémon is already on the field.
        double currentUtility = utility(
            currentPressure, currentThreat,
            healthFraction(active.getBattlePokemon()), 0
        );
        // choices is sorted by descending score, so findFirst returns the highest-scoring option
        // that clears the margin, now carrying the staying utility.
        return choices(active, moveset).stream()
            .filter(choice -> choice.score() >= currentUtility + SWITCH_MARGIN)
            .map(choice -> new SwitchChoice(
                choice.response(), choice.pokemon(), choice.score(),
                currentUtility, choice.pressure(),
                choice.threat(), choice.hazard()
            ))
            .findFirst()
            .orElse(null);
    }

    static List<SwitchChoice> choices(
        ActiveBattlePokemon active,
        ShowdownMoveset moveset
    ) {
        if (!active.hasPokemon() || moveset.getTrapped()) return List.of();
        List<SwitchChoice> options = new ArrayList<>();
        // Skips Pokémon that cannot be sent out, are already due to switch in, or are the active
        // Pokémon itself.
        for (BattlePokemon bench : active.getActor().getPokemonList()) {
            if (!bench.canBeSentOut()
                || bench.getWillBeSwitchedIn()
                || bench.getUuid().equals(active.getBattlePokemon().getUuid())
            ) continue;
            double health = healthFraction(bench);
            // Candidates at or below 20% health are never offered.
            if (health <= .20) continue;
            SwitchActionResponse response = new SwitchActionResponse(
                bench.getUuid()
            );
            // Drops switches the battle's own validation rejects for this slot and moveset.
            if (!response.isValid(active, moveset, false)) continue;

            double threat = incomingRatio(active, bench);
            double pressure = benchPressure(active, bench);
            double hazard = entryHazardPenalty(active, bench);
            options.add(new SwitchChoice(
                response, bench,
                utility(pressure, threat, health, hazard),
                0, pressure, threat, hazard
            ));
        }
        options.sort(Comparator.comparingDouble(SwitchChoice::score)
            .reversed());
        return List.copyOf(options);
    }

    static List<ProjectedSwitch> projectedChoices(
        ActiveBattlePokemon active,
        BattlePokemon originalTarget
    ) {
        if (active == null || originalTarget == null) return List.of();
        double originalThreat = incomingRatio(active, originalTarget);
        // The original target is rated without a hazard penalty, because it is already in.
        double originalUtility = utility(
            benchPressure(active, originalTarget),
            originalThreat,
            healthFraction(originalTarget),
            0
        );
        List<ProjectedSwitch> choices = new ArrayList<>();
        for (BattlePokemon bench : active.getActor().getPokemonList()) {
            if (!bench.canBeSentOut()
                || bench.getWillBeSwitchedIn()
                || bench.getUuid().equals(originalTarget.getUuid())
                || healthFraction(bench) <= .20
            ) continue;
            double threat = incomingRatio(active, bench);
            double pressure = benchPressure(active, bench);
            double hazard = entryHazardPenalty(active, bench);
            double utility = utility(
                pressure, threat, healthFraction(bench), hazard
            );
            // Only candidates at least .60 utility above the original are kept.
            double advantage = utility - originalUtility;
            if (advantage < 0.60) continue;
            // The retaliation multiplier compares the candidate's threat with the original's,
            // clamped to [.50, 1.0]; for example, .4 against 1.0 gives .50 and .8 against 1.0
            // gives .80. When the original's threat is .05 or less, the multiplier is fixed at
            // .95.
            double multiplier = originalThreat <= .05
                ? .95
                : Math.max(
                    .50,
                    Math.min(1.0, threat / originalThreat)
                );
            // The stored utility is the advantage divided by 5, capped at 1.20; an advantage of
            // 3.0 becomes .60, and one of 7.0 becomes 1.20.
            choices.add(new ProjectedSwitch(
                bench, Math.min(1.20, advantage / 5.0),
                multiplier, pressure, threat, hazard
            ));
        }
        choices.sort(Comparator.comparingDouble(ProjectedSwitch::utility)
            .reversed());
        // Keeps at most the two largest advantages, highest first.
        return List.copyOf(choices.stream().limit(2).toList());
    }

    private static double currentPressure(
        ActiveBattlePokemon active,
        MoveActionResponse response
    ) {
        // An unknown move, or one with no base power, gives zero pressure.
        MoveTemplate move = Moves.getByName(response.getMoveName());
        if (move == null || move.getPower() <= 0) return 0;
        double best = 0;
        for (ActiveBattlePokemon target : active.getBattle()
            .getActivePokemon()) {
            // When the response names a target slot, only that foe counts; otherwise the best
            // ratio over all living foes is used.
            if (active.isAllied(target)
                || !target.hasPokemon()
                || !target.isAlive()
                || response.getTargetPnx() != null
                    && !response.getTargetPnx().equals(target.getPNX())
            ) continue;
            best = Math.max(best,
                CompetitivePublicEstimator.ownAttack(active, target, move)
                    .expectedDamage()
                    / Math.max(1.0,
                        target.getBattlePokemon().getHealth())
            );
        }
        return best;
    }

    private static double benchPressure(
        ActiveBattlePokemon active,
        BattlePokemon bench
    ) {
        double best = 0;
        PublicBattleState knowledge =
            CompetitiveBattleKnowledge.state(active.getBattle());
        for (ActiveBattlePokemon target : active.getBattle()
            .getActivePokemon()) {
            if (active.isAllied(target) || !target.hasPokemon()
                || !target.isAlive()) continue;
            // Uses the candidate's real moveset and ability, but for each target only its publicly
            // known ability, or "" when none is known.
            for (Move wrapper : bench.getEffectedPokemon().getMoveSet()
                .getMoves()) {
                MoveTemplate move = wrapper.getTemplate();
                if (move.getPower() <= 0) continue;
                best = Math.max(best,
                    CompetitiveDamageEstimator.estimatePublic(
                        bench, target.getBattlePokemon(), move,
                        CompetitivePublicEstimator.types(target), true, false,
                        bench.getEffectedPokemon().getAbility().getName(),
                        knowledge.knownAbility(target.getPNX()).orElse("")
                    ).expectedDamage()
                        / Math.max(1.0,
                            target.getBattlePokemon().getHealth()));
            }
        }
        return best;
    }

    private static double incomingRatio(
        ActiveBattlePokemon active,
        BattlePokemon bench
    ) {
        double total = 0;
        PublicBattleState knowledge =
            CompetitiveBattleKnowledge.state(active.getBattle());
        List<String> benchTypes = types(bench);
        for (ActiveBattlePokemon enemy : active.getBattle().getActivePokemon()) {
            if (active.isAllied(enemy) || !enemy.hasPokemon() || !enemy.isAlive()) continue;
            double best = 0;
            // Only moves the estimator publicly attributes to each foe are considered, and the
            // foe's best hit is kept.
            for (MoveTemplate move :
                CompetitivePublicEstimator.publicThreatMoves(enemy)) {
                best = Math.max(best,
                    CompetitiveDamageEstimator.estimatePublic(
                        enemy.getBattlePokemon(), bench, move, benchTypes,
                        false, true,
                        knowledge.knownAbility(enemy.getPNX()).orElse(""),
                        bench.getEffectedPokemon().getAbility().getName()
                    ).expectedDamage());
            }
            // The best hits from all living foes are summed, since each can attack; 60 and 40
            // damage into 200 HP gives .50.
            total += best;
        }
        return total / Math.max(1.0, bench.getHealth());
    }

    private static double entryHazardPenalty(
        ActiveBattlePokemon active,
        BattlePokemon bench
    ) {
        String side = BattleSlotId.sideOf(active.getPNX());
        PublicBattleState knowledge =
            CompetitiveBattleKnowledge.state(active.getBattle());
        double penalty = 0;
        // Hazards on the active Pokémon's side are summed; all four together give .90 + .55 + .45
        // + .35 = 2.25.
        if (knowledge.sideActive(side, BattleEffect.STEALTH_ROCK)) {
            penalty += .90;
        }
        if (knowledge.sideActive(side, BattleEffect.SPIKES)) {
            penalty += .55;
        }
        if (knowledge.sideActive(side, BattleEffect.TOXIC_SPIKES)) {
            penalty += .45;
        }
        if (knowledge.sideActive(side, BattleEffect.STICKY_WEB)) {
            penalty += .35;
        }
        return penalty * Math.min(1.0,
            1.0 / Math.max(.20, healthFraction(bench)));
    }

    private static double utility(
        double pressure,
        double threat,
        double health,
        double hazard
    ) {
        // Pressure and threat are capped at 2, so together they contribute at most +8 and -9.
        // Worked example: pressure .5, threat .4, health .8 and hazard .9 give 2.0 - 1.8 + 1.2 -
        // .9 = .5.
        return Math.min(2.0, pressure) * 4.0
            - Math.min(2.0, threat) * 4.5
            + health * 1.5
            - hazard;
    }

    private static double healthFraction(BattlePokemon pokemon) {
        // Max health is floored at 1 so a zero value cannot divide by zero.
        return (double) pokemon.getHealth()
            / Math.max(1, pokemon.getMaxHealth());
    }

    private static List<String> types(BattlePokemon pokemon) {
        ArrayList<String> types = new ArrayList<>(2);
        // Reads the current effective types of the Pokémon, as showdown ids.
        pokemon.getEffectedPokemon().getTypes()
            .forEach(type -> types.add(type.showdownId()));
        return types;
    }

    /**
     * score is the candidate's utility, and currentScore is the utility of staying in, which is 0
     * when built by choices.
     */
    record SwitchChoice(
        SwitchActionResponse response, BattlePokemon pokemon,
        double score, double currentScore, double pressure,
        double threat, double hazard
    ) {}

    /**
     * utility is the scaled advantage over the original target, not a raw utility value.
     */
    record ProjectedSwitch(
        BattlePokemon pokemon, double utility,
        double retaliationMultiplier, double pressure,
        double threat, double hazard
    ) {}
}
