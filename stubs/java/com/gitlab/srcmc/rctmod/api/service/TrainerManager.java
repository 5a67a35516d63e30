// Stand-in for RCT's TrainerManager: trainer data (read from standin/rct/trainers.json as RCT reads its data pack), player progress, trainer memories and the registered RCT battles, which it settles when Cobblemon reports a victory or a flight.
package com.gitlab.srcmc.rctmod.api.service;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.gitlab.srcmc.rctapi.api.models.BagItemModel;
import com.gitlab.srcmc.rctapi.api.models.PokemonModel;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
import com.gitlab.srcmc.rctapi.api.util.Text;
import com.gitlab.srcmc.rctmod.ModCommon;
import com.gitlab.srcmc.rctmod.api.data.TrainerBattle;
import com.gitlab.srcmc.rctmod.api.data.pack.TrainerMobData;
import com.gitlab.srcmc.rctmod.api.data.save.TrainerBattleMemory;
import com.gitlab.srcmc.rctmod.api.data.save.TrainerPlayerData;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Serves trainer data, player progress, trainer memories and registered battles, taking its
 * trainers from one JSON resource on the class path that is read on first use and then kept for
 * the life of the manager, while RCT takes its trainers from data packs.
 */
public class TrainerManager {
    private static final String DATA = "standin/rct/trainers.json";

    private volatile Map<String, TrainerMobData> trainers;
    private String startSeries = "";
    private int baseLevelCap = 100;
    private final Map<UUID, TrainerPlayerData> players = new ConcurrentHashMap<>();
    private final Map<UUID, TrainerBattleMemory> memories = new ConcurrentHashMap<>();
    private final List<TrainerBattle> battles = new CopyOnWriteArrayList<>();
    /** Set while a finished battle is settled, so its registration stays visible to the hand-out. */
    private volatile TrainerBattle settling;

    public TrainerManager() {
        CobblemonEvents.BATTLE_VICTORY.subscribe(event -> onBattleEnd(event.getBattle(), event.getWinners()));
        CobblemonEvents.BATTLE_FLED.subscribe(event -> onBattleEnd(event.getBattle(), null));
    }

    public TrainerPlayerData getData(Player player) {
        load();
        return players.computeIfAbsent(player.getUUID(), id -> new TrainerPlayerData(startSeries, baseLevelCap));
    }

    public TrainerMobData getData(TrainerMob mob) {
        return getData(mob.getTrainerId());
    }

    /** The data of the trainer with this id, or null. */
    public TrainerMobData getData(String trainerId) {
        return trainerId == null ? null : load().get(trainerId);
    }

    public Collection<String> getTrainerIds() {
        return load().keySet();
    }

    public TrainerBattleMemory getBattleMemory(TrainerMob mob) {
        return memories.computeIfAbsent(mob.getUUID(), id -> new TrainerBattleMemory());
    }

    /** The highest level in the player's party. */
    public int getPlayerLevel(Player player) {
        int level = 0;
        for (Pokemon pokemon : party(player)) level = Math.max(level, pokemon.getLevel());
        return level;
    }

    /** How many of the player's party Pokemon can still battle. */
    public int getActivePokemon(Player player) {
        int count = 0;
        for (Pokemon pokemon : party(player)) if (pokemon.getCurrentHealth() > 0) count++;
        return count;
    }

    /**
     * Registers the TrainerNPC for this trainer's data with the RCT API, unless one is registered
     * already, and returns the registered one.
     */
    public TrainerNPC registerTrainer(TrainerMobData data) {
        var registry = ModCommon.RCT.getTrainerRegistry();
        TrainerNPC existing = registry.getById(data.getId(), TrainerNPC.class);
        if (existing != null) return existing;
        List<Pokemon> team = new ArrayList<>();
        TrainerNPC.GimmicksMap gimmicks = new TrainerNPC.GimmicksMap();
        for (PokemonModel model : data.getTeam()) {
            Pokemon pokemon = model.create();
            team.add(pokemon);
            gimmicks.to(pokemon, model.gimmicks());
        }
        return registry.registerNPC(data.getId(), new TrainerNPC(Text.literal(data.getName()),
                team.toArray(new Pokemon[0]), gimmicks, data.getBag(), data.getBattleTheme(), null, null));
    }

    /**
     * Registers an RCT battle between the two sides. Returns false, registering nothing, when one
     * of the players is in a registered battle already.
     */
    public boolean addBattle(Player[] initiatorSidePlayers, TrainerMob[] initiatorSideMobs,
            Player[] trainerSidePlayers, TrainerMob[] trainerSideMobs) {
        pruneEnded();
        List<Player> all = new ArrayList<>(List.of(initiatorSidePlayers));
        all.addAll(List.of(trainerSidePlayers));
        if (all.stream().anyMatch(player -> getBattle(player.getUUID()).isPresent())) return false;
        UUID battleId = null;
        for (Player player : all) {
            PokemonBattle battle = player instanceof ServerPlayer serverPlayer
                    ? BattleRegistry.getBattleByParticipatingPlayer(serverPlayer) : null;
            if (battle != null) {
                battleId = battle.getBattleId();
                break;
            }
        }
        battles.add(new TrainerBattle(initiatorSidePlayers, initiatorSideMobs, trainerSidePlayers, trainerSideMobs,
                battleId));
        return true;
    }

