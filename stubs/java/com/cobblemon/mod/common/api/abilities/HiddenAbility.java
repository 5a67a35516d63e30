// Stand-in for Cobblemon's HiddenAbility: a form's hidden ability (priority LOW, no conditions).
package com.cobblemon.mod.common.api.abilities;

import java.util.Set;

import com.cobblemon.mod.common.api.Priority;

public class HiddenAbility implements PotentialAbility {
    private final AbilityTemplate template;

    public HiddenAbility(AbilityTemplate template) { this.template = template; }

    @Override public AbilityTemplate getTemplate() { return template; }
    @Override public Priority getPriority() { return Priority.LOW; }
    @Override public boolean isSatisfiedBy(Set<String> aspects) { return true; }
}
