// Stand-in for Mega Showdown's part in Cobblemon battles: from its data it offers Mega Evolution to the holder of a
// fitting mega stone, Z-Power (with the Z-move of each slot) to the holder of a fitting Z-Crystal, and the G-Max move
// to a Dynamax-capable Pokemon with the G-Max factor; when a Pokemon Dynamaxes, its entity glows.
package com.github.yajatkaul.mega_showdown.gimmick;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.battles.InBattleGimmickMove;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.ShowdownMoveset.Gimmick;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.github.yajatkaul.mega_showdown.api.codec.ZCrystal;
import com.github.yajatkaul.mega_showdown.datapack.MegaShowdownDatapackRegister;
import com.github.yajatkaul.mega_showdown.neoforge.datapack.showdown.HeldItems;
import com.github.yajatkaul.mega_showdown.utils.GlowHandler;
import com.github.yajatkaul.mega_showdown.utils.RegistryLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BattleGimmicks implements PokemonBattle.GimmickHook {
    @Override
    public Map<Gimmick, List<InBattleGimmickMove>> offer(BattlePokemon battlePokemon, List<InBattleMove> moves) {
        Pokemon pokemon = battlePokemon.getEffectedPokemon();
        Map<Gimmick, List<InBattleGimmickMove>> offered = new EnumMap<>(Gimmick.class);
        MegaGimmick mega = RegistryLocator.getComponent(MegaGimmick.class, pokemon.heldItem());
        if (mega != null && mega.aspect_conditions().validate_apply(pokemon)
                && mega.pokemons().stream().anyMatch(name -> id(name).equals(id(pokemon.getSpecies().getName())))) {
            offered.put(Gimmick.MEGA_EVOLUTION, List.of());
        }
        ZCrystal crystal = RegistryLocator.getComponent(ZCrystal.class, pokemon.heldItem());
        if (crystal != null) {
            List<InBattleGimmickMove> zMoves = zMoves(pokemon, moves, crystal.showdown_item_id());
            if (zMoves.stream().anyMatch(move -> move != null)) offered.put(Gimmick.Z_POWER, zMoves);
        }
        if (battlePokemon.getGimmicks().contains(Gimmick.DYNAMAX) && pokemon.getGmaxFactor()
                && MegaShowdownDatapackRegister.GMAX_REGISTRY != null) {
            for (MaxGimmick gmax : MegaShowdownDatapackRegister.GMAX_REGISTRY) {
                if (id(gmax.pokemonShowdownId()).equals(pokemon.getSpecies().showdownId())
                        && gmax.aspectConditions().validate_apply(pokemon)) {
                    offered.put(Gimmick.DYNAMAX, gmaxMoves(moves, gmax.gmaxMove()));
                    break;
                }
            }
        }
        return offered;
    }

    @Override
    public void used(BattlePokemon pokemon, Gimmick gimmick) {
        if (gimmick == Gimmick.DYNAMAX) GlowHandler.applyDynamaxGlow(pokemon.getEntity());
    }

    /** Per slot: the crystal's signature Z-move for its user's base move, or the type's Z-move (Z-status for status moves). */
    private static List<InBattleGimmickMove> zMoves(Pokemon pokemon, List<InBattleMove> moves, String crystalId) {
        String item = HeldItems.INSTANCE.getHeldItemsScripts().getOrDefault(id(crystalId), "");
        String signature = field(item, "zMove");
        String from = field(item, "zMoveFrom");
        String type = field(item, "zMoveType");
        Matcher users = Pattern.compile("itemUser:\\s*\\[([^\\]]*)]").matcher(item);
        boolean user = !users.find() || Arrays.stream(users.group(1).split(","))
                .anyMatch(name -> id(name).equals(id(pokemon.getSpecies().getName())));
        List<InBattleGimmickMove> result = new ArrayList<>();
        for (InBattleMove move : moves) {
            MoveTemplate template = Moves.getByName(move.getId());
            String zMove = null;
            if (template != null && from != null && signature != null) {
                if (user && id(from).equals(id(template.getName()))) zMove = signature;
            } else if (template != null && type != null && id(type).equals(template.getElementalType().showdownId())) {
                zMove = template.getPower() > 0 ? typeZMove(crystalId) : "Z-" + template.getDisplayName().getString();
            }
            result.add(zMove == null ? null : new InBattleGimmickMove(zMove, !move.canBeUsed()));
        }
        return result;
    }

    /** The damaging Z-move of a type crystal: the move script whose isZ names it. */
    private static String typeZMove(String crystalId) {
        for (String script : movesScripts().values()) {
            if (id(crystalId).equals(id(field(script, "isZ")))) return field(script, "name");
        }
        return null;
    }

    /** Per slot: the G-Max move for damaging moves of its type, else null (the Max move stays). */
    private static List<InBattleGimmickMove> gmaxMoves(List<InBattleMove> moves, String gmaxMove) {
        String type = field(movesScripts().getOrDefault(id(gmaxMove), ""), "type");
        List<InBattleGimmickMove> result = new ArrayList<>();
        for (InBattleMove move : moves) {
            MoveTemplate template = Moves.getByName(move.getId());
            boolean turns = template != null && template.getPower() > 0 && type != null
                    && id(type).equals(template.getElementalType().showdownId());
            result.add(turns ? new InBattleGimmickMove(id(gmaxMove), !move.canBeUsed()) : null);
        }
        return result;
    }

    private static Map<String, String> movesScripts() {
        return com.github.yajatkaul.mega_showdown.neoforge.datapack.showdown.Moves.INSTANCE.getMoveScripts();
    }

    /** A string field of a Showdown object literal ("name: \"Fire\"" or 'name'), or null. */
    private static String field(String script, String name) {
        Matcher matcher = Pattern.compile("\\b" + name + ":\\s*[\"']([^\"']+)[\"']").matcher(script);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String id(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
