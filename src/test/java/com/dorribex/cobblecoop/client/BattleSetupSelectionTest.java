/*
 * Checks the text form of BattleSetupSelection. Encoding and then decoding must give back an equal
 * value. Decode reports bad input as Optional.empty rather than throwing, so callers reading
 * stored presets can simply skip an entry that is refused.
 */
package com.dorribex.cobblecoop.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorribex.cobblecoop.core.model.HandicapSettings;
import com.dorribex.cobblecoop.core.model.HandicapSettings.AiDifficulty;
import com.dorribex.cobblecoop.core.model.HandicapSettings.TrainerDataRandomizer;
import com.dorribex.cobblecoop.core.model.HandicapSettings.TrainerEvMode;
import com.dorribex.cobblecoop.core.model.HandicapSettings.TrainerIvMode;
import com.dorribex.cobblecoop.core.model.HandicapSettings.TrainerItemRandomizer;
import com.dorribex.cobblecoop.core.model.HandicapSettings.TrainerPokemonRandomizer;

import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The stored form of a setup (last selection, presets): every choice survives, bad text is refused. */
class BattleSetupSelectionTest {
    @Test
    void everyChoiceSurvivesTheRoundTrip() {
        // Every boolean and every enum is set to a non-default value, so a field that encode drops
        // or decode misreads would make the decoded value unequal and fail the round trip.
        HandicapSettings all = new HandicapSettings(2, HandicapSettings.MATCH_HIGHEST_ENEMY, 10, 550, 2, 50, 75,
                true, true, true, true, true, true, true, true, true, false, false, true, true)
                .withMaxGeneration(5).withTrainerIvMode(TrainerIvMode.COMPETITIVE).withTrainerEvMode(TrainerEvMode.ILLEGAL)
                .withTrainerPokemonRandomizer(TrainerPokemonRandomizer.ON)
                .withTrainerMoveRandomizer(TrainerDataRandomizer.UNRESTRICTED)
                .withTrainerAbilityRandomizer(TrainerDataRandomizer.LEGAL)
                .withTrainerItemRandomizer(TrainerItemRandomizer.COMPETITIVE).withAiDifficulty(AiDifficulty.STRATEGIC);
        // The two selections differ in the leading flag, the count and the settings, covering both
        // a fully loaded and an empty handicap set.
        for (BattleSetupSelection selection : new BattleSetupSelection[] {
                new BattleSetupSelection(false, 6, all), new BattleSetupSelection(true, 3, HandicapSettings.NONE)}) {
            assertEquals(Optional.of(selection), BattleSetupSelection.decode(selection.encode()));
        }
    }

    @Test
    void malformedOrOutOfRangeTextIsRefused() {
        String good = new BattleSetupSelection(true, 3, HandicapSettings.NONE).encode();
        assertTrue(BattleSetupSelection.decode(good).isPresent());
        // Each bad string derives from a valid encoding and changes one thing. One swaps the
        // version tag, one adds a field and one removes the last field. Others put a digit outside
        // the accepted set or a letter into a numeric field. One has a value of 1 << 20 = 1048576,
        // and one has 2048 extra separators.
        String[] bad = {null, " ", good.replace("v1|", "v2|"), good + "|0", good.substring(0, good.lastIndexOf('|')),
                good.replace("v1|1|3|", "v1|2|3|"), good.replace("v1|1|3|", "v1|1|4|"), good.replace("v1|1|3|0|", "v1|1|3|x|"),
                good.replace("v1|1|3|0|", "v1|1|3|3|"), good.replace("|100|100|0|", "|100|100|" + (1 << 20) + "|"),
                good + "|".repeat(2048)};
        for (String text : bad) assertEquals(Optional.empty(), BattleSetupSelection.decode(text), text);
    }
}
