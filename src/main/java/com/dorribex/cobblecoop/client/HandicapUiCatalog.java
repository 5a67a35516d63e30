/*
 * Turns a HandicapSettings snapshot into an ordered list of HandicapBadge entries, and builds
 * tooltip text that illustrates some rules with real species. The active method checks each
 * setting in a fixed order. Every enabled one passes through the addToggle/addValue overload
 * chain, which derives the badge id, label key and default tip key from one short key. The
 * generation and base-stat tooltips read the Cobblemon species registry on each call, filter it,
 * and then pick a small spread of examples through variedExamples and nearestVariedCandidate,
 * which prefer distinct primary types. Clause examples are fixed pairs looked up by resource path,
 * with a translation-key fallback when a species is missing.
 */
package com.dorribex.cobblecoop.client;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;
import com.dorribex.cobblecoop.core.model.HandicapSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Builds handicap badges and tooltip examples.
 *
 * <p>Examples are resolved from the live Cobblemon species registry instead
 * of storing names.
 */
final class HandicapUiCatalog {

    /**
     * Maximum species listed in each allowed or blocked section of the generation tooltip; the
     * next constant plays the same role for the base-stat tooltip.
     */
    private static final int GENERATION_EXAMPLE_LIMIT = 4;
    private static final int STAT_EXAMPLE_LIMIT = 3;
    /**
     * RGB colours passed to style.withColor for the allowed and blocked markers and for the
     * separator line.
     */
    private static final int DENIED_SYMBOL_COLOR = 0xC87878;
    private static final int ALLOWED_SYMBOL_COLOR = 0x78A77A;
    private static final int DIVIDER_COLOR = 0x686D73;

    /**
     * Never instantiated; every member is static.
     */
    private HandicapUiCatalog() {
    }

