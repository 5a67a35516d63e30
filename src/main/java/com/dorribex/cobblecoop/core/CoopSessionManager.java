/*
 * Runs two-player co-op battles against RCT trainers, keeping each attempt as a CoopSession that
 * moves through SETUP, INVITED, TEAM_SELECTION, COUNTDOWN, LAUNCHING and ACTIVE. Client requests
 * arrive through openSetup, onSetupChoice, onInviteResponse, onTeamDraft and onTeamChoice; after
 * openSetup, each handler checks the session id, phase and caller role, then advances, rejects or
 * cancels the session. Four static maps index sessions by id, player, reserved trainer and battle
 * id, and remove takes a session's entries out of them and releases its trainer holds. A
 * server-tick handler revalidates pending sessions, enforces deadlines, launches after the
 * countdown and decides when an active session ends. Cobblemon victory and flee events only record
 * an end signal for that tick logic to act on.
 */
package com.dorribex.cobblecoop.core;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.CobbleCoop;
import com.dorribex.cobblecoop.config.CobbleCoopServerConfig;
import com.dorribex.cobblecoop.core.CoopSession.Phase;
import com.dorribex.cobblecoop.core.TeamTypeValidator.Conflict;
import com.dorribex.cobblecoop.core.battle.BattleEligibility;
import com.dorribex.cobblecoop.core.battle.CompetitiveAiMetrics;
import com.dorribex.cobblecoop.core.battle.CoopRewards;
import com.dorribex.cobblecoop.core.model.HandicapPolicy;
import com.dorribex.cobblecoop.core.model.HandicapSettings;
import com.dorribex.cobblecoop.net.InvitePayload;
import com.dorribex.cobblecoop.net.OpenBattleSummaryPayload;
import com.dorribex.cobblecoop.net.OpenSetupPayload;
import com.dorribex.cobblecoop.net.OpenSetupPayload.Entry;
import com.dorribex.cobblecoop.net.OpenSetupPayload.TrainerEntry;
import com.dorribex.cobblecoop.net.SessionClosedPayload;
import com.dorribex.cobblecoop.net.SetupResultPayload;
import com.dorribex.cobblecoop.net.TeamSelectPayload;
import com.dorribex.cobblecoop.net.TeamSelectPayload.Mon;
import com.dorribex.cobblecoop.net.TeamSelectPayload.MoveInfo;
import com.dorribex.cobblecoop.net.TeamSelectPayload.Roster;
import com.dorribex.cobblecoop.net.TeamSelectionStatePayload;
import com.dorribex.cobblecoop.net.TeamSelectionStatePayload.PlayerState;
import com.dorribex.cobblecoop.platform.CoopPlatforms;
import com.dorribex.cobblecoop.rewards.RewardPity;
import com.dorribex.cobblecoop.rewards.RewardPreviewPolicy;
import com.dorribex.cobblecoop.rewards.RewardProtection;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
import com.gitlab.srcmc.rctmod.ModCommon;
import com.gitlab.srcmc.rctmod.api.RCTMod;
import com.gitlab.srcmc.rctmod.api.data.pack.TrainerMobData;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/**
 * All state is static. The Cobblemon battle callbacks pass their session changes to server.execute
 * instead of changing sessions inside the event.
 */
public final class CoopSessionManager {

	/**
	 * Measured in onTick counts. At the usual 20 ticks per second this is 15 minutes; when it
	 * passes and the battle still exists, the deadline is pushed back rather than the battle being
	 * ended.
	 */
	private static final long ACTIVE_SAFETY_TIMEOUT = 18000L;
	/**
	 * Clients show COUNTDOWN_SECONDS, but the server waits COUNTDOWN_TICKS; 60 ticks is 3 seconds
	 * at 20 ticks per second, so the two must change together.
	 */
	private static final int COUNTDOWN_SECONDS = 3;
	private static final long COUNTDOWN_TICKS = 60;

	/**
	 * Ids start at 1 and are taken only once openSetup's checks pass, so they are unique for the
	 * life of the server process.
	 */
	private static final AtomicLong IDS = new AtomicLong(1);

	private static final Map<Long, CoopSession> SESSIONS = new HashMap<>();
	/**
	 * Holds the host and, outside Battle Stage, the partner. It is used for busy checks,
	 * disconnect lookup and battle suppression.
	 */
	private static final Map<UUID, Long> PLAYER_SESSIONS = new HashMap<>();
	/**
	 * The primary trainer is added in openSetup; the second trainer is added only after
	 * onSetupChoice has accepted it.
	 */
	private static final Map<UUID, Long> TRAINER_SESSIONS = new HashMap<>();
	/**
	 * Filled only after a successful launch, so battle events and isCoopBattle can map a battle id
	 * back to its session.
	 */
	private static final Map<UUID, Long> BATTLE_SESSIONS = new HashMap<>();

	/**
	 * Every session deadline is stored in this counter. It is not world time, so it keeps counting
	 * no matter what the world clock does.
	 */
	private static long tick;
	/**
	 * Set in openSetup and on every tick, and set to null by clearAll. Callbacks that get no
	 * server use it and skip messaging or scheduling while it is null.
	 */
	private static MinecraftServer activeServer;

	private CoopSessionManager() {
	}

	public static void register() {
		// The tick handler drives all deadlines. The victory and flee subscriptions only queue end
		// signals, and shutdown force-ends active battles before it clears every map.
		CoopPlatforms.get().registerServerTick(CoopSessionManager::onTick);
		CobblemonEvents.BATTLE_VICTORY.subscribe(CoopSessionManager::queueBattleVictory);
		CobblemonEvents.BATTLE_FLED.subscribe(event -> queueBattleEndSignal(event.getBattle().getBattleId(), "fled"));
		CoopPlatforms.get().registerServerStopping(server -> {
			clearAll();
			CoopDebug.clear();
		});
	}

	/**
	 * Cancels each session that is not ACTIVE, because sessions keep the policy, ranges and
	 * timeouts they read from config when created. Iterates a copy because cancel removes from
	 * SESSIONS. Example: two sessions in SETUP and one ACTIVE give ReloadResult(2, 1).
	 */
	public static ReloadResult invalidatePendingForReload() {
		int pending = 0;
		int active = 0;
		for (CoopSession session : List.copyOf(SESSIONS.values())) {
			if (session.phase == Phase.ACTIVE) {
				active++;
			} else {
				cancel(session, "cobblecoop.msg.config_reloaded", true);
				pending++;
			}
		}
		return new ReloadResult(pending, active);
	}

	public static void openSetup(ServerPlayer player, TrainerMob trainer) {
		activeServer = player.getServer();
		HandicapPolicy policy = CobbleCoopServerConfig.handicapPolicy();
		// battleRangeSquared is already squared; inviteRange is in blocks and is squared on the
		// next line for distanceToSqr comparisons.
		double trainerRange = CobbleCoopServerConfig.battleRangeSquared();
		int partnerRange = CobbleCoopServerConfig.inviteRange();
		double partnerRangeSquared = (double) partnerRange * partnerRange;
		// These checks run before any state is created, so an early fail leaves nothing to clean
		// up.
		if (PLAYER_SESSIONS.containsKey(player.getUUID())) {
			fail(player, "cobblecoop.msg.player_busy");
			return;
		}
		if (TRAINER_SESSIONS.containsKey(trainer.getUUID())) {
			fail(player, "cobblecoop.msg.trainer_busy");
			return;
		}
		if (player.distanceToSqr(trainer) > trainerRange) {
			fail(player, "cobblecoop.msg.too_far");
			return;
		}

		BattleEligibility.Result primaryBattleAccess = BattleEligibility.check(player, trainer);
		if (!primaryBattleAccess.allowed()) {
			fail(player, primaryBattleAccess.reason());
			return;
		}
		// The session snapshots config now and starts with a Long.MAX_VALUE deadline, because
		// SETUP is never timed out by pendingDeadlineExpired.
		long id = IDS.getAndIncrement();
		CoopSession session = new CoopSession(id, player.getUUID(), player.level().dimension(),
				trainer.getUUID(), policy, CobbleCoopServerConfig.allyEligibilityPolicy(), trainerRange,
				partnerRangeSquared, CobbleCoopServerConfig.secondTrainerRange(),
				CobbleCoopServerConfig.inviteTimeoutTicks(), CobbleCoopServerConfig.teamTimeoutTicks(),
				Long.MAX_VALUE);
		// The host and trainer are reserved at once, so other players see the trainer as busy
		// while the host is still configuring.
		SESSIONS.put(id, session);
		PLAYER_SESSIONS.put(player.getUUID(), id);
		TRAINER_SESSIONS.put(trainer.getUUID(), id);
		session.primaryTrainerHold = CoopTrainerHold.capture(trainer);

		List<Entry> candidates = new ArrayList<>();
		// A one-time list of partners for the setup screen: same level object, within invite
		// range, not in any session and not in an RCT battle. onSetupChoice checks the chosen
		// partner again.
		for (ServerPlayer other : player.getServer().getPlayerList().getPlayers()) {
			if (other == player || other.level() != player.level()) {
				continue;
			}
			if (other.distanceToSqr(player) > session.inviteRangeSquared) {
				continue;
			}
			if (PLAYER_SESSIONS.containsKey(other.getUUID()) || RCTMod.getInstance().isInBattle(other)) {
				continue;
			}
			candidates.add(new Entry(other.getUUID(), other.getGameProfile().getName()));
		}
		// Uses the RewardProtection team level rather than the highest level, because it feeds the
		// reward preview and pity snapshot.
		int hostTrainerLevel = effectiveNpcLevel(trainer);
		List<TrainerEntry> trainerCandidates = secondTrainerCandidates(session, player, trainer).stream()
				.map(candidate -> setupTrainerEntry(player, trainer, candidate)).toList();
		CoopPlatforms.get().send(player,
				new OpenSetupPayload(id, trainer.getDisplayName().getString(), partnerRange,
						CoopDebug.battleStageEnabled(player), candidates, trainerCandidates, policy,
						RewardPreviewPolicy.fromConfig(hostTrainerLevel,
								RewardPity.snapshot(player.getServer(), player.getUUID(), hostTrainerLevel))));
		CoopDebug.trace(player.getServer(),
				"Opened setup " + id + " for " + player.getGameProfile().getName() + " at "
						+ trainer.getDisplayName().getString() + ".");
	}

