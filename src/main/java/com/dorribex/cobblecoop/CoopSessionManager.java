/*
 * Runs co-op trainer battles in which a host player and a partner face one NPC trainer (boss mode)
 * or two NPC trainers together. A session moves through the phases SETUP, INVITED, TEAM_SELECTION,
 * LAUNCHING and ACTIVE. Client requests arrive in that order through openSetup, onSetupChoice,
 * onInviteResponse and onTeamChoice, and each handler uses ownedSession to drop requests whose
 * phase does not match. Three static maps index each session by its id, by player UUID and by
 * trainer UUID, and every ending goes through remove so all three stay in step. A tick counter
 * advanced by onTick drives the deadlines of each phase.
 */
package com.dorribex.cobblecoop;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.dorribex.cobblecoop.net.InvitePayload;
import com.dorribex.cobblecoop.net.OpenSetupPayload;
import com.dorribex.cobblecoop.net.SessionClosedPayload;
import com.dorribex.cobblecoop.net.TeamSelectPayload;
import com.dorribex.cobblecoop.net.WaitingPayload;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
import com.gitlab.srcmc.rctmod.ModCommon;
import com.gitlab.srcmc.rctmod.api.RCTMod;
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

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Serializes co-op request state so two players can never select or launch the
 * same trainer concurrently.
 */
public final class CoopSessionManager {
    /**
     * Ranges are stored squared so they can be compared directly with the squared distances from
     * method_5858. Battle range is 16 units and invite range is 32.
     */
    private static final double BATTLE_RANGE_SQR = 16.0 * 16.0;
    private static final double INVITE_RANGE_SQR = 32.0 * 32.0;
    /**
     * Timeouts are counted in server ticks against `tick`. At 20 ticks per second, SETUP_TIMEOUT
     * is 900 ticks, which is 45 seconds.
     */
    private static final long SETUP_TIMEOUT = 45L * 20L;
    private static final long INVITE_TIMEOUT = 30L * 20L;
    private static final long TEAM_TIMEOUT = 60L * 20L;
    /**
     * ACTIVE_GRACE gives the battle manager 60 ticks to report a battle before an unknown battle
     * ends the session. ACTIVE_SAFETY_TIMEOUT (18000 ticks) ends an active session no matter what
     * state the battle is in.
     */
    private static final long ACTIVE_GRACE = 3L * 20L;
    private static final long ACTIVE_SAFETY_TIMEOUT = 15L * 60L * 20L;
    /**
     * getAndIncrement hands out each session id once, starting from 1.
     */
    private static final AtomicLong IDS = new AtomicLong(1);

    /**
     * SESSIONS owns the session objects. The two reverse indexes let a player or trainer be
     * checked for an existing claim in constant time.
     */
    private static final Map<Long, CoopSession> SESSIONS = new HashMap<>();
    private static final Map<UUID, Long> PLAYER_SESSIONS = new HashMap<>();
    private static final Map<UUID, Long> TRAINER_SESSIONS = new HashMap<>();

    /**
     * Counts onTick calls, and deadlines are absolute values of this counter. clearAll does not
     * reset it.
     */
    private static long tick;
    /**
     * Lets the cancel and notify paths reach the player list without being passed a player. It is
     * set by openSetup and by every tick, and cleared on shutdown. While it is null, notifyClosed
     * and cancelWithReasons send nothing.
     */
    private static MinecraftServer activeServer;

    private CoopSessionManager() {
    }

