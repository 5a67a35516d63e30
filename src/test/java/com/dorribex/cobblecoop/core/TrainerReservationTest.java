package com.dorribex.cobblecoop.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.battles.BattleRegistry;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import org.junit.jupiter.api.Test;
import standin.host.HostHarness;

/** A sneak-click reserves and holds an RCT trainer, opens the setup screen, and everyone else is refused. */
class TrainerReservationTest {
    private static String run(String... lines) {
        return HostHarness.run(lines);
    }

    private static TrainerMob trainer(String id) {
        for (var entity : HostHarness.host().server().overworld().getAllEntities()) {
            if (entity instanceof TrainerMob mob && mob.getTrainerId().equals(id)) return mob;
        }
        throw new AssertionError("no trainer " + id);
    }

    @Test
    void sneakClickReservesHoldsAndRefusesOthers() {
        run("join Alice", "join Bob", "join Carol", "party Alice pikachu 30 charmander 28",
                "party Bob gengar 30 onix 22", "spawn leader_brock", "spawn youngster_joey");
        assertTrue(run("Alice use leader_brock sneak", "Alice screen").contains("Co-op vs Leader Brock"));
        TrainerMob brock = trainer("leader_brock");
        assertTrue(brock.getTags().contains(CoopTrainerHold.RESERVED_TAG) && brock.isNoAi() && brock.isCurrentlyGlowing());
        brock.setPos(9, 64, 9);
        run("tick");
        assertEquals(4.0, brock.getX());
        assertEquals(2.0, brock.getZ());

        // Others are refused: a click, RCT's interaction and RCT's own battle start (TrainerMobMixin); nor may
        // another trainer start a battle with Alice while her session is being set up.
        assertTrue(run("Bob use leader_brock").contains("[Bob chat] This trainer is reserved by Alice (setting up)."));
        var bob = HostHarness.host().player("Bob");
        assertEquals(InteractionResult.SUCCESS, brock.interact(bob, InteractionHand.MAIN_HAND));
        brock.startBattleWith(bob);
        trainer("youngster_joey").startBattleWith(HostHarness.host().player("Alice"));
        assertTrue(BattleRegistry.getBattles().isEmpty());

        // Candidates: the second trainer nearby and both other players as allies.
        assertTrue(run("Alice click Multi", "Alice screen").contains("TrainerChoiceButton \"Youngster Joey\""));
        String allies = run("Alice click Ally", "Alice screen");
        assertTrue(allies.contains("Invite Bob") && allies.contains("Invite Carol"), allies);
        String cancelled = run("Alice click Mode", "Alice click Boss", "Alice click Ally", "Alice click Invite Carol");
        assertTrue(cancelled.contains("[Alice chat]  • Carol has no Pokémon able to battle."), cancelled);
        assertFalse(brock.getTags().contains(CoopTrainerHold.RESERVED_TAG) || brock.isNoAi() || brock.isCurrentlyGlowing());

        // The server's AllyEligibilityPolicy: an ally more levels above the trainer than allowed is refused.
        run("config cobblecoop/cobblecoop-server.toml allyEligibility.maxLevelsAboveTrainer 0");
        String gap = run("Alice use leader_brock sneak", "Alice click Ally", "Alice click Invite Bob");
        assertTrue(gap.contains("Bob is level 30, more than 0 levels above the trainer's level 26."), gap);
    }
}
