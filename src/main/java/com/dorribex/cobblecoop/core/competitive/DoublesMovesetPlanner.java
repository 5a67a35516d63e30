/*
 * Chooses up to four moves for one Pokemon in a doubles battle. select drops duplicate names, then
 * picks a support move when at least two slots are wanted, then a same-type attack, then fills the
 * rest, taking only damaging moves until two are chosen. Every pick goes through addBest, which
 * scores the eligible moves still in the pool, keeps those within 30 of the best, caps them at ten
 * and draws one by rank weight. Scores combine role values, stats, typing, pair bonuses from
 * CompetitivePairAnalyzer and adjustments from CompetitiveBattleIntent.
 */
package com.dorribex.cobblecoop.core.competitive;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.core.battle.CompetitiveBattleIntent;
import com.dorribex.cobblecoop.core.battle.DoublesMoveRoles;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

/** Builds doubles movesets by weighted random picks among the best-scoring moves. */
public final class DoublesMovesetPlanner {
    private DoublesMovesetPlanner() {}

    static List<MoveTemplate> select(Pokemon pokemon,
            List<MoveTemplate> available, Set<String> avoided, int targetSize,
            Random rng) {
        // The shorter overloads pass no team roles and no allies.
        return select(pokemon, available, avoided, targetSize, rng,
                Map.of(), List.of());
    }

    static List<MoveTemplate> select(Pokemon pokemon,
            List<MoveTemplate> available, Set<String> avoided, int targetSize,
            Random rng, Map<DoublesMoveRoles.Role, Integer> teamRoles) {
        return select(pokemon, available, avoided, targetSize, rng, teamRoles,
                List.of());
    }

    public static List<MoveTemplate> select(Pokemon pokemon,
            List<MoveTemplate> available, Set<String> avoided, int targetSize,
            Random rng, Map<DoublesMoveRoles.Role, Integer> teamRoles,
            List<Pokemon> allies) {
        // The target size is clamped to 1 through 4, so zero or a negative still asks for one
        // move.
        int count = Math.max(1, Math.min(4, targetSize));
        Map<String, MoveTemplate> unique = new LinkedHashMap<>();
        // The first move for each normalized name wins, and the pool keeps input order.
        for (MoveTemplate move : available) {
            unique.putIfAbsent(DoublesMoveRoles.normalize(move.getName()), move);
        }
        var pool = new ArrayList<>(unique.values());
        var selected = new ArrayList<MoveTemplate>(count);
        var types = pokemonTypes(pokemon);

        // A one-move set skips the support step so its only slot can hold an attack.
        if (count >= 2) {
            addBest(selected, pool, DoublesMoveRoles::isSupport,
                    move -> supportScore(pokemon, move, types, avoided,
                            teamRoles, allies)
                            + CompetitiveBattleIntent.buildMoveAdjustment(pokemon,
                                    DoublesMoveRoles.classify(move), move.getName()), rng);
        }
        // Only a damaging move sharing one of the Pokemon's types qualifies; if none exists this
        // step adds nothing and the fill loop takes over.
        addBest(selected, pool,
                move -> move.getPower() > 0 && types.contains(
                        move.getElementalType().showdownId()),
                move -> attackScore(pokemon, move, types, selected, avoided, allies)
                        + CompetitiveBattleIntent.buildMoveAdjustment(pokemon,
                                DoublesMoveRoles.classify(move), move.getName()), rng);
        // The body is empty because each pass adds one move inside the condition; if no damaging
        // move remains while fewer than two are chosen, the second addBest accepts any move. The
        // loop stops at count or when the pool runs dry, so the result can be shorter than count.
        while (selected.size() < count && (
                addBest(selected, pool, selected.stream()
                                .filter(move2 -> move2.getPower() > 0).count()
                                        < 2 ? move -> move.getPower() > 0
                                        : move -> true,
                        move -> generalScore(pokemon, move, types, selected, avoided, allies)
                                + CompetitiveBattleIntent.buildMoveAdjustment(pokemon,
                                        DoublesMoveRoles.classify(move), move.getName()), rng)
                        || addBest(selected, pool, move -> true,
                                move -> generalScore(pokemon, move, types, selected, avoided, allies)
                                        + CompetitiveBattleIntent.buildMoveAdjustment(pokemon,
                                                DoublesMoveRoles.classify(move), move.getName()), rng))) {}
        return selected;
    }

