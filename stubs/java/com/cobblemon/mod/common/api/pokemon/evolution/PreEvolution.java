// Stand-in for Cobblemon's PreEvolution: the species (and form) a species evolves from.
package com.cobblemon.mod.common.api.pokemon.evolution;

import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;

public class PreEvolution {
    private final Species species;
    private final FormData form;

    public PreEvolution(Species species, FormData form) {
        this.species = species;
        this.form = form;
    }

    public Species getSpecies() { return species; }
    public FormData getForm() { return form; }
}
