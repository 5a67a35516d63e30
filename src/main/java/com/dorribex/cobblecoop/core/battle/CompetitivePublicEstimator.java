/*
 * Builds estimates from what the battle has publicly revealed, falling back to species data and
 * reference moves where information is missing. Each query reads the shared public battle state
 * for the Pokémon's battle and slot; damage queries pass the real ability for one side and only
 * the revealed ability for the other. speed can instead read exact data for a Pokémon whose real
 * stats are available. Null or empty battlers yield NONE, empty lists, empty optionals or 0.0.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/** Damage, move and speed estimates built from publicly revealed battle information. */
final class CompetitivePublicEstimator {
    private CompetitivePublicEstimator() {}

    /**
     * Scores one of our own attacks: the actor's real ability against the target's revealed
     * ability, or an empty name when none is known, with the target typed from public information.
     */
    static CompetitiveDamageEstimator.Estimate ownAttack(
            ActiveBattlePokemon actor, ActiveBattlePokemon target, MoveTemplate move) {
        if (actor == null || target == null || !actor.hasPokemon() || !target.hasPokemon()) {
            return CompetitiveDamageEstimator.Estimate.NONE;
        }
        PublicBattleState state = CompetitiveBattleKnowledge.state(actor.getBattle());
        return CompetitiveDamageEstimator.estimatePublic(
                actor.getBattlePokemon(), target.getBattlePokemon(), move, types(target), true, false,
                actor.getBattlePokemon().getEffectedPokemon().getAbility().getName(),
                state.knownAbility(target.getPNX()).orElse(""));
    }

    /**
     * Mirror of ownAttack with the two flags swapped: the attacker's ability comes from public
     * knowledge and the defender's from its real data.
     */
    static CompetitiveDamageEstimator.Estimate opponentAttack(
            ActiveBattlePokemon attacker, ActiveBattlePokemon defender, MoveTemplate move) {
        if (attacker == null || defender == null || !attacker.hasPokemon() || !defender.hasPokemon()) {
            return CompetitiveDamageEstimator.Estimate.NONE;
        }
        PublicBattleState state = CompetitiveBattleKnowledge.state(attacker.getBattle());
        return CompetitiveDamageEstimator.estimatePublic(
                attacker.getBattlePokemon(), defender.getBattlePokemon(), move, types(defender), false, true,
                state.knownAbility(attacker.getPNX()).orElse(""),
                defender.getBattlePokemon().getEffectedPokemon().getAbility().getName());
    }

    /**
     * Lists revealed damaging moves, then, while fewer than four moves of any kind are known, adds
     * a reference attack for each public type. Physical references apply when the profile's attack
     * is at least its special attack or when no profile exists; a physical attacker typed fire and
     * flying with two known moves gains firepunch and drillpeck. The set drops repeats, so a
     * revealed reference is listed once.
     */
    static List<MoveTemplate> publicThreatMoves(ActiveBattlePokemon pokemon) {
        if (pokemon == null || !pokemon.hasPokemon()) return List.of();
        PublicBattleState state = CompetitiveBattleKnowledge.state(pokemon.getBattle());
        Set<MoveTemplate> moves = new LinkedHashSet<>();
        for (String id : state.knownMoves(pokemon.getPNX())) {
            MoveTemplate template = Moves.getByName(id);
            if (template != null && template.getPower() > 0.0) moves.add(template);
        }
        Map<String, String> reference = publicProfile(pokemon).map(profile -> profile.attack() >= profile.specialAttack()).orElse(true)
                ? PHYSICAL_REFERENCE : SPECIAL_REFERENCE;
        // With fewer than four revealed moves, assume a reference attack for each of its types.
        if (state.knownMoves(pokemon.getPNX()).size() < 4) {
            for (String type : types(pokemon)) {
                // Only lookups that resolve to a move are added.
                MoveTemplate move = Moves.getByName(reference.getOrDefault(type, ""));
                if (move != null) moves.add(move);
            }
        }
        return List.copyOf(moves);
    }

    /**
     * Revealed moves with no base power, in the order the public state returns them; unlike
     * publicThreatMoves, no reference moves are guessed.
     */
    static List<MoveTemplate> publicSupportMoves(ActiveBattlePokemon pokemon) {
        if (pokemon == null || !pokemon.hasPokemon()) return List.of();
        PublicBattleState state = CompetitiveBattleKnowledge.state(pokemon.getBattle());
        List<MoveTemplate> moves = new ArrayList<>();
        for (String id : state.knownMoves(pokemon.getPNX())) {
            MoveTemplate move = Moves.getByName(id);
            if (move != null && move.getPower() <= 0.0) moves.add(move);
        }
        return List.copyOf(moves);
    }

    /**
     * A known Tera type replaces the species typing with that single type; without either, the
     * list is empty.
     */
    static List<String> types(ActiveBattlePokemon pokemon) {
        if (pokemon == null || !pokemon.hasPokemon()) return List.of();
        Optional<String> tera = CompetitiveBattleKnowledge.state(pokemon.getBattle()).teraType(pokemon.getPNX());
        return tera.map(List::of)
                .orElseGet(() -> publicProfile(pokemon).map(CompetitivePublicSpecies.Profile::types).orElse(List.of()));
    }

