/*
 * Reads the tera type and the dynamax and gmax flags that an RCT trainer assigns to one of its
 * Pokémon. Missing data, a null entry, or a failure while reading all yield empty gimmicks: a
 * blank tera type and both flags false. Warnings go through a shared concurrent key set, so each
 * kind is logged at most once per process.
 */
package com.dorribex.cobblecoop.compat.rct;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.CobbleCoop;
import com.gitlab.srcmc.rctapi.api.models.Gimmicks;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class RctBattleData {
    /**
     * Keys of warnings already logged. The concurrent set keeps the once-only rule when several
     * threads warn at the same time.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private RctBattleData() {
    }

    public static Gimmicks gimmicks(TrainerNPC npc, Pokemon pokemon) {
        if (npc == null || pokemon == null || npc.getGimmicks() == null) {
            warnOnce("missing-gimmicks", "RCT returned no gimmick map; standard mechanics will be used.");
            return emptyGimmicks();
        }

        // Catching LinkageError as well means an incompatible RCT API falls back to standard
        // mechanics instead of crashing the battle.
        try {
            var value = npc.getGimmicks().of(pokemon);
            if (value == null) {
                return emptyGimmicks();
            }

            // A null tera becomes "", the same value that emptyGimmicks uses, so callers never see
            // a null tera type.
            return new Gimmicks(
                    value.tera() == null ? "" : value.tera(),
                    value.dynamax(),
                    value.gmax()
            );
        } catch (LinkageError | RuntimeException exception) {
            warnOnce("gimmicks-error", "RCT gimmick data could not be read; standard mechanics will be used.", exception);
            return emptyGimmicks();
        }
    }

    private static Gimmicks emptyGimmicks() {
        return new Gimmicks("", false, false);
    }

    private static void warnOnce(String key, String message) {
        if (WARNED.add(key)) {
            CobbleCoop.LOGGER.warn(message);
        }
    }

    private static void warnOnce(String key, String message, Throwable throwable) {
        if (WARNED.add(key)) {
            CobbleCoop.LOGGER.warn(message, throwable);
        }
    }
}
