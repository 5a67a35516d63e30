package com.dorribex.cobblecoop.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.battles.BattleRegistry;
import com.dorribex.cobblecoop.rewards.RewardHistory;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.HostHarness;

/** Battle end, flight and disconnect finish the session; winners get their own loot and bags; history and pity persist. */
class BattleEndTest {
    private static final String[] PLAYERS = {"join Alice", "join Bob", "party Alice pikachu 12 zubat 11 charmander 12",
            "party Bob magikarp 12 onix 12 zubat 12"};

    /** The lines from a sneak-click to the battle's start, the host inviting the ally. */
    private static String[] coopBattle(String host, String ally, String trainer, String... setup) {
        List<String> lines = new java.util.ArrayList<>(List.of(host + " use " + trainer + " sneak"));
        lines.addAll(List.of(setup));
        lines.addAll(List.of(host + " click Ally", host + " click Invite " + ally, ally + " click Accept",
                host + " click Ready", ally + " click Ready", "tick 70"));
        return lines.toArray(String[]::new);
    }

    /** A trainer still held, or a temporary trainer host or battle Pokemon entity left behind. */
    private static boolean leftovers() {
        for (var entity : HostHarness.host().server().overworld().getAllEntities()) {
            if (entity instanceof TrainerMob mob && (mob.isNoAi() || mob.getTags().contains(CoopTrainerHold.RESERVED_TAG))) return true;
            if (entity.getTags().stream().anyMatch(tag -> tag.startsWith("cobblecoop_host") || tag.startsWith("cobblecoop_battle_pokemon"))) {
                return true;
            }
        }
        return false;
    }

    private static long stacks(String player) {
        return HostHarness.host().player(player).getInventory().items.stream().filter(s -> !s.isEmpty()).count();
    }

    @Test
    void victoryFlightAndDisconnectCleanUp() {
        HostHarness.run(PLAYERS);
        HostHarness.run("spawn youngster_joey", "spawn lass_haley", "spawn leader_brock", "spawn ace_trainer_kai");
        // Tier odds that only a high handicap score turns to Legendary: a Team Reduction worth 1000 points.
        String rewards = "config cobblecoop/rewards/rewards.toml ";
        HostHarness.run(rewards + "handicapMaximumPoints.teamReduction 1000", rewards + "tierSelection.rarityWeightGrowthPerPoint 0.25",
                rewards + "tierWeights.level1To25 [1000000, 0, 0, 0, 1]");
        assertTrue(HostHarness.run(coopBattle("Alice", "Bob", "youngster_joey", "Alice click Multi", "Alice click Handicaps",
                "Alice click Team Reduction")).contains("battle has started"));
        String end = HostHarness.run("battle end p1");
        // Each winner rolls each trainer's loot once, their own (TrainerBattleMixin), plus a bag by the score.
        for (String player : List.of("Alice", "Bob")) {
            for (String trainer : List.of("Youngster Joey", "Lass Haley")) {
                assertEquals(1, end.split("\\[" + player + " chat] Rewards from " + trainer + ":", -1).length - 1, end);
            }
            assertTrue(end.contains("[" + player + " chat] You received 1× Legendary Reward Bag!"), end);
            assertTrue(end.contains("[Alice chat] ✦ " + player + " received 1× Legendary Reward Bag!"), end);
            // RCT's single-recipient loot, handed straight to the inventory, is suppressed: only the bag is there.
            assertEquals(1, stacks(player));
        }
        HostHarness.run("tick 60");
        assertTrue(stacks("Alice") > 1 && !leftovers() && BattleRegistry.getBattles().isEmpty());
        var server = HostHarness.host().server();
        var alice = HostHarness.host().player("Alice").getUUID();
        assertEquals(1, RewardHistory.previousVictories(server, alice, "lass_haley", System.currentTimeMillis()));

        assertTrue(HostHarness.run(coopBattle("Alice", "Bob", "leader_brock", "Alice click Boss")).contains("battle has started"));
        assertTrue(!HostHarness.run("battle flee Alice", "tick 5").contains("You received"));
        assertTrue(!leftovers() && BattleRegistry.getBattles().isEmpty());

        assertTrue(HostHarness.run(coopBattle("Bob", "Alice", "ace_trainer_kai")).contains("battle has started"));
        HostHarness.run("leave Alice", "tick 5");
        assertTrue(!leftovers() && BattleRegistry.getBattles().isEmpty());
        // Bob and the trainer are free again.
        assertTrue(HostHarness.run("Bob use ace_trainer_kai sneak", "Bob screen").contains("Co-op vs Ace Trainer Kai"));
    }

    @Test
    void historyAndPitySurviveARestart(@TempDir Path dir) throws Exception {
        String rewards = "config cobblecoop/rewards/rewards.toml ";
        List<String> first = new java.util.ArrayList<>(List.of(rewards + "pity.epicRange [0, 1]",
                rewards + "tierWeights.level1To25 [7500, 2000, 500, 0, 0]"));
        first.addAll(List.of(PLAYERS));
        first.add("spawn youngster_joey");
        first.addAll(List.of(coopBattle("Alice", "Bob", "youngster_joey")));
        first.add("battle end p1");
        // A first win below Epic: a bag, one recorded victory and one Epic miss.
        String firstOut = HostHarness.runProcess(dir, List.of(), first.toArray(String[]::new));
        assertTrue(firstOut.contains("[Alice chat] You received 1×"), firstOut);
        assertTrue(Files.isRegularFile(dir.resolve("server/world/data/cobblecoop_reward_pity.dat")));

        List<String> second = new java.util.ArrayList<>(List.of(rewards + "tierWeights.level1To25 [7500, 2000, 480, 19, 1]",
                rewards + "antiFarm.maximumRewardedVictories 1"));
        second.addAll(List.of(PLAYERS));
        second.addAll(List.of(coopBattle("Alice", "Bob", "youngster_joey", "Alice click Handicaps", "Alice screen")));
        second.add("battle end p1");
        String out = HostHarness.runProcess(dir, List.of(), second.toArray(String[]::new));
        // The saved Epic miss shows as a pity bonus in the forecast; the saved victory reaches the repeat limit.
        assertTrue(out.contains("(+") && out.contains("[Alice chat] No reward bag this time (0% chance)."), out);
    }
}
