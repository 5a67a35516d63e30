/*
 * Plays a full two-player co-op battle through HostHarness command scripts. The host sneak-uses a
 * spawned trainer and picks options, the partner accepts an invite, both pick teams and get ready,
 * and after a countdown two turns are simulated. The battle then ends and rewards are delivered.
 * Each run call returns the text its commands produced, and assertions search that text. Players,
 * parties and the spawned trainer carry over between calls, so the steps only work in this order.
 */
package com.dorribex.cobblecoop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.battles.BattleRegistry;

import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.host.HostHarness;

/** One whole co-op battle from the start, as the README example plays it. */
class CoopBattleFlowTest {
    @Test
    void twoPlayersBeatABossAndOpenTheirRewardBags() {
        HostHarness.run("join Alice", "join Bob",
                "party Alice pikachu 30 charmander 28 zubat 27", "party Bob gengar 30 magikarp 25 onix 22",
                "spawn leader_brock");
        // A sneaking use of the trainer opens the co-op setup screen rather than the trainer's
        // ordinary battle.
        assertTrue(HostHarness.run("Alice use leader_brock sneak", "Alice screen").contains("Co-op Battle Setup"));
        // Handicaps then Player Level switches on exactly one handicap, which is why the partner's
        // invite later reads "Handicaps: 1"; Ally opens the tab from which the partner is invited.
        HostHarness.run("Alice click Boss", "Alice click Handicaps", "Alice click Player Level", "Alice click Ally");
        assertTrue(HostHarness.run("Alice click Invite Bob").contains("Co-op invite sent to Bob."));
        String invite = HostHarness.run("Bob screen");
        assertTrue(invite.contains("Alice invited you to a co-op battle!") && invite.contains("Handicaps: 1"), invite);

        HostHarness.run("Bob click Accept", "Alice click Pikachu", "Alice click Charmander", "Bob click Gengar",
                "Bob click Onix", "Alice click Ready", "Bob click Ready");
        // Both Ready clicks are needed before the countdown text appears; "tick 120" then advances
        // time past the countdown so the battle begins.
        assertTrue(HostHarness.run("Bob screen").contains("The battle starts in"));
        assertTrue(HostHarness.run("tick 120").contains("[Bob chat] The co-op battle has started!"));

        // Boss mode: Leader Brock's roster split into two temporary trainers, each choosing through the AI.
        String turns = HostHarness.run("battle", "battle");
        assertTrue(turns.contains("|player|p2|Leader Brock & Leader Brock|"), turns);
        assertTrue(turns.contains("|move|p2a: Onix|") && turns.contains("|move|p2b: Gyarados|"), turns);
        // The Player Level handicap put the players' copies at the level cap.
        assertTrue(turns.contains("|poke|p1|Charmander, L26|"), turns);

        // Ending the battle for side p1, the players' side in the turn log above, then ticking
        // five more times lets reward delivery reach both players' chat.
        String end = HostHarness.run("battle end p1", "tick 5");
        assertTrue(end.contains("[Alice chat] You received 1×") && end.contains("[Bob chat] You received 1×"), end);
        // After the end, no battle stays registered and no reserved-trainer entity is left in the
        // world, so the temporary trainers built for Boss mode were cleaned up.
        assertTrue(BattleRegistry.getBattles().isEmpty());
        ItemStack bag = HostHarness.host().player("Alice").getInventory().getItem(0);
        // Only the suffix is checked because the tier of the bag may vary; any tier's bag item
        // passes.
        assertTrue(bag.getItem().toString().endsWith("_reward_bag"), bag.toString());
        assertEquals(0, HostHarness.run("entities").lines().filter(l -> l.contains("cobblecoop_reserved_trainer")).count());
    }
}
