/*
 * Chooses the opening pair by trying every pairing of one party Pokemon with one enemy Pokemon,
 * then moves the winning two to index 0 of their own arrays. The caller's arrays are reordered in
 * place. score() adds up several parts for each pairing: base-stat damage pressure, how the two
 * plan roles pair up, per-move synergy from CompetitivePairAnalyzer and friendly-fire checks,
 * setter coverage, Fake Out and redirection support, and win-condition protection. It takes one
 * penalty when both roles are pure support. All the smaller helpers look at the normalized move
 * names, types and ability of one Pokemon.
 */
package com.dorribex.cobblecoop.core.competitive;

import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.core.battle.DoublesMoveRoles;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Picks the opening pair, one Pokemon from each team array, with the best
 * pair score and moves both of them to the front of their arrays.
 *
 * <p>The pair score weighs damage pressure, role pairing, setter coverage,
 * Fake Out and redirection support, and spread moves that would hit the
 * partner.</p>
 */
public final class CompetitiveLeadPlanner {
    private CompetitiveLeadPlanner() {
    }

    public static void order(Pokemon[] party,
                             Pokemon[] enemy,
                             CompetitiveTeamRandomizer.Context context) {
        // With either array empty or no team plan there is nothing to rank, so both arrays are
        // left in their current order.
        if (party.length == 0 || enemy.length == 0 || context.plan() == null) return;

        int bestParty = 0;
        int bestEnemy = 0;
        // Starting at negative infinity means the first pairing is always taken, even when every
        // score is negative. Because the comparison below is strict, the earliest pairing in loop
        // order wins a tie.
        double best = Double.NEGATIVE_INFINITY;
        // Both sides are joined into one list, and every pairing's move bonuses are computed
        // against that combined team.
        List<Pokemon> calculationTeam = Stream.concat(
                Arrays.stream(party),
                Arrays.stream(enemy)).toList();
        for (int partyIndex = 0; partyIndex < party.length; partyIndex++) {
            for (int enemyIndex = 0; enemyIndex < enemy.length; enemyIndex++) {
                double score = score(party[partyIndex],
                        enemy[enemyIndex],
                        calculationTeam,
                        context);
                if (score > best) {
                    best = score;
                    bestParty = partyIndex;
                    bestEnemy = enemyIndex;
                }
            }
        }

        // The chosen Pokemon trades places with whatever held slot 0. For example, with bestParty
        // = 2, party[0] and party[2] are exchanged and the rest of the array stays where it was.
        swap(party, 0, bestParty);
        swap(enemy, 0, bestEnemy);
        // This runs after the swaps, so index 0 now holds the selected leads.
        CobbleCoop.LOGGER.debug("Competitive lead selected {} + {} for {} ({}).",
                party[0].getSpecies().showdownId(),
                enemy[0].getSpecies().showdownId(),
                context.plan().archetype(),
                best);
    }

    /**
     * Every term is applied in both directions or is symmetric, so swapping a and b gives the same
     * total.
     */
    static double score(Pokemon a,
                        Pokemon b,
                        List<Pokemon> calculationTeam,
                        CompetitiveTeamRandomizer.Context context) {
        var roleA = context.roleFor(a);
        var roleB = context.roleFor(b);
        double score = immediatePressure(a) + immediatePressure(b);
        score += rolePair(roleA, roleB);
        score += setSynergy(a, b, calculationTeam) + setSynergy(b, a, calculationTeam);

        String setter = context.plan().setterMove();
        boolean hasSetterA = hasMove(a, setter);
        boolean hasSetterB = hasMove(b, setter);
        // When exactly one of the two knows the plan's setter move, the score gains 18. When
        // neither knows it, the score loses 12. When both know it, nothing changes. A blank setter
        // skips this whole block.
        if (!setter.isBlank()) {
            if (hasSetterA ^ hasSetterB) score += 18.0;
            else if (!hasSetterA) score -= 12.0;
        }

        // Fake Out is valued for covering a partner that sets up the field. If each Pokemon can
        // cover the other, the pairing gains 24 in total.
        if (hasMove(a, "fakeout")
                && (hasSetterB || hasMove(b, "trickroom"))) {
            score += 12.0;
        }
        if (hasMove(b, "fakeout")
                && (hasSetterA || hasMove(a, "trickroom"))) {
            score += 12.0;
        }

        if ((redirects(a) && setup(b)) || (redirects(b) && setup(a))) {
            score += 14.0;
        }

        if ((context.isWinCondition(a) && protectsWinCondition(b))
                || (context.isWinCondition(b) && protectsWinCondition(a))) {
            score += 10.0;
        }

        // A SETTER paired with a SUPPORT gets 0 from rolePair, so this penalty leaves such a pair
        // 16 points down.
        if (isPureSupport(roleA) && isPureSupport(roleB)) score -= 16.0;
        return score;
    }

    private static double setSynergy(Pokemon source,
                                     Pokemon ally,
                                     List<Pokemon> calculationTeam) {
        double score = 0.0;
        for (var move : source.getMoveSet().getMoves()) {
            var template = move.getTemplate();
            // Each move's bonus is scaled by 0.12 and clamped to [-20, 20]. A bonus of 250 gives
            // 30, which is capped to 20, and a bonus of -50 gives -6.
            score += Math.max(-20.0,
                    Math.min(20.0,
                            CompetitivePairAnalyzer.moveBonus(
                                    source,
                                    template,
                                    calculationTeam) * 0.12));
            String name = DoublesMoveRoles.normalize(move.getName());
            if (DoublesMoveRoles.hasFriendlyFireRisk(name)) {
                // A spread move that hits allies earns 12 when the partner is immune to it, and
                // costs 20 otherwise.
                score += safeFrom(ally, name) ? 12.0 : -20.0;
            }
        }
        return score;
    }

