/*
 * Drives the co-op setup screen through HostHarness text commands (clicks, hovers, typed text, key
 * presses) and checks the screen dump that comes back as a string. One world is built for the
 * whole class, and each test works through its own host player, so sessions started in one test
 * don't block the players or screens of another. Server answers arrive in the same output, so a
 * refusal or a confirmation can be matched on the screen right after the click that caused it.
 */
package com.dorribex.cobblecoop.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.host.HostHarness;

/** The setup screen, its presets and the reward guide. Every test closes its session again. */
class SetupScreenFlowTest {
    /**
     * Runs once for all tests: five players join, four get parties and Finn gets none, so the
     * first test can see the server refuse him. Four trainers are spawned for the tests to share.
     */
    @BeforeAll
    static void world() {
        HostHarness.run("join Eve", "join Finn", "join Gus", "join Hal", "join Jay",
                "party Eve pikachu 30 charmander 28", "party Gus pikachu 30 zubat 27", "party Hal gengar 30 onix 22",
                "party Jay onix 20",
                "spawn youngster_joey", "spawn lass_haley", "spawn leader_brock", "spawn ace_trainer_kai");
    }

    @Test
    void multiModeSizeHandicapsAndAnAllyTheServerFirstRefuses() {
        // Sneak-using a trainer opens its setup screen; Multi mode then asks for a second trainer.
        HostHarness.run("Eve use youngster_joey sneak", "Eve click Multi");
        String mode = HostHarness.run("Eve screen");
        // Besides Youngster Joey three trainers were spawned, and the screen is expected to offer
        // 3 second trainers, starting with Lass Haley.
        assertTrue(mode.contains("Second trainer 1 of 3") && mode.contains("Lass Haley"), mode);
        HostHarness.run("Eve click Team Size", "Eve click 6 each", "Eve click Handicaps");
        String handicaps = HostHarness.run("Eve screen");
        // With no handicap chosen the forecast shows +0%; one Trainer Level click below raises it
        // to +3%.
        assertTrue(handicaps.contains("Reward Forecast") && handicaps.contains("+0% battle EXP"), handicaps);
        assertTrue(HostHarness.run("Eve hover Team Reduction").contains("Removes team slots"));
        assertTrue(HostHarness.run("Eve click Trainer Level", "Eve screen").contains("+3% battle EXP"));

        // Finn has no Pokemon: the server rejects with a reason and the setup stays open.
        HostHarness.run("Eve click Ally", "Eve click Invite Finn");
        // The refusal reaches the host's screen as text while the setup stays open.
        assertTrue(HostHarness.run("Eve screen").contains("Your ally can't battle the second trainer."));
        // Once Finn has a party, the same invite is sent; the Ally panel has to be opened again
        // first.
        HostHarness.run("party Finn gengar 30 onix 22", "Eve click Ally");
        assertTrue(HostHarness.run("Eve click Invite Finn").contains("Co-op invite sent to Finn."));
        String invite = HostHarness.run("Finn screen");
        // The invite shows Finn the host's whole setup: mode, team size, second trainer and the
        // single handicap set earlier.
        assertTrue(invite.contains("Mode: Multi") && invite.contains("Team Size: 6 each") && invite.contains("Lass Haley")
                && invite.contains("Handicaps: 1"), invite);
        // Declining ends the session so the shared world is free for the next test.
        HostHarness.run("Finn click Decline");
    }

    @Test
    void presetsSaveLoadDeleteAndTheLastAcceptedSetupIsRemembered() throws Exception {
        // An unreadable file in the presets folder is skipped; the others still load.
        Path presets = Files.createDirectories(HostHarness.directory().resolve("clients/Gus/config/cobblecoop/presets"));
        // A truncated JSON file next to the presets that the Save below writes.
        Files.writeString(presets.resolve("broken.json"), "{\"name\": ");
        // Sets a team size and one Trainer Level step, then saves them as the preset "Hard Six".
        HostHarness.run("Gus use leader_brock sneak", "Gus click Team Size", "Gus click 6 each", "Gus click Handicaps",
                "Gus click Trainer Level", "Gus click Presets", "Gus click Preset name", "Gus type Hard Six", "Gus click Save");
        String saved = HostHarness.run("Gus screen");
        // The saved preset's summary line reads mode, team size and handicap count.
        assertTrue(saved.contains("Preset saved.") && saved.contains("Boss | 6 each | 1 handicaps"), saved);
        // After Clear, the line following the "Trainer Level" label must read "Off": (?s) lets .*
        // cross lines, and [^\n]* keeps the match on the label's own line.
        assertTrue(HostHarness.run("Gus click Clear", "Gus screen").matches("(?s).*\"Trainer Level\" @[^\n]*\n  text \"Off\".*"));
        // Loading the preset brings the +5 Trainer Level back.
        assertTrue(HostHarness.run("Gus click Presets", "Gus click Hard Six", "Gus screen").contains("text \"+5\""));
        // The × only asks; Confirm actually deletes.
        HostHarness.run("Gus click Presets", "Gus click ×");
        assertTrue(HostHarness.run("Gus click Confirm", "Gus screen").contains("Preset deleted."));

        // An accepted invite remembers the setup; the next setup screen starts from it.
        HostHarness.run("Gus click Close", "Gus click Ally", "Gus click Invite Hal", "Hal click Decline");
        // The next setup for the same trainer starts at +5 again, even though Clear and the delete
        // came after the preset was saved.
        String next = HostHarness.run("Gus use leader_brock sneak", "Gus click Handicaps", "Gus screen");
        assertTrue(next.contains("text \"+5\""), next);
        // A new client (its config read from disk again) still starts from it.
        HostHarness.run("Gus key escape", "leave Gus", "join Gus");
        next = HostHarness.run("Gus use leader_brock sneak", "Gus click Handicaps", "Gus screen");
        assertTrue(next.contains("text \"+5\""), next);
        // The remembered setup is also listed among the presets.
        assertTrue(HostHarness.run("Gus click Presets", "Gus screen").contains("Last Accepted Setup"));
        HostHarness.run("Gus click Close", "Gus key escape");
    }

    @Test
    void theRewardGuideOpensFromTheForecastAndReturnsToTheSetup() {
        // The "i" button on the forecast opens the reward guide.
        HostHarness.run("Jay use youngster_joey sneak", "Jay click Handicaps", "Jay click i");
        String guide = HostHarness.run("Jay screen");
        assertTrue(guide.contains("RewardGuideScreen") && guide.contains("Win co-op battles with handicaps"), guide);
        // Five page-downs reach the guide's final text.
        HostHarness.run("Jay key pagedown", "Jay key pagedown", "Jay key pagedown", "Jay key pagedown", "Jay key pagedown");
        assertTrue(HostHarness.run("Jay screen").contains("The server can change every value in this guide."));
        // Leaving the guide keeps the session: back on the same setup screen.
        assertTrue(HostHarness.run("Jay key escape", "Jay screen").contains("Reward Forecast"));
        // The second escape closes the setup screen itself and ends the session.
        HostHarness.run("Jay key escape");
    }
}
