// Stand-in for Minecraft's MinecraftServer: one overworld, the player list, commands, loot tables, a task
// queue run on the server thread, operator permissions and the world folder. The host drives its ticks.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    public static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private final Path worldFolder;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private final Set<UUID> operators = new HashSet<>();
    private Commands commands;
    private ReloadableServerRegistries.Holder registries = new ReloadableServerRegistries.Holder(java.util.Map.of());

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        this.overworld = new ServerLevel(this, ResourceLocation.withDefaultNamespace("overworld"), worldFolder.resolve("data"));
    }

    public Path getWorldFolder() { return worldFolder; }
    public ServerLevel overworld() { return overworld; }
    public ServerLevel getLevel(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        return overworld.dimension().equals(dimension) ? overworld : null;
    }
    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }
    public PlayerList getPlayerList() { return playerList; }
    public void setRunning(boolean value) { }

    /** Builds the command dispatcher (this posts the command registration event). */
    public void createCommands() { commands = new Commands(Commands.CommandSelection.DEDICATED, CommandBuildContext.EMPTY); }
    public Commands getCommands() { return commands; }

    public ReloadableServerRegistries.Holder reloadableRegistries() { return registries; }
    public void setReloadableRegistries(ReloadableServerRegistries.Holder value) { registries = value; }

    public void addOperator(UUID id) { operators.add(id); }
    public int getProfilePermissions(GameProfile profile) { return operators.contains(profile.getId()) ? 4 : 0; }

    /** Queues a task for the server thread; the host runs the queue after each input and tick. */
    public void execute(Runnable task) { synchronized (tasks) { tasks.add(task); } }

    public void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) { task = tasks.poll(); }
            if (task == null) return;
            task.run();
        }
    }

    /** One game tick of the world (the host posts the tick events around it). */
    public void tickChildren() {
        overworld.tick();
    }

    public void saveAll() { overworld.getDataStorage().save(); }
}
