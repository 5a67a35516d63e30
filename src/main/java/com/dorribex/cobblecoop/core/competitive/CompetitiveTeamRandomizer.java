/*
 * Chooses replacement species for the enemy Pokemon of a competitive battle and records the
 * finished team's roles. randomizeSide builds candidate profiles from the content catalog, derives
 * a seed, gets or reuses a team plan held in the shared Context, and runs a beam search that
 * scores each candidate on level fit, on synergy with earlier picks, on plan fit and on seeded
 * noise. One search covers the team slots and the sampled slots together, and its result is split
 * back and written onto the Pokemon. recordFinalTeam must then feed each final Pokemon into the
 * Context so roles and battle intent are registered against the plan.
 */
package com.dorribex.cobblecoop.core.competitive;

import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.core.CompetitiveContentCatalog;
import com.dorribex.cobblecoop.core.ElementalTypeIds;
import com.dorribex.cobblecoop.core.battle.CompetitiveBattleIntent;
import com.dorribex.cobblecoop.core.battle.CompetitiveBattleMath;
import com.dorribex.cobblecoop.core.battle.DoublesMoveRoles;
import com.dorribex.cobblecoop.core.model.HandicapSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Picks synergistic species for enemy trainer sides when competitive randomization is on.
 */
public final class CompetitiveTeamRandomizer {
    private CompetitiveTeamRandomizer() {}

    /**
     * After each slot the search keeps the 24 best partial teams and expands each by its 48 best
     * unused candidates, so one slot produces at most 1152 new states.
     */
    private static final int BEAM_WIDTH = 24;
    private static final int EXPANSION_WIDTH = 48;

    /**
     * Battle-wide state shared by randomizeSide and recordFinalTeam calls: a plan chosen once,
     * plus index-aligned lists of final Pokemon and their profiles from which roles are rebuilt.
     */
    public static final class Context {
        private final List<Profile> profiles = new ArrayList<>();
        private final List<Pokemon> pokemon = new ArrayList<>();
        private final Map<UUID, CompetitiveTeamPlan.Role> roles = new HashMap<>();
        private final Map<DoublesMoveRoles.Role, Integer> moveRoles =
                new EnumMap<>(DoublesMoveRoles.Role.class);
        private CompetitiveTeamPlan plan;

        private List<Profile> profiles() { return List.copyOf(profiles); }
        public Map<DoublesMoveRoles.Role, Integer> moveRoles() { return moveRoles; }

        /**
         * Only the first call chooses the plan, from its own candidates, size and seed; later
         * calls return that plan and ignore their arguments.
         */
        CompetitiveTeamPlan ensurePlan(List<Profile> candidates, int size, long seed) {
            if (plan == null) {
                plan = CompetitiveTeamPlan.choose(candidates, size, seed);
                CobbleCoop.LOGGER.debug(
                        "Competitive builder selected {}.", plan.archetype());
            }
            return plan;
        }

        CompetitiveTeamPlan plan() { return plan; }

        /**
         * A Pokemon with no recorded role, including one added before a plan existed, counts as
         * FLEX.
         */
        CompetitiveTeamPlan.Role roleFor(Pokemon pokemon) {
            return roles.getOrDefault(pokemon.getUuid(),
                    CompetitiveTeamPlan.Role.FLEX);
        }

        /**
         * Always false until a plan has been chosen.
         */
        boolean isWinCondition(Pokemon pokemon) {
            return plan != null && plan.isWinCondition(
                    pokemon.getSpecies().getResourceIdentifier().toString());
        }

        /**
         * Both lists grow at the same index, which refreshRoles relies on to pair each Pokemon
         * with its profile.
         */
        private void add(Pokemon pokemon, Profile profile) {
            this.pokemon.add(pokemon);
            this.profiles.add(profile);
            refreshRoles();
        }

