/*
 * Marks Pokemon entities that take part in co-op battles with a tag made from the battle UUID, so
 * leftovers can be found after the battle ends or the server restarts. Entities get the tag when
 * they are sent out or loaded, or through markExisting. cleanup discards every entity carrying one
 * battle's tag. Any loaded or swept entity that carries a battle tag but is not in a co-op battle
 * known to CoopSessionManager is discarded.
 */
package com.dorribex.cobblecoop.core;

import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.platform.CoopPlatforms;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Tags Pokemon entities that belong to a co-op battle and removes tagged entities once their
 * battle ends or is no longer active.
 */
final class CoopBattleEntities {
    /**
     * A tag is this prefix followed by the battle UUID's string form; battleIdFromTag reverses the
     * mapping.
     */
    private static final String TAG_PREFIX = "cobblecoop_battle_pokemon_";

    private CoopBattleEntities() {
    }

    static void register() {
        CoopPlatforms.get().registerEntityLoad((entity, level) -> inspectLoaded(entity));
        CobblemonEvents.POKEMON_SENT_POST.subscribe(event -> inspectLoaded(event.getPokemonEntity()));
        // Once the server has started, every entity already in a level is inspected, which removes
        // tagged entities that were saved while a battle was still running.
        CoopPlatforms.get().registerServerStarted(CoopBattleEntities::sweepOrphans);
    }

    /**
     * Walks every entity in every level and tags only those whose current battle id equals
     * battleId.
     */
    static void markExisting(MinecraftServer server, UUID battleId) {
        if (server == null || battleId == null) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof PokemonEntity pokemonEntity && battleId.equals(pokemonEntity.getBattleId())) {
                    pokemonEntity.addTag(battleTag(battleId));
                }
            }
        }
    }

    /**
     * Matches by tag rather than by current battle id, so entities tagged earlier are removed even
     * if getBattleId no longer returns this battle.
     */
    static void cleanup(MinecraftServer server, UUID battleId) {
        if (server == null || battleId == null) {
            return;
        }
        String tag = battleTag(battleId);
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof PokemonEntity pokemonEntity && pokemonEntity.getTags().contains(tag)) {
                    pokemonEntity.discard();
                }
            }
        }
    }

    private static void inspectLoaded(Entity entity) {
        if (!(entity instanceof PokemonEntity pokemonEntity)) {
            return;
        }
        UUID battleId = pokemonEntity.getBattleId();
        // An entity still in an active co-op battle is tagged, or tagged again, and kept.
        if (battleId != null && CoopSessionManager.isCoopBattle(battleId)) {
            pokemonEntity.addTag(battleTag(battleId));
            return;
        }
        // Any other entity with a valid battle tag, whatever battle it names, counts as an orphan
        // and is discarded.
        if (hasBattleTag(pokemonEntity)) {
            pokemonEntity.discard();
            CobbleCoop.LOGGER.info("Removed a persisted Pokemon entity left by an inactive co-op battle.");
        }
    }

    private static void sweepOrphans(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                inspectLoaded(entity);
            }
        }
    }

    private static boolean hasBattleTag(PokemonEntity entity) {
        return entity.getTags().stream().anyMatch(tag -> battleIdFromTag(tag) != null);
    }

    static String battleTag(UUID battleId) {
        return TAG_PREFIX + battleId;
    }

    /**
     * Returns null when the prefix is missing or the suffix is not a valid UUID, so hasBattleTag
     * ignores tags that merely share the prefix.
     */
    static UUID battleIdFromTag(String tag) {
        if (tag == null || !tag.startsWith(TAG_PREFIX)) {
            return null;
        }
        try {
            return UUID.fromString(tag.substring(TAG_PREFIX.length()));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