    /**
     * Hooks onTick to the end of each server tick and clearAll to server shutdown. Without this,
     * deadlines would never fire and claims would survive a restart of the integrated server.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(CoopSessionManager::onTick);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> clearAll());
    }

    /**
     * Checks, in order, that the host is free, the trainer is free, the trainer is in battle range
     * and the host is eligible. The first failure sends the host a red message and creates
     * nothing. On success the host and trainer are claimed before anything is sent, so a second
     * request for the same trainer is refused while this setup is open.
     */
    public static void openSetup(class_3222 host, TrainerMob trainer) {
        activeServer = host.method_5682();
        if (PLAYER_SESSIONS.containsKey(host.method_5667())) {
            fail(host, "cobblecoop.msg.player_busy");
            return;
        }
        if (TRAINER_SESSIONS.containsKey(trainer.method_5667())) {
            fail(host, "cobblecoop.msg.trainer_busy");
            return;
        }
        if (host.method_5858(trainer) > BATTLE_RANGE_SQR) {
            fail(host, "cobblecoop.msg.too_far");
            return;
        }
        BattleEligibility.Result eligibility = BattleEligibility.check(host, trainer);
        if (!eligibility.allowed()) {
            fail(host, eligibility.reason());
            return;
        }

        long id = IDS.getAndIncrement();
        CoopSession session = new CoopSession(
                id,
                host.method_5667(),
                host.method_37908().method_27983(),
                trainer.method_5667(),
                tick + SETUP_TIMEOUT);
        SESSIONS.put(id, session);
        PLAYER_SESSIONS.put(host.method_5667(), id);
        TRAINER_SESSIONS.put(trainer.method_5667(), id);

        // Offers as partners only other players in the same level, within invite range, not
        // claimed by any session and not already battling.
        List<OpenSetupPayload.Entry> nearby = new ArrayList<>();
        for (class_3222 other : host.method_5682().method_3760().method_14571()) {
            if (other == host || other.method_37908() != host.method_37908() || other.method_5858(host) > INVITE_RANGE_SQR)
                continue;
            if (PLAYER_SESSIONS.containsKey(other.method_5667()) || RCTMod.getInstance().isInBattle(other))
                continue;
            nearby.add(new OpenSetupPayload.Entry(other.method_5667(), other.method_7334().getName()));
        }
        // The client must echo the session id back for onSetupChoice to find this session.
        ServerPlayNetworking.send(host, new OpenSetupPayload(id, trainer.method_5476().getString(), nearby));
    }

    /**
     * Handles the host's setup form. It validates the size and handicaps, the partner and the
     * primary trainer. Boss mode requires the primary NPC to have at least two Pokémon; otherwise
     * a second nearby trainer is found.
     */
    public static void onSetupChoice(class_3222 host, long sessionId, boolean boss, int size,
            UUID partnerId, HandicapSettings handicaps) {
        CoopSession session = ownedSession(sessionId, host, CoopSession.Phase.SETUP);
        if (session == null)
            return;
        // Any rejected request cancels the whole session, which releases the host and trainer
        // claims taken in openSetup.
        if (!isAllowedSize(size) || handicaps == null || !handicaps.valid()) {
            cancel(session, "cobblecoop.msg.invalid_request", true);
            return;
        }

        class_3222 partner = host.method_5682().method_3760().method_14602(partnerId);
        TrainerMob primary = resolveTrainer(host.method_5682(), session, session.primaryTrainer);
        if (partner == null || partner == host || PLAYER_SESSIONS.containsKey(partnerId)) {
            cancel(session, "cobblecoop.msg.partner_unavailable", true);
            return;
        }
        if (primary == null) {
            cancel(session, "cobblecoop.msg.trainer_gone", true);
            return;
        }
        if (host.method_5858(primary) > BATTLE_RANGE_SQR) {
            cancel(session, "cobblecoop.msg.too_far", true);
            return;
        }
        if (boss) {
            TrainerNPC trainerData = ModCommon.RCT.getTrainerRegistry()
                    .getById(primary.getTrainerId(), TrainerNPC.class);
            if (trainerData == null) {
                cancel(session, "cobblecoop.msg.no_npc_data", true);
                return;
            }
            trainerData.setEntity(primary);
            Pokemon[] trainerTeam = trainerData.getTeam();
            if (trainerTeam == null || trainerTeam.length == 0) {
                cancel(session, "cobblecoop.msg.no_pokemon", true);
                return;
            }
            // A one-Pokémon boss is reported as a reason list to the host only, since the partner
            // has not yet been told of the session.
            if (trainerTeam.length == 1) {
                ValidationResult validation = new ValidationResult();
                validation.add("boss-single-pokemon",
                        class_2561.method_43469("cobblecoop.reason.boss_single_pokemon", primary.method_5476()));
                cancelWithReasons(session, validation, false);
                return;
            }
        }
        // In boss mode secondary stays null, and later checks read a null secondaryTrainer as boss
        // mode.
        TrainerMob secondary = null;
        if (!boss) {
            secondary = findSecondTrainer(host, partner, primary);
            if (secondary == null) {
                cancel(session, "cobblecoop.msg.no_second_trainer", true);
                return;
            }
        }

        // These fields must be set before validateParticipants, which reads boss and
        // secondaryTrainer from the session.
        session.partner = partnerId;
        session.boss = boss;
        session.size = size;
        session.handicaps = handicaps;
        // Computed once here, then reused by every handicap restriction check during team
        // selection.
        session.highestNpcLevel = highestNpcLevel(primary, secondary);
        session.secondaryTrainer = secondary == null ? null : secondary.method_5667();
        ValidationResult validation = validateParticipants(session, host, partner, false);
        if (!validation.valid()) {
            cancelWithReasons(session, validation, false);
            return;
        }
        // The second trainer and the partner are claimed only after validation passes, so a failed
        // setup only has the original claims to undo.
        if (secondary != null)
            TRAINER_SESSIONS.put(secondary.method_5667(), session.id);
        session.phase = CoopSession.Phase.INVITED;
        session.deadline = tick + INVITE_TIMEOUT;
        PLAYER_SESSIONS.put(partnerId, session.id);
        // Boss mode sends empty strings for the second trainer's name and texture.
        ServerPlayNetworking.send(partner, new InvitePayload(session.id, host.method_5667(),
                host.method_7334().getName(), primary.method_5476().getString(), trainerTexture(primary),
                secondary == null ? "" : secondary.method_5476().getString(),
                secondary == null ? "" : trainerTexture(secondary), boss, size, handicaps));
        host.method_43496(class_2561.method_43469("cobblecoop.msg.invite_sent",
                partner.method_7334().getName()).method_27692(class_124.field_1080));
    }

