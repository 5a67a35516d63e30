/*
 * Holds the data for one handicap badge: its sprite name, tooltip texts and a copied example list.
 */
package com.dorribex.cobblecoop.client;

import java.util.List;

import net.minecraft.network.chat.Component;

record HandicapBadge(
        String sprite,
        Component name,
        Component detail,
        List<Component> examples,
        Component value
) {
    HandicapBadge {
        examples = List.copyOf(examples);
    }
}
