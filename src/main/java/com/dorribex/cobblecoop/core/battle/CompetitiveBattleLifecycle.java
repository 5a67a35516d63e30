/*
 * Releases per-battle state held by CoordinatedBattleAI and IllegalTrainerEvBattlePatch once a
 * battle is over. Victory and flee events drop the finished battle at once. A server tick counter
 * also prunes any entries whose battle id no longer resolves in the battle registry. When the
 * server stops, the coordinated AI state is cleared.
 */
package com.dorribex.cobblecoop.core.battle;

import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.dorribex.cobblecoop.core.IllegalTrainerEvBattlePatch;
import com.dorribex.cobblecoop.platform.CoopPlatforms;

public final class CompetitiveBattleLifecycle {
    private static final int PRUNE_INTERVAL_TICKS = 200;
    /**
     * Only the tick callback touches this counter, and it resets to zero after each prune, so
     * pruning runs every 200th server tick.
     */
    private static int ticks;

    private CompetitiveBattleLifecycle() {
    }

    public static void register() {
        CobblemonEvents.BATTLE_VICTORY.subscribe(event -> {
            CoordinatedBattleAI.forgetBattle(event.getBattle().getBattleId());
            IllegalTrainerEvBattlePatch.forgetBattle(event.getBattle());
        });
        CobblemonEvents.BATTLE_FLED.subscribe(event -> {
            CoordinatedBattleAI.forgetBattle(event.getBattle().getBattleId());
            IllegalTrainerEvBattlePatch.forgetBattle(event.getBattle());
        });
        CoopPlatforms.get().registerServerTick(server -> {
            ticks++;
            if (ticks < PRUNE_INTERVAL_TICKS) {
                return;
            }
            ticks = 0;
            CoordinatedBattleAI.retainBattleState(battleId -> BattleRegistry.getBattle(battleId) != null);
            IllegalTrainerEvBattlePatch.retainBattles(battleId -> BattleRegistry.getBattle(battleId) != null);
        });
        CoopPlatforms.get().registerServerStopping(server -> CoordinatedBattleAI.clearBattleState());
    }
}
