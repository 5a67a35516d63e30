// Stand-in for Cobblemon's PokemonSpecies registry: the species of the stand-in data file
// standin/cobblemon/species.json (read with gson from the class path), with their forms and evolutions.
package com.cobblemon.mod.common.api.pokemon;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.CommonAbility;
import com.cobblemon.mod.common.api.abilities.HiddenAbility;
import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;
import com.cobblemon.mod.common.api.pokemon.evolution.PreEvolution;
import com.cobblemon.mod.common.api.pokemon.moves.Learnset;
import com.cobblemon.mod.common.api.pokemon.requirement.Requirement;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.reactive.SimpleObservable;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.evolution.requirements.HeldItemRequirement;
import com.cobblemon.mod.common.pokemon.evolution.requirements.LevelRequirement;
import com.cobblemon.mod.common.pokemon.evolution.variants.LevelUpEvolution;
import com.cobblemon.mod.common.pokemon.evolution.variants.TradeEvolution;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;

public final class PokemonSpecies {
    public static final PokemonSpecies INSTANCE = new PokemonSpecies();
    private static volatile Map<String, Species> byId;
    private final SimpleObservable<PokemonSpecies> observable = new SimpleObservable<>();

    private PokemonSpecies() {}

    /** Emits this registry each time the species are (re)loaded. */
    public SimpleObservable<PokemonSpecies> getObservable() { return observable; }

    /** The species with this id or name ("pikachu", "Pikachu", "cobblemon:pikachu"), or null. */
    public static Species getByName(String name) {
        if (name == null) return null;
        int colon = name.indexOf(':');
        return species().get(normalize(colon >= 0 ? name.substring(colon + 1) : name));
    }

    public static Collection<Species> getSpecies() { return species().values(); }

    public static List<Species> getImplemented() {
        return species().values().stream().filter(Species::getImplemented).toList();
    }

    private static String normalize(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static Map<String, Species> species() {
        Map<String, Species> loaded = byId;
        if (loaded == null) {
            synchronized (PokemonSpecies.class) {
                // Species load once, and not again on a data pack reload as in Cobblemon.
                if (byId == null) byId = load();
                loaded = byId;
            }
            // The observable fires on first access rather than on a data reload, and outside the
            // lock, so each thread that found byId null emits, possibly more than once.
            INSTANCE.observable.emit(INSTANCE);
        }
        return loaded;
    }

    private static Map<String, Species> load() {
        Map<String, Species> species = new LinkedHashMap<>();
        Map<Species, JsonArray> evolutionData = new LinkedHashMap<>();
        String path = "standin/cobblemon/species.json";
        try (InputStream in = PokemonSpecies.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("Missing stand-in data " + path);
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement element : root.getAsJsonArray("species")) {
                JsonObject json = element.getAsJsonObject();
                String name = json.get("name").getAsString();
                String id = normalize(name);
                Set<String> labels = new HashSet<>();
                if (json.has("labels")) json.getAsJsonArray("labels").forEach(label -> labels.add(label.getAsString()));
                Species entry = new Species(
                        ResourceLocation.fromNamespaceAndPath("cobblemon", id),
                        name,
                        json.get("nationalPokedexNumber").getAsInt(),
                        stats(json.getAsJsonObject("baseStats")),
                        ElementalTypes.INSTANCE.getOrException(json.get("primaryType").getAsString()),
                        type(json, "secondaryType"),
                        abilities(json.getAsJsonArray("abilities")),
                        Learnset.parse(strings(json.getAsJsonArray("moves"))),
                        labels,
                        json.has("experienceGroup") ? json.get("experienceGroup").getAsString() : "medium_fast",
                        json.has("baseExperienceYield") ? json.get("baseExperienceYield").getAsInt() : 64,
                        json.has("evYield") ? stats(json.getAsJsonObject("evYield")) : Map.of(),
                        !json.has("implemented") || json.get("implemented").getAsBoolean());
                if (json.has("forms")) {
                    for (JsonElement formElement : json.getAsJsonArray("forms")) {
                        JsonObject form = formElement.getAsJsonObject();
                        entry.addForm(new FormData(
                                form.get("name").getAsString(),
                                strings(form.getAsJsonArray("aspects")),
                                form.has("baseStats") ? stats(form.getAsJsonObject("baseStats")) : null,
                                type(form, "primaryType"),
                                type(form, "secondaryType"),
                                form.has("abilities") ? abilities(form.getAsJsonArray("abilities")) : null,
                                form.has("moves") ? Learnset.parse(strings(form.getAsJsonArray("moves"))) : null,
                                form.has("battleOnly") && form.get("battleOnly").getAsBoolean()));
                    }
                }
                if (json.has("evolutions")) evolutionData.put(entry, json.getAsJsonArray("evolutions"));
                species.put(id, entry);
            }
        } catch (java.io.IOException failure) {
            throw new IllegalStateException("Cannot read " + path, failure);
        }
        evolutionData.forEach((from, evolutions) -> {
            for (JsonElement element : evolutions) {
                Evolution evolution = evolution(element.getAsJsonObject());
                from.getEvolutions().add(evolution);
                Species result = species.get(normalize(evolution.getResult().getSpecies()));
                if (result == null) throw new IllegalStateException("Evolution " + evolution.getId() + " names an unknown species");
                result.setPreEvolution(new PreEvolution(from));
            }
        });
        return Collections.unmodifiableMap(species);
    }

