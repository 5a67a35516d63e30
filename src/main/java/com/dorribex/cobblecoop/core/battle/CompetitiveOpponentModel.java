/*
 * Builds a bounded set of likely joint answers from the two opposing active Pokémon, using only
 * publicly known information. Each living foe gets a short list of responses: damaging moves
 * scored by expected damage to our side, support moves, Protect, switches to public reserves and,
 * on request, Terastallized attacks. The two lists are crossed into pairs whose pressures add and
 * whose weights multiply. Pairs are ranked by weight × (1 + pressure) and trimmed to 36 by
 * prioritize, which keeps room for distinct strategic choices. Battle knowledge such as known
 * moves, protect streak, reserves, health, Tera use and Trick Room is read from
 * CompetitiveBattleKnowledge.state.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.MoveTarget;
import com.dorribex.cobblecoop.core.ElementalTypeIds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Bounded model of the public responses the opposing side may choose. */
final class CompetitiveOpponentModel {
    /**
     * Caps per foe: up to 3 attack responses and 2 support responses go into each foe's list.
     */
    private static final int MAX_ATTACK_RESPONSES = 3;
    private static final int MAX_SUPPORT_RESPONSES = 2;
    /**
     * Cap on the number of pairs returned by pairs.
     */
    private static final int MAX_RESPONSE_PAIRS = 36;
    private CompetitiveOpponentModel() {}

    static List<ResponsePair> pairs(ActiveBattlePokemon me) {
        return pairs(me, false);
    }

    static List<ResponsePair> pairs(ActiveBattlePokemon me, boolean includeTeraCandidates) {
        List<ActiveBattlePokemon> foes = new ArrayList<>(2);
        // Foes are non-allied slots that hold a living Pokémon, in the battle's active-list order,
        // so "first" and "second" are positional.
        for (ActiveBattlePokemon active : me.getBattle().getActivePokemon()) {
            if (!me.isAllied(active) && active.hasPokemon() && active.isAlive()) foes.add(active);
        }
        if (foes.isEmpty()) return List.of();

        List<Response> firstResponses = responses(me, foes.get(0), includeTeraCandidates);
        // With a single foe the second side is PASS, which has weight 1 and pressure 0, so each
        // pair simply mirrors the first foe's response.
        List<Response> secondResponses = foes.size() >= 2
            ? responses(me, foes.get(1), includeTeraCandidates)
            : List.of(Response.PASS);
        List<ResponsePair> out = new ArrayList<>(firstResponses.size() * secondResponses.size());
        for (Response first : firstResponses) {
            for (Response second : secondResponses) {
                out.add(new ResponsePair(
                    first, second, first.pressure() + second.pressure(), first.weight() * second.weight()
                ));
            }
        }
        // Worked ranking: an attack pair with weight 1.0 and pressure 0.3 scores 1.3, ahead of a
        // protect pair with weight 0.75 and pressure 0, which scores 0.75.
        out.sort(Comparator.comparingDouble((ResponsePair pair) ->
            pair.weight() * (1.0 + pair.pressure())).reversed());
        return prioritize(out, MAX_RESPONSE_PAIRS);
    }

    /** Preserves the strongest pairs but reserves bounded space for distinct switch, protect,
     *  support and Tera responses before low-value duplicates of the same attacks. */
    static List<ResponsePair> prioritize(List<ResponsePair> sorted, int limit) {
        if (sorted.isEmpty() || limit <= 0) return List.of();
        List<ResponsePair> out = new ArrayList<>(Math.min(limit, sorted.size()));
        // The top limit − 12 pairs are kept unconditionally, with at least one. With the default
        // 36 that is 24, leaving 12 slots; with a limit of 5 only 1 is kept up front.
        int damageReserve = Math.max(1, limit - 12);
        sorted.stream().limit(damageReserve).forEach(out::add);

        // Signatures of strategic responses already kept are recorded so that the next pass admits
        // only pairs that bring a new actor/action combination.
        Set<String> includedOutcomes = new LinkedHashSet<>();
        for (ResponsePair pair : out) {
            addStrategicSignature(includedOutcomes, pair.first());
            addStrategicSignature(includedOutcomes, pair.second());
        }
        for (ResponsePair pair : sorted) {
            if (out.size() >= limit) break;
            // The non-short-circuit | makes sure both sides' signatures are recorded even when the
            // first one is already new.
            boolean newStrategicSide = newStrategicSignature(includedOutcomes, pair.first())
                | newStrategicSignature(includedOutcomes, pair.second());
            // Record equality makes contains catch a pair that was already kept in the first pass.
            if (newStrategicSide && !out.contains(pair)) out.add(pair);
        }
        // Any slots still free are filled with the highest-ranked pairs not yet taken.
        for (ResponsePair pair : sorted) {
            if (out.size() >= limit) break;
            if (!out.contains(pair)) out.add(pair);
        }
        return List.copyOf(out);
    }

