/*
 * When a co-op battle starts with the trainer EV mode set to ILLEGAL, gathers the EV objects of
 * every trainer-side Pokémon and registers them under that battle and in one shared view set.
 * isIllegalView and displayedTotal let other code treat a registered EV object as holding 252 per
 * stat, and battle EV gains are canceled when the Pokémon's EV object is registered to the battle
 * granting them. Registrations are removed when the battle ends, through forgetBattle or
 * retainBattles, and in full on server stop.
 */
package com.dorribex.cobblecoop.core;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.pokemon.stats.BattleEvSource;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.EVs;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.core.model.HandicapSettings;
import com.dorribex.cobblecoop.platform.CoopPlatforms;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import kotlin.Unit;

/**
 * Makes the explicit illegal opponent option visibly different: the EVs of trainer Pokémon in a
 * battle are reported as 252 in every stat, and the view is removed when that battle ends.
 */
public final class IllegalTrainerEvBattlePatch {

    private static final int ILLEGAL_STAT_EV = 252;
    /**
     * Weak keys let a battle object with no other references drop out; both collections use
     * identity sets, so EV objects match by reference and two Pokémon with equal values stay
     * distinct.
     */
    private static final Map<PokemonBattle, Set<EVs>> PROTECTED_BATTLE_EVS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Union of the EV objects of all registered battles, read by isIllegalView.
     */
    private static final Set<EVs> ILLEGAL_EV_VIEWS =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    private IllegalTrainerEvBattlePatch() {
    }

    static void register() {
        // Runs at the lowest priority and only for starts that have not been canceled.
        CobblemonEvents.BATTLE_STARTED_PRE.subscribe(Priority.LOWEST, event -> {
            if (!event.isCanceled()) {
                applyToBattle(event.getBattle());
            }
        });

        // Suppress in-battle EV rewards for any protected EV instance.
        CobblemonEvents.EV_GAINED_EVENT_PRE.subscribe(event -> {
            // Only battle-sourced gains are checked, and only against the battle granting them, so
            // gains outside battle still apply.
            if (event.getSource() instanceof BattleEvSource source
                    && isProtected(source.getBattle(), event.getPokemon().getEvs())) {
                event.cancel();
            }
        });

        CoopPlatforms.get().registerServerStopping(server -> {
            PROTECTED_BATTLE_EVS.clear();
            ILLEGAL_EV_VIEWS.clear();
        });
    }

    private static void applyToBattle(PokemonBattle battle) {
        CoopBattleLaunchContext.Context context = CoopBattleLaunchContext.current();
        // No launch context, or any mode other than ILLEGAL, leaves the battle untouched.
        if (context == null || context.handicaps().trainerEvMode() != HandicapSettings.TrainerEvMode.ILLEGAL) {
            return;
        }

        Set<EVs> protectedEvs = Collections.newSetFromMap(new IdentityHashMap<>());
        Map<Pokemon, HealthState> healthState = new IdentityHashMap<>();
        for (BattleActor actor : battle.getActors()) {
            // Only actors the launch context marks as trainers contribute Pokémon.
            if (!context.isTrainer(actor.getUuid())) {
                continue;
            }
            for (BattlePokemon battlePokemon : actor.getPokemonList()) {
                Pokemon sourcePokemon = battlePokemon.getEffectedPokemon();
                // Health is captured before registration: a Pokémon at 30 of 30 is flagged full
                // and refilled to its max afterwards, while one at 12 of 30 keeps 12, capped at
                // the max.
                healthState.put(
                        sourcePokemon,
                        new HealthState(
                                sourcePokemon.getCurrentHealth(),
                                sourcePokemon.getCurrentHealth() >= sourcePokemon.getMaxHealth()
                        )
                );
                protectedEvs.add(sourcePokemon.getEvs());
            }
        }

        // With nothing matched the battle gets no entry and no end handler.
        if (protectedEvs.isEmpty()) {
            CobbleCoop.LOGGER.warn(
                    "Illegal trainer EV patch matched no trainer Pokemon in battle {}.",
                    battle.getBattleId()
            );
            return;
        }
        PROTECTED_BATTLE_EVS.put(battle, protectedEvs);
        ILLEGAL_EV_VIEWS.addAll(protectedEvs);

        // Re-apply health against the new maximum: full Pokémon stay full, others keep their value.
        healthState.forEach((pokemon, state) ->
                pokemon.setCurrentHealth(state.wasFull()
                        ? pokemon.getMaxHealth()
                        : Math.min(state.current(), pokemon.getMaxHealth())));

        // The end handler drops this battle's registration so its EV objects stop reading as
        // illegal once the battle is over.
        battle.getOnEndHandlers().add(ended -> {
            clearBattle(ended);
            return Unit.INSTANCE;
        });
        CobbleCoop.LOGGER.info(
                "Exposed {} battle EVs in all six stats for {} trainer Pokemon in battle {}.",
                ILLEGAL_STAT_EV,
                protectedEvs.size(),
                battle.getBattleId()
        );
    }

    public static boolean isIllegalView(EVs evs) {
        return evs != null && ILLEGAL_EV_VIEWS.contains(evs);
    }

    static int displayedTotal(Pokemon pokemon) {
        // A registered EV object totals 252 × 6 = 1512; any other returns its real total.
        return isIllegalView(pokemon.getEvs()) ? ILLEGAL_STAT_EV * 6 : pokemon.getEvs().total();
    }

    private static boolean isProtected(PokemonBattle battle, EVs evs) {
        // The lock spans both the lookup and the membership test.
        synchronized (PROTECTED_BATTLE_EVS) {
            Set<EVs> protectedEvs = PROTECTED_BATTLE_EVS.get(battle);
            return protectedEvs != null && protectedEvs.contains(evs);
        }
    }

    public static void forgetBattle(PokemonBattle battle) {
        clearBattle(battle);
    }

    /**
     * Keeps only battles whose id the predicate accepts, dropping entries whose weak key has
     * cleared as well. Their EV objects are collected under the lock and removed from the view set
     * after it is released; a null predicate changes nothing.
     */
    public static void retainBattles(Predicate<UUID> activeBattle) {
        if (activeBattle == null) {
            return;
        }
        Set<EVs> stale = Collections.newSetFromMap(new IdentityHashMap<>());
        synchronized (PROTECTED_BATTLE_EVS) {
            PROTECTED_BATTLE_EVS.entrySet().removeIf(entry -> {
                PokemonBattle battle = entry.getKey();
                boolean obsolete = battle == null || !activeBattle.test(battle.getBattleId());
                if (obsolete && entry.getValue() != null) {
                    stale.addAll(entry.getValue());
                }
                return obsolete;
            });
        }
        ILLEGAL_EV_VIEWS.removeAll(stale);
    }

    /**
     * A null battle or one never registered is ignored; otherwise the entry is removed under the
     * map lock and its EV objects leave the view set.
     */
    private static void clearBattle(PokemonBattle battle) {
        if (battle == null) {
            return;
        }
        Set<EVs> removed;
        synchronized (PROTECTED_BATTLE_EVS) {
            removed = PROTECTED_BATTLE_EVS.remove(battle);
        }
        if (removed != null) {
            ILLEGAL_EV_VIEWS.removeAll(removed);
        }
    }

    private record HealthState(int current, boolean wasFull) {
    }
}
