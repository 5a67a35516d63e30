/*
 * Connects player input to co-op trainer battles on the server and turns a ready session into a
 * running RCT battle. register wires a sneaking main-hand trainer interaction to open setup,
 * routes four client payload types into CoopSessionManager, and forwards disconnects. launch runs
 * once the session holds both teams and both choices. It checks that neither player is already in
 * an RCT battle, builds the two CoopPlayer entries, and builds the opposing pair either by
 * splitting one boss team or by pairing two trainers. It then starts the battle with
 * handicap-derived rules and format and registers a reward battle, storing any temporary trainer
 * ids and the spawned entity on the session.
 */
package com.dorribex.cobblecoop;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.net.CancelSessionPayload;
import com.dorribex.cobblecoop.net.InviteResponsePayload;
import com.dorribex.cobblecoop.net.SetupChoicePayload;
import com.dorribex.cobblecoop.net.TeamChoicePayload;
import com.gitlab.srcmc.rctapi.api.battle.BattleRules;
import com.gitlab.srcmc.rctapi.api.trainer.Trainer;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerRegistry;
import com.gitlab.srcmc.rctmod.ModCommon;
import com.gitlab.srcmc.rctmod.api.RCTMod;
import com.gitlab.srcmc.rctmod.api.data.TrainerBattle;
import com.gitlab.srcmc.rctmod.api.service.TrainerManager;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5455;

public final class CoopServer {
    private CoopServer() {}