    private static boolean newStrategicSignature(Set<String> seen, Response response) {
        if (!strategic(response)) return false;
        return seen.add(response.actorPnx() + "|" + response.action());
    }

    private static void addStrategicSignature(Set<String> seen, Response response) {
        if (strategic(response)) seen.add(response.actorPnx() + "|" + response.action());
    }

    /**
     * A response is strategic when it switches, protects, terastallizes or has a non-attack role.
     * PASS has role OTHER, so it counts under the signature "|pass".
     */
    private static boolean strategic(Response response) {
        return response.switching()
            || response.protection()
            || !response.teraType().isBlank()
            || response.role() != DoublesMoveRoles.Role.ATTACK;
    }

    /**
     * Collects distinct action labels in pair order, skipping blank and "pass", joins at most 8
     * with commas, and returns "none" when no label remains.
     */
    static String summary(List<ResponsePair> pairs) {
        Set<String> labels = new LinkedHashSet<>();
        for (ResponsePair pair : pairs) {
            if (!pair.first().action().isBlank() && !"pass".equals(pair.first().action())) labels.add(pair.first().action());
            if (!pair.second().action().isBlank() && !"pass".equals(pair.second().action())) labels.add(pair.second().action());
        }
        return labels.isEmpty() ? "none" : String.join(",", labels.stream().limit(8).toList());
    }

