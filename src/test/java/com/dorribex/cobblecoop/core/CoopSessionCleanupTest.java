/*
 * Tests how co-op sessions and trainer holds are released: timed out invites and team selection, a
 * partner leaving, server stop and restart, plus the pure decision helpers and the packet rate
 * limiter. The scripted tests run commands through HostHarness and judge reservation by searching
 * the entity listing for CoopTrainerHold.RESERVED_TAG. The restart test runs the server as a
 * separate process on a temporary directory twice and edits the saved entities.json between the
 * runs to stage a leftover hold. Tick counts use Minecraft's 20 ticks per second, so 600 ticks are
 * the 30 second invite window and 1200 the 60 second team selection window.
 */
package com.dorribex.cobblecoop.core;

import static com.dorribex.cobblecoop.core.CoopSessionManager.ActiveCleanupDecision.EXTEND;
import static com.dorribex.cobblecoop.core.CoopSessionManager.ActiveCleanupDecision.FINISH;
import static com.dorribex.cobblecoop.core.CoopSessionManager.ActiveCleanupDecision.KEEP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorribex.cobblecoop.core.CoopSession.Phase;
import com.dorribex.cobblecoop.core.CoopPacketRateLimiter.Action;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.HostHarness;

/** Timeouts, disconnects and server stop free the players and trainers; held trainers left marked recover. */
class CoopSessionCleanupTest {
    /**
     * Choosing Boss, opening the ally list and inviting Bob; these lines are reused after each new
     * sneak-use of the trainer.
     */
    private static final String[] INVITE = {"Alice click Boss", "Alice click Ally", "Alice click Invite Bob"};

    @Test
    void pendingSessionsTimeOutOrCloseWhenAPlayerLeaves() {
        // 2000 ticks, 100 seconds, pass with only the setup screen open, and the trainer is still
        // reserved afterwards.
        HostHarness.run("join Alice", "join Bob", "party Alice pikachu 30 charmander 28", "party Bob gengar 30 onix 22",
                "spawn leader_brock", "Alice use leader_brock sneak", "tick 2000");
        // The setup screen itself never expires; the invite does after 30 s, team selection after 60 s.
        assertTrue(reserved());
        HostHarness.run(INVITE);
        // At exactly 600 ticks the invite is still live; it expires on the next tick, so the
        // deadline has to be passed and not merely reached.
        assertFalse(HostHarness.run("tick 600").contains("expired"));
        String expired = HostHarness.run("tick 1");
        assertTrue(expired.contains("[Alice chat] The co-op invite expired.") && expired.contains("[Bob chat] The co-op invite expired."));
        assertFalse(reserved());

        HostHarness.run("Alice use leader_brock sneak");
        HostHarness.run(INVITE);
        // Accepting the invite moves the session into team selection, which has its own 1200 tick
        // window.
        HostHarness.run("Bob click Accept");
        assertFalse(HostHarness.run("tick 1200").contains("timed out"));
        assertTrue(HostHarness.run("tick 1").contains("[Bob chat] The co-op session timed out."));
        assertFalse(reserved());

        HostHarness.run("Alice use leader_brock sneak");
        HostHarness.run(INVITE);
        // Bob leaving at invite time closes Alice's screen and frees the trainer without waiting
        // for a timeout.
        assertTrue(HostHarness.run("leave Bob").contains("[Alice chat] Your co-op partner is no longer available."));
        assertEquals("(no screen)\n", HostHarness.run("Alice screen"));
        assertFalse(reserved());
    }

    /**
     * True when any line of the entity listing contains the reserved tag, whichever entity carries
     * it.
     */
    private static boolean reserved() {
        return HostHarness.run("entities").contains(CoopTrainerHold.RESERVED_TAG);
    }

