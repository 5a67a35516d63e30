/*
 * Decides whether a player may start a battle with an RCT trainer. It runs a fixed sequence of
 * checks against the trainer, the player and data from RCT's trainer manager, and returns at the
 * first check that fails. Each denial carries a fingerprint, built from a reason key and usually
 * the player's UUID, plus a translatable message naming those involved. The series requirement is
 * resolved by reflection once at class load, so that check is skipped when RCT's data class lacks
 * the method. A player who passes every check, including RCT's own canBattleAgainst, gets the
 * shared allowed result.
 */
package com.dorribex.cobblecoop;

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
import java.util.stream.Stream;

import net.minecraft.class_2561;
import net.minecraft.class_3222;

final class BattleEligibility {

    /**
     * Resolved once when the class loads; it is null when TrainerMobData has no
     * getMissingSeriesRequirements(Map) method, which turns the series check into a no-op.
     */
    private static final Method MISSING_SERIES_METHOD = findMissingSeriesMethod();

    private BattleEligibility() {
    
    }

    /**
     * The first failing test decides the reason shown, so a busy trainer is reported before
     * cooldown, series or level problems. Player and trainer data are fetched up front even when
     * an early check returns.
     */
    static Result check(class_3222 player, TrainerMob trainer) {
        class_2561 playerName = player.method_5476();
        class_2561 trainerName = trainer.method_5476();
        TrainerManager manager = RCTMod.getInstance().getTrainerManager();
        TrainerPlayerData playerData = manager.getData(player);
        TrainerMobData trainerData = manager.getData(trainer);

        if (trainer.isInBattle()) {
            return denied("trainer-busy",
                    class_2561.method_43469("cobblecoop.reason.trainer_busy", trainerName));
        }
        // The already-won and already-lost checks only apply when the trainer's method_5947
        // returns false.
        if (!trainer.method_5947() && trainer.wasDefeatedBy(player.method_5667())) {
            return denied("already-won:" + player.method_5667(),
                    class_2561.method_43469("cobblecoop.reason.already_won", playerName, trainerName));
        }
        if (!trainer.method_5947() && trainer.wasVictoriousAgainst(player.method_5667())) {
            return denied("already-lost:" + player.method_5667(),
                    class_2561.method_43469("cobblecoop.reason.already_lost", playerName, trainerName));
        }
        if (trainer.getCooldown() > 0) {
            // LOGICA: converte i tick RCT nel tempo umano visibile al giocatore.
            int seconds = Math.max(1, (trainer.getCooldown() + 19) / 20);
            return denied("cooldown",
                    class_2561.method_43469("cobblecoop.reason.cooldown", trainerName, seconds));
        }
        if (RCTMod.getInstance().isInBattle(player)) {
            return denied("player-busy:" + player.method_5667(),
                    class_2561.method_43469("cobblecoop.reason.player_busy", playerName));
        }

        String currentSeries = playerData.getCurrentSeries();
        // Chi ha già sconfitto l'allenatore può sfidarlo anche fuori dalla serie corrente.
        boolean trainerInCurrentSeries = trainerData.isOfSeries(currentSeries);
        // The battle-memory lookup only runs when the trainer is outside the current series; a
        // defeat count of at least 1 then lets the player through despite the mismatch.
        boolean honorDefeat = !trainerInCurrentSeries && manager.getBattleMemory(trainer)
                    .getDefeatByCount(trainer.getTrainerId(), player) > 0;
        if (!trainerInCurrentSeries && !honorDefeat) {
            // Only the trainer's first series is named, or a dash when it has none.
            String trainerSeries = trainerData.getSeries().findFirst()
                    .map(BattleEligibility::readableId).orElse("—");
            return denied("wrong-series:" + player.method_5667(),
                    class_2561.method_43469("cobblecoop.reason.wrong_series",
                            playerName, readableId(currentSeries),
                            trainerName, trainerSeries));
        }

        Optional<String> missingSeries = missingSeries(trainerData, playerData.getCompletedSeries());
        if (missingSeries.isPresent()) {
            // PERCHÉ: RCT tratta la serie richiesta come requisito bloccante.
            return denied("missing-series:" + player.method_5667() + ":" + missingSeries.get(),
                    class_2561.method_43469("cobblecoop.reason.missing_series",
                            playerName, readableId(missingSeries.get()), trainerName));
        }

        // Considera solo gli allenatori richiesti che appartengono alla serie corrente.
        Optional<String> missingTrainer = trainerData.getMissingRequirements(playerData.getDefeatedTrainerIds())
                .filter(id -> {
                    // Required trainers with no data, or from another series, are skipped, so only
                    // the first undefeated requirement within the current series blocks the
                    // battle.
                    TrainerMobData required = manager.getData(id);
                    return required != null && required.isOfSeries(currentSeries);
                })
                .findFirst();
        if (missingTrainer.isPresent()) {
            class_2561 requiredName = trainerName(missingTrainer.get());
            return denied("missing-trainer:" + player.method_5667() + ":" + missingTrainer.get(),
                    class_2561.method_43469("cobblecoop.reason.missing_trainer",
                            playerName, requiredName, trainerName));
        }

        int playerLevel = manager.getPlayerLevel(player);
        int levelCap = playerData.getLevelCap();
        // Only a level strictly above the cap is refused; a player exactly at the cap passes.
        if (playerLevel > levelCap) {
            return denied("level-cap:" + player.method_5667(),
                    class_2561.method_43469("cobblecoop.reason.level_cap",
                            playerName, playerLevel, levelCap));
        }

        // A count of zero or below is treated as having no team to battle with.
        if (manager.getActivePokemon(player) <= 0) {
            return denied("no-pokemon:" + player.method_5667(),
                    class_2561.method_43469("cobblecoop.reason.no_pokemon", playerName));
        }

        if (!trainer.canBattleAgainst(player)) {
            // Controllo finale di RCT per i casi non coperti sopra.
            return denied("unknown:" + player.method_5667() + ":" + trainer.method_5667(),
                    class_2561.method_43469("cobblecoop.reason.unknown", playerName, trainerName));
        }
        return Result.ALLOWED;
    }

