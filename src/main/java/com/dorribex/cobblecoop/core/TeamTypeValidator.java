/*
 * Checks the Pokemon picked from two teams against up to three handicap rules and reports the
 * first rule broken as a Conflict that carries a translation key. The Pokemon-array entry point
 * turns each selected slot into a species id or a list of type ids, then passes the type lists to
 * the list-based overload, which can also be called with plain string collections. Species are
 * checked before type combinations, and type combinations before shared types, so when several
 * rules fail the earlier one is reported. All names are compared only after passing through
 * RuleIds.showdown.
 */
package com.dorribex.cobblecoop.core;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.core.model.HandicapSettings;
import com.dorribex.cobblecoop.core.rules.RuleIds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class TeamTypeValidator {
    private TeamTypeValidator() {}

    /**
     * Result of a check; NONE has an empty key and means no rule was broken.
     */
    enum Conflict {
        NONE(""),
        DUPLICATE_SPECIES("cobblecoop.msg.species_conflict"),
        SAME_TYPE_COMBINATION("cobblecoop.msg.type_combination_conflict"),
        SHARED_TYPE("cobblecoop.msg.shared_type_conflict");

        private final String translationKey;

        Conflict(String translationKey) { this.translationKey = translationKey; }

        String translationKey() { return translationKey; }
    }

    /**
     * The index arrays pick slots from each team array, and an index outside an array throws. Both
     * sides are pooled, so a clash inside one team counts the same as one across teams.
     */
    static Conflict validate(HandicapSettings settings,
                             Pokemon[] mine, int[] myIndexes,
                             Pokemon[] opponent, int[] opponentIndexes) {
        // With all three rules off, no species or types are read at all.
        if (!settings.speciesClause()
                && !settings.uniqueTypeCombinations()
                && !settings.noSharedTypes()) {
            return Conflict.NONE;
        }

        // Species ids are built only when the species clause is on.
        if (settings.speciesClause()
                && hasDuplicateSpecies(
                        selectedSpecies(mine, myIndexes),
                        selectedSpecies(opponent, opponentIndexes))) {
            return Conflict.DUPLICATE_SPECIES;
        }

        List<List<String>> myTypes = selectedTypes(mine, myIndexes);
        List<List<String>> opponentTypes = selectedTypes(opponent, opponentIndexes);

        return validate(settings.uniqueTypeCombinations(), settings.noSharedTypes(), myTypes, opponentTypes);
    }

    static Conflict validate(boolean uniqueTypeCombinations,
                             boolean noSharedTypes,
                             List<? extends Collection<String>> myTypes,
                             List<? extends Collection<String>> opponentTypes) {
        List<Collection<String>> combined = new ArrayList<>(myTypes.size() + opponentTypes.size());
        combined.addAll(myTypes);
        combined.addAll(opponentTypes);

        // Each Pokemon's types become one key, and the first repeated key fails; types listed as
        // water,ground and ground,water give the same key because of the sort.
        if (uniqueTypeCombinations) {
            Set<String> combinations = new HashSet<>();
            for (Collection<String> types : combined) {
                if (!combinations.add(combinationKey(types))) {
                    return Conflict.SAME_TYPE_COMBINATION;
                }
            }
        }

        if (noSharedTypes) {
            Set<String> seen = new HashSet<>();
            for (Collection<String> types : combined) {
                // Types are made distinct per Pokemon first, so one Pokemon listing a type twice
                // does not clash with itself; any type held by two pooled Pokemon returns
                // SHARED_TYPE.
                for (String type : types.stream().map(TeamTypeValidator::normalize).distinct().toList()) {
                    if (!seen.add(type)) {
                        return Conflict.SHARED_TYPE;
                    }
                }
            }
        }

        return Conflict.NONE;
    }

    /**
     * True when any normalized species appears twice across both lists, including twice on the
     * same side.
     */
    static boolean hasDuplicateSpecies(Collection<String> my, Collection<String> opponent) {
        Set<String> seen = new HashSet<>();
        for (String species : combine(my, opponent)) {
            if (!seen.add(normalize(species))) {
                return true;
            }
        }
        return false;
    }

    private static <T> List<T> combine(Collection<T> a, Collection<T> b) {
        List<T> values = new ArrayList<>(a.size() + b.size());
        values.addAll(a);
        values.addAll(b);
        return values;
    }

    private static List<String> selectedSpecies(Pokemon[] team, int[] indexes) {
        List<String> species = new ArrayList<>(indexes.length);
        for (int index : indexes) {
            species.add(team[index].getSpecies().getResourceIdentifier().toString());
        }
        return species;
    }

    private static List<List<String>> selectedTypes(Pokemon[] team, int[] indexes) {
        List<List<String>> result = new ArrayList<>(indexes.length);
        for (int index : indexes) {
            ArrayList<String> types = new ArrayList<>(2);
            // Each type is stored by its showdownId.
            team[index].getTypes().forEach(type -> types.add(type.showdownId()));
            result.add(types);
        }
        return result;
    }

    /**
     * Key is the normalized, distinct, sorted types joined after a leading "|"; an empty
     * collection gives the empty string, so two typeless entries share a key.
     */
    private static String combinationKey(Collection<String> rawTypes) {
        return rawTypes.stream()
                .map(TeamTypeValidator::normalize)
                .distinct()
                .sorted()
                .reduce("", (left, right) -> left + "|" + right);
    }

    private static String normalize(String value) {
        return RuleIds.showdown(value);
    }
}