    public static void register() {
        // Sneak + right-click a trainer with the main hand to open the co-op setup.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            // All conditions must hold; the pattern variables trainer and host exist only when
            // both instanceof checks pass, and a matching interaction returns a different result
            // from every other interaction.
            if (!world.field_9236 && hand == class_1268.field_5808 && player.method_5715()
                    && entity instanceof TrainerMob trainer && player instanceof class_3222 host) {
                CoopSessionManager.openSetup(host, trainer);
                return class_1269.field_5812;
            }
            return class_1269.field_5811;
        });

        ServerPlayNetworking.registerGlobalReceiver(SetupChoicePayload.TYPE, (payload, context) -> {
            // The acting player comes from the connection context, not from the payload, so only
            // the payload's session id and fields are client-supplied.
            var host = context.player();
            // The session call is handed to execute on the object from method_5682 rather than run
            // inline in the receiver; the three handlers below follow the same pattern.
            host.method_5682().execute(() -> CoopSessionManager.onSetupChoice(host, payload.sessionId(),
                    payload.boss(), payload.size(), payload.partner(), payload.handicaps()));
        });

        ServerPlayNetworking.registerGlobalReceiver(InviteResponsePayload.TYPE, (payload, context) -> {
            var partner = context.player();
            partner.method_5682().execute(() -> CoopSessionManager.onInviteResponse(
                    partner, payload.sessionId(), payload.accept()));
        });

        ServerPlayNetworking.registerGlobalReceiver(TeamChoicePayload.TYPE, (payload, context) -> {
            var player = context.player();
            player.method_5682().execute(() -> CoopSessionManager.onTeamChoice(
                    player, payload.sessionId(), payload.indices()));
        });

        ServerPlayNetworking.registerGlobalReceiver(CancelSessionPayload.TYPE, (payload, context) -> {
            var player = context.player();
            player.method_5682().execute(() -> CoopSessionManager.cancelFromClient(player, payload.sessionId()));
        });

        // Unlike the payload handlers, the disconnect call is made directly with the connection's
        // player and is not deferred through execute.
        ServerPlayConnectionEvents.DISCONNECT.register((network, server) ->
                CoopSessionManager.onDisconnect(network.field_14140));
    }

    /**
     * Returns the new battle id, or null after fail has sent the host a message. Every failure
     * path ends in null, including any Throwable, so a caller needs only the null check. primary
     * must be present; secondary matters only for the non-boss mode.
     */
    static UUID launch(CoopSession session, class_3222 host, class_3222 partner,
            TrainerMob primary, TrainerMob secondary) {
        if (primary == null) { fail(host, class_2561.method_43471("cobblecoop.msg.trainer_gone")); return null; }
        try {
            TrainerRegistry trainerRegistry = ModCommon.RCT.getTrainerRegistry();
            TrainerManager rctTrainerManager = RCTMod.getInstance().getTrainerManager();
            // Only the two players are checked for an existing RCT battle; the chosen trainers are
            // not checked here.
            if (rctTrainerManager.getBattle(host.method_5667()).isPresent()
                    || rctTrainerManager.getBattle(partner.method_5667()).isPresent()) {
                fail(host, class_2561.method_43471("cobblecoop.msg.player_busy")); return null;
            }
            // subset needs hostTeam/partnerTeam and hostChoice/partnerChoice filled; a bad index
            // throws and is reported through the catch below.
            var player1 = new CoopPlayer(host, subset(session.hostTeam, session.hostChoice));
            var player2 = new CoopPlayer(partner, subset(session.partnerTeam, session.partnerChoice));
            List<Trainer> sideB = session.boss
                    ? createBossSide(session, trainerRegistry, primary)
                    : createMultiSide(session, trainerRegistry, primary, secondary);
            if (sideB == null) {
                // A null side means missing trainer data or team; in boss mode this includes a
                // team shorter than two, in multi mode a missing or duplicate second trainer.
                fail(host, class_2561.method_43471(session.boss ? "cobblecoop.msg.no_npc_data" : "cobblecoop.msg.need_two_trainers"));
                return null;
            }
            var baseRules = battleRules(session);
            var format = new CoopBattleFormatProvider(session.handicaps, session.highestNpcLevel);
            UUID battleId = ModCommon.RCT.getBattleManager().startBattle(List.of(player1, player2), sideB, format, baseRules);
            if (battleId == null) { fail(host, class_2561.method_43471("cobblecoop.msg.start_null")); return null; }
            // Reward registration runs only once a battle id exists, and its own failures are
            // logged there without undoing the launch.
            registerRewardBattle(host, partner, primary, secondary);
            class_2561 started = class_2561.method_43471("cobblecoop.msg.started").method_27692(class_124.field_1060);
            host.method_43496(started); partner.method_43496(started);
            return battleId;
        } catch (Throwable error) {
            // Catching Throwable turns even runtime errors, such as an out-of-range team index,
            // into the failed message carrying the exception's simple class name.
            CobbleCoop.LOGGER.warn("Co-op launch failed", error);
            fail(host, class_2561.method_43469("cobblecoop.msg.failed", error.getClass().getSimpleName()));
            return null;
        }
    }

    /**
     * Splits one registered trainer's team across two new temporary trainers that together form
     * the boss side. The first is bound to the real trainer entity, the second to an entity
     * spawned at the trainer's position. Returns null when the registry entry, the team or a valid
     * split is missing. Otherwise it records the spawned entity and both temporary ids on the
     * session.
     */
    private static List<Trainer> createBossSide(CoopSession session, TrainerRegistry registry, TrainerMob primary) {
        var source = registry.getById(primary.getTrainerId(), TrainerNPC.class);
        if (source == null) return null;
        // Register clones for the current fight without replacing the shared template in the pack.
        source.setEntity(primary);
        Pokemon[] sourceTeam = source.getTeam();
        if (sourceTeam == null) return null;
        // Example: team of 6 and size 2 gives usable 4 and ranges 0..2 and 2..4, so the last two
        // Pokemon are left out.
        BossTeamSplit split = splitBossTeam(sourceTeam.length, session.size);
        if (split == null) {
            CobbleCoop.LOGGER.warn("Boss co-op requires at least two Pokemon to create two non-empty trainer teams; trainer {} has {}",
                    primary.getTrainerId(), sourceTeam.length);
            return null;
        }
        var access = primary.method_37908().method_30349();
        Pokemon[] team1 = cloneRange(sourceTeam, split.firstFrom(), split.firstTo(), access, session.handicaps.npcLevelBoost());
        Pokemon[] team2 = cloneRange(sourceTeam, split.secondFrom(), split.secondTo(), access, session.handicaps.npcLevelBoost());
        session.bossHost = spawnHost(primary);
        // Ids join the trainer id, "$coop$" and the session id as unsigned decimal, plus $A or $B,
        // so each session gets its own pair and a negative id carries no minus sign.
        String base = primary.getTrainerId() + "$coop$" + Long.toUnsignedString(session.id);
        session.temporaryTrainerA = base + "$A";
        session.temporaryTrainerB = base + "$B";
        // Clearing both ids first removes any earlier registration under the same id before the
        // new trainers are registered.
        registry.unregisterById(session.temporaryTrainerA);
        registry.unregisterById(session.temporaryTrainerB);
        var sideA = registry.registerNPC(session.temporaryTrainerA, copyTrainer(source, team1, primary));
        var sideB = registry.registerNPC(session.temporaryTrainerB, copyTrainer(source, team2, session.bossHost));
        return List.of(sideA, sideB);
    }

    /**
     * Splits the front of the boss team into two consecutive ranges of at most the selected size each,
     * the first range taking the extra Pokemon when the usable count is odd. For an eight-Pokemon boss and
     * a selected size of four this gives 4/4.
     *
     * @param teamLength boss team length.
     * @param maxPerTrainer selected team size.
     * @return selected ranges, or {@code null} if the boss team has fewer than two combatants or the
     *         selected size is below one.
     */
    static BossTeamSplit splitBossTeam(int teamLength, int maxPerTrainer) {
        if (teamLength < 2 || maxPerTrainer < 1) return null;
        // Doubling as a long keeps a very large size from overflowing int. Example: length 5, size
        // 3 gives usable 5, first 3, so ranges 0..3 and 3..5 (3/2).
        int usable = (int) Math.min(teamLength, 2L * maxPerTrainer);
        int first = (usable + 1) / 2;
        return new BossTeamSplit(0, first, first, usable);
    }

    /**
     * Pairs two distinct registered trainers with non-empty teams as the opposing side. It returns
     * null if secondary is absent, a lookup fails, both lookups return the same object, or a team
     * is null or empty. With no level boost the registered trainers themselves are returned with
     * their entities set. With a boost, level-raised clones registered under temporary ids are
     * returned instead.
     */
    private static List<Trainer> createMultiSide(CoopSession session, TrainerRegistry registry,
            TrainerMob primary, TrainerMob secondary) {
        if (secondary == null) return null;
        var first = registry.getById(primary.getTrainerId(), com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC.class);
        var second = registry.getById(secondary.getTrainerId(),
                com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC.class);
        if (first == null || second == null || first == second
                || first.getTeam() == null || first.getTeam().length == 0
                || second.getTeam() == null || second.getTeam().length == 0) return null;
        // Level boost creates session-scoped clones so the registered trainer definitions are not mutated.
        first.setEntity(primary);
        second.setEntity(secondary);
        // On this path no temporary ids are assigned, so temporaryTrainerA and temporaryTrainerB
        // keep whatever the session already held.
        if (session.handicaps.npcLevelBoost() <= 0) return List.of(first, second);
        String base = primary.getTrainerId() + "$coop$" + Long.toUnsignedString(session.id);
        session.temporaryTrainerA = base + "$A";
        session.temporaryTrainerB = base + "$B";
        registry.unregisterById(session.temporaryTrainerA);
        registry.unregisterById(session.temporaryTrainerB);
        var access = primary.method_37908().method_30349();
        Pokemon[] team1 = cloneRange(first.getTeam(), 0, first.getTeam().length, access, session.handicaps.npcLevelBoost());
        Pokemon[] team2 = cloneRange(second.getTeam(), 0, second.getTeam().length, access, session.handicaps.npcLevelBoost());
        var sideA = registry.registerNPC(session.temporaryTrainerA, copyTrainer(first, team1, primary));
        var sideB = registry.registerNPC(session.temporaryTrainerB, copyTrainer(second, team2, secondary));
        return List.of(sideA, sideB);
    }

    /**
     * Keeps the order of indices and does not reject duplicates; an index outside team throws.
     */
    private static Pokemon[] subset(Pokemon[] team, int[] indices) {
        Pokemon[] selected = new Pokemon[indices.length];
        for (int i = 0; i < indices.length; i++) selected[i] = team[indices[i]];
        return selected;
    }

    /**
     * Copies source[from..to) via clone(true, access). A positive boost is added to the source
     * level and capped at 100, e.g. 98 + 5 gives 100; a boost of zero or less leaves the cloned
     * level unchanged.
     */
    private static Pokemon[] cloneRange(Pokemon[] source, int from, int to,
            class_5455 access, int levelBoost) {
        Pokemon[] copy = new Pokemon[to - from];
        for (int i = from; i < to; i++) {
            copy[i - from] = source[i].clone(true, access);
            if (levelBoost > 0) copy[i - from].setLevel(Math.min(100, source[i].getLevel() + levelBoost));
        }
        return copy;
    }

    /**
     * Builds a new trainer with the given team and entity, taking name, gimmicks, bag, battle
     * theme and AI from the source.
     */
    private static TrainerNPC copyTrainer(TrainerNPC source, Pokemon[] team, class_1309 entity) {
        return new TrainerNPC(source.getName(), team, source.getGimmicks(), source.getBag(),
                source.getBattleTheme(), source.getBattleAI(), entity);
    }

    /**
     * Without a player level penalty, RCT's default rules are returned as is. With one, only the
     * maximum item uses carry over from the defaults. Player healing is switched off and player
     * levels are adjusted, and every other rule takes the builder's own value.
     */
    private static BattleRules battleRules(CoopSession session) {
        var defaults = ModCommon.RCT.getBattleManager().getDefaultRules();
        // With a player level penalty, player levels are adjusted while NPC levels are left alone.
        if (session.handicaps.playerLevelPenalty() == 0) return defaults;
        return new BattleRules.Builder()
                .withMaxItemUses(defaults.getMaxItemUses())
                .withHealPlayers(false)
                .withAdjustPlayerLevels(true)
                .withAdjustNPCLevels(false)
                .build();
    }

    /**
     * Creates a class_1531 entity at the trainer's current coordinates, sets several flags on it,
     * tags it "cobblecoop_host" and adds it to the trainer's world.
     */
    private static class_1531 spawnHost(TrainerMob trainer) {
        var host = new class_1531(class_1299.field_6131, trainer.method_37908());
        host.method_5814(trainer.method_23317(), trainer.method_23318(), trainer.method_23321());
        host.method_5648(true); host.method_5875(true); host.method_5684(true);
        host.method_5803(true); host.method_6907(true); host.field_5960 = true;
        host.method_5780("cobblecoop_host");
        trainer.method_37908().method_8649(host);
        return host;
    }

    /**
     * Registers host and partner against the trainer mobs as an RCT battle, then marks the entry
     * found for the host with CoopRewards. Players go in the first array and mobs in the last,
     * with the two middle arrays left empty. Every exception is logged and swallowed.
     */
    private static void registerRewardBattle(class_3222 host, class_3222 partner,
            TrainerMob primary, TrainerMob secondary) {
        try {
            List<TrainerMob> mobs = new ArrayList<>(2);
            mobs.add(primary); if (secondary != null) mobs.add(secondary);
            TrainerManager manager = RCTMod.getInstance().getTrainerManager();
            manager.addBattle(new class_1657[] { host, partner }, new TrainerMob[0],
                    new class_1657[0], mobs.toArray(new TrainerMob[0]));
            // The lookup uses the host's id, so marking relies on addBattle having indexed the new
            // battle under the host; launch checked earlier that no battle was registered for the
            // host.
            TrainerBattle registered = manager.getBattle(host.method_5667()).orElse(null);
            if (registered == null) {
                CobbleCoop.LOGGER.warn("RCT did not expose the registered co-op reward battle");
                return;
            }
            CoopRewards.mark(registered);
        } catch (Throwable error) {
            // The RCT battle remains valid even if this optional reward registration fails.
            CobbleCoop.LOGGER.warn("Co-op reward registration failed", error);
        }
    }

    /**
     * Styles the message through method_27661 and method_27692 before sending it; every launch
     * failure reports through here.
     */
    static void fail(class_3222 player, class_2561 message) {
        player.method_43496(message.method_27661().method_27692(class_124.field_1061));
    }

    /**
     * Delegates to CoopSessionManager; the game-time argument is not used.
     */
    public static boolean isBattleSuppressed(UUID playerId, long ignoredGameTime) {
        return CoopSessionManager.isBattleSuppressed(playerId);
    }

    /**
     * Half-open ranges, from inclusive and to exclusive, in the form cloneRange consumes.
     */
    record BossTeamSplit(int firstFrom, int firstTo, int secondFrom, int secondTo) {}
}