    public Optional<TrainerBattle> getBattle(UUID playerId) {
        pruneEnded();
        return battles.stream().filter(battle -> battle.hasPlayer(playerId)).findFirst();
    }

    public boolean isInBattle(TrainerMob mob) {
        pruneEnded();
        return battles.stream().anyMatch(battle -> battle.hasMob(mob));
    }

    /**
     * A victory settles the registered battle of its participants: the side whose player or mob is
     * among the winners gets the rewards. A flight (winners null) only removes it.
     */
    private void onBattleEnd(PokemonBattle battle, List<? extends BattleActor> winners) {
        TrainerBattle registered = find(battle);
        if (registered == null) return;
        try {
            if (winners != null) {
                settling = registered;
                registered.distributeRewards(sideWon(registered, winners, true));
            }
        } finally {
            settling = null;
            battles.remove(registered);
        }
    }

    private TrainerBattle find(PokemonBattle battle) {
        for (TrainerBattle registered : battles) {
            if (battle.getBattleId().equals(registered.getBattleId())) return registered;
        }
        for (BattleActor actor : battle.getActors()) {
            for (UUID player : actor.getPlayerUUIDs()) {
                for (TrainerBattle registered : battles) {
                    if (registered.hasPlayer(player)) return registered;
                }
            }
        }
        return null;
    }

    private static boolean sideWon(TrainerBattle battle, List<? extends BattleActor> winners, boolean initiator) {
        List<Player> players = initiator ? battle.getInitiatorSidePlayers() : battle.getTrainerSidePlayers();
        List<TrainerMob> mobs = initiator ? battle.getInitiatorSideMobs() : battle.getTrainerSideMobs();
        for (BattleActor actor : winners) {
            for (UUID id : actor.getPlayerUUIDs()) {
                if (players.stream().anyMatch(player -> player.getUUID().equals(id))) return true;
            }
            if (mobs.stream().anyMatch(mob -> mob.getUUID().equals(actor.getUuid()))) return true;
        }
        return false;
    }

    /** Registrations whose Cobblemon battle is gone without a victory or flight (a forced stop). */
    private void pruneEnded() {
        TrainerBattle current = settling;
        battles.removeIf(battle -> battle != current && battle.getBattleId() != null
                && BattleRegistry.getBattle(battle.getBattleId()) == null);
    }

    private static List<Pokemon> party(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) return List.of();
        List<Pokemon> party = new ArrayList<>();
        for (Pokemon pokemon : new TrainerPlayer(serverPlayer).getTeam()) if (pokemon != null) party.add(pokemon);
        return party;
    }

    private Map<String, TrainerMobData> load() {
        Map<String, TrainerMobData> loaded = trainers;
        if (loaded != null) return loaded;
        synchronized (this) {
            if (trainers != null) return trainers;
            JsonObject json = read();
            startSeries = json.has("start_series") ? json.get("start_series").getAsString() : "";
            baseLevelCap = json.has("player_level_cap") ? json.get("player_level_cap").getAsInt() : 100;
            Map<String, TrainerMobData> result = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("trainers").entrySet()) {
                result.put(entry.getKey(), trainer(entry.getKey(), entry.getValue().getAsJsonObject()));
            }
            trainers = Map.copyOf(result);
            return trainers;
        }
    }

    private static TrainerMobData trainer(String id, JsonObject json) {
        List<PokemonModel> team = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("team")) {
            JsonObject member = element.getAsJsonObject();
            team.add(new PokemonModel(member.get("species").getAsString(), member.get("level").getAsInt(),
                    strings(member, "moves"), text(member, "held_item"), text(member, "ability"),
                    text(member, "tera"), flag(member, "dynamax"), flag(member, "gmax")));
        }
        List<BagItemModel> bag = new ArrayList<>();
        if (json.has("bag")) {
            for (JsonElement element : json.getAsJsonArray("bag")) {
                JsonObject item = element.getAsJsonObject();
                bag.add(new BagItemModel(item.get("item").getAsString(),
                        item.has("quantity") ? item.get("quantity").getAsInt() : 1));
            }
        }
        String loot = text(json, "loot_table");
        String texture = text(json, "texture");
        String theme = text(json, "battle_theme");
        return new TrainerMobData(id, json.get("name").getAsString(), team, bag,
                loot.isEmpty() ? null : ResourceLocation.parse(loot),
                texture.isEmpty() ? null : ResourceLocation.parse(texture),
                theme.isEmpty() ? null : ResourceLocation.parse(theme),
                strings(json, "series"), strings(json, "required_defeats"), strings(json, "required_series"),
                flag(json, "completes_series"),
                json.has("reward_level_cap") ? json.get("reward_level_cap").getAsInt() : 0,
                json.has("battle_cooldown") ? json.get("battle_cooldown").getAsInt() : 0);
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    private static boolean flag(JsonObject json, String key) {
        return json.has(key) && json.get(key).getAsBoolean();
    }

    private static List<String> strings(JsonObject json, String key) {
        List<String> values = new ArrayList<>();
        if (json.has(key)) json.getAsJsonArray(key).forEach(value -> values.add(value.getAsString()));
        return values;
    }

    private static JsonObject read() {
        try (InputStream in = TrainerManager.class.getClassLoader().getResourceAsStream(DATA)) {
            if (in == null) throw new IllegalStateException("Missing " + DATA + " on the class path");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