    /**
     * Falls back to the default trainer texture path when the trainer data has no texture
     * resource.
     */
    private static String trainerTexture(TrainerMob trainer) {
        class_2960 texture = RCTMod.getInstance().getTrainerManager().getData(trainer).getTextureResource();
        return texture == null ? "rctmod:textures/trainers/default.png" : texture.toString();
    }

    /**
     * Takes the larger of the two teams' top levels, and a missing secondary contributes 1. For
     * example, a primary team at levels 12 and 30 with no secondary gives 30.
     */
    private static int highestNpcLevel(TrainerMob primary, TrainerMob secondary) {
        int highest = highestNpcLevel(primary);
        return Math.max(highest, highestNpcLevel(secondary));
    }

    /**
     * Returns the floor value 1 when there is no trainer, no registry entry or no team. Null team
     * slots are skipped.
     */
    private static int highestNpcLevel(TrainerMob trainer) {
        if (trainer == null)
            return 1;
        TrainerNPC data = ModCommon.RCT.getTrainerRegistry().getById(trainer.getTrainerId(),
                TrainerNPC.class);
        if (data == null || data.getTeam() == null)
            return 1;

        int highest = 1;
        for (Pokemon pokemon : data.getTeam()) {
            if (pokemon != null)
                highest = Math.max(highest, pokemon.getLevel());
        }
        return highest;
    }

