/*
 * Wires up the mod's server-side pieces by calling each subsystem's static register method once,
 * in a fixed sequence, from this single public entry point.
 */
package com.dorribex.cobblecoop.core;

import com.dorribex.cobblecoop.core.battle.CompetitiveBattleLifecycle;

public final class CobbleCoopCore {
    private CobbleCoopCore() {}

    public static void register() {
        CompetitiveContentCatalog.register();
        CompetitiveBattleLifecycle.register();
        CoopBattleProgress.register();
        IllegalTrainerEvBattlePatch.register();
        RandomizerBattleMessages.register();
        CoopBattleEntities.register();
        CoopCleanup.register();
        CoopTrainerHold.register();
        CoopSessionManager.register();
        CoopServer.register();
        CobbleCoopCommands.register();
    }
}
