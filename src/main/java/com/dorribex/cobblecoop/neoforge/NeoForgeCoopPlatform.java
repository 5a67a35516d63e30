/*
 * Implements the CoopPlatform hooks on NeoForge. The constructor attaches the item register and
 * both config handlers to the mod event bus it is given. Each server, entity, player, command and
 * reload hook adds a lambda to the game-wide NeoForge.EVENT_BUS. That lambda unwraps the event and
 * forwards only the values the listener needs. Config callbacks go through configListeners:
 * registerConfig stores a listener under its spec, and later loading and reloading events look
 * that spec up and call the listener. Items and configs belong in mod construction, before the mod
 * bus fires the registry and config-loading events.
 */
package com.dorribex.cobblecoop.neoforge;

import com.dorribex.cobblecoop.platform.CoopPlatform;

import java.nio.file.Path;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredRegister;

final class NeoForgeCoopPlatform implements CoopPlatform {
  private static final String MOD_ID = "cobblecoop";
  private final ModContainer container;
  /**
   * Collects item suppliers under the cobblecoop namespace. They become registered items only when
   * the mod bus fires the item registry event, which is why the constructor attaches this register
   * to the bus.
   */
  private final DeferredRegister.Items items = DeferredRegister.createItems(MOD_ID);
  /**
   * An identity map, so a listener is found only when ModConfig.getSpec() returns the very spec
   * object that was given to registerConfig, not merely an equal one.
   */
  private final Map<IConfigSpec, Consumer<ModConfig>> configListeners = new IdentityHashMap<>();

  NeoForgeCoopPlatform(IEventBus bus, ModContainer container) {
    this.container = container;
    items.register(bus);
    bus.addListener(this::onConfigLoading);
    bus.addListener(this::onConfigReloading);
  }

  @Override public Path configDirectory() { return FMLPaths.CONFIGDIR.get(); }

  @Override public String loadedVersion(String modId) {
    return ModList.get().getModContainerById(modId)
        .map(found -> found.getModInfo().getVersion().toString()).orElse("missing");
  }

  @Override public void send(ServerPlayer player, CustomPacketPayload payload) {
    PacketDistributor.sendToPlayer(player, payload);
  }

  @Override public Supplier<Item> registerItem(String path, Supplier<Item> item) {
    return items.register(path, item);
  }

  @Override public ModConfig registerConfig(ModConfig.Type type,
      ModConfigSpec spec, String path, Consumer<ModConfig> listener) {
    // The listener is stored before the container registers the config, so a Loading event that
    // follows registration already finds it. Registering the same spec twice keeps only the last
    // listener.
    configListeners.put(spec, listener);
    container.registerConfig(type, spec, path);
    return null;
  }

  @Override public void registerServerTick(Consumer<MinecraftServer> listener) {
    // The Post phase fires once per server tick, after that tick's work.
    NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> listener.accept(event.getServer()));
  }

  @Override public void registerServerStarted(Consumer<MinecraftServer> listener) {
    NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> listener.accept(event.getServer()));
  }

  @Override public void registerServerStopping(Consumer<MinecraftServer> listener) {
    NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> listener.accept(event.getServer()));
  }

  @Override public void registerEntityLoad(BiConsumer<Entity, ServerLevel> listener) {
    NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent event) -> {
      // Entity join events also fire for client levels, so only server levels reach the listener.
      if (event.getLevel() instanceof ServerLevel level) {
        listener.accept(event.getEntity(), level);
      }
    });
  }

  @Override public void registerPlayerDisconnect(Consumer<ServerPlayer> listener) {
    NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
      if (event.getEntity() instanceof ServerPlayer player) {
        listener.accept(player);
      }
    });
  }

  @Override public void registerUseEntity(UseEntityListener listener) {
    NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteract event) -> {
      InteractionResult result = listener.interact(event.getEntity(), event.getLevel(), event.getHand(), event.getTarget());
      // PASS lets other handlers and the normal interaction run. Any other result, such as
      // SUCCESS, cancels the event and reports that result as the outcome of the interaction with
      // the target.
      if (result != InteractionResult.PASS) {
        event.setCancellationResult(result);
        event.setCanceled(true);
      }
    });
  }

  @Override public void registerCommands(CommandListener listener) {
    NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) ->
        listener.register(event.getDispatcher(), event.getBuildContext(), event.getCommandSelection()));
  }

  @Override public void registerServerReload(String name, Consumer<ResourceManager> listener) {
    // Each AddReloadListenerEvent gets a new wrapper whose reload step hands the resource manager
    // to the listener.
    NeoForge.EVENT_BUS.addListener((AddReloadListenerEvent event) ->
        event.addListener((ResourceManagerReloadListener) listener::accept));
  }

  private void onConfigLoading(ModConfigEvent.Loading event) {
    notifyConfigListener(event.getConfig());
  }

  private void onConfigReloading(ModConfigEvent.Reloading event) {
    notifyConfigListener(event.getConfig());
  }

  /**
   * Configs whose spec was never passed to registerConfig have no entry and are ignored.
   */
  private void notifyConfigListener(ModConfig config) {
    Consumer<ModConfig> listener = configListeners.get(config.getSpec());
    if (listener != null) {
      listener.accept(config);
    }
  }
}
