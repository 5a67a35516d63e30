/*
 * Carries each selected AI Pokémon's role, weather archetype, preferred field move and
 * win-condition flag from team selection into battle scoring. register stores an intent in
 * PENDING, keyed by Pokémon UUID. bind later removes the roster's pending entries and files them
 * under the battle id in a BattleIntents, which can also be looked up by species. The scoring
 * helpers turn an intent into additive weights for moves, items, gimmicks and switches. The public
 * helpers read only pending intents, while the package-private battle-scoped ones try the battle
 * binding first. Both maps are size-capped and access-ordered, and every access to them goes
 * through methods synchronized on the class.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

/// Keeps the AI team's build intents from team selection through battle.
public final class CompetitiveBattleIntent {
    /**
     * Caps for the two maps. Because bounded keeps access order, going past a cap silently drops
     * the least recently used entry; for example, the 2049th pending registration evicts the
     * intent touched longest ago.
     */
    private static final int MAX_PENDING = 2048;
    private static final int MAX_BATTLES = 256;
    private static final Map<UUID, PendingIntent> PENDING = bounded(MAX_PENDING);
    private static final Map<UUID, BattleIntents> BATTLES = bounded(MAX_BATTLES);

    private CompetitiveBattleIntent() {
    }

    /// Records intent for a selected Pokémon until its battle is bound.
    public static void register(
        Pokemon pokemon,
        String role,
        String archetype,
        String preferredFieldMove,
        boolean winCondition
    ) {
        if (pokemon == null) {
            return;
        }
        // Role and archetype are lowercased and stripped of underscores, so "PHYSICAL_ATTACKER"
        // becomes "physicalattacker", the form the scoring switches compare against. The field
        // move goes through DoublesMoveRoles.normalize so it compares equal to moves normalized
        // the same way.
        register(
            pokemon.getUuid(),
            species(pokemon),
            new Intent(normalize(role), normalize(archetype),
                DoublesMoveRoles.normalize(preferredFieldMove), winCondition)
        );
    }

    static synchronized void register(UUID pokemonId, String speciesId, Intent intent) {
        if (pokemonId == null || intent == null) {
            return;
        }
        // A later registration for the same UUID replaces the earlier one. A null species is
        // stored as blank, and bindRegistered later fills it from the roster.
        PENDING.put(pokemonId, new PendingIntent(normalizeSpecies(speciesId), intent));
    }

    /// Moves the pending intents of a battle roster into a battle-scoped binding.
    public static void bind(UUID battleId, Iterable<Pokemon> battlePokemon) {
        if (battleId == null || battlePokemon == null) {
            return;
        }
        // Null roster entries are skipped. Insertion order is kept, so when several Pokémon share
        // a species, the species key binds to the first of them that has a pending intent.
        Map<UUID, String> speciesByPokemon = new LinkedHashMap<>();
        for (Pokemon pokemon : battlePokemon) {
            if (pokemon != null) {
                speciesByPokemon.put(pokemon.getUuid(), species(pokemon));
            }
        }
        bindRegistered(battleId, speciesByPokemon);
    }

    static synchronized void bindRegistered(UUID battleId, Map<UUID, String> speciesByPokemon) {
        if (battleId == null || speciesByPokemon == null || speciesByPokemon.isEmpty()) {
            return;
        }
        // Builds a fresh binding from only those roster members that still have a pending intent,
        // removing each one from PENDING as it goes. The pending species is preferred, and the
        // roster's species fills in when it is blank.
        BattleIntents intents = new BattleIntents();
        for (Map.Entry<UUID, String> entry : speciesByPokemon.entrySet()) {
            PendingIntent pending = PENDING.remove(entry.getKey());
            if (pending != null) {
                intents.add(
                    entry.getKey(),
                    pending.speciesId().isBlank() ? normalizeSpecies(entry.getValue()) : pending.speciesId(),
                    pending.intent()
                );
            }
        }
        // If no roster member had a pending intent, nothing is stored and any earlier binding for
        // this battle id stays. Otherwise the new binding replaces it.
        if (!intents.isEmpty()) {
            BATTLES.put(battleId, intents);
        }
    }

    /// Exposes only the immutable intent of a registered selected Pokémon.
    public static synchronized Optional<Intent> of(Pokemon pokemon) {
        if (pokemon == null) {
            return Optional.empty();
        }
        // Only PENDING is consulted, so once bind has moved a Pokémon's intent into a battle, this
        // returns empty for that Pokémon.
        PendingIntent intent = PENDING.get(pokemon.getUuid());
        return intent == null ? Optional.empty() : Optional.of(intent.intent());
    }

    /// Pending intent by Pokémon UUID.
    public static synchronized Optional<Intent> of(UUID pokemonId) {
        PendingIntent intent = pokemonId == null ? null : PENDING.get(pokemonId);
        return intent == null ? Optional.empty() : Optional.of(intent.intent());
    }

    /// Resolves intent from the battle binding (UUID, then species), falling
    /// back to the pending intent of the exact UUID.
    static synchronized Optional<Intent> of(UUID battleId, UUID pokemonId, String speciesId) {
        // A missing or evicted battle binding skips straight to the pending lookup. The species is
        // normalized here the same way it was when the binding was built.
        BattleIntents intents = battleId == null ? null : BATTLES.get(battleId);
        if (intents != null) {
            Intent resolved = intents.resolve(pokemonId, normalizeSpecies(speciesId));
            if (resolved != null) {
                return Optional.of(resolved);
            }
        }

        // Only an exact, unconsumed selected identity may still be used.
        PendingIntent pending = pokemonId == null ? null : PENDING.get(pokemonId);
        return pending == null ? Optional.empty() : Optional.of(pending.intent());
    }

    /// Discards one unconsumed selected identity.
    public static synchronized void forget(UUID pokemonId) {
        if (pokemonId != null) {
            PENDING.remove(pokemonId);
        }
    }

    /// Removes the pending intents of the given Pokémon.
    /// Existing battle bindings are untouched.
    public static synchronized void discard(Iterable<Pokemon> pokemon) {
        if (pokemon == null) {
            return;
        }
        for (Pokemon entry : pokemon) {
            if (entry != null) {
                PENDING.remove(entry.getUuid());
            }
        }
    }

    public static synchronized void forgetBattle(UUID battleId) {
        if (battleId != null) {
            // Drops only the battle binding; pending intents are left alone.
            BATTLES.remove(battleId);
        }
    }

    public static synchronized void clear() {
        PENDING.clear();
        BATTLES.clear();
    }

    static synchronized void retainBattles(Predicate<UUID> activeBattle) {
        // Removes every binding whose battle id the predicate rejects. PENDING is not pruned here.
        BATTLES.keySet().removeIf(id -> !activeBattle.test(id));
    }

    static synchronized int pendingCount() {
        return PENDING.size();
    }

    static synchronized int battleCount() {
        return BATTLES.size();
    }

    /// Move adjustment from a Pokémon's pending intent.
    public static double buildMoveAdjustment(
        Pokemon pokemon,
        DoublesMoveRoles.Role moveRole,
        String moveName
    ) {
        // A null Pokémon scores 0. Otherwise a missing pending intent falls back to Intent.NONE,
        // whose blank fields match no case and add nothing.
        return pokemon == null ? 0D : moveAdjustment(of(pokemon).orElse(Intent.NONE), moveRole, moveName);
    }

    /// Battle-scoped move adjustment.
    static double moveAdjustment(
        UUID battleId,
        Pokemon pokemon,
        DoublesMoveRoles.Role moveRole,
        String moveName
    ) {
        // Same scoring as buildMoveAdjustment, but the intent is resolved through the battle
        // binding, so it still applies after bind has consumed the pending entry.
        Intent intent = pokemon == null
            ? Intent.NONE
            : of(battleId, pokemon.getUuid(), species(pokemon)).orElse(Intent.NONE);
        return moveAdjustment(intent, moveRole, moveName);
    }

    /// Item weight derived from role and weather archetype.
    public static double itemAdjustment(Pokemon pokemon, String itemName) {
        // The role and weather bonuses add independently. For example, a "cleaner" with a "rain"
        // archetype holding an item normalized to "damprock" scores 0 + 3 = 3, while with
        // "lifeorb" it scores 2.5 + 0. Only pending intents are read, so an already bound Pokémon
        // scores 0.
        Intent intent = of(pokemon).orElse(Intent.NONE);
        String item = DoublesMoveRoles.normalize(itemName);
        double role = switch (intent.role()) {
            case "cleaner" -> SetMatcher.contains(item, "lifeorb", "choiceband", "choicespecs",
                "choicescarf", "expertbelt", "focussash") ? 2.5D : 0D;
            case "anchor" -> SetMatcher.contains(item, "leftovers", "sitrusberry", "assaultvest", "rockyhelmet") ? 2.25D : 0D;
            case "support", "setter" -> SetMatcher.contains(item, "sitrusberry", "lightclay", "covertcloak", "safetygoggles", "focussash") ? 2D : 0D;
            default -> 0D;
        };
        double weather = switch (intent.archetype()) {
            case "rain" -> "damprock".equals(item) ? 3D : 0D;
            case "sun" -> "heatrock".equals(item) ? 3D : 0D;
            case "sand" -> "smoothrock".equals(item) ? 3D : 0D;
            case "snow" -> "icyrock".equals(item) ? 3D : 0D;
            default -> 0D;
        };
        return role + weather;
    }

    /// Gimmick weight from win condition and role.
    public static double mechanicAdjustment(Pokemon pokemon) {
        Intent intent = of(pokemon).orElse(Intent.NONE);
        // The win condition adds 18 and the role adds between -4 and 9. A win-condition cleaner
        // scores 27, and a support without a win condition gets a negative weight of -4.
        double objective = intent.winCondition() ? 18D : 0D;
        double tool = switch (intent.role()) {
            case "cleaner" -> 9D;
            case "physicalattacker", "specialattacker" -> 5D;
            case "anchor" -> 2D;
            case "support", "setter" -> -4D;
            default -> 0D;
        };
        return objective + tool;
    }

    /// Small switch bonus for win conditions and setters.
    static double switchAdjustment(UUID battleId, Pokemon trigger, double repeat) {
        Intent intent = trigger == null
            ? Intent.NONE
            : of(battleId, trigger.getUuid(), species(trigger)).orElse(Intent.NONE);
        // The win-condition check runs first and applies even to setters. With repeat 0.22, a win
        // condition gets 2.25 while a plain setter gets 0, because its strict threshold is 0.25.
        // Above 0.25 a setter gets 1.
        if (intent.winCondition() && repeat > 0.2D) {
            return 2.25D;
        }
        return "setter".equals(intent.role()) && repeat > 0.25D ? 1D : 0D;
    }

    private static double moveAdjustment(
        Intent intent,
        DoublesMoveRoles.Role moveRole,
        String moveName
    ) {
        String move = DoublesMoveRoles.normalize(moveName);
        double value = 0D;
        // The blank check stops an intent without a preferred move from matching a move whose
        // normalized name is empty. Example: a cleaner whose preferred field move is this ATTACK
        // move scores 6 + 2.5 = 8.5, and the same cleaner on any non-ATTACK move gets -0.5.
        if (!intent.preferredFieldMove().isBlank() && intent.preferredFieldMove().equals(move)) {
            value += 6D;
        }
        value += switch (intent.role()) {
            case "cleaner" -> moveRole == DoublesMoveRoles.Role.ATTACK ? 2.5D : -0.5D;
            case "anchor" -> switch (moveRole) {
                case PROTECTION, ALLY_HEAL, DISRUPTION -> 1.5D;
                default -> 0D;
            };
            case "setter" -> moveRole == DoublesMoveRoles.Role.SPEED_CONTROL
                || moveRole == DoublesMoveRoles.Role.FIELD_CONTROL ? 3D : 0D;
            case "physicalattacker", "specialattacker" -> moveRole == DoublesMoveRoles.Role.ATTACK ? 1.5D : 0D;
            case "support" -> switch (moveRole) {
                case ALLY_POWER, ALLY_HEAL, REDIRECTION, TEAM_GUARD, DISRUPTION -> 2.75D;
                default -> 0D;
            };
            default -> 0D;
        };
        return value;
    }

    private static String species(Pokemon pokemon) {
        // Uses the string form of the species resource identifier, or blank when the Pokémon or
        // its species is null. Blank species are never used as lookup keys.
        return pokemon != null && pokemon.getSpecies() != null
            ? pokemon.getSpecies().getResourceIdentifier().toString()
            : "";
    }

    private static String normalize(String value) {
        // Used for role and archetype. Species use normalizeSpecies instead, which keeps
        // underscores and trims surrounding whitespace.
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replace("_", "");
    }

    private static String normalizeSpecies(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT).trim();
    }

    private static <K, V> Map<K, V> bounded(int maximum) {
        // Shared factory for the size-capped, access-ordered maps. Eviction happens right after
        // the insert that pushes the size past maximum.
        return new LinkedHashMap<>(128, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maximum;
            }
        };
    }

    /// Membership check over a fixed list of normalized names.
    private static final class SetMatcher {
        static boolean contains(String value, String... candidates) {
            // Exact equality against the listed names. A null value matches nothing.
            return Arrays.asList(candidates).contains(value);
        }
    }

    /**
     * Keeps the species with the pending intent so bindRegistered can index it even when the
     * roster supplies a blank species.
     */
    private record PendingIntent(String speciesId, Intent intent) {
    }

    /**
     * One battle's intents, indexed by Pokémon UUID and, as a fallback, by normalized species. The
     * class is not synchronized itself; it is touched only inside the outer class's synchronized
     * methods.
     */
    private static final class BattleIntents {
        private final Map<UUID, Intent> byPokemon = new LinkedHashMap<>();
        private final Map<String, Intent> bySpecies = new LinkedHashMap<>();

        void add(UUID pokemonId, String speciesId, Intent intent) {
            // A repeated UUID overwrites its earlier intent.
            byPokemon.put(pokemonId, intent);
            // Species is a fallback key; the first registered intent wins.
            if (!speciesId.isBlank()) {
                bySpecies.putIfAbsent(speciesId, intent);
            }
        }

        /**
         * Returns null when neither key matches. A blank species never matches.
         */
        Intent resolve(UUID pokemonId, String speciesId) {
            Intent exact = pokemonId == null ? null : byPokemon.get(pokemonId);
            if (exact != null) {
                return exact;
            }
            Intent bySpeciesIntent = speciesId.isBlank() ? null : bySpecies.get(speciesId);
            // A species match is bound to the UUID so later lookups are exact.
            if (bySpeciesIntent != null && pokemonId != null) {
                byPokemon.put(pokemonId, bySpeciesIntent);
            }
            return bySpeciesIntent;
        }

        boolean isEmpty() {
            // Checking byPokemon alone is enough, because add always fills it, even when the
            // species is blank.
            return byPokemon.isEmpty();
        }
    }

    /**
     * Immutable scoring inputs. Role and archetype are expected in normalized form, since the
     * scoring switches compare against lowercase strings without underscores.
     */
    public record Intent(
        String role,
        String archetype,
        String preferredFieldMove,
        boolean winCondition
    ) {
        /**
         * Neutral intent. Its blank strings fall to every switch's default and it has no win
         * condition, so every adjustment computed from it is 0.
         */
        private static final Intent NONE = new Intent("", "", "", false);
    }
}