    /**
     * Only the invited partner can answer. A decline tells the host by name and closes the session
     * for both with an empty reason. An accept rechecks the deadline, the host's presence and the
     * participants before moving to team selection.
     */
    public static void onInviteResponse(class_3222 partner, long sessionId, boolean accept) {
        CoopSession session = ownedSession(sessionId, partner, CoopSession.Phase.INVITED);
        if (session == null || !partner.method_5667().equals(session.partner))
            return;
        class_3222 host = partner.method_5682().method_3760().method_14602(session.host);
        if (!accept) {
            if (host != null) {
                host.method_43496(class_2561.method_43469("cobblecoop.msg.declined",
                        partner.method_7334().getName()).method_27692(class_124.field_1080));
            }
            cancel(session, "", true);
            return;
        }
        // Checked here as well because a response can arrive after the deadline but before onTick
        // has expired the session.
        if (tick > session.deadline) {
            cancel(session, "cobblecoop.msg.invite_expired", true);
            return;
        }
        if (host == null) {
            cancel(session, "cobblecoop.msg.partner_unavailable", true);
            return;
        }
        ValidationResult validation = validateParticipants(session, host, partner, false);
        if (!validation.valid()) {
            // Both players are now involved, so both receive the list of reasons.
            cancelWithReasons(session, validation, true);
            return;
        }
        beginSelection(session, host, partner);
    }

    /**
     * Stores each player's validated choice separately. A bad choice from either player cancels
     * the session for both. tryLaunch does nothing until both choices are present, so the first
     * player to choose just waits.
     */
    public static void onTeamChoice(class_3222 player, long sessionId, int[] indices) {
        CoopSession session = ownedSession(sessionId, player, CoopSession.Phase.TEAM_SELECTION);
        if (session == null)
            return;
        if (player.method_5667().equals(session.host)) {
            // validateChoice returns null for bad indices, and validHandicapChoice then rejects
            // that null.
            int[] choice = validateChoice(indices, session.hostTeam.length,
                    session.handicaps.effectiveTeamSize(session.size));
            if (!validHandicapChoice(choice, session.hostTeam, session)) {
                cancel(session, "cobblecoop.msg.invalid_request", true);
                return;
            }
            session.hostChoice = choice;
        } else if (player.method_5667().equals(session.partner)) {
            int[] choice = validateChoice(indices, session.partnerTeam.length,
                    session.handicaps.effectiveTeamSize(session.size));
            if (!validHandicapChoice(choice, session.partnerTeam, session)) {
                cancel(session, "cobblecoop.msg.invalid_request", true);
                return;
            }
            session.partnerChoice = choice;
        }
        tryLaunch(session, player.method_5682());
    }

    /**
     * Any participant can abort before the battle starts. No close packet is sent to either
     * player. Once the session is ACTIVE, the request is ignored.
     */
    public static void cancelFromClient(class_3222 player, long sessionId) {
        CoopSession session = SESSIONS.get(sessionId);
        if (session != null && session.hasPlayer(player.method_5667()) && session.phase != CoopSession.Phase.ACTIVE)
            cancel(session, "", false);
    }

    /**
     * Leaving before the battle cancels the session and notifies whoever is still online. Active
     * sessions are left for onTick to end through its battle-state check.
     */
    public static void onDisconnect(class_3222 player) {
        Long sessionId = PLAYER_SESSIONS.get(player.method_5667());
        CoopSession session = sessionId == null ? null : SESSIONS.get(sessionId);
        if (session == null || session.phase == CoopSession.Phase.ACTIVE)
            return;
        cancel(session, "cobblecoop.msg.partner_unavailable", true);
    }

    /**
     * True in every phase before ACTIVE (SETUP, INVITED, TEAM_SELECTION and LAUNCHING) while the
     * player holds a claim.
     */
    public static boolean isBattleSuppressed(UUID playerId) {
        Long sessionId = PLAYER_SESSIONS.get(playerId);
        CoopSession session = sessionId == null ? null : SESSIONS.get(sessionId);
        return session != null && session.phase != CoopSession.Phase.ACTIVE;
    }

    static boolean isAllowedSize(int size) {
        return size == 3 || size == 6;
    }

    /**
     * Returns null for null indices, too many indices, or an empty team. An empty array auto-picks
     * the first min(size, teamLength) slots, so size 3 with a team of 2 gives {0, 1}. Otherwise
     * each index must be in range and distinct: [1, 1] gives null. The accepted array is cloned so
     * later changes to the caller's array cannot alter the stored choice.
     */
    static int[] validateChoice(int[] indices, int teamLength, int size) {
        if (indices == null || indices.length > size || teamLength <= 0)
            return null;
        if (indices.length == 0) {
            int count = Math.min(size, teamLength);
            int[] first = new int[count];
            for (int i = 0; i < count; i++)
                first[i] = i;
            return first;
        }
        Set<Integer> unique = new HashSet<>();
        for (int index : indices) {
            if (index < 0 || index >= teamLength || !unique.add(index))
                return null;
        }
        return indices.clone();
    }

