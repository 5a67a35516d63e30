/*
 * Declares and reads the server-side co-op settings: a static block builds one ModConfigSpec with
 * sections for ranges and timeouts, compatibility, battle AI, trainer adjustments, debug, ally
 * eligibility, handicap value lists and handicap checkbox rules. register() runs the schema check
 * on the config file, then registers the spec and revalidates after every reload, while
 * reloadFromDisk() rereads the file into the live config on demand. Getters turn stored values
 * into the units callers use, such as squared ranges and ticks, or bundle them into HandicapPolicy
 * and AllyEligibilityPolicy objects. snapshot() and apply() copy a subset of values to and from
 * ServerConfigSnapshot for the in-game screen. validateAndLog only logs problems and leaves stored
 * values as they are.
 */
package com.dorribex.cobblecoop.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.core.battle.BattleEligibility;
import com.dorribex.cobblecoop.core.model.AllyEligibilityPolicy;
import com.dorribex.cobblecoop.core.model.HandicapPolicy;
import com.dorribex.cobblecoop.platform.CoopPlatforms;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Non-instantiable holder whose state is all static and is built once, when the class is
 * initialised.
 */
public final class CobbleCoopServerConfig {
    /**
     * Path under which the spec is registered, and the name used in every log message below.
     */
    public static final String FILE_NAME = "cobblecoop/cobblecoop-server.toml";
    /**
     * Older file name, handed together with FILE_NAME to ConfigFileMigration.prepare, whose
     * returned path is what the first schema check inspects.
     */
    private static final String LEGACY_FILE_NAME = "cobblecoop-server.toml";

    /**
     * Single spec shared by registration, the correctness check and save in reloadFromDisk, and
     * the save in apply.
     */
    private static final ModConfigSpec SPEC;
    /**
     * Stays null until registration returns a config or the reload callback fires. reloadFromDisk
     * refuses to run while it is null, and prepareConfigSchema uses it to choose between throwing
     * and returning false.
     */
    private static ModConfig registeredConfig;

    /**
     * The range 3 to 3 pins this value, so any other number fails the spec check and correction
     * writes 3 back; older files are meant to be migrated by ConfigSchemaManager before the spec
     * ever sees them.
     */
    private static final ModConfigSpec.IntValue CONFIG_SCHEMA_VERSION;
    private static final ModConfigSpec.IntValue BATTLE_RANGE;
    private static final ModConfigSpec.IntValue INVITE_RANGE;
    private static final ModConfigSpec.IntValue SECOND_TRAINER_RANGE;
    /**
     * Read only by snapshot() and written only by apply(); unlike the other timeouts, no getter
     * here converts it to ticks.
     */
    private static final ModConfigSpec.IntValue SETUP_TIMEOUT;
    private static final ModConfigSpec.IntValue INVITE_TIMEOUT;
    private static final ModConfigSpec.IntValue TEAM_TIMEOUT;
    private static final ModConfigSpec.BooleanValue ALLOW_DIRECT_RIGHT_CLICK;
    private static final ModConfigSpec.BooleanValue BATTLE_POSITIONS_COMPATIBILITY;
    private static final ModConfigSpec.BooleanValue COORDINATED_TRAINER_AI;
    private static final ModConfigSpec.BooleanValue EVOLVE_LEVEL_BOOSTED_TRAINER_POKEMON;
    private static final ModConfigSpec.BooleanValue BATTLE_STAGE_REWARDS;
    private static final ModConfigSpec.BooleanValue ALLY_BLOCK_PREVIOUSLY_DEFEATED;
    private static final ModConfigSpec.BooleanValue ALLY_BLOCK_AFTER_PREVIOUS_LOSS;
    private static final ModConfigSpec.BooleanValue ALLY_REQUIRE_CURRENT_SERIES;
    private static final ModConfigSpec.BooleanValue ALLY_REQUIRE_REQUIRED_SERIES;
    private static final ModConfigSpec.BooleanValue ALLY_REQUIRE_DEFEATED_TRAINERS;
    private static final ModConfigSpec.BooleanValue ALLY_RESPECT_LEVEL_CAP;
    /**
     * -1, the lower bound, switches the extra level limit off; 0 to 100 are real limits passed
     * into AllyEligibilityPolicy.
     */
    private static final ModConfigSpec.IntValue ALLY_MAX_LEVELS_ABOVE_TRAINER;

