/*
 * Launches boss battles against Ace Trainer Kai at COMPETITIVE AI with Mega Showdown present,
 * reads the Showdown log the harness returns, and counts gimmick lines and Protect streaks in it.
 * launchAgainstKai runs LaunchLines.kaiAtCompetitive and returns the host's live battle, which the
 * later tests inspect directly. The last test calls SafeBattleChoice with made up movesets to
 * check its fallbacks and checks the counts returned by AiChoiceRequestGuard.record. Each test
 * ends its battle with "battle end p1".
 */
package com.dorribex.cobblecoop.core.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.MoveTarget;
import com.cobblemon.mod.common.battles.PassActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.SwitchActionResponse;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.core.LaunchLines;
import com.github.yajatkaul.mega_showdown.utils.GlowHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.host.HostHarness;

/** The trainers' AI at COMPETITIVE with Mega Showdown present: gimmicks, Protect chains, legality guards. */
class CompetitiveAiTest {
    /**
     * The parties are created at the given level, so every Pokemon in the battle starts near that
     * level.
     */
    static PokemonBattle launchAgainstKai(String host, String guest, int level) {
        HostHarness.run(LaunchLines.kaiAtCompetitive(host, guest, level));
        return BattleRegistry.getBattleByParticipatingPlayer(HostHarness.host().player(host));
    }

    @Test
    void competitiveAiSpendsMegaZPowerAndGmaxOnceEachAndOwnerlessPokemonDoNotGlow() {
        PokemonBattle battle = launchAgainstKai("Gus", "Hal", 30);
        String turns = HostHarness.run("battle", "battle");
        // The entity is read before the faint below, while Charizard is still out.
        PokemonEntity charizard = battle.getSide2().getActors()[0].getPokemonList().getFirst().getEntity();
        turns += HostHarness.run("battle faint p2a", "battle", "battle");
        for (String line : List.of("|-start|p2a: Charizard|Dynamax", "|move|p2a: Charizard|G-Max Wildfire|",
                "|-zpower|p2b: Mew", "|move|p2b: Mew|Genesis Supernova|", "|detailschange|p2a: Gengar|Gengar-Mega")) {
            // Splitting with limit -1 keeps trailing empty parts, so the count is parts minus one:
            // "x|A|y|A|" split on "|A|" gives three parts, two matches; Pattern.quote escapes the
            // "|" characters.
            assertEquals(1, turns.split(Pattern.quote(line), -1).length - 1, line + "\n" + turns);
        }
        // Mega Showdown makes a Dynamaxed Pokemon glow; the trainer's copy has no owner and is skipped.
        assertFalse(charizard.hasGlowingTag());
        ServerPlayer gus = HostHarness.host().player("Gus");
        Pokemon owned = Cobblemon.INSTANCE.getStorage().getParty(gus).toList().getFirst();
        PokemonEntity ownedEntity = new PokemonEntity(gus.level(), owned);
        // Same species and data, but the cloned copy is the one that stays dark below, while the
        // party original glows.
        PokemonEntity ownerless = new PokemonEntity(gus.level(), owned.clone(true, null));
        GlowHandler.applyDynamaxGlow(ownedEntity);
        GlowHandler.applyDynamaxGlow(ownerless);
        assertTrue(ownedEntity.hasGlowingTag());
        assertFalse(ownerless.hasGlowingTag());
        HostHarness.run("battle end p1");
    }

    @Test
    void competitiveAiNeverProtectsThreeTurnsRunning() {
        launchAgainstKai("Ida", "Jon", 50);
        // Splitting on "|turn|" puts each turn's log lines in their own chunk.
        String[] turns = HostHarness.run("battle", "battle", "battle", "battle", "battle", "battle").split("\\|turn\\|");
        Map<String, Integer> streaks = new HashMap<>();
        // Group 1 captures slot and name, for example "p2a: Charizard", so each trainer slot has
        // its own streak.
        Pattern protect = Pattern.compile("\\|move\\|(p2[ab]: \\w+)\\|Protect\\|");
        for (String turn : turns) {
            Map<String, Integer> next = new HashMap<>();
            for (Matcher matcher = protect.matcher(turn); matcher.find(); ) {
                // A streak only grows if the same slot also protected in the previous turn;
                // protecting on turns 1 and 2 gives 2, and a third would make 3 and fail.
                next.put(matcher.group(1), streaks.getOrDefault(matcher.group(1), 0) + 1);
            }
            // The old map is replaced, so any slot that did not protect this turn starts again
            // from 0.
            streaks = next;
            assertTrue(streaks.values().stream().allMatch(streak -> streak < 3), String.join("|turn|", turns));
        }
        HostHarness.run("battle end p1");
    }

    @Test
    void legalityGuardsFallBackToLegalChoicesAndCountRepeatedRequests() {
        PokemonBattle battle = launchAgainstKai("Kim", "Lea", 30);
        ActiveBattlePokemon active = battle.getSide2().getActivePokemon().getFirst();
        // Full PP, no PP left, and a Protect that must be used, as the variable names and comments
        // below state.
        InBattleMove usable = new InBattleMove("flamethrower", "Flamethrower", 10, 15, MoveTarget.normal, false);
        InBattleMove spent = new InBattleMove("airslash", "Air Slash", 0, 15, MoveTarget.normal, false);
        InBattleMove locked = new InBattleMove("protect", "Protect", 0, 0, MoveTarget.self, false);
        // A forced request switches in the first healthy bench Pokemon (Gengar, second in Kai's first half).
        var replacement = assertInstanceOf(SwitchActionResponse.class, SafeBattleChoice.choose(active, null, true));
        assertEquals(active.getActor().getPokemonList().get(1).getUuid(), replacement.getNewPokemonId());
        // Not forced and no moveset gives the shared PassActionResponse instance.
        assertSame(PassActionResponse.INSTANCE, SafeBattleChoice.choose(active, null, false));
        // A move that must be used wins; with no usable move at all, Struggle is chosen.
        assertEquals("protect", ((MoveActionResponse) SafeBattleChoice.choose(active,
                new ShowdownMoveset(List.of(usable, locked), List.of(), false, null, null, null), false)).getMoveName());
        assertEquals("struggle", ((MoveActionResponse) SafeBattleChoice.choose(active,
                new ShowdownMoveset(List.of(spent), List.of(), false, null, null, null), false)).getMoveName());

        UUID id = UUID.randomUUID();
        UUID actor = active.getActor().getUuid();
        // Counts are per battle id, request number, actor and slot; the same request recorded
        // twice gives 1 and then 2.
        assertEquals(1, AiChoiceRequestGuard.record(id, 3, actor, "p2a", false));
        assertEquals(2, AiChoiceRequestGuard.record(id, 3, actor, "p2a", false));
        // Passing true resets the count to 1, and a new request number 4 also starts at 1.
        assertEquals(1, AiChoiceRequestGuard.record(id, 3, actor, "p2a", true));
        assertEquals(1, AiChoiceRequestGuard.record(id, 4, actor, "p2a", false));
        // forget drops the battle id, so the same request counts from 1 again.
        AiChoiceRequestGuard.forget(id);
        assertEquals(1, AiChoiceRequestGuard.record(id, 3, actor, "p2a", false));
        HostHarness.run("battle end p1");
    }
}
