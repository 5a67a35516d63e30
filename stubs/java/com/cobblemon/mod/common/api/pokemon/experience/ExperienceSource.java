// Stand-in for Cobblemon's ExperienceSource: where an experience gain comes from.
package com.cobblemon.mod.common.api.pokemon.experience;

public interface ExperienceSource {
}