    /**
     * Each handicap list is paired with a DEFAULT_ value that should be one of its entries;
     * validateList warns when it isn't, naming the list's first entry as the fallback.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends Integer>> TEAM_REDUCTIONS;
    private static final ModConfigSpec.IntValue DEFAULT_TEAM_REDUCTION;
    private static final ModConfigSpec.ConfigValue<List<? extends Integer>> PLAYER_LEVEL_PENALTIES;
    /**
     * When true, playerLevelPenalties() adds a -1 entry to the list handed to HandicapPolicy; the
     * stored list itself never contains it.
     */
    private static final ModConfigSpec.BooleanValue MATCH_HIGHEST_ENEMY_LEVEL;
    private static final ModConfigSpec.IntValue DEFAULT_PLAYER_LEVEL_PENALTY;
    private static final ModConfigSpec.ConfigValue<List<? extends Integer>> NPC_LEVEL_BOOSTS;
    private static final ModConfigSpec.IntValue DEFAULT_NPC_LEVEL_BOOST;
    private static final ModConfigSpec.ConfigValue<List<? extends Integer>> BASE_STAT_CAPS;
    private static final ModConfigSpec.IntValue DEFAULT_BASE_STAT_CAP;
    private static final ModConfigSpec.ConfigValue<List<? extends Integer>> MAX_MOVES;
    private static final ModConfigSpec.IntValue DEFAULT_MAX_MOVES;
    private static final ModConfigSpec.ConfigValue<List<? extends Integer>> STARTING_HEALTH_PERCENTAGES;
    private static final ModConfigSpec.IntValue DEFAULT_STARTING_HEALTH_PERCENT;
    private static final ModConfigSpec.ConfigValue<List<? extends Integer>> MOVE_PP_PERCENTAGES;
    private static final ModConfigSpec.IntValue DEFAULT_MOVE_PP_PERCENT;

    /**
     * Rules for the six configurable handicap checkboxes; each defaults to OPTIONAL through
     * option().
     */
    private static final ModConfigSpec.EnumValue<HandicapPolicy.OptionRule> BAG_ITEMS;
    private static final ModConfigSpec.EnumValue<HandicapPolicy.OptionRule> HELD_ITEMS;
    private static final ModConfigSpec.EnumValue<HandicapPolicy.OptionRule> SPECIES_CLAUSE;
    private static final ModConfigSpec.EnumValue<HandicapPolicy.OptionRule> LEGENDARIES;
    private static final ModConfigSpec.EnumValue<HandicapPolicy.OptionRule> MYTHICALS;
    private static final ModConfigSpec.EnumValue<HandicapPolicy.OptionRule> ULTRA_BEASTS;

