package com.dorribex.cobblecoop.compat.megashowdown;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.core.rules.RuleIds;
import com.dorribex.cobblecoop.platform.CoopPlatforms;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * Optional Mega Showdown support. Every query goes through one bridge: the Mega Showdown API bridge
 * when that mod is loaded, a bridge that knows nothing otherwise. A failing bridge call degrades to
 * the no-op answer and is logged once per capability, so competitive code never depends on Mega
 * Showdown being present or healthy.
 */
public final class MegaShowdownIntegration {
    private static final String MOD_ID = "mega_showdown";
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();
    private static final Bridge NONE = new NoOpBridge();
    /**
     * Null until the loader could be asked whether Mega Showdown is loaded. A LinkageError from the
     * API bridge replaces it with the no-op bridge for the rest of the session.
     */
    private static volatile Bridge bridge;

    private MegaShowdownIntegration() {
    }

    /** What the competitive code asks of Mega Showdown; one implementation per availability. */
    interface Bridge {
        void reload();

        /** kind is "mega" or "ultra". */
        Optional<Transformation> transformation(Pokemon pokemon, String kind);

        Optional<GmaxProfile> gmax(Pokemon pokemon);

        List<TransformationItem> transformationItems(Pokemon pokemon);

        List<ZCrystalItem> zCrystalItems(Pokemon pokemon);

        Optional<String> showdownItemId(Pokemon pokemon);

        /** Both types must already be normalized. */
        OptionalDouble customTypeMatchup(String attackingType, String defendingType);

        /** moveId must already be normalized. */
        boolean isGimmickOnlyMove(String moveId);

        Set<String> registeredMoveIds();

        /** moveId must already be normalized. */
        MoveEffect moveEffect(String moveId);
    }

    /**
     * A projected mega or ultra form. showdownId names what triggers it: the held stone or
     * crystal, or the move for Rayquaza.
     */
    public record Transformation(FormData form, Set<String> projectedAspects, String showdownId, String source) {
    }

    /** A registered G-Max form and its G-Max move. */
    public record GmaxProfile(String moveId, FormData form, Set<String> projectedAspects, String source) {
    }

    /** A held item that would transform this Pokemon; statGain is the base stat total gained. */
    public record TransformationItem(ResourceLocation itemId, String showdownId, int statGain, String source) {
    }

    /** A Z-Crystal this Pokemon can use, with the move it powers and a held-item score. */
    public record ZCrystalItem(
            ResourceLocation itemId,
            String showdownItemId,
            String baseMoveId,
            String zMoveId,
            boolean signature,
            double tacticalScore,
            String source
    ) {
    }

    /**
     * Side effects of one move as its Showdown script states them. Fractions are of the user's
     * maximum health (heal) or of the damage dealt (drain, recoil); boosts are stat stages, with
     * offense the larger of Attack and Special Attack; effectChance is 0..1 and 1 for effects that
     * always happen; condition and fieldEffect are normalized ids or "". known is false when no
     * script was read, and then every other value is empty.
     */
    public record MoveEffect(
            double selfHealFraction,
            double drainFraction,
            double recoilFraction,
            int offenseBoost,
            int speedBoost,
            int targetOffenseChange,
            int targetSpeedChange,
            double effectChance,
            String condition,
            String fieldEffect,
            int fieldDuration,
            boolean selfSacrifice,
            boolean known,
            double tacticalValue
    ) {
        public static final MoveEffect NONE =
                new MoveEffect(0, 0, 0, 0, 0, 0, 0, 0, "", "", 0, false, false, 0);

        public MoveEffect {
            condition = condition == null ? "" : condition;
            fieldEffect = fieldEffect == null ? "" : fieldEffect;
        }
    }

    /** The same ids as RuleIds.showdown: lower-case letters and digits only; null gives "". */
    public static String normalize(String value) {
        return RuleIds.showdown(value);
    }

