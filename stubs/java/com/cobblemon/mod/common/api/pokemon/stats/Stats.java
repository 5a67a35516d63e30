// Stand-in for Cobblemon's Stats: the six permanent stats and the two battle-only ones, with their data ids.
package com.cobblemon.mod.common.api.pokemon.stats;

import java.util.List;

public enum Stats implements Stat {
    HP("hp", "hp"),
    ATTACK("atk", "attack"),
    DEFENCE("def", "defence"),
    SPECIAL_ATTACK("spa", "special_attack"),
    SPECIAL_DEFENCE("spd", "special_defence"),
    SPEED("spe", "speed"),
    ACCURACY("accuracy", "accuracy"),
    EVASION("evasion", "evasion");

    public static final List<Stats> PERMANENT = List.of(HP, ATTACK, DEFENCE, SPECIAL_ATTACK, SPECIAL_DEFENCE, SPEED);

    private final String showdownId;
    private final String identifier;

    Stats(String showdownId, String identifier) {
        this.showdownId = showdownId;
        this.identifier = identifier;
    }

    /** The stat with this data id ("special_attack") or showdown id ("spa"), or null. */
    public static Stats getStat(String id) {
        for (Stats stat : values()) {
            if (stat.identifier.equalsIgnoreCase(id) || stat.showdownId.equalsIgnoreCase(id)) return stat;
        }
        return null;
    }
}