	/**
	 * Failures take two paths: rejectSetup leaves the session in SETUP so the host can choose
	 * again, while cancel and cancelWithReasons close it for good. The host's own trainer access
	 * was checked in openSetup, and the partner's access is checked below.
	 */
	public static void onSetupChoice(ServerPlayer player, long sessionId, boolean boss, int size, UUID targetId,
			UUID secondTrainerId, HandicapSettings handicaps) {
		CoopSession session = ownedSession(sessionId, player, Phase.SETUP, ActionRole.HOST);
		if (session == null) {
			return;
		}
		if (!isAllowedSize(size)) {
			rejectSetup(player, session, "cobblecoop.setup.invalid.team_size");
			return;
		}
		var invalidHandicap = session.handicapPolicy.firstRejectedField(handicaps);
		if (invalidHandicap.isPresent()) {
			rejectSetup(player, session, "cobblecoop.setup.invalid." + invalidHandicap.get());
			return;
		}
		// Battle Stage applies only when the host targets themself and has it enabled; then the
		// host also plays the partner role.
		boolean battleStage = targetId.equals(player.getUUID()) && CoopDebug.battleStageEnabled(player);
		session.debugSolo = battleStage;
		session.debugRewards = battleStage && CobbleCoopServerConfig.battleStageRewards();
		ServerPlayer partner = battleStage ? player : player.getServer().getPlayerList().getPlayer(targetId);
		TrainerMob trainer = resolveTrainer(player.getServer(), session, session.primaryTrainer);
		// Because of precedence, the same-player and busy checks apply only outside Battle Stage,
		// where the host is expected to be the partner.
		if (partner == null || !battleStage && (partner == player || PLAYER_SESSIONS.containsKey(targetId))) {
			cancel(session, "cobblecoop.msg.partner_unavailable", true);
			return;
		}
		if (trainer == null) {
			cancel(session, "cobblecoop.msg.trainer_gone", true);
			return;
		}
		if (player.distanceToSqr(trainer) > session.battleRangeSquared) {
			cancel(session, "cobblecoop.msg.too_far", true);
			return;
		}
		// A boss fight needs registry data for the trainer with at least two Pokemon. A
		// one-Pokemon boss is reported through the reason list to the host only.
		if (boss) {
			TrainerNPC trainerData = ModCommon.RCT.getTrainerRegistry()
					.getById(trainer.getTrainerId(), TrainerNPC.class);
			if (trainerData == null) {
				cancel(session, "cobblecoop.msg.no_npc_data", true);
				return;
			}
			Pokemon[] team = trainerData.getTeam();
			if (team == null || team.length == 0) {
				cancel(session, "cobblecoop.msg.no_pokemon", true);
				return;
			}
			if (team.length == 1) {
				ValidationResult invalid = new ValidationResult();
				invalid.add("boss-single-pokemon",
						Component.translatable("cobblecoop.reason.boss_single_pokemon", trainer.getDisplayName()));
				cancelWithReasons(session, invalid, false);
				return;
			}
		}

		// A non-boss battle needs a second trainer. The client's UUID is matched against a fresh
		// candidate search, so a trainer that has left range gives null.
		TrainerMob secondTrainer = null;
		if (!boss) {
			secondTrainer = selectedSecondTrainer(session, player, trainer, secondTrainerId);
			if (secondTrainer == null) {
				rejectSetup(player, session, "cobblecoop.msg.no_second_trainer");
				return;
			}
			TrainerCandidateStatus secondStatus = secondTrainerStatus(player, trainer, secondTrainer);
			if (!secondStatus.selectable()) {
				rejectSetup(player, session, secondStatus.reasonKey());
				return;
			}
			// The ally check is skipped in Battle Stage, since the partner is the host, who was
			// already checked. It uses the higher of the two trainers' top levels.
			if (!session.debugSolo) {
				BattleEligibility.Result partnerBattleAccess = BattleEligibility.checkAlly(
						partner, secondTrainer, session.allyEligibilityPolicy,
						highestNpcLevel(trainer, secondTrainer));
				if (!partnerBattleAccess.allowed()) {
					rejectSetup(player, session, "cobblecoop.setup.trainer_invalid.ally");
					return;
				}
			}
		}

		// These fields must be written before validateParticipants, which reads boss,
		// secondaryTrainer and highestNpcLevel.
		session.partner = targetId;
		session.boss = boss;
		session.size = size;
		session.handicaps = handicaps;
		session.highestNpcLevel = highestNpcLevel(trainer, secondTrainer);
		session.secondaryTrainer = secondTrainer == null ? null : secondTrainer.getUUID();
		ValidationResult invite = validateParticipants(session, player, partner, false);
		if (!invite.valid()) {
			cancelWithReasons(session, invite, false);
			return;
		}
		// The second trainer is reserved only after every check has passed, so a rejected or
		// cancelled setup never leaves it held.
		if (secondTrainer != null) {
			TRAINER_SESSIONS.put(secondTrainer.getUUID(), session.id);
			session.secondaryTrainerHold = CoopTrainerHold.capture(secondTrainer);
		}
		// The invite deadline counts from the current tick. Only a real partner is added to
		// PLAYER_SESSIONS, because in Battle Stage the host is already mapped.
		session.transitionTo(Phase.INVITED);
		session.deadline = tick + session.inviteTimeoutTicks;
		if (!battleStage) {
			PLAYER_SESSIONS.put(targetId, session.id);
		}
		// Battle Stage skips the invite and moves straight from INVITED into team selection.
		if (battleStage) {
			CoopPlatforms.get().send(player, new SetupResultPayload(session.id, true, ""));
			beginSelection(session, player, player);
		} else {
			InvitePayload invitePayload = new InvitePayload(session.id, player.getUUID(),
					player.getGameProfile().getName(), trainer.getDisplayName().getString(), trainerTexture(trainer),
					secondTrainer == null ? "" : secondTrainer.getDisplayName().getString(),
					secondTrainer == null ? "" : trainerTexture(secondTrainer), boss, size, handicaps);
			CoopPlatforms.get().send(partner, invitePayload);
			player.sendSystemMessage(Component.translatable("cobblecoop.msg.invite_sent",
					partner.getGameProfile().getName()).withStyle(ChatFormatting.GRAY));
			CoopPlatforms.get().send(player, new SetupResultPayload(session.id, true, ""));
		}
		CoopDebug.trace(player.getServer(),
				"Invite " + session.id + " created by " + player.getGameProfile().getName()
						+ " for " + partner.getGameProfile().getName() + (battleStage ? " using Battle Stage." : "."));
	}

	private static String trainerTexture(TrainerMob trainer) {
		TrainerMobData data = RCTMod.getInstance().getTrainerManager().getData(trainer);
		ResourceLocation texture = data == null ? null : data.getTextureResource();
		// A trainer with no data or no texture gets the default RCT trainer texture path, so the
		// client always receives a usable location.
		return texture == null ? "rctmod:textures/trainers/default.png" : texture.toString();
	}

	/**
	 * The single-trainer form returns 1 for null, so a missing second trainer never raises the
	 * maximum.
	 */
	private static int highestNpcLevel(TrainerMob primary, TrainerMob secondary) {
		return Math.max(highestNpcLevel(primary), highestNpcLevel(secondary));
	}