    private static Evolution evolution(JsonObject json) {
        String id = json.get("id").getAsString();
        PokemonProperties result = PokemonProperties.parse(json.get("result").getAsString());
        boolean consume = json.has("consumeHeldItem") && json.get("consumeHeldItem").getAsBoolean();
        Set<Requirement> requirements = new HashSet<>();
        if (json.has("requirements")) {
            for (JsonElement element : json.getAsJsonArray("requirements")) {
                JsonObject requirement = element.getAsJsonObject();
                String variant = requirement.get("variant").getAsString();
                // Only the "level" and "held_item" requirements are known here and any other
                // variant throws, while Cobblemon also accepts others such as friendship.
                switch (variant) {
                    case "level" -> requirements.add(new LevelRequirement(
                            requirement.has("minLevel") ? requirement.get("minLevel").getAsInt() : 1,
                            requirement.has("maxLevel") ? requirement.get("maxLevel").getAsInt() : Integer.MAX_VALUE));
                    case "held_item" -> requirements.add(new HeldItemRequirement(
                            ResourceLocation.parse(requirement.get("item").getAsString())));
                    default -> throw new IllegalStateException("Unknown requirement " + variant + " in " + id);
                }
            }
        }
        // Only level_up and trade evolutions are built; Cobblemon's item_interact evolutions throw
        // here.
        return switch (json.get("variant").getAsString()) {
            case "level_up" -> new LevelUpEvolution(id, result, consume, requirements);
            case "trade" -> new TradeEvolution(id, result, consume, requirements);
            default -> throw new IllegalStateException("Unknown evolution variant in " + id);
        };
    }

    private static Map<Stat, Integer> stats(JsonObject json) {
        Map<Stat, Integer> stats = new LinkedHashMap<>();
        json.entrySet().forEach(entry -> {
            Stats stat = Stats.getStat(entry.getKey());
            if (stat == null) throw new IllegalStateException("Unknown stat " + entry.getKey());
            stats.put(stat, entry.getValue().getAsInt());
        });
        return stats;
    }

    private static ElementalType type(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? ElementalTypes.INSTANCE.getOrException(json.get(key).getAsString()) : null;
    }

    private static List<PotentialAbility> abilities(JsonArray json) {
        List<PotentialAbility> abilities = new ArrayList<>();
        for (String entry : strings(json)) {
            abilities.add(entry.startsWith("h:")
                    ? new HiddenAbility(Abilities.getOrException(entry.substring(2)))
                    : new CommonAbility(Abilities.getOrException(entry)));
        }
        return abilities;
    }

    private static List<String> strings(JsonArray json) {
        List<String> values = new ArrayList<>();
        if (json != null) json.forEach(value -> values.add(value.getAsString()));
        return values;
    }
}
