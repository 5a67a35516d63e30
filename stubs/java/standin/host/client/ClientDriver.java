// Part of the stand-in host: drives one player's client (the copy of the client classes in this class loader) as
// the game and the player would: makes the client, connects it to the server through the host's wire, delivers
// payloads and chat, ticks it, and opens, prints and uses its screens with the pointer and keyboard. Called by
// reflection with JDK types only.
package standin.host.client;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class ClientDriver {
    private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("escape", 256), Map.entry("enter", 257),
            Map.entry("tab", 258), Map.entry("backspace", 259), Map.entry("delete", 261), Map.entry("right", 262),
            Map.entry("left", 263), Map.entry("down", 264), Map.entry("up", 265), Map.entry("pageup", 266),
            Map.entry("pagedown", 267), Map.entry("home", 268), Map.entry("end", 269), Map.entry("space", 32));
    /** Where the pointer is when nothing is pointed at: off the window. */
    private static final int AWAY = -1;
    private static final String NO_TOOLTIP = "(no tooltip)";
    private static Wire wire;

    private ClientDriver() {}

    // ---- the client and its connection ----

    /** Makes this loader's client with a window of the given size in GUI pixels (e.g. 640 x 360). */
    public static void start(int guiWidth, int guiHeight) {
        new Minecraft(guiWidth, guiHeight);
    }

    /**
     * Joins the server as the player: a connection whose payloads (channel id, bytes) and chat lines go to the
     * host's consumers, the server's channel ids, the player in the world, and NeoForge's LoggingIn event.
     */
    public static void connect(String playerName, String playerUuid, String[] serverChannels,
            BiConsumer<String, byte[]> payloads, Consumer<String> chat) {
        Minecraft minecraft = Minecraft.getInstance();
        Set<ResourceLocation> remote = new HashSet<>();
        for (String channel : serverChannels) remote.add(ResourceLocation.parse(channel));
        wire = new Wire(payloads, chat);
        ClientPacketListener connection = new ClientPacketListener(wire, remote);
        GameProfile profile = new GameProfile(UUID.fromString(playerUuid), playerName);
        connection.putPlayerInfo(new PlayerInfo(profile));
        minecraft.level = new ClientLevel(ResourceLocation.withDefaultNamespace("overworld"));
        minecraft.player = new LocalPlayer(minecraft, minecraft.level, connection, profile);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    /**
     * Leaves the server: the connection closes (nothing more is sent), the open screen is closed, NeoForge's
     * LoggingOut event is posted, queued tasks are dropped and the player leaves the world.
     */
    public static void disconnect() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        if (wire != null) wire.open = false;
        minecraft.setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        minecraft.dropAllTasks();
        minecraft.player = null;
        minecraft.level = null;
        wire = null;
    }

    /** The payload channel ids this client registered. */
    public static String[] channels() {
        return NetworkRegistry.channels().stream().map(ResourceLocation::toString).sorted().toArray(String[]::new);
    }

    /** Adds a player to the connection's online list (the tab list). */
    public static void addPlayer(String playerUuid, String playerName) {
        connection().putPlayerInfo(new PlayerInfo(new GameProfile(UUID.fromString(playerUuid), playerName)));
    }

    public static void removePlayer(String playerUuid) {
        connection().removePlayerInfo(UUID.fromString(playerUuid));
    }

    /** A payload from the server: decoded with this client's codec and handed to its handler. */
    public static void receive(String channel, byte[] data) {
        Minecraft minecraft = Minecraft.getInstance();
        NetworkRegistry.handle(ResourceLocation.parse(channel), data, new IPayloadContext() {
            @Override public Player player() { return minecraft.player; }

            @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
                CompletableFuture<Void> done = new CompletableFuture<>();
                minecraft.execute(() -> {
                    task.run();
                    done.complete(null);
                });
                return done;
            }
        });
    }

    /** The player types a chat line or command: it goes to the server. */
    public static void chat(String message) {
        connection().sendChat(message);
    }

    /** The chat and action bar lines the client showed by itself since the last call. */
    public static String[] messages() {
        return Minecraft.getInstance().takeMessages().toArray(String[]::new);
    }

    /** One client tick: queued tasks, the screen's tick, NeoForge's ClientTickEvent.Pre/Post. */
    public static void tick() {
        Minecraft.getInstance().tick();
    }

    /** Runs the client's queued tasks (a frame passing), without a tick. */
    public static void runTasks() {
        Minecraft.getInstance().runAllTasks();
    }

    /** Opens the mod's config screen as the mod list's Config button does. */
    public static String openModConfigScreen() {
        Optional<? extends ModContainer> container = ModList.get().getModContainerById("cobblecoop");
        if (container.isEmpty()) return "error: mod cobblecoop is not loaded";
        Optional<IConfigScreenFactory> factory = container.get().getCustomExtension(IConfigScreenFactory.class);
        if (factory.isEmpty()) return "error: cobblecoop registered no config screen";
        Minecraft.getInstance().setScreen(factory.get().createScreen(container.get(), null));
        return screen();
    }

    // ---- the screen ----

    /**
     * The open screen as text: its class and title, each string drawn (and model mark, tooltip) with position
     * and colour, from one frame with the pointer off the window, then each widget.
     */
    public static String screen() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) return "(no screen)";
        StringBuilder out = new StringBuilder();
        out.append(className(screen)).append(" \"").append(screen.getTitle().getString()).append("\"\n");
        for (MultiBufferSource.Drawn drawn : frame(AWAY, AWAY)) {
            if (drawn.kind().equals("text") || drawn.kind().equals("model") || drawn.kind().equals("tooltip")) {
                out.append("  ").append(drawn.kind()).append(' ').append(quote(drawn.text())).append(" @")
                        .append(drawn.x()).append(',').append(drawn.y())
                        .append(String.format(Locale.ROOT, " #%06x", drawn.color() & 0xFFFFFF)).append('\n');
            }
        }
        out.append("  widgets:\n");
        for (Target target : widgets(screen)) {
            out.append(target.indent).append(describe(target)).append('\n');
        }
        return out.toString();
    }

    /**
     * Clicks, as the player would (press and release of the left button at its centre), the first visible and
     * active widget whose message is the label (else contains it, ignoring case); when no widget matches, the
     * first string drawn that matches the same way (tabs and cells drawn by the screen itself).
     */
    public static String click(String label) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) return "error: no screen";
        List<MultiBufferSource.Drawn> frame = frame(AWAY, AWAY);
        List<Target> candidates = widgets(screen).stream().filter(target -> target.visibleInContainer).toList();
        Optional<Target> widget = match(candidates, label, target -> true);
        if (widget.isPresent() && !widget.get().widget.active) {
            Optional<Target> active = match(candidates, label, target -> target.widget.active);
            if (active.isEmpty()) return "error: " + describe(widget.get()) + " is not active";
            widget = active;
        }
        if (widget.isPresent()) {
            AbstractWidget found = widget.get().widget;
            int x = found.getX() + found.getWidth() / 2;
            int y = found.getY() + found.getHeight() / 2;
            String clicked = "clicked " + describe(widget.get());
            press(screen, x, y);
            return clicked;
        }
        Optional<MultiBufferSource.Drawn> text = matchText(frame, label);
        if (text.isEmpty()) return "error: nothing labelled \"" + label + "\" on " + className(screen);
        int x = text.get().x() + text.get().width() / 2;
        int y = text.get().y() + text.get().height() / 2;
        press(screen, x, y);
        return "clicked text " + quote(text.get().text()) + " @" + x + "," + y;
    }

    /** Clicks at a point of the screen. */
    public static String clickAt(int x, int y) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) return "error: no screen";
        frame(AWAY, AWAY);
        press(screen, x, y);
        return "clicked @" + x + "," + y;
    }

    /** A key press: escape, enter, tab, backspace, delete, left, right, up, down, pageup, pagedown, home, end, space. */
    public static String key(String name) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) return "error: no screen";
        Integer code = KEYS.get(name.toLowerCase(Locale.ROOT));
        if (code == null) return "error: unknown key " + name + " (known: " + String.join(", ", KEYS.keySet()) + ")";
        frame(AWAY, AWAY);
        boolean handled = screen.keyPressed(code, 0, 0);
        screen.keyReleased(code, 0, 0);
        return "key " + name + (handled ? "" : " (not taken)");
    }

    /** Types the text into the focused widget, character by character. */
    public static String type(String text) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) return "error: no screen";
        int taken = 0;
        for (char c : text.toCharArray()) {
            if (screen.charTyped(c, 0)) taken++;
        }
        return taken == text.length() ? "typed " + quote(text) : "typed " + quote(text) + " (" + taken + " of "
                + text.length() + " characters taken; click a text field first)";
    }

    /** Turns the mouse wheel (positive: up) over the first list on the screen, else over the screen's centre. */
    public static String scroll(double amount) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) return "error: no screen";
        frame(AWAY, AWAY);
        int x = screen.width / 2;
        int y = screen.height / 2;
        for (GuiEventListener child : screen.children()) {
            if (child instanceof ContainerObjectSelectionList<?> list && list.visible) {
                x = list.getX() + list.getWidth() / 2;
                y = list.getY() + list.getHeight() / 2;
                break;
            }
        }
        boolean handled = screen.mouseScrolled(x, y, 0, amount);
        return "scrolled " + amount + " @" + x + "," + y + (handled ? "" : " (not taken)");
    }

    /**
     * Rests the pointer on the widget (or drawn string) matching the label: the tooltip lines drawn, then what
     * else the screen shows only while it is hovered.
     */
    public static String hover(String label) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) return "error: no screen";
        List<MultiBufferSource.Drawn> away = frame(AWAY, AWAY);
        Optional<Target> widget = match(widgets(screen).stream().filter(target -> target.visibleInContainer).toList(),
                label, target -> true);
        if (widget.isPresent()) {
            AbstractWidget found = widget.get().widget;
            String shown = hoverAt(found.getX() + found.getWidth() / 2, found.getY() + found.getHeight() / 2);
            if (!shown.equals(NO_TOOLTIP) || found.getTooltip() == null) return shown;
            // A tooltip the widget would show that the frame did not draw (e.g. covered by another widget).
            StringBuilder out = new StringBuilder();
            for (FormattedCharSequence line : found.getTooltip().toCharSequence(Minecraft.getInstance())) {
                out.append(line.text()).append('\n');
            }
            return out.toString();
        }
        Optional<MultiBufferSource.Drawn> text = matchText(away, label);
        if (text.isEmpty()) return "error: nothing labelled \"" + label + "\" on " + className(screen);
        return hoverAt(text.get().x() + text.get().width() / 2, text.get().y() + text.get().height() / 2);
    }

    /** Rests the pointer at a point: the tooltip lines drawn, then what else is shown only while hovered there. */
    public static String hoverAt(int x, int y) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) return "error: no screen";
        List<MultiBufferSource.Drawn> away = frame(AWAY, AWAY);
        screen.mouseMoved(x, y);
        List<MultiBufferSource.Drawn> hovered = frame(x, y);
        StringBuilder out = new StringBuilder();
        for (MultiBufferSource.Drawn drawn : hovered) {
            if (drawn.kind().equals("tooltip")) out.append(drawn.text()).append('\n');
        }
        Set<String> before = new HashSet<>();
        for (MultiBufferSource.Drawn drawn : away) before.add(drawn.kind() + drawn.text() + "@" + drawn.x() + "," + drawn.y());
        boolean header = false;
        for (MultiBufferSource.Drawn drawn : hovered) {
            if ((drawn.kind().equals("text") || drawn.kind().equals("model"))
                    && !before.contains(drawn.kind() + drawn.text() + "@" + drawn.x() + "," + drawn.y())) {
                if (!header) out.append("shown while hovered:\n");
                header = true;
                out.append("  ").append(quote(drawn.text())).append(" @").append(drawn.x()).append(',')
                        .append(drawn.y()).append('\n');
            }
        }
        return out.isEmpty() ? NO_TOOLTIP : out.toString();
    }

    /** Everything one frame of the open screen draws (pointer off the window): texts, fills, sprites, textures. */
    public static String frame() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) return "(no screen)";
        StringBuilder out = new StringBuilder();
        for (MultiBufferSource.Drawn drawn : frame(AWAY, AWAY)) {
            out.append(drawn.kind()).append(' ').append(drawn.kind().equals("fill") ? "" : quote(drawn.text()) + " ")
                    .append('@').append(drawn.x()).append(',').append(drawn.y()).append(' ').append(drawn.width())
                    .append('x').append(drawn.height())
                    .append(String.format(Locale.ROOT, " #%08x", drawn.color())).append('\n');
        }
        return out.toString();
    }

    // ---- helpers ----

    private static ClientPacketListener connection() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) throw new IllegalStateException("The client is not connected");
        return connection;
    }

    /** Renders one frame of the open screen with the pointer at the point; returns what was drawn. */
    private static List<MultiBufferSource.Drawn> frame(int mouseX, int mouseY) {
        Minecraft minecraft = Minecraft.getInstance();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        buffers.clear();
        minecraft.screen.renderWithTooltip(new GuiGraphics(minecraft, buffers), mouseX, mouseY, 0.0F);
        List<MultiBufferSource.Drawn> drawn = buffers.drawn();
        buffers.clear();
        return drawn;
    }

    private static void press(Screen screen, int x, int y) {
        screen.mouseMoved(x, y);
        screen.mouseClicked(x, y, 0);
        Screen now = Minecraft.getInstance().screen;
        if (now != null) now.mouseReleased(x, y, 0);
    }

    /** A widget on the screen; visibleInContainer is false for a list row's widget outside the list's box. */
    private record Target(AbstractWidget widget, String indent, boolean visibleInContainer) { }

    private static List<Target> widgets(Screen screen) {
        List<Target> targets = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof AbstractWidget widget) || !widget.visible) continue;
            targets.add(new Target(widget, "  ", true));
            if (widget instanceof ContainerObjectSelectionList<?> list) {
                for (ContainerObjectSelectionList.Entry<?> entry : list.visibleEntries()) {
                    for (GuiEventListener inner : entry.children()) {
                        if (inner instanceof AbstractWidget row && row.visible) {
                            int cy = row.getY() + row.getHeight() / 2;
                            targets.add(new Target(row, "    ", cy >= list.getY() && cy < list.getY() + list.getHeight()));
                        }
                    }
                }
            }
        }
        return targets;
    }

    private static Optional<Target> match(List<Target> targets, String label, Predicate<Target> filter) {
        String wanted = label.toLowerCase(Locale.ROOT);
        Optional<Target> exact = targets.stream().filter(filter)
                .filter(target -> target.widget.getMessage().getString().equals(label)).findFirst();
        if (exact.isPresent()) return exact;
        return targets.stream().filter(filter)
                .filter(target -> target.widget.getMessage().getString().toLowerCase(Locale.ROOT).contains(wanted))
                .findFirst();
    }

    private static Optional<MultiBufferSource.Drawn> matchText(List<MultiBufferSource.Drawn> frame, String label) {
        String wanted = label.toLowerCase(Locale.ROOT);
        List<MultiBufferSource.Drawn> texts = frame.stream().filter(drawn -> drawn.kind().equals("text")).toList();
        Optional<MultiBufferSource.Drawn> exact = texts.stream().filter(drawn -> drawn.text().equals(label)).findFirst();
        if (exact.isPresent()) return exact;
        return texts.stream().filter(drawn -> drawn.text().toLowerCase(Locale.ROOT).contains(wanted)).findFirst();
    }

    private static String describe(Target target) {
        AbstractWidget widget = target.widget;
        StringBuilder out = new StringBuilder(className(widget));
        if (widget instanceof ContainerObjectSelectionList<?> list) {
            out.append(" @").append(widget.getX()).append(',').append(widget.getY()).append(' ')
                    .append(widget.getWidth()).append('x').append(widget.getHeight())
                    .append(" rows ").append(list.children().size())
                    .append(" scroll ").append((int) list.getScrollAmount()).append('/').append(list.getMaxScroll());
            return out.toString();
        }
        out.append(' ').append(quote(widget.getMessage().getString()));
        if (widget instanceof EditBox box) out.append(" value=").append(quote(box.getValue()));
        if (!widget.active) out.append(" inactive");
        if (widget.isFocused()) out.append(" focused");
        if (!target.visibleInContainer) out.append(" scrolled-out");
        out.append(" @").append(widget.getX()).append(',').append(widget.getY()).append(' ')
                .append(widget.getWidth()).append('x').append(widget.getHeight());
        return out.toString();
    }

    private static String className(Object object) {
        Class<?> type = object.getClass();
        while (type.getSimpleName().isEmpty()) type = type.getSuperclass();
        return type.getSimpleName();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    /** The host's end of the connection; closed on disconnect, after which nothing more is sent. */
    private static final class Wire implements ClientPacketListener.Channel {
        private final BiConsumer<String, byte[]> payloads;
        private final Consumer<String> chat;
        private boolean open = true;

        private Wire(BiConsumer<String, byte[]> payloads, Consumer<String> chat) {
            this.payloads = payloads;
            this.chat = chat;
        }

        @Override public void payload(ResourceLocation id, byte[] data) {
            if (open) payloads.accept(id.toString(), data);
        }

        @Override public void chat(String text) {
            if (open) chat.accept(text);
        }
    }
}
