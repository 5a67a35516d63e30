// Stand-in for Minecraft's LootTable, read from the data-pack JSON format with a small subset of it:
// pools with int or uniform rolls, weighted item entries, and the set_count function.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());
    private final List<Pool> pools;

    private LootTable(List<Pool> pools) { this.pools = pools; }

    public static LootTable fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        if (json.has("pools")) {
            for (JsonElement poolJson : json.getAsJsonArray("pools")) {
                JsonObject pool = poolJson.getAsJsonObject();
                List<Entry> entries = new ArrayList<>();
                for (JsonElement entryJson : pool.getAsJsonArray("entries")) {
                    JsonObject entry = entryJson.getAsJsonObject();
                    if (!"minecraft:item".equals(entry.get("type").getAsString()) && !"item".equals(entry.get("type").getAsString())) {
                        throw new IllegalArgumentException("Unsupported loot entry type " + entry.get("type"));
                    }
                    Range count = new Range(1, 1);
                    // Other functions, set_count's add flag and all conditions are ignored here,
                    // unlike Minecraft.
                    if (entry.has("functions")) {
                        for (JsonElement function : entry.getAsJsonArray("functions")) {
                            JsonObject f = function.getAsJsonObject();
                            if (f.get("function").getAsString().endsWith("set_count")) count = Range.of(f.get("count"));
                        }
                    }
                    entries.add(new Entry(ResourceLocation.parse(entry.get("name").getAsString()),
                            entry.has("weight") ? entry.get("weight").getAsInt() : 1, count));
                }
                pools.add(new Pool(Range.of(pool.get("rolls")), entries));
            }
        }
        return new LootTable(List.copyOf(pools));
    }

    public void getRandomItems(LootParams params, long seed, Consumer<ItemStack> output) {
        // Uses java.util.Random, so one seed rolls differently than in Minecraft.
        Random random = new Random(seed);
        for (Pool pool : pools) {
            int totalWeight = pool.entries.stream().mapToInt(Entry::weight).sum();
            if (totalWeight <= 0) continue;
            // bonus_rolls and luck are ignored here, unlike Minecraft.
            for (int roll = pool.rolls.sample(random); roll > 0; roll--) {
                int pick = random.nextInt(totalWeight);
                for (Entry entry : pool.entries) {
                    pick -= entry.weight;
                    if (pick < 0) {
                        // Counts above the stack size stay in one stack; Minecraft splits them.
                        output.accept(new ItemStack(BuiltInRegistries.ITEM.get(entry.item), entry.count.sample(random)));
                        break;
                    }
                }
            }
        }
    }

    private record Pool(Range rolls, List<Entry> entries) { }
    private record Entry(ResourceLocation item, int weight, Range count) { }

    private record Range(int min, int max) {
        static Range of(JsonElement json) {
            if (json.isJsonPrimitive()) { int v = (int) json.getAsFloat(); return new Range(v, v); }
            JsonObject o = json.getAsJsonObject();
            return new Range((int) o.get("min").getAsFloat(), (int) o.get("max").getAsFloat());
        }
        int sample(Random random) { return max <= min ? min : min + random.nextInt(max - min + 1); }
    }
}
