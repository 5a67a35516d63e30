/*
 * Declares the reward settings as a NeoForge ModConfigSpec, built once in the static block in
 * named TOML sections, and exposes each value through a static getter. register creates the config
 * folder, registers the spec through the platform layer and keeps the ModConfig it receives,
 * either as the return value or through the load callback. reloadFromDisk needs that stored object
 * and its loaded contents. After a load or reload, validateAndLog checks rules that span several
 * values, which per-entry validators cannot express, and only logs warnings. The getters read the
 * live spec values, so they reflect whatever the last load or reload placed in the runtime config.
 */
package com.dorribex.cobblecoop.rewards.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.platform.CoopPlatforms;
import com.dorribex.cobblecoop.rewards.RewardHandicap;
import com.dorribex.cobblecoop.rewards.RewardTier;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class CobbleCoopRewardConfig {
    /**
     * The path is relative to the platform config directory; register creates its parent folder
     * first.
     */
    public static final String FILE_NAME = "cobblecoop/rewards/rewards.toml";

    private static final ModConfigSpec SPEC;
    /**
     * Set by register and by the load callback, and null until the platform supplies a ModConfig;
     * reloadFromDisk refuses to run while it is null.
     */
    private static ModConfig registeredConfig;

    private static final ModConfigSpec.BooleanValue ENABLED;
    /**
     * Holds one range-checked entry per handicap; points falls back to 0 for a handicap that has
     * no entry.
     */
    private static final Map<RewardHandicap, ModConfigSpec.IntValue> HANDICAP_POINTS =
            new EnumMap<>(RewardHandicap.class);
    /**
     * Holds one list per level band, read by position against RewardTier's five tiers.
     */
    private static final Map<RewardTier.LevelBand, ModConfigSpec.ConfigValue<List<? extends Integer>>> TIER_WEIGHTS =
            new EnumMap<>(RewardTier.LevelBand.class);
    private static final ModConfigSpec.IntValue BAGS_PER_VICTORY;
    private static final ModConfigSpec.ConfigValue<List<? extends Integer>> LEVEL_UPPER_BOUNDS;
    private static final ModConfigSpec.IntValue MAXIMUM_REWARD_SCORE;
    private static final ModConfigSpec.DoubleValue RARITY_WEIGHT_GROWTH_PER_POINT;
    private static final ModConfigSpec.ConfigValue<List<? extends Integer>> EPIC_PITY_RANGE;
    private static final ModConfigSpec.ConfigValue<List<? extends Integer>> LEGENDARY_PITY_RANGE;
    private static final ModConfigSpec.ConfigValue<List<? extends Number>> EPIC_PITY_CAPS;
    private static final ModConfigSpec.ConfigValue<List<? extends Number>> LEGENDARY_PITY_CAPS;
    private static final ModConfigSpec.DoubleValue EXPERIENCE_PERCENT_PER_POINT;
    private static final ModConfigSpec.DoubleValue MAXIMUM_EXPERIENCE_BONUS_PERCENT;
    private static final ModConfigSpec.IntValue CARRY_GAP;
    private static final ModConfigSpec.DoubleValue REDUCTION_STEP;
    private static final ModConfigSpec.DoubleValue CHALLENGE_STEP;
    private static final ModConfigSpec.IntValue FULL_REWARD_MAX_LEVEL_ADVANTAGE;
    private static final ModConfigSpec.IntValue NO_REWARD_LEVEL_ADVANTAGE;
    private static final ModConfigSpec.IntValue REPEAT_RESET_HOURS;
    private static final ModConfigSpec.DoubleValue REPEAT_REWARD_MULTIPLIER;
    private static final ModConfigSpec.IntValue MAXIMUM_REWARDED_VICTORIES;
    private static final ModConfigSpec.BooleanValue ANNOUNCE_HIGH_TIERS;

    static {
        // Each push opens a TOML section and each pop closes it. Pushes and pops must stay paired
        // before build, or every later key lands in the wrong section.
        var builder = new ModConfigSpec.Builder();
        ENABLED = builder
                .comment("Master switch for CobbleCoop challenge rewards.",
                        "When false, Reward Bags, bonus EXP, pity, history, announcements, and the",
                        "battle-menu forecast are disabled. Normal Trainer EXP and RCT loot remain active.")
                .define("enabled", true);

        builder.comment("Maximum reward points contributed by each handicap.",
                "For customizable value lists, the first active array position receives a fraction",
                "and the last active position receives the configured maximum.",
                "Set a value to 0 when that handicap should not improve rewards.")
                .push("handicapMaximumPoints");
        for (RewardHandicap handicap : RewardHandicap.values()) {
            // Each handicap accepts 0 to 1000 points, and its default comes from the handicap
            // itself.
            HANDICAP_POINTS.put(handicap, builder.defineInRange(
                    handicap.configKey(), handicap.defaultMaximumPoints(), 0, 1000));
        }
        builder.pop();

        builder.comment("How the NPC Trainer level and reward score select a random bag tier.",
                        "The original NPC Trainer team average is used before level handicaps.",
                        "Bag contents are loaded from datapack loot tables.")
                .push("tierSelection");
        BAGS_PER_VICTORY = builder
                .comment("Reward bags granted to each winning player.",
                        "Set this to 0 to stop automatic bags; existing bags can still be opened.")
                .defineInRange("bagsPerVictory", 1, 0, 16);
        // The supplier gives the value for a newly added entry, and the validator rejects
        // non-integers and levels outside 1 to 100. List length and ordering are not checked here
        // but in validateAndLog.
        LEVEL_UPPER_BOUNDS = builder
                .comment("Inclusive upper levels for Common, Uncommon and Rare.",
                        "Levels above the third value use Epic before handicap upgrades.")
                .defineList("levelUpperBounds", List.of(25, 50, 75), () -> 25,
                        entry -> entry instanceof Integer value && value >= 1 && value <= 100);
        MAXIMUM_REWARD_SCORE = builder
                .comment("Maximum combined handicap score used by reward calculations.")
                .defineInRange("maximumRewardScore", 100, 1, 1000);
        RARITY_WEIGHT_GROWTH_PER_POINT = builder
                .comment("Exponential weight growth applied to higher tiers for every reward point.",
                        "A tier with base weight 0 remains locked for that trainer level band.")
                .defineInRange("rarityWeightGrowthPerPoint", 0.03, 0.0, 0.25);
        builder.pop();

        builder.comment("Base Common, Uncommon, Rare, Epic and Legendary weights by NPC Trainer level band.",
                        "Zero locks that tier for the band even when many handicaps are active.")
                .push("tierWeights");
        for (RewardTier.LevelBand band : RewardTier.LevelBand.values()) {
            // Defaults come from each band; for example, LOW starts as 7500, 2000, 480, 19, 1.
            // Each entry accepts 0 to 1,000,000.
            TIER_WEIGHTS.put(band, builder.defineList(band.configKey(), band.defaultWeights(),
                    () -> 0,
                    entry -> entry instanceof Integer value && value >= 0 && value <= 1_000_000));
        }
        builder.pop();

        builder.comment("Personal soft pity for Epic and Legendary bags.",
                        "Pity changes probabilities only; it never guarantees a tier.",
                        "Progress is stored separately for Low, Mid, High and Endgame NPC Trainer bands.")
                .push("pity");
        // The list holds two miss counts, start then maximum. Each entry is bounded to 0 to
        // 10,000, while ordering is checked only in validatePityRange.
        EPIC_PITY_RANGE = builder
                .comment("Eligible misses before Epic pity starts and reaches its maximum.")
                .defineList("epicRange", List.of(4, 20), () -> 0,
                        entry -> entry instanceof Integer value && value >= 0 && value <= 10_000);
        LEGENDARY_PITY_RANGE = builder
                .comment("Eligible misses before Legendary pity starts and reaches its maximum.")
                .defineList("legendaryRange", List.of(10, 40), () -> 0,
                        entry -> entry instanceof Integer value && value >= 0 && value <= 10_000);
        // The validator accepts any Number, so a whole 7 passes as well as 7.0; epicPityCaps
        // converts each entry to double.
        EPIC_PITY_CAPS = builder
                .comment("Maximum Epic percentages from pity for Low, Mid, High and Endgame bands.",
                        "A normal handicap-adjusted chance already above a cap is not reduced.")
                .defineList("epicCap", List.of(1.0, 7.0, 22.0, 40.0), () -> 0.0,
                        entry -> entry instanceof Number value
                                && value.doubleValue() >= 0.0 && value.doubleValue() <= 100.0);
        LEGENDARY_PITY_CAPS = builder
                .comment("Maximum Legendary percentages from pity for Low, Mid, High and Endgame bands.")
                .defineList("legendaryCap", List.of(0.1, 0.75, 3.0, 12.0), () -> 0.0,
                        entry -> entry instanceof Number value
                                && value.doubleValue() >= 0.0 && value.doubleValue() <= 100.0);
        builder.pop();

        builder.comment("Bonus experience granted by active handicap score.").push("experience");
        EXPERIENCE_PERCENT_PER_POINT = builder
                .comment("Additional battle EXP percent for every reward point.")
                .defineInRange("percentPerPoint", 1.0, 0.0, 100.0);
        MAXIMUM_EXPERIENCE_BONUS_PERCENT = builder
                .comment("Maximum additional battle EXP percent after anti-farm reductions.")
                .defineInRange("maximumBonusPercent", 100.0, 0.0, 1000.0);
        builder.pop();

        builder.comment("How selected team levels contribute to reward fairness.",
                        "The combined selected team average is used after battle level handicaps.",
                        "A carry safeguard prevents one high-level Pokemon from being hidden by weak fillers.")
                .push("levels");
        CARRY_GAP = builder
                .comment("Maximum levels the effective team level may sit below its strongest member.",
                        "Example: with 15, a level 80 carry makes the effective level at least 65.")
                .defineInRange("carryGap", 15, 0, 100);
        REDUCTION_STEP = builder
                .comment("Real average levels removed by Same Level or Player Level per reward point.",
                        "Points are capped by handicapMaximumPoints.playerLevelPenalty.")
                .defineInRange("reductionStep", 5.0, 0.1, 100.0);
        CHALLENGE_STEP = builder
                .comment("NPC Trainer levels above the effective Player team level required per reward point.",
                        "Points are capped by handicapMaximumPoints.trainerLevelBoost.")
                .defineInRange("challengeStep", 3.0, 0.1, 100.0);
        builder.pop();

        builder.comment("Protection against farming weak or repeatedly defeated NPC Trainers.",
                        "Level relevance uses the combined effective team average after level handicaps.")
                .push("antiFarm");
        FULL_REWARD_MAX_LEVEL_ADVANTAGE = builder
                .comment("Player level advantage that still receives full rewards.")
                .defineInRange("fullRewardMaxLevelAdvantage", 5, 0, 100);
        NO_REWARD_LEVEL_ADVANTAGE = builder
                .comment("Player level advantage where challenge bags and bonus EXP reach zero.",
                        "Values between both limits are reduced gradually.")
                .defineInRange("noRewardLevelAdvantage", 20, 1, 100);
        REPEAT_RESET_HOURS = builder
                .comment("Real-world hours before victories against the same NPC Trainer reset.")
                .defineInRange("repeatResetHours", 24, 1, 720);
        REPEAT_REWARD_MULTIPLIER = builder
                .comment("Multiplier applied after each rewarded victory against the same NPC Trainer.",
                        "Example: 0.35 gives the second victory 35% and the third 12.25% chance.")
                .defineInRange("repeatRewardMultiplier", 0.35, 0.0, 1.0);
        MAXIMUM_REWARDED_VICTORIES = builder
                .comment("Maximum eligible victories per Player and NPC Trainer during the reset window.",
                        "Set to 0 to disable the hard repeat limit while retaining the multiplier.")
                .defineInRange("maximumRewardedVictories", 3, 0, 100_000);
        builder.pop();

        builder.comment("Optional public reward messages.").push("announcements");
        ANNOUNCE_HIGH_TIERS = builder
                .comment("Announce to online players when somebody receives an Epic or Legendary bag.")
                .define("announceHighTiers", true);
        builder.pop();
        // Building here fixes the layout, so every static value field above is bound to this spec
        // before any getter runs.
        SPEC = builder.build();
    }

    private CobbleCoopRewardConfig() {
    }

    public static void register() {
        Path directory = CoopPlatforms.get().configDirectory().resolve("cobblecoop/rewards");
        try {
            // Creating the nested folder up front gives the platform a place to write FILE_NAME. A
            // failure aborts with an unchecked exception instead of continuing without a config.
            Files.createDirectories(directory);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not create " + directory, exception);
        }
        // Both the callback and the return value store the ModConfig, so whichever arrives first
        // makes it available; the callback also validates each time it fires.
        registeredConfig = CoopPlatforms.get().registerConfig(
                ModConfig.Type.COMMON, SPEC, FILE_NAME, config -> {
                    registeredConfig = config;
                    validateAndLog();
                });
        // When registerConfig already returned a ModConfig, validation also runs here, in addition
        // to any run from the callback.
        if (registeredConfig != null) {
            validateAndLog();
        }
    }

    /**
     * Loads the file into the already-registered NeoForge config object, correcting and saving
     * invalid values first.
     */
    public static boolean reloadFromDisk() {
        // The reloaded values are copied into the loaded config below, so both the registered
        // object and its loaded contents must exist.
        if (registeredConfig == null || registeredConfig.getLoadedConfig() == null) {
            CobbleCoop.LOGGER.error("Cannot reload {} because it is not loaded.", FILE_NAME);
            return false;
        }
        // Opens a separate file handle on the same path; try-with-resources closes it on both
        // success and failure.
        try (CommentedFileConfig config = CommentedFileConfig.builder(registeredConfig.getFullPath())
                .sync().build()) {
            config.load();
            // Invalid or missing entries are replaced with spec defaults and written back, so the
            // file on disk matches what is applied next.
            if (!SPEC.isCorrect(config)) {
                CobbleCoop.LOGGER.warn("{} contained invalid values; safe values were restored.", FILE_NAME);
                SPEC.correct(config);
                config.save();
            }
            CommentedConfig runtimeConfig = registeredConfig.getLoadedConfig().config();
            // Clearing before putAll drops keys that are no longer in the file; the corrected file
            // contents then replace the live values in place.
            runtimeConfig.clear();
            runtimeConfig.putAll(config);
            // Runs after the copy, so the spec works from the new runtime contents before
            // validation and the getters read them.
            SPEC.afterReload();
            validateAndLog();
            CobbleCoop.LOGGER.info("Reloaded reward tier settings from {}.", registeredConfig.getFullPath());
            return true;
        } catch (Exception exception) {
            CobbleCoop.LOGGER.error("Could not reload {}.", FILE_NAME, exception);
            return false;
        }
    }

    public static int bagsPerVictory() {
        return BAGS_PER_VICTORY.get();
    }

    public static boolean enabled() {
        return ENABLED.get();
    }

    public static List<Integer> levelUpperBounds() {
        // Streams the entries into a new list typed List<Integer>, keeping their configured order.
        return LEVEL_UPPER_BOUNDS.get().stream().map(Integer::valueOf).toList();
    }

    public static int points(RewardHandicap handicap) {
        var value = HANDICAP_POINTS.get(handicap);
        // A missing map entry yields 0, which matches the configured meaning of 0 as no reward
        // improvement.
        return value == null ? 0 : value.get();
    }

    public static int maximumRewardScore() {
        return MAXIMUM_REWARD_SCORE.get();
    }

    public static double rarityWeightGrowthPerPoint() {
        return RARITY_WEIGHT_GROWTH_PER_POINT.get();
    }

    public static List<Integer> tierWeights(RewardTier.LevelBand band) {
        var value = TIER_WEIGHTS.get(band);
        // If a band has no registered entry, its built-in defaults are returned instead of a
        // configured list.
        return value == null ? band.defaultWeights() : value.get().stream().map(Integer::valueOf).toList();
    }

    public static List<Integer> epicPityRange() {
        return EPIC_PITY_RANGE.get().stream().map(Integer::valueOf).toList();
    }

    public static List<Integer> legendaryPityRange() {
        return LEGENDARY_PITY_RANGE.get().stream().map(Integer::valueOf).toList();
    }

    public static List<Double> epicPityCaps() {
        // Number::doubleValue accepts both integer and decimal entries, so 7 and 7.0 both become
        // 7.0.
        return EPIC_PITY_CAPS.get().stream().map(Number::doubleValue).toList();
    }

    public static List<Double> legendaryPityCaps() {
        return LEGENDARY_PITY_CAPS.get().stream().map(Number::doubleValue).toList();
    }

    public static double experiencePercentPerPoint() {
        return EXPERIENCE_PERCENT_PER_POINT.get();
    }

    public static double maximumExperienceBonusPercent() {
        return MAXIMUM_EXPERIENCE_BONUS_PERCENT.get();
    }

    public static int carryGap() {
        return CARRY_GAP.get();
    }

    public static double reductionStep() {
        return REDUCTION_STEP.get();
    }

    public static double challengeStep() {
        return CHALLENGE_STEP.get();
    }

    public static int fullRewardMaxLevelAdvantage() {
        return FULL_REWARD_MAX_LEVEL_ADVANTAGE.get();
    }

    public static int noRewardLevelAdvantage() {
        return NO_REWARD_LEVEL_ADVANTAGE.get();
    }

    public static long repeatResetMillis() {
        // The long literal forces long arithmetic. At the maximum of 720 hours, 720 × 3,600,000 =
        // 2,592,000,000 ms, which is past the int limit.
        return REPEAT_RESET_HOURS.get() * 60L * 60L * 1_000L;
    }

    public static double repeatRewardMultiplier() {
        return REPEAT_REWARD_MULTIPLIER.get();
    }

    public static int maximumRewardedVictories() {
        return MAXIMUM_REWARDED_VICTORIES.get();
    }

    public static boolean announceHighTiers() {
        return ANNOUNCE_HIGH_TIERS.get();
    }

    private static void validateAndLog() {
        List<Integer> bounds = levelUpperBounds();
        // The size check comes first, so the get calls never run on a shorter list. For example,
        // 25, 50, 75 passes, while 25, 25, 75 or a two-value list logs a warning. Nothing is
        // corrected here.
        if (bounds.size() != 3 || bounds.get(0) >= bounds.get(1) || bounds.get(1) >= bounds.get(2)) {
            CobbleCoop.LOGGER.warn("tierSelection.levelUpperBounds must contain three increasing values; built-in level bands will be used at runtime.");
        }
        for (RewardTier.LevelBand band : RewardTier.LevelBand.values()) {
            List<Integer> weights = tierWeights(band);
            // Each list must match the tier count of five. A list of all zeros warns too, because
            // at least one weight must be positive.
            if (weights.size() != RewardTier.values().length
                    || weights.stream().allMatch(value -> value <= 0)) {
                CobbleCoop.LOGGER.warn("tierWeights.{} must contain five non-negative values with at least one positive entry; built-in weights will be used at runtime.",
                        band.configKey());
            }
        }
        validatePityRange("pity.epicRange", epicPityRange());
        validatePityRange("pity.legendaryRange", legendaryPityRange());
        validatePityCaps("pity.epicCap", epicPityCaps());
        validatePityCaps("pity.legendaryCap", legendaryPityCaps());
        // Equal values also warn; with 20 and 20 there is no span over which rewards could shrink
        // gradually.
        if (noRewardLevelAdvantage() <= fullRewardMaxLevelAdvantage()) {
            CobbleCoop.LOGGER.warn("antiFarm.noRewardLevelAdvantage should be greater than fullRewardMaxLevelAdvantage; the runtime will use a sharp cutoff instead.");
        }
    }

    private static void validatePityRange(String key, List<Integer> values) {
        // For example, 4, 20 passes, while 20, 4 or a single value warns. The size check runs
        // first, so the get calls stay within the list.
        if (values.size() != 2 || values.get(0) >= values.get(1)) {
            CobbleCoop.LOGGER.warn("{} must contain two increasing miss counts; built-in values will be used at runtime.", key);
        }
    }

    private static void validatePityCaps(String key, List<Double> values) {
        // Only the length is checked, one cap per level band, four in all; the 0 to 100 range is
        // enforced by the entry validator.
        if (values.size() != RewardTier.LevelBand.values().length) {
            CobbleCoop.LOGGER.warn("{} must contain Low, Mid, High and Endgame percentages; built-in values will be used at runtime.", key);
        }
    }
}
