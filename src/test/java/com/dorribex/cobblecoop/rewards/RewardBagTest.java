package com.dorribex.cobblecoop.rewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorribex.cobblecoop.rewards.config.CobbleCoopRewardConfig;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.HostHarness;

/** A reward bag rolls its tier's data-pack pool; and the reward config values that shape the odds. */
class RewardBagTest {
    private static final String REWARDS = "config cobblecoop/rewards/rewards.toml ";

    @Test
    void usingABagRollsItsTiersPoolAndGivesTheItems(@TempDir Path pack) throws Exception {
        HostHarness.run("join Dana");
        var inventory = HostHarness.host().player("Dana").getInventory();
        inventory.items.set(0, CobbleCoopRewardItems.bag(RewardTier.RARE, 2));
        assertTrue(HostHarness.run("Dana item 0").contains("CONSUME"));
        assertEquals(1, inventory.getItem(0).getCount());
        String pool;
        try (InputStream in = getClass().getResourceAsStream("/data/cobblecoop/loot_table/cobblecoop/rewards/rare/supplies.json")) {
            pool = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<ItemStack> given = inventory.items.subList(1, inventory.items.size()).stream().filter(s -> !s.isEmpty()).toList();
        assertFalse(given.isEmpty());
        given.forEach(stack -> assertTrue(pool.contains("\"" + stack.getItem() + "\""), stack.toString()));

        // Rewards disabled in the reward config: the bag is kept.
        HostHarness.run(REWARDS + "enabled false");
        String disabled = HostHarness.run("Dana item 0");
        HostHarness.run(REWARDS + "enabled true");
        assertTrue(disabled.contains("Reward bags are disabled on this server.") && disabled.contains("FAIL"), disabled);
        assertEquals(1, inventory.getItem(0).getCount());

        // Data packs with a common pool whose table is not loaded and no rare pool (other tier names are ignored).
        for (String file : List.of("common/missing.json", "mythic/x.json", "loose.json")) {
            Path path = pack.resolve("data/other/loot_table/cobblecoop/rewards/" + file);
            Files.createDirectories(path.getParent());
            Files.writeString(path, "{}");
        }
        RewardPoolRegistry.reload(new ResourceManager(new URLClassLoader(new URL[] {pack.toUri().toURL()}, null)));
        assertEquals(List.of(ResourceLocation.parse("other:cobblecoop/rewards/common/missing")), RewardPoolRegistry.pools(RewardTier.COMMON));
        assertTrue(HostHarness.run("Dana item 0").contains("No reward pools are set up for the rare tier."));
        inventory.items.set(1, CobbleCoopRewardItems.bag(RewardTier.COMMON, 1));
        assertTrue(HostHarness.run("Dana item 1").contains("Reward pool other:cobblecoop/rewards/common/missing is missing or empty."));
        assertEquals(List.of(1, 1), List.of(inventory.getItem(0).getCount(), inventory.getItem(1).getCount()));
        HostHarness.run("reload");
        assertEquals(1, RewardPoolRegistry.pools(RewardTier.RARE).size());
    }

    @Test
    void rewardConfigValuesShapeTheOdds() {
        // Integer entries in the cap lists, as an admin may write them, read as percentages.
        HostHarness.run(REWARDS + "pity.epicCap [1, 7, 22, 40]", REWARDS + "pity.legendaryCap [0, 1, 3, 12]",
                REWARDS + "tierWeights.level26To50 [10, 10, 10, 10, 0]", REWARDS + "tierSelection.levelUpperBounds [10, 40, 70]",
                REWARDS + "antiFarm.repeatRewardMultiplier 0.5", REWARDS + "antiFarm.maximumRewardedVictories 3",
                REWARDS + "pity.epicRange [1, 3]");
        assertEquals(List.of(1.0, 7.0, 22.0, 40.0), CobbleCoopRewardConfig.epicPityCaps());
        assertEquals(4, RewardPreviewPolicy.fromConfig(30).legendaryPityCaps().size());
        // Level 30 is MID under the configured bounds: even weights, legendary locked at 0, and full Epic pity (20
        // misses of the default range 4..20) can lift Epic only to its 7% cap if the base is lower; here the base
        // (25%) is above the cap and stays.
        Map<RewardTier, Double> odds = ChallengeRewardSelector.probabilities(new RewardContext(30, 0), new RewardPity.Snapshot(20, 40));
        assertEquals(0.25, odds.get(RewardTier.EPIC), 1e-9);
        assertEquals(0.0, odds.get(RewardTier.LEGENDARY));
        // Level 5 is LOW (default weights): full pity raises Epic to the configured 1% cap.
        assertEquals(0.01, ChallengeRewardSelector.probabilities(new RewardContext(5, 0), new RewardPity.Snapshot(20, 0))
                .get(RewardTier.EPIC), 1e-9);
        assertEquals(0.25, RewardProtection.repeatMultiplier(2), 1e-9);
        assertEquals(0.0, RewardProtection.repeatMultiplier(3));

        // Pity counters: misses advance only on a capture event, up to the configured range's end, per level band;
        // an Epic resets the Epic counter, a Legendary both.
        var server = HostHarness.host().server();
        UUID player = UUID.randomUUID();
        for (int i = 0; i < 5; i++) RewardPity.record(server, player, RewardTier.LevelBand.MID, RewardTier.RARE, true);
        RewardPity.record(server, player, RewardTier.LevelBand.MID, RewardTier.COMMON, false);
        assertEquals(new RewardPity.Snapshot(3, 5), RewardPity.snapshot(server, player, 30));
        assertEquals(RewardPity.Snapshot.NONE, RewardPity.snapshot(server, player, RewardTier.LevelBand.LOW));
        RewardPity.record(server, player, RewardTier.LevelBand.MID, RewardTier.EPIC, true);
        assertEquals(new RewardPity.Snapshot(0, 6), RewardPity.snapshot(server, player, 30));
        RewardPity.record(server, player, RewardTier.LevelBand.MID, RewardTier.LEGENDARY, true);
        assertEquals(RewardPity.Snapshot.NONE, RewardPity.snapshot(server, player, 30));
    }
}
