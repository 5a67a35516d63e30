// Stand-in for Cobblemon's Species: a species from the stand-in data (dex number, base stats, types,
// abilities, learnset, forms, labels, evolutions, experience group and yields); create(level) makes a Pokemon.
package com.cobblemon.mod.common.pokemon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;
import com.cobblemon.mod.common.api.pokemon.evolution.PreEvolution;
import com.cobblemon.mod.common.api.pokemon.moves.Learnset;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.types.ElementalType;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds one species' data and its forms. The constructor builds the standard form with null
 * overrides, so that form takes its stats, types, abilities and moves from the species. addForm
 * attaches each alternate form back to this species. getForm picks from those forms by aspect.
 * create(level) sets the species and then the level before initialize(), so the IVs, ability roll
 * and level-up moves all use the final species and level.
 */
public class Species {
    private final ResourceLocation resourceIdentifier;
    private final String name;
    private final int nationalPokedexNumber;
    private final Map<Stat, Integer> baseStats;
    private final ElementalType primaryType;
    private final ElementalType secondaryType;
    private final List<PotentialAbility> abilities;
    private final Learnset moves;
    private final HashSet<String> labels;
    private final String experienceGroup;
    private final int baseExperienceYield;
    private final Map<Stat, Integer> evYield;
    private final boolean implemented;
    private final FormData standardForm;
    private final List<FormData> forms = new ArrayList<>();
    private final Set<Evolution> evolutions = new LinkedHashSet<>();
    private PreEvolution preEvolution;

    public Species(ResourceLocation resourceIdentifier, String name, int nationalPokedexNumber, Map<Stat, Integer> baseStats,
                   ElementalType primaryType, ElementalType secondaryType, List<PotentialAbility> abilities,
                   Learnset moves, Set<String> labels, String experienceGroup, int baseExperienceYield,
                   Map<Stat, Integer> evYield, boolean implemented) {
        this.resourceIdentifier = resourceIdentifier;
        this.name = name;
        this.nationalPokedexNumber = nationalPokedexNumber;
        this.baseStats = Map.copyOf(baseStats);
        this.primaryType = primaryType;
        this.secondaryType = secondaryType;
        this.abilities = List.copyOf(abilities);
        this.moves = moves;
        this.labels = new HashSet<>(labels);
        this.experienceGroup = experienceGroup;
        this.baseExperienceYield = baseExperienceYield;
        this.evYield = Map.copyOf(evYield);
        this.implemented = implemented;
        this.standardForm = new FormData("Normal", List.of(), null, null, null, null, null, false);
        this.standardForm.species = this;
    }

    public ResourceLocation getResourceIdentifier() { return resourceIdentifier; }
    public String getName() { return name; }
    public MutableComponent getTranslatedName() {
        return Component.translatableWithFallback("cobblemon.species." + resourceIdentifier.getPath() + ".name", name);
    }
    public String showdownId() { return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }
    public int getNationalPokedexNumber() { return nationalPokedexNumber; }
    public Map<Stat, Integer> getBaseStats() { return baseStats; }
    public ElementalType getPrimaryType() { return primaryType; }
    public ElementalType getSecondaryType() { return secondaryType; }
    public List<PotentialAbility> getAbilities() { return abilities; }
    public Learnset getMoves() { return moves; }
    public HashSet<String> getLabels() { return labels; }
    public boolean getImplemented() { return implemented; }
    public String getExperienceGroup() { return experienceGroup; }
    public int getBaseExperienceYield() { return baseExperienceYield; }
    public Map<Stat, Integer> getEvYield() { return evYield; }

    public FormData getStandardForm() { return standardForm; }
    /** The alternate forms (the standard form is getStandardForm()). */
    public List<FormData> getForms() { return forms; }

    public void addForm(FormData form) {
        form.species = this;
        forms.add(form);
    }

    /** The form whose aspects are all present, preferring the one that needs the most; else the standard form. */
    public FormData getForm(Set<String> aspects) {
        FormData best = standardForm;
        for (FormData form : forms) {
            if (!form.getAspects().isEmpty() && aspects.containsAll(form.getAspects())
                    && form.getAspects().size() > best.getAspects().size()) {
                best = form;
            }
        }
        return best;
    }

    public Set<Evolution> getEvolutions() { return evolutions; }
    public PreEvolution getPreEvolution() { return preEvolution; }
    public void setPreEvolution(PreEvolution preEvolution) { this.preEvolution = preEvolution; }

    /** A new Pokemon of this species at this level (random IVs and nature, a regular ability, level-up moves). */
    public Pokemon create(int level) {
        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(this);
        pokemon.setLevel(level);
        pokemon.initialize();
        return pokemon;
    }

    @Override public String toString() { return name; }
}
