// Stand-in for Cobblemon's PokemonEntity: the entity of a Pokemon sent out into a level, carrying the Pokemon
// and the battle it is in.
package com.cobblemon.mod.common.entity.pokemon;

import java.util.UUID;

import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class PokemonEntity extends PathfinderMob {
    public static final EntityType<PokemonEntity> TYPE = new EntityType<>("cobblemon:pokemon");

    private final Pokemon pokemon;
    private UUID battleId;

    public PokemonEntity(Level level, Pokemon pokemon) {
        super(TYPE, level);
        this.pokemon = pokemon;
    }

    public Pokemon getPokemon() { return pokemon; }

    /** The battle this entity is in, or null. */
    public UUID getBattleId() { return battleId; }
    public void setBattleId(UUID battleId) { this.battleId = battleId; }

    @Override public Component getName() {
        return getCustomName() != null ? getCustomName() : pokemon.getDisplayName(false);
    }
}
