// Stand-in for Cobblemon's ElementalTypes: the eighteen types, reachable as static fields and by name.
package com.cobblemon.mod.common.api.types;

import java.util.List;
import java.util.Locale;

public final class ElementalTypes {
    public static final ElementalType NORMAL = new ElementalType("normal", "Normal", 0xDDCCAA);
    public static final ElementalType FIRE = new ElementalType("fire", "Fire", 0xFF6A2E);
    public static final ElementalType WATER = new ElementalType("water", "Water", 0x4A9CFF);
    public static final ElementalType GRASS = new ElementalType("grass", "Grass", 0x56C24C);
    public static final ElementalType ELECTRIC = new ElementalType("electric", "Electric", 0xFFD02C);
    public static final ElementalType ICE = new ElementalType("ice", "Ice", 0x7CE3E3);
    public static final ElementalType FIGHTING = new ElementalType("fighting", "Fighting", 0xC24A3A);
    public static final ElementalType POISON = new ElementalType("poison", "Poison", 0xA04FC2);
    public static final ElementalType GROUND = new ElementalType("ground", "Ground", 0xD4B25E);
    public static final ElementalType FLYING = new ElementalType("flying", "Flying", 0x9DB3F5);
    public static final ElementalType PSYCHIC = new ElementalType("psychic", "Psychic", 0xF55F8F);
    public static final ElementalType BUG = new ElementalType("bug", "Bug", 0xA6B923);
    public static final ElementalType ROCK = new ElementalType("rock", "Rock", 0xB8A23A);
    public static final ElementalType GHOST = new ElementalType("ghost", "Ghost", 0x6B5A9A);
    public static final ElementalType DRAGON = new ElementalType("dragon", "Dragon", 0x6C45F2);
    public static final ElementalType DARK = new ElementalType("dark", "Dark", 0x6B5447);
    public static final ElementalType STEEL = new ElementalType("steel", "Steel", 0xA9A9C4);
    public static final ElementalType FAIRY = new ElementalType("fairy", "Fairy", 0xF0A5E0);

    public static final ElementalTypes INSTANCE = new ElementalTypes();

    private static final List<ElementalType> ALL = List.of(NORMAL, FIRE, WATER, GRASS, ELECTRIC, ICE, FIGHTING,
            POISON, GROUND, FLYING, PSYCHIC, BUG, ROCK, GHOST, DRAGON, DARK, STEEL, FAIRY);

    private ElementalTypes() {}

    public List<ElementalType> all() { return ALL; }

    /** The type with this name (case-insensitive), or null. */
    public ElementalType get(String name) {
        if (name == null) return null;
        String wanted = name.toLowerCase(Locale.ROOT);
        for (ElementalType type : ALL) if (type.getName().equals(wanted)) return type;
        return null;
    }

    public ElementalType getOrException(String name) {
        ElementalType type = get(name);
        if (type == null) throw new IllegalArgumentException("Unknown type " + name);
        return type;
    }
}