	/**
	 * Skips null slots and uses a floor of 1. Example: levels 12, 30 and a null slot give 30; an
	 * empty team gives 1.
	 */
	private static int highestNpcLevel(TrainerMob trainer) {
		if (trainer == null) {
			return 1;
		}
		TrainerNPC data = ModCommon.RCT.getTrainerRegistry().getById(trainer.getTrainerId(), TrainerNPC.class);
		if (data == null || data.getTeam() == null) {
			return 1;
		}
		int highest = 1;
		for (Pokemon pokemon : data.getTeam()) {
			if (pokemon != null) {
				highest = Math.max(highest, pokemon.getLevel());
			}
		}
		return highest;
	}

	/**
	 * Unlike highestNpcLevel, this hands every non-null level to RewardProtection.teamLevel. It is
	 * used only for the reward preview.
	 */
	private static int effectiveNpcLevel(TrainerMob trainer) {
		if (trainer == null) {
			return 1;
		}
		TrainerNPC data = ModCommon.RCT.getTrainerRegistry().getById(trainer.getTrainerId(), TrainerNPC.class);
		if (data == null || data.getTeam() == null) {
			return 1;
		}
		List<Integer> levels = new ArrayList<>();
		for (Pokemon pokemon : data.getTeam()) {
			if (pokemon != null) {
				levels.add(pokemon.getLevel());
			}
		}
		return RewardProtection.teamLevel(levels);
	}

	/**
	 * A decline is handled before the deadline check, so declining a late invite still closes it
	 * with an empty reason after telling the host in chat. An accept checks the deadline, that the
	 * host is online, and eligibility without distance, then starts selection.
	 */
	public static void onInviteResponse(ServerPlayer partner, long sessionId, boolean accept) {
		CoopSession session = ownedSession(sessionId, partner, Phase.INVITED, ActionRole.PARTNER);
		if (session == null) {
			return;
		}
		ServerPlayer host = partner.getServer().getPlayerList().getPlayer(session.host);
		if (!accept) {
			CoopDebug.trace(partner.getServer(),
					"Invite " + session.id + " declined by " + partner.getGameProfile().getName() + ".");
			if (host != null) {
				host.sendSystemMessage(Component
						.translatable("cobblecoop.msg.declined", partner.getGameProfile().getName())
						.withStyle(ChatFormatting.GRAY));
			}
			cancel(session, "", true);
			return;
		}
		CoopDebug.trace(partner.getServer(),
				"Invite " + session.id + " accepted by " + partner.getGameProfile().getName() + ".");
		if (tick > session.deadline) {
			cancel(session, "cobblecoop.msg.invite_expired", true);
			return;
		}
		if (host == null) {
			cancel(session, "cobblecoop.msg.partner_unavailable", true);
			return;
		}
		ValidationResult valid = validateParticipants(session, host, partner, false);
		if (!valid.valid()) {
			cancelWithReasons(session, valid, true);
			return;
		}
		beginSelection(session, host, partner);
	}

	/**
	 * A malformed choice, or one containing a restricted Pokemon, cancels the whole session, while
	 * a combined clause conflict only clears the submitter's choice. The host branch does no
	 * combined check here; tryLaunch checks the finished pair once both sides have submitted.
	 */
	public static void onTeamChoice(ServerPlayer player, long sessionId, int[] team) {
		CoopSession session = ownedSession(sessionId, player, Phase.TEAM_SELECTION, ActionRole.PARTICIPANT);
		if (session == null) {
			return;
		}
		// In Battle Stage the host's choice is copied into all four arrays, so both rosters launch
		// with the same indices.
		if (session.debugSolo && player.getUUID().equals(session.host)) {
			int[] choice = validateChoice(team, session.hostTeam.length,
					session.handicaps.effectiveTeamSize(session.size));
			if (!validHandicapChoice(choice, session.hostTeam, session)) {
				cancel(session, "cobblecoop.msg.invalid_request", true);
				return;
			}
			TeamTypeValidator.Conflict conflict = combinedClauseConflict(session, choice, session.partnerDraft);
			if (conflict != TeamTypeValidator.Conflict.NONE) {
				rejectCombinedChoice(session, player, conflict);
				return;
			}
			session.hostChoice = choice;
			session.partnerChoice = choice.clone();
			session.hostDraft = choice.clone();
			session.partnerDraft = choice.clone();
		} else if (player.getUUID().equals(session.host)) {
			int[] choice = validateChoice(team, session.hostTeam.length,
					session.handicaps.effectiveTeamSize(session.size));
			if (!validHandicapChoice(choice, session.hostTeam, session)) {
				cancel(session, "cobblecoop.msg.invalid_request", true);
				return;
			}
			session.hostChoice = choice;
			session.hostDraft = choice.clone();
		} else if (player.getUUID().equals(session.partner)) {
			int[] choice = validateChoice(team, session.partnerTeam.length,
					session.handicaps.effectiveTeamSize(session.size));
			if (!validHandicapChoice(choice, session.partnerTeam, session)) {
				cancel(session, "cobblecoop.msg.invalid_request", true);
				return;
			}
			TeamTypeValidator.Conflict conflict = combinedClauseConflict(session, session.hostDraft, choice);
			if (conflict != TeamTypeValidator.Conflict.NONE) {
				rejectCombinedChoice(session, player, conflict);
				return;
			}
			session.partnerChoice = choice;
			session.partnerDraft = choice.clone();
		}
		CoopDebug.trace(player.getServer(),
				player.getGameProfile().getName() + " submitted " + (team == null ? 0 : team.length)
						+ " team choice(s) for session " + session.id + ".");
		// State goes out before tryLaunch, so both screens show the submission even if the
		// countdown starts at once.
		broadcastSelectionState(session, player.getServer());
		tryLaunch(session, player.getServer(), player.getUUID());
	}

	/**
	 * A draft is an unsubmitted selection and may be empty. Storing a new draft clears that side's
	 * submitted choice, so the player has to submit again before launch.
	 */
	public static void onTeamDraft(ServerPlayer player, long sessionId, int[] selected) {
		CoopSession session = ownedSession(sessionId, player, Phase.TEAM_SELECTION, ActionRole.PARTICIPANT);
		if (session == null) {
			return;
		}
		boolean host = player.getUUID().equals(session.host);
		Pokemon[] team = host ? session.hostTeam : session.partnerTeam;
		// Unlike validateChoice, an empty draft stays empty instead of being filled with default
		// indices.
		int[] draft = validateDraft(selected, team.length, session.handicaps.effectiveTeamSize(session.size));
		if (!validHandicapDraft(draft, team, session)) {
			cancel(session, "cobblecoop.msg.invalid_request", true);
			return;
		}
		TeamTypeValidator.Conflict conflict = host
				? combinedClauseConflict(session, draft, session.partnerDraft)
				: combinedClauseConflict(session, session.hostDraft, draft);
		if (conflict != TeamTypeValidator.Conflict.NONE) {
			rejectCombinedChoice(session, player, conflict);
			return;
		}
		if (host) {
			session.hostDraft = draft;
			session.hostChoice = null;
			if (session.debugSolo) {
				session.partnerDraft = draft.clone();
				session.partnerChoice = null;
			}
		} else {
			session.partnerDraft = draft;
			session.partnerChoice = null;
		}
		broadcastSelectionState(session, player.getServer());
	}

	/**
	 * ACTIVE sessions cannot be closed from a client. Both players get a close payload without a
	 * reason, so the other player's invite or team screen closes too.
	 */
	public static void cancelFromClient(ServerPlayer player, long sessionId) {
		CoopSession session = SESSIONS.get(sessionId);
		// hasPlayer stops a player outside the session from closing it with a guessed id.
		if (session != null && session.hasPlayer(player.getUUID()) && session.phase != Phase.ACTIVE) {
			cancel(session, "", true);
		}
	}

	public static void onDisconnect(ServerPlayer player) {
		Long id = PLAYER_SESSIONS.get(player.getUUID());
		CoopSession session = id == null ? null : SESSIONS.get(id);
		if (session == null) {
			return;
		}
		// An active battle is ended before removal, so the battle is not left running once its
		// session, holds and map entries are gone.
		if (session.phase == Phase.ACTIVE) {
			forceEndBattle(session, "player disconnect");
		}
		cancel(session, "cobblecoop.msg.partner_unavailable", true);
	}

	/**
	 * True only while the player's session has not reached ACTIVE, so the co-op battle itself is
	 * not suppressed.
	 */
	public static boolean isBattleSuppressed(UUID playerId) {
		Long id = PLAYER_SESSIONS.get(playerId);
		CoopSession session = id == null ? null : SESSIONS.get(id);
		return session != null && session.phase != Phase.ACTIVE;
	}

	public static boolean isTrainerReserved(UUID trainerId) {
		return TRAINER_SESSIONS.containsKey(trainerId);
	}

	public static boolean isCoopBattle(UUID battleId) {
		return battleId != null && BATTLE_SESSIONS.containsKey(battleId);
	}

