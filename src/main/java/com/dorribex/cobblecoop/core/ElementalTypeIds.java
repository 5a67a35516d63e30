/*
 * Maps a configured type name to a registry type by normalizing it the same way as rule ids and
 * matching either the type's showdown id or its normalized name, and maps a type back to its
 * showdown id.
 */
package com.dorribex.cobblecoop.core;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.dorribex.cobblecoop.core.rules.RuleIds;

import java.util.List;
import java.util.Optional;

/** Resolves configured Pokémon type names in the type registry. */
public final class ElementalTypeIds {

    private ElementalTypeIds() {
    }

    public static List<ElementalType> all() {
        return ElementalTypes.INSTANCE.all();
    }

    public static Optional<ElementalType> resolve(String configuredType) {
        // Input that normalizes to empty gives no match; otherwise the first type in registry
        // order that matches wins.
        String desired = normalize(configuredType);
        if (desired.isEmpty()) {
            return Optional.empty();
        }
        return all().stream()
                .filter(type -> type.showdownId().equals(desired) || normalize(type.getName()).equals(desired))
                .findFirst();
    }

    public static String id(ElementalType type) {
        return type == null ? "" : type.showdownId();
    }

    private static String normalize(String value) {
        return RuleIds.showdown(value);
    }
}