    @Test
    void serverStopReleasesHeldTrainersAndAStartRecoversOnesLeftMarked(@TempDir Path dir) throws Exception {
        // tick 61 lets the countdown after both Ready clicks run out, and then the listing and
        // stop happen in the same process.
        String out = HostHarness.runProcess(dir, List.of(), "join Alice", "join Bob", "party Alice pikachu 30",
                "party Bob gengar 30", "spawn leader_brock", "Alice use leader_brock sneak", INVITE[0], INVITE[1], INVITE[2],
                "Bob click Accept", "Alice click Pikachu", "Bob click Gengar", "Alice click Ready", "Bob click Ready",
                "tick 61", "entities", "stop");
        assertTrue(out.contains("The co-op battle has started!") && out.contains("tags=[cobblecoop_host]"), out);
        Path world = dir.resolve("server/world/entities.json");
        JsonArray saved = JsonParser.parseString(Files.readString(world)).getAsJsonArray();
        // After the stop, the saved world holds only the trainer, with all tags removed, so the
        // stop released the hold.
        assertEquals(1, saved.size());
        JsonObject trainer = saved.get(0).getAsJsonObject();
        assertEquals(0, trainer.getAsJsonArray("tags").size());

        // What a crash during the hold leaves behind: frozen, glowing and marked (it had no AI before).
        trainer.addProperty("noAi", true);
        trainer.addProperty("glowing", true);
        JsonArray tags = new JsonArray();
        tags.add(CoopTrainerHold.RESERVED_TAG);
        // PREVIOUS_NO_AI_TAG records that the trainer already had noAi set before the hold.
        tags.add(CoopTrainerHold.PREVIOUS_NO_AI_TAG);
        trainer.add("tags", tags);
        Files.writeString(world, saved.toString());
        // A second process starts on the same world and stops at once; the start alone must
        // recover the trainer.
        HostHarness.runProcess(dir, List.of(), "stop");
        trainer = JsonParser.parseString(Files.readString(world)).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(0, trainer.getAsJsonArray("tags").size());
        assertFalse(trainer.get("glowing").getAsBoolean());
        // noAi stays true because the marker said the trainer had no AI before the hold; glowing
        // and both tags are cleared.
        assertTrue(trainer.get("noAi").getAsBoolean());
    }

    @Test
    void cleanupDecisionsAndPendingDeadlines() {
        // With both flags false, a first value past the second (1061 > 1060) finishes the session
        // and 1050 keeps it.
        assertEquals(KEEP, CoopSessionManager.activeCleanupDecision(1050, 1060, 5000, false, false));
        assertEquals(FINISH, CoopSessionManager.activeCleanupDecision(1061, 1060, 5000, false, false));
        // The last flag alone finishes it early, at 1050.
        assertEquals(FINISH, CoopSessionManager.activeCleanupDecision(1050, 1060, 5000, false, true));
        // With both flags set, the third value 5000 becomes the limit; reaching it keeps the
        // session and passing it, at 5001, extends instead of finishing.
        assertEquals(KEEP, CoopSessionManager.activeCleanupDecision(5000, 1060, 5000, true, true));
        assertEquals(EXTEND, CoopSessionManager.activeCleanupDecision(5001, 1060, 5000, true, true));

        // With the same 601 and 600, only TEAM_SELECTION counts as expired; SETUP and ACTIVE are
        // never expired by this check.
        assertTrue(CoopSessionManager.pendingDeadlineExpired(Phase.TEAM_SELECTION, 601, 600));
        assertFalse(CoopSessionManager.pendingDeadlineExpired(Phase.SETUP, 601, 600));
        assertFalse(CoopSessionManager.pendingDeadlineExpired(Phase.ACTIVE, 601, 600));
    }

    @Test
    void packetLimitsCountPerPlayerAndAction() {
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        // The first four SETUP_CHOICE packets pass and the fifth is refused for the same player.
        for (int i = 0; i < 4; i++) assertTrue(CoopPacketRateLimiter.allow(first, Action.SETUP_CHOICE));
        assertFalse(CoopPacketRateLimiter.allow(first, Action.SETUP_CHOICE));
        // Counts are kept per player and per action, so another action or another player still
        // passes.
        assertTrue(CoopPacketRateLimiter.allow(first, Action.INVITE_RESPONSE));
        assertTrue(CoopPacketRateLimiter.allow(second, Action.SETUP_CHOICE));
        // clear drops every count of that player, so SETUP_CHOICE passes again right away.
        CoopPacketRateLimiter.clear(first);
        assertTrue(CoopPacketRateLimiter.allow(first, Action.SETUP_CHOICE));
    }
}
