// Stand-in for Mega Showdown's aspect conditions: the aspects a Pokemon must have (and must not have) for a gimmick to apply, and the aspects applying it sets.
package com.github.yajatkaul.mega_showdown.api.codec;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.List;
import java.util.Set;

public record AspectConditions(List<String> required, List<String> blocked, AspectSet aspectApply) {
    public AspectConditions {
        required = required == null ? List.of() : List.copyOf(required);
        blocked = blocked == null ? List.of() : List.copyOf(blocked);
        aspectApply = aspectApply == null ? new AspectSet(List.of()) : aspectApply;
    }

    /** Whether the gimmick may be applied to this Pokemon now. */
    public boolean validate_apply(Pokemon pokemon) {
        Set<String> aspects = pokemon.getAspects();
        return aspects.containsAll(required) && blocked.stream().noneMatch(aspects::contains);
    }
}