    /**
     * Returns the strongest damaging move's power scaled by the matching base attack stat, then
     * divided by 8 and capped at 18. Power 100 with attack 130 gives 130, which becomes 16.25,
     * while power 120 with attack 150 gives 22.5, which is capped to 18. A Pokemon with no
     * damaging moves scores 0.
     */
    private static double immediatePressure(Pokemon pokemon) {
        double best = 0.0;
        for (var move : pokemon.getMoveSet().getMoves()) {
            var template = move.getTemplate();
            if (template.getPower() <= 0) continue;
            boolean special = "special".equalsIgnoreCase(
                    template.getDamageCategory().getName());
            int attack = pokemon.getForm().getBaseStats().getOrDefault(
                    special ? Stats.SPECIAL_ATTACK : Stats.ATTACK, 1);
            best = Math.max(best, template.getPower() * Math.max(40, attack) / 100.0);
        }
        return Math.min(18.0, best / 8.0);
    }

    /**
     * The checks run in priority order and the first match wins: setter with attacker gives 15,
     * support with attacker gives 11, anchor with cleaner gives 7. CLEANER counts as offensive
     * here, so SETTER with CLEANER gives 15.
     */
    private static double rolePair(CompetitiveTeamPlan.Role first,
                                   CompetitiveTeamPlan.Role second) {
        if ((first == CompetitiveTeamPlan.Role.SETTER && offensive(second))
                || (second == CompetitiveTeamPlan.Role.SETTER
                    && offensive(first))) return 15.0;
        if ((first == CompetitiveTeamPlan.Role.SUPPORT && offensive(second))
                || (second == CompetitiveTeamPlan.Role.SUPPORT
                    && offensive(first))) return 11.0;
        if ((first == CompetitiveTeamPlan.Role.ANCHOR
                && second == CompetitiveTeamPlan.Role.CLEANER)
                || (second == CompetitiveTeamPlan.Role.ANCHOR
                    && first == CompetitiveTeamPlan.Role.CLEANER)) return 7.0;
        return 0.0;
    }

    private static boolean offensive(CompetitiveTeamPlan.Role role) {
        return role == CompetitiveTeamPlan.Role.CLEANER
                || role == CompetitiveTeamPlan.Role.PHYSICAL_ATTACKER
                || role == CompetitiveTeamPlan.Role.SPECIAL_ATTACKER;
    }

    private static boolean isPureSupport(CompetitiveTeamPlan.Role role) {
        return role == CompetitiveTeamPlan.Role.SETTER
                || role == CompetitiveTeamPlan.Role.SUPPORT;
    }

    private static boolean redirects(Pokemon pokemon) {
        return hasMove(pokemon, "followme") || hasMove(pokemon, "ragepowder");
    }

    private static boolean protectsWinCondition(Pokemon pokemon) {
        return redirects(pokemon)
                || hasMove(pokemon, "fakeout")
                || hasMove(pokemon, "helpinghand")
                || hasMove(pokemon, "wideguard");
    }

    private static boolean setup(Pokemon pokemon) {
        return pokemon.getMoveSet().getMoves().stream()
                .anyMatch(move ->
                        DoublesMoveRoles.classify(move.getTemplate())
                                == DoublesMoveRoles.Role.SETUP);
    }

    /**
     * Telepathy counts as protection against every spread move, including ones not listed. The
     * other cases check only the type or abilities that make the partner immune to that one move.
     */
    private static boolean safeFrom(Pokemon pokemon, String move) {
        return switch (move) {
            case "earthquake", "bulldoze" -> hasType(pokemon, "flying")
                    || hasAbility(pokemon, "levitate", "eartheater", "telepathy");
            case "discharge" -> hasType(pokemon, "ground")
                    || hasAbility(pokemon, "voltabsorb", "lightningrod",
                            "motordrive", "telepathy");
            case "surf" -> hasAbility(pokemon, "waterabsorb", "stormdrain",
                    "dryskin", "telepathy");
            case "lavaplume" -> hasAbility(pokemon, "flashfire",
                    "wellbakedbody", "telepathy");
            case "sludgewave" -> hasType(pokemon, "steel")
                    || hasAbility(pokemon, "telepathy");
            case "boomburst" -> hasType(pokemon, "ghost")
                    || hasAbility(pokemon, "soundproof", "telepathy");
            default -> hasAbility(pokemon, "telepathy");
        };
    }

    private static boolean hasMove(Pokemon pokemon, String normalizedMove) {
        if (normalizedMove == null || normalizedMove.isBlank()) return false;
        // Both sides go through the same normalization, so a display name or an id given in a
        // different form still matches.
        String target = DoublesMoveRoles.normalize(normalizedMove);
        return pokemon.getMoveSet().getMoves().stream().anyMatch(move ->
                target.equals(DoublesMoveRoles.normalize(move.getName())));
    }

    private static boolean hasType(Pokemon pokemon, String showdownId) {
        for (var type : pokemon.getTypes()) {
            if (showdownId.equals(type.showdownId())) return true;
        }
        return false;
    }

    /**
     * The ability name is normalized once, then compared exactly against the given lowercase ids.
     */
    private static boolean hasAbility(Pokemon pokemon, String... names) {
        String ability = DoublesMoveRoles.normalize(pokemon.getAbility().getName());
        for (String name : names) if (name.equals(ability)) return true;
        return false;
    }

    private static void swap(Pokemon[] pokemon, int a, int b) {
        if (a == b) return;
        Pokemon first = pokemon[a];
        pokemon[a] = pokemon[b];
        pokemon[b] = first;
    }
}
