/*
 * Picks up to four moves for a Pokémon from a candidate list, leaning towards doubles play. select
 * removes duplicate candidates by normalized name, then fills slots in order: one support move
 * when at least two slots are asked for, then one damaging move of the Pokémon's own type, then
 * damaging moves until two are held, then any move. Each slot is filled by addBest, which scores
 * the filtered pool, keeps a ranked shortlist, draws one move at random weighted by rank and
 * removes it from the pool. Scores come from supportScore and attackScore, which use base stats,
 * the Pokémon's types and DoublesMoveRoles checks, and take 8 points off moves whose normalized
 * names are in originalMoves.
 */
package com.dorribex.cobblecoop.core;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.Pokemon;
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

/**
 * Chooses a doubles-leaning moveset.
 */
final class DoublesMovesetPlanner {

    private DoublesMovesetPlanner() {
    }

    static List<MoveTemplate> select(Pokemon pokemon,
            List<MoveTemplate> candidates,
            Set<String> originalMoves,
            int requestedCount,
            Random random) {
        // Clamps the request to 1..4, so 0 becomes 1 and 6 becomes 4.
        int count = Math.max(1, Math.min(4, requestedCount));
        Map<String, MoveTemplate> unique = new LinkedHashMap<>();

        for (MoveTemplate candidate : candidates) {
            // Keeps the first candidate for each normalized name, and the LinkedHashMap keeps
            // input order, which the stable sort in addBest uses to break score ties.
            unique.putIfAbsent(DoublesMoveRoles.normalize(candidate.getName()), candidate);
        }

        List<MoveTemplate> pool = new ArrayList<>(unique.values());
        List<MoveTemplate> selected = new ArrayList<>(count);
        Set<String> types = pokemonTypes(pokemon);

        // A one-move set skips the support slot and goes straight to an attack.
        if (count >= 2) {
            addBest(selected, pool,
                    DoublesMoveRoles::isSupport,
                    move -> supportScore(pokemon, move, types, originalMoves),
                    random);
        }

        // This may add nothing when no damaging move shares a type with the Pokémon; the loop
        // below then fills the slot.
        addBest(selected, pool,
                move -> move.getPower() > 0.0D && types.contains(move.getElementalType().getName()),
                move -> attackScore(pokemon, move, types, selected, originalMoves),
                random);

        while (selected.size() < count) {
            // Damaging moves are required until two of them are selected; after that any move
            // qualifies.
            Predicate<MoveTemplate> preferred = selected.stream()
                    .filter(move -> move.getPower() > 0.0D)
                    .count() < 2L
                            ? move -> move.getPower() > 0.0D
                            : move -> true;

            if (addBest(selected, pool, preferred,
                    move -> generalScore(pokemon, move, types, selected, originalMoves), random)) {
                continue;
            }
            // Fallback for when no damaging move is left; if the pool is empty too, the loop stops
            // and the result can be shorter than count.
            if (!addBest(selected, pool,
                    move -> true,
                    move -> generalScore(pokemon, move, types, selected, originalMoves), random)) {
                break;
            }
        }

        return selected;
    }

    /**
     * Adds one move that passes filter to selected and returns true, or returns false and changes
     * nothing when no pool move passes.
     */
    private static boolean addBest(List<MoveTemplate> selected,
            List<MoveTemplate> pool,
            Predicate<MoveTemplate> filter,
            ToDoubleFunction<MoveTemplate> scoring,
            Random random) {
        MoveTemplate best = null;
        List<ScoredMove> shortlist = new ArrayList<>();

        for (MoveTemplate move : pool) {
            if (!filter.test(move)) {
                continue;
            }

            double score = scoring.applyAsDouble(move);
            shortlist.add(new ScoredMove(move, score));
        }

        if (shortlist.isEmpty()) {
            return false;
        }

        shortlist.sort((left, right) -> Double.compare(right.score(), left.score()));
        // Keeps moves within 30 points of the best; if the top score is 120, a move at 90 stays
        // and one at 89.9 is dropped, so a move carrying the 140-point friendly-fire penalty
        // usually drops out.
        double cutoff = shortlist.getFirst().score() - 30.0D;
        shortlist.removeIf(candidate -> candidate.score() < cutoff);

        if (shortlist.size() > 10) {
            shortlist = new ArrayList<>(shortlist.subList(0, 10));
        }

        // Rank-weighted pick: the best entry has the largest weight, the last has weight 1.
        int totalWeight = shortlist.size() * (shortlist.size() + 1) / 2;
        // With three entries the total is 6: rolls 0 to 2 pick the first, 3 to 4 the second, and 5
        // the third.
        int roll = random.nextInt(totalWeight);

        for (int index = 0; index < shortlist.size(); index++) {
            int weight = shortlist.size() - index;

            if (roll < weight) {
                best = shortlist.get(index).move();
                break;
            }

            roll -= weight;
        }

        if (best == null) {
            best = shortlist.getFirst().move();
        }

        selected.add(best);
        // Removing the pick from the shared pool stops the same move being chosen twice.
        pool.remove(best);

        return true;
    }