    static {
        // Each push is matched by a pop before the next section starts, so keys land at dotted
        // paths such as handicapValues.teamReduction, the form validateAndLog prints.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.comment("Internal CobbleCoop configuration metadata.").push("metadata");
        CONFIG_SCHEMA_VERSION = builder
                .comment(
                        "Internal configuration format used by CobbleCoop.",
                        "Do not modify this value manually. It is updated only by CobbleCoop migrations.")
                .defineInRange("schemaVersion", 3, 3, 3);
        builder.pop();

        builder.comment(
                        "The main rules used when a new co-op invitation starts.",
                        "Changing these won't alter an invitation or battle that is already in progress.")
                .push("general");
        BATTLE_RANGE = builder
                .comment("Maximum distance between each player and the trainer when the battle starts, in blocks.")
                .defineInRange("battleRange", 16, 4, 64);
        INVITE_RANGE = builder
                .comment("Players farther away than this won't appear in the ally list.")
                .defineInRange("inviteRange", 32, 4, 128);
        SECOND_TRAINER_RANGE = builder
                .comment("Distance around the host used to find the second trainer in Multi mode.")
                .defineInRange("secondTrainerRange", 16, 4, 64);
        SETUP_TIMEOUT = builder
                .comment(
                        "Legacy schema value retained for configuration compatibility.",
                        "The setup menu no longer expires; the invitation timer starts when an invite is sent.")
                .defineInRange("setupTimeoutSeconds", 45, 10, 300);
        INVITE_TIMEOUT = builder
                .comment("Time the invited player has to answer, in seconds.")
                .defineInRange("inviteTimeoutSeconds", 30, 10, 300);
        TEAM_TIMEOUT = builder
                .comment("Time both players have to finish choosing their Pokémon, in seconds.")
                .defineInRange("teamSelectionTimeoutSeconds", 60, 15, 600);
        ALLOW_DIRECT_RIGHT_CLICK = builder
                .comment(
                        "Allows players to replace a trainer's normal Right Click with the Cobble Co-op menu.",
                        "Sneak + Right Click remains available when this option is disabled.")
                .define("allowDirectRightClick", true);
        builder.pop();

        builder.comment("Optional compatibility patches for other installed mods.").push("compatibility");
        BATTLE_POSITIONS_COMPATIBILITY = builder
                .comment(
                        "Fixes overlapping Pokemon when Cobblemon Battle Positions handles a side with multiple actors.",
                        "This includes CobbleCoop battles with two players or two NPC trainers.",
                        "Disable this only if a future Battle Positions release includes the same fix.")
                .define("battlePositionsMultiActorFix", true);
        builder.pop();

        builder.comment(
                        "Master switch for NPC battle planning and the AI Difficulty handicap.",
                        "Each trainer keeps its original RCT/Cobblemon AI and proposes its own action.",
                        "Basic mode shares planned targets between multiple allied NPC trainers and redirects",
                        "only clear overkill or duplicate non-stacking status when another target is legal.",
                        "Strategic difficulty improves targets; Competitive may also replace poor attacks for",
                        "single trainers, bosses and multi-active trainer sides using current battle data.",
                        "Player choices and forced switches are never changed.")
                .push("battleAI");
        // No per-key comment is given, so the battleAI section comment is the only text written
        // above this key in the file.
        COORDINATED_TRAINER_AI = builder.define("coordinatedTrainerTeamAI", true);
        builder.pop();

        builder.comment(
                        "Battle-only evolution normalization for the Trainer Level handicap.",
                        "The first configured positive NPC level boost unlocks valid level-up evolutions",
                        "and substitutes the trade trigger for trade evolutions. Other requirements still apply.",
                        "Persistent trainer teams are never modified.")
                .push("trainerAdjustments");
        EVOLVE_LEVEL_BOOSTED_TRAINER_POKEMON = builder.define("evolveLevelBoostedTrainerPokemon", true);
        builder.pop();

        builder.comment(
                        "Server-only safeguards for developer battle tools.",
                        "Battle Stage itself requires operator permission regardless of these settings.")
                .push("debug");
        BATTLE_STAGE_REWARDS = builder
                .comment(
                        "Allows Battle Stage victories to apply real Pokemon experience, EVs, trainer loot,",
                        "Reward Bags, reward history, and any other normal RCT battle progression.",
                        "Keep this disabled outside a controlled test server. Clients cannot enable it.")
                .define("battleStageRewards", false);
        builder.pop();

        builder.comment(
                        "These progression checks apply only to the invited co-op ally.",
                        "The player who sends the invitation always follows every normal RCT rule.")
                .push("allyEligibility");
        ALLY_BLOCK_PREVIOUSLY_DEFEATED = builder
                .comment("Prevents an ally from joining against a trainer they already defeated.")
                .define("blockPreviouslyDefeated", true);
        ALLY_BLOCK_AFTER_PREVIOUS_LOSS = builder
                .comment("Prevents an ally from joining after that trainer already defeated them.")
                .define("blockAfterPreviousLoss", true);
        ALLY_REQUIRE_CURRENT_SERIES = builder
                .comment("Requires the ally to be progressing through the trainer's current series.")
                .define("requireCurrentSeries", true);
        ALLY_REQUIRE_REQUIRED_SERIES = builder
                .comment(
                        "Requires the ally to have completed the trainer's prerequisite series.",
                        "RCTMod versions before 0.18.1 do not provide this information, so they ignore this option.")
                .define("requireRequiredSeries", true);
        ALLY_REQUIRE_DEFEATED_TRAINERS = builder
                .comment("Requires the ally to have defeated the trainer prerequisites.")
                .define("requireDefeatedTrainers", true);
        ALLY_RESPECT_LEVEL_CAP = builder
                .comment("Applies the ally's current RCT level cap.")
                .define("respectPlayerLevelCap", true);
        ALLY_MAX_LEVELS_ABOVE_TRAINER = builder
                .comment(
                        "Maximum number of levels the ally's team may be above the strongest enemy Pokémon.",
                        "Use -1 to disable this additional limit.")
                .defineInRange("maxLevelsAboveTrainer", -1, -1, 100);
        builder.pop();

        builder.comment(
                        "These are the numbers players can cycle through on the Handicap tab.",
                        "Keep 0 in a list if you want players to be able to turn that handicap off.",
                        "Each list can contain up to 32 different numbers.")
                .push("handicapValues");
        // The bounds 0 and 2 here are the same ones validateAndLog applies to this list, since the
        // list spec itself only checks that each entry is an Integer.
        TEAM_REDUCTIONS = integerList(
                builder,
                "teamReduction",
                List.of(0, 1, 2),
                0,
                2,
                "Number of team slots that can be removed from each player.",
                "The menu displays these values as 0, -1, and -2. Larger reductions are not playable in 3 each.");
        DEFAULT_TEAM_REDUCTION = builder
                .comment("Team reduction selected by default when the menu opens.")
                .defineInRange("defaultTeamReduction", 0, 0, 2);
        PLAYER_LEVEL_PENALTIES = integerList(
                builder,
                "playerLevelPenalty",
                List.of(0, 5, 10, 15),
                0,
                99,
                "Level penalties available relative to the strongest enemy before handicaps.",
                "Values stay between 0 and 99 so a Pokémon can never be adjusted below level 1.");
        // Kept separate from the penalty list so existing lists need no -1 entry; snapshot() sends
        // the flag and the raw list side by side.
        MATCH_HIGHEST_ENEMY_LEVEL = builder
                .comment(
                        "Adds Same level to the menu, limiting players to the strongest enemy's level before handicaps.",
                        "This keeps 0 available as Off for compatibility with existing configurations.")
                .define("matchHighestEnemyLevel", true);
        DEFAULT_PLAYER_LEVEL_PENALTY = builder
                .comment("Player level penalty selected by default when the menu opens.")
                .defineInRange("defaultPlayerLevelPenalty", 0, 0, 99);
        NPC_LEVEL_BOOSTS = integerList(
                builder,
                "npcLevelBoost",
                List.of(0, 5, 10, 15),
                0,
                99,
                "Trainer level increases available only during each co-op battle.",
                "Values stay between 0 and 99. Enemy Pokémon are always capped at level 100.");
        DEFAULT_NPC_LEVEL_BOOST = builder
                .comment("Trainer level boost selected by default when the menu opens.")
                .defineInRange("defaultNpcLevelBoost", 0, 0, 99);
        BASE_STAT_CAPS = integerList(
                builder,
                "baseStatCap",
                List.of(0, 600, 550, 500, 450),
                0,
                999,
                "Base-stat limits available to players. A value of 0 removes the limit.",
                "Values stay between 0 and 999.");
        DEFAULT_BASE_STAT_CAP = builder
                .comment("Base-stat limit selected by default when the menu opens.")
                .defineInRange("defaultBaseStatCap", 0, 0, 999);
        MAX_MOVES = integerList(
                builder,
                "maxMoves",
                List.of(0, 3, 2, 1),
                0,
                4,
                "Move limits shown in the Handicap menu.",
                "Keep Off first, then order active values from least to most difficult.");
        DEFAULT_MAX_MOVES = builder
                .comment("Move limit selected by default when the menu opens.")
                .defineInRange("defaultMaxMoves", 0, 0, 4);
        // The minimum is 1 instead of 0, so 100 percent, the first default entry, is the
        // no-handicap choice for this list and for PP.
        STARTING_HEALTH_PERCENTAGES = integerList(
                builder,
                "startingHealthPercent",
                List.of(100, 75, 50, 25),
                1,
                100,
                "Starting health percentages shown in the Handicap menu.",
                "Keep 100 first, then order active values from least to most difficult.");
        DEFAULT_STARTING_HEALTH_PERCENT = builder
                .comment("Starting health percentage selected by default when the menu opens.")
                .defineInRange("defaultStartingHealthPercent", 100, 1, 100);
        MOVE_PP_PERCENTAGES = integerList(
                builder,
                "movePpPercent",
                List.of(100, 75, 50, 25),
                1,
                100,
                "Starting move PP percentages shown in the Handicap menu.",
                "Keep 100 first, then order active values from least to most difficult.");
        DEFAULT_MOVE_PP_PERCENT = builder
                .comment("Move PP percentage selected by default when the menu opens.")
                .defineInRange("defaultMovePpPercent", 100, 1, 100);
        builder.pop();

        builder.comment(
                        "Choose what should happen with each handicap checkbox.",
                        "OPTIONAL lets the host choose, ALWAYS_ON keeps it checked, and DISABLED keeps it off.")
                .push("handicapRules");
        // Each call defines one enum key under handicapRules with OPTIONAL as its default.
        BAG_ITEMS = option(builder, "bagItems", "Controls the handicap that blocks bag items during battle.");
        HELD_ITEMS = option(builder, "heldItems", "Controls whether held items work during the co-op battle.");
        SPECIES_CLAUSE = option(builder, "speciesClause", "Controls the species clause handicap.");
        LEGENDARIES = option(builder, "legendaries", "Controls the handicap that bans legendary Pokémon.");
        MYTHICALS = option(builder, "mythicals", "Controls the handicap that bans mythical Pokémon.");
        ULTRA_BEASTS = option(builder, "ultraBeasts", "Controls the handicap that bans Ultra Beasts.");
        builder.pop();

        // Built only after every section is popped, so all values above are part of this spec.
        SPEC = builder.build();
    }

