// Stand-in for Cobblemon's PersistentStatusContainer: the status a Pokemon carries outside battle.
package com.cobblemon.mod.common.pokemon.status;

public class PersistentStatusContainer {
    private final PersistentStatus status;

    public PersistentStatusContainer(PersistentStatus status) { this.status = status; }

    public PersistentStatus getStatus() { return status; }
}
