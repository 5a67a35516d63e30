/*
 * Keeps a list of temporary co-op battle hosts and their two trainer registry ids, and removes
 * both once the battle has ended or a time limit has passed. Server ticks advance a shared tick
 * counter and check each tracked session. Server start discards any entity still carrying the host
 * tag, and server stop clears every tracked session. Callers must invoke register once before
 * track is used.
 */
package com.dorribex.cobblecoop.core;

import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.platform.CoopPlatforms;
import com.gitlab.srcmc.rctmod.ModCommon;
import com.gitlab.srcmc.rctmod.api.RCTMod;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityTypeTest;

/** Tracks temporary host entities and trainer registrations and removes them once their battle is over. */
public final class CoopCleanup {
    /**
     * Entity tag that sweepOrphans searches for at server start; hosts must carry it to be removed
     * after a restart.
     */
    public static final String HOST_TAG = "cobblecoop_host";
    /**
     * 18000 ticks, which is fifteen minutes at twenty ticks per second.
     */
    private static final int SAFETY_TICKS = 20 * 60 * 15;
    /**
     * Sixty ticks, three seconds at normal tick rate, before an idle host may be cleaned up; this
     * gives the battle time to start after tracking.
     */
    private static final int GRACE_TICKS = 60;

    private static final List<Session> SESSIONS = new ArrayList<>();
    /**
     * Counts ticks since this class started receiving ticks; sessions store their limits relative
     * to it.
     */
    private static int tick;

    private CoopCleanup() {}

    public static void register() {
        CoopPlatforms.get().registerServerTick(CoopCleanup::onTick);
        CoopPlatforms.get().registerServerStarted(CoopCleanup::sweepOrphans);
        CoopPlatforms.get().registerServerStopping(server -> cleanupAll());
    }

    public static void track(Entity host, ServerPlayer p1, ServerPlayer p2, String idA, String idB) {
        SESSIONS.add(new Session(host, p1.getUUID(), p2.getUUID(), idA, idB, tick));
    }

    /**
     * Immediate removal without a tracked session; a null host still unregisters the trainer ids.
     */
    public static void discard(Entity host, String idA, String idB) {
        if (host != null && !host.isRemoved()) {
            host.discard();
        }
        unregister(idA, idB);
    }

    private static void onTick(MinecraftServer server) {
        tick++;
        if (SESSIONS.isEmpty()) {
            return;
        }
        Iterator<Session> iterator = SESSIONS.iterator();
        while (iterator.hasNext()) {
            Session session = iterator.next();
            // A session stays open while either player is still battling; an offline player counts
            // as not battling.
            boolean battling = inBattle(server, session.player1) || inBattle(server, session.player2);
            if (shouldCleanupHost(session.host.isRemoved(), battling, tick > session.graceUntil,
                    tick > session.deadline)) {
                if (!session.host.isRemoved()) {
                    session.host.discard();
                }
                unregister(session.idA, session.idB);
                // The iterator's remove is used so the list can shrink safely while it is being
                // walked.
                iterator.remove();
            }
        }
    }

    /**
     * A removed host always ends the session; otherwise an ongoing battle blocks cleanup even past
     * the deadline. For example, a live host, a battling player and a reached deadline give false.
     */
    static boolean shouldCleanupHost(boolean hostRemoved, boolean battling, boolean graceExpired,
            boolean deadlineReached) {
        return hostRemoved || (!battling && (graceExpired || deadlineReached));
    }

    private static boolean inBattle(MinecraftServer server, UUID id) {
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        return player != null && RCTMod.getInstance().isInBattle(player);
    }

    /**
     * Failures, including linkage errors if the trainer mod is absent or incompatible, are logged
     * rather than thrown, so the host is still discarded and the session dropped.
     */
    private static void unregister(String idA, String idB) {
        try {
            if (idA != null) {
                ModCommon.RCT.getTrainerRegistry().unregisterById(idA);
            }
            if (idB != null) {
                ModCommon.RCT.getTrainerRegistry().unregisterById(idB);
            }
        } catch (Exception | LinkageError e) {
            CobbleCoop.LOGGER.warn("Could not unregister temporary co-op trainers", e);
        }
    }

    private static void cleanupAll() {
        for (Session session : SESSIONS) {
            if (!session.host.isRemoved()) {
                session.host.discard();
            }
            unregister(session.idA, session.idB);
        }
        SESSIONS.clear();
    }

    /**
     * Tracked sessions live only in memory, so hosts saved in the world before a restart are found
     * by their tag instead.
     */
    private static void sweepOrphans(MinecraftServer server) {
        try {
            for (ServerLevel level : server.getAllLevels()) {
                for (Entity entity : level.getEntities(
                        EntityTypeTest.forClass(Entity.class),
                        candidate -> candidate.getTags().contains(HOST_TAG))) {
                    entity.discard();
                }
            }
        } catch (RuntimeException | LinkageError e) {
            CobbleCoop.LOGGER.warn("Could not complete the temporary co-op host orphan sweep", e);
        }
    }

    private static final class Session {
        final Entity host;
        final UUID player1;
        final UUID player2;
        final String idA;
        final String idB;
        final int graceUntil;
        final int deadline;

        Session(Entity host, UUID player1, UUID player2, String idA, String idB, int now) {
            this.host = host;
            this.player1 = player1;
            this.player2 = player2;
            this.idA = idA;
            this.idB = idB;
            this.graceUntil = now + GRACE_TICKS;
            this.deadline = now + SAFETY_TICKS;
        }
    }
}
