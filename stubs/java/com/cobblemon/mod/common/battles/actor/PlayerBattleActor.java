// Stand-in for Cobblemon's PlayerBattleActor: a player in a battle. Their choices are what they typed
// (chooseMove / chooseSwitch, one per position, used at the next request for it); without one the battle
// uses its default (first usable move at the first foe, or the first healthy Pokemon).
package com.cobblemon.mod.common.battles.actor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.DefaultActionResponse;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.SwitchActionResponse;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Holds a player's typed battle choices. chooseMove and chooseSwitch check a move or switch for
 * the first living position that has no pending choice, and store it for that position.
 * requestChoice hands the stored choice for a position back to the battle if it is still valid.
 * When a switch is forced and that position has nothing stored, it takes a valid switch stored at
 * another position; otherwise it gives a DefaultActionResponse. Once every position holds a
 * choice, the next choice clears them all and starts again at the first position. In Cobblemon, a
 * player's choices arrive instead from the battle screen on the client, over the network.
 */
public class PlayerBattleActor extends BattleActor {
    private static final Logger LOGGER = LoggerFactory.getLogger("Cobblemon Battle");
    private final Map<ActiveBattlePokemon, ShowdownActionResponse> pending = new LinkedHashMap<>();

    public PlayerBattleActor(UUID uuid, List<BattlePokemon> pokemonList) {
        super(uuid, pokemonList);
    }

    @Override public Iterable<UUID> getPlayerUUIDs() { return List.of(getUuid()); }

    /** The player, when online on the server Cobblemon knows. */
    public ServerPlayer getPlayer() {
        MinecraftServer server = Cobblemon.INSTANCE.getServer();
        return server == null ? null : server.getPlayerList().getPlayer(getUuid());
    }

    @Override public LivingEntity getEntity() {
        return super.getEntity() != null ? super.getEntity() : getPlayer();
    }

    @Override public MutableComponent getName() {
        ServerPlayer player = getPlayer();
        return player != null ? Component.literal(player.getGameProfile().getName()) : Component.literal(getUuid().toString());
    }

    /**
     * Chooses move number moveNumber (from 1, moveset order) for the next position, at target: a position id such
     * as "p2a", a Pokemon's name, or null. Returns false (and logs why) when the choice is not allowed.
     */
    public synchronized boolean chooseMove(int moveNumber, String target) {
        ActiveBattlePokemon position = nextPosition();
        if (position == null || !position.isAlive()) {
            LOGGER.warn("{} has no Pokemon that can move", getName().getString());
            return false;
        }
        ShowdownMoveset moveset = getBattle().movesetFor(position);
        if (moveNumber < 1 || moveNumber > moveset.getMoves().size()) {
            LOGGER.warn("{}: {} has no move {}", getName().getString(), position, moveNumber);
            return false;
        }
        InBattleMove move = moveset.getMoves().get(moveNumber - 1);
        String targetPnx = target == null ? null : resolveTarget(target);
        if (target != null && targetPnx == null) {
            LOGGER.warn("{}: no battle position or Pokemon named {}", getName().getString(), target);
            return false;
        }
        MoveActionResponse response = new MoveActionResponse(move.getId(), targetPnx, null);
        if (!response.isValid(position, moveset, false)) {
            LOGGER.warn("{}: {} cannot use {}{}", getName().getString(), position, move.getMove(),
                    targetPnx == null ? " without a target" : " at " + targetPnx);
            return false;
        }
        pending.put(position, response);
        LOGGER.info("{} chose {} for {}", getName().getString(), response, position);
        return true;
    }

    /**
     * Chooses to send in Pokemon number partyNumber (from 1, in the player's battle team order) at the next
     * position; also used as the replacement when a position's Pokemon faints. Returns false when not allowed.
     */
    public synchronized boolean chooseSwitch(int partyNumber) {
        ActiveBattlePokemon position = nextPosition();
        if (position == null || partyNumber < 1 || partyNumber > getPokemonList().size()) {
            LOGGER.warn("{}: no Pokemon number {} to switch in", getName().getString(), partyNumber);
            return false;
        }
        SwitchActionResponse response = new SwitchActionResponse(getPokemonList().get(partyNumber - 1).getUuid());
        if (!response.isValid(position, null, true)) {
            LOGGER.warn("{}: {} cannot be switched in", getName().getString(), getPokemonList().get(partyNumber - 1));
            return false;
        }
        pending.put(position, response);
        LOGGER.info("{} chose to switch in {} at {}", getName().getString(), getPokemonList().get(partyNumber - 1), position);
        return true;
    }

    @Override public synchronized ShowdownActionResponse requestChoice(ActiveBattlePokemon active, ShowdownMoveset moveset, boolean forceSwitch) {
        ShowdownActionResponse choice = pending.remove(active);
        if (choice != null && choice.isValid(active, moveset, forceSwitch)) return choice;
        if (choice == null && forceSwitch) {
            for (Map.Entry<ActiveBattlePokemon, ShowdownActionResponse> entry : pending.entrySet()) {
                if (entry.getValue() instanceof SwitchActionResponse typed && typed.isValid(active, null, true)) {
                    pending.remove(entry.getKey());
                    return typed;
                }
            }
        }
        return new DefaultActionResponse();
    }

    private ActiveBattlePokemon nextPosition() {
        List<ActiveBattlePokemon> positions = getActivePokemon();
        for (ActiveBattlePokemon position : positions) {
            if (position.isAlive() && !pending.containsKey(position)) return position;
        }
        for (ActiveBattlePokemon position : positions) {
            if (!pending.containsKey(position)) return position;
        }
        pending.clear();
        return positions.isEmpty() ? null : positions.getFirst();
    }

    private String resolveTarget(String target) {
        for (ActiveBattlePokemon position : getBattle().getActivePokemon()) {
            if (position.getPNX().equalsIgnoreCase(target.trim())) return position.getPNX();
        }
        for (ActiveBattlePokemon position : getBattle().getActivePokemon()) {
            if (position.hasPokemon() && (position.getBattlePokemon().getName().getString().equalsIgnoreCase(target.trim())
                    || position.getBattlePokemon().getEffectedPokemon().getSpecies().getName().equalsIgnoreCase(target.trim()))) {
                return position.getPNX();
            }
        }
        return null;
    }
}
