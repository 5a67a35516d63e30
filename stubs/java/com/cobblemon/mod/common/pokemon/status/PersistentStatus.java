// Stand-in for Cobblemon's PersistentStatus: a major status condition (burn, paralysis, ...) and its showdown id.
package com.cobblemon.mod.common.pokemon.status;

public class PersistentStatus {
    private final String showdownName;

    public PersistentStatus(String showdownName) {
        this.showdownName = showdownName;
    }

    /** Showdown id: "brn", "par", "psn", "tox", "slp" or "frz". */
    public String getShowdownName() { return showdownName; }
}