    /**
     * Uses the registered NPC's name, and falls back to readableId's form of the ID when no
     * trainer is registered under it.
     */
    private static class_2561 trainerName(String trainerId) {
        TrainerNPC trainer = ModCommon.RCT.getTrainerRegistry()
                .getById(trainerId, TrainerNPC.class);
        return trainer == null
                ? class_2561.method_43470(readableId(trainerId))
                : trainer.getName().getComponent();
    }

    /**
     * Drops everything up to the first colon and turns underscores and hyphens into spaces, so
     * "mod:ace_trainer-2" becomes "ace trainer 2"; null or blank IDs become a dash.
     */
    private static String readableId(String id) {
        if (id == null || id.isBlank()) {
            return "—";
        }
        int namespace = id.indexOf(':');
        String path = namespace >= 0 ? id.substring(namespace + 1) : id;
        return path.replace('_', ' ').replace('-', ' ');
    }

    private static Result denied(String fingerprint, class_2561 reason) {
        return new Result(false, fingerprint, reason);
    }

    private static Method findMissingSeriesMethod() {
        try {
            return TrainerMobData.class.getMethod("getMissingSeriesRequirements", Map.class);
        } catch (NoSuchMethodException ignored) {
            // Il metodo può mancare in alcune versioni di RCT.
            return null;
        }
    }

    /**
     * A result that is not a Stream, or any reflective failure, yields no missing series and lets
     * the battle proceed; non-string stream elements are ignored.
     */
    private static Optional<String> missingSeries(TrainerMobData trainerData,
            Map<String, Integer> completedSeries) {
        if (MISSING_SERIES_METHOD == null) {
            // Metodo assente: nessun requisito di serie da verificare.
            return Optional.empty();
        }
        try {
            Object result = MISSING_SERIES_METHOD.invoke(trainerData, completedSeries);
            if (result instanceof Stream<?> stream) {
                return stream.filter(String.class::isInstance).map(String.class::cast).findFirst();
            }
        } catch (IllegalAccessException | InvocationTargetException error) {
            // LOGICA: meglio lasciare avanzare il flusso reale che crashare il server.
            CobbleCoop.LOGGER.warn("Could not evaluate RCT requiredSeries", error);
        }
        return Optional.empty();
    }

    record Result(boolean allowed, String fingerprint, class_2561 reason) {

        /**
         * Every passing check returns this one instance, which has an empty fingerprint.
         */
        private static final Result ALLOWED = new Result(true, "", class_2561.method_43473());
    }
}
