/*
 * Drives a scripted server through HostHarness text commands to start co-op battles against RCT
 * trainers, then inspects the live Cobblemon battle, the RCT trainer registry and party storage.
 * The launch tests build their command lines with LaunchLines.launch, which HostHarness.run
 * executes in order; its returned output is searched for chat lines and Showdown protocol lines.
 * battleOf and partyPokemon look up a player by name through the same harness host, so they only
 * work after that player has joined. Two tests skip the setup screen and call
 * TrainerLevelEvolution and TrainerHeldItemRandomizer directly on freshly created Pokemon.
 */
package com.dorribex.cobblecoop.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.EVs;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.core.battle.CoordinatedBattleAI;
import com.dorribex.cobblecoop.core.model.HandicapSettings;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctmod.ModCommon;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.host.HostHarness;

/** The boss launch, the multi launch (with the strategic AI's targeting), in-battle effects and the randomiser. */
class CoopBattleLaunchTest {
    /**
     * Resolves the named harness player, then asks Cobblemon's BattleRegistry for the battle that
     * player takes part in.
     */
    private static PokemonBattle battleOf(String name) {
        return BattleRegistry.getBattleByParticipatingPlayer(HostHarness.host().player(name));
    }

    /**
     * Takes the first slot of the player's party list; getFirst throws on an empty list, so the
     * player needs a party command first.
     */
    private static Pokemon partyPokemon(String name) {
        return Cobblemon.INSTANCE.getStorage().getParty(HostHarness.host().player(name)).toList().getFirst();
    }

    @Test
    void bossSplitsOneRosterIntoTwoBoostedTrainersAndHandicapsOnlyCopies() {
        // Ann and Ben each get two Pokemon; Ann's highest level is 50, which the handicaps below
        // must bring down.
        HostHarness.run("join Ann", "join Ben", "party Ann pikachu 50 charmander 45", "party Ben gengar 50 onix 42",
                "spawn ace_trainer_kai");
        // The sneak-use reserves Kai and opens the setup screen, and Boss picks the mode that
        // LaunchLines expects to be already chosen.
        HostHarness.run("Ann use ace_trainer_kai sneak", "Ann click Boss");
        // Each label is clicked once, and the assertions below show the effects: player Pokemon
        // capped at the trainer's level, 75% starting health, and trainers five levels up.
        String start = HostHarness.run(LaunchLines.launch("Ann", "Ben", List.of("Player Level", "Starting Health", "Trainer Level"), List.of("Pikachu", "Charmander"),
                List.of("Gengar", "Onix")));
        // The guest's chat is checked because the host is not the only one who must be told the
        // battle started.
        assertTrue(start.contains("[Ben chat] The co-op battle has started!"), start);
        PokemonBattle battle = battleOf("Ann");
        // Kai's five split 3 + 2 into two temporary trainers, raised by the Trainer Level boost; his own stay.
        List<List<String>> teams = Arrays.stream(battle.getSide2().getActors()).map(actor -> actor.getPokemonList()
                .stream().map(p -> p.getEffectedPokemon().getSpecies().getName() + " " + p.getEffectedPokemon().getLevel())
                .toList()).toList();
        // The registry level of 40 plus the boost of 5 gives 45 for every Pokemon, and the first
        // half is three long and the second two.
        assertEquals(List.of(List.of("Charizard 45", "Gengar 45", "Incineroar 45"), List.of("Mew 45", "Garchomp 45")), teams);
        // The AI mixin wrapped each trainer's own AI in the team coordinator.
        for (var actor : battle.getSide2().getActors()) {
            // The cast fails with ClassCastException if any side 2 actor is not an AI actor, which
            // would also fail the test.
            assertInstanceOf(CoordinatedBattleAI.class, ((AIBattleActor) actor).getBattleAI());
        }
        // The registry's own team keeps level 40, so the boost and any evolution apply only to the
        // battle's temporary trainers.
        assertEquals(40, ModCommon.RCT.getTrainerRegistry().getById("ace_trainer_kai", TrainerNPC.class).getTeam()[0].getLevel());
        // Ann's Pikachu fights as a copy capped at Kai's highest level with 75% health; hers is untouched.
        Pokemon own = partyPokemon("Ann");
        BattlePokemon fighting = battle.getActor(HostHarness.host().player("Ann")).getPokemonList().getFirst();
        // A different object means the battle works on a copy, so level and health changes cannot
        // reach the party Pokemon.
        assertNotSame(own, fighting.getEffectedPokemon());
        assertEquals(40, fighting.getEffectedPokemon().getLevel());
        // Integer division rounds down, so a max health of 101 gives 75 rather than 75.75.
        assertEquals(fighting.getMaxHealth() * 75 / 100, fighting.getHealth());
        assertEquals(50, own.getLevel());
        // Ann's original keeps full health even though her copy started at 75%.
        assertEquals(own.getMaxHealth(), own.getCurrentHealth());
        HostHarness.run("battle end p1");
    }

