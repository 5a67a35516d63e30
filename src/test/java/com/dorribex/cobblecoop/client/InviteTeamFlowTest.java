/*
 * Checks, through HostHarness scripts, the invite answer, the host's waiting screen and the team
 * selection. The world is built once for the class. Each test then uses its own host, partner and
 * trainer, so a session left open by one test does not block another. Two helpers shorten the
 * scripts: invite opens setup and invites a partner, and roster cuts one player's section out of a
 * rendered team screen for assertions.
 */
package com.dorribex.cobblecoop.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.host.HostHarness;

/** The invite, the host's waiting screen and the team selection. */
class InviteTeamFlowTest {
    @BeforeAll
    static void world() {
        // Each host's partner must be among the first four offered (the ally tab shows four rows).
        HostHarness.run("join Pim", "join Nia", "join Lia", "join Ola", "join Mo", "join Ken",
                "party Ken pikachu 30 zubat 27", "party Lia gengar 30 onix 22", "party Mo pikachu 30 zubat 27",
                "party Nia gengar 30 onix 22", "party Ola pikachu 30 charmander 28 zubat 27",
                "party Pim pikachu 30 charmeleon 30 onix 22",
                "spawn youngster_joey", "spawn lass_haley", "spawn leader_brock");
    }

    private static String invite(String host, String trainer, String partner) {
        // Sneak-use opens setup, Ally switches to the ally tab, and the invite click sends the
        // request; the returned text is the output of all three commands.
        return HostHarness.run(host + " use " + trainer + " sneak", host + " click Ally", host + " click Invite " + partner);
    }

    /** The part of a team selection screen from one player's roster header to the next. */
    private static String roster(String screen, String player, String next) {
        // If the header is missing, start is -1 and substring throws, failing the calling test
        // with an index error rather than a wrong assertion.
        int start = screen.indexOf("text \"" + player + "\"");
        // With no next player, the section runs to the "widgets:" part of the screen dump, which
        // follows the last roster.
        int end = next == null ? screen.indexOf("widgets:") : screen.indexOf("text \"" + next + "\"", start);
        return screen.substring(start, end);
    }

    @Test
    void declineOrEscapeClosesTheSessionForTheHostAndAcceptLeadsBothToTeams() {
        // Declining and pressing escape on the invite must both close the session. A fresh invite
        // to the same trainer on the second pass works only if the first session released it.
        for (String answer : new String[] {"Lia click Decline", "Lia key escape"}) {
            invite("Ken", "youngster_joey", "Lia");
            assertTrue(HostHarness.run("Ken screen").contains("Waiting for Lia to answer your invite."));
            assertTrue(HostHarness.run(answer).contains("[Ken chat] Lia declined your co-op invite."));
            assertTrue(HostHarness.run("Ken screen").contains("(no screen)"));
            // A trainer still marked reserved would mean the closed session kept its hold on it.
            assertFalse(HostHarness.run("entities").lines().anyMatch(l -> l.contains("youngster_joey") && l.contains("reserved")));
        }
        invite("Ken", "youngster_joey", "Lia");
        HostHarness.run("Lia click Accept");
        // Once accepted, host and partner both move straight to the team selection screen.
        assertTrue(HostHarness.run("Ken screen").startsWith("TeamSelectScreen"));
        assertTrue(HostHarness.run("Lia screen").startsWith("TeamSelectScreen"));
    }

    @Test
    void cancellingTheWaitEndsTheSessionAndClosesThePartnersInvite() {
        invite("Mo", "lass_haley", "Nia");
        assertTrue(HostHarness.run("Nia screen").startsWith("InviteScreen"));
        HostHarness.run("Mo click Cancel");
        assertTrue(HostHarness.run("Mo screen").contains("(no screen)"));
        // Cancelling on the host's side also closes the invite still open on the partner's screen.
        assertTrue(HostHarness.run("Nia screen").contains("(no screen)"));
        // The trainer is free again.
        assertTrue(HostHarness.run("Mo use lass_haley sneak", "Mo screen").contains("SetupScreen \""));
        // Closes the reopened setup screen so the host is left with no open session.
        HostHarness.run("Mo key escape");
    }

    @Test
    void orderedPicksAreShownToThePartnerClausesBlockOnBothSidesThenTheBattleStarts() {
        // Typing "species" into the handicap search narrows the list before the two clause toggles
        // are clicked; both must be on before the invite is sent.
        HostHarness.run("Ola use leader_brock sneak", "Ola click Handicaps", "Ola click Search", "Ola type species",
                "Ola click Species Clause", "Ola click Unique Typing");
        invite("Ola", "leader_brock", "Pim");
        HostHarness.run("Pim click Accept");

        // Pim's fire-type pick blocks Ola's fire type on Ola's screen (unique typing).
        HostHarness.run("Pim click Charmeleon");
        assertTrue(roster(HostHarness.run("Ola screen"), "Ola", "Pim").contains("Blocked"));
        // The Charmander click is refused because of the fire-type block, so Zubat becomes pick #1
        // and Pikachu pick #2. The roster lists Pikachu before Zubat, so "#2" appears before "#1",
        // and there is no "#3".
        HostHarness.run("Ola click Charmander", "Ola click Zubat", "Ola click Pikachu");
        String seenByPim = HostHarness.run("Pim screen");
        String olaPicks = roster(seenByPim, "Ola", "Pim");
        assertTrue(olaPicks.indexOf("#2") < olaPicks.indexOf("#1") && !olaPicks.contains("#3"), olaPicks);
        // Ola's Pikachu blocks Pim's own Pikachu (species clause).
        assertTrue(roster(seenByPim, "Pim", null).contains("Blocked"), seenByPim);

        // "i" opens the summary of a Pokémon; its text must be translated, with no raw
        // "cobblemon." keys.
        String summary = HostHarness.run("Pim click i", "Pim screen");
        assertTrue(summary.contains("Pikachu | Lv. 30") && summary.contains("Nature: ") && !summary.contains("cobblemon."), summary);
        HostHarness.run("Pim key escape", "Ola click Ready", "Pim click Ready");
        String countdown = HostHarness.run("Ola screen");
        // The countdown screen seen by the host also shows the partner's team.
        assertTrue(countdown.contains("The battle starts in") && countdown.contains("Pim's Team"), countdown);
        assertTrue(HostHarness.run("tick 100").contains("[Pim chat] The co-op battle has started!"));
    }
}
