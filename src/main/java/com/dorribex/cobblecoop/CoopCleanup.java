/*
 * Tracks each temporary coop battle host entity together with its two players' UUIDs and two
 * trainer IDs. On every server tick it ends sessions whose host is gone, whose deadline has
 * passed, or whose players have both left battle after a short grace period. Ending a session
 * removes the host if it is still present and unregisters both trainer IDs from RCT's registry.
 * The tick counter only advances once register has hooked the tick event, so the timings depend on
 * that call. Server stop ends every session, and server start removes any entity still carrying
 * HOST_TAG.
 */
package com.dorribex.cobblecoop;

import com.gitlab.srcmc.rctmod.ModCommon;
import com.gitlab.srcmc.rctmod.api.RCTMod;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5575;
import net.minecraft.server.MinecraftServer;

/**
 * Rimuove le istanze temporanee e deregistra i loro allenatori:
 * - quando l'host è già stato rimosso;
 * - dopo il periodo di grazia, quando nessuno dei due giocatori è più in battaglia;
 * - allo scadere della durata massima della sessione;
 * - all'arresto del server.
 */
public final class CoopCleanup {

    public static final String HOST_TAG = "cobblecoop_host";

    /**
     * 20 ticks × 60 × 15 = 18,000 ticks, which is 15 minutes at 20 ticks per second and serves as
     * the hard session limit.
     */
    private static final int SAFETY_TICKS = 20 * 60 * 15;
    /**
     * For 60 ticks after tracking, the players' battle state is ignored, so a session is not ended
     * just because its battle has not begun.
     */
    private static final int GRACE_TICKS = 60;

    private static final class Session {
        final class_1297 host;
        final UUID player1;
        final UUID player2;
        final String idA;
        final String idB;
        final int graceUntil;
        final int deadline;

        Session(class_1297 host, UUID player1, UUID player2,
                String idA, String idB, int now) {
            this.host = host;
            this.player1 = player1;
            this.player2 = player2;
            this.idA = idA;
            this.idB = idB;
            this.graceUntil = now + GRACE_TICKS;
            this.deadline = now + SAFETY_TICKS;
        }
    }

    private static final List<Session> SESSIONS = new ArrayList<>();
    /**
     * Counts END_SERVER_TICK callbacks since the class loaded; each Session stores its grace and
     * deadline relative to this counter.
     */
    private static int tick;

    private CoopCleanup() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(CoopCleanup::onTick);
        ServerLifecycleEvents.SERVER_STARTED.register(CoopCleanup::sweepOrphans);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> cleanupAll());
    }

    public static void track(class_1297 host, class_3222 player1, class_3222 player2,
                             String idA, String idB) {
        SESSIONS.add(new Session(
                host, player1.method_5667(), player2.method_5667(), idA, idB, tick));
    }

    /** Rimuove subito l'host e deregistra gli allenatori indicati. */
    public static void discard(class_1297 host, String idA, String idB) {
        if (host != null && !host.method_31481()) {
            host.method_31472();
        }
        unregister(idA, idB);
    }

    private static void onTick(MinecraftServer server) {
        tick++;
        if (SESSIONS.isEmpty()) {
            return;
        }
        Iterator<Session> it = SESSIONS.iterator();
        while (it.hasNext()) {
            Session s = it.next();
            // For example, a session tracked at tick 100 can end through the battle test from tick
            // 161 and ends regardless at tick 18,101. An offline player counts as not in battle.
            boolean over = s.host.method_31481()
                || tick > s.deadline
                || (tick > s.graceUntil
                    && !inBattle(server, s.player1)
                    && !inBattle(server, s.player2));
            if (over) {
                if (!s.host.method_31481()) {
                    s.host.method_31472();
                }
                unregister(s.idA, s.idB);
                // Removing through the iterator keeps the loop free of
                // ConcurrentModificationException.
                it.remove();
            }
        }
    }

    private static boolean inBattle(MinecraftServer server, UUID uuid) {
        class_3222 player = server.method_3760().method_14602(uuid);
        return player != null && RCTMod.getInstance().isInBattle(player);
    }

    /**
     * Null IDs are skipped, and any registry error is swallowed so that cleanup carries on.
     */
    private static void unregister(String idA, String idB) {
        try {
            if (idA != null) {
                ModCommon.RCT.getTrainerRegistry().unregisterById(idA);
            }
            if (idB != null) {
                ModCommon.RCT.getTrainerRegistry().unregisterById(idB);
            }
        } catch (Throwable ignored) {
            // Gli errori del registro vengono ignorati.
        }
    }

    private static void cleanupAll() {
        for (Session s : SESSIONS) {
            if (!s.host.method_31481()) {
                s.host.method_31472();
            }
            unregister(s.idA, s.idB);
        }
        SESSIONS.clear();
    }

    private static void sweepOrphans(MinecraftServer server) {
        try {
            // Scans every level for entities tagged HOST_TAG, which catches hosts left from a run
            // that ended without cleanupAll.
            for (class_3218 level : server.method_3738()) {
                for (class_1297 entity : level.method_18198(class_5575.method_31795(
                        class_1297.class), candidate ->
                        candidate.method_5752().contains(HOST_TAG))) {
                    entity.method_31472();
                }
            }
        } catch (Throwable ignored) {
            // La pulizia degli host orfani non deve bloccare l'avvio.
        }
    }
}