	/**
	 * Returns null when the battle id is null, not co-op, or its session has been removed.
	 */
	static HandicapSettings debugBattleHandicaps(UUID battleId) {
		Long id = battleId == null ? null : BATTLE_SESSIONS.get(battleId);
		CoopSession session = id == null ? null : SESSIONS.get(id);
		return session == null ? null : session.handicaps;
	}

	/**
	 * Battles with no co-op session fall back to STANDARD.
	 */
	public static HandicapSettings.AiDifficulty trainerAiDifficulty(UUID battleId) {
		HandicapSettings handicaps = debugBattleHandicaps(battleId);
		return handicaps == null ? HandicapSettings.AiDifficulty.STANDARD : handicaps.aiDifficulty();
	}

	/**
	 * Names the host, and the partner when one is online and differs from the host, plus the
	 * current phase. Offline players appear as their UUID. With no session or no known server, the
	 * generic busy message is used.
	 */
	static Component reservationMessage(UUID trainerId) {
		Long sessionId = TRAINER_SESSIONS.get(trainerId);
		CoopSession session = sessionId == null ? null : SESSIONS.get(sessionId);
		if (session == null || activeServer == null) {
			return Component.translatable("cobblecoop.msg.trainer_busy");
		}
		ServerPlayer host = activeServer.getPlayerList().getPlayer(session.host);
		ServerPlayer partner = session.partner == null ? null
				: activeServer.getPlayerList().getPlayer(session.partner);
		Component participants = partner == null || partner.getUUID().equals(session.host)
				? playerName(host, session.host)
				: Component.translatable("cobblecoop.msg.reserved_players",
						playerName(host, session.host), playerName(partner, session.partner));
		return Component.translatable("cobblecoop.msg.trainer_reserved_detail", participants,
				Component.translatable(reservationPhaseKey(session.phase)));
	}

	private static Component playerName(ServerPlayer player, UUID fallbackId) {
		return player == null ? Component.literal(fallbackId.toString()) : player.getDisplayName();
	}

	private static String reservationPhaseKey(Phase phase) {
		// The switch has no default, so adding a Phase without a key here fails to compile.
		return switch (phase) {
			case SETUP -> "cobblecoop.reservation.setup";
			case INVITED -> "cobblecoop.reservation.invited";
			case TEAM_SELECTION -> "cobblecoop.reservation.team_selection";
			case COUNTDOWN -> "cobblecoop.reservation.countdown";
			case LAUNCHING -> "cobblecoop.reservation.launching";
			case ACTIVE -> "cobblecoop.reservation.active";
		};
	}

	/**
	 * Only 3 and 6 are accepted. Any other value from the client is rejected before setup
	 * continues.
	 */
	static boolean isAllowedSize(int size) {
		return size == 3 || size == 6;
	}

	/**
	 * Returns null for null input, too many entries, an empty party, an out-of-range index or a
	 * duplicate. An empty selection means the first min(choices, teamSize) slots; example: choices
	 * 3 with a two-Pokemon party gives [0, 1]. Restrictions are not checked here;
	 * validHandicapChoice does that.
	 */
	static int[] validateChoice(int[] selected, int teamSize, int choices) {
		if (selected == null || selected.length > choices || teamSize <= 0) {
			return null;
		}
		if (selected.length == 0) {
			int[] defaultChoice = new int[Math.min(choices, teamSize)];
			for (int i = 0; i < defaultChoice.length; i++) {
				defaultChoice[i] = i;
			}
			return defaultChoice;
		}
		Set<Integer> seen = new HashSet<>();
		for (int index : selected) {
			if (index < 0 || index >= teamSize || !seen.add(index)) {
				return null;
			}
		}
		// The clone separates the stored choice from the array that came in with the request.
		return selected.clone();
	}

	static int[] validateDraft(int[] selected, int teamSize, int choices) {
		if (selected == null || selected.length > choices || teamSize <= 0) {
			return null;
		}
		Set<Integer> seen = new HashSet<>();
		for (int index : selected) {
			if (index < 0 || index >= teamSize || !seen.add(index)) {
				return null;
			}
		}
		return selected.clone();
	}

	/**
	 * Counts sessions in every phase, not just active battles.
	 */
	static int activeSessionCount() {
		return SESSIONS.size();
	}

	/**
	 * Reads both parties, requires each to be non-empty and to hold at least one unrestricted
	 * Pokemon, then starts the team deadline. It auto-submits one-Pokemon parties and sends the
	 * selection screen. tryLaunch gets a null submitter, so a conflict between two auto-choices
	 * cancels the session.
	 */
	private static void beginSelection(CoopSession session, ServerPlayer host, ServerPlayer partner) {
		Pokemon[] hostTeam = new TrainerPlayer(host).getTeam();
		// Battle Stage reuses the host's array for the partner side, so both rosters point at the
		// same Pokemon.
		Pokemon[] partnerTeam = session.debugSolo ? hostTeam : new TrainerPlayer(partner).getTeam();
		if (hostTeam == null || hostTeam.length == 0 || partnerTeam == null || partnerTeam.length == 0) {
			cancel(session, "cobblecoop.msg.need_party", true);
			return;
		}
		session.hostTeam = hostTeam;
		session.partnerTeam = partnerTeam;
		if (!hasEligiblePokemon(hostTeam, session) || !hasEligiblePokemon(partnerTeam, session)) {
			cancel(session, "cobblecoop.msg.no_eligible_pokemon", true);
			return;
		}
		session.transitionTo(Phase.TEAM_SELECTION);
		session.deadline = tick + session.teamTimeoutTicks;

		autoChooseSingle(session, hostTeam, true);
		if (session.debugSolo) {
			if (session.hostChoice != null) {
				session.partnerChoice = session.hostChoice.clone();
				session.partnerDraft = session.hostDraft.clone();
			}
		} else {
			autoChooseSingle(session, partnerTeam, false);
		}
		TeamSelectPayload selection = selectionPayload(session, host, partner);
		CoopPlatforms.get().send(host, selection);
		if (!session.debugSolo) {
			CoopPlatforms.get().send(partner, selection);
		}
		tryLaunch(session, host.getServer(), null);
	}

	/**
	 * A party of exactly one unrestricted Pokemon is submitted for the player as [0], setting both
	 * the choice and the draft.
	 */
	private static void autoChooseSingle(CoopSession session, Pokemon[] team, boolean host) {
		if (team.length == 1 && session.handicaps.restrictionKey(team[0], session.highestNpcLevel).isEmpty()) {
			int[] choice = new int[] { 0 };
			if (host) {
				session.hostChoice = choice;
				session.hostDraft = choice.clone();
			} else {
				session.partnerChoice = choice;
				session.partnerDraft = choice.clone();
			}
		}
	}

	/**
	 * The host roster always comes first. In Battle Stage the second roster uses the per-session
	 * id from debugAllyId and the host's name with a suffix.
	 */
	private static TeamSelectPayload selectionPayload(CoopSession session, ServerPlayer host, ServerPlayer partner) {
		List<Roster> rosters = new ArrayList<>(2);
		rosters.add(roster(host.getUUID(), host.getGameProfile().getName(), session.hostTeam, session.hostDraft,
				session.hostChoice != null, session));
		rosters.add(roster(session.debugSolo ? debugAllyId(session.id) : partner.getUUID(),
				session.debugSolo ? host.getGameProfile().getName() + " Debug Ally" : partner.getGameProfile().getName(),
				session.partnerTeam, session.partnerDraft, session.partnerChoice != null, session));
		return new TeamSelectPayload(session.id, session.handicaps.effectiveTeamSize(session.size),
				session.handicaps.speciesClause(), session.handicaps.uniqueTypeCombinations(),
				session.handicaps.noSharedTypes(), rosters);
	}

	/**
	 * Restricted Pokemon are still listed, with their restriction key, so the client can show why
	 * they cannot be picked.
	 */
	private static Roster roster(UUID playerId, String playerName, Pokemon[] team, int[] draft,
			boolean submitted, CoopSession session) {
		List<Mon> mons = new ArrayList<>(team.length);
		for (Pokemon pokemon : team) {
			mons.add(mon(pokemon, session.handicaps.restrictionKey(pokemon, session.highestNpcLevel)));
		}
		return new Roster(playerId, playerName, mons, draft.clone(), submitted);
	}

