/*
 * Decides tera type, dynamax and gigantamax for each entry's copied Pokemon and stores the result
 * in a Plan keyed by those copies. When the trainer Pokemon randomizer is ON, tera is recalculated
 * for every entry if any tera is in use. Dynamax then goes to at most one entry, chosen by
 * maxScore, and only if the original team had dynamax. Otherwise the original flags are kept, and
 * the tera type is recalculated only under COMPETITIVE difficulty when some entry already had one.
 * Callers later turn the Plan into a GimmicksMap for a team, and any Pokemon without an entry gets
 * empty gimmicks.
 */
package com.dorribex.cobblecoop.core.competitive;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.compat.megashowdown.MegaShowdownIntegration;
import com.dorribex.cobblecoop.core.ElementalTypeIds;
import com.dorribex.cobblecoop.core.battle.CompetitiveBattleIntent;
import com.dorribex.cobblecoop.core.battle.DoublesMoveRoles;
import com.dorribex.cobblecoop.core.model.HandicapSettings;
import com.gitlab.srcmc.rctapi.api.models.Gimmicks;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Prepares tera, dynamax and gigantamax choices for trainer teams.
 *
 * <p>The result is returned as an immutable {@link Plan} that maps each
 * prepared Pokemon to its gimmicks.</p>
 */
public final class CompetitiveMechanicBuilder {
    private CompetitiveMechanicBuilder() {
    }

    public record Entry(Pokemon original, Pokemon copy, Gimmicks originalGimmicks) {
        /**
         * A null Gimmicks becomes empty and a null tera becomes "", so later code can call
         * tera().isBlank() without null checks.
         */
        public Entry {
            originalGimmicks = normalizedGimmicks(originalGimmicks);
        }
    }

    public static final class Plan {
        private final Map<Pokemon, Gimmicks> values;

        private Plan(Map<Pokemon, Gimmicks> values) {
            this.values = Map.copyOf(values);
        }

        /**
         * Every team member gets an entry in the result. Any member not in the plan gets ("",
         * false, false).
         */
        public TrainerNPC.GimmicksMap mapFor(Pokemon[] team) {
            TrainerNPC.GimmicksMap result = new TrainerNPC.GimmicksMap();
            for (Pokemon pokemon : team) {
                result.to(pokemon, values.getOrDefault(
                        pokemon, emptyGimmicks()));
            }
            return result;
        }

        Gimmicks of(Pokemon pokemon) {
            return values.getOrDefault(pokemon, emptyGimmicks());
        }
    }

    public static Plan plan(List<Entry> entries, HandicapSettings settings) {
        Map<Pokemon, Gimmicks> values = new IdentityHashMap<>();
        // An empty entry list gives an empty plan, so the stream checks below always see at least
        // one entry.
        if (entries.isEmpty()) return new Plan(values);

        boolean changeTera =
                settings.trainerPokemonRandomizer()
                        == HandicapSettings.TrainerPokemonRandomizer.ON;
        // With changeTera false, this is true only when difficulty is COMPETITIVE and the move
        // randomizer is not OFF.
        boolean competitive =
                settings.aiDifficulty()
                        == HandicapSettings.AiDifficulty.COMPETITIVE
                        && (changeTera
                                || settings.trainerMoveRandomizer()
                                        != HandicapSettings.TrainerDataRandomizer.OFF);

        // When any original entry has a tera type, choosesTera is true, and a recalculated tera is
        // then given to every entry, including entries that had none.
        boolean choosesTera =
                changeTera || entries.stream()
                        .anyMatch(entry -> !entry.originalGimmicks()
                                .tera().isBlank());
        boolean originalDynamax = entries.stream()
                .anyMatch(entry -> entry.originalGimmicks().dynamax());
        boolean originalGmax = entries.stream()
                .anyMatch(entry -> entry.originalGimmicks().gmax());
        // The max owner is chosen only in the randomized branch. Without randomization, each entry
        // keeps its own dynamax and gmax flags.
        Entry maxOwner = changeTera
                ? bestMaxOwner(entries, originalDynamax, originalGmax)
                : null;

        for (Entry entry : entries) {
            Gimmicks original = normalizedGimmicks(
                    entry.originalGimmicks());
            if (!changeTera) {
                String tera = competitive && choosesTera
                        ? bestTeraType(entry.copy())
                        : original.tera();
                values.put(entry.copy(), new Gimmicks(tera,
                        original.dynamax(), original.gmax()));
                continue;
            }

            String tera = choosesTera ? bestTeraType(entry.copy()) : "";
            boolean dynamax = entry == maxOwner && originalDynamax;
            // Gmax also requires that the chosen owner actually has a gigantamax form. Otherwise
            // it only dynamaxes.
            boolean gmax = dynamax && originalGmax
                    && MegaShowdownIntegration.gmax(entry.copy()).isPresent();
            values.put(entry.copy(), new Gimmicks(tera, dynamax, gmax));
        }

        for (Entry entry : entries) {
            Gimmicks value = values.getOrDefault(
                    entry.copy(), emptyGimmicks());
            CobbleCoop.LOGGER.debug(
                    "Prepared mechanics for {}: tera={}, dynamax={}, gmax={}.",
                    entry.copy().getSpecies().showdownId(),
                    value.tera().isBlank() ? "none" : value.tera(),
                    value.dynamax(), value.gmax());
        }
        return new Plan(values);
    }

