/*
 * Randomizes a trainer Pokemon's species, moves and ability, and for a single Pokemon also its
 * held item, using Random instances derived from a caller's seed. randomizeSpecies runs only in
 * the ON mode, while the detail methods run whenever the mode allows details and then honour the
 * move and ability modes separately. Team randomization gives each slot its own Random derived
 * from the seed and slot index and threads one role-count map through the slots, so each slot's
 * final moves are counted before later slots are planned. Species and move candidates are sorted
 * before any random draw, so a given seed maps to the same picks for the same candidate lists.
 */
package com.dorribex.cobblecoop.core;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.compat.megashowdown.MegaShowdownIntegration;
import com.dorribex.cobblecoop.core.battle.DoublesMoveRoles;
import com.dorribex.cobblecoop.core.competitive.CompetitivePairAnalyzer;
import com.dorribex.cobblecoop.core.competitive.DoublesMovesetPlanner;
import com.dorribex.cobblecoop.core.model.HandicapSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Seeded randomization of trainer Pokemon species, moves, abilities and held items.
 */
final class TrainerPokemonRandomizer {
    /**
     * Number of moves requested from the planner for each Pokemon.
     */
    private static final int MAX_MOVES = 4;

    private TrainerPokemonRandomizer() {
    }

    /**
     * Runs only when the mode is exactly ON; anything else leaves the species untouched.
     */
    static void randomizeSpecies(Pokemon pokemon, HandicapSettings settings, long seed) {
        if (!settings.trainerPokemonRandomizer().allowsDetails()
                || settings.trainerPokemonRandomizer()
                != HandicapSettings.TrainerPokemonRandomizer.ON) {
            return;
        }
        selectSpecies(pokemon, settings, new Random(seed));
    }

    static void randomizeDetails(Pokemon pokemon, HandicapSettings settings, long seed) {
        if (!settings.trainerPokemonRandomizer().allowsDetails()) {
            return;
        }
        // XORing a fixed constant into the seed gives a different stream from the one
        // randomizeSpecies builds from the same seed.
        Random random = new Random(seed ^ 0x9E3779B97F4A7C15L);
        // A single Pokemon starts from empty role counts.
        Map<DoublesMoveRoles.Role, Integer> roleCounts = new EnumMap<>(DoublesMoveRoles.Role.class);
        // Moves are chosen before the ability because competitive ability scoring reads the
        // moveset just written; the held item comes last and is randomized only on this
        // single-Pokemon path.
        randomizeMoves(pokemon, settings.trainerMoveRandomizer(), random, roleCounts,
                List.of(pokemon));
        randomizeAbility(pokemon, settings.trainerAbilityRandomizer(), random,
                settings.aiDifficulty() == HandicapSettings.AiDifficulty.COMPETITIVE,
                List.of(pokemon));
        TrainerHeldItemRandomizer.randomize(
                pokemon, settings.trainerItemRandomizer(), random);
    }

    static void randomizeTeamDetails(
            Pokemon[] team, HandicapSettings settings, long seed) {
        // Starts the team from a fresh, empty role-count map.
        randomizeTeamDetails(team, settings, seed, new EnumMap<>(DoublesMoveRoles.Role.class));
    }

    static void randomizeTeamDetails(
            Pokemon[] team,
            HandicapSettings settings,
            long seed,
            Map<DoublesMoveRoles.Role, Integer> roleCounts) {
        // The context list drops null slots and is the same list for every slot.
        randomizeTeamDetails(team, settings, seed, roleCounts,
                Stream.of(team).filter(Objects::nonNull).toList());
    }

    static void randomizeTeamDetails(
            Pokemon[] team,
            HandicapSettings settings,
            long seed,
            Map<DoublesMoveRoles.Role, Integer> roleCounts,
            List<Pokemon> teamContext) {
        if (!settings.trainerPokemonRandomizer().allowsDetails()) {
            return;
        }
        for (int slot = 0; slot < team.length; slot++) {
            if (team[slot] == null) {
                continue;
            }
            // Example: slot 1 XORs 1L << 32 into the seed, giving each slot a distinct stream from
            // one base seed. The cast to long before shifting matters, since an int shifted by 32
            // is not shifted at all in Java.
            Random random = new Random(
                    seed ^ ((long) slot << 32) ^ 0x9E3779B97F4A7C15L);
            randomizeMoves(
                    team[slot],
                    settings.trainerMoveRandomizer(),
                    random,
                    roleCounts,
                    teamContext);
            randomizeAbility(
                    team[slot],
                    settings.trainerAbilityRandomizer(),
                    random,
                    settings.aiDifficulty() == HandicapSettings.AiDifficulty.COMPETITIVE,
                    teamContext);
            // Counts the final moveset after both moves and ability are set, so it also counts the
            // original moves when move randomization is off or found no candidates; later slots
            // see these counts.
            team[slot].getMoveSet().getMoves().forEach(move ->
                    roleCounts.merge(
                            DoublesMoveRoles.classify(move.getTemplate()), 1, Integer::sum));
        }
    }

