// Stand-in for Cobblemon's Moves registry: the move templates of the stand-in data file
// standin/cobblemon/moves.json (read with gson from the class path), looked up by showdown id or name.
package com.cobblemon.mod.common.api.moves;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.cobblemon.mod.common.api.moves.categories.DamageCategories;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.MoveTarget;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Moves {
    public static final Moves INSTANCE = new Moves();
    private static volatile Map<String, MoveTemplate> byId;

    private Moves() {}

    /** The move with this showdown id or name ("thunderbolt", "Thunder Punch", "U-turn"), or null. */
    public static MoveTemplate getByName(String name) {
        return name == null ? null : moves().get(normalize(name));
    }

    public static Collection<MoveTemplate> all() { return moves().values(); }

    static String normalize(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static Map<String, MoveTemplate> moves() {
        Map<String, MoveTemplate> loaded = byId;
        if (loaded == null) {
            synchronized (Moves.class) {
                // Moves are read once from the class path and never reloaded, unlike Cobblemon,
                // which reloads them with server data packs.
                if (byId == null) byId = load();
                loaded = byId;
            }
        }
        return loaded;
    }

    private static Map<String, MoveTemplate> load() {
        Map<String, MoveTemplate> moves = new LinkedHashMap<>();
        String path = "standin/cobblemon/moves.json";
        try (InputStream in = Moves.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("Missing stand-in data " + path);
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement element : root.getAsJsonArray("moves")) {
                JsonObject json = element.getAsJsonObject();
                String name = normalize(json.get("name").getAsString());
                moves.put(name, new MoveTemplate(
                        name,
                        json.get("displayName").getAsString(),
                        json.get("num").getAsInt(),
                        ElementalTypes.INSTANCE.getOrException(json.get("type").getAsString()),
                        DamageCategories.getOrNull(json.get("category").getAsString()),
                        json.get("power").getAsDouble(),
                        MoveTarget.valueOf(json.get("target").getAsString()),
                        json.get("accuracy").getAsDouble(),
                        json.get("pp").getAsInt(),
                        json.get("priority").getAsInt()));
            }
        } catch (java.io.IOException failure) {
            throw new IllegalStateException("Cannot read " + path, failure);
        }
        return Collections.unmodifiableMap(moves);
    }
}
