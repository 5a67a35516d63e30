// Stand-in for Cobblemon's PotentialAbility: an ability a form may have, with its priority and aspect conditions.
package com.cobblemon.mod.common.api.abilities;

import java.util.Set;

import com.cobblemon.mod.common.api.Priority;

public interface PotentialAbility {
    AbilityTemplate getTemplate();
    Priority getPriority();
    boolean isSatisfiedBy(Set<String> aspects);
}
