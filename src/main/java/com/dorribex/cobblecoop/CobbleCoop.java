package com.dorribex.cobblecoop;

import com.dorribex.cobblecoop.config.CobbleCoopServerConfig;
import com.dorribex.cobblecoop.core.CobbleCoopCore;
import com.dorribex.cobblecoop.platform.CoopPlatforms;
import com.dorribex.cobblecoop.rewards.CobbleCoopRewardItems;
import com.dorribex.cobblecoop.rewards.RewardPoolRegistry;
import com.dorribex.cobblecoop.rewards.config.CobbleCoopRewardConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared start, called by the NeoForge entry once the platform is installed. Registers the configs,
 * the reward items and pools, and the core handlers. The NeoForge entry registers the payloads.
 */
public final class CobbleCoop {
    /**
     * Shared logger for the whole mod, under the name "CobbleCoop".
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("CobbleCoop");

    private CobbleCoop() {
    }

    public static void initialize() {
        // Config registration comes first, so it exists before CobbleCoopCore.register() runs at
        // the end of this method.
        CobbleCoopServerConfig.register();
        CobbleCoopRewardConfig.register();
        // The reward bags are registered while the mod is being constructed; their reload listener
        // finds the reward pools on every server reload.
        CobbleCoopRewardItems.register();
        RewardPoolRegistry.register();
        CobbleCoopCore.register();
        // Logs the versions of the two RCT mods. Either one shows "missing" when that mod is not
        // loaded.
        LOGGER.info("RCT compatibility active: RCTMod {} / RCT API {}.",
                loadedVersion("rctmod"), loadedVersion("rctapi"));
        LOGGER.info("Cobble Co-op loaded \u2014 sneak-click a trainer to start a co-op battle.");
    }

    /**
     * Returns the version string of the mod with this id, or "missing" when the loader has no
     * container for it.
     */
    private static String loadedVersion(String modId) {
        return CoopPlatforms.get().loadedVersion(modId);
    }
}