    /**
     * The order of the calls below is the order the badges are shown in, and only enabled settings
     * produce a badge. activeCount only sizes the list's initial capacity, and the returned list
     * is an unmodifiable copy.
     */
    static List<HandicapBadge> active(HandicapSettings settings) {
        List<HandicapBadge> out = new ArrayList<>(settings.activeCount());
        addValue(out, settings.teamReduction() > 0, "team_reduction",
                Component.literal("-" + settings.teamReduction()));
        // A penalty of -1 shows the translated same-level text instead of a number; any other
        // penalty shows with a minus sign, so 5 becomes "-5".
        addValue(out, settings.hasPlayerLevelCap(), "player_level",
                settings.playerLevelPenalty() == -1
                        ? Component.translatable("cobblecoop.handicap.same_level")
                        : Component.literal("-" + settings.playerLevelPenalty()));
        addValue(out, settings.npcLevelBoost() > 0, "npc_level",
                Component.literal("+" + settings.npcLevelBoost()));
        // Any difficulty other than STANDARD gets a badge, and every non-STRATEGIC value falls
        // through to the competitive keys.
        addValue(out, settings.aiDifficulty() != HandicapSettings.AiDifficulty.STANDARD, "ai_difficulty",
                Component.translatable(settings.aiDifficulty() == HandicapSettings.AiDifficulty.STRATEGIC
                        ? "cobblecoop.handicap.ai_difficulty.strategic"
                        : "cobblecoop.handicap.ai_difficulty.competitive"),
                Component.translatable(settings.aiDifficulty() == HandicapSettings.AiDifficulty.STRATEGIC
                        ? "cobblecoop.handicap.ai_difficulty.option.strategic"
                        : "cobblecoop.handicap.ai_difficulty.option.competitive"));
        // PERFECT shows a fixed IV 31 label, and any other non-OFF mode shows the competitive
        // label.
        addValue(out, settings.trainerIvMode() != HandicapSettings.TrainerIvMode.OFF, "trainer_max_ivs",
                Component.literal(settings.trainerIvMode() == HandicapSettings.TrainerIvMode.PERFECT ? "IV 31" : "IV Competitive"),
                Component.translatable("cobblecoop.handicap.trainer_max_ivs.tip"));
        boolean trainerEvEnabled = settings.trainerEvMode() != HandicapSettings.TrainerEvMode.OFF;
        // The switch has to cover OFF to be exhaustive. Its empty text is never displayed, because
        // the badge is added only when trainerEvEnabled is true.
        MutableComponent trainerEvValue = Component.literal(switch (settings.trainerEvMode()) {
            case OFF -> "";
            case ON -> "EV 252 / 252 / 6";
            case COMPETITIVE -> "EV Competitive";
            case ILLEGAL -> "EV 252 \u00d7 6";
        });
        // OFF shares the ON tip key; it is never shown, for the same reason as above.
        String trainerEvTipKey = switch (settings.trainerEvMode()) {
            case ILLEGAL -> "cobblecoop.handicap.trainer_max_evs.tip.illegal";
            case COMPETITIVE -> "cobblecoop.handicap.trainer_max_evs.tip.competitive";
            case OFF, ON -> "cobblecoop.handicap.trainer_max_evs.tip.on";
        };
        addValue(out, trainerEvEnabled, "trainer_max_evs",
                trainerEvValue, Component.translatable(trainerEvTipKey));
        // Both generation rules use a positive generation number to mean enabled, and both format
        // it through the same generation_value key.
        addValue(out, settings.onlyGeneration() > 0, "only_generation",
                Component.translatable("cobblecoop.handicap.generation_value", settings.onlyGeneration()));
        addValue(out, settings.maxGeneration() > 0, "max_generation",
                Component.translatable("cobblecoop.handicap.generation_value", settings.maxGeneration()));
        addValue(out, settings.trainerPokemonRandomizer() != HandicapSettings.TrainerPokemonRandomizer.OFF,
                "trainer_randomizer",
                Component.translatable(settings.trainerPokemonRandomizer() == HandicapSettings.TrainerPokemonRandomizer.PARTIAL
                        ? "cobblecoop.handicap.partial"
                        : "cobblecoop.handicap.on"),
                Component.translatable(settings.trainerPokemonRandomizer() == HandicapSettings.TrainerPokemonRandomizer.PARTIAL
                        ? "cobblecoop.handicap.trainer_randomizer.option.partial"
                        : "cobblecoop.handicap.trainer_randomizer.option.on"));
        addValue(out, settings.trainerMoveRandomizer() != HandicapSettings.TrainerDataRandomizer.OFF,
                "trainer_move_randomizer",
                moveRandomizerValue(settings.trainerMoveRandomizer()),
                moveRandomizerDetail(settings.trainerMoveRandomizer()));
        addValue(out, settings.trainerAbilityRandomizer() != HandicapSettings.TrainerDataRandomizer.OFF,
                "trainer_ability_randomizer",
                Component.translatable(settings.trainerAbilityRandomizer() == HandicapSettings.TrainerDataRandomizer.LEGAL
                        ? "cobblecoop.handicap.only_legal" : "cobblecoop.handicap.on"),
                Component.translatable(settings.trainerAbilityRandomizer() == HandicapSettings.TrainerDataRandomizer.LEGAL
                        ? "cobblecoop.handicap.trainer_ability_randomizer.option.legal"
                        : "cobblecoop.handicap.trainer_ability_randomizer.option.on"));
        addValue(out, settings.trainerItemRandomizer() != HandicapSettings.TrainerItemRandomizer.OFF,
                "trainer_item_randomizer",
                Component.translatable(settings.trainerItemRandomizer() == HandicapSettings.TrainerItemRandomizer.RANDOM
                        ? "cobblecoop.handicap.random"
                        : "cobblecoop.handicap.competitive"),
                Component.translatable(settings.trainerItemRandomizer() == HandicapSettings.TrainerItemRandomizer.RANDOM
                        ? "cobblecoop.handicap.trainer_item_randomizer.option.random"
                        : "cobblecoop.handicap.trainer_item_randomizer.option.competitive"));
        // A cap of 0 or below means no cap; otherwise the ceiling number becomes the badge value.
        addValue(out, settings.maxBaseStats() > 0, "base_stats",
                Component.literal("\u2264" + settings.maxBaseStats()));
        // The worst-IV and worst-EV tips receive "0" as a gold translation argument through
        // emphasizedTip.
        addValue(out, settings.playerWorstIvs(), "player_worst_ivs",
                Component.literal("IV 0"), emphasizedTip("player_worst_ivs", "0"));
        addValue(out, settings.playerWorstEvs(), "player_worst_evs",
                Component.literal("EV 0"), emphasizedTip("player_worst_evs", "0"));
        addToggle(out, settings.banBagItems(), "bag_items");
        addToggle(out, settings.banHeldItems(), "held_items");
        // These clause badges carry clauseExamples sections as extra tooltip details, shown under
        // the main tip.
        addToggle(out, settings.speciesClause(), "species_clause", clauseExamples("species_clause"));
        addToggle(out, settings.banLegendaries(), "legendary");
        addToggle(out, settings.banMythicals(), "mythical");
        addToggle(out, settings.banUltraBeasts(), "ultra_beast");
        addToggle(out, settings.uniqueTypeCombinations(), "unique_typing",
                clauseExamples("unique_typing"));
        addToggle(out, settings.noSharedTypes(), "no_shared_types",
                clauseExamples("no_shared_types"));
        addValue(out, settings.maxMoves() > 0, "move_limit",
                Component.translatable("cobblecoop.handicap.moves_value", settings.maxMoves()));
        // Health and PP badges appear only below 100 percent; for example, 50 is shown as "50%".
        addValue(out, settings.startingHealthPercent() < 100, "starting_health",
                Component.literal(settings.startingHealthPercent() + "%"));
        addValue(out, settings.movePpPercent() < 100, "pp_reduction",
                Component.literal(settings.movePpPercent() + "%"));
        addToggle(out, settings.banStatusMoves(), "no_status_moves");
        return List.copyOf(out);
    }