        /**
         * Without a plan nothing is assigned, so recordFinalTeam has to run after ensurePlan for
         * roles to appear. Roles are recomputed for the whole team on every add because the plan
         * assigns them from all profiles at once.
         */
        private void refreshRoles() {
            if (plan == null) return;
            plan.assignRoles(profiles);
            roles.clear();
            for (int index = 0; index < pokemon.size(); index++) {
                Pokemon member = pokemon.get(index);
                CompetitiveTeamPlan.Role role = plan.roleFor(
                        profiles.get(index).id());
                roles.put(member.getUuid(), role);
                // Each member is registered again on every refresh, so its battle intent follows
                // its latest role.
                CompetitiveBattleIntent.register(member, role.name(),
                        plan.archetype().name(), plan.setterMove(),
                        plan.isWinCondition(profiles.get(index).id()));
            }
        }
    }

    /**
     * Profiles for the team slots and for the sampled slots, each in the order of their levels.
     */
    record SideSelection(List<Profile> first, List<Profile> second) {}

    /**
     * Randomization runs only when AI difficulty is COMPETITIVE and the trainer Pokemon randomizer
     * is ON; any other combination leaves teams unchanged.
     */
    public static boolean enabled(HandicapSettings settings) {
        return settings.aiDifficulty() == HandicapSettings.AiDifficulty.COMPETITIVE
                && settings.trainerPokemonRandomizer()
                        == HandicapSettings.TrainerPokemonRandomizer.ON;
    }

    /**
     * Replaces species in place in both arrays, or leaves both untouched when the feature is off,
     * both are empty, no species passes the filters, or the search cannot fill every slot.
     */
    public static void randomizeSide(
            Pokemon[] team,
            long otherSideSeed,
            Pokemon[] sampled,
            long attemptSeed,
            HandicapSettings settings,
            Context context) {
        if (!enabled(settings) || team.length + sampled.length == 0) return;
        List<Profile> candidates = candidates(settings);
        if (candidates.isEmpty()) {
            CobbleCoop.LOGGER.warn(
                    "Competitive Trainer Pokemon randomizer found no species matching its filters.");
            return;
        }
        // The attempt seed is rotated before the XOR so its bits land in different positions from
        // the other side's seed; the same pair of seeds always yields the same plan, noise and
        // picks.
        long seed = otherSideSeed
                ^ Long.rotateLeft(attemptSeed, 23)
                ^ 0x6a09e667f3bcc909L;
        int total = team.length + sampled.length;
        // The plan is sized for both arrays together, matching the single combined search below.
        CompetitiveTeamPlan plan =
                context.ensurePlan(candidates, total, seed);
        SideSelection selection = selectSide(candidates,
                Arrays.stream(team).map(Pokemon::getLevel).toList(),
                Arrays.stream(sampled).map(Pokemon::getLevel).toList(),
                new Random(seed), plan);
        // A short result means the candidate pool ran out; returning here means no Pokemon is left
        // partly changed.
        if (selection.first().size() != team.length
                || selection.second().size() != sampled.length) {
            CobbleCoop.LOGGER.warn(
                    "Competitive team search filled {} of {} enemy slots.",
                    selection.first().size()
                            + selection.second().size(),
                    total);
            return;
        }
        apply(team, selection.first());
        apply(sampled, selection.second());
    }

    static SideSelection selectSide(List<Profile> candidates,
            List<Integer> levels,
                                    List<Integer> sampledLevels,
                                    Random rng,
            CompetitiveTeamPlan plan) {
        // Team levels come first and sampled levels after them, so the first levels.size() picks
        // belong to the team.
        List<Integer> allLevels =
                new ArrayList<>(levels.size() + sampledLevels.size());
        allLevels.addAll(levels);
        allLevels.addAll(sampledLevels);
        List<Profile> batch = selectBatch(
                candidates, List.of(), allLevels, rng, plan);
        // Any shortfall returns two empty lists, which randomizeSide treats as a failed search.
        if (batch.size() != allLevels.size()) {
            return new SideSelection(List.of(), List.of());
        }
        // Example: three team levels and two sampled levels give a five-pick batch split into
        // picks 0 to 2 and picks 3 to 4.
        int split = levels.size();
        return new SideSelection(List.copyOf(batch.subList(0, split)),
                List.copyOf(batch.subList(split, batch.size())));
    }