    @Test
    void multiFacesTwoTrainersAndTheStrategicAiAvoidsImmuneTargets() {
        HostHarness.run("join Eve", "join Fay", "party Eve pikachu 30 charmander 30", "party Fay onix 30 gengar 30",
                "spawn youngster_joey", "spawn lass_haley");
        HostHarness.run("Eve use youngster_joey sneak", "Eve click Multi");
        // Pages forward with the › button until the Haley button shows; the bound of four clicks
        // stops the loop if it never appears.
        for (int i = 0; i < 4 && !HostHarness.run("Eve screen").contains("TrainerChoiceButton \"Lass Haley\""); i++) {
            HostHarness.run("Eve click ›");
        }
        // Trainer Level gives the five level boost; AI Difficulty is clicked once, and the test
        // then relies on the strategic targeting described below.
        HostHarness.run(LaunchLines.launch("Eve", "Fay", List.of("Trainer Level", "AI Difficulty"), List.of("Pikachu", "Charmander"), List.of("Onix", "Gengar")));
        // Five turns are advanced and their log output is joined into one string for the checks.
        String turns = HostHarness.run("battle", "battle", "battle", "battle", "battle");
        // In the Showdown log both trainers share side p2 under one name joined by " & ".
        assertTrue(turns.contains("|player|p2|Youngster Joey & Lass Haley|"), turns);
        // Both teams whole, five levels up; Haley's Charmander evolves for this battle only.
        for (String poke : List.of("Pikachu, L17", "Zubat, L16", "Charmeleon, L17", "Amoonguss, L18", "Magikarp, L15")) {
            // Showdown writes each team member as "Species, Llevel", so this checks species and
            // boosted level together.
            assertTrue(turns.contains("|poke|p2|" + poke + "|"), poke);
        }
        // Haley's registry team still starts with Charmander; only the battle copy became
        // Charmeleon.
        assertEquals("Charmander", ModCommon.RCT.getTrainerRegistry().getById("lass_haley", TrainerNPC.class)
                .getTeam()[0].getSpecies().getName());
        // Joey's AI aims Thunder Shock at a random foe; the strategic tier never keeps Ground-type Onix.
        assertTrue(turns.contains("|move|p2a: Pikachu|Thunder Shock|p1a: Pikachu"), turns);
        // Onix is Ground type and so immune to Electric moves like Thunder Shock, which is why the
        // strategic AI must never aim at slot p1b.
        assertFalse(turns.contains("|Thunder Shock|p1b: Onix"), turns);
        HostHarness.run("battle end p1");
    }

