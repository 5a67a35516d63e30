// Stand-in for Minecraft's Commands: the server's command dispatcher. Building it posts NeoForge's
// RegisterCommandsEvent, as NeoForge's patch of the game does.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public class Commands {
    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Unlike the game, which also registers its built-in commands here, this stub's dispatcher
     * holds only what event listeners add.
     */
    public Commands(CommandSelection selection, CommandBuildContext context) {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher, selection, context));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Runs a chat command line ("/name args"); a parse error is reported to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException failure) {
            // The game also shows the input up to the error point; this stub sends only the
            // message.
            source.sendFailure(Component.literal(failure.getMessage()));
        } catch (RuntimeException failure) {
            MinecraftServer.LOGGER.error("Command exception: /{}", line, failure);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command")
                    .withStyle(ChatFormatting.RED));
        }
    }

    /** Sends the player the commands it may use now. */
    public void sendCommands(ServerPlayer player) {
        if (player.connection != null) {
            player.connection.sendCommands(dispatcher.usableRoots(player.createCommandSourceStack()));
        }
    }
}