    private static void apply(Pokemon[] team,
            List<Profile> selected) {
        for (int index = 0; index < team.length; index++) {
            Pokemon pokemon = team[index];
            pokemon.setSpecies(selected.get(index).species());
            // The moveset and ability are regenerated after the species change so they follow the
            // new species.
            pokemon.initializeMoveset(false);
            pokemon.rollAbility();
        }
    }

    /**
     * Profiles come from each Pokemon's current species, so this belongs after the final team is
     * set; each add also refreshes roles for everyone recorded so far.
     */
    public static void recordFinalTeam(Context context, Pokemon[] team) {
        for (Pokemon pokemon : team) {
            context.add(pokemon, profile(pokemon.getSpecies()));
        }
    }

    private static List<Profile> candidates(
            HandicapSettings settings) {
        // Sorting by resource identifier fixes candidate order, which keeps noise draws and score
        // ties repeatable for a given seed.
        return CompetitiveContentCatalog.species().stream()
                .filter(species -> settings.acceptsGeneration(
                        species.getNationalPokedexNumber()))
                .sorted(Comparator.comparing(
                        species -> species.getResourceIdentifier()
                                .toString()))
                .map(CompetitiveTeamRandomizer::profile)
                .toList();
    }

    /** Beam search maximizes score sums, not a greedy local choice. */
    static List<Profile> selectBatch(List<Profile> candidates,
                                     List<Profile> existing, List<Integer> levels, Random rng,
            CompetitiveTeamPlan plan) {
        // Each candidate gets one noise value from 0 up to 7 for the whole search, drawn in
        // candidate order, so its random bonus is the same at every slot.
        Map<String, Double> noise = new HashMap<>();
        for (Profile candidate : candidates) {
            noise.put(candidate.id(), rng.nextDouble() * 7.0);
        }

        // Profiles in existing count for synergy and plan fit but are never returned; only picks
        // made here go into added.
        List<SearchState> beam = List.of(new SearchState(
                List.copyOf(existing), List.of(), 0.0));
        for (int slot = 0; slot < levels.size(); slot++) {
            int level = levels.get(slot);
            List<SearchState> expanded = new ArrayList<>();
            for (SearchState state : beam) {
                // Species already on this state's team are skipped, so a batch never repeats a
                // species.
                Set<String> selected = new HashSet<>();
                state.team().forEach(profile -> selected.add(profile.id()));
                // A candidate's slot score is level fit plus synergy with the state's team plus
                // plan fit plus its noise; equal scores fall back to species id.
                for (ScoredProfile scored : candidates.stream()
                        .filter(profile -> !selected.contains(profile.id()))
                        .map(profile -> new ScoredProfile(profile,
                                individualScore(profile, level)
                                        + synergy(profile, state.team())
                                        + plan.fit(profile, state.team())
                                        + noise.getOrDefault(profile.id(), 0.0)))
                        .sorted(Comparator
                                .comparingDouble(ScoredProfile::score)
                                .reversed()
                                .thenComparing(profile -> profile.profile().id()))
                        .limit(EXPANSION_WIDTH)
                        .toList()) {
                    List<Profile> team =
                            new ArrayList<>(state.team());
                    team.add(scored.profile());
                    List<Profile> added = new ArrayList<>(state.added());
                    added.add(scored.profile());
                    expanded.add(new SearchState(List.copyOf(team),
                            List.copyOf(added),
                            state.score() + scored.score()));
                }
            }
            // States are ranked by the sum of all their slot scores, not by the latest pick alone,
            // and the signature orders exact ties.
            expanded.sort(Comparator.comparingDouble(SearchState::score)
                    .reversed().thenComparing(SearchState::signature));
            beam = List.copyOf(expanded.stream()
                    .limit(BEAM_WIDTH)
                    .toList());
            // An empty beam means no unused candidate remained for this slot, so the whole batch
            // fails.
            if (beam.isEmpty()) return List.of();
        }
        // The result is drawn uniformly from the top four finished states, or fewer if the beam is
        // smaller, so near-best teams still vary between seeds.
        return beam.get(rng.nextInt(Math.min(4, beam.size()))).added();
    }

