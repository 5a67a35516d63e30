// Stand-in for Cobblemon's BattleRegistry: starts battles (posting BATTLE_STARTED_PRE, which may cancel the start)
// and keeps the running ones, found by id or by a participating player.
package com.cobblemon.mod.common.battles;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleStartedPreEvent;

import net.minecraft.server.level.ServerPlayer;

public final class BattleRegistry {
    public static final BattleRegistry INSTANCE = new BattleRegistry();
    private static final Logger LOGGER = LoggerFactory.getLogger("Cobblemon Battle");
    private static final Map<UUID, PokemonBattle> BATTLES = new ConcurrentHashMap<>();

    private BattleRegistry() {}

    /**
     * Builds the battle, posts BATTLE_STARTED_PRE and, unless a subscriber canceled it, registers and starts it
     * (team lines, leads sent out, turn 1). Returns the battle, or null when canceled or a player is already
     * in another battle.
     */
    public static PokemonBattle startBattle(BattleFormat format, BattleSide side1, BattleSide side2) {
        for (BattleSide side : List.of(side1, side2)) {
            for (BattleActor actor : side.getActors()) {
                for (UUID player : actor.getPlayerUUIDs()) {
                    if (getBattleByParticipatingPlayerId(player) != null) {
                        LOGGER.warn("Cannot start a battle: {} is already in one", actor.getName().getString());
                        return null;
                    }
                }
            }
        }
        PokemonBattle battle = new PokemonBattle(format, side1, side2);
        BattleStartedPreEvent event = CobblemonEvents.BATTLE_STARTED_PRE.post(new BattleStartedPreEvent(battle));
        if (event.isCanceled()) {
            LOGGER.info("Battle {} was canceled before it started", battle.getBattleId());
            return null;
        }
        BATTLES.put(battle.getBattleId(), battle);
        battle.start();
        return battle;
    }

    public static PokemonBattle getBattle(UUID battleId) { return battleId == null ? null : BATTLES.get(battleId); }

    public static PokemonBattle getBattleByParticipatingPlayer(ServerPlayer player) {
        return player == null ? null : getBattleByParticipatingPlayerId(player.getUUID());
    }

    public static PokemonBattle getBattleByParticipatingPlayerId(UUID playerId) {
        for (PokemonBattle battle : BATTLES.values()) {
            if (!battle.getEnded() && battle.getActor(playerId) != null) return battle;
        }
        return null;
    }

    public static Collection<PokemonBattle> getBattles() { return List.copyOf(BATTLES.values()); }

    /** Forgets an ended battle (PokemonBattle calls this when it ends). */
    public static void closeBattle(PokemonBattle battle) { BATTLES.remove(battle.getBattleId()); }
}