    private static List<Response> responses(ActiveBattlePokemon me, ActiveBattlePokemon foe, boolean includeTeraCandidates) {
        List<ActiveBattlePokemon> allies = new ArrayList<>(2);
        for (ActiveBattlePokemon active : me.getBattle().getActivePokemon()) {
            if (me.isAllied(active) && active.hasPokemon() && active.isAlive()) allies.add(active);
        }
        List<Response> out = new ArrayList<>();

        // A spread move yields one response whose damage map covers every ally. A single-target
        // move yields one response per ally, so one move can appear several times.
        for (MoveTemplate move : CompetitivePublicEstimator.publicThreatMoves(foe)) {
            if (isSpread(move)) {
                Map<String, Double> damage = new LinkedHashMap<>();
                for (ActiveBattlePokemon ally : allies) {
                    damage.put(ally.getPNX(), CompetitivePublicEstimator.opponentAttack(foe, ally, move).expectedDamage());
                }
                out.add(response(foe, move, damage, false));
            } else {
                for (ActiveBattlePokemon ally : allies) {
                    double damage = CompetitivePublicEstimator.opponentAttack(foe, ally, move).expectedDamage();
                    out.add(response(foe, move, Map.of(ally.getPNX(), damage), false));
                }
            }
        }

        PublicBattleState state = CompetitiveBattleKnowledge.state(foe.getBattle());
        for (MoveTemplate move : CompetitivePublicEstimator.publicSupportMoves(foe)) {
            String action = DoublesMoveRoles.normalize(move.getName());
            // Protection moves are skipped here because Protect is added below with a streak-based
            // probability.
            if (MoveKnowledge.protection(action)) continue;
            DoublesMoveRoles.Role role = DoublesMoveRoles.classify(move);
            // Support responses carry no damage and zero pressure. supportPressure is stored as
            // strategicPressure and is used only to rank support responses against each other.
            out.add(new Response(
                foe.getPNX(), action, Map.of(), false, false, false, 0.0,
                publicPriority(foe, move), publicSpeed(foe), supportWeight(role),
                role, supportPressure(role), null, ""
            ));
        }
        if (state.knownMoves(foe.getPNX()).stream().anyMatch(MoveKnowledge::protection)) {
            int streak = state.protectStreak(foe.getPNX());
            // Repeated protecting becomes less likely: probability 0.75 with no streak, 0.25 after
            // one protect, and 0.08 after two or more. The response uses priority 4.
            double probability = streak == 0 ? 0.75 : streak == 1 ? 0.25 : 0.08;
            out.add(new Response(
                foe.getPNX(), "protect", Map.of(), true, false, false, 0.0,
                4, publicSpeed(foe), probability, DoublesMoveRoles.Role.PROTECTION, 0.0, null, ""
            ));
        }

        List<PublicBattleState.PublicRosterEntry> reserves = state.publicReserves(side(foe));
        if (!reserves.isEmpty()) {
            double health = state.healthFraction(foe.getPNX());
            // Low health raises the chance of switching: unknown health gives 0.18, at most 30%
            // gives 0.65, at most 60% gives 0.40, and anything higher gives 0.18. The weight is
            // split evenly across candidates, so 0.65 over three candidates is about 0.217 each.
            double switchWeight = Double.isNaN(health) ? 0.18 : health <= 0.30 ? 0.65 : health <= 0.60 ? 0.40 : 0.18;
            List<SwitchCandidate> candidates = switchCandidates(reserves, allies);
            int count = candidates.size();
            for (SwitchCandidate candidate : candidates) {
                CompetitivePublicSpecies.Profile profile = candidate.profile();
                out.add(new Response(
                    foe.getPNX(),
                    profile == null ? "switch" : "switch:" + profile.species(),
                    Map.of(), false, false, true, 0.0, 6, publicSpeed(foe),
                    switchWeight / count, DoublesMoveRoles.Role.OTHER, 0.0, profile, ""
                ));
            }
        }

        // Tera responses are added only on request and while this foe's side has not yet used
        // Tera.
        if (includeTeraCandidates && !state.teraUsed(side(foe))) {
            addTeraResponses(out, foe, allies);
        }
        if (out.isEmpty()) return List.of(Response.PASS);
        // Sorting by pressure lets the attack limit keep the highest-damage options. List.sort is
        // stable, so zero-pressure switches keep their defensive-score order.
        out.sort(Comparator.comparingDouble(Response::pressure).reversed());
        List<Response> selected = new ArrayList<>();
        // Each foe's final list holds up to 3 plain attacks, 2 support moves, 1 protect, 3
        // switches and 2 Tera attacks, for at most 11 responses. Tera attacks have role ATTACK but
        // are kept out of the plain-attack slots by the blank-Tera test.
        out.stream().filter(response -> response.role() == DoublesMoveRoles.Role.ATTACK
                && response.teraType().isBlank())
            .limit(MAX_ATTACK_RESPONSES).forEach(selected::add);
        out.stream()
            .filter(response -> response.role() != DoublesMoveRoles.Role.ATTACK
                && !response.protection() && !response.switching())
            .sorted(Comparator.comparingDouble(Response::strategicPressure).reversed())
            .limit(MAX_SUPPORT_RESPONSES).forEach(selected::add);
        out.stream().filter(Response::protection).findFirst().ifPresent(selected::add);
        out.stream().filter(Response::switching).limit(3)
            .forEach(selected::add);
        out.stream().filter(response -> !response.teraType().isBlank())
            .limit(2).forEach(selected::add);
        return List.copyOf(selected);
    }