    /** Scores a profile on its own for a slot of the given level. */
    static double individualScore(
            Profile profile,
            int level) {
        // With the level clamped to 1 through 100, the allowed total rises 2 per level, from 302
        // at level 1 to 500 at level 100.
        int safeLevel = Math.max(1, Math.min(100, level));
        int allowedBst = Math.min(510, 300 + (safeLevel * 2));
        // Each base-total point counts 0.32 up to 560, and each point under the allowed total
        // costs 0.55. Example at level 40 with total 350: allowed is 380, so 112 minus 16.5 gives
        // 95.5.
        double score = Math.min(560, profile.bst()) * 0.32
                - (Math.max(0, allowedBst - profile.bst()) * 0.55);

        // Continuing the example: level 40 and total 350 lose 50 × 0.35 plus 10 × 0.35, that is
        // 21, leaving 74.5.
        if (safeLevel >= 30 && profile.bst() < 400) {
            score -= (400 - profile.bst()) * 0.35
                    + ((safeLevel - 30) * 0.35);
        }
        if (safeLevel >= 50 && profile.bst() < 450) {
            score -= (450 - profile.bst()) * 0.25;
        }
        // Below level 16 each evolution stage costs 30; from 16 to 29 stage-2 species lose 14 and,
        // from level 22, stage-0 species that can evolve lose 12; from 30 on anything that can
        // still evolve loses 32, or 50 from level 45.
        if (safeLevel < 16) {
            score -= profile.stage() * 30.0;
        } else if (safeLevel < 30) {
            score -= profile.stage() >= 2 ? 14.0 : 0.0;
            score -= profile.canEvolve() && profile.stage() == 0
                    && safeLevel >= 22 ? 12.0 : 0.0;
        } else if (profile.canEvolve()) {
            score -= 32.0 + (safeLevel >= 45 ? 18.0 : 0.0);
        }
        return score;
    }

    /** Scores how well a candidate complements the team chosen so far. */
    static double synergy(Profile candidate,
                          List<Profile> team) {
        // A first pick gets no synergy score.
        if (team.isEmpty()) return 0.0;

        double score = 0.0;
        int totalOverlap = 0;
        int duplicatePairs = 0;
        for (Profile teammate : team) {
            int overlap = typeOverlap(candidate.types(), teammate.types());
            totalOverlap += overlap;
            // A pair is a duplicate only when both type lists match in full; a mono-type candidate
            // sharing its type with a dual-type teammate counts only as overlap.
            if (overlap == candidate.types().size()
                    && overlap == teammate.types().size()) {
                duplicatePairs++;
            }
        }
        // Each shared type costs 9 and each identically typed teammate another 12, so a Fire
        // candidate beside one Fire teammate loses 21.
        score -= totalOverlap * 9.0 + duplicatePairs * 12.0;

        int physical = count(team, Profile::physical);
        int special = count(team, Profile::special);
        int fast = count(team, Profile::fast);
        int bulky = count(team, Profile::bulky);
        int legendary = count(team, profile -> profile.bst() >= 590);
        // The first physical, special, fast or bulky member is rewarded, while a purely physical
        // or purely special attacker is penalised once two of that kind are present.
        if (physical == 0 && candidate.physical()) score += 18.0;
        if (special == 0 && candidate.special()) score += 18.0;
        if (fast == 0 && candidate.fast()) score += 14.0;
        if (bulky == 0 && candidate.bulky()) score += 14.0;
        if (physical >= 2 && candidate.physical()
                && !candidate.special()) score -= 10.0;
        if (special >= 2 && candidate.special()
                && !candidate.physical()) score -= 10.0;
        // A species with base total 590 or more loses 24 for each such species already on the
        // team.
        if (legendary > 0 && candidate.bst() >= 590) {
            score -= legendary * 24.0;
        }

        // For each attack type that hits the candidate super-effectively, the penalty grows with
        // the square of teammates it also hits: one costs 2.75, two cost 11, three cost 24.75.
        for (ElementalType attackType : ElementalTypeIds.all()) {
            String attack = attackType.showdownId();
            int pressured = 0;
            for (Profile teammate : team) {
                if (CompetitiveBattleMath.typeMultiplier(
                        attack, teammate.types()) > 1.0) {
                    pressured++;
                }
            }
            if (pressured > 0 && CompetitiveBattleMath.typeMultiplier(
                    attack, candidate.types()) > 1.0) {
                score -= pressured * pressured * 2.75;
            }
        }
        return score;
    }

