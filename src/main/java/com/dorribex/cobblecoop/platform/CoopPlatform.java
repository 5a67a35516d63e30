/*
 * Declares the server and common services shared code needs from the platform: the config
 * directory, a mod's loaded version, sending payloads to one player, item and config registration,
 * and listeners for server ticks, start and stop, entity loads, player disconnects, entity use,
 * command registration and resource reloads. The two nested functional interfaces give the
 * entity-use and command callbacks their own signatures. An implementation is installed through
 * CoopPlatforms, where shared code looks it up.
 */
package com.dorribex.cobblecoop.platform;

import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public interface CoopPlatform {
    Path configDirectory();
    String loadedVersion(String modId);
    void send(ServerPlayer player, CustomPacketPayload payload);

    /**
     * Callers keep the returned supplier and call get on it later, as CobbleCoopRewardItems.bag
     * does when it builds a stack.
     */
    Supplier<Item> registerItem(String id, Supplier<Item> factory);
    /**
     * The spec, file name and type describe the config to register, and the listener receives the
     * resulting ModConfig.
     */
    ModConfig registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName, Consumer<ModConfig> loadedListener);

    void registerServerTick(Consumer<MinecraftServer> listener);
    void registerServerStarted(Consumer<MinecraftServer> listener);
    void registerServerStopping(Consumer<MinecraftServer> listener);
    void registerEntityLoad(BiConsumer<Entity, ServerLevel> listener);
    void registerPlayerDisconnect(Consumer<ServerPlayer> listener);
    void registerUseEntity(UseEntityListener listener);
    void registerCommands(CommandListener listener);
    void registerServerReload(String resourceName, Consumer<ResourceManager> listener);

    /**
     * Entity-use callbacks return an InteractionResult, so a listener can report how the
     * interaction was handled.
     */
    @FunctionalInterface
    interface UseEntityListener {
        InteractionResult interact(Player player, Level level, InteractionHand hand, Entity target);
    }

    @FunctionalInterface
    interface CommandListener {
        void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context, Commands.CommandSelection environment);
    }
}
