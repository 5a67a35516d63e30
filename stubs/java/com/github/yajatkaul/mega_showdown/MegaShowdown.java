// Stand-in for Mega Showdown's mod class: the start the host calls when Mega Showdown is installed (registers its items, fills its data-pack registries and Showdown scripts from standin/mega_showdown/data.json, and hooks its gimmicks into battles).
package com.github.yajatkaul.mega_showdown;

import com.github.yajatkaul.mega_showdown.api.codec.AspectConditions;
import com.github.yajatkaul.mega_showdown.api.codec.AspectSet;
import com.github.yajatkaul.mega_showdown.api.codec.ShowdownItem;
import com.github.yajatkaul.mega_showdown.api.codec.ZCrystal;
import com.github.yajatkaul.mega_showdown.datapack.MegaShowdownDatapackRegister;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.github.yajatkaul.mega_showdown.gimmick.BattleGimmicks;
import com.github.yajatkaul.mega_showdown.gimmick.MaxGimmick;
import com.github.yajatkaul.mega_showdown.gimmick.MegaGimmick;
import com.github.yajatkaul.mega_showdown.neoforge.datapack.showdown.HeldItems;
import com.github.yajatkaul.mega_showdown.neoforge.datapack.showdown.Moves;
import com.github.yajatkaul.mega_showdown.neoforge.datapack.showdown.TypeCharts;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Fills its gimmick registries and scripts once, at start, from one JSON file on the class path,
 * unlike Mega Showdown, which loads such entries from data packs.
 */
public final class MegaShowdown {
    private static final String MOD_ID = "mega_showdown";
    private static final String DATA = "standin/mega_showdown/data.json";
    private static boolean registered;

    private MegaShowdown() {}

    /**
     * Host entry, called once at start when Mega Showdown is installed and never otherwise: registers
     * the stones, crystals and items into BuiltInRegistries.ITEM, loads the registries and
     * scripts and hooks its gimmicks into battles. A second call does nothing.
     */
    public static synchronized void register() {
        if (registered) return;
        JsonObject data = read();

        Registry<MegaGimmick> mega = registry("mega");
        for (JsonElement element : data.getAsJsonArray("mega")) {
            JsonObject entry = element.getAsJsonObject();
            ResourceLocation item = registerItem(entry.get("item").getAsString());
            mega.register(item, new MegaGimmick(entry.get("showdown_id").getAsString(), strings(entry, "pokemons"),
                    conditions(entry)));
        }
        Registry<ZCrystal> crystals = registry("z_crystal");
        for (JsonElement element : data.getAsJsonArray("z_crystals")) {
            JsonObject entry = element.getAsJsonObject();
            crystals.register(registerItem(entry.get("item").getAsString()),
                    new ZCrystal(entry.get("showdown_item_id").getAsString()));
        }
        Registry<ShowdownItem> showdownItems = registry("showdown_item");
        for (JsonElement element : data.getAsJsonArray("showdown_items")) {
            JsonObject entry = element.getAsJsonObject();
            showdownItems.register(registerItem(entry.get("item").getAsString()),
                    new ShowdownItem(entry.get("showdown_item_id").getAsString()));
        }
        Registry<MaxGimmick> gmax = registry("gmax");
        for (JsonElement element : data.getAsJsonArray("gmax")) {
            JsonObject entry = element.getAsJsonObject();
            gmax.register(ResourceLocation.fromNamespaceAndPath(MOD_ID, entry.get("id").getAsString()),
                    new MaxGimmick(entry.get("pokemon").getAsString(), entry.get("gmax_move").getAsString(),
                            conditions(entry)));
        }

        MegaShowdownDatapackRegister.MEGA_REGISTRY = mega;
        MegaShowdownDatapackRegister.Z_CRYSTAL_ITEM_REGISTRY = crystals;
        MegaShowdownDatapackRegister.SHOWDOWN_ITEM_REGISTRY = showdownItems;
        MegaShowdownDatapackRegister.GMAX_REGISTRY = gmax;
        TypeCharts.INSTANCE.setTypeChartScripts(scripts(data, "type_charts"));
        Moves.INSTANCE.setMoveScripts(scripts(data, "moves"));
        HeldItems.INSTANCE.setHeldItemsScripts(scripts(data, "held_items"));
        PokemonBattle.GIMMICK_HOOKS.add(new BattleGimmicks());
        registered = true;
    }

    private static ResourceLocation registerItem(String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            BuiltInRegistries.ITEM.register(id, new Item(new Item.Properties().stacksTo(1)));
        }
        return id;
    }

    private static <T> Registry<T> registry(String name) {
        return new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath(MOD_ID, name)), null);
    }

    private static AspectConditions conditions(JsonObject entry) {
        return new AspectConditions(strings(entry, "required_aspects"), strings(entry, "blocked_aspects"),
                new AspectSet(strings(entry, "apply_aspects")));
    }

    private static List<String> strings(JsonObject entry, String key) {
        List<String> values = new ArrayList<>();
        if (entry.has(key)) entry.getAsJsonArray(key).forEach(value -> values.add(value.getAsString()));
        return values;
    }

    /** A script is one string or an array of lines. */
    private static Map<String, String> scripts(JsonObject data, String key) {
        Map<String, String> scripts = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject(key).entrySet()) {
            JsonElement value = entry.getValue();
            if (value instanceof JsonArray lines) {
                List<String> text = new ArrayList<>();
                lines.forEach(line -> text.add(line.getAsString()));
                scripts.put(entry.getKey(), String.join("\n", text));
            } else {
                scripts.put(entry.getKey(), value.getAsString());
            }
        }
        return scripts;
    }

    private static JsonObject read() {
        try (InputStream in = MegaShowdown.class.getClassLoader().getResourceAsStream(DATA)) {
            if (in == null) throw new IllegalStateException("Missing " + DATA + " on the class path");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
