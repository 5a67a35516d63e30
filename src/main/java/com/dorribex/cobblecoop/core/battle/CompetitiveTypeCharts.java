/*
 * Resolves type effectiveness for one attacking type against one defending type, normalizing ids
 * with RuleIds.showdown and caching each pair. Registered providers are tried in list order. Newly
 * registered ones go first, while the MegaShowdown provider added at class load stays behind them.
 * A provider that throws, or returns a negative or non-finite value, is skipped with a one-time
 * warning. When no provider answers, the built-in chart decides, and an attacking type missing
 * from it counts as neutral. Registering a provider clears the cache and warning sets so its
 * answers take effect.
 */
package com.dorribex.cobblecoop.core.battle;

import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.compat.megashowdown.MegaShowdownIntegration;
import com.dorribex.cobblecoop.core.rules.RuleIds;
import com.dorribex.cobblecoop.core.rules.TypeChartProvider;

import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CompetitiveTypeCharts {

    /**
     * Copy-on-write lets resolve iterate a snapshot while register inserts.
     */
    private static final List<TypeChartProvider> PROVIDERS = new CopyOnWriteArrayList<>();
    /**
     * These sets record ids and provider names already logged, so each warning appears once until
     * invalidate.
     */
    private static final Set<String> WARNED_MISSING = ConcurrentHashMap.newKeySet();
    private static final Set<String> WARNED_PROVIDER_FAILURE = ConcurrentHashMap.newKeySet();
    /**
     * Caches resolved multipliers by normalized pair, including fallback results, until invalidate
     * clears it.
     */
    private static final Map<TypePair, Double> CACHE = new ConcurrentHashMap<>();

    /**
     * Each entry lists, space-separated, the defending types the attacker hits for 2×, 0.5× and
     * 0×; every other type takes 1×.
     */
    private static final Map<String, Matchup> BASE = Map.ofEntries(
            entry("normal", "", "rock steel", "ghost"),
            entry("fire", "grass ice bug steel", "fire water rock dragon", ""),
            entry("water", "fire ground rock", "water grass dragon", ""),
            entry("electric", "water flying", "electric grass dragon", "ground"),
            entry("grass", "water ground rock", "fire grass poison flying bug dragon steel", ""),
            entry("ice", "grass ground flying dragon", "fire water ice steel", ""),
            entry("fighting", "normal ice rock dark steel", "poison flying psychic bug fairy", "ghost"),
            entry("poison", "grass fairy", "poison ground rock ghost", "steel"),
            entry("ground", "fire electric poison rock steel", "grass bug", "flying"),
            entry("flying", "grass fighting bug", "electric rock steel", ""),
            entry("psychic", "fighting poison", "psychic steel", "dark"),
            entry("bug", "grass psychic dark", "fire fighting poison flying ghost steel fairy", ""),
            entry("rock", "fire ice flying bug", "fighting ground steel", ""),
            entry("ghost", "psychic ghost", "dark", "normal"),
            entry("dragon", "dragon", "steel", "fairy"),
            entry("dark", "psychic ghost", "fighting dark fairy", ""),
            entry("steel", "ice rock fairy", "fire water electric steel", ""),
            entry("fairy", "fighting dragon dark", "fire poison steel", ""));

    static {
        PROVIDERS.add(MegaShowdownIntegration::customTypeMatchup);
    }

    private CompetitiveTypeCharts() {}

    public static void register(TypeChartProvider provider) {
        // Duplicates are ignored. A new provider goes to the front, so it is consulted before
        // earlier ones and before the built-in chart.
        if (provider != null && !PROVIDERS.contains(provider)) {
            PROVIDERS.add(0, provider);
            invalidate();
        }
    }

    public static void invalidate() {
        // Clearing the warning sets too lets failures and missing types be reported again under
        // the new provider set.
        CACHE.clear();
        WARNED_MISSING.clear();
        WARNED_PROVIDER_FAILURE.clear();
    }

    static double multiplier(String attackType, String targetType) {
        String attacker = RuleIds.showdown(attackType);
        String defender = RuleIds.showdown(targetType);
        TypePair key = new TypePair(attacker, defender);
        // Only normalized ids form the key, so spellings that normalize alike share one entry.
        Double cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        double resolved = resolve(attacker, defender);
        CACHE.put(key, resolved);
        return resolved;
    }

    // Registered providers are consulted first; the built-in chart is the fallback.
    private static double resolve(String attacker, String defender) {
        for (TypeChartProvider provider : PROVIDERS) {
            OptionalDouble value;
            try {
                value = provider.multiplier(attacker, defender);
            } catch (RuntimeException | LinkageError e) {
                String providerName = provider.getClass().getName();
                if (WARNED_PROVIDER_FAILURE.add(providerName)) {
                    CobbleCoop.LOGGER.warn("Competitive type provider {} failed; remaining providers will be used.",
                            providerName, e);
                }
                continue;
            }
            // A null or empty result means the provider has no answer, and the next one is asked.
            if (value != null && value.isPresent()) {
                double multiplier = value.getAsDouble();
                if (Double.isFinite(multiplier) && multiplier >= 0) {
                    return multiplier;
                }
                String providerName = provider.getClass().getName();
                // The ':invalid' suffix keeps this warning separate from the exception warning for
                // the same provider.
                if (WARNED_PROVIDER_FAILURE.add(providerName + ":invalid")) {
                    CobbleCoop.LOGGER.warn("Competitive type provider {} returned invalid effectiveness {}; remaining providers will be used.",
                            providerName, multiplier);
                }
            }
        }
        Matchup matchup = BASE.get(attacker);
        // An attacking type missing from the chart is neutral against everything.
        if (matchup == null) {
            warn(attacker);
            return 1;
        }
        // An unknown defender only triggers a warning; it matches no set and so resolves to 1.
        if (!BASE.containsKey(defender)) {
            warn(defender);
        }
        // Immunity is checked first and weakness second, which decides the result only if a
        // defender appeared in more than one set.
        if (matchup.immune.contains(defender)) {
            return 0;
        }
        if (matchup.strong.contains(defender)) {
            return 2;
        }
        return matchup.resisted.contains(defender) ? 0.5 : 1;
    }

    private static void warn(String typeId) {
        // Blank ids are never logged.
        if (!typeId.isBlank() && WARNED_MISSING.add(typeId)) {
            CobbleCoop.LOGGER.warn("No competitive type chart was provided for '{}'; neutral effectiveness will be used.", typeId);
        }
    }

    private static Map.Entry<String, Matchup> entry(String attacker, String strong, String resisted, String immune) {
        return Map.entry(attacker, new Matchup(words(strong), words(resisted), words(immune)));
    }

    private static Set<String> words(String value) {
        return value.isBlank() ? Set.of() : Set.of(value.split(" "));
    }

    private record Matchup(Set<String> strong, Set<String> resisted, Set<String> immune) {}

    private record TypePair(String attack, String defend) {}
}
