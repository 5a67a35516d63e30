// Stand-in for Cobblemon's DamageCategories: the three damage categories by name.
package com.cobblemon.mod.common.api.moves.categories;

import java.util.List;

public final class DamageCategories {
    public static final DamageCategory PHYSICAL = new DamageCategory("physical");
    public static final DamageCategory SPECIAL = new DamageCategory("special");
    public static final DamageCategory STATUS = new DamageCategory("status");

    private DamageCategories() {}

    public static List<DamageCategory> all() { return List.of(PHYSICAL, SPECIAL, STATUS); }

    public static DamageCategory getOrNull(String name) {
        for (DamageCategory category : all()) if (category.getName().equalsIgnoreCase(name)) return category;
        return null;
    }
}
