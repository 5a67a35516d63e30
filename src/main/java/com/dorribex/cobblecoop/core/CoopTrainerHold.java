/*
 * Pins a trainer mob in place for a co-op battle and restores its earlier state afterwards.
 * capture snapshots position, rotation and the NoAI and glowing flags, writes those flags into
 * entity tags and pins the trainer at once. Later enforce calls look the trainer up again by UUID
 * in a given dimension and re-pin it, and release restores the snapshot flags and drops the tags.
 * Because the tags are saved with the entity, register catches trainers that are still tagged but
 * not reserved by any live session, and gives them back their tagged flags.
 */
package com.dorribex.cobblecoop.core;

import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.platform.CoopPlatforms;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Server-side guarantee that trainers participating in co-op battles stay in place. */
final class CoopTrainerHold {

    /**
     * Presence of this tag marks a trainer as held; the two tags below store its pre-hold NoAI and
     * glowing flags, present for true and absent for false.
     */
    static final String RESERVED_TAG = "cobblecoop_reserved_trainer";
    static final String PREVIOUS_NO_AI_TAG = "cobblecoop_reserved_previous_no_ai";
    static final String PREVIOUS_GLOWING_TAG = "cobblecoop_reserved_previous_glowing";

    /**
     * Compared against squared distance, so a trainer within 0.01 blocks of the saved point is not
     * teleported.
     */
    private static final double POSITION_EPSILON = 1.0e-4D;

    private final UUID trainerId;
    private final double x;
    private final double y;
    private final double z;
    private final float yRot;
    private final float xRot;
    private final boolean previousNoAi;
    private final boolean previousGlowing;

    private CoopTrainerHold(TrainerMob trainer) {
        // Any leftover marker is undone first, so a trainer captured while still tagged records
        // its tagged original flags rather than the forced NoAI and glowing values.
        restoreMarkedState(trainer);
        this.trainerId = trainer.getUUID();
        this.x = trainer.getX();
        this.y = trainer.getY();
        this.z = trainer.getZ();
        this.yRot = trainer.getYRot();
        this.xRot = trainer.getXRot();
        this.previousNoAi = trainer.isNoAi();
        this.previousGlowing = trainer.isCurrentlyGlowing();
        // The flags go into tags at once so they survive a save even if release never runs.
        mark(trainer);
    }

    /**
     * Two callbacks cover the two ways a tagged trainer can appear: entities loaded later go
     * through the load hook, and every entity already in every level is checked once the server
     * has started.
     */
    static void register() {
        CoopPlatforms.get().registerEntityLoad((entity, level) -> recoverIfOrphan(entity));
        CoopPlatforms.get().registerServerStarted(server -> {
            for (ServerLevel level : server.getAllLevels()) {
                for (Entity entity : level.getAllEntities()) {
                    recoverIfOrphan(entity);
                }
            }
        });
    }

    static CoopTrainerHold capture(TrainerMob trainer) {
        CoopTrainerHold hold = new CoopTrainerHold(trainer);
        hold.enforce(trainer);
        return hold;
    }

    void enforce(MinecraftServer server, ResourceKey<Level> dimension) {
        TrainerMob trainer = resolve(server, dimension);
        if (trainer != null) {
            enforce(trainer);
        }
    }

    /**
     * Restores from the snapshot fields rather than the tags, then clears all three tags; a
     * trainer that can't be resolved keeps its tags for load-time recovery.
     */
    void release(MinecraftServer server, ResourceKey<Level> dimension) {
        TrainerMob trainer = resolve(server, dimension);
        if (trainer != null) {
            trainer.getNavigation().stop();
            trainer.setDeltaMovement(Vec3.ZERO);
            trainer.setNoAi(previousNoAi);
            trainer.setGlowingTag(previousGlowing);
            clearMark(trainer);
        }
    }

    /**
     * Tags are rewritten on each call before AI, pathing, target and velocity are shut off; head
     * and body yaw both take the saved yaw so the model keeps the captured facing.
     */
    private void enforce(TrainerMob trainer) {
        mark(trainer);
        trainer.setNoAi(true);
        trainer.setGlowingTag(true);
        trainer.getNavigation().stop();
        trainer.setTarget(null);
        trainer.setDeltaMovement(Vec3.ZERO);
        if (trainer.distanceToSqr(x, y, z) > POSITION_EPSILON) {
            trainer.teleportTo(x, y, z);
        }
        trainer.setYRot(yRot);
        trainer.setXRot(xRot);
        trainer.setYHeadRot(yRot);
        trainer.setYBodyRot(yRot);
    }

    private void mark(TrainerMob trainer) {
        trainer.addTag(RESERVED_TAG);
        setStateTag(trainer, PREVIOUS_NO_AI_TAG, previousNoAi);
        setStateTag(trainer, PREVIOUS_GLOWING_TAG, previousGlowing);
    }

    private static void setStateTag(TrainerMob trainer, String tag, boolean enabled) {
        if (enabled) {
            trainer.addTag(tag);
        } else {
            trainer.removeTag(tag);
        }
    }

    private static void recoverIfOrphan(Entity entity) {
        // Startup callbacks cover worlds already present. This load callback covers chunks saved
        // while a battle was active and later restored in a fresh server process.
        if (entity instanceof TrainerMob trainer
                && shouldRecover(
                trainer.getTags().contains(RESERVED_TAG),
                CoopSessionManager.isTrainerReserved(trainer.getUUID())
        )) {
            restoreMarkedState(trainer);
            CobbleCoop.LOGGER.info(
                    "Restored trainer {} after finding a reserved marker without a live co-op session.",
                    trainer.getUUID()
            );
        }
    }

    private static void restoreMarkedState(TrainerMob trainer) {
        if (trainer.getTags().contains(RESERVED_TAG)) {
            trainer.getNavigation().stop();
            trainer.setDeltaMovement(Vec3.ZERO);
            trainer.setNoAi(trainer.getTags().contains(PREVIOUS_NO_AI_TAG));
            trainer.setGlowingTag(trainer.getTags().contains(PREVIOUS_GLOWING_TAG));
            clearMark(trainer);
        }
    }

    private static void clearMark(TrainerMob trainer) {
        trainer.removeTag(RESERVED_TAG);
        trainer.removeTag(PREVIOUS_NO_AI_TAG);
        trainer.removeTag(PREVIOUS_GLOWING_TAG);
    }

    /**
     * Recovery is due only when the tag is present and no session holds the trainer: (true, false)
     * gives true, while (true, true) or an absent marker gives false.
     */
    static boolean shouldRecover(boolean markerPresent, boolean sessionReservesTrainer) {
        return markerPresent && !sessionReservesTrainer;
    }

    /**
     * Yields null when the server is null, the dimension has no level, the UUID has no entity
     * there, the entity is not a TrainerMob, or it has been removed; callers then do nothing.
     */
    private TrainerMob resolve(MinecraftServer server, ResourceKey<Level> dimension) {
        if (server == null) {
            return null;
        }
        ServerLevel level = server.getLevel(dimension);
        return level != null && level.getEntity(trainerId) instanceof TrainerMob trainer && !trainer.isRemoved()
                ? trainer
                : null;
    }
}