    /**
     * Counts sessions in every phase, including active battles.
     */
    static int activeSessionCount() {
        return SESSIONS.size();
    }

    /**
     * Snapshots both parties into the session. It cancels if either party is empty or has no
     * Pokémon that passes the handicap restrictions. Otherwise it opens a 60-second selection
     * window and prompts both players.
     */
    private static void beginSelection(CoopSession session, class_3222 host, class_3222 partner) {
        Pokemon[] hostTeam = new TrainerPlayer(host).getTeam();
        Pokemon[] partnerTeam = new TrainerPlayer(partner).getTeam();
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
        session.phase = CoopSession.Phase.TEAM_SELECTION;
        session.deadline = tick + TEAM_TIMEOUT;
        promptOrAuto(session, host, hostTeam, true);
        promptOrAuto(session, partner, partnerTeam, false);
        // Needed because both players may have been auto-chosen by promptOrAuto, in which case no
        // team choice would ever arrive to trigger the launch.
        tryLaunch(session, host.method_5682());
    }

    /**
     * A party of exactly one unrestricted Pokémon is selected automatically as {0}, and that
     * player gets a waiting screen. Otherwise every Pokémon is listed with its restriction key,
     * where an empty key marks it as selectable.
     */
    private static void promptOrAuto(CoopSession session, class_3222 player, Pokemon[] team, boolean host) {
        int effectiveSize = session.handicaps.effectiveTeamSize(session.size);
        if (team.length == 1 && session.handicaps.restrictionKey(team[0], session.highestNpcLevel).isEmpty()) {
            int[] all = { 0 };
            if (host)
                session.hostChoice = all;
            else
                session.partnerChoice = all;
            ServerPlayNetworking.send(player, new WaitingPayload(session.id));
            return;
        }
        List<TeamSelectPayload.Mon> mons = new ArrayList<>(team.length);
        for (Pokemon pokemon : team) {
            String restriction = session.handicaps.restrictionKey(pokemon, session.highestNpcLevel);
            mons.add(new TeamSelectPayload.Mon(pokemon.getSpecies().getName(),
                    new ArrayList<>(pokemon.getAspects()), pokemon.getLevel(), restriction.isEmpty(), restriction));
        }
        ServerPlayNetworking.send(player, new TeamSelectPayload(session.id, effectiveSize,
                session.handicaps.speciesClause(), mons));
    }

    /**
     * Stops at the first Pokémon whose restriction key is empty.
     */
    private static boolean hasEligiblePokemon(Pokemon[] team, CoopSession session) {
        for (Pokemon pokemon : team) {
            if (session.handicaps.restrictionKey(pokemon, session.highestNpcLevel).isEmpty())
                return true;
        }
        return false;
    }

    /**
     * Rejects an empty or null choice and any restricted Pokémon. With the species clause on, it
     * also rejects a repeated species identifier, so picking two of the same species returns
     * false. team[index] is in bounds because validateChoice already bounded every index.
     */
    private static boolean validHandicapChoice(int[] choice, Pokemon[] team, CoopSession session) {
        if (choice == null || choice.length == 0)
            return false;
        Set<String> species = session.handicaps.speciesClause() ? new HashSet<>() : null;
        for (int index : choice) {
            Pokemon pokemon = team[index];
            if (!session.handicaps.restrictionKey(pokemon, session.highestNpcLevel).isEmpty())
                return false;
            if (species != null && !species.add(pokemon.getSpecies().getResourceIdentifier().toString()))
                return false;
        }
        return true;
    }