    /**
     * Value label for each move-randomizer mode. The OFF arm keeps the switch exhaustive, although
     * active calls this only when the mode is not OFF.
     */
    private static Component moveRandomizerValue(HandicapSettings.TrainerDataRandomizer mode) {
        return Component.translatable(switch (mode) {
            case OFF -> "cobblecoop.handicap.off";
            case LEGAL -> "cobblecoop.handicap.only_legal";
            case ON -> "cobblecoop.handicap.any_standard";
            case UNRESTRICTED -> "cobblecoop.handicap.unrestricted";
        });
    }

    /**
     * Detail key for each mode, in parallel with moveRandomizerValue.
     */
    private static Component moveRandomizerDetail(HandicapSettings.TrainerDataRandomizer mode) {
        return Component.translatable(switch (mode) {
            case OFF -> "cobblecoop.handicap.trainer_move_randomizer.option.off";
            case LEGAL -> "cobblecoop.handicap.trainer_move_randomizer.option.legal";
            case ON -> "cobblecoop.handicap.trainer_move_randomizer.option.standard";
            case UNRESTRICTED -> "cobblecoop.handicap.trainer_move_randomizer.option.unrestricted";
        });
    }

    /**
     * Gold heading followed by each example section after a blank line. tip.copy() gives a fresh
     * copy before each append. A clause without examples yields only the heading.
     */
    static Component clauseExamplesTooltip(String clause) {
        MutableComponent tip = Component.translatable("cobblecoop.handicap.examples")
                .withStyle(ChatFormatting.GOLD);
        for (Component value : clauseExamples(clause)) tip = tip.copy().append("\n\n").append(value);
        return tip;
    }

