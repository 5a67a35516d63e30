/*
 * Runs co-op trainer battles on the server. A sneak or plain right-click on an RCT trainer mob,
 * depending on the player's stored preference, opens a setup session in CoopSessionManager, and
 * rate-limited client packets are handed to that manager on the server thread. When a session is
 * ready, launch builds both player sides and a two-trainer NPC side, starts the battle through the
 * RCT battle manager and registers it for rewards. NPC teams are cloned, randomized, levelled and
 * handicapped in a fixed order, while player teams go through subset. A reward context scored from
 * team and trainer levels is built before the battle and attached to the RCT trainer battle after
 * it starts.
 */
package com.dorribex.cobblecoop.core;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.compat.rct.RctBattleData;
import com.dorribex.cobblecoop.config.CobbleCoopServerConfig;
import com.dorribex.cobblecoop.core.battle.CompetitiveBattleIntent;
import com.dorribex.cobblecoop.core.battle.CoopPlayer;
import com.dorribex.cobblecoop.core.battle.CoopRewards;
import com.dorribex.cobblecoop.core.competitive.CompetitiveLeadPlanner;
import com.dorribex.cobblecoop.core.competitive.CompetitiveMechanicBuilder;
import com.dorribex.cobblecoop.core.competitive.CompetitiveTeamRandomizer;
import com.dorribex.cobblecoop.core.model.HandicapSettings;
import com.dorribex.cobblecoop.core.model.InteractionMode;
import com.dorribex.cobblecoop.net.CancelSessionPayload;
import com.dorribex.cobblecoop.net.InteractionPreferencePayload;
import com.dorribex.cobblecoop.net.InviteResponsePayload;
import com.dorribex.cobblecoop.net.SetupChoicePayload;
import com.dorribex.cobblecoop.net.TeamChoicePayload;
import com.dorribex.cobblecoop.net.TeamDraftPayload;
import com.dorribex.cobblecoop.platform.CoopPlatforms;
import com.dorribex.cobblecoop.rewards.ChallengeRewardSelector;
import com.dorribex.cobblecoop.rewards.HandicapRewardScorer;
import com.dorribex.cobblecoop.rewards.PlayerRewardState;
import com.dorribex.cobblecoop.rewards.RewardContext;
import com.dorribex.cobblecoop.rewards.RewardHistory;
import com.dorribex.cobblecoop.rewards.RewardProtection;
import com.dorribex.cobblecoop.rewards.config.CobbleCoopRewardConfig;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class CoopServer {
  /**
   * Per-player interaction preference from the client, keyed by player UUID; a player with no
   * entry is treated as SNEAK_RIGHT_CLICK by shouldOpenCoop, and the entry is dropped on
   * disconnect.
   */
  private static final Map<UUID, InteractionMode> INTERACTION_MODES = new HashMap<>();
  /**
   * Per-player debug flag sent with the interaction preference; a missing entry counts as false in
   * debugCommandsEnabled, and the entry is removed on disconnect.
   */
  private static final Map<UUID, Boolean> DEBUG_MODES = new HashMap<>();

  private CoopServer() {
  }

  /**
   * Must be called once at startup so trainer clicks and disconnects reach this class through the
   * platform layer.
   */
  public static void register() {
    CoopPlatforms.get().registerUseEntity(CoopServer::onUseEntity);
    CoopPlatforms.get().registerPlayerDisconnect(CoopServer::onDisconnect);
  }

  private static InteractionResult onUseEntity(Player player, Level level, InteractionHand hand,
      Entity entity) {
    // Only main-hand, server-side clicks by a ServerPlayer on a TrainerMob are considered;
    // everything else returns PASS so normal handling continues.
    if (level.isClientSide || hand != InteractionHand.MAIN_HAND || !(entity instanceof TrainerMob mob)
        || !(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
    // A reserved trainer answers every player with the reservation message and reports SUCCESS, so
    // the click counts as handled even when the player's preference would not open a co-op setup.
    if (CoopSessionManager.isTrainerReserved(mob.getUUID())) {
      fail(serverPlayer, CoopSessionManager.reservationMessage(mob.getUUID())); return InteractionResult.SUCCESS;
    }
    // When the preference does not match this click, PASS leaves the trainer's own interaction
    // untouched.
    if (!shouldOpenCoop(serverPlayer)) return InteractionResult.PASS;
    CoopSessionManager.openSetup(serverPlayer, mob);
    return InteractionResult.SUCCESS;
  }

  public static void handle(ServerPlayer player, SetupChoicePayload payload) {
    // The rate limit is checked on the calling thread before anything is queued, so rejected
    // packets never reach the server thread; the session work itself runs later inside execute.
    if (!CoopPacketRateLimiter.allow(player.getUUID(), CoopPacketRateLimiter.Action.SETUP_CHOICE)) return;
    player.getServer().execute(() -> CoopSessionManager.onSetupChoice(player, payload.sessionId(),
        payload.boss(), payload.size(), payload.partner(), payload.secondaryTrainer(), payload.handicaps()));
  }
  public static void handle(ServerPlayer player, InviteResponsePayload payload) {
    if (!CoopPacketRateLimiter.allow(player.getUUID(), CoopPacketRateLimiter.Action.INVITE_RESPONSE)) return;
    // Only the session id and the accept flag are forwarded; whether the responder belongs to that
    // session is left to CoopSessionManager.
    player.getServer().execute(() -> CoopSessionManager.onInviteResponse(player, payload.sessionId(), payload.accept()));
  }
  public static void handle(ServerPlayer player, TeamChoicePayload payload) {
    if (!CoopPacketRateLimiter.allow(player.getUUID(), CoopPacketRateLimiter.Action.TEAM_CHOICE)) return;
    // The payload indices are the player's chosen party slots, passed unchanged to the session
    // manager.
    player.getServer().execute(() -> CoopSessionManager.onTeamChoice(player, payload.sessionId(), payload.indices()));
  }

  public static void handle(ServerPlayer player, TeamDraftPayload payload) {
    if (!CoopPacketRateLimiter.allow(player.getUUID(), CoopPacketRateLimiter.Action.TEAM_DRAFT)) return;
    // Same pattern as the other handlers: throttle per action, then run the draft update on the
    // server thread.
    player.getServer().execute(() -> CoopSessionManager.onTeamDraft(
        player, payload.sessionId(), payload.indices()));
  }

  public static void handle(ServerPlayer player, CancelSessionPayload payload) {
    if (!CoopPacketRateLimiter.allow(player.getUUID(), CoopPacketRateLimiter.Action.CANCEL_SESSION)) return;
    // Cancellation goes through the same per-action throttle as the other packets.
    player.getServer().execute(() -> CoopSessionManager.cancelFromClient(player, payload.sessionId()));
  }

  public static void handle(ServerPlayer player, InteractionPreferencePayload payload) {
    if (!CoopPacketRateLimiter.allow(
        player.getUUID(), CoopPacketRateLimiter.Action.INTERACTION_PREFERENCE)) return;
    // Both maps are written inside this server-thread task, so reads in onUseEntity and
    // debugCommandsEnabled see a consistent pair.
    player.getServer().execute(() -> {
      INTERACTION_MODES.put(player.getUUID(), payload.mode());
      DEBUG_MODES.put(player.getUUID(), payload.debugMode());
      // Turning debug mode off also stops any active CoopDebug state for this player.
      if (!payload.debugMode()) CoopDebug.disable(player.getUUID());
      // Resends the command tree so the client's command list is rebuilt after the debug flag
      // changes.
      player.getServer().getCommands().sendCommands(player);
    });
  }

  /**
   * Clears every per-player record this class and its helpers keep, then lets the session manager
   * handle a session the player was part of.
   */
  public static void onDisconnect(ServerPlayer player) {
    INTERACTION_MODES.remove(player.getUUID());
    DEBUG_MODES.remove(player.getUUID());
    CoopPacketRateLimiter.clear(player.getUUID());
    CoopDebug.onDisconnect(player.getUUID());
    CoopSessionManager.onDisconnect(player);
  }

  private static boolean shouldOpenCoop(ServerPlayer player) {
    // RIGHT_CLICK opens on a plain click only when the server config allows it; otherwise it falls
    // back to sneak-clicking, the same as the default mode.
    return switch (INTERACTION_MODES.getOrDefault(player.getUUID(), InteractionMode.SNEAK_RIGHT_CLICK)) {
      case SNEAK_RIGHT_CLICK -> player.isShiftKeyDown();
      case RIGHT_CLICK -> CobbleCoopServerConfig.allowDirectRightClick()
          ? !player.isShiftKeyDown() : player.isShiftKeyDown();
      case DISABLED -> false;
    };
  }

  static boolean debugCommandsEnabled(ServerPlayer player) {
    // Debug commands need both the player's own debug flag and permission level 2; a null player
    // is always refused.
    return player != null && debugCommandsEnabled(
        DEBUG_MODES.getOrDefault(player.getUUID(), false),
        player.createCommandSourceStack().hasPermission(2));
  }

  static boolean debugCommandsEnabled(boolean debugEnabled, boolean hasPermission) {
    return debugEnabled && hasPermission;
  }

  /**
   * Returns the new battle id, or null after telling the host why; partner must be non-null even
   * in debug solo, because it is checked for an existing battle and named in the log.
   */
  static UUID launch(CoopSession session, ServerPlayer player, ServerPlayer partner,
      TrainerMob mob, TrainerMob secondMob) {
    if (mob == null) { fail(player, Component.translatable("cobblecoop.msg.trainer_gone")); return null; }
    // The reward context is built before the battle starts, from untouched teams; debug solo
    // sessions get one only when debug rewards were requested.
    session.rewardContext = CobbleCoopRewardConfig.enabled()
        && (!session.debugSolo || session.debugRewards)
        ? createRewardContext(session, player, partner, mob, secondMob)
        : null;
    try {
      TrainerRegistry registry = ModCommon.RCT.getTrainerRegistry();
      TrainerManager manager = RCTMod.getInstance().getTrainerManager();
      // Refuses to start while either player is already in an RCT battle.
      if (manager.getBattle(player.getUUID()).isPresent()
          || manager.getBattle(partner.getUUID()).isPresent()) {
        fail(player, Component.translatable("cobblecoop.msg.player_busy"));
        return null;
      }

      // The host always fights with the chosen slots; progress is tracked for the host, and debug
      // sessions without rewards mark that progress as reward-disabled.
      CoopPlayer left = new CoopPlayer(player, subset(session.hostTeam, session.hostChoice,
          player.level().registryAccess(), session.handicaps, session.highestNpcLevel,
          session, player.getUUID(), session.debugSolo, session.debugSolo && !session.debugRewards));
      // Despite its name, this list is the players' side: the host plus the partner or the debug
      // ally.
      List<Trainer> right;
      if (session.debugSolo) {
        TrainerNPC source = registry.getById(mob.getTrainerId(), TrainerNPC.class);
        if (source == null) {
          fail(player, Component.translatable("cobblecoop.msg.no_npc_data")); return null;
        }
        // The debug ally fights with copies of the partner's chosen team, without progress tracking.
        Pokemon[] allyTeam = subset(session.partnerTeam, session.partnerChoice,
            player.level().registryAccess(), session.handicaps, session.highestNpcLevel,
            session, null, true, true);
        // The ally needs an entity to act as its trainer; an invisible armor stand at the
        // trainer's position is spawned for it.
        session.debugAllyHost = spawnHost(mob);
        if (session.debugAllyHost == null) {
          fail(player, Component.translatable("cobblecoop.msg.failed", "EntitySpawnRejected"));
          return null;
        }
        // The ally borrows the bag and battle AI of the clicked trainer's NPC data.
        right = List.of(left, new TrainerNPC(player.getGameProfile().getName() + " Debug Ally",
            allyTeam, source.getBag(), source.getBattleAI(), session.debugAllyHost));
      } else {
        // The partner's slots are copied or used directly according to the handicaps, with
        // progress tracked under the partner's UUID.
        right = List.of(left, new CoopPlayer(partner, subset(session.partnerTeam,
            session.partnerChoice, partner.level().registryAccess(), session.handicaps,
            session.highestNpcLevel, session, partner.getUUID(), false, false)));
      }
      // Boss mode splits one trainer's team into two temporary trainers; multi mode needs a second
      // trainer mob.
      List<Trainer> target = session.boss ? createBossSide(session, registry, mob)
          : createMultiSide(session, registry, mob, secondMob);
      if (target == null) {
        fail(player, Component.translatable(session.boss
            ? "cobblecoop.msg.no_npc_data" : "cobblecoop.msg.need_two_trainers")); return null;
      }

      BattleRules rules = battleRules(session);
      CoopBattleFormatProvider format = new CoopBattleFormatProvider(
          session.handicaps, session.highestNpcLevel);
      UUID battleId;
      // The launch context stays open only while the battle is started, so it sees the NPC side
      // and handicaps during startBattle and is closed whether it succeeds or throws.
      try (var ignored = CoopBattleLaunchContext.open(target, session.handicaps)) {
        try {
          battleId = ModCommon.RCT.getBattleManager().startBattle(right, target, format, rules);
        } catch (RuntimeException | LinkageError failure) {
          // Competitive intents recorded for the NPC Pokemon are discarded before rethrowing, so a
          // failed start leaves none behind; the outer catch then reports the failure.
          CompetitiveBattleIntent.discard(trainerPokemon(target)); throw failure;
        }
      }
      if (battleId == null) {
        CompetitiveBattleIntent.discard(trainerPokemon(target));
        fail(player, Component.translatable("cobblecoop.msg.start_null")); return null;
      }
      session.battleId = battleId;
      // Intents are bound to the battle id only after the start succeeded.
      CompetitiveBattleIntent.bind(battleId, trainerPokemon(target));
      // If reward registration fails, the exception thrown here is caught by the outer catch and
      // reported like any other launch failure, making launch return null.
      if (session.debugSolo && !session.debugRewards) CoopRewards.markDebug(player, mob, secondMob);
      else if (!registerRewardBattle(session, player, partner, mob, secondMob))
        throw new IllegalStateException("RCT did not register the co-op reward battle");
      // Location text for the log and debug trace; multi mode names both trainers, for example
      // "Ace + Veteran".
      String location = secondMob == null ? mob.getDisplayName().getString()
          : mob.getDisplayName().getString() + " + " + secondMob.getDisplayName().getString();
      CobbleCoop.LOGGER.info(
          "Co-op session {} started at {}: {} and {} ({} mode, {} each, {} handicaps).",
          session.id, location,
          player.getGameProfile().getName(), partner.getGameProfile().getName(),
          session.boss ? "Boss" : "Multi", session.size, session.handicaps.activeCount());
      var started = Component.translatable("cobblecoop.msg.started")
          .withStyle(ChatFormatting.GREEN);
      player.sendSystemMessage(started);
      // In debug solo the partner has no part in the battle, so only the host gets the start
      // message.
      if (!session.debugSolo) partner.sendSystemMessage(started);
      CoopDebug.trace(player.getServer(), "Session " + session.id + " started at "
          + location + (session.debugSolo ? " in Battle Stage mode." : "."));
      return battleId;
    } catch (Exception failure) {
      return launchFailed(player, failure);
    } catch (LinkageError failure) {
      return launchFailed(player, failure);
    }
  }

  private static UUID launchFailed(ServerPlayer player, Throwable failure) {
    // The full stack trace goes to the log, while the player sees only the exception's simple
    // class name.
    CobbleCoop.LOGGER.warn("Co-op launch failed", failure);
    fail(player, Component.translatable("cobblecoop.msg.failed",
        failure.getClass().getSimpleName()));
    return null;
  }

  private static List<Trainer> createBossSide(CoopSession session,
      TrainerRegistry registry, TrainerMob mob) {
    // Without NPC data or a team the boss side cannot be built, and launch reports missing NPC
    // data.
    TrainerNPC source = registry.getById(mob.getTrainerId(), TrainerNPC.class);
    Pokemon[] team;
    if (source == null || (team = source.getTeam()) == null) return null;
    BossTeamSplit split = splitBossTeam(team.length, session.size);
    if (split == null) {
      CobbleCoop.LOGGER.warn("Boss co-op requires at least two Pokemon to create "
          + "two non-empty trainer teams; trainer {} has {}", mob.getTrainerId(), team.length);
      return null;
    }
    RegistryAccess access = mob.level().registryAccess();
    CompetitiveTeamRandomizer.Context competitiveContext = new CompetitiveTeamRandomizer.Context();
    // Seeds come from the session id and the trainer's UUID, so the same session and trainer
    // always give the same randomization; the second half is XORed with a fixed constant so the
    // two halves differ.
    long leftSeed = session.id ^ mob.getUUID().getMostSignificantBits();
    long rightSeed = leftSeed ^ 0xd1b54a32d192ed03L;
    // Both halves share one randomizer context, so the competitive randomizer can take the whole
    // NPC side into account when it finalizes both.
    Pokemon[] left = cloneRange(team, split.firstFrom(), split.firstTo(),
        access, session.handicaps, leftSeed, competitiveContext);
    Pokemon[] right = cloneRange(team, split.secondFrom(), split.secondTo(),
        access, session.handicaps, rightSeed, competitiveContext);
    // The order matters: species and evolution are fixed first, then move and item details, then
    // mechanics are planned on the final clones.
    finalizeCompetitiveSide(team, split.firstFrom(), left, team, split.secondFrom(), right,
        session.handicaps, leftSeed, rightSeed, competitiveContext);
    prepareTrainerTeamDetails(left, leftSeed, right, rightSeed, session.handicaps,
        competitiveContext);

    List<CompetitiveMechanicBuilder.Entry> mechanics = new ArrayList<>();
    // Mechanic entries pair each clone with the original slot it came from, using the same offsets
    // as the split.
    addMechanicEntries(mechanics, source, team, split.firstFrom(), left);
    addMechanicEntries(mechanics, source, team, split.secondFrom(), right);
    CompetitiveMechanicBuilder.Plan plan =
        CompetitiveMechanicBuilder.plan(mechanics, session.handicaps);

    // The first temporary trainer uses the clicked mob as its entity, and the second uses this
    // invisible host; if spawning fails launch reports missing NPC data.
    session.bossHost = spawnHost(mob);
    if (session.bossHost == null) return null;
    // Temporary ids combine the trainer id with the unsigned session id and a $A or $B suffix, and
    // are stored on the session.
    String base = mob.getTrainerId() + "$coop$" + Long.toUnsignedString(session.id);
    session.temporaryTrainerA = base + "$A";
    session.temporaryTrainerB = base + "$B";
    // Any earlier registration under the same ids is removed before registering new ones.
    registry.unregisterById(session.temporaryTrainerA);
    registry.unregisterById(session.temporaryTrainerB);
    List<Trainer> result = List.of(
        registry.registerNPC(session.temporaryTrainerA,
            copyTrainer(source, left, plan.mapFor(left), mob)),
        registry.registerNPC(session.temporaryTrainerB,
            copyTrainer(source, right, plan.mapFor(right), session.bossHost)));
    return result;
  }

  /// Splits the first min(bossTeamSize, 2 * perTrainer) roster slots into two
  /// halves. The first half takes the extra Pokemon when that count is odd.
  static BossTeamSplit splitBossTeam(int bossTeamSize, int perTrainer) {
    // Example: a team of 5 with 3 per trainer gives total 5 and first 3, so slots 0 to 2 and 3 to
    // 4; a team of 6 with 2 per trainer gives total 4, so slots 0 to 1 and 2 to 3. Ranges end
    // exclusive, and the 2L product avoids int overflow for large perTrainer.
    if (bossTeamSize < 2 || perTrainer < 1) return null;
    int total = (int) Math.min(bossTeamSize, 2L * perTrainer);
    int first = (total + 1) / 2;
    return new BossTeamSplit(0, first, first, total);
  }

  private static List<Trainer> createMultiSide(CoopSession session,
      TrainerRegistry registry, TrainerMob mob, TrainerMob second) {
    // Returning null here makes launch report that two trainers are needed.
    if (second == null) return null;
    TrainerNPC a = registry.getById(mob.getTrainerId(), TrainerNPC.class);
    TrainerNPC b = registry.getById(second.getTrainerId(), TrainerNPC.class);
    // Both trainers need NPC data and non-empty teams, and the same NPC object twice is refused.
    if (a == null || b == null || a == b || a.getTeam() == null
        || a.getTeam().length == 0 || b.getTeam() == null || b.getTeam().length == 0) {
      return null;
    }
    String base = mob.getTrainerId() + "$coop$" + Long.toUnsignedString(session.id);
    session.temporaryTrainerA = base + "$A";
    session.temporaryTrainerB = base + "$B";
    registry.unregisterById(session.temporaryTrainerA);
    registry.unregisterById(session.temporaryTrainerB);
    RegistryAccess access = mob.level().registryAccess();
    CompetitiveTeamRandomizer.Context competitiveContext = new CompetitiveTeamRandomizer.Context();
    // Each team is seeded from the session id and its own trainer's UUID, so the two teams
    // randomize independently but reproducibly.
    long firstSeed = session.id ^ mob.getUUID().getMostSignificantBits();
    long secondSeed = session.id ^ second.getUUID().getMostSignificantBits();
    Pokemon[] firstTeam = cloneRange(a.getTeam(), 0, a.getTeam().length, access, session.handicaps,
        firstSeed, competitiveContext);
    Pokemon[] secondTeam = cloneRange(b.getTeam(), 0, b.getTeam().length, access, session.handicaps,
        secondSeed, competitiveContext);
    finalizeCompetitiveSide(a.getTeam(), 0, firstTeam, b.getTeam(), 0, secondTeam, session.handicaps,
        firstSeed, secondSeed, competitiveContext);
    prepareTrainerTeamDetails(firstTeam, firstSeed, secondTeam, secondSeed, session.handicaps,
        competitiveContext);
    List<CompetitiveMechanicBuilder.Entry> mechanics = new ArrayList<>();
    addMechanicEntries(mechanics, a, a.getTeam(), 0, firstTeam);
    addMechanicEntries(mechanics, b, b.getTeam(), 0, secondTeam);
    CompetitiveMechanicBuilder.Plan plan = CompetitiveMechanicBuilder.plan(mechanics, session.handicaps);
    // Unlike boss mode, each temporary trainer keeps its own mob as its entity, so no host is
    // spawned.
    List<Trainer> result = List.of(
        registry.registerNPC(session.temporaryTrainerA,
            copyTrainer(a, firstTeam, plan.mapFor(firstTeam), mob)),
        registry.registerNPC(session.temporaryTrainerB,
            copyTrainer(b, secondTeam, plan.mapFor(secondTeam), second)));
    return result;
  }

  private static void prepareTrainerTeamDetails(Pokemon[] firstTeam, long firstSeed,
      Pokemon[] secondTeam, long secondSeed, HandicapSettings handicaps,
      CompetitiveTeamRandomizer.Context competitiveContext) {
    // Every randomization step below gets the full list of both teams, so choices can depend on
    // the whole NPC side.
    List<Pokemon> sidePokemon = new ArrayList<>(firstTeam.length + secondTeam.length);
    for (Pokemon pokemon : firstTeam) sidePokemon.add(pokemon);
    for (Pokemon pokemon : secondTeam) sidePokemon.add(pokemon);
    List<Pokemon> teamPokemon = List.copyOf(sidePokemon);
    TrainerPokemonRandomizer.randomizeTeamDetails(firstTeam, handicaps, firstSeed,
        competitiveContext.moveRoles(), teamPokemon);
    TrainerPokemonRandomizer.randomizeTeamDetails(secondTeam, handicaps, secondSeed,
        competitiveContext.moveRoles(), teamPokemon);
    // The held-item seed mixes both team seeds, rotating the second by 17 bits, so swapping the
    // teams gives a different result.
    TrainerHeldItemRandomizer.randomizeTeam(teamPokemon, handicaps.trainerItemRandomizer(),
        firstSeed ^ Long.rotateLeft(secondSeed, 17));
    CompetitiveTrainerStats.apply(teamPokemon, handicaps);
    // Lead order is set last, after species, moves, items and stats are final.
    CompetitiveLeadPlanner.order(firstTeam, secondTeam, competitiveContext);
  }

  private static void addMechanicEntries(List<CompetitiveMechanicBuilder.Entry> entries,
      TrainerNPC npc, Pokemon[] sourceTeam, int sourceStart, Pokemon[] clones) {
    for (int index = 0; index < clones.length; index++) {
      // clones must not be longer than the source slots left after sourceStart.
      Pokemon source = sourceTeam[sourceStart + index];
      entries.add(new CompetitiveMechanicBuilder.Entry(
          source, clones[index], RctBattleData.gimmicks(npc, source)));
    }
  }

  /**
   * Returns one battle Pokemon per chosen slot; indices must be valid slots of source. A null
   * progressOwner skips progress tracking, which is how the debug ally's team is built.
   */
  private static Pokemon[] subset(Pokemon[] source, int[] indices, RegistryAccess access,
                                  HandicapSettings h, int highestNpcLevel, CoopSession session,
                                  UUID progressOwner, boolean debugDefensive,
                                  boolean debugRewardsDisabled) {
    Pokemon[] result = new Pokemon[indices.length];
    PlayerPartyStore progressStore = progressOwner == null ? null : new PlayerPartyStore(progressOwner);
    for (int i = 0; i < indices.length; i++) {
      Pokemon original = source[indices[i]];
      // Without debug mode or a handicap that needs copies, the real party Pokemon fights directly
      // and is tracked as both battle Pokemon and original.
      if (!debugDefensive && !h.requiresBattleCopy()) {
        result[i] = original;
        if (progressOwner != null) CoopBattleProgress.track(
            session, original, original, debugRewardsDisabled, progressOwner);
        continue;
      }

      // Everything below changes only the clone, never the party Pokemon.
      Pokemon clone = original.clone(true, access);
      if (h.hasPlayerLevelCap()) {
        clone.setLevel(h.adjustedPlayerLevel(original.getLevel(), highestNpcLevel));
      }
      if (h.banHeldItems() && !clone.heldItem().isEmpty()) clone.removeHeldItem();
      // Current health is saved before stat handicaps change max HP and then capped at the new
      // max; for example 80 HP with max HP cut to 60 becomes 60.
      int configuredHealth = clone.getCurrentHealth();
      PokemonStatHandicaps.applyPlayer(clone, h);
      clone.setCurrentHealth(Math.min(configuredHealth, clone.getMaxHealth()));
      applyMoveHandicaps(clone, h);
      // Starting health is applied last, from the already capped health and the final max HP.
      if (h.startingHealthPercent() < 100) {
        clone.setCurrentHealth(h.startingHealth(clone.getCurrentHealth(), clone.getMaxHealth()));
      }
      if (progressStore != null) {
        // The clone is added to a party store opened for the owner before its progress is tracked
        // against the original.
        progressStore.add(clone);
        CoopBattleProgress.track(session, clone, original, debugRewardsDisabled, progressOwner);
      }
      result[i] = clone;
    }
    return result;
  }

  private static void applyMoveHandicaps(Pokemon pokemon, HandicapSettings handicaps) {
    // With no move handicap set, the move set is left exactly as it is.
    if (!handicaps.banStatusMoves() && handicaps.maxMoves() == 0
        && handicaps.movePpPercent() == 100) return;
    List<Move> eligible = new ArrayList<>(4);
    for (Move move : pokemon.getMoveSet()) {
      // Status moves are recognized by the damage category name "status", in any letter case.
      if (handicaps.banStatusMoves() && "status".equalsIgnoreCase(
          move.getDamageCategory().getName())) continue;
      eligible.add(move);
    }
    // A maxMoves of 0 means no limit. Example: four moves, one of them status, with the ban on and
    // maxMoves 2, gives three eligible moves of which the first two in move-set order are kept.
    int allowed = handicaps.maxMoves() == 0 ? eligible.size()
        : Math.min(handicaps.maxMoves(), eligible.size());
    pokemon.getMoveSet().clear();
    for (int i = 0; i < allowed; i++) {
      Move move = eligible.get(i);
      // PP is reduced only on the moves that are kept.
      if (handicaps.movePpPercent() < 100) {
        move.setCurrentPp(handicaps.reducedPp(move.getCurrentPp(), move.getMaxPp()));
      }
      pokemon.getMoveSet().add(move);
    }
  }
  private static Pokemon[] cloneRange(Pokemon[] source, int from, int to, RegistryAccess access,
      HandicapSettings h, long seed, CompetitiveTeamRandomizer.Context competitiveContext) {
    // Copies slots from to to, end exclusive, into a new array indexed from 0.
    Pokemon[] result = new Pokemon[to - from];
    boolean[] wasFull = new boolean[result.length];
    boolean competitiveRandomizer = CompetitiveTeamRandomizer.enabled(h);
    for (int i = from; i < to; i++) {
      // Whether the source was at full health is recorded before any change, so
      // finishTrainerCopies can restore full health after stat changes.
      wasFull[i - from] = source[i].getCurrentHealth() >= source[i].getMaxHealth();
      result[i - from] = source[i].clone(true, access);
      // Shifting the source index into the upper bits gives each slot its own species seed.
      if (!competitiveRandomizer) TrainerPokemonRandomizer.randomizeSpecies(
          result[i - from], h, seed ^ ((long) i << 32));
      // The level boost is added to the source level and capped at 100.
      if (h.npcLevelBoost() > 0) result[i - from].setLevel(Math.min(100, source[i].getLevel() + h.npcLevelBoost()));
      if (!competitiveRandomizer) TrainerLevelEvolution.apply(result[i - from], h);
    }
    // With the competitive randomizer, species, evolution and the health pass are left to
    // finalizeCompetitiveSide, so returning here keeps finishTrainerCopies from running twice.
    if (competitiveRandomizer) return result;
    finishTrainerCopies(source, from, result, wasFull, h);
    return result;
  }

  private static void finalizeCompetitiveSide(Pokemon[] firstSource, int firstFrom, Pokemon[] firstTeam,
      Pokemon[] secondSource, int secondFrom, Pokemon[] secondTeam, HandicapSettings h,
      long firstSeed, long secondSeed, CompetitiveTeamRandomizer.Context context) {
    // Does nothing unless the competitive randomizer is enabled, which matches cloneRange
    // returning early in that case.
    if (!CompetitiveTeamRandomizer.enabled(h)) return;
    CompetitiveTeamRandomizer.randomizeSide(firstTeam, firstSeed, secondTeam, secondSeed, h, context);
    for (Pokemon pokemon : firstTeam) TrainerLevelEvolution.apply(pokemon, h);
    for (Pokemon pokemon : secondTeam) TrainerLevelEvolution.apply(pokemon, h);
    CompetitiveTeamRandomizer.recordFinalTeam(context, firstTeam);
    CompetitiveTeamRandomizer.recordFinalTeam(context, secondTeam);
    // Full-health flags are taken again from the source slots, because cloneRange did not pass its
    // own on in this path.
    finishTrainerCopies(firstSource, firstFrom, firstTeam, fullHealth(firstSource, firstFrom, firstTeam.length), h);
    finishTrainerCopies(secondSource, secondFrom, secondTeam, fullHealth(secondSource, secondFrom, secondTeam.length), h);
  }

  private static boolean[] fullHealth(Pokemon[] source, int from, int count) {
    boolean[] result = new boolean[count];
    for (int i = 0; i < count; i++) result[i] = source[from + i].getCurrentHealth()
        >= source[from + i].getMaxHealth();
    return result;
  }

  private static void finishTrainerCopies(Pokemon[] source, int from, Pokemon[] result,
      boolean[] wasFull, HandicapSettings h) {
    for (int i = 0; i < result.length; i++) {
      Pokemon samePokemon = result[i];
      PokemonStatHandicaps.applyTrainer(samePokemon, h);
      // A Pokemon that started at full health is raised to its new max HP, so a higher trainer HP
      // stat does not leave it short; any other Pokemon is only capped at the new max.
      samePokemon.setCurrentHealth(wasFull[i]
          ? samePokemon.getMaxHealth()
          : Math.min(samePokemon.getCurrentHealth(), samePokemon.getMaxHealth()));
    }
  }

  /**
   * Collects the non-null Pokemon from every trainer's team into an unmodifiable list, used to
   * bind or discard competitive intents.
   */
  private static List<Pokemon> trainerPokemon(List<Trainer> trainers) {
    List<Pokemon> pokemon = new ArrayList<>();
    for (Trainer trainer : trainers) {
      if (trainer.getTeam() == null) continue;
      for (Pokemon candidate : trainer.getTeam()) {
        if (candidate != null) pokemon.add(candidate);
      }
    }
    return List.copyOf(pokemon);
  }

  private static TrainerNPC copyTrainer(TrainerNPC source, Pokemon[] team,
      TrainerNPC.GimmicksMap gimmicks, LivingEntity trainerHost) {
    // Keeps the source trainer's name, bag, battle theme and AI, and replaces the team, gimmicks
    // and entity.
    return new TrainerNPC(source.getName(), team, gimmicks, source.getBag(),
        source.getBattleTheme(), source.getBattleAI(), trainerHost);
  }

  private static BattleRules battleRules(CoopSession session) {
    BattleRules defaults = ModCommon.RCT.getBattleManager().getDefaultRules();
    // Default rules are used only when real party Pokemon fight in a non-debug session.
    if (!session.debugSolo && !session.handicaps.requiresBattleCopy()) return defaults;
    // Copied teams keep their handicapped state: no healing and no level adjustment.
    return new BattleRules.Builder().withMaxItemUses(defaults.getMaxItemUses())
        .withHealPlayers(false)
        .withAdjustPlayerLevels(false)
        .withAdjustNPCLevels(false)
        .build();
  }

  private static ArmorStand spawnHost(TrainerMob source) {
    // The host is an invisible, silent, invulnerable armor stand at the trainer's position, with
    // no gravity or physics, tagged cobblecoop_host.
    ArmorStand host = new ArmorStand(EntityType.ARMOR_STAND, source.level());
    host.setPos(source.getX(), source.getY(), source.getZ());
    host.setInvisible(true); host.setNoGravity(true); host.setInvulnerable(true);
    host.setSilent(true); host.setNoBasePlate(true); host.noPhysics = true;
    host.addTag("cobblecoop_host");
    // If the world rejects the entity, it is discarded and null is returned for the caller to
    // report.
    if (!source.level().addFreshEntity(host)) {
      host.discard();
      CobbleCoop.LOGGER.warn(
          "Could not create the temporary co-op trainer host for {}.", source.getTrainerId());
      return null;
    }
    return host;
  }

  private static boolean registerRewardBattle(CoopSession session, ServerPlayer player,
      ServerPlayer partner, TrainerMob firstTrainer, TrainerMob secondTrainer) {
    try {
      List<TrainerMob> trainers = new ArrayList<>(2);
      trainers.add(firstTrainer);
      if (secondTrainer != null) trainers.add(secondTrainer);
      TrainerManager manager = RCTMod.getInstance().getTrainerManager();
      // Debug solo registers only the host as a player; the two empty arrays are passed to RCT
      // unchanged.
      manager.addBattle(session.debugSolo
          ? new Player[] { player } : new Player[] { player, partner },
          new TrainerMob[0], new Player[0], trainers.toArray(new TrainerMob[0]));
      // The battle is read back by the host's UUID, and its result is what CoopRewards marks with
      // the session's reward context.
      TrainerBattle registered = manager.getBattle(player.getUUID()).orElse(null);
      if (registered == null) {
        CobbleCoop.LOGGER.warn("RCT did not expose the registered co-op reward battle");
        return false;
      }
      session.rewardBattle = registered;
      CoopRewards.mark(registered, session.rewardContext);
      return true;
    } catch (Exception | LinkageError failure) {
      CobbleCoop.LOGGER.warn("Co-op reward registration failed", failure);
      return false;
    }
  }

  private static RewardContext createRewardContext(CoopSession session, ServerPlayer player,
      ServerPlayer partner, TrainerMob firstTrainer, TrainerMob secondTrainer) {
    LevelPair trainerLevel = trainerLevels(
        session, firstTrainer, secondTrainer);
    int trainerAverage = trainerLevel.adjustedLevel();
    LevelPair playerLevel = playerLevels(session);
    // Final score is clamp(horizonRaw - levelPoints + handicapScore, 0, maximumRewardScore); for
    // example 40 - 10 + 15 = 45 with a maximum of 100. The level-option points are taken out and
    // replaced by a score from the actual team and trainer levels.
    int horizonRaw = HandicapRewardScorer.calculate(
        session.handicaps, session.handicapPolicy);
    int levelPoints = HandicapRewardScorer.levelOptionScore(
        session.handicaps, session.handicapPolicy);
    int handicapScore = RewardProtection.levelScore(
        playerLevel.originalLevel(), playerLevel.adjustedLevel(), trainerAverage);
    int finalScore = Math.min(CobbleCoopRewardConfig.maximumRewardScore(),
        Math.max(0, horizonRaw - levelPoints + handicapScore));
    // Trainer keys and one timestamp are shared by every player, so history lookups are
    // consistent.
    List<String> trainerKeys = trainerKeys(firstTrainer, secondTrainer);
    long now = System.currentTimeMillis();
    Map<UUID, PlayerRewardState> rewardPlayers = new HashMap<>();
    // Both players get the same adjusted team level, because playerLevels combines both teams.
    addRewardState(rewardPlayers, player, playerLevel.adjustedLevel(),
        trainerAverage, trainerKeys, now);
    addRewardState(rewardPlayers, partner, playerLevel.adjustedLevel(),
        trainerAverage, trainerKeys, now);
    RewardContext context = new RewardContext(
        trainerLevel.originalLevel(), trainerAverage, finalScore, trainerKeys, rewardPlayers);
    // The trace shows each part of the score and the tier probabilities for this context.
    CoopDebug.trace(player.getServer(),
        "Reward forecast: score=" + finalScore + ", teamLevel="
            + playerLevel.adjustedLevel() + " (original=" + playerLevel.originalLevel()
            + ", levelPoints=" + handicapScore + "), trainerLevel=" + trainerAverage
            + " (original=" + trainerLevel.originalLevel() + "), tiers="
            + ChallengeRewardSelector.probabilities(context)
            + ", players=" + rewardPlayers);
    return context;
  }

  private static void addRewardState(Map<UUID, PlayerRewardState> players,
      ServerPlayer player, int playerLevel, int trainerLevel, List<String> trainerKeys, long now) {
    // A null player adds no entry.
    if (player == null) return;
    int previous = 0;
    // With two trainer keys, the higher previous victory count of the two is used, for example 1
    // and 3 give 3.
    for (String key : trainerKeys) previous = Math.max(previous,
        RewardHistory.previousVictories(player.getServer(), player.getUUID(), key, now));
    players.put(player.getUUID(), new PlayerRewardState(playerLevel, previous,
        RewardProtection.levelRelevance(playerLevel, trainerLevel), RewardProtection.repeatMultiplier(previous)));
  }

  /// Levels come from the session's stored teams and the chosen slots.
  private static LevelPair playerLevels(CoopSession session) {
    // Original and adjusted levels come from both players' chosen slots and go to
    // RewardProtection.teamLevel.
    List<Integer> originalLevels = new ArrayList<>();
    List<Integer> adjustedLevels = new ArrayList<>();
    addLevels(originalLevels, adjustedLevels, session.hostTeam, session.hostChoice,
        session.handicaps, session.highestNpcLevel);
    addLevels(originalLevels, adjustedLevels, session.partnerTeam, session.partnerChoice,
        session.handicaps, session.highestNpcLevel);
    return new LevelPair(RewardProtection.teamLevel(originalLevels),
        RewardProtection.teamLevel(adjustedLevels));
  }

  private static void addLevels(List<Integer> originalLevels, List<Integer> adjustedLevels,
      Pokemon[] source, int[] choice, HandicapSettings handicaps, int highestNpcLevel) {
    // A missing team or choice adds nothing.
    if (source == null || choice == null) return;
    for (int slot : choice) {
      // Out-of-range slots and empty slots are skipped rather than failing.
      if (slot < 0 || slot >= source.length || source[slot] == null) continue;
      int original = source[slot].getLevel();
      originalLevels.add(original);
      // Adjusted levels use the same player level cap as the battle clones built in subset.
      adjustedLevels.add(handicaps.adjustedPlayerLevel(original, highestNpcLevel));
    }
  }

  private static LevelPair trainerLevels(CoopSession session, TrainerMob firstTrainer,
      TrainerMob secondTrainer) {
    List<Integer> originalLevels = new ArrayList<>();
    List<Integer> adjustedLevels = new ArrayList<>();
    TrainerRegistry registry = ModCommon.RCT.getTrainerRegistry();
    TrainerNPC first = registry.getById(firstTrainer.getTrainerId(), TrainerNPC.class);
    // Boss mode counts only the first min(team size, 2 * size) Pokemon, the same slots
    // splitBossTeam puts into battle.
    if (session.boss) {
      int visibleSize = first == null || first.getTeam() == null ? 0
          : Math.min(first.getTeam().length, 2 * session.size);
      addNpcLevels(originalLevels, adjustedLevels, first, visibleSize,
          session.handicaps.npcLevelBoost());
    } else {
      // Multi mode counts both trainers' whole teams.
      addNpcLevels(originalLevels, adjustedLevels, first, Integer.MAX_VALUE,
          session.handicaps.npcLevelBoost());
      TrainerNPC second = secondTrainer == null ? null
          : registry.getById(secondTrainer.getTrainerId(), TrainerNPC.class);
      addNpcLevels(originalLevels, adjustedLevels, second, Integer.MAX_VALUE,
          session.handicaps.npcLevelBoost());
    }
    // With no NPC levels found, the session's highest NPC level, at least 1, is used; for example
    // a highest level of 0 with a boost of 5 gives 1 and 6.
    if (originalLevels.isEmpty()) {
      int fallback = Math.max(1, session.highestNpcLevel);
      return new LevelPair(fallback, Math.min(100,
          fallback + session.handicaps.npcLevelBoost()));
    }
    return new LevelPair(RewardProtection.teamLevel(originalLevels),
        RewardProtection.teamLevel(adjustedLevels));
  }

  private static void addNpcLevels(List<Integer> originalLevels, List<Integer> adjustedLevels,
      TrainerNPC source, int visibleCount, int npcLevelBoost) {
    if (source == null || source.getTeam() == null) return;
    Pokemon[] team = source.getTeam();
    // A negative visible count counts nothing.
    int count = Math.min(team.length, Math.max(0, visibleCount));
    for (int index = 0; index < count; index++) {
      if (team[index] == null) continue;
      int original = team[index].getLevel();
      originalLevels.add(original);
      // The adjusted level adds the NPC level boost, with a negative boost treated as 0, and caps
      // the result at 100, like cloneRange does.
      adjustedLevels.add(Math.min(100, original + Math.max(0, npcLevelBoost)));
    }
  }

  /**
   * Average original and handicap-adjusted levels for one side of the battle.
   */
  private record LevelPair(int originalLevel, int adjustedLevel) {}

  private static List<String> trainerKeys(TrainerMob firstTrainer, TrainerMob secondTrainer) {
    // A TreeSet sorts the ids and removes a duplicate, so two mobs with the same trainer id give
    // one key.
    TreeSet<String> keys = new TreeSet<>();
    keys.add(firstTrainer.getTrainerId().toString());
    if (secondTrainer != null) keys.add(secondTrainer.getTrainerId().toString());
    return List.copyOf(keys);
  }

  static void fail(ServerPlayer player, Component cause) {
    // The component is copied before it is styled red, so the caller's component is left
    // unchanged.
    player.sendSystemMessage(cause.copy().withStyle(ChatFormatting.RED));
  }

/**
 * gameTime is not used; suppression is decided only by the session manager.
 */
public static boolean isBattleSuppressed(UUID trainerId, long gameTime) {
    return CoopSessionManager.isBattleSuppressed(trainerId);
}

/**
 * Lets callers outside this package ask whether a trainer is reserved by a co-op session.
 */
public static boolean isTrainerReserved(UUID trainerId) {
    return CoopSessionManager.isTrainerReserved(trainerId);
}

/// Index ranges of the two boss sub-teams.
record BossTeamSplit(int firstFrom, int firstTo, int secondFrom, int secondTo) {}
}
