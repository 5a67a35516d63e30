/*
 * Holds the mutable state of one co-op session as it moves from setup through invitation and team
 * selection to launch and an active battle. CoopServer.launch reads the teams, choices and
 * handicaps from it and writes back any temporary trainer ids and the spawned entity.
 */
package com.dorribex.cobblecoop;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.UUID;

import net.minecraft.class_1531;
import net.minecraft.class_1937;
import net.minecraft.class_5321;

final class CoopSession {
    enum Phase { SETUP, INVITED, TEAM_SELECTION, LAUNCHING, ACTIVE }

    final long id;
    final UUID host;
    final class_5321<class_1937> dimension;
    final UUID primaryTrainer;
    UUID partner;
    UUID secondaryTrainer;
    Phase phase = Phase.SETUP;
    boolean boss;
    int size;
    HandicapSettings handicaps = HandicapSettings.NONE;
    int highestNpcLevel;
    /** Deadline after which the pending session expires. */
    long deadline;
    /** Grace deadline for an active session. */
    long activeGraceUntil;
    /**
     * Team snapshots and the indices chosen from them; launch passes each pair to subset.
     */
    Pokemon[] hostTeam, partnerTeam;
    int[] hostChoice, partnerChoice;
    UUID battleId;
    class_1531 bossHost;
    /**
     * Remain null until launch registers temporary trainers.
     */
    String temporaryTrainerA, temporaryTrainerB;

    CoopSession(long id, UUID host, class_5321<class_1937> dimension, UUID primaryTrainer, long deadline) {
        this.id = id; this.host = host; this.dimension = dimension; this.primaryTrainer = primaryTrainer;
        this.deadline = deadline;
    }

    /**
     * partner may still be null, so it is passed as the argument to equals rather than called on.
     */
    boolean hasPlayer(UUID playerId) { return host.equals(playerId) || playerId.equals(partner); }
}