    private static void selectSpecies(
            Pokemon pokemon, HandicapSettings settings, Random random) {
        // Filtered by accepted generation and sorted by identifier string so the random index
        // picks the same species whatever the catalog's iteration order.
        List<Species> choices = CompetitiveContentCatalog.species().stream()
                .filter(species -> settings.acceptsGeneration(
                        species.getNationalPokedexNumber()))
                .sorted(Comparator.comparing(species -> species.getResourceIdentifier().toString()))
                .toList();
        // With no candidates the Pokemon keeps its species, moves and ability.
        if (choices.isEmpty()) {
            CobbleCoop.LOGGER.warn(
                    "Trainer Pokemon randomizer found no species matching its filters.");
            return;
        }
        pokemon.setSpecies(choices.get(random.nextInt(choices.size())));
        // Reset moves and ability for the new species.
        pokemon.initializeMoveset(false);
        pokemon.rollAbility();
    }

    private static void randomizeMoves(
            Pokemon pokemon,
            HandicapSettings.TrainerDataRandomizer mode,
            Random random,
            Map<DoublesMoveRoles.Role, Integer> roleCounts,
            List<Pokemon> teamContext) {
        if (mode == HandicapSettings.TrainerDataRandomizer.OFF) {
            return;
        }
        // Passed to the planner as the number of moves to select.
        int moveCount = MAX_MOVES;
        // Names of the current moves, handed to the planner as the baseline.
        Set<String> baselineDependencies = pokemon.getMoveSet().getMoves().stream()
                .map(move -> DoublesMoveRoles.normalize(move.getName()))
                .collect(Collectors.toSet());
        // Lets moves registered by Mega Showdown pass acceptsMoveNumber even without a positive
        // move number.
        Set<String> megaMoveIds = MegaShowdownIntegration.registeredMoveIds();
        // Moves registered by Mega Showdown are accepted without a positive move number.
        List<MoveTemplate> candidates = moveCandidates(pokemon, mode)
                .filter(move -> acceptsMoveNumber(
                        move.getNum(),
                        megaMoveIds.contains(DoublesMoveRoles.normalize(move.getName()))))
                .filter(move -> move.getPp() > 0 && !move.getName().isBlank())
                .filter(move -> !MegaShowdownIntegration.isGimmickOnlyMove(move))
                .sorted(Comparator.comparing(MoveTemplate::getName))
                .toList();
        // With no candidates the existing moves stay in place.
        if (candidates.isEmpty()) {
            CobbleCoop.LOGGER.warn("Trainer move randomizer found no {} moves for {}.",
                    mode.name().toLowerCase(), pokemon.getSpecies().getName());
            return;
        }
        // The baseline names are taken from the old moveset, which is still intact at this point.
        List<MoveTemplate> selected = DoublesMovesetPlanner.select(
                pokemon, candidates, baselineDependencies, moveCount, random,
                roleCounts, teamContext);
        // Cleared only after the planner has returned; the new moves are then added in the order
        // the planner gave.
        pokemon.getMoveSet().clear();
        for (MoveTemplate move : selected) {
            pokemon.getMoveSet().add(move.create());
        }
    }

    /**
     * LEGAL draws from moves this Pokemon can access and UNRESTRICTED from the whole catalog; OFF
     * yields nothing, though randomizeMoves already returns for OFF before calling this.
     */
    private static Stream<MoveTemplate> moveCandidates(
            Pokemon pokemon, HandicapSettings.TrainerDataRandomizer mode) {
        return switch (mode) {
            case OFF -> Stream.empty();
            case LEGAL -> pokemon.getAllAccessibleMoves().stream();
            // Standard catalog moves plus moves registered by Mega Showdown.
            case ON -> Stream.concat(
                    CompetitiveContentCatalog.standardMoves().stream(),
                    MegaShowdownIntegration.registeredMoves().stream());
            case UNRESTRICTED -> CompetitiveContentCatalog.allMoves().stream();
        };
    }

    /**
     * Example: move number 33 is accepted; number 0 is rejected unless it is a Mega Showdown move,
     * in which case it is accepted.
     */
    static boolean acceptsMoveNumber(int id, boolean megaShowdownMove) {
        return id > 0 || megaShowdownMove;
    }