    private static boolean addBest(
            List<MoveTemplate> selected,
            List<MoveTemplate> pool,
            Predicate<MoveTemplate> eligible,
            ToDoubleFunction<MoveTemplate> score,
            Random rng) {
        // Returns false and changes nothing when no pool move is eligible.
        MoveTemplate winner = null;
        List<ScoredMove> options = new ArrayList<>();
        for (MoveTemplate move : pool) {
            if (!eligible.test(move)) continue;
            options.add(new ScoredMove(move, score.applyAsDouble(move)));
        }
        if (options.isEmpty()) return false;

        options.sort((left, right) -> Double.compare(right.score(), left.score()));
        // Moves scoring more than 30 below the best are dropped, and at most the ten best remain.
        double floor = options.getFirst().score() - 30.0;
        options.removeIf(option -> option.score() < floor);
        if (options.size() > 10) options = new ArrayList<>(options.subList(0, 10));

        // Linear rank weighting: higher-ranked moves are proportionally likelier.
        int total = options.size() * (options.size() + 1) / 2;
        // Weights run from the option count for the top move down to 1 for the last. Example with
        // three options: total 6, rolls 0 to 2 pick the first, 3 to 4 the second, 5 the third.
        int roll = rng.nextInt(total);
        for (int i = 0; i < options.size(); i++) {
            int weight = options.size() - i;
            if (roll < weight) { winner = options.get(i).move(); break; }
            roll -= weight;
        }
        if (winner == null) winner = options.getFirst().move();
        selected.add(winner);
        // Removing the winner from the shared pool keeps later picks from repeating it.
        pool.remove(winner);
        return true;
    }

    private static double generalScore(Pokemon pokemon, MoveTemplate move,
                                       Set<String> types, List<MoveTemplate> selected,
                                       Set<String> avoided, List<Pokemon> allies) {
        // Damaging moves score as attacks; status moves score as support with no team-role map, so
        // the missing-role and stacking rules do not apply to fill picks.
        if (move.getPower() > 0) {
            return attackScore(pokemon, move, types, selected, avoided, allies);
        }
        // Status moves score lower here once a support move is already selected.
        return supportScore(pokemon, move, types, avoided, Map.of(), allies)
                - (selected.stream().anyMatch(DoublesMoveRoles::isSupport)
                ? 12.0 : 0.0);
    }

