// Stand-in for Cobblemon's Abilities registry: the ability templates of the stand-in data file
// standin/cobblemon/abilities.json (read with gson from the class path), plus the DUMMY placeholder.
package com.cobblemon.mod.common.api.abilities;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Abilities {
    public static final Abilities INSTANCE = new Abilities();
    private static final AbilityTemplate DUMMY = new AbilityTemplate("dummy");
    private static volatile Map<String, AbilityTemplate> byId;

    private Abilities() {}

    /** The placeholder ability of a Pokemon that has none yet. */
    public AbilityTemplate getDUMMY() { return DUMMY; }

    public static Collection<AbilityTemplate> all() { return abilities().values(); }

    /** The ability with this showdown id or name ("intimidate", "Rough Skin"), or null. */
    public static AbilityTemplate get(String name) {
        return name == null ? null : abilities().get(name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""));
    }

    public static AbilityTemplate getOrException(String name) {
        AbilityTemplate template = get(name);
        if (template == null) throw new IllegalArgumentException("Unknown ability " + name);
        return template;
    }

    private static Map<String, AbilityTemplate> abilities() {
        Map<String, AbilityTemplate> loaded = byId;
        if (loaded == null) {
            synchronized (Abilities.class) {
                if (byId == null) byId = load();
                loaded = byId;
            }
        }
        return loaded;
    }

    private static Map<String, AbilityTemplate> load() {
        Map<String, AbilityTemplate> abilities = new LinkedHashMap<>();
        abilities.put(DUMMY.getName(), DUMMY);
        String path = "standin/cobblemon/abilities.json";
        try (InputStream in = Abilities.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("Missing stand-in data " + path);
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement element : root.getAsJsonArray("abilities")) {
                JsonObject json = element.getAsJsonObject();
                String name = json.get("name").getAsString();
                abilities.put(name, new AbilityTemplate(name));
            }
        } catch (java.io.IOException failure) {
            throw new IllegalStateException("Cannot read " + path, failure);
        }
        return Collections.unmodifiableMap(abilities);
    }
}