    /**
     * Re-fetches both players and runs full validation, this time including battle range. A null
     * battle id from CoopServer.launch cancels the session. On success the battle id, grace window
     * and safety deadline are recorded, and a close packet with an empty reason is sent while the
     * claims stay held.
     */
    private static void tryLaunch(CoopSession session, MinecraftServer server) {
        if (session.hostChoice == null || session.partnerChoice == null)
            return;
        class_3222 host = server.method_3760().method_14602(session.host);
        class_3222 partner = server.method_3760().method_14602(session.partner);
        if (host == null || partner == null) {
            cancel(session, "cobblecoop.msg.partner_unavailable", true);
            return;
        }
        ValidationResult validation = validateParticipants(session, host, partner, true);
        if (!validation.valid()) {
            cancelWithReasons(session, validation, true);
            return;
        }
        // Moving out of TEAM_SELECTION first means a repeated team choice during the launch no
        // longer matches ownedSession.
        session.phase = CoopSession.Phase.LAUNCHING;
        TrainerMob primary = resolveTrainer(server, session, session.primaryTrainer);
        TrainerMob secondary = session.secondaryTrainer == null ?
                null : resolveTrainer(server, session, session.secondaryTrainer);

        UUID battleId = CoopServer.launch(session, host, partner, primary, secondary);
        if (battleId == null) {
            cancel(session, "", true);
            return;
        }
        session.battleId = battleId;
        session.phase = CoopSession.Phase.ACTIVE;
        session.activeGraceUntil = tick + ACTIVE_GRACE;
        session.deadline = tick + ACTIVE_SAFETY_TIMEOUT;
        // The session stays indexed after this point, and the players and trainers remain claimed
        // until onTick finishes it.
        notifyClosed(session, "");
    }

    /**
     * A dimension mismatch, the partner being out of range, or a missing trainer each stop with
     * that single reason. Otherwise it collects optional battle-range reasons and eligibility
     * reasons for every player and trainer pair: up to four of each with two trainers.
     */
    private static ValidationResult validateParticipants(CoopSession session, class_3222 host,
            class_3222 partner, boolean requireBattleRange) {
        ValidationResult result = new ValidationResult();
        if (!sameLevel(session, host, partner)) {
            result.add("dimension", class_2561.method_43469("cobblecoop.reason.dimension", host.method_5476(), partner.method_5476()));
            return result;
        }
        if (host.method_5858(partner) > INVITE_RANGE_SQR) {
            result.add("partner-range", class_2561.method_43469("cobblecoop.reason.partner_range", host.method_5476(), partner.method_5476()));
            return result;
        }

        TrainerMob primary = resolveTrainer(host.method_5682(), session, session.primaryTrainer);
        TrainerMob secondary = session.secondaryTrainer == null ?
                null : resolveTrainer(host.method_5682(), session, session.secondaryTrainer);
        // `&&` binds tighter than `||`, so a missing secondary counts as a failure only outside
        // boss mode.
        if (primary == null || !session.boss && secondary == null) {
            result.add("trainer-gone", class_2561.method_43471("cobblecoop.msg.trainer_gone"));
            return result;
        }

        if (requireBattleRange) {
            addRangeReason(result, host, primary);
            addRangeReason(result, partner, primary);
            if (secondary != null) {
                addRangeReason(result, host, secondary);
                addRangeReason(result, partner, secondary);
            }
        }
        result.add(BattleEligibility.check(host, primary));
        result.add(BattleEligibility.check(partner, primary));
        if (secondary != null) {
            result.add(BattleEligibility.check(host, secondary));
            result.add(BattleEligibility.check(partner, secondary));
        }
        return result;
    }

    /**
     * Both players must share one level object, and that level's key must equal the dimension
     * recorded when the session opened.
     */
    private static boolean sameLevel(CoopSession session, class_3222 first, class_3222 second) {
        return first.method_37908() == second.method_37908() && first.method_37908().method_27983().equals(session.dimension);
    }

    private static boolean near(class_3222 player, TrainerMob trainer) {
        return player.method_37908() == trainer.method_37908()
                && player.method_5858(trainer) <= BATTLE_RANGE_SQR;
    }