    private CobbleCoopServerConfig() {
    }

    /**
     * Must run once during mod setup, before any getter is read; the static values have no loaded
     * data until the platform registers the spec.
     */
    public static void register() {
        // Runs while registeredConfig is still null, so a schema failure propagates out of
        // register() instead of letting a file in an unknown format load.
        prepareConfigSchema(ConfigFileMigration.prepare(LEGACY_FILE_NAME, FILE_NAME));
        // The reload callback keeps registeredConfig current and repeats validation and
        // compatibility logging after each platform-driven reload.
        registeredConfig = CoopPlatforms.get().registerConfig(
                ModConfig.Type.COMMON,
                SPEC,
                FILE_NAME,
                config -> {
                    registeredConfig = config;
                    CobbleCoop.LOGGER.info("Reloaded server-side settings from {}.", FILE_NAME);
                    validateAndLog();
                    logCompatibilityNotes();
                });
        // The returned config can be null; then the initial log and validation wait for the first
        // callback instead.
        if (registeredConfig != null) {
            CobbleCoop.LOGGER.info("Loaded {} with configuration schema {}.", FILE_NAME, CONFIG_SCHEMA_VERSION.get());
            validateAndLog();
            logCompatibilityNotes();
        }
    }

    /**
     * Rereads the file on request and returns false, after logging, when nothing is loaded yet,
     * the schema can't be prepared, or reading fails.
     */
    public static boolean reloadFromDisk() {
        if (registeredConfig == null || registeredConfig.getLoadedConfig() == null) {
            CobbleCoop.LOGGER.error("Cannot reload {} because its runtime config is not loaded.", FILE_NAME);
            return false;
        }
        // The schema step runs on the real file before it is read; registeredConfig is set here,
        // so failures return false rather than throwing.
        if (!prepareConfigSchema(registeredConfig.getFullPath())) {
            return false;
        }

        // sync() makes save write synchronously, and try-with-resources closes this separate file
        // config even when load throws.
        try (CommentedFileConfig config = CommentedFileConfig.builder(registeredConfig.getFullPath())
                .sync()
                .build()) {
            config.load();
            // Wrong-typed or out-of-range entries are reset to spec defaults and written back
            // before the values are copied, so the live config only receives corrected data.
            if (!SPEC.isCorrect(config)) {
                CobbleCoop.LOGGER.warn("{} contained invalid values; safe values were restored.", FILE_NAME);
                SPEC.correct(config);
                config.save();
            }
            // Fills the existing live config in place rather than swapping objects, so the
            // ModConfig keeps its instance; afterReload then makes the cached value getters return
            // the new contents.
            CommentedConfig loadedConfig = registeredConfig.getLoadedConfig().config();
            loadedConfig.clear();
            loadedConfig.putAll(config);
            SPEC.afterReload();
            validateAndLog();
            logCompatibilityNotes();
            CobbleCoop.LOGGER.info("Reloaded settings from {}.", registeredConfig.getFullPath());
            return true;
        } catch (Exception exception) {
            CobbleCoop.LOGGER.error("Could not reload {}.", FILE_NAME, exception);
            return false;
        }
    }