    private static void randomizeAbility(
            Pokemon pokemon,
            HandicapSettings.TrainerDataRandomizer mode,
            Random random,
            boolean weightByMoveset,
            List<Pokemon> teamContext) {
        if (mode == HandicapSettings.TrainerDataRandomizer.OFF) {
            return;
        }
        // LEGAL keeps each form ability's own priority; other modes use the whole catalog, each at
        // Priority.LOWEST.
        List<AbilityChoice> choices = mode == HandicapSettings.TrainerDataRandomizer.LEGAL
                ? legalAbilities(pokemon)
                : CompetitiveContentCatalog.abilities().stream()
                        .map(template -> new AbilityChoice(template, Priority.LOWEST))
                        .toList();
        if (choices.isEmpty()) {
            CobbleCoop.LOGGER.warn("Trainer ability randomizer found no {} abilities for {}.",
                    mode.name().toLowerCase(), pokemon.getSpecies().getName());
            return;
        }
        // Prefer an actual change when alternatives exist.
        AbilityTemplate current = pokemon.getAbility().getTemplate();
        List<AbilityChoice> changed = choices.stream()
                .filter(choice -> !Objects.equals(choice.template(), current))
                .toList();
        // Example: if the only choice is the current ability, the filtered list is empty and the
        // pool falls back to all choices, so that ability is re-created.
        List<AbilityChoice> pool = changed.isEmpty() ? choices : changed;
        AbilityChoice selected = weightByMoveset
                ? competitiveAbility(pokemon, pool, random, teamContext)
                : pool.get(random.nextInt(pool.size()));
        // Only ON passes true to create; LEGAL and UNRESTRICTED pass false.
        boolean hiddenSlotModelRequired = mode == HandicapSettings.TrainerDataRandomizer.ON;
        pokemon.updateAbility(createAbility(
                selected.template(), selected.priority(), hiddenSlotModelRequired));
    }

    /**
     * Each choice scores its moveset synergy plus the team pair bonus, sorted from highest score
     * with name as tiebreak. All within 1.25 of the best score are kept, at most 12, and one is
     * picked uniformly. Example: scores 4.0, 3.0 and 2.5 give a cutoff of 2.75, keeping the first
     * two. The caller never passes an empty pool, so getFirst has an element.
     */
    private static AbilityChoice competitiveAbility(
            Pokemon pokemon, List<AbilityChoice> choices, Random random,
            List<Pokemon> teamContext) {
        List<ScoredAbility> scored = choices.stream()
                .map(choice -> new ScoredAbility(choice,
                        abilitySynergy(pokemon, choice.template())
                                + CompetitivePairAnalyzer.abilityBonus(
                                        pokemon, choice.template().getName(), teamContext)))
                .sorted(Comparator.comparingDouble(ScoredAbility::score).reversed()
                        .thenComparing(candidate -> candidate.choice().template().getName()))
                .toList();
        double bestScore = scored.getFirst().score();
        List<AbilityChoice> selected = scored.stream()
                .filter(candidate -> candidate.score() >= bestScore - 1.25)
                .limit(12)
                .map(ScoredAbility::choice)
                .toList();
        return selected.get(random.nextInt(selected.size()));
    }

    /**
     * Tallies the current moveset: power at or below zero counts as status, otherwise the damage
     * category name picks physical or special. Damaging moves of power 60 or less count as low
     * power, and damaging moves sharing a species type count as STAB. Type coverage counts
     * distinct move types, status moves included.
     */
    static double abilitySynergy(Pokemon pokemon, AbilityTemplate ability) {
        String abilityId = DoublesMoveRoles.normalize(ability.getName());
        int physical = 0;
        int special = 0;
        int status = 0;
        int stab = 0;
        int lowPower = 0;
        int drawbacks = 0;
        Set<String> moveTypes = new LinkedHashSet<>();
        Set<String> speciesTypes = new LinkedHashSet<>();
        pokemon.getTypes().forEach(type -> speciesTypes.add(type.showdownId()));
        Set<String> moveNames = new LinkedHashSet<>();
        for (Move move : pokemon.getMoveSet().getMoves()) {
            MoveTemplate template = move.getTemplate();
            String type = template.getElementalType().showdownId();
            moveTypes.add(type);
            String moveName = DoublesMoveRoles.normalize(template.getName());
            moveNames.add(moveName);
            if (template.getPower() <= 0.0) {
                status++;
            } else if ("physical".equalsIgnoreCase(template.getDamageCategory().getName())) {
                physical++;
            } else {
                special++;
            }
            if (template.getPower() > 0.0 && template.getPower() <= 60.0) {
                lowPower++;
            }
            if (template.getPower() > 0.0 && speciesTypes.contains(type)) {
                stab++;
            }
        }
        // Each listed move counts once at most, since moveNames is a set of normalized names.
        for (String drawback : Set.of("leafstorm", "overheat", "dracometeor",
                "superpower", "closecombat", "makeitrain")) {
            if (moveNames.contains(drawback)) {
                drawbacks++;
            }
        }
        return abilitySynergy(
                abilityId, physical, special, status, stab, moveTypes.size(), lowPower,
                drawbacks, moveTypes);
    }