    /**
     * Returns null when the original team never dynamaxed. When gmax was in use, only entries with
     * a gigantamax form are candidates, and if none has one, all entries are. Among the
     * candidates, the highest maxScore wins. On an equal score, the species id that sorts last
     * wins.
     */
    private static Entry bestMaxOwner(List<Entry> entries,
                                      boolean dynamax,
                                      boolean gmax) {
        if (!dynamax) return null;
        List<Entry> pool = new ArrayList<>();
        if (gmax) {
            for (Entry entry : entries) {
                if (MegaShowdownIntegration.gmax(
                        entry.copy()).isPresent()) {
                    pool.add(entry);
                }
            }
        }
        if (pool.isEmpty()) pool.addAll(entries);
        return pool.stream()
                .max(Comparator.comparingDouble(
                                (Entry entry) ->
                                        maxScore(entry.copy()))
                        .thenComparing(entry ->
                                entry.copy().getSpecies().showdownId()))
                .orElse(null);
    }

    /**
     * Adds weighted base stats, 12 per damaging move, 45 when a gigantamax form exists, and an
     * adjustment from CompetitiveBattleIntent. For example, HP 100, Atk 120, SpA 80, Def 90 and
     * SpD 90 give 45 + 84 + 36 = 165, and three damaging moves bring that to 201.
     */
    private static double maxScore(Pokemon pokemon) {
        double offense =
                stat(pokemon, Stats.HP) * 0.45
                        + Math.max(stat(pokemon, Stats.ATTACK),
                                stat(pokemon, Stats.SPECIAL_ATTACK)) * 0.70
                        + (stat(pokemon, Stats.DEFENCE)
                                + stat(pokemon, Stats.SPECIAL_DEFENCE)) * 0.20;
        long damaging = pokemon.getMoveSet().getMoves().stream()
                .map(move -> move.getTemplate())
                .filter(move -> move.getPower() > 0.0)
                .count();
        double availability =
                MegaShowdownIntegration.gmax(pokemon).isPresent() ? 45.0 : 0.0;
        return offense + damaging * 12.0 + availability
                + CompetitiveBattleIntent.mechanicAdjustment(pokemon);
    }

    /**
     * Scores every type: 18 when the Pokemon already has that type, plus power times accuracy of
     * each damaging move of that type. That product is weighted 0.34 for the Pokemon's own types
     * and 0.22 for other types. A Fire type with a 90-power, 100-accuracy Fire move scores 18 +
     * 30.6 = 48.6 for Fire. A 100-power Ground move alone scores 22 for Ground.
     */
    static String bestTeraType(Pokemon pokemon) {
        Set<String> existing = new LinkedHashSet<>();
        pokemon.getTypes().forEach(type ->
                existing.add(type.showdownId()));
        // The first candidate always beats negative infinity, so this default is returned only
        // when ElementalTypeIds.all() yields no types.
        String best = existing.stream().findFirst().orElse("normal");
        double bestValue = Double.NEGATIVE_INFINITY;
        for (ElementalType candidate : ElementalTypeIds.all()) {
            String id = candidate.showdownId();
            double value = existing.contains(id) ? 18.0 : 0.0;
            for (Move move : pokemon.getMoveSet().getMoves()) {
                MoveTemplate template = move.getTemplate();
                if (!id.equals(template.getElementalType().showdownId())
                        || !(template.getPower() > 0.0)) {
                    continue;
                }
                // An accuracy of zero or below is treated as 1.0, and any accuracy above 100 is
                // capped at 1.0.
                double accuracy = template.getAccuracy() <= 0.0
                        ? 1.0
                        : Math.min(1.0, template.getAccuracy() / 100.0);
                value += template.getPower() * accuracy
                        * (existing.contains(id) ? 0.34 : 0.22);
            }
            // Because the comparison is strict, ties go to the type that comes first in
            // ElementalTypeIds.all().
            if (value > bestValue) {
                bestValue = value;
                best = id;
            }
        }
        return best;
    }

    private static int stat(Pokemon pokemon, Stats stat) {
        return pokemon.getForm().getBaseStats()
                .getOrDefault(stat, 1);
    }

    private static String normalize(String value) {
        return DoublesMoveRoles.normalize(value);
    }

    /**
     * Rebuilds the value so that a null tera becomes "" while both flags are kept as they were.
     */
    static Gimmicks normalizedGimmicks(Gimmicks gimmicks) {
        if (gimmicks == null) return emptyGimmicks();
        String tera =
                gimmicks.tera() == null ? "" : gimmicks.tera();
        return new Gimmicks(
                tera, gimmicks.dynamax(), gimmicks.gmax());
    }

    private static Gimmicks emptyGimmicks() {
        return new Gimmicks("", false, false);
    }
}