    /**
     * Only informs: the requireRequiredSeries flag is still passed into AllyEligibilityPolicy
     * unchanged.
     */
    private static void logCompatibilityNotes() {
        if (ALLY_REQUIRE_REQUIRED_SERIES.get() && !BattleEligibility.supportsRequiredSeries()) {
            CobbleCoop.LOGGER.info("allyEligibility.requireRequiredSeries is enabled, but this RCTMod version does not provide requiredSeries. The ally check will be ignored.");
        }
    }

    /**
     * Returns true when the file is usable, migrated or not. On failure it throws if no config has
     * been registered yet, as during register(), and returns false otherwise, as during
     * reloadFromDisk().
     */
    private static boolean prepareConfigSchema(Path configPath) {
        try {
            ConfigSchemaManager.Result result = ConfigSchemaManager.prepare(configPath);
            // A migration is logged with both schema versions and the backup path that the Result
            // reports.
            if (result.migrated()) {
                CobbleCoop.LOGGER.info(
                        "Migrated {} from configuration schema {} to {}. Backup: {}",
                        FILE_NAME,
                        result.sourceVersion(),
                        result.targetVersion(),
                        result.backup());
            }
            return true;
        } catch (ConfigSchemaManager.UnsupportedSchemaException exception) {
            CobbleCoop.LOGGER.error("Cannot load {}: {}", FILE_NAME, exception.getMessage());
            if (registeredConfig == null) {
                throw exception;
            }
            return false;
        } catch (Exception exception) {
            CobbleCoop.LOGGER.error("Could not inspect or migrate the configuration schema in {}.", configPath, exception);
            if (registeredConfig == null) {
                throw new IllegalStateException("Could not prepare " + FILE_NAME + ".", exception);
            }
            return false;
        }
    }

    public static HandicapPolicy handicapPolicy() {
        // Built from the live values on every call, so each new invitation sees the current
        // settings. Player level penalties go through playerLevelPenalties() and can gain a -1
        // entry. The last three OptionRule arguments are always OPTIONAL and have no config keys
        // here.
        return new HandicapPolicy(
                integers(TEAM_REDUCTIONS), DEFAULT_TEAM_REDUCTION.get(),
                playerLevelPenalties(), DEFAULT_PLAYER_LEVEL_PENALTY.get(),
                integers(NPC_LEVEL_BOOSTS), DEFAULT_NPC_LEVEL_BOOST.get(),
                integers(BASE_STAT_CAPS), DEFAULT_BASE_STAT_CAP.get(),
                integers(MAX_MOVES), DEFAULT_MAX_MOVES.get(),
                integers(STARTING_HEALTH_PERCENTAGES), DEFAULT_STARTING_HEALTH_PERCENT.get(),
                integers(MOVE_PP_PERCENTAGES), DEFAULT_MOVE_PP_PERCENT.get(),
                BAG_ITEMS.get(), HELD_ITEMS.get(), SPECIES_CLAUSE.get(), LEGENDARIES.get(), MYTHICALS.get(), ULTRA_BEASTS.get(),
                HandicapPolicy.OptionRule.OPTIONAL, HandicapPolicy.OptionRule.OPTIONAL, HandicapPolicy.OptionRule.OPTIONAL);
    }

