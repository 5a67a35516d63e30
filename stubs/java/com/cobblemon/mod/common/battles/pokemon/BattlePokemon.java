// Stand-in for Cobblemon's BattlePokemon: a Pokemon taking part in a battle (the original and the one whose
// stats and health the battle uses), with its battle state: gone, about to be switched in, stat stages, the
// opponents it faced, its entity and the gimmicks it may use.
package com.cobblemon.mod.common.battles.pokemon;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.network.chat.MutableComponent;

public class BattlePokemon {
    private final Pokemon originalPokemon;
    private final Pokemon effectedPokemon;
    private BattleActor actor;
    private boolean gone;
    private boolean willBeSwitchedIn;
    private final Map<Stat, Integer> statChanges = new LinkedHashMap<>();
    private final Set<BattlePokemon> facedOpponents = new LinkedHashSet<>();
    private final Set<ShowdownMoveset.Gimmick> gimmicks = EnumSet.noneOf(ShowdownMoveset.Gimmick.class);
    private String teraType;
    private PokemonEntity entity;

    public BattlePokemon(Pokemon originalPokemon, Pokemon effectedPokemon) {
        this.originalPokemon = originalPokemon;
        this.effectedPokemon = effectedPokemon;
    }

    public BattlePokemon(Pokemon pokemon) { this(pokemon, pokemon); }

    public Pokemon getOriginalPokemon() { return originalPokemon; }
    public Pokemon getEffectedPokemon() { return effectedPokemon; }
    public UUID getUuid() { return effectedPokemon.getUuid(); }
    public MutableComponent getName() { return effectedPokemon.getDisplayName(false); }
    public int getHealth() { return effectedPokemon.getCurrentHealth(); }
    public int getMaxHealth() { return effectedPokemon.getMaxHealth(); }

    public BattleActor getActor() { return actor; }
    public void setActor(BattleActor actor) { this.actor = actor; }

    /** Out of the battle for good (fainted). */
    public boolean getGone() { return gone; }
    public void setGone(boolean gone) { this.gone = gone; }

    /** Already picked to come in at another position this turn. */
    public boolean getWillBeSwitchedIn() { return willBeSwitchedIn; }
    public void setWillBeSwitchedIn(boolean willBeSwitchedIn) { this.willBeSwitchedIn = willBeSwitchedIn; }

    /** Stat stages (-6..+6), e.g. after Swords Dance; empty while nothing changed them. */
    public Map<Stat, Integer> getStatChanges() { return statChanges; }

    public Set<BattlePokemon> getFacedOpponents() { return facedOpponents; }

    /** Gimmicks this Pokemon may use (none unless a gimmick provider adds some). */
    public Set<ShowdownMoveset.Gimmick> getGimmicks() { return gimmicks; }
    public String getTeraType() { return teraType; }
    public void setTeraType(String teraType) { this.teraType = teraType; }

    public PokemonEntity getEntity() { return entity; }
    public void setEntity(PokemonEntity entity) { this.entity = entity; }

    /** On the field at one of its actor's positions. */
    public boolean isActive() {
        if (actor == null) return false;
        for (ActiveBattlePokemon active : actor.getActivePokemon()) if (active.getBattlePokemon() == this) return true;
        return false;
    }

    /** Healthy, not gone, not on the field and not already picked to come in. */
    public boolean canBeSentOut() { return getHealth() > 0 && !gone && !isActive() && !willBeSwitchedIn; }

    @Override public String toString() { return effectedPokemon.getSpecies().getName() + " " + getHealth() + "/" + getMaxHealth(); }
}
