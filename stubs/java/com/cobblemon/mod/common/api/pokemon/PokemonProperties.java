// Stand-in for Cobblemon's PokemonProperties: a species plus optional level parsed from text such as
// "pikachu level=30".
package com.cobblemon.mod.common.api.pokemon;

public class PokemonProperties {
    private String species;
    private Integer level;

    public static PokemonProperties parse(String text) {
        PokemonProperties properties = new PokemonProperties();
        for (String token : text.trim().split("\\s+")) {
            if (token.isEmpty()) continue;
            int equals = token.indexOf('=');
            // Any bare word, even shiny, becomes the species here, while Cobblemon reads it as a
            // property.
            if (equals < 0) properties.species = token;
            else if (token.substring(0, equals).equalsIgnoreCase("level") || token.substring(0, equals).equalsIgnoreCase("lvl")) {
                properties.level = Integer.parseInt(token.substring(equals + 1));
            }
        }
        return properties;
    }

    public String getSpecies() { return species; }

    @Override public String toString() { return species + (level == null ? "" : " level=" + level); }
}