    /**
     * Squared so it can be compared with a squared distance; a range of 16 gives 256.0.
     */
    public static double battleRangeSquared() {
        return square(BATTLE_RANGE.get());
    }

    public static double inviteRangeSquared() {
        return square(inviteRange());
    }

    public static int inviteRange() {
        return INVITE_RANGE.get();
    }

    /**
     * Returned as a plain distance, not squared, unlike the two range getters above.
     */
    public static double secondTrainerRange() {
        return SECOND_TRAINER_RANGE.get();
    }

    /**
     * Seconds times 20 ticks; the default of 30 seconds gives 600 ticks.
     */
    public static long inviteTimeoutTicks() {
        return secondsToTicks(INVITE_TIMEOUT.get());
    }

    public static long teamTimeoutTicks() {
        return secondsToTicks(TEAM_TIMEOUT.get());
    }

    public static boolean allowDirectRightClick() {
        return ALLOW_DIRECT_RIGHT_CLICK.get();
    }

    public static boolean battlePositionsCompatibility() {
        return BATTLE_POSITIONS_COMPATIBILITY.get();
    }

    public static boolean coordinatedTrainerAI() {
        return COORDINATED_TRAINER_AI.get();
    }

    public static boolean evolveLevelBoostedTrainerPokemon() {
        return EVOLVE_LEVEL_BOOSTED_TRAINER_POKEMON.get();
    }

    public static boolean battleStageRewards() {
        return BATTLE_STAGE_REWARDS.get();
    }

    /**
     * Returns an unmodifiable copy, so callers can't change the list that handicapPolicy() and
     * snapshot() read.
     */
    public static List<Integer> npcLevelBoosts() {
        return List.copyOf(integers(NPC_LEVEL_BOOSTS));
    }

    /**
     * Passes maxLevelsAboveTrainer through as stored, including -1, which switches the limit off.
     */
    public static AllyEligibilityPolicy allyEligibilityPolicy() {
        return new AllyEligibilityPolicy(
                ALLY_BLOCK_PREVIOUSLY_DEFEATED.get(),
                ALLY_BLOCK_AFTER_PREVIOUS_LOSS.get(),
                ALLY_REQUIRE_CURRENT_SERIES.get(),
                ALLY_REQUIRE_REQUIRED_SERIES.get(),
                ALLY_REQUIRE_DEFEATED_TRAINERS.get(),
                ALLY_RESPECT_LEVEL_CAP.get(),
                ALLY_MAX_LEVELS_ABOVE_TRAINER.get());
    }

    /**
     * canEdit is passed through unchanged. The move-limit, starting-health and PP lists and their
     * defaults aren't part of the snapshot, so the in-game screen neither shows nor changes them.
     * Lists are sent as mutable copies, without the -1 Same level entry.
     */
    public static ServerConfigSnapshot snapshot(boolean canEdit) {
        return new ServerConfigSnapshot(
                canEdit,
                BATTLE_RANGE.get(), INVITE_RANGE.get(), SECOND_TRAINER_RANGE.get(), SETUP_TIMEOUT.get(),
                INVITE_TIMEOUT.get(), TEAM_TIMEOUT.get(), ALLOW_DIRECT_RIGHT_CLICK.get(),
                BATTLE_POSITIONS_COMPATIBILITY.get(),
                COORDINATED_TRAINER_AI.get(), EVOLVE_LEVEL_BOOSTED_TRAINER_POKEMON.get(),
                ALLY_BLOCK_PREVIOUSLY_DEFEATED.get(), ALLY_BLOCK_AFTER_PREVIOUS_LOSS.get(),
                ALLY_REQUIRE_CURRENT_SERIES.get(), ALLY_REQUIRE_REQUIRED_SERIES.get(),
                ALLY_REQUIRE_DEFEATED_TRAINERS.get(), ALLY_RESPECT_LEVEL_CAP.get(), ALLY_MAX_LEVELS_ABOVE_TRAINER.get(),
                integers(TEAM_REDUCTIONS), DEFAULT_TEAM_REDUCTION.get(),
                integers(PLAYER_LEVEL_PENALTIES), MATCH_HIGHEST_ENEMY_LEVEL.get(), DEFAULT_PLAYER_LEVEL_PENALTY.get(),
                integers(NPC_LEVEL_BOOSTS), DEFAULT_NPC_LEVEL_BOOST.get(),
                integers(BASE_STAT_CAPS), DEFAULT_BASE_STAT_CAP.get(),
                BAG_ITEMS.get(), HELD_ITEMS.get(), SPECIES_CLAUSE.get(), LEGENDARIES.get(), MYTHICALS.get(), ULTRA_BEASTS.get());
    }

