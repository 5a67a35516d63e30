// Stand-in for Cobblemon's BattleActor: one participant of a battle (a player or an AI trainer) with its
// Pokemon, its positions on the field and its side; the battle asks it for a choice per position.
package com.cobblemon.mod.common.api.battles.model.actor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public abstract class BattleActor {
    private final UUID uuid;
    private final List<BattlePokemon> pokemonList;
    private final List<ActiveBattlePokemon> activePokemon = new ArrayList<>();
    private BattleSide side;
    private LivingEntity entity;

    protected BattleActor(UUID uuid, List<BattlePokemon> pokemonList) {
        this.uuid = uuid;
        this.pokemonList = List.copyOf(pokemonList);
        for (BattlePokemon pokemon : this.pokemonList) pokemon.setActor(this);
    }

    public UUID getUuid() { return uuid; }
    public List<BattlePokemon> getPokemonList() { return pokemonList; }

    public BattlePokemon getPokemonById(UUID id) {
        for (BattlePokemon pokemon : pokemonList) if (pokemon.getUuid().equals(id)) return pokemon;
        return null;
    }

    /** This actor's positions on the field, in side order. */
    public List<ActiveBattlePokemon> getActivePokemon() { return Collections.unmodifiableList(activePokemon); }

    /** Called by the battle when it hands this actor a position. */
    public void addActivePosition(ActiveBattlePokemon position) { activePokemon.add(position); }

    public BattleSide getSide() { return side; }
    public void setSide(BattleSide side) { this.side = side; }
    public PokemonBattle getBattle() { return side == null ? null : side.getBattle(); }

    public abstract MutableComponent getName();

    /** The players this actor speaks for (none for AI actors). */
    public Iterable<UUID> getPlayerUUIDs() { return List.of(); }

    /** Sends a chat message to this actor's players who are online. */
    public void sendMessage(Component message) {
        MinecraftServer server = Cobblemon.INSTANCE.getServer();
        if (server == null) return;
        for (UUID player : getPlayerUUIDs()) {
            ServerPlayer online = server.getPlayerList().getPlayer(player);
            if (online != null) online.sendSystemMessage(message);
        }
    }

    /** The entity its Pokemon are sent out beside (a player, or the trainer mob the starter set), or null. */
    public LivingEntity getEntity() { return entity; }
    public void setEntity(LivingEntity entity) { this.entity = entity; }

    /**
     * The choice for one of its positions. forceSwitch: a replacement must be sent in (moveset is then null).
     */
    public abstract ShowdownActionResponse requestChoice(ActiveBattlePokemon active, ShowdownMoveset moveset, boolean forceSwitch);

    @Override public String toString() { return getClass().getSimpleName() + "[" + getName().getString() + "]"; }
}
