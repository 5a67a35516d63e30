/*
 * Runs a fixed chain of eligibility checks and returns the first denial found, or the shared
 * allowed result. Direct battles pass vanilla=true, which applies every rule with the RCT
 * defaults. Ally checks pass vanilla=false, so each policy flag can turn its rule off, and they
 * add a level-gap limit relative to the trainer.
 */
package com.dorribex.cobblecoop.core.battle;

import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.core.model.AllyEligibilityPolicy;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctmod.ModCommon;
import com.gitlab.srcmc.rctmod.api.RCTMod;
import com.gitlab.srcmc.rctmod.api.data.pack.TrainerMobData;
import com.gitlab.srcmc.rctmod.api.data.save.TrainerPlayerData;
import com.gitlab.srcmc.rctmod.api.service.TrainerManager;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Checks whether a player may battle an RCT trainer, either directly or as an ally. Each denial
 * carries a fingerprint and a translatable reason. The required-series check is looked up
 * reflectively and is skipped when it is unavailable.
 */
public final class BattleEligibility {
    /**
     * Resolved once when the class loads; null means the running RCT build has no such method, and
     * the series requirement is then skipped.
     */
    private static final Method MISSING_SERIES_METHOD = findMissingSeriesMethod();
    /**
     * Shared flag so that only the first reflective failure is logged.
     */
    private static final AtomicBoolean MISSING_SERIES_WARNING = new AtomicBoolean();

    public record Result(boolean allowed, String fingerprint, Component reason) {
        /**
         * Single shared instance with an empty fingerprint and an empty reason, returned whenever
         * every check passes.
         */
        private static final Result ALLOWED = new Result(true, "", Component.empty());
    }

    private BattleEligibility() {}

    public static Result check(ServerPlayer player, TrainerMob mob) {
        // The -1 trainer level is never used, because the level-gap check runs only when vanilla
        // is false.
        return check(player, mob, AllyEligibilityPolicy.RCT_DEFAULTS, -1, true);
    }

    public static Result checkAlly(ServerPlayer player, TrainerMob mob, AllyEligibilityPolicy policy, int trainerLevel) {
        return check(player, mob, policy, trainerLevel, false);
    }

    /**
     * Check order decides which reason the player sees: busy and cooldown states come first, then
     * series and trainer progression, then levels, party and finally RCT's own check.
     */
    private static Result check(ServerPlayer player, TrainerMob mob, AllyEligibilityPolicy policy, int trainerLevel, boolean vanilla) {
        Component playerName = player.getDisplayName();
        Component mobName = mob.getDisplayName();

        TrainerManager tm = RCTMod.getInstance().getTrainerManager();
        TrainerPlayerData playerData = tm.getData(player);
        TrainerMobData mobData = tm.getData(mob);

        if (mob.isInBattle()) {
            return denied("trainer-busy", Component.translatable("cobblecoop.reason.trainer_busy", mobName));
        }
        // Trainers that require persistence are exempt from both the already-won and already-lost
        // checks.
        if ((vanilla || policy.blockPreviouslyDefeated()) && !mob.isPersistenceRequired() && mob.wasDefeatedBy(player.getUUID())) {
            return denied("already-won:" + player.getUUID(), Component.translatable("cobblecoop.reason.already_won", playerName, mobName));
        }
        if ((vanilla || policy.blockAfterPreviousLoss()) && !mob.isPersistenceRequired() && mob.wasVictoriousAgainst(player.getUUID())) {
            return denied("already-lost:" + player.getUUID(), Component.translatable("cobblecoop.reason.already_lost", playerName, mobName));
        }
        if (mob.getCooldown() > 0) {
            // Cooldown is in ticks and is rounded up to whole seconds, with at least 1: 21 ticks
            // gives (21+19)/20 = 2, and 1 tick gives 1.
            int seconds = Math.max(1, (mob.getCooldown() + 19) / 20);
            return denied("cooldown", Component.translatable("cobblecoop.reason.cooldown", mobName, seconds));
        }
        if (RCTMod.getInstance().isInBattle(player)) {
            return denied("player-busy:" + player.getUUID(), Component.translatable("cobblecoop.reason.player_busy", playerName));
        }

        String playerSeries = playerData.getCurrentSeries();
        // A series mismatch is waived once the player has defeated this trainer at least once.
        if ((vanilla || policy.requireCurrentSeries())
                && !mobData.isOfSeries(playerSeries)
                && tm.getBattleMemory(mob).getDefeatByCount(mob.getTrainerId(), player) <= 0) {
            // Only the first of the trainer's series is named, or "—" if it has none.
            String mobSeries = mobData.getSeries()
                    .findFirst()
                    .map(BattleEligibility::readableId)
                    .orElse("—");
            return denied("wrong-series:" + player.getUUID(), Component.translatable(
                    "cobblecoop.reason.wrong_series",
                    playerName,
                    readableId(playerSeries),
                    mobName,
                    mobSeries));
        }

        if (vanilla || policy.requireRequiredSeries()) {
            var missingSeries = missingSeries(mobData, playerData.getCompletedSeries());
            if (missingSeries.isPresent()) {
                return denied("missing-series:" + player.getUUID() + ":" + missingSeries.get(), Component.translatable(
                        "cobblecoop.reason.missing_series",
                        playerName,
                        readableId(missingSeries.get()),
                        mobName));
            }
        }

        if (vanilla || policy.requireDefeatedTrainers()) {
            var missingTrainer = mobData.getMissingRequirements(playerData.getDefeatedTrainerIds())
                    .filter(id -> {
                        TrainerMobData required = tm.getData(id);
                        return !vanilla && !policy.requireCurrentSeries()
                                || required != null && required.isOfSeries(playerSeries);
                    })
                    .findFirst();
            if (missingTrainer.isPresent()) {
                Component requiredName = trainerName(missingTrainer.get());
                return denied("missing-trainer:" + player.getUUID() + ":" + missingTrainer.get(), Component.translatable(
                        "cobblecoop.reason.missing_trainer",
                        playerName,
                        requiredName,
                        mobName));
            }
        }

        int playerLevel = tm.getPlayerLevel(player);
        int cap = playerData.getLevelCap();
        // Level cap comes from the player's RCT data; a player above it is denied.
        if ((vanilla || policy.respectPlayerLevelCap()) && playerLevel > cap) {
            return denied("level-cap:" + player.getUUID(), Component.translatable(
                    "cobblecoop.reason.level_cap",
                    playerName,
                    playerLevel,
                    cap));
        }
        // A negative maxLevelsAboveTrainer disables this limit. With trainer level 30 and a limit
        // of 5, level 35 passes and level 36 is denied.
        if (!vanilla && policy.maxLevelsAboveTrainer() >= 0 && playerLevel > trainerLevel + policy.maxLevelsAboveTrainer()) {
            return denied("ally-level-gap:" + player.getUUID(), Component.translatable(
                    "cobblecoop.reason.ally_level_gap",
                    playerName,
                    playerLevel,
                    policy.maxLevelsAboveTrainer(),
                    trainerLevel));
        }
        // At least one active Pokémon is required.
        if (tm.getActivePokemon(player) <= 0) {
            return denied("no-pokemon:" + player.getUUID(), Component.translatable("cobblecoop.reason.no_pokemon", playerName));
        }
        // Final catch-all that defers to RCT's own canBattleAgainst; its fingerprint also includes
        // the trainer's UUID.
        if ((vanilla || policy.keepsAllRctProgressionRules()) && !mob.canBattleAgainst(player)) {
            return denied("unknown:" + player.getUUID() + ":" + mob.getUUID(), Component.translatable("cobblecoop.reason.unknown", playerName, mobName));
        }
        return Result.ALLOWED;
    }

