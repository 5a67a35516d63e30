/*
 * Checks the texts HandicapUiCatalog builds for handicaps. There is one badge per active handicap,
 * with its value rendered as text. The base-stat tooltip sorts its examples into Allowed and
 * Blocked by the limit. The generation tooltip shows the dex range and the blocked examples for a
 * chosen generation.
 */
package com.dorribex.cobblecoop.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorribex.cobblecoop.core.model.HandicapSettings;
import com.dorribex.cobblecoop.core.model.HandicapSettings.AiDifficulty;
import com.dorribex.cobblecoop.core.model.HandicapSettings.TrainerDataRandomizer;
import com.dorribex.cobblecoop.core.model.HandicapSettings.TrainerEvMode;
import com.dorribex.cobblecoop.core.model.HandicapSettings.TrainerItemRandomizer;
import com.dorribex.cobblecoop.core.model.HandicapSettings.TrainerPokemonRandomizer;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Handicap badges (invite, presets, summary) and the examples in the handicap info. */
class HandicapUiCatalogTest {
    @Test
    void oneBadgePerActiveHandicapWithItsValue() {
        // Nearly every handicap is active here, with withOnlyGeneration rather than a maximum and
        // non-default enums, so the badge count is compared against the settings' own activeCount.
        HandicapSettings all = new HandicapSettings(1, HandicapSettings.MATCH_HIGHEST_ENEMY, 5, 450, 2, 50, 75,
                true, true, true, true, true, true, true, true, true, true, false, true, true)
                .withOnlyGeneration(3).withTrainerEvMode(TrainerEvMode.ILLEGAL)
                .withTrainerPokemonRandomizer(TrainerPokemonRandomizer.PARTIAL)
                .withTrainerMoveRandomizer(TrainerDataRandomizer.ON).withTrainerAbilityRandomizer(TrainerDataRandomizer.ON)
                .withTrainerItemRandomizer(TrainerItemRandomizer.RANDOM).withAiDifficulty(AiDifficulty.COMPETITIVE);
        List<HandicapBadge> badges = HandicapUiCatalog.active(all);
        assertEquals(all.activeCount(), badges.size());
        // The level setting MATCH_HIGHEST_ENEMY is rendered as the words "Same level" rather than
        // as a number.
        assertEquals("Same level", badges.get(1).value().getString());
        // ILLEGAL EV mode is shown as 252 in each of the six stats.
        assertTrue(badges.stream().anyMatch(b -> b.sprite().equals("handicap_trainer_max_evs")
                && b.value().getString().equals("EV 252 \u00d7 6")));
        assertTrue(HandicapUiCatalog.active(HandicapSettings.NONE).isEmpty());
    }

    @Test
    void baseStatAndGenerationExamplesFallOnTheRightSide() {
        String capped = HandicapUiCatalog.baseStatExamplesTooltip(500).getString();
        // Text before "Blocked" is the allowed list; the loop uses this index to decide on which
        // side each example fell.
        int blockedAt = capped.indexOf("Blocked");
        assertTrue(capped.startsWith("- Base Stat Limit: \u2264500") && capped.indexOf("Allowed") < blockedAt, capped);
        Matcher bst = Pattern.compile("BST (\\d+)").matcher(capped);
        int found = 0;
        while (bst.find()) {
            found++;
            // Each example's side must agree with its number: "BST 480" must appear before
            // "Blocked", and "BST 520" must appear after it.
            assertEquals(bst.start() < blockedAt, Integer.parseInt(bst.group(1)) <= 500, capped);
        }
        assertEquals(6, found, capped);
        // A limit of 0 turns the tooltip into a single "Off" line with no examples.
        assertEquals("- Base Stat Limit: Off", HandicapUiCatalog.baseStatExamplesTooltip(0).getString());

        String through = HandicapUiCatalog.generationExamplesTooltip(1, true).getString();
        // With the flag true, generation 1 reads as a range of generations covering dex numbers 1
        // to 151, and no example is blocked.
        assertTrue(through.contains("Generations 1 to 1\n#0001 \u2013 #0151") && through.contains("No Pok\u00e9mon are blocked."), through);
        String exact = HandicapUiCatalog.generationExamplesTooltip(2, false).getString();
        assertTrue(exact.contains("#0152 \u2013 #0251") && exact.contains("Blocked") && exact.contains("Pikachu"), exact);
        // With the flag false and generation 2, examples outside that generation, Pikachu among
        // them, are listed only as blocked, and no Allowed section appears.
        assertFalse(exact.contains("Allowed"), exact);
    }
}