    /**
     * Rejects a null or invalid snapshot before touching anything, so a rejected input leaves
     * every value as it was.
     */
    public static boolean apply(ServerConfigSnapshot input) {
        if (input == null || !input.valid()) {
            CobbleCoop.LOGGER.error("Rejected invalid settings from the in-game configuration screen.");
            return false;
        }
        // Each set changes only the in-memory value; SPEC.save below writes them all to the file
        // at once.
        BATTLE_RANGE.set(input.battleRange());
        INVITE_RANGE.set(input.inviteRange());
        SECOND_TRAINER_RANGE.set(input.secondTrainerRange());
        SETUP_TIMEOUT.set(input.setupTimeoutSeconds());
        INVITE_TIMEOUT.set(input.inviteTimeoutSeconds());
        TEAM_TIMEOUT.set(input.teamSelectionTimeoutSeconds());
        ALLOW_DIRECT_RIGHT_CLICK.set(input.allowDirectRightClick());
        BATTLE_POSITIONS_COMPATIBILITY.set(input.battlePositionsCompatibility());
        COORDINATED_TRAINER_AI.set(input.coordinatedTrainerAI());
        EVOLVE_LEVEL_BOOSTED_TRAINER_POKEMON.set(input.evolveLevelBoostedTrainerPokemon());
        ALLY_BLOCK_PREVIOUSLY_DEFEATED.set(input.blockPreviouslyDefeated());
        ALLY_BLOCK_AFTER_PREVIOUS_LOSS.set(input.blockAfterPreviousLoss());
        ALLY_REQUIRE_CURRENT_SERIES.set(input.requireCurrentSeries());
        ALLY_REQUIRE_REQUIRED_SERIES.set(input.requireRequiredSeries());
        ALLY_REQUIRE_DEFEATED_TRAINERS.set(input.requireDefeatedTrainers());
        ALLY_RESPECT_LEVEL_CAP.set(input.respectPlayerLevelCap());
        ALLY_MAX_LEVELS_ABOVE_TRAINER.set(input.maxLevelsAboveTrainer());
        TEAM_REDUCTIONS.set(input.teamReductions());
        DEFAULT_TEAM_REDUCTION.set(input.defaultTeamReduction());
        PLAYER_LEVEL_PENALTIES.set(input.playerLevelPenalties());
        MATCH_HIGHEST_ENEMY_LEVEL.set(input.matchHighestEnemyLevel());
        DEFAULT_PLAYER_LEVEL_PENALTY.set(input.defaultPlayerLevelPenalty());
        NPC_LEVEL_BOOSTS.set(input.npcLevelBoosts());
        DEFAULT_NPC_LEVEL_BOOST.set(input.defaultNpcLevelBoost());
        BASE_STAT_CAPS.set(input.baseStatCaps());
        DEFAULT_BASE_STAT_CAP.set(input.defaultBaseStatCap());
        BAG_ITEMS.set(input.bagItems());
        HELD_ITEMS.set(input.heldItems());
        SPECIES_CLAUSE.set(input.speciesClause());
        LEGENDARIES.set(input.legendaries());
        MYTHICALS.set(input.mythicals());
        ULTRA_BEASTS.set(input.ultraBeasts());
        // Validation runs after saving, so stored values pass the snapshot's own check but are
        // still reported here if a list or default is unusable.
        SPEC.save();
        validateAndLog();
        logCompatibilityNotes();
        CobbleCoop.LOGGER.info("Saved server settings from the in-game configuration screen.");
        return true;
    }

    /**
     * min becomes the value for newly added list entries, and the element check accepts any
     * Integer; range checks happen only in validateAndLog.
     */
    private static ModConfigSpec.ConfigValue<List<? extends Integer>> integerList(
            ModConfigSpec.Builder builder, String path, List<Integer> defaults, int min, int max,
            String first, String second) {
        return builder.comment(first, second)
                .defineList(path, defaults, () -> min, value -> value instanceof Integer);
    }

    /**
     * defineEnum only accepts names of HandicapPolicy.OptionRule constants, with OPTIONAL as the
     * default.
     */
    private static ModConfigSpec.EnumValue<HandicapPolicy.OptionRule> option(
            ModConfigSpec.Builder builder, String path, String comment) {
        return builder.comment(comment)
                .defineEnum(path, HandicapPolicy.OptionRule.OPTIONAL);
    }

    /**
     * Returns a fresh ArrayList so callers, such as playerLevelPenalties() when it inserts -1, can
     * modify it without touching the stored value.
     */
    private static List<Integer> integers(ModConfigSpec.ConfigValue<List<? extends Integer>> value) {
        return new ArrayList<>(value.get());
    }

