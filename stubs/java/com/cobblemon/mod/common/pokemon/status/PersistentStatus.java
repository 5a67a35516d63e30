// Stand-in for Cobblemon's PersistentStatus: a major status condition (burn, paralysis, ...) and its showdown id.
package com.cobblemon.mod.common.pokemon.status;

import net.minecraft.resources.ResourceLocation;

public class PersistentStatus {
    private final ResourceLocation name;
    private final String showdownName;

    public PersistentStatus(ResourceLocation name, String showdownName) {
        this.name = name;
        this.showdownName = showdownName;
    }

    public ResourceLocation getName() { return name; }
    /** Showdown id: "brn", "par", "psn", "tox", "slp" or "frz". */
    public String getShowdownName() { return showdownName; }
}