    private static void addTeraResponses(
        List<Response> out, ActiveBattlePokemon foe, List<ActiveBattlePokemon> allies
    ) {
        // Tera variants are built only from this foe's highest-pressure attack, and only when its
        // public profile is known.
        Response best = out.stream().filter(response -> response.role() == DoublesMoveRoles.Role.ATTACK)
            .max(Comparator.comparingDouble(Response::pressure)).orElse(null);
        CompetitivePublicSpecies.Profile profile = CompetitivePublicEstimator.publicProfile(foe).orElse(null);
        if (best == null || profile == null) return;
        Set<String> teraTypes = new LinkedHashSet<>();
        // Two candidate Tera types are tried: the type that best resists our allies' damaging move
        // types, and the foe's first listed type. The set drops duplicates.
        teraTypes.add(defensiveTeraType(visibleAttackTypes(allies)));
        if (!profile.types().isEmpty()) teraTypes.add(profile.types().getFirst());
        for (String teraType : teraTypes) {
            if (teraType == null || teraType.isBlank()) continue;
            MoveTemplate move = Moves.getByName(best.action());
            // If the move name cannot be looked up, the multiplier stays 1.0, so the variant
            // copies the base attack's damage.
            double multiplier = move == null ? 1.0 : CompetitiveBattleMath.teraOffensiveMultiplier(
                move.getElementalType().showdownId(), profile.types(), teraType
            );
            Map<String, Double> damage = new LinkedHashMap<>();
            best.damageByTarget().forEach((target, value) -> damage.put(target, value * multiplier));
            // Damage and pressure are scaled by the multiplier, and each variant gets the fixed
            // weight 0.14.
            out.add(new Response(
                foe.getPNX(), "tera:" + teraType + "+" + best.action(), Map.copyOf(damage),
                false, best.spread(), false, best.pressure() * multiplier, best.priority(),
                best.speed(), 0.14, DoublesMoveRoles.Role.ATTACK, 0.0, null, teraType
            ));
        }
    }

    /**
     * Picks the type whose summed multiplier against all observed attack types is lowest, with
     * ties broken by alphabetical id. For example, candidate sums of 1.0 and 0.75 choose the 0.75
     * type. With no observed types the result is "steel".
     */
    static String defensiveTeraType(Iterable<String> attackerTypes) {
        List<String> observed = new ArrayList<>();
        attackerTypes.forEach(observed::add);
        if (observed.isEmpty()) return "steel";
        return ElementalTypeIds.all().stream()
            .map(type -> type.showdownId())
            .min(Comparator
                .comparingDouble((String defenderType) -> observed.stream()
                    .mapToDouble(attackType -> CompetitiveBattleMath.typeMultiplier(
                        attackType, List.of(defenderType)))
                    .sum())
                .thenComparing(Comparator.naturalOrder()))
            .orElse("steel");
    }

    /**
     * Gathers, deduplicated in order, the effective element type names of damaging moves in our
     * active allies' movesets.
     */
    private static List<String> visibleAttackTypes(List<ActiveBattlePokemon> allies) {
        LinkedHashSet<String> types = new LinkedHashSet<>();
        for (ActiveBattlePokemon ally : allies) {
            ally.getBattlePokemon().getEffectedPokemon().getMoveSet().getMoves().forEach(move -> {
                if (move.getTemplate().getPower() > 0.0) {
                    types.add(move.getTemplate()
                        .getEffectiveElementalType(ally.getBattlePokemon().getEffectedPokemon()).getName());
                }
            });
        }
        return List.copyOf(types);
    }

    private static String side(ActiveBattlePokemon active) {
        return BattleSlotId.sideOf(active.getPNX());
    }

    /**
     * Each reserve is resolved to a public profile, which may be null. Candidates are ordered by
     * ascending defensiveScore, so lower is better, and only the first three are kept.
     */
    private static List<SwitchCandidate> switchCandidates(
        List<PublicBattleState.PublicRosterEntry> reserves,
        List<ActiveBattlePokemon> myTargets
    ) {
        List<SwitchCandidate> out = new ArrayList<>();
        for (PublicBattleState.PublicRosterEntry reserve : reserves) {
            CompetitivePublicSpecies.Profile profile = CompetitivePublicSpecies.resolve(reserve).orElse(null);
            out.add(new SwitchCandidate(profile, defensiveScore(profile, myTargets)));
        }
        out.sort(Comparator.comparingDouble(SwitchCandidate::defensiveScore));
        return List.copyOf(out.stream().limit(3).toList());
    }

    private record SwitchCandidate(CompetitivePublicSpecies.Profile profile, double defensiveScore) {}

    private static double defensiveScore(CompetitivePublicSpecies.Profile profile, List<ActiveBattlePokemon> myTargets) {
        // An unresolved profile gets a middle score of 2.0.
        if (profile == null) return 2.0;
        double worst = 4.0;
        for (ActiveBattlePokemon target : myTargets) {
            for (String type : CompetitivePublicEstimator.types(target)) {
                // worst ends up as the lowest multiplier that any type of our active Pokémon gets
                // against the reserve's types. It stays 4.0 when there are no targets or no types.
                worst = Math.min(worst, CompetitiveBattleMath.typeMultiplier(type, profile.types()));
            }
        }
        double bulk = (profile.bulk(false) + profile.bulk(true)) / 2.0;
        // Average bulk earns a bonus capped at 0.40. For example, worst 0.5 with average bulk
        // 30,000 gives 0.5 − 0.3 = 0.2.
        return worst - Math.min(0.40, bulk / 100_000.0);
    }

