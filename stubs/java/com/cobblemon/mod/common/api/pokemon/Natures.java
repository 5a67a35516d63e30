// Stand-in for Cobblemon's Natures: the 25 natures, by name or at random.
package com.cobblemon.mod.common.api.pokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.Nature;

import net.minecraft.resources.ResourceLocation;

public final class Natures {
    public static final Natures INSTANCE = new Natures();
    private static final List<Nature> ALL = build();

    private Natures() {}

    private static List<Nature> build() {
        String[] names = {
            "hardy", "lonely", "brave", "adamant", "naughty",
            "bold", "docile", "relaxed", "impish", "lax",
            "timid", "hasty", "serious", "jolly", "naive",
            "modest", "mild", "quiet", "bashful", "rash",
            "calm", "gentle", "sassy", "careful", "quirky"};
        Stats[] order = {Stats.ATTACK, Stats.DEFENCE, Stats.SPEED, Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE};
        List<Nature> natures = new ArrayList<>();
        for (int index = 0; index < names.length; index++) {
            // Index 1 (lonely) gets ATTACK and DEFENCE; diagonal natures such as hardy get one
            // stat twice, where Cobblemon gives neutral natures null stats.
            natures.add(new Nature(ResourceLocation.fromNamespaceAndPath("cobblemon", names[index]),
                    order[index / 5], order[index % 5]));
        }
        return List.copyOf(natures);
    }

    public static List<Nature> all() { return ALL; }

    public static Nature getRandomNature(Random random) { return ALL.get(random.nextInt(ALL.size())); }
}
