/*
 * Keeps the one installed CoopPlatform in a static field. install accepts a non-null value once,
 * and get or a repeated install throws IllegalStateException when that order is broken. Reward
 * item registration calls get during class initialization.
 */
package com.dorribex.cobblecoop.platform;

import java.util.Objects;

public final class CoopPlatforms {
    private static CoopPlatform platform;

    private CoopPlatforms() {
    }

    public static void install(CoopPlatform platform) {
        if (CoopPlatforms.platform != null) {
            throw new IllegalStateException("CobbleCoop platform services were installed twice");
        }
        CoopPlatforms.platform = Objects.requireNonNull(platform, "platform");
    }

    public static CoopPlatform get() {
        if (platform == null) {
            throw new IllegalStateException("CobbleCoop platform services are not installed");
        }
        return platform;
    }
}
