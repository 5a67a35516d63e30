/*
 * Builds, on first access, a cached snapshot of four lists: implemented species, the moves those
 * species can legally learn, every registered move, and the usable abilities, each sorted by
 * identifier or name. The four public getters share one volatile snapshot. A server reload or a
 * server stop sets it to null, so the next getter call rebuilds it from the registries as they
 * stand then. A reload also reloads the Mega Showdown integration and invalidates the competitive
 * type charts.
 */
package com.dorribex.cobblecoop.core;

import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;
import com.dorribex.cobblecoop.compat.megashowdown.MegaShowdownIntegration;
import com.dorribex.cobblecoop.core.battle.CompetitiveTypeCharts;
import com.dorribex.cobblecoop.platform.CoopPlatforms;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Lazily built, sorted snapshots of implemented Cobblemon species, moves and abilities,
 * discarded on every server reload and stop.
 */
public final class CompetitiveContentCatalog {
    /**
     * Null means the snapshot has not been built yet or was invalidated. It is volatile so that a
     * snapshot published under the lock is visible to readers that take the lock-free path.
     */
    private static volatile Snapshot snapshot;

    private CompetitiveContentCatalog() {}

    public static void register() {
        CoopPlatforms.get().registerServerReload("competitive_content_catalog", manager -> {
            clear();
            MegaShowdownIntegration.reload();
            CompetitiveTypeCharts.invalidate();
        });
        CoopPlatforms.get().registerServerStopping(server -> clear());
    }

    public static List<Species> species() {
        return snapshot().species();
    }

    public static List<MoveTemplate> standardMoves() {
        return snapshot().standardMoves();
    }

    public static List<MoveTemplate> allMoves() {
        return snapshot().allMoves();
    }

    public static List<AbilityTemplate> abilities() {
        return snapshot().abilities();
    }

    static void clear() {
        snapshot = null;
    }

    /**
     * Double-checked locking. The unsynchronized read serves the common case. The re-read inside
     * the lock stops two threads that both saw null from building the snapshot twice.
     */
    private static Snapshot snapshot() {
        Snapshot loaded = snapshot;
        if (loaded != null) {
            return loaded;
        }
        synchronized (CompetitiveContentCatalog.class) {
            loaded = snapshot;
            if (loaded == null) {
                // Species are sorted by the string form of their resource identifier, so list
                // order does not depend on registry iteration order.
                List<Species> eligibleSpecies = PokemonSpecies.getImplemented().stream()
                        .filter(Objects::nonNull)
                        .filter(Species::getImplemented)
                        .sorted(Comparator.comparing(species -> species.getResourceIdentifier().toString()))
                        .toList();
                // Gathers legal moves from each eligible species' base learnset and from every
                // form's learnset. distinct drops moves shared between species or forms before
                // sorting by name.
                List<MoveTemplate> eligibleMoves = eligibleSpecies.stream()
                        .flatMap(species -> Stream.concat(
                                Stream.of(species.getMoves()),
                                species.getForms().stream().map(FormData::getMoves)
                        ))
                        .filter(Objects::nonNull)
                        .flatMap(learnset -> learnset.getAllLegalMoves().stream())
                        .distinct()
                        .sorted(Comparator.comparing(MoveTemplate::getName))
                        .toList();
                // Unlike standardMoves, this list also contains moves that no implemented species
                // learns.
                List<MoveTemplate> allMoves = Moves.all().stream()
                        .filter(Objects::nonNull)
                        .sorted(Comparator.comparing(MoveTemplate::getName))
                        .toList();
                List<AbilityTemplate> abilities = Abilities.all().stream()
                        .filter(Objects::nonNull)
                        .filter(ability -> ability != Abilities.INSTANCE.getDUMMY() && !ability.getName().isBlank())
                        .sorted(Comparator.comparing(AbilityTemplate::getName))
                        .toList();
                loaded = new Snapshot(eligibleSpecies, eligibleMoves, allMoves, abilities);
                // Published only after all four lists are complete, so a reader never sees a
                // partially built snapshot.
                snapshot = loaded;
            }
            return loaded;
        }
    }

    private record Snapshot(
            List<Species> species,
            List<MoveTemplate> standardMoves,
            List<MoveTemplate> allMoves,
            List<AbilityTemplate> abilities
    ) {
    }
}
