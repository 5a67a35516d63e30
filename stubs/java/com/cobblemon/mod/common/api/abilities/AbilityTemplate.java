// Stand-in for Cobblemon's AbilityTemplate: the fixed data of one ability; create() makes an Ability.
package com.cobblemon.mod.common.api.abilities;

import com.cobblemon.mod.common.api.Priority;

public class AbilityTemplate {
    private final String name;

    public AbilityTemplate(String name) {
        this.name = name;
    }

    /** Showdown id, e.g. "intimidate". */
    public String getName() { return name; }
    /** Translation key of the name (the stand-in's en_us.json holds the English text). */
    public String getDisplayName() { return "cobblemon.ability." + name; }

    /** An ability of this kind; forced marks one given outside the species' ability pool. */
    public Ability create(boolean forced, Priority priority) { return new Ability(this, forced, priority); }

    @Override public String toString() { return name; }
}
