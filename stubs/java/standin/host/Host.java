// The stand-in host: plays NeoForge's and the game's part for the mod, no more. It loads the mods as NeoForge
// does (ModLoader; mixins come from the java agent), runs a dedicated server with one overworld, and gives each
// joining player their own client in its own class loader. Typed lines on standard input are what the players
// and the world do; the output is the chat each player gets and what the players' screens show.
package standin.host;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.github.yajatkaul.mega_showdown.MegaShowdown;
import com.gitlab.srcmc.rctmod.api.RCTMod;
import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class Host {
    private static final String HELP = """
            join NAME | leave NAME | op NAME | party NAME SPECIES LEVEL [SPECIES LEVEL ...] | spawn TRAINER_ID
            NAME use ENTITY [sneak] | NAME say TEXT (/command) | NAME screen | NAME click LABEL | NAME key KEY
            NAME type TEXT | NAME scroll AMOUNT | NAME hover LABEL | NAME item SLOT | NAME mods | NAME commands
            NAME config FILE KEY VALUE | NAME move N [TARGET] | NAME switch N | inventory NAME | entities
            battle | battle faint PNX | battle end WINNER | battle flee NAME | tick [N] | reload
            config FILE KEY VALUE | stop | help""";

    private final Path directory;
    private final PrintStream out;
    private final boolean megaShowdown;
    private final String[] otherMods;
    private final URL[] gameFolders;
    private final MinecraftServer server;
    private final Map<String, Connected> players = new LinkedHashMap<>();
    private final Map<UUID, Integer> battleLinesSeen = new java.util.HashMap<>();
    private StringBuilder captured = new StringBuilder();
    private boolean stopped;

    private record Connected(ServerPlayer player, RemoteClient client, List<String> commands) { }

    private Host(Path directory, boolean megaShowdown, PrintStream out) throws Exception {
        this.directory = directory.toAbsolutePath().normalize();
        this.out = out;
        this.megaShowdown = megaShowdown;
        List<String> mods = new ArrayList<>(List.of("minecraft=1.21.1", "neoforge=21.1.77", "cobblemon=1.6.1+1.21.1",
                "rctmod=0.14.4-beta", "rctapi=0.10.14-beta"));
        if (megaShowdown) mods.add("mega_showdown=1.4.5");
        this.otherMods = mods.toArray(String[]::new);
        Set<URL> folders = new LinkedHashSet<>();
        folders.add(Host.class.getProtectionDomain().getCodeSource().getLocation());
        folders.add(Host.class.getClassLoader().getResource("META-INF/neoforge.mods.toml").toURI().resolve("..").toURL());
        this.gameFolders = folders.toArray(URL[]::new);

        // The mods this one loads after (mods.toml ordering) start first: RCT subscribes to Cobblemon's
        // battle events and Mega Showdown registers its items and data.
        RCTMod.getInstance();
        if (megaShowdown) MegaShowdown.register();
        ModLoader.load("DEDICATED_SERVER", this.directory.resolve("server").toString(), otherMods);
        server = new MinecraftServer(this.directory.resolve("server/world"));
        Cobblemon.INSTANCE.setServer(server);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        server.createCommands();
        // In the game the data packs are loaded and the commands built before the server-starting
        // event is posted. Here both happen after that event, and no about-to-start event is
        // posted at all.
        reloadData();
        WorldEntities.load(server);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        settle();
    }

    /** Starts the server with the mods; the folder holds the server's and each player's game folder. */
    public static Host start(Path directory, boolean megaShowdown, PrintStream out) throws Exception {
        return new Host(directory, megaShowdown, out);
    }

    public MinecraftServer server() { return server; }

    public ServerPlayer player(String name) {
        Connected connected = players.get(name);
        return connected == null ? null : connected.player;
    }

    public static void main(String[] args) throws Exception {
        Path directory = Path.of("run");
        boolean megaShowdown = true;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir")) directory = Path.of(args[++i]);
            else if (args[i].equals("--without-mega-showdown")) megaShowdown = false;
        }
        Host host = start(directory, megaShowdown, System.out);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !host.stopped; line = input.readLine()) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            host.run(line);
        }
        if (!host.stopped) host.run("stop");
    }

    /** Runs one typed line and returns what it printed. */
    public synchronized String run(String line) {
        captured = new StringBuilder();
        try {
            execute(line.trim().split("\\s+"));
            settle();
        } catch (RuntimeException failure) {
            print("error: " + failure);
            ModLoader.LOGGER.error("Host command failed: {}", line, failure);
        }
        return captured.toString();
    }

    private void print(String text) {
        out.println(text);
        captured.append(text).append('\n');
    }

    private void execute(String[] words) {
        String first = words[0];
        switch (first) {
            case "help" -> print(HELP);
            case "join" -> join(words[1]);
            case "leave" -> leave(words[1]);
            case "op" -> {
                ServerPlayer player = requirePlayer(words[1]);
                server.addOperator(player.getUUID());
                server.getCommands().sendCommands(player);
                print(words[1] + " is an operator");
            }
            case "party" -> party(requirePlayer(words[1]), Arrays.copyOfRange(words, 2, words.length));
            case "spawn" -> spawn(words);
            case "inventory" -> inventory(requirePlayer(words[1]));
            case "entities" -> server.overworld().getAllEntities().forEach(e -> print(describe(e)));
            case "battle" -> battle(words);
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "reload" -> { reloadData(); print("data reloaded"); }
            case "config" -> print(editConfig(directory.resolve("server"), words, 1, null));
            case "stop" -> stop();
            default -> playerAction(first, words);
        }
    }

    private void playerAction(String name, String[] words) {
        Connected connected = players.get(name);
        if (connected == null) throw new IllegalArgumentException("Unknown command or player: " + name + " (try help)");
        if (words.length < 2) throw new IllegalArgumentException("What should " + name + " do?");
        String rest = words.length > 2 ? String.join(" ", Arrays.copyOfRange(words, 2, words.length)) : "";
        ServerPlayer player = connected.player;
        RemoteClient client = connected.client;
        switch (words[1]) {
            case "use" -> use(player, words[2], words.length > 3 && words[3].equals("sneak"));
            case "say" -> say(player, rest);
            case "screen" -> print(String.valueOf(client.driver("screen")));
            case "click" -> print(String.valueOf(client.driver("click", rest)));
            case "key" -> print(String.valueOf(client.driver("key", rest)));
            case "type" -> print(String.valueOf(client.driver("type", rest)));
            case "scroll" -> print(String.valueOf(client.driver("scroll", Double.parseDouble(rest))));
            case "hover" -> print(String.valueOf(client.driver("hover", rest)));
            case "mods" -> print(String.valueOf(client.driver("openModConfigScreen")));
            case "commands" -> print(name + " may use: " + String.join(", ", connected.commands));
            case "item" -> useItem(player, Integer.parseInt(words[2]));
            case "config" -> print(editConfig(client.gameDirectory, words, 2, client));
            case "move" -> choose(player, true, words);
            case "switch" -> choose(player, false, words);
            default -> throw new IllegalArgumentException("Unknown action " + words[1]);
        }
    }

    private ServerPlayer requirePlayer(String name) {
        ServerPlayer player = player(name);
        if (player == null) throw new IllegalArgumentException("No player " + name);
        return player;
    }

    private void join(String name) {
        if (players.containsKey(name)) throw new IllegalArgumentException(name + " is already online");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, name));
        // The game places a joining player at their saved position or at the world spawn. Here
        // players stand two blocks apart along x at height 64, so the first is at 0, the second at
        // 2.0, and so on.
        player.setPos(players.size() * 2.0, 64, 0);
        List<String> commands = new ArrayList<>();
        RemoteClient client = new RemoteClient(name, gameFolders, directory.resolve("clients").resolve(name), otherMods);
        new ServerGamePacketListenerImpl(player, new ServerGamePacketListenerImpl.Channel() {
            @Override public void chat(String text) { print("[" + name + " chat] " + text); }
            @Override public void payload(ResourceLocation channel, byte[] data) { client.driver("receive", channel.toString(), data); }
            @Override public void commands(List<String> usable) { commands.clear(); commands.addAll(usable); }
        });
        server.getPlayerList().add(player);
        level.addFreshEntity(player);
        players.put(name, new Connected(player, client, commands));
        BiConsumer<String, byte[]> toServer = (channel, data) -> server.execute(() -> receive(player, channel, data));
        Consumer<String> chatToServer = text -> server.execute(() -> say(player, text));
        String[] channels = NetworkRegistry.channels().stream().map(ResourceLocation::toString).toArray(String[]::new);
        client.driver("connect", name, id.toString(), channels, toServer, chatToServer);
        for (Connected other : players.values()) {
            if (other.client == client) continue;
            client.driver("addPlayer", other.player.getUUID().toString(), other.player.getGameProfile().getName());
            other.client.driver("addPlayer", id.toString(), name);
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        server.getCommands().sendCommands(player);
        print(name + " joined the game");
    }

    /** A payload from a client: decoded with the server's codec and handled for that player. */
    private void receive(ServerPlayer player, String channel, byte[] data) {
        IPayloadContext context = new IPayloadContext() {
            @Override public Player player() { return player; }
            @Override public java.util.concurrent.CompletableFuture<Void> enqueueWork(Runnable task) {
                server.execute(task);
                return java.util.concurrent.CompletableFuture.completedFuture(null);
            }
        };
        try {
            NetworkRegistry.handle(ResourceLocation.parse(channel), data, context);
        } catch (RuntimeException failure) {
            ModLoader.LOGGER.error("Error receiving payload {} from {}", channel, player.getGameProfile().getName(), failure);
            print("[server] " + player.getGameProfile().getName() + "'s payload " + channel + " was rejected: " + failure.getMessage());
        }
    }

    private void leave(String name) {
        Connected connected = players.remove(name);
        if (connected == null) throw new IllegalArgumentException("No player " + name);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(connected.player));
        connected.client.driver("disconnect");
        server.getPlayerList().remove(connected.player);
        connected.player.discard();
        for (Connected other : players.values()) other.client.driver("removePlayer", connected.player.getUUID().toString());
        print(name + " left the game");
    }

    private void say(ServerPlayer player, String text) {
        if (text.startsWith("/")) {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), text);
        } else {
            // The game sends player chat as a signed chat message through the player list. Here
            // each player gets a plain system message with the sender's name in angle brackets.
            Component message = Component.literal("<" + player.getGameProfile().getName() + "> " + text);
            server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(message));
        }
    }

    private void use(ServerPlayer player, String target, boolean sneak) {
        Entity entity = findEntity(target);
        player.setShiftKeyDown(sneak);
        try {
            PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, entity);
            NeoForge.EVENT_BUS.post(event);
            // When the entity does not consume the click, the game goes on to let the held item
            // act on the entity. Here only the event's result or the entity's own interact is
            // used.
            InteractionResult result = event.isCanceled() ? event.getCancellationResult()
                    : entity.interact(player, InteractionHand.MAIN_HAND);
            print(player.getGameProfile().getName() + (sneak ? " sneak-clicks " : " clicks ") + describe(entity) + ": " + result);
        } finally {
            player.setShiftKeyDown(false);
        }
    }

    private Entity findEntity(String target) {
        for (Entity entity : server.overworld().getAllEntities()) {
            if (entity instanceof TrainerMob mob && mob.getTrainerId().equals(target)) return entity;
        }
        for (Entity entity : server.overworld().getAllEntities()) {
            if (entity.getName().getString().equalsIgnoreCase(target) || entity.getUUID().toString().startsWith(target)) return entity;
        }
        throw new IllegalArgumentException("No entity " + target);
    }

    private String describe(Entity entity) {
        String kind = entity instanceof TrainerMob mob ? "trainer " + mob.getTrainerId() : entity.getType().toString();
        return kind + " '" + entity.getName().getString() + "' " + entity.getUUID().toString().substring(0, 8)
                + String.format(" at %.1f %.1f %.1f", entity.getX(), entity.getY(), entity.getZ())
                + (entity.getTags().isEmpty() ? "" : " tags=" + entity.getTags()) + (entity.hasGlowingTag() ? " glowing" : "");
    }

    private void spawn(String[] words) {
        double x = words.length > 4 ? Double.parseDouble(words[2]) : 4, y = words.length > 4 ? Double.parseDouble(words[3]) : 64;
        double z = words.length > 4 ? Double.parseDouble(words[4]) : 2 + 3 * countTrainers();
        TrainerMob mob = TrainerMob.spawn(server.overworld(), words[1], x, y, z);
        print("spawned " + describe(mob));
    }

    private long countTrainers() {
        long count = 0;
        for (Entity entity : server.overworld().getAllEntities()) if (entity instanceof TrainerMob) count++;
        return count;
    }

    private void party(ServerPlayer player, String[] speciesAndLevels) {
        PartyFiller.fill(player, speciesAndLevels).forEach(this::print);
    }

    private void inventory(ServerPlayer player) {
        print(player.getGameProfile().getName() + "'s inventory:");
        for (int slot = 0; slot < player.getInventory().items.size(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty()) print("  slot " + slot + ": " + stack.getCount() + " x " + stack.getHoverName().getString()
                    + " (" + stack.getItem() + ")");
        }
    }

    private void useItem(ServerPlayer player, int slot) {
        player.getInventory().selected = slot;
        ItemStack stack = player.getInventory().getSelected();
        if (stack.isEmpty()) throw new IllegalArgumentException("Slot " + slot + " is empty");
        String name = stack.getHoverName().getString();
        // The game's item use goes through the player's game mode, which posts a right-click-item
        // event, honours cooldowns and puts the returned stack back in the hand. Here only the
        // item's own use is called, and the returned stack is not stored.
        InteractionResultHolder<ItemStack> result = stack.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        print(player.getGameProfile().getName() + " uses " + name + ": " + result.getResult());
    }

    private void battle(String[] words) {
        PokemonBattle battle = BattleRegistry.getBattles().stream().filter(b -> !b.getEnded()).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No battle is running"));
        String action = words.length > 1 ? words[1] : "turn";
        switch (action) {
            case "turn" -> battle.runTurn();
            case "faint" -> battle.faint(words[2]);
            case "end" -> battle.end(words[2]);
            case "flee" -> battle.flee(requirePlayer(words[2]).getUUID());
            default -> throw new IllegalArgumentException("Unknown battle action " + action);
        }
        List<String> lines = battle.getShowdownMessages();
        int seen = battleLinesSeen.getOrDefault(battle.getBattleId(), 0);
        for (String line : lines.subList(Math.min(seen, lines.size()), lines.size())) print("[battle] " + line);
        battleLinesSeen.put(battle.getBattleId(), lines.size());
    }

    private void choose(ServerPlayer player, boolean move, String[] words) {
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(player);
        if (battle == null || !(battle.getActor(player) instanceof PlayerBattleActor actor)) {
            throw new IllegalArgumentException(player.getGameProfile().getName() + " is not in a battle");
        }
        boolean accepted = move ? actor.chooseMove(Integer.parseInt(words[2]), words.length > 3 ? words[3] : null)
                : actor.chooseSwitch(Integer.parseInt(words[2]));
        print(player.getGameProfile().getName() + (accepted ? " chose " : " cannot choose ") + String.join(" ", Arrays.copyOfRange(words, 1, words.length)));
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            server.tickChildren();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            server.runAllTasks();
            for (Connected connected : players.values()) connected.client.driver("tick");
        }
    }

    /** Runs the tasks the server and the clients queued, until nothing more is queued. */
    private void settle() {
        server.runAllTasks();
        for (Connected connected : List.copyOf(players.values())) connected.client.driver("runTasks");
        server.runAllTasks();
        // Messages a client shows by itself (server chat is printed as it is sent).
        players.forEach((name, connected) -> {
            for (String line : (String[]) connected.client.driver("messages")) print("[" + name + " chat] " + line);
        });
    }

    /** The data-pack reload: the mods' reload listeners, then the loot tables. */
    private void reloadData() {
        ResourceManager resources = new ResourceManager(Host.class.getClassLoader());
        AddReloadListenerEvent event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        // The game prepares and applies reload listeners asynchronously across worker threads.
        // Here each listener reloads in turn on the calling thread.
        for (PreparableReloadListener listener : event.getListeners()) listener.reload(resources);
        Map<ResourceLocation, LootTable> tables = new LinkedHashMap<>();
        resources.listResources("loot_table", id -> id.getPath().endsWith(".json")).forEach((id, url) -> {
            String path = id.getPath().substring("loot_table/".length(), id.getPath().length() - ".json".length());
            JsonObject json;
            try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                json = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
            tables.put(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), path), LootTable.fromJson(json));
        });
        // In the game, loot tables are loaded before the other reload listeners run. Here the
        // tables are replaced only after every listener has reloaded.
        server.setReloadableRegistries(new ReloadableServerRegistries.Holder(tables));
    }

    /** Edits a config file on disk as an admin would, then NeoForge's file watcher reloads it. */
    private String editConfig(Path gameDirectory, String[] words, int at, RemoteClient client) {
        String file = words[at];
        String key = words[at + 1];
        String value = String.join(" ", Arrays.copyOfRange(words, at + 2, words.length));
        Path path = gameDirectory.resolve("config").resolve(file);
        Config parsed = new TomlParser().parse("v = " + value);
        try (CommentedFileConfig config = CommentedFileConfig.builder(path).sync().preserveInsertionOrder().build()) {
            if (Files.exists(path)) config.load();
            config.set(key, parsed.<Object>get("v"));
            config.save();
        }
        // NeoForge reloads a changed config when its file watcher notices the edit. Here the
        // reload is called at once, on the server or through that player's client, so its result
        // can be printed.
        return String.valueOf(client == null ? ModLoader.reloadConfig(file) : client.call("standin.host.ModLoader", "reloadConfig", file));
    }

    private void stop() {
        if (stopped) return;
        // As the game stops: the stopping event while the players are still online, then they are removed.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (String name : List.copyOf(players.keySet())) leave(name);
        WorldEntities.save(server);
        server.saveAll();
        server.setRunning(false);
        ModLoader.unloadConfigs();
        stopped = true;
        print("server stopped");
    }
}