    /**
     * Looks the trainer up in the session's recorded dimension, not the caller's. It returns null
     * if that level is absent, the entity is not a TrainerMob, or method_31481 reports true.
     */
    private static TrainerMob resolveTrainer(MinecraftServer server, CoopSession session, UUID trainerId) {
        class_3218 level = server.method_3847(session.dimension);
        if (level == null || !(level.method_14190(trainerId) instanceof TrainerMob trainer) || trainer.method_31481())
            return null;
        return trainer;
    }

    /**
     * The fingerprint holds both UUIDs, so each player and trainer pair out of range gets its own
     * reason line.
     */
    private static void addRangeReason(ValidationResult result, class_3222 player, TrainerMob trainer) {
        if (!near(player, trainer)) {
            result.add("range:" + player.method_5667() + ":" + trainer.method_5667(),
                    class_2561.method_43469("cobblecoop.reason.trainer_range", player.method_5476(), trainer.method_5476()));
        }
    }

    /**
     * Searches a box grown by 16 around the host. It skips the primary entity, any trainer sharing
     * the primary's trainer id, and any trainer already claimed, then sorts by distance to the
     * host. The nearest trainer eligible for both players wins. If none is eligible it falls back
     * to the nearest candidate, leaving validateParticipants to report why. It returns null only
     * when there are no candidates.
     */
    private static TrainerMob findSecondTrainer(class_3222 host, class_3222 partner, TrainerMob primary) {
        class_238 box = host.method_5829().method_1014(16.0);
        List<TrainerMob> candidates = host.method_37908().method_8390(TrainerMob.class, box,
                trainer -> trainer != primary && !trainer.getTrainerId().equals(primary.getTrainerId())
                        && !TRAINER_SESSIONS.containsKey(trainer.method_5667())).stream()
                .sorted(Comparator.comparingDouble(host::method_5858)).toList();
        return candidates.stream()
                .filter(trainer -> BattleEligibility.check(host, trainer).allowed()
                        && BattleEligibility.check(partner, trainer).allowed())
                .findFirst()
                .orElse(candidates.isEmpty() ? null : candidates.getFirst());
    }

    /**
     * Returns null unless the session exists, is in the expected phase and includes this player,
     * so late packets from an earlier phase are ignored.
     */
    private static CoopSession ownedSession(long sessionId, class_3222 player, CoopSession.Phase phase) {
        CoopSession session = SESSIONS.get(sessionId);
        return session != null && session.phase == phase && session.hasPlayer(player.method_5667()) ? session : null;
    }

    /**
     * Iterates over a copy because finish and cancel remove entries from SESSIONS during the loop.
     * Sessions not yet active are cancelled at their deadline, with a specific message when the
     * invite expires.
     */
    private static void onTick(MinecraftServer server) {
        activeServer = server;
        tick++;
        for (CoopSession session : List.copyOf(SESSIONS.values())) {
            if (session.phase == CoopSession.Phase.ACTIVE) {
                boolean missing = session.battleId == null
                        || ModCommon.RCT.getBattleManager().getState(session.battleId) == null;
                // This reads as (past grace and battle missing) or past the safety deadline. For
                // example, launched at tick 1000 with grace until 1060: a missing battle at tick
                // 1050 is ignored, but at 1061 it finishes the session.
                if (tick > session.activeGraceUntil && missing || tick > session.deadline)
                    finish(session);
            } else if (tick > session.deadline) {
                String reason = session.phase == CoopSession.Phase.INVITED ?
                        "cobblecoop.msg.invite_expired" : "cobblecoop.msg.session_expired";
                cancel(session, reason, true);
            }
        }
    }

    /**
     * Removes the session before notifying. The reason key is passed as is, including an empty
     * one.
     */
    private static void cancel(CoopSession session, String reason, boolean notify) {
        remove(session);
        if (notify)
            notifyClosed(session, reason);
    }

    /**
     * Sends a close packet with an empty reason, then the bulleted reason list to the host and,
     * when asked, to the partner.
     */
    private static void cancelWithReasons(CoopSession session, ValidationResult validation,
            boolean notifyPartner) {
        remove(session);
        notifyClosed(session, "");
        MinecraftServer server = activeServer;
        if (server == null)
            return;
        sendReasons(server.method_3760().method_14602(session.host), validation);
        if (notifyPartner && session.partner != null)
            sendReasons(server.method_3760().method_14602(session.partner), validation);
    }

