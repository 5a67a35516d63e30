package com.dorribex.cobblecoop.config;

import com.dorribex.cobblecoop.core.model.InteractionMode;
import com.dorribex.cobblecoop.platform.CoopPlatforms;

import java.util.List;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class CobbleCoopClientConfig {
    public static final String FILE_NAME = "cobblecoop/cobblecoop-client.toml";
    private static final String LEGACY_FILE_NAME = "cobblecoop-client.toml";
    private static final ModConfigSpec SPEC;

    private static final ModConfigSpec.EnumValue<InteractionMode> ACTIVATION_MODE;
    private static final ModConfigSpec.BooleanValue DEBUG_MODE;
    private static final ModConfigSpec.ConfigValue<String> LAST_BATTLE_SETUP;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> BATTLE_PRESETS;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.comment("Your personal Cobble Co-op preferences.",
                "This only changes how the menu opens for you.")
                .push("menu");
        ACTIVATION_MODE = builder.comment(
                        "SNEAK_RIGHT_CLICK: open the menu with Sneak + Right Click.",
                        "RIGHT_CLICK: replace the trainer's normal Right Click when the current server allows it.",
                        "DISABLED: leave every trainer interaction to RCTMod.")
                .defineEnum("activationMode", InteractionMode.SNEAK_RIGHT_CLICK);
        DEBUG_MODE = builder.comment("Shows CobbleCoop's testing commands.",
                        "Keep this disabled during normal play.")
                .define("debugMode", false);
        builder.pop();

        builder.comment("Your last accepted co-op battle selection.",
                        "Named presets are stored as individual files under config/cobblecoop/presets.")
                .push("battleSetup");
        LAST_BATTLE_SETUP = builder.comment("The last server-accepted battle setup. Do not edit this value manually.")
                .define("lastSelection", "", value -> value instanceof String text && text.length() <= 2048);
        BATTLE_PRESETS = builder.comment("Legacy preset data used only for automatic migration.",
                        "New presets are never written to this list.")
                .defineList("presets", List.of(), () -> "",
                        value -> value instanceof String text && text.length() <= 4096);
        builder.pop();

        SPEC = builder.build();
    }

    private CobbleCoopClientConfig() {
    }

    public static void register() {
        ConfigFileMigration.prepare(LEGACY_FILE_NAME, FILE_NAME);
        CoopPlatforms.get().registerConfig(ModConfig.Type.CLIENT, SPEC, FILE_NAME, config -> {
        });
    }

    public static InteractionMode activationMode() { return ACTIVATION_MODE.get(); }

    public static void setActivationMode(InteractionMode mode) {
        ACTIVATION_MODE.set(mode);
        SPEC.save();
    }

    public static boolean debugMode() { return DEBUG_MODE.get(); }

    public static String lastBattleSetup() { return LAST_BATTLE_SETUP.get(); }
    public static void setLastBattleSetup(String value) { LAST_BATTLE_SETUP.set(value == null ? "" : value); SPEC.save(); }
    public static List<String> legacyBattlePresets() { return BATTLE_PRESETS.get().stream().map(String::valueOf).toList(); }
    public static void clearLegacyBattlePresets() { BATTLE_PRESETS.set(List.of()); SPEC.save(); }
    public static boolean matchesFile(String file) {
        if (file == null) return false;
        String normalized = file.replace('\\', '/');
        return FILE_NAME.equals(normalized) || LEGACY_FILE_NAME.equals(normalized);
    }

    public static void setDebugMode(boolean enabled) {
        DEBUG_MODE.set(enabled);
        SPEC.save();
    }
}
