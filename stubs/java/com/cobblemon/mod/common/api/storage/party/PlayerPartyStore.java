// Stand-in for Cobblemon's PlayerPartyStore: a player's party of up to six Pokemon, in order without gaps.
// Adding a Pokemon makes the player its owner.
package com.cobblemon.mod.common.api.storage.party;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import com.cobblemon.mod.common.pokemon.Pokemon;

public class PlayerPartyStore implements Iterable<Pokemon> {
    private static final int CAPACITY = 6;
    private final UUID playerUUID;
    private final List<Pokemon> pokemon = new ArrayList<>();

    public PlayerPartyStore(UUID playerUUID) { this.playerUUID = playerUUID; }

    /** Adds the Pokemon at the end and makes this player its owner; false when the party is full. */
    public synchronized boolean add(Pokemon member) {
        if (pokemon.size() >= CAPACITY || pokemon.contains(member)) return false;
        pokemon.add(member);
        member.setOwnerUUID(playerUUID);
        return true;
    }

    public synchronized boolean remove(Pokemon member) {
        boolean removed = pokemon.remove(member);
        if (removed && playerUUID.equals(member.getOwnerUUID())) member.setOwnerUUID(null);
        return removed;
    }

    public synchronized void clear() {
        for (Pokemon member : new ArrayList<>(pokemon)) remove(member);
    }

    public synchronized List<Pokemon> toList() { return List.copyOf(pokemon); }

    @Override public Iterator<Pokemon> iterator() { return toList().iterator(); }
}