    public static boolean supportsRequiredSeries() {
        return MISSING_SERIES_METHOD != null;
    }

    private static Component trainerName(String id) {
        TrainerNPC trainer = ModCommon.RCT.getTrainerRegistry().getById(id, TrainerNPC.class);
        // Falls back to a readable form of the raw id when the registry has no such trainer.
        return trainer == null ? Component.literal(readableId(id)) : trainer.getName().getComponent();
    }

    /**
     * Drops any namespace before the first colon and turns underscores and hyphens into spaces:
     * "mod:gym_leader-2" becomes "gym leader 2". Null or blank input yields "—".
     */
    private static String readableId(String id) {
        if (id == null || id.isBlank()) return "—";
        int separator = id.indexOf(':');
        String key = separator >= 0 ? id.substring(separator + 1) : id;
        return key.replace('_', ' ').replace('-', ' ');
    }

    private static Result denied(String fingerprint, Component reason) {
        return new Result(false, fingerprint, reason);
    }

    private static Method findMissingSeriesMethod() {
        try {
            // Looks up by name with a single Map parameter; only NoSuchMethodException is caught
            // here.
            return TrainerMobData.class.getMethod("getMissingSeriesRequirements", Map.class);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * Calls the RCT method reflectively, so that an absent or incompatible method only disables
     * this optional series restriction; a failure is logged once.
     */
    private static Optional<String> missingSeries(TrainerMobData data, Map<String, Integer> playerSeries) {
        if (MISSING_SERIES_METHOD == null) return Optional.empty();
        try {
            // Only a Stream result is used; non-String elements are skipped and the first String
            // found is the missing series.
            if (MISSING_SERIES_METHOD.invoke(data, playerSeries) instanceof Stream<?> stream) {
                return stream.filter(String.class::isInstance)
                        .map(String.class::cast)
                        .findFirst();
            }
        } catch (IllegalAccessException | InvocationTargetException | LinkageError | RuntimeException ex) {
            // compareAndSet lets only the first failing call log; later failures fall through
            // silently to an empty result.
            if (MISSING_SERIES_WARNING.compareAndSet(false, true)) {
                CobbleCoop.LOGGER.warn("Could not evaluate RCT requiredSeries; that optional eligibility check will be skipped.", ex);
            }
        }
        return Optional.empty();
    }
}
