/*
 * Turns move, ability and item ids into one lower-case, alphanumeric-only form so that ids written
 * in different styles compare equal. showdown strips only a move, ability or item prefix, while
 * registryPath strips any namespace first and then applies the same folding.
 */
package com.dorribex.cobblecoop.core.rules;

import java.util.Locale;

/** Normalises every move, ability and item identifier to the same lower-case Showdown form. */
public final class RuleIds {
    private RuleIds() {}

    public static String showdown(String value) {
        if (value == null) return "";

        String id = value;
        // Only the first colon counts, and the prefix is compared after trimming and ignoring
        // case, so "Move:Thunder Punch" becomes "thunderpunch".
        int namespace = id.indexOf(':');
        String registry = namespace < 0 ? "" : id.substring(0, namespace).trim();
        if (registry.equalsIgnoreCase("move") || registry.equalsIgnoreCase("ability")
                || registry.equalsIgnoreCase("item")) {
            id = id.substring(namespace + 1);
        }

        return id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Any namespace is dropped, so "cobblemon:thunder_punch" gives "thunderpunch", whereas
     * showdown would keep it as "cobblemonthunderpunch".
     */
    public static String registryPath(String value) {
        if (value == null) return "";
        int namespace = value.indexOf(':');
        return showdown(namespace < 0 ? value : value.substring(namespace + 1));
    }
}
