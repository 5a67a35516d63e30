/*
 * Adapts Mega Showdown's datapack registries and Showdown scripts to the
 * MegaShowdownIntegration.Bridge queries for transformations, G-Max profiles, item lists, Showdown
 * item ids, type matchups, move classification and move effects. Registry-based answers read
 * MegaShowdownDatapackRegister and RegistryLocator components on each call. Script-based answers
 * go through scripts(), which reads each per-platform script map by reflection once and caches it
 * until reload(). Tables derived from those scripts are rebuilt lazily whenever the hash of their
 * source differs from the stored fingerprint. A capability that is missing or unreadable yields
 * empty results and a single warning per capability key.
 */
package com.dorribex.cobblecoop.compat.megashowdown;

import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.CobbleCoop;
import com.github.yajatkaul.mega_showdown.api.codec.ShowdownItem;
import com.github.yajatkaul.mega_showdown.api.codec.ZCrystal;
import com.github.yajatkaul.mega_showdown.datapack.MegaShowdownDatapackRegister;
import com.github.yajatkaul.mega_showdown.gimmick.MaxGimmick;
import com.github.yajatkaul.mega_showdown.gimmick.MegaGimmick;
import com.github.yajatkaul.mega_showdown.utils.RegistryLocator;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class MegaShowdownApiBridge implements MegaShowdownIntegration.Bridge {
    /**
     * Keys of capabilities already warned about; static, so each warning is logged at most once
     * while this class is loaded, across all bridge instances.
     */
    private static final Set<String> WARNED_CAPABILITIES = ConcurrentHashMap.newKeySet();
    /**
     * Matches one damageTaken entry: a name, optionally quoted, then a colon and a single digit
     * from 0 to 3; for example "Fire": 1 yields group 1 Fire and group 2 1.
     */
    private static final Pattern DAMAGE_ENTRY =
            Pattern.compile("[\"']?([A-Za-z0-9 _-]+)[\"']?\\s*:\\s*([0-3])");
    /**
     * Case-insensitive and dot-all; a move script counts as gimmick-only if it sets isZ, isMax or
     * isZOrMaxPowered to true, or declares any zMove or maxMove key.
     */
    private static final Pattern GIMMICK_MOVE =
            Pattern.compile("(?is)\\b(?:isZ|isMax|isZOrMaxPowered)\\s*:\\s*true|\\b(?:zMove|maxMove)\\s*:");
    /**
     * Each fingerprint holds the hash of the source its table was built from; the fields are
     * volatile so readers on other threads see the replaced immutable collections, though
     * fingerprint and table are written as two separate steps.
     */
    private volatile int typeChartFingerprint;
    private volatile Map<String, Map<String, Integer>> typeCharts = Map.of();
    private volatile int moveFingerprint;
    private volatile Set<String> gimmickMoves = Set.of();

    private volatile int registeredMoveFingerprint = Integer.MIN_VALUE;
    private volatile Set<String> registeredMoves = Set.of();
    private volatile int moveEffectFingerprint;
    private volatile Map<String, MegaShowdownIntegration.MoveEffect> moveEffects = Map.of();

    /**
     * Raw script maps and the mega item scan, null meaning not yet read; filled by scripts() and
     * megaItems() and cleared by reload().
     */
    private volatile Map<String, String> typeScripts;
    private volatile Map<String, String> moveScripts;
    private volatile Map<String, String> heldItemScripts;
    private volatile List<MegaItemCandidate> megaItems;

    @Override
    public void reload() {
        typeScripts = null;
        moveScripts = null;
        heldItemScripts = null;
        megaItems = null;
        typeChartFingerprint = moveFingerprint = registeredMoveFingerprint = moveEffectFingerprint = Integer.MIN_VALUE;
        typeCharts = Map.of();
        gimmickMoves = Set.of();
        registeredMoves = Set.of();
        moveEffects = Map.of();
    }

    @Override
    public Optional<MegaShowdownIntegration.Transformation> transformation(Pokemon pokemon, String kind) {
        // Only "mega" and "ultra" are handled; any other kind yields empty, and a null kind throws
        // from the string switch.
        return switch (kind) {
            case "mega" -> mega(pokemon);
            case "ultra" -> ultra(pokemon);
            default -> Optional.empty();
        };
    }

    private Optional<MegaShowdownIntegration.Transformation> mega(Pokemon pokemon) {
        // Rayquaza knowing Dragon Ascent is checked first and needs neither a held item nor the
        // mega registry; it projects the mega_evolution=mega aspect and reports dragonascent as
        // the trigger.
        if ("rayquaza".equals(MegaShowdownIntegration.normalize(pokemon.getSpecies().getName()))
                && pokemon.getMoveSet().getMoves().stream().anyMatch(move ->
                "dragonascent".equals(MegaShowdownIntegration.normalize(move.getTemplate().getName())))) {
            Set<String> aspects = MegaShowdownIntegration.projectAspects(
                    pokemon.getAspects(), List.of("mega_evolution=mega"));
            FormData form = MegaShowdownIntegration.projectedForm(pokemon, aspects, "mega");
            // Identity comparison: if projecting the aspects lands on the current form there is
            // nothing to transform into, so the result is empty.
            return form == pokemon.getForm()
                    ? Optional.empty()
                    : Optional.of(new MegaShowdownIntegration.Transformation(
                    form, aspects, "dragonascent", "Mega Showdown Rayquaza rule"));
        }
        // A null registry means Mega Showdown's mega data is not loaded, so no item-based mega is
        // possible.
        if (MegaShowdownDatapackRegister.MEGA_REGISTRY == null) return Optional.empty();
        MegaGimmick gimmick = RegistryLocator.getComponent(MegaGimmick.class, pokemon.heldItem());
        // The held item must carry a MegaGimmick component whose aspect conditions accept this
        // Pokemon and whose species list contains its species, both names normalized before
        // comparing.
        if (gimmick == null || !gimmick.aspect_conditions().validate_apply(pokemon)
                || gimmick.pokemons().stream().noneMatch(name -> MegaShowdownIntegration.normalize(name)
                .equals(MegaShowdownIntegration.normalize(pokemon.getSpecies().getName())))) {
            return Optional.empty();
        }
        Set<String> aspects = MegaShowdownIntegration.projectAspects(
                pokemon.getAspects(), gimmick.aspect_conditions().aspectApply().aspects());
        FormData form = MegaShowdownIntegration.projectedForm(pokemon, aspects, "mega");
        if (form == pokemon.getForm()) return Optional.empty();
        return Optional.of(new MegaShowdownIntegration.Transformation(
                form, aspects, gimmick.showdown_id(), "Mega Showdown mega registry"));
    }

    private Optional<MegaShowdownIntegration.Transformation> ultra(Pokemon pokemon) {
        // Ultra Burst needs the Z-crystal registry, a held crystal whose id normalizes to
        // ultranecroziumz, Necrozma as species, and a normalized dawnfusion or duskfusion aspect.
        if (MegaShowdownDatapackRegister.Z_CRYSTAL_ITEM_REGISTRY == null) return Optional.empty();
        ZCrystal crystal = RegistryLocator.getComponent(ZCrystal.class, pokemon.heldItem());
        if (crystal == null
                || !"ultranecroziumz".equals(MegaShowdownIntegration.normalize(crystal.showdown_item_id()))
                || !"necrozma".equals(MegaShowdownIntegration.normalize(pokemon.getSpecies().getName()))
                || pokemon.getAspects().stream().map(MegaShowdownIntegration::normalize)
                .noneMatch(aspect -> aspect.equals("dawnfusion") || aspect.equals("duskfusion"))) {
            return Optional.empty();
        }

        Set<String> aspects = MegaShowdownIntegration.projectAspects(
                pokemon.getAspects(), List.of("prism_fusion=ultra"));
        FormData form = MegaShowdownIntegration.projectedForm(pokemon, aspects, "ultra");
        return form == pokemon.getForm()
                ? Optional.empty()
                : Optional.of(new MegaShowdownIntegration.Transformation(
                form, aspects, crystal.showdown_item_id(), "Mega Showdown Ultra Burst rule"));
    }

    @Override
    public Optional<MegaShowdownIntegration.GmaxProfile> gmax(Pokemon pokemon) {
        // The first registry entry matching both the species Showdown id and its aspect conditions
        // wins; unlike mega, the profile is returned even when the projected form equals the
        // current one.
        if (MegaShowdownDatapackRegister.GMAX_REGISTRY == null) return Optional.empty();
        String species = MegaShowdownIntegration.normalize(pokemon.getSpecies().showdownId());
        for (MaxGimmick candidate : MegaShowdownDatapackRegister.GMAX_REGISTRY) {
            if (!species.equals(MegaShowdownIntegration.normalize(candidate.pokemonShowdownId()))
                    || !candidate.aspectConditions().validate_apply(pokemon)) {
                continue;
            }
            Set<String> aspects = MegaShowdownIntegration.projectAspects(
                    pokemon.getAspects(), List.of("dynamax_form=gmax"));
            FormData form = MegaShowdownIntegration.projectedForm(pokemon, aspects, "gmax");
            return Optional.of(new MegaShowdownIntegration.GmaxProfile(
                    candidate.gmaxMove(), form, aspects, "Mega Showdown G-Max registry"));
        }
        return Optional.empty();
    }

    @Override
    public List<MegaShowdownIntegration.TransformationItem> transformationItems(Pokemon pokemon) {
        // A null Pokemon or an unloaded mega registry yields an empty list.
        if (pokemon == null || MegaShowdownDatapackRegister.MEGA_REGISTRY == null) return List.of();
        List<MegaShowdownIntegration.TransformationItem> transformations = new ArrayList<>();
        String species = MegaShowdownIntegration.normalize(pokemon.getSpecies().getName());
        // Scans every registered item with a MegaGimmick component, not just the held one, so the
        // list covers all items that could mega-evolve this Pokemon.
        for (MegaItemCandidate candidate : megaItems()) {
            MegaGimmick gimmick = candidate.data();
            if (gimmick.pokemons().stream().noneMatch(name ->
                    species.equals(MegaShowdownIntegration.normalize(name)))
                    || !gimmick.aspect_conditions().validate_apply(pokemon)) {
                continue;
            }
            Set<String> aspects = MegaShowdownIntegration.projectAspects(
                    pokemon.getAspects(), gimmick.aspect_conditions().aspectApply().aspects());
            FormData form = MegaShowdownIntegration.projectedForm(pokemon, aspects, "mega");
            if (form == pokemon.getForm() || candidate.itemId() == null) continue;
            // The reported gain is the difference of base stat totals; a current total of 600 and
            // a projected total of 700 give 100.
            int stats = pokemon.getForm().getBaseStats().values().stream().mapToInt(Integer::intValue).sum();
            int projectedStats = form.getBaseStats().values().stream().mapToInt(Integer::intValue).sum();
            transformations.add(new MegaShowdownIntegration.TransformationItem(
                    candidate.itemId(), gimmick.showdown_id(), projectedStats - stats, "Mega Showdown mega registry"));
        }
        // Duplicates are dropped using TransformationItem equality, and sorting by item id string
        // gives a stable order.
        return transformations.stream().distinct()
                .sorted(Comparator.comparing(transformation -> transformation.itemId().toString()))
                .toList();
    }

    @Override
    public List<MegaShowdownIntegration.ZCrystalItem> zCrystalItems(Pokemon pokemon) {
        // Z-crystal compatibility is worked out by ZCrystalCompatibility from the held-item
        // scripts.
        return ZCrystalCompatibility.compatibleItems(pokemon, scripts(ScriptKind.HELD_ITEMS));
    }

    @Override
    public Optional<String> showdownItemId(Pokemon pokemon) {
        // All three registries must be loaded before any lookup, even though a single component
        // may be enough.
        if (MegaShowdownDatapackRegister.SHOWDOWN_ITEM_REGISTRY == null
                || MegaShowdownDatapackRegister.MEGA_REGISTRY == null
                || MegaShowdownDatapackRegister.Z_CRYSTAL_ITEM_REGISTRY == null) {
            return Optional.empty();
        }
        // Precedence: a ShowdownItem component first, then a mega stone's showdown_id, then a
        // Z-crystal's item id.
        ShowdownItem item = RegistryLocator.getComponent(ShowdownItem.class, pokemon.heldItem());
        if (item != null) return Optional.of(item.showdown_item_id());
        MegaGimmick mega = RegistryLocator.getComponent(MegaGimmick.class, pokemon.heldItem());
        if (mega != null) return Optional.of(mega.showdown_id());
        ZCrystal crystal = RegistryLocator.getComponent(ZCrystal.class, pokemon.heldItem());
        return crystal == null ? Optional.empty() : Optional.of(crystal.showdown_item_id());
    }

    @Override
    public OptionalDouble customTypeMatchup(String attackingType, String defendingType) {
        Map<String, String> scripts = scripts(ScriptKind.TYPE_CHARTS);
        if (scripts.isEmpty()) return OptionalDouble.empty();

        // The map hash serves as a change detector; new scripts with an equal hash would keep the
        // old charts.
        int fingerprint = scripts.hashCode();
        if (fingerprint != typeChartFingerprint) {
            Map<String, Map<String, Integer>> parsed = new HashMap<>();
            scripts.forEach((type, script) ->
                    parsed.put(MegaShowdownIntegration.normalize(type), parseDamageTaken(script)));
            typeCharts = Map.copyOf(parsed);
            typeChartFingerprint = fingerprint;
        }

        Map<String, Integer> chart = typeCharts.get(defendingType);
        if (chart == null) return OptionalDouble.empty();
        // Showdown damage codes: 1 is weak (2x), 2 resists (0.5x), 3 is immune (0x), and 0 or a
        // missing entry means neutral (1x); a chart holding fire: 1 gives 2.0 for a fire attacker.
        return OptionalDouble.of(switch (chart.getOrDefault(attackingType, 0)) {
            case 1 -> 2.0d;
            case 2 -> 0.5d;
            case 3 -> 0.0d;
            default -> 1.0d;
        });
    }

    @Override
    public boolean isGimmickOnlyMove(String moveId) {
        // The G-Max move set is rebuilt on every call because its hash is part of the fingerprint,
        // even when the cached table is kept.
        Set<String> exclusive = new HashSet<>();
        if (MegaShowdownDatapackRegister.GMAX_REGISTRY != null) {
            for (MaxGimmick candidate : MegaShowdownDatapackRegister.GMAX_REGISTRY) {
                exclusive.add(MegaShowdownIntegration.normalize(candidate.gmaxMove()));
            }
        }

        Map<String, String> scripts = scripts(ScriptKind.MOVES);
        // Mixing both hashes means a change to either the move scripts or the G-Max registry
        // triggers a rebuild.
        int fingerprint = 31 * scripts.hashCode() + exclusive.hashCode();
        if (fingerprint != moveFingerprint) {
            scripts.forEach((move, script) -> {
                if (GIMMICK_MOVE.matcher(script).find()) {
                    exclusive.add(MegaShowdownIntegration.normalize(move));
                }
            });
            gimmickMoves = Set.copyOf(exclusive);
            moveFingerprint = fingerprint;
        }
        // Looks up moveId unnormalized, so callers must pass a normalized id.
        return gimmickMoves.contains(moveId);
    }

    @Override
    public Set<String> registeredMoveIds() {
        Map<String, String> scripts = scripts(ScriptKind.MOVES);
        int fingerprint = scripts.hashCode();
        // Rebuilds the set of normalized move names only when the move script map's hash changes;
        // callers get the shared immutable set.
        if (fingerprint != registeredMoveFingerprint) {
            Set<String> moves = new HashSet<>();
            scripts.keySet().forEach(move -> moves.add(MegaShowdownIntegration.normalize(move)));
            registeredMoves = Set.copyOf(moves);
            registeredMoveFingerprint = fingerprint;
        }
        return registeredMoves;
    }

    @Override
    public MegaShowdownIntegration.MoveEffect moveEffect(String moveId) {
        Map<String, String> scripts = scripts(ScriptKind.MOVES);
        int fingerprint = scripts.hashCode();
        if (fingerprint != moveEffectFingerprint) {
            Map<String, MegaShowdownIntegration.MoveEffect> parsed = new HashMap<>();
            scripts.forEach((move, script) -> {
                MegaShowdownIntegration.MoveEffect effect = ShowdownScriptMetadata.moveEffect(script);
                // Only effects the metadata parser recognizes are stored; every other move falls
                // back to MoveEffect.NONE below.
                if (effect.known()) parsed.put(MegaShowdownIntegration.normalize(move), effect);
            });
            moveEffects = Map.copyOf(parsed);
            moveEffectFingerprint = fingerprint;
        }
        return moveEffects.getOrDefault(moveId, MegaShowdownIntegration.MoveEffect.NONE);
    }

    /**
     * Extracts the numeric {@code damageTaken} sub-table from one Showdown chart entry while
     * skipping braces that appear inside quoted strings.
     */
    private static Map<String, Integer> parseDamageTaken(String script) {
        // Uses the first damageTaken occurrence and the first opening brace after it; a missing
        // key, brace or matching close yields an empty map.
        int key = script.indexOf("damageTaken");
        if (key < 0) return Map.of();
        int open = script.indexOf('{', key);
        if (open < 0) return Map.of();
        int close = matchingBrace(script, open);
        if (close < 0) return Map.of();

        Map<String, Integer> values = new HashMap<>();
        // Only text between the braces is scanned, so nested objects inside damageTaken would be
        // scanned as well.
        Matcher entry = DAMAGE_ENTRY.matcher(script.substring(open + 1, close));
        while (entry.find()) {
            values.put(
                    MegaShowdownIntegration.normalize(entry.group(1)),
                    Integer.parseInt(entry.group(2)));
        }
        return Map.copyOf(values);
    }

    /**
     * Scanning starts on the opening brace so it raises depth to 1, and the index where depth
     * returns to 0 is the match; for {a:{b:1}} with open 0, depth goes 1, 2, 1, 0 and index 8 is
     * returned.
     */
    private static int matchingBrace(String script, int open) {
        int depth = 0;
        boolean quoted = false;
        char quote = 0;
        for (int index = open; index < script.length(); index++) {
            char character = script.charAt(index);
            if (quoted) {
                // A quote character preceded by a backslash is treated as escaped and does not
                // close the string.
                if (character == quote && script.charAt(Math.max(open, index - 1)) != '\\') {
                    quoted = false;
                }
                continue;
            }
            // Single, double and backtick quotes all open a string whose braces are ignored.
            if (character == '\'' || character == '"' || character == '`') {
                quoted = true;
                quote = character;
            } else if (character == '{') {
                depth++;
            } else if (character == '}' && --depth == 0) {
                return index;
            }
        }
        // -1 means the braces never balanced before the end of the script.
        return -1;
    }

    /**
     * Synchronized so concurrent first callers read each script kind once; an empty map from a
     * failed read is cached too, so the read is not retried until reload().
     */
    private synchronized Map<String, String> scripts(ScriptKind kind) {
        Map<String, String> cached = switch (kind) {
            case TYPE_CHARTS -> typeScripts;
            case MOVES -> moveScripts;
            case HELD_ITEMS -> heldItemScripts;
        };
        if (cached != null) return cached;

        Map<String, String> scripts = readPlatformScripts(kind.simpleClass, kind.getter);
        switch (kind) {
            case TYPE_CHARTS -> typeScripts = scripts;
            case MOVES -> moveScripts = scripts;
            case HELD_ITEMS -> heldItemScripts = scripts;
        }
        return scripts;
    }

    /**
     * Walks the whole item registry once, querying each item's default stack for a MegaGimmick
     * component, and keeps the result until reload().
     */
    private synchronized List<MegaItemCandidate> megaItems() {
        if (megaItems != null) return megaItems;
        List<MegaItemCandidate> candidates = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            MegaGimmick gimmick = RegistryLocator.getComponent(MegaGimmick.class, new ItemStack(item));
            ResourceLocation identifier = BuiltInRegistries.ITEM.getKey(item);
            if (gimmick != null && identifier != null) {
                candidates.add(new MegaItemCandidate(identifier, gimmick));
            }
        }
        megaItems = List.copyOf(candidates);
        return megaItems;
    }

    private static Map<String, String> readPlatformScripts(String simpleClass, String getter) {
        // Tries the Fabric package, then NeoForge; the first class that loads decides the result.
        for (String platform : List.of("fabric", "neoforge")) {
            String className = "com.github.yajatkaul.mega_showdown." + platform
                    + ".datapack.showdown." + simpleClass;
            try {
                Class<?> holder = Class.forName(
                        className, false, MegaShowdownApiBridge.class.getClassLoader());
                // The provider is a singleton exposed through a static INSTANCE field, read with a
                // null receiver.
                Object instance = holder.getField("INSTANCE").get(null);
                @SuppressWarnings("unchecked")
                Map<String, String> scripts = (Map<String, String>) holder
                        .getMethod(getter)
                        .invoke(instance);
                return scripts;
            } catch (ClassNotFoundException ignored) {
                // Try the next platform.
            } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException
                     | InvocationTargetException | ClassCastException exception) {
                warnCapabilityOnce(
                        simpleClass + "." + getter,
                        "Mega Showdown is present, but CobbleCoop could not read the optional "
                                + simpleClass + " capability. That competitive extension will be skipped.",
                        exception);
                return Map.of();
            }
        }
        // Reached only when neither platform's provider class exists.
        warnCapabilityOnce(
                simpleClass + ".missing",
                "Mega Showdown is present, but its optional " + simpleClass
                        + " provider was not found. That competitive extension will be skipped.",
                null);
        return Map.of();
    }

    private static void warnCapabilityOnce(String key, String message, Throwable exception) {
        // Set.add on the concurrent key set is atomic, so only the first caller for a key logs.
        if (!WARNED_CAPABILITIES.add(key)) return;
        if (exception == null) {
            CobbleCoop.LOGGER.warn(message);
        } else {
            CobbleCoop.LOGGER.warn(message, exception);
        }
    }

    /**
     * Names the provider class in each platform's datapack.showdown package and its no-argument
     * getter returning a map from name to script.
     */
    private enum ScriptKind {
        TYPE_CHARTS("TypeCharts", "getTypeChartScripts"),
        MOVES("Moves", "getMoveScripts"),
        HELD_ITEMS("HeldItems", "getHeldItemsScripts");

        private final String simpleClass;
        private final String getter;

        ScriptKind(String simpleClass, String getter) {
            this.simpleClass = simpleClass;
            this.getter = getter;
        }
    }

    /**
     * Pairs an item's registry id with its MegaGimmick component, as collected by megaItems().
     */
    private record MegaItemCandidate(ResourceLocation itemId, MegaGimmick data) {}

}
