// Stand-in for Cobblemon's AbilityTemplate: the fixed data of one ability; create() makes an Ability.
package com.cobblemon.mod.common.api.abilities;

import com.cobblemon.mod.common.api.Priority;

public class AbilityTemplate {
    private final String name;
    private final String englishName;

    public AbilityTemplate(String name, String englishName) {
        this.name = name;
        this.englishName = englishName;
    }

    /** Showdown id, e.g. "intimidate". */
    public String getName() { return name; }
    /** Translation key of the name (the stand-in's en_us.json holds the English text). */
    public String getDisplayName() { return "cobblemon.ability." + name; }
    public String getDescription() { return "cobblemon.ability." + name + ".desc"; }
    public String getEnglishName() { return englishName; }

    /** An ability of this kind; forced marks one given outside the species' ability pool. */
    public Ability create(boolean forced, Priority priority) { return new Ability(this, forced, priority); }

    public Ability create() { return create(false, Priority.LOWEST); }

    @Override public String toString() { return name; }
}