	/**
	 * The six stats use one fixed order, HP, attack, defence, special attack, special defence,
	 * speed, and the stats, EV and IV arrays are all indexed by it. The Mon is eligible when its
	 * restriction key is empty.
	 */
	private static Mon mon(Pokemon pokemon, String restrictionKey) {
		ArrayList<String> types = new ArrayList<>(2);
		pokemon.getTypes().forEach(type -> types.add(type.showdownId()));
		Stats[] statTypes = new Stats[] { Stats.HP, Stats.ATTACK, Stats.DEFENCE,
				Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED };
		int[] stats = new int[statTypes.length];
		int[] evs = new int[statTypes.length];
		int[] ivs = new int[statTypes.length];
		for (int statIndex = 0; statIndex < statTypes.length; statIndex++) {
			stats[statIndex] = pokemon.getStat(statTypes[statIndex]);
			evs[statIndex] = pokemon.getEvs().getOrDefault(statTypes[statIndex]);
			ivs[statIndex] = pokemon.getIvs().getEffectiveBattleIV(statTypes[statIndex]);
		}
		List<MoveInfo> moves = new ArrayList<>(4);
		for (Move move : pokemon.getMoveSet()) {
			moves.add(new MoveInfo(move.getName(), move.getType().getName(), move.getPower(), move.getAccuracy(),
					move.getCurrentPp(), move.getMaxPp()));
		}
		String heldItem = pokemon.heldItem().isEmpty() ? "" : pokemon.heldItem().getHoverName().getString();
		var summary = new TeamSelectPayload.Summary(types, pokemon.getCurrentHealth(), pokemon.getMaxHealth(),
				pokemon.getExperience(), pokemon.getExperienceToNextLevel(), heldItem,
				pokemon.getAbility().getName(), pokemon.getEffectiveNature().getName().getPath(),
				stats, evs, ivs, moves);
		return new Mon(pokemon.getSpecies().getName(), new ArrayList<>(pokemon.getAspects()), pokemon.getLevel(),
				restrictionKey.isEmpty(), restrictionKey, summary);
	}

	/**
	 * Does nothing unless both players are online. In Battle Stage the partner UUID is the host,
	 * so the lookup finds the host and only one payload is sent.
	 */
	private static void broadcastSelectionState(CoopSession session, MinecraftServer server) {
		ServerPlayer host = server.getPlayerList().getPlayer(session.host);
		ServerPlayer partner = server.getPlayerList().getPlayer(session.partner);
		if (host == null || partner == null) {
			return;
		}
		UUID partnerSelectionId = session.debugSolo ? debugAllyId(session.id) : session.partner;
		TeamSelectionStatePayload state = new TeamSelectionStatePayload(session.id,
				List.of(new PlayerState(session.host, session.hostChoice != null, session.hostDraft.clone()),
						new PlayerState(partnerSelectionId, session.partnerChoice != null,
								session.partnerDraft.clone())));
		CoopPlatforms.get().send(host, state);
		if (!session.debugSolo) {
			CoopPlatforms.get().send(partner, state);
		}
	}

	// Stable per-session id for the Battle Stage stand-in ally.
	private static UUID debugAllyId(long sessionId) {
		return new UUID(827773075471L, sessionId);
	}