    /**
     * With through true, the chosen generation and every earlier one are allowed; with through
     * false, only that exact generation is. A generation of 0 or less returns the prompt to choose
     * one. Only single-typed species are used as examples.
     */
    static Component generationExamplesTooltip(int generation, boolean through) {
        if (generation <= 0) return Component.translatable("cobblecoop.handicap.generation_info.choose")
                .withStyle(ChatFormatting.GRAY);
        List<Species> mono = monotypeSpecies();
        List<Species> allowed = mono.stream().filter(species -> {
            int entryGeneration = HandicapSettings.generationForPokedexNumber(species.getNationalPokedexNumber());
            return through ? entryGeneration <= generation : entryGeneration == generation;
        }).toList();
        // Denied is the complement of allowed within the mono list. For generation 3 with through,
        // generations 1–3 are allowed and 4 onward are denied; for exact 3, every generation other
        // than 3 is denied.
        List<Species> denied = through
                ? mono.stream().filter(species -> HandicapSettings.generationForPokedexNumber(species.getNationalPokedexNumber()) > generation).toList()
                : mono.stream().filter(species -> HandicapSettings.generationForPokedexNumber(species.getNationalPokedexNumber()) != generation).toList();
        List<Species> allowedExamples = variedExamples(allowed, GENERATION_EXAMPLE_LIMIT);
        List<Species> deniedExamples = variedExamples(denied, GENERATION_EXAMPLE_LIMIT);
        // Numbers are zero-padded to four digits (25 becomes #0025). In through mode the range
        // starts at #0001; in exact mode it starts at the generation's first Pokédex number.
        MutableComponent component = Component.empty()
                .append(Component.literal("- ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.translatable(
                        through ? "cobblecoop.handicap.generation_info.selected_through"
                                : "cobblecoop.handicap.generation_info.selected_exact",
                                generation).withStyle(ChatFormatting.GOLD))
                .append("\n")
                .append(Component.literal(String.format(Locale.ROOT, "#%04d \u2013 #%04d",
                        through ? 1 : HandicapSettings.generationStartPokedexNumber(generation),
                                HandicapSettings.generationEndPokedexNumber(generation))).withStyle(ChatFormatting.GRAY));
        appendSpeciesSection(component, "\u2714", ALLOWED_SYMBOL_COLOR,
                "cobblecoop.handicap.generation_info.allowed", allowedExamples, false);
        // When nothing is denied, for example through the newest generation, a plain all-allowed
        // line replaces the blocked section.
        if (deniedExamples.isEmpty()) {
            component.append("\n\n").append(Component.translatable(
                    "cobblecoop.handicap.generation_info.all_allowed").withStyle(ChatFormatting.GRAY));
        } else {
            appendSpeciesSection(component, "\u2716", DENIED_SYMBOL_COLOR,
                    "cobblecoop.handicap.generation_info.blocked", deniedExamples, false);
        }
        return component;
    }