    private static double supportScore(
            Pokemon pokemon,
            MoveTemplate move,
            Set<String> types,
            Set<String> avoided,
            Map<DoublesMoveRoles.Role, Integer> teamRoles,
            List<Pokemon> allies) {
        var role = DoublesMoveRoles.classify(move);
        // Base value by role, from 82 for protection down to 25 for attacks and other status
        // moves.
        double value = switch (role) {
            case PROTECTION -> 82.0;
            case REDIRECTION -> 74.0;
            case SPEED_CONTROL -> 72.0;
            case ALLY_POWER -> 68.0;
            case TEAM_GUARD -> 66.0;
            case DISRUPTION -> 62.0;
            case ALLY_HEAL -> 58.0;
            case FIELD_CONTROL -> 55.0;
            case SETUP -> 50.0;
            case ATTACK, OTHER_STATUS, OTHER -> 25.0;
        };

        // Rewards key roles the team lacks and penalizes roles it already stacks.
        int sameRole = teamRoles.getOrDefault(role, 0).intValue();
        // Example: speed control on a team with none scores 72 + 28 = 100; disruption on a team
        // already holding three scores 62 − 36 = 26.
        if (sameRole == 0 && (role == DoublesMoveRoles.Role.SPEED_CONTROL
                || role == DoublesMoveRoles.Role.PROTECTION
                || role == DoublesMoveRoles.Role.REDIRECTION
                || role == DoublesMoveRoles.Role.TEAM_GUARD)) {
            value += 28.0;
        } else if (sameRole >= 2
                && role != DoublesMoveRoles.Role.PROTECTION) {
            value -= Math.min(36.0, sameRole * 12.0);
        }

        int bulk = pokemon.getForm().getBaseStats().getOrDefault(Stats.HP, 0)
                + pokemon.getForm().getBaseStats().getOrDefault(Stats.DEFENCE, 0)
                + pokemon.getForm().getBaseStats().getOrDefault(Stats.SPECIAL_DEFENCE, 0);
        // Redirection and ally healing scale with combined HP and defences: bulk 300 adds 6, and
        // the change stays between −12 and +16.
        if (role == DoublesMoveRoles.Role.REDIRECTION
                || role == DoublesMoveRoles.Role.ALLY_HEAL) {
            value += Math.max(-12.0, Math.min(16.0,
                    (bulk - 240.0) / 10.0));
        }
        value += DoublesMoveRoles.typeAffinity(move.getName(), types);
        value += CompetitivePairAnalyzer.moveBonus(pokemon, move, allies);
        // A move in avoided loses only 8, so it can still be drawn when nothing else scores close.
        if (avoided.contains(DoublesMoveRoles.normalize(move.getName()))) value -= 8.0;
        return value;
    }


    private static double attackScore(Pokemon pokemon, MoveTemplate move,
            Set<String> types, List<MoveTemplate> selected,
            Set<String> avoided, List<Pokemon> allies) {
        // Status moves are effectively excluded when scored as attacks.
        if (move.getPower() <= 0) return -1000.0;
        // An accuracy of 0 or less is treated as certain to hit.
        double accuracy = move.getAccuracy() <= 0 ? 1.0
                : Math.min(1.0, move.getAccuracy() / 100.0);
        // Example: power 90, accuracy 100, matching the user's type, physical, from a user with
        // attack 130 and special attack 70: 90 + 42 + 20 = 152.
        double value = move.getPower() * accuracy;
        String attackType = move.getElementalType().showdownId();
        if (types.contains(attackType)) value += 42.0;

        boolean special = "special".equalsIgnoreCase(
                move.getDamageCategory().getName());
        int ownStat = pokemon.getForm().getBaseStats().getOrDefault(
                special ? Stats.SPECIAL_ATTACK : Stats.ATTACK, 0);
        int otherStat = pokemon.getForm().getBaseStats().getOrDefault(
                special ? Stats.ATTACK : Stats.SPECIAL_ATTACK, 0);
        value += Math.max(-20.0, Math.min(24.0,
                (ownStat - otherStat) / 3.0));

        // Repeating an attacking type already selected reduces coverage.
        if (selected.stream().filter(move2 -> move2.getPower() > 0)
                .anyMatch(move2 -> move2.getElementalType().showdownId().equals(attackType))) {
            value -= 28.0;
        }
        value += CompetitivePairAnalyzer.moveBonus(pokemon, move, allies);
        // Self-sacrificing moves lose 320 and heavy-recoil moves 85, so they rarely fall within 30
        // of the best option.
        if (DoublesMoveRoles.isSelfSacrifice(move.getName())) {
            value -= 320.0;
        } else if (DoublesMoveRoles.hasHeavyRecoil(move.getName())) {
            value -= 85.0;
        }
        if (avoided.contains(DoublesMoveRoles.normalize(move.getName()))) value -= 8.0;
        return value;
    }

    /**
     * Showdown ids of the Pokemon's types, matched against move types in the STAB checks.
     */
    private static Set<String> pokemonTypes(Pokemon pokemon) {
        Set<String> types = new HashSet<>();
        pokemon.getTypes().forEach(type ->
                types.add(type.showdownId()));
        return types;
    }

    private record ScoredMove(MoveTemplate move, double score) {}
}
