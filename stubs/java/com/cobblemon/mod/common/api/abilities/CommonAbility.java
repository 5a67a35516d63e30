// Stand-in for Cobblemon's CommonAbility: one of a form's regular abilities (priority LOWEST, no conditions).
package com.cobblemon.mod.common.api.abilities;

import java.util.Set;

import com.cobblemon.mod.common.api.Priority;

public class CommonAbility implements PotentialAbility {
    private final AbilityTemplate template;

    public CommonAbility(AbilityTemplate template) { this.template = template; }

    @Override public AbilityTemplate getTemplate() { return template; }
    @Override public Priority getPriority() { return Priority.LOWEST; }
    @Override public boolean isSatisfiedBy(Set<String> aspects) { return true; }
}