    /**
     * Adds a bonus for each matching ability group; an unlisted ability scores 0.0. Example:
     * hugepower with 3 physical and 1 special move scores 3 * 2.2 - 1 * 0.4 = 6.2. Weather setters
     * score 3.0 with a move of their own type, -1.0 with only the opposing type, otherwise 0.5.
     */
    static double abilitySynergy(
            String ability, int physical, int special, int status, int stabCoverage,
            int typeCoverage, int lowPower, int drawbacks, Set<String> moveTypes) {
        // Normalized again so callers may pass raw ability names.
        String id = DoublesMoveRoles.normalize(ability);
        double score = 0.0;
        if (Set.of("hugepower", "purepower", "gorillatactics").contains(id)) {
            score += physical * 2.2 - special * 0.4;
        }
        if (Set.of("adaptability", "parentalbond").contains(id)) {
            score += 2.0 + stabCoverage * 0.8;
        }
        if (Set.of("protean", "libero").contains(id)) {
            score += 1.5 + typeCoverage * 0.65;
        }
        if ("prankster".equals(id)) {
            score += status * 1.5;
        }
        if (Set.of("toughclaws", "ironfist", "strongjaw", "sharpness").contains(id)) {
            score += physical * 0.8;
        }
        if ("technician".equals(id)) {
            score += lowPower * 1.15;
        }
        if ("contrary".equals(id)) {
            score += drawbacks * 2.0;
        }
        if (Set.of("guts", "moxie", "beastboost", "speedboost").contains(id)) {
            score += 1.0 + Math.max(physical, special) * 0.65;
        }
        if ("drought".equals(id) || "orichalcumpulse".equals(id)) {
            score += moveTypes.contains("fire") ? 3.0 : moveTypes.contains("water") ? -1.0 : 0.5;
        }
        if ("drizzle".equals(id)) {
            score += moveTypes.contains("water") ? 3.0 : moveTypes.contains("fire") ? -1.0 : 0.5;
        }
        if (Set.of("sandstream", "snowwarning", "intimidate", "magicbounce")
                .contains(id)) {
            score += 1.75;
        }
        // Abilities that need no moveset support use a fixed value.
        if (Set.of("wonderguard", "multiscale", "furcoat", "icescales").contains(id)) {
            score += 2.5;
        }
        if (Set.of("levitate", "flashfire", "waterabsorb", "voltabsorb",
                "stormdrain", "lightningrod", "sapsipper").contains(id)) {
            score += 1.4;
        }
        // The -10 penalty keeps these out of competitiveAbility's 1.25-point window whenever
        // another candidate outscores them by more than that.
        if (Set.of("truant", "slowstart", "defeatist", "normalize", "klutz").contains(id)) {
            score -= 10.0;
        }
        return score;
    }

    /**
     * Wraps template.create so the priority and the hidden-slot flag are passed in one place.
     */
    static Ability createAbility(
            AbilityTemplate template, Priority priority, boolean hiddenSlotModelRequired) {
        return template.create(hiddenSlotModelRequired, priority);
    }

    /**
     * Keeps form abilities whose conditions are satisfied by the current aspects. distinct drops
     * entries equal in both template and priority, and the list is sorted by ability name.
     */
    private static List<AbilityChoice> legalAbilities(Pokemon pokemon) {
        List<AbilityChoice> legal = new ArrayList<>();
        for (PotentialAbility potential : pokemon.getForm().getAbilities()) {
            if (potential.isSatisfiedBy(pokemon.getAspects())) {
                legal.add(new AbilityChoice(
                        potential.getTemplate(), potential.getPriority()));
            }
        }
        return legal.stream()
                .distinct()
                .sorted(Comparator.comparing(choice -> choice.template().getName()))
                .toList();
    }

    /**
     * Pairs a template with the priority later passed to createAbility.
     */
    private record AbilityChoice(AbilityTemplate template, Priority priority) {
    }

    private record ScoredAbility(AbilityChoice choice, double score) {
    }
}