    /**
     * The header shows either the ceiling or the off text. A ceiling of 0 or less returns the
     * header alone, with no examples.
     */
    static Component baseStatExamplesTooltip(int ceiling) {
        MutableComponent component = Component.empty()
                .append(Component.literal("- ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.translatable("cobblecoop.handicap.base_stats").withStyle(ChatFormatting.GOLD))
                .append(Component.literal(": ").withStyle(ChatFormatting.DARK_GRAY))
                .append(ceiling <= 0
                        ? Component.translatable("cobblecoop.handicap.off").withStyle(ChatFormatting.GRAY)
                        : Component.literal("\u2264" + ceiling).withStyle(ChatFormatting.GOLD));
        if (ceiling <= 0) return component;
        // Sorted by base stat total and then by Pokédex number, so evenly spaced picks run from
        // weakest to strongest and ties have a fixed order.
        List<Species> ordered = implementedSpecies().stream()
                .sorted(Comparator.comparingInt(HandicapUiCatalog::baseStatTotal)
                        .thenComparingInt(Species::getNationalPokedexNumber))
                .toList();
        // The boundary is inclusive: with a ceiling of 400, a total of 400 is allowed and 405 is
        // banned.
        List<Species> allowedExamples = variedExamples(
                ordered.stream().filter(species -> baseStatTotal(species) <= ceiling).toList(), STAT_EXAMPLE_LIMIT);
        List<Species> bannedExamples = variedExamples(
                ordered.stream().filter(species -> baseStatTotal(species) > ceiling).toList(), STAT_EXAMPLE_LIMIT);
        appendSpeciesSection(component, "\u2714", ALLOWED_SYMBOL_COLOR,
                "cobblecoop.handicap.generation_info.allowed", allowedExamples, true);
        appendSpeciesSection(component, "\u2716", DENIED_SYMBOL_COLOR,
                "cobblecoop.handicap.generation_info.blocked", bannedExamples, true);
        return component;
    }

    /**
     * A null secondary type marks a single-typed species. Entries whose generation lookup gives 0
     * or less are dropped, because no generation filter could place them.
     */
    private static List<Species> monotypeSpecies() {
        return implementedSpecies().stream()
                .filter(species -> species.getSecondaryType() == null)
                .filter(species -> HandicapSettings.generationForPokedexNumber(species.getNationalPokedexNumber()) > 0)
                .sorted(Comparator.comparingInt(Species::getNationalPokedexNumber))
                .toList();
    }

    /**
     * Keeps only species in the cobblemon namespace, sorted by Pokédex number, and re-reads the
     * registry on every call.
     */
    private static List<Species> implementedSpecies() {
        return PokemonSpecies.getImplemented().stream()
                .filter(species -> "cobblemon".equals(species.getResourceIdentifier().getNamespace()))
                .sorted(Comparator.comparingInt(Species::getNationalPokedexNumber))
                .toList();
    }

    /**
     * Picks up to limit candidates spread across the caller's order. An empty candidate list or a
     * non-positive limit returns an empty list.
     */
    private static List<Species> variedExamples(List<Species> candidates, int limit) {
        if (candidates.isEmpty() || limit <= 0) return List.of();
        List<Species> chosen = new ArrayList<>(Math.min(limit, candidates.size()));
        Set<String> usedPrimaryTypes = new HashSet<>();
        // Stops after limit requests, or as soon as every candidate has been chosen, so a short
        // list cannot loop forever.
        for (int request = 0; request < limit && chosen.size() < candidates.size(); request++) {
            // Spread targets across the caller's order, then take the nearest
            // unused candidate. Primary-type variety is preferred, falling back
            // to any unused candidate.
            int target = limit == 1
                    ? candidates.size() / 2
                    : Math.round(request * (candidates.size() - 1F) / (limit - 1F));
            // The first pass demands an unused primary type. The relaxed pass accepts any
            // candidate not yet chosen.
            Species selected = nearestVariedCandidate(candidates, target, chosen, usedPrimaryTypes, true);
            if (selected == null) selected = nearestVariedCandidate(candidates, target, chosen, usedPrimaryTypes, false);
            if (selected != null) {
                chosen.add(selected);
                // Records the primary type name so that later requests look for a different one.
                usedPrimaryTypes.add(selected.getPrimaryType().getName());
            }
        }
        return List.copyOf(chosen);
    }

    /**
     * Scans outward from target, checking target+offset before target-offset. At equal distance
     * the later index wins, and offset 0 is checked only once. For target 3 the order is 3, 4, 2,
     * 5, 1 and so on. Returns null when no index qualifies.
     */
    private static Species nearestVariedCandidate(List<Species> candidates, int target, List<Species> chosen,
            Set<String> usedPrimaryTypes, boolean requireNewPrimaryType) {
        for (int offset = 0; offset < candidates.size(); offset++) {
            int above = target + offset;
            if (above < candidates.size()) {
                Species species = candidates.get(above);
                if (isAvailableExample(species, chosen, usedPrimaryTypes, requireNewPrimaryType)) return species;
            }
            int below = target - offset;
            if (offset > 0 && below >= 0) {
                Species species = candidates.get(below);
                if (isAvailableExample(species, chosen, usedPrimaryTypes, requireNewPrimaryType)) return species;
            }
        }
        return null;
    }

    /**
     * Species are compared by resource identifier, not by reference.
     */
    private static boolean isAvailableExample(Species species, List<Species> chosen, Set<String> usedPrimaryTypes,
            boolean requireNewPrimaryType) {
        return chosen.stream().noneMatch(entry -> entry.getResourceIdentifier().equals(species.getResourceIdentifier()))
                && (!requireNewPrimaryType || !usedPrimaryTypes.contains(species.getPrimaryType().getName()));
    }

    /**
     * Appends to the given component in place. An empty list adds nothing, not even the heading.
     * includeStats adds each species' base stat total.
     */
    private static void appendSpeciesSection(MutableComponent component, String symbol, int symbolColor,
            String headingKey, List<Species> values, boolean includeStats) {
        if (values.isEmpty()) return;
        component.append("\n\n").append(Component.translatable(headingKey).withStyle(ChatFormatting.BOLD));
        for (Species species : values) {
            component.append("\n")
                    .append(Component.literal(symbol + " ").withStyle(style -> style.withColor(symbolColor)))
                    .append(pokedexPokemon(species));
            if (includeStats) {
                component.append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                        .append(Component.literal("BST " + baseStatTotal(species))
                                .withStyle(ChatFormatting.GRAY));
            }
        }
    }

    /**
     * Zero-padded Pokédex number in gray, followed by the name coloured by its type.
     */
    private static Component pokedexPokemon(Species species) {
        return Component.empty()
                .append(Component.literal(String.format(Locale.ROOT, "#%04d ",
                        species.getNationalPokedexNumber())).withStyle(ChatFormatting.GRAY))
                .append(pokemonName(species));
    }

    /**
     * Sums every base stat value; stats of 45, 49, 49, 65, 65 and 45 give 318.
     */
    private static int baseStatTotal(Species species) {
        return species.getBaseStats().values().stream().mapToInt(Integer::intValue).sum();
    }

    /**
     * Toggles have no value text and use the default tip key derived from key.
     */
    private static void addToggle(List<HandicapBadge> out, boolean enabled, String key) {
        addToggle(out, enabled, key, List.of());
    }

    private static void addToggle(List<HandicapBadge> out, boolean enabled, String key, List<Component> examples) {
        addValue(out, enabled, key, Component.empty(), Component.translatable("cobblecoop.handicap." + key + ".tip"), examples);
    }

    private static void addValue(List<HandicapBadge> out, boolean enabled, String key, Component value) {
        addValue(out, enabled, key, value, Component.translatable("cobblecoop.handicap." + key + ".tip"));
    }

    private static void addValue(List<HandicapBadge> out, boolean enabled, String key, Component value,
            Component tip) {
        addValue(out, enabled, key, value, tip, List.of());
    }

    /**
     * Every overload ends here. The key "bag_items", for example, gives the id handicap_bag_items,
     * the label key cobblecoop.handicap.bag_items and, by default, the tip key
     * cobblecoop.handicap.bag_items.tip.
     */
    private static void addValue(List<HandicapBadge> out, boolean enabled, String key,
            Component value, Component tip, List<Component> tipDetails) {
        if (enabled) out.add(new HandicapBadge("handicap_" + key,
                Component.translatable("cobblecoop.handicap." + key), tip, tipDetails, value));
    }

    /**
     * Passes value as a gold argument into the key's tip translation.
     */
    private static Component emphasizedTip(String key, String value) {
        return Component.translatable("cobblecoop.handicap." + key + ".tip",
                Component.literal(value).withStyle(ChatFormatting.GOLD));
    }

    /**
     * Each known clause returns an allowed section followed by a blocked section of fixed pairs.
     * Any other clause name returns an empty list.
     */
    private static List<Component> clauseExamples(String clause) {
        return switch (clause) {
            case "species_clause" -> List.of(
                    clauseSection("cobblecoop.handicap.generation_info.allowed", "\u2714", ALLOWED_SYMBOL_COLOR,
                            pokemonPair("pikachu", "raichu"),
                            pokemonPair("bulbasaur", "ivysaur")),
                    clauseSection("cobblecoop.handicap.generation_info.blocked", "\u2716", DENIED_SYMBOL_COLOR,
                            pokemonPair("pikachu", "pikachu"),
                            pokemonPair("rotom", "rotom")));
            case "unique_typing" -> List.of(
                    clauseSection("cobblecoop.handicap.generation_info.allowed", "\u2714", ALLOWED_SYMBOL_COLOR,
                            pokemonPair("pikachu", "rotom"),
                            pokemonPair("treecko", "bulbasaur")),
                    clauseSection("cobblecoop.handicap.generation_info.blocked", "\u2716", DENIED_SYMBOL_COLOR,
                            pokemonPair("pikachu", "jolteon"),
                            pokemonPair("bulbasaur", "ivysaur")));
            case "no_shared_types" -> List.of(
                    clauseSection("cobblecoop.handicap.generation_info.allowed", "\u2714", ALLOWED_SYMBOL_COLOR,
                            pokemonPair("bulbasaur", "pikachu"),
                            pokemonPair("squirtle", "treecko")),
                    clauseSection("cobblecoop.handicap.generation_info.blocked", "\u2716", DENIED_SYMBOL_COLOR,
                            pokemonPair("bulbasaur", "treecko"),
                            pokemonPair("bulbasaur", "gastly"),
                            pokemonPair("pikachu", "jolteon")));
            default -> List.of();
        };
    }

    /**
     * Bold heading, then one line per value, each prefixed with the coloured symbol.
     */
    private static Component clauseSection(String headingKey, String symbol, int symbolColor,
            Component... values) {
        MutableComponent section = Component.translatable(headingKey).withStyle(ChatFormatting.BOLD);
        for (Component value : values) section.append("\n")
                .append(Component.literal(symbol + " ").withStyle(style -> style.withColor(symbolColor)))
                .append(value);
        return section;
    }

    private static Component pokemonPair(String first, String second) {
        return Component.empty().append(species(first))
                .append(Component.literal(" + ").withStyle(ChatFormatting.DARK_GRAY))
                .append(species(second));
    }

    /**
     * A fixed-width run of repeated characters in the divider colour.
     */
    static Component separator() {
        return Component.literal("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501")
                .withStyle(style -> style.withColor(DIVIDER_COLOR));
    }

    /**
     * Uses the first registry species whose resource path matches. If none matches, it falls back
     * to the cobblemon.species.<path>.name translation in white.
     */
    private static Component species(String path) {
        return implementedSpecies().stream()
                .filter(species -> path.equals(species.getResourceIdentifier().getPath()))
                .findFirst()
                .map(HandicapUiCatalog::pokemonName)
                .orElseGet(() -> Component.translatable("cobblemon.species." + path + ".name")
                        .withStyle(ChatFormatting.WHITE));
    }

    /**
     * Colours the translated name by primary type. copy() is applied before withStyle.
     */
    private static Component pokemonName(Species species) {
        int color = typeColor(species.getPrimaryType().getName());
        return species.getTranslatedName().copy().withStyle(style -> style.withColor(color));
    }

    /**
     * Matches lowercase type names; any unlisted type gets the final default colour.
     */
    private static int typeColor(String type) {
        return switch (type) {
            case "normal" -> 0xB8B89A;
            case "fire" -> 0xEE8130;
            case "water" -> 0x6390F0;
            case "electric" -> 0xF2CF4A;
            case "grass" -> 0x7AC74C;
            case "ice" -> 0x96D9D6;
            case "fighting" -> 0xD94A43;
            case "poison" -> 0xB56BC5;
            case "ground" -> 0xE2BF65;
            case "flying" -> 0xA98FF3;
            case "psychic" -> 0xF95587;
            case "bug" -> 0xA6B91A;
            case "rock" -> 0xC7AE48;
            case "ghost" -> 0x9A7FC2;
            case "dragon" -> 0x8A62FF;
            case "dark" -> 0x8C756C;
            case "steel" -> 0xB7B7CE;
            case "fairy" -> 0xD685AD;
            default -> 0xA9B6C3;
        };
    }
}