    /**
     * Sends no message, since both clients already received a close packet at launch.
     */
    private static void finish(CoopSession session) {
        remove(session);
    }

    /**
     * The two-argument Map.remove drops an index entry only while it still maps to this session's
     * id, so a claim held by a different session is left alone. Any temporary entities are passed
     * to CoopCleanup.discard.
     */
    private static void remove(CoopSession session) {
        SESSIONS.remove(session.id);
        PLAYER_SESSIONS.remove(session.host, session.id);
        if (session.partner != null)
            PLAYER_SESSIONS.remove(session.partner, session.id);
        TRAINER_SESSIONS.remove(session.primaryTrainer, session.id);
        if (session.secondaryTrainer != null)
            TRAINER_SESSIONS.remove(session.secondaryTrainer, session.id);
        if (session.bossHost != null || session.temporaryTrainerA != null || session.temporaryTrainerB != null) {
            CoopCleanup.discard(session.bossHost, session.temporaryTrainerA, session.temporaryTrainerB);
        }
    }

    /**
     * Each player is looked up by UUID, and sendClosed skips players who are offline.
     */
    private static void notifyClosed(CoopSession session, String reason) {
        MinecraftServer server = activeServer;
        if (server == null)
            return;
        sendClosed(server.method_3760().method_14602(session.host), session.id, reason);
        if (session.partner != null)
            sendClosed(server.method_3760().method_14602(session.partner), session.id, reason);
    }

    private static void sendClosed(class_3222 player, long sessionId, String reason) {
        if (player != null)
            ServerPlayNetworking.send(player, new SessionClosedPayload(sessionId, reason));
    }

    /**
     * Calls remove on each session first so its temporary entities are discarded, then empties the
     * maps and drops the server reference.
     */
    private static void clearAll() {
        for (CoopSession session : List.copyOf(SESSIONS.values()))
            remove(session);
        SESSIONS.clear();
        PLAYER_SESSIONS.clear();
        TRAINER_SESSIONS.clear();
        activeServer = null;
    }

    /**
     * Both overloads send the message in the same red formatting.
     */
    private static void fail(class_3222 player, String translationKey) {
        player.method_43496(class_2561.method_43471(translationKey).method_27692(class_124.field_1061));
    }

    private static void fail(class_3222 player, class_2561 reason) {
        player.method_43496(reason.method_27661().method_27692(class_124.field_1061));
    }

    /**
     * Sends a bold red header, then one bullet per reason in the order the reasons were first
     * added.
     */
    private static void sendReasons(class_3222 player, ValidationResult validation) {
        if (player == null)
            return;
        player.method_43496(class_2561.method_43471("cobblecoop.reason.header")
                .method_27695(class_124.field_1061, class_124.field_1067));
        for (class_2561 reason : validation.reasons()) {
            player.method_43496(class_2561.method_43470(" \u2022 ").method_10852(reason)
                    .method_27692(class_124.field_1061));
        }
    }

    /** Accumulates eligibility failures, keeping one reason per fingerprint. */
    private static final class ValidationResult {
        /**
         * LinkedHashMap keeps the order of insertion, and putIfAbsent keeps only the first reason
         * for each fingerprint. So when the host and partner fail with the same fingerprint, only
         * one line is shown.
         */
        private final Map<String, class_2561> reasons = new LinkedHashMap<>();

        void add(String fingerprint, class_2561 reason) {
            reasons.putIfAbsent(fingerprint, reason);
        }

        /**
         * Results that are allowed add nothing.
         */
        void add(BattleEligibility.Result eligibility) {
            if (!eligibility.allowed())
                add(eligibility.fingerprint(), eligibility.reason());
        }

        boolean valid() {
            return reasons.isEmpty();
        }

        List<class_2561> reasons() {
            return List.copyOf(reasons.values());
        }
    }
}
