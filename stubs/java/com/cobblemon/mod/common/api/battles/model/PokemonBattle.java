// Stand-in for Cobblemon's PokemonBattle together with the Showdown engine behind it, reduced to a plain turn loop
// that computes no damage: each turn every active position's actor is asked for a choice (AI actors through their
// BattleAI, players through what they typed), the actions run in Showdown order (switches, then move priority,
// then Speed) and the battle writes the Showdown protocol lines Cobblemon keeps (|poke|, |switch|, |move|,
// |faint|, |turn|, |win|). Faints, wins and fleeing are driven from outside (faint, end, flee).
//
// Host-facing use: BattleRegistry.getBattleByParticipatingPlayer(player); PlayerBattleActor.chooseMove/chooseSwitch;
// runTurn(); faint("p2b"); end("p1" | "p2" | actor name); flee(playerId); getShowdownMessages().
// Mods that extend the engine (Mega Showdown's held items and effects) take part through GIMMICK_HOOKS.
// Sending out also stands in for the battle-positions mod: it places each Pokemon entity by its actor's slot index
// (ActiveBattlePokemon.battlePositions$getSlotIndex, that mod's member), which the mod adjusts.
package com.cobblemon.mod.common.api.battles.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleFaintedEvent;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonSentPostEvent;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.experience.BattleExperienceSource;
import com.cobblemon.mod.common.api.pokemon.stats.BattleEvSource;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.DefaultActionResponse;
import com.cobblemon.mod.common.battles.InBattleGimmickMove;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.MoveTarget;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.Targetable;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class PokemonBattle {
    private static final Logger LOGGER = LoggerFactory.getLogger("Cobblemon Battle");
    /** Showdown's Max move for a damaging move of each type (status moves become Max Guard). */
    private static final Map<String, String> MAX_MOVES = Map.ofEntries(Map.entry("normal", "maxstrike"),
            Map.entry("fighting", "maxknuckle"), Map.entry("flying", "maxairstream"), Map.entry("poison", "maxooze"),
            Map.entry("ground", "maxquake"), Map.entry("rock", "maxrockfall"), Map.entry("bug", "maxflutterby"),
            Map.entry("ghost", "maxphantasm"), Map.entry("steel", "maxsteelspike"), Map.entry("fire", "maxflare"),
            Map.entry("water", "maxgeyser"), Map.entry("grass", "maxovergrowth"), Map.entry("electric", "maxlightning"),
            Map.entry("psychic", "maxmindstorm"), Map.entry("ice", "maxhailstorm"), Map.entry("dragon", "maxwyrmwind"),
            Map.entry("dark", "maxdarkness"), Map.entry("fairy", "maxstarfall"));

    /** What a mod adds to the engine's gimmicks (Mega Showdown registers one when it starts). */
    public interface GimmickHook {
        /**
         * Gimmicks this Pokemon may use beside its trainer's, each with the move every slot becomes (an empty list,
         * or null entries, where the gimmick names none; for Dynamax a non-null entry replaces the Max move).
         */
        default Map<ShowdownMoveset.Gimmick, List<InBattleGimmickMove>> offer(BattlePokemon pokemon, List<InBattleMove> moves) {
            return Map.of();
        }

        /** Called after the Pokemon used the gimmick (its entity is on the field). */
        default void used(BattlePokemon pokemon, ShowdownMoveset.Gimmick gimmick) {}
    }

    public static final List<GimmickHook> GIMMICK_HOOKS = new CopyOnWriteArrayList<>();

    static {
        // Experience and EVs for a faint are handed out while BATTLE_FAINTED is being posted, between the
        // HIGHEST and LOWEST subscribers.
        CobblemonEvents.BATTLE_FAINTED.subscribe(Priority.NORMAL, event -> event.getBattle().awardFaintRewards(event.getKilled()));
    }

    private final UUID battleId = UUID.randomUUID();
    private final BattleFormat format;
    private final BattleSide side1;
    private final BattleSide side2;
    private final List<String> showdownMessages = Collections.synchronizedList(new ArrayList<>());
    private final List<Function1<PokemonBattle, Unit>> onEndHandlers = new ArrayList<>();
    private final Random random = new Random();
    private final Map<BattleActor, Set<ShowdownMoveset.Gimmick>> usedGimmicks = new IdentityHashMap<>();
    private int turn;
    private boolean started;
    private boolean ended;

    /** Sets the sides up as "p1" and "p2" and shares each side's positions out among its actors. */
    public PokemonBattle(BattleFormat format, BattleSide side1, BattleSide side2) {
        this.format = format;
        this.side1 = side1;
        this.side2 = side2;
        side1.setBattle(this, "p1");
        side2.setBattle(this, "p2");
        for (BattleSide side : getSides()) {
            BattleActor[] actors = side.getActors();
            int perActor = Math.max(1, format.getBattleType().getPokemonPerSide() / Math.max(1, actors.length));
            int position = 0;
            for (BattleActor actor : actors) {
                for (int slot = 0; slot < perActor; slot++) actor.addActivePosition(new ActiveBattlePokemon(actor, position++));
            }
        }
    }

    // Reading the battle

    public UUID getBattleId() { return battleId; }
    public BattleSide getSide1() { return side1; }
    public BattleSide getSide2() { return side2; }
    public List<BattleSide> getSides() { return List.of(side1, side2); }
    public int getTurn() { return turn; }
    public boolean getEnded() { return ended; }

    /** Every protocol line written so far, oldest first (a read-only view that grows as the battle goes on). */
    public List<String> getShowdownMessages() { return Collections.unmodifiableList(showdownMessages); }

    /** Run once, in order, when the battle ends in any way. */
    public List<Function1<PokemonBattle, Unit>> getOnEndHandlers() { return onEndHandlers; }

    public List<BattleActor> getActors() {
        List<BattleActor> actors = new ArrayList<>();
        Collections.addAll(actors, side1.getActors());
        Collections.addAll(actors, side2.getActors());
        return actors;
    }

    /** The actor with this id, or the one speaking for the player with this id. */
    public BattleActor getActor(UUID id) {
        for (BattleActor actor : getActors()) {
            if (actor.getUuid().equals(id)) return actor;
            for (UUID player : actor.getPlayerUUIDs()) if (player.equals(id)) return actor;
        }
        return null;
    }

    public BattleActor getActor(ServerPlayer player) { return getActor(player.getUUID()); }

    public List<ActiveBattlePokemon> getActivePokemon() {
        List<ActiveBattlePokemon> active = new ArrayList<>(side1.getActivePokemon());
        active.addAll(side2.getActivePokemon());
        return active;
    }

    /** The position with this id ("p2b", also "p2b: Zubat"), or null. */
    public ActiveBattlePokemon getActivePokemonByPnx(String pnx) {
        if (pnx == null) return null;
        String wanted = pnx.trim().toLowerCase(Locale.ROOT);
        int colon = wanted.indexOf(':');
        if (colon >= 0) wanted = wanted.substring(0, colon).trim();
        for (ActiveBattlePokemon active : getActivePokemon()) if (active.getPNX().equals(wanted)) return active;
        return null;
    }

    /** The battle's players who are online. */
    public List<ServerPlayer> getPlayers() {
        List<ServerPlayer> players = new ArrayList<>();
        for (BattleActor actor : getActors()) {
            if (actor instanceof PlayerBattleActor player && player.getPlayer() != null) players.add(player.getPlayer());
        }
        return players;
    }

    /**
     * What the Pokemon at this position may do now: its moves with PP (Struggle alone when none has PP left), the
     * gimmicks its trainer data and the GIMMICK_HOOKS offer (each once per actor and battle), the Z-move of each slot
     * while Z-Power is on offer and the Max move of each slot while Dynamax is.
     */
    public ShowdownMoveset movesetFor(ActiveBattlePokemon position) {
        BattlePokemon pokemon = position.getBattlePokemon();
        List<InBattleMove> moves = new ArrayList<>();
        if (pokemon != null) {
            for (Move move : pokemon.getEffectedPokemon().getMoveSet()) {
                moves.add(new InBattleMove(move.getName(), move.getDisplayName().getString(), move.getCurrentPp(),
                        move.getMaxPp(), move.getTemplate().getTarget(), false));
            }
        }
        if (moves.stream().noneMatch(InBattleMove::canBeUsed)) {
            moves = List.of(new InBattleMove("struggle", "Struggle", 0, 0, MoveTarget.randomNormal, false));
        }
        Set<ShowdownMoveset.Gimmick> gimmicks = EnumSet.noneOf(ShowdownMoveset.Gimmick.class);
        List<InBattleGimmickMove> zMoves = null;
        List<InBattleGimmickMove> maxMoves = null;
        if (pokemon != null) {
            gimmicks.addAll(pokemon.getGimmicks());
            for (GimmickHook hook : GIMMICK_HOOKS) {
                Map<ShowdownMoveset.Gimmick, List<InBattleGimmickMove>> offered = hook.offer(pokemon, moves);
                gimmicks.addAll(offered.keySet());
                if (offered.containsKey(ShowdownMoveset.Gimmick.Z_POWER)) zMoves = offered.get(ShowdownMoveset.Gimmick.Z_POWER);
                if (offered.containsKey(ShowdownMoveset.Gimmick.DYNAMAX)) maxMoves = offered.get(ShowdownMoveset.Gimmick.DYNAMAX);
            }
            gimmicks.removeAll(usedGimmicks.getOrDefault(position.getActor(), Set.of()));
        }
        if (!gimmicks.contains(ShowdownMoveset.Gimmick.Z_POWER)) zMoves = null;
        maxMoves = gimmicks.contains(ShowdownMoveset.Gimmick.DYNAMAX) ? maxMoves(moves, maxMoves) : null;
        String tera = gimmicks.contains(ShowdownMoveset.Gimmick.TERASTALLIZATION) ? pokemon.getTeraType() : null;
        return new ShowdownMoveset(moves, List.copyOf(gimmicks), false, tera, zMoves, maxMoves);
    }

    /** The Max move of each slot: Max Guard for status moves, else that of the move's type, unless a hook names one. */
    private static List<InBattleGimmickMove> maxMoves(List<InBattleMove> moves, List<InBattleGimmickMove> named) {
        List<InBattleGimmickMove> result = new ArrayList<>();
        for (int slot = 0; slot < moves.size(); slot++) {
            InBattleGimmickMove replacement = named != null && slot < named.size() ? named.get(slot) : null;
            MoveTemplate template = Moves.getByName(moves.get(slot).getId());
            String max = template == null ? "maxstrike" : template.getPower() <= 0 ? "maxguard"
                    : MAX_MOVES.getOrDefault(template.getElementalType().showdownId(), "maxstrike");
            result.add(replacement != null ? replacement : new InBattleGimmickMove(max, !moves.get(slot).canBeUsed()));
        }
        return result;
    }

    // Running the battle

    /** Writes the team lines, sends out each position's first healthy Pokemon and begins turn 1. */
    public synchronized void start() {
        if (started) return;
        started = true;
        // Pokemon Showdown writes |gametype|triples for three Pokemon per side, but this stub
        // writes "doubles" for any count above one.
        line("|gametype|" + (format.getBattleType().getPokemonPerSide() > 1 ? "doubles" : "singles"));
        line("|gen|" + format.getGen());
        // Showdown's |player| line also carries the player's avatar after the name; this stub
        // leaves that field empty.
        for (BattleSide side : getSides()) line("|player|" + side.getShowdownId() + "|" + sideName(side) + "|");
        for (BattleSide side : getSides()) {
            int size = 0;
            for (BattleActor actor : side.getActors()) size += actor.getPokemonList().size();
            line("|teamsize|" + side.getShowdownId() + "|" + size);
        }
        for (BattleSide side : getSides()) {
            for (BattleActor actor : side.getActors()) {
                for (BattlePokemon pokemon : actor.getPokemonList()) line("|poke|" + side.getShowdownId() + "|" + details(pokemon) + "|");
            }
        }
        line("|start");
        LOGGER.info("Battle {} started ({}): {} vs {}", shortId(), format, sideName(side1), sideName(side2));
        for (ActiveBattlePokemon position : getActivePokemon()) {
            BattlePokemon lead = firstHealthy(position.getActor());
            if (lead != null) sendOut(position, lead);
        }
        updateFaced();
        turn = 1;
        line("|turn|1");
    }

    /**
     * Runs one turn: asks every active position for a choice, puts the actions in order (switches, then move
     * priority, then Speed, ties at random), writes their lines and begins the next turn.
     */
    public synchronized void runTurn() {
        if (!started || ended) return;
        // As in Cobblemon, every position is asked first and the responses are read (written to Showdown) only
        // once all actors have answered.
        Map<ActiveBattlePokemon, ShowdownMoveset> movesets = new java.util.LinkedHashMap<>();
        Map<ActiveBattlePokemon, ShowdownActionResponse> responses = new IdentityHashMap<>();
        for (ActiveBattlePokemon position : getActivePokemon()) {
            if (!position.isAlive()) continue;
            ShowdownMoveset moveset = movesetFor(position);
            movesets.put(position, moveset);
            try {
                responses.put(position, position.getActor().requestChoice(position, moveset, false));
            } catch (RuntimeException failure) {
                LOGGER.warn("Battle {} turn {}: {} failed to choose for {}", shortId(), turn,
                        position.getActor().getName().getString(), position, failure);
            }
        }
        List<Action> actions = new ArrayList<>();
        for (Map.Entry<ActiveBattlePokemon, ShowdownMoveset> entry : movesets.entrySet()) {
            ActiveBattlePokemon position = entry.getKey();
            Action action = toAction(position, entry.getValue(), false, responses.get(position));
            actions.add(action);
            LOGGER.info("Battle {} turn {}: {} ({}) chose {}", shortId(), turn, position,
                    position.getActor().getName().getString(), action.describe());
        }
        Map<Action, Double> tieBreak = new IdentityHashMap<>();
        for (Action action : actions) tieBreak.put(action, random.nextDouble());
        actions.sort(Comparator.comparingInt(Action::rank)
                .thenComparing(Comparator.comparingInt(Action::priority).reversed())
                .thenComparing(Comparator.comparingInt(Action::speed).reversed())
                .thenComparingDouble(tieBreak::get));
        for (Action action : actions) {
            if (ended) return;
            execute(action);
        }
        for (BattleActor actor : getActors()) actor.getPokemonList().forEach(pokemon -> pokemon.setWillBeSwitchedIn(false));
        updateFaced();
        line("|");
        line("|upkeep");
        turn++;
        line("|turn|" + turn);
    }

    /**
     * The Pokemon at this position faints: it is marked gone, |faint| is written and BATTLE_FAINTED posted (which
     * hands out experience and EVs to the other side's players' Pokemon that faced it). Its actor then sends in a
     * replacement (AI actors through BattleAI.choose(..., forceSwitch = true)); a side with nothing left loses.
     */
    public synchronized boolean faint(String pnx) {
        ActiveBattlePokemon position = getActivePokemonByPnx(pnx);
        if (ended || position == null || position.isGone()) return false;
        BattlePokemon killed = position.getBattlePokemon();
        killed.getEffectedPokemon().setCurrentHealth(0);
        killed.setGone(true);
        line("|faint|" + reference(position));
        LOGGER.info("Battle {} turn {}: {} fainted", shortId(), turn, position);
        for (BattleActor actor : getActors()) {
            if (actor instanceof AIBattleActor ai) ai.getBattleAI().onHealthChange(new BattleHealthChangePacket());
        }
        CobblemonEvents.BATTLE_FAINTED.post(new BattleFaintedEvent(this, killed));
        recall(killed);
        if (ended) return true;
        if (!position.getSide().hasPokemonLeft()) {
            endWithWinner(position.getSide().getOppositeSide());
            return true;
        }
        replace(position);
        return true;
    }

    /** Ends the battle with the side named by winner ("p1"/"p2", "1"/"2", or an actor's name) as the winner. */
    public synchronized boolean end(String winner) {
        if (ended || winner == null) return false;
        BattleSide side = resolveSide(winner.trim());
        if (side == null) {
            LOGGER.warn("Battle {}: no side or actor named {}", shortId(), winner);
            return false;
        }
        endWithWinner(side);
        return true;
    }

    /** The player runs from the battle: BATTLE_FLED is posted and the battle ends without a winner. */
    public synchronized boolean flee(UUID playerId) {
        if (ended || !(getActor(playerId) instanceof PlayerBattleActor player)) return false;
        LOGGER.info("Battle {}: {} fled", shortId(), player.getName().getString());
        CobblemonEvents.BATTLE_FLED.post(new BattleFledEvent(this));
        finish();
        return true;
    }

    /** Ends the battle at once without a result. */
    public synchronized void stop() {
        if (ended) return;
        LOGGER.info("Battle {} stopped", shortId());
        finish();
    }

    // Inside the engine

    private void endWithWinner(BattleSide side) {
        List<BattleActor> winners = List.of(side.getActors());
        line("|win|" + sideName(side));
        LOGGER.info("Battle {} won by {}", shortId(), sideName(side));
        CobblemonEvents.BATTLE_VICTORY.post(new BattleVictoryEvent(this, winners));
        finish();
    }

    private void finish() {
        if (ended) return;
        ended = true;
        for (ActiveBattlePokemon position : getActivePokemon()) {
            if (position.getBattlePokemon() != null) recall(position.getBattlePokemon());
        }
        // Battle-only forms (e.g. Mega) end with the battle.
        for (BattleActor actor : getActors()) {
            for (BattlePokemon pokemon : actor.getPokemonList()) {
                Pokemon effected = pokemon.getEffectedPokemon();
                for (FormData form : effected.getSpecies().getForms()) {
                    if (form.getBattleOnly()) form.getAspects().forEach(effected.getForcedAspects()::remove);
                }
            }
        }
        for (Function1<PokemonBattle, Unit> handler : new ArrayList<>(onEndHandlers)) {
            try {
                handler.invoke(this);
            } catch (RuntimeException failure) {
                LOGGER.warn("Battle {}: an end handler failed", shortId(), failure);
            }
        }
        BattleRegistry.closeBattle(this);
    }

    private void replace(ActiveBattlePokemon position) {
        BattleActor actor = position.getActor();
        if (firstHealthy(actor) == null) return;
        ShowdownActionResponse response;
        try {
            response = actor.requestChoice(position, null, true);
        } catch (RuntimeException failure) {
            LOGGER.warn("Battle {}: {} failed to choose a replacement", shortId(), actor.getName().getString(), failure);
            response = null;
        }
        Action action = toAction(position, null, true, response);
        LOGGER.info("Battle {} turn {}: {} ({}) replaces with {}", shortId(), turn, position.getPNX(),
                actor.getName().getString(), action.describe());
        BattlePokemon chosen = action.switchIn();
        BattlePokemon incoming = chosen != null && chosen.getHealth() > 0 && !chosen.getGone() && !chosen.isActive()
                ? chosen : firstHealthy(actor);
        if (incoming != null) sendOut(position, incoming);
        actor.getPokemonList().forEach(pokemon -> pokemon.setWillBeSwitchedIn(false));
        updateFaced();
    }

    private void execute(Action action) {
        ActiveBattlePokemon position = action.position();
        switch (action.kind()) {
            case SWITCH -> {
                BattlePokemon incoming = action.switchIn();
                if (incoming == null || incoming.getHealth() <= 0 || incoming.getGone() || incoming.isActive()) {
                    LOGGER.info("Battle {} turn {}: {} cannot switch in {}", shortId(), turn, position, incoming);
                    return;
                }
                sendOut(position, incoming);
            }
            case MOVE -> useMove(action);
            case OTHER -> LOGGER.info("Battle {} turn {}: {} {}", shortId(), turn, position, action.text());
            case PASS -> { }
        }
    }

    private void useMove(Action action) {
        ActiveBattlePokemon position = action.position();
        if (!position.isAlive()) return;
        BattlePokemon user = position.getBattlePokemon();
        InBattleMove move = action.move();
        MoveTemplate template = Moves.getByName(action.text() != null ? action.text() : move.getId());
        for (Move known : user.getEffectedPokemon().getMoveSet()) {
            if (known.getName().equals(move.getId())) {
                known.setCurrentPp(known.getCurrentPp() - 1);
                break;
            }
        }
        if (action.gimmick() != null) useGimmick(position, action.gimmick());
        MoveTarget target = move.getTarget() != null ? move.getTarget() : MoveTarget.normal;
        StringBuilder text = new StringBuilder("|move|").append(reference(position)).append('|')
                .append(template != null ? template.getDisplayName().getString() : action.text() != null ? action.text() : move.getMove()).append('|');
        switch (target) {
            case self, allySide, allies, allyTeam -> text.append(reference(position));
            case all, allAdjacent, allAdjacentFoes, foeSide -> {
                List<ActiveBattlePokemon> hit = new ArrayList<>();
                for (ActiveBattlePokemon other : getActivePokemon()) {
                    if (other == position || !other.isAlive()) continue;
                    boolean foe = other.getSide() != position.getSide();
                    if (target == MoveTarget.allAdjacent || foe) hit.add(other);
                }
                ActiveBattlePokemon first = hit.stream().filter(other -> other.getSide() != position.getSide()).findFirst()
                        .orElse(hit.isEmpty() ? null : hit.getFirst());
                text.append(first == null ? "" : reference(first));
                if (hit.size() > 1 && target != MoveTarget.foeSide) {
                    text.append("|[spread] ").append(hit.stream().map(ActiveBattlePokemon::getPNX).collect(Collectors.joining(",")));
                }
            }
            default -> {
                ActiveBattlePokemon aimed = action.target();
                if (aimed == null || !aimed.isAlive()) aimed = defaultTarget(position, move);
                text.append(aimed == null ? "" : reference(aimed));
                if (aimed == null) text.append("|[notarget]");
            }
        }
        line(text.toString());
    }

    private void useGimmick(ActiveBattlePokemon position, String gimmickId) {
        BattlePokemon user = position.getBattlePokemon();
        ShowdownMoveset.Gimmick gimmick = ShowdownMoveset.Gimmick.byId(gimmickId);
        if (gimmick == null) return;
        usedGimmicks.computeIfAbsent(position.getActor(), actor -> EnumSet.noneOf(ShowdownMoveset.Gimmick.class)).add(gimmick);
        Pokemon pokemon = user.getEffectedPokemon();
        switch (gimmick) {
            case TERASTALLIZATION -> line("|-terastallize|" + reference(position) + "|" + user.getTeraType());
            case DYNAMAX -> line("|-start|" + reference(position) + "|Dynamax");
            case Z_POWER -> line("|-zpower|" + reference(position));
            case MEGA_EVOLUTION, ULTRA_BURST -> {
                for (FormData form : pokemon.getSpecies().getForms()) {
                    if (form.formOnlyShowdownId().startsWith(gimmick.getId())) {
                        pokemon.getForcedAspects().addAll(form.getAspects());
                        // For Mega Evolution, Showdown writes a |-mega| line naming the Mega Stone
                        // beside |detailschange|, and a |-burst| line for Ultra Burst. This stub
                        // writes only |detailschange|.
                        line("|detailschange|" + reference(position) + "|" + details(user));
                        break;
                    }
                }
            }
        }
        LOGGER.info("Battle {} turn {}: {} used {}", shortId(), turn, position, gimmick.getId());
        for (GimmickHook hook : GIMMICK_HOOKS) hook.used(user, gimmick);
    }

    /** Puts the Pokemon at the position, writes |switch|, spawns its entity beside its actor and posts POKEMON_SENT_POST. */
    private void sendOut(ActiveBattlePokemon position, BattlePokemon incoming) {
        BattlePokemon previous = position.getBattlePokemon();
        if (previous != null) {
            previous.getStatChanges().clear();
            recall(previous);
        }
        position.setBattlePokemon(incoming);
        incoming.setWillBeSwitchedIn(false);
        line("|switch|" + reference(position) + "|" + details(incoming) + "|" + health(incoming));
        // The entity stands at the actor's slot index (what a battle-positions mod places it by).
        int slot;
        try {
            slot = position.battlePositions$getSlotIndex(position.getActor());
        } catch (RuntimeException failure) {
            LOGGER.warn("Battle {}: slot index of {} unavailable ({}); using its own position", shortId(), position, failure.toString());
            slot = position.getActor().getActivePokemon().indexOf(position);
        }
        LOGGER.info("Battle {} turn {}: {} sent out {} (slot {})", shortId(), turn, position.getActor().getName().getString(), position, slot);
        LivingEntity anchor = position.getActor().getEntity();
        if (anchor == null && !getPlayers().isEmpty()) anchor = getPlayers().getFirst();
        if (anchor == null || anchor.level() == null) return;
        PokemonEntity entity = new PokemonEntity(anchor.level(), incoming.getEffectedPokemon());
        double offset = 1.5 * (slot + 1);
        entity.setPos(anchor.getX() + offset, anchor.getY(), anchor.getZ() + (position.getSide() == side1 ? 2 : -2));
        entity.setBattleId(battleId);
        if (anchor.level().addFreshEntity(entity)) {
            incoming.setEntity(entity);
            CobblemonEvents.POKEMON_SENT_POST.post(new PokemonSentPostEvent(entity));
        }
    }

    private void recall(BattlePokemon pokemon) {
        PokemonEntity entity = pokemon.getEntity();
        if (entity != null && !entity.isRemoved()) entity.discard();
        pokemon.setEntity(null);
    }

    private void updateFaced() {
        for (ActiveBattlePokemon own : side1.getActivePokemon()) {
            for (ActiveBattlePokemon other : side2.getActivePokemon()) {
                if (own.isAlive() && other.isAlive()) {
                    own.getBattlePokemon().getFacedOpponents().add(other.getBattlePokemon());
                    other.getBattlePokemon().getFacedOpponents().add(own.getBattlePokemon());
                }
            }
        }
    }

    /** EVs (the fainted species' yield) and experience for the other side's players' Pokemon that faced it. */
    private void awardFaintRewards(BattlePokemon killed) {
        BattleSide opposite = killed.getActor().getSide().getOppositeSide();
        List<BattlePokemon> faced = List.of(killed);
        for (BattleActor actor : opposite.getActors()) {
            if (!(actor instanceof PlayerBattleActor player)) continue;
            for (BattlePokemon winner : actor.getPokemonList()) {
                if (winner.getHealth() <= 0 || winner.getGone() || !killed.getFacedOpponents().contains(winner)) continue;
                Pokemon gainer = winner.getEffectedPokemon();
                for (Map.Entry<Stat, Integer> yield : killed.getEffectedPokemon().getSpecies().getEvYield().entrySet()) {
                    gainer.getEvs().add(yield.getKey(), yield.getValue(), new BattleEvSource(this, faced, gainer));
                }
                int experience = experience(killed.getEffectedPokemon(), gainer);
                BattleExperienceSource source = new BattleExperienceSource(this, faced);
                ServerPlayer owner = player.getPlayer();
                if (owner != null) gainer.addExperienceWithPlayer(owner, source, experience);
                else gainer.addExperience(source, experience);
            }
        }
    }

    /** The scaled experience formula, with the trainer-battle bonus. */
    private static int experience(Pokemon fainted, Pokemon gainer) {
        double level = fainted.getLevel();
        double ratio = (2 * level + 10) / (level + gainer.getLevel() + 10);
        return (int) (1.5 * (fainted.getSpecies().getBaseExperienceYield() * level / 5.0 * Math.pow(ratio, 2.5) + 1));
    }

    private Action toAction(ActiveBattlePokemon position, ShowdownMoveset moveset, boolean forced, ShowdownActionResponse response) {
        boolean valid;
        try {
            valid = response != null && !(response instanceof DefaultActionResponse) && response.isValid(position, moveset, forced);
        } catch (RuntimeException failure) {
            valid = false;
        }
        if (!valid) {
            if (response != null && !(response instanceof DefaultActionResponse)) {
                LOGGER.warn("Battle {} turn {}: {} gave an invalid choice {} for {}; using the default",
                        shortId(), turn, position.getActor().getName().getString(), response, position);
            }
            return defaultAction(position, moveset, forced);
        }
        String[] parts = response.toShowdownString(position, moveset).trim().split("\\s+");
        switch (parts[0]) {
            case "move" -> {
                InBattleMove move = parts.length > 1 ? findMove(moveset, parts[1]) : null;
                if (move == null) return defaultAction(position, moveset, forced);
                ActiveBattlePokemon target = null;
                String gimmick = null;
                for (int index = 2; index < parts.length; index++) {
                    if (parts[index].matches("-?\\d+")) target = locationToPosition(position, Integer.parseInt(parts[index]));
                    else gimmick = parts[index];
                }
                // With Z-Power or Dynamax the slot's move turns into its Z-move or Max move.
                List<InBattleGimmickMove> turned = "zmove".equals(gimmick) ? moveset.getCanZMove()
                        : "dynamax".equals(gimmick) ? moveset.getMaxMoves() : null;
                int slot = moveset.getMoves().indexOf(move);
                InBattleGimmickMove into = turned != null && slot >= 0 && slot < turned.size() ? turned.get(slot) : null;
                return Action.move(position, move, target, gimmick, into == null ? null : into.getMove(),
                        movePriority(move), speed(position));
            }
            case "switch" -> {
                int index = parts.length > 1 && parts[1].matches("\\d+") ? Integer.parseInt(parts[1]) - 1 : -1;
                List<BattlePokemon> team = position.getActor().getPokemonList();
                if (index < 0 || index >= team.size()) return defaultAction(position, moveset, forced);
                return Action.switchTo(position, team.get(index), speed(position));
            }
            case "pass" -> {
                return Action.pass(position);
            }
            case "default" -> {
                return defaultAction(position, moveset, forced);
            }
            default -> {
                return Action.other(position, String.join(" ", parts), speed(position));
            }
        }
    }

    /** First healthy Pokemon when a replacement is needed; else the first usable move at the first foe. */
    private Action defaultAction(ActiveBattlePokemon position, ShowdownMoveset moveset, boolean forced) {
        if (forced || moveset == null) {
            BattlePokemon incoming = firstHealthy(position.getActor());
            return incoming == null ? Action.pass(position) : Action.switchTo(position, incoming, speed(position));
        }
        InBattleMove move = moveset.getMoves().stream().filter(InBattleMove::canBeUsed).findFirst().orElse(moveset.getMoves().getFirst());
        return Action.move(position, move, defaultTarget(position, move), null, null, movePriority(move), speed(position));
    }

    private ActiveBattlePokemon defaultTarget(ActiveBattlePokemon position, InBattleMove move) {
        ActiveBattlePokemon fallback = null;
        for (Targetable target : move.getTargets(position)) {
            if (!(target instanceof ActiveBattlePokemon active) || !active.isAlive()) continue;
            if (!active.isAllied(position)) return active;
            if (fallback == null) fallback = active;
        }
        return fallback;
    }

    private InBattleMove findMove(ShowdownMoveset moveset, String token) {
        if (moveset == null) return null;
        if (token.matches("\\d+")) {
            int index = Integer.parseInt(token) - 1;
            return index >= 0 && index < moveset.getMoves().size() ? moveset.getMoves().get(index) : null;
        }
        InBattleMove move = moveset.find(token);
        if (move == null && "struggle".equals(token)) move = new InBattleMove("struggle", "Struggle", 0, 0, MoveTarget.randomNormal, false);
        return move;
    }

    private ActiveBattlePokemon locationToPosition(ActiveBattlePokemon user, int location) {
        BattleSide side = location < 0 ? user.getSide() : user.getSide().getOppositeSide();
        int index = Math.abs(location) - 1;
        List<ActiveBattlePokemon> positions = side.getActivePokemon();
        return index >= 0 && index < positions.size() ? positions.get(index) : null;
    }

    private BattleSide resolveSide(String name) {
        String wanted = name.toLowerCase(Locale.ROOT);
        if (List.of("p1", "1", "side1").contains(wanted)) return side1;
        if (List.of("p2", "2", "side2").contains(wanted)) return side2;
        for (BattleActor actor : getActors()) {
            if (actor.getName().getString().equalsIgnoreCase(name)) return actor.getSide();
        }
        return null;
    }

    private static int movePriority(InBattleMove move) {
        MoveTemplate template = Moves.getByName(move.getId());
        return template == null ? 0 : template.getPriority();
    }

    private static int speed(ActiveBattlePokemon position) {
        return position.hasPokemon() ? position.getBattlePokemon().getEffectedPokemon().getSpeed() : 0;
    }

    private static BattlePokemon firstHealthy(BattleActor actor) {
        for (BattlePokemon pokemon : actor.getPokemonList()) if (pokemon.canBeSentOut()) return pokemon;
        return null;
    }

    private static String reference(ActiveBattlePokemon position) {
        return position.getPNX() + ": " + position.getBattlePokemon().getName().getString();
    }

    /** Showdown details: "Gengar-Mega, L50" (no level part at level 100). */
    private static String details(BattlePokemon pokemon) {
        // Showdown's details string also carries the gender (M or F) and "shiny" where they apply;
        // this stub writes only the species, with its form, and the level.
        Pokemon effected = pokemon.getEffectedPokemon();
        FormData form = effected.getForm();
        String species = effected.getSpecies().getName() + (form == effected.getSpecies().getStandardForm() ? "" : "-" + form.getName());
        return effected.getLevel() == 100 ? species : species + ", L" + effected.getLevel();
    }

    /** Public health as Showdown shows it to spectators: "73/100", or "0 fnt". */
    private static String health(BattlePokemon pokemon) {
        if (pokemon.getHealth() <= 0) return "0 fnt";
        return (int) Math.ceil(100.0 * pokemon.getHealth() / Math.max(1, pokemon.getMaxHealth())) + "/100";
    }

    private static String sideName(BattleSide side) {
        List<String> names = new ArrayList<>();
        for (BattleActor actor : side.getActors()) names.add(actor.getName().getString());
        return String.join(" & ", names);
    }

    private String shortId() { return battleId.toString().substring(0, 8); }

    private void line(String text) {
        showdownMessages.add(text);
        LOGGER.debug("Battle {}: {}", shortId(), text);
    }

    private enum Kind { SWITCH, OTHER, MOVE, PASS }

    /** One chosen action of a turn. */
    private record Action(ActiveBattlePokemon position, Kind kind, InBattleMove move, ActiveBattlePokemon target,
                          String gimmick, BattlePokemon switchIn, String text, int priority, int speed) {
        /** turnedInto: the Z-move or Max move used instead, or null. */
        static Action move(ActiveBattlePokemon position, InBattleMove move, ActiveBattlePokemon target, String gimmick,
                           String turnedInto, int priority, int speed) {
            return new Action(position, Kind.MOVE, move, target, gimmick, null, turnedInto, priority, speed);
        }

        static Action switchTo(ActiveBattlePokemon position, BattlePokemon incoming, int speed) {
            return new Action(position, Kind.SWITCH, null, null, null, incoming, null, 0, speed);
        }

        static Action pass(ActiveBattlePokemon position) {
            return new Action(position, Kind.PASS, null, null, null, null, null, 0, 0);
        }

        static Action other(ActiveBattlePokemon position, String text, int speed) {
            return new Action(position, Kind.OTHER, null, null, null, null, text, 0, speed);
        }

        int rank() { return kind.ordinal(); }

        String describe() {
            return switch (kind) {
                case MOVE -> "move " + move.getMove() + (target == null ? "" : " > " + target.getPNX()) + (gimmick == null ? "" : " +" + gimmick);
                case SWITCH -> "switch to " + switchIn;
                case PASS -> "pass";
                case OTHER -> text;
            };
        }
    }
}