    private static double generalScore(Pokemon pokemon,
            MoveTemplate move,
            Set<String> types,
            List<MoveTemplate> selected,
            Set<String> originalMoves) {
        // Status moves lose 12 points once a support move is already selected, which makes a
        // second support move less likely.
        return move.getPower() > 0.0D
                ? attackScore(pokemon, move, types, selected, originalMoves)
                : supportScore(pokemon, move, types, originalMoves)
                        - (selected.stream().anyMatch(DoublesMoveRoles::isSupport) ? 12.0D : 0.0D);
    }

    private static double supportScore(Pokemon pokemon,
            MoveTemplate move,
            Set<String> types,
            Set<String> originalMoves) {
        DoublesMoveRoles.Role role = DoublesMoveRoles.classify(move);
        double base = switch (role) {
            case PROTECTION -> 82.0D;
            case REDIRECTION -> 74.0D;
            case SPEED_CONTROL -> 72.0D;
            case ALLY_POWER -> 68.0D;
            case TEAM_GUARD -> 66.0D;
            case DISRUPTION -> 62.0D;
            case ALLY_HEAL -> 58.0D;
            case FIELD_CONTROL -> 55.0D;
            case SETUP -> 50.0D;
            case ATTACK, OTHER_STATUS, OTHER -> 25.0D;
        };

        // Missing base stats count as 0.
        int bulk = pokemon.getForm().getBaseStats().getOrDefault(Stats.HP, 0)
                + pokemon.getForm().getBaseStats().getOrDefault(Stats.DEFENCE, 0)
                + pokemon.getForm().getBaseStats().getOrDefault(Stats.SPECIAL_DEFENCE, 0);

        if (role == DoublesMoveRoles.Role.REDIRECTION || role == DoublesMoveRoles.Role.ALLY_HEAL) {
            // The bonus is clamped to -12..16: a bulk of 300 gives +6, 400 gives +16, and 100
            // gives -14, which is clamped to -12.
            base += Math.max(-12.0D, Math.min(16.0D, (bulk - 240.0D) / 10.0D));
        }

        base += DoublesMoveRoles.typeAffinity(move.getName(), types);

        if (DoublesMoveRoles.hasFriendlyFireRisk(move.getName())) {
            base -= 140.0D;
        }
        if (originalMoves.contains(DoublesMoveRoles.normalize(move.getName()))) {
            base -= 8.0D;
        }

        return base;
    }

    private static double attackScore(Pokemon pokemon,
            MoveTemplate move,
            Set<String> types,
            List<MoveTemplate> selected,
            Set<String> originalMoves) {
        if (move.getPower() <= 0.0D) {
            // Very low, so non-damaging moves rank below every damaging move.
            return -1_000.0D;
        }

        // Accuracy of 0 or less counts as 100%; a move with power 90 and accuracy 85 starts at
        // 76.5.
        double accuracy = move.getAccuracy() <= 0.0D ? 1.0D : Math.min(1.0D, move.getAccuracy() / 100.0D);
        double score = move.getPower() * accuracy;
        String type = move.getElementalType().getName();

        if (types.contains(type)) {
            score += 42.0D;
        }

        boolean special = "special".equalsIgnoreCase(move.getDamageCategory().getName());
        int preferred = pokemon.getForm().getBaseStats().getOrDefault(special ? Stats.SPECIAL_ATTACK : Stats.ATTACK, 0);
        int other = pokemon.getForm().getBaseStats().getOrDefault(special ? Stats.ATTACK : Stats.SPECIAL_ATTACK, 0);
        // For a special move from a Pokémon with Special Attack 120 and Attack 60, this adds 20;
        // with the stats reversed it subtracts 20.
        score += Math.max(-20.0D, Math.min(24.0D, (preferred - other) / 3.0D));

        // Only damaging moves already selected count here, so selected support moves never cause
        // this type-repeat penalty.
        if (selected.stream().filter(candidate -> candidate.getPower() > 0.0D)
                .anyMatch(candidate -> candidate.getElementalType().getName().equals(type))) {
            score -= 28.0D;
        }
        if (DoublesMoveRoles.hasFriendlyFireRisk(move.getName())) {
            score -= 140.0D;
        }
        // Self-sacrifice and heavy recoil are exclusive, so the larger penalty applies alone.
        if (DoublesMoveRoles.isSelfSacrifice(move.getName())) {
            score -= 320.0D;
        } else if (DoublesMoveRoles.hasHeavyRecoil(move.getName())) {
            score -= 85.0D;
        }
        if (originalMoves.contains(DoublesMoveRoles.normalize(move.getName()))) {
            score -= 8.0D;
        }

        return score;
    }

    private static Set<String> pokemonTypes(Pokemon pokemon) {
        Set<String> result = new HashSet<>();
        pokemon.getTypes().forEach(type -> result.add(type.getName()));
        return result;
    }

    private record ScoredMove(MoveTemplate move, double score) {
    }
}
