/*
 * Keeps the one client platform implementation in a static field. install accepts a non-null value
 * exactly once, and get throws IllegalStateException until then, so installation must happen
 * before any client code calls get.
 */
package com.dorribex.cobblecoop.platform;

import java.util.Objects;

public final class CoopClientPlatforms {
    private static CoopClientPlatform platform;

    private CoopClientPlatforms() {
    }

    public static void install(CoopClientPlatform platform) {
        if (CoopClientPlatforms.platform != null) {
            throw new IllegalStateException("CobbleCoop client platform services were installed twice");
        }
        CoopClientPlatforms.platform = Objects.requireNonNull(platform, "platform");
    }

    public static CoopClientPlatform get() {
        if (platform == null) {
            throw new IllegalStateException("CobbleCoop client platform services are not installed");
        }
        return platform;
    }
}
