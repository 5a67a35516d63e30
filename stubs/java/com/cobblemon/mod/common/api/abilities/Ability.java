// Stand-in for Cobblemon's Ability: the ability a Pokemon has, and whether it was forced onto it.
package com.cobblemon.mod.common.api.abilities;

import com.cobblemon.mod.common.api.Priority;

public class Ability {
    private final AbilityTemplate template;
    private final boolean forced;
    private final Priority priority;

    public Ability(AbilityTemplate template, boolean forced, Priority priority) {
        this.template = template;
        this.forced = forced;
        this.priority = priority;
    }

    public AbilityTemplate getTemplate() { return template; }
    public String getName() { return template.getName(); }
    public boolean getForced() { return forced; }
    public Priority getPriority() { return priority; }

    @Override public String toString() { return template.getName() + (forced ? " (forced)" : ""); }
}