	/**
	 * True as soon as one Pokemon has an empty restriction key. A party with none cannot build any
	 * valid choice.
	 */
	private static boolean hasEligiblePokemon(Pokemon[] team, CoopSession session) {
		for (Pokemon pokemon : team) {
			if (session.handicaps.restrictionKey(pokemon, session.highestNpcLevel).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null or empty fails. Indices are not range-checked here; they come from validateChoice or
	 * validateDraft, which already bound them by the party size.
	 */
	private static boolean validHandicapChoice(int[] choice, Pokemon[] team, CoopSession session) {
		if (choice == null || choice.length == 0) {
			return false;
		}
		for (int index : choice) {
			if (!session.handicaps.restrictionKey(team[index], session.highestNpcLevel).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An empty draft is valid, unlike an empty choice.
	 */
	private static boolean validHandicapDraft(int[] draft, Pokemon[] team, CoopSession session) {
		return draft != null && (draft.length == 0 || validHandicapChoice(draft, team, session));
	}

	/**
	 * Battle Stage skips the type and species clauses, since both sides pick from the same party.
	 */
	private static Conflict combinedClauseConflict(CoopSession session, int[] hostChoice, int[] partnerChoice) {
		return session.debugSolo
				? Conflict.NONE
				: TeamTypeValidator.validate(session.handicaps, session.hostTeam, hostChoice,
						session.partnerTeam, partnerChoice);
	}

	/**
	 * Only the submitter's choice is cleared; drafts are kept, so the other player's submission
	 * stands and the submitter can adjust and resubmit.
	 */
	private static void rejectCombinedChoice(CoopSession session, ServerPlayer submitter, Conflict conflict) {
		clearChoice(session, submitter.getUUID());
		broadcastSelectionState(session, submitter.getServer());
		fail(submitter, conflict.translationKey());
	}

	/**
	 * Waits for both choices, then checks that both players are online and eligible, including
	 * distance, and checks the combined clauses. A conflict with no submitter means both choices
	 * were made automatically, so nobody can fix it and the session is cancelled.
	 */
	private static void tryLaunch(CoopSession session, MinecraftServer server, UUID submitter) {
		if (session.hostChoice == null || session.partnerChoice == null) {
			return;
		}
		ServerPlayer host = server.getPlayerList().getPlayer(session.host);
		ServerPlayer partner = server.getPlayerList().getPlayer(session.partner);
		if (host == null || partner == null) {
			cancel(session, "cobblecoop.msg.partner_unavailable", true);
			return;
		}

		ValidationResult valid = validateParticipants(session, host, partner, true);
		if (!valid.valid()) {
			cancelWithReasons(session, valid, true);
			return;
		}
		Conflict conflict = session.debugSolo ? Conflict.NONE
				: TeamTypeValidator.validate(session.handicaps, session.hostTeam, session.hostChoice,
						session.partnerTeam, session.partnerChoice);
		if (conflict != Conflict.NONE) {
			if (submitter == null) {
				cancel(session, "cobblecoop.msg.no_valid_team_combination", true);
				return;
			}
			clearChoice(session, submitter);
			broadcastSelectionState(session, server);
			ServerPlayer player = server.getPlayerList().getPlayer(submitter);
			if (player != null) {
				fail(player, conflict.translationKey());
			}
			return;
		}

		// The countdown deadline is COUNTDOWN_TICKS from now; onTick launches when it is reached.
		session.transitionTo(Phase.COUNTDOWN);
		session.deadline = tick + COUNTDOWN_TICKS;
		OpenBattleSummaryPayload starting = new OpenBattleSummaryPayload(session.id,
				COUNTDOWN_SECONDS, session.handicaps, selectionPayload(session, host, partner));
		CoopPlatforms.get().send(host, starting);
		if (!session.debugSolo) {
			CoopPlatforms.get().send(partner, starting);
		}
	}

	private static void clearChoice(CoopSession session, UUID participant) {
		if (participant.equals(session.host)) {
			session.hostChoice = null;
		} else if (participant.equals(session.partner)) {
			session.partnerChoice = null;
		}
	}

	/**
	 * Everything is checked again because players, trainers or parties may have changed during the
	 * countdown. LAUNCHING is set before CoopServer.launch. On a null battle id, any battle id
	 * already on the session is force-ended before cancelling.
	 */
	private static void launchAfterCountdown(CoopSession session, MinecraftServer server) {
		ServerPlayer host = server.getPlayerList().getPlayer(session.host);
		ServerPlayer partner = server.getPlayerList().getPlayer(session.partner);
		if (host == null || partner == null) {
			cancel(session, "cobblecoop.msg.partner_unavailable", true);
			return;
		}
		ValidationResult valid = validateParticipants(session, host, partner, true);
		if (!valid.valid()) {
			cancelWithReasons(session, valid, true);
			return;
		}
		if (!validHandicapChoice(session.hostChoice, session.hostTeam, session)
				|| !validHandicapChoice(session.partnerChoice, session.partnerTeam, session)) {
			cancel(session, "cobblecoop.msg.invalid_request", true);
			return;
		}
		if (!session.debugSolo && TeamTypeValidator.validate(session.handicaps, session.hostTeam,
				session.hostChoice, session.partnerTeam, session.partnerChoice) != Conflict.NONE) {
			cancel(session, "cobblecoop.msg.no_valid_team_combination", true);
			return;
		}
		session.transitionTo(Phase.LAUNCHING);
		UUID battleId = CoopServer.launch(session, host, partner, resolveTrainer(server, session,
				session.primaryTrainer), session.secondaryTrainer == null ? null
						: resolveTrainer(server, session, session.secondaryTrainer));
		if (battleId == null) {
			if (session.battleId != null) {
				forceEndBattle(session, "failed launch rollback");
			}
			cancel(session, "", true);
			return;
		}
		// The battle is mapped before ACTIVE is set, so victory or flee events for it can find the
		// session. The 60-tick grace lets RCT register the battle before a missing battle state
		// counts as finished.
		session.battleId = battleId;
		BATTLE_SESSIONS.put(battleId, session.id);
		CoopBattleEntities.markExisting(server, battleId);
		session.transitionTo(Phase.ACTIVE);
		session.activeGraceUntil = tick + 60;
		session.deadline = tick + ACTIVE_SAFETY_TIMEOUT;
		// Sends both clients a close payload with no reason so their screens shut. The session
		// stays ACTIVE and is not removed here.
		notifyClosed(session, "");
	}

	/**
	 * Dimension, partner range and trainer presence each return at their first failure, because
	 * later checks would only repeat the same cause. Distance to trainers is checked only when
	 * includeDistance is true, at launch time, not when an invite is sent or answered.
	 */
	private static ValidationResult validateParticipants(CoopSession session, ServerPlayer host,
			ServerPlayer partner, boolean includeDistance) {
		ValidationResult result = new ValidationResult();
		if (!sameLevel(session, host, partner)) {
			result.add("dimension", Component.translatable("cobblecoop.reason.dimension",
					host.getDisplayName(), partner.getDisplayName()));
			return result;
		}
		// The message shows the range in whole blocks. Example: an inviteRangeSquared of 256 shows
		// 16.
		if (host.distanceToSqr(partner) > session.inviteRangeSquared) {
			result.add("partner-range", Component.translatable("cobblecoop.reason.partner_range",
					host.getDisplayName(), partner.getDisplayName(),
					(int) Math.round(Math.sqrt(session.inviteRangeSquared))));
			return result;
		}
		TrainerMob primary = resolveTrainer(host.getServer(), session, session.primaryTrainer);
		TrainerMob second = session.secondaryTrainer == null ? null
				: resolveTrainer(host.getServer(), session, session.secondaryTrainer);
		if (primary == null || (!session.boss && second == null)) {
			result.add("trainer-gone", Component.translatable("cobblecoop.msg.trainer_gone"));
			return result;
		}
		if (includeDistance) {
			addRangeReason(session, result, host, primary);
			addRangeReason(session, result, partner, primary);
			if (second != null) {
				addRangeReason(session, result, host, second);
				addRangeReason(session, result, partner, second);
			}
		}
		result.add(BattleEligibility.check(host, primary));
		if (!session.debugSolo) {
			result.add(BattleEligibility.checkAlly(partner, primary, session.allyEligibilityPolicy,
					session.highestNpcLevel));
		}
		if (second != null) {
			result.add(BattleEligibility.check(host, second));
			if (!session.debugSolo) {
				result.add(BattleEligibility.checkAlly(partner, second, session.allyEligibilityPolicy,
						session.highestNpcLevel));
			}
		}
		return result;
	}

	/**
	 * Both players must share a level object, and it must be the session's dimension.
	 */
	private static boolean sameLevel(CoopSession session, ServerPlayer host, ServerPlayer partner) {
		return host.level() == partner.level() && host.level().dimension().equals(session.dimension);
	}

	private static boolean near(CoopSession session, ServerPlayer player, TrainerMob trainer) {
		return player.level() == trainer.level()
				&& player.distanceToSqr(trainer) <= session.battleRangeSquared;
	}

	/**
	 * Looks only in the session's dimension and treats a removed entity as gone, so a trainer that
	 * changed dimension resolves to null.
	 */
	private static TrainerMob resolveTrainer(MinecraftServer server, CoopSession session, UUID trainerId) {
		ServerLevel level = server.getLevel(session.dimension);
		if (level == null || !(level.getEntity(trainerId) instanceof TrainerMob trainer) || trainer.isRemoved()) {
			return null;
		}
		return trainer;
	}

	private static void addRangeReason(CoopSession session, ValidationResult result, ServerPlayer player,
			TrainerMob trainer) {
		if (!near(session, player, trainer)) {
			// The key holds both UUIDs, so each player-trainer pair is reported at most once.
			result.add("range:" + player.getUUID() + ":" + trainer.getUUID(),
					Component.translatable("cobblecoop.reason.trainer_range", player.getDisplayName(),
							trainer.getDisplayName(),
							(int) Math.round(Math.sqrt(session.battleRangeSquared))));
		}
	}

	/**
	 * The inflated bounding box is a coarse filter; the exact squared distance check trims its
	 * corners. Results are nearest first and capped at 64, and the primary is excluded by
	 * identity.
	 */
	private static List<TrainerMob> secondTrainerCandidates(CoopSession session, ServerPlayer player,
			TrainerMob primary) {
		AABB area = player.getBoundingBox().inflate(session.secondTrainerRange);
		double rangeSquared = session.secondTrainerRange * session.secondTrainerRange;
		return player.level().getEntitiesOfClass(TrainerMob.class, area,
				candidate -> candidate != primary
						&& player.distanceToSqr(candidate) <= rangeSquared)
				.stream().sorted(Comparator.comparingDouble(player::distanceToSqr)).limit(64).toList();
	}

	/**
	 * Returns the first failing reason in this order: same trainer id as the primary, busy, no
	 * registry data, fewer than two Pokemon, host not allowed to battle it.
	 */
	private static TrainerCandidateStatus secondTrainerStatus(ServerPlayer player, TrainerMob primary,
			TrainerMob candidate) {
		if (candidate.getTrainerId().equals(primary.getTrainerId())) {
			return new TrainerCandidateStatus(false, "cobblecoop.setup.trainer_invalid.same");
		}
		if (TRAINER_SESSIONS.containsKey(candidate.getUUID()) || candidate.isInBattle()) {
			return new TrainerCandidateStatus(false, "cobblecoop.setup.trainer_invalid.busy");
		}
		TrainerNPC data = ModCommon.RCT.getTrainerRegistry()
				.getById(candidate.getTrainerId(), TrainerNPC.class);
		if (data == null) {
			return new TrainerCandidateStatus(false, "cobblecoop.setup.trainer_invalid.no_data");
		}
		if (trainerProfile(data).count() < 2) {
			return new TrainerCandidateStatus(false, "cobblecoop.setup.trainer_invalid.team_small");
		}
		if (!BattleEligibility.check(player, candidate).allowed()) {
			return new TrainerCandidateStatus(false, "cobblecoop.setup.trainer_invalid.unavailable");
		}
		return TrainerCandidateStatus.SELECTABLE;
	}

	/**
	 * Runs the candidate search again, so the client can only pick a trainer that is in range
	 * right now.
	 */
	private static TrainerMob selectedSecondTrainer(CoopSession session, ServerPlayer player,
			TrainerMob primary, UUID secondTrainerId) {
		if (secondTrainerId == null) {
			return null;
		}
		return secondTrainerCandidates(session, player, primary).stream()
				.filter(candidate -> candidate.getUUID().equals(secondTrainerId)).findFirst().orElse(null);
	}

	private static TrainerEntry setupTrainerEntry(ServerPlayer player, TrainerMob primary, TrainerMob candidate) {
		TrainerProfile profile = trainerProfile(ModCommon.RCT.getTrainerRegistry()
				.getById(candidate.getTrainerId(), TrainerNPC.class));
		TrainerCandidateStatus status = secondTrainerStatus(player, primary, candidate);
		// The Pokemon count is capped at 6, and the distance is rounded to whole blocks and
		// clamped to 0..1024.
		return new TrainerEntry(candidate.getUUID(), candidate.getDisplayName().getString(),
				trainerTexture(candidate), Math.min(6, profile.count()), profile.minimumLevel(), profile.maximumLevel(),
				Mth.clamp((int) Math.round(Math.sqrt(player.distanceToSqr(candidate))), 0, 1024),
				status.selectable(), status.reasonKey());
	}

	/**
	 * Null slots are skipped and levels are clamped to 1..100. Example: levels 5 and 120 give (2,
	 * 5, 100); no Pokemon gives (0, 1, 1).
	 */
	private static TrainerProfile trainerProfile(TrainerNPC data) {
		int count = 0;
		int minimum = 100;
		int maximum = 1;
		if (data != null && data.getTeam() != null) {
			for (Pokemon pokemon : data.getTeam()) {
				if (pokemon == null) {
					continue;
				}
				count++;
				minimum = Math.min(minimum, pokemon.getLevel());
				maximum = Math.max(maximum, pokemon.getLevel());
			}
		}
		return count == 0 ? new TrainerProfile(0, 1, 1)
				: new TrainerProfile(count, Mth.clamp(minimum, 1, 100), Mth.clamp(maximum, 1, 100));
	}

	private record TrainerProfile(int count, int minimumLevel, int maximumLevel) {
	}

	private record TrainerCandidateStatus(boolean selectable, String reasonKey) {
		/**
		 * One shared instance for every selectable candidate, carrying an empty reason key.
		 */
		private static final TrainerCandidateStatus SELECTABLE = new TrainerCandidateStatus(true, "");
	}

	/**
	 * closedPending counts sessions cancelled by the reload; activeBattles counts ACTIVE sessions
	 * left running.
	 */
	public record ReloadResult(int closedPending, int activeBattles) {
	}

	private static CoopSession ownedSession(long sessionId, ServerPlayer player, Phase expectedPhase,
			ActionRole role) {
		CoopSession session = SESSIONS.get(sessionId);
		return acceptsAction(session, sessionId, player.getUUID(), expectedPhase, role) ? session : null;
	}

	/**
	 * The id comparison guards against a session stored under a different key. PARTICIPANT accepts
	 * either player via hasPlayer, while HOST and PARTNER need an exact UUID match.
	 */
	static boolean acceptsAction(CoopSession session, long expectedSessionId, UUID owner,
			Phase expectedPhase, ActionRole role) {
		if (session == null || owner == null || session.id != expectedSessionId
				|| session.phase != expectedPhase) {
			return false;
		}
		return switch (role) {
			case HOST -> owner.equals(session.host);
			case PARTNER -> owner.equals(session.partner);
			case PARTICIPANT -> session.hasPlayer(owner);
		};
	}

	enum ActionRole {
		HOST,
		PARTNER,
		PARTICIPANT
	}

	/**
	 * Iterates a copy because cancel, launch and finish can remove sessions. Each session goes
	 * through these steps in order: state checks for pending sessions, holds, countdown launch,
	 * pending deadlines, then active cleanup.
	 */
	private static void onTick(MinecraftServer server) {
		activeServer = server;
		tick++;
		for (CoopSession session : List.copyOf(SESSIONS.values())) {
			if (session.phase != Phase.ACTIVE) {
				String invalidReason = pendingInvalidReason(server, session);
				if (invalidReason != null) {
					cancel(session, invalidReason, true);
					continue;
				}
			}
			// Holds are enforced every tick in every phase, including ACTIVE, until remove
			// releases them.
			if (session.primaryTrainerHold != null) {
				session.primaryTrainerHold.enforce(server, session.dimension);
			}
			if (session.secondaryTrainerHold != null) {
				session.secondaryTrainerHold.enforce(server, session.dimension);
			}
			// The launch fires when tick equals the deadline, one tick before
			// pendingDeadlineExpired would count COUNTDOWN as expired, and continue skips that
			// check.
			if (session.phase == Phase.COUNTDOWN && tick >= session.deadline) {
				launchAfterCountdown(session, server);
				continue;
			}
			if (session.phase != Phase.ACTIVE) {
				if (pendingDeadlineExpired(session.phase, tick, session.deadline)) {
					cancel(session, session.phase == Phase.INVITED
							? "cobblecoop.msg.invite_expired" : "cobblecoop.msg.session_expired", true);
				}
				continue;
			}
			// The battle counts as gone once RCT's battle manager reports no state for its id.
			boolean battleStillExists = session.battleId != null
					&& ModCommon.RCT.getBattleManager().getState(session.battleId) != null;
			ActiveCleanupDecision cleanup = activeCleanupDecision(
					tick, session.activeGraceUntil, session.deadline, battleStillExists,
					session.battleEndSignalTick != Long.MIN_VALUE);
			if (cleanup == ActiveCleanupDecision.FINISH) {
				finish(session);
			} else if (cleanup == ActiveCleanupDecision.EXTEND) {
				session.deadline = tick + ACTIVE_SAFETY_TIMEOUT;
				CobbleCoop.LOGGER.warn("Co-op session {} passed its safety window, but RCT still reports battle {} as active; the reservation will remain in place.",
						session.id, session.battleId);
			}
		}
	}

	/**
	 * Runs for every phase except ACTIVE. The host must be online, alive and in the session
	 * dimension; the partner must be too once chosen, outside Battle Stage. Both trainers must
	 * resolve, and in SETUP the host must stay within battle range.
	 */
	private static String pendingInvalidReason(MinecraftServer server, CoopSession session) {
		ServerPlayer host = server.getPlayerList().getPlayer(session.host);
		if (!availableInSessionDimension(host, session)) {
			return "cobblecoop.msg.participant_state_changed";
		}
		if (session.partner != null && !session.debugSolo) {
			ServerPlayer partner = server.getPlayerList().getPlayer(session.partner);
			if (!availableInSessionDimension(partner, session)) {
				return "cobblecoop.msg.participant_state_changed";
			}
		}
		TrainerMob primary = resolveTrainer(server, session, session.primaryTrainer);
		TrainerMob secondary = session.secondaryTrainer == null ? null
				: resolveTrainer(server, session, session.secondaryTrainer);
		if (primary == null || session.secondaryTrainer != null && secondary == null) {
			return "cobblecoop.msg.trainer_gone";
		}
		if (session.phase == Phase.SETUP && !near(session, host, primary)) {
			return "cobblecoop.msg.too_far";
		}
		return null;
	}

	/**
	 * SETUP has no timeout and ACTIVE has its own cleanup. The comparison is strict: with deadline
	 * 100, tick 100 is still valid and tick 101 has expired.
	 */
	static boolean pendingDeadlineExpired(Phase phase, long currentTick, long deadline) {
		return phase != Phase.SETUP && phase != Phase.ACTIVE && currentTick > deadline;
	}

	private static boolean availableInSessionDimension(ServerPlayer player, CoopSession session) {
		return player != null && !player.isRemoved() && player.isAlive()
				&& player.level().dimension().equals(session.dimension);
	}

	/**
	 * The end signal is handed to the server via execute and dropped when no server is known.
	 */
	private static void queueBattleEndSignal(UUID battleId, String source) {
		MinecraftServer server = activeServer;
		if (server != null) {
			server.execute(() -> signalBattleEnd(battleId, source));
		}
	}

	/**
	 * Winners are read now, while the event is current, and the session is looked up again inside
	 * the task because it may be removed before it runs. Example: winners include the host, so
	 * playerVictory is true and the metrics record outcome(battleId, false).
	 */
	private static void queueBattleVictory(BattleVictoryEvent event) {
		MinecraftServer server = activeServer;
		if (server == null) {
			return;
		}
		UUID battleId = event.getBattle().getBattleId();
		Long sessionId = BATTLE_SESSIONS.get(battleId);
		CoopSession initialSession = sessionId == null ? null : SESSIONS.get(sessionId);
		boolean debugVictory = initialSession != null && initialSession.debugSolo
				&& event.getWinners().stream().anyMatch(actor -> containsPlayer(actor.getPlayerUUIDs(), initialSession.host));
		boolean playerVictory = initialSession != null && event.getWinners().stream().anyMatch(actor ->
				containsPlayer(actor.getPlayerUUIDs(), initialSession.host)
						|| initialSession.partner != null
								&& containsPlayer(actor.getPlayerUUIDs(), initialSession.partner));
		server.execute(() -> {
			CoopSession session = sessionId == null ? null : SESSIONS.get(sessionId);
			if (session != null && session.handicaps.competitiveAi()) {
				CompetitiveAiMetrics.outcome(battleId, !playerVictory);
			}
			// A Battle Stage win with rewards disabled only previews loot for whichever trainers
			// still resolve.
			if (debugVictory && session != null && !session.debugRewards) {
				ServerPlayer player = server.getPlayerList().getPlayer(session.host);
				if (player != null) {
					List<TrainerMob> trainers = new ArrayList<>(2);
					TrainerMob primary = resolveTrainer(server, session, session.primaryTrainer);
					TrainerMob secondary = session.secondaryTrainer == null ? null
							: resolveTrainer(server, session, session.secondaryTrainer);
					if (primary != null) {
						trainers.add(primary);
					}
					if (secondary != null) {
						trainers.add(secondary);
					}
					CoopRewards.previewDebugLoot(player, trainers);
				}
			}
			signalBattleEnd(battleId, "victory");
		});
	}

	private static boolean containsPlayer(Iterable<UUID> players, UUID expected) {
		for (UUID player : players) {
			if (player.equals(expected)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the first signal for an ACTIVE session is recorded. Nothing is removed here; onTick
	 * finishes the session once RCT no longer reports the battle.
	 */
	private static void signalBattleEnd(UUID battleId, String source) {
		Long sessionId = BATTLE_SESSIONS.get(battleId);
		CoopSession session = sessionId == null ? null : SESSIONS.get(sessionId);
		if (session == null || session.phase != Phase.ACTIVE
				|| session.battleEndSignalTick != Long.MIN_VALUE) {
			return;
		}
		session.battleEndSignalTick = tick;
		session.battleEndSignal = source;
		String message = "Cobblemon signalled " + source + " for co-op battle " + battleId
				+ "; waiting for RCT to finish its cleanup.";
		if (activeServer == null) {
			CobbleCoop.LOGGER.info("{}", message);
		} else {
			CoopDebug.trace(activeServer, message);
		}
	}

	/**
	 * FINISH needs the battle gone, plus either an end signal or a passed grace period; EXTEND
	 * needs the battle present past the deadline; otherwise KEEP. Example: tick 500, grace 460, no
	 * battle, no signal gives FINISH; tick 450 gives KEEP, which covers the time right after
	 * launch.
	 */
	static ActiveCleanupDecision activeCleanupDecision(long currentTick, long activeGraceUntil,
			long deadline, boolean battleStillExists, boolean battleEndSignalled) {
		if (!battleStillExists && (battleEndSignalled || currentTick > activeGraceUntil)) {
			return ActiveCleanupDecision.FINISH;
		}
		return battleStillExists && currentTick > deadline ? ActiveCleanupDecision.EXTEND
				: ActiveCleanupDecision.KEEP;
	}

	enum ActiveCleanupDecision {
		KEEP,
		FINISH,
		EXTEND
	}

	/**
	 * An empty key closes the client screens without a message. The notice goes out after removal,
	 * so the maps are already clear when it is sent.
	 */
	private static void cancel(CoopSession session, String messageKey, boolean notify) {
		MinecraftServer tracedServer = activeServer;
		if (tracedServer != null) {
			CoopDebug.trace(tracedServer, "Session " + session.id + " closed"
					+ (messageKey.isBlank() ? "." : " with reason " + messageKey + "."));
		}
		remove(session);
		if (notify) {
			notifyClosed(session, messageKey);
		}
	}

	/**
	 * Changes no state; the session stays in SETUP and keeps its reservations.
	 */
	private static void rejectSetup(ServerPlayer player, CoopSession session, String reason) {
		CoopPlatforms.get().send(player, new SetupResultPayload(session.id, false, reason));
		MinecraftServer tracedServer = activeServer;
		if (tracedServer != null) {
			CoopDebug.trace(tracedServer, "Setup " + session.id
					+ " rejected without closing the session: " + reason + ".");
		}
	}

	/**
	 * Closes the screens without a reason, then lists every collected reason in chat. The partner
	 * gets them only when includePartner is set and differs from the host.
	 */
	private static void cancelWithReasons(CoopSession session, ValidationResult result, boolean includePartner) {
		remove(session);
		notifyClosed(session, "");
		MinecraftServer server = activeServer;
		if (server == null) {
			return;
		}
		sendReasons(server.getPlayerList().getPlayer(session.host), result);
		if (includePartner && distinctPartner(session)) {
			sendReasons(server.getPlayerList().getPlayer(session.partner), result);
		}
	}

	/**
	 * No close payload is sent; the clients' screens were already closed at launch.
	 */
	private static void finish(CoopSession session) {
		remove(session);
	}

	/**
	 * Tries RCT's battle manager first, then stops the Cobblemon battle directly if RCT declined
	 * and it has not ended. Failures are only logged, so callers still go on to cancel and remove.
	 */
	private static void forceEndBattle(CoopSession session, String reason) {
		if (session.battleId == null) {
			return;
		}
		try {
			boolean endedThroughRct = ModCommon.RCT.getBattleManager().end(session.battleId, true);
			if (!endedThroughRct) {
				PokemonBattle battle = BattleRegistry.getBattle(session.battleId);
				if (battle != null && !battle.getEnded()) {
					battle.stop();
					endedThroughRct = true;
				}
			}
			CobbleCoop.LOGGER.info("Forced co-op battle {} to end during {} (RCT acknowledged: {}).",
					session.battleId, reason, endedThroughRct);
		} catch (Exception | LinkageError ex) {
			CobbleCoop.LOGGER.warn("Could not force co-op battle {} to end during {}; orphan cleanup will continue.",
					session.battleId, reason, ex);
		}
	}

	/**
	 * Returns at once when beginRemoval reports false. Each outside cleanup runs through
	 * cleanupStep so one failure cannot stop the map cleanup below. The two-argument map removes
	 * drop an entry only when it still points at this session.
	 */
	private static void remove(CoopSession session) {
		if (!session.beginRemoval()) {
			return;
		}
		cleanupStep(session, "temporary Pokemon progress", () -> CoopBattleProgress.clear(session));
		if (session.rewardBattle != null) {
			cleanupStep(session, "reward registration", () -> CoopRewards.consume(session.rewardBattle));
		}
		if (session.primaryTrainerHold != null) {
			cleanupStep(session, "primary trainer hold",
					() -> session.primaryTrainerHold.release(activeServer, session.dimension));
		}
		if (session.secondaryTrainerHold != null) {
			cleanupStep(session, "secondary trainer hold",
					() -> session.secondaryTrainerHold.release(activeServer, session.dimension));
		}
		if (session.debugSolo) {
			CoopRewards.clearDebug(session.host, session.primaryTrainer, session.secondaryTrainer);
		}
		SESSIONS.remove(session.id);
		PLAYER_SESSIONS.remove(session.host, session.id);
		if (session.partner != null) {
			PLAYER_SESSIONS.remove(session.partner, session.id);
		}
		TRAINER_SESSIONS.remove(session.primaryTrainer, session.id);
		if (session.secondaryTrainer != null) {
			TRAINER_SESSIONS.remove(session.secondaryTrainer, session.id);
		}
		if (session.battleId != null) {
			cleanupStep(session, "battle Pokemon entities",
					() -> CoopBattleEntities.cleanup(activeServer, session.battleId));
			BATTLE_SESSIONS.remove(session.battleId, session.id);
		}
		if (session.bossHost != null || session.temporaryTrainerA != null || session.temporaryTrainerB != null) {
			cleanupStep(session, "temporary trainers", () -> CoopCleanup.discard(session.bossHost,
					session.temporaryTrainerA, session.temporaryTrainerB));
		}
		if (session.debugAllyHost != null) {
			cleanupStep(session, "debug ally host", () -> CoopCleanup.discard(
					session.debugAllyHost, null, null));
		}
	}

	/**
	 * Catches RuntimeException and LinkageError only; checked exceptions cannot come from a
	 * Runnable.
	 */
	private static void cleanupStep(CoopSession session, String description, Runnable cleanup) {
		try {
			cleanup.run();
		} catch (RuntimeException | LinkageError ex) {
			CobbleCoop.LOGGER.warn("Could not clean {} for co-op session {}; orphan recovery will continue.",
					description, session.id, ex);
		}
	}

	/**
	 * distinctPartner means a Battle Stage host gets one close payload, not two.
	 */
	private static void notifyClosed(CoopSession session, String messageKey) {
		MinecraftServer server = activeServer;
		if (server == null) {
			return;
		}
		sendClosed(server.getPlayerList().getPlayer(session.host), session.id, messageKey);
		if (distinctPartner(session)) {
			sendClosed(server.getPlayerList().getPlayer(session.partner), session.id, messageKey);
		}
	}

	private static boolean distinctPartner(CoopSession session) {
		return session.partner != null && !session.host.equals(session.partner);
	}

	private static void sendClosed(ServerPlayer player, long id, String messageKey) {
		if (player != null) {
			CoopPlatforms.get().send(player, new SessionClosedPayload(id, messageKey));
		}
	}

	/**
	 * Active battles are force-ended and each session is removed while activeServer is still set,
	 * since the hold releases use it. The map clears catch anything left, and nulling activeServer
	 * makes later callbacks skip server work.
	 */
	private static void clearAll() {
		for (CoopSession session : List.copyOf(SESSIONS.values())) {
			if (session.phase == Phase.ACTIVE) {
				forceEndBattle(session, "server shutdown");
			}
			remove(session);
		}
		SESSIONS.clear();
		PLAYER_SESSIONS.clear();
		TRAINER_SESSIONS.clear();
		BATTLE_SESSIONS.clear();
		activeServer = null;
	}

	private static void fail(ServerPlayer player, String key) {
		player.sendSystemMessage(Component.translatable(key).withStyle(ChatFormatting.RED));
	}

	private static void fail(ServerPlayer player, Component message) {
		player.sendSystemMessage(message.copy().withStyle(ChatFormatting.RED));
	}

	/**
	 * Sends a bold header, then one red bullet line per reason, in the order they were added.
	 */
	private static void sendReasons(ServerPlayer player, ValidationResult result) {
		if (player == null) {
			return;
		}
		player.sendSystemMessage(Component.translatable("cobblecoop.reason.header")
				.withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
		for (Component reason : result.reasons()) {
			player.sendSystemMessage(Component.literal(" • ").append(reason).withStyle(ChatFormatting.RED));
		}
	}

	/**
	 * Keeps insertion order, and the first reason stored under a key wins, so a repeated cause is
	 * reported once.
	 */
	private static final class ValidationResult {
		private final Map<String, Component> reasons = new LinkedHashMap<>();

		void add(String key, Component reason) {
			reasons.putIfAbsent(key, reason);
		}

		/**
		 * Eligibility results use their fingerprint as the key, so the same denial for both
		 * trainers shows only once.
		 */
		void add(BattleEligibility.Result result) {
			if (!result.allowed()) {
				add(result.fingerprint(), result.reason());
			}
		}

		boolean valid() {
			return reasons.isEmpty();
		}

		List<Component> reasons() {
			return List.copyOf(reasons.values());
		}
	}
}