    /**
     * Likelihood that a foe picks a support move, by role. Redirection, team guards, speed control
     * and disruption rank highest.
     */
    private static double supportWeight(DoublesMoveRoles.Role role) {
        return switch (role) {
            case REDIRECTION, TEAM_GUARD, SPEED_CONTROL, DISRUPTION -> 0.65;
            case SETUP, FIELD_CONTROL, ALLY_POWER -> 0.45;
            case ALLY_HEAL -> 0.35;
            default -> 0.25;
        };
    }

    private static double supportPressure(DoublesMoveRoles.Role role) {
        return switch (role) {
            case REDIRECTION, TEAM_GUARD, SPEED_CONTROL, DISRUPTION -> 1.0;
            case SETUP, FIELD_CONTROL, ALLY_POWER -> 0.80;
            case ALLY_HEAL -> 0.60;
            default -> 0.35;
        };
    }

    /**
     * Pressure is the total expected damage across the move's targets. Attacks start at weight
     * 1.0.
     */
    private static Response response(ActiveBattlePokemon actor, MoveTemplate move, Map<String, Double> damage, boolean protection) {
        double pressure = damage.values().stream().mapToDouble(Double::doubleValue).sum();
        int priority = publicPriority(actor, move);
        int speed = publicSpeed(actor);
        return new Response(
            actor.getPNX(), DoublesMoveRoles.normalize(move.getName()), Map.copyOf(damage),
            protection, isSpread(move), false,
            pressure, priority, speed, 1.0, DoublesMoveRoles.Role.ATTACK, 0.0, null, ""
        );
    }

    private static int publicPriority(ActiveBattlePokemon actor, MoveTemplate move) {
        int priority = move.getPriority();
        String ability = CompetitiveBattleKnowledge.state(actor.getBattle())
            .knownAbility(actor.getPNX()).orElse("");
        // A publicly known Prankster gives status moves, meaning those with power 0 or less, one
        // extra priority.
        if ("prankster".equals(ability) && move.getPower() <= 0.0) priority++;
        return priority;
    }

    private static int publicSpeed(ActiveBattlePokemon actor) {
        int speed = (int) Math.round(CompetitivePublicEstimator.speed(actor, false));
        if (CompetitiveBattleKnowledge.state(actor.getBattle()).fieldActive(BattleEffect.TRICK_ROOM)) {
            // Under Trick Room the speed is negated, which reverses any higher-is-faster ordering.
            speed = -speed;
        }
        return speed;
    }

    private static boolean isSpread(MoveTemplate move) {
        return move.getTarget() == MoveTarget.allAdjacentFoes
            || move.getTarget() == MoveTarget.allAdjacent
            || move.getTarget() == MoveTarget.all;
    }

    /**
     * A single foe choice. damageByTarget is keyed by our slot ids, pressure is damage-based,
     * weight is a relative likelihood, and switchProfile is set only on switches.
     */
    record Response(
        String actorPnx, String action, Map<String, Double> damageByTarget, boolean protection,
        boolean spread, boolean switching, double pressure, int priority, int speed,
        double weight, DoublesMoveRoles.Role role, double strategicPressure,
        CompetitivePublicSpecies.Profile switchProfile,
        String teraType
    ) {
        /**
         * A placeholder used when a foe has no response, or there is no second foe.
         * Integer.MIN_VALUE priority places it after any real priority, and weight 1.0 leaves its
         * partner's weight unchanged when the two are multiplied.
         */
        private static final Response PASS = new Response(
            "", "pass", Map.of(), false, false, false, 0.0, Integer.MIN_VALUE, 0, 1.0,
            DoublesMoveRoles.Role.OTHER, 0.0, null, ""
        );
    }

    /**
     * pressure is the sum of both sides' pressure, and weight is the product of both sides'
     * weights.
     */
    record ResponsePair(Response first, Response second, double pressure, double weight) {}
}