    /**
     * Applies Mega Showdown aspect entries to a Pokemon's aspects. "key=value" adds value, except
     * that "key=true" adds key and "key=false" removes it; an entry without "=" is added as it is.
     * The result keeps the original order, new aspects last, and cannot be modified.
     */
    public static Set<String> projectAspects(Collection<String> aspects, Collection<String> applied) {
        Set<String> result = new LinkedHashSet<>(aspects == null ? List.of() : aspects);
        if (applied != null) {
            for (String entry : applied) {
                if (entry == null || entry.isBlank()) continue;
                int separator = entry.indexOf('=');
                if (separator < 0) {
                    result.add(entry.trim());
                    continue;
                }
                String key = entry.substring(0, separator).trim();
                String value = entry.substring(separator + 1).trim();
                if (value.equalsIgnoreCase("true")) {
                    result.add(key);
                } else if (value.equalsIgnoreCase("false")) {
                    result.remove(key);
                } else if (!value.isEmpty()) {
                    result.add(value);
                }
            }
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * The species form whose aspects are all among the projected ones, preferring the form with
     * the most such aspects, then one whose id starts with kind. Aspects are compared normalized.
     * Returns the Pokemon's own form instance when no other form matches, so callers can test the
     * result with ==.
     */
    public static FormData projectedForm(Pokemon pokemon, Set<String> aspects, String kind) {
        FormData current = pokemon.getForm();
        Set<String> projected = new LinkedHashSet<>();
        for (String aspect : aspects) projected.add(normalize(aspect));
        String prefix = normalize(kind);

        FormData best = null;
        int bestScore = 0;
        for (FormData form : pokemon.getSpecies().getForms()) {
            List<String> formAspects = form.getAspects();
            if (formAspects.isEmpty()
                    || !formAspects.stream().map(MegaShowdownIntegration::normalize).allMatch(projected::contains)) {
                continue;
            }
            // Two points per matched aspect, one for the requested kind, so a kind match only
            // breaks ties between equally specific forms.
            int score = 2 * formAspects.size()
                    + (!prefix.isEmpty() && normalize(form.formOnlyShowdownId()).startsWith(prefix) ? 1 : 0);
            if (score > bestScore) {
                best = form;
                bestScore = score;
            }
        }
        return best == null ? current : best;
    }

    public static void reload() {
        Bridge current = bridge;
        if (current != null) {
            call("reload", () -> {
                current.reload();
                return null;
            }, null);
        }
    }

    public static Optional<Transformation> transformation(Pokemon pokemon, String kind) {
        if (pokemon == null || kind == null) return Optional.empty();
        return call("transformation", () -> bridge().transformation(pokemon, kind), Optional.empty());
    }

    public static Optional<GmaxProfile> gmax(Pokemon pokemon) {
        if (pokemon == null) return Optional.empty();
        return call("gmax", () -> bridge().gmax(pokemon), Optional.empty());
    }

    public static List<TransformationItem> transformationItems(Pokemon pokemon) {
        return call("transformation-items", () -> bridge().transformationItems(pokemon), List.of());
    }

    public static List<ZCrystalItem> zCrystalItems(Pokemon pokemon) {
        return call("z-crystals", () -> bridge().zCrystalItems(pokemon), List.of());
    }

    public static Optional<String> showdownItemId(Pokemon pokemon) {
        if (pokemon == null) return Optional.empty();
        return call("showdown-item", () -> bridge().showdownItemId(pokemon), Optional.empty());
    }

    /** A TypeChartProvider: both types are normalized before the bridge sees them. */
    public static OptionalDouble customTypeMatchup(String attackingType, String defendingType) {
        String attacker = normalize(attackingType);
        String defender = normalize(defendingType);
        return call("type-chart", () -> bridge().customTypeMatchup(attacker, defender), OptionalDouble.empty());
    }

    public static Set<String> registeredMoveIds() {
        return call("registered-moves", () -> bridge().registeredMoveIds(), Set.of());
    }

    /**
     * Cobblemon's templates for the moves Mega Showdown registers, sorted by name. Ids Cobblemon
     * does not know are left out.
     */
    public static List<MoveTemplate> registeredMoves() {
        return call("registered-move-templates", () -> registeredMoveIds().stream()
                .map(Moves::getByName)
                .filter(Objects::nonNull)
                .distinct()
                .sorted(Comparator.comparing(MoveTemplate::getName))
                .toList(), List.of());
    }

    public static boolean isGimmickOnlyMove(MoveTemplate move) {
        if (move == null) return false;
        String id = normalize(move.getName());
        return call("gimmick-moves", () -> bridge().isGimmickOnlyMove(id), false);
    }

    /** Accepts raw or normalized move names. */
    public static MoveEffect moveEffect(String moveName) {
        String id = normalize(moveName);
        if (id.isEmpty()) return MoveEffect.NONE;
        return call("move-effects", () -> bridge().moveEffect(id), MoveEffect.NONE);
    }

    /**
     * Resolved on first use, once the loader can say whether Mega Showdown is loaded. Until the
     * platform is installed the no-op bridge answers without being remembered.
     */
    private static Bridge bridge() {
        Bridge current = bridge;
        if (current != null) return current;
        synchronized (MegaShowdownIntegration.class) {
            if (bridge != null) return bridge;
            String version;
            try {
                version = CoopPlatforms.get().loadedVersion(MOD_ID);
            } catch (IllegalStateException notInstalled) {
                return NONE;
            }
            if ("missing".equals(version)) {
                bridge = NONE;
            } else {
                bridge = new MegaShowdownApiBridge();
                CobbleCoop.LOGGER.info("Mega Showdown {} found; its transformations, G-Max forms and Z-Crystals "
                        + "are used by the trainer randomizer and the competitive AI.", version);
            }
            return bridge;
        }
    }

    /**
     * Same degradation as RctBattleData and CompetitiveTypeCharts: a RuntimeException or a
     * LinkageError gives the fallback and one warning per capability. A LinkageError means Mega
     * Showdown's classes do not match, so the no-op bridge takes over.
     */
    private static <T> T call(String capability, Supplier<T> query, T fallback) {
        try {
            T result = query.get();
            return result == null ? fallback : result;
        } catch (LinkageError failure) {
            bridge = NONE;
            warnOnce(capability, failure);
            return fallback;
        } catch (RuntimeException failure) {
            warnOnce(capability, failure);
            return fallback;
        }
    }

    private static void warnOnce(String capability, Throwable failure) {
        if (WARNED.add(capability)) {
            CobbleCoop.LOGGER.warn("Mega Showdown data could not be read ({}); standard mechanics will be used.",
                    capability, failure);
        }
    }

    /** Used when Mega Showdown is not loaded: no forms, items, moves or chart changes. */
    private static final class NoOpBridge implements Bridge {
        @Override public void reload() {}
        @Override public Optional<Transformation> transformation(Pokemon pokemon, String kind) { return Optional.empty(); }
        @Override public Optional<GmaxProfile> gmax(Pokemon pokemon) { return Optional.empty(); }
        @Override public List<TransformationItem> transformationItems(Pokemon pokemon) { return List.of(); }
        @Override public List<ZCrystalItem> zCrystalItems(Pokemon pokemon) { return List.of(); }
        @Override public Optional<String> showdownItemId(Pokemon pokemon) { return Optional.empty(); }
        @Override public OptionalDouble customTypeMatchup(String attackingType, String defendingType) { return OptionalDouble.empty(); }
        @Override public boolean isGimmickOnlyMove(String moveId) { return false; }
        @Override public Set<String> registeredMoveIds() { return Set.of(); }
        @Override public MoveEffect moveEffect(String moveId) { return MoveEffect.NONE; }
    }
}