    /**
     * Builds the penalty list for HandicapPolicy, falling back to the built-in values when none is
     * usable and adding the Same level entry when enabled.
     */
    private static List<Integer> playerLevelPenalties() {
        List<Integer> config = integers(PLAYER_LEVEL_PENALTIES);
        // A list with no value between 0 and 99 is replaced by the defaults; wrapping List.of in
        // an ArrayList keeps the add below from failing on an immutable list.
        if (config.stream().noneMatch(value -> value != null && value >= 0 && value <= 99)) {
            config = new ArrayList<>(List.of(0, 5, 10, 15));
        }
        if (!MATCH_HIGHEST_ENEMY_LEVEL.get()) {
            return config;
        }
        // -1 stands for the "Same level" entry, placed right after Off when present
        int insertAt = config.indexOf(0);
        // For [0, 5, 10, 15] the 0 is at index 0, so -1 goes to index 1, giving [0, -1, 5, 10,
        // 15]; for [5, 10] there is no 0, so the result is [-1, 5, 10].
        config.add(insertAt < 0 ? 0 : insertAt + 1, -1);
        return config;
    }

    /**
     * Checks each handicap list against the same bounds its TOML comment states; errors and
     * warnings go to the log and nothing is written back.
     */
    private static void validateAndLog() {
        validateList("handicapValues.teamReduction", integers(TEAM_REDUCTIONS),
                DEFAULT_TEAM_REDUCTION.get(), 0, 2);
        validateList("handicapValues.playerLevelPenalty", integers(PLAYER_LEVEL_PENALTIES),
                DEFAULT_PLAYER_LEVEL_PENALTY.get(), 0, 99);
        validateList("handicapValues.npcLevelBoost", integers(NPC_LEVEL_BOOSTS),
                DEFAULT_NPC_LEVEL_BOOST.get(), 0, 99);
        validateList("handicapValues.baseStatCap", integers(BASE_STAT_CAPS),
                DEFAULT_BASE_STAT_CAP.get(), 0, 999);
        validateList("handicapValues.maxMoves", integers(MAX_MOVES),
                DEFAULT_MAX_MOVES.get(), 0, 4);
        validateList("handicapValues.startingHealthPercent", integers(STARTING_HEALTH_PERCENTAGES),
                DEFAULT_STARTING_HEALTH_PERCENT.get(), 1, 100);
        validateList("handicapValues.movePpPercent", integers(MOVE_PP_PERCENTAGES),
                DEFAULT_MOVE_PP_PERCENT.get(), 1, 100);
    }

    /**
     * Works on a local copy: entries outside minimum..maximum are logged and dropped, duplicates
     * collapse in first-seen order, the list is cut to 32, and the default is checked against what
     * remains. None of this changes the stored list.
     */
    private static void validateList(
            String path,
            List<Integer> values,
            int defaultValue,
            int minimum,
            int maximum) {
        List<Integer> valid = new ArrayList<>();
        for (int value : values) {
            if (value < minimum || value > maximum) {
                // Team reduction has its own message explaining why anything above 2 is unusable.
                if ("handicapValues.teamReduction".equals(path)) {
                    CobbleCoop.LOGGER.error(
                            "{} contains {}. Team reductions must stay between 0 and 2 (shown as 0 to -2 in the menu). This entry will be ignored; a reduction of 3 would leave no playable Pokémon in 3 each.",
                            path,
                            value);
                } else {
                    CobbleCoop.LOGGER.error(
                            "{} contains {}. Values must stay between {} and {}; this entry will be ignored.",
                            path,
                            value,
                            minimum,
                            maximum);
                }
                continue;
            }
            valid.add(value);
        }
        // Stops here when nothing is in range, so the duplicate, size and default checks never run
        // on an empty list.
        if (valid.isEmpty()) {
            CobbleCoop.LOGGER.error("{} has no usable values. CobbleCoop will use its built-in defaults.", path);
            return;
        }
        // LinkedHashSet drops repeats but keeps the first-seen order; for playerLevelPenalty [0,
        // 5, 5, 120] the 120 is dropped as out of range, valid is [0, 5, 5] and distinct is [0,
        // 5], so the duplicate warning fires.
        List<Integer> distinct = new ArrayList<>(new LinkedHashSet<>(valid));
        if (distinct.size() != valid.size()) {
            CobbleCoop.LOGGER.warn("{} contains duplicate numbers. Duplicates will only appear once in the menu.", path);
        }
        // Only the first 32 distinct values, in list order, are kept for the default check below.
        if (distinct.size() > 32) {
            CobbleCoop.LOGGER.warn(
                    "{} contains {} different numbers. Only the first {} will be used.",
                    path, distinct.size(), 32);
            distinct = distinct.subList(0, 32);
        }
        // Continuing the example, a default of 20 isn't in [0, 5], so the warning names 0, the
        // first distinct value.
        if (!distinct.contains(defaultValue)) {
            CobbleCoop.LOGGER.warn(
                    "The default value {} is not present in {}. The menu will use {} instead.",
                    defaultValue, path, distinct.getFirst());
        }
    }

    /**
     * Widens to double before multiplying, so the product is computed in floating point.
     */
    private static double square(int value) {
        return (double) value * value;
    }

    /**
     * The 20L literal makes this a long multiplication at 20 ticks per second; 60 seconds gives
     * 1200 ticks.
     */
    private static long secondsToTicks(int seconds) {
        return seconds * 20L;
    }
}
