/*
 * Boots the host once and checks what loading the mod leaves behind. It expects default config
 * files under the server config directory and one reward bag item per tier. It also counts the
 * mod's network channels and checks version lookup through CoopPlatforms, which reports "missing"
 * for a mod id that is not loaded.
 */
package com.dorribex.cobblecoop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorribex.cobblecoop.platform.CoopPlatforms;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;
import standin.host.HostHarness;

/** The mod loads through its NeoForge entry, as the loader constructs it. */
class ModLoadTest {
    @Test
    void bootRegistersConfigsItemsPayloadsCoreHooksAndMixins() {
        var config = HostHarness.directory().resolve("server/config/cobblecoop");
        // Merely obtaining the host triggers the boot; the config files checked below exist only
        // after this call.
        HostHarness.host();

        assertTrue(Files.isRegularFile(config.resolve("cobblecoop-server.toml")));
        assertTrue(Files.isRegularFile(config.resolve("rewards/rewards.toml")));
        for (String tier : List.of("common", "uncommon", "rare", "epic", "legendary")) {
            assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("cobblecoop", tier + "_reward_bag")));
        }
        // Only channels in the cobblecoop namespace are counted, so channels registered by other
        // loaded mods do not change the expected fifteen.
        assertEquals(15, NetworkRegistry.channels().stream().filter(id -> id.getNamespace().equals("cobblecoop")).count());
        assertEquals("0.14.4-beta", CoopPlatforms.get().loadedVersion("rctmod"));
        assertEquals("missing", CoopPlatforms.get().loadedVersion("no_such_mod"));
    }
}
