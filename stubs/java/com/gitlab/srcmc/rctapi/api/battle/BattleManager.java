// Stand-in for the RCT API's BattleManager: starts RCT battles as Cobblemon battles (players act with their teams, NPC trainers through their battle AI with their team and gimmicks), keeps them while they run and ends them on request.
package com.gitlab.srcmc.rctapi.api.battle;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.TrainerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.models.Gimmicks;
import com.gitlab.srcmc.rctapi.api.trainer.Trainer;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

import net.minecraft.world.entity.LivingEntity;

public final class BattleManager {
    private final BattleRules defaultRules = new BattleRules.Builder().build();
    private final Map<UUID, BattleState> battles = new ConcurrentHashMap<>();

    public BattleRules getDefaultRules() { return defaultRules; }

    /**
     * Starts a battle of the initiator side against the trainer side in the given format and
     * returns its id, or null when Cobblemon did not start it (a player already battling, or a
     * canceled start). Player Pokemon are healed first when the rules say so. When the format
     * adjusts levels, each side fights with copies at that level if the rules adjust that side.
     * NPC teams are healed again once the battle is over.
     */
    public UUID startBattle(List<Trainer> initiatorSide, List<Trainer> trainerSide, BattleFormatProvider format,
            BattleRules rules) {
        BattleRules applied = rules == null ? defaultRules : rules;
        com.cobblemon.mod.common.battles.BattleFormat requested = format.getCobblemonBattleFormat();
        int adjustLevel = requested.getAdjustLevel();
        // RCT applies the level adjustment per side itself, so Cobblemon gets the format without it.
        com.cobblemon.mod.common.battles.BattleFormat cobblemonFormat = adjustLevel > 0
                ? requested.copy(requested.getMod(), requested.getBattleType(), requested.getRuleSet(), requested.getGen(), -1)
                : requested;

        BattleSide side1 = new BattleSide(actors(initiatorSide, applied, adjustLevel));
        BattleSide side2 = new BattleSide(actors(trainerSide, applied, adjustLevel));
        PokemonBattle battle = BattleRegistry.startBattle(cobblemonFormat, side1, side2);
        if (battle == null) return null;

        BattleState state = new BattleState(battle, initiatorSide, trainerSide);
        battles.put(battle.getBattleId(), state);
        battle.getOnEndHandlers().add(ended -> {
            battles.remove(ended.getBattleId());
            healNpcTeams(state);
            return Unit.INSTANCE;
        });
        return battle.getBattleId();
    }

    /** The running RCT battle with this id, or null once it ended or was never an RCT battle. */
    public BattleState getState(UUID battleId) {
        BattleState state = battleId == null ? null : battles.get(battleId);
        if (state != null && (state.getBattle().getEnded() || BattleRegistry.getBattle(battleId) == null)) {
            battles.remove(battleId);
            return null;
        }
        return state;
    }

    /**
     * Ends a running RCT battle without a result. Returns false when there is no such running
     * battle. forced: end it even while a turn is being decided (the stand-in battle has no
     * such state, so both end it at once).
     */
    public boolean end(UUID battleId, boolean forced) {
        BattleState state = getState(battleId);
        if (state == null) return false;
        state.getBattle().stop();
        battles.remove(battleId);
        return true;
    }

    private static BattleActor[] actors(List<Trainer> trainers, BattleRules rules, int adjustLevel) {
        List<BattleActor> actors = new ArrayList<>();
        for (Trainer trainer : trainers) {
            if (trainer instanceof TrainerPlayer player) {
                if (rules.getHealPlayers()) {
                    for (Pokemon pokemon : player.getTeam()) if (pokemon != null) pokemon.heal();
                }
                List<BattlePokemon> team = team(player.getTeam(), rules.getAdjustPlayerLevels() ? adjustLevel : -1, player.getEntity());
                PlayerBattleActor actor = new PlayerBattleActor(player.getPlayer().getUUID(), team);
                actor.setEntity(player.getEntity());
                actors.add(actor);
            } else if (trainer instanceof TrainerNPC npc) {
                LivingEntity entity = npc.getEntity();
                List<BattlePokemon> team = team(npc.getTeam(), rules.getAdjustNPCLevels() ? adjustLevel : -1, entity);
                for (BattlePokemon pokemon : team) applyGimmicks(pokemon, npc.getGimmicks().of(pokemon.getOriginalPokemon()));
                TrainerBattleActor actor = new TrainerBattleActor(npc.getName().getComponent().getString(),
                        entity != null ? entity.getUUID() : UUID.randomUUID(), team, npc.getBattleAI());
                actor.setEntity(entity);
                actors.add(actor);
            } else {
                throw new IllegalArgumentException("Unsupported trainer type " + trainer.getClass().getName());
            }
        }
        return actors.toArray(new BattleActor[0]);
    }

    /** The team's battle Pokemon; with a level adjustment the battle uses copies at that level. */
    private static List<BattlePokemon> team(Pokemon[] pokemon, int adjustLevel, LivingEntity entity) {
        List<BattlePokemon> team = new ArrayList<>();
        if (pokemon == null) return team;
        for (Pokemon member : pokemon) {
            if (member == null) continue;
            if (adjustLevel > 0) {
                Pokemon copy = member.clone(true, entity == null ? null : entity.level().registryAccess());
                copy.setLevel(adjustLevel);
                copy.heal();
                team.add(new BattlePokemon(member, copy));
            } else {
                team.add(new BattlePokemon(member));
            }
        }
        return team;
    }

    /** The gimmicks RCT trainer data grants: Terastallization with its type, and Dynamax (G-Max: with the G-Max factor). */
    private static void applyGimmicks(BattlePokemon pokemon, Gimmicks gimmicks) {
        if (gimmicks == null) return;
        if (gimmicks.tera() != null && !gimmicks.tera().isBlank()) {
            pokemon.setTeraType(gimmicks.tera());
            pokemon.getGimmicks().add(ShowdownMoveset.Gimmick.TERASTALLIZATION);
        }
        if (gimmicks.dynamax() || gimmicks.gmax()) pokemon.getGimmicks().add(ShowdownMoveset.Gimmick.DYNAMAX);
        if (gimmicks.gmax()) pokemon.getEffectedPokemon().setGmaxFactor(true);
    }

    private static void healNpcTeams(BattleState state) {
        for (Trainer trainer : state.getTrainerSide()) heal(trainer);
        for (Trainer trainer : state.getInitiatorSide()) heal(trainer);
    }

    private static void heal(Trainer trainer) {
        if (!(trainer instanceof TrainerNPC npc)) return;
        for (Pokemon pokemon : npc.getTeam()) if (pokemon != null) pokemon.heal();
    }
}