    @Test
    void boostedTrainerPokemonEvolveAlongChainsAndTradesWithinTheGenerationFilter() {
        // host() is called before any species or item lookup; its return value is not used.
        HostHarness.host();
        HandicapSettings boosted = HandicapSettings.NONE.withNpcLevelBoost(5);
        Pokemon charmander = PokemonSpecies.getByName("charmander").create(40);
        // A Charmander at 40 with a boost of 5 takes two steps, Charmeleon and then Charizard, and
        // the result list holds one entry per step.
        assertEquals(2, TrainerLevelEvolution.apply(charmander, boosted).size());
        assertEquals("Charizard", charmander.getSpecies().getName());
        // The level stays 40: the boost allows evolution here but does not change the Pokemon's
        // level.
        assertEquals(40, charmander.getLevel());
        Pokemon onix = PokemonSpecies.getByName("onix").create(30);
        // Steelix is a generation 2 species, so limiting to generation 1 leaves Onix with no
        // evolution to take.
        assertTrue(TrainerLevelEvolution.apply(onix, boosted.withOnlyGeneration(1)).isEmpty());
        // The Metal Coat is the held item Onix needs for its trade evolution.
        onix.swapHeldItem(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("cobblemon:metal_coat"))), false, false);
        // With a boost of 4 instead of 5, nothing happens even though the item is held.
        assertTrue(TrainerLevelEvolution.apply(onix, HandicapSettings.NONE.withNpcLevelBoost(4)).isEmpty());
        assertEquals(TrainerLevelEvolution.Trigger.TRADE, TrainerLevelEvolution.apply(onix, boosted).getFirst().trigger());
        assertEquals("Steelix", onix.getSpecies().getName());
        // The trade evolution uses up the held Metal Coat, as a real trade would.
        assertTrue(onix.heldItem().isEmpty());
    }

    @Test
    void competitiveItemRandomiserReservesTheMegaStoneMegaShowdownOffers() {
        HostHarness.host();
        Pokemon gengar = PokemonSpecies.getByName("gengar").create(40);
        // The fixed seed 1L makes the random draw the same on every run, so one exact item can be
        // asserted.
        TrainerHeldItemRandomizer.randomizeTeam(List.of(gengar), HandicapSettings.TrainerItemRandomizer.COMPETITIVE, 1L);
        // COMPETITIVE gives Gengar the Gengarite from the mega_showdown namespace when that mod's
        // item exists.
        assertEquals("mega_showdown:gengarite", BuiltInRegistries.ITEM.getKey(gengar.heldItem().getItem()).toString());
    }

    @Test
    void copiesPassProgressToOriginalsWhileIllegalEvsAndRandomAbilitiesShow() {
        HostHarness.run("join Cal", "join Dee", "party Cal pikachu 20 charmander 20", "party Dee gengar 20 onix 20",
                "spawn leader_brock");
        HostHarness.run("Cal use leader_brock sneak", "Cal click Boss");
        // Trainer EVs is clicked three times in a row; LaunchLines only searches once for a
        // repeated label, and the result is the mode that shows 252 in every permanent stat.
        String start = HostHarness.run(LaunchLines.launch("Cal", "Dee", List.of("Player Level", "Trainer EVs", "Trainer EVs", "Trainer EVs", "Trainer Randomizer", "Random Abilities"),
                List.of("Pikachu", "Charmander"), List.of("Gengar", "Onix")));
        // Exactly two randomizer announcements reach Cal's chat when the battle starts.
        assertEquals(2, start.lines().filter(line -> line.startsWith("[Cal chat] [Randomizer] ")).count(), start);
        PokemonBattle battle = battleOf("Cal");
        EVs shown = battle.getSide2().getActors()[0].getPokemonList().getFirst().getEffectedPokemon().getEvs();
        assertTrue(Stats.PERMANENT.stream().allMatch(stat -> shown.getOrDefault(stat) == 252));
        // The tag is derived from the battle id, so only entities of this battle match it in the
        // entity listing.
        String tag = CoopBattleEntities.battleTag(battle.getBattleId());
        assertEquals(4, HostHarness.run("entities").lines().filter(line -> line.contains(tag)).count());

        Pokemon own = partyPokemon("Cal");
        Pokemon copy = battle.getActor(HostHarness.host().player("Cal")).getPokemonList().getFirst().getEffectedPokemon();
        int experience = own.getExperience();
        // Fainting the opposing front Pokemon is what gives Cal's active copy experience and EVs.
        String faint = HostHarness.run("battle faint p2a");
        // Both gains show up on the party original, though the battle only ever used the copy.
        assertTrue(own.getExperience() > experience && own.getEvs().total() > 0, own.getExperience() + " " + own.getEvs().total());
        // The copy's EV total stays 0, so the progress was passed on to the original and not kept
        // on the copy.
        assertEquals(0, copy.getEvs().total());
        // The replacement is announced on its first send-out.
        assertTrue(faint.contains("[Cal chat] [Randomizer] "), faint);

        HostHarness.run("battle end p1");
        // The same EVs object read during the battle no longer has all 252s once the battle has
        // ended, so those EVs last only for the battle.
        assertFalse(Stats.PERMANENT.stream().allMatch(stat -> shown.getOrDefault(stat) == 252));
        // A Pokemon entity left with the ended battle's tag is removed as soon as it loads.
        ServerPlayer cal = HostHarness.host().player("Cal");
        // A new entity for the copy carries the ended battle's tag, as one left behind in the
        // world would.
        PokemonEntity left = new PokemonEntity(cal.level(), copy);
        left.addTag(tag);
        cal.level().addFreshEntity(left);
        // addFreshEntity is the load point, and the entity is already removed when it returns.
        assertTrue(left.isRemoved());
    }
}
