/*
 * Picks held items for trainer Pokemon, either uniformly at random or, in competitive mode, from
 * the items that score best against the Pokemon's moves, types and ability. availableItems builds
 * each Pokemon's pool from a fixed list of cobblemon items found in the item registry, plus
 * transformation and Z-crystal items that MegaShowdownIntegration reports for that Pokemon; score,
 * typeBoostScore and SetFeatures rate the items. randomize handles one Pokemon and avoids giving
 * back the item it already holds where it can. randomizeTeam gives at most one team member a
 * transformation item and standard items to the rest, drawing from a Random derived from the given
 * seed.
 */
package com.dorribex.cobblecoop.core;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.compat.megashowdown.MegaShowdownIntegration;
import com.dorribex.cobblecoop.core.battle.CompetitiveBattleIntent;
import com.dorribex.cobblecoop.core.battle.DoublesMoveRoles;
import com.dorribex.cobblecoop.core.model.HandicapSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class TrainerHeldItemRandomizer {
    /**
     * Paths in the cobblemon namespace; entries missing from the registry are skipped, and an
     * entry with no case in score or typeBoostScore scores the default 3.0.
     */
    private static final List<String> STANDARD_ITEMS = List.of(
            "leftovers", "sitrus_berry", "life_orb", "choice_band", "choice_specs", "choice_scarf",
            "assault_vest", "focus_sash", "expert_belt", "muscle_band", "wise_glasses", "rocky_helmet",
            "clear_amulet", "covert_cloak", "safety_goggles", "white_herb", "power_herb", "light_clay",
            "throat_spray", "punching_glove", "protective_pads", "air_balloon", "shell_bell", "black_sludge",
            "toxic_orb", "flame_orb", "heat_rock", "damp_rock", "smooth_rock", "icy_rock",
            "terrain_extender", "scope_lens", "wide_lens", "zoom_lens", "metronome", "loaded_dice",
            "weakness_policy", "eject_pack", "red_card", "heavy_duty_boots", "ability_shield", "black_belt",
            "sharp_beak", "poison_barb", "soft_sand", "hard_stone", "silver_powder", "spell_tag",
            "metal_coat", "charcoal", "mystic_water", "miracle_seed", "magnet", "twisted_spoon",
            "never_melt_ice", "dragon_fang", "black_glasses", "fairy_feather", "silk_scarf"
    );

    /**
     * Matched against SetFeatures.moves, which holds names after DoublesMoveRoles.normalize, so
     * entries here must use that lowercase, unseparated form.
     */
    private static final Set<String> SCREEN_MOVES = Set.of("reflect", "lightscreen", "auroraveil");
    private static final Set<String> CHARGE_MOVES = Set.of(
            "meteorbeam", "solarbeam", "solarblade", "skullbash", "skyattack", "electroshot", "geomancy"
    );
    private static final Set<String> SELF_DROP_MOVES = Set.of(
            "closecombat", "dracometeor", "leafstorm", "overheat", "psychoboost", "superpower",
            "vcreate", "makeitrain"
    );
    private static final Set<String> SOUND_MOVES = Set.of(
            "boomburst", "bugbuzz", "disarmingvoice", "hypervoice", "overdrive", "psychicnoise",
            "snarl", "sparklingaria", "torchsong"
    );
    private static final Set<String> PUNCH_MOVES = Set.of(
            "bulletpunch", "drainpunch", "dynamicpunch", "firepunch", "focuspunch", "icepunch",
            "machpunch", "poweruppunch", "shadowpunch", "suckerpunch", "thunderpunch"
    );

    private TrainerHeldItemRandomizer() {}

    /**
     * Single-Pokemon variant; unlike randomizeTeam, its pool can include transformation items.
     */
    static void randomize(Pokemon pokemon, HandicapSettings.TrainerItemRandomizer randomizer, Random random) {
        if (pokemon == null || randomizer == null || randomizer == HandicapSettings.TrainerItemRandomizer.OFF) {
            return;
        }

        List<ItemChoice> available = availableItems(pokemon);
        if (available.isEmpty()) {
            CobbleCoop.LOGGER.warn("Trainer item randomizer found no supported held items.");
            return;
        }

        // Null when nothing is held; null never equals a choice id, so then nothing is filtered
        // out.
        ResourceLocation current = pokemon.heldItem().isEmpty()
                ? null
                : BuiltInRegistries.ITEM.getKey(pokemon.heldItem().getItem());
        List<ItemChoice> choices = available.stream()
                .filter(choice -> !choice.id().equals(current))
                .toList();
        // Falls back to the full pool when the held item was its only entry, e.g. a pool of one
        // item that is already held.
        if (choices.isEmpty()) choices = available;

        ItemChoice selected = randomizer == HandicapSettings.TrainerItemRandomizer.COMPETITIVE
                ? competitiveItem(pokemon, choices, random)
                : choices.get(random.nextInt(choices.size()));
        pokemon.swapHeldItem(new ItemStack(selected.item()), false, false);
    }

    static void randomizeTeam(List<Pokemon> team,
                              HandicapSettings.TrainerItemRandomizer randomizer,
                              long seed) {
        if (team == null || team.isEmpty()
                || randomizer == null
                || randomizer == HandicapSettings.TrainerItemRandomizer.OFF) {
            return;
        }

        // The seed is XORed with a fixed constant before seeding, so a given seed always yields
        // the same draw sequence here.
        Random random = new Random(seed ^ 0xA0761D6478BD642FL);
        List<TeamTransformation> transformations = new ArrayList<>();
        for (Pokemon pokemon : team) {
            SetFeatures features = SetFeatures.from(pokemon);
            for (ItemChoice choice : availableItems(pokemon)) {
                if (choice.transformation()) {
                    // Same total as competitiveItem: rule score, plus the transformation bonus
                    // from availableItems, plus CompetitiveBattleIntent's adjustment.
                    double score = score(choice.id().getPath(), features)
                            + choice.transformationScore()
                            + CompetitiveBattleIntent.itemAdjustment(pokemon, choice.id().getPath());
                    transformations.add(new TeamTransformation(pokemon, choice, score));
                }
            }
        }

        // Highest score first, ties broken by item id string, so the order does not depend on pool
        // order.
        transformations.sort(Comparator.comparingDouble(TeamTransformation::score).reversed()
                .thenComparing(transformation -> transformation.choice().id().toString()));
        TeamTransformation reserved = null;
        if (!transformations.isEmpty()) {
            if (randomizer == HandicapSettings.TrainerItemRandomizer.COMPETITIVE) {
                // Competitive mode considers only the top transformation and reserves it if it
                // beats that Pokemon's best standard rule score by at least 2.0; with no standard
                // items the best is negative infinity, so any finite score is reserved.
                TeamTransformation candidate = transformations.getFirst();
                double bestStandardScore = availableItems(candidate.pokemon()).stream()
                        .filter(choice -> !choice.transformation())
                        .toList()
                        .stream()
                        .mapToDouble(choice -> score(choice.id().getPath(), SetFeatures.from(candidate.pokemon())))
                        .max()
                        .orElse(Double.NEGATIVE_INFINITY);
                if (shouldReserveTransformation(candidate.score(), bestStandardScore)) {
                    reserved = candidate;
                }
            } else if (random.nextInt(4) == 0) {
                reserved = transformations.get(random.nextInt(transformations.size()));
            }
        }

        if (reserved != null) {
            CobbleCoop.LOGGER.debug(
                    "Reserved gimmick item {} for {}.",
                    reserved.choice().id(),
                    reserved.pokemon().getSpecies().showdownId()
            );
        }

        // Matching is by object identity; the reserved Pokemon gets its transformation item and
        // every other member only standard items, so at most one member holds a transformation
        // item.
        for (Pokemon pokemon : team) {
            if (reserved != null && reserved.pokemon() == pokemon) {
                assign(pokemon, reserved.choice());
                continue;
            }

            List<ItemChoice> standard = availableItems(pokemon).stream()
                    .filter(choice -> !choice.transformation())
                    .toList();
            // A Pokemon with no standard items keeps whatever it already holds.
            if (standard.isEmpty()) continue;
            ItemChoice choice = randomizer == HandicapSettings.TrainerItemRandomizer.COMPETITIVE
                    ? competitiveItem(pokemon, standard, random)
                    : standard.get(random.nextInt(standard.size()));
            assign(pokemon, choice);
        }
    }

    /**
     * Example: transformation 20.0 against best standard 18.0 reserves (20.0 >= 20.0), while 19.9
     * does not.
     */
    static boolean shouldReserveTransformation(double transformationScore, double bestStandardScore) {
        return transformationScore >= bestStandardScore + 2.0;
    }

    private static void assign(Pokemon pokemon, ItemChoice choice) {
        pokemon.swapHeldItem(new ItemStack(choice.item()), false, false);
    }

    /**
     * Keyed by id in a LinkedHashMap, so a later source with the same id replaces the earlier
     * entry but keeps its first position; order is standard, then transformation, then Z-crystal,
     * and the returned list is an immutable copy.
     */
    private static List<ItemChoice> availableItems(Pokemon pokemon) {
        LinkedHashMap<ResourceLocation, ItemChoice> choices = new LinkedHashMap<>();
        for (String path : STANDARD_ITEMS) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("cobblemon", path);
            // The containsKey check and the AIR test keep unregistered ids out of the pool.
            if (!BuiltInRegistries.ITEM.containsKey(id)) continue;
            Item item = BuiltInRegistries.ITEM.get(id);
            if (item != Items.AIR) choices.put(id, new ItemChoice(id, item, false, 0.0));
        }

        for (MegaShowdownIntegration.TransformationItem entry
                : MegaShowdownIntegration.transformationItems(pokemon)) {
            ResourceLocation id = entry.itemId();
            if (!BuiltInRegistries.ITEM.containsKey(id)) continue;
            Item item = BuiltInRegistries.ITEM.get(id);
            if (item == Items.AIR) continue;
            // Transformation bonus is 16 plus 0.08 per point of stat gain, with negative gains
            // clamped to 0; a gain of 100 gives 16 + 8 = 24.
            double score = 16.0 + Math.max(0.0, entry.statGain()) * 0.08;
            choices.put(id, new ItemChoice(id, item, true, score));
        }

        for (MegaShowdownIntegration.ZCrystalItem entry : MegaShowdownIntegration.zCrystalItems(pokemon)) {
            ResourceLocation id = entry.itemId();
            if (!BuiltInRegistries.ITEM.containsKey(id)) continue;
            Item item = BuiltInRegistries.ITEM.get(id);
            if (item == Items.AIR) continue;
            // Z crystals take the integration's tactical score directly as their bonus.
            choices.put(
                    id,
                    new ItemChoice(id, item, true, entry.tacticalScore())
            );
        }
        return List.copyOf(choices.values());
    }

    /**
     * Needs a non-empty choices list, since getFirst throws on empty; both callers check this.
     * Items scoring within 1.25 of the best, at most eight of them, are drawn uniformly: scores
     * 18, 17 and 16.5 give a cutoff of 16.75 and leave 18 and 17.
     */
    private static ItemChoice competitiveItem(Pokemon pokemon, List<ItemChoice> choices, Random random) {
        SetFeatures features = SetFeatures.from(pokemon);
        List<ScoredItem> scored = choices.stream()
                .map(choice -> new ScoredItem(
                        choice,
                        score(choice.id().getPath(), features)
                                + choice.transformationScore()
                                + CompetitiveBattleIntent.itemAdjustment(pokemon, choice.id().getPath())
                ))
                .sorted(Comparator.comparingDouble(ScoredItem::score).reversed()
                        .thenComparing(item -> item.choice().id().toString()))
                .toList();
        double best = scored.getFirst().score();
        List<ItemChoice> candidates = scored.stream()
                .filter(item -> item.score() >= best - 1.25)
                .limit(8)
                .map(ScoredItem::choice)
                .toList();
        return candidates.get(random.nextInt(candidates.size()));
    }

    /**
     * Rule score by item path alone; e.g. choice_band with four physical moves and no status move
     * gives 14 + 4 = 18, but any status move drops it to -20.
     */
    static double score(String item, SetFeatures set) {
        // Counts damaging moves only, since status moves are tallied apart in SetFeatures.
        int attackingMoves = set.physical() + set.special();
        return switch (item) {
            case "choice_band" -> set.status() == 0 && set.physical() >= 3 ? 14.0 + set.physical() : -20.0;
            case "choice_specs" -> set.status() == 0 && set.special() >= 3 ? 14.0 + set.special() : -20.0;
            case "choice_scarf" -> set.status() == 0 && attackingMoves >= 3 ? 12.0 + attackingMoves : -12.0;
            case "assault_vest" -> set.status() == 0 && attackingMoves >= 3 ? 13.0 : -20.0;
            case "life_orb" -> 7.0 + attackingMoves * 1.25;
            // moveTypes includes the types of status moves, so they raise this score too.
            case "expert_belt" -> 5.0 + set.moveTypes().size() * 1.5;
            case "muscle_band" -> 4.0 + set.physical() * 1.75;
            case "wise_glasses" -> 4.0 + set.special() * 1.75;
            case "light_clay" -> set.hasAnyMove(SCREEN_MOVES) ? 18.0 : -10.0;
            case "power_herb" -> set.hasAnyMove(CHARGE_MOVES) ? 17.0 : -8.0;
            case "white_herb" -> set.hasAnyMove(SELF_DROP_MOVES) ? 15.0 : 1.0;
            case "throat_spray" -> set.hasAnyMove(SOUND_MOVES) ? 15.0 : -5.0;
            case "punching_glove" -> set.hasAnyMove(PUNCH_MOVES) ? 13.0 : -5.0;
            case "heat_rock" -> set.moves().contains("sunnyday") ? 16.0 : -6.0;
            case "damp_rock" -> set.moves().contains("raindance") ? 16.0 : -6.0;
            case "smooth_rock" -> set.moves().contains("sandstorm") ? 16.0 : -6.0;
            case "icy_rock" -> set.moves().contains("snowscape") ? 16.0 : -6.0;
            case "terrain_extender" -> set.hasTerrainMove() ? 16.0 : -6.0;
            case "black_sludge" -> set.types().contains("poison") ? 11.0 : -15.0;
            case "flame_orb" -> set.ability().equals("guts") ? 16.0 : -12.0;
            case "toxic_orb" -> set.ability().equals("poisonheal")
                    || set.ability().equals("toxicboost") ? 16.0 : -12.0;
            case "leftovers" -> 10.0;
            case "sitrus_berry" -> 10.5;
            case "shell_bell" -> 4.0 + attackingMoves;
            case "focus_sash" -> 9.0;
            case "rocky_helmet", "clear_amulet", "covert_cloak", "safety_goggles" -> 8.0;
            case "air_balloon", "eject_pack", "red_card", "weakness_policy" -> 6.5;
            case "scope_lens", "wide_lens", "zoom_lens", "metronome" -> 5.0 + attackingMoves * 0.5;
            // Type-boosting items, and any path with no case above, go to typeBoostScore.
            default -> typeBoostScore(item, set);
        };
    }

    /**
     * Because moveTypes is a set, the matching count is 0 or 1, so a type item scores 3.0 or 5.5;
     * charcoal with any fire move gives 5.5, and an unlisted item gives 3.0.
     */
    private static double typeBoostScore(String item, SetFeatures set) {
        String type = switch (item) {
            case "black_belt" -> "fighting";
            case "sharp_beak" -> "flying";
            case "poison_barb" -> "poison";
            case "soft_sand" -> "ground";
            case "hard_stone" -> "rock";
            case "silver_powder" -> "bug";
            case "spell_tag" -> "ghost";
            case "metal_coat" -> "steel";
            case "charcoal" -> "fire";
            case "mystic_water" -> "water";
            case "miracle_seed" -> "grass";
            case "magnet" -> "electric";
            case "twisted_spoon" -> "psychic";
            case "never_melt_ice" -> "ice";
            case "dragon_fang" -> "dragon";
            case "black_glasses" -> "dark";
            case "fairy_feather" -> "fairy";
            case "silk_scarf" -> "normal";
            default -> "";
        };
        if (type.isEmpty()) return 3.0;
        return 3.0 + set.moveTypes().stream().filter(type::equals).count() * 2.5;
    }

    /**
     * transformation marks Mega or Z items, which randomizeTeam keeps apart; transformationScore
     * is 0.0 for standard items.
     */
    private record ItemChoice(
            ResourceLocation id,
            Item item,
            boolean transformation,
            double transformationScore
    ) {}

    private record ScoredItem(ItemChoice choice, double score) {}

    private record TeamTransformation(Pokemon pokemon, ItemChoice choice, double score) {}

    /**
     * Move, type and ability summary of one Pokemon that the score rules read.
     */
    record SetFeatures(
            int physical,
            int special,
            int status,
            Set<String> moves,
            Set<String> moveTypes,
            Set<String> types,
            String ability
    ) {
        /**
         * A move with power at or below zero counts as status whatever its category; otherwise it
         * is physical when the category name equals "physical" ignoring case, else special. The
         * three counts sum to the moveset size, and the sets are returned as immutable copies.
         */
        static SetFeatures from(Pokemon pokemon) {
            int physical = 0;
            int special = 0;
            int status = 0;
            Set<String> moves = new LinkedHashSet<>();
            Set<String> moveTypes = new LinkedHashSet<>();
            for (Move move : pokemon.getMoveSet().getMoves()) {
                MoveTemplate template = move.getTemplate();
                moves.add(DoublesMoveRoles.normalize(template.getName()));
                moveTypes.add(template.getElementalType().showdownId());
                if (template.getPower() <= 0.0) {
                    status++;
                } else if ("physical".equalsIgnoreCase(template.getDamageCategory().getName())) {
                    physical++;
                } else {
                    special++;
                }
            }
            LinkedHashSet<String> types = new LinkedHashSet<>();
            pokemon.getTypes().forEach(type -> types.add(type.showdownId()));
            return new SetFeatures(
                    physical,
                    special,
                    status,
                    Set.copyOf(moves),
                    Set.copyOf(moveTypes),
                    Set.copyOf(types),
                    DoublesMoveRoles.normalize(pokemon.getAbility().getName())
            );
        }

        boolean hasAnyMove(Set<String> candidates) {
            return moves.stream().anyMatch(candidates::contains);
        }

        /**
         * Only the four terrain-setting moves listed here are recognised.
         */
        boolean hasTerrainMove() {
            return moves.contains("electricterrain")
                    || moves.contains("grassyterrain")
                    || moves.contains("mistyterrain")
                    || moves.contains("psychicterrain");
        }
    }
}