    private static int count(List<Profile> team,
            Predicate<Profile> condition) {
        return (int) team.stream().filter(condition).count();
    }

    private static int typeOverlap(List<String> left,
            List<String> right) {
        int overlap = 0;
        for (String type : left) if (right.contains(type)) overlap++;
        return overlap;
    }

    private static Profile profile(Species species) {
        var stats = species.getBaseStats();
        // Stats missing from the base-stat map default to 1, while the total sums only the stats
        // present.
        int hp = stats.getOrDefault(Stats.HP, 1);
        int attack = stats.getOrDefault(Stats.ATTACK, 1);
        int defence = stats.getOrDefault(Stats.DEFENCE, 1);
        int specialAttack =
                stats.getOrDefault(Stats.SPECIAL_ATTACK, 1);
        int specialDefence =
                stats.getOrDefault(Stats.SPECIAL_DEFENCE, 1);
        int speed = stats.getOrDefault(Stats.SPEED, 1);
        int total = stats.values().stream().mapToInt(Integer::intValue).sum();
        List<String> types = new ArrayList<>(2);
        types.add(normalize(species.getPrimaryType().getName()));
        var secondary = species.getSecondaryType();
        if (secondary != null) {
            types.add(normalize(secondary.getName()));
        }
        // Both flags are true when attack and special attack are within 10 of each other, so a
        // mixed attacker counts as both.
        boolean physical = attack >= specialAttack - 10;
        boolean special = specialAttack >= attack - 10;
        int stage = evolutionStage(species);
        boolean evolves = !species.getEvolutions().isEmpty();
        // tools collects the normalized names of every legal move of the species and of all its
        // forms, without duplicates.
        Set<String> tools = new HashSet<>();
        species.getMoves().getAllLegalMoves()
                .forEach(move -> tools.add(normalize(move.getName())));
        species.getForms().stream().flatMap(
                        form -> form.getMoves().getAllLegalMoves().stream())
                .forEach(move -> tools.add(normalize(move.getName())));
        // Thresholds: fast at speed 95 or more, slow at 65 or less, bulky at combined HP and
        // defences of 250 or more, fragile power at bulk under 220 with a best attacking stat of
        // 105 or more.
        int bulk = hp + defence + specialDefence;
        int offense = Math.max(attack, specialAttack);
        return new Profile(species, species.getResourceIdentifier().toString(),
                List.copyOf(types), total, physical, special, speed >= 95,
                bulk >= 250, stage, evolves, offense, bulk, speed <= 65,
                bulk < 220 && offense >= 105, Set.copyOf(tools));
    }

    /**
     * Counts pre-evolution steps back to the start of the chain, so a basic is 0 and the last of a
     * three-stage line is 2; the visited set and the cap of 8 stop a looping chain.
     */
    private static int evolutionStage(Species species) {
        int stage = 0;
        Species current = species;
        Set<String> visited = new HashSet<>();
        while (current.getPreEvolution() != null && stage < 8
                && visited.add(current.getResourceIdentifier().toString())) {
            current = current.getPreEvolution().getSpecies();
            stage++;
        }
        return stage;
    }

    /**
     * Lowercasing with Locale.ROOT keeps names identical whatever the default locale is.
     */
    private static String normalize(String name) {
        return DoublesMoveRoles.normalize(name).toLowerCase(Locale.ROOT);
    }

    /**
     * Precomputed facts about a species used by every scoring step; id is its resource identifier,
     * by which picks are compared and de-duplicated.
     */
    record Profile(Species species, String id, List<String> types,
                          int bst, boolean physical, boolean special, boolean fast, boolean bulky,
                          int stage, boolean canEvolve, int offense, int bulk, boolean slow,
                          boolean fragilePower, Set<String> tools) {}
    private record ScoredProfile(Profile profile, double score) {}
    private record SearchState(List<Profile> team,
                                      List<Profile> added, double score) {
        /**
         * Comma-joined ids of this state's picks in order, used only to break score ties.
         */
        String signature() {
            return String.join(",", added.stream().map(Profile::id).toList());
        }
    }
}
