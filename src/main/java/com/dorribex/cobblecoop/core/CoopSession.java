/*
 * Holds the mutable state of one co-op battle from setup to the active battle. It records the
 * players, the trainers, the chosen teams, the temporary hosts and reward data. The final fields
 * are fixed at creation from the starting trainer and the configured policies, ranges and
 * timeouts. Phase changes go only through transitionTo, which enforces a single forward order.
 * beginRemoval lets exactly one caller perform teardown.
 */
package com.dorribex.cobblecoop.core;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.core.model.AllyEligibilityPolicy;
import com.dorribex.cobblecoop.core.model.HandicapPolicy;
import com.dorribex.cobblecoop.core.model.HandicapSettings;
import com.dorribex.cobblecoop.rewards.RewardContext;
import com.gitlab.srcmc.rctmod.api.data.TrainerBattle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;

/** Lifecycle state shared by setup, battle launch, and battle ownership. */
final class CoopSession {
    /**
     * Sentinel for a session with no expiry: Long.MAX_VALUE is never passed by a tick count.
     */
    static final long NO_DEADLINE = Long.MAX_VALUE;

    final long id;
    final UUID host;
    final ResourceKey<Level> dimension;
    final UUID primaryTrainer;
    final HandicapPolicy handicapPolicy;
    final AllyEligibilityPolicy allyEligibilityPolicy;
    final double battleRangeSquared;
    final double inviteRangeSquared;
    final double secondTrainerRange;
    final long inviteTimeoutTicks;
    final long teamTimeoutTicks;

    /**
     * Null until a partner is set; hasPlayer tolerates that.
     */
    UUID partner;
    UUID secondaryTrainer;
    Phase phase = Phase.SETUP;
    boolean boss;
    boolean debugSolo;
    boolean debugRewards;
    int size;
    HandicapSettings handicaps = HandicapSettings.NONE;
    int highestNpcLevel;
    long deadline;
    long activeGraceUntil;

    Pokemon[] hostTeam;
    Pokemon[] partnerTeam;
    int[] hostChoice;
    int[] partnerChoice;
    /**
     * Drafts start as empty arrays rather than null, so they can be read before any draft is made.
     */
    int[] hostDraft = new int[0];
    int[] partnerDraft = new int[0];
    final List<Pokemon> progressCopies = new ArrayList<>();

    UUID battleId;
    TrainerBattle rewardBattle;
    RewardContext rewardContext;
    /**
     * Starts at Long.MIN_VALUE with an empty signal, so any real tick compares as later than this
     * initial value.
     */
    long battleEndSignalTick = Long.MIN_VALUE;
    String battleEndSignal = "";
    CoopTrainerHold primaryTrainerHold;
    CoopTrainerHold secondaryTrainerHold;
    ArmorStand bossHost;
    ArmorStand debugAllyHost;
    String temporaryTrainerA;
    String temporaryTrainerB;

    private boolean removed;

    CoopSession(
            long id,
            UUID host,
            ResourceKey<Level> dimension,
            UUID primaryTrainer,
            HandicapPolicy handicapPolicy,
            AllyEligibilityPolicy allyEligibilityPolicy,
            double battleRangeSquared,
            double inviteRangeSquared,
            double secondTrainerRange,
            long inviteTimeoutTicks,
            long teamTimeoutTicks,
            long deadline
    ) {
        this.id = id;
        this.host = host;
        this.dimension = dimension;
        this.primaryTrainer = primaryTrainer;
        this.handicapPolicy = handicapPolicy;
        this.allyEligibilityPolicy = allyEligibilityPolicy;
        this.battleRangeSquared = battleRangeSquared;
        this.inviteRangeSquared = inviteRangeSquared;
        this.secondTrainerRange = secondTrainerRange;
        this.inviteTimeoutTicks = inviteTimeoutTicks;
        this.teamTimeoutTicks = teamTimeoutTicks;
        this.deadline = deadline;
    }

    boolean hasPlayer(UUID player) {
        // Compares as player.equals(partner) so a null partner simply yields false.
        return host.equals(player) || player.equals(partner);
    }

    /**
     * Each phase accepts only its direct successor: SETUP, INVITED, TEAM_SELECTION, COUNTDOWN,
     * LAUNCHING, ACTIVE. ACTIVE accepts nothing. Any skip, repeat or backward step throws
     * IllegalStateException and leaves the phase unchanged.
     */
    void transitionTo(Phase next) {
        boolean valid = switch (phase) {
            case SETUP -> next == Phase.INVITED;
            case INVITED -> next == Phase.TEAM_SELECTION;
            case TEAM_SELECTION -> next == Phase.COUNTDOWN;
            case COUNTDOWN -> next == Phase.LAUNCHING;
            case LAUNCHING -> next == Phase.ACTIVE;
            case ACTIVE -> false;
        };
        if (!valid) {
            throw new IllegalStateException(
                    "Invalid co-op session transition from " + phase + " to " + next
            );
        }
        phase = next;
    }

    /**
     * Returns true only on the first call, so teardown started from several paths runs once; later
     * calls get false.
     */
    boolean beginRemoval() {
        if (removed) return false;
        removed = true;
        return true;
    }

    enum Phase {
        SETUP,
        INVITED,
        TEAM_SELECTION,
        COUNTDOWN,
        LAUNCHING,
        ACTIVE
    }
}
