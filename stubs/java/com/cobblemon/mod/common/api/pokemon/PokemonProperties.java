// Stand-in for Cobblemon's PokemonProperties: a species plus optional level parsed from text such as
// "pikachu level=30"; create() makes the Pokemon.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

public class PokemonProperties {
    private String species;
    private Integer level;

    public static PokemonProperties parse(String text) {
        PokemonProperties properties = new PokemonProperties();
        for (String token : text.trim().split("\\s+")) {
            if (token.isEmpty()) continue;
            int equals = token.indexOf('=');
            if (equals < 0) properties.species = token;
            else if (token.substring(0, equals).equalsIgnoreCase("level") || token.substring(0, equals).equalsIgnoreCase("lvl")) {
                properties.level = Integer.parseInt(token.substring(equals + 1));
            }
        }
        return properties;
    }

    public String getSpecies() { return species; }
    public void setSpecies(String species) { this.species = species; }
    public Integer getLevel() { return level; }
    public void setLevel(Integer level) { this.level = level; }

    /** A new Pokemon of this species at this level (level 10 when none was given). */
    public Pokemon create() {
        Species found = species == null ? null : PokemonSpecies.getByName(species);
        if (found == null) throw new IllegalArgumentException("Unknown species " + species);
        return found.create(level == null ? 10 : level);
    }

    @Override public String toString() { return species + (level == null ? "" : " level=" + level); }
}
