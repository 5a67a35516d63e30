/*
 * Turns a publicly revealed roster entry (species name and level) into an estimated stat profile:
 * its types plus neutral-nature stats computed from base stats at a level clamped to 1..100.
 * resolve normalizes the name and checks a bounded, access-ordered cache. On a miss it tries the
 * species found by exact name, then scans every implemented species for a matching form id, and
 * finally falls back to the species whose base id is the longest prefix of the name. Results are
 * cached per normalized name and clamped level, and empty results are cached too. The first
 * resolve subscribes to the species registry's observable so that any reload clears the whole
 * cache.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.reactive.ObservableSubscription;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

final class CompetitivePublicSpecies {

    /**
     * Cache cap: once a put makes the map hold 513 entries, the least recently accessed entry is
     * evicted.
     */
    private static final int MAX_CACHE_ENTRIES = 512;

    /**
     * The third constructor argument true makes this map access-ordered, so get moves an entry to
     * the end and removeEldestEntry drops the least recently used one. LinkedHashMap is not
     * thread-safe, so every read, write and clear is done inside synchronized (CACHE).
     */
    private static final Map<CacheKey, Optional<Profile>> CACHE =
        new LinkedHashMap<>(64, .75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<CacheKey, Optional<Profile>> eldest) {
                return size() > MAX_CACHE_ENTRIES;
            }
        };

    /**
     * volatile so that the unlocked null check in ensureReloadSubscription sees a subscription
     * published by another thread.
     */
    private static volatile ObservableSubscription<PokemonSpecies> reloadSubscription;

    private CompetitivePublicSpecies() {}

    /**
     * A null entry or a blank species returns empty without touching the cache. The key holds the
     * clamped level, so levels 0 and 1 (or 100 and 150) share one entry.
     */
    static Optional<Profile> resolve(PublicBattleState.PublicRosterEntry entry) {
        if (entry == null || entry.species().isBlank()) return Optional.empty();
        ensureReloadSubscription();
        CacheKey key = new CacheKey(
            DoublesMoveRoles.normalize(entry.species()),
            boundedLevel(entry.level())
        );
        synchronized (CACHE) {
            Optional<Profile> cached = CACHE.get(key);
            if (cached != null) return cached;
        }
        // The lock is released while resolving, so two threads that miss the same key may both
        // compute it; the later put simply overwrites with an equivalent value.
        Optional<Profile> resolved = resolveUncached(entry);
        synchronized (CACHE) {
            CACHE.put(key, resolved);
        }
        return resolved;
    }

    /**
     * Profile of the species' standard form, labelled with the species' own showdown id rather
     * than a requested name.
     */
    static Profile profile(Species species, int level) {
        return profile(species, species.getStandardForm(), species.showdownId(), level);
    }

    private static Optional<Profile> resolveUncached(
        PublicBattleState.PublicRosterEntry entry
    ) {
        String id = DoublesMoveRoles.normalize(entry.species());
        // The lookup uses the raw name, while the form matching below uses the normalized id.
        Species exact = PokemonSpecies.getByName(entry.species());
        if (exact != null) {
            FormData form = publicForm(exact, id);
            if (form != null) {
                return Optional.of(profile(exact, form, id, entry.level()));
            }
            // The name found a species but none of its forms matched, so its standard form is used
            // only when the id is exactly its base id; otherwise the full scan below runs.
            if (baseMatches(exact, id)) {
                return Optional.of(profile(exact, entry.level()));
            }
        }

        Species bestBase = null;
        int bestBaseLength = -1;
        // The first species with a matching form returns at once. Meanwhile the species whose base
        // id is the longest prefix of id is remembered; for id "abcxyz", base ids "ab" and "abc"
        // both prefix it and "abc" wins.
        for (Species species : PokemonSpecies.getImplemented()) {
            FormData form = publicForm(species, id);
            if (form != null) {
                return Optional.of(profile(species, form, id, entry.level()));
            }
            String base = baseId(species);
            if (id.startsWith(base) && base.length() > bestBaseLength) {
                bestBase = species;
                bestBaseLength = base.length();
            }
        }
        return bestBase == null
            ? Optional.empty()
            : Optional.of(profile(bestBase, entry.level()));
    }

    /**
     * Types and base stats come from the chosen form, and a missing base stat counts as 1. The
     * level is clamped here as well, because profile(Species, int) passes the caller's raw level.
     */
    private static Profile profile(
        Species species, FormData data, String id, int level
    ) {
        List<String> types = new ArrayList<>(2);
        types.add(data.getPrimaryType().getName());
        if (data.getSecondaryType() != null)
            types.add(data.getSecondaryType().getName());
        int bounded = boundedLevel(level);
        return new Profile(
            id,
            List.copyOf(types),
            bounded,
            neutralHp(data.getBaseStats().getOrDefault(Stats.HP, 1), bounded),
            neutralStat(data.getBaseStats().getOrDefault(Stats.ATTACK, 1), bounded),
            neutralStat(data.getBaseStats().getOrDefault(Stats.DEFENCE, 1), bounded),
            neutralStat(
                data.getBaseStats().getOrDefault(Stats.SPECIAL_ATTACK, 1), bounded
            ),
            neutralStat(
                data.getBaseStats().getOrDefault(Stats.SPECIAL_DEFENCE, 1), bounded
            ),
            neutralStat(data.getBaseStats().getOrDefault(Stats.SPEED, 1), bounded)
        );
    }

    /**
     * Returns the standard form when id equals the species' base id, otherwise the first form
     * whose ids match, or null when none do.
     */
    private static FormData publicForm(Species species, String id) {
        String base = baseId(species);
        if (id.equals(base)) return species.getStandardForm();
        for (FormData form : species.getForms()) {
            if (matchesFormId(
                id, base,
                DoublesMoveRoles.normalize(form.showdownId()),
                DoublesMoveRoles.normalize(form.formOnlyShowdownId())
            )) return form;
        }
        return null;
    }

    /**
     * Normalizes all four inputs itself, so callers may pass raw strings. It matches when the id
     * equals the form's showdown id, or when the id equals base id plus a non-blank form-only
     * suffix; for example, base "abc" with suffix "xyz" matches "abcxyz". The blank check stops a
     * form without a suffix from matching the bare base id.
     */
    static boolean matchesFormId(
        String id, String baseId, String showdownId, String formOnlyShowdownId
    ) {
        String normalizedId = DoublesMoveRoles.normalize(id);
        String normalizedBase = DoublesMoveRoles.normalize(baseId);
        String normalizedShowdown = DoublesMoveRoles.normalize(showdownId);
        String normalizedFormOnly = DoublesMoveRoles.normalize(formOnlyShowdownId);
        return normalizedId.equals(normalizedShowdown)
            || !normalizedFormOnly.isBlank()
                && normalizedId.equals(normalizedBase + normalizedFormOnly);
    }

    private static boolean baseMatches(Species species, String id) {
        return id.equals(baseId(species));
    }

    /**
     * Prefers the normalized showdown id, then the display name, then the resource identifier
     * path.
     */
    private static String baseId(Species species) {
        String showdown = DoublesMoveRoles.normalize(species.showdownId());
        String name = DoublesMoveRoles.normalize(species.getName());
        String path = DoublesMoveRoles.normalize(
            species.getResourceIdentifier().getPath()
        );
        if (!showdown.isBlank()) return showdown;
        return !name.isBlank() ? name : path;
    }

    /**
     * Clamps to 1..100; for example, 0 becomes 1 and 250 becomes 100.
     */
    private static int boundedLevel(int level) {
        return Math.max(1, Math.min(100, level));
    }

    private static void clearCache() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    /**
     * Double-checked locking creates the subscription once per class. Its callback ignores the
     * species it receives and clears the entire cache.
     */
    private static void ensureReloadSubscription() {
        if (reloadSubscription != null) return;
        synchronized (CompetitivePublicSpecies.class) {
            if (reloadSubscription == null) {
                reloadSubscription = PokemonSpecies.INSTANCE.getObservable().subscribe(
                    species -> clearCache()
                );
            }
        }
    }

    // Neutral-nature estimate with 31 IVs and 84 EVs (21 after the /4).
    private static int neutralHp(int base, int level) {
        // Worked example: base 100 at level 50 gives floor(252 * 50 / 100) = 126, then 126 + 50 +
        // 10 = 186.
        return (int) Math.floor((2.0 * base + 31.0 + 21.0) * level / 100.0)
            + level + 10;
    }

    private static int neutralStat(int base, int level) {
        // Same scaling as HP but with +5; base 100 at level 50 gives 126 + 5 = 131.
        return (int) Math.floor((2.0 * base + 31.0 + 21.0) * level / 100.0) + 5;
    }

    record Profile(
        String species, List<String> types, int level,
        int hp, int attack, int defence,
        int specialAttack, int specialDefence, int speed
    ) {
        /**
         * HP times the matching defence; for example, hp 186 against special defence 131 gives
         * 24366.
         */
        double bulk(boolean special) {
            return (double) hp * (special ? specialDefence : defence);
        }

        /**
         * Any stat not listed, HP included, returns hp.
         */
        int stat(Stat stat) {
            if (stat == Stats.ATTACK) return attack;
            if (stat == Stats.DEFENCE) return defence;
            if (stat == Stats.SPECIAL_ATTACK) return specialAttack;
            if (stat == Stats.SPECIAL_DEFENCE) return specialDefence;
            if (stat == Stats.SPEED) return speed;
            return hp;
        }
    }

    /**
     * Holds the normalized species and the clamped level; record equality lets it serve as a map
     * key.
     */
    private record CacheKey(String species, int level) {}
}
