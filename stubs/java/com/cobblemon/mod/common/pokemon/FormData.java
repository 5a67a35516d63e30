// Stand-in for Cobblemon's FormData: one form of a species (name, aspects that select it, and the stats,
// types, abilities and learnset it overrides; anything not overridden comes from the species).
package com.cobblemon.mod.common.pokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;
import com.cobblemon.mod.common.api.pokemon.moves.Learnset;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.types.ElementalType;

public class FormData {
    private final String name;
    private final List<String> aspects;
    private final Map<Stat, Integer> baseStats;
    private final ElementalType primaryType;
    private final ElementalType secondaryType;
    private final List<PotentialAbility> abilities;
    private final Learnset moves;
    private final boolean battleOnly;
    Species species;

    /** Null values mean "as the species". A null secondary type is only inherited when the primary one is too. */
    public FormData(String name, List<String> aspects, Map<Stat, Integer> baseStats, ElementalType primaryType,
                    ElementalType secondaryType, List<PotentialAbility> abilities, Learnset moves, boolean battleOnly) {
        this.name = name;
        this.aspects = List.copyOf(aspects);
        this.baseStats = baseStats == null ? null : Map.copyOf(baseStats);
        this.primaryType = primaryType;
        this.secondaryType = secondaryType;
        this.abilities = abilities == null ? null : List.copyOf(abilities);
        this.moves = moves;
        this.battleOnly = battleOnly;
    }

    public String getName() { return name; }
    public List<String> getAspects() { return aspects; }
    public boolean getBattleOnly() { return battleOnly; }

    public Map<Stat, Integer> getBaseStats() { return baseStats != null ? baseStats : species.getBaseStats(); }
    public ElementalType getPrimaryType() { return primaryType != null ? primaryType : species.getPrimaryType(); }
    public ElementalType getSecondaryType() { return primaryType != null ? secondaryType : species.getSecondaryType(); }

    public List<ElementalType> getTypes() {
        List<ElementalType> types = new ArrayList<>(2);
        types.add(getPrimaryType());
        if (getSecondaryType() != null) types.add(getSecondaryType());
        return types;
    }

    public List<PotentialAbility> getAbilities() { return abilities != null ? abilities : species.getAbilities(); }
    public Learnset getMoves() { return moves != null ? moves : species.getMoves(); }
    public Set<Evolution> getEvolutions() { return species.getEvolutions(); }

    /** The form's own part of its showdown id, e.g. "mega"; "normal" for the standard form. */
    public String formOnlyShowdownId() { return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }

    /** Species id plus form id for alternate forms ("gengarmega"), the species id for the standard form. */
    public String showdownId() {
        return this == species.getStandardForm() ? species.showdownId() : species.showdownId() + formOnlyShowdownId();
    }

    @Override public String toString() { return species.getName() + "-" + name; }
}