    /**
     * Multiplies a base value by the speed stage multiplier, doubles it under the side's Tailwind,
     * multiplies by 1.5 for Choice Scarf and doubles again for a matching weather speed ability;
     * base 100 with Tailwind and Scarf gives 300. Exact mode reads the real speed, item and
     * ability; public mode uses the profile's speed value, 1 when unresolved, and only the
     * revealed item and ability.
     */
    static double speed(ActiveBattlePokemon pokemon, boolean exact) {
        if (pokemon == null || !pokemon.hasPokemon()) return 0.0;
        Pokemon effected = pokemon.getBattlePokemon().getEffectedPokemon();
        double base = exact ? effected.getSpeed()
                : publicProfile(pokemon).map(CompetitivePublicSpecies.Profile::speed).orElse(1);
        double speed = base * CompetitiveBattleMath.stageMultiplier(
                pokemon.getBattlePokemon().getStatChanges().getOrDefault(Stats.SPEED, 0));
        PublicBattleState state = CompetitiveBattleKnowledge.state(pokemon.getBattle());
        String side = BattleSlotId.sideOf(pokemon.getPNX());
        if (state.sideActive(side, BattleEffect.TAILWIND)) speed *= 2.0;
        if ("choicescarf".equals(exact ? exactItem(effected) : DoublesMoveRoles.normalize(state.knownItem(pokemon.getPNX()).orElse("")))) {
            speed *= 1.5;
        }
        String ability = DoublesMoveRoles.normalize(exact ? effected.getAbility().getName()
                : state.knownAbility(pokemon.getPNX()).orElse(""));
        if (("swiftswim".equals(ability) && state.fieldActive(BattleEffect.WEATHER_RAIN))
                || ("chlorophyll".equals(ability) && state.fieldActive(BattleEffect.WEATHER_SUN))
                || ("sandrush".equals(ability) && state.fieldActive(BattleEffect.WEATHER_SAND))
                || ("slushrush".equals(ability) && (state.fieldActive(BattleEffect.WEATHER_SNOW)
                || state.fieldActive(BattleEffect.WEATHER_HAIL)))) speed *= 2.0;
        return speed;
    }

    /**
     * Empty until the slot's species is publicly known and resolves in the species table.
     */
    static Optional<CompetitivePublicSpecies.Profile> publicProfile(ActiveBattlePokemon pokemon) {
        if (pokemon == null || !pokemon.hasPokemon()) return Optional.empty();
        return CompetitiveBattleKnowledge.state(pokemon.getBattle()).publicActive(pokemon.getPNX())
                .flatMap(CompetitivePublicSpecies::resolve);
    }

    /**
     * Item identity is the registry path, normalized like the public item names so both modes
     * compare against the same string.
     */
    private static String exactItem(Pokemon pokemon) {
        ItemStack stack = pokemon.heldItem();
        return stack.isEmpty() ? "" : DoublesMoveRoles.normalize(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
    }

    /**
     * One fallback move per type, keyed by lowercase type name; this table serves physical
     * attackers and the next serves special ones.
     */
    private static final Map<String, String> PHYSICAL_REFERENCE = Map.ofEntries(
            Map.entry("normal", "bodyslam"), Map.entry("fire", "firepunch"), Map.entry("water", "liquidation"),
            Map.entry("electric", "thunderpunch"), Map.entry("grass", "seedbomb"), Map.entry("ice", "icepunch"),
            Map.entry("fighting", "brickbreak"), Map.entry("poison", "poisonjab"), Map.entry("ground", "stompingtantrum"),
            Map.entry("flying", "drillpeck"), Map.entry("psychic", "zenheadbutt"), Map.entry("bug", "xscissor"),
            Map.entry("rock", "rockslide"), Map.entry("ghost", "shadowclaw"), Map.entry("dragon", "dragonclaw"),
            Map.entry("dark", "crunch"), Map.entry("steel", "ironhead"), Map.entry("fairy", "playrough"));

    private static final Map<String, String> SPECIAL_REFERENCE = Map.ofEntries(
            Map.entry("normal", "hypervoice"), Map.entry("fire", "flamethrower"), Map.entry("water", "surf"),
            Map.entry("electric", "thunderbolt"), Map.entry("grass", "energyball"), Map.entry("ice", "icebeam"),
            Map.entry("fighting", "aurasphere"), Map.entry("poison", "sludgebomb"), Map.entry("ground", "earthpower"),
            Map.entry("flying", "airslash"), Map.entry("psychic", "psychic"), Map.entry("bug", "bugbuzz"),
            Map.entry("rock", "powergem"), Map.entry("ghost", "shadowball"), Map.entry("dragon", "dragonpulse"),
            Map.entry("dark", "darkpulse"), Map.entry("steel", "flashcannon"), Map.entry("fairy", "moonblast"));
}
