/*
 * When a co-op battle starts with the trainer ability randomizer not OFF, records the UUIDs of the
 * trainer-side Pokémon under the battle id. Each send-out is checked against that record, and the
 * first time a recorded Pokémon is sent out, a styled chat line naming it and its ability goes to
 * every actor that has a player. Entries leave BATTLES when their battle ends, when a later battle
 * is tracked and theirs is gone from the registry, and when the server stops.
 */
package com.dorribex.cobblecoop.core;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.core.model.HandicapSettings;
import com.dorribex.cobblecoop.platform.CoopPlatforms;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Announces a randomized trainer Pokémon's real ability when it first enters battle play. */
final class RandomizerBattleMessages {

    /**
     * Keyed by battle id; written by start tracking, end handlers and the stop hook, and read on
     * every send-out.
     */
    private static final Map<UUID, BattleAnnouncements> BATTLES = new ConcurrentHashMap<>();

    private RandomizerBattleMessages() {
    }

    static void register() {
        // Runs at the lowest priority and skips canceled starts.
        CobblemonEvents.BATTLE_STARTED_PRE.subscribe(Priority.LOWEST, event -> {
            if (!event.isCanceled()) {
                trackAbilities(event.getBattle());
            }
        });
        CobblemonEvents.POKEMON_SENT_POST.subscribe(event -> announceIfFirstSendOut(event.getPokemonEntity()));
        CoopPlatforms.get().registerServerStopping(server -> BATTLES.clear());
    }

    private static void trackAbilities(PokemonBattle battle) {
        CoopBattleLaunchContext.Context context = CoopBattleLaunchContext.current();
        // No launch context, or a randomizer set to OFF, tracks nothing.
        if (context == null
                || context.handicaps().trainerAbilityRandomizer() == HandicapSettings.TrainerDataRandomizer.OFF) {
            return;
        }

        Set<UUID> randomizedIds = new HashSet<>();
        for (BattleActor actor : battle.getActors()) {
            if (!context.isTrainer(actor.getUuid())) {
                continue;
            }
            for (BattlePokemon battlePokemon : actor.getPokemonList()) {
                randomizedIds.add(battlePokemon.getEffectedPokemon().getUuid());
            }
        }

        // With no trainer Pokémon found the battle is not tracked, so its send-outs produce no
        // messages.
        if (randomizedIds.isEmpty()) {
            CobbleCoop.LOGGER.warn(
                    "Could not track randomized abilities: battle {} had no matching trainer Pokemon.",
                    battle.getBattleId()
            );
            return;
        }

        // Discard entries for battles that are no longer registered before adding this one.
        BATTLES.keySet().removeIf(battleId -> BattleRegistry.getBattle(battleId) == null);
        // Set.copyOf stores an immutable copy of the gathered ids.
        BATTLES.put(battle.getBattleId(), new BattleAnnouncements(Set.copyOf(randomizedIds)));
        // Removal on battle end keeps the map from holding finished battles.
        battle.getOnEndHandlers().add(ended -> {
            BATTLES.remove(ended.getBattleId());
            return Unit.INSTANCE;
        });
    }

    private static void announceIfFirstSendOut(PokemonEntity pokemonEntity) {
        UUID battleId = pokemonEntity.getBattleId();
        // Entities outside a battle carry no battle id, and untracked battles have no entry; both
        // are ignored.
        BattleAnnouncements announcements = battleId == null ? null : BATTLES.get(battleId);
        if (announcements == null) {
            return;
        }

        Pokemon pokemon = pokemonEntity.getPokemon();
        UUID pokemonId = pokemon.getUuid();
        if (!markFirstAnnouncement(announcements.randomizedPokemonIds, announcements.announcedPokemonIds, pokemonId)) {
            return;
        }

        // The message is dropped if the battle has left the registry, though the Pokémon stays
        // marked as announced.
        PokemonBattle battle = BattleRegistry.getBattle(battleId);
        if (battle != null) {
            announceToPlayers(battle, abilityMessage(pokemon));
        }
    }

    /**
     * Returns true only for a tracked id seen for the first time, since Set.add returns false on a
     * repeat: for tracked X the first call gives true and later calls false, while an untracked id
     * gives false and short-circuit evaluation keeps it from being recorded.
     */
    static boolean markFirstAnnouncement(
            Set<UUID> randomizedPokemonIds,
            Set<UUID> announcedPokemonIds,
            UUID pokemonId
    ) {
        return randomizedPokemonIds.contains(pokemonId) && announcedPokemonIds.add(pokemonId);
    }

    private static Component abilityMessage(Pokemon pokemon) {
        MutableComponent species = pokemon.getDisplayName(false)
                .copy()
                .withStyle(ChatFormatting.YELLOW);
        // The ability template's display name is used as a translation key, so each client renders
        // it in its own language.
        MutableComponent ability = Component.translatable(pokemon.getAbility().getTemplate().getDisplayName())
                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD);
        return Component.translatable("cobblecoop.battle.randomizer.label")
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD)
                .append(Component.literal(" "))
                .append(Component.translatable("cobblecoop.battle.randomizer.ability", species, ability)
                        .withStyle(ChatFormatting.GRAY));
    }

    private static void announceToPlayers(PokemonBattle battle, Component message) {
        for (BattleActor actor : battle.getActors()) {
            // Only actors with at least one player UUID are messaged, so sides without players get
            // nothing.
            if (actor.getPlayerUUIDs().iterator().hasNext()) {
                actor.sendMessage(message);
            }
        }
    }

    private static final class BattleAnnouncements {
        private final Set<UUID> randomizedPokemonIds;
        /**
         * Grows by one id on each first send-out of a tracked Pokémon.
         */
        private final Set<UUID> announcedPokemonIds = ConcurrentHashMap.newKeySet();

        private BattleAnnouncements(Set<UUID> randomizedPokemonIds) {
            this.randomizedPokemonIds = randomizedPokemonIds;
        }
    }
}
