/*
 * Checks the player's client-side settings through HostHarness scripts. The activation-mode
 * preference decides whether a sneaking or a plain use of a trainer opens the co-op menu. It is
 * re-sent on join and after saving the config screen, and a server-side flag can override it. The
 * debug UI previews need debug mode and work without real players. Force Battle appears only once
 * the debug battle stage is switched on.
 */
package com.dorribex.cobblecoop.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import standin.host.HostHarness;

/** The player's own client settings: the interaction preference, the config screen, the debug UI. */
class ClientSettingsTest {
    /**
     * Path relative to a player's config directory, used by the "<player> config" command to edit
     * that player's client file.
     */
    private static final String CLIENT = "cobblecoop/cobblecoop-client.toml";

    @Test
    void thePreferenceGoesToTheServerOnJoinAndOnEveryChange() {
        HostHarness.run("join Ann", "spawn youngster_joey");
        // Without a party the co-op menu refuses in its own words; RCT's own handling says something else.
        String coop = "[Ann chat] Ann has no Pokémon able to battle.", rct = "does not want to battle you right now";
        // With the default mode, sneaking reaches the co-op menu, which refuses a player without a
        // party, while a plain use falls through to the trainer's normal handling.
        assertTrue(HostHarness.run("Ann use youngster_joey sneak").contains(coop));
        assertTrue(HostHarness.run("Ann use youngster_joey").contains(rct));

        // Switching to RIGHT_CLICK swaps the two gestures, as the next two assertions show.
        HostHarness.run("Ann config " + CLIENT + " menu.activationMode \"RIGHT_CLICK\"");
        assertTrue(HostHarness.run("Ann use youngster_joey").contains(coop));
        assertTrue(HostHarness.run("Ann use youngster_joey sneak").contains(rct));
        // A server that forbids the direct click falls back to sneaking.
        HostHarness.run("config cobblecoop/cobblecoop-server.toml general.allowDirectRightClick false");
        assertTrue(HostHarness.run("Ann use youngster_joey").contains(rct));
        assertTrue(HostHarness.run("Ann use youngster_joey sneak").contains(coop));
        // The override is switched back on so that the DISABLED check below tests only the
        // player's own setting.
        HostHarness.run("config cobblecoop/cobblecoop-server.toml general.allowDirectRightClick true");

        // The server forgets a leaving player; the file's value comes back with the join.
        HostHarness.run("Ann config " + CLIENT + " menu.activationMode \"DISABLED\"", "leave Ann", "join Ann");
        // With DISABLED restored from the file at join, neither gesture reaches the co-op menu.
        assertTrue(HostHarness.run("Ann use youngster_joey sneak").contains(rct));
        assertTrue(HostHarness.run("Ann use youngster_joey").contains(rct));
    }

    @Test
    void theConfigScreenSavesClientAndServerSettings() throws Exception {
        HostHarness.run("join Cy", "spawn lass_haley");
        assertTrue(HostHarness.run("Cy mods").contains("Menu Activation"));
        // Keystrokes edit the Battle Range field in place: "end" moves the cursor to the end, and
        // two backspaces remove the last two characters before 99 is typed. Save then refuses the
        // out-of-range result and keeps the screen open with an error.
        HostHarness.run("Cy click Sneak + Right Click", "Cy click Server", "Cy click Battle Range", "Cy key end",
                "Cy key backspace", "Cy key backspace", "Cy type 99", "Cy click Save");
        assertTrue(HostHarness.run("Cy screen").contains("Invalid value for battleRange."));
        // Replacing the last two characters with 24 gives an accepted value, and "(no screen)"
        // shows that a successful save closes the screen.
        HostHarness.run("Cy click Battle Range", "Cy key backspace", "Cy key backspace", "Cy type 24", "Cy click Save");
        assertTrue(HostHarness.run("Cy screen").contains("(no screen)"));

        // Both files are read from this player's own directory, so the test sees exactly what the
        // screen wrote.
        Path config = HostHarness.directory().resolve("clients/Cy/config/cobblecoop");
        assertTrue(Files.readString(config.resolve("cobblecoop-client.toml")).contains("activationMode = \"RIGHT_CLICK\""));
        assertTrue(Files.readString(config.resolve("cobblecoop-server.toml")).contains("battleRange = 24"));
        // Saving sent the new preference: a plain click now reaches the co-op menu.
        assertTrue(HostHarness.run("Cy use lass_haley").contains("Cy has no Pokémon able to battle."));
    }

    @Test
    void debugPreviewsNeedDebugModeAndShowTheirScreensOffline() {
        HostHarness.run("join Dee", "op Dee");
        // Debug mode is turned on in the client file after the player is made an operator; the
        // previews below need it.
        HostHarness.run("Dee config " + CLIENT + " menu.debugMode true");
        for (String preview : new String[] {"", "team", "handicap", "invite", "invite multi", "pokemon", "summary",
                "wait-invite", "wait-team", "config"}) {
            // The empty argument opens the default preview. Every screen must render, and none may
            // show a raw "cobblecoop." key, which would mean a missing translation.
            String screen = HostHarness.run("Dee say /cobblecoop debug ui " + preview, "tick", "Dee screen");
            assertTrue(screen.contains("Screen \"") && !screen.contains("cobblecoop."), screen);
        }
        String ally = HostHarness.run("Dee say /cobblecoop debug ui ally", "tick", "Dee screen");
        // The ally preview lists more players than its four rows hold, so the overflow line must
        // appear.
        assertTrue(ally.contains("Force Battle") && ally.contains("+2 more player(s) not shown"), ally);
        // Inviting a listed preview player leads to the waiting screen even though that player
        // never joined.
        assertTrue(HostHarness.run("Dee click Invite Misty", "Dee screen").contains("Waiting for Misty to answer"));
        String invite = HostHarness.run("Dee say /cobblecoop debug ui invite multi", "tick", "Dee screen");
        // The multi invite preview names the mode, the invited player and its own handicap count.
        assertTrue(invite.contains("Mode: Multi") && invite.contains("Misty") && invite.contains("Handicaps: 17"), invite);

    }

    @Test
    void forceBattleLetsAnOperatorFightAloneWithADebugAlly() {
        HostHarness.run("join Eli", "op Eli", "party Eli pikachu 30 zubat 27", "spawn ace_trainer_kai",
                "Eli config " + CLIENT + " menu.debugMode true");
        HostHarness.run("Eli use ace_trainer_kai sneak", "Eli click Ally");
        // Debug mode alone does not offer Force Battle on the ally tab.
        assertFalse(HostHarness.run("Eli screen").contains("Force Battle"));
        assertTrue(HostHarness.run("Eli say /cobblecoop debug battle stage").contains("Battle stage: ON"));
        // Escape closes the open setup screen; reopening it is needed for the ally tab to show
        // Force Battle now that the stage is on.
        HostHarness.run("Eli key escape", "Eli use ace_trainer_kai sneak", "Eli click Ally", "Eli click Force Battle");
        String teams = HostHarness.run("Eli screen");
        // The team screen includes a debug ally named after the player, which stands in for a
        // partner that never joined.
        assertTrue(teams.contains("TeamSelectScreen") && teams.contains("Eli Debug Ally"), teams);
    }
}
