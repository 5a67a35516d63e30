// Stand-in for Cobblemon's Stats: the six permanent stats and the two battle-only ones, with their data ids.
package com.cobblemon.mod.common.api.pokemon.stats;

import java.util.List;

import net.minecraft.network.chat.Component;

public enum Stats implements Stat {
    HP("hp", "hp", "HP"),
    ATTACK("atk", "attack", "Attack"),
    DEFENCE("def", "defence", "Defence"),
    SPECIAL_ATTACK("spa", "special_attack", "Sp. Atk"),
    SPECIAL_DEFENCE("spd", "special_defence", "Sp. Def"),
    SPEED("spe", "speed", "Speed"),
    ACCURACY("accuracy", "accuracy", "Accuracy"),
    EVASION("evasion", "evasion", "Evasion");

    public static final List<Stats> PERMANENT = List.of(HP, ATTACK, DEFENCE, SPECIAL_ATTACK, SPECIAL_DEFENCE, SPEED);

    private final String showdownId;
    private final String identifier;
    private final String displayName;

    Stats(String showdownId, String identifier, String displayName) {
        this.showdownId = showdownId;
        this.identifier = identifier;
        this.displayName = displayName;
    }

    @Override public String getShowdownId() { return showdownId; }
    public String getIdentifier() { return identifier; }
    @Override public Component getDisplayName() {
        return Component.translatableWithFallback("cobblemon.stat." + identifier + ".name", displayName);
    }

    /** The stat with this data id ("special_attack") or showdown id ("spa"), or null. */
    public static Stats getStat(String id) {
        for (Stats stat : values()) {
            if (stat.identifier.equalsIgnoreCase(id) || stat.showdownId.equalsIgnoreCase(id)) return stat;
        }
        return null;
    }
}
