// Stand-in for Minecraft's Minecraft: the client. One instance per class loader (each player's client has its own);
// holds the open screen, the font, the local player and its connection, and the client thread's task queue,
// run at the start of every client tick. Messages shown to the player are kept in a log for the host.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;

    public final Font font;
    public Screen screen;
    public ClientLevel level;
    public LocalPlayer player;
    private final Window window;
    private final ResourceManager resourceManager;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final List<String> messages = new ArrayList<>();

    /** Made once by the host for this client, with the window's size in GUI pixels. */
    public Minecraft(int guiWidth, int guiHeight) {
        this.font = new Font();
        this.window = new Window(guiWidth, guiHeight);
        this.resourceManager = new ResourceManager(Minecraft.class.getClassLoader(), "assets");
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    /** The connection of the local player, or null when not in a world. */
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    /** Closes the open screen (removed()) and opens the new one at the window's size; null shows the game. */
    public void setScreen(Screen newScreen) {
        if (screen != null) screen.removed();
        screen = newScreen;
        if (newScreen != null) newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Queues a task for the client thread; queued tasks run at the start of the next tick. */
    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** One client tick: the queued tasks, then the open screen's tick, between NeoForge's Pre and Post events. */
    public void tick() {
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Runs the queued tasks, and those they queue, as the client thread does between frames. */
    public void runAllTasks() {
        while (true) {
            List<Runnable> due;
            synchronized (tasks) {
                due = new ArrayList<>(tasks);
                tasks.clear();
            }
            if (due.isEmpty()) return;
            due.forEach(Runnable::run);
        }
    }

    /** Drops the queued tasks (on disconnect). */
    public void dropAllTasks() {
        synchronized (tasks) {
            tasks.clear();
        }
    }

    /** A line added to the chat (or action bar) the player sees. */
    public void addMessage(String line) {
        messages.add(line);
    }

    /** The lines shown to the player since the last call. */
    public List<String> takeMessages() {
        List<String> taken = List.copyOf(messages);
        messages.clear();
        return taken;
    }
}
